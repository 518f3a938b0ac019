package br.com.meldaria.mgecontab.model.ecd;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecontab.model.ecd.sql.LoaderECD;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Classe com os métodos para a geração do arquivo temporário da ECD.
 */
public class GeracaoECDService {

	private JdbcWrapper jdbc;
	private GeracaoECDBean parametro;
	private NativeSql queRegJ150;
	private NativeSql queSaldoJ150;
	private NativeSql queSaldoJ150Ant;
	private NativeSql queContas;
	private NativeSql queResultJ150;
	private NativeSql queRegJ200;
	private NativeSql queRegJ210;
	private NativeSql queRegJ210P;

	/**
	 * These result sets are fields because the helper methods read the current row of
	 * rs_queRegJ150 and of the saldo queries. Those cursors must stay on the row being processed
	 * until inserirRegistroJ150 returns.
	 */
	private ResultSet rs_queRegJ150;
	private ResultSet rs_queSaldoJ150;
	private ResultSet rs_queSaldoJ150Ant;
	private ResultSet rs_queContas;
	private ResultSet rs_queResultJ150;
	private ResultSet rs_queRegJ200;

	private List<String> listValuesRecord = new ArrayList<String>();
	private DynamicVO empresaContabilidadeVO;

	private class DadosAuxRegistros {
		private BigDecimal saldoFimMes;
		private String indDebitoCredito;
	}

