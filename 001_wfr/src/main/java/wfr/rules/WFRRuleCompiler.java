/*
 * Turns rule definitions held as JDOM XML elements into generated source text and SQL text,
 * overriding parts of WFRRuleCompilerAb. parseFunction, getFunction and parseReference take their
 * own path only when Functions.isDotNetPlatform is true and otherwise hand the call to the
 * superclass. The SQL methods for insert, update, delete, constants and composed restrictions
 * append into a caller-supplied StringBuilder and get operator spellings through getSqlFunctionOp
 * from the operators map. That map is filled once in the constructor. getFunction writes a whole
 * generated class into classContent, filling referenceMethods before the action body is parsed;
 * parseReference reads that map for each reference it writes.
 */
package wfr.rules;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;

public class WFRRuleCompiler extends WFRRuleCompilerAb
{
	/**
	 * Lookup table of SQL operations keyed by upper-case names. getSqlFunctionOp upper-cases every
	 * name it is given, so a key stored in mixed case could never be found. Two kinds of value are
	 * stored, RuleOperator and RuleFunctionOperator, and a second put with the same key replaces
	 * the first.
	 */
	public final Map<String, RuleOperator> operators = new HashMap<String, RuleOperator>();
	
	/**
	 * Stores the system handle and mode flag in inherited fields, then fills the operator table so
	 * it is ready before any SQL is parsed.
	 */
	public WFRRuleCompiler(WFRSystem sys, boolean developmentMode)
	{
	  super();
	  this.sys  = sys;
	  this.developmentMode = developmentMode;
	  // Without this call every getSqlFunctionOp lookup would report
	  // ERROR_SQL_FUNCTION_NOT_IMPLEMENTED.
	  fillOperators();
	}
	
