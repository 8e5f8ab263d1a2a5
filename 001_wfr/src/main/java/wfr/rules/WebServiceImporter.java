/*
 * Calls SOAP operations described by a WSDL address by generating Axis client classes for it on
 * first use, compiling and loading them, then invoking the chosen operation on a port stub by
 * reflection. getStub drives the flow: it reads the WSDL document to pick a port and its address,
 * picks a package from the Axis symbol table, reuses compiled classes found under the class folder
 * or runs the Emitter and compiles its output, then caches the instantiated locator per WSDL
 * address and port name. callService converts Variant arguments to the stub method's parameter
 * types and wraps the result.
 */
package wfr.rules;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.axis.client.Stub;
import org.apache.axis.wsdl.gen.NoopFactory;
import org.apache.axis.wsdl.symbolTable.ServiceEntry;
import org.apache.axis.wsdl.symbolTable.SymTabEntry;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.Namespaces;
import org.apache.axis.wsdl.toJava.Utils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.WebrunClassLoader;

public class WebServiceImporter {
  /**
   * Root of generated and compiled classes, taken from Functions.classFolder() when the importer
   * is built.
   */
  private String baseDir;
  /**
   * Cache of locator instances keyed by WSDL address concatenated with port name, so generation
   * and compilation happen once per pair for this importer.
   */
  private Map<String, Object> locators = null;

  public Variant callService(String wsdlurl,String operation,Variant... args) throws Exception {
    return callService(wsdlurl,null,operation,args);
  }

  /**
   * A null portName makes getStub use the first matching port found in the WSDL document.
   */
  public Variant callService(String wsdlurl,String portName,String operation,Variant... args) throws Exception {
    Stub stub = getStub(wsdlurl,portName);
    Method m;
    // The lookup ignores case and parameter count, so with overloads the first method returned by
    // getMethods wins.
    if ((m = findMethod(stub,operation,false,-1))==null) throw new WFRException(ExceptionMessage.ERROR_WEB_SERVICE_METHOD_FAILED,operation);
    if (args.length!=m.getParameterTypes().length) throw new WFRException(ExceptionMessage.ERROR_WEB_SERVICE_METHOD_WRONG_PARAMS_QUANTITY,m.getParameterTypes().length);
    Object[] xargs = new Object[args.length];
    // Each argument is converted to the declared type at the same position, so argument order must
    // follow the generated method's signature.
    for(int i=0;i<args.length;i++)
      xargs[i] = args[i].toObject(m.getParameterTypes()[i]);
    Variant ret = new Variant(m.invoke(stub,xargs));
    // A result text that begins and ends with the two fixed markers is treated as a failure
    // reported by the service.
    if (ret!=null &&
      ret.toString().startsWith(a.a("")) &&
      ret.toString().endsWith(a.a("")))
      throw new Exception(ret.toString().substring(10,ret.toString().length()-3));
    return ret;
  }

  /**
   * Returns absolute paths of the files in the directory whose names end with the given suffix, or
   * null when the directory does not exist.
   */
  private String[] getJavaFiles(String directory) {
    File dir;
    if ((dir = new File(directory)).exists()) {
      File[] list = dir.listFiles();
      Vector files = new Vector();
      for(File j : list)
        if (j.getName().endsWith("")) files.add(j.getAbsolutePath());
      String[] ret = new String[files.size()];
      files.toArray(ret);
      return ret;
    }
    return null;
  }

  /**
   * Finds an already compiled locator class for the service, which lets getStub skip regeneration;
   * returns the first match or null.
   */
  private String getClassName(String directory,String serviceName) {
    File dir;
    if ((dir = new File(directory)).exists()) {
      File[] list = dir.listFiles(new LocatorClassFilter(serviceName));
      if (list.length>0) return list[0].getName();
    }
    return null;
  }

  public WebServiceImporter() throws Exception {
    locators = new HashMap<String,Object>();
    baseDir = Functions.classFolder();
  }

  /**
   * Non-strict mode compares names ignoring case; a parameterCount of -1 accepts any arity.
   * Returns null when nothing matches.
   */
  private Method findMethod(Object obj,String methodName,boolean strict,int parameterCount) throws Exception {
    Method[] methods = obj.getClass().getMethods();
    for(Method m : methods)
      if (!strict) {
        if (m.getName().equalsIgnoreCase(methodName) &&
                ((m.getParameterTypes().length==parameterCount) ||
                    parameterCount==-1)) return m;
      } else {
        if (m.getName().equals(methodName) &&
                ((m.getParameterTypes().length==parameterCount) ||
                    parameterCount==-1)) return m;
      }
    return null;
  }

