// Stand-in for the ERP host's NativeSql: SQL text with :NAME and ? parameters run on the JDBC
// wrapper's connection.
//
// Tagged comments (the .sql files use them; a TAG is a word such as K155):
//   /*TAG ... TAG*/  optional block, inert (a comment) until removeSQLComment("TAG") uncomments
//                    it; removeSQLBlock("TAG") deletes it with its content. Whitespace must follow
//                    the opening /*TAG and precede the closing TAG*/; the content may not hold */.
//   /*TAG*/          placeholder, replaced by the text of the latest replaceSQLComment("TAG", text)
//                    when the statement runs (a comment, so nothing, until then).
// Every comment is dropped before the text goes to the database, with the :NAME inside it.
// ${user.name} becomes the connection's schema, concatStr( CONCAT( and nullValue( NVL(.
package br.com.meldaria.jape.sql;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;

public class NativeSql {

	private static final Pattern DATE_TEXT = Pattern.compile("\\d{2}/\\d{2}/\\d{4}( \\d{2}:\\d{2}:\\d{2})?");

	private final JdbcWrapper jdbc;
	private final StringBuffer sqlBuf = new StringBuffer();
	private final Map<String, Object> namedParams = new HashMap<String, Object>();
	private final List<Object> params = new ArrayList<Object>();
	private final Map<String, String> commentTexts = new LinkedHashMap<String, String>();
	private final List<PreparedStatement> statements = new ArrayList<PreparedStatement>();
	private boolean reuseStatements;
	private boolean scrollable;
	private PreparedStatement reusable;
	private String reusableSql;

	public NativeSql(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public NativeSql(JdbcWrapper jdbc, Class<?> baseClass, String sqlName) throws Exception {
		this(jdbc);
		loadSql(baseClass, sqlName);
	}

	/** Appends the resource sqlName of baseClass's package (UTF-8). */
	public void loadSql(Class<?> baseClass, String sqlName) throws Exception {
		try (InputStream in = baseClass.getResourceAsStream(sqlName)) {
			if (in == null) {
				throw new IllegalArgumentException("SQL não encontrado: " + sqlName + " (pacote de " + baseClass.getName() + ")");
			}
			sqlBuf.append(new String(in.readAllBytes(), StandardCharsets.UTF_8)).append('\n');
		}
	}

	public NativeSql appendSql(String sql) {
		sqlBuf.append(sql).append('\n');
		return this;
	}

	public StringBuffer getSqlBuf() {
		return sqlBuf;
	}

	public void setNamedParameter(String name, Object value) {
		namedParams.put(name.toUpperCase(), value);
	}

	/** A positional value for the next ?; each element of a Collection is one value. */
	public void addParameter(Object value) {
		if (value instanceof Collection) {
			params.addAll((Collection<?>) value);
		} else {
			params.add(value);
		}
	}

	public void cleanParameters() {
		params.clear();
		namedParams.clear();
	}

	public void setReuseStatements(boolean reuse) {
		this.reuseStatements = reuse;
	}

	public void setScrollableResult(boolean scrollable) {
		this.scrollable = scrollable;
	}

	public void removeSQLComment(String tag) {
		editBlock(tag, true);
	}

	public void removeSQLBlock(String tag) {
		editBlock(tag, false);
	}

	public void replaceSQLComment(String tag, String text) {
		commentTexts.put(tag, text);
	}

	private void editBlock(String tag, boolean keepContent) {
		Matcher m = Pattern.compile("/\\*" + Pattern.quote(tag) + "(\\s(?:(?!\\*/).)*?\\s)" + Pattern.quote(tag) + "\\*/", Pattern.DOTALL)
				.matcher(sqlBuf);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(out, keepContent ? Matcher.quoteReplacement(m.group(1)) : " ");
		}
		m.appendTail(out);
		sqlBuf.setLength(0);
		sqlBuf.append(out);
	}