	/**
	 * Writes one function call for a FUNCTION element: a name taken from REALNAME, opening text,
	 * each PARAMS child translated by its kind, a separator chosen by the function type, then
	 * closing text. Nested FUNCTION parameters recurse with isSQLAction false, so only the
	 * outermost call is indented.
	 */
	@Override
	public
	void parseFunction(Element function, String tab, StringBuilder content, boolean isSQLAction) throws Exception
	{
		if( !Functions.isDotNetPlatform() )
			super.parseFunction(function, tab, content, isSQLAction);
		else
		{
			String functionName = function.getAttributeValue( "REALNAME" );
			
			if( "".equals(functionName) )
			{
	            Element hasNext = (Element) XPath.newInstance(a.a("")).selectSingleNode(function);
	            if( hasNext!=null )
	            	functionName = "";
			}
			else if( "".equals(functionName) )
			{
	            Element hasNext = (Element) XPath.newInstance(a.a("")).selectSingleNode(function);
	            if( hasNext!=null )
	            	functionName = "";
			}
			else if( "".equals(functionName) )
			{
	            content.append(tab).append(a.a(""));
	            return;
			}
			else if( "ebfCatch".equals(functionName) )
			{
	            content.append(tab).append(a.a("")).append("\n");
	            Element hasNext = (Element) XPath.newInstance(a.a("")).selectSingleNode(function);
	            // A missing node or whitespace-only text leaves just the first and last lines of
	            // the block.
	            if( hasNext!=null && hasNext.getTextTrim().length()>0 )
	            {
	            	String typeException = hasNext.getTextTrim();
	            	
	                content.append(tab)
	            		   .append("  ").append(a.a("")).append("\n");
	                content.append(tab)
	            		   .append("  ")
	            		   .append(a.a("")).append("\n");
	                content.append(tab)
         		   		   .append("  ")
         		   		   .append(a.a("")).append("\n");
	                content.append(tab)
	            		   .append("  ")
	            		   .append(a.a("")).append("\n");
	                content.append(tab)
	            		   .append("  ")
	            		   .append(a.a("")).append("\n");
	                // The exception type passes through textToString before it is embedded between
	                // the surrounding pieces.
	                content.append(tab).append("  ").append(a.a("")).append(textToString(typeException)).append(a.a("")).append("\n");
	            } 
	            content.append(tab).append(a.a("")).append("\n");
	            return;
	        }

			// The eight operator names match case-insensitively. For example, "oprAnd" sets
			// sqlAnd, and therefore isOperator.
			boolean sqlAnd = functionName.equalsIgnoreCase("OPRAND");
	        boolean sqlOr = functionName.equalsIgnoreCase("OPROR");
	        boolean sqlXOr = functionName.equalsIgnoreCase("OPRXOR");
	        boolean sqlAndBit = functionName.equalsIgnoreCase("OPRANDBIT");
	        boolean sqlOrBit = functionName.equalsIgnoreCase("OPRORBIT");
	        boolean sqlShiftLeft = functionName.equalsIgnoreCase("OPRSHIFTLEFT");
	        boolean sqlShiftRight = functionName.equalsIgnoreCase("OPRSHIFTRIGHT");
	        boolean sqlUnShiftRight = functionName.equalsIgnoreCase("OPRUNSIGNEDSHIFTRIGHT");
	        boolean isOperator = sqlAnd || sqlOr || sqlXOr || sqlAndBit || sqlOrBit || sqlShiftLeft || sqlShiftRight || sqlUnShiftRight;
	        // For OPRIF the function name is never written, so the expression starts with the
	        // opening text alone.
	        boolean isIf = functionName.equalsIgnoreCase("OPRIF");

			// Only the top-level call adds indentation. Recursive calls pass false, so nested
			// calls stay on the same line as their parent.
			if( isSQLAction )
			{
				content.append(tab);
			}
			// For operators the function name is replaced, so the operator form is written in
			// place of the REALNAME value.
			if( isOperator )
	        {
					functionName = a.a("");
	        }
	        if( !isIf )
	        {
	        	content.append(functionName);
	        }
		    content.append(a.a(""));

			// A missing PARAMS child, or one with no children, closes the call at once and writes
			// no parameters.
			Element list = function.getChild( "PARAMS" );
			if( list==null )
			{
				content.append(a.a(""));
	   			return;
			}
			
			List paramList = list.getChildren();
			if( paramList==null || paramList.isEmpty() )
			{
				content.append(a.a(""));
				return;
			}
			
			// Marks the first parameter. For OPRIF the separator after it differs from the
			// separator after later ones. Example: OPRIF(cond, a, b) gets appendBooleanExpression
			// plus one piece after cond, another piece after a, and nothing after b because no
			// parameter follows it.
			boolean is1stPar = true;
			for( Iterator i = paramList.iterator(); i.hasNext(); )
			{
				Element param = (Element) i.next();
				// A null element or unnamed parameter is reported through gerarMensagemErro
				// against the enclosing function, not against the parameter.
				if( param==null 
				 || param.getName()==null )
				{
					gerarMensagemErro( function, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND );
				}
				else
				{
					String parName = param.getName();
					if( "VARIABLE".equals( parName ) )
					{
						parseVariable(param, tab, content);
					}
					else if( "CONSTANT".equals( parName ) )
					{
						parseConstant(param, tab, content);
					}
					else if( "FUNCTION".equals( parName ) )
					{
						// Nested functions are parsed with isSQLAction false, so they get no
						// leading tab.
						parseFunction( param, tab, content, false );
					}
					else if( "CALLRULE".equals( parName ) )
					{
						// Rule calls are written inline into the same buffer with fixed flags and
						// an empty second argument.
						parseCallRule( param, "", true, false, false, content );
					}
					else
					{
						// Child kinds other than VARIABLE, CONSTANT, FUNCTION and CALLRULE are
						// reported as an invalid parameter type.
						gerarMensagemErro( function, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE );
					}

					// Every operand of an operator is followed by appendBooleanExpression output,
					// the last one included, before any separator.
					if( isOperator )
		            {
						content.append(appendBooleanExpression());
		            }
					
					// Separators go only between parameters. Example: OPRAND(x, y) writes x, the
					// boolean text, the AND separator, y, the boolean text.
					if( i.hasNext() )
					{
						if( isIf )
		            	{
							if( is1stPar )
							{
								content.append(appendBooleanExpression() + a.a(""));
							}
							else
							{
								content.append(a.a(""));
							}
		            	}
		            	else if( sqlAnd )
		            	{
		            		content.append(a.a(""));
		            	}
		            	else if( sqlOr )
		            	{
		            		content.append(a.a(""));
		            	}
		            	else if( sqlXOr )
		            	{
		            		content.append(a.a(""));
		            	}
		            	else if( sqlAndBit )
		            	{
		            		content.append(a.a(""));
		            	}
		            	else if( sqlOrBit )
		            	{
		            		content.append(a.a(""));
		            	}
		            	else if( sqlShiftLeft )
		            	{
		            		content.append(a.a(""));
		            	}
		            	else if( sqlShiftRight )
		            	{
		            		content.append(a.a(""));
		            	}
		            	else if( sqlUnShiftRight )
		            	{
		            		content.append(a.a(""));
		            	}
		            	else
		            	{
		            		content.append(a.a(""));
		            	}
					}
				}
				// Cleared after every parameter, invalid ones included, so "first" means first by
				// position and not first valid one.
				is1stPar = false;
			}
			
		      // Closes the call. Operators get one more closing piece, matching their replaced
		      // opening.
		      content.append(a.a(""));
			   if( isOperator )
			   {
		      		content.append(a.a(""));
			   }
		}
	}
	
