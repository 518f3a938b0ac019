/*
 * Builds a trial balance in the BALANCETE table for one company and date range. consolidaBalancete
 * runs one query that joins monthly opening balances from TCBSAL (UNION ALL) with ledger entries
 * from TCBLAN, and adds the rows into Result objects keyed by cost center, project and account. It
 * then inserts the accounts that pass the movement and balance filters, with data from TCBPLA.
 * Next it rolls totals up level by level from the deepest GRAU into parent accounts derived by
 * getSintetica. It can also build cost-center or project hierarchy rows marked CTACTB '***', and
 * it can add zero rows for accounts that had no activity. The statements are built once and run
 * again with new named parameters; in the hierarchy step some parameters are bound only once per
 * total row and reused across the inner walk.
 */
package br.com.meldaria.mgecontab.model.print.helpers.balanceteverificacao;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.mgecontab.model.services.RelatorioBalanceteSPBean;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.LinkedHashMap;

/***
 * Helper destinado a consolidação e tratamentos do Balancete
 *
 */
public class BalanceteHelper {

	/**
	 * Connection wrapper passed to every NativeSql built in consolidaBalancete. It is supplied by
	 * the caller and never replaced.
	 */
	private JdbcWrapper jdbc;
	
	/**Construtor
	 * @param jdbc
	 */
	public BalanceteHelper(JdbcWrapper jdbc){
		this.jdbc = jdbc;
	}
	
