package br.com.meldaria.mgecontab.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecontab.model.atualizacao.ecf.MonitorAtualizacaoTabelasECF;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.skw.environment.utils.FileUtil;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.DadosNomeArquivoECF;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.ejb.FinderException;
import javax.swing.text.MaskFormatter;

/**
 * Helper para listar as classes comuns à exportação do ECD e do ECF.
 */
public class ContabilidadeHelper {
	
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;
	private File tabelasECFZipadas;
	private boolean houveAtualizacao = false;
	private Timestamp dataAtualizacao;
	private BigDecimal codUsuario;
		
	private static final String CHAVE_ULTIMA_ATUALIZACAO_ECF = "DTULTATUAECF";
	
	private static final String PATH = "Contabilidade" + File.separator + "ECF" + File.separator + "TabelasDinamicas";
	
	private static final String PATH_TEMP = "Contabilidade" + File.separator + "ECF" + File.separator + "Arquivos Temporarios";
	
	
	/**
	 * Codes written to TIPOATUALIZACAO in the history record.
	 */
	public interface TipoAtualizacao{
		public static final String HOUVE_FALHA = "F";
		public static final String HOUVE_ATUALIZACAO = "A";
		public static final String APENAS_VERIFICACAO = "V";
	}		
	
	
	public ContabilidadeHelper(BigDecimal codUsuario){
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		this.jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		// One timestamp per run, with milliseconds cleared, stamps every row written: 10:15:30.847
		// becomes 10:15:30.000.
		this.dataAtualizacao = new Timestamp(dataAtualSemMilisegundos().getTimeInMillis());
		this.codUsuario = codUsuario;
	}
	