		/**
		 * Maps the SQL operation names used in rule XML to their operator objects. parseCompose
		 * and getSqlFunctionOp look these up by the TYPE of a comparison, and SQLCONCAT is also
		 * requested directly for the LIKE variants. SQLAND and SOEQUAL carry plain "AND" and "=".
		 */
		protected void fillOperators()
		{
			operators.put( "SQLADD" , new RuleOperator(a.a("")));
			operators.put( "SQLCONCAT" , new RuleOperator(a.a("")));
			operators.put( "SQLAND" , new RuleOperator("AND"));
			operators.put( "" , new RuleFunctionOperator(a.a("")));
			operators.put( "SQLDIVIDE" , new RuleOperator(a.a("")));
			operators.put( "SQLMULTIPLY" , new RuleOperator(a.a("")));
			operators.put( "" , new RuleFunctionOperator("NOT"));
			operators.put( "SQLOR" , new RuleOperator(a.a("")));
			operators.put( "SQLSUBTRACT" , new RuleOperator(a.a("")));
			operators.put( "SQLSUM" , new RuleFunctionOperator(a.a("")));
			operators.put( "SOEQUAL" , new RuleOperator("="));
			operators.put( "SONOTEQUAL" , new RuleOperator(a.a("")));
			operators.put( "SOLESSTHAN" , new RuleOperator(a.a("")));
			operators.put( "SOLESSTHANOREQUALTO" , new RuleOperator(a.a("")));
			operators.put( "SOGREATERTHAN" , new RuleOperator(a.a("")));
			operators.put( "SOGREATERTHANOREQUALTO" , new RuleOperator(a.a("")));
			operators.put( "SOBETWEEN" , new RuleOperator(a.a("")));
			operators.put( "SOINLIST" , new RuleFunctionOperator(a.a("")));
			operators.put( "SOISNULL" , new RuleOperator(a.a("")));
		}
		
		/**
		 * Builds an insert for the table named by the TABLE child's text. It writes the column
		 * list from the NAME attributes of the SQLFIELD children, then the values from
		 * parseSQLElement in the same order, so columns and values line up by position. A TABLE
		 * child is required, because getChild returns null when it is absent.
		 */
		@Override
        protected void parseSQLInsert(Element s, List<String>parametros, String alias, StringBuilder content) throws Exception
		{
		    String tabela = s.getChild( "TABLE" ).getValue(); 
		    content.append(a.a("") ).append( tabela ).append( a.a("") );
				
			List lCampos = s.getChildren( "SQLFIELD" );
		    // With no SQLFIELD children only the table and the final piece are written, with no
		    // column or value lists.
		    if( lCampos!=null && !lCampos.isEmpty() )
		    {
		    	for
		    		( Iterator iCampo = lCampos.iterator();
		    		  iCampo.hasNext(); )
		    	{
		    		Element eCampo = (Element) iCampo.next();
	    			content.append(eCampo.getAttributeValue("NAME"));
	    			// The separator is written only when another field follows, so neither list
	    			// ends with one.
	    			if( iCampo.hasNext() )
	    				content.append(a.a(""));
		    	}
		    	content.append(a.a(""));
		    	// The second pass walks the same list again, so value N always belongs to column
		    	// N.
		    	for
		    		( Iterator iCampo = lCampos.iterator();
		    		  iCampo.hasNext(); )
		    	{
		    		Element eCampo = (Element) iCampo.next();
		    		parseSQLElement(eCampo, parametros, alias, null, content);
	    			if( iCampo.hasNext() )
	    				content.append(a.a(""));
		    	}
		    	content.append(a.a(""));
		    }
			content.append(a.a(""));
		}
		
		/**
		 * Builds a delete for the TABLE child's table, with an optional restriction clause when a
		 * RESTRICTIONS child exists.
		 */
		@Override
        protected void parseSQLDelete(Element s, List<String>parametros, String alias, StringBuilder content) throws Exception
		{
		    String tabela = s.getChild( "TABLE" ).getValue(); 
		    content.append(a.a("")).append(tabela);
		    
			Element eRestricoes = s.getChild( "RESTRICTIONS" );
			if( eRestricoes != null )
			{
				content.append(a.a(""));
	        	// A null operator means parseCompose writes no joining operator between the
	        	// top-level children. Nested COMPOSE children pass their own TYPE as the operator.
	        	parseCompose
	        	  (	eRestricoes, parametros, alias, null, content );
			}
			content.append(a.a(""));
		}
		
