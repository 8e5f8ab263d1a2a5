package wfr.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import wfr.database.DBConnection.DBConnectionProperties;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;

/**
 * A conexão só é criada para os bancos que a edição do Webrun admite.
 */
public class DBConnectionTest {

	@Test
	public void editionCheckRefusesTheDriver() throws Exception {
		DBConnectionProperties properties = new DBConnectionProperties();
		// The H2 driver is outside what the edition accepts, so the constructor fails with the
		// edition label.
		properties.drivername = "org.h2.Driver";
		try {
			new DBConnection(properties);
			fail();
		} catch (WFRException e) {
			assertEquals(ExceptionMessage.ERROR_DATABASE_NOT_SUPPORTED_BY_VERSION, e.getLabelMessage());
		}
	}
}
