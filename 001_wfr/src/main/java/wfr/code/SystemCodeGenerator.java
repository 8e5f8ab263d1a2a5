/*
 * Generates a system's runtime artifacts from its database definition and packs them into jar or
 * war archives. generate() writes the properties, data types, data dictionary, actions, menu and
 * translations files. It then gathers forms, rules and reports by following references in form
 * SQL, default values, component actions, conditional colours and rule XML, so each thing reached
 * is added once. Next it generates each collected form and compiles, copies or adds as source each
 * collected rule, raising the progress percentage from 10 to 80. createJarFile and createWarFile
 * then zip the source, class, report, image and configuration folders, skipping any path listed in
 * jarIgnoredPaths.
 */
package wfr.code;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.a;

import wfr.com.ActionType;
import wfr.com.ComponentInterface;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFREFile;
import wfr.com.WFRField;
import wfr.com.WFRForm;
import wfr.com.WFRImage;
import wfr.com.WFRMenu;
import wfr.com.WFRMenuItem;
import wfr.com.WFRMenuReport;
import wfr.com.WFRMenuSeparator;
import wfr.com.WFRSystem;
import wfr.com.WebrunProperties;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.DotNetFlowMethodsManager;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRLoader;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Generates the code of a system (properties, data types, data dictionary,
 * actions, menus, forms and business rules) and exports it to jar or war
 * archives, optionally including the local environment configuration.
 */
public class SystemCodeGenerator extends CodeGenerator {
	/**
	 * Compiled once and shared by all instances. getRulesNameFromSQL reads capture group 2 of each
	 * match as a rule code, so the pattern needs at least two groups.
	 */
	private static final Pattern patternSQL = Pattern.compile(
			a.a(""),
			Pattern.CASE_INSENSITIVE);
	/**
	 * System being generated. Its lower-cased code names output folders, and its real code is the
	 * parameter for most system-scoped queries.
	 */
	private WFRSystem sys;
	/**
	 * Rule codes in the order they were found, which is also the order generate() queues them for
	 * compiling. addRule and addAutoDeployRules both check contains first, so a code appears at
	 * most once.
	 */
	private List<String> rules = new ArrayList<String>();
	/**
	 * Report codes collected by addReport. Non-numeric names are resolved to codes before being
	 * stored, and createTmpReportsFiles parses each entry with Integer.parseInt.
	 */
	private List<String> reports = new ArrayList<String>();
	/**
	 * Forms to generate, filled by addForm in discovery order; generateForms walks this list.
	 */
	private List<WFRForm> forms = new ArrayList<WFRForm>();
	/**
	 * Reduced description of each form, appended at the same time as the form in addForm.
	 * nextCollisionForm searches it to number forms whose names collide.
	 */
	private List<String> formClassNames = new ArrayList<String>();
	/**
	 * Absolute path prefixes that addJarEntry skips. createWarFile fills and clears it around its
	 * packaging steps. createJarFile only adds to it. The ArrayList type allows the trimToSize
	 * call in createWarFile.
	 */
	private ArrayList<File> jarIgnoredPaths = new ArrayList<File>();
	/**
	 * Chosen once per platform and set as the zip entry-name encoding on every stream in
	 * createJarFileFromFolder.
	 */
	private static String OUTPUT_CODEPAGE_ENCODING = Functions.isDotNetPlatform() ? a.a("")
			: "";
	/**
	 * Per-platform extension appended to the web service file name that both archive methods look
	 * for.
	 */
	private static String WEBSERVICE_EXTENSION = (Functions.isDotNetPlatform() ? a
			.a("") : "");

	/**
	 * Null or blank SQL is ignored. Each rule code the pattern finds goes through addRule, which
	 * also scans that rule's own XML, so rules called from SQL pull in their dependencies too.
	 */
	private void getDependencesFromSQL(String sql) throws Exception {
		if (sql != null && sql.trim().length() > 0) {
			for (String ruleName : getRulesNameFromSQL(sql)) {
				addRule(ruleName);
			}
		}
	}

