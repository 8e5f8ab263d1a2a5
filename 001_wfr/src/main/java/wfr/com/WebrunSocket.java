package wfr.com;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

import wfr.util.Settings;

/**
 * Conexão TCP/IP aberta pelas funções de regra: lê caracteres e linhas do
 * servidor e envia texto a ele.
 */
public class WebrunSocket {

	private Socket socket;
	private BufferedReader reader;
	private Writer writer;

	public WebrunSocket(String host, int port) throws IOException {
		socket = new Socket(host, port);
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), Settings.CHARSET));
		writer = new OutputStreamWriter(socket.getOutputStream(), Settings.CHARSET);
	}

	public char readChar() throws IOException {
		return (char) reader.read();
	}

	public String readLine() throws IOException {
		return reader.readLine();
	}

	public void write(String text) throws IOException {
		writer.write(text);
		writer.flush();
	}
}
