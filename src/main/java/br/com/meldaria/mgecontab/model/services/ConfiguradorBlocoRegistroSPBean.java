/*
 * Session service that attaches a text file to a block/register configuration record, removes that
 * file, and checks a user-written SQL query for a block/register. adicionarArquivo takes an
 * uploaded FileItem held in the parent HTTP session and writes it under the repository's
 * Contabilidade/ECF/Arquivos folder, with a name prefixed by the record key. It then stores the
 * original name in the record's ARQUIVOSKW field and deletes the previous file. removerArquivo
 * deletes the stored file and clears that field. validarSql runs the query with optional
 * CODEMP/DTINI/DTFIM parameters and checks the shape of its result, under rules that depend on
 * whether a code was sent.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.jdom.Element;

public class ConfiguradorBlocoRegistroSPBean implements SessionBean
{
	/**
	 * Set by the container through setSessionContext; the catch blocks of both file methods use it
	 * to mark the transaction for rollback.
	 */
	private SessionContext context;
	
	/**
	 * Table names that need a suffix chosen from the responsible-institution code; see
	 * getTabelaECF.
	 */
	private static final String TABELA_M300 = "M300";
	private static final String TABELA_N630 = "N630";
	
	/**
	 * Folder below SWRepositoryUtils.getBaseFolder() where attached files are kept, built with the
	 * platform separator.
	 */
	private static final String PATH_ARQUIVOS = File.separator + "Contabilidade" + File.separator + "ECF" +File.separator + "Arquivos";
	
	/**
	 * 	
	 * Adiciona o arquivo.
	 * @param ctx
	 * @throws MGEModelException 
	 */
	public void adicionarArquivo(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EntityFacade dwfFacade = null;
		InputStream arquivoIn = null;
		
		try
		{
			hnd = JapeSession.open();
			SPBeanUtils.setupContext(ctx);

			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
			
			// codigo becomes an empty string when absent, and nameOldFile becomes null when empty,
			// so an empty value means there is no previous file to delete.
			Element config = ctx.getRequestBody().getChild("config");

			String chaveSessao = XMLUtils.getAttributeAsString(config, "chaveSessao");
			BigDecimal codEmpresa = XMLUtils.getAttributeAsBigDecimal(config, "codEmpresa");
			String bloco = XMLUtils.getAttributeAsString(config, "bloco");
			String registro = XMLUtils.getAttributeAsString(config, "registro");
			String codigo = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(config, "codigo"));
			String nameOldFile = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(config, "nameOldFile"));
			
            HttpSession session = ctx.getHttpRequest().getSession();
            // The upload is looked up in the parent session returned by MGESession.getSessaoPai,
            // not in the request's own session.
            session = MGESession.getSessaoPai(session);
            
            FileItem file = (FileItem) session.getAttribute(chaveSessao);
            
            if (file == null)
            {
				throw new Exception(I18nServerSideBundle.getString("arquivoNaoEncontrado", ConfiguradorBlocoRegistroSPBean.class));
            }
            if (!( file instanceof FileItem ))
            {
				throw new Exception(I18nServerSideBundle.getString("erroInterno",ConfiguradorBlocoRegistroSPBean.class));
            }

            String nomeArquivo = file.getName();
            
            // A new file with the previous name is refused: its stored path would normally match
            // the old one, and the delete step at the end would remove the file just written.
            if((nameOldFile != null) && nameOldFile.equals(nomeArquivo))
            {
				throw new Exception(I18nServerSideBundle.getString("mesmoNomeArquivo", ConfiguradorBlocoRegistroSPBean.class));
            }
            
            ConfiguradorPK configPK = new ConfiguradorPK(codEmpresa, bloco, registro, codigo);
            
            // The stream is closed in the finally block whatever the outcome.
            arquivoIn = file.getInputStream(); 
            
            // Order matters: the file is written first, the record is pointed at it, and only then
            // is the old file deleted, so an error in either of the first two steps leaves the old
            // file on disk.
            salvaArquivoServidor(configPK, arquivoIn, nomeArquivo);
            setArquivo(dwfFacade, nomeArquivo, configPK);
            if(nameOldFile != null)
            	deletarArquivoAntigo(nameOldFile, configPK);
		}
		catch (Exception e)
		{
			// Marks the container transaction for rollback so this transaction's database changes
			// are not committed, then rethrows as MGEModelException.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		}
		finally
		{
			if (arquivoIn != null)
			{
				try
				{
					arquivoIn.close();
				}
				catch (Exception ignored)
				{}
			}
			// Sessions close in reverse order of opening: JDBC first, then the Jape session.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * 	
	 * Remove o arquivo.
	 * 
	 * @param ctx
	 * @throws MGEModelException 
	 */
	public void removerArquivo(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EntityFacade dwfFacade = null;
		
		try
		{
			hnd = JapeSession.open();
			SPBeanUtils.setupContext(ctx);

			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            // Reads the key and the stored original name from the params element; codigo is
            // normalized as in adicionarArquivo, so the same key and on-disk name are rebuilt.
            Element params = ctx.getRequestBody().getChild("params");
            BigDecimal codEmpresa = XMLUtils.getAttributeAsBigDecimal(params, "codEmpresa");
            String bloco = XMLUtils.getAttributeAsString(params, "bloco");
            String registro = XMLUtils.getAttributeAsString(params, "registro");
            String codigo = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(params,
					"codigo"));
            String nomeArquivo = XMLUtils.getAttributeAsString(params, "nomeArquivo");
            
			
            ConfiguradorPK configPK = new ConfiguradorPK(codEmpresa, bloco, registro, codigo);
            deletarArquivoAntigo(nomeArquivo, configPK);
            setArquivo(dwfFacade, null, configPK);
		}
		catch (Exception e)
		{
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Salva o arquivo no file system do servidor.
	 * @param configPK
	 * @param arquivo
	 * @param nomeArquivo 
	 * @throws Exception
	 */
	private void salvaArquivoServidor(ConfiguradorPK configPK, InputStream arquivo, String nomeArquivo) throws Exception
	{
		// Example: key (1, "M", "300", "") with the name "my file.txt" gives "1_M300_my_file.txt"
		// inside the files folder.
		String newNomeArquivo = buildNomeArquivo(nomeArquivo,configPK);
		File caminhoPadrao = new File(SWRepositoryUtils.getBaseFolder(), PATH_ARQUIVOS);

		File caminhoCompleto = resolverArquivo(caminhoPadrao, newNomeArquivo);

		// copyInputStreamToFile creates any missing parent folders and overwrites an existing file
		// of the same name.
		FileUtils.copyInputStreamToFile(arquivo, caminhoCompleto);
	}

	/**
	 * Resolve o arquivo dentro da pasta informada.
	 * @param pasta
	 * @param nome
	 * @return
	 * @throws Exception
	 */
	private File resolverArquivo(File pasta, String nome) throws Exception
	{
		File arquivo = new File(pasta, nome);
		String caminhoPasta = pasta.getCanonicalPath();
		String caminhoArquivo = arquivo.getCanonicalPath();
		// Compares canonical paths, so ".." segments are resolved first; "../x.txt" ends up
		// outside the folder and is rejected. A trailing separator is added to the folder path so
		// that a sibling such as Arquivos2 cannot pass the prefix test.
		if (!caminhoArquivo.startsWith(caminhoPasta.endsWith(File.separator) ? caminhoPasta : caminhoPasta + File.separator))
		{
			throw new Exception("Nome de arquivo inválido: " + StringUtils.trim(nome));
		}
		return arquivo;
	}
	
	/**
	 * Define o nome do arquivo em que deve ser armazenado 
	 * @param nomeArquivo
	 * @param configPK
	 * @return
	 * @throws Exception
	 */
	private String buildNomeArquivo(String nomeArquivo, ConfiguradorPK configPK) throws Exception
	{
		// The name must end in .txt in any letter case, directly preceded by at least one
		// non-blank character. Because find() is used, blanks earlier in the name are allowed: "my
		// file.TXT" matches, while "file.txt " and ".txt" do not.
		final String NOME_PATTERN = "([^\\s]+(\\.(?i)(txt))$)";
		String novoNome = null;
		
		Pattern p = Pattern.compile(NOME_PATTERN, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(nomeArquivo);
	    if (m.find()){
	    	// Spaces are replaced after concatenation, so blanks in the key parts also become
	    	// underscores.
	    	novoNome = configPK.getNomeConcatenado(nomeArquivo);
	    	novoNome = novoNome.replace(" ", "_");
	    	
	    	return novoNome;
	    } else {
	    	throw new Exception("O arquivo " + StringUtils.trim(nomeArquivo) + " não possui extensão (txt).");
	    }
	}

	
	/**
	 * Define o arquivo na configuracao.
	 * @param dwfFacade
	 * @param nomeArquivo nome original do arquivo
	 * @param configPK
	 * @throws Exception
	 */
	private void setArquivo(EntityFacade dwfFacade, String nomeArquivo, ConfiguradorPK configPK) throws Exception
	{
	    // The key order is CODEMP, BLOCO, REGISTRO, CODIGO; codigo holds a single space when none
	    // was given.
	    PersistentLocalEntity configBlocoRegistroEntity = dwfFacade.findEntityByPrimaryKey("ConfiguradorBlocoRegistro", new Object[]{configPK.codEmpresa, configPK.bloco, configPK.registro, configPK.codigo});

	    DynamicVO configBlocoRegistroVO = (DynamicVO) configBlocoRegistroEntity.getValueObject(); 
	    // Stores the original upload name, not the prefixed on-disk name; null clears the
	    // attachment.
	    configBlocoRegistroVO.setProperty("ARQUIVOSKW", nomeArquivo);
	    configBlocoRegistroEntity.setValueObject(configBlocoRegistroVO);
	}
	
	/**
	 * Rebuilds the on-disk name from the key and the old original name, replacing spaces in the
	 * name part only, and resolves it inside the files folder; the boolean result of delete() is
	 * ignored, so a missing file raises no error.
	 */
	private void deletarArquivoAntigo(String nameOldFile, ConfiguradorPK configPK) throws Exception
	{
		String path = configPK.getNomeConcatenado(nameOldFile.replace(" ", "_"));
		File caminhoPadrao = new File(SWRepositoryUtils.getBaseFolder(), PATH_ARQUIVOS);
		
		File arquivo = resolverArquivo(caminhoPadrao, path);
		
		arquivo.delete();
	}
	
	/**
	 * Four-part key of a ConfiguradorBlocoRegistro record; it also supplies the prefix of stored
	 * file names.
	 */
	private class ConfiguradorPK
	{
		BigDecimal codEmpresa;
		String bloco;
		String registro;
		String codigo;
		public ConfiguradorPK(BigDecimal codEmpresa, String bloco, String registro, String codigo)
		{
			this.codEmpresa = codEmpresa;
			this.bloco = bloco;
			this.registro = registro;
			// An empty code is kept as a single space, and that value is passed to the primary-key
			// lookup.
			this.codigo = ("".equals(codigo) ? " " : codigo);
		}
		private String getNomeConcatenado(String nomeArquivo)
		{
			// Builds codEmpresa_blocoregistro[_codigo]_name, leaving out the code segment when the
			// code is empty or a single space; for example, (1, "M", "300", "A1") with "f.txt"
			// gives "1_M300_A1_f.txt". codEmpresa must not be null.
			return codEmpresa.toString() + "_" +
					bloco + 
					registro + 
					(Arrays.asList("", " ").contains(codigo) ? "" : "_" + codigo) + "_" +
					nomeArquivo;
		}
	}
	
	
	/**
	 * Valida o SQL informado para o bloco/registro. 
	 * @param ctx
	 * @throws MGEModelException 
	 */
	public void validarSql(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		
		try{
			hnd = JapeSession.open();
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            
            Element params = ctx.getRequestBody().getChild("params");
			
            // Reads element contents, not attributes, from params; bloco, codigo and codInsResp
            // default to empty strings, while registro, CODEMP and the dates may stay null.
            String bloco = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(params, "BLOCO"));
            BigDecimal registro = XMLUtils.getContentChildAsBigDecimal(params, "REGISTRO");
            String codigo = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(params, "CODIGO"));
            String codInsResp  = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(params, "CODINSTRESP"));
            // The whole query text is uppercased before it runs, including any literals it
            // contains.
            String query = XMLUtils.getContentChildAsString(params, "SQL").toUpperCase();
            BigDecimal codEmp  = XMLUtils.getContentChildAsBigDecimal(params, "CODEMP");
            Timestamp dtInicial = XMLUtils.getContentChildAsTimeStamp(params, "DTINICIAL");
	        Timestamp dtFinal = XMLUtils.getContentChildAsTimeStamp(params, "DTFINAL");

            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            if (codEmp != null)
            	sql.setNamedParameter("CODEMP", codEmp);
            if (dtInicial != null)
            	sql.setNamedParameter("DTINI", dtInicial);
            if (dtFinal != null)
            	sql.setNamedParameter("DTFIM", dtFinal);
            
            // The derived table name only labels error messages and supplies the block letter for
            // the check made when no code is given.
            String tabela = getTabela(bloco, registro, codInsResp);
            validarSQL(tabela, codigo, sql);
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			// Releases the statement before closing the JDBC session it was built on.
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	private String getTabela(String bloco, BigDecimal registro, String codInsResp) throws Exception
	{
		// Example: bloco "M" with registro 300 gives "M300"; when both are empty, the method
		// returns a single space and skips the ECF suffix step.
		String result = bloco + (registro == null ? "" : registro.toString());
		if(StringUtils.isEmpty(result.trim()))
			return " ";
		result = getTabelaECF(result, codInsResp);
		return result;
	}
	
	private String getTabelaECF(String tabelaInicial, String codInsResp) throws Exception
	{
		String result = tabelaInicial;
		codInsResp = StringUtils.trim(codInsResp);
		// contains() matches anywhere in the name, so "M3001" also takes a suffix. codInsResp is
		// trimmed first; for example, "M300" with " 3" becomes "M300_B", and a code not listed
		// raises erroTabelaM300.
		if(tabelaInicial.contains(TABELA_M300))
		{
			if(Arrays.asList("1", "2", "5", "8", "9").contains(codInsResp))
				result += "_A";
			else if(Arrays.asList("3", "6").contains(codInsResp))
				result += "_B";
			else if(Arrays.asList("4", "7").contains(codInsResp))
				result += "_C";
			else
				throw new Exception(I18nServerSideBundle.getString("erroTabelaM300", ConfiguradorBlocoRegistroSPBean.class));
		}
		// N630 accepts only code 1 (suffix _A) or codes 3 and 4 (suffix _B); any other code,
		// including an empty one, raises erroTabelaN630.
		if(tabelaInicial.contains(TABELA_N630))
		{
			if("1".equals(codInsResp))
				result += "_A";
			else if(Arrays.asList("3", "4").contains(codInsResp))
				result += "_B";
			else
				throw new Exception(I18nServerSideBundle.getString("erroTabelaN630",ConfiguradorBlocoRegistroSPBean.class));
		}
		return result;
	}
	
	
	private void validarSQL(String tabela, String codigo, NativeSql sql) throws Exception{
		
		// With a code, the query must return exactly one row holding one numeric column; without a
		// code, the first column of its first row must start with the block letter of tabela. The
		// caller releases sql; only the ResultSet is closed here.
		ResultSet rsetECF = sql.executeQuery();

		try{
			if(!StringUtils.isEmpty(codigo))
			{
				if(rsetECF.next())
				{
					// The value is read before the next() call that looks for a second row,
					// because that call moves the cursor.
					String valor = rsetECF.getString(1);
					
					if(rsetECF.next())
						throw new Exception("O script retorna mais de uma linha.");
					// The row count is checked before the column count, so a query returning two
					// rows of two columns reports the row error.
					if(rsetECF.getMetaData().getColumnCount() > 1)
						throw new Exception("O script retorna mais de uma coluna.");
					try{
						// A null (a SUM over no rows) is generated as zero.
						Double.parseDouble(valor == null ? "0" : valor);
					}
					catch(NumberFormatException e)
					{
						// Example: "12.5" and null pass, while "abc" fails.
						throw new Exception("O script retorna uma coluna não numérica.");					
					}
				}
				else
					throw new Exception(String.format("Query do registro (%s) não retornou valores.", tabela));
			}
			else
			{
				if(rsetECF.next())
				{
					String registro = StringUtils.getNullAsEmpty(rsetECF.getString(1));
					// Example: tabela "M300_A" gives block "M"; a first column of "M300" passes,
					// while "N630" is rejected. Only the first row is checked.
					String bloco = tabela.substring(0, 1);
					
					if(!bloco.equals(registro.substring(0, 1).trim()))
					{
						throw new Exception(String.format("Registro (%s) não pertencente ao bloco configurado.", registro));
					}
				}
				else
					throw new Exception(String.format("Query do registro (%s) não retornou valores.", tabela));
			}
		}
		finally{
			JdbcUtils.closeResultSet(rsetECF);
		}
	}
	
	public void ejbActivate() throws EJBException, RemoteException
    {
    }

    public void ejbPassivate() throws EJBException, RemoteException
    {
    }

	public void ejbRemove() throws EJBException, RemoteException
	{
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		// Kept for the setRollbackOnly calls in adicionarArquivo and removerArquivo.
		this.context = ctx;
	}
}
