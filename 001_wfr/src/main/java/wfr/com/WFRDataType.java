/*
 * Converts a column's values between typed JDBC objects, masked display text, and the text or
 * objects written back to the database, choosing its rules from the column's SQL type code. A
 * constructor or setSQLType fills the shared state: sqlType, scale and precision, presentation and
 * web masks, Variant kind and mask kind. The formatting and parsing methods read that state, so
 * setSQLType must run before they give type-specific results; the five-argument constructor leaves
 * sqlType at Types.OTHER. getMasked formats values through VariantFormatStr in the system locale,
 * while getUpdateValue, getUpdateObjectValue and getMaskedObject strip masks from entered text and
 * convert it. updateResultSet and updateObjectResultSet then write the result into an updatable
 * ResultSet, using date, time and number symbols from the WFRSystem resources.
 */
package wfr.com;

import com.borland.dx.dataset.Variant;
import com.borland.dx.text.VariantFormatStr;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.TIMESTAMP;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.Criteria;
import wfr.sys.Data;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;

/**
 * cloneObj relies on Cloneable, so a copy is shallow and shares the same WFRSystem with the
 * original.
 */
public class WFRDataType implements Cloneable, Serializable {
	
	private static final long serialVersionUID = 8082268599768005793L;
	/**
	 * These three values are the only ones maskType takes; setSQLType and the sqlType constructor
	 * assign them.
	 */
	public static final int MASK_STRING = 0;
	public static final int MASK_NUMBER = 1;
	public static final int MASK_DATE = 2;
	/**
	 * completeMilliseconds reads the length of this pattern's first group to decide how many
	 * characters to append.
	 */
	private static final Pattern MILLISECONDS_PATTERN = Pattern.compile(a.a(""));
	/**
	 * setRegularExpression stores group 1 of the first match of this pattern in the mask.
	 */
	public static final Pattern REGULAR_EXPRESSION_PATTERN = Pattern.compile(a.a("")); 
	
	/**
	 * Characters listed here are mask placeholders; extractStringMask and maskFixedSize treat any
	 * other character, or a placeholder preceded by a backslash, as a literal.
	 */
	final String STRING_MASK_CHARS = "";
	final String NUMBER_MASK_CHARS = "";
	
	/**
	 * The sqlType constructor sets this to 99999 and getDataType sets it to 0.
	 */
	private int code;
	private String type = "";
	/**
	 * An explicit display mask; when it is blank, getPresentationMask falls back to the type's
	 * date or time pattern.
	 */
	private String presentationMask = "";
	private String webMask = "";
	/**
	 * Stays Types.OTHER until a constructor with a type code or setSQLType assigns it, and until
	 * then every isX check works on OTHER.
	 */
	private int sqlType = Types.OTHER;
	
	/**
	 * decimalSize and integerSize hold the column scale and precision; isSQLDouble and
	 * isSQLInteger depend on them, so changing them can change the type category.
	 */
	private int decimalSize;
	private int integerSize;
	/**
	 * setSQLType overwrites this with -1 for number masks, and with the web mask length for dates
	 * and times.
	 */
	private int size;
	private static Logger logger = Logger.getLogger(WFRDataType.class);
	private WFRSystem sys;
	private boolean dateMask;
	/**
	 * The Variant kind passed to VariantFormatStr; extractNumberMask also uses it to choose
	 * between dividing as a double or rounding as a long.
	 */
	private int varType = Variant.STRING;
	/**
	 * When set, timestamps use the style-14 date-time pattern and getFullTimestamp pads the
	 * milliseconds first.
	 */
	private boolean fullTimestampFormat;
	private int maskType = MASK_STRING;
	private String regularExpression = "";
	
	public boolean isDateMask() {
		return dateMask;
	}
	
	public int getCode() {
		return code;
	}
	
	/**
	 * Quotes the result by default (quote = true).
	 */
	public String getUpdateValue(String value, boolean nullIfBlank, String mask) {
		return getUpdateValue(value, nullIfBlank, mask, true);
	}
	
	public Object getMaskedObject(String value) throws Exception {
		return getMaskedObject(value, false);
	}
	
	
	public String getDatePattern() {
		return sys.getResources().getDatePattern();
	}
	
	public int getMaskType() {
		return maskType;
	}	
	
	/**
	 * Collects the literal characters of the mask and removes every occurrence of them from the
	 * value, leaving only what the user typed into placeholders. If a mask is placeholder, dash,
	 * placeholder, the dash is collected and each dash is stripped from the value.
	 */
	public String extractStringMask(String mask, String value) {
		
		String mColumn = "";
		for(int p = 0; p < mask.length(); p++) {
			char c = mask.charAt(p);
			
			if (STRING_MASK_CHARS.indexOf(c) != -1) {
				if (p > 0 && mask.charAt(p - 1) == '\\'){
					//an escaped mask character is a literal of the mask
					mColumn += c;
				}
			}
			else if (c != '\\') {
				mColumn += c;
			}

		}
		value = Functions.removeChars(value, mColumn);
		
		return value;
		
	}
	
	public boolean isInteger() {
		return isSQLInteger(sqlType);
	}
	
	/**
	 * Clearing webMask before re-running setSQLType lets the last branch of setSQLType derive a
	 * new web mask from the new mask; the current sizes are passed back unchanged.
	 */
	public void setFormatMask(String string) throws Exception {
		presentationMask = string;
		webMask = "";
		setSQLType(sqlType, decimalSize, integerSize, size, sys);
	}
	
	/**
	 * BIGDECIMAL is counted here with the integral kinds; isDouble(int) then treats all of them as
	 * double once decimalSize is above zero.
	 */
	private boolean isInteger(int varType) {
		return varType == Variant.LONG || varType == Variant.SHORT || varType == Variant.INT || varType == Variant.BYTE || varType == Variant.BIGDECIMAL; 
	}	
	
