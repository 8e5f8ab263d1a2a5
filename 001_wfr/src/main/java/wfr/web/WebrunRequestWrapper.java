/*
 * Answers every HttpServletRequest call with a fixed empty result (null, false or zero) or does
 * nothing when the call returns no value, except getSession(), which returns the one
 * WebrunSessionWrapper built in the constructor. The object keeps no request state apart from that
 * session, so headers, parameters, attributes, body and address data all come back empty. Code
 * that takes this object must treat every accessor as possibly null, and may rely only on the
 * session and its id.
 */
package wfr.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

/**
 * Classe vazia para ser utilizada como request durante o módulo webrun.
 */
public class WebrunRequestWrapper implements HttpServletRequest {

	/**
	 * Created once per request object, so every call to getSession() returns the same session, and
	 * the id stays the same for the life of this request.
	 */
	private WebrunSessionWrapper session;
	
	/**
	 * Building the session here means a fresh id is generated for each request object, even if the
	 * session is never asked for.
	 */
	public WebrunRequestWrapper() {
		this.session = new WebrunSessionWrapper();
	}

	@Override
	public String getCharacterEncoding() {
		return null;
	}

	@Override
	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	@Override
	public String getLocalAddr() {
		return null;
	}

	@Override
	public boolean authenticate(HttpServletResponse response)
			throws IOException, ServletException {
		return false;
	}

	@Override
	public String getServerName() {
		return null;
	}

	/**
	 * This is the only accessor that returns real data; callers can read getId() on the result,
	 * but attributes stored on it are not kept.
	 */
	@Override
	public HttpSession getSession() {
		return this.session;
	}

	@Override
	public String getRealPath(String arg0) {
		return null;
	}

	@Override
	public StringBuffer getRequestURL() {
		return null;
	}

	/**
	 * Zero is returned while getInputStream() and getReader() return null, so no body can be read
	 * in any case.
	 */
	@Override
	public int getContentLength() {
		return 0;
	}

	@Override
	public DispatcherType getDispatcherType() {
		return null;
	}

	@Override
	public int getLocalPort() {
		return 0;
	}

	@Override
	public Principal getUserPrincipal() {
		return null;
	}

	@Override
	public long getDateHeader(String arg0) {
		return 0;
	}

	@Override
	public String getContentType() {
		return null;
	}

	@Override
	public String getMethod() {
		return null;
	}

	@Override
	public String getProtocol() {
		return null;
	}

	@Override
	public String getRequestURI() {
		return null;
	}

	@Override
	public ServletContext getServletContext() {
		return null;
	}

	@Override
	public String getLocalName() {
		return null;
	}

	@Override
	public String getHeader(String arg0) {
		return null;
	}

	/**
	 * Returns null rather than an empty enumeration, so callers that loop over locales must check
	 * for null first.
	 */
	@Override
	public Enumeration getLocales() {
		return null;
	}

	@Override
	public boolean isSecure() {
		return false;
	}

	@Override
	public String getPathInfo() {
		return null;
	}

	@Override
	public String getQueryString() {
		return null;
	}

	/**
	 * The encoding passed in is dropped, so getCharacterEncoding() still returns null afterwards.
	 */
	@Override
	public void setCharacterEncoding(String arg0)
			throws UnsupportedEncodingException {
	}

	@Override
	public Cookie[] getCookies() {
		return null;
	}

	@Override
	public Enumeration getHeaders(String arg0) {
		return null;
	}

	@Override
	public Locale getLocale() {
		return null;
	}

	/**
	 * Both startAsync forms return null, which agrees with isAsyncSupported() reporting false.
	 */
	@Override
	public AsyncContext startAsync() {
		return null;
	}

	@Override
	public Enumeration getAttributeNames() {
		return null;
	}

	@Override
	public boolean isUserInRole(String arg0) {
		return false;
	}

	@Override
	public AsyncContext startAsync(ServletRequest arg0, ServletResponse arg1) {
		return null;
	}

	/**
	 * No stream is provided; a caller that reads the body without a null check gets a
	 * NullPointerException.
	 */
	@Override
	public ServletInputStream getInputStream() throws IOException {
		return null;
	}

	@Override
	public String getContextPath() {
		return null;
	}

	@Override
	public void removeAttribute(String arg0) {
	}

	@Override
	public AsyncContext getAsyncContext() {
		return null;
	}

	@Override
	public void logout() throws ServletException {
	}

	@Override
	public Enumeration getHeaderNames() {
		return null;
	}

	@Override
	public boolean isRequestedSessionIdValid() {
		return false;
	}

	@Override
	public int getIntHeader(String arg0) {
		return 0;
	}

	@Override
	public String getPathTranslated() {
		return null;
	}

	/**
	 * Returns null rather than an empty map, so code that walks the parameters must guard against
	 * null.
	 */
	@Override
	public Map getParameterMap() {
		return null;
	}

	@Override
	public Enumeration getParameterNames() {
		return null;
	}

	@Override
	public String getServletPath() {
		return null;
	}

	/**
	 * Returns null whatever the flag is, even though getSession() with no argument always has a
	 * session to return.
	 */
	@Override
	public HttpSession getSession(boolean arg0) {
		return null;
	}

	@Override
	public String getRequestedSessionId() {
		return null;
	}

	@Override
	public boolean isAsyncSupported() {
		return false;
	}

	@Override
	public boolean isAsyncStarted() {
		return false;
	}

	@Override
	public String getRemoteHost() {
		return null;
	}

	/**
	 * Always null, so a value given to setAttribute cannot be read back from the request.
	 */
	@Override
	public Object getAttribute(String arg0) {
		return null;
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String arg0) {
		return null;
	}

	/**
	 * Every parameter name gives null, so code that expects a value must handle a missing one.
	 */
	@Override
	public String getParameter(String arg0) {
		return null;
	}

	@Override
	public String getAuthType() {
		return null;
	}

	@Override
	public String[] getParameterValues(String arg0) {
		return null;
	}

	@Override
	public Part getPart(String arg0) throws IOException,
			IllegalStateException, ServletException {
		return null;
	}

	@Override
	public int getServerPort() {
		return 0;
	}

	@Override
	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	@Override
	public void login(String arg0, String arg1) throws ServletException {
	}

	/**
	 * Attributes are discarded here, matching the empty getAttributeNames() and getAttribute()
	 * results.
	 */
	@Override
	public void setAttribute(String arg0, Object arg1) {
	}

	@Override
	public BufferedReader getReader() throws IOException {
		return null;
	}

	@Override
	public int getRemotePort() {
		return 0;
	}

	@Override
	public String getRemoteAddr() {
		return null;
	}

	@Override
	public String getRemoteUser() {
		return null;
	}

	@Override
	public Collection<Part> getParts() throws IOException,
			IllegalStateException, ServletException {
		return null;
	}

	@Override
	public String getScheme() {
		return null;
	}

	@Override
	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

}
