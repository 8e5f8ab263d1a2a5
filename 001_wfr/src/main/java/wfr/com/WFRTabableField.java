/*
 * Serializable holder for one field code. Two instances are equal when both codes are null or the
 * codes are equal strings.
 */
package wfr.com;

import java.io.Serializable;

public class WFRTabableField implements Serializable{

	private static final long serialVersionUID = 190827379733714152L;
	private String codigo;
	
	public String getCodigo() {
		return codigo;
	}

	@Override
	public boolean equals(Object o) {
		boolean iguais = this == o;
		if (o != null && o instanceof WFRTabableField) {
			WFRTabableField t = (WFRTabableField) o;
			// The reference check covers two null codes; the equals call below handles distinct
			// but equal strings.
			iguais = getCodigo() == t.getCodigo();
			if (!iguais && getCodigo() != null)
				iguais = getCodigo().equals(t.getCodigo());
		}
		return iguais;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

}
