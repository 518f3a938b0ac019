/*
 * Imports an ECD text file of pipe-separated records into the lote entity MestreLote and the
 * lançamento table TCBLAN for one company, using lote number 1 throughout. The constructor loads
 * the company records and the external-account links. processar then runs importarLote, which
 * reads the upload twice: first to find the I010 record with the bookkeeping type and layout
 * version, then to validate the 0000 header and import the records. In the second pass each I200
 * record becomes a monthly lote total and each I250 record a batched TCBLAN insert. Problems are
 * written to a lazily created error file instead of stopping at once; if any was written,
 * processar throws with the counters, otherwise it runs two database consistency checks and then
 * updates the last lançamento number of the lotes. Shared fields carry the current month, lote and
 * numbering counters from each I200 to the I250 lines after it, so records must be handled in file
 * order.
 */
package br.com.meldaria.mgecontab.model.importacao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecontab.model.helper.ContabilidadeHelper;
import br.com.meldaria.mgecontab.model.importacao.sql.LoaderImportacao;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.swing.text.MaskFormatter;

/**
 * Counters, caches, the open lote and the batch statement are instance state filled during one
 * processar call; nothing resets them, so a second call on the same instance would start from the
 * previous run's values.
 */
@SuppressWarnings("deprecation")
public class ImportacaoDeLotesECDService {
	
	//=================================================================================================================================================================================
	//VARIAVEIS GLOBAIS------------------------------------------------------------------------------------------------------------------------------------------------------
	//=================================================================================================================================================================================
	
	//INSTANCIAS DE OBJETOS-----------------------------------
	private JdbcWrapper jdbc;
	private EntityFacade entityFacade;
	/**
	 * Holds the user's choices and also receives values found during the import: bookkeeping type
	 * and layout version from I010, the period dates from the 0000 header, and the error file.
	 */
	private ImportacaoDeLotesECDBean parametro;
	/**
	 * Opened only when the first error is written; processar flushes and closes it in its finally
	 * block.
	 */
	private BufferedWriter arqErro;
	/**
	 * Company record whose CGC must equal the CNPJ of the 0000 header.
	 */
	private DynamicVO empresaVO;
	/**
	 * Accounting settings of the company: DTINICPERCTB and DTFIMPERCTB bound the file period, and
	 * CODEMPPLACTA selects whose chart-of-accounts mask is used.
	 */
	private DynamicVO empresaContabilidadeVO;
	private ContabilidadeHelper contabilidadeHelper;
	/**
	 * Built when the mask is first loaded; it stays null if no mask row exists, and account codes
	 * are then queried without a mask.
	 */
	private MaskFormatter maskFormatter;
	private String mascEmpresaPlanoConta;	
	/**
	 * Set by the first error written. processar treats it as failure of the whole import, so even
	 * a warning such as a truncated history makes the import throw.
	 */
	private boolean criouArqErro;
	/**
	 * Ensures the banner is written once, before the first message.
	 */
	private boolean iniciouErros;

	//TOTAIS PARA SANITY-CHECK--------------------------------
	private	BigDecimal totalLoteImportado = BigDecimal.ZERO;
	/**
	 * Counts lotes actually created, while totalLoteImportado counts every I200 record read;
	 * several I200 records of one month share one lote, so the two can differ.
	 */
	private	BigDecimal totalRealLoteImportado = BigDecimal.ZERO;
	/**
	 * Counts I250 records handed to inserirLancamento, including those it rejects.
	 */
	private	BigDecimal totalLancamentoImportado = BigDecimal.ZERO;
	/**
	 * These error counters are shown by lancarException(true).
	 */
	private	BigDecimal totalLoteErro = BigDecimal.ZERO;
	private	BigDecimal totalLancamentoErro = BigDecimal.ZERO;
	
	//MAPS PARA CACHE-----------------------------------------
	private Map<String, BigDecimal> mapVinculoContaContabil = new HashMap<String, BigDecimal>();
	/**
	 * External account code with its dots removed, so a file code written without the mask still
	 * matches: "1.1.01" is also stored as "1101".
	 */
	private Map<String, BigDecimal> mapVinculoContaContabilSemMascara = new HashMap<String, BigDecimal>();
	/**
	 * Cache of codes already found in the chart of accounts by getContaContabilFromTCBPLA, keyed
	 * by the code as it was queried.
	 */
	private Map<String, BigDecimal> mapContaContabilPlanoContaSistema = new HashMap<String, BigDecimal>();
	/**
	 * Per month start, how many I200 records of that month have been read so far; this number is
	 * the NUMLANC of the I250 lines that follow.
	 */
	private Map<Timestamp, BigDecimal> mapNumLancPorReferencia = new HashMap<Timestamp, BigDecimal>();
	/**
	 * Keyed by "monthStartMillis-NUMLANC", gives the SEQUENCIA for the next I250 of that
	 * lançamento.
	 */
	private Map<String, BigDecimal> mapSequenciaPorNumLancReferencia = new HashMap<String, BigDecimal>();
	
	//OUTRAS VARIAVEIS----------------------------------------
	private Timestamp dtLancamento;
	/**
	 * dtLancamento is the date of the current I200; referencia is the first day of its month, used
	 * as REFERENCIA of the lote and of its lançamentos.
	 */
	private Timestamp referencia;
	/**
	 * Created on first use with reusable statements and released in the finally block of
	 * importarLote.
	 */
	private NativeSql queContaContabil;
	
	//OTIMIZACAO - JDBC BATCH
	private PreparedStatement pstmInsTcbLan;
	/**
	 * The lote of the month being filled. Its VO collects TOTLOTE in memory and is written to the
	 * entity only when another month starts or the file ends.
	 */
	private DynamicVO loteAtualVO;
	private PersistentLocalEntity loteAtualEntity;
	private int tcbLanBatchSize = 250; /** tamanho do batch jdbc usado para realizar insert em tcblan */
	private int countLanBatchSize = 0; /** quantidade de inserts acumulados no batch atual */
	
	/**
	 * Column positions of records 0000, I200 and I250 for the layout version read from I010; set
	 * before the second pass.
	 */
	private RegistrosECD registro;
	
	/**
	 * Accepted layout versions, each in both spellings.
	 */
	private List<String> listVersoes = new ArrayList<String>();
	
	//=================================================================================================================================================================================
	//CONSTANTES-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	//=================================================================================================================================================================================
	
	private final SimpleDateFormat FORMATO = new SimpleDateFormat("ddMMyyyy");
	private static final String PATH_BASE = "Contabilidade/"; /** diretorio que serao armazenados os arquivos de error ao importar os lotes */	
	private static final String ABERTO = "A";
	private static final String DEBITO = "D";
	/**
	 * Any I250 indicator other than D is stored with this value.
	 */
	private static final String CREDITO = "R";
	
	private static final String VERSAO_4_00 = "4.00";
	private static final String VERSAO_400 = "400";
	private static final String VERSAO_5_00 = "5.00";
	private static final String VERSAO_500 = "500";
	private static final String VERSAO_6_00 = "6.00";
	private static final String VERSAO_600 = "600";
	
	/**
	 * Bookkeeping types accepted in the I010 record.
	 */
	private static final String LIVRO_DIARIO_COMPLETO = "G";
	private static final String LIVRO_DIARIO_RESUMIDO = "R";
	
