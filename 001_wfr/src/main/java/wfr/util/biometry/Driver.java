package wfr.util.biometry;

/**
 * Driver class
 * Abstract class for the base of biometric devices
 *
 */
public abstract class Driver{
	/**
	 * Generic error for Driver
	 *
	 */
	public static class BiometricDriverError extends Exception{
		private static final long serialVersionUID = 7608738164363771181L;

		public BiometricDriverError(String message){
			super(message);
		}
	}
	
	public abstract boolean capture(int s, int timeout) throws BiometricDriverError;
	
	public abstract String getLastFIRImage();
	
	public abstract String getLastFIRText();
}
