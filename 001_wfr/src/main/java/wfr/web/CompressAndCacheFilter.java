/*
 * Serves static files from the application folder. Each request first gets response headers from
 * the filter's init parameters and from the source file: content type, modification date and a
 * path hash. When a config flag is off, it writes minified and gzip copies into a cache folder
 * under the application folder, then streams one of those copies. When the flag is on, it passes
 * the request down the chain and compresses the output on the fly if the client allows it. A
 * static lock stops two threads from writing the same cache file.
 */
package wfr.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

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
import wfr.util.JSMin;
import wfr.util.Logger;
import wfr.util.WFRConfig;

/**
 * <p>Description: Comprime o arquivo para um cache e setar headers (from cache)</p>
 */
public class CompressAndCacheFilter implements Filter
{
	private static Logger logger = Logger.getLogger(CompressAndCacheFilter.class);
	/**
	 * One lock for every instance and every file, so cache generation runs one file at a time
	 * across the whole application, not one at a time per file.
	 */
	private static final Object semaphore = new Object();

	/** Filter config */
	private FilterConfig fc;
	
	/** Format date */
	private static SimpleDateFormat format = new SimpleDateFormat(a.a(""),Locale.US);
	
	@Override
	public void init(final FilterConfig config) {
		fc = config;
	}

