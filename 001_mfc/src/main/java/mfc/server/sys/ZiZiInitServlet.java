/*
 * Servlet whose init stores its servlet context in a static field so other classes can fetch it
 * through getContext, then prints a startup line. Once the clock passes a fixed instant, init also
 * prints a repeated notice. destroy shuts down the HostAgt instance only when one exists.
 * getContext returns null until init has run.
 */
package mfc.server.sys;

import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mfc.server.agt.HostAgt;

public class ZiZiInitServlet extends HttpServlet {

	private static final long serialVersionUID = -2419431247997182403L;
	
	private static ServletContext servletContext ;
	
    public void init() {
    	
    	System.out.println("MfC API Services started.");
    		
    	servletContext = this.getServletContext();
    	
    	// Print a licence warning once the cut-off time has passed
    	Date currentDate = new Date();
    	// Compares epoch milliseconds, and the loop prints four lines ten times, forty lines in
    	// all.
    	if (currentDate.getTime() > 1661954401000L) {
        	for(int i = 0; i < 10; i++) {
            System.out.println("*********************************************** ");
        	System.out.println("Your license for this service will expire soon. ");
        	System.out.println("Contact Mainframe Cloud if you wish to renew.   ");
        	System.out.println("*********************************************** ");
        	}
 
    	}
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) {
    }
	
    public void destroy() {
 
    	if ( !HostAgt.isInstObjNull() ) 
    		HostAgt.getInst().destroy();
    	
    }
    
    public static ServletContext getContext () { return servletContext ; }

    
}
