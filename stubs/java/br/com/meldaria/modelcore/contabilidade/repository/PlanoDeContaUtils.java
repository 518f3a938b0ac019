// Stand-in for the ERP host's PlanoDeContaUtils: companies and the hierarchy of the chart of accounts.
package br.com.meldaria.modelcore.contabilidade.repository;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

public class PlanoDeContaUtils {

	/** The accounting company (EmpresaContabilidade, TCBEMP) of the code, or null. */
	public DynamicVO getEmpresa(BigDecimal codEmp) throws Exception {
		return codEmp == null ? null : EntityFacadeFactory.getDWFFacade().findByPrimaryKeyOrNull("EmpresaContabilidade", codEmp);
	}

	/**
	 * CODCTACTB of the parent of an account whose CTACTB digits (dots removed) are given, in the
	 * chart of company codEmp: the levels of the mask are read from the left, trailing zero levels
	 * dropped, and the parent is the account with the levels before the last one. Null for a
	 * first-level account or when the parent is not in the chart.
	 */
	public BigDecimal getCodigoPlanoContaPai(int[] mascara, BigDecimal digitos, BigDecimal codEmp) throws Exception {
		List<BigInteger> niveis = niveis(mascara, digitos.toBigInteger().toString());
		if (niveis.size() < 2) {
			return null;
		}
		niveis.remove(niveis.size() - 1);
		FinderWrapper finder = new FinderWrapper("PlanoConta", "this.CODEMP = ?", new Object[] { codEmp });
		for (DynamicVO conta : EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder)) {
			String ctactb = conta.asString("CTACTB");
			if (ctactb == null) {
				continue;
			}
			List<BigInteger> outros = ctactb.contains(".") ? niveis(ctactb.split("\\.")) : niveis(mascara, ctactb.trim());
			if (niveis.equals(outros)) {
				return conta.asBigDecimal("CODCTACTB");
			}
		}
		return null;
	}

	private static List<BigInteger> niveis(int[] mascara, String digitos) {
		List<String> partes = new ArrayList<String>();
		int ini = 0;
		for (int i = 0; i < mascara.length && ini < digitos.length(); i++) {
			int fim = Math.min(ini + mascara[i], digitos.length());
			StringBuilder parte = new StringBuilder(digitos.substring(ini, fim));
			while (parte.length() < mascara[i]) {
				parte.append('0');
			}
			partes.add(parte.toString());
			ini = fim;
		}
		return niveis(partes.toArray(new String[0]));
	}

	private static List<BigInteger> niveis(String[] partes) {
		List<BigInteger> niveis = new ArrayList<BigInteger>();
		for (String parte : partes) {
			niveis.add(parte.trim().isEmpty() ? BigInteger.ZERO : new BigInteger(parte.trim()));
		}
		while (niveis.size() > 1 && niveis.get(niveis.size() - 1).signum() == 0) {
			niveis.remove(niveis.size() - 1);
		}
		return niveis;
	}

	public void throwLocalizedMGEModelException(String key, Class<?> anchor) throws MGEModelException {
		throw new MGEModelException(I18nServerSideBundle.getString(key, anchor));
	}

	public void throwLocalizedMGEModelException(String key, Class<?> anchor, Object[] args) throws MGEModelException {
		throw new MGEModelException(I18nServerSideBundle.getString(key, anchor, args));
	}
}
