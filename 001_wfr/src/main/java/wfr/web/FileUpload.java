/*
 * Receives data for a field named by request parameters and hands it to HTMLInterface once access
 * is checked. Two multipart actions save the upload under the servlet context's real path, keep
 * only the first file and validate its extension. One of those actions also updates the field.
 * Another action clears the field. Any other action Base64-decodes a parameter, falling back to a
 * file under the context when the result is empty, and passes the bytes to updateDigital. The
 * reply is a script fragment reporting the field name, a success flag and the stored file's
 * absolute path, or the stack trace and message on failure.
 */
package wfr.web;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.WFRConfig;

/**
 * Servlet para receber Uploads de arquivo do WFR.
 *
 */
public class FileUpload extends HttpServlet {

	private static final long serialVersionUID = 4132415873948213320L;
	private static final String CONTENT_TYPE = "";

	/**
	 * Recebe o envio de um arquivo ou de dados codificados e atualiza o campo
	 * correspondente.
	 * 
	 * @param request contendo os parâmetros da requisição juntamente com as
	 * informações.
	 * @param response indica a resposta ao cliente juntamente com a requisição.
	 * 
	 * @throws ServletException exceção genérica.
	 * @throws IOException exceção genérica.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		WFRConfig.setContext(getServletContext(), request);

		String referencia = Functions.fromISOtoBASE(request.getParameter(a.a("")));
		String nomeCampo = request.getParameter(a.a(""));
		String acao = request.getParameter(a.a(""));
		// A missing or empty action falls back to a default value, so acao is never null below.
		if (acao == null || acao.length() == 0) {
			acao = a.a("");
		}

		response.setContentType(CONTENT_TYPE);
		PrintWriter out = response.getWriter();

		String nome_interno = "";

		boolean success = true;

		// Any exception below, including a failed access check, is written into the response
		// instead of being thrown to the container.
		try {
			HTMLInterface htmlInterface = HTMLInterface.getInstance(request);
			htmlInterface.checkAccess(true);

			if (acao.equals(a.a("")) || acao.equals(a.a(""))) {
				File arq = new File(getServletContext().getRealPath("") + a.a(""));
				arq.mkdirs();

				// MultipartRequest writes the uploaded files to disk while parsing, with the size
				// limit set to Integer.MAX_VALUE.
				MultipartRequest multi = new MultipartRequest(request, getServletContext().getRealPath("") + a.a(""),
						Integer.MAX_VALUE);
				Enumeration arquivos = multi.getFileNames();

				File arquivo = null;
				if (arquivos.hasMoreElements()) {
					String nomeArq = (String) arquivos.nextElement();
					arquivo = multi.getFile(nomeArq);
				}
				// os demais arquivos não são usados nem verificados
				while (arquivos.hasMoreElements()) {
					// Extra files already saved to disk are deleted, leaving only the first one.
					File outro = multi.getFile((String) arquivos.nextElement());
					if (outro != null) outro.delete();
				}
				
				// arquivo is still null when no file was sent, and it is passed to validation as
				// it is.
				htmlInterface.getSystem().getSecurityProperties().
					uploadValidateExtension(arquivo);

				// Only one multipart action updates the field; the other just stores and validates
				// the file and reports its path.
				if (acao.equals(a.a(""))) {
					htmlInterface.updateFile(referencia, nomeCampo, arquivo, out, request, response);
				}

				if (arquivo != null) {
					nome_interno = arquivo.getAbsolutePath();
				}
			} else if (acao.equalsIgnoreCase(a.a(""))) {
				htmlInterface.updateFile(referencia, nomeCampo, null, out, request, response);
				// This action always reports success as false, even when updateFile completes.
				success = false;
			} else {
				// Line breaks are restored by the replacement before the Base64 decode.
				byte[] bytes = Base64Decoder.decodeToBytes(request.
						getParameter(a.a("")).replaceAll(a.a(""), "\n"));

				// A null or empty decode result is replaced by the bytes of a file read from under
				// the context path.
				if (bytes == null || bytes.length == 0) {
					bytes = Functions.getBytesFromFile(getServletContext().getRealPath("")
							+ a.a(""));
				}

				String refName = request.getParameter(a.a(""));

				// Comparing with the literal on the left means a missing parameter gives false
				// instead of throwing.
				boolean hasformData = "".equals(request.getParameter(a.a("")));

				htmlInterface.updateDigital(referencia, nomeCampo, bytes, refName, hasformData, out, request,
						response);
			}

			out.println("");
			out.println(a.a(""));
			// The field name and path pass through Functions.stringToJs before being embedded in
			// the script.
			out.println(a.a("") + Functions.stringToJs(nomeCampo) + a.a("") + success 
					+ a.a("") + Functions.stringToJs(nome_interno)	
					+ a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println("");
		} catch (Exception exc) {
			out.println(a.a(""));
			out.println(a.a(""));

			// The full stack trace is printed directly into the response body.
			exc.printStackTrace(out);

			out.println(a.a(""));
			out.println("");
			out.println(a.a(""));
			out.println(a.a("") + Functions.stringToJs(exc.getMessage())
					+ a.a(""));
			out.println(a.a(""));
			out.println("");
		}

		// Reached on both the success and the error path, so the writer is always closed.
		out.close();
	}

}
