/*
 * Generates and tracks the browser-side JavaScript for a system's client rules. processRules loads
 * the rule names through the system connection, decides whether distinct JS is supported and, if
 * it is not, calls compileRules. compileRules regenerates files only when a hash of the rule rows
 * changed or debug mode is active. generateJSRules reads each rule row, parses its XML, has
 * WFRRuleJSCompiler turn it into a function, and appends the output to the main script file in
 * batches; createFromXML does the same into a separate components file for rules given as XML
 * elements. The hash fields are appended to the names the getters return, and a static map holds
 * the per-locale script names built by processI18NJs.
 */
package wfr.rules;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFRRuleJSSystemManager
{
  /**
   * Hash appended by getJsMakerFlowComponentsName; the constructor sets it for non-reloadable
   * systems, and createFromXML recomputes it after each run.
   */
  private String hashMakerFlow;
  public static final String FILE_REDUCED_MAKER_FLOW_COMPONENTS_NAME = "";
  private WFRRuleJSCompiler ruleJSCompiler;
  private String jsName;
  private String jsMakerFlowComponentsName;
  private String reducedJsName;
  /**
   * Shared by every instance: processI18NJs fills it, keyed by locale name, and getI18NJs reads
   * it.
   */
  private static Map<String, String> i18nMap = new HashMap();
  private String reducedJsMakerFlowComponentsName;
  
  public static final String FILE_NAME = "";
  private static Logger logger = Logger.getLogger(WFRRuleJSSystemManager.class);
  /**
   * Flag 2 is Pattern.CASE_INSENSITIVE; processI18NJs uses capture group 1 of a matching key as
   * the label.
   */
  private static final Pattern JS_PATTERN = Pattern.compile(a.a(""), 2);
  
  public static final String FILE_REDUCED_NAME = "";
  /**
   * Set by processRules; it becomes false whenever the probing queries throw.
   */
  private boolean distinctJS;
  public static final String FILE_MAKER_FLOW_COMPONENTS_NAME = "";
  
  /**
   * Last rule-row hash seen by compileRules, or the file-based hash from the constructor;
   * getJsName and getReducedJsName append it.
   */
  private String hash;
  public static final String FILE_DIR = "";
  
  public static final int CLIENT_RULE = 1;
  private WFRSystem sys;
  /**
   * Holds each rule name twice, as the raw name and as its reduced form; processRules replaces it
   * and createFromXML adds to it.
   */
  private List<String> rules = new ArrayList();
  private List<String> makerFlowRules = new ArrayList();
  
  /**
   * In debug mode each session gets its own name: with useExtension a fragment of base is replaced
   * by a segment built around the session ID, otherwise base is ignored and a name is built from
   * the session ID alone. Outside debug, base comes back unchanged.
   */
  private String resolveDebugJsName(String base, boolean isDebug, String sessionID, boolean useExtension)
  {
    if (isDebug) {
      return useExtension ? 
        base.replace(a.a(""), new StringBuilder().append(a.a("")).append(sessionID).append(a.a("")).toString()) : 
        new StringBuilder().append(a.a("")).append(sessionID).toString();
    }
    return base;
  }
  
  /**
   * Works only for reloadable systems and needs a current request, because the session ID is read
   * from HTMLInterface.CURRENT_REQUEST.
   */
  public void compileRules(DBConnection con) throws Exception
  {
    if (this.sys.isReloadable()) {
      try
      {
        String sessionID = HTMLInterface.CURRENT_REQUEST.get().getSession().getId();
        DebugManager debugManager = DebugManager.getDebugManager(sessionID, this.sys);
        boolean isDebug = debugManager.isActive();
        
        String currentHash = getJSRulesHash(con);
        // Debug mode bypasses the unchanged-hash shortcut, so every call in a debugging session
        // regenerates the files.
        if ((currentHash.equals(this.hash)) && 
          (!isDebug)) {
          return;
        }
        this.hash = currentHash;
        // The compiler's mode is set before generation, so every function produced in this run is
        // built in the same mode.
        this.ruleJSCompiler.setDebugMode(isDebug);
        generateJSRules(con);
      }
      catch (Exception e)
      {
        // The error is logged with the system code and then rethrown unchanged to the caller.
        logger.error("", this.sys.getCode(), e.getMessage(), e);
        throw e;
      }
    }
  }
  
  public Boolean hasMakerFlowComponents()
  {
    // Checks the base components name without the hash suffix that getJsMakerFlowComponentsName
    // adds.
    File file = new File(new StringBuilder().append(WFRConfig.dir()).append(File.separatorChar).append(this.jsMakerFlowComponentsName).toString());
    return Boolean.valueOf(file.exists());
  }
  
  /**
   * Synchronized so two callers cannot interleave their updates of distinctJS and the rules list.
   */
  public synchronized void processRules(DBConnection con)
    throws Exception
  {
    ResultSet getter = null;
    try
    {
      // Every query below runs on the system's FR connection, which replaces the given one.
      con = this.sys.getFRConnection(con);
      getter = con.getResultSet(a.a(""));
      // The first result set is closed without being read; if that query throws, the catch sets
      // distinctJS to false.
      DBConnection.close(getter);
      getter = con.getResultSet(a.a(""));
      if (getter.next()) {
        this.distinctJS = true;
      } else {
        this.distinctJS = false;
      }
    }
    catch (Exception e)
    {
      this.distinctJS = false;
    }
    finally
    {
      DBConnection.close(getter);
    }
    // Filled into a local list and only then assigned, so a failing query leaves the previous
    // rules list in place.
    List<String> rules = new ArrayList();
    try
    {
      getter = con.getResultSet(a.a(""));
      while (getter.next())
      {
        // Each row adds two entries, the raw name and its reduced form, so isJSRule matches either
        // spelling.
        rules.add(getter.getString(a.a("")));
        rules.add(RulesFunctions.reduceVariable(getter.getString(a.a(""))));
      }
      // Maker-flow names are appended after the swap, so they land in the new list.
      this.rules = rules;
      if (getMakerFlowRules().size() > 0) {
        for (String r : getMakerFlowRules()) {
          this.rules.add(r);
        }
      }
    }
    finally
    {
      DBConnection.close(getter);
    }
    // With distinct JS support no compilation happens here.
    if (!this.distinctJS) {
      compileRules(con);
    }
  }
  
  private void saveFile(String s, String file)
    throws IOException
  {
    // Makes sure the per-system output directory, built from FILE_DIR and the lowercased system
    // code, exists before writing.
    File directory = new File(new StringBuilder().append(WFRConfig.dir()).append(File.separator).append(FILE_DIR).append(File.separator).append(a.a("")).append(this.sys.getCode().toLowerCase()).toString());
    if (!directory.exists()) {
      directory.mkdirs();
    }
    // The file path is resolved against the config directory and the text is encoded with
    // Settings.CHARSET.
    Functions.saveBytesToFile(s.getBytes(Settings.CHARSET), 
      new StringBuilder().append(WFRConfig.dir()).append(File.separator).append(file).toString());
  }
  
  public String getJsMakerFlowComponentsName()
  {
    if (this.jsMakerFlowComponentsName != null) {
      // The components hash is appended, so the name changes whenever createFromXML rewrites the
      // file.
      return new StringBuilder().append(this.jsMakerFlowComponentsName).append(a.a("")).append(this.hashMakerFlow).toString();
    }
    return new StringBuilder().append(a.a("")).append(this.sys.getCode().toLowerCase()).append(a.a("")).append(FILE_DIR).append(a.a("")).toString();
  }
  
  public WFRRuleJSSystemManager(WFRSystem sys)
    throws Exception
  {
    this.sys = sys;
    this.ruleJSCompiler = new WFRRuleJSCompiler(sys);
    // The four base names combine fixed fragments, the lowercased system code and FILE_DIR, so
    // each system gets its own files.
    this.jsName = new StringBuilder().append(a.a("")).append(sys.getCode().toLowerCase()).append(a.a("")).append(FILE_DIR).append(a.a("")).toString();
    this.reducedJsName = new StringBuilder().append(a.a("")).append(sys.getCode().toLowerCase()).append(a.a("")).append(FILE_DIR).append(a.a("")).toString();
    this.jsMakerFlowComponentsName = new StringBuilder().append(a.a("")).append(sys.getCode().toLowerCase()).append(a.a("")).append(FILE_DIR).append(a.a("")).toString();
    this.reducedJsMakerFlowComponentsName = new StringBuilder().append(a.a("")).append(sys.getCode().toLowerCase()).append(a.a("")).append(FILE_DIR).append(a.a("")).toString();
    // Non-reloadable systems never regenerate, so their hashes are taken once here with
    // Functions.hashCode on the paths of the existing files; reloadable systems get theirs from
    // compileRules.
    if (!sys.isReloadable())
    {
      this.hash = Functions.hashCode(new StringBuilder().append(WFRConfig.dir()).append(File.separator).append(this.jsName).toString());
      this.hashMakerFlow = Functions.hashCode(new StringBuilder().append(WFRConfig.dir()).append(File.separator).append(this.jsMakerFlowComponentsName).toString());
    }
  }
  
  public static void processI18NJs()
    throws Exception
  {
    File folder = new File(new StringBuilder().append(Functions.classFolder()).append(File.separator).append(a.a("")).toString());
    File[] arquivos = folder.listFiles();
    // Nothing is generated when the locale folder is missing or is not a directory.
    if ((folder == null) || (!folder.exists()) || (!folder.isDirectory())) {
      return;
    }
    String outpath = new StringBuilder().append(WFRConfig.dir()).append(File.separator).append(a.a("")).toString();
    File main = new File(new StringBuilder().append(WFRConfig.dir()).append(File.separator).append(a.a("")).toString());
    // Without the template file no locale script is written and i18nMap stays unchanged.
    if (main.exists())
    {
      StringBuilder mainBuilder = new StringBuilder();
      BufferedReader reader = new BufferedReader(new FileReader(main));
      // Joins the template lines with "\n" and adds no newline after the last line.
      while (reader.ready())
      {
        mainBuilder.append(reader.readLine());
        if (!reader.ready()) {
          break;
        }
        mainBuilder.append("\n");
      }
      reader.close();
      
      arquivos = folder.listFiles();
      for (File f : arquivos) {
        // Only files with the matching suffix are treated as locale property files.
        if (f.getName().endsWith(a.a("")))
        {
          InputStream locale = new FileInputStream(f);
          Properties prop = new Properties();
          prop.load(locale);
          // Empty property files produce neither a script nor a map entry.
          if (prop.size() > 0)
          {
            // The locale name is the file name with two fragments removed.
            String localeName = f.getName().replace(a.a(""), "").replace(a.a(""), "");
            StringBuilder properties = new StringBuilder();
            properties.append(new StringBuilder().append(a.a("")).append(localeName).append(a.a("")).toString());
            // Properties enumerates keys in hash order, so the labels can appear in any order in
            // the fragment; keys that do not match JS_PATTERN are skipped.
            Enumeration<Object> properties_EN = prop.keys();
            while (properties_EN.hasMoreElements())
            {
              String key = (String)properties_EN.nextElement();
              Matcher matcher = JS_PATTERN.matcher(key);
              if (matcher.find())
              {
                String label = matcher.group(1);
                String value = prop.getProperty(key);
                // The value is escaped for JavaScript, then one more substitution is applied
                // before it is appended.
                value = Functions.stringToJs(value);
                value = value.replace(a.a(""), a.a(""));
                properties.append(a.a("")).append(label).append(a.a("")).append(value).append(a.a(""));
              }
            }
            // The generated fragment replaces the placeholder in the template, and the result is
            // saved under the output folder as the locale name plus a suffix.
            String script = mainBuilder.toString().replace(a.a(""), properties.toString());
            File saveFile = new File(new StringBuilder().append(outpath).append(File.separator).append(localeName).append(a.a("")).toString());
            saveFile.getParentFile().mkdirs();
            // The stored name embeds the absolute hashCode of the script, so it changes whenever
            // the script content changes.
            i18nMap.put(localeName, 
              new StringBuilder().append(a.a("")).append(localeName).append(a.a("")).append(a.a("")).append(Math.abs(script.hashCode()))
              .toString());
            Functions.saveBytesToFile(script.getBytes(Settings.CHARSET), saveFile);
          }
        }
      }
    }
  }
  
  public boolean distinctJSSupport()
  {
    return this.distinctJS;
  }
  
  public String getReducedJsName()
  {
    String name = this.reducedJsName;
    // The hash is appended only when it is non-empty.
    if ((this.hash != null) && (this.hash.length() > 0)) {
      name = new StringBuilder().append(name).append(a.a("")).append(this.hash).toString();
    }
    return name;
  }
  
  private String resolveDebugJsName(String base, boolean isDebug, String sessionID)
  {
    return resolveDebugJsName(base, isDebug, sessionID, true);
  }
  
  /**
   * Disables external general and parameter entities, loading of external DTDs and entity
   * expansion, so rule XML is parsed from its own bytes only.
   */
  private static SAXBuilder createRuleXmlBuilder()
  {
    SAXBuilder saxBuilder = new SAXBuilder();
    saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    saxBuilder.setExpandEntities(false);
    return saxBuilder;
  }
  
  /**
   * Concatenates one column from every matching row and returns the absolute String.hashCode in
   * decimal. For example, rows "a" and "b" give "ab", whose hash is 97*31+98 = 3105, returned as
   * "3105". Row order affects the result.
   */
  private String getJSRulesHash(DBConnection con)
    throws Exception
  {
    ResultSet rs = null;
    PreparedStatement stmt = null;
    try
    {
      StringBuilder query_builder = new StringBuilder();
      query_builder.append(a.a(""));
      query_builder.append(a.a(""));
      query_builder.append(a.a(""));
      
      stmt = con.getPreparedStatement(query_builder.toString());
      // Parameter 1 equals CLIENT_RULE, selecting the client-rule rows.
      stmt.setInt(1, 1);
      rs = stmt.executeQuery();
      
      StringBuilder builder = new StringBuilder();
      while (rs.next()) {
        builder.append(rs.getString(a.a("")));
      }
      return String.valueOf(Math.abs(builder.toString().hashCode()));
    }
    catch (Exception e)
    {
      // Any failure, including in the query, is wrapped as ERROR_CATCH_HASH_CLIENT_RULES.
      throw new WFRException(e, ExceptionMessage.ERROR_CATCH_HASH_CLIENT_RULES);
    }
    finally
    {
      DBConnection.close(stmt);
      DBConnection.close(rs);
    }
  }
  
  public boolean isJSRule(String rule_name)
  {
    // Reloadable systems check only the loaded names.
    if (this.sys.isReloadable()) {
      return this.rules.contains(rule_name);
    }
    // Otherwise a name counts only if the rule manager has no class for it and it appears in
    // either list.
    if (this.sys.getRuleManager().getRuleClass(rule_name) == null) {
      return (this.rules.contains(rule_name)) || (this.makerFlowRules.contains(rule_name));
    }
    return false;
  }
  
  public String getJsName()
  {
    if (this.jsName != null) {
      // The hash suffix makes the returned name change whenever the rule rows change.
      return new StringBuilder().append(this.jsName).append(a.a("")).append(this.hash).toString();
    }
    return new StringBuilder().append(a.a("")).append(this.sys.getCode().toLowerCase()).append(a.a("")).append(FILE_DIR).append(a.a("")).toString();
  }
  
  public static String getI18NJs(String locale)
  {
    // Returns null for any locale processI18NJs did not generate.
    return i18nMap.get(locale);
  }
  
  private void appendFile(String s, String filename)
    throws IOException
  {
    // Unlike saveFile this creates no directory and adds to existing content; generateJSRules
    // therefore starts its file with saveFile before any append.
    Functions.appendBytesToFile(s, 
      new StringBuilder().append(WFRConfig.dir()).append(File.separator).append(filename).toString());
  }
  
  public List<String> getMakerFlowRules()
  {
    // Returns the live list, so callers that change it change this manager's state, as
    // createFromXML does.
    return this.makerFlowRules;
  }
  
  private String getRuleRunScript(Rule rule)
  {
    StringBuilder ruleScriptBuilder = new StringBuilder();
    // Wraps the compiled function with a runner that refers to the rule's reduced name twice; it
    // is appended after each rule's function.
    ruleScriptBuilder.append(new StringBuilder().append(a.a("")).append(rule.getNome()).append(a.a("")).toString());
    ruleScriptBuilder.append(new StringBuilder().append("  ").append(a.a("")).append(rule.getNome()).append(a.a("")).toString());
    ruleScriptBuilder.append(new StringBuilder().append("  ").append(a.a("")).toString());
    ruleScriptBuilder.append(a.a(""));
    return ruleScriptBuilder.toString();
  }
  
  public void setMakerFlowRules(List<String> rules)
  {
    // Keeps the caller's list itself, without a copy.
    this.makerFlowRules = rules;
  }
  
  private void generateJSRules(DBConnection con)
    throws Exception
  {
    ResultSet getter = null;
    PreparedStatement pst = null;
    
    String rule_name = "";
    
    // Needs a current request for the session ID; in debug mode the output file names are specific
    // to that session.
    final String sessionID = HTMLInterface.CURRENT_REQUEST.get().getSession().getId();
    DebugManager debugManager = DebugManager.getDebugManager(sessionID, this.sys);
    final boolean isDebug = debugManager.isActive();
    
    String dirName = new StringBuilder().append(a.a("")).append(this.sys.getCode().toLowerCase()).toString();
    String dirPath = new StringBuilder().append(WFRConfig.dir()).append(a.a("")).append(dirName).toString();
    
    String actualJsFileName = resolveDebugJsName(this.jsName, isDebug, debugManager.getSessionID());
    String actualReducedJsFileName = resolveDebugJsName(this.reducedJsName, isDebug, 
      debugManager.getSessionID());
    
    StringBuilder requireString = new StringBuilder();
    try
    {
      logger.info("", this.sys.getCode(), 
        a.a(""));
      // Saving first resets the main file to its header, so the appends below do not add to a
      // previous run's output.
      saveFile(a.a(""), actualJsFileName);
      // With dynamic import outside debug, a loader script is built that names the rule directory
      // and the current hash; it is saved in the finally block.
      if ((this.sys.isDynamicallyImportJSRule()) && (!isDebug))
      {
        requireString.append(a.a(""));
        requireString.append(a.a("")).append(Functions.stringToJs(dirName)).append(a.a(""));
        requireString.append(a.a("")).append(this.hash).append(a.a(""));
        requireString.append(a.a(""));
      }
      StringBuilder query_builder = new StringBuilder();
      query_builder.append(a.a(""));
      query_builder.append(a.a(""));
      query_builder.append(a.a(""));
      
      pst = con.getPreparedStatement(query_builder.toString());
      pst.setInt(1, 1);
      getter = pst.executeQuery();
      
      StringBuilder builder = new StringBuilder();
      
      boolean finalScript = false;
      int fetch = 0;
      // The next row is read ahead so finalScript can tell whether the current rule is the last
      // one.
      boolean next = getter.next();
      while (next)
      {
        Rule rule = new Rule();
        rule.setCodigo(getter.getLong(a.a("")));
        rule.setHash(getter.getString(a.a("")));
        rule_name = getter.getString(a.a(""));
        rule.setNome(RulesFunctions.reduceVariable(rule_name));
        rule.setNomeOriginal(rule_name);
        rule.setDescricao(getter.getString(a.a("")));
        
        String xmlStr = null;
        int columnIndex = getter.findColumn(a.a(""));
        int type = getter.getMetaData().getColumnType(columnIndex);
        // Types codes -4, -3, -2 and 2004 are LONGVARBINARY, VARBINARY, BINARY and BLOB; any other
        // type is read as a string.
        switch (type)
        {
        case -4: 
        case -3: 
        case -2: 
        case 2004: 
          {
            // Binary columns may hold GZip-compressed XML
            byte[] buf = getter.getBytes(columnIndex);
            if (!Functions.isGZipCompressed(buf))
            {
              xmlStr = new String(getter.getBytes(columnIndex), Settings.CHARSET);
            }
            else
            {
              xmlStr = Functions.uncompressing(buf);
            }
          }
          break;
        default: 
          xmlStr = getter.getString(columnIndex);
          break;
        }
        // A null or blank XML marks the rule with a compressed error and leaves its root unset,
        // but it is still passed to the compiler.
        if ((xmlStr == null) || (xmlStr.trim().equals("")))
        {
          rule.setCompressedError(true);
        }
        else
        {
          SAXBuilder builder2 = createRuleXmlBuilder();
          Document doc = builder2.build(new ByteArrayInputStream(xmlStr.trim().getBytes(a.a(""))));
          Element xml = doc.getRootElement();
          rule.setRoot(xml);
        }
        next = getter.next();
        finalScript = !next;
        String js = this.ruleJSCompiler.getJsFunction(rule);
        if ((this.sys.isDynamicallyImportJSRule()) && (!isDebug))
        {
          // Each rule also gets its own module file in the per-system directory.
          String scriptPath = new StringBuilder().append(dirPath).append(a.a("")).append(rule.getNome()).append(a.a("")).toString();
          
          String requireScript = new StringBuilder().append(a.a("")).append(js.replace(a.a(""), new StringBuilder().append(rule.getNome()).append(a.a("")).toString())).append(a.a("")).toString();
          Functions.saveBytesToFile(requireScript, scriptPath);
          
          // Entries are separated from each other, with nothing after the last one.
          requireString.append(a.a("")).append(rule.getNome()).append(a.a("")).append(   finalScript ? "" : new StringBuilder().append("").append(a.a("")).toString());
        }
        // The placeholder in the function text is replaced with the reduced name, and the runner
        // script follows it.
        builder.append(new StringBuilder().append(js.replace(a.a(""), rule.getNome())).append(getRuleRunScript(rule)).toString());
        
        // For 45 rules the buffer is written after rules 20, 40 and 45; after the last flush next
        // is false, so the loop ends before the null builder is used.
        fetch++;
        // Flush to the file every 20 rules and after the last one
        if ((fetch % 20 == 0) || (finalScript))
        {
          appendFile(builder.toString(), actualJsFileName);
          builder = next ? new StringBuilder() : null;
        }
      }
    }
    catch (Exception e)
    {
      // rule_name holds the last name read, so the error names the rule that was being built.
      throw new WFRException(e, ExceptionMessage.ERROR_BUILDING_CLIENT_RULE, rule_name);
    }
    finally
    {
      // Runs even after a failure: the trailer closes the main file, and the loader file is
      // written before the statement and result set are closed.
      appendFile(a.a(""), actualJsFileName);
      if ((this.sys.isDynamicallyImportJSRule()) && (!isDebug))
      {
        requireString.append(a.a(""));
        requireString.append(a.a(""));
        saveFile(requireString.toString(), actualReducedJsFileName);
      }
      DBConnection.close(pst);
      DBConnection.close(getter);
    }
  }
  
  /**
   * Adds its output to the components file rather than resetting it. A first pass registers every
   * name, raw and reduced, in both lists; a second pass compiles each element.
   */
  public void createFromXML(List<Element> rules)
    throws Exception
  {
    String ruleName = "";
    
    String sessionID = HTMLInterface.CURRENT_REQUEST.get().getSession().getId();
    DebugManager debugManager = DebugManager.getDebugManager(sessionID, this.sys);
    boolean isDebug = debugManager.isActive();
    
    String dirName = new StringBuilder().append(a.a("")).append(this.sys.getCode().toLowerCase()).toString();
    String dirPath = new StringBuilder().append(WFRConfig.dir()).append(a.a("")).append(dirName).toString();
    
    String actualJsFileName = resolveDebugJsName(this.jsMakerFlowComponentsName, isDebug, 
      debugManager.getSessionID());
    String actualReducedJsFileName = resolveDebugJsName(this.reducedJsMakerFlowComponentsName, isDebug, 
      debugManager.getSessionID());
    
    StringBuilder requireString = new StringBuilder();
    try
    {
      logger.info("", this.sys.getCode(), 
        a.a(""));
      
      // The header is appended, so earlier contents of the components file remain.
      appendFile(a.a(""), actualJsFileName);
      if ((this.sys.isDynamicallyImportJSRule()) && (!isDebug))
      {
        requireString.append(a.a(""));
        requireString.append(a.a("")).append(Functions.stringToJs(dirName)).append(a.a(""));
        requireString.append(a.a("")).append(this.hashMakerFlow).append(a.a(""));
        requireString.append(a.a(""));
      }
      StringBuilder builder = new StringBuilder();
      boolean fim = false;
      for (Element e : rules)
      {
        XPath xpath = XPath.newInstance(a.a(""));
        Element algo = Element.class.cast(xpath.selectSingleNode(e));
        ruleName = algo.getTextTrim();
        this.rules.add(ruleName);
        this.rules.add(Functions.reduceVariable(ruleName));
        
        getMakerFlowRules().add(ruleName);
        getMakerFlowRules().add(Functions.reduceVariable(ruleName));
      }
      for (int fetch = 0; fetch < rules.size(); fetch++)
      {
        Element e = rules.get(fetch);
        
        Rule rule = new Rule();
        XPath xpath = XPath.newInstance(a.a(""));
        Element algo = Element.class.cast(xpath.selectSingleNode(e));
        // A non-numeric code makes parseLong throw; the catch below wraps the exception.
        rule.setCodigo(Long.parseLong(algo.getTextTrim()));
        
        xpath = XPath.newInstance(a.a(""));
        algo = Element.class.cast(xpath.selectSingleNode(e));
        rule.setHash(algo.getTextTrim());
        
        xpath = XPath.newInstance(a.a(""));
        algo = Element.class.cast(xpath.selectSingleNode(e));
        ruleName = algo.getTextTrim();
        rule.setNome(RulesFunctions.reduceVariable(ruleName));
        rule.setNomeOriginal(ruleName);
        
        xpath = XPath.newInstance(a.a(""));
        algo = Element.class.cast(xpath.selectSingleNode(e));
        rule.setDescricao(algo.getTextTrim());
        
        String strXML = null;
        xpath = XPath.newInstance(a.a(""));
        algo = Element.class.cast(xpath.selectSingleNode(e));
        // Decodes the Base64 rule XML: on Windows through a helper, elsewhere with commons-codec,
        // using Settings.CHARSET for both the input bytes and the result.
        if (Functions.isWindows()) {
          strXML = Functions.getStringFromBase64(algo.getText());
        } else {
          strXML = new String(Base64.decodeBase64(algo.getText().getBytes(Settings.CHARSET)), Settings.CHARSET);
        }
        if ((strXML == null) || (strXML.trim().equals("")))
        {
          rule.setCompressedError(true);
        }
        else
        {
          SAXBuilder builder2 = createRuleXmlBuilder();
          Document doc = builder2.build(new ByteArrayInputStream(strXML.trim().getBytes(a.a(""))));
          Element xml = doc.getRootElement();
          rule.setRoot(xml);
        }
        // fim is true only for the last element of the list.
        fim = fetch + 1 == rules.size();
        String js = this.ruleJSCompiler.getJsFunction(rule);
        if ((this.sys.isDynamicallyImportJSRule()) && (!isDebug))
        {
          String scriptPath = new StringBuilder().append(dirPath).append(a.a("")).append(rule.getNome()).append(a.a("")).toString();
          
          String requireScript = new StringBuilder().append(a.a("")).append(js.replace(a.a(""), new StringBuilder().append(rule.getNome()).append(a.a("")).toString())).append(a.a("")).toString();
          Functions.saveBytesToFile(requireScript, scriptPath);
          
          requireString.append(a.a("")).append(rule.getNome()).append(a.a("")).append(fim ? "" : new StringBuilder().append("").append(a.a("")).toString());
        }
        builder.append(new StringBuilder().append(js.replace(a.a(""), rule.getNome())).append(getRuleRunScript(rule)).toString());
        
        if ((fetch + 1 == 0) || (fim))
        {
          appendFile(builder.toString(), actualJsFileName);
          builder = !fim ? new StringBuilder() : null;
        }
      }
    }
    catch (Exception e)
    {
      // Only the name being processed when the failure happened is removed, in both forms and from
      // both lists.
      this.rules.remove(ruleName);
      this.rules.remove(Functions.reduceVariable(ruleName));
      getMakerFlowRules().remove(ruleName);
      getMakerFlowRules().remove(Functions.reduceVariable(ruleName));
      throw new WFRException(e, ExceptionMessage.ERROR_BUILDING_CLIENT_RULE, ruleName);
    }
    finally
    {
      appendFile(a.a(""), actualJsFileName);
      // The hash is recomputed from the path of the file just written, which is the
      // session-specific name in debug mode.
      this.hashMakerFlow = Functions.hashCode(new StringBuilder().append(WFRConfig.dir()).append(File.separator).append(actualJsFileName).toString());
      if ((this.sys.isDynamicallyImportJSRule()) && (!isDebug))
      {
        requireString.append(a.a(""));
        requireString.append(a.a(""));
        saveFile(requireString.toString(), actualReducedJsFileName);
      }
    }
  }
}
