/*
 * Exercises SerializedList in a fresh temporary folder. Twelve items are appended, one is inserted
 * at index 1 and one is removed, and the order is checked through get by index after each change.
 * An element that cannot be written must be refused.
 */
package wfr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Lista gravada em pastas numeradas: cada elemento numa pasta com o seu índice.
 */
public class SerializedListTest {

	/**
	 * The element's only data is its GUID, and it does not override equals.
	 */
	public static class Item implements GUIDInterface, Serializable {
		private static final long serialVersionUID = 1L;
		private final String guid;
		public Item(String guid) { this.guid = guid; }
		public String getGUID() { return guid; }
	}

	/**
	 * Joins the GUIDs in index order, so each one-letter GUID adds one character to the expected
	 * string.
	 */
	private static String guids(SerializedList<Item> lista) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lista.size(); i++)
			s.append(lista.get(i).getGUID());
		return s.toString();
	}

	@Test
	public void insereERemoveNoMeioMantendoAOrdem() throws Exception {
		File pasta = Files.createTempDirectory("lista").toFile();
		SerializedList<Item> lista = new SerializedList<Item>(pasta);
		for (String guid : new String[] { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l" })
			lista.add(new Item(guid));
		// Inserting at 1 shifts b through l up one place, giving thirteen elements: a, x, b, c and
		// so on.
		lista.add(1, new Item("x"));
		assertEquals("axbcdefghijkl", guids(lista));
		// A new Item("c") is a different object and Item keeps the identity equals, so this
		// removal succeeds only if the list matches elements by GUID.
		assertTrue(lista.remove(new Item("c")));
		assertEquals("axbdefghijkl", guids(lista));
		Functions.deleteFolder(pasta);
	}

	@Test
	public void elementoQueNaoGravaNaoEntraNaLista() throws Exception {
		File pasta = Files.createTempDirectory("lista").toFile();
		SerializedList<GUIDInterface> lista = new SerializedList<GUIDInterface>(pasta);
		// A lambda is serializable only when its target type is. The test expects writing this one
		// to fail, so add must return false and leave the size at 0.
		assertFalse(lista.add(() -> "a"));
		assertEquals(0, lista.size());
		Functions.deleteFolder(pasta);
	}
}
