/*
 * Checks the expiry rules of WFRAccessUser. Each test builds a user from a login type, a day limit
 * and a reference date set some days in the past. It then calls the two logon checks and
 * checkAccess, and asserts which calls pass and which throw. The flag given to checkAccess decides
 * whether an expired password is reported at all.
 */
package wfr.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Date;

import org.junit.Test;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRMustChangePassword;
import wfr.exceptions.WFRUserNotLogged;

/**
 * Expiracao do acesso conforme o tipo de login: 'N' nunca, 'S' a senha, 'A' o acesso.
 */
public class WFRAccessUserTest {

	/**
	 * One day in milliseconds, used to move the reference date back.
	 */
	private static final long DIA = 86400000L;

	// data informada ha tantos dias
	private static Date haDias(int dias) {
		// DIA is long, so dias * DIA is computed in long; 400 days is 34,560,000,000 ms, which
		// would overflow an int.
		return new Date(System.currentTimeMillis() - dias * DIA);
	}

	@Test
	public void loginQueNuncaExpiraPassaEmTodasAsVerificacoes() throws Exception {
		WFRAccessUser user = new WFRAccessUser(1, "ana", "Ana", 'N', 10, haDias(400));
		user.checkMustChangePasswordAtLogon();
		user.checkAccessPeriodExpiredAtLogon();
		user.checkAccess(true);
	}

	@Test
	public void dentroDoPrazoOuSemPrazoNaoExpira() throws Exception {
		// 29 days against a 30-day limit is still inside the period; a limit of -1 lets even 400
		// days pass; a null date under 'S' passes too.
		new WFRAccessUser(1, "ana", "Ana", 'A', 30, haDias(29)).checkAccess(true);
		new WFRAccessUser(1, "ana", "Ana", 'S', 30, haDias(29)).checkMustChangePasswordAtLogon();
		new WFRAccessUser(1, "ana", "Ana", 'A', -1, haDias(400)).checkAccessPeriodExpiredAtLogon();
		new WFRAccessUser(1, "ana", "Ana", 'S', 30, null).checkAccess(true);
	}

	@Test
	public void senhaVencidaObrigaATrocarMasNaoNegaOAcesso() throws Exception {
		// Type 'S' with 31 days against a 30-day limit: only the password has expired.
		WFRAccessUser user = new WFRAccessUser(1, "ana", "Ana", 'S', 30, haDias(31));
		user.checkAccessPeriodExpiredAtLogon();
		user.checkAccess(false);
		try {
			// Only with true does checkAccess report the expired password.
			user.checkAccess(true);
			fail();
		} catch (WFRMustChangePassword e) {
			assertEquals(ExceptionMessage.LABEL_CHANGE_PASSWORD, e.getLabelMessage());
		}
		try {
			user.checkMustChangePasswordAtLogon();
			fail();
		} catch (WFRMustChangePassword e) {
			assertEquals(ExceptionMessage.LABEL_CHANGE_PASSWORD, e.getLabelMessage());
		}
	}

	@Test
	public void acessoVencidoNegaOLoginEASessao() throws Exception {
		// Type 'A' past its limit: the password check passes, but the logon fails with
		// WFRUserNotLogged carrying the login name.
		WFRAccessUser user = new WFRAccessUser(1, "ana", "Ana", 'A', 30, haDias(31));
		user.checkMustChangePasswordAtLogon();
		try {
			user.checkAccessPeriodExpiredAtLogon();
			fail();
		} catch (WFRUserNotLogged e) {
			assertEquals(ExceptionMessage.ERROR_DENIED_ACCESS, e.getLabelMessage());
			assertEquals("ana", e.getUser());
		}
		try {
			user.checkAccess(false);
			fail();
		} catch (WFRAccessDenied e) {
			assertEquals(ExceptionMessage.ERROR_DENIED_ACCESS, e.getLabelMessage());
		}
	}
}
