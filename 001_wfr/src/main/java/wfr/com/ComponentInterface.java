package wfr.com;

import java.util.List;
import java.util.Map;

import wfr.sys.HTMLInterface.ComponentProperty;

/**
 * Elemento que possui acoes por evento (sistema, formulario ou componente).
 */
public interface ComponentInterface {

	public List<WFRAction> getActions(String key);

	public Map<String, List<WFRAction>> getAllActions();

	public WFRForm getForm();

	public String getProperty(ComponentProperty property);
}
