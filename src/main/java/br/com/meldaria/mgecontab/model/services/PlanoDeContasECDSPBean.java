/*
 * Serves three requests over a chart of accounts imported from ECD files. Each request opens a
 * JapeSession and a JdbcWrapper and releases both in finally. getSaldos runs a named SQL file
 * filtered by account prefix and two company codes, and writes one XML entity per row with
 * absolute currency amounts and debit/credit labels. importarPlanoDeConta copies an uploaded file
 * held in the parent HTTP session to the temp folder, checks for a .txt extension and hands an
 * import process to BackgroundProcess, returning its id. excluirPlanoContaImportado deletes a
 * company's imported plan only after the link and posting checks pass, then clears the link
 * details that pointed at it.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecontab.model.importacao.ImportacaoPlanoDeContasECDBean;
import br.com.meldaria.mgecontab.model.importacao.ImportacaoPlanoDeContasECDProcess;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.SessionBean;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jdom.Element;

public class PlanoDeContasECDSPBean extends BaseSPBean implements SessionBean {
	
	/**
	 * Display labels written to INDSTINI and INDSTFIN. Only the indicator "D" selects DEBITO; any
	 * other value, null included, selects CREDITO.
	 */
	private static final String DEBITO = "D - Débito";
	
	private static final String CREDITO = "C - Crédito";
	
	/**
	 * Client event name raised by excluirPlanoContaImportado when VALIDARVINCULO is true and links
	 * to the imported plan are found.
	 */
	private static final String EXCLUIR_PLANO_CONTA_IMPORTADO = "br.com.meldaria.mgecontab.excluir.plano.conta.importado";

	/**
	 * Reads ctactb, codemp and codempplacta from the required params element, so a missing one
	 * throws before any session opens. Every failure, SQL errors included, is rethrown through
	 * MGEModelException.throwMe.
	 */
	public void getSaldos(ServiceContext ctx) throws MGEModelException{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String ctactb = XMLUtils.getRequiredContentChildAsString(parametros, "ctactb");
			BigDecimal codemp = XMLUtils.getRequiredContentChildAsBigDecimal(parametros, "codemp");
			BigDecimal codempplacta = XMLUtils.getRequiredContentChildAsBigDecimal(parametros, "codempplacta");
			
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc, getClass(), "querySaldosDePlanosDeContasECD.sql");
			// Appends the SQL wildcard % so that the value can match every account starting with
			// ctactb; for example, 1.1 is sent as 1.1%.
			sql.setNamedParameter("CTACTB", ctactb + "%");
			sql.setNamedParameter("CODEMP", codemp);
			sql.setNamedParameter("CODEMPPLACTA", codempplacta);
			rs = sql.executeQuery();
			
			// Entity elements accumulate here and are attached to the response body only after
			// every row has been read, so a failure partway through the loop adds nothing to the
			// body.
			Element entitiesElement = new Element("entities");
			Element entityElement = null;
			Timestamp referencia = null;
			BigDecimal saldoInicial = null;
			BigDecimal debitos = null;
			BigDecimal creditos = null;
			BigDecimal saldoFinal = null;
			String indSitSaldoInicial = "";
			String indSitSaldoFinal = "";
			
			while(rs.next()) {
				entityElement = new Element("entity");
				referencia = rs.getTimestamp("REFERENCIA");
				// A new SimpleDateFormat is built for each row. The pattern yields a two-digit
				// month, a slash and a four-digit year, with no day.
				DateFormat df = new SimpleDateFormat("MM/yyyy");
			    String referenciaFormatada = df.format(referencia);
				XMLUtils.addContentElement(entityElement, "REFERENCIA", referenciaFormatada);
				saldoInicial = rs.getBigDecimal("SALDOINICIAL");
				XMLUtils.addContentElement(entityElement, "SALDOINICMES", getPositiveValue(saldoInicial));
				debitos = rs.getBigDecimal("DEBITOS");
				XMLUtils.addContentElement(entityElement, "DEBMES", getPositiveValue(debitos));
				creditos = rs.getBigDecimal("CREDITOS");
				XMLUtils.addContentElement(entityElement, "CREDMES", getPositiveValue(creditos));
				saldoFinal = rs.getBigDecimal("SALDOFINAL");
				XMLUtils.addContentElement(entityElement, "SALDOFINMES", getPositiveValue(saldoFinal));
				BigDecimal codCenCus = rs.getBigDecimal("CODCENCUS");
				// A cost center equal to zero, including 0.00, is sent as an empty string. A
				// non-zero code is sent as its value, and null is passed to addContentElement
				// unchanged.
				if (codCenCus == null || codCenCus.compareTo(BigDecimal.ZERO) != 0) {
					XMLUtils.addContentElement(entityElement, "CODCENCUS", codCenCus);
				} else {
					XMLUtils.addContentElement(entityElement, "CODCENCUS", "");
				}
				indSitSaldoInicial = rs.getString("INDSTINI");
				// Only an exact "D" produces the debit label. "C", any other text or a NULL column
				// all produce the credit label; INDSTFIN below follows the same rule.
				XMLUtils.addContentElement(entityElement, "INDSTINI", "D".equals(indSitSaldoInicial) ? DEBITO : CREDITO);
				indSitSaldoFinal = rs.getString("INDSTFIN");
				XMLUtils.addContentElement(entityElement, "INDSTFIN", "D".equals(indSitSaldoFinal) ? DEBITO : CREDITO);
				entitiesElement.addContent(entityElement);
			}
			ctx.getBodyElement().addContent(entitiesElement);
		
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Closes the result set, then the JDBC session, then the JapeSession. These run even
			// when an earlier step failed, so they may receive null for resources that were never
			// opened.
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Null becomes zero, then the sign is dropped and the value is formatted as currency with two
	 * decimals. Thus -150.5 and 150.5 give the same text, and the direction is carried only by the
	 * INDSTINI/INDSTFIN labels.
	 */
	private String getPositiveValue(final BigDecimal value) throws Exception {
		return BigDecimalUtil.formatCurrency(BigDecimalUtil.getValueOrZero(value).abs(), 2).toString();
	}
	
	/**
	 * CHAVESESSAO and CODEMP are read as attributes of params, not as child elements. A missing
	 * CODEMP becomes zero, and the company lookup below then uses key 0.
	 */
	public void importarPlanoDeConta(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			// The session is opened explicitly here and paired with closeSession in finally.
			jdbc.openSession();
			
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String chaveSessao = XMLUtils.getAttributeAsString(parametros, "CHAVESESSAO");
			final BigDecimal codEmp =XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "CODEMP");
			
			HttpSession session = ctx.getHttpRequest().getSession();
			// The file is read from the session returned by MGESession.getSessaoPai rather than
			// from the request's own session, so the uploader must have stored it there under
			// CHAVESESSAO.
			session = MGESession.getSessaoPai(session);
			FileItem file = (FileItem) session.getAttribute(chaveSessao);

			if (file == null) {
				throw new Exception("Arquivo não encontrado.");
			}
			if (!(file instanceof FileItem)) {
				throw new Exception("Erro interno: Arquivo na sessão não é um FileItem.");
			}
			// FilenameUtils.getName keeps only the last path segment of the client's file name, so
			// C:\dir\plano.txt is written to the temp folder as plano.txt. The extension check
			// below tests this stripped name.
			final File arquivo = new File(ctx.getTempFolder(), FilenameUtils.getName(file.getName()));
			FileUtils.writeByteArrayToFile(arquivo, file.get());
			
			validarExtensaoArquivo(arquivo.getName());
			
			// The company is loaded only for NOMEFANTASIA, which the import bean receives as its
			// description.
			DynamicVO empresaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{codEmp});
			
			ImportacaoPlanoDeContasECDBean importacaoPlanoDeContasECDBean = new ImportacaoPlanoDeContasECDBean();
			importacaoPlanoDeContasECDBean.setCodEmpresa(codEmp);
			importacaoPlanoDeContasECDBean.setDescEmpresa(empresaVO.asString("NOMEFANTASIA"));
			importacaoPlanoDeContasECDBean.setFileUpload(arquivo);
			importacaoPlanoDeContasECDBean.setUserId(ctx.getAutentication().getUserID());
			importacaoPlanoDeContasECDBean.setNomeUsu(ctx.getAutentication().getName());
			importacaoPlanoDeContasECDBean.setType("ImportacaoPlanoContaECD");
			//Token utilizado para referenciar o processo de importação.
			final String idProc = UIDGenerator.getNextID().toUpperCase();
			importacaoPlanoDeContasECDBean.setIdProc(idProc);
			
			// Hands the process and its bean to BackgroundProcess under the type name
			// ImportacaoPlanoContaECD and idProc. idProc is then written as plain text into the
			// response body.
			BackgroundProcess.getInstance().addProcess(new ImportacaoPlanoDeContasECDProcess(importacaoPlanoDeContasECDBean),
					importacaoPlanoDeContasECDBean, "ImportacaoPlanoContaECD", idProc);
			
			ctx.getBodyElement().addContent(idProc);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Exclui o plano de contas gerado pela importação do ECD
	 * 
	 * Valida se os itens não estão sendo utilizados, pois ao excluir o plano de itens, o vínculo
	 * com o plano de contas importado também será excluído.
	 * 
	 * @param {ServiceContext} ctx contexto do serviço.
	 * @throws MGEModelException
	 */
	public void excluirPlanoContaImportado(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(params, "CODEMP");
			boolean validarVinculo = XMLUtils.getContentChildAsBoolean(params, "VALIDARVINCULO");
			
			// The link check runs only when VALIDARVINCULO is true. On a hit the client gets
			// EXCLUIR_PLANO_CONTA_IMPORTADO and the request is cancelled before anything is
			// deleted. A call with VALIDARVINCULO false skips this check.
			if(validarVinculo && isPlanoContaUtilizado(jdbc, codEmp)) {
				
				ServiceContext.getCurrent().addClientEvent(EXCLUIR_PLANO_CONTA_IMPORTADO, null);
				// Thrown inside the try, so this exception also passes through the catch and
				// MGEModelException.throwMe.
				throw new ServiceCanceledException();
				
			} else if(temLancamentoParaPlanoConta(jdbc, codEmp)) {
				// Reached when link validation is off or found nothing. Any accounting entry on
				// the plan's accounts blocks the deletion with this message, whatever
				// VALIDARVINCULO says.
				throw new Exception("Não é possível excluir o Plano de Contas, pois existem lançamentos contábeis vinculados às contas desse Plano de Contas. Para excluí-lo, é necessário excluir antes os lançamentos contábeis vinculados a tais contas.");
			} else {
				// Runs only after both checks pass. It deletes every PlanoContaECD row for the
				// company, then clears CTACTBEXTIMP in the link details that referenced it.
				FinderWrapper finderForRemove = new FinderWrapper("PlanoContaECD", "this.CODEMP = ?", new Object[]{codEmp});
				entityFacade.removeByCriteria(finderForRemove);
				limparVinculoPlanoConta(entityFacade, codEmp);
			}
		} catch (final Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Valida a extensão do arquivo importado
	 * 
	 * @param nomeArquivo Nome do arquivo importado
	 * @throws Exception
	 */
	private void validarExtensaoArquivo(final String nomeArquivo) throws Exception {
		
		// With find(), a match needs at least one non-whitespace character directly before a final
		// .txt in any letter case. plano.TXT passes, and "meu plano.txt" passes on its last word.
		// plano.csv, plano.txt.bak and a bare .txt fail.
		final String NOME_PATTERN_TXT = "([^\\s]+(\\.(?i)(txt))$)";
		Pattern p = Pattern.compile(NOME_PATTERN_TXT, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(nomeArquivo);
		if (!m.find()) {
			throw new Exception("O arquivo " + StringUtils.trim(nomeArquivo) + " não possui extensão (txt).");
		}
	}
	
	/**
	 * Valida se o Plano de Contas já está vinculado às entidades dependentes.
	 * 
	 * @param jdbc
	 * @param codEmp
	 * @return {boolean} TRUE se o plano de contas está sendo utilizado, FALSE caso contrário
	 * @throws Exception
	 */
	private boolean isPlanoContaUtilizado(final JdbcWrapper jdbc, final BigDecimal codEmp)
			throws Exception {
		
		boolean isPlanoContaUtilizado = false;

		ResultSet rsetExisteVinculoPlanoConta = null;

		try {
			NativeSql sqlExisteVinculoPlanoConta = new NativeSql(jdbc);
			sqlExisteVinculoPlanoConta.loadSql(getClass(), "queExisteVinculoPlanoConta.sql");
			sqlExisteVinculoPlanoConta.setNamedParameter("CODEMP", codEmp);

			rsetExisteVinculoPlanoConta = sqlExisteVinculoPlanoConta.executeQuery();
			
			// Any returned row counts as "in use"; only the presence of a first row is checked,
			// never its contents.
			if (rsetExisteVinculoPlanoConta.next()) {
				isPlanoContaUtilizado = true;
			}
			
		} finally {
			// Closes only the result set. The JdbcWrapper belongs to the caller and stays open for
			// the next check.
			JdbcUtils.closeResultSet(rsetExisteVinculoPlanoConta);
		}

		return isPlanoContaUtilizado;
	}
	
	/**
	 * Valida se existe algum lançamento contábil usando o Plano de Contas que será deletado.
	 * 
	 * @param jdbc
	 * @param codEmp
	 * @return {boolean} TRUE se achar algum lançamento contábil, FALSE caso contrário.
	 * @throws Exception
	 */
	private boolean temLancamentoParaPlanoConta(final JdbcWrapper jdbc, final BigDecimal codEmp)
			throws Exception {
		
		boolean temLancamentoParaPlanoConta = false;

		ResultSet rsetExisteLancPlanoConta = null;

		try {
			NativeSql sqlExisteLancPlanoConta = new NativeSql(jdbc);
			sqlExisteLancPlanoConta.loadSql(getClass(), "queExisteLancamentoParaPlanoConta.sql");
			sqlExisteLancPlanoConta.setNamedParameter("CODEMP", codEmp);

			rsetExisteLancPlanoConta = sqlExisteLancPlanoConta.executeQuery();
			
			// As with the link check, a single row is enough to report that entries exist.
			if (rsetExisteLancPlanoConta.next()) {
				temLancamentoParaPlanoConta = true;
			}
			
		} finally {
			JdbcUtils.closeResultSet(rsetExisteLancPlanoConta);
		}

		return temLancamentoParaPlanoConta;
	}
	
	/**
	 * Limpa a conta contábil nos vinculos entre as contas Contábeis do plano de contas x Plano de Contas Importado.
	 * 
	 * @param entityFacade Objeto para instanciar os objeto do DWFFACADE.
	 * @param codEmp Objeto do tipo BigDecimal, responsável por receber o código da empresa.
	 * @throws Exception
	 */
	private void limparVinculoPlanoConta(final EntityFacade entityFacade, final BigDecimal codEmp) throws Exception {
		// Loads only the company's details that still hold an imported external account; rows
		// whose CTACTBEXTIMP is already null are left alone.
		FinderWrapper finder = new FinderWrapper("VinculoContaExternaDetalhes", "this.CODEMP = ? AND this.CTACTBEXTIMP IS NOT NULL", new Object[]{codEmp});
		Collection<PersistentLocalEntity> vinculosDetalhesEntity = entityFacade.findByDynamicFinder(finder);
		DynamicVO vinculoDetalheVO;
		
		for(PersistentLocalEntity vinculoDetalheEntity : vinculosDetalhesEntity) {
			vinculoDetalheVO = (DynamicVO) vinculoDetalheEntity.getValueObject();
			// Each value object has the column cleared and is written back through setValueObject
			// on its own entity. An empty collection changes nothing.
			vinculoDetalheVO.setProperty("CTACTBEXTIMP", null);
			vinculoDetalheEntity.setValueObject(vinculoDetalheVO);
		}
	}
}
