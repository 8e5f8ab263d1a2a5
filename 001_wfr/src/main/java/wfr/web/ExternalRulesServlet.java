package wfr.web;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.SystemNotFoundException;
import wfr.exceptions.WFRException;
import wfr.exceptions.WebrunException;
import wfr.rules.Variant;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.rules.WFRRuleMetaData;
import wfr.rules.WFRRuleType;
import wfr.sys.HTMLInterface.HTMLElement;
import wfr.sys.HTMLInterface.HTMLElementFactory;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Permite que regras de um sistema possam ser acessadas através do endereço da requisição. Para parâmetros, faz-se uso de variáveis de entrada
 * na regra.
 *
 */
public class ExternalRulesServlet extends HttpServlet {

	private static final long serialVersionUID = -5037974416177596278L;

	private static final List<String> FORBIDDEN_PARAMS = new ArrayList<String>();

	static {
		FORBIDDEN_PARAMS.add(a.a(""));
		FORBIDDEN_PARAMS.add(a.a(""));
		FORBIDDEN_PARAMS.add("");
		FORBIDDEN_PARAMS.add(a.a(""));
		FORBIDDEN_PARAMS.add(a.a(""));
	}

	/**
	 * Recebe um parâmetro e responde se o mesmo é permitido, isto é, se não está
	 * na lista de parâmetros proibidos.
	 * 
	 * @param param
	 *            o nome do parâmetro a ser verificado.
	 * @return um booleano, com o resultado da verificação.
	 * @throws Exception
	 *             exceção genérica.
	 */
	private boolean allowedParam(String param) throws Exception {
		return !FORBIDDEN_PARAMS.contains(param);
	}

	/**
	 * Se o acesso atual não estiver autenticado, conecta-o de forma anônima.
	 * 
	 * @param htmlInterface o objeto de interface com o WebRun.
	 * @throws Exception exceção genérica.  
	 */
	private void allowsAnonymousAccess(HttpServletRequest request, HTMLInterface htmlInterface) throws Exception {
		if (!htmlInterface.isAuthenticated()) {
			HttpSession session = null;
			if ((session = request.getSession()).getMaxInactiveInterval() != htmlInterface.getSessionTime()) {
				session.setMaxInactiveInterval(htmlInterface.getSessionTime());
			}
			htmlInterface.connect(request.getParameter(a.a("")));
			request.setAttribute(a.a(""), true);
		}
	}

	/**
	 * Repassa a requisição para {@link #process(HttpServletRequest, HttpServletResponse)}.
	 * 
	 * @param request
	 *            contém a requisição do navegador.
	 * @param response
	 *            indica a resposta ao cliente juntamente com a requisição.
	 * @throws ServletException
	 *             exceção genérica.
	 * @throws IOException
	 *             exceção genérica.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		process(request, response);
	}

	/**
	 * Procura o nome do parâmetro na lista de nomes de entrada, sem diferenciar
	 * maiúsculas de minúsculas.
	 * 
	 * @param inputNames
	 *            contendo nomes (String) para verificação.
	 * @param name
	 *            contendo o nome de um parâmetro para verificação.
	 * @return a posição do parâmetro ou -1 se não encontrado.
	 */
	private int getParamPosition(String[] inputNames, String name) {
		int position = -1;

		if (inputNames != null && inputNames.length > 0) {
			for (int i = 0; i < inputNames.length; i++) {
				if (inputNames[i].equalsIgnoreCase(name)) {
					position = i;
					break;
				}
			}
		}

		return position;
	}

	/**
	 * Repassa a requisição para {@link #process(HttpServletRequest, HttpServletResponse)}.
	 * 
	 * @param request
	 *            contém a requisição do navegador.
	 * @param response
	 *            indica a resposta ao cliente juntamente com a requisição.
	 * @throws ServletException
	 *             exceção genérica.
	 * @throws IOException
	 *             exceção genérica.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		process(request, response);
	}

	/**
	 * Executa as ações necessárias para que a requisição seja atendida e responda na tela do navegador o retorno esperado.
	 * 
	 * @param request
	 *            contendo os parâmetros da requisição juntamente com as informações.
	 * @param response
	 *            indica a resposta ao cliente juntamente com a requisição.
	 * @throws ServletException
	 *             exceção genérica.
	 * @throws IOException
	 *             exceção genérica.
	 */
	@SuppressWarnings("unchecked")
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Resources resources = null;
		boolean removeData = false;
		HTMLInterface htmlInterface = null;
		try {
			String formName = "";
			String systemCode = "";
			String rsCode = null;

			File dir = new File(WFRConfig.dir() + a.a(""));
			dir.mkdirs();

			boolean multipart = false;
			List items = null;

			if (multipart = ServletFileUpload.isMultipartContent(request)) {
				DiskFileItemFactory factory = new DiskFileItemFactory();
				factory.setSizeThreshold(1024 * 1024 * 1024);
				factory.setRepository(dir);

				ServletFileUpload upload = new ServletFileUpload(factory);

				items = upload.parseRequest(request);
				for (Iterator iter = items.iterator(); iter.hasNext();) {
					FileItem item = (FileItem) iter.next();

					String fieldName = item.getFieldName();

					if (item.isFormField()) {
						String value = item.getString(Settings.CHARSET);
						if (fieldName.equals(a.a(""))) {
							systemCode = value;
						} else if (fieldName.equals(a.a(""))) {
							formName = value;
						} else if (fieldName.equals("")) {
							rsCode = value;
						}
					}
				}
			} else {
				formName = request.getParameter(a.a(""));
				systemCode = request.getParameter(a.a(""));
				rsCode = request.getParameter("");
			}

			if (systemCode == null || systemCode.trim().length() == 0) {
				throw new SystemNotFoundException(ExceptionMessage.ERROR_SPECIFY_SYSTEM_CODE);
			}

			boolean hasForm = (formName != null && formName.trim().length() > 0);

			htmlInterface = 
				(HTMLInterface) request.getSession().getAttribute(a.a("") + systemCode);

			if (htmlInterface == null) {
				htmlInterface = HTMLInterface.getInstance(request, systemCode, rsCode);
				htmlInterface.setRemoteAddress(request.getRemoteAddr());
				htmlInterface.setRemoteHost(request.getRemoteHost());
			}

			WFRSystem system = htmlInterface.getSystem();
			PrintWriter out = new PrintWriter(new StringWriter());

			String ruleName = request.getServletPath().substring(1).
				replace(a.a(".rule"), "");

			if (htmlInterface.getData() == null) {
				allowsAnonymousAccess(request, htmlInterface);
				removeData = true;
			}

			// se não for uma regra web, deverá lançar exceção.
			if (!system.ruleTypeIsWebFlow(ruleName)) {
				throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_WEB_RULE, ruleName);
			}

