/*
 * Runs ECF generation in the background in the same way as its ECD counterpart. `processar`
 * rejects a null bean, opens a Jape session without timeouts and runs `GeracaoECFService.gerarECF`
 * inside one transaction, on a JDBC session taken from the DWF facade. Failures are stored on
 * `BackgroundProcess` before being passed to `MGEModelException.throwMe`.
 */
package br.com.meldaria.mgecontab.model.ecf.process;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.mgecontab.model.ecf.GeracaoECFBean;
import br.com.meldaria.mgecontab.model.ecf.GeracaoECFService;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class ECFProcess implements Runnable {

    private GeracaoECFBean geracaoECFBean;

    public ECFProcess(GeracaoECFBean geracaoECFBean) {
        this.geracaoECFBean = geracaoECFBean;
    }

    @Override
    public void run() {
        try {
            this.processar();
        } catch (Exception e) {
            // Wraps the checked failure so it can leave `run`; the original stays reachable
            // through `getCause`.
            RuntimeException r = new RuntimeException();
            r.initCause(e);

            throw r;
        }

    }

    public void processar() throws Exception {
        // Kept null until the session opens so the finally can close whatever was opened.
        JapeSession.SessionHandle hnd = null;

        try {
            if ( geracaoECFBean == null )
                throw new Exception("Erro interno GeracaoECFBean está nulo!");

            hnd = JapeSession.open();
            hnd.setCanTimeout(false);
            // Allows the transaction up to 604800 = 3600 * 24 * 7, one week if the unit is
            // seconds.
            TXManagerUtil.lookup().setTransactionTimeout(3600 * 24 * 7);
            JapeSession.putProperty("jape.session.no.query.timeout", Boolean.TRUE);

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    JdbcWrapper jdbcWrapper = null;

                    try {
                        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                        jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                        // Opened inside the transaction block; the finally releases it whether
                        // `gerarECF` completes or throws.
                        jdbcWrapper.openSession();

                        GeracaoECFService geracaoECFService = new GeracaoECFService( jdbcWrapper, dwfEntityFacade, geracaoECFBean );
                        geracaoECFService.gerarECF();
                    } finally {
                        JdbcWrapper.closeSession(jdbcWrapper);
                    }
                }
            });
        } catch (Exception e) {
            BackgroundProcess.getInstance().setError(e);
            MGEModelException.throwMe(e);
        } finally {
            // Runs after the error has been recorded and rethrown, so the session is released on
            // success and on failure.
            JapeSession.close(hnd);
        }
    }
}
