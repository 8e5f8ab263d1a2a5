package wfr.rules;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;

/**
 * Exportador das regras de um sistema publicadas como web service.
 */
public interface WebServiceExporterFactoryInterface
{
	void export(WFRSystem system, DBConnection dbc) throws Exception;
}
