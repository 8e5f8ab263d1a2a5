package wfr.com;

import java.util.Iterator;

import org.jdom.Element;

import unnamed.a;

/**
 * Ação de um componente lida do XML do formulário: o tipo vem do atributo do
 * elemento da ação e os parâmetros dos seus elementos de propriedade (nome e
 * valor), como as propriedades de WFRXMLComponent.
 */
public class WFRXMLAction extends WFRAction {

	private static final long serialVersionUID = 1L;

	public WFRXMLAction(String moment, Element element) throws Exception {
		WebrunProperties parameters = new WebrunProperties();
		Element property;
		Iterator<?> children = element.getChildren(a.a("D2ZGVkHRM5EjM4ATO")).iterator();
		while (children.hasNext()) {
			property = (Element) children.next();
			parameters.put(property.getAttribute(a.a("NoZGZ0")).getValue(), property.getValue());
		}
		create(ActionType.getByCode(Integer.parseInt(element.getAttribute(a.a("NiYK")).getValue())), moment, parameters);
	}
}
