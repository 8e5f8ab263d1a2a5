package wfr.rules;

/**
 * Compilador das funções .NET, fornecido pela plataforma .NET
 * em {@link DotNetFlowMethodsManager#DOTNET_COMPILER}.
 */
public interface FlowDotNetInterface
{
	/**
	 * Compila o arquivo-fonte informado
	 */
	void compile(String fileName, String className, String destination, boolean load) throws Exception;

	/**
	 * Associa a classe já compilada que encapsula as funções
	 */
	void assignWrapperClass(String filePackage, String className) throws Exception;
}
