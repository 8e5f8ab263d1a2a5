package wfr.com;

import java.io.Serializable;

/**
 * Operação utilizada para pré-definir o valor de um campo. Utiliza o nome do campo e o seu valor.
 * 
 */
public class WFRFieldDefaultValue implements Serializable {
	private static final long serialVersionUID = -7307930508243479967L;
	private String fieldName;
	private Object fieldValue;

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setFieldValue(Object fieldValue) {
		this.fieldValue = fieldValue;
	}

	public Object getFieldValue() {
		return fieldValue;
	}

	public String getFieldName() {
		return fieldName;
	}
}
