package wfr.util;

/**
 * Inteiro mutavel, para devolver um valor atraves de um parametro.
 */
public class Int {

	private int value;

	public Int(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
