package wfr.com;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.exceptions.WFRException;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.WFRConfig;

/**
 * Relatorio de um sistema, criado a partir do conteudo do arquivo do relatorio
 * (ver WFRReportFactory). O formulario de parametros e os componentes sao
 * criados na primeira vez em que sao pedidos. Este tipo base e gerado pelo
 * executavel de relatorios; os tipos especificos estendem esta classe.
 */
public class WFRReport {

	/**
	 * Tipo do relatorio.
	 */
	public enum ReportType {
		Report, MakerReport
	}

	protected WFRSystem sys;
	protected StringBuffer allFile;
	protected String id;
	protected String name;
	protected String hash;
	protected ReportType type = ReportType.Report;
	protected boolean localReportSupport;
	protected WFRForm form;
	protected List<WFRComponent> components = new ArrayList<WFRComponent>();
	protected Map<String, WFRField> sort = new HashMap<String, WFRField>();
	protected List<WFRField> sortList = new ArrayList<WFRField>();

	public WFRReport(WFRSystem sys, StringBuffer f) throws WFRException {
		this.sys = sys;
		this.allFile = f;
		this.hash = String.valueOf(Math.abs(f.toString().hashCode()));
	}

	/**
	 * Cria o formulario de parametros do relatorio a partir do conteudo do arquivo.
	 */
	protected void create() throws WFRException {
		try {
			form = new WFRDBForm(getSystem(), hashCode());
		}
		catch (Exception e) {
			throw new WFRException(e);
		}
		form.setDescription(getName());
		getSystem().addForm(form);
		form.processForm();
	}

	private synchronized void checkCreated() throws WFRException {
		if (form == null) {
			create();
		}
	}

	public WFRForm getForm() throws WFRException {
		checkCreated();
		return form;
	}

	public List<WFRComponent> components() throws WFRException {
		checkCreated();
		return components;
	}

	public WFRSystem getSystem() {
		return sys;
	}

	public String getID() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ReportType getType() {
		return type;
	}

	public String getHash() {
		return hash;
	}

	/**
	 * Arquivo do relatorio no diretorio de relatorios do sistema.
	 */
	public String getFile() {
		return WFRConfig.reportsDir() + a.a("") + sys.getCode() + a.a("") + id + a.a("");
	}

	/**
	 * Pasta (relativa ao diretorio do servidor) do repositorio temporario de relatorios do sistema.
	 */
	public String getFilesRTMFolder() {
		return a.a("") + File.separatorChar + a.a("") + sys.getCode().toLowerCase();
	}

	public String getFilenameRTM() {
		return id + a.a("");
	}

	public boolean hasBridge() {
		return Functions.reportHasBridge(sys, id);
	}

	public String getReportsDir() {
		return WFRConfig.reportsDir();
	}

	public String getExe() {
		return a.a("");
	}

	public String getCmd() {
		return WFRConfig.reportsExecutable();
	}

	public String getServerConfiguration() {
		return a.a("");
	}

	public boolean canDesign() {
		return false;
	}

	public boolean needsConnection() {
		return false;
	}

	public boolean hasLocalReport() {
		return localReportSupport;
	}

	public String run(WFRData data, String dataModel, String title, String subTitle, String command, String author,
			String comments, boolean nologo, ReportSubconnectionData subconnections) throws Exception {
		return run(data, dataModel, title, subTitle, command, author, comments, nologo);
	}

	/**
	 * Gera o relatorio com o executavel de relatorios e retorna o nome do arquivo gerado
	 * (sem a extensao, que e o formato pedido).
	 */
	public String run(WFRData data, String dataModel, String title, String subTitle, String command, String author,
			String comments, boolean nologo) throws Exception {
		String fileName = (new RandomGUID()).toString();
		String reportFile = getFile();
		if (!hasBridge()) {
			reportFile = WFRConfig.reportsGeneratedDir() + fileName + a.a("");
			Functions.saveBytesToFile(allFile, reportFile);
		}
		StringBuilder cmd = new StringBuilder(getCmd());
		cmd.append(a.a("")).append(reportFile);
		cmd.append(a.a("")).append(WFRConfig.reportsGeneratedDir()).append(fileName).append(a.a("")).append(command);
		cmd.append(a.a("")).append(dataModel);
		cmd.append(a.a("")).append(title);
		cmd.append(a.a("")).append(subTitle);
		cmd.append(a.a("")).append(command);
		cmd.append(a.a("")).append(author);
		cmd.append(a.a("")).append(comments);
		cmd.append(a.a("")).append(nologo);
		Functions.exec2(cmd.toString());
		return fileName;
	}
}