	/**
	 * Each phase sets its own progress value. Rules are collected first and queued next. The
	 * compilation pool runs only after the whole queue is built, and generate() returns at 80 once
	 * the pool reports full progress.
	 */
	@Override
	public void generate() throws Exception {
		/*
		 * When the compilation service is active, function and rule sources
		 * are added as files instead of being compiled. Rules whose hash
		 * already has a compiled class are copied instead of compiled.
		 */

		boolean sourceMode = Functions
				.stringToBoolean(WFRConfig.config().get(
						a.a(""), a.a("")));
		// Passed to the compilation pool together with the connection and system.
		int maxCompilationProcess = WFRConfig.config().getInt(
				a.a(""), a.a(""));

		// Rules are queued on this pool inside the rule loop, and it is started only after that
		// loop ends.
		CompilationPool compilationPool = new CompilationPool(db, sys,
				maxCompilationProcess);

		setLiteralField(a.a(""), sys.getDescription());
		setLiteralField(a.a(""), sys.getRealCode());
		setPercent(10);
		setPercentMessage(ExceptionMessage.INFO_GENERATING_PROPERTIES);
		generateProperties();
		setPercent(15);
		setPercentMessage(ExceptionMessage.INFO_GENERATING_DATA_TYPES);
		generateDataTypes();
		setPercent(20);
		setPercentMessage(ExceptionMessage.INFO_GENERATING_DATA_DICTIONARY);
		generateDataDictionary();
		setPercent(30);
		setPercentMessage(ExceptionMessage.INFO_GENERATING_ACTIONS);
		generateActions();
		setPercent(40);
		setPercentMessage(ExceptionMessage.INFO_GENERATING_MENU);
		generateMenu();
		setPercent(43);
		setPercentMessage(ExceptionMessage.INFO_GENERATING_I18N_FILE);
		generateTranslations();
		setPercent(45);
		setPercentMessage(ExceptionMessage.INFO_LOADING_DEPENDENT_FORMS);
		// Iterates over a copy of the system's form collection. Progress moves from 45 to 55 in
		// proportion: with 4 forms, after the 3rd it is 45 + round(0.75 × 10) = 53. With no forms
		// the loop does not run, so there is no division by zero.
		List<WFRForm> systemForms = new ArrayList<WFRForm>();
		systemForms.addAll(sys.getForms().values());
		float processedForms = 0;
		for (WFRForm form : systemForms) {
			processedForms++;
			addForm(form);
			setPercent(45 + Math.round(processedForms / systemForms.size()
					* 10.0F));
		}

		setPercent(55);
		setPercentMessage(ExceptionMessage.INFO_LOADING_AND_COMPILING_FUNCTIONS);
		// A failure loading or compiling functions is logged and generation continues with the
		// rules.
		try {
			sys.getFlowMethodsManager().setWebrunFunctions(db);

			// On .NET the manager compiles straight into destination. On Java the returned source
			// path is compiled, or added as source, only when compileFile is set.
			if (Functions.isDotNetPlatform()) {

				DotNetFlowMethodsManager.class
						.cast(sys.getFlowMethodsManager())
						.compileJavaFunctions(false, destination);

			} else {

				String flowSource = sys.getFlowMethodsManager()
						.compileJavaFunctions(false);

				logger.debug(sys.getCode(), "",
						a.a("") + flowSource);

				if (compileFile) {

					if (sourceMode)
						addFile(flowSource, flowSource);
					else

						Functions.compileFile(flowSource, "", destination);
				}
				
			}
		} catch (Exception e) {

			logger.error("", sys.getCode(), e.getMessage(), e);
		}

		/** Generate flow functions to DOT NET platform */
		if (Functions.isDotNetPlatform()) {

			setPercent(57);
			setPercentMessage(ExceptionMessage.INFO_LOADING_AND_COMPILING_FUNCTIONS_DOTNET);

			try {

				String flowSource = sys.getFlowMethodsManager()
						.compileJavaFunctions(false);

				logger.debug("", sys.getCode(),
						a.a("")
								+ flowSource);

				if (compileFile)
					if (sourceMode)
						addFile(flowSource, flowSource);
					else

						DotNetFlowMethodsManager.DOTNET_COMPILER.compile(
								flowSource, "", destination, false);
			} catch (Exception e) {

				logger.error("", sys.getCode(), e.getMessage(), e);
			}

		}

		setPercent(60);
		setPercentMessage(ExceptionMessage.INFO_LOADING_DEPENDENT_BUSINESS_RULES);
		// Auto-deploy rule names are added directly to rules, without reading their XML. A later
		// addRule for the same code returns at its contains check, so references inside these
		// rules are not followed.
		addAutoDeployRules();
		// Either every rule returned by the query is added, or only the rules reachable from the
		// system, its fields and forms, task table and web and external flows.
		if (generateAllRules)
			generateAllRules();
		else {
			generateRuleDependenceList();
			addTaskRules();
			addWebAndExternalFlows();
		}

		setPercent(65);
		setPercentMessage(ExceptionMessage.INFO_GENERATING_FORMS);
		generateForms();
		setPercent(68);
		setPercentMessage(ExceptionMessage.INFO_GENERATING_AUTODEPLOY_RULES);
		sys.getMakerFlowComponents().compileServerRules();
		setPercent(70);
		setPercentMessage(ExceptionMessage.INFO_COMPILING_BUSINESS_RULES);
		// For each non-JS rule, it compiles (or adds source) when there is no hash or no compiled
		// class exists for that hash, and otherwise copies the existing compiled class. A failure
		// for one rule is logged and the loop goes on to the next.
		for (String ruleName : rules) {
			try {

				if (!sys.getJSManager().isJSRule(ruleName)) {
					// Comes from the database or, when no row is found, from the maker flow
					// components. Null or empty counts as never compiled.
					String hash = getRuleHash(ruleName);
					if ((hash == null || hash.length() == 0)
							|| !sys.getRuleManager().ruleExists(ruleName, hash)) {

						if (compileFile)
							if (sourceMode) { // Adds the rule source instead of compiling it

								String content = sys.getRuleManager()
										.createSourceFile(db, ruleName);
								addFile(content, content);
							} else
								compilationPool.compileAndCopy(ruleName,
										destination, hash);

					} else {
						logger.debug(sys.getCode(), "", 
								a.a("") + ruleName
										+ a.a("")
										+ hash);
						// The hash is looked up again here rather than reusing the value above,
						// which repeats the database query.
						sys.getRuleManager().copyCompiledClass(ruleName,
								getRuleHash(ruleName), destination);
					}
				}

			} catch (Exception e) {
				logger.error("", sys.getCode(), e.getMessage(), e);
			}
		}

		// Polls the pool every 100 ms while progress() is below 1 and maps it onto 70–80. A
		// progress of 0.46 gives 70 + round(4.6) = 75. Exceptions in the loop body, including
		// interruption of the sleep, are ignored.
		if (!sourceMode) {

			compilationPool.start();
			float ruleCount = 0;
			float rulePercentage = 0;
			
			while ((ruleCount = compilationPool.progress()) < 1)
				try {
					rulePercentage = 10 * ruleCount;

					setPercent(70 + Math.round(rulePercentage));
					Thread.sleep(100);
				} catch (Exception e) {
				}
		} 
		setPercent(80);
	}

	/**
	 * Gathers group 2 of every match in order, so the same code can appear more than once. The
	 * result is trimmed to its size before being returned.
	 */
	private static List<String> getRulesNameFromSQL(String sql) {
		Matcher matcher = patternSQL.matcher(sql);
		List<String> retorno = new ArrayList<String>();
		while (matcher.find()) {
			String codigo = matcher.group(2);
			retorno.add(codigo);
		}
		((ArrayList<String>) retorno).trimToSize();// save memory
		return retorno;
	}

	/**
	 * The value is trimmed and the prefixes are compared in upper case. For the first prefix the
	 * rule code is the text from index 14 up to the last two characters. For a value of length 20
	 * that is characters 14–17. The second branch takes the text after the first marker, drops the
	 * last two characters and scans it as SQL. The two checks are independent.
	 */
	private void getRulesNameFromDefaultValue(String defaultValue) throws Exception {
		if (defaultValue != null && defaultValue.trim().length() > 0) {
			defaultValue = defaultValue.trim();
			if (defaultValue.toUpperCase().startsWith(a.a(""))) {
				String ruleName = defaultValue.substring(14,
									defaultValue.length() - 2);
				addRule(ruleName);
			}
			if (defaultValue.toUpperCase().startsWith(a.a(""))) {
				String sql = defaultValue.substring(defaultValue.indexOf(a.a("")) + 1, defaultValue.length() - 2);
				getDependencesFromSQL(sql);
			}
		}
	}

	/**
	 * Every code in column 1 goes through addRule, so rules with no readable XML are left out. The
	 * result set is closed even if a row fails.
	 */
	private void generateAllRules() throws Exception {
		ResultSet rs = null;
		try {
			rs = db.getResultSet(a.a(""));
			while (rs.next())
				addRule(rs.getString(1));
		} finally {
			DBConnection.close(rs);
		}
	}
	
	/**
	 * The first loop only logs the form names. The second runs a FormCodeGenerator per form and
	 * collects two literal fields from its class and package names. Progress moves from 65 to 70
	 * in proportion to the forms processed.
	 */
	private void generateForms() throws Exception {
		StringBuffer buffForms = new StringBuffer();
		StringBuffer buffClassNames = new StringBuffer();
		for (WFRForm form : forms)
			logger.debug(sys.getCode(), "", a.a("")
					+ form.getDescription());

		float processedForms = 0;
		for (WFRForm form : forms) {
			processedForms++;
			FormCodeGenerator formGen = new FormCodeGenerator(this, db, form);
			formGen.start(compileFile, generateReports, generateAllRules);
			buffForms.append(a.a("") + form.getDescription()
					+ a.a(""));
			buffForms.append(a.a("") + formGen.getClassName()
					+ a.a(""));
			buffClassNames.append(a.a("") + formGen.getPackageName()
					+ a.a("") + formGen.getClassName() + a.a(""));
			setPercent(65 + Math.round(processedForms / forms.size()
					* 5.0F));
		}
		setLiteralField(a.a(""), buffForms.toString());
		setLiteralField(a.a(""), buffClassNames.toString());
	}

	/**
	 * Null becomes an empty string; any other value goes through Functions.stringToXMLString
	 * before being written into an XML buffer.
	 */
	private String check(String descricao) {
		return descricao == null ? "" : Functions.stringToXMLString(descricao);
	}