	public void processa() throws Exception{
		
		JapeSession.SessionHandle hnd = null;
		boolean houveFalha = false;
		
		// Returns before any session is opened when the folder is missing or empty.
		if (!temArquivo()) {
			return;
		}
		
		try{
			
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			jdbcWrapper.openSession();
			
			final File dirTemporario = new File(SWRepositoryUtils.getBaseFolder(), PATH_TEMP);
			// find() is not anchored, so any name ending in ".zip" in any case matches, e.g. "tab
			// 1.ZIP" through its "1.ZIP" part.
			String NOME_PATTERN = "([^\\s]+(\\.(?i)(zip))$)"; 
			Pattern p = Pattern.compile(NOME_PATTERN, Pattern.CASE_INSENSITIVE);
			Matcher m;
			
			
			// Every archive is unzipped into the same temporary folder, read, and the folder
			// emptied before the next archive.
			for (final File arquivo : tabelasECFZipadas.listFiles()) {
				try {
					try {
						m = p.matcher(arquivo.getName());
						
						if (m.find()) {
							FileUtil.unzip(new ZipFile(arquivo), dirTemporario);
						} else {
							continue;// Not a zip: skipped, as a damaged zip is below.
						}
					} catch (ZipException e) {
						continue;
					}

					for (final File arquivoDescompactado : dirTemporario.listFiles()) {
						final DadosNomeArquivoECF dadosArquivoDescompactado = new DadosNomeArquivoECF(arquivoDescompactado.getName());
						
						if (dadosArquivoDescompactado.getKey() == null){
							continue;
						}
						else {
							// Tenta processar como TCBDIN e, se não encontrar a tabela, como TCBPLR
							hnd.execWithTX(new JapeSession.TXBlock() {
								@Override
								public void doWithTx() throws Exception {
									PersistentLocalEntity tabelaEntity = null;
									DynamicVO tabelaVersaoVO = null;
									try {
										// Looks up the key's "VERSAO" record; if there is none,
										// the key is tried as a referential plan table below.
										tabelaEntity = dwfEntityFacade.findEntityByPrimaryKey("TabelaDinamicaImportada",
												new Object[] { dadosArquivoDescompactado.getKey(), "VERSAO" });

										tabelaVersaoVO = (DynamicVO) tabelaEntity.getValueObject();

										processaArquivoTCBDIN(tabelaEntity, tabelaVersaoVO, arquivoDescompactado, dadosArquivoDescompactado);
									} catch (FinderException e) {
										try {
											tabelaEntity = dwfEntityFacade.findEntityByPrimaryKey("TabDinamicaPlanoContaRef",
													new Object[] { dadosArquivoDescompactado.getKey(), 
															BigDecimalUtil.valueOf(TipoTabelaRefencial.getTabela(dadosArquivoDescompactado.getKey()).getTipo()) });

											tabelaVersaoVO = (DynamicVO) tabelaEntity.getValueObject();

											processaArquivoTCBPLR(tabelaEntity, tabelaVersaoVO, arquivoDescompactado, dadosArquivoDescompactado);
										} catch (FinderException e2) {
										}
									}
								}

							});			

						}
						
					}
				} finally {
					// Absent when nothing was unzipped (a skipped or damaged file).
					if (dirTemporario.isDirectory()){
						for (File arquivoDescompactado : dirTemporario.listFiles()) {
							arquivoDescompactado.delete();
						}

						dirTemporario.delete();
					}
				}

			} 
			
		} catch(final Exception e){
			houveFalha = true;
			
			// With no session there is nowhere to write the failure record, so the trace is only
			// printed.
			if (hnd != null){
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						gravaHistoricoAtualizacao(e.getMessage(), TipoAtualizacao.HOUVE_FALHA);
					}
					
				});
				
			} else {
				e.printStackTrace();
			}
			
			
			MGEModelException.throwMe(e);
			
	    } finally {
	    	
	    	// After a failure the F row written above is the last word: no A or V row follows it.
	    	if (hnd!=null){
	    		if (!houveFalha) hnd.execWithTX(new JapeSession.TXBlock() {

					@Override
					public void doWithTx() throws Exception {
						StringBuffer msgInfo = new StringBuffer();
						String tipoAtualizacao = "";
						
						// True only when at least one data row was inserted; a file holding just
						// the header does not count.
						if(houveAtualizacao){
							msgInfo.append("As tabelas dinâmicas foram atualizadas.");
							tipoAtualizacao = TipoAtualizacao.HOUVE_ATUALIZACAO;
							
							salvarUltimaAtualizacao();
						}
						else{
							msgInfo.append("A verificação da atualização das tabelas dinâmicas foi concluída, mas não houve atualização a ser realizada.");
							tipoAtualizacao = TipoAtualizacao.APENAS_VERIFICACAO;
						}
						gravaHistoricoAtualizacao(msgInfo.toString(), tipoAtualizacao);
					}
				});
	    		
	    		
	    		hnd.execWithTX(new JapeSession.TXBlock() {
					
					@Override
					public void doWithTx() throws Exception {
						deletaHistoricoAntigo();
					}
				});
	    	}	    	

			// Deletes the downloaded archives whether or not the run succeeded, and clears the
			// folder reference so temArquivo resolves it again.
			removerArquivosZipados();
			
	    	JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
		
	}
	
	/**
	 * Método para verificar se há arquivos a serem importados para as tabelas dinâmicas do ECF.
	 * 
	 * @return boolean
	 */
	public boolean temArquivo(){
		
		boolean result = true;
		
		// Resolved lazily; removerArquivosZipados sets it back to null after each run.
		if (tabelasECFZipadas == null){
			tabelasECFZipadas = new File(SWRepositoryUtils.getBaseFolder(), PATH);
		}
		
		if (!tabelasECFZipadas.isDirectory() || tabelasECFZipadas.listFiles().length == 0 ) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Método que faz o processamento do arquivo TCBDIN do ECF.
	 * @param tabelaEntity
	 * @param tabelaVersaoVO
	 * @param arquivoDescompactado
	 * @param dadosArquivoDescompactado
	 * @throws Exception
	 */
	private void processaArquivoTCBDIN(PersistentLocalEntity tabelaEntity, DynamicVO tabelaVersaoVO, File arquivoDescompactado,
			DadosNomeArquivoECF dadosArquivoDescompactado) throws Exception {
		DadosNomeArquivoECF arquivoVersaoBanco = null;
		// The stored table is replaced only if its DESCRICAO is empty, does not parse to a key, or
		// names an older file. If the stored file is 2020 version 3, a 2020 version 4 file is
		// loaded, while a 2020 version 3 file or any 2019 file is skipped.
		if (!( (StringUtils.getEmptyAsNull(tabelaVersaoVO.asString("DESCRICAO")) != null) 
				&& ((arquivoVersaoBanco = new DadosNomeArquivoECF( tabelaVersaoVO.asString("DESCRICAO") )).getKey() != null
				&& (dadosArquivoDescompactado.getAno() < arquivoVersaoBanco.getAno()
				|| ((dadosArquivoDescompactado.getAno() == arquivoVersaoBanco.getAno()) 
						&& (dadosArquivoDescompactado.getVersao() <= arquivoVersaoBanco.getVersao())))) ))
		{
			
			// DESCRICAO holds the file name itself, which the next run parses again to get the
			// stored year and version.
			tabelaVersaoVO.setProperty("DESCRICAO", arquivoDescompactado.getName());
			tabelaVersaoVO.setProperty("CODUSU", codUsuario);
			tabelaVersaoVO.setProperty("DTALTER", dataAtualizacao);
			tabelaEntity.setValueObject(tabelaVersaoVO);
			
			removeRegistrosTCBDIN(tabelaVersaoVO.asString("TABELA"));
			insereRegistrosTCBDIN(tabelaVersaoVO.asString("TABELA"), arquivoDescompactado);
		}
	}
	
	/**
	 * Método que faz o processamento do arquivo TCBPLR do ECF.
	 * @param tabelaEntity
	 * @param tabelaVersaoVO
	 * @param arquivoDescompactado
	 * @param dadosArquivoDescompactado
	 * @throws Exception
	 */
	private void processaArquivoTCBPLR(PersistentLocalEntity tabelaEntity, DynamicVO tabelaVersaoVO, File arquivoDescompactado,
			DadosNomeArquivoECF dadosArquivoDescompactado) throws Exception {
		
		int anoSalvoBanco = tabelaVersaoVO.asBigDecimalOrZero("ANO").intValue();
		String versaoSalvaBanco = StringUtils.getEmptyAsNull( tabelaVersaoVO.asString("VERSAO") );
		
		// Loads when nothing is stored yet (ANO zero or VERSAO empty) or the file is strictly
		// newer. If 2021/2 is stored, a 2021/3 file loads and a 2021/2 file is skipped.
		if (!(anoSalvoBanco == 0 
				|| versaoSalvaBanco == null
				|| (dadosArquivoDescompactado.getAno() > anoSalvoBanco 
						|| (dadosArquivoDescompactado.getAno() == anoSalvoBanco && dadosArquivoDescompactado.getVersao() > Integer.parseInt(versaoSalvaBanco)))))
		{
			return;
		}
		
		tabelaVersaoVO.setProperty("ANO", BigDecimalUtil.valueOf(dadosArquivoDescompactado.getAno()));
		tabelaVersaoVO.setProperty("VERSAO", Integer.toString(dadosArquivoDescompactado.getVersao()));
		tabelaVersaoVO.setProperty("CODUSU", codUsuario);
		tabelaVersaoVO.setProperty("DTALTER", dataAtualizacao);
		tabelaEntity.setValueObject(tabelaVersaoVO);
		
		removeRegistrosTCBPLR(tabelaVersaoVO);
		insereRegistrosTCBPLR(tabelaVersaoVO.asBigDecimal("TIPO"), 
				tabelaVersaoVO.asString("TABELA"), arquivoDescompactado);
	}
	
	/**
	 * Método que remove registros da tabela dinâmica correspondente ao arquivo.
	 * @param nomeTabela
	 * @throws Exception
	 */
	private void removeRegistrosTCBDIN(String nomeTabela) throws Exception{
		// The 'VERSAO' row is the version record just updated, so it must survive the wipe that
		// comes before reinsertion.
		FinderWrapper finderForRemove = new FinderWrapper("TabelaDinamicaImportada", " this.TABELA = ? AND " +
				"this.CODIGO <> 'VERSAO' ");
		finderForRemove.setFinderArguments(new Object[]{nomeTabela});
		dwfEntityFacade.removeByCriteria(finderForRemove);
	}
	
	/**
	 * Método que remove registros da tabela dinâmica correspondente ao arquivo.
	 * @param tabelaVersaoVO
	 * @throws Exception
	 */
	private void removeRegistrosTCBPLR(DynamicVO tabelaVersaoVO) throws Exception{
		// Also removes rows of the same TIPO that have no TABELA, so the new file's rows replace
		// them too.
		FinderWrapper finderForRemove = new FinderWrapper("PlanoContaReferencial", " this.TIPO = ? AND (this.TABELA = ? or this.TABELA IS NULL) ");
		finderForRemove.setFinderArguments(new Object[]{tabelaVersaoVO.asBigDecimal("TIPO"),
				tabelaVersaoVO.asString("TABELA")});
		dwfEntityFacade.removeByCriteria(finderForRemove);
	}
	
	/**
	 * Método que insere os registros na tabela dinâmica corespondente.
	 * @param nomeTabela
	 * @param arquivoDescompactado
	 * @throws Exception
	 */
	private void insereRegistrosTCBDIN(String nomeTabela, File arquivoDescompactado) throws Exception{
		BufferedReader reader = null;
		boolean isPrimeiraLinha = true;
		
		try {
			reader = new BufferedReader(new FileReader(arquivoDescompactado));
			
			if (reader != null){
				String fileLine = null;
				while((fileLine = reader.readLine()) != null){
					//Ignora a possível linha branca do final do arquivo 
					if (StringUtils.getEmptyAsNull(fileLine) != null){
						
						// The first non-blank line must be the header; it is checked for the
						// column names and never inserted.
						if (isPrimeiraLinha){
							if(validarInsercaoTCBDIN(fileLine)){
								isPrimeiraLinha = false;								
								continue;
							}else{
								throw new Exception("Erro ao processar arquivo: não foi encontrado dados corretos para processamento do mesmo.");
							}
						}					
						
						
						String[] arrayDados = fileLine.split("\\|");
						
						//Apenas os registros do tipo E ou CA são inseridos
						if(!Arrays.asList("E", "CA").contains(arrayDados[5])){
							continue;
						}
						
						insereRegistroTCBDIN(nomeTabela, arrayDados);
						houveAtualizacao = true;
					}
				}
			}
		} finally {
			if (reader != null){
				reader.close();
			}
		}
	}
	
	/**
	 * Método que insere os registros na tabela dinâmica corespondente.
	 * @param tipo
	 * @param nomeTabela
	 * @param arquivoDescompactado
	 * @throws Exception
	 */
	private void insereRegistrosTCBPLR(BigDecimal tipo, String nomeTabela, File arquivoDescompactado) throws Exception{
		BufferedReader reader = null;
		boolean isPrimeiraLinha = true;
		
		try {
			reader = new BufferedReader(new FileReader(arquivoDescompactado));
			
			if (reader != null){
				String fileLine = null;
				while((fileLine = reader.readLine()) != null){
					//Ignora a possível linha branca do final do arquivo 
					if (StringUtils.getEmptyAsNull(fileLine) != null){
						
						if (isPrimeiraLinha){
							if(validarInsercaoTCBPLR(fileLine)){
								isPrimeiraLinha = false;
								continue;
							}else{
								throw new Exception("Erro ao processar arquivo: não foi encontrado dados corretos para processamento do mesmo.");
							}
						}
												
						String[] arrayDados = fileLine.split("\\|");
						
						// Columns used: 0 code, 1 description, 5 analytic flag, 6 parent, 7 level,
						// 8 nature.
						insereRegistroTCBPLR(tipo, nomeTabela, arrayDados);
						houveAtualizacao = true;
					}
				}
			}
		} finally {
			if (reader != null){
				reader.close();
			}
		}
	}
	
	private boolean validarInsercaoTCBDIN(String fileLine){		
		// These are plain substring checks, so the header columns may appear in any order.
		if( (!fileLine.contains("CODIGO")) ||
			(!fileLine.contains("DESCRICAO")) ||
			(!fileLine.contains("TIPO")) ){
			return false;
		}
		else{
			return true;
		}		
	}
	
	private boolean validarInsercaoTCBPLR(String fileLine){
		if( (!fileLine.contains("CODIGO")) ||
			(!fileLine.contains("DESCRICAO")) ||
			(!fileLine.contains("TIPO")) || 
			(!fileLine.contains("COD_SUP")) ||
			(!fileLine.contains("NIVEL")) ||
			(!fileLine.contains("NATUREZA")) ){
			return false;
		}
		else{
			return true;
		}
	}
	
	/**
	 * Método que insere um registro na tabela dinâmica corespondente.
	 * @param nomeTabela
	 * @param arrayDados
	 * @throws Exception
	 */
	private void insereRegistroTCBDIN(String nomeTabela, String[] arrayDados) throws Exception {		
		DynamicVO tabelaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TabelaDinamicaImportada");		
		tabelaVO.setProperty("TABELA", nomeTabela);
		tabelaVO.setProperty("CODIGO", arrayDados[0]);
		tabelaVO.setProperty("DESCRICAO", arrayDados[1]);
		tabelaVO.setProperty("CODUSU", codUsuario);
		tabelaVO.setProperty("DTALTER", dataAtualizacao);
	    dwfEntityFacade.createEntity("TabelaDinamicaImportada", tabelaVO);		
	}
	
	/**
	 * Método que insere um registro na tabela dinâmica corespondente.
	 * @param tipo
	 * @param nomeTabela
	 * @param arrayDados
	 * @throws Exception
	 */
	private void insereRegistroTCBPLR(BigDecimal tipo, String nomeTabela, String[] arrayDados) throws Exception {
		DynamicVO planoContaRefVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PlanoContaReferencial");
		planoContaRefVO.setProperty("TIPO", tipo);
		planoContaRefVO.setProperty("NATUREZA", arrayDados[8]);
		planoContaRefVO.setProperty("GRAU", BigDecimalUtil.valueOf(arrayDados[7]));
		planoContaRefVO.setProperty("DESCRCTAREF", arrayDados[1]);
		planoContaRefVO.setProperty("CTCCTBPAI", arrayDados[6]);
		planoContaRefVO.setProperty("CODCTAREF", arrayDados[0]);
		planoContaRefVO.setProperty("ANALITICA", getValue(arrayDados[5]));
		planoContaRefVO.setProperty("CODUSU", codUsuario);
		planoContaRefVO.setProperty("DTALTER", dataAtualizacao);
		planoContaRefVO.setProperty("TABELA", nomeTabela);

		dwfEntityFacade.createEntity("PlanoContaReferencial", planoContaRefVO);		
	}
	
	
	/**
	 * Método que faz a conversão do campo ANALITICA do arquivo para o valor gravado no banco de dados.
	 * @param analitica
	 * @return
	 * @throws Exception
	 */
	private String getValue(String analitica) throws Exception {
		String result = analitica;
		
		// File "A" is stored as "S" and file "S" as "N"; any other value is stored unchanged.
		if("A".equals(analitica)){
			result = "S";
		}
		else if("S".equals(analitica)){
			result = "N";
		}
		
		return result;
	}
	
	/**
	 * Método que remove os arquivos zipados.
	 * @throws Exception
	 */
	private void removerArquivosZipados() throws Exception{
		if (tabelasECFZipadas != null){
			for (File arquivo : tabelasECFZipadas.listFiles()) {
				arquivo.delete();
			}
			
			tabelasECFZipadas = null;
		}
	}
	
	/**
	 * Salva a data da última atualização feita para as tabelas da ecf.
	 * @throws Exception
	 */
	private void salvarUltimaAtualizacao() throws Exception{
		PersistentLocalEntity parametroEntity = null;
		DynamicVO parametroVO = null;
		
		try {
			// A single row keyed by this constant and code zero. It is created on the first run;
			// later runs change only DATA.
			parametroEntity = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", 
					new Object[] { CHAVE_ULTIMA_ATUALIZACAO_ECF, BigDecimal.ZERO });

			parametroVO = (DynamicVO) parametroEntity.getValueObject();
		} catch (FinderException e) {
			parametroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
		}
		
		parametroVO.setProperty("DATA", dataAtualizacao);
		
		if(parametroEntity == null){
			parametroVO.setProperty("CHAVE", CHAVE_ULTIMA_ATUALIZACAO_ECF);
			parametroVO.setProperty("CODUSU", BigDecimal.ZERO);
			parametroVO.setProperty("DESCRICAO", "Data da última atualização das tabelas da ECF.");
			parametroVO.setProperty("TIPO", "D");
			dwfEntityFacade.createEntity("ParametroSistema", parametroVO);
		}else{
			parametroEntity.setValueObject(parametroVO);
		}
	}
	
	/**
	 * Excluí logs de histórico de atualização de tabelas a mais de 30 dias.
	 */
	private void deletaHistoricoAntigo() throws Exception{
		FinderWrapper finderForRemove = new FinderWrapper("HistoricoAtualizaTabDinamica", " this.DTEXEC <= ? ");
		
		// The cut is inclusive: a record stamped exactly 30 days before this run's timestamp is
		// removed too.
		Timestamp dataLimite =  new Timestamp(TimeUtils.add(dataAtualizacao.getTime(), -30, Calendar.DAY_OF_MONTH));
		
		finderForRemove.setFinderArguments(new Object[]{dataLimite});
		dwfEntityFacade.removeByCriteria(finderForRemove);
	}
	
	/**
	 * Grava o histórico da atualização das tabelas.
	 */
	private void gravaHistoricoAtualizacao(String msg, String tipoAtualizacao) throws Exception{
		DynamicVO historicoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoAtualizaTabDinamica");
		historicoVO.setProperty("DTEXEC", dataAtualizacao);
		historicoVO.setProperty("MSG", msg);
		historicoVO.setProperty("TIPOATUALIZACAO", tipoAtualizacao);
		// Elapsed milliseconds since the monitor's start time; 90 seconds is stored as 90000.
		historicoVO.setProperty("TEMPOGASTO",
				BigDecimal.valueOf(TimeUtils.getNow().getTime() - MonitorAtualizacaoTabelasECF.getInfoAtualizacao().getDataInicio().getTime()));
		dwfEntityFacade.createEntity("HistoricoAtualizaTabDinamica", historicoVO);
	}

	/**
	 * Pega a data atual do servidor zerando os milisegundos.
	 * 
	 * @return Calendar com a data atual
	 */
	private Calendar dataAtualSemMilisegundos(){
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(System.currentTimeMillis());
		c.clear(Calendar.MILLISECOND);
		return c;
	}
	

	
	/**
	 * Método que aplica a máscara para o código da conta/natureza.
	 * 
	 * @param conta O código da conta sem formatação.
	 * @param descricaoConta A descrição da conta para ser exibido mensagens de erro.
	 * @param maskFormatter O formatador usado para formatação do código da conta.
	 */
	public String aplicarMascara(String conta, String descricaoConta, MaskFormatter maskFormatter) throws Exception{
		// Counts only the placeholder positions: "#.##.###" gives 6, and a longer code is rejected
		// before formatting.
		int totalCharMask = maskFormatter.getMask().replaceAll("\\.", "").length();
		String message = "";
		
		if (conta.length() > totalCharMask){
			if(StringUtils.isEmpty(conta)){
				message = "A " + descricaoConta + " não foi informada.";	
			}
			else{
				message = "A " + descricaoConta + " (" + conta + ") informada no arquivo não atende a máscara da conta definida nas preferências da empresa.";
			}
			throw new Exception(message);
		}
		
		String result = conta;
		
		if (StringUtils.isNotEmpty(result)){
			try {
				result = maskFormatter.valueToString(result).trim();
			} catch (ParseException e) {
				throw new Exception("A " + descricaoConta + " informada não é válida: " + conta + ".");
			}
			
			// Strips trailing dots and spaces left by unfilled levels, so "1.12.   " becomes
			// "1.12".
			while(result.length() > 0 && (('.' == result.charAt(result.length()-1)) || (' ' == result.charAt(result.length()-1)))){
				result = result.substring(0, result.length()-1);
			}
		}
		
		return result;
	}
	
	/**
	 * Forma a máscara a partir da máscara base cadastrada nas preferências da contabilidade.
	 * 
	 * @param editMask Máscara base cadastrada nas preferências da contabilidade.
	 * @return Máscara que será usada para montagem da conta.
	 */
	public MaskFormatter formatMaskBase(String editMask) throws Exception{
		// Only the part before the first ';' is the mask; without a ';' the whole string is used.
		int maskEnd = editMask.indexOf(";");
	    if (maskEnd < 0) {
	    	maskEnd = editMask.length();
	    }
	    editMask = editMask.substring(0, maskEnd);
		// The regex matches a backslash followed by any character, so "9\.99\.999" splits into
		// "9", "99", "999" and yields "#.##.###".
		String[] levels = editMask.split("\\\\.");
	
		String inputMask = "";
		
		for(int i=0; i < levels.length; i++){
			for(int j=0; j < levels[i].length(); j++){
				inputMask=inputMask+"#";
			}
			if(i < levels.length-1){
				inputMask=inputMask+".";
			}
		}
		
		MaskFormatter maskFormatter = new MaskFormatter(inputMask);
		// The value passed in holds only the code digits; the dots come from the mask.
		maskFormatter.setValueContainsLiteralCharacters(false);
		
		return maskFormatter;
	}
	
}
