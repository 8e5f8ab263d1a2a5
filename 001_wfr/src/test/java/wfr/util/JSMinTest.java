package wfr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Minificacao dos scripts servidos pelo CompressAndCacheFilter: comentarios e espacos saem,
 * strings e expressoes regulares ficam intactas; script malformado gera erro (o filtro entao
 * serve o arquivo original).
 */
public class JSMinTest {

	private static String min(String script) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new JSMin(new ByteArrayInputStream(script.getBytes("UTF-8")), out).jsmin();
		return out.toString("UTF-8");
	}

	@Test
	public void comentariosEEspacosSaoRemovidos() throws Exception {
		// A line comment leaves its line break behind, which is why the output begins with a
		// newline; the final newline is dropped.
		assertEquals("\nvar a=1;function f(x){return x+1;}",
				min("// cabecalho\nvar  a = 1 ;  /* bloco\n comentario */\r\nfunction f ( x ) {\n\treturn x + 1;\n}\n"));
		// o espaco entre + e ++ e mantido, senao viraria a+++b
		assertEquals("\nvar q=a+ ++b;", min("var q = a + ++b;\n"));
	}

	@Test
	public void stringsEExpressoesRegularesSaoMantidas() throws Exception {
		assertEquals("\nvar s=\"a  // nao e comentario /* x */\";var t='it\\'s  ok';var r=/a\\/\\/ b[/]/g;",
				min("var s = \"a  // nao e comentario /* x */\";\nvar t = 'it\\'s  ok';\nvar r = /a\\/\\/ b[/]/g;\n"));
	}

	@Test
	public void scriptMalformadoGeraErro() throws Exception {
		// An unclosed string, comment or regex must each throw IOException.
		for (String script : new String[] { "var s = 'abc;\n", "a; /* sem fim", "var r = /abc" }) {
			try {
				min(script);
				fail(script);
			} catch (IOException e) {
				// esperado
			}
		}
	}
}
