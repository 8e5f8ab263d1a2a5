/*
 * Turns a WSDL location into a callable web service client and invokes one of its operations by
 * name. callService asks getStub for a stub; getStub reads the WSDL with readInTheWSDLFile and
 * looks for a stub class already in the class folders. If none is found, it runs Axis2 code
 * generation, compiles the generated sources and loads the class. The loaded class is cached per
 * location and port in the stubs map, so only the first call for a pair pays for generation. The
 * target method is then found by reflection, and Variant arguments are converted to its parameter
 * types before it is invoked.
 */
package wfr.rules;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.apache.axis2.client.Stub;
import org.apache.axis2.description.WSDL11ToAllAxisServicesBuilder;
import org.apache.axis2.description.WSDL11ToAxisServiceBuilder;
import org.apache.axis2.description.WSDL20ToAllAxisServicesBuilder;
import org.apache.axis2.description.WSDL20ToAxisServiceBuilder;
import org.apache.axis2.util.URLProcessor;
import org.apache.axis2.wsdl.codegen.CodeGenConfiguration;
import org.apache.axis2.wsdl.codegen.CodeGenerationEngine;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.WebrunClassLoader;

@SuppressWarnings({"rawtypes", "unchecked"})
public class WebServiceImporter2 {

	// Root folder that Functions.classFolder() returns; generated package paths and the code
	// generation output folder are built from it.
	private String baseDir;
	// Cache of loaded stub classes for this instance, keyed by location and port concatenated. A
	// null port takes part in the key as the text "null".
	private java.util.Map<String, Class<Stub>> stubs = new java.util.HashMap<String, Class<Stub>>();

	public WebServiceImporter2() throws Exception {
		baseDir = Functions.classFolder();
	}

	// Returns the first public method, in getMethods order, whose name matches and whose parameter
	// count equals parametersQuantity. A count of -1 accepts any arity, and the method returns
	// null when nothing matches. Because getMethods has no guaranteed order, overloads with the
	// same name and the -1 wildcard may resolve to any of them.
	private Method findMethod(Object stub, String methodName, boolean isCaseSensitive, int parametersQuantity) throws Exception {
		Method methods[] = stub.getClass().getMethods();
		for (Method m : methods)
			if (!isCaseSensitive)
				if ( m.getName().equalsIgnoreCase(methodName) )
					if ( m.getParameterTypes().length == parametersQuantity || parametersQuantity == -1 )
						return m;
					else;
				else;
			else
				if (m.getName().equals(methodName))
					if ( m.getParameterTypes().length == parametersQuantity || parametersQuantity == -1 )
						return m;
					else;
				else;

		return null;
	}


	// Returns the name of the first file in path accepted by StubFilter. It returns null when the
	// folder is missing or nothing matches, and getStub treats that null as a generation failure.
	private String getName(String path, String wsdlLocation) {
		File file = new File(path);
		if (file.exists()) {
			File stubs[] = file.listFiles(new StubFilter(wsdlLocation));
			if (stubs.length > 0)
				return stubs[0].getName();
		}
		return null;
	}


	// Collects absolute paths of the folder entries that pass the name check, for the compiler. It
	// returns null when the folder does not exist.
	private String[] getJavaFiles(String path) {
		File file = new File(path);
		if (file.exists()) {
			File[] files = file.listFiles();
			java.util.Vector<String> res = new java.util.Vector<String>();
			for (File f : files)
				if (f.getName().endsWith(""))
					res.add(f.getAbsolutePath());
			String res1[] = new String[res.size()];
			res.toArray(res1);
			return res1;
		}

		return null;
	}

	// For a local file, the base URI is its canonical parent folder. Otherwise the location is cut
	// at its last separator mark and the mark is appended again when absent, so relative imports
	// in the WSDL resolve beside it.
	private static String getBaseURI(String wsdlURI) throws Exception {
		File file = new File(wsdlURI);
		if (file.exists())
			return file.getCanonicalFile().getParentFile().toURI().toString();
		else {
			String basePath = wsdlURI.substring(0,
					wsdlURI.lastIndexOf(a.a("")));
			basePath += basePath.endsWith(a.a("")) ? ""
					: a.a("");
			return basePath;
		}
	}

	// Accepts names that end, ignoring case, with the service name followed by a suffix; getName
	// uses it to find the generated stub.
	public class StubFilter implements FilenameFilter {
		private String serviceName;

		public StubFilter(String name) {
			serviceName = name == null ? "" : name.toLowerCase();
		}

		@Override
		public boolean accept(File file, String name) {
			if (name != null
					&& name.toLowerCase().endsWith(
							serviceName + a.a("")))
				return true;
			else
				return false;
		}
	}

	// Same matching rule with its own suffix; getClassName uses it to find a stub that is already
	// present before any code is generated.
	public class StubClassFilter implements FilenameFilter {
		private String serviceName;

