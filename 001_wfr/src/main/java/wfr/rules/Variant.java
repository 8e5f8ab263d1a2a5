/*
 * Holds one dynamically typed value in one of several slots (double, long, string builder, date,
 * result set, boolean or any object), with the `type` field naming which slot is live.
 * Constructors and the private setValue overloads sort incoming Java values, JDBC large objects,
 * arrays and Gson trees into a slot. getDouble, getLong, getString, getDate, getBoolean and
 * toObject convert the live slot into the requested form on demand. The same value can be rendered
 * as a JavaScript fragment (toJS), as nested debug XML (getXMLString), as a shortened label
 * (getReducedString), as a JNA native argument, or as an instance of a Java class through
 * reflection. Shared constants such as VARIANT_NULL are flagged static in a static block so that
 * the in-place string editors refuse to change them.
 */
package wfr.rules;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamReader;

import oracle.sql.CLOB;

import org.apache.axiom.om.util.StAXUtils;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.sys.Data;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WebrunClassLoader;

/**
 * Instances are mutable. compareTo dispatches on this instance's type and converts the other
 * operand with the matching getter, so a.compareTo(b) and b.compareTo(a) can use different
 * conversions.
 */
public class Variant implements Comparable<Variant> {
	/**
	 * Shared default slot values; setNull and the field initializers put these same instances back
	 * into idle slots, so a slot that is not live still holds a non-null value.
	 */
	private static final Double DOUBLE_ZERO = Double.valueOf(0F);
	private static final Long LONG_ZERO = Long.valueOf(0L);
	private static final java.util.Date DATE_1980 = Functions.toDate(a.a(""),a.a(""));
	public static final String TABX =  "  ";

	/**
	 * Native type names accepted by getJNAType and getJNAValue; both compare with equals, so the
	 * match is exact and case-sensitive ("BYTE" is accepted, "byte" is not).
	 */
	private static final String NATIVE_TYPE_CHAR = "char";
	private static final String NATIVE_TYPE_WCHAR = "wchar";
	private static final String NATIVE_TYPE_BYTE = "BYTE";
	private static final String NATIVE_TYPE_SHORT = "short";
	private static final String NATIVE_TYPE_LONG = "long";
	private static final String NATIVE_TYPE_INT = "int";
	private static final String NATIVE_TYPE_FLOAT = "float";
	private static final String NATIVE_TYPE_DOUBLE = "double";

	private static final String NATIVE_TYPE_WORD = "WORD";
	private static final String NATIVE_TYPE_DWORD = "DWORD";
	private static final String NATIVE_TYPE_HANDLE = "HANDLE";

	private static final String NATIVE_TYPE_LONG64 = "long64";
	private static final String NATIVE_TYPE_TCHAR = "TCHAR";
	private static final String NATIVE_TYPE_BOOL = "bool";
	private static final String NATIVE_TYPE_CHARARRAY = "char*";
	private static final String NATIVE_TYPE_LPCSTR = "";
	private static final String NATIVE_TYPE_LPVOID = "";
	private static final String NATIVE_TYPE_POINTER = "void*";

	/**
	 * Depth limit for getXMLString: the public call starts at level 1 and each list or map element
	 * is rendered at level+1, so a top-level object (1) and its elements (2) are expanded, while
	 * objects at level 3 fall back to getString.
	 */
	private static final int MAX_OBJECT_XML_LEVEL = 2;

	/**
	 * Default cut-off for the getReducedString overloads that take no maxChars; a 250-character
	 * string becomes its first 100 characters plus a fixed suffix.
	 */
	private static final int VALUE_MAX_CHARS = 100;

	private static final Boolean BOOLEAN_FALSE = Boolean.valueOf(false);
	private static final Boolean BOOLEAN_TRUE = Boolean.valueOf(true);

	/**
	 * Templates filled by Functions.formatMessage through numbered {n} placeholders;
	 * DEBUG_XML_VARIABLE receives six arguments from getXMLString, and the attribute template
	 * receives size, precision and scale fragments that are empty when a column has none.
	 */
	private static final String DEBUG_XML_HEADER = a.a("") + Settings.CHARSET + a.a("");
	private static final String DEBUG_XML_VARIABLE = DEBUG_XML_HEADER + a.a("");
	private static final String DEBUG_XML_ENTITY = "<ENTITY NAME=\"{0}\" FRIENDLY_NAME=\"{1}\">";
	private static final String DEBUG_XML_ATTRIBUTE = "<ATTRIBUTE NAME=\"{0}\" FRIENDLY_NAME=\"{1}\" TYPE=\"{2}\"{3}{4}{5}/>";
	private static final String DEBUG_XML_FIELD = "<FIELD NAME=\"{0}\" ISNULL=\"{1}\">{2}</FIELD>";
	
	/**
	 * One empty builder shared by every empty STRING value; append checks it by identity and
	 * stores a fresh copy instead of appending into it.
	 */
	private static final StringBuilder STRING_CLEAN = new StringBuilder();

	private static Logger logger=Logger.getLogger(Variant.class);

	/**
	 * Set only through setStatic; append, replaceFirst and replaceAll throw when it is true, while
	 * the typed setters do not consult it.
	 */
	private boolean staticVariant;
	/**
	 * Value slots: only the one selected by type is meaningful. Setters for one type do not clear
	 * the others, so after setLong on a STRING variant the old text still sits in vstr until
	 * setNull runs.
	 */
	private Double vdouble=DOUBLE_ZERO;
	private Long vlong=LONG_ZERO;
	private StringBuilder vstr=STRING_CLEAN;
	private Date vdate=DATE_1980;
	private ResultSet vrset;
	private Boolean vbool=BOOLEAN_FALSE;
	private Object vobject;
	private WFRRuleType type;

	/**
	 * These constants depend on DOUBLE_ZERO, STRING_CLEAN and the other defaults declared above,
	 * because static initializers run in textual order; declared earlier, they would be built from
	 * fields that are still null.
	 */
	public static final Variant VARIANT_LONG_ZERO = new Variant(LONG_ZERO);
	public static final Variant VARIANT_DOUBLE_ZERO = new Variant(DOUBLE_ZERO);
	public static final Variant VARIANT_DATE_1980 = new Variant(DATE_1980);
	public static final Variant VARIANT_TRUE = new Variant(BOOLEAN_TRUE);
	public static final Variant VARIANT_FALSE = new Variant(BOOLEAN_FALSE);
	/**
	 * The cast selects the Object constructor, which stores NULL; an uncast null would match
	 * several overloads and not compile.
	 */
	public static final Variant VARIANT_NULL = new Variant((Object)null);
	public static final Variant VARIANT_STRING_EMPTY = new Variant("");

	static{
		// Runs once all seven constants exist and flags each of them; staticVariant lists which
		// methods honour the flag.
		VARIANT_LONG_ZERO.setStatic(true);
		VARIANT_DOUBLE_ZERO.setStatic(true);
		VARIANT_DATE_1980.setStatic(true);
		VARIANT_TRUE.setStatic(true);
		VARIANT_FALSE.setStatic(true);
		VARIANT_NULL.setStatic(true);
		VARIANT_STRING_EMPTY.setStatic(true);
	}


  /**
   * True for DOUBLE, LONG, or an OBJECT wrapping a Number (such as the Integer that
   * setValue(JsonElement) stores for JSON 5); a STRING like "12" gives false even though getDouble
   * may parse it.
   */
  public Boolean isNumeric() 
  {
    return((this.type==WFRRuleType.DOUBLE) || (this.type==WFRRuleType.LONG) || (this.type==WFRRuleType.OBJECT&&(this.vobject instanceof Number)) );
  }

	public Variant(ResultSet rs){
		super();
		setValue(rs);
	}
  /**
   * Goes straight to setValue(String), so the text is not scanned for the JSON markers that
   * setValue(Object) checks; "" shares STRING_CLEAN.
   */
  public Variant(String vstring)
  {
    super();
    setValue(vstring);
  }

	/**
	 * For a STRING the live internal builder is returned, so edits by the caller change this
	 * variant, which replaceFirst and replaceAll rely on; for any other type a new builder holding
	 * getString() is returned and edits stay local.
	 */
	public StringBuilder getStringBuilder() {
		if (this.type==WFRRuleType.STRING)
			return this.vstr;
		else
			return new StringBuilder(getString());
	}

	private void setValue(Date value){
		if (value==null)
			setNull();
		else{
			this.vdate=value;
			this.type=WFRRuleType.DATE;
		}
	}

	/**
	 * Copies the text into a new builder so later edits to the argument do not reach this variant;
	 * an empty argument maps to the shared STRING_CLEAN.
	 */
	private void setValue(StringBuilder value){
		if (value==null)
			setNull();
		else{
			if (value.length()==0)
				this.vstr=STRING_CLEAN;
			else
				this.vstr  = new StringBuilder(value);
			this.type=WFRRuleType.STRING;
		}
	}

	private void setValue(Double value){
		if (value==null)
			setNull();
		else{
			this.vdouble=value;
			this.type=WFRRuleType.DOUBLE;
		}
	}

	/**
	 * Hands the previous long slot to VariantPool.remove before overwriting it, whatever the
	 * current type is; a null argument turns the variant NULL.
	 */
	public void setLong(Long value) {
		VariantPool.remove(vlong);
		if (value == null)
			setNull();
		else {
			vlong = value;
			this.type = WFRRuleType.LONG;
		}
	}	
	
	public Object getObject() throws WFRRuleException{
		return toObject();
	}
	