	private void gerarRegistroJ150(Timestamp dtIni, Timestamp dtFim) throws Exception {
		Timestamp dtIniMes = TimeUtils.getInicioPeriodo(dtIni, TimeUtils.TipoPeriodo.MES);
		int qtdMeses = getQtdMeses(dtIni, dtFim);

		// The previous window has the same number of months as the current one and ends at the end
		// of the day before dtIniMes. For a 3-month period starting in month M, it runs from the
		// start of month M-3 to the last day of month M-1.
		Timestamp dtFimAnt = TimeUtils
				.getFinalPeriodo(new Timestamp(TimeUtils.add(dtIniMes.getTime(), -1, Calendar.DAY_OF_MONTH)), TimeUtils.TipoPeriodo.DIA);
		Timestamp dtIniAnt = TimeUtils.getInicioPeriodo(new Timestamp(TimeUtils.add(dtFimAnt.getTime(), (qtdMeses - 1) * -1, Calendar.MONTH)),
				TimeUtils.TipoPeriodo.MES);

		try {
			queRegJ150.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
			rs_queRegJ150 = queRegJ150.executeQuery();

			queSaldoJ150 = new NativeSql(jdbc);
			// Both saldo queries run once per account row with only CODDMT changing, so their
			// statements are reused.
			queSaldoJ150.setReuseStatements(true);
			queSaldoJ150Ant = new NativeSql(jdbc);
			queSaldoJ150Ant.setReuseStatements(true);

			boolean queSaldoJ150AntUsaDtMov = false;
			// A period that starts on the first day of a month and ends on the last day of a month
			// uses queSaldoJ150.sql, filtered only by reference months. Any other period uses
			// queSaldoJ150P.sql, which is also bounded by movement dates. The flag records which
			// of the two was loaded, so processarQueSaldoJ150Ant can choose the matching DTMOVFIM.
			if ((TimeUtils.compareOnlyDates(dtIni, dtIniMes) == 0)
					&& (TimeUtils.compareOnlyDates(dtFim, TimeUtils.getFinalPeriodo(dtFim, TimeUtils.TipoPeriodo.MES)) == 0)) {
				queSaldoJ150.loadSql(LoaderECD.class,"queSaldoJ150.sql");
				queSaldoJ150Ant.loadSql(LoaderECD.class,"queSaldoJ150.sql");
				queSaldoJ150.setNamedParameter("CODEMP", parametro.getCodEmpresa());
				queSaldoJ150.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
				queSaldoJ150.setNamedParameter("DTREFINI", dtIniMes);
				queSaldoJ150.setNamedParameter("DTREFFIM", TimeUtils.getInicioPeriodo(dtFim, TimeUtils.TipoPeriodo.MES));
				queSaldoJ150Ant.setNamedParameter("CODEMP", parametro.getCodEmpresa());
				queSaldoJ150Ant.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
				queSaldoJ150Ant.setNamedParameter("DTREFINI", dtIniAnt);
				queSaldoJ150Ant.setNamedParameter("DTREFFIM", dtFimAnt);
			} else {
				queSaldoJ150.loadSql(LoaderECD.class,"queSaldoJ150P.sql");
				queSaldoJ150Ant.loadSql(LoaderECD.class,"queSaldoJ150P.sql");
				queSaldoJ150.setNamedParameter("DTMOVINI", dtIni);
				queSaldoJ150.setNamedParameter("DTMOVFIM", TimeUtils.getFinalPeriodo(dtFim, TimeUtils.TipoPeriodo.DIA));
				queSaldoJ150.setNamedParameter("CODEMP", parametro.getCodEmpresa());
				queSaldoJ150.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
				queSaldoJ150.setNamedParameter("DTREFINI", dtIniMes);
				queSaldoJ150.setNamedParameter("DTREFFIM", TimeUtils.getInicioPeriodo(dtFim, TimeUtils.TipoPeriodo.MES));
				queSaldoJ150Ant.setNamedParameter("DTMOVINI", dtIniAnt);
				queSaldoJ150Ant.setNamedParameter("DTMOVFIM", dtFimAnt);
				queSaldoJ150Ant.setNamedParameter("CODEMP", parametro.getCodEmpresa());
				queSaldoJ150Ant.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
				queSaldoJ150Ant.setNamedParameter("DTREFINI", dtIniAnt);
				queSaldoJ150Ant.setNamedParameter("DTREFFIM", dtFimAnt);
				queSaldoJ150AntUsaDtMov = true;
			}
			BigDecimal qtdRegJ150 = BigDecimal.ZERO;
			BigDecimal valor = BigDecimal.ZERO;
			BigDecimal vlrAcumulado = BigDecimal.ZERO;
			BigDecimal vlrAcumuladoAnt = BigDecimal.ZERO;
			BigDecimal vlrSaldoFinal = BigDecimal.ZERO;
			String ind_dc = "";
			String indicadorSituacao = "";

			// Row order matters. A row whose SITUACAO is not "A" reports the sums built from the
			// analytic rows read before it. vlrAcumulado and vlrAcumuladoAnt are never reset, so
			// each such row gets the running total of every earlier analytic row.
			while (rs_queRegJ150.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				if ("A".equals(rs_queRegJ150.getString("SITUACAO"))) {
					try {
						// A null CODDMT is sent as an empty string. Values are trimmed so they
						// match the code written in the record.
						queSaldoJ150.setNamedParameter("CODDMT", StringUtils.getNullAsEmpty(rs_queRegJ150.getString("CODDMT")).trim());
						rs_queSaldoJ150 = queSaldoJ150.executeQuery();

						if (rs_queSaldoJ150.next()) {
							DadosAuxRegistros dadosAuxRegistros = processarQueSaldoJ150(dtIniMes,
									TimeUtils.getInicioPeriodo(dtFim, TimeUtils.TipoPeriodo.MES));
							valor = dadosAuxRegistros.saldoFimMes.abs();

							if ("S".equals(rs_queRegJ150.getString("ANALITICO"))) {
								// The accumulator holds the negated balance. So at the total row a
								// negative accumulator means a positive balance and gives "N",
								// which matches the non-analytic rule below.
								vlrAcumulado = vlrAcumulado.add(dadosAuxRegistros.saldoFimMes.multiply(BigDecimal.valueOf(-1)));
								if (dadosAuxRegistros.saldoFimMes.compareTo(BigDecimal.ZERO) >= 0) {
									ind_dc = "D";
								} else {
									ind_dc = "R";
								}
							} else {
								if (dadosAuxRegistros.saldoFimMes.compareTo(BigDecimal.ZERO) >= 0) {
									ind_dc = "N";
								} else {
									ind_dc = "P";
								}
							}
						}

					} finally {
						JdbcUtils.closeResultSet(rs_queSaldoJ150);
					}

					// When dtIni is not the first day of its month, the previous balance is forced
					// to zero with situation "D", and the previous-window query is not run.
					if (!(TimeUtils.compareOnlyDates(dtIni, dtIniMes) == 0)) {
						vlrSaldoFinal = BigDecimal.ZERO;
						indicadorSituacao = "D";
					} else {
						try {
							queSaldoJ150Ant.setNamedParameter("CODDMT", StringUtils.getNullAsEmpty(rs_queRegJ150.getString("CODDMT")).trim());
							rs_queSaldoJ150Ant = queSaldoJ150Ant.executeQuery();

							if (rs_queSaldoJ150Ant.next()) {
								DadosAuxRegistros dadosAuxRegistros = processarQueSaldoJ150Ant(dtIniAnt, dtFimAnt, queSaldoJ150AntUsaDtMov);
								vlrSaldoFinal = dadosAuxRegistros.saldoFimMes.abs();

								if ("S".equals(rs_queRegJ150.getString("ANALITICO"))) {
									vlrAcumuladoAnt = vlrAcumuladoAnt.add(dadosAuxRegistros.saldoFimMes.multiply(BigDecimal.valueOf(-1)));
									if (dadosAuxRegistros.saldoFimMes.compareTo(BigDecimal.ZERO) >= 0) {
										indicadorSituacao = "D";
									} else {
										indicadorSituacao = "R";
									}
								} else {
									if (dadosAuxRegistros.saldoFimMes.compareTo(BigDecimal.ZERO) >= 0) {
										indicadorSituacao = "N";
									} else {
										indicadorSituacao = "P";
									}
								}
							}

						} finally {
							JdbcUtils.closeResultSet(rs_queSaldoJ150Ant);
						}
					}
				} else {
					valor = vlrAcumulado.abs();

					if (vlrAcumulado.compareTo(BigDecimal.ZERO) < 0) {
						ind_dc = "N";
					} else {
						ind_dc = "P";
					}

					if (vlrAcumuladoAnt.compareTo(BigDecimal.ZERO) < 0) {
						indicadorSituacao = "N";
					} else {
						indicadorSituacao = "P";
					}

					vlrSaldoFinal = vlrAcumuladoAnt.abs();
				}
				// Rows skipped here do not count toward qtdRegJ150, so the J150 total matches the
				// lines actually written.
				if (parametro.isGerarJ100J150J200SomenteComSaldo() && (valor.compareTo(BigDecimal.ZERO) == 0) && (vlrSaldoFinal.compareTo(BigDecimal.ZERO) == 0)) {
					continue;
				}
				inserirRegistroJ150(valor, vlrSaldoFinal, ind_dc, indicadorSituacao);
				qtdRegJ150 = qtdRegJ150.add(BigDecimal.ONE);
			}
			// The J150 count is recorded only after every row has been written.
			totalizarRegistro(parametro.getFormaEscrituracao(), "J150", qtdRegJ150);
		} finally {
			JdbcUtils.closeResultSet(rs_queRegJ150);
		}
	}

