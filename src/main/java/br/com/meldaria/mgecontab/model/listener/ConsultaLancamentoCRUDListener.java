/*
 * Supplies a paged, custom-loaded list of Lancamento rows (TCBLAN) to a CRUD service.
 * loadCustomData builds a base SELECT joining account, cost centre, history, project and user
 * tables, fills its ${from} and ${where} placeholders from the finder's compiled criteria, and
 * montaConsulta wraps it in an Oracle or SQL Server paging query. Each row becomes a detached
 * Lancamento value object with its six-part key, matching columns and derived VLRCRED/VLRDEB. The
 * page window comes from a Pagina created on the first query and kept in a field, so later queries
 * on the same listener reuse it.
 */
package br.com.meldaria.mgecontab.model.listener;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ConsultaLancamentoCRUDListener extends CRUDServiceListenerAdapter {

    /**
     * Session property holding the requested page number; read only when Pagina is built.
     */
    private static final String PROPERTY_PAGINA_REQUERIDA = "br.com.meldaria.mov.lancamentos.contabeis.paginaRequisitada";

    /**
     * Created lazily once per listener; the page number is not reread on later queries.
     */
    private Pagina pagina = null;

    /**
     * Returns a NativeSql with ${sql.original} and ${orderBy} substituted; the SQL Server branch
     * also edits sqlOriginal in place, and other dialect codes leave the SQL buffer empty.
     */
    public NativeSql montaConsulta(JdbcWrapper jdbc, EntityFacade dwfFacade, FinderWrapper finder, EntityDAO.CompiledCriteria criteria, StringBuffer sqlOriginal) throws Exception {

        NativeSql sql = new NativeSql(jdbc);

        if (pagina == null) {
            pagina = new Pagina();
        }

        // A trailing ", " lets the fixed tie-break columns be appended; with no finder order the
        // string starts empty.
        String orderBy = finder.getOrderBy() != null ? finder.getOrderBy() + ", " : "";

        switch (jdbc.getDialect()) {
            case 0: // Oracle
                sql.appendSql("	SELECT * FROM("                                        );
                sql.appendSql("		SELECT A.* , ROWNUM R__ FROM("                                );
                sql.appendSql("			${sql.original}"                                      );
                sql.appendSql(" 		ORDER BY ${orderBy}"                                );
                // ROWNUM < fim inside and R__ >= inicio outside keep rows inicio to fim-1, one
                // more than a page: page 2 of size 50 gives inicio 51, fim 102, so rows 51 to 101.
                sql.appendSql(" 	) A WHERE ROWNUM < ?"                                    );
                sql.appendSql(" ) WHERE R__ >= ?"                                            );

                // Criteria parameters go first because their markers sit inside ${sql.original},
                // before the two paging markers.
                sql.addParameter(criteria.getParams());
                sql.addParameter(pagina.fim);
                sql.addParameter(pagina.inicio);

                // The TCBLAN prefix is added to the whole string, so only the first column named
                // gets qualified.
                if (isColunaAmbigua(orderBy)) {
                    orderBy = "TCBLAN." + orderBy;
                }

                // SITUACAO is a subquery alias, so everything up to the first dot is dropped, e.g.
                // "TCBLAN.SITUACAO, " becomes "SITUACAO, ".
                if (orderBy.contains("SITUACAO")) {
                    int posicaoPonto = orderBy.indexOf('.');
                    orderBy = orderBy.substring(posicaoPonto + 1);
                }

                // The key columns are appended as tie-breakers so rows keep a fixed order from
                // page to page.
                orderBy = orderBy + "TCBLAN.CODEMP, TCBLAN.REFERENCIA, TCBLAN.NUMLOTE, TCBLAN.NUMLANC, TCBLAN.TIPLANC";

                break;
            case 1: // SQL Server
                // TOP size+1 with row_number >= inicio also returns one row beyond the page,
                // matching the Oracle window.
                sql.appendSql(" SELECT TOP " + (pagina.tamanhoPagina + 1) + " B.* FROM (");
                sql.appendSql(" 	SELECT *, ROW_NUMBER() OVER (ORDER BY ${orderBy}) as row_number");
                sql.appendSql("		FROM ( ${sql.original} ) AS A");
                sql.appendSql(" ) AS B where B.row_number >= ? ORDER BY B.row_number");

                sql.addParameter(criteria.getParams());
                sql.addParameter(BigDecimal.valueOf(pagina.inicio));

                // Outside derived table A columns are unqualified, so the prefix up to the first
                // dot is dropped; with no dot indexOf gives -1 and nothing is removed.
                int posicaoPonto = orderBy.indexOf('.');
                orderBy = orderBy.substring(posicaoPonto + 1);

                if (orderBy.contains("COMPLHIST")) {
                    orderBy = orderBy.replace("COMPLHIST", "SUBSTRING(COMPLHIST, 1, 4000)");
                }

                orderBy = orderBy + "CODEMP, REFERENCIA, NUMLOTE, NUMLANC, TIPLANC";

                // COMPLHIST is rewritten in the same way in the inner query, keeping it consistent
                // with the order by.
                StringUtils.replaceString("TCBLAN.COMPLHIST", "SUBSTRING(TCBLAN.COMPLHIST, 1, 4000)", sqlOriginal, true);
        }

        // Substitution comes after the switch so the dialect-specific orderBy edits are applied.
        StringUtils.replaceString("${sql.original}", sqlOriginal.toString(), sql.getSqlBuf(), true);
        StringUtils.replaceString("${orderBy}", orderBy, sql.getSqlBuf(), true);

        return sql;
    }

    /**
     * Builds, runs and maps the paged query; returns an empty collection when no rows match.
     */
    @Override
    public Collection loadCustomData(FinderWrapper finder) throws Exception {

        StringBuffer sqlOriginal = new StringBuffer(2048);

        sqlOriginal.append(" SELECT TCBLAN.*, ");
        sqlOriginal.append(" 	CASE WHEN TCBLAN.TIPLANC = 'R' THEN TCBLAN.VLRLANC ELSE 0.0 END AS VLRCRED, ");
        sqlOriginal.append(" 	CASE WHEN TCBLAN.TIPLANC = 'D' THEN TCBLAN.VLRLANC ELSE 0.0 END AS VLRDEB, ");
        sqlOriginal.append(" 	HISTORICOPADRAO.HISTORICO, ");
        sqlOriginal.append(" 	PROJETO.IDENTIFICACAO, ");
        sqlOriginal.append(" 	PLANOCONTA.CTACTB, ");
        sqlOriginal.append(" 	PLANOCONTA.DESCRCTA, ");
        sqlOriginal.append(" 	CENTRORESULTADO.DESCRCENCUS, ");
        sqlOriginal.append(" 	USUARIO.NOMEUSU, ");
        sqlOriginal.append(" 	(SELECT SITUACAO FROM TCBLOT MESTRELOTE WHERE TCBLAN.CODEMP = MESTRELOTE.CODEMP AND TCBLAN.REFERENCIA = MESTRELOTE.REFERENCIA AND TCBLAN.NUMLOTE = MESTRELOTE.NUMLOTE) AS SITUACAO ");
        sqlOriginal.append(" FROM TCBLAN ");
        sqlOriginal.append("	LEFT JOIN TCBHIS HISTORICOPADRAO ON (TCBLAN.CODHISTCTB = HISTORICOPADRAO.CODHISTCTB) ");
        sqlOriginal.append("	LEFT JOIN TCSPRJ PROJETO ON (TCBLAN.CODPROJ = PROJETO.CODPROJ) ");
        sqlOriginal.append("	INNER JOIN TCBPLA PLANOCONTA ON (TCBLAN.CODCTACTB = PLANOCONTA.CODCTACTB) ");
        sqlOriginal.append("	INNER JOIN TSICUS CENTRORESULTADO ON (TCBLAN.CODCENCUS = CENTRORESULTADO.CODCENCUS) ");
        sqlOriginal.append("	INNER JOIN TSIUSU USUARIO ON (TCBLAN.CODUSU = USUARIO.CODUSU) ");
        sqlOriginal.append("	${from}");
        sqlOriginal.append(" WHERE ");
        sqlOriginal.append(" 	${where}");

        // Maps entity names used in finder criteria to the table aliases of the base query.
        Map<String, String> aliases = new HashMap<>();

        aliases.put("PlanoConta", "PLANOCONTA");
        aliases.put("CentroResultado", "CENTRORESULTADO");
        aliases.put("HistoricoPadrao", "HISTORICOPADRAO");
        aliases.put("Usuario", "USUARIO");
        aliases.put("Projeto", "PROJETO");

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        EntityDAO dao = dwfFacade.getDAOInstance("Lancamento");
        EntityDAO.CompiledCriteria criteria = dao.buildCompiledCriteria(finder.getWhere(), aliases, finder.getValues());

        String from = criteria.getFrom() != null ? ", " + criteria.getFrom() : "";
        String where = criteria.getWhere() != null ? " (" + criteria.getWhere() + ")" : "";

        StringUtils.replaceString("${from}", from, sqlOriginal, true);
        StringUtils.replaceString("${where}", where, sqlOriginal, true);

        final Collection<DynamicVO> result = new ArrayList<>();

        JdbcWrapper jdbc = null;

        try {

            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            NativeSql sql = montaConsulta(jdbc, dwfFacade, finder, criteria, sqlOriginal);

            DynamicVO lancamentoVO;

            // montaConsulta already bound parameters; they are cleared and re-added in the same
            // order so each marker is bound once.
            sql.cleanParameters();

            switch (jdbc.getDialect()) {
                case 0: // Oracle
                    sql.addParameter(criteria.getParams());
                    sql.addParameter(pagina.fim);
                    sql.addParameter(pagina.inicio);
                    break;
                case 1: // SQL Server
                    sql.addParameter(criteria.getParams());
                    sql.addParameter(BigDecimal.valueOf(pagina.inicio));
            }

            ResultSet rset = sql.executeQuery();

            while (rset.next()) {

                lancamentoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Lancamento");

                // Key values are read by column name in this fixed order before setPrimaryKey.
                Object[] pk = new Object[6];

                pk[0] = rset.getBigDecimal("CODEMP");
                pk[1] = rset.getBigDecimal("NUMLANC");
                pk[2] = rset.getBigDecimal("NUMLOTE");
                pk[3] = rset.getTimestamp("REFERENCIA");
                pk[4] = rset.getString("TIPLANC");
                pk[5] = rset.getString("SEQUENCIA");

                lancamentoVO.setPrimaryKey(pk);

                setCamposLancamento(lancamentoVO, rset, dwfFacade);

                dao.populateDeattachedValueObject(lancamentoVO, null, false);

                // VLRCRED and VLRDEB are recomputed from TIPLANC: TIPLANC R with VLRLANC 100 gives
                // VLRCRED 100 and VLRDEB 0, D gives the reverse, and any other type gives 0 for
                // both.
                if ("R".equals(lancamentoVO.asString("TIPLANC"))) {
                    lancamentoVO.setProperty("VLRCRED", lancamentoVO.asBigDecimal("VLRLANC"));
                } else {
                    lancamentoVO.setProperty("VLRCRED", BigDecimal.ZERO);
                }

                if ("D".equals(lancamentoVO.asString("TIPLANC"))) {
                    lancamentoVO.setProperty("VLRDEB", lancamentoVO.asBigDecimal("VLRLANC"));
                } else {
                    lancamentoVO.setProperty("VLRDEB", BigDecimal.ZERO);
                }

                result.add(lancamentoVO);
            }

        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

        return result;
    }

    /**
     * Copies each result column whose name is a value-object property, picking the getter from the
     * JDBC column class: numbers as BigDecimal, dates as Timestamp, strings as String; columns of
     * other classes are skipped.
     */
    private void setCamposLancamento(DynamicVO lancamentoVO, ResultSet rset, EntityFacade dwfFacade) throws Exception {

        ResultSetMetaData metadata = rset.getMetaData();

        for (int i = 1; i <= metadata.getColumnCount(); i++) {

            String fieldName = metadata.getColumnName(i);

            if (lancamentoVO.containsProperty(fieldName)) {

                Class fieldClass = Class.forName(metadata.getColumnClassName(i));

                if ((Number.class.isAssignableFrom(fieldClass)) || (fieldClass == BigDecimal.class)) {
                    lancamentoVO.setProperty(fieldName, rset.getBigDecimal(fieldName));
                } else if (Date.class.isAssignableFrom(fieldClass)) {
                    lancamentoVO.setProperty(fieldName, rset.getTimestamp(fieldName));
                } else if (String.class.equals(fieldClass)) {
                    lancamentoVO.setProperty(fieldName, rset.getString(fieldName));
                }
            }
        }
    }

    /**
     * Row window from the requested page number and the configured page size.
     */
    private class Pagina {

        int numeroPagina;
        int tamanhoPagina;
        int inicio;
        int fim;

        Pagina() throws Exception {
            String property = StringUtils.getEmptyAsNull((String) JapeSession.getProperty(PROPERTY_PAGINA_REQUERIDA));
            // A missing or empty property means page 1; a non-numeric value makes parseInt throw.
            this.numeroPagina = (property != null ? Integer.parseInt(property) : 1);

            init();
        }

        private void init() throws Exception {

            this.tamanhoPagina = ((BigDecimal) MGECoreParameter.getParameter("mge.configuracoes.tamanho.pagina")).intValue();

            // inicio is the 1-based first row, fim the exclusive bound one row past the page's
            // extra row: page 3 of size 20 gives inicio 41 and fim 62.
            this.inicio = ((this.numeroPagina - 1) * this.tamanhoPagina + 1);
            this.fim = (this.inicio + this.tamanhoPagina + 1);
        }

        @SuppressWarnings("unused")
        private void resetToFirstPage() throws Exception {
            this.numeroPagina = 1;

            init();
        }
    }

    /**
     * Plain substring test: true when orderBy mentions any of the six listed key columns.
     */
    private boolean isColunaAmbigua(String orderBy) throws Exception {
        boolean isColunaAmbigua = false;
        if (orderBy.contains("CODCENCUS") || orderBy.contains("CODHISTCTB") || orderBy.contains("CODPROJ")
                || orderBy.contains("CODEMP") || orderBy.contains("CODCTACTB") || orderBy.contains("CODUSU")) {
            isColunaAmbigua = true;
        }
        return isColunaAmbigua;
    }
}