	/**
	 * An explicit mask always wins, and a blank value gets the type's default mask. Otherwise the
	 * mask is chosen by value length: for a time, more than 5 characters gives the default time
	 * pattern and 5 or fewer gives style 12. For a timestamp, 19 or more gives the default
	 * date-time pattern, 16–18 gives style 12, 13–15 gives style 11, 10–12 gives the date pattern
	 * alone, and 9 or fewer gives the default again. Time is tested first, so a time stored in a
	 * TIMESTAMP column takes the time branch.
	 */
	public String getPresentationMask(String value) {
		String mask = "";

		if (presentationMask != null && presentationMask.trim().length() > 0) {
			mask = presentationMask;
		}
		else if (value == null || value.trim().length() == 0) {
			mask = getPresentationMask();
		}
		else if (isTime()) {
			if (value.length() > 5) mask = getTimePattern();
			else mask = getTimePattern(12);
		}
		else if (isTimestamp()) {
			if (isFullTimestampFormat()) mask = getDateTimePattern(14);
			else if (value.length() > 18) mask = getDateTimePattern();
			else if (value.length() > 15) mask = getDateTimePattern(12);
			else if (value.length() > 12) mask = getDateTimePattern(11);
			else if (value.length() > 9) mask = getDatePattern();
			else mask = getDateTimePattern();
		}
		else if (isDate()) {
			mask = getDatePattern();
		}
		
		return mask;
	}
		
	public char getDecimalSeparator() {
		return sys.getResources().getDecimalSymbols().getDecimalSeparator();
	}
	
	/**
	 * Applies, in order, the same replacement sequence as the non-number branch of
	 * convertToJsMask, and then trims. Later replacements see the output of earlier ones, so
	 * reordering them changes the result.
	 */
	public static String convertStringMask(String string) {
		string = string.replaceAll(a.a(""), a.a(""));
		string = string.replaceAll(a.a(""), "");
		string = string.replaceAll(a.a(""), "");
		string = string.replaceAll(a.a(""), "");
		string = string.replaceAll(a.a(""), "");
		string = string.replaceAll(a.a(""), "");
		string = string.replaceAll("", "");
		string = string.replaceAll(a.a(""), "");
		string = string.replaceAll(a.a(""), "");
		string = string.replaceAll("", a.a(""));
		string = string.replaceAll(a.a(""), a.a(""));
		string = string.replaceAll(a.a(""), a.a(""));
		string = string.trim();
		return string;
	}
	
	/**
	 * The new instance has code 0 and blank masks, and its sqlType stays Types.OTHER until
	 * setSQLType is called.
	 */
	public static WFRDataType getDataType(String typeName, WFRSystem sys) {
		return new WFRDataType(0, typeName, "", "", sys);
	}
	
	/**
	 * The value is parsed with VariantFormatStr in the system locale, using the field varType only
	 * when the mask has no backslash and STRING otherwise. A Variant result is unwrapped to its
	 * plain object. An empty value or an empty mask returns null, and the mask must not be null.
	 */
	public Object extractMask(String mask, String value) throws Exception {
		Object o = null;
		if (value != null && value.length() > 0 && mask.length() > 0) {
			VariantFormatStr formatter = new VariantFormatStr(mask, (isNumberMask(mask) ? varType : Variant.STRING), getLocale());
			o = formatter.parse(value);
		}
		return o instanceof Variant ? Variant.class.cast(o).getAsObject() : o;
	}
	
	/**
	 * Columns whose current value is a Criteria.AutoincValue are left untouched. Null and empty
	 * strings become SQL NULL, and a java.util.Date that is not a Timestamp is written with
	 * updateDate. Any other object goes through updateObject.
	 */
	public void updateObjectResultSet(String column, Object object, ResultSet resultSet) throws Exception {
		object = Data.getObject(object);
		if (! (resultSet.getObject(column) instanceof Criteria.AutoincValue)) {
			if (object == null) 
				resultSet.updateNull(column);
			else if (object instanceof String) {
				String string = (String) object;
				if (string.length() > 0 && ! string.equals("") )
					resultSet.updateString(column, (String) object);
				else
					resultSet.updateNull(column);
				
			} else if (object instanceof Date && !(object instanceof Timestamp)) {
				resultSet.updateDate(column, new java.sql.Date(Date.class.cast(object).getTime()));
			} else {
				resultSet.updateObject(column, object);
			}
		}
	}
	
	/**
	 * Combines the date pattern, a separator and the time pattern of the given style.
	 */
	public String getDateTimePattern(int style) {
		return getDatePattern() + a.a("") + getTimePattern(style);
	}
	
	private boolean isSQLBoolean(int sqlType) {
		
		return Functions.isSQLBoolean(sqlType);
	}
	
	public void setFullTimestampFormat(boolean fullTimestampFormat) {
		this.fullTimestampFormat = fullTimestampFormat;
	}
	
	public int getSize() {
		return size;
	}
	
	
	public String getDateTimePattern() {
		return getDateTimePattern(13);
	}
	
	public void setType(String dbType) {
		type = dbType;
	}
	
	/**
	 * Counts the characters that follow the first occurrence of the searched token, after three
	 * removals. It returns 0 when the token is absent or appears again after that point.
	 * setSQLType uses a positive result as the column's decimal count.
	 */
	private int decimal(String mask) {
		int total = 0;

		if (mask.indexOf(a.a("")) != -1) {
			mask = mask.substring(mask.indexOf(a.a("")) + 1);
			if (mask.indexOf(a.a("")) == -1) {
				mask = mask.replaceAll(a.a(""), "");
				mask = mask.replaceAll(a.a(""), "");
				mask = mask.replaceAll(a.a(""), "");
				total = mask.length();
			}
		}

		return total;
	}
	

