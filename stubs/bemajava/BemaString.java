package bemajava;

/**
 * Stand-in for the Bematech driver's BemaString: the text buffer a driver call fills.
 */
public class BemaString {

	public String buffer = "";

	public String getBuffer() {
		return buffer;
	}
}
