package org.dalreza.server.webapp;

import com.vaadin.Application;
import com.vaadin.terminal.gwt.server.WebApplicationContext;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;

/**
 * Starts a Vaadin application object as ApplicationServlet does, on a stand-in HTTP session, and
 * finds and works its components as the browser would.
 */
class VaadinApps {

	/**
	 * @param properties the servlet's init-params
	 */
	static <A extends Application> A start(A application, String url, Properties properties) throws Exception {
		Map<String, Object> attributes = new HashMap<String, Object>();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(VaadinApps.class.getClassLoader(), new Class<?>[] { HttpSession.class },
				(proxy, method, args) -> switch (method.getName()) {
				case "getAttribute" -> attributes.get(args[0]);
				case "setAttribute" -> attributes.put((String) args[0], args[1]);
				case "getId" -> "vaadin-test-" + System.identityHashCode(proxy);
				case "hashCode" -> System.identityHashCode(proxy);
				case "equals" -> proxy == args[0];
				default -> null;
				});
		application.start(new URL(url), properties, WebApplicationContext.getApplicationContext(session));
		return application;
	}

	/** What the browser sends when the URI fragment changes (a link, the back button). */
	static void browseTo(RefVaadinTemplate template, String fragment) {
		template.urifu.changeVariables(template.urifu, Collections.<String, Object> singletonMap("fragment", fragment));
	}

	/** The first component of the type in the tree, depth first, or null. */
	static <T> T find(Component root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ComponentContainer) {
			for (Iterator<Component> i = ((ComponentContainer) root).getComponentIterator(); i.hasNext();) {
				T found = find(i.next(), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first button with the caption in the tree, or null. */
	static Button button(Component root, String caption) {
		if (root instanceof Button && caption.equals(((Button) root).getCaption())) {
			return (Button) root;
		}
		if (root instanceof ComponentContainer) {
			for (Iterator<Component> i = ((ComponentContainer) root).getComponentIterator(); i.hasNext();) {
				Button found = button(i.next(), caption);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
