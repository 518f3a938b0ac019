// Stand-in for the ERP host's MestreLoteUtils: the rules on accounting lots (MestreLote, TCBLOT).
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;

public class MestreLoteUtils {

	/** The lot number must be a whole number above zero, of a company that keeps accounts (TCBEMP). */
	public static void validaNumLote(DynamicVO loteVO, JdbcWrapper jdbc) throws Exception {
		BigDecimal numLote = loteVO.asBigDecimal("NUMLOTE");
		if (numLote == null || numLote.signum() <= 0 || numLote.stripTrailingZeros().scale() > 0) {
			throw new MGEModelException("Número de lote inválido: " + numLote + ". O lote deve ter número inteiro maior que zero.");
		}
		NativeSql sql = new NativeSql(jdbc);
		try {
			sql.appendSql("SELECT 1 FROM TCBEMP WHERE CODEMP = :CODEMP");
			sql.setNamedParameter("CODEMP", loteVO.asBigDecimal("CODEMP"));
			ResultSet rs = sql.executeQuery();
			if (!rs.next()) {
				throw new MGEModelException("Lote " + numLote + ": a empresa " + loteVO.asBigDecimal("CODEMP")
						+ " não está cadastrada na contabilidade.");
			}
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	/** A closed lot (SITUACAO F) can be neither changed nor emptied. */
	public static void validaEdicaoLote(DynamicVO loteVO, EntityFacade facade) throws Exception {
		if ("F".equals(loteVO.asString("SITUACAO"))) {
			String referencia = loteVO.asTimestamp("REFERENCIA") == null ? "" : new SimpleDateFormat("MM/yyyy").format(loteVO.asTimestamp("REFERENCIA"));
			throw new MGEModelException("O lote " + loteVO.asBigDecimal("NUMLOTE") + " da empresa " + loteVO.asBigDecimal("CODEMP")
					+ ", referência " + referencia + ", está fechado e não pode ser alterado. Reabra o lote antes.");
		}
	}
}