	/**
	 * Starts from -1 and overwrites it only on a match, so a NULL this against a non-NULL operand,
	 * or a non-NULL this against null, yields -1. Any exception from the operand's getter is
	 * caught below and also leaves -1.
	 */
	@Override
	public int compareTo(Variant o) throws ClassCastException {
		int ret=-1;
		try{
			if (type==WFRRuleType.NULL&&o==null) 
				ret= 0;			
			else if (type==WFRRuleType.NULL&&o!=null) {
				if (o.getType()==WFRRuleType.NULL)
					ret= 0;
			}
			else if (type!=WFRRuleType.NULL&&o!=null){
				// Each case converts the operand with this instance's type: comparing Variant(2.5)
				// with Variant(3L) reads 3L through getDouble as 3.0 and returns -1.
				switch (type){
				case DOUBLE:
					if (vdouble.doubleValue()==o.getDouble().doubleValue())
						ret= 0;
					else if (vdouble.doubleValue()>o.getDouble().doubleValue())
						ret= 1;
					else
						ret= -1;
					break;
				case LONG:
					if (vlong.longValue()==o.getLong().longValue())
						ret= 0;
					else if (vlong.longValue()>o.getLong().longValue())
						ret= 1;
					else
						ret= -1;
					break;
				case STRING:
					// Lexicographic String.compareTo against the operand's getString text, so "10"
					// sorts before "9".
					ret= vstr.toString().compareTo(o.getString());
					break;
				case DATE:
					try{
						ret= vdate.compareTo(o.getDate());
					}catch (Exception e){
						ret=-1;
					}
					break;
				case RESULTSET:
					// Result sets are equal only when they are the same object; otherwise -1,
					// never 1.
					ret= vrset==o.getResultSet()?0:-1;
					break;
				case BOOLEAN:
					// Equal booleans give 0 and unequal ones -1 in both directions, so true and
					// false have no ordering.
					ret= vbool.booleanValue()==o.getBoolean().booleanValue()?0:-1;
					break;
				case OBJECT:
					// Tries equals first, then the stored object's own compareTo; a non-Comparable
					// object that is not equal gives -1.
					if (vobject.equals(o.getObject()))
						ret=0;
					else if (vobject instanceof Comparable)
						ret=((Comparable<Object>)Comparable.class.cast(vobject)).compareTo(o.getObject()); 
					else
						ret=-1;
					break;
				default:
					break;
				}
			}
		}catch (Exception e){
			// Conversion failures surface only in the log; the caller sees the -1 set at the
			// start.
			logger.error("SYSTEM", "",e);
		}
		return ret;
	}

	public Variant replaceFirst(String src, String replace) throws Exception {
		if (this==VARIANT_NULL)
			throw new Exception (a.a(""));
		if (isStatic())
			throw new Exception (a.a(""));

		// A STRING is edited through its live builder; any other type gets a detached copy of
		// getString(), which is stored back below. Variant(12L).replaceFirst("1","9") edits "12"
		// to "92" and the variant becomes STRING "92".
		StringBuilder sb=getStringBuilder();
		int s=sb.indexOf(src);
		int e=s+src.length();

		// indexOf gives -1 when src is absent, leaving the text unchanged; an empty src matches at
		// 0 and inserts replace at the start.
		if (s>=0&&e<=sb.length())
			sb.replace(s, e, replace);

		// Storing the detached copy is what makes the edit visible for non-STRING types, and it
		// changes the type to STRING.
		if (this.type!=WFRRuleType.STRING)
			this.setValue(sb);

		return this;
	}

	/**
	 * Copy constructor: scalar slots are re-boxed and STRING text is copied into a new builder by
	 * setValue(StringBuilder), but dates, result sets and OBJECT values are shared by reference
	 * with the source.
	 */
	public Variant(Variant value) throws WFRRuleException{
		super();
		if (value==null)
			setNull();
		else{
			switch (value.getType()){
			case DOUBLE:
				setValue(value.getDouble());
				break;
			case LONG:
				setValue(value.getLong());
				break;
			case STRING:
				setValue(value.getStringBuilder());
				break;
			case DATE:
				setValue(value.getDate());
				break;
			case RESULTSET:
				setValue(value.getResultSet());
				break;
			case BOOLEAN:
				setValue(value.getBoolean());
				break;
			case OBJECT:
				// getObject returns the stored object and setValue(Object) re-sorts it; a List or
				// Map stays OBJECT and is the same instance as in the source.
				setValue(value.getObject());
				break;
			default:
				setNull();
				break;
			}
		}
	}

	/**
	 * Strict accessor: any type other than RESULTSET, NULL included, throws instead of converting.
	 */
	public ResultSet getResultSet() throws WFRRuleException {
		if (this.type!=WFRRuleType.RESULTSET)
			throw new WFRRuleException(ExceptionMessage.ERROR_DEFINE_VALUE_TABLE_OBJECT);
		return this.vrset;
	}

	/**
	 * Recognises two marker-wrapped JSON forms: when the text starts and ends with a marker pair,
	 * the first 13 or 14 characters and the last character are cut off and the rest is parsed with
	 * Gson and stored through setValue(JsonElement). Anything else returns false so the caller
	 * stores plain text. A malformed body makes Gson's parser throw a runtime exception out of the
	 * setter.
	 */
	private boolean checkJSObject(Object ruleValue) {
		String str=ruleValue.toString();
		if (str.startsWith(a.a(""))&&str.endsWith(a.a(""))){
			str=str.substring(13, str.length()-1);
			JsonParser parser=new JsonParser();
			JsonElement read= parser.parse(str);
			setValue(read);
			return true;
		}
		else if (str.startsWith(a.a(""))&&str.endsWith(a.a(""))){
			str=str.substring(14, str.length()-1);
			JsonParser parser=new JsonParser();
			JsonElement read= parser.parse(str);
			setValue(read);
			return true;
		}
		else
			return false;
	}

	public Variant(double vdouble){
		this(Double.valueOf(vdouble));
	}

	/**
	 * Trims by default, so null or whitespace-only text becomes NULL.
	 */
	public Variant(WFRRuleType type,String value) throws WFRRuleException {
		this(type,value,true);
	}

	/**
	 * Replace action is executed on the reference of the object and not on his copy.
	 */
	public Variant replaceAll(String src,String replace)throws Exception {
		if (this==VARIANT_NULL)
			throw new Exception (a.a(""));
		if (isStatic())
			throw new Exception (a.a(""));

		// Edits in place and returns this: a STRING through its live builder, any other type
		// through a copy of getString() that is stored back as STRING at the end.
		StringBuilder sb=getStringBuilder();
		int fromIndex=0;
		int s=-1;
		int e=-1;
		// The search resumes after the inserted replacement, so inserted text is not rescanned.
		// Trace for "aaa" with src "a" and replace "aa": matches at 0, 2 and 4 give "aaaa",
		// "aaaaa", "aaaaaa", then the search from 6 finds nothing.
		while (fromIndex<=sb.length()&&(s=sb.indexOf(src,fromIndex))!=-1){
			e=s+src.length();
			// For an empty src one extra position is skipped so each gap gets one insertion: "ab"
			// with replace "-" becomes "-a-b-". indexOf of an empty string succeeds at any index
			// up to the length, so the fromIndex<=length bound is what ends that loop.
			fromIndex=s+replace.length()+(src.length()==0?1:0);
			if (s>=0&&e<=sb.length())
				sb.replace(s, e, replace);
		}

		if (this.type!=WFRRuleType.STRING)
			this.setValue(sb);

		return this;
	}

	
	/**
	 * Append action is executed on the reference of the object and not on his copy.
	 */
	public Variant append(Variant... vars) throws Exception{
		
		// Only STRING or NULL variants may be extended; a NULL one becomes STRING with the first
		// argument.
		if (this==VARIANT_NULL)
			throw new Exception (a.a(""));
		if (isStatic())
			throw new Exception (a.a(""));
		if (this.type!=WFRRuleType.STRING&&this.type!=WFRRuleType.NULL)
			throw new Exception (a.a(""));
		
		for (Variant v:vars){
			// When the variant is NULL or holds the shared empty builder, the argument's text is
			// copied into a new builder instead of appended, so STRING_CLEAN stays empty; later
			// arguments append into that new builder. Other types contribute getString(): "n="
			// appended with Variant(5L) gives "n=5". A null element throws NullPointerException.
			if (this.type==WFRRuleType.NULL||this.vstr==STRING_CLEAN)
				this.setValue(v.getStringBuilder());
			else
				this.vstr.append(v.getStringBuilder());
		}
		return this;
	}

	/**
	 * Numbers are read as epoch milliseconds, a DOUBLE rounded first (1500.6 gives 1501 ms); a
	 * STRING is parsed with the thread's Resources; RESULTSET and NULL throw.
	 */
	public Date getDate()
			throws WFRRuleException {
		Date toRet;
		switch (this.type){
		case DOUBLE:
			toRet= new java.util.Date(Math.round(this.vdouble));
			break;
		case LONG:
			toRet= new java.util.Date(this.vlong);
			break;
		case STRING:
			// The parsed result is returned without a null check, unlike the OBJECT branch below,
			// which throws when parsing yields null.
			toRet= Functions.toDate(this.vstr.toString(),Resources.getThreadResources());
			break;
		case DATE:
			toRet= vdate;
			break;
		case RESULTSET:
			throw new WFRRuleException(ExceptionMessage.ERROR_DOUBLE_CONVERSION,ExceptionMessage.LABEL_TABLE);
		case OBJECT:
			if (this.vobject instanceof Date)
				toRet=(Date)this.vobject;
			else
				toRet= Functions.toDate(this.vobject.toString(),Resources.getThreadResources());

			if (toRet==null)
				throw new WFRRuleException(ExceptionMessage.ERROR_VALUE_MUST_BE_DATE,this.vobject.toString());
			else
				break;
		case NULL:
		default:
			throw new WFRRuleException(ExceptionMessage.ERROR_NULL_CONVERSION_NOT_ALLOWED);
		}
		return toRet;
	}

