package wfr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Junta varios arquivos (scripts) em um unico arquivo.
 */
public class MergeFiles {

	/**
	 * Grava em dir + name o conteudo dos arquivos dir + files[i], na ordem da
	 * lista, separados por uma quebra de linha.
	 */
	public static void merge(String dir, List<?> files, String name) throws IOException {
		OutputStream out = new FileOutputStream(new File(dir, name));
		try {
			byte[] buffer = new byte[8192];
			for (Object file : files) {
				InputStream in = new FileInputStream(new File(dir, file.toString()));
				try {
					int count;
					while ((count = in.read(buffer)) > 0) {
						out.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				out.write('\n');
			}
		} finally {
			out.close();
		}
	}
}
