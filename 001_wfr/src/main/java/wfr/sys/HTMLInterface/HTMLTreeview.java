/*
 * Renders a tree view component as script lines written to the shared writer `out`, with the nodes
 * read from the component's SQL. buildSimpleTreeView gets the root rows through
 * getResultsetFiltered. It then either writes every level at once through recursive insertNodes,
 * or, when deferred loading is on, writes only the current rows through insertSingleNode. When the
 * NIVEIS property names level components, loading is handed to HTMLTreeViewLevel objects instead.
 * Both innerHTML and designJsInit end in loadTreeView. The hasDependence flag, set once in the
 * constructor, decides whether innerHTML writes the tree again.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.a;

import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Resources;

public class HTMLTreeview extends HTMLElement
{
	private static final long	serialVersionUID	= -1539993806327604851L;
	/**
	 * The four event lists are passed first to processEvents and then to doJsEvent, always in the
	 * order before-open, after-open, before-close, after-close.
	 */
	protected List<String>		onAfterOpenList;
	protected List<String>		onBeforeOpenList;
	protected boolean			autoCollapse		= false;
	protected List<String>		onAfterCloseList;
	protected List<String>		onBeforeCloseList;
	/**
	 * True when the tree's rows depend on other values: PARAMETROS is set, the SQL has parameters,
	 * or the SQL matches PreparedSQL.COMPONENT_PATTERN.
	 */
	protected boolean			hasDependence;

	public HTMLTreeview( HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out ) throws Exception
	{
		super( htmli, data, sys, component, rs, out );
		onBeforeOpenList = new ArrayList<String>(); // onBeforeOpen
		onAfterOpenList = new ArrayList<String>(); // onAfterOpen
		onBeforeCloseList = new ArrayList<String>(); // onBeforeClose
		onAfterCloseList = new ArrayList<String>(); // onAfterClose

		// Each later check runs only when the earlier ones found nothing, so the SQL is inspected
		// only if PARAMETROS is empty.
		hasDependence = component.getProperty( ComponentProperty.PARAMETROS ).length() > 0;
		if ( !hasDependence )
		{
			String sql = component.getProperty( ComponentProperty.SQL );
			hasDependence = WFRData.getParams( sql ).size() > 0;
			if ( !hasDependence )
			{
				hasDependence = PreparedSQL.COMPONENT_PATTERN.matcher( sql ).find();
			}
		}
	}

	@Override
	protected void setZIndexJS() {/** Do nothing for Javascript. */ }

	@Override
	public int getWidth()
	{
		return component.getWidth();
	}

	@Override
	public void processEvents() throws Exception
	{
		super.processEvents();

		// Every list goes through processEvents before any doJsEvent call.
		processEvents( a.a(""), onBeforeOpenList );
		processEvents( a.a(""), onAfterOpenList );
		processEvents( a.a(""), onBeforeCloseList );
		processEvents( a.a(""), onAfterCloseList );

		doJsEvent( a.a(""), onBeforeOpenList );
		doJsEvent( a.a(""), onAfterOpenList );
		doJsEvent( a.a(""), onBeforeCloseList );
		doJsEvent( a.a(""), onAfterCloseList );
	}

	/**
	 * Recursive depth-first writer: it takes one row, writes it as node number cont under contPai,
	 * then recurses into that row's children and then into the next sibling of rs. It returns the
	 * last number used, and cont unchanged when rs has no row. Numbers are unique but leave gaps.
	 * With root A having child B, plus root sibling C: A=0, B=1, B's empty child set returns 2,
	 * B's empty sibling call returns 3, so C=4.
	 */
	public int insertNodes( WFRComponent component, ResultSet rs, String keyField, String listField, int cont, int contPai ) throws SQLException, Exception
	{
		if ( rs.next() )
		{
			ResultSet filtro;
			String keyValue;
			String labelValue;
			// The type column is optional: when it is missing or unreadable, the exception is
			// swallowed and the node keeps type 2.
			int tipoNo = 2;
			try
			{
				tipoNo = rs.getInt( a.a("") );
			}
			catch( Exception e )
			{}
			String link = null;
			// The link column is optional in the same way; a non-empty value is wrapped with the
			// system code and the form code.
			try
			{
				link = rs.getString( a.a("") );
				if ( link != null && link.length() > 0 )
				{
					link = a.a("") + sys.getCode() + a.a("") + component.getForm().getCodeStr() + a.a("") + link
							+ a.a("");
				}
			}
			catch( Exception e )
			{}

			// A non-empty icon column replaces any link. A value with the expected prefix and
			// suffix is wrapped with the system and form codes; any other value is used as is.
			if ( component.getProperty( ComponentProperty.CAMPO_ICONE ).length() > 0 )
			{
				String icon = rs.getString( component.getProperty( ComponentProperty.CAMPO_ICONE ) );
				if ( icon != null && icon.length() > 0 )
				{
					if ( icon.startsWith( a.a("") ) && icon.endsWith( a.a("") ) )
					{
						link = a.a("") + sys.getCode() + a.a("") + component.getForm().getCodeStr() + a.a("") + icon
								+ a.a("");
					}
					else
					{
						link = icon;
					}
				}
			}

			// contPai -1 marks a root node, so its line carries no parent number.
			if ( contPai == -1 )
			{
				out.println( a.a("") + cont + a.a("") + toJavascript( rs.getString( listField ) )
								+ a.a("") );
			}
			else
			{
				out.println( a.a("") + cont + a.a("") + contPai + a.a("")
								+ toJavascript( rs.getString( listField ) ) + a.a("") );
			}
			labelValue = toJavascript( rs.getString( listField ) );
			keyValue = toJavascript( rs.getString( keyField ) );

			out.println( a.a("") + keyValue + a.a("") );
			out.println( a.a("") + labelValue + a.a("") );
			// A link takes precedence; type 1 adds its line only when there is no link.
			if ( link != null )
			{
				out.println( a.a("") + cont
								+ a.a("") + link
								+ a.a("") );
			}
			else if ( tipoNo == 1 )
			{
				out.println( a.a("") + cont
								+ a.a("") );
			}
			out.println( a.a("") + cont + a.a("") );
			out.println( a.a("") + cont + a.a("") );
			out.println( a.a("") + cont + a.a("") );
			out.println( a.a("") + cont + a.a("") );
			out.println( a.a("") + cont + a.a("") );
			out.println( a.a("") + cont + a.a("") );
			out.println( a.a("") + cont + a.a("") );

			int contPaiLoop = cont;

			// Children are the rows whose CAMPO_PAI equals this row's key (the non-null branch of
			// getResultsetFiltered).
			filtro = getResultsetFiltered( component, rs.getObject( keyField ) );

			cont = insertNodes( component, filtro, keyField, listField, contPaiLoop + 1, contPaiLoop );
			// The child result set is closed before the sibling recursion, so at most one open
			// child set per depth is held during the sibling walk.
			DBConnection.close( filtro );

			// Next sibling, same parent
			cont = insertNodes( component, rs, keyField, listField, cont + 1, contPai );
		}

		return ( cont );
	}

	/**
	 * Null becomes an empty string; other values are trimmed, then escaped with
	 * Functions.stringToJs.
	 */
	private String toJavascript( String str )
	{
		return str == null ? "" : Functions.stringToJs( str.trim() );
	}

	protected void loadTreeView() throws Exception
	{
		String lvlcomps;

		// A non-empty NIVEIS list builds the tree from level components; otherwise a single SQL
		// tree is built with no criteria, which makes getResultsetFiltered select the root rows.
		if ( ( lvlcomps = component.getProperty( ComponentProperty.NIVEIS ) ) != null && lvlcomps.length() > 0 )
		{
			handleComponentsLevels( lvlcomps );
		}
		else
		{
			buildSimpleTreeView( null );
		}
	}

	/** Metodo que retorna o resultset dos filhos do pai passado */
	public ResultSet getResultsetFilteredByResultSet( WFRComponent component, ResultSet parentRs ) throws Exception
	{
		// Unlike getResultsetFiltered, both the SQL parameters and the PARAMETROS criteria are
		// resolved from parentRs, and no parent-field criterion is added.
		String sql = component.getProperty( ComponentProperty.SQL );
		PreparedSQL psql = data.parseParams( sql, parentRs, request );

		String parametros = component.getProperty( ComponentProperty.PARAMETROS );
		Criteria criteria = null;
		if ( parametros.length() > 0 )
		{
			criteria = new Criteria( parametros, parentRs, data, request );
		}

		return data.search( parentRs, psql, criteria, "AND", false, null, 1,
							data.connection( component.getProperty( ComponentProperty.FONTEDEDADOS ) ), request );
	}

	@Override
	public void innerHTML( WFRPrintWriter writer, String who ) throws Exception
	{
		// Writes the tree again only if hasDependence is set or who is empty or equals one marker,
		// and who is not a second marker. A null who passes the second test but then needs
		// hasDependence to pass the first.
		if ( ( hasDependence || who != null &&
				( who.equals( "" ) || who.equals( a.a("") ) ) ) &&
				( who == null || who.equals( a.a("") ) == false ) )
		{
			out.println( a.a("") + component.getCode() + a.a("") );
			out.println( a.a("") + component.getCode() + a.a("")
							+ WFRAppearance.getColor( component.getProperty( ComponentProperty.COR_ELEMENTO_ATIVO ) )
							+ a.a("") );
			loadTreeView();
		}
	}

	/** Metodo que retorna o resultset dos filhos do pai passado */
	public ResultSet getResultsetFiltered( WFRComponent component, Object parent ) throws Exception
	{
		// parent selects the criteria. A Criteria is used as given (the filter path). Null means
		// root rows: the PARAMETROS criteria if set, otherwise CAMPO_PAI with a null value. Any
		// other object gives CAMPO_PAI equal to that value. CAMPO_PAI is mapped to its real field
		// when SQL metadata exists for it.
		String sql = component.getProperty( ComponentProperty.SQL );
		PreparedSQL psql = data.parseParams( sql, rs, request );

		String parametros = component.getProperty( ComponentProperty.PARAMETROS );
		Criteria criteria = null;

		if ( parent instanceof Criteria )
		{
			criteria = (Criteria) parent;
		}
		else if ( parent == null )
		{
			if ( parametros.length() > 0 )
			{
				criteria = new Criteria( parametros, rs, data, request );
			}
			else
			{
				criteria = new Criteria();
				if ( component.containsSQLMetaData( component.getProperty( ComponentProperty.CAMPO_PAI ) ) )
				{
					criteria.addItem( component.getSQLMetaData( component.getProperty( ComponentProperty.CAMPO_PAI ) ).getRealField(), null );
				}
				else
				{
					criteria.addItem( component.getProperty( ComponentProperty.CAMPO_PAI ), null );
				}
			}
		}
		else
		{
			criteria = new Criteria();
			if ( component.containsSQLMetaData( component.getProperty( ComponentProperty.CAMPO_PAI ) ) )
			{
				criteria.addItem( component.getSQLMetaData( component.getProperty( ComponentProperty.CAMPO_PAI ) ).getRealField(), parent );
			}
			else
			{
				criteria.addItem( component.getProperty( ComponentProperty.CAMPO_PAI ), parent );
			}
		}

		return data.search( rs, psql, criteria, "AND", false, null, 1,
							data.connection( component.getProperty( ComponentProperty.FONTEDEDADOS ) ), request );
	}

	public void handleComponentsLevels( String lvlcomps ) throws Exception
	{
		if ( lvlcomps != null && lvlcomps.length() > 0 )
		{
			// Each name is looked up on the form fetched by GUID, and the factory must return an
			// HTMLTreeViewLevel for it. All levels point back to this tree, but only the first one
			// is asked to design, and it receives every level component.
			String[] aLvlComps = lvlcomps.split( a.a("") );

			WFRForm form = sys.getFormByGuid( component.getForm().getGuid() );

			ArrayList<WFRComponent> alevels = new ArrayList<WFRComponent>();
			List<HTMLTreeViewLevel> aObjLevels = new ArrayList<HTMLTreeViewLevel>();

			for ( int i = 0; i < aLvlComps.length; i = i + 1 )
			{
				WFRComponent lComp = form.getComponentByName( aLvlComps[i] );
				HTMLTreeViewLevel level = (HTMLTreeViewLevel) HTMLElementFactory.getInstance( htmli, data, lComp, sys, rs, out );
				level.setTree( this );
				aObjLevels.add( level );
				alevels.add( lComp );
			}
			aObjLevels.get( 0 ).designLevel( alevels );

		}
	}

	@Override
	public void designJsInit( String local ) throws Exception
	{
		// Setup order: the border flag, the description when access is PERMISSION, the superclass
		// init, the remaining tree settings, and finally the nodes from loadTreeView.
		out.println( a.a("") + component.getCode() + a.a("")
						+ component.getPropertyAsBool( ComponentProperty.BORDA ) + a.a("") );

		if ( htmli.getAccess() == AccessType.PERMISSION )
		{
			out.println( a.a("") + component.getCode() + a.a("")
							+ Functions.stringToJs( component.getDescription() ) + a.a("") );
		}

		super.designJsInit( local );

		out.println( a.a("") + component.getCode() + a.a("") );

		out.println( a.a("") + component.getCode() + a.a("")
						+ component.getPropertyAsBool( ComponentProperty.AUTO_EXPANDIR ) + a.a("") );

		out.println( a.a("") + component.getCode() + a.a("")
						+ WFRAppearance.getColor( component.getProperty( ComponentProperty.COR_ELEMENTO_ATIVO ) ) + a.a("") );

		loadTreeView();
	}

	/**
	 * Used for deferred loading: it writes the current row as one node without descending. The
	 * child query is run only to learn whether any child exists, then closed.
	 */
	public void insertSingleNode( ResultSet rs, String keyField, String listField ) throws Exception
	{
		String labelValue = toJavascript( rs.getString( listField ) );
		String keyValue = toJavascript( rs.getString( keyField ) );
		out.println( a.a("") + labelValue + a.a("") );
		out.println( a.a("") + keyValue + a.a("") );
		out.println( a.a("") + labelValue + a.a("") );

		out.println( a.a("") );

		ResultSet rsTemp = null;
		rsTemp = getResultsetFiltered( component, rs.getObject( keyField ) );
		boolean hasChildren = rsTemp.next();
		rsTemp.close();

		// When the type column is missing, a node with children becomes type 1 and a node without
		// children stays type 2.
		int tipoNo = 2;
		String link = null;
		try
		{
			tipoNo = rs.getInt( a.a("") );
		}
		catch( Exception e )
		{
			// Sem coluna de tipo: nó com filhos vira pasta
			if ( hasChildren == true )
			{
				tipoNo = 1;
			}
		}
		try
		{
			link = rs.getString( a.a("") );
			if ( link != null && link.length() > 0 )
			{
				link = a.a("") + sys.getCode() + a.a("") + component.getForm().getCodeStr() + a.a("") + link
						+ a.a("");
			}
		}
		catch( Exception e )
		{}

		if ( component.getProperty( ComponentProperty.CAMPO_ICONE ).length() > 0 )
		{
			String icon = rs.getString( component.getProperty( ComponentProperty.CAMPO_ICONE ) );
			if ( icon != null && icon.length() > 0 )
			{
				if ( icon.startsWith( a.a("") ) && icon.endsWith( a.a("") ) )
				{
					link = a.a("") + sys.getCode() + a.a("") + component.getForm().getCodeStr() + a.a("") + icon
							+ a.a("");
				}
				else
				{
					link = icon;
				}
			}
		}

		// A type-1 node without children and without a link gets two extra lines. A type-1 node
		// with children gets a placeholder labelled with the localized LABEL_LOADING text.
		if ( tipoNo == 1 )
		{
			// Caso seja nó tipo pasta
			if ( !hasChildren )
			{
				if ( link == null )
				{
					out.println( a.a("") );
					out.println( a.a("") );
				}
			}
			else
			{
				out.println( a.a("")
								+ Resources.getInstance( request ).getString( ExceptionMessage.LABEL_LOADING )
								+ a.a("") );
				out.println( a.a("") );
			}
		}

		if ( link != null )
		{
			out.println( a.a("") + link + a.a("") );
			out.println( a.a("") );
		}

		out.println( a.a("") );
		out.println( a.a("") );
		out.println( a.a("") );
		out.println( a.a("") );
		out.println( a.a("") );
		out.println( a.a("") );
	}

	/** Carrega o TreeView utilizando um parâmetro para filtrar o resultado a partir do campo que serve como label. */
	public void filter( String parametro ) throws Exception
	{
		// An empty or null parametro leaves the criteria null, so the full root set is loaded.
		// Otherwise a CAMPO_LISTA criterion with mode 2 is added, on top of any PARAMETROS
		// criteria.
		out.println( a.a("") + component.getCode() + a.a("") );
		out.println( a.a("") + component.getCode() + a.a("")
						+ WFRAppearance.getColor( component.getProperty( ComponentProperty.COR_ELEMENTO_ATIVO ) ) + a.a("") );

		Criteria criteria = null;
		if ( parametro != null && parametro.length() > 0 )
		{
			String parametros = component.getProperty( ComponentProperty.PARAMETROS );
			if ( parametros.length() > 0 )
			{
				criteria = new Criteria( parametros, rs, data, request );
			}
			else
			{
				criteria = new Criteria();
			}
			criteria.addItem( component.getProperty( ComponentProperty.CAMPO_LISTA ), parametro, 2 );
		}
		buildSimpleTreeView( criteria );
	}

	/** Carrega o TreeView com uma possibilidade de critério para filtrar o resultado a partir do campo que serve como label. */
	public void buildSimpleTreeView( Criteria criteria ) throws Exception
	{
		// This local rs hides the field rs for the rest of the method. CARGA_POSTERGADA chooses
		// between one level per row (deferred) and the full recursive walk, which starts at number
		// 0 with parent -1.
		ResultSet rs = getResultsetFiltered( component, criteria );
		String keyField = component.getProperty( ComponentProperty.CAMPO_CHAVE );
		String listField = component.getProperty( ComponentProperty.CAMPO_LISTA );
		out.println( a.a("") + component.getCode() + a.a("") );
		out.println( a.a("") );
		out.println( a.a("") );

		if ( component.getPropertyAsBool( ComponentProperty.CARGA_POSTERGADA ) == true )
		{
			while( rs.next() )
			{
				insertSingleNode( rs, component.getProperty( ComponentProperty.CAMPO_CHAVE ), component.getProperty( ComponentProperty.CAMPO_LISTA ) );
			}
		}
		else
		{
			insertNodes( component, rs, keyField, listField, 0, -1 );
		}
		DBConnection.close( rs );
	}

	/** Retorna o ResultSet do SQL do componente. */
	public ResultSet getResultset() throws Exception
	{
		String sql = component.getProperty( ComponentProperty.SQL );

		// The rs passed here is still the field, because the local rs is declared on the next
		// line. The SQL runs with no Criteria, so no parent filter is applied.
		PreparedSQL psql = data.parseParams( sql, rs, request );
		ResultSet rs = data.connection( component.getProperty( ComponentProperty.FONTEDEDADOS ) ).getResultSet( psql );
		return rs;
	}
}