	    /**
	     * Off .NET this defers to the superclass. Otherwise it writes the generated class into
	     * classContent in this order: reference scan, declarations, header, variable and input
	     * mappings, variable initialisation, action body, one method per referenced component. It
	     * then stores the text with rule.setFunction. classContent is appended to and not cleared
	     * here, so anything it already holds ends up ahead of the class.
	     */
	    @Override
		public void getFunction(Rule rule, String name, String retorno) throws Exception
		{
			if(!Functions.isDotNetPlatform())
			{
				super.getFunction(rule,name,retorno);
			}
			else
			{
				// Stored before any parsing so the helpers called below can read the current rule.
				this.rule = rule;
				
	   	   		Element root = rule.getRoot();
	   	   		
	   	   		// The rule root must have an ACTION child. Each matching descendant becomes an
	   	   		// entry keyed by its trimmed COMPONENTNAME.
	   	   		for( Iterator component = root.getChild("ACTION").getDescendants(REFERENCE_FILTER);
	   	   			 component.hasNext();
	   	   		   )
	   	   		{
	   	   			
	   	   			Element eComponent = (Element) component.next(); 

	   	   			String componentName = eComponent.getAttributeValue("COMPONENTNAME");
	   	   			// Elements without COMPONENTNAME are skipped and get no method.
	   	   			if( componentName == null )
	   	   				continue;

	   	   			// The flag is true only when the element lies under a loop and
	   	   			// isReturnLastReferenceElement is false for it. When a name repeats, the last
	   	   			// occurrence's flag is the one kept.
	   	   			referenceMethods.put
		   	   			(componentName.trim(),
		   					descendantFromLoop(eComponent) &&
		   					!isReturnLastReferenceElement(root,componentName));
	   	   		}

	   	   		// Declarations are gathered here first and spliced into classContent after the
	   	   		// header lines.
	   	   		StringBuilder classDecl = new StringBuilder();

				Element retornoRegra = root.getChild("DECLARERETURN");
				// When DECLARERETURN is present it must carry a TYPE attribute, since trim is
				// called on it. A blank type writes no declaration.
				if( retornoRegra != null && retornoRegra.getAttributeValue("TYPE").trim().length()>0 )
				{
					appendTab(2,classDecl);
					classDecl.append(a.a(""))
						  	 .append(retornoRegra.getAttributeValue("TYPE"))
						  	 .append(a.a(""));
					appendNewLine(1,classDecl);
				}

				List eParams = root.getChildren("PARAM");
				for( int i=0; i<eParams.size(); i++ )
				{
					Element v = (Element) eParams.get(i);

					// Each PARAM's text is registered as an input tied to a slot built from its
					// position. Example: the third PARAM gets index 2.
					putInput(v.getValue(),a.a("")+i+"]");
	
					appendTab(2,classDecl);
					classDecl.append(a.a(""))
						  	 .append(v.getAttributeValue("TYPE"))
						  	 .append(a.a(""));
					appendNewLine(classDecl);
				}

				List eVariaveis = root.getChildren("VAR");
				classContent.append(a.a(""));
				appendNewLine(classContent);
				classContent.append(a.a(""));
				appendNewLine(classContent);
				
				classContent.append(a.a(""));
				appendNewLine(classContent);
				classContent.append(a.a(""));
				appendNewLine(classContent);

				classContent.append(a.a(""));
				appendNewLine(2,classContent);
				classContent.append(a.a(""));
				appendNewLine(2,classContent);
				classContent.append(a.a(""));
				appendNewLine(classContent);
				classContent.append(a.a(""));
				appendNewLine(2,classContent);
				// The rule description is written as a comment above the generated class.
				insertComment(classContent,rule.getDescricao(),"");
				classContent.append(a.a("")).append(name).append(a.a(""));
				appendNewLine(2,classContent);
				classContent.append(a.a(""));
	   	   		classContent.append(rule.getNome());
	   	   		classContent.append(a.a(""));
	   	   		classContent.append(name);
	   	   		classContent.append(a.a(""));
	   	   		classContent.append(retorno);
	   	   		classContent.append(a.a(""));
				appendNewLine(2,classContent);
				appendTab(classContent);
				classContent.append(a.a(""));
				classContent.append(rule.getNome());
				classContent.append(a.a(""));
				appendNewLine(classContent);
				appendTab(2,classContent);
		   	   	classContent.append(a.a(""));
				appendNewLine(classContent);
				appendTab(classContent);
				classContent.append(a.a(""));
				appendNewLine(2,classContent);
				appendTab(classContent);
				classContent.append(a.a(""));
				classContent.append(rule.getNome()); 
				classContent.append(a.a(""));
				classContent.append(a.a(""));
				classContent.append(a.a(""));
	            appendNewLine(classContent);
				appendTab(2,classContent);
				classContent.append(a.a(""));
				appendNewLine(classContent);
				appendTab(classContent);
				classContent.append(a.a(""));
				appendNewLine(2,classContent);
				appendTab(classContent);
				classContent.append(a.a(""));
				appendNewLine(classContent);
	            appendTab(classContent); 
	            // The text of this line comes from the resource bundle, not from the rule.
	            classContent.append(a.a("")).append(getResources().getString(ExceptionMessage.INFO_DEFINE_RULENAME_VARS_PARAMS));
	            appendNewLine(classContent);
	            appendTab(classContent); 
				classContent.append(a.a(""));
				appendNewLine(classContent);
				appendTab(classContent);
				classContent.append(a.a(""));
				appendNewLine(classContent);
				// The return and parameter declarations gathered earlier are inserted at this
				// point.
				classContent.append(classDecl);
				appendTab(2,classContent);
				// getArray receives the VAR and PARAM lists, so both embedded arrays follow
				// document order.
				classContent.append(a.a("")+getArray(eVariaveis)+a.a(""));
				appendNewLine(classContent);
				appendTab(2,classContent);
				classContent.append(a.a("")+getArray(eParams)+a.a(""));
				appendNewLine(classContent);
				appendTab(2,classContent);
				// The original rule name is escaped with Functions.stringToJava before it is
				// embedded.
				classContent.append(a.a("")+Functions.stringToJava(rule.getNomeOriginal())+a.a(""));
				appendNewLine(classContent);
				appendTab(classContent);
				classContent.append(a.a(""));
				appendNewLine(2,classContent);

				appendTab(classContent);
				classContent.append(a.a(""));
				appendNewLine(classContent);
				// The variable mapping comment is written only when the rule declares variables,
				// one line per VAR giving its index and name.
				if( eVariaveis.size() > 0 )
				{
		   	   		appendTab(classContent);
		   	   		classContent.append(a.a("")).append(getResources().getString(ExceptionMessage.INFO_COMPILER_VARIABLES_MAPPING)).append(a.a("")); 
		   	   		appendNewLine(classContent);
					for( int i=0; i<eVariaveis.size(); i++ )
					{
						Element v = (Element) eVariaveis.get(i);
						
						appendTab(classContent);
						classContent.append(a.a("")).append(a.a("")).append(i).append(a.a("")).append(v.getValue());
						appendNewLine(classContent);
					}

				}

				appendTab(classContent);
				classContent.append(a.a(""));
				appendNewLine(classContent);
				// One line per PARAM pairs its name with the same slot expression registered
				// through putInput.
				if( eParams.size() > 0 )
				{
					for( int i=0; i<eParams.size(); i++ )
					{
						Element v = (Element) eParams.get(i);
						
						appendTab(classContent);
						classContent 
							.append(a.a(""))
							.append(v.getValue())
							.append(a.a(""));
						classContent.append(getResources().getString(ExceptionMessage.INFO_COMPILER_INPUT_EQUAL,a.a("")+i+"]"));
						appendNewLine(classContent);
					}

				}

				// HEADER is optional. AUTHOR and DATE are each written only when their trimmed
				// text is non-empty.
				Element header = root.getChild("HEADER");
				if( header != null )
				{
		   	     	Element eAuthor = header.getChild("AUTHOR");
		   	    	if( eAuthor != null )
	   	    	{
		   	    		String sAuthor = eAuthor.getValue() ;
		   	    		if(sAuthor  != null && sAuthor.trim().length()>0 )
			   	    	{
			   	    		appendTab(classContent);
			   	    		classContent.append(a.a("")).append(sAuthor.trim()); 
			   	    		appendNewLine(classContent);
			   	    	}
	   	    	}
	   	     		
		   	    Element eData = header.getChild("DATE");
		   	    if( eData != null )
	   	    	{
		   	    	String sData = eData.getValue();
		   	    	if( sData != null && sData.trim().length()>0 )
			   	    {
			   	    	appendTab(classContent);
			   	    	classContent.append(a.a("")).append(sData.trim());
			   	    	appendNewLine(classContent);
			   	    }
	   	    	}
				}


	   	        appendTab(classContent); 
	            classContent.append(a.a(""));
				appendNewLine(classContent);
				appendTab(classContent); 
	            classContent.append(a.a(""));
				appendNewLine(classContent);
				// Profile start and end are both controlled by isProfileMode, so they always
				// appear in pairs around the body.
				if( rule.isProfileMode() )
				{
	   	        	parseProfileFlowStart( tab(2),classContent );
				}
				appendTab(2,classContent); 
				classContent.append(a.a("")); 
				appendNewLine(2,classContent);
				appendTab(2,classContent); 
				// The number of VAR elements is embedded here, matching the slots that the loop
				// below fills.
				classContent.append(a.a("")+eVariaveis.size()+a.a(""));
				appendNewLine(2,classContent);
				appendTab(2,classContent); 
				classContent.append(a.a(""));
				appendNewLine(classContent);
	   	        appendTab(2,classContent); 
	            classContent.append(a.a(""));
				appendNewLine(classContent);
	       		if( eVariaveis.size() > 0 )
				{
	       			appendNewLine(classContent);

								// For each VAR: the type is normalised with reduceVariable, the
								// name is bound to its slot with putVariable, and an initialiser
								// is chosen by type. Types not matched fall to the last branch.
								// Example: a second VAR of type DATA gets slot 1 and the date
								// initialiser.
								for( int i=0; i<eVariaveis.size(); i++ )
								{
									Element v = ( Element ) eVariaveis.get( i );
									String tipo = RulesFunctions.reduceVariable(v.getAttributeValue("TYPE"), true);
									String varNumStr = a.a("")+i+"]";
									putVariable(v.getValue(), varNumStr);
									appendTab(2,classContent);
					
									if( "INTEIRO".equals(tipo) )
									{
										classContent.append(varNumStr ).append(a.a(""));
									}
									else if( "FRACIONADO".equals(tipo) || "NUMERO".equals(tipo) )
									{
										classContent.append(varNumStr ).append(a.a("")); 
									}
									else if( "DATA".equals(tipo) )
									{
										classContent.append(varNumStr ).append(a.a(""));
									}
									else if( "HORA".equals(tipo) )
									{
										classContent.append(varNumStr ).append(a.a(""));
									}
									else if( "LOGICO".equals(tipo) )
									{
										classContent.append(varNumStr ).append(a.a("")); 
									}
									else if( "LETRAS".equals(tipo)||"CAMPO".equals(tipo)||"COMPONENTE".equals(tipo)||"".equals(tipo) )
									{
										classContent.append(varNumStr ).append(a.a("")); 
									}
									else if( "FORMULARIO".equals(tipo)||"".equals(tipo) )
									{
										classContent.append(varNumStr ).append(a.a("")); 
									}
									else if( "TABELA".equals(tipo) )
									{
										classContent.append(varNumStr ).append(a.a("")); 
									}
									else
									{
									classContent.append(varNumStr).append(a.a("")); 
									}
									classContent.append(a.a("")); 
									// A newline goes between initialisers only. The newline after
									// the loop ends the last one.
									if (i < eVariaveis.size() - 1)
												{
	                  					appendNewLine(classContent);
												}
								}
							}
							appendNewLine(classContent);
				// Debug mode adds a commented line before the action body.
				if( rule.isDebugMode() )
				{
					insertComment(classContent,a.a(""),tab(2));
					appendTab(2,classContent);
					classContent.append(a.a(""));
							appendNewLine(2,classContent);
				}


				// The body is parsed only after the variables and inputs are registered and
				// referenceMethods is filled.
				parseAction(root.getChild("ACTION"), tab(2),null);
				appendNewLine(classContent);
				if( rule.isProfileMode() )
				{
					parseProfileFlowEnd( tab(2),classContent );
				}
			   	appendTab(classContent);
				classContent.append(a.a(""));
				appendNewLine(2,classContent);
	  	   		
	  	   		String m;
	  	   		// One method is written for each component recorded during the reference scan. Its
	  	   		// body comes from parseMethod.
	  	   		for( Iterator iMethodName = referenceMethods.keySet().iterator();
	  	   			 iMethodName.hasNext();
	  	   		   )
	  	   		{
	  	   			String componentName = (String) iMethodName.next();
	  	   			
	  	   			appendTab(classContent);
	  	   			classContent.append(a.a("")).append(componentName).append(a.a(""));
	  	   			appendNewLine(classContent);

	  	   			m = parseMethod(root,componentName,tab(2));
	  	   			
	  	   			classContent.append(m);
  	   			
	  	   			// Components flagged during the scan get one more line after the method body.
	  	   			if( referenceMethods.get(componentName) )
	  	   			{
	  	   				appendNewLine(classContent);
	  	   				appendTab(2,classContent);
	  	   		   		classContent.append(a.a(""));
	  	   		   		appendNewLine(classContent);
	  	   		   	}
	  	   			
	  	   			appendTab(classContent);
					classContent.append(a.a(""));
					appendNewLine(2,classContent);
	  	   		}
				
	   			classContent.append(a.a(""));
	   			classContent.append(a.a(""));
				// The finished class text is stored on the rule; this method returns nothing.
				rule.setFunction( classContent.toString() );
			}
		 }
	    