			WFRData data = htmlInterface.getData();

			resources = htmlInterface.getResources();

			WFRFormData formData = null;
			WFRResultSet resultSet = null;
			if (hasForm) {
				WFRForm form = system.getForm(formName, data.connection());

				resultSet = (WFRResultSet) data.getFormResultSet(formName, request);

				formData = new WFRFormData(resultSet, request, form, data, out);
				formData.fill();
			} else {
				formData = new WFRFormData();
			}

			WFRRuleClient ruleClient = new WFRRuleClient(system, data, out, request);
			WFRRule rule = 
				system.getRuleManager().getRuleClass(ruleName, ruleClient, data.connection(), formData,
					htmlInterface.isDevelopmentMode());

			WFRRuleMetaData metaData = rule.getMetaData();
			Variant[] variants = new Variant[metaData.size()];
			String[] inputNames = rule.getInputNames();

			if (metaData.size() > 0) {
				if (multipart && items != null) {
					for (Iterator iter = items.iterator(); iter.hasNext();) {
						FileItem item = (FileItem) iter.next();

						String fieldName = item.getFieldName();
						int position = getParamPosition(inputNames, fieldName);

						if (position >= 0) {
							if (variants.length > position) {
								if (item.isFormField()) {
									WFRRuleType type = metaData.get(position);
									String value = item.getString(Settings.CHARSET);

									variants[position] = new Variant(type, value);
								} else {
									if (item.getSize() > 0) {
										variants[position] = new Variant(item.get());
									} else {
										item.delete();
									}
								}
							}
						}
					}
				} else {
					for (Enumeration enu = request.getParameterNames(); enu.hasMoreElements();) {
						String name = (String) enu.nextElement();

						boolean allowedParam = allowedParam(name);
						int position = getParamPosition(inputNames, name);

						if (!allowedParam && position >= 0) {
							throw new WFRException(ExceptionMessage.ERROR_INVALID_RULE_INPUT_PARAMETER, name);
						}

						if (position >= 0) {
							if (variants.length > position) {
								variants[position] = new Variant(metaData.get(position),
										request.getParameter(name));
							}
						}
					}
				}
			}

			for (int i = 0; i < variants.length; i++) {
				if (variants[i] == null) {
					variants[i] = Variant.VARIANT_NULL;
				}
			}

			data.connection().startTransactionIfNecessary();
			Variant result = rule.execute(variants);
			data.connection().commitTransaction();

			if (hasForm) {
				List components = formData.updateResultSetWithChanged(data);

				for (int i = 0; i < components.size(); i++) {
					HTMLElement element = HTMLElementFactory.
							getInstance(htmlInterface, data, (WFRComponent) components.get(i), 
							system, resultSet, out);
					element.setHttpServletRequest(request);
					element.setHttpServletResponse(response);
					element.innerHTML(new WFRPrintWriter(out), "");
				}
			}

			if (!result.isNull()) {
				Object obj = result.getObject();
				if (obj != null && obj instanceof byte[]) {
					ServletOutputStream servletOut = response.getOutputStream();
					byte[] bytes = (byte[]) obj;
					servletOut.write(bytes);
				} else {
					response.getWriter().println(result.toString());
				}
			}
		} catch (Exception ex) {
			if (resources == null) {
				resources = Resources.getThreadResources();
			}

			String showMessage;
			if (ex instanceof WebrunException) {
				showMessage = ((WebrunException) ex).getShowMessage(resources);
			} else {
				showMessage = ex.getMessage();
			}

			System.out.println(showMessage);
			throw new ServletException(showMessage);
		} finally {
			if (removeData) {
				if (htmlInterface != null) {
					htmlInterface.disconnect();
				}
			}
		}
	}
}
