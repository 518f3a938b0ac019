package br.com.meldaria.mgecontab.model.ecd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecontab.model.ecd.sql.LoaderECD;
import br.com.meldaria.mgecontab.model.helper.sql.LoaderHelper;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.io.BufferedWriter;
import java.io.File;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GeracaoECDService {

    private JdbcWrapper jdbc;
    private EntityFacade entityFacade;
    private GeracaoECDBean parametro;

    // Queries
    private NativeSql queTCBISE;
    private NativeSql queInsTCBSAL;
    private NativeSql queTCBECB;
    private NativeSql queTCBECR;
    private NativeSql queReg0007;
    private NativeSql queDadosEmpresa;
    private NativeSql queFiliais;
    private NativeSql queReg0020;
    private NativeSql queMatriz;
    private NativeSql queReg0035;
    private NativeSql queReg0150;
    private NativeSql queReg0180;

    private NativeSql queRegI012;
    private NativeSql queRegI050;
    private NativeSql queRegI051;
    private NativeSql queRegI052;
    private NativeSql queRegI075;
    private NativeSql queRegI100;
    private NativeSql queRegI155;
    private NativeSql queSaldoPeriodo;
    private NativeSql queRegI200;
    private NativeSql queRegI250;
    private NativeSql queRegI355;
    private NativeSql queResultado;
    private NativeSql queTCBCRA;
    private NativeSql queTCBCRAD;

    private NativeSql queRegJ100;
    private NativeSql queRegJ100P;
    private NativeSql queRegJ150;
    private NativeSql queSaldoJ150;
    private NativeSql queSaldoJ150Ant;
    private NativeSql queContas;
    private NativeSql queResultJ150;
    private NativeSql queRegJ200;
    private NativeSql queRegJ210;
    private NativeSql queRegJ210P;
    private NativeSql queRegJ215;
    private NativeSql queRegJ800;
    private NativeSql queRegJ930;
    private NativeSql queRegJ935;

    // ResultSets
    private ResultSet rs_queTCBISE;
    private ResultSet rs_queTCBECB;
    private ResultSet rs_queTCBECR;
    private ResultSet rs_queReg0007;
    private ResultSet rs_queDadosEmpresa;
    private ResultSet rs_queFiliais;
    private ResultSet rs_queReg0020;
    private ResultSet rs_queMatriz;
    private ResultSet rs_queReg0035;
    private ResultSet rs_queReg0150;
    private ResultSet rs_queReg0180;

    private ResultSet rs_queRegI012;
    private ResultSet rs_queRegI050;
    private ResultSet rs_queRegI051;
    private ResultSet rs_queRegI052;
    private ResultSet rs_queRegI075;
    private ResultSet rs_queRegI100;
    private ResultSet rs_queRegI155;
    private ResultSet rs_queSaldoPeriodo;
    private ResultSet rs_queRegI200;
    private ResultSet rs_queRegI250;
    private ResultSet rs_queRegI355;
    private ResultSet rs_queResultado;
    private ResultSet rs_queTCBCRA;
    private ResultSet rs_queTCBCRAD;

    private ResultSet rs_queRegJ100;
    private ResultSet rs_queRegJ150;
    private ResultSet rs_queSaldoJ150;
    private ResultSet rs_queSaldoJ150Ant;
    private ResultSet rs_queContas;
    private ResultSet rs_queResultJ150;
    private ResultSet rs_queRegJ200;
    private ResultSet rs_queRegJ210;
    private ResultSet rs_queRegJ215;
    private ResultSet rs_queRegJ800;
    private ResultSet rs_queRegJ930;
    private ResultSet rs_queRegJ935;

    /**
     * TreeMap keeps the sub-periods ordered by start date, so iteration walks the period
     * chronologically.
     */
    private Map<Timestamp, DadosSituacaoEspecial> mapSituacoesEspeciais = new TreeMap<Timestamp, DadosSituacaoEspecial>();
    private Map<String, TotalizadorBean> mapTotalRegistros = new TreeMap<String, TotalizadorBean>();
    /**
     * The _Z fields mirror the ones above for the Z-form records. listRegistros_Z is filled only
     * when the requested form is R.
     */
    private Map<String, TotalizadorBean> mapTotalRegistros_Z = new TreeMap<String, TotalizadorBean>();
    private Map<String, DetalheConfigRazaoAuxiliarBean> mapDadosConfigRazaoAuxiliar
            = new HashMap<String, DetalheConfigRazaoAuxiliarBean>();

    private List<String> listBlocos = new ArrayList<String>();
    private List<String> listRegistros = new ArrayList<String>();
    private List<String> listRegistros_Z = new ArrayList<String>();
    private List<String> listValuesRecord = new ArrayList<String>();
    private List<QueMReg0007Bean> queMReg0007 = new ArrayList<QueMReg0007Bean>();
    private List<QueMReg9900Bean> queMReg9900 = new ArrayList<QueMReg9900Bean>();
    private List<QueMReg9900Bean> queMReg9900_Z = new ArrayList<QueMReg9900Bean>();

    private BufferedWriter writer;
    private BufferedWriter writer_Z;
    private File folderTemp;
    private File file;
    private File file_Z;

    private boolean existeSituacaoEspecial = false;
    private boolean gerouRegistroJ001 = false;
    private Integer qtdSituacoesEspeciais = 0;

    private String codIseAuxiliar = "";
    private String keyAnterior;

    private DynamicVO empresaContabilidadeVO;

    private BigDecimal qtdRegBloco0 = BigDecimal.ZERO;
    private BigDecimal qtdRegBlocoI = BigDecimal.ZERO;
    private BigDecimal qtdRegBlocoJ = BigDecimal.ZERO;
    private BigDecimal qtdRegBloco0_Z = BigDecimal.ZERO;
    private BigDecimal qtdRegBlocoI_Z = BigDecimal.ZERO;
    private BigDecimal qtdRegBlocoJ_Z = BigDecimal.ZERO;

    private BigDecimal qtdTotReg = BigDecimal.ZERO;
    private BigDecimal qtdTotReg_Z = BigDecimal.ZERO;

    private BigDecimal qtdRegI155 = BigDecimal.ZERO;
    private BigDecimal qtdRegI350 = BigDecimal.ZERO;
    private BigDecimal qtdRegI355 = BigDecimal.ZERO;
    private BigDecimal qtdRegI510 = BigDecimal.ZERO;
    private BigDecimal qtdRegI550 = BigDecimal.ZERO;
    private BigDecimal qtdRegI555 = BigDecimal.ZERO;

    private BigDecimal qtdRegJ800 = BigDecimal.ZERO;

    private Timestamp dtRefInicial;
    private Timestamp dtRefFinal;

    private static final SimpleDateFormat FORMAT_DATE_DDMMYYYY = new SimpleDateFormat("ddMMyyyy");
    private static final SimpleDateFormat FORMAT_DATE_DD_MM_YYYY = new SimpleDateFormat("dd/MM/yyyy");

    private static final String PATH_BASE = "Contabilidade" + File.separator + "ecd";
    private static final String PATH_TEMP = PATH_BASE + File.separator + "Arquivos_Temporarios_";
    private static final String FORMA_ESCRITURACAO_R = "R";
    private static final String FORMA_ESCRITURACAO_Z = "Z";

    private static final String PESSOA_FISICA = "F";
    private static final String ANALITICA = "A";
    private static final String SINTETICA = "S";
    private static final String DEBITO = "D";
    private static final String CREDITO = "C";

    private static final String DEVEDOR = "D";
    private static final String CREDOR = "C";
    private static final String AUTOMATICO = "A";

    private static final String SUBTOTAL_OU_TOTAL_POSITIVO = "P";
    private static final String SUBTOTAL_OU_TOTAL_NEGATIVO = "N";

    private static final String TOTALIZA = "T";

    private static final String ZERAR_NA_TOTALIZACAO = "Z";

    private static final String TEXTO_FIXO = "F";

    private static final int DEZEMBRO = 12;

    private static final String CARACTER = "C";

    private static final int VERSAO_LAYOUT_4 = 4;
    private static final int VERSAO_LAYOUT_5 = 5;
    private static final int VERSAO_LAYOUT_6 = 6;

    private static final String PATH_DEFAULT_J800 = File.separator + "Contabilidade" + File.separator + "arquivoJ800" + File.separator + "empresa";

    /**
     * Order matters here. The company VO must be loaded before carregaBlocosRegistros, which reads
     * CODCTACTBENCRES from it. The queries must be prepared before either loader uses them.
     */
    public GeracaoECDService(JdbcWrapper jdbc, EntityFacade entityfacade, GeracaoECDBean parametro) throws Exception {
        this.jdbc = jdbc;
        this.entityFacade = entityfacade;
        this.parametro = parametro;
        this.empresaContabilidadeVO = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", parametro.getCodEmpresa());
        inicializaQueries();
        carregaBlocosRegistros();
    }

    /**
     * Prepares every statement once. setReuseStatements lets the same prepared statement run again
     * with new parameters.
     */
    private void inicializaQueries() throws Exception {
        // SQL TCBISE
        queTCBISE = new NativeSql(jdbc);
        // The SQL file is resolved relative to the class passed. Some queries come from
        // LoaderHelper's package and the rest from LoaderECD's.
        queTCBISE.loadSql(LoaderHelper.class, "queTCBISE.sql");
        queTCBISE.setReuseStatements(true);
        // Only TCBISE, I051, J210, J210P and J800 are opened with scrollable results. The other
        // queries use the default cursor.
        queTCBISE.setScrollableResult(true);

        // SQL InsTCBSAL
        queInsTCBSAL = new NativeSql(jdbc);
        // This is the only statement without a matching ResultSet field.
        queInsTCBSAL.loadSql(LoaderECD.class, "queInsTCBSAL.sql");
        queInsTCBSAL.setReuseStatements(true);

        // SQL TCBECB
        queTCBECB = new NativeSql(jdbc);
        queTCBECB.loadSql(LoaderECD.class, "queTCBECB.sql");
        queTCBECB.setReuseStatements(true);

        // SQL TCBECR
        queTCBECR = new NativeSql(jdbc);
        queTCBECR.loadSql(LoaderECD.class, "queTCBECR.sql");
        queTCBECR.setReuseStatements(true);

        // SQL Reg0007
        queReg0007 = new NativeSql(jdbc);
        queReg0007.loadSql(LoaderECD.class, "queReg0007.sql");
        queReg0007.setReuseStatements(true);

        // SQL Dados Empresa
        queDadosEmpresa = new NativeSql(jdbc);
        queDadosEmpresa.loadSql(LoaderHelper.class, "queDadosEmpresa.sql");
        queDadosEmpresa.setReuseStatements(true);

        // SQL Matriz
        queMatriz = new NativeSql(jdbc);
        queMatriz.loadSql(LoaderECD.class, "queMatriz.sql");
        queMatriz.setReuseStatements(true);

        // SQL Filiais
        queFiliais = new NativeSql(jdbc);
        queFiliais.loadSql(LoaderECD.class, "queFiliais.sql");
        queFiliais.setReuseStatements(true);

        // SQL Reg0020
        queReg0020 = new NativeSql(jdbc);
        queReg0020.loadSql(LoaderECD.class, "queReg0020.sql");
        queReg0020.setReuseStatements(true);

        // SQL Reg0035
        queReg0035 = new NativeSql(jdbc);
        queReg0035.loadSql(LoaderHelper.class, "queReg0035.sql");
        queReg0035.setReuseStatements(true);

        // SQL Reg0150
        queReg0150 = new NativeSql(jdbc);
        queReg0150.loadSql(LoaderECD.class, "queReg0150.sql");
        queReg0150.setReuseStatements(true);

        // SQL Reg0180
        queReg0180 = new NativeSql(jdbc);
        queReg0180.loadSql(LoaderECD.class, "queReg0180.sql");
        queReg0180.setReuseStatements(true);


        // SQL RegI012
        queRegI012 = new NativeSql(jdbc);
        queRegI012.loadSql(LoaderECD.class, "queRegI012.sql");
        queRegI012.setReuseStatements(true);

        // SQL RegI050
        queRegI050 = new NativeSql(jdbc);
        queRegI050.loadSql(LoaderECD.class, "queRegI050.sql");
        queRegI050.setReuseStatements(true);

        // SQL RegI051
        queRegI051 = new NativeSql(jdbc);
        queRegI051.loadSql(LoaderECD.class, "queRegI051.sql");
        queRegI051.setReuseStatements(true);
        queRegI051.setScrollableResult(true);

        // SQL RegI052
        queRegI052 = new NativeSql(jdbc);
        queRegI052.loadSql(LoaderECD.class, "queRegI052.sql");
        queRegI052.setReuseStatements(true);

        // SQL RegI075
        queRegI075 = new NativeSql(jdbc);
        queRegI075.loadSql(LoaderECD.class, "queRegI075.sql");
        queRegI075.setReuseStatements(true);

        // SQL RegI100
        queRegI100 = new NativeSql(jdbc);
        queRegI100.loadSql(LoaderECD.class, "queRegI100.sql");
        queRegI100.setReuseStatements(true);

        // SQL RegI155
        queRegI155 = new NativeSql(jdbc);
        queRegI155.loadSql(LoaderECD.class, "queRegI155.sql");
        queRegI155.setReuseStatements(true);

        //Saldo Periodo
        queSaldoPeriodo = new NativeSql(jdbc);
        queSaldoPeriodo.loadSql(LoaderECD.class, "queSaldoPeriodo.sql");
        queSaldoPeriodo.setReuseStatements(true);

        // SQL RegI200
        queRegI200 = new NativeSql(jdbc);
        queRegI200.loadSql(LoaderECD.class, "queRegI200.sql");
        queRegI200.setReuseStatements(true);

        // SQL RegI250
        queRegI250 = new NativeSql(jdbc);
        queRegI250.loadSql(LoaderECD.class, "queRegI250.sql");
        queRegI250.setReuseStatements(true);

        // SQL RegI355
        queRegI355 = new NativeSql(jdbc);
        queRegI355.loadSql(LoaderECD.class, "queRegI355.sql");
        queRegI355.setReuseStatements(true);

        // Resultado
        queResultado = new NativeSql(jdbc);
        queResultado.loadSql(LoaderECD.class, "queResultado.sql");
        queResultado.setReuseStatements(true);


        // SQL TCBCRA
        queTCBCRA = new NativeSql(jdbc);
        queTCBCRA.loadSql(LoaderECD.class, "queTCBCRA.sql");
        queTCBCRA.setReuseStatements(true);

        // SQL TCBCRAD
        queTCBCRAD = new NativeSql(jdbc);
        queTCBCRAD.loadSql(LoaderECD.class, "queTCBCRAD.sql");
        queTCBCRAD.setReuseStatements(true);

        // SQL RegJ100
        queRegJ100 = new NativeSql(jdbc);
        queRegJ100.loadSql(LoaderECD.class, "queRegJ100.sql");
        queRegJ100.setReuseStatements(true);

        // SQL RegJ100P
        queRegJ100P = new NativeSql(jdbc);
        queRegJ100P.loadSql(LoaderECD.class, "queRegJ100P.sql");
        queRegJ100P.setReuseStatements(true);

        // SQL RegJ150
        queRegJ150 = new NativeSql(jdbc);
        queRegJ150.loadSql(LoaderECD.class, "queRegJ150.sql");
        queRegJ150.setReuseStatements(true);

        // SQL Contas
        queContas = new NativeSql(jdbc);
        queContas.loadSql(LoaderECD.class, "queContas.sql");
        queContas.setReuseStatements(true);

        // Resultado J150
        queResultJ150 = new NativeSql(jdbc);
        queResultJ150.loadSql(LoaderECD.class, "queResultJ150.sql");
        queResultJ150.setReuseStatements(true);

        // SQL RegJ200
        queRegJ200 = new NativeSql(jdbc);
        queRegJ200.loadSql(LoaderECD.class, "queRegJ200.sql");
        queRegJ200.setReuseStatements(true);

        // SQL RegJ210
        queRegJ210 = new NativeSql(jdbc);
        queRegJ210.loadSql(LoaderECD.class, "queRegJ210.sql");
        queRegJ210.setReuseStatements(true);
        queRegJ210.setScrollableResult(true);

        // SQL RegJ210P
        queRegJ210P = new NativeSql(jdbc);
        queRegJ210P.loadSql(LoaderECD.class, "queRegJ210P.sql");
        queRegJ210P.setReuseStatements(true);
        queRegJ210P.setScrollableResult(true);

        // SQL RegJ215
        queRegJ215 = new NativeSql(jdbc);
        queRegJ215.loadSql(LoaderECD.class, "queRegJ215.sql");
        queRegJ215.setReuseStatements(true);

        // SQL RegJ800
        queRegJ800 = new NativeSql(jdbc);
        queRegJ800.loadSql(LoaderECD.class, "queRegJ800.sql");
        queRegJ800.setReuseStatements(true);
        queRegJ800.setScrollableResult(true);

        // SQL RegJ930
        queRegJ930 = new NativeSql(jdbc);
        queRegJ930.loadSql(LoaderECD.class, "queRegJ930.sql");
        queRegJ930.setReuseStatements(true);

        // SQL RegJ935
        queRegJ935 = new NativeSql(jdbc);
        queRegJ935.loadSql(LoaderECD.class, "queRegJ935.sql");
        queRegJ935.setReuseStatements(true);
    }

    /**
     * Loads the blocks and records configured for the company, and fails early if the
     * configuration cannot produce a file. Runs from the constructor, so a service instance never
     * exists without at least one block and one record.
     */
    private void carregaBlocosRegistros() throws Exception {
        try {
            queTCBECB.setNamedParameter("CODEMP", parametro.getCodEmpresa());
            rs_queTCBECB = queTCBECB.executeQuery();
            while (rs_queTCBECB.next()) {
                // Checks for a cancel request on each row read, so a long read can be interrupted.
                BackgroundProcess.getInstance().isCanceledProcess();
                listBlocos.add(rs_queTCBECB.getString("BLOCO"));
            }
            rs_queTCBECB.close();

            queTCBECR.setNamedParameter("CODEMP", parametro.getCodEmpresa());
            queTCBECR.setNamedParameter("FORMAESCRIT", parametro.getFormaEscrituracao());
            rs_queTCBECR = queTCBECR.executeQuery();
            while (rs_queTCBECR.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                listRegistros.add(rs_queTCBECR.getString("REGISTRO"));
            }
            rs_queTCBECR.close();

            // For form R, the same TCBECR query is run a second time with form Z. This fills
            // listRegistros_Z. For any other form that list stays empty.
            if (FORMA_ESCRITURACAO_R.equals(parametro.getFormaEscrituracao())) {
                queTCBECR.setNamedParameter("CODEMP", parametro.getCodEmpresa());
                queTCBECR.setNamedParameter("FORMAESCRIT", FORMA_ESCRITURACAO_Z);
                rs_queTCBECR = queTCBECR.executeQuery();
                while (rs_queTCBECR.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    listRegistros_Z.add(rs_queTCBECR.getString("REGISTRO"));
                }
                rs_queTCBECR.close();
            }

            // The Z list is not checked here. An R generation with no Z records configured still
            // proceeds.
            if (listBlocos.isEmpty() || listRegistros.isEmpty()) {
                throw new Exception("N\u00e3o existem Blocos e/ou Registros configurados para a empresa.");
            }

            // Records I155, I355 and J150 need the result-closing account. asBigDecimalOrZero
            // makes a missing value count as zero, so both null and 0 stop generation here.
            if ((registroMarcado("I155", listRegistros) || registroMarcado("I355", listRegistros) || registroMarcado("J150", listRegistros)) && empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES").intValue() == 0) {
                throw new Exception("Par\u00e2metro Conta Cont\u00e1bil de Encerramento de Resultado n\u00e3o foi definido.\n(Avan\u00e7ado\\Prefer\u00eancias\\Empresa\\Plano de Contas)");
            }

        } finally {
            // Both queries are released and their result sets closed whether loading succeeded or
            // threw.
            NativeSql.releaseResources(queTCBECB);
            JdbcUtils.closeResultSet(rs_queTCBECB);
            NativeSql.releaseResources(queTCBECR);
            JdbcUtils.closeResultSet(rs_queTCBECR);
        }
    }

    /**
     * Exact match against the block codes loaded from queTCBECB.
     */
    private boolean blocoMarcado(String bloco) throws Exception {
        boolean result = false;
        if (listBlocos.contains(bloco)) {
            result = true;
        }
        return result;
    }

    /**
     * The list to search is a parameter, so the same test serves both listRegistros and
     * listRegistros_Z. The match is an exact, case-sensitive List.contains.
     */
    private boolean registroMarcado(String registro, List<String> listMemo) throws Exception {
        boolean result = false;
        if (listMemo.contains(registro)) {
            result = true;
        }
        return result;
    }

    /**
     * The sub-period map is built before gerarArquivo is called. Progress messages are set on the
     * current background process.
     */
    public void gerarECD() throws Exception {
        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Iniciando...");
        montaMapSituacaoEspecial();
        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando o arquivo...");
        gerarArquivo();
    }

    /**
     * Splits the requested period into consecutive sub-periods, one per special situation returned
     * by queTCBISE. Each map key is a sub-period's start date and its value holds the end date
     * (DTMOV) and the situation code. Example: period 01/01 to 31/12 with one situation on 30/06
     * gives {01/01 -> (30/06, code), 01/07 -> (31/12, "")}. If no situation is found, there is a
     * single entry for 01/01 -> (31/12, "").
     */
    private void montaMapSituacaoEspecial() throws Exception {
        try {
            queTCBISE.setNamedParameter("CODEMP", parametro.getCodEmpresa());
            queTCBISE.setNamedParameter("DTINI", parametro.getDtInicial());
            queTCBISE.setNamedParameter("DTFIM", parametro.getDtFinal());
            rs_queTCBISE = queTCBISE.executeQuery();
            DadosSituacaoEspecial dados;
            // Start of the first sub-period. After each kept situation it moves to the day after
            // that situation's DTMOV.
            Timestamp dtInicial = parametro.getDtInicial();
            while (rs_queTCBISE.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();

                // From layout 5 on, situations with code "7" or "0" dated on or after the date
                // built by TimeUtils.buildData(1, 0, 2017) are dropped. They neither split the
                // period nor count in qtdSituacoesEspeciais. getVersaoLayout must hold digits, or
                // parseInt throws on the first row.
                if (Integer.parseInt(parametro.getVersaoLayout()) >= VERSAO_LAYOUT_5) {
                    if (Arrays.asList("7", "0").contains(rs_queTCBISE.getString("CODISE"))
                            && TimeUtils.compareOnlyDates(rs_queTCBISE.getTimestamp("DTMOV"), TimeUtils.buildData(1, 0, 2017)) >= 0) {
                        continue;
                    }
                }

                dados = new DadosSituacaoEspecial();
                dados.setDtMov(rs_queTCBISE.getTimestamp("DTMOV"));
                dados.setCodIse(StringUtils.getNullAsEmpty(rs_queTCBISE.getString("CODISE")));
                mapSituacoesEspeciais.put(dtInicial, dados);
                // The next sub-period starts the day after this situation's DTMOV. A skipped row
                // never reaches this line, so the next kept row's sub-period absorbs the skipped
                // dates.
                dtInicial = new Timestamp(TimeUtils.add(rs_queTCBISE.getTimestamp("DTMOV").getTime(), 1, Calendar.DAY_OF_MONTH));
                // Counts only situations read from the query. The synthetic closing entry added
                // below is not counted.
                qtdSituacoesEspeciais++;
            }
            // An empty map means every row was skipped or none existed. The whole requested period
            // then becomes one sub-period with no code.
            if (mapSituacoesEspeciais.size() == 0) {
                dados = new DadosSituacaoEspecial();
                dados.setDtMov(parametro.getDtFinal());
                dados.setCodIse("");
                mapSituacoesEspeciais.put(parametro.getDtInicial(), dados);
            } else if (TimeUtils.compareOnlyDates(dtInicial, parametro.getDtFinal()) <= 0) {
                dados = new DadosSituacaoEspecial();
                dados.setDtMov(parametro.getDtFinal());
                dados.setCodIse("");
                mapSituacoesEspeciais.put(dtInicial, dados);
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queTCBISE);
        }
    }

}
