/*
 * Builds a form from an XML element. Properties are read by XPath from the form element, and each
 * matching child element becomes a WFRXMLComponent. Every constructor sets db, sys and resources
 * before building properties, because getInt falls back to sys.getGuidCode. The element can come
 * directly or from a file, and the file variant logs failures instead of throwing them. Text
 * values come from getString; numbers come from getInt, which parses numeric text and otherwise
 * converts it through the GUID lookup.
 */
package wfr.com;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Logger;

public class WFRXMLForm extends WFRForm {

	private Element element;

	private static Logger logger = Logger.getLogger(WFRXMLForm.class);

	private static final long serialVersionUID = 8576098794966250779L;

	/**
	 * Added to the form properties at the end of createFormProperties, so each constructor sets it
	 * before properties are built.
	 */
	private boolean isAutodeployForm = false;
	
	@Override
	protected WebrunProperties createFormProperties() throws Exception {
		WebrunProperties properties = new WebrunProperties();
		String text;
		// The form's code attribute is stored twice: once converted by getGuidCode and once as raw
		// text.
		properties.put(a.a("G46"), sys.getGuidCode(element.getAttribute(a.a("OSETAUE")).getValue()));
		properties.put(a.a("HQQFWUQ"), element.getAttribute(a.a("OSETAUE")).getValue());
		properties.put(a.a("Hg8NHhw"), getString(element, a.a("YGMQN0UzNxgWN")));
		properties.put(a.a("HAYFMR8EGCQWM"), getInt(element, a.a("gmFoItpmFQgIC")));
		properties.put(a.a("HAUCBScTMJMhZV"), getInt(element, a.a("gmFoItpmGRKIC")));
		properties.put(a.a("HAUCBScaGLgCAAgAEyLRkDJ"), getInt(element, a.a("gmFoItpmHGCoL")));
		properties.put(a.a("HAUCBScCSDIRMSAwMSIUM4"), getInt(element, a.a("gmFoItpmHMUkJ")));
		properties.put(a.a("HAYFNzMA6RMBFSYEPREDKUVRAj"), getInt(element, a.a("gmFoItpmIQOUBtIARAQB")));
		properties.put(a.a("HAYFNzMA6RMzUgdjMMZTY"), getInt(element, a.a("gmFoItpmJgMVQRERkCRzMK2jNQIEIQZ6RYSg")));
		properties.put(a.a("HAUCBScECXsUgZCsQHzE"), getInt(element, a.a("gmFoItpmIQW5gmFoItgCF")));
		properties.put(a.a("HAYFNzAxF2NRUfdH"), getInt(element, a.a("gmFoItpmITzunHMkAhFTCEF")));
		properties.put(a.a("HAwAgXyaPSZRMhE0c"), getInt(element, a.a("gmFoItpmJUGRLQNwgUSzT2zQwQQNPcJxkE")));
		properties.put(a.a("HAUCBScaUSQwICGuSicPQ2kmWIAeaoSzT"), getInt(element, a.a("gmFoItpmIEyU")));
		properties
				.put(a.a("HAUCBScaZgsGAQQEYJZSJwSMPRAYITMCFwCMUSNUQTZwZRDUITHwesTzQZwYkBxuYhyg"),
						getInt(element, a.a("gmFoItpmIEDgCFiKRRAiJTFzdsUC")));
		properties.put(a.a("HAMAwZWHoHSy4BDlNEQiOAIh"), getInt(element, a.a("gmFoItpmITWfSOYANURRiDaU4BDA")));
		properties.put(a.a("HAYFNzASNzMEeLLf2eT"), getInt(element, a.a("gmFoItpmITzf2eI6bLO")));
		properties.put(a.a("HAMAwZWHaTEWUBGnF2UhIXfi"), getInt(element, a.a("gmFoItpmITm")));
		properties.put(a.a("HAMAwZWHaTEWcRDPZmDvGD"), getInt(element, a.a("gmFoItpmITn0mz")));
		// Each of these three integer properties is added only when its companion text is
		// non-blank; otherwise the key is left out instead of being set to zero.
		text = getString(element, a.a("YGMQRRORBMEGTLPAmc"));
		if (text != null && text.trim().length() > 0) {
			properties.put(a.a("HQMHeUEUTColQKkC"), getInt(element, a.a("gmFoItpmJDTo5QLgjfzDoL")));
		}
		text = getString(element, a.a("YGMQRRORBTkeOaQPkigLskc"));
		if (text != null && text.trim().length() > 0) {
			properties.put(a.a("Fg2UHpR"), getInt(element, a.a("gmFoItpmIYBHhOEOMjJP6M")));
		}
		text = getString(element, a.a("YGMQRRORBMACkMYaDlLlJdTdJRYpcGMPdWTjRJc"));
		if (text != null && text.trim().length() > 0) {
			properties.put(a.a("Fg0BFxyWKSzdAAt0"), getInt(element, a.a("gmFoItpmJIfew")));
		}
		properties.put(a.a("HA4CBCQFCBYbPRME"), getInt(element, a.a("gmFoItpmJByYEkDgNcSUj")));
		properties.put(a.a("G0YNzYWadBEcPEedxAlGAIVBd"), getInt(element, a.a("gmFoItpmJhyW2EOfkkFBekaO")));
		properties.put(a.a("HE4CBCY6NXa6NTaFaG4BFhfM"), getInt(element, a.a("gmFoItpmHOJbITDfxxQHVHF")));
		properties.put(a.a("HAMAwZWHeWTNhMh8EbtmCkcIhICFBWjFHOCNThjP2ep"), getInt(element, a.a("gmFoItpmJUQuzoT6eWyNcHzs")));
		properties.put(a.a("HAYGMSoPmZsWNifK2HtD6ODN0K"), getString(element, a.a("YGMQaLSgMQtKNQbc4Sg")));
		properties.put(a.a("HAQEEiDqLGMMPEh8ikBA"), getString(element, a.a("YGMQaBGW9AX")));
		properties.put(a.a("HAQySBMTAjBMiDezh4Btr0F"), getString(element, a.a("YGMQazEtxG003HMeRNztMA")));
		properties.put(a.a("HAQhEOI1V2Q0"), getString(element, a.a("YGMQaBjBdTEGEcYa4NbhJdI")));
		properties.put(a.a("HAIA3kKQF3EcII0zoHZbSJhWR"), getString(element, a.a("YGMQaggQcgmD1ND1hbBirqj0ocEwt0rlLkC")));
		properties.put(a.a("HAMEBtkGxRRhLPBjFhXGDDI"), getString(element, a.a("YGMQaECMsIAbTLTl9RtRLkKblH")));
		properties.put(a.a("HAIA4SSfFHWJ"), getString(element, a.a("YGMQadF1JSxWbMWW")));
		properties.put(a.a("HAUFNrQMBEMjNVzjN48aKzhM"), getString(element, a.a("YGMQcjcABSkzBoQBWOi8FQlDlm")));

		properties.put(a.a("QAQkBAECcXYx"), isAutodeployForm);

		return properties;
	}

