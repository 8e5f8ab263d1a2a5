/*
 * Takes reports from an XML file in the web application's directory and adds them to the database.
 * processRequest reads the file's header through getSysHeader and runs one committed update
 * through allocateSpace. It then reads base codes through getMaxCode and walks the report
 * elements. For each element chosen in the request, it queues one row through insertReport and one
 * through insertReportOnMenu, and both batches run together at the end. The connection, header
 * date and system element are instance fields filled per request, and processRequest is
 * synchronized on the servlet instance, so one request at a time uses them.
 */
package wfr.web;

import com.oreilly.servlet.Base64Decoder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.Resources;
import wfr.util.Settings;

public class InsertImport extends HttpServlet {

	/**
	 * Element read by getSysHeader; processRequest takes the report list from its child, so
	 * getSysHeader must run before that.
	 */
	private Element system;
	private static final long serialVersionUID = -979929266426917075L;
	private DBConnection conn = null;
	/**
	 * Header date text set by getSysHeader and parsed for each inserted report, so every report of
	 * one import gets the same inclusion date.
	 */
	private String sysDate;

	public synchronized void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		Resources r = Resources.getInstance(request);
		try {

			PrintWriter out = response.getWriter();
			// A missing or non-numeric parameter makes parseInt throw, which the generic catch
			// below turns into the failure message.
			Integer parentCode = Integer.parseInt(request.getParameter(a.a("")));
			int reportIndex = Integer.parseInt(request.getParameter(a.a("")));
			int mode = Integer.parseInt(request.getParameter(a.a("")));
			String menuName = request.getParameter(a.a(""));
			// -1 means no parent; the null then reaches allocateSpace as the text null and
			// insertReportOnMenu as a SQL NULL.
			if (parentCode == -1)
				parentCode = null;
			int total = Integer.parseInt(request.getParameter(a.a("")));

			HTMLInterface h = HTMLInterface.getInstance(request);

			conn = h.getData().connection();

			int userCode = h.getAcessUser().getCode();

			PreparedStatement ps = null, psMenu = null;

			StringBuilder sb = new StringBuilder();
			sb.append(a.a(""));
			sb.append(a.a(""));
			sb.append(a.a(""));
			sb.append(a.a(""));

			StringBuilder sbMenu = new StringBuilder();
			sbMenu.append(a.a(""));
			sbMenu.append(a.a(""));
			sbMenu.append(a.a(""));
			sbMenu.append(a.a(""));

			// insertReport binds seven parameters and insertReportOnMenu binds nine, both by
			// position, so the placeholders in these texts must keep that order.
			ps = conn.getPreparedStatement(sb.toString());
			psMenu = conn.getPreparedStatement(sbMenu.toString());

			// File
			String url = getServletContext().getRealPath("") + a.a("");
			File fr = new File(url + a.a(""));

			getSysHeader(fr);

			// Get reports
			Element systemReports = system.getChild(a.a(""));

			List<Element> reports = systemReports.getChildren(a.a(""));

			// Get reportIndex
			int indexOfReport = getIndex(reportIndex, conn.getStatement());

			// allocateSpace commits its update at once, before any report is queued, so it is
			// already committed if a later step fails.
			allocateSpace(indexOfReport, parentCode, total, menuName, mode);

			// Report code
			int codeReport = getMaxCode(conn.getStatement(), a.a(""), a.a("")) + 1;
			// MenuReportCode
			int menuCode = getMaxCode(conn.getStatement(), a.a(""), a.a("")) + 1;

			int i = 0;

			for (Iterator<Element> iter = reports.iterator(); iter.hasNext(); i++) {
				Element r1 = iter.next();

				// Current i
				int current = i + 1;

				int j = 1;
				int cont = 0;
				// With mode -1, j starts at 0 and the slot read is j+1, so offsets run 0..total-1;
				// otherwise j runs 1..total. For total 3, mode -1 gives code offsets 0, 1, 2 and
				// any other mode 1, 2, 3; both read slot parameters 1 to 3.
				if (mode == -1) {
					j = 0;
					cont = 1;
				}

				while (j+cont <= total) {
					int j2 = Integer.parseInt(request.getParameter(a.a("") + (j+cont)));
					// A slot value equal to this element's position selects it; a position sent in
					// several slots is inserted once per slot.
					if (j2 == current) {
						int codigoAtual = codeReport + j;

						String reportData = getString(r1, a.a(""));

						reportData = Base64Decoder.decode(reportData);

						int type = Integer.parseInt(getString(r1, a.a("")));
						String desc = getString(r1, a.a(""));
						// The menu row keeps the original description even when the report is
						// renamed below.
						String menuDesc = desc;

						String name = desc;
						int cont2 = 1;
						boolean changed = false;

						// Renames until no report with that name exists for the system: the first
						// candidate uses 2, then 3, and so on.
						while (existeRelatorio(name, h.getSystem().getRealCode())) {
							cont2++;
							name = desc + a.a("") + cont2 + a.a("");
							changed = true;
						}

						if (changed)
							desc = name;

						SimpleDateFormat sdf = new SimpleDateFormat(a.a(""));

						// A header date that doesn't fit the pattern throws ParseException,
						// handled by the generic catch.
						Date d = sdf.parse(sysDate);

						/**
						 * Data de inclusão vem do cabeçalho do arquivo importado
						 */
						Timestamp includeDate = new Timestamp(d.getTime());

						insertReport(ps, codigoAtual, h.getSystem(), reportData, includeDate, userCode, type, desc);

						// Insert on menu
						insertReportOnMenu(psMenu, menuCode + j, indexOfReport + j, codigoAtual, menuDesc, h.getSystem(), parentCode);

					}
					j++;
				}
			}
			// Nothing queued reaches the database until here; the report batch runs before the
			// menu batch, and finally closes both statements even if a batch fails.
			try {
				ps.executeBatch();
				psMenu.executeBatch();
			} finally {
				DBConnection.close(psMenu);
				DBConnection.close(ps);
			}

			out.println(a.a("") + Functions.stringToJs(r.getString(ExceptionMessage.INFO_FILE_IMPORTED_SUCCESSFULL), true) + a.a("") + Settings.PAGES_EXTENSION + a.a("") + Functions.stringToJs(menuName) + a.a(""));

		} catch (JDOMException e) {
			throw new ServletException(e);

		} catch (Exception e2) {
			try {
				// String.valueOf turns an absent parameter into the text null before escaping.
				response.getWriter().println(a.a("") + Functions.stringToJs(r.getString(ExceptionMessage.ERROR_REPORT_IMPORT_FAIL), true) + a.a("") + Settings.PAGES_EXTENSION + a.a("") + Functions.stringToJs(String.valueOf(request.getParameter(a.a("")))) + a.a(""));
			} catch (Exception e22) {
				e22.printStackTrace();
			}

		}
	}

	/**
	 * Parses the whole file with JDOM and stores two parts of its root in the fields that
	 * processRequest reads next.
	 */
	public void getSysHeader(File fr) throws JDOMException, IOException {
		SAXBuilder builder = new SAXBuilder();
		Document nativo = builder.build(fr);
		Element sys = nativo.getRootElement();

		sysDate = sys.getChildText(a.a(""));
		system = sys.getChild(a.a(""));
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processRequest(request, response);

	}

	/**
	 * Returns an int from the first row of a query built from the field and table names; if that
	 * column is SQL NULL, getInt gives 0, so the next code becomes 1.
	 */
	public int getMaxCode(Statement stInner, String table, String field) throws SQLException {

		ResultSet rs = stInner.executeQuery(a.a("") + field + a.a("") + table);
		rs.next();
		return rs.getInt(a.a(""));
	}

	/**
	 * Binds the seven placeholders by position and queues the row; nothing runs until executeBatch
	 * in processRequest.
	 */
	public void insertReport(PreparedStatement ps, int report, WFRSystem sys2, String reportData, Timestamp includeDate, int userCode, int type, String desc) throws SQLException {
		ps.setLong(1, report);
		ps.setString(2, sys2.getRealCode());
		ps.setString(3, reportData);
		ps.setTimestamp(4, includeDate);
		ps.setLong(5, userCode);
		ps.setInt(6, type);
		ps.setString(7, desc);
		ps.addBatch();
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);

	}

	/**
	 * Runs one update whose text joins total, parent code, the escaped menu name and the index
	 * with a fragment chosen by mode, then commits.
	 */
	public void allocateSpace(int indexOfReport, Integer parentCode, int total, String menuName, int mode) throws Exception {

		Statement st = null;
		try {
			st = conn.getStatement();
			String upOrDown = a.a("");
			if (mode == -1) {
				upOrDown = a.a("");
			}
			st.executeUpdate(a.a("") + total + a.a("") + parentCode + a.a("") + Functions.stringToSQL(menuName) + a.a("") + upOrDown + indexOfReport + a.a(""));
			conn.commit();
		} finally {
			DBConnection.close(st);
		}

	}

	/**
	 * True when the parameterized lookup by name and system code returns any row; the result set
	 * is closed on every path.
	 */
	private boolean existeRelatorio(String name, String system) throws Exception {

		ResultSet rs = null;
		try {
			rs = conn.getResultSetParameterized(a.a(""), name, system);
			if (rs.next()) {
				return true;
			}
		} finally {
			DBConnection.close(rs);
		}

		return false;
	}

	/**
	 * Returns an int from the first row of a query built with the given number appended.
	 */
	public int getIndex(int indexOfReport, Statement stInner) throws SQLException {
		ResultSet rs = stInner.executeQuery(a.a("") + indexOfReport);
		rs.next();
		return rs.getInt(a.a(""));
	}

	/**
	 * Evaluates an XPath built around the given name against the element and returns the text of
	 * the first match; no match, a non-element match or any error gives null, and a null then
	 * makes the callers' parseInt fail.
	 */
	private String getString(Element r1, String string) {
		String code = null;
		try {
			XPath xpathCode = XPath.newInstance(a.a("") + string + a.a(""));
			Element elementCode = (Element) xpathCode.selectSingleNode(r1);
			if (elementCode != null) {
				code = elementCode.getValue();
			}

		} catch (Exception e) {
			code = null;
		}
		return code;
	}

	/**
	 * Binds nine placeholders in order, with a new RandomGUID per row and parameter 4 set to NULL
	 * (type 0, Types.NULL) when there is no parent, then queues the row.
	 */
	public void insertReportOnMenu(PreparedStatement psMenu, int id, int index, int reportID, String desc, WFRSystem h, Integer parentCode) throws Exception {

		RandomGUID rand = new RandomGUID();
		String guid = rand.toString();

		psMenu.setString(1, h.getRealCode());
		psMenu.setInt(2, id);
		psMenu.setString(3, desc);
		// Parent code
		if (parentCode != null)
			psMenu.setInt(4, parentCode);
		else
			psMenu.setNull(4, 0);

		psMenu.setInt(5, index);
		psMenu.setString(6, guid);
		psMenu.setInt(7, reportID);
		psMenu.setString(8, a.a(""));
		psMenu.setString(9, "");

		psMenu.addBatch();
	}
}
