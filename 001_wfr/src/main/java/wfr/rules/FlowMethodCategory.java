package wfr.rules;

import java.io.Serializable;

/**
 * Categoria das funções de fluxo (FlowFunctions), com a categoria-pai
 * quando for uma subcategoria.
 */
public class FlowMethodCategory implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long code;
	private String description;
	private FlowMethodCategory parent;

	public void setCode(long code)
	{
		this.code = code;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setParent(FlowMethodCategory parent)
	{
		this.parent = parent;
	}
}
