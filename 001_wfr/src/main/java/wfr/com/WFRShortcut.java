package wfr.com;

import java.io.Serializable;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLForm;
import wfr.util.Functions;

/**
 * Atalho da área de trabalho de um usuário: ícone, descrição, posição e o link
 * (do sistema, de um formulário ou de um relatório) que ele abre.
 * Dois atalhos são iguais quando têm o mesmo id.
 */
public class WFRShortcut implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private WFRShortcutType type;
	private String code;
	private String positionLeft;
	private String positionTop;
	private String imageSource;
	private String description;
	private String link;
	private boolean forManager;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public WFRShortcutType getType() {
		return type;
	}

	public void setType(WFRShortcutType type) {
		this.type = type;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getPositionLeft() {
		return positionLeft;
	}

	public void setPositionLeft(String positionLeft) {
		this.positionLeft = positionLeft;
	}

	public String getPositionTop() {
		return positionTop;
	}

	public void setPositionTop(String positionTop) {
		this.positionTop = positionTop;
	}

	public String getImageSource() {
		return imageSource;
	}

	public void setImageSource(String imageSource) {
		this.imageSource = imageSource;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public boolean isForManager() {
		return forManager;
	}

	public void setForManager(boolean forManager) {
		this.forManager = forManager;
	}

	/**
	 * Link que abre o formulário do atalho.
	 */
	public String getLinkByForm(String systemCode, WFRForm form) {
		return HTMLForm.getFormOpenCommand(form, "");
	}

	/**
	 * Link que abre o relatório do atalho (como o de WFRMenuReport).
	 */
	public String getLinkByReport(String systemCode, WFRReport report) {
		return a.a("") + systemCode + a.a("") + report.getID() + a.a("") + Functions.stringToJs(Functions.stringToJs(report.getName())) + a.a("");
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof WFRShortcut))
			return false;
		String otherId = ((WFRShortcut) obj).id;
		return id == null ? otherId == null : id.equals(otherId);
	}

	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	public String toString() {
		return id + ";" + type + ";" + description + ";" + link;
	}
}