  private Stub getStub(String wsdlurl,String portName) throws Exception {
    Object locatorClass;
    // Without an explicit port the WSDL is fetched here once for the port name and again below for
    // parsing.
    if (portName==null) portName = findPortName(Functions.getDocument(wsdlurl));
    if ((locatorClass = locators.get(wsdlurl + portName))==null) {

      String useAddress = null;
      Document doc = Functions.getDocument(wsdlurl);
      useAddress = findPortLocation(doc,portName);

      String p = null;
      String n = null;

      // Scans every symbol table entry and keeps the shortest non-empty package name among service
      // entries, with that entry's local name as the service name.
      try {
        SymbolTable symbolTable =
            new SymbolTable(new NoopFactory().getBaseTypeMapping(), false, false, false);
        symbolTable.populate(wsdlurl,doc);

        Collection symList = symbolTable.getHashMap().values();
        Namespaces namespaces = new Namespaces(baseDir);
        for (Iterator it = symList.iterator(); it.hasNext();) {
          Vector v = (Vector)it.next();
          for (int i = 0; i < v.size(); ++i) {
            SymTabEntry entry = (SymTabEntry)v.get(i);

            String namespace = entry.getQName().getNamespaceURI();
            String packageName = Utils.makePackageName(namespace);
            String name = entry.getQName().getLocalPart();
            // Avoid a package name that clashes with an entry name
            if (name.equals(packageName) && packageName.equals(namespaces.getCreate(namespace))) {
                 packageName = packageName + a.a("");
                 namespaces.put(namespace, packageName);
            }


            if ((p==null || packageName.length()<p.length())
                && (packageName.length()>0)) {
              if (entry instanceof ServiceEntry) {
                p = packageName;
                n = name;
              }
            }
          }
        }
      } catch (Exception e) {
        // If the symbol table cannot be built, the service name comes from the document and a
        // fixed package prefix is used.
        n = findServiceName(doc);
        p = a.a("");
      }
      // Appending the absolute hash of the WSDL address keeps classes from different WSDL sources
      // in separate packages even when their namespaces match.
      p = p + String.valueOf(Math.abs(wsdlurl.hashCode()));
      p = p.replace(':','.');
      String path = baseDir + File.separatorChar + p.replace('.',File.separatorChar);
      // Second candidate location, beside the class folder, searched when the generated locator is
      // not under baseDir.
      String path1 = (new File(baseDir)).getParent() + File.separatorChar + a.a("") + File.separatorChar + p.replace('.',File.separatorChar);

      String package_name=null;
      // Generation and compilation run only when no compiled locator matching the service name
      // exists in the package directory.
      if ((package_name = getClassName(path,n))==null) {
        Emitter e = new Emitter();
        e.setVerbose(true);
        e.setOutputDir(baseDir);
        e.setPackageName(p);
        e.run(wsdlurl,doc);

        if ((package_name = getName(path,n))==null) {
          package_name = getName(path1,n);
        }

        if (package_name==null)
          throw new WFRException(ExceptionMessage.ERROR_WEB_SERVICE_FAILED);

        // The matched file name has its suffix removed so it can form the class name passed to the
        // compiler and the class loader.
        package_name = package_name.replace(a.a(""),"");
        String javaFiles[] = getJavaFiles(path + a.a(""));
        Functions.compileFile(javaFiles,package_name + a.a(""),null);
      } else
        package_name = package_name.replace(a.a(""),"");
      locatorClass = WebrunClassLoader.forName(p + a.a("") + package_name + a.a("")).newInstance();

      // When the WSDL declares an address for the port, it is set on the locator through a
      // two-string method taking port name and address.
      if (useAddress!=null) {
        Method m = locatorClass.getClass().getMethod(
            a.a(""),String.class,String.class);
        m.invoke(locatorClass,portName,useAddress);
      }
      locators.put(wsdlurl + portName,locatorClass);
    }

    // The port getter is a no-argument method named from a prefix plus the port name; if absent,
    // the reduced form of the port name is tried.
    Method getPortMethod = findMethod(locatorClass,a.a("")+portName,false,0);
    if (getPortMethod==null)
      getPortMethod = findMethod(locatorClass,a.a("")+Functions.reduceVariable(portName),false,0);
    Stub soapStub = (Stub)getPortMethod.invoke(locatorClass);
    return soapStub;
  }

