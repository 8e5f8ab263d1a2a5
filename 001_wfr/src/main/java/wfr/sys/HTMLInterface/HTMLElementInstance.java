package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

/**
 * Cria o elemento HTML de um componente; permite trocar, em {@link HTMLElementFactory}, a classe usada
 * para gráficos e séries.
 */
public interface HTMLElementInstance {

	HTMLElement newInstance(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rs,
			PrintWriter out) throws Exception;

}
