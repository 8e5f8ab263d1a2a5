/*
 * Streams one level of nodes for a tree-view component. execute reads the component code, a parent
 * key and a root flag from the request and passes them to loadTreeView. getResultsetFiltered
 * converts the parent key to the key column's SQL type and searches the component's SQL by parent
 * field. For each row, loadTreeView prints node lines and runs one more filtered query to learn
 * whether the node has children, which decides the folder and icon output.
 */
package wfr.web.actions;

import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRDataType;
import wfr.com.WFRForm;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.Criteria;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.PreparedSQL;
import wfr.util.Functions;
import wfr.util.Resources;
import wfr.web.Action;

public class TreeViewLoadAction extends Action {
	private static final long serialVersionUID = -194483397959528697L;
	
	@Override
	protected void beforeExecute() throws Exception {
		this.isCacheable = false;
		this.isInnerPrintWriter = true;
	}
			
	public ResultSet getResultsetFiltered(final WFRComponent component, final String code) throws Exception {
		ResultSet filhos = null;
		try {
			final ResultSet resultSet = this.data.getFormResultSet(this.form, null);
			final PreparedSQL preparedSQL = this.data.parseParams(component.getProperty(ComponentProperty.SQL), resultSet, this.request);
			final DBConnection dbConnection = this.data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS));
			// This result set is opened only to read column metadata: the key column's index and
			// SQL type feed WFRDataType. The finally block closes it, while the search result is
			// returned open to the caller.
			filhos = dbConnection.getResultSet4Metadata(component.getProperty(ComponentProperty.SQL));
			final int indiceCampo = filhos.findColumn(component.getProperty(ComponentProperty.CAMPO_CHAVE));
			final int tipoCampo = filhos.getMetaData().getColumnType(indiceCampo);
			final WFRDataType wfrDataType = new WFRDataType(tipoCampo, this.system);
			wfrDataType.setSQLType(indiceCampo, filhos, this.system);
			final Object valorFiltrado = wfrDataType.getUpdateObjectValue(code);
			final String parametros = component.getProperty(ComponentProperty.PARAMETROS);
			Criteria criteria = null;
			// With a null parent value, a non-empty PARAMETROS property builds the criteria
			// against the form's result set; otherwise the parent field is matched against null.
			if (valorFiltrado == null) {
				if (parametros.length() > 0)
					criteria = new Criteria(parametros, resultSet);
				else {
					criteria = new Criteria();
					criteria.addItem(component.getProperty(ComponentProperty.CAMPO_PAI), null);
				}
			} else {
				criteria = new Criteria();
				// When the parent field has SQL metadata, its real field name goes into the
				// criteria instead of the raw property value.
				if (component.containsSQLMetaData(component.getProperty(ComponentProperty.CAMPO_PAI)))
					criteria.addItem(component.getSQLMetaData(component.getProperty(ComponentProperty.CAMPO_PAI)).getRealField(), valorFiltrado);
				else
					criteria.addItem(component.getProperty(ComponentProperty.CAMPO_PAI), valorFiltrado);
			}
			// Criteria items are joined with AND; the caller must close the returned result set.
			return this.data.search(resultSet, preparedSQL, criteria, "AND", false, null, 1, this.data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)));
		} finally {
			DBConnection.close(filhos);
		}
	}

	@Override
	protected void execute() throws Exception {
		WFRForm wfrForm = this.system.getForm(this.form, this.htmlInterface.getData().connection());
		final WFRComponent component = wfrForm.getComponent(this.getParameter(a.a("")));
		final String parentMergedPK = this.getParameter(a.a(""));
		final String isRoot = this.getParameter(a.a(""));		
		this.loadTreeView(component,parentMergedPK,isRoot);
	}

	public TreeViewLoadAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	public ResultSet getResultset(final WFRComponent component) throws Exception {
		// Passes a null form result set to parseParams and returns the component's SQL rows
		// without any parent filter.
		final ResultSet resultSet = null;
		final PreparedSQL preparedSQL = this.data.parseParams(component.getProperty(ComponentProperty.SQL), resultSet, this.request);
		final ResultSet filhos = this.data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)).getResultSet(preparedSQL);
		return filhos;
	}

	private String toJavascript(String p) {
		// Null becomes an empty string; any other value is trimmed and escaped for JavaScript.
		return p == null ? "" : Functions.stringToJs(p.trim());
	}
	
	protected void loadTreeView(final WFRComponent component,final String parentMergedPK,final String isRoot) throws Exception {
		final ResultSet filhos = this.getResultsetFiltered(component,parentMergedPK);
		final String campoChave = component.getProperty(ComponentProperty.CAMPO_CHAVE);
		final String campoLista = component.getProperty(ComponentProperty.CAMPO_LISTA);
		this.out.println(a.a("") + component.getCode() + a.a(""));
		this.out.println(a.a("") + Functions.stringToJs(String.valueOf(isRoot)) + a.a(""));
		this.out.println(a.a(""));

		this.out.println(a.a(""));
		String imageURL;
		try {
			while (filhos.next()) {
				// valorChave reads the list field and nomeNode reads the key field; the child
				// query below filters on the key field.
				final String valorChave = this.toJavascript(filhos.getString(campoLista));
				final String nomeNode = this.toJavascript(filhos.getString(campoChave));
				this.out.println(a.a("") + valorChave + a.a(""));
				this.out.println(a.a("") + nomeNode + a.a("") + valorChave + a.a(""));
				this.out.println(a.a(""));

				// One extra query runs per node, and only its first row is read to test for
				// children.
				final ResultSet children = this.getResultsetFiltered(component,filhos.getString(campoChave));
				final boolean existeFilhos = children.next();
				children.close();
			
				// isFolder starts at 2. If the folder column cannot be read, it becomes 1 only
				// when children exist, so a leaf keeps 2.
				int isFolder = 2;
				imageURL = null;
				try {
					isFolder = filhos.getInt(a.a(""));
				} catch (Exception e) {
					if (existeFilhos)
						isFolder = 1;
				}
				try {
					imageURL = filhos.getString(a.a(""));
					if (imageURL != null && imageURL.length() > 0) {
						imageURL = a.a("") + system.getCode() + a.a("") + imageURL + a.a("");
					}
				} catch (Exception e) {
				}
				// A configured, non-empty icon column overrides the image from the previous step.
				// A value with the expected start and end markers is wrapped with the system code,
				// and any other value is used as-is.
				if (component.getProperty(ComponentProperty.CAMPO_ICONE).length() > 0) {
					final String icone = filhos.getString(component.getProperty(ComponentProperty.CAMPO_ICONE));
					if (icone != null && icone.length() > 0) {
						if (icone.startsWith(a.a("")) && icone.endsWith(a.a(""))) {					
							imageURL = a.a("") +  system.getCode() + a.a("") + icone + a.a("");
						} else {
							imageURL = icone;
						}
					}
				}
			
				// A folder with children gets a loading placeholder; a folder without children
				// gets extra lines only when it has no image.
				if (isFolder == 1) {
					if (!existeFilhos) {
						if (imageURL == null) {
							this.out.println(a.a(""));
							this.out.println(a.a(""));
						}
					} else {
						this.out.println(a.a("") + Resources.getInstance(request).getString(ExceptionMessage.LABEL_LOADING) + a.a(""));
						this.out.println(a.a(""));
					}
				}
				if (imageURL != null) {
					this.out.println(a.a("") + imageURL + a.a(""));
					this.out.println(a.a(""));
				}						
				this.out.println(a.a(""));
				this.out.println(a.a(""));
				this.out.println(a.a(""));
				this.out.println(a.a(""));
				this.out.println(a.a(""));		
				this.out.println(a.a("")); 
			}
		} finally {
			// Closes the parent-level result set even when writing a node fails.
			DBConnection.close(filhos);
		}
	}
}
