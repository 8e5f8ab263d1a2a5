/*
 * A WFRSystem whose builder methods return empty lists and whose lookups return null, so it holds
 * no forms, menus, reports or actions of its own. Only updateSubconection has behaviour: it edits
 * an XML file stored beside the class.
 */
package wfr.com;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;

public class WFRXMLSystem extends WFRSystem {

	private static final long serialVersionUID = 5232477742527221518L;

	protected WFRComponent createSystemComponent() throws Exception {
		return null;
	}

	@Override
	public void reloadReport(String relName) throws Exception {
	}

	@Override
	public String getProperty(ComponentProperty propCode) {
		return null;
	}

	@Override
	public WFRReport getReport(String repCode, DBConnection db)
			throws Exception {
		return null;
	}

	@Override
	public WFRForm getForm() {
		return null;
	}

	@Override
	protected WFRForm loadForm(DBConnection db, String formCode)
			throws Exception {
		return null;
	}

	@Override
	protected List<WFRForm> createFormList() throws Exception {
		return new ArrayList<WFRForm>();
	}

	@Override
	protected void createSystemProperties() throws Exception {
	}

	protected void createSystemParameters() throws Exception {
	}

	@Override
	public Map<String, List<WFRAction>> getAllActions() {
		return null;
	}

	@Override
	public void updateSubconection(Integer codigoConexao,
			String descricaoConexao, WFREFile arquivo, Boolean conectado) throws Exception {
		// Only when conectado is false: reads the XML file named after the class in its class
		// folder, finds the element for the connection code, replaces its text with the file's
		// Base64 form and writes the file back. A null conectado throws on unboxing. A missing
		// element raises WFRException.
		if (!conectado) {
			String classFolder = Functions.classFolder(this.getClass())+File.separator+this.getClass().getSimpleName()+a.a("YGI");
			Document XMLSystem = new SAXBuilder().build(classFolder);
			String func;
			func = a.a("L4TygU4b8WP+lVC/WO6Cc2QXXTS6") + codigoConexao + a.a("ASc");
			XPath xPath = XPath.newInstance(a.a("L2ELKa86")+func+a.a(""));
			Element subconection = (Element) xPath.selectSingleNode(XMLSystem);
			if(subconection==null){
				throw new WFRException(ExceptionMessage.ERROR_SUBCONNECTION_NOT_FOUND);
			}else{
				subconection.setText(arquivo.getBase64WFRE());
				Functions.documentToXMLFile(XMLSystem, classFolder);
			}
		}
		
	}

	@Override
	protected List<WebrunProperties> createSystemDataTypes() throws Exception {
		return new ArrayList<WebrunProperties>();
	}

	@Override
	protected List<WFRMenu> createSystemMenus(DBConnection dbCommon)
			throws Exception {
		return new ArrayList<WFRMenu>();
	}

	@Override
	public List<WFRAction> getActions(String attribute) {
		return null;
	}

	@Override
	protected List<WebrunProperties> createSystemDataDictionary()
			throws Exception {
		return new ArrayList<WebrunProperties>();
	}

	/**
	 * All setup comes from the superclass constructor with the given file.
	 */
	public WFRXMLSystem(WFREFile arquivoWFRE) throws Exception {
		super(arquivoWFRE);
	}

	@Override
	public void reloadForm(String formCode, DBConnection db) throws Exception {
	}

}
