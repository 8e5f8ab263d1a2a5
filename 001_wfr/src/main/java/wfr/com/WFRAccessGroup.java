package wfr.com;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Grupo de acesso de um sistema: código, descrição, usuários associados e as
 * permissões do grupo sobre formulários, componentes, relatórios e menus.
 */
public class WFRAccessGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	private List<WFRAccessUser> users = new ArrayList<WFRAccessUser>();
	private HashMap<String, WFRAccessPermission> formPermissions = new HashMap<String, WFRAccessPermission>();
	private HashMap<String, WFRAccessPermission> componentPermissions = new HashMap<String, WFRAccessPermission>();
	private HashMap<String, WFRAccessPermission> reportPermissions = new HashMap<String, WFRAccessPermission>();
	private HashMap<String, WFRAccessPermission> menuPermissions = new HashMap<String, WFRAccessPermission>();

	public WFRAccessGroup(String code, String description) {
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public void addUser(WFRAccessUser user) {
		users.add(user);
	}

	/**
	 * Guarda a permissão conforme o seu tipo (formulário, componente, relatório ou menu).
	 */
	public void setPermission(WFRAccessPermission permission) {
		switch (permission.getType()) {
		case 'F':
			formPermissions.put(permission.getForm(), permission);
			break;
		case 'C':
			componentPermissions.put(componentKey(permission.getForm(), permission.getComponent()), permission);
			break;
		case 'R':
			reportPermissions.put(permission.getReport(), permission);
			break;
		case 'M':
			menuPermissions.put(permission.getMenu(), permission);
			break;
		}
	}

	/**
	 * Permissão do grupo para o menu, relatório, componente ou formulário
	 * informado, na ordem de WFRAccessPermission.getInstance; null se não houver.
	 */
	public WFRAccessPermission getPermission(String form, String com, String rep, String menu) {
		if (menu != null)
			return getMenuPermission(menu);
		if (rep != null)
			return getReportPermission(rep);
		if (form != null && com != null)
			return getComponentPermission(form, com);
		if (form != null)
			return getFormPermission(form);
		return null;
	}

	public WFRAccessPermission getFormPermission(String form) {
		return formPermissions.get(form);
	}

	public WFRAccessPermission getComponentPermission(String form, String com) {
		return componentPermissions.get(componentKey(form, com));
	}

	public WFRAccessPermission getReportPermission(String rep) {
		return reportPermissions.get(rep);
	}

	public WFRAccessPermission getMenuPermission(String menu) {
		return menuPermissions.get(menu);
	}

	private static String componentKey(String form, String com) {
		return form + "." + com;
	}
}
