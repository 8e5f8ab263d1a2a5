package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the browser's JSObject, whose getWindow(Applet) the JDK no longer has.
 * The window of a page is handed in by the browser's Java plug-in, which is not rebuilt:
 * outside a browser there is no window, and getWindow says so.
 */
public abstract class JSObject {

	public abstract Object eval(String script);

	public static JSObject getWindow(Applet applet) {
		throw new IllegalStateException("no browser window hosts " + applet.getClass().getName());
	}
}
