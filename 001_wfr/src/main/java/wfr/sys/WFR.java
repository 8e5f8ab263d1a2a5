package wfr.sys;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;

/**
 *   Representa um proprietário de uma instância do WebFlow Runtime.
 */
public class WFR
{
    /** Sistema base para instalação ou informação sobre o conteúdo do mesmo. */
    private WFRSystem sys;

    /**
     *   Cria um proprietário do WebFlow, extraindo o sistema do arquivo. Caso um
     *   erro seja encontrado na inicialização, será lançada uma exceção.
     *   @param file WFREFile
     * @throws Exception Caso ocorra algum erro, será lançada uma exceção.
     */
    public WFR(WFREFile file)
            throws Exception
    {
        file.extractSystem();
        sys = WFRSystem.getInstance(file);
    }

    /**
     *   Obtém o System atual deste wfr.
     *   @return WFRSystem
     */
    public WFRSystem getSystem()
    {
        return sys;
    }

    /**
     *   Cria um proprietário do WebFlow sem extrair o sistema do arquivo.
     *   @param file WFREFile base file for the installation
     *   @throws Exception is thrown when an error is found during the major initialization process.
     */
    public WFR(WFREFile file, boolean deployResources)
            throws Exception
    {
        sys = WFRSystem.getInstance(file, deployResources, false);
    }
}
