/*
 * Serves the administration pages as a session-bound object. Each method takes a PrintWriter and
 * writes the page or script that sends the browser to the next page, often carrying a key returned
 * by WFRLoader.errorMessagesManager.put for a message. Logon and password change compare typed
 * credentials with the admin Config and count failures in tries; a successful logon fills user and
 * password, which checkAccess and checkLogon later test. Connection editing runs in order:
 * loadAllConnections puts a map of the main WFREFile and its subconnections into the session, the
 * methods taking a connection number edit that map, and saveConnectionsChanges writes it and
 * removes it. compile and generateWarFile load a WFRSystem, run SystemCodeGenerator while
 * CGProgressBar reports progress, and end with a page command or download link.
 */
package wfr.sys.HTMLInterface;

import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import unnamed.a;

import wfr.code.SystemCodeGenerator;
import wfr.com.CodeGeneratorProgressInterface;
import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ChangePasswordException;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.exceptions.WebrunException;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRLoader;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.RandomGUID;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Administration side of the HTML interface: logon, password change, system files, connection settings and code
 * generation.
 */
public class HTMLAdminInterface implements Serializable, HttpSessionBindingListener {

	/**
	 * Reports code generation progress by writing script commands to the response while generation
	 * runs. For a writer that is not an InnerPrintWriter, each command gets its own surrounding
	 * lines and a padding block from increaseBuffer. Every public step flushes, so each update
	 * reaches the response before the generator goes on.
	 */
	private class CGProgressBar implements CodeGeneratorProgressInterface {

		private Resources resources;
		private PrintWriter out;
		/**
		 * Starts at -1, so the first setPercent call always differs from it and is written, even
		 * for 0.
		 */
		private int lastProgress = -1;

		/**
		 * The prefix placed in front of commands: empty for an InnerPrintWriter and a fixed
		 * literal for any other writer, so where a command is addressed depends on the writer
		 * type.
		 */
		public String parent() {
			return out instanceof InnerPrintWriter ? "" : a.a("");
		}

		@Override
		public void setMessage(ExceptionMessage msg, Object ... args) {
			// Pads, writes one command holding the localized message escaped by
			// Functions.stringToJs, then flushes.
			increaseBuffer();
			command(parent() + a.a("") + Functions.stringToJs(resources.getString(msg, args)) + a.a(""));
			out.flush();
		}

		/**
		 * The command text sits between fixed literals and the parent prefix; the blank lines
		 * before and after are written only for a writer that is not an InnerPrintWriter.
		 */
		public void command(String command) {
			if (!(out instanceof InnerPrintWriter)) {
				out.println("");
			}
			out.println(a.a("") + command + a.a("") + parent() + a.a(""));
			if (!(out instanceof InnerPrintWriter)) {
				out.println("");
			}
		}

		@Override
		public void showProgressBar(ExceptionMessage msg, Object ... args) {
			increaseBuffer();
			// The random number, below 100000, goes into the first command, so its value changes
			// from one call to the next.
			Random random = new Random();
			command(parent() + a.a("") + parent() + a.a("") + random.nextInt(100000) + a.a("") + Functions.stringToJs(resources.getString(msg, args)) + a.a(""));
			increaseBuffer();
			command(parent() + a.a("") + parent() + a.a(""));
			increaseBuffer();
			out.flush();
		}

		@Override
		public void setPercent(int percent) {
			// Repeated values are skipped, so a generator that reports the same percent many times
			// produces one command and one flush, not one per call.
			if (lastProgress != percent) {
				lastProgress = percent;
				increaseBuffer();
				command(parent() + a.a("") + percent + a.a(""));
				out.flush();
			}
		}

		/**
		 * Writes a literal, 500 repetitions of another literal and a closing line; for an
		 * InnerPrintWriter it writes nothing.
		 */
		private void increaseBuffer() {
			if (!(out instanceof InnerPrintWriter)) {
				out.print(a.a(""));
				for (int i = 0; i < 500; i++) {
					out.print(a.a(""));
				}
				out.println(a.a(""));
			}
		}

		public CGProgressBar(PrintWriter out, Resources resources) {
			this.out = out;
			this.resources = resources;
		}

		@Override
		public void closeProgressBar() {
			// One padding block, then two commands and a flush; compile and generateWarFile call
			// this after a finished run and before throwing for a system that is not reloadable.
			increaseBuffer();
			command(parent() + a.a(""));
			command(parent() + a.a(""));
			out.flush();
		}
	}

	private static final long serialVersionUID = -5574812233270431692L;
	/**
	 * Empty until logon succeeds; checkAccess and checkLogon treat an empty user or password as
	 * not logged in.
	 */
	private String user = "";
	private static Logger logger = Logger.getLogger(HTMLAdminInterface.class);
	/**
	 * Failed attempts since the last success; only a successful logon or password change in this
	 * object resets it to 0.
	 */
	private int tries = 0;