	/**
	 * Builds a fresh GUID-named folder under the config directory. It copies the top-level files
	 * of the system's image folder into the same relative path there, then writes each gallery
	 * image from the database beside them. The folder is returned for zipping and is not deleted
	 * here.
	 */
	private File createTmpImages() throws Exception {
		RandomGUID guid = new RandomGUID();
		File tmpImages = new File(WFRConfig.dir() + a.a("") + guid.toString());
		tmpImages.mkdirs();
		File files[] = new File(WFRConfig.dir() + a.a("")
				+ WFRImage.getImageFolder(sys.getCode())).listFiles();
		// listFiles returns null when the image folder does not exist, in which case only gallery
		// images are written.
		if (files != null) {
			for (File element : files) {
				Functions.copyFileTo(element, new File(WFRConfig.dir()
						+ a.a("") + guid.toString() + a.a("")
						+ WFRImage.getImageFolder(sys.getCode()) + a.a("")
						+ element.getName()));
			}
		}

		ResultSet rs = null;
		try {
			// Chooses between two queries by the connection's driver name. Both take the system's
			// real code.
			if (db.getDriverName().equals("")) {
				rs = db.getResultSetParameterized(a.a(""), sys.getRealCode());
			} else {
				rs = db.getResultSetParameterized(a.a(""), sys.getRealCode());
			}
			while (rs.next()) {
				String nomeImagem = rs.getString(a.a(""));
				Functions.writeImageFromGalery(db, nomeImagem, new File(
						WFRConfig.dir() + a.a("") + guid.toString()
								+ a.a("") + WFRImage.getImagePath(sys.getCode(),
								nomeImagem)));
			}
		} finally {
			DBConnection.close(rs);
		}
		return tmpImages;
	}

	/**
	 * Each line of the property is checked on its own. A matching line yields the text from index
	 * 13 up to the first end marker as a rule code. The end marker is expected on every matching
	 * line.
	 */
	private void getDependencesFromCondicionalColor(String colorCondicionals) throws Exception {
		if (colorCondicionals != null && colorCondicionals.trim().length() > 0) {
			String[] individualConditions = colorCondicionals.split("\n");
			for (String condition : individualConditions) {
				if (condition.startsWith(a.a(""))) {
					String regraCodigo = condition.substring(13, condition.indexOf(a.a("")));
					addRule(regraCodigo);
				}
			}
		}
	}

	/**
	 * Writes an XML file with the Settings.CHARSET encoding header and one record per data-type
	 * row, each with four columns passed through check. It goes to the source path and, when
	 * compiling, also to the class path. The result set is closed before the closing tag is
	 * appended.
	 */
	private void generateDataTypes() throws Exception {
		StringBuffer buffer = new StringBuffer();
		buffer.append(a.a("")).append(Settings.CHARSET).append(a.a(""));
		buffer.append(a.a(""));
		ResultSet rs = null;
		try {
			rs = db.getResultSet(a.a(""));
			buffer.append(a.a(""));
			buffer.append(a.a(""));
			buffer.append(a.a(""));
			buffer.append(a.a(""));
			buffer.append(a.a(""));
			buffer.append(a.a(""));
			buffer.append(a.a(""));
			buffer.append(a.a(""));
			while (rs.next()) {
				buffer.append(a.a(""));
				buffer.append(a.a("")
						+ check(rs.getString(a.a(""))) + a.a(""));
				buffer.append(a.a("")
						+ check(rs.getString(a.a(""))) + a.a(""));
				buffer.append(a.a("")
						+ check(rs.getString(a.a(""))) + a.a(""));
				buffer.append(a.a("")
						+ check(rs.getString(a.a(""))) + a.a(""));
				buffer.append(a.a(""));
			}
		} finally {
			DBConnection.close(rs);
		}
		buffer.append(a.a(""));
		Functions.saveBytesToFile(buffer, this.src_path
				+ a.a(""));
		if (compileFile)
			Functions.saveBytesToFile(buffer, this.class_path
					+ a.a(""));
	}

	/**
	 * Metadata is loaded from the template path first. Depending on a value in properties, either
	 * XML properties are generated and the property file is saved under className (source path,
	 * and class path when compiling), or generateWebrunProperties output is stored as a literal
	 * field and nothing is saved.
	 */
	private void generateProperties() throws Exception {
		sys.getProperties().getMetadata().load(
				template_path + a.a(""));
		if ("".equalsIgnoreCase(properties.getString(a.a("")))) {
			setLiteralField(a.a(""), generateWebrunXMLProperties(sys
					.getProperties(), a.a(""), "    ", false));
			sys.getProperties().save(src_path + className + a.a(""));
			if (compileFile)
				sys.getProperties().save(class_path + className + a.a(""));
		} else
			setLiteralField(a.a(""), generateWebrunProperties(sys
					.getProperties(), a.a(""), "    ", false));
	}

	
	/**
	 * Opens a new database connection for this generator through create(). The output name is
	 * built from the lower-cased system code and the class name from the upper-cased real code.
	 * finalize() closes that connection.
	 */
	public SystemCodeGenerator(WFRSystem sys) throws Exception {
		super();
		fileTemplate = "";
		this.sys = sys;
		cleanPath = true;
		create(sys.getNewDBConnection(),
				a.a("") + sys.getCode().toLowerCase(), sys.getRealCode()
						.toUpperCase()
						+ a.a(""));

	}

	/**
	 * Visits every action of every event of the component. Rule calls feed addRule, window
	 * openings feed addForm and report openings feed addReport, each of which ignores duplicates.
	 */
	private void generateRuleDependenceList(ComponentInterface component)
			throws Exception {
		Iterator<String> iterator = component.getAllActions().keySet().iterator();
		while (iterator.hasNext()) {
			String acao = iterator.next();
			List<WFRAction> actions = component.getActions(acao);
			for (WFRAction action : actions) {
				if (action.getType() == ActionType.EXECUTE_RULE)
					addRule(action.getParam(a.a("")));
				if (action.getType() == ActionType.OPEN_WINDOW)
					addForm(action.getParam(a.a("")));
				if (action.getType() == ActionType.OPEN_REPORT)
					addReport(action.getParam(a.a("")));
			}
		}
	}

