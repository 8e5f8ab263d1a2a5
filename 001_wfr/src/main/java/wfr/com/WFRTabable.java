/*
 * Keeps each user's per-screen lists of tabable fields in two places: the map held by the HTML
 * interface and an XML file saved through the database-backed file functions. Saving or removing a
 * field changes the list in that map, then updateXML serialises the whole list with XStream and
 * saves it. Loading runs the other way. loadTabableFieldMap fetches the stored file,
 * readXmlTabableField parses it with JDOM, and each field is appended to the caller's list. All
 * instances share the static XStream and its aliases.
 */
package wfr.com;

import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFRTabable implements Serializable {

	private static Logger logger = Logger.getLogger(WFRDefaultValue.class);
	private static final long serialVersionUID = -8996170888567444257L;
	/**
	 * Shared by every instance; the aliases registered in the static block below set the element
	 * names that updateXML writes for the list and its fields.
	 */
	private static final XStream stream = new XStream();
	private HTMLInterface htmlInterface;
	
	static {
		stream.alias(a.a("OCUMtfHchaYKA0YjZmUjZGYjNjNmFheDdqJQ"), ArrayList.class);
		stream.alias(a.a("OCUMtfHchaYKA0szNiZWN2UGLmVmL4EDU"), WFRTabableField.class);
	}
	
	/**
	 * Each child of the root becomes one field that holds only the text of its code child. If a
	 * child lacks that element, getChild returns null and the method throws.
	 */
	public List<WFRTabableField> readXmlTabableField(File file) throws Exception{
		InputSource is = new InputSource();
		is.setCharacterStream(new FileReader(file));
		is.setEncoding(Settings.CHARSET);
		SAXBuilder builder = new SAXBuilder();
		// external entities are never resolved
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = builder.build(is);
		Element raiz = doc.getRootElement();
		List<WFRTabableField> listTabableField = new ArrayList<WFRTabableField>();
		for(int i = 0; i < raiz.getChildren().size(); i++){
			WFRTabableField tabableField = new WFRTabableField();
			Element elemento = (Element)raiz.getChildren().get(i);
			tabableField.setCodigo(elemento.getChild(a.a("ByQNhAGMNhWF")).getValue());
			listTabableField.add(tabableField);
		}
			
		return listTabableField;
	}
	
	@SuppressWarnings("unchecked")
	public void removeTabableField(String nomeTela, WFRTabableField tabableField) {
		try {
			Map<String, List<WFRTabableField>> mapPreferences = htmlInterface.getTabableFieldMap();
			List<WFRTabableField> lPreferences = mapPreferences.get(nomeTela);
			lPreferences.remove(tabableField);
			
			// Puts the same list back under the screen name, then rewrites the whole stored file
			// from it, so the file always mirrors the cached list.
			mapPreferences.put(nomeTela, lPreferences);
			updateXML(lPreferences, nomeTela);
		} catch (IOException e) {
			logger.error("", this.htmlInterface.getSystem().getCode(), e.getMessage(), e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void saveTabableField(String nomeTela, WFRTabableField tabableField) {
		try {
			ArrayList<WFRTabableField> lPreferences = null;
			Map<String, List<WFRTabableField>> mapPreferences = htmlInterface.getTabableFieldMap();

			if (mapPreferences != null && mapPreferences.containsKey(nomeTela)) {
				lPreferences = (ArrayList<WFRTabableField>) mapPreferences.get(nomeTela);

			} else {
				lPreferences = new ArrayList<WFRTabableField>();
			}

			// No duplicate check is made, so saving the same code twice stores it twice in both
			// the map and the file.
			lPreferences.add(tabableField);

			if (mapPreferences != null)
				mapPreferences.put(nomeTela, lPreferences);

			lPreferences.trimToSize();
			updateXML(lPreferences, nomeTela);
		} catch (IOException e) {
			logger.error("", this.htmlInterface.getSystem().getCode(), e.getMessage(), e);
		}
	}
	
	public WFRTabable(HTMLInterface htmlInterface) {
		this.htmlInterface = htmlInterface;
	}
	
	/**
	 * The path joins the config dir, fixed parts, the system code, the user and the screen name,
	 * so each user gets one file per screen. The bytes go to saveDBFile with the connection and
	 * the external-user flag.
	 */
	private void updateXML(List<WFRTabableField> lPreferences, String nomeTela) throws IOException {
		ByteArrayOutputStream out = null;
		try {
			String arquivoPathPreference = WFRConfig.configDir()
					+ a.a("E0cUN1EjN5IDM2E2N")
					+ this.htmlInterface.getSystem().getCode()
					+ a.a("Wh") + this.htmlInterface.getUser() + a.a("Wh") + nomeTela
					+ a.a("W6");

			out = new ByteArrayOutputStream();
			stream.toXML(lPreferences, out);
			Functions.saveDBFile(this.htmlInterface.getSystem(),
					this.htmlInterface.getData().connection(), arquivoPathPreference, out.toByteArray(), this.htmlInterface.isExternalUserOrForm());
		} finally {
			if (out != null)
				out.close();
		}
	}
	
	/**
	 * Builds the same path shape as updateXML but uses the caller's path in place of the system
	 * code. Entries are appended only after the whole file has parsed, so any exception is logged
	 * and listTabs is left unchanged.
	 */
	public void loadTabableFieldMap(List<WFRTabableField> listTabs, String nomeTela, String path) throws IOException {
		List<WFRTabableField> tabableFields = null;
		try {
			File arquivoPathPreference = null;
			
			String arquivoPath = WFRConfig.configDir()
					+ a.a("E0cUN1EjN5IDM2E2N")
					+ path
					+ a.a("Wh") + this.htmlInterface.getUser() + a.a("Wh") + nomeTela
					+ a.a("W6");
			
			arquivoPathPreference = Functions.getDBFile(this.htmlInterface.getSystem(),
					this.htmlInterface.getData().connection(), arquivoPath, this.htmlInterface.isExternalUserOrForm());

			if (arquivoPathPreference != null) {
				if (arquivoPathPreference.exists()){
					tabableFields = readXmlTabableField(arquivoPathPreference);
					for (WFRTabableField tabableField : tabableFields) {
						listTabs.add(tabableField);
					}
				}
			}

		} catch (Exception e) {
			logger.error(this.htmlInterface.getUser(), this.htmlInterface.getSystem().getCode(), e);
		}
	}
	
}
