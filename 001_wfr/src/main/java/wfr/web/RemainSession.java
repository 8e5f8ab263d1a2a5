package wfr.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

/**
 * Responsável por emitir respostas para a solicitação de keep-alive da sessão
 */
public class RemainSession extends HttpServlet {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -3236902216734457391L;

	/**
	 * Tipo de resposta ao cliente
	 */
	private static final String CONTENT_TYPE = "";

	/**
	 * Método post não faz nada
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	}

	/**
	 * Método get emite resposta, apenas para impedir que a sessão seja
	 * contabilizada como ociosa
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setContentType(CONTENT_TYPE);
		resp.setHeader(a.a(""), a.a(""));
		resp.setHeader(a.a(""), a.a(""));
		resp.setDateHeader(a.a(""), 0);
		PrintWriter out = resp.getWriter();
		out.println(new Date() + a.a("") + req.getSession().getId());
	}

}
