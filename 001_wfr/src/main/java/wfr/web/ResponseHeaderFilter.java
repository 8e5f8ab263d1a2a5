/*
 * Adds every init parameter of this filter as a response header on each request, then passes the
 * request down the chain. init stores the configuration that doFilter reads, and destroy clears
 * it.
 */
package wfr.web;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.util.Settings;

public class ResponseHeaderFilter implements Filter {
	private FilterConfig fc;

	@Override
	public void init(FilterConfig fc) {
		this.fc = fc;
	}


	@Override
	public void destroy() {
		this.fc = null;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletResponse resp = (HttpServletResponse) response;

		Enumeration<?> params = this.fc.getInitParameterNames();
		while (params.hasMoreElements()) {
			String name = (String) params.nextElement();
			String value = this.fc.getInitParameter(name);
			// A parameter whose value equals the marker string gets Settings.CHARSET as its header
			// value instead, and also sets the response encoding.
			if(a.a("").equals(this.fc.getInitParameter(name))){
				resp.addHeader(name, Settings.CHARSET);
				resp.setCharacterEncoding(Settings.CHARSET);
			}else{
			resp.addHeader(name, value);
			}
		}

		chain.doFilter(request, resp);
	}

}
