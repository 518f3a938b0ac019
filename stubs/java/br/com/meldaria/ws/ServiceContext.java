// Stand-in for the ERP host's ServiceContext: the request body of a service call, its response
// body and client events, the user, a temp folder and plain stand-ins for the web container
// objects (request, session, servlet context) with only the calls the services make.
package br.com.meldaria.ws;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

public class ServiceContext {

	private static final ThreadLocal<ServiceContext> CURRENT = new ThreadLocal<ServiceContext>();
	private static final Map<String, Object> SERVLET_ATTRIBUTES = new ConcurrentHashMap<String, Object>();

	private final String serviceName;
	private final Element requestBody;
	private final Element bodyElement = new Element("responseBody");
	private final List<Element> clientEvents = new ArrayList<Element>();
	private final Map<String, Object> sessionAttributes = new ConcurrentHashMap<String, Object>();
	private boolean rollbackOnly;
	private File tempFolder;

	public ServiceContext(String serviceName, Element requestBody) {
		this.serviceName = serviceName;
		this.requestBody = requestBody;
	}

	public static ServiceContext getCurrent() {
		return CURRENT.get();
	}

	public static void setCurrent(ServiceContext ctx) {
		CURRENT.set(ctx);
	}

	public String getServiceName() {
		return serviceName;
	}

	public Element getRequestBody() {
		return requestBody;
	}

	public Element getBodyElement() {
		return bodyElement;
	}

	public void addClientEvent(String id, Element content) {
		Element event = new Element("clientEvent");
		event.setAttribute("id", id);
		if (content != null) {
			event.addContent((Element) content.clone());
		}
		clientEvents.add(event);
	}

	public List<Element> getClientEvents() {
		return clientEvents;
	}

	public AuthenticationInfo getAutentication() {
		return AuthenticationInfo.getCurrent();
	}

	public void setRollbackOnly() {
		rollbackOnly = true;
	}

	public boolean isRollbackOnly() {
		return rollbackOnly;
	}

	public File getTempFolder() throws Exception {
		if (tempFolder == null) {
			tempFolder = Files.createTempDirectory("mgecontab").toFile();
		}
		return tempFolder;
	}

	/** The session of the call; the start stores uploads here. */
	public Map<String, Object> getSessionAttributes() {
		return sessionAttributes;
	}

	public HttpServletRequest getHttpRequest() {
		HttpSession session = proxy(HttpSession.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getAttribute":
				return sessionAttributes.get((String) a[0]);
			case "setAttribute":
				if (a[1] == null) {
					sessionAttributes.remove((String) a[0]);
				} else {
					sessionAttributes.put((String) a[0], a[1]);
				}
				return null;
			case "removeAttribute":
				sessionAttributes.remove((String) a[0]);
				return null;
			case "getAttributeNames":
				return Collections.enumeration(sessionAttributes.keySet());
			case "getServletContext":
				return getServletContext();
			default:
				return unsupported(HttpSession.class, m.getName());
			}
		});
		// Every HttpServletRequest call but getSession (either overload, whatever the argument)
		// throws UnsupportedOperationException here, whereas a servlet container implements the
		// whole interface.
		return proxy(HttpServletRequest.class, (p, m, a) -> {
			if (m.getName().equals("getSession")) {
				return session;
			}
			return unsupported(HttpServletRequest.class, m.getName());
		});
	}

	public ServletContext getServletContext() {
		return proxy(ServletContext.class, (p, m, a) -> {
			switch (m.getName()) {
			// Looks the path up on the classpath with its leading slashes removed, whereas a
			// servlet container resolves it against the web application's root.
			case "getResourceAsStream":
				String path = ((String) a[0]).replaceFirst("^/+", "");
				return ServiceContext.class.getClassLoader().getResourceAsStream(path);
			case "getAttribute":
				return SERVLET_ATTRIBUTES.get((String) a[0]);
			// A null value makes ConcurrentHashMap.put throw NullPointerException here, whereas
			// the servlet API treats setAttribute with null as removeAttribute.
			case "setAttribute":
				SERVLET_ATTRIBUTES.put((String) a[0], a[1]);
				return null;
			case "removeAttribute":
				SERVLET_ATTRIBUTES.remove((String) a[0]);
				return null;
			default:
				return unsupported(ServletContext.class, m.getName());
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(ServiceContext.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			switch (m.getName()) {
			case "hashCode":
				return System.identityHashCode(p);
			case "equals":
				return p == a[0];
			case "toString":
				return type.getSimpleName();
			default:
				return handler.invoke(p, m, a);
			}
		});
	}

	private static Object unsupported(Class<?> type, String method) {
		throw new UnsupportedOperationException(type.getSimpleName() + "." + method + " is not available outside the web host");
	}
}
