/*
 * Wraps every request with the per-request state the framework needs. It publishes the request and
 * response through HTMLInterface, loads the context and language resources, and reattaches a
 * session-stored HTMLInterface chosen by a request parameter, calling beginWork before the chain
 * and endWork after it. A config value can block servlet paths that match a pattern with 403. The
 * finally block ends the interface's work and closes any WFRData left on the request, even when
 * the chain throws.
 */
package wfr.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.WFRConfig;

public class ContextFilter implements Filter
{
    private static final Logger logger = Logger.getLogger(ContextFilter.class);
    /**
     * Static, so the cookie or config language lookup runs once per class loader; later requests
     * only call Resources.getInstance(request).
     */
    private static boolean contextLoaded = false;
    
    /**
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterconfig) throws ServletException 
	{
	}

	/**
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() 
	{
	}

	/**
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest  httpRequest  = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;
        String interfaceId = request.getParameter(a.a(""));
        
        // Set before anything else so code deeper in the chain can reach the current request and
        // response.
        HTMLInterface.CURRENT_REQUEST.set(httpRequest);
        HTMLInterface.CURRENT_RESPONSE.set(httpResponse);
        
        // Debug sites
		if (Functions.stringToBoolean(WFRConfig.config().get(a.a(""),a.a("")))) {
			try {
				// Debug output goes to standard out; a failure to build the URL is logged and does
				// not stop the request.
				System.out.println(Functions.getURLTotal(httpRequest));
			} catch (Exception e) {
	            logger.error(e);
			}
		}
        
        HTMLInterface htmlInterface = null;
        try {
	        if (!contextLoaded)
	        {
	            WFRConfig.setContext(httpRequest.getSession().getServletContext(), httpRequest);
	            // The language comes from a cookie and falls back to the configured default when
	            // that cookie is missing or blank.
	            String lang = Functions.getCookie(httpRequest, "");
	            if (lang == null || lang.trim().length() == 0)
	                lang = WFRConfig.config().get(a.a(""),a.a(""));
	            Resources.getInstance(httpRequest, lang);
	            
	            contextLoaded = true;
	        }
	        else
	            Resources.getInstance(httpRequest);
	        
	        // The interface is found by a session attribute named prefix + parameter value; a
	        // missing id or attribute leaves htmlInterface null, so the finally block skips
	        // endWork.
	        if (interfaceId != null && interfaceId.length() > 0 && (htmlInterface = (HTMLInterface)httpRequest.getSession().getAttribute(a.a("")+interfaceId)) != null) {
	            httpRequest.setAttribute(a.a(""), htmlInterface);
	            htmlInterface.beginWork(httpRequest);
	        }
	        
			String nob = WFRConfig.config().get(a.a(""),a.a(""));
			// Path blocking applies only when the config value equals this literal; any other
			// value sends every request down the chain.
			if (nob.equals(""))
			{
			    if (httpRequest.getServletPath().matches(a.a(""))) {
		            httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
				} else {
					chain.doFilter(request, response);
				}
			}
		    else {
		        chain.doFilter(request, response);
		    }
        } finally {
        	// endWork errors are logged rather than thrown, so they do not hide the chain's
        	// outcome and the WFRData close below still runs.
        	if (htmlInterface != null) {
        		try {
            		htmlInterface.endWork(httpRequest);
				} catch (Exception e) {
		            logger.error(e);
				}
        	}
        	
        	// Closes the WFRData stored on the request by code further down the chain.
        	if (httpRequest.getAttribute(a.a("")) != null) {
        		((WFRData)httpRequest.getAttribute(a.a(""))).close();
        	}
        }
    }
}
