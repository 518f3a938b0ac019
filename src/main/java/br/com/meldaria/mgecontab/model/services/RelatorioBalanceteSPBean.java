/*
 * Builds a trial balance report for one request and hands it back as a downloadable file. The
 * "params" element of the request becomes a BalanceteParameters, and
 * BalanceteHelper.consolidaBalancete runs with it. The BALANCETE table is then queried, joined
 * with cost centre and project names, and each row becomes a BalanceteResumo bean that feeds the
 * Jasper template balancetePrincipal.jrxml. The output is a PDF or a spreadsheet, stored in the
 * parent HTTP session under a generated key that is returned in a "chave" element. Any exception
 * marks the EJB transaction rollback-only before it is rethrown.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecontab.model.print.helpers.balanceteverificacao.BalanceteHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean;
import br.com.meldaria.modelcore.util.AgendamentoRelatorioHelper;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.commons.io.IOUtils;
import org.jdom.Element;

/**
 * Session bean whose only state is the container-supplied context; geraBalancete does all the work
 * inside one call.
 */
public class RelatorioBalanceteSPBean implements SessionBean {

	/**
	 * Assigned in setSessionContext; geraBalancete needs it set, because its catch block calls
	 * setRollbackOnly on it.
	 */
	protected SessionContext context;

