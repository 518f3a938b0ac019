/*
 * Imports a batch of accounting entries for one company from an uploaded file that is fixed-width
 * text, delimited text or XML. Construction loads the query texts, the SINDIFISCO flag, the
 * company row and the account mask. processar checks the file name and then runs two passes over
 * the same parsed list. consistirLote fills listDadosImportacaoBean and records each problem in an
 * error file without stopping. importarLote walks the list again, creates batch headers when first
 * needed and entries one by one, and stops at the first bad entry. The caches for history texts,
 * cost centers, chart accounts and batch totals live in fields shared by both passes.
 */
package br.com.meldaria.mgecontab.model.importacao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecontab.model.helper.ContabilidadeHelper;
import br.com.meldaria.mgecontab.model.importacao.sql.LoaderImportacao;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.ProcedureCaller;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.swing.text.MaskFormatter;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Each instance serves one request. Its constructor already runs queries, and the parsed list and
 * the caches are only ever added to, so processar is meant to run once per instance.
 */
public class ImportacaoDeLoteService {

	/**
	 * Supplies the connection for the native queries and for both stored procedure calls. That
	 * connection is used but never closed here.
	 */
	private JdbcWrapper jdbc;
	private EntityFacade entityFacade;	
	private ImportacaoDeLoteBean parametro;

	/**
	 * Stays null until the first error message is written; criarArquivoErro opens it.
	 */
	private BufferedWriter arqErro;
	
	/**
	 * Set once the error file has been opened, so later errors append to it instead of reopening
	 * it with a new FileWriter, which would truncate it.
	 */
	private boolean criouArqErro;
	/**
	 * Each of these two flags makes its section header print only once. processar also reads them
	 * to add the download hint to the result message.
	 */
	private boolean iniciouErrosConsistirLote;
	private boolean iniciouErrosImportarLote;	
	/**
	 * Comes from the SINDIFISCO system parameter. When it is true, importarLote remaps some cost
	 * centers for history code 4.
	 */
	private boolean paramSindiFisco;
	

	/**
	 * All five are loaded in inicializaQueries with statement reuse on, so repeated lookups run
	 * through the same prepared statement with new parameters.
	 */
	private NativeSql queTCBEMP;
	private NativeSql queMascara;
	private NativeSql queTCBHIS;
	private NativeSql queTSICUS;		
	private NativeSql queTCBPLA;
	
	/**
	 * Stays open and positioned on the company row for the whole run. carregarMascara and
	 * getPlanoConta read CODEMPPLACTA from it, and importarLote reads UTILCENCUS. closeResultSet
	 * closes it.
	 */
	private ResultSet rs_queTCBEMP;
	private ResultSet rs_queMascara;		
	private ResultSet rs_queTCBHIS;
	private ResultSet rs_queTSICUS;
	private ResultSet rs_queTCBPLA;

	/**
	 * Built from the company's account mask. aplicarMascara uses it to turn raw account codes from
	 * the file into the masked text that serves as the key of mapDadosPlanoConta.
	 */
	private MaskFormatter maskFormatter;

	/**
	 * Key of the batch of the entry being imported, in the form "<numLote>_<ddMMyyyy of
	 * reference>". gravarLote sets it and importarLote reads it to find the running totals.
	 */
	private String numLoteReferencia;

	/**
	 * Holds only cost centers found valid. A code that is not found is never added, so it is
	 * queried again each time it appears.
	 */
	private List<BigDecimal> listCentroResultado;
	/**
	 * Filled in file order by preparaDadosDoArquivo. Both consistirLote and importarLote iterate
	 * it.
	 */
	private List<DadosImportacaoBean> listDadosImportacaoBean;

	/**
	 * Caches history code to history text. Codes with no row are not stored, so getHistorico
	 * queries them again each time.
	 */
	private Map<BigDecimal, String> mapHistorico;
	/**
	 * Holds the running total and highest entry number per batch key. atualizaLote writes these
	 * values back after the loop.
	 */
	private Map<String, DadosLoteBean> mapDadosLoteBean;
	/**
	 * Caches masked account text to its reduced code and its cost-center-required flag. Misses are
	 * not stored.
	 */
	private Map<String, DadosPlanoConta> mapDadosPlanoConta;

	private ContabilidadeHelper contabilidadeHelper;

	/**
	 * These are instance fields rather than static ones because SimpleDateFormat keeps mutable
	 * parse state. Two-digit and four-digit year text dates each have their own pattern.
	 */
	private final SimpleDateFormat FORMAT_DATE_TXT = new SimpleDateFormat("dd/MM/yyyy");
	private final SimpleDateFormat FORMAT_DATE_TXT_ANO2 = new SimpleDateFormat("dd/MM/yy");	
	private final SimpleDateFormat FORMAT_DATE_XML = new SimpleDateFormat("yyyyMMdd");
	private static final String SITUACAO_ABERTO = "A";
	private static final String TIPO_LANCAMENTO_DEBITO = "D";
	/**
	 * Credit is coded "R". importarLote stores any type other than "D" as credit.
	 */
	private static final String TIPO_LANCAMENTO_CREDITO = "R";

	/**
	 * ligaDesligaProc sends LIGA as "S" and DESLIGA as "N".
	 */
	private static final boolean LIGA = true;
	private static final boolean DESLIGA = false;

	/**
	 * The order of the four calls matters. The queries must be loaded before carregarEmpresa runs
	 * queTCBEMP, and the company row must be current before carregarMascara reads CODEMPPLACTA
	 * from it. Any failure here propagates, and nothing opened so far is released by the
	 * constructor.
	 */
	public ImportacaoDeLoteService(JdbcWrapper jdbc, EntityFacade entityFacade, ImportacaoDeLoteBean parametro) throws Exception {

		numLoteReferencia = "";

		listCentroResultado = new ArrayList<BigDecimal>();
		listDadosImportacaoBean = new ArrayList<DadosImportacaoBean>();

		mapHistorico = new HashMap<BigDecimal, String>();	
		mapDadosLoteBean = new HashMap<String, DadosLoteBean>();	
		mapDadosPlanoConta = new HashMap<String, DadosPlanoConta>();	

		this.jdbc = jdbc;
		this.entityFacade = entityFacade;
		this.parametro = parametro;	
		
		this.contabilidadeHelper = new ContabilidadeHelper(parametro.getCodUsuario());

		inicializaQueries();
		inicializaParametro();
		carregarEmpresa();
		carregarMascara();
	}
	
	/**
	 * Looks up the logical parameter SINDIFISCO under key code zero. Only the value "S" turns the
	 * flag on, and a missing parameter raises FinderException, which leaves it false.
	 */
	private void inicializaParametro() throws Exception
	{	    
	    DynamicVO parametroVO = null;
	    
	    try {
	        parametroVO = (DynamicVO) entityFacade
                    .findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] {"SINDIFISCO", BigDecimal.ZERO});
	        
