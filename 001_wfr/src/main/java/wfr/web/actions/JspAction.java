package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

/**
 * Ação usada pela tag JSPControllerTag: faz as verificações de uma ação
 * (autenticação, autorização, cache) antes do corpo da página JSP, que é quem
 * gera a resposta.
 */
public class JspAction extends Action{
	private static final long serialVersionUID = 1L;

	public JspAction(HttpServletRequest request,HttpServletResponse response, ServletContext app) throws Exception {
		super(request, response, app);
	}

	@Override
	protected void execute() throws Exception {
	}

}
