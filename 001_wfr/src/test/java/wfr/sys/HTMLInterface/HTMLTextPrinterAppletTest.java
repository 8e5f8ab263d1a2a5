/*
 * Checks fixPort, which keeps reserved names such as PRN, COM and LPT ports and device paths, and
 * turns anything else, null included, into LPT1.
 */
package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Regra da porta de impressão do HTMLTextPrinterApplet: portas conhecidas ficam, as demais viram LPT1.
 */
public class HTMLTextPrinterAppletTest {

	@Test
	public void portasReservadasLptComEDispositivosFicamAsDemaisViramLpt1() {
		assertEquals("prn", HTMLTextPrinterApplet.fixPort("prn"));
		assertEquals("com2", HTMLTextPrinterApplet.fixPort("com2"));
		assertEquals("LPT3", HTMLTextPrinterApplet.fixPort("LPT3"));
		assertEquals("/dev/usb/lp0", HTMLTextPrinterApplet.fixPort("/dev/usb/lp0"));
		assertEquals("LPT1", HTMLTextPrinterApplet.fixPort("ABCD"));
		// A path outside /dev is not taken as a device, so it falls back to LPT1 like an unknown
		// name.
		assertEquals("LPT1", HTMLTextPrinterApplet.fixPort("/tmp/saida.txt"));
		assertEquals("LPT1", HTMLTextPrinterApplet.fixPort(null));
	}
}
