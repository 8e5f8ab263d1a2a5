/*
 * After the parent's object output, writes extra JavaScript lines that configure a multi-line text
 * component. It sets a maximum length, taken from the component property or else from the bound
 * data field's size, then a placeholder, a line-wrap flag and a rich-text mode.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLMemo extends HTMLElement {
	private static final long serialVersionUID = -8580739982870645581L;
	
	public HTMLMemo(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, com, rs, out);
	}

	@Override
	public void designJsObject() throws Exception {
		super.designJsObject();

		// Only a positive explicit value counts as set; "0" or a negative number falls back to the
		// data field size. Non-numeric text makes parseInt throw.
		boolean maxLengthWasSet = false;
		String maxLength = com.getProperty(ComponentProperty.TAMANHO_MAXIMO);

		if (maxLength != null && maxLength.trim().length() > 0) {
			int maxLengthInt = Integer.parseInt(maxLength.trim());

			if (maxLengthInt > 0) {
				maxLengthWasSet = true;
				out.println(a.a("") + com.getCode() + a.a("") + maxLengthInt + a.a(""));
			}
		}
		// Só muda o tamanho máximo se não eleito um específico e o campo tiver
		// um tamanho definido.
		if (!maxLengthWasSet && com.isDBAware() && !com.isMultipleField() && com.getDataFields() != null && com.getDataFields()[0] != null && com.getDataFields()[0].getDataType().getSize() > 0)
			out.println(a.a("") + com.getCode() + a.a("") + com.getDataFields()[0].getDataType().getSize() + a.a(""));

		// Unlike the maximum length, this property is trimmed without a null check, so it must
		// never be null.
		String placeHolder = com.getProperty(ComponentProperty.PLACE_HOLDER).trim();

		if (placeHolder.length() > 0)
			out.println(a.a("") + com.getCode() + a.a("") + placeHolder + a.a(""));

		// Output only when the property is non-blank; the value written is its boolean reading
		// from getPropertyAsBool.
		if (com.getProperty(ComponentProperty.QUEBRA_AUTOMATICA_DE_LINHA).trim().length() > 0)
			out.println(a.a("") + com.getCode() + a.a("") + com.getPropertyAsBool(ComponentProperty.QUEBRA_AUTOMATICA_DE_LINHA) + a.a(""));
		
		String richType;
		
		// Only modes 1 and 2 are written; any other integer produces no output, and non-numeric
		// text throws.
		if ((richType = com.getProperty(ComponentProperty.TEXTO_RICO)) != null && richType.trim().length() > 0) {
			int richTypeInt = Integer.parseInt(richType.trim());
			
			if (richTypeInt == 1 || richTypeInt == 2)
				out.println(a.a("") + com.getCode() + a.a("") + richTypeInt + a.a(""));
		}
	}
}