	/**
	 * Returns true only when a new code is stored. Null or empty input returns false. A
	 * non-numeric value is looked up and replaced by the code from its row. No row or a query
	 * failure returns false, and a code already present returns false.
	 */
	private boolean addReport(String reportCode) throws Exception {
		if (reportCode != null && reportCode.length() > 0) {
			if (!Functions.isNumeric(reportCode)) {
				ResultSet rs = null;
				try {
					rs = db.getResultSetParameterized(a.a(""), reportCode);
					if (rs.next()) {
						reportCode = rs.getString(a.a(""));
					} else return false;
				} catch (Exception e) {
					return false;
				} finally {
					DBConnection.close(rs);
				}
			}
			if (!reports.contains(reportCode)) {
				reports.add(reportCode);
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the archive file name, with an extension chosen by platform. The first call creates a
	 * new zip with a manifest from the source path. Later calls append the class path, the
	 * system's report folder, images, the system file, the web service file and optionally
	 * reports. The stream is closed by the last report call or by out.close().
	 */
	public String createJarFile(String nameArchiveJar, boolean incluirDiretorioTemp)
			throws Exception {
		if (incluirDiretorioTemp)
			jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));
		String fileName = a.a("") + File.separatorChar + nameArchiveJar + (Functions.isDotNetPlatform() ? a.a("") : a.a(""));
		setPercentMessage(ExceptionMessage.INFO_EXPORTING_SYSTEM_TO_FILE);
		logger.debug(sys.getCode(), "", a.a("") + fileName + a.a(""));
		ZipOutputStream out = createJarFileFromFolder(new File(WFRConfig.dir() + File.separatorChar + fileName), new File(getSourcePath()), false, true, a.a(""),	true, null, false);
		if (compileFile) {
			logger.debug(sys.getCode(), "", a.a(""));
			createJarFileFromFolder(new File(WFRConfig.dir()+ File.separatorChar + fileName), new File(getClassPath()), true, true, a.a(""),	true, out, false);
		}
		createJarFileFromFolder(new File(WFRConfig.dir()+ File.separatorChar + fileName),	new File(WFRConfig.dir() + File.separatorChar + "" + File.separatorChar + a.a("") + sys.getCode().toLowerCase()), true, true, "", true, out, false);
		setPercent(95);
		setPercentMessage(ExceptionMessage.INFO_ADDING_IMAGES);
		logger.debug(sys.getCode(), "", a.a(""));
		createJarFileFromFolder(new File(WFRConfig.dir()+ File.separatorChar + fileName), createTmpImages(), true, false, "", true, out, false);
		setPercent(97);
		WFREFile file = WFRLoader.getWFREFile(sys.getCode());
		// A missing system file raises the not-found error before the system file and reports are
		// added.
		if( file == null ) {
			throw new WFRException( ExceptionMessage.ERROR_SYSTEM_NOT_FOUND_OR_WITH_INSTANCE, sys.getCode() ); 
		}
		String fileSystemPath = WFRConfig.systemsDir()+ a.a("") + file.getName()+ a.a("");
		if (new File(fileSystemPath).exists())
			createJarFileFromFolder(
					new File(fileName), new File(fileSystemPath), true, true, a.a("")
							+ WFRLoader.getWFREFile(sys.getCode()).getName(),
					true, out, false);

		File webServiceFile = new File(WFRConfig.dir() + a.a("") + sys.getCode() + a.a("") + WEBSERVICE_EXTENSION);
		if (webServiceFile.exists())
			addJarEntry(out, webServiceFile,	webServiceFile.getParentFile(), true, "");

		setPercentMessage(ExceptionMessage.INFO_FINALIZING);
		if (generateReports) {
			setPercentMessage(ExceptionMessage.INFO_ADDING_REPORTS);
			logger.debug(sys.getCode(), "", a.a(""));
			createJarFileFromFolder(
					new File(WFRConfig.dir() + File.separatorChar + fileName),
					createTmpReportsFiles(), true, false, "", true, out, true);
		} else
			out.close();
		setPercent(100);
		logger.debug(sys.getCode(), "", a.a(""));

		return fileName;
	}

	/**
	 * Single-folder form with no rule list, so a manifest it creates has no rule attribute.
	 */
	private ZipOutputStream createJarFileFromFolder(File destino,
			File sourceFolder, boolean acumular, boolean subdiretorios,
			String nmDiretorioBase, boolean parent, ZipOutputStream out,
			boolean fecharStream) throws Exception {
		return createJarFileFromFolder(destino, sourceFolder, acumular,
				subdiretorios, nmDiretorioBase, parent, out, fecharStream, null);
	}

	/**
	 * Returns false for null or for a form already listed. If the description clashes with a
	 * listed form, a number from nextCollisionForm is appended and the call repeats until the name
	 * is free. Otherwise the form is added with its class name, then its rules, reports and
	 * referenced forms are scanned. This can recurse back into addForm.
	 */
	private boolean addForm(WFRForm form) throws Exception {
		if (form == null || Functions.listFindObject(forms, form, a.a("")))
			return false;
		else if (Functions.listFindObject(forms, form, true, true, true,
				new String[] { a.a("") })) {
			String nmClass = Functions.reduceVariable(form.getDescription())
					+ a.a("");
			int next = nextCollisionForm(nmClass);
			form.setDescription(form.getDescription() + a.a("") + next + a.a(""));
			return addForm(form);
		} else {
			forms.add(form);
			formClassNames
					.add(Functions.reduceVariable(form.getDescription()));
			extractRulesFromForm(form);
			expandDependentForms(form);
			return true;
		}

	}

	public String getSystemName() {
		return sys.getDescription();
	}

	/**
	 * Scans the system's own actions and every field default value. len is read once, so forms
	 * added during this loop are not visited here; addForm already scanned them when it added
	 * them, and calling addForm on a listed form returns at its duplicate check.
	 */
	private void generateRuleDependenceList() throws Exception {
		// dependência de listas de regras por componente
		generateRuleDependenceList(sys);

		Iterator<WFRField> fieldsItera = sys.getAllFields().values().iterator();
		while (fieldsItera.hasNext()) {
			WFRField f = fieldsItera.next();
			getRulesNameFromDefaultValue(f.getDefaultValue());
		}

		for (int i = 0, len = forms.size(); i < len; i++) {
			WFRForm form = forms.get(i);
			addForm(form);
		}

	}

	/**
	 * Note the positional flags: createJarFileFromFolder passes its subdiretorios as acumular
	 * here, and that becomes addJarEntry's parent flag. Directories are descended only at the
	 * first level or when parent is true. With parent false, a folder holding x.txt and B/y.txt
	 * adds only x.txt.
	 */
	private void processFile(ZipOutputStream out, File file,
			File sourceFolder, boolean acumular, String nmDiretorioBase,
			boolean parent, boolean primeiroNivel) throws Exception {
		if (file.isDirectory()) {
			if (parent || primeiroNivel) {
				File files[] = file.listFiles();
				for (int i = 0, len = files.length; i < len; i++)
					processFile(out, files[i], sourceFolder, acumular,
							nmDiretorioBase, parent, false);
			}
		} else
			addJarEntry(out, file, sourceFolder, acumular, nmDiretorioBase);
	}

	/**
	 * Builds a GUID-named temporary folder. Every report of the system is added to reports, and
	 * each report's stored document is written under a system-specific subfolder, followed by an
	 * index file. The root is returned for zipping.
	 */
	private File createTmpReportsFiles() throws Exception {
		RandomGUID guid = new RandomGUID();
		File archiveCreateTemp = new File(WFRConfig.dir()+ File.separatorChar + a.a("") + File.separatorChar + guid.toString());
		String diretorioDestino = WFRConfig.dir()+ File.separatorChar + a.a("") + File.separatorChar + guid.toString()+ File.separatorChar + a.a("") + File.separatorChar + a.a("") + sys.getCode().toLowerCase()+ File.separatorChar;
		archiveCreateTemp.mkdirs();
		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(a.a(""), sys.getRealCode());
			while (rs.next())
				addReport(rs.getString(a.a("")));
		} finally {
			DBConnection.close(rs);
		}
		StringBuffer indice = new StringBuffer();
		// A report that fails, for example with a non-numeric id or a read error, is logged and
		// the loop continues. Empty documents produce no file, but their two index lines are still
		// added.
		for (String reportID : reports) {
			ResultSet rsReport = null;
			try {
				rsReport = db
						.getResultSetParameterized(
							a.a(""),
										Integer.parseInt(reportID));
				if (rsReport.next()) {
					String fileName = rsReport.getString(a.a(""))+ a.a("");
					indice.append(rsReport.getString(a.a(""))+""+rsReport.getString(a.a(""))+"\n");
					indice.append(rsReport.getString(a.a(""))+""+ rsReport.getString(a.a("")) +"\n");
					String docReport = "";
					Object objectReport = rsReport.getObject(a.a(""));
					if (objectReport != null) {
						// Blob, Clob, byte array and any other object are each read into a String.
						// Only the Blob and other-object cases are trimmed.
						if (objectReport instanceof Blob) {
							Blob bereport = (Blob) objectReport;
							docReport = new String(bereport.getBytes(1, (int) bereport.length()));
							docReport = docReport.trim();
						} else if (objectReport instanceof java.sql.Clob) {
							Clob cReport = (Clob) objectReport;
							docReport = new String(cReport.getSubString(1, (int) cReport.length()));
						} else if (objectReport instanceof byte[]) {
							docReport = new String((byte[]) objectReport, Settings.CHARSET);
						} else
							docReport = objectReport.toString().trim();
					}
					if (docReport != null && docReport.length() > 0)
						Functions.saveBytesToFile(docReport.getBytes(),
								diretorioDestino + fileName);
				}
			} catch (Exception e) {
				logger.error(e);
			} finally {
				DBConnection.close(rsReport);
			}

		}
		if (indice.length() > 0) {
			String indicePath = diretorioDestino
					+ a.a("");
			Functions.saveBytesToFile(indice, indicePath);
		}
		return archiveCreateTemp;

	}

