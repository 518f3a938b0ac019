/*
 * Session bean whose service methods copy block and record configuration from one accounting
 * company to another, rebuild balances through a stored procedure, and store or remove uploaded
 * .rtf attachments. Each of the five service methods reads its inputs from the "params" element of
 * the request body, opens a JapeSession, hands the work to private helpers and closes what it
 * opened in finally. The two copy flows build INSERT ... SELECT statements first, then either
 * delete the destination rows or append NOT EXISTS filters, and execute blocks before records.
 * Attachment paths are the repository base folder plus PATH_DEFAULT_J800 plus the company code,
 * and isDentroDaPasta checks them before any write or delete.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.jdom.Element;

public class EmpresaContabilidadeSPBean extends BaseSPBean implements SessionBean {

	private static final long		serialVersionUID		= 1L;

	/**
	 * The company code is appended with no separator after "empresa", so company 5 resolves to
	 * .../Contabilidade/arquivoJ800/empresa5 under the repository base folder.
	 */
	private static final String		PATH_DEFAULT_J800		= File.separator + "Contabilidade" + File.separator + "arquivoJ800"
			+ File.separator + "empresa";

	private SessionContext	session;

	public EmpresaContabilidadeSPBean() {
		super();

	}

	/**
	 * Copies the ECD blocks and records of empOrigem into empDestino; any failure, including a
	 * missing required parameter, goes through throwExceptionRollingBack.
	 */
	public void copiaBlocosDeOutraEmpresa(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmpOrig = XMLUtils.getRequiredContentChildAsBigDecimal(parametros, "empOrigem");
			BigDecimal codEmpDest = XMLUtils.getRequiredContentChildAsBigDecimal(parametros, "empDestino");
			// Unlike the two company codes, which are required child elements, the overwrite flag
			// is an attribute of params.
			boolean sobreporConfig = XMLUtils.getAttributeAsBoolean(parametros, "sobreporConfig");

			this.copiarBlocoseRegistrosECD(jdbc, codEmpOrig, codEmpDest, sobreporConfig);

		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Both statements are built before branching, so the NOT EXISTS text appended below lands
	 * after the builder's "WHERE ECB.CODEMP = :ORIGEM" and becomes an extra AND condition that
	 * reuses the already bound :DESTINO.
	 */
	private void copiarBlocoseRegistrosECD(JdbcWrapper jdbc, BigDecimal codEmpOrig, BigDecimal codEmpDest, boolean sobreporConfig)
			throws Exception {

		NativeSql sqlBlocos = this.buildSqlCopiaBlocosECD(jdbc, codEmpOrig, codEmpDest);
		NativeSql sqlRegistros = this.buildSqlCopiaRegistrosECD(jdbc, codEmpOrig, codEmpDest);

		// Registros are deleted before blocos and inserted after them, so registros for the
		// destination are never present without their blocos during this sequence. Overwriting a
		// company with its own configuration is refused, as the deletes would empty the source
		// before the inserts read it.
		if (sobreporConfig) {
			if (codEmpOrig.equals(codEmpDest)) {
				throw new Exception("A empresa de destino deve ser diferente da empresa de origem.");
			}
			this.deletarDadosPorEmpresa(jdbc, "TCBECR", codEmpDest);
			this.deletarDadosPorEmpresa(jdbc, "TCBECB", codEmpDest);
		} else {
			sqlBlocos.appendSql(" AND NOT EXISTS(SELECT 1 ");
			sqlBlocos.appendSql("\t\t\t\tFROM TCBECB ECB1");
			sqlBlocos.appendSql("\t\t\t\tWHERE ECB1.CODEMP = :DESTINO ");
			sqlBlocos.appendSql("\t\t\t\t\t  AND ECB1.BLOCO = ECB.BLOCO)");
			
			sqlRegistros.appendSql(" AND NOT EXISTS(SELECT 1 ");
			sqlRegistros.appendSql("\t\t\t\t\tFROM TCBECR ECR1");
			sqlRegistros.appendSql("\t\t\t\t\tWHERE ECR1.CODEMP = :DESTINO ");
			sqlRegistros.appendSql("\t\t\t\t\t  \t  AND ECR1.BLOCO = ECR.BLOCO ");
			sqlRegistros.appendSql("\t\t\t\t\t  \t  AND ECR1.REGISTRO = ECR.REGISTRO)");
		}

		sqlBlocos.executeUpdate();
		sqlRegistros.executeUpdate();
	}

	/**
	 * Validates the reference against the company's accounting period, then calls
	 * STP_RECOMPOE_TCBSAL on an explicitly opened JDBC session.
	 */
	public void recomposicaoSaldo(ServiceContext ctx) throws Exception {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			// CODEMP and REFERENCIA are read as attributes of params, not as child elements.
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(params, "CODEMP");
			Timestamp referencia = XMLUtils.getAttributeAsTimestamp(params, "REFERENCIA");

			// Only this check runs before the session is opened. The reference must fall inside the
			// accounting period, bounds included, because before/after are strict.
			if (referencia == null) {
				throw new Exception("É necessário informar a referência para a recomposição do saldo da empresa.");
			}

			hnd = JapeSession.open();
			// Time limits are lifted at three levels before the call: the Jape session, the
			// session property and the procedure call itself.
			hnd.setCanTimeout(false);
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO empVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", codEmp);

			// Both period bounds must be set. With a period running from the first to the last day
			// of a year, a reference on either of those days passes, and one a day outside is
			// refused.
			if (empVO.asTimestamp("DTINICPERCTB") == null || empVO.asTimestamp("DTFIMPERCTB") == null) {
				throw new Exception("Empresa com período contábil não definido.");
			} else if (referencia.before(empVO.asTimestamp("DTINICPERCTB")) || referencia.after(empVO.asTimestamp("DTFIMPERCTB"))) {
				throw new Exception("A referência para recomposição deve estar dentro do período contábil da empresa.");
			}

			jdbc = dwfFacade.getJdbcWrapper();

			// The session is opened explicitly because the procedure runs on the raw connection
			// taken from this wrapper.
			jdbc.openSession();

			JapeSession.putProperty("jape.session.no.query.timeout", Boolean.TRUE);
			ProcedureCaller procedureCaller = new ProcedureCaller("STP_RECOMPOE_TCBSAL");
			procedureCaller.setTimeout(0);
			// The procedure takes its parameters by position: company code first, then the
			// reference timestamp.
			procedureCaller.addInputParameter(codEmp);
			procedureCaller.addInputParameter(referencia);
			procedureCaller.execute(jdbc.getConnection());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Produces an INSERT ... SELECT that copies every TCBECB row of the source company under the
	 * destination code. It stamps the current user and the current time in place of the source's
	 * CODUSU and DTALTER, and ends at the WHERE condition so callers can append AND clauses.
	 */
	private NativeSql buildSqlCopiaBlocosECD(JdbcWrapper jdbc, BigDecimal codEmpOrig, BigDecimal codEmpDest) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("INSERT INTO TCBECB");
		sql.appendSql(" (CODEMP          ");
		sql.appendSql(", BLOCO           ");
		sql.appendSql(", SEQUENCIA       ");
		sql.appendSql(", DESCRICAO       ");
		sql.appendSql(", GERARBLOCO      ");
		sql.appendSql(", CODUSU          ");
		sql.appendSql(", DTALTER)        ");
		sql.appendSql("SELECT            ");
		sql.appendSql("  :DESTINO        ");
		sql.appendSql(", ECB.BLOCO           ");
		sql.appendSql(", ECB.SEQUENCIA       ");
		sql.appendSql(", ECB.DESCRICAO       ");
		sql.appendSql(", ECB.GERARBLOCO      ");
		sql.appendSql(", :CODUSU         ");
		sql.appendSql(", :DTALTER        ");
		sql.appendSql("FROM              ");
		sql.appendSql("  TCBECB ECB         ");
		sql.appendSql("WHERE             ");
		sql.appendSql(" ECB.CODEMP = :ORIGEM ");

		sql.setNamedParameter("ORIGEM", codEmpOrig);
		sql.setNamedParameter("DESTINO", codEmpDest);
		sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		// One timestamp is taken per statement, so all copied blocks share it, and the records get
		// their own, slightly later value.
		sql.setNamedParameter("DTALTER", new Timestamp(System.currentTimeMillis()));

		return sql;
	}

	/**
	 * Same shape as the block copy, but for TCBECR; BLOCO, REGISTRO, DESCRICAO and the five
	 * FORMAESCRIT columns are copied verbatim.
	 */
	private NativeSql buildSqlCopiaRegistrosECD(JdbcWrapper jdbc, BigDecimal codEmpOrig, BigDecimal codEmpDest) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql(" INSERT INTO TCBECR");
		sql.appendSql(" (CODEMP,          ");
		sql.appendSql("  BLOCO,           ");
		sql.appendSql("  REGISTRO,        ");
		sql.appendSql("  DESCRICAO,       ");
		sql.appendSql("  FORMAESCRIT_G,   ");
		sql.appendSql("  FORMAESCRIT_R,   ");
		sql.appendSql("  FORMAESCRIT_A,   ");
		sql.appendSql("  FORMAESCRIT_B,   ");
		sql.appendSql("  FORMAESCRIT_Z,   ");
		sql.appendSql("  CODUSU,          ");
		sql.appendSql("  DTALTER)         ");
		sql.appendSql("SELECT             ");
		sql.appendSql("  :DESTINO,        ");
		sql.appendSql("  ECR.BLOCO,           ");
		sql.appendSql("  ECR.REGISTRO,        ");
		sql.appendSql("  ECR.DESCRICAO,       ");
		sql.appendSql("  ECR.FORMAESCRIT_G,   ");
		sql.appendSql("  ECR.FORMAESCRIT_R,   ");
		sql.appendSql("  ECR.FORMAESCRIT_A,   ");
		sql.appendSql("  ECR.FORMAESCRIT_B,   ");
		sql.appendSql("  ECR.FORMAESCRIT_Z,   ");
		sql.appendSql("  :CODUSU,         ");
		sql.appendSql("  :DTALTER         ");
		sql.appendSql("FROM               ");
		sql.appendSql("  TCBECR  ECR         ");
		sql.appendSql("WHERE              ");
		sql.appendSql(" ECR.CODEMP = :ORIGEM  ");


		sql.setNamedParameter("ORIGEM", codEmpOrig);
		sql.setNamedParameter("DESTINO", codEmpDest);
		sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		sql.setNamedParameter("DTALTER", new Timestamp(System.currentTimeMillis()));

		return sql;
	}

	/**
	 * EFB counterpart of copiaBlocosDeOutraEmpresa, with the same parameters and the same rollback
	 * handling.
	 */
	public void copiaBlocosEFBDeOutraEmpresa(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmpOrig = XMLUtils.getRequiredContentChildAsBigDecimal(parametros, "empOrigem");
			BigDecimal codEmpDest = XMLUtils.getRequiredContentChildAsBigDecimal(parametros, "empDestino");
			boolean sobreporConfig = XMLUtils.getAttributeAsBoolean(parametros, "sobreporConfig");

			this.copiarBlocoseRegistrosECF(jdbc, codEmpOrig, codEmpDest, sobreporConfig);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	private void copiarBlocoseRegistrosECF(JdbcWrapper jdbc, BigDecimal codEmpOrig, BigDecimal codEmpDest, boolean sobreporConfig)
			throws Exception {

		NativeSql sqlBlocos = this.buildSqlCopiaBlocosECF(jdbc, codEmpOrig, codEmpDest);
		NativeSql sqlRegistros = this.buildSqlCopiaRegistrosECF(jdbc, codEmpOrig, codEmpDest);

		// Same ordering, refusal and NOT EXISTS rules as the ECD copy, using the EFB/EFR aliases.
		if (sobreporConfig) {
			if (codEmpOrig.equals(codEmpDest)) {
				throw new Exception("A empresa de destino deve ser diferente da empresa de origem.");
			}
			this.deletarDadosPorEmpresa(jdbc, "TCBEFR", codEmpDest);
			this.deletarDadosPorEmpresa(jdbc, "TCBEFB", codEmpDest);
		} else {
			sqlBlocos.appendSql(" AND NOT EXISTS(SELECT 1 ");
			sqlBlocos.appendSql("\t\t\t\tFROM TCBEFB EFB1");
			sqlBlocos.appendSql("\t\t\t\tWHERE EFB1.CODEMP = :DESTINO ");
			sqlBlocos.appendSql("\t\t\t\t\t  AND EFB1.BLOCO = EFB.BLOCO)");
			
			sqlRegistros.appendSql(" AND NOT EXISTS(SELECT 1 ");
			sqlRegistros.appendSql("\t\t\t\t\tFROM TCBEFR EFR1");
			sqlRegistros.appendSql("\t\t\t\t\tWHERE EFR1.CODEMP = :DESTINO ");
			sqlRegistros.appendSql("\t\t\t\t\t  \t  AND EFR1.BLOCO = EFR.BLOCO ");
			sqlRegistros.appendSql("\t\t\t\t\t  \t  AND EFR1.REGISTRO = EFR.REGISTRO)");
		}

		sqlBlocos.executeUpdate();
		sqlRegistros.executeUpdate();
	}

	/**
	 * Copies TCBEFB rows of the source company into the destination, with the same user and time
	 * stamping as the ECD block copy.
	 */
	private NativeSql buildSqlCopiaBlocosECF(JdbcWrapper jdbc, BigDecimal codEmpOrig, BigDecimal codEmpDest) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("INSERT INTO TCBEFB");
		sql.appendSql(" (CODEMP          ");
		sql.appendSql(", BLOCO           ");
		sql.appendSql(", SEQUENCIA       ");
		sql.appendSql(", DESCRICAO       ");
		sql.appendSql(", GERARBLOCO      ");
		sql.appendSql(", CODUSU          ");
		sql.appendSql(", DTALTER)        ");
		sql.appendSql("SELECT            ");
		sql.appendSql("  :DESTINO        ");
		sql.appendSql(", EFB.BLOCO       ");
		sql.appendSql(", EFB.SEQUENCIA   ");
		sql.appendSql(", EFB.DESCRICAO   ");
		sql.appendSql(", EFB.GERARBLOCO  ");
		sql.appendSql(", :CODUSU         ");
		sql.appendSql(", :DTALTER        ");
		sql.appendSql("FROM              ");
		sql.appendSql("  TCBEFB EFB      ");
		sql.appendSql("WHERE             ");
		sql.appendSql(" EFB.CODEMP = :ORIGEM ");

		sql.setNamedParameter("ORIGEM", codEmpOrig);
		sql.setNamedParameter("DESTINO", codEmpDest);
		sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		sql.setNamedParameter("DTALTER", new Timestamp(System.currentTimeMillis()));

		return sql;
	}

	/**
	 * Copies TCBEFR records; this table carries GERARREGISTRO where the ECD record table has the
	 * FORMAESCRIT columns.
	 */
	private NativeSql buildSqlCopiaRegistrosECF(JdbcWrapper jdbc, BigDecimal codEmpOrig, BigDecimal codEmpDest) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql(" INSERT INTO TCBEFR");
		sql.appendSql(" (CODEMP,          ");
		sql.appendSql("  BLOCO,           ");
		sql.appendSql("  REGISTRO,        ");
		sql.appendSql("  DESCRICAO,       ");
		sql.appendSql("  GERARREGISTRO,   ");
		sql.appendSql("  CODUSU,          ");
		sql.appendSql("  DTALTER)         ");
		sql.appendSql("SELECT             ");
		sql.appendSql("  :DESTINO,        ");
		sql.appendSql("  EFR.BLOCO,       ");
		sql.appendSql("  EFR.REGISTRO,    ");
		sql.appendSql("  EFR.DESCRICAO,   ");
		sql.appendSql("  EFR.GERARREGISTRO, ");
		sql.appendSql("  :CODUSU,         ");
		sql.appendSql("  :DTALTER         ");
		sql.appendSql("FROM               ");
		sql.appendSql("  TCBEFR  EFR      ");
		sql.appendSql("WHERE              ");
		sql.appendSql(" EFR.CODEMP = :ORIGEM  ");

		sql.setNamedParameter("ORIGEM", codEmpOrig);
		sql.setNamedParameter("DESTINO", codEmpDest);
		sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		sql.setNamedParameter("DTALTER", new Timestamp(System.currentTimeMillis()));

		return sql;
	}

	/**
	 * Only the company code is bound; the table name is concatenated into the statement, and the
	 * callers here pass fixed table names.
	 */
	private void deletarDadosPorEmpresa(JdbcWrapper jdbc, String nomeTabela, BigDecimal codEmp) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" DELETE " + nomeTabela + " WHERE CODEMP = :CODEMP");
		sql.setNamedParameter("CODEMP", codEmp);
		sql.executeUpdate();
	}

	/**
	 * Takes an upload kept in the HTTP session, saves it under the company folder with a generated
	 * name, and returns that name as NOMEARQUIVOSKW on the response body. In insert mode it
	 * refuses when TCBAAECD already holds an attachment for the company and TIPODOC.
	 */
	public void salvarAnexo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		InputStream anexoIn = null;

		try {

			hnd = JapeSession.open();

			SPBeanUtils.setupContext(ctx);

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			// A missing CHAVESESSAO or TIPODOC becomes an empty string, so later string handling
			// does not receive null.
			String chaveSessao = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(params, "CHAVESESSAO"));
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(params, "CODEMP");
			String tipoDoc = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(params, "TIPODOC"));
			boolean isModoInsercao = XMLUtils.getContentChildAsBoolean(params, "ISMODOINSERCAO");


			HttpSession session = ctx.getHttpRequest().getSession();
			// The upload is looked up in the session returned by MGESession.getSessaoPai, not
			// directly in the request's own session.
			session = MGESession.getSessaoPai(session);

			// The duplicate check runs before the upload lookup, so in insert mode an existing
			// attachment is reported even when the session key holds nothing.
			if(isModoInsercao && existeAnexo(jdbc, codEmp, tipoDoc)){
				throw new Exception("Já existe um anexo no Repositório de Arquivos para o tipo informado: "
						+ getDescricao(tipoDoc) + ".");
			}

			FileItem file = (FileItem)session.getAttribute(chaveSessao);

			if (file == null) {
				// Messages come from the resource bundle of GeracaoArquivoECDSPBean.
				throw new Exception(I18nServerSideBundle.getString("arquivoNaoEncontrado", GeracaoArquivoECDSPBean.class));
			}

			if (!(file instanceof FileItem)) {
				throw new Exception(I18nServerSideBundle.getString("erroInterno", GeracaoArquivoECDSPBean.class));
			}

			anexoIn = file.getInputStream();
			
			String newFileName = salvarArquivoServidor(codEmp, tipoDoc, anexoIn, file.getName());
			ctx.getBodyElement().setAttribute("NOMEARQUIVOSKW", newFileName);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Close failures are ignored so they cannot replace an exception already thrown from
			// the try block.
			if (anexoIn != null) {
				try {
					anexoIn.close();
				} catch (Exception e) { /* Não fazer nada. */
				}
			}

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Deletes one named file from the company's attachment folder and rejects names that resolve
	 * outside it, such as "../empresa7/x.rtf".
	 */
	public void deletarAnexo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			SPBeanUtils.setupContext(ctx);

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(params, "CODEMP");

			String nomeArquivoParaDeletar = StringUtils
					.getNullAsEmpty(XMLUtils.getContentChildAsString(params, "NOMEARQUIVO"));

			File repo = SWRepositoryUtils.getBaseFolder();
			// CODEMP is not required, but a null value makes codEmp.toString() throw here, so the
			// call fails.
			File caminhoPadrao = new File(repo, PATH_DEFAULT_J800 + codEmp.toString());

			File arquivoParaDeletar = new File(caminhoPadrao, nomeArquivoParaDeletar);
			if (!isDentroDaPasta(caminhoPadrao, arquivoParaDeletar)) {
				throw new Exception("Nome de arquivo inválido: " + nomeArquivoParaDeletar);
			}
			// The boolean returned by delete is not checked, so a name with no matching file ends
			// without error.
			arquivoParaDeletar.delete();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds the stored name, resolves it under the company folder, checks containment, then
	 * writes the stream. FileUtils.copyInputStreamToFile creates missing parent folders and
	 * replaces a file of the same name.
	 */
	private String salvarArquivoServidor(BigDecimal codEmp, String tipoDoc, InputStream arquivoOriginal, String nomeArquivo)
			throws MGEModelException {
		String newFileName = "";
		try {
			newFileName = buildNomeArquivo(nomeArquivo, codEmp, tipoDoc);

			File repo = SWRepositoryUtils.getBaseFolder();
			File caminhoPadrao = new File(repo, PATH_DEFAULT_J800 + codEmp.toString());
			File caminhoCompleto = new File(caminhoPadrao, newFileName);
			if (!isDentroDaPasta(caminhoPadrao, caminhoCompleto)) {
				throw new Exception("Nome de arquivo inválido: " + newFileName);
			}

			FileUtils.copyInputStreamToFile(arquivoOriginal, caminhoCompleto);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		return newFileName;

	}

	/**
	 * Canonical paths resolve ".." segments and links before comparing. A separator is added to
	 * the base, so a sibling folder such as empresa12 is not taken as inside empresa1, and the
	 * folder itself is not accepted as a file inside it.
	 */
	private static boolean isDentroDaPasta(File pasta, File arquivo) throws IOException {
		String base = pasta.getCanonicalPath();
		String caminho = arquivo.getCanonicalPath();
		return caminho.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Only names ending in .rtf, in any letter case, are accepted; any other name throws the
	 * bundle's extension error.
	 */
	private String buildNomeArquivo(String nomeArquivo, BigDecimal codEmp, String tipoDoc) throws Exception {
		String novoNome = null;

		// Group 1 is the last run of non-space characters ending in the extension, and group 2 is
		// the extension with its dot. Because find is used, "my report.rtf" matches only
		// "report.rtf".
		String NOME_PATTERN = "([^\\s]+(\\.(?i)(rtf))$)";
		Pattern p = Pattern.compile(NOME_PATTERN, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(nomeArquivo);

		if (m.find()) {
			// Every occurrence of the extension text is removed from group 1 before the suffix is
			// added. For example, "a.rtf.rtf" with company 3 and type "10" becomes "a_3_10.rtf",
			// and "balanco.RTF" becomes "balanco_3_10.RTF".
			novoNome = m.group(1).replace(m.group(2), "") + "_" + codEmp + "_" + tipoDoc + m.group(2);
			// Group 1 holds no whitespace, so this replacement only affects spaces that tipoDoc
			// may carry.
			novoNome = novoNome.replace(" ", "_");
		} else {
			throw new Exception(I18nServerSideBundle.getString("erroExtensaoArquivo", GeracaoArquivoECDSPBean.class));
		}

		return novoNome;
	}

	/**
	 * True when at least one TCBAAECD row matches the company and type; the result set is closed
	 * even when the query fails.
	 */
	private boolean existeAnexo(JdbcWrapper jdbc, BigDecimal codEmp, String tipoDoc) throws Exception {
		boolean existeAnexo = false;
		ResultSet rsetAnexo = null;

		try {
			NativeSql sqlAnexo = new NativeSql(jdbc);
			sqlAnexo.appendSql("SELECT 1 ");
			sqlAnexo.appendSql("FROM TCBAAECD ");
			sqlAnexo.appendSql("WHERE CODEMP = :CODEMP ");
			sqlAnexo.appendSql("\tAND TIPODOC = :TIPODOC ");

			sqlAnexo.setNamedParameter("CODEMP", codEmp);
			sqlAnexo.setNamedParameter("TIPODOC", tipoDoc);

			rsetAnexo = sqlAnexo.executeQuery();

			if (rsetAnexo.next()) {
				existeAnexo = true;
			}
		} finally {
			JdbcUtils.closeResultSet(rsetAnexo);
		}

		return existeAnexo;
	}

	/**
	 * Turns a type code into the label used in the duplicate-attachment message. "010" parses to
	 * 10 and gets its label; a non-numeric code stays 0, and 0 or any unlisted code yields an
	 * empty string.
	 */
	private String getDescricao(String tipoDoc) throws Exception {
		int tipoDocumento = 0;
		String result = "";

		try {
			tipoDocumento = Integer.parseInt(tipoDoc);
		} catch (NumberFormatException e) { 
			/* Não precisa tratar. */
		}

		switch (tipoDocumento) {
			case 1:
				result = "001 - Demonstração do Resultado Abrangente do Período";
				break;
			case 2:
				result = "002 - Demonstração dos Fluxos de Caixa";
				break;
			case 3:
				result = "003 - Demonstração do Valor Adicionado";
				break;
			case 10:
				result = "010 - Notas Explicativas";
				break;
			case 11:
				result = "011 - Relatório da Administração";
				break;
			case 12:
				result = "012 - Parecer dos Auditores";
				break;
			case 99:
				result = "099 - Outros";
				break;
		}

		return result;
	}

	/**
	 * Keeps the container's context in the inherited context field.
	 */
	public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {
		this.context = sessionContext;

	}

}
