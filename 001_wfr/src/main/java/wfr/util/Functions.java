/*
 * Static helpers shared by the web runtime: file and folder copying, temp-file naming, gzip, URL
 * fetching, XML and JSON conversion, JDBC parameter binding and file storage in a database table,
 * escaping for HTML, XML, JavaScript and SQL, date and number parsing, error output for pages, and
 * source compilation through the in-process javac. Shared state lives in static fields (OS name,
 * platform kind, folder paths, temp counter) that the accessor methods fill lazily on first call
 * and then reuse for the life of the class. The static initializer fills the content-type table
 * before any method can run. getDBFile and saveDBFile guard each normalized path with
 * StringSemaphore, acquiring before any disk or database work and releasing in finally. Most
 * public names are overload families in which the short forms supply defaults and delegate to one
 * full version, for example compileFile, stringToList, getInteractionErrorMessage and
 * showException.
 */
package wfr.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.tools.javac.Main;
import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import net.tanesha.recaptcha.ReCaptchaImpl;
import net.tanesha.recaptcha.ReCaptchaResponse;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.xerces.parsers.DOMParser;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.json.JSONObject;
import org.json.XML;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.xml.sax.InputSource;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRCompileException;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRReportException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.exceptions.WebrunException;
import wfr.rules.Variant;
import wfr.rules.WFRRuleType;
import wfr.sys.Criteria;
import wfr.sys.Data;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLAdminInterface;
import wfr.sys.HTMLInterface.HTMLElementFactory;
import wfr.sys.HTMLInterface.HTMLError;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.InnerPrintWriter;

public class Functions {
	
	/**
	 * Filled once by temporaryFolder() with the temp directory path minus any trailing separator;
	 * later calls return the cached text.
	 */
	private static String TEMP_FOLDER;
	/**
	 * Set lazily by rulesSourceFolder() from WFRConfig.dir(), or replaced at any time through
	 * setSourceFolder().
	 */
	private static String SOURCE_FOLDER;
	private static Logger logger = Logger.getLogger(Functions.class);
	/**
	 * Counter for generateTempFile names; -1 means unseeded, after which it holds a random start
	 * below 65536 and grows by one per generated name.
	 */
	private static int tmpCounter = -1;
	public static final String regexFinalCompositeValue = "";
	private static String SHARED_FOLDER;
	/**
	 * Value platform() caches in PLATFORM when the VM is not recognized as the .NET one.
	 */
	public static final int JAVA = 1;
	private static String SYSTEM_FOLDER;
	public static final int DOTNET = 2;
	/**
	 * First space-separated word of the OS name property, cached by so() and compared by
	 * isWindows(), isLinux() and drive().
	 */
	private static String SO;
	/**
	 * Cookie name shared by getWebrunSelectedSystemCookie and setWebrunSelectedSystemCookie, so
	 * both always address the same cookie.
	 */
	private static final String WEBRUN_SELECTED_SYSTEM_COOKIE = "";
	/**
	 * -1 until platform() runs; afterwards holds JAVA or DOTNET.
	 */
	private static int PLATFORM = -1;
	/**
	 * Root folder of compiled classes; filled by classFolder() on first use or overwritten by
	 * setClassFolder(), and read by compileFile, getJarsPath and drive().
	 */
	private static String CLASS_FOLDER;
	/**
	 * Extension-to-MIME table filled in the static block and read only by getContentType().
	 */
	private static HashMap<String, String> contentType = new HashMap<String, String>();	
	/**
	 * The four composite markers frame each key/value pair: createCompositeValue writes
	 * start+key+middle+value+final, and replaceCompositeValue searches for the same sequence, so
	 * all three places must agree.
	 */
	public static final String regexStartCompositeValue = "";
	private static String DRIVE;
	public static final String startCompositeValue = "";
	/**
	 * DOTALL lets a match span line breaks; handleUserErrorMessage reads group 1 and falls back to
	 * group 2, so the pattern has two alternative capture groups.
	 */
	public static final Pattern USER_ERROR_MESSAGE_PATTERN = Pattern.compile(a.a("\\|\\|(.+?)\\|\\||\\|(.+?)\\|"), Pattern.DOTALL);		
	public static final String finalCompositeValue = "";
	private static String USER_FOLDER;
	public static final String middleCompositeValue = "";
	static {
		// The first entry appends Settings.CHARSET to its MIME value, so that type is served with
		// the configured charset; the other entries are fixed pairs.
		contentType.put(a.a(""), a.a("") + Settings.CHARSET);
		contentType.put(a.a(""), a.a(""));
		contentType.put(a.a(""), a.a(""));
		contentType.put(a.a(""), a.a(""));
		contentType.put("png", a.a(""));
		contentType.put(a.a(""), "");
		contentType.put(a.a(""), "");
		contentType.put(a.a(""), a.a(""));
		contentType.put(a.a(""), a.a(""));
		contentType.put(a.a(""), a.a(""));

		acceptSSL();
	}
	
	/**
	 * True only for Float or Double instances with non-empty text; a String such as "1.5" or a
	 * BigDecimal returns false, and null returns false.
	 */
	public static boolean isDouble(Object value) {
		if (value != null && value.toString().length() != 0){
			if (value instanceof Float || value instanceof Double)
				return true;
			else 
				return false;
		} else
			return false;
	}
	
	/**
	 * Keeps the first occurrence of each element in its original order, comparing with equals();
	 * the contains() scan makes it quadratic in list size, and a null element is kept once.
	 */
	public static <E> List<E> extractDistinctList(List<E> list) {
		
		List<E> result = new ArrayList<E>(list.size());
		for (E element : list) {
			if (!result.contains(element))
				result.add(element);
		}
		return result;
		
	}
	
	public static List<String> stringToList(String value, String delimiter) {
		
		// Passes false for the upper-casing flag, so elements keep their case.
		return Functions.stringToList(value, delimiter, false);
		
	}
	
	public static void copyFolderTo(
		File source, 
		File target, 
		boolean mkdir
	) {
		// Plain copy: with the debug flag off every file is copied, overwriting what the target
		// holds.
		copyFolderTo(source, target, mkdir, false);
	}
	
	/**
	 * Copia uma pasta de maneira recursiva.
	 * 
	 * @param source
	 * @param target
	 * @param mkdir
	 * @param _debug
	 */
	public static void copyFolderTo(
		File source, 
		File target, 
		boolean mkdir, 
		boolean _debug
	) {
		
		// Does nothing unless source and target are both existing directories; any exception is
		// logged and swallowed, so a failure midway leaves a partial copy and the caller is not
		// told.
		try {
			
			if (source.isDirectory() && target.isDirectory()) {
				
				File dest = null;
				
				// With mkdir the copy lands in target/sourceName; without it the source's contents
				// merge straight into target.
				if (mkdir) {
					dest = new File(target.getAbsolutePath() + File.separatorChar + source.getName());
				} else {
					dest = target;
				}
				
				dest.mkdirs();
								
				File[] files = null;
				
				// listFiles() returns null on an I/O error or when the folder vanished, in which
				// case nothing is copied.
				if ((files = source.listFiles()) != null) {
					
					for (int i = 0; i < files.length; i++) {
						
						File file = null;
						
						if ((file = files[i]).isFile()) {
							
							File target1 = new File(dest.getAbsolutePath() + File.separatorChar + file.getName());
							
							boolean copia = true;
							
							// The debug flag is what turns on skipping: when the target exists,
							// the file is copied only if its size-and-timestamp signature differs
							// from the source's, and copyFileTo preserves the timestamp so an
							// unchanged file matches next time.
							if (_debug) {
								logger.debug(a.a("") + file.getAbsolutePath() + a.a(""));
								
								if (target1.exists()) copia = !getSignatureFromFile(file).equals(getSignatureFromFile(target1));
								
								if (copia) logger.debug(a.a("") + file.getAbsolutePath() + a.a(""));
								
							} 
							
							// Without the debug flag copia stays true, so every file is rewritten.
							if (copia) copyFileTo(file, target1);
														
						} else if (file.isDirectory()) copyFolderTo(file, dest, true, _debug);
						
					}
					
				}
				
			}
			
		} catch (Exception e) {
			logger.error("", "", e.getMessage(), e);
		}
		
	}
	
	/**
	 * Alias de {@link WebrunShell#execCommandAsList(String)}
	 * 
	 * @param command
	 * @throws Exception
	 */
	public static String execCommandAsList(String command) throws Exception {    	
		return WebrunShell.execCommandAsList(command);
	}
	
	public static File generateTempFile(
		String prefix,
		String sufix, File
		folder
	) throws Exception {
		
		// The low 16 bits of a random int give a start in 0..65535, so names from separate runs
		// are less likely to collide.
		if (tmpCounter == -1) tmpCounter = (new Random().nextInt() & 0xFFFF);
		
		tmpCounter++;

		StringBuilder sb = new StringBuilder();
		
		if (prefix != null && !prefix.equals("")) sb.append(prefix);
		
		sb.append(tmpCounter);

		if (sufix != null && !sufix.trim().equals("")) {
			
			sufix = sufix.trim();

			// A suffix starting with a dot must be at least four characters, a dot plus three;
			// ".gz" throws WFRException while ".pdf" passes.
			if (sufix.charAt(0) == '.') {
				
				if (sufix.length() < 4) throw new WFRException(ExceptionMessage.ERROR_FILE_SUFIX_MINIMUM_THREE_CHARACTERS);
				
				sb.append(sufix);
				
			} else {
				// A suffix without a dot is kept as given and a fixed ending is appended after it.
				sb.append(sufix).append(a.a(""));
			}
			
		} else {
			
			// Null or blank suffix gets a fixed default ending.
			sb.append(a.a(""));			
			
		}
		
		File temp = null;
		
		// With no folder, the .NET platform places the file under WFRConfig.dir(), any other
		// platform under a directory taken from a system property.
		if (folder == null) { 
		
			if (isDotNetPlatform())
				temp = new File(WFRConfig.dir() + a.a("") + sb.toString());
			else
				temp = new File(System.getProperty(a.a("")) + a.a("") + sb.toString());
			
		} else {
			
			temp = new File(folder, sb.toString());
			
		}
		
		return temp;
		
	}
	
	public static boolean isSQLInteger(
		int columnType,
		int dataSize,
		int dataDecimals
	) {
		// Integer types, plus DECIMAL or NUMERIC reported with size 0 and non-zero decimals.
		// NUMERIC(0,2) returns true; NUMERIC(10,0) returns false.
		if (
			columnType == Types.TINYINT ||				
			columnType == Types.SMALLINT ||				
			columnType == Types.BIGINT ||
			columnType == Types.INTEGER ||
			((columnType == Types.DECIMAL || columnType == Types.NUMERIC) && dataSize == 0 && dataDecimals != 0)
		)
			return true;
		else
			return false;
	}
	
	public static String encrypt(String value){	
		// Works on the bytes in Settings.CHARSET and shifts them with a key taken from a.a("");
		// dencrypt walks the same positions and subtracts the same key bytes.
		try {			

			byte[] b = value.getBytes(Settings.CHARSET);
			byte[] key = a.a("").getBytes(Settings.CHARSET);

			char[] buffer = value.toCharArray();

			int size = b.length;
			int keySize = key.length;

			int i = 0;
			int j = 0;

			// Loop runs i from 0 to size-2 and at each step after the first adds key[j-1] to
			// b[i-1]; j wraps to 0 when it reaches keySize-1, and j==0 adds nothing. With size 4,
			// bytes 0 and 1 change and bytes 2 and 3 keep their values.
			while (i <= (size - 2)) {
				if (i != 0) {
					int sum = b[i - 1] + (j != 0 ? key[j - 1] : 0);
					b[i - 1] = (byte) sum;
					buffer[i - 1] = (char) sum;
				}
				j++;
				if (j == keySize - 1)
					j = 0;
				i++;
			}
			return new String(b, Settings.CHARSET);
		} catch(Exception e){
			// Any failure, including a null value, yields an empty string rather than an
			// exception.
			return "";
		}
	}

	public static void appendBytesToFile(
		byte[] fileData, 
		String fileName
	) throws IOException {	
		// Same writer as saveBytesToFile with append on, so existing content is kept and the bytes
		// go to the end.
		saveBytesToFile(fileData, fileName, true);
	}
	
	
	/**
	 * Altera o charset de um texto.
	 * 
	 * @param text
	 * @param fromCharSet
	 * @param toCharSet
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String changeStringCharset(
		String text, 
		String fromCharSet, 
		String toCharSet
	) throws UnsupportedEncodingException {
		// Null or empty is returned unchanged. Otherwise the text is encoded in fromCharSet and
		// the bytes reread as toCharSet; for example "é" encoded as UTF-8 is two bytes, which
		// ISO-8859-1 reads back as two separate characters.
		if (text == null || text.equals("")) return text;
		return new String(text.getBytes(fromCharSet), toCharSet);
	}	
	
	public static Number toNumber(String text) {
		
		// Uses Resources.BRAZIL for the grouping and decimal separators that toNumber(String,
		// Locale) strips and converts.
		return toNumber(text, Resources.BRAZIL);
		
	}	

	public static String fromISOtoBASE(String param){
		// Returns the input untouched when Settings.CHARSET already equals the fixed source
		// charset name, or when the input is null or empty.
		if (Settings.CHARSET.equals(a.a(""))) return param;
		String paramBanco = null;
		if (null == param || param.equals("")){
			paramBanco = param;
		} else {
			try {
				// Reinterprets the text from the fixed source charset into Settings.CHARSET; an
				// unsupported charset is printed to stdout and the input is returned as is.
				paramBanco = changeStringCharset(param, a.a(""), Settings.CHARSET);
			} catch (UnsupportedEncodingException e) {
				System.out.println(a.a("") + e.getMessage());
				paramBanco = param;
			}
		}
		return paramBanco;
	}
	
	public static String getWebrunSelectedSystemCookie(HttpServletRequest request) {
		// A null request makes getCookie fall back to the request bound to the current thread.
		return getCookie(request, WEBRUN_SELECTED_SYSTEM_COOKIE);		
	}
	
	public static void compileFile(
		String method, 
		String code
	) throws Exception {
		// One source file, no config text and the default class folder through the three-argument
		// array overload.
		compileFile(new String[]{method}, code, null);		
	}
	
	public static String fixPath(String value) {
		// Pattern.LITERAL makes the searched text match verbatim; the replacement text still goes
		// through replaceAll, where $ and backslash have special meaning.
		Matcher m = Pattern.compile(a.a(""), Pattern.LITERAL).matcher(value);
		// When nothing matches, the same String instance is returned without building a new one.
		if (m.find()) {			
			return m.replaceAll(a.a(""));
		} else {
			return value;
		}		
	}
	
	public static String stringToHTMLDebug(String text) {
		// Escapes for HTML display: quotes, ampersand, angle brackets, CR and LF become fixed
		// entities or markup, characters below 160 are copied, and anything higher becomes a
		// numeric reference; 'é' (233) becomes the fixed prefix, "233" and ';'. Null gives "".
		StringBuffer strBuf = new StringBuffer();
		
		if (text != null) {
		
			int stringLen = (text.length());
			int i = 0;
			while (i < stringLen) {
				char c = text.charAt(i);
	
				if (c == ' ') {
					strBuf.append(' ');
				} else if (c == '"') {
					strBuf.append(a.a(""));
				} else if (c == '&') {
					strBuf.append(a.a(""));
				} else if (c == '<') {
					strBuf.append(a.a(""));
				} else if (c == '>') {
					strBuf.append(a.a(""));
				} else if (c == '\n') {
					strBuf.append(a.a(""));
				} else if (c == '\r') {
					strBuf.append(a.a(""));
				} else if ((0xffff & c) < 160) {
					strBuf.append(c);
				} else {
					strBuf.append(a.a(""));
					strBuf.append(new Integer(0xffff & c).toString());
					strBuf.append(';');
				}
				i++;
			}
		}
		return strBuf.toString();
	}
	
	public static String getInteractionErrorMessage(HTMLError error, Resources resources) {
		// The resources are attached before toString() so the error text is produced with them;
		// the HTMLError's EXCEPTION then supplies the stack trace.
		error.setResources(resources);
		return getInteractionErrorMessage(error.toString(), error.EXCEPTION, resources);		
	}
	
	public static String getURLContent(String url) throws Exception {
		
		// No credentials, zero timeout and no encoding: a plain GET through getURL.
		return getURL(url, null, 0, null, null);		
		
	}
	
	public static boolean extensionIS(String nomeArquivoCompleto, String extensao) {
		
        boolean check = false;
        
        // A null name never matches; a null extension is treated as empty.
        if (nomeArquivoCompleto == null) return false;
        
        if (extensao == null) extensao = "";

        // The extension is inserted into the regex unescaped, so characters such as '.' or '+' in
        // it act as regex syntax, and matches() must cover the whole name.
        check = nomeArquivoCompleto.matches(a.a("") + extensao + a.a(""));

        return check;
        
	}
	
	/**
	 * Inflates the whole gzip payload into memory and decodes the result with the platform default
	 * charset, not Settings.CHARSET.
	 */
	public static String uncompressing(byte[] bytes) throws IOException {

		GZIPInputStream gzip = null;
		ByteArrayOutputStream bos = null;
		try{
			gzip = new GZIPInputStream(new ByteArrayInputStream(bytes));	
			bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// read() returns -1 at the end of the stream, which stops the loop.
			while((count = gzip.read(buffer)) > 0) {
				bos.write(buffer, 0, count);
			}
		} finally {
			if (gzip != null) {
				gzip.close();
			}
			if (bos != null) {
				bos.close();
			}
		}
		
		if (bos == null) return null; else
			return new String(bos.toByteArray());

	}
	
	public static String formatDateTime(java.util.Date d){
		// Uses the date-time pattern of the thread's Resources; a new SimpleDateFormat is built
		// per call because instances of that class are not thread-safe.
		Resources r = Resources.getThreadResources();
		SimpleDateFormat sdf = new SimpleDateFormat(r.getDateTimePattern());
		return sdf.format(d);
	}	

	public static void compressWithGZIP(File fileIn, File fileOut) throws Exception {
		
		GZIPOutputStream fileOutput = null;
		FileInputStream fileInput = null;
		
		try{
			
			fileInput = new FileInputStream(fileIn);	
			fileOutput = new GZIPOutputStream(new FileOutputStream(fileOut));
			byte[] buffer = new byte[1024];
			int count;
			while((count = fileInput.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, count);
			}						
		
		} finally {			
			if (fileInput != null) fileInput.close();			
			if (fileOutput != null) fileOutput.close();			
		}
		
	}
	
	/**
	 * Opens the connection and returns its input stream; the caller owns the stream and must close
	 * it.
	 */
	public static InputStream getURLInputStream(
		String urlStr, 
		String username, 
		long timeout, 
		String password, 
		String encoding
	) throws Exception {
				
		URL url = new URL(urlStr);
		URLConnection urlC = url.openConnection();
		
		String proxyHost = System.getProperty(a.a(""));
		
		// When a proxy host property is set and the URL starts with none of four fixed prefixes, a
		// header is added holding two further system properties, joined and Base64-encoded with
		// xstream's encoder.
		if ((proxyHost != null && !urlStr.toLowerCase().startsWith(a.a("")) && !urlStr.toLowerCase().startsWith(a.a("")) && !urlStr.toLowerCase().startsWith(a.a("")) && !urlStr.toLowerCase().startsWith(a.a("")))){
		
			String encodedPassword = System.getProperty(a.a("")) + "" + System.getProperty(a.a(""));			
			
			Base64Encoder encoder = new Base64Encoder();
			
			encodedPassword = encoder.encode(encodedPassword.getBytes());
			
			urlC.setRequestProperty(a.a(""), a.a("") + encodedPassword);
			
		}
				
		// The connection is marked for input and output with no user interaction before
		// getInputStream() sends the request.
		urlC.setDoInput(true);
		urlC.setDoOutput(true);
		urlC.setAllowUserInteraction(false);
				
		return urlC.getInputStream();
		
	}
	
	public static boolean isSQLDate(int tipo) {
		// TIMESTAMP counts as a date here; TIME does not.
		if (tipo == Types.DATE || tipo == Types.TIMESTAMP)
			return true;
		else
			return false;
	}
	
	public static String getExceptionMessage(
		Throwable t,
		Resources r
	) {
		// Defaults forHtml to true, so WebrunException messages come back formatted for HTML.
		return getExceptionMessage(t, r, true);
	}
	
	public static String so() {
		// Computed once and cached; only the text before the first space is kept, so a value of
		// "Mac OS X" is stored as "Mac".
		if (SO == null) {
			SO = System.getProperty(a.a("os.name"));
			if (SO.indexOf(' ') > -1)
				SO = SO.substring(0, SO.indexOf(' '));
		}
		return SO;		
	}	
	