		/**
		 * Writes a constant as SQL text. The NULL attribute, read with Boolean.valueOf, writes
		 * NULL whatever the type. Otherwise the reduced TYPE chooses the form, and types matched
		 * by no branch write nothing.
		 */
		@Override
		protected void parseSQLConstant( 
		        Element constant,
		        String paramTypes,
		        String alias,
		        StringBuilder content
		        ) throws Exception
		 {
		    if( Boolean.valueOf(constant.getAttributeValue("NULL")).booleanValue() )
		         content.append("NULL");
		    else
		    {
		      String type = RulesFunctions.reduceVariable( constant.getAttributeValue("TYPE"), true );
		      String valor = constant.getValue();
		      // Numeric values are written exactly as stored, with no quoting or checking.
		      if( "INTEIRO".equals(type)||"FRACIONADO".equals(type)||"NUMERO".equals(type) )
		      {
		    	  content.append(valor);
		      }
		      else if( "DATA".equals(type)||"HORA".equals(type) )
		      {
		           // DATA and HORA values are written between a pair of surrounding pieces.
		           content.append(a.a("")).append(valor).append(a.a(""));
		      }
		      else if( "LOGICO".equals(type) )
		      {
		           // Parsed the way Boolean parses text, so "TRUE" in any case gives 1 and any
		           // other text, "yes" included, gives 0.
		           boolean data = new Boolean(valor).booleanValue();
		           content.append(data ? "1":"0");
		      }
		      else if( "LETRAS".equals(type)||"CAMPO".equals(type)||"COMPONENTE".equals(type) )
		      {
		          content.append(a.a(""));
		          // LIKE variants add a piece before the value for SOLIKE and SOLIKEEND, and after
		          // it for SOLIKE and SOLIKESTARTING. Plain comparisons add neither.
		          if( "SOLIKE".equals(paramTypes) || "SOLIKEEND".equals(paramTypes) )
		        	  content.append(a.a(""));
		          content.append(valor);
		          if( "SOLIKE".equals(paramTypes) || "SOLIKESTARTING".equals(paramTypes) )
		        	  content.append(a.a(""));
		          content.append(a.a("")); 
		      }
		    }
		 }
	    
