package wfr.web;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import wfr.util.Resources;

/**
 * Progresso de um envio de arquivos como a FormProgressBarAction o escreve em JSON.
 */
public class UploadProgressBarTest {

	@Test
	public void percentualSoMudaQuandoOTamanhoEConhecido() {
		UploadProgressBar bar = new UploadProgressBar(Resources.getThreadResources());
		// 50 of 200 bytes is 25%. Then a length of -1 (unknown) leaves the percent at its last
		// value of 25.
		bar.update(50, 200, 1);
		String json = bar.toString();
		assertTrue(json, json.contains("\"percent\":25,") && json.contains("\"bytesRead\":50,")
				&& json.contains("\"contentLength\":200,") && json.contains("\"items\":1}"));
		bar.update(300, -1, 2);
		assertTrue(bar.toString(), bar.toString().contains("\"percent\":25,"));
	}
}
