/*
 * Holds one form tab and its components in the order they are added. Each tab takes a number from
 * a counter shared by every tab, and compareTo uses that number, so sorting tabs puts them in the
 * order they were constructed.
 */
package wfr.com;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import wfr.util.Resources;

/**
 * Aba de um formulario: nome, componentes e ordem de criacao. A aba de
 * pesquisa (localizar) e marcada como tal.
 */
public class WFRTab implements Serializable, Comparable<WFRTab> {

	private static final long serialVersionUID = 1L;

	/**
	 * Static and never reset, so the numbers keep rising across all forms.
	 */
	private static int lastOrder = 0;

	protected String name;
	protected Resources resources;
	protected boolean searchTab;
	protected int order;
	protected List<WFRComponent> components = new ArrayList<WFRComponent>();

	public WFRTab(String name, Resources resources) {
		this(name, resources, false);
	}

	public WFRTab(String name, Resources resources, boolean searchTab) {
		this.name = name;
		this.resources = resources;
		this.searchTab = searchTab;
		this.order = nextOrder();
	}

	/**
	 * Synchronized so that tabs built at the same time get different numbers. The first tab gets 0
	 * and the next gets 1.
	 */
	private static synchronized int nextOrder() {
		return lastOrder++;
	}

	public void addComponent(WFRComponent component) {
		components.add(component);
	}

	public List<WFRComponent> getComponents() {
		return components;
	}

	public String getName() {
		return name;
	}

	public int getOrder() {
		return order;
	}

	public boolean isSearchTab() {
		return searchTab;
	}

	/**
	 * Integer.compare avoids the overflow that subtracting the two orders could cause.
	 */
	public int compareTo(WFRTab tab) {
		return Integer.compare(order, tab.order);
	}
}
