package wfr.rules;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WebServiceExporter implements WebServiceExporterFactoryInterface {

    static private String IDENT = "  ";

    static private Logger logger = Logger.getLogger(WebServiceExporter.class);

    // Pattern to find all method prototypes from generated interface sources
    static private final Pattern methodPattern = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);


    /**
     * Exports received system to a generated source file and saves it to the
     * exports directory under the configuration directory.
     * 
     * @param system system whose web service rules are exported
     * @param dbc database connection used to load the rules
     * @throws Exception
     */
    @Override
    public void export(WFRSystem system, DBConnection dbc) throws Exception {

        // Get rules from the system for web services
        List rules = system.getWebServicesRules();

        // Generate java class name for the system
        String classname = system.getCode().toUpperCase() + a.a("");

        // Generate java source of the interface
        StringBuilder code = new StringBuilder();
        code.append(a.a("")).append(classname).append(a.a(""));
        code.append(IDENT).append(a.a("")).append(classname).append(a.a(""));
        code.append(IDENT+IDENT).append(a.a("")).append(system.getCode()).append(a.a(""));
        code.append(IDENT).append(a.a(""));

        for (Iterator it = rules.iterator(); it.hasNext(); ) {

            String ruleclass = (String) it.next();

            WFRRule rule = null;
            try {
            // Obtain an instance of the rule to get all necessary rule information
                rule = system.getRuleManager().getRuleClass(ruleclass, null, dbc,new WFRFormData(), false);
            } catch (Exception e) {
                logger.error(e);
            }

            if (rule != null) {
                StringBuilder methodParams = new StringBuilder();
                StringBuilder natural = new StringBuilder();
                // Parse all input parameters to java data types for input method parameters generation
                for (int i = 0; i < rule.getMetaData().size(); i++) {
                    natural.append(a.a(""));
                    if (methodParams.length() > 0) methodParams.append(a.a(""));
                    methodParams.append(rule.getMetaData().get(i).getClazz().getName()).append(a.a(""))
                        .append(Functions.reduceVariable(rule.getInputNames()[i]));
                    natural.append(Functions.reduceVariable(rule.getInputNames()[i]));
                }

                // Map a rule output java data type
                String methodOutput = a.a("");
                if (rule.getMetaData().getReturnType() != null) {
                    methodOutput = rule.getMetaData().getReturnType().getClazz().getName();
                }

                // Generate method interface - web method
                code.append(IDENT).append(a.a("")+methodOutput+a.a(""))
                    .append(rule.getClass().getSimpleName()).append(a.a("")+methodParams.toString()+a.a(""));

                //  Generate code for the web service publishing if it is necessary
                code.append(IDENT+IDENT);
                if (rule.getMetaData().getReturnType() != null) code.append(a.a(""));
                code.append(a.a("")).append(Functions.stringToJava(rule.getRuleName())).append(a.a("")); // rule Name
                if (natural.length() > 0)
                  code.append(natural);
                code.append(a.a(""));
                if (rule.getMetaData().getReturnType() != null) code.append(a.a("")+
                  rule.getMetaData().getReturnType().getClazz().getSimpleName()).append(a.a(""));
                code.append(a.a(""));

                code.append(IDENT).append(a.a(""));
            }
        }

        // Finish generating class with an interface
        code.append(a.a(""));

        // Obtain output directory for saving generated code
        String directory = WFRConfig.dir() + File.separatorChar + a.a("") + File.separatorChar;
        (new File(directory)).mkdirs(); // create directory for exports if it not exists
        String filename = directory + classname + "";
        Functions.saveBytesToFile(code.toString().getBytes(Settings.CHARSET), filename);

    }

    /**
     * Inner class to represent one web service published from the system
     */
    static public class WebServiceDefinition {
      // Name of a web service
      public String name = "";
      // File with the interface and web service code
      public String file = "";
      // List of operations published
      public List<String> operations = new ArrayList<String>();
    }

    /**
     * Returns list of all web services published with this server and their operations.
     *
     * @return list of published web service definitions
     */
    static public List<WebServiceDefinition> getListOfWebServices() {

        List<WebServiceDefinition> webservices = new ArrayList<WebServiceDefinition>();

        // Scan directory with the published web services from this server
        File dir = new File(WFRConfig.dir() + File.separatorChar + a.a("") + File.separatorChar);
        File[] jlist = dir.listFiles();
        if (jlist!=null)
          for(int i=0;i<jlist.length;i++) {
            File j = jlist[i];
            if (!j.isDirectory() && j.getName().endsWith("")) {
                WebServiceDefinition d = new WebServiceDefinition();
                // Get WFRE file name
                String wfr = j.getName().replace(a.a(""), "");
                WFREFile f = null;
                try {
                  f = WFRLoader.getWFREFile(wfr);
                } catch (Exception ignored) {}
                if (f!=null)
                  d.name = f.getName(); // get defined name for a web service of localized
                else
                  d.name = j.getName().replace(a.a(""), ""); // set the file name as the web service name
                d.file = j.getName();

                // Find all web service operations
                StringBuffer file = Functions.getFileContent(j.getAbsolutePath());
                Matcher matcher = methodPattern.matcher(file);
                // Parse file
                while (matcher.find()) {
                    d.operations.add(matcher.group(1));
                }

                // Add web service definition loaded to a list
                webservices.add(d);
            }
        }

        // Return result
        return webservices;
    }

}
