package bemajava;

/**
 * Stand-in for the Bematech driver's BemaInteger: the number a driver call fills.
 */
public class BemaInteger {

	public int number;

	public int getNumber() {
		return number;
	}
}
