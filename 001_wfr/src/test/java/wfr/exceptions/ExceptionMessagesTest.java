/*
 * Checks the texts that exception labels resolve to in the thread's Resources bundle and how each
 * exception builds its show message from them. InnerException passes through the message of its
 * cause, whether that cause is a framework exception or a plain Java one.
 */
package wfr.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import wfr.util.Resources;

/**
 * Texts shown for the framework exceptions, read from the message bundle by their label.
 */
public class ExceptionMessagesTest {

	private final Resources rsc = Resources.getThreadResources();

	@Test
	public void everyLabelHasATextInTheBundle() {
		String missing = rsc.getString("NO_SUCH_LABEL");
		// a key missing from the bundle shows as the key between brackets
		assertEquals("[NO_SUCH_LABEL]", missing);
		for (ExceptionMessage label : ExceptionMessage.values()) {
			String text = rsc.getString(label);
			// A text starting with a bracket is taken as a label missing from the bundle, and
			// blank texts fail as well; the label name is the failure message.
			assertFalse(label.name(), text.startsWith("[") || text.trim().length() == 0);
		}
	}

	@Test
	public void showMessageIsTheLabelTextFollowedByTheDetail() {
		assertEquals("Error: denied access", new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACCESS).getShowMessage(rsc));
		// With a detail, the show message is the label text, a newline, then the detail.
		assertEquals("Error: stopped rule execution\nparado pelo fluxo",
				new WFRRuleStopException(ExceptionMessage.ERROR_STOPPED_RULE_EXECUTION, "parado pelo fluxo").getShowMessage(rsc));
	}

	@Test
	public void innerExceptionShowsTheMessageOfItsCause() {
		assertEquals("Change password",
				new InnerException(new WFRMustChangePassword(ExceptionMessage.LABEL_CHANGE_PASSWORD)).getShowMessage(rsc));
		// A non-framework cause shows its own message text unchanged.
		assertEquals("disco cheio", new InnerException(new IllegalStateException("disco cheio")).getShowMessage(rsc));
	}
}
