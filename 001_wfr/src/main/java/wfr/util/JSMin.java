package wfr.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Minificador de scripts (algoritmo JSMin de Douglas Crockford): remove os
 * comentarios e os espacos e quebras de linha dispensaveis, preservando o
 * conteudo de strings, templates e expressoes regulares.
 */
public class JSMin {

	private static final int EOF = -1;

	private InputStream in;
	private OutputStream out;
	private int theA;
	private int theB;
	private int theLookahead = EOF;
	private int theX = EOF;
	private int theY = EOF;

	public JSMin(InputStream in, OutputStream out) {
		this.in = new BufferedInputStream(in);
		this.out = new BufferedOutputStream(out);
	}

	/**
	 * Le todo o script de entrada e grava a versao minificada na saida.
	 */
	public void jsmin() throws IOException {
		if (peek() == 0xEF) {
			// marca de ordem de bytes UTF-8
			get();
			get();
			get();
		}
		theA = '\n';
		action(3);
		while (theA != EOF) {
			switch (theA) {
			case ' ':
				action(isAlphanum(theB) ? 1 : 2);
				break;
			case '\n':
				switch (theB) {
				case '{':
				case '[':
				case '(':
				case '+':
				case '-':
				case '!':
				case '~':
					action(1);
					break;
				case ' ':
					action(3);
					break;
				default:
					action(isAlphanum(theB) ? 1 : 2);
				}
				break;
			default:
				switch (theB) {
				case ' ':
					action(isAlphanum(theA) ? 1 : 3);
					break;
				case '\n':
					switch (theA) {
					case '}':
					case ']':
					case ')':
					case '+':
					case '-':
					case '"':
					case '\'':
					case '`':
						action(1);
						break;
					default:
						action(isAlphanum(theA) ? 1 : 3);
					}
					break;
				default:
					action(1);
					break;
				}
			}
		}
		out.flush();
	}

	private static boolean isAlphanum(int c) {
		return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || c == '_' || c == '$'
				|| c == '\\' || c > 126;
	}

	/**
	 * Proximo caractere; controles viram espaco e '\r' vira '\n'.
	 */
	private int get() throws IOException {
		int c = theLookahead;
		theLookahead = EOF;
		if (c == EOF) {
			c = in.read();
		}
		if (c >= ' ' || c == '\n' || c == EOF) {
			return c;
		}
		if (c == '\r') {
			return '\n';
		}
		return ' ';
	}

	private int peek() throws IOException {
		theLookahead = get();
		return theLookahead;
	}

	/**
	 * Proximo caractere, pulando comentarios.
	 */
	private int next() throws IOException {
		int c = get();
		if (c == '/') {
			switch (peek()) {
			case '/':
				for (;;) {
					c = get();
					if (c <= '\n') {
						break;
					}
				}
				break;
			case '*':
				get();
				while (c != ' ') {
					switch (get()) {
					case '*':
						if (peek() == '/') {
							get();
							c = ' ';
						}
						break;
					case EOF:
						throw new IOException("Unterminated comment.");
					}
				}
				break;
			}
		}
		theY = theX;
		theX = c;
		return c;
	}

	/**
	 * 1: grava A, copia B para A e le o proximo B;
	 * 2: copia B para A e le o proximo B;
	 * 3: le o proximo B.
	 * Strings, templates e expressoes regulares sao copiados inteiros.
	 */
	private void action(int d) throws IOException {
		if (d <= 1) {
			out.write(theA);
			if ((theY == '\n' || theY == ' ') && (theA == '+' || theA == '-' || theA == '*' || theA == '/')
					&& (theB == '+' || theB == '-' || theB == '*' || theB == '/')) {
				out.write(theY);
			}
		}
		if (d <= 2) {
			theA = theB;
			if (theA == '\'' || theA == '"' || theA == '`') {
				for (;;) {
					out.write(theA);
					theA = get();
					if (theA == theB) {
						break;
					}
					if (theA == '\\') {
						out.write(theA);
						theA = get();
					}
					if (theA == EOF) {
						throw new IOException("Unterminated string literal.");
					}
				}
			}
		}
		theB = next();
		if (theB == '/' && (theA == '(' || theA == ',' || theA == '=' || theA == ':' || theA == '[' || theA == '!'
				|| theA == '&' || theA == '|' || theA == '?' || theA == '+' || theA == '-' || theA == '~'
				|| theA == '*' || theA == '/' || theA == '{' || theA == '}' || theA == ';')) {
			out.write(theA);
			if (theA == '/' || theA == '*') {
				out.write(' ');
			}
			out.write(theB);
			for (;;) {
				theA = get();
				if (theA == '[') {
					for (;;) {
						out.write(theA);
						theA = get();
						if (theA == ']') {
							break;
						}
						if (theA == '\\') {
							out.write(theA);
							theA = get();
						}
						if (theA == EOF) {
							throw new IOException("Unterminated set in Regular Expression literal.");
						}
					}
				} else if (theA == '/') {
					switch (peek()) {
					case '/':
					case '*':
						throw new IOException("Unterminated set in Regular Expression literal.");
					}
					break;
				} else if (theA == '\\') {
					out.write(theA);
					theA = get();
				}
				if (theA == EOF) {
					throw new IOException("Unterminated Regular Expression literal.");
				}
				out.write(theA);
			}
			theB = next();
		}
	}
}
