package wfr.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Le um arquivo de configuracao em XML, organizado em grupos (secoes) com itens
 * nome/valor:
 *
 * <pre>
 * &lt;config&gt;
 * 	&lt;group name="secao"&gt;
 * 		&lt;item name="chave"&gt;valor&lt;/item&gt;
 * 		&lt;item name="lista"&gt;valor 1&lt;/item&gt;
 * 		&lt;item name="lista"&gt;valor 2&lt;/item&gt;
 * 	&lt;/group&gt;
 * &lt;/config&gt;
 * </pre>
 *
 * Um item repetido forma uma lista. Grupos e itens sao encontrados sem
 * distincao de maiusculas. Arquivo, grupo ou item ausente devolve o valor
 * padrao ("" , -1, false ou lista vazia).
 */
public class Config implements Serializable {

	private static final long serialVersionUID = -4409167245208386025L;
	private static Logger logger = Logger.getLogger(Config.class);

	private String file;
	/**
	 * Kept from the file so writeXmlFile writes the same root name. Default is "config".
	 */
	private String rootName = "config";
	/**
	 * Set only when an existing file fails to parse. It blocks writeXmlFile from replacing that
	 * file.
	 */
	private boolean loadFailed;
	/**
	 * Lookups ignore case, so "Db" and "DB" are the same group.
	 */
	private Map<String, Map<String, List<String>>> groups = new TreeMap<String, Map<String, List<String>>>(String.CASE_INSENSITIVE_ORDER);

	public Config(String file) {
		this.file = file;
		File f = new File(file);
		// A missing path or a directory leaves the config empty without setting loadFailed, so a
		// later write creates the file.
		if (f.isFile()) {
			try {
				// Non-validating parse.
				Document doc = new SAXBuilder(false).build(f);
				Element root = doc.getRootElement();
				rootName = root.getName();
				// Every child of the root is treated as a group, whatever its tag.
				for (Iterator<?> g = root.getChildren().iterator(); g.hasNext();) {
					Element group = (Element) g.next();
					// Groups whose names differ only by case merge into one. A group without a
					// name attribute gives a null key, which the case-insensitive map rejects, so
					// loading fails.
					Map<String, List<String>> items = getGroup(group.getAttributeValue("name"), true);
					for (Iterator<?> i = group.getChildren().iterator(); i.hasNext();) {
						Element item = (Element) i.next();
						// An item without a name fails the load the same way a nameless group
						// does.
						String key = item.getAttributeValue("name");
						List<String> values = items.get(key);
						if (values == null) {
							values = new ArrayList<String>();
							items.put(key, values);
						}
						// Values are stored untrimmed, in document order. Repeating a name appends
						// to its list.
						values.add(item.getText());
					}
				}
			} catch (Exception e) {
				// Groups read before the failure stay readable.
				loadFailed = true;
				logger.error("", "", e);
			}
		}
	}

	/**
	 * With create false, a missing group gives null and nothing is added.
	 */
	private Map<String, List<String>> getGroup(String section, boolean create) {
		Map<String, List<String>> items = groups.get(section);
		if (items == null && create) {
			items = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
			groups.put(section, items);
		}
		return items;
	}

	public String getFile() {
		return file;
	}

	public boolean exists(String section) {
		return groups.containsKey(section);
	}

	public boolean exists(String section, String key) {
		Map<String, List<String>> items = getGroup(section, false);
		return items != null && items.containsKey(key);
	}

	/**
	 * Valor do item (o primeiro, se for uma lista) ou "" se nao existir.
	 */
	public String get(String section, String key) {
		List<String> values = getList(section, key);
		return values.isEmpty() ? "" : values.get(0);
	}

	public int getInt(String section, String key) {
		return getInt(section, key, -1);
	}

	public int getInt(String section, String key, int defaultValue) {
		// Trims first, so " 42 " gives 42. Empty or unparsable text such as "4x" gives
		// defaultValue.
		String value = get(section, key).trim();
		try {
			return value.length() > 0 ? Integer.parseInt(value) : defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean getBoolean(String section, String key) {
		String value = get(section, key).trim();
		// Only "true", "1", "sim" and "yes" count, ignoring case except for "1". Anything else,
		// including a missing item, is false.
		return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("sim") || value.equalsIgnoreCase("yes");
	}

	/**
	 * Lista de valores do item; a lista devolvida e a guardada, alteracoes nela
	 * sao gravadas por {@link #writeXmlFile()}.
	 */
	public List<String> getList(String section, String key) {
		Map<String, List<String>> items = getGroup(section, false);
		List<String> values = items != null ? items.get(key) : null;
		// A missing item gets a new list that is not stored, so changes to it are never written.
		return values != null ? values : new ArrayList<String>();
	}

	/**
	 * Itens de um grupo (nome e lista de valores); vazio se o grupo nao existir.
	 */
	public Map<String, List<String>> getList(String section) {
		Map<String, List<String>> items = getGroup(section, false);
		// The empty map for a missing group is not stored, and it compares keys with case.
		return items != null ? items : new TreeMap<String, List<String>>();
	}

	/**
	 * Itens de um grupo (nome e lista de valores), ou null se o grupo nao existir.
	 */
	public Map<String, List<String>> getMapItems(String section) {
		// Returns the stored map itself, so changes to it are written by writeXmlFile.
		return getGroup(section, false);
	}

	/**
	 * Itens de um grupo com o primeiro valor de cada um.
	 */
	public Map<String, String> getMapStringItems(String section) {
		Map<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		Map<String, List<String>> items = getGroup(section, false);
		if (items != null) {
			for (String key : items.keySet()) {
				// An item whose list is empty maps to "".
				result.put(key, get(section, key));
			}
		}
		return result;
	}

	public List<String> getGroupsNames() {
		// A copy, in case-insensitive sorted order.
		return new ArrayList<String>(groups.keySet());
	}

	/**
	 * Grava a configuracao atual no arquivo.
	 */
	public synchronized void writeXmlFile() throws IOException {
		// Refuses to overwrite a file that exists but could not be parsed.
		if (loadFailed) {
			throw new IOException("Arquivo de configuracao nao pode ser lido: " + file);
		}
		// The file is rebuilt from the maps, so groups and items come out sorted and the original
		// order is lost.
		Element root = new Element(rootName);
		for (Map.Entry<String, Map<String, List<String>>> group : groups.entrySet()) {
			Element g = new Element("group").setAttribute("name", group.getKey());
			for (Map.Entry<String, List<String>> item : group.getValue().entrySet()) {
				// An item with an empty list writes no element and drops out of the file. A group
				// with no items is still written.
				for (String value : item.getValue()) {
					g.addContent(new Element("item").setAttribute("name", item.getKey()).setText(value));
				}
			}
			root.addContent(g);
		}
		Format format = Format.getPrettyFormat();
		format.setEncoding(Settings.CHARSET);
		// Keeps whitespace inside values as it was read.
		format.setTextMode(Format.TextMode.PRESERVE);
		OutputStream out = new FileOutputStream(file);
		try {
			new XMLOutputter(format).output(new Document(root), out);
		} finally {
			out.close();
		}
	}
}
