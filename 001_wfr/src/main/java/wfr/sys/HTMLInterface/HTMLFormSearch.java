/*
 * Renders a form's search results, either as a script-driven grid or as a single-record form view,
 * writing markup and script text straight to a PrintWriter. searchResults builds a Criteria from
 * parallel field, value and type lists, runs the form's SQL through WFRData together with the
 * filter stored for this form id, saves the result set, filter and criteria back under that id,
 * and then calls navigateResults. In grid mode navigateResults passes control to the
 * HTMLNavigation built in the constructor, which gets this object as its HTMLNavigationShow;
 * showResultsTop, showResult and showResultsDown each write one part of the grid. The counters
 * rows, ci, columns, currentRow and actualSel are shared across those calls. In form mode showForm
 * draws the record set instead, with every non-button element made read-only.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRAccessUser;
import wfr.com.WFRForm;
import wfr.com.WFRGridShowInterface;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Resources;
import wfr.util.WFRConfig;

public class HTMLFormSearch implements HTMLNavigationShow
{
	/**
	 * Paging component created in the constructor with this object as its display callback;
	 * showResultsDown may switch off its last-record option.
	 */
	private HTMLNavigation nav;
	/**
	 * Number of rows already written by showResult, used so that a separator comes before every
	 * row except the first.
	 */
	private int ci = 0;
	/**
	 * Current result set; searchResults replaces it with a new query, or sets it to null when no
	 * query runs.
	 */
	private ResultSet rs;

	/**
	 * Only NAVIGATION_TYPE_SEARCH is passed to the navigator in this class.
	 */
	public final static int NAVIGATION_TYPE_SEARCH = 1;
	public final static int NAVIGATION_TYPE_NAVIGATE = 2;
	
	private String id;
	private WFRSystem sys;
	private WFRForm form;
	/**
	 * Incremented once per showResult call and printed by showResultsDown as the row count;
	 * nothing in this class resets it.
	 */
	private int rows = 0;
	/**
	 * Row number the cursor was on when this object was built, or -1 when there was no result set;
	 * JDBC row numbers are never negative, so -1 matches no row.
	 */
	private int currentRow=-1;
	/**
	 * Zero-based index of the grid row to select; set by showResult when a row matches currentRow,
	 * otherwise showResultsDown falls back to the last row.
	 */
	private int actualSel=-1;	
	private int showType = SHOW_TYPE_GRID;
	
	public final static int SHOW_TYPE_FORM = 2;	
	/**
	 * True for the default or anonymous user, or when an advanced property is set; it hides the
	 * grid ordering options and is also printed into the grid script.
	 */
	boolean disableUserCustomize;	
	/**
	 * User-customised grid column list; its items are cast to WFRMetaData and, in writeStyles, to
	 * WFRGridShowInterface, so each item must be both.
	 */
	private List gridFields;	
	public final static int SHOW_TYPE_GRID = 1;
	
	private WFRData data;
	private Resources resources;
	private HttpServletRequest request;
	/**
	 * When true, cell values are HTML-escaped and each cell is written with a type-specific marker
	 * instead of the plain numeric or text form.
	 */
	private boolean scriptDisabled;
	private PrintWriter out;
	private HTMLForm hform;
	/**
	 * Starts at zero and is only increased in showResultsDown, once per displayed column.
	 */
	private int columns = 0; //Numero de colunas da grade.
	
	
	/**
	 * Returns true only when no query runs, which happens when the form is not in grid mode and
	 * the field list is empty; rs is then cleared. The three lists are read by the same index, so
	 * values and types need at least as many items as fields, and every type must parse as an int.
	 * For example, fields [A], values [1] and types [2] add one criteria item for A with value 1
	 * and type 2.
	 */
	public boolean searchResults( List<String> fields,List<String> values,List<String> types,boolean enabledButtonFirst,boolean enabledButtonLast ) throws Exception
	{
		boolean sugeriu = false;
		// A grid is always queried, even with no criteria; the form view is queried only when
		// criteria are given.
		if ( this.showType == HTMLFormSearch.SHOW_TYPE_GRID || fields.size() > 0 )
		{
			ResultSet rs = null;
			Criteria where = new Criteria();
			for( int i=0; i<fields.size(); i++ )
				where.addItem( fields.get( i ), values.get( i ), Integer.parseInt( types.get( i ) ) );
			// The filter stored for this form id is applied to the query and written back
			// unchanged after a successful search.
			Criteria filter = this.data.getFormFilter( this.id );
			boolean erro = false;
			try
			{
				// System parameters in the form's SQL are resolved first, the criteria are joined
				// with AND, and the HTML form's own connection is used.
				rs = this.data.search( null, new PreparedSQL( this.data.parseSystemParams( this.form.getSQL() ), this.data, this.request), where, "AND", false, filter, this.hform.getConnection() );
			}
			catch ( Exception e )
			{
				// On a failed query, the stored result set, filter and criteria stay as they were;
				// an error script is written and, unless in form mode, the navigator is still
				// called.
				erro = true;
				this.out.println( "" );
				this.out.println( a.a("") );
				this.out.println( a.a("") + Functions.stringToJs( this.resources.getString( ExceptionMessage.ERROR_INCORRECT_SELECT_FILTER_FIELD) ) + a.a("") );
				this.out.println( "" );
				if ( this.showType != SHOW_TYPE_FORM )
					this.navigateResults( a.a(""), enabledButtonFirst, enabledButtonLast );
			}
			if ( !erro )
			{				 
				// This first rewind ignores any failure, while the second one below on the same
				// cursor lets an exception propagate.
				try{rs.beforeFirst();}catch(Exception e){}				
				// The result set, filter and criteria are stored under the form id, so later calls
				// through WFRData can read them back.
				this.data.setFormResultSet( this.id, rs );
				this.data.setFormFilter( this.id, filter );
				this.data.setFormLink( this.id, where );
				this.rs = rs;
				this.rs.beforeFirst();
				// Both selection markers are cleared, so the new grid selects its last row unless
				// showResult finds a match.
				this.currentRow = -1;
				this.actualSel = -1;				
				this.navigateResults( a.a(""), enabledButtonFirst, enabledButtonLast );
			}				
		}
		else
		{
			// No query ran, so the form view is drawn with a null result set.
			sugeriu = true;
			this.rs = null;
			this.navigateResults( a.a(""), enabledButtonFirst, enabledButtonLast );
		}
		return sugeriu;
	}
	
	public void setShowType( int type )
	{
		this.showType = type;
	}	
	
	/**
	 * Writes the closing part of the grid: the column titles, the row and column counts, the data
	 * field names, the selected row and a column-to-field map. Only fields with getGridShow set
	 * become columns, in gridFields order, which is the same order showResult and writeStyles use.
	 */
	public void showResultsDown( ) throws Exception
	{
		//Abre a tabela principal da tela.
		this.out.println();
		this.out.println( a.a("") );
		HTMLInterface inter = hform.getHTMLInterface();
		// Sort state for this form, keyed by real field name; a column with an entry gets a sort
		// marker built from the skin directory.
		HashMap orders = inter.getOrder( String.valueOf( form.getCode() ) ).fields;
		this.out.println( a.a("") );
		
		//Imprime os titulos das colunas
		boolean comma = false;
		// Parallel lists, indexed by displayed column: the real field names and the data field
		// names.
		List gridFieldsList = new ArrayList();
		List gridFieldsData = new ArrayList();
		for ( int i=0; i<this.gridFields.size(); i++ )
		{
			WFRMetaData md = (WFRMetaData)this.gridFields.get( i );
			if ( md.getGridShow() )
			{
				columns++; //Atualiza o numero de colunas da tabela na grade.
				
				if ( comma )
					this.out.print( a.a("") );
				comma = true; //a partir de agora, havera virgulas;
				String seta = "";
				if ( orders.containsKey( md.getRealField() ) )
				{
					// A non-empty order value and an empty one choose different marker text; a
					// field with no entry in the map gets no marker.
					if ( ( (String)orders.get( md.getRealField() ) ).length() > 0 )
						seta = a.a("") + inter.getSkin().getDir()  + a.a("");
					else
						seta = a.a("") + inter.getSkin().getDir()  + a.a("");
				}
				// The column title is translated for the form and application resources, then
				// escaped for a script string.
				this.out.print( a.a("") + Functions.stringToJs( Functions.translate( md.getDescription(), this.form, this.sys.getApplicationResources() ), true ) + seta + a.a("") );
				gridFieldsList.add( md.getRealField() );
				gridFieldsData.add( md.getField() );
			}
		}

		this.out.println();		
		
		//Fecha a tabela de titulo
		this.out.println( a.a("") );
		this.out.println( );
		
		//Imprime a propriedade quantidade de linhas.
		this.out.println( a.a("") + this.rows + a.a("") );
		this.out.println( a.a("") + columns + a.a("") );
		
		//Imprime as demais propriedades do componente.
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );		
		this.out.println( a.a("") );		
		this.out.println( a.a("") );		
		this.out.println( a.a("") );		
		this.out.println( a.a("") );		
		this.out.println( a.a("") );		
		this.out.println( a.a("") );		
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.print( a.a("") );
		
		//Imprime os campos data de exibicao
		for ( int i=0; i<gridFieldsData.size(); i++ )
		{
			this.out.print( a.a("") + Functions.stringToJs( (String)gridFieldsData.get(i) ) + a.a("") );
			if ( i != gridFieldsData.size()-1 )
				this.out.print( a.a("") );
		}
		//Fecha o vetor;
		this.out.println( a.a("") );
		
		//Imprime a legenda
		this.out.println( a.a("") );
		this.out.println( a.a("") + this.sys.getCode() +a.a("") + this.form.getCode() + a.a("") );
		this.out.println( a.a("") + this.sys.getCode() + a.a("") + this.form.getCode() +a.a("") );
		
		//Imprime a linha selecionada.
		if ( this.actualSel == -1 )
			this.actualSel = this.rows - 1;
		
		this.out.println( a.a("") + this.actualSel + a.a("") );

		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		// One line per displayed column, linking its index i to its real field name.
		for ( int i=0; i<gridFieldsList.size(); i++ )
			this.out.println( a.a("") + i + a.a("") + Functions.stringToJs( ((String)gridFieldsList.get(i)) ) + a.a("") );
		
		this.out.println( a.a("") + this.sys.getCode() +a.a("") + this.form.getCode() + a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") + this.sys.getCode() + a.a("") + this.form.getCode() +a.a("") + this.disableUserCustomize + a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );		
		this.out.println( a.a("") );	
		this.out.println( a.a("") );
		
		//Se o cursor estiver apos o ultimo registro, volta para o ultimo
		if ( this.rs.isAfterLast() )
			this.rs.last();
		
		//Fecha a DIV
		this.out.println( "" );	
		
		//Javascripts finais
		this.out.println( a.a("") );
		
		//Ve se a navegacao esta habilitada
		if ( this.form.getProperty( ComponentProperty.ENTRAR_COMO_PESQUISA ).equalsIgnoreCase( "" ) && !Functions.stringToBoolean( this.sys.getAdvancedProperty( a.a("") ) ) )
			this.nav.setLast( false );
	}	
	
	/**
	 * Form-mode view: the HTML form is given the current result set and moved to its first row
	 * before elements are created; every element except buttons is set read-only before its script
	 * component is written.
	 */
	private void showForm( ) throws Exception
	{
		this.hform.setTabTop( 0 );
		this.hform.setResultSet( this.rs );
		// A null result set, as left by searchResults when no query ran, skips the move to the
		// first row.
		if ( this.rs != null )
			this.rs.first();
		this.hform.designImports();
		
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.print   ( a.a("") + this.form.getWidth() + a.a("") + this.form.getHeight() + a.a("") );
		this.out.println( a.a("") );
		this.out.println( "" );
		this.out.println( a.a("") );
		this.out.println( a.a("") + this.sys.getCode() + a.a("") );
		
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		// Writes whether the result set holds data, as a flag for the page script.
		this.out.println( a.a("") + this.data.hasData( this.rs ) + a.a("") );
		
		this.hform.createElements();
		Iterator elements = this.hform.getElements().iterator();
		while ( elements.hasNext() )
		{
			HTMLElement element = (HTMLElement)elements.next();
			element.setDiv(a.a(""));
			element.setReadOnly(!(element instanceof HTMLButton));
			element.designJsComponent();
		}		
		this.out.println( "" );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
	}
	
			
	/**
	 * Called once for each row, with the result set placed on that row. rows is incremented first,
	 * so a match on the third call gives actualSel 2, which is zero-based. Each shown cell is
	 * masked by its data type when non-blank; null or blank values get a fixed placeholder
	 * instead. Values are HTML-escaped when scriptDisabled is set and always escaped for a script
	 * string afterwards.
	 */
	public void showResult( ResultSet rs ) throws Exception
	{
		this.rows++;
		if ( rs.getRow() == this.currentRow )
			this.actualSel = this.rows - 1;
		
		if ( this.ci>0 )
			this.out.println( a.a("") );
		this.out.print( "" );
		boolean comma = false;

		Object obj = "";
		String valor = "";
		
		for ( int i=0; i<this.gridFields.size(); i++ )
		{
			WFRMetaData md = (WFRMetaData)this.gridFields.get( i );
			if ( md.getGridShow() )
			{
				if ( comma )
					this.out.print( a.a("") );
				comma = true; //a partir de agora, havera virgulas;
				obj = rs.getObject( md.getField() );
				// Values that are only spaces count as empty and get the placeholder, which is not
				// HTML-escaped.
				if ( obj != null && obj.toString().trim().length() != 0 )
				{
					valor = md.getDataField().getDataType().getMaskedValue( obj );
					if ( this.scriptDisabled )
						valor = Functions.stringToHTMLString( valor );
				}
				else 
					valor = a.a("");

				valor = Functions.stringToJs( valor.toString(), true );
				
				// The type checks are tried in order, so a field is marked by the first of
				// integer, double, time, date or boolean that matches.
				if ( this.scriptDisabled )
				{
					this.out.print( a.a("") );
					if ( md.isInteger() )
						this.out.print( a.a("") );
					else if ( md.isDouble() )
						this.out.print( a.a("") );
					else if ( md.isTime() )
						this.out.print( a.a("") );
					else if ( md.isDate() )
						this.out.print( a.a("") );
					else if ( md.isBooolean() )
						this.out.print( a.a("") );
					else
						this.out.print( a.a("") );				
					this.out.print( a.a("") + valor + a.a("") );
				}
				else
					if ( md.isNumeric() )
						this.out.print( a.a("") + valor + a.a("") );
					else
						this.out.print( a.a("") + valor + a.a("") );
			}
		}
		this.ci++;
		this.out.print( "" );
	}
	
	public void setRequest( HttpServletRequest request )
	{
		this.request = request;
	}

	/**
	 * Grid mode hands paging to the navigator, passing the form code, the filter and the search
	 * type; form mode draws the record directly; any other showType writes nothing.
	 */
	public void navigateResults( String filter, boolean enabledButtonFirst, boolean enabledButtonLast ) throws Exception
	{
		if ( this.showType == SHOW_TYPE_GRID )
			this.nav.navigateResults( String.valueOf( this.form.getCode() ), filter, NAVIGATION_TYPE_SEARCH, null );
		
		if ( this.showType == SHOW_TYPE_FORM )
			this.showForm();
	}

	/**
	 * May return null after searchResults ran without a query.
	 */
	public ResultSet getNavigationResultSet() throws Exception
	{
		return this.rs;
	}
	
	/**
	 * Loads the form by id over the data connection, reads the user's grid columns by form GUID
	 * with the form's default columns as fallback, and builds the navigator with a page setting
	 * read from the configuration.
	 */
	public HTMLFormSearch( HTMLForm oform, ResultSet rs, WFRSystem sys, String id, WFRData data, PrintWriter out, HttpServletRequest request ) throws Exception
	{
		this.hform = oform;
		this.id = id;
		this.sys = sys;
		this.data = data;
		this.out = out;
		this.request = request;
		this.form = sys.getForm( id, data.connection() );
		this.resources = sys.getResources();
		this.gridFields = oform.getHTMLInterface().getUserInfo().getGridFields( this.form.getGuid(), this.form.getGridFields() );
		this.rs = rs;
		this.nav = new HTMLNavigation( oform.getHTMLInterface(), this, WFRConfig.config().getInt( a.a(""), a.a("") ), data, sys, this.form, rs, a.a(""), out );
		// currentRow stays -1 when no result set is given, so no grid row is matched.
		if ( rs != null )
			this.currentRow = rs.getRow();
		// Either of two advanced properties turns on script-disabled output.
		this.scriptDisabled = Functions.stringToBoolean( sys.getAdvancedProperty( a.a("") ) ) || Functions.stringToBoolean( sys.getAdvancedProperty( a.a("") ) );
		this.disableUserCustomize = data.getUser() == WFRAccessUser.DEFAULT_USER || data.getUser() == WFRAccessUser.ANONYMOUS_USER || Functions.stringToBoolean( sys.getAdvancedProperty( a.a("") ) );
	}
	
	/**
	 * Writes one style rule per displayed column, numbered from zero in the same order as the grid
	 * columns, with the configured width plus 10. For example, widths 100 and 50 give rules for
	 * column 0 at 110 and column 1 at 60.
	 */
	private void writeStyles() throws Exception
	{
		this.out.println( a.a("") );
		int coluna = 0, width = 0;
		for ( int i=0; i<this.gridFields.size(); i++ )
		{
			WFRGridShowInterface field = (WFRGridShowInterface)this.gridFields.get( i );
			if ( field.getGridShow() )
			{
				this.out.println( a.a("") + coluna + a.a("") + (field.getGridWidth()+10) + a.a("") );
				coluna++;
				width += field.getGridWidth() + 10;
			}
		}
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( "" );
	}

	/**
	 * Writes the option bar and the page header. Each report, export, ordering and import option
	 * is shown when a form flag, a form property or an advanced property allows it; report and
	 * export options appear only when an outer advanced property is true. The grid ordering
	 * options are also hidden when disableUserCustomize is set, and import also needs an
	 * authenticated session.
	 */
	public void showResultsTop( ) throws Exception
	{
		//DIV de opcoes da tela.
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		
		if ( Functions.stringToBoolean( this.sys.getAdvancedProperty( a.a(""), "" ) ) )
		{
			//Imprime Relatorio de Localizar
			if ( this.form.getFindTabAllowListReport() || Functions.stringToBoolean( this.form.getProperty( ComponentProperty.ABA_LOCALIZAR_PERMITIR_RELATORIO_LISTAGEM,"" ) )  || Functions.stringToBoolean( this.sys.getAdvancedProperty( a.a(""), a.a("") ) ) )
				this.out.println( a.a("") + this.sys.getCode() + a.a("")+ this.form.getCode() + a.a("") + this.hform.getHTMLInterface().getSkin().getDir() + a.a("") + Functions.stringToHTMLString( this.resources.getString(ExceptionMessage.LABEL_LISTING ) ) + a.a("") + Functions.stringToHTMLString( this.resources.getString(ExceptionMessage.LABEL_LISTING ) ) + a.a("") );		
			
			//Imprime o separador entre listagem e HTML
			if ( ( this.form.getFindTabAllowListReport() || Functions.stringToBoolean( this.form.getProperty( ComponentProperty.ABA_LOCALIZAR_PERMITIR_RELATORIO_LISTAGEM,"" ) )  || Functions.stringToBoolean( this.sys.getAdvancedProperty( a.a(""), a.a("") ) ) ) &&
				( this.form.getFindTabAllowHTMLReport() || Functions.stringToBoolean( this.form.getProperty( ComponentProperty.ABA_LOCALIZAR_PERMITIR_RELATORIO_HTML,"" ) ) || Functions.stringToBoolean( this.sys.getAdvancedProperty( a.a(""), a.a("") ) ) ) )
			{
				this.out.println( a.a("") + this.hform.getHTMLInterface().getSkin().getDir() + a.a("") );
			}
			
			//Imprime a opcao de exportacao de dados em HTML
			if ( this.form.getFindTabAllowHTMLReport() || Functions.stringToBoolean( this.form.getProperty( ComponentProperty.ABA_LOCALIZAR_PERMITIR_RELATORIO_HTML,"" ) )  || Functions.stringToBoolean( this.sys.getAdvancedProperty( a.a(""), a.a("") ) ) )		
				this.out.println( a.a("") + this.sys.getCode() + a.a("") + this.form.getCode() + a.a("") + this.hform.getHTMLInterface().getSkin().getDir() + a.a("") + Functions.stringToHTMLString( this.resources.getString(ExceptionMessage.LABEL_HTML_EXPORT ) ) + a.a("") + Functions.stringToHTMLString( this.resources.getString(ExceptionMessage.LABEL_HTML_EXPORT ) ) + a.a("") );
	
			//Imprime a opcao de exportacao de dados em XML
			if ( this.form.getFindTabAllowXMLReport() || Functions.stringToBoolean( this.form.getProperty( ComponentProperty.ABA_LOCALIZAR_PERMITIR_RELATORIO_XML,"" ) )  || Functions.stringToBoolean( this.sys.getAdvancedProperty( a.a(""), a.a("") ) ) )		
				this.out.println( a.a("") + this.sys.getCode() + a.a("") + this.form.getCode() + a.a("")+ this.hform.getHTMLInterface().getSkin().getDir() + a.a("") + Functions.stringToHTMLString( this.resources.getString(ExceptionMessage.LABEL_XML_EXPORT ) ) + a.a("") + Functions.stringToHTMLString( this.resources.getString(ExceptionMessage.LABEL_XML_EXPORT ) ) + a.a("") );
	
			//Imprime a opcao de exportacao de dados em TXT
			if ( this.form.getFindTabAllowTXTReport() || Functions.stringToBoolean( this.form.getProperty( ComponentProperty.ABA_LOCALIZAR_PERMITIR_RELATORIO_TXT,"" ) )  || Functions.stringToBoolean( this.sys.getAdvancedProperty( a.a(""), a.a("") ) ) )		
				this.out.println( a.a("") + this.sys.getCode() + a.a("") + this.form.getCode() + a.a("")+ this.hform.getHTMLInterface().getSkin().getDir() + a.a("") + Functions.stringToHTMLString( this.resources.getString(ExceptionMessage.LABEL_TXT_EXPORT ) ) + a.a("") +Functions.stringToHTMLString( this.resources.getString(ExceptionMessage.LABEL_TXT_EXPORT ) ) + a.a("") );			
			
			//Imprime a opcao de separador
			if ( ( this.form.getFindTabAllowTXTReport() || Functions.stringToBoolean( this.form.getProperty( ComponentProperty.ABA_LOCALIZAR_PERMITIR_RELATORIO_TXT,"" ) )  || Functions.stringToBoolean( this.sys.getAdvancedProperty( a.a(""), a.a("") ) ) ) && 
				 ( this.form.getFindTabAllowGridOrder() || Functions.stringToBoolean( this.sys.getAdvancedProperty( a.a(""), a.a("") ) ) ) )
				this.out.println( a.a("") + this.hform.getHTMLInterface().getSkin().getDir() + a.a("") );
		}
		
		//Imprime a opcao de ordenacao de grade
		if ( ( this.form.getFindTabAllowGridOrder() || Functions.stringToBoolean( this.form.getProperty( ComponentProperty.ABA_LOCALIZAR_PERMITIR_ORDERNAR_GRADE,"" ) )  || Functions.stringToBoolean( this.sys.getAdvancedProperty( a.a(""), a.a("") ) ) )  && !this.disableUserCustomize )
			this.out.println( a.a("") + this.sys.getCode() + a.a("") + this.form.getGuid() + a.a("") + this.hform.getHTMLInterface().getSkin().getDir() + a.a("") + Functions.stringToHTMLString( this.resources.getString(ExceptionMessage.LABEL_GRID_FIELD_MANAGE ) ) + a.a("") + Functions.stringToHTMLString( this.resources.getString(ExceptionMessage.LABEL_GRID_FIELD_MANAGE ) ) + a.a("") );

		//Imprime a opcao de remocao da ordenacao da grade.
		if ( ( this.form.getFindTabAllowGridOrderRemove() || Functions.stringToBoolean( this.form.getProperty( ComponentProperty.ABA_LOCALIZAR_PERMITIR_REMOVER_ORDENACAO_GRADE,"" ) )  || Functions.stringToBoolean( this.sys.getAdvancedProperty( a.a(""), a.a("") ) ) )  && !this.disableUserCustomize )
				this.out.println( a.a("") + this.sys.getCode() + a.a("") + this.form.getCode() + a.a("")+ this.hform.getHTMLInterface().getSkin().getDir() + a.a("") + Functions.stringToHTMLString( this.resources.getString(ExceptionMessage.LABEL_GRID_ORDER_REMOVE ) ) + a.a("") + Functions.stringToHTMLString( this.resources.getString(ExceptionMessage.LABEL_GRID_ORDER_REMOVE ) ) + a.a("") );

		//Imprime a opcao de importacao de dados
		if ( ( this.form.getAllowReportsDefault() || Functions.stringToBoolean( this.sys.getAdvancedProperty( a.a(""), "" ) )  ) && 
			 ( this.form.getFindTabAllowImportData() || Functions.stringToBoolean( this.form.getProperty( ComponentProperty.ABA_LOCALIZAR_PERMITIR_IMPORTAR_DADOS,"" ) )  || Functions.stringToBoolean( this.sys.getAdvancedProperty( a.a(""), a.a("") ) ) ) && this.hform.getHTMLInterface().isAuthenticated() )
			this.out.println( a.a("") + this.sys.getCode() + a.a("") + this.form.getCode() + a.a("") + this.hform.getHTMLInterface().getSkin().getDir() + a.a("") + Functions.stringToHTMLString( this.resources.getString(ExceptionMessage.LABEL_FILE_IMPORT ) ) + a.a("") + Functions.stringToHTMLString( this.resources.getString(ExceptionMessage.LABEL_FILE_IMPORT ) ) + a.a("") );
		
		// Vertical offset added for hidden page parts: 42 when navigation is off and 20 when tabs
		// are off, so both off gives 62.
		int margem = 0;
		if ( !Functions.stringToBoolean( this.form.getProperty( ComponentProperty.NAVEGACAO ) ) ) //Navegacao
			margem += 42;
		
		if ( !Functions.stringToBoolean( this.form.getProperty( ComponentProperty.ABAS ) ) ) //Abas
			margem += 20;
		
		//Fecha a DIV de opcoes
		this.out.println( a.a("") );
		
		//Escreve o estilo inicial da pagina.
		this.out.println( a.a("") );
		
		//Importando a biblioteca JS
		this.out.println( a.a("") + this.data.getHtmlInterface().getSkin().getDir() + a.a("") );
		this.out.println( a.a("") + JS.getPath( a.a("") ) + a.a("") );
		this.out.println( a.a("") );
		
		this.out.println( a.a("") + margem + a.a("") );
		
		//Identaca o codigo fonte
		this.out.println( "" );
		
		//Chamando a rotina para escrever os estilos da pagina.
		this.writeStyles();
		
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		
		// The current row number of rs is written, so rs must not be null when this method runs.
		this.out.println( a.a("") + this.rs.getRow() + a.a("") );

		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );
		this.out.println( a.a("") );		
	}
}
