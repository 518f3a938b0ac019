/*
 * Runs ContabilidadeHelper.processa for one user on a background thread, guarded by the shared
 * MonitorAtualizacaoTabelasECF state so that runs started through executeParallel never overlap.
 * executeParallel builds the helper, claims the monitor and starts a thread on this object. run
 * then does the work and releases the monitor.
 */
package br.com.meldaria.mgecontab.model.atualizacao.ecf;

import br.com.meldaria.mgecontab.model.helper.ContabilidadeHelper;

import java.math.BigDecimal;

public class AtualizacaoTabelasECFProcess implements Runnable
{
    private BigDecimal codUsuario;
    /**
     * Set by executeParallel and read by run on the new thread, so run relies on executeParallel
     * having been called first.
     */
    private ContabilidadeHelper contabilidadeHelper;

    public AtualizacaoTabelasECFProcess(BigDecimal codUsuario)
    {
        this.codUsuario = codUsuario;
    }

    public void executeParallel()
    {
        contabilidadeHelper = new ContabilidadeHelper(codUsuario);

        // Because of the && order, the monitor is claimed only when temArquivo is true. If the
        // monitor is already running, nothing starts and the call returns without notice.
        if (contabilidadeHelper.temArquivo() && MonitorAtualizacaoTabelasECF.getInfoAtualizacao().atualizacaoStarted())
        {
            (new Thread(this, MonitorAtualizacaoTabelasECF.getInfoAtualizacao().getNome())).start();
        }

    }

    @Override
    public void run()
    {
        try
        {
            contabilidadeHelper.processa();
        } catch (Exception e)
        {
            // Checked exceptions from processa are rethrown unchecked, with the original as the
            // cause, because run cannot declare them.
            final RuntimeException r = new RuntimeException();
            r.initCause(e);
            throw r;
        } finally
        {
            // This runs even when processa throws, so the monitor always returns to idle and a
            // later executeParallel can start again.
            MonitorAtualizacaoTabelasECF.getInfoAtualizacao().atualizacaoFinished();
        }

    }

}
