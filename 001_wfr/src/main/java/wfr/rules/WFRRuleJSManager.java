package wfr.rules;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.HTMLInterface;

/**
 * Gerenciador das regras cliente (Javascript) de um formulário.
 * Usa o arquivo de regras Javascript do sistema ({@link WFRRuleJSSystemManager}).
 */
public class WFRRuleJSManager
{
	private WFRSystem sys;
	private boolean jsFile;

	public WFRRuleJSManager(WFRSystem sys, WFRForm form)
	{
		this.sys = sys;
	}

	/**
	 * Gera o arquivo de regras Javascript quando o sistema não o gerou na carga
	 */
	public void process(DBConnection con) throws Exception
	{
		WFRRuleJSSystemManager manager = this.sys.getJSManager();
		if (manager.distinctJSSupport())
		{
			manager.compileRules(con);
		}
		this.jsFile = true;
	}

	/**
	 * Indica se o arquivo de regras Javascript do formulário foi gerado
	 */
	public boolean hasJsFile()
	{
		return this.jsFile;
	}

	/**
	 * Retorna o arquivo de regras Javascript a importar na página
	 */
	public String getJsName(HTMLInterface htmli)
	{
		WFRRuleJSSystemManager manager = this.sys.getJSManager();
		if (this.sys.isDynamicallyImportJSRule() && !htmli.getDebugManager().isActive())
		{
			return manager.getReducedJsName();
		}
		return manager.getJsName();
	}

	public boolean isJSRule(String ruleName)
	{
		return this.sys.getJSManager().isJSRule(ruleName);
	}
}
