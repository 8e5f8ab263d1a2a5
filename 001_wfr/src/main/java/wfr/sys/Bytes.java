package wfr.sys;

import java.io.Serializable;

/**
 * Conteúdo binário (BLOB) guardado em memória por {@link BinaryData}, em vez de gravado no
 * armazenamento de arquivos.
 */
public class Bytes implements Serializable {

	private static final long serialVersionUID = 5390715207403874925L;

	private byte[] bytes;

	public Bytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

}
