/*
 * Lets a manager switch the access mode from a request parameter, then forwards to the application
 * page. If the component's form code property is set, it returns before forwarding. A flag
 * parameter can add a suffix to the page path.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

import wfr.sys.HTMLInterface.AccessType;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.web.Action;

public class ChangeModeAction extends Action {

	private static final long serialVersionUID = -1409810866943829833L;

	public ChangeModeAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {
		
		// Troca modo de acesso
		if(htmlInterface.isManager()) {
			// Reached only for managers; an absent or empty mode leaves the current access type as
			// it is.
			String mode = getParameter(StringDecoder.decode(""));
			if(mode!=null && mode.length()>0) {
				htmlInterface.setAccess(AccessType.get(mode));
			}
		}
		
		// Não faz nada se a propriedade CODIGO_FORM estiver preenchida
		String formCode = system.getProperty(ComponentProperty.CODIGO_FORM);
		if(formCode!=null && formCode.length()>0 && !formCode.equals(""))
			return;
		
		// Caminho para a página da aplicação
		String page = StringDecoder.decode("") + Settings.PAGES_EXTENSION;
		// The suffix is added only when the trimmed flag is not empty and stringToBoolean reads it
		// as false; an empty flag keeps the base page.
		String flag = getTrimParameter(StringDecoder.decode(""));
		if(flag.length()>0 && !Functions.stringToBoolean(flag)) page += StringDecoder.decode("");
		
		// Redireciona
		forward(page);
	}

}
