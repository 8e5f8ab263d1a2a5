/*
 * Callback that renders navigated rows. HTMLNavigation calls showResultsTop, then showResult for
 * each row, then showResultsDown. It also declares search, report navigation and access to the
 * result set.
 */
package wfr.sys.HTMLInterface;

import java.sql.ResultSet;
import java.util.List;

public interface HTMLNavigationShow {

	void showResultsTop() throws Exception;

	void showResult(ResultSet rs) throws Exception;

	void navigateResults(String report, boolean navigate, boolean buttons) throws Exception;

	boolean searchResults(List<String> sql, List<String> sqlFields, List<String> sqlFieldsValues, boolean concatenate,
			boolean nonEditableWhere) throws Exception;

	void showResultsDown() throws Exception;

	ResultSet getNavigationResultSet() throws Exception;

}