	//TEMPO DE EXECUCAO
	private long beginProcessTime;
	/**
	 * Zero means the next inserted lançamento prints a progress line; otherwise it holds the time
	 * of the last print.
	 */
	private long timeBetweenLancChecks;
	private long intervalBetweenChecks = 30000L; /** intervalo de checagem em milisegundos */	
	
	//=================================================================================================================================================================================
	//CONSTRUTOR-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	//=================================================================================================================================================================================
	
	public ImportacaoDeLotesECDService(JdbcWrapper jdbc, EntityFacade entityFacade, ImportacaoDeLotesECDBean importacaoDeLotesECDBean) throws Exception {
		this.jdbc = jdbc;
		this.entityFacade = entityFacade;
		this.parametro = importacaoDeLotesECDBean;
		
		contabilidadeHelper = new ContabilidadeHelper(parametro.getUserId());
		// Company records and account links are read once per instance, before any line of the
		// file.
		carregarEmpresa();
		montaMapVinculoContaContabil();
		populaListaVersoes();
	}

	//=================================================================================================================================================================================
	//CARREGAMENTOS INICIAIS-------------------------------------------------------------------------------------------------------------------------------------------------------
	//=================================================================================================================================================================================
	
	private void carregarEmpresa() throws Exception {		
		empresaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { parametro.getCodEmpresa() });
		empresaContabilidadeVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", new Object[] { parametro.getCodEmpresa() });
	}
	
	
	/**
	 * Busca vinculos das contas externas para otimizar a busca da conta contabil.
	 * */
	private void montaMapVinculoContaContabil() throws Exception {
		
		NativeSql sqlContaExterna = null;
		ResultSet rsetContaExterna = null;
			
		try {
			sqlContaExterna = new NativeSql(jdbc);
			sqlContaExterna.loadSql(LoaderImportacao.class, "queContaContabilExterna.sql");
			sqlContaExterna.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			rsetContaExterna = sqlContaExterna.executeQuery();
			// Each linked external account is stored twice, as written and without dots; a later
			// row with the same key overwrites the earlier one.
			while (rsetContaExterna.next()) {
				//COM MASCARA
				mapVinculoContaContabil.put(rsetContaExterna.getString("CONTAEXTERNA"), rsetContaExterna.getBigDecimal("CODCTACTB"));
				//REMOVENDO MASCARA
				mapVinculoContaContabilSemMascara.put(rsetContaExterna.getString("CONTAEXTERNA").replace(".", ""), rsetContaExterna.getBigDecimal("CODCTACTB"));
			}
			
		} finally {
			NativeSql.releaseResources(sqlContaExterna);
			JdbcUtils.closeResultSet(rsetContaExterna);
		}
		
	}
	
	
	//popula a list de versoes disponiveis
	private void populaListaVersoes() throws Exception {
		// Each supported version appears in both spellings that I010 may carry, for example "6.00"
		// and "600".
		listVersoes.add(VERSAO_4_00);
		listVersoes.add(VERSAO_400);
		listVersoes.add(VERSAO_5_00);
		listVersoes.add(VERSAO_500);
		listVersoes.add(VERSAO_6_00);
		listVersoes.add(VERSAO_600);
	}
	
	//=================================================================================================================================================================================
	// PROCESSAR
	//=================================================================================================================================================================================
	
	public void processar() throws Exception {
		
		try {
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Iniciando...");
			beginProcessTime = System.currentTimeMillis();
			
			// importarLote may already throw through lancarException for fatal file or header
			// problems; the code below runs only after the second pass has ended normally.
			importarLote();
			
			// Any error message written during the import, even for a single line, fails the
			// import and reports the record and error counts.
			if (criouArqErro) {
				lancarException(true);
			} else {
								
				// These checks run only on an import with no errors. Each looks at lote 1 of the
				// company in the file period, and the first one that finds a divergence writes its
				// message and throws, so the last-lançamento update runs only when both pass.
				if (existeDivergenciaDebitoCredito()) {
					gravarErroNoArquivo("Não houve erro direto na importação do(s) lote(s) e/ou do(s) lançamento(s), porém houve divergência de valores entre o total de débito e o total de crédito. Verificar o arquivo da ECD.");
					lancarException(true);
				} else {
					if (existeDivergenciaLoteLancamento()) {
						gravarErroNoArquivo("Não houve erro direto na importação do(s) lote(s) e/ou do(s) lançamento(s), porém houve divergência de valores entre o total dos lotes e o total dos lançamentos. Verificar o arquivo da ECD.");
						lancarException(true);
					} else {
						atualizarUltimoLancamentoPorLote(); //atualizando o numero do ultimo lancamento dos lotes
					}
				}
				
			}
			
			// Reached only if nothing above threw; the counts shown are the lotes created and the
			// I250 records read.
			String mensagem = "Nenhum lançamento importado.";
			
			if (totalLoteImportado.compareTo(BigDecimal.ZERO) > 0 || totalLancamentoImportado.compareTo(BigDecimal.ZERO) > 0) {
				mensagem = "Importação realizada com sucesso.";
				mensagem += "\n\nTotal de lote(s) importado(s): " + totalRealLoteImportado + ".";
				mensagem += "\nTotal de lançamento(s) importado(s): " + totalLancamentoImportado + ".";
			}
			
			BackgroundProcess.getInstance().getCurrent().info.setMsgResult(mensagem);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(mensagem);
			
		} finally {
			// The error file is closed on success and on failure, so its content is complete
			// before any exception reaches the caller.
			if (arqErro != null) {
				arqErro.flush();
				arqErro.close();
			}
		}
		
	}
	
	
	//=================================================================================================================================================================================
	// IMPORTAR LOTE
	//=================================================================================================================================================================================
	
	private void importarLote() throws Exception {

		// The same upload is opened twice: readerVersao only locates I010, and reader imports from
		// the first line on.
		BufferedReader readerVersao = null;
		BufferedReader reader = null;

		try {
			readerVersao = new BufferedReader(new FileReader(parametro.getFileUpload()));
			reader = new BufferedReader(new FileReader(parametro.getFileUpload()));
			
		} catch (FileNotFoundException e) {
			gravarErroNoArquivo("Não foi possível carregar o arquivo especificado.");
			lancarException(false);
		}
		
		String fileLine = null;
		
		try {

			if (readerVersao != null) {
				
				// Stops at the first I010; lines before it are only checked for cancellation.
				while ((fileLine = readerVersao.readLine()) != null) {
					
					BackgroundProcess.getInstance().isCanceledProcess(); //verificando se o processo em background foi cancelado
					
					if (StringUtils.isNotEmpty(fileLine)) {

						String[] vlrLine = null;
						try {
							// ECD lines begin with a pipe, so index 0 is empty and index 1 is the
							// record code: "|I010|G|6.00|" splits into "", "I010", "G", "6.00",
							// since split drops the trailing empty string.
							vlrLine = fileLine.split("\\|");
						} catch (Exception e) {
							gravarErroNoArquivo("Não foi possível parsear o arquivo. A estrutura se encontra com formato inválido.");
							lancarException(false);
						}
						
						if ("I010".equals(getValueFromArray(vlrLine, 1))) {
							parametro.setTipoEscrituracao(getValueFromArray(vlrLine, 2));
							parametro.setVersaoLayout(getValueFromArray(vlrLine, 3));
							break;
						}
						
					}
					
				}
				
			}
			
			
			
			//se o tipo da escrituracao for livro Diario Completo (G) ou livro Diário com Escrituracao Resumida (R)
			if (!Arrays.asList(LIVRO_DIARIO_COMPLETO, LIVRO_DIARIO_RESUMIDO).contains(parametro.getTipoEscrituracao())) {
				gravarErroNoArquivo("Somente os tipos de escrituração 'G - Livro Diário (Completo sem escrituração auxiliar)' ou 'R - Livro Diário com Escrituração Resumida (com escrituração auxiliar)' estão preparados para realizar a importação do arquivo.");
				lancarException(false);
			}
			
			//se a versao for 4.00, 5.00 ou 6.00 (com ou sem ponto)
			if (!listVersoes.contains(parametro.getVersaoLayout())) {
				gravarErroNoArquivo("Somente versões igual a 4.00, 5.00 ou 6.00 são suportadas para importação. Para versões superiores entre em contato com a Meldaria.");
				lancarException(false);
			}
			
			//setando as colunas dos registros de acordo com a versao recuperada 
			registro = new RegistrosECD(parametro.getVersaoLayout());
			
			// reader has not been read yet, so this pass starts again at the first line, the 0000
			// header.
			fileLine = null;

			if (reader != null) {
				
				// Fifteen placeholders in column order; REFERENCIA and DTMOV go through onlyDate
				// in the SQL.
				StringBuffer insTcblan = new StringBuffer();
				insTcblan.append("INSERT INTO TCBLAN (");
				insTcblan.append("CODEMP, NUMLOTE, NUMLANC, REFERENCIA, CODUSU, ");
				insTcblan.append("LIBERADO, CODCTACTB, CODCENCUS, ");
				insTcblan.append("CODHISTCTB, COMPLHIST, VLRLANC, DTMOV, ");
				insTcblan.append("TIPLANC, NUMDOC, SEQUENCIA) ");
				insTcblan.append("VALUES (?, ?, ?, onlyDate(?), ?, ?, ?, ?, ?, ?, ?, onlyDate(?), ?, ?, ?)");
				
				// The statement is created once and filled for each I250 by inserirLancamento; the
				// finally block below closes it.
				jdbc.openSession();
				pstmInsTcbLan = jdbc.getPreparedStatement(insTcblan.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
				
				//percorrendo o arquivo
				boolean isPrimeiraLinha = true;
				// Becomes true at the first I200. From then on, the first record that is neither
				// I200 nor I250 ends the pass; records before the first I200 are skipped.
				boolean iniciouImportacao = false;
				while ((fileLine = reader.readLine()) != null) {
					
					BackgroundProcess.getInstance().isCanceledProcess(); //verificando se o processo em background foi cancelado
					
					if (StringUtils.isNotEmpty(fileLine)) {

						String[] vlrLine = null;
						try {
							vlrLine = fileLine.split("\\|");
						} catch (Exception e) {
							gravarErroNoArquivo("Não foi possível parsear o arquivo. A estrutura se encontra com formato inválido.");
							lancarException(false);
						}
						
						//VALIDACOES DA PRIMEIRA LINHA
						if (isPrimeiraLinha) {

							BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Iniciando validações...");
							
							// Throws on any header problem and sets the period dates that the
							// removal and the existence check below rely on.
							validarDadosPrimeiraLinha(vlrLine);
							
							//validando se deve ou nao remover lotes e lancamentos no periodo
							if (parametro.isSubstituirLotes()) {
								// Lançamentos are removed before the lotes of the same company,
								// lote 1 and period, so both are cleared for the file period
								// before anything is inserted.
								removerLancamentosNoPeriodo(BigDecimal.ONE);
								removerLotesNoPeriodo(BigDecimal.ONE);
							} else {
								// Without the replace option, any lote 1 already in the period
								// stops the import before any insert.
								if (existeLoteGerado(BigDecimal.ONE)) {
									gravarErroNoArquivo("Existem lançamentos para a empresa com o mesmo número de lote e mesmo período informado no arquivo. "
											+ "Para realizar a importação marque a opção \"Substituir lotes já existentes\".");
									lancarException(false);
								}
							}
							
							isPrimeiraLinha = false;
							
						//REGISTROS DE INTERESSE PARA IMPORTACAO - LOTE E LANCAMENTO
						} else {
							
							if (iniciouImportacao && !Arrays.asList("I200", "I250").contains(getValueFromArray(vlrLine, 1))) {
								break;
							}
							
							BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Importando lote...");
							
							//REGISTRO DE LOTE - I200
							if ("I200".equals(getValueFromArray(vlrLine, 1))) {
								// Sets dtLancamento and referencia for the I250 lines that follow,
								// and adds the I200 value to the month's lote.
								inserirAtualizarLote(vlrLine);
								
								if (!iniciouImportacao) {
									iniciouImportacao = true;
								}
								
								//SANITY-CHECK - REGISTRO DE LOTE - I200
								totalLoteImportado = totalLoteImportado.add(BigDecimal.ONE);
								
								//CONTROLE DE SEQUENCIAS PARA OS LANCAMENTOS
								if (mapNumLancPorReferencia.containsKey(referencia)) {
									// Each I200 of a month gets the next NUMLANC: the first I200
									// of a month gets 1, the next one of that month 2.
									mapNumLancPorReferencia.put(referencia, mapNumLancPorReferencia.get(referencia).add(BigDecimal.ONE));
								} else {
									mapNumLancPorReferencia.put(referencia, BigDecimal.ONE);
								}
								
								// The new lançamento starts at SEQUENCIA 1; a key already present
								// is left unchanged.
								String key = getKeyMapSequenciaPorNumLancReferencia();
								if (!mapSequenciaPorNumLancReferencia.containsKey(key)) {
									mapSequenciaPorNumLancReferencia.put(key, BigDecimal.ONE);
								}
								
							//REGISTRO DE LANCAMENTO - I250
							} else if ("I250".equals(getValueFromArray(vlrLine, 1))) {
								
								// May reject the line and write an error; the counters below
								// advance in either case.
								inserirLancamento(vlrLine);
								
								//SANITY-CHECK - REGISTRO DE LANCAMENTO - I250
								totalLancamentoImportado = totalLancamentoImportado.add(BigDecimal.ONE);
								
								//CONTROLE DE SEQUENCIAS PARA OS LANCAMENTOS
								String key = getKeyMapSequenciaPorNumLancReferencia();
								if (mapSequenciaPorNumLancReferencia.containsKey(key)) {
									// SEQUENCIA was read before this increment, so the lines of
									// one I200 get 1, 2, 3 and so on. Example: I200, I250, I250
									// and a second I200 in one month give NUMLANC/SEQUENCIA 1/1
									// and 1/2, and the second I200 starts at 2/1.
									mapSequenciaPorNumLancReferencia.put(key, mapSequenciaPorNumLancReferencia.get(key).add(BigDecimal.ONE));
								} else {
									mapSequenciaPorNumLancReferencia.put(key, BigDecimal.ONE);
								}
								
							}
						 
						}
						
					}					
					
				} //FIM WHILE - PERCORRENDO O ARQUIVO
				
			}
			
			//enviando as ultimas insercoes pendentes do batch para a base
			if (countLanBatchSize > 0 && pstmInsTcbLan != null) {
				// Sends the inserts left in the last batch of fewer than 250; without this the
				// tail of the file would not reach the database.
				pstmInsTcbLan.executeBatch();
			}
			
			if (loteAtualEntity != null && loteAtualVO != null) {
				// Writes the TOTLOTE summed for the last month, which no later I200 would
				// otherwise save.
				loteAtualEntity.setValueObject(loteAtualVO);
			}
			
		} finally {
			
			if (readerVersao != null) {
				readerVersao.close();
			}
			
			if (reader != null) {
				reader.close();
			}
			
			//FECHANDO STATEMENTS REALIZADOS MANUALMENTE
			if (pstmInsTcbLan != null) {
				pstmInsTcbLan.close();
			}
			NativeSql.releaseResources(queContaContabil);
			
			try {
				// The upload is deleted whether the import succeeded or failed.
				parametro.getFileUpload().delete();
			} catch (Exception e) {
				//falha ao apagar o arquivo enviado nao gera erro
			}
			
		}

	}

	
	/**
	 * Valida dados do cabecalho
	 * */
	private void validarDadosPrimeiraLinha(String[] vlrLine) throws Exception {
		
		// Collects every header problem into the error file and throws once at the end, so all of
		// them are reported together.
		boolean temErro = false;

		//VALIDA SE FOI SELECIONADO ARQUIVO CERTO
		if (!"0000".equals(getValueFromArray(vlrLine, registro.getColunasReg0000().get("REG"))) || !"LECD".equals(getValueFromArray(vlrLine, registro.getColunasReg0000().get("LECD")))) {
			gravarErroNoArquivo("Arquivo não é uma ECD. Os campo 1 e 2 da primeira linha devem ser respectivamente '0000' e 'LECD'.");
			temErro = true;
		}

		//VALIDA SE A ECD E' DA EMPRESA DESEJADA
		if (!StringUtils.getNullAsEmpty(empresaVO.asString("CGC")).equals(getValueFromArray(vlrLine, registro.getColunasReg0000().get("CNPJ")))) {
			gravarErroNoArquivo("CNPJ da ECD diferente da empresa selecionada.");
			temErro = true;
		}

		//VALIDA PERIODO DO ARQUIVO
		String dataInicial = getValueFromArray(vlrLine, registro.getColunasReg0000().get("DT_INI"));
		String dataFinal = getValueFromArray(vlrLine, registro.getColunasReg0000().get("DT_FIN"));
		Timestamp dtInicial = null;
		Timestamp dtFinal = null;
		
		try {
			// Dates are ddMMyyyy. The parsed dates are also stored in parametro, where later steps
			// read the period.
			dtInicial = new Timestamp(FORMATO.parse(dataInicial).getTime());
			parametro.setDtInicialPeriodo(dtInicial);
			
		} catch (Exception e) {
			gravarErroNoArquivo("Período inválido. A data inicial contida no arquivo não está com a estrutura esperada 'ddMMyyyy'. Data no arquivo: " + dataInicial + ".");
			temErro = true;
		}
		
		try {
			dtFinal = new Timestamp(FORMATO.parse(dataFinal).getTime());
			parametro.setDtFinalPeriodo(dtFinal);
			
		} catch (Exception e) {
			gravarErroNoArquivo("Período inválido. A data final contida no arquivo não está com a estrutura esperada 'ddMMyyyy'. Data no arquivo: " + dataFinal + ".");
			temErro = true;
		}
		
		if (TimeUtils.compareOnlyDates(dtInicial, dtFinal) > 0) {
			gravarErroNoArquivo("Período inválido. A data inicial não pode ser maior que a data final.");
			temErro = true;
		}
		
		if (isDataArquivoForaPeriodoContabil(dtInicial, dtFinal)) {
			gravarErroNoArquivo("Período da ECD diferente do período contábil da empresa selecionada.");
			temErro = true;
		}
		
		if (temErro) {
			lancarException(false);
		}

	}
	
	
	/**
	 * Valida se as datas do arquivos sao ou nao para o periodo contabil da empresa selecionada.
	 * */
	private boolean isDataArquivoForaPeriodoContabil(Timestamp dtInicial, Timestamp dtFinal) throws Exception {
		boolean isDataArquivoForaPeriodoContabil = false;
		
		// Only dates are compared. The file is outside when either date is before DTINICPERCTB or
		// after DTFIMPERCTB, so both dates must lie inside the accounting period.
		if (TimeUtils.compareOnlyDates(empresaContabilidadeVO.asTimestamp("DTINICPERCTB"), dtInicial) > 0
				|| TimeUtils.compareOnlyDates(empresaContabilidadeVO.asTimestamp("DTINICPERCTB"), dtFinal) > 0) {
			
			isDataArquivoForaPeriodoContabil = true;
			
		} else if (TimeUtils.compareOnlyDates(empresaContabilidadeVO.asTimestamp("DTFIMPERCTB"), dtInicial) < 0
				|| TimeUtils.compareOnlyDates(empresaContabilidadeVO.asTimestamp("DTFIMPERCTB"), dtFinal) < 0) {
			
			isDataArquivoForaPeriodoContabil = true;
			
		}
		
		return isDataArquivoForaPeriodoContabil;
	}
	
	
	/**
	 * Remove lancamento no periodo de referencia.
	 * */
	private void removerLancamentosNoPeriodo(BigDecimal numLote) throws Exception {
		// The lower bound is moved to the first day of the starting month, because REFERENCIA
		// holds a month start: a file starting on day 15 still matches that month's rows.
		FinderWrapper finderLancamentos = new FinderWrapper("Lancamento", "this.CODEMP = ? AND this.NUMLOTE = ? AND this.REFERENCIA >= ? AND this.REFERENCIA <= ?");
		finderLancamentos.setFinderArguments(new Object[] { parametro.getCodEmpresa(), numLote, 
				new Timestamp(TimeUtils.getMonthStart(parametro.getDtInicialPeriodo().getTime())), parametro.getDtFinalPeriodo() });
		
		entityFacade.removeByCriteria(finderLancamentos);
	}

	
	/**
	 * Remove lotes no periodo de referencia.
	 * */
	private void removerLotesNoPeriodo(BigDecimal numLote) throws Exception {
		entityFacade.removeByCriteria(getFinderLotes(numLote));
	}
	
	
	/**
	 * Verifica se existe lote gerado para o periodo de referencia.
	 * */
	private boolean existeLoteGerado(BigDecimal numLote) throws Exception {
		FinderWrapper finderLotes = getFinderLotes(numLote);

		Collection<DynamicVO> lotes = entityFacade.findByDynamicFinderAsVO(finderLotes);
		
		return lotes.size() > 0;
	}
	
	
	/**
	 * Shared by the existence check and the lote removal, so both look at the same lote 1 rows.
	 */
	private FinderWrapper getFinderLotes(BigDecimal numLote) throws Exception {
		FinderWrapper finderLotes = new FinderWrapper("MestreLote", "this.CODEMP = ? AND this.NUMLOTE = ? AND this.REFERENCIA >= ? AND this.REFERENCIA <= ?");
		finderLotes.setFinderArguments(new Object[] { parametro.getCodEmpresa(), numLote,
				new Timestamp(TimeUtils.getMonthStart(parametro.getDtInicialPeriodo().getTime())), parametro.getDtFinalPeriodo() });
		
		return finderLotes;
	}
	

	/**
	 * Insere ou atualiza o lote. Obs.: O sistema guarda a informação por lote.
	 * */
	private void inserirAtualizarLote(String[] vlrLine) throws Exception {
		
		String dataLancamento = getValueFromArray(vlrLine, registro.getColunasRegI200().get("DT_LCTO"));
		
		try {
			// referencia is the month start of the lote date. It stays set for the following I250
			// lines and keys the numbering maps.
			dtLancamento = new Timestamp(FORMATO.parse(dataLancamento).getTime());
			referencia = new Timestamp(TimeUtils.getMonthStart(dtLancamento.getTime()));
			String valorLancamento = getValueFromArray(vlrLine, registro.getColunasRegI200().get("VL_LCTO"));
			BigDecimal vlrTotal = getBigDecimalValueFromString(valorLancamento);
			
			try {
				PersistentLocalEntity loteEntity = null;
				DynamicVO loteVO = null;
				
				/** OTIMIZACAO **/
				if (loteAtualEntity != null && loteAtualVO != null) {
					// Consecutive I200 records of the same company and month reuse the lote
					// already in memory instead of looking it up again. TOTLOTE is summed in
					// loteAtualVO and written back by setValueObject before another month's lote
					// replaces it or when the file ends.
					if (loteAtualVO.asInt("CODEMP") == parametro.getCodEmpresa().intValue() && loteAtualVO.asTimestamp("REFERENCIA").compareTo(referencia) == 0) {
						loteEntity = loteAtualEntity;
						loteVO = loteAtualVO;
					}
				}
				/** OTIMIZACAO **/
				
				if (loteVO == null || loteEntity == null) {
				 //gravando o lote anterior antes de substitui-lo pelo encontrado ou pelo criado
				 if (loteAtualEntity != null && loteAtualVO != null) {
					 // The previous month's totals are written before the lookup, so they are
					 // saved even when the lookup below throws FinderException and a new lote is
					 // created.
					 loteAtualEntity.setValueObject(loteAtualVO);
				 }

				 //lote existe
				 loteEntity = entityFacade.findEntityByPrimaryKey("MestreLote", new Object[] { parametro.getCodEmpresa(), referencia, BigDecimal.ONE });
				 loteVO = (DynamicVO) loteEntity.getValueObject();

				 //armazenando a mais recente entidade
				 loteAtualVO = loteVO;
				 loteAtualEntity = loteEntity;

				}
				
				if (vlrTotal != null) {
					// Adds the I200 value to the stored TOTLOTE, a missing total counting as zero.
					loteVO.setProperty("TOTLOTE", loteVO.asBigDecimalOrZero("TOTLOTE").add(vlrTotal));
				} else {
					String message = "Valor de lançamento inválido para o registro I250. Não foi possível converter o texto para um valor numérico válido. Valor: " + valorLancamento + ".";
					gerarErroInserirAtualizarLote(message, BigDecimal.ONE);
				}

			} catch (FinderException fe) {
				//lote nao encontrado
				DynamicVO loteVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("MestreLote");
				loteVO.setProperty("CODEMP", parametro.getCodEmpresa());
				loteVO.setProperty("REFERENCIA", referencia);
				loteVO.setProperty("NUMLOTE", BigDecimal.ONE);
				// DTMOV is the last day of the lote's month, from getFinalPeriodo with MES.
				loteVO.setProperty("DTMOV", TimeUtils.getFinalPeriodo(dtLancamento, TimeUtils.TipoPeriodo.MES));
				
				if (vlrTotal != null) {
					loteVO.setProperty("TOTLOTE", vlrTotal);
					loteVO.setProperty("COMENTARIOS", "");
					loteVO.setProperty("SITUACAO", ABERTO);
					loteVO.setProperty("ULTLANC", BigDecimal.ZERO);
					loteVO.setProperty("CODUSU", parametro.getUserId());
					
					// The created lote becomes the in-memory lote, so later I200 records of the
					// same month add to it through the reuse branch above.
					loteAtualEntity = entityFacade.createEntity("MestreLote", loteVO);
					loteAtualVO = loteVO;
					
					totalRealLoteImportado = totalRealLoteImportado.add(BigDecimal.ONE);

				} else {
					String message = "Valor de lançamento inválido para o registro I250. Não foi possível converter o texto para um valor numérico válido. Valor: " + valorLancamento + ".";
					gerarErroInserirAtualizarLote(message, BigDecimal.ONE);
				}
			}
			
		} catch (ParseException e) {
			// A bad date writes an error and counts one lote error; no lote is touched.
			gravarErroNoArquivo("Data de lançamento inválida para o registro I200. A data de lançamento contida no arquivo não está com a estrutura esperada 'ddMMyyyy'. Data no arquivo: " + dataLancamento + ".");
			totalLoteErro = totalLoteErro.add(BigDecimal.ONE);
		}

	}


	/**
	 * Insere lancamentos na tabela TCBLAN. Obs.: O sistema guarda a informação por lote.
	 * */
	private void inserirLancamento(String[] vlrLine) throws Exception {
		
		// Skips I250 lines that come before any I200 with a valid date, since their month and date
		// would be unknown.
		if (dtLancamento == null || referencia == null) {
			return;
		}
		
		// Fills the 15 placeholders of the TCBLAN insert in order; NUMLOTE is always 1 and
		// LIBERADO is always "S".
		pstmInsTcbLan.setBigDecimal(1, parametro.getCodEmpresa());
		pstmInsTcbLan.setBigDecimal(2, BigDecimal.ONE);
		pstmInsTcbLan.setBigDecimal(3, getNumLancamento());
		pstmInsTcbLan.setTimestamp(4, referencia);
		pstmInsTcbLan.setBigDecimal(5, parametro.getUserId());
		pstmInsTcbLan.setString(6, "S"); 
		
		String tipoLancamento = DEBITO.equals(getValueFromArray(vlrLine, registro.getColunasRegI250().get("IND_DC"))) ? DEBITO : CREDITO; //indicador D = Debito, qualquer outro = Credito
		String codConta = getValueFromArray(vlrLine, registro.getColunasRegI250().get("COD_CTA"));
		
		// A line whose account cannot be resolved is not added to the batch; clearParameters drops
		// the values already bound for this row.
		BigDecimal codContaContabil = getContaContabil(codConta);
		if (codContaContabil != null) {
			pstmInsTcbLan.setBigDecimal(7, codContaContabil);
		} else {
			String message = "Não foi encontrado código da conta contábil na tabela de vinculação e nem diretamente no plano de contas da empresa selecionada. Conta: " + codConta + ".";
			gerarErroInserirLancamento(message, BigDecimal.ONE, tipoLancamento);
			pstmInsTcbLan.clearParameters();
			return;
		}
		
		String codCenCus = getValueFromArray(vlrLine, registro.getColunasRegI250().get("COD_CCUS"));
		BigDecimal centroResultado = getBigDecimalValueFromString(codCenCus);
		// A cost-center code that is not numeric is stored as 0.
		if (centroResultado != null) {
			pstmInsTcbLan.setBigDecimal(8, centroResultado);
		} else {
			pstmInsTcbLan.setBigDecimal(8, BigDecimal.ZERO);
		}
		
		// CODHISTCTB is taken from the file only when the option is on and the code is numeric;
		// otherwise it is 0.
		if (parametro.isImportarCodigoHistorico()) {
			String codHistoricoPadrao = getValueFromArray(vlrLine, registro.getColunasRegI250().get("COD_HIST_PAD"));
			BigDecimal codHistCtb = getBigDecimalValueFromString(codHistoricoPadrao);
			if (codHistCtb != null) {
				pstmInsTcbLan.setBigDecimal(9, codHistCtb);
			} else {
				pstmInsTcbLan.setBigDecimal(9, BigDecimal.ZERO);
			}
		} else {
			pstmInsTcbLan.setBigDecimal(9, BigDecimal.ZERO);
		}
		
		String historico = getValueFromArray(vlrLine, registro.getColunasRegI250().get("HIST"));
		// A history over 4000 characters is cut to 4000 and the line is still inserted, but the
		// message written makes the whole import fail at the end.
		if (historico.length() > 4000) {
			pstmInsTcbLan.setString(10, historico.substring(0, 4000));
			String message = "Histórico complementar muito grande. Foi salvo no lançamento apenas os 4000 primeiros caracteres.";
			gerarErroInserirLancamento(message, BigDecimal.ONE, tipoLancamento);
		} else {
			pstmInsTcbLan.setString(10, historico);
		}
		
		String valorLancamento = getValueFromArray(vlrLine, registro.getColunasRegI250().get("VL_DC"));
		BigDecimal vlrTotal = getBigDecimalValueFromString(valorLancamento);
		if (vlrTotal != null) {
			pstmInsTcbLan.setBigDecimal(11, vlrTotal);
		} else {
			String message = "Valor de lançamento inválido para o registro I250. Não foi possível converter o texto para um valor numérico válido. Valor: " + valorLancamento + ".";
			gerarErroInserirLancamento(message, BigDecimal.ONE, tipoLancamento);
			pstmInsTcbLan.clearParameters();
			return;
		}
		
		pstmInsTcbLan.setTimestamp(12, dtLancamento);
		
		String numDoc = getValueFromArray(vlrLine, registro.getColunasRegI250().get("NUM_ARQ"));
		// getBigDecimalValueFromString returns null for a non-numeric document number, and that
		// null is passed to the statement.
		BigDecimal numDocumento = getBigDecimalValueFromString(numDoc);
		
		pstmInsTcbLan.setString(13, tipoLancamento);
		pstmInsTcbLan.setBigDecimal(14, numDocumento);
		// SEQUENCIA is read here and incremented by importarLote after this method returns.
		pstmInsTcbLan.setBigDecimal(15, getSequenciaLancamento());
		
		pstmInsTcbLan.addBatch();
		countLanBatchSize++;
		
		// Every 250 rows the batch is sent and the counter restarts, which keeps the batch
		// bounded; the remainder is sent after the loop in importarLote.
		if (countLanBatchSize == tcbLanBatchSize) {
			pstmInsTcbLan.executeBatch();
			countLanBatchSize = 0;
		}
		
		//debugging
		if (timeBetweenLancChecks == 0) {
			// Prints elapsed seconds and a rate, where totalLancamentoImportado does not yet
			// include this line. Example: 6000 lines after 30.0 s prints 200.00 lançamentos per
			// second.
			double tempoTotal = (System.currentTimeMillis() - beginProcessTime) / 1000.0;
			
			if (tempoTotal > 0) {
				System.out.println("Segundos decorridos importação lotes EDC: " + tempoTotal + " seg. Lançamentos/seg. = " + BigDecimalUtil.getRounded(totalLancamentoImportado.doubleValue() / tempoTotal, 2).toString() + ". Total de lançamentos: " + totalLancamentoImportado.toString());
			}
			
			// Stores the print time. Once more than intervalBetweenChecks (30000 ms) has passed,
			// the branch below resets it to 0, so the next line prints again.
			timeBetweenLancChecks = System.currentTimeMillis();
			
		} else if ((System.currentTimeMillis() - timeBetweenLancChecks) > intervalBetweenChecks) {
			timeBetweenLancChecks = 0;
		}
		
	}
	
	/**
	 * Appends company, month and lote number to the message, writes it and counts one lote error.
	 */
	private void gerarErroInserirAtualizarLote(String message, BigDecimal numLote) throws Exception {
		StringBuffer buff = new StringBuffer();
		buff.append(message);
		buff.append(getDadosLote(numLote));
		gravarErroNoArquivo(buff.toString());
		totalLoteErro = totalLoteErro.add(BigDecimal.ONE);
	}
	
	
	/**
	 * Appends company, month, lote, NUMLANC and the debit/credit indicator to the message, writes
	 * it and counts one lançamento error.
	 */
	private void gerarErroInserirLancamento(String message, BigDecimal numLote, String tipoLancamento) throws Exception {
		StringBuffer buff = new StringBuffer();
		buff.append(message);
		buff.append(getDadosLancamento(numLote, tipoLancamento));
		gravarErroNoArquivo(buff.toString());
		totalLancamentoErro = totalLancamentoErro.add(BigDecimal.ONE);
	}
	
	
	/**
	 * Accepts a comma as decimal separator, so "1234,56" becomes 1234.56; text that BigDecimalUtil
	 * rejects with NumberFormatException gives null, which callers treat as invalid or missing.
	 */
	private BigDecimal getBigDecimalValueFromString(String value) throws Exception {
		BigDecimal result = null;
		
		try {
			result = BigDecimalUtil.valueOf(value.replace(",", "."));
		} catch (NumberFormatException e) {}
		
		return result;
	}
	
	
	/**
	 * Retorna conta contábil, verificando um a um a origem (tabela de vinculo de conta, tabela de contas contábeis).
	 * */
	private BigDecimal getContaContabil(String codConta) throws Exception {
		BigDecimal codContaContabil = null;
		
		// Commas become dots, then the sources are tried in order: linked code as written, linked
		// code without dots, cached chart codes, and finally the database. Example: "1,1,01"
		// becomes "1.1.01"; if only "1.1.01" is linked, a file code "1101" also finds it through
		// the map without dots.
		codConta = codConta.replace(",", ".");
		
		if (mapVinculoContaContabil.containsKey(codConta)) {
			codContaContabil = mapVinculoContaContabil.get(codConta);
		} else if (mapVinculoContaContabilSemMascara.containsKey(codConta)) {
			codContaContabil = mapVinculoContaContabilSemMascara.get(codConta);
		} else if (mapContaContabilPlanoContaSistema.containsKey(codConta)) {
			codContaContabil = mapContaContabilPlanoContaSistema.get(codConta);
		} else {
			codContaContabil = getContaContabilFromTCBPLA(codConta);
		}
		
		return codContaContabil;
	}
	
	
	/**
	 * Verifica se e encontra conta contabil a partir da conta contida no arquivo.
	 * */
	private BigDecimal getContaContabilFromTCBPLA(String codConta) throws Exception {
		BigDecimal codContaContabil = null;
		ResultSet rsetContaContabil = null;
		
		// Codes without dots get the chart mask first; codes with dots are queried as given.
		if (!codConta.contains(".")) {
			codConta = aplicarMascaraPlanoConta(codConta);
		}
		
		try {
			// The reused query already has CODEMP bound; only CTACTB changes per call.
			NativeSql sqlContaContabil = getQueryContaContabil();
			sqlContaContabil.setNamedParameter("CTACTB", codConta);
			rsetContaContabil = sqlContaContabil.executeQuery();
			
			// Only the first row is used. Nothing is cached when no row is found, so an unknown
			// code is queried again each time it appears.
			if (rsetContaContabil.next()) {
				codContaContabil = rsetContaContabil.getBigDecimal("CODCTACTB");
				mapContaContabilPlanoContaSistema.put(codConta, codContaContabil);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetContaContabil);
		}
		
		return codContaContabil;
	}
	
	
	/**
	 * Aplica a máscara do plano de contas parametrizado na contabilidade.
	 * */
	private String aplicarMascaraPlanoConta(String codConta) throws Exception {
		// The mask is read from the database while it is still empty, and kept afterwards.
		if (StringUtils.isEmpty(mascEmpresaPlanoConta)) {
			mascEmpresaPlanoConta = getMascEmpresaPlanoConta(); //carregando a mascara apenas uma vez
		}

		// Without a formatter the code is returned unchanged; a failure to apply the mask also
		// returns the code as given.
		if (maskFormatter != null) {
			try {
				codConta = contabilidadeHelper.aplicarMascara(codConta, "conta", maskFormatter);
			} catch (Exception ex) {
				//se nao for possivel aplicar a mascara, mantem a conta original
			}
		}

		return codConta;
	}
	
	
	/**
	 * Traz a máscara do plano de contas relacionado a empresa selecionada.
	 * */
	private String getMascEmpresaPlanoConta() throws Exception {
		String mascEmpresaPlanoConta = "";
		ResultSet rsetMascEmpresaPlanoConta = null;
		
		try {
			NativeSql sqlMascEmpresaPlanoConta = new NativeSql(jdbc);
			sqlMascEmpresaPlanoConta.appendSql("SELECT MASCCTA ");
			sqlMascEmpresaPlanoConta.appendSql("FROM TCBEMP ");
			sqlMascEmpresaPlanoConta.appendSql("WHERE CODEMP = :CODEMPPLACTA");
			// The mask belongs to the company named in CODEMPPLACTA of the contabilidade record,
			// or 0 when that field is null.
			sqlMascEmpresaPlanoConta.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
			rsetMascEmpresaPlanoConta = sqlMascEmpresaPlanoConta.executeQuery();
			
			if (rsetMascEmpresaPlanoConta.next()) {
				mascEmpresaPlanoConta = rsetMascEmpresaPlanoConta.getString("MASCCTA");
				// Builds maskFormatter as a side effect, which aplicarMascaraPlanoConta needs;
				// with no row the mask stays empty and the formatter unset.
				maskFormatter = contabilidadeHelper.formatMaskBase(mascEmpresaPlanoConta);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetMascEmpresaPlanoConta);
		}
		
		return mascEmpresaPlanoConta;
	}

	
	/**
	 * Retorna consulta para buscar o código da conta contábil no plano de contas do sistema.
	 * */
	private NativeSql getQueryContaContabil() throws Exception {
		// Built on first use and then reused for every account lookup; CODEMP is bound once
		// because it does not change during an import.
		if (queContaContabil == null) {
			queContaContabil = new NativeSql(jdbc);
			queContaContabil.loadSql(LoaderImportacao.class, "queContaContabil.sql");
			queContaContabil.setReuseStatements(true);	
			queContaContabil.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		}
		return queContaContabil;
	}
	

	/**
	 * Adds, on a new line after an error message, the company, the month start as dd/MM/yyyy and
	 * the lote number.
	 */
	private String getDadosLote(BigDecimal numLote) {
		StringBuffer buff = new StringBuffer();
		buff.append("\nDados do lote:");
		buff.append(" (CODEMP: " + parametro.getCodEmpresa());
		buff.append(", REFERENCIA: " + StringUtils.formatTimestamp(referencia, "dd/MM/yyyy"));
		buff.append(", NUMLOTE: " + numLote);
		buff.append(")");
		
		return buff.toString();
	}
	
	
	private String getDadosLancamento(BigDecimal numLote, String debitoCredito) {
		StringBuffer buff = new StringBuffer();
		buff.append("\nDados do lançamento:");
		buff.append(" (CODEMP: " + parametro.getCodEmpresa());
		buff.append(", REFERENCIA: " + StringUtils.formatTimestamp(referencia, "dd/MM/yyyy"));
		buff.append(", NUMLOTE: " + numLote);
		// NUMLANC comes from the current month's counter, the same value bound for this I250.
		buff.append(", NUMLANC: " + getNumLancamento().toString());
		buff.append(", TIPLANC: " + debitoCredito);
		buff.append(")");
		
		return buff.toString();
	}
	
	//=================================================================================================================================================================================
	// VALIDACOES
	//=================================================================================================================================================================================

	/**
	 * Verifica se o debito e credito dos lancamentos gerados nao esta divergente.
	 * */
	private boolean existeDivergenciaDebitoCredito() throws Exception {
		//variaveis locais aos metodos
		boolean existeDivergenciaDebitoCredito = false;
		ResultSet rsetLancamento = null;
		
		try {
			NativeSql sqlLancamento = new NativeSql(jdbc);
			sqlLancamento.loadSql(LoaderImportacao.class, "queExisteDivergenciaDebCred.sql");
			sqlLancamento.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			sqlLancamento.setNamedParameter("NUMLOTE", BigDecimal.ONE);
			sqlLancamento.setNamedParameter("DTINICIAL", parametro.getDtInicialPeriodo());
			// The end date is moved to the end of its day, so rows timed on the last day fall
			// inside the range.
			sqlLancamento.setNamedParameter("DTFINAL", new Timestamp(TimeUtils.getDayEnd(parametro.getDtFinalPeriodo().getTime())));
			rsetLancamento = sqlLancamento.executeQuery();
			
			if (rsetLancamento.next()) {
				// Divergence means the first column of the first row is nonzero; a null value or
				// no row counts as no divergence.
				existeDivergenciaDebitoCredito = BigDecimalUtil.getValueOrZero(rsetLancamento.getBigDecimal(1)).compareTo(BigDecimal.ZERO) != 0;
			}
			
		} finally {
			JdbcUtils.closeResultSet(rsetLancamento);
		}
		
		return existeDivergenciaDebitoCredito;
	}
	
	
	/**
	 * Verifica se os valores dos lotes e dos lancamentos nao estao divergentes.
	 * */
	private boolean existeDivergenciaLoteLancamento() throws Exception {
		//variaveis locais aos metodos
		boolean existeDivergenciaLoteLancamento = false;
		ResultSet rsetTotais = null;
		
		try {
			NativeSql sqlTotais = new NativeSql(jdbc);
			sqlTotais.loadSql(LoaderImportacao.class, "queExisteDivergenciaLoteLancamento.sql");
			sqlTotais.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			sqlTotais.setNamedParameter("NUMLOTE", BigDecimal.ONE);
			sqlTotais.setNamedParameter("DTINICIAL", parametro.getDtInicialPeriodo());
			sqlTotais.setNamedParameter("DTFINAL", new Timestamp(TimeUtils.getDayEnd(parametro.getDtFinalPeriodo().getTime())));
			rsetTotais = sqlTotais.executeQuery();
			
			if (rsetTotais.next()) {
				// The same rule as the debit/credit check: a nonzero first column means the lote
				// and lançamento totals differ.
				existeDivergenciaLoteLancamento = BigDecimalUtil.getValueOrZero(rsetTotais.getBigDecimal(1)).compareTo(BigDecimal.ZERO) != 0;
			}
			
		} finally {
			JdbcUtils.closeResultSet(rsetTotais);
		}
		
		return existeDivergenciaLoteLancamento;
	}
	
	
	/**
	 * Atualiza numero do último lancamento na tabela dos lotes.
	 * */
	private void atualizarUltimoLancamentoPorLote() throws Exception {
		NativeSql sqlAtualizarLote = null;
		
		try {
			sqlAtualizarLote = new NativeSql(jdbc);
			// Called from processar only after both checks have passed.
			sqlAtualizarLote.loadSql(LoaderImportacao.class, "queAtualizaUltimoLancamento.sql");
			sqlAtualizarLote.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			sqlAtualizarLote.setNamedParameter("NUMLOTE", BigDecimal.ONE);
			sqlAtualizarLote.setNamedParameter("DTINICIAL", parametro.getDtInicialPeriodo());
			sqlAtualizarLote.setNamedParameter("DTFINAL", parametro.getDtFinalPeriodo());
			sqlAtualizarLote.executeUpdate();
			
		} finally {
			NativeSql.releaseResources(sqlAtualizarLote);
		}
		
	}
	
	//=================================================================================================================================================================================
	// ERROS
	//=================================================================================================================================================================================
	
	/**
	 * Grava erro no arquivo.
	 * */
	private void gravarErroNoArquivo(String mensagem) throws Exception {
		// Creates the file on first use; this also sets criouArqErro, which makes processar fail.
		criarArquivoErro();
		
		if (!iniciouErros) {
			writeln(arqErro, "=============================================");
			writeln(arqErro, "Erros ao importar lote");
			writeln(arqErro, "=============================================");
			writeln(arqErro, "");
			
			iniciouErros = true;
		}
		
		// Each message is followed by a blank line: the added line feed plus the CRLF from
		// writeln.
		writeln(arqErro, mensagem.concat("\n"));
	}

	
	private void criarArquivoErro() throws Exception {
		if (!criouArqErro) {
			// The new file is kept in parametro as the error file of this import.
			parametro.setFileError(createFile(".error"));
			arqErro = new BufferedWriter(new FileWriter(parametro.getFileError()));
			criouArqErro = true;
		}
	}

	
	/**
	 * Cria arquivo de erro.
	 * */
	private File createFile(String extensao) throws IOException {
		// The folder is the repository base plus Contabilidade/ and the lower-cased type, and the
		// name joins type, company, today as ddMMyyyy and process id. Example: type X, company 5
		// and process 12 give X_5_ddMMyyyy_12.error under Contabilidade/x.
		File folder = new File(SWRepositoryUtils.getBaseFolder(), PATH_BASE + parametro.getType().toLowerCase());
		
		if (!folder.exists()) {
			folder.mkdirs();
		}

		File file = new File(folder, parametro.getType() + "_" + parametro.getCodEmpresa()
		+ "_" + FORMATO.format(TimeUtils.getNow()) + "_" + parametro.getIdProc() + extensao);
		
		// An existing file with that name is replaced by an empty one, so a second run of the same
		// process on the same day starts a fresh error file.
		if (file.exists()) {
			file.delete();
			file.createNewFile();
		} else if (!file.exists()) {
			file.createNewFile();
		}
		
		return file;
	}
	
	
	/**
	 * Always throws. The totals are added only when the argument is true, which callers pass once
	 * records have been counted, and false for file, header and setup problems.
	 */
	private void lancarException(boolean mostrarDadosImportacao) throws Exception {
		StringBuffer buff = new StringBuffer();
		
		buff.append("Houve erro(s) na importação do lote(s). Verifique o arquivo de erros.");
		
		if (mostrarDadosImportacao) {
			buff.append("\n\nTotal do registro I200 processado: " + totalLoteImportado + ".");
			buff.append("\nTotal de erro(s) do registro I200 encontrado: " + totalLoteErro + ".");
			buff.append("\nTotal do registro I250 processado: " + totalLancamentoImportado + ".");
			buff.append("\nTotal de erro(s) do registro I250 encontrado: " + totalLancamentoErro + ".");
		}
		
		throw new Exception(buff.toString());
	}
	
	//=================================================================================================================================================================================
	// AUXILIARES
	//=================================================================================================================================================================================

	private void writeln(BufferedWriter writer, String line) throws Exception {
		if (writer == null)
			return;

		// Lines end with CRLF whatever the platform.
		writer.write(line);
		writer.write("\r\n"); //quebra de linha CRLF
	}
	
	
	/**
	 * Recupera valor da posição da coluna informada. 
	 * */
	private String getValueFromArray(String[] vlrLine, int posicaoCampo) throws Exception {
		// Returns an empty string when the index is past the end of the split line or the element
		// is null; because split drops trailing empty fields, an empty last field also reads as
		// empty here.
		String value = "";

		try {
		    value = StringUtils.getNullAsEmpty(vlrLine[posicaoCampo]);
		} catch (ArrayIndexOutOfBoundsException e) {}

		return value;
	}
		
	private BigDecimal getNumLancamento() {
		// Returns the current NUMLANC of the month; when the month has no counter yet, it stores
		// and returns 1.
		BigDecimal numLancamento = BigDecimal.ONE;
		
		if (mapNumLancPorReferencia.containsKey(referencia)) {
			numLancamento = mapNumLancPorReferencia.get(referencia);
		} else {
			mapNumLancPorReferencia.put(referencia, numLancamento);
		}
		
		return numLancamento;
	}
	
	
	private BigDecimal getSequenciaLancamento() {
		// Returns the SEQUENCIA for the current month and NUMLANC, storing 1 when the key is new.
		BigDecimal sequencia = BigDecimal.ONE;
		
		String key = getKeyMapSequenciaPorNumLancReferencia();
		
		if (mapSequenciaPorNumLancReferencia.containsKey(key)) {
			sequencia = mapSequenciaPorNumLancReferencia.get(key);
		} else {
			mapSequenciaPorNumLancReferencia.put(key, sequencia);
		}
		
		return sequencia;
	}
	
	
	private String getKeyMapSequenciaPorNumLancReferencia() {
		// The key is the month start in milliseconds and the NUMLANC, for example "T-2" for the
		// second I200 of the month starting at T; it is empty when no month has been set or
		// counted yet.
		String key = "";
		
		if (referencia != null) {
			if (mapNumLancPorReferencia.containsKey(referencia)) {
				key = referencia.getTime() + "-" + mapNumLancPorReferencia.get(referencia);
			}
		}
		
		return key;
	}
	
}