	/**
	 * Every other code is stored unchanged. Both the sqlType constructor and the five-argument
	 * setSQLType go through here, so later isTimestamp checks see the mapped value.
	 */
	public void adjustOracleTimestamp(int sqlType) {
		switch(sqlType) {
		// Oracle timestamp types with time zone are handled as TIMESTAMP
		case -102:
		case -101:
			this.sqlType = Types.TIMESTAMP;
			break;
		default:
			this.sqlType = sqlType;
			break;
		}

	}
		
	/**
	 * The int argument is used as a column index into the result set metadata. If reading the
	 * precision fails, the error is logged and the previous integerSize is kept. The metadata
	 * values are then handed to the five-argument setSQLType, which derives the masks.
	 */
	public void setSQLType(int sqlType, ResultSet resultSet, WFRSystem sys) throws Exception {
		this.sqlType = resultSet.getMetaData().getColumnType(sqlType);

		decimalSize = resultSet.getMetaData().getScale(sqlType);
		try {
			integerSize = resultSet.getMetaData().getPrecision(sqlType);
		}
		catch(Exception e) {
			logger.error(e);
		}
		this.size = resultSet.getMetaData().getColumnDisplaySize(sqlType);
		
		setSQLType(this.sqlType, decimalSize, integerSize, size, sys);
		
	}
	
	public String getWebMask() {
		return webMask;
	}
	
	/**
	 * The answer depends on the current decimalSize and integerSize as well as the type code, so
	 * it can change after setSQLType.
	 */
	public boolean isSQLDouble(int sqlType) {

		return Functions.isSQLDouble(sqlType, decimalSize, integerSize);
		
	}
	
	private String extractNonDigitMask(String value) {
		return value.replaceAll(a.a(""), "");
	}
	
	public int getIntegerSize() {
		return integerSize;
	}
	
	
	public char getGroupingSeparator() {
		return sys.getResources().getDecimalSymbols().getGroupingSeparator();
	}
	
	
	/**
	 * Parses non-blank text into the object for the column type and returns null for blank text.
	 * Dates, timestamps and times not stored as CHAR or VARCHAR are parsed with a pattern chosen
	 * by length, using the same thresholds as getPresentationMask. Doubles become BigDecimal,
	 * integers become Long with any fraction truncated by longValue, and booleans go through
	 * Functions.stringToBoolean. A CHAR value with padding on is padded up to integerSize: with
	 * integerSize 5 and a 3-character value, two pad units are appended, and a longer value is
	 * left as is.
	 */
	private Object getObject(String value, boolean padding) throws Exception {
		
		Object object = null;
		
		if (value != null && value.trim().length() > 0) {
			if (isDate() || (isTime() && sqlType != Types.CHAR && sqlType != Types.VARCHAR)) { 
				
				String pattern = getDateTimePattern();
				
				if (isTimestamp() && isFullTimestampFormat()) pattern = getDateTimePattern(14);
				else if (value.length() > 18) pattern = getDateTimePattern();
				else if (value.length() > 15) pattern = getDateTimePattern(12);
				else if (value.length() > 12) pattern = getDateTimePattern(11);
				else if (value.length() > 9) pattern = getDatePattern();
								
				if (isTime())
					object = new java.sql.Time(Functions.toDate(value, pattern).getTime());
				else if (isTimestamp())
					object = new java.sql.Timestamp(Functions.toDate(value, pattern).getTime());
				else
					object = new java.sql.Date(Functions.toDate(value, pattern).getTime());
			}
			else if (isDouble()) {
				object = toNumber(value);
			}
			else if (isInteger()) {
				object = toNumber(value).longValue();
			}
			else if (isBoolean()) {
				object = Functions.stringToBoolean(value);
			}
			else if (padding && sqlType == Types.CHAR) {
				
				int blankSize = integerSize - value.length();
				object = value + repeat(a.a(""), blankSize);
			} else {
				object = value;
			}
		}
		
		return object;
	}	
	