	/**
	 * Steps run in a fixed order: consolidate, query, build beans, load template, fill, export,
	 * publish key. The query reads BALANCETE only after consolidation. The JDBC wrapper is shared
	 * by the helper, the query, the report parameters, the PDF fill and the page-counter update.
	 */
	@SuppressWarnings("unchecked")
	public void geraBalancete(ServiceContext ctx) throws Exception {
		// Declared outside the try so the finally block can release whatever was obtained.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			hnd = JapeSession.open();

			Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BalanceteParameters params = new BalanceteParameters(paramsElement);

			BalanceteHelper balanceteHelper = new BalanceteHelper(jdbc); 
			// Must run before the SELECT below, which reads BALANCETE through the same jdbc
			// wrapper.
			balanceteHelper.consolidaBalancete(params);


			NativeSql sqlBalancete = new NativeSql(jdbc);
			sqlBalancete.appendSql(" SELECT T.* ");
			// Current balance is the opening balance plus period movement. For example, with SALDO
			// 100, DEBSAL 20 and CRESAL 5, SALDOINI is 115. With DEBITOS 30 and CREDITOS 10 on top
			// of that, SALDOATUAL is 135.
			sqlBalancete.appendSql(" , (T.SALDO + T.DEBSAL - T.CRESAL) +(T.DEBITOS-T.CREDITOS) AS SALDOATUAL ");
			sqlBalancete.appendSql("  ,(T.SALDO +T. DEBSAL - T.CRESAL) AS SALDOINI ");
			sqlBalancete.appendSql(" , CUS.DESCRCENCUS ");
			sqlBalancete.appendSql(" , PROJ.ABREVIATURA ");
			// LEFT JOINs keep rows with no cost centre or project; DESCRCENCUS and ABREVIATURA are
			// then null.
			sqlBalancete.appendSql(" FROM BALANCETE T LEFT JOIN TSICUS CUS ON (T.CODCENCUS = CUS.CODCENCUS) LEFT JOIN TCSPRJ PROJ ON (T.CODPROJ = PROJ.CODPROJ) ");
			// Rows whose CTACTB is '***' pass whatever the level; every other row must have GRAU
			// no greater than the bound value.
			sqlBalancete.appendSql(" WHERE  CTACTB = '***' OR T.GRAU <= :GRAU ");

			// In the hierarchy-without-accounts modes the requested level is ignored and zero is
			// bound. Only rows with GRAU <= 0 or CTACTB '***' then remain, even if P_GRAU was 3.
			if(params.isHierCRSemContas() || params.isHierProjSemContas()) 
				sqlBalancete.setNamedParameter("GRAU", BigDecimal.ZERO);
			else
				sqlBalancete.setNamedParameter("GRAU", params.grau);


			// The first matching flag fixes the leading sort keys, so if Q_PROJandCR and Q_CR are
			// both set, projects sort first. Some branches give the same order: Q_CRCombPROJConta
			// matches Q_CRandPROJ, and Q_PROJCombCRConta matches Q_PROJandCR. Each fragment ends
			// in a comma because more keys are always appended.
			if (params.quebraProj_CR) {
				sqlBalancete.appendSql("  ORDER BY T.CODPROJ,T.CODCENCUS,  ");
			} else if (params.quebraCR_Proj) {
				sqlBalancete.appendSql("  ORDER BY T.CODCENCUS,T.CODPROJ,  ");
			} else if ((params.quebraCR) || (params.hierCRSemContas)
					|| (params.combHierCRComConta)) {
				sqlBalancete.appendSql("   ORDER BY T.CODCENCUS,   ");
			} else if (params.quebraCRCombProjConta) {
				sqlBalancete.appendSql("   ORDER BY T.CODCENCUS,T.CODPROJ,   ");
			} else if (params.quebraProjCombCRConta) {
				sqlBalancete.appendSql(" ORDER BY T.CODPROJ,T.CODCENCUS, ");
			} else if ((params.quebraProj) || (params.hierProjSemContas) || (params.combHierProjConta)) {
				sqlBalancete.appendSql(" ORDER BY T.CODPROJ, ");
			} else {
				sqlBalancete.appendSql(" ORDER BY  T.CODCENCUS, ");
			}

			// For alphabetical order, rows at exactly the chosen level sort by MAE joined with the
			// description; all other rows sort by account code. Dialect 0 gets Oracle-style DECODE
			// with || and UPPER, while other dialects get CASE with + concatenation. grau is
			// inlined through toString, so it must be non-null when this flag is set.
			if (params.isIMPORDEMALF()) {

				if (jdbc.getDialect() == 0)
					sqlBalancete.appendSql(" DECODE(T.GRAU, ").appendSql(params.grau.toString()).appendSql(", T.MAE||UPPER(T.DESCR), T.CTACTB),");
				else
					sqlBalancete.appendSql(" CASE WHEN T.GRAU = ").appendSql(params.grau.toString()).appendSql(" THEN T.MAE + T.DESCR ELSE T.CTACTB END, ");

			}

			// Account code is the final tiebreak, and it completes the ORDER BY left open by the
			// trailing comma.
			sqlBalancete.appendSql(" T.CTACTB ");

			ResultSet rsetBalancete = sqlBalancete.executeQuery();

			List<BalanceteResumo> dadosBalancete =  new ArrayList<>();
			BalanceteResumo res;

			// Masks are read once here and reused for every row in the loop.
			String mascCenCus = (String) MGECoreParameter.getParameter("mge.mascara.centro.resultado");
			String mascProj = (String) MGECoreParameter.getParameter("mge.mascara.projeto");

			while (rsetBalancete.next()) {
				// BalanceteResumo is a non-static inner class, so it is created through this outer
				// instance.
				res = this.new BalanceteResumo();
				// A null code becomes zero, and zero is shown as the literal "0" instead of being
				// run through the mask.
				res.CODCENCUS = BigDecimalUtil.getValueOrZero(rsetBalancete.getBigDecimal("CODCENCUS"));
				res.CODCENCUSFMT = res.CODCENCUS.compareTo(BigDecimal.ZERO) == 0 ? "0" : MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascCenCus),res.CODCENCUS.toString(),true);	
				res.CODPROJ = BigDecimalUtil.getValueOrZero(rsetBalancete.getBigDecimal("CODPROJ"));
				res.CODPROJFMT = res.CODPROJ.compareTo(BigDecimal.ZERO) == 0 ? "0" : MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascProj),res.CODPROJ.toString(),true);	
				res.CTARED = BigDecimalUtil.getValueOrZero(rsetBalancete.getBigDecimal("CTARED"));
				res.CTACTB = rsetBalancete.getString("CTACTB");
				res.GRAU = BigDecimalUtil.getValueOrZero(rsetBalancete.getBigDecimal("GRAU"));
				res.MAE = rsetBalancete.getString("MAE");
				// Only DESCR is coerced to an empty string; MAE, CTACTB, DESCRCENCUS, ABREVIATURA
				// and ANALITICA can stay null.
				res.DESCR = StringUtils.getNullAsEmpty(rsetBalancete.getString("DESCR"));
				res.SALDOINI = BigDecimalUtil.getValueOrZero(rsetBalancete.getBigDecimal("SALDOINI"));
				res.DEBITOS = BigDecimalUtil.getValueOrZero(rsetBalancete.getBigDecimal("DEBITOS"));
				res.CREDITOS = BigDecimalUtil.getValueOrZero(rsetBalancete.getBigDecimal("CREDITOS"));
				res.SALDOATUAL = BigDecimalUtil.getValueOrZero(rsetBalancete.getBigDecimal("SALDOATUAL"));
				res.DESCRCENCUS = rsetBalancete.getString("DESCRCENCUS");
				// The project abbreviation is exposed to the template as IDENTIFICACAO.
				res.IDENTIFICACAO = rsetBalancete.getString("ABREVIATURA");
				res.ANALITICA = rsetBalancete.getString("ANALITICA");
				dadosBalancete.add(res);
			}
			rsetBalancete.close();

			// JRBeanCollectionDataSource resolves report fields through getters, so template field
			// names must match the BalanceteResumo getter names, such as CODCENCUSFMT or
			// SALDOATUAL.
			JRDataSource dataSource = new JRBeanCollectionDataSource(dadosBalancete);


			Collection<byte[]> colecaoArquivos = new ArrayList();
			// The template is read from the web application resources; try-with-resources closes
			// the stream once its bytes are copied.
			try (InputStream modelo = ctx.getServletContext().getResourceAsStream("WEB-INF/resources/balancetePrincipal.jrxml")) {
				colecaoArquivos.add(IOUtils.toByteArray(modelo));
			}
			Report report = Report.load(colecaoArquivos);

			//preenchendo os parametros do relatorio
			Map<String, Object> parametrosRelatorio = this.buildParametros(params, jdbc);

			SessionFile fileReport = null;
			byte[] printableReport = null;
			// Both output branches assign the key before it is stored or returned.
			String chave = "";
			Element chaveElement = new Element("chave");

			// The name is "Relatorio_balancetePrincipal2", then the current day, month and year as
			// ddMMyyyy, then the extension chosen below.
			StringBuffer nomeArquivo = new StringBuffer();
			nomeArquivo.append("Relatorio_");
			nomeArquivo.append("balancetePrincipal2");
			nomeArquivo.append(TimeUtils.getNow("ddMMyyyy"));

			// The PDF path fills the report directly with the jdbc connection. An empty result
			// with no pages raises an exception, which reaches the catch block and rolls back.
			if (params.isEhPDF()) {
				JasperPrint jasperPrint = report.buildJasperPrint(parametrosRelatorio, dataSource, jdbc.getConnection());
				if(jasperPrint.getPages().size() == 0) 
					throw new Exception("Relatório sem informação a ser exibida.");

				printableReport = JasperExportManager.exportReportToPdf(jasperPrint);

				nomeArquivo.append(".pdf");
				fileReport = SessionFile.createSessionFile(nomeArquivo.toString(), "application/pdf", printableReport);

				// PDF keys start with "relatorio_" and spreadsheet keys with "vRfe_". The file is
				// stored on the session returned by MGESession.getSessaoPai, not on the request's
				// own session.
				chave = "relatorio_" + UIDGenerator.getNextID();
				chaveElement.setAttribute("valor", chave);
				HttpSession session = ctx.getHttpRequest().getSession();
				session = MGESession.getSessaoPai(session);
				session.setAttribute(chave, fileReport);

				// The diary page counter moves forward by the number of pages printed. A null
				// ULTPAG counts as zero: with ULTPAG 40 and a 12-page report, TCBEMP.ULTPAGDIARIO
				// for CODEMP becomes 52, and 52 is also returned as ultPagina. This happens only
				// on the PDF path and stays inside the transaction that the catch block can mark
				// for rollback.
				if(params.isAtualizaPaginaDiario()) {
					BigDecimal ultPag = BigDecimalUtil.getValueOrZero(params.getUltPagina()).add(BigDecimal.valueOf(jasperPrint.getPages().size()));
					NativeSql updUltPagDiario = new NativeSql(jdbc);
					updUltPagDiario.appendSql(" UPDATE TCBEMP SET ULTPAGDIARIO = :ULTPAGDIARIO WHERE CODEMP = :CODEMP ");
					updUltPagDiario.setNamedParameter("ULTPAGDIARIO", ultPag);
					updUltPagDiario.setNamedParameter("CODEMP", params.codEmp);
					updUltPagDiario.executeUpdate();
					chaveElement.setAttribute("ultPagina", ultPag.toString());
				}				
			} else {
				// The spreadsheet path sets format 'X' and lets AgendamentoRelatorioHelper produce
				// the bytes from the same parameters and data source. It has no empty-page check.
				report.setFormat('X');
				printableReport = AgendamentoRelatorioHelper.getPrintableReport(report, parametrosRelatorio, ctx.getAutentication().getUserID(),
						dwfFacade,dataSource);
				nomeArquivo.append(".xls");

				fileReport = SessionFile.createSessionFile(nomeArquivo.toString(), "application/vnd.ms-excel", printableReport);

				chave = "vRfe_" + UIDGenerator.getNextID();
				chaveElement.setAttribute("valor", chave);
				HttpSession session = ctx.getHttpRequest().getSession();
				session = MGESession.getSessaoPai(session);
				session.setAttribute(chave, fileReport);
			}

			// Runs for both formats, and fileReport has been created in each branch by this point.
			// The same key names the file in the session and in TempFileUtil.
			fileReport.setCanSendViaEmail(true);
			LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile(chave, fileReport);
			// The response carries only the key element, plus ultPagina when the page counter was
			// updated.
			ctx.getBodyElement().addContent(chaveElement);
		} catch (Exception e) {
			// Marks the container transaction so that earlier writes, including the page-counter
			// update, are not committed. MGEModelException.throwMe then rethrows.
			this.context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			// Runs on success and failure alike, releasing the wrapper first and then the Jape
			// session.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}


	/**
	 * Builds the Jasper parameter map. Its keys must match the template's parameter names, which
	 * mostly reuse the request attribute names (Q_CR, SALTFOLHAGRAU and so on) rather than the
	 * field names.
	 */
	private Map<String,Object> buildParametros(BalanceteParameters params, JdbcWrapper jdbc) throws Exception {
		Map<String, Object> paramsRel = new HashMap();
		paramsRel.put("DTINI", params.dtIni);
		paramsRel.put("DTFIM", params.dtFim);
		paramsRel.put("ULTPAG", params.ultPagina);
		paramsRel.put("DHEMISSAO", params.dhEmissao);
		paramsRel.put("Q_PROJ", params.quebraProj);
		paramsRel.put("Q_PROJandCR", params.quebraProj_CR);
		paramsRel.put("Q_CRandPROJ", params.quebraCR_Proj);
		paramsRel.put("Q_CR", params.quebraCR);
		paramsRel.put("Q_CRCombPROJConta", params.quebraCRCombProjConta);
		paramsRel.put("Q_PROJCombCRConta", params.quebraProjCombCRConta);
		paramsRel.put("CombHierCRConta", params.combHierCRComConta);
		paramsRel.put("CombHierProjConta", params.combHierProjConta);
		paramsRel.put("HierCRSContas", params.hierCRSemContas);
		paramsRel.put("HierProjSContas", params.hierProjSemContas);
		paramsRel.put("imprimeAltura10", params.imprimeAltura10);
		paramsRel.put("SALTFOLHAGRAU", params.SALTFOLHAGRAU);
		paramsRel.put("imprimirDCSaldos", params.imprimirDCSaldos);
		paramsRel.put("IMPCTREDUZ", params.IMPCTREDUZ);
		paramsRel.put("CTAINTEIRA", params.impTituloContaInteiro);
		paramsRel.put("imprimeSaldoAnteriorZerado", params.imprimeSaldoAnteriorZerado);

		paramsRel.put("MASCPROJETO", MGECoreParameter.getParameter("mge.mascara.projeto")); //Ja aplicado a mascar no campo CODPROJFMT
		paramsRel.put("MASCCENCUS", MGECoreParameter.getParameter("mge.mascara.centro.resultado")); //Ja aplicado a mascar no campo CODCENCUSFMT

		// Company and accountant data come from TSIEMP inner-joined with TCBEMP for the requested
		// company.
		NativeSql queDadosEmp = new NativeSql(jdbc);
		queDadosEmp.appendSql(" SELECT EMP.PRINCTITULAR, EMP.CPFRESP, EMP.NOMEFANTASIA, EMP.RAZAOSOCIAL, EMP.CGC, INFOEMP.CRC, INFOEMP.CONTADOR, INFOEMP.UFCRCCONTADOR, INFOEMP.SIMBVLRNEG ");
		queDadosEmp.appendSql(" FROM TSIEMP EMP INNER JOIN TCBEMP INFOEMP ON (EMP.CODEMP = INFOEMP.CODEMP) ");
		queDadosEmp.appendSql("   WHERE EMP.CODEMP = :CODEMP ");
		queDadosEmp.setNamedParameter("CODEMP", params.codEmp);
		ResultSet rsetQueDadosEmp = queDadosEmp.executeQuery();

		// Only the first row is read. Because of the INNER JOIN, a company without a TCBEMP record
		// gives no row, so none of these keys are put and the template sees them as absent.
		if(rsetQueDadosEmp.next()) {
			paramsRel.put("SIMBVLRNEG", rsetQueDadosEmp.getBigDecimal("SIMBVLRNEG"));
			paramsRel.put("PRINCTITULAR", rsetQueDadosEmp.getString("PRINCTITULAR"));
			paramsRel.put("CGC", rsetQueDadosEmp.getString("CGC"));
			paramsRel.put("CPFRESP", rsetQueDadosEmp.getString("CPFRESP"));
			paramsRel.put("NOMEFANTASIA", rsetQueDadosEmp.getString("NOMEFANTASIA"));
			paramsRel.put("CRC", rsetQueDadosEmp.getString("CRC"));
			paramsRel.put("CONTADOR", rsetQueDadosEmp.getString("CONTADOR"));
			paramsRel.put("UFCRCCONTADOR", rsetQueDadosEmp.getString("UFCRCCONTADOR"));
			paramsRel.put("RAZAOSOCIAL", rsetQueDadosEmp.getString("RAZAOSOCIAL"));
		}
		rsetQueDadosEmp.close();

		return paramsRel;
	}


	/**
	 * Holds the options of one report request, read from attributes of the params element. Fields
	 * are package-visible: geraBalancete reads several of them directly, and the getters expose
	 * the same values.
	 */
	public class BalanceteParameters {
		Timestamp dtIni, dtFim;
		BigDecimal codEmp, codEmpPlanoContas, codCenCusIni, codCenCusFim, codProjIni, codProjFim, ultPagina, grau, codCtaCtbPla;
		String ctaCtbIni,ctaCtbFim,pesqCtaRes;
		Timestamp dhEmissao;

		// Parametros de Configuracao do Balancete
		boolean imprimeSaldoAnteriorZerado, imprimirDCSaldos, impTituloContaInteiro, IMPCTREDUZ, IMPORDEMALF, SALTFOLHAGRAU, imprimeAltura10;
		boolean desprezarZeramentoContasResultado, SALTFOLHACR, SOMCONTAS, combHierCRComConta, hierCRSemContas, hierProjSemContas, combHierProjConta;
		boolean quebraCR, quebraProj, quebraCR_Proj, quebraProj_CR, quebraCRCombProjConta, quebraProjCombCRConta;
		boolean quebrarCR, quebrarProj, semMovSalZero, comMovSalZero, semMovSalDifZero, atualizaPaginaDiario, ehPDF;


		/**
		 * CODEMP must identify an EmpresaContabilidade entity, because the constructor loads it by
		 * primary key to get the chart-of-accounts company (CODEMPPLACTA). Building the parameters
		 * therefore also queries the database.
		 */
		public BalanceteParameters(Element params) throws Exception {
			codEmp = XMLUtils.getAttributeAsBigDecimal(params, "CODEMP");
			dtIni = XMLUtils.getAttributeAsTimestamp(params, "DTINI");
			dtFim = XMLUtils.getAttributeAsTimestamp(params, "DTFIM");
			ctaCtbIni = XMLUtils.getAttributeAsString(params, "CTINI");
			ctaCtbFim = XMLUtils.getAttributeAsString(params, "CTFIM");
			codCenCusIni = XMLUtils.getAttributeAsBigDecimal(params, "CRINI"); 
			codCenCusFim = XMLUtils.getAttributeAsBigDecimal(params, "CRFIM");
			codProjIni = XMLUtils.getAttributeAsBigDecimal(params, "PROJINI");
			codProjFim = XMLUtils.getAttributeAsBigDecimal(params, "PROJFIM");
			ultPagina = XMLUtils.getAttributeAsBigDecimal(params, "ULTPAG"); 
			dhEmissao = XMLUtils.getAttributeAsTimestamp(params, "DHEMISSAO");
			grau = XMLUtils.getAttributeAsBigDecimal(params, "P_GRAU"); 
			imprimeSaldoAnteriorZerado = XMLUtils.getAttributeAsBoolean(params, "SALDOANTZERADO");
			imprimirDCSaldos = XMLUtils.getAttributeAsBoolean(params, "SALDODC");
			impTituloContaInteiro = XMLUtils.getAttributeAsBoolean(params, "CTAINTEIRA");
			IMPCTREDUZ = XMLUtils.getAttributeAsBoolean(params, "IMPCTREDUZ");
			desprezarZeramentoContasResultado = XMLUtils.getAttributeAsBoolean(params, "DESZERCONTRES");
			semMovSalZero = XMLUtils.getAttributeAsBoolean(params, "SemMovSalZero");
			comMovSalZero = XMLUtils.getAttributeAsBoolean(params, "ComMovSalZero");
			semMovSalDifZero = XMLUtils.getAttributeAsBoolean(params, "SemMovSalDifZ");
			quebraCR = XMLUtils.getAttributeAsBoolean(params, "Q_CR");
			quebraCR_Proj = XMLUtils.getAttributeAsBoolean(params, "Q_CRandPROJ");
			quebraProj_CR = XMLUtils.getAttributeAsBoolean(params, "Q_PROJandCR");
			quebraCRCombProjConta = XMLUtils.getAttributeAsBoolean(params, "Q_CRCombPROJConta");
			quebraProjCombCRConta = XMLUtils.getAttributeAsBoolean(params, "Q_PROJCombCRConta");
			combHierCRComConta = XMLUtils.getAttributeAsBoolean(params, "CombHierCRConta");
			hierCRSemContas = XMLUtils.getAttributeAsBoolean(params, "HierCRSContas");
			quebraProj = XMLUtils.getAttributeAsBoolean(params, "Q_PROJ");
			combHierProjConta = XMLUtils.getAttributeAsBoolean(params, "CombHierProjConta");
			hierProjSemContas = XMLUtils.getAttributeAsBoolean(params, "HierProjSContas");
			SALTFOLHAGRAU = XMLUtils.getAttributeAsBoolean(params, "SALTFOLHAGRAU");
			pesqCtaRes = XMLUtils.getAttributeAsString(params, "PesqCtaRes");
			atualizaPaginaDiario = XMLUtils.getAttributeAsBoolean(params, "ATUALPAGDIARIO");
			imprimeAltura10 = XMLUtils.getAttributeAsBoolean(params, "imprimeAltura10");
			IMPORDEMALF = XMLUtils.getAttributeAsBoolean(params, "IMPORDEMALF");
			codCtaCtbPla = XMLUtils.getAttributeAsBigDecimal(params, "codCtaCtbPla");

			// The summary flags are derived after all individual options are read. quebrarCR is
			// true when any option groups by cost centre, and quebrarProj is true when any groups
			// by project. For example, Q_CRandPROJ alone sets both to true.
			quebrarCR = (quebraCR || quebraCR_Proj || quebraProj_CR || quebraCRCombProjConta || quebraProjCombCRConta || combHierCRComConta || hierCRSemContas);
			quebrarProj = (quebraProj || quebraProj_CR || quebraCR_Proj || quebraProjCombCRConta || quebraCRCombProjConta || combHierProjConta || hierProjSemContas);
			ehPDF = XMLUtils.getAttributeAsBoolean(params, "ehPDF");
			DynamicVO empCtbVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaContabilidade", codEmp);
			codEmpPlanoContas = empCtbVO.asBigDecimal("CODEMPPLACTA");
		}

		public Timestamp getDtIni() {
			return dtIni;
		}

		public Timestamp getDtFim() {
			return dtFim;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public BigDecimal getCodEmpPlanoContas() {
			return codEmpPlanoContas;
		}

		public String getCtaCtbIni() {
			return ctaCtbIni;
		}

		public String getCtaCtbFim() {
			return ctaCtbFim;
		}

		public BigDecimal getCodCenCusIni() {
			return codCenCusIni;
		}

		public BigDecimal getCodCenCusFim() {
			return codCenCusFim;
		}

		public BigDecimal getCodProjIni() {
			return codProjIni;
		}

		public BigDecimal getCodProjFim() {
			return codProjFim;
		}

		public BigDecimal getUltPagina() {
			return ultPagina;
		}

		public Timestamp getDhEmissao() {
			return dhEmissao;
		}

		public BigDecimal getGrau() {
			return grau;
		}

		public boolean isImprimeSaldoAnteriorZerado() {
			return imprimeSaldoAnteriorZerado;
		}

		/**
		 * Some getters are named after the XML attribute, not the field: isSALDODC returns
		 * imprimirDCSaldos, and isCTAINTEIRA returns impTituloContaInteiro.
		 */
		public boolean isSALDODC() {
			return imprimirDCSaldos;
		}

		public boolean isCTAINTEIRA() {
			return impTituloContaInteiro;
		}

		public boolean isIMPCTREDUZ() {
			return IMPCTREDUZ;
		}

		public boolean isIMPORDEMALF() {
			return IMPORDEMALF;
		}

		public boolean isSALTFOLHAGRAU() {
			return SALTFOLHAGRAU;
		}

		public boolean isDesprezarZeramentoContasResultado() {
			return desprezarZeramentoContasResultado;
		}

		public boolean isSALTFOLHACR() {
			return SALTFOLHACR;
		}

		public boolean isSOMCONTAS() {
			return SOMCONTAS;
		}

		public boolean isCombHierCRConta() {
			return combHierCRComConta;
		}

		public boolean isHierCRSemContas() {
			return hierCRSemContas;
		}

		public boolean isCombHierProjConta() {
			return combHierProjConta;
		}

		public boolean isHierProjSemContas() {
			return hierProjSemContas;
		}

		public boolean isQuebraCR() {
			return quebraCR;
		}

		public boolean isQuebraProj() {
			return quebraProj;
		}

		public boolean isQuebraCR_Proj() {
			return quebraCR_Proj;
		}

		public boolean isQuebraProj_CR() {
			return quebraProj_CR;
		}

		public boolean isQuebraCRCombProjConta() {
			return quebraCRCombProjConta;
		}

		public boolean isQuebraProjCombCRConta() {
			return quebraProjCombCRConta;
		}

		public boolean isQuebrarCR() {
			return quebrarCR;
		}

		public boolean isQuebrarProj() {
			return quebrarProj;
		}

		public boolean isSemMovSalZero() {
			return semMovSalZero;
		}

		public boolean isComMovSalZero() {
			return comMovSalZero;
		}

		public boolean isSemMovSalDifZero() {
			return semMovSalDifZero;
		}

		public boolean isAtualizaPaginaDiario() {
			return atualizaPaginaDiario;
		}

		public String getPesqCtaRes() {
			return pesqCtaRes;
		}

		public BigDecimal getCodCtaCtbPla() {
			return codCtaCtbPla;
		}

		public boolean isEhPDF() {
			return ehPDF;
		}

	}


	/**
	 * One report line as the Jasper data source sees it. Fields are private but are written
	 * directly by geraBalancete, which the enclosing class may do; the template reads them only
	 * through the getters.
	 */
	public class BalanceteResumo {

		private BigDecimal CODCENCUS;
		private String CODCENCUSFMT;
		private BigDecimal CODPROJ;
		private String CODPROJFMT;
		private BigDecimal CTARED;
		private String CTACTB;
		private BigDecimal GRAU;
		private String MAE;
		private String DESCR;
		private BigDecimal SALDOINI;
		private BigDecimal DEBITOS;
		private BigDecimal CREDITOS;
		private BigDecimal SALDOATUAL;
		private String DESCRCENCUS;
		private String IDENTIFICACAO;
		private String ANALITICA;
		public BigDecimal getCODCENCUS() {
			return CODCENCUS;
		}
		public String getCODCENCUSFMT() {
			return CODCENCUSFMT;
		}
		public BigDecimal getCODPROJ() {
			return CODPROJ;
		}
		public String getCODPROJFMT() {
			return CODPROJFMT;
		}
		public BigDecimal getCTARED() {
			return CTARED;
		}
		public String getCTACTB() {
			return CTACTB;
		}
		public BigDecimal getGRAU() {
			return GRAU;
		}
		public String getMAE() {
			return MAE;
		}
		public String getDESCR() {
			return DESCR;
		}
		public BigDecimal getSALDOINI() {
			return SALDOINI;
		}
		public BigDecimal getDEBITOS() {
			return DEBITOS;
		}
		public BigDecimal getCREDITOS() {
			return CREDITOS;
		}
		public BigDecimal getSALDOATUAL() {
			return SALDOATUAL;
		}
		public String getDESCRCENCUS() {
			return DESCRCENCUS;
		}
		public String getIDENTIFICACAO() {
			return IDENTIFICACAO;
		}
		public String getANALITICA() {
			return ANALITICA;
		}

	}


	/**
	 * Container callback that stores the context that geraBalancete uses to request rollback.
	 */
	public void setSessionContext(SessionContext ctx)
			throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * The remaining lifecycle callbacks do nothing; the bean keeps no resources between calls,
	 * since geraBalancete opens and closes its own.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

}
