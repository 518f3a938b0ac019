/*
 * Produces an analytic ledger PDF and answers one company lookup, both as session-bean operations
 * driven by XML in a ServiceContext. realizaConsulta turns request parameters into a filtered
 * tcblan query, collects the rows plus the company/account/cost-centre triples they touch, then
 * asks calculaSaldoPorConta for each account's balance at the period start; that method reads
 * tcbsal snapshots and calls calculaSaldoConta for the movements after them. Rows and balances
 * feed RazaoAnaliticoUtils and a Jasper report, whose PDF is stored in the HTTP session under a
 * fresh key returned in the response. Both public methods open a JapeSession, close it in finally
 * and rethrow through MGEModelException.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecontab.model.dto.RazaoAnaliticoDto;
import br.com.meldaria.mgecontab.model.report.RazaoAnaliticoReportLoader;
import br.com.meldaria.mgecontab.model.util.RazaoAnaliticoUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.JasperRunManager;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.jdom.Element;

public class RelatorioRazaoAnaliticoSPBean implements SessionBean {

	/**
	 * Container-supplied context, stored by setSessionContext.
	 */
	protected SessionContext context;

	/**
	 * Retorna a ultima página impressa no diario para a empresa 
	 * passada como parâmetro
	 * 
	 * @param ctx
	 * @throws Exception
	 */ 
	public void buscaUltimaPaginaDiario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// The request must carry a param element with a numeric codEmpresa attribute, used as
			// the single-column primary key of EmpresaContabilidade.
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codEmpresa = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "codEmpresa");
			DynamicVO voEmpresa = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", new Object[]{codEmpresa});
			Element empresa = new Element("empresa");
			// The company's ULTPAGDIARIO value goes back as CDATA text of empresa/ultPagDiario in
			// the response body.
			XMLUtils.addCDATAContentElement(empresa, "ultPagDiario", voEmpresa.asBigDecimal("ULTPAGDIARIO"));
			ctx.getBodyElement().addContent(empresa);
		} catch (Exception e) {
			// Any exception is handed to MGEModelException.throwMe; the finally block still closes
			// the JapeSession.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Retorna a data e hora passada juntamente com
	 * a conversão para Date.
	 * Caso a String recebida seja vazia, uma data/hora do servidor é retornada. 
	 * @param String dataHora
	 * @return Date
	 * @throws ParseException
	 */
	private Date getDataHoraEmissao(String dataHora) throws ParseException {
		Date dataHoraEmissao;
		// Expects dd/MM/yyyy HH:mm:ss; a string that cannot be parsed raises ParseException to
		// realizaConsulta, whose catch passes it on.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		
		// An empty string selects the server's current time; dataHora must not be null, since
		// equals is called on it.
		if(dataHora.equals("")) {
			dataHoraEmissao = new Date();
		} else {
			dataHoraEmissao = format.parse(dataHora);
		}
		
		return dataHoraEmissao;
	}

	
	/**
	 * Page number where this printout starts: last printed page plus one, an empty string counting
	 * as zero. Example: "57" gives 58 and "" gives 1; non-numeric text throws
	 * NumberFormatException.
	 */
	private Long getNumeroPrimeiraPagina(String ultimaPaginaImpressa) {
		if(ultimaPaginaImpressa.equals("")) ultimaPaginaImpressa = "0";
		
		return Long.parseLong(ultimaPaginaImpressa) + 1L;
	}

	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case; null or any other text
	 * gives false, so the flags read through here default to false when absent.
	 */
	private Boolean getBoolean(String parametro) {
		return Boolean.parseBoolean(parametro);
	}
	
	
	@SuppressWarnings("rawtypes")		
	public void realizaConsulta(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			// Used as the substr length below, so when the full history is not requested each
			// history is cut to its first 42 characters.
			int caracteresPorLinhaHistorico = 42;

			// Period bounds arrive as dd/MM/yyyy and parse to the start of that day.
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");		
			
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// This wrapper runs only the main listing query and is released in finally; the
			// balance helpers open wrappers of their own.
			jdbc = dwfFacade.getJdbcWrapper();

			// Every child of params becomes a name-to-text entry, a repeated name keeping its last
			// value. Keys read with equals or parsed directly (imprimirHistCompleto, semMovimento,
			// periodoDe, periodoAte, contaDe, contaAte, centroResultados, projeto, ordenacao,
			// ultPagImpressa, dataHoraEmissao, codEmpresa) must be present, or the report fails
			// with an exception.
			List<Element> parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params").getChildren();
			Map<String, String> valoresParametros = new HashMap<String, String>();
			for(int i=0; i<parametros.size(); i++) {
				Element parametro = parametros.get(i);
				valoresParametros.put(parametro.getName(), parametro.getValue());
			}
			
			NativeSql sql = new NativeSql(jdbc);
			// These aliases are the names the loop below reads from the ResultSet, so renaming one
			// means changing both places.
			String sqlSelect = "select tsiemp.nomefantasia as nome, tcblan.dtmov as dataLancamento, tcbpla.codctactb as contaReduzida, "
									+ " tcbpla.ctactb as contaCompleta, tcbpla.descrcta as descricao, tcblan.numlote as numLote, tcblan.numlanc as numLanc, "
									+ " tcblan.numdoc as numDoc, tcblan.vlrlanc as valorLancamento, tcblan.tiplanc as tipoLancamento, " 
									+ "tcbemp.simbvlrneg as simbValorNegativo, tcblan.codemp as codemp, tcblan.codcencus as codcencus";
			
			// Only the exact text "false" truncates the history; any other value selects it whole.
			if(valoresParametros.get("imprimirHistCompleto").equals("false")) {
				sqlSelect += ", substr(tcbhis.historico, 1, " + caracteresPorLinhaHistorico + ") as historico";
			} else {
				sqlSelect += ", tcbhis.historico as historico";
			}
			
			// History is left-joined, so entries without a history code still appear, with a null
			// historico.
			String sqlFrom = " from tcbemp, tsiemp, tcblan left join tcbhis on tcblan.codhistctb = tcbhis.codhistctb";
			
			// The plan of accounts is matched through tcbemp.codempplacta. Parameters are added in
			// the same order as the ? marks are appended to sqlWhere, and sqlFrom holds none, so
			// each addParameter call must stay beside the clause it serves.
			String sqlWhere = " where tcbemp.codemp = ? AND tcbemp.codemp = tsiemp.codemp AND tcblan.codemp = tcbemp.codemp"
									+ " AND tcbpla.codemp = tcbemp.codempplacta ";
			
			sql.addParameter(valoresParametros.get("codEmpresa"));

			String semMovimento = valoresParametros.get("semMovimento");
			// "1" joins tcbpla through the FROM list plus a WHERE condition on the account code;
			// any other value left-joins it on that code instead.
			if(semMovimento.equals("1")) {
				sqlFrom += ", tcbpla";
				sqlWhere += " AND tcblan.codctactb = tcbpla.codctactb";
			} else {
				sqlFrom += " left join tcbpla on tcblan.codctactb = tcbpla.codctactb";
			}
			
			String periodoDe = valoresParametros.get("periodoDe");
			Date dataDe = format.parse(periodoDe);
			Timestamp timestampDe = new Timestamp(dataDe.getTime());
			// Both period bounds are inclusive and compared with midnight timestamps of the given
			// days.
			sqlWhere += " AND tcblan.dtmov >= ?";
			sql.addParameter(timestampDe);
			
			String periodoAte = valoresParametros.get("periodoAte");
			Date dataAte = format.parse(periodoAte);
			Timestamp timestampAte = new Timestamp(dataAte.getTime());
			sqlWhere += " AND tcblan.dtmov <= ?";
			sql.addParameter(timestampAte);
			
			String contaDe = valoresParametros.get("contaDe");
			// An empty string leaves a filter out entirely; the account bounds compare codctactb
			// with the text values given.
			if(!contaDe.equals("")) {
				sqlWhere += " AND tcblan.codctactb >= ?";
				sql.addParameter(contaDe);
			}
			
			String contaAte = valoresParametros.get("contaAte");
			if(!contaAte.equals("")) {
				sqlWhere += " AND tcblan.codctactb <= ?";
				sql.addParameter(contaAte);
			}
			
			String centroResultados = valoresParametros.get("centroResultados");
			if(!centroResultados.equals("")) {
				sqlWhere += " AND tcblan.codcencus = ?";
				sql.addParameter(centroResultados);
			}
			
			String projeto = valoresParametros.get("projeto");
			if(!projeto.equals("")) {
				sqlWhere += " AND tcblan.codproj = ?";
				sql.addParameter(projeto);
			}
			
			String ordenacao = valoresParametros.get("ordenacao");
			// Sorted by account, reference and date; ordenacao "1" then orders by lot, any other
			// value by document number, and launch number breaks the final tie.
			String sqlOrder = " ORDER BY tcblan.codctactb asc, tcblan.referencia asc, tcblan.dtmov asc, ";
			if(ordenacao.equals("1")) {
				sqlOrder += " tcblan.numlote asc, ";
			} else {
				sqlOrder += " tcblan.numdoc asc, ";
			}
			sqlOrder += "tcblan.numlanc asc";
			
			String sqlQuery = sqlSelect + sqlFrom + sqlWhere + sqlOrder;
			
			ResultSet rset = sql.executeQuery(sqlQuery);
			
			// Each row adds its company, account and cost-centre codes as one comma-joined string;
			// the set keeps one copy of each triple, so each balance is looked up once however
			// many entries share it.
			Set<String> dadosParaSaldo = new HashSet<String>();
			List<Map<String, String>> dadosConsulta = new ArrayList<Map<String, String>>();
			// Rows are copied into string maps keyed by alias, keeping the order set by sqlOrder.
			while(rset.next()) {
				String dadosSaldo = rset.getString("codemp") + "," + rset.getString("contaReduzida") + "," + rset.getString("codcencus");
				dadosParaSaldo.add(dadosSaldo);
				Map<String, String> campos = new HashMap<String, String>();
				campos.put("nome", rset.getString("nome"));
				campos.put("dataLancamento", rset.getString("dataLancamento"));
				campos.put("contaReduzida", rset.getString("contaReduzida"));
				campos.put("contaCompleta", rset.getString("contaCompleta"));
				campos.put("descricao", rset.getString("descricao"));
				campos.put("numLote", rset.getString("numLote"));
				campos.put("numLanc", rset.getString("numLanc"));
				campos.put("numDoc", rset.getString("numDoc"));
				campos.put("historico", rset.getString("historico"));
				campos.put("valorLancamento", rset.getString("valorLancamento"));
				campos.put("tipoLancamento", rset.getString("tipoLancamento"));
				campos.put("simbValorNegativo", rset.getString("simbValorNegativo"));
				dadosConsulta.add(campos);
			}
			// The listing is fully read and closed before the balance queries start.
			rset.close();
			
			// Balances are taken at periodoDe, the start of the listed period, and the
			// centroResultados filter decides which cost centres count towards them.
			Map<String, Double> saldoPorConta = calculaSaldoPorConta(dadosParaSaldo, periodoDe, centroResultados);
			
			ArrayList<RazaoAnaliticoDto> registros = RazaoAnaliticoUtils.obterDto(dadosConsulta, saldoPorConta);

			Map<String, Object> parametrosRelatorio = new HashMap<String, Object>();
			
			// Account keys become Integer and balances BigDecimal; a non-numeric account code
			// throws NumberFormatException, and new BigDecimal(double) keeps the double's exact
			// binary value rather than its printed decimal.
			HashMap<Integer, BigDecimal> contaSaldoAtual = new HashMap<Integer, BigDecimal>();
			for (Map.Entry<String, Double> entry : saldoPorConta.entrySet()) {
				contaSaldoAtual.put(new Integer(entry.getKey()), new BigDecimal(entry.getValue()));
			}
			parametrosRelatorio.put("dataInicial", dataDe);
			parametrosRelatorio.put("dataFinal", dataAte);
			// These keys are the names under which the Jasper report receives its parameters.
			parametrosRelatorio.put("primeiraFolha", getNumeroPrimeiraPagina(valoresParametros.get("ultPagImpressa")));
			parametrosRelatorio.put("dataHoraGeracao", getDataHoraEmissao(valoresParametros.get("dataHoraEmissao")));
			parametrosRelatorio.put("contaSaldoAtual", contaSaldoAtual);
			parametrosRelatorio.put("atualizarBancoUltimaFolha", getBoolean(valoresParametros.get("atualizarPagDiario")));
			parametrosRelatorio.put("brancoParaNuloOuZero", getBoolean(valoresParametros.get("imprimirBranco")));
			parametrosRelatorio.put("codigoEmpresa", Long.parseLong(valoresParametros.get("codEmpresa")));
	
			// imprimirDocumento chooses which design RazaoAnaliticoReportLoader returns; an absent
			// or non-"true" value counts as false.
			JasperReport relatorio = RazaoAnaliticoReportLoader.loadRazaoJasperDesign(getBoolean(valoresParametros.get("imprimirDocumento")));
			
			JRDataSource dataSource = new JRBeanCollectionDataSource(registros);
			
			// Fills the design from the DTO beans and renders the whole PDF into memory as bytes.
			byte[] conteudo = JasperRunManager.runReportToPdf(relatorio, parametrosRelatorio, dataSource);
			
			HttpSession session = ctx.getHttpRequest().getSession();
			
			// The PDF is stored on the session returned by MGESession.getSessaoPai, not on the
			// request's own session.
			session = MGESession.getSessaoPai(session);
			
			SessionFile sessionFile = SessionFile.createSessionFile("razaoAnalitico",
					"application/pdf",
					conteudo);
			
			// A fresh UID makes each run's key distinct; chaveAnexo is overwritten on every run
			// and so names the latest PDF of this session.
			String chave = "pdfRazaoAnalitico_" + UIDGenerator.getNextID();
			session.setAttribute(chave, sessionFile);
			session.setAttribute("chaveAnexo", chave);
			sessionFile.setCanSendViaEmail(true);
			// The same key registers the file with LimpadorArquivosTemporariosJobBean's
			// temporary-file list.
			LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile(chave, sessionFile);
	
			// The client receives only the key, as the chaveArquivo attribute of a relatorio
			// element.
			Element chavePDF = new Element("relatorio");
			chavePDF.setAttribute("chaveArquivo", chave);
			ctx.getBodyElement().addContent(chavePDF);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC wrapper is closed before the JapeSession.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the balance at periodoDe, keyed by reduced account code only. Each key starts from
	 * the latest tcbsal row at or before that date, and entries after the row's reference are
	 * added. The keys of an account add up: with no centroResultados, over every cost centre
	 * the account has in tcbsal up to periodoDe.
	 */
	private Map<String, Double> calculaSaldoPorConta(Set<String> dadosParaSaldo, String periodoDe, String centroResultados) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// Opens a separate JDBC session for these statements and closes it in finally, apart
			// from realizaConsulta's wrapper.
			jdbc.openSession();
			
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
			Map<String, Double> saldoPorConta = new HashMap<String, Double>();
			Map<String, Double> saldoInicialPorConta = new HashMap<String, Double>();
			Map<String, Timestamp> referenciaPorConta = new HashMap<String, Timestamp>();
			
			Date dataDe = format.parse(periodoDe);
			Timestamp dataFim = new Timestamp(dataDe.getTime());
			
			// With no cost-centre filter, each listed triple is widened into the caller's set with
			// every cost centre that has a tcbsal row for its company and account up to dataFim.
			// The loop walks a copy because adding to dadosParaSaldo while iterating it directly
			// would throw ConcurrentModificationException.
			if(centroResultados.equals("")) {
				PreparedStatement pstmCentros = jdbc.getConnection().prepareStatement("select distinct codcencus from tcbsal where codemp = ? and codctactb = ? and referencia <= ?");
				for (String dados : new ArrayList<String>(dadosParaSaldo)) {
					String[] arrayDados = dados.split(",");
					pstmCentros.setString(1, arrayDados[0]);
					pstmCentros.setString(2, arrayDados[1]);
					pstmCentros.setTimestamp(3, dataFim);
					ResultSet rsetCentros = pstmCentros.executeQuery();
					while(rsetCentros.next()) {
						dadosParaSaldo.add(arrayDados[0] + "," + arrayDados[1] + "," + rsetCentros.getString("codcencus"));
					}
					rsetCentros.close();
				}
				pstmCentros.close();
			}
			
			// Rows come newest first and only the first is read, giving the latest snapshot at or
			// before the period start.
			String sqlQuerySaldo = "select referencia, saldoinicmes from tcbsal where codemp = ? and codctactb = ? and codcencus = ? "
									+ " AND referencia <= ? order by referencia desc";
			PreparedStatement pstmSaldo = jdbc.getConnection().prepareStatement(sqlQuerySaldo);
			ResultSet rsetSaldo = null;
			for (Iterator<String> it = dadosParaSaldo.iterator(); it.hasNext();) {
				// Clearing parameters and closing any earlier ResultSet let the one prepared
				// statement serve every triple.
				pstmSaldo.clearParameters();
				if(rsetSaldo != null) {
					rsetSaldo.close();
				}
				String dados = it.next();
				String[] arrayDados = dados.split(",");
				pstmSaldo.setString(1, arrayDados[0]);
				pstmSaldo.setString(2, arrayDados[1]);
				pstmSaldo.setString(3, arrayDados[2]);
				pstmSaldo.setTimestamp(4, dataFim);
				rsetSaldo = pstmSaldo.executeQuery();
				if(rsetSaldo.next()) {
					Double saldo = rsetSaldo.getDouble("saldoinicmes");
					Date referencia = rsetSaldo.getDate("referencia");
					Timestamp dataInicio = new Timestamp(referencia.getTime());
					saldoInicialPorConta.put(dados, saldo);
					referenciaPorConta.put(dados, dataInicio);
				} else {
					// With no snapshot the triple starts from 0.0 with a null reference, so
					// calculaSaldoConta later sums all its movements before dataFim.
					saldoInicialPorConta.put(dados, 0.0);
					referenciaPorConta.put(dados, null);
				}
				rsetSaldo.close();
			}
			pstmSaldo.close();
			
			for (Map.Entry<String, Double> entry : saldoInicialPorConta.entrySet()) {
				Timestamp dataInicio = referenciaPorConta.get(entry.getKey());
				Double saldo = entry.getValue();
				String[] arrayDados = entry.getKey().split(",");
				
				// A snapshot dated exactly at dataFim already holds the wanted balance, so nothing
				// is added; otherwise movements from its reference up to dataFim are added.
				// Example: saldoinicmes 1000.00 plus 300.00 of net movement gives 1300.00.
				if(dataInicio == null || !dataInicio.equals(dataFim)) {
					saldo += calculaSaldoConta(arrayDados[0], arrayDados[1], arrayDados[2], dataInicio, dataFim);
				}
				
				// Example: account 101 with centre 1 at 300.0 and centre 2 at -50.0 ends as 250.0.
				saldoPorConta.merge(arrayDados[1], saldo, Double::sum);
			}
			
			return saldoPorConta;
		} finally {
			// jdbc stays null if getting the facade or wrapper fails, so only an obtained wrapper
			// is closed.
			if(jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Returns the sum of 'D' entries minus the sum of 'R' entries with dtmov in [dataInicio,
	 * dataFim), dataFim excluded because the listing shows its entries, debit-positive as
	 * saldoinicmes. A null dataInicio means no lower bound. Example: D 500.00 and R 200.00 give 300.00.
	 */
	private Double calculaSaldoConta(String codEmp, String codConta, String codCenCus, Timestamp dataInicio, Timestamp dataFim) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// Each call opens and closes its own JDBC session, so calculaSaldoPorConta opens one
			// per triple that needs movements.
			jdbc.openSession();
			
			String sqlQueryCreditos = " and tiplanc = 'R'";
			String sqlQueryDebitos = " and tiplanc = 'D'";
			// dtmov < ? is always parameter 4 and the optional lower bound parameter 5; the
			// tiplanc filter is appended as a literal after them, so these indices hold for both
			// queries.
			String sqlQueryLancamentos = "select sum(vlrlanc) as valor from tcblan "
										+ " where codemp = ? and codctactb = ? and codcencus = ? and dtmov < ?";
			// A null dataInicio leaves the lower bound out, summing every earlier movement.
			if(dataInicio != null) {
				sqlQueryLancamentos += " and dtmov >= ?";
			}
			
			PreparedStatement pstmDebitos = jdbc.getConnection().prepareStatement(sqlQueryLancamentos + sqlQueryDebitos);
			pstmDebitos.setString(1, codEmp);
			pstmDebitos.setString(2, codConta);
			pstmDebitos.setString(3, codCenCus);
			pstmDebitos.setTimestamp(4, dataFim);
			if(dataInicio != null) {
				pstmDebitos.setTimestamp(5, dataInicio);
			}
			ResultSet rsetDebitos = pstmDebitos.executeQuery();
			Double debitos = 0.0;
			// SUM over no rows still returns one row holding SQL NULL, and getDouble maps NULL to
			// 0, so an empty range gives 0.0.
			if(rsetDebitos.next()) {
				debitos = rsetDebitos.getDouble("valor");
			}
			rsetDebitos.close();
			pstmDebitos.close();
			
			// Credits run the same query text with tiplanc 'R' and the same parameter layout.
			PreparedStatement pstmCreditos = jdbc.getConnection().prepareStatement(sqlQueryLancamentos + sqlQueryCreditos);
			pstmCreditos.setString(1, codEmp);
			pstmCreditos.setString(2, codConta);
			pstmCreditos.setString(3, codCenCus);
			pstmCreditos.setTimestamp(4, dataFim);
			if(dataInicio != null) {
				pstmCreditos.setTimestamp(5, dataInicio);
			}
			ResultSet rsetCreditos = pstmCreditos.executeQuery();
			Double creditos = 0.0;
			if(rsetCreditos.next()) {
				creditos = rsetCreditos.getDouble("valor");
			}
			rsetCreditos.close();
			pstmCreditos.close();
			
			return debitos - creditos;
		} finally {
			if(jdbc != null) {
				jdbc.closeSession();
			}
		}
	}
	

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}
	public void ejbActivate() throws EJBException, RemoteException {
	}
	public void ejbPassivate() throws EJBException, RemoteException {
	}
	public void ejbRemove() throws EJBException, RemoteException {
	}

}
