/*
 * Streams a GZIP file out to a plain file through an 8192-byte buffer.
 */
package wfr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Rotinas de compressao de arquivos.
 */
public class Compression {

	/**
	 * Descompacta o arquivo GZIP fileIn para o arquivo fileOut.
	 */
	public static void gzipExtract(File fileIn, File fileOut) throws IOException {
		// Null until opened, so the finally block closes only streams that exist; fileOut is
		// created only after fileIn opens as GZIP.
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new GZIPInputStream(new FileInputStream(fileIn));
			out = new FileOutputStream(fileOut);
			byte[] buffer = new byte[8192];
			int count;
			// Only the count bytes just read are written; -1 ends the loop.
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} finally {
			if (in != null) in.close();
			if (out != null) out.close();
		}
	}
}