	private void generateTranslations() throws Exception{
		sys.getApplicationResources().generateTranslationsFile( getDestination(), db );
	}
	/**
	 * Copies every rule name from the rule manager into rules if absent, without parsing it.
	 */
	private void addAutoDeployRules() throws Exception {
		Iterator<String> itera = sys.getRuleManager().getRulesNameList()
				.iterator();
		while (itera.hasNext()) {
			String regra = itera.next();
			if (!rules.contains(regra))
				rules.add(regra);
		}
	}

	/**
	 * Null or empty codes return false. Any load failure is logged and returns false, so one bad
	 * reference does not stop dependency collection.
	 */
	private boolean addForm(String formulario) throws Exception {

		if (formulario == null || formulario.length() == 0)
			return false;
		else
			try {
				WFRForm form = sys.getForm(formulario, db);
				return addForm(form);
			} catch (Exception e) {
				logger.error(e);
				return false;
			}
	}

	/**
	 * A file is skipped when its absolute path starts with an ignored prefix. Non-file prefixes
	 * get a trailing separator, so ignoring /w/tmp excludes /w/tmp/a but not /w/tmpx. The entry
	 * name is the path with the base removed. With parent true the base is the folder's parent, so
	 * the folder name stays: /w/classes/a/B.class becomes classes/a/B.class. A non-empty base name
	 * is joined in front, and backslashes become slashes.
	 */
	private void addJarEntry(ZipOutputStream out, File file,
			File sourceFolder, boolean parent, String nmDiretorioBase)
			throws Exception {
		Iterator<File> itera = jarIgnoredPaths.iterator();
		while (itera.hasNext()) {
			File file2 = itera.next();
			String nmDiretorio = file2.getAbsolutePath();
			if (!file2.isFile())
				nmDiretorio += File.separator;
			if (file.getAbsolutePath().startsWith(nmDiretorio))
				return;
		}
		String fileSource = (parent ? sourceFolder.getParentFile()
				.getAbsolutePath() : sourceFolder.getAbsolutePath());
		if (!fileSource.endsWith(String.valueOf(File.separatorChar)))
			fileSource += File.separatorChar;
		String nmArquivo = file.getAbsolutePath().replace(fileSource, "");
		if (nmDiretorioBase.length() > 0
				&& (!nmDiretorioBase.endsWith(a.a("")) || !nmDiretorioBase
						.endsWith(a.a(""))))
			nmArquivo = nmDiretorioBase + a.a("") + nmArquivo;
		else
			nmArquivo = nmDiretorioBase + nmArquivo;
		ZipEntry e = new ZipEntry(nmArquivo.replace('\\', '/'));
		out.putNextEntry(e);
		// Opens the file and outputs the contents in byte chunks
		FileInputStream in = new FileInputStream(file);
		// Copies in 10 KB chunks until read returns -1. The input file is closed after the copy.
		byte[] buffer = new byte[10240];
		int read;
		while ((read = in.read(buffer, 0, buffer.length)) > 0) {
			out.write(buffer, 0, read);

		}
		in.close();
	}