	/**
	 * Método responsável por preencher a tabela BALANCETE e totaliza os valores. 
	 * @param pm: Objeto com os dados passados pela tela.
	 */
	public void consolidaBalancete(RelatorioBalanceteSPBean.BalanceteParameters pm) throws Exception {
		// The six statements below are built step by step. quePlano, queInsereBalancete,
		// queTotaliza, queSint and updBalancete are set to reuse their statements because each one
		// runs once per account or total row.
		NativeSql queContas;
		NativeSql queInsereBalancete;
		NativeSql queTotaliza;
		NativeSql updBalancete;
		NativeSql queSint;
		NativeSql quePlano;

		// Stays null unless the result-account lookup finds a code above zero. In that case it
		// holds an extra filter that is appended only to the ledger half of the union.
		String ctaResult = null;
		String key;
		// Deepest GRAU among the inserted accounts. The roll-up loop starts from this level, so it
		// stays 0 and no roll-up happens when nothing is inserted.
		int maiorGrau = 0;
		int indiceDivisor;
		// Filled by ComercialUtils.divisoresGrau from the cost-center or project mask. Each
		// element truncates a numeric code down to its parent level in the hierarchy walk.
		long[] divGrau;
		
		String mascaraCentroResultado;
		String mascaraProjeto;
		boolean isPorCR;
		boolean ehDiaDiferenteDeUm;
		
		// BALANCETE is emptied here only when the dialect is 1. For other dialects, no rows are
		// deleted by this method.
		if (jdbc.getDialect() == 1) {
			NativeSql sqlLimparTabela = new NativeSql(jdbc);
			sqlLimparTabela.appendSql(" DELETE BALANCETE ");
			sqlLimparTabela.executeUpdate();
		}

		// Limmitadores de contas e centros de resultados
		queContas = new NativeSql(jdbc);

		// The filter text is built once and appended to both halves of the union, so the two
		// halves share the same parameter names and values. It is written with the SAL alias and
		// rewritten to LAN for the ledger half.
		StringBuffer whereCenCus = new StringBuffer();
		if (!StringUtils.isEmpty(pm.getCodCenCusIni())) {
			whereCenCus.append(" AND SAL.CODCENCUS >= :CODCENCUSINI ");
			queContas.setNamedParameter("CODCENCUSINI", pm.getCodCenCusIni());
		}
		if (!StringUtils.isEmpty(pm.getCodCenCusFim())) {
			whereCenCus.append(" AND SAL.CODCENCUS <= :CODCENCUSFIM ");
			queContas.setNamedParameter("CODCENCUSFIM", pm.getCodCenCusFim());
		}
		if (!StringUtils.isEmpty(pm.getCodProjIni())) {
			whereCenCus.append(" AND SAL.CODPROJ >= :CODPROJINI ");
			queContas.setNamedParameter("CODPROJINI", pm.getCodProjIni());
		}
		if (!StringUtils.isEmpty(pm.getCodProjFim())) {
			whereCenCus.append(" AND SAL.CODPROJ <= :CODPROJFIM ");
			queContas.setNamedParameter("CODPROJFIM", pm.getCodProjFim());
		}

		// These conditions refer to PLA, so TCBPLA is added to FROM, and joined on CODCTACTB, only
		// when this buffer is not empty.
		StringBuffer whereCtaCtb = new StringBuffer();
		if (!StringUtils.isEmpty(pm.getCtaCtbIni())) {
			whereCtaCtb.append(" AND PLA.CTACTB >= :CTACTBINI ");
			queContas.setNamedParameter("CTACTBINI", pm.getCtaCtbIni());
		}
		if (!StringUtils.isEmpty(pm.getCtaCtbFim())) {
			whereCtaCtb.append(" AND PLA.CTACTB <= :CTACTBFIM ");
			queContas.setNamedParameter("CTACTBFIM", pm.getCtaCtbFim());
		}

		// Se houver apuração de resultados. Desprezar apuração de Resultados
		if (pm.isDesprezarZeramentoContasResultado() && !"0".equals(StringUtils.getNullAsEmpty(pm.getPesqCtaRes()))) {
			// Excludes the account pm.getCodCtaCtbPla() from both the balance half and the ledger
			// half, because the condition is part of whereCtaCtb.
			whereCtaCtb.append(" AND PLA.CODCTACTB  <> :CODCTACTB");
			queContas.setNamedParameter("CODCTACTB", pm.getCodCtaCtbPla());

			// Finds the highest active, non-zero CODCTACTB whose CTACTB equals pm.getPesqCtaRes()
			// in the chart-of-accounts company. Entries whose counterpart is that account are
			// dropped later.
			NativeSql queTCBPLA = new NativeSql(jdbc);

			queTCBPLA.appendSql("SELECT MAX(CODCTACTB) ");
			queTCBPLA.appendSql(" FROM TCBPLA");
			queTCBPLA.appendSql(" WHERE CODEMP = :CODEMPPLACTA");
			queTCBPLA.appendSql(" AND ATIVA = 'S' ");
			queTCBPLA.appendSql(" AND CODCTACTB <> 0 ");
			queTCBPLA.appendSql(" AND CTACTB = :CTACTB");

			queTCBPLA.setNamedParameter("CODEMPPLACTA", pm.getCodEmpPlanoContas());
			queTCBPLA.setNamedParameter("CTACTB", pm.getPesqCtaRes());

			ResultSet rset;
			rset = queTCBPLA.executeQuery();
			// If there is no row, MAX returns SQL NULL, which getInt reads as 0, so no counterpart
			// filter is added. Entries with a null CODCONPAR are still kept when the filter is
			// added.
			if (rset.next() && rset.getInt(1) > 0) {
				ctaResult = " AND (LAN.CODCONPAR IS NULL OR LAN.CODCONPAR <> :MAXCODCTACTB ) ";
				queContas.setNamedParameter("MAXCODCTACTB", rset.getBigDecimal(1));
			}

			rset.close();
		}

		/*
		 * Indica se a data inicial não é o primeiro dia do mês (com ou sem
		 * saldo anterior zerado)
		 */
		ehDiaDiferenteDeUm = TimeUtils.getDayOfMonth(pm.getDtIni()) != 1;

		// The opening-balance SELECT is built only when a zeroed previous balance is not
		// requested. Without it, saldo stays zero and only ledger rows are read.
		if (!pm.isImprimeSaldoAnteriorZerado()) {
			queContas.appendSql(" SELECT ");

			// When results are not split by cost center, a constant 0.00 is used, so all rows of
			// an account share one key and one Result.
			if (pm.isQuebrarCR()) {
				queContas.appendSql(" SAL.CODCENCUS ");
			} else {
				queContas.appendSql(" 0.00 as CODCENCUS ");
			}
			if (pm.isQuebrarProj()) {
				queContas.appendSql(" ,NVL(SAL.CODPROJ,0) AS CODPROJ ");
			} else {
				queContas.appendSql(" ,0.00 as CODPROJ ");
			}

			queContas.appendSql(" , SAL.CODCTACTB ");
			queContas.appendSql(" , SUM(SAL.SALDOINICMES) AS VALOR ");
			// TIPLANC 'S' tells the accumulation loop to assign VALOR to saldo instead of adding
			// it to a debit or credit field.
			queContas.appendSql(" , 'S' AS TIPLANC ");
			queContas.appendSql(" , 'S' AS TIPO ");

			// In mid-month mode, REFERENCIA is returned as DTMOV. This keeps the column count
			// equal to the ledger half, which is required by UNION ALL.
			if (ehDiaDiferenteDeUm) {
				queContas.appendSql(" , SAL.REFERENCIA AS DTMOV ");
			}

			queContas.appendSql(" FROM TCBSAL SAL ");

			if (whereCtaCtb.length() > 0) {
				queContas.appendSql(", TCBPLA PLA ");
			}
			// Only the TCBSAL rows of the month that contains dtIni are used, so entries made
			// earlier in that month must come from the ledger half.
			queContas.appendSql(" WHERE SAL.REFERENCIA = :REFER1 ");
			queContas.appendSql(" AND SAL.CODEMP = :CODEMP ");

			if (whereCenCus.length() > 0) {
				queContas.appendSql(whereCenCus.toString());
			}

			if (whereCtaCtb.length() > 0) {
				queContas.appendSql(whereCtaCtb.toString());
				queContas.appendSql(" AND SAL.CODCTACTB = PLA.CODCTACTB ");
			}

			queContas.appendSql(" GROUP BY SAL.CODCTACTB ");

			if (pm.isQuebrarCR()) {
				queContas.appendSql(", SAL.CODCENCUS ");
			}
			if (pm.isQuebrarProj()) {
				queContas.appendSql(", SAL.CODPROJ ");
			}

			if (ehDiaDiferenteDeUm) {
				queContas.appendSql(", SAL.REFERENCIA");
			}

			// UNION ALL keeps balance and ledger rows apart even when they have equal values. The
			// TIPO column then tells them apart.
			queContas.appendSql(" UNION ALL ");
		}

		queContas.appendSql(" SELECT ");

		if (pm.isQuebrarCR()) {
			queContas.appendSql(" LAN.CODCENCUS ");
		} else {
			queContas.appendSql(" 0.00 as CODCENCUS ");
		}

		if (pm.isQuebrarProj()) {
			queContas.appendSql(" , NVL(LAN.CODPROJ,0)  AS CODPROJ ");
		} else {
			queContas.appendSql(" , 0.00 as CODPROJ ");
		}

		queContas.appendSql(" , LAN.CODCTACTB ");
		queContas.appendSql(" , SUM(LAN.VLRLANC) AS VALOR ");
		// TIPLANC comes from the entry itself. The loop treats 'D' as a debit and any other value
		// as a credit.
		queContas.appendSql(" , LAN.TIPLANC ");
		queContas.appendSql(" , 'L' AS TIPO");

		if (ehDiaDiferenteDeUm) {
			queContas.appendSql(" , LAN.DTMOV ");
		}

		queContas.appendSql(" FROM TCBLAN LAN ");

		if (whereCtaCtb.length() > 0) {
			queContas.appendSql(" , TCBPLA PLA ");
		}

		// When dtIni is not the 1st, entries are fetched from the start of the month to DATFIM.
		// For example, with dtIni on the 15th, entries from the 1st to the 14th later go to
		// debSaldo and credSaldo, and entries from the 15th onward go to debitos and creditos.
		if (ehDiaDiferenteDeUm) {
			queContas
					.appendSql(" WHERE ${user.name}.SNK_TRUNC_DATE(LAN.DTMOV, 'DD') BETWEEN :REFER1 AND :DATFIM ");
			queContas.appendSql(" AND REFERENCIA >= :REFER1 ");
		} else {
			queContas
					.appendSql(" WHERE ${user.name}.SNK_TRUNC_DATE(LAN.DTMOV, 'DD') BETWEEN :DATINI AND :DATFIM ");
		}

		queContas.appendSql(" AND LAN.CODEMP = :CODEMP ");

		if (whereCenCus.length() > 0) {
			// Reuses the cost-center and project filter on the ledger table by replacing the SAL
			// alias with LAN.
			queContas.appendSql(whereCenCus.toString().replaceAll("SAL.", "LAN."));
		}

		if (whereCtaCtb.length() > 0) {
			queContas.appendSql(whereCtaCtb.toString());
			queContas.appendSql(" AND LAN.CODCTACTB = PLA.CODCTACTB ");
		}

		if (ctaResult != null) {
			queContas.appendSql(ctaResult);
		}

		queContas.appendSql(" GROUP BY LAN.CODCTACTB ");

		if (pm.isQuebrarCR()) {
			queContas.appendSql(" , LAN.CODCENCUS ");
		}
		if (pm.isQuebrarProj()) {
			queContas.appendSql(" , NVL(LAN.CODPROJ,0) ");
		}

		queContas.appendSql(" , LAN.TIPLANC ");

		if (ehDiaDiferenteDeUm) {
			queContas.appendSql(" , LAN.DTMOV ");
		}

		// Orders the rows by cost center, project and account. The LinkedHashMap keeps this
		// first-seen order for the inserts.
		queContas.appendSql(" ORDER BY 1, 2, 3");
		queContas.setNamedParameter("CODEMP", pm.getCodEmp());

		// DATINI is bound only in first-of-month mode, because only that WHERE variant uses it.
		if (!ehDiaDiferenteDeUm) {
			queContas.setNamedParameter("DATINI", pm.getDtIni());
		}

		queContas.setNamedParameter("DATFIM", pm.getDtFim());
		// REFER1 is the start of the dtIni month. It selects the TCBSAL reference row and, in
		// mid-month mode, the lower date bound.
		queContas.setNamedParameter("REFER1", new Timestamp(TimeUtils.getMonthStart(pm.getDtIni().getTime())));

		ResultSet rsetQueContas = queContas.executeQuery();

		// Busca os dados do plano de contas da conta informada
		quePlano = new NativeSql(jdbc);
		quePlano.appendSql(" SELECT DESCRCTA, GRAU, CODCTACTB, CTACTB, ANALITICA ");
		quePlano.appendSql(" FROM TCBPLA ");
		quePlano.appendSql(" WHERE CODCTACTB = :CTARED");
		quePlano.setReuseStatements(true);

		// Insere agrupamneto por CC/conta dos lançamentos encontrados no
		// intervalo de datas
		queInsereBalancete = new NativeSql(jdbc);
		queInsereBalancete.appendSql(" INSERT INTO BALANCETE ");
		queInsereBalancete
				.appendSql(" ( CODCENCUS,CODPROJ,CTACTB, CTARED, DESCR, "
						+ " SALDO,  DEBSAL,  CRESAL,  DEBITOS,  CREDITOS,"
						+ "  GRAU,  MAE,  ANALITICA  ) ");
		queInsereBalancete
				.appendSql(" VALUES ( :CODCENCUS,  :CODPROJ,  :CTACTB,  :CTARED,  :DESCR,"
						+ " :SALDO, :DEBSAL, :CRESAL,  :DEBITOS,  :CREDITOS,"
						+ " :GRAU, :MAE, :ANALITICA) ");
		queInsereBalancete.setReuseStatements(true);

		// LinkedHashMap mantém a ordenação obtida no rsetQueContas
		LinkedHashMap<String, Result> mapResult = new LinkedHashMap<String, Result>();

		while (rsetQueContas.next()) {
			// Composite key made of the cost center, project and account values joined by hyphens.
			// All balance and ledger rows with the same three values add into one Result.
			key = rsetQueContas.getBigDecimal("CODCENCUS") + "-" + rsetQueContas.getBigDecimal("CODPROJ") + "-" + rsetQueContas.getBigDecimal("CODCTACTB");
			Result result = null;
			if (!mapResult.containsKey(key)) {
				result = new Result();
				result.codCenCus = rsetQueContas.getBigDecimal("CODCENCUS");
				result.codProj = rsetQueContas.getBigDecimal("CODPROJ");
				result.codCtaCtb = rsetQueContas.getBigDecimal("CODCTACTB");
				mapResult.put(key, result);
			} else {
				result = mapResult.get(key);
			}

			// A row counts toward the opening side if it is a balance row, or, in mid-month mode,
			// if it is an entry dated before dtIni.
			if ("S".equals(rsetQueContas.getString("TIPO")) || (ehDiaDiferenteDeUm && rsetQueContas.getTimestamp("DTMOV").compareTo(pm.getDtIni()) < 0)) {
				if ("S".equals(rsetQueContas.getString("TIPLANC"))) {
					// The balance row assigns saldo instead of adding to it. Per key there is one
					// such row, because of its GROUP BY.
					result.saldo = BigDecimalUtil.getRounded(rsetQueContas.getBigDecimal("VALOR"), 2);
				} else if ("D".equals(rsetQueContas.getString("TIPLANC"))) {
					result.debSaldo = result.debSaldo.add(BigDecimalUtil.getRounded(rsetQueContas.getBigDecimal("VALOR"), 2));
				} else {
					result.credSaldo = result.credSaldo.add(BigDecimalUtil.getRounded(rsetQueContas.getBigDecimal("VALOR"), 2));
				}
			} else {
				// Entries inside the period: 'D' adds to debitos, and every other TIPLANC adds to
				// creditos. Each amount is rounded to 2 decimals first.
				if ("D".equals(rsetQueContas.getString("TIPLANC"))) {
					result.debitos = result.debitos.add(BigDecimalUtil.getRounded(rsetQueContas.getBigDecimal("VALOR"), 2));
				} else {
					result.creditos = result.creditos.add(BigDecimalUtil.getRounded(rsetQueContas.getBigDecimal("VALOR"), 2));
				}
			}
		}

		rsetQueContas.close();

		for (Result res : mapResult.values()) {
			
			// semSaldo tests whether the final balance saldo + debSaldo - credSaldo + debitos -
			// creditos is zero. For example, saldo 100, debitos 50 and creditos 150 give 0, so the
			// account has movement but a zero balance.
			boolean semMovimento = res.debitos.doubleValue() == 0 && res.creditos.doubleValue() == 0;
			boolean semSaldo = res.saldo.add(res.debSaldo).subtract(res.credSaldo).add(res.debitos).subtract(res.creditos).signum() == 0;
			
			// By default, an account is inserted when it has both movement and a non-zero balance.
			// The three pm options each add one of the other combinations.
			boolean podeIncluir = !semMovimento && !semSaldo;
			podeIncluir = podeIncluir || (pm.isComMovSalZero() && !semMovimento && semSaldo);
			podeIncluir = podeIncluir || (pm.isSemMovSalZero() && semMovimento && semSaldo);
			podeIncluir = podeIncluir || (pm.isSemMovSalDifZero() && semMovimento && !semSaldo);
			
			if(podeIncluir){
	
				quePlano.setNamedParameter("CTARED", res.codCtaCtb);
				ResultSet rsetPlano = quePlano.executeQuery();
	
				BigDecimal grau = BigDecimal.ZERO;
				BigDecimal ctaRed = BigDecimal.ZERO;
				String ctaCtb = null;
				String descrCta = null;
				String analitica = null;
				String contaSintetica = null;
	
				// If the account is missing from TCBPLA, the row is still inserted, with GRAU and
				// CTARED set to 0 and null text fields.
				if (rsetPlano.next()) {
					// MAE is CTACTB cut at its last dot. For example, "1.1.02" gives "1.1", which
					// links the row to its parent for the roll-up.
					contaSintetica = getSintetica(rsetPlano.getString("CTACTB"));
	
					grau = rsetPlano.getBigDecimal("GRAU");
					ctaCtb = rsetPlano.getString("CTACTB");
					ctaRed = rsetPlano.getBigDecimal("CODCTACTB");
					descrCta = rsetPlano.getString("DESCRCTA");
					analitica = rsetPlano.getString("ANALITICA");
				}
	
				rsetPlano.close();
	
				queInsereBalancete.setNamedParameter("CODCENCUS",res.codCenCus);
				queInsereBalancete.setNamedParameter("CODPROJ", res.codProj);
				queInsereBalancete.setNamedParameter("GRAU", grau);
				queInsereBalancete.setNamedParameter("CTACTB", ctaCtb);
				queInsereBalancete.setNamedParameter("CTARED", ctaRed);
				// The description is cut to 40 characters before it is stored.
				queInsereBalancete.setNamedParameter("DESCR",StringUtils.left(descrCta, 40));
				queInsereBalancete.setNamedParameter("ANALITICA", analitica);
				queInsereBalancete.setNamedParameter("MAE", contaSintetica);
				queInsereBalancete.setNamedParameter("SALDO", res.saldo);
				queInsereBalancete.setNamedParameter("DEBSAL", res.debSaldo);
				queInsereBalancete.setNamedParameter("CRESAL", res.credSaldo);
				queInsereBalancete.setNamedParameter("DEBITOS", res.debitos);
				queInsereBalancete.setNamedParameter("CREDITOS", res.creditos);
				queInsereBalancete.executeUpdate();
	
				// Assinala o maior grau encontrado
				if (grau.intValue() > maiorGrau) {
					maiorGrau = grau.intValue();
				}
			}
		}

		// Realiza a totalização por código centro de resultado/conta/grau
		queTotaliza = new NativeSql(jdbc);
		// For one GRAU, sums the BALANCETE rows per cost center, project and parent code. Each
		// result row is the total that one parent must receive.
		queTotaliza.appendSql(" SELECT CODCENCUS, CODPROJ, MAE,"
				+ " SUM(SALDO) AS SALDO, SUM(DEBSAL) AS DEBSAL, SUM(CRESAL) AS CRESAL,"
				+ " SUM(DEBITOS) AS DEBITOS, SUM(CREDITOS) AS CREDITOS ");
		queTotaliza.appendSql(" FROM BALANCETE ");
		queTotaliza.appendSql(" WHERE GRAU = :GRAU ");
		queTotaliza.appendSql(" GROUP BY CODCENCUS, CODPROJ, MAE ");
		queTotaliza.appendSql(" ORDER BY 1, 2, 3 ");
		queTotaliza.setReuseStatements(true);

		/*
		 * Identifica todas as informações conta sintéticas das quais serão
		 * gerados informações para o balancete
		 */
		queSint = new NativeSql(jdbc);

		// Among the synthetic accounts whose CTACTB starts with MAE, the first row by ascending
		// GRAU is used as the parent.
		queSint.appendSql(" SELECT  DESCRCTA, CODCTACTB, GRAU, ANALITICA ");
		queSint.appendSql(" FROM TCBPLA ");
		queSint.appendSql(" WHERE CTACTB like concatStr(:SINTET,'%') AND CODEMP = :CODEMPPLACTA AND ANALITICA = 'N'");
		queSint.appendSql(" ORDER BY GRAU");
		queSint.setReuseStatements(true);

		// Adds amounts onto an existing row that has the same account code, cost center and
		// project. executeUpdate reports whether any row matched.
		updBalancete = new NativeSql(jdbc);
		updBalancete.appendSql(" UPDATE BALANCETE ");
		updBalancete.appendSql(" SET ");
		updBalancete.appendSql(" SALDO = SALDO + :SALDO, ");
		updBalancete.appendSql(" DEBSAL = DEBSAL+ :DEBSAL, ");
		updBalancete.appendSql(" CRESAL = CRESAL + :CRESAL, ");
		updBalancete.appendSql(" DEBITOS = DEBITOS + :DEBITOS, ");
		updBalancete.appendSql(" CREDITOS = CREDITOS + :CREDITOS ");
		updBalancete.appendSql(" WHERE CTARED = :CTARED ");
		updBalancete.appendSql(" AND CODCENCUS = :CODCENCUS ");
		updBalancete.appendSql(" AND CODPROJ = :CODPROJ  ");
		updBalancete.setReuseStatements(true);

		// Runs from the deepest level down to 2, so a parent already holds its children's totals
		// before its own level is summed. For example, with maiorGrau 3, the first pass adds
		// level-3 sums into level-2 parents, and the next pass adds the new level-2 sums into
		// level-1 parents.
		for (int grau = maiorGrau; grau > 1; grau--) {

			queTotaliza.setNamedParameter("GRAU", grau);

			ResultSet rsetTotaliza;
			rsetTotaliza = queTotaliza.executeQuery();

			while (rsetTotaliza.next()) {
				// NO proximo grau acima (grau--) atualizara as contas maes do
				// grau
				// atual
				queSint.setNamedParameter("SINTET", rsetTotaliza.getString("MAE"));
				queSint.setNamedParameter("CODEMPPLACTA", pm.getCodEmpPlanoContas());

				BigDecimal codCtaCtbSint = BigDecimal.ZERO;
				BigDecimal grauSint = BigDecimal.ZERO;
				BigDecimal ctaRed = BigDecimal.ZERO;
				String descrCta = null;
				String analitica = null;
				String contaSintetica = null;
				
				// Quando ocorrer lancamentos de valores referenciados por contas
				// sintetcas sem recurrencia nas contas analíticas
				
				ResultSet rsSint = queSint.executeQuery();
				// If no synthetic account matches, CTARED and GRAU stay 0. The update then targets
				// code 0, and the insert stores GRAU 0.
				if (rsSint.next()) {
					codCtaCtbSint = rsSint.getBigDecimal("CODCTACTB");
					// The parent's own MAE is MAE cut at its last dot, so the inserted parent can
					// take part in the next pass.
					contaSintetica = getSintetica(rsetTotaliza.getString("MAE"));

					grauSint = rsSint.getBigDecimal("GRAU");
					ctaRed = rsSint.getBigDecimal("CODCTACTB");
					descrCta = rsSint.getString("DESCRCTA");
					analitica = rsSint.getString("ANALITICA");
				}
				rsSint.close();

				updBalancete.setNamedParameter("SALDO", rsetTotaliza.getBigDecimal("SALDO"));
				updBalancete.setNamedParameter("DEBSAL", rsetTotaliza.getBigDecimal("DEBSAL"));
				updBalancete.setNamedParameter("CRESAL", rsetTotaliza.getBigDecimal("CRESAL"));
				updBalancete.setNamedParameter("DEBITOS", rsetTotaliza.getBigDecimal("DEBITOS"));
				updBalancete.setNamedParameter("CREDITOS", rsetTotaliza.getBigDecimal("CREDITOS"));
				updBalancete.setNamedParameter("CTARED", codCtaCtbSint);
				updBalancete.setNamedParameter("CODCENCUS", rsetTotaliza.getBigDecimal("CODCENCUS"));
				updBalancete.setNamedParameter("CODPROJ", rsetTotaliza.getBigDecimal("CODPROJ"));

				boolean hasUpdate = updBalancete.executeUpdate();

				// No parent row exists yet for this cost center and project, so one is created
				// that holds exactly this total.
				if (!hasUpdate) {
					queInsereBalancete.setNamedParameter("CODCENCUS", rsetTotaliza.getBigDecimal("CODCENCUS"));
					queInsereBalancete.setNamedParameter("CODPROJ", rsetTotaliza.getBigDecimal("CODPROJ"));
					queInsereBalancete.setNamedParameter("GRAU", grauSint);
					queInsereBalancete.setNamedParameter("CTACTB", rsetTotaliza.getString("MAE"));
					queInsereBalancete.setNamedParameter("CTARED", ctaRed);
					queInsereBalancete.setNamedParameter("DESCR", StringUtils.left(descrCta, 40));
					queInsereBalancete.setNamedParameter("ANALITICA", analitica);
					queInsereBalancete.setNamedParameter("MAE", contaSintetica);
					queInsereBalancete.setNamedParameter("SALDO", rsetTotaliza.getBigDecimal("SALDO"));
					queInsereBalancete.setNamedParameter("DEBSAL", rsetTotaliza.getBigDecimal("DEBSAL"));
					queInsereBalancete.setNamedParameter("CRESAL", rsetTotaliza.getBigDecimal("CRESAL"));
					queInsereBalancete.setNamedParameter("DEBITOS", rsetTotaliza.getBigDecimal("DEBITOS"));
					queInsereBalancete.setNamedParameter("CREDITOS", rsetTotaliza.getBigDecimal("CREDITOS"));
					queInsereBalancete.executeUpdate();
				}
			}

			rsetTotaliza.close();
		}

		/*
		 * Insere as informações correspondentes às contas globalizadoras
		 * (Centro de Resultado ou Projetos) através de consultas específicas do
		 * que existe na tabela balancete acionando as respectivas opções de
		 * hierarquia
		 */

		if (pm.isHierCRSemContas() || pm.isHierProjSemContas()
				|| pm.isCombHierCRConta() || pm.isCombHierProjConta()
				|| pm.isQuebraProjCombCRConta()|| pm.isQuebraCRCombProjConta()) {

			// Hierarchy mode uses cost centers when one of the three CR options is set. Otherwise
			// it uses projects, with the matching mask and entity.
			isPorCR = pm.isHierCRSemContas() || pm.isCombHierCRConta()
					|| pm.isQuebraProjCombCRConta();
			divGrau = new long[5];

			mascaraCentroResultado = (String) MGECoreParameter.getParameter("mge.mascara.centro.resultado");
			mascaraProjeto = (String) MGECoreParameter.getParameter("mge.mascara.projeto");

			/*
			 * Preparando uma instrução a ser utilizada para atualizar o balanço
			 * passado para as contas sintéticas desse centro
			 */

			if (isPorCR) {
				ComercialUtils.divisoresGrau(mascaraCentroResultado, divGrau);
			} else {
				ComercialUtils.divisoresGrau(mascaraProjeto, divGrau);
			}

			// Rewrites the update's WHERE so that it matches hierarchy rows with CTACTB '***' by
			// cost center and project, instead of matching by account code. The update now uses
			// the same parameters as before except CTARED.
			StringUtils.replaceString("CTARED = :CTARED", "CTACTB = '***'",updBalancete.getSqlBuf(), true);

			// Realiza a totalização por código centro de resultado/conta da
			// conta 1
			// (mais acima que ocorre nas contas contábis)
			NativeSql queTotalizaCod = new NativeSql(jdbc);
			// Sums the level-1 account rows, which already hold the rolled-up totals, per cost
			// center. The branches below change the columns and the grouping for the project
			// modes.
			queTotalizaCod.appendSql(" SELECT CODCENCUS, 0 AS CODPROJ ");
			queTotalizaCod.appendSql(" , SUM(SALDO) AS SALDO ");
			queTotalizaCod.appendSql(" , SUM(DEBSAL) AS DEBSAL ");
			queTotalizaCod.appendSql(" , SUM(CRESAL) AS CRESAL ");
			queTotalizaCod.appendSql(" , SUM(DEBITOS) AS DEBITOS ");
			queTotalizaCod.appendSql(" , SUM(CREDITOS) AS CREDITOS ");
			queTotalizaCod.appendSql(" FROM BALANCETE ");
			queTotalizaCod.appendSql(" WHERE GRAU = 1 ");
			queTotalizaCod.appendSql(" GROUP BY CODCENCUS ");
			queTotalizaCod.appendSql(" ORDER BY 1, 2 ");

			if (pm.isCombHierProjConta() || pm.isHierProjSemContas()) {
				StringUtils.replaceString("SELECT CODCENCUS, 0 AS CODPROJ","SELECT 0 AS CODCENCUS, CODPROJ", queTotalizaCod.getSqlBuf());
				StringUtils.replaceString("BY CODCENCUS", "BY CODPROJ",queTotalizaCod.getSqlBuf());
			} else if (pm.isQuebraCRCombProjConta()) {
				StringUtils.replaceString("SELECT CODCENCUS, 0 AS CODPROJ","SELECT CODCENCUS, CODPROJ", queTotalizaCod.getSqlBuf());
				StringUtils.replaceString("BY CODCENCUS", "BY CODCENCUS, CODPROJ",queTotalizaCod.getSqlBuf());
			} else if (pm.isQuebraProjCombCRConta()) {
				// Columns are read by name, so swapping their order here changes only the ORDER
				// BY.
				StringUtils.replaceString("SELECT CODCENCUS, 0 AS CODPROJ","SELECT CODPROJ, CODCENCUS",queTotalizaCod.getSqlBuf());
				StringUtils.replaceString("BY CODCENCUS", "BY CODPROJ, CODCENCUS",queTotalizaCod.getSqlBuf());
			}

			ResultSet rsetTotalizaCod = queTotalizaCod.executeQuery();

			String codigoMascarado = null;

			while (rsetTotalizaCod.next()) {
				BigDecimal codCenCus_Proj = null;

				if (isPorCR) {
					codCenCus_Proj = rsetTotalizaCod.getBigDecimal("CODCENCUS");

					// Code 0 becomes "0", which has no dot, so it is processed once. Any other
					// code is formatted with the cost-center mask.
					codigoMascarado = codCenCus_Proj.intValue() == 0 ? "0"
							: MGEUtils.applyMask(
									BuilderHierarqUtil
											.buildMascara(mascaraCentroResultado),
									codCenCus_Proj.toString(), true);
					// The project value is bound once per total row and stays set for every update
					// and insert in the inner walk.
					updBalancete.setNamedParameter("CODPROJ", rsetTotalizaCod.getBigDecimal("CODPROJ"));
					queInsereBalancete.setNamedParameter("CODPROJ", rsetTotalizaCod.getBigDecimal("CODPROJ"));

				} else {

					codCenCus_Proj = rsetTotalizaCod.getBigDecimal("CODPROJ");

					codigoMascarado = codCenCus_Proj.intValue() == 0 ? "0"
							: MGEUtils.applyMask(
									BuilderHierarqUtil
											.buildMascara(mascaraProjeto),
									codCenCus_Proj.toString(), true);

					updBalancete.setNamedParameter("CODCENCUS", rsetTotalizaCod.getBigDecimal("CODCENCUS"));
					queInsereBalancete.setNamedParameter("CODCENCUS", rsetTotalizaCod.getBigDecimal("CODCENCUS"));
				}

				// Index of the divisor for the code's deepest level: the number of mask segments
				// minus 1.
				indiceDivisor = getQuantidadeGrau(codigoMascarado) - 1;

				// Each pass adds the totals to the '***' row of the current code, or inserts that
				// row, and then moves up one level. The loop ends when getSintetica finds no dot
				// and returns "".
				while (!StringUtils.isEmpty(codigoMascarado)) {
					if (isPorCR) {
						updBalancete.setNamedParameter("CODCENCUS", codCenCus_Proj);
					} else {
						updBalancete.setNamedParameter("CODPROJ", codCenCus_Proj);
					}

					updBalancete.setNamedParameter("SALDO", rsetTotalizaCod.getBigDecimal("SALDO"));
					updBalancete.setNamedParameter("DEBSAL", rsetTotalizaCod.getBigDecimal("DEBSAL"));
					updBalancete.setNamedParameter("CRESAL", rsetTotalizaCod.getBigDecimal("CRESAL"));
					updBalancete.setNamedParameter("DEBITOS", rsetTotalizaCod.getBigDecimal("DEBITOS"));
					updBalancete.setNamedParameter("CREDITOS", rsetTotalizaCod.getBigDecimal("CREDITOS"));

					boolean hasUpdate = updBalancete.executeUpdate();

					if (!hasUpdate) {
						if (isPorCR) {
							// The GRAU, description and ANALITICO flag come from the cost-center
							// record. A GRAU of 0 is stored as 1.
							JapeWrapper japeCenCus = JapeFactory.dao("CentroResultado");
							DynamicVO cenCusVO = japeCenCus.findByPK(new Object[] { codCenCus_Proj });
							if (cenCusVO.asInt("GRAU") == 0) {
								queInsereBalancete.setNamedParameter("GRAU",BigDecimal.ONE);
							} else {
								queInsereBalancete.setNamedParameter("GRAU", cenCusVO.asBigDecimal("GRAU"));
							}
							queInsereBalancete.setNamedParameter("CODCENCUS", codCenCus_Proj);
							queInsereBalancete.setNamedParameter("DESCR",StringUtils.left(cenCusVO.asString("DESCRCENCUS"), 40));
							queInsereBalancete.setNamedParameter("ANALITICA", cenCusVO.asString("ANALITICO"));
						} else {
							JapeWrapper japePrj = JapeFactory.dao("Projeto");
							DynamicVO projVO = japePrj.findByPK(new Object[] { codCenCus_Proj });
							if (projVO.asInt("GRAU") == 0) {
								queInsereBalancete.setNamedParameter("GRAU",BigDecimal.ONE);
							} else {
								queInsereBalancete.setNamedParameter("GRAU",projVO.asBigDecimal("GRAU"));
							}
							queInsereBalancete.setNamedParameter("CODPROJ", codCenCus_Proj);
							queInsereBalancete.setNamedParameter("DESCR", StringUtils.left(projVO.asString("ABREVIATURA"), 40));
							queInsereBalancete.setNamedParameter("ANALITICA",projVO.asString("ANALITICO"));
						}

						// '***' with CTARED 0 marks a hierarchy row. This is the key that the
						// rewritten update looks for.
						queInsereBalancete.setNamedParameter("CTACTB", "***");
						queInsereBalancete.setNamedParameter("CTARED",BigDecimal.ZERO);

						// The parent's masked code is stored as MAE and is also used as the code
						// for the next pass.
						codigoMascarado = getSintetica(codigoMascarado);

						queInsereBalancete.setNamedParameter("MAE", codigoMascarado);
						queInsereBalancete.setNamedParameter("SALDO",rsetTotalizaCod.getBigDecimal("SALDO"));
						queInsereBalancete.setNamedParameter("DEBSAL",rsetTotalizaCod.getBigDecimal("DEBSAL"));
						queInsereBalancete.setNamedParameter("CRESAL",rsetTotalizaCod.getBigDecimal("CRESAL"));
						queInsereBalancete.setNamedParameter("DEBITOS",rsetTotalizaCod.getBigDecimal("DEBITOS"));
						queInsereBalancete.setNamedParameter("CREDITOS",rsetTotalizaCod.getBigDecimal("CREDITOS"));
						queInsereBalancete.executeUpdate();
					} else {
						codigoMascarado = getSintetica(codigoMascarado);
					}

					// Integer division drops the lower digits. For example, with a divisor of
					// 1000, code 1002003 becomes 1002000, which is the parent code for the next
					// update.
					codCenCus_Proj = BigDecimal.valueOf((codCenCus_Proj.intValue() / divGrau[indiceDivisor]) * divGrau[indiceDivisor]);
					indiceDivisor--;
				}
			}
		}

		// Adds zero-valued rows, under cost center 0 and project 0, for plan accounts that have no
		// row in BALANCETE.
		if (pm.isSemMovSalZero()) {
			NativeSql queCtaPla;

			queCtaPla = new NativeSql(jdbc);

			queCtaPla.appendSql(" SELECT PLA.CTACTB, ");
			queCtaPla.appendSql(" \tPLA.CODCTACTB,  ");
			queCtaPla.appendSql(" \tPLA.DESCRCTA,  ");
			queCtaPla.appendSql(" \tPLA.GRAU, ");
			queCtaPla.appendSql(" \tPLA.ANALITICA ");
			queCtaPla.appendSql(" FROM TCBPLA PLA ");
			queCtaPla.appendSql(" WHERE PLA.CODEMP = :CODEMPPLACTA ");
			queCtaPla.appendSql(" AND PLA.CODCTACTB <> 0 ");
			// Reuses the account filter text, so its parameters must be bound again on this
			// statement, including the excluded CODCTACTB under the same condition that added it.
			if (whereCtaCtb.length() > 0) {
								
				queCtaPla.appendSql(whereCtaCtb.toString());
				if (!StringUtils.isEmpty(pm.getCtaCtbIni())) {
					queCtaPla.setNamedParameter("CTACTBINI", pm.getCtaCtbIni());
				}
				if (!StringUtils.isEmpty(pm.getCtaCtbFim())) {
					queCtaPla.setNamedParameter("CTACTBFIM", pm.getCtaCtbFim());
				}
				
				// Se houver apuração de resultados. Desprezar apuração de Resultados
				if (pm.isDesprezarZeramentoContasResultado() && !"0".equals(StringUtils.getNullAsEmpty(pm.getPesqCtaRes()))) {
					queCtaPla.setNamedParameter("CODCTACTB", pm.getCodCtaCtbPla());					
				}
			}

			// The check is on CTARED only, so an account already present under any cost center or
			// project is skipped.
			queCtaPla.appendSql(" AND NOT EXISTS (SELECT BAL.CTARED FROM BALANCETE BAL WHERE PLA.CODCTACTB = BAL.CTARED) ");

			queCtaPla.setNamedParameter("CODEMPPLACTA", pm.getCodEmpPlanoContas());

			ResultSet rsetQueCtaPla = queCtaPla.executeQuery();

			while (rsetQueCtaPla.next()) {
				queInsereBalancete.setNamedParameter("CODCENCUS", BigDecimal.ZERO);
				queInsereBalancete.setNamedParameter("CODPROJ", BigDecimal.ZERO);
				queInsereBalancete.setNamedParameter("GRAU", rsetQueCtaPla.getBigDecimal("GRAU"));
				queInsereBalancete.setNamedParameter("CTACTB", rsetQueCtaPla.getString("CTACTB"));
				queInsereBalancete.setNamedParameter("CTARED", rsetQueCtaPla.getBigDecimal("CODCTACTB"));
				queInsereBalancete.setNamedParameter("DESCR", StringUtils.left(rsetQueCtaPla.getString("DESCRCTA"), 40));
				queInsereBalancete.setNamedParameter("ANALITICA", rsetQueCtaPla.getString("ANALITICA"));
				queInsereBalancete.setNamedParameter("MAE",	getSintetica(rsetQueCtaPla.getString("CTACTB")));
				queInsereBalancete.setNamedParameter("SALDO", BigDecimal.ZERO);
				queInsereBalancete.setNamedParameter("DEBSAL", BigDecimal.ZERO);
				queInsereBalancete.setNamedParameter("CRESAL", BigDecimal.ZERO);
				queInsereBalancete.setNamedParameter("DEBITOS", BigDecimal.ZERO);
				queInsereBalancete.setNamedParameter("CREDITOS", BigDecimal.ZERO);
				queInsereBalancete.executeUpdate();
			}
		}
	}
	
