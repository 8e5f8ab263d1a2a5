/*
 * Loads the application's translation table into a three-level map (source language, then target
 * language, then source text to translated text) and renders it as XML and script files. The
 * constructor reads the base language from the system properties, checks that three database
 * tables exist, and then calls create. create merges two XML files from the class folder. It then
 * fills the base-language entries from the database when the system is reloadable and those tables
 * exist, and otherwise reads the per-system translations file. translate reads the map; the
 * generate methods rebuild the XML from the database and write the script from the base-language
 * entries.
 */
package wfr.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.ComponentProperty;

/**
 * Serializable, but the connection and system references are kept as plain fields and are
 * serialized along with the map.
 */
public class ApplicationResources implements Serializable {

	private String translationsFilePath;
	private static final String TRANSLATIONS_QUERY = "";
	private static final String LANGUAGES_QUERY = "";
	private static Logger logger = Logger.getLogger(ApplicationResources.class);
	/**
	 * Outer key is the source language, middle key the target language, inner map the source text
	 * to its translation; only the outer map is wrapped as synchronized.
	 */
	private Map<String, Map<String, Map<String, String>>> translationsLanguage = Collections.synchronizedMap(new HashMap<String, Map<String, Map<String, String>>>());
	/**
	 * Set once in defineBaseLanguage; used as the query parameter for every language lookup and as
	 * the outer key for database-loaded terms.
	 */
	private String BASE_LANGUAGE;
	private DBConnection connection;
	private static final long serialVersionUID = -7363217491942147645L;
	/**
	 * Filled only by create, and only when the system is reloadable and database translation is
	 * active; otherwise it stays empty.
	 */
	private List<String> translatedLangList = new ArrayList<String>();
	/**
	 * Becomes true only when all three table checks in the constructor pass.
	 */
	private boolean isDBTranslationActivated = true;
	private WFRSystem system;

	public ApplicationResources(WFRSystem system, DBConnection connection) throws Exception
	{
		this.system = system;
		this.connection = connection;
		// Must run before create, which uses BASE_LANGUAGE as a map key and query parameter.
		this.defineBaseLanguage();
		// The && chain stops at the first missing table, so later checks are skipped; create reads
		// this flag, so it must be set first.
		this.isDBTranslationActivated = Functions.tableExists(a.a(""), connection) && Functions.tableExists(a.a(""), connection) && Functions.tableExists(a.a(""), connection);
		this.create();
	}

	/**
	 * Passing nulls keeps the current connection and writes to the default class folder; the
	 * script file is written even when the XML step does nothing.
	 */
	public void generateTranslationsFile() throws Exception
	{
		generateTranslationsFile(null, null);
		this.generateTranslationsBaseJsFile();
	}

	public String getBaseLanguage()
	{
		return BASE_LANGUAGE;
	}

	public boolean isDBTranslationActivated()
	{
		return isDBTranslationActivated;
	}

	/**
	 * Requires the maps for BASE_LANGUAGE and for language.lang to exist already, since neither
	 * get is null-checked; create adds both before each call.
	 */
	private void createFromDB(ApplicationResourcesLanguage language) throws Exception
	{
		Map<String, Map<String, String>> translation = this.translationsLanguage.get(BASE_LANGUAGE);
		Map<String, String> terms = translation.get(language.lang);
		ResultSet rs = null;
		try {
			rs = connection.getResultSetParameterized(TRANSLATIONS_QUERY, language.code);
			String key, value;
			while(rs.next()){
				key = rs.getString(a.a(""));
				key = key.replace(a.a(""), "");
				value = rs.getString(a.a(""));
				value = value.replace(a.a(""), "");
				// A key that repeats in the result set overwrites the earlier value, so the last
				// row wins.
				terms.put(key, value);
			}
		}
		finally{
			DBConnection.close(rs);
		}
	}

	/**
	 * Returns text unchanged whenever no non-empty translation is found; e.g. translate("Save",
	 * "", "fr") looks under the base language, then under "fr", then under "Save".
	 */
	public String translate(String text, String lang, String targetLang)
	{
		// A null or empty source language falls back to the base language, so callers may omit it.
		if(lang == null || lang.length() == 0)
			lang = this.getBaseLanguage();
		// Same source and target needs no lookup; this also covers a target equal to the defaulted
		// base language.
		if(lang.equals(targetLang))
			return text;
		String result = text;
		// Each level is checked before the next get, so a missing language or term gives the
		// original text instead of a NullPointerException.
		if(this.translationsLanguage.containsKey(lang) && this.translationsLanguage.get(lang).containsKey(targetLang) && this.translationsLanguage.get(lang).get(targetLang).containsKey(text))
		{
			result = this.translationsLanguage.get(lang).get(targetLang).get(text);
			// A stored empty or null translation also falls back to the source text.
			if(result == null || result.length() == 0)
				result = text;
		}
		return result;
	}

