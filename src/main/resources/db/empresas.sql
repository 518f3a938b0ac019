-- Procedures of companies, balances and consolidation (br.com.meldaria.mgecontab.model.db.ProcedimentosEmpresa)
CREATE ALIAS STP_RECOMPOE_TCBSAL FOR "br.com.meldaria.mgecontab.model.db.ProcedimentosEmpresa.recompoeSaldos";
CREATE ALIAS STP_EXCLUIR_TCBLAN_EMP FOR "br.com.meldaria.mgecontab.model.db.ProcedimentosEmpresa.excluirLancamentosEmpresa";
CREATE ALIAS STP_ATUALIZA_SALDO_INC FOR "br.com.meldaria.mgecontab.model.db.ProcedimentosEmpresa.atualizaSaldoInclusao";
CREATE ALIAS SNK_CONSOLIDAR_LOTES_CONT FOR "br.com.meldaria.mgecontab.model.db.ProcedimentosEmpresa.consolidarLotes";
