/*
 * Gives an HttpSession that stores nothing. Every attribute and value call is ignored or returns
 * null, zero or false, and nothing happens on invalidate. Only getId() returns data: a GUID made
 * by RandomGUID.newGUID() when the object is built.
 */
package wfr.web;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import wfr.util.RandomGUID;

/**
 * Classe vazia para ser utilizada como sessão durante a execução do webrun
 */
public class WebrunSessionWrapper implements HttpSession {

	/**
	 * Set once in the constructor and never changed, so every getId() call on one instance returns
	 * the same string.
	 */
	private String guid;
	
	public WebrunSessionWrapper() {
		this.guid = RandomGUID.newGUID();
	}
	
	@Override
	public void putValue(String arg0, Object arg1) {
	}

	@Override
	public HttpSessionContext getSessionContext() {
		return null;
	}

	@Override
	public ServletContext getServletContext() {
		return null;
	}

	@Override
	public void removeValue(String arg0) {
	}

	@Override
	public void removeAttribute(String arg0) {
	}

	/**
	 * The value is dropped, so getAttribute() still returns null for that name.
	 */
	@Override
	public void setAttribute(String arg0, Object arg1) {
	}

	@Override
	public void setMaxInactiveInterval(int arg0) {
	}

	@Override
	public String[] getValueNames() {
		return null;
	}

	@Override
	public int getMaxInactiveInterval() {
		return 0;
	}

	@Override
	public Enumeration getAttributeNames() {
		return null;
	}

	@Override
	public Object getAttribute(String arg0) {
		return null;
	}

	/**
	 * Nothing happens, so the session stays usable and keeps its id after this call.
	 */
	@Override
	public void invalidate() {
	}

	@Override
	public long getCreationTime() {
		return 0;
	}

	@Override
	public boolean isNew() {
		return false;
	}

	@Override
	public Object getValue(String arg0) {
		return null;
	}

	@Override
	public long getLastAccessedTime() {
		return 0;
	}

	@Override
	public String getId() {
		return this.guid;
	}

}