	/**
	 * Reads the whole blob into a byte[] (JDBC positions start at 1) and stores it as OBJECT; a
	 * read failure is logged, not thrown.
	 */
	private void setValue(Blob value){
		if (value==null)
			setNull();
		else{

			try {
				vobject=value.getBytes(1,(int)value.length());
			} catch (SQLException e) {
				logger.error(e);
			}
			this.type=WFRRuleType.OBJECT;
		}
	}

	/**
	 * Renders the result set's column metadata and the values of the row the cursor is on as XML;
	 * returns null unless the variant is a RESULTSET with a non-null set.
	 */
	public String getXMLResultSetCurrentRow() {
		String toRet=null;
		if (this.type==WFRRuleType.RESULTSET&&vrset!=null){
			// Decides whether a value section is written at all; when false only the column
			// definitions appear.
			boolean hasData=DBConnection.resultSetHasData(vrset);
			StringBuilder entitiesDef=new StringBuilder();
			StringBuilder entitiesVal=new StringBuilder();


			StringBuilder sb=new StringBuilder();
			sb.append(a.a(""));
			try {
				ResultSetMetaData md=this.vrset.getMetaData();


				//TABLE
				String t=Functions.stringToXMLString(md.getTableName(1));
				// Table and catalog names come from column 1's metadata, with fixed fallback text
				// when the reported name is blank.
				if (t==null||t.trim().length()==0)
					t=a.a("");
				
				String c=Functions.stringToXMLString(md.getCatalogName(1));
				if (c==null||c.trim().length()==0)
					c=a.a("");

				String entity=Functions.formatMessage(DEBUG_XML_ENTITY,t,c);
				entitiesDef.append(a.a(""));
				entitiesDef.append(entity);

				entitiesVal.append(a.a(""));
				if (hasData)
					entitiesVal.append(a.a(""));


				String name;
				String friendlyName;
				String size;
				String precision;
				String scale;
				Boolean isNull;
				Object oo;
				boolean isDate;
				boolean isTimestamp;
				boolean isTime;

				// Definitions and values go into two separate builders that are joined into the
				// result only after every column has been read.
				for (int i=1;i<=md.getColumnCount();i++){
					name=Functions.stringToXMLString(md.getColumnName(i));
					friendlyName=Functions.stringToXMLString(md.getColumnLabel(i));
					String type=md.getColumnTypeName(i);
					int typeInt=md.getColumnType(i);
					int scaleInt=md.getScale(i);
					// A failing getPrecision is logged and precision stays 0, so type
					// classification still runs for that column.
					int precisionInt=0;
					try{
						precisionInt=md.getPrecision(i);
					}catch(Exception e){
						logger.error(e);
					}

					size="";
					precision="";
					scale="";
					// The type checks below run in order and the first match wins: CLOB before the
					// numeric helpers, binary types only when nothing numeric, boolean or temporal
					// matched, and remaining columns sized by getColumnDisplaySize.
					isDate=Functions.isSQLDate(typeInt);
					isTimestamp=Functions.isSQLTimestamp(typeInt);
					isTime=Functions.isSQLTime(typeInt);

					// map the SQL column type to the attribute type
					if (type.equalsIgnoreCase(a.a(""))||(typeInt==java.sql.Types.CLOB)){
						size=a.a("");
						type=a.a("");
					}else if (Functions.isSQLInteger(typeInt, scaleInt, precisionInt))
					{
						size=a.a("");
						type=a.a("");
					}else if (Functions.isSQLDouble(typeInt, scaleInt, precisionInt))
					{
						size=a.a("");
						scale=a.a("");
						type="float";
					}else if (Functions.isSQLNumeric(typeInt, scaleInt, precisionInt))
					{
						precision=a.a("")+precisionInt+a.a("");
						scale=a.a("")+scaleInt+a.a("");
						type="float";
					}else if (Functions.isSQLBoolean(typeInt))
					{
						type=a.a("");
					}
					else if (isDate) {
						type=a.a("");
					} else if (isTimestamp) {
						type=a.a("");
					} else if (isTime) {
						type=a.a("");
					} else
					{
						if( typeInt==java.sql.Types.BINARY||typeInt==java.sql.Types.BLOB||typeInt==java.sql.Types.VARBINARY||typeInt==java.sql.Types.LONGVARBINARY)
							type=a.a("");
						else{
							type=a.a("");
							size=a.a("")+md.getColumnDisplaySize(i)+a.a("");
						}
					}

					// size, precision and scale hold ready-made attribute fragments or empty
					// strings for the template's last three slots.
					String entityDef=Functions.formatMessage(DEBUG_XML_ATTRIBUTE,name,friendlyName,type,size,precision,scale);
					entitiesDef.append(entityDef);
					if (hasData){
						// getObject detects SQL NULL; the flag goes into the field element and the
						// value text stays empty.
						isNull=(oo=this.vrset.getObject(i))==null;
						String val="";
						if (!isNull){
							// Binary values are Base64-encoded, date, timestamp and time columns
							// are re-read with the typed getters and formatted with fixed
							// patterns, and anything else is XML-escaped text.
							if (oo instanceof byte[])
								val=Functions.encodeStringToBase64((byte[])oo);
							else if (isDate)
                              val=new SimpleDateFormat(a.a("")).format(this.vrset.getDate(i));
							else if (isTimestamp)
                              val=new SimpleDateFormat(a.a("")).format(this.vrset.getTimestamp(i));
							else if (isTime)
	                              val=new SimpleDateFormat(a.a("")).format(this.vrset.getTime(i));
							else
								val=Functions.stringToXMLString(oo.toString());
						}

						String entityVal=Functions.formatMessage(DEBUG_XML_FIELD,name,isNull,val);
						entitiesVal.append(entityVal);
					}
				}

				if (hasData)
					entitiesVal.append(a.a(""));

				entitiesVal.append(a.a(""));

				entitiesDef.append(a.a(""));
				entitiesDef.append(a.a(""));


				sb.append(entitiesDef);
				sb.append(entitiesVal);
			} catch (SQLException e) {
			}
			// The SQLException catch above is empty, so after a failure neither builder has been
			// appended and the result holds only the outer wrapper.
			sb.append(a.a(""));
			toRet=sb.toString();
		}

		return toRet;
	}



	/**
	 * Appends the live builder directly for STRING, avoiding a String copy; other types append
	 * getString().
	 */
	public StringBuilder appendTo(StringBuilder sb) {
		if (this.type==WFRRuleType.STRING){
			if (vstr != null)
				return sb.append(vstr);
			else
				return sb;
		}else
			return sb.append(toString());
	}

	/**
	 * Like setLong, passes the previous date slot to VariantPool.remove before replacing it.
	 */
	public void setDate(Date value) {
		VariantPool.remove(vdate);
		if (value==null)
			setNull();
		else{
			this.vdate=value;
			this.type=WFRRuleType.DATE;
		}
	}

	/**
	 * Builds a JavaScript source fragment; strings and unrecognised objects go through
	 * Functions.stringToJs between fixed delimiters.
	 */
	public String toJS(){
		StringBuilder sb=new StringBuilder();
		switch (this.type){
		case DOUBLE:
			sb.append(vdouble);
			break;
		case LONG:
			sb.append(vlong);
			break;
		case STRING:
			sb.append(a.a("")).append(Functions.stringToJs(vstr.toString())).append(a.a(""));
			break;
		case DATE:
			// Writes the Calendar fields in the order year, month, day, hour, minute, second;
			// MONTH is zero-based, so a March date emits 2.
			if (vdate!=null){
				Calendar calendar=Calendar.getInstance();
				calendar.setTime(vdate);
				sb.append(a.a(""));
				sb.append(calendar.get(Calendar.YEAR)).append(a.a(""));
				sb.append(calendar.get(Calendar.MONTH)).append(a.a(""));
				sb.append(calendar.get(Calendar.DAY_OF_MONTH)).append(a.a(""));
				sb.append(calendar.get(Calendar.HOUR_OF_DAY)).append(a.a(""));
				sb.append(calendar.get(Calendar.MINUTE)).append(a.a(""));
				sb.append(calendar.get(Calendar.SECOND)).append(a.a(""));
			}else
				sb.append(a.a(""));
			break;
		case RESULTSET:
			// Only the current row is converted, into a column-name map whose HashMap order does
			// not follow column order; an SQL error is logged and the columns read so far are
			// still rendered.
			Map<String,Variant> map = new HashMap<String,Variant>();
			try{
				for (int i=1;i<=vrset.getMetaData().getColumnCount();i++)
					map.put(vrset.getMetaData().getColumnName(i),new Variant(vrset.getObject(i)));
			}catch (SQLException e){
				logger.error(e);
			}			
			sb.append(mapToJs(map));			
			break;
		case BOOLEAN:
			sb.append(vbool);
			break;
		case OBJECT:
			// A Time is written as hour, minute, second and millisecond; List, Object[] and Map
			// contents are rendered element by element through iterableToJs and mapToJs.
			if (this.vobject instanceof Time){
				Time time=(Time)this.vobject;
				if (time!=null){
					Calendar c=Calendar.getInstance();
					c.setTimeInMillis(time.getTime());
					sb.append(a.a(""));
					sb.append(c.get(Calendar.HOUR_OF_DAY)).append(a.a(""));
					sb.append(c.get(Calendar.MINUTE)).append(a.a(""));
					sb.append(c.get(Calendar.SECOND)).append(a.a(""));
					sb.append(c.get(Calendar.MILLISECOND)).append(a.a(""));
				}else
					sb.append(a.a(""));
			}
			else if (this.vobject instanceof List){
				sb.append(iterableToJs((List)this.vobject));
			} 
			else if (this.vobject instanceof Object[]){
				sb.append(iterableToJs((Object[])this.vobject));
			}
			else if (this.vobject instanceof Map){
				sb.append(mapToJs((Map)this.vobject));
			}
			else{
				// Any other object is written as escaped text from its toString.
				sb.append(a.a(""));
				if (this.vobject!=null)
					sb.append(Functions.stringToJs(this.vobject.toString()));
				sb.append(a.a(""));
			}
			break;
		case NULL:
		default:
			sb.append(a.a(""));
			break;
		}
		return sb.toString();
	}

