/*
 * Keeps one process-wide AtualizacaoInfo that records whether the ECF table update is idle or
 * running and when it began. getInfoAtualizacao creates it lazily under the class lock. Callers
 * claim a run with atualizacaoStarted, which acts as a test-and-set, and release it with
 * atualizacaoFinished.
 */
package br.com.meldaria.mgecontab.model.atualizacao.ecf;

import java.sql.Timestamp;

public class MonitorAtualizacaoTabelasECF
{
    /**
     * Created on the first getInfoAtualizacao call. The getter is synchronized so that two threads
     * cannot each create their own instance.
     */
    private static AtualizacaoInfo atualizacaoInfo;

    private MonitorAtualizacaoTabelasECF()
    {
    }

    public static synchronized MonitorAtualizacaoTabelasECF.AtualizacaoInfo getInfoAtualizacao()
    {
        if (atualizacaoInfo == null)
        {
            atualizacaoInfo = new AtualizacaoInfo();
        }

        return atualizacaoInfo;
    }

    public static class AtualizacaoInfo
    {
        private String nome = "Atualização Tabelas Dinâmicas ECF#"; // Informações da
                                                                    // atualização
                                                                    // monitorada.
        private String statusAtualizacao; // Em execução ('E') ou ociosa ('A').
        /**
         * Null while idle: it starts null, is set only when a run is claimed, and is cleared when
         * the run finishes.
         */
        private Timestamp dataInicio;

        public AtualizacaoInfo()
        {
            statusAtualizacao = "A";
        }

        public String getNome()
        {
            return nome;
        }

        public Timestamp getDataInicio()
        {
            return dataInicio;
        }

        /**
         * Test-and-set under the instance lock. Only a caller that finds the status at 'A' gets
         * true and stamps the start time; a second caller gets false and changes nothing.
         */
        public synchronized boolean atualizacaoStarted()
        {
            boolean result = false;

            if (statusAtualizacao.equals("A"))
            {
                dataInicio = new Timestamp(System.currentTimeMillis());
                statusAtualizacao = "E";
                result = true;
            }

            return result;
        }

        /**
         * Resets to idle unconditionally, even if no run was claimed, so any later caller can then
         * claim the monitor.
         */
        public synchronized void atualizacaoFinished()
        {
            statusAtualizacao = "A";
            dataInicio = null;
        }

        public synchronized boolean isExecutando()
        {
            return statusAtualizacao.equals("E");
        }
    }

}
