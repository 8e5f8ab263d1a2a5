/*
 * Serves a self-check page to users in either of two roles and answers 403 to everyone else. On
 * the first request doGet hands the servlet context to WFRConfig. It may then run a restart or
 * reconfiguration action chosen by a request parameter. Next, loadInfo runs five check groups,
 * each storing a fresh AutoTestResult as a request attribute, and the request is forwarded to a
 * page. Each check records its outcome in an AutoTest through setValue and setError: the path or
 * value on success, a localized message on failure. doPost handles requests exactly like doGet.
 */
package wfr.web.test;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class AutoTestServlet extends HttpServlet {

    /**
     * Static, so it is shared by every instance; cleared after the first doGet so
     * WFRConfig.setContext runs once.
     */
    private static boolean first = true;
    private static final long serialVersionUID = -7932811339055338443L;
    /**
     * Built lazily by getVariables and then kept for the life of the class, mapping a localized
     * label to an environment variable name.
     */
    private static Map<String, String> variables = null;
    private static final String WEBRUN_HOME = "";

    /**
     * Checks five configuration files in turn, one AutoTest each. The result object is set as an
     * attribute before it is filled, so later puts are visible through the attribute. Display
     * order follows the sorted labels, not this call order.
     */
    private void configFiles(HttpServletRequest request, Resources resources) {

        AutoTestResult result;

        request.setAttribute(a.a(""), (result = new AutoTestResult()));

        AutoTest auto;

        result.put(auto = new AutoTest(resources.getString(ExceptionMessage.LABEL_CONFIGURATION), resources.getString(ExceptionMessage.INFO_AUTO_TEST_CONFIG_CONFIG)));

        Config config = WFRConfig.config();

        configFileExistsAndValidate(config.getFile(), auto, resources);

        result.put(auto = new AutoTest(resources.getString(ExceptionMessage.LABEL_DATABASE), resources.getString(ExceptionMessage.INFO_AUTO_TEST_CONFIG_DATABASE)));

        config = WFRConfig.database();

        configFileExistsAndValidate(config.getFile(), auto, resources);

        result.put(auto = new AutoTest(resources.getString(ExceptionMessage.LABEL_ADMINISTRATION), resources.getString(ExceptionMessage.INFO_AUTO_TEST_CONFIG_ADMIN)));

        config = WFRConfig.admin();

        configFileExistsAndValidate(config.getFile(), auto, resources);

        result.put(auto = new AutoTest(resources.getString(ExceptionMessage.LABEL_SKINS), resources.getString(ExceptionMessage.INFO_AUTO_TEST_CONFIG_SKINS)));

        config = WFRConfig.skins();

        configFileExistsAndValidate(config.getFile(), auto, resources);

        result.put(auto = new AutoTest(resources.getString(ExceptionMessage.LABEL_USERS), resources.getString(ExceptionMessage.INFO_AUTO_TEST_CONFIG_USERS)));

        config = WFRConfig.users();

        configFileExistsAndValidate(config.getFile(), auto, resources);

    }

    /**
     * Uses testWriting to check that the user-definitions folder under the config directory and
     * the systems folder can be written.
     */
    private void folderWriting(HttpServletRequest request, Resources resources) {

        AutoTestResult result;

        request.setAttribute(a.a(""), (result = new AutoTestResult()));

        AutoTest auto;

        result.put(auto = new AutoTest(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_USER_DEFINITIONS), resources.getString(ExceptionMessage.INFO_AUTO_TEST_SAVING_USERS)));

        testWriting(WFRConfig.configDir() + a.a(""), auto, resources);

        result.put(auto = new AutoTest(resources.getString(ExceptionMessage.LABEL_SYSTEMS), resources.getString(ExceptionMessage.INFO_AUTO_TEST_SAVING_SYSTEMS)));

        testWriting(WFRConfig.systemsDir(), auto, resources);

    }

    /**
     * The path is stored first so that a passing check reports it. A missing file replaces it with
     * a not-found message. An existing file is parsed with Functions.parseXML against a schema in
     * the schemas directory, and any exception becomes an invalid-content message carrying the
     * exception text.
     */
    private void configFileExistsAndValidate(String file, AutoTest auto, Resources resources) {

        auto.setValue(file);

        if (!(new File(file)).exists()) {

            auto.setValue(resources.getString(ExceptionMessage.ERROR_AUTO_TEST_FILE_NOT_FOUND));

            auto.setError(true);

        } else {
            // verify xml
            try {

                Functions.parseXML(file, WFRConfig.schemasDir() + File.separatorChar + a.a(""), true);

            } catch (Exception e) {

                auto.setValue(resources.getString(ExceptionMessage.ERROR_AUTO_TEST_INVALID_CONTENT, e.getMessage()));

                auto.setError(true);

            }

        }

    }

    /**
     * If a folder under WFRConfig.dir() exists, the directory two levels above the config
     * directory is deleted, recreated and filled by copying that folder into it. The completion
     * message is set whether or not the copy ran.
     */
    private void reconfig(HttpServletRequest request, HttpServletResponse response, Resources resources) throws Exception {

        File file;

        if ((file = new File(WFRConfig.dir() + a.a(""))).exists()) {

            File dir = new File(WFRConfig.configDir()).getParentFile().getParentFile();

            Functions.deleteFolder(dir);

            dir.mkdirs();

            Functions.copyFolderTo(file, dir, true);

        }

        request.setAttribute(a.a(""), Functions.stringToJs(resources.getString(ExceptionMessage.INFO_SETUP_COMPLETED_RESTART_WEBRUN)));

    }

    /**
     * Reloads configuration through WFRConfig.reset with this servlet's context and request, then
     * sets a success message; exceptions reach doGet, which wraps them.
     */
    private void restart(HttpServletRequest request, HttpServletResponse response, Resources resources) throws Exception {

        WFRConfig.reset(this.getServletContext(), request);

        request.setAttribute(a.a(""), Functions.stringToJs(resources.getString(ExceptionMessage.INFO_SUCCESSFULL_RELOADED_DATA)));

    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * Records two entries. The first shows whether a given file exists in
     * Functions.systemFolder(). The second shows whether an environment variable is set and names
     * an existing path. An unset variable yields a variable-not-found message, and a set variable
     * with a missing path yields file-not-found with the absolute path.
     */
    private void webrunHome(HttpServletRequest request, Resources resources) {

        AutoTestResult result = new AutoTestResult();

        request.setAttribute(a.a(""), result);

        AutoTest auto;

        result.put(auto = new AutoTest(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_WEBRUN_HOME_SO_FOLDER), resources.getString(ExceptionMessage.INFO_AUTO_TEST_WEBRUN_INI)));

        File file;

        if ((file = new File(Functions.systemFolder(), a.a(""))).exists()) {

            auto.setValue(file.getAbsolutePath());

        } else {

            auto.setValue(resources.getString(ExceptionMessage.ERROR_FILE_NOT_FOUND, file.getAbsolutePath()));

            auto.setError(true);

        }

        result.put(auto = new AutoTest(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_WEBRUN_HOME_ENV), resources.getString(ExceptionMessage.INFO_AUTO_TEST_WEBRUN_HOME)));

        String webRunHome;

        if ((webRunHome = System.getenv(WEBRUN_HOME)) == null) {

            auto.setValue(resources.getString(ExceptionMessage.ERROR_ENV_VARIABLE_NOT_FOUND, WEBRUN_HOME));

            auto.setError(true);

        } else {

            if ((file = new File(webRunHome)).exists()) {

                auto.setValue(file.getAbsolutePath());

            } else {

                auto.setValue(resources.getString(ExceptionMessage.ERROR_FILE_NOT_FOUND, file.getAbsolutePath()));

                auto.setError(true);

            }

        }

    }

    /**
     * The existence of a file under WFRConfig.dir() is published as a Boolean attribute even for
     * users who are later refused. Actions run before loadInfo, so the report shows the state
     * after a restart or reconfiguration.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        Resources resources = Resources.getInstance(request);

        if (first) {

            WFRConfig.setContext(this.getServletContext(), request);

            first = false;

        }

        File file = new File(WFRConfig.dir() + a.a(""));

        request.setAttribute(a.a(""), file.exists());

        try {

            if (request.isUserInRole(a.a("")) || request.isUserInRole(a.a(""))) {

                String action;

                // A missing parameter leaves action null; equalsIgnoreCase on the constant then
                // returns false, so no action runs.
                if (a.a("").equalsIgnoreCase((action = request.getParameter(a.a("")))))/* Action to restart the application */ {

                    restart(request, response, resources);

                }

                // Tested separately rather than as an else, against the same parameter value.
                if (a.a("").equalsIgnoreCase(action))/* Action to reconfig the application */ {

                    reconfig(request, response, resources);

                }

                loadInfo(request, response, resources);

                request.getRequestDispatcher(a.a("") + Settings.PAGES_EXTENSION).forward(request, response);

            } else {

                response.sendError(HttpServletResponse.SC_FORBIDDEN, resources.getString(ExceptionMessage.INFO_FORBIDDEN_ACCESS));
            }

        } catch (Exception e) {

            // Failures from an action, a check or the forward all surface as a ServletException
            // wrapping the cause.
            throw new ServletException(e);

        }

    }

    /**
     * Fills the map on the first call only, choosing variable names by Functions.isWindows().
     * Labels are resolved with that first request's Resources and reused for all later requests.
     */
    private Map<String, String> getVariables(Resources resources) {

        if (variables == null) {

            variables = new TreeMap<String, String>();

            if (Functions.isWindows()) {

                variables.put(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_HOME), a.a(""));

                variables.put(resources.getString(ExceptionMessage.LABEL_USER), a.a(""));

                variables.put(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_COMPUTER_NAME), a.a(""));

                variables.put(resources.getString(ExceptionMessage.LABEL_OPERATIONAL_SYSTEM), a.a(""));

                variables.put(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_SYSTEM_DRIVE), a.a(""));

            } else {

                variables.put(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_HOME), a.a(""));

                variables.put(resources.getString(ExceptionMessage.LABEL_USER), a.a(""));

                variables.put(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_COMPUTER_NAME), a.a(""));

                variables.put(resources.getString(ExceptionMessage.LABEL_OPERATIONAL_SYSTEM), a.a(""));

                variables.put(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_SYSTEM_DRIVE), a.a(""));

            }

        }

        return variables;

    }

    /**
     * name is the variable to read. When it is unset, the error message cites the entry's key, its
     * label, rather than the variable name.
     */
    private void testEnviromentVariable(String name, AutoTest auto, Resources resources) {

        String variable;

        if ((variable = System.getenv(name)) == null) {

            auto.setValue(resources.getString(ExceptionMessage.ERROR_AUTO_TEST_VARIABLE_NOT_FOUND, auto.getKey()));

            auto.setError(true);

        } else {
            auto.setValue(variable);
        }

    }

    /**
     * Sets the OK label first, creates the folder and any missing parents, then creates a file
     * inside it if absent. An IOException replaces the value with an error message. The finally
     * block deletes that file on both paths, including a file that existed before the check.
     */
    private void testWriting(String file, AutoTest auto, Resources resources) {

        auto.setValue(resources.getString(ExceptionMessage.LABEL_OK));

        File temp;

        (temp = new File(file)).mkdirs();

        try {

            if (!(temp = new File(temp, a.a(""))).exists()) {

                temp.createNewFile();
            }

        } catch (IOException e) {

            auto.setValue(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_ERROR_MESSAGE, e.getMessage()));

            auto.setError(true);

            return;

        } finally {

            if (temp != null) {

                temp.delete();
            }

        }

    }

    /**
     * Runs the check groups in a fixed order. Each one builds a new AutoTestResult and sets it as
     * a request attribute.
     */
    private void loadInfo(HttpServletRequest request, HttpServletResponse response, Resources resources) throws Exception {

        webrunHome(request, resources);

        configFiles(request, resources);

        folderWriting(request, resources);

        enviromentVariable(request, resources);

        memory(request, resources);

    }

    /**
     * Reports the JVM's current total and free heap from Runtime, in bytes, as decimal strings.
     * These entries have no description.
     */
    private void memory(HttpServletRequest request, Resources resources) {

        AutoTestResult result = new AutoTestResult();

        request.setAttribute(a.a(""), result);

        AutoTest auto;

        result.put(auto = new AutoTest(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_TOTAL_MEMORY)));

        auto.setValue(String.valueOf(Runtime.getRuntime().totalMemory()));

        result.put(auto = new AutoTest(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_FREE_MEMORY)));

        auto.setValue(String.valueOf(Runtime.getRuntime().freeMemory()));

    }

    /**
     * Makes one entry per label from getVariables and passes the mapped variable name to
     * testEnviromentVariable, which fills in the value or the error.
     */
    private void enviromentVariable(HttpServletRequest request, Resources resources) {

        AutoTestResult result;
        request.setAttribute(a.a(""), (result = new AutoTestResult()));

        AutoTest auto;

        Map<String, String> env;
        Iterator<String> keys;

        for (keys = (env = getVariables(resources)).keySet().iterator(); keys.hasNext();) {

            String name;

            result.put(auto = new AutoTest((name = keys.next())));

            testEnviromentVariable(env.get(name), auto, resources);

        }

    }
}
