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

import unnamed.a;

/**
 * Filtro que compacta a resposta com GZIP quando o navegador aceita esse formato.
 *
 */
public class GZIPFilter implements Filter {

    /**
     * Realiza as filtrações necessárias, verificando se é GZIP ou não para então completar a requisição.
     * 
     * @param request contendo os parâmetros da requisição juntamente com as informações.
     * @param response indica a resposta ao cliente juntamente com a requisição.
     * @param chain indica a cadeia de redirecionamento para onde a requisição deverá ser passada a fim de ser completada.
     * @throws IOException exceção genérica.
     * @throws ServletException exceção genérica.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
    		throws IOException, ServletException {
        if (request instanceof HttpServletRequest) {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            String ignoreGzip = request.getParameter(a.a(""));
            boolean isPost = httpRequest.getMethod().equalsIgnoreCase(a.a(""));
            boolean acceptsGZip = false;
            String header = httpRequest.getHeader(a.a(""));
            if (header != null && header.indexOf(a.a("")) != -1) {
                acceptsGZip = true;
            }
            if (acceptsGZip && !"".equalsIgnoreCase(ignoreGzip) && !isPost) {
                GZIPResponseWrapper wrappedResponse = new GZIPResponseWrapper(httpResponse);
                chain.doFilter(request, wrappedResponse);
                wrappedResponse.finishResponse();
                return;
            }
            chain.doFilter(request, response);
        }
    }

    public void destroy() {
    }
    
    public void init(FilterConfig filterConfig) { }

}