	/**
	 * Keeps only digits, '.', 'E' and '-', so "1,234.50" becomes "1234.50" and then BigDecimal
	 * 1234.50. Input with none of these characters leaves an empty text, and the BigDecimal
	 * constructor then throws NumberFormatException.
	 */
	private BigDecimal toNumber(String string) {

		String text = "";

		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (Character.isDigit(c) || c == '.' || c == 'E' || c == '-') {
				text += c;
			}
		}
		if (text.trim().length() == 0)
			text = "";
		return new BigDecimal(text);
	}	
	
	
	/**
	 * After four removals and a trim, builds a numeric mask. It starts with a leading part, kept
	 * only when the original mask contains the checked token. If the searched token is present, it
	 * then appends that token plus one repeated unit per character after the token's last
	 * occurrence; three trailing characters yield three units. The number branch of
	 * convertToJsMask runs the same steps.
	 */
	public static String convertNumberMask(String mask) {

		String d = null;

		String text = mask.replaceAll(a.a(""), "");
		text = text.replaceAll(a.a(""), "");
		text = text.replaceAll(a.a(""), "");
		text = text.replaceAll(a.a(""), "");
		text = text.trim();
		
		int x = text.lastIndexOf(a.a(""));
		d = a.a("");

		if (mask.indexOf(a.a("")) == -1)
			d = "";

		if (x != -1) {
			d += a.a("");
			d += repeat("", text.substring(x+1, text.length() ).length());
		}

		return d;
	}	
	
	public Locale getLocale() {
		return sys.getResources().getLocale();
	}
	
	
	/**
	 * Returns a Data holding the converted object and sqlType, with a null object for null or
	 * empty input. Dates and times not stored as TIMESTAMP are parsed as masked objects, or as
	 * full timestamps when that format is on. Booleans go through stringToBoolean, and a time
	 * stored in a TIMESTAMP column becomes a fixed-day Timestamp. Any other type has its mask
	 * stripped first and is then converted with padding as requested.
	 */
	public Object getUpdateObjectValue(String value, boolean padding) throws Exception {

		Object object = null;

		if (value == null || value.equals(""))
		{ }
		else if (isDate() || (isTime() && sqlType != Types.TIMESTAMP)) {
			if (isTimestamp() && isFullTimestampFormat()) object = getFullTimestamp(value);
			else object = getMaskedObject(value);
		}
		else if (isBoolean()) object = Functions.stringToBoolean(value);
		else if (isTime() && sqlType == Types.TIMESTAMP) {
			object = getTimestamp(value);
		}		
		else {		
			String text = value;
			
			// Number masks are stripped by extractNumberMask. String masks are stripped either by
			// a single regex removal or by extractStringMask, depending on which token the mask
			// contains.
			if (maskType != MASK_NUMBER) {
				
				String mask = getPresentationMask(value);
				if (mask != null && mask.indexOf(a.a("")) != -1)
					text = extractNonDigitMask(value);					
				else if (mask != null && mask.indexOf(a.a("")) != -1)
					text = extractStringMask(mask, text);						
			} 
			else
				text = extractNumberMask(value);				

			
			object = getMaskedObject(text, padding);			
		}

		return new Data(object, sqlType);
	}
	
	public boolean isChar() {
		return Functions.isSQLChar(sqlType);
	}
	
	public String getType() {
		return type;
	}
	
	private boolean isSQLInteger(int sqlType) {
		return Functions.isSQLInteger(sqlType, decimalSize, integerSize);
	}
	
	public boolean isFullTimestampFormat() {
		return fullTimestampFormat;
	}
	
	public boolean isTime() {
		// A type name with the tested prefix also marks a time, so a time can live in a TIMESTAMP
		// column. Callers then check sqlType == Types.TIMESTAMP to take the time-of-day path.
		return sqlType == Types.TIME || type.startsWith("");
	}
	
	/**
	 * Returns an empty string when count is zero or negative.
	 */
	private static String repeat(String text, int count) {

		String builder = "";

		for (int i = 1; i <= count; i++) {
			builder += text;
		}

		return builder;
	}
		
	/**
	 * Timestamp and Time both extend java.util.Date, so they must be tested before the Date
	 * branch, or they would lose their time part. For one driver name a Float goes through its
	 * decimal string, so 0.1f becomes the double 0.1 instead of 0.10000000149011612. A null value
	 * reaches setString(null).
	 */
	private Variant getVariant(Object value) throws SQLException {
		
		Variant v = new Variant();
		if (value instanceof Timestamp) {
			v.setTimestamp( Timestamp.class.cast(value) );
		} else if (value instanceof TIMESTAMP) {
			v.setTimestamp( TIMESTAMP.class.cast(value).timestampValue() );
		} else if (value instanceof java.sql.Time) {
			v.setTime( java.sql.Time.class.cast(value) );		
		} else if (value instanceof java.util.Date) {
			v.setDate( Date.class.cast(value).getTime() );
		} else if (value instanceof Double) {
			v.setDouble( Double.class.cast(value) );
		} else if (value instanceof Float) {
			if (sys.db.getDriverName().equals("")) {
				String f = ((Float)value).toString();
				v.setDouble(Double.valueOf(f));					
			}
			else
				v.setFloat( Float.class.cast(value) );
		} else if (value instanceof Long) {
			v.setLong( Long.class.cast(value) );
		} else if (value instanceof Integer) {
			v.setInt( Integer.class.cast(value) );
		} else if (value instanceof BigDecimal) {
			v.setBigDecimal( BigDecimal.class.cast(value) );
		} else if (value instanceof Boolean) {
			v.setBoolean( Boolean.class.cast(value) );
		} else {
			v.setString(value != null ? value.toString() : null);
		}	
		return v;
	}
	
	/**
	 * Pads the milliseconds first so the text fits the style-14 pattern. An empty or null value
	 * returns null.
	 */
	private Timestamp getFullTimestamp(String value) {
		
		Timestamp timestamp = null;

		value = completeMilliseconds(value);

		if (value != null && value.length() > 0)
			timestamp = new Timestamp(Functions.toDate(value, getDateTimePattern(14)).getTime());

		return timestamp;		
	}	
		
	public boolean isBoolean() {
		return isSQLBoolean(sqlType);
	}
	
	public String getMaskedValue(Object o, String mask) {
		return getMasked(o, mask);
	}
	
	public boolean isTimestamp() {
		return isSQLTimestamp(sqlType);
	}
	
	/**
	 * Sets code 99999 and maps the Oracle time-zone codes. Only TIMESTAMP, TIME and DATE get
	 * masks, a Variant kind and MASK_DATE; other types keep MASK_STRING and Variant.STRING, and
	 * the sizes stay 0.
	 */
	public WFRDataType(int sqlType, WFRSystem sys) {
		this.sys = sys;
		
		adjustOracleTimestamp(sqlType);
		
		this.code = 99999;

		maskType = MASK_STRING;
		
		switch(this.sqlType) {
		case Types.TIMESTAMP:
			presentationMask = sys.getResources().getDateTimePattern();
			webMask = "";
			varType = Variant.TIMESTAMP;
			maskType = MASK_DATE;
			break;
		case Types.TIME:
			presentationMask = getTimePattern();
			webMask = "";
			varType = Variant.TIME;
			maskType = MASK_DATE;
			break;
		case Types.DATE:
			dateMask = true;
			presentationMask = sys.getResources().getDatePattern();
			webMask = "";
			varType = Variant.DATE;
			maskType = MASK_DATE;
			break;				
		}
	}
	
	private boolean isSQLTimestamp(int sqlType) {
		return Functions.isSQLTimestamp(sqlType);
	}
	
	/**
	 * Returns an empty string for a null value. The mask is the one given, else the presentation
	 * mask, else a per-type default; defaultMask records the last case, and date masks are then
	 * not rewritten further down.
	 */
	public String getMasked(Object value, String mask) {
		
		String v = null;
		boolean defaultMask = false;
		if (value != null) {
			if (mask == null || mask.length() == 0) {
				String tmpMask = getPresentationMask();
				if (tmpMask.length() > 0)
					mask = tmpMask;
				else {
					defaultMask = true;
					if (isDouble()) 
						mask = a.a("");
					else if (isInteger()) 
						mask = "";
					else if (isTime())
						mask = getTimePattern();
					else if (isTimestamp()) {
						if (isFullTimestampFormat()) mask = getDateTimePattern(14);
						else mask = getDateTimePattern();
					}
					else if (isDate())
						mask = getDatePattern();
					else 
						mask = "";
				}
			}

			// For numeric types a '%' becomes a space and is trimmed, so a percent mask formats as
			// a plain number.
			if (isNumeric()) mask = mask.replace('%', ' ').trim();

			// Two whole-mask tokens select upper-case or lower-case text instead of formatting.
			if (mask != null && mask.equals(a.a(""))) 
				v = value.toString().toUpperCase();
			else if (mask != null && mask.equals(a.a(""))) 
				v = value.toString().toLowerCase();
			else if (mask != null && mask.indexOf(a.a("")) != -1) {
				String text = value.toString().replaceAll(a.a(""), "");
				String reference = a.a("");
				if (text.length() > 0) {
					v = a.a("") + text;
					if (text.length() > 1) {
						v = a.a("") + text.substring(0, 2) + a.a("") + text.substring(2, text.length());
						if (text.length() > 6 && reference.indexOf(text.substring(0, 3)) == -1)
							v = a.a("") + text.substring(0, 2) + a.a("") + text.substring(2, 6) + a.a("") + text.substring(6, text.length());
						else if (text.length() > 6)
							v = a.a("") + text.substring(0, 2) + a.a("") + text.substring(2, 7) + a.a("") + text.substring(7, text.length());	
					}
				}
			}
			else if (mask != null && !mask.equals("")) {

				// A local copy, so string time values can be formatted as STRING without changing
				// the field.
				int varType = this.varType;

				// When the mask matches none of the three forms, it is cleaned and replaced by a
				// time pattern chosen by its length. More than 7 characters gives the default, 5–7
				// gives style 12, 3–4 gives style 11, and 2 or fewer gives the default. String
				// values keep the cleaned mask and are formatted as text.
				if (isTime() && !mask.matches(a.a("")) && !mask.matches(a.a("")) && !mask.matches(a.a(""))) {

					mask = mask.replaceAll(a.a(""), "");
					mask = mask.replaceAll(a.a(""), "");
					mask = mask.replaceAll(a.a(""), "");
					
					if (!(value instanceof String)) {

						if (mask.length() > 7)
							mask = getTimePattern();
						else if (mask.length() > 4)
							mask = getTimePattern(12);
						else if (mask.length() > 2)
							mask = getTimePattern(11);	
						else
							mask = getTimePattern();


					} else {
						varType = Variant.STRING;
					}					
				}
				else if (isDate() && !defaultMask) { 

					mask = mask.replaceAll(a.a(""), "");
					mask = mask.replaceAll(a.a(""), "");
					mask = mask.replaceAll(a.a(""), "");

					if (isTimestamp() && isFullTimestampFormat()) mask = getDateTimePattern(14);
					else if (mask.length() > 18)
						mask = getDateTimePattern();
					else if (mask.length() > 15)
						mask = getDateTimePattern(12);
					else if (mask.length() > 12)
						mask = getDateTimePattern(10);	
					else
						mask = getDatePattern();

					if (value instanceof String) {							
						value = Functions.toDate(value.toString(), sys.getResources());
					}						

				} else {
					mask = mask.replaceAll(a.a(""), "");
					mask = mask.replaceAll(a.a(""), "");
				}

				// A SQLException from getVariant, raised by an Oracle TIMESTAMP conversion, is
				// logged and yields empty text.
				VariantFormatStr formatter = new VariantFormatStr(mask, varType, getLocale());

				try {
					v = formatter.format(getVariant(value));
				}
				catch(SQLException e) {
					logger.error(e);
					v = "";
				}

			}
			else {
				v = value.toString();
			}
		}
		
		if (v == null) v = "";
		
		// Unless the advanced property reads as true, date output is trimmed and three leading
		// patterns are removed once each.
		if (isDate()){
			boolean propertyEnabled = Functions.stringToBoolean( sys.getAdvancedProperty(a.a("")) );
			if ( ! propertyEnabled ) {
				v = v.trim();
				v = v.replaceFirst(a.a(""), "");
				v = v.replaceFirst(a.a(""), "");
				v = v.replaceFirst(a.a(""), "");
			}
		}
		
		return v;

	}
	
	public boolean isDate() {
		return isSQLDate(sqlType);
	}
	
	/**
	 * Counts the literal characters that extractStringMask would collect, after two removals.
	 * setSQLType adds the count to the column size.
	 */
	private int maskFixedSize(String mask) {
		int total = 0;
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");		
		for(int p = 0; p < mask.length(); p++) {
			char c = mask.charAt(p);				
			if (STRING_MASK_CHARS.indexOf(c) != -1) {
				if (p > 0 && mask.charAt(p-1) == '\\') {
					//an escaped mask character is a literal of the mask
					total++;
				}
			}
			else if (c != '\\') 
				total++;				
		}					
		return total;
	}
	
	/**
	 * Places the parsed hour, minute and optional second (0 when absent) on a fixed calendar day
	 * set by the code. The millisecond is never reset, so the result carries the current one. When
	 * the pattern does not match, the time of day also stays at the current time.
	 */
	private Timestamp getTimestamp(String value) {
		
		if (value == null || value.trim().length() == 0) return null;
		
		Calendar calendar = Calendar.getInstance();		
		calendar.set(1980, 0, 1);
		
		Matcher matcher = Pattern.compile(a.a("")).matcher(value);
		if (matcher.find()) {			
			
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(1)));
			calendar.set(Calendar.MINUTE, Integer.parseInt(matcher.group(2)));
			
			String t = matcher.group(3);
			if (t != null) {
				calendar.set(Calendar.SECOND, Integer.parseInt(t));
			}
			else {
				calendar.set(Calendar.SECOND, 0);
			}
		}
		
		Timestamp timestamp = new Timestamp(calendar.getTimeInMillis());

		return timestamp;
		
	}	
	
	/**
	 * Derives the mask state from the type code and sizes, resetting maskType to MASK_STRING
	 * first. The branches test time, then timestamp, date, boolean and number in that order, so a
	 * time stored in a TIMESTAMP column gets Variant.TIME.
	 */
	public void setSQLType(int sqlType, int decimalSize, int integerSize, int size, WFRSystem sys) throws Exception {
		
		adjustOracleTimestamp(sqlType);
		
		this.decimalSize = decimalSize;
		this.integerSize = integerSize; 
		this.size = size;
		maskType = MASK_STRING;
		
		// A blank mask is replaced by the type's default here. The regular expression is then
		// taken from the mask before any later rewriting changes it.
		presentationMask = getPresentationMask();
		
		setRegularExpression(presentationMask);
		
		if (isInteger()) {
			varType = Variant.LONG;
		}
		else if (isDouble()) {
			varType = Variant.BIGDECIMAL;
			// A decimal type with no scale defaults to 9 decimals.
			if (this.decimalSize <= 0) this.decimalSize = 9;
		}

		
		if (isTime()) {
			varType = Variant.TIME;
			maskType = MASK_DATE;			

			if (presentationMask != null && presentationMask.trim().length() > 0) {

				presentationMask = presentationMask.replaceAll(a.a(""), "");
				presentationMask = presentationMask.replaceAll(a.a(""), "");
				presentationMask = presentationMask.replaceAll(a.a(""), "");

				if (presentationMask.length() <= 5) webMask = "";
				else webMask = "";
			}

		} else if (isTimestamp()) {

			if (presentationMask != null && presentationMask.trim().length() != 0) {

				presentationMask = presentationMask.replaceAll(a.a(""), "");
				presentationMask = presentationMask.replaceAll(a.a(""), "");
				presentationMask = presentationMask.replaceAll(a.a(""), "");

				if (presentationMask.length() > 18) webMask = "";
				else if (presentationMask.length() > 15) webMask = "";
				else if (presentationMask.length() > 12) webMask = "";
				else if (presentationMask.length() > 9) webMask = "";
			}
			else {
				webMask = "";
			}

			if (webMask == null || webMask.trim().length() == 0) webMask = ""; 

			varType = Variant.TIMESTAMP;
			maskType = MASK_DATE;
		}
		else if (isDate()) {
			dateMask = true;
			varType = Variant.DATE;
			maskType = MASK_DATE;
			webMask = "";
		}
		else if (isBoolean()) {
			varType = Variant.BOOLEAN;
		}
		else if (isNumeric() && isNumberMask(presentationMask)) {			

			char numChar = '#';
			int decimal;
			if ( presentationMask.length() > 0 && (decimal = decimal(presentationMask)) > 0) {
				this.decimalSize = decimal;
				numChar = '0';
			}

			if (isDouble())
				webMask = (presentationMask.indexOf(a.a("")) > 0 ? a.a("") : a.a("")) + repeat(numChar + "", this.decimalSize);	
			else if (isSQLInteger(this.sqlType))
				webMask = "";

			// For masks with this prefix, the web mask keeps the original text and the
			// presentation mask is rebuilt. Its length is the numeric remainder of the mask, or 2
			// when that remainder is not numeric.
			if (presentationMask.startsWith(a.a(""))) {
				webMask = presentationMask;

				int length = 2;
				if (Functions.isNumeric(presentationMask.replace(a.a(""), "")))
					length = Integer.parseInt(presentationMask.replace(a.a(""), ""));

				presentationMask = a.a("")+ repeat("", length);
			}

			if (presentationMask.length() == 0) {
				if (isSQLDouble(this.sqlType)) {
					presentationMask = a.a("") + repeat("", this.decimalSize);
				}
				if (isSQLInteger(this.sqlType)) {
					presentationMask = "";
				}
			}

			maskType = MASK_NUMBER;
			this.size = -1;
		}
		else if (webMask.length() == 0) {
			if (presentationMask != null && presentationMask.equalsIgnoreCase("")) 
				webMask = "";
			else
				webMask = convertToJsMask(presentationMask);
		}

		
		
		// Masks with this token add their literal count to the size. For numeric types the size
		// becomes the cleaned mask length instead.
		if (maskType != MASK_NUMBER && !isDate() && presentationMask != null && presentationMask.length() > 0 && presentationMask.indexOf(a.a("")) != -1) {
			this.size += maskFixedSize(presentationMask);

			if (isNumeric()) {
				String mask = presentationMask.replaceAll(a.a(""), "");
				mask = mask.replaceAll(a.a(""), "");
				mask = mask.replaceAll(a.a(""), "");
				this.size = mask.trim().length();
			}
		}

		if (isTime() || isDate()) this.size = webMask.length() ;

	}
	
	/**
	 * Builds text for a SQL statement. Dates are reformatted through getMasked, and a time in a
	 * TIMESTAMP column becomes fixed-day text in the default date-time pattern, while empty text
	 * stays empty. Number masks and string masks are stripped from other types. SimpleDateFormat
	 * here uses the JVM default locale.
	 */
	public String getUpdateValue(String value, boolean nullIfBlank, String mask, boolean quote) {
		
		String v = value;

		if (isDate() || (isTime() && sqlType != Types.TIMESTAMP)) {
			v = getMasked(value, mask);  
		}
		else if (isTime() && sqlType == Types.TIMESTAMP) {					
			if (value.length() > 0) 
				v = new SimpleDateFormat(getDateTimePattern()).format(getTimestamp(value).getTime());
		}		
		else {
			if (maskType == MASK_NUMBER) {
				v = extractNumberMask(value);
			} 
			else if (presentationMask.length() > 0 && presentationMask.indexOf(a.a("")) != -1) {
				v = extractStringMask(presentationMask, value);
			}
		}
		
		
		// The blank check runs before the boolean mapping and quoting, so with nullIfBlank a blank
		// value is never quoted. Non-numeric values are quoted only when quote is true, with
		// embedded matches of the quote pattern replaced.
		if (nullIfBlank && v.trim().length() == 0) 
			v = "";
		else if (isBoolean())  
			v = Functions.stringToBoolean(v) ? "" : "";
		else if (! isNumeric() && quote)
			v = a.a("") + v.replaceAll(a.a(""), a.a("")) + a.a(""); 

		return v;
	}
	
	private char[] toCharArray(String text) {

		char c[] = new char[text.length()];
		for (int i = 0; i < text.length(); i++) {
			c[i] = text.charAt(i);
		}

		return c;
	}
	
	/**
	 * Keeps digits, 'E', '-' and the locale decimal separator, which becomes '.', and skips any
	 * character that follows a backslash. With a comma separator, "1.234,56" becomes "1234.56".
	 */
	private String extractNumberMask(String value) {

		String v = "";
		
		boolean scaled = value.indexOf(a.a("")) != -1;
		
		char[] chars = toCharArray(value);
		
		for(int i = 0; i < chars.length; i++) {
			
			char currentChar =  chars[i];
			char previousChar =  i > 0 ? chars[i-1] : ' ';
			
			boolean commaFound = currentChar == getDecimalSeparator();
			
			 if ((Character.isDigit(currentChar) || commaFound || currentChar == 'E' || currentChar == '-') && (previousChar !=  '\\')) {
				if (commaFound) 
					v += '.';
				else
					v += currentChar;
			}
		}
		
		// the last two digits are taken as decimals
		if (scaled) {
			
			// The field varType chooses the branch: BIGDECIMAL with a positive decimalSize divides
			// as a double, so "12345" becomes 123.45. The integral kinds round instead, so 250
			// becomes 3. Empty text fails to parse here.
			if (isDouble(varType)) {
				double i = Double.parseDouble(v);
				i = i / 100;
				v = String.valueOf(i);
			}
			else if (isInteger(varType)) {
				long i = Long.parseLong(v);
				i = Math.round(i / 100d);
				v = String.valueOf(Math.round(i));
			}
		}
		
		return v;
	}	
	
	/**
	 * mask2 becomes the presentation mask. mask is used only when mask2 is blank, mask is
	 * non-blank and mask does not match the excluded pattern.
	 */
	public WFRDataType(int code, String type, String mask, String mask2,WFRSystem sys) {
		this.sys = sys;
		this.code = code;
		this.type = type;
		
		this.presentationMask = mask2;
		
		if (mask == null) mask = "";
		
		if ((presentationMask == null || presentationMask.trim().length() == 0) && mask.trim().length() != 0 && !mask.matches(a.a(""))) {
			presentationMask = mask;
		}
	}
	
	/**
	 * Keeps the previous expression when the mask contains no match.
	 */
	public void setRegularExpression(String mask) {
		Matcher matcher = REGULAR_EXPRESSION_PATTERN.matcher(mask);
		if (matcher.find()) regularExpression = matcher.group(1);
	}
	
	public String getRegularExpression() {
		return regularExpression;
	}
	
	/**
	 * The first matching category in the order date, time, integer, double decides the name.
	 */
	public String getTypeName() {
		
		if (isDate()) return a.a("");
		if (isTime()) return a.a("");
		if (isInteger()) return a.a("");
		if (isDouble()) return "";
		
		return a.a("");
		
	}
	
	public int getSQLType() {
		return sqlType;
	}
	
	/**
	 * Any mask without a backslash counts as numeric, including an empty mask.
	 */
	private boolean isNumberMask(String mask) {
		return mask.indexOf('\\') == -1;
	}
	
	public WFRDataType cloneObj() throws CloneNotSupportedException {
		return (WFRDataType) clone();
	}
	
	/**
	 * Upper-cases the mask first, so the replacements act on upper-case text regardless of input
	 * case. They then run in a fixed order, each seeing the output of the previous one.
	 */
	public static String convertDateMask(String mask) {
		
		mask = mask.toUpperCase().trim();

		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");

		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll("", "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll("", "");

		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");

		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll("", "");
		mask = mask.replaceAll(a.a(""), "");

		mask = mask.trim();

		return mask;
	}	
	
	/**
	 * Integral and BIGDECIMAL kinds count as double whenever decimalSize is above zero.
	 */
	private boolean isDouble(int varType) {
		return varType == Variant.DOUBLE || varType == Variant.FLOAT || (isInteger(varType) && decimalSize > 0);
	}
	
	private boolean isSQLDate(int sqlType) {
		return Functions.isSQLDate(sqlType) && !type.startsWith("");
	}
	
	public String getMaskedValue(Object value) {
		return getMasked(value, presentationMask);
	}
	
	public boolean isNumeric() {
		return isSQLInteger(sqlType) || isSQLDouble(sqlType);
	}
	
	public Object getUpdateObjectValue(String value) throws Exception {
		return getUpdateObjectValue(value, false);
	}
	
	/**
	 * Returns an empty string for date types and for blank input. The number branch repeats
	 * convertNumberMask and the other branch repeats convertStringMask.
	 */
	private String convertToJsMask(String string) {		
		String mask = "";
		if (!isDate() && string != null && string.length() > 0) {

			mask = string;

			if (maskType == MASK_NUMBER) {

				mask = mask.replaceAll(a.a(""), "");
				mask = mask.replaceAll(a.a(""), "");
				mask = mask.replaceAll(a.a(""), "");
				mask = mask.replaceAll(a.a(""), "");
				mask = mask.trim();

				int x = mask.lastIndexOf(a.a(""));
				String d = a.a("");

				if (string.indexOf(a.a("")) == -1)
					d = "";

				if (x != -1) {
					d += a.a("");
					d += repeat("", mask.substring(x+1, mask.length() ).length());
				}

				mask = d;

			} else {	

				mask = mask.replaceAll(a.a(""), a.a(""));
				mask = mask.replaceAll(a.a(""), "");
				mask = mask.replaceAll(a.a(""), "");
				mask = mask.replaceAll(a.a(""), "");
				mask = mask.replaceAll(a.a(""), "");
				mask = mask.replaceAll(a.a(""), "");
				mask = mask.replaceAll("", "");
				mask = mask.replaceAll(a.a(""), "");
				mask = mask.replaceAll(a.a(""), "");
				mask = mask.replaceAll("", a.a(""));
				mask = mask.replaceAll(a.a(""), a.a(""));
				mask = mask.replaceAll(a.a(""), a.a(""));				
				mask = mask.trim();
			}
		}

		return mask;
	}
	
	/**
	 * Appends one pad string for each digit the first group lacks from three, so a single-digit
	 * group gets two. A null value comes back as an empty string.
	 */
	private String completeMilliseconds(String value) {

		String text = value;

		if (value != null && value.length() != 0) {

			Matcher matcher = MILLISECONDS_PATTERN.matcher(value);
			if (matcher.find()) {			

				int length = 3 - matcher.group(1).length();					
				while (length-- > 0) { text += ""; }
			}
		}

		text = text == null ? "" : text;

		return text;
	}
	
	public String getUpdateValue(String value, boolean nullIfBlank, boolean quote) {
		return getUpdateValue(value, nullIfBlank, presentationMask, quote);
	}
	
	public String getFormatMask() {
		return presentationMask;
	}
	
	public int getDecimalSize() {
		return decimalSize;
	}
	
	/**
	 * Skips auto-increment columns and writes NULL for blank input. A value wrapped in single
	 * quotes, as getUpdateValue produces, is unwrapped first. Dates are tested before timestamps.
	 * An unparsable date throws WFRException, and a bad time is logged and rethrown as
	 * WFRException. Binary columns get the bytes of the text in the platform default charset.
	 */
	public void updateResultSet(String column, String value, ResultSet resultSet) throws Exception {

		if (! (resultSet.getObject(column) instanceof Criteria.AutoincValue)) {
			if (value == null || value.trim().length() == 0 || value.compareTo("") == 0) 
				resultSet.updateNull(column);
			else {
				if ( (value.charAt(0) == '\'') && (value.charAt(value.length() - 1) == '\'')) {
					value = value.substring(1, value.length() - 1);
				}


				if (isDate()) {

					java.util.Date d = Functions.toDate(value, getDatePattern());

					if (d == null) throw new WFRException(ExceptionMessage.ERROR_INVALID_DATE_FORMAT, value);

					resultSet.updateDate(column, new java.sql.Date(d.getTime()));
				}
				else if (isTime() && sqlType == Types.TIMESTAMP) {

					String pattern = getDateTimePattern();
					if (value.length() > 5)
						pattern = getDateTimePattern();
					else 
						pattern = getDateTimePattern(12);

					DateFormat format = new SimpleDateFormat(pattern);

					try {
						java.util.Date d = format.parse(value);						
						resultSet.updateTimestamp(column, new Timestamp(d.getTime()));
					} catch (ParseException e) {
						logger.error("", sys.getCode(), e);
						throw new WFRException(ExceptionMessage.ERROR_INVALID_HOUR_FORMAT, value);
					}
				}
				else if (isTimestamp()) {

					String pattern = getDateTimePattern();
					if (isFullTimestampFormat()) pattern = getDateTimePattern(14);

					resultSet.updateTimestamp(column, new Timestamp(Functions.toDate(value, pattern).getTime()));
				}			
				else if (isInteger()) {					 
					resultSet.updateLong(column, toNumber(value).longValue());					
				}
				else if (isDouble()) {					 
					resultSet.updateBigDecimal(column, toNumber(value));					
				}				
				else if (WFRData.isBinary(resultSet, column)) {
					resultSet.updateBytes(column, value.getBytes());
				}			
				else if (WFRData.isBoolean(resultSet, column)) {
					resultSet.updateBoolean(column, Functions.stringToBoolean(value));
				}
				else  {
					resultSet.updateString(column, value);
				}					
			}
		}
	}
	public boolean isDouble() {
		return isSQLDouble(sqlType);
	}
	
	/**
	 * Time is checked before timestamp, so a time stored in a TIMESTAMP column gets the time
	 * pattern.
	 */
	public String getPresentationMask() {

		String mask = "";

		if (presentationMask != null && presentationMask.trim().length() > 0) {
			mask = presentationMask;
		}
		else if (isTime()) {
			mask = getTimePattern();
		}
		else if (isTimestamp()) {
			mask = getDateTimePattern();
			if (isFullTimestampFormat()) mask = getDateTimePattern(14);
		}
		else if (isDate()) {
			mask = getDatePattern();
		}
		
		return mask;
	}
	
	
	public String getTimePattern() {
		return getTimePattern(13);
	}
	
	/**
	 * Blank or null text returns null without calling getObject.
	 */
	public Object getMaskedObject(String value, boolean padding) throws Exception {
		Object object = null;
			
		if (value != null && value.trim().length() > 0) {
			object = getObject(value, padding);
		}
		return object;
	}
	
	/**
	 * Styles 10 and 11 share one pattern, and every style other than 10, 11, 12 and 14, including
	 * 13, gets the default.
	 */
	public String getTimePattern(int style) {
		
		String pattern;
		switch(style) {
		case 10:
		case 11:
			pattern = a.a("");
			break;
		case 12:
			pattern = a.a("");
			break;
		case 14:
			pattern = a.a("");
			break;
		default:
			pattern = a.a("");
			break;
		}

		return pattern;
	}
}
