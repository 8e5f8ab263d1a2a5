package wfr.rules;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.JDOMParseException;
import org.jdom.xpath.XPath;

import unnamed.Decoder;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;
import wfr.util.WebrunClassLoader;

/**
 * Gerencia e cria um arquivo Java contendo as FlowFunction's da base de dados 
 *
 */
public class FlowMethodsManager implements Serializable {
	

	private static final long serialVersionUID = -1647313469380720988L;
	protected WFRSystem sys;
	private String rulesXMLPath;
	protected String fileToGenerate;
	public String filePackage;
	private int rulesJSFunctionsHash;
	private static Logger logger = Logger.getLogger(FlowMethodsManager.class);

	
	protected String fileDir;
	
	private static final String JS_FILE_DIR = "";
	protected static final String wfrRuleName = "";
	private String rulesJSFunctionsName;
	
	
	/**
	 * Lista das funções que possuem códigos em Java, Javascript ou .NET
	 */
	protected final Map<String, FlowMethod> methods = Collections.synchronizedMap( new TreeMap<String, FlowMethod>());
	
	public String getRulesFunctionsName() {
		if ( this.rulesJSFunctionsHash > 0 )
			return this.rulesJSFunctionsName + Decoder.decode( "" ) + this.rulesJSFunctionsHash;

		return this.rulesJSFunctionsName;
	}
	
	protected void beforeMethodsCreation() throws Exception {
		
	}
	
	/**
	 * Cria o arquivo Java com as FlowFunctions especificadas no Dicionário
	 * @param compileClass se true compila a classe criada.
	 */
	public String compileJavaFunctions(boolean compileClass) throws Exception {
		if ( !this.sys.isReloadable() )
			return fileToGenerate;
		
		File backup = null;
		
		
		if ( new File( this.fileToGenerate ).exists() ) {
			backup = new File( this.fileToGenerate + Decoder.decode( "" ) );
			Functions.copyFileTo( new File( this.fileToGenerate ), backup );
		}

		int hashM = extractJavaHash( this.methods ), hash = getHashInFileComment();
		boolean fileI = WebrunClassLoader.classFileExists( this.filePackage + Decoder.decode( "" ) + wfrRuleName );
		
		// Só gera um novo arquivo Java se a hash das funções mudou; se não mudou e a classe já existe, nada a fazer.
		if ( hashM == hash ) {
			if ( fileI )
				return this.fileToGenerate;
		} else {
			beforeMethodsCreation();
			Functions.saveBytesToFile( getJavaSource( this.methods, hashM ).getBytes( Settings.CHARSET ), this.fileToGenerate );
			afterMethodsCreation(hashM);
		}
        // Compila o arquivo Java gerado
		if ( compileClass )
			try {
				Functions.compileFile( fileToGenerate, "" );
			} catch (Exception e) {
				if ( backup != null ) {
					Functions.copyFileTo( backup, new File( this.fileToGenerate ) );
					backup.delete();
				}
				throw e;
			}
		return this.fileToGenerate;
	}
	
	/**
	 * Construtor, define os caminhos onde as FlowFunctions serão salvas.
	 */
	public FlowMethodsManager( WFRSystem sys ){
		String fileExt = "";
		String fileName = "";
		String fileDirName = Decoder.decode( "" ) + sys.getCode().toLowerCase() + Decoder.decode( "" );
		this.fileDir = Functions.rulesSourceFolder() + fileDirName;
		this.fileToGenerate = this.fileDir + fileName + fileExt;
		this.filePackage = Decoder.decode( "" ) + sys.getCode().toLowerCase() + Decoder.decode( "" );
		
		this.rulesXMLPath = WFRConfig.dir() + Decoder.decode( "" );
		this.sys = sys;
	}

	public String compileJavaFunctions() throws Exception {
		return compileJavaFunctions( true );
	}
	
	protected void afterMethodsCreation(int hashM) throws Exception {	}
	

