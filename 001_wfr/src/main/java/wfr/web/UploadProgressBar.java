package wfr.web;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.fileupload.ProgressListener;

import wfr.util.Resources;

/**
 * Progresso de um envio de arquivos: acompanha a leitura da requisição (como ProgressListener do
 * ServletFileUpload) e fica na sessão para ser consultado pela FormProgressBarAction, que o escreve
 * como JSON.
 */
public class UploadProgressBar implements ProgressListener, Serializable {

	private static final long serialVersionUID = -6014573622404867155L;

	private static final UploadProgressBar NULL_INSTANCE = new UploadProgressBar(null);

	private Resources resources;

	private volatile long bytesRead;

	private volatile long contentLength = -1;

	private volatile int items;

	private volatile int percent;

	public UploadProgressBar(Resources resources) {
		this.resources = resources;
	}

	/**
	 * Barra de um envio que não está (ou não está mais) na sessão.
	 */
	public static UploadProgressBar nullInstance() {
		return NULL_INSTANCE;
	}

	@Override
	public void update(long bytesRead, long contentLength, int items) {
		this.bytesRead = bytesRead;
		this.contentLength = contentLength;
		this.items = items;
		if (contentLength > 0) {
			this.percent = (int) (bytesRead * 100 / contentLength);
		}
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	@Override
	public String toString() {
		Locale locale = resources == null ? Locale.getDefault() : resources.getLocale();
		return "{\"percent\":" + percent + ",\"label\":\"" + NumberFormat.getPercentInstance(locale).format(percent / 100.0)
				+ "\",\"bytesRead\":" + bytesRead + ",\"contentLength\":" + contentLength + ",\"items\":" + items + "}";
	}

}
