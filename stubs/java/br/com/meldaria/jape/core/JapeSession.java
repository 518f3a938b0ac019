// Stand-in for the ERP host's JapeSession: a per-thread session (nesting count and properties)
// over the thread's connection from JapeDataSource; execWithTX commits the block's work.
package br.com.meldaria.jape.core;

import java.util.HashMap;
import java.util.Map;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class JapeSession {

	public static final String FINDERS_MAX_ROWS = "jape.finders.max.rows";

	private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);
	private static final ThreadLocal<Map<String, Object>> PROPERTIES = ThreadLocal.withInitial(HashMap::new);

	public interface TXBlock {
		void doWithTx() throws Exception;
	}

	public static class SessionHandle {
		private boolean canTimeout = true;

		public void setCanTimeout(boolean canTimeout) {
			this.canTimeout = canTimeout;
		}

		public boolean isCanTimeout() {
			return canTimeout;
		}

		/** Row limit of the finders run in this session; -1 is no limit. */
		public void setFindersMaxRows(int maxRows) {
			putProperty(FINDERS_MAX_ROWS, maxRows);
		}

		public void execWithTX(TXBlock block) throws Exception {
			try {
				block.doWithTx();
				JapeDataSource.commit();
			} catch (Exception e) {
				JapeDataSource.rollback();
				throw e;
			}
		}
	}

	public static SessionHandle open() throws Exception {
		JapeDataSource.getConnection();
		DEPTH.get()[0]++;
		return new SessionHandle();
	}

	public static void close(SessionHandle hnd) {
		if (hnd == null) {
			return;
		}
		int[] depth = DEPTH.get();
		if (depth[0] > 0 && --depth[0] == 0) {
			PROPERTIES.get().clear();
			JdbcWrapper.releaseAll();
		}
	}

	public static void putProperty(String name, Object value) {
		PROPERTIES.get().put(name, value);
	}

	public static Object getProperty(String name) {
		return PROPERTIES.get().get(name);
	}
}
