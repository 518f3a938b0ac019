/*
 * Imports an ECD text file's chart of accounts (I050 lines) and monthly balances (I155 lines, each
 * set under an I150 period) into the PlanoContaECD and SaldoECD entities of one company. The
 * constructor loads the company rows, the external account mask and the accounts already
 * registered. processar then reads the file twice: first to find the layout version in I010, then
 * to validate the 0000 header and upsert each account and balance. Problems go to an error file
 * that is created on first use, and once that file exists the run ends with an exception carrying
 * the counters, which are never reset.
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
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.ejb.FinderException;
import javax.swing.text.MaskFormatter;

public class ImportacaoPlanoDeContasECDService	{

	private JdbcWrapper jdbc;
	private EntityFacade entityFacade;
	/**
	 * Carries the input file, company, user and process id, and also receives values read from the
	 * file (bookkeeping type, layout version, period dates) and the error file.
	 */
	private ImportacaoPlanoDeContasECDBean parametro;
	/**
	 * Null until the first error is written; flushed and closed in processar's finally block.
	 */
	private BufferedWriter arqErro;
	
	/**
	 * Company row used for the CNPJ check.
	 */
	private DynamicVO empresaVO;
	/**
	 * Accounting row whose DTINICPERCTB and DTFIMPERCTB bound the period the file may cover.
	 */
	private DynamicVO empresaContabilidadeVO;
	/**
	 * Built from the company's external mask; every account code from the file goes through it
	 * before lookup or insert.
	 */
	private MaskFormatter maskFormatter;
	
	/**
	 * Set once the error file exists; processar treats it as the sign that the import failed.
	 */
	private boolean criouArqErro;
    /**
     * Guards the banner at the top of the error file so it is written once.
     */
    private boolean iniciouErros;
    /**
     * Set when at least one I050 created a new PlanoContaECD row; shown in the final message.
     */
    private boolean incluiuContasNovas;
    /**
     * Cached result of existeContaNaoAtualizada; it only ever goes from false to true.
     */
    private boolean existeContaNaoAtualizada;
    
    private ContabilidadeHelper contabilidadeHelper;
    
    /**
     * Start date of the last I150 period read, used as key for every following I155 balance; null
     * before the first I150 or after one with unreadable dates.
     */
    private Timestamp referencia;
    /**
     * Column positions for each record type, chosen by layout version; built only after I010 is
     * found and before the header line is validated.
     */
    private RegistrosECD registro;
    
    /**
     * totalContaImportada and totalSaldoImportado count every I050 and I155 line handled, errors
     * included, while the Real counters count only newly created rows and the Erro counters count
     * rejected lines.
     */
    private BigDecimal totalContaErro = BigDecimal.ZERO;
    private BigDecimal totalContaImportada = BigDecimal.ZERO;
    private BigDecimal totalRealContaImportada = BigDecimal.ZERO;
    private BigDecimal totalSaldoErro = BigDecimal.ZERO;
    private BigDecimal totalSaldoImportado = BigDecimal.ZERO;
    private BigDecimal totalRealSaldoImportado = BigDecimal.ZERO;
    
    /**
     * Account codes already in PlanoContaECD for the company before this import.
     */
    private List<String> listContasExternasCadastradas = new ArrayList<String>();
    /**
     * Masked codes of accounts inserted or updated from this file; compared with the registered
     * list to find accounts the file no longer contains.
     */
    private List<String> listContasExternasNovaImportacao = new ArrayList<String>();
    /**
     * Accepted layout versions, in both dotted and undotted forms, filled by populaListaVersoes.
     */
    private List<String> listVersoes = new ArrayList<String>();
    
    //regras
	private final SimpleDateFormat FORMATO = new SimpleDateFormat("ddMMyyyy");
	/**
	 * Subfolder under the repository base folder where error files are kept.
	 */
	private static final String PATH_BASE = "Contabilidade/";
	
	/**
	 * I155 debit/credit indicators; any value other than D is stored as C.
	 */
	private static final String DEVEDOR = "D";
	private static final String CREDOR = "C";
	
	//versoes
	private static final String VERSAO_4_00 = "4.00";
	private static final String VERSAO_400 = "400";
	private static final String VERSAO_5_00 = "5.00";
	private static final String VERSAO_500 = "500";
	private static final String VERSAO_6_00 = "6.00";
	private static final String VERSAO_600 = "600";
	
	//escrituracao
    private static final String LIVRO_DIARIO_COMPLETO = "G";
    private static final String LIVRO_DIARIO_RESUMIDO = "R";
	/**
	 * Value of IND_CTA that marks an analytic account; any other value stores ANALITICA as N.
	 */
	private static final String ANALITICA = "A";
	
	/**
	 * Stored as CODCTACTBPAI when the masked parent code is empty.
	 */
	private static final String CODCTACTBPAI_PADRAO = "-99999";
	
	public ImportacaoPlanoDeContasECDService(JdbcWrapper jdbc, EntityFacade entityFacade, 
		ImportacaoPlanoDeContasECDBean importacaoPlanoDeContasECDBean) throws Exception {

		this.jdbc = jdbc;
		this.entityFacade = entityFacade;
		this.parametro = importacaoPlanoDeContasECDBean;
		// The helper must exist before carregarMascaraExterna, which uses it; since the loads can
		// throw, a company without an external mask cannot get an instance.
		this.contabilidadeHelper = new ContabilidadeHelper(this.parametro.getUserId());
		
		carregarEmpresa();
		carregarMascaraExterna();
		carregarContasExternas();
		populaListaVersoes();
	}
	
	/**
	 * Loads both rows by company code; later checks read CGC, DTINICPERCTB and DTFIMPERCTB from
	 * them.
	 */
	private void carregarEmpresa() throws Exception {
		empresaVO = ((DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{parametro.getCodEmpresa()}));
		empresaContabilidadeVO = ((DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", new Object[]{parametro.getCodEmpresa()}));
	}
	
	/**
	 * Reads MASCCTAEXT from the first row of queMascaraExterna.sql; with no row the import is
	 * refused before any file is read.
	 */
	private void carregarMascaraExterna() throws Exception	{
		String mascaraExterna = "";
		ResultSet rsetMascaraExterna = null;
		
		try
		{
			NativeSql sqlMascaraExterna = new NativeSql(jdbc);
			
			sqlMascaraExterna.loadSql(LoaderImportacao.class, "queMascaraExterna.sql");
			sqlMascaraExterna.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			rsetMascaraExterna = sqlMascaraExterna.executeQuery();				
			
			if(rsetMascaraExterna.next()) {
				mascaraExterna = rsetMascaraExterna.getString("MASCCTAEXT");
				maskFormatter = this.contabilidadeHelper.formatMaskBase(mascaraExterna);
			} else {
				throw new Exception("Para realizar a importação do Plano de Contas e dos Saldos das Contas é necessária a definição "
					+ "da máscara das Contas Contábeis na tela de Vinculação de Contas Externas.");
			}

		} finally {
				
			JdbcUtils.closeResultSet(rsetMascaraExterna);
		}
	}
	
	/**
	 * Collects every CTACTB returned for the company; an empty list suppresses the informational
	 * notes in the final message.
	 */
	private void carregarContasExternas() throws Exception {
		ResultSet rsetContasExternas = null;
		
		try
		{			
			NativeSql sqlContasExternas = new NativeSql(jdbc);
			
			sqlContasExternas.loadSql(LoaderImportacao.class, "quePlanoContaECD.sql");
			sqlContasExternas.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			rsetContasExternas = sqlContasExternas.executeQuery();
			
			while (rsetContasExternas.next()) {
				listContasExternasCadastradas.add(rsetContasExternas.getString("CTACTB"));
			}
			
		} finally {
				
			JdbcUtils.closeResultSet(rsetContasExternas);
		}
	}
	
	private void populaListaVersoes() throws Exception {
		listVersoes.add(VERSAO_4_00);
		listVersoes.add(VERSAO_400);
		listVersoes.add(VERSAO_5_00);
		listVersoes.add(VERSAO_500);
		listVersoes.add(VERSAO_6_00);
		listVersoes.add(VERSAO_600);
	}
	
	/**
	 * Runs the import and publishes the result to the current background process. When any error
	 * was logged, the method throws with the counters instead of reporting success, even if some
	 * rows were saved.
	 */
	public void processar() throws Exception {
		
		try {
			
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Iniciando...");
			
			importarPlanoDeConta();
			
	        // Errors such as bad masks, numbers or dates do not stop the loop; they are raised
	        // here after every line has been read.
	        if (criouArqErro) {
	        	lancarException(true);
	        }
	        
			StringBuilder mensagem = new StringBuilder();
			
			// Both counters include lines that failed, but reaching this point means none failed.
			if(totalContaImportada.compareTo(BigDecimal.ZERO) <= 0 && totalSaldoImportado.compareTo(BigDecimal.ZERO) <= 0) {
				mensagem.append("Nenhuma conta e nenhum saldo foi importado.");
			} else {	
				mensagem.append("Importação realizada com sucesso.");
				mensagem.append("\n\nTotal de conta(s) importada(s): " + totalRealContaImportada + ".");
				
				// Only shown when accounts existed before this import, so the first import of a
				// company never shows these notes.
				if(listContasExternasCadastradas.size() > 0  && (incluiuContasNovas || existeContaNaoAtualizada())) {
					
					mensagem.append("\n\nInformações pertinentes:");
					
					if(incluiuContasNovas) {
						mensagem.append("\n-Foram encontradas novas Contas Contábeis no último arquivo importado. As mesmas não existiam "
							+ "na estrutura anterior e foram adicionadas ao Plano de Contas.");
					}
					
					if(existeContaNaoAtualizada()) {		
						mensagem.append("\n-Algumas Contas Contábeis que foram incluídas em importações anteriores, não foram encontradas "
							+ "no último arquivo importado. Favor verifique a vinculação das Contas Contábeis Externas.");
					}
				}
			}	

			BackgroundProcess.getInstance().getCurrent().info.setMsgResult(mensagem.toString());
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(mensagem.toString());
		
		} finally {
			
			if (arqErro!=null)	{
				
				arqErro.flush();
				arqErro.close();
			}
		}
	}
	
	/**
	 * Opens two readers over the same file. The first pass stops at I010 to learn the bookkeeping
	 * type and layout version, which select the RegistrosECD layout needed to parse even the first
	 * line. The second pass validates the 0000 header and then handles I050, I150 and I155 lines
	 * in file order.
	 */
	private void importarPlanoDeConta() throws Exception {
		
		BufferedReader readerVersao = null;
		BufferedReader reader = null;
			
		try {
			
			readerVersao = new BufferedReader(new FileReader(parametro.getFileUpload()));
			reader = new BufferedReader(new FileReader(parametro.getFileUpload()));
		} catch (FileNotFoundException e) {
			
			// lancarException always throws, so the readers are never used when the file is
			// missing.
			gravarErroNoArquivo("Não foi possível carregar o arquivo especificado.");
			lancarException(false);
		}
	    
		String fileLine = null;
		
		try {
				
		    // Pega o campo da versão do layout no registro I010 para iniciar a leitura do restante do arquivo
            if (readerVersao != null) {
            	
                while ((fileLine = readerVersao.readLine()) != null) {
                	
                	BackgroundProcess.getInstance().isCanceledProcess();
                	
                    if (StringUtils.isNotEmpty(fileLine)) {
                    	
                        String[] vlrLine = null;
                        
                        try {
                        	
                            // Lines start with '|', so index 0 is empty and index 1 holds the
                            // record type; '|I010|G|5.00|' gives ['', 'I010', 'G', '5.00'] because
                            // split drops trailing empty strings.
                            vlrLine = fileLine.split("\\|");	
                        } catch (Exception e) {
							
                        	gravarErroNoArquivo("Não foi possível parsear o arquivo. A estrutura se encontra com formato inválido.");
							lancarException(false);
						}
                                                
                        // Pega o tipo de escrituração e a versão do layout do registro I010
                        if ("I010".equals(getValueFromArray(vlrLine, 1))) {
                        	
                            parametro.setTipoEscrituracao(getValueFromArray(vlrLine, 2));
                            parametro.setVersaoLayout(getValueFromArray(vlrLine, 3));
                            break;
                        }
                    }
                }
            }
            
			// Somente os tipos de escrituração 'G' (Livro Diário (Completo sem escrituração auxiliar)) 
			// e 'R' (Livro Diário com Escrituração Resumida (com escrituração auxiliar)) estão preparados para realizar a importação do arquivo.
			if (!Arrays.asList(LIVRO_DIARIO_COMPLETO, LIVRO_DIARIO_RESUMIDO).contains(parametro.getTipoEscrituracao())) {
				
				// Rejected before any database write, so an unsupported file leaves the plan
				// untouched.
				gravarErroNoArquivo("Somente os tipos de escrituração 'G - Livro Diário (Completo sem escrituração auxiliar)' " 
					+ "ou 'R - Livro Diário com Escrituração Resumida (com escrituração auxiliar)' estão preparados para realizar a importação do arquivo.");
				lancarException(false);
			}
		    
			// Somente versões igual a 4.00, 5.00 e 6.00 são suportadas para importação.
			if(!listVersoes.contains(parametro.getVersaoLayout())) {
				
				gravarErroNoArquivo("Somente versões igual a 4.00, 5.00 ou 6.00 são suportadas para importação. Para versões superiores entre em contato com a Meldaria.");
				lancarException(false);
			}
			
			// Column positions depend on the version, so this must come before any field is read
			// by name.
			registro = new RegistrosECD(parametro.getVersaoLayout());

			fileLine = null;

			if (reader != null) {
				
				boolean isPrimeiraLinha = true;
				boolean iniciouImportacao = false;
				
				while ((fileLine = reader.readLine()) != null) {
					
					BackgroundProcess.getInstance().isCanceledProcess();
					
					if (StringUtils.isNotEmpty(fileLine)) {
						
						String[] vlrLine = null;
						
						try {
							
							vlrLine = fileLine.split("\\|");	
						} catch (Exception e) {
							
							gravarErroNoArquivo("Não foi possível parsear o arquivo. A estrutura se encontra com formato inválido.");
							lancarException(false);
						}
				
						if (isPrimeiraLinha) {
							
							BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Iniciando validações...");
							// The first non-empty line must be the 0000 header; a failed
							// validation throws, so nothing is imported from a file for another
							// company or period.
							validarDadosPrimeiraLinha(vlrLine);
							isPrimeiraLinha = false;
							continue;
						}
						
						if (iniciouImportacao && !Arrays.asList("I150","I155").contains(getValueFromArray(vlrLine, 1))) {
							
							return;
						}
						
						// An I050 counts as processed even when it is rejected; the rejection
						// shows in totalContaErro.
						if ("I050".equals(getValueFromArray(vlrLine, 1))) {
							
							BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Importando contas...");
							inserirAtualizarContaContabil(vlrLine);
							totalContaImportada = totalContaImportada.add(BigDecimal.ONE);
						} else {
							
							// Any other record type also lands here and updates the progress
							// message, but is otherwise ignored.
							BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Importando saldos...");
							
							if ("I150".equals(getValueFromArray(vlrLine, 1))) {
								
								// Each I150 opens a period, and the following I155 lines use its
								// start date until the next I150; a null result makes those
								// balances count as errors.
								referencia = processaDataReferenciaRegI150(vlrLine);
							} else if ("I155".equals(getValueFromArray(vlrLine, 1))) {
								
								inserirAtualizarSaldo(vlrLine);
								totalSaldoImportado = totalSaldoImportado.add(BigDecimal.ONE);
							}
						}
					}
				}
			}
		} finally {
			
			//Fecha a conexão com o arquivo
			if (readerVersao != null) {
                readerVersao.close();
            }
			
			if (reader != null) {
				reader.close();
			}
		}
	}
	
	/**
	 * Parses DT_INI and DT_FIN of an I150. An unreadable date is logged and yields null, so the
	 * import continues but skips that period's balances. A valid period spanning two months stops
	 * the whole import at once: any error file is deleted and the thrown message asks for a
	 * monthly file, without the counters lancarException would add.
	 */
	private Timestamp processaDataReferenciaRegI150 (String[] vlrLine) throws Exception {

		Timestamp dtInicial = null;
		Timestamp dtFinal = null;
		
		String dataInicial = getValueFromArray(vlrLine, registro.getColunasRegI150().get("DT_INI"));
		
		try {
			
			dtInicial = new Timestamp(FORMATO.parse(dataInicial).getTime());
			
		} catch (Exception e) {
			
			gravarErroNoArquivo("Data de início do período inválida para o registro I150."
				+ " A data contida no arquivo não está com a estrutura esperada 'ddMMyyyy'."
				+ " Data no arquivo: " + dataInicial + ".");
			return null;
		}
		
		String dataFinal = getValueFromArray(vlrLine, registro.getColunasRegI150().get("DT_FIN"));

		try {
			
			dtFinal = new Timestamp(FORMATO.parse(dataFinal).getTime());
			
		} catch (Exception e) {
			
			gravarErroNoArquivo("Data de fim do período inválida para o registro I150."
				+ " A data contida no arquivo não está com a estrutura esperada 'ddMMyyyy'."
				+ " Data no arquivo: " + dataFinal + ".");
			return null;
		}	
		
		// Considera apenas períodos dentro de um mesmo mês
		if(!isDataRegistroDentroMes(dtInicial, dtFinal)) {

			if(criouArqErro) {
				parametro.getFileError().delete();
			}

			throw new Exception("Para realizar a importação do Plano de Contas e Saldo," 
				+ " o arquivo da ECD deve ser gerado mensalmente.");
		}
		
		return dtInicial;
	}
	
	/**
	 * Checks the record type and LECD marker, the CNPJ against the company's CGC, both period
	 * dates, their order and the accounting period. Every failure is written before a single
	 * exception is thrown, so the error file lists all header problems together. The parsed dates
	 * are stored in parametro.
	 */
	private void validarDadosPrimeiraLinha(String[] vlrLine) throws Exception {
		
		boolean temErro = false;
		
		if (!"0000".equals(getValueFromArray(vlrLine, registro.getColunasReg0000().get("REG"))) 
			|| !"LECD".equals(getValueFromArray(vlrLine, registro.getColunasReg0000().get("LECD")))) {
			
			gravarErroNoArquivo("Arquivo não é uma ECD. Os campo 1 e 2 da primeira linha" 
				+ " devem ser respectivamente '0000' e 'LECD'.");
			temErro = true;
		}
		
		// A company without CGC is compared as an empty string.
		if (!StringUtils.getNullAsEmpty(empresaVO.asString("CGC")).equals(getValueFromArray(vlrLine, registro.getColunasReg0000().get("CNPJ")))) {
			
			gravarErroNoArquivo("CNPJ da ECD diferente da empresa selecionada.");
			temErro = true;
		}
		
		String dataInicial = getValueFromArray(vlrLine, registro.getColunasReg0000().get("DT_INI"));
		
		String dataFinal = getValueFromArray(vlrLine, registro.getColunasReg0000().get("DT_FIN"));

		Timestamp dtInicial = null;
		Timestamp dtFinal = null;
		
		try {
			
			dtInicial = new Timestamp(FORMATO.parse(dataInicial).getTime());
			parametro.setDtInicialPeriodo(dtInicial);
		} catch (Exception e) {
			
			gravarErroNoArquivo("Período inválido. A data inicial contida no arquivo não está com a estrutura esperada 'ddMMyyyy'."
				+ " Data no arquivo: " + dataInicial + ".");
			temErro = true;
		}
		
		try {
			
			dtFinal = new Timestamp(FORMATO.parse(dataFinal).getTime());
			parametro.setDtFinalPeriodo(dtFinal);
		} catch (Exception e) {
			
			gravarErroNoArquivo("Período inválido. A data final contida no arquivo não está com a estrutura esperada 'ddMMyyyy'."
				+ " Data no arquivo: " + dataFinal + ".");
			temErro = true;
		}
		
		if (TimeUtils.compareOnlyDates(dtInicial, dtFinal) > 0) {
			
			gravarErroNoArquivo("Período inválido. A data inicial não pode ser maior que a data final.");
			temErro = true;
		}
		
		if(isDataArquivoForaPeriodoContabil(dtInicial, dtFinal)) {
			
			gravarErroNoArquivo("Período da ECD diferente do período contábil da empresa selecionada.");
			temErro = true;
		}
		
		if(temErro) {
			
			lancarException(false);
		}
	}
	
	/**
	 * True when either date falls before DTINICPERCTB or after DTFIMPERCTB, comparing dates only.
	 * For an accounting period of 01/01 to 31/12, a file of 01/12 to 31/01 of the next year is
	 * outside because its end passes DTFIMPERCTB.
	 */
	private boolean isDataArquivoForaPeriodoContabil(Timestamp dtInicial, Timestamp dtFinal) throws Exception {
		
		boolean isDataArquivoForaPeriodoContabil = false;
		
		if(TimeUtils.compareOnlyDates(empresaContabilidadeVO.asTimestamp("DTINICPERCTB"), dtInicial) > 0 
				|| TimeUtils.compareOnlyDates(empresaContabilidadeVO.asTimestamp("DTINICPERCTB"), dtFinal) > 0) {
			isDataArquivoForaPeriodoContabil = true;
		} else if (TimeUtils.compareOnlyDates(empresaContabilidadeVO.asTimestamp("DTFIMPERCTB"), dtInicial) < 0 
				|| TimeUtils.compareOnlyDates(empresaContabilidadeVO.asTimestamp("DTFIMPERCTB"), dtFinal) < 0) {
			isDataArquivoForaPeriodoContabil = true;
		}
		
		return isDataArquivoForaPeriodoContabil;
	}
	
	/**
	 * Needs the same calendar year and month: 01/03 to 31/03 passes, 25/03 to 05/04 fails, and so
	 * does 01/03 of one year to 01/03 of the next.
	 */
	private boolean isDataRegistroDentroMes(Timestamp dtInicial, Timestamp dtFinal) throws Exception {
		
		boolean isDataRegistroDentroMes = false;
		
		if(TimeUtils.getValueFieldTimestamp(dtInicial, Calendar.YEAR) == TimeUtils.getValueFieldTimestamp(dtFinal, Calendar.YEAR)
				&& TimeUtils.getValueFieldTimestamp(dtInicial, Calendar.MONTH) == TimeUtils.getValueFieldTimestamp(dtFinal, Calendar.MONTH)) {
			isDataRegistroDentroMes = true;
		}
		
		return isDataRegistroDentroMes;
	}
	
	/**
	 * Upserts one PlanoContaECD row keyed by company and masked account code. The code and its
	 * parent are stripped of '.' and ',' and then masked; a code that does not fit the mask is
	 * logged and counted as an error without touching the database. An existing row is updated in
	 * place, and a missing one (FinderException) is created.
	 */
	private void inserirAtualizarContaContabil(String[] vlrLine) throws Exception {
		
		String contaExterna = getValueFromArray(vlrLine, registro.getColunasRegI050().get("COD_CTA")).replace(".", "").replace(",", "");
		String contaExternaComMascaraAplicada = aplicarMascaraContaExterna(contaExterna);
		
		if(contaExternaComMascaraAplicada == null) {
			String message = "Não foi possível aplicar a máscara da conta externa à conta do arquivo para o registro I050. Conta: " + contaExterna + ".";
			gravarErroNoArquivo(message);
			totalContaErro = totalContaErro.add(BigDecimal.ONE);
			return;
		}
		
		String codCtaCtbPai = getValueFromArray(vlrLine, registro.getColunasRegI050().get("COD_CTA_SUP")).replace(".", "").replace(",", "");
		String codCtaCtbPaiComMascaraAplicada = aplicarMascaraContaExterna(codCtaCtbPai);
		
		if(codCtaCtbPaiComMascaraAplicada == null) {
			String message = "Não foi possível aplicar a máscara da conta externa à conta pai do arquivo para o registro I050. Conta Pai: " + codCtaCtbPai + ".";
			gravarErroNoArquivo(message);
			totalContaErro = totalContaErro.add(BigDecimal.ONE);
			return;
		}

		DynamicVO planoContaECDVO;
		
		try {

			// conta ja existe
			PersistentLocalEntity planoContaECDEntity = entityFacade.findEntityByPrimaryKey("PlanoContaECD", new Object[]{parametro.getCodEmpresa(), contaExternaComMascaraAplicada});
			planoContaECDVO = (DynamicVO)planoContaECDEntity.getValueObject();				
			// Set before validation; if validation fails, the VO is not written back and this
			// change is dropped along with the others.
			planoContaECDVO.setProperty("CODCTACTBPAI", (StringUtils.isEmpty(codCtaCtbPaiComMascaraAplicada)) ? CODCTACTBPAI_PADRAO : codCtaCtbPaiComMascaraAplicada);

			// A rejected existing account is also left out of listContasExternasNovaImportacao, so
			// it can trigger the note about accounts not found in the last file.
			if(!isPopulaDadosDeConta(planoContaECDVO, vlrLine, contaExternaComMascaraAplicada, false)) {
				return;
			}

			planoContaECDEntity.setValueObject(planoContaECDVO);

		} catch (FinderException e) {

			// nova conta
			planoContaECDVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("PlanoContaECD");
			planoContaECDVO.setProperty("CODEMP", parametro.getCodEmpresa());
			planoContaECDVO.setProperty("CTACTB", contaExternaComMascaraAplicada);
			planoContaECDVO.setProperty("CODCTACTBPAI", (StringUtils.isEmpty(codCtaCtbPaiComMascaraAplicada)) ? CODCTACTBPAI_PADRAO : codCtaCtbPaiComMascaraAplicada);

			if(!isPopulaDadosDeConta(planoContaECDVO, vlrLine, contaExternaComMascaraAplicada, true)) {
				return;
			}
			
			entityFacade.createEntity("PlanoContaECD", planoContaECDVO);
			
			incluiuContasNovas = true;
			totalRealContaImportada = totalRealContaImportada.add(BigDecimal.ONE);
		}
		
		// The list only grows once per code, even if the file repeats an account.
		if(!listContasExternasNovaImportacao.contains(contaExternaComMascaraAplicada)) {
			listContasExternasNovaImportacao.add(contaExternaComMascaraAplicada);
        }
	}
	
	/**
	 * Returns the code formatted by the helper with the external mask, or null when formatting
	 * throws; callers treat null as a mismatch with the mask.
	 */
	private String aplicarMascaraContaExterna(String contaExterna) throws Exception {
		String contaProcessada = contaExterna.replace(",", ".");
		
		try {
			contaProcessada = contabilidadeHelper.aplicarMascara(contaProcessada, "conta", maskFormatter);
			return contaProcessada;
		} catch (Exception e) {
			return null;
		}		
	}
	
	/**
	 * Copies the I050 fields into the VO and returns false, after logging, when NIVEL is not
	 * numeric or DT_ALT is not a ddMMyyyy date. Fields set before a failure stay on the VO, but
	 * callers skip saving it.
	 */
	private boolean isPopulaDadosDeConta(DynamicVO planoContaECDVO, String[] vlrLine, String contaExterna, boolean isRegistroNovo) throws Exception {
		
		Timestamp dtHoraAtual = TimeUtils.getNow();
		
		//grau
		String strGrau = getValueFromArray(vlrLine, registro.getColunasRegI050().get("NIVEL"));
		BigDecimal grau = getBigDecimalValueFromString(strGrau);
		if(grau != null) {
			planoContaECDVO.setProperty("GRAU", grau);
		} else {
			String message = "Grau da conta inválido para o registro I050. Não foi possível converter o texto para um valor numérico válido."
				+ " Valor: " + strGrau + ".";
			gerarErroInserirAtualizarConta(message, contaExterna);
			return false;
		}
		
		//descricao
		String descricaoConta = getValueFromArray(vlrLine, registro.getColunasRegI050().get("CTA"));
		// Descriptions are kept to 40 characters; a 55-character name keeps its first 40.
		if(StringUtils.getNullAsEmpty(descricaoConta).length() > 40) {
			descricaoConta = descricaoConta.substring(0, 40);
		}
		planoContaECDVO.setProperty("DESCRCTA", descricaoConta);
		
		//analitica
		planoContaECDVO.setProperty("ANALITICA", (ANALITICA.equals(getValueFromArray(vlrLine, registro.getColunasRegI050().get("IND_CTA"))))?"S":"N");
		
		//grupo
		planoContaECDVO.setProperty("CODGRUPOCTA", getValueFromArray(vlrLine, registro.getColunasRegI050().get("COD_NAT")));

		//data inclusao
		String dataInclusao = getValueFromArray(vlrLine, registro.getColunasRegI050().get("DT_ALT"));
		Timestamp dtInclusao = null;
		
		try {
			
			dtInclusao = new Timestamp(FORMATO.parse(dataInclusao).getTime());
			planoContaECDVO.setProperty("DTINCLUSAO", dtInclusao);
		} catch (Exception e) {
			
			String message = "Data da inclusão inválida para o registro I050."
				+ " A data contida no arquivo não está com a estrutura esperada 'ddMMyyyy'."
				+ " Data no arquivo: " + dataInclusao + ".";
			gerarErroInserirAtualizarConta(message, contaExterna);
			return false;
		}

		// CODUSU and DTALTER are refreshed on every update, while DTPRIMIMP is set only on
		// creation and so keeps the first import time.
		planoContaECDVO.setProperty("CODUSU", parametro.getUserId());
		
		if(isRegistroNovo) {
			planoContaECDVO.setProperty("DTPRIMIMP", dtHoraAtual);
		}
		planoContaECDVO.setProperty("DTALTER", dtHoraAtual);
		
		return true;
	}
	
	/**
	 * Upserts one SaldoECD row keyed by company, masked account, the current I150 reference and
	 * cost centre, where the cost centre is zero when COD_CCUS yields no number. Without a valid
	 * reference, the line is counted as an error with no message of its own, because the I150
	 * failure was already logged.
	 */
	private void inserirAtualizarSaldo(String[] vlrLine) throws Exception {
		
		if(referencia == null) {
			totalSaldoErro = totalSaldoErro.add(BigDecimal.ONE);
			return;
		}

		String contaExterna = getValueFromArray(vlrLine, registro.getColunasRegI155().get("COD_CTA")).replace(".", "").replace(",", "");
		String contaExternaComMascaraAplicada = aplicarMascaraContaExterna(contaExterna);
		
		if(contaExternaComMascaraAplicada == null) {
			String message = "Não foi possível aplicar a máscara da conta externa à conta do arquivo para o registro I155. Conta: " + contaExterna + ".";
			gravarErroNoArquivo(message);
			totalSaldoErro = totalSaldoErro.add(BigDecimal.ONE);
			return;
		}
		
		//centro de resultado
		BigDecimal codCencus = BigDecimalUtil.getValueOrZero(getBigDecimalValueFromString(getValueFromArray(vlrLine, registro.getColunasRegI155().get("COD_CCUS"))));
				
		DynamicVO saldoECDVO;

		try {

			//saldo ja existe
			PersistentLocalEntity saldoECDEntity = entityFacade.findEntityByPrimaryKey("SaldoECD", new Object[]{parametro.getCodEmpresa(), contaExternaComMascaraAplicada, referencia, codCencus});						
			saldoECDVO = (DynamicVO)saldoECDEntity.getValueObject();

			// On update, a validation failure leaves the stored row unchanged because
			// setValueObject is skipped.
			if(!isPopulaDadosDeSaldo(saldoECDVO, vlrLine, contaExternaComMascaraAplicada, codCencus)) {
				return;
			}

			saldoECDEntity.setValueObject(saldoECDVO);

		} catch (FinderException e) {

			//novo saldo
			saldoECDVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("SaldoECD");
			saldoECDVO.setProperty("CODEMP", parametro.getCodEmpresa());
			saldoECDVO.setProperty("CTACTB", contaExternaComMascaraAplicada);
			saldoECDVO.setProperty("REFERENCIA", referencia);
			saldoECDVO.setProperty("CODCENCUS", codCencus);

			if(!isPopulaDadosDeSaldo(saldoECDVO, vlrLine, contaExternaComMascaraAplicada, codCencus)) {
				return;
			}

			entityFacade.createEntity("SaldoECD", saldoECDVO);
			// Only newly created balances count here; updates count only in totalSaldoImportado.
			totalRealSaldoImportado = totalRealSaldoImportado.add(BigDecimal.ONE);
		}
	}	

	/**
	 * Reads VL_SLD_INI, VL_DEB, VL_CRED and VL_SLD_FIN in that order and stops at the first one
	 * that does not parse; indicators other than D become C. For example, '1500,25' is read as
	 * 1500.25.
	 */
	private boolean isPopulaDadosDeSaldo(DynamicVO saldoECDVO, String[] vlrLine, String contaExterna, BigDecimal codCencus) throws Exception {
		
		//saldo inicial
		String saldoInic = getValueFromArray(vlrLine, registro.getColunasRegI155().get("VL_SLD_INI"));
		BigDecimal saldoInicial = getBigDecimalValueFromString(saldoInic);
		if(saldoInicial != null){
			saldoECDVO.setProperty("SALDOINICMES", saldoInicial);
		} else {
			
			String message = "Valor de saldo inicial inválido para o registro I155. Não foi possível converter o texto para um valor numérico válido."
				+ " Valor: " + saldoInic + ".";
			gerarErroInserirAtualizarSaldo(message, contaExterna, codCencus);
			return false;
		}
		
		//indicador tipo saldo inicial
		saldoECDVO.setProperty("INDSTINI", (DEVEDOR.equals(getValueFromArray(vlrLine, registro.getColunasRegI155().get("IND_DC_INI")))) ? DEVEDOR : CREDOR);

		//debito
		String debito = getValueFromArray(vlrLine, registro.getColunasRegI155().get("VL_DEB"));
		BigDecimal debitoMes = getBigDecimalValueFromString(debito);
		if(debitoMes != null) {
			saldoECDVO.setProperty("DEBMES", debitoMes);
		} else {
			
			String message = "Valor de débito inválido para o registro I155. Não foi possível converter o texto para um valor numérico válido."
				+ " Valor: " + debito + ".";
			gerarErroInserirAtualizarSaldo(message, contaExterna, codCencus);
			return false;
		}
		
		//credito
		String credito = getValueFromArray(vlrLine, registro.getColunasRegI155().get("VL_CRED"));
		BigDecimal creditoMes = getBigDecimalValueFromString(credito);
		if(creditoMes != null) {
			saldoECDVO.setProperty("CREDMES", creditoMes);
		} else {
			
			String message = "Valor de crédito inválido para o registro I155. Não foi possível converter o texto para um valor numérico válido."
				+ " Valor: " + credito + ".";
			gerarErroInserirAtualizarSaldo(message, contaExterna, codCencus);
			return false;
		}
		
		//saldo final
		String saldoFim = getValueFromArray(vlrLine, registro.getColunasRegI155().get("VL_SLD_FIN"));
		BigDecimal saldoFinal = getBigDecimalValueFromString(saldoFim);
		if(saldoFinal != null) {
			
			saldoECDVO.setProperty("SALDOFINMES", saldoFinal);
		} else {
			
			String message = "Valor de saldo final inválido para o registro I155. Não foi possível converter o texto para um valor numérico válido."
				+ " Valor: " + saldoFim + ".";
			gerarErroInserirAtualizarSaldo(message, contaExterna, codCencus);
			return false;
		}
		
		//indicador tipo saldo final
		saldoECDVO.setProperty("INDSTFIN", (DEVEDOR.equals(getValueFromArray(vlrLine, registro.getColunasRegI155().get("IND_DC_FIN")))) ? DEVEDOR : CREDOR);
	
		return true;
	}
	
	/**
	 * Appends the account key to the message and counts one account error.
	 */
	private void gerarErroInserirAtualizarConta(String message, String contaExterna) throws Exception {
		
		StringBuffer buff = new StringBuffer();
		
		buff.append(message);
		buff.append(getDadosConta(contaExterna));
		
		gravarErroNoArquivo(buff.toString());
		totalContaErro = totalContaErro.add(BigDecimal.ONE);
	}
	
	private String getDadosConta(String contaExterna) {

		StringBuffer buff = new StringBuffer();

		buff.append("\nDados da Conta:");
		buff.append(" (CODEMP: " + parametro.getCodEmpresa());
		buff.append(", CTACTB: " + contaExterna);
		buff.append(")");
		
		return buff.toString();
	}
	
	/**
	 * Same for balances, adding the reference date as dd/MM/yyyy and the cost centre.
	 */
	private void gerarErroInserirAtualizarSaldo(String message, String contaExterna, BigDecimal codCencus) throws Exception {
		
		StringBuffer buff = new StringBuffer();
		
		buff.append(message);
		buff.append(getDadosSaldo(contaExterna, codCencus));
		
		gravarErroNoArquivo(buff.toString());
		totalSaldoErro = totalSaldoErro.add(BigDecimal.ONE);
	}
	
	private String getDadosSaldo(String contaExterna, BigDecimal codCencus) {

		StringBuffer buff = new StringBuffer();

		buff.append("\nDados do Saldo:");
		buff.append(" (CODEMP: " + parametro.getCodEmpresa());
		buff.append(", CTACTB: " + contaExterna);
		buff.append(", REFERENCIA: " + StringUtils.formatTimestamp(referencia, "dd/MM/yyyy"));
		buff.append(", CODCENCUS: " + codCencus);
		buff.append(")");
		
		return buff.toString();
	}
	
	/**
	 * Creates the error file on first use and writes its banner once; each message gets an extra
	 * newline, so entries are separated by a blank line.
	 */
	private void gravarErroNoArquivo(String mensagem) throws Exception {
		
        criarArquivoErro();
		
		if (!iniciouErros) {
			writeln(arqErro, "=============================================");
			writeln(arqErro, "Erros ao importar lote");
			writeln(arqErro, "=============================================");
			writeln(arqErro, "");
			iniciouErros = true;
		}
		
		writeln(arqErro, mensagem.concat("\n"));
	}

	private void criarArquivoErro() throws Exception {
		
		if (!criouArqErro) {
			
			parametro.setFileError(createFile(".error"));
			// createFile has already emptied or created the file, so the writer starts on an empty
			// file.
			arqErro = new BufferedWriter(new FileWriter(parametro.getFileError()));
			criouArqErro = true;
		}
	}
	
    /**
     * Builds base/Contabilidade/type in lower case/type_company_today as ddMMyyyy_process id plus
     * extensao, creating folders as needed and replacing a file with the same name, so a rerun of
     * the same process on the same day overwrites the earlier error file.
     */
    private File createFile(String extensao) throws IOException {
    	
        File folder = new File(SWRepositoryUtils.getBaseFolder(), PATH_BASE + parametro.getType().toLowerCase());
        
        if (!folder.exists()) {
        	
            folder.mkdirs();
        }
        
        File file = new File(folder, parametro.getType() + "_" + parametro.getCodEmpresa() + "_" + FORMATO.format(TimeUtils.getNow()) + "_" + parametro.getIdProc() + extensao);
        
        if (file.exists()) {
        	
        	file.delete();
        	file.createNewFile();
        } else if(!file.exists()) {
        	
    		file.createNewFile();
    	}
        
        return file;
    }
 	
	/**
	 * Always throws; with true, the message also reports processed and failed I050 and I155
	 * counts.
	 */
	private void lancarException(boolean mostrarDadosImportacao) throws Exception {
		StringBuffer buff = new StringBuffer();
		
		buff.append("Houve erro(s) na importação do Plano de Contas. Verifique o arquivo de erros.");
		
		if (mostrarDadosImportacao) {
			buff.append("\n\nTotal do registro I050 processado: " + totalContaImportada + ".");
			buff.append("\nTotal de erro(s) do registro I050 encontrado: " + totalContaErro + ".");
			buff.append("\nTotal do registro I155 processado: " + totalSaldoImportado + ".");
			buff.append("\nTotal de erro(s) do registro I155 encontrado: " + totalSaldoErro + ".");
		}
		
		throw new Exception(buff.toString());
	}
	
    /**
     * A null writer is ignored; lines end with CRLF.
     */
    private void writeln(BufferedWriter writer, String line) throws Exception {
    	
        if (writer == null) {
        	
            return;
        }
        
        writer.write(line);
        writer.write("\r\n");
    }
    
    /**
     * Returns an empty string for a missing column or a null entry, so short lines read as empty
     * fields instead of failing.
     */
    private String getValueFromArray(String[] vlrLine, int posicaoCampo) throws Exception {
    	
		String value = "";
		
		try {
			
			value = StringUtils.getNullAsEmpty(vlrLine[posicaoCampo]);
		} catch(ArrayIndexOutOfBoundsException e) { //campo ausente na linha retorna vazio
		}
		
		return value; 
	}
    
    /**
     * Accepts a decimal comma by turning ',' into '.'; returns null when the text is not a number,
     * which callers treat as invalid.
     */
    private BigDecimal getBigDecimalValueFromString(String value) throws Exception {
    	
    	BigDecimal result = null;
    	
    	try {
			
    		result = BigDecimalUtil.valueOf(value.replace(",", "."));
		} catch(NumberFormatException e) {	
		}
    	
    	return result; 
	}
    
    /**
     * Reports whether some account registered before this import was not seen in this file. The
     * answer is cached once true, and it is only complete after every I050 line has been
     * processed, which is when processar calls it.
     */
    private boolean existeContaNaoAtualizada() throws Exception {
    	
        if (existeContaNaoAtualizada) {
        	
        	return existeContaNaoAtualizada;
        }
        
        for (String contaExterna : listContasExternasCadastradas) {
        	
        	if (!listContasExternasNovaImportacao.contains(contaExterna)) {
        		
        		existeContaNaoAtualizada = true;
               	break;
        	}
        }
	        
        return existeContaNaoAtualizada;
    }
    
}