	public WFRXMLForm(final WFRSystem sys, final DBConnection db,
			final Element formElement) throws Exception {
		this.db = db;
		this.sys = sys;
		element = formElement;
		isAutodeployForm = false;
		resources = this.sys.getResources();
		formProperties = createFormProperties();
		create(formProperties);
	}

	/**
	 * Any failure while parsing the file or building the form is logged against the system code
	 * and not rethrown. The properties go straight into create and are not kept in formProperties.
	 */
	public WFRXMLForm(WFRSystem sys, DBConnection db, String xmlPath)
			throws Exception {
		this.db = db;
		this.sys = sys;
		this.resources = sys.getResources();
		this.isAutodeployForm = false;
		Document doc = null;

		try {
			SAXBuilder b = new SAXBuilder();
			doc = b.build(new File(xmlPath));
			// The form element is the first child with this name under the document root. If there
			// is none, createFormProperties fails and the failure is logged.
			element = doc.getRootElement().getChild(a.a("RYK"));
			create(createFormProperties());
		} catch (Exception e) {
			logger.error("", sys.getCode(), e);
		}
	}

	@Override
	protected void updateLog(boolean lockMode, DBConnection db) throws Exception {
		// Only the in-memory element is changed, and only when the XPath finds a node; nothing is
		// written here.
		XPath x = XPath.newInstance(a.a("RMQBNBMQB"));
		Element e = (Element) x.selectSingleNode(element);
		if (e != null)
			e.setText((lockMode ? "" : ""));
	}