	/**
	 * Reads the rule document from column 1. Binary column types are gunzipped when compressed and
	 * otherwise decoded with Settings.CHARSET, and other types are read as text. Returns null when
	 * there is no row or the text is blank, in which case addRule does not record the rule.
	 */
	private org.jdom.Element getRuleRootElement(String codigoRegra)
			throws Exception {
		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(a.a(""),codigoRegra);
			if (rs.next()) {
				String xml = null;
				switch (rs.getMetaData().getColumnType(1)) {
				case Types.BLOB:
				case Types.LONGVARBINARY:
				case Types.VARBINARY:
				case Types.BINARY:
					byte buffer[] = rs.getBytes(1);
					if (Functions.isGZipCompressed(buffer))
						xml = Functions.uncompressing(buffer);
					else
						xml = new String(rs.getBytes(1), Settings.CHARSET);
					break;
					default:
						xml = rs.getString(1);
				}
				if (xml != null && xml.trim().length() > 0) {
					SAXBuilder sb = new SAXBuilder();
					// Rule documents must not resolve external entities
					sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
					sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					Document doc = sb
							.build(new java.io.ByteArrayInputStream(xml.trim().getBytes()));
					return doc.getRootElement();
				}
			}
			return null;
		} finally {
			DBConnection.close(rs);
		}
	}

	/**
	 * Same layout as generateDataTypes, with five checked columns per dictionary row, saved to the
	 * source path and, when compiling, the class path.
	 */
	private void generateDataDictionary() throws Exception {
		StringBuffer buffer = new StringBuffer();
		buffer.append(a.a("")).append(
					Settings.CHARSET).append(a.a(""));
		buffer.append(a.a(""));
		ResultSet rs = null;
		try {
			rs = db.getResultSet(a.a(""));
			buffer.append(a.a(""));
			buffer.append(a.a(""));
			buffer.append(a.a(""));
			buffer.append(a.a(""));
			buffer.append(a.a(""));
			buffer.append(a.a(""));
			buffer.append(a.a(""));
			buffer.append(a.a(""));
			buffer.append(a.a(""));
			while (rs.next()) {
				buffer.append(a.a(""));
				buffer.append(a.a("")
						+ check(rs.getString(a.a(""))) + a.a(""));
				buffer.append(a.a("")
						+ check(rs.getString(a.a(""))) + a.a(""));
				buffer.append(a.a("") + check(rs.getString(a.a("")))
						+ a.a(""));
				buffer.append(a.a("")
						+ check(rs.getString(a.a("")))
						+ a.a(""));
				buffer.append(a.a("")
						+ check(rs.getString(a.a("")))
						+ a.a(""));
				buffer.append(a.a(""));
			}
		} finally {
			DBConnection.close(rs);
		}
		buffer.append(a.a(""));
		Functions.saveBytesToFile(buffer, src_path + a.a(""));
		if (compileFile)
			Functions.saveBytesToFile(buffer, class_path + a.a(""));
	}

	/**
	 * Returns null without touching the stream if none of the folders exists. When not
	 * accumulating, it deletes the destination, opens a new zip, writes the manifest as the first
	 * entry and sets best compression. When accumulating it reuses out, returning null if that is
	 * null. Files given in place of folders use their parent as the base. The stream is closed
	 * only when fecharStream is set.
	 */
	private ZipOutputStream createJarFileFromFolder(File destino,
			List<File> listaDirs, boolean acumular, boolean subdiretorios,
			String nmDiretorioBase, boolean parent, ZipOutputStream out,
			boolean fecharStream, List<String> listaRegrasDestino) throws Exception {
		boolean existe = false;
		Iterator<File> itera = listaDirs.iterator();
		while (itera.hasNext()) {
			File file = itera.next();
			if (file.exists()) {
				existe = true;
				break;
			}
		}
		if (!existe)
			return null;

		destino.getParentFile().mkdirs();
		if (!acumular)
			destino.delete();
		FileOutputStream os = null;
		if (!acumular) {
			os = new FileOutputStream(destino);
			out = new ZipOutputStream(os);
			ZipEntry e = new ZipEntry(a.a(""));
			Manifest man = getManifest(listaRegrasDestino);		
			out.putNextEntry(e);
			man.write(out);
			out.setLevel(Deflater.BEST_COMPRESSION);
		}
		if (out == null)
			return null;

		out.setEncoding(OUTPUT_CODEPAGE_ENCODING);
		itera = listaDirs.iterator();
		while (itera.hasNext()) {
			File sourceFolder = itera.next();
			File diretorioTemp = sourceFolder;
			if (sourceFolder.isFile())
				diretorioTemp = sourceFolder.getParentFile();
			processFile(out, sourceFolder, diretorioTemp, subdiretorios,
					nmDiretorioBase, parent, true);
		}
		if (fecharStream)
			out.close();
		return out;
	}

	/**
	 * Wraps the recursive menu output in an XML header and root and saves it to the source path
	 * and, when compiling, the class path.
	 */
	private void generateMenu() throws Exception {
		StringBuffer buffer = new StringBuffer();
		buffer.append(a.a("")).append(Settings.CHARSET).append(a.a(""));
		buffer.append(a.a(""));
		generateMenu(buffer, sys.getMenus(), "  ");
		buffer.append(a.a(""));	
		
		Functions.saveBytesToFile(buffer, this.src_path+ a.a(""));
		if (compileFile)
			Functions.saveBytesToFile( buffer, this.class_path+ a.a("") );
			
	}

	/**
	 * A separator is a single element with no children. Other menus write their code and checked
	 * description, then the form code for items that have a form or the database code for report
	 * menus. Submenus follow two spaces deeper before the closing element.
	 */
	private void generateMenu(StringBuffer buffer, List<WFRMenu> subMenus, String tabs) throws Exception {
		for (WFRMenu menu : subMenus) {
			if (menu instanceof WFRMenuSeparator)
				buffer.append(tabs + a.a(""));
			else{
				buffer.append(tabs+ a.a("") + menu.getCode() + a.a(""));
				buffer.append(tabs + "  " + a.a("")
						+ check(menu.getDescription()) + a.a(""));
				if (menu instanceof WFRMenuItem) {
					if (((WFRMenuItem) menu).getForm() != null)
						buffer.append(tabs + "  " + a.a("")+ (((WFRMenuItem) menu).getForm().getCodeStr()) + a.a(""));
				} else if (menu instanceof WFRMenuReport){	
					buffer.append(tabs + "  " + a.a("")+ (((WFRMenuReport) menu).getDBCode()) + a.a(""));					
				}
				generateMenu(buffer, menu.getSubMenus(), tabs + "  ");
				buffer.append(tabs + a.a(""));
			}
		}
	}

	/**
	 * Collects rules and reports from the form's SQL, its report code when positive, its default
	 * values and its own actions. It then does the same for each component's SQL, conditional
	 * colours and actions.
	 */
	private void extractRulesFromForm( WFRForm formulario) throws Exception{

		getDependencesFromSQL(formulario.getSQL());
		if( formulario.getReportCode() > 0 ) {
			addReport( String.valueOf( formulario.getReportCode() ) );
		}
		Iterator<String> itera = formulario.getDefaultValues().values().iterator();
		while (itera.hasNext()) {
			String defaultValue = itera.next();
			getRulesNameFromDefaultValue(defaultValue);
		}
		List<WFRComponent> components = formulario.getAllComponents();
		generateRuleDependenceList(formulario);
		for ( WFRComponent component:components) {
			getDependencesFromSQL(component.getProperty(ComponentProperty.SQL));
			getDependencesFromCondicionalColor(component.getProperty(ComponentProperty.COR_CONDICIONAL));
			generateRuleDependenceList(component);
		}
		
	}

	/**
	 * Prefers the stored hash in column 1. Without a row it asks the maker flow components, and
	 * the result may be null or empty.
	 */
	private String getRuleHash(String codigoRegra) throws Exception {
		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(a.a(""), codigoRegra);
			if (rs.next())
				return rs.getString(1);
			else
				return sys.getMakerFlowComponents().getRuleHash(codigoRegra);

		} finally {
			DBConnection.close(rs);
		}
	}

	/**
	 * Wraps one folder in a list so the list version does the work.
	 */
	private ZipOutputStream createJarFileFromFolder(File destino,
			File sourceFolder, boolean acumular, boolean subdiretorios,
			String nmDiretorioBase, boolean parent, ZipOutputStream out,
			boolean fecharStream, List<String> regras) throws Exception {
		List<File> listaDirs = new ArrayList<File>(1);
		listaDirs.add(sourceFolder);
		return createJarFileFromFolder(destino, listaDirs, acumular,
				subdiretorios, nmDiretorioBase, parent, out, fecharStream, regras);
	}

	/**
	 * Moves a system-specific folder under the config directory into the class path by copying it
	 * and then deleting the original.
	 */
	@Override
	protected void afterStart() {
		super.afterStart();
		String pathOrigem = (WFRConfig.dir()	+ File.separatorChar + a.a("") + sys.getCode().toLowerCase());
		new File(class_path+ a.a("")).mkdirs();
		Functions.copyFolderTo(new File(pathOrigem),
				new File(class_path + a.a("")), false);
		Functions.deleteFolder(new File(pathOrigem));
	}

	/**
	 * Ignores sixteen fixed paths plus every path listed in the XML for rules named in
	 * listaDestinRegras. It zips the config directory root with a manifest naming the other rules,
	 * then clears the ignore list. Next it appends classes, reports folder, images, optional
	 * reports, the pages file and the web service file. With local settings it also adds
	 * configuration, local reports, the system file and a cloned instance file.
	 */
	public String createWarFile(String fileName,
			List<String> listaDestinRegras,
			boolean warCompletoConfiguracoesLocais, String nmInstancia,
			String innerSysCode) throws Exception {
		setPercentMessage(ExceptionMessage.INFO_EXPORTING_SYSTEM_TO_FILE);
		jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));
		jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));
		jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));
		jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));
		jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));
		jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));
		jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));
		jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));
		jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));
		jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));
		jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));
		jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));
		jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));
		jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));
		jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));
		jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));

		Document docXML = Functions.parseXML(WFRConfig.dir() + a.a(""), null, false);
		org.jdom.Element elementoRoot = docXML.getRootElement();
		List<org.jdom.Element> listRules = elementoRoot.getChildren(a.a(""));
		for (org.jdom.Element e : listRules) {
			if (listaDestinRegras.contains(e.getAttributeValue(a.a("")))) {
				List<org.jdom.Element> listaCaminhos = e.getChildren(a.a(""));
				Iterator<org.jdom.Element> itera = listaCaminhos.iterator();
				while (itera.hasNext()) {
					org.jdom.Element elementoPath = itera.next();
					jarIgnoredPaths.add(new File(WFRConfig.dir()+ a.a("") + elementoPath.getTextTrim()));
				}
			}
		}
		jarIgnoredPaths.trimToSize();
		logger.debug(sys.getCode(), "",	a.a("") + fileName + a.a(""));
		// With subdiretorios false, entries are named relative to the config directory itself.
		// With parent true, every subfolder is descended.
		ZipOutputStream out = createJarFileFromFolder(new File(fileName),
				new File(WFRConfig.dir()), false, false, "", true, null, false,
				listaDestinRegras);
		jarIgnoredPaths.clear();

		logger.debug(sys.getCode(), "", a.a(""));
		createJarFileFromFolder(new File(fileName),
				new File(getClassPath()), true, true, a.a(""),
				true, out, false);

		// Adicionando reports do sistema
		createJarFileFromFolder(new File(fileName),
				new File(WFRConfig.dir() + File.separatorChar + "" + File.separatorChar + a.a("")	+ sys.getCode().toLowerCase()), true, true, "", true, out, false);

		setPercent(95);
		setPercentMessage(ExceptionMessage.INFO_ADDING_IMAGES);
		logger.debug(sys.getCode(), "",
				a.a(""));
		createJarFileFromFolder(new File(fileName), createTmpImages(),
				true, false, "", true, out, false);
		setPercent(97);
		if (generateReports) {
			setPercentMessage(ExceptionMessage.INFO_ADDING_REPORTS);
			logger.debug(sys.getCode(), "",
					a.a(""));
			createJarFileFromFolder(new File(fileName),
					createTmpReportsFiles(), true, false, "", true, out, false);
		}
		
		// Adiciona ao webapp o arquivo de páginas e o de webservice, se existir
		File webServiceFile = new File(WFRConfig.dir() + a.a("") + sys.getCode() + a.a("") + WEBSERVICE_EXTENSION);
		File futuroFile = new File(WFRConfig.dir() + a.a("") + Settings.PAGES_EXTENSION);
		// Added without checking that it exists, unlike the web service file below.
		addJarEntry(out, futuroFile,futuroFile.getParentFile(), true, "");
		if (webServiceFile.exists())
			addJarEntry(out, webServiceFile, 	webServiceFile.getParentFile(), true, "");
				
		// informations for environment configuration local
		setPercentMessage(ExceptionMessage.INFO_ADDING_LOCAL_ENVIRONMENT);
		logger.debug(sys.getCode(), "",	a.a(""));
		// Two configuration paths are ignored during this branch only, and the list is cleared
		// again at its end.
		if (warCompletoConfiguracoesLocais) {
			jarIgnoredPaths.add(new File(WFRConfig.configDir() + a.a("")));
			jarIgnoredPaths.add(new File(WFRConfig.configDir() + a.a("")));
			// Add configuration files
			createJarFileFromFolder(new File(fileName), new File(
					WFRConfig.configDir()), true, true, a.a(""), true,
					out, false);

			// Adiciona os reports locais
			createJarFileFromFolder(new File(fileName), new File(
					WFRConfig.reportsDir()), true, true, a.a(""), true, out,
					false);

			String fileSystemsPath = WFRConfig.systemsDir()+ a.a("") + WFRLoader.getWFREFile(innerSysCode).getName()	+ a.a("");
			if (new File(fileSystemsPath).exists())
				createJarFileFromFolder(new File(fileName), new File(
						fileSystemsPath), true, true, a.a("")
						+ WFRLoader.getWFREFile(innerSysCode).getName(), true,
						out, false);

			// The instance's system file is rewritten with the real code and an empty instance
			// before being zipped. A file source uses its parent as base, so the entry is the base
			// name plus the file name. This call closes the stream.
			WFREFile sysClone = new WFREFile(new File(WFRConfig
					.dir()
					+ a.a("")
					+ nmInstancia
					+ a.a("")
					+ WFRLoader.getWFREFile(innerSysCode).getFile()));
			sysClone.setCode(sys.getRealCode());
			sysClone.setInstance("");
			sysClone.save();
			// Adiciona o arquivo da instância
			createJarFileFromFolder(new File(fileName), new File(
					WFRConfig.dir()
							+ a.a("")
							+ nmInstancia
							+ a.a("")
							+ WFRLoader.getWFREFile(innerSysCode)
									.getFile()), true, false,
					a.a(""), true, out, true);
			jarIgnoredPaths.clear();
		} else {
			out.close();
		}
		setPercentMessage(ExceptionMessage.INFO_FINALIZING);
		setPercent(100);
		logger.debug(sys.getCode(), "", a.a(""));
		return fileName;
	}

	/**
	 * The main attributes hold a manifest version, a fixed attribute, the generation time and the
	 * three generation flags. When a destination list is given, each rule code in the XML that is
	 * not in the list is joined with a separator and passed through translateAcentos. For codes A,
	 * B, C with destination [B], the value is A, separator, C.
	 */
	private Manifest getManifest(List<String> regrasDestino) throws Exception{
		Manifest man = new Manifest();
		java.util.jar.Attributes attr = man.getMainAttributes();
		attr.put(Attributes.Name.MANIFEST_VERSION, a.a(""));
		attr.put(new Attributes.Name(a
				.a("")), a
				.a(""));
		attr.put(new Attributes.Name(a
				.a("")), Functions
				.formatDateTime(new Date(), a.a("")));
		attr.put(new Attributes.Name(a
				.a("")),
				a.a("") + compileFile + a.a("")
						+ generateReports + a.a("")
						+ generateAllRules);
		if (regrasDestino != null) {
			List<org.jdom.Element> listaRegrasExistentes;
			StringBuilder builder = new StringBuilder();
			org.jdom.Document docXML = null;
			org.jdom.Element elementoRoot = null;
			docXML = Functions.parseXML(WFRConfig.dir()
					+ File.separator
					+ a.a("")
					+ File.separator
					+ a.a(""), null,
					false);
			elementoRoot = docXML.getRootElement();
			listaRegrasExistentes = elementoRoot.getChildren(a.a(""));
			for (org.jdom.Element element : listaRegrasExistentes) {
				String ruleCode = element.getAttributeValue(a.a(""));
				if (!regrasDestino.contains(ruleCode)) {
					if (builder.toString().length() > 0)
						builder.append(a.a(""));
					builder.append(ruleCode);
				}
			}
			attr.put(new Attributes.Name(a
					.a("")),
					Functions.translateAcentos(builder
							.toString()));
		}
		return man;
	}

	/**
	 * For each component that references a form, its two form properties go to addForm(String),
	 * which ignores null or empty values and forms already listed.
	 */
	private void expandDependentForms(WFRForm form) throws Exception{
		if( form!= null ){		
			Iterator<WFRComponent> iteraComponent= form.getAllComponents().iterator();
			while( iteraComponent.hasNext() ){
				WFRComponent component= iteraComponent.next();
				if( component.hasFormReference() ){
					addForm( component.getProperty(ComponentProperty.CODIGO_FORM));
					addForm( component.getProperty(ComponentProperty.FORMULARIO_DO_SERIAL));
				}
			}
		}
	}
	/**
	 * Compiles nmClasse as a regular expression and reads capture group 1 of each class name it
	 * finds as an integer. It returns the largest plus one, or 2 when the list is empty or nothing
	 * matches. With matches 2 and 3 it returns 4.
	 */
	private int nextCollisionForm(String nmClasse) throws Exception {
		if (this.formClassNames.isEmpty())
			return 2;
		else {
			int maior = 1;
			Pattern pattern = Pattern.compile(nmClasse);
			for (int i = 0, len = formClassNames.size(); i < len; i++) {
				Matcher matcher = pattern.matcher(formClassNames.get(i));
				if (matcher.find()) {
					int atual = Integer.parseInt(matcher.group(1));
					if (atual > maior)
						maior = atual;
				}
			}
			maior++;
			return maior;
		}
	}

	/**
	 * Depth-first walk over every descendant of the rule document. Each child may add a rule, a
	 * form or a report, and then its own children are walked whatever it matched. Rule codes come
	 * from an attribute, from element text or from the second parameter; reports come from the
	 * first parameter.
	 */
	private void processRule(org.jdom.Element element) throws Exception {
		Iterator<Element> itera = element.getChildren().iterator();
		while (itera.hasNext()) {
			org.jdom.Element elementFilho = itera.next();
			if ("".equalsIgnoreCase(elementFilho.getName()))
				addRule(elementFilho.getAttributeValue(""));
			else if ("".equalsIgnoreCase(elementFilho.getName())
					&& a.a("").equalsIgnoreCase(elementFilho
							.getAttributeValue(""))) {
				org.jdom.Element elementParams = elementFilho
						.getChild("");
				List<org.jdom.Element> listaParams = elementParams
						.getChildren();
				if (listaParams != null && listaParams.size() > 1) {
					org.jdom.Element paramRegra = listaParams.get(1);
					if (paramRegra != null
							&& "".equalsIgnoreCase(paramRegra.getName())) {
						String ruleCode = paramRegra.getTextTrim();
						if (ruleCode != null && ruleCode.length() > 0)
							addRule(ruleCode);
					}
				}
			} else if ("".equalsIgnoreCase(elementFilho.getName())
					&& "".equalsIgnoreCase(elementFilho
							.getAttributeValue(""))
					&& elementFilho.getValue() != null)
				addRule(elementFilho.getValue());
			else if ("".equalsIgnoreCase(elementFilho.getName())
					&& a.a("").equalsIgnoreCase(elementFilho
							.getAttributeValue(""))
					&& elementFilho.getValue() != null)
				addForm(elementFilho.getValue());
			else if ("".equalsIgnoreCase(elementFilho.getName())
					&& elementFilho.getAttributeValue("") != null
					&& elementFilho.getAttributeValue("").contains(
							a.a(""))) {
				org.jdom.Element elementParams = elementFilho
						.getChild("");
				List<org.jdom.Element> listaParams = elementParams
						.getChildren();
				if (listaParams != null && listaParams.size() > 0) {
					org.jdom.Element paramReport = listaParams.get(0);
					if (paramReport != null
							&& "".equalsIgnoreCase(paramReport.getName())) {
						String report = paramReport.getTextTrim();
						if (report != null && report.length() > 0)
							addReport(report);
					}
				}
			}
			// Runs for every child, so references nested inside matched elements are still found.
			processRule(elementFilho);
		}

	}

	/**
	 * Closes the connection opened in the constructor. It runs only when the garbage collector
	 * reclaims this object.
	 */
	@Override
	protected void  finalize() throws Exception {		
		this.db.closeConnection();				
	}	
	

	/**
	 * Depending on a value in properties, either the actions are generated separately and the
	 * literal field refers to className, or the generated text itself is stored in the literal
	 * field.
	 */
	private void generateActions() throws Exception {
		if ("".equalsIgnoreCase(properties.getString(a.a("")))) {
			generateActions(sys.getAllActions());
			setLiteralField(a.a(""), a.a("")
					+ className + a.a(""));
		} else
			setLiteralField(a.a(""), generateActions(sys.getAllActions(),
					a.a(""), "    ", false));
	}

	/**
	 * Reads the system component's web-flow and external-flow properties as newline-separated
	 * lists and passes each flow not yet in rules to addRule. It does nothing when no system
	 * component is found.
	 */
	private void addWebAndExternalFlows() throws Exception {
		WFRComponent component = createSystemComponent();
		if (component != null) {
			WebrunProperties props = component.getComponentProperties();
			Object fluxoRegraWebObj = props
					.get(ComponentProperty.FLUXOS_WEB.getDescription());
			if (fluxoRegraWebObj != null) {
				String listaFluxosWeb = fluxoRegraWebObj.toString();
				List<String> listaAdicionados= Functions.stringToList( listaFluxosWeb, "\n");
				Iterator<String> itera= listaAdicionados.iterator(); 
				while( itera.hasNext() ) {
					String flow= itera.next();
					if( !rules.contains(flow))
						addRule( flow );
				}
			}
			Object fluxosExternosObj = props.get(ComponentProperty.FLUXOS_EXTERNOS
					.getDescription());
			if (fluxosExternosObj != null) {
				String fluxosExternos = fluxosExternosObj.toString();
				List<String> listaAdicionados= Functions.stringToList( fluxosExternos, "\n");
				Iterator<String> itera= listaAdicionados.iterator(); 
				while( itera.hasNext() ) {
					String flow= itera.next();
					if( !rules.contains(flow)) {
						addRule( flow );
					}
				}
			}
		}
	}

	/**
	 * Loads the forms returned by the query one at a time and returns the first own component of
	 * type 'S'. It returns null when none has one.
	 */
	private WFRComponent createSystemComponent() throws Exception {
		WFRComponent systemComponent = null;
		ResultSet rs = null;		
		try {
			rs = db.getResultSetParameterized(a.a(""), sys.getRealCode());
			while (rs.next()) {
				List<WFRComponent> components = sys.getForm(rs.getString(1), db).getOwnComponents();
				for (int i = 0; i < components.size(); i++) {
					WFRComponent component = components.get(i);
					if (component.getType() == 'S') {
						systemComponent = components.get(i);
						return systemComponent;
					}
				}
			}
		} finally {
			DBConnection.close(rs);
		}
		return systemComponent;
	}

	/**
	 * The code is recorded before its XML is walked, so rules that call each other do not loop. If
	 * the XML is missing, the code is not recorded and a later reference tries again. Errors are
	 * logged, and a rule recorded before a failure in processRule keeps a partial dependency scan.
	 */
	private void addRule(String ruleCode) throws Exception {
		if(!rules.contains(ruleCode))
			try {
				org.jdom.Element element=getRuleRootElement(ruleCode);
				if( element != null ){
					rules.add(ruleCode);				
					processRule(element);
				}				
			} catch (Exception e) {
				logger.error("", sys.getCode(), a.a("") + ruleCode + a.a(""),	e);
			}
	}

	/**
	 * Runs only when the table exists, and reads only the first row's rule code.
	 */
	private void addTaskRules() throws Exception {
		ResultSet rs = null;
		if (Functions.tableExists(a.a(""), db)) {
			try {
				rs = db.getResultSet(a.a(""));
				if (rs.next()) {
					String ruleCode = rs.getString(1);
					if(!rules.contains(ruleCode))
						addRule(ruleCode);
				}
			} finally {
				DBConnection.close(rs);
			}
		}
	}
	

}
