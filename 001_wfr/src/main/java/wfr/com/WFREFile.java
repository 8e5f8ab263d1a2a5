/*
 * Loads a connection-description file from disk or from Base64 text, reverses a repeating-key XOR
 * on its bytes, parses the result as XML and reads the code, database type, instance and
 * parameters from the attributes of one nested element. Every loading path ends in
 * process(Document), which records that element in pe, may reload from the deploy directory
 * through checkDeployment, and then loads sibling files from a subfolder into connections. Saving
 * runs the other way: the parameters and fields are written back onto pe, the document is
 * serialized, and the same XOR is applied before writing. pe must be set, either by loading or by
 * the building constructor, before any save. A static properties table, kept on disk and keyed by
 * absolute path and file signature, records which system archives have already been extracted.
 */
package wfr.com;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.Base64Encoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;
import wfr.sys.WFRLoader;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.WFRConfig;

public class WFREFile implements Cloneable, Serializable {
	private static Logger logger = Logger.getLogger(WFREFile.class);
	private static final long serialVersionUID = -5422926062074541104L;
	/**
	 * Stays "" until content is processed. It holds the MD5 of the still-encoded input bytes, so
	 * it can be compared with caculateMemoryMD5, which hashes encoded bytes too.
	 */
	private String md5 = "";
	/**
	 * This is the file name with a pattern stripped. It is the key under which a file sits in a
	 * parent's connections, and it also names the subfolder and the system archive that are looked
	 * up.
	 */
	private String name;
	private String code;
	private String dbtype;
	private String file;
	/**
	 * The constructors store this with a trailing separator. getLocalFile and save join folder and
	 * file with no separator between them, so a value passed to setFolder must end with one.
	 */
	private String folder;

	private boolean ADO;
	private Document doc;
	private String instance = "";
	private Map<String, String> params;
	/**
	 * This is the element whose attributes hold the code, database type, instance and parameters.
	 * process(Document) and the building constructor assign it, and every save rewrites its
	 * attributes.
	 */
	private Element pe;
	/**
	 * These are child files loaded from the subfolder, keyed by their names. connectionsName keeps
	 * the same names in sorted order.
	 */
	private Map<String, WFREFile> connections = new HashMap<String, WFREFile>();
	private List<String> connectionsName = new ArrayList<String>();

	/*
	 * FILES
	 */
	public String getFile() {
		return file;
	}

	/**
	 * Only the location and name change here; the loaded content stays as it is until the next
	 * save or process.
	 */
	public void setFile(File file) {
		this.name = file.getName().replaceAll(a.a(""), "");
		this.file = file.getName();
		this.folder = file.getParentFile().getPath() + File.separatorChar;
	}

	public File getLocalFile() {
		return new File(folder + file);
	}

	public String saveOtherCopy(File file) throws Exception {
		// Writes the encoded bytes to another path. file, folder and the loaded content are left
		// pointing at the current location.
		byte[] bytes = saveInMemory();
		Functions.saveBytesToFile(bytes, file.getAbsolutePath());
		return file.getAbsolutePath();
	}

	public String save() throws Exception {
		Functions.saveBytesToFile(saveInMemory(), folder + file);
		// Reading back what was just written refreshes md5, wfre64, params and connections.
		// Because saveInMemory cleared deploymentChecked, the reload may also move file and folder
		// to a deployed copy.
		process(folder + file);
		return folder + file;
	}

	public String saveAs(File file) throws Exception {
		// After this call, later save() calls write to the new location.
		setFile(file);
		return save();
	}

	public String saveAs(String folder, String file) throws Exception {
		setFolder(folder);
		setFile(file);
		return save();
	}

	public void saveNewWFREFile(String folder, String file) throws Exception {
		setFolder(folder);
		setFile(file);
		// The document is serialized as it stands, without copying params and the fields into pe
		// first, and the result is not reloaded.
		byte[] out = fileDecrypt(documentToString().getBytes(""));
		Functions.saveBytesToFile(out, folder + a.a("") + file);
	}

