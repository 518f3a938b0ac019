-- Reports: SQL functions (Java in br.com.meldaria.mgecontab.model.db.ProcedimentosRelatorios)
CREATE ALIAS SNK_TRUNC_DATE FOR "br.com.meldaria.mgecontab.model.db.ProcedimentosRelatorios.snkTruncDate";