	/**
	 * Cria o código fonte em Java onde as FlowFunctions serão chamadas
	 * @param methods Lista com as funções do dicionário.
	 * @return código fonte gerado
	 */
	private String getJavaSource( final Map<String, FlowMethod> methods, final int hash ) {
		StringBuilder sb = new StringBuilder();
		sb.append( Decoder.decode( "" ) ).append( "\n" );
		sb.append( Decoder.decode( "" ) ).append( Decoder.decode( "" ) ).append( hash ).append( "\n" );
		sb.append( Decoder.decode( "" ) ).append( "\n" );
		sb.append( Decoder.decode( "" ) ).append( this.filePackage ).append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" )).append( "" ).append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" )).append( "" ).append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" )).append( "" ).append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" )).append( "" ).append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" )).append( this.sys.getProperty( ComponentProperty.CURRENT_API_VERSION ) ).append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));
		sb.append( Decoder.decode( "" ));

		Iterator<FlowMethod> iMethods = methods.values().iterator();

		while ( iMethods.hasNext() ) {
			FlowMethod fm = iMethods.next();
			
			String sourceJava = fm.getJavaSource();
			String sourceDescription = fm.getDescription();
			
			if ( sourceJava != null && sourceJava.trim().length() > 0 ) {
				sb.append( "\n" );
				insertJavaComment( sb, sourceDescription );
				sb.append( "  " ).append( sourceJava.trim());
				sb.append( "\n" );
			}
		}

		sb.append( Decoder.decode( "" ));
		
		return sb.toString();
	}

	/**
	 * Insere as categorias de Funções de acordo com o documento XML especificado.
	 * @param xmlElement Elemento contendo informações sobre a categoria.
	 * @param parentCategory Categoria que receberá a categoria do XML.
	 * @param wfCategories Lista onde estão presentes todas as categorias do wsd específico.
	 */
	private void putXMLFlowCategory( Element xmlElement, final FlowMethodCategory parentCategory, final Map<Long, FlowMethodCategory> wfCategories) {
		long code = Long.parseLong( xmlElement.getAttributeValue( "" ));
		FlowMethodCategory wfCategory = new FlowMethodCategory();
		wfCategory.setCode( code );
		wfCategory.setDescription( xmlElement.getChildTextTrim( "" ));
		wfCategory.setParent( parentCategory );
		wfCategories.put( code, wfCategory );
		
		Element subCategoriesElem = xmlElement.getChild( Decoder.decode( "" ) );
		
		if ( subCategoriesElem != null ) {
			List<?> subCategories = subCategoriesElem.getChildren( Decoder.decode( "" ) );
			
			if ( subCategories != null && !subCategories.isEmpty() ) {
				for ( Iterator<?> iterator = subCategories.iterator(); iterator.hasNext(); ) {
					Element subCategory = (Element) iterator.next();
					this.putXMLFlowCategory( subCategory, wfCategory, wfCategories );
				}
			}
		}
		
	}

	/**
	 * Cria uma função Java que encapsula a função informada.
	 * @param realMethod Código fonte que será usado pela função.
	 * @return Código fonte Java dessa função.
	 * @throws Exception caso o código fonte não corresponda ao padrão esperado.
	 */
	public static String createJavaWrapperFunction( final String realMethod) throws Exception {
		Pattern pattern = Pattern.compile( Decoder.decode( "" ) );
		Matcher matcher = pattern.matcher( realMethod );
		
		List<String> parameters = new ArrayList<String>();
		String functionName = null;
		
		if ( matcher.find() ) {
			functionName = matcher.group( 1 );
			String methodParamsAsArray[], methodParams = matcher.group( 2 );
			
			if ( methodParams.trim().length() > 0 ) {
				methodParamsAsArray = methodParams.split( Decoder.decode( "" ) );
				for ( String methodParam : methodParamsAsArray )
					parameters.add( methodParam.trim() );
			}
			
			StringBuilder source = new StringBuilder();
			
			source.append( Decoder.decode( "" ));
			source.append( functionName ).append( Decoder.decode( "" ));
			
			boolean firstParam = true;

			for ( String parameter : parameters ) {
				if ( firstParam )
					firstParam = false;
				else
					source.append( Decoder.decode( "" ));
				
				source.append( parameter );
			}
			
			source.append( Decoder.decode( "" ));
			source.append( Decoder.decode( "" )).append( Decoder.decode( "" )).append( functionName ).append( Decoder.decode( "" ));
			source.append( Decoder.decode( "" )).append( Decoder.decode( "" ));
			source.append( Decoder.decode( "" )).append( Decoder.decode( "" )).append( functionName ).append( Decoder.decode( "" ));
			source.append( Decoder.decode( "" ));
			source.append( Decoder.decode( "" )).append( Decoder.decode( "" ));
			
			for ( String parameter : parameters )
				source.append( Decoder.decode( "" )).append( parameter.replaceFirst( Decoder.decode( "" ), "" ));
			
			source.append( Decoder.decode( "" ));
			source.append( Decoder.decode( "" ));
			
			return source.toString();
		}
		
		throw new WFRException( ExceptionMessage.ERROR_COMPILE_FAIL );
	}

	/**
	 * Método que cria o arquivo que contém as funções de Javascript
	 * @throws Exception em caso de erro ao salvar o arquivo.
	 */
	public void compileJavascriptFunctions() throws Exception {
		//Caminho onde o arquvo será salvo
		this.rulesJSFunctionsName = Decoder.decode( "" ) + this.sys.getCode().toLowerCase() + Decoder.decode( "" ) + Decoder.decode( "" );
		int hashRF = Functions.getHashInFileComment( WFRConfig.dir() + File.separator + this.rulesJSFunctionsName );
		
		if ( !this.sys.isReloadable() ) {
			this.rulesJSFunctionsHash = hashRF;
			return;
		}
		
		this.rulesJSFunctionsHash = extractJavascriptHash( this.methods );
		if ( this.rulesJSFunctionsHash == hashRF )
			return;

		String source = getJavascriptSource( this.methods, this.rulesJSFunctionsHash );

		saveFile( source, this.rulesJSFunctionsName );
		
	}
	
	/**
	 * Coloca comentário em um código fonte Java.
	 * @param sb Valor que será incrementado.
	 * @param paramComment Comentário a ser incrementado.
	 */
	protected void insertJavaComment( StringBuilder sb, String paramComment ) {
		if ( paramComment == null || paramComment.trim().length() == 0 )
			return;
		
		int lineNumber = 1;
		
		paramComment = paramComment.trim().replaceAll( Decoder.decode( "" ), "" );
		
		String full_lines[] = paramComment.split( "\n" );
		
		sb.append( "  " ).append( Decoder.decode( "" ) );
		sb.append( "\n" );
		
		for (String l : full_lines) {
			sb.append( "  " ).append( Decoder.decode( "" ) ).append( l );
			if ( lineNumber++ < full_lines.length )
				sb.append( Decoder.decode( "" ));
			
			sb.append( "\n" ); 
		}

		sb.append( "  " ).append( Decoder.decode( "" ) );
		sb.append( "\n" );
	}
	
	/**
	 * Extrai a hash para todas as funções de Java
	 * @param methods Lista de métodos
	 * @return valor da hash.
	 */
	protected static int extractJavaHash( final Map<String, FlowMethod> methods ) {
		StringBuilder source = new StringBuilder();
		
		if ( methods != null && !methods.isEmpty() ) 
			for ( FlowMethod method : methods.values() ) 
				source.append( method.getJavaSource() );
			
		int l = Math.abs( source.toString().hashCode() );
		return l;
	}

	/**
	 * Carrega as funções definidas no XML de regras e na base de dados.
	 * @param connection Conexão com a base de dados.
	 * @throws Exception em caso de algum erro do banco de dados ou parsing do XML.
	 */
	public void setWebrunFunctions( final DBConnection connection) throws Exception {
		if ( !sys.isReloadable() )
			return;
		
		logger.info( Decoder.decode( "" ) );
		File fileXML = new File( rulesXMLPath );
		if ( fileXML != null && fileXML.exists() ) {

			Document doc;
			try {
				String XMLSchemaPath = WFRConfig.schemasDir() + File.separatorChar + Decoder.decode( "" );
				doc = Functions.parseXML( rulesXMLPath, XMLSchemaPath, true );
			} catch ( JDOMParseException e ) {
				throw new WFRException(e, ExceptionMessage.ERROR_INVALID_XML );
			} 
			
			Element root = doc.getRootElement();
			XPath xFlowCategory = XPath.newInstance( Decoder.decode( "" ) );
			List<?> xFlowCategories = xFlowCategory.selectNodes( root );
			Map<Long, FlowMethodCategory> wfCategoryList = new HashMap<Long, FlowMethodCategory>();
						
			if ( xFlowCategories != null && !xFlowCategories.isEmpty() ) {
				for ( Iterator<?> iterator = xFlowCategories.iterator(); iterator.hasNext(); ) {
					Element xmlElement = (Element) iterator.next();
					putXMLFlowCategory( xmlElement, null, wfCategoryList );
				}
			}
			
			XPath xmlFlowMethods = XPath.newInstance( Decoder.decode( "" ) );
			List<?> xmlFlowMethodsChilden = xmlFlowMethods.selectNodes( root );
			
			for ( Iterator<?> iterator = xmlFlowMethodsChilden.iterator(); iterator.hasNext(); ) {
				Element xmlMethodElement = (Element) iterator.next();
				FlowMethod method = new FlowMethod();
				
				method.setCode( Long.parseLong( xmlMethodElement.getChildTextTrim( Decoder.decode( "" ) ) ) );
				method.setCallName( xmlMethodElement.getChildTextTrim( Decoder.decode( "" ) ) );
				method.setVariantReturn( xmlMethodElement.getChildTextTrim( "" ));
				method.setCategory( wfCategoryList.get( Long.parseLong( xmlMethodElement.getAttributeValue( "" ) ) ) );

				Element parametersElement = xmlMethodElement.getChild( "" );
				List<?> parameterList = parametersElement.getChildren();

				if ( parameterList != null && !parameterList.isEmpty() ) {
					TreeMap<Integer, String> wfParams = new TreeMap<Integer, String>();
					
					for ( Iterator<?> iterator1 = parameterList.iterator(); iterator1.hasNext(); ) {
						Element parameterElement = (Element) iterator1.next();
						Integer parameterTypePosition = Integer.valueOf( parameterElement.getAttributeValue( Decoder.decode( "" ) ) );
						String parameterType = parameterElement.getValue();
						wfParams.put( parameterTypePosition, parameterType );
					}
					
					List<String> methodParametersList = Arrays.asList( wfParams.values().toArray(new String[wfParams.size()]));
					method.setParams( methodParametersList );
					
				}

				Element infoElement = xmlMethodElement.getChild( Decoder.decode( "" ) );
				method.setName( infoElement.getChildTextTrim( "" ) );
				method.setDescription( infoElement.getChildTextTrim( "" ) );
				method.setSummary( infoElement.getChildTextTrim( Decoder.decode( "" ) ) );

				XPath xmlJavaSource = XPath.newInstance( Decoder.decode( "" ) );
				Element xmlJavaSourceElement = (Element) xmlJavaSource.selectSingleNode( xmlMethodElement );
				if ( xmlJavaSourceElement != null )
					handleSource( method, xmlJavaSourceElement.getValue() );

				
				XPath xmlJavascriptSource = XPath.newInstance( Decoder.decode( "" ));
				Element xmlJavascriptSourceElement = (Element) xmlJavascriptSource.selectSingleNode( xmlMethodElement );
				if ( xmlJavascriptSourceElement != null )
					method.setJavascriptSource( xmlJavascriptSourceElement.getValue() );
				
				int params_size = 0;
				
				if ( method.getParams() != null && !method.getParams().isEmpty() )
					params_size = method.getParams().size();
				
				methods.put( method.getCallName() + ( params_size ), method );
			}
			
		}

		ResultSet rs = null;
		
		try {
			StringBuffer sqlFlowFunctions = new StringBuffer();
			sqlFlowFunctions.append( Decoder.decode( "" ) );
			sqlFlowFunctions.append( Decoder.decode( "" ) );
			sqlFlowFunctions.append( Decoder.decode( "" ));
			sqlFlowFunctions.append( Decoder.decode( "" ));
			sqlFlowFunctions.append( Decoder.decode( "" ));
			sqlFlowFunctions.append( Decoder.decode( "" ));
			sqlFlowFunctions.append( Decoder.decode( "" ));
			sqlFlowFunctions.append( Decoder.decode( "" ));
			sqlFlowFunctions.append( Decoder.decode( "" ));
			sqlFlowFunctions.append( Decoder.decode( "" ));
			sqlFlowFunctions.append( Decoder.decode( "" ));
			sqlFlowFunctions.append( Decoder.decode( "" ));
			sqlFlowFunctions.append( Decoder.decode( "" ));
			sqlFlowFunctions.append( Decoder.decode( "" ));
			sqlFlowFunctions.append( Decoder.decode( "" ));
			rs = connection.getResultSet( sqlFlowFunctions.toString() );
			
			List<String> foundMethods = new ArrayList<String>();
			while ( rs.next() ) {

				String callName = rs.getString( Decoder.decode( "" ));

				if ( callName == null || ( callName = callName.trim() ).length() == 0 || foundMethods.contains( callName ) )
					continue;

				foundMethods.add( callName );
				
				FlowMethod method = new FlowMethod();
				
				method.setCode( rs.getLong( Decoder.decode( "" )) );
				method.setName( rs.getString( Decoder.decode( "" )) );
				method.setDescription( rs.getString( Decoder.decode( "" )) );
				method.setCallName( rs.getString( Decoder.decode( "" )) );
				method.setVariantReturn( rs.getString( Decoder.decode( "" )) );
				method.setSummary( rs.getString( Decoder.decode( "" ) ) );
				
				String source = "";
				int javaSourceIdx = rs.findColumn( Decoder.decode( "" ) );
				switch ( rs.getMetaData().getColumnType( javaSourceIdx ) ) {
					case Types.BINARY:
					case Types.VARBINARY:
					case Types.LONGVARBINARY:
					case Types.BLOB: {
						byte[] bytes = rs.getBytes( javaSourceIdx );
						
						if ( Functions.isGZipCompressed( bytes ) )
							source = Functions.uncompressing( bytes );
						else if ( bytes != null )
							source = new String( bytes, Settings.CHARSET );
						break;
					}
					default:
						source = rs.getString( javaSourceIdx );
						break;
				}

				handleSource( method, source );
				
				source = "";
				int javascriptSourceIdx = rs.findColumn( Decoder.decode( "" ) );
				switch ( rs.getMetaData().getColumnType( javascriptSourceIdx ) ) {
					case Types.BINARY:
					case Types.VARBINARY:
					case Types.LONGVARBINARY:
					case Types.BLOB: {
						byte[] bytes = rs.getBytes( javascriptSourceIdx );
						
						if ( Functions.isGZipCompressed( bytes ) )
							source = Functions.uncompressing( bytes );
						else if ( bytes != null )
							source = new String( bytes, Settings.CHARSET );
						break;
					}
					default:
						source = rs.getString( javascriptSourceIdx );
						break;
				}
				
				method.setJavascriptSource( source );
				
				if ( ( method.getJavaSource() == null || method.getJavaSource().trim().length() == 0 ) && ( method.getJavascriptSource() == null || method.getJavascriptSource().trim().length() == 0 ) ) 
					continue;
				
				FlowMethodCategory category = new FlowMethodCategory();
				category.setCode( rs.getLong( Decoder.decode( "" )) );
				category.setDescription( rs.getString( Decoder.decode( "" )) );
				method.setCategory( category );
				
				String params = rs.getString( Decoder.decode( "" ) );
				if ( params != null && params.trim().length() > 0 ) {
					List<String> methodParamsList = Arrays.asList( params.trim().split( Decoder.decode( "" ) ) );
					method.setParams( methodParamsList );
				}

				int params_size = 0;
				
				if ( method.getParams() != null && !method.getParams().isEmpty() )
					params_size = method.getParams().size();
				
				methods.put( method.getCallName() + ( params_size ), method );
			}
			
		} finally {
			DBConnection.close( rs );
		}
		
	}
	
	/**
	 * Coloca comentário em um código fonte Javascript.
	 * @param sb Variável que conterá o código fonte Javascript
	 * @param paramComment Comentário a ser incrementado.
	 */
	private void insertJavascriptComment(StringBuilder sb, String paramComment) {
		if ( paramComment == null || paramComment.trim().length() == 0 )
			return;
		
		int lineNumber = 1;
		
		paramComment = paramComment.trim().replaceAll( Decoder.decode( "" ), "" );
		
		String full_lines[] = paramComment.split( "\n" );
		
		sb.append( Decoder.decode( "" ) );
		sb.append( "\n" );
		
		for (String l : full_lines) {
			sb.append( Decoder.decode( "" ) ).append( l );
			if ( lineNumber++ < full_lines.length )
				sb.append( Decoder.decode( "" ));
			
			sb.append( "\n" ); 
		}

		sb.append( Decoder.decode( "" ) );
		sb.append( "\n" );
	}

	/**
	 * Salva o código Javascript em arquivo
	 * @param source Código fonte em Javascript.
	 * @param temp_name Nome do arquivo.
	 * @throws IOException caso não tenha sucesso ao salvar o arquivo.
	 */
	private void saveFile( String source, String temp_name )
			throws IOException {
		
		File dir = new File( WFRConfig.dir() + File.separator + JS_FILE_DIR + File.separator + Decoder.decode( "" ) + sys.getCode().toLowerCase() );
		if ( !dir.exists() )
			dir.mkdirs();
			
		Functions.saveBytesToFile( source.getBytes( Settings.CHARSET ), WFRConfig.dir() + File.separator + temp_name );
	}

	/**
	 * Remove as propriedades carregadas de memória no momento para melhor gerenciamento da mesma.
	 */
	public void removeFromSession() {
		this.methods.clear();
	}
	
	/**
	 * Extrai o valor da hash em base no Javascript de todos os métodos.
	 * @param methods Lista de método que será analisada
	 * @return número que será usado na Hash da função.
	 */
	private static int extractJavascriptHash( final Map<String, FlowMethod> methods ) {
		StringBuilder source = new StringBuilder();
	
		if ( methods != null && !methods.isEmpty() ) 
			for ( FlowMethod source_fun : methods.values() ) 
				source.append( source_fun.getJavascriptSource() );
			
		int l = Math.abs( source.toString().hashCode() );
		return l;
	}

	/**
	 * Obtém o valor que está sendo usado como hash no commentário do arquivo
	 * @return Valor da Hash do arquivo.
	 */
	protected int getHashInFileComment() {
		return Functions.getHashInFileComment( fileToGenerate );
	}
	
	/**
	 * Trata o código fonte da função de acordo com a plataforma.
	 * @param method método que contém o código fonte.
	 * @param source Código fonte.
	 * @throws Exception caso não consiga gerar a função de encapsulamento.
	 */
	private void handleSource(FlowMethod method, String source) throws Exception {
		if ( source == null || source.trim().length() == 0 )
			return;
		
		if ( Functions.isDotNetSource( source ) ) {
			if ( Functions.isDotNetPlatform() ) {
				method.setDotNetFunction( true );
				source = source.replaceFirst( Decoder.decode( "" ), "" ).trim();
				method.setJavaSource( createJavaWrapperFunction( source ) );
				
				Pattern WRAPPER_DOTNET_METHOD_PATTERN = Pattern.compile( Decoder.decode( "" ));
				Matcher matcher = WRAPPER_DOTNET_METHOD_PATTERN.matcher( source );
					
				StringBuffer source_temp = new StringBuffer();
				if ( matcher.find() ) {
					String returnType = Decoder.decode( "" );
					if ( matcher.group( 1 ).trim().length() > 0 )
						returnType += Decoder.decode( "" );
					
					returnType += Decoder.decode( "" );
					matcher.appendReplacement( source_temp, returnType );
				}
				
				matcher.appendTail( source_temp );
				method.setDotNetSource( source_temp.toString() );
			}
		} else 
			method.setJavaSource( source );
	}
	
	/**
	 * Cria o código fonte em Javascript.
	 * @param methods lista de métodos
	 * @param hash Número que será usado como base na hash.
	 * @return Código Javascript
	 */
	public String getJavascriptSource( final Map<String, FlowMethod> methods, final int hash ) {
		StringBuilder sb = new StringBuilder();
		sb.append( Decoder.decode( "" ) ).append( "\n" );
		sb.append( Decoder.decode( "" ) ).append( "\n" );
		sb.append( Decoder.decode( "" ) ).append( Decoder.decode( "" ) ).append( hash ).append( "\n" );
		sb.append( Decoder.decode( "" ) ).append( "\n" );
		
		for ( FlowMethod fm: methods.values() ) {
			String sourceJavascript = fm.getJavascriptSource();
			String sourceDescription = fm.getDescription();
			if ( sourceJavascript != null && sourceJavascript.trim().length() > 0 ){
				sb.append( "\n" );
				insertJavascriptComment( sb, sourceDescription );
				sb.append( sourceJavascript.trim() );
				sb.append( "\n" );
			}
		}

		sb.append( "\n" ).append( Decoder.decode( "" ));
		return sb.toString();
	}

}