		/**
		 * On .NET this writes a reference to a component on its own line. Components flagged true
		 * in referenceMethods get a multi-line block, and others a single line. The component must
		 * already be in referenceMethods, because get returns null for an unknown key and the flag
		 * is unboxed.
		 */
		@Override
		public void parseReference( Element reference, String tab, StringBuilder content ) throws Exception
		{
			if(Functions.isDotNetPlatform())
			{
				String componentName = reference.getAttributeValue("COMPONENTNAME");
				
				appendNewLine(content);
				content.append(tab);
				if( referenceMethods.get(componentName) )
				{
					content.append(a.a(""))
							.append(componentName)
							.append(a.a(""));
					
					content.append(a.a(""))
							.append(componentName)
							.append(a.a(""));
					appendNewLine(content);
					content.append(tab);
					content.append(a.a(""))
							.append(componentName)
							.append(a.a(""))
							.append(a.a("")).append(InvalidVariant.class.getSimpleName()).append(a.a(""));
					appendNewLine(content);
					content.append(tab).append("  ");
					content.append(a.a(""))
							.append(componentName)
							.append(a.a(""))
							.append(a.a(""));

					appendNewLine(content);
					content.append(tab)
							.append(a.a(""));

				}
				else
				{
					content.append(a.a(""))
							.append(componentName)
							.append(a.a(""));
				}
				appendNewLine(content);
			}
			else
			{
				super.parseReference(reference, tab, content);
			}
		}

