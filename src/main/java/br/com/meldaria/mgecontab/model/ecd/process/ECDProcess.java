/*
 * Runs ECD generation as a background task. `run` only delegates to `processar`, which checks the
 * bean and opens a Jape session with timeouts turned off. Inside one transaction it opens a JDBC
 * session on the DWF facade and passes it, the facade and the bean to
 * `GeracaoECDService.gerarECD`. Any failure is recorded on the `BackgroundProcess` singleton and
 * handed to `MGEModelException.throwMe`, and the session is closed on every path.
 */
package br.com.meldaria.mgecontab.model.ecd.process;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.mgecontab.model.ecd.GeracaoECDBean;
import br.com.meldaria.mgecontab.model.ecd.GeracaoECDService;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class ECDProcess implements Runnable{

    /**
     * Set once by the constructor and possibly null; `processar` rejects null before any session
     * is opened.
     */
    private GeracaoECDBean geracaoECDBean;
    
    public ECDProcess( GeracaoECDBean geracaoECDBean ){
        this.geracaoECDBean = geracaoECDBean;
    }
    
    @Override
    public void run(){
        try { 
            this.processar();
        }catch( Exception e ){
            // `run` cannot declare checked exceptions, so the failure becomes the cause of an
            // unchecked exception that carries no message of its own.
            RuntimeException r = new RuntimeException();
            r.initCause(e);

            throw r;
        }
            
    }

    public void processar() throws Exception { 
        // Declared outside the try so the finally block can reach it; it is still null when the
        // bean check throws.
        JapeSession.SessionHandle hnd = null;
        
        try {
            if(geracaoECDBean==null)
                throw new Exception("Erro interno GeracaoECDBean está nulo!");
            
            hnd = JapeSession.open();
            hnd.setCanTimeout(false);
            // 3600 * 24 * 7 = 604800, one week when counted in seconds, so long generations are
            // not cut off by the transaction timeout.
            TXManagerUtil.lookup().setTransactionTimeout(3600 * 24 * 7);
            JapeSession.putProperty("jape.session.no.query.timeout", Boolean.TRUE);
                
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {                                                    
                    JdbcWrapper jdbcWrapper = null;                    

                    try { 
                        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                        jdbcWrapper =dwfEntityFacade.getJdbcWrapper();
                        // The finally below closes this session even when `gerarECD` throws,
                        // before the transaction block ends.
                        jdbcWrapper.openSession();                                    

                        GeracaoECDService geracaoECDService = new GeracaoECDService(jdbcWrapper, dwfEntityFacade, geracaoECDBean);
                        geracaoECDService.gerarECD();                         
                    } finally {                        
                        JdbcWrapper.closeSession(jdbcWrapper); 
                    }
                }
              } 
            );                   
        } catch (Exception e) {                    
            // The error is stored before being rethrown, so callers polling the background process
            // can see it.
            BackgroundProcess.getInstance().setError(e);
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }                 
    }
}
