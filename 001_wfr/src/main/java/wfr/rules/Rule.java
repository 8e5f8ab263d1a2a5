package wfr.rules;

import org.jdom.Element;

/**
 * Definição de uma regra de negócio: nome, hash, descrição, a árvore XML
 * do fluxo e o código gerado pelo compilador de regras.
 */
public class Rule
{
	private long codigo;
	private String nome;
	private String nomeOriginal;
	private String hash;
	private String descricao;
	private String path;
	private String function;
	private Element root;
	private boolean debugMode;
	private boolean profileMode;
	private boolean compressedError;

	public void setCodigo(long codigo)
	{
		this.codigo = codigo;
	}

	public String getNome()
	{
		return nome;
	}

	public void setNome(String nome)
	{
		this.nome = nome;
	}

	public String getNomeOriginal()
	{
		return nomeOriginal;
	}

	public void setNomeOriginal(String nomeOriginal)
	{
		this.nomeOriginal = nomeOriginal;
	}

	public String getHash()
	{
		return hash;
	}

	public void setHash(String hash)
	{
		this.hash = hash;
	}

	public String getDescricao()
	{
		return descricao;
	}

	public void setDescricao(String descricao)
	{
		this.descricao = descricao;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	/**
	 * Código-fonte gerado para a regra
	 */
	public String getFunction()
	{
		return function;
	}

	public void setFunction(String function)
	{
		this.function = function;
	}

	/**
	 * Elemento raiz do XML do fluxo da regra
	 */
	public Element getRoot()
	{
		return root;
	}

	public void setRoot(Element root)
	{
		this.root = root;
	}

	public boolean isDebugMode()
	{
		return debugMode;
	}

	public void setDebugMode(boolean debugMode)
	{
		this.debugMode = debugMode;
	}

	public boolean isProfileMode()
	{
		return profileMode;
	}

	public void setProfileMode(boolean profileMode)
	{
		this.profileMode = profileMode;
	}

	/**
	 * Indica que o conteúdo XML da regra não pôde ser lido
	 */
	public boolean getCompressedError()
	{
		return compressedError;
	}

	public void setCompressedError(boolean compressedError)
	{
		this.compressedError = compressedError;
	}
}