     	/**
     	 * Builds an update for the TABLE child's table. Each SQLFIELD writes its NAME, a piece,
     	 * and its value from parseSQLElement, with separators only between fields. An optional
     	 * RESTRICTIONS clause follows, parsed with no top-level joining operator.
     	 */
     	@Override
		protected void parseSQLUpdate(Element s, List<String>parametros, String alias, StringBuilder content) throws Exception
		{
			 String tabela = s.getChild( "TABLE" ).getValue(); 
			 content.append(a.a("")).append(tabela).append(a.a(""));
		
		 	 List lCampos = s.getChildren( "SQLFIELD" );
			 if( lCampos!=null && !lCampos.isEmpty() )
			 {
			 		for
			 			( Iterator iCampo = lCampos.iterator();
			 			  iCampo.hasNext(); )
			 		{
			 			Element eCampo = (Element) iCampo.next();
			 			content.append(eCampo.getAttributeValue("NAME")).append(a.a(""));
			 			parseSQLElement(eCampo, parametros, alias, null, content);
				 		if( iCampo.hasNext() )
				 			content.append(a.a(""));
			 		}
			 }
		 			 
			 Element tRestrictions = s.getChild( "RESTRICTIONS" );
			 if( tRestrictions != null )
			 {
				content.append(a.a(""));
				parseCompose(tRestrictions, parametros, alias, null, content);
			 }
			 content.append(a.a(""));
     	}
	    
		/**
		 * Upper-cases the name before the lookup. Example: "soEqual" becomes "SOEQUAL" and returns
		 * the "=" operator. An unknown or null name is reported as an unimplemented SQL function.
		 */
		@Override
		public RuleOperator getSqlFunctionOp( Element e, String name ) throws Exception 
		{
			if( name == null || !operators.containsKey(name.toUpperCase()) )
			{
				gerarMensagemErro( e, ExceptionMessage.ERROR_SQL_FUNCTION_NOT_IMPLEMENTED );
			}

			return operators.get(name.toUpperCase());
		}
		
