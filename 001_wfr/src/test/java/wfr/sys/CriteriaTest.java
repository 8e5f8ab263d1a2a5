/*
 * Writes a Criteria holding one item to a byte array with Java serialization, reads it back and
 * checks the item's value.
 */
package wfr.sys;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * Critérios guardados na sessão passam por serialização com os seus itens.
 */
public class CriteriaTest {

	@Test
	public void criterioComItemSobreviveASerializacao() throws Exception {
		Criteria criteria = new Criteria();
		criteria.addItem("CODIGO", 7L);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(criteria);
		Criteria lido = (Criteria) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// 7L boxes to a Long, so the value read back must equal a Long 7; an Integer 7 would not
		// be equal.
		assertEquals(7L, lido.getItem("CODIGO").value);
	}
}
