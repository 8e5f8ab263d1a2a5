/*
 * Answers GET with two script blocks sent five seconds apart; the first is flushed before the
 * pause, so the client receives it while the request is still open.
 */
package wfr.web;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.util.Logger;

public class Test extends HttpServlet {
	private static final long serialVersionUID = -8591889785578564593L;
	private static final String CONTENT_TYPE = "text/html";
	private static Logger logger = Logger.getLogger(Test.class);

	public void init() throws ServletException {
	}

	public void destroy() {
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setContentType(CONTENT_TYPE);
		PrintWriter out = response.getWriter();

		// Writes 499 spaces, since i runs from 1 to 499, ahead of the first block.
		for (int i = 1; i < 500; i++)
			out.print(' ');

		out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println("</script>");

		out.flush();

		try {
			// An interrupted sleep is logged and the second block is still written.
			Thread.sleep(5000);

		} catch (Exception e) {
			logger.error("SYSTEM", "", e);
		}

		out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println("</script>");

		out.close();
	}
}
