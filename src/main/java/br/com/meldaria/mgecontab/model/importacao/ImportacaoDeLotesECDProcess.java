/*
 * Runs an ECD batch import in two separate JapeSession transactions. The first, with timeout
 * disabled, opens a JDBC session from the DWF facade, sets habilita.validacao.alteracao.total.lote
 * to FALSE and runs ImportacaoDeLotesECDService; an error is recorded in BackgroundProcess and
 * rethrown. The second runs from finally, after success and failure alike, and stores the bean's
 * getParams XML on the Processo record for the bean's idProc.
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

public class ImportacaoDeLotesECDProcess implements Runnable {
	private ImportacaoDeLotesECDBean importacaoDeLotesECDBean;

	public ImportacaoDeLotesECDProcess(ImportacaoDeLotesECDBean importacaoDeLotesECDBean) {
		this.importacaoDeLotesECDBean = importacaoDeLotesECDBean;
	}

	@Override
	public void run() {
		try {
			processar();
		} catch (Exception e) {
			// The wrapper has no message of its own; the import's exception is reachable only
			// through getCause.
			RuntimeException r = new RuntimeException();
			r.initCause(e);
			throw r;
		}
	}

	public void processar() throws	 Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			if (importacaoDeLotesECDBean == null) {
				throw new Exception("Erro interno ImportacaoDeLotesECDBean está nulo!");
			}
			hnd = JapeSession.open();
			// Only this first session is marked as unable to time out; the session opened later
			// for the params write is not.
			hnd.setCanTimeout(false);
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JdbcWrapper jdbcWrapper = null;
					try {
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
						jdbcWrapper.openSession();
						JapeSession.putProperty("habilita.validacao.alteracao.total.lote", Boolean.FALSE);
						ImportacaoDeLotesECDService importacaoDeLotesECDService= new ImportacaoDeLotesECDService(jdbcWrapper, dwfEntityFacade, importacaoDeLotesECDBean);
						importacaoDeLotesECDService.processar();
					} finally {
						JdbcWrapper.closeSession(jdbcWrapper);
					}
				}
			});
		} catch (Exception e) {
			BackgroundProcess.getInstance().setError(e);
			MGEModelException.throwMe(e);
		} finally {
			// Grava os parâmetros finais no registro do processo
			JapeSession.close(hnd);
			hnd = JapeSession.open();
			try {
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JdbcWrapper jdbcWrapper = null;
					try {
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						FinderWrapper finder = new FinderWrapper("Processo", "this.IDPROC = ? ", new Object[] {importacaoDeLotesECDBean.getIdProc()});
						// When several records share the idProc, the descending DHINI order makes
						// the first one the most recently started; with none, nothing is written.
						finder.setOrderBy("this.DHINI DESC");
						Collection<PersistentLocalEntity> processos = dwfEntityFacade.findByDynamicFinder(finder);
						if (!processos.isEmpty()) {
							PersistentLocalEntity processoEntity = processos.iterator().next();
							DynamicVO processoVO = (DynamicVO) processoEntity.getValueObject();
							processoVO.setProperty("PARAMS", importacaoDeLotesECDBean.getParams());
							processoEntity.setValueObject(processoVO);
						}	
					}finally{
						JdbcWrapper.closeSession(jdbcWrapper);
					}
				}
			});
			} finally {
			JapeSession.close(hnd);
			}
		}
	}
}
