/*
 * Receives a multipart upload, reads the first file's content and builds one Campo per column of
 * the target form's table. Each column's start, end and mask come from an XStream XML list saved
 * under the config directory for the layout and form, when one exists. The results go into request
 * attributes, and the request is forwarded to a page that shows them. Any exception is only
 * printed, so the client gets no page in that case.
 */
package wfr.web;

import com.oreilly.servlet.MultipartRequest;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.importfile.Campo;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class NewFileUpload extends HttpServlet {



	private static final long serialVersionUID = -7528892880532551466L;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		this.processRequest(request, response);
	}

	protected void processRequest(HttpServletRequest request,
			HttpServletResponse response) {
		try {
			// Uploaded files are written to the JVM temporary directory before any parameter is
			// read.
			MultipartRequest multi = new MultipartRequest(request,
					System.getProperty(a.a("java.io.tmpdir")));
			Enumeration<?> fileNames = multi.getFileNames();
			String txtdir = multi.getParameter(a.a(""));
			File fiSaved = null;
			String formname = multi.getParameter(a.a(""));
			String layout = multi.getParameter(a.a(""));
			request.setAttribute(a.a(""), formname);
			request.setAttribute(a.a(""), layout);

			HTMLInterface html = HTMLInterface.getInstance(request);
			// Access is checked here only for systems on security version 1.
			if (html.getSystem().isSecurityVersion1())
				html.checkAccess(true);

			WFRSystem sys = html.getSystem();
			WFRData data = html.getData();
			WFRForm form = sys.getForm(formname, data.connection());
			form.getFieldsToUpdate();

			String table = form.getTable();
			ResultSetMetaData mdR = data.connection().getResultSet(
					a.a("") + table).getMetaData();

			Campo campo;
			List<Campo> campos = new ArrayList<Campo>();
			// JDBC column indexes start at 1; every column starts with start and end 0 until a
			// saved layout fills them.
			for (int i = 1; i <= mdR.getColumnCount(); i++) {
				campo = new Campo(mdR.getColumnName(i), 0, 0,
						mdR.getColumnTypeName(i));
				campos.add(campo);
			}

			String nameFileLoaded = "";
			String nameFileSaved = "";
			// Only the first uploaded file is used; with no file, fiSaved stays null and both
			// names stay empty.
			if (fileNames.hasMoreElements()) {
				String input = (String) fileNames.nextElement();
				fiSaved = multi.getFile(input);
				nameFileLoaded = Functions
						.getFileContent(fiSaved.getAbsolutePath()).toString();
				nameFileSaved = fiSaved.getName();
			}

			sys.getSecurityProperties().uploadValidateExtension(fiSaved);

			String pathXml = WFRConfig.configDir().concat(
					(a.a("") + layout + a.a("") + formname + a.a("")));
			// The path is built from request values, so it is rejected unless it resolves inside
			// the config directory.
			if (!Functions.isInsideFolder(new File(pathXml), new File(WFRConfig.configDir()))) {
				throw new WFRException(ExceptionMessage.INFO_FILE_IN_DIRECTORY_NOT_PERMITTED);
			}

			String cfgOld = (Functions.getFileContent(pathXml).toString());

			XStream xs = new XStream();
			// An empty or absent saved layout leaves every column at its defaults.
			if (cfgOld != null && !cfgOld.equals("")) {
				List<Campo> camposOld = (List<Campo>) xs.fromXML(cfgOld);
				for (Iterator<Campo> iterator = camposOld.iterator(); iterator
						.hasNext();) {
					Campo o = iterator.next();

					for (Iterator<Campo> iterator2 = campos.iterator(); iterator2
							.hasNext();) {
						Campo campo2 = iterator2.next();

						// Columns are matched by exact name; saved entries with no matching column
						// are ignored, and columns with no saved entry keep 0.
						if (campo2.getName().equals(o.getName())) {

							// A saved start of 0 becomes 1, so start 0 with end 10 gives 1 and 10,
							// while 5 and 10 stay 5 and 10.
							if (o.getInicio() == 0) {
								campo2.setInicio(1);
							} else {
								campo2.setInicio(o.getInicio());
							}
							campo2.setFim(o.getFim());
							campo2.setMascara(o.getMascara());

						}

					}
				}

			}

			request.setAttribute(a.a(""), nameFileSaved);
			request.setAttribute(a.a(""), table);
			request.setAttribute(a.a(""), txtdir);
			request.setAttribute(a.a(""), campos);
			request.setAttribute(a.a(""), formname);
			request.setAttribute(a.a(""), layout);
			request.setAttribute(a.a(""), nameFileLoaded);

			RequestDispatcher dispatcher = request
					.getRequestDispatcher(a.a("")
							+ Settings.PAGES_EXTENSION);
			dispatcher.forward(request, response);

		} 
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		this.processRequest(request, response);

	}

}
