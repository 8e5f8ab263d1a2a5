package wfr.com;

import java.io.PrintWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.util.List;

import unnamed.a;

import wfr.database.CachedResultSet;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;

/**
 * Classe de exportação dos arquivos texto/html/xml.
 * 
 */

public class WFRExport {
	private static Logger logger = Logger.getLogger(WFRExport.class);
	private PrintWriter out;
	private DBConnection db;

	/**
	 * Exporta arquivo de texto
	 * 
	 * @param form
	 *            instancia de WFRForm
	 * @param rs
	 *            uma ResultSet
	 * @param metaDatas
	 *            lista de metadados
	 * @throws Exception
	 */
	public void exportToText(WFRForm form, ResultSet rs,
			List<WFRMetaData> metaDatas) throws Exception {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (int i = 0; i < metaDatas.size(); i++) {
			WFRMetaData md = metaDatas.get(i);
			if (md.getGridShow()) {
				if (!first)
					sb.append(a.a(""));
				first = false;
				sb
						.append(a.a(""))
						.append(
								Functions.translate(md.getDescription(), form,
										form.getSystem()
												.getApplicationResources()))
						.append(a.a(""));
			}
		}
		ResultSet crs = null;
		try {
			crs = db.getResultSet(((CachedResultSet) rs).getSQL(),
					((CachedResultSet) rs).getParams());
			while (crs.next()) {
				first = true;
				sb.append("\n");
				for (int i = 0; i < metaDatas.size(); i++) {
					WFRMetaData md = metaDatas.get(i);
					if (md.getGridShow()) {
						if (!first)
							sb.append(a.a(""));
						first = false;
						String separator = md.isNumeric() ? "" : a.a("");
						sb.append(separator).append(
								getCheckNull(md, crs.getObject(md.getField())))
								.append(separator);
					}
				}
			}
		} finally {
			DBConnection.close(crs);
		}
		out.print(sb.toString());
	}

	/**
	 * Exporta um arquivo em formato html mas sem nenhuma formatação, simplesmente somente
	 * para servir de texto.
	 * 
	 * @param form
	 *            instancia da WFRForm
	 * @param rs
	 *            uma ResultSet
	 * @param metaDatas
	 *            lista de WFRMetaData 
	 * @throws Exception
	 */
	public void exportSimpleHtml(WFRForm form, ResultSet rs,
			List<WFRMetaData> metaDatas) throws Exception {
		ResultSet crs = null;
		try {
			crs = db.getResultSet(((CachedResultSet) rs).getSQL(),
					((CachedResultSet) rs).getParams());
			out.println(a.a(""));
			for (int i = 0; i < metaDatas.size(); i++) {
				WFRMetaData md = metaDatas.get(i);
				if (md.getGridShow()) {
					out.println(a.a("")
							+ Functions.stringToHTMLString(Functions.translate(md.getDescription(), form,
									form.getSystem().getApplicationResources()))
							+ a.a(""));
				}
			}
			out.println(a.a(""));
			int count = 0;
			while (crs.next()) {
				count++;
				out.println(a.a(""));
				for (int i = 0; i < metaDatas.size(); i++) {
					WFRMetaData md = metaDatas.get(i);
					if (md.getGridShow()) {
						if (count % 2 == 0)
							out.println(a.a(""));
						else
							out.println(a.a(""));
						out.println(Functions.stringToHTMLString(getCheckNull(md, crs.getObject(md.getField())))
								+ a.a(""));
					}
				}
			}
			out.println(a.a(""));
			out.println(a.a(""));
		} finally {
			DBConnection.close(crs);
		}
	}

	/**
	 * Construtor
	 * 
	 * @param db
	 *            conexão com o banco de dados
	 * @param out
	 *            Um Writer (StringWriter ou FileWriter)
	 */
	public WFRExport(DBConnection db, Writer out) {
		this.out = new PrintWriter(out);
		this.db = db;
	}

	/**
	 * Exporta o arquivo html
	 * 
	 * @param form
	 *            objeto WFRForm como referência
	 * @param rs
	 *            uma CachedResultSet
	 * @param metaDatas
	 *            lista de meta-dados
	 * @param data
	 *            dados usados para obter o nome da entidade
	 * @throws Exception
	 */
	public void exportToHtml(WFRForm form, ResultSet rs,
			List<WFRMetaData> metaDatas, WFRData data) throws Exception {

		Resources res = form.getSystem().getResources();

		WFRMetaData md;
		ResultSet crs = null;
		int larguraTabela = 0;
		int qtdeColunas = 0;

		double rowColuna;

		for (int i = 0; i < metaDatas.size(); i++) {
			md = metaDatas.get(i);
			if (md.getGridShow()) {
				larguraTabela += md.getGridWidth();
				qtdeColunas++;
			}
		}

		out.println(a.a(""));
		out.println(a
				.a(""));
		out.println(a.a("") + form.getDescription()
				+ a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));

