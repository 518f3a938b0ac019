/*
 * Runs a chart-of-accounts ECD import in the background and then records the outcome. processar
 * opens a Jape session and, inside one transaction with its own JDBC session, passes the bean to
 * ImportacaoPlanoDeContasECDService. Any failure is stored on the BackgroundProcess singleton and
 * rethrown. Whatever happens, a second session and transaction then copy the bean's PARAMS onto
 * the latest Processo row with the bean's IDPROC, and finally the uploaded file is deleted. run
 * lets this be driven as a Runnable.
 */
package br.com.meldaria.mgecontab.model.importacao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class ImportacaoPlanoDeContasECDProcess implements Runnable {

	/**
	 * Holds the process id, parameters and uploaded file, and is read again after the import
	 * transaction ends.
	 */
	private ImportacaoPlanoDeContasECDBean importacaoPlanoDeContasECDBean;
	public ImportacaoPlanoDeContasECDProcess(ImportacaoPlanoDeContasECDBean importacaoPlanoDeContasECDBean) {

		this.importacaoPlanoDeContasECDBean = importacaoPlanoDeContasECDBean;

	}

       @Override
       public void run() {
               // Runnable.run cannot throw checked exceptions, so any failure is rethrown
               // unchecked with the original kept as its cause.
               try {
                       processar();
               } catch (Exception e) {
                       RuntimeException r = new RuntimeException();
                       r.initCause(e);
                       throw r;
               }
       }
    public void processar() throws Exception
    {
      JapeSession.SessionHandle hnd = null;
      try
      {
        if (this.importacaoPlanoDeContasECDBean == null) {
          throw new Exception("Erro interno ImportacaoPlanoDeContasECDBean está nulo!");
        }

        hnd = JapeSession.open();

        hnd.execWithTX(new JapeSession.TXBlock() {
          public void doWithTx() throws Exception {
            JdbcWrapper jdbcWrapper = null;
            try {
              EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
              jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
              // Opened inside the try so the finally closes it even when the service throws.
              jdbcWrapper.openSession();
              ImportacaoPlanoDeContasECDService importacaoPlanoDeContasECDService = new ImportacaoPlanoDeContasECDService(jdbcWrapper, dwfEntityFacade, ImportacaoPlanoDeContasECDProcess.this.importacaoPlanoDeContasECDBean);

              importacaoPlanoDeContasECDService.processar();
            }
            finally {
              JdbcWrapper.closeSession(jdbcWrapper);
            }
          }
        });
      } catch (Exception e) {
        // The error is recorded on the shared BackgroundProcess instance before
        // MGEModelException.throwMe rethrows it.
        BackgroundProcess.getInstance().setError(e);
        MGEModelException.throwMe(e);
      }
      finally {
        // The import session is closed and a fresh one opened, so the PARAMS update runs in its
        // own transaction even after the import transaction failed.
        JapeSession.close(hnd);
        hnd = JapeSession.open();
        try {
        hnd.execWithTX(new JapeSession.TXBlock() {
          public void doWithTx() throws Exception {
            JdbcWrapper jdbcWrapper = null;
            try {
              EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
              // Ordering by DHINI descending means that, when several Processo rows share the
              // IDPROC, only the most recently started one is updated; with no match nothing is
              // written.
              FinderWrapper finder = new FinderWrapper("Processo", "this.IDPROC = ? ", new Object[]{ImportacaoPlanoDeContasECDProcess.this.importacaoPlanoDeContasECDBean.getIdProc()});
              finder.setOrderBy("this.DHINI DESC");
              Collection<PersistentLocalEntity> processos = dwfEntityFacade.findByDynamicFinder(finder);

              if (!processos.isEmpty()) {
                PersistentLocalEntity processoEntity = processos.iterator().next();

                DynamicVO processoVO = (DynamicVO)processoEntity.getValueObject();

                processoVO.setProperty("PARAMS", ImportacaoPlanoDeContasECDProcess.this.importacaoPlanoDeContasECDBean.getParams());
                processoEntity.setValueObject(processoVO);
              }
            }
            finally {
              JdbcWrapper.closeSession(jdbcWrapper);
            }
          }
        });
        } finally {
        JapeSession.close(hnd);
        }

        try {
          // Any exception from deleting the upload is ignored, so it cannot replace an exception
          // already propagating from the import.
          this.importacaoPlanoDeContasECDBean.getFileUpload().delete();
        } catch (Exception e) {
        }
      }
    }
}