	/**
	 * Like setLong, releases the previous double slot through VariantPool.remove first.
	 */
	public void setDouble(Double value) {
		VariantPool.remove(vdouble);
		if (value==null)
			setNull();
		else{
			this.vdouble=value;
			this.type=WFRRuleType.DOUBLE;
		}
	}

	/**
	 * Negates in place: DOUBLE and LONG change sign, a STRING is parsed with getDouble and becomes
	 * DOUBLE (Variant("3") turns into -3.0), and a BOOLEAN is inverted. Dates, objects, result
	 * sets and NULL are left unchanged without error.
	 */
	public void not()  throws WFRRuleException{
		switch (this.type){
		case DOUBLE:
			setValue(-getDouble());
			break;
		case LONG:
			setValue(-getLong());
			break;
		case STRING:
			setValue(-getDouble());
			break;
		case BOOLEAN:
			setValue(!getBoolean());
			break;
		case DATE:
		case NULL:
		case OBJECT:
		case RESULTSET:
		default:
			break;
		}
	}

	/**
	 * Dispatches an arbitrary value to a typed setter. Unlike the Object constructor it scans
	 * String, StringBuilder and StringBuffer for JSON markers, and an Integer, BigDecimal,
	 * Calendar or LOB is stored as OBJECT unchanged.
	 */
	private void setValue(Object o){	
		if (o instanceof Data)
			o= ((Data)o).getValue();
		if (o==null)
			setNull();
		else if (o instanceof String){
			// The JSON check runs first; only text that is not marker-wrapped is stored as a
			// string.
			if (!checkJSObject(o))
				setValue((String)o);
		}
		else if (o instanceof Double)
			setValue((Double)o);
		else if (o instanceof Long)
			setValue((Long)o);
		else if (o instanceof Float)
			setValue(Double.valueOf(((Float)o).doubleValue()));
		else if (o instanceof Date)
			setValue((Date)o);
		else if (o instanceof ResultSet)
			setValue((ResultSet)o);
		else if (o instanceof Boolean)
			setValue((Boolean)o);
		else if (o instanceof StringBuilder){
			if (!checkJSObject(o))
				setValue((StringBuilder)o);
		}
		else if (o instanceof StringBuffer){
			if (!checkJSObject(o))
				setValue((StringBuffer)o);
		}
		else
		{
			// Fallback: arrays other than byte[] become Lists through checkObjectType; any other
			// object is stored as-is.
			this.vobject=checkObjectType(o);
			this.type=WFRRuleType.OBJECT;
		}
	}

	/**
	 * Depth 1 is the level that MAX_OBJECT_XML_LEVEL is measured from.
	 */
	public String getXMLString(){
		return getXMLString(1);
	}

	/**
	 * An array class is reduced to its element type. NULL gives an empty array, a value that is
	 * already an array is returned as-is whatever componentType says, a List is copied element by
	 * element, and any other value is placed in a one-element array.
	 */
	public Object toArray(Class<?> componentType, boolean packed) throws Exception {
		if (componentType.isArray())
			componentType=componentType.getComponentType();

		Object val=getObject();
		if (val==null)
			return Array.newInstance(componentType, 0);
		else if (val.getClass().isArray())
			return val;
		else if (val instanceof List){
			List list=(List)val;
			Object ret=Array.newInstance(componentType, list.size());
			// When packed, each element passes through VariantPool.get, so componentType must
			// accept what that returns or Array.set throws IllegalArgumentException; unpacked,
			// Variant elements are converted with toObject(componentType) and others stored
			// unchanged.
			for (int i=0;i<list.size();i++)
				if (packed)
					Array.set(ret, i, VariantPool.get(list.get(i)));
				else if (list.get(i) instanceof Variant) 
					Array.set(ret, i, ((Variant)list.get(i)).toObject(componentType)); 
				else
					Array.set(ret, i, list.get(i));
			return ret;
		}else {
			Object ret=Array.newInstance(componentType, 1);
			Array.set(ret, 0, val);
			return ret;
		}
	}
	
	/**
	 * Loads the factory class through getFactory and looks up a public method with a fixed name
	 * taking an XMLStreamReader; toObject invokes it with a null receiver, so it must be static.
	 */
	public static Method getFactoryParser(String className)
			throws NoSuchMethodException, ClassNotFoundException {
		Class c = getFactory(className);
		Method m = c.getMethod(a.a(""), XMLStreamReader.class);
		return m;
	}

	/**
	 * Array values other than byte[] are converted to a List<Object>
	 */
	private Object checkObjectType(Object value) {
		if (value==null)
			return null;
		else if (value.getClass().isArray() && !(value instanceof byte[])) {
			return convertToList(value);
		}else
			return value;
	}

	/**
	 * Works on the value argument, not on this. Scalars use getString; tables, binaries,
	 * collections, maps and other objects become bracketed labels marked reduced, which are not
	 * truncated, while Clob text is read in full and may be.
	 */
	public VariantReducedInfo getReducedString(Variant value, int maxChars) {
		VariantReducedInfo ret=new VariantReducedInfo();
		ret.value="";
		if (!value.isNull())
			switch (value.type){
			case DOUBLE:
			case LONG: 
			case STRING: 
			case DATE: 
			case BOOLEAN: 
				ret.value=value.getString();
				break;
			case RESULTSET: 
				ret.value="[Table]";
				ret.reduced=true;
				break;
			case OBJECT:
				if (value.vobject instanceof byte[]||value.vobject instanceof Blob){
					ret.value="[Binary]";	
					ret.reduced=true;
				}else if (value.vobject instanceof Iterable||value.vobject.getClass().isArray()){
					ret.value="[Collection]";	
					ret.reduced=true;
				}	else if (value.vobject instanceof Map){
					ret.value="[Map]";	
					ret.reduced=true;
				}  else if (value.vobject instanceof Clob){
					ret.value=value.getString();
				} else {
					ret.value=a.a("")+value.vobject.getClass().getSimpleName()+"";
					ret.reduced=true;
				}
				break;
			case NULL:
			default:
				break;
			}
		// Truncation applies only when maxChars is 0 or more: with maxChars 5, "abcdefgh" becomes
		// "abcde" plus a fixed suffix and reduced becomes true; -1 disables it.
		if (!ret.reduced){
			if (maxChars>-1&&ret.value.length()>maxChars){
				ret.reduced=true;
				ret.value=ret.value.substring(0,maxChars)+a.a("");
			}
		}
		return ret;
	} 

	/**
	 * Produces the boxed Java value JNA passes for the named native type, with the same mapping as
	 * getJNAType. Narrow integers go through getDouble, so 3.9 becomes int 3 and 300 becomes byte
	 * 44. "wchar" takes the first character (an empty string throws), "long" is wrapped in a
	 * NativeLong, and pointer types become a Pointer constant at the numeric address. Unknown
	 * names throw WFRException.
	 */
	public Object getJNAValue(String nativeObjectType) throws Exception {
		if (nativeObjectType.equals(NATIVE_TYPE_CHARARRAY)||nativeObjectType.equals(NATIVE_TYPE_LPCSTR))
			return getString();
		else if (nativeObjectType.equals(NATIVE_TYPE_INT)||nativeObjectType.equals(NATIVE_TYPE_DWORD))
			return getDouble().intValue();
		else if (nativeObjectType.equals(NATIVE_TYPE_BOOL))
			return getBoolean();
		else if (nativeObjectType.equals(NATIVE_TYPE_CHAR)||nativeObjectType.equals(NATIVE_TYPE_BYTE)||nativeObjectType.equals(NATIVE_TYPE_TCHAR))
			return getDouble().byteValue();
		else if (nativeObjectType.equals(NATIVE_TYPE_SHORT)||nativeObjectType.equals(NATIVE_TYPE_WORD))
			return getDouble().shortValue();
		else if (nativeObjectType.equals(NATIVE_TYPE_WCHAR))
			return getString().charAt(0);
		else if (nativeObjectType.equals(NATIVE_TYPE_LONG))
			return new NativeLong(getLong());
		else if (nativeObjectType.equals(NATIVE_TYPE_LONG64))
			return getLong();
		else if (nativeObjectType.equals(NATIVE_TYPE_FLOAT))
			return getDouble().floatValue();
		else if (nativeObjectType.equals(NATIVE_TYPE_DOUBLE))
			return getDouble();
		else if (nativeObjectType.equals(NATIVE_TYPE_LPVOID)||nativeObjectType.equals(NATIVE_TYPE_POINTER)||nativeObjectType.equals(NATIVE_TYPE_HANDLE))
			return Pointer.createConstant(getLong());
		else 
			throw new WFRException(ExceptionMessage.ERROR_UNSUPPORTED_NATIVE_TYPE,nativeObjectType);
	}