		public StubClassFilter(String name) {
			serviceName = name == null ? "" : name.toLowerCase();
		}

		@Override
		public boolean accept(File file, String name) {
			if (name != null
					&& name.toLowerCase().endsWith(
							serviceName + a.a("")))
				return true;
			else
				return false;
		}
	}

	private String getClassName(String path, String wsdlLocation) {
		File file = new File(path);
		if (file.exists()) {
			File classes[] = file.listFiles(new StubClassFilter(wsdlLocation));
			if (classes.length > 0)
				return classes[0].getName();
		}
		return null;
	}

	// Each call returns a new stub instance; only the class is shared through the cache.
	private Stub getStub(String wsdlLocation, String port)
			throws Exception {

			Class stubClass = stubs.get(wsdlLocation + port);
			if (stubClass == null)
			{
					Definition def = readInTheWSDLFile(wsdlLocation);
					String wsdlServiceName = null;
					CodeGenConfiguration codeGenConfiguration;
					codeGenConfiguration = new CodeGenConfiguration(new java.util.HashMap());

					codeGenConfiguration.setWsdlDefinition(def);

					codeGenConfiguration.setPortName(port);
					// Chooses between the WSDL 2.0 and WSDL 1.1 builders by the version reported
					// by the configuration. With no service name and a databinding other than the
					// compared one, every service is populated; otherwise a single service is
					// populated.
					if (a.a(
							"").equals(codeGenConfiguration.getWSDLVersion())) {
						WSDL20ToAxisServiceBuilder service;
						if (codeGenConfiguration.getServiceName() == null
								&& !codeGenConfiguration.getDatabindingType().equals(a.a("")))
						{
							service = new WSDL20ToAllAxisServicesBuilder(wsdlLocation, codeGenConfiguration.getPortName());
							((WSDL20ToAllAxisServicesBuilder) service).setCodegen(true);
							((WSDL20ToAllAxisServicesBuilder) service).setAllPorts(codeGenConfiguration.isAllPorts());
							codeGenConfiguration.setAxisServices(((WSDL20ToAllAxisServicesBuilder) service).populateAllServices());
						}
						else
						{
							service = new WSDL20ToAxisServiceBuilder(wsdlLocation,
									codeGenConfiguration.getServiceName(),
									codeGenConfiguration.getPortName(),
									codeGenConfiguration.isAllPorts());
							service.setCodegen(true);
							codeGenConfiguration.addAxisService(service.populateService());
						}

						wsdlServiceName = service.getServiceName().getLocalPart();
					} else {
						// A definition with imports is read again from the location before it is
						// attached to the configuration.
						if (def.getImports() != null && def.getImports().size() > 0)
							codeGenConfiguration.setWsdlDefinition(readInTheWSDLFile(wsdlLocation));
						else
							codeGenConfiguration.setWsdlDefinition(def);
						WSDL11ToAxisServiceBuilder service;
						QName serviceQName = null;

						if (codeGenConfiguration.getServiceName() != null) {
							serviceQName = new QName(def.getTargetNamespace(), codeGenConfiguration.getServiceName());
						}

						if (serviceQName == null && !codeGenConfiguration.getDatabindingType().equals(a.a("")))
						{
							service = new WSDL11ToAllAxisServicesBuilder(def, codeGenConfiguration.getPortName());
							((WSDL11ToAllAxisServicesBuilder) service).setCodegen(true);
							((WSDL11ToAllAxisServicesBuilder) service).setAllPorts(codeGenConfiguration.isAllPorts());

							codeGenConfiguration.setAxisServices(((WSDL11ToAllAxisServicesBuilder) service).populateAllServices());
						}
						else
						{
							service = new WSDL11ToAxisServiceBuilder(def, serviceQName,
									codeGenConfiguration.getPortName(), codeGenConfiguration.isAllPorts());

							service.setCodegen(true);
							codeGenConfiguration.addAxisService(service.populateService());
						}

						wsdlServiceName = service.getServiceName().getLocalPart();
					}

					codeGenConfiguration.setBaseURI(getBaseURI(wsdlLocation));
					codeGenConfiguration.setAllPorts(true);

					String packageName = a.a("");

					String p1 = URLProcessor.makePackageName(codeGenConfiguration.getTargetNamespace());
					if (p1 != null)
						packageName = p1.toLowerCase();

					// Appending the absolute hash of the location keeps stubs from different WSDLs
					// that share a namespace in separate packages. For example, "com.acme" with
					// hash -42 becomes "com.acme42".
					packageName += Math.abs(wsdlLocation.concat(a.a("")).hashCode());

					String packagePath = baseDir + File.separatorChar + packageName.replace('.', File.separatorChar);
					String packagePath2 = new File(baseDir).getParent() + File.separatorChar + a.a("") + File.separatorChar + packageName.replace('.', File.separatorChar);



					String stubClassName = null;

					codeGenConfiguration.setPackageName(packageName);
					codeGenConfiguration.setOutputLocation(new File(new File(baseDir).getParent()));

					// Two places are checked for existing classes: the package under baseDir, then
					// the package under a sibling of baseDir. Generation runs only if both checks
					// miss.
					stubClassName = getClassName(packagePath, wsdlServiceName);
					if (stubClassName == null)
						stubClassName = getClassName(packagePath2, wsdlServiceName);

					String javaFiles[] = null;

					if (stubClassName == null)
					{
						CodeGenerationEngine codeGenerationEngine = new CodeGenerationEngine(codeGenConfiguration);
						codeGenerationEngine.generate();

						// Generated sources are searched for only in the sibling path, since the
						// output location is the parent of baseDir.
						stubClassName = getName(packagePath2, wsdlServiceName);
						if (stubClassName == null)
							throw new WFRException(ExceptionMessage.ERROR_WEB_SERVICE_FAILED);

						stubClassName = stubClassName.replace(a.a(""), "");
						javaFiles = getJavaFiles(packagePath2 + a.a(""));													// компилируем вебсервис
						Functions.compileFile(javaFiles, stubClassName + a.a(""), null, baseDir);
					}
					else
						stubClassName = stubClassName.replace(a.a(""), "");

					// The class is loaded through WebrunClassLoader so that freshly compiled
					// classes become visible; it is then cached so later calls skip every step
					// above.
					stubClass = WebrunClassLoader.forName(packageName + a.a("") + stubClassName + a.a(""));

					stubs.put(wsdlLocation + port, stubClass);
			}

		return (Stub) stubClass.newInstance();
	}

