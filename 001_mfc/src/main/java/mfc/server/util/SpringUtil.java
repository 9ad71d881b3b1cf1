/*
 * Looks up a Spring bean by name from the root web application context, reached through the
 * servlet context that ZiZiInitServlet stored.
 */
package mfc.server.util;

import mfc.server.sys.ZiZiInitServlet;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SpringUtil {

	public static Object getBean(String beanName) {
		// Throws IllegalStateException when no root context is registered.
		WebApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(ZiZiInitServlet.getContext());
		return ctx.getBean(beanName);
	}
	
}
