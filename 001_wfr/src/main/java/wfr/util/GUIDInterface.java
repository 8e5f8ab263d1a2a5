package wfr.util;

/**
 * Objeto identificado por um GUID (usado como nome de arquivo pela SerializedList).
 */
public interface GUIDInterface {
	public String getGUID();
}
