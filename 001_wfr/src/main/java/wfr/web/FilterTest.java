package wfr.web;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.WFRConfig;

/**
 * Filtro que adiciona os parâmetros de inicialização como cabeçalhos da resposta
 * e cria os diretórios correspondentes ao caminho requisitado.
 *
 */
public class FilterTest implements Filter {

	private FilterConfig fc;

	/**
	 * Adiciona os cabeçalhos configurados à resposta e prossegue com a cadeia.
	 * 
	 * @param request contendo os parâmetros da requisição juntamente com as
	 * informações.
	 * @param response indica a resposta ao cliente juntamente com a requisição.
	 * @param chain cadeia de filtros para onde a requisição é repassada.
	 * 
	 * @throws IOException exceção genérica.
	 * @throws ServletException exceção genérica.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
	ServletException {
		HttpServletResponse resp = (HttpServletResponse) response;
		HttpServletRequest req = (HttpServletRequest) request;

		for (Enumeration enu = fc.getInitParameterNames(); enu.hasMoreElements();) {
			String name = (String) enu.nextElement();
			resp.addHeader(name, fc.getInitParameter(name));
		}

		URL url = new URL(URLDecoder.decode(req.getRequestURL().toString(), "UTF-8"));
		String contextDir = WFRConfig.dir() + File.separatorChar + a.a("");

		File f = new File(contextDir + File.separatorChar + url.getPath());
		File parent = new File(f.getParent());
		// só cria diretórios dentro do diretório do contexto
		if (Functions.isInsideFolder(f, new File(contextDir)))
			parent.mkdirs();
		chain.doFilter(request, resp);
	}

	/**
	 * Descarta a configuração do filtro.
	 */
	public void destroy() {
		fc = null;
	}

	/**
	 * Inicializa o filtro guardando sua configuração.
	 *
	 * @param fc configuração do filtro.
	 */
	public void init(FilterConfig fc) {
		this.fc = fc;
	}
}
