package wfr.sys.HTMLInterface;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

import wfr.util.biometry.Driver;
import wfr.util.biometry.fingerprint.nitgen.Hamster;

/**
 * Captura de impressão digital usada pelo HTMLDigitalCaptureApplet: carrega o driver do leitor a partir
 * da pasta das bibliotecas nativas, captura a digital e guarda a imagem da última captura. As mensagens
 * de erro vêm dos parâmetros do applet.
 */
public class HTMLDigitalCapture {

	/**
	 * Erros da captura; o valor é o nome do parâmetro do applet que traz a mensagem.
	 */
	public enum DigitalCaptureErrors {

		USER_CANCELLED_PROCESS,

		WAIT_TIME_IS_OVER,

		TRYING_SAVE_IMAGE,

		FINGERPRINT_CATCH_FAILED,

		DEVICE_INIT_FAILED;

		public String getValue() {
			return name();
		}
	}

	/**
	 * O tempo de espera pela digital terminou.
	 */
	public static class DigitalCaptureTimeoutException extends Exception {

		private static final long serialVersionUID = -2187011593457224581L;

		public DigitalCaptureTimeoutException(String message) {
			super(message);
		}
	}

	/**
	 * O usuário cancelou a captura.
	 */
	public static class DigitalCaptureCancelException extends Exception {

		private static final long serialVersionUID = 5923018472710352962L;

		public DigitalCaptureCancelException(String message) {
			super(message);
		}
	}

	private final Map<DigitalCaptureErrors, String> errors = new EnumMap<DigitalCaptureErrors, String>(DigitalCaptureErrors.class);

	private String libraryDir;

	private String skinFileName;

	private String lastImg = "";

	public HTMLDigitalCapture(String libraryDir) {
		this.libraryDir = libraryDir;
	}

	public void setSkinFileName(String skinFileName) {
		this.skinFileName = skinFileName;
	}

	public void addError(DigitalCaptureErrors error, String message) {
		errors.put(error, message);
	}

	/**
	 * Captura uma digital (purpose 1: cadastro, 2: verificação) esperando até timeout milissegundos e
	 * devolve o texto (FIR) da digital capturada.
	 */
	public String capture(int purpose, int timeout) throws Exception {
		System.setProperty("jna.library.path", libraryDir);
		Driver driver = new Hamster();
		long start = System.currentTimeMillis();
		try {
			if (!driver.capture(purpose, timeout)) {
				throw new Exception(errors.get(DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED));
			}
		} catch (Driver.BiometricDriverError e) {
			if (timeout > 0 && System.currentTimeMillis() - start >= timeout) {
				throw new DigitalCaptureTimeoutException(errors.get(DigitalCaptureErrors.WAIT_TIME_IS_OVER));
			}
			throw new DigitalCaptureCancelException(errors.get(DigitalCaptureErrors.USER_CANCELLED_PROCESS));
		} catch (LinkageError e) {
			// biblioteca nativa do leitor ausente ou inválida
			throw new Exception(errors.get(DigitalCaptureErrors.DEVICE_INIT_FAILED), e);
		}
		lastImg = driver.getLastFIRImage();
		return driver.getLastFIRText();
	}

	public String getLastImg() {
		return lastImg;
	}

	public String getLastImgBase64() {
		return Base64.getMimeEncoder().encodeToString(lastImg.getBytes());
	}

	public static void saveBytesToFile(byte[] bytes, String fileName) throws Exception {
		OutputStream out = new FileOutputStream(fileName);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

}
