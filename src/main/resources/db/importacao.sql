-- Imports: procedure aliases (Java in br.com.meldaria.mgecontab.model.db.ProcedimentosImportacao)
CREATE ALIAS STP_ATUALIZA_SALDO_LOTE FOR "br.com.meldaria.mgecontab.model.db.ProcedimentosImportacao.atualizaSaldoLote";
