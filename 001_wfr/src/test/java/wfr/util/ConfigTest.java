/*
 * Checks Config against XML files of groups and items written to a temporary folder. It covers
 * case-insensitive lookup, repeated items read as lists, typed getters with their defaults, and
 * writing changes back. Missing files, groups and items give empty or default values instead of
 * errors. Each test writes its own config.xml through the xml helper, and a file that cannot be
 * parsed must be left untouched when writing is attempted.
 */
package wfr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Arquivos de configuracao em XML (webrun.xml, database.xml, admin.xml...): grupos e itens sem
 * diferenca de caixa, listas, valores padrao quando falta o arquivo, o grupo ou o item, e gravacao.
 */
public class ConfigTest {

	/**
	 * The rule creates a new folder before each test and deletes it afterwards, so every test can
	 * reuse the same file name.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private File xml(String content) throws Exception {
		// newFile fails if the name already exists in the folder, so each test calls xml at most
		// once.
		File f = dir.newFile("config.xml");
		OutputStream out = new FileOutputStream(f);
		// The bytes are UTF-8 to match the encoding declared in the XML header.
		out.write(content.getBytes("UTF-8"));
		out.close();
		return f;
	}

	/**
	 * The fetchsize value is padded with blanks and the timeout value is not a number, which
	 * exercises trimming and the -1 fallback; the repeated initializeCommand items form a list.
	 */
	private static final String DATABASE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<database>\n"
			+ "\t<group name=\"MSSQL\">\n"
			+ "\t\t<item name=\"url\">jdbc:sqlserver://localhost</item>\n"
			+ "\t\t<item name=\"fetchsize\"> 50 </item>\n"
			+ "\t\t<item name=\"trimstr\">true</item>\n"
			+ "\t\t<item name=\"timeout\">abc</item>\n"
			+ "\t\t<item name=\"initializeCommand\">SET DATEFORMAT ymd</item>\n"
			+ "\t\t<item name=\"initializeCommand\">SET LANGUAGE us_english</item>\n"
			+ "\t</group>\n"
			+ "\t<group name=\"admin\">\n"
			+ "\t\t<item name=\"user\">root</item>\n"
			+ "\t\t<item name=\"password\">segredo</item>\n"
			+ "\t</group>\n"
			+ "</database>\n";

	@Test
	public void gruposEItensSaoLidosSemDiferencaDeCaixa() throws Exception {
		Config config = new Config(xml(DATABASE).getAbsolutePath());
		assertEquals("jdbc:sqlserver://localhost", config.get("mssql", "URL"));
		assertTrue(config.exists("Mssql", "TrimStr"));
		assertTrue(config.getBoolean("MSSQL", "trimstr"));
		// The blanks around 50 are ignored when the value is read as an int.
		assertEquals(50, config.getInt("MSSQL", "fetchsize"));
		// item repetido forma uma lista, na ordem do arquivo; get devolve o primeiro
		assertEquals(Arrays.asList("SET DATEFORMAT ymd", "SET LANGUAGE us_english"),
				config.getList("MSSQL", "initializecommand"));
		assertEquals("SET DATEFORMAT ymd", config.get("MSSQL", "initializeCommand"));
		// The item map of a group is keyed without regard to case too, so "User" finds the item
		// named user.
		assertEquals("root", config.getMapStringItems("ADMIN").get("User"));
		// Group names are not returned in file order: MSSQL comes first in the file but second
		// here.
		assertEquals(Arrays.asList("admin", "MSSQL"), config.getGroupsNames());
	}

	@Test
	public void faltaDeArquivoGrupoOuItemDevolveOsValoresPadrao() throws Exception {
		Config config = new Config(xml(DATABASE).getAbsolutePath());
		// item ausente ou numero invalido: -1 (DBConnection so usa fetchsize/timeout diferentes de -1)
		assertEquals(-1, config.getInt("MSSQL", "ausente"));
		// "abc" cannot be parsed, so getInt gives the same -1 as a missing item.
		assertEquals(-1, config.getInt("MSSQL", "timeout"));
		// The three-argument form returns the given default instead, 30 here.
		assertEquals(30, config.getInt("MSSQL", "timeout", 30));
		// A missing item reads as an empty string rather than null.
		assertEquals("", config.get("MSSQL", "ausente"));
		assertFalse(config.getBoolean("MSSQL", "ausente"));
		assertFalse(config.exists("MSSQL", "ausente"));
		// grupo ausente: WFRConfig.config() so percorre getMapItems quando nao e nulo
		assertNull(config.getMapItems("system-properties"));
		// A missing group gives an empty list from getList, while getMapItems returns null for it.
		assertTrue(config.getList("ORACLE", "initializeCommand").isEmpty());
		assertFalse(config.exists("ORACLE"));

		// A nonexistent file does not throw on construction; every read falls back to its default.
		Config semArquivo = new Config(new File(dir.getRoot(), "naoexiste.xml").getAbsolutePath());
		assertEquals("", semArquivo.get("MSSQL", "url"));
		assertEquals(-1, semArquivo.getInt("MSSQL", "fetchsize"));
		assertTrue(semArquivo.getGroupsNames().isEmpty());
	}

	@Test
	public void valorAlteradoNaListaEGravadoERelido() throws Exception {
		File f = xml(DATABASE);
		Config config = new Config(f.getAbsolutePath());
		// como na troca de senha do administrador (HTMLAdminInterface)
		config.getList("admin", "password").set(0, "{MD5}abc");
		config.writeXmlFile();

		// Reading the file again shows the change reached disk and that the other groups and items
		// survived.
		Config relida = new Config(f.getAbsolutePath());
		assertEquals("{MD5}abc", relida.get("ADMIN", "PASSWORD"));
		assertEquals("root", relida.get("admin", "user"));
		assertEquals(Arrays.asList("SET DATEFORMAT ymd", "SET LANGUAGE us_english"),
				relida.getList("MSSQL", "initializeCommand"));
		// get returns raw text, so the blanks around 50 are kept through the write and the new
		// read.
		assertEquals(" 50 ", relida.get("MSSQL", "fetchsize"));
	}

	@Test
	public void arquivoMalFormadoNaoESobrescrito() throws Exception {
		// Cutting the text before the admin group leaves the database element unclosed.
		String truncado = DATABASE.substring(0, DATABASE.indexOf("\t<group name=\"admin\">"));
		File f = xml(truncado);
		Config config = new Config(f.getAbsolutePath());
		try {
			// Writing must fail with IOException and leave the file byte for byte as it was.
			config.writeXmlFile();
			fail();
		} catch (IOException e) {
			assertEquals(truncado, new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		}
	}
}
