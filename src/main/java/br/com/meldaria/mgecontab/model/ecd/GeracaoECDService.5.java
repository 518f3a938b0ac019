package br.com.meldaria.mgecontab.model.ecd;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeracaoECDService {

	private static final SimpleDateFormat FORMAT_DATE_DDMMYYYY = new SimpleDateFormat("ddMMyyyy");

	/**
	 * Holds the computed final balance of one I355 row and its debit/credit indicator.
	 */
	private class DadosAuxRegistros
	{
		private BigDecimal saldoFimMes;
		private String indDebitoCredito;
	}

	private GeracaoECDBean parametro;

	private NativeSql queRegI200;
	private NativeSql queRegI250;
	private NativeSql queTCBCRA;
	
	private ResultSet rs_queRegI012;
	private ResultSet rs_queRegI155;
	private ResultSet rs_queSaldoPeriodo;
	private ResultSet rs_queRegI200;
	private ResultSet rs_queRegI250;
	private ResultSet rs_queRegI355;
	private ResultSet rs_queResultado;
	private ResultSet rs_queTCBCRA;

	private Map<String, DetalheConfigRazaoAuxiliarBean> mapDadosConfigRazaoAuxiliar = new HashMap<String, DetalheConfigRazaoAuxiliarBean>();
	private List<String> listRegistros = new ArrayList<String>();
	private List<String> listValuesRecord = new ArrayList<String>();

	private void inserirRegistroI155(ResultSet rset) throws Exception
	{
		// A line is written only when at least one of opening balance, debits, credits or final
		// balance is non-zero. Null values count as zero.
		if( (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SALDOINICMES")).compareTo(BigDecimal.ZERO) != 0) || (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("DEBMES")).compareTo(BigDecimal.ZERO) != 0) ||
			(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CREDMES")).compareTo(BigDecimal.ZERO) != 0) || (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SALFIMMES")).compareTo(BigDecimal.ZERO) != 0) )
		{
			listValuesRecord.clear();
			
			listValuesRecord.add("I155");
			// Account and cost center come from rs_queRegI155, while the amounts come from rset.
			// rs_queRegI155 must therefore be on the row matching rset.
			listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI155.getString("CTACTB")).trim());
			listValuesRecord.add(("N".equals(empresaContabilidadeVO.asString("UTILCENCUS")) ? "" : StringUtils.getNullAsEmpty(rs_queRegI155.getString("CODCENCUS"))));
			// Amounts are written unsigned. The sign is carried by SITSALDOINI and SITSALDOFIM.
			listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SALDOINICMES"))));
			listValuesRecord.add(StringUtils.getNullAsEmpty(rset.getString("SITSALDOINI")));
			listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("DEBMES"))));
			listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CREDMES"))));
			listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SALFIMMES"))));
			listValuesRecord.add(StringUtils.getNullAsEmpty(rset.getString("SITSALDOFIM")));
		
			insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
			
			// qtdRegI155 is a field, so it keeps growing across calls until reset elsewhere.
			qtdRegI155 = qtdRegI155.add(BigDecimal.ONE);
		}
	}
	/**
	 * Método para inserir linha de registro I200 e I250
	 * 
	 * Registro I200
	 * 01 - REG
	 * 02 - NUM_LCTO
	 * 03 - DT_LCTO
	 * 04 - VL_LCTO
	 * 05 - IND_LCTO
	 *
	 * @param listRegistros
	 *            (a lista de registros contendo os registros solicitados pelo
	 *            usuário)
	 */
	private void gerarRegistroI200(List<String> listRegistros) throws Exception
	{
		BigDecimal qtdRegI200 = BigDecimal.ZERO;
		BigDecimal qtdRegI250 = BigDecimal.ZERO;

		try
		{
			queRegI200.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queRegI200.setNamedParameter("DTREFINI", dtRefInicial);
			queRegI200.setNamedParameter("DTREFFIM", dtRefFinal);
			queRegI200.setNamedParameter("DTMOVINI", parametro.getDtInicial());
			// The end date is extended to the end of its day, so movements on the last day are
			// included.
			queRegI200.setNamedParameter("DTMOVFIM", TimeUtils.getFinalPeriodo(parametro.getDtFinal(), TimeUtils.TipoPeriodo.DIA));
			queRegI200.setNamedParameter("CODCTARESULT", empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES"));
			rs_queRegI200 = queRegI200.executeQuery();
			while (rs_queRegI200.next())
			{
				BackgroundProcess.getInstance().isCanceledProcess();
				listValuesRecord.clear();
				// The identifier is CODEMP padded to 3 digits, then the 8 date digits, then
				// NUMLOTE padded to 8. When NUMLANC is non-zero, it is also appended padded to 10.
				// Example: CODEMP 1, NUMLOTE 42, NUMLANC 7 give "001" + date + "00000042" +
				// "0000000007", 29 characters. With NUMLANC 0 the identifier is 19 characters.
				String codIdentificacao = StringUtils.padl(BigDecimalUtil.getValueOrZero(rs_queRegI200.getBigDecimal("CODEMP")),3,'0');
				if (BigDecimalUtil.getValueOrZero(rs_queRegI200.getBigDecimal("NUMLANC")).compareTo(BigDecimal.ZERO) == 0)
				{
					codIdentificacao += FORMAT_DATE_DDMMYYYY.format(rs_queRegI200.getTimestamp("DTMOV"));
					codIdentificacao += StringUtils.padl(BigDecimalUtil.getValueOrZero(rs_queRegI200.getBigDecimal("NUMLOTE")),8,'0');
				}
				else
				{
					codIdentificacao += FORMAT_DATE_DDMMYYYY.format(rs_queRegI200.getTimestamp("DTMOV"));
					codIdentificacao += StringUtils.padl(BigDecimalUtil.getValueOrZero(rs_queRegI200.getBigDecimal("NUMLOTE")),8,'0');
					codIdentificacao += StringUtils.padl(BigDecimalUtil.getValueOrZero(rs_queRegI200.getBigDecimal("NUMLANC")),10,'0');
				}

				listValuesRecord.add("I200");
				listValuesRecord.add(codIdentificacao);
				listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(rs_queRegI200.getTimestamp("DTMOV")));
				listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rs_queRegI200.getBigDecimal("VLRLANC"))));
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI200.getString("INDLANCTO")));

				insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

				qtdRegI200 = qtdRegI200.add(BigDecimal.ONE);

				if (registroMarcado("I250", listRegistros)) // Verifica se
															// foi solicitado
															// ou não o registro
															// I250 para
															// processá-lo
				{
					// I250 reads the current rs_queRegI200 row for its parameters, so it must run
					// before next() moves the cursor. Its count adds up across all I200 rows.
					qtdRegI250 = qtdRegI250.add(gerarRegistroI250());
				}
			}

			totalizarRegistro(parametro.getFormaEscrituracao(), "I200", qtdRegI200);
			// The I250 total is written even when I250 was not requested, in which case its count
			// is zero.
			totalizarRegistro(parametro.getFormaEscrituracao(), "I250", qtdRegI250);
		}
		finally
		{
			// Closed even when an exception ends the loop early.
			JdbcUtils.closeResultSet(rs_queRegI200);
		}
	}
	/**
	 * Método para gerar o registro I250
	 * 
	 * Registro I250
	 * 01 - REG
	 * 02 - COD_CONTA
	 * 03 - COD_CCUS
	 * 04 - VL_DC
	 * 05 - IND_DC
	 * 06 - NUM_ARQ
	 * 07 - COD_HIST_PAD
	 * 08 - HIST
	 * 09 - COD_PART
	 */
	private BigDecimal gerarRegistroI250() throws Exception
	{
        BigDecimal qtdRegI250 = BigDecimal.ZERO;

		try
		{
			// Every parameter except the result account comes from the I200 row the caller is
			// positioned on.
			queRegI250.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(rs_queRegI200.getBigDecimal("CODEMP")));
			queRegI250.setNamedParameter("REFERENCIA", rs_queRegI200.getTimestamp("REFERENCIA"));
			queRegI250.setNamedParameter("DTMOV", rs_queRegI200.getTimestamp("DTMOV"));
			queRegI250.setNamedParameter("NUMLOTE", BigDecimalUtil.getValueOrZero(rs_queRegI200.getBigDecimal("NUMLOTE")));
			queRegI250.setNamedParameter("CODCTARESULT", empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES"));
			queRegI250.setNamedParameter("INDLANCTO", StringUtils.getNullAsEmpty(rs_queRegI200.getString("INDLANCTO")));
			queRegI250.setNamedParameter("NUMLANC", BigDecimalUtil.getValueOrZero(rs_queRegI200.getBigDecimal("NUMLANC")));
			rs_queRegI250 = queRegI250.executeQuery();
			while (rs_queRegI250.next())
			{
				BackgroundProcess.getInstance().isCanceledProcess();
				String cr = "";
				if (!"N".equals(empresaContabilidadeVO.asString("UTILCENCUS")))
				{
					// When cost centers are in use, the result closing account always gets cost
					// center "0", whatever the row holds.
					if (BigDecimalUtil.getValueOrZero(rs_queRegI250.getBigDecimal("CODCTACTB")).compareTo(empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES")) == 0)
					{
						cr = "0";
					}
					else
					{
						cr = StringUtils.getNullAsEmpty(rs_queRegI250.getString("CODCENCUS"));
					}
				}

				String historico = StringUtils.getNullAsEmpty(rs_queRegI250.getString("COMPLHIST")).trim();
				// Line breaks and tabs become spaces so the history stays within one record line.
				// The length cap is applied after this final trim.
				historico = historico.replaceAll("\r", " ");
				historico = historico.replaceAll("\n", " ");
				historico = historico.replaceAll("\t", " ").trim();
				if (historico.length() > 600)
				{
					historico = historico.substring(0, 600);
				}

				listValuesRecord.clear();

				listValuesRecord.add("I250");
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI250.getString("CTACTB")).trim());
				listValuesRecord.add(cr);
				listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rs_queRegI250.getBigDecimal("VLRLANC"))));
				// Any TIPLANC other than "D", including null, is written as "C".
				listValuesRecord.add(("D".equals(StringUtils.getNullAsEmpty(rs_queRegI250.getString("TIPLANC"))) ? "D" : "C"));
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI250.getString("NUMDOC")));
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI250.getString("CODHISTCTB")));
				listValuesRecord.add(historico);
				// COD_PART is always left empty.
				listValuesRecord.add("");

				insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

				qtdRegI250 = qtdRegI250.add(BigDecimal.ONE);
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rs_queRegI250);
		}
		
		return qtdRegI250;
	}
	
	private boolean existeSituacaoEspecial = false;
	private String keyAnterior;

	private DynamicVO empresaContabilidadeVO;
	
    private BigDecimal qtdRegI155 = BigDecimal.ZERO;
    private BigDecimal qtdRegI350 = BigDecimal.ZERO;
    private BigDecimal qtdRegI355 = BigDecimal.ZERO;
	private BigDecimal qtdRegI510 = BigDecimal.ZERO;
	private BigDecimal qtdRegI550 = BigDecimal.ZERO;
	private BigDecimal qtdRegI555 = BigDecimal.ZERO;
	
	private Timestamp dtRefInicial;
	private Timestamp dtRefFinal;
	
	/**
	 * Método para gerar o registro I350 e I355
	 * 
	 * Registro I350
	 * 01 - REG
	 * 02 - DT_RES
	 *   
	 * Registro I355
	 * 01 - REG
	 * 02 - COD_ CTA
	 * 03 - COD_ CCUS
	 * 04 - VL_ SLD_ FIN
	 * 05 - IND_ DC_ FIN
	 * 
	 * @param listRegistros (a lista de registros contendo os registros solicitados pelo usuário)
	 */
	private void gerarRegistroI350(List<String> listRegistros) throws Exception
	{
		// Counters are fields shared with the insert methods, so they are reset before each
		// generation.
		qtdRegI350 = BigDecimal.ZERO;
		qtdRegI355 = BigDecimal.ZERO;
		
		String tipoPeriodo = empresaContabilidadeVO.asString("TIPPERIODO");
		
		this.processarPeriodo(true, listRegistros, this.getPeriodo(tipoPeriodo));

		totalizarRegistro(parametro.getFormaEscrituracao(), "I350", qtdRegI350);
		// The I350 total is always written. The I355 total is written only when I355 was
		// requested.
		if (registroMarcado("I355", listRegistros)) // Verifica se foi
																// solicitado
																// ou não o
																// registro I355
																// para processa-lo
		{
			totalizarRegistro(parametro.getFormaEscrituracao(), "I355", qtdRegI355);
		}
	}

	private void inserirRegistroI350(Timestamp dtFim) throws Exception
	{
		listValuesRecord.clear();

		listValuesRecord.add("I350");
		listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(dtFim));

		insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

		qtdRegI350 = qtdRegI350.add(BigDecimal.ONE);
	}
	
	private NativeSql queRegI355, queSaldoPeriodo, queResultado;

	private void gerarRegistroI355(Timestamp dtInicio, Timestamp dtFinal) throws Exception
	{
		// Periods that don't overlap the requested range produce nothing. Without a special
		// situation, a period ending after the requested end is dropped entirely. With one, the
		// period is cut off at the requested end date.
		if ((TimeUtils.compareOnlyDates(dtInicio, parametro.getDtFinal()) > 0) || (TimeUtils.compareOnlyDates(dtFinal, parametro.getDtInicial()) < 0))
		{
			return;
		}
		
		Timestamp dtFim;
		
		if (!this.existeSituacaoEspecial)
		{
			if (TimeUtils.compareOnlyDates(dtFinal, parametro.getDtFinal()) > 0)
			{
				return;
			}
			
			dtFim = dtFinal;
		}
		else
		{
			if (TimeUtils.compareOnlyDates(dtFinal, parametro.getDtFinal()) > 0)
			{
				dtFim = parametro.getDtFinal();
			}
			else
			{
				dtFim = dtFinal;
			}
		}

		// The I350 line is written before any I355 row is read, so it appears even when every I355
		// row is filtered out below.
		inserirRegistroI350(dtFim);

		DadosAuxRegistros dadosAuxRegistros;

		try
		{
			// Only the range parameters of queSaldoPeriodo are set here. CODCTACTB and CODCENCUS
			// are set per row in processarQueRegI355, so these must be bound before the loop.
			queSaldoPeriodo.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queSaldoPeriodo.setNamedParameter("DTREFINI", dtRefInicial);
			queSaldoPeriodo.setNamedParameter("DTREFFIM", dtRefFinal);
			queSaldoPeriodo.setNamedParameter("DTMOVINI", parametro.getDtInicial());
			queSaldoPeriodo.setNamedParameter("DTMOVFIM", TimeUtils.getFinalPeriodo(parametro.getDtFinal(), TimeUtils.TipoPeriodo.DIA));
			
			queRegI355.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queRegI355.setNamedParameter("DTREFINI", dtInicio);
			queRegI355.setNamedParameter("DTREFFIM", dtFim);
			queRegI355.setNamedParameter("CODCTAZERAMENTO", empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES"));
			rs_queRegI355 = queRegI355.executeQuery();
			while (rs_queRegI355.next())
			{
				BackgroundProcess.getInstance().isCanceledProcess();
				dadosAuxRegistros = this.processarQueRegI355(dtInicio, dtFim);
								
				// eliminar todos os registros com saldo final zerado (exceto a conta de encerramento do resultado)
				if ((dadosAuxRegistros.saldoFimMes.compareTo(BigDecimal.ZERO) == 0) && // saldo zerado
						(BigDecimalUtil.getValueOrZero(rs_queRegI355.getBigDecimal("CODCTACTB")).compareTo(empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES")) != 0)) // conta de encerramento do resultado
					continue;
				
				listValuesRecord.clear();

				listValuesRecord.add("I355");
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI355.getString("CTACTB")).trim());
				// A null cost center is written as "0" here, not as an empty field.
				listValuesRecord.add(("N".equals(empresaContabilidadeVO.asString("UTILCENCUS")) ? "" : BigDecimalUtil.getValueOrZero(rs_queRegI355.getBigDecimal("CODCENCUS")).toString()));
				listValuesRecord.add(formatBigDecimalAbsValue(dadosAuxRegistros.saldoFimMes));
				listValuesRecord.add(dadosAuxRegistros.indDebitoCredito);

				insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

				qtdRegI355 = qtdRegI355.add(BigDecimal.ONE);
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rs_queRegI355);
		}
	}
	
	private DadosAuxRegistros processarQueRegI355(Timestamp dtInicio, Timestamp dtFim) throws Exception
	{
		DadosAuxRegistros dadosAuxRegistros = new DadosAuxRegistros();
				
		BigDecimal vlrSaldoIni = BigDecimalUtil.getValueOrZero(rs_queRegI355.getBigDecimal("SALDOINICMES"));
		BigDecimal vlrCredMes = BigDecimalUtil.getValueOrZero(rs_queRegI355.getBigDecimal("CREDMES"));
		BigDecimal vlrDebMes = BigDecimalUtil.getValueOrZero(rs_queRegI355.getBigDecimal("DEBMES"));
		
		BigDecimal vlrCredito = BigDecimal.ZERO;
		BigDecimal vlrDebito = BigDecimal.ZERO;
		
		try
		{
			// Balances are fetched again only when the requested range doesn't cover whole months,
			// meaning the start differs from dtRefInicial or the end is not the last day of its
			// month. If that query returns no row, the values already read from the I355 row are
			// kept.
			if ((TimeUtils.compareOnlyDates(parametro.getDtInicial(), dtRefInicial) != 0) || (TimeUtils.compareOnlyDates(parametro.getDtFinal(), TimeUtils.getFinalPeriodo(parametro.getDtFinal(), TimeUtils.TipoPeriodo.MES)) != 0))
			{
				queSaldoPeriodo.setNamedParameter("CODCTACTB", BigDecimalUtil.getValueOrZero(rs_queRegI355.getBigDecimal("CODCTACTB")));
				queSaldoPeriodo.setNamedParameter("CODCENCUS", BigDecimalUtil.getValueOrZero(rs_queRegI355.getBigDecimal("CODCENCUS")));
				rs_queSaldoPeriodo = queSaldoPeriodo.executeQuery();
				if (rs_queSaldoPeriodo.next())
				{
					vlrSaldoIni = BigDecimalUtil.getValueOrZero(rs_queSaldoPeriodo.getBigDecimal("SALDOINICMES"));
					vlrCredMes = BigDecimalUtil.getValueOrZero(rs_queSaldoPeriodo.getBigDecimal("CREDMES"));
					vlrDebMes = BigDecimalUtil.getValueOrZero(rs_queSaldoPeriodo.getBigDecimal("DEBMES"));
				}
			}
			
			if (BigDecimalUtil.getValueOrZero(rs_queRegI355.getBigDecimal("CODCTACTB")).compareTo(empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES")) == 0)
				dadosAuxRegistros.saldoFimMes = vlrCredMes.subtract(vlrDebMes);
			else
			{
				queResultado.setNamedParameter("CODEMP", parametro.getCodEmpresa());
				queResultado.setNamedParameter("DTREFINI", dtInicio);
				queResultado.setNamedParameter("DTREFFIM", dtFim);
				queResultado.setNamedParameter("DTMOVINI", parametro.getDtInicial());
				queResultado.setNamedParameter("DTMOVFIM", TimeUtils.getFinalPeriodo(parametro.getDtFinal(), TimeUtils.TipoPeriodo.DIA));
				queResultado.setNamedParameter("CODCTAZERAMENTO", empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES"));
				queResultado.setNamedParameter("CODCTACTB", BigDecimalUtil.getValueOrZero(rs_queRegI355.getBigDecimal("CODCTACTB")));
				queResultado.setNamedParameter("CODCENCUS", BigDecimalUtil.getValueOrZero(rs_queRegI355.getBigDecimal("CODCENCUS")));
				rs_queResultado = queResultado.executeQuery();
				
				while (rs_queResultado.next())
				{
					BackgroundProcess.getInstance().isCanceledProcess();
					if ("D".equals(StringUtils.getNullAsEmpty(rs_queResultado.getString("TIPLANC"))))
						vlrDebito = vlrDebito.add(BigDecimalUtil.getValueOrZero(rs_queResultado.getBigDecimal("VALOR")));
					else
						vlrCredito = vlrCredito.add(BigDecimalUtil.getValueOrZero(rs_queResultado.getBigDecimal("VALOR")));
				}
								
				// Final balance takes the opening balance, adds the month's debits and subtracts
				// its credits, after removing from each the amounts queResultado returned for this
				// account and cost center. Example: opening 1000, DEBMES 300, CREDMES 200,
				// queResultado debits 50 and credits 20 give 1000 + 250 - 180 = 1070.
				dadosAuxRegistros.saldoFimMes = vlrSaldoIni.add(vlrDebMes.subtract(vlrDebito)).subtract(vlrCredMes.subtract(vlrCredito));
			}
			
			// A zero balance gets "D". The amount is later written as an absolute value, so this
			// indicator is the only place the sign is kept.
			if (dadosAuxRegistros.saldoFimMes.compareTo(BigDecimal.ZERO) >= 0)
				dadosAuxRegistros.indDebitoCredito = "D";
			else
				dadosAuxRegistros.indDebitoCredito = "C";
		}
		finally
		{
			// Either result set may not have been opened on this call. rs_queSaldoPeriodo is
			// skipped for whole-month ranges, and rs_queResultado is skipped for the closing
			// account.
			JdbcUtils.closeResultSet(rs_queSaldoPeriodo);
			JdbcUtils.closeResultSet(rs_queResultado);
		}
		
		return dadosAuxRegistros;
	}

	/**
	 * Método para gerar o registro I500 e I510 (Razão Auxiliar).
	 * 
	 * @param listRegistros (a lista de registros contendo os registros solicitados pelo usuário)
	 */
	private void gerarRegistroI500(List<String> listRegistros) throws Exception
	{
		this.qtdRegI510 = BigDecimal.ZERO;
		this.qtdRegI550 = BigDecimal.ZERO;
		this.qtdRegI555 = BigDecimal.ZERO;
				
		// Map and previous key are reset so nothing carries over from an earlier auxiliary ledger.
		this.mapDadosConfigRazaoAuxiliar.clear();
		this.keyAnterior = "";

		try
		{
			// rs_queRegI012 must be positioned on the I012 row whose CODRAZAUX is being generated.
			queTCBCRA.setNamedParameter("CODRAZAUX", BigDecimalUtil.getValueOrZero(rs_queRegI012.getBigDecimal("CODRAZAUX")));
			rs_queTCBCRA = queTCBCRA.executeQuery();
			// Only the first configuration row is used. With no row, neither I500 nor I510 is
			// written.
			if (rs_queTCBCRA.next())
			{
				BackgroundProcess.getInstance().isCanceledProcess();
				
				this.inserirRegistroI500();

				if (registroMarcado("I510", listRegistros))
				{
					this.gerarRegistroI510(listRegistros);
					totalizarRegistro(parametro.getFormaEscrituracao(), "I510", qtdRegI510);
				}
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rs_queTCBCRA);
		}
	}

	private void inserirRegistroI500() throws Exception
	{
		listValuesRecord.clear();

		listValuesRecord.add("I500");
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queTCBCRA.getString("TAMFONTE")));

		insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
	}
}
