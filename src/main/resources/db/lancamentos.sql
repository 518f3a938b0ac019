-- Entries and lots: balance and lot-total triggers, procedures (Java in br.com.meldaria.mgecontab.model.db).
CREATE TRIGGER TRG_TCBLAN_SALDO AFTER INSERT, UPDATE, DELETE ON TCBLAN FOR EACH ROW CALL "br.com.meldaria.mgecontab.model.db.TriggersLancamento";
CREATE TRIGGER TRG_TCBLOT_TOTAIS BEFORE INSERT, UPDATE ON TCBLOT FOR EACH ROW CALL "br.com.meldaria.mgecontab.model.db.TriggersLancamento";
CREATE ALIAS STP_CONTROLE_TCBSAL FOR "br.com.meldaria.mgecontab.model.db.ProcedimentosLancamentos.controleTcbsal";
CREATE ALIAS STP_EXCLUIR_LOTE FOR "br.com.meldaria.mgecontab.model.db.ProcedimentosLancamentos.excluirLote";