	private DadosAuxRegistros processarQueSaldoJ150(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		DadosAuxRegistros dadosAuxRegistros = new DadosAuxRegistros();

		BigDecimal vlrSaldoIni = BigDecimalUtil.getValueOrZero(rs_queSaldoJ150.getBigDecimal("SALDOINICMES"));
		BigDecimal vlrCredMes = BigDecimalUtil.getValueOrZero(rs_queSaldoJ150.getBigDecimal("CREDMES"));
		BigDecimal vlrDebMes = BigDecimalUtil.getValueOrZero(rs_queSaldoJ150.getBigDecimal("DEBMES"));

		BigDecimal vlrDebito = BigDecimal.ZERO;
		BigDecimal vlrCredito = BigDecimal.ZERO;

		try {
			queContas.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
			queContas.setNamedParameter("CODDMT", StringUtils.getNullAsEmpty(rs_queRegJ150.getString("CODDMT")).trim());
			rs_queContas = queContas.executeQuery();

			while (rs_queContas.next()) {
				try {

					queResultJ150.setNamedParameter("CODEMP", parametro.getCodEmpresa());
					queResultJ150.setNamedParameter("DTREFINI", dtInicio);
					queResultJ150.setNamedParameter("DTREFFIM", dtFim);
					queResultJ150.setNamedParameter("DTMOVINI", parametro.getDtInicial());
					// The movement range comes from the whole generation period in parametro, not
					// from the arguments. The arguments only bound the reference months.
					queResultJ150.setNamedParameter("DTMOVFIM", TimeUtils.getFinalPeriodo(parametro.getDtFinal(), TimeUtils.TipoPeriodo.DIA));
					queResultJ150.setNamedParameter("CODCTAZERAMENTO", empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES"));
					queResultJ150.setNamedParameter("CODCTACTB", BigDecimalUtil.getValueOrZero(rs_queContas.getBigDecimal("CODCTACTB")));
					rs_queResultJ150 = queResultJ150.executeQuery();

					while (rs_queResultJ150.next()) {
						// Every TIPLANC other than "D", including null, is summed as a credit.
						if ("D".equals(StringUtils.getNullAsEmpty(rs_queResultJ150.getString("TIPLANC")))) {
							// Se for um debito
							vlrDebito = vlrDebito.add(BigDecimalUtil.getValueOrZero(rs_queResultJ150.getBigDecimal("VALOR")));
						} else {
							// Se for um credito
							vlrCredito = vlrCredito.add(BigDecimalUtil.getValueOrZero(rs_queResultJ150.getBigDecimal("VALOR")));
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rs_queResultJ150);
				}
			}
			// The month balance equals the opening balance plus debits minus credits, with the
			// movement found through queResultJ150 taken out of each side. With SALDOINICMES 100,
			// DEBMES 50, CREDMES 30 and query debits 10 and credits 5, the result is 100 + 40 - 25
			// = 115.
			dadosAuxRegistros.saldoFimMes = vlrSaldoIni.add(vlrDebMes.subtract(vlrDebito)).subtract((vlrCredMes.subtract(vlrCredito)));
		} finally {
			JdbcUtils.closeResultSet(rs_queContas);
		}

		return dadosAuxRegistros;
	}

	private DadosAuxRegistros processarQueSaldoJ150Ant(Timestamp dtInicio, Timestamp dtFim, boolean queSaldoJ150AntUsaDtMov) throws Exception {
		DadosAuxRegistros dadosAuxRegistros = new DadosAuxRegistros();

		BigDecimal vlrSaldoIni = BigDecimalUtil.getValueOrZero(rs_queSaldoJ150Ant.getBigDecimal("SALDOINICMES"));
		BigDecimal vlrCredMes = BigDecimalUtil.getValueOrZero(rs_queSaldoJ150Ant.getBigDecimal("CREDMES"));
		BigDecimal vlrDebMes = BigDecimalUtil.getValueOrZero(rs_queSaldoJ150Ant.getBigDecimal("DEBMES"));

		BigDecimal vlrDebito = BigDecimal.ZERO;
		BigDecimal vlrCredito = BigDecimal.ZERO;

		try {
			queContas.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
			queContas.setNamedParameter("CODDMT", StringUtils.getNullAsEmpty(rs_queRegJ150.getString("CODDMT")).trim());
			rs_queContas = queContas.executeQuery();

			while (rs_queContas.next()) {
				try {
					queResultJ150.setNamedParameter("CODEMP", parametro.getCodEmpresa());
					queResultJ150.setNamedParameter("DTREFINI", dtInicio);
					queResultJ150.setNamedParameter("DTREFFIM", dtFim);
					queResultJ150.setNamedParameter("DTMOVINI", dtInicio);
					if (queSaldoJ150AntUsaDtMov) {
						queResultJ150.setNamedParameter("DTMOVFIM", dtFim);
					} else {
						// With the full-month variant, movements run to the end of the day on the
						// last day of dtFim's month.
						queResultJ150.setNamedParameter("DTMOVFIM",
								TimeUtils.getFinalPeriodo(TimeUtils.getFinalPeriodo(dtFim, TimeUtils.TipoPeriodo.MES), TimeUtils.TipoPeriodo.DIA));
					}
					queResultJ150.setNamedParameter("CODCTAZERAMENTO", empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES"));
					queResultJ150.setNamedParameter("CODCTACTB", BigDecimalUtil.getValueOrZero(rs_queContas.getBigDecimal("CODCTACTB")));
					rs_queResultJ150 = queResultJ150.executeQuery();

					while (rs_queResultJ150.next()) {
						if ("D".equals(StringUtils.getNullAsEmpty(rs_queResultJ150.getString("TIPLANC")))) {
							// Se for um debito
							vlrDebito = vlrDebito.add(BigDecimalUtil.getValueOrZero(rs_queResultJ150.getBigDecimal("VALOR")));
						} else {
							// Se for um credito
							vlrCredito = vlrCredito.add(BigDecimalUtil.getValueOrZero(rs_queResultJ150.getBigDecimal("VALOR")));
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rs_queResultJ150);
				}
			}
			dadosAuxRegistros.saldoFimMes = vlrSaldoIni.add(vlrDebMes.subtract(vlrDebito)).subtract((vlrCredMes.subtract(vlrCredito)));
		} finally {
			JdbcUtils.closeResultSet(rs_queContas);
		}


		return dadosAuxRegistros;
	}

	private void inserirRegistroJ150(BigDecimal valor, BigDecimal vlrSaldoFinal, String ind_dc, String indicadorSituacao) throws Exception {
		// listValuesRecord is a shared buffer that is cleared for every record. The field order
		// below is the J150 layout order.
		listValuesRecord.clear();
		listValuesRecord.add("J150");
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ150.getString("CODDMT")).trim());
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ150.getString("GRAU")));
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ150.getString("DESCRDMT")).trim());
		listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(valor)));
		listValuesRecord.add(ind_dc);
		listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(vlrSaldoFinal)));
		listValuesRecord.add(indicadorSituacao);

		// Layout version 6 and later carries one more, empty, trailing field. A non-numeric
		// version makes parseInt throw.
		if (Integer.parseInt(parametro.getVersaoLayout()) >= 6)
			listValuesRecord.add("");

		insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
	}

	/**
	 * Procedimento para inserir os registros J200 no arquivo temporário.
	 * 
	 * @throws Exception
	 */
	private void gerarRegistroJ200() throws Exception {
		BigDecimal qtdRegJ200 = BigDecimal.ZERO;

		try {
			queRegJ200.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
			rs_queRegJ200 = queRegJ200.executeQuery();

			while (rs_queRegJ200.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				listValuesRecord.clear();
				listValuesRecord.add("J200");
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ200.getString("CODFATOCONTB")));
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ200.getString("DESCFATCONTB")));

				insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
				qtdRegJ200 = qtdRegJ200.add(BigDecimal.ONE);
			}
			// The J200 count equals the number of rows read, since no row is skipped.
			totalizarRegistro(parametro.getFormaEscrituracao(), "J200", qtdRegJ200);
		} finally {
			JdbcUtils.closeResultSet(rs_queRegJ200);
		}
	}

	/**
	 * Procedimento para inserir os registros J210 no arquivo temporário.
	 * 
	 * @throws Exception
	 */
	private void gerarRegistroJ210(Timestamp dtIni, Timestamp dtFim) throws Exception {
		// This uses the same whole-month test as J150. A partial period uses queRegJ210P, with
		// movements up to the end of the day of dtFim.
		if (TimeUtils.compareOnlyDates(dtIni, TimeUtils.getInicioPeriodo(dtIni, TimeUtils.TipoPeriodo.MES)) == 0
				&& TimeUtils.compareOnlyDates(dtFim, TimeUtils.getFinalPeriodo(dtFim, TimeUtils.TipoPeriodo.MES)) == 0) {
			inserirRegistroJ210(queRegJ210, dtIni, dtFim);
		} else {
			queRegJ210P.setNamedParameter("DTMOVINI", dtIni);
			queRegJ210P.setNamedParameter("DTMOVFIM", TimeUtils.getFinalPeriodo(dtFim, TimeUtils.TipoPeriodo.DIA));
			inserirRegistroJ210(queRegJ210P, dtIni, dtFim);
		}
	}

}