	/**
	 * Converts a single Delphi-style string line to Java text: an apostrophe toggles "inside
	 * quotes", and outside quotes '#' followed by digits is replaced by the character with that
	 * code. Example: 'a'#65'b' becomes 'a'A'b'.
	 */
	public static String delphiStringToJavaStringSingleLine(String text) {
		boolean show = false;
		// Null and one fixed value are both treated as an empty string.
		if(text == null || text.equals(a.a("")))
		text = "";
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\'')
				show = !show;
			if (!show && text.charAt(i) == '#') {
				int j = 1;
				int k = i + j;
				String number = "";
				// Collects consecutive digits after '#'; isNumeric on a single character accepts
				// only 0-9 here, and the loop stops at a space or the end of text.
				while (k < text.length() && text.charAt(k) != ' '
						&& isNumeric(String.valueOf(text.charAt(k)))) {
					number = number + text.charAt(k);
					j++;
					k = i + j;
				}
				// A '#' with no digits after it is left in place; text is rebuilt around the
				// decoded character and scanning resumes just past it.
				if (number.length() > 0) {
					text =
						text.substring(0, i) + (char) Integer.parseInt(number)
						+ text.substring(i + j, text.length());
				}
			}
		}
		String result = new String(text);
		// Three fixed regex rewrites run over the converted line before it is returned.
		result = result.replaceAll(a.a(""), a.a(""));
		result = result.replaceAll(a.a(""), "");
		result = result.replaceAll(a.a(""), a.a(""));
		return result;
		}
	
	/**
	 * Swaps characters from both ends toward the middle; "abcd" becomes "dcba" and the middle
	 * character of an odd-length string stays put.
	 */
	public static String invert(String text) {
		
		StringBuffer sb = new StringBuffer(text);
		
		int len = sb.length();
		
		for(int i = 0; i < len/2; i++) {
			char k = sb.charAt(i);
			sb.setCharAt(i, sb.charAt(len-i-1));
			sb.setCharAt(len-i-1, k);
		}
		
		return sb.toString();
		
	}
	
	public static String exceptionToXML(
		Throwable t,
		Resources r
	) {
		// A null Resources falls back to the thread's Resources.
		if (r == null) r = Resources.getThreadResources();
		// WebrunException knows its own XML form; any other Throwable is rendered through the
		// XML_ERROR template with XML-escaped message and non-HTML stack trace.
		if (t instanceof WebrunException) {
			return ((WebrunException) t).toXML(r);			
		} else {
			String msg = stringToXMLString(getExceptionMessage(t, r, false));
			String tmp = stringToXMLString(getStackTrace(t, r, false));
			String text = 
				formatMessage(
					WebrunException.XML_ERROR.toString(),
					a.a(""),
					msg,
					tmp
				)
			;
			return text;			
		}		
	}
	
	public static void formatFinalException(
		Throwable t, 
		PrintWriter out, 
		HttpServletResponse response, 
		Resources r
	) {
		// Short form without form and ApplicationResources, so no translation is attempted on the
		// message.
		formatFinalException(t, out, response, r, null, null);
	}

	/**
	 * Copia o conteudo de um arquivo file1 para outro file2,
	 * caso o arquivo file2 nao exista, ele sera criado.
	 * 
	 * @param file1
	 * @param file2
	 * @throws Exception
	 */
	public static void copyFileTo(File file1, File file2) throws Exception {
		
		// A null argument silently does nothing.
		if (file1 == null || file2 == null) return;
		
		// Parent folders are created only when the target does not yet exist.
		if (!file2.exists()) {			
			file2.getParentFile().mkdirs();				
		}
		
		InputStream in = null;
		OutputStream out = null;
				
		try {

			in = new FileInputStream(file1);
			out = new FileOutputStream(file2);
			file2.getParentFile().mkdirs();
			byte[] dados = new byte[1024];
			int bytesLidos = 0;

			while ((bytesLidos = in.read(dados)) > 0) {
				out.write(dados, 0, bytesLidos);
			}

		} finally {

			if (in != null)	in.close();
			if (out != null) out.close();
				
			// Runs in finally, so the target gets the source's timestamp even if copying failed;
			// the .NET platform skips it. This preserved time is what makes getSignatureFromFile
			// match on later debug copies.
			if (!isDotNetPlatform())
				file2.setLastModified(file1.lastModified());
			
		}
		
	}
	
	/**
	 * Each character found in the accented list is replaced by the character at the same index in
	 * the unaccented list, so both fixed strings must stay aligned position by position.
	 */
	public static String translateAcentos(String frase){
		
		String acentos = a.a("");
		String semAcentos = a.a("");
		StringBuilder fraseSemAcento = new StringBuilder();
		int i = 0;
		while (i < frase.length()) {
			int index = acentos.indexOf(frase.charAt(i));
			if (index != -1) {
				fraseSemAcento.append(semAcentos.charAt(index));
			} else {
				fraseSemAcento.append(frase.charAt(i));
			}
			i++;
		}
		
		return fraseSemAcento.toString();
		
	}
	
	/**
	 * Finds only public methods with no parameters; any failure, including an unknown name,
	 * returns null instead of throwing. getClassPathFromClass uses it to probe class loaders.
	 */
	public static Method getMethod(Object object, String method) {		
		Method metodo = null;
		try {
			metodo = object.getClass().getMethod(method);
		} catch (Exception e) {
			metodo = null;
		}
		return metodo;
	}
	
	public static String formatError(
		Exception e,
		WFRComponent comp,
		WFRForm form,
		Resources r
	) {
	
		String message;
		
		// WebrunException supplies its localized display text; other exceptions use their own
		// message, or a generic "not specified" text when that is null.
		if (e instanceof WebrunException) {		
			
			message = ((WebrunException) e).getShowMessage(r);
			
		} else {
			
			if (e.getMessage() != null) {
				
				message = e.getMessage();				
				
			} else {
				
				message = 
					r.getString(
						ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED
					)
				;
				
			}			
			
		}
		
		// Both branches read form.getDescription(), so form must not be null. The localized text
		// is passed to formatMessage again as a MessageFormat pattern, so apostrophes and braces
		// inside it are interpreted there.
		if (comp != null) {
			return formatMessage(
				r.getString(
					ExceptionMessage.ERROR_FORMATED_COMPONENT_ERROR,
					form.getDescription(), 
					form.getCodeStr(),
					comp.getDescription(),
					comp.getCodeStr(),					 
					HTMLElementFactory.getComponentName(comp, r),
					message
				)
			);
		} else {
			return formatMessage(
				r.getString(
					ExceptionMessage.ERROR_FORMATED_FORM_ERROR,
					form.getDescription(), 
					form.getCodeStr(),
					message
				)
			);			
		}
	}

	public static StringBuffer getSBURL(String urlStr) {
		
		// Reads the whole URL into memory in 10 KB chunks, each decoded separately with the
		// platform default charset.
		logger.info("", "", a.a("") + urlStr);
		
		StringBuffer sb = new StringBuffer();
		
		try {

			URL url = new URL(urlStr);
			InputStream inURL = url.openStream();

			byte buf[] = new byte[10240];
			int l = -1;
			while ((l = inURL.read(buf)) >= 0) {
				sb.append(new String(buf, 0, l));
			}
			
			inURL.close();
			
		} catch (Exception e) {
			sb = new StringBuffer();
			sb.append(a.a("") + e.getMessage());
			logger.error("", "", e);
		}

		return sb;
		
	}
	
	public static boolean isTime(String time){
		// Whole-string match against a fixed time pattern; getTimeAsDate calls it before parsing
		// so that unmatched input returns null.
		return time.matches(a.a(""));
	}	
	
	public static String normalizeExpression(String expression){
		// A chain of fixed regex rewrites first, then a loop that turns each occurrence of a
		// marker operator into a prefix form wrapping its left and right operands.
		String myExpression = expression;
		myExpression = myExpression.replaceAll(a.a(""), a.a(""));
		myExpression = myExpression.replaceAll(a.a(""), a.a(""));
		myExpression = myExpression.replaceAll(a.a(""), a.a(""));
		myExpression = myExpression.replaceAll(a.a(""), a.a(""));
		myExpression = myExpression.replaceAll(a.a(""), "");
		myExpression = myExpression.replaceAll(a.a(""), a.a(""));
		myExpression = myExpression.replaceAll(a.a(""), "");
		myExpression = myExpression.replaceAll(a.a(""), a.a(""));
		myExpression = myExpression.replaceAll(a.a(""), a.a(""));
		myExpression = myExpression.replaceAll(a.a(""), a.a(""));
		myExpression = myExpression.replaceAll("", a.a(""));
		myExpression = myExpression.replaceAll(a.a(""), a.a(""));
		myExpression = myExpression.replaceAll(a.a(""), a.a(""));
		myExpression = myExpression.replaceAll(a.a(""), a.a(""));
		myExpression = myExpression.replaceAll(a.a(""), a.a(""));
		
		// The loop ends only when no marker remains, so each pass must consume one marker through
		// the replacement at the bottom.
		while(myExpression.contains(a.a(""))){
			
			int index = myExpression.indexOf(a.a(""));
			// Splits around the marker; the right part starts five characters after the marker's
			// start.
			String parts[] = new String[]{
				myExpression.substring(0, index).trim(), myExpression.substring(index + 5).trim()
			};
			String leftElement = null;
			String rightElement = null;
			int i = 0;
			String splits[] = null;
			
			// A left operand not ending in ')' is just the last split piece; otherwise pieces are
			// prepended one by one until open and close parentheses balance, capturing the whole
			// parenthesized group.
			if (parts[0].charAt(parts[0].length() - 1) != ')'){
				splits = parts[0].split(a.a(""));
				leftElement = splits[splits.length - 1];
			} else {
				splits = parts[0].split(a.a(""));
				i = splits.length - 1;
				leftElement = a.a("").concat(splits[i--]);
				while(countOpenParenthesis(leftElement) != countCloseParenthesis(leftElement)){
					leftElement = a.a("").concat(splits[i--]).concat(leftElement);
				}
			}

			// Mirror of the left side: a plain right operand is the first piece, while one
			// starting with '(' grows piece by piece until its parentheses balance.
			if (parts[1].charAt(0) != '('){
				splits = parts[1].split(a.a(""));
				rightElement = splits[0];
			} else {
				splits = parts[1].split(a.a(""));
				i = 0;
				rightElement = splits[i++].concat(a.a(""));
				while(countOpenParenthesis(rightElement) != countCloseParenthesis(rightElement)){
					rightElement = splits[i++].concat(a.a("")).concat(rightElement);
				}
			}
			
			// replace() is literal, not regex, and rewrites every identical "left marker right"
			// occurrence at once.
			myExpression = myExpression.replace(leftElement.concat(a.a("")).concat(rightElement), 
					a.a("").concat(leftElement).concat(a.a("")).concat(rightElement).concat(a.a("")));
			
		}
		
		// The finished expression is wrapped in fixed text on both ends.
		myExpression = a.a("").concat(myExpression).concat(a.a(""));
		
		return myExpression;
	}
	
	/**
	 * Rotina que recupera um arquivo contido em uma pasta ou em uma tabela
	 * do banco de dados. Se a tabela de arquivos existir, o conteúdo mais
	 * recente do banco é gravado na pasta base. Exemplo de arquivo: imagens
	 * declaradas em um HTML.
	 * 
	 * @param system
	 * @param data
	 * @param path
	 * @param ignoreTable
	 * @param checkLastModified Se verdadeiro, o banco só é consultado quando o arquivo local for mais antigo que o intervalo configurado.
	 * @return
	 */
	public static File getDBFile(
		WFRSystem system, 
		DBConnection data, 
		String path, 
		boolean ignoreTable, 
		boolean checkLastModified
	) {
		
		// With ignoreTable the method returns null without even looking at the disk.
		if (ignoreTable) return null;
		
		// Backslashes become forward slashes so the same file always yields the same lock key and
		// the same database key.
		path = path.replace('\\', '/');
		
		/**
		 * A partir deste momento o arquivo fica bloqueado e, caso outra requisição tente acessar o arquivo, deverá esperar até que o bloqueio seja removido.
		 * 
		 * O bloqueio será removido apenas após terminar de obter o arquivo do banco de dados ou do diretório.
		 */
		StringSemaphore.acquire(path, 10 * 1000);
		
		try {
			
			File file = new File(path);
					
			if (system.getFileTableExists()) {
				
				// lastModified() is 0 for a missing file, so a missing file always counts as old
				// enough and is looked up with an epoch timestamp.
				long fileLastModified = file.lastModified();
				
				long now = Calendar.getInstance().getTimeInMillis();
				
				// The database is read when the age check is off or when the file is older than an
				// interval from an advanced property. Example: interval 60000 and a file changed
				// 90 s ago gives 90000 > 60000, so the table is queried. A non-numeric property
				// throws here, outside the inner catch; finally still releases the lock.
				if (!checkLastModified || now - fileLastModified > Long.parseLong(
					system.getAdvancedProperty(
						a.a(""), 
						a.a("")
					)
				)) {
					
					ResultSet rs = null;
					
					try {			
						
						// The lookup key is the lower-cased path, so paths differing only in case
						// share one row; the file's own timestamp is the second parameter.
						rs = data.getResultSetParameterized(
							a.a(""),
							path.toLowerCase(),
							new Timestamp(fileLastModified)
						);
										
						if (rs.next()) {					
							
							// The stored bytes overwrite the local copy and the file is returned
							// at once; database errors are only logged and fall through to the
							// local check below.
							byte[] conteudo = rs.getBytes(a.a(""));				
										
							file.setLastModified(now);							
							
							saveBytesToFile(conteudo, file);
							
							return file;
													
						}					
						
					} catch (Exception e) {
						
						logger.error("", system.getCode(), e);
						
					} finally {
						DBConnection.close(rs);
					}
				}
				
			}
							
			/**
			 * Verifica no ultimo momento se o arquivo existe.
			 */
			return file.exists() ? file : null;
			
		} finally {
			/**
			 * Desbloqueia o arquivo para leitura.
			 */
			StringSemaphore.release(path);
		}			
				
	}
	
	public static boolean objectEquals(Object value1, Object value2) {
		
		// Data wrappers are unwrapped first so a wrapped value equals its bare form.
		value1 = Data.getObject(value1);
		
		value2 = Data.getObject(value2);
		
		if (value1 == null && value2 == null) return true;
		
		if (value1 == null || value2 == null) return false;
		
		// Numbers of different classes compare by float value, so Integer 1 equals Double 1.0;
		// float rounding also makes 16777217L equal to 16777216L.
		if (isNumeric(value1) && isNumeric(value2)) return ((Number) value1).floatValue() == ((Number) value2).floatValue();
		
		return value1.equals(value2);
					
	}
	
	public static String replaceParam(String expression, String param, String value) {
		
		// value is rewritten by a fixed regex into AUX, which later serves as the replacement text
		// for every match.
		String AUX = value.replaceAll(a.a(""), a.a(""));
		
		// param is inserted into the regex unescaped and matched case-insensitively; group 2 of
		// the first match is kept as the default value.
		Matcher m = Pattern.compile(a.a("") + param + a.a(""), Pattern.CASE_INSENSITIVE).matcher(expression);
		
		String variableValue = null;
		
		if (m.find()) {
			
			variableValue = m.group(2);
		
		}
		
		// A blank value falls back to that captured default, or to an empty string when there was
		// no match.
		if (AUX == null || AUX.trim().length() == 0) {
			
			if (variableValue != null) {
				AUX = variableValue;				
			} else {
				AUX = "";	
			}
			
		}
		
		// replaceAll() resets the matcher, so the earlier find() does not cause the first
		// occurrence to be skipped.
		expression = m.replaceAll(AUX);
		
		return expression;
		
		}

	public static boolean isGZipCompressed(byte[] fileData){
		// Arrays of 10 bytes or fewer are rejected outright; otherwise the first two bytes, as
		// two-character hex text from byteToHexString, are compared with fixed values.
		return (fileData != null &&
			fileData.length > 10 &&
			byteToHexString(fileData[0]).equals(a.a("")) &&
			byteToHexString(fileData[1]).equals(a.a("")));
	}

	public static String removeChars(String value, String args) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while(i < value.length()) {
			// Drops every character that appears anywhere in args; "a-b_c" with "-_" gives "abc".
			if (args.indexOf(value.charAt(i)) == -1)
				sb.append(value.charAt(i));
			i++;
		}
		return sb.toString();
	}
	
	public static Document parseXMLString(String xml, String pathXSD, boolean validate) throws Exception {
		SAXBuilder builder = null;
		InputSource is = null;
		Reader reader = null;
		try {
			// Null or blank XML returns null before any reader is opened.
			if (xml == null || xml.trim().length() <= 0) return null;
			reader = new StringReader(xml);
			is = new InputSource();
			is.setCharacterStream(reader);
			is.setEncoding(a.a(""));
			builder = new SAXBuilder(validate);
			// impede a resolução de entidades externas
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setProperty(
				a.a(""),
				a.a("")
			);
			// An XSD path whose file does not exist is ignored silently and parsing goes on
			// without it.
			if (pathXSD != null) {
				File file = new File(pathXSD);
				if (file.exists())
					builder.setProperty(a.a(""), file);
			}
			// The reader is closed in finally whether build() succeeds or throws.
			return builder.build(is);
		} finally {
			if (reader != null) reader.close();
		}
	}
	
	public static void saveBytesToFile(byte[] fileData, File file) throws IOException{
		// Creates the parent folders, then overwrites the file; the append overload for String
		// names goes through the three-argument form instead.
		new File(file.getParent()).mkdirs();
		InputStream in = null;
		OutputStream out = null;
		try{
			in = new ByteArrayInputStream(fileData);
			out = new FileOutputStream(file);
			byte[] dados = new byte[1024];
			int cont = 0, bytesLidos = 0;
			while((bytesLidos = in.read(dados)) >= 0) {
				out.write(dados, 0, bytesLidos);
				cont = cont + bytesLidos;
				}
		} finally{
			if (in != null)
				in.close();
			if (out != null)
				out.close();
			}
	}

	public static void setClassFolder(String pClassFolder) {
		// Overrides the lazily computed value, so later compileFile and getJarsPath calls use this
		// folder.
		CLASS_FOLDER = pClassFolder;
	}

	public static void setParam(
		PreparedStatement stmt, 
		int index,
		Object value
	) throws SQLException {
		
		int sqlType = Types.OTHER;
		
		// A Data wrapper contributes its SQL type, used only for binding nulls; other values keep
		// Types.OTHER for that case.
		if (value instanceof Data) {
			
			sqlType = ((Data) value).getType();
			
			value = ((Data) value).getValue();
			
		}
		
		// Some drivers reject setNull with OTHER or an unexpected type, so a failed call is
		// retried as VARCHAR.
		if (value == null){
			try {
				stmt.setNull(index, sqlType);
			} catch (SQLException e) {
				stmt.setNull(index, Types.VARCHAR);
			}
		} else if (value instanceof String) {
			// An empty string is stored as NULL VARCHAR, not as a zero-length string.
			if (((String) value).length() > 0 && !((String) value).equals("")) {
				stmt.setString(index, (String) value);
			} else {
				stmt.setNull(index, Types.VARCHAR);
			}			
		} else if (value instanceof Double) {
			stmt.setDouble(index, (Double) value);
		} else if (value instanceof Long) {
			stmt.setLong(index, (Long) value);
		} else if (value instanceof Integer) {
			stmt.setInt(index, (Integer) value);
		} else if (value instanceof BigDecimal) {
			stmt.setBigDecimal(index, (BigDecimal) value);
		} else if (value instanceof java.sql.Date) {
			stmt.setDate(index, (java.sql.Date) value);
		} else if (value instanceof java.sql.Time) {
			stmt.setTime(index, (java.sql.Time) value);
		} else if (value instanceof java.sql.Timestamp) {
			stmt.setTimestamp(index, (java.sql.Timestamp) value);
		} else if (value instanceof java.util.Date) {
			
			Calendar c = Calendar.getInstance();				
			c.setTime((java.util.Date) value);
			
			// A plain java.util.Date at exactly 00:00:00 local time binds as DATE, anything else
			// as TIMESTAMP; 00:00:00.500 still binds as DATE because milliseconds are not checked.
			if (c.get(Calendar.HOUR_OF_DAY) == 0 &&
			c.get(Calendar.MINUTE) == 0 &&
			c.get(Calendar.SECOND) == 0) {
				stmt.setDate(index, new java.sql.Date(((java.util.Date) value).getTime()));
			} else {
				stmt.setTimestamp(index, new java.sql.Timestamp(((java.util.Date) value).getTime()));
			}
		} else if (value instanceof Criteria.AutoincValue) {
			// An auto-increment placeholder binds its inner object, or a typed NULL with the same
			// VARCHAR retry when it holds none.
			Object object = ((Criteria.AutoincValue) value).getObject();
			if (object == null) {
				try {
					stmt.setNull(index, sqlType);
				} catch (SQLException e) {
					stmt.setNull(index, Types.VARCHAR);
				}
			} else {
				stmt.setObject(index, object);
			}
		} else if (value instanceof byte[]) {
			// Byte arrays are sent as a binary stream of their exact length; closing a
			// ByteArrayInputStream has no effect, so the driver can still read it afterwards.
			byte[] serialized = (byte[]) value;
			ByteArrayInputStream is = new ByteArrayInputStream(serialized);
			stmt.setBinaryStream(index, is, serialized.length);
			try {
				is.close();
			} catch (Exception e) {}
		} else {
			stmt.setObject(index, value);
		}
	}
	
	public static boolean tableExists(
		String table
		,DBConnection dbConnection
		,boolean deleteIt
	) {
		
		boolean result = false;
		
		// A null connection or blank table name returns false without touching the database.
		if (dbConnection != null && table != null && table.trim().length() > 0) {
		
			ResultSet rs = null;
			
			try {			 
				// Success means the fixed query against the trimmed table name ran; deleteIt is
				// passed on unchanged, and any exception is read as "table missing".
				rs = dbConnection.getResultSet4Metadata(
					a.a("") + table.trim(),
					deleteIt
				);
				result = true;
			} catch (Exception e) {
				// a tabela não pôde ser consultada
			} finally {
				DBConnection.close(rs);
			}
			
		}		
		
		return result;
		
	}
	
	public static String hashCode(String path) {		
		File file = new File(path);
		// Combines the File's hashCode with its timestamp and strips characters matched by a fixed
		// regex, so the value changes whenever the file is modified; a missing file contributes
		// timestamp 0.
		return (file.hashCode() + "" + file.lastModified()).replaceAll(a.a(""),"");
	}		
	
	public static <T> boolean listFindObject(
		List<T> list, 
		T object, 
		String...fieldNames
	) throws Exception{
		// No accent stripping, no upper-casing and no trimming during comparison.
		return listFindObject(list, object, false, false, false, fieldNames);
	}

	public static String jsonToXml(String json) throws Exception{
		// The input must be a JSON object, not an array; XML.toString without a tag name emits the
		// members as sibling elements with no enclosing root.
		JSONObject obj = new JSONObject(json);
		return XML.toString(obj);
	}
	
	/**
	 * Builds the column definition used by exportResultSetToDBF's create statement from the
	 * column's JDBC type, precision and scale.
	 */
	private static String getDBFType(ResultSet rs, int index) throws Exception {
		
		String result = null;
		
		ResultSetMetaData rsMetaData = rs.getMetaData();
		
		result = rsMetaData.getColumnTypeName(index);
		
		int scale = rsMetaData.getScale(index);
		
		int precision = rsMetaData.getPrecision(index);
		
		int type = rsMetaData.getColumnType(index);

		switch(type) {
			case Types.BIT :
				result = a.a("");
				break;
			case Types.TINYINT :
				// Sized types embed the driver-reported precision (and scale for BIGINT, NUMERIC
				// and DECIMAL); VARCHAR with precision 40 becomes a fixed prefix, "40" and a fixed
				// suffix.
				result = a.a("") + precision + a.a("");
				break;
			case Types.BIGINT :
				result = a.a("") + precision + a.a("") + scale + a.a("");
				break;
			case Types.LONGVARBINARY :
				result = a.a("");
				break;
			case Types.VARBINARY :
				result = a.a("");
				break;
			case Types.BINARY :
				result = a.a("");
				break;
			case Types.CHAR :
				result = a.a("") + precision + a.a("");
				break;
			case Types.NUMERIC :
				result = a.a("") + precision + a.a("") + scale + a.a("");
				break;
			case Types.DECIMAL :
				result = a.a("") + precision + a.a("") + scale + a.a("");
				break;
			case Types.INTEGER :
				result = a.a("") + precision + a.a("");
				break;
			case Types.SMALLINT :
				result = a.a("") + precision + a.a("");
				break;
			case Types.FLOAT :
				result = a.a("");
				break;
			case Types.REAL :
				result = a.a("");
				break;
			case Types.DOUBLE :
				result = a.a("");
				break;
			case Types.VARCHAR :
				result = a.a("") + precision + a.a("");
				break;
			case Types.BOOLEAN:
				result = a.a("");
				break;			
			case Types.DATE :
				result = "";
				break;
			case Types.TIME :
				result = a.a("");
				break;
			case Types.TIMESTAMP :
				result = "";
				break;
			case Types.OTHER :
				result = a.a("");
				break;
			case Types.JAVA_OBJECT :
				result = a.a("");
				break;
			case Types.BLOB :
				result = a.a("");
				break;
			case Types.CLOB :
				result = a.a("");
				break;
			default:
				// Unlisted JDBC types fall back to the driver's own type name.
				result = rsMetaData.getColumnTypeName(index);
				break;
		}
		
		
		return result;
		
	}

	public static String getEndString(String text, String regex) {
		String result = "";
		// regex is wrapped in fixed text and group 2 of the first match is returned, or "" when
		// nothing matches; capturing groups inside regex shift which text group 2 refers to.
		Matcher m = Pattern.compile(a.a("") + regex + a.a("")).matcher(text);
		if (m.find())
			result = m.group(2);
		return result;
	}
	
	public static void saveBytesToFile(byte[] fileData, String filename) throws IOException{
		// Overwrite mode: existing content is replaced.
		saveBytesToFile(fileData, filename, false);
	}
		
	public static String getRuleHash(String folder, DBConnection data) throws Exception {
		String output = "";
		// Returns the fixed column of the first row for this folder, or "" when no row exists.
		ResultSet rs = data.getResultSetParameterized(
			a.a(""), 
			folder
		);
		if (rs.next())
			output = rs.getString(a.a(""));
		return output;
	}

	/**
	 * Retorna do dado que possa estar no formato Base64 o byte[] correspondente.
	 * @param value O dado que possa estar no formato Base64.
	 * @return Um byte[] correspondente ao dado em Base64. <br/> null, caso value seja em nulo ou vazio.
	 */
	public static byte[] getFromBase64(String value) {
		byte[] result = null;
		if(value == null || value.equals(""))
			return result;
		else
			result = com.oreilly.servlet.Base64Decoder.decodeToBytes(value); 
		return result;
	}	
	
	/**
	 * Descobre se um usuário ou formulário utiliza o diretório de usuários externos.
	 * 
	 * @param user
	 * @return
	 */
	public static boolean isExternalUserOrForm(String user) {			
		// Null or empty names count as external, as do two fixed names.
		return (user == null || user.length() == 0 || a.a("").equals(user) || a.a("").equals(user));
	}
	
	public static void saveBytesToFile(byte[] fileData, String name, boolean append) throws IOException{
		// Creates missing parent folders; append selects between adding to the end and truncating
		// first.
		new File(new File(name).getParent()).mkdirs();
		InputStream in = null;
		OutputStream out = null;
		try{
			in = new ByteArrayInputStream(fileData);
			out = new FileOutputStream(name, append);
			byte[] dados = new byte[1024];
			int cont = 0, bytesLidos = 0;
			while((bytesLidos = in.read(dados)) >= 0){
				out.write(dados, 0, bytesLidos);
				cont = cont + bytesLidos;
			}
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	}
	
	public static String getCookie(
		HttpServletRequest request, 
		String cookieName
	) {
		
		// A null request falls back to the request stored for the current thread by HTMLInterface.
		if (request == null) request = HTMLInterface.CURRENT_REQUEST.get();
		
		String result = null;
		
		Cookie[] cookies = request.getCookies();
		
		if (cookies != null) {		
						
			// Returns the first cookie whose name matches exactly, case-sensitively; null when
			// there are no cookies or no match.
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(cookieName)) {
					result = cookie.getValue();
					break;
				}
			}
			
		}
		
		return result;
		
	}
	
	public static String xmlToJson(String xml) throws Exception{
		// org.json converts the XML into a JSONObject and valueToString serializes it back to
		// text.
		return JSONObject.valueToString(org.json.XML.toJSONObject(xml));
	}
	
	public static File getDBFile(WFRSystem system, DBConnection data, String path, boolean ignoreTable) {
		// Keeps the age check on, so the table is consulted only when the local file is stale.
		return getDBFile(system, data, path, ignoreTable, true);
	}

	/**
	 * Separa um comando em argumentos, respeitando trechos entre aspas.
	 * 
	 * @param data
	 * @return
	 */
	public static List<String> commandToList(String data) {
		
		// Null or blank input gives an immutable empty list, which callers must not add to.
		if (data == null || data.trim().length() == 0) return Collections.emptyList();
		
		ArrayList<String> result = new ArrayList<String>();
		
		String token = "";
		
		boolean readingText = false;
		
		boolean insideToken = false;
				
		for (int i = 0, len = data.length(); i < len; i++) {
			
			char c = data.charAt(i);
			
			// A double quote opens a quoted token, and the next one closes it and adds the token
			// even when empty, so a pair of quotes yields "". Example: cmd "x y" gives ["cmd", "x
			// y"].
			if (c == '"') {
				
				if (!readingText) {
					
					readingText = true;
					
					insideToken = true;
					
				} else {
					
					result.add(token);
					
					readingText = false;
					
					insideToken = false;
					
					token = "";					
					
				}
				
			} else {
				
				if (!insideToken) {
					
					insideToken = true;
					
				}
				
				// Spaces are kept only inside quotes; outside quotes a space ends the current
				// token and an empty token is not added.
				if (insideToken && (readingText || c != ' ')) {
					
					token += c;					
					
				}
				
				if (insideToken && c == ' ' && !readingText) {
					
					if (token.length() > 0) result.add(token);					
					
					insideToken = false;
					
					token = "";
					
				}
				
			}
			
		}
		
		result.trimToSize();
		
		return result;
		
	}
	
	/**
	 * Compila uma fonte .java.
	 * 
	 * @param method - Caminho do aquivo.
	 * @param classFolder - Destinação da classe compilada.
	 * @throws Exception
	 */
	public static void compileFile(String[] method, String code, String config, String classFolder) throws Exception {
		
		// A user-defined compiler, when present, handles everything; otherwise javac runs
		// in-process through com.sun.tools.javac.Main.
		logger.info("", "", a.a("") + code);

		// compilador customizado
		if (WebrunCompiler.hasUserDefinedCompiler()) {
			
			WebrunCompiler.compileFile(method, code, classFolder);
			
		} else {
			
			// The output folder is created before compiling so javac can write into it.
			new File(classFolder).mkdirs();
			
			// Nothing is compiled when classFolder() is empty, and no error is raised in that
			// case.
			if (classFolder().length() > 0) {
				
				// add is the part of classFolder() before the last fixed separator and is placed
				// on the classpath before classFolder() itself.
				int i = classFolder().lastIndexOf(a.a(""));
				
				String add = classFolder().substring(0, i);
							
				// Option and value pairs: source charset Settings.CHARSET, Settings.JRE twice, a
				// classpath of getJarsPath() plus add plus classFolder(), and classFolder as the
				// output directory.
				String[] args0 =
				new String[] {
					a.a(""),
					Settings.CHARSET,
					a.a(""),
					Settings.JRE,
					a.a(""),
					Settings.JRE,
					a.a(""),
					getJarsPath() + add + File.pathSeparatorChar + classFolder(),
					a.a(""),
					classFolder
				};
		
				// The source paths from method are appended after the options, so every entry in
				// method is compiled in the same javac run.
				String[] args = new String[args0.length + method.length];
				
				System.arraycopy(args0, 0, args, 0, args0.length);
				
				System.arraycopy(method, 0, args, args0.length, method.length);
				
				StringWriter sw = new StringWriter();
				
				PrintWriter pw = new PrintWriter(sw, true);
				
				// A non-zero javac result carries the diagnostics written to sw; they are logged,
				// with config when given, and rethrown as WFRCompileException naming code.
				if (Main.compile(args, pw) != 0) {
					
					Exception e = new Exception(sw.getBuffer().toString());

					if (config == null || config.trim().length() == 0) {
						
						logger.error("", "", a.a("") + code, e);
						
					} else {
						 
						logger.error("", "", a.a("") + code, config, e);
					
					}
					
					throw new WFRCompileException(
						e,
						ExceptionMessage.ERROR_COMPILE_FAIL,
						code
					);
					
				}			
				
				logger.info("", "", "" + code + a.a(""));				
				
			}
									
		}		
		
	}
	
	public static String getStackTrace(
		Throwable t, 
		Resources r
	) {
		// Defaults to HTML formatting of the trace.
		return getStackTrace(t, r, true);
	}
	
	public static String getInteractionErrorMessage(String message) {
		
		StringBuilder sb = new StringBuilder();
		
		// The message is JavaScript-escaped and placed between fixed fragments; no stack trace is
		// added.
		sb.append(a.a("") + stringToJs(message) + a.a(""));
		
		sb.append(a.a(""));
		
		return sb.toString();		
		
	}
	
	public static String getParamString(HttpServletRequest req) {
		String params = "";
		Enumeration names = req.getParameterNames();
		while (names.hasMoreElements()) {
			if (params.length() > 0)
				params = params + a.a("");
			String name = (String) names.nextElement();
			// Values are recoded with fromISOtoBASE but not URL-encoded, and getParameter gives
			// only the first value of a repeated parameter; the pairs are joined by a fixed
			// separator and prefixed with fixed text only when at least one exists.
			params = params + name + "" + fromISOtoBASE(req.getParameter(name));
		}
		if (params.length() > 0)
			params = a.a("") + params;
		
		return params;
	}

	public static String byteToHexString(byte value){
		final String digits = a.a("");
		StringBuffer sb = new StringBuffer();
		// value & 0xFF maps the signed byte to 0..255 before splitting into two digits; byte -1
		// becomes 255, giving indices 15 and 15.
		sb.append(digits.charAt((value & 0xFF) / 16));
		sb.append(digits.charAt((value & 0xFF) % 16));
		return sb.toString();
	}
	
	public static String stringToJava(String text, boolean nl) {
		if (text != null) {
			StringBuffer result = new StringBuffer(text.length());
			for (int i = 0, length = text.length(); i < length; i++) {
				char c = text.charAt(i);
				// Backslash and both quote kinds are replaced by fixed escapes, newline by one of
				// two fixed strings chosen by nl, and carriage returns are dropped; null gives "".
				if (c == '\\') {
					result.append(a.a(""));
				} else if (c == '\'') {
					result.append(a.a(""));
				} else if (c == '\"') {
					result.append(a.a(""));
				} else if (c == '\n') {
					if (!nl)
						result.append(a.a(""));
					else
						result.append(a.a(""));
				} else if (c == '\r') {
				} else {
					result.append(c);
				}
			}
			return result.toString();
		} else {
			return "";
		}
	}	
	
	public static String stringToJava(String text) {
		
		// Newlines get the first of the two fixed forms.
		return stringToJava(text, false);
		
	}
	
	public static void setProxyServer(
		String host,
		String port,
		String user,
		String password
	) {
		
		// Only a non-blank host with a non-null port changes anything; the properties are
		// JVM-wide, so every later connection is affected, and getURLInputStream reads one of them
		// to decide whether to add its auth header.
		if (host != null && host.trim().length() > 0 && port != null) {
			
			System.setProperty(a.a(""), "");
			System.setProperty(a.a(""), host);
			System.setProperty(a.a(""), port);      
			System.setProperty(a.a(""), a.a(""));
			
			// User and password are set only when given and otherwise keep their earlier values.
			if (user != null) System.setProperty(a.a(""), user);
			
			if (password != null) System.setProperty(a.a(""), password);			
			
		}
		
	}	

	
	public static Locale getLocale(String pLocale){
		
		Locale l = null;
		if(pLocale != null && pLocale.trim().length() > 0){
			// One part gives a language, two add a country, three or more add a variant and ignore
			// anything beyond; null or blank input gives Resources.DEFAULT_LOCALE.
			String vals[] = pLocale.split(a.a(""));
			if(vals.length == 1)
				l = new Locale(vals[0], "", "");
			else if(vals.length == 2)
				l = new Locale(vals[0], vals[1], "");
			else
				l = new Locale(vals[0], vals[1], vals[2]);
		} else {
			l = Resources.DEFAULT_LOCALE;
		}
		return l;
		
	}

	public static boolean isPipeUserErrorMessage(String msg) {
		
		if (msg == null) return false;
		
		// True when the pattern occurs anywhere in msg, not only when it covers the whole text;
		// null is false.
		return USER_ERROR_MESSAGE_PATTERN.matcher(msg).find();
		
	}
	
	public static boolean evaluate(
		String expr, 
		ResultSet rs
	) {
		
		// Rhino context entered for this thread; the expression is evaluated with standard objects
		// only.
		Context cx = Context.enter();
		Scriptable scope = cx.initStandardObjects();
		try {			
			
			// Fixed rewrites turn the expression's operators into JavaScript syntax before it
			// runs.
			expr = expr.replaceAll(a.a(""), a.a(""));
			
			expr = expr.replaceAll(a.a(""), a.a(""));
			
			expr = expr.replaceAll("", a.a(""));
			
			expr = expr.replaceAll(a.a(""), a.a(""));
			
			expr = expr.replaceAll(a.a(""), a.a(""));
			
			expr = expr.replaceAll(a.a(""), a.a(""));
			
			expr = expr.replaceAll(a.a(""), a.a(""));
			
			expr = expr.replaceAll(a.a(""), a.a(""));
			
			StringBuilder sb = new StringBuilder();
			
			// Each column of the current row becomes a variable assignment, with the value
			// inserted as the text getString() returns between fixed fragments.
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {				
				sb.append(rs.getMetaData().getColumnName(i) + a.a("") + rs.getString(i) + a.a(""));				
			}
						
			// The script result is cast to Boolean; a non-boolean result, a script error or an SQL
			// error all end in the catch and give false.
			return (Boolean) cx.evaluateString(scope, sb.toString() + a.a("") + expr + a.a(""), a.a(""), 1, null);
			
		} catch (Exception e) {
			return false;
		}
		
	}
	
	public static String getInteractionErrorMessage(
		String message, 
		Throwable e, 
		Resources r
	) {
		StringBuilder sb = new StringBuilder();
		
		sb.append(a.a("") + stringToJs(message) + a.a(""));
		
		// A null Throwable yields a null trace, in which case the trace section is left out.
		String stackTrace = getStackTrace(e, r);
		
		if (stackTrace != null) sb.append(a.a("")).append(stringToJs(stackTrace)).append(a.a(""));
		
		sb.append(a.a(""));
		
		return sb.toString();
		
	}
	
	public static void documentToXMLFile(Document document, String filename) throws Exception {
		// Serializes with the charset declared by documentToString and writes the bytes in the
		// same Settings.CHARSET, so the declaration matches the file's encoding.
		saveBytesToFile(
			documentToString(document).getBytes(Settings.CHARSET), 
			filename
		);
	}
	
	public static int countCloseParenthesis(String expression){
		// Counts every ')', including those inside quoted text; normalizeExpression compares it
		// with countOpenParenthesis to find balanced groups.
		int count = 0;
		int i = 0;
		while(i < expression.length()){
			if (expression.charAt(i) == ')')
				count++;
			i++;
		}
		return count;
	}
	
	public static void appendBytesToFile(StringBuilder text, String filename) throws IOException {
		appendBytesToFile(text.toString(), filename);
	}
	
	public static String splitValue(String value, String spliter) {
		if (value == null) return null;
		// The split point is floor(length/2); "abcde" with "|" gives "ab|cde", while values of
		// length 0 or 1 come back unchanged.
		int sz = (int) Math.floor(((double) value.length()) / ((double) 2));
		if (value.length() <= 1) return value;
		return value.substring(0, sz) + spliter + value.substring(sz, value.length());
	}
	
	public static boolean isSQLBoolean(int sqlType) {
		if (sqlType == Types.BIT || sqlType == Types.BOOLEAN)
			return true;
		else
			return false;
	}
	
	public static int platform() {
		
		// Decided once per class load by comparing a VM property with a fixed name; any other VM
		// counts as JAVA.
		if (PLATFORM == -1) {
		
			if (System.getProperty(a.a("java.vm.name")).equals(a.a("")))
				PLATFORM = DOTNET;
			else
				PLATFORM = JAVA;
			
		}
		
		return PLATFORM;		
		
	}
	
	public static boolean isLong(Object value) {
		if (value != null && value.toString().length() != 0){
			// Integer, Long, Byte, Short and BigDecimal count, so a BigDecimal of 1.5 returns
			// true; Float, Double and Strings return false.
			if (value instanceof Integer || value instanceof Long || value instanceof Byte || value instanceof BigDecimal || value instanceof Short)
				return true;
			else 
				return false;
		} else
			return false;
	}
	
	public static boolean deleteFolder(File folder) {
		
		// Depth-first: files and subfolders go first so the folder is empty when deleted. The
		// return value reflects only the final delete of folder; failures inside are not reported.
		if (folder.isDirectory()) {
			
			File[] files = folder.listFiles();
			
			for (int i = 0, ii = files.length; i < ii; i++) {
			
				File file = files[i];
				
				if (file.isDirectory()) {
					deleteFolder(file);
				} else {
					file.delete();
				}
			}
			
		}
		
		return folder.delete();
		
	}	
	
	/**
	 * Valida a resposta do ReCaptcha.
	 * 
	 * @param request
	 * @param privateKey
	 * @param challenge
	 * @param answer
	 * @return
	 * @throws WFRUserNotLogged
	 */
	public static ReCaptchaResponse getReCaptchaResponse(
		HttpServletRequest request,
		String privateKey, 
		String challenge,
		String answer
	) throws WFRUserNotLogged {
		
		// The check is made with the client's remote address against the reCAPTCHA service through
		// the library.
		String remoteAddr = request.getRemoteAddr();
		
		ReCaptchaImpl reCaptcha = new ReCaptchaImpl();
		
		reCaptcha.setPrivateKey(privateKey);		
		
		ReCaptchaResponse result = reCaptcha.checkAnswer(remoteAddr, challenge, answer);
		
		return result;		
		
	}	
	
	public static String classFolder() {
		
		// A null result is not cached, so a failed lookup is retried on the next call;
		// removeLastPackage is false here.
		if (CLASS_FOLDER == null) {
			CLASS_FOLDER = classFolder(Functions.class, false);
		}
		
		return CLASS_FOLDER;
		
	}
	
	public static String getJarsPath() throws Exception {
		
		// Builds the classpath prefix for compileFile: archives from a fixed folder beside the
		// class folder, followed by the code locations of the servlet API classes.
		String classFolder = classFolder();
					
		int i = classFolder.lastIndexOf(a.a(""));
		
		// Everything before the last fixed separator in classFolder(), i.e. its parent portion.
		String strPath = classFolder.substring(0, i);
		
		StringBuilder sb = new StringBuilder();
		
		File f = null;
		
		if ((f = new File(strPath + a.a(""))).exists()) {
			
			if (f.isDirectory()) {
				
				for (File p : f.listFiles()) {
					
					String endsWith = p.getCanonicalPath();
					
					// Only entries ending in one of two fixed suffixes are added, each followed by
					// the path separator.
					if (endsWith.endsWith(a.a("")) || endsWith.endsWith(a.a(""))) {					
						sb.append(endsWith).append(File.pathSeparatorChar);
					}
					
				}
				
			}
			
		}
						
		// The servlet request and response types are appended so rule code compiled by javac can
		// reference them, whichever container jar provides them.
		sb.append(getClassPathFromClass(ServletRequest.class));
		
		sb.append(getClassPathFromClass(ServletResponse.class));
		
		sb.append(getClassPathFromClass(HttpServletRequest.class));
		
		sb.append(getClassPathFromClass(HttpServletResponse.class));
								
		return sb.toString();
		
	}
	
	public static void exec(String cmd) {
		WebrunShell.exec(cmd);
	}
	
	public static void setWebrunSelectedSystemCookie(
		HttpServletResponse response, 
		String system
	) {
		
		// Blank names are ignored; the value is trimmed and stored through setCookie with a very
		// long lifetime.
		if (system != null && system.trim().length() > 0) {
		
			setCookie(
				response,
				WEBRUN_SELECTED_SYSTEM_COOKIE,
				system.trim(),
				a.a("")
			);
			
		}
		
	}
	
	public static String getInteractionErrorMessage(
		WebrunException e,
		Resources r
	) {
		
		String message = e.getShowMessage(r);
		
		// An empty display message falls back to the generic "not specified" text before the
		// JavaScript is built.
		if (message == null || message.trim().length() == 0) message = r.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
		
		return getInteractionErrorMessage(message, e, r);
		
	}
	
	public static String getBase64File(String file) throws Exception{
		// Reads the whole file into memory before encoding.
		return com.oreilly.servlet.Base64Encoder.encode(getBytesFromFile(file));
	}	
	
	public static String removeChar(
		String value,
		char arg
	) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		// Removes every occurrence of arg; "a,b,c" with ',' gives "abc".
		while(i < value.length()) {
			if (value.charAt(i) != arg)
				sb.append(value.charAt(i));
			i++;
		}
		return sb.toString();
	}	

	public static boolean isNumeric(String s){
		// True only when the text parses as an int: "12" and "-3" pass, "1.5", " 7" and
		// "3000000000" fail.
		try {
			Integer.parseInt(s);
			return true;
		} catch(Exception e){
			return false;
		}
	}
	
	public static Date getTimeAsDate(String time) {
		
		// Returns null unless the whole text matches isTime's pattern.
		if (!isTime(time)) return null;
		 
		Calendar c = null;
		 
		// data fixa base
		(c = Calendar.getInstance()).set(1980, 0, 1);		
		 
		Matcher m = Pattern.compile(a.a("")).matcher(time);		
		 
		// Only the first match is used; groups 1 and 2 are required, groups 3 and 4 default to 0.
		// A match giving 14 and 05 yields 14:05:00.000 on the base day.
		while (m.find()) {			

			// Group 5 is the AM/PM marker; when present, group 1 goes to the 12-hour HOUR field
			// and a fixed marker value selects PM.
			String t = m.group(5);
			
			// 12 horas
			if (t != null) {				
				
				c.set(Calendar.HOUR,   Integer.parseInt(m.group(1)));				 
				c.set(Calendar.AM_PM, t.equalsIgnoreCase(a.a("")) ? Calendar.PM : Calendar.AM);
				
			} else c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(1)));
				
			// minutos
			c.set(Calendar.MINUTE, Integer.parseInt(m.group(2)));
			
			// segundos
			if ((t = m.group(3)) != null)
				c.set(Calendar.SECOND, Integer.parseInt(t));
			else
				c.set(Calendar.SECOND, 0);
			
			// milisegundos
			if ((t = m.group(4)) != null)
				c.set(Calendar.MILLISECOND, Integer.parseInt(t));
			else
				c.set(Calendar.MILLISECOND, 0);
								
			break;
						
		}
		 
		return c.getTime();
		 
	}
	
	public static final String toJson(Map<String, String> value) {
		
		// A null map is serialized as "{}".
		if (value == null) {
			value = Collections.emptyMap();
		}
	
		Gson gson = new GsonBuilder().create();
		
		// The anonymous TypeToken subclass keeps the generic Map<String, String> type for Gson.
		Type type = new TypeToken<Map<String, String>>(){}.getType();
		
		String json = gson.toJson(value, type);
		
		return json;
		
	}	
	
	public static byte[] getBytesFromFile(String fileName) throws Exception {
		
		File file = new File(fileName);
		
		InputStream is = null;
		
		try {
				
			is = new FileInputStream(file);
			
			// The buffer is sized from the file length; a missing file makes FileInputStream
			// throw.
			byte[] buf = new byte[(int) file.length()];
			
	    	int offset = 0;
	    	
	    	int numRead = 0;
	    	
	    	// Keeps reading until the buffer is full or the stream ends; a short file throws
	    	// WFRException with the file name.
	    	while (offset < buf.length && (numRead = is.read(buf, offset, buf.length - offset)) >= 0) {
	    		offset += numRead;
	    	}
	    	
	    	if (offset < buf.length) {
	    		throw new WFRException(ExceptionMessage.ERROR_COULD_NOT_READ_FILE, file.getName());
	    	}
	    	
	    	return buf;
			
		} finally {
			
			if (is != null) is.close();
			
		}
		
	}
	
	public static String getStackTrace(
		Throwable t, 
		Resources r, 
		boolean forHtml
	) {
		
		String result = null;
		
		// A null Throwable yields null, which callers use to omit the trace.
		if (t != null) {
		
			/**
			 * Obtém a pilha do erro principal.
			 */
			StringWriter sw = new StringWriter();
			
			PrintWriter pw = new PrintWriter(sw);		
			
			t.printStackTrace(pw);
			
			StringBuilder sb = new StringBuilder();
			
			// The main trace comes first under a localized label, separated by fixed HTML text or
			// a newline depending on forHtml.
			sb.append(forHtml ? a.a("") : "");
			sb.append(r.getString(ExceptionMessage.LABEL_GENERATED_EXCEPTION)).append("");
			sb.append(forHtml ? a.a("") : "\n");
			sb.append(sw.getBuffer().toString().trim());
	
			/**
			 * Acrescenta as pilhas das causas.
			 */
			Throwable c = t.getCause();
			
			/**
			 * Limita a quantidade de causas exibidas.
			 */
			int max = 10;
			
			int i = 0;
			
			// At most ten causes are appended, each with its own label; the counter is
			// pre-incremented, so the eleventh is never printed.
			while (c != null && ++i <= max) {
				
				sw = new StringWriter();
				
				pw = new PrintWriter(sw);
			
				c.printStackTrace(pw);					
				
				sb.append(forHtml ? a.a("") : a.a(""));
				sb.append(r.getString(ExceptionMessage.LABEL_CAUSE)).append("");
				sb.append(forHtml ? a.a("") : "\n");
				sb.append(sw.getBuffer().toString().trim());					

				/**
				 * Evitar causalidade circular.
				 */
				if (c == c.getCause())
					c = null;
				else
					c = c.getCause();
				
			}
						
			result = sb.toString();
			
		}
		
		return result;
		
	}
	
	public static Map<String, String> stringToMap(
		String fromBase,
		String entrySep, 
		String keyValueSep, 
		String newEntrySep
	) {
		
		if (fromBase != null) {
			
			// newEntrySep is a regex and entrySep the replacement text, so both must be written
			// accordingly; a null input reaches the three-argument form and gives an empty map.
			String input = fromBase.replaceAll(newEntrySep, entrySep);
			
			return stringToMap(input, entrySep, keyValueSep);
			
		} else {
			
			return stringToMap(fromBase, entrySep, keyValueSep);
			
		}
		
	}
	
	public static Date toDate(String input) {
		// An empty pattern is skipped by the length check, so only the built-in masks are tried.
		return toDate(input, "");
	}
	
	public static Map<String, String> stringToMap(
		String input,
		String entrySep, 
		String keyValueSep
	) {
		// Keys keep their case; lookups are still case-insensitive because the map uses
		// CASE_INSENSITIVE_ORDER.
		return stringToMap(input, entrySep, keyValueSep, false);
	}
	
	public static void appendBytesToFile(String text, String fileName) throws IOException {
		// Encoded with Settings.CHARSET before appending.
		appendBytesToFile(text.getBytes(Settings.CHARSET), fileName);
	}
	
	/**
	 * Função que obtém o conteúdo de uma URL.
	 * 
	 * @param urlStr
	 * @return
	 * @throws Exception
	 */
	public static String getURL(
		String urlStr,
		String encoding,			
		long timeout,
		String password,
		String username
	) throws Exception {

		StringBuffer sb = new StringBuffer();
	
		DataInputStream dt = null;
		
		BufferedReader br = null;
		
		String line;
		
		try { 
			
			// Reads the response line by line with the default charset of InputStreamReader; both
			// streams are closed in finally.
			dt = new DataInputStream(getURLInputStream(urlStr, encoding, timeout, password, username));
	
			br = new BufferedReader(new InputStreamReader(dt));    	
	
			while ((line = br.readLine()) != null) sb.append(line);
			
		} finally {
			
			if (dt != null) dt.close();
			
			if (br != null) br.close();
			
		}		
		
		return sb.toString();
	
	}
	
	/**
	 * Cria um arquivo temporário.
	 * 
	 * @param prefix
	 * @param suffix - Exemplo: .jasper ou .exe
	 * @return
	 * @throws Exception
	 */
	public static File generateTempFile(
		String prefix,
		String suffix
	) throws Exception {
		
		// No folder, so the temp location is chosen by platform.
		return generateTempFile(prefix, suffix, null);	
	
	}
	
	public static boolean isSQLNumeric(
		int sqlType,
		int dataSize,
		int dataDecimals
	) {
		// Only DECIMAL or NUMERIC with both size and decimals positive: NUMERIC(10,2) is true,
		// NUMERIC(10,0) and NUMERIC(0,2) are false.
		if (
			(sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) &&
			dataSize > 0 && dataDecimals > 0
		)
			return true;
		else
			return false;
	}
	
	public static String date() {
		
		Resources r = Resources.getThreadResources();
		
		// Today's date in the thread Resources' date pattern, with a fresh formatter per call.
		SimpleDateFormat sdf = new SimpleDateFormat(r.getDatePattern());
				
		return sdf.format(new Date());
		
	}
	
	public static String getSignatureFromFile(File file) throws Exception {
		// The signature covers only length and timestamp, not content: a 120-byte file with
		// timestamp 1000 hashes the text "1201000". A missing file gives "".
		if (file.exists())
			return MD5AsString(String.valueOf(file.length()) + String.valueOf(file.lastModified()));
		else 
			return "";
	}
	
	/**
	 * Copia uma pasta para outra, ignorando os arquivos que não mudaram.
	 * 
	 * @param source - Pasta de origem
	 * @param target - Pasta de destino
	 * @param mkdir - Define se deve ser criada no destino uma pasta com o nome da origem
	 */
	public static void copyIfNotExistsFolderTo(File source, File target, boolean mkdir) {
		
		// Passes true for the debug flag, which turns on signature comparison so unchanged files
		// are skipped.
		Functions.copyFolderTo(source, target, mkdir, true);
		
	}
	
	public static boolean isBoolean(Object value) {
		// True only for Boolean instances; text such as "true" is false here, see stringToBoolean
		// for text.
		if (value != null && value.toString().length() != 0){
			if (value instanceof Boolean)
				return true;
			else 
				return false;
		} else
			return false;
	}
	
	public static boolean isWindows() {
		// Case-insensitive comparison of so() with a fixed name.
		return so().equalsIgnoreCase(a.a(""));
	}	
	
	/**
	 * Alias de {@link WebrunShell#exec2(String)}
	 * @param cmd
	 * @return
	 * @throws Exception
	 */
	public static String exec2(String cmd) throws Exception {    	
    	return WebrunShell.exec2(cmd);
	}
	
	public static String getURL(String urlStr) {
		
		// Same loop as getSBURL but builds a String; on failure the returned text is a fixed
		// prefix plus the exception message.
		logger.info("", "", a.a("") + urlStr);
		
		String result = "";
	
		try {
	
			URL url = new URL(urlStr);
			InputStream inURL = url.openStream();
	
			byte buf[] = new byte[10240];
			int l = -1;
			while ((l = inURL.read(buf)) >= 0) {
				result += new String(buf, 0, l);
			}
			
			inURL.close();
			
		} catch (Exception e) {
			result = a.a("") + e.getMessage();
			logger.error("", "", e);
		}
	
		return result;
		
	}
	
	public static List<String> resultSetToList(ResultSet rs, List<String> columns) throws Exception{
		// Reads only the current row by column label; the caller must have moved the cursor onto a
		// row.
		List<String> list = new ArrayList<String>();
		int i = 0;
		while(i < columns.size()){
			list.add(rs.getString(columns.get(i)));
			i++;
		}
		return list;
	}
	
	public static <T> boolean compareObjects(
		T o1, 
		T o2,
		String...fieldNames
	) throws Exception {
		// Plain comparison: no accent stripping, no upper-casing, no trimming.
		return compareObjects(o1, o2, false, false, false, fieldNames);		
	}
	
	public static List<String> stringToList(String value, String token, String delimiter){
		// delimiter is a regex replaced by token; the result is then split on the characters of
		// token.
		if(value != null)
			return stringToList(value.replaceAll(delimiter, token), token);
		else
			return stringToList(value, token);
	}	
	
	/**
	 * Converte valores de um JSON para um Map.
	 * 
	 * @param json
	 * @return
	 */
	public static final Map<String, String> fromJson(String json) {
		
		// Null becomes "", which Gson parses to null; that null is then replaced by an immutable
		// empty map, so callers always get a map.
		if (json == null) json = "";
		
		Gson gson = new GsonBuilder().create();
		
		Type type = new TypeToken<Map<String, String>>(){}.getType();
		
		Map<String, String> map = (Map<String, String>) gson.fromJson(json, type);
		
		if (map == null) map = Collections.emptyMap();
		
		return map;
		
	}
	
	public static String MD5AsString(String value) {
		
		// Hashes the text's Settings.CHARSET bytes.
		return MD5AsString(value, Settings.CHARSET);
		
	}
	
	public static boolean isReCaptchaDefined(int level) {
		
		/**
		 * Nenhum captcha estará ativo
		 */
		if (WFRConfig.config().get(a.a(""), a.a("")).trim().length() == 0) return false;
		
		String builtIn = WFRConfig.config().get(
			a.a(""), 
			a.a("")
		).trim();
		
		int b = 0;
	
		// The configured level is clamped to 0..5; non-numeric text leaves it at 0.
		if (builtIn.length() > 0) {
			try {
				b = Integer.parseInt(builtIn);
				b = Math.max(b, 0);
				b = Math.min(b, 5);
			} catch (NumberFormatException e) {}
		}
				
		int sysLevel = b;
		
		/**
		 * Marcado para sempre usar o captcha.
		 */
		if (sysLevel <= 0) return true;
		
		if (level >= sysLevel) return true;
		
		return false;
		
	}
		
	public static int getHashInFileComment(String file) {
		
		int result = -1;
		
		// Returns -1 when the file is missing, the fixed marker is absent, or the text after it is
		// not a plain integer.
		if (Functions.exists(file)) {
			String content = getFileContent(file).toString();
			int posi = content.indexOf(a.a(""));			
			if (posi > -1) {
				int posf = content.indexOf("\n", posi);
				String code = null;
				try {
					// The number starts seven characters after the marker's start and runs to the
					// next newline; "4711" followed by a newline gives 4711, while trailing spaces
					// make valueOf throw and keep -1.
					code = content.substring(posi + 7, posf);
					result = Integer.valueOf(code);
				} catch (NumberFormatException e) {
				}				
			}
		}
		
		return result;			
		
	}
	
	public static void showException(
		JspWriter out,
		Exception e,
		Resources r,
		WFRForm form,
		ApplicationResources ar
	) {
		
		if (e != null) {
			
			// Extracts the user-facing part of the message and translates it when ar is given.
			String message = handleUserErrorMessage(e, r, form, ar);						
			
			try {
				
				// Writes fixed markup including a script path from JS.getPath, then the error
				// script; write errors are swallowed, since the page may already be partly sent.
				out.println(a.a(""));
				out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
				out.println("");
				out.println(a.a(""));
	
				out.println(getInteractionErrorMessage(message, e, r));
				out.println(a.a(""));
				out.println("");
				
			} catch (Exception ex) {}
			
		}
		
	}	

	/**
	 * XOR with a cycling key taken from a.a(""); XOR is its own inverse, so the same call also
	 * encodes. Both conversions use the platform default charset.
	 */
	public static String xorDecrypt(String p) throws Exception {
		byte[] mb = p.getBytes();
		byte[] kb = a.a("").getBytes();
		int keyIndex = -1;
		int i = 0;
		
		while(i < mb.length) {
			// keyIndex starts at -1 so the first byte uses key byte 0; with five bytes and a
			// three-byte key the indices run 0,1,2,0,1.
			keyIndex++;
			if(keyIndex >= kb.length) keyIndex = 0;
			mb[i] = (byte) (mb[i] ^ kb[keyIndex]);
			i++;
		}
		
		return new String(mb);
		
	}	

	/**
	 * Retorna a pasta de arquivos do sistema.
	 * 
	 * @return
	 */
	public static String systemFolder() {
		
		// Cached once set; on systems that are neither Windows nor Linux it stays null and is
		// recomputed on each call.
		if (SYSTEM_FOLDER == null) {
		
			if (Functions.isWindows()) {
				
				// On Windows one of two folders built from environment variables is chosen,
				// depending on whether the first exists.
				if (exists(System.getenv(a.a("")) + a.a("")))
					SYSTEM_FOLDER = System.getenv(a.a("")) + a.a("");
				else
					SYSTEM_FOLDER = System.getenv(a.a("")) + a.a("");				
				
			} else if (isLinux()) {
				
				SYSTEM_FOLDER = "";
								
			}
			
		}
		
		return SYSTEM_FOLDER;
		
	}	
	
	/**
	 * Verifica se uma tabela existe no BD por meio de seu ResultSet.
	 * 
	 * @param table
	 * @param dbConnection
	 * @return
	 */
	public static boolean tableExists(String table,	DBConnection dbConnection) {
		
		// Does not pass the delete flag.
		return tableExists(table, dbConnection, false);
				
	}
	
	public static Element checkRuleReference(Element e) throws Exception{
		
		// Without the attribute the element itself is returned.
		String reference = e.getAttributeValue("");			
	
		/**
		 * Mecanismo de referencia.
		 */
		if (reference != null) {
			// The reference value and element name are placed into a fixed XPath expression
			// evaluated relative to e; no match throws WFRException naming the reference.
			Element pai = (Element) XPath.newInstance(
				a.a("") + e.getName() + a.a("") + reference + a.a(""))
			.selectSingleNode(e);			
			if (pai == null) {
				throw new WFRException(
					ExceptionMessage.ERROR_INVALID_XML_REFERENCE_NOT_FOUND,
					reference
				);						
			}
			e = pai;
		}
		return e;
	}
	
	public static String stringToXMLString(String value) {
		// Same escaping as stringToHTMLDebug except that newlines are kept as real newlines;
		// characters at or above 160 become numeric references and null gives "".
		StringBuffer strBuf = new StringBuffer();
		if (value != null) {
			int stringLen = (value.length());
			int i = 0;
			while (i < stringLen) {
				char c = value.charAt(i);
	
				if (c == ' ') {
					strBuf.append(' ');
				} else if (c == '"') {
					strBuf.append(a.a(""));
				} else if (c == '&') {
					strBuf.append(a.a(""));
				} else if (c == '<') {
					strBuf.append(a.a(""));
				} else if (c == '>') {
					strBuf.append(a.a(""));
				} else if (c == '\n') {
					strBuf.append("\n");
				} else if (c == '\r') {
					strBuf.append(a.a(""));
				} else if ((0xffff & c) < 160) {
					strBuf.append(c);
				} else {
					strBuf.append(a.a(""));
					strBuf.append(new Integer(0xffff & c).toString());
					strBuf.append(';');
				}
				i++;
			}
		}
		return strBuf.toString();
	}	
	
	/**
	 * Realiza o download de um arquivo.
	 * 
	 * @param req
	 * @param res
	 * @param file
	 * @throws Exception 
	 */
    public static void forwardResource(
    	HttpServletRequest req, HttpServletResponse res, 
    	File file
    ) throws Exception {
    	
    	// Headers are described from resourceFile, found from the request URL, while the body
    	// bytes come from the file argument, so callers must pass matching files.
    	SimpleDateFormat sdf = new SimpleDateFormat(a.a(""), Locale.US);
    	    	
    	URL url = new URL(URLDecoder.decode(req.getRequestURL().toString(), ""));
    	
    	// The lower-cased text after the last fixed separator in the URL path is what
    	// getContentType receives.
    	String fileName = 
    		url.getFile().
    		toLowerCase().
    		substring(url.getFile().toLowerCase().lastIndexOf(a.a("")) + 1)
    	;
    	
    	File resourceFile = new File(WFRConfig.dir() + url.getFile().replaceFirst(req.getContextPath(), ""));
    	
		res.addHeader(a.a(""), getContentType(fileName));
		
		res.addHeader(a.a(""), sdf.format(new Date(resourceFile.lastModified())));
		
		// A header value from the absolute value of the File's hashCode, changing when the path
		// changes.
		res.addHeader(a.a(""), String.valueOf(Math.abs(resourceFile.hashCode())));
		
		res.addHeader(a.a(""), a.a(""));
		
		res.addHeader(a.a(""), a.a(""));
		
		InputStream in = null;
		
		try {
			
			in = new FileInputStream(file);
			
			OutputStream out = res.getOutputStream();
			
			int bytesLidos = 0;
			
			byte[] buf = new byte[1024];
			
		    // Copies in 1 KB chunks and flushes; the output stream is left open for the container,
		    // and I/O errors are logged rather than thrown.
		    while((bytesLidos = in.read(buf)) >= 0) {
		    	out.write(buf, 0, bytesLidos);
		    }  
		    
		    out.flush();
			
		} catch(IOException e) {
			logger.error("", "", e);
		} finally {
			if (in != null) in.close();
		}
    	
    }
	
	public static String createCompositeValue(String keys[],String terminalRows[]){
		String compositeValue ="";
		int i = 0,j = 0;
		// Stops at the shorter array, so extra keys or rows are ignored; each pair is written as
		// start marker, key, middle marker, row, final marker.
		while(i<keys.length && j<terminalRows.length ){
			compositeValue += startCompositeValue +keys[i] +middleCompositeValue +terminalRows[j] +finalCompositeValue;
			i++;
			j++;
		}
		return compositeValue;
	}	
	
	public static String fromUTFtoBASE(String param){
		// Same flow as fromISOtoBASE with its own literal source charset: unchanged for null,
		// empty or a matching Settings.CHARSET, and the input is returned as is on an unsupported
		// charset.
		if (Settings.CHARSET.equals("")) return param;
		String paramBanco = null;
		if (null == param || param.equals("")){
			paramBanco = param;
		} else {
			try{
				paramBanco = changeStringCharset(param, "", Settings.CHARSET);
			} catch (UnsupportedEncodingException e) {
				System.out.println(a.a("") + e.getMessage());
				paramBanco = param;
			}
		}
		return paramBanco;
	}


	public static boolean isNumeric(Object value){
		// Checks the runtime class, so a String "5" is false; a call with a String-typed argument
		// resolves to isNumeric(String) instead.
		if(value instanceof Number)
			return true;
		return false;
	}
	
	public static List<String> clearStringToList(String value, String delim){
		List<String> list = new ArrayList<String>();
		if(value != null){
			// Like stringToList, but the list is a plain ArrayList and elements are only trimmed:
			// no trailing-character removal or upper-casing.
			StringTokenizer st = new StringTokenizer(value.trim(), delim);
			while(st.hasMoreTokens()) {
				String element = st.nextToken().trim();
				if (element.length() > 0){
					list.add(element);
				}
			}
		}
		return list;		
	}

	public static String handleUserErrorMessage(String message) {
		
		return handleUserErrorMessage(message, null, null);		
		
	}

	public static Document parseXML(String fileXML, String pathXSD, boolean validate) throws Exception {
		// Missing file returns null; the text is read through getFileContent, which decodes with a
		// fixed charset.
		if (exists(fileXML))
			return parseXMLString(getFileContent(fileXML).toString(), pathXSD, validate);
		return null;
	}

	public static Map<String, Object> objectToMap(final Object object) {

		// Null gives an immutable empty map.
		if (object == null) {
			return Collections.emptyMap();
		}
		
		Map<String, Object> properties = new HashMap<String, Object>();
		
		Method[] methods = object.getClass().getMethods();
		
		for (Method method : methods) {
						
			String methodName = method.getName();
			
			// Every public no-argument method whose name starts with a fixed prefix, including
			// inherited ones; the key drops the first three characters of the method name.
			if (methodName.startsWith(a.a("")) && method.getParameterTypes().length == 0) {
				
				try {
					properties.put(methodName.substring(3), method.invoke(object));
				} catch (Exception e) {
					// A getter that throws is recorded under its full method name with a null
					// value, so such keys differ in form from the others.
					properties.put(methodName, null);
				}
				
			}
			
		}
		
		return properties;
		
	}
	
	public static String translateExpressionForGrid(String expression, WFRForm form){
		// Only this first rewrite runs for an empty expression; everything below needs at least
		// one character.
		expression = expression.replaceAll(a.a(""), a.a(""));
		if(expression.length() > 0){
			
			try {
				
				// Each variable the parser finds is replaced by the code of the first component
				// bound to that field; parse errors are swallowed so the name and description
				// passes still run.
				LogicalExpression le = new LogicalExpression(expression);
				for(int i = 0; i < le.variableNames().length; i++){
					List<WFRComponent> components = form.getComponentsByField(le.variableNames()[i]);
					if(components != null && components.size() > 0){
						WFRComponent comp = components.get(0);
						expression = expression.replaceAll(le.variableNames()[i], a.a("") + comp.getCode() + a.a(""));
					}
				}
				
			} catch (Exception e){
				
			}
			
			// Names and descriptions are used as regexes in replaceAll, so regex characters in
			// them change what matches; names are replaced before descriptions.
			for(WFRComponent component : form.getAllComponents()){
				expression = expression.replaceAll(a.a("") + component.getName() + a.a(""), a.a("") + component.getCode() + a.a(""));
			}
			
			for(WFRComponent component : form.getAllComponents()){
				if(component.getDescription().length() > 0)
					expression = expression.replaceAll(a.a("") + 
							component.getDescription() + a.a(""), a.a("") + component.getCode() + a.a(""));
				else{
					// A component without a description is matched by its field names joined with
					// a fixed separator.
					String field = "";
					for(String column : component.getFields()){
						if(field.length() > 0)
							field += a.a("") + column;
						else
							field = column;
					}
					expression = expression.replaceAll(a.a("") + field + a.a(""), a.a("") + component.getCode() + a.a(""));
				}
			}
			
			// Final fixed rewrites convert the operators for the grid syntax.
			expression = expression.replaceAll(a.a(""), a.a(""));
			expression = expression.replaceAll(a.a(""), a.a(""));
			expression = expression.replaceAll("", a.a(""));
			expression = expression.replaceAll(a.a(""), a.a(""));
			expression = expression.replaceAll(a.a(""), a.a(""));
			expression = expression.replaceAll(a.a(""), a.a(""));
			expression = expression.replaceAll(a.a(""), a.a(""));
			expression = expression.replaceAll(a.a(""), a.a(""));
			
		}
		return expression;
	}	
	
	public static void saveBytesToFile(String text, String filename) throws IOException {
		// Encoded with Settings.CHARSET before writing.
		saveBytesToFile(text.getBytes(Settings.CHARSET), filename);
	}
	
	public static String listToString(List<?> objects, String spliter){
		String lista = "";
		int i = 0;
		while(i < objects.size()){
			if(i != 0)
				lista += spliter;
			// Null elements become "" and every element is trimmed: ["a", null, " b "] with ","
			// gives "a,,b".
			lista += ((objects.get(i) == null ? "" : objects.get(i).toString())).trim();
			i++;
		}
		return lista;
	}

	public static String listToMapString(
		List<?> keys,
		List<?> values,
		String keyValueSep
	) {
		String result = "";
		int i = 0;
		// values must have at least as many entries as keys; a null key or value is written as the
		// text "null" by string concatenation.
		while(i < keys.size()){
			if(result.length() > 0)
				result += a.a("");
			result +=
			keys.get(i) + keyValueSep +	values.get(i)
			;
			i++;
		}
		return result;
		
	}	
	
	public static String getExceptionMessage(
		Throwable t,
		Resources r,
		boolean forHtml
	) {
		
		// Null gives null; a non-Webrun exception may also give null through getMessage().
		if (t == null) return null;
		
		String msg = null;
		
		if (t instanceof WebrunException) {
			msg = ((WebrunException) t).getShowMessage(r, false, forHtml);
		} else {
			msg = t.getMessage();
		}
		
		return msg;
		
	}
	
	public static String replaceCompositeValue(
		String text,
		String token,
		String compositeValue
	) {
		// Locates the first start+token+middle sequence; if it is absent indexOf gives -1, so i1
		// ends up at aux1.length() - 1.
		String aux1 = startCompositeValue.concat(token).concat(middleCompositeValue);
		String aux2 = finalCompositeValue;
		int i1 = text.indexOf(aux1) + aux1.length();
		// i2 is measured inside the substring that begins at i1, not from the start of text.
		int i2 = text.substring(i1).indexOf(aux2);
		text = text.substring(0, i1).concat(compositeValue).concat(text.substring(i2));
		return text;
	}

	public static String encodeStringToBase64(byte[] value){
		// Null stays null rather than becoming an empty string.
		if(value == null)
			return null;
		else
			return com.oreilly.servlet.Base64Encoder.encode(value); 
	}
	
	public static String getFileExtension(File file) {
		// Text after the last fixed separator of the absolute path, trimmed; without a separator
		// the whole path comes back.
		String path = file.getAbsolutePath();
		int i = path.lastIndexOf(a.a(""));
		return path.substring(i+1).trim(); 
	}	
	
	public static String documentToString(Document doc){
		// Raw format keeps text whitespace as is; the declared encoding is Settings.CHARSET and
		// nested elements get two-space indentation.
		Format format = Format.getRawFormat();					
		format.setEncoding(Settings.CHARSET);
		format.setIndent("  ");
		XMLOutputter xmlOutputter = new XMLOutputter(format);
		return xmlOutputter.outputString(doc);
	}
	
	public static void appendBytesToFile(StringBuffer text, String filename) throws IOException {
		appendBytesToFile(text.toString(), filename);
	}
	
	public static boolean isLinux() {
		return so().equalsIgnoreCase(a.a(""));
	}	

	/**
	 * Reads in 254-byte chunks while available() reports bytes, decoding each chunk with the
	 * platform default charset; errors are logged and whatever was read is returned. The caller's
	 * stream is closed here.
	 */
	public static StringBuffer getFileContent(FileInputStream file){
		StringBuffer fileContent = new StringBuffer();
		DataInputStream dt  = null;
		try{
			dt = new DataInputStream(file);
			byte[] b2 = new byte[254];
		 	while(dt.available() != 0){
		 		int k = dt.read(b2);
		 		fileContent.append(new String(b2,0,k));
		 	}
		} catch (Exception ex) {
			logger.error("", "", ex.getMessage(), ex);
		} finally {
			if (dt != null) {
				try {
					dt.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return fileContent;
	}
	
	public static String encodeStringToBase64(String value){
		// Null stays null.
		if(value == null)
			return null;
		else
			return com.oreilly.servlet.Base64Encoder.encode(value);
	}
	
	/**
	 * Exporta um ResultSet para um arquivo DBF, recriando o arquivo caso já exista.
	 * 
	 * @param rs
	 * @param file
	 * @throws Exception
	 */
	public static void exportResultSetToDBF(ResultSet rs, String file) throws Exception {
		
		/**
		 * Normaliza os separadores de caminho.
		 */
		file = file.replace('\\', File.separatorChar).replace('/', File.separatorChar);		

		// Loads a fixed JDBC driver class so DriverManager can find it.
		Class.forName(a.a(""));
		
		File f = new File(file);
		
		new File(f.getParent()).mkdirs();
				
		file = f.getName();
		
		// An existing file is deleted so the create statement below starts from an empty table.
		if (f.exists()) f.delete();
		
		// The upper-cased file name with the first match of a fixed regex removed becomes the
		// table name.
		file = file.toUpperCase().replaceFirst(a.a(""), "");		
		
		Properties properties = new Properties();
		
		properties.setProperty(a.a(""), a.a(""));
				
		Connection conn1 = null;
		
		// The folder holding the file is the database; the URL prefix differs between Linux and
		// other systems.
		if (isLinux())
			conn1 = DriverManager.getConnection(a.a("") + f.getParent(), properties);
		else
			conn1 = DriverManager.getConnection(a.a("") + f.getParent(), properties);		

		String msql = 
		a.a("") +
		file +
		a.a("")
		;
		
		ResultSetMetaData rsmd = rs.getMetaData();
		
		int i = 1;
		
		// Column list from the result set's names and getDBFType, separated by a fixed string,
		// with no trailing separator after the last column.
		while(i <= rsmd.getColumnCount()){
			msql += rsmd.getColumnName(i) + a.a("") + getDBFType(rs, i);
			if(i != rsmd.getColumnCount())
				msql += a.a("");
			i++;
		}
		
		msql += a.a("");

		Statement st = null;

		try {
		
			st = conn1.createStatement();
			st.executeUpdate(msql);

		} finally {
			
			DBConnection.close(st);
			
		}
		
		// do-while inserts the current row before calling next(), so rs must already be positioned
		// on the first row; on an empty result set the first insert fails and is only logged.
		do {
			try {
				
				msql = a.a("") + file + a.a("");

				i = 1;
				
				// One fixed placeholder per column, matching the parameters bound below.
				while(i <= rsmd.getColumnCount()){
					
					msql += a.a("");
					
					if(i != rsmd.getColumnCount())
						msql += a.a("");
					i++;
					
				}
				
				msql += a.a("");

				PreparedStatement st1 = null;
				
				try {

					st1 = conn1.prepareStatement(msql);

					i = 1;
					
					while(i <= rsmd.getColumnCount()){
						
						if(rs.getObject(i) != null){
							
							// Integers bind through setInt, other objects through setObject, and
							// nulls as Types.NULL.
							if (rs.getObject(i) instanceof Integer)
								st1.setInt(i, (Integer) rs.getObject(i));
							else
								st1.setObject(i, rs.getObject(i));
								
						}
						else st1.setNull(i, Types.NULL);
						i++;
						
					}

					// Each row is committed on its own; a failing row is logged and skipped, and
					// the loop moves on.
					st1.execute();

					conn1.commit();
					
				} finally {	
					
					DBConnection.close(st1);
					
				}
				
			} catch (Exception e) {
				
				logger.error("", "", e);
				
			}
			
		} while (rs.next());
				
		conn1.close();
		
	}
	
	public static String formatMessage(
		String pattern,
		Object...arguments
	) {
		// Standard MessageFormat: "Hi {0}" with "x" gives "Hi x"; a single apostrophe starts a
		// quoted section, so write "it''s" to get "it's".
		return new MessageFormat(pattern).format(arguments);
	}	
	
	public static String splitTags(String value) {
		StringBuilder newValue = new StringBuilder();
		// For each match, group 1 or else group 2 is split in the middle by splitValue with a
		// fixed separator; text between matches is copied untouched. A tag "abcd" becomes "ab",
		// separator, "cd".
		Matcher m = Pattern.compile(a.a("")).matcher(value);
		int lastTag = 0;		
		while (m.find()) {
			String tag = m.group(1);			
			int startIndex = -1, endIndex = -1;			
			if (tag != null) {
				startIndex = m.start(1);
				endIndex = m.end(1);
			} else {
				startIndex = m.start(2);
				endIndex = m.end(2);
				tag = m.group(2);
			}
			newValue.append(value.substring(lastTag, startIndex));
			newValue.append(splitValue(tag, a.a("")));
			lastTag = endIndex;
		}
		newValue.append(value.substring(lastTag));
		return newValue.toString();
	}	
	
	// procura arquivos que possuam uma determinada extensão em um determinado diretório
    public static List<File> searchFilesWithExtension(
    	String directory, 
    	String[] patterns, 
    	boolean caseSensitive
    ) {
        List<File> listPropertiesInDir = new ArrayList<File>();

        DirectoryScanner scanner = new DirectoryScanner();
        scanner.setIncludes(patterns);
        scanner.setBasedir(directory);
        scanner.setCaseSensitive(caseSensitive);
        scanner.scan();

        String[] files = scanner.getIncludedFiles();

        for (String pathFile : files) {
            // Form the absolute path
            listPropertiesInDir.add(new File(directory + File.separatorChar + pathFile));
        }
        return listPropertiesInDir;
    }	

    public static boolean implementsOrExtends(
    	Class<?> control, 
    	Class<?> argument
    ) {
        // True when control equals argument or is a subtype of it; swapping the arguments gives a
        // different answer.
        return argument.isAssignableFrom(control);
    }	
    
	public static Map<String, String> extractCompositeValue(String compositeValue) {
		Map<String, String> result = new LinkedHashMap<String, String>();		
		// Each match's group 1 is split at a fixed separator into key and value; a repeated key
		// overwrites the value but keeps its first position in the LinkedHashMap.
		Matcher m = Pattern.compile(a.a("")).matcher(compositeValue);
		String str;
		String key, value;
		int idx;
		while (m.find()) {
			str = m.group(1);
			idx = str.indexOf("");
			key = str.substring(0, idx);
			value = str.substring(idx + 1);
			result.put(key, value);
		}
		return result;
	}    
	
	/**
	 * Traduções em tempo real.
	 * 
	 * @param message Mensagem base.
	 * @param form Formulário de origem.
	 * @param applicationResources Configurações globais.
	 * @return
	 */
	public static String translate(
		String message, 
		WFRForm form,
		ApplicationResources applicationResources,
		Object...params
	) {
		// Without a form no entry language is passed; otherwise the form's base-language property
		// is used.
		if (form == null) {			
			return translate(message, (String) null, applicationResources, params);			
		}		
		return translate(
			message, 
			form.getProperty(ComponentProperty.IDIOMA_BASE), 
			applicationResources, 
			params
		);
		
	}	
	
	public static void setStatementParams(
		List<Variant> params, 
		PreparedStatement stm
	) throws Exception {
		// Null statement or null list does nothing; JDBC parameters are 1-based, hence i+1.
		if (stm != null && params != null){
			for(int i = 0; i < params.size(); i++){
				Variant param = params.get(i);
				if (param.getType() == WFRRuleType.NULL){
					try {
						// A NULL takes its SQL type from parameter metadata; drivers without that
						// support fall back to Types.NULL.
						stm.setNull(i+1, stm.getParameterMetaData().getParameterType(i+1));
					} catch (Exception e) {
						stm.setNull(i+1, Types.NULL);
					}
				}
				else if(param.getType()==WFRRuleType.LONG){
						stm.setLong(i+1, param.getLong());
				} else if(param.getType()==WFRRuleType.DOUBLE){
					stm.setDouble(i+1, param.getDouble());
				} else if(param.getType()==WFRRuleType.BOOLEAN){
					stm.setBoolean(i+1, param.getBoolean());
				} else if(param.getType()==WFRRuleType.DATE){
					// DATE values bind as Timestamp, so the time of day is kept.
					stm.setTimestamp(i+1, new java.sql.Timestamp(param.getDate().getTime()));
				} else if(param.getType()==WFRRuleType.STRING){
					stm.setString(i+1, param.getString());
				}
				else{
					// Any other rule type goes through setObject with the raw object.
					stm.setObject(i+1, param.getObject());
				}
			}
		}
	}	
	
	/**
	 * Pasta onde as classes podem ser encontradas.
	 * 
	 * @param type
	 * @return
	 */
	public static String classFolder(
		Class<?> type,
		boolean removeLastPackage
	) {
		try {
			// Errors are logged and turned into null, which classFolder() then declines to cache.
			return WebrunClassLoader.classFolder(type, removeLastPackage);
		} catch (Exception e) {
			logger.error(e);
		}
		return null;
		
	}	
	
	/**
	 * Transforma String em Date
	 * 
	 * @param data
	 * @param datePattern
	 * @return
	 */
	public static Date toDate(
		String data,
		String datePattern,
		Resources r
	) {
		
		// Null text gives null; r supplies the locale's date pattern used in several masks.
		if (data == null) return null;
		
		SimpleDateFormat sdf = null;
		
		String DATE_PATTERN = r.getDatePattern();
		
		// Masks are tried in order and the first that parses wins. parse(String) stops once the
		// pattern is satisfied and ignores trailing text, so masks extending DATE_PATTERN come
		// before DATE_PATTERN itself; otherwise a date with time would parse with the time
		// dropped.
		String[] mascaras = new String[] {
			datePattern,
			DATE_PATTERN + a.a(""),
			DATE_PATTERN + a.a(""),
			DATE_PATTERN + a.a(""),
			a.a(""),
			a.a(""),
			a.a(""),
			DATE_PATTERN,
			a.a(""),
			a.a(""),
			a.a(""),
		};
	
		for (int i = 0; i < mascaras.length; i++) {
			// Null or empty masks, such as an empty datePattern, are skipped; no match gives null.
			if (mascaras[i] != null && mascaras[i].length() > 0) {
				try {
					sdf = new SimpleDateFormat(mascaras[i]);
					return sdf.parse(data);
			} catch (Exception e) {}
			}
		}
		return null;
		
	}	
	
	public static String firstToUpper(String value) {
		// First character upper, rest lower: "hELLO" becomes "Hello"; a single character is
		// upper-cased and "" stays "".
		if(value.length() >= 2){
			String result = value.substring(0, 1).toUpperCase();
			result += value.substring(1).toLowerCase();
			return result;
		} else
			return value.toUpperCase();
	}
	
	public static String fromBASEtoISO(String param){
		// Reverse of fromISOtoBASE: from Settings.CHARSET to the fixed charset, with the same
		// early returns and fallback.
		if (Settings.CHARSET.equals(a.a(""))) return param;
		String paramBanco = null;
		if (null == param || param.equals("")){
			paramBanco = param;
		} else {
			try {
				paramBanco = changeStringCharset(param, Settings.CHARSET, a.a(""));
			} catch (UnsupportedEncodingException e) {
				System.out.println(a.a("") + e.getMessage());
				paramBanco = param;
			}
		}
		return paramBanco;
	}
	
	/**
	 * Formata uma data com o padrão informado.
	 */
	public static String formatDateTime(
		java.util.Date d,
		String pattern
	) {
		// A fresh formatter per call; pattern follows SimpleDateFormat syntax.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(d);
	}	
	
	/**
	 * Localiza uma lingua com base no cabeçalho da requisição.
	 * 
	 * @param req
	 * @return
	 */
	public static Locale getLocale(HttpServletRequest req) {
		
		Locale l = null;
		
		// Null request gives the default locale.
		if(req != null){
			
			Enumeration<Locale> locales = req.getLocales();
			
			// Locales arrive in the client's preference order; the first one whose text form is a
			// supported language key wins.
			while (locales.hasMoreElements()) {
				
				l = locales.nextElement();
				
				Language language = Resources.getLanguages().get(l.toString());
				
				// se for encontrada uma língua suportada
				if (language != null) return l;
				
			}
			
		}
		
		return Resources.DEFAULT_LOCALE;
		
	}	
	
	public static String translate(
		String message, 
		String entryLanguage,
		ApplicationResources applicationResources,
		Object... params
	) {
		
		// The base language is the source unless the current thread has Resources, whose locale
		// then takes over.
		String fromLanguage = applicationResources.getBaseLanguage();
		Resources r = null;
		/**
		 * Usa a língua dos recursos da thread atual, quando houver.
		 */
		if ((r = Resources.getThreadResources()) != null) {
			fromLanguage = r.getLocale().toString();
		}
		
		String result = applicationResources.translate(message, entryLanguage, fromLanguage);
		
		// Only with parameters is the translated text run through MessageFormat, so quotes and
		// braces in it matter only in that case.
		if (params != null && params.length > 0) result = Functions.formatMessage(result, params);
		
		return result;
		
	}	
	
	public static String fileMD5(File f) throws Exception {
		// Hashes the full content, unlike getSignatureFromFile, which hashes only size and
		// timestamp.
		return MD5AsString(getBytesFromFile(f.getAbsolutePath()));		
	}		
	
	public static String fix4Zeros(String zeros){
		String result = "";
		// Pads by magnitude with fixed prefixes for values below 10, 100 and 1000; values of 1000
		// and more are unchanged. Non-numeric text throws NumberFormatException.
		int i = Integer.parseInt(zeros);
		if(i < 10)
			result = a.a("") + i;
		else if(i < 100)
			result = a.a("") + i;
		else if(i < 1000)
			result = "" + i;
		else
			result = String.valueOf(i);
		return result;
	}

	public static Number toNumber(String value, Locale l) {
		
		// Null gives null; unparsable text also gives null.
		if (value == null) return null;
		
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(l);
		
		value = value.trim();
		
		// remove os separadores de milhar
		value = value.replace(String.valueOf(symbols.getGroupingSeparator()), "");
		
		// muda o divisor decimal para o divisor padrão
		value = value.replace(symbols.getDecimalSeparator(), '.');

		boolean success = true;
		
		Number result = null;
		
		try {			
			result = Long.valueOf(value);
		} catch (NumberFormatException e) {
			success = false;
		}
		
		if (!success) {
			try {
				result = Double.valueOf(value);
			} catch (NumberFormatException e) {}		
		}
		
		return result;
		
	}

	public static Date toDate(String data, String datePattern) {

		// Same ordered trial as the Resources overload, with a fixed list of masks after
		// datePattern; no match gives null.
		if (data == null) return null;
		
		SimpleDateFormat sdf = null;
		
		String[] mascaras = new String[] {
			datePattern,

			a.a(""),			
			a.a(""),			
			a.a(""),
			a.a(""),
			a.a(""),
			a.a(""),
			a.a(""),
			a.a(""),
			a.a(""),
			a.a("")			
		};

		Date date = null;
		
		for (int i = 0; i < mascaras.length; i++) {
			if (mascaras[i] != null && mascaras[i].length() > 0) {
				try {
					sdf = new SimpleDateFormat(mascaras[i]);
					date = sdf.parse(data);
					return date;
				} catch (Exception e) {
				}
			}
		}
		return date;
		
	}	
	
	public static String MD5AsStringFromFile(File arquivo) throws Exception {
		DataInputStream p = null;
		FileInputStream rg = null;
		// Reads with available() in 254-byte chunks and feeds each read into the digest.
		try {
			MessageDigest md = MessageDigest.getInstance(a.a(""));
			byte[] b2;
			rg = new FileInputStream(arquivo);
			p = new DataInputStream(rg);
			b2 = new byte[254];
			while(p.available() != 0){
				int k = p.read(b2);
				md.update(b2, 0, k);
			}
			// convertBytes maps signed bytes to 0..255 so toHexString gives at most two digits per
			// byte; fix2Zeros receives each one.
			int[] digest = convertBytes(md.digest());
			String assinatura = "";
			int j = 0;
			while(j < digest.length){
				assinatura+=fix2Zeros(Integer.toHexString(digest[j]));
				j++;
			}
			return assinatura;
		} finally {
			if (p != null)
				p.close();
			if (rg != null)
				rg.close();
		}
	}

	/**
	 * Pasta dos fontes das regras.
	 * 
	 * @return
	 */
	public static String rulesSourceFolder() {
		
		// Cached after the first call unless setSourceFolder replaces it.
		if (SOURCE_FOLDER == null) {
			
			SOURCE_FOLDER = WFRConfig.dir() + a.a("");
			
		}
		
		return SOURCE_FOLDER;
		
	}	
	
	public static Document parseXML(
		String fileXML,
		String pathXSD
	) throws Exception {
		// Validation is on by default.
		return parseXML(fileXML, pathXSD, true);
	}	
	
	public static void compileFile(
		String method, 
		String code,
		String classFolder
	) throws Exception {
		// No config text; code only names the source in logs and errors.
		compileFile(new String[]{method}, code, null, classFolder);		
	}	

	public static HTMLError formatHTMLError(Exception exception, WFRForm form){
		// No component, so the error refers to the form only.
		return formatHTMLError(exception, null, form);
	}
	
	public static String reduceVariable(String var, boolean globalVar){
		String original = var;
		if(var != null){
			// Global names: accents removed, upper-cased, trimmed and then rewritten by fixed
			// regexes.
			if(globalVar){
				var = Functions.translateAcentos(var.toUpperCase()).trim().replaceAll("", a.a(""));
				Matcher m = Pattern.compile(a.a("")).matcher(var);
				var = m.replaceAll(a.a(""));
			} else {
				// Local names: accents removed, fixed regex cleanup and trimming, then
				// firstToUpper, which lower-cases everything after the first letter.
				var = Functions.translateAcentos(var);
				Matcher m = Pattern.compile(a.a("")).matcher(var);
				var = m.replaceAll(a.a("")).trim();
				m = Pattern.compile(a.a("")).matcher(var);
				var = m.replaceAll(a.a("")).trim();
				var = var.replaceAll(a.a(""), a.a("")).replaceAll(a.a(""), a.a(""));
				var = var.trim();
				var = Functions.firstToUpper(var);
				String aux = var;
				int i;
				// Each fixed separator is removed and the text after it passed through
				// firstToUpper, so every segment after a separator starts upper-case.
				while((i = aux.indexOf(a.a(""))) != -1){
					String aux1 = aux.substring(i + 1);
					aux = aux.substring(0, i);
					aux = aux + Functions.firstToUpper(aux1);
				}
				var = aux;
			}
		}
		// A result that is blank is retried with a fixed prefix in front of the incoming value;
		// the recursion ends only when that prefixed text reduces to something non-blank.
		if(var == null || var.trim().length() == 0)
			var = reduceVariable(a.a("") + original, globalVar);
		return var;
	}

	public static String reduceVariable(String var){
		// Local-variable style by default.
		return reduceVariable(var, false);
	}
	
	public static void showException(
		Exception e,
		PrintWriter out, 
		Resources r,
		WFRForm form,
		ApplicationResources ar
	) {
		
		if (e != null) {
			
			String message = null;
			
			// A missing or blank message gets the generic text; otherwise only the user-facing
			// part is kept and translated when ar is given.
			if ((message = getExceptionMessage(e, r)) == null || message.trim().length() <= 0) {
				message = r.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
			} else {
				message = handleUserErrorMessage(e, r, form, ar);									
			}
			
			out.println(getInteractionErrorMessage(message, e, r));					
			
		}
		
	}	
	
	public static List<String> getDirList(String dirPath) {
		
		// A missing folder gives null from listFiles(), which leaves the list empty.
		File[] files = new File(dirPath).listFiles();
		
		List<String> list = new ArrayList<String>();
		
		if (files != null) {
			for (File file : files) {
				// Only regular files are listed, by name, and the list is sorted alphabetically.
				if (file.isFile())
					list.add(file.getName());
			}
		}
		
		Collections.sort(list);

		return list;
		
		
	}
	
	public static File getDir(String dirPath) {
		File dir = new File(dirPath);
		// Created when missing; the File is returned even if mkdirs() failed.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}	

	public static <T> boolean listFindObject(
		List<T> list, 
		T object, 
		boolean ignoreCaseA, 
		boolean ignoreCaseB,
		boolean trim,
		String...fieldNames
	) throws Exception {
		
		// Null or empty lists are false; the first element for which compareObjects is true ends
		// the search.
		if (list == null || list.isEmpty()) return false;
		
		for (int i = 0; i < list.size(); i++) {
			
			// The first flag reaches compareObjects' accent-stripping parameter and the second its
			// upper-casing parameter.
			if (compareObjects(object, list.get(i), ignoreCaseA, ignoreCaseB, trim, fieldNames)) {				
				return true;				
			}
			
		}
		
		return false;
		
	}
	
	/**
	 * Salva um arquivo de maneira sincronizada com o banco de dados. Se o arquivo já estiver
	 * sendo salvo por outro usuário, esta função aguarda até que a outra gravação termine.
	 * 
	 * @param system
	 * @param data
	 * @param path
	 * @param fileData
	 * @param ignoreTable
	 */
	public static void saveDBFile(
		WFRSystem system, 
		DBConnection data, 
		String path, 
		byte[] fileData,
		boolean ignoreTable
	){
		
		// With ignoreTable nothing is written, not even the disk copy.
		if (ignoreTable) return;
		
		// Same path normalization and lock key as getDBFile, so readers and writers of one path
		// exclude each other.
		path = path.replace('\\', '/');
		
		File file = new File(path);
		
		/**
		 * Indica se o arquivo deve ser gravado em disco.
		 */
		boolean export = false;
		
		StringSemaphore.acquire(path, 10 * 1000);
		
		try {
			
			if (system.getFileTableExists()) {
				
				boolean exists = false;
				
				Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
				
				ResultSet rs = null;
				
				try{
					// Existence is checked by the lower-cased path; lookup errors are logged and
					// treated as "row absent", which leads to an insert.
					rs = data.getResultSetParameterized(a.a(""), path.toLowerCase());					
					exists = rs.next();
				} catch (Exception e) {
					logger.error("", system.getCode(), e);
				} finally {
					DBConnection.close(rs);
				}
				
				// Update and insert use different fixed statements, and the insert takes one more
				// parameter.
				String updateTypeSql;	
				
				if (exists) 
					updateTypeSql = a.a("");
				
				else 
					updateTypeSql = a.a("");
				
				PreparedStatement stm = null;			
				
				int i = 1;
					
				try {
					stm = data.getPreparedStatement(updateTypeSql);
					
					// Binding order must match the chosen statement: bytes, MD5 hex of the bytes,
					// creation time only on insert, modification time, lower-cased path.
					stm.setBytes(i++, fileData);
					
					stm.setString(i++, MD5AsString(fileData));
					
					if (!exists) stm.setTimestamp(i++, now);
					
					stm.setTimestamp(i++, now);
					
					stm.setString(i++, path.toLowerCase());
					
					stm.executeUpdate();
					
				} catch (Exception e) {
					logger.error("", system.getCode(), e);
				} finally {
					DBConnection.close(stm);
				}
				
				// The disk copy is written even when the database write failed, since that error
				// was only logged.
				export = true;
				
				if (!exists || !file.exists()) {
					
					// LastModified do arquivo recebe a mesma data que foi inserido na table
					file.setLastModified(now.getTime());
					
				}
				
			} else {
				
				// Without the file table the bytes go only to disk.
				export = true;
				
			}
			
			if (export) {
					
				try {
					saveBytesToFile(fileData, file);
				} catch (IOException e) {					
					logger.error("", system.getCode(), e);
				}							
				
			}
			
		} finally {
			
			StringSemaphore.release(path);
		
		}		
	
	}	
	
	public static void setParams(PreparedStatement stmt, List<?> params) throws SQLException {
		
		// No log buffer.
		setParams(stmt, params, null);
		
	}	
	
	public static String stringToHTMLString(String value) {
		// Like stringToXMLString, but newlines become a fixed string and carriage returns fall
		// into the below-160 branch, so they are copied as is.
		StringBuffer sb = new StringBuffer();
		if (value != null) {
			for (int i = 0, ii = value.length(); i < ii; i++) {
				char c = value.charAt(i);
				if (c == ' ') {
					sb.append(' ');
				} else if (c == '"') {
					sb.append(a.a(""));
				} else if (c == '&') {
					sb.append(a.a(""));
				} else if (c == '<') {
					sb.append(a.a(""));
				} else if (c == '>') {
					sb.append(a.a(""));
				} else if (c == '\n') {
					sb.append(a.a(""));
				} else if ((0xffff & c) < 160) {
					sb.append(c);
				} else {
					sb.append(a.a(""));
					sb.append(new Integer(0xffff & c).toString());
					sb.append(';');
				}
			}
		}
		return sb.toString();
	}	
	
	/**
	 * Converte um texto em um mapa, separando as entradas por entrySep.
	 * 
	 * @param values
	 * @param entrySep
	 * @param keyValueSep
	 * @param ignoreCase
	 * @return
	 */
	public static Map<String, String> stringToMap(
		String values,
		String entrySep,
		String keyValueSep,
		boolean ignoreCase
	) {
		
		// Entries come from stringToList, which drops empty pieces and strips one trailing fixed
		// character from each.
		List<String> elementos = stringToList(values, entrySep);
		
		// Keys compare case-insensitively: two keys differing only in case collapse into one, the
		// later value wins and the first spelling of the key is kept; iteration follows
		// case-insensitive key order, not input order.
		TreeMap<String, String> mapa = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		
		for (int i = 0, ii = elementos.size(); i < ii; i++) {
			
			String element = elementos.get(i);
			
			String key = "";
			String value = "";
			
			int indexOfKeyValueSep = -1;
			
			if ((indexOfKeyValueSep = element.indexOf("")) != -1) {
				
				key = element.substring(0, indexOfKeyValueSep);
				value = element.substring(indexOfKeyValueSep + 1);
				
			} else {
				
				key = element;				
				
			}
			
			// Entries whose key is empty are dropped; ignoreCase stores keys upper-cased.
			if (key.length() > 0) mapa.put(ignoreCase ? key.toUpperCase() : key, value);
						
		}
		
		return mapa;
		
	}	
	
	public static String MD5AsString(
		byte[] conteudo
	) {
		
		// Any exception, such as a null array or a missing algorithm, yields "".
		try{
			
			MessageDigest md = MessageDigest.getInstance(a.a(""));
			
			md.update(conteudo);
			
			int[] digest = convertBytes(md.digest());
			
			String assinatura = "";
			
			int j = 0;
			while (j < digest.length) {
				assinatura += fix2Zeros(Integer.toHexString(digest[j]));
				j++;
			}
			
			return assinatura;
			
		} catch(Exception e){
			return "";
		}
	}
	
	/**
	 * Retorna o conteúdo de um arquivo de texto.
	 * 
	 * @param filename Nome do arquivo.
	 */	
	public static StringBuffer getFileContent(String filename) {

		// Each 254-byte chunk is decoded separately with a fixed charset; a missing file is logged
		// and an empty buffer returned, so callers such as parseXML check existence first.
		StringBuffer fileContent = new StringBuffer();

		DataInputStream dt = null;

		FileInputStream fs = null;

		try {

			fs = new FileInputStream(filename);

			dt = new DataInputStream(fs);

			byte[] b2 = new byte[254];

			while (dt.available() != 0) {

				int k = dt.read(b2);

				fileContent.append(new String(b2, 0, k, a.a("")));

			}

		} catch (Exception ex) {

			logger.error("", "", ex.getMessage(), ex);

		} finally {

			if (dt != null) {
				try {
					dt.close();
				} catch (IOException ex) {}
			}

			if (fs != null) {
				try {
					fs.close();
				} catch (IOException ex) {}
			}

		}

		return fileContent;

	}

	
	/**
	 * Formata uma data no padrão do sistema
	 * 
	 * @param d
	 * @return
	 */
	public static String formatDate(java.util.Date d){
		// Uses the thread Resources' date pattern; a thread without Resources cannot use this
		// method.
		Resources r = Resources.getThreadResources();
		SimpleDateFormat sdf = new SimpleDateFormat(r.getDatePattern());
		return sdf.format(d);
	}	
	
	/**
	 * Obtém diretório de arquivos temporarios
	 * 
	 * @return
	 */
	public static String temporaryFolder() {
		// Cached; a trailing separator is removed, so a value ending in a separator is stored
		// without it.
		if (TEMP_FOLDER == null) {
			TEMP_FOLDER = System.getProperty(a.a("java.io.tmpdir"));
			if (TEMP_FOLDER.endsWith(File.separator))
				TEMP_FOLDER = TEMP_FOLDER.substring(0, TEMP_FOLDER.length() - 1);
		}
		return TEMP_FOLDER;
	}	
	
	/**
	 * Converte um map para string usando uma separação personalizada.
	 * 
	 * @param map
	 * @param assignment
	 * @param token
	 * @return
	 */
	public static String mapToString(
		Map<?, ?> map,
		String assignment,
		String token
	) {
		
		// Order follows the map's own iteration order: an ordered map with a=1 and b=2, "=" and
		// ";" gives "a=1;b=2".
		Set<?> keys = map.keySet();
		
		Object[] values = keys.toArray(); 
		
		StringBuffer sb = new StringBuffer();
		
		int i = 0;
		
		while (i < values.length) {
			
			Object object1 = values[i];
									
			sb.append(object1).append(assignment).append(map.get(object1));
			
			/**
			 * Adiciona o token entre os elementos.
			 */
			if (i != values.length - 1) sb.append(token);
			
			i++;
			
		}
		
		return sb.toString();
		
	}	
	
	public static String platformName() {
	    // One of two fixed names depending on platform().
	    if (platform() == JAVA)
	      return a.a("");
	    else
	      return a.a("");
	}
	
	/**
	 * Zero or negative counts give "", and "ab" repeated 3 times gives "ababab".
	 */
	public static String stringRepeat(String value, int occurrence) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while(i < occurrence) {
			sb.append(value);
			i++;
		}
		return sb.toString();
	}	
	public static boolean extensionIS(File f, String extensao) {
		
		// A null File never matches; otherwise only its name, not the path, is tested.
		if (f == null) return false;
		
		return extensionIS(f.getName(), extensao);
		
	}
	
	public static String drive() {
		if (DRIVE == null) {
			// On the system matching a fixed name, the first two characters of classFolder();
			// cached after the first call.
			if (so().equalsIgnoreCase(a.a(""))) {
				DRIVE = classFolder().substring(0, 2);
			} else {
				DRIVE = "";
			}
		}
		return DRIVE;
	}	
	
	public static boolean isDotNetSource(String file) {
		// Whole-name regex match against a fixed pattern.
		return file.matches(a.a(""));
	}
	
	/**
	 * Escreve a exceção final na resposta.
	 * 
	 * @param t
	 * @param out
	 * @param response
	 * @param r
	 * @param form
	 * @param ar
	 */
	public static void formatFinalException(
		Throwable t,
		PrintWriter out,
		HttpServletResponse response,
		Resources r,
		WFRForm form,
		ApplicationResources ar
	) {
		// WebrunException output is wrapped in fixed opening and closing markup unless out is an
		// InnerPrintWriter, which receives only the body.
		if (t instanceof WebrunException) {
			
			if (!(out instanceof InnerPrintWriter)) {
				out.println(a.a(""));
				out.println(a.a(""));
				out.println("");			
				out.println(a.a(""));			
			}
			
			// A content type starting with a fixed prefix gets a full page with the escaped
			// message and stack trace; otherwise the error is emitted as the interaction script.
			if (response.getContentType().startsWith(a.a(""))) {
			
				String message = ((WebrunException) t).getShowMessage(r);
	
				if (message == null || message.trim().length() == 0) message = r.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
				 	
				out.print(a.a("") + Settings.CHARSET + a.a(""));
				
				out.print(a.a(""));				
				out.print(a.a("") + Functions.stringToHTMLString(message) + a.a("") + Functions.stringToHTMLString(Functions.getStackTrace(t, r)) + a.a(""));
				out.print(a.a(""));
				
			} else {			
				out.println(getInteractionErrorMessage((WebrunException) t, r));
			}
			
			if (!(out instanceof InnerPrintWriter)) {
				out.println(a.a(""));
				out.println("");
			}
			
		} else if (out != null) {
			
			// A blank message falls back to the cause's message; only a non-blank result is
			// reduced to its user part and translated, otherwise the generic text is used.
			String message = t.getMessage();
			
			if (message == null || message.trim().length() == 0) {
				if (t.getCause() != null) {
					message = t.getCause().getMessage();					
				}										
			}
			
			if (message != null && message.trim().length() > 0) {
				message = handleUserErrorMessage(message, form, ar);
			} else {
				message = r.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
			}			
			
			if (response.getContentType().startsWith(a.a(""))) {			
				out.print(a.a("") + Settings.CHARSET + a.a(""));
				out.print(a.a(""));				
				out.print(a.a("") + Functions.stringToHTMLString(message) + a.a("") + Functions.stringToHTMLString(Functions.getStackTrace(t, r)) + a.a(""));
				out.print(a.a(""));
			} else {			
							
				if (!(out instanceof InnerPrintWriter)) {
					out.println(a.a(""));
					out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));				
					out.println("");
					out.println(a.a(""));
				}
							
				out.println(getInteractionErrorMessage(message, t, r));
								
				// Report failures get one extra fixed line after the error script.
				if (t instanceof WFRReportException) out.println(a.a(""));
				
				if (!(out instanceof InnerPrintWriter)) {
					out.println(a.a(""));
					out.println("");
				}
				
		
			}
		}
	} 	
	
	public static Date getLastModifiedDate(String fileName) throws Exception {
		// Missing files get the fixed fallback date from the File overload.
		return getLastModifiedDate(new File(fileName));	
	}
	
	public static void checkLoginReCaptcha(HttpServletRequest request) throws WFRUserNotLogged {
		
		// The private key comes from a fixed configuration entry.
		String privateKey = WFRConfig.config().get(a.a(""), a.a(""));
		
		String challenge = request.getParameter(a.a(""));
		
		String response = request.getParameter(a.a(""));
		
		// Request attributes are used when the parameters are absent; with either still missing,
		// login is refused before contacting the service.
		if (challenge == null && request.getAttribute(a.a("")) != null) challenge = request.getAttribute(a.a("")).toString();
		
		if (response == null && request.getAttribute(a.a("")) != null) response = request.getAttribute(a.a("")).toString();
		
		if (challenge == null || response == null) throw new WFRUserNotLogged(ExceptionMessage.ERROR_INCORRECT_CAPTCHA_CHALLENGE);
		
		ReCaptchaResponse reCaptchaResponse = getReCaptchaResponse(request, privateKey,	challenge, response);
		
		// Known error codes from the library map to specific messages; any other code gives the
		// generic "incorrect captcha" message.
		if (!reCaptchaResponse.isValid()) {
			
			String error = reCaptchaResponse.getErrorMessage();
			
			if (a.a("").equals(error)) {
				throw new WFRUserNotLogged(ExceptionMessage.ERROR_INCORRECT_CAPTCHA);
			}
			
			if (a.a("").equals(error)) {
				throw new WFRUserNotLogged(ExceptionMessage.ERROR_INCORRECT_CAPTCHA_CHALLENGE);
			}
			
			if (a.a("").equals(error)) {
				throw new WFRUserNotLogged(ExceptionMessage.ERROR_INCORRECT_CAPTCHA_PRIVATE_KEY);
			}
			
			throw new WFRUserNotLogged(ExceptionMessage.ERROR_INCORRECT_CAPTCHA);
		}
		
	}
	
	/**
	 * Limpa um path. Exclui uma pasta mesmo que esta contenha uma hierarquia.
	 * 
	 * @param pastaAlvo
	 */
	public static void cleanPath(File pastaAlvo) {
		
		// Unlike deleteFolder, a null listing is tolerated and errors on single entries are
		// ignored; the result of the final delete is not reported.
		File[] directory = pastaAlvo.listFiles();
		
		if(directory != null) {
			
			for (File subarquivos : directory) {
				
				try {
					
					if (subarquivos.isDirectory()) cleanPath(subarquivos);
					else subarquivos.delete();
					
				} catch (Exception ign) {}
				
			}
			
		}
		
		pastaAlvo.delete();
		
	}
	
	public static void createLoading(PrintWriter out, String urlImage, boolean DIS, Resources r){
		// With DIS set, extra fixed lines surround the loading markup.
		if (DIS) {
			out.println("");
		}
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		// The image URL and the Resources locale are inserted into fixed markup.
		out.println(a.a("") + urlImage + a.a("") + r.getLocale() + a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		if (DIS) {
			out.println("");
		}
	}
	
	public static boolean isJavaPlatform() {
		return (platform() == JAVA);		
	}
	public static long convertVersion(String version){
		// Each part is widened by fix4Zeros and the pieces are concatenated before parseLong, so
		// parts stay separated in the number; a non-numeric part or too many parts throw
		// NumberFormatException.
		String revision[] = version.split(a.a(""));
		String result = "";
		int i = 0;
		while(i < revision.length){
			result += fix4Zeros(revision[i]);
			i++;
		}
		return Long.parseLong(result);
	}	
	
  public static String fromBASEtoUTF(String param){
	// Mirror of fromUTFtoBASE, from Settings.CHARSET to its own literal target charset.
	if (Settings.CHARSET.equals("")) return param;
	String paramBanco = null;
	if (null == param || param.equals("")){
		paramBanco = param;
	} else {
		try {
			paramBanco = changeStringCharset(param, Settings.CHARSET, "");
		} catch (UnsupportedEncodingException e) {
			System.out.println(a.a("") + e.getMessage());
			paramBanco = param;
		}
	}
	return paramBanco;
 }

 /**
  * Rotina responsável pela transformação da sintaxe delphi dentro do script java
  */
 public static String delphiStringToJavaString(String src) {
 	// Each line is trimmed, stripped by two fixed regexes and converted by
 	// delphiStringToJavaStringSingleLine; the lines are concatenated with no separator.
 	StringBuilder stringBuilder = new StringBuilder();
 	if(src != null && src.length() > 0){
		String[] lines= src.split("\n");
		for(String line : lines){
			line = line.trim().replaceAll(a.a(""), "").replaceAll(a.a(""), "");
			line = delphiStringToJavaStringSingleLine(line);
			stringBuilder.append(line);
		}
	}
	return stringBuilder.toString();
}

 public static boolean isDotNetPlatform() {
	 return platform() == DOTNET;
 }
    
	/**
	 * Pasta onde as classes estão alocadas.
	 * 
	 * @return
	 */
	public static String classFolder(Class<?> type) {
		
		// Removes the last package level, unlike classFolder(), which passes false.
		return classFolder(type, true);
				
	}
	
	public static int countOpenParenthesis(String expression){
		// Counterpart of countCloseParenthesis, also counting parentheses inside quoted text.
		int count = 0;
		int i = 0;
		while(i < expression.length()){
			if (expression.charAt(i) == '(')
				count++;
			i++;
		}
		return count;
	}	
	
	/**
	 * Converte string para string segura para dentro de JS.
	 * 
	 * @param value
	 * @return
	 */
	public static String stringToJs(String value) {
		// Newlines get the first fixed form and no tag splitting is done.
		return stringToJs(value, false);
	}	
	
	/**
	 * Converte string para ser colocada entre aspas simples numa SQL: dobra as aspas.
	 * 
	 * @param value
	 * @return
	 */
	public static String stringToSQL(String value) {
		// Doubles each apostrophe so the text can sit between single quotes: "it's" becomes
		// "it''s".
		return value.replace("'", "''");
	}
	
	/**
	 * Indica se o arquivo fica dentro da pasta, resolvidos os segmentos "..".
	 * 
	 * @param file
	 * @param folder
	 * @return
	 * @throws IOException
	 */
	public static boolean isInsideFolder(File file, File folder) throws IOException {
		// Canonical paths resolve ".." and links before comparing; the appended separator keeps
		// "/data/app2" from counting as inside "/data/app", and the folder itself returns false.
		return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
	}
	
	public static void setSourceFolder(String pSourceFolder) {
		// Replaces the cached value returned by rulesSourceFolder().
		SOURCE_FOLDER = pSourceFolder;
	}
	
	public static int[] convertBytes(byte[] bytes){
		int[] digest = new int[bytes.length];
		int i = 0;
		while (i < bytes.length) {
			// Masking with 0xFF turns signed bytes into 0..255, so byte -1 becomes 255.
			digest[i] = 0xFF & bytes[i];
			i++;
		}
		return digest;
	}

	/**
	 * Obtém o contentType correspondente a uma extensão de arquivo.
	 * 
	 * @param extension
	 * @return
	 */
	public static String getContentType(String extension) {
		
		// containsKey uses the extension as given while get() lowercases it, so only an exact key
		// counts: "PNG" misses the "png" entry and gets the fixed default type.
		if (contentType.containsKey(extension)) {
			return contentType.get(extension.toLowerCase());
		} else {
			return a.a("");
		}
		
	}		
	
	/**
	 * Obtém diretório do usuário atual.
	 * 
	 * @return
	 */
	public static String userFolder() {
		// Cached; a trailing separator is removed.
		if (USER_FOLDER == null) {
			USER_FOLDER = System.getProperty(a.a("user.home"));
			if (USER_FOLDER.endsWith(File.separator))
				USER_FOLDER = USER_FOLDER.substring(0, USER_FOLDER.length() - 1);
		}
		return USER_FOLDER;
	}	
	
	/**
	 * Obtém a pasta de subconexões dos relatórios em memória do sistema.
	 * 
	 * @param system
	 * @return
	 */
	public static String getMemoryReportSubconnectionFolder(WFRSystem system) {

		// The advanced property, read through stringToBoolean, chooses between the folder-settings
		// code and the system code as the subfolder name.
		if (Functions.stringToBoolean(system.getAdvancedProperty(a.a("")))) {

			return WFRConfig.systemsDir() + a.a("") + system.getFolderSettingsCode();

		} else {

			return WFRConfig.systemsDir() + a.a("") + system.getCode();

		}

	}	

	public static boolean isSQLChar(int tipo) {
		if (tipo == Types.CHAR)
			return true;
		else
			return false;
	}	
	
	/**
	 * Verifica se o browser do usuário atende aos requisitos mínimos do Webrun.
	 * Caso não atenda, envia o erro 888 na resposta e retorna falso.
	 */	
	public static boolean checkBroserRequirements(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// Minimum major versions; a browser below its minimum gets HTTP status 888 and false.
		Integer 
			minFirefox = 18,
			minIexplorer = 51,
			minChrome = 18,
			minSafari = 9,
			minOpera = 15;
		
		// A missing header leaves every flag false, so the request passes.
		String userAgent = request.getHeader(a.a(""));
		
		/* A ordem dos testes é importante: os browsers simulam outros e os testes
		 * são feitos por 'contains'.
		 */
		boolean isOpera = userAgent != null && (userAgent.contains(a.a("")) || userAgent.contains(a.a("")));
		
		boolean isChrome = userAgent != null && userAgent.contains(a.a(""));
		
		boolean isFirefox = userAgent != null && userAgent.contains(a.a(""));
		
		boolean isSafari = userAgent != null && !isFirefox && (userAgent.contains(a.a("")) || userAgent.contains(a.a("")));
		
		boolean isIexplorer = userAgent != null && !isFirefox && !isSafari && userAgent.contains(a.a(""));
		
		boolean isTrident = userAgent != null && userAgent.contains(a.a(""));
		
		String versao = "";
		
		// The version is cut out of the header by fixed regexes; text that is not a plain integer
		// makes parseInt below throw NumberFormatException to the caller.
		if (isTrident) versao = userAgent.replaceAll(a.a(""), "").replaceAll(a.a(""), "");
		
		else if(isFirefox) versao = userAgent.replaceAll(a.a(""), a.a(""));
		
		else if (isSafari) versao = userAgent.replaceAll(a.a(""), a.a(""));
		
		else if (isIexplorer) versao = userAgent.replaceAll(a.a(""), a.a(""));
		
		else if (isOpera) {
			
			// Opera reporting itself alongside Chrome gets a fixed version string instead of one
			// cut from the header.
			if(!isChrome) versao = userAgent.replaceAll(a.a(""), a.a(""));
			
			else versao = a.a("");			
			
		}
		
		// Each test applies only to its own detected browser. Example: a Firefox header giving
		// "17" compares 17 < 18 and is rejected.
		boolean ret = (
			(isFirefox 			&& Integer.parseInt(versao) < minFirefox) || 
			(isTrident 			&& Integer.parseInt(versao) < minIexplorer) ||
			(isSafari 			&& Integer.parseInt(versao) < minSafari) ||
			(isIexplorer 		&& Integer.parseInt(versao) < minIexplorer) ||
			(isOpera 			&& Integer.parseInt(versao) < minOpera)
		);
			
		if (ret) {
			response.sendError(888);
			return false;
		} 
		
		return true;
		
	}	

	public static void saveBytesToFile(StringBuffer text, String filename) throws IOException {
		// Converted to String and written with Settings.CHARSET.
		saveBytesToFile(text.toString(), filename);
	}	
	
	public static Date getLastModifiedDate(File file) throws Exception {
		// Calendar.set with six fields does not clear milliseconds, so the fallback keeps the
		// current millisecond value.
		Calendar cal = Calendar.getInstance();
		if (file != null && file.exists())
			cal.setTimeInMillis(file.lastModified());
		else
			cal.set(1970, 0, 1, 0, 0, 0);
		return cal.getTime();		
	}
	
	/**
	 * Aceita todos itens SSL sem verificação de certificado, HttpSecure
	 */
	public static void acceptSSL() {
		
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] {
      	  new X509TrustManager() {
      	      public X509Certificate[] getAcceptedIssuers() {
      	                      return null;
      	      }

      	      @Override
				public void checkClientTrusted(X509Certificate[] arg0, String arg1) {
				}

      	      @Override
				public void checkServerTrusted(X509Certificate[] arg0, String arg1) {
				}
      	  }
      	};
      
	      try {
            // Install the all-trusting trust manager
            SSLContext sc = SSLContext.getInstance(a.a(""));
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	      } catch (Exception e) {
	      }     
      
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier(){
            @Override
			public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });		
		
	}	
	
	/**
	 * Compila uma fonte .java
	 * 
	 * @param method - Caminho do aquivo.
	 * @throws Exception
	 */
	public static void compileFile(
		String[] method, 		
		String code,
		String config
	) throws Exception {
		
		// Uses classFolder() as the output folder.
		compileFile(method, code, config, classFolder());		
		
	}	
	
	public static String getPackage(String className) {
		String packageName = "";
		// All segments but the last, rejoined with a fixed separator; a name without separators
		// gives "".
		String[] classPacks = className.split(a.a(""));
		int i = 0;
		while(i < classPacks.length - 1){
			if(packageName.length() > 0){
				packageName += a.a("");
			}
			packageName += classPacks[i];
			i++;
		}
		return packageName;
	}	
	
	/**
	 * Verifica se um relatório localiza-se em um sistema.
	 * 
	 * @param system
	 * @param report
	 * @return
	 */
	public static boolean reportHasBridge(WFRSystem system, String report){
		// True when the file at a fixed path built from the reports folder, system code and report
		// name exists.
		return new File(WFRConfig.reportsDir() + a.a("") + system.getCode() + a.a("") + report + a.a("")).exists();		
	}	
	
	public static String handleUserErrorMessage(Exception e, Resources r) {
		
		// No form or ApplicationResources, so no translation.
		return handleUserErrorMessage(e, r, null, null);
		
	}
	
	/**
	 * Extrai da mensagem da exceção a parte destinada ao usuário.
	 * 
	 * @param e
	 * @param r
	 * @param form
	 * @param applicationResources
	 * @return
	 */
	public static String handleUserErrorMessage(
		Exception e, 
		Resources r,
		WFRForm form,
		ApplicationResources applicationResources
	) {
		
		// Null exception gives null; otherwise the message from getExceptionMessage, formatted for
		// HTML, is reduced to its user part.
		if (e == null) return null;
		
		return handleUserErrorMessage(getExceptionMessage(e, r), form, applicationResources);		
		
	}
	
	public static String adjustPath(String value) {
		// Both slash kinds become the platform separator.
		return value.replace('\\', File.separatorChar).replace('/', File.separatorChar);
	}	
	
	/**
	 * Converte string para string segura para dentro de JS.
	 * 
	 * @param value
	 * @return
	 */
	public static String stringToJs(String value, boolean nl) {
		// No tag splitting.
		return stringToJs(value, nl, false);
	}
	
	/**
	 * Retorna DOM a partir de uma URL.
	 * 
	 * @param urlStr
	 * @return
	 * @throws Exception
	 */
	public static org.w3c.dom.Document getDocument(String urlStr) throws Exception {

		// Xerces DOM parser reading straight from the URL stream opened by getURLInputStream.
		DOMParser p = new DOMParser();
		
		// impede a resolução de entidades externas
		p.setFeature("http://xml.org/sax/features/external-general-entities", false);
		p.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		p.parse(new InputSource(getURLInputStream(urlStr, null, 0, null, null)));
		
		return p.getDocument();

	}	
	
	/**
	 * Called once per digest byte with Integer.toHexString output, which is one or two characters
	 * for 0..255.
	 */
	public static String fix2Zeros(String zeros){
		if(zeros.length() == 0)
			return a.a("");
		else if(zeros.length() == 1)
			return "" + zeros;
		else 
			return zeros;
	}

	/**
	 * Converte string para string segura para dentro de JS.
	 * 
	 * @param text Valor a ser convertido
	 * @param newLine
	 * @param html
	 * @return
	 */
	public static String stringToJs(String text, boolean newLine, boolean html) {
		
		// Null gives "". Backslash and quotes become fixed escapes, newline one of two fixed forms
		// chosen by newLine, carriage returns are dropped.
		if (text != null) {
			
			StringBuffer result = new StringBuffer(text.length());
			
			for (int i = 0, length = text.length(); i < length; i++) {
				
				char c = text.charAt(i);
				
				if (c == '\\') {
					result.append(a.a(""));
				} else if (c == '\'') {
					result.append(a.a(""));
				} else if (c == '\"') {
					result.append(a.a(""));
				} else if (c == '\n') {
					
					if (!newLine)
						result.append(a.a(""));
					else
						result.append(a.a(""));
					
				} else if (c == '\r') {
				
				} else {
					result.append(c);
				}
				
			}
			// With html the escaped text goes through splitTags and skips the final fixed
			// rewrites; without it those two rewrites run instead.
			if (html)
				return splitTags(result.toString());
			else
				return result.toString().replaceAll(a.a(""), a.a("")).replaceAll(a.a(""), a.a(""));
		} else {
			return "";
		}
		
	}
	
	public static boolean isSQLTimestamp(int tipo) {
		if (tipo == Types.TIMESTAMP)
			return true;
		else
			return false;
	}	
	
	/**
	 * Obtém a pasta de log da aplicação.
	 */
	public static String logFolder() {
		
		// Looks up one fixed resource, then a second one when the first is absent; the resource
		// URL identifies the deployment.
		URL r = Functions.class.getClassLoader().getResource(a.a(""));
		
		if (r == null) r = Functions.class.getClassLoader().getResource(a.a(""));
		
		String log = System.getProperty(a.a(""));
		
		// A trailing separator on the base folder is removed so exactly one separator is used when
		// joining.
		if (log.endsWith(File.separator)) log = log.substring(0, log.length() - 1);
		
		// The subfolder is the hash of the resource URL text with a fixed character removed, so
		// deployments loaded from different places log to different folders; the path ends with a
		// separator.
		return log + File.separator + a.a("") + File.separator + String.valueOf(r.toString().toString().hashCode()).replaceAll(a.a(""), "") + File.separator;
				
	}	
	
	public static boolean checkJSPAccess(HttpServletRequest request, Writer out) throws Exception{
		boolean result = true;
		HTMLAdminInterface hai = null;
		try{
			// One HTMLAdminInterface per session, created on first use together with a one-hour
			// session timeout (3600 seconds).
			if((hai = (HTMLAdminInterface) request.getSession().getAttribute(a.a(""))) == null){
				Resources r = Resources.getInstance(request);
				hai = new HTMLAdminInterface(r);
				request.getSession().setAttribute(a.a(""), hai);
				request.getSession().setMaxInactiveInterval(60 * 60);
			}
				// Any exception, including the access check itself failing, is logged and returns
				// false.
				hai.checkJSPAccess(out);
		} catch(Exception e){
			result = false;
			logger.error("", "", e.getMessage(), e);
		}
		return result;
	}	
	
	public static String getStringFromBase64(String value){
		String s = null;
		if(value == null || value.length() <= 0)
			return s;			
		else {
			try{
				// On Linux the decoded bytes are read as Settings.CHARSET; elsewhere the library's
				// String decode is used. Errors leave null.
				if(isLinux())
					s = new String(com.oreilly.servlet.Base64Decoder.decodeToBytes(value), Settings.CHARSET);
				else
					s = com.oreilly.servlet.Base64Decoder.decode(value);
			}catch(Exception e){}
		} 
		return s;
	}
	
	public static String getAbsoluteFolder(String folder) {
		
		// Blank gives WFRConfig.dir() plus a separator.
		if (folder == null || folder.trim().length() == 0) {
			return WFRConfig.dir() + File.separator;
		}
		
		folder = folder.trim();
				
		// A separator is appended when the text matches one fixed pattern; text matching a second
		// pattern is returned as is, otherwise it is placed under WFRConfig.dir().
		if (folder.matches(a.a(""))) folder += File.separator;
		
		if (folder.matches(a.a("")))
			return folder;
		else
			return WFRConfig.dir() + File.separator + folder;
		
	}	
	
	public static String getIniString(String content, String regex) {
		String result = "";
		// regex is wrapped in fixed text and group 1 of the first match returned, or "" when none.
		Matcher m = Pattern.compile(a.a("") + regex + a.a("")).matcher(content);
		if (m.find())
			result = m.group(1);
		return result;
	}
	
	/**
	 * Obtém o id da sessão.
	 * 
	 * @return
	 */
	public static String getSessionID(HttpServletRequest req) {
		
		if (req != null) {
		
			if (req.getCookies() != null) {
			
				Cookie[] cookies = req.getCookies();
				
				for (Cookie c : cookies) {
					
					// A fixed cookie name is checked first; its value wins over the container
					// session.
					if (a.a("").equals(c.getName())) return c.getValue();
					
				}
				
			}
			
			// getSession() creates a session when none exists, so this fallback never gives null
			// and may start a new session.
			if (req.getSession() != null) return req.getSession().getId();
			
		}
		
		return "";			
		
	}
	
	public static boolean isSQLTime(int tipo) {
		if (tipo == Types.TIME)
			return true;
		else
			return false;
	}	
	
	public static String getClassPathFromClass(Class<?> type) {
		
		try {
			
			String url = null;
	
			try {
	
				ProtectionDomain protectionDomain = null;
				
				CodeSource codeSource = null;
				
				// The class's code source location is URL-decoded and two fixed substrings are
				// removed, chosen by OS; failures here are logged and the loader scan still runs.
				if ((protectionDomain = type.getProtectionDomain()) != null && (codeSource = protectionDomain.getCodeSource()) != null) {
					
					url = java.net.URLDecoder.decode(codeSource.getLocation().toString(), "");
					
					if (Functions.isWindows()) {
						url = url.replace(a.a(""), "");
						url = url.replace(a.a(""), "");						
					} else {
						url = url.replace(  a.a(""), "");
						
						url = url.replace(  a.a(""), "");
						
					}
					
				}
				
			} catch (Throwable t) {
				logger.error(t);
			}
			
			StringBuilder result = new StringBuilder();
			
			if (url != null && url.length() > 0) {
				
				result.append(url).append(File.pathSeparatorChar);
				
			}
			
			if (type != null) {
			
				URL[] urls = new URL[0];
								
				ClassLoader cl = null;
								
				if ((cl = type.getClassLoader()) == null) cl = Thread.currentThread().getContextClassLoader();
				
				// A loader exposing a fixed no-argument public method is asked through reflection;
				// otherwise URLClassLoader's getURLs() is used, and an empty result falls back to
				// the thread's context loader.
				if (getMethod(cl, a.a("")) != null) {
					
					urls = (URL[]) getMethod(cl, a.a("")).invoke(cl);
					
				} else if (cl instanceof URLClassLoader) {
					
					urls = ((URLClassLoader) cl).getURLs();				
					
				}
				
				if (urls.length == 0 && (cl = Thread.currentThread().getContextClassLoader()) instanceof URLClassLoader) {
					
					urls = ((URLClassLoader) cl).getURLs();
					
				}
				
				// Every loader URL is decoded, trimmed like the code source and followed by the
				// path separator.
				for (int i = 0, ii = urls.length; i < ii; i++) {
					
					url = java.net.URLDecoder.decode(urls[i].toString(), "");
				
					if (Functions.isWindows()) {
						url = url.replace(a.a(""), "");
						url = url.replace(a.a(""), "");						
					} else {
						url = url.replace(  a.a(""), "");
						
						url = url.replace(  a.a(""), "");
						
					}
					
					result.append(url).append(File.pathSeparatorChar);				
					
				}
				
			}
						
			// Any outer failure is logged and gives "".
			return result.toString();
			
		} catch (Exception e) {
			
			logger.error(e);			
			
		}
		
		return "";
		
	}	
	
	public static HTMLError formatHTMLError(
		Exception e, 
		WFRComponent comp, 
		WFRForm form
	){
		// Only holds the references; the message is built later when the error is rendered.
		HTMLError he = new HTMLError();
		he.COMPONENT = comp;
		he.FORM = form;
		he.EXCEPTION = e;
		return he;
	}
	
	/**
	 * Salva o StringBuilder em um arquivo.
	 * @param text
	 * @param filename
	 * @throws IOException
	 */
	public static void saveBytesToFile(StringBuilder text, String filename) throws IOException {
		// Converted to String and written with Settings.CHARSET.
		saveBytesToFile(text.toString(), filename);
	}	
	
	/**
	 * Verifica a existência de um Arquivo/Diretório.
	 * 
	 * @param filename
	 * @return
	 */
	public static boolean exists(String filename) {
		// True for files and folders alike.
		return new File(filename).exists();	
	}	

	public static Date toDate(String data, Resources r) {
		// Empty pattern, so the locale-based masks are tried.
		return toDate(data, "", r);
	}
	
	public static String handleUserErrorMessage(
		String rawMessage,
		WFRForm form,
		ApplicationResources ar
	) {
		
		// Null gives null.
		if (rawMessage == null) return null;
		
		Matcher m = USER_ERROR_MESSAGE_PATTERN.matcher(rawMessage);
		
		String message = null;
		
		if (m.find()) {
			
			message = m.group(1);
			
			if (message == null) message = m.group(2);
			
			/**
			 * Mensagens extraídas muito curtas são descartadas em favor da mensagem original.
			 */
			if (message.length() < 10) {
				message = rawMessage;
			} else {				
				if (ar != null) {					
					message = Functions.translate(message, form, ar);					
				}				
			}
				
		} else {
			
			message = rawMessage;
			
		}
		
		return message;
		
	}	
	
	public static void showException(
		JspWriter out,
		Exception e,
		Resources r,
		WFRForm form
	) {
		
		// No ApplicationResources, so no translation.
		showException(out, e, r, form, null);
		
	}	
	
	public static String getURL(HttpServletRequest request) {
		String host = request.getRequestURL().toString();
		// Everything before the first occurrence of the servlet path, plus a fixed suffix.
		host = host.substring(0, host.indexOf(request.getServletPath())) + a.a("");
		return host;		
	}
	
	
	public static String getURLTotal(HttpServletRequest request) throws Exception{
		// The query string is rebuilt with a fixed prefix before the first parameter and a fixed
		// separator between the rest; values are recoded then URL-encoded with Settings.CHARSET,
		// names are not encoded.
		String host = request.getRequestURL().toString();
		Enumeration nomesParametros = request.getParameterNames();
		StringBuffer params = new StringBuffer();
		while (nomesParametros.hasMoreElements()) {
			if (params.length() == 0) {
				params.append(a.a(""));
			} else {
				params.append(a.a(""));
			}
			String nome = (String) nomesParametros.nextElement();
			params.append(nome).append("").append(java.net.URLEncoder.encode(Functions.fromISOtoBASE(request.getParameter(nome)), Settings.CHARSET));
		}
		return host + params.toString();		
	}	
	
	public static String removeTags(String text) {
		StringBuffer result = new StringBuffer();
		// Each match of a fixed pattern is replaced by nothing and the rest of the text is kept.
		Matcher m = Pattern.compile(a.a("")).matcher(text);
		while (m.find()) {
			m.appendReplacement(result, "");
		}
		m.appendTail(result);
		return result.toString();
	}
	
	public static String MD5AsString(String value, String charSet) {
		// Null or an unsupported charset gives "".
		if (value != null){
			try {
				return MD5AsString(value.getBytes(charSet));
			} catch (UnsupportedEncodingException e) {}
		}
		return "";
	}	
	
	/**
	 * Converte value para list utilizando token como delimitador. 
	 * Ignora valores não existentes.
	 * 
	 * @param value
	 * @param token
	 * @param trim Se verdadeiro, os elementos são convertidos para maiúsculas.
	 * @return 
	 */
	public static List<String> stringToList(String value, String token, boolean trim){
		// StringTokenizer treats token as a set of single-character delimiters and never yields
		// empty tokens. Given "x, y,,z" and ",", the tokens x, " y" and z are trimmed before the
		// trailing-character check; the trim flag upper-cases each element.
		List<String> list = new ArrayListCI<String>();
		if(value != null){
			StringTokenizer st = new StringTokenizer(value.trim(), token);
			while (st.hasMoreTokens()) {
				String element = st.nextToken().trim();
				if (element.length() > 0){
					// One trailing fixed character is stripped from each element.
					if (element.endsWith(a.a(""))) element = element.substring(0, element.length() - 1);
					if (trim) element = element.toUpperCase();
					list.add(element);
				}
			}
		}
		return list;		
	}	
	
	public static String getInteractionErrorMessage(
		Throwable t,
		Resources r
	) {
		
		String message = null;
		
		StringBuilder sb = new StringBuilder();		
		
		// WebrunException uses its display text, any other Throwable getMessage(); a blank result
		// becomes the generic text before escaping.
		if (t instanceof WebrunException) {			
			message = ((WebrunException) t).getShowMessage(r);												
		} else {
			message = t.getMessage();
		}
		
		if (message == null || message.trim().length() == 0) message = r.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
		
		sb.append(a.a("") + stringToJs(message) + a.a(""));
		
		String stackTrace = getStackTrace(t, r);
		
		if (stackTrace != null) sb.append(a.a("")).append(stringToJs(stackTrace)).append(a.a(""));
		
		sb.append(a.a(""));
		
		return sb.toString();
		
	}	
	
	/**
	 * Gravar uma imagem da galeria em um arquivo.
	 * 
	 * @param data
	 * @param index
	 * @param imageInDisk
	 * @throws Exception
	 */
	public static void writeImageFromGalery(
		DBConnection data, 
		String index,
		File imageInDisk
	) throws Exception {
		
		ResultSet rs = null;
		
		try {
						
			// index becomes part of the fixed query text; at most one row is used.
			rs = data.getResultSet(a.a("") + index + a.a(""));
			
			if (rs.next()) {
			
				InputStream in = null;
				
				OutputStream out = null;
				
				try {
				
					// No row or a null blob writes nothing and raises no error; otherwise the
					// parent folders are created and the blob streams to disk in 1 KB chunks.
					if ((in = rs.getBinaryStream(a.a(""))) != null) {
						
						int cont = 0, bytesLidos = 0;
						
						if (imageInDisk.getParentFile() != null) {
							imageInDisk.getParentFile().mkdirs();
						}						
						
						out = new FileOutputStream(imageInDisk);
						
						byte[] dados = new byte[1024];		
						
						while ((bytesLidos = in.read(dados)) >= 0) {							
							out.write(dados, 0, bytesLidos);							
							cont = cont + bytesLidos;
						}
						
					}
					
				} finally {
					
					if (in != null) in.close();
					
					if (out != null) out.close();
						
				}
				
			}
			
		} finally {
			DBConnection.close(rs);
		}
		
	}	
	
	/**
	 * @param tipo
	 * @return
	 */
	public static boolean isSQLDouble(
		int tipo,
		int dataSize,
		int dataDecimals
	) {
		// 101 e 100: tipos binários de ponto flutuante do Oracle
		if (tipo == Types.FLOAT
		|| tipo == Types.DOUBLE
		|| tipo == Types.REAL
		|| tipo == 101
		|| tipo == 100
		|| (tipo == Types.NUMERIC && dataSize == 0 && dataDecimals == 0)
		|| ((tipo == Types.DECIMAL || tipo == Types.NUMERIC) && dataSize != 0))
			return true;
		else
			return false;
	}	
	
	/**
	 * Função implementada para encontrar a pasta compartilhada com os outros usuários no sistema.
	 * 
	 * @return
	 */
	public static String sharedFolder() {
		
		// Windows uses an environment variable; Linux uses the user folder unless it is empty or
		// equals a fixed value, then the temp folder; other systems use the temp folder. A
		// trailing separator is removed and the result cached.
		if (SHARED_FOLDER == null) {
			
			if (isWindows()) {
				
				SHARED_FOLDER = System.getenv(a.a(""));			
				
			} else if (isLinux()) {
			
				SHARED_FOLDER = userFolder();
				
				if (SHARED_FOLDER.equals(a.a("")) || SHARED_FOLDER.length() == 0) SHARED_FOLDER = temporaryFolder();		
				
			} else {
				
				SHARED_FOLDER = temporaryFolder();				
				
			}
			
			if (SHARED_FOLDER.endsWith(File.separator)) SHARED_FOLDER = SHARED_FOLDER.substring(0, SHARED_FOLDER.length() - 1);
			
		}
				
		return SHARED_FOLDER;
		
	}	
	
	public static <T> boolean compareObjects(
		T o1, 
		T o2,
		boolean ignoreAccentsA,
		boolean ignoreCaseA,
		boolean trim,
		String...fieldNames
	) throws Exception {
		
		// The same reference, including both null, is equal; otherwise a null side or no field
		// names gives false.
		if (o1 == o2) return true;
		
		if (o1 == null || o2 == null || fieldNames == null || fieldNames.length == 0) return false;
		
		for (String fieldName : fieldNames) {			
			
			// The method name is the field name itself when it starts with a fixed prefix, else
			// that prefix plus firstToUpper(field). firstToUpper lowercases the rest, so
			// "firstName" becomes "Firstname"; pass such fields as the full method name, or
			// getMethod throws NoSuchMethodException.
			Method m1 = o1.getClass().getMethod(
				fieldName.startsWith(a.a("")) ? fieldName : (a.a("") + firstToUpper(fieldName)), 
				(Class<?>[]) null
			);
			
			// Methods are looked up on each object's own class, so objects of different classes
			// can be compared by shared getter names.
			Method m2 = o2.getClass().getMethod(
				fieldName.startsWith(a.a("")) ? fieldName : (a.a("") + firstToUpper(fieldName)), 
				(Class<?>[]) null
			);
			
			Object r1 = m1.invoke(o1, (Object[]) null);
			
			Object r2 = m2.invoke(o2, (Object[]) null);
			
			// Two nulls match; a null against a value does not.
			if (r1 == null || r2 == null) {
				
				if (r1 != r2) return false;
				
			} else {
			
				// Values compare as text after optional accent removal, upper-casing and trimming,
				// in that order.
				String value1 = r1.toString();
				
				String value2 = r2.toString();
				
				if (ignoreAccentsA) {
					
					value1 = translateAcentos(value1);
					
					value2 = translateAcentos(value2);
					
				}
				
				if (ignoreCaseA) {
					
					value1 = value1.toUpperCase();
					
					value2 = value2.toUpperCase();
					
				}
				
				if (trim) {
					
					value1 = value1.trim();
					
					value2 = value2.trim();
					
				}						
				
				if (!value1.equals(value2)) return false;
				
			}
			
		}
		
		return true;
		
	}	
	
	public static boolean stringToBoolean(String value) {
		
		// Null is false; the trimmed value is tested against a fixed list of words, one with exact
		// case and the rest ignoring case.
		if (value == null) return false;
		
		value = value.trim();
		
		return (
				value.equals("")
			||  value.equalsIgnoreCase("")
			||	value.equalsIgnoreCase(a.a(""))
			||	value.equalsIgnoreCase(a.a(""))
			||	value.equalsIgnoreCase(a.a(""))
			||	value.equalsIgnoreCase("")
			||	value.equalsIgnoreCase(a.a(""))
			||	value.equalsIgnoreCase(a.a(""))
			||	value.equalsIgnoreCase(a.a(""))
			||	value.equalsIgnoreCase(a.a(""))
			||	value.equalsIgnoreCase(a.a(""))
		);
		
	}	
	
	/**
	 * Define os parâmetros de um PreparedStatement, registrando-os em sb quando informado.
	 * 
	 * @param stmt
	 * @param params
	 * @param sb
	 * @throws SQLException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void setParams(
		PreparedStatement stmt, 
		List<?> params, 
		StringBuffer sb
	) throws SQLException {
		int i = 0;
		while(i < params.size()){
			// Each value goes through setParam at its 1-based position.
			setParam(stmt, i + 1, params.get(i));
			// When sb is given, each parameter is logged on its own line as its position, fixed
			// text and its value, or the position alone for null.
			if (sb != null) {
				if (params.get(i) == null) {
					sb.append("\n").append(i + 1 + a.a(""));
				} else {
					sb.append("\n").append(i + 1 + a.a("") + params.get(i).toString());
				}
			}
			i++;
		}
	}	
	
	/**
	 * Ajusta o diretório de relatórios para a pasta e o drive da aplicação.
	 * 
	 * @param value
	 * @return
	 */
	public static String adjustReportDir(String value) {
		if (value != null && value.length() > 0) {
			// Backslashes become forward slashes before the fixed tokens are replaced.
			value = value.replace('\\', '/');
			// The configured folder is converted to forward slashes first so no backslash reaches
			// the replacement text, where replaceAll would treat it as an escape.
			value = value.replaceAll(
				a.a(""), 
				WFRConfig.dir().replace('\\', '/')
			);
			value = value.replaceAll(
				a.a(""), 
				WFRConfig.drive()
			);
		}
		return value;
	}	
	
	public static boolean isJSRule(
		String pathRule,
		DBConnection dbConnection
	) throws Exception {
		
		int isJs = -1;
		
		// Only a fixed flag column equal to 1 counts; no row gives false.
		ResultSet rs = dbConnection.getResultSetParameterized(a.a(""), pathRule);
		
		if (rs.next()) isJs = rs.getInt(a.a(""));
		
		return (isJs == 1);
		
	}
	
	public static String dencrypt(String string){
		try{
			if(string == null)
				return "";
			// Null gives "". Mirrors encrypt: the same positions are shifted back by subtracting
			// the same key bytes from a.a(""), with j wrapping at keySize-1 as there.
			byte[] b = new String(string).getBytes(Settings.CHARSET);
			byte[] key = a.a("").getBytes(Settings.CHARSET);
			int size = b.length;
			int keySize = key.length;
			int i = 0, j = 0;
			while(i <= (size - 2)){
				if(i != 0)
					b[i - 1] = (byte)(b[i - 1] - (j != 0 ? key[j - 1] : 0));
				j++;
				if(j == keySize - 1)
					j = 0;
				i++;
			}
			return new String(b, Settings.CHARSET);
		} catch(Exception e){
			return "";
		}
	}

	public static void setCookie(
		HttpServletResponse response, 
		String cookieName, 
		String cookieValue,
		String COMMENT
	) {
		
		// A null response falls back to the response bound to the current thread.
		if (response == null) response = HTMLInterface.CURRENT_RESPONSE.get();
		
		Cookie cookie = new Cookie(cookieName, cookieValue);
		
		cookie.setComment(COMMENT);
		
		// Integer.MAX_VALUE seconds keeps the cookie for as long as the browser allows.
		cookie.setMaxAge(Integer.MAX_VALUE);
		
		response.addCookie(cookie);
		
	}	
	
}