	public void remove() throws Exception {
		// The result of delete is ignored, and the in-memory state is kept.
		new File(getFolder(), getFile()).delete();
	}

	private byte[] saveInMemory() throws Exception {
		// This reset makes the reload that save() performs check the deployment location again.
		deploymentChecked = false;
		String newParams = "";
		// Each entry becomes its key, then its value, then CRLF, in the map's iteration order. Two
		// entries give two CRLF-terminated lines.
		Object[] ps = params.keySet().toArray();
		for (int i = 0; i < ps.length; i++) {
			newParams = newParams + ps[i] + "" + params.get(ps[i]) + "\r\n";
		}
		pe.setAttribute(a.a(""), newParams);
		// getRealCode supplies only the first three characters, so the instance suffix that
		// process(Document) appended to code is not stored.
		pe.setAttribute(a.a(""), getRealCode());
		pe.setAttribute(a.a(""), dbtype);
		pe.setAttribute(a.a(""), instance);
		String text = documentToString();
		byte[] bytes = text.getBytes("");
		// XOR with the same key is its own inverse, so the function that decodes on load also
		// encodes for writing.
		byte[] out = fileDecrypt(bytes);
		return out;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies field references. params and both connection collections are then
		// replaced with new containers, so edits to them on the copy leave the original alone. doc
		// and pe stay shared, however, and so do the WFREFile values inside connections.
		WFREFile file = (WFREFile) super.clone();
		// The copy's parameters are case-insensitive whatever map the original used. Keys that
		// differ only in case collapse into one entry, and the later key in iteration order wins.
		file.params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (String key : params.keySet()) {
			file.params.put(key, params.get(key));
		}
		file.connections = new HashMap<String, WFREFile>();
		for (String key : connections.keySet()) {
			file.connections.put(key, connections.get(key));
		}
		file.connectionsName = new ArrayList<String>();
		for (String key : connectionsName) {
			file.connectionsName.add(key);
		}
		return file;
	}

	public void setFile(String file) {
		this.name = (file.replaceAll(a.a(""), ""));
		this.file = file;
	}

	/*
	 * LOAD
	 */
	public WFREFile(String folder, String fileName) throws Exception {
		this.name = fileName.replaceAll(a.a(""), "");
		this.file = fileName;
		this.folder = folder;
		process(this.folder + file);
	}

	public WFREFile(File file) throws Exception {
		this.name = file.getName().replaceAll(a.a(""), "");
		this.file = file.getName();
		this.folder = file.getParent() + File.separatorChar;
		process(this.folder + this.file);
	}

	/**
	 * Builds from Base64 text of the encoded bytes. name, file and folder are left empty because
	 * no location is known.
	 */
	public WFREFile(StringBuilder base64) throws Exception {
		this.name = "";
		this.file = "";
		this.folder = "";
		process(base64, true);
	}

