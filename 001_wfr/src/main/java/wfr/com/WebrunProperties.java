package wfr.com;

import java.io.File;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import wfr.util.Functions;
import wfr.util.Settings;

/**
 * Propriedades (chave/valor) de sistemas, formularios, componentes e acoes.
 * As chaves nao diferenciam maiusculas de minusculas; os valores guardam o tipo
 * com que foram colocados (texto, inteiro ou logico). Pode ser gravada e lida
 * em XML e traz um segundo conjunto de propriedades (metadados) com a
 * descricao de cada chave.
 */
public class WebrunProperties extends TreeMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private static final String PROPERTIES = "PROPERTIES";
	private static final String PROPERTY = "PROPERTY";
	private static final String NAME = "NAME";

	protected WebrunProperties metadata;

	public WebrunProperties() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	public Map<String, Object> getMap() {
		return this;
	}

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * Valor em texto; com <code>notNull</code> uma chave ausente retorna texto vazio.
	 */
	public String getString(String key, boolean notNull) {
		String value = getString(key);
		if (value == null && notNull) {
			return "";
		}
		return value;
	}

	public int getInt(String key) {
		Object value = get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? 1 : 0;
		}
		if (value == null || value.toString().trim().length() == 0) {
			return 0;
		}
		return Integer.parseInt(value.toString().trim());
	}

	public boolean getBoolean(String key) {
		Object value = get(key);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		return Functions.stringToBoolean(value == null ? null : value.toString());
	}

	/**
	 * Copia o texto da coluna de mesmo nome da linha corrente do ResultSet.
	 */
	public void putRsString(String key, ResultSet rs) throws Exception {
		put(key, rs.getString(key));
	}

	/**
	 * Copia o inteiro da coluna de mesmo nome da linha corrente do ResultSet.
	 */
	public void putRsInt(String key, ResultSet rs) throws Exception {
		put(key, rs.getInt(key));
	}

	/**
	 * Metadados das chaves (descricao de cada propriedade).
	 */
	public WebrunProperties getMetadata() {
		if (metadata == null) {
			metadata = new WebrunProperties();
		}
		return metadata;
	}

	/**
	 * Le as propriedades de um elemento XML: cada filho traz o nome no atributo e o valor no texto.
	 */
	public void load(Element element) {
		if (element == null) {
			return;
		}
		Iterator<?> it = element.getChildren(PROPERTY).iterator();
		while (it.hasNext()) {
			Element e = (Element) it.next();
			put(e.getAttributeValue(NAME), e.getText());
		}
	}

	/**
	 * Le as propriedades de um arquivo XML gravado por {@link #save(String)}.
	 */
	public void load(String fileName) throws Exception {
		Document doc = new SAXBuilder().build(new File(fileName));
		load(doc.getRootElement());
	}

	public void save(String fileName) throws Exception {
		Functions.saveBytesToFile(generateXML(true), fileName);
	}

	/**
	 * Gera o XML das propriedades; a descricao dos metadados vai como comentario
	 * antes de cada chave. Com <code>header</code> gera o documento completo.
	 */
	public String generateXML(boolean header) {
		Element root = new Element(PROPERTIES);
		for (Map.Entry<String, Object> entry : entrySet()) {
			if (metadata != null && metadata.containsKey(entry.getKey())) {
				root.addContent(new Comment(metadata.getString(entry.getKey())));
			}
			Element e = new Element(PROPERTY);
			e.setAttribute(NAME, entry.getKey());
			e.setText(entry.getValue() == null ? "" : entry.getValue().toString());
			root.addContent(e);
		}
		XMLOutputter out = new XMLOutputter(Format.getPrettyFormat().setEncoding(Settings.CHARSET));
		if (header) {
			return out.outputString(new Document(root));
		}
		return out.outputString(root);
	}
}
