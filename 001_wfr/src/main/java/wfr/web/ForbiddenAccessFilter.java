package wfr.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Resources;

/**
 * Responde à requisição com erro avisando que o acesso foi proibido.
 *
 */
public class ForbiddenAccessFilter implements Filter {

    public void destroy() {
    }

    /**
     * Responde à requisição com erro 403 avisando que o acesso foi proibido.
     * 
     * @param request contendo os parâmetros da requisição juntamente com as informações.
     * @param response indica a resposta ao cliente juntamente com a requisição.
     * @param chain cadeia de filtros, não utilizada.
     * @throws ServletException exceção genérica.
     * @throws IOException exceção genérica.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
    		throws IOException, ServletException {
        HttpServletResponse resp = (HttpServletResponse) response;
        Resources resources = Resources.getInstance((HttpServletRequest) request);
        resp.sendError(HttpServletResponse.SC_FORBIDDEN, resources.getString(ExceptionMessage.INFO_FORBIDDEN_ACCESS));
    }

    /**
     * Inicializa o filtro.
     *
     * @param fc configuração do filtro.
     * @throws ServletException exceção genérica.
     */
    public void init(FilterConfig fc) throws ServletException {
    }
}