	private final int maxTries = 5;
	/**
	 * 60 * 60 = 3600 seconds, one hour of inactivity, applied to the session in valueBound.
	 */
	private int sessionTime = 60 * 60;

	public HTMLAdminInterface(Resources resources) {
		this.resources = resources;
	}

	public void setResources(Resources resources) {
		this.resources = resources;
	}

	private Resources resources;
	private String password = "";

	/**
	 * @return the resources
	 */
	public Resources getResources() {
		return resources;
	}

	/**
	 * Deletes the generated class folder, built from Functions.classFolder, a fixed literal and
	 * the lower-cased system code, then writes a script line with the localized confirmation.
	 */
	public void removeCompiledSystem(String sysName, PrintWriter out) throws Exception {
		WFREFile file = WFRLoader.getWFREFile(sysName);
		File folder = new File(Functions.classFolder() + File.separatorChar + a.a("") + file.getCode().toLowerCase());
		Functions.cleanPath(folder);
		out.println(a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.INFO_REMOVED_CODE_GENERATOR)) + a.a(""));
	}

	/**
	 * Loads a fresh instance of the system, generates its code under the application's base
	 * language, then either sends a command that opens a page for sysName or builds a jar and
	 * sends a download link.
	 */
	public void compile(String sysName, boolean resourcesMainLanguageOnly, boolean includeSourceCode, boolean includeEclipseMac, boolean jarFile, PrintWriter out) throws Exception {
		CGProgressBar cgProgressBar = new CGProgressBar(out, resources);
		WFREFile wfreFile = WFRLoader.getWFREFile(sysName);
		// Code is set to the real code and the instance cleared before WFRSystem.getInstance, so
		// the system is loaded under its real code with no instance.
		wfreFile.setCode(wfreFile.getRealCode());
		wfreFile.setInstance("");
		cgProgressBar.showProgressBar(ExceptionMessage.INFO_LOADING_SYSTEM, wfreFile.getName());
		WFRSystem system = WFRSystem.getInstance(wfreFile, false, true);
		// Code cannot be generated for a system that is not reloadable; the bar is closed first,
		// so the page gets the closing commands before the error.
		if (!system.isReloadable()) {
			cgProgressBar.closeProgressBar();
			throw new WFRException(ExceptionMessage.ERROR_UNAVAILABLE_SOURCE_CODE_GENERATION);
		}
		SystemCodeGenerator rc = new SystemCodeGenerator(system);
		rc.setProgressBar(cgProgressBar);
		String previous = null;
		// The locale for the current request is switched to the base language only while start
		// runs; the finally block restores the previous locale even if generation throws. If
		// reading the locale itself throws, previous stays null and nothing is restored.
		try {
			previous = system.getResources().getLocale().toString();
			Resources.getInstance(HTMLInterface.CURRENT_REQUEST.get(), system.getApplicationResources().getBaseLanguage());
			rc.start(resourcesMainLanguageOnly, includeSourceCode, includeEclipseMac);
		} finally {
			if (previous != null) {
				Resources.getInstance(HTMLInterface.CURRENT_REQUEST.get(), previous);
			}
		}
		if (!jarFile) {
			cgProgressBar.command(a.a("") + Settings.PAGES_EXTENSION + a.a("") + sysName + a.a(""));
			out.println(a.a(""));
		} else {
			String sourceCode = wfreFile.getRealCode();
			// When the real code equals one specific literal, another literal is appended before
			// the code goes into the download name.
			if (sourceCode.equals(a.a(""))) {
				sourceCode += a.a("");
			}
			// The jar path is relative to WFRConfig.dir: a literal, a separator, the system name
			// with one literal removed, and an extension chosen by Functions.isDotNetPlatform.
			String jarPath = a.a("") + File.separatorChar + wfreFile.getName().replace(a.a(""), "") + (Functions.isDotNetPlatform() ? a.a("") : a.a(""));
			String jarPathAbsolute = WFRConfig.dir() + '/' + jarPath;
			// The link joins the request id from HTMLDownload.createRequest for the absolute path
			// with Functions.hashCode of the same path; the whole name is URL-encoded with
			// Settings.CHARSET before it goes into the command.
			String fileName = a.a("") + HTMLDownload.createRequest(jarPathAbsolute) + a.a("") + Functions.hashCode(jarPathAbsolute) + a.a("") + sourceCode + (Functions.isDotNetPlatform() ? a.a("") : a.a(""));
			rc.createJarFile(wfreFile.getName().replace(a.a(""), ""), resourcesMainLanguageOnly);
			cgProgressBar.command(a.a("") + Settings.PAGES_EXTENSION + a.a("") + sysName + a.a("") + URLEncoder.encode(fileName, Settings.CHARSET) + a.a(""));
			cgProgressBar.command(a.a(""));
		}
		system.close();

		cgProgressBar.closeProgressBar();
	}

	/**
	 * Works like compile, but always generates with resourcesMainLanguageOnly set to true, writes
	 * the war into a folder named by a new RandomGUID under WFRConfig.dir, deletes the appName
	 * working folder afterwards and sends a download link.
	 */
	public void generateWarFile(String sysName, PrintWriter out, List<String> pageNames, boolean keepProperties, boolean createClasses, boolean includeEclipseMac, String appName) throws Exception {
		CGProgressBar cgProgressBar = new CGProgressBar(out, resources);

		WFREFile wfreFile = WFRLoader.getWFREFile(sysName);
		wfreFile.setCode(wfreFile.getRealCode());
		wfreFile.setInstance("");
		cgProgressBar.showProgressBar(ExceptionMessage.INFO_LOADING_SYSTEM, wfreFile.getName());
		WFRSystem system = WFRSystem.getInstance(wfreFile, false, true);
		// Here the system is closed too, before the bar is closed and the exception thrown.
		if (!system.isReloadable()) {
			system.close();
			cgProgressBar.closeProgressBar();
			throw new WFRException(ExceptionMessage.ERROR_UNAVAILABLE_SOURCE_CODE_GENERATION);
		}
		SystemCodeGenerator rc = new SystemCodeGenerator(system);
		rc.setProgressBar(cgProgressBar);
		String previous = null;
		try {
			previous = system.getResources().getLocale().toString();
			Resources.getInstance(HTMLInterface.CURRENT_REQUEST.get(), system.getApplicationResources().getBaseLanguage());
			rc.start(true, createClasses, includeEclipseMac);
		} finally {
			if (previous != null)
				Resources.getInstance(HTMLInterface.CURRENT_REQUEST.get(), previous);
		}

		String sourceCode = wfreFile.getRealCode();
		if (sourceCode.equals(a.a(""))) {
			sourceCode += a.a("");
		}
		// The RandomGUID folder keeps each generated war apart from earlier ones that have the
		// same file name.
		String filePath = a.a("") + File.separatorChar + new RandomGUID().toString() + File.separatorChar + sourceCode + (Functions.isDotNetPlatform() ? a.a("") : a.a(""));
		String fileName = a.a("") + HTMLDownload.createRequest(WFRConfig.dir() + a.a("") + filePath) + a.a("") + Functions.hashCode(filePath) + a.a("") + sourceCode + (Functions.isDotNetPlatform() ? a.a("") : a.a(""));
		rc.createWarFile(WFRConfig.dir() + File.separatorChar + filePath, pageNames, keepProperties, appName, sysName);
		// The folder made of WFRConfig.dir, a literal and appName is deleted only after
		// createWarFile has returned.
		Functions.deleteFolder(new File(WFRConfig.dir() + a.a("") + appName));
		cgProgressBar.command(a.a("") + Settings.PAGES_EXTENSION + a.a("") + sysName + a.a("") + URLEncoder.encode(fileName, Settings.CHARSET) + a.a(""));
		cgProgressBar.command(a.a(""));
		system.close();

		cgProgressBar.closeProgressBar();
	}

	/**
	 * Writes nothing when checkAccess passes. On failure it writes an error page with a script
	 * path from JS.getPath and the message from Functions.getInteractionErrorMessage, then
	 * rethrows, so the caller still stops.
	 */
	public void checkJSPAccess(Writer out) throws Exception {
		PrintWriter pOut = new PrintWriter(out);
		try {
			checkAccess();
		} catch (Exception e) {
			pOut.println(a.a(""));
			pOut.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
			pOut.println("");
			pOut.println(a.a(""));
			pOut.println(Functions.getInteractionErrorMessage(e, resources));
			pOut.println(a.a(""));
			pOut.println("");
			throw e;
		}
	}

	/**
	 * Access is granted only when both user and password are non-empty, which only a successful
	 * logon sets.
	 */
	public void checkAccess() throws WFRAccessDenied {
		if ((user.length() == 0) || (password.length() == 0)) {
			throw new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACCESS);
		}
	}

	/**
	 * The same test as checkAccess, but it throws WFRUserNotLogged with LABEL_EMPTY_STRING instead
	 * of an access-denied error.
	 */
	public void checkLogon() throws WFRUserNotLogged {
		if ((user.length() == 0) || (password.length() == 0)) {
			throw new WFRUserNotLogged(ExceptionMessage.LABEL_EMPTY_STRING);
		}
	}

	/**
	 * With maxTries at 5, the check refuses once tries reaches 6: six failed attempts are compared
	 * and the seventh is refused without reading the config.
	 */
	public void logon(PrintWriter out, String userTyped, String passwordTyped, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		if (tries > maxTries) {
			throw new WFRUserNotLogged(ExceptionMessage.ERROR_ACCESS_LIMIT_EXCEEDED, userTyped, passwordTyped);
		}
		// An empty user or password counts as a failed attempt.
		if ((userTyped.length() == 0) || (passwordTyped.length() == 0)) {
			tries++;
			throw new WFRUserNotLogged(ExceptionMessage.ERROR_EMPTY_USER_OR_PASSWORD, userTyped, passwordTyped);
		}
		Config admin = WFRConfig.admin();
		// These locals shadow the fields; the fields change only when the comparison below
		// succeeds.
		String user = admin.get(a.a(""), a.a(""));
		String password = admin.get(a.a(""), a.a(""));

		// CHECK IF THE STORED PASSWORD IS ENCODED
		if (password.matches(a.a(""))) {
			password = password.replaceFirst(a.a(""), "");
			// THEN HASH THE TYPED PASSWORD TOO
			passwordTyped = Functions.MD5AsString(passwordTyped, "");
		}

		// CHECK RE-CAPTCHA
		if (Functions.isReCaptchaDefined(tries)) {
			Functions.checkLoginReCaptcha(req);
		}

		// The user name is compared without case, the password exactly. The password field then
		// holds the hashed value whenever the stored password was encoded.
		if ((user.equalsIgnoreCase(userTyped)) && (password.equals(passwordTyped))) {
			tries = 0;
			this.user = userTyped;
			this.password = passwordTyped;

			out.println("");
			out.println(a.a(""));
			out.println(a.a("") + Settings.PAGES_EXTENSION + a.a(""));
			out.println(a.a(""));
			out.println("");
		} else {
			tries++;
			throw new WFRUserNotLogged(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, userTyped, passwordTyped);
		}
	}

	public int getTries() {
		return tries;
	}

	/**
	 * Stores the exception's localized message with errorMessagesManager and redirects to a page
	 * for pageName carrying the returned key; any exception is caught and ignored, so a failure
	 * writes only what was printed before it.
	 */
	public void designLogon(PrintWriter out, String pageName, WFRUserNotLogged e) {
		try {
			String message = WFRLoader.errorMessagesManager.put(e.getShowMessage(resources));
			String srcPageTemp = a.a("") + Settings.PAGES_EXTENSION + a.a("") + pageName + a.a("") + message;
			out.println("");
			out.println(a.a(""));
			out.println(a.a("") + srcPageTemp + a.a(""));
			out.println(a.a(""));
			out.println("");
		} catch (Exception ee) {
		}
	}

	/**
	 * Same as designLogon, but the redirect has no page name, only the message key.
	 */
	public void designChangePassword(PrintWriter out, ChangePasswordException e) {
		try {
			String message = WFRLoader.errorMessagesManager.put(e.getShowMessage(resources));
			String srcPageTemp = a.a("") + Settings.PAGES_EXTENSION + a.a("") + message;
			out.println("");
			out.println(a.a(""));
			out.println(a.a("") + srcPageTemp + a.a(""));
			out.println(a.a(""));
			out.println("");
		} catch (Exception ee) {
		}
	}

	/**
	 * Builds the connection map in insertion order: key 0 is the main WFREFile and keys 1 to 10
	 * are the subconnections whose name property is set on the system. For example, if only
	 * numbers 2 and 5 have names, the map holds 0, 2 and 5. The loaded system is used if there is
	 * one, else a new instance.
	 */
	public void loadAllConnections(String sysName, Integer connectionId, HttpServletRequest request, PrintWriter out) throws Exception {
		Map<Integer, WFREFile> connections = new LinkedHashMap<Integer, WFREFile>();
		String resultInfo = "";
		WFREFile wfreFile = WFRLoader.getWFREFile(sysName);
		connections.put(0, wfreFile);
		try {
			WFRSystem system = WFRLoader.getSystem(sysName);
			if (system == null) {
				system = WFRSystem.getInstance(wfreFile);
			}
			for (int i = 1; i <= 10; i++) {
				ComponentProperty xmlPropertyName = ComponentProperty.getByDescription(a.a("") + i + a.a(""));
				ComponentProperty xmlPropertyContent = ComponentProperty.getByDescription(a.a("") + i + a.a(""));
				// A number is skipped when no component property has that description or when its
				// name property is empty.
				if ((xmlPropertyName != null) && (system.getProperty(xmlPropertyName).length() > 0)) {
					String fileName = system.getProperty(xmlPropertyName);
					File cachedFile = new File(WFRConfig.configDir() + a.a("") + system.getFolderSettingsCode() + a.a(""), fileName + a.a(""));
					WFREFile subConnectionwfrFile;
					// A cached file under configDir and the system's settings folder takes
					// precedence; without it the subconnection is built from the XML content
					// property and given the name.
					if (cachedFile.exists()) {
						logger.info("", system.getCode(), a.a("") + cachedFile.getAbsoluteFile());
						subConnectionwfrFile = new WFREFile(cachedFile);
					} else {
						StringBuilder xmlFileContent = new StringBuilder(system.getProperty(xmlPropertyContent));
						subConnectionwfrFile = new WFREFile(xmlFileContent);
						subConnectionwfrFile.setName(fileName);
					}
					connections.put(i, subConnectionwfrFile);
				}
			}
			// Stored only when every step succeeded; on any exception the map is not stored and a
			// message key is appended to the redirect.
			request.getSession().setAttribute(sysName + a.a(""), connections);
		} catch (Exception e) {
			if (e instanceof WebrunException) {
				resultInfo = WFRLoader.errorMessagesManager.put(WebrunException.class.cast(e).getShowMessage(resources));
			} else {
				resultInfo = WFRLoader.errorMessagesManager.put(e.getMessage());
			}
			resultInfo = a.a("") + resultInfo;
		}
		out.println("");
		out.println(a.a("") + Settings.PAGES_EXTENSION + a.a("") + sysName + resultInfo + a.a(""));
		out.println("");
	}

	/**
	 * Needs loadAllConnections to have run for sysName in this session, because it reads the map
	 * from the session.
	 */
	public void saveConnectionsChanges(String sysName, HttpServletRequest request, PrintWriter out) throws Exception {
		String resultInfo;

		@SuppressWarnings("unchecked")
		Map<Integer, WFREFile> connections = (Map<Integer, WFREFile>) request.getSession().getAttribute(sysName + a.a(""));
		WFREFile mainW;
		(mainW = connections.get(0)).save();
		WFRSystem system;
		if ((system = WFRLoader.getSystem(sysName)) == null) {
			system = WFRSystem.getInstance(mainW);
		}
		// Saves the main file first, then updates each subconnection present by its number against
		// the loaded or newly created system.
		for (int i = 1; i <= 10; i++) {
			if (connections.get(i) != null) {
				connections.get(i).updateAsSubconnection(i, system, false);
			}
		}
		// The map is removed, so the next edit starts from a new loadAllConnections.
		request.getSession().removeAttribute(sysName + a.a(""));
		resultInfo = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.INFO_INFO_UPDATED_SUCCESSFULL_RELOAD_SYSTEM));
		out.println("");
		out.println(a.a(""));
		out.println(a.a("") + Settings.PAGES_EXTENSION + a.a("") + sysName + a.a("") + resultInfo + a.a(""));
		out.println(a.a(""));
		out.println("");
	}

	/**
	 * Applies the same attempt limit, empty check and stored-password comparison as logon, without
	 * reCAPTCHA. It resets tries on success but sets neither user nor password, so it does not log
	 * the user in.
	 */
	public void changeAdminPassword(PrintWriter out, String userTyped, String passwordTyped, String newPassword, HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		if (tries > maxTries) {
			throw new ChangePasswordException(ExceptionMessage.ERROR_ACCESS_LIMIT_EXCEEDED, userTyped, passwordTyped, newPassword);
		}
		if ((userTyped.length() == 0) || (passwordTyped.length() == 0) || (newPassword.length() == 0)) {
			tries++;
			throw new ChangePasswordException(ExceptionMessage.ERROR_EMPTY_USER_OR_PASSWORD, userTyped, passwordTyped, newPassword);
		}
		Config config = WFRConfig.admin();
		String user = config.get(a.a(""), a.a(""));
		String password = config.get(a.a(""), a.a(""));

		// CHECK IF THE STORED PASSWORD IS ENCODED
		if (password.matches(a.a(""))) {
			password = password.replaceFirst(a.a(""), "");
			// THEN HASH THE TYPED PASSWORD TOO
			passwordTyped = Functions.MD5AsString(passwordTyped, "");
		}

		if ((user.equalsIgnoreCase(userTyped)) && (password.equals(passwordTyped))) {
			tries = 0;

			// The new password is stored as a literal followed by the MD5 of newPassword, not as
			// typed.
			String encodedNewPassword = a.a("") + Functions.MD5AsString(newPassword, "");
			// set(0, ...) replaces the first value of the list, so the list must already have one;
			// writeXmlFile then persists the config.
			config.getList(a.a(""), a.a("")).set(0, encodedNewPassword);
			config.writeXmlFile();

			String resultInfo = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.INFO_SUCCESSFULLY_ALTERED_PASSWORD));
			out.println("");
			out.println(a.a(""));
			out.println(a.a("") + Settings.PAGES_EXTENSION + a.a("") + resultInfo + a.a(""));
			out.println(a.a(""));
			out.println("");
		} else {
			tries++;
			throw new ChangePasswordException(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, userTyped, passwordTyped, newPassword);
		}
	}

	/**
	 * Copies name and description from the request into WFREFile parameters whose names come from
	 * WFRConfig.database for the file's DB type; code is set back to sysName after save.
	 */
	public void changeInfo(String sysName, HttpServletRequest req, PrintWriter out) throws Exception {
		WFREFile w = WFRLoader.getWFREFile(sysName);
		String name = req.getParameter(a.a(""));
		String description = req.getParameter(a.a(""));
		String instance = req.getParameter(a.a(""));
		w.setParameter(WFRConfig.database().get(w.getDBType(), a.a("")), name);
		w.setParameter(WFRConfig.database().get(w.getDBType(), a.a("")), description);
		w.setInstance(req.getParameter(a.a("")));
		// This parameter is written only when the file already has it, so it is never added here.
		if (w.hasParameter(WFRConfig.database().get(w.getDBType(), a.a("")))) {
			w.setParameter(WFRConfig.database().get(w.getDBType(), a.a("")), req.getParameter(a.a("")));
		}
		// The instance parameter is written unless its value equals one specific literal.
		if (!instance.equalsIgnoreCase(a.a(""))) {
			w.setParameter(WFRConfig.database().get(w.getDBType(), a.a("")), instance);
		}
		w.save();
		w.setCode(sysName);
		String resultInfo = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.INFO_INFO_UPDATED_SUCCESSFULL_RELOAD_SYSTEM));
		out.println("");
		out.println(a.a(""));
		out.println(a.a("") + Settings.PAGES_EXTENSION + a.a("") + sysName + a.a("") + resultInfo + a.a(""));
		out.println(a.a(""));
		out.println("");
	}

	/**
	 * Receives a multipart upload into a folder under WFRConfig.dir with no size limit
	 * (Integer.MAX_VALUE); only the first file name returned is handled.
	 */
	public void wfreAddFile(HttpServletRequest req, PrintWriter out) throws Exception {
		String saveDir = WFRConfig.dir() + a.a("");
		MultipartRequest multi = new MultipartRequest(req, saveDir, Integer.MAX_VALUE);
		Enumeration<?> files = multi.getFileNames();
		File f = null;
		boolean ans = true;
		String activityResult = null;
		if (files.hasMoreElements()) {
			String name = (String) files.nextElement();
			f = multi.getFile(name);
			// A file with the wrong extension, or whose name already exists in systemsDir, is
			// deleted and its message shown; otherwise it is moved into systemsDir.
			if (!Functions.extensionIS(f, a.a(""))) {
				activityResult = resources.getString(ExceptionMessage.INFO_SELECTED_FILE_TYPE_WFRE);
				ans = false;
				f.delete();
			} else {
				File finalFile = new File(WFRConfig.systemsDir(), f.getName());
				if (finalFile.exists()) {
					activityResult = resources.getString(ExceptionMessage.INFO_SELECTED_FILE_ALREADY_EXISTS);
					ans = false;
					f.delete();
				} else {
					f.renameTo(finalFile);
				}
			}
		}
		// With no file in the request, ans stays true and f stays null, so the success message is
		// shown but nothing is registered.
		if (ans && f != null) {
			WFRLoader.addWFRE(f);
		}
		out.println("");
		if (ans) {
			String resultInfo = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.INFO_SYSTEM_ADDED_SUCCESSFULLY));
			out.println(a.a("") + Settings.PAGES_EXTENSION + a.a("") + resultInfo + a.a(""));
		} else {
			String resultInfo = WFRLoader.errorMessagesManager.put(activityResult);
			out.println(a.a("") + Settings.PAGES_EXTENSION + a.a("") + resultInfo + a.a(""));
		}
		out.println("");

	}

	/**
	 * An unknown sysName only yields the does-not-exist message; otherwise the file is removed,
	 * the system is dropped from WFRLoader and the message names the system.
	 */
	public void wfreRemoveFile(String sysName, HttpServletRequest req, PrintWriter out) throws Exception {
		WFREFile w = WFRLoader.getWFREFile(sysName);
		if (w == null) {
			String resultInfo = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.INFO_SYSTEM_DOES_NOT_EXIST));
			out.println("");
			out.println(a.a("") + Settings.PAGES_EXTENSION + a.a("") + resultInfo + a.a(""));
			out.println("");
		} else {
			w.remove();
			WFRLoader.removeWFRE(sysName);
			String resultInfo = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.INFO_SUCCESSFULL_REMOVED_SYSTEM, w.getName()));
			out.println("");
			out.println(a.a("") + Settings.PAGES_EXTENSION + a.a("") + resultInfo + a.a(""));
			out.println("");
		}
	}

	/**
	 * Edits a copy of the system's file in the tempName folder under WFRConfig.dir, not the
	 * registered one; the registered file is only used to read getFile.
	 */
	public void configChangeAllTemp(String sysName, HttpServletRequest req, PrintWriter out, String tempName) throws Exception {
		WFREFile w = WFRLoader.getWFREFile(sysName);
		w = WFRLoader.createWFREFile(new File(WFRConfig.dir() + a.a("") + tempName + a.a("") + w.getFile()));
		if (w != null) {
			Pattern configPattern = Pattern.compile(a.a(""));
			Enumeration<?> parameters = req.getParameterNames();
			while (parameters.hasMoreElements()) {
				String name = (String) parameters.nextElement();
				Matcher match = configPattern.matcher(name);
				// Group 1 of the config pattern is the parameter name; the value is converted by
				// Functions.fromISOtoBASE first.
				if (match.find()) {
					String parameterName = match.group(1);
					String parameterValue = req.getParameter(name);
					parameterValue = Functions.fromISOtoBASE(parameterValue);
					String dbType = DBConnection.convert(w).getDBType();
					// The one parameter named in the database config for this DB type is skipped
					// when its value equals a specific literal, so that value leaves the stored
					// one unchanged; every other matching parameter is always written.
					if ((!parameterName.equalsIgnoreCase(WFRConfig.database().get(dbType, a.a(""))))
							|| (!parameterValue.equalsIgnoreCase(a.a("")))) {
						w.setParameter(parameterName, parameterValue);
					}
				}
			}
			w.save();
			w.setCode(sysName);
			out.println("");
			out.println(a.a(""));
			out.println("");
		}
	}

	/**
	 * Same pattern-based edit as configChangeAllTemp, but on the registered file, with a success
	 * message key in the redirect; the DB type is read through DBConnection.convert once per
	 * matching parameter.
	 */
	@SuppressWarnings("unchecked")
	public void configChangeAll(String sysName, HttpServletRequest req, PrintWriter out) throws Exception {
		WFREFile w = WFRLoader.getWFREFile(sysName);
		Pattern configPattern = Pattern.compile(a.a(""));
		Enumeration<String> parameters = req.getParameterNames();
		while (parameters.hasMoreElements()) {
			String name = parameters.nextElement();
			Matcher match = configPattern.matcher(name);
			if (match.find()) {
				String parameterName = match.group(1);
				String parameterValue = req.getParameter(name);
				parameterValue = Functions.fromISOtoBASE(parameterValue);
				String dbType = DBConnection.convert(w).getDBType();
				if ((!parameterName.equalsIgnoreCase(WFRConfig.database().get(dbType, a.a(""))))
						|| (!parameterValue.equalsIgnoreCase(a.a("")))) {
					w.setParameter(parameterName, parameterValue);
				}
			}
		}
		w.save();
		w.setCode(sysName);
		String resultInfo = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.INFO_INFO_UPDATED_SUCCESSFULL_RELOAD_SYSTEM));
		out.println("");
		out.println(a.a(""));
		out.println(a.a("") + Settings.PAGES_EXTENSION + a.a("") + sysName + a.a("") + resultInfo + a.a(""));
		out.println(a.a(""));
		out.println("");
	}

	/**
	 * Only redirects to the page for connection wfreConnName of sysName; no state changes.
	 */
	public void changeActiveConnection(String sysName, Integer wfreConnName, HttpServletRequest req, PrintWriter out) throws Exception {
		out.println("");
		out.println(a.a("") + Settings.PAGES_EXTENSION + a.a("") + sysName + a.a("") + wfreConnName + a.a(""));
		out.println("");
	}

	/**
	 * Applies the pattern-based edits to the session copy of connection wfreConnName without
	 * saving to disk, which saveConnectionsChanges does later; a number not in the map changes
	 * nothing.
	 */
	@SuppressWarnings("unchecked")
	public void saveTemporaryChangesOnActiveConnection(String sysName, Integer wfreConnName, HttpServletRequest req) throws Exception {
		Map<Integer, WFREFile> connections = (Map<Integer, WFREFile>) req.getSession().getAttribute(sysName + a.a(""));
		WFREFile w = connections.get(wfreConnName);
		if (w != null) {
			Pattern configPattern = Pattern.compile(a.a(""));
			Enumeration<String> parameters = req.getParameterNames();
			while (parameters.hasMoreElements()) {
				String name = parameters.nextElement();
				Matcher match = configPattern.matcher(name);
				if (match.find()) {
					String parameterName = match.group(1);
					String parameterValue = req.getParameter(name);
					parameterValue = Functions.fromISOtoBASE(parameterValue);
					if ((!parameterName.equalsIgnoreCase(WFRConfig.database().get(w.getDBType(), a.a(""))))
							|| (!parameterValue.equalsIgnoreCase(a.a("")))) {
						w.setParameter(parameterName, parameterValue);
					}
				}
			}
			// Puts the same map object back under the same session key after it was edited in
			// place.
			connections.put(wfreConnName, w);
			req.getSession().setAttribute(sysName + a.a(""), connections);
		}
	}

	/**
	 * Adds the parameter with an empty value to the file in memory without saving; a blank name or
	 * an existing name adds nothing and appends a message key. The name, or empty, goes into the
	 * redirect.
	 */
	public void configNewParameter(String sysName, HttpServletRequest req, PrintWriter out) throws Exception {
		WFREFile w = WFRLoader.getWFREFile(sysName);
		String nvb = "";
		String newVariableName = req.getParameter("");
		newVariableName = Functions.fromISOtoBASE(newVariableName);
		if ((newVariableName == null) || (newVariableName.trim().length() <= 0)) {
			newVariableName = "";
			String resultInfo = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.LABEL_UNDEFINED_PARAMETER));
			nvb += a.a("") + resultInfo;
		} else {
			if (w.hasParameter(newVariableName)) {
				String resultInfo = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.INFO_PARAMETER_ALREADY_EXIST));
				nvb += a.a("") + resultInfo;
			} else {
				w.setParameter(newVariableName, "");
			}
		}
		out.println("");
		out.println(a.a("") + Settings.PAGES_EXTENSION + a.a("") + sysName + a.a("") + newVariableName + nvb + a.a(""));
		out.println("");
	}

	/**
	 * Same as the other overload, but on the session copy of connection wfreConnName; configNo is
	 * passed back in the redirect.
	 */
	public void configNewParameter(String sysName, Integer wfreConnName, Integer configNo, HttpServletRequest req, PrintWriter out) throws Exception {
		@SuppressWarnings("unchecked")
		Map<Integer, WFREFile> connections = (Map<Integer, WFREFile>) req.getSession().getAttribute(sysName + a.a(""));
		WFREFile w = connections.get(wfreConnName);
		String nvb = "";
		String newVariableName = req.getParameter("");
		newVariableName = Functions.fromISOtoBASE(newVariableName);
		if ((newVariableName == null) || (newVariableName.trim().length() <= 0)) {
			newVariableName = "";
			String resultInfo = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.LABEL_UNDEFINED_PARAMETER));
			nvb += a.a("") + resultInfo;
		} else {
			if (w.hasParameter(newVariableName)) {
				String resultInfo = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.INFO_PARAMETER_ALREADY_EXIST));
				nvb += a.a("") + resultInfo;
			} else {
				w.setParameter(newVariableName, "");
			}
		}
		out.println("");
		out.println(a.a("") + Settings.PAGES_EXTENSION + a.a("") + sysName + a.a("") + configNo + a.a("") + newVariableName + nvb + a.a(""));
		out.println("");
	}

	/**
	 * Removes the named parameter from the file in memory when the name is not blank; otherwise it
	 * only redirects.
	 */
	public void configRemoveParameter(String sysName, HttpServletRequest req, PrintWriter out) throws Exception {
		WFREFile w = WFRLoader.getWFREFile(sysName);
		String removeVariableName = req.getParameter("");
		removeVariableName = Functions.fromISOtoBASE(removeVariableName);
		if ((removeVariableName != null) && (removeVariableName.trim().length() > 0)) {
			w.removeParameter(removeVariableName);
		}
		out.println("");
		out.println(a.a("") + Settings.PAGES_EXTENSION + a.a("") + sysName + a.a(""));
		out.println("");
	}

	/**
	 * Same as the other overload, applied to the session copy of connection wfreConnName, with
	 * configNo in the redirect.
	 */
	public void configRemoveParameter(String sysName, Integer wfreConnName, Integer configNo, HttpServletRequest req, PrintWriter out) throws Exception {
		@SuppressWarnings("unchecked")
		Map<Integer, WFREFile> connections = (Map<Integer, WFREFile>) req.getSession().getAttribute(sysName + a.a(""));
		WFREFile w = connections.get(wfreConnName);
		String removeVariableName = req.getParameter("");
		removeVariableName = Functions.fromISOtoBASE(removeVariableName);
		if ((removeVariableName != null) && (removeVariableName.trim().length() > 0)) {
			w.removeParameter(removeVariableName);
		}

		out.println("");
		out.println(a.a("") + Settings.PAGES_EXTENSION + a.a("") + sysName + a.a("") + configNo + a.a(""));
		out.println("");
	}

	/**
	 * Ends the reload of an already loaded system and redirects using its code.
	 */
	public void endReset(String sysName, PrintWriter out) throws Exception {
		WFRSystem system = WFRLoader.getSystem(sysName);
		system.endReload();
		out.println("");
		out.println(a.a(""));
		out.println(a.a("") + Settings.PAGES_EXTENSION + a.a("") + system.getCode() + a.a(""));
		out.println(a.a(""));
		out.println("");
	}

	/**
	 * The text returned by WFRLoader.reloadSystem becomes the message, and the session attribute
	 * made of a literal and sysName is removed.
	 */
	public void resetSystem(String sysName, PrintWriter out, HttpServletRequest request) throws Exception {
		String reloadResult = WFRLoader.reloadSystem(sysName);
		request.getSession().removeAttribute(a.a("") + sysName);
		String resultInfo = WFRLoader.errorMessagesManager.put(reloadResult);
		out.println("");
		out.println(a.a(""));
		out.println(a.a("") + Settings.PAGES_EXTENSION + a.a("") + sysName + a.a("") + resultInfo + a.a(""));
		out.println(a.a(""));
		out.println("");
	}

	/**
	 * Runs when this object is stored in a session and sets that session's timeout to sessionTime,
	 * 3600 seconds, then logs the id and the new interval.
	 */
	public void valueBound(HttpSessionBindingEvent event) {
		event.getSession().setMaxInactiveInterval(this.sessionTime);
		logger.info("", "", a.a("") + event.getSession().getId() + a.a("") + event.getSession().getMaxInactiveInterval() + a.a(""));
	}

	/**
	 * Only logs the session id when this object is removed from the session.
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		logger.info("", "", a.a("") + event.getSession().getId());
	}
}
