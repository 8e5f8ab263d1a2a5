/*
 * Translates a rule stored as a JDOM element tree into generated program text, collects it in
 * classContent and finally hands it to Rule.setFunction. getFunction drives the run: it records
 * which components are reached through REFERENCE elements, binds every PARAM and VAR name to a
 * positional marker in the input and variable maps, writes the preamble and declarations, then
 * lets parseAction walk the ACTION children. parseAction sends each statement element to
 * parseExpression, parseDecision, parseLoop, parseActivity, parseCallRule, parseReturn or
 * parseRemark. Those recurse into parseFunction, parseVariable, parseConstant and the SQL
 * variants, which rely on abstract hooks that subclasses fill in. The name maps, referenceMethods
 * and classContent are instance state filled in that order, so names resolve only after
 * getFunction has populated the maps, and a second getFunction call on the same instance appends
 * to the earlier text.
 */
package wfr.rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.filter.Filter;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRRuleException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Resources;

/**
 * Subclasses supply the SQL-specific translation (insert, update, delete, compose, SQL constants
 * and the operator behind a SQL function). They must also set sys before getFunction, because
 * resource lookups, the JavaScript-rule check in parseCallRule and compileJavaFunction all read
 * it.
 */
public
abstract
class      WFRRuleCompilerAb
implements RulesConstants {

   // variaveis locais

   protected StringBuilder             classContent      = new StringBuilder();
   /**
    * Parameter names, upper-cased and trimmed by putInput, mapped to a marker ending in the
    * parameter's zero-based position and a closing bracket. Wherever both maps are consulted, a
    * hit here wins over the variable map.
    */
   protected Map<String, String>       input             = new TreeMap<String, String>();
   /**
    * Local variable names, keyed the same way as input; filled while getFunction declares the VAR
    * elements, which happens before parseAction runs, so every statement can resolve them.
    */
   protected Map<String, String>       variable          = new TreeMap<String, String>();
   /**
    * Set at the start of getFunction; the parse methods read debug and profile modes and the rule
    * names from it, so calling them before getFunction dereferences null.
    */
   protected Rule                      rule;
   /**
    * Starts null and is never assigned in this class; getResources, parseCallRule and
    * compileJavaFunction all dereference it.
    */
   protected WFRSystem                 sys               = null;
   /**
    * Maps the trimmed name of each component some REFERENCE points at to whether that reference
    * sits inside a WHILE and its target is not followed by a closing RULERETURN. The keys decide
    * which elements become separate generated methods, and because this is a HashMap the methods
    * are emitted in hashing order, not document order.
    */
   protected Map<String, Boolean>      referenceMethods  = Collections.synchronizedMap(new HashMap<String, Boolean>());
   protected boolean                   developmentMode   = false;
   /**
    * Counter behind getParamID; it is incremented before use, so the first id ends in 1.
    */
   protected int                       parameterNum;
   /**
    * Counter behind getActivityID, with the same pre-increment rule.
    */
   protected int                       activityNum;

   // constantes

   protected static final String       EBF_TRY               = "";
   protected static final String       EBF_SQLFIELD_CLOSE_RS = "";
   /**
    * parseFunction writes a dedicated block for a function whose REALNAME equals this value, and
    * parseExpression then leaves out its statement terminator.
    */
   protected static final String       EBF_CATCH             = "ebfCatch";
   protected static final String       EBF_SQLFIELD          = "";
   protected static final String       EBF_SQLEOF_CLOSE_RS   = "";
   protected static final String       EBF_SQLEOF            = "";

   /**
    * Selects REFERENCE elements at any depth when passed to getDescendants, which is how
    * getFunction finds every referenced component under ACTION.
    */
   protected static final Filter       REFERENCE_FILTER      = new Filter () {

      // JDOM filters are Serializable, hence the explicit id.
      private static final long serialVersionUID = -3284148973111107129L;

      // Text, comment and other non-element content are rejected before the cast.
      public boolean matches ( Object obj ) {

         if ( !( obj instanceof Element ) ) {

            return false;
         }

         final Element e = (Element)obj;

         // Only the element name is compared; COMPONENTNAME is read afterwards by the caller.
         return ( e != null && e.getName().equals( "REFERENCE" ) );
      }
   };

   // metodos implementados pelas subclasses

   protected abstract RuleOperator getSqlFunctionOp(Element element,String functionName)
         throws Exception;

   protected abstract void parseCompose(Element element,List<String> params,String indent,String rsw,StringBuilder lead)
         throws Exception;

   /**
    * Subclass hooks chosen by parseSQL from the SQL element's TYPE. Each gets a fresh empty list
    * and must add the bind markers to it in statement order, because parseSQL passes that list
    * straight to setSQLParameters after the hook returns.
    */
   protected abstract void parseSQLInsert(Element element,List<String> params,String indent,StringBuilder lead)
         throws Exception;

   protected abstract void parseSQLUpdate(Element element,List<String> params,String indent,StringBuilder lead)
         throws Exception;

   protected abstract void parseSQLDelete(Element element,List<String> params,String indent,StringBuilder lead)
         throws Exception;

   /*****************************************************************************************************************
    Inicializacao da Regra.
    @param Rule rule Regra
    @param String modifiers Modificadores
    @param String params Parametros
    *****************************************************************************************************************/

   public
   void getFunction ( final Rule   rule,
                      final String modifiers,
                      final String params ) throws Exception {

      // Stored first: every later step, down to error reporting in gerarMensagemErro, reads names
      // and debug or profile flags from rule.
      this.rule = rule;

      // no raiz da regra

      final Element            root       = rule.getRoot();
      // Iterator over every REFERENCE element anywhere under ACTION; the root must have an ACTION
      // child or this line fails with a NullPointerException.
      final Iterator           references = root.getChild( "ACTION" ).getDescendants( REFERENCE_FILTER );
      final Element            hdrReturn;
      // Collects the return-type and parameter declaration lines; it is spliced into classContent
      // only after the method preamble has been written.
      final StringBuilder      declaration = new StringBuilder();
      final List<Element>      lParams;
      final List<Element>      lVars;
      final Element            hdr;

      Element e = null;

      // alocacao das referencias

      while ( references.hasNext() ) {

         e = (Element)references.next();

         final String name = e.getAttributeValue( "COMPONENTNAME" );

         if ( name != null ) {

            // referencia dentro de um laco que nao termina com retorno

            final boolean usesLoop = descendantFromLoop( e ) && !isReturnLastReferenceElement( root, name );

            // Keys are trimmed, and a component referenced several times keeps the flag computed
            // for its last REFERENCE. Example: a REFERENCE inside a WHILE whose target's parent
            // does not end in RULERETURN stores true.
            this.referenceMethods.put( name.trim(), usesLoop );
         }
      }

      // A return type is declared only when DECLARERETURN exists with a non-blank TYPE; once the
      // element exists, its TYPE attribute must be present, since the value is trimmed without a
      // null check.
      if (( hdrReturn = root.getChild( "DECLARERETURN" )) != null &&
            hdrReturn.getAttributeValue( "TYPE" ).trim().length() > 0 ) {

         appendTab( 2, declaration );

         declaration.append( a.a( "" ) ).append( hdrReturn.getAttributeValue( "TYPE" ) ).append( a.a( "" ) );
         appendNewLine( 1, declaration );
      }

      // alocacao dos parametros

      int x = 0;

      // Each PARAM gets its zero-based position as marker index: with PARAM elements cliente and
      // valor, CLIENTE maps to a marker ending in 0] and VALOR to one ending in 1].
      for ( lParams = root.getChildren( "PARAM" ), x = 0; x < lParams.size(); x++ ) {

         e = lParams.get( x );

         // putInput upper-cases and trims the PARAM text, so later uses of the name match
         // regardless of case or surrounding spaces; a repeated name keeps the later position.
         putInput( e.getValue(), a.a( "" ) + (x) + "]" );

         appendTab( 2, declaration );

         declaration.append( a.a( "" ) ).append( e.getAttributeValue( "TYPE" ) ).append( a.a( "" ) );
         appendNewLine( declaration );
      }

      // variaveis

      lVars = root.getChildren( "VAR" );

      // classe

      classContent.append( a.a( "" ) ).append( modifiers ).append( a.a( "" ) );
      appendNewLine( 2, classContent );
      classContent.append( a.a( "" ) ); appendNewLine( classContent );
      classContent.append( a.a( "" ) ); appendNewLine( classContent );
      classContent.append( a.a( "" ) ); appendNewLine( classContent );
      classContent.append( a.a( "" ) ); appendNewLine( 2, classContent );

      // metodo

      classContent.append( a.a( "" ) ); appendNewLine( 2,classContent );
      classContent.append( a.a( "" ) ); appendNewLine( classContent );
      classContent.append( a.a( "" ) ); appendNewLine( 2, classContent );

      // descricao

      insertComment( classContent, rule.getDescricao(), "" );

      // The rule's generated name appears here together with the modifiers and parameter text
      // received by getFunction; the same name is repeated in several of the following pieces.
      classContent.append( a.a( "" ) ).append( rule.getNome() ).append( a.a( "" ) ).append( modifiers ).append( a.a( "" ) ).append( params ).append( a.a( "" ) );

      appendNewLine( 2, classContent );
      appendTab( classContent );
      classContent.append( a.a( "" ) ).append( rule.getNome() ).append( a.a( "" ) );
      appendNewLine( classContent );
      appendTab( 2, classContent );
      classContent.append( a.a( "" ) );
      appendNewLine( classContent );
      appendTab( classContent );
      classContent.append( a.a( "" ) );
      appendNewLine( 2, classContent );
      appendTab( classContent );
      classContent.append( a.a( "" ) ).append( rule.getNome() );
      classContent.append( a.a( "" ) );
      classContent.append( a.a( "" ) );
      appendNewLine( classContent );
      appendTab( 2, classContent );
      classContent.append( a.a( "" ) );
      appendNewLine( classContent );
      appendTab( 2, classContent );
      classContent.append( a.a( "" ) );
      appendNewLine( classContent );
      appendTab( classContent );
      classContent.append( a.a( "" ) );
      appendNewLine( 2, classContent );

      // variaveis locais e parametros

      appendTab( classContent );
      // Localized text read from the resources of sys, so sys must already be set when getFunction
      // runs.
      classContent.append( a.a( "" ) ).append( getResources().getString( ExceptionMessage.INFO_DEFINE_RULENAME_VARS_PARAMS ) );
      appendNewLine( classContent );
      appendTab( classContent );
      classContent.append( a.a( "" ) );
      appendNewLine( classContent );
      appendTab( classContent );
      classContent.append( a.a( "" ) );
      appendNewLine( classContent );
      // The declaration buffer built from DECLARERETURN and PARAM lands here, after the preamble.
      classContent.append( declaration );
      appendTab( 2, classContent );
      // getArray lists the VAR names and then the PARAM names, each escaped by textToString;
      // positions in these lists match the marker indexes assigned to parameters above and to
      // variables below.
      classContent.append( a.a( "" ) + getArray( lVars ) + a.a( "" ) );
      appendNewLine( classContent );
      appendTab( 2, classContent );
      classContent.append( a.a( "" ) + getArray( lParams ) + a.a( "" ) );
      appendNewLine( classContent );
      appendTab( 2, classContent );

      // The original rule name is escaped by Functions.stringToJava before it is embedded.
      classContent.append( a.a( "" ) + Functions.stringToJava( this.rule.getNomeOriginal() ) + a.a( "" ) );
      appendNewLine( classContent );
      appendTab( classContent );
      classContent.append( a.a( "" ) );
      appendNewLine( 2, classContent );
      appendTab( classContent );
      classContent.append( a.a( "" ) );
      appendNewLine( classContent );

      // mapeamento das variaveis

      if ( lVars.size() > 0 ) {

         // The variable mapping section is written only when at least one VAR exists; each line
         // pairs position x with the variable's name.
         appendTab( classContent );
         classContent.append( a.a( "" ) ).append( getResources().getString( ExceptionMessage.INFO_COMPILER_VARIABLES_MAPPING ) ).append( a.a( "" ) );
         appendNewLine( classContent );

         for ( x = 0; x < lVars.size(); x++ ){

            e = lVars.get( x );

            appendTab( classContent );
            classContent.append( a.a( "" ) ).append( a.a( "" ) ).append( x ).append( a.a( "" ) ).append( e.getValue() );
            appendNewLine( classContent );
         }
      }

      appendTab( classContent );
      classContent.append( a.a( "" ) );
      appendNewLine( classContent );

      // mapeamento dos parametros

      if ( lParams.size() > 0 ) {

         // Each parameter line pairs the name with a resource message formatted around its marker,
         // so position 1 yields a marker ending in 1].
         for ( x = 0; x < lParams.size(); x++ ) {

            e = lParams.get( x );

            appendTab( classContent );
            classContent.append( a.a( "" ) ).append( e.getValue() ).append( a.a( "" ) );
            classContent.append( getResources().getString( ExceptionMessage.INFO_COMPILER_INPUT_EQUAL, a.a( "" ) + (x) + "]" ) );

            appendNewLine( classContent );
         }
      }

      // Cabecalho

      // autor

      if (( hdr = root.getChild( "HEADER" )) != null ) {

         final Element eAuthor;

         String  value;

         // AUTHOR is written only when present with non-blank text, and then trimmed; DATE below
         // follows the same rule, and a missing HEADER skips both.
         if (( eAuthor = hdr.getChild( "AUTHOR" )) != null &&
               ( value = eAuthor.getValue() ) != null &&
               ( value.trim().length() > 0 )){

            appendTab( classContent );
            classContent.append( a.a( "" ) ).append( value.trim() );
            appendNewLine( classContent );
         }

         // data

         final Element eDate;

         if (( eDate = hdr.getChild( "DATE" )) != null &&
               ( value = eDate.getValue() ) != null &&
               ( value.trim().length() > 0 ) ) {

            appendTab( classContent );
            classContent.append( a.a( "" ) ).append( value.trim() );
            appendNewLine( classContent );
         }
      }

      appendTab( classContent );
      classContent.append( a.a( "" ) );
      appendNewLine( classContent );
      appendTab( classContent );
      classContent.append( a.a( "" ) );
      appendNewLine( classContent );

      // perfil do algoritmo

      if ( rule.isProfileMode() ) {

         // The profile start is written before the variable declarations and closed by
         // parseProfileFlowEnd after the action body, so the two calls must stay paired around
         // parseAction.
         parseProfileFlowStart( tab( 2 ), classContent );
      }

      appendTab( 2, classContent );
      classContent.append( a.a( "" ) );
      appendNewLine( 2, classContent );

      appendTab( 2, classContent );
      // The number of VAR elements is embedded here, matching positions 0 to size minus one
      // initialized in the loop below.
      classContent.append( a.a( "" ) + lVars.size() + a.a( "" ) );
      appendNewLine( 2, classContent );
      appendTab( 2, classContent );
      classContent.append( a.a( "" ) );
      appendNewLine( classContent );
      appendTab( 2, classContent );
      classContent.append( a.a( "" ) );
      appendNewLine( classContent );

      if ( lVars.size() > 0 ) {

         appendNewLine( classContent );

         // Variables are registered only here, after the parameters; since parseAction runs
         // afterwards, every statement sees both maps complete.
         for ( x = 0; x < lVars.size(); x++ ) {

            final Element eVar = lVars.get( x );
            // reduceVariable normalizes the declared TYPE; each recognized type appends its own
            // initializer after the marker, and an unrecognized type falls to the last branch
            // instead of failing.
            final String  type = RulesFunctions.reduceVariable( eVar.getAttributeValue( "TYPE" ), true );
            final String  num  = a.a( "" ) + x + "]";

            // Same marker scheme as the parameters: the third VAR gets a marker ending in 2].
            putVariable( eVar.getValue(), num );

            appendTab( 2, classContent );

            if ( "INTEIRO".equals( type ) ) {

               classContent.append( num ).append( a.a( "" ) );
            }
            else if ( "FRACIONADO".equals( type ) ||
                      "NUMERO".equals( type ) ) {

               classContent.append( num ).append( a.a( "" ) );
            }
            else if ( "DATA".equals( type ) ) {

               classContent.append( num ).append( a.a( "" ) );
            }
            else if ( "HORA".equals( type ) ) {

               classContent.append( num ).append( a.a( "" ) );
            }
            else if ( "LOGICO".equals( type ) ) {

               classContent.append( num ).append( a.a( "" ) );
            }
            else if ( "LETRAS".equals( type ) ||
                      "CAMPO".equals( type ) ||
                      "COMPONENTE".equals( type ) ||
                      "".equals( type ) ||
                      "FORMULARIO".equals( type ) ||
                      "".equals( type ) ) {

               classContent.append( num ).append( a.a( "" ) );
            }
            else if ( "TABELA".equals( type ) ) {
               classContent.append( num ).append( a.a( "" ) );
            }
            else {
               classContent.append( num ).append( a.a( "" ) );
            }

            classContent.append( a.a( "" ) );

            // Line breaks go between entries only; the single newline after the loop ends the last
            // one.
            if ( x < lVars.size() -1 ) {

               appendNewLine( classContent );
            }
         }
      }

      appendNewLine( classContent );

      // In debug mode a comment and one extra statement come before the action body.
      if ( rule.isDebugMode() ) {

         insertComment( classContent, a.a( "" ), tab( 2 ) );

         appendTab( 2, classContent );
         classContent.append( a.a( "" ) );
         appendNewLine( 2, classContent );
      }

      // Passing null makes parseAction write each statement straight into classContent.
      parseAction( root.getChild( "ACTION" ), tab( 2 ), null );

      appendNewLine( classContent );

      if ( rule.isProfileMode() ) {

         parseProfileFlowEnd( tab( 2 ), classContent );
      }

      appendTab( classContent );
      classContent.append( a.a( "" ) );
      appendNewLine( 2, classContent );

      // metodos alocados pelas referencias

      for ( final Iterator methods = referenceMethods.keySet().iterator(); methods.hasNext(); ) {

         // Each referenced component becomes its own method named after the component; its body
         // comes from parseMethod, starting at the first element carrying that name.
         final String method = (String)methods.next();

         appendTab( classContent );
         classContent.append( a.a( ""  ) ).append( method ).append( a.a( "" ) );
         appendNewLine( classContent );

         final String content = parseMethod( root, method, tab( 2 ) );

         classContent.append( content );

         // When the reference was found inside a loop without a closing return, extra lines are
         // added before the method closes; parseReference writes the matching loop-aware call form
         // at the call site.
         if ( referenceMethods.get( method ).booleanValue() ) {

            appendNewLine( classContent );
            appendTab( 2, classContent );
            classContent.append( a.a( "" ) );
            appendNewLine( classContent );
         }

         appendTab( classContent );
         classContent.append( a.a( "" ) );
         appendNewLine( 2, classContent );
      }

      classContent.append( a.a( "" ) );

      // classContent is not cleared, so a second getFunction call on one instance would store both
      // texts together.
      this.rule.setFunction( classContent.toString() );
   }

   /*****************************************************************************************************************
    Montar um array a partir de uma lista de elementos
    @param List<Element> list Lista de elementos
    *****************************************************************************************************************/

   protected
   String getArray ( final List<Element> list ) {

      // Builds the list text: an opening piece, each element's escaped text wrapped in pieces with
      // a separator before every item but the first, then a closing piece. An empty list gives
      // only the opening and closing pieces.
      String value = a.a( "" );

      int i;

      for ( i = 0; i < list.size(); i++ ) {

         final Element e = list.get( i );

         if ( i != 0 ) {

            value += a.a( "" );
         }

         value += a.a( "" ) + textToString( e.getValue() ) + a.a( "" );
      }

      value += a.a( "" );

      return value;
   }

   /*****************************************************************************************************************
    Transcrever a action da regra.
    @param Element element Elemento
    @param String indent Identacao
    @param StringBuilder out Buffer (nulo para escrever no conteudo da classe)
    *****************************************************************************************************************/

   public
   void parseAction ( final Element        element,
                      final String         indent,
                      final StringBuilder  out ) throws Exception {

      // Children are handled in document order; each one is translated completely before the next
      // is looked at.
      final List children = element.getChildren();

      if ( children != null ) {

         for ( Iterator it = children.iterator(); it.hasNext(); ) {

            final Element e = (Element)it.next();

            final String  componentName   = e.getAttributeValue( "COMPONENTNAME" );
            final String  childName       = e.getName();
            // An element counts as a reference both when it is a REFERENCE and when it is itself
            // the target of some reference, because that target's code lives in its own generated
            // method.
            final boolean isReference     = referenceMethods.containsKey( componentName ) || "REFERENCE".equals( childName );
            // With no caller buffer each child is rendered into its own builder and appended to
            // classContent afterwards; with a buffer, output goes straight into it.
            final boolean isHeap          = out == null;
            final StringBuilder localOut  = isHeap ? new StringBuilder() : out;

            if ( isReference ) {

               parseReference( e, indent, localOut );
               if ( isHeap ) this.classContent.append( localOut );
               // Translation of this ACTION stops at the first reference: the target and every
               // sibling after it are written inside the generated method by parseMethod, so only
               // the call appears here. Example: for children X, Y, Z where Y is a target, X is
               // translated, then the call to Y, and Z appears only in Y's method.
               break;
            }

            // REMARK gets no debug hook, since it produces only a comment.
            final boolean isDebug   = rule.isDebugMode() && !"REMARK".equals( childName );
            // RULERETURN, DECISION and WHILE are left out because parseReturn, parseDecision and
            // parseLoop place their own profile markers around the returned value or condition.
            final boolean isProfile = rule.isProfileMode() &&
                                      !"REMARK".equals( childName ) &&
                                      !"RULERETURN".equals( childName ) &&
                                      !"DECISION".equals( childName ) &&
                                      !"WHILE".equals( childName );

            if ( isDebug )   parseDebug( e, indent, localOut );
            if ( isProfile ) parseProfileExpressionStart( e, indent, localOut );

                     // Any element name outside these seven makes gerarMensagemErro throw, which
                     // aborts the whole compilation.
                     if ( "EXPRESSION".equals( childName ) ) parseExpression( e, indent, localOut );
               else if ( "DECISION".equals( childName ) )   parseDecision( e, indent, localOut );
               else if ( "WHILE".equals( childName ) )      parseLoop( e, indent, localOut );
               else if ( "ACTIVITY".equals( childName ) )   parseActivity( e, indent, localOut );
               else if ( "CALLRULE".equals( childName ) )   parseCallRule( e, indent, false, true, true, localOut );
               else if ( "RULERETURN".equals( childName ) ) parseReturn( e, indent, localOut );
               else if ( "REMARK".equals( childName ) )     parseRemark( e, indent, localOut );
               else gerarMensagemErro( e, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE );

            // The closing profile hook uses the same condition as the opening one, so each start
            // has exactly one end.
            if ( isProfile ) parseProfileExpressionEnd( e, indent, localOut );

            // Only the per-child builder is flushed; when a caller buffer was given, the output is
            // already in place.
            if ( isHeap ) this.classContent.append( localOut );
         }
      }
   }

   /*****************************************************************************************************************
    Transcrever a elemento de expressao.
    @param Element se Elemento
    @param String currentIndentation Identacao
    @param StringBuilder out Buffer
    *****************************************************************************************************************/

   public
   void parseExpression ( final Element se, final String currentIndentation,
                          final StringBuilder out ) throws Exception {

      // A DESCRIPTION attribute becomes a comment above the statement; a blank or missing
      // description adds nothing.
      insertComment( out, se.getAttributeValue( "DESCRIPTION" ), currentIndentation );

      final List children = se.getChildren();
      boolean isCatch = false;

      if ( children != null && !children.isEmpty() ) {

         for ( Iterator it = children.iterator(); it.hasNext(); ) {

            final Element e = (Element)it.next();

            boolean attributioned;

            // The assignment target comes from the parent expression's RETURN attribute, so with
            // several children each one is prefixed by the same target.
            final String attribution = se.getAttributeValue( "RETURN" );

            if (( attributioned = ( attribution != null && !attribution.equals( "" )) )) {

               // Parameters shadow variables: a name found in the input map uses the parameter
               // marker. A name in neither map leaves p null, which StringBuilder writes as the
               // text null.
               final String      v = getVariable( attribution );
               final String      i = getInput( attribution );
               final String      p = i == null ? v : i;

               out.append( currentIndentation ); out.append( p ).append( a.a( "" ) );
            }

            if ( "VARIABLE".equals( e.getName() ) ) {

               parseVariable( e, currentIndentation, out );
            }
            else
            if ( "CONSTANT".equals( e.getName() ) ) {

               // A constant on its own is not a statement, so a constant without a RETURN target
               // aborts compilation.
               if ( !attributioned ) {

                  gerarMensagemErro( se, ExceptionMessage.ERROR_CONSTANT_TYPE_NEEDS_ALLOCATION );
               }

               parseConstant( e, currentIndentation, out );
            }
            else
            if ( "FUNCTION".equals( e.getName() ) ) {

               // indentFirst is the inverse of attributioned: when the target and indentation were
               // already written, the function must not indent again in the middle of the line.
               parseFunction( e, currentIndentation, out, !attributioned );

               final String fname = e.getAttributeValue( "REALNAME" );

               // Once a catch function is seen, isCatch stays true for the remaining children,
               // because it is declared outside the loop and never reset.
               isCatch = ( "".equals( fname ) ||
                           EBF_CATCH.equals( fname ) );
            }
            else if ( "CALLRULE".equals( e.getName() ) ) {

               // skipComment is true, so parseCallRule writes its own terminator, which is why
               // CALLRULE is excluded from the terminator below.
               parseCallRule( e, currentIndentation, false, true, !attributioned, out );
            }
            else
            {
               gerarMensagemErro( se, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND );
            }

            // Every other child is closed here; catch blocks already end themselves inside
            // parseFunction.
            if ( !isCatch && !"CALLRULE".equals( e.getName() ) ) out.append( a.a( "" ) );
         }
      }

      // One newline after all children, even when the expression had none.
      appendNewLine( out );
   }

   /*****************************************************************************************************************
    Verificar se o ultimo irmao da primeira referencia ao componente e um retorno.
    @param Element root Raiz do XML
    @param String method Nome do componente
    @return boolean O ultimo irmao e um retorno ?
    *****************************************************************************************************************/

   protected
   boolean isReturnLastReferenceElement ( final Element root, final String method ) {

      // Uses the first element under ACTION whose COMPONENTNAME equals method and inspects its
      // parent's last child. Example: an ACTION holding EXPRESSION A, EXPRESSION B, RULERETURN
      // with A as target gives true, so getFunction stores false for A even inside a loop.
      Filter filter = getReferenceNameFilter( method );
      Element e = null;

      final Iterator elements = root.getChild( "ACTION" ).getDescendants( filter );

      if ( elements.hasNext() ) {

         // filhos do no pai do componente referenciado

         final Element parent = ((Element)elements.next()).getParentElement();
         final List children  = parent.getChildren();

         // The child list contains the target itself, so it is never empty here.
         e = (Element)( children.get( children.size() -1 ) );

         return e.getName().equals( "RULERETURN" );
      }

      // No element with that name means there is no closing return to find.
      return false;
   }

   // filtro por nome do componente

   private Filter getReferenceNameFilter ( final String name ) {

      // COMPONENTNAME must equal name exactly, with no trimming or case folding, unlike the keys
      // getFunction stores, which are trimmed.
      return new Filter () {

         private static final long serialVersionUID = -1305757376895372238L;

         public boolean matches ( Object obj ) {

            if ( !( obj instanceof Element ) ) {

               return false;
            }

            final Element e = (Element)obj;

            return ( e != null && name.equals( e.getAttributeValue( "COMPONENTNAME" ) ) );
         }
      };
   }

   /*****************************************************************************************************************
    Transcrever o corpo do metodo de uma referencia.
    @param Element root Raiz do XML
    @param String method Nome do componente
    @param String indent Identacao
    @return Corpo do metodo
    *****************************************************************************************************************/

   public
   String parseMethod ( final Element root, final String method, final String indent ) throws Exception {

      // Stays empty when no element carries the name; if several do, only the first in document
      // order supplies the body.
      String content = "";

      final Filter   filter   = getReferenceNameFilter( method );
      final Iterator elements = root.getChild( "ACTION" ).getDescendants( filter );

      if ( elements.hasNext() ) {

         content = parseMethod( (Element)elements.next(), indent );
      }

      return content;
   }

   /*****************************************************************************************************************
    Transcrever as instrucoes a partir do elemento referenciado.
    @param Element e Elemento
    @param String indent Identacao
    @return Corpo do metodo
    *****************************************************************************************************************/

   public
   String parseMethod ( final Element e, final String indent ) throws Exception {

      // Builds a method body from e and the siblings that follow it, in the parent's order;
      // earlier siblings belong to the caller's code.
      final StringBuilder out = new StringBuilder();

      // irmaos do elemento alvo

      final List children = e.getParentElement().getChildren();

      // s ends at e's index; if e were not among the children, s would equal the size and the body
      // would be empty.
      int s = 0;

      // localizar a posicao do elemento alvo

      for ( final Iterator it = children.iterator(); it.hasNext(); s++ ) {

         final Element element = (Element)it.next();

         if ( element.equals( e ) ) {

            break;
         }
      }

      // transcrever instrucoes a partir do elemento alvo

      boolean isReturnChild = false;

      for ( int i = s; i < children.size(); i++ ) {

         final Element  child    = (Element)children.get( i );
         final String   name     = child.getName();
         final String   cname    = child.getAttributeValue( "COMPONENTNAME" );
         // A sibling counts as a call when it is a REFERENCE, or when it is another target after
         // the start (i > s), since the start element's own code is the body. Example: siblings A,
         // B, C with A and C as targets give A's method the code of A and B followed by a call to
         // C.
         final boolean  reusable = ( referenceMethods.containsKey( cname ) && i > s ) || ( "REFERENCE".equals( name ) );

         if ( reusable ) {

            parseReference( child, indent, out );

            if ( referenceMethods.containsKey( cname ) ) {

               // Reaching another target ends this body; the remaining siblings belong to that
               // target's method.
               return out.toString();
            }
            else {

               // After an inline REFERENCE the walk continues, but the flag silences an
               // immediately following RULERETURN.
               isReturnChild = true;
            }
         }
         else
         {
            final boolean isDebug   = rule.isDebugMode() && !"REMARK".equals( name );
            final boolean isProfile = rule.isProfileMode() &&
                                      !"REMARK".equals( name ) &&
                                      !"RULERETURN".equals( name ) &&
                                      !"DECISION".equals( name ) &&
                                      !"WHILE".equals( name );

            if ( isDebug )   parseDebug( child, indent, out );
            if ( isProfile ) parseProfileExpressionStart( child, indent, out );

                     if ( "EXPRESSION".equals( name ) )    parseExpression( child, indent, out );
                else if ( "DECISION".equals( name ) )      parseDecision( child, indent, out );
                else if ( "WHILE".equals( name ) )         parseLoop( child, indent, out );
                else if ( "ACTIVITY".equals( name ) )      parseActivity( child, indent, out );
                else if ( "CALLRULE".equals( name ) )      parseCallRule( child, indent, false, true, true, out );
                else if ( "RULERETURN".equals( name ) ) {

                  // Skipped only when the previous sibling was a REFERENCE call; isReturnChild is
                  // cleared after every non-call child below.
                  if ( !isReturnChild ) parseReturn( child, indent, out );
                }
                else if ( "REMARK".equals( name ) )        parseRemark( child, indent, out );
                else gerarMensagemErro( child, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE );

            if ( isProfile ) parseProfileExpressionEnd( child, indent, out );

            isReturnChild = false;
         }
      }

      // retornar o corpo da funcao

      return out.toString();
   }

   /*****************************************************************************************************************
    Transcrever uma chamada de regra.
    @param Element element Elemento
    @param String indent Identacao
    @param boolean nestedCall Chamada aninhada
    @param boolean skipComment Terminar a instrucao
    @param boolean isIndented Identar e atribuir o retorno
    @param StringBuilder out Buffer
    *****************************************************************************************************************/

   protected
   void parseCallRule ( final Element        element,
                        final String         indent,
                        final boolean        nestedCall,
                        final boolean        skipComment,
                        final boolean        isIndented,
                        final StringBuilder  out ) throws Exception {

      // Also used for nested calls with an empty indent; the description becomes a comment only
      // when non-blank.
      insertComment( out, element.getAttributeValue( "DESCRIPTION" ), indent );

      if ( isIndented ) out.append( indent );

      String nameID = element.getAttributeValue( "NAME" );

      // A missing or empty NAME aborts compilation; gerarMensagemErro never returns normally.
      if ( nameID == null || nameID.equals( "" ) ) {

         gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND );
      }

      // The reduced name is used only for the JavaScript check and call; the other path below
      // embeds the raw NAME.
      final String name = RulesFunctions.reduceVariable( nameID );

      // regra de javascript

      if ( sys.getJSManager().isJSRule( name ) ) {

         // Rules known to the JavaScript manager of sys get a different call form, and such a call
         // cannot be nested as an argument.
         if ( nestedCall ) {

            gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_ILLEGAL_FUNCTION_PARAMETER );
         }

         // The reduced name goes between pieces; when parseRuleParams reports no arguments, an
         // extra piece fills the empty list before the call is closed.
         out.append( a.a( "" ) ).append( name ).append( a.a( "" ) );
         out.append( a.a( "" ) ).append( a.a( "" ) );

         // parametros

         if ( !parseRuleParams( element, out ) ) out.append( a.a( "" ) );
         out.append( a.a( "" ) );

         appendNewLine( out );
      }
      else {

         // Only indented calls, in statement position, assign the result; nested calls leave the
         // value in the surrounding expression. The lookup again prefers the parameter marker.
         if ( isIndented ) {

            final String attribution = element.getAttributeValue( "RETURN" );

            if ( attribution != null && !attribution.equals( "" ) ) {

               final String      v = getVariable( attribution );
               final String      i = getInput( attribution );
               final String      p = i == null ? v : i;

               out.append( p ).append( a.a( "" ) );
            }
         }

         out.append( a.a( "" ) );

         // quantidade de parametros

         final String lParams = element.getAttributeValue( "PARAMSCOUNT" );

         // When PARAMSCOUNT is given, it must equal the number of PARAMS children. Example:
         // PARAMSCOUNT 2 with one child throws WFRRuleException carrying the name, 2 and 1; a
         // non-numeric count makes Integer.parseInt throw NumberFormatException.
         if ( lParams != null && !lParams.equals( "" ) ) {

            final int     pcount = Integer.parseInt( lParams );
            final Element listParams;
            final List    rparams;

            int        received = 0;

            if ( ( listParams = element.getChild( "PARAMS" ) ) != null ) {

               if ( ( rparams = listParams.getChildren() ) != null ) {

                  received = rparams.size();
               }
            }

            if ( pcount != received ) {

               throw new WFRRuleException( ExceptionMessage.ERROR_RULE_CALL_PARAMS_COUNT, nameID,
                                           new Object[] { nameID, Integer.valueOf( pcount ), Integer.valueOf( received ) } );
            }
         }

         // nome da regra

         out.append( a.a( "" ) );
         out.append( a.a( "" ) ).append( nameID ).append( a.a( "" ) );

         out.append( a.a( "" ) ).append( a.a( "" ) );

         // parametros

         if ( parseRuleParams( element, out ) ) {

            out.append( a.a( "" ) );
         }
         else {
            out.append( a.a( "" ) ).append( a.a( "" ) );
         }

         // A nested call ends here without terminator or newline, since it sits inside another
         // expression; skipComment adds the terminator for statement calls.
         if ( !nestedCall ) {

            if ( skipComment ) {

               out.append( a.a( "" ) );
            }

            appendNewLine( out );
         }
      }
   }

   /*****************************************************************************************************************
    Transcrever parametros de uma regra.
    @param Element element Elemento
    @param StringBuilder out Buffer
    @return boolean Possui parametros
    *****************************************************************************************************************/

   private
   boolean parseRuleParams ( final Element element, final StringBuilder out ) throws Exception {

      // Starts as an empty list, so the result is false when PARAMS is absent; otherwise it is
      // true exactly when PARAMS has at least one child.
      List params = new ArrayList();

      final Element listParams;

      if (( listParams = element.getChild( "PARAMS" ) ) != null ) {

         final List rparams;

         if (( rparams = listParams.getChildren() ) != null ) {

            params = rparams;
         }

         for ( final Iterator it = params.iterator(); it.hasNext(); ) {

            final Element param;

            if (( param = (Element)it.next() ) != null && param.getName() != null ) {

               final String name = param.getName();

                      // Arguments are rendered with an empty indent and nested flags, so calls
                      // inside them neither terminate nor assign; an unknown kind is reported
                      // against the call element, not the argument.
                      if ( "VARIABLE".equals( name ) )  parseVariable( param, "", out );
                 else if ( "CONSTANT".equals( name ) )  parseConstant( param, "", out );
                 else if ( "FUNCTION".equals( name ) )  parseFunction( param, "", out, false );
                 else if ( "CALLRULE".equals( name ) )  parseCallRule( param, "", true, false, false, out );
                 else gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND );

               // A separator goes only between arguments, never after the last.
               if ( it.hasNext() ) out.append( a.a( "" ) );
            }
         }
      }

      return !params.isEmpty();
   }

   /*****************************************************************************************************************
    Transcrever parametros de uma chamada de regra dentro de um SQL.
    @param Element element Elemento
    @param StringBuilder out Buffer
    @param StringBuilder rsw Buffer
    @return boolean Possui parametros
    *****************************************************************************************************************/

   private
   boolean parseRuleSQLParams ( final Element  element,
                                final StringBuilder out,
                                final StringBuilder rsw ) throws Exception {

      // SQL twin of parseRuleParams: arguments go through the ForSQL variants with a null params
      // list, so they are written into out rather than collected as bind markers.
      List params = new ArrayList();

      final Element listParams;

      if (( listParams = element.getChild( "PARAMS" ) ) != null ) {

         final List rparams;

         if (( rparams = listParams.getChildren() ) != null ) {

            params = rparams;
         }

         for ( final Iterator it = params.iterator(); it.hasNext(); ) {

            final Element param;

            if (( param = (Element)it.next() ) != null && param.getName() != null ) {

               final String name = param.getName();

                      if ( "VARIABLE".equals( name ) ) parseVariableForSQL( param, null, out, "", false, rsw );
                 else if ( "CONSTANT".equals( name ) ) parseConstantForSQL( param, null, out, false, rsw );
                 else if ( "FUNCTION".equals( name ) ) parseFunctionForSQL( param, out, null, "", false, rsw );
                 else if ( "CALLRULE".equals( name ) ) parseCallRuleForSQL( param, out, null, false, rsw );
                 else gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND );

               // The separator goes into out when it already holds text, otherwise into rsw.
               if ( it.hasNext() ) {

                  if ( out != null && out.length() > 0 ) {

                     out.append( a.a( "" ) );
                  }
                  else
                  {
                     rsw.append( a.a( "" ) );
                  }
               }
            }
         }
      }

      return !params.isEmpty();
   }

   /*****************************************************************************************************************
    Transcrever uma funcao dentro de um SQL.
    @param Element element Elemento
    @param StringBuilder out Buffer
    @param List<String> params Parametros
    @param String indent Identacao
    @param boolean initSegment No segmento inicial
    @param StringBuilder rsw Buffer
    *****************************************************************************************************************/

   private
   void parseFunctionForSQL ( final Element        element,
                              final StringBuilder  out,
                              final List<String>   params,
                              final String         indent,
                              final boolean        initSegment,
                              final StringBuilder  rsw ) throws Exception {

      // The rsw prefix is written only for the outermost function of a segment; nested calls pass
      // initSegment false.
      if ( out.length() == 0 && initSegment ) {

         rsw.append( a.a( "" ) );
      }

      String fname = element.getAttributeValue( "REALNAME" );

      if ( "".equals( fname ) ) {

         final XPath  xPath = XPath.newInstance( a.a( "" ) );
         final Element e    = (Element)xPath.selectSingleNode( element );

         if ( e != null ) {

            fname = "";
         }
      }
      else
      if ( "".equals( fname ) ) {

         final XPath  xPath = XPath.newInstance( a.a( "" ) );
         final Element e    = (Element)xPath.selectSingleNode( element );

         if ( e != null ) {

            fname = "";
         }
      }

      // Operator names are matched ignoring case, and REALNAME must be present, since a null name
      // fails here. OPRAND and OPROR open with a piece of their own instead of a name, OPRIF
      // writes no name, and any other function writes its REALNAME.
      final boolean ifOperator = fname.equalsIgnoreCase( "OPRIF" );
      final boolean and        = fname.equalsIgnoreCase( "OPRAND" );
      final boolean or         = fname.equalsIgnoreCase( "OPROR" );

      if ( and || or ) {

         out.append( a.a( "" ) );
      }
      else
      if ( !ifOperator ) {

         out.append( fname );
      }

      out.append( a.a( "" ) );

      final Element le;
      final List children;

      if ( (le = element.getChild( "PARAMS" )) != null &&
            ( children = le.getChildren() ) != null && !children.isEmpty() ) {

         for ( int i = 0, s = children.size(); i < s; i++ ) {

            final Element e = (Element)children.get( i );

            if ( e != null && e.getName() != null ) {

               final String name = e.getName();

               if ( "VARIABLE".equals( name ) ) {

                  // VARIABLE arguments are rendered inline from the maps, input marker first; the
                  // element must carry NAME.
                  final String value     = getVariable( e.getAttribute( "NAME" ).getValue() );
                  final String inputMark = getInput( e.getAttribute( "NAME" ).getValue() );
                  final String mark      = ( inputMark == null ) ? value : inputMark;

                  out.append( mark );
               }
               else if ( "CONSTANT".equals( name ) ) {

                  // Boolean.valueOf is true only for the text true in any case; anything else,
                  // including a missing attribute, treats the constant as having a value.
                  if ( Boolean.valueOf( e.getAttributeValue( "NULL" ) ) ) {

                     out.append( a.a( "" ) );
                  }
                  else {

                     // Same type dispatch as parseConstant, except that numeric text is embedded
                     // unchanged and SQL-typed constants go to parsePSQLForSQL; any other type
                     // aborts.
                     final String type  = RulesFunctions.reduceVariable( e.getAttributeValue( "TYPE" ), true );
                     final String value = e.getValue();

                     if ( "INTEIRO".equals( type ) ) {

                        out.append( a.a( "" ) + value + a.a( "" ) );
                     }
                     else if ( "FRACIONADO".equals( type ) ||
                               "NUMERO".equals( type ) ) {

                        out.append( a.a( "" ) + value + a.a( "" ) );
                     }
                     else if ( "DATA".equals( type ) ) {

                        out.append( a.a( "" ) + value + a.a( "" ) );
                     }
                     else if ( "HORA".equals( type ) ) {

                        out.append( a.a( "" ) );
                        out.append( a.a( "" ) );
                        out.append( value );
                        out.append( a.a( "" ) );
                     }
                     else if ( "LOGICO".equals( type ) ) {

                        if ( Functions.stringToBoolean( value ) ) {

                           out.append( a.a( "" ) );
                        }
                        else {

                           out.append( a.a( "" ) );
                        }
                     }
                     else if ( "LETRAS".equals( type ) ||
                               "CAMPO".equals( type ) ||
                               "COMPONENTE".equals( type ) ||
                               "".equals( type ) ||
                               "FORMULARIO".equals( type ) ||
                               "".equals( type ) ) {

                        out.append( a.a( "" ) + textToString( value ) + a.a( "" ) );
                     }
                     else if ( "SQL".equals( type ) ||
                               "SQL_CONSULTA".equals( type ) ) {

                        final Element psql;

                        if (( psql = e.getChild( "" ) ) != null ) {

                           parsePSQLForSQL( psql, out, indent, rsw );
                        }
                     }
                     else {

                        gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE );
                     }
                  }
               }
               else if ( "CALLRULE".equals( name ) ) {

                  // A rule call inside a SQL argument always writes into out (params is null) and
                  // never writes the segment prefix.
                  parseCallRuleForSQL( e, out, null, false, rsw );
               }
               else if ( "FUNCTION".equals( name ) ) {

                  // Recursion passes initSegment false, so only the outer function writes the rsw
                  // prefix.
                  parseFunctionForSQL( e, out, params, indent, false, rsw );
               }
               else {

                  gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_PARAMETER_SQL_NOT_FOUND );
               }

               // For OPRAND and OPROR each operand is followed by the platform-dependent suffix
               // from appendBooleanExpression.
               if ( and || or ) {

                  out.append( appendBooleanExpression() );
               }

               // Separators go between operands only. OPRIF puts the boolean suffix plus one
               // separator after its first operand and a different separator after later ones; AND
               // and OR have their own separators, and any other function a plain one.
               if ( i + 1 < s ) {

                  if ( ifOperator ) {

                     if ( i == 0 ) {

                        out.append( appendBooleanExpression() + a.a( "" ) );
                     }
                     else {

                        out.append( a.a( "" ) );
                     }
                  }
                  else if ( and ) {

                     out.append( a.a( "" ) );
                  }
                  else if ( or ) {

                     out.append( a.a( "" ) );
                  }
                  else {

                     out.append( a.a( "" ) );
                  }
               }
            }
         }
      }

      out.append( a.a( "" ) );

      // Closes the extra opening written for AND and OR.
      if ( and || or ) {

         out.append( a.a( "" ) );
      }
   }

   /*****************************************************************************************************************
    Transcrever uma funcao dentro de um SQL embutido.
    @param Element element Elemento
    @param StringBuilder out Buffer
    @param String indent Identacao
    @param StringBuilder rsw Buffer
    *****************************************************************************************************************/

   private
   void parseFunctionForPSQL ( final Element        element,
                               final StringBuilder  out,
                               final String         indent,
                               final StringBuilder  rsw ) throws Exception {

      // Variant for functions inside the parameter definitions of an embedded command: it writes
      // only to out, has no segment prefix, and nested functions recurse into this method.
      String fname = element.getAttributeValue( "REALNAME" );

      if ( "".equals( fname ) ) {

         final XPath  xPath = XPath.newInstance( a.a( "" ) );
         final Element e    = (Element)xPath.selectSingleNode( element );

         if ( e != null ) {

            fname = "";
         }
      }
      else
      if ( "".equals( fname ) ) {

         final XPath  xPath = XPath.newInstance( a.a( "" ) );
         final Element e    = (Element)xPath.selectSingleNode( element );

         if ( e != null ) {

            fname = "";
         }
      }

      final boolean ifOperator = fname.equalsIgnoreCase( "OPRIF" );
      final boolean and        = fname.equalsIgnoreCase( "OPRAND" );
      final boolean or         = fname.equalsIgnoreCase( "OPROR" );

      if ( and || or ) {

         out.append( a.a( "" ) );
      }
      else
      if ( !ifOperator ) {

         out.append( fname );
      }

      out.append( a.a( "" ) );

      final Element le;
      final List children;

      if ( (le = element.getChild( "PARAMS" )) != null &&
            ( children = le.getChildren() ) != null && !children.isEmpty() ) {

         for ( int i = 0, s = children.size(); i < s; i++ ) {

            final Element e = (Element)children.get( i );

            if ( e != null && e.getName() != null ) {

               final String name = e.getName();

               if ( "VARIABLE".equals( name ) ) {

                  final String value     = getVariable( e.getAttribute( "NAME" ).getValue() );
                  final String inputMark = getInput( e.getAttribute( "NAME" ).getValue() );
                  final String mark      = ( inputMark == null ) ? value : inputMark;

                  out.append( mark );
               }
               else if ( "CONSTANT".equals( name ) ) {

                  if ( Boolean.valueOf( e.getAttributeValue( "NULL" ) ) ) {

                     out.append( a.a( "" ) );
                  }
                  else {

                     final String type  = RulesFunctions.reduceVariable( e.getAttributeValue( "TYPE" ), true );
                     final String value = e.getValue();

                     if ( "INTEIRO".equals( type ) ) {

                        out.append( a.a( "" ) + value + a.a( "" ) );
                     }
                     else if ( "FRACIONADO".equals( type ) ||
                               "NUMERO".equals( type ) ) {

                        out.append( a.a( "" ) + value + a.a( "" ) );
                     }
                     else if ( "DATA".equals( type ) ) {

                        out.append( a.a( "" ) + value + a.a( "" ) );
                     }
                     else if ( "HORA".equals( type ) ) {

                        out.append( a.a( "" ) );
                        out.append( value );
                        out.append( a.a( "" ) );
                     }
                     else if ( "LOGICO".equals( type ) ) {

                        if ( Functions.stringToBoolean( value ) ) {

                           out.append( a.a( "" ) );
                        }
                        else {

                           out.append( a.a( "" ) );
                        }
                     }
                     else if ( "LETRAS".equals( type ) ||
                               "CAMPO".equals( type ) ||
                               "COMPONENTE".equals( type ) ||
                               "".equals( type ) ||
                               "FORMULARIO".equals( type ) ||
                               "".equals( type ) ) {

                        out.append( a.a( "" ) + textToString( value ) + a.a( "" ) );
                     }
                     else {

                        // Types outside the listed ones add nothing, unless they are SQL or
                        // SQL_CONSULTA with an embedded query, which is rendered with an empty
                        // indent.
                        final Element psql;

                        if (( "SQL".equals( type ) || "SQL_CONSULTA".equals( type ) ) &&
                              ( psql = e.getChild( "" ) ) != null ) {

                           parsePSQLForSQL( psql, out, "", rsw );
                        }
                     }
                  }
               }
               else if ( "CALLRULE".equals( name ) ) {

                  parseCallRuleForSQL( e, out, null, false, rsw );
               }
               else if ( "FUNCTION".equals( name ) ) {

                  parseFunctionForPSQL( e, out, indent, rsw );
               }
               else if ( !"SQL".equals( name ) && !"SQL_CONSULTA".equals( name ) ) {

                  // Unlike parseFunctionForSQL, an argument element itself named SQL or
                  // SQL_CONSULTA is no error here: the else branch renders its embedded query.
                  gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE );
               }
               else {

                  final Element psql;

                  if (( psql = e.getChild( "" ) ) != null ) {

                     parsePSQLForSQL( psql, out, indent, rsw );
                  }
               }

               // As in parseFunctionForSQL, AND and OR operands get the boolean suffix and
               // separators are placed only between operands.
               if ( and || or ) {

                  out.append( appendBooleanExpression() );
               }

               if ( i + 1 < s ) {

                  if ( ifOperator ) {

                     if ( i == 0 ) {

                        out.append( appendBooleanExpression() + a.a( "" ) );
                     }
                     else {

                        out.append( a.a( "" ) );
                     }
                  }
                  else if ( and ) {

                     out.append( a.a( "" ) );
                  }
                  else if ( or ) {

                     out.append( a.a( "" ) );
                  }
                  else {

                     out.append( a.a( "" ) );
                  }
               }
            }
         }
      }

      out.append( a.a( "" ) );

      if ( and || or ) {

         out.append( a.a( "" ) );
      }
   }

   /*****************************************************************************************************************
    Transcrever uma instrucao SQL.
    @param Element element Elemento
    @param String indent Identacao
    @param StringBuilder out Buffer
    *****************************************************************************************************************/

   private
   void parseSQL ( final Element element,
                   final String  indent,
                   final StringBuilder  out ) throws Exception {

      // Starts empty; the subclass hook fills it with bind markers in statement order.
      final List<String>  lParams = new ArrayList<String>();
      final String sql    = element.getAttributeValue( "TYPE" );

           // Only UPDATE, INSERT and DELETE are accepted, compared case-sensitively; any other
           // TYPE aborts.
           if ( "UPDATE".equals( sql ) ) parseSQLUpdate( element, lParams, indent, out );
      else if ( "INSERT".equals( sql ) ) parseSQLInsert( element, lParams, indent, out );
      else if ( "DELETE".equals( sql ) ) parseSQLDelete( element, lParams, indent, out );
      else gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE );

      // The grandparent holds the constant that owns this SQL element; when it has more than one
      // child, setSQLParameters treats the command as one of several and leaves out the
      // single-command ending.
      final Element parent = (Element)element.getParent().getParent();

      setSQLParameters( lParams, parent.getChildren().size() > 1, out, indent );
   }

   /*****************************************************************************************************************
    Transcrever uma variavel.
    @param Element element Elemento
    @param String indent Identacao
    @param StringBuilder out Buffer
    *****************************************************************************************************************/

   public
   void parseVariable ( final Element       element,
                        final String        indent,
                        final StringBuilder out ) throws Exception {

      // The variable lookup serves as validation: a variable bound to empty text aborts. The NAME
      // attribute is required.
      String variableValue = null;

      if (( variableValue = getVariable( element.getAttribute( "NAME" ).getValue() ) ) != null ) {

         if ( variableValue.equals( "" ) ) {

            gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE );
         }
      }

      String inputMark = getInput( element.getAttribute( "NAME" ).getValue() );
      // The parameter marker wins; a name unknown to both maps yields null, which StringBuilder
      // prints as null.
      final String mark      = ( inputMark == null ) ? variableValue : inputMark;

      out.append( mark );
   }

   /*****************************************************************************************************************
    Transcrever uma variavel dentro de um SQL.
    @param Element element Elemento
    @param List<String> params Sequencia de parametros
    @param StringBuilder sql Buffer
    @param String indent Identacao
    @param boolean initSegment No segmento inicial
    @param StringBuilder rsw Buffer
    *****************************************************************************************************************/

   private
   void parseVariableForSQL ( final Element        element,
                              final List<String>   params,
                              final StringBuilder  sql,
                              final String         indent,
                              final boolean        initSegment,
                              final StringBuilder  rsw ) throws Exception {

      // Same validation and marker choice as parseVariable, plus routing: with a params list the
      // marker becomes a bind parameter, otherwise it is written into sql.
      String variableValue = null;

      if (( variableValue = getVariable( element.getAttribute( "NAME" ).getValue() ) ) != null ) {

         if ( variableValue.equals( "" ) ) {

            gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE );
         }
      }

      final String inputMark      = getInput( element.getAttribute( "NAME" ).getValue() );

      // rsw gets the segment prefix before the marker is routed, only at the start of a segment.
      if ( initSegment ) {

         rsw.append( a.a( "" ) );
      }

      final String mark           = ( inputMark == null ) ? variableValue : inputMark;

      if ( params == null ) {

         sql.append( mark );
      }
      else {

         params.add( mark );
      }
   }

   /*****************************************************************************************************************
    Transcrever uma variavel para um parametro de SQL embutido.
    @param Element element Elemento
    @param List<String> params Sequencia de parametros
    @param String indent Identacao
    *****************************************************************************************************************/

   private
   void parseVariableForPSQL ( final Element      element,
                               final List<String> params,
                               final String       indent ) throws Exception {

      // Always adds the marker to params, where it stands for one placeholder of an embedded
      // command.
      String variableValue = null;

      if (( variableValue = getVariable( element.getAttribute( "NAME" ).getValue() ) ) != null ) {

         if ( variableValue.equals( "" ) ) {

            gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE );
         }
      }

      final String inputMark = getInput( element.getAttribute( "NAME" ).getValue() );
      final String mark      = ( inputMark == null ) ? variableValue : inputMark;

      params.add( mark );
   }

   /*****************************************************************************************************************
    Transcrever um constante.
    @param Element element Elemento
    @param String indent Identacao
    @param StringBuilder out Buffer
    *****************************************************************************************************************/

   public
   void parseConstant ( final Element element,
                        final String indent,
                        final StringBuilder out ) throws Exception {

      // NULL equal to true, in any case, overrides the type: a null piece is written whatever TYPE
      // says.
      if ( Boolean.valueOf( element.getAttributeValue( "NULL" ) ) ) {

         out.append( a.a( "" ) );
      }
      else {

         // TYPE is normalized by RulesFunctions.reduceVariable before the comparisons below.
         final String type  = RulesFunctions.reduceVariable( element.getAttributeValue( "TYPE" ), true );
         String       value = element.getValue();

         if ( "INTEIRO".equals( type ) ) {

            out.append( a.a( "" ) ).append( value ).append( a.a( "" ) );
         }
         else if ( "FRACIONADO".equals( type ) ||
                   "NUMERO".equals( type ) ) {

            // Fractional and generic numbers pass through a regular-expression replacement before
            // they are embedded; integers are embedded verbatim.
            value = value.replaceAll( a.a( "" ), a.a( "" ) );

            out.append( a.a( "" ) ).append( value ).append( a.a( "" ) );
         }
         else if ( "DATA".equals( type ) ) {

            out.append( a.a( "" ) );
            out.append( value );
            out.append( a.a( "" ) );
         }
         else if ( "HORA".equals( type ) ) {

            out.append( a.a( "" ) );
            out.append( a.a( "" ) );
            out.append( value );
            out.append( a.a( "" ) );
         }
         else if ( "LOGICO".equals( type ) ) {

            // Functions.stringToBoolean decides which of two pieces stands for the logical value.
            if ( Functions.stringToBoolean( value ) ) {

               out.append( a.a( "" ) );
            }
            else {

               out.append( a.a( "" ) );
            }
         }
         else if ( "LETRAS".equals( type ) ||
                   "CAMPO".equals( type ) ||
                   "COMPONENTE".equals( type ) ||
                   "".equals( type ) ||
                   "FORMULARIO".equals( type ) ||
                   "".equals( type ) ) {

            // Text-like types are escaped by textToString, so quotes, backslashes and line feeds
            // survive embedding.
            out.append( a.a( "" ) ).append( textToString( value ) ).append( a.a( "" ) );
         }
         else if ( "SQL".equals( type ) ||
                   "SQL_ATUALIZACAO".equals( type ) ||
                   "SQL_CONSULTA".equals( type ) ) {

            // A SQL constant carries either a structured SQL child, translated by parseSQL through
            // the subclass hooks, or a second child that parsePSQL translates; the SQL child wins
            // when both exist, and with neither nothing is written.
            final Element sql  = element.getChild( "SQL" );
            final Element psql = element.getChild( "" );

            if ( sql != null ) {

               parseSQL( sql, indent, out );
            }
            else if ( psql != null ) {

               parsePSQL( psql, indent, out );
            }
         }
         else {

            // Any other type aborts compilation.
            gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE );
         }
      }
   }

   /*****************************************************************************************************************
    Transcrever um constante dentro de um SQL.
    @param Element element Elemento
    @param List<String> params Lista de parametros
    @param StringBuilder sql Buffer
    @param boolean initSegment No segmento inicial
    @param StringBuilder rsw Buffer
    *****************************************************************************************************************/

   private
   void parseConstantForSQL ( final Element        element,
                              final List<String>   params,
                              final StringBuilder  sql,
                              final boolean        initSegment,
                              final StringBuilder  rsw ) throws Exception {

      // Every branch follows one pattern: an rsw prefix when initSegment is set, then one mark
      // either appended to sql (params null) or collected as a bind parameter.
      if ( Boolean.valueOf( element.getAttributeValue( "NULL" ) ) ) {

         if ( initSegment ) {

            rsw.append( a.a( "" ) );
         }

         final String mark = a.a( "" );

         if ( params == null ) {

            sql.append( mark );
         }
         else {

            params.add( mark );
         }
      }
      else {

         final String type  = RulesFunctions.reduceVariable( element.getAttributeValue( "TYPE" ), true );
         String       value = element.getValue();

         if ( "INTEIRO".equals( type ) ) {

            if ( initSegment ) {

               rsw.append( a.a( "" ) );
            }

            final String mark = a.a( "" ) + value + a.a( "" );

            if ( params == null ) {

               sql.append( mark );
            }
            else {

               params.add( mark );
            }
         }
         else if ( "FRACIONADO".equals( type ) ||
                   "NUMERO".equals( type ) ) {

            if ( initSegment ) {

               rsw.append( a.a( "" ) );
            }

            // Same regular-expression rewrite of numeric text as in parseConstant.
            value = value.replaceAll( a.a( "" ), a.a( "" ) );

            final String mark = a.a( "" ) + value + a.a( "" );

            if ( params == null ) {

               sql.append( mark );
            }
            else {

               params.add( mark );
            }
         }
         else if ( "DATA".equals( type ) ) {

            if ( initSegment ) {

               rsw.append( a.a( "" ) );
            }

            final String mark = a.a( "" ) + value + a.a( "" );

            if ( params == null ) {

               sql.append( mark );
            }
            else {

               params.add( mark );
            }
         }
         else if ( "HORA".equals( type ) ) {

            if ( initSegment ) {

               rsw.append( a.a( "" ) );
            }

            final String mark = a.a( "" ) + value + a.a( "" );

            if ( params == null ) {

               sql.append( mark );
            }
            else {

               params.add( mark );
            }
         }
         else if ( "LOGICO".equals( type ) ) {

            if ( initSegment ) {

               rsw.append( a.a( "" ) );
            }

            final String mark;

            if ( Functions.stringToBoolean( value ) ) {

               mark = a.a( "" );
            }
            else {

               mark = a.a( "" );
            }

            if ( params == null ) {

               sql.append( mark );
            }
            else {

               params.add( mark );
            }
         }
         else if ( "LETRAS".equals( type ) ||
                   "CAMPO".equals( type ) ||
                   "COMPONENTE".equals( type ) ||
                   "".equals( type ) ||
                   "FORMULARIO".equals( type ) ||
                   "".equals( type ) ) {

            if ( initSegment ) {

               rsw.append( a.a( "" ) );
            }

            final String mark = a.a( "" ) + textToString( value ) + a.a( "" );

            if ( params == null ) {

               sql.append( mark );
            }
            else {

               params.add( mark );
            }
         }
         else
         {
            // SQL-typed constants are not accepted inside SQL expressions and abort here like any
            // other unknown type.
            gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE );
         }
      }
   }

   /*****************************************************************************************************************
    Transcrever um constante para um parametro de SQL embutido.
    @param Element element Elemento
    @param List<String> params Lista de parametros
    *****************************************************************************************************************/

   private
   void parseConstantForPSQL ( final Element element,
                               final List<String> params ) throws Exception {

      // Always adds exactly one entry to params or aborts, which keeps the markers aligned with
      // the placeholders collected by the embedded-command parsers.
      if ( Boolean.valueOf( element.getAttributeValue( "NULL" ) ) ) {

         params.add( a.a( "" ) );
      }
      else
      {
         final String type  = RulesFunctions.reduceVariable( element.getAttributeValue( "TYPE" ), true );
         String       value = element.getValue();

         if ( "INTEIRO".equals( type ) ) {

            params.add( a.a( "" ) + value + a.a( "" ) );
         }
         else
         if ( "FRACIONADO".equals( type ) ||
              "NUMERO".equals( type ) ) {

            value = value.replaceAll( a.a( "" ), a.a( "" ) );

            params.add( a.a( "" ) + value + a.a( "" ) );
         }
         else if ( "DATA".equals( type ) ) {

            params.add( a.a( "" ) + value + a.a( "" ) );
         }
         else
         if ( "HORA".equals( type ) ) {

            params.add( a.a( "" ) + value + a.a( "" ) );
         }
         else
         if ( "LOGICO".equals( type ) ) {

            if ( Functions.stringToBoolean( value ) ) {

               params.add( a.a( "" ) );
            }
            else {

               params.add( a.a( "" ) );
            }
         }
         else if ( "LETRAS".equals( type ) ||
                   "CAMPO".equals( type ) ||
                   "COMPONENTE".equals( type ) ||
                   "".equals( type ) ||
                   "FORMULARIO".equals( type ) ||
                   "".equals( type ) ) {

            params.add( a.a( "" ) + textToString( value ) + a.a( "" ) );
         }
         else
         {
            // Unknown types report an invalid parameter type rather than an unknown type.
            gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE );
         }
      }
   }

   /*****************************************************************************************************************
    Transcrever um sql embutido como parametro.
    @param Element element Elemento
    @param StringBuilder sql Buffer
    @param String indent Identacao
    @param StringBuilder rsw Buffer
    *****************************************************************************************************************/

   private
   void parsePSQLForSQL ( final Element element,
                          final StringBuilder sql,
                          final String indent,
                          final StringBuilder rsw ) throws Exception {

      // Only an element with a COMMAND child produces output; without one nothing is appended.
      final List<String> lParams = new ArrayList<String>();
      final Element command;

      if ((command = element.getChild( "COMMAND" )) != null ) {

         // Line feeds are replaced before trimming, so a multi-line command becomes one line.
         String exp = command.getValue().replaceAll( "\n", a.a( "" ) ).trim();

         // WFRData.getParams lists the placeholder names found in the command; a copy is sorted
         // for replacement while the original order drives parameter collection.
         final List<String>   params = WFRData.getParams( exp );
         final List<String>   sparams = new ArrayList<String>( params );
         Element        elm    = null;

         // Sorting then reversing gives descending order, so a name that extends another is
         // replaced first. Example: with CODIGO and CODIGO2, :CODIGO2 is replaced before :CODIGO,
         // which would otherwise also match the start of :CODIGO2 and leave a stray 2.
         Collections.sort( sparams );
         Collections.reverse( sparams );

         // substituir primeiro os nomes maiores

         for ( Iterator it = sparams.iterator(); it.hasNext(); ) {

            final String param = (String)it.next();
            // replaceAll reads its first argument as a regular expression and replaces every
            // occurrence of the placeholder.
            exp = exp.replaceAll( ":" + param, a.a( "" ) );
         }

         for ( Iterator it = params.iterator(); it.hasNext(); ) {

            final String param = (String)it.next();

            // For each placeholder, in the order getParams returned, an XPath built around its
            // name finds the defining element; parseDefine adds exactly one marker even when none
            // is found, keeping positions aligned.
            XPath xPath = XPath.newInstance( a.a( "" ) + param + a.a( "" ) );
            elm = (Element)xPath.selectSingleNode( element );

            parseDefine( elm, lParams, indent, rsw );
         }

         final StringBuilder builder = new StringBuilder();

         builder.append( a.a( "" ) + textToString( exp ) + a.a( "" ) );

         // With markers, their count is written followed by each marker behind a separator piece.
         // Without any, a zero count is written, plus an extra line at the current indent when the
         // owning element has only this child.
         if ( lParams != null && !lParams.isEmpty() ) {

            builder.append( lParams.size() );

            for ( Iterator it = lParams.iterator(); it.hasNext(); ) {

               final String param = (String)it.next();

               builder.append( a.a( "" ) ).append( param );
            }
         }
         else
         {
            builder.append( 0 );

            final Element parent = (Element)element.getParent().getParent();
            final boolean many   = parent.getChildren().size() > 1;

            if ( !many ) {

               builder.append( a.a( "" ) ).append( "\n" ).append( indent ).append( a.a( "" ) );
            }
         }

         // The rendering is appended in one step once it is complete.
         sql.append( builder.toString() );
      }
   }

   /*****************************************************************************************************************
    Transcrever um elemento de SQL.
    @param Element element Elemento
    @param List<String> params Parametros
    @param String indent Identacao
    @param String rsw RSWith
    @param StringBuilder lead Buffer
    @param boolean initSegment No segmento inicial
    *****************************************************************************************************************/

   public
   void parseSQLElement ( final Element element,
                          final List<String>  params,
                          final String indent,
                          final String rsw,
                          final StringBuilder lead,
                          final boolean initSegment ) throws Exception {

      // All candidate children are looked up first; the first match in the order constant, SQL
      // constant, variable, function, SQL function, rule call, SQL field wins, so an element with
      // both VARIABLE and FUNCTION is treated as a variable.
      final Element constant    = element.getChild( "CONSTANT" );
      final Element function    = element.getChild( "FUNCTION" );
      final Element variable    = element.getChild( "VARIABLE" );
      final Element sqlConstant = element.getChild( "SQLCONSTANT" );
      final Element sqlFunction = element.getChild( "SQLFUNCTION" );
      final Element sqlField    = element.getChild( "SQLFIELD" );
      final Element rule        = element.getChild( "CALLRULE" );

      if ( constant != null ) {

         // Constants and variables are collected into params as bind markers, with initSegment
         // true so lead receives the segment prefix.
         parseConstantForSQL( constant, params, null, true, lead );
      }
      else if ( sqlConstant != null ) {

         parseSQLConstant( sqlConstant, indent, rsw, lead );
      }
      else if ( variable != null ) {

         parseVariableForSQL( variable, params, null, indent, true, lead );
      }
      else if ( function != null ) {

         // A function is rendered into its own buffer and then added to params as a single entry.
         final StringBuilder sql = new StringBuilder();

         parseFunctionForSQL( function, sql, params, indent, true, lead );

         params.add( sql.toString() );
      }
      else if ( sqlFunction != null ) {

         parseSQLFunction( sqlFunction, params, indent, rsw, lead );
      }
      else if ( rule != null ) {

         // Rule calls are collected into params as one entry, with the segment prefix in lead.
         parseCallRuleForSQL( rule, null, params, true, lead );
      }
      else if ( !initSegment && sqlField != null ) {

         // A plain SQL field is accepted only outside the initial segment; at the start of a
         // segment it falls through to the error.
         parseSQLField( sqlField, lead );
      }
      else
      {
         gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_PARAMETER_SQL_NOT_FOUND );
      }
   }

   /*
    *  Transcrever um elemento de SQL.
    */

   public
   void parseSQLElement ( final Element element,
                          final List<String>  params,
                          final String indent,
                          final String rsw,
                          final StringBuilder lead ) throws Exception {

      // Overload for elements that are not the first of a segment.
      parseSQLElement( element, params, indent, rsw, lead, false );
   }

   /*****************************************************************************************************************
    Transcrever um campo SQL.
    @param Element element Elemento
    @param StringBuilder lead Buffer
    *****************************************************************************************************************/

   public
   void parseSQLField ( final Element element, final StringBuilder lead ) {

      // The NAME is written raw into lead, without escaping and without a bind parameter.
      final String name = element.getAttributeValue( "NAME" );

      lead.append( name );
   }

   /*****************************************************************************************************************
    Transcrever uma funcao SQL.
    @param Element element Elemento
    @param List<String> params Lista de parametros
    @param String indent Identacao
    @param String rsw RS With
    @param StringBuilder lead Buffer
    *****************************************************************************************************************/

   public
   void parseSQLFunction ( final Element element,
                           final List<String> params,
                           final String indent,
                           final String rsw,
                           final StringBuilder lead ) throws Exception {

      // PARAMS must be present, since getChild is dereferenced directly; with no arguments nothing
      // at all is written, not even the operator.
      final String  method = element.getAttributeValue( "REALNAME" );
      final List leChildren;

      if ( ( leChildren = element.getChild( "PARAMS" ).getChildren() ) != null && !leChildren.isEmpty() ) {

         // The subclass maps the function to an operator. A function-style operator is written
         // once before the argument list, any other is written between operands. Example: two
         // operands with a non-function operator give the first operand, the operator wrapped in
         // separator pieces, then the second operand.
         final RuleOperator op = getSqlFunctionOp( element, method );
         final boolean isFunction = op.isFunction();

         if ( isFunction ) {

            lead.append( op );
         }

         lead.append( a.a( "" ) );

         for ( int i = 0; i < leChildren.size(); i++ ) {

            final Element e = (Element)leChildren.get( i );

            if ( e != null && e.getName() != null ) {

               final String name = e.getName();

                     // Argument forms mirror parseSQLElement, with nested SQL functions recursing
                     // here; a rule call goes through parseCallRule in nested form and writes into
                     // lead.
                     if ( "VARIABLE".equals( name ) )  parseVariableForSQL( e, params, null, indent, true, lead );
                else if ( "CONSTANT".equals( name ) )  parseConstantForSQL( e, params, null, true, lead );
                else if ( "FUNCTION".equals( name ) ) {

                   final StringBuilder sql = new StringBuilder();

                   parseFunctionForSQL( e, sql, params, indent, true, lead );

                   params.add( sql.toString() );
               }
               else
               if ( "SQLFUNCTION".equals( name ) )        parseSQLFunction( e, params, indent, rsw, lead );
               else if ( "SQLFIELD".equals( name ) )     parseSQLField( e, lead );
               else if ( "SQLCONSTANT".equals( name ) )  parseSQLConstant( e, indent, rsw, lead );
               else if ( "CALLRULE".equals( name ) )     parseCallRule( e, "", true, false, false, lead );
               else gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_PARAMETER_SQL_NOT_FOUND );

               // Separators or operators go only between operands, never after the last.
               if ( i +1 < leChildren.size() ) {

                  if ( isFunction ) {

                     lead.append( a.a( "" ) );
                  }
                  else {

                     lead.append( a.a( "" ) ).append( op ).append( a.a( "" ) );
                  }
               }
            }
         }

         lead.append( a.a( "" ) );
      }
   }

   /*****************************************************************************************************************
    Transcrever um identificador de uma instrucao SQL
    @param Element e Elemento
    @param List<String> params Lista de parametros
    @param String indent Indentacao
    @param StringBuilder out Buffer de saida
    *****************************************************************************************************************/

   private
   void parseDefine ( final Element e, final List<String> params, final String indent, final StringBuilder out ) throws Exception {

      // Adds exactly one entry to params per call or aborts: a placeholder with no defining
      // element, or a definition without constant, variable or function, still yields one entry,
      // so markers stay aligned with the placeholders.
      if ( e == null ) {

         params.add( a.a( "" ) );
      }
      else
      {
         // When several kinds are present, CONSTANT wins over VARIABLE, which wins over FUNCTION.
         final Element constant = e.getChild( "CONSTANT" );
         final Element function = e.getChild( "FUNCTION" );
         final Element variable = e.getChild( "VARIABLE" );

         if ( constant != null ) {

            parseConstantForPSQL( constant, params );
         }
         else if ( variable != null ) {

            parseVariableForPSQL( variable, params, indent );
         }
         else if ( function != null ) {

            final StringBuilder sql = new StringBuilder();

            parseFunctionForPSQL( function, sql, indent, out );

            params.add( sql.toString() );
         }
         else
         {
            params.add( a.a( "" ) );
         }
      }
   }

   /*****************************************************************************************************************
    Transcrever um sql embutido.
    @param Element element Elemento
    @param String indent Identacao
    @param StringBuilder out Buffer
    *****************************************************************************************************************/

   private
   void parsePSQL ( final Element element, final String indent, final StringBuilder out ) throws Exception {

      // Same placeholder substitution and parameter collection as parsePSQLForSQL, but the
      // parameter section is written by setSQLParameters, which lines the markers up one level
      // deeper than indent.
      final List<String> lParams = new ArrayList<String>();
      final Element command;

      if (( command = element.getChild( "COMMAND" ) ) != null ) {

         String          exp = command.getValue().replaceAll( "\n", a.a( "" ) ).trim();

         final List<String>  params = WFRData.getParams( exp );
         final List<String>  sparams = new ArrayList<String>( params );

         Element       elm = null;

         Collections.sort( sparams );
         Collections.reverse( sparams );

         // substituir primeiro os nomes maiores

         for ( Iterator it = sparams.iterator(); it.hasNext(); ) {

            final String param = (String)it.next();
            exp = exp.replaceAll( ":" + param, a.a( "" ) );
         }

         for ( Iterator it = params.iterator(); it.hasNext(); ) {

            final String param = (String)it.next();

            XPath xPath = XPath.newInstance( a.a( "" )+ param + a.a( "" ) );
            elm = (Element)xPath.selectSingleNode( element );

            parseDefine( elm, lParams, indent, out );
         }

         out.append( a.a( "" ) ).append( textToString( exp ) ).append( a.a( "" ) );

         // As in parseSQL, more than one child in the grandparent means the command is one of
         // several.
         final Element parent = (Element)element.getParent().getParent();

         setSQLParameters( lParams, parent.getChildren().size() > 1, out, indent );
      }
   }

   /*****************************************************************************************************************
    Transcrever uma funcao.
    @param Element element Elemento
    @param String indent Identacao
    @param StringBuilder out Buffer
    @param boolean indentFirst Identar antes da funcao
    *****************************************************************************************************************/

   public
   void parseFunction ( final Element        element,
                        final String         indent,
                        final StringBuilder  out,
                        final boolean        indentFirst ) throws Exception {

      // REALNAME must be present; a null name fails at the operator checks below.
      String   fname = element.getAttributeValue( "REALNAME" );

      if ( "".equals( fname ) ) {

         final XPath  xPath = XPath.newInstance( a.a( "" ) );
         final Element e    = (Element)xPath.selectSingleNode( element );

         if ( e != null ) {

            fname = "";
         }
      }
      else if ( "".equals( fname ) ) {

         final XPath  xPath = XPath.newInstance( a.a( "" ) );
         final Element e    = (Element)xPath.selectSingleNode( element );

         if ( e != null ) {

            fname = "";
         }
      }
      else if ( "".equals( fname ) ) {

         out.append( indent ).append( a.a( "" ) );
         return;
      }
      else if ( EBF_CATCH.equals( fname ) ) {

         // A catch function writes its own multi-line block; when an XPath match yields non-blank
         // text, that message is escaped and embedded. The method returns before PARAMS is read,
         // and parseExpression leaves out the terminator.
         out.append( indent ).append( a.a( "" ) ).append( "\n" );

         final XPath  xPath = XPath.newInstance( a.a( "" ) );
         final Element text = (Element)xPath.selectSingleNode( element );

         if ( text != null && text.getTextTrim().length() > 0 ) {

            final String message = text.getTextTrim();

            out.append( indent ).append( "  " ).
            append( a.a( "" ) ).append( "\n" );

            out.append( indent ).append( "  " );

            out.append( a.a( "" ) ).append( "\n" );

            out.append( indent ).append( "  " ).
            append( a.a( "" ) ).append( "\n" );

            out.append( indent ).append( "  " ).
            append( a.a( "" ) ).append( "\n" );

            out.append( indent ).append( "  " ).
            append( a.a( "" ) ).append( "\n" );

            out.append( indent ).append( "  " ).
            append( a.a( "" ) ).append( textToString( message ) ).
            append( a.a( "" ) ).append( "\n" );
         }

         out.append( indent ).append( a.a( "" ) ).append( "\n" );

         return;
      }

      // Names are compared ignoring case. All eight binary operators open with a piece of their
      // own and get the boolean suffix after every operand; OPRIF writes no name; anything else is
      // called by its REALNAME.
      final boolean ifOperator = fname.equalsIgnoreCase( "OPRIF" );
      final boolean and = fname.equalsIgnoreCase( "OPRAND" );
      final boolean or  = fname.equalsIgnoreCase( "OPROR" );
      final boolean xor = fname.equalsIgnoreCase( "OPRXOR" );
      final boolean andBIT = fname.equalsIgnoreCase( "OPRANDBIT" );
      final boolean orBIT = fname.equalsIgnoreCase( "OPRORBIT" );
      final boolean shiftLeft = fname.equalsIgnoreCase( "OPRSHIFTLEFT" );
      final boolean shiftRight = fname.equalsIgnoreCase( "OPRSHIFTRIGHT" );
      final boolean unsignedShiftRight = fname.equalsIgnoreCase( "OPRUNSIGNEDSHIFTRIGHT" );
      final boolean binaryOperator = and ||
              or  ||
              xor ||
              andBIT ||
              orBIT ||
              shiftLeft ||
              shiftRight ||
              unsignedShiftRight;

      // Indentation is written only when the function starts a statement; nested or assigned calls
      // continue the current line.
      if ( indentFirst ) out.append( indent );

      if ( binaryOperator ) {
         out.append( a.a( "" ) );
      }
      else if ( !ifOperator ) {
         out.append( fname );
      }

      out.append( a.a( "" ) );

      final Element le;
      final List children;

      // No PARAMS element means a call without arguments, closed at once; an empty PARAMS reaches
      // the final else instead.
      if (( le = element.getChild( "PARAMS" ) ) == null ) {

         out.append( a.a( "" ) );
         return;
      }

      if (( children = le.getChildren() ) != null && !children.isEmpty() ) {

         for ( int i = 0, s = children.size(); i < s; i++ ) {

            final Element e = (Element)children.get( i );

            if ( e != null && e.getName() != null ) {

               final String name = e.getName();

                     // Arguments may themselves be functions, recursing with indentFirst false, or
                     // nested rule calls, written without assignment or terminator.
                     if ( "VARIABLE".equals( name ) )  parseVariable( e, indent, out );
                else if ( "CONSTANT".equals( name ) )  parseConstant( e, indent, out );
                else if ( "FUNCTION".equals( name ) )  parseFunction( e, indent, out, false );
                else if ( "CALLRULE".equals( name ) )  parseCallRule( e, "", true, false, false, out );
                else gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE );

               if ( binaryOperator ) {

                  out.append( appendBooleanExpression() );
               }

               // Separators go between operands: OPRIF puts the boolean suffix plus one separator
               // after its first operand and another after later ones, each binary operator has
               // its own separator, and ordinary functions use a plain argument separator.
               if ( i +1 < s ) {

                  if ( ifOperator ) {

                     if ( i == 0 ) {

                        out.append( appendBooleanExpression() + a.a( "" ) );
                     }
                     else {

                        out.append( a.a( "" ) );
                     }
                  }
                  else {
                     if ( and ) {
                        out.append( a.a( "" ) );
                     }
                     else if ( or ) {
                        out.append( a.a( "" ) );
                     }
                     else if ( xor ) {
                        out.append( a.a( "" ) );
                     }
                     else if ( andBIT ) {
                        out.append( a.a( "" ) );
                     }
                     else if ( orBIT ) {
                        out.append( a.a( "" ) );
                     }
                     else if ( shiftLeft ) {
                        out.append( a.a( "" ) );
                     }
                     else if ( shiftRight ) {
                        out.append( a.a( "" ) );
                     }
                     else if ( unsignedShiftRight ) {
                        out.append( a.a( "" ) );
                     }
                     else {
                        out.append( a.a( "" ) );
                     }
                  }
               }
            }
            else
            {
               // An argument element without a name aborts.
               gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND );
            }
         }

         out.append( a.a( "" ) );

         // The extra closing matches the opening written for binary operators.
         if ( binaryOperator ) {

            out.append( a.a( "" ) );
         }
      }
      else
      {
         out.append( a.a( "" ) );
      }
   }

   /*****************************************************************************************************************
    Expressao booleana conforme a plataforma.
    @return String Expressao
    *****************************************************************************************************************/

   public
   String appendBooleanExpression () {

      // Functions.isDotNetPlatform selects which of two suffixes follows a condition or an
      // operator operand; the result depends only on the platform, not on any element.
      if ( Functions.isDotNetPlatform() ) {

         return a.a( "" );
      }

      return a.a( "" );
   }

   /*****************************************************************************************************************
    Transcrever o bloco verdadeiro de uma decisao.
    @param Element element Elemento
    @param String indent Identacao
    @param StringBuilder out Buffer
    *****************************************************************************************************************/

   protected
   void parseIfTrue ( final Element       element,
                      final String        indent,
                      final StringBuilder out ) throws Exception {

      Element ifTrue;

      // Only an IFTRUE holding an ACTION produces statements; the indent from parseDecision is
      // already one level deeper, and one more tab goes before the first statement.
      if (( ifTrue = element.getChild( "IFTRUE" ) ) != null &&
            ( ifTrue = ifTrue.getChild( "ACTION" ) ) != null ) {

         out.append( indent ); appendTab( out );

         parseAction( ifTrue, indent, out );
      }
   }

   /*****************************************************************************************************************
    Transcrever uma decisao.
    @param Element element Elemento de decisao
    @param String indent Identacao
    @param StringBuilder out Buffer
    *****************************************************************************************************************/

   public
   void parseDecision ( final Element element, final String indent, final StringBuilder out ) throws Exception {

      // Without a CONDITION child nothing but the description comment is written.
      insertComment( out, element.getAttributeValue( "DESCRIPTION" ), indent );

      final Element condition;

      if (( condition = element.getChild( "CONDITION" ) ) != null ) {

         out.append( indent ).append( a.a( "" ) );

         if ( rule.isProfileMode() ) {

            parseProfileDecisionStart( element, out );
         }

         final List conditionChildren;

         // Only the first CONDITION child is translated and any others are ignored; an empty
         // CONDITION aborts.
         if ((conditionChildren = condition.getChildren()).isEmpty() == false ) {

            final Element ec = (Element)conditionChildren.get( 0 );

            if ( "FUNCTION".equals( ec.getName() ) ) {

               parseFunction( ec, indent, out, false );
            }
            else if ( "VARIABLE".equals( ec.getName() ) ) {

               parseVariable( ec, indent, out );
            }
            else if ( "CONSTANT".equals( ec.getName() ) ) {

               parseConstant( ec, indent, out );
            }
            else if ( "CALLRULE".equals( ec.getName() ) ) {

               // A rule call in a condition is nested, so it neither assigns nor terminates.
               parseCallRule( ec, "", true, false, false, out );
            }
            else {

               gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND );
            }
         }
         else
         {
            gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_INVALID_DECISION );
         }

         // The boolean suffix follows the condition and comes before the profile end marker.
         out.append( appendBooleanExpression() );

         if ( rule.isProfileMode() ) {

            parseProfileDecisionEnd( element, out );
         }

         out.append( a.a( "" ) );
         appendNewLine( out );

         // The true branch is indented one level deeper than the decision.
         parseIfTrue( element, indent + "  ", out );

         appendNewLine( out );

         // parseIfFalse completes the construct, adding an else part only for a non-empty false
         // branch.
         out.append( indent ); out.append( a.a( "" ) );

         parseIfFalse( element, indent, out );
      }
   }

   /*****************************************************************************************************************
    Verificar se o componente se encontra no interior de um laco.
    @param Element element Elemento
    @return boolean Esta num laco ?
    *****************************************************************************************************************/

   protected
   boolean descendantFromLoop ( final Element element ) {

      // The search starts at the parent, so a WHILE element itself is not counted as inside a
      // loop. Example: a REFERENCE under WHILE/ACTION finds ACTION, then WHILE, and returns true;
      // reaching the root without a WHILE returns false.
      Element      parent = element.getParentElement();
      Element      e      = parent;

      while ( parent != null ) {

         if ( "WHILE".equals( e.getName() ) ) {

            return true;
         }

         parent   = e.getParentElement();
         e        = parent;
      }

      return false;
   }

   /*****************************************************************************************************************
    Transcrever uma referencia a um componente.
    @param Element element Elemento
    @param String indent Identacao
    @param StringBuilder out Buffer
    *****************************************************************************************************************/

   public
   void parseReference ( final Element       element,
                         final String        indent,
                         final StringBuilder out ) throws Exception {

      // COMPONENTNAME must be an exact key of referenceMethods; an absent key makes the Boolean
      // unboxing below fail with a NullPointerException.
      final String reference = element.getAttributeValue( "COMPONENTNAME" );

      appendNewLine( out );
      out.append( indent );

      // Loop-aware form for targets getFunction flagged: the call is wrapped in a multi-line
      // construct that names InvalidVariant, instead of the one-line call of the other case.
      if ( referenceMethods.get( reference ).booleanValue() ) {

         out.append( a.a( "" ) ).append( reference ).append( a.a( "" ) ).append( reference ).append( a.a( "" ) );
         appendNewLine( out );
         out.append( indent ); out.append( a.a( "" ) ).append( reference ).append( a.a( "" ) ).append( InvalidVariant.class.getSimpleName() ).append( a.a( "" ) );
         appendNewLine( out );
         out.append( indent ).append( "  " ); out.append( a.a( "" ) ).append( reference ).append( a.a( "" ) );
         appendNewLine(out);

         out.append( indent );
         out.append( a.a( "" ) );
      }
      else
      {
         // Plain call form, on one line.
         out.append( a.a( "" ) ).append( reference ).append( a.a( "" ) );
      }

      appendNewLine( out );
   }

   /*****************************************************************************************************************
    Transcrever o bloco falso de uma decisao.
    @param Element element Elemento
    @param String indent Identacao
    @param StringBuilder out Buffer
    *****************************************************************************************************************/

   protected
   void parseIfFalse ( final Element       element,
                       final String        indent,
                       final StringBuilder out ) throws Exception {

      Element ifFalse;

      // Cria um bloco se FALSO existir e possuir elementos

      if (( ifFalse = element.getChild( "IFFALSE" ) ) != null &&
            ( ifFalse = ifFalse.getChild( "ACTION" ) ) != null &&
            ifFalse.getChildren().size() > 0 ) {

         // The false branch is nested one level deeper and closed at the decision's own indent.
         out.append( a.a( "" ) ); appendNewLine( out );

         parseAction( ifFalse, indent + "  ", out );

         appendNewLine( out );
         out.append( indent ); out.append( a.a( "" ) ); appendNewLine( out );
      }
   }

   /*****************************************************************************************************************
    Transcrever uma atividade.
    @param Element element Elemento de atividade
    @param String indent Identacao
    @param StringBuilder out Buffer
    *****************************************************************************************************************/

   public
   void parseActivity ( final Element element, final String indent, final StringBuilder out ) throws Exception {

      final String realName;

      // Without a non-blank REALNAME the activity is skipped silently, description included.
      if (( realName = element.getAttributeValue( "REALNAME" )) != null &&
            realName.trim().length() > 0 ) {

         insertComment( out, element.getAttributeValue( "DESCRIPTION" ), indent );

         out.append( indent );

         // Whether a result is assigned depends on a non-empty RETURN child element, but the
         // target name is read from the RETURN attribute, which must then exist.
         if ( element.getChild( "RETURN" ) != null &&
               element.getChild( "RETURN" ).getValue() != null &&
               !element.getChild( "RETURN" ).getValue().equals( "" ) ) {

            String attribution;

            // As elsewhere, a variable bound to empty text aborts, and a parameter marker takes
            // precedence.
            if ( (attribution = getVariable( element.getAttributeValue( "RETURN" ) )) != null ) {

               if ( attribution.equals( "" ) ) {

                  gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE );
               }
            }

            final String inputMark = getInput( element.getAttributeValue( "RETURN" ) );
            final String mark      = inputMark == null ? attribution : inputMark;

            out.append( mark ).append( a.a( "" ) );
         }

         // The call goes through WFRRuleActivities, named by its simple class name, followed by
         // the REALNAME.
         out.append( WFRRuleActivities.class.getSimpleName() ).append( a.a( "" ) ).
             append( realName ).append( a.a( "" ) );

         out.append( a.a( "" ) );

         final Element listParams;
         final List params;

         if (( listParams = element.getChild( "PARAMS" )) != null &&
               ( params = listParams.getChildren()) != null &&
               !params.isEmpty() ) {

            // Arguments accept the same four kinds as function arguments, with separators only
            // between entries; an unknown kind is reported against the activity.
            out.append( a.a( "" ) );

            for ( Iterator it = params.iterator(); it.hasNext(); ) {

               final Element param = (Element)it.next();

                     if ( "FUNCTION".equals( param.getName() ) )  parseFunction( param, indent, out, false );
                else if ( "VARIABLE".equals( param.getName() ) )  parseVariable( param, indent, out );
                else if ( "CONSTANT".equals( param.getName() ) )  parseConstant( param, indent, out );
                else if ( "CALLRULE".equals( param.getName() ) )  parseCallRule( param, "", true, false, false, out );
                else gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE );

               if ( it.hasNext() ) {

                  out.append( a.a( "" ) );
               }
            }
         }

         out.append( a.a( "" ) );
         appendNewLine( out );
      }
   }

   /*****************************************************************************************************************
    Transcrever um retorno da regra.
    @param Element element Elemento
    @param String indent Identacao
    @param StringBuilder out Buffer
    *****************************************************************************************************************/

   public
   void parseReturn ( final Element element, final String indent, final StringBuilder out ) throws Exception {

      // The profile start wraps the whole statement, while the open and close hooks wrap only the
      // returned value, so the three calls must stay in this order.
      insertComment( out, element.getAttributeValue( "DESCRIPTION" ), indent );

      final List children = element.getChildren();

      if ( rule.isProfileMode() ) {

         parseProfileReturnStart( element, indent, out );
      }

      out.append( indent );
      out.append( a.a( "" ) );

      if ( rule.isProfileMode() ) {

         parseProfileReturnEndOpen( element, out );
      }

      // Only the first child is returned; without children a fallback piece is written.
      if ( children != null && !children.isEmpty() ) {

         final Element e = (Element)children.iterator().next();

              if ( "VARIABLE".equals( e.getName() ) ) parseVariable( e, indent, out );
         else if ( "CONSTANT".equals( e.getName() ) ) parseConstant( e, indent, out );
         else if ( "FUNCTION".equals( e.getName() ) ) parseFunction( e, indent, out, false );
         else if ( "CALLRULE".equals( e.getName() ) ) parseCallRule( e, indent, false, false, false, out );
         else gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE );
      }
      else {

         out.append( a.a( "" ) );
      }

      if ( rule.isProfileMode() ) {

         parseProfileReturnEndClose( element, out );
      }

      out.append( a.a( "" ) );
      appendNewLine( out );
   }

   /*****************************************************************************************************************
    Transcrever um comentario.
    @param Element e Elemento
    @param String indent Indentacao
    @param StringBuilder out Buffer
    *****************************************************************************************************************/

   public
   void parseRemark ( final Element e, final String indent, final StringBuilder out ) {

      // The remark text becomes a comment block; nothing executable is written.
      insertComment( out, e.getValue(), indent );
   }

   /*****************************************************************************************************************
    Transcrever um laco.
    @param Element element Elemento
    @param String indent Identacao
    @param StringBuilder out Buffer
    *****************************************************************************************************************/

   public
   void parseLoop ( final Element element, final String indent, final StringBuilder out ) throws Exception {

      // The description comment comes first, then the loop header; a missing CONDITION aborts only
      // after the header has been written.
      insertComment( out, element.getAttributeValue( "DESCRIPTION" ), indent );

      final Element condition;

      condition = element.getChild( "CONDITION" );

      out.append( indent ); out.append( a.a( "" ) );

      if ( rule.isProfileMode() ) {

         parseProfileLoopStart( element, out );
      }

      if ( condition != null ) {

         final List conditionChildren;

         // An empty CONDITION writes no condition and raises no error either, unlike
         // parseDecision.
         if(!(conditionChildren = condition.getChildren()).isEmpty()) {

            final Element ec = (Element)conditionChildren.get( 0 );

            if ( "FUNCTION".equals( ec.getName() ) ) {

               parseFunction( ec, indent, out, false );
            }
            else if ( "VARIABLE".equals( ec.getName() ) ) {

               parseVariable( ec, indent, out );
            }
            else if ( "CONSTANT".equals( ec.getName() ) ) {

               parseConstant( ec, indent, out );
            }
            else if ( "CALLRULE".equals( ec.getName() ) ) {

               parseCallRule( ec, "", true, false, false, out );
            }
            else {

               gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE );
            }
         }
      }
      else {

         gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_LOOP_INVALID_DECISION );
      }

      // The boolean suffix and the profile end close the condition, as in parseDecision.
      out.append( appendBooleanExpression() );

      if ( rule.isProfileMode() ) {

         parseProfileLoopEnd( element, out );
      }

      out.append( a.a( "" ) );

      appendNewLine( out );

      out.append( indent ); appendTab( out ); out.append( a.a( "" ) );

      appendNewLine( out );

      Element action;

      // The body is nested one level deeper; a missing ACTION leaves the loop with only the pieces
      // written around it.
      if (( action = element.getChild( "ACTION" ) ) != null ) {

         parseAction( action, indent + "  ", out );
      }

      // In debug mode the loop's debug line is repeated at the end of the body, in addition to the
      // one parseAction writes before the loop.
      if ( rule.isDebugMode() ) {

         parseDebug( element, indent, out );
      }

      out.append( indent ); out.append( a.a( "" ) ); appendNewLine( out );
   }

   /*****************************************************************************************************************
    Complementos de um SQL
    *****************************************************************************************************************/

   protected
   abstract void parseSQLConstant ( Element        element,
                                    String         indent,
                                    String         rsw,
                                    StringBuilder  lead ) throws Exception;

   /*****************************************************************************************************************
    Transcrever uma chamada de regra dentro de um SQL.
    @param Element element Elemento
    @param StringBuilder out Buffer
    @param List<String> params Parametros
    @param boolean isSegmentStack No segmento inicial
    @param StringBuilder rsw Buffer
    *****************************************************************************************************************/

   private
   void parseCallRuleForSQL ( final Element        element,
                              final StringBuilder  out,
                              final List<String>   params,
                              final boolean        isSegmentStack,
                              final StringBuilder  rsw ) throws Exception {

      // isSegmentStack marks the first element of a segment, the only case in which rsw gets the
      // prefix.
      if ( isSegmentStack ) {

         rsw.append( a.a( "" ) );
      }

      // The call is built in a local buffer so it can go either into out or, as a single entry,
      // into params.
      StringBuilder localBuffer = new StringBuilder();

      localBuffer.append( a.a( "" ) );

      String nameID = element.getAttributeValue( "NAME" );

      // NAME must be present, since its value is compared without a null check; an empty name
      // aborts.
      if ( nameID.equals( "" ) ) {

         gerarMensagemErro( element, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND );
      }

      // nome

      localBuffer.append( a.a( "" ) );
      localBuffer.append( a.a( "" ) ).append( nameID ).append( a.a( "" ) );

      // parametros

      localBuffer.append( a.a( "" ) ).append( a.a( "" ) );

      if ( parseRuleSQLParams( element, localBuffer, rsw ) ) {

         localBuffer.append( a.a( "" ) );
      }
      else {
         localBuffer.append( a.a( "" ) ).append( a.a( "" ) );
      }

      // With params null the call joins the SQL text directly; otherwise it becomes one bind
      // entry.
      if ( params == null ) {

         out.append( localBuffer.toString() );
      }
      else {

         params.add( localBuffer.toString() );
      }
   }

   /*****************************************************************************************************************
    Perfil e depuracao.
    *****************************************************************************************************************/

   public
   void parseDebug ( final Element element, final String indent, final StringBuilder out ) throws Exception {

      final Attribute component;

      // Only elements with a COMPONENTNAME get a debug line; a non-blank description is also
      // written as a comment, and the escaped, trimmed description travels in the debug line
      // itself.
      if (( component = element.getAttribute( "COMPONENTNAME" ) ) != null ) {

         String description;

         if (( description = element.getAttributeValue( "DESCRIPTION" ) ) == null ) {

            description = "";
         }
         else {

            description = description.trim();
         }

         if ( description.length() > 0 ) {

            insertComment( out, a.a( "" ) + description, indent );
         }

         final String name = component.getValue();

         out.append( indent );
         out.append( a.a( "" ) ).append( name ).append( a.a( "" ) );
         out.append( a.a( "" ) ).append( Functions.stringToJava( description ) ).append( a.a( "" ) );
         appendNewLine( out );
      }
   }

   /**
    * Opens the rule-wide profile section; getFunction writes parseProfileFlowEnd after the action
    * body to close it.
    */
   public
   void parseProfileFlowStart ( final String indent, final StringBuilder out ) throws Exception {

      out.append( indent );
      out.append( a.a( "" ) );
      appendNewLine( out );
      out.append( indent );
      out.append( a.a( "" ) );
      appendNewLine( 2, out );
   }

   /**
    * Closes what parseProfileFlowStart opened; its middle line is indented one step further.
    */
   public
   void parseProfileFlowEnd ( final String indent, final StringBuilder out ) throws Exception {

      out.append( indent );
      out.append( a.a( "" ) );
      appendNewLine( out );
      out.append( indent );
      appendTab( out );
      out.append( a.a( "" ) );
      appendNewLine( out );
      out.append( indent );
      out.append( a.a( "" ) );
      appendNewLine( 2, out );
   }

   /**
    * Per-statement profile start, written only for elements with a COMPONENTNAME; it embeds the
    * component name, the escaped trimmed description and the element name.
    * parseProfileExpressionEnd tests the same attribute, so starts and ends pair up.
    */
   public
   void parseProfileExpressionStart ( final Element element, final String indent, final StringBuilder out ) throws Exception {

      final Attribute component;

      if (( component = element.getAttribute( "COMPONENTNAME" ) ) != null ) {

         String description;

         if (( description = element.getAttributeValue( "DESCRIPTION" ) ) == null ) {

            description = "";
         }
         else {

            description = description.trim();
         }

         final String name = component.getValue();

         appendNewLine( out );
         out.append( indent );
         out.append( a.a( "" ) ).append( name ).append( a.a( "" ) );
         out.append( a.a( "" ) ).append( Functions.stringToJava( description ) ).append( a.a( "" ) ).append( element.getName() ).append( a.a( "" ) );
         appendNewLine( out );
      }
   }

   /**
    * Writes the end only when the matching start was written, using the same COMPONENTNAME test.
    */
   public
   void parseProfileExpressionEnd ( final Element element, final String indent, final StringBuilder out ) throws Exception {

      if ( element.getAttribute( "COMPONENTNAME" ) != null ) {

         appendNewLine( out );
         out.append( indent );
         out.append( a.a( "" ) );
         appendNewLine( 2, out );
      }
   }

   /**
    * Profile start for RULERETURN, shaped like the expression start but without the element name;
    * parseReturn calls it before indenting the return.
    */
   public
   void parseProfileReturnStart ( final Element element, final String indent, final StringBuilder out ) throws Exception {

      final Attribute component;

      if (( component = element.getAttribute( "COMPONENTNAME" ) ) != null ) {

         String description;

         if (( description = element.getAttributeValue( "DESCRIPTION" ) ) == null ) {

            description = "";
         }
         else {

            description = description.trim();
         }

         final String name = component.getValue();

         appendNewLine( out );
         out.append( indent );
         out.append( a.a( "" ) ).append( name ).append( a.a( "" ) );
         out.append( a.a( "" ) ).append( Functions.stringToJava( description ) ).append( a.a( "" ) );
         appendNewLine( out );
      }
   }

   /**
    * Written just before the returned value; parseProfileReturnEndClose writes its counterpart
    * after the value.
    */
   public
   void parseProfileReturnEndOpen ( final Element element, final StringBuilder out ) throws Exception {

      if ( element.getAttribute( "COMPONENTNAME" ) != null ) {

         out.append( a.a( "" ) );
      }
   }

   /**
    * Counterpart of parseProfileReturnEndOpen, guarded by the same attribute test.
    */
   public
   void parseProfileReturnEndClose ( final Element element, final StringBuilder out ) throws Exception {

      if ( element.getAttribute( "COMPONENTNAME" ) != null ) {

         out.append( a.a( "" ) );
      }
   }

   /**
    * Inline profile marker placed in the decision header before the condition, without newlines,
    * so the header stays on one line.
    */
   public
   void parseProfileDecisionStart ( final Element element, final StringBuilder out ) throws Exception {

      final Attribute component;

      if (( component = element.getAttribute( "COMPONENTNAME" ) ) != null ) {

         String description;

         if (( description = element.getAttributeValue( "DESCRIPTION" ) ) == null ) {

            description = "";
         }
         else {

            description = description.trim();
         }

         final String name = component.getValue();

         out.append( a.a( "" ) ).append( name ).append( a.a( "" ) );
         out.append( a.a( "" ) ).append( Functions.stringToJava( description ) ).append( a.a( "" ) );
      }
   }

   /**
    * Inline end marker after the condition's boolean suffix.
    */
   public
   void parseProfileDecisionEnd ( final Element element, final StringBuilder out ) throws Exception {

      if ( element.getAttribute( "COMPONENTNAME" ) != null ) {

         out.append( a.a( "" ) );
      }
   }

   /**
    * Inline profile marker in the loop header, shaped like the decision start.
    */
   public
   void parseProfileLoopStart ( final Element element, final StringBuilder out ) throws Exception {

      final Attribute component;

      if (( component = element.getAttribute( "COMPONENTNAME" ) ) != null ) {

         String description;

         if (( description = element.getAttributeValue( "DESCRIPTION" ) ) == null ) {

            description = "";
         }
         else {

            description = description.trim();
         }

         final String name = component.getValue();

         out.append( a.a( "" ) ).append( name ).append( a.a( "" ) );
         out.append( a.a( "" ) ).append( Functions.stringToJava( description ) ).append( a.a( "" ) );
      }
   }

   /**
    * Inline end marker after the loop condition.
    */
   public
   void parseProfileLoopEnd ( final Element element, final StringBuilder out ) throws Exception {

      if ( element.getAttribute( "COMPONENTNAME" ) != null ) {

         out.append( a.a( "" ) );
      }
   }

   /*****************************************************************************************************************
    Montar o codigo de uma funcao Java.
    @param String body Corpo da funcao
    @param String header Cabecalho
    @param String name Nome
    @param String arguments Argumentos
    @return StringBuilder Codigo
    *****************************************************************************************************************/

   public
   StringBuilder compileJavaFunction ( final String body,
                                       final String header,
                                       final String name,
                                       final String arguments ) {

      // Builds a standalone text in a new buffer, leaving classContent untouched: the header, the
      // name repeated in several pieces, the arguments, the current API version, the escaped name,
      // then the body, a newline and closing pieces.
      final StringBuilder out = new StringBuilder();

      out.append( a.a( "" ) ).append( header ).append( a.a( "" ) );
      out.append( a.a( "" ) );
      out.append( a.a( "" ) );
      out.append( a.a( "" ) );
      out.append( a.a( "" ) );
      out.append( a.a( "" ) );
      out.append( a.a( "" ) );
      out.append( a.a( "" ) );
      out.append( a.a( "" ) + name + a.a( "" ) ).append( arguments ).append( a.a( "" ) );
      out.append( a.a( "" ) + name + a.a( "" ) );
      out.append( a.a( "" ) );
      out.append( a.a( "" ) );
      out.append( a.a( "" ) + name + a.a( "" ) );
      out.append( a.a( "" ) );
      out.append( a.a( "" ) );
      out.append( a.a( "" ) );
      // The API version comes from a sys property, so sys must be set.
      out.append( a.a( "" ) ).append( sys.getProperty( ComponentProperty.CURRENT_API_VERSION ) ).append( a.a( "" ) );
      out.append( a.a( "" ) );
      out.append( a.a( "" ) );
      out.append( a.a( "" ) );
      out.append( a.a( "" ) + Functions.stringToJava( name ) + a.a( "" ) );
      out.append( body );
      out.append( "\n" );
      out.append( a.a( "" ) );
      out.append( a.a( "" ) );

      return out;
   }

   /*****************************************************************************************************************
    Gerar a excecao de compilacao do componente.
    @param Element element Elemento
    @param ExceptionMessage message Mensagem
    *****************************************************************************************************************/

   protected
   void gerarMensagemErro ( final Element element, final ExceptionMessage message ) throws Exception {

      // Always throws, so callers never continue past it even though it is declared void; the
      // exception carries the rule's original name with the element's COMPONENTNAME and
      // DESCRIPTION, either of which may be null.
      final String description   = element.getAttributeValue( "DESCRIPTION" );
      final String componentName = element.getAttributeValue( "COMPONENTNAME" );

      throw new WFRRuleException( message, rule.getNomeOriginal(), componentName, description );
   }

   /*****************************************************************************************************************
    Auxiliares.
    @param String id
    @return String Valor
    *****************************************************************************************************************/

   protected String getVariable ( final String id ) {

      // Keys are upper-cased and trimmed both on store and on lookup, so " total " and TOTAL
      // match; toUpperCase uses the default locale, and a null id throws NullPointerException.
      return this.variable.get( id.toUpperCase().trim() );
   }

   /**
    * Same normalization for parameters; returns null for names that are not parameters, which
    * callers use to fall back to the variable map.
    */
   protected String getInput ( final String id ) {

      return this.input.get( id.toUpperCase().trim() );
   }

   /**
    * A later registration of the same normalized name replaces the earlier marker.
    */
   protected void putVariable ( final String id, final String value ) {

      this.variable.put( id.toUpperCase().trim(), value );
   }

   protected void putInput ( final String id, final String value ) {

      this.input.put( id.toUpperCase().trim(), value );
   }

   protected void insertComment ( final StringBuilder out, final String comment, final String inTab ) {

      // A null inTab means no indentation, and a null or blank comment writes nothing.
      final String       indent = ( inTab == null ? "" : inTab );

      if ( comment == null || comment.trim().length() == 0 ) return;

      int     linum  = 1;
      // The text is trimmed, passed through a regular-expression removal and split on line feeds;
      // each line is written on its own indented line.
      String [] aLines = comment.trim().replaceAll( a.a( "" ), "" ).split( "\n" );

      appendNewLine( out );

      out.append( indent ).append( a.a( "" ) );
      appendNewLine( out );

      for ( int n = 0, m = aLines.length; n < m; n++ ) {

         final String zline = aLines[ n ];

         out.append( indent ).append( a.a( "" ) ).append( zline );

         // linum counts written lines, so every line but the last gets an extra trailing piece.
         // Example: the text "a\nb" yields two lines, and only the first gets that piece.
         if ( linum++ < aLines.length ) {

            out.append( a.a( "" ) );
         }

         appendNewLine( out );
      }

      // The closing line uses the same indent as the opening one.
      out.append( indent ).append( a.a( "" ) );
      appendNewLine( out );
   }

   /**
    * Walks the text one character at a time: backslash, double quote and line feed are each
    * replaced, and every other character, carriage return and tab included, is copied as is. A
    * null value throws NullPointerException.
    */
   protected String textToString ( final String value ) {

      StringBuilder out = new StringBuilder();
      char          c;

      for ( int i = 0, s = value.length(); i < s; i++ ) {

         switch ( (c = value.charAt( i )) ) {

            case '\\':
               out.append( a.a( "" ) );
               break;

            case '"':
               out.append( a.a( "" ) );
               break;

            case '\n':
               out.append( a.a( "" ) );
               break;

            default:
               out.append( c );
               break;
         }
      }

      return out.toString();
   }

   /*****************************************************************************************************************
    Tabulacao.
    @param int space Espaco desejado
    @return String Espacos
    *****************************************************************************************************************/

   protected String tab ( int space ) {

      // Two spaces per level, the same unit as appendTab and the two-space nesting used by the
      // parse methods; tab(2) gives four spaces, and zero or a negative count gives an empty
      // string.
      String tabs = "";

      for ( ; space > 0; space-- ) {

         tabs += "  ";
      }

      return tabs;
   }

   /**
    * Requires sys to be set.
    */
   protected Resources getResources() {

      return sys.getResources();
   }

   protected void appendNewLine ( final StringBuilder out ) {

     appendNewLine( 1, out );
   }

   /**
    * Zero or a negative count appends nothing.
    */
   protected void appendNewLine ( int iterations, final StringBuilder out ) {

     for ( ; iterations > 0; iterations-- ) {

       out.append( "\n" );
     }
   }

   /**
    * String form of appendNewLine, with the same count rule.
    */
   protected String newLine ( int iterations ) {

     String out = "";

     for ( ; iterations > 0; iterations-- ) {

       out += "\n";
     }

     return out;
   }

   protected void appendTab ( final StringBuilder out ) {

      appendTab( 1, out );
   }

   /**
    * Same two-space unit as tab.
    */
   protected void appendTab ( int iterations, final StringBuilder out ) {

      for ( ; iterations > 0; iterations-- ) {

         out.append( "  " );
      }
   }

   protected String getActivityID() {

     // Pre-increment: the first id is ACTIVITY1, then ACTIVITY2; the counter belongs to the
     // instance and is never reset.
     return "ACTIVITY" + ++activityNum;
   }

   protected String getParamID() {

      // The first call gives PARAM1.
      return "PARAM" + ++parameterNum;
   }

   /*
    *  Parametros de um SQL
    */

   private
   void setSQLParameters ( final List<String> params,
                           final boolean manyCommands,
                           final StringBuilder stream,
                           final String indent ){

      // With markers, a piece and their count are written, then each marker on its own line
      // indented two spaces beyond indent. Example: two markers with an indent of four spaces give
      // the count 2 and two lines starting with six spaces. Without markers, one closing piece is
      // written, plus another when the command is the only one.
      if ( params != null && !params.isEmpty() ) {

         stream.append( a.a( "" ) ).append( params.size() );

         for ( Iterator it = params.iterator(); it.hasNext(); ) {

            final String param = (String)it.next();

            stream.append( a.a( "" ) ).append( "\n" ).append( indent + "  " ).append( param );
         }
      }
      else
      {
         stream.append( a.a( "" ) );

         if ( !manyCommands ) {

            stream.append( a.a( "" ) );
         }
      }
   }
}
