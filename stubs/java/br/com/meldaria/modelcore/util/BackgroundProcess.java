// Stand-in for the ERP host's BackgroundProcess: runs each process on its own thread (own
// connection, the user who queued it) and records it in the process table (entity Processo):
// STATUS X while running, then F finished, E error or C cancelled, with DHINI, DHFIM, MSGRESULT
// and PARAMS. Processes queued during a service call start only after the call commits
// (startQueued); those queued outside a service call start at once.
package br.com.meldaria.modelcore.util;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeDataSource;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.ws.ServiceContext;

public class BackgroundProcess {

	private static final BackgroundProcess INSTANCE = new BackgroundProcess();

	/** Thrown by isCanceledProcess in a process that was cancelled. */
	public static class ProcessCanceledException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public ProcessCanceledException() {
			super("Processo cancelado pelo usuário.");
		}
	}

	public static class ProcessStatus {
		public final String id;
		public final String type;
		public final DefaultProcessInfo info;
		private final Runnable runnable;
		private final AuthenticationInfo user;
		private volatile boolean canceled;
		private volatile Throwable error;
		private volatile String endStatus;
		private Thread thread;

		ProcessStatus(String id, String type, DefaultProcessInfo info, Runnable runnable, AuthenticationInfo user) {
			this.id = id;
			this.type = type;
			this.info = info;
			this.runnable = runnable;
			this.user = user;
		}
	}

	private final ThreadLocal<ProcessStatus> current = new ThreadLocal<ProcessStatus>();
	private final ThreadLocal<List<ProcessStatus>> queued = ThreadLocal.withInitial(ArrayList::new);
	private final Map<String, ProcessStatus> running = new LinkedHashMap<String, ProcessStatus>();
	private final List<ProcessStatus> started = new ArrayList<ProcessStatus>();

	public static BackgroundProcess getInstance() {
		return INSTANCE;
	}

	public void addProcess(Runnable runnable, DefaultProcessInfo info, String type, String id) {
		if (info.getDtProcessamento() == null) {
			info.setDtProcessamento(new Timestamp(System.currentTimeMillis()));
		}
		ProcessStatus status = new ProcessStatus(id, type, info, runnable, AuthenticationInfo.getCurrent());
		if (ServiceContext.getCurrent() != null) {
			queued.get().add(status);
		} else {
			start(status);
		}
	}

	/** Starts the processes this thread queued; the start calls it once the call has committed. */
	public void startQueued() {
		List<ProcessStatus> list = new ArrayList<ProcessStatus>(queued.get());
		queued.get().clear();
		for (ProcessStatus status : list) {
			start(status);
		}
	}

	/** Forgets the processes this thread queued; the start calls it when the call rolled back. */
	public void dropQueued() {
		queued.get().clear();
	}

	private void start(ProcessStatus status) {
		Thread thread = new Thread(() -> run(status), "BackgroundProcess-" + status.type + "-" + status.id);
		synchronized (this) {
			status.thread = thread;
			running.put(status.id, status);
			started.add(status);
		}
		thread.start();
	}

	private void run(ProcessStatus status) {
		AuthenticationInfo.setCurrent(status.user);
		current.set(status);
		boolean ok = false;
		try {
			record(status, true);
			status.runnable.run();
			ok = status.error == null && !status.canceled;
		} catch (Throwable t) {
			if (status.error == null) {
				status.error = t;
			}
		} finally {
			try {
				JapeDataSource.release(ok);
			} catch (Exception e) {
				ok = false;
				status.error = status.error != null ? status.error : e;
			}
			status.endStatus = status.canceled ? "C" : ok ? "F" : "E";
			try {
				record(status, false);
				JapeDataSource.release(true);
			} catch (Exception e) {
				System.err.println("Processo " + status.id + " não pôde ser registrado: " + e);
				try {
					JapeDataSource.release(false);
				} catch (Exception ignored) {
					// the connection is gone already
				}
			}
			synchronized (this) {
				running.remove(status.id);
			}
			current.remove();
		}
	}

	/** Inserts the process row at the start, or writes how it ended. */
	private void record(ProcessStatus status, boolean begin) throws Exception {
		EntityFacade facade = EntityFacadeFactory.getDWFFacade();
		if (begin) {
			DynamicVO vo = (DynamicVO) facade.getDefaultValueObjectInstance("Processo");
			vo.setProperty("IDPROC", status.id);
			vo.setProperty("TIPO", status.type);
			vo.setProperty("STATUS", "X");
			vo.setProperty("CODUSU", status.info.getUserId() != null ? status.info.getUserId()
					: status.user != null ? status.user.getUserID() : BigDecimal.ZERO);
			vo.setProperty("DHINI", new Timestamp(System.currentTimeMillis()));
			vo.setProperty("PARAMS", status.info.getParams());
			facade.createEntity("Processo", vo);
		} else {
			DynamicVO vo = new DynamicVO("Processo");
			vo.setProperty("STATUS", status.endStatus);
			vo.setProperty("DHFIM", new Timestamp(System.currentTimeMillis()));
			vo.setProperty("MSGRESULT", resultOf(status));
			facade.updateRow("Processo", new Object[] { status.id }, vo);
		}
		JapeDataSource.commit();
	}

	private static String resultOf(ProcessStatus status) {
		if (status.canceled) {
			return new ProcessCanceledException().getMessage();
		}
		if (status.error != null) {
			Throwable t = status.error;
			while (t.getMessage() == null && t.getCause() != null) {
				t = t.getCause();
			}
			return t.getMessage() != null ? t.getMessage() : t.toString();
		}
		return status.info.getMsgResult();
	}

	/** The process running on this thread, or null outside a background process. */
	public ProcessStatus getCurrent() {
		return current.get();
	}

	/** Throws ProcessCanceledException when the current process was cancelled; answers false otherwise. */
	public boolean isCanceledProcess() {
		ProcessStatus status = current.get();
		if (status != null && status.canceled) {
			throw new ProcessCanceledException();
		}
		return false;
	}

	public void setError(Exception e) {
		ProcessStatus status = current.get();
		if (status != null) {
			status.error = e;
		}
	}

	/** Marks a running process as cancelled: it stops at its next isCanceledProcess. */
	public synchronized void cancelProcess(String id) {
		ProcessStatus status = running.get(id);
		if (status != null) {
			status.canceled = true;
		}
	}

	/** The status of a running process, or null when none runs under this id. */
	public synchronized ProcessStatus getStatus(String id) {
		return running.get(id);
	}

	public synchronized Map<String, ProcessStatus> getRunningInfo() {
		return new LinkedHashMap<String, ProcessStatus>(running);
	}

	/** Waits for every process started so far, printing one line each: id, type, how it ended, result. */
	public void awaitAll(PrintStream out) throws InterruptedException {
		while (true) {
			List<ProcessStatus> list;
			synchronized (this) {
				list = new ArrayList<ProcessStatus>(started);
				started.clear();
			}
			if (list.isEmpty()) {
				return;
			}
			for (ProcessStatus status : list) {
				status.thread.join();
				String ended = "C".equals(status.endStatus) ? "cancelado" : "E".equals(status.endStatus) ? "erro" : "finalizado";
				String result = resultOf(status);
				out.println("processo " + status.id + " " + status.type + " " + ended + (result != null ? ": " + result : ""));
				// Files the process wrote into the repository folder under its id (e.g. the ECF .txt and .error).
				try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(SWRepositoryUtils.getBaseFolder().toPath())) {
					files.filter(f -> f.getFileName().toString().contains(status.id)).forEach(f -> out.println("arquivo: " + f));
				} catch (java.io.IOException e) {
					out.println("arquivos não listados: " + e.getMessage());
				}
			}
		}
	}
}