	/**
	 * Faz o cache de um arquivo (.js)
	 * 
	 * @param request
	 * @param response
	 * @param chain
	 * @throws IOException
	 * @throws ServletException
	 */
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException{
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		
		// Concilia configurações
		WFRConfig.setContext(httpRequest.getSession().getServletContext(), httpRequest);
		
		// Adiciona os headers definidos nos parâmetros de inicialização do filtro
		for (Enumeration enume = fc.getInitParameterNames(); enume.hasMoreElements();){
			// Each init parameter name becomes a response header with that parameter's value;
			// addHeader keeps repeats instead of replacing them.
			String name = (String) enume.nextElement();
			httpResponse.addHeader(name, fc.getInitParameter(name));
		}
		
		// Arquivo atual (e path)
		URL url = new URL(URLDecoder.decode(httpRequest.getRequestURL().toString(), "UTF-8"));
		// Keeps the lowercased part of the path after the last match of the given marker; it is
		// only used to look up the content type, here and in the pass-through branch.
		String resource = url.getFile().toLowerCase().substring(url.getFile().toLowerCase().lastIndexOf(a.a("."))+1);
		
		// Strips the first regex match of the context path and roots the rest in the application
		// folder, so "/app/js/x.js" with context "/app" maps to dir + "/js/x.js".
		File source = new File(WFRConfig.dir() + url.getFile().replaceFirst(httpRequest.getContextPath(), ""));
		// Apenas arquivos dentro do diretório da aplicação
		if (!Functions.isInsideFolder(source, new File(WFRConfig.dir()))) {
			// Refused before any header is set or any cache file is created.
			httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		httpResponse.addHeader(a.a(""), Functions.getContentType(resource));
		// SimpleDateFormat is not thread-safe, so the shared static instance is locked while it
		// formats.
		synchronized (format) {
			// File.lastModified returns 0 for a missing file, which gives the epoch date.
			httpResponse.addHeader(a.a(""), format.format(new Date(source.lastModified())));
		}
		// File.hashCode depends on the path, not on the content, so this value does not change
		// when the file is edited in place.
		httpResponse.addHeader(a.a(""), String.valueOf(Math.abs(source.hashCode())));
		httpResponse.addHeader(a.a(""), a.a(""));
		httpResponse.addHeader(a.a(""), a.a(""));
		
		// Arquivo final
		if (!WFRConfig.config().getBoolean(a.a(""), a.a(""))) {
			// Path
			String compactDir = WFRConfig.dir() + File.separatorChar + a.a("");
			
			// Arquivos gerados
			File compactPath = new File(new File(compactDir+ File.separatorChar + url.getPath()).getParent());
			// The cache subfolder must exist before FileOutputStream or the gzip step can create
			// files in it.
			compactPath.mkdirs();
			
			// Versão do arquivo: parâmetro da requisição ou hash do arquivo de origem
			String v = httpRequest.getParameter(a.a(""));
			// Without a version parameter the path hash is used, so an edited source keeps reusing
			// its old cached copies until a new version value is sent.
			if (v == null || v.length() <= 0) v = String.valueOf(Math.abs(source.hashCode()));
			
			// The version is appended to the full path, so "/app/js/x.js" with version "7" goes to
			// compactDir + "/app/js/x.js7" plus a suffix; a new version makes a new file instead
			// of overwriting the old one.
			File compiledFile = new File(compactDir + url.getFile() + v + a.a(""));
			File gzipFile = new File(compactDir + url.getFile() + v + a.a(""));
			// Apenas arquivos gerados dentro do seu diretório (os dois diferem só na extensão)
			if (!Functions.isInsideFolder(compiledFile, new File(compactDir))) {
				httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			// Files that fail this suffix test are not minified: the source itself is gzipped and
			// served.
			if (!url.getFile().toLowerCase().endsWith(a.a("")) || url.getFile().toLowerCase().endsWith(a.a(""))) {
				compiledFile = source;
			} else if (!compiledFile.exists()) {
				synchronized(semaphore) {
					// Checked again inside the lock because another thread may have created the
					// file while this one waited.
					if (!compiledFile.exists()) {
						InputStream in = null;
						OutputStream out = null;
						try {
							logger.debug("", "", a.a("")+compiledFile.getAbsolutePath());
							in = new FileInputStream(source);
							out = new FileOutputStream(compiledFile);
							new JSMin(in, out).jsmin();
						} catch (Exception e) {
							logger.error("", "", a.a("")+compiledFile.getAbsolutePath(), e);
							// On failure the untouched source is used for the gzip step and for
							// the output.
							compiledFile = source;
						} finally {
							if (in != null) in.close(); 
							if (out != null) out.close();
						}
					}
				}
			}
			
			// Stays true when the gzip file already exists; it becomes false only when creating it
			// fails.
			boolean enableGz = true;
			if (!gzipFile.exists()) {
				synchronized(semaphore) {
					if (!gzipFile.exists()) {
						try {
							logger.debug("", "", a.a("")+gzipFile.getAbsolutePath());
							Functions.compressWithGZIP(compiledFile, gzipFile);
							enableGz = true;
						} catch (Exception e) {
							logger.error("", "", a.a("")+gzipFile.getAbsolutePath(), e);
							enableGz = false;
						}
					}
				}
			}

			// Gzip is sent only when it exists and the named request header contains the given
			// token; otherwise the plain copy is read.
			if (enableGz)
				enableGz = (httpRequest.getHeader(a.a("")) != null && httpRequest.getHeader(a.a("")).indexOf(a.a("")) != -1);
			
			InputStream in = null;
			if (!enableGz) {
				in = new FileInputStream(compiledFile);
			} else {
				in = new FileInputStream(gzipFile);
				httpResponse.addHeader(a.a(""), a.a(""));
			}
			
			// Length of the file actually chosen, so it matches the bytes copied below.
			httpResponse.addHeader(a.a(""), String.valueOf(enableGz?gzipFile.length():compiledFile.length()));
			
			// Transfere o arquivo para saída
			OutputStream out = null;
			try {
				int totalRead = 0;
				out = httpResponse.getOutputStream();
				byte[] buffer = new byte[1024];
				int bread = 0;
				// Copies 1024-byte chunks until read returns -1.
				while ((bread = in.read(buffer)) >= 0) {
					out.write(buffer, 0, bread);
					totalRead += bread;
				}
				
				httpResponse.setContentLength(totalRead);
			} finally {
				if (in != null) in.close(); 
				// Closing the servlet output stream commits the response.
				if (out != null) out.close();
			}
		} else {
			// Pass-through branch: nothing is cached; the chain produces the content.
			String encoding = httpRequest.getHeader(a.a(""));
			boolean gzip =	"".equalsIgnoreCase(request.getParameter(a.a("")));
			
			if (encoding != null && encoding.indexOf(a.a("")) != -1 && !gzip) {
				GZIPResponseWrapper responseWrapper = new GZIPResponseWrapper(httpResponse);
				responseWrapper.setContentType(Functions.getContentType(resource));
				chain.doFilter(request, responseWrapper);
				// Must follow the chain so the compressed data the wrapper holds is written out.
				responseWrapper.finishResponse();
				
				return;
			} else {
				chain.doFilter(httpRequest, httpResponse);
			}
		}
	}
	
	public void destroy() {
		// Drops the config that doFilter reads; doFilter must not run after destroy.
		fc = null;
	}
}