	/**
	 * md5 is taken over the encoded bytes read from disk, while wfre64 holds Base64 of the decoded
	 * XML bytes. A parse failure is reported as a corrupted-file WFRException naming the file; any
	 * other exception passes through unchanged.
	 */
	private void process(String file) throws Exception {
		byte[] bytes = Functions.getBytesFromFile(file);
		byte[] out = fileDecrypt(bytes);
		this.md5 = Functions.MD5AsString(bytes);
		this.wfre64 = Base64Encoder.encode(out);
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		domFactory.setExpandEntityReferences(false);
		DocumentBuilder builder = domFactory.newDocumentBuilder();

		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(out);
			Document doc = builder.parse(bais);
			process(doc);
		} catch (SAXException e) {
			throw new WFRException(ExceptionMessage.ERROR_CORRUPTED_FILE, getFile());
		} finally {
			if (bais != null) {
				bais.close();
			}
		}
	}

	/**
	 * This is set here and in updateAsSubconnection. process(StringBuilder, boolean) leaves it
	 * unchanged.
	 */
	private String wfre64;

	public String getBase64WFRE() {
		return wfre64;
	}

	/**
	 * Hashes exactly the bytes a save would write. As a side effect it writes params into pe and
	 * clears deploymentChecked.
	 */
	public String caculateMemoryMD5() throws Exception {
		return Functions.MD5AsString(saveInMemory());
	}

	public String getMD5() {
		return md5;
	}

	/**
	 * With fromBase64 false, the text is treated as already-encoded bytes in the platform charset.
	 * Unlike the file path, a SAXException here is not converted into a WFRException.
	 */
	private void process(StringBuilder base64, boolean fromBase64) throws Exception {
		byte[] input;
		if (fromBase64) {
			input = Base64Decoder.decodeToBytes(base64.toString());
		} else {
			input = base64.toString().getBytes();
		}
		this.md5 = Functions.MD5AsString(input);

		byte[] out = fileDecrypt(input);

		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		domFactory.setExpandEntityReferences(false);
		DocumentBuilder builder = domFactory.newDocumentBuilder();

		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(out);
			Document doc = builder.parse(bais);
			process(doc);
		} finally {
			if (bais != null) {
				bais.close();
			}
		}
	}

	/**
	 * Starts false and is cleared by saveInMemory and updateAsSubconnection. It stops the reload
	 * done in checkDeployment from checking again when its nested process(Document) runs.
	 */
	private boolean deploymentChecked;

	/**
	 * When a named parameter is non-empty and a file with that name exists under the deploy
	 * directory, the object is moved to that file and its content is reloaded from there. The flag
	 * is set before the reload, so the nested call makes no further check.
	 */
	private void checkDeployment() throws Exception {
		if (!deploymentChecked) {
			deploymentChecked = true;
			File f;
			if (getParameter(a.a("")).length() > 0
					&& (f = new File(WFRConfig.deployDir() + a.a("") + getParameter(a.a("")))).exists()) {
				this.file = f.getName();
				this.folder = f.getParent() + File.separatorChar;
				process(f.getAbsolutePath());
			}
		}
	}

	/**
	 * Each input byte is XORed with the next key byte, and the key wraps around at its end. With a
	 * key of 3 bytes and an input of 7 bytes, the key indexes used are 0,1,2,0,1,2,0. The output
	 * has the input's length, and an empty input gives an empty array.
	 */
	private static byte[] fileDecrypt(byte[] array) throws Exception {
		byte[] pwd = a.a("").getBytes();
		// Set work buffer same size as input.
		byte[] outBuf = new byte[array.length];
		// internal counter for password character array.
		int pwd_cnt = 0;
		// length of password.
		int pwd_len = pwd.length;
		// encrypt each character obtained from file by xoring with each
		// character in the password.
		for (int i = 0; i < array.length; i++) {
			// if end of password is reached, start again at beginning.
			if (pwd_cnt >= pwd_len) {
				pwd_cnt = 0;
			}
			// xor the file byte with a byte in the password
			outBuf[i] = (byte) (array[i] ^ pwd[pwd_cnt]);
			pwd_cnt++;
		}
		return outBuf;
	}

	/*
	 * PROCESS
	 */
	private void process(Document doc) throws Exception {
		// The code starts at the root, takes the first matching descendant, and from that takes
		// its first matching descendant; the result becomes pe.
		this.doc = doc;
		Element element = doc.getDocumentElement();
		element = (Element) element.getElementsByTagName(a.a("")).item(0);
		element = (Element) element.getElementsByTagName(a.a("")).item(0);
		pe = element;
		// instance is replaced only when the attribute is non-blank. Otherwise it keeps its
		// earlier value, which starts as "".
		if (pe.getAttribute(a.a("")) != null && pe.getAttribute(a.a("")).trim().length() > 0) {
			instance = pe.getAttribute(a.a("")).trim();
		}
		// Only the first three characters of the attribute are kept, so it must have at least
		// three. When instance is set, a separator and the reduced instance are appended, and
		// getRealCode later cuts the result back to three characters.
		code = pe.getAttribute(a.a("")).substring(0, 3);
		if (instance.length() > 0) {
			code = code + a.a("") + RulesFunctions.reduceVariable(instance, true);
		}
		dbtype = pe.getAttribute(a.a(""));
		String parameters = pe.getAttribute(a.a(""));
		// For every database type except one, a pattern in the parameter string is turned into
		// newlines, so the split on "\n" below sees one entry per line.
		if (!dbtype.equals(a.a(""))) {
			parameters = parameters.replaceAll(a.a(""), "\n");
		}
		params = Functions.stringToMap(parameters, "\n", "");
		// processConnections runs after checkDeployment, so it reads the subfolder of the folder
		// currently in use. When a redirect happened, it runs once inside the nested reload and
		// then again here.
		checkDeployment();
		processConnections();
	}

	public boolean isADO() {
		return ADO;
	}

	public void setADO(boolean aDO) {
		ADO = aDO;
	}

	public String getADODBType() {
		// When the ADO flag is set, this returns a fixed value in place of dbtype.
		// updateAsSubconnection stores this value, while saveInMemory stores dbtype.
		return isADO() ? a.a("") : dbtype;
	}

	/**
	 * Returns the live map, so any change to it reaches pe on the next save.
	 */
	public Map<String, String> getParameters() {
		return this.params;
	}

	/**
	 * A missing key gives "" rather than null.
	 */
	public String getParameter(String p) {
		String out = "";
		if (params.containsKey(p)) {
			out = params.get(p);
		}
		return out;
	}

	public boolean hasParameter(String p) {
		return params.containsKey(p);
	}

	public void setParameter(String key, String value) {
		params.put(key, value);
	}

	public void removeParameter(String key) {
		if (key != null) {
			params.remove(key);
		}
	}

	public Object[] getKeys() {
		return params.keySet().toArray();
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * code must have at least three characters.
	 */
	public String getRealCode() {
		return code.substring(0, 3);
	}

	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		// A null argument is ignored and the current instance is kept.
		if (instance != null) {
			this.instance = instance;
		}
	}

	public String getDBType() {
		return dbtype;
	}

	public void setDBType(String dbtype) {
		this.dbtype = dbtype;
	}

	/**
	 * Each comparison looks up, by reflection, the no-argument method named from the concatenation
	 * shown with field capitalised and trimmed, then calls it on both objects. Null objects and
	 * null values sort first. String return types compare ignoring case, other Comparable values
	 * use their natural order, and anything else counts as equal. A failed lookup surfaces as a
	 * RuntimeException during sorting, not when the comparator is created.
	 */
	public static Comparator<WFREFile> getComparator(String field) {
		return new Comparator<WFREFile>() {
			@Override
			public int compare(WFREFile o1, WFREFile o2) {
				if (o1 == null && o2 == null) {
					return 0;
				} else if (o1 == null) {
					return -1;
				} else if (o2 == null) {
					return 1;
				}
				Object value1 = null;
				Object value2 = null;
				Method m = null;
				try {
					m = WFREFile.class.getMethod(a.a("") + Functions.firstToUpper(field).trim(), (Class[]) null);
					value1 = m.invoke(o1, (Object[]) null);
					value2 = m.invoke(o2, (Object[]) null);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}

				if (value1 == null && value2 == null) {
					return 0;
				} else if (value1 == null) {
					return -1;
				} else if (value2 == null) {
					return 1;
				} else if (String.class.isAssignableFrom(m.getReturnType())) {
					return value1.toString().compareToIgnoreCase(value2.toString());
				} else {
					if (Comparable.class.isInstance(value1)) {
						return Comparable.class.cast(value1).compareTo(value2);
					}
					return 0;
				}
			}
		};
	}

	/**
	 * Serializes the whole document, using an OutputFormat taken from the document itself.
	 */
	private String documentToString() throws Exception {
		OutputFormat format = new OutputFormat(doc);
		StringWriter stringOut = new StringWriter();
		XMLSerializer serial = new XMLSerializer(stringOut, format);
		serial.serialize(doc);
		return stringOut.toString();
	}

	/**
	 * Builds a new document in memory from the system code and the connection properties, without
	 * reading any file. name, file and folder stay null, md5 stays "", and connections stay empty.
	 * The port is stored only when it is non-empty. pe ends up on the new connection element, so
	 * saveAs(folder, file) can write the result.
	 */
	public WFREFile(WFRSystem system, DBConnection.DBConnectionProperties props) throws Exception {
		this.code = system.getRealCode();
		this.dbtype = props.drivername;
		this.params = new HashMap<String, String>(5);
		this.params.put(a.a(""), props.fullHostname);
		this.params.put(a.a(""), props.database);
		this.params.put(a.a(""), props.user);
		this.params.put(a.a(""), props.password);
		if (props.port.length() > 0) {
			this.params.put(a.a(""), props.port);
		}
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		Document xmlDoc = builder.newDocument();
		this.doc = xmlDoc;
		Element fileElement = xmlDoc.createElement(a.a(""));
		fileElement.setAttribute(a.a(""), a.a(""));
		xmlDoc.appendChild(fileElement);
		Element he = xmlDoc.createElement(a.a(""));
		fileElement.appendChild(he);
		Element child = xmlDoc.createElement(a.a(""));
		he.appendChild(child);
		Element item = xmlDoc.createElement(a.a(""));
		item.setAttribute(a.a(""), a.a(""));
		item.setAttribute(a.a(""), a.a(""));
		item.setAttribute(a.a(""), "");
		item.setAttribute(a.a(""), a.a(""));
		child.appendChild(item);
		item = xmlDoc.createElement(a.a(""));
		item.setAttribute(a.a(""), a.a(""));
		item.setAttribute(a.a(""), a.a(""));
		item.setAttribute(a.a(""), "");
		item.setAttribute(a.a(""), a.a(""));
		child.appendChild(item);
		item = xmlDoc.createElement(a.a(""));
		item.setAttribute(a.a(""), a.a(""));
		item.setAttribute(a.a(""), a.a(""));
		item.setAttribute(a.a(""), "");
		item.setAttribute(a.a(""), a.a(""));
		item.setAttribute(a.a(""), a.a(""));
		child.appendChild(item);
		item = xmlDoc.createElement(a.a(""));
		item.setAttribute(a.a(""), a.a(""));
		item.setAttribute(a.a(""), a.a(""));
		item.setAttribute(a.a(""), a.a(""));
		child.appendChild(item);
		he.appendChild(xmlDoc.createElement(""));

		Element conn = xmlDoc.createElement(a.a(""));
		fileElement.appendChild(conn);
		Element conChild = xmlDoc.createElement(a.a(""));
		conChild.setAttribute(a.a(""), system.getRealCode());
		conChild.setAttribute(a.a(""), props.drivername);
		// This attribute holds params at build time; saveInMemory overwrites it on every save.
		conChild.setAttribute(a.a(""), Functions.mapToString(params, "", a.a("")));
		conChild.setAttribute(a.a(""), "");
		conn.appendChild(conChild);
		pe = conChild;
	}

	/*
	 * CONNECTIONS
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getJsName() {
		return Functions.stringToJs(name);
	}

	/**
	 * The connections are cleared and rebuilt on every call. Each matching file in the subfolder
	 * is loaded as a full WFREFile, which runs this same method for its own subfolder. If two
	 * files share a name, the map keeps the later one, but the list holds the name twice. A
	 * missing subfolder leaves both collections empty.
	 */
	public synchronized void processConnections() throws Exception {
		connections.clear();
		connectionsName.clear();
		File polder = new File(folder + getName() + File.separatorChar + a.a("") + File.separatorChar);
		File[] files = polder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file != null && file.isFile() && Functions.extensionIS(file, a.a(""))) {
					WFREFile con = new WFREFile(file);
					connections.put(con.getName(), con);
					connectionsName.add(con.getName());
					Collections.sort(connectionsName);
				}
			}
		}
	}

	/**
	 * Returns the live map, which the next processConnections call clears.
	 */
	public Map<String, WFREFile> getConnections() {
		return connections;
	}

	public List<String> getConnectionsName() {
		return connectionsName;
	}

	/**
	 * Writes the fields onto pe as saveInMemory does, but stores getADODBType. It then reparses
	 * the encoded bytes from memory instead of from disk, so wfre64 here holds encoded bytes,
	 * whereas a disk load stores decoded bytes. Nothing is written to a file; the result is handed
	 * to the system looked up by sc.
	 */
	public void updateAsSubconnection(Integer id, String sc, Boolean multi) throws Exception {
		deploymentChecked = false;
		String newParams = "";
		Object[] ps = params.keySet().toArray();
		for (int i = 0; i < ps.length; i++) {
			newParams = newParams + ps[i] + "" + params.get(ps[i]) + "\r\n";
		}
		pe.setAttribute(a.a(""), newParams);
		pe.setAttribute(a.a(""), getRealCode());
		pe.setAttribute(a.a(""), getADODBType());
		pe.setAttribute(a.a(""), instance);
		String text = documentToString();
		byte[] bytes = text.getBytes("");
		byte[] out = fileDecrypt(bytes);
		this.md5 = Functions.MD5AsString(out);
		this.wfre64 = Base64Encoder.encode(out);
		// This reparse recomputes md5 from the same bytes and runs checkDeployment and
		// processConnections again.
		process(new StringBuilder(this.wfre64), true);
		WFRLoader.getSystem(sc).updateSubconection(id, sc, this, multi);
	}

	/**
	 * Works the same as the overload above, except that the system is passed in directly and its
	 * own code is sent with the update.
	 */
	public void updateAsSubconnection(Integer id, WFRSystem system, Boolean multi) throws Exception {
		deploymentChecked = false;
		String newParams = "";
		Object[] ps = params.keySet().toArray();
		for (int i = 0; i < ps.length; i++) {
			newParams = newParams + ps[i] + "" + params.get(ps[i]) + "\r\n";
		}
		pe.setAttribute(a.a(""), newParams);
		pe.setAttribute(a.a(""), getRealCode());
		pe.setAttribute(a.a(""), getADODBType());
		pe.setAttribute(a.a(""), instance);
		String text = documentToString();
		byte[] bytes = text.getBytes("");
		byte[] out = fileDecrypt(bytes);
		this.md5 = Functions.MD5AsString(out);
		this.wfre64 = Base64Encoder.encode(out);
		process(new StringBuilder(this.wfre64), true);
		system.updateSubconection(id, system.getCode(), this, multi);
	}

	/**
	 * This table maps an archive's absolute path to its signature. It is shared by all instances,
	 * read and written only inside static synchronized methods, and loaded at most once.
	 */
	private static Properties processedFiles = new Properties();
	private static boolean processedFilesLoaded = false;

	/**
	 * Returns true only when the stored signature equals the current one, ignoring case. A path
	 * with no stored entry gives false. If the signature cannot be computed, the fallback value is
	 * compared instead.
	 */
	private static synchronized boolean isProcessed(File file) {
		String str = processedFiles.getProperty(file.getAbsolutePath());
		String sig = a.a("");
		try {
			sig = Functions.getSignatureFromFile(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sig.equalsIgnoreCase(str);
	}

	/**
	 * The loaded flag is set even when loading fails, so a failed load is never retried and the
	 * table starts out empty.
	 */
	private static synchronized void loadProcessedFiles() {
		if (!processedFilesLoaded) {
			try {
				File f;
				if ((f = new File(WFRConfig.dir() + a.a(""))).exists()) {
					FileInputStream fis = new FileInputStream(f);
					try {
						processedFiles.load(fis);
					} finally {
						fis.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			processedFilesLoaded = true;
		}
	}

	/**
	 * Records the signature and rewrites the whole properties file. Errors are printed rather than
	 * thrown, so if the write fails, the archive is extracted again on a later run.
	 */
	private static synchronized void addProcessed(File file) {
		try {
			processedFiles.put(file.getAbsolutePath(), Functions.getSignatureFromFile(file));
			File f = new File(WFRConfig.dir() + a.a(""));
			FileOutputStream fos = new FileOutputStream(f);
			try {
				processedFiles.store(fos, "");
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Entries whose names start with a given prefix are skipped. An entry that resolves outside
	 * destDir stops the extraction with an exception before anything is written for it, while
	 * files already extracted stay in place.
	 */
	private void extractJar(File jarFile, File destDir) throws Exception {
		JarFile jar = new JarFile(jarFile);
		Enumeration enumEntries = jar.entries();
		while (enumEntries.hasMoreElements()) {
			JarEntry file = (JarEntry) enumEntries.nextElement();
			if (file.getName().startsWith(a.a(""))) {
				continue;
			}
			String fileOrFolderPath = file.getName();

			File f = new File(destDir.getAbsoluteFile() + String.valueOf(File.separatorChar) + fileOrFolderPath);
			if (!Functions.isInsideFolder(f, destDir)) {
				throw new WFRException(ExceptionMessage.INFO_FILE_IN_DIRECTORY_NOT_PERMITTED);
			}

			// Need to recreate all subfolders..
			f.getParentFile().mkdirs();
			if (file.isDirectory()) {
				f.mkdirs();
				continue;
			}
			InputStream is = null;
			OutputStream os = null;
			try {
				is = new BufferedInputStream(jar.getInputStream(file));
				os = new BufferedOutputStream(new FileOutputStream(f));

				byte[] buffer = new byte[2048];
				// Copies in 2048-byte chunks until read returns 0 or -1.
				for (int nBytesRead; (nBytesRead = is.read(buffer)) > 0;) {
					os.write(buffer, 0, nBytesRead);
				}
				os.flush();
			} finally {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			}

		}
	}

	/**
	 * Runs only when name is non-empty, and the platform decides which archive extension is looked
	 * for. The archive is extracted first, and only when its signature differs from the recorded
	 * one. After that, the folder of the same name and one more folder are copied into the config
	 * directory.
	 */
	public void extractSystem() throws Exception {
		loadProcessedFiles();
		if (this.name != null && this.name.length() > 0) {
			File jar;
			if ((jar = new File(
					WFRConfig.systemsDir() + File.separatorChar + this.name + (Functions.isDotNetPlatform() ? a.a("") : a.a("")))
					).exists()) {
				logger.debug(a.a("") + jar.getAbsolutePath() + a.a(""));
				if (!isProcessed(jar)) {
					logger.debug(a.a("") + jar.getAbsolutePath() + a.a(""));
					extractJar(jar, new File(WFRConfig.dir()));
					// The archive is recorded only after extraction succeeds, so an archive that
					// failed to extract is tried again on the next call.
					addProcessed(jar);
				}
			}
			File dir;
			if ((dir = new File(WFRConfig.systemsDir() + File.separatorChar + this.name)).exists()) {
				logger.debug(a.a("") + dir.getAbsolutePath() + a.a(""));
				Functions.copyIfNotExistsFolderTo(dir, new File(WFRConfig.dir()), false);
			}
			if ((dir = new File(WFRConfig.systemsDir() + File.separatorChar + a.a("")))
					.exists()) {
				logger.debug(a.a("") + dir.getAbsolutePath() + a.a(""));
				Functions.copyIfNotExistsFolderTo(dir, new File(WFRConfig.dir()), false);
			}
		}
	}

}
