package wfr.sys;

/**
 * Contém as informações referentes aos modos de banco de dados
 * e ao comportamento de atualização de valores (querys).
 */
public interface ResultSetModes
{
    /** Indica que um ResultSet está no modo de navegação */
    static final public int BROWSE_MODE = 0;

    /** Indica que um ResultSet está no modo de edição */
    static final public int EDIT_MODE = 1;

    /** Indica que um ResultSet está no modo de manutenção de inclusão (em memória) */
    static final public int INCLUDE_MODE = 2;

    /** Indica que um ResultSet NÃO deve ser atualizado. */
    static final public int REFRESH_NONE = 0;

    /** Indica que um ResultSet deve apenas refrescar o registro corrente. */
    static final public int REFRESH_CURRENT = 1;

    /** Indica que um ResultSet deve re-buscar todos os valores. */
    static final public int REFRESH_ALL = 2;

    /** Indica que um ResultSet deve usar os valores em cache.
     */
    static final public int REFRESH_CACHED = 3;
}
