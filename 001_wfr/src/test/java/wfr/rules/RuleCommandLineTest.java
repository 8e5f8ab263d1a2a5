package wfr.rules;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Programa de linha de comando que executa um fluxo fora do WebRun.
 */
public class RuleCommandLineTest {

	@Test
	public void semArgumentosListaNoErroOsQuatroValoresObrigatorios() throws Exception {
		// Both streams are swapped and restored in finally, so a failing main cannot leave them
		// redirected.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream bout = new ByteArrayOutputStream(), berr = new ByteArrayOutputStream();
		try {
			// Autoflush ensures everything printed is in the buffers when they are read.
			System.setOut(new PrintStream(bout, true));
			System.setErr(new PrintStream(berr, true));
			RuleCommandLine.main(new String[0]);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String nl = System.lineSeparator();
		// só o cabeçalho na saída: nem ajuda nem resultado de fluxo
		assertEquals(nl, bout.toString());
		// validate() falha com um valor ausente por linha (os nomes são literais em branco),
		// e sem depuração o erro não é relançado
		assertEquals("\n\n\n\n" + nl, berr.toString());
	}
}
