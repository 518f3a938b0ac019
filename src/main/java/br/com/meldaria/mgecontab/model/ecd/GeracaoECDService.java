/*
 * Generates pipe-delimited ECD bookkeeping text files from accounting queries and packs them into
 * one zip archive. The constructor loads the company accounting record, prepares the reusable
 * queries and reads which blocks and records are enabled. gerarECD then splits the requested range
 * into sub-periods at special-situation dates, and for each sub-period writes blocks 0, I, J and 9
 * to a temporary file. Every line is built in the shared listValuesRecord and written through
 * insereLinhaLocal, while totalizarRegistro counts feed the block closings and the 9900 list. In
 * form R, each I012 row first produces a nested Z book whose SHA1 hash goes into that I012; when
 * enabled, I030 and J900 are rewritten afterwards with the final line count.
 */
package br.com.meldaria.mgecontab.model.ecd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecontab.model.ecd.sql.LoaderECD;
import br.com.meldaria.mgecontab.model.helper.sql.LoaderHelper;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.MapUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Classe com os métodos para a geração do arquivo temporário da ECD.
 * Builds the ECD file line by line. Each record's fields are collected in layout order and handed
 * to insereLinhaLocal. Per-record counts go to totalizarRegistro, which feeds the block closing
 * and block 9 totals.
 */
public class GeracaoECDService {

    /**
     * Connection wrapper that every NativeSql in this service is built on, including the per-call
     * J150 balance queries and the user SQL that gerarRegistroI550 runs.
     */
    private JdbcWrapper jdbc;
    /**
     * Used only in the constructor to load the EmpresaContabilidade record by the company code.
     */
    private EntityFacade entityFacade;
    /**
     * Generation parameters, mutated during the run. gerarArquivo overwrites the start and end
     * dates for each sub-period, and gerarBlocosEscrituracaoZ switches the bookkeeping form to Z
     * for the nested book and back. Other methods therefore read the current sub-period and form
     * through this object, not the values the caller passed in.
     */
    private GeracaoECDBean parametro;

    // Queries
    private NativeSql queTCBISE;
    /**
     * Balance-update statement run by atualizarSaldos once per month reference before each
     * sub-period's file is written; it takes only CODEMP and REFERENCIA.
     */
    private NativeSql queInsTCBSAL;
    /**
     * Enabled blocks for the company. Read once in carregaBlocosRegistros and released there.
     */
    private NativeSql queTCBECB;
    /**
     * Enabled record codes per bookkeeping form. Run once for the parameter form and, in form R, a
     * second time with form Z to fill listRegistros_Z.
     */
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
    /**
     * Not prepared in inicializaQueries. gerarRegistroJ150 builds both J150 balance queries anew
     * on each call, loading whole-month or partial SQL, and releases them in its own finally
     * block.
     */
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
    /**
     * Result sets are fields because helper methods read the cursor their caller has positioned.
     * For example, inserirRegistro0020 reads rs_queReg0020 and gerarRegistroI051 reads
     * rs_queRegI050. Each is closed by the method that opened it, except rs_queDadosEmpresa, which
     * stays open until closeResultSet.
     */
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

    /**
     * Stays positioned on the current I012 row while the nested Z book is generated. The Z-side
     * I012/I015, I500, I550, the Z file name and the Z I030/J900 rewrite all read CTACTB, NATLIV,
     * CODRAZAUX or CODCTACTB from it.
     */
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
     * Sub-periods keyed by start date. Each value holds the end date (DtMov) and the
     * special-situation code that closes the sub-period. TreeMap ordering makes gerarArquivo
     * process them chronologically.
     */
    private Map<Timestamp, DadosSituacaoEspecial> mapSituacoesEspeciais = new TreeMap<Timestamp, DadosSituacaoEspecial>();
    /**
     * Record counts of the main file, keyed "form-record" such as "R-I200". TreeMap ordering makes
     * totalizarBloco emit 9900 entries in record-code order. Cleared for each sub-period by
     * clearMapsAndLists.
     */
    private Map<String, TotalizadorBean> mapTotalRegistros = new TreeMap<String, TotalizadorBean>();
    /**
     * Same counts for the nested Z book. getMapTotalizador routes form Z here, and the map is
     * cleared before each Z file.
     */
    private Map<String, TotalizadorBean> mapTotalRegistros_Z = new TreeMap<String, TotalizadorBean>();
    /**
     * Razão auxiliar column configs keyed by column name (NOMECAMPO). After loading they are
     * reordered by SEQUENCIA, and they drive the I550 and I555 field order and the ORDER BY added
     * to the user SQL.
     */
    private Map<String, DetalheConfigRazaoAuxiliarBean> mapDadosConfigRazaoAuxiliar
            = new HashMap<String, DetalheConfigRazaoAuxiliarBean>();

    /**
     * Enabled block codes (0, I, J, 9). Unlike records, one list serves both the main file and the
     * Z books.
     */
    private List<String> listBlocos = new ArrayList<String>();
    /**
     * Enabled records for the parameter form. listRegistros_Z holds the records enabled for form Z
     * and is filled only when the parameter form is R.
     */
    private List<String> listRegistros = new ArrayList<String>();
    private List<String> listRegistros_Z = new ArrayList<String>();
    /**
     * Shared field buffer for the record being built. Every generator clears it first, and the
     * nested Z book writes through it too, so a caller fills it only after any nested Z run has
     * returned.
     */
    private List<String> listValuesRecord = new ArrayList<String>();
    /**
     * 0007 rows are loaded before 0001 is written, so their count is known for 0001's indicator.
     * The list is cleared after the lines are written.
     */
    private List<QueMReg0007Bean> queMReg0007 = new ArrayList<QueMReg0007Bean>();
    /**
     * 9900 entries, one per counted record with a non-zero quantity. totalizarBloco appends them
     * as each block closes, and gerarBloco9 writes them; the _Z list serves the Z book.
     */
    private List<QueMReg9900Bean> queMReg9900 = new ArrayList<QueMReg9900Bean>();
    private List<QueMReg9900Bean> queMReg9900_Z = new ArrayList<QueMReg9900Bean>();

    /**
     * Writer of the current sub-period's main file, open only inside gerarBlocos; writer_Z is open
     * only inside gerarBlocosEscrituracaoZ. insereLinhaLocal picks between them by form, and
     * writeln and write skip a null writer.
     */
    private BufferedWriter writer;
    private BufferedWriter writer_Z;
    /**
     * Created on the first createFile call under the repository base folder, with the process id
     * in its name. gerarArquivoUnico zips and deletes every file in it; on failure
     * deletarFolderTemporario removes it.
     */
    private File folderTemp;
    /**
     * Last main and Z files created; atualizarRegistros and getHashFromFile operate on them after
     * their writers are closed.
     */
    private File file;
    private File file_Z;

    /**
     * True when the current sub-period ends at a special situation, that is, when its translated
     * code is non-empty. It lets I150, I355 and J005 windows that reach past DtFinal be clipped
     * instead of skipped.
     */
    private boolean existeSituacaoEspecial = false;
    /**
     * Guarantees at most one J001 per block J. It is reset at the start of gerarBlocoJ and set by
     * gerarRegistroJ001.
     */
    private boolean gerouRegistroJ001 = false;
    /**
     * Number of special-situation rows kept by montaMapSituacaoEspecial. gerarArquivo decrements
     * it per special sub-period and sets the progress message only while it is still non-zero.
     */
    private Integer qtdSituacoesEspeciais = 0;

    /**
     * Translated special-situation code of the current sub-period, written to the 0000 IND_ISE
     * field. It is empty for a sub-period that ends at DtFinal without an event.
     */
    private String codIseAuxiliar = "";
    /**
     * Break key of the previous I550 row. When the next row's key differs, an I555 subtotal is
     * written before that row. Reset to empty for each I500.
     */
    private String keyAnterior;

    /**
     * Company accounting settings loaded once in the constructor and read throughout: plan code
     * CODEMPPLACTA, closing account CODCTACTBENCRES, UTILCENCUS, TIPPERIODO, REFERENCIA,
     * NROORDEM_R and others.
     */
    private DynamicVO empresaContabilidadeVO;

    /**
     * Per-block totals returned by totalizarBloco for the main file, used for 9001 and the 9999
     * total. The _Z fields hold the nested Z book's totals. Each is reassigned only when its block
     * generator runs.
     */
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

    /**
     * Lines written by gerarRegistroJ800, reset at its start and then registered by gerarBlocoJ.
     */
    private BigDecimal qtdRegJ800 = BigDecimal.ZERO;

    /**
     * First day of the sub-period's start and end months, at the start of the day. Set per
     * sub-period in gerarArquivo and used as the REFERENCIA month bounds for balance and entry
     * queries.
     */
    private Timestamp dtRefInicial;
    private Timestamp dtRefFinal;

    /**
     * Formats for date fields in records and for the human-readable messages in the result text.
     */
    private final SimpleDateFormat FORMAT_DATE_DDMMYYYY = new SimpleDateFormat("ddMMyyyy");
    private final SimpleDateFormat FORMAT_DATE_DD_MM_YYYY = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Paths relative to the repository base folder. The archive goes to PATH_BASE; createFile
     * appends the process id to PATH_TEMP for the temporary folder.
     */
    private static final String PATH_BASE = "Contabilidade" + File.separator + "ecd";
    private static final String PATH_TEMP = PATH_BASE + File.separator + "Arquivos_Temporarios_";
    /**
     * Bookkeeping form codes. The main file uses the parameter's form, and in form R each I012 row
     * also produces a Z book.
     */
    private static final String FORMA_ESCRITURACAO_R = "R";
    private static final String FORMA_ESCRITURACAO_Z = "Z";

    /**
     * TIPPESSOA value that makes 0150 fill CPF and NIT instead of CNPJ.
     */
    private static final String PESSOA_FISICA = "F";
    /**
     * I050 IND_CTA values, chosen from the ANALITICA column.
     */
    private static final String ANALITICA = "A";
    private static final String SINTETICA = "S";
    /**
     * I250 IND_DC values. Any TIPLANC other than D is written as C, and the same test splits
     * result sums into debits and credits.
     */
    private static final String DEBITO = "D";
    private static final String CREDITO = "C";

    /**
     * Balance sign indicators: zero or positive balances get DEVEDOR, negative ones CREDOR.
     */
    private static final String DEVEDOR = "D";
    private static final String CREDOR = "C";
    private static final String AUTOMATICO = "A";

    private static final String SUBTOTAL_OU_TOTAL_POSITIVO = "P";
    private static final String SUBTOTAL_OU_TOTAL_NEGATIVO = "N";

    /**
     * TOTALIZACAO value for a razão auxiliar column whose values are summed into I555 totals and
     * subtotals.
     */
    private static final String TOTALIZA = "T";

    /**
     * TOTALIZACAO values that set the I555 default text: Z yields "0" and F yields the configured
     * TEXTOFIXO.
     */
    private static final String ZERAR_NA_TOTALIZACAO = "Z";

    private static final String TEXTO_FIXO = "F";

    /**
     * Last month number reached by the non-monthly window loop in processarPeriodo.
     */
    private static final int DEZEMBRO = 12;

    /**
     * TIPOCAMPO value whose I555 field receives the default text, or TOTAL when there is none.
     */
    private static final String CARACTER = "C";

    /**
     * Compared with the integer parsed from getVersaoLayout() to add or drop layout-specific
     * fields, such as NIRE_SUBST only in 4 and IND_ESC_CONS from 5.
     */
    private static final int VERSAO_LAYOUT_4 = 4;
    private static final int VERSAO_LAYOUT_5 = 5;
    private static final int VERSAO_LAYOUT_6 = 6;

    /**
     * Relative folder for J800 files. gerarRegistroJ800 prefixes the repository base folder and
     * appends the company code.
     */
    private static final String PATH_DEFAULT_J800 = File.separator + "Contabilidade" + File.separator + "arquivoJ800" + File.separator + "empresa";

    /**
     * The company record must be loaded before carregaBlocosRegistros checks the closing-account
     * setting, and the queries must be prepared before anything runs them.
     */
    public GeracaoECDService(JdbcWrapper jdbc, EntityFacade entityfacade, GeracaoECDBean parametro) throws Exception {
        this.jdbc = jdbc;
        this.entityFacade = entityfacade;
        this.parametro = parametro;
        this.empresaContabilidadeVO = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", parametro.getCodEmpresa());
        inicializaQueries();
        try {
            carregaBlocosRegistros();
        } catch (Exception e) {
            // gerarArquivo never runs, so its finally cannot release the prepared statements.
            closeNativeSql();
            throw e;
        }
    }