	@Override
	protected List<WFRComponent> createComponentsList() throws Exception {
		ArrayList<WFRComponent> componentes = new ArrayList<WFRComponent>();
		Element componentElement;
		@SuppressWarnings("unchecked")
		ArrayList<Element> filhos = new ArrayList<Element>(element
				.getChildren(a.a("RMK")));
		filhos.trimToSize();
		int numero_filhos = filhos.size();

		for (int i = 0; i < numero_filhos; i++) {
			componentElement = filhos.get(i);

			WFRComponent componente = new WFRXMLComponent(this, componentElement);

			componentes.add(componente);
		}
		componentes.trimToSize();

		return componentes;
	}

	public WFRXMLForm(WFRSystem sys, DBConnection db, Element formElement,
			boolean isAutoDeployForm) throws Exception {
		this.db = db;
		this.sys = sys;
		this.element = formElement;
		this.isAutodeployForm = isAutoDeployForm;
		resources = this.sys.getResources();
		formProperties = createFormProperties();

		create(formProperties);
	}

	/**
	 * Non-blank numeric text is parsed, so "42" gives 42. Anything else goes to sys.getGuidCode,
	 * including null when the path matches nothing.
	 */
	private int getInt(Element element, String text) {
		int i = 0;
		String value = getString(element, text);
		if (value != null && value.trim().length() > 0
				&& Functions.isNumeric(value)) {
			i = Integer.parseInt(value);
		} else {
			i = sys.getGuidCode(value);
		}

		return i;
	}

	/**
	 * An XPath error or a non-element match is caught and returns null, the same as no match.
	 */
	private String getString(Element element, String path) {
		String value = null;
		try {
			XPath x = XPath.newInstance(a.a("") + path + a.a(""));
			Element e = (Element) x.selectSingleNode(element);
			if (e != null)
				value = e.getValue();
		} catch (Exception e) {
			value = null;
		}

		return value;
	}

	/**
	 * A component with a non-empty creation condition is kept only if that query returns at least
	 * one row, and any error while querying counts as no. Kept components go into ownComponents
	 * and are added under their tab property.
	 */
	protected void createComponents(Element element) throws Exception {
		// Resets the tab map on each call, so calling this again rebuilds the tabs from scratch.
		tabs = new HashMap<>();
		@SuppressWarnings("unchecked")
		List<Element> componentes = element.getChildren(a.a("RMK"));
		int num = componentes.size();
		Element componentElement;

		for (int i = 0; i < num; i++) {
			componentElement = componentes.get(i);

			WFRComponent componente = new WFRXMLComponent(this, componentElement);

			boolean criar = true;
			if (componente.getProperty(ComponentProperty.CONDICAO_CRIACAO).length() > 0) {
				try {
					ResultSet rs = null;
					try {
						rs = db.getResultSet(
								componente.getProperty(ComponentProperty.CONDICAO_CRIACAO),
								1);
						criar = rs.next();
					} finally {
						DBConnection.close(rs);
					}
				} catch (Exception e) {
					criar = false;
				}
			}
			if (criar)
				ownComponents.add(componente);
			if (criar)
				addComponent(componente, componente.getProperty(ComponentProperty.ABA));
		}
	}

}
