/*
 * Produces one Java source file from a template and can compile it, as the base for concrete
 * generators. The constructor or create() fixes the package, class name and the source, class and
 * template directories, and loads properties from the template directory. start() then runs in a
 * fixed order: optional directory cleanup, choosing a free class name, loading the template into
 * content, filling the package and class placeholders, letting the subclass's generate() fill the
 * rest, then saving, registering and optionally compiling every registered file. Helper methods
 * turn action maps and property sets into XML files or code text.
 */
package wfr.code;

import com.oreilly.servlet.Base64Decoder;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.a;

import wfr.com.CodeGeneratorProgressInterface;
import wfr.com.WFRAction;
import wfr.com.WebrunProperties;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public abstract class CodeGenerator {
    
    /**
     * Template file name relative to template_path; start() reads template_path plus this name.
     */
    protected String fileTemplate = "";    
    protected String className, src_path, class_path, packageName, destination, template_path;
    /**
     * Template text being filled; it is only created inside start(), so setField and its callers
     * need start() to have begun.
     */
    protected StringBuilder content;       
    /**
     * Indentation steps of two, four, six and eight spaces.
     */
    protected static final String IDENT = "  ", IDENT2 = "    ", IDENT3 = "      ", IDENT4 = "        ";
    protected boolean compileFile = false;
    /**
     * cleanPath starts false and nothing here sets it to true; when true, start() empties the
     * source directory and, if compiling, the class directory too.
     */
    protected boolean cleanPath = false, generateReports = false, generateAllRules = false, cancelCompileOperation = false;
    protected static Logger logger = Logger.getLogger(CodeGenerator.class);
    protected CodeGeneratorProgressInterface progress;
    protected WebrunProperties properties = new WebrunProperties();
    /**
     * Every source file registered by addFile or addFiles; compileFiles compiles all of them in
     * insertion order.
     */
    protected List<ClassCode> generatedFiles = new ArrayList<ClassCode>();
    protected DBConnection db;
    public abstract void generate() throws Exception;
    @Override
    protected abstract void finalize() throws Exception;
    
    /**
     * Pairs a generated source path with the path its class file is expected at.
     */
    protected class ClassCode {
        public final String javaFile;
        public final String classFile;

        public ClassCode(String file, String classfile) {
            javaFile = file;
            classFile = classfile;
        }
    }

    /**
     * Delegates to create(), so the paths and properties are ready before the object is used.
     */
    public CodeGenerator(DBConnection db, String packageName, String className) throws WFRException {
        create(db, packageName, className);
    }

    public CodeGenerator() {
    }
    
    public void setProgressBar(CodeGeneratorProgressInterface progress) {
        this.progress = progress;
    }
    public void addFiles(List<ClassCode> files) {
        generatedFiles.addAll(files);
    }
    
    public String getFullClassName() {
        return packageName +  a.a("") + className;
    }
   
    /**
     * Replaces each occurrence of pattern in place, searching again from the start after every
     * replacement until indexOf finds none.
     */
    private void replaceAll(StringBuilder content, String pattern, String nul) {
        int offset = content.indexOf(pattern);
        while (offset != -1) {
            content.replace(offset, offset + pattern.length(), nul);
            offset = content.indexOf(pattern);
        }
    }
    
    /**
     * Values shorter than three characters can never carry the marker.
     */
    private boolean isSignatured(String value) {
        if (value.length() < 3)
            return false;        
        return value.substring(0, 3).equals( a.a(""));
    }

    protected void create(DBConnection db, String packageName, String className) throws WFRException {
        this.db = db;
        this.packageName = packageName;
        this.className = className;
        // Package dots become path separators, so package "x.y" adds the directories "x" and "y"
        // under the source root.
        src_path = WFRConfig.dir() + File.separatorChar + a.a("") + File.separatorChar +
            this.packageName.replace('.', File.separatorChar) + File.separatorChar;
        destination = WFRConfig.dir() + File.separatorChar + a.a("") + File.separatorChar;
        class_path = destination + this.packageName.replace('.', File.separatorChar) + File.separatorChar;
        template_path = WFRConfig.dir() + File.separatorChar + a.a("") + File.separatorChar;
        // A properties load failure is only printed, so the generator is still built without those
        // properties.
        try {
            properties.load(template_path + a.a(""));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every placeholder built from field is replaced in content. Null becomes a fixed text, a
     * String is escaped and wrapped, and any other object, Numbers included, is inserted through
     * toString() unchanged.
     */
    public void setField(String field, Object value) {
        String nvalue = null;
        if (value == null)
            nvalue = a.a("");
       else if (value instanceof String)
           nvalue = a.a("") + textToString((String)value) + a.a("");
       else if (value instanceof Number)
           nvalue = value.toString();
       else
           nvalue = value.toString();
        replaceAll(content, a.a("") + field + a.a(""), nvalue);
    }

    /**
     * Each backslash, double quote, newline and carriage return is replaced by its own fixed text;
     * every other character is copied as is.
     */
    private String textToString(String text) {
        StringBuilder result = new StringBuilder();
        char c;
        for (int i = 0, n = text.length(); i < n; i++) {
            if ((c = text.charAt(i)) == '\\')
                result.append(a.a(""));
            else if (c == '"')
                result.append(a.a(""));
            else if (c == '\n')
                result.append(a.a(""));
            else if (c == '\r')
                result.append(a.a(""));
            else
                result.append(c);
        }
        return result.toString();
    }

    /**
     * Wrapping the value in a StringBuilder makes setField see a non-String, so the text is
     * inserted raw, without escaping or wrapping.
     */
    public void setLiteralField(String field, Object value) {
        if (value != null)
            setField(field, new StringBuilder(value.toString()));
        else 
            setField(field, null);        
    }

    /**
     * The column is looked up by the same label as the placeholder name.
     */
    public void setRsField(String field, ResultSet rs) throws Exception {
        setField(field, rs.getObject(field));
    }

    /**
     * Hook that start() calls before it stores the new flag values, so an override still sees the
     * previous flags.
     */
    protected void beforeStart() {
    }
    protected void afterStart() {
    }

    protected void setPercentMessage(ExceptionMessage message, Object ...obj) {
        if (progress != null)
            progress.setMessage(message, obj);
    }

    protected void compileFiles() throws Exception {
        // The index starts at -1 and is pre-incremented, so the first file lands in slot 0.
        String s[] = new String[generatedFiles.size()];
        int i = -1;
        for (ClassCode file : generatedFiles) {
            s[++i] = file.javaFile;
        }
        Functions.compileFile(s, className, null, destination);
    }

    /**
     * Deletes the tree depth first, so each directory is emptied before its own delete; failures
     * on single entries are ignored and the walk goes on.
     */
    protected void cleanPath(File path) {
        File files[];

        if ( (files = path.listFiles()) != null) {
            for (File file : files) {
                try {
                    if (file.isDirectory())
                        cleanPath(file);
                    else
                        file.delete();
                } catch (Exception ex) {
                }
            }
        }
        path.delete();
    }

    
    /**
     * Tries the plain name, then the name with the suffixes 1 to 100, and returns the first that
     * does not exist. If "Foo" and "Foo" with suffix 1 both exist, the result is "Foo" with suffix
     * 2. If all 101 candidates exist, the name with suffix 100 is returned anyway.
     */
    protected String getAvailableFile(String path, String file, String extension) {
        File f;
        String ret = file;
        f = new File(path + file + ( (extension.length() > 0) ? a.a("") + extension : ""));
        for (int i = 1; i <= 100 && f.exists(); i++) {
            ret = file + a.a("") + i;
            f = new File(path + ret + ( (extension.length() > 0) ? a.a("") + extension : ""));
        }
        return ret;
    }

    protected String createName(String name) {
        return RulesFunctions.reduceVariable(name, false);
    }

    public String getClassName() {
        return className;
    }


    public String getDestination() {
        return destination;
    }

    public String getSourcePath() {
        return src_path;
    }

    public String getClassPath() {
        return class_path;
    }

    public String getTemplatePath() {
        return template_path;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setCompileFile(boolean compileFile) {
        this.compileFile = compileFile;
    }

    /**
     * An empty map writes nothing. Otherwise one document is built with a group per key and an
     * entry per action, each action's parameter metadata is loaded from the template directory,
     * and the result is saved next to the source, and also into the class directory when
     * compileFile is set.
     */
    public void generateActions(Map<String, List<WFRAction>> actions) throws Exception {
        StringBuffer str = new StringBuffer();
        Set<String> keys;
        if ( (keys = actions.keySet()).size() > 0) {
            str.append(a.a("")).append(Settings.CHARSET).append(a.a(""));
            str.append(a.a(""));
            for (String key : keys) {
                List<WFRAction> tmpActions = actions.get(key);
                str.append(a.a("")).append(key).append(a.a(""));
                for (WFRAction trigger : tmpActions) {
                    str.append(a.a("")).append(trigger.getType().getDescription()).append(a.a(""));
                    trigger.getParameters().getMetadata().load(template_path + a.a(""));
                    str.append(trigger.getParameters().generateXML(false));
                    str.append(a.a(""));
                }
                str.append(a.a(""));
            }
            str.append(a.a(""));
            Functions.saveBytesToFile(str, src_path + className + a.a(""));
            if (compileFile)
                Functions.saveBytesToFile(str, class_path + className + a.a(""));
        }
    }

    /**
     * Builds code text instead of XML. idx counts across all keys, so two keys with two and one
     * actions give indexes 1, 2 and 3, and each index serves as the prefix of that action's
     * property lines.
     */
    protected StringBuffer generateActions(Map<String, List<WFRAction>> actions, String className, String ident, boolean firstNode) throws Exception {
        StringBuffer str = new StringBuffer();
        if (firstNode) {
            str.append(ident + a.a(""));
            str.append(ident + a.a("") + className + a.a(""));
        }
        Set<String> keys = actions.keySet();
        int idx = 0;
        for (String key : keys) {
            String var = a.a("") + createName(key);
            str.append(ident + a.a("") + key + a.a(""));
            str.append(ident + a.a("") + var + a.a(""));
            List<WFRAction> tmpActions = actions.get(key);
            for (WFRAction trigger : tmpActions) {
                idx++;
                str.append(ident + a.a(""));
                String index = a.a("") + idx;
                str.append(generateWebrunProperties(trigger.getParameters(), index, ident, true));
                str.append(ident + a.a("") + trigger.getType().getDescription() + a.a("") + key + a.a(""));
                str.append(ident + var + a.a(""));
                str.append(a.a(""));
                str.append(a.a("") + trigger.getType().getDescription() + a.a(""));
                str.append(a.a("") + trigger.getMoment() + a.a(""));
                str.append(index + a.a(""));
                str.append(a.a(""));
            }
            str.append(ident + className + a.a("") + key + a.a("") + var + a.a(""));
        }
        return str;
    }


    /**
     * The flags passed here override any earlier setCompileFile call.
     */
    public void start(boolean compileFile, boolean generateReports, boolean generateAllRules) throws Exception {
        setPercentMessage(ExceptionMessage.INFO_PREPARING_GENERATION);
        beforeStart();

        this.compileFile = compileFile;
        this.generateReports = generateReports;
        this.generateAllRules = generateAllRules;
        
        if (cleanPath) {
            cleanPath(new File(src_path));
            if (this.compileFile)
                cleanPath(new File(class_path));
        }
        
        // The class name may gain a numeric suffix here, and every later path, placeholder and
        // getFullClassName result uses the changed name.
        className = getAvailableFile(src_path, className, a.a(""));

        String templateFile = template_path + fileTemplate;
        String sourceFile = src_path + className + "";

        logger.debug( "", "", a.a("") + sourceFile + a.a("") + fileTemplate);
        content = new StringBuilder(Functions.getFileContent(templateFile));
        setLiteralField(a.a(""), packageName);
        setLiteralField(a.a(""), className);
        // The subclass fills the remaining placeholders in content before it is saved.
        generate();
        Functions.saveBytesToFile(content.toString().getBytes(Settings.CHARSET), sourceFile);
        addFile(sourceFile, class_path + className + a.a(""));
        setPercentMessage(ExceptionMessage.INFO_COMPILING_SYSTEM);
        // Compiles every registered file, not only this one, unless cancelCompileOperation has
        // been set.
        if (this.compileFile && !this.cancelCompileOperation) {
            compileFiles();
        }
       
        afterStart();
        setPercent(90);
    }

    public void addFile(String sourceFile, String classFile) {
         generatedFiles.add(new ClassCode(sourceFile, classFile));
    }
    
    /**
     * Lower-cases only the first letter, so "Form" gives "form"; an empty class name makes
     * substring throw.
     */
    public String getObjectName() {
        return className.substring(0, 1).toLowerCase() + className.substring(1);
    }

    protected void setPercent(int percent) {

        if (progress != null)
            progress.setPercent(percent);

    }
    
    /**
     * Unlike setField, values that are neither String nor Number are escaped and wrapped like
     * strings.
     */
    private String getValue(Object value) {
        String result;    
        if (value == null)
            result = a.a("");
        else if (value instanceof String)
            result = a.a("") + textToString(value.toString()) + a.a("");
        else if (value instanceof Number)
            result = value.toString();
        else {        
            result = a.a("") + textToString(value.toString()) + a.a(""); 
        }
        return result;
    }

    /**
     * Emits an optional header line, then for each key a metadata line when the metadata has that
     * key, followed by the value line. The marker test runs on the text getValue produced, so any
     * wrapping it added is part of what is tested.
     */
    protected StringBuffer generateWebrunProperties(WebrunProperties webrunproperties, String prefix, String ident, boolean header) throws Exception {
        StringBuffer ret = new StringBuffer();
        Set<String> keys = webrunproperties.keySet();
        if (header)
            ret.append(ident + a.a("") + prefix + a.a(""));
        WebrunProperties metadata = webrunproperties.getMetadata();
        try {
            metadata.load(template_path + a.a(""));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String value;
        for (String key : keys) {
            if (metadata.containsKey(key))
                ret.append(ident + a.a("") + key + a.a("") + metadata.getString(key) + a.a(""));
            value = getValue(webrunproperties.get(key));
            // signed values: 3-character marker followed by Base64 of the encrypted value
            if (isSignatured(value))
                value = Functions.xorDecrypt(Base64Decoder.decode(value.substring(3)));
            ret.append(ident + prefix + a.a("") + key + a.a("") + value + a.a(""));
        }
        return ret;
    }

    /**
     * The entries of webrunproperties are never read; the output depends only on prefix, ident,
     * header and className.
     */
    protected StringBuffer generateWebrunXMLProperties(WebrunProperties webrunproperties, String prefix, String ident, boolean header) {
        StringBuffer ret = new StringBuffer();
        if (header)
            ret.append(ident + a.a("") + prefix + a.a(""));
        ret.append(ident + prefix + a.a("") + className + a.a(""));
        return ret;
    }
    
    
}