  /**
   * Looks inside the first element with the service tag for the child whose name attribute equals
   * portName, then returns the attribute of its first matching address child; null when none is
   * found.
   */
  private String findPortLocation(Document doc,String portName) throws Exception {
    String useAddress = null;
    String address = null;
    if (doc.getDocumentElement().getElementsByTagName(a.a("")).getLength()>0) {
      NodeList nl = doc.getDocumentElement().getElementsByTagName(a.a(""))
          .item(0).getChildNodes();
      for(int j=0;j<nl.getLength();j++) {
        Node n = nl.item(j);
        if (n.getNodeName().equals(a.a("")) &&
            portName.equals(n.getAttributes().getNamedItem(a.a("")).getNodeValue())) {
          NodeList children = n.getChildNodes();
          for(int k=0;k<children.getLength();k++) {
            Node child = children.item(k);
            if (child.getNodeName().equalsIgnoreCase(a.a("")) &&
                child.getAttributes().getNamedItem(a.a(""))!=null) {
              address = child.getAttributes().getNamedItem(a.a("")).getNodeValue();
              useAddress = address;
              break;
            }
          }
          break;
        }
      }
    }

    return useAddress;
  }

  /**
   * Returns the name attribute of the first matching child under the first service element, or
   * null when there is no such element.
   */
  private String findPortName(Document doc) throws Exception {
    if (doc.getDocumentElement().getElementsByTagName(a.a("")).getLength()>0) {
      NodeList nl = doc.getDocumentElement().getElementsByTagName(a.a(""))
          .item(0).getChildNodes();
      for(int j=0;j<nl.getLength();j++)
        if (nl.item(j).getNodeName().equals(a.a("")))
          return nl.item(j).getAttributes().getNamedItem(a.a("")).getNodeValue();
    }
    return null;
  }

  private String findServiceName(Document doc) throws Exception {
    if (doc.getDocumentElement().getElementsByTagName(a.a("")).getLength()>0) {
      return doc.getDocumentElement().getElementsByTagName(a.a(""))
          .item(0).getAttributes().getNamedItem(a.a("")).getNodeValue();
    }
    return null;
  }

  private String getName(String directory,String serviceName) {
    File dir;
    if ((dir = new File(directory)).exists()) {
      File[] list = dir.listFiles(new LocatorFilter(serviceName));
      if (list.length>0) return list[0].getName();
    }
    return null;
  }

  /**
   * Sets a proxy server and calls a single operation with one string argument, printing the
   * returned Variant.
   */
  public static void main(String[] args) throws Exception {

    System.out.println(a.a(""));
    Functions.setProxyServer(a.a(""),a.a(""),a.a(""),a.a(""));

    WebServiceImporter client = new WebServiceImporter();

    Variant[] params = new Variant[3];
    params[0] = new Variant(a.a(""));
    params[1] = new Variant(1L);
    params[2] = new Variant(false);

    Variant[] params2 = new Variant[5];
    params2[0] = new Variant(a.a(""));
    params2[1] = new Variant(a.a(""));
    params2[2] = new Variant("");
    params2[3] = new Variant(a.a(""));
    params2[4] = new Variant(new String[]{a.a("")});

    System.out.println(client.callService(a.a(""),
      a.a(""), a.a(""), new Variant(a.a(""))));
  }

  /**
   * Matches generated source files whose lower-cased name ends with the service name plus one of
   * two suffixes; a null service name matches on the suffix alone.
   */
  public class LocatorFilter implements FilenameFilter {
    private String serviceName;
    public LocatorFilter(String serviceName) {
      if (serviceName==null) this.serviceName = "";
      else
        this.serviceName = serviceName.toLowerCase();
    }
    @Override
    public boolean accept(File dir, String name) {
      if (name==null) return false;
      name = name.toLowerCase();
      if (name.endsWith(serviceName + a.a("")) ||
          name.endsWith(serviceName + a.a(""))) return true;
      return false;
    }
  }

  /**
   * Same case-insensitive suffix matching as LocatorFilter, with the suffixes used by getClassName
   * to detect already compiled locators.
   */
  public class LocatorClassFilter implements FilenameFilter {
    private String serviceName;

    public LocatorClassFilter(String serviceName) {
      if (serviceName==null) this.serviceName = "";
      else
        this.serviceName = serviceName.toLowerCase();
    }

    @Override
    public boolean accept(File dir, String name) {
      if (name==null) return false;
      name = name.toLowerCase();
      if (name.endsWith(serviceName + a.a("")) ||
          name.endsWith(serviceName + a.a(""))) return true;
      return false;
    }
  }
}
