package br.com.meldaria.mgecontab.model.ecf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecontab.model.ecf.sql.LoaderECF;
import br.com.meldaria.mgecontab.model.helper.sql.LoaderHelper;
import br.com.meldaria.mgecontab.model.services.ConfiguradorBlocoRegistroSPBean;
import br.com.meldaria.modelcore.dwfdata.listeners.tcb.ConfiguradorBlocoRegistroListener;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.DadosNomeArquivoECF;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class GeracaoECFService {

    private JdbcWrapper jdbc;
    private EntityFacade entityFacade;
    private GeracaoECFBean parametro;
    /**
     * Dynamic table key to layout version, read from TCBDIN VERSAO rows and printed in 9900.
     */
    private Map<String, Integer> mapTabelasDinamicas = new HashMap<String, Integer>();
    /**
     * Register code to its GERARREGISTRO flag; only S enables a register.
     */
    private Map<String, String> mapRegistros = new HashMap<String, String>();
    /**
     * Shared line buffer. Each generator clears it before building a line, and
     * gerarRegistroBloco001 avoids it because a caller's line may be pending.
     */
    private List<String> listValuesRecord = new ArrayList<String>();
    /**
     * TreeMap so the 9900 lines come out in key order.
     */
    private Map<String, Integer> mapRegistros9900 = new TreeMap<String, Integer>();
    /**
     * Counts keyed by block character for X990, and by 9999 for the file total.
     */
    private Map<String, Integer> mapTotalRegistros = new TreeMap<String, Integer>();
    /**
     * The 030 periods built in processarFormaTributacao; they drive M030, K030 and the N/P/T/U
     * replication.
     */
    private List<QueMReg030Bean> queMReg030 = new ArrayList<QueMReg030Bean>();
    /**
     * Ids already written or queued, used by gerouRegistro.
     */
    private List<String> listRegistrosUnicos = new ArrayList<String>();
    private List<QueMRegECFBean> queMRegECF = new ArrayList<QueMRegECFBean>();
    /**
     * Built-in blocks still to be generated, initially J, K and M.
     */
    private List<String> listOrdemRegistro = new ArrayList<String>();
    private BufferedWriter writer;
    private BufferedWriter arqErro;
    private boolean criouArqErro;
    private NativeSql queRegistros;
    private NativeSql queTCBISE;
    private NativeSql queDadosEmpresa;
    private NativeSql queTCBEMP;
    private NativeSql queSCPOstensiva;
    private NativeSql queTCBFTR;
    private NativeSql queContTCBSPC;
    private NativeSql queReg0035;
    private NativeSql queReg0930;
    private NativeSql queM300;
    private NativeSql queTCBECF;
    private NativeSql queTCBDIN;
    private NativeSql queM310;
    private NativeSql queM312;
    private NativeSql queSomaMov;
    private NativeSql queUltSal;
    private NativeSql queTCBECF_Exec;
    private NativeSql queRegJ050;
    private NativeSql queRegJ051;
    private NativeSql queRegJ100;
    private NativeSql queRegK155;
    private NativeSql queRegK355;
    private NativeSql queSaldoPeriodoK155;
    private NativeSql queSaldoPeriodoK355;
    private NativeSql queResultado;
    /**
     * Result sets are fields because child generators read their parent's current row.
     */
    private ResultSet rs_queRegistros;
    private ResultSet rs_queTCBISE;
    private ResultSet rs_queDadosEmpresa;
    private ResultSet rs_queTCBEMP;
    private ResultSet rs_queSCPOstensiva;
    private ResultSet rs_queTCBFTR;
    private ResultSet rs_queContTCBSPC;
    private ResultSet rs_queReg0035;
    private ResultSet rs_queReg0930;
    private ResultSet rs_queM300;
    private ResultSet rs_queTCBECF;
    private ResultSet rs_queTCBDIN;
    private ResultSet rs_queM310;
    private ResultSet rs_queM312;
    private ResultSet rs_queSomaMov;
    private ResultSet rs_queUltSal;
    private ResultSet rs_queTCBECF_Exec;
    private ResultSet rsQueRegJ050;
    private ResultSet rsQueRegJ051;
    private ResultSet rsQueRegJ100;
    private ResultSet rsQueRegK155;
    private ResultSet rsQueRegK355;
    private ResultSet rsQueSaldoPeriodoK155;
    private ResultSet rsQueSaldoPeriodoK355;
    private ResultSet rsQueResultado;
    /**
     * Whether rs_queTCBISE is on a row; forced to false for ignored special situations.
     */
    private boolean rs_queTCBISEIsNext;
    private boolean rs_queTCBDINIsNext;
    private int versaoECF;
    private Timestamp dtRefInicial;
    private Timestamp dtRefFinal;
    private static final String REGISTRO_9 = "9";
    private static final String REGISTRO_9900 = "9900";
    private static final String REGISTRO_9001 = "9001";
    private static final String REGISTRO_9990 = "9990";
    private static final String REGISTRO_9999 = "9999";
    private static final String FORMA_APURACAO_ANUAL = "A";
    private static final String FORMA_APURACAO_TRIMESTRAL = "T";
    private static final int SIZE_TELEFONE = 13;
    private static final String BLOCO_0 = "0";
    private static final String BLOCO_M = "M";
    private static final String BLOCO_J = "J";
    private static final String BLOCO_K = "K";
    private static final String BLOCO_9 = "9";
    private static final String TABELA_M300 = "M300";
    private static final String TABELA_N630 = "N630";
    private static final String SPEDECF_DINAMICA = "SPEDECF_DINAMICA_";
    private static final String TIPO_REGISTRO_030 = "3";
    private static final String TIPO_PLANO_CONTA = "P";
    private static final String TIPO_VALOR = "V";
    private static final String TIPO_ARQUIVO = "A";
    private static final String TIPO_COMANDO_SQL = "S";
    private static final String VERSAO_LAYOUT_0001 = "1";
    private static final String VERSAO_LAYOUT_0002 = "2";
    private static final String VERSAO_LAYOUT_0003 = "3";
    private static final int VERSAO_LAYOUT_1 = 1;
    private static final int VERSAO_LAYOUT_3 = 3;
    private static final int VERSAO_LAYOUT_4 = 4;
    private static final String ANALITICA = "A";
    private static final String SINTETICA = "S";
    private static final String DEBITO = "D";

    public GeracaoECFService(JdbcWrapper jdbc, EntityFacade entityFacade, GeracaoECFBean parametro) throws Exception {
        this.jdbc = jdbc;
        this.entityFacade = entityFacade;
        this.parametro = parametro;
        // Order matters. carregaRegistros uses queRegistros built by inicializaQueries. validar
        // later relies on versaoECF from resolveVersaoArquivo. carregarSequenciaBase seeds the J,
        // K, M list used by gerarRegistroAnterior.
        carregaTabelasDinamicas();
        inicializaQueries();
        carregaRegistros();
        resolveVersaoArquivo();
        carregarSequenciaBase();
    }

    /**
     * Método para carregar as tabelas dinâmicas que compõe o arquivo.
     * @throws Exception
     */
    private void carregaTabelasDinamicas() throws Exception {
        NativeSql queTabVersao = null;
        ResultSet rsetTabVersao = null;
        try {
            // Carrega as versões das tabelas para poderem ser impressas no registro 9900
            queTabVersao = new NativeSql(this.jdbc);
            queTabVersao.appendSql(" SELECT * FROM TCBDIN WHERE CODIGO = 'VERSAO' ");
            rsetTabVersao = queTabVersao.executeQuery();
            while (rsetTabVersao.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                // DESCRICAO is parsed into a table key and a version. Rows without a key are
                // skipped, and a later row with the same key overwrites an earlier one.
                DadosNomeArquivoECF dadosNome = new DadosNomeArquivoECF(rsetTabVersao.getString("DESCRICAO"));
                if (dadosNome.getKey() != null) {
                    this.mapTabelasDinamicas.put(dadosNome.getKey(), dadosNome.getVersao());
                }
            }
        } finally {
            NativeSql.releaseResources(queTabVersao);
            JdbcUtils.closeResultSet(rsetTabVersao);
        }
    }

    /**
     * Método para inicializar todos os NativeSqls usados no arquivo.
     * @throws Exception
     */
    private void inicializaQueries() throws Exception {
        // Carrega os registros habilitados a ser gerado
        this.queRegistros = new NativeSql(this.jdbc);
        this.queRegistros.loadSql(LoaderECF.class, "queRegistros.sql");
        this.queRegistros.setReuseStatements(true);
        // Carrega a primeira TCBISE não usada no período
        this.queTCBISE = new NativeSql(this.jdbc);
        this.queTCBISE.loadSql(LoaderHelper.class, "queTCBISE.sql");
        this.queTCBISE.setReuseStatements(true);
        this.queTCBISE.setScrollableResult(true);
        // Carrega os dados da Empresa
        this.queDadosEmpresa = new NativeSql(this.jdbc);
        this.queDadosEmpresa.loadSql(LoaderHelper.class, "queDadosEmpresa.sql");
        this.queDadosEmpresa.setReuseStatements(true);
        // Carrega as configurações da Empresa na TCBEMP
        this.queTCBEMP = new NativeSql(this.jdbc);
        this.queTCBEMP.loadSql(LoaderECF.class, "queTCBEMP.sql");
        this.queTCBEMP.setReuseStatements(true);
        // Carrega a descrição do CNPJ da empresa ostensiva
        this.queSCPOstensiva = new NativeSql(this.jdbc);
        this.queSCPOstensiva.loadSql(LoaderECF.class, "queSCPOstensiva.sql");
        this.queSCPOstensiva.setReuseStatements(true);
        // Carrega as informações na TCBFTR (Formas de Tributação) não usados no período
        this.queTCBFTR = new NativeSql(this.jdbc);
        this.queTCBFTR.loadSql(LoaderECF.class, "queTCBFTR.sql");
        this.queTCBFTR.setReuseStatements(true);
        // Carrega a contagem de SCP ativos em um determinado período
        this.queContTCBSPC = new NativeSql(this.jdbc);
        this.queContTCBSPC.loadSql(LoaderECF.class, "queContTCBSPC.sql");
        this.queContTCBSPC.setReuseStatements(true);
        // Carrega uma Query para gerar o Registro0035
        this.queReg0035 = new NativeSql(this.jdbc);
        this.queReg0035.loadSql(LoaderHelper.class, "queReg0035.sql");
        this.queReg0035.setReuseStatements(true);
        // Carrega uma Query para gerar o Registro0930
        this.queReg0930 = new NativeSql(this.jdbc);
        this.queReg0930.loadSql(LoaderECF.class, "queReg0930.sql");
        this.queReg0930.setReuseStatements(true);
        // Carrega uma Query para gerar os registros do Bloco M300
        this.queM300 = new NativeSql(this.jdbc);
        this.queM300.loadSql(LoaderECF.class, "queM300.sql");
        this.queM300.setReuseStatements(true);
        // Scrollable so gerarRegistroM300 can rewind to the row M030 already peeked.
        this.queM300.setScrollableResult(true);
        // Carrega a configuração dos Registros da TCBECF
        this.queTCBECF = new NativeSql(this.jdbc);
        this.queTCBECF.loadSql(LoaderECF.class, "queTCBECF.sql");
        this.queTCBECF.setReuseStatements(true);
        // Carrega os dados das Tabelas Dinâmicas do Arquivo
        this.queTCBDIN = new NativeSql(this.jdbc);
        this.queTCBDIN.loadSql(LoaderECF.class, "queTCBDIN.sql");
        this.queTCBDIN.setReuseStatements(true);
        // Carrega uma Query para gerar os registros do Bloco M310
        this.queM310 = new NativeSql(this.jdbc);
        this.queM310.loadSql(LoaderECF.class, "queM310.sql");
        this.queM310.setReuseStatements(true);
        // Carrega uma Query para gerar os registros do Bloco M312
        this.queM312 = new NativeSql(this.jdbc);
        this.queM312.loadSql(LoaderECF.class, "queM312.sql");
        this.queM312.setReuseStatements(true);
        // Carrega os movimentos das Contas
        this.queSomaMov = new NativeSql(this.jdbc);
        this.queSomaMov.loadSql(LoaderECF.class, "queSomaMov.sql");
        this.queSomaMov.setReuseStatements(true);
        // Carrega o último saldo
        this.queUltSal = new NativeSql(this.jdbc);
        this.queUltSal.loadSql(LoaderECF.class, "queUltSal.sql");
        this.queUltSal.setReuseStatements(true);

        ////// J /////////////////////////////////////////////////////////////
        // Carrega os registros J050 (Plano de Contas)
        this.queRegJ050 = new NativeSql(this.jdbc);
        this.queRegJ050.loadSql(LoaderECF.class, "queRegJ050.sql");
        this.queRegJ050.setReuseStatements(true);
        // Carrega os registros J051 (Tipo Balanço x Conta Referencial)
        this.queRegJ051 = new NativeSql(this.jdbc);
        this.queRegJ051.loadSql(LoaderECF.class, "queRegJ051.sql");
        this.queRegJ051.setReuseStatements(true);
        // Carrega os registros J100 (Centro de Custos)
        this.queRegJ100 = new NativeSql(this.jdbc);
        this.queRegJ100.loadSql(LoaderECF.class, "queRegJ100.sql");
        this.queRegJ100.setReuseStatements(true);


        ////// K /////////////////////////////////////////////////////////////   
        // Carrega os registros K155 e K355 (Saldo das Contas)
        this.queRegK155 = new NativeSql(this.jdbc);
        this.queRegK155.loadSql(LoaderECF.class, "queRegK155.sql");
        this.queRegK155.setReuseStatements(true);
        this.queRegK355 = new NativeSql(this.jdbc);
        this.queRegK355.loadSql(LoaderECF.class, "queRegK355.sql");
        this.queRegK355.setReuseStatements(true);
        // Carrega os saldos do período K155
        this.queSaldoPeriodoK155 = new NativeSql(this.jdbc);
        this.queSaldoPeriodoK155.loadSql(LoaderECF.class, "queSaldoPeriodo.sql");
        this.queSaldoPeriodoK155.setReuseStatements(true);
        this.queSaldoPeriodoK155.removeSQLComment("K155");
        this.queSaldoPeriodoK155.removeSQLBlock("K355");
        // Carrega os saldos do período K355
        this.queSaldoPeriodoK355 = new NativeSql(this.jdbc);
        this.queSaldoPeriodoK355.loadSql(LoaderECF.class, "queSaldoPeriodo.sql");
        this.queSaldoPeriodoK355.setReuseStatements(true);
        this.queSaldoPeriodoK355.removeSQLComment("K355");
        this.queSaldoPeriodoK355.removeSQLBlock("K155");
        // Carrega totais no K355
        this.queResultado = new NativeSql(this.jdbc);
        this.queResultado.loadSql(LoaderECF.class, "queResultado.sql");
        this.queResultado.setReuseStatements(true);
    }

    /**
     * Método para carregar os registros habilitados para serem gerados.
     * @throws Exception
     */
    private void carregaRegistros() throws Exception {
        try {
            this.queRegistros.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
            this.rs_queRegistros = this.queRegistros.executeQuery();
            while (this.rs_queRegistros.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                // The GERARREGISTRO flag per register; a repeated register keeps the last row's
                // flag.
                this.mapRegistros.put(this.rs_queRegistros.getString("REGISTRO"), this.rs_queRegistros.getString("GERARREGISTRO"));
            }
        } finally {
            NativeSql.releaseResources(this.queRegistros);
            JdbcUtils.closeResultSet(this.rs_queRegistros);
        }
    }

    /**
     * Este método deve chamar o método de validação e, em seguida, o método de gerar o arquivo.
     */
    public void gerarECF() throws Exception {
        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Iniciando...");
        // validar may move the final date, so it has to run before anything is generated.
        validar();
        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando o arquivo...");
        gerarArquivo();
    }

    /**
     * Método para validar os parâmetros de entradas.
     * @throws Exception
     */
    private void validar() throws Exception {
        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Validando parâmetros de entrada...");
        if (this.parametro.getCodEmpresa() == null || "".equals(this.parametro.getCodEmpresa())) {
            throw new Exception("A empresa deve ser informada.");
        } else if (this.parametro.getDtInicial() == null || this.parametro.getDtFinal() == null || TimeUtils.compareOnlyDates(this.parametro.getDtFinal(), this.parametro.getDtInicial()) < 0) {
            throw new Exception("Informe um período válido.");
        } else if (TimeUtils.getValueFieldTimestamp(this.parametro.getDtInicial(), Calendar.YEAR) != TimeUtils.getValueFieldTimestamp(this.parametro.getDtFinal(), Calendar.YEAR)) {
            throw new Exception("Período deve estar dentro de um mesmo ano.");
        } else {
            // Verifica se houve um cadastro de ISE no período selecionado
            this.queTCBISE.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
            this.queTCBISE.setNamedParameter("DTINI", this.parametro.getDtInicial());
            this.queTCBISE.setNamedParameter("DTFIM", this.parametro.getDtFinal());
            this.rs_queTCBISE = this.queTCBISE.executeQuery();
            // rs_queTCBISE stays open with its cursor on this row. gerarRegistro0000 later reads
            // CODISE and DTMOV from it and then closes it.
            this.rs_queTCBISEIsNext = this.rs_queTCBISE.next();
            if (this.rs_queTCBISEIsNext) {
                // From layout 3 on, a CODISE of 7 or 0 dated on or after the cutoff built here is
                // ignored. rs_queTCBISEIsNext turns false, so 0000 reports code 0 with no event
                // date, and the period is left unchanged.
                if ((this.versaoECF >= VERSAO_LAYOUT_3) && Arrays.asList("7", "0").contains(this.rs_queTCBISE.getString("CODISE")) && (TimeUtils.compareOnlyDates(this.rs_queTCBISE.getTimestamp("DTMOV"), TimeUtils.buildData(1, 0, 2017)) >= 0)) {
                    this.rs_queTCBISEIsNext = false;
                } else if (TimeUtils.compareOnlyDates(this.parametro.getDtFinal(), this.rs_queTCBISE.getTimestamp("DTMOV")) != 0) {
                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Existe " + getSituacaoEspecial(this.rs_queTCBISE.getBigDecimal("CODISE").intValue()) + " no período informado. Ajustando data final do período.");
                    this.parametro.setDtFinal(this.rs_queTCBISE.getTimestamp("DTMOV"));
                }
            }
            // Generation stops when no TCBDIN VERSAO row produced a key, since the 9900 lines take
            // their versions from this map.
            if (this.mapTabelasDinamicas.size() == 0) {
                throw new Exception("Ainda não foi setada a versão das tabelas dinâmicas.");
            }
        }
    }

    /**
     * Método para gerar o arquivo de fato.
     * Deve ser feita a construção do arquivo de acordo com os dados do banco de dados a serem considerados.
     * @throws Exception
     */
    private void gerarArquivo() throws Exception {
        BackgroundProcess.getInstance().isCanceledProcess();
        try {
            // Reference dates are the first day of the start and end months at midnight; a start
            // on the 15th at 10:30 gives the 1st at 00:00. They feed the month filters of J051 and
            // K355.
            this.dtRefInicial = TimeUtils.getInicioPeriodo(TimeUtils.getInicioPeriodo(this.parametro.getDtInicial(), TimeUtils.TipoPeriodo.MES), TimeUtils.TipoPeriodo.DIA);
            this.dtRefFinal = TimeUtils.getInicioPeriodo(TimeUtils.getInicioPeriodo(this.parametro.getDtFinal(), TimeUtils.TipoPeriodo.MES), TimeUtils.TipoPeriodo.DIA);
            gerarBlocos();
            String mensagem = "Arquivo " + this.parametro.getFile().getName() + " gerado com sucesso!";
            if (this.criouArqErro) {
                mensagem += "\nHouve erros durante a geração do arquivo. Alguns registros podem não ter sido gerados. Para visualizá-los faça o download do arquivo através do Repositório de Arquivos.";
            }
            BackgroundProcess.getInstance().getCurrent().info.setMsgResult(mensagem);
            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(mensagem);
        } finally {
            // The output is flushed and closed even on failure. The error file is open only if
            // gravarErro ran.
            this.writer.flush();
            this.writer.close();
            if (this.arqErro != null) {
                this.arqErro.flush();
                this.arqErro.close();
            }
        }
    }

    /**
     * Método para gerar os blocos do arquivo, um por vez.
     * @throws Exception
     */
    private void gerarBlocos() throws Exception {
        BackgroundProcess.getInstance().isCanceledProcess();
        this.writer = new BufferedWriter(new FileWriter(this.parametro.getFile()));
        try {
            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 0...");
            gerarBloco0();
            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registros Genéricos...");
            // Blocks J, K and M are written from inside the generic pass, slotted by letter among
            // the configured blocks.
            gerarRegistroGenerico();
            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 9...");
            gerarBloco9();
        } finally {
            // rs_queTCBEMP is opened in gerarRegistro0000 and read by almost every later step, so
            // it is closed only here, after block 9.
            NativeSql.releaseResources(this.queTCBEMP);
            JdbcUtils.closeResultSet(this.rs_queTCBEMP);
        }
    }

    /**
     * Método para gerar os registros do bloco 0.
     * @throws Exception
     */
    private void gerarBloco0() throws Exception {
        // Order matters. 0000 opens rs_queDadosEmpresa and rs_queTCBEMP, which 0010 to 0030 read.
        // 0010 also fills queMReg030, used later by M030, K030 and the N/P/T/U replication. 0030
        // closes rs_queDadosEmpresa. 0990 must come last so it counts the whole block.
        gerarRegistro0000();
        gerarRegistro0001();
        gerarRegistro0010();
        gerarRegistro0020();
        // 0021 is written only from layout 3 on and only when INDPJHAB is S.
        if ((this.versaoECF >= VERSAO_LAYOUT_3) && "S".equals(getStringValue(this.rs_queTCBEMP.getString("INDPJHAB")))) {
            gerarRegistro0021();
        }
        gerarRegistro0030();
        gerarRegistro0035();
        gerarRegistro0930();
        gerarRegistro0990();
    }

    /**
     * Método para gerar os registros do Bloco M.
     * @throws Exception
     */
    private void gerarBlocoM() throws Exception {
        if (registroMarcado("M030")) {
            gerarRegistroM030();
        }
        gerarRegistroBloco990(BLOCO_M);
    }

    /**
     * Método para gerar os registros do Bloco 9.
     * @throws Exception
     */
    private void gerarBloco9() throws Exception {
        gerarRegistro9001();
        gerarRegistro9900();
        gerarRegistro9990();
        gerarRegistro9999();
    }

    /**
     * Método para gerar o Registro 0000.
     * @throws Exception
     */
    private void gerarRegistro0000() throws Exception {
        this.listValuesRecord.clear();
        try {
            this.queDadosEmpresa.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
            this.rs_queDadosEmpresa = this.queDadosEmpresa.executeQuery();
            // Both queries must return a row for the company, because later steps read their
            // current row.
            this.rs_queDadosEmpresa.next();
            this.queTCBEMP.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
            this.rs_queTCBEMP = this.queTCBEMP.executeQuery();
            this.rs_queTCBEMP.next();
            this.queSCPOstensiva.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
            this.rs_queSCPOstensiva = this.queSCPOstensiva.executeQuery();
            int codIse = 0;
            if (this.rs_queTCBISEIsNext) {
                codIse = this.rs_queTCBISE.getBigDecimal("CODISE").intValue();
            }
            this.listValuesRecord.add("0000");
            this.listValuesRecord.add("LECF");
            this.listValuesRecord.add(getVersao());
            String cgc = "";
            String codSCP = "";
            // A null TPOEMPRESA counts as 0. Types 0 and 1 report the company's own CGC; higher
            // types (the SCP itself) report the CNPJ from queSCPOstensiva, or zeros when it has no
            // row, and the company's own CGC as the SCP code.
            int tipoEmpresa = BigDecimalUtil.getValueOrZero(this.rs_queTCBEMP.getBigDecimal("TPOEMPRESA")).intValue();
            if (tipoEmpresa <= 1) {
                cgc = StringUtils.getNullAsEmpty(this.rs_queDadosEmpresa.getString("CGC"));
            } else {
                codSCP = StringUtils.getNullAsEmpty(this.rs_queDadosEmpresa.getString("CGC"));
                if (this.rs_queSCPOstensiva.next()) {
                    cgc = StringUtils.getNullAsEmpty(this.rs_queSCPOstensiva.getString("CNPJ"));
                }
            }
            // Left-padded to 14 digits, e.g. 1234 becomes 00000000001234.
            this.listValuesRecord.add(StringUtils.padl(cgc, 14, '0'));
            this.listValuesRecord.add(getRazaoSocial());
            this.listValuesRecord.add(this.parametro.getIndicadorSituacao());
            this.listValuesRecord.add(Integer.toString(codIse));
            // The patrimony percentage is filled only for CODISE 6.
            this.listValuesRecord.add((codIse != 6 ? "" : formatBigDecimal(this.parametro.getPercentualPatrimonio())));
            this.listValuesRecord.add(((this.rs_queTCBISEIsNext) && (this.rs_queTCBISE.getTimestamp("DTMOV") != null) ? StringUtils.formatTimestamp(this.rs_queTCBISE.getTimestamp("DTMOV"), "ddMMyyyy") : ""));
            this.listValuesRecord.add(StringUtils.formatTimestamp(this.parametro.getDtInicial(), "ddMMyyyy"));
            this.listValuesRecord.add(StringUtils.formatTimestamp(this.parametro.getDtFinal(), "ddMMyyyy"));
            this.listValuesRecord.add(this.parametro.getTipoECF());
            // A receipt number, when given, is left-padded with zeros to 41 characters.
            this.listValuesRecord.add((StringUtils.isEmpty(this.parametro.getNumeroRecibo()) ? "" : StringUtils.padl(this.parametro.getNumeroRecibo(), 41, '0')));
            this.listValuesRecord.add(Integer.toString(tipoEmpresa));
            // The SCP field is empty for types 0 and 1.
            this.listValuesRecord.add((tipoEmpresa <= 1 ? "" : StringUtils.padl(codSCP, 14, '0')));
            insereLinhaTXT(this.listValuesRecord);
            registraInclusao("0000");
        } finally {
            NativeSql.releaseResources(this.queTCBISE);
            JdbcUtils.closeResultSet(this.rs_queTCBISE);
            NativeSql.releaseResources(this.queSCPOstensiva);
            JdbcUtils.closeResultSet(this.rs_queSCPOstensiva);
        }
    }

    /**
     * Método para gerar o Registro 0001.
     * @throws Exception
     */
    private void gerarRegistro0001() throws Exception {
        this.listValuesRecord.clear();
        this.listValuesRecord.add("0001");
        this.listValuesRecord.add("0");
        insereLinhaTXT(this.listValuesRecord);
        registraInclusao("0001");
    }

    /**
     * Método para gerar o Registro 0010.
     * @throws Exception
     */
    private void gerarRegistro0010() throws Exception {
        this.listValuesRecord.clear();
        String[] formaTribPer = {"0", "0", "0", "0"};//zerado propositadamente para os 4 trimestre
        String[] mesBalRed = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0"};//zerado propositadamente para os 12 meses
        String codQualifPJ = "";
        String optExtRtt = "";
        String difFcont = "";
        String codInstResp = StringUtils.getNullAsEmpty(this.rs_queTCBEMP.getString("CODINSTRESP")).trim();
        // Calcula a Qualificação da Pessoa Jurídica
        if (Arrays.asList("1", "2", "3", "4").contains(codInstResp)) {
            if (Arrays.asList("1", "2").contains(codInstResp)) {
                codQualifPJ = "01";
            } else if ("3".equals(codInstResp)) {
                codQualifPJ = "03";
            } else if ("4".equals(codInstResp)) {
                codQualifPJ = "04";
            }
        }
        // Fills formaTribPer, mesBalRed and queMReg030 in place, possibly rewriting TCBFTR first.
        processarFormaTributacao(formaTribPer, mesBalRed);
        // Verifica se as Formas de tributação permitem a opção por Extinta ou RTT e a Diferença de alíquota do IRPJ
        if (!Arrays.asList(5, 6, 7, 8, 9).contains(this.rs_queTCBEMP.getBigDecimal("FORMATRIB").intValue())) {
            optExtRtt = StringUtils.getNullAsEmpty(this.rs_queTCBEMP.getString("OPTEXTRTT"));
            difFcont = StringUtils.getNullAsEmpty(this.rs_queTCBEMP.getString("DIFFCONT"));
        }
        // Layout 1: the option becomes N only when FORMAAPUR is empty, and DIFFCONT is kept only
        // when the option is S. Later layouts: an empty option becomes N, and DIFFCONT is kept
        // only when the option is N, defaulting to N.
        if (this.versaoECF == VERSAO_LAYOUT_1) {
            if (StringUtils.isEmpty(this.rs_queTCBEMP.getString("FORMAAPUR"))) {
                optExtRtt = "N";
            }
            if (!"S".equals(optExtRtt)) {
                difFcont = "";
            }
        } else {
            if (StringUtils.isEmpty(optExtRtt)) {
                optExtRtt = "N";
            }
            if (!"N".equals(optExtRtt)) {
                difFcont = "";
            } else if (StringUtils.isEmpty(difFcont)) {
                difFcont = "N";
            }
        }
        this.listValuesRecord.add("0010");
        this.listValuesRecord.add("");
        this.listValuesRecord.add( StringUtils.getNullAsEmpty(this.rs_queTCBEMP.getString("OPTREFIS")));
        this.listValuesRecord.add( StringUtils.getNullAsEmpty(this.rs_queTCBEMP.getString("OPTPAES")));
        this.listValuesRecord.add(this.rs_queTCBEMP.getBigDecimal("FORMATRIB").toString());
        this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rs_queTCBEMP.getString("FORMAAPUR")));
        this.listValuesRecord.add(codQualifPJ);
        // One character per quarter, with 0 for quarters without a TCBFTR row; empty when
        // FORMAAPUR is empty.
        this.listValuesRecord.add((StringUtils.isEmpty(this.rs_queTCBEMP.getString("FORMAAPUR")) ? "" : StringUtils.joinArray(formaTribPer, "")));
        // The twelve monthly flags are written only for annual apportionment; empty for T or when
        // there is no FORMAAPUR.
        if (Arrays.asList(FORMA_APURACAO_TRIMESTRAL, "").contains(StringUtils.getNullAsEmpty(this.rs_queTCBEMP.getString("FORMAAPUR")))) {
            this.listValuesRecord.add("");
        } else {
            this.listValuesRecord.add(StringUtils.joinArray(mesBalRed, ""));
        }
        this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rs_queTCBEMP.getString("TIPESCPRE")));
        this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rs_queTCBEMP.getString("TIPENT")));
        this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rs_queTCBEMP.getString("FORMAAPURI")));
        this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rs_queTCBEMP.getString("APURCSLL")));
        // From layout 3 on, the two trailing option fields are replaced by INDRECRECEITA, written
        // empty when it is 0.
        if (this.versaoECF >= VERSAO_LAYOUT_3) {
            this.listValuesRecord.add((this.rs_queTCBEMP.getBigDecimal("INDRECRECEITA").intValue() == 0 ? "" : this.rs_queTCBEMP.getBigDecimal("INDRECRECEITA").toString()));
        } else {
            this.listValuesRecord.add(optExtRtt);
            this.listValuesRecord.add(difFcont);
        }
        insereLinhaTXT(this.listValuesRecord);
        registraInclusao("0010");
    }

    /**
     * Método para gerar o Registro 0020.
     * @throws Exception
     */
    private void gerarRegistro0020() throws Exception {
        this.listValuesRecord.clear();
        try {
            this.queContTCBSPC.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
            this.rs_queContTCBSPC = this.queContTCBSPC.executeQuery();
            this.rs_queContTCBSPC.next();
            this.listValuesRecord.add("0020");
            // Layout 1 normalises INDALIQCSLL to S or N; later layouts copy PJSUJEITACSLL as
            // stored.
            this.listValuesRecord.add((this.versaoECF == VERSAO_LAYOUT_1 ? getStringValue(this.rs_queTCBEMP.getString("INDALIQCSLL")) : StringUtils.getNullAsEmpty(this.rs_queTCBEMP.getString("PJSUJEITACSLL"))));
            // The SCP count from queContTCBSPC is used only when TPOEMPRESA is non-zero; a null
            // type counts as 0.
            this.listValuesRecord.add((BigDecimalUtil.getValueOrZero(this.rs_queTCBEMP.getBigDecimal("TPOEMPRESA")).intValue() == 0 ? "0" : this.rs_queContTCBSPC.getBigDecimal(1).toString()));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDADMFUNCLU")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDPARTCONS")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDOPEXT")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDOPVINC")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDPJENQUAD")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDPARTEXT")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDATIVRURAL")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDLUCEXP")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDREDISEN")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDFIN")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDDOAELEIT")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDPARTCOLIG")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDVENDEXP")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDRECEXT")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDATIVEXT")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDCOMEXP")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDPGTOEXT")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDECOMTI")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDROYREC")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDROYPAG")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDRENDSERV")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDPGTOREM")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDINOVTEC")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDCAPINF")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDPJHAB")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDPOLOAM")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDZONEXP")));
            this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDAREACOM")));
            // The field count grows with the layout: INDPAISAPAIS from 3 on, DEREX from 4 on.
            if (this.versaoECF >= VERSAO_LAYOUT_3) {
                this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDPAISAPAIS")));
            }
            if (this.versaoECF >= VERSAO_LAYOUT_4) {
                this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("DEREX")));
            }
            insereLinhaTXT(this.listValuesRecord);
            registraInclusao("0020");
        } finally {
            NativeSql.releaseResources(this.queContTCBSPC);
            JdbcUtils.closeResultSet(this.rs_queContTCBSPC);
        }
    }

    /**
     * Método para gerar o Registro 0030.
     * @throws Exception
     */
    private void gerarRegistro0030() throws Exception {
        this.listValuesRecord.clear();
        try {
            this.listValuesRecord.add("0030");
            this.listValuesRecord.add(getNullValueAsString(this.rs_queDadosEmpresa.getBigDecimal("NATJUR")));
            // Padded to 7 digits; a null becomes seven zeros.
            this.listValuesRecord.add(StringUtils.padl(getNullValueAsString(this.rs_queDadosEmpresa.getBigDecimal("ATIVECON")), 7, '0'));
            this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rs_queDadosEmpresa.getString("TIPO")) + " " + StringUtils.getNullAsEmpty(this.rs_queDadosEmpresa.getString("NOMEEND")));
            this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rs_queDadosEmpresa.getString("NUMEND")).trim());
            this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rs_queDadosEmpresa.getString("COMPLEMENTO")).trim());
            this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rs_queDadosEmpresa.getString("NOMEBAI")).trim());
            this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rs_queDadosEmpresa.getString("UF")));
            // getInt gives 0 for a null municipality, which is padded to 0000000.
            this.listValuesRecord.add(StringUtils.padl(Integer.valueOf(this.rs_queDadosEmpresa.getInt("CODMUNFIS")), 7, '0'));
            this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rs_queDadosEmpresa.getString("CEP")));
            this.listValuesRecord.add(prepararTelefone(StringUtils.getNullAsEmpty(this.rs_queDadosEmpresa.getString("TELEFONE"))));
            this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rs_queDadosEmpresa.getString("EMAIL")).trim());
            insereLinhaTXT(this.listValuesRecord);
            registraInclusao("0030");
        } finally {
            NativeSql.releaseResources(this.queDadosEmpresa);
            JdbcUtils.closeResultSet(this.rs_queDadosEmpresa);
        }
    }

    /**
     * Método para gerar o Registro 0035.
     * @throws Exception
     */
    private void gerarRegistro0035() throws Exception {
        try {
            this.queReg0035.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
            this.rs_queReg0035 = this.queReg0035.executeQuery();
            // One 0035 per row. CNPJ must not be null, because it is trimmed before padding.
            while (this.rs_queReg0035.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                this.listValuesRecord.clear();
                this.listValuesRecord.add("0035");
                // Preenche o CNPJ com zeros à esquerda até completar 14 digitos.
                this.listValuesRecord.add(StringUtils.padl(this.rs_queReg0035.getString("CNPJ").trim(), 14, '0'));
                this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rs_queReg0035.getString("NOME")));
                insereLinhaTXT(this.listValuesRecord);
                registraInclusao("0035");
            }
        } finally {
            NativeSql.releaseResources(this.queReg0035);
            JdbcUtils.closeResultSet(this.rs_queReg0035);
        }
    }

    /**
     * Método para gerar o Registro 0930.
     * @throws Exception
     */
    private void gerarRegistro0930() throws Exception {
        try {
            this.queReg0930.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
            this.queReg0930.setNamedParameter("DTINICIO", this.parametro.getDtInicial());
            this.queReg0930.setNamedParameter("DTFIM", this.parametro.getDtFinal());
            this.rs_queReg0930 = this.queReg0930.executeQuery();
            while (this.rs_queReg0930.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                this.listValuesRecord.clear();
                this.listValuesRecord.add("0930");
                this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rs_queReg0930.getString("NOMESIG")));
                // CPF and CRC are trimmed and left-padded with zeros to 11 characters.
                this.listValuesRecord.add(StringUtils.padl(StringUtils.getNullAsEmpty(this.rs_queReg0930.getString("CPF")).trim(), 11, '0'));
                this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rs_queReg0930.getString("CODQUALIFICACAO")));
                this.listValuesRecord.add(StringUtils.padl(StringUtils.getNullAsEmpty(this.rs_queReg0930.getString("CRC")).trim(), 11, '0'));
                this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rs_queReg0930.getString("EMAIL")));
                this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rs_queReg0930.getString("TELEFONE")));
                insereLinhaTXT(this.listValuesRecord);
                registraInclusao("0930");
            }
        } finally {
            NativeSql.releaseResources(this.queReg0930);
            JdbcUtils.closeResultSet(this.rs_queReg0930);
        }
    }

    /**
     * Método para gerar o Registro 0990.
     * @throws Exception
     */
    private void gerarRegistro0990() throws Exception {
        this.listValuesRecord.clear();
        this.listValuesRecord.add("0990");
        this.listValuesRecord.add(getTotalBloco(BLOCO_0));
        insereLinhaTXT(this.listValuesRecord);
        registraInclusao("0990");
    }

    /**
     * Método para gerar os registros do bloco M030.
     * @throws Exception
     */
    private void gerarRegistroM030() throws Exception {
        try {
            // The result-closing account is bound once; only the period bounds change for each 030
            // period.
            this.queM300.setNamedParameter("CODCTAZERAMENTO", BigDecimalUtil.getValueOrZero(this.rs_queTCBEMP.getBigDecimal("CODCTACTBENCRES")));
            for (QueMReg030Bean dados030 : this.queMReg030) {
                BackgroundProcess.getInstance().isCanceledProcess();
                this.listValuesRecord.clear();
                // Gera os registro M300 (Códigos de Aplicação do LALUR)
                this.queM300.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
                this.queM300.setNamedParameter("DTREFINI", dados030.getDtInicial());
                this.queM300.setNamedParameter("DTREFFIM", dados030.getDtFinal());
                // Verifica se é período fechado
                if (ehPeriodoFechado(dados030.getDtInicial(), dados030.getDtFinal())) {
                    // Whole-month periods filter on the reference month, LAN.REFERENCIA; partial
                    // periods filter on the movement date, LAN.DTMOV.
                    this.queM300.replaceSQLComment("DTBUSCA", "LAN.REFERENCIA");
                } else {
                    this.queM300.replaceSQLComment("DTBUSCA", "LAN.DTMOV");
                }
                this.rs_queM300 = this.queM300.executeQuery();
                // M030 is written only for periods with at least one M300 row. That peeked row is
                // read again by gerarRegistroM300 after beforeFirst.
                if (this.rs_queM300.next()) {
                    gerarRegistroBloco001(BLOCO_M);
                    this.listValuesRecord.add("M030");
                    this.listValuesRecord.add(StringUtils.formatTimestamp(dados030.getDtInicial(), "ddMMyyyy"));
                    this.listValuesRecord.add(StringUtils.formatTimestamp(dados030.getDtFinal(), "ddMMyyyy"));
                    this.listValuesRecord.add(dados030.getPerApur());
                    insereLinhaTXT(this.listValuesRecord);
                    registraInclusao("M030");
                    gerarRegistroM300(dados030);
                }
                this.rs_queM300.close();
            }
        } finally {
            NativeSql.releaseResources(this.queM300);
            NativeSql.releaseResources(this.queM310);
            NativeSql.releaseResources(this.queM312);
            JdbcUtils.closeResultSet(this.rs_queM300);
        }
    }

    /**
     * Método para gerar o Registro 001 do Bloco.
     * @throws Exception
     */
    private void gerarRegistroBloco001(String bloco) throws Exception {
        // Builds its own list instead of listValuesRecord. Several callers fill listValuesRecord
        // first and call this just before writing their line.
        List<String> list = new ArrayList<String>();
        String id = bloco.substring(0, 1);
        String registro = id.concat("001");
        // gerouRegistro records the id when it returns false, so a block's 001 line is written at
        // most once. A 001 that is not marked is never written and, because of the short-circuit,
        // never recorded.
        if (!registroMarcado(registro) || gerouRegistro(registro)) {
            return;
        }
        list.add(registro);
        list.add("0");
        insereLinhaTXT(list);
        registraInclusao(registro);
        if (bloco.indexOf(BLOCO_M) != 0) {
            this.queTCBECF.removeSQLComment(TABELA_M300);
        }
    }

    /**
     * Método para gerar os registros M300 (Códigos de Aplicação do LALUR).
     * @throws Exception
     */
    private void gerarRegistroM300(QueMReg030Bean dados030) throws Exception {
        try {
            // M300's dynamic table is M300_A, _B or _C according to CODINSTRESP; an unmapped
            // CODINSTRESP throws.
            this.queTCBDIN.setNamedParameter("TABELA", getTabelaECF(TABELA_M300, this.rs_queTCBEMP.getString("CODINSTRESP")));
            this.rs_queM300.beforeFirst();
            while (this.rs_queM300.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                this.listValuesRecord.clear();
                this.queTCBDIN.setNamedParameter("CODIGO", StringUtils.getNullAsEmpty(this.rs_queM300.getString("LALUR_A")));
                this.rs_queTCBDIN = this.queTCBDIN.executeQuery();
                this.listValuesRecord.add("M300");
                this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rs_queM300.getString("LALUR_A")));
                // A code with no TCBDIN row keeps description and type empty.
                if (this.rs_queTCBDIN.next()) {
                    this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rs_queTCBDIN.getString("DESCRICAO")).trim());
                    this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rs_queTCBDIN.getString("TIPOLANC")));
                } else {
                    this.listValuesRecord.add("");
                    this.listValuesRecord.add("");
                }
                this.listValuesRecord.add("2");
                // The value is always absolute. The fixed 2 and the trailing empty field are
                // written on every row.
                this.listValuesRecord.add(formatBigDecimal(BigDecimalUtil.getValueOrZero(this.rs_queM300.getBigDecimal("VALOR")).abs()));
                this.listValuesRecord.add("");
                insereLinhaTXT(this.listValuesRecord);
                registraInclusao("M300");

                // Gera o registro M310
                gerarRegistroM310(dados030);
                this.rs_queTCBDIN.close();
            }
        } finally {
            JdbcUtils.closeResultSet(this.rs_queTCBDIN);
        }
    }

    /**
     * Método para gerar o Registro M310, filos do M300.
     * @throws Exception
     */
    private void gerarRegistroM310(QueMReg030Bean dados030) throws Exception {
        try {
            this.queM310.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
            this.queM310.setNamedParameter("CODCTAZERAMENTO", BigDecimalUtil.getValueOrZero(this.rs_queTCBEMP.getBigDecimal("CODCTACTBENCRES")));
            this.queM310.setNamedParameter("UTILCENCUS", StringUtils.getNullAsEmpty(this.rs_queTCBEMP.getString("UTILCENCUS")));
            this.queM310.setNamedParameter("DTREFINI", dados030.getDtInicial());
            this.queM310.setNamedParameter("DTREFFIM", dados030.getDtFinal());
            this.queM310.setNamedParameter("LALUR_A", StringUtils.getNullAsEmpty(this.rs_queM300.getString("LALUR_A")));
            if (ehPeriodoFechado(dados030.getDtInicial(), dados030.getDtFinal())) {
                this.queM310.replaceSQLComment("DTBUSCA", "LAN.REFERENCIA");
            } else {
                this.queM310.replaceSQLComment("DTBUSCA", "LAN.DTMOV");
            }
            this.rs_queM310 = this.queM310.executeQuery();
            while (this.rs_queM310.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                this.listValuesRecord.clear();
                this.listValuesRecord.add("M310");
                this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rs_queM310.getString("CTACTB")).trim());
                // The cost center is empty when the company does not use cost centers (UTILCENCUS
                // N).
                this.listValuesRecord.add((("N".equals(this.rs_queTCBEMP.getString("UTILCENCUS"))) ? "" : BigDecimalUtil.getValueOrZero(this.rs_queM310.getBigDecimal("CODCENCUS")).toString()));
                this.listValuesRecord.add(formatBigDecimal(BigDecimalUtil.getValueOrZero(this.rs_queM310.getBigDecimal("VL_CTA")).abs()));
                // Positive balances are D; zero and negative balances are C.
                this.listValuesRecord.add(((BigDecimalUtil.getValueOrZero(this.rs_queM310.getBigDecimal("VL_CTA")).compareTo(BigDecimal.ZERO) > 0) ? DEBITO : "C"));
                insereLinhaTXT(this.listValuesRecord);
                registraInclusao("M310");

                // Se o Tipo de Saldo do LALUR for 0 gera o registro M312
                if (this.rs_queM310.getBigDecimal("TIPSALALUR").intValue() == 0) {
                    gerarRegistroM312(dados030);
                }
            }
        } finally {
            JdbcUtils.closeResultSet(this.rs_queM310);
        }
    }

    /**
     * Método para gerar o Registro M312, filos do M310.
     * @throws Exception
     */
    private void gerarRegistroM312(QueMReg030Bean dados030) throws Exception {
        try {
            this.queM312.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
            this.queM312.setNamedParameter("CODCTAZERAMENTO", BigDecimalUtil.getValueOrZero(this.rs_queTCBEMP.getBigDecimal("CODCTACTBENCRES")));
            this.queM312.setNamedParameter("DTREFINI", dados030.getDtInicial());
            this.queM312.setNamedParameter("DTREFFIM", dados030.getDtFinal());
            this.queM312.setNamedParameter("CODCTACTB", getNullValueAsString(this.rs_queM310.getBigDecimal("CODCTACTB")));
            if (ehPeriodoFechado(dados030.getDtInicial(), dados030.getDtFinal())) {
                this.queM312.replaceSQLComment("DTBUSCA", "LAN.REFERENCIA"); // Retira o comentário da Query
            } else {
                this.queM312.replaceSQLComment("DTBUSCA", "LAN.DTMOV"); // Retira o comentário da Query
            }
            this.rs_queM312 = this.queM312.executeQuery();
            while (this.rs_queM312.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                this.listValuesRecord.clear();
                this.listValuesRecord.add("M312");
                // Entry number = CODEMP padded to 3, then DTMOV as ddMMyyyy, then NUMLOTE padded
                // to 8. CODEMP 1 with NUMLOTE 42 gives 001, eight date digits, then 00000042:
                // nineteen characters.
                String numLcto = StringUtils.padl(this.rs_queM312.getBigDecimal("CODEMP").toString(), 3, '0');
                numLcto += StringUtils.formatTimestamp(this.rs_queM312.getTimestamp("DTMOV"), "ddMMyyyy");
                numLcto += StringUtils.padl(this.rs_queM312.getBigDecimal("NUMLOTE"), 8, '0');
                this.listValuesRecord.add(numLcto);
                insereLinhaTXT(this.listValuesRecord);
                registraInclusao("M312");
            }
        } finally {
            JdbcUtils.closeResultSet(this.rs_queM312);
        }
    }

    /**
     * Método para gerar o Registro 990 do bloco.
     * @throws Exception
     */
    private void gerarRegistroBloco990(String bloco) throws Exception {
        this.listValuesRecord.clear();
        String id = bloco.substring(0, 1);
        String registro = id.concat("001");
        String registro990 = id.concat("990");
        // A block is closed only if its 001 was written. gerouRegistro records the id here when it
        // returns false, so once a block without a 001 has been closed, later 001 calls for that
        // block are suppressed.
        if (!gerouRegistro(registro)) {
            return;
        }
        this.listValuesRecord.add(registro990);
        this.listValuesRecord.add(getTotalBloco(id));
        insereLinhaTXT(this.listValuesRecord);
        registraInclusao(registro990);
    }

    /**
     * Método para gerar os registros da TCBECF.
     * @throws Exception
     */
    private void gerarRegistroGenerico() throws Exception {
        String blocoAnterior = "";
        try {
            prepararMemoriaECF();
            for (QueMRegECFBean mECF : this.queMRegECF) {
                BackgroundProcess.getInstance().isCanceledProcess();
                // queMRegECF is sorted, so a change of block means the previous one is complete.
                // The previous block is closed with its 990, then any of J, K and M that sort
                // before the new block are emitted, which keeps blocks in letter order.
                if (!blocoAnterior.equals(mECF.getBloco())) {
                    if (StringUtils.isNotEmpty(blocoAnterior)) {
                        gerarRegistroBloco990(blocoAnterior);
                    }
                    blocoAnterior = mECF.getBloco();
                    gerarRegistroAnterior(blocoAnterior);
                }
                String registro = "Registro ("; // Compõe a frase: Registro (Cód. Emp.:(1) Bloco:(N) Registro:(030) Código:(0001))
                registro += "Cód. Emp.:(" + this.parametro.getCodEmpresa() + ") ";
                registro += "Bloco:(" + mECF.getBloco() + ") ";
                registro += "Registro:(" + mECF.getRegistro() + ") ";
                registro += "Código:(" + mECF.getCodigo() + "))";
                // The register is padded to three digits, e.g. block L with register 30 gives
                // L030. This id is the key counted for 9900.
                String id = mECF.getBloco().concat(StringUtils.padl(mECF.getRegistro(), 3, '0'));

                // Verifica se é uma tabela dinâmica
                if (StringUtils.isNotEmpty(mECF.getCodigo())) {
                    // The description lookup runs only for entries with a code. rs_queTCBDINIsNext
                    // is read only by branches that require a code, so it always reflects this
                    // entry's lookup.
                    if (this.rs_queTCBDIN != null) {
                        this.rs_queTCBDIN.close();
                    }
                    this.queTCBDIN.setNamedParameter("TABELA", getTabelaECF(mECF.getBloco().concat(mECF.getRegistro()), this.rs_queTCBEMP.getString("CODINSTRESP")));
                    this.queTCBDIN.setNamedParameter("CODIGO", mECF.getCodigo());
                    this.rs_queTCBDIN = this.queTCBDIN.executeQuery();
                    this.rs_queTCBDINIsNext = this.rs_queTCBDIN.next();
                }
                // This branch has no try/catch, so an exception here aborts the whole generation
                // instead of going to the error file.
                if (TIPO_REGISTRO_030.equals(mECF.getTipo())) {
                    this.listValuesRecord.clear();
                    this.listValuesRecord.add(mECF.getBloco().concat("030"));
                    this.listValuesRecord.add(StringUtils.formatTimestamp(mECF.getDtInicial(), "ddMMyyyy"));
                    this.listValuesRecord.add(StringUtils.formatTimestamp(mECF.getDtFinal(), "ddMMyyyy"));
                    this.listValuesRecord.add(mECF.getPerApur());
                    gerarRegistroBloco001(mECF.getBloco());
                    insereLinhaTXT(this.listValuesRecord);
                    registraInclusao(mECF.getBloco().concat("030"));
                } else if (TIPO_PLANO_CONTA.equals(mECF.getTipo())) { // Plano de Contas
                    try {
                        if (StringUtils.isEmpty(mECF.getCodigo())) {
                            throw new Exception(I18nServerSideBundle.getString("msgPlanoConta", ConfiguradorBlocoRegistroListener.class));
                        }
                        gerarLinhaTipoPlanoConta(mECF);
                        if (this.listValuesRecord.size() > 0) {
                            gerarRegistroBloco001(mECF.getBloco());
                            insereLinhaTXT(this.listValuesRecord);
                            registraInclusao(id);
                        }
                    } catch (Exception e) {
                        // Errors in one entry go to the error file and generation continues with
                        // the next entry.
                        gravarErro(registro, e.getMessage());
                    }

                } else if (TIPO_VALOR.equals(mECF.getTipo())) { // Valor informado diretamente pelo usuário
                    try {
                        if (StringUtils.isEmpty(mECF.getCodigo())) {
                            throw new Exception(I18nServerSideBundle.getString("msgValor", ConfiguradorBlocoRegistroListener.class));
                        }
                        gerarLinhaTipoValor(mECF);
                        if (this.listValuesRecord.size() > 0) {
                            gerarRegistroBloco001(mECF.getBloco());
                            insereLinhaTXT(this.listValuesRecord);
                            registraInclusao(id);
                        }
                    } catch (Exception e) {
                        gravarErro(registro, e.getMessage());
                    }
                } else if (TIPO_ARQUIVO.equals(mECF.getTipo())) { // Arquivo deve ser lida as linhas e repetida no arquivo do ECF intacta
                    try {
                        if (StringUtils.isNotEmpty(mECF.getCodigo())) {
                            throw new Exception(I18nServerSideBundle.getString("msgArquivo", ConfiguradorBlocoRegistroListener.class));
                        }
                        gerarLinhaTipoArquivo(mECF, id);
                    } catch (Exception e) {
                        // A failure partway through the file leaves the lines already copied in
                        // the output.
                        gravarErro(registro, e.getMessage());
                    }
                } else if (TIPO_COMANDO_SQL.equals(mECF.getTipo())) { // Comando SQL, caso retorne mais de uma linha, gera esse mesmo registro repetido
                    try {
                        if (StringUtils.isNotEmpty(mECF.getCodigo())) {
                            gerarLinhaTipoComandoSQL(mECF, true);
                            if (this.listValuesRecord.size() > 0) {
                                gerarRegistroBloco001(mECF.getBloco());
                                insereLinhaTXT(this.listValuesRecord);
                                registraInclusao(id);
                            }
                        } else {
                            gerarLinhaTipoComandoSQL(mECF, false);
                            while (this.rs_queTCBECF_Exec.next()) {
                                this.listValuesRecord.clear();
                                buildLineFromResultSet(this.rs_queTCBECF_Exec, mECF);
                                gerarRegistroBloco001(mECF.getBloco());
                                insereLinhaTXT(this.listValuesRecord);
                                registraInclusao(id);
                            }
                        }
                    } catch (Exception e) {
                        // In the row-by-row case, rows written before the failure stay in the
                        // output.
                        gravarErro(registro, e.getMessage());
                    } finally {
                        NativeSql.releaseResources(this.queTCBECF_Exec);
                        JdbcUtils.closeResultSet(this.rs_queTCBECF_Exec);
                    }
                }
                if (this.rs_queTCBDIN != null) {
                    this.rs_queTCBDIN.close(); // Fecha o result set da TCBDIN
                }
            }
            if (StringUtils.isNotEmpty(blocoAnterior)) {
                gerarRegistroBloco990(blocoAnterior);
            }
            if (!this.listOrdemRegistro.isEmpty()) {
                // "Z" sorts after J, K and M, so any built-in block not yet reached is generated
                // after the last generic block.
                gerarRegistroAnterior("Z");
            }
        } finally {
            NativeSql.releaseResources(this.queSomaMov);
            JdbcUtils.closeResultSet(this.rs_queSomaMov);
            NativeSql.releaseResources(this.queUltSal);
            JdbcUtils.closeResultSet(this.rs_queUltSal);
            NativeSql.releaseResources(this.queTCBDIN);
            JdbcUtils.closeResultSet(this.rs_queTCBDIN);
        }
    }

    /**
     * Método para gerar linha do tipo da tabela de configuração igual a "Plano de Contas"
     * @throws Exception
     */
    private void gerarLinhaTipoPlanoConta(QueMRegECFBean mECF) throws Exception {
        this.listValuesRecord.clear();
        BigDecimal totalValores = BigDecimal.ZERO;
        try {
            this.queSomaMov.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
            this.queSomaMov.setNamedParameter("DTREFINI", mECF.getDtInicial());
            this.queSomaMov.setNamedParameter("DTREFFIM", mECF.getDtFinal());
            this.queSomaMov.setNamedParameter("CODCTAZERAMENTO", BigDecimalUtil.getValueOrZero(this.rs_queTCBEMP.getBigDecimal("CODCTACTBENCRES")));
            this.queSomaMov.setNamedParameter("BLOCO", mECF.getBloco());
            this.queSomaMov.setNamedParameter("REGISTRO", mECF.getRegistro());
            this.queSomaMov.setNamedParameter("CODIGO", mECF.getCodigo());
            this.rs_queSomaMov = this.queSomaMov.executeQuery();

            if (this.rs_queSomaMov.next()) {
                totalValores = totalValores.add(BigDecimalUtil.getValueOrZero(this.rs_queSomaMov.getBigDecimal(1)));
            }

            this.queUltSal.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
            this.queUltSal.setNamedParameter("DTREFINI", mECF.getDtInicial());
            this.queUltSal.setNamedParameter("BLOCO", mECF.getBloco());
            this.queUltSal.setNamedParameter("REGISTRO", mECF.getRegistro());
            this.queUltSal.setNamedParameter("CODIGO", mECF.getCodigo());
            this.rs_queUltSal = this.queUltSal.executeQuery();
            if (this.rs_queUltSal.next()) {
                totalValores = totalValores.add(BigDecimalUtil.getValueOrZero(this.rs_queUltSal.getBigDecimal(1)));
            }

            // The value is the period's movement sum plus the last balance from queUltSal. With N,
            // a zero or negative total is skipped; movements of -50 with a last balance of 30 give
            // -20, so no line. A PermVlrZerado other than S or N never writes a line, and the
            // empty list tells the caller to skip.
            if ("S".equals(mECF.getPermVlrZerado()) || ("N".equals(mECF.getPermVlrZerado()) && (totalValores.compareTo(BigDecimal.ZERO) > 0))) {
                this.listValuesRecord.add(mECF.getBloco().concat(mECF.getRegistro()));
                this.listValuesRecord.add(mECF.getCodigo());
                this.listValuesRecord.add((this.rs_queTCBDINIsNext ? StringUtils.getNullAsEmpty(this.rs_queTCBDIN.getString("DESCRICAO")) : ""));
                this.listValuesRecord.add(formatBigDecimal(totalValores));
            }
        } finally {
            JdbcUtils.closeResultSet(this.rs_queSomaMov);
            JdbcUtils.closeResultSet(this.rs_queUltSal);
        }
    }

    /**
     * Método para gerar o conteúdo da linha caso o tipo for "Valor"
     * @throws Exception
     */
    private void gerarLinhaTipoValor(QueMRegECFBean mECF) throws Exception {
        this.listValuesRecord.clear();
        // With S, a null value is written as zero; with N, the value must not be null.
        if ("S".equals(mECF.getPermVlrZerado()) || ("N".equals(mECF.getPermVlrZerado()) && (mECF.getValor().compareTo(BigDecimal.ZERO) > 0))) {
            this.listValuesRecord.add(mECF.getBloco().concat(mECF.getRegistro()));
            this.listValuesRecord.add(mECF.getCodigo());
            this.listValuesRecord.add((this.rs_queTCBDINIsNext ? StringUtils.getNullAsEmpty(this.rs_queTCBDIN.getString("DESCRICAO")) : ""));
            this.listValuesRecord.add(formatBigDecimal(BigDecimalUtil.getValueOrZero(mECF.getValor())));
        }
    }

    /**
     * Método para gerar as linhas a partir de um arquivo do repositório de arquivos.
     * @throws Exception
     */
    private void gerarLinhaTipoArquivo(QueMRegECFBean mECF, String id) throws Exception {
        BufferedReader reader = null;
        long cont = 0;
        try {
            String path = getNomeConcatenado(mECF);
            File caminhoPadrao = new File(SWRepositoryUtils.getBaseFolder(), "/Contabilidade/ECF/Arquivos");
            File arquivo = new File(caminhoPadrao, path);
            try {
                reader = new BufferedReader(new FileReader(arquivo));
            } catch (FileNotFoundException e) {
                throw new Exception("Não foi possível carregar o arquivo especificado.");
            }
            if (reader != null) {
                String fileLine = null;
                while ((fileLine = reader.readLine()) != null) {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    // cont counts every line, blank ones included, so a file of blank lines is not
                    // reported as empty even though it writes nothing.
                    cont++;
                    this.listValuesRecord.clear();
                    if (StringUtils.isNotEmpty(fileLine)) {
                        // Varifica se a linha é do bloco informado
                        try {
                            // Lines are copied verbatim, so the block letter sits after the
                            // leading pipe, at index 1. A line shorter than two characters, or a
                            // mismatched line shorter than ten, ends in the
                            // StringIndexOutOfBoundsException branch.
                            if (!mECF.getBloco().equals(fileLine.substring(1, 2))) {
                                throw new Exception("A linha inicia por " + fileLine.substring(0, 10) + ", não pertencente ao bloco configurado na segunda posição.");
                            }
                        } catch (StringIndexOutOfBoundsException e) {
                            throw new Exception("O conteúdo do arquivo não está como esperado.");
                        }
                        this.listValuesRecord.add(fileLine);
                        gerarRegistroBloco001(mECF.getBloco());
                        insereLinhaTXTPeloArquivo(this.listValuesRecord);
                        // Each copied line is counted under the configured id, not under the
                        // register written in the line itself.
                        registraInclusao(id);
                    }
                }
                if (cont == 0) {
                    throw new Exception("Arquivo especificado encontra-se vazio.");
                }
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Método para executar o Sql configurado na TCBECF se o formato for do tipo "Comando SQL".
     * @param mECF Bean de configuração do registro.
     * @param isGerarAgora se for true significa que será gerado agora, se for false significa que será gerado dentro do "while do result set".
     *
     * @throws Exception
     */
    private void gerarLinhaTipoComandoSQL(QueMRegECFBean mECF, boolean isGerarAgora) throws Exception {
        this.listValuesRecord.clear();
        if (StringUtils.isEmpty(mECF.getCmdSql())) {
            throw new Exception("Não existe instrução sql cadastrada.");
        }
        this.queTCBECF_Exec = new NativeSql(this.jdbc);
        this.queTCBECF_Exec.appendSql(mECF.getCmdSql());
        this.queTCBECF_Exec.setScrollableResult(true);
        // Only placeholders that appear in the text are bound, so a configured query may use any
        // subset of :CODEMP, :DTINI and :DTFIM.
        if (mECF.getCmdSql().contains(":CODEMP")) {
            this.queTCBECF_Exec.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
        }
        if (mECF.getCmdSql().contains(":DTINI")) {
            this.queTCBECF_Exec.setNamedParameter("DTINI", mECF.getDtInicial());
        }
        if (mECF.getCmdSql().contains(":DTFIM")) {
            this.queTCBECF_Exec.setNamedParameter("DTFIM", mECF.getDtFinal());
        }
        this.rs_queTCBECF_Exec = openResultSetSqlECF(getTabelaECF(mECF.getBloco().concat(mECF.getRegistro()), this.rs_queTCBEMP.getString("CODINSTRESP")), mECF.getCodigo(), this.queTCBECF_Exec);
        // The checks in openResultSetSqlECF moved the cursor, so the scrollable result set is
        // rewound before rows are read.
        this.rs_queTCBECF_Exec.beforeFirst();
        //if é utilizado para gerar (e popular a listValuesRecord) caso isGerarAgora esteja verdadeiro.
        if (isGerarAgora && this.rs_queTCBECF_Exec.next() && //
            StringUtils.isNotEmpty(mECF.getCodigo()) && //
            ("S".equals(mECF.getPermVlrZerado()) || ("N".equals(mECF.getPermVlrZerado()) && //
                                                     (BigDecimalUtil.getValueOrZero(this.rs_queTCBECF_Exec.getBigDecimal(1)).compareTo(BigDecimal.ZERO) > 0)))) {
            // Same zero rule as the other types: S always writes, while N writes only a value
            // above zero.
            this.listValuesRecord.add(mECF.getBloco().concat(mECF.getRegistro()));
            this.listValuesRecord.add(mECF.getCodigo());
            this.listValuesRecord.add((this.rs_queTCBDINIsNext ? StringUtils.getNullAsEmpty(this.rs_queTCBDIN.getString("DESCRICAO")) : ""));
            this.listValuesRecord.add(formatBigDecimal(BigDecimalUtil.getValueOrZero(this.rs_queTCBECF_Exec.getBigDecimal(1))));
        }
    }

    /**
     * Método para gerar o Registro 9001.
     * @throws Exception
     */
    private void gerarRegistro9001() throws Exception {
        this.listValuesRecord.clear();
        this.listValuesRecord.add(REGISTRO_9001);
        this.listValuesRecord.add("0");
        insereLinhaTXT(this.listValuesRecord);
        registraInclusao(REGISTRO_9001);
    }

    /**
     * Método para gerar os registros 9900.
     * @throws Exception
     */
    private void gerarRegistro9900() throws Exception {
        List<String> somaRegistro9900 = new ArrayList<String>();
        Map<String, List<String>> mapRegistrosDeSomatorios = new TreeMap<String, List<String>>();// Preve que os registros 9001, 9990 e 9999 devem ficar por último
        String versao;
        String tabelaDinamica;
        // Must run before the entries are listed. 9990 and 9999 are written after the 9900 lines,
        // yet they still need a 9900 line with count 1.
        terminaReg9900Automatico();
        Iterator<Entry<String, Integer>> iMapRegistros9900 = this.mapRegistros9900.entrySet().iterator();
        Entry<String, Integer> entry;
        while (iMapRegistros9900.hasNext()) {
            BackgroundProcess.getInstance().isCanceledProcess();
            entry = iMapRegistros9900.next();
            this.listValuesRecord.clear();
            versao = "";
            tabelaDinamica = "";
            if (this.mapTabelasDinamicas.size() > 0) {
                // getTabelaECF throws for an M300 or N630 key when CODINSTRESP has no mapping, so
                // those registers need a valid CODINSTRESP here as well. On a match in
                // mapTabelasDinamicas the line gets the version and the SPEDECF_DINAMICA_ table
                // name; otherwise both fields stay empty.
                String tabela = getTabelaECF(entry.getKey(), this.rs_queTCBEMP.getString("CODINSTRESP"));
                if (this.mapTabelasDinamicas.containsKey(tabela)) {
                    versao = this.mapTabelasDinamicas.get(tabela).toString();
                    tabelaDinamica = SPEDECF_DINAMICA + tabela;
                }
            }
            // In key order, the 9xxx keys would fall between block 0 and the letter blocks. 9001,
            // 9990 and 9999 are therefore held back and written after every other 9900 line, in
            // TreeMap order. The line for 9900 itself is written last of all.
            if (Arrays.asList(REGISTRO_9001, REGISTRO_9990, REGISTRO_9999).contains(entry.getKey())) {
                List<String> ultimosRegistros = new ArrayList<String>();
                inserirRegistroNaLista(ultimosRegistros, entry, versao, tabelaDinamica);
                mapRegistrosDeSomatorios.put(entry.getKey(), ultimosRegistros);
                continue;
            } else if (REGISTRO_9900.equals(entry.getKey())) {//Preve que o registro 9900 deve ficar por último
                inserirRegistroNaLista(somaRegistro9900, entry, versao, tabelaDinamica);
                continue;
            }
            inserirRegistroNaLista(this.listValuesRecord, entry, versao, tabelaDinamica);
            insereLinhaTXT(this.listValuesRecord);
        }
        //Insere os registros 9900 referentes aos registros 9001, 9990 e 9999
        Iterator<Entry<String, List<String>>> iMapRegistrosDeSomatorios = mapRegistrosDeSomatorios.entrySet().iterator();
        Entry<String, List<String>> entry9900;
        while (iMapRegistrosDeSomatorios.hasNext()) {
            BackgroundProcess.getInstance().isCanceledProcess();
            entry9900 = iMapRegistrosDeSomatorios.next();
            insereLinhaTXT(entry9900.getValue());
        }
        // The 9900 line that counts the 9900 lines themselves always closes the list.
        insereLinhaTXT(somaRegistro9900);
    }

    /**
     * Método para gerar o Registro 9990.
     * @throws Exception
     */
    private void gerarRegistro9990() throws Exception {
        this.listValuesRecord.clear();
        this.listValuesRecord.add(REGISTRO_9990);
        this.listValuesRecord.add(getTotalBloco(BLOCO_9));
        insereLinhaTXT(this.listValuesRecord);
        registraInclusao(REGISTRO_9990);
    }

    /**
     * Método para gerar o Registro 9999.
     * @throws Exception
     */
    private void gerarRegistro9999() throws Exception {
        this.listValuesRecord.clear();
        this.listValuesRecord.add(REGISTRO_9999);
        // Read after 9990 has registered itself, so the total covers every line, this one
        // included.
        this.listValuesRecord.add(getTotalRegistro(REGISTRO_9999));
        insereLinhaTXT(this.listValuesRecord);
    }

    // Métodos Auxiliares //////////////////////////////////////////////////////
    /**
     * Método que retorna uma string com a descrição possível para a tabela TCBISE.
     * @param codIse Código da situação especial
     * @return String com a descrição cadastrada para situação especial.
     * @throws Exception
     */
    private String getSituacaoEspecial(int codIse) throws Exception {
        String result;
        switch (codIse) {
            case 0:
                result = "Transferência de Sede";
                break;
            case 1:
                result = "Extinção";
                break;
            case 2:
                result = "Fusão";
                break;
            case 3:
                result = "Incorporação\\Incorporada";
                break;
            case 4:
                result = "Incorporação\\Incorporadora";
                break;
            case 5:
                result = "Cisão Total";
                break;
            case 6:
                result = "Cisão Parcial";
                break;
            case 7:
                result = "Transformação";
                break;
            case 8:
                result = "Desenquadramento de Imune\\Isenta";
                break;
            case 9:
                result = "Inclusão no Simples Nacional";
                break;
            default:
                result = "Situação especial indefinida";
                break;
        }
        return result;
    }

    /**
     * Método que retorna uma string com a descrição da versão do arquivo ECF.
     * @return String com a descrição da versão do arquivo ECF.
     * @throws Exception
     */
    private String getVersao() throws Exception {
        // Any layout other than 1, 2 or 3 is written as 0004, so versaoECF is always between 1 and
        // 4.
        String result = "0004";
        if (this.parametro.getVersaoLayout().equals(VERSAO_LAYOUT_0001)) {
            result = "0001";
        } else if (this.parametro.getVersaoLayout().equals(VERSAO_LAYOUT_0002)) {
            result = "0002";
        } else if (this.parametro.getVersaoLayout().equals(VERSAO_LAYOUT_0003)) {
            result = "0003";
        }
        return result;
    }

    /**
     * Método que retorna uma string com a Razão Social configurada para a Empresa que está gêrando o arquivo ECF.
     * @return String com a Razão Social configurada para a Empresa que está gerando o arquivo ECF.
     * @throws Exception
     */
    private String getRazaoSocial() throws Exception {
        String result = "";
        if (StringUtils.isNotEmpty(this.rs_queDadosEmpresa.getString("RAZAOSOCIALCOMPLETA"))) {
            result = this.rs_queDadosEmpresa.getString("RAZAOSOCIALCOMPLETA");
        } else {
            result = StringUtils.getNullAsEmpty(this.rs_queDadosEmpresa.getString("RAZAOSOCIAL"));
        }
        return result;
    }

    /**
     * Método para inserir o conteúdo montado no arquivo a ser gerado.
     * @param list Lista de linhas a ser inserida no arquivo a ser gerado.
     * @throws Exception
     */
    private void insereLinhaTXT(List<String> list) throws Exception {
        BackgroundProcess.getInstance().isCanceledProcess();
        if (list.size() > 0) {
            // Fields are wrapped in pipes and empty values are kept: [0001, 0] becomes |0001|0|
            // and [A, "", B] becomes |A||B|. An empty list writes nothing.
            writeln(this.writer, "|".concat(StringUtils.joinArray(list.toArray(), "|")).concat("|"));
        }
    }

    /**
     * Método para inserir o conteúdo de uma ao arquivo quanto o tipo da linha for "Arquivo".
     * @param list Lista de linhas a ser inserida no arquivo a ser gerado.
     * @throws Exception
     */
    private void insereLinhaTXTPeloArquivo(List<String> list) throws Exception {
        if (list.size() > 0) {
            // The file line already carries its pipes, so no delimiters are added.
            writeln(this.writer, StringUtils.joinArray(list.toArray(), "|"));
        }
    }

    /**
     * Método para escrever uma linha no arquivo.
     * @param writer Writer onde a linha será escrita.
     * @param line Linha a ser escrita no arquivo.
     * @throws Exception
     */
    private void writeln(BufferedWriter writer, String line) throws Exception {
        // A null writer silently drops the line.
        if (writer == null) {
            return;
        }
        writer.write(line);
        // Every line ends with CR LF.
        writer.write("\r\n");
    }

    /**
     * Método para registar a inclusão de um registro no arquivo. (Utilizado no registro 9900).
     * @param registro Registro incluído no arquivo.
     * @throws Exception
     */
    private void registraInclusao(String registro) throws Exception {
        // Each written line bumps three counters: its register (for 9900), its block keyed by the
        // first character (for X990), and the file total under 9999. Block keys are one character
        // long, so they never clash with the 9999 key. It must be called exactly once per line
        // written.
        String bloco = registro.substring(0, 1);
        if (this.mapRegistros9900.containsKey(registro)) {
            this.mapRegistros9900.put(registro, this.mapRegistros9900.get(registro) + 1);
        } else {
            this.mapRegistros9900.put(registro, 1);
        }
        if (this.mapTotalRegistros.containsKey(bloco)) {
            this.mapTotalRegistros.put(bloco, this.mapTotalRegistros.get(bloco) + 1);
        } else {
            this.mapTotalRegistros.put(bloco, 1);
        }
        if (this.mapTotalRegistros.containsKey(REGISTRO_9999)) {
            this.mapTotalRegistros.put(REGISTRO_9999, this.mapTotalRegistros.get(REGISTRO_9999) + 1);
        } else {
            this.mapTotalRegistros.put(REGISTRO_9999, 1);
        }
    }

    /**
     * Método que formata um BigDecimal para uma String sem '.'
     * @param value Valor a ser formatado em BigDecimal
     * @return String do BigDecimal sem '.'
     * @throws Exception
     */
    public static String formatBigDecimal(BigDecimal value) throws Exception {
        // Every "." in toCurrency's output is removed.
        return BigDecimalUtil.toCurrency(value).replace(".", "");
    }

    /**
     * Método auxiliar para processar o Registro da TCBFTR (Formas de Tributação por Período) de acordo com o Período elegido para gerar.
     * @param formaTribPer Array de 4 trimestres de parâmetros Forma de Tributação Per. (uma forma de tributação para cada trimestre)
     * @param mesBalRed Array de 12 meses de parâmetros Mes Bal. Red.
     * @throws Exception
     */
    private void processarFormaTributacao(String[] formaTribPer, String[] mesBalRed) throws Exception {
        try {
            // Para as formas de tributação 5, 6, 8 e 9 remove o registro da TCBFTR (Formas de Tributação por Período) do exercício e gera um novo registro.
            if (Arrays.asList(5, 6, 8, 9).contains(this.rs_queTCBEMP.getBigDecimal("FORMATRIB").intValue())) {
                removeRegistroTCBFTR();
                insereRegistroTCBFTR();
            }
            int trimestreInicial;
            int mesInicialTrimestre;
            int trimestreFinal;
            int mesFinalTrimestre;
            this.queTCBFTR.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
            this.queTCBFTR.setNamedParameter("EXERCICIO", BigDecimalUtil.valueOf(TimeUtils.getValueFieldTimestamp(this.parametro.getDtFinal(), Calendar.YEAR)));
            // Calendar.MONTH is zero-based, hence the +1. Example: a start in February gives
            // quarter 1, month 2 of that quarter; an end in November gives quarter 4, month 2.
            trimestreInicial = getTrimestre(TimeUtils.getValueFieldTimestamp(this.parametro.getDtInicial(), Calendar.MONTH) + 1);
            mesInicialTrimestre = getMesTrimestre(TimeUtils.getValueFieldTimestamp(this.parametro.getDtInicial(), Calendar.MONTH) + 1);
            trimestreFinal = getTrimestre(TimeUtils.getValueFieldTimestamp(this.parametro.getDtFinal(), Calendar.MONTH) + 1);
            mesFinalTrimestre = getMesTrimestre(TimeUtils.getValueFieldTimestamp(this.parametro.getDtFinal(), Calendar.MONTH) + 1);
            // For annual apportionment, A00 covering the whole requested period is queued before
            // any monthly period.
            if (FORMA_APURACAO_ANUAL.equals(this.rs_queTCBEMP.getString("FORMAAPUR"))) {
                criarDados030(0, "");// Se for Anual o parâmetro Bal Red deve ser preenchido A00
            }
            for (int i = trimestreInicial; i <= trimestreFinal; i++) {
                BackgroundProcess.getInstance().isCanceledProcess();
                this.queTCBFTR.setNamedParameter("TRIMESTRE", BigDecimalUtil.valueOf(i));
                this.rs_queTCBFTR = this.queTCBFTR.executeQuery();
                // A quarter without a TCBFTR row keeps 0 in formaTribPer and in its mesBalRed
                // months, and adds no 030 period.
                if (this.rs_queTCBFTR.next()) {
                    formaTribPer[i - 1] = StringUtils.getNullAsEmpty(this.rs_queTCBFTR.getString("FORMATRIBPER"));
                    if (FORMA_APURACAO_TRIMESTRAL.equals(this.rs_queTCBEMP.getString("FORMAAPUR"))) {
                        criarDados030(i, formaTribPer[i - 1]);// Se for Trimestral o parâmetro Bal Red respeitará o fluxo dos parâmetros DtInicial e DtFinal
                    }
                    // Only the first and last quarters are clipped to the requested months.
                    // Continuing the example: quarter 1 reads months 2 and 3, quarters 2 and 3
                    // read all three, quarter 4 reads months 1 and 2.
                    int mesInicial = (i == trimestreInicial ? mesInicialTrimestre : 1);
                    int mesFinal = (i == trimestreFinal ? mesFinalTrimestre : 3);
                    for (int j = mesInicial; j <= mesFinal; j++) {
                        // Month of the year from quarter and month-in-quarter; quarter 4, month 2
                        // gives 9 + 2 = 11.
                        int mes = ((i - 1) * 3) + j;
                        mesBalRed[mes - 1] = this.rs_queTCBFTR.getString(getFieldByTCBFTR(j));
                        if (FORMA_APURACAO_ANUAL.equals(this.rs_queTCBEMP.getString("FORMAAPUR"))) {
                            criarDados030(mes, mesBalRed[mes - 1]);// Se for Anual o parâmetro Bal Red respeitará o fluxo dos parâmetros DtInicial e DtFinal
                        }
                    }
                }
            }
        } finally {
            NativeSql.releaseResources(this.queTCBFTR);
            JdbcUtils.closeResultSet(this.rs_queTCBFTR);
        }
    }

    /**
     * Método para remover o registro da Tela Forma de Tributação x Período (TCBFTR) da empresa do ano a ser gerado o ECF.
     * @throws Exception
     */
    private void removeRegistroTCBFTR() throws Exception {
        FinderWrapper finderForRemove = new FinderWrapper("FormaTributacaoPeriodo", " this.CODEMP = ? AND this.EXERCICIO = ? ");
        finderForRemove.setFinderArguments(new Object[]{this.parametro.getCodEmpresa(), BigDecimalUtil.valueOf(TimeUtils.getValueFieldTimestamp(this.parametro.getDtFinal(), Calendar.YEAR))});
        this.entityFacade.removeByCriteria(finderForRemove);
    }

    /**
     * Método para Inserir registro na Tela Forma de Tributação x Período (TCBFTR).
     * @throws Exception
     */
    private void insereRegistroTCBFTR() throws Exception {
        DynamicVO formaTribVO = (DynamicVO)this.entityFacade.getDefaultValueObjectInstance("FormaTributacaoPeriodo");
        formaTribVO.setProperty("CODEMP", this.parametro.getCodEmpresa());
        formaTribVO.setProperty("EXERCICIO", BigDecimalUtil.valueOf(TimeUtils.getValueFieldTimestamp(this.parametro.getDtFinal(), Calendar.YEAR)));
        formaTribVO.setProperty("TRIMESTRE", BigDecimal.ONE);
        // Form 5 is stored with period form P, and forms 6, 8 and 9 with A. All three month flags
        // are 0 and CODUSU is 0.
        if (this.rs_queTCBEMP.getBigDecimal("FORMATRIB").intValue() == 5) {
            formaTribVO.setProperty("FORMATRIBPER", "P");
        } else {
            formaTribVO.setProperty("FORMATRIBPER", "A");
        }
        formaTribVO.setProperty("MES1BALRED", BigDecimal.ZERO.toString());
        formaTribVO.setProperty("MES2BALRED", BigDecimal.ZERO.toString());
        formaTribVO.setProperty("MES3BALRED", BigDecimal.ZERO.toString());
        formaTribVO.setProperty("CODUSU", BigDecimal.ZERO);
        this.entityFacade.createEntity("FormaTributacaoPeriodo", formaTribVO);
    }

    /**
     * Método que retorna o trimestre de acordo com o valor passado equivale a qual trimestre.
     * @param mes valor equivalente ao Mês (1 = Janeiro ... 12 = Dezembro)
     * @return número do trimestre de acordo com o mês informado (1, 2, 3 ou 4).
     * @throws Exception
     */
    private int getTrimestre(int mes) throws Exception {
        // Integer division: months 1 to 3 give 1, 4 to 6 give 2, and 12 gives 4.
        return ((mes - 1) / 3) + 1;
    }

    /**
     * Método que retorna o número do mês de acordo com o valor passado equivale a qual trimestre.
     * @param mes valor equivalente ao Mês (1 = Janeiro ... 12 = Dezembro)
     * @return número do mês dentro do trimestre (1, 2 ou 3).
     * @throws Exception
     */
    private int getMesTrimestre(int mes) throws Exception {
        // Position within the quarter: 5 gives 5 - 3 = 2, and 12 gives 12 - 9 = 3.
        return (mes - (((mes - 1) / 3) * 3));
    }

    /**
     * Método que cria cada período 030, registro principal a ser gerado de acordo com o Bal Red configurado na Tela Forma de Tributação x Período (TCBFTR).
     * @throws Exception
     */
    private void criarDados030(int nper, String balred) throws Exception {
        // Only three combinations create a period; any other nper/balred/FORMAAPUR combination
        // adds nothing.
        int mes = 0;
        // A00 is added once, only for annual apportionment, and only while no period exists yet.
        if ((nper == 0) && StringUtils.isEmpty(balred) && FORMA_APURACAO_ANUAL.equals(this.rs_queTCBEMP.getString("FORMAAPUR")) && (this.queMReg030.size() == 0)) {
            insereRegistro030(this.parametro.getDtInicial(), this.parametro.getDtFinal(), "A00");
        } else if ((nper >= 1) && (nper <= 12) && "B".equals(balred) && FORMA_APURACAO_ANUAL.equals(this.rs_queTCBEMP.getString("FORMAAPUR"))) {
            mes = nper;
            Timestamp dataInicio = this.parametro.getDtInicial();
            Timestamp dataFim = TimeUtils.getFinalPeriodo(TimeUtils.buildData(1, mes - 1, TimeUtils.getValueFieldTimestamp(this.parametro.getDtInicial(), Calendar.YEAR)), TimeUtils.TipoPeriodo.MES);
            if (TimeUtils.compareOnlyDates(dataFim, this.parametro.getDtFinal()) > 0) {
                dataFim = this.parametro.getDtFinal();
            }
            insereRegistro030(dataInicio, dataFim, "A".concat(StringUtils.padl(nper, 2, '0')));
        } else if ((nper >= 1) && (nper <= 4) && FORMA_APURACAO_TRIMESTRAL.equals(this.rs_queTCBEMP.getString("FORMAAPUR")) && "R".equals(balred)) {
            switch (nper) {
                case 1:
                    mes = 3;
                    break;
                case 2:
                    mes = 6;
                    break;
                case 3:
                    mes = 9;
                    break;
                case 4:
                    mes = 12;
                    break;
            }
            // Data inicial do primeiro mês do trimestre
            Timestamp dataInicio = TimeUtils.buildData(1, mes - 2 - 1, TimeUtils.getValueFieldTimestamp(this.parametro.getDtFinal(), Calendar.YEAR));
            if (TimeUtils.compareOnlyDates(dataInicio, this.parametro.getDtInicial()) < 0) {
                dataInicio = this.parametro.getDtInicial();
            }
            Timestamp dataFim = TimeUtils.getFinalPeriodo(TimeUtils.buildData(1, mes - 1, TimeUtils.getValueFieldTimestamp(this.parametro.getDtFinal(), Calendar.YEAR)), TimeUtils.TipoPeriodo.MES);
            if (TimeUtils.compareOnlyDates(dataFim, this.parametro.getDtFinal()) > 0) {
                dataFim = this.parametro.getDtFinal();
            }
            insereRegistro030(dataInicio, dataFim, "T".concat(StringUtils.padl(nper, 2, '0')));
        }
    }

    /**
     * Método que retorna o campo do Bal Red referente ao mes na tabela TCBFTR (Formas de Tributação por Período).
     * @return String correspondente ao campo do Bal Red do determinado mês na Tela Forma de Tributação x Período (TCBFTR).
     * @throws Exception
     */
    private String getFieldByTCBFTR(int key) throws Exception {
        String result = "";
        // Only 1 to 3 are valid; any other key yields an empty column name.
        switch (key) {
            case 1:
                result = "MES1BALRED";
                break;
            case 2:
                result = "MES2BALRED";
                break;
            case 3:
                result = "MES3BALRED";
                break;
        }
        return result;
    }

    /**
     * Método para inserir o Bean do Registro 030 a ser gerado no ECF.
     * @param dtInicio Data Inicial do Período
     * @param dtFinal Data Final do Período
     * @param perApur Período de apuração
     * @throws Exception
     */
    private void insereRegistro030(Timestamp dtInicio, Timestamp dtFinal, String perApur) throws Exception {
        QueMReg030Bean dados030 = new QueMReg030Bean();
        dados030.setDtInicial(dtInicio);
        dados030.setDtFinal(dtFinal);
        dados030.setPerApur(perApur);
        this.queMReg030.add(dados030);
    }

    /**
     * Método que retorna com o valor de getNullAsEmpty o parâmetro passado e utilizado para retornar apenas o valor 'S' ou "N".
     * @param value Valor 'S' ou "N" ou qualquer outro que nulo
     * @return String do valor informado.
     * @throws Exception
     */
    private String getStringValue(String value) throws Exception {
        // Anything other than S, including null, becomes N.
        return "S".equals(StringUtils.getNullAsEmpty(value)) ? "S" : "N";
    }

    /**
     * Método que retorna o valor do parâmetro passado como String.
     * @param value BigDecimal a ser transformado para uma String
     * @return String correspondente ao valor do BigDecimal informado. Ex: BigDecimal.valueOf(123.456) ==> retorna '123.456' como string.
     * @throws Exception
     */
    private String getNullValueAsString(BigDecimal value) throws Exception {
        return (value == null ? "" : value.toString());
    }

    /**
     * Método que retorna o telefone formatado para correto exibição conforme o manual.
     * @param telefone String do telefone, com ou sem formatação ((00) 0000-0000)
     * @return String do telefone sem traços, espaços, parênteses e padl.
     * @throws Exception
     */
    private String prepararTelefone(String telefone) throws Exception {
        String result = "";
        String strDDD = "";
        int qtdDigitosDDD = 3;//é pedido que o DDD possua apenas 3 digitos, se possuir quantidade maior deves ser retirado os primeiros '0'.
        // Pega o DDD com 4 caracteres (0097) é retirado apenas uma vez os zeros à esquerda
        strDDD = nroPuro(StringUtils.copy(telefone, 1, 4));
        strDDD = StringUtils.padl(strDDD, 4, '0');
        strDDD = StringUtils.right(strDDD, qtdDigitosDDD);
        // Where the number body starts and how long its first slice is depend on whether the input
        // is exactly 13 characters long.
        if (telefone.length() != SIZE_TELEFONE) {
            result = nroPuro(StringUtils.copy(telefone, 5, 4));
            result += nroPuro(StringUtils.copy(telefone, 9, 4));
        } else {
            result = nroPuro(StringUtils.copy(telefone, 5, 5));
            result += nroPuro(StringUtils.copy(telefone, 10, 4));
        }
        // The body is forced to exactly eight digits: short ones are zero-padded and long ones
        // lose leading digits, so the result is always 3 + 8 = 11 digits.
        result = StringUtils.padl(result, 8, '0');
        result = StringUtils.right(result, 8);
        result = strDDD + result;
        return result;
    }

    /**
     * Método para retirar da String todos os caracteres que não seja número de 0 a 9.
     * @return String do valor sem caracteres não numéricos.
     * @throws Exception
     */
    private String nroPuro(String valor) throws Exception {
        String strValor = "";
        for (int i=0; i < valor.length(); i++) {
            char c = valor.charAt(i);
            switch (c) {
                case '0':
                    strValor += c;
                    break;
                case '1':
                    strValor += c;
                    break;
                case '2':
                    strValor += c;
                    break;
                case '3':
                    strValor += c;
                    break;
                case '4':
                    strValor += c;
                    break;
                case '5':
                    strValor += c;
                    break;
                case '6':
                    strValor += c;
                    break;
                case '7':
                    strValor += c;
                    break;
                case '8':
                    strValor += c;
                    break;
                case '9':
                    strValor += c;
                    break;
            }
        }
        // Keeps ASCII digits only and returns 0 instead of empty, so a slice with no digits still
        // contributes one character.
        return strValor.isEmpty() ? "0" : strValor;
    }

    /**
     * Método que retorna o total de registro lido do bloco passado.
     * @return quantidade de registro lido no bloco informado, +1 para considerar o registro 990 ou +2 no caso do bloco 9 para considerar os registros 9990 e 9999.
     * @throws Exception
     */
    private String getTotalBloco(String bloco) throws Exception {
        String result = "";
        // The count excludes the closing line, so X990 adds one. In block 9, neither 9990 nor 9999
        // is registered yet, so two are added. Example: block 0 with 0000, 0001, 0010, 0020, 0030
        // and one 0930 holds six lines, so 0990 reports 7.
        if (BLOCO_9.equals(bloco)) {
            if (this.mapTotalRegistros.containsKey(bloco)) {
                result = Integer.toString(this.mapTotalRegistros.get(bloco) + 2);
            } else {
                result = "2";
            }
        } else {
            if (this.mapTotalRegistros.containsKey(bloco)) {
                result = Integer.toString(this.mapTotalRegistros.get(bloco) + 1);
            } else {
                result = "1";
            }
        }
        return result;
    }

    /**
     * Método que retorna a quantidade total de registros exitente no arquivo.
     * @return quantidade de registro no arquivo.
     * @throws Exception
     */
    private String getTotalRegistro(String registro) throws Exception {
        String result = "0";
        if (this.mapTotalRegistros.containsKey(registro)) {
            result = Integer.toString(this.mapTotalRegistros.get(registro));
        }
        return result;
    }

    /**
     * Método que retorna verdadeiro ou falso para os registros que foram marcados na configuração dos registros do ECF para serem gerados ou não.
     * @return boolean indicando se o registro deve ser gerado no ECF.
     * @throws Exception
     */
    private boolean registroMarcado(String registro) throws Exception {
        boolean result = false;
        // Registers missing from the configuration count as not marked; only S enables one.
        if (this.mapRegistros.containsKey(registro)) {
            result = "S".equals(this.mapRegistros.get(registro));
        }
        return result;
    }

    /**
     * Método auxiliar que retorna a Data Inicial do Mês da Data Informada como parâmetro
     * @return TimeStamp com a data do dia 1 do mês informado, zerada as horas, minutos e segundos.
     * @throws Exception
     */
    private Timestamp getDateBeginningOfMonth(Timestamp data) throws Exception {
        return TimeUtils.buildData(1, TimeUtils.getValueFieldTimestamp(data, Calendar.MONTH), TimeUtils.getValueFieldTimestamp(data, Calendar.YEAR));
    }

    /**
     * Método que serve para verificar se o registro já foi gerado.
     * @return boolean indicando se o registro foi, obviamente, gerado.
     */
    private boolean gerouRegistro(String registro) {
        // Check-and-mark: the first call for an id returns false and records it, and every later
        // call returns true. The list is shared by the 001 ids and the N/P/T/U period keys.
        boolean result = false;
        if (this.listRegistrosUnicos.contains(registro)) {
            result = true;
        } else {
            this.listRegistrosUnicos.add(registro);
        }
        return result;
    }

    /**
     * Método que retorna o nome da tabela dinâmica de acordo com o Cód. Insc. Resp. da Empresa.
     * @return String da tabela do ECF conforme Cód. Insc. Resp. da Empresa.
     * @throws Exception
     */
    private String getTabelaECF(String tabelaInicial, String codInsResp) throws Exception {
        String result = tabelaInicial;
        codInsResp = StringUtils.trim(codInsResp);
        // Any name containing M300 or N630 gets a suffix from CODINSTRESP. M300: _A for 1, 2, 5,
        // 8, 9; _B for 3, 6; _C for 4, 7. N630: _A for 1; _B for 3, 4. Other values throw.
        // Example: M300 with 3 gives M300_B. Every other name passes through unchanged.
        if (tabelaInicial.contains(TABELA_M300)) {
            if (Arrays.asList("1", "2", "5", "8", "9").contains(codInsResp)) {
                result = result + "_A";
            } else if (Arrays.asList("3", "6").contains(codInsResp)) {
                result = result + "_B";
            } else if (Arrays.asList("4", "7").contains(codInsResp)) {
                result = result + "_C";
            } else {
                throw new Exception(I18nServerSideBundle.getString("erroTabelaM300", ConfiguradorBlocoRegistroSPBean.class));
            }
        }
        if (tabelaInicial.contains(TABELA_N630)) {
            if ("1".equals(codInsResp)) {
                result = result + "_A";
            } else if (Arrays.asList("3", "4").contains(codInsResp)) {
                result = result + "_B";
            } else {
                throw new Exception(I18nServerSideBundle.getString("erroTabelaN630", ConfiguradorBlocoRegistroSPBean.class));
            }
        }
        return result;
    }

    /**
     * Método que finaliza a criação do registro 9900 de acordo com a quantidade de registros gerados para cada tipo de registro do arquivo.
     * @throws Exception
     */
    private void terminaReg9900Automatico() throws Exception {
        if (this.mapRegistros9900.containsKey(REGISTRO_9990)) {
            this.mapRegistros9900.put(REGISTRO_9990, this.mapRegistros9900.get(REGISTRO_9990) + 1);
        } else {
            this.mapRegistros9900.put(REGISTRO_9990, 1);
        }
        if (this.mapRegistros9900.containsKey(REGISTRO_9999)) {
            this.mapRegistros9900.put(REGISTRO_9999, this.mapRegistros9900.get(REGISTRO_9999) + 1);
        } else {
            this.mapRegistros9900.put(REGISTRO_9999, 1);
        }
        // The 9900 count is the number of distinct registers, 9900 included, which is also the
        // number of 9900 lines that will be written. Example: seven distinct registers so far,
        // plus 9990 and 9999 added just above, make nine entries, so 9900 gets 10.
        this.mapRegistros9900.put(REGISTRO_9900, this.mapRegistros9900.size() + 1);
        // Block 9 gains one line per 9900 line. 9001 was already counted by registraInclusao, and
        // 9990 counts itself when it is written. Continuing the example: 9001 (1) plus ten 9900
        // lines gives 11, so 9990 reports 11 + 2 = 13.
        if (this.mapTotalRegistros.containsKey(REGISTRO_9)) {
            this.mapTotalRegistros.put(REGISTRO_9, this.mapTotalRegistros.get(REGISTRO_9) + this.mapRegistros9900.size());
        } else {
            this.mapTotalRegistros.put(REGISTRO_9, this.mapRegistros9900.size());
        }
        // The file total gains the 9900 lines plus one for the 9999 line, which is never passed to
        // registraInclusao. The 9990 line is added later, when it registers itself.
        if (this.mapTotalRegistros.containsKey(REGISTRO_9999)) {
            this.mapTotalRegistros.put(REGISTRO_9999, this.mapTotalRegistros.get(REGISTRO_9999) + this.mapRegistros9900.size() + 1);
        } else {
            this.mapTotalRegistros.put(REGISTRO_9999, this.mapRegistros9900.size() + 1);
        }
    }

    /**
     * Método que prepara todos os registros da TCBECF para serem populados com o Bean QueMRegECFBean.
     * @throws Exception
     */
    private void prepararMemoriaECF() throws Exception {
        try {
            // When block configuration is shared, the configs of the company in CODEMPPLACTA are
            // read instead of the generating company's.
            this.queTCBECF.setNamedParameter("CODEMP", (this.parametro.isUsaConfigBloco() ? BigDecimalUtil.getValueOrZero(this.rs_queTCBEMP.getBigDecimal("CODEMPPLACTA")) : this.parametro.getCodEmpresa()));
            this.rs_queTCBECF = this.queTCBECF.executeQuery();
            while (this.rs_queTCBECF.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                // Entries outside blocks N, P, T and U, or of type A or V, get one copy covering
                // the whole requested period. Other N, P, T and U entries are repeated for every
                // 030 period from processarFormaTributacao; when no 030 period exists, they are
                // dropped.
                if (!Arrays.asList("N", "P", "T", "U").contains(this.rs_queTCBECF.getString("BLOCO")) || Arrays.asList(TIPO_ARQUIVO, TIPO_VALOR).contains(StringUtils.getNullAsEmpty(this.rs_queTCBECF.getString("TIPO"))) || "030".equals(this.rs_queTCBECF.getBigDecimal("REGISTRO").toString())) {
                    QueMRegECFBean mECF = gerarCopiaMemoriaECF();
                    mECF.setDtInicial(this.parametro.getDtInicial());
                    mECF.setDtFinal(this.parametro.getDtFinal());
                    this.queMRegECF.add(mECF);
                } else {// Os registros dos blocos N, P, T e U são replicados para cada registro 030 gerado, respeitando as datas do período.
                    for (QueMReg030Bean dados030 : this.queMReg030) {
                        // Adds one synthetic 030 entry per block and period start. The key (block
                        // letter plus the start as ddMMyyyy) goes into listRegistrosUnicos, so a
                        // second config of the same block does not add it again. Example: with
                        // periods T01 to T04, each N entry appears four times, alongside four N030
                        // entries.
                        if (!gerouRegistro(this.rs_queTCBECF.getString("BLOCO") + StringUtils.formatTimestamp(dados030.getDtInicial(), "ddMMyyyy"))) {
                            QueMRegECFBean mECF = new QueMRegECFBean();
                            mECF.setBloco(this.rs_queTCBECF.getString("BLOCO"));
                            mECF.setRegistro("030");
                            mECF.setDtInicial(dados030.getDtInicial());
                            mECF.setDtFinal(dados030.getDtFinal());
                            mECF.setPerApur(dados030.getPerApur());
                            mECF.setTipo(TIPO_REGISTRO_030);
                            this.queMRegECF.add(mECF);
                        }
                        QueMRegECFBean mECF = gerarCopiaMemoriaECF();
                        mECF.setDtInicial(dados030.getDtInicial());
                        mECF.setDtFinal(dados030.getDtFinal());
                        this.queMRegECF.add(mECF);
                    }
                }
            }
            // gerarRegistroGenerico closes a block at every change of block, so this ordering must
            // keep entries of one block adjacent.
            Collections.sort(this.queMRegECF);
        } finally {
            NativeSql.releaseResources(this.queTCBECF);
            JdbcUtils.closeResultSet(this.rs_queTCBECF);
        }
    }

    /**
     * Método que gera uma cópia dos registros da TCBECF para reconhecimento sequencial dos mesmos através do Bean QueMRegECFBean.
     * @return QueMRegECFBean com os valores preenchidos de acordo com o resultset da TCBECF.
     * @throws Exception
     */
    private QueMRegECFBean gerarCopiaMemoriaECF() throws Exception {
        Class<?> type;
        String dataValue;
        String fieldName;
        Field field;
        QueMRegECFBean mECF = new QueMRegECFBean();
        for (int i = 0; i < this.rs_queTCBECF.getMetaData().getColumnCount(); i++) {
            BackgroundProcess.getInstance().isCanceledProcess();
            type = Class.forName(this.rs_queTCBECF.getMetaData().getColumnClassName(i + 1)); //determina o tipo do campo de retorno
            dataValue = "";
            fieldName = this.rs_queTCBECF.getMetaData().getColumnName(i + 1);
            field = null;
            try {
                // Columns are matched by lower-cased name to fields of QueMRegECFBean; a column
                // with no matching field is skipped.
                field = mECF.getClass().getDeclaredField(fieldName.toLowerCase());
            } catch(NoSuchFieldException e) { }
            if (field != null) {
                field.setAccessible(true);
                // Only text and numeric columns are copied, and a null text becomes empty. Columns
                // of other types leave the field untouched.
                if (String.class.isAssignableFrom(type)) {
                    field.set(mECF, StringUtils.getNullAsEmpty(this.rs_queTCBECF.getString(fieldName)));
                } else if (Number.class.isAssignableFrom(type)) {
                    if (type.equals(Double.class) || type.equals(Float.class)) {
                        dataValue = Double.toString(this.rs_queTCBECF.getDouble(i + 1));
                    } else {
                        // A BigDecimal column reported with scale 0 takes the value's own scale,
                        // so a decimal held in an unscaled column is not read as an integer. Whole
                        // numbers with precision up to 9 are read as int, larger ones as long.
                        int scale = this.rs_queTCBECF.getMetaData().getScale(i + 1);
                        if (BigDecimal.class.isAssignableFrom(type)) {
                            BigDecimal valor = this.rs_queTCBECF.getBigDecimal(i + 1);
                            if ((valor != null) && (scale == 0)) {
                                scale = valor.scale();
                            }
                        }
                        if (scale == 0) {
                            if(this.rs_queTCBECF.getMetaData().getPrecision(i + 1) <= 9){
                                dataValue = Integer.toString(this.rs_queTCBECF.getInt(i + 1));
                            } else {
                                dataValue = Long.toString(this.rs_queTCBECF.getLong(i + 1));
                            }
                        } else {
                            dataValue = Double.toString(this.rs_queTCBECF.getDouble(i + 1));
                        }
                    }
                    // REGISTRO is stored as text and every other numeric column as BigDecimal, so
                    // the bean fields must have those types or the assignment throws.
                    if (fieldName.equals("REGISTRO")) {
                        field.set(mECF, dataValue);
                    } else {
                        field.set(mECF, BigDecimalUtil.valueOf(dataValue));
                    }
                }
                field.setAccessible(false);
            }
        }
        return mECF;
    }

    /**
     * Método para gravar as mensagens de erro para determinado registro ao montar o arquivo
     * @param dadosRegistro BlocoRegistro(Tipo Registro Config.) sendo uma String com o bloco juntamente do tipo de registro a ser gerado.
     * @param mensagem Mensagem de erro a ser exibida.
     * @throws Exception
     */
    private void gravarErro(String dadosRegistro, String mensagem) throws Exception {
        // The error file, created empty with the request, is opened on the first error only;
        // criouArqErro then adds the warning to the final message.
        if (!this.criouArqErro) {
            this.arqErro = new BufferedWriter(new FileWriter(this.parametro.getFileError()));
            writeln(this.arqErro, "EFD - Erros encontrados na geração do arquivo");
            writeln(this.arqErro, "=============================================");
            writeln(this.arqErro, "");
            this.criouArqErro = true;
        }
        writeln(this.arqErro, dadosRegistro + "\nMensagem: " + StringUtils.getNullAsEmpty(mensagem).concat("\n"));
    }

    private String getNomeConcatenado(QueMRegECFBean mECF) throws Exception {
        // The configurator saved the file under the company of the config row, the CODEMPPLACTA
        // company when block configuration is shared (see prepararMemoriaECF).
        return (this.parametro.isUsaConfigBloco() ? BigDecimalUtil.getValueOrZero(this.rs_queTCBEMP.getBigDecimal("CODEMPPLACTA")) : this.parametro.getCodEmpresa()) + "_" + mECF.getBloco() + mECF.getRegistro() + (Arrays.asList("", " ").contains(mECF.getCodigo()) ? "" : "_" + mECF.getCodigo()) + "_" + mECF.getArquivoSkw().replace(" ", "_");
    }

    /**
     * Método para executar uma query de uma TCBECF.
     * @return ResultSet da TCBECF executada.
     * @throws Exception
     */
    private ResultSet openResultSetSqlECF(String tabela, String codigo, NativeSql sql) throws Exception {
        ResultSet rsetECF = sql.executeQuery();
        // With a code, the query must return exactly one row with one numeric column; that value
        // is written for the code. Without a code, it must return at least one row whose first
        // column starts with the block letter. Only the first row is checked here;
        // buildLineFromResultSet checks the rest.
        if (!StringUtils.isEmpty(codigo)) {
            // Valida se retorna uma linha e uma coluna
            if (!rsetECF.next()) { // Não retorna nada então é erro
                throw new Exception(String.format("Query do registro (%s) não retornou valores.", tabela));
            }
            String valor = rsetECF.getString(1);

            // Valida se retornou mais de uma linha
            if (rsetECF.next()) {
                throw new Exception("O script retorna mais de uma linha.");
            }
            if (rsetECF.getMetaData().getColumnCount() > 1) {
                throw new Exception("O script retorna mais de uma coluna.");
            }
            try {
                // A null (a SUM over no rows) is written as zero.
                Double.parseDouble(valor == null ? "0" : valor);
            } catch (NumberFormatException e) {
                throw new Exception("O script retorna uma coluna não numérica");
            }
        } else {
            if (!rsetECF.next()) {
                throw new Exception(String.format("Query do registro (%s) não retornou valores.", tabela));
            }
            String registro = StringUtils.getNullAsEmpty(rsetECF.getString(1));
            String bloco = tabela.substring(0, 1);
            if (!bloco.equals(registro.substring(0, 1).trim())) {
                throw new Exception(String.format("Registro (%s) não pertencente ao bloco configurado.", registro));
            }
        }
        return rsetECF;
    }

    /**
     * Método que monta as linhas a partir de uma linha completa de um registro
     * @throws Exception
     */
    private void buildLineFromResultSet(ResultSet rs, QueMRegECFBean mECF) throws Exception {
        Class<?> type;
        ResultSetMetaData metaData = rs.getMetaData();
        int i;
        int numColumns = metaData.getColumnCount();
        String dataValue;
        for (i = 0; i < numColumns; i++) {
            BackgroundProcess.getInstance().isCanceledProcess();
            type = Class.forName(metaData.getColumnClassName(i + 1)); //determina o tipo do campo de retorno.
            dataValue = "";
            // Numbers go through formatBigDecimal, and the same scale rule as gerarCopiaMemoriaECF
            // chooses between int, long and double reads.
            if (Number.class.isAssignableFrom(type)) { // Se for numérico então inclui apenas os digitos
                if (type.equals(Double.class) || type.equals(Float.class)) {
                    dataValue = formatBigDecimal(BigDecimalUtil.valueOf(rs.getDouble(i + 1)));
                } else {
                    int scale = metaData.getScale(i + 1);
                    if (BigDecimal.class.isAssignableFrom(type)) {
                        BigDecimal valor = rs.getBigDecimal(i + 1);
                        if ((valor != null) && (scale == 0)) {
                            scale = valor.scale();
                        }
                    }
                    if (scale == 0) {
                        if(metaData.getPrecision(i + 1) <= 9) {
                            dataValue = formatBigDecimal(BigDecimalUtil.valueOf(rs.getInt(i + 1)));
                        } else {
                            dataValue = formatBigDecimal(BigDecimalUtil.valueOf(rs.getLong(i + 1)));
                        }
                    } else {
                        dataValue = formatBigDecimal(BigDecimalUtil.valueOf(rs.getDouble(i + 1)));
                    }
                }
            } else if (Timestamp.class.isAssignableFrom(type)) {
                // Dates become ddMMyyyy and nulls become empty. Column types not handled here are
                // written as empty fields.
                dataValue = (rs.getTimestamp(i + 1) == null ? "" : StringUtils.formatTimestamp(rs.getTimestamp(i + 1), "ddMMyyyy"));
            } else if (Date.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type)) {
                dataValue = (rs.getDate(i + 1) == null ? "" : StringUtils.formatTimestamp(new Timestamp(rs.getDate(i + 1).getTime()), "ddMMyyyy"));
            } else if (String.class.isAssignableFrom(type)) {
                dataValue = StringUtils.getNullAsEmpty(rs.getString(i + 1));
            }
            // Compara o registro da SQL com o registro configurado
            if (((i) == 0) && (!mECF.getBloco().equals(dataValue.substring(0, 1)))) {
                throw new Exception("Registro (" + dataValue + ") não pertencente ao bloco configurado.");
            }
            this.listValuesRecord.add(dataValue);
        }
    }

    /**
     * Método que insere um registro na lista que será explodida no arquivo.
     * @param list Lista onde será inserida o registro.
     * @param entry Entrada do MapRegistros9900
     * @throws Exception
     */
    private void inserirRegistroNaLista(List<String> list, Map.Entry<String, Integer> entry, String versao, String tabelaDinamica) throws Exception {
        list.add(REGISTRO_9900);
        list.add(entry.getKey());
        list.add(entry.getValue().toString());
        list.add(versao);
        list.add(tabelaDinamica);
    }

    /**
     * Método que avaliará pela data informada se o período fornecido é de um período fechado, ou seja, tendo inicio no primeiro dia do mês e final no último dia do mês.
     * @return Boolean representando essa avaliação se é um período fechado.
     */
    private boolean ehPeriodoFechado(Timestamp dtInicio, Timestamp dtFim) {
        // True when the start is a month's first day and the end a month's last day, even across
        // several months, such as a whole quarter.
        return TimeUtils.isFirstDayOfMonth(dtInicio.getTime()) && TimeUtils.isLastDayOfMonth(dtFim.getTime());
    }

    /**
     * Método para gerar o Registro 0021.
     * @throws Exception
     */
    private void gerarRegistro0021() throws Exception {
        this.listValuesRecord.clear();
        this.listValuesRecord.add("0021");
        this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDREPES")));
        this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDRECAP")));
        this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDPADIS")));
        this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDPATVD")));
        this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDREIDI")));
        this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDREPENEC")));
        this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDREICOMP")));
        this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDRETAERO")));
        this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDRECINE")));
        this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDRESIDUOSSOLID")));
        this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDRECOPA")));
        this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDCOPADOMUNDO")));
        this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDRETID")));
        this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDREPNBLREDES")));
        this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDREIF")));
        this.listValuesRecord.add(getStringValue(this.rs_queTCBEMP.getString("INDOLIMPIADAS")));
        insereLinhaTXT(this.listValuesRecord);
        registraInclusao("0021");
    }

    /**
     * Método para resolver a versão do arquivo a ser gerado.
     * @throws Exception
     */
    private void resolveVersaoArquivo() throws Exception {
        try {
            this.versaoECF = Integer.parseInt(getVersao());
        } catch (NumberFormatException e) {
            throw new Exception("A versão do arquivo ECF não é suportada. Entre em contato com a Exemplo Sistemas.");
        }
    }

    /**
     * Método para carregar a sequência base dos blocos J, K e M a serem gerados no arquivo.
     * @throws Exception
     */
    private void carregarSequenciaBase() throws Exception {
        this.listOrdemRegistro.add(BLOCO_J);
        this.listOrdemRegistro.add(BLOCO_K);
        this.listOrdemRegistro.add(BLOCO_M);
    }

    /**
     * Método para gerar o registro anterior ao campo "regAtual" seguindo a lista de sequencia dos bloco da Receita Federal.
     * @throws Exception
     */
    private void gerarRegistroAnterior(String regAtual) throws Exception {
        if (StringUtils.isEmpty(regAtual)) {
            throw new Exception("É necessário informar o registro atual.");
        }
        // listOrdemRegistro starts as J, K, M and only shrinks, so each built-in block is
        // generated at most once. regAtual is inserted and the list sorted; every built-in block
        // that sorts before it is generated first. Example: generic blocks L then N. At L the list
        // is J, K, L, M, so J and K are generated and L is removed, leaving M. At N, M is
        // generated and N is removed. An empty list makes the call a no-op.
        if (!this.listOrdemRegistro.isEmpty()) {
            this.listOrdemRegistro.add(regAtual);
            Collections.sort(this.listOrdemRegistro);
            while (!this.listOrdemRegistro.isEmpty() && !regAtual.equals(this.listOrdemRegistro.get(0))) {
                if (BLOCO_J.equals(this.listOrdemRegistro.get(0))) {
                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco J...");
                    gerarBlocoJ();
                } else if (BLOCO_K.equals(this.listOrdemRegistro.get(0))) {
                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco K...");
                    gerarBlocoK();
                } else if (BLOCO_M.equals(this.listOrdemRegistro.get(0))) {
                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco M...");
                    gerarBlocoM();
                }
                this.listOrdemRegistro.remove(0);
            }
            // Removes regAtual itself. The loop can only stop with it at the head, because it was
            // inserted above.
            this.listOrdemRegistro.remove(0);

            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registros Genéricos...");
        }
    }

    /**
     * Método para gerar o Bloco J
     * @throws Exception
     */
    private void gerarBlocoJ() throws Exception {
        // J is skipped when neither J050 nor J100 is marked; J990 is then not written either,
        // since J001 never was.
        if (!registroMarcado("J050") && !registroMarcado("J100")) {// Se nenhum dos registros deste bloco estiverem no mapa de registro então retorna, pois não será gerado este bloco.
            return;
        }
        gerarRegistroJ050();
        gerarRegistroJ100();
        gerarRegistroBloco990(BLOCO_J);
    }

    /**
     * Método para gerar o Registro J050.
     * @throws Exception
     */
    private void gerarRegistroJ050() throws Exception {
        if (!registroMarcado("J050")) {// Se o registro não estiver no mapa de registro então retorna, pois não será gerado este registro.
            return;
        }
        try {
            // Gera os registro J050 (Plano de Contas)
            this.queRegJ050.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
            this.queRegJ050.setNamedParameter("DTINI", this.parametro.getDtInicial());
            this.queRegJ050.setNamedParameter("DTFIM", this.parametro.getDtFinal());
            this.queRegJ050.setNamedParameter("CODEMPPLACTA", this.rs_queTCBEMP.getBigDecimal("CODEMPPLACTA"));
            this.rsQueRegJ050 = this.queRegJ050.executeQuery();
            String indCta;
            while (this.rsQueRegJ050.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                // J001 is written only once a J050 row exists.
                gerarRegistroBloco001(BLOCO_J);
                this.listValuesRecord.clear();
                // ANALITICA S marks an analytic account; any other value is synthetic.
                indCta = ("S".equals(this.rsQueRegJ050.getString("ANALITICA")) ? ANALITICA : SINTETICA);
                this.listValuesRecord.add("J050");
                this.listValuesRecord.add((this.rsQueRegJ050.getTimestamp("DTINCALT") == null ? "" : StringUtils.formatTimestamp(rsQueRegJ050.getTimestamp("DTINCALT"), "ddMMyyyy")));
                this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rsQueRegJ050.getString("CODGRUPOCTA")));
                this.listValuesRecord.add(indCta);
                this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rsQueRegJ050.getString("GRAU")));
                this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rsQueRegJ050.getString("CTACTB")).trim());
                this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rsQueRegJ050.getString("CTACTBSUP")).trim());
                this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rsQueRegJ050.getString("DESCRCTA")).trim());
                insereLinhaTXT(this.listValuesRecord);
                registraInclusao("J050");
                // J051 lines follow their J050 directly and read the current rsQueRegJ050 row.
                gerarRegistroJ051();
            }
        } finally {
            JdbcUtils.closeResultSet(this.rsQueRegJ050);
        }
    }

    /**
     * Método para gerar o Registro J051, filho do J050.
     * @throws Exception
     */
    private void gerarRegistroJ051() throws Exception {
        if (!registroMarcado("J051")) {// Se o registro não estiver no mapa de registro então retorna, pois não será gerado este registro.
            return;
        }
        if ("N".equals(this.rs_queTCBEMP.getString("UTILCENCUS"))) {// Se a empresa não utilizar Centro de Custos o centro de custo vai vazio e a conta referencial vem do próprio J050.
            this.listValuesRecord.clear();
            this.listValuesRecord.add("J051");
            this.listValuesRecord.add("");
            this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rsQueRegJ050.getString("CODCTAREF")));
            insereLinhaTXT(this.listValuesRecord);
            registraInclusao("J051");
        } else {
            try {
                if (BigDecimalUtil.getValueOrZero(this.rsQueRegJ050.getBigDecimal("CODCTACTB")).compareTo(BigDecimalUtil.getValueOrZero(this.rs_queTCBEMP.getBigDecimal("CODCTACTBENCRES"))) != 0) {// Se a conta não for a conta de encerramento do resultado, carrega os registros J051:
                    this.queRegJ051.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
                    this.queRegJ051.setNamedParameter("DTINI", this.dtRefInicial);
                    // Runs through the end of the final day of the final month.
                    this.queRegJ051.setNamedParameter("DTFIM", TimeUtils.getFinalPeriodo(TimeUtils.getFinalPeriodo(this.parametro.getDtFinal(), TimeUtils.TipoPeriodo.MES), TimeUtils.TipoPeriodo.DIA));
                    this.queRegJ051.setNamedParameter("CODCTACTB", BigDecimalUtil.getValueOrZero(this.rsQueRegJ050.getBigDecimal("CODCTACTB")));
                    this.queRegJ051.setNamedParameter("TIPO", StringUtils.getNullAsEmpty(this.rs_queTCBEMP.getString("CODINSTRESP")).trim());
                    this.rsQueRegJ051 = this.queRegJ051.executeQuery();
                    if (this.rsQueRegJ051.next()) {
                        do {
                            BackgroundProcess.getInstance().isCanceledProcess();
                            this.listValuesRecord.clear();
                            this.listValuesRecord.add("J051");
                            this.listValuesRecord.add((this.rsQueRegJ051.getBigDecimal("CODCENCUS") == null ? "" : this.rsQueRegJ051.getBigDecimal("CODCENCUS").toString()));
                            this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rsQueRegJ051.getString("CODCTAREF")));
                            insereLinhaTXT(this.listValuesRecord);
                            registraInclusao("J051");
                        } while (this.rsQueRegJ051.next());
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(this.rsQueRegJ051);
            }
        }
    }

    /**
     * Método para gerar o Registro J100.
     * @throws Exception
     */
    private void gerarRegistroJ100() throws Exception {
        if (!registroMarcado("J100")) {// Se o registro não estiver no mapa de registro então retorna, pois não será gerado este registro.
            return;
        }
        try {
            // Gera os registro J100 (Centro de Custos)
            this.queRegJ100.setNamedParameter("DTINI", this.parametro.getDtInicial());
            this.queRegJ100.setNamedParameter("DTFIM", this.parametro.getDtFinal());
            this.rsQueRegJ100 = this.queRegJ100.executeQuery();
            while (this.rsQueRegJ100.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                // J001 is written before the first J100 only if J050 has not written it already.
                gerarRegistroBloco001(BLOCO_J);
                this.listValuesRecord.clear();
                this.listValuesRecord.add("J100");
                this.listValuesRecord.add((this.rsQueRegJ100.getTimestamp("DTINCALT") == null ? "" : StringUtils.formatTimestamp(this.rsQueRegJ100.getTimestamp("DTINCALT"), "ddMMyyyy")));
                this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rsQueRegJ100.getString("CODCENCUS")));
                this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rsQueRegJ100.getString("DESCRCENCUS")));
                insereLinhaTXT(this.listValuesRecord);
                registraInclusao("J100");
            }
        } finally {
            JdbcUtils.closeResultSet(this.rsQueRegJ100);
        }
    }

    /**
     * Método para gerar o Bloco K.
     * @throws Exception
     */
    private void gerarBlocoK() throws Exception {
        if (!registroMarcado("K030")) {// Se nenhum dos registros deste bloco estiverem no mapa de registro então retorna, pois não será gerado este bloco.
            return;
        }
        gerarRegistroK030();
        gerarRegistroBloco990(BLOCO_K);
    }

    /**
     * Método para gerar o Registro K030.
     * @throws Exception
     */
    private void gerarRegistroK030() throws Exception {
        if (!registroMarcado("K155") && !registroMarcado("K355")) {// Se nenhum dos registros filhos deste registro estiverem no mapa de registro então retorna, pois não será gerado este registro.
            return;
        }
        try {
            this.queRegK155.setNamedParameter("CODCTAZERAMENTO", BigDecimalUtil.getValueOrZero(this.rs_queTCBEMP.getBigDecimal("CODCTACTBENCRES")));
            this.queRegK355.setNamedParameter("CODCTAZERAMENTO", BigDecimalUtil.getValueOrZero(this.rs_queTCBEMP.getBigDecimal("CODCTACTBENCRES")));
            for (QueMReg030Bean dados030 : this.queMReg030) {
                BackgroundProcess.getInstance().isCanceledProcess();
                this.listValuesRecord.clear();
                // Verifica se existem movimentos para as CTACTBREF ou ContaContábil durante o período de acordo com a configuração geral da empresa 
                this.queRegK155.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
                this.queRegK155.setNamedParameter("DTINI", dados030.getDtInicial());
                this.queRegK155.setNamedParameter("DTFIM", dados030.getDtFinal());
                this.queRegK155.setNamedParameter("TIPO", StringUtils.getNullAsEmpty(this.rs_queTCBEMP.getString("CODINSTRESP")).trim());
                this.rsQueRegK155 = this.queRegK155.executeQuery();
                this.queRegK355.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
                this.queRegK355.setNamedParameter("DTINI", dados030.getDtInicial());
                this.queRegK355.setNamedParameter("DTREFINI", dados030.getDtInicial());
                this.queRegK355.setNamedParameter("DTREFFIM", dados030.getDtFinal());
                this.queRegK355.setNamedParameter("TIPO", StringUtils.getNullAsEmpty(this.rs_queTCBEMP.getString("CODINSTRESP")).trim());
                this.rsQueRegK355 = this.queRegK355.executeQuery();
                // Both cursors are left on their first row. The child generators read that row
                // first and then advance with do/while.
                boolean isNextK155 = this.rsQueRegK155.next();
                boolean isNextK355 = this.rsQueRegK355.next();
                // K030 is written only for periods where at least one of the two queries returned
                // rows.
                if (isNextK155 || isNextK355) {
                    gerarRegistroBloco001(BLOCO_K);
                    this.listValuesRecord.add("K030");
                    this.listValuesRecord.add(StringUtils.formatTimestamp(dados030.getDtInicial(), "ddMMyyyy"));
                    this.listValuesRecord.add(StringUtils.formatTimestamp(dados030.getDtFinal(), "ddMMyyyy"));
                    this.listValuesRecord.add(dados030.getPerApur());
                    insereLinhaTXT(this.listValuesRecord);
                    registraInclusao("K030");
                    if (isNextK155) {// Gera os registro K155 e K156 (Saldos das Contas Analíticas das CTACTBREF)
                        gerarRegistroK155K156(dados030);
                    }
                    if (isNextK355) {// Gera os registro K355 e K356 (Saldos das Contas Analíticas das ContasContábeis)
                        gerarRegistroK355K356(dados030);
                    }
                }
                this.rsQueRegK155.close();
                this.rsQueRegK355.close();
            }
        } finally {
            NativeSql.releaseResources(this.queRegK155);
            NativeSql.releaseResources(this.queRegK355);
            NativeSql.releaseResources(this.queM312);
            JdbcUtils.closeResultSet(this.rsQueRegK155);
            JdbcUtils.closeResultSet(this.rsQueRegK355);
        }
    }

    /**
     * Método para gerar o Registro K155 e K156, filhos do K030.
     * @throws Exception
     */
    private void gerarRegistroK155K156(QueMReg030Bean dados030) throws Exception {
        if (!registroMarcado("K155")) {// Se o registro não estiver no mapa de registro então retorna, pois não será gerado este registro.
            return;
        }
        try {
            Timestamp dtInicioMes = TimeUtils.getInicioPeriodo(dados030.getDtInicial(), TimeUtils.TipoPeriodo.MES);
            Timestamp dtFimMes = TimeUtils.getFinalPeriodo(dados030.getDtFinal(), TimeUtils.TipoPeriodo.MES);
            Timestamp dtFimDia = TimeUtils.getFinalPeriodo(dados030.getDtFinal(), TimeUtils.TipoPeriodo.DIA);
            do {
                BackgroundProcess.getInstance().isCanceledProcess();
                // Only a single-day period falling on its month's last day uses the K155 row as it
                // is. Every other period recomputes the amounts with queSaldoPeriodoK155.
                if ((TimeUtils.compareOnlyDates(dados030.getDtInicial(), dados030.getDtFinal()) == 0) && (TimeUtils.compareOnlyDates(dados030.getDtFinal(), dtFimMes) == 0)) {
                    inserirRegistroK155K156(this.rsQueRegK155);
                } else {
                    this.queSaldoPeriodoK155.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
                    // Reference months run from the first day of the start month to the first day
                    // of the final month. Movement dates run from the period start to the end of
                    // its final day.
                    this.queSaldoPeriodoK155.setNamedParameter("DTREFINI", dtInicioMes);
                    this.queSaldoPeriodoK155.setNamedParameter("DTREFFIM", TimeUtils.getInicioPeriodo(dados030.getDtFinal(), TimeUtils.TipoPeriodo.MES));
                    this.queSaldoPeriodoK155.setNamedParameter("DTMOVINI", dados030.getDtInicial());
                    this.queSaldoPeriodoK155.setNamedParameter("DTMOVFIM", dtFimDia);
                    this.queSaldoPeriodoK155.setNamedParameter("CODCTACTB", BigDecimalUtil.getValueOrZero(this.rsQueRegK155.getBigDecimal("CODCTACTB")));
                    this.queSaldoPeriodoK155.setNamedParameter("CODCENCUS", BigDecimalUtil.getValueOrZero(this.rsQueRegK155.getBigDecimal("CODCENCUS")));
                    this.rsQueSaldoPeriodoK155 = this.queSaldoPeriodoK155.executeQuery();
                    if (this.rsQueSaldoPeriodoK155.next()) {
                        inserirRegistroK155K156(this.rsQueSaldoPeriodoK155);
                    }
                }
            } while (this.rsQueRegK155.next());
        } finally {
            JdbcUtils.closeResultSet(this.rsQueSaldoPeriodoK155);
        }
    }

    /**
     * Método para inserir o Registro K155 e K156, a partir do rset do K155.
     * @throws Exception
     */
    private void inserirRegistroK155K156(ResultSet rset) throws Exception {
        // Accounts whose four amounts are all zero are left out.
        if ((BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SALDOINICMES")).compareTo(BigDecimal.ZERO) != 0) || //
            (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("DEBMES")).compareTo(BigDecimal.ZERO) != 0) || //
            (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CREDMES")).compareTo(BigDecimal.ZERO) != 0) || //
            (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SALFIMMES")).compareTo(BigDecimal.ZERO) != 0)) {
            this.listValuesRecord.clear();
            this.listValuesRecord.add("K155");
            // Account and cost center always come from the K155 row, even when the amounts come
            // from the saldo query. Amounts are written as absolute values, with the situation in
            // a separate field.
            this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rsQueRegK155.getString("CTACTB")).trim());
            this.listValuesRecord.add((("N".equals(this.rs_queTCBEMP.getString("UTILCENCUS"))) ? "" : StringUtils.getNullAsEmpty(this.rsQueRegK155.getString("CODCENCUS"))));
            this.listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SALDOINICMES"))));//(S)aldo (I)nicial
            this.listValuesRecord.add(StringUtils.getNullAsEmpty(rset.getString("SITSALDOINI")));
            this.listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("DEBMES"))));
            this.listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CREDMES"))));
            this.listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SALFIMMES"))));//(S)aldo (F)inal (M)és
            this.listValuesRecord.add(StringUtils.getNullAsEmpty(rset.getString("SITSALDOFIM")));
            insereLinhaTXT(this.listValuesRecord);
            registraInclusao("K155");
            // K156 repeats the final balance against the referential account of the same row.
            if (registroMarcado("K156")) {
                this.listValuesRecord.clear();
                this.listValuesRecord.add("K156");
                this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rsQueRegK155.getString("CODCTAREF")).trim());
                this.listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SALFIMMES"))));
                this.listValuesRecord.add(StringUtils.getNullAsEmpty(rset.getString("SITSALDOFIM")));
                insereLinhaTXT(this.listValuesRecord);
                registraInclusao("K156");
            }
        }
    }

    /**
     * Método para gerar o Registro K355 e K356, filhos do K030.
     * @throws Exception
     */
    private void gerarRegistroK355K356(QueMReg030Bean dados030) throws Exception {
        if (!registroMarcado("K355")) {// Se o registro não estiver no mapa de registro então retorna, pois não será gerado este registro.
            return;
        }
        try {
            // The period bounds are bound once per 030 period; CODCTACTB and CODCENCUS are bound
            // per row inside processarqueRegK355.
            this.queSaldoPeriodoK355.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
            this.queSaldoPeriodoK355.setNamedParameter("DTREFINI", this.dtRefInicial);
            this.queSaldoPeriodoK355.setNamedParameter("DTREFFIM", this.dtRefFinal);
            this.queSaldoPeriodoK355.setNamedParameter("DTMOVINI", dados030.getDtInicial());
            this.queSaldoPeriodoK355.setNamedParameter("DTMOVFIM", TimeUtils.getFinalPeriodo(dados030.getDtFinal(), TimeUtils.TipoPeriodo.DIA));
            DadosAuxRegistros dadosAuxRegistros;
            do {
                BackgroundProcess.getInstance().isCanceledProcess();
                dadosAuxRegistros = processarqueRegK355(dados030.getDtInicial(), dados030.getDtFinal());
                // A K355 line is written when its final balance is non-zero, and always for the
                // result-closing account.
                if ((dadosAuxRegistros.saldoFimMes.compareTo(BigDecimal.ZERO) != 0) || (BigDecimalUtil.getValueOrZero(this.rsQueRegK355.getBigDecimal("CODCTACTB")).compareTo(BigDecimalUtil.getValueOrZero(this.rs_queTCBEMP.getBigDecimal("CODCTACTBENCRES"))) == 0)) {
                    this.listValuesRecord.clear();
                    this.listValuesRecord.add("K355");
                    this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rsQueRegK355.getString("CTACTB")).trim());
                    this.listValuesRecord.add((("N".equals(this.rs_queTCBEMP.getString("UTILCENCUS"))) ? "" : BigDecimalUtil.getValueOrZero(this.rsQueRegK355.getBigDecimal("CODCENCUS")).toString()));
                    this.listValuesRecord.add(formatBigDecimalAbsValue(dadosAuxRegistros.saldoFimMes));
                    this.listValuesRecord.add(dadosAuxRegistros.indDebitoCredito);
                    insereLinhaTXT(this.listValuesRecord);
                    registraInclusao("K355");
                    if (registroMarcado("K356")) {// Gera os registro K356 (Saldos das Contas Referenciais das ContasContábeis)
                        this.listValuesRecord.clear();
                        this.listValuesRecord.add("K356");
                        this.listValuesRecord.add(StringUtils.getNullAsEmpty(this.rsQueRegK355.getString("CODCTAREF")).trim());
                        this.listValuesRecord.add(formatBigDecimalAbsValue(dadosAuxRegistros.saldoFimMes));
                        this.listValuesRecord.add(dadosAuxRegistros.indDebitoCredito);
                        insereLinhaTXT(this.listValuesRecord);
                        registraInclusao("K356");
                    }
                }
            } while (this.rsQueRegK355.next());
        } finally {
            JdbcUtils.closeResultSet(this.rsQueRegK355);
        }
    }

    /**
     * Método para calcular o Saldo Fim Mês, o Tipo Saldo e o Débito/Crédito para o Registro K355 e K356.
     * O Classe DadosAuxRegistros foi criada para facilitar no retorno de dois parâmetros em um método.
     * @return Classe DadosAuxRegistros com os parâmetros informados preenchidos.
     * @throws Exception
     */
    private DadosAuxRegistros processarqueRegK355(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        DadosAuxRegistros dadosAuxRegistros = new DadosAuxRegistros();
        BigDecimal vlrSaldoIni = BigDecimalUtil.getValueOrZero(this.rsQueRegK355.getBigDecimal("SALDOINICMES"));
        BigDecimal vlrCredMes = BigDecimalUtil.getValueOrZero(this.rsQueRegK355.getBigDecimal("CREDMES"));
        BigDecimal vlrDebMes = BigDecimalUtil.getValueOrZero(this.rsQueRegK355.getBigDecimal("DEBMES"));
        BigDecimal vlrCredito = BigDecimal.ZERO;
        BigDecimal vlrDebito = BigDecimal.ZERO;
        try {
            // When the requested period is not made of whole months (start not on day 1, or end
            // not on a month's last day), the row's amounts are replaced by those from
            // queSaldoPeriodoK355.
            if ((TimeUtils.compareOnlyDates(this.parametro.getDtInicial(), this.dtRefInicial) != 0) || (TimeUtils.compareOnlyDates(this.parametro.getDtFinal(), TimeUtils.getFinalPeriodo(this.parametro.getDtFinal(), TimeUtils.TipoPeriodo.MES)) != 0)) {
                this.queSaldoPeriodoK355.setNamedParameter("CODCTACTB", BigDecimalUtil.getValueOrZero(this.rsQueRegK355.getBigDecimal("CODCTACTB")));
                this.queSaldoPeriodoK355.setNamedParameter("CODCENCUS", BigDecimalUtil.getValueOrZero(this.rsQueRegK355.getBigDecimal("CODCENCUS")));
                this.rsQueSaldoPeriodoK355 = this.queSaldoPeriodoK355.executeQuery();
                if (this.rsQueSaldoPeriodoK355.next()) {
                    vlrSaldoIni = BigDecimalUtil.getValueOrZero(this.rsQueSaldoPeriodoK355.getBigDecimal("SALDOINICMES"));
                    vlrCredMes = BigDecimalUtil.getValueOrZero(this.rsQueSaldoPeriodoK355.getBigDecimal("CREDMES"));
                    vlrDebMes = BigDecimalUtil.getValueOrZero(this.rsQueSaldoPeriodoK355.getBigDecimal("DEBMES"));
                }
            }
            // For the result-closing account (CODCTACTBENCRES), the balance is the period's
            // credits minus its debits.
            if (BigDecimalUtil.getValueOrZero(this.rsQueRegK355.getBigDecimal("CODCTACTB")).compareTo(BigDecimalUtil.getValueOrZero(this.rs_queTCBEMP.getBigDecimal("CODCTACTBENCRES"))) == 0) {
                dadosAuxRegistros.saldoFimMes = vlrCredMes.subtract(vlrDebMes);
            } else {
                this.queResultado.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
                this.queResultado.setNamedParameter("DTREFINI", dtInicio);
                this.queResultado.setNamedParameter("DTREFFIM", dtFim);
                this.queResultado.setNamedParameter("DTMOVINI", this.parametro.getDtInicial());
                this.queResultado.setNamedParameter("DTMOVFIM", TimeUtils.getFinalPeriodo(this.parametro.getDtFinal(), TimeUtils.TipoPeriodo.DIA));
                this.queResultado.setNamedParameter("CODCTAZERAMENTO", BigDecimalUtil.getValueOrZero(this.rs_queTCBEMP.getBigDecimal("CODCTACTBENCRES")));
                this.queResultado.setNamedParameter("CODCTACTB", BigDecimalUtil.getValueOrZero(this.rsQueRegK355.getBigDecimal("CODCTACTB")));
                this.queResultado.setNamedParameter("CODCENCUS", BigDecimalUtil.getValueOrZero(this.rsQueRegK355.getBigDecimal("CODCENCUS")));
                this.rsQueResultado = this.queResultado.executeQuery();
                while (this.rsQueResultado.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    if (DEBITO.equals(StringUtils.getNullAsEmpty(this.rsQueResultado.getString("TIPLANC")))) {
                        vlrDebito = vlrDebito.add(BigDecimalUtil.getValueOrZero(this.rsQueResultado.getBigDecimal("VALOR")));
                    } else {
                        vlrCredito = vlrCredito.add(BigDecimalUtil.getValueOrZero(this.rsQueResultado.getBigDecimal("VALOR")));
                    }
                }
                // For other accounts, the amounts returned by queResultado are taken out of the
                // month's debits and credits. Example: start 100, debits 40, credits 10,
                // queResultado D 5 and C 20 give 100 + (40 - 5) - (10 - 20) = 145.
                dadosAuxRegistros.saldoFimMes = (vlrSaldoIni.add(vlrDebMes.subtract(vlrDebito))).subtract(vlrCredMes.subtract(vlrCredito));
            }
            // Zero and positive balances are D, negative ones C; the line prints the absolute
            // value next to the indicator.
            if (dadosAuxRegistros.saldoFimMes.compareTo(BigDecimal.ZERO) >= 0) {
                dadosAuxRegistros.indDebitoCredito = DEBITO;
            } else {
                dadosAuxRegistros.indDebitoCredito = "C";
            }
        } finally {
            JdbcUtils.closeResultSet(this.rsQueSaldoPeriodoK355);
            JdbcUtils.closeResultSet(this.rsQueResultado);
        }
        return dadosAuxRegistros;
    }

    /**
     * Método que formata um BigDecimal para uma String sem '.'.
     * O valor além de ser retirado o '.' também deve retirado o sinal de '-' quando presente.
     * @param value Valor a ser formatado em BigDecimal
     * @return String do BigDecimal sem '.'
     * @throws Exception
     */
    private String formatBigDecimalAbsValue(BigDecimal value) throws Exception {
        // The sign is dropped; callers write the debit/credit indicator in its own field.
        return BigDecimalUtil.toCurrency(value.abs()).replace(".", "");
    }

    /**
     * Classe criada para facilitar no retorno de dois parâmetros em um método.
     */
    private class DadosAuxRegistros {

        /**
         * Filled by processarqueRegK355: final balance and its D/C indicator.
         */
        private BigDecimal saldoFimMes;
        private String indDebitoCredito;

    }

}