		String entityName = form.getSystem().getEntityName(data);
		if (entityName != null)
			entityName = Functions.translate(entityName, form, form.getSystem()
					.getApplicationResources());
		if (entityName == null) {
			entityName = "";
		}

		out.println(a.a(""));
		out.println(a.a("") + entityName
				+ a.a(""));
		out.println(a.a("") + form.getSystem().getDescription());
		out.println(a.a("")
				+ res.getString(ExceptionMessage.LABEL_LISTING) + a.a(""));
		out.println(a.a("")
				+ form.getDescription() + a.a(""));

		out.println(a.a(""));
		out.println(a.a("") + qtdeColunas
				+ a.a(""));
		out.println(a.a(""));
		for (int i = 0; i < metaDatas.size(); i++) {
			md = metaDatas.get(i);
			if (md.getGridShow()) {
				rowColuna = md.getGridWidth();
				rowColuna = (rowColuna / larguraTabela) * 100d;
				out.println(a.a("") + ((int) rowColuna)
						+ a.a(""));
				out.println(Functions.stringToHTMLString(Functions.translate(md
						.getDescription(), form, form.getSystem()
						.getApplicationResources()))
						+ a.a(""));
			}
		}

		out.println(a.a(""));
		out.println(a.a("") + qtdeColunas + a.a(""));

		int contador = 0;
		try {
			crs = db.getResultSet(((CachedResultSet) rs).getSQL(),
					((CachedResultSet) rs).getParams());
			while (crs.next()) {
				contador++;
				out.println(a.a(""));
				for (int i = 0; i < metaDatas.size(); i++) {
					md = metaDatas.get(i);
					if (md.getGridShow()) {
						out.println(a.a("")
								+ Functions.stringToHTMLString(getCheckNull(md, crs.getObject(md.getField())))
								+ a.a(""));
					}
				}
			}

			out.println(a.a(""));
			out.println(a.a("") + qtdeColunas
					+ a.a(""));
			out.println(a.a("") + qtdeColunas
					+ a.a("") + res.getString(ExceptionMessage.INFO_TOTAL_RECORDS)
					+ a.a("")
					+ contador + a.a(""));

			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
		} finally {
			DBConnection.close(crs);
		}
	}

	/**
	 * Formata o dado. Se null, retorna "". Caso não seja possível obter o dado "mascarado" (tipos
	 * sem mascara), tambem retorna a string ""
	 * 
	 * @param md
	 *            WFRMetaData
	 * @param data
	 *            informação a ser testada se é nulo
	 * @return "" se nulo, caso contrario retorna o dado formatado
	 */
	public String getCheckNull(WFRMetaData md, Object data) {
		String retorno = "";
		try {
			if (data != null)
				retorno = md.getDataField().getDataType().getMaskedValue(data);
			if (retorno == null)
				retorno = "";
		} catch (Exception e) {
			logger.error(e);
		}
		return retorno;
	}

	/**
	 * Exportador de dado em formato XML
	 * 
	 * @param form
	 *            instancia de WFRForm
	 * @param rs
	 *            uma ResultSet
	 * @param metaDatas
	 *            uma lista de objetos WFRMetaData
	 * @throws Exception
	 */
	public void exportToXml(WFRForm form, ResultSet rs, List<WFRMetaData> metaDatas)
			throws Exception {
		ResultSet crs = null;
		try {
			crs = db.getResultSet(((CachedResultSet) rs).getSQL(),
					((CachedResultSet) rs).getParams());
			out.println(a.a("") + Settings.CHARSET + a.a(""));
			out.println(a.a(""));
			while (crs.next()) {
				out.println(a.a(""));
				for (int i = 0; i < metaDatas.size(); i++) {
					WFRMetaData md = metaDatas.get(i);
					if (md.getGridShow())
						out.println(a.a("") + md.getField()
								+ a.a("")
								+ getCheckNull(md, crs.getObject(md.getField()))
								+ a.a("") + md.getField()
								+ a.a(""));
				}
				out.println(a.a(""));
			}
			out.println(a.a(""));
		} finally {
			DBConnection.close(crs);
		}
	}
}