	/**
	 * Copies the builder's content, so later changes to the argument do not affect this variant.
	 */
	public Variant(StringBuilder value){
		super();
		setValue(value);
	}

	public Variant(long value){
		this(Long.valueOf(value));
	}

	public Variant(boolean value){
		this(Boolean.valueOf(value));
	}

	/**
	 * Tests the tag only; an empty STRING is not NULL.
	 */
	public Boolean isNull(){
		return this.type==WFRRuleType.NULL;
	}

	

	/**
	 * Null gives NULL; otherwise the float is widened, so 0.1f is stored as 0.10000000149011612.
	 */
	public Variant(Float value){
		super();
		if (value==null)
			setNull();
		else
			setValue(Double.valueOf(value));
	}

	/**
	 * Reduced form of this variant with the 100-character default limit.
	 */
	public VariantReducedInfo getReducedString(){
		return getReducedString(this,VALUE_MAX_CHARS);
	}

	@Override
	public String toString(){
		return getString();
	}

	/**
	 * Null, or blank text when trim is true, gives NULL; trim only decides blankness, so a STRING
	 * keeps its surrounding spaces.
	 */
	public Variant(WFRRuleType type,String value, boolean trim) throws WFRRuleException{
		super();
		if (value==null||trim&&value.trim().length()==0)
			setNull();
		else{
			switch (type){
			case DOUBLE:
				try{

					// The locale grouping separator is removed and the locale decimal separator
					// rewritten before Double.valueOf; both are applied through replaceAll as
					// regular expressions. A parse failure reports the rewritten text.
					Resources r=Resources.getThreadResources();
					String cs=String.valueOf(r.getDecimalSymbols().getGroupingSeparator());
					String ds=String.valueOf(r.getDecimalSymbols().getDecimalSeparator());

					value=value.replaceAll(a.a("")+cs, "");
					value=value.replaceAll(a.a("")+ds, a.a(""));
					setValue(Double.valueOf(value));
				}catch (NumberFormatException ex){
					throw new WFRRuleException(ExceptionMessage.ERROR_DOUBLE_CONVERSION,value);
				}
				break;
			case LONG:
				// Long.valueOf is strict: "12" works, while "12.0", "1,000" or " 12" with a
				// leading space throw ERROR_LONG_CONVERSION.
				try{

					setValue(Long.valueOf(value));
				}catch (NumberFormatException ex){
					throw new WFRRuleException(ExceptionMessage.ERROR_LONG_CONVERSION,value);
				}
				break;
			case STRING:
				setValue(value);
				break;
			case DATE:
				manageDate(value);
				break;			
			case BOOLEAN:
				// Boolean.valueOf is true only for "true" in any letter case; any other text gives
				// false rather than an error.
				setValue(Boolean.valueOf(value));
				break;
			case NULL:
			case OBJECT:
			case RESULTSET:
			default:
				// Other tags go through setValue(Object), so marker-wrapped JSON text is expanded
				// here and plain text becomes STRING.
				setValue((Object)value);
				break;
			}
		}
	}

	/**
	 * Stores any non-null value as OBJECT without the type dispatch, so even a String or Long
	 * stays OBJECT; non-byte arrays still become Lists.
	 */
	public void setObject(Object value) {
		if (value==null)
			setNull();
		else{
			this.vobject=checkObjectType(value);
			this.type=WFRRuleType.OBJECT;
		}
	}

	public Variant(Boolean vbool){
		super();
		setValue(vbool);
	}  

	/**
	 * Copies the elements of an array into a list.
	 */
	private List<Object> convertToList(Object value) {
		// java.lang.reflect.Array boxes primitive elements, so int[]{1, 2} becomes a List of
		// Integer 1 and 2.
		List<Object> ret=new ArrayList<Object>(Array.getLength(value));
		for (int i=0;i<Array.getLength(value);i++)
			ret.add(Array.get(value, i));
		return ret;
	}

	public VariantReducedInfo getReducedString(int maxChars) {
		return getReducedString(this,maxChars);
	}

	/**
	 * Loads the class named className with a fixed suffix appended, through WebrunClassLoader.
	 */
	public static Class<?> getFactory(String className) throws ClassNotFoundException{
		return WebrunClassLoader.forName(className+a.a(""));
	}

	/**
	 * Writes the header and, for each element, its reduced label followed by its own XML escaped
	 * as text one level deeper; non-Variant elements are wrapped through VariantPool.get first.
	 */
	private String getXMLIterable(Iterable<?> list,int level) {
		StringBuilder sb=new StringBuilder();
		sb.append(Variant.DEBUG_XML_HEADER);
		sb.append(a.a(""));

		if (list!=null){
			int i=1;
			for (Object oo:list){
				sb.append(a.a("")).append(Functions.stringToXMLString(getReducedString(VariantPool.get(oo)).value)).append(a.a(""));
				if (oo instanceof Variant)
					sb.append(Functions.stringToXMLString(Variant.class.cast(oo).getXMLString(level+1)));
				else
					sb.append(Functions.stringToXMLString(VariantPool.get(oo).getXMLString(level+1)));
				sb.append(a.a(""));
				i++;
			}
		}
		sb.append(a.a(""));
		return sb.toString();
	}

	/**
	 * A DOUBLE is truncated toward zero (2.9 gives 2, -2.9 gives -2), a DATE gives epoch
	 * milliseconds, a BOOLEAN 1 or 0, and NULL or a non-Number OBJECT give 0 rather than an error.
	 */
	public Long getLong()
			throws WFRRuleException {
		Long ret;
		switch (this.type){
		case DOUBLE:
			ret= Long.valueOf(this.getDouble().longValue());
			break;
		case LONG:
			ret= vlong;
			break;
		case STRING:
			// Text is parsed by Functions.toNumber; a null result raises ERROR_LONG_CONVERSION
			// with the original text.
			Number val = Functions.toNumber(this.vstr.toString());
			if (val == null)
				throw new WFRRuleException(ExceptionMessage.ERROR_LONG_CONVERSION, this.vstr);
			ret = val.longValue();
			break;
		case DATE:
			ret=Long.valueOf(this.vdate.getTime());
			break;
		case RESULTSET:
			throw new WFRRuleException(ExceptionMessage.ERROR_DOUBLE_CONVERSION,ExceptionMessage.LABEL_TABLE);
		case BOOLEAN:
			ret=vbool.booleanValue()?Long.valueOf(1):Long.valueOf(0);
			break;
		case OBJECT:
			if (vobject instanceof Number)
				ret=Long.valueOf(((Number)vobject).longValue());
			else
				ret=Long.valueOf(0);
			break;
		case NULL:
		default:
			ret= Long.valueOf(0);
			break;
		}
		return ret;
	}

	/**
	 * Converts the live slot to text using the thread's Resources for numbers and dates; NULL
	 * gives an empty string.
	 */
	public String getString()
	{
		String ret="";
		switch (this.type){
		case DOUBLE:
			Resources r=Resources.getThreadResources();
			NumberFormat nf=NumberFormat.getNumberInstance(r.getLocale());
			// Grouping off and fraction digits unbounded, with the default minimum of zero
			// fraction digits, so 3.0 prints as "3" and 1234.5 prints without separators, using
			// the locale's decimal sign.
			nf.setGroupingUsed(false);
			nf.setMaximumFractionDigits(Integer.MAX_VALUE);
			ret=nf.format(this.vdouble);
			break;
		case LONG:
			ret=String.valueOf(this.vlong);
			break;
		case STRING:
			ret=this.vstr.toString();
			break;
		// Dates use the thread's date-time pattern.
		case DATE:
			if (vdate!=null){
				Calendar calendar=Calendar.getInstance();
				calendar.setTime(this.vdate);
				r=Resources.getThreadResources();
				ret=new SimpleDateFormat(r.getDateTimePattern()).format(calendar.getTime());
			}else
				ret="";
			break;
		case RESULTSET:
			ret=a.a("");
			break;
		case BOOLEAN:
			ret=vbool.booleanValue()?"true":a.a("");
			break;
		case OBJECT:
			// LOBs are read in full, a Blob's bytes decoded with the platform default charset; on
			// an SQLException the error is logged and control falls through to vobject.toString().
			if (this.vobject instanceof Blob){
				Blob blob=Blob.class.cast(this.vobject);	
				try {
					return new String(blob.getBytes(1, (int)blob.length()));
				} catch (SQLException e) {
					logger.error(e);
				}
			}
			else if (this.vobject instanceof Clob) {
				Clob clob=Clob.class.cast(this.vobject);	
				try {
					return clob.getSubString(1,(int) clob.length());
				} catch (SQLException e) {
					logger.error(e);
				}

			} 
			ret=this.vobject.toString();
			break;
		case NULL:
		default:
			ret="";
			break;
		}
		return ret;
	}



	public Variant(Double vdouble){
		super();
		setValue(vdouble);
	}
	public Variant(float vdouble){
		this(Float.valueOf(vdouble));
	}	