	public ResultSet executeQuery() throws Exception {
		return executeQuery(sqlBuf.toString());
	}

	/** Runs the given text (not the buffer) with this object's parameters. */
	public ResultSet executeQuery(String sql) throws Exception {
		return prepare(sql).executeQuery();
	}

	/** True when at least one row was changed. */
	public boolean executeUpdate() throws Exception {
		return prepare(sqlBuf.toString()).executeUpdate() > 0;
	}

	private PreparedStatement prepare(String text) throws Exception {
		Connection conn = jdbc.getConnection();
		List<Object> values = new ArrayList<Object>();
		String sql = parse(render(text, conn), values);
		int type = scrollable ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY;
		PreparedStatement ps;
		if (reuseStatements && reusable != null && sql.equals(reusableSql) && !reusable.isClosed() && reusable.getResultSetType() == type) {
			ps = reusable;
			ps.clearParameters();
		} else {
			ps = conn.prepareStatement(sql, type, ResultSet.CONCUR_READ_ONLY);
			statements.add(ps);
			if (reuseStatements) {
				reusable = ps;
				reusableSql = sql;
			}
		}
		for (int i = 0; i < values.size(); i++) {
			Object value = values.get(i);
			boolean dateText = value instanceof String && DATE_TEXT.matcher((String) value).matches();
			EntityFacade.bind(ps, i + 1, value, dateText ? Types.TIMESTAMP : Types.OTHER);
		}
		return ps;
	}

	private String render(String text, Connection conn) throws SQLException {
		for (Map.Entry<String, String> e : commentTexts.entrySet()) {
			text = text.replace("/*" + e.getKey() + "*/", e.getValue());
		}
		text = text.replace("${user.name}", conn.getSchema());
		return JdbcWrapper.translate(text.replaceAll("(?i)\\bconcatStr\\s*\\(", "CONCAT("));
	}

	/** Drops comments and turns each :NAME into ?, collecting the values of all ? in order. */
	private String parse(String text, List<Object> values) throws SQLException {
		StringBuilder sql = new StringBuilder(text.length());
		int positional = 0;
		int n = text.length();
		for (int i = 0; i < n; i++) {
			char c = text.charAt(i);
			char next = i + 1 < n ? text.charAt(i + 1) : 0;
			if (c == '\'' || c == '"') {
				int end = text.indexOf(c, i + 1);
				end = end < 0 ? n - 1 : end;
				sql.append(text, i, end + 1);
				i = end;
			} else if (c == '-' && next == '-') {
				int end = text.indexOf('\n', i);
				i = end < 0 ? n : end - 1;
				sql.append(' ');
			} else if (c == '/' && next == '*') {
				int end = text.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 1;
				sql.append(' ');
			} else if (c == ':' && (Character.isLetter(next) || next == '_') && (i == 0 || text.charAt(i - 1) != ':')) {
				int end = i + 1;
				while (end < n && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) {
					end++;
				}
				String name = text.substring(i + 1, end).toUpperCase();
				if (!namedParams.containsKey(name)) {
					throw new SQLException("Parâmetro :" + name + " não informado.");
				}
				values.add(namedParams.get(name));
				sql.append('?');
				i = end - 1;
			} else if (c == '?') {
				if (positional >= params.size()) {
					throw new SQLException("Faltam parâmetros posicionais: " + params.size() + " informados.");
				}
				values.add(params.get(positional++));
				sql.append('?');
			} else {
				sql.append(c);
			}
		}
		return sql.toString();
	}

	/** Closes the statements and result sets; the object stays usable. */
	public static void releaseResources(NativeSql sql) {
		if (sql == null) {
			return;
		}
		for (PreparedStatement ps : sql.statements) {
			try {
				ps.close();
			} catch (SQLException e) {
				// already closed with its connection
			}
		}
		sql.statements.clear();
		sql.reusable = null;
		sql.reusableSql = null;
	}
}
