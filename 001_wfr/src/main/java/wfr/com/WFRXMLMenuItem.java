/*
 * Builds a menu item and its submenu tree from XML. It reads the code, description and image. When
 * the form number is non-zero, it finds that form's element in the same document and registers a
 * WFRXMLForm with the system. Each child element is turned into a separator or a nested item,
 * recursively.
 */
package wfr.com;

import java.util.List;

import org.jdom.Element;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.database.DBConnection;

public class WFRXMLMenuItem extends WFRMenuItem {

	private String getString(Element element, String caminho) {
		String valor = null;
		try {
			XPath x = XPath.newInstance(a.a("") + caminho + a.a(""));
			Element e = (Element) x.selectSingleNode(element);
			if (e != null)
				valor = e.getValue();
		} catch (Exception e) {
			valor = null;
		}
		
		return valor;
	}

	public WFRXMLMenuItem(final Element element, final WFRSystem sys, final DBConnection db) throws Exception {
		super(sys);
		this.db = db;
		code = element.getAttributeValue(a.a("OSETAUE"));
		description = getString(element, a.a("YGMQlejeTCI5"));
		image = new WFRImage(sys, db, getInt(element, a.a("QhMUEyMeBcc2QMY")));
		// The form lookup runs against the whole document, not just this element; when no form
		// element matches, the item has no form.
		if (getInt(element, a.a("VBEWFCZ1MiLd")) != 0) {
			Element formElement = (Element) XPath.newInstance(
					a.a("GSRgPHRnPSAlGCI")
							+ getInt(element, a.a("VBEWFCZ1MiLd")) + "'")
					.selectSingleNode(element.getDocument());
			if (formElement != null) {
				form = new WFRXMLForm(sys, db, formElement);
				sys.addForm(form, this);
			}
		}
		createSubMenus(element.getChildren(a.a("RYK")));
	}

	/**
	 * Unlike WFRXMLForm.getInt, there is no GUID fallback: blank or missing text gives 0, and
	 * non-numeric text throws NumberFormatException.
	 */
	private int getInt(Element element, String text) {
		int i = 0;
		String value = getString(element, text);
		if (value != null && value.trim().length() > 0) {
			i = Integer.parseInt(value);
		}

		return i;
	}

	private void createSubMenus(List<Element> subItems) throws Exception {
		int numero = subItems.size();
		Element item;
		for (int i = 0; i < numero; i++) {
			item = subItems.get(i);
			// A child whose text equals this constant, ignoring case, becomes a separator. Every
			// other child recurses with this item's system and connection.
			if (getString(item, a.a("YGMQ2ijMMj"))!=null&&getString(item, a.a("YGMQ2ijMMj")).compareToIgnoreCase("")==0){
				subMenus.add(new WFRMenuSeparator());
			}else{
				subMenus.add(new WFRXMLMenuItem(item, system, db));
			}
		}
	}
}
