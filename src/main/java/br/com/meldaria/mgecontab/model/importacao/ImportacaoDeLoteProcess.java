/*
 * Runs a batch-entry import; run calls processar and wraps any exception as the cause of a new
 * RuntimeException. processar opens a JapeSession and, inside one transaction, opens a JDBC
 * session from the DWF facade, sets habilita.validacao.alteracao.total.lote to FALSE and runs
 * ImportacaoDeLoteService with the bean.
 */
package br.com.meldaria.mgecontab.model.importacao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class ImportacaoDeLoteProcess implements Runnable {
	private ImportacaoDeLoteBean importacaoDeLoteBean;

	public ImportacaoDeLoteProcess(ImportacaoDeLoteBean importacaoDeLoteBean) {
		this.importacaoDeLoteBean = importacaoDeLoteBean;
	}

	@Override
	public void run() {
		try {
			processar();
		} catch (Exception e) {
			RuntimeException r = new RuntimeException();
			r.initCause(e);
			throw r;
		}
	}

	public void processar() throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			// Checked inside the try so a missing bean is also recorded in BackgroundProcess and
			// rethrown through MGEModelException.
			if (importacaoDeLoteBean == null) {
				throw new Exception(
						"Erro interno ImportacaoDeLoteBean está nulo!");
			}
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JdbcWrapper jdbcWrapper = null;
					try {
						EntityFacade dwfEntityFacade = EntityFacadeFactory
								.getDWFFacade();
						jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
						jdbcWrapper.openSession();
						// Set before the service is built so the whole import runs with it.
						JapeSession.putProperty(
								"habilita.validacao.alteracao.total.lote",
								Boolean.FALSE);
						ImportacaoDeLoteService importacaoDeLoteService = new ImportacaoDeLoteService(
								jdbcWrapper, dwfEntityFacade,
								importacaoDeLoteBean);
						importacaoDeLoteService.processar();
					} finally {
						JdbcWrapper.closeSession(jdbcWrapper);
					}
				}
			});
		} catch (Exception e) {
			BackgroundProcess.getInstance().setError(e);
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
}