	public String getTranslationsFilePath()
	{
		return translationsFilePath;
	}

	/**
	 * Builds one script string from the base-language entries only and saves it under a file name
	 * that contains the base language; an IOException while saving is ignored.
	 */
	private void generateTranslationsBaseJsFile()
	{
		String script = "";
		for(Map.Entry<String,Map<String,Map<String,String>>> lang : this.translationsLanguage.entrySet())
		{
			if(lang.getKey().equals(this.getBaseLanguage()))
			{
				for(Map.Entry<String,Map<String,String>> term : lang.getValue().entrySet())
				{
					// Target languages with no terms produce no output at all, not even the header
					// fragment.
					if(!term.getValue().isEmpty())
					{
						script += a.a("") + term.getKey() + a.a("");
						for(Map.Entry<String,String> trans : term.getValue().entrySet())
							script += a.a("") + term.getKey() + a.a("") + trans.getKey() + a.a("") + trans.getValue() + a.a("");
					}
				}
			}
		}
		try
		{
			Functions.saveBytesToFile(script, Functions.getAbsoluteFolder(a.a("")) + File.separatorChar + a.a("") + this.getBaseLanguage() + a.a(""));
		}
		catch (IOException e) { }
	}

	public Map<String, Map<String, Map<String, String>>> getTranslationsLanguage()
	{
		return translationsLanguage;
	}

	/**
	 * A blank property value falls back to the string form of Resources.DEFAULT_LOCALE.
	 */
	private void defineBaseLanguage()
	{
		BASE_LANGUAGE = system.getProperty(ComponentProperty.IDIOMA_BASE);
		if(BASE_LANGUAGE.trim().length() == 0)
			BASE_LANGUAGE = Resources.DEFAULT_LOCALE.toString();
	}

	/**
	 * Does nothing unless the system is reloadable and database translation is active. A non-null
	 * newConnection replaces the stored connection for good, so later calls and createFromDB also
	 * use it.
	 */
	public void generateTranslationsFile(String customFolder, DBConnection newConnection) throws Exception
	{
		if(system.isReloadable() && isDBTranslationActivated)
		{
			if(newConnection != null)
				connection = newConnection;
			List<ApplicationResources.ApplicationResourcesLanguage> languages = new ArrayList<ApplicationResources.ApplicationResourcesLanguage>();
			ResultSet rs = null;
			try {
				StringBuilder sql = new StringBuilder();
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
				// Collects the target languages first, so the per-key loop below can query each
				// one.
				rs = connection.getResultSetParameterized(sql.toString(), BASE_LANGUAGE);
				while(rs.next())
				{
					long id = rs.getLong(a.a(""));
					String lang = rs.getString(a.a(""));
					ApplicationResources.ApplicationResourcesLanguage language = new ApplicationResources.ApplicationResourcesLanguage(id,lang);
					languages.add(language);
				}
			}
			finally {
				DBConnection.close(rs);
			}
			StringBuffer out = new StringBuffer();
			out.append(a.a("")).append(Settings.CHARSET).append(a.a(""));
			out.append(a.a(""));
			// ident depths 1, 2 and 3 nest the language, key and translation elements.
			out.append(this.ident(1)).append(a.a("")).append(BASE_LANGUAGE).append(a.a(""));
			ResultSet rows = null;
			try {
				// Runs one extra query per key and target language, so 50 keys and 4 languages
				// give 200 inner queries.
				rows = connection.getResultSetParameterized(a.a(""));
				while(rows.next())
				{
					long keyId = rows.getLong(a.a(""));
					// Values are escaped with stringToXMLString before they are appended, so the
					// output stays well-formed XML.
					String value = Functions.stringToXMLString(rows.getString(a.a("")));
					out.append(this.ident(2)).append(a.a("")).append(value).append(a.a(""));
					for(Iterator<ApplicationResources.ApplicationResourcesLanguage> langIt = languages.iterator(); langIt.hasNext();)
					{
						ApplicationResources.ApplicationResourcesLanguage language = langIt.next();
						ResultSet rs2 = null;
						try {
							StringBuilder sql = new StringBuilder();
							sql.append(a.a(""));
							sql.append(a.a(""));
							rs2 = connection.getResultSetParameterized(sql.toString(), keyId, language.code);
							while(rs2.next())
							{
								String text = Functions.stringToXMLString(rs2.getString(a.a("")));
								out.append(this.ident(3)).append(a.a("")).append(language.lang).append(a.a("")).append(text).append(a.a(""));
							}
						}
						finally {
							DBConnection.close(rs2);
						}
					}
					out.append(this.ident(2)).append(a.a(""));
				}
			}
			finally {
				DBConnection.close(rows);
			}
			out.append(this.ident(1)).append(a.a(""));
			out.append(a.a(""));

			String sep = File.separator;
			// The system code is lower-cased so the folder name stays the same whatever case the
			// code is stored in.
			String subPath = a.a("") + sep + a.a("") + sep + a.a("") + sep + a.a("") + system.getCode().toLowerCase() + sep;
			String rulesPath = Functions.rulesSourceFolder() + sep + subPath;
			String classPath = Functions.classFolder() + sep + subPath;
			// A non-blank customFolder replaces only the class-folder target; the rules-source
			// copy always goes to rulesSourceFolder.
			if(customFolder != null && customFolder.trim().length() > 0)
				classPath = customFolder + sep + subPath;

			// The same buffer is written to both locations, so the two copies are identical.
			Functions.saveBytesToFile(out, rulesPath + a.a(""));
			Functions.saveBytesToFile(out, classPath + a.a(""));
		}
	}

