/*
 * Runs one fingerprint capture by hand: calls the applet's setup methods, captures through the
 * Hamster driver, saves the image string's bytes to a file and prints the text template.
 */
package wfr.util.biometry;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLDigitalCapture;
import wfr.sys.HTMLInterface.HTMLDigitalCaptureApplet;
import wfr.util.biometry.fingerprint.nitgen.Hamster;

public class DriverTest {
	public static void main(String[] args) throws Exception {
		System.out.println(a.a(""));
		HTMLDigitalCaptureApplet applet = new HTMLDigitalCaptureApplet();
		applet.winSystemDir();
		applet.extractLib();
		Driver biodriver = new Hamster();

		// Any s other than 1, such as this 2, makes Hamster capture with the audit purpose; -1 is
		// passed to the native call as the timeout.
		biodriver.capture(2, -1);
		HTMLDigitalCapture.saveBytesToFile(biodriver.getLastFIRImage().getBytes(), a.a(""));
		System.out.print(biodriver.getLastFIRText());
	}

}