	/**
	 * Same conversions as getLong without truncation: a DATE gives epoch milliseconds, a BOOLEAN
	 * 1.0 or 0.0, NULL or a non-Number OBJECT 0.0, and unparseable text throws
	 * ERROR_DOUBLE_CONVERSION.
	 */
	public Double getDouble()
			throws WFRRuleException {
		Double ret;
		switch (this.type){
		case DOUBLE:
			ret= vdouble;
			break;
		case LONG:
			ret= Long.valueOf(vlong).doubleValue();
			break;
		case STRING:
			Number val = Functions.toNumber(this.vstr.toString());
			if (val == null)
				throw new WFRRuleException(
						ExceptionMessage.ERROR_DOUBLE_CONVERSION, this.vstr);
			ret = val.doubleValue();
			break;
		case DATE:
			ret=Long.valueOf(this.vdate.getTime()).doubleValue();
			break;
		case RESULTSET:
			throw new WFRRuleException(ExceptionMessage.ERROR_DOUBLE_CONVERSION,ExceptionMessage.LABEL_TABLE);
		case BOOLEAN:
			ret=vbool.booleanValue()?Double.valueOf(1):Double.valueOf(0);
			break;
		case OBJECT:
			if (vobject instanceof Number)
				ret=Double.valueOf(((Number)vobject).doubleValue());
			else
				ret=Double.valueOf(0);
			break;
		case NULL:
		default:
			ret= Double.valueOf(0);
			break;
		}
		return ret;
	}
	
	public boolean isStatic() {
		return this.staticVariant;
	}

	/**
	 * Any failure, including a missing class or method, is reported as false; the class lookup
	 * repeats on every call.
	 */
	public static boolean hasFactory(String targetClass) {
		try{
			getFactoryParser(targetClass);
			return true;
		}catch (Exception e){
			return false;
		}
	}
		
	
	/**
	 * A null Calendar throws NullPointerException instead of producing NULL.
	 */
	public Variant(Calendar cal){
		super();
		setValue(cal.getTime());
	}
	
	public Variant(){
		super();
		setNull();
	}

	/**
	 * Declares the Java class JNA should use for each native name; it must stay in step with
	 * getJNAValue so the declared class matches the value produced.
	 */
	public static Class<?> getJNAType(String nativeType)throws WFRException{
		if (nativeType.equals(NATIVE_TYPE_CHARARRAY)||nativeType.equals(NATIVE_TYPE_LPCSTR))
			return String.class;
		else if (nativeType.equals(NATIVE_TYPE_INT)||nativeType.equals(NATIVE_TYPE_DWORD))
			return Integer.class;
		else if (nativeType.equals(NATIVE_TYPE_BOOL))
			return Boolean.class;
		else if (nativeType.equals(NATIVE_TYPE_CHAR)||nativeType.equals(NATIVE_TYPE_BYTE)||nativeType.equals(NATIVE_TYPE_TCHAR))
			return Byte.class;
		else if (nativeType.equals(NATIVE_TYPE_SHORT)||nativeType.equals(NATIVE_TYPE_WORD))
			return Short.class;
		else if (nativeType.equals(NATIVE_TYPE_WCHAR))
			return Character.class;
		else if (nativeType.equals(NATIVE_TYPE_LONG))
			return NativeLong.class;
		else if (nativeType.equals(NATIVE_TYPE_LONG64))
			return Long.class;
		else if (nativeType.equals(NATIVE_TYPE_FLOAT))
			return Float.class;
		else if (nativeType.equals(NATIVE_TYPE_DOUBLE))
			return Double.class;
		else if (nativeType.equals(NATIVE_TYPE_LPVOID)||nativeType.equals(NATIVE_TYPE_POINTER)||nativeType.equals(NATIVE_TYPE_HANDLE))
			return Pointer.class;
		else 
			throw new WFRException(ExceptionMessage.ERROR_UNSUPPORTED_NATIVE_TYPE,nativeType);
	}
	
	public WFRRuleType getType(){
		return this.type;
	}	
	
	/**
	 * Writes the header with className, then one entry per key holding the key and its value, each
	 * as a reduced label followed by its own escaped XML one level deeper; one reserved String key
	 * is skipped.
	 */
	private String getXMLMap(Map<?,?> amap,String className,int level) {
		StringBuilder sb=new StringBuilder();
		sb.append(Variant.DEBUG_XML_HEADER);
		sb.append(a.a("")).append(className).append(a.a(""));
		if (amap!=null){
			int i=1;

			for (Iterator<?> iter=amap.keySet().iterator();iter.hasNext(); ){
				Object key = iter.next();

				// entries with this reserved key are left out
				if (key!=null&&key instanceof String&&((String)key).equals(a.a("")))
					continue;

				Object val = amap.get(key);
				sb.append(a.a(""));

				sb.append(a.a("")).append(Functions.stringToXMLString(getReducedString(VariantPool.get(key)).value)).append(a.a(""));
				if (key instanceof Variant)
					sb.append(Functions.stringToXMLString(Variant.class.cast(key).getXMLString(level+1)));
				else
					sb.append(Functions.stringToXMLString(VariantPool.get(key).getXMLString(level+1)));
				sb.append(a.a(""));

				sb.append(a.a("")).append(Functions.stringToXMLString(getReducedString(VariantPool.get(val)).value)).append(a.a(""));
				if (val instanceof Variant)
					sb.append(Functions.stringToXMLString(Variant.class.cast(val).getXMLString(level+1)));
				else
					sb.append(Functions.stringToXMLString(VariantPool.get(val).getXMLString(level+1)));
				sb.append(a.a(""));

				sb.append(a.a(""));
				i++;
			}

		}
		sb.append(a.a(""));
		return sb.toString();
	}

	/**
	 * Changes the tag only and converts no slot, so setting LONG on a STRING variant makes getLong
	 * return whatever vlong still holds (LONG_ZERO unless set earlier).
	 */
	public void setType(WFRRuleType type) {
		this.type=type;
	}

	/**
	 * Converts the value to an array whose elements are wrapped into Variant objects.
	 */
	public Object toArray(Class<?> componentType) throws Exception {
		// Only List contents are affected by packing; NULL, array values and single values follow
		// the two-argument rules unchanged.
		return toArray(componentType,true);
	}
	
	/**
	 * Copies the buffer into a new builder, which setValue(StringBuilder) copies again.
	 */
	private void setValue(StringBuffer value) {
		if (value==null)
			setNull();
		else{
			setValue(new StringBuilder(value));
		}
	}

	private void setValue(Boolean value)
	{
		if (value==null)
			setNull();
		else{
			this.vbool=value;
			this.type=WFRRuleType.BOOLEAN;
		}
	}

	public Variant(Date value){
		super();
		setValue(value);
	}

	/**
	 * Numbers are true only when greater than zero, so -1 gives false; an OBJECT is true only when
	 * it wraps Boolean.TRUE; NULL gives false and RESULTSET throws.
	 */
	public Boolean getBoolean() throws WFRRuleException {
		Boolean toRet;
		switch (this.type){
		case DOUBLE:
			toRet= Boolean.valueOf(this.vdouble>0);
			break;
		case LONG:
			toRet = Boolean.valueOf(this.vlong > 0);
			break;
		case STRING:
			// The text is compared, ignoring case, against a fixed set of spellings that includes
			// "true", and the outcome is mapped to one of two fixed strings before
			// Boolean.valueOf.
			String str=this.vstr.toString();
			str=str.equals("")||str.equalsIgnoreCase("")||str.equalsIgnoreCase(a.a(""))||str.equalsIgnoreCase(a.a(""))||str.equalsIgnoreCase(a.a(""))||str.equalsIgnoreCase("true")?a.a(""):a.a("");
			toRet= Boolean.valueOf(str);
			break;
		case RESULTSET:
			throw new WFRRuleException(ExceptionMessage.ERROR_BOOLEAN_CONVERSION,ExceptionMessage.LABEL_TABLE);
		case BOOLEAN:
			toRet= vbool;
			break;
		case OBJECT:
			if (vobject instanceof Boolean)
				toRet=(Boolean) vobject;
			else
				toRet=false;
			break;
		case NULL:
		default:
			toRet= Boolean.valueOf(false);
			break;
		}
		return toRet;
	}

	/**
	 * Three forms are tried in turn: text matching a fixed wrapper pattern has its first 9
	 * characters and last character cut off and the rest read as epoch milliseconds into a
	 * Timestamp (a non-numeric body throws NumberFormatException); time-only text goes through
	 * Functions.getTimeAsDate; anything else through Functions.toDate with the thread's Resources.
	 */
	private void manageDate(String str) {
		Date dt;
		if (str.matches(a.a("")))
		{
			str=str.substring(9, str.length()-1);
	
			dt=new Timestamp(Long.parseLong(str));
		}
		else if (Functions.isTime(str))
			dt=Functions.getTimeAsDate(str);
		else{ 
			dt= Functions.toDate(str,Resources.getThreadResources()); 
		}
		// If parsing yields null, setValue(Date) makes the variant NULL.
		setValue(dt);
	}

