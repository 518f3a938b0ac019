// Stand-in for the ERP host's CentralCertificacaoUtils: the access rules of the certification
// centre. A rule for an entity and user is the setting mgecontab.regra.<Entity>.<CODUSU>, the
// list of values (comma separated) the user may reach; with no rule the user reaches every value.
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;

public class CentralCertificacaoUtils {

	public static boolean verificarRegra(String entidade, BigDecimal valor, BigDecimal codUsu) {
		String regra = System.getProperty("mgecontab.regra." + entidade + "." + codUsu.toBigInteger());
		if (regra == null) {
			return true;
		}
		for (String permitido : regra.split(",")) {
			if (!permitido.trim().isEmpty() && new BigDecimal(permitido.trim()).compareTo(valor) == 0) {
				return true;
			}
		}
		return false;
	}
}
