/*
 * Pages through a ResultSet for a form or a component and writes one page of rows, followed by a
 * navigation control. navigateResults picks the result set, moves the cursor according to the
 * button string, and has the HTMLNavigationShow callback render the top, each row and the bottom.
 * It then sets the first, previous, next and last flags and prints them as table markup or XML. No
 * control is printed for the custom type. The id and cid set by the constructor go into the
 * printed control.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLNavigation {

	public static final int NAV_TYPE_TABLE = 1;

	public static final int NAV_TYPE_XML = 2;

	public static final int NAV_TYPE_CUST = 3;

	private String id;

	private String cid;

	private PrintWriter out;

	private HTMLInterface htmli;

	private boolean first = false;

	private boolean previous = false;

	private boolean next = false;

	private boolean last = false;

	private WFRData data;

	private HTMLNavigationShow show;

	private int PAGE_SIZE;

	private int navType = NAV_TYPE_TABLE;

	private WFRSystem sys;

	public boolean previous() {
		return previous;
	}

	/**
	 * An integerValue of 1 reads the form result set with the request, and 2 reads the object
	 * result set; any other value leaves rs null, so no cursor moves or rows happen.
	 */
	public void navigateResults(String sqlWhereClause, String button, int integerValue, HttpServletRequest request) throws Exception {
		ResultSet rs = null;
		if (integerValue == 1) {
			rs = data.getFormResultSet(sqlWhereClause, request);
		}
		if (integerValue == 2) {
			rs = data.getObjectResultSet(sqlWhereClause);
		}
		// Either of these two button strings returns the cursor to just before the current page,
		// so the same page is listed again.
		if ((button.compareToIgnoreCase(a.a("")) == 0) ||
				(button.compareToIgnoreCase(a.a("")) == 0)) {
			gotoFirstFromPage(rs);
		}
		if ((rs != null) && (button.compareToIgnoreCase(a.a("")) == 0)) {
			rs.beforeFirst();
		}
		if ((rs != null) && (button.compareToIgnoreCase(a.a("")) == 0)) {
			rs.last();
			// This branch jumps to the start of the last page: with 23 rows and PAGE_SIZE 10,
			// rowInPage is 3 and absolute(20) lists rows 21 to 23; with 20 rows, rowInPage becomes
			// 10 and absolute(10) lists rows 11 to 20.
			int rowInPage = rs.getRow() % PAGE_SIZE;
			if (rowInPage == 0) {
				rowInPage = PAGE_SIZE;
			}
			rs.absolute(rs.getRow() - rowInPage);
		}
		if ((rs != null) && (button.compareToIgnoreCase(a.a("")) == 0)) {
			if (rs.isAfterLast()) {
				rs.last();
			}
			int rowInPage = rs.getRow() % PAGE_SIZE;
			// This branch goes back one page from the last row shown: at row 23 (rowInPage 3,
			// pageAdj 1), row is 23-10-3=10, so rows 11 to 20 follow; at row 20 (pageAdj 2), row
			// is 0, so the listing restarts at row 1.
			int pageAdj = rowInPage > 0 ? 1 : 2;
			int row = rs.getRow() - (PAGE_SIZE * pageAdj) - rowInPage;
			if (row <= 0) {
				rs.beforeFirst();
			} else {
				rs.beforeFirst();
				rs.absolute(row);
			}
		}
		// With several rows per page, the start check is made before the loop moves the cursor;
		// with one row per page, it is made after the loop, when the cursor sits on the row shown.
		if (PAGE_SIZE > 1) {
			try {

				if (rs != null)
					first = rs.isBeforeFirst() || rs.isFirst();

				previous = first;
			} catch (Exception e) {
			}
		}
		int count = 0;

		if (navType == NAV_TYPE_TABLE)
			out.println(a.a(""));

		show.showResultsTop();

		try {
			if (rs != null) {
				// Stops after PAGE_SIZE rows, and any exception ends the listing early so the
				// bottom is still written.
				while (rs.next()) {
					count++;
					show.showResult(rs);
					if (count >= PAGE_SIZE) {
						break;
					}
				}
			}
		} catch (Exception e) {
		}

		if (PAGE_SIZE == 1) {
			try {
				if (rs != null)
					first = rs.isBeforeFirst() || rs.isFirst();

				previous = first;
			} catch (Exception e) {
			}
		}
		try {
			if (rs != null) {
				// next becomes true when no row follows the page; otherwise the cursor steps back
				// so it stays on the last row shown.
				next = !rs.next();

				if (!next)
					rs.previous();
			}
		} catch (Exception e) {
			next = true;
		}
		last = next;

		show.showResultsDown();

		if (navType == NAV_TYPE_TABLE) {

			// The bar is skipped only when all four flags are true, meaning the page both starts
			// and ends the results.
			if (!(!first || !previous || !next || !last)) {
				return;
			}
			out.println(a.a(""));

			out.println("");
			designNavigation(first, previous, next, last);
			out.println("");
			out.println(a.a(""));
		} else if (navType == NAV_TYPE_XML) {
			// Writes one XML entry per flag, and a true flag adds extra text to its entry.
			out.print(a.a(""));

			xmlNavigation(a.a(""), first);
			xmlNavigation(a.a(""), previous);
			xmlNavigation(a.a(""), next);
			xmlNavigation(a.a(""), last);
			out.print(a.a(""));
		} else if (navType == NAV_TYPE_CUST) {

		}
	}

	public void setNavigationType(int type) {
		navType = type;
	}

	// Posiciona o cursor antes do primeiro registro da página atual
	public void gotoFirstFromPage(ResultSet rs) {
		int actRs = -10;
		try {
			if (rs != null) {
				if (rs.isAfterLast()) {
					rs.last();
				}
				if (rs.isBeforeFirst())
					actRs = -1;
				else if (rs.isAfterLast())
					actRs = -9;
				else
					actRs = rs.getRow();

				if (actRs > 0) {
					int rowInPage = rs.getRow() % PAGE_SIZE;
					int line = rs.getRow() / PAGE_SIZE;
					if (rowInPage == 0)
						line--;
					if (line == 0)
						rs.beforeFirst();
					else
						rs.absolute(line * PAGE_SIZE);
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Each of the four setters stores the negation of its argument, so setFirst(true) makes
	 * first() return false.
	 */
	public void setFirst(boolean first) {
		this.first = !first;
	}

	public void setNext(boolean next) {
		this.next = !next;
	}

	private void xmlNavigation(String opar, boolean bool) {
		String dis = "";
		if (bool)
			dis = a.a("");
		out.print(a.a("") + opar + a.a("") + dis + a.a("") + sys.getCode() + a.a("") + id + a.a("") + cid
				+ a.a("") + opar + a.a("") + opar + a.a(""));
	}

	public void setPrintWriter(PrintWriter out) {
		this.out = out;
	}

	public HTMLNavigation(HTMLInterface htmli, HTMLNavigationShow show, int PAGE_SIZE, WFRData data, WFRSystem sys, Object f,
			ResultSet rs, String nonEditableWhere, PrintWriter out) throws Exception {
		this.htmli = htmli;
		this.data = data;
		this.sys = sys;
		this.show = show;
		this.out = out;
		this.PAGE_SIZE = PAGE_SIZE;
		if (nonEditableWhere.length() == 0)
			nonEditableWhere = a.a("");

		// A form supplies id alone; a component supplies its form's code as id and its own code as
		// cid. Any other object fails the cast.
		if (f instanceof WFRForm) {
			id = String.valueOf(((WFRForm) f).getCode());
			cid = "";
		} else {
			id = String.valueOf(((WFRComponent) f).getForm().getCode());
			cid = String.valueOf(((WFRComponent) f).getCode());
		}

	}

	public HTMLInterface getHtmli() {
		return htmli;
	}

	public void setLast(boolean last) {
		this.last = !last;
	}

	public boolean next() {
		return next;
	}

	private void designNavigation(boolean first, boolean previous, boolean next, boolean last) throws Exception {

		// Prints the system, id and all four flags on one line, without cid.
		out.println(a.a("") + sys + a.a("") + id + a.a("") + first
				+ a.a("") + previous + a.a("") + next + a.a("") + last + a.a(""));
	}

	public boolean last() {
		return last;
	}

	public boolean first() {
		return first;
	}

	public void setPrevious(boolean previous) {
		this.previous = !previous;
	}

}