	/**
	 * Numbers are normalised to LONG or DOUBLE, dates and Calendars to DATE, JDBC LOBs are read
	 * out, Gson trees expanded, and anything else becomes OBJECT. Strings and Characters are
	 * stored through setValue(String), so they are not scanned for JSON markers.
	 */
	public Variant(Object value){
		super();

		// A Data wrapper is replaced by its value before any type test, so a Data holding null
		// gives NULL.
		if (value instanceof Data)
			value= ((Data)value).getValue();


		if (value==null)
			setNull();
		else if (!(value instanceof String)&&!(value instanceof Character))
			if (value instanceof StringBuilder)
				setValue((StringBuilder)value);
			else if (value instanceof StringBuffer)
				setValue((StringBuffer)value);
			else if (value instanceof Double)
				setValue((Double)value);
			else if (value instanceof Float)
				setValue((Float) value);
			else if (value instanceof BigDecimal){
				// A BigDecimal with scale 0 becomes LONG and any other scale DOUBLE: 42 gives LONG
				// 42, 4.20 (scale 2) gives DOUBLE 4.2. A BigInteger keeps only its low 64 bits
				// through longValue.
				if (((BigDecimal)value).scale()==0)
					setValue(Long.valueOf(((BigDecimal)value).longValue()));
				else
					setValue(Double.valueOf(((BigDecimal)value).doubleValue()));
			}
			else if (value instanceof Long)
				setValue((Long)value);
			else if (value instanceof BigInteger)
				setValue(Long.valueOf(((BigInteger)value).longValue()));
			else if (value instanceof Integer)
				setValue(Long.valueOf(((Integer)value).longValue()));
			else if (value instanceof java.util.Date)
				setValue((java.util.Date)value);
			else if (value instanceof java.sql.Date)
				setValue((java.sql.Date)value);
			else if (value instanceof Calendar)
				setValue((Calendar)value);
			else if (value instanceof Timestamp)
				setValue(new java.util.Date(((Timestamp)value).getTime()));
			else if (value instanceof java.lang.Boolean)
				setValue((Boolean)value);
			else if (value instanceof ResultSet)
				setValue((ResultSet)value);
			else if (Blob.class.isAssignableFrom(value.getClass()))
				setValue((Blob)value);
			else if (Clob.class.isAssignableFrom(value.getClass()))
				setValue((Clob)value);
			else if (value instanceof JsonElement)
				setValue((JsonElement)value);
			else
			{
				// Unrecognised types, including arrays, go through checkObjectType, which turns
				// non-byte arrays into Lists.
				this.vobject=checkObjectType(value);
				this.type=WFRRuleType.OBJECT;
			}
		else
			setValue(value.toString());//characters and strings are set as string value
	}

	/**
	 * A null array gives fixed text; otherwise the array is viewed as a List and rendered like any
	 * iterable.
	 */
	public String iterableToJs(Object[] values) {
		if (values==null)
			return a.a("");
		else
			return iterableToJs(Arrays.asList(values));
	}

	/**
	 * Public, so any caller can set or clear the flag, including on the shared constants.
	 */
	public void setStatic(boolean b) {
		this.staticVariant=b;
	}

	/**
	 * Renders entries in the map's own iteration order; keys and values that are not Variants are
	 * wrapped with the Object constructor first, so a String key follows the STRING rule of toJS.
	 * Null or empty maps give fixed text.
	 */
	public String mapToJs(Map<?,?> map) {
		StringBuilder sb=new StringBuilder();
		if (map==null||map.size()==0)
			sb.append(a.a(""));
		else{
			sb.append(a.a(""));
			Object key;
			Object val;
			for (Iterator i=map.keySet().iterator();i.hasNext();){
				key=i.next();
				sb.append(a.a(""));
				if (key instanceof Variant)
					sb.append(((Variant)key).toJS());
				else
					sb.append(new Variant(key).toJS());

				sb.append(a.a(""));

				val=map.get(key);
				if (val instanceof Variant)
					sb.append(((Variant)val).toJS());
				else
					sb.append(new Variant(val).toJS());

				sb.append(a.a(""));
			}
		}
		return sb.toString();
	}

	/**
	 * Builds one variable element from the type's flow name, a type tag and data label for
	 * structured content, the identity hash code (hashCode is not overridden here) and the escaped
	 * content. Scalars use getString; a table uses getXMLResultSetCurrentRow, or "[Table]" when
	 * that returns null.
	 */
	private String getXMLString(int level)
	{
	
		String ret="";
		String typeTag=a.a("");
		String value=getType().getFlowName();
		String data="";
		if (!isNull()){
			switch (this.type){
			case DOUBLE:
			case LONG:
			case STRING:
			case DATE:
			case BOOLEAN:
				ret=getString(); 
				break;
			case RESULTSET:
				ret=getXMLResultSetCurrentRow();
				if (ret!=null){
				  typeTag=a.a("");
				  data=a.a("");
				}
				else
				  ret="[Table]";
				break;
			case OBJECT:
				data=vobject.getClass().getSimpleName();
				// Within the depth limit, byte[] and Blob become Base64, lists and maps nest their
				// own XML, a Clob becomes its text, and any other object is turned into a property
				// map by Functions.objectToMap; past the limit the object is printed with
				// getString.
				if (level<=Variant.MAX_OBJECT_XML_LEVEL)
				{
					if (vobject instanceof byte[]){
						ret=Functions.encodeStringToBase64((byte[])vobject);
						data=a.a("");
						typeTag=a.a("");
					}					
					else if (vobject.getClass().isArray()){
						ret=getXMLIterable(Object[].class.cast(vobject),level);
						typeTag=a.a("");
						data=a.a("");
					} else if (vobject instanceof Iterable) {
						ret = getXMLIterable(
								Iterable.class.cast(vobject), level);
						typeTag = a.a("");
						data = a.a("");
					} else if (vobject instanceof Map){
						ret=getXMLMap(Map.class.cast(vobject),vobject.getClass().getSimpleName(),level);
						typeTag=a.a("");
						data=a.a("");
					} else if (vobject instanceof Blob){
						Blob b=Blob.class.cast(vobject);
						try {
							ret=Functions.encodeStringToBase64(b.getBytes(1, (int)b.length()));
						} catch (SQLException e) {
							logger.error(e);
						}
						typeTag=a.a("");
						data=a.a("");
					} else if (vobject instanceof Clob) {
						Clob b = Clob.class.cast(vobject);
						try {
							ret = b.getSubString(1, (int) b.length());
						} catch (SQLException e) {
							logger.error(e);
						}
						data = "";
					} else {
						ret = getXMLMap(Functions.objectToMap(vobject),
								vobject.getClass().getSimpleName(), level);
						typeTag = a.a("");
						data = a.a("");
					}
				}
				else{
					ret=getString();
				}
				break;
			case NULL:
			default:
				break;
			}
		}
		// The arguments fill the template's six placeholders in order.
		value=Functions.formatMessage(Variant.DEBUG_XML_VARIABLE,isNull(),typeTag,value,data,String.valueOf(hashCode()),Functions.stringToXMLString(ret));
		return value;
	}

  public Variant(Long vlong)
  {
    super();
    setValue(vlong);
  }


	/**
	 * For STRING the builder length is read without copying; other types measure getString().
	 */
	public int getStringSize() {
		if (this.type==WFRRuleType.STRING)
		{
			if (vstr!=null)
				return this.vstr.length();
			else
				return 0;
		}
		else
			return toString().length();
	}

	private void setValue(Long value) {
		if (value==null)
			setNull();
		else{
			this.vlong=value;
			this.type=WFRRuleType.LONG;
		}
	}

	/**
	 * Releases the old text through VariantPool.remove; unlike setValue(String), an empty value
	 * gets a new builder instead of STRING_CLEAN.
	 */
	public void setString(String value) {
		VariantPool.remove(vstr.toString());	
		if (value==null)
			setNull();
		else{
			this.vstr=new StringBuilder(value);
			this.type=WFRRuleType.STRING;
		}
	}

	/**
	 * Places a fixed separator only between elements, tracked by first; non-Variant elements are
	 * wrapped with the Object constructor.
	 */
	public String iterableToJs(Iterable<?> c) {
		StringBuilder sb=new StringBuilder();
		sb.append("");
		boolean first=true;
		if (c!=null){
			for (Iterator i=c.iterator();i.hasNext();){
				Object el=i.next();
				if (!first)
					sb.append(a.a(""));
				else
					first=false;

				if (el instanceof Variant)
					sb.append(((Variant)el).toJS());
				else
					sb.append(new Variant(el).toJS());
			}
		}
		sb.append("");
		return sb.toString();
	}

	/**
	 * An empty value shares STRING_CLEAN; any other text is copied into a new builder.
	 */
	private void setValue(String value) {
		if (value==null)
			setNull();
		else{
			if (value.length()==0)
				this.vstr=STRING_CLEAN;
			else
				this.vstr  = new StringBuilder(value);
			this.type=WFRRuleType.STRING;
		}
	}

	public VariantReducedInfo getReducedString(Variant variant) {
	
       return getReducedString(variant,VALUE_MAX_CHARS);
	}
    
    /**
     * A null buffer throws NullPointerException from the StringBuilder constructor instead of
     * giving NULL.
     */
    public Variant(StringBuffer value){
        super();
        setValue(new StringBuilder(value));
    }
    


	/**
	 * Returns the live slot boxed in its natural Java type; OBJECT hands back the stored reference
	 * itself, so changing a returned List or Map changes this variant.
	 */
	public Object toObject()
			throws ClassCastException, WFRRuleException {
		Object ret=null;
		switch (this.type){
		case DOUBLE:
			ret=getDouble();
			break;
		case LONG:
			ret=getLong();
			break;
		case STRING:
			ret=getString();
			break;
		case DATE:
			ret=getDate();
			break;
		case RESULTSET:
			ret=getResultSet();
			break;
		case BOOLEAN:
			ret=getBoolean();
			break;
		case OBJECT:
			ret=vobject;
			break;
		case NULL:
			ret=null;
			break;
		default:
			ret=null;
			break;
		}
		return ret;
	}

	private void setValue(Calendar c){
		if (c==null)
			setNull();
		else{
			this.vdate= c.getTime();
			this.type=WFRRuleType.DATE;
		}
	}

	/**
	 * Keeps the reference, so the cursor is shared with every other holder of the set.
	 */
	public void setResultSet(ResultSet resultSet){
		if (resultSet==null)
			setNull();
		else{
			this.vrset=resultSet;
			this.type=WFRRuleType.RESULTSET;
		}
	}