	// Creates a new factory and reader on every call, switches one reader feature on, and parses
	// the document at the location.
	public static Definition readInTheWSDLFile(String wsdlLocation) throws Exception {
		WSDLFactory factory = WSDLFactory.newInstance();
		WSDLReader reader = factory.newWSDLReader();

		reader.setFeature(a.a(
						""), true);
		Definition def = reader.readWSDL(wsdlLocation);

		return def;
	}

	// Manual harness: it sets a proxy, builds a WebServiceImporter and prints the result of one
	// service call.
	public static void main(String args[]) throws Exception {
		 System.out.println(a.a(""));
		 Functions.setProxyServer(a.a(""), a.a(""), a.a(""), a.a(""));
		 WebServiceImporter wsI=new WebServiceImporter();
		 Variant[] cr={new Variant(a.a("")),new Variant((long)1),new Variant(false)};
		 Variant[] cr1={new
		 Variant(a.a("")),new Variant(a.a("")),
		 new Variant(""),
		 new Variant(a.a("")),
		 new Variant(new String[]{a.a("")})};
		 System.out.println(wsI.callService(a.a(""),
		 a.a(""),a.a(""),new Variant(a.a(""))));
	}

	// Shortcut with no port name and zero timeouts; zero leaves the stub's timeout options
	// untouched.
	public Variant callService(String webServiceLocation, String methodName, Variant... parameters)
			throws Exception {
				return callService(webServiceLocation, null, methodName, 0, 0, parameters);
	}

	public Variant callService(String webServiceLocation, String portName, String methodName, int connectTimeOut, int readTimeOut,  Variant... parameters)
			throws Exception {
		Stub stub = null;

		// The stub is obtained before the method lookup, so a wrong method name still triggers
		// generation and compilation on the first call.
		stub = getStub(webServiceLocation, portName);
		Method method = findMethod(stub, methodName, false, -1);

		// Timeouts are given in seconds and stored in milliseconds, so 30 becomes 30000.
		if (connectTimeOut > 0)
			stub._getServiceClient().getOptions().setProperty(a.a(""), connectTimeOut * 1000);

		if (readTimeOut > 0)
			stub._getServiceClient().getOptions().setProperty(a.a(""), readTimeOut * 1000);


		if (method == null)
			throw new WFRException(ExceptionMessage.ERROR_WEB_SERVICE_METHOD_FAILED, methodName);
		else {
			// The argument count must equal the arity of the resolved method, because findMethod
			// was called with -1 and may return any overload.
			if (parameters.length != method.getParameterTypes().length)
				throw new WFRException(
						ExceptionMessage.ERROR_WEB_SERVICE_METHOD_WRONG_PARAMS_QUANTITY,
						method.getParameterTypes().length);

			Object[] params = new Object[parameters.length];
			for (int i = 0; i < parameters.length; i++)
				params[i] = parameters[i].toObject(method.getParameterTypes()[i]);

			// A result whose text starts and ends with the checked marks is turned into an
			// exception. Its message keeps the characters from index 10 up to three before the
			// end, so a 20-character text yields characters 10 to 16.
			Variant result = new Variant(method.invoke(stub, params));
			if (result != null
					&& result.toString().startsWith(a.a(""))
					&& result.toString().endsWith(a.a("")))
				throw new Exception (result.toString().substring(10, result.toString().length()-3));

			return result;
		}
	}
}
