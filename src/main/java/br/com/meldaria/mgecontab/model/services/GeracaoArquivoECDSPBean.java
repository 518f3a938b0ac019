/*
 * Session bean behind the ECD service. Every public method opens a Jape session and then a JDBC
 * session, reads its inputs from the "params" child of the request body, writes its answer into
 * the response body element, and closes both sessions in finally, in reverse order. gerarArquivo
 * builds and validates the parameters, may run queValidaDebitoCredito.sql, and then either asks
 * the caller to confirm or queues an ECDProcess in BackgroundProcess. The two report methods
 * render JasperReports templates whose bytes are cached in the servlet context, and they hand the
 * file back through the parent HTTP session under a generated key. gravaUltimaPagina stores a
 * company's last order number per form, and getUltimaPagina returns the next one.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecontab.model.ecd.GeracaoECDBean;
import br.com.meldaria.mgecontab.model.ecd.process.ECDProcess;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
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
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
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
 * Besides the context inherited from BaseSPBean it keeps no instance state, so each call works
 * only from its own ServiceContext.
 */
public class GeracaoArquivoECDSPBean extends BaseSPBean implements SessionBean {
	/**
	 * Escrituração form code that selects NROORDEM. Every other value, null included, maps to
	 * NROORDEM_R, in gravaUltimaPagina and in getNroOrdemDaEmpresa alike.
	 */
	private static final String LIVRO_DIARIO_COMPLETO = "G";

	/**
	 * Element names read from the request: RAIZ is the child of the request body that holds all
	 * the others. Renaming any of them changes the XML the client must send.
	 */
	private static final String RAIZ = "params";
	private static final String EMPRESA = "CODEMP";
    private static final String DESC_EMPRESA = "DESCREMPRESA";
	private static final String DATA_INICIAL = "DTINICIAL";
	private static final String DATA_FINAL = "DTFINAL";
	private static final String FORMA_ESCRITURACAO = "FORMAESCRITURACAO";
	private static final String NATUREZA_LIVRO = "NATLIVRO";
	private static final String VERSAO_LAYOUT = "VERSAOLAYOUT";
	private static final String ULT_INST_ESCRITURACAO = "ULTINSTESCRITURACAO";
	private static final String IND_SIT_PERIODO = "INDSITPERIODO";
	private static final String IND_EXISTENCIA_NIRE = "INDEXINIRE";
	private static final String IND_FIN_ESCRITURACAO = "INDFINESCRITURACAO";
	private static final String HASH_ESC_SUBST = "HASHESCSUBST";
	private static final String NIRE_ESC_SUBST = "NIREESCSUBST";
	private static final String IND_ENT_AUD_INDEPENDENTE = "INDENTAUDINDEPENDENTE";
	private static final String ESC_CONT_CONSOLIDADA = "ESCCONTCONSOLIDADA";
	private static final String VALIDAR_CREDITO_DEBITO = "VALIDARCREDITODEBITO";
	private static final String GERAR_J100_J150_J200_SOMENTE_COM_SALDO = "GERARJ100J150J200SOMENTECOMSALDO";

