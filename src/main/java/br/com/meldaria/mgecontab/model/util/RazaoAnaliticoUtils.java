/*
 * Turns ledger entry rows held as string maps into RazaoAnaliticoDto records, and formats amounts
 * and dates for a report using one pattern with comma decimals and dot grouping. Amounts are
 * printed without their sign; formatarValorRelatorio then adds a sign marker chosen by a type
 * code. Each database method opens a JapeSession and a JDBC session per call and closes both in
 * finally. One stores a company's last diary page, and another computes an account's opening
 * balance from TCBSAL snapshots plus TCBLAN entries, which CacheSaldoInicial memoizes. File
 * helpers create missing folders before writing bytes.
 */
package br.com.meldaria.mgecontab.model.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgecontab.model.dto.RazaoAnaliticoDto;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RazaoAnaliticoUtils {

	// DecimalFormat is not thread-safe and reports format at the same time, so this one is never
	// used to format: each call formats with its own copy (clone).
	private static final DecimalFormat FORMATADOR_MONETARIO;

	static {
		// The pattern always prints two decimals and groups digits by three, so with the symbols
		// set below 1234.5 prints as "1.234,50".
		FORMATADOR_MONETARIO = new DecimalFormat("#,###,##0.00");
		DecimalFormatSymbols simbolos = FORMATADOR_MONETARIO.getDecimalFormatSymbols();
		simbolos.setDecimalSeparator(',');
		simbolos.setGroupingSeparator('.');
		FORMATADOR_MONETARIO.setDecimalFormatSymbols(simbolos);
	}

	private static final String simboloCredito = "C";
	private static final String simboloDebito = "D";
	private static final String sinalNegativo = "-";

	/**
	 * Each row must hold the keys read below. dataLancamento must match yyyy-MM-dd HH:mm:ss or
	 * ParseException is thrown, and a missing or non-numeric simbValorNegativo makes new Integer
	 * throw. Output order follows the input list.
	 */
	public static ArrayList<RazaoAnaliticoDto> obterDto(List<Map<String,String>> lancamentos, Map<String, Double> saldoPorConta) throws ParseException
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		HashMap<Integer, BigDecimal> contaSaldoAtual = new HashMap();
		for(Map.Entry<String, Double> entry : saldoPorConta.entrySet())
		{
			// Keys must be integer strings. Values go through BigDecimal's double constructor, so
			// 0.1 keeps the double's binary expansion rather than exactly 0.1.
			contaSaldoAtual.put(new Integer(entry.getKey()), new BigDecimal(entry.getValue()));
		}
		ArrayList<RazaoAnaliticoDto> registros = new ArrayList<>();
		Iterator<Map<String,String>> iterator = lancamentos.iterator();
		while (iterator.hasNext())
		{
			Map<String,String> linha = iterator.next();
			RazaoAnaliticoDto registro = new RazaoAnaliticoDto();
			registro.setNomeEmpresa(linha.get("nome"));
			registro.setDataLancamento(format.parse(linha.get("dataLancamento")));
			registro.setContaReduzida(obterInt(linha.get("contaReduzida")));
			registro.setContaCompleta(linha.get("contaCompleta"));
			registro.setDescricaoConta(linha.get("descricao"));
			registro.setLote(obterInt(linha.get("numLote")));
			registro.setNumeroLancamento(obterInt(linha.get("numLanc")));
			registro.setNumeroDocumento(obterLong(linha.get("numDoc")));
			registro.setHistorico(linha.get("historico"));
			String tipoLancamento = linha.get("tipoLancamento");
			registro.setTipoSimbolo(new Integer(linha.get("simbValorNegativo")));
			BigDecimal saldo = null;
			// "R" fills only the credit column and "D" only the debit column, and any other code
			// leaves both empty. For R and D, valorLancamento must parse as a BigDecimal.
			if("R".equals(tipoLancamento)) {
				registro.setValorCredito(obterBigDecimal(linha.get("valorLancamento")));
			}
			else if("D".equals(tipoLancamento)){
				registro.setValorDebito(obterBigDecimal(linha.get("valorLancamento")));
			}

			contaSaldoAtual.put(registro.getContaReduzida(), saldo);
			registros.add(registro);
		}
		return registros;
	}

	/**
	 * Writes folha into ultpagdiario of company codemp. Any failure, including unboxing a null
	 * argument, is printed and swallowed, and the result is always an empty string.
	 */
	public static String informaUltimaFolha(Long folha, Long codigoEmpresa) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			PreparedStatement pstmUpdate = jdbc.getConnection().prepareStatement("update tcbemp set ultpagdiario = ? where codemp = ?");
			pstmUpdate.setLong(1,folha);
			pstmUpdate.setLong(2,codigoEmpresa);
			pstmUpdate.executeUpdate();
			pstmUpdate.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return "";
	}

	public static String formatarCreditoDebito(BigDecimal valor, Boolean brancoParaNuloOuZero)
	{
		// Null or under one cent counts as empty: true gives "" and false gives "0,00". Anything
		// else prints unsigned, so -1500 gives "1.500,00".
		if ((valor == null) || (valorIrrisorio(valor))) {
			if (brancoParaNuloOuZero) {
				return "";
			}
			return "0,00";
		}
		return formataValorMonetarioAbs(valor);
	}

	private static boolean valorIrrisorio(BigDecimal valor)
	{
		// compareTo returning -1 means strictly below 0.01, so 0.01 and -0.01 are not irrisório
		// while 0.0099 is.
		return valor.abs().compareTo(new BigDecimal("0.01")) == -1;
	}


	/**
	 * Values under one cent are first forced to zero so they take the non-negative branch. For
	 * -1234.5, tipo 1 gives "1.234,50-", 2 gives "-1.234,50", 3 gives "1.234,50D", 4 gives
	 * "(1.234,50)", 5 right-aligns the number to 14 characters inside parentheses, and any other
	 * tipo gives "INVÁLIDO". Non-negative values are plain except with tipo 3, which appends "C".
	 */
	public static String formatarValorRelatorio(BigDecimal valor, Integer tipo)
	{
		if (valor.abs().compareTo(new BigDecimal("0.01")) == -1) {
			valor = new BigDecimal("0.0");
		}
		String valorFormatado = null;
		if (valor.signum() > -1) {
			if (tipo.intValue() == 3) {
				valorFormatado = formataValorMonetarioAbs(valor).concat(simboloCredito);
			} else {
				valorFormatado = formataValorMonetarioAbs(valor);
			}
		} else {
			switch (tipo.intValue())
			{
				case 1:
					valorFormatado = formataValorMonetarioAbs(valor).concat(sinalNegativo);
					break;
				case 2:
					valorFormatado = sinalNegativo.concat(formataValorMonetarioAbs(valor));
					break;
				case 3:
					valorFormatado = formataValorMonetarioAbs(valor).concat(simboloDebito);
					break;
				case 4:
					valorFormatado = "(".concat(formataValorMonetarioAbs(valor)).concat(")");
					break;
				case 5:
					valorFormatado = String.format("(%14s)", formataValorMonetarioAbs(valor));
					break;
				default:
					valorFormatado = "INVÁLIDO";
			}
		}
		return valorFormatado;
	}

	/**
	 * null passes through as null; any other value must be a String holding an int, or the cast or
	 * parse throws.
	 */
	private static Integer obterInt(Object valor) {
		if (valor == null) {
			return null;
		}
		return Integer.parseInt((String) valor);
	}

	private static Long obterLong(Object valor) {
		if (valor == null) {
			return null;
		}
		return Long.parseLong((String)valor);
	}

	/**
	 * Unlike obterInt and obterLong there is no null check, so a null argument throws.
	 */
	private static BigDecimal obterBigDecimal(Object valor) {
		return new BigDecimal((String) valor);
	}

	private static Double obterDouble(Object valor) {
		return Double.parseDouble((String) valor);
	}


	public static String formataValorMonetarioAbs(BigDecimal valor)
	{
		// abs() drops the sign so that callers can add their own marker.
		return ((DecimalFormat) FORMATADOR_MONETARIO.clone()).format(valor.abs());
	}

	public static String formataValorMonetario(Double valor)
	{
		// Like formataValorMonetarioAbs but for Double, so it also prints the absolute value.
		return ((DecimalFormat) FORMATADOR_MONETARIO.clone()).format(Math.abs(valor.doubleValue()));
	}

	public static String formatarData(Date date, String mascara)
	{
		SimpleDateFormat formato = new SimpleDateFormat(mascara);
		return formato.format(date);
	}



	/**
	 * Returns a Calendar in the default time zone. On failure the message is printed and rethrown
	 * as IllegalArgumentException, with the ParseException as its cause.
	 */
	public static Calendar converterData(String data, String mascara)
	{
		Calendar calendario = Calendar.getInstance();
		SimpleDateFormat formato = new SimpleDateFormat(mascara);
		try
		{
			calendario.setTime(formato.parse(data));
		}
		catch (ParseException e)
		{
			String mensagemErro = "Erro ao converter data. Formato de data inválido.";
			System.out.println(mensagemErro);
			throw new IllegalArgumentException(mensagemErro, e);
		}
		return calendario;
	}

	// Tenta abrir o arquivo; se falhar, cria os diretórios ausentes e tenta de novo, com limite de tentativas
	public static FileOutputStream obterArquivoEscrita(String path)
			throws IOException
	{
		FileOutputStream fos = null;
		int limiteIter = 50;
		while (limiteIter > 0)
		{
			try
			{
				fos = new FileOutputStream(path);
			}
			catch (FileNotFoundException e)
			{
				File diretorio = new File(path).getParentFile();
				// mkdir creates one level only, hence the climb to the nearest ancestor it can
				// create. The outer loop then retries and works back down one level per pass.
				boolean criado = diretorio.mkdir();
				while ((!criado) && (limiteIter > 0))
				{
					diretorio = diretorio.getParentFile();
					criado = diretorio.mkdir();
					limiteIter--;
				}
				limiteIter--;
				continue;
			}
			break;
		}
		return fos;
	}

	/**
	 * Overwrites any existing file. Any failure, including a null stream from obterArquivoEscrita,
	 * surfaces as IOException with its message prefixed by "Error: ".
	 */
	public static void gerarArquivo(String caminho, byte[] conteudo) throws IOException
	{
		try
		{
			FileOutputStream out = obterArquivoEscrita(caminho);
			out.write(conteudo);
			out.close();
		}
		catch (Exception e)
		{
			throw new IOException("Error: " + e.getMessage(), e);
		}
	}

	/**
	 * Balance of codCtaCtb for codEmp just before dtIni, over cost centres crIni..crFim and
	 * projects projIni..projFim, with null bounds turned to 0. For each centre/project pair,
	 * SALDOINICMES from the latest TCBSAL snapshot at or before dtIni is added to the released
	 * TCBLAN entries from that snapshot up to, but excluding, dtIni, with R entries negated. For
	 * example, a snapshot of 1000 plus a D entry of 200 and an R entry of 50 gives 1150. Failures
	 * are rethrown as IllegalStateException.
	 */
	public static BigDecimal getSaldoInicial(BigDecimal codEmp, BigDecimal codCtaCtb, Timestamp dtIni, BigDecimal crIni, BigDecimal crFim, BigDecimal projIni, BigDecimal projFim) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		BigDecimal saldoInicial = BigDecimal.ZERO;

		try {
			crIni = BigDecimalUtil.getValueOrZero(crIni);
			crFim = BigDecimalUtil.getValueOrZero(crFim);
			projIni = BigDecimalUtil.getValueOrZero(projIni);
			projFim = BigDecimalUtil.getValueOrZero(projFim);

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql queTCBSAL = new NativeSql(jdbc);
			// With dialect 1 the columns are not wrapped in SUM, so one row per snapshot comes
			// back; otherwise the database sums them into one row. The loop below adds every row
			// either way.
			if (jdbc.getDialect() == 1) {
				queTCBSAL.appendSql("SELECT ( T1.SALDOINICMES ) AS SALDOINIC");
				queTCBSAL.appendSql(", (");
			} else {
				queTCBSAL.appendSql("SELECT SUM( /*ALTERADO NO FONTE*/ T1.SALDOINICMES ) AS SALDOINIC");
				queTCBSAL.appendSql(", SUM( /*ALTERADO NO FONTE*/");
			}

			queTCBSAL.appendSql("   (SELECT SUM(CASE WHEN LAN.TIPLANC = 'R' THEN LAN.VLRLANC * -1 ELSE LAN.VLRLANC END)");
			queTCBSAL.appendSql("        FROM TCBLAN LAN");
			queTCBSAL.appendSql("        WHERE LAN.CODCTACTB =  :CODCTACTB");
			queTCBSAL.appendSql("        AND LAN.CODEMP = :CODEMP");
			queTCBSAL.appendSql("        AND LAN.DTMOV >= T1.REFERENCIA");
			queTCBSAL.appendSql("        AND LAN.DTMOV < :DATA");
			queTCBSAL.appendSql("        AND LAN.LIBERADO = 'S'");
			queTCBSAL.appendSql("        AND LAN.CODCENCUS = T1.CODCENCUS");
			// An entry with a null CODPROJ is matched as project 0.
			queTCBSAL.appendSql("        AND CASE WHEN LAN.CODPROJ IS NULL THEN 0 ELSE LAN.CODPROJ END = T1.CODPROJ)");
			queTCBSAL.appendSql("       ) as MOVTO");

			queTCBSAL.appendSql(" FROM TCBSAL T1");
			queTCBSAL.appendSql(" WHERE T1.CODCTACTB = :CODCTACTB");
			queTCBSAL.appendSql(" AND T1.CODEMP = :CODEMP");
			queTCBSAL.appendSql(" AND T1.SALDOINICMES IS NOT NULL");
			queTCBSAL.appendSql(" AND nullValue(T1.CODCENCUS, 0) BETWEEN :CRINI AND :CRFIM");
			queTCBSAL.appendSql(" AND nullValue(T1.CODPROJ, 0) BETWEEN :PROJINI AND :PROJFIM");
			queTCBSAL.appendSql(" AND T1.REFERENCIA =");
			queTCBSAL.appendSql("      (SELECT MAX(T2.REFERENCIA)");
			queTCBSAL.appendSql("       FROM TCBSAL T2");
			queTCBSAL.appendSql("       WHERE T2.CODEMP  = T1.CODEMP");
			queTCBSAL.appendSql("         AND T2.REFERENCIA <= :DATA");
			queTCBSAL.appendSql("         AND T2.CODCTACTB = T1.CODCTACTB");
			queTCBSAL.appendSql("         AND T2.CODCENCUS = T1.CODCENCUS");
			queTCBSAL.appendSql("         AND T2.CODPROJ = T1.CODPROJ)");

			queTCBSAL.setNamedParameter("CODEMP", codEmp);
			queTCBSAL.setNamedParameter("CODCTACTB", codCtaCtb);
			queTCBSAL.setNamedParameter("DATA", dtIni);
			queTCBSAL.setNamedParameter("CRINI", crIni);
			queTCBSAL.setNamedParameter("CRFIM", crFim);
			queTCBSAL.setNamedParameter("PROJINI", projIni);
			queTCBSAL.setNamedParameter("PROJFIM", projFim);

			ResultSet rsQueTCBSAL = queTCBSAL.executeQuery();
			while(rsQueTCBSAL.next()) {
				// Null columns, such as MOVTO when no entry falls in the window, count as zero.
				BigDecimal saldoInic = BigDecimalUtil.getValueOrZero(rsQueTCBSAL.getBigDecimal("SALDOINIC"));
				BigDecimal movimento = BigDecimalUtil.getValueOrZero(rsQueTCBSAL.getBigDecimal("MOVTO"));
				saldoInicial = saldoInicial.add(saldoInic).add(movimento);
			}

			rsQueTCBSAL.close();
		} catch (Exception exception) {
			exception.printStackTrace();
			throw new IllegalStateException(exception);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		return saldoInicial;
	}

	/**
	 * Memoizes getSaldoInicial per argument list for the life of the instance. Entries never
	 * expire, so later database changes are not seen, and the map has no synchronization.
	 */
	public static class CacheSaldoInicial {
		private Map<String, BigDecimal> saldoInicial;

		public CacheSaldoInicial() {
			this.saldoInicial = new HashMap();
		}

		private String buildKey(BigDecimal codEmp, BigDecimal codCtaCtb, Timestamp dtIni, BigDecimal crIni, BigDecimal crFim, BigDecimal projIni, BigDecimal projFim) {
			// Arguments are joined by their string forms. A null bound and a zero bound therefore
			// make different keys even though they query the same range, and so do 1 and 1.0.
			return "" + codEmp + ":" + codCtaCtb + ":" + dtIni + ":" + crIni + ":" + crFim + ":" + projIni + ":" + projFim;
		}

		public BigDecimal getSaldoInicial(BigDecimal codEmp, BigDecimal codCtaCtb, Timestamp dtIni, BigDecimal crIni, BigDecimal crFim, BigDecimal projIni, BigDecimal projFim) {
			String key = this.buildKey(codEmp, codCtaCtb, dtIni, crIni, crFim, projIni, projFim);
			BigDecimal saldo = this.saldoInicial.get(key);
			// getSaldoInicial never returns null, so only the first call per key reaches the
			// database.
			if (saldo == null) {
				saldo = RazaoAnaliticoUtils.getSaldoInicial(codEmp, codCtaCtb, dtIni, crIni, crFim, projIni, projFim);
				this.saldoInicial.put(key, saldo);
			}

			return saldo;
		}
	}

}
