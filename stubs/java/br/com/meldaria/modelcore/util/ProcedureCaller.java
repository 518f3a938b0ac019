// Stand-in for the ERP host's ProcedureCaller: calls a stored procedure as {call NAME(?, ...)}
// with the input parameters in the order they were added.
package br.com.meldaria.modelcore.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import br.com.meldaria.jape.EntityFacade;

public class ProcedureCaller {

	private final String name;
	private final List<Object> inputs = new ArrayList<Object>();
	private int timeout = -1;

	public ProcedureCaller(String name) {
		this.name = name;
	}

	public void addInputParameter(Object value) {
		inputs.add(value);
	}

	/** Seconds the call may run; 0 = no limit. */
	public void setTimeout(int seconds) {
		this.timeout = seconds;
	}

	public void execute(Connection conn) throws Exception {
		StringBuilder sql = new StringBuilder("{call ").append(name).append("(");
		for (int i = 0; i < inputs.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		try (CallableStatement cs = conn.prepareCall(sql.append(")}").toString())) {
			if (timeout >= 0) {
				cs.setQueryTimeout(timeout);
			}
			for (int i = 0; i < inputs.size(); i++) {
				EntityFacade.bind(cs, i + 1, inputs.get(i), Types.OTHER);
			}
			cs.execute();
		}
	}
}
