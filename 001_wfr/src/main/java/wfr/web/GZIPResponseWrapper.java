package wfr.web;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Resposta que compacta com GZIP tudo o que é escrito nela, usada pelos filtros
 * {@link GZIPFilter} e {@link CompressAndCacheFilter}. {@link #finishResponse()} encerra a compactação.
 */
public class GZIPResponseWrapper extends HttpServletResponseWrapper {

	private GZIPServletOutputStream stream;

	private PrintWriter writer;

	/**
	 * Saída que grava na saída da resposta original através de um GZIPOutputStream.
	 */
	private static class GZIPServletOutputStream extends ServletOutputStream {

		private final GZIPOutputStream gzip;

		GZIPServletOutputStream(ServletOutputStream output) throws IOException {
			this.gzip = new GZIPOutputStream(output);
		}

		@Override
		public void write(int b) throws IOException {
			gzip.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			gzip.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			gzip.flush();
		}

		@Override
		public void close() throws IOException {
			gzip.close();
		}
	}

	public GZIPResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	private GZIPServletOutputStream stream() throws IOException {
		if (stream == null) {
			addHeader("Content-Encoding", "gzip");
			stream = new GZIPServletOutputStream(getResponse().getOutputStream());
		}
		return stream;
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		return stream();
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			writer = new PrintWriter(new OutputStreamWriter(stream(), getCharacterEncoding()));
		}
		return writer;
	}

	/**
	 * O tamanho compactado difere do original; o cabeçalho não é repassado.
	 */
	@Override
	public void setContentLength(int len) {
	}

	@Override
	public void flushBuffer() throws IOException {
		if (writer != null) {
			writer.flush();
		} else if (stream != null) {
			stream.flush();
		}
	}

	/**
	 * Encerra a compactação e envia o restante dos dados ao cliente.
	 */
	public void finishResponse() throws IOException {
		if (writer != null) {
			writer.close();
		} else if (stream != null) {
			stream.close();
		}
	}

}