	/**
	 * Either flags the response with QUESTIONAR_USUARIO, when the optional debit/credit check
	 * finds rows, or queues the ECD generation and puts its process id in the response. Producing
	 * the file itself is left to ECDProcess.
	 */
	public void gerarArquivo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			// The JDBC session must be open before NativeSql runs the check query below.
			jdbc.openSession();

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);
			GeracaoECDBean geracaoECDBean = buildParams(ctx, parametros);
			// Validation runs before any query, so a bad company or period fails with its message
			// without touching the database.
			validarDados(geracaoECDBean);
			
			boolean validarDebitoCredito = XMLUtils.getContentChildAsBoolean(parametros, VALIDAR_CREDITO_DEBITO);
			boolean questionarUsuario = false;
			
			if(validarDebitoCredito) {
				ResultSet rsetLancamento = null;
				
				try {
					NativeSql sqlLancamento = new NativeSql(jdbc);
					sqlLancamento.loadSql(this.getClass(), "queValidaDebitoCredito.sql");
					sqlLancamento.setNamedParameter("CODEMP", geracaoECDBean.getCodEmpresa());
					sqlLancamento.setNamedParameter("DTINI", geracaoECDBean.getDtInicial());
					sqlLancamento.setNamedParameter("DTFIM", geracaoECDBean.getDtFinal());
					rsetLancamento = sqlLancamento.executeQuery();
					
					// One row is enough. The same SQL feeds visualizarRelatorioDebitoCredito,
					// which lists the rows with their debit, credit and difference values, so here
					// only whether any row exists is tested.
					if(rsetLancamento.next()) {
						questionarUsuario = true;
					}
				} finally {
					// Closes the result set even if the query or next() throws; the JDBC session
					// is closed later by the outer finally.
					JdbcUtils.closeResultSet(rsetLancamento);
				}
			}
			
			// When flagged, nothing is queued and no id is returned; the response carries only the
			// attribute.
			if(questionarUsuario) {
				//Valida se deseja continuar mesmo com os avisos
				ctx.getBodyElement().setAttribute("QUESTIONAR_USUARIO", "true");
			} else {
				// The bean is passed both as the process input and as its data, under type "ECD"
				// and the id set in buildParams. The same id is written to the response so the
				// caller can refer to this process.
				BackgroundProcess.getInstance().addProcess(new ECDProcess(geracaoECDBean), geracaoECDBean, "ECD", geracaoECDBean.getIdProc());
				ctx.getBodyElement().addContent(geracaoECDBean.getIdProc());
			}
		} catch (Exception e) {
			// Every failure, validation messages included, leaves through
			// MGEModelException.throwMe, while the finally block still closes both sessions.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Fills the RelRelacPlanoCtaReferencial template for CODEMP with virtualization on, then
	 * stores the resulting file in the parent session for later download.
	 */
	public void visualizarRelatorio(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(parametros, EMPRESA);

			Map<String, Object> parametrosRelatorio = new HashMap<String, Object>();
			parametrosRelatorio.put("CODEMP", codEmp);

			// The key includes this class name and a suffix that differs from the other report's
			// key. The template bytes are read once per servlet context and reused on later calls.
			String chaveServletContext = this.getClass().getName() + ".RelacionamentoPlanoCtaReferencial";
			Collection<byte[]> colecaoArquivos = (Collection<byte[]>) ctx.getServletContext().getAttribute(chaveServletContext);

			// Cache is empty on the first call: read the jrxml from WEB-INF, with
			// try-with-resources closing the stream even if reading fails, and then publish the
			// list.
			if (colecaoArquivos == null) {
				String dirRelatorios = "/WEB-INF/resources/RelacionamentoPlanoCtaReferencial/";
				colecaoArquivos = new ArrayList<byte[]>();
				try (InputStream jrxml = ctx.getServletContext().getResourceAsStream(dirRelatorios + "RelRelacPlanoCtaReferencial.jrxml")) {
					colecaoArquivos.add(IOUtils.toByteArray(jrxml));
				}
				ctx.getServletContext().setAttribute(chaveServletContext, colecaoArquivos);
			}

			Report report = Report.load(colecaoArquivos);
			report.setUseVirtualization(true);
			report.getVirtualData().setNomeVisualizacao("RelRelacPlanoCtaReferencial");
			// Filled through the open JDBC connection, so the template runs its own query with the
			// CODEMP parameter; this has to happen before finally closes the session.
			report.fill(parametrosRelatorio, jdbc.getConnection());
			SessionFile arquivoRelatorio = report.getVirtualData().getFileReport();

			// UIDGenerator makes each key distinct, so repeated requests in one session don't
			// overwrite each other's files.
			String chave = "rel_relac_plano_cta_referencial" + UIDGenerator.getNextID();

			// Stored in the parent session rather than the request's own, and only the key is sent
			// back, in CHAVE.
			HttpSession httpSessionPai = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			httpSessionPai.setAttribute(chave, arquivoRelatorio);

			ctx.getBodyElement().setAttribute("CHAVE", chave);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Builds the debit/credit validation report from the same query gerarArquivo uses. Rows become
	 * LancamentoResumo beans behind a JRBeanCollectionDataSource, and the print is exported to PDF
	 * in memory and handed out by session key.
	 */
	public void visualizarRelatorioDebitoCredito(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		// Declared outside the try so the finally can close it.
		ResultSet rsetLancamento = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(parametros, EMPRESA);
			String nomeFantasia = XMLUtils.getContentChildAsString(parametros, DESC_EMPRESA);
			Timestamp dtInicial = XMLUtils.getContentChildAsTimeStamp(parametros, DATA_INICIAL);
			Timestamp dtFinal = XMLUtils.getContentChildAsTimeStamp(parametros, DATA_FINAL);
			
			NativeSql sqlLancamento = new NativeSql(jdbc);
			sqlLancamento.loadSql(this.getClass(), "queValidaDebitoCredito.sql");
			sqlLancamento.setNamedParameter("CODEMP", codEmp);
			sqlLancamento.setNamedParameter("DTINI", dtInicial);
			sqlLancamento.setNamedParameter("DTFIM", dtFinal);
			rsetLancamento = sqlLancamento.executeQuery();
			
			List<LancamentoResumo> dadosLancamento = new ArrayList<LancamentoResumo>();
			
			// Each row is read by column name, and JDBC throws on a column the query doesn't
			// return, before any report work starts.
			while(rsetLancamento.next()) {
				LancamentoResumo lancamento = new LancamentoResumo();
				lancamento.REFERENCIA = rsetLancamento.getTimestamp("REFERENCIA");
				lancamento.NUMLOTE = rsetLancamento.getBigDecimal("NUMLOTE");
				lancamento.DTMOV = rsetLancamento.getTimestamp("DTMOV");
				lancamento.VLRDEBITO = rsetLancamento.getBigDecimal("VLRDEBITO");
				lancamento.VLRCREDITO = rsetLancamento.getBigDecimal("VLRCREDITO");
				lancamento.VLRDIFERENCA = rsetLancamento.getBigDecimal("VLRDIFERENCA");
				
				dadosLancamento.add(lancamento);
			}
			
			// The data source finds values through the getters. Under JavaBeans naming,
			// getREFERENCIA exposes a property named REFERENCIA, because names whose first two
			// letters are capitals keep their case, so the template fields use the upper-case
			// names.
			JRDataSource dataSource = new JRBeanCollectionDataSource(dadosLancamento);
	
			String chaveServletContext = this.getClass().getName() + ".ValidacaoPorDataLancamento";
			Collection<byte[]> colecaoArquivos = (Collection<byte[]>) ctx.getServletContext().getAttribute(chaveServletContext);
	
			if (colecaoArquivos == null) {
				String dirRelatorios = "/WEB-INF/resources/ValidacaoPorDataLancamento/";
				colecaoArquivos = new ArrayList<byte[]>();
				try (InputStream jrxml = ctx.getServletContext().getResourceAsStream(dirRelatorios + "RelValidacaoPorDataLancamento.jrxml")) {
					colecaoArquivos.add(IOUtils.toByteArray(jrxml));
				}
				ctx.getServletContext().setAttribute(chaveServletContext, colecaoArquivos);
			}
	
			Report report = Report.load(colecaoArquivos);
			Map<String, Object> parametrosRelatorio = new HashMap<String, Object>();
			parametrosRelatorio.put("CODEMP", codEmp);
			parametrosRelatorio.put("NOMEFANTASIA", nomeFantasia);
			// A display string of the form "De dd/MM/yyyy à dd/MM/yyyy" built from the two request
			// dates; it is separate from the REFERENCIA value of each row.
			parametrosRelatorio.put("REFERENCIA", "De " + StringUtils.formatTimestamp(dtInicial, "dd/MM/yyyy") + " à " + StringUtils.formatTimestamp(dtFinal, "dd/MM/yyyy"));
			JasperPrint jasperPrint = report.buildJasperPrint(parametrosRelatorio, dataSource, jdbc.getConnection());
			
			// A print with zero pages is reported as an error instead of returning an empty PDF.
			if(jasperPrint.getPages().size() == 0) {
				throw new Exception("Relatório sem informação a ser exibida.");
			}
			
			byte[] printableReport = JasperExportManager.exportReportToPdf(jasperPrint);
			String nomeArquivo = "RelValidacaoPorDataLancamento.pdf";
			// The whole PDF is held as bytes in the SessionFile, whereas visualizarRelatorio takes
			// the file produced by the virtualized fill.
			SessionFile fileReport = SessionFile.createSessionFile(nomeArquivo, "application/pdf", printableReport);
			String chave = "rel_validacao_por_data_lancamento" + UIDGenerator.getNextID();
	
			HttpSession session = ctx.getHttpRequest().getSession();
			session = MGESession.getSessaoPai(session);
			session.setAttribute(chave, fileReport);
			ctx.getBodyElement().setAttribute("CHAVE", chave);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Result set first, then the JDBC and Jape sessions: the reverse of the order they
			// were opened.
			JdbcUtils.closeResultSet(rsetLancamento);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Row holder for the report data source. Because it is a non-static inner class, each instance
	 * belongs to a bean instance. The enclosing method sets its private fields directly, and the
	 * getters exist for the data source.
	 */
	public class LancamentoResumo {
		private Timestamp REFERENCIA;
		private BigDecimal NUMLOTE;
		private Timestamp DTMOV;
		private BigDecimal VLRDEBITO;
		private BigDecimal VLRCREDITO;
		private BigDecimal VLRDIFERENCA;
		
		public Timestamp getREFERENCIA() {
			return REFERENCIA;
		}
		public void setREFERENCIA(Timestamp referencia) {
			REFERENCIA = referencia;
		}
		public BigDecimal getNUMLOTE() {
			return NUMLOTE;
		}
		public void setNUMLOTE(BigDecimal numLote) {
			NUMLOTE = numLote;
		}
		public Timestamp getDTMOV() {
			return DTMOV;
		}
		public void setDTMOV(Timestamp dtMov) {
			DTMOV = dtMov;
		}
		public BigDecimal getVLRDEBITO() {
			return VLRDEBITO;
		}
		public void setVLRDEBITO(BigDecimal vlrDebito) {
			VLRDEBITO = vlrDebito;
		}
		public BigDecimal getVLRCREDITO() {
			return VLRCREDITO;
		}
		public void setVLRCREDITO(BigDecimal vlrCredito) {
			VLRCREDITO = vlrCredito;
		}
		public BigDecimal getVLRDIFERENCA() {
			return VLRDIFERENCA;
		}
		public void setVLRDIFERENCA(BigDecimal vlrDiferenca) {
			VLRDIFERENCA = vlrDiferenca;
		}
	}
	
	/**
	 * Saves ULTINSTESCRITURACAO into TCBEMP for the company's CODEMP, in NROORDEM or NROORDEM_R
	 * depending on the form code; getUltimaPagina later reads a field of the same name and adds
	 * one.
	 */
	public void gravaUltimaPagina(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sqlUpdate = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(parametros, EMPRESA);
			BigDecimal ultimoInstEscrituracao = XMLUtils.getContentChildAsBigDecimal(parametros, ULT_INST_ESCRITURACAO);
			String formaEscrituracao = XMLUtils.getContentChildAsString(parametros, FORMA_ESCRITURACAO);
			
			sqlUpdate = new NativeSql(jdbc);
			sqlUpdate.setReuseStatements(true);
			
			// The two branches differ only in the column being set; both bind CODEMP the same way.
			if(GeracaoArquivoECDSPBean.LIVRO_DIARIO_COMPLETO.equals(formaEscrituracao)) {
				sqlUpdate.appendSql(" UPDATE TCBEMP ");
				sqlUpdate.appendSql("   SET NROORDEM = :NROORDEM ");
				sqlUpdate.appendSql("   WHERE CODEMP = :CODEMP ");
				sqlUpdate.setNamedParameter("NROORDEM", ultimoInstEscrituracao);
				sqlUpdate.setNamedParameter("CODEMP", codEmp);
				sqlUpdate.executeUpdate();
			} else {
				sqlUpdate.appendSql(" UPDATE TCBEMP ");
				sqlUpdate.appendSql("   SET NROORDEM_R = :NROORDEM_R ");
				sqlUpdate.appendSql("   WHERE CODEMP = :CODEMP ");
				sqlUpdate.setNamedParameter("NROORDEM_R", ultimoInstEscrituracao);
				sqlUpdate.setNamedParameter("CODEMP", codEmp);
				sqlUpdate.executeUpdate();
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The statement is released before the JDBC session that created it is closed.
			NativeSql.releaseResources(sqlUpdate);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Puts the next order number for the company and form into the NROORDEM attribute. Example:
	 * with NROORDEM_R stored as 7 and a form other than "G", the attribute is "8"; if the column
	 * is empty it is "1".
	 */
	public void getUltimaPagina(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(parametros, EMPRESA);
			String formaEscrituracao = XMLUtils.getContentChildAsString(parametros, FORMA_ESCRITURACAO);
			BigDecimal nroOrdem = getNroOrdemDaEmpresa(entityFacade, codEmp, formaEscrituracao);
			
			ctx.getBodyElement().setAttribute("NROORDEM", nroOrdem.toString());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Copies each request parameter into a new GeracaoECDBean. Text fields pass through
	 * StringUtils.getNullAsEmpty. The company, the dates and the last instrument number are set as
	 * parsed, and validarDados checks only the company and dates.
	 */
	private GeracaoECDBean buildParams(ServiceContext ctx, Element parametros) throws Exception {
		GeracaoECDBean geracaoECDBean = new GeracaoECDBean();
		// The processing time is the moment the request is handled, not either period date.
		geracaoECDBean.setDtProcessamento(new Timestamp(new Date().getTime()));
		geracaoECDBean.setCodEmpresa(XMLUtils.getContentChildAsBigDecimal(parametros, EMPRESA));
		geracaoECDBean.setDescEmpresa(XMLUtils.getContentChildAsString(parametros, DESC_EMPRESA));
		geracaoECDBean.setDtInicial(XMLUtils.getContentChildAsTimeStamp(parametros, DATA_INICIAL));
		geracaoECDBean.setDtFinal(XMLUtils.getContentChildAsTimeStamp(parametros, DATA_FINAL));
		geracaoECDBean.setFormaEscrituracao(StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, FORMA_ESCRITURACAO)));
		geracaoECDBean.setNaturezaLivro(StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, NATUREZA_LIVRO)));
		geracaoECDBean.setVersaoLayout(StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, VERSAO_LAYOUT)));
		geracaoECDBean.setUltInstrumentoEscrituracao(XMLUtils.getContentChildAsBigDecimal(parametros, ULT_INST_ESCRITURACAO));
		geracaoECDBean.setIndSitPeriodo(StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, IND_SIT_PERIODO)));
		geracaoECDBean.setIndExistenciaNire(StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, IND_EXISTENCIA_NIRE)));
		geracaoECDBean.setIndFinalidadeEscrituracao(StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, IND_FIN_ESCRITURACAO)));
		geracaoECDBean.setHashEscrituracaoSubst(StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, HASH_ESC_SUBST)));
		geracaoECDBean.setNireEscrituracaoSubst(StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, NIRE_ESC_SUBST)));
		geracaoECDBean.setIndEntAuditoriaIndependente(StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, IND_ENT_AUD_INDEPENDENTE)));
		geracaoECDBean.setEscContConsolidada(XMLUtils.getContentChildAsBoolean(parametros, ESC_CONT_CONSOLIDADA));
		geracaoECDBean.setGerarJ100J150J200SomenteComSaldo(XMLUtils.getContentChildAsBoolean(parametros, GERAR_J100_J150_J200_SOMENTE_COM_SALDO));
		// The requesting user's id and name come from the request's authentication and travel with
		// the bean into the background process.
		geracaoECDBean.setUserId(ctx.getAutentication().getUserID());
		geracaoECDBean.setNomeUsu(ctx.getAutentication().getName());
		geracaoECDBean.setType("ECD");
		// The id is upper-cased here, and that exact string is the key gerarArquivo registers the
		// process under and returns.
		geracaoECDBean.setIdProc(UIDGenerator.getNextID().toUpperCase());
		return geracaoECDBean;
	}

	/**
	 * Rejects the request with a user-facing message; the checks run in order: company, period
	 * bounds, then same year. Example: an initial date in December and a final date in the
	 * following January pass the order check but fail the same-year check.
	 */
	private void validarDados(GeracaoECDBean geracaoECDBean) throws Exception {
		if ((geracaoECDBean.getCodEmpresa() == null) || ("".equals(geracaoECDBean.getCodEmpresa())))
			throw new Exception("A empresa deve ser informada.");
		if ((geracaoECDBean.getDtInicial() == null) || (geracaoECDBean.getDtFinal() == null) || (TimeUtils.compareOnlyDates(geracaoECDBean.getDtFinal(), geracaoECDBean.getDtInicial()) < 0)) {
			throw new Exception("Informe um período válido.");
		}
		// Reached only after both dates are known to be non-null, so the year lookup never
		// receives null.
		if (TimeUtils.getValueFieldTimestamp(geracaoECDBean.getDtInicial(), Calendar.YEAR) != TimeUtils.getValueFieldTimestamp(geracaoECDBean.getDtFinal(), Calendar.YEAR))
			throw new Exception("Período deve estar dentro de um mesmo ano.");
	}
	
	/**
	 * Loads the EmpresaContabilidade entity by primary key and adds one to the counter the form
	 * code selects; asBigDecimalOrZero turns an empty counter into zero, so numbering starts at 1.
	 */
	private BigDecimal getNroOrdemDaEmpresa(EntityFacade entityFacade, BigDecimal codEmp, String formaEscrituracao) throws Exception{
		BigDecimal result  = BigDecimal.ZERO;
		DynamicVO empresaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", codEmp);
		
		if(LIVRO_DIARIO_COMPLETO.equals(formaEscrituracao)) {
			result = empresaVO.asBigDecimalOrZero("NROORDEM").add(BigDecimal.ONE);
		} else {
			result = empresaVO.asBigDecimalOrZero("NROORDEM_R").add(BigDecimal.ONE);
		}
		
		return result;
	}

	/**
	 * Keeps the container's context in the field inherited from BaseSPBean.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