	    /**
	     * Writes a restriction tree. COMPARE children become comparisons and COMPOSE children
	     * become parenthesised groups parsed recursively. The operator argument is written between
	     * siblings only when it is non-null and another child follows.
	     */
	    @Override
	    protected void parseCompose
               ( Element compose,
                 List<String> parametros,
                 String alias,
                 String operator,
                 StringBuilder content
               ) throws Exception
         {
               {


                 Iterator all = compose.getChildren().iterator();
                 while( all.hasNext() )
                 {
                       Element self = (Element) all.next();
                       String field = self.getName();
                       String type = RulesFunctions.reduceVariable( self.getAttributeValue("TYPE"),
                                                            true );

                       if( "COMPARE".equals(field) )
                       {
                           List fds = self.getChildren( "SQLFIELD" );
                           // Exactly two SQLFIELD children compare one field with another. Any
                           // other count takes the branch below, which compares the first SQLFIELD
                           // with a value. At least one SQLFIELD is required there, because
                           // getChild returns null when none exists.
                           if( !fds.isEmpty() && fds.size()==2 )
                           {
                        	   Iterator i = fds.iterator();
                        	   Element child = (Element) i.next();
                        	   Element child2= (Element) i.next();
                        	   content.append(child.getAttributeValue("NAME"));
                        	   // For SOLIKE and SOLIKEEND the concatenation operator comes after
                        	   // the comparison piece. The right side is then closed with
                        	   // concatenation for SOLIKE and SOLIKESTARTING, or with a fixed
                        	   // piece for SOLIKEEND.
                        	   if( "SOLIKEEND".equals(type) || "SOLIKE".equals(type) )
                        	   {
                        		   content.append(a.a("")).append(getSqlFunctionOp(compose, "SQLCONCAT")).append(a.a(""));
                        	   }
                        	   else if( "SOLIKESTARTING".equals(type) )
                        	   {
                        		   content.append(a.a(""));
                        	   }
                        	   else
                        	   {
                        		   // Other comparisons take their operator from the table by the
                        		   // reduced TYPE, so a type missing from operators is reported
                        		   // here.
                        		   content.append(a.a("")).append(getSqlFunctionOp(compose, type)).append(a.a(""));
                        	   }
                        	   content.append(child2.getAttributeValue("NAME"));
                        	   if( "SOLIKEEND".equals(type) )
                        	   {
                        		   content.append(a.a(""));
                        	   }
                        	   else if( "SOLIKE".equals(type) || "SOLIKESTARTING".equals(type) )
                        	   {
                        		   content.append(a.a("")).append(getSqlFunctionOp(compose, "SQLCONCAT")).append(a.a(""));
                        	   }                           
                           }
                           else
                           {
                        	   Element child = self.getChild( "SQLFIELD" );
                        	   content.append(child.getAttributeValue("NAME"));
                        	   if( "SOLIKEEND".equals(type) || "SOLIKE".equals(type) )
                        	   {
                        	   	   content.append(a.a("")).append(getSqlFunctionOp(compose, "SQLCONCAT")).append(a.a(""));
                        	   }
                        	   else if( "SOLIKESTARTING".equals(type) )
                        	   {
                        		   content.append(a.a(""));
                        	   }
                        	   else
                        	   {
                        		   content.append(a.a("")).append(getSqlFunctionOp(compose, type)).append(a.a(""));
                        	   }
                        	   
                               // SOISNULL has no right side, so no value is parsed after its
                               // operator.
                               if( !"SOISNULL".equals(type) )
                               {
	                        	   // The comparison type is passed to parseSQLElement, which can
	                        	   // then shape the value for the LIKE variants.
	                        	   parseSQLElement( self, parametros, alias, type, content, true );

                            	   if( "SOLIKEEND".equals(type) )
                            	   {
                            		   content.append(a.a(""));
                            	   }
                            	   else if( "SOLIKE".equals(type) || "SOLIKESTARTING".equals(type) )
                            	   {
                            		   content.append(a.a("")).append(getSqlFunctionOp(compose, "SQLCONCAT")).append(a.a(""));
                            	   }
                       	   }
                           }
                           if( all.hasNext() && operator != null )
                        	   content.append(a.a("")).append(operator).append(a.a(""));
                       }

                       else if( "COMPOSE".equals(field) )
                       {
                           // The reduced TYPE decides whether to negate the group. The raw TYPE
                           // attribute becomes the operator that joins the group's children.
                           if( type != null && "NOT".equals(type) )
                           {
                        	   content.append(a.a(""));
                           }
                           String oper = self.getAttributeValue("TYPE");
                           content.append(a.a(""));
                           // The recursion writes the nested children inside the parentheses
                           // written just before and after this call.
                           parseCompose( self, parametros, alias, oper, content );
                           content.append(a.a(""));
                           if( all.hasNext() && operator != null )
                        	   content.append(a.a("")).append(operator).append(a.a(""));
                       }
                 }
           }
         }
        

}
