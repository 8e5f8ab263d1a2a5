package wfr.com;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRMustChangePassword;
import wfr.exceptions.WFRUserNotLogged;

/**
 * Usuário autenticado em um sistema: código, login, nome, grupos de acesso e
 * sistemas que administra. O tipo de login diz como o acesso expira:
 * 'N' nunca expira; 'S' a senha expira depois de tantos dias da data informada
 * (a da última troca de senha), e o usuário deve trocá-la; 'A' o acesso expira
 * depois de tantos dias da data informada.
 */
public class WFRAccessUser implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final char NEVER_EXPIRES = 'N';
	public static final char PASSWORD_EXPIRES = 'S';
	public static final char ACCESS_EXPIRES = 'A';

	/** Usuário de um sistema que não requer autenticação. */
	public static final WFRAccessUser DEFAULT_USER = new WFRAccessUser(-1, a.a(""), a.a(""), NEVER_EXPIRES, -1, null);

	/** Usuário de quem ainda não se autenticou. */
	public static final WFRAccessUser ANONYMOUS_USER = new WFRAccessUser(-1, "", "", NEVER_EXPIRES, -1, null);

	private int code;
	private String login;
	private String name;
	private char loginType;
	private int expirationDays;
	private java.sql.Date date;
	private boolean rootManager;
	private boolean internal = true;
	private List<WFRAccessGroup> groups = new ArrayList<WFRAccessGroup>();
	private Set<String> managerOf = new HashSet<String>();

	public WFRAccessUser(int code, String login, String name, char loginType, int expirationDays, java.sql.Date date) {
		this.code = code;
		this.login = login;
		this.name = name;
		this.loginType = loginType;
		this.expirationDays = expirationDays;
		this.date = date;
	}

	public int getCode() {
		return code;
	}

	public String getLogin() {
		return login;
	}

	public char getLoginType() {
		return loginType;
	}

	public void addGroup(WFRAccessGroup group) {
		groups.add(group);
	}

	public List<WFRAccessGroup> getGroups() {
		return groups;
	}

	/**
	 * Primeiro grupo do usuário, ou null se ele não tiver grupo.
	 */
	public WFRAccessGroup getGroup() {
		return groups.isEmpty() ? null : groups.get(0);
	}

	public boolean moreThanOneGroup() {
		return groups.size() > 1;
	}

	public void setRootManager(boolean rootManager) {
		this.rootManager = rootManager;
	}

	public boolean isRootManager() {
		return rootManager;
	}

	public void setManagerOf(String systemCode) {
		managerOf.add(systemCode);
	}

	public boolean isManagerOf(String systemCode) {
		return rootManager || managerOf.contains(systemCode);
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	public boolean isInternal() {
		return internal;
	}

	/**
	 * Se o prazo do tipo de login informado já passou.
	 */
	private boolean expired(char type) {
		return loginType == type && expirationDays >= 0 && date != null
				&& date.getTime() + expirationDays * 86400000L <= System.currentTimeMillis();
	}

	public void checkMustChangePasswordAtLogon() throws WFRMustChangePassword {
		if (expired(PASSWORD_EXPIRES))
			throw new WFRMustChangePassword(ExceptionMessage.LABEL_CHANGE_PASSWORD);
	}

	public void checkAccessPeriodExpiredAtLogon() throws WFRUserNotLogged {
		if (expired(ACCESS_EXPIRES))
			throw new WFRUserNotLogged(ExceptionMessage.ERROR_DENIED_ACCESS, login, "");
	}

	/**
	 * Verifica, durante a sessão, se o acesso do usuário expirou e, quando
	 * checkPassword, se ele deve trocar a senha.
	 */
	public void checkAccess(boolean checkPassword) throws WFRAccessDenied, WFRMustChangePassword {
		if (expired(ACCESS_EXPIRES))
			throw new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACCESS);
		if (checkPassword)
			checkMustChangePasswordAtLogon();
	}
}