	private String getXMLIterable(Object[] array, int level) {
		String ret=null;
		if (array!=null) 
			ret=getXMLIterable(Arrays.asList(array),level);
		return ret;
	}

	private void setValue(ResultSet value){
		if (value==null)
			setNull();
		else{
			this.vrset=value;
			this.type=WFRRuleType.RESULTSET;
		}
	}

	/**
	 * The CLOB driver class is read character by character into a STRING; any other Clob becomes
	 * OBJECT holding its text encoded with the platform default charset. SQL and I/O errors are
	 * logged and the previous type and slots are kept.
	 */
	private void setValue(Clob value){
		if (value==null)
			setNull();
		else{
			try {
				if (value instanceof CLOB){
					CLOB clpsql=(CLOB)value;
					Reader rd=clpsql.getCharacterStream();
					int ch=-1;

					CharArrayWriter cw=new CharArrayWriter();
					while ((ch=rd.read())!=-1){
						cw.write(ch);
					}
					this.vstr=new StringBuilder(new String(cw.toCharArray()));
					this.type=WFRRuleType.STRING;
				}else{
					vobject=value.getSubString(1,(int)value.length()).getBytes();
					this.type=WFRRuleType.OBJECT;
				}
			} catch (SQLException e) {
				logger.error(e);
			} catch (IOException e) {
				logger.error(e);
			}

		}
	}
	public String getTrimString()
	{
		String ret=getString();
		return ret.trim();
	}

	/**
	 * Tests run in a fixed order and the first match wins. isAssignableFrom is true for
	 * supertypes, so Object, CharSequence or Serializable targets get getString. BigDecimal is
	 * built from the double, giving its exact binary value: 0.1 becomes
	 * 0.1000000000000000055511151231257827021181583404541015625. Primitive classes are handled
	 * early, boxed wrapper classes only after the bean and factory branches.
	 */
	public Object toObject(Class<?> target) throws Exception {

		if (target.isAssignableFrom(String.class))
			return getString();
		else if (target.isAssignableFrom(java.math.BigInteger.class))
			return new java.math.BigInteger(toString());
		else if (target.isAssignableFrom(java.math.BigDecimal.class))
			return new java.math.BigDecimal(getDouble());
		else if (target.isAssignableFrom(byte.class))
			return Byte.valueOf(getLong().byteValue());
		else if (target.isAssignableFrom(boolean.class))
			return getBoolean();
		else if (target.isAssignableFrom(double.class))
			return getDouble();
		else if (target.isAssignableFrom(float.class))
			return Float.valueOf(getDouble().floatValue());
		else if (target.isAssignableFrom(int.class))
			return Integer.valueOf(getLong().intValue());
		else if (target.isAssignableFrom(long.class))
			return getLong();
		else if (target.isAssignableFrom(short.class))
			return new Short(getLong().shortValue());
		else if (target.isAssignableFrom(Number.class))
			if (this.type == WFRRuleType.LONG)
				return getLong();
			else
				return getDouble();
		else if (target.isAssignableFrom(Date.class)) {
			return getDate();
		} else if (target.isAssignableFrom(Boolean.class))
			return getBoolean();
		else if (target.isAssignableFrom(Calendar.class)) {
			// Calendar targets get a default-zone Calendar set to getDate().
			Calendar calendar=Calendar.getInstance();
			calendar.setTime(getDate());
			return calendar;
		}else if (target.isArray()) {
			// Arrays use the unpacked conversion, so List elements that are Variants are converted
			// to the element class.
			return toArray(target,false);
		}
		else if ((this.vobject instanceof Map)&&!Map.class.isAssignableFrom(target)){
			try {
				Map map=(Map)this.vobject;
				// A Map value is copied into a new bean: public one-argument methods whose names
				// start with a fixed three-character prefix are indexed by the rest of the name,
				// case-insensitively, so a "name" key matches a method ending in "Name".
				TreeMap<String,Method> setters=new TreeMap<String,Method>(String.CASE_INSENSITIVE_ORDER);

				for (Method m:target.getMethods()){
					if (m.getName().startsWith(a.a(""))&&m.getParameterTypes().length==1){
						setters.put(m.getName().substring(3),m);
						}
				}
				// The target needs a public no-argument constructor.
				Constructor cs=target.getConstructor();
				Object o=cs.newInstance((Object[])null);
				String key;
				Variant value;
				for (Iterator it=map.keySet().iterator();it.hasNext();){
					// Each key is cast to String; a non-String key throws ClassCastException,
					// which is logged, and the method then falls through to return the stored map
					// itself.
					key=(String)it.next();
					if (setters.containsKey(key)){
						value=new Variant(map.get(key));
						// Each value is converted recursively to the setter's parameter type; keys
						// without a setter are ignored.
						setters.get(key).invoke(o, value.toObject(setters.get(key).getParameterTypes()[0]));
					}
				}
				return o;
			} catch (Exception e) {
				logger.error(e);
			}
				

		} else if (this.type==WFRRuleType.STRING&&hasFactory(target.getName())){
			Method m=getFactoryParser(target.getName());
			// A STRING whose target has a factory is parsed as XML: the text's bytes in the
			// platform default charset feed a StAX reader passed to the static factory method.
			return m.invoke(null,StAXUtils.createXMLStreamReader(new ByteArrayInputStream(getString().getBytes())));

		}else if (target.isAssignableFrom(Byte.class))
			return Byte.valueOf(getLong().byteValue());
		else if (target.isAssignableFrom(Double.class))
			return getDouble();
		else if (target.isAssignableFrom(Float.class))
			return Float.valueOf(getDouble().floatValue());
		else if (target.isAssignableFrom(Integer.class))
			return Integer.valueOf(getLong().intValue());
		else if (target.isAssignableFrom(Long.class))
			return getLong();
		else if (target.isAssignableFrom(Short.class))
			return Short.valueOf(getLong().shortValue());
		 
		// Targets not matched above get the stored value in its natural form.
		return toObject();
	}
	
	/**
	 * JSON null gives NULL, arrays become Lists of plain values, objects become sorted maps of
	 * Variants, and primitives become BOOLEAN, numbers, dates or STRING.
	 */
	private void setValue(JsonElement element) {
		if (element==null)
			setNull();
		else if (element.isJsonNull())
			setNull();
		else if (element.isJsonArray()) {
			JsonArray array = element.getAsJsonArray();
			// The anonymous subclass changes toString only, dropping the outer brackets: [1, 2]
			// prints as "1, 2".
			List<Object> values=new ArrayList<Object>(array.size()){
				private static final long serialVersionUID = -5842769661952492603L;

				@Override
				public String toString() {
					String toRet = super.toString();
					toRet = toRet.substring(1,toRet.length()-1);
					return toRet;
				}
				
				
			};
			for (int i=0;i<array.size();i++) {
				try {
					// Each element is unwrapped to its plain object, so nested objects appear as
					// maps and nested numbers as Integer or Double.
					values.add(new Variant(array.get(i)).getObject());
				} catch (WFRRuleException e) {
					logger.error(e);
				}
			}
			setValue(values);
		} else if (element.isJsonPrimitive()) {
			JsonPrimitive primitive=element.getAsJsonPrimitive();
			if (primitive.isBoolean()) {
				setValue(primitive.getAsBoolean());
			} else if (primitive.isNumber()) {
				// A number equal to its int narrowing goes through setValue(int), which boxes to
				// Integer and lands in setValue(Object) as OBJECT; others become DOUBLE. So 5
				// gives OBJECT Integer 5 and 5.5 gives DOUBLE.
				if (primitive.getAsDouble()==primitive.getAsInt())
					setValue(primitive.getAsInt());
				else
					setValue(primitive.getAsDouble());
			} else {	
				String str = primitive.getAsString();
				// Text matching a fixed date pattern goes to manageDate; other text is stored
				// through setValue(String), which skips the JSON marker check.
				if (str.matches(a.a(""))) {
					manageDate(str);
				} else
					setValue(str);
			}
		} else {
			JsonObject object=element.getAsJsonObject();
			// TreeMap orders keys by natural order, so JSON member order is lost; keys are Strings
			// and values stay Variants, unlike array elements.
			TreeMap<Object,Variant> map=new TreeMap<Object,Variant>();
			Set<java.util.Map.Entry<String, JsonElement>> set=object.entrySet();
			for (Iterator<java.util.Map.Entry<String, JsonElement>> it=set.iterator();it.hasNext();) {
				java.util.Map.Entry<String, JsonElement> entry=it.next();
				try {
					map.put(new Variant(entry.getKey()).getObject(), new Variant(entry.getValue()));
				} catch (WFRRuleException e) {
					logger.error(e);
				}
			}
			setValue(map);
		}
}
	
	/**
	 * Resets the tag and every slot to the shared defaults and drops the result set and object
	 * references.
	 */
	private void setNull(){
			this.type= WFRRuleType.NULL;
			this.vdouble=DOUBLE_ZERO;
			this.vlong=LONG_ZERO;
			this.vstr=STRING_CLEAN;
			this.vdate=DATE_1980;
			this.vrset=null;
			this.vbool=BOOLEAN_FALSE;
			this.vobject=null;
	}

	/**
	 * Result of getReducedString: value holds the text and reduced tells whether it is a label or
	 * was truncated. As a non-static inner class it keeps a reference to the Variant that created
	 * it.
	 */
	public class VariantReducedInfo{
		boolean reduced;
		String value;
	}

	
	
}