    /**
     * Prepares each reusable query once. setReuseStatements lets the same prepared statement be
     * re-run with new named parameters inside loops. Scrollable results are requested where the
     * code later rewinds with beforeFirst (J800, J210, J210P).
     */
    private void inicializaQueries() throws Exception {
        // SQL TCBISE
        queTCBISE = new NativeSql(jdbc);
        queTCBISE.loadSql(LoaderHelper.class, "queTCBISE.sql");
        queTCBISE.setReuseStatements(true);
        queTCBISE.setScrollableResult(true);

        // SQL InsTCBSAL
        queInsTCBSAL = new NativeSql(jdbc);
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
     * Loads the enabled blocks and records and aborts on configuration gaps before any file is
     * created. In form R it also loads the record list for the nested Z books. The two statements
     * are released here because nothing uses them later.
     */
    private void carregaBlocosRegistros() throws Exception {
        try {
            queTCBECB.setNamedParameter("CODEMP", parametro.getCodEmpresa());
            rs_queTCBECB = queTCBECB.executeQuery();
            while (rs_queTCBECB.next()) {
                // isCanceledProcess is called inside each row loop of this service, so a cancelled
                // background process stops between rows rather than at the end.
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

            // Only form R needs the Z list; in any other form listRegistros_Z stays empty.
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

            // An empty block list, or an empty record list for the current form, aborts
            // generation. The Z list may be empty.
            if (listBlocos.isEmpty() || listRegistros.isEmpty()) {
                throw new Exception("N\u00e3o existem Blocos e/ou Registros configurados para a empresa.");
            }

            // I155, I355 and J150 all single out the result-closing account, so a zero
            // CODCTACTBENCRES aborts generation when any of them is enabled.
            if ((registroMarcado("I155", listRegistros) || registroMarcado("I355", listRegistros) || registroMarcado("J150", listRegistros)) && empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES").intValue() == 0) {
                throw new Exception("Par\u00e2metro Conta Cont\u00e1bil de Encerramento de Resultado n\u00e3o foi definido.\n(Avan\u00e7ado\\Prefer\u00eancias\\Empresa\\Plano de Contas)");
            }

        } finally {
            NativeSql.releaseResources(queTCBECB);
            JdbcUtils.closeResultSet(rs_queTCBECB);
            NativeSql.releaseResources(queTCBECR);
            JdbcUtils.closeResultSet(rs_queTCBECR);
        }
    }

    /**
     * True when the block code is in listBlocos. One block list is shared by the main and Z files.
     */
    private boolean blocoMarcado(String bloco) throws Exception {
        boolean result = false;
        if (listBlocos.contains(bloco)) {
            result = true;
        }
        return result;
    }

    /**
     * The list parameter selects the main or Z record set and hides the field of the same name.
     */
    private boolean registroMarcado(String registro, List<String> listRegistros) throws Exception {
        boolean result = false;
        if (listRegistros.contains(registro)) {
            result = true;
        }
        return result;
    }

    /**
     * Public entry point. The sub-period map must be built before gerarArquivo iterates it.
     */
    public void gerarECD() throws Exception {
        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Iniciando...");
        montaMapSituacaoEspecial();
        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando o arquivo...");
        gerarArquivo();
    }

    /**
     * Reads the special-situation events of the range and turns them into consecutive sub-periods.
     * The next sub-period's start is carried in dtInicial between rows.
     */
    private void montaMapSituacaoEspecial() throws Exception {
        try {
            queTCBISE.setNamedParameter("CODEMP", parametro.getCodEmpresa());
            queTCBISE.setNamedParameter("DTINI", parametro.getDtInicial());
            queTCBISE.setNamedParameter("DTFIM", parametro.getDtFinal());
            rs_queTCBISE = queTCBISE.executeQuery();
            DadosSituacaoEspecial dados;
            Timestamp dtInicial = parametro.getDtInicial();
            while (rs_queTCBISE.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();

                // From layout 5, rows with code 7 or 0 dated on or after the cutoff built on this
                // line are ignored, so they do not split the range.
                if (Integer.parseInt(parametro.getVersaoLayout()) >= VERSAO_LAYOUT_5) {
                    if (Arrays.asList("7", "0").contains(rs_queTCBISE.getString("CODISE"))
                            && TimeUtils.compareOnlyDates(rs_queTCBISE.getTimestamp("DTMOV"), TimeUtils.buildData(1, 0, 2017)) >= 0) {
                        continue;
                    }
                }

                dados = new DadosSituacaoEspecial();
                dados.setDtMov(rs_queTCBISE.getTimestamp("DTMOV"));
                dados.setCodIse(StringUtils.getNullAsEmpty(rs_queTCBISE.getString("CODISE")));
                // Each kept row closes the sub-period that began at dtInicial, and the next one
                // starts the day after that row's DTMOV. Example: one event on day D inside the
                // range gives [DtInicial..D] with its code and then a trailing [D+1..DtFinal] with
                // an empty code.
                mapSituacoesEspeciais.put(dtInicial, dados);
                dtInicial = new Timestamp(TimeUtils.add(rs_queTCBISE.getTimestamp("DTMOV").getTime(), 1, Calendar.DAY_OF_MONTH));
                qtdSituacoesEspeciais++;
            }
            // With no kept rows, the whole range is one sub-period with an empty code. Otherwise a
            // trailing sub-period with an empty code is added, unless the last event falls on or
            // after DtFinal.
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

    /**
     * Writes one main file per sub-period, along with any Z books it triggers, then zips
     * everything into one archive and publishes the result message.
     */
    private void gerarArquivo() throws Exception {
        String mensagemDeConclusao = "Foram gerados os seguintes arquivos:\n";

        try {
            for (Map.Entry<Timestamp, DadosSituacaoEspecial> subPeriodo : mapSituacoesEspeciais.entrySet()) {

                BackgroundProcess.getInstance().isCanceledProcess();

                // Only the main-file counters are reset here; the Z counters are cleared inside
                // gerarBlocosEscrituracaoZ.
                this.clearMapsAndLists();

                // parametro's dates are overwritten with the sub-period, so every query and record
                // below uses the sub-period. After the loop they still hold the last sub-period,
                // which the final message prints.
                parametro.setDtInicial(subPeriodo.getKey());
                parametro.setDtFinal(subPeriodo.getValue().getDtMov());

                // getCodIseForECD translates the stored code. An empty code (trailing or only
                // sub-period) keeps existeSituacaoEspecial false.
                codIseAuxiliar = getCodIseForECD(subPeriodo.getValue().getCodIse());
                existeSituacaoEspecial = StringUtils.isNotEmpty(codIseAuxiliar);

                // Start and end REFERENCIA bounds: the first day of each month, at the start of
                // the day.
                dtRefInicial = TimeUtils.getInicioPeriodo(TimeUtils.getInicioPeriodo(parametro.getDtInicial(), TimeUtils.TipoPeriodo.MES), TimeUtils.TipoPeriodo.DIA);
                dtRefFinal = TimeUtils.getInicioPeriodo(TimeUtils.getInicioPeriodo(parametro.getDtFinal(), TimeUtils.TipoPeriodo.MES), TimeUtils.TipoPeriodo.DIA);

                gerarBlocos();

                String mensagem = "";

                if (existeSituacaoEspecial) {
                    mensagemDeConclusao += "Período: " + FORMAT_DATE_DD_MM_YYYY.format(parametro.getDtInicial()) + " a " + FORMAT_DATE_DD_MM_YYYY.format(parametro.getDtFinal()) + " para a situação especial " + codIseAuxiliar + "\n";

                    if (qtdSituacoesEspeciais != 0) {
                        mensagem = "Gerado arquivo para situação especial. Data: " + FORMAT_DATE_DD_MM_YYYY.format(parametro.getDtFinal());
                    }

                    // Decremented once per special sub-period. The progress message above is set
                    // only while the count is still non-zero.
                    qtdSituacoesEspeciais--;
                }

                BackgroundProcess.getInstance().getCurrent().info.setMsgResult(mensagem);
                BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(mensagem);
            }

            // Must run after every sub-period file is closed, because it zips and then deletes the
            // whole temporary folder.
            String nomeArquivoCompactado = gerarArquivoUnico();

            if (StringUtils.isNotEmpty(mensagemDeConclusao)) {
                mensagemDeConclusao += "Período: " + FORMAT_DATE_DD_MM_YYYY.format(parametro.getDtInicial()) + " a " + FORMAT_DATE_DD_MM_YYYY.format(parametro.getDtFinal()) + "\n";
                mensagemDeConclusao += "\nArquivo " + nomeArquivoCompactado + " gerado com sucesso!";
            } else {
                mensagemDeConclusao = "Arquivo " + nomeArquivoCompactado + " gerado com sucesso!";
            }

            BackgroundProcess.getInstance().getCurrent().info.setMsgResult(mensagemDeConclusao);
            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(mensagemDeConclusao);

        } catch (Exception e) {
            // On failure, partial files are removed before rethrowing. The prepared statements and
            // the cached company result set are released in every case.
            deletarFolderTemporario();
            throw e;
        } finally {
            closeNativeSql();
            closeResultSet();
        }
    }

    /**
     * Deletes the files and then the folder. Does nothing if createFile was never called.
     */
    private void deletarFolderTemporario() throws Exception {
        if (folderTemp != null) {
            for (File file : folderTemp.listFiles()) {
                file.delete();
            }
            folderTemp.delete();
        }
    }

    /**
     * Resets the main file's counters for a new sub-period. Block total fields are reassigned by
     * the block generators themselves.
     */
    private void clearMapsAndLists() throws Exception {
        mapTotalRegistros.clear();
        queMReg9900.clear();
    }

    private void clearMapsAndListsZ() throws Exception {
        mapTotalRegistros_Z.clear();
        queMReg9900_Z.clear();
    }

    /**
     * Releases every prepared query, including the J150 balance queries that gerarRegistroJ150
     * creates on demand.
     */
    private void closeNativeSql() throws Exception {
        NativeSql.releaseResources(queTCBISE);
        NativeSql.releaseResources(queInsTCBSAL);
        NativeSql.releaseResources(queReg0007);
        NativeSql.releaseResources(queDadosEmpresa);
        NativeSql.releaseResources(queFiliais);
        NativeSql.releaseResources(queMatriz);
        NativeSql.releaseResources(queReg0020);
        NativeSql.releaseResources(queReg0035);
        NativeSql.releaseResources(queReg0150);
        NativeSql.releaseResources(queReg0180);
        NativeSql.releaseResources(queRegI012);
        NativeSql.releaseResources(queRegI050);
        NativeSql.releaseResources(queRegI051);
        NativeSql.releaseResources(queRegI052);
        NativeSql.releaseResources(queRegI075);
        NativeSql.releaseResources(queRegI100);
        NativeSql.releaseResources(queRegI155);
        NativeSql.releaseResources(queSaldoPeriodo);
        NativeSql.releaseResources(queRegI200);
        NativeSql.releaseResources(queRegI250);
        NativeSql.releaseResources(queRegI355);
        NativeSql.releaseResources(queResultado);
        NativeSql.releaseResources(queTCBCRA);
        NativeSql.releaseResources(queTCBCRAD);
        NativeSql.releaseResources(queRegJ100);
        NativeSql.releaseResources(queRegJ100P);
        NativeSql.releaseResources(queRegJ150);
        NativeSql.releaseResources(queSaldoJ150);
        NativeSql.releaseResources(queSaldoJ150Ant);
        NativeSql.releaseResources(queContas);
        NativeSql.releaseResources(queResultJ150);
        NativeSql.releaseResources(queRegJ200);
        NativeSql.releaseResources(queRegJ210);
        NativeSql.releaseResources(queRegJ210P);
        NativeSql.releaseResources(queRegJ215);
        NativeSql.releaseResources(queRegJ800);
        NativeSql.releaseResources(queRegJ930);
        NativeSql.releaseResources(queRegJ935);
    }

    /**
     * Only rs_queDadosEmpresa outlives the method that opened it, because getDadosEmpresa caches
     * it for the whole run.
     */
    private void closeResultSet() throws Exception {
        JdbcUtils.closeResultSet(rs_queDadosEmpresa);
    }

    private void gerarBlocos() throws Exception {
        BigDecimal qtdTotal = BigDecimal.ZERO;

        try {
            writer = new BufferedWriter(new FileWriter(createFile(".txt", false)));

            // Balances must be refreshed for the sub-period before any block reads them.
            atualizarSaldos();

            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 0...");
            gerarBloco0(listRegistros, queMReg9900, false);

            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco I...");
            gerarBlocoI(listRegistros, queMReg9900, false);

            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco J...");
            gerarBlocoJ(listRegistros, queMReg9900, false);

            // Block 9 needs the total of the other blocks before it can compute 9999.
            qtdTotReg = qtdRegBloco0.add(qtdRegBlocoI).add(qtdRegBlocoJ);

            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 9...");
            qtdTotal = gerarBloco9(listRegistros, queMReg9900, false);
        } finally {
            writer.flush();
            writer.close();
        }
        if (blocoMarcado("9") && registroMarcado("I030", listRegistros) && registroMarcado("J900", listRegistros)) {
            atualizarRegistros(file, qtdTotal);
        }
    }

    /**
     * Builds one Z book in its own file while the main file is partway through block I, and
     * returns its SHA1 hex for the calling I012. The form is switched to Z so counters, writer
     * choice and form-dependent fields follow the Z path, and it is restored in finally even on
     * failure. atualizarSaldos is not repeated, because the main file already ran it for this
     * sub-period.
     */
    private String gerarBlocosEscrituracaoZ() throws Exception {
        String formaEscrituracaoCorrente = parametro.getFormaEscrituracao();
        BigDecimal qtdTotal = BigDecimal.ZERO;

        // Z counters restart for every Z book, since gerarRegistroI012 calls this once per row.
        clearMapsAndListsZ();

        try {
            parametro.setFormaEscrituracao(FORMA_ESCRITURACAO_Z);

            writer_Z = new BufferedWriter(new FileWriter(createFile(".txt", true)));


            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 0 para o Livro Z...");
            gerarBloco0(listRegistros_Z, queMReg9900_Z, true);

            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco I para o Livro Z...");
            gerarBlocoI(listRegistros_Z, queMReg9900_Z, true);

            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco J para o Livro Z...");
            gerarBlocoJ(listRegistros_Z, queMReg9900_Z, true);

            qtdTotReg_Z = qtdRegBloco0_Z.add(qtdRegBlocoI_Z).add(qtdRegBlocoJ_Z);

            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 9 para o Livro Z...");
            qtdTotal = gerarBloco9(listRegistros_Z, queMReg9900_Z, true);
        } finally {
            writer_Z.flush();
            writer_Z.close();
            parametro.setFormaEscrituracao(formaEscrituracaoCorrente);
        }
        if (blocoMarcado("9") && registroMarcado("I030", listRegistros_Z)
                && registroMarcado("J900", listRegistros_Z)) {
            // atualizarRegistroI030 and atualizarRegistroJ900 choose order and nature by form, so
            // Z is set again while the Z file is rewritten.
            parametro.setFormaEscrituracao(FORMA_ESCRITURACAO_Z);
            try {
                atualizarRegistros(file_Z, qtdTotal);
            } finally {
                parametro.setFormaEscrituracao(formaEscrituracaoCorrente);
            }
        }

        // The hash is taken after the I030/J900 rewrite, so it covers the final file content.
        return getHashFromFile(file_Z);
    }

    /**
     * Copies the file line by line into a sibling "_NovoArquivo" file, swapping in the completed
     * I030 and J900, then deletes the original and renames the copy. The generators write those
     * two records as bare "|I030|" and "|J900|" because the line count is known only after block
     * 9.
     */
    private void atualizarRegistros(File file, BigDecimal qtdTotReg) throws Exception {
        BufferedReader reader = null;
        BufferedWriter writer = null;

        File newFile = new File(folderTemp, file.getName().replace(".txt", "_NovoArquivo.txt"));

        // Any leftover copy with the same name is replaced by an empty one.
        if (newFile.exists()) {
            newFile.delete();
            newFile.createNewFile();
        } else if (!newFile.exists()) {
            newFile.createNewFile();
        }

        String fileLine;

        try {
            reader = new BufferedReader(new FileReader(file));
            writer = new BufferedWriter(new FileWriter(newFile));

            while ((fileLine = reader.readLine()) != null) {
                if (fileLine.startsWith("|I030|")) {
                    // replace swaps the "|I030|" marker for the full record. On the bare
                    // placeholder line this yields exactly the completed record.
                    fileLine = fileLine.replace("|I030|", atualizarRegistroI030(qtdTotReg));
                } else if (fileLine.startsWith("|J900|")) {
                    fileLine = fileLine.replace("|J900|", atualizarRegistroJ900(qtdTotReg));
                }

                writer.write(fileLine);
                // Lines are rewritten with CRLF endings, matching writeln.
                writer.write("\r\n");
            }
        } finally {
            if (reader != null) {
                reader.close();
            }

            if (writer != null) {
                writer.flush();
                writer.close();
            }

            // The swap runs in finally, so it also happens when reading or writing fails partway.
            file.delete();
            newFile.renameTo(file);
        }
    }

    /**
     * Feeds the file through a SHA1 MessageDigest in 4096-byte chunks. flip before update and
     * clear after it make each read's bytes enter the digest exactly once. The digest is returned
     * as hex text from StringUtils.toHexString.
     */
    private String getHashFromFile(File file) throws Exception {
        FileInputStream inputStream = null;
        String result = "";

        try {
            inputStream = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("SHA1");

            FileChannel channel = inputStream.getChannel();
            ByteBuffer buff = ByteBuffer.allocate(4096);
            while (channel.read(buff) != -1) {
                buff.flip();
                md.update(buff);
                buff.clear();
            }

            result = StringUtils.toHexString(md.digest());

        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

        return result;
    }

    /**
     * Runs the balance update once per month. It starts at the later of the company's REFERENCIA
     * and DtInicial and continues while that reference date is before DtFinal, comparing dates
     * only. Example: a sub-period from the 1st of a month to the last day two months later runs
     * three times, once for each month.
     */
    private void atualizarSaldos() throws Exception {
        Timestamp dtReferencia = null;

        if (empresaContabilidadeVO.asTimestamp("REFERENCIA") != null
                && TimeUtils.compareOnlyDates(empresaContabilidadeVO.asTimestamp("REFERENCIA"), parametro.getDtInicial()) > 0) {
            dtReferencia = empresaContabilidadeVO.asTimestamp("REFERENCIA");
        } else {
            dtReferencia = parametro.getDtInicial();
        }

        while (TimeUtils.compareOnlyDates(dtReferencia, parametro.getDtFinal()) < 0) {

            BackgroundProcess.getInstance().isCanceledProcess();

            queInsTCBSAL.setNamedParameter("CODEMP", parametro.getCodEmpresa());
            queInsTCBSAL.setNamedParameter("REFERENCIA", dtReferencia);
            queInsTCBSAL.executeUpdate();

            // Steps one month, keeping the reference's day of month.
            dtReferencia = new Timestamp(TimeUtils.add(dtReferencia.getTime(), 1, Calendar.MONTH));
        }
    }

    /**
     * Counts for 0000, 0001, 0007 and 0990 are registered before any line is written, so 0001 can
     * see 0007's count. 0020, 0035, 0150 and 0180 register their counts as they write.
     * totalizarBloco then sums the block and adds its 9900 entries, and the result goes into 0990
     * and into the block total field for the form.
     */
    private void gerarBloco0(List<String> listRegistros, List<QueMReg9900Bean> queMReg9900, boolean isGeracaoZ)
            throws Exception {

        if (!blocoMarcado("0")) {
            return;
        }

        if (registroMarcado("0000", listRegistros)) {
            totalizarRegistro(parametro.getFormaEscrituracao(), "0000", BigDecimal.ONE);
        }

        if (registroMarcado("0001", listRegistros)) {
            totalizarRegistro(parametro.getFormaEscrituracao(), "0001", BigDecimal.ONE);
        }

        // 0007 rows are read here only so their count is known before 0001 is written.
        if (registroMarcado("0007", listRegistros)) {
            processarRegistro0007();

            totalizarRegistro(parametro.getFormaEscrituracao(), "0007", BigDecimal.valueOf(queMReg0007.size()));
        }

        if (registroMarcado("0990", listRegistros)) {
            totalizarRegistro(parametro.getFormaEscrituracao(), "0990", BigDecimal.ONE);
        }

        if (registroMarcado("0000", listRegistros)) {
            gerarRegistro0000();
        }

        if (registroMarcado("0001", listRegistros)) {
            gerarRegistro0001();
        }

        if (registroMarcado("0007", listRegistros)) {
            gerarRegistro0007();
            queMReg0007.clear();
        }

        if (registroMarcado("0020", listRegistros)) {
            gerarRegistro0020();
        }

        if (registroMarcado("0035", listRegistros)) {
            gerarRegistro0035();
        }

        if (registroMarcado("0150", listRegistros)) {
            gerarRegistro0150(listRegistros);
        }

        // Must come after every generator of the block, because totalizarBloco sums whatever is
        // registered at that moment and appends the 9900 entries.
        BigDecimal qtd = totalizarBloco(parametro.getFormaEscrituracao(), "0", queMReg9900);

        if (registroMarcado("0990", listRegistros)) {
            gerarTotalizador("0990", qtd);
        }

        if (isGeracaoZ) {
            qtdRegBloco0_Z = qtd;
        } else {
            qtdRegBloco0 = qtd;
        }
    }

    /**
     * I001, I990, I010 and I030 are counted before I001 is written. In form R the I012 step runs
     * the nested Z books, which is why it precedes I150 and I350, whose shared counters the Z run
     * also uses. I500 exists only in form Z.
     */
    private void gerarBlocoI(List<String> listRegistros, List<QueMReg9900Bean> queMReg9900, boolean isGeracaoZ)
            throws Exception {

        if (!blocoMarcado("I")) {
            return;
        }

        if (registroMarcado("I001", listRegistros)) {
            totalizarRegistro(parametro.getFormaEscrituracao(), "I001", BigDecimal.ONE);
        }

        if (registroMarcado("I990", listRegistros)) {
            totalizarRegistro(parametro.getFormaEscrituracao(), "I990", BigDecimal.ONE);
        }

        if (registroMarcado("I010", listRegistros)) {
            totalizarRegistro(parametro.getFormaEscrituracao(), "I010", BigDecimal.ONE);

            if (registroMarcado("I030", listRegistros)) {
                totalizarRegistro(parametro.getFormaEscrituracao(), "I030", BigDecimal.ONE);
            }
        }

        if (registroMarcado("I001", listRegistros)) {
            gerarRegistroI001();
        }

        if (registroMarcado("I010", listRegistros)) {
            gerarRegistroI010();

            if (registroMarcado("I012", listRegistros)) {
                gerarRegistroI012(listRegistros);
            }

            if (registroMarcado("I030", listRegistros)) {
                gerarRegistroI030();
            }

            if (registroMarcado("I050", listRegistros)) {
                gerarRegistroI050(listRegistros);
            }

            if (registroMarcado("I075", listRegistros)) {
                gerarRegistroI075();
            }

            // I100 also requires the company to use cost centers (UTILCENCUS "S").
            if (registroMarcado("I100", listRegistros) && "S".equals(empresaContabilidadeVO.asString("UTILCENCUS"))) {
                gerarRegistroI100();
            }

            if (registroMarcado("I150", listRegistros)) {
                calcularRegistroI150(listRegistros);
            }

            if (registroMarcado("I200", listRegistros)) {
                gerarRegistroI200(listRegistros);
            }

            if (registroMarcado("I350", listRegistros)) {
                gerarRegistroI350(listRegistros);
            }
        }

        // I500 is counted as one line whenever this branch runs, whether or not a TCBCRA row is
        // found.
        if (FORMA_ESCRITURACAO_Z.equals(parametro.getFormaEscrituracao()) && registroMarcado("I500", listRegistros)) {
            gerarRegistroI500(listRegistros);
            totalizarRegistro(parametro.getFormaEscrituracao(), "I500", BigDecimal.ONE);
        }

        BigDecimal qtd = totalizarBloco(parametro.getFormaEscrituracao(), "I", queMReg9900);

        if (registroMarcado("I990", listRegistros)) {
            gerarTotalizador("I990", qtd);
        }

        if (isGeracaoZ) {
            qtdRegBlocoI_Z = qtd;
        } else {
            qtdRegBlocoI = qtd;
        }

    }

	/**
	 * J001 is written lazily by whichever step first produces J content, and at the end if none
	 * did, so it always precedes J005, J800 and J900 lines. J900 is counted first so J001's
	 * indicator sees it.
	 */
	private void gerarBlocoJ(List<String> listRegistros, List<QueMReg9900Bean> queMReg9900, boolean isGeracaoZ) throws Exception {
		if (!blocoMarcado("J")) {
			return;
		}

		gerouRegistroJ001 = false;

		if (registroMarcado("J001", listRegistros)) {
			if (registroMarcado("J900", listRegistros)) {
				totalizarRegistro(parametro.getFormaEscrituracao(), "J900", BigDecimal.ONE);
			}

			if (registroMarcado("J005", listRegistros)) {
				processarRegistroJ005(listRegistros);

				if (registroMarcado("J800", listRegistros)) {
					try {
						// The J800 query is scrollable so gerarRegistroJ800 can rewind after the
						// probing next() below.
						rs_queRegJ800 = abreQueRegJ800();

						// J001 is ensured and the files are streamed only when at least one J800
						// row exists.
						if (rs_queRegJ800.next()) {
							if (!gerouRegistroJ001) {
								gerarRegistroJ001(listRegistros);
							}

							gerarRegistroJ800();

							totalizarRegistro(parametro.getFormaEscrituracao(), "J800", qtdRegJ800);
						}
					} finally {
						JdbcUtils.closeResultSet(rs_queRegJ800);
					}
				}
			}

			if (registroMarcado("J900", listRegistros)) {
				if (!gerouRegistroJ001) {
					gerarRegistroJ001(listRegistros);
				}

				gerarRegistroJ900();

				if (registroMarcado("J930", listRegistros)) {
					gerarRegistroJ930();
				}

				if (registroMarcado("J935", listRegistros)) {
					gerarRegistroJ935();
				}
			}

			if (!gerouRegistroJ001) {
				gerarRegistroJ001(listRegistros);
			}
		}

		// J990 is counted before the block total, so the total includes J990 itself.
		if (registroMarcado("J990", listRegistros)) {
			totalizarRegistro(parametro.getFormaEscrituracao(), "J990", BigDecimal.ONE);
		}


		BigDecimal qtd = totalizarBloco(parametro.getFormaEscrituracao(), "J", queMReg9900);

		if (registroMarcado("J990", listRegistros)) {
			gerarTotalizador("J990", qtd);
		}

		if (isGeracaoZ) {
			qtdRegBlocoJ_Z = qtd;
		} else {
			qtdRegBlocoJ = qtd;
		}
	}

	private BigDecimal gerarBloco9(List<String> listRegistros, List<QueMReg9900Bean> queMReg9900, boolean isGeracaoZ) throws Exception {
		// Returns zero only when block 9, I030 and J900 are all disabled.
		if (!blocoMarcado("9") && !registroMarcado("I030", listRegistros) && !registroMarcado("J900", listRegistros)) {
			return BigDecimal.ZERO;
		}

		BigDecimal qtdReg9900 = BigDecimal.ZERO;
		BigDecimal qtdRegBloco0;
		BigDecimal qtdRegBlocoI;
		BigDecimal qtdTotReg;

		// Locals select the main or Z totals so the same code serves both files.
		if (isGeracaoZ) {
			qtdRegBloco0 = qtdRegBloco0_Z;
			qtdRegBlocoI = qtdRegBlocoI_Z;
			qtdTotReg = qtdTotReg_Z;
		} else {
			qtdRegBloco0 = this.qtdRegBloco0;
			qtdRegBlocoI = this.qtdRegBlocoI;
			qtdTotReg = this.qtdTotReg;
		}

		if (registroMarcado("9001", listRegistros)) {
			gerarRegistro9001(qtdRegBloco0.add(qtdRegBlocoI));

			totalizarRegistro(parametro.getFormaEscrituracao(), "9001", BigDecimal.ONE);
		}

		if (registroMarcado("9990", listRegistros)) {
			totalizarRegistro(parametro.getFormaEscrituracao(), "9990", BigDecimal.ONE);
		}

		if (registroMarcado("9999", listRegistros)) {
			totalizarRegistro(parametro.getFormaEscrituracao(), "9999", BigDecimal.ONE);
		}

		// Registers the 9900 entries for 9001, 9990 and 9999 before the 9900 lines are written.
		BigDecimal qtdRegBloco = totalizarBloco(parametro.getFormaEscrituracao(), "9", queMReg9900);

		if (registroMarcado("9900", listRegistros)) {
			// Only entries with a non-zero quantity produce lines. That count plus one, for the
			// 9900 line that describes 9900, becomes the quantity written by inserirRegistro9900.
			qtdReg9900 = gerarRegistro9900(queMReg9900);
			qtdReg9900 = qtdReg9900.add(BigDecimal.ONE); // Adicionando o próprio registro 9900
			inserirRegistro9900(qtdReg9900);
		}

		qtdRegBloco = qtdRegBloco.add(qtdReg9900);

		if (registroMarcado("9990", listRegistros)) {
			gerarTotalizador("9990", qtdRegBloco);
		}

		qtdTotReg = qtdTotReg.add(qtdRegBloco);

		if (registroMarcado("9999", listRegistros)) {
			gerarTotalizador("9999", qtdTotReg);
		}

		// This total is what atualizarRegistros writes into I030 and J900.
		return qtdTotReg;
	}

	/**
	 * Field order follows the layout and varies with version: NIRE_SUBST appears only in layout 4
	 * and IND_ESC_CONS from layout 5. Empty indicator parameters fall back to "0", and an empty
	 * substitution hash to empty text.
	 */
	private void gerarRegistro0000() throws Exception {
		listValuesRecord.clear();

		// Loads and caches the company row before the fields below read it.
		getDadosEmpresa();

		listValuesRecord.add("0000"); // REG
		listValuesRecord.add("LECD"); // COD_VER
		listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(parametro.getDtInicial())); // DT_INI
		listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(parametro.getDtFinal())); // DT_FIM
		listValuesRecord.add(getRazaoSocial().trim()); // NOME
		// CNPJ is trimmed and left-padded with zeros to 14 characters; COD_MUN is padded to 7.
		listValuesRecord.add(StringUtils.padl(StringUtils.getNullAsEmpty(getDadosEmpresa().getString("CGC")).trim(), 14, '0'));// CNPJ
		listValuesRecord.add(StringUtils.getNullAsEmpty(getDadosEmpresa().getString("UF"))); // UF
		listValuesRecord.add(StringUtils.getNullAsEmpty(getDadosEmpresa().getString("INSCESTAD")).trim()); // IE
		listValuesRecord.add(StringUtils.padl(StringUtils.getNullAsEmpty(getDadosEmpresa().getString("CODMUNFIS")), 7, '0')); // COD_MUN
		listValuesRecord.add(StringUtils.getNullAsEmpty(getDadosEmpresa().getString("INSCMUN")).trim()); // IM
		// Empty when the sub-period is not closed by a special situation.
		listValuesRecord.add(codIseAuxiliar); // IND_ISE - USADO EM AMBOS AS VERSAO LAYOUT
		listValuesRecord.add(StringUtils.isEmpty(parametro.getIndSitPeriodo()) ? "0" : parametro.getIndSitPeriodo()); // IND_SIT_ESP
		listValuesRecord.add(StringUtils.isEmpty(parametro.getIndExistenciaNire()) ? "0" : parametro.getIndExistenciaNire()); // IND_NIRE
		listValuesRecord.add(StringUtils.isEmpty(parametro.getIndFinalidadeEscrituracao()) ? "0" : parametro.getIndFinalidadeEscrituracao()); // IND_FIN_ESC
		listValuesRecord.add(StringUtils.isEmpty(parametro.getHashEscrituracaoSubst()) ? "" : parametro.getHashEscrituracaoSubst()); // COD_HASH_SUB
		
		if (Integer.parseInt(parametro.getVersaoLayout()) == VERSAO_LAYOUT_4) {
			listValuesRecord.add(StringUtils.isEmpty(parametro.getNireEscrituracaoSubst()) ? "" : parametro.getNireEscrituracaoSubst()); // NIRE_SUBST
		}
		
		listValuesRecord.add(StringUtils.isEmpty(parametro.getIndEntAuditoriaIndependente()) ? "0" : parametro.getIndEntAuditoriaIndependente()); // IND_EMP_AUD
		BigDecimal tpoEmpresa = empresaContabilidadeVO.asBigDecimal("TPOEMPRESA");
		listValuesRecord.add(tpoEmpresa == null ? "" : tpoEmpresa.toString()); //COD_TIP_ECD
		// COD_SCP repeats the company CNPJ only when TPOEMPRESA is above 1; otherwise it is empty.
		listValuesRecord.add(tpoEmpresa != null && tpoEmpresa.intValue() > 1 ? StringUtils.padl(StringUtils.getNullAsEmpty(getDadosEmpresa().getString("CGC")).trim(), 14, '0') : ""); //COD_SCP
		listValuesRecord.add("N"); //IND_REC_ALFA

		if (Integer.parseInt(parametro.getVersaoLayout()) >= VERSAO_LAYOUT_5) {
			listValuesRecord.add(parametro.isEscContConsolidada() ? "S" : "N"); // IND_ESC_CONS
		}

		insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
	}

	/**
	 * The indicator is "0" when any block-0 count from code 0007 upward is registered. Only counts
	 * registered before this call take part; in gerarBloco0 those can be 0007 and 0990.
	 */
	private void gerarRegistro0001() throws Exception {
		listValuesRecord.clear();

		BigDecimal totalRegistro = totalizarIndDad(parametro.getFormaEscrituracao(), "0", "0007");

		listValuesRecord.add("0001");
		listValuesRecord.add(totalRegistro.compareTo(BigDecimal.ZERO) > 0 ? "0" : "1"); // 0 - bloco com dados; 1 - bloco sem dados

		insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
	}

	/**
	 * Collects each row as a bean, so gerarBloco0 can register the count before gerarRegistro0007
	 * writes the lines.
	 */
	private void processarRegistro0007() throws Exception {
		try {
			queReg0007.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			rs_queReg0007 = queReg0007.executeQuery();

			while (rs_queReg0007.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMReg0007Bean reg0007Bean = new QueMReg0007Bean();

				reg0007Bean.setRegistro("0007");
				reg0007Bean.setCodEntRef(StringUtils.getNullAsEmpty(rs_queReg0007.getString("CODENTREF")).trim());
				reg0007Bean.setCodInscr(StringUtils.getNullAsEmpty(rs_queReg0007.getString("CODINSCR")).trim());

				queMReg0007.add(reg0007Bean);
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg0007);
		}
	}

	private void gerarRegistro0007() throws Exception {
		for (QueMReg0007Bean reg0007Bean : queMReg0007) {
			BackgroundProcess.getInstance().isCanceledProcess();

			listValuesRecord.clear();
			listValuesRecord.add(reg0007Bean.getRegistro()); // REG
			listValuesRecord.add(reg0007Bean.getCodEntRef()); // COD_ENT_REF
			listValuesRecord.add(reg0007Bean.getCodInscr()); // COD_INSCR

			insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
		}
	}

	/**
	 * Writes one 0020 per branch row that has a company record. If the branch query returns no
	 * rows at all, a single 0020 for the headquarters company is tried instead. IND_DEC stays 0
	 * for branches and becomes 1 for the headquarters only when its code differs from the
	 * company's.
	 */
	private void gerarRegistro0020() throws Exception {
		BigDecimal qtdReg0020 = BigDecimal.ZERO;
		boolean existeRegistroDasFiliais = false;
		try {
			queFiliais.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			rs_queFiliais = queFiliais.executeQuery();
			
			BigDecimal ind_dec = BigDecimal.ZERO;

			while (rs_queFiliais.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				// Re-runs the prepared 0020 query per branch; inserirRegistro0020 reads from its
				// current row.
				queReg0020.setNamedParameter("CODEMP", rs_queFiliais.getBigDecimal("CODEMP"));
				rs_queReg0020 = queReg0020.executeQuery();

				if (rs_queReg0020.next()) {
					inserirRegistro0020(ind_dec);
					qtdReg0020 = qtdReg0020.add(BigDecimal.ONE);
				}
				// Set even when the branch has no 0020 row, so any branch row at all suppresses
				// the headquarters fallback.
				existeRegistroDasFiliais = true;
			}
			
			if (!existeRegistroDasFiliais) {
				// Gerar Registro para a Matriz
				queMatriz.setNamedParameter("CODEMP", parametro.getCodEmpresa());
				rs_queMatriz = queMatriz.executeQuery();
				
				if (rs_queMatriz.next()) {
					// A null headquarters code becomes 0 for both the comparison and the query.
					if (BigDecimalUtil.getValueOrZero(rs_queMatriz.getBigDecimal("CODEMPMATRIZ")).compareTo(parametro.getCodEmpresa()) != 0) {
						ind_dec = BigDecimal.ONE; // Empresa possui matriz
					}
					queReg0020.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(rs_queMatriz.getBigDecimal("CODEMPMATRIZ")));
					rs_queReg0020 = queReg0020.executeQuery();
					if (rs_queReg0020.next()) {
						inserirRegistro0020(ind_dec);
						qtdReg0020 = qtdReg0020.add(BigDecimal.ONE);
					}
				}
			}
	
			totalizarRegistro(parametro.getFormaEscrituracao(), "0020", qtdReg0020);
		} finally {
			JdbcUtils.closeResultSet(rs_queFiliais);
			JdbcUtils.closeResultSet(rs_queMatriz);
			JdbcUtils.closeResultSet(rs_queReg0020);
		}
	}

	/**
	 * Reads the row rs_queReg0020 is positioned on, so callers invoke it only after a successful
	 * next(). NIRE is padded to 11 digits only when present, otherwise empty.
	 */
	private void inserirRegistro0020(BigDecimal ind_dec) throws Exception {
		listValuesRecord.clear();
		listValuesRecord.add("0020"); // REG
		listValuesRecord.add(ind_dec.toString()); // IND_DEC
		listValuesRecord.add(StringUtils.padl(StringUtils.getNullAsEmpty(rs_queReg0020.getString("CGC")).trim(), 14, '0')); // CNPJ
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queReg0020.getString("UF"))); // UF
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queReg0020.getString("INSCESTAD")).trim()); // IE
		listValuesRecord.add(StringUtils.padl(StringUtils.getNullAsEmpty(rs_queReg0020.getString("CODMUNFIS")), 7, '0')); // COD_MUN
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queReg0020.getString("INSCMUN")).trim()); // IM
		listValuesRecord.add(StringUtils.isEmpty(rs_queReg0020.getString("REGJUNTACOM")) ? "" : StringUtils.padl(rs_queReg0020.getString("REGJUNTACOM").trim(), 11, '0')); // NIRE

		insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
	}

	/**
	 * One 0035 per returned row, with the CNPJ padded to 14 digits. The count is registered only
	 * after the loop.
	 */
	private void gerarRegistro0035() throws Exception {
		BigDecimal qtdReg0035 = BigDecimal.ZERO;
		try {
			queReg0035.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			rs_queReg0035 = queReg0035.executeQuery();

			while (rs_queReg0035.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				listValuesRecord.clear();
				listValuesRecord.add("0035"); // REG
				listValuesRecord.add(StringUtils.padl(rs_queReg0035.getString("CNPJ").trim(), 14, '0')); // CNPJ
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queReg0035.getString("NOME"))); // NOME

				insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

				qtdReg0035 = qtdReg0035.add(BigDecimal.ONE);
			}

			totalizarRegistro(parametro.getFormaEscrituracao(), "0035", qtdReg0035);
		} finally {
			JdbcUtils.closeResultSet(rs_queReg0035);
		}
	}

	/**
	 * Each participant's 0150 line is followed immediately by its 0180 lines, because
	 * gerarRegistro0180 reads CODPARC from the current rs_queReg0150 row.
	 */
	private void gerarRegistro0150(List<String> listRegistros) throws Exception {
		BigDecimal qtdReg0150 = BigDecimal.ZERO;
		BigDecimal qtdReg0180 = BigDecimal.ZERO;

		try {
			queReg0150.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queReg0150.setNamedParameter("DTINICIO", parametro.getDtInicial());
			queReg0150.setNamedParameter("DTFIM", parametro.getDtFinal());
			rs_queReg0150 = queReg0150.executeQuery();

			while (rs_queReg0150.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				gravarRegistro0150();

				qtdReg0150 = qtdReg0150.add(BigDecimal.ONE);
				qtdReg0180 = qtdReg0180.add(gerarRegistro0180(listRegistros));
			}

			totalizarRegistro(parametro.getFormaEscrituracao(), "0150", qtdReg0150);
			totalizarRegistro(parametro.getFormaEscrituracao(), "0180", qtdReg0180);
		} finally {
			JdbcUtils.closeResultSet(rs_queReg0150);
		}
	}

	/**
	 * Individuals (TIPPESSOA F) fill CPF and NIT, each padded to 11, and leave CNPJ empty; anyone
	 * else fills only CNPJ, padded to 14. Null numeric codes become 0 before padding, so a missing
	 * participant code is written as nine zeros.
	 */
	private void gravarRegistro0150() throws Exception {
		listValuesRecord.clear();
		listValuesRecord.add("0150"); // REG
		listValuesRecord.add(StringUtils.padl(BigDecimalUtil.getValueOrZero(rs_queReg0150.getBigDecimal("CODPARC")).toString(), 9, '0')); // COD_PART
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queReg0150.getString("RAZAOSOCIAL")).trim()); // NOME
		listValuesRecord.add(StringUtils.padl(BigDecimalUtil.getValueOrZero(rs_queReg0150.getBigDecimal("CODPAISFIS")).toString(), 5, '0')); // COD_PAIS

		String cpf = "";
		String nit = "";
		String cnpj = "";

		if (PESSOA_FISICA.equals(StringUtils.getNullAsEmpty(rs_queReg0150.getString("TIPPESSOA")))) {
			cpf = StringUtils.padl(StringUtils.getNullAsEmpty(rs_queReg0150.getString("CGC_CPF")), 11, '0');
			nit = StringUtils.padl(StringUtils.getNullAsEmpty(rs_queReg0150.getString("CEI")), 11, '0');
		} else {
			cnpj = StringUtils.padl(StringUtils.getNullAsEmpty(rs_queReg0150.getString("CGC_CPF")), 14, '0');
		}

		listValuesRecord.add(cnpj); // CNPJ
		listValuesRecord.add(cpf); // CPF
		listValuesRecord.add(nit); // NIT
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queReg0150.getString("UF")).trim()); // UF
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queReg0150.getString("IDENTINSCESTAD")).trim()); // IE
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queReg0150.getString("INSCESTADNAUF")).trim()); // IE_ST
		listValuesRecord.add(StringUtils.padl(BigDecimalUtil.getValueOrZero(rs_queReg0150.getBigDecimal("CODMUNFIS")).toString(), 7, '0')); // COD_MUN
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queReg0150.getString("INSCMUN"))); // IM
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queReg0150.getString("SUFRAMA")).trim()); // SUFRAMA

		insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
	}

	/**
	 * Returns zero without querying when 0180 is disabled, so gerarRegistro0150 can always add the
	 * result. DT_FIM_REL is empty when the relationship has no end date.
	 */
	private BigDecimal gerarRegistro0180(List<String> listRegistros) throws Exception {
		BigDecimal qtdReg0180 = BigDecimal.ZERO;

		if (!registroMarcado("0180", listRegistros)) {
			return qtdReg0180;
		}

		try {
			queReg0180.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queReg0180.setNamedParameter("CODPARC", BigDecimalUtil.getValueOrZero(rs_queReg0150.getBigDecimal("CODPARC")));
			queReg0180.setNamedParameter("DTINICIO", parametro.getDtInicial());
			queReg0180.setNamedParameter("DTFIM", parametro.getDtFinal());
			rs_queReg0180 = queReg0180.executeQuery();

			while (rs_queReg0180.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				listValuesRecord.clear();
				listValuesRecord.add("0180"); // REG
				// Relationship code padded to two digits; null becomes "00".
				listValuesRecord.add(StringUtils.padl(BigDecimalUtil.getValueOrZero(rs_queReg0180.getBigDecimal("CODREL")).toString(), 2, '0')); // IND_REL
				listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(rs_queReg0180.getTimestamp("DTINIREL"))); // DT_INI_REL
				listValuesRecord.add(rs_queReg0180.getTimestamp("DTFIMREL") == null ? "" : FORMAT_DATE_DDMMYYYY.format(rs_queReg0180.getTimestamp("DTFIMREL"))); // DT_FIM_REL
				
				insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

				qtdReg0180 = qtdReg0180.add(BigDecimal.ONE);
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg0180);
		}

		return qtdReg0180;
	}

	/**
	 * The indicator is "0" when block-I counts from I010 upward are registered. gerarBlocoI
	 * registers I010, I030 and I990 before calling this.
	 */
	private void gerarRegistroI001() throws Exception {
		listValuesRecord.clear();

		BigDecimal totalRegistro = totalizarIndDad(parametro.getFormaEscrituracao(), "I", "I010");

		listValuesRecord.add("I001");
		listValuesRecord.add(totalRegistro.compareTo(BigDecimal.ZERO) > 0 ? "0" : "1"); // 0 - bloco com dados; 1 - bloco sem dados

		insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
	}

    /**
     * COD_VER_LC is the layout version with ".00" appended, so "6" becomes "6.00".
     */
    private void gerarRegistroI010() throws Exception {
        listValuesRecord.clear();
        listValuesRecord.add("I010"); //REG
        listValuesRecord.add(parametro.getFormaEscrituracao()); //IND_ESC
        listValuesRecord.add(parametro.getVersaoLayout() + ".00"); //COD_VER_LC

        insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
    }

    /**
     * Counts I012 and I015 separately and registers both at the end. totalizarRegistro ignores
     * zero counts, so an absent I015 adds no 9900 entry.
     */
    private void gerarRegistroI012(List<String> listRegistros) throws Exception {
        BigDecimal qtdRegI012 = BigDecimal.ZERO;
        BigDecimal qtdRegI015 = BigDecimal.ZERO;

        // In "R" mode, one I012 is written per query row, each with its own hash. In "Z" mode, a
        // single I012 with an empty hash is written (with its I015 when marked).
        if (FORMA_ESCRITURACAO_R.equals(parametro.getFormaEscrituracao())) {
            try {
                queRegI012.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));

                rs_queRegI012 = queRegI012.executeQuery();
                while (rs_queRegI012.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();

                    // The Z book is produced before listValuesRecord is filled, because the nested
                    // generation reuses that buffer.
                    String hashDoArquivo = gerarBlocosEscrituracaoZ();

                    listValuesRecord.clear();
                    listValuesRecord.add("I012"); //REG
                    listValuesRecord.add(empresaContabilidadeVO.asBigDecimal("NROORDEM_R") != null ? empresaContabilidadeVO.asBigDecimal("NROORDEM_R").toString() : ""); //NUM_ORD
                    listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI012.getString("NATLIV"))); //NAT_LIVRO
                    listValuesRecord.add("0"); //INDSITESP
                    // The hex digest is uppercased for the field.
                    listValuesRecord.add(hashDoArquivo.toUpperCase()); //HASH_SIT_ESP

                    insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

                    qtdRegI012 = qtdRegI012.add(BigDecimal.ONE);

                    if (this.registroMarcado("I015", listRegistros)) {
                        gerarRegistroI015(StringUtils.getNullAsEmpty(rs_queRegI012.getString("CTACTB")));
                        qtdRegI015 = qtdRegI015.add(BigDecimal.ONE);
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rs_queRegI012);
            }
        } else if (FORMA_ESCRITURACAO_Z.equals(parametro.getFormaEscrituracao())) {
            listValuesRecord.clear();
            listValuesRecord.add("I012"); //REG
            listValuesRecord.add(empresaContabilidadeVO.asBigDecimal("NROORDEM_R") != null ? empresaContabilidadeVO.asBigDecimal("NROORDEM_R").toString() : ""); //NUM_ORD
            listValuesRecord.add(StringUtils.getNullAsEmpty(parametro.getNaturezaLivro())); //NAT_LIVRO
            listValuesRecord.add("0"); //INDSITESP
            listValuesRecord.add(""); //HASH_SIT_ESP

            insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

            if (this.registroMarcado("I015", listRegistros)) {
                // In form Z this runs inside the main file's I012 loop, so rs_queRegI012 is still
                // on the row that triggered this Z book.
                gerarRegistroI015(StringUtils.getNullAsEmpty(rs_queRegI012.getString("CTACTB")));
                qtdRegI015 = BigDecimal.ONE;
            }

            qtdRegI012 = BigDecimal.ONE;
        }

        totalizarRegistro(parametro.getFormaEscrituracao(), "I012", qtdRegI012);
        totalizarRegistro(parametro.getFormaEscrituracao(), "I015", qtdRegI015);
    }

    private void gerarRegistroI015(String ctaCtb) throws Exception {
        listValuesRecord.clear();
        listValuesRecord.add("I015"); //REG
        listValuesRecord.add(ctaCtb); //CONTA_ASS

        insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
    }

    /**
     * Written as a bare placeholder. atualizarRegistros later replaces it with the full opening
     * term once the line count is known.
     */
    private void gerarRegistroI030() throws Exception {
        listValuesRecord.clear();
        listValuesRecord.add("I030"); //REG

        insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
    }

    /**
     * One I050 per plan account. Analytic accounts are followed at once by their I051 and I052
     * lines, which read the current rs_queRegI050 row.
     */
    private void gerarRegistroI050(List<String> listRegistros) throws Exception {
        BigDecimal qtdRegI050 = BigDecimal.ZERO;
        BigDecimal qtdRegI051 = BigDecimal.ZERO;
        BigDecimal qtdRegI052 = BigDecimal.ZERO;
        String ind_cta = "";

        try {
            queRegI050.setNamedParameter("CODEMP", parametro.getCodEmpresa());
            queRegI050.setNamedParameter("DTINI", parametro.getDtInicial());
            queRegI050.setNamedParameter("DTFIM", parametro.getDtFinal());
            queRegI050.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));

            rs_queRegI050 = queRegI050.executeQuery();
            while (rs_queRegI050.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();

                listValuesRecord.clear();

                // ANALITICA "S" gives A; any other value, null included, gives S.
                ind_cta = "S".equals(rs_queRegI050.getString("ANALITICA")) ? ANALITICA : SINTETICA;

                listValuesRecord.add("I050"); //REG
                listValuesRecord.add(rs_queRegI050.getTimestamp("DTINCALT") == null ? ""
                        : FORMAT_DATE_DDMMYYYY.format(rs_queRegI050.getTimestamp("DTINCALT"))); //DT_ALT
                listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI050.getString("CODGRUPOCTA"))); //COD_NAT
                listValuesRecord.add(ind_cta); //IND_CTA
                listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI050.getString("GRAU"))); //NIVEL
                listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI050.getString("CTACTB")).trim()); //COD_CTA
                listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI050.getString("CTACTBSUP")).trim()); //COD_CTA_SUP
                listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI050.getString("DESCRCTA")).trim()); //CTA

                insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

                qtdRegI050 = qtdRegI050.add(BigDecimal.ONE);

                if (ANALITICA.equals(ind_cta)) {
                    // I051 needs a referential account code, but I052 does not.
                    if (StringUtils.isNotEmpty(rs_queRegI050.getString("CODCTAREF")) && registroMarcado("I051", listRegistros)) {
                        qtdRegI051 = qtdRegI051.add(gerarRegistroI051());
                    }

                    if (registroMarcado("I052", listRegistros)) {
                        qtdRegI052 = qtdRegI052.add(gerarRegistroI052());
                    }
                }
            }

            totalizarRegistro(parametro.getFormaEscrituracao(), "I050", qtdRegI050);
            // I051 and I052 counts are registered only when those records are enabled.
            if (registroMarcado("I051", listRegistros)) {
                totalizarRegistro(parametro.getFormaEscrituracao(), "I051", qtdRegI051);
            }
            if (registroMarcado("I052", listRegistros)) {
                totalizarRegistro(parametro.getFormaEscrituracao(), "I052", qtdRegI052);
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queRegI050);
        }
    }

    /**
     * Without cost centers, writes one line with an empty COD_AGL. With cost centers, the
     * result-closing account and accounts with no center rows get one line with COD_AGL "0". Other
     * accounts get one line per center found from dtRefInicial to the end of the last day of the
     * final month.
     */
    private BigDecimal gerarRegistroI051() throws Exception {
        BigDecimal qtdRegI051 = BigDecimal.ZERO;

        if ("N".equals(empresaContabilidadeVO.asString("UTILCENCUS"))) {
            listValuesRecord.clear();
            listValuesRecord.add("I051"); //REG
            listValuesRecord.add(StringUtils.getNullAsEmpty(empresaContabilidadeVO.asString("CODINSTRESP"))); //COD_CCUS
            listValuesRecord.add(""); //COD_AGL
            listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI050.getString("CODCTAREF"))); //COD_CTA_REF

            insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
            qtdRegI051 = BigDecimal.ONE;
        } else {
            try {
                if (BigDecimalUtil.getValueOrZero(rs_queRegI050.getBigDecimal("CODCTACTB")).compareTo(empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES")) != 0) {
                    queRegI051.setNamedParameter("CODEMP", parametro.getCodEmpresa());
                    queRegI051.setNamedParameter("DTINI", dtRefInicial);
                    queRegI051.setNamedParameter("DTFIM", TimeUtils.getFinalPeriodo(TimeUtils.getFinalPeriodo(parametro.getDtFinal(), TimeUtils.TipoPeriodo.MES), TimeUtils.TipoPeriodo.DIA));
                    queRegI051.setNamedParameter("CODCTACTB", BigDecimalUtil.getValueOrZero(rs_queRegI050.getBigDecimal("CODCTACTB")));

                    rs_queRegI051 = queRegI051.executeQuery();
                }

                // The closing-account test is repeated so short-circuit evaluation never calls
                // next() on rs_queRegI051 when the query above was skipped.
                if (BigDecimalUtil.getValueOrZero(rs_queRegI050.getBigDecimal("CODCTACTB")).compareTo(empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES")) != 0 && rs_queRegI051.next()) {
                    do {
                        BackgroundProcess.getInstance().isCanceledProcess();

                        listValuesRecord.clear();
                        listValuesRecord.add("I051"); //REG
                        listValuesRecord.add(StringUtils.getNullAsEmpty(empresaContabilidadeVO.asString("CODINSTRESP"))); //COD_CCUS
                        listValuesRecord.add(rs_queRegI051.getBigDecimal("CODCENCUS") == null ? "" : rs_queRegI051.getBigDecimal("CODCENCUS").toString()); //COD_AGL
                        listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI050.getString("CODCTAREF"))); //COD_CTA_REF

                        insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
                        qtdRegI051 = qtdRegI051.add(BigDecimal.ONE);
                    } while (rs_queRegI051.next());


                } else {
                    listValuesRecord.clear();
                    listValuesRecord.add("I051"); //REG
                    listValuesRecord.add(StringUtils.getNullAsEmpty(empresaContabilidadeVO.asString("CODINSTRESP"))); //COD_CCUS
                    listValuesRecord.add("0"); //COD_AGL
                    listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI050.getString("CODCTAREF"))); //COD_CTA_REF

                    insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
                    qtdRegI051 = BigDecimal.ONE;
                }
            } finally {
                JdbcUtils.closeResultSet(rs_queRegI051);
            }
        }

        return qtdRegI051;
    }

    /**
     * One I052 per CODDMT linked to the current I050 account; COD_CCUS is always empty.
     */
    private BigDecimal gerarRegistroI052() throws Exception {
        BigDecimal qtdRegI052 = BigDecimal.ZERO;

        try {
            queRegI052.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
            queRegI052.setNamedParameter("CODCTACTB", BigDecimalUtil.getValueOrZero(rs_queRegI050.getBigDecimal("CODCTACTB")));

            rs_queRegI052 = queRegI052.executeQuery();
            while (rs_queRegI052.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();

                listValuesRecord.clear();
                listValuesRecord.add("I052"); //REG
                listValuesRecord.add(""); //COD_CCUS
                listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI052.getString("CODDMT")).trim()); //COD_DEM

                insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
                qtdRegI052 = qtdRegI052.add(BigDecimal.ONE);
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queRegI052);
        }

        return qtdRegI052;
    }

    /**
     * Reads every history code; the query takes no parameters. Pipes are removed from the text
     * because "|" separates fields on every line.
     */
    private void gerarRegistroI075() throws Exception {
        BigDecimal qtdRegI075 = BigDecimal.ZERO;

        try {

            rs_queRegI075 = queRegI075.executeQuery();
            while (rs_queRegI075.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();

                listValuesRecord.clear();

                listValuesRecord.add("I075"); //REG
                listValuesRecord.add(rs_queRegI075.getBigDecimal("CODHISTCTB").toString()); //COD_HIST
                listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI075.getString("HISTORICO")).replaceAll("\\|", "").trim()); //HIST

                insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

                qtdRegI075 = qtdRegI075.add(BigDecimal.ONE);
            }

            totalizarRegistro(parametro.getFormaEscrituracao(), "I075", qtdRegI075);
        } finally {
            JdbcUtils.closeResultSet(rs_queRegI075);
        }
    }

    /**
     * One I100 per cost center returned for the sub-period dates; the alteration date is empty
     * when null.
     */
    private void gerarRegistroI100() throws Exception {
        BigDecimal qtdRegI100 = BigDecimal.ZERO;

        try {

            queRegI100.setNamedParameter("DTINI", parametro.getDtInicial());
            queRegI100.setNamedParameter("DTFIM", parametro.getDtFinal());

            rs_queRegI100 = queRegI100.executeQuery();
            while (rs_queRegI100.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();

                listValuesRecord.clear();

                listValuesRecord.add("I100"); //REG
                listValuesRecord.add(rs_queRegI100.getTimestamp("DTINCALT") == null ? ""
                        : FORMAT_DATE_DDMMYYYY.format(rs_queRegI100.getTimestamp("DTINCALT"))); //DT_ALT
                listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI100.getString("CODCENCUS"))); //COD_CCUS
                listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI100.getString("DESCRCENCUS"))); //CENTRO_CUSTO

                insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

                qtdRegI100 = qtdRegI100.add(BigDecimal.ONE);
            }

            totalizarRegistro(parametro.getFormaEscrituracao(), "I100", qtdRegI100);
        } finally {
            JdbcUtils.closeResultSet(rs_queRegI100);
        }
    }

    /**
     * Splits the sub-period into calendar-month windows: the first starts at DtInicial, the last
     * ends at DtFinal and the ones between are whole months. A range from the 15th of one month to
     * the 20th two months later gives three windows. Month numbers are compared without the year,
     * so a DtFinal month before DtInicial's produces none.
     */
    private void calcularRegistroI150(List<String> listRegistros) throws Exception {
        BigDecimal qtdRegI150 = BigDecimal.ZERO;
        // Reset here because gerarRegistroI155 adds to this field one line at a time.
        qtdRegI155 = BigDecimal.ZERO;

        int mesInicial = TimeUtils.getValueFieldTimestamp(parametro.getDtInicial(), Calendar.MONTH);
        int mesFinal = TimeUtils.getValueFieldTimestamp(parametro.getDtFinal(), Calendar.MONTH);

        Timestamp dtInicial = null;
        Timestamp dtFinal = null;
        Timestamp dtInicialComMesAdicionado;

        for (int mes = mesInicial; mes <= mesFinal; mes++) {
            BackgroundProcess.getInstance().isCanceledProcess();

            if (mes == mesInicial) {
                dtInicial = parametro.getDtInicial();
            } else {
                // Later windows add whole months to DtInicial and then move to the first day of
                // that month.
                dtInicialComMesAdicionado = new Timestamp(TimeUtils.add(parametro.getDtInicial().getTime(), mes - mesInicial, Calendar.MONTH));
                dtInicial = TimeUtils.getInicioPeriodo(dtInicialComMesAdicionado, TimeUtils.TipoPeriodo.MES);
            }

            if (mes == mesFinal) {
                dtFinal = parametro.getDtFinal();
            } else {
                dtFinal = TimeUtils.getFinalPeriodo(dtInicial, TimeUtils.TipoPeriodo.MES);
            }
            qtdRegI150 = qtdRegI150.add(gerarRegistroI150(dtInicial, dtFinal, listRegistros));
        }

        totalizarRegistro(parametro.getFormaEscrituracao(), "I150", qtdRegI150);

        if (this.registroMarcado("I155", listRegistros)) {
            totalizarRegistro(parametro.getFormaEscrituracao(), "I155", qtdRegI155);
        }
    }

    /**
     * Skips windows outside the sub-period, and windows ending after DtFinal unless a special
     * situation closes the sub-period. Otherwise clips the end to DtFinal. Returns 1 when an I150
     * is written and 0 when skipped.
     */
    private BigDecimal gerarRegistroI150(Timestamp dtInicial, Timestamp dtFinal, List<String> listRegistros) throws Exception {
        BigDecimal qtdRegI150 = BigDecimal.ZERO;

        if ((!(TimeUtils.compareOnlyDates(dtInicial, parametro.getDtFinal()) <= 0 && TimeUtils.compareOnlyDates(dtFinal, parametro.getDtInicial()) >= 0 && (existeSituacaoEspecial || TimeUtils.compareOnlyDates(dtFinal, parametro.getDtFinal()) <= 0)))) {
            return qtdRegI150;
        }

        Timestamp dtFim;

        if (TimeUtils.compareOnlyDates(dtFinal, parametro.getDtFinal()) > 0) {
            dtFim = parametro.getDtFinal();
        } else {
            dtFim = dtFinal;
        }

        listValuesRecord.clear();
        listValuesRecord.add("I150"); //REG
        listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(dtInicial)); //DT_INI
        listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(dtFim)); //DT_FIM

        insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

        if (this.registroMarcado("I155", listRegistros)) {
            gerarRegistroI155(dtInicial, dtFim);
        }

        qtdRegI150 = BigDecimal.ONE;

        return qtdRegI150;
    }

    /**
     * Queries month-level rows per account and cost center for the window's months, passing the
     * closing account as CODCTAZERAMENTO. A window that covers exactly one whole month uses each
     * row's values as they are.
     */
    private void gerarRegistroI155(Timestamp dtInicial, Timestamp dtFinal) throws Exception {
        Timestamp dtInicioMes = TimeUtils.getInicioPeriodo(dtInicial, TimeUtils.TipoPeriodo.MES);
        Timestamp dtFimMes = TimeUtils.getFinalPeriodo(dtFinal, TimeUtils.TipoPeriodo.MES);
        Timestamp dtFimDia = TimeUtils.getFinalPeriodo(dtFinal, TimeUtils.TipoPeriodo.DIA);

        try {
            queRegI155.setNamedParameter("CODEMP", parametro.getCodEmpresa());
            queRegI155.setNamedParameter("DTINI", dtInicioMes);
            queRegI155.setNamedParameter("DTFIM", dtFimDia);
            queRegI155.setNamedParameter("CODCTAZERAMENTO", empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES"));

            rs_queRegI155 = queRegI155.executeQuery();
            while (rs_queRegI155.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();

                // Whole month: the row already holds the balance; otherwise it is recalculated for the partial period
                if (TimeUtils.compareOnlyDates(dtInicial, dtInicioMes) == 0 && TimeUtils.compareOnlyDates(dtFinal, dtFimMes) == 0) {
                    inserirRegistroI155(rs_queRegI155);
                } else {
                    // Partial windows re-read the same account and center through queSaldoPeriodo,
                    // limited to movements from dtInicial to the end of dtFinal's day.
                    queSaldoPeriodo.setNamedParameter("CODEMP", parametro.getCodEmpresa());
                    queSaldoPeriodo.setNamedParameter("DTREFINI", dtInicioMes);
                    queSaldoPeriodo.setNamedParameter("DTREFFIM", TimeUtils.getInicioPeriodo(dtFinal, TimeUtils.TipoPeriodo.MES));
                    queSaldoPeriodo.setNamedParameter("DTMOVINI", dtInicial);
                    queSaldoPeriodo.setNamedParameter("DTMOVFIM", dtFimDia);
                    queSaldoPeriodo.setNamedParameter("CODCTACTB", BigDecimalUtil.getValueOrZero(rs_queRegI155.getBigDecimal("CODCTACTB")));
                    queSaldoPeriodo.setNamedParameter("CODCENCUS", BigDecimalUtil.getValueOrZero(rs_queRegI155.getBigDecimal("CODCENCUS")));
                    rs_queSaldoPeriodo = queSaldoPeriodo.executeQuery();
                    if (rs_queSaldoPeriodo.next()) {
                        inserirRegistroI155(rs_queSaldoPeriodo);
                    }
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queRegI155);
            JdbcUtils.closeResultSet(rs_queSaldoPeriodo);
        }
    }

	/**
	 * Return holder for a computed balance and its indicator, filled by the I355 and J150 balance
	 * helpers.
	 */
	private class DadosAuxRegistros
	{
		private BigDecimal saldoFimMes;
		private String indDebitoCredito;
	}

	/**
	 * Account and cost center always come from rs_queRegI155; amounts and indicators come from
	 * rset, which is either that same row or the queSaldoPeriodo row. Lines where the initial,
	 * debit, credit and final amounts are all zero are dropped. The cost center is empty when the
	 * company does not use cost centers.
	 */
	private void inserirRegistroI155(ResultSet rset) throws Exception
	{
		if( (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SALDOINICMES")).compareTo(BigDecimal.ZERO) != 0) || (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("DEBMES")).compareTo(BigDecimal.ZERO) != 0) ||
			(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CREDMES")).compareTo(BigDecimal.ZERO) != 0) || (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SALFIMMES")).compareTo(BigDecimal.ZERO) != 0) )
		{
			listValuesRecord.clear();
			
			listValuesRecord.add("I155");
			listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI155.getString("CTACTB")).trim());
			listValuesRecord.add(("N".equals(empresaContabilidadeVO.asString("UTILCENCUS")) ? "" : StringUtils.getNullAsEmpty(rs_queRegI155.getString("CODCENCUS"))));
			listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SALDOINICMES"))));
			listValuesRecord.add(StringUtils.getNullAsEmpty(rset.getString("SITSALDOINI")));
			listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("DEBMES"))));
			listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CREDMES"))));
			listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SALFIMMES"))));
			listValuesRecord.add(StringUtils.getNullAsEmpty(rset.getString("SITSALDOFIM")));
		
			insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
			
			qtdRegI155 = qtdRegI155.add(BigDecimal.ONE);
		}
	}
	/**
	 * Método para inserir linha de registro I200 e I250
	 * 
	 * Registro I200
	 * 01 - REG
	 * 02 - NUM_LCTO
	 * 03 - DT_LCTO
	 * 04 - VL_LCTO
	 * 05 - IND_LCTO
	 *
	 * @param listRegistros
	 *            (a lista de registros contendo os registros solicitados pelo
	 *            usuário)
	 */
	private void gerarRegistroI200(List<String> listRegistros) throws Exception
	{
		// Writes one I200 per entry in the sub-period's months and day range, each followed by its
		// I250 lines, which read the current rs_queRegI200 row. Both counts are registered even
		// when I250 is disabled; its count stays zero and totalizarRegistro ignores it.
		BigDecimal qtdRegI200 = BigDecimal.ZERO;
		BigDecimal qtdRegI250 = BigDecimal.ZERO;

		try
		{
			queRegI200.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queRegI200.setNamedParameter("DTREFINI", dtRefInicial);
			queRegI200.setNamedParameter("DTREFFIM", dtRefFinal);
			queRegI200.setNamedParameter("DTMOVINI", parametro.getDtInicial());
			queRegI200.setNamedParameter("DTMOVFIM", TimeUtils.getFinalPeriodo(parametro.getDtFinal(), TimeUtils.TipoPeriodo.DIA));
			queRegI200.setNamedParameter("CODCTARESULT", empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES"));
			rs_queRegI200 = queRegI200.executeQuery();
			while (rs_queRegI200.next())
			{
				BackgroundProcess.getInstance().isCanceledProcess();
				listValuesRecord.clear();
				// NUM_LCTO joins the company padded to 3, the date as ddMMyyyy and the lot padded
				// to 8, plus the entry number padded to 10 when non-zero. Example: company 1, lot
				// 42, entry 7 gives 001, the date, 00000042 and 0000000007 joined.
				String codIdentificacao = StringUtils.padl(BigDecimalUtil.getValueOrZero(rs_queRegI200.getBigDecimal("CODEMP")),3,'0');
				if (BigDecimalUtil.getValueOrZero(rs_queRegI200.getBigDecimal("NUMLANC")).compareTo(BigDecimal.ZERO) == 0)
				{
					codIdentificacao += FORMAT_DATE_DDMMYYYY.format(rs_queRegI200.getTimestamp("DTMOV"));
					codIdentificacao += StringUtils.padl(BigDecimalUtil.getValueOrZero(rs_queRegI200.getBigDecimal("NUMLOTE")),8,'0');
				}
				else
				{
					codIdentificacao += FORMAT_DATE_DDMMYYYY.format(rs_queRegI200.getTimestamp("DTMOV"));
					codIdentificacao += StringUtils.padl(BigDecimalUtil.getValueOrZero(rs_queRegI200.getBigDecimal("NUMLOTE")),8,'0');
					codIdentificacao += StringUtils.padl(BigDecimalUtil.getValueOrZero(rs_queRegI200.getBigDecimal("NUMLANC")),10,'0');
				}

				listValuesRecord.add("I200");
				listValuesRecord.add(codIdentificacao);
				listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(rs_queRegI200.getTimestamp("DTMOV")));
				listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rs_queRegI200.getBigDecimal("VLRLANC"))));
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI200.getString("INDLANCTO")));

				insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

				qtdRegI200 = qtdRegI200.add(BigDecimal.ONE);

				if (registroMarcado("I250", listRegistros)) // Verifica se
															// foi solicitado
															// ou não o registro
															// I250 para
															// processá-lo
				{
					qtdRegI250 = qtdRegI250.add(gerarRegistroI250());
				}
			}

			totalizarRegistro(parametro.getFormaEscrituracao(), "I200", qtdRegI200);
			totalizarRegistro(parametro.getFormaEscrituracao(), "I250", qtdRegI250);
		}
		finally
		{
			JdbcUtils.closeResultSet(rs_queRegI200);
		}
	}
	/**
	 * Método para gerar o registro I250
	 * 
	 * Registro I250
	 * 01 - REG
	 * 02 - COD_CONTA
	 * 03 - COD_CCUS
	 * 04 - VL_DC
	 * 05 - IND_DC
	 * 06 - NUM_ARQ
	 * 07 - COD_HIST_PAD
	 * 08 - HIST
	 * 09 - COD_PART
	 */
	private BigDecimal gerarRegistroI250() throws Exception
	{
        // Line items of the current I200 entry, matched by the company, reference, date, lot,
        // indicator and number read from rs_queRegI200.
        BigDecimal qtdRegI250 = BigDecimal.ZERO;

		try
		{
			queRegI250.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(rs_queRegI200.getBigDecimal("CODEMP")));
			queRegI250.setNamedParameter("REFERENCIA", rs_queRegI200.getTimestamp("REFERENCIA"));
			queRegI250.setNamedParameter("DTMOV", rs_queRegI200.getTimestamp("DTMOV"));
			queRegI250.setNamedParameter("NUMLOTE", BigDecimalUtil.getValueOrZero(rs_queRegI200.getBigDecimal("NUMLOTE")));
			queRegI250.setNamedParameter("CODCTARESULT", empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES"));
			queRegI250.setNamedParameter("INDLANCTO", StringUtils.getNullAsEmpty(rs_queRegI200.getString("INDLANCTO")));
			queRegI250.setNamedParameter("NUMLANC", BigDecimalUtil.getValueOrZero(rs_queRegI200.getBigDecimal("NUMLANC")));
			rs_queRegI250 = queRegI250.executeQuery();
			while (rs_queRegI250.next())
			{
				BackgroundProcess.getInstance().isCanceledProcess();
				String cr = "";
				// COD_CCUS is empty without cost centers. With them it is "0" for the closing
				// account and the row's center for any other account.
				if (!"N".equals(empresaContabilidadeVO.asString("UTILCENCUS")))
				{
					if (BigDecimalUtil.getValueOrZero(rs_queRegI250.getBigDecimal("CODCTACTB")).compareTo(empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES")) == 0)
					{
						cr = "0";
					}
					else
					{
						cr = StringUtils.getNullAsEmpty(rs_queRegI250.getString("CODCENCUS"));
					}
				}

				String historico = StringUtils.getNullAsEmpty(rs_queRegI250.getString("COMPLHIST")).trim();
				// Carriage returns, line feeds and tabs become spaces so the history stays on one
				// line. The text is then trimmed and cut to 600 characters.
				historico = historico.replaceAll("\r", " ");
				historico = historico.replaceAll("\n", " ");
				historico = historico.replaceAll("\t", " ").trim();
				if (historico.length() > 600)
				{
					historico = historico.substring(0, 600);
				}

				listValuesRecord.clear();

				listValuesRecord.add("I250");
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI250.getString("CTACTB")).trim());
				listValuesRecord.add(cr);
				listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rs_queRegI250.getBigDecimal("VLRLANC"))));
				listValuesRecord.add((DEBITO.equals(StringUtils.getNullAsEmpty(rs_queRegI250.getString("TIPLANC"))) ? DEBITO : CREDITO));
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI250.getString("NUMDOC")));
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI250.getString("CODHISTCTB")));
				listValuesRecord.add(historico);
				// COD_PART is always written empty.
				listValuesRecord.add("");

				insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

				qtdRegI250 = qtdRegI250.add(BigDecimal.ONE);
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rs_queRegI250);
		}
		
		return qtdRegI250;
	}
	
	/**
	 * Método para gerar o registro I350 e I355
	 * 
	 * Registro I350
	 * 01 - REG
	 * 02 - DT_RES
	 *   
	 * Registro I355
	 * 01 - REG
	 * 02 - COD_ CTA
	 * 03 - COD_ CCUS
	 * 04 - VL_ SLD_ FIN
	 * 05 - IND_ DC_ FIN
	 * 
	 * @param listRegistros (a lista de registros contendo os registros solicitados pelo usuário)
	 */
	private void gerarRegistroI350(List<String> listRegistros) throws Exception
	{
		// Walks the company's TIPPERIODO windows through processarPeriodo; each kept window writes
		// one I350 and its I355 lines. Both counters are reset here because the helpers add to
		// them one line at a time.
		qtdRegI350 = BigDecimal.ZERO;
		qtdRegI355 = BigDecimal.ZERO;
		
		String tipoPeriodo = empresaContabilidadeVO.asString("TIPPERIODO");
		
		this.processarPeriodo(true, listRegistros, this.getPeriodo(tipoPeriodo));

		totalizarRegistro(parametro.getFormaEscrituracao(), "I350", qtdRegI350);
		if (registroMarcado("I355", listRegistros)) // Verifica se foi
																// solicitado
																// ou não o
																// registro I355
																// para processa-lo
		{
			totalizarRegistro(parametro.getFormaEscrituracao(), "I355", qtdRegI355);
		}
	}

	/**
	 * Closing-date record for a window; counted through the qtdRegI350 field.
	 */
	private void inserirRegistroI350(Timestamp dtFim) throws Exception
	{
		listValuesRecord.clear();

		listValuesRecord.add("I350");
		listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(dtFim));

		insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

		qtdRegI350 = qtdRegI350.add(BigDecimal.ONE);
	}

	/**
	 * Windows outside the sub-period are skipped. A window ending after DtFinal is also skipped,
	 * unless a special situation closes the sub-period; in that case it is clipped to DtFinal.
	 */
	private void gerarRegistroI355(Timestamp dtInicio, Timestamp dtFinal) throws Exception
	{
		if ((TimeUtils.compareOnlyDates(dtInicio, parametro.getDtFinal()) > 0) || (TimeUtils.compareOnlyDates(dtFinal, parametro.getDtInicial()) < 0))
		{
			return;
		}
		
		Timestamp dtFim;
		
		if (!this.existeSituacaoEspecial)
		{
			if (TimeUtils.compareOnlyDates(dtFinal, parametro.getDtFinal()) > 0)
			{
				return;
			}
			
			dtFim = dtFinal;
		}
		else
		{
			if (TimeUtils.compareOnlyDates(dtFinal, parametro.getDtFinal()) > 0)
			{
				dtFim = parametro.getDtFinal();
			}
			else
			{
				dtFim = dtFinal;
			}
		}

		// The I350 is written before its I355 lines, even when none follow.
		inserirRegistroI350(dtFim);

		DadosAuxRegistros dadosAuxRegistros;

		try
		{
			// queSaldoPeriodo gets its period parameters here for the whole sub-period;
			// processarQueRegI355 only adds the account and cost center for each row.
			queSaldoPeriodo.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queSaldoPeriodo.setNamedParameter("DTREFINI", dtRefInicial);
			queSaldoPeriodo.setNamedParameter("DTREFFIM", dtRefFinal);
			queSaldoPeriodo.setNamedParameter("DTMOVINI", parametro.getDtInicial());
			queSaldoPeriodo.setNamedParameter("DTMOVFIM", TimeUtils.getFinalPeriodo(parametro.getDtFinal(), TimeUtils.TipoPeriodo.DIA));
			
			queRegI355.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queRegI355.setNamedParameter("DTREFINI", dtInicio);
			queRegI355.setNamedParameter("DTREFFIM", dtFim);
			queRegI355.setNamedParameter("CODCTAZERAMENTO", empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES"));
			rs_queRegI355 = queRegI355.executeQuery();
			while (rs_queRegI355.next())
			{
				BackgroundProcess.getInstance().isCanceledProcess();
				dadosAuxRegistros = this.processarQueRegI355(dtInicio, dtFim);
								
				// eliminar todos os registros com saldo final zerado (exceto a conta de encerramento do resultado)
				if ((dadosAuxRegistros.saldoFimMes.compareTo(BigDecimal.ZERO) == 0) && // saldo zerado
						(BigDecimalUtil.getValueOrZero(rs_queRegI355.getBigDecimal("CODCTACTB")).compareTo(empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES")) != 0)) // conta de encerramento do resultado
					continue;
				
				// Reached only by rows with a non-zero balance and by the closing account.
				listValuesRecord.clear();

				listValuesRecord.add("I355");
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI355.getString("CTACTB")).trim());
				// The cost center is written as a number, 0 when null, unless the company does not
				// use cost centers.
				listValuesRecord.add(("N".equals(empresaContabilidadeVO.asString("UTILCENCUS")) ? "" : BigDecimalUtil.getValueOrZero(rs_queRegI355.getBigDecimal("CODCENCUS")).toString()));
				listValuesRecord.add(formatBigDecimalAbsValue(dadosAuxRegistros.saldoFimMes));
				listValuesRecord.add(dadosAuxRegistros.indDebitoCredito);

				insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

				qtdRegI355 = qtdRegI355.add(BigDecimal.ONE);
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rs_queRegI355);
		}
	}
	
	/**
	 * Worked example for an ordinary account: an initial 100, month debits 50, month credits 30
	 * and result entries of 10 debit and 5 credit give 100 + (50 − 10) − (30 − 5) = 115, indicator
	 * D. For the closing account the balance is month credits minus debits. A zero balance counts
	 * as D.
	 */
	private DadosAuxRegistros processarQueRegI355(Timestamp dtInicio, Timestamp dtFim) throws Exception
	{
		DadosAuxRegistros dadosAuxRegistros = new DadosAuxRegistros();
				
		BigDecimal vlrSaldoIni = BigDecimalUtil.getValueOrZero(rs_queRegI355.getBigDecimal("SALDOINICMES"));
		BigDecimal vlrCredMes = BigDecimalUtil.getValueOrZero(rs_queRegI355.getBigDecimal("CREDMES"));
		BigDecimal vlrDebMes = BigDecimalUtil.getValueOrZero(rs_queRegI355.getBigDecimal("DEBMES"));
		
		BigDecimal vlrCredito = BigDecimal.ZERO;
		BigDecimal vlrDebito = BigDecimal.ZERO;
		
		try
		{
			// When the sub-period does not start on the 1st of its month or does not end on that
			// month's last day, the month totals are replaced with queSaldoPeriodo's for the exact
			// dates. If that query returns no row, the month values stay.
			if ((TimeUtils.compareOnlyDates(parametro.getDtInicial(), dtRefInicial) != 0) || (TimeUtils.compareOnlyDates(parametro.getDtFinal(), TimeUtils.getFinalPeriodo(parametro.getDtFinal(), TimeUtils.TipoPeriodo.MES)) != 0))
			{
				queSaldoPeriodo.setNamedParameter("CODCTACTB", BigDecimalUtil.getValueOrZero(rs_queRegI355.getBigDecimal("CODCTACTB")));
				queSaldoPeriodo.setNamedParameter("CODCENCUS", BigDecimalUtil.getValueOrZero(rs_queRegI355.getBigDecimal("CODCENCUS")));
				rs_queSaldoPeriodo = queSaldoPeriodo.executeQuery();
				if (rs_queSaldoPeriodo.next())
				{
					vlrSaldoIni = BigDecimalUtil.getValueOrZero(rs_queSaldoPeriodo.getBigDecimal("SALDOINICMES"));
					vlrCredMes = BigDecimalUtil.getValueOrZero(rs_queSaldoPeriodo.getBigDecimal("CREDMES"));
					vlrDebMes = BigDecimalUtil.getValueOrZero(rs_queSaldoPeriodo.getBigDecimal("DEBMES"));
				}
			}
			
			if (BigDecimalUtil.getValueOrZero(rs_queRegI355.getBigDecimal("CODCTACTB")).compareTo(empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES")) == 0)
				dadosAuxRegistros.saldoFimMes = vlrCredMes.subtract(vlrDebMes);
			else
			{
				// Debits and credits from queResultado, read from DtInicial to the end of DtFinal,
				// are subtracted from the month totals.
				queResultado.setNamedParameter("CODEMP", parametro.getCodEmpresa());
				queResultado.setNamedParameter("DTREFINI", dtInicio);
				queResultado.setNamedParameter("DTREFFIM", dtFim);
				queResultado.setNamedParameter("DTMOVINI", parametro.getDtInicial());
				queResultado.setNamedParameter("DTMOVFIM", TimeUtils.getFinalPeriodo(parametro.getDtFinal(), TimeUtils.TipoPeriodo.DIA));
				queResultado.setNamedParameter("CODCTAZERAMENTO", empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES"));
				queResultado.setNamedParameter("CODCTACTB", BigDecimalUtil.getValueOrZero(rs_queRegI355.getBigDecimal("CODCTACTB")));
				queResultado.setNamedParameter("CODCENCUS", BigDecimalUtil.getValueOrZero(rs_queRegI355.getBigDecimal("CODCENCUS")));
				rs_queResultado = queResultado.executeQuery();
				
				while (rs_queResultado.next())
				{
					BackgroundProcess.getInstance().isCanceledProcess();
					if (DEBITO.equals(StringUtils.getNullAsEmpty(rs_queResultado.getString("TIPLANC"))))
						vlrDebito = vlrDebito.add(BigDecimalUtil.getValueOrZero(rs_queResultado.getBigDecimal("VALOR")));
					else
						vlrCredito = vlrCredito.add(BigDecimalUtil.getValueOrZero(rs_queResultado.getBigDecimal("VALOR")));
				}
								
				dadosAuxRegistros.saldoFimMes = vlrSaldoIni.add(vlrDebMes.subtract(vlrDebito)).subtract(vlrCredMes.subtract(vlrCredito));
			}
			
			if (dadosAuxRegistros.saldoFimMes.compareTo(BigDecimal.ZERO) >= 0)
				dadosAuxRegistros.indDebitoCredito = DEVEDOR;
			else
				dadosAuxRegistros.indDebitoCredito = CREDOR;
		}
		finally
		{
			JdbcUtils.closeResultSet(rs_queSaldoPeriodo);
			JdbcUtils.closeResultSet(rs_queResultado);
		}
		
		return dadosAuxRegistros;
	}

	/**
	 * Método para gerar o registro I500 e I510 (Razão Auxiliar).
	 * 
	 * @param listRegistros (a lista de registros contendo os registros solicitados pelo usuário)
	 */
	private void gerarRegistroI500(List<String> listRegistros) throws Exception
	{
		// Razão auxiliar chain for the Z book. Reads the TCBCRA config named by CODRAZAUX on the
		// current rs_queRegI012 row, then writes I500 and, when enabled, I510 and its dependents.
		// Counters, the column map and the break key are reset so each Z book starts fresh.
		this.qtdRegI510 = BigDecimal.ZERO;
		this.qtdRegI550 = BigDecimal.ZERO;
		this.qtdRegI555 = BigDecimal.ZERO;
				
		this.mapDadosConfigRazaoAuxiliar.clear();
		this.keyAnterior = "";

		try
		{
			queTCBCRA.setNamedParameter("CODRAZAUX", BigDecimalUtil.getValueOrZero(rs_queRegI012.getBigDecimal("CODRAZAUX")));
			rs_queTCBCRA = queTCBCRA.executeQuery();
			if (rs_queTCBCRA.next())
			{
				BackgroundProcess.getInstance().isCanceledProcess();
				
				this.inserirRegistroI500();

				if (registroMarcado("I510", listRegistros))
				{
					this.gerarRegistroI510(listRegistros);
					totalizarRegistro(parametro.getFormaEscrituracao(), "I510", qtdRegI510);
				}
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rs_queTCBCRA);
		}
	}

	/**
	 * Writes TAMFONTE from the config row as given, empty when null.
	 */
	private void inserirRegistroI500() throws Exception
	{
		listValuesRecord.clear();

		listValuesRecord.add("I500");
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queTCBCRA.getString("TAMFONTE")));

		insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
	}

	/**
	 * Window length in months (valor) and the TIPPERIODO code it matches (tipo).
	 */
	private enum Periodo {
		MENSAL(1, "M"), BIMESTRAL(2, "B"), TRIMESTRAL(3, "T"), SEMESTRAL(6, "S"), ANUAL(12, "A");

		private int valor;
		private String tipo;

		private Periodo(int valor, String tipo) {
			this.valor = valor;
			this.tipo = tipo;
		}

		public int getValor() {
			return valor;
		}

		public String getTipo() {
			return tipo;
		}

	}

	/**
	 * Gera registro I510
	 */
	private void gerarRegistroI510(List<String> listRegistros) throws Exception {
		// Writes one I510 per configured column and records its config under NOMECAMPO; a repeated
		// name keeps only the last config. The map is then replaced by the one
		// MapUtils.sortByValue returns for a SEQUENCIA comparator, which fixes the column order of
		// I550, I555 and the ORDER BY.
		try {
			queTCBCRAD.setNamedParameter("CODRAZAUX", BigDecimalUtil.getValueOrZero(rs_queTCBCRA.getBigDecimal("CODRAZAUX")));
			rs_queTCBCRAD = queTCBCRAD.executeQuery();
			while (rs_queTCBCRAD.next()) {
				// Verificar se processo foi cancelado pelo usuário
				BackgroundProcess.getInstance().isCanceledProcess();

				inserirRegistroI510();
				mapDadosConfigRazaoAuxiliar.put(rs_queTCBCRAD.getString("NOMECAMPO"), getDetalheConfigRazaoAuxiliar(rs_queTCBCRAD));
			}

			mapDadosConfigRazaoAuxiliar = MapUtils.sortByValue(mapDadosConfigRazaoAuxiliar, new Comparator<DetalheConfigRazaoAuxiliarBean>() {
				@Override
				public int compare(DetalheConfigRazaoAuxiliarBean o1, DetalheConfigRazaoAuxiliarBean o2) {
					return o1.getSequencia().compareTo(o2.getSequencia());
				}
			});

			if (registroMarcado("I550", listRegistros)) {
				gerarRegistroI550(listRegistros);
				// Atualiza totalizador do registro I550
				totalizarRegistro(parametro.getFormaEscrituracao(), "I550", qtdRegI550);
			}

		} finally {
			JdbcUtils.closeResultSet(rs_queTCBCRAD);
		}
	}

	/*
	 * Armazena registro I510
	 */
	private void inserirRegistroI510() throws Exception {
		// QTDCASADEC is empty when null; size and width are written as 0 when null.
		listValuesRecord.clear();
		listValuesRecord.add("I510");
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queTCBCRAD.getString("NOMECAMPO")));
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queTCBCRAD.getString("DESCRCAMPO")));
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queTCBCRAD.getString("TIPOCAMPO")));
		listValuesRecord.add(BigDecimalUtil.getValueOrZero(rs_queTCBCRAD.getBigDecimal("TAMCAMPO")).toString());
		listValuesRecord.add(rs_queTCBCRAD.getBigDecimal("QTDCASADEC") == null ? "" : rs_queTCBCRAD.getBigDecimal("QTDCASADEC").toString());
		listValuesRecord.add(BigDecimalUtil.getValueOrZero(rs_queTCBCRAD.getBigDecimal("LARGCAMPO")).toString());

		insereLinhaLocal(listValuesRecord, this.parametro.getFormaEscrituracao());
		qtdRegI510 = qtdRegI510.add(BigDecimal.ONE);
	}

	/**
	 * Gera registro I550
	 */
	private void gerarRegistroI550(List<String> listRegistros) throws Exception {
		// Runs the user SQL stored in CMDSQL with the getOrderBy clause appended; named parameters
		// are bound only when the text mentions them. Does nothing when CMDSQL is empty. The
		// statement is built for this call only.
		if (StringUtils.isEmpty(rs_queTCBCRA.getString("CMDSQL"))) {
			return;
		}

		NativeSql sql = null;
		ResultSet rset = null;
		final String orderBy = getOrderBy();

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql(rs_queTCBCRA.getString("CMDSQL").trim());

			if (StringUtils.isNotEmpty(orderBy)) {
				sql.appendSql(orderBy);
			}

			if (rs_queTCBCRA.getString("CMDSQL").contains(":CODEMP")) {
				sql.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			}
			if (rs_queTCBCRA.getString("CMDSQL").contains(":DTINI")) {
				sql.setNamedParameter("DTINI", parametro.getDtInicial());
			}
			if (rs_queTCBCRA.getString("CMDSQL").contains(":DTFIM")) {
				sql.setNamedParameter("DTFIM", parametro.getDtFinal());
			}
			if (rs_queTCBCRA.getString("CMDSQL").contains(":CODCTACTB")) {
				// CODCTACTB comes from the I012 row that triggered this Z book.
				sql.setNamedParameter("CODCTACTB", BigDecimalUtil.getValueOrZero(rs_queRegI012.getBigDecimal("CODCTACTB")));
			}

			rset = sql.executeQuery();

			boolean isPrimeiraVez = true;

			while (rset.next()) {
				if (isPrimeiraVez) {
					// The structure is checked on the first row only. An empty result skips the
					// check and writes no I550.
					validarEstrutura(rset);
					isPrimeiraVez = false;
				}

				inserirRegistroI550(listRegistros, rset);
				qtdRegI550 = qtdRegI550.add(BigDecimal.ONE);
			}

			// Gerar registro I555
			if (!isPrimeiraVez && registroMarcado("I555", listRegistros)) {
				// The closing I555 carries the totals since the last break and is written only
				// when at least one row was read.
				gerarRegistroI555(false);
			}

			if (registroMarcado("I555", listRegistros)) {
				totalizarRegistro(parametro.getFormaEscrituracao(), "I555", qtdRegI555);
			}

		} catch (Exception e) {
			// Exceptions that carry a cause, such as the validation errors built with a Throwable,
			// keep their message. Any other exception becomes a generic message naming CODRAZAUX.
			String msgErro = resolveMsgErro(e);
			throw new Exception(msgErro);
		} finally {
			JdbcUtils.closeResultSet(rset);
			// This query is created per call, so it is released here rather than in
			// closeNativeSql.
			NativeSql.releaseResources(sql);
		}
	}

	/*
	 * Armazena registro I550
	 */
	private void inserirRegistroI550(List<String> listRegistros, ResultSet rset) throws Exception {
		// Writes the row's columns in SEQUENCIA order. T columns are added to their running total
		// and kept as the current value. The break key joins the PARTQUEBRA values with "-".
		// Example with one T column: keys A, A, B with values 10, 20, 5. At the B row the total is
		// already 35, so the I555 before it shows 35 − 5 = 30 and the total restarts at 5; the
		// closing I555 shows 5.
		String keyCorrente = "";
		BigDecimal valor = BigDecimal.ZERO;

		listValuesRecord.clear();
		listValuesRecord.add("I550");

		for (Map.Entry<String, DetalheConfigRazaoAuxiliarBean> reg : mapDadosConfigRazaoAuxiliar.entrySet()) {
			if (TOTALIZA.equals(reg.getValue().getTotalizacao())) {
				try {
					valor = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(reg.getKey()));
				} catch (SQLException e) {
					// A non-numeric T column fails with a cause attached, so resolveMsgErro keeps
					// this message.
					throw new Exception("O campo " + reg.getKey() + " encontrado na instrução SQL não é do tipo numérico, portanto não é possível totalizá-lo. Verifique o Cód. Razão Auxiliar: " + rs_queRegI012.getBigDecimal("CODRAZAUX"), new Throwable("ColunaNaoNumerica"));
				}

				reg.getValue().setValorTotal(reg.getValue().getValorTotal().add(valor));
				reg.getValue().setValorCorrente(valor);

				// Adicionar valor totalizado no arquivo, caso seja uma coluna totalizável
				listValuesRecord.add(BigDecimalUtil.toCurrency(valor).replace(".", ""));
			} else {
				listValuesRecord.add(StringUtils.getNullAsEmpty(rset.getString(reg.getKey())).replace(".", ""));
			}

			// Definir parte do registro que será usada como chave na quebra
			if (reg.getValue().isPartQuebra()) {
				if (StringUtils.isEmpty(keyCorrente)) {
					keyCorrente = keyCorrente + rset.getString(reg.getKey());
				} else {
					keyCorrente = keyCorrente + "-" + rset.getString(reg.getKey());
				}
			}
		}

		// No break is checked on the first row (keyAnterior empty) or when no column belongs to
		// the key.
		if (StringUtils.isNotEmpty(keyAnterior) && !keyAnterior.equals(keyCorrente)) {
			// Quebrou + gerar registro I555
			if (registroMarcado("I555", listRegistros)) {
				gerarRegistroI555(true);
			}
		}

		// The subtotal has to come before this row, so the row is written only after the break
		// check.
		insereLinhaLocal(listValuesRecord, this.parametro.getFormaEscrituracao());
		keyAnterior = keyCorrente;
	}

	/**
	 * Gera registro I555
	 */
	private void gerarRegistroI555(boolean isQuebra) throws Exception {
		// With isQuebra true, writes the subtotal of every row before the current one and restarts
		// the total at the current value; with false, writes the running total as it is. Character
		// columns get their default text or TOTAL, and other non-total columns are empty. It uses
		// its own list because listValuesRecord holds the I550 row being built.
		List<String> listAux = new ArrayList<String>();
		listAux.add("I555");

		for (Map.Entry<String, DetalheConfigRazaoAuxiliarBean> reg : mapDadosConfigRazaoAuxiliar.entrySet()) {

			if (TOTALIZA.equals(reg.getValue().getTotalizacao())) {
				BigDecimal value = BigDecimal.ZERO;

				if (isQuebra) {
					value = reg.getValue().getValorTotal().subtract(reg.getValue().getValorCorrente());
					listAux.add(BigDecimalUtil.toCurrency(value).replace(".", ""));
					reg.getValue().setValorTotal(reg.getValue().getValorCorrente());
				} else {
					value = reg.getValue().getValorTotal();
					listAux.add(BigDecimalUtil.toCurrency(value).replace(".", ""));
				}

			} else if (CARACTER.equals(reg.getValue().getTipoCampo())) {
				// Adicionar campo na coluna "TOTAL" ou no valor padrão definido no cadastro
				listAux.add(StringUtils.isEmpty(reg.getValue().getValorDefault()) ? "TOTAL" : reg.getValue().getValorDefault());
			} else {
				listAux.add("");
			}
		}

		insereLinhaLocal(listAux, this.parametro.getFormaEscrituracao());
		qtdRegI555 = qtdRegI555.add(BigDecimal.ONE);
	}

	/**
	 * Gera registro J001
	 */
	private void gerarRegistroJ001(List<String> listRegistros) throws Exception {
		// IND_DAD is "0" when block-J counts from J005 upward, plus those from J900 upward, are
		// registered. Otherwise it is "1", unless J900 and J930 are both enabled and the J930
		// query returns no rows, which sets "0".
		listValuesRecord.clear();
		String ind_dad = "";

		BigDecimal totalRegistro = totalizarIndDad(this.parametro.getFormaEscrituracao(), "J", "J005");
		totalRegistro = totalRegistro.add(totalizarIndDad(this.parametro.getFormaEscrituracao(), "J", "J900"));

		if (totalRegistro.compareTo(BigDecimal.ZERO) > 0) {
			ind_dad = "0";
		} else {
			// Nenhum registro em ECD foi gerado, derivando o IND_DAD: 0 ou 1

			ind_dad = "1";

			// Descobrir se empresa teve alguma movimentação no J900 que não tenha gerado
			// J930 na ECD
			if (registroMarcado("J900", listRegistros) && registroMarcado("J930", listRegistros)) {
				try {
					rs_queRegJ930 = abreQueRegJ930();

					if (!rs_queRegJ930.next()) {
						ind_dad = "0";
					}
				} finally {
					JdbcUtils.closeResultSet(rs_queRegJ930);
				}
			}
		}

		listValuesRecord.add("J001");
		listValuesRecord.add(ind_dad);

		insereLinhaLocal(listValuesRecord, this.parametro.getFormaEscrituracao());
		totalizarRegistro(parametro.getFormaEscrituracao(), "J001", BigDecimal.ONE);

		// Stops the other block-J paths from writing a second J001.
		gerouRegistroJ001 = true;
	}

	/**
	 * Processa os registros J005
	 */
	private void processarRegistroJ005(List<String> listRegistros) throws Exception {
		// Non-annual companies get one J005 per TIPPERIODO window; annual ones get a single J005
		// for the sub-period.
		final String tipoPeriodo = empresaContabilidadeVO.asString("TIPPERIODO");

		if (!getPeriodo(tipoPeriodo).getTipo().equals(Periodo.ANUAL.getTipo())) {
			processarPeriodo(false, listRegistros, getPeriodo(tipoPeriodo));
		} else {
			gerarRegistroJ005(this.parametro.getDtInicial(), this.parametro.getDtFinal(), listRegistros);
		}
	}

	/**
	 * Gera registro J005
	 */
	private void gerarRegistroJ005(Timestamp dtInicio, Timestamp dtFinal, List<String> listRegistros) throws Exception {
		// Windows outside the sub-period are dropped. When a special-situation row falls in the
		// window, the window is clipped to the sub-period at both ends. Otherwise a window ending
		// after DtFinal is dropped, and the window's start is kept as it is.
		Timestamp dtFim;
		Timestamp dtIni = dtInicio;

		if ((TimeUtils.compareOnlyDates(dtInicio, this.parametro.getDtFinal()) > 0) || (TimeUtils.compareOnlyDates(dtFinal, this.parametro.getDtInicial()) < 0)) {
			return;
		}

		try {
			queTCBISE.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
			queTCBISE.setNamedParameter("DTINI", dtInicio);
			queTCBISE.setNamedParameter("DTFIM", dtFinal);
			rs_queTCBISE = queTCBISE.executeQuery();

			if (rs_queTCBISE.next()) {
				if (TimeUtils.compareOnlyDates(dtFinal, this.parametro.getDtFinal()) > 0) {
					dtFim = this.parametro.getDtFinal();
				} else {
					dtFim = dtFinal;
				}

				if (TimeUtils.compareOnlyDates(dtInicio, this.parametro.getDtInicial()) < 0) {
					dtIni = this.parametro.getDtInicial();
				}
			} else {
				if (TimeUtils.compareOnlyDates(dtFinal, this.parametro.getDtFinal()) <= 0) {
					dtFim = dtFinal;
				} else {
					return;
				}
			}

		} finally {
			JdbcUtils.closeResultSet(rs_queTCBISE);
		}

		// Atualiza totalizador do registro J005
		totalizarRegistro(parametro.getFormaEscrituracao(), "J005", BigDecimal.ONE);

		// J005 is counted before J001 is written, so J001's indicator sees it.
		if (!gerouRegistroJ001) {
			gerarRegistroJ001(listRegistros);
		}

		// The window's J100, J150, J200 and J210 lines follow its J005, all bounded by the clipped
		// dates.
		inserirRegistroJ005(dtIni, dtFim);

		if (registroMarcado("J100", listRegistros)) {
			gerarRegistroJ100(dtIni, dtFim);
		}
		if (registroMarcado("J150", listRegistros)) {
			gerarRegistroJ150(dtIni, dtFim);
		}
		if (registroMarcado("J200", listRegistros)) {
			gerarRegistroJ200();
		}
		if (registroMarcado("J210", listRegistros)) {
			gerarRegistroJ210(dtIni, dtFim);
		}
	}

	/**
	 * Armazena registro J005
	 */
	private void inserirRegistroJ005(Timestamp dtIni, Timestamp dtFim) throws Exception {
		// IND_DEM is 1 with an empty header when EMPCONSOLIDA is "N". Any other value, null
		// included, gives 2 with CABDEM.
		listValuesRecord.clear();
		String ind_dem = "1";
		String cab_dem = "";

		if (!"N".equals(empresaContabilidadeVO.asString("EMPCONSOLIDA"))) {
			ind_dem = "2";
			cab_dem = StringUtils.getNullAsEmpty(empresaContabilidadeVO.asString("CABDEM"));
		}

		listValuesRecord.add("J005");
		listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(dtIni));
		listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(dtFim));
		listValuesRecord.add(ind_dem);
		listValuesRecord.add(cab_dem);

		insereLinhaLocal(listValuesRecord, this.parametro.getFormaEscrituracao());
	}

	/**
	 * Gera registro J800
	 */
	private void gerarRegistroJ800() throws Exception {
		// Streams each listed file into the current file unchanged, framed by |J800| and |J800FIM|
		// and a CRLF. From layout 5, TIPODOC, DESCRICAO and an empty field follow the opening tag.
		// The caller's next() has already moved the cursor, so it is rewound first.
		final String filePath = SWRepositoryUtils.getBaseFolder() + PATH_DEFAULT_J800 + this.parametro.getCodEmpresa().toString();
		qtdRegJ800 = BigDecimal.ZERO;
		rs_queRegJ800.beforeFirst();

		while (rs_queRegJ800.next()) {
			BufferedReader reader = null;
			String result = "";
			String linha;

			// insereLinhaTXTSemQuebra adds no line ending, so everything up to J800FIM forms a
			// single record.
			insereLinhaTXTSemQuebra("|J800|");

			if (Integer.parseInt(this.parametro.getVersaoLayout()) >= VERSAO_LAYOUT_5) {
				insereLinhaTXTSemQuebra(rs_queRegJ800.getString("TIPODOC").concat("|"));
				insereLinhaTXTSemQuebra(rs_queRegJ800.getString("DESCRICAO").concat("|"));
				insereLinhaTXTSemQuebra("|");
			}

			try {
				reader = new BufferedReader(new FileReader(new File(filePath, rs_queRegJ800.getString("NOMEARQUIVOSKW"))));

				while ((linha = reader.readLine()) != null) {
					// Each line after the first non-empty one is prefixed with CRLF, so the
					// content ends with no trailing break before |J800FIM|.
					result = (StringUtils.isEmpty(result) ? "" : "\r\n") + linha;
					insereLinhaTXTSemQuebra(result);
				}
			} catch (Exception e) {
				// Any read failure, including a missing file, is replaced by a message showing the
				// full path.
				throw new Exception("Não foi possível carregar o arquivo RTF do Repositório de Arquivos.\nPath: " + filePath + File.separator + rs_queRegJ800.getString("NOMEARQUIVOSKW"));
			} finally {
				if (reader != null) {
					reader.close();
				}
			}

			insereLinhaTXTSemQuebra("|J800FIM|\r\n");
			qtdRegJ800 = qtdRegJ800.add(BigDecimal.ONE);
		}
	}

	/**
	 * Gera registro J100
	 */
	private void gerarRegistroJ100(Timestamp dtIni, Timestamp dtFim) throws Exception {
		// Whole-month windows use balances by reference month. Partial windows use the P query,
		// which also takes movement dates up to the end of dtFim's day.
		if (TimeUtils.compareOnlyDates(dtIni, TimeUtils.getInicioPeriodo(dtIni, TimeUtils.TipoPeriodo.MES)) == 0 && TimeUtils.compareOnlyDates(dtFim, TimeUtils.getFinalPeriodo(dtFim, TimeUtils.TipoPeriodo.MES)) == 0) {
			this.queRegJ100.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
			this.queRegJ100.setNamedParameter("CODEMPPLACTA", this.empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
			this.queRegJ100.setNamedParameter("DTREFINI", TimeUtils.getInicioPeriodo(dtIni, TimeUtils.TipoPeriodo.MES));
			this.queRegJ100.setNamedParameter("DTREFFIM", TimeUtils.getInicioPeriodo(dtFim, TimeUtils.TipoPeriodo.MES));

			inserirRegistroJ100(queRegJ100);
		} else {
			queRegJ100P.setNamedParameter("DTMOVINI", dtIni);
			queRegJ100P.setNamedParameter("DTMOVFIM", TimeUtils.getFinalPeriodo(dtFim, TimeUtils.TipoPeriodo.DIA));
			queRegJ100P.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
			queRegJ100P.setNamedParameter("CODEMPPLACTA", this.empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
			queRegJ100P.setNamedParameter("DTREFINI", TimeUtils.getInicioPeriodo(dtIni, TimeUtils.TipoPeriodo.MES));
			queRegJ100P.setNamedParameter("DTREFFIM", TimeUtils.getInicioPeriodo(dtFim, TimeUtils.TipoPeriodo.MES));

			inserirRegistroJ100(queRegJ100P);
		}
	}

	/**
	 * Armazena registro J100
	 */
	private void inserirRegistroJ100(NativeSql queRegJ100) throws Exception {
		// Shared by both J100 queries; the parameter hides the field of the same name. SALDO and
		// INICIO are written as absolute values with D for zero or positive and C for negative.
		// From layout 6 an empty trailing field is added.
		BigDecimal qtdRegJ100 = BigDecimal.ZERO;

		try {
			rs_queRegJ100 = queRegJ100.executeQuery();

			while (rs_queRegJ100.next()) {
				// Verificar se processo foi cancelado pelo usuário
				BackgroundProcess.getInstance().isCanceledProcess();

				// With the only-with-balance option, rows whose SALDO and INICIO are both zero are
				// dropped.
				if (this.parametro.isGerarJ100J150J200SomenteComSaldo() && (BigDecimalUtil.getValueOrZero(rs_queRegJ100.getBigDecimal("SALDO")).compareTo(BigDecimal.ZERO)) == 0 && (BigDecimalUtil.getValueOrZero(rs_queRegJ100.getBigDecimal("INICIO")).compareTo(BigDecimal.ZERO) == 0)) {
					continue;
				}

				listValuesRecord.clear();
				listValuesRecord.add("J100");
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ100.getString("CODDMT")).trim());
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ100.getString("GRAU")));
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ100.getString("INDGRUBAL")));
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ100.getString("DESCRDMT")).trim());
				listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rs_queRegJ100.getBigDecimal("SALDO"))));
				listValuesRecord.add((BigDecimalUtil.getValueOrZero(rs_queRegJ100.getBigDecimal("SALDO")).compareTo(BigDecimal.ZERO)) >= 0 ? DEVEDOR : CREDOR);
				listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rs_queRegJ100.getBigDecimal("INICIO"))));
				listValuesRecord.add((BigDecimalUtil.getValueOrZero(rs_queRegJ100.getBigDecimal("INICIO")).compareTo(BigDecimal.ZERO)) >= 0 ? DEVEDOR : CREDOR);

				if (Integer.parseInt(this.parametro.getVersaoLayout()) >= VERSAO_LAYOUT_6) {
					listValuesRecord.add("");
				}

				insereLinhaLocal(listValuesRecord, this.parametro.getFormaEscrituracao());
				qtdRegJ100 = qtdRegJ100.add(BigDecimal.ONE);
			}

			// Atualiza totalizador do registro J100
			totalizarRegistro(this.parametro.getFormaEscrituracao(), "J100", qtdRegJ100);
		} finally {
			JdbcUtils.closeResultSet(rs_queRegJ100);
		}
	}

	/**
	 * dtFimAnt is the end of the day before dtIniMes, and dtIniAnt is the first of the month
	 * qtdMeses − 1 months before that, so the previous window spans the same number of months.
	 * Example: a window over three whole months compares with the three months just before it.
	 */
	private void gerarRegistroJ150(Timestamp dtIni, Timestamp dtFim) throws Exception {
		Timestamp dtIniMes = TimeUtils.getInicioPeriodo(dtIni, TimeUtils.TipoPeriodo.MES);
		int qtdMeses = getQtdMeses(dtIni, dtFim);

		Timestamp dtFimAnt = TimeUtils
				.getFinalPeriodo(new Timestamp(TimeUtils.add(dtIniMes.getTime(), -1, Calendar.DAY_OF_MONTH)), TimeUtils.TipoPeriodo.DIA);
		Timestamp dtIniAnt = TimeUtils.getInicioPeriodo(new Timestamp(TimeUtils.add(dtFimAnt.getTime(), (qtdMeses - 1) * -1, Calendar.MONTH)),
				TimeUtils.TipoPeriodo.MES);

		try {
			queRegJ150.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
			rs_queRegJ150 = queRegJ150.executeQuery();

			// Created on each call because the SQL text depends on whether the window covers whole
			// months.
			queSaldoJ150 = new NativeSql(jdbc);
			queSaldoJ150.setReuseStatements(true);
			queSaldoJ150Ant = new NativeSql(jdbc);
			queSaldoJ150Ant.setReuseStatements(true);

			boolean queSaldoJ150AntUsaDtMov = false;
			if ((TimeUtils.compareOnlyDates(dtIni, dtIniMes) == 0)
					&& (TimeUtils.compareOnlyDates(dtFim, TimeUtils.getFinalPeriodo(dtFim, TimeUtils.TipoPeriodo.MES)) == 0)) {
				queSaldoJ150.loadSql(LoaderECD.class,"queSaldoJ150.sql");
				queSaldoJ150Ant.loadSql(LoaderECD.class,"queSaldoJ150.sql");
				queSaldoJ150.setNamedParameter("CODEMP", parametro.getCodEmpresa());
				queSaldoJ150.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
				queSaldoJ150.setNamedParameter("DTREFINI", dtIniMes);
				queSaldoJ150.setNamedParameter("DTREFFIM", TimeUtils.getInicioPeriodo(dtFim, TimeUtils.TipoPeriodo.MES));
				queSaldoJ150Ant.setNamedParameter("CODEMP", parametro.getCodEmpresa());
				queSaldoJ150Ant.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
				queSaldoJ150Ant.setNamedParameter("DTREFINI", dtIniAnt);
				queSaldoJ150Ant.setNamedParameter("DTREFFIM", dtFimAnt);
			} else {
				queSaldoJ150.loadSql(LoaderECD.class,"queSaldoJ150P.sql");
				queSaldoJ150Ant.loadSql(LoaderECD.class,"queSaldoJ150P.sql");
				queSaldoJ150.setNamedParameter("DTMOVINI", dtIni);
				queSaldoJ150.setNamedParameter("DTMOVFIM", TimeUtils.getFinalPeriodo(dtFim, TimeUtils.TipoPeriodo.DIA));
				queSaldoJ150.setNamedParameter("CODEMP", parametro.getCodEmpresa());
				queSaldoJ150.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
				queSaldoJ150.setNamedParameter("DTREFINI", dtIniMes);
				queSaldoJ150.setNamedParameter("DTREFFIM", TimeUtils.getInicioPeriodo(dtFim, TimeUtils.TipoPeriodo.MES));
				queSaldoJ150Ant.setNamedParameter("DTMOVINI", dtIniAnt);
				queSaldoJ150Ant.setNamedParameter("DTMOVFIM", dtFimAnt);
				queSaldoJ150Ant.setNamedParameter("CODEMP", parametro.getCodEmpresa());
				queSaldoJ150Ant.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
				queSaldoJ150Ant.setNamedParameter("DTREFINI", dtIniAnt);
				queSaldoJ150Ant.setNamedParameter("DTREFFIM", dtFimAnt);
				queSaldoJ150AntUsaDtMov = true;
			}
			BigDecimal qtdRegJ150 = BigDecimal.ZERO;
			BigDecimal valor = BigDecimal.ZERO;
			BigDecimal vlrAcumulado = BigDecimal.ZERO;
			BigDecimal vlrAcumuladoAnt = BigDecimal.ZERO;
			BigDecimal vlrSaldoFinal = BigDecimal.ZERO;
			String ind_dc = "";
			String indicadorSituacao = "";

			while (rs_queRegJ150.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				// SITUACAO "A" rows take their own balances; other rows report the accumulated
				// analytic balances read before them.
				if ("A".equals(rs_queRegJ150.getString("SITUACAO"))) {
					try {
						queSaldoJ150.setNamedParameter("CODDMT", StringUtils.getNullAsEmpty(rs_queRegJ150.getString("CODDMT")).trim());
						rs_queSaldoJ150 = queSaldoJ150.executeQuery();

						// No balance row means a zero balance, not the previous row's values.
						valor = BigDecimal.ZERO;
						ind_dc = "S".equals(rs_queRegJ150.getString("ANALITICO")) ? "D" : "N";
						if (rs_queSaldoJ150.next()) {
							DadosAuxRegistros dadosAuxRegistros = processarQueSaldoJ150(dtIniMes,
									TimeUtils.getInicioPeriodo(dtFim, TimeUtils.TipoPeriodo.MES));
							valor = dadosAuxRegistros.saldoFimMes.abs();

							if ("S".equals(rs_queRegJ150.getString("ANALITICO"))) {
								// The accumulators are never reset in this loop. Example: analytic
								// balances 300 and −500 add −300 and +500, so a later non-A row
								// reports 200 with P.
								vlrAcumulado = vlrAcumulado.add(dadosAuxRegistros.saldoFimMes.multiply(BigDecimal.valueOf(-1)));
								if (dadosAuxRegistros.saldoFimMes.compareTo(BigDecimal.ZERO) >= 0) {
									ind_dc = "D";
								} else {
									ind_dc = "R";
								}
							} else {
								if (dadosAuxRegistros.saldoFimMes.compareTo(BigDecimal.ZERO) >= 0) {
									ind_dc = "N";
								} else {
									ind_dc = "P";
								}
							}
						}

					} finally {
						JdbcUtils.closeResultSet(rs_queSaldoJ150);
					}

					// The previous-period balance is read only when the window starts on the 1st
					// of its month; otherwise it is 0 with D.
					if (!(TimeUtils.compareOnlyDates(dtIni, dtIniMes) == 0)) {
						vlrSaldoFinal = BigDecimal.ZERO;
						indicadorSituacao = "D";
					} else {
						try {
							queSaldoJ150Ant.setNamedParameter("CODDMT", StringUtils.getNullAsEmpty(rs_queRegJ150.getString("CODDMT")).trim());
							rs_queSaldoJ150Ant = queSaldoJ150Ant.executeQuery();

							// No previous-window row means a zero previous balance, not the previous row's.
							vlrSaldoFinal = BigDecimal.ZERO;
							indicadorSituacao = "S".equals(rs_queRegJ150.getString("ANALITICO")) ? "D" : "N";
							if (rs_queSaldoJ150Ant.next()) {
								DadosAuxRegistros dadosAuxRegistros = processarQueSaldoJ150Ant(dtIniAnt, dtFimAnt, queSaldoJ150AntUsaDtMov);
								vlrSaldoFinal = dadosAuxRegistros.saldoFimMes.abs();

								if ("S".equals(rs_queRegJ150.getString("ANALITICO"))) {
									vlrAcumuladoAnt = vlrAcumuladoAnt.add(dadosAuxRegistros.saldoFimMes.multiply(BigDecimal.valueOf(-1)));
									if (dadosAuxRegistros.saldoFimMes.compareTo(BigDecimal.ZERO) >= 0) {
										indicadorSituacao = "D";
									} else {
										indicadorSituacao = "R";
									}
								} else {
									if (dadosAuxRegistros.saldoFimMes.compareTo(BigDecimal.ZERO) >= 0) {
										indicadorSituacao = "N";
									} else {
										indicadorSituacao = "P";
									}
								}
							}

						} finally {
							JdbcUtils.closeResultSet(rs_queSaldoJ150Ant);
						}
					}
				} else {
					// A negative accumulated sum gives N, otherwise P; the previous-period side
					// follows the same rule.
					valor = vlrAcumulado.abs();

					if (vlrAcumulado.compareTo(BigDecimal.ZERO) < 0) {
						ind_dc = "N";
					} else {
						ind_dc = "P";
					}

					if (vlrAcumuladoAnt.compareTo(BigDecimal.ZERO) < 0) {
						indicadorSituacao = "N";
					} else {
						indicadorSituacao = "P";
					}

					vlrSaldoFinal = vlrAcumuladoAnt.abs();
				}
				// With the only-with-balance option, rows where both values are zero are dropped.
				if (parametro.isGerarJ100J150J200SomenteComSaldo() && (valor.compareTo(BigDecimal.ZERO) == 0) && (vlrSaldoFinal.compareTo(BigDecimal.ZERO) == 0)) {
					continue;
				}
				inserirRegistroJ150(valor, vlrSaldoFinal, ind_dc, indicadorSituacao);
				qtdRegJ150 = qtdRegJ150.add(BigDecimal.ONE);
			}
			totalizarRegistro(parametro.getFormaEscrituracao(), "J150", qtdRegJ150);
		} finally {
			JdbcUtils.closeResultSet(rs_queRegJ150);
			NativeSql.releaseResources(queSaldoJ150);
			NativeSql.releaseResources(queSaldoJ150Ant);
		}
	}

	/**
	 * Balance of the current J150 line over every account linked to its CODDMT. Month values come
	 * from rs_queSaldoJ150, and each account's result entries in queResultJ150, from DtInicial to
	 * the end of DtFinal, are subtracted. The formula is the same as in processarQueRegI355.
	 */
	private DadosAuxRegistros processarQueSaldoJ150(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		DadosAuxRegistros dadosAuxRegistros = new DadosAuxRegistros();

		BigDecimal vlrSaldoIni = BigDecimalUtil.getValueOrZero(rs_queSaldoJ150.getBigDecimal("SALDOINICMES"));
		BigDecimal vlrCredMes = BigDecimalUtil.getValueOrZero(rs_queSaldoJ150.getBigDecimal("CREDMES"));
		BigDecimal vlrDebMes = BigDecimalUtil.getValueOrZero(rs_queSaldoJ150.getBigDecimal("DEBMES"));

		BigDecimal vlrDebito = BigDecimal.ZERO;
		BigDecimal vlrCredito = BigDecimal.ZERO;

		try {
			queContas.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
			queContas.setNamedParameter("CODDMT", StringUtils.getNullAsEmpty(rs_queRegJ150.getString("CODDMT")).trim());
			rs_queContas = queContas.executeQuery();

			while (rs_queContas.next()) {
				try {

					queResultJ150.setNamedParameter("CODEMP", parametro.getCodEmpresa());
					queResultJ150.setNamedParameter("DTREFINI", dtInicio);
					queResultJ150.setNamedParameter("DTREFFIM", dtFim);
					queResultJ150.setNamedParameter("DTMOVINI", parametro.getDtInicial());
					queResultJ150.setNamedParameter("DTMOVFIM", TimeUtils.getFinalPeriodo(parametro.getDtFinal(), TimeUtils.TipoPeriodo.DIA));
					queResultJ150.setNamedParameter("CODCTAZERAMENTO", empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES"));
					queResultJ150.setNamedParameter("CODCTACTB", BigDecimalUtil.getValueOrZero(rs_queContas.getBigDecimal("CODCTACTB")));
					rs_queResultJ150 = queResultJ150.executeQuery();

					while (rs_queResultJ150.next()) {
						if (DEBITO.equals(StringUtils.getNullAsEmpty(rs_queResultJ150.getString("TIPLANC")))) {
							// Se for um debito
							vlrDebito = vlrDebito.add(BigDecimalUtil.getValueOrZero(rs_queResultJ150.getBigDecimal("VALOR")));
						} else {
							// Se for um credito
							vlrCredito = vlrCredito.add(BigDecimalUtil.getValueOrZero(rs_queResultJ150.getBigDecimal("VALOR")));
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rs_queResultJ150);
				}
			}
			dadosAuxRegistros.saldoFimMes = vlrSaldoIni.add(vlrDebMes.subtract(vlrDebito)).subtract((vlrCredMes.subtract(vlrCredito)));
		} finally {
			JdbcUtils.closeResultSet(rs_queContas);
		}

		return dadosAuxRegistros;
	}

	/**
	 * Same calculation as processarQueSaldoJ150 for the previous window, reading
	 * rs_queSaldoJ150Ant. Movements start at dtInicio and end at dtFim for partial windows, or at
	 * the end of dtFim's month for whole-month windows.
	 */
	private DadosAuxRegistros processarQueSaldoJ150Ant(Timestamp dtInicio, Timestamp dtFim, boolean queSaldoJ150AntUsaDtMov) throws Exception {
		DadosAuxRegistros dadosAuxRegistros = new DadosAuxRegistros();

		BigDecimal vlrSaldoIni = BigDecimalUtil.getValueOrZero(rs_queSaldoJ150Ant.getBigDecimal("SALDOINICMES"));
		BigDecimal vlrCredMes = BigDecimalUtil.getValueOrZero(rs_queSaldoJ150Ant.getBigDecimal("CREDMES"));
		BigDecimal vlrDebMes = BigDecimalUtil.getValueOrZero(rs_queSaldoJ150Ant.getBigDecimal("DEBMES"));

		BigDecimal vlrDebito = BigDecimal.ZERO;
		BigDecimal vlrCredito = BigDecimal.ZERO;

		try {
			queContas.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
			queContas.setNamedParameter("CODDMT", StringUtils.getNullAsEmpty(rs_queRegJ150.getString("CODDMT")).trim());
			rs_queContas = queContas.executeQuery();

			while (rs_queContas.next()) {
				try {
					queResultJ150.setNamedParameter("CODEMP", parametro.getCodEmpresa());
					queResultJ150.setNamedParameter("DTREFINI", dtInicio);
					queResultJ150.setNamedParameter("DTREFFIM", dtFim);
					queResultJ150.setNamedParameter("DTMOVINI", dtInicio);
					if (queSaldoJ150AntUsaDtMov) {
						queResultJ150.setNamedParameter("DTMOVFIM", dtFim);
					} else {
						queResultJ150.setNamedParameter("DTMOVFIM",
								TimeUtils.getFinalPeriodo(TimeUtils.getFinalPeriodo(dtFim, TimeUtils.TipoPeriodo.MES), TimeUtils.TipoPeriodo.DIA));
					}
					queResultJ150.setNamedParameter("CODCTAZERAMENTO", empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES"));
					queResultJ150.setNamedParameter("CODCTACTB", BigDecimalUtil.getValueOrZero(rs_queContas.getBigDecimal("CODCTACTB")));
					rs_queResultJ150 = queResultJ150.executeQuery();

					while (rs_queResultJ150.next()) {
						if (DEBITO.equals(StringUtils.getNullAsEmpty(rs_queResultJ150.getString("TIPLANC")))) {
							// Se for um debito
							vlrDebito = vlrDebito.add(BigDecimalUtil.getValueOrZero(rs_queResultJ150.getBigDecimal("VALOR")));
						} else {
							// Se for um credito
							vlrCredito = vlrCredito.add(BigDecimalUtil.getValueOrZero(rs_queResultJ150.getBigDecimal("VALOR")));
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rs_queResultJ150);
				}
			}
			dadosAuxRegistros.saldoFimMes = vlrSaldoIni.add(vlrDebMes.subtract(vlrDebito)).subtract((vlrCredMes.subtract(vlrCredito)));
		} finally {
			JdbcUtils.closeResultSet(rs_queContas);
		}


		return dadosAuxRegistros;
	}

	/**
	 * Writes both values as absolute amounts with their indicators; layout 6 adds an empty
	 * trailing field.
	 */
	private void inserirRegistroJ150(BigDecimal valor, BigDecimal vlrSaldoFinal, String ind_dc, String indicadorSituacao) throws Exception {
		listValuesRecord.clear();
		listValuesRecord.add("J150");
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ150.getString("CODDMT")).trim());
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ150.getString("GRAU")));
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ150.getString("DESCRDMT")).trim());
		listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(valor)));
		listValuesRecord.add(ind_dc);
		listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(vlrSaldoFinal)));
		listValuesRecord.add(indicadorSituacao);

		if (Integer.parseInt(parametro.getVersaoLayout()) >= VERSAO_LAYOUT_6)
			listValuesRecord.add("");

		insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
	}

	/**
	 * Procedimento para inserir os registros J200 no arquivo temporário.
	 * 
	 * @throws Exception
	 */
	private void gerarRegistroJ200() throws Exception {
		// Lists every fact code of the plan; the list is not restricted to the window.
		BigDecimal qtdRegJ200 = BigDecimal.ZERO;

		try {
			queRegJ200.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
			rs_queRegJ200 = queRegJ200.executeQuery();

			while (rs_queRegJ200.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				listValuesRecord.clear();
				listValuesRecord.add("J200");
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ200.getString("CODFATOCONTB")));
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ200.getString("DESCFATCONTB")));

				insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
				qtdRegJ200 = qtdRegJ200.add(BigDecimal.ONE);
			}
			totalizarRegistro(parametro.getFormaEscrituracao(), "J200", qtdRegJ200);
		} finally {
			JdbcUtils.closeResultSet(rs_queRegJ200);
		}
	}

	/**
	 * Procedimento para inserir os registros J210 no arquivo temporário.
	 * 
	 * @throws Exception
	 */
	private void gerarRegistroJ210(Timestamp dtIni, Timestamp dtFim) throws Exception {
		// Whole-month windows use queRegJ210 as prepared. Partial windows use queRegJ210P, which
		// receives its movement dates here before the shared parameters are bound.
		if (TimeUtils.compareOnlyDates(dtIni, TimeUtils.getInicioPeriodo(dtIni, TimeUtils.TipoPeriodo.MES)) == 0
				&& TimeUtils.compareOnlyDates(dtFim, TimeUtils.getFinalPeriodo(dtFim, TimeUtils.TipoPeriodo.MES)) == 0) {
			inserirRegistroJ210(queRegJ210, dtIni, dtFim);
		} else {
			queRegJ210P.setNamedParameter("DTMOVINI", dtIni);
			queRegJ210P.setNamedParameter("DTMOVFIM", TimeUtils.getFinalPeriodo(dtFim, TimeUtils.TipoPeriodo.DIA));
			inserirRegistroJ210(queRegJ210P, dtIni, dtFim);
		}
	}

	/**
	 * Runs the query twice, for TIPOREG 0 and then 1. isDlpa records whether type 0 returned any
	 * row; when it did and type 1 returns exactly one row, type 1 is skipped (sair). Every J210 is
	 * followed by its J215 lines.
	 */
	private void inserirRegistroJ210(NativeSql queRegJ210, Timestamp dtIni, Timestamp dtFim) throws Exception {
		BigDecimal qtdRegJ210 = BigDecimal.ZERO;
		boolean sair = false;
		boolean isDlpa = false;
		
		// Scrollable because the probing next() calls are undone with beforeFirst.
		queRegJ210.setScrollableResult(true);
		for (int i = 0; i <= 1; i++) {
			try {
				sair = false;
				queRegJ210.setNamedParameter("CODEMP", parametro.getCodEmpresa());
				queRegJ210.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
				queRegJ210.setNamedParameter("DTREFINI", TimeUtils.getInicioPeriodo(dtIni, TimeUtils.TipoPeriodo.MES));
				queRegJ210.setNamedParameter("DTREFFIM", TimeUtils.getInicioPeriodo(dtFim, TimeUtils.TipoPeriodo.MES));
				queRegJ210.setNamedParameter("TIPOREG", i);
				rs_queRegJ210 = queRegJ210.executeQuery();
				if (i == 0) {
					isDlpa = rs_queRegJ210.next();
				}
				if ((isDlpa) && (i == 1)) {
					// next() followed by !next() is true only for exactly one row.
					sair = (rs_queRegJ210.next()) && (!rs_queRegJ210.next());
				}
				// Rewinds so rows consumed by the probes above are still written.
				rs_queRegJ210.beforeFirst();
				while ((!sair) && (rs_queRegJ210.next())) {
					BackgroundProcess.getInstance().isCanceledProcess();
					if ((parametro.isGerarJ100J150J200SomenteComSaldo()) && (BigDecimalUtil.getValueOrZero(rs_queRegJ210.getBigDecimal("SALDO")).compareTo(BigDecimal.ZERO) == 0) && (BigDecimalUtil.getValueOrZero(rs_queRegJ210.getBigDecimal("INICIO")).compareTo(BigDecimal.ZERO) == 0)) {
						continue;
					}
					this.listValuesRecord.clear();
					this.listValuesRecord.add("J210");
					this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ210.getString("TIPOREG")));
					this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ210.getString("CODDMT")).trim());
					this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ210.getString("DESCRDMT")).trim());
					this.listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rs_queRegJ210.getBigDecimal("SALDO"))));
					this.listValuesRecord.add(BigDecimalUtil.getValueOrZero(rs_queRegJ210.getBigDecimal("SALDO")).compareTo(BigDecimal.ZERO) >= 0 ? DEVEDOR : CREDOR);
					this.listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rs_queRegJ210.getBigDecimal("INICIO"))));
					this.listValuesRecord.add(BigDecimalUtil.getValueOrZero(rs_queRegJ210.getBigDecimal("INICIO")).compareTo(BigDecimal.ZERO) >= 0 ? DEVEDOR : CREDOR);
					if (Integer.parseInt(this.parametro.getVersaoLayout()) >= VERSAO_LAYOUT_6) {
						this.listValuesRecord.add("");
					}
					insereLinhaLocal(this.listValuesRecord, this.parametro.getFormaEscrituracao());

					qtdRegJ210 = qtdRegJ210.add(BigDecimal.ONE);
					// J215 reads CODDMT and INICIO from the current J210 row, so it must run
					// before next() moves on.
					gerarRegistroJ215(dtIni, dtFim);
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queRegJ210);
			}
		}
		
		totalizarRegistro(this.parametro.getFormaEscrituracao(), "J210", qtdRegJ210);
	}

	/**
	 * REGISTRO J215: fatos contabeis da conta do registro J210 corrente
	 * 
	 * @param dtIni
	 * @param dtFim
	 * @throws Exception
	 */
	private void gerarRegistroJ215( Timestamp dtIni,  Timestamp dtFim) throws Exception {
		// Starts from the J210's INICIO. Example: INICIO 1000 with A rows of +200 and −50 writes
		// "200 D" and "50 C"; a following non-A row writes "1150 N", and a negative accumulation
		// would give P. Zero values are not written.
		BigDecimal qtdRegJ215 = BigDecimal.ZERO;

		try {
			this.queRegJ215.setNamedParameter("CODDMT", StringUtils.getNullAsEmpty(rs_queRegJ210.getString("CODDMT")).trim());
			this.queRegJ215.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			this.queRegJ215.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
			this.queRegJ215.setNamedParameter("DTREFINI", TimeUtils.getInicioPeriodo(dtIni, TimeUtils.TipoPeriodo.MES));
			this.queRegJ215.setNamedParameter("DTREFFIM", TimeUtils.getInicioPeriodo(dtFim, TimeUtils.TipoPeriodo.MES));
			this.queRegJ215.setNamedParameter("DTMOVINI", dtIni);
			this.queRegJ215.setNamedParameter("DTMOVFIM", TimeUtils.getFinalPeriodo(dtFim, TimeUtils.TipoPeriodo.DIA));
			this.rs_queRegJ215 = this.queRegJ215.executeQuery();

			BigDecimal valor = BigDecimal.ZERO;
			
			// Recebe o saldo inicial
			BigDecimal vlrAcumulado = BigDecimalUtil.getValueOrZero(rs_queRegJ210.getBigDecimal("INICIO"));
		    String ind_dc = "";
			while (this.rs_queRegJ215.next()) {
				if ("A".equals(rs_queRegJ215.getString("SITUACAO"))) {
					BigDecimal vlrMov = BigDecimalUtil.getValueOrZero(rs_queRegJ215.getBigDecimal("VLRMOV"));
					valor = vlrMov.abs();
					vlrAcumulado = vlrAcumulado.add(vlrMov);
					
					if(vlrMov.compareTo(BigDecimal.ZERO) >= 0) {
						ind_dc = "D";
					} else {
						ind_dc = "C";						
					}
				} else {
					if (vlrAcumulado.compareTo(BigDecimal.ZERO) < 0) {
						ind_dc = "P";
					} else {
						ind_dc = "N";						
					}
					valor = vlrAcumulado.abs();
				}

				if (valor.compareTo(BigDecimal.ZERO) != 0) {
					this.listValuesRecord.clear();
					this.listValuesRecord.add("J215");
					this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ215.getString("CODFATOCONTB")));
					this.listValuesRecord.add(formatBigDecimalAbsValue(valor));
					this.listValuesRecord.add(ind_dc);
	
					insereLinhaLocal(this.listValuesRecord, parametro.getFormaEscrituracao());
	
					qtdRegJ215 = qtdRegJ215.add(BigDecimal.ONE);
				}
			}
			
			totalizarRegistro(parametro.getFormaEscrituracao(), "J215", qtdRegJ215);
		} finally {
			JdbcUtils.closeResultSet(this.rs_queRegJ215);
		}
	}

	/**
	 * REGISTRO J900: TERMO DE ENCERRAMENTO
	 */
	private void gerarRegistroJ900() throws Exception {
		// Placeholder like I030; atualizarRegistros replaces it with the closing term and the line
		// count.
		this.listValuesRecord.clear();
		this.listValuesRecord.add("J900");

		insereLinhaLocal(this.listValuesRecord, parametro.getFormaEscrituracao());
	}

	/**
	 * REGISTRO J930: IDENTIFICACAO DOS SIGNATARIOS DA ESCRITURACAO
	 */
	private void gerarRegistroJ930() throws Exception {
		// One line per signer for the sub-period. CPF is padded to 11 only before layout 5. CRC is
		// empty when CODQUALIFICACAO without its zeros equals "1" (both "001" and "010" qualify)
		// and is padded to 11 otherwise. RESPLEGALRF is added from layout 4.
		BigDecimal qtdRegJ930 = BigDecimal.ZERO;

		try {
			this.rs_queRegJ930 = abreQueRegJ930();
			while (this.rs_queRegJ930.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				this.listValuesRecord.clear();
				this.listValuesRecord.add("J930");
				this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("NOMESIG")).trim());
				if (Integer.parseInt(this.parametro.getVersaoLayout()) >= VERSAO_LAYOUT_5) {
					this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("CPF")).trim());
				} else
					this.listValuesRecord.add(StringUtils.padl(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("CPF")).trim(), 11, '0'));
				this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("QUALIFICACAO")).trim());
				// Qualification code padded to 3 digits.
				this.listValuesRecord.add(StringUtils.padl(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("CODQUALIFICACAO")).trim(), 3, '0'));
				// Para a qualificacao de codigo 1, os dados de CRC nao sao preenchidos
				if ("1".equals(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("CODQUALIFICACAO")).replaceAll("0", ""))) {
					this.listValuesRecord.add("");
				} else
					this.listValuesRecord.add(StringUtils.padl(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("CRC")).trim(), 11, '0'));
				this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("EMAIL")));
				this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("TELEFONE")));
				this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("UFCRC")));
				this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("NUMSEQCRC")));
				this.listValuesRecord.add(rs_queRegJ930.getTimestamp("DTVALCRC") == null ? "" : FORMAT_DATE_DDMMYYYY.format(rs_queRegJ930.getTimestamp("DTVALCRC")));
				
				if (Integer.parseInt(this.parametro.getVersaoLayout()) >= VERSAO_LAYOUT_4) {
					this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("RESPLEGALRF")));
				}

				insereLinhaLocal(this.listValuesRecord, parametro.getFormaEscrituracao());

				qtdRegJ930 = qtdRegJ930.add(BigDecimal.ONE);
			}
			totalizarRegistro(parametro.getFormaEscrituracao(), "J930", qtdRegJ930);
		} finally {
			JdbcUtils.closeResultSet(rs_queRegJ930);
		}
	}

	/**
	 * REGISTRO J935 //IDENTIFICACAO DE PAPEIS DOS ENVOLVIDOS
	 */
	private void gerarRegistroJ935() throws Exception {
		// One J935 per row for the company, with NOME and REGCVM empty when null.
		BigDecimal qtdRegJ935 = BigDecimal.ZERO;

		try {
			this.queRegJ935.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());

			this.rs_queRegJ935 = this.queRegJ935.executeQuery();

			while (this.rs_queRegJ935.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				this.listValuesRecord.clear();
				this.listValuesRecord.add("J935");
				this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ935.getString("NOME")));
				this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ935.getString("REGCVM")));

				insereLinhaLocal(this.listValuesRecord, parametro.getFormaEscrituracao());

				qtdRegJ935 = qtdRegJ935.add(BigDecimal.ONE);
			}
			this.totalizarRegistro(parametro.getFormaEscrituracao(), "J935", qtdRegJ935);
		} finally {
			JdbcUtils.closeResultSet(rs_queRegJ935);
		}
	}

	/**
	 * REGISTRO 9001: ABERTURA DO BLOCO 9
	 * 
	 * @param qtdRegistros
	 * @throws Exception
	 */
	private void gerarRegistro9001(BigDecimal qtdRegistros) throws Exception {
		this.listValuesRecord.clear();
		this.listValuesRecord.add("9001");
		this.listValuesRecord.add(qtdRegistros.compareTo(BigDecimal.ZERO) > 0 ? "0" : "1"); // 1 - Bloco sem dados D2/A2;
																																												// 0 - Bloco com dados D3/A3

		insereLinhaLocal(this.listValuesRecord, parametro.getFormaEscrituracao());
	}

	/**
	 * REGISTRO 9900: REGISTROS DO ARQUIVO
	 * 
	 * @param queMReg9900
	 * @throws Exception
	 */
	private BigDecimal gerarRegistro9900( List<QueMReg9900Bean> queMReg9900) throws Exception {
		// Returns the number of lines written, which leaves out zero-quantity entries.
		BigDecimal result = BigDecimal.ZERO;

		for (QueMReg9900Bean bean : queMReg9900) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if (bean.getQuantidade().compareTo(BigDecimal.ZERO) != 0) {
				result = result.add(BigDecimal.ONE);
				this.listValuesRecord.clear();
				this.listValuesRecord.add(bean.getRegistro());
				this.listValuesRecord.add(bean.getRegistroBloco());
				this.listValuesRecord.add(bean.getQuantidade().toString());

				insereLinhaLocal(this.listValuesRecord, parametro.getFormaEscrituracao());
			}
		}

		return result;
	}

	/**
	 * REGISTRO 9900: contendo a quantidade de linhas/registros inseridos anteriormente
	 * 
	 * @throws Exception
	 */
	private void inserirRegistro9900(BigDecimal qtdRegistro) throws Exception {
		// The 9900 entry that describes 9900 itself, written after all the others.
		this.listValuesRecord.clear();
		this.listValuesRecord.add("9900");
		this.listValuesRecord.add("9900");
		this.listValuesRecord.add(qtdRegistro.toString()); // Quantidade 9900

		insereLinhaLocal(this.listValuesRecord, parametro.getFormaEscrituracao());
	}

	/**
	 * ATUALIZA REGISTRO I030 (TERMO DE ABERTURA).
	 * 
	 * @throws Exception
	 */
	private String atualizarRegistroI030(BigDecimal qtdTotReg) throws Exception {
		// Builds the full opening term that replaces the placeholder. In form Z the order comes
		// from NROORDEM_R and the nature from the current I012 row; otherwise both come from the
		// parameters. The last field is the year end built from DtFinal's year, or DTFIMPERCTB
		// when that is earlier.
		String ordem;
		String natureza;
		if (FORMA_ESCRITURACAO_Z.equals(this.parametro.getFormaEscrituracao())) {
			ordem = this.empresaContabilidadeVO.asBigDecimal("NROORDEM_R") != null ? this.empresaContabilidadeVO
					.asBigDecimal("NROORDEM_R").toString() : "";
			natureza = StringUtils.getNullAsEmpty(this.rs_queRegI012.getString("NATLIV"));
		} else {
			ordem = this.parametro.getUltInstrumentoEscrituracao() != null ? this.parametro.getUltInstrumentoEscrituracao().toString() : "";
			natureza = StringUtils.getNullAsEmpty(this.parametro.getNaturezaLivro());
		}
		// Tratativa empresas que encerram o ano contabil antes de 31/12
		Timestamp dtFim = TimeUtils.buildData(31, 11, TimeUtils.getValueFieldTimestamp(this.parametro.getDtFinal(), Calendar.YEAR));
		if (empresaContabilidadeVO.asTimestamp("DTFIMPERCTB") != null) {
			if (TimeUtils.compareOnlyDates(TimeUtils.getInicioPeriodo(empresaContabilidadeVO.asTimestamp("DTFIMPERCTB"), TimeUtils.TipoPeriodo.DIA), dtFim) < 0) {
				dtFim = empresaContabilidadeVO.asTimestamp("DTFIMPERCTB");
			}
		}
		listValuesRecord.clear();
		listValuesRecord.add("I030");
		listValuesRecord.add("TERMO DE ABERTURA");
		listValuesRecord.add(ordem);
		listValuesRecord.add(natureza);
		// Line count of the whole file, from gerarBloco9.
		listValuesRecord.add(qtdTotReg.toString());
		listValuesRecord.add(getRazaoSocial().trim());
		listValuesRecord.add(StringUtils.isEmpty(getDadosEmpresa().getString("REGJUNTACOM")) ? "" : StringUtils.padl(getDadosEmpresa().getString("REGJUNTACOM"), 11, '0'));
		listValuesRecord.add(StringUtils.padl(StringUtils.getNullAsEmpty(getDadosEmpresa().getString("CGC")), 14, '0'));
		// The registration date falls back to DtInicial when null.
		listValuesRecord.add(getDadosEmpresa().getTimestamp("DTREGJUNTA") != null ? FORMAT_DATE_DDMMYYYY.format(getDadosEmpresa().getTimestamp("DTREGJUNTA")) : FORMAT_DATE_DDMMYYYY.format(this.parametro.getDtInicial()));
		listValuesRecord.add(getDadosEmpresa().getTimestamp("DTCONVSOC") != null ? FORMAT_DATE_DDMMYYYY.format(getDadosEmpresa().getTimestamp("DTCONVSOC")) : "");
		listValuesRecord.add(StringUtils.getNullAsEmpty(getDadosEmpresa().getString("NOMECID")).trim());
		listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(dtFim));
		return "|".concat(StringUtils.joinArray(listValuesRecord.toArray(), "|")).concat("|");
	}

	/**
	 * Atualiza Regstro J900 (TERMO DE ENCERRAMENTO).
	 * 
	 * @param qtdTotReg
	 * @return
	 * @throws Exception
	 */
	private String atualizarRegistroJ900(BigDecimal qtdTotReg) throws Exception {
		// Uses the same order and nature rule as atualizarRegistroI030; the dates are those of the
		// current sub-period.
		String ordem;
		String natureza;
		if (FORMA_ESCRITURACAO_Z.equals(this.parametro.getFormaEscrituracao())) {
			ordem = this.empresaContabilidadeVO.asBigDecimal("NROORDEM_R") != null ? this.empresaContabilidadeVO
					.asBigDecimal("NROORDEM_R").toString() : "";
			natureza = StringUtils.getNullAsEmpty(this.rs_queRegI012.getString("NATLIV"));
		} else {
			ordem = this.parametro.getUltInstrumentoEscrituracao() != null ? this.parametro.getUltInstrumentoEscrituracao().toString() : "";
			natureza = StringUtils.getNullAsEmpty(this.parametro.getNaturezaLivro());
		}

		listValuesRecord.clear();
		listValuesRecord.add("J900");
		listValuesRecord.add("TERMO DE ENCERRAMENTO");
		listValuesRecord.add(ordem);
		listValuesRecord.add(natureza);
		listValuesRecord.add(getRazaoSocial().trim());
		listValuesRecord.add(qtdTotReg.toString());
		listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(this.parametro.getDtInicial()));
		listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(this.parametro.getDtFinal()));
		return "|".concat(StringUtils.joinArray(listValuesRecord.toArray(), "|")).concat("|");
	}

	/**
	 * Monta e retorna a cláusula ORDER BY.
	 * 
	 * @return
	 */
	private String getOrderBy() throws Exception {
		// Builds " ORDER BY " from the PARTQUEBRA columns in map order, so rows sharing a break
		// key are contiguous, then appends LISTCAMPOSORDENACAO after validating it. Example: break
		// columns CONTA and DATA with the list VALOR give " ORDER BY CONTA, DATA, VALOR". Returns
		// empty text when neither exists.
		StringBuilder result = new StringBuilder();
		String orderBy = "";
		String camposOrdenacao = null;

		camposOrdenacao = result.toString();

		// Verifica se o comando SQL possui a cláusula  ORDER BY.
		if (camposOrdenacao.contains("ORDER BY")) {
			throw new Exception("A instrução SQL não pode conter a cláusula 'ORDER BY'. Verifique o Cód. Razão Auxiliar: " + rs_queRegI012.getBigDecimal("CODRAZAUX"), new Throwable("ClausulaOrderBy"));
		}

		// gerarRegistroI510 has already sorted the map by SEQUENCIA, so the break fields follow
		// that order.
		for (Map.Entry<String, DetalheConfigRazaoAuxiliarBean> campo : mapDadosConfigRazaoAuxiliar.entrySet()) {
			// recupera o nome do campo
			String nomeCampo = campo.getKey();
			DetalheConfigRazaoAuxiliarBean dadosConfig = campo.getValue();

			if (dadosConfig.isPartQuebra()) {
				orderBy += (StringUtils.isEmpty(orderBy) ? "" : ", ") + nomeCampo;
			}
		}

		if (StringUtils.isNotEmpty(orderBy)) {
			camposOrdenacao += " ORDER BY " + orderBy;
		}

		// Recupera a lista de campo de ordenação na tabela TCBCRA.
		String listaCampos = StringUtils.getNullAsEmpty(rs_queTCBCRA.getString("LISTCAMPOSORDENACAO"));

		if (StringUtils.isNotEmpty(listaCampos)) {
			// Valida os campos de ordenação.
			if (!validarCamposDeOrdenacao(listaCampos)) {
				// Built with a cause, so resolveMsgErro keeps this message.
				throw new Exception("A Lista de Campos p/ Ordenação é inválida. Verifique o Cód. Razão Auxiliar: " + rs_queRegI012.getBigDecimal("CODRAZAUX"), new Throwable("CamposOrdenacaoInvalido"));
			}

			// Monta a string do order by.
			if (StringUtils.isNotEmpty(orderBy)) {
				camposOrdenacao += ", " + listaCampos;
			} else {
				camposOrdenacao = " ORDER BY " + listaCampos;
			}
		}

		// Remove a última vírgula.
		if (StringUtils.isNotEmpty(camposOrdenacao) && (camposOrdenacao.charAt(camposOrdenacao.length() - 1) == ',')) {
			// A trailing comma left by the configured list is dropped.
			camposOrdenacao = camposOrdenacao.substring(0, camposOrdenacao.length() - 1);
		}

		return camposOrdenacao;
	}

	/**
	 * Valida se todos os campos para ordenação fora informados na configuração da razão auxiliar.
	 * 
	 * @param listaCampos
	 * @return boolean
	 * @throws Exception
	 */
	private boolean validarCamposDeOrdenacao( String listaCampos) throws Exception {
		// Each comma-separated name must be a configured column key. Names are not trimmed, so a
		// space after a comma becomes part of the name.
		boolean result = true;

		String[] campos = listaCampos.split("\\,");

		for (int i = 0; i < campos.length; i++) {
			if (!mapDadosConfigRazaoAuxiliar.containsKey(campos[i])) {
				result = false;
				break;
			}
		}

		return result;
	}

	/**
	 * Monta a mensagem de erro.
	 * 
	 * @param e
	 * @return
	 * @throws Exception
	 */
	private String resolveMsgErro(Exception e) throws Exception {
		// Exceptions with a cause keep their own message; for any other, the message names
		// CODRAZAUX from the current I012 row.
		String result = "";

		if (e.getCause() != null) {
			result = e.getMessage();
		} else {
			result = "Não foi possível executar a instrução SQL. Verifique o Cód. Razão Auxiliar: " + rs_queRegI012.getBigDecimal("CODRAZAUX").toString();
		}

		return result;
	}

	/**
	 * Recupera e retorna o bean de configuração do campo.
	 * 
	 * @param rset
	 * @return
	 * @throws Exception
	 */
	private DetalheConfigRazaoAuxiliarBean getDetalheConfigRazaoAuxiliar(ResultSet rset) throws Exception {
		// Default I555 text is "0" for Z totalization, TEXTOFIXO for F and none otherwise.
		// SEQUENCIA and QTDCASADEC become 0 when null.
		DetalheConfigRazaoAuxiliarBean bean = new DetalheConfigRazaoAuxiliarBean();

		// Recupera dados da configuração do campo.
		bean.setSequencia(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SEQUENCIA")));
		bean.setQtdCasaDec(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTDCASADEC")));
		bean.setTotalizacao(StringUtils.getNullAsEmpty(rset.getString("TOTALIZACAO")));

		if (bean.getTotalizacao().equals(ZERAR_NA_TOTALIZACAO)) {
			bean.setValorDefault("0");
		} else if (bean.getTotalizacao().equals(TEXTO_FIXO)) {
			bean.setValorDefault(StringUtils.getNullAsEmpty(rset.getString("TEXTOFIXO")));
		}

		// Se a o campo pertence a uma parte de quebra.
		bean.setPartQuebra(("S".equals(StringUtils.getNullAsEmpty(rset.getString("PARTQUEBRA")))));
		bean.setTipoCampo(rset.getString("TIPOCAMPO"));

		return bean;
	}

	/**
	 * The result must have as many columns as configured, and every column label must be a
	 * configured key. Labels are compared, so SQL aliases count.
	 */
	private void validarEstrutura(ResultSet rset) throws Exception {
		ResultSetMetaData metaData = rset.getMetaData();
		int numColumns = metaData.getColumnCount();

		if (numColumns != mapDadosConfigRazaoAuxiliar.size()) {
			throw new Exception(
					"O resultado da instru\u00e7\u00e3o SQL trouxe um n\u00famero diferente de colunas com rela\u00e7\u00e3o ao cadastro de colunas na Raz\u00e3o Auxiliar."
							+ " Verifique o C\u00f3d. Raz\u00e3o Auxiliar: " + rs_queRegI012.getBigDecimal("CODRAZAUX"),
					new Throwable("QtdColunaInvalida"));
		}

		for (int i = 0; i < numColumns; i++) {
			BackgroundProcess.getInstance().isCanceledProcess();

			String nomeColuna = metaData.getColumnLabel(i + 1);

			if (!mapDadosConfigRazaoAuxiliar.containsKey(nomeColuna)) {
				throw new Exception("O resultado da instru\u00e7\u00e3o SQL trouxe uma coluna que n\u00e3o est\u00e1 cadastrada"
						+ " na tabela Detalhes de Configura\u00e7\u00e3o para Raz\u00e3o Auxiliar" + " (TCBCRAD). Coluna: "
						+ nomeColuna + "." + " Verifique o C\u00f3d. Raz\u00e3o Auxiliar: " + rs_queRegI012.getBigDecimal("CODRAZAUX"),
						new Throwable("ColunaInvalida"));
			}
		}
	}

	/**
	 * Counts calendar months from dtIni's month to dtFim's inclusive, comparing them as YYYYMM
	 * numbers. Example: a November start and a February end in the following year give 4; an end
	 * before the start gives 0.
	 */
	private int getQtdMeses(Timestamp dtIni, Timestamp dtFim) throws Exception {
		int result = 0, anoIni, mesIni, anoFim, mesFim, anoMesIni, anoMesFim, marcaFim = 0;

		anoIni = TimeUtils.getValueFieldTimestamp(dtIni, Calendar.YEAR);
		anoFim = TimeUtils.getValueFieldTimestamp(dtFim, Calendar.YEAR);
		mesIni = TimeUtils.getValueFieldTimestamp(dtIni, Calendar.MONTH) + 1;
		mesFim = TimeUtils.getValueFieldTimestamp(dtFim, Calendar.MONTH) + 1;

		// ano e mes concatenados no formato AAAAMM
		anoMesIni = Integer.parseInt(StringUtils.stringZero(anoIni, 4)
				+ StringUtils.stringZero(mesIni, 2));

		anoMesFim = Integer.parseInt(StringUtils.stringZero(anoFim, 4)
				+ StringUtils.stringZero(mesFim, 2));

		if (anoMesIni > 0 && anoMesFim > 0 && anoMesIni <= anoMesFim) {
			// marcaFim is set to -1 before result is incremented, so the last month is still counted
			// before the loop stops.
			while (marcaFim != -1) {
				if (mesIni == mesFim && anoIni == anoFim) {
					marcaFim = -1;
				}
				result++;
				if (++mesIni == 13) {
					mesIni = 1;
					anoIni++;
				}
			}
		}
		return result;
	}

	/**
	 * Binds the company and runs the scrollable J800 query; the caller closes the result.
	 */
	private ResultSet abreQueRegJ800() throws Exception {
		queRegJ800.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		return queRegJ800.executeQuery();
	}

	/**
	 * Used both for J001's indicator and for writing J930 lines; each caller closes its own
	 * result.
	 */
	private ResultSet abreQueRegJ930() throws Exception {
		queRegJ930.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queRegJ930.setNamedParameter("DTINICIO", parametro.getDtInicial());
		queRegJ930.setNamedParameter("DTFIM", parametro.getDtFinal());

		return queRegJ930.executeQuery();
	}

	/**
	 * Runs the company query once and keeps the cursor on its first row for the life of the
	 * service; closeResultSet closes it at the end.
	 */
	private ResultSet getDadosEmpresa() throws Exception {
		if (rs_queDadosEmpresa == null) {
			queDadosEmpresa.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			rs_queDadosEmpresa = queDadosEmpresa.executeQuery();

			rs_queDadosEmpresa.next();
		}
		return rs_queDadosEmpresa;
	}

	/**
	 * Monthly: one window per month of the sub-period, the first starting at DtInicial and the
	 * last ending at DtFinal. Other types: windows of valor months from January of DtInicial's
	 * year, each starting the day after the previous end. Example for TRIMESTRAL: months 1–3, 4–6,
	 * 7–9 and 10–12. gerarRegistroI355 or gerarRegistroJ005 then drops or clips each window.
	 */
	private void processarPeriodo(boolean isRegistroI350, List<String> listRegistros, Periodo periodo) throws Exception {
		Timestamp dtInicial = null, dtFinal = null;
		int mesInicial, mesFinal;

		int ano = TimeUtils.getValueFieldTimestamp(parametro.getDtInicial(), Calendar.YEAR);

		if (periodo.getTipo().equals(Periodo.MENSAL.getTipo())) {
			mesInicial = TimeUtils.getValueFieldTimestamp(parametro.getDtInicial(), Calendar.MONTH);
			mesFinal = TimeUtils.getValueFieldTimestamp(parametro.getDtFinal(), Calendar.MONTH);
			for (int mes = mesInicial; mes <= mesFinal; mes++) {
				BackgroundProcess.getInstance().isCanceledProcess();

				if (mes == mesInicial) {
					dtInicial = parametro.getDtInicial();
				} else {
					// mes is the zero-based Calendar.MONTH value and is passed to buildData
					// unchanged.
					dtInicial = TimeUtils.buildData(1, mes, TimeUtils.getValueFieldTimestamp(parametro.getDtInicial(),
							Calendar.YEAR));
				}

				if (mes == mesFinal) {
					dtFinal = parametro.getDtFinal();
				} else {
					dtFinal = TimeUtils.getFinalPeriodo(dtInicial, TimeUtils.TipoPeriodo.MES);
				}

				if (isRegistroI350) {
					gerarRegistroI355(dtInicial, dtFinal);
				} else {
					gerarRegistroJ005(dtInicial, dtFinal, listRegistros);
				}
			}
		} else {
			for (int mes = periodo.getValor(); mes <= DEZEMBRO; mes += periodo.getValor()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				dtInicial = (dtFinal == null ? TimeUtils.buildData(1, 0, ano)
						: new Timestamp(TimeUtils.add(TimeUtils.getDayStart(dtFinal.getTime()), 1, Calendar.DATE)));
				// buildData(1, mes − 1, ano) is the first day of the window's last month in that
				// zero-based scheme; getFinalPeriodo moves it to that month's last day.
				dtFinal = TimeUtils.getFinalPeriodo(TimeUtils.buildData(1, mes - 1, ano), TimeUtils.TipoPeriodo.MES);

				if (periodo.getTipo().equals(Periodo.MENSAL.getTipo())) {
					if (TimeUtils.getValueFieldTimestamp(parametro.getDtInicial(), Calendar.MONTH) == TimeUtils
							.getValueFieldTimestamp(dtInicial, Calendar.MONTH)) {
						dtInicial = parametro.getDtInicial();
					}
					if (TimeUtils.getValueFieldTimestamp(parametro.getDtFinal(), Calendar.MONTH) == TimeUtils
							.getValueFieldTimestamp(dtFinal, Calendar.MONTH)) {
						dtFinal = parametro.getDtFinal();
					}
				}

				if (isRegistroI350) {
					gerarRegistroI355(dtInicial, dtFinal);
				} else {
					gerarRegistroJ005(dtInicial, dtFinal, listRegistros);
				}
			}
		}
	}

	/**
	 * Form Z counts go to the Z map and any other form to the main map.
	 */
	private Map<String, TotalizadorBean> getMapTotalizador(String formaEscrituracao) throws Exception {
		return (FORMA_ESCRITURACAO_Z.equals(formaEscrituracao) ? mapTotalRegistros_Z : mapTotalRegistros);
	}

	/**
	 * Zero quantities are ignored, so a record never written gets no 9900 entry. Keys look like
	 * "R-I200". The block is the code's first character, so "9001" belongs to block "9".
	 */
	private void totalizarRegistro(String formaEscrituracao, String registro, BigDecimal quantidade) throws Exception {
		if (quantidade.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		String key = formaEscrituracao + "-" + registro;

		TotalizadorBean totalizadorBean = null;
		Map<String, TotalizadorBean> mapTotalRegistros = getMapTotalizador(formaEscrituracao);

		if (mapTotalRegistros.containsKey(key)) {
			totalizadorBean = mapTotalRegistros.get(key);
			totalizadorBean.setQuantidade(totalizadorBean.getQuantidade().add(quantidade));
		} else {
			totalizadorBean = new TotalizadorBean();
			totalizadorBean.setFormaEscrituracao(formaEscrituracao);
			totalizadorBean.setBloco(registro.substring(0, 1));
			totalizadorBean.setRegistro(registro);
			totalizadorBean.setQuantidade(quantidade);

			mapTotalRegistros.put(key, totalizadorBean);
		}
	}

	private BigDecimal totalizarIndDad(String formaEscrituracao, String bloco, String registro) throws Exception {
		BigDecimal result = BigDecimal.ZERO;

		Map<String, TotalizadorBean> mapTotalRegistros = getMapTotalizador(formaEscrituracao);
		for (Map.Entry<String, TotalizadorBean> totalizador : mapTotalRegistros.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();

			TotalizadorBean totalizadorBean = totalizador.getValue();
			if (totalizadorBean.getFormaEscrituracao().equals(formaEscrituracao)
					&& totalizadorBean.getBloco().equals(bloco)
					&& totalizadorBean.getRegistro().compareTo(registro) >= 0) {
				result = result.add(totalizadorBean.getQuantidade());
			}
		}
		return result;
	}

	/**
	 * Also appends one 9900 bean per counted record of the block, in key order. Since it runs once
	 * per block per file, the list ends up holding every counted record in file order.
	 */
	private BigDecimal totalizarBloco(String formaEscrituracao, String bloco, List<QueMReg9900Bean> queMReg9900)
			throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		Map<String, TotalizadorBean> mapTotalRegistros = getMapTotalizador(formaEscrituracao);

		for (Map.Entry<String, TotalizadorBean> totalizador : mapTotalRegistros.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();

			TotalizadorBean totalizadorBean = totalizador.getValue();
			if (totalizadorBean.getFormaEscrituracao().equals(formaEscrituracao)
					&& totalizadorBean.getBloco().equals(bloco)) {
				gravarRegistro9900(totalizadorBean.getRegistro(), totalizadorBean.getQuantidade(), queMReg9900);
				result = result.add(totalizadorBean.getQuantidade());
			}
		}
		return result;
	}

	private void gravarRegistro9900(String registro, BigDecimal quantidade, List<QueMReg9900Bean> queMReg9900)
			throws Exception {

		QueMReg9900Bean reg9900Bean = new QueMReg9900Bean();
		reg9900Bean.setRegistro("9900");
		reg9900Bean.setRegistroBloco(registro);
		reg9900Bean.setQuantidade(quantidade);

		queMReg9900.add(reg9900Bean);
	}

	/**
	 * Writes a block-closing or file-total record, for example "|0990|12|".
	 */
	private void gerarTotalizador(String registro, BigDecimal quantidade) throws Exception {
		listValuesRecord.clear();

		listValuesRecord.add(registro);
		listValuesRecord.add(quantidade.toString());

		insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
	}

	/**
	 * With more than one sub-period, names include the sub-period dates so each file is distinct;
	 * with one, they use today's date. Z files add the current I012 row's CTACTB and a _Z suffix.
	 * An existing file of the same name is deleted and recreated empty.
	 */
	private File createFile(String extensao, boolean isGeracaoZ) throws Exception {
		if (folderTemp == null) {
			folderTemp = new File(SWRepositoryUtils.getBaseFolder(), PATH_TEMP + parametro.getIdProc());
			if (!folderTemp.exists()) {
				folderTemp.mkdirs();
			}
		}

		File arquivo = null;

		if (isGeracaoZ) {
			if (mapSituacoesEspeciais.size() > 1) {
				arquivo = new File(folderTemp,
						parametro.getType() + "_" + parametro.getCodEmpresa() + "_"
								+ FORMAT_DATE_DDMMYYYY.format(parametro.getDtInicial()) + "_"
								+ FORMAT_DATE_DDMMYYYY.format(parametro.getDtFinal()) + "_" + parametro.getIdProc()
								+ "_" + StringUtils.getNullAsEmpty(rs_queRegI012.getString("CTACTB")) + "_Z" + extensao);
			} else {
				arquivo = new File(folderTemp,
						parametro.getType() + "_" + parametro.getCodEmpresa() + "_"
								+ FORMAT_DATE_DDMMYYYY.format(TimeUtils.getNow()) + "_" + parametro.getIdProc() + "_"
								+ StringUtils.getNullAsEmpty(rs_queRegI012.getString("CTACTB")) + "_Z" + extensao);
			}
			file_Z = arquivo;
		} else {
			if (mapSituacoesEspeciais.size() > 1) {
				arquivo = new File(folderTemp,
						parametro.getType() + "_" + parametro.getCodEmpresa() + "_"
								+ FORMAT_DATE_DDMMYYYY.format(parametro.getDtInicial()) + "_"
								+ FORMAT_DATE_DDMMYYYY.format(parametro.getDtFinal()) + "_" + parametro.getIdProc()
								+ extensao);
			} else {
				arquivo = new File(folderTemp,
						parametro.getType() + "_" + parametro.getCodEmpresa() + "_"
								+ FORMAT_DATE_DDMMYYYY.format(TimeUtils.getNow()) + "_" + parametro.getIdProc()
								+ extensao);
			}
			file = arquivo;
		}

		if (arquivo.exists()) {
			arquivo.delete();
			arquivo.createNewFile();
		} else if (!arquivo.exists()) {
			arquivo.createNewFile();
		}

		return arquivo;
	}

	/**
	 * Copies one file into its own zip entry named after the file, reusing the caller's buffer for
	 * each read.
	 */
	private void adicionarArquivo(File file, ZipOutputStream out, byte[] buf) throws Exception {
		FileInputStream in = null;

		try {
			in = new FileInputStream(file);
			out.putNextEntry(new ZipEntry(file.getName()));

			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			out.closeEntry();
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Names the zip after the type, company, today's date and process id, and places it in the ECD
	 * base folder. Each temporary file is added and then deleted. Any failure is replaced by a
	 * generic message, and the zip stream is closed and the temporary folder removed in every
	 * case.
	 */
	private String gerarArquivoUnico() throws Exception {
		String nomeArquivoCompactado = parametro.getType() + "_" + parametro.getCodEmpresa() + "_"
				+ FORMAT_DATE_DDMMYYYY.format(TimeUtils.getNow()) + "_" + parametro.getIdProc() + ".zip";
		File zipFile = null;
		ZipOutputStream out = null;

		File folderBase = new File(SWRepositoryUtils.getBaseFolder(), PATH_BASE);

		try {
			zipFile = new File(folderBase, nomeArquivoCompactado);
			out = new ZipOutputStream(new FileOutputStream(zipFile));

			byte[] buf = new byte[1024];

			for (File file : folderTemp.listFiles()) {
				adicionarArquivo(file, out, buf);

				file.delete();
			}
		} catch (Exception e) {
			throw new Exception("N\u00e3o foi poss\u00edvel compactar o arquivo.");
		} finally {
			if (out != null) {
				out.close();
			}
			if (folderTemp != null) {
				for (File file : folderTemp.listFiles()) {
					file.delete();
				}
				folderTemp.delete();
			}
		}
		return nomeArquivoCompactado;
	}

	/**
	 * The sign is dropped because each record carries it in a separate indicator; dots are removed
	 * from the text toCurrency returns.
	 */
	private String formatBigDecimalAbsValue(BigDecimal value) throws Exception {
		return BigDecimalUtil.toCurrency((value.abs())).replace(".", "");
	}

	/**
	 * Uses RAZAOSOCIALCOMPLETA when it is non-empty, otherwise RAZAOSOCIAL, with null becoming
	 * empty.
	 */
	private String getRazaoSocial() throws Exception {
		String result = "";

		if (StringUtils.isNotEmpty(getDadosEmpresa().getString("RAZAOSOCIALCOMPLETA"))) {
			result = getDadosEmpresa().getString("RAZAOSOCIALCOMPLETA");
		} else {
			result = StringUtils.getNullAsEmpty(getDadosEmpresa().getString("RAZAOSOCIAL"));
		}
		return result;
	}

	/**
	 * Every record line passes through here, which is where cancellation is checked and the form
	 * chooses the writer.
	 */
	private void insereLinhaLocal(List<String> list, String formaEscrituracao) throws Exception {
		BackgroundProcess.getInstance().isCanceledProcess();

		if (FORMA_ESCRITURACAO_Z.equals(formaEscrituracao)) {
			insereLinhaTXT(writer_Z, list);
		} else {
			insereLinhaTXT(writer, list);
		}
	}

	/**
	 * ["I030"] becomes "|I030|"; an empty list writes nothing.
	 */
	private void insereLinhaTXT(BufferedWriter writer, List<String> list) throws Exception {
		if (list.size() > 0) {
			String strLinha = "|".concat(StringUtils.joinArray(list.toArray(), "|")).concat("|");
			writeln(writer, strLinha);
		}
	}

	private void writeln(BufferedWriter writer, String line) throws Exception {
		if (writer == null) {
			return;
		}
		writer.write(line);
		writer.write("\r\n");
	}

	/**
	 * Chooses the writer from the current form, because J800 writes raw text with no field list.
	 */
	private void insereLinhaTXTSemQuebra(String line) throws Exception {

		if (FORMA_ESCRITURACAO_Z.equals(parametro.getFormaEscrituracao())) {
			write(writer_Z, line);
		} else {
			write(writer, line);
		}
	}

	private void write(BufferedWriter writer, String line) throws Exception {
		if (writer == null) {
			return;
		}
		writer.write(line);
	}

	/**
	 * Returns null when TIPPERIODO matches none of the five codes.
	 */
	private Periodo getPeriodo(String tipo) throws Exception {
		Periodo result = null;

		if (Periodo.MENSAL.getTipo().equals(tipo)) {
			result = Periodo.MENSAL;
		} else if (Periodo.BIMESTRAL.getTipo().equals(tipo)) {
			result = Periodo.BIMESTRAL;
		} else if (Periodo.TRIMESTRAL.getTipo().equals(tipo)) {
			result = Periodo.TRIMESTRAL;
		} else if (Periodo.SEMESTRAL.getTipo().equals(tipo)) {
			result = Periodo.SEMESTRAL;
		} else if (Periodo.ANUAL.getTipo().equals(tipo)) {
			result = Periodo.ANUAL;
		}

		return result;
	}

	/**
	 * Translates stored codes: 1→4, 2→2, 3 or 4→3, 5 or 6→1, 7→5 and 0→6. Empty or any other value
	 * passes through unchanged.
	 */
	private String getCodIseForECD(String codIse) {

		String result = StringUtils.getNullAsEmpty(codIse);

		if("1".equals(result)) {
			result = "4";
		} else if ("2".equals(result)) {
			result = "2";
		} else if ("3".equals(result) || "4".equals(result)) {
			result = "3";
		} else if ("5".equals(result) || "6".equals(result)) {
			result = "1";
		} else if ("7".equals(result)) {
			result = "5";
		} else if ("0".equals(result)) {
			result = "6";
		}
		return result;
	}

}
