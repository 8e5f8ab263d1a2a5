/*
 * Holds the definition of one flow function: its code, names, description, summary, return type
 * text, category, parameter type list and its Java, JavaScript and .NET sources. It is a
 * serializable holder with no logic. Each value is assigned through its own setter, and nothing
 * checks or links the values.
 */
package wfr.rules;

import java.io.Serializable;
import java.util.List;

/**
 * Função de fluxo (FlowFunction) lida do XML de regras ou da base de dados:
 * identificação, parâmetros, categoria e os códigos-fonte Java, Javascript e .NET.
 */
public class FlowMethod implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long code;
	private String name;
	private String callName;
	private String description;
	private String summary;
	private String variantReturn;
	private FlowMethodCategory category;
	/**
	 * Stores the caller's list reference, so later changes to that list show through getParams.
	 */
	private List<String> params;
	private String javaSource;
	private String javascriptSource;
	private String dotNetSource;
	/**
	 * Set on its own; nothing here derives this flag from whether dotNetSource is present.
	 */
	private boolean dotNetFunction;

	public void setCode(long code)
	{
		this.code = code;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Nome pelo qual a função é chamada nas regras
	 */
	public String getCallName()
	{
		return callName;
	}

	public void setCallName(String callName)
	{
		this.callName = callName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setSummary(String summary)
	{
		this.summary = summary;
	}

	public void setVariantReturn(String variantReturn)
	{
		this.variantReturn = variantReturn;
	}

	public void setCategory(FlowMethodCategory category)
	{
		this.category = category;
	}

	/**
	 * Tipos dos parâmetros, na ordem da assinatura
	 */
	public List<String> getParams()
	{
		return params;
	}

	public void setParams(List<String> params)
	{
		this.params = params;
	}

	public String getJavaSource()
	{
		return javaSource;
	}

	public void setJavaSource(String javaSource)
	{
		this.javaSource = javaSource;
	}

	public String getJavascriptSource()
	{
		return javascriptSource;
	}

	public void setJavascriptSource(String javascriptSource)
	{
		this.javascriptSource = javascriptSource;
	}

	public String getDotNetSource()
	{
		return dotNetSource;
	}

	public void setDotNetSource(String dotNetSource)
	{
		this.dotNetSource = dotNetSource;
	}

	public boolean isDotNetFunction()
	{
		return dotNetFunction;
	}

	public void setDotNetFunction(boolean dotNetFunction)
	{
		this.dotNetFunction = dotNetFunction;
	}
}