	/**
	 * Merge order matters: the two class-folder XML files load first, then either database rows or
	 * the per-system file. createFromXML and createFromDB overwrite with put, so a later source
	 * replaces an earlier value for the same language, target and text.
	 */
	private void create() throws Exception
	{
		String folder = Functions.classFolder() + a.a("");
		this.translationsFilePath = folder + a.a("") + system.getCode().toLowerCase() + a.a("");
		Element rootElement, langElement, termElement;
		Document doc;
		// A null document skips this file silently; unlike the next two reads, a
		// FileNotFoundException here is not caught and stops construction.
		if ((doc = Functions.parseXML(Functions.classFolder() + a.a(""), null, false)) != null) {
			rootElement = doc.getRootElement();
			String langCode;
			List<?> langElements = rootElement.getChildren(a.a(""));
			for (Iterator<?> it = langElements.iterator(); it.hasNext();) {
				langElement = (Element) it.next();
				if (langElement != null) {
					langCode = langElement.getAttributeValue(a.a(""));
					if (!this.translationsLanguage.containsKey(langCode))
						this.translationsLanguage.put(langCode, new HashMap<String, Map<String, String>>());
					List<?> termElements = langElement.getChildren(a.a(""));
					if (termElements != null && termElements.size() > 0) {
						for (Iterator<?> it2 = termElements.iterator(); it2.hasNext();) {
							termElement = (Element) it2.next();
							this.createFromXML(langCode, termElement);
						}
					}
				}
			}
		}
		try {
			// A missing second file is ignored, leaving whatever the first file loaded.
			if ((doc = Functions.parseXML(folder + a.a(""), null, false)) != null) {
				rootElement = doc.getRootElement();
				List<?> langElements = rootElement.getChildren(a.a(""));
				for (Iterator<?> it = langElements.iterator(); it.hasNext();) {
					langElement = (Element) it.next();
					if (langElement != null) {
						String langCode = langElement.getAttributeValue(a.a(""));
						if (!this.translationsLanguage.containsKey(langCode))
							this.translationsLanguage.put(langCode, new HashMap<String, Map<String, String>>());
						List<?> termElements = langElement.getChildren(a.a(""));
						if (termElements != null && termElements.size() > 0) {
							for (Iterator<?> it2 = termElements.iterator(); it2.hasNext();) {
								termElement = (Element) it2.next();
								this.createFromXML(langCode, termElement);
							}
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
		}
		// Reloadable systems read live data from the database; other systems rely on the
		// translations file generated earlier.
		if (system.isReloadable()) {
			if(isDBTranslationActivated)
			{
				ResultSet rs = null;
				try {
					StringBuilder sql = new StringBuilder();
					sql.append(a.a(""));
					sql.append(a.a(""));
					sql.append(a.a(""));
					rs = connection.getResultSetParameterized(sql.toString(), BASE_LANGUAGE);
					while(rs.next())
						this.translatedLangList.add(rs.getString(a.a("")));
				}
				finally {
					DBConnection.close(rs);
				}
				ResultSet rs2 = null;
				try {
					// Ensures the base-language map exists so that the lines below can call get on
					// it without a null check.
					if(!this.translationsLanguage.containsKey(BASE_LANGUAGE))
					this.translationsLanguage.put(BASE_LANGUAGE, new HashMap<String,Map<String,String>>());
					rs2 = connection.getResultSetParameterized(LANGUAGES_QUERY, BASE_LANGUAGE);
					while(rs2.next())
					{
						Long id = rs2.getLong(a.a(""));
						String name = rs2.getString(a.a(""));
						String lang = rs2.getString(a.a(""));
						ApplicationResourcesLanguage language = new ApplicationResourcesLanguage(id,name,lang);
						// Creates the target-language map before createFromDB, which assumes it is
						// present.
						if(!this.translationsLanguage.get(BASE_LANGUAGE).containsKey(lang))
							this.translationsLanguage.get(BASE_LANGUAGE).put(lang, new HashMap<String,String>());
						this.createFromDB(language);
					}
				}
				finally {
					DBConnection.close(rs2);
				}
			}
		} else {
			// A missing translations file is logged at info level and leaves the map with only the
			// class-folder data.
			try {
				if ((doc = Functions.parseXML(translationsFilePath, null, false)) != null) {
					rootElement = doc.getRootElement();
					List<?> langElements = rootElement.getChildren(a.a(""));
					for (Iterator<?> it = langElements.iterator(); it.hasNext();) {
						langElement = (Element) it.next();
						if (langElement != null) {
							String langCode = langElement.getAttributeValue(a.a(""));
							if (!this.translationsLanguage.containsKey(langCode))
								this.translationsLanguage.put(langCode, new HashMap<String, Map<String, String>>());
							List<?> termElements = langElement.getChildren(a.a(""));
							if (termElements != null && termElements.size() > 0) {
								for (Iterator<?> it2 = termElements.iterator(); it2.hasNext();) {
									termElement = (Element) it2.next();
									this.createFromXML(langCode, termElement);
								}
							}
						}
					}
				}
			} catch (FileNotFoundException e) {
				logger.info("", system.getCode(), a.a(""), e);
			}
		}
	}

	public List<String> getTranslatedLangList()
	{
		return translatedLangList;
	}

	/**
	 * The map for lang must already exist; all callers in create add it before the call. Each
	 * child supplies the target-language key, and the element's own attribute supplies the source
	 * text.
	 */
	private void createFromXML(String lang, Element element) throws Exception
	{
		if(element != null)
		{
			String code = element.getAttributeValue(a.a(""));
			code = code.replace(a.a(""), "");
			List<?> children = element.getChildren(a.a(""));
			if (children != null && children.size() > 0) {
				for (Iterator<?> it = children.iterator(); it.hasNext();) {
					Element child = (Element) it.next();
					String key = child.getAttributeValue(a.a(""));
					String value = child.getValue();
					value = value.replace(a.a(""), "");
					// The inner map is created lazily, so the first child for a target language
					// starts an empty map.
					if (!this.translationsLanguage.get(lang).containsKey(key))
						this.translationsLanguage.get(lang).put(key, new HashMap<String, String>());
					this.translationsLanguage.get(lang).get(key).put(code, value);
				}
			}
		}
	}

	/**
	 * Appends the fragment count * 2 times; ident(3) gives six copies, and 0 or a negative count
	 * gives an empty string.
	 */
	private String ident(int count) {
		String result = "";
		for (int i = count * 2; i > 0; i--) {
			result += a.a("");
		}
		return result;
	}

	/**
	 * Describes one target language: code is its database id and lang is its language key; name is
	 * null when the two-argument constructor is used.
	 */
	private class ApplicationResourcesLanguage {
		String name;
		Long code;
		String lang;

		ApplicationResourcesLanguage(Long code, String name, String lang)
		{
			this.code = code;
			this.name = name;
			this.lang = lang;
		}

		ApplicationResourcesLanguage(Long code, String lang)
		{
			this(code, null, lang);
		}
	}
}