	/**
	 * Counts the segments of a masked code, stopping at a dot that is followed by a space. For
	 * example, "1.02.003" gives 3 and "1.02. " gives 2.
	 */
	private static int getQuantidadeGrau(String conta) {
		int result = 1;
		char[] contaChars = conta.toCharArray();

		for (int i = 0; i <= contaChars.length - 1; i++) {
			if (contaChars[i] == '.') {
				if (contaChars[i + 1] == ' ') {
					return result;
				}

				result++;
			}
		}

		return result;
	}
	
	/**
	 * Returns the text before the last dot, which is the parent code. For example, "1.1.02" gives
	 * "1.1"; a code with no dot, or with its only dot at the start, gives "".
	 */
	private static String getSintetica(String maskedValue) {
		int i = 0;

		char[] mascaraChar = maskedValue.toCharArray();

		for (int idx = mascaraChar.length - 1; idx >= 0; idx--) {
			if (mascaraChar[idx] == '.') {
				i = idx + 1;
				break;
			}
		}

		if (i > 0) {
			return maskedValue.substring(0, i - 1);
		}

		return "";
	}
	
	/**
	 * Accumulator for one cost center, project and account key. saldo holds the month's opening
	 * balance, debSaldo and credSaldo hold entries before dtIni, and debitos and creditos hold
	 * entries inside the period.
	 */
	static class Result {
		BigDecimal saldo = BigDecimal.ZERO;
		BigDecimal debSaldo = BigDecimal.ZERO;
		BigDecimal credSaldo = BigDecimal.ZERO;
		BigDecimal debitos = BigDecimal.ZERO;
		BigDecimal creditos = BigDecimal.ZERO;
		/**
		 * Identity values, copied from the first row seen for the key.
		 */
		BigDecimal codCtaCtb;
		BigDecimal codCenCus;
		BigDecimal codProj;

	}

}
