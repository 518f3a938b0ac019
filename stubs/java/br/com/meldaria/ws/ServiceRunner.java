// Stand-in for the ERP host's service dispatcher: the start of the module outside the web host.
// Usage: ServiceRunner <request.xml> [KEY=file ...], or with no arguments one such call a line
// from standard input, all in this JVM (a later call sees the processes an earlier one started).
// Reads <serviceRequest serviceName="Service.method"><requestBody>...</requestBody></serviceRequest>,
// opens the database, sets the user (setting mgecontab.user, default 0), creates the service bean,
// runs the method in one transaction, prints the response, writes the session files to the
// repository folder and waits for the background processes the call queued. Each KEY=file is an
// upload, stored in the session under KEY as a commons-fileupload FileItem.
package br.com.meldaria.ws;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import com.meldaria.util.SessionFile;

import br.com.meldaria.jape.core.JapeDataSource;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

public class ServiceRunner {

	public static final String SERVICES_PACKAGE = "br.com.meldaria.mgecontab.model.services.";

	public static void main(String[] args) throws Exception {
		boolean ok = true;
		if (args.length > 0) {
			ok = run(args);
		} else {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null;) {
				if (!line.isBlank()) {
					ok &= run(line.trim().split("\\s+"));
				}
			}
		}
		waitBackground();
		System.exit(ok ? 0 : 1);
	}

	/** One call, request.xml [KEY=file ...]: prints the response and writes the session files. */
	private static boolean run(String[] args) throws Exception {
		Element request = new SAXBuilder().build(new File(args[0])).getRootElement();
		ServiceContext ctx = new ServiceContext(request.getAttributeValue("serviceName"), request.getChild("requestBody"));
		for (int i = 1; i < args.length; i++) {
			String key = args[i].substring(0, args[i].indexOf('='));
			File file = new File(args[i].substring(args[i].indexOf('=') + 1));
			ctx.getSessionAttributes().put(key, fileItem(file.getName(), Files.readAllBytes(file.toPath())));
		}
		Element response = call(ctx);
		System.out.println(new XMLOutputter(Format.getPrettyFormat()).outputString(new Document(response)));
		writeSessionFiles(ctx);
		return "1".equals(response.getAttributeValue("status"));
	}

	/** Runs one service call in its own transaction and answers the serviceResponse element. */
	public static Element call(ServiceContext ctx) throws Exception {
		Element response = new Element("serviceResponse");
		response.setAttribute("serviceName", ctx.getServiceName());
		ServiceContext.setCurrent(ctx);
		boolean commit = false;
		try {
			setUser();
			String[] name = ctx.getServiceName().split("\\.");
			Object bean = createBean(name[0]);
			Method method = bean.getClass().getMethod(name[1], ServiceContext.class);
			try {
				method.invoke(bean, ctx);
				commit = !ctx.isRollbackOnly();
				response.setAttribute("status", "1");
			} catch (InvocationTargetException ite) {
				Throwable e = ite.getCause();
				if (isCanceled(e)) {
					response.setAttribute("status", "1");
				} else {
					response.setAttribute("status", "0");
					Element msg = new Element("statusMessage");
					msg.setText(e.getMessage() != null ? e.getMessage() : e.toString());
					response.addContent(msg);
					if (Boolean.getBoolean("mgecontab.trace")) {
						e.printStackTrace();
					}
				}
			}
			if ("1".equals(response.getAttributeValue("status"))) {
				response.addContent((Element) ctx.getBodyElement().clone());
			}
			if (!ctx.getClientEvents().isEmpty()) {
				Element events = new Element("clientEvents");
				for (Element event : ctx.getClientEvents()) {
					events.addContent((Element) event.clone());
				}
				response.addContent(events);
			}
		} finally {
			JapeDataSource.release(commit);
			ServiceContext.setCurrent(null);
			if (commit) {
				BackgroundProcess.getInstance().startQueued();
			} else {
				BackgroundProcess.getInstance().dropQueued();
			}
		}
		return response;
	}

	private static boolean isCanceled(Throwable e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ServiceCanceledException) {
				return true;
			}
		}
		return false;
	}

	private static void setUser() throws Exception {
		BigDecimal codUsu = new BigDecimal(System.getProperty("mgecontab.user", "0"));
		String name = null;
		try (PreparedStatement ps = JapeDataSource.getConnection().prepareStatement("SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = ?")) {
			ps.setBigDecimal(1, codUsu);
			try (ResultSet rs = ps.executeQuery()) {
				name = rs.next() ? rs.getString(1) : null;
			}
		}
		AuthenticationInfo.setCurrent(new AuthenticationInfo(codUsu, name));
	}

	/** The container's instance of a service: its SPSession subclass, else the SPBean, else a host service here. */
	private static Object createBean(String service) throws Exception {
		Class<?> type;
		try {
			type = Class.forName(SERVICES_PACKAGE + service + "Session");
		} catch (ClassNotFoundException e) {
			try {
				type = Class.forName(SERVICES_PACKAGE + service + "Bean");
			} catch (ClassNotFoundException e2) {
				type = Class.forName("br.com.meldaria.ws." + service);
			}
		}
		Object bean = type.getDeclaredConstructor().newInstance();
		if (bean instanceof SessionBean) {
			((SessionBean) bean).setSessionContext(sessionContext());
		}
		return bean;
	}

	private static SessionContext sessionContext() {
		return (SessionContext) Proxy.newProxyInstance(ServiceRunner.class.getClassLoader(), new Class<?>[] { SessionContext.class },
				(p, m, a) -> {
					ServiceContext ctx = ServiceContext.getCurrent();
					switch (m.getName()) {
					case "setRollbackOnly":
						ctx.setRollbackOnly();
						return null;
					case "getRollbackOnly":
						return ctx.isRollbackOnly();
					case "hashCode":
						return System.identityHashCode(p);
					case "equals":
						return p == a[0];
					case "toString":
						return "SessionContext";
					default:
						throw new UnsupportedOperationException("SessionContext." + m.getName() + " is not available outside the container");
					}
				});
	}

	/** An upload as the web container hands it to the session. */
	public static FileItem fileItem(String fileName, byte[] data) throws Exception {
		DiskFileItem item = new DiskFileItem("arquivo", "application/octet-stream", false, fileName, DiskFileItemFactory.DEFAULT_SIZE_THRESHOLD, null);
		try (OutputStream out = item.getOutputStream()) {
			out.write(data);
		}
		return item;
	}

	private static void writeSessionFiles(ServiceContext ctx) throws Exception {
		for (Map.Entry<String, Object> entry : ctx.getSessionAttributes().entrySet()) {
			if (entry.getValue() instanceof SessionFile) {
				SessionFile sf = (SessionFile) entry.getValue();
				File out = new File(new File(SWRepositoryUtils.getBaseFolder(), "sessao"), entry.getKey() + "_" + sf.getFileName().replace('/', '-'));
				out.getParentFile().mkdirs();
				Files.write(out.toPath(), sf.getData());
				System.out.println("arquivo da sessão " + entry.getKey() + ": " + out.getPath());
			}
		}
	}

	private static void waitBackground() throws Exception {
		BackgroundProcess.getInstance().startQueued();
		BackgroundProcess.getInstance().awaitAll(System.out);
		// Threads a service started itself (e.g. the ECF table update) end before the JVM does.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t != Thread.currentThread() && !t.isDaemon() && t.getThreadGroup() == Thread.currentThread().getThreadGroup()) {
				t.join();
			}
		}
	}
}
