// Stand-in for the ERP host's CRUDServiceListenerAdapter: the hooks a CRUD listener overrides in
// the host's record load (br.com.meldaria.ws.CRUDServiceProvider.loadRecords); standAloneColumns
// are extra columns the listener adds to every row of the answer.
package br.com.meldaria.modelcore.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import br.com.meldaria.jape.util.FinderWrapper;

@SuppressWarnings("rawtypes")
public class CRUDServiceListenerAdapter {

	protected List<String> standAloneColumns = new ArrayList<String>();

	/** The rows for the finder, or null to let the load run the finder itself. */
	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		return null;
	}

	/** Called with the loaded rows (a mutable list) before they are answered. */
	public void afterResult(Collection result) throws Exception {
		// the adapter leaves the rows as loaded
	}

	public List<String> getStandAloneColumns() {
		return standAloneColumns;
	}
}