	        paramSindiFisco = "S".equals(parametroVO.asString("LOGICO"));
	    } catch (FinderException e) {
	        paramSindiFisco = false;
	    }
	}

	/**
	 * Each SQL text is read as a resource found next to LoaderImportacao.
	 */
	public void inicializaQueries() throws Exception {
		queTCBEMP = new NativeSql(jdbc);
		queTCBEMP.loadSql(LoaderImportacao.class, "queTCBEMP.sql");
		queTCBEMP.setReuseStatements(true);

		queMascara = new NativeSql(jdbc);
		queMascara.loadSql(LoaderImportacao.class, "queMascara.sql");
		queMascara.setReuseStatements(true);

		queTCBHIS = new NativeSql(jdbc);
		queTCBHIS.loadSql(LoaderImportacao.class, "queTCBHIS.sql");
		queTCBHIS.setReuseStatements(true);

		queTSICUS = new NativeSql(jdbc);
		queTSICUS.loadSql(LoaderImportacao.class, "queTSICUS.sql");
		queTSICUS.setReuseStatements(true);

		queTCBPLA = new NativeSql(jdbc);
		queTCBPLA.loadSql(LoaderImportacao.class, "queTCBPLA.sql");		
		queTCBPLA.setReuseStatements(true);
	}

	private void carregarEmpresa() throws Exception {
		queTCBEMP.setNamedParameter("CODEMP", parametro.getCodEmpresa());

		rs_queTCBEMP = queTCBEMP.executeQuery();

		// The return value of next() is not checked. Later reads of CODEMPPLACTA and UTILCENCUS
		// take their values from whatever row the cursor is left on.
		rs_queTCBEMP.next();
	}

	private void carregarMascara() throws Exception {
		String mascaraConta = "";

		try {
			// The mask belongs to the company that owns the chart of accounts (CODEMPPLACTA). A
			// null value is sent as zero.
			queMascara.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(rs_queTCBEMP.getBigDecimal("CODEMPPLACTA")));

			rs_queMascara = queMascara.executeQuery();

			if (rs_queMascara.next()) {
				mascaraConta = StringUtils.getNullAsEmpty(rs_queMascara.getString("MASCCTA"));				

				maskFormatter = contabilidadeHelper.formatMaskBase(mascaraConta);
			} else {
				// A company without a mask row aborts construction, because every account lookup
				// depends on maskFormatter.
				throw new Exception("Não foi encontrado a máscara da conta nas preferências da empresa.");
			}
		} finally {
			// queMascara is released at once because it is used only here. closeNativeSql does not
			// include it.
			NativeSql.releaseResources(queMascara);
			JdbcUtils.closeResultSet(rs_queMascara);
		}
	}

	/**
	 * Returns the history text for a code, first from mapHistorico and otherwise from queTCBHIS. A
	 * null text column becomes "", and no row gives null.
	 */
	private String getHistorico(BigDecimal codHistorico) throws Exception {
		String result = null;

		if (mapHistorico.containsKey(codHistorico)) {
			result = mapHistorico.get(codHistorico);
		} else {		
			queTCBHIS.setNamedParameter("CODHISTCTB", codHistorico);

			rs_queTCBHIS = queTCBHIS.executeQuery();

			if (rs_queTCBHIS.next()) {
				result = StringUtils.getNullAsEmpty(rs_queTCBHIS.getString("HISTORICO"));

				// The text is stored under the code read back from the row, not under the
				// argument.
				mapHistorico.put(rs_queTCBHIS.getBigDecimal("CODHISTCTB"), result);
			}

			// Only the result set is closed; the prepared statement stays open for reuse until
			// closeNativeSql runs.
			if (rs_queTCBHIS != null) {
				rs_queTCBHIS.close();
			}
		}

		return result;
	}

	/**
	 * Returns the code itself when it is valid and null otherwise. A code counts as valid when the
	 * first column of queTSICUS's row is nonzero. For example, if that column is 0 for code 500,
	 * the method returns null and 500 is not cached.
	 */
	private BigDecimal getCentroResultado(BigDecimal codCencus) throws Exception {
		BigDecimal result = null;

		if (listCentroResultado.contains(codCencus)) {
			result = codCencus;
		} else {		
			queTSICUS.setNamedParameter("CODCENCUS", codCencus);

			rs_queTSICUS = queTSICUS.executeQuery();

			if (rs_queTSICUS.next()) {
				if (rs_queTSICUS.getBigDecimal(1).compareTo(BigDecimal.ZERO) != 0) {
					result = codCencus;
					listCentroResultado.add(codCencus);
				}
			}
		}

		return result;
	}

	/**
	 * Looks up a masked account in the chart of the plan-owning company and returns its reduced
	 * code and CENCUSOBRIG flag. It returns null when the account is not found.
	 */
	private DadosPlanoConta getPlanoConta(String conta) throws Exception {
		DadosPlanoConta dados = null;

		if (mapDadosPlanoConta.containsKey(conta)) {
			dados = mapDadosPlanoConta.get(conta);
		} else {		
			queTCBPLA.setNamedParameter("CODEMPPLACTA", BigDecimalUtil.getValueOrZero(rs_queTCBEMP.getBigDecimal("CODEMPPLACTA")));
			queTCBPLA.setNamedParameter("CTACTB", conta);

			rs_queTCBPLA = queTCBPLA.executeQuery();

			if (rs_queTCBPLA.next()) {
				dados = new DadosPlanoConta();
				dados.codContaReduzida = rs_queTCBPLA.getBigDecimal("CODCTACTB");
				dados.centroResultadoObrig = StringUtils.getNullAsEmpty(rs_queTCBPLA.getString("CENCUSOBRIG"));			

				mapDadosPlanoConta.put(conta, dados);
			}

			if (rs_queTCBPLA != null) {
				rs_queTCBPLA.close();
			}
		}

		return dados;
	}

	/**
	 * The order is fixed: the file name is checked before the file is read, and consistirLote runs
	 * first because it is the pass that parses the file into listDadosImportacaoBean. The result
	 * and progress messages are set only when the import completes; any exception propagates after
	 * the cleanup in finally.
	 */
	public void processar() throws Exception {
		try {
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Iniciando...");	

			validarNomeArquivo();
			
			consistirLote();

			Integer totRegImportados = importarLote();
			String mensagem;

			// For example, 12 entries created gives "12 lançamento(s) importado(s) com sucesso.",
			// and zero gives the "Nenhum" text. The error hint is appended after either one.
			if (totRegImportados > 0) {
				mensagem= (totRegImportados + " lançamento(s) importado(s) com sucesso.");				
			} else {
				mensagem= ("Nenhum lançamento importado.");	
			}

			if (iniciouErrosConsistirLote || iniciouErrosImportarLote) {
			    mensagem += "\nHouve inconsistências durante o processo de importação. Para visualizá-los faça o download do arquivo.";				
			}

			BackgroundProcess.getInstance().getCurrent().info.setMsgResult(mensagem);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(mensagem);
		} finally {
			// Runs whether or not the import failed, so the reused statements and the open result
			// sets are released in both cases.
			closeNativeSql();
			closeResultSet();

			// The error file is open only if some error was written. It is flushed here even when
			// the import aborted, so messages gathered before the failure are kept.
			if (arqErro != null) {
				arqErro.flush();
				arqErro.close();
			}
			
            // Deleting the upload is best effort, and any exception is swallowed so that it cannot
            // replace the outcome of the import.
            try {
                parametro.getFileUpload().delete();
            } catch (Exception e) {
            }
		}
	}

	private void closeNativeSql() throws Exception {
		NativeSql.releaseResources(queTCBEMP);	
		NativeSql.releaseResources(queTCBHIS);
		NativeSql.releaseResources(queTSICUS);
		NativeSql.releaseResources(queTCBPLA);
	}

	private void closeResultSet() throws Exception {
		JdbcUtils.closeResultSet(rs_queTCBEMP);	
		JdbcUtils.closeResultSet(rs_queTCBHIS);
		JdbcUtils.closeResultSet(rs_queTSICUS);
		JdbcUtils.closeResultSet(rs_queTCBPLA);
	}

	/**
	 * Checking pass. It parses the file, then for each entry in the chosen batch it records every
	 * data problem through gravarErroConsistirLote and keeps going. Only a failure to parse the
	 * file, or a failed lookup, throws. A parameter batch of zero selects every entry. Otherwise
	 * entries of other batches are skipped silently here, and importarLote reports them.
	 */
	private void consistirLote() throws Exception {
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Consistindo lote...");

		preparaDadosDoArquivo();

		String cta;
		String conta;
		String contraPartida;
		DadosPlanoConta dadosPlanoConta;

		for (DadosImportacaoBean bean : listDadosImportacaoBean) {
			// Checked once per entry so a cancel request on the background process is looked at
			// while the list is walked.
			BackgroundProcess.getInstance().isCanceledProcess();

			if ((parametro.getNumLote().compareTo(BigDecimal.ZERO) == 0) || (bean.getNumLote().compareTo(parametro.getNumLote()) == 0)) {								
				if (bean.getNumLan().compareTo(BigDecimal.ZERO) == 0) {
					gravarErroConsistirLote("Lanç.: " + bean.getNumLan().toString() + ". Lançamento com número zero não pode ser importado.");
				}

				try {
					// The file month is 1-based and is passed to buildData minus one, with the
					// year taken from the parameter referencia. Any exception from buildData is
					// reported as an invalid date.
					TimeUtils.buildData(bean.getDiaMov().intValue(), bean.getMesMov().intValue() - 1, parametro.getReferencia().intValue());
				} catch (Exception e) {
					gravarErroConsistirLote("Lanç.: " + bean.getNumLan() + ". Data inválida: " + bean.getDiaMov().toString() + "/" + bean.getMesMov().toString());	
				}

				// A code above 32700 is reported without a lookup. A null code or one that
				// getHistorico cannot find gets the "não cadastrado" message, and a null code
				// shows as an empty string.
				if (bean.getCodHis() != null && bean.getCodHis().intValue() > 32700) {
					gravarErroConsistirLote("Lanc.:" + bean.getNumLan() + ". Cód. Histórico maior que o limite: " + bean.getCodHis().toString());	
				} else if (bean.getCodHis() == null || getHistorico(bean.getCodHis()) == null) {
					gravarErroConsistirLote("Lanc.:" + bean.getNumLan() + ". Cód. Histórico " + (bean.getCodHis() == null ? "" : bean.getCodHis().toString()) + " não cadastrado.");
				}				

				if (getCentroResultado(bean.getCenCus()) == null) {
					gravarErroConsistirLote("Lanc.:" + bean.getNumLan() + ". Centro de Resultado " + bean.getCenCus().toString() + " não cadastrado.");	
				}

				conta = bean.getCodCon();
				contraPartida = bean.getConPar();

				// In normal-entry mode, an empty account with a filled counterpart is treated as
				// an account with no counterpart. importarLote applies the same swap, so both
				// passes check the same accounts.
				if (parametro.isLancamentoNormal() && StringUtils.isEmpty(conta) && StringUtils.isNotEmpty(contraPartida)) {
					conta = contraPartida;
					contraPartida = "";
				}

				// The raw code is masked before the lookup, because mapDadosPlanoConta and
				// queTCBPLA both use the masked form.
				cta = contabilidadeHelper.aplicarMascara(conta, "conta", maskFormatter);
				dadosPlanoConta = getPlanoConta(cta);

				if (dadosPlanoConta == null) {
					gravarErroConsistirLote("Lanc.:" + bean.getNumLan() + ". Conta " + StringUtils.getNullAsEmpty(cta) + " não cadastrada.");				
				} 

				if (StringUtils.isNotEmpty(contraPartida)) {
					cta = contabilidadeHelper.aplicarMascara(contraPartida, "contra-partida", maskFormatter);
					dadosPlanoConta = getPlanoConta(cta);

					if (dadosPlanoConta == null) {
						gravarErroConsistirLote("Lanc.:" + bean.getNumLan() + ". Contra-Partida " + StringUtils.getNullAsEmpty(cta) + " não cadastrada.");				
					} 
				}
			}
		}
	}
	
	/**
	 * Accepts only letters, digits and dots, as judged by Character.isLetterOrDigit, which also
	 * accepts accented letters. For example, "lote01.txt" passes, while "lote_01.txt" and "lote
	 * 01.txt" are rejected.
	 */
	private void validarNomeArquivo() throws Exception
	{
	    String nomeArquivo = parametro.getFileUpload().getName();
	    char c;
	    
	    for (int i = 0; i < nomeArquivo.length(); i++) {
	        c = nomeArquivo.charAt(i);
	        
	        if (c != '.' && !Character.isLetterOrDigit(c)) {
	            throw new Exception("O nome do arquivo possui caracteres inválidos. É aceito apenas letras e números.");
	        }
	    }
	}

	/**
	 * Import pass. It creates one Lancamento per entry of the chosen batch and throws on the first
	 * bad entry. Entries of other batches are only logged. STP_CONTROLE_TCBSAL is called with "N"
	 * before the loop and with "S" in finally, so the "S" call runs on failure too. Batch totals
	 * are written back only after the whole loop. The method returns the number of entries
	 * created.
	 */
	private Integer importarLote() throws Exception {
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Importando lote...");

		int linha = 0;
		int regProcessados = 0;
		int totRegProcessados = 0;
		int totRegImportados = 0;

		ligaDesligaProc(DESLIGA);

		try {
			for (DadosImportacaoBean bean : listDadosImportacaoBean) {				
				BackgroundProcess.getInstance().isCanceledProcess();

				linha++;

				// The counter is tested before the current entry is handled and grows only after
				// an entry is created. With 450 imports, the messages read 200 and then 400, and
				// the last 50 never appear in one.
				if (regProcessados == 200) {
					totRegProcessados += regProcessados;

					BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Processando importação, aguarde...\nRegistro(s) processado(s): " + totRegProcessados);

					regProcessados = 0;
				}

				if ((parametro.getNumLote().compareTo(BigDecimal.ZERO) == 0) || (bean.getNumLote().compareTo(parametro.getNumLote()) == 0)) {				
					// Batch zero and entry zero both fail here. consistirLote checks only entry
					// zero and only records it, so a zero batch first shows up in this pass.
					if (bean.getNumLote().compareTo(BigDecimal.ZERO) == 0) {
						throw new Exception("Lote zero não pode ser importado.");
					}

					if (bean.getNumLan().compareTo(BigDecimal.ZERO) == 0) {
						throw new Exception("Lançamento com número zero não pode ser importado.");						
					}
					
					// A null history code counts as zero and passes this limit. The getHistorico
					// lookup below then rejects it.
					if (BigDecimalUtil.getValueOrZero(bean.getCodHis()).intValue() > 32700) {						
						throw new Exception("Histórico com número maior que 32700 não pode ser importado.");	
					}

					Timestamp referencia;

					try {
						// The batch reference is day 1 of the file month in the parameter year.
						// All entries of one batch number and month share it, while the entry's
						// own day goes into DTMOV below.
						referencia = TimeUtils.buildData(1, bean.getMesMov().intValue() - 1, parametro.getReferencia().intValue());
					} catch (Exception e) {
						throw new Exception("Dados de data do arquivo inválidos.");
					}

					// This must run before mapDadosLoteBean.get further down, because gravarLote
					// sets numLoteReferencia and makes sure its totals bean exists.
					if(!gravarLote(bean, referencia)) {
						throw new Exception("Não foi possível gravar o lote!");
					}

					DynamicVO lancamentoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("Lancamento");

					lancamentoVO.setProperty("CODEMP", parametro.getCodEmpresa());
					lancamentoVO.setProperty("NUMLOTE", BigDecimalUtil.getValueOrZero(bean.getNumLote()));
					lancamentoVO.setProperty("NUMLANC", BigDecimalUtil.getValueOrZero(bean.getNumLan()));

					try {
						lancamentoVO.setProperty("DTMOV", TimeUtils.buildData(bean.getDiaMov().intValue(), bean.getMesMov().intValue() - 1, parametro.getReferencia().intValue()));
					} catch (Exception e) {					
						throw new Exception("Dados de data do arquivo inválidos.");
					}		

					// The file amount is divided by BigDecimalUtil.CEM_VALUE. The same quotient is
					// stored as VLRLANC and, for debits, added to the batch total.
					BigDecimal vlrLancamento = BigDecimalUtil.getValueOrZero(bean.getVlrLan()).divide(BigDecimalUtil.CEM_VALUE);					

					lancamentoVO.setProperty("VLRLANC", BigDecimalUtil.getValueOrZero(bean.getVlrLan()).divide(BigDecimalUtil.CEM_VALUE));

					String historico = getHistorico(bean.getCodHis());

					if (historico == null) {
						throw new Exception("Cód. Histórico " + bean.getCodHis() + " não cadastrado.");						
					} 

					lancamentoVO.setProperty("CODHISTCTB", BigDecimalUtil.getValueOrZero(bean.getCodHis()));
					// The complement is the standard history with its |...| parts blanked, then a
					// space, then the trimmed complement from the file.
					lancamentoVO.setProperty("COMPLHIST", getHistoricoPadrao(BigDecimalUtil.getValueOrZero(bean.getCodHis())) + " " + bean.getComHis().trim());
					lancamentoVO.setProperty("NUMDOC", BigDecimal.ZERO);

					if (bean.getDatVct() != null) {
						lancamentoVO.setProperty("VENCIMENTO", bean.getDatVct());
					}

					// Any type other than "D", including an empty one, is stored as credit "R".
					if (TIPO_LANCAMENTO_DEBITO.equals(bean.getTipLan())) {									
						lancamentoVO.setProperty("TIPLANC", TIPO_LANCAMENTO_DEBITO);
					} else {
						lancamentoVO.setProperty("TIPLANC", TIPO_LANCAMENTO_CREDITO);
					}

					lancamentoVO.setProperty("CODUSU", parametro.getUserId());				

					String cta;				
					String conta = bean.getCodCon();				
					String contraPartida = bean.getConPar();				
					boolean isPreencherContraPartida = true;

					// This matches the swap in consistirLote. It also clears
					// isPreencherContraPartida, so CODCONPAR stays unset for a swapped entry.
					if (parametro.isLancamentoNormal() && StringUtils.isEmpty(conta) && StringUtils.isNotEmpty(contraPartida)) {
						conta = contraPartida;
						contraPartida = "";
						isPreencherContraPartida = false;
					}

					cta = contabilidadeHelper.aplicarMascara(conta, "conta", maskFormatter);

					DadosPlanoConta dadosPlanoConta = getPlanoConta(cta);

					if (dadosPlanoConta == null) {
						throw new Exception("Conta contábil " + cta + " não cadastrada.");
					} 

					lancamentoVO.setProperty("CODCTACTB", dadosPlanoConta.codContaReduzida);					

					if (isPreencherContraPartida && StringUtils.isNotEmpty(contraPartida)) {
						cta = contabilidadeHelper.aplicarMascara(contraPartida, "contra-partida", maskFormatter);

						DadosPlanoConta dadosPlanoContraPartida = getPlanoConta(cta);

						if (dadosPlanoContraPartida == null) {
							throw new Exception("Conta contra-partida " + cta + " não cadastrada.");
						} 

						lancamentoVO.setProperty("CODCONPAR", dadosPlanoContraPartida.codContaReduzida);					
					}								

					lancamentoVO.setProperty("REFERENCIA", referencia);

					BigDecimal codCenCus = getCentroResultado(bean.getCenCus());

					if (codCenCus == null) {
						throw new Exception("Centro de Resultado " + bean.getCenCus() + " não cadastrado.");						
					} 

					// The cost center must be valid even when it is then zeroed. It is zeroed when
					// the account does not require one or the company row has UTILCENCUS "N".
					lancamentoVO.setProperty("CODCENCUS", bean.getCenCus());

					if ("N".equals(dadosPlanoConta.centroResultadoObrig) || "N".equals(rs_queTCBEMP.getString("UTILCENCUS"))) {
						lancamentoVO.setProperty("CODCENCUS", BigDecimal.ZERO);
					}

					// For history 4 with a cost center from 10000 to 29999, the cost center
					// becomes 30701; for example, 15000 becomes 30701. A cost center already
					// zeroed above falls outside the range and stays zero.
					if (paramSindiFisco)
					{
					    if ((lancamentoVO.asBigDecimal("CODHISTCTB").intValue() == 4) && (lancamentoVO.asBigDecimalOrZero("CODCENCUS").intValue() >= 10000) &&
					            (lancamentoVO.asBigDecimalOrZero("CODCENCUS").intValue() <= 29999))
					    {
					        lancamentoVO.setProperty("CODCENCUS", BigDecimalUtil.valueOf(30701L));
					    }
					}

					// This looks up the totals bean gravarLote placed under the current key. Only
					// debits add to the batch total, so a credit of any amount leaves TOTLOTE
					// unchanged.
					DadosLoteBean loteBean = mapDadosLoteBean.get(numLoteReferencia);

					if (TIPO_LANCAMENTO_DEBITO.equals(bean.getTipLan())) {                     
						loteBean.setTotalLote(loteBean.getTotalLote().add(vlrLancamento));
					}	

					// ULTLANC keeps the highest entry number seen, starting from the stored value
					// when an existing batch was reused.
					if (bean.getNumLan().compareTo(loteBean.getUltLancamento()) > 0) {
						loteBean.setUltLancamento(bean.getNumLan());
					}

					lancamentoVO.setProperty("LIBERADO", "S");
					lancamentoVO.setProperty("CODPROJ", BigDecimal.ZERO);

					entityFacade.createEntity("Lancamento", lancamentoVO);

					regProcessados++;
					totRegImportados++;

				} else {
					gravarErroImportarLote("Registro " + linha + " inválido. O lote do arquivo (" + bean.getNumLote() + ") é diferente do lote informado (" + parametro.getNumLote() + ").");					
				}
			}

			// Runs only after the loop ends without an exception, so an aborted import never
			// writes the accumulated totals or calls the balance procedure.
			atualizaLote();
		} finally {
			ligaDesligaProc(LIGA);
		}

		return totRegImportados;

	}

	/**
	 * Dispatches on the type code: "T" is fixed width, "D" is delimited and "X" is XML. Any other
	 * code parses nothing, so the list stays empty, both passes do nothing, and processar reports
	 * "Nenhum lançamento importado.".
	 */
	private void preparaDadosDoArquivo() throws Exception {		
		if ("T".equals(parametro.getTipoArquivo())) {
			preparaArquivoTXT();
		} else if ("D".equals(parametro.getTipoArquivo())) {
			preparaArquivoTXTComDelimitador();
		} else if ("X".equals(parametro.getTipoArquivo())) {
			preparaArquivoXML();
		}		
	}

	/**
	 * Fixed-width layout, using 0-based columns: batch 0-11, entry 11-22, account 22-36,
	 * counterpart 36-50, month 50-56, day 56-62, cost center 62-73, amount 73-93, history 93-99,
	 * complement 99-239, type 239-240 and due date 240-251. Only a line shorter than 251
	 * characters raises the length exception, and characters past 251 are ignored.
	 */
	private void preparaArquivoTXT() throws Exception {
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(parametro.getFileUpload()));
		} catch (FileNotFoundException e) {
			throw new Exception("Não foi possível carregar o arquivo especificado.");
		}

		try {
			if (reader != null) {
				String fileLine = null;
				int linha = 0;

				while ((fileLine = reader.readLine()) != null) {
					BackgroundProcess.getInstance().isCanceledProcess();

					// Blank lines are skipped but still counted, so line numbers in error messages
					// match the file.
					linha++;

					if (StringUtils.isNotEmpty(fileLine)) {		
						DadosImportacaoBean bean = null;

						try {
							bean = new DadosImportacaoBean();

							setFieldBean(bean, "numLote", fileLine.substring(0, 11).trim(), linha);
							setFieldBean(bean, "numLan", fileLine.substring(11, 22).trim(), linha);
							setFieldBean(bean, "codCon", fileLine.substring(22, 36).trim(), linha);
							setFieldBean(bean, "conPar", fileLine.substring(36, 50).trim(), linha);
							setFieldBean(bean, "mesMov", fileLine.substring(50, 56).trim(), linha);
							setFieldBean(bean, "diaMov", fileLine.substring(56, 62).trim(), linha);
							setFieldBean(bean, "cenCus", fileLine.substring(62, 73).trim(), linha);
							setFieldBean(bean, "vlrLan", fileLine.substring(73, 93).trim(), linha);
							setFieldBean(bean, "codHis", fileLine.substring(93, 99).trim(), linha);
							setFieldBean(bean, "comHis", fileLine.substring(99, 239).trim(), linha);
							setFieldBean(bean, "tipLan", fileLine.substring(239, 240).trim(), linha);								
							setFieldBean(bean, "datVct", fileLine.substring(240, 251).trim(), linha);
						} catch (StringIndexOutOfBoundsException e) {
							throw new Exception("Arquivo especificado possui mais/menos posições (" + fileLine.length() + ") que a estrutura permite (251).");
						}

						listDadosImportacaoBean.add(bean);
					}
				}

				// A file made only of blank lines also ends here.
				if (listDadosImportacaoBean.size() == 0) {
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
	 * Expects the same twelve fields in the same order as the fixed-width layout, split on the
	 * parameter delimiter. A line with fewer than twelve fields raises an array index exception,
	 * which is not turned into a message. Extra fields are ignored.
	 */
	private void preparaArquivoTXTComDelimitador() throws Exception {
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(parametro.getFileUpload()));
		} catch (FileNotFoundException e) {
			throw new Exception("Não foi possível carregar o arquivo especificado.");
		}				

		try {
			if (reader != null) {
				String fileLine = null;
				int linha = 0;

				while ((fileLine = reader.readLine()) != null) {
					BackgroundProcess.getInstance().isCanceledProcess();

					linha++;

					if (StringUtils.isNotEmpty(fileLine)) {		
						String[] valores;

						try {
							// The delimiter is escaped so that characters such as '|' or '.' split
							// literally rather than as regex syntax. The limit -1 keeps trailing
							// empty fields, so an empty last field (due date) reaches valores[11].
							valores = fileLine.split("\\" + parametro.getDelimitador(), -1);
						} catch (Exception e) {
							throw new Exception("Caracter utilizado como delimitador inválido.");
						}

						DadosImportacaoBean bean = new DadosImportacaoBean();
						setFieldBean(bean, "numLote", valores[0].trim(), linha);
						setFieldBean(bean, "numLan", valores[1].trim(), linha);
						setFieldBean(bean, "codCon", valores[2].trim(), linha);
						setFieldBean(bean, "conPar", valores[3].trim(), linha);
						setFieldBean(bean, "mesMov", valores[4].trim(), linha);
						setFieldBean(bean, "diaMov", valores[5].trim(), linha);
						setFieldBean(bean, "cenCus", valores[6].trim(), linha);
						setFieldBean(bean, "vlrLan", valores[7].trim(), linha);
						setFieldBean(bean, "codHis", valores[8].trim(), linha);
						setFieldBean(bean, "comHis", valores[9].trim(), linha);
						setFieldBean(bean, "tipLan", valores[10].trim(), linha);								
						setFieldBean(bean, "datVct", valores[11].trim(), linha);							

						listDadosImportacaoBean.add(bean);
					}
				}

				if (listDadosImportacaoBean.size() == 0) {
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
	 * Reads each LCTO child of the root element. The month comes from REFERENCIA, the day from
	 * DTMOV, and the due date is parsed as yyyyMMdd by setFieldBean. linha counts LCTO elements,
	 * not text lines.
	 */
	private void preparaArquivoXML() throws Exception {
		Document doc = null;
		int linha = 0;

		// Any failure to open or parse the file becomes the same message, and try-with-resources
		// closes the stream in both cases.
		try (FileInputStream arquivo = new FileInputStream(parametro.getFileUpload())) {
			doc = XMLUtils.buildDocumentFromStream(arquivo);
		} catch (Exception e) {
			throw new Exception("Não foi possível parsear o arquivo xml.");
		}

		Element rootElem = doc.getRootElement();

		Collection<Element> lancamentos = rootElem.getChildren("LCTO");

		for (Element lancamento : lancamentos) {
			BackgroundProcess.getInstance().isCanceledProcess();

			linha++;

			DadosImportacaoBean bean = new DadosImportacaoBean();

			setFieldBean(bean, "numLote", XMLUtils.SimpleXPath.selectSingleNode(lancamento, ".//NUMLOTE").getTextTrim(), linha);
			setFieldBean(bean, "numLan", XMLUtils.SimpleXPath.selectSingleNode(lancamento, ".//NUMLANC").getTextTrim(), linha);
			setFieldBean(bean, "codCon", XMLUtils.SimpleXPath.selectSingleNode(lancamento, ".//CODCTACTB").getTextTrim(), linha);
			setFieldBean(bean, "conPar", XMLUtils.SimpleXPath.selectSingleNode(lancamento, ".//CODCONPAR").getTextTrim(), linha);
			setFieldBean(bean, "mesMov", XMLUtils.SimpleXPath.selectSingleNode(lancamento, ".//REFERENCIA").getTextTrim(), linha);
			setFieldBean(bean, "diaMov", XMLUtils.SimpleXPath.selectSingleNode(lancamento, ".//DTMOV").getTextTrim(), linha);
			setFieldBean(bean, "cenCus", XMLUtils.SimpleXPath.selectSingleNode(lancamento, ".//CODCENCUS").getTextTrim(), linha);
			setFieldBean(bean, "vlrLan", XMLUtils.SimpleXPath.selectSingleNode(lancamento, ".//VLRLANC").getTextTrim(), linha);
			setFieldBean(bean, "codHis", XMLUtils.SimpleXPath.selectSingleNode(lancamento, ".//CODHISTCTB").getTextTrim(), linha);
			setFieldBean(bean, "comHis", XMLUtils.SimpleXPath.selectSingleNode(lancamento, ".//COMPLHIST").getTextTrim(), linha);
			setFieldBean(bean, "tipLan", XMLUtils.SimpleXPath.selectSingleNode(lancamento, ".//TIPLANC").getTextTrim(), linha);								
			setFieldBean(bean, "datVct", XMLUtils.SimpleXPath.selectSingleNode(lancamento, ".//VENCIMENTO").getTextTrim(), linha);

			listDadosImportacaoBean.add(bean);
		}

		if (listDadosImportacaoBean.size() == 0) {
			throw new Exception("Arquivo especificado encontra-se vazio.");
		}
	}

	/**
	 * The "Erros ao consistir lote" header is written before the first message only. Each message
	 * gets an extra "\n" before the writer's "\r\n", which leaves a blank line between messages.
	 */
	private void gravarErroConsistirLote(String mensagem) throws Exception {				
		criarArquivoErro();

		if (!iniciouErrosConsistirLote) {
			writeln(arqErro, "=============================================");
			writeln(arqErro, "Erros ao consistir lote");
			writeln(arqErro, "=============================================");
			writeln(arqErro, "");

			iniciouErrosConsistirLote = true;
		}

		writeln(arqErro, mensagem + "\n");
	}

	/**
	 * Same layout as gravarErroConsistirLote under its own header. importarLote uses it only for
	 * entries whose batch differs from the chosen one.
	 */
	private void gravarErroImportarLote(String mensagem) throws Exception {
		criarArquivoErro();

		if (!iniciouErrosImportarLote) {				
			writeln(arqErro, "=============================================");
			writeln(arqErro, "Erros ao importar lote");
			writeln(arqErro, "=============================================");
			writeln(arqErro, "");

			iniciouErrosImportarLote = true;
		}

		writeln(arqErro, mensagem + "\n");
	}

	/**
	 * Opened on the first error only; a run without errors keeps the empty file the request made.
	 */
	private void criarArquivoErro() throws Exception {
		if (!criouArqErro) {
			arqErro = new BufferedWriter(new FileWriter(parametro.getFileError()));

			criouArqErro = true;
		}
	}

	/**
	 * Ends each line with "\r\n". A null writer is ignored without output.
	 */
	private void writeln(BufferedWriter writer, String line) throws Exception {
		if (writer == null){
			return;
		}

		writer.write(line);
		writer.write("\r\n");
	}

	/**
	 * Passes "S" or "N" to STP_CONTROLE_TCBSAL on the shared connection. The statement is closed
	 * in finally, even if the call fails.
	 */
	private void ligaDesligaProc(boolean status) throws Exception {
		CallableStatement cstmt = null;

		try {
			cstmt = jdbc.getConnection().prepareCall("{call STP_CONTROLE_TCBSAL(?)}");
			cstmt.setString(1, status ? "S" : "N");
			cstmt.execute();	
		} finally {
			JdbcUtils.closeStatement(cstmt);
		}
	}

	/**
	 * Makes sure the batch for this entry exists and has a totals bean, then returns true; every
	 * failure throws instead of returning false. An existing batch is rejected unless adding to
	 * existing batches is allowed, and a reused one keeps its stored TOTLOTE and ULTLANC as
	 * starting values. A new batch is created open, with zero totals, the import time in
	 * COMENTARIOS and DTMOV taken from its first entry.
	 */
	private boolean gravarLote(DadosImportacaoBean bean, Timestamp referencia) throws Exception {
		boolean result = true;

		// For example, batch 7 with a reference on day 1 of month 3 gives "7_0103" followed by the
		// four-digit year. The key is set even when the batch is already cached, because
		// importarLote reads it afterwards.
		numLoteReferencia = bean.getNumLote() + "_" + StringUtils.formatTimestamp(referencia, "ddMMyyyy");

		if (mapDadosLoteBean.containsKey(numLoteReferencia)) {
			return result;
		}

		DynamicVO loteVO = null;

		try {
			loteVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("MestreLote", new Object [] { parametro.getCodEmpresa(), referencia, bean.getNumLote() });

			if (!parametro.isAddLancamentoEmLotesExistentes()) {
				// This exception is not a FinderException, so the catch below does not handle it
				// and it aborts the import.
				throw new Exception("Já existe o lote " + bean.getNumLote() + " para referência " + StringUtils.formatTimestamp(referencia, "dd/MM/yyyy") + ".");	
			}
		} catch (FinderException e) {
			loteVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("MestreLote");

			loteVO.setProperty("CODEMP", parametro.getCodEmpresa());
			loteVO.setProperty("NUMLOTE", bean.getNumLote());

			try {                                                      
				loteVO.setProperty("DTMOV", TimeUtils.buildData(bean.getDiaMov().intValue(), bean.getMesMov().intValue() - 1, parametro.getReferencia().intValue()));
			} catch (Exception e2) {
				throw new Exception("Dados de data do arquivo inválidos.");                       
			}

			loteVO.setProperty("TOTLOTE", BigDecimal.ZERO);
			loteVO.setProperty("COMENTARIOS", formatDate(TimeUtils.getNow()));
			loteVO.setProperty("SITUACAO", SITUACAO_ABERTO);
			loteVO.setProperty("ULTLANC", BigDecimal.ZERO);
			loteVO.setProperty("CODUSU", parametro.getUserId());
			loteVO.setProperty("REFERENCIA", referencia);
			
			entityFacade.createEntity("MestreLote", loteVO);
		}

		insereLoteNaMemoria(loteVO);

		return result;
	}

	/**
	 * Stores the bean under the current numLoteReferencia, so it must run right after gravarLote
	 * sets that key.
	 */
	private void insereLoteNaMemoria(DynamicVO loteVO) throws Exception {
		DadosLoteBean loteBean = new DadosLoteBean(); 

		loteBean.setNumLote(loteVO.asBigDecimalOrZero("NUMLOTE"));
		loteBean.setReferencia(loteVO.asTimestamp("REFERENCIA"));
		loteBean.setTotalLote(loteVO.asBigDecimalOrZero("TOTLOTE"));
		loteBean.setUltLancamento(loteVO.asBigDecimalOrZero("ULTLANC"));

		mapDadosLoteBean.put(numLoteReferencia, loteBean);

	}		

	/**
	 * Builds the text stored in COMENTARIOS. The month is passed 0-based as Calendar gives it, and
	 * only the minutes are padded to two digits, so 9:05 reads "às 9:05".
	 */
	private String formatDate(Timestamp date) throws Exception {		
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(date.getTime());

		Integer[] valores = new Integer[6];
		valores[0] = cal.get(Calendar.DAY_OF_WEEK);
		valores[1] = cal.get(Calendar.DAY_OF_MONTH);
		valores[2] = cal.get(Calendar.MONTH);
		valores[3] = cal.get(Calendar.YEAR);
		valores[4] = cal.get(Calendar.HOUR_OF_DAY);
		valores[5] = cal.get(Calendar.MINUTE);

		return "Lote Importado em " + TimeUtils.getDayOfWeek(valores[0]) + ", " + valores[1] + ", " + TimeUtils.getMonthOfYear(valores[2]) + " de " + valores[3] + ", às " + valores[4] + ":" + (valores[5] < 10 ? "0" + valores[5] : valores[5]);			
	}

	// Blanks out every |...| segment of the standard history text
	private String getHistoricoPadrao(BigDecimal codHistorico) throws Exception {
		String result = getHistorico(codHistorico);

		if (result == null) {
			result = "";
		}

		// Trace: "Pago |NF| ref" blanks positions 5 through 8 and returns "Pago" plus six spaces
		// plus "ref". The inner spaces are kept, and only the ends are trimmed. An unclosed bar
		// blanks everything to the end, so "A |B" gives "A".
		int i = result.indexOf('|');
		int ultimaPosicao = result.length() - 1;
		char[] histPadrao = result.toCharArray();

		while (i >= 0) {				
			histPadrao[i] = ' ';

			while ((i <= ultimaPosicao) && (histPadrao[i] != '|')) {
				histPadrao[i] = ' ';
				i++;
			}

			if (i <= ultimaPosicao) {
				histPadrao[i] = ' ';
			}

			i = new String(histPadrao).indexOf('|');
		}

		result = new String(histPadrao).trim();

		return result;
	}

	/**
	 * For each batch touched by this run, reloads the entity, writes the accumulated TOTLOTE and
	 * ULTLANC, and calls the balance procedure. A batch that can no longer be found is skipped
	 * without an error.
	 */
	private void atualizaLote() throws Exception {		
		PersistentLocalEntity loteEntity = null;
		DynamicVO loteVO = null;

		for (Map.Entry<String, DadosLoteBean> entry : mapDadosLoteBean.entrySet()) {
			try {
				loteEntity = entityFacade.findEntityByPrimaryKey("MestreLote", 
						new Object[] { parametro.getCodEmpresa(), entry.getValue().getReferencia(), entry.getValue().getNumLote()});              

				loteVO = (DynamicVO) loteEntity.getValueObject();				

				loteVO.setProperty("TOTLOTE", entry.getValue().getTotalLote());
				loteVO.setProperty("ULTLANC", entry.getValue().getUltLancamento());

				loteEntity.setValueObject(loteVO);

				atualizaSaldoLote(loteVO);
			} catch (FinderException e) {				
			}
		}
	}

	/**
	 * Calls STP_ATUALIZA_SALDO_LOTE with company, reference, batch number, the constant 1 and the
	 * last entry number, in that order, then reports progress for the batch.
	 */
	private void atualizaSaldoLote(DynamicVO loteVO) throws Exception 
	{    
        ProcedureCaller atualizaSaldoLote = new ProcedureCaller("STP_ATUALIZA_SALDO_LOTE");

        atualizaSaldoLote.addInputParameter(parametro.getCodEmpresa());
        atualizaSaldoLote.addInputParameter(loteVO.asTimestamp("REFERENCIA"));
        atualizaSaldoLote.addInputParameter(loteVO.asBigDecimalOrZero("NUMLOTE"));
        atualizaSaldoLote.addInputParameter(BigDecimal.ONE);
        atualizaSaldoLote.addInputParameter(loteVO.asBigDecimalOrZero("ULTLANC"));

        atualizaSaldoLote.execute(jdbc.getConnection());

        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(
                "Atualizando saldos do lote " + loteVO.asBigDecimalOrZero("NUMLOTE").toString() + " da referência "
                        + StringUtils.formatTimestamp(loteVO.asTimestamp("REFERENCIA"), "dd/MM/yyyy") + ".");
    }

	/**
	 * Cache entry for mapDadosPlanoConta. Its private fields are read and set directly by the
	 * enclosing class.
	 */
	public class DadosPlanoConta {
		private BigDecimal codContaReduzida;
		private String centroResultadoObrig;		
	}	
	
	/**
	 * Sets a field of the bean by reflection, using the declared field named fieldName, and
	 * converts the text by the field's type. BigDecimal text loses its dots and commas, and empty
	 * text becomes zero. Timestamp text is parsed as a text or XML date, empty text gives null,
	 * and String text is stored as given. An error whose cause carries the message "Argumento"
	 * keeps its own text; any other error gets the generic structure message, with the line number
	 * and the field name in capitals.
	 */
	private void setFieldBean(Object bean, String fieldName, String value, int linha) throws Exception
	{		
		boolean isTipoInvalido = false;
		if (bean == null) {
			throw new Exception("Identificado objeto inválido na Preparação do arquivo.");
		} else if (StringUtils.getNullAsEmpty(fieldName) == null) {
			throw new Exception("Não foi definido o campo a ser preenchido na Preparação do arquivo."); 
		}


		Field field = bean.getClass().getDeclaredField(fieldName);

		if (field == null) {
			throw new Exception("Identificado campo inválido na Preparação do arquivo.");
		}

		field.setAccessible(true);

		try {
			if (BigDecimal.class.isAssignableFrom(field.getType())) {				
				// For example, "1.234,56" becomes 123456 and "" becomes zero. Any separator is
				// removed, so the digits alone set the value.
				value = StringUtils.getNullAsEmpty(value).replaceAll("\\.", "").replaceAll("\\,", "");
				BigDecimal bigDecimalValue = (StringUtils.isEmpty(value)) ? BigDecimal.ZERO : new BigDecimal(value);
				validaCamposNumericos(fieldName, bigDecimalValue);
				field.set(bean, bigDecimalValue);
			}						
			else if (Timestamp.class.isAssignableFrom(field.getType())) {	
				if (Arrays.asList(new String[] {"T", "D"}).contains(parametro.getTipoArquivo())) {	
					validaDataVencimento(fieldName, value);
					// For text files the third slash-separated part decides the pattern:
					// "05/03/24" uses dd/MM/yy and "05/03/2024" uses dd/MM/yyyy.
					field.set(bean, StringUtils.getEmptyAsNull(value) == null ? null : value.split("\\/")[2].length() == 2 ? new Timestamp(FORMAT_DATE_TXT_ANO2.parse(value).getTime()) : new Timestamp(FORMAT_DATE_TXT.parse(value).getTime()));
				} else {	
					// XML due dates use yyyyMMdd, for example "20240305", and empty text becomes
					// null.
					field.set(bean, StringUtils.getEmptyAsNull(value) == null ? null : new Timestamp(FORMAT_DATE_XML.parse(value).getTime()));
				}
			}			
			else if (String.class.isAssignableFrom(field.getType())) {
				field.set(bean, value);		
			}
			else {
				isTipoInvalido = true;
			}
		} catch (Exception e) {
		    if ((e.getCause() != null) && e.getCause().getMessage().equals("Argumento")) {
		        throw new Exception(e.getMessage() + " (Linha: " + linha + ", Campo: " + fieldName.toUpperCase() + " não é válido)."); 
		    }
			throw new Exception("Os dados do arquivo não se encontram com a estrutura esperada. (Linha: " + linha + ", Campo: " + fieldName.toUpperCase() + " não é válido).");
		}

		// This is raised outside the try so that the generic message in the catch does not replace
		// it.
		if (isTipoInvalido) throw new Exception("Método setFieldBean não preparado para o tipo do field.");
	}
	
	/**
	 * Range-checks only the field names "referencia" (1 to 12) and "dtMovimento" (1 to 31). Values
	 * for any other field name pass unchanged.
	 */
	private void validaCamposNumericos(String fieldName, BigDecimal bigDecimalValue) throws Exception {
		if (fieldName.equals("referencia")) {
			if ((bigDecimalValue.intValue() < 1) || (bigDecimalValue.intValue() > 12)) {
				// The cause message "Argumento" is the marker setFieldBean looks for to keep this
				// text in its error.
				throw new Exception("Argumento inválido para codificação da data.", new Throwable("Argumento"));
			}
		} else if (fieldName.equals("dtMovimento")) {
			if ((bigDecimalValue.intValue() < 1) || (bigDecimalValue.intValue() > 31)) {
				throw new Exception("Argumento inválido para codificação da data.", new Throwable("Argumento"));
			}
		}
	}
	
	/**
	 * Acts only on the field names "vencimento" and "datVct". setFieldBean calls it only for the
	 * "T" and "D" file types, before it parses the date.
	 */
	private void validaDataVencimento(String fieldName, String value) throws Exception
	{
		// Checks only that the three slash-separated parts are integers. Fewer than three parts
		// also lands in the catch; an empty due date is left to become null.
		if ((("vencimento".equals(fieldName)) || ("datVct".equals(fieldName))) && StringUtils.isNotEmpty(value)) {
			String [] values = value.split("\\/");
			
			try {
				Integer.parseInt(values[0]);
				Integer.parseInt(values[1]);
				Integer.parseInt(values[2]);			    
			} catch (Exception e) {
				throw new Exception("Argumento inválido para codificação da data.", new Throwable("Argumento"));
			}
		}
	}
}
