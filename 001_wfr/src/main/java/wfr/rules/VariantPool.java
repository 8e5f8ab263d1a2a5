/*
 * Turns Java values into Variant instances, reusing shared objects where it can. Null and Boolean
 * map to the constants VARIANT_NULL, VARIANT_TRUE and VARIANT_FALSE. Double, Long and Date values
 * are cached in static Hashtables keyed by value, so equal numbers and instants get the same
 * Variant. Strings, builders, result sets and chars always get a new one. Primitive and Float
 * overloads box or widen and then delegate, and remove drops a cached entry.
 */
package wfr.rules;

import java.sql.ResultSet;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class VariantPool {
	public static final boolean ENABLED = true;
	public static final int INITIAL_POOL_SIZE = 1000;
	public static final int MAX_POOL_SIZE = 10000;
	public static final int MAX_SIZE_STRING = 100;
	
	/**
	 * Shared by every caller for the life of the class; Hashtable synchronizes each single get or
	 * put, and INITIAL_POOL_SIZE is only its starting capacity.
	 */
	private static final Map<Double, Variant> doublePool = new Hashtable<Double, Variant>(INITIAL_POOL_SIZE);
	private static final Map<Long, Variant> longPool = new Hashtable<Long, Variant>(INITIAL_POOL_SIZE);
	private static final Map<Date, Variant> datePool = new Hashtable<Date, Variant>(INITIAL_POOL_SIZE);
	
	/**
	 * Chosen only when the argument's static type is Object or matches no other overload, so a
	 * Long passed as Object gets a fresh Variant and skips longPool; an existing Variant is
	 * returned as is.
	 */
	public static final Variant get(Object o) {
		Variant v;
		
		if (o == null) v = Variant.VARIANT_NULL;
		else if (o instanceof Variant) v = (Variant) o;
		else v = new Variant(o);
		
		return v;
	}
	
	public static final Variant get(boolean o) {
		return get(Boolean.valueOf(o));
	}
	
	/**
	 * Widens to double so floats share doublePool with doubles: 1.5f and 1.5 hit the same entry,
	 * but 0.1f widens to 0.10000000149011612 and gets its own key.
	 */
	public static final Variant get(Float o) {
		Variant v;
		
		if (o == null) v = Variant.VARIANT_NULL;
		else
			v = get((double) o.floatValue());
		
		return v;
	}
	
	public static final Variant get(float o) {
		return get(Float.valueOf(o));
	}
	
	public static final Variant get(Long o) {
		Variant v;
		
		if (o == null) v = Variant.VARIANT_NULL;
		else if ((v = longPool.get(o)) == null) {
			v = new Variant(o);
			// Caching stops once the pool holds more than MAX_POOL_SIZE entries: at 10000 entries
			// the check still passes, so the pool can reach 10001; after that, misses still return
			// a new Variant that is simply not stored.
			if (longPool.size() <= MAX_POOL_SIZE) 
				longPool.put(o, v);
		}
		
		return v;
	}
	
	public static final Variant get(long o) {
		return get(Long.valueOf(o));
	}
	
	public static final Variant get(Date o) {
		Variant v;
		
		// Date keys compare by millisecond time, so two distinct Date objects for the same instant
		// share one Variant.
		if (o == null) v = Variant.VARIANT_NULL;
		else if ((v = datePool.get(o)) == null) {
			v = new Variant(o);
			if (datePool.size() <= MAX_POOL_SIZE) 
				datePool.put(o, v);
		}
		
		return v;
	}
	
	/**
	 * The buffer's contents are copied into a new StringBuilder, so later changes to the
	 * StringBuffer don't reach the Variant.
	 */
	public static final Variant get(StringBuffer o) {
		Variant v;
		
		if (o == null) v = Variant.VARIANT_NULL;
		else v = new Variant(new StringBuilder(o));
		
		return v;
	}
	
	public static final Variant get(StringBuilder o) {
		Variant v;
		
		if (o == null) v = Variant.VARIANT_NULL;
		else v = new Variant(o);
		
		return v;
	}
	
	public static final Variant get(String o) {
		Variant v;
		
		if (o == null) v = Variant.VARIANT_NULL;
		else {
			v = new Variant(o);
		}
		
		return v;
	}
	
	/**
	 * Never yields VARIANT_NULL; each call wraps a new one-character String.
	 */
	public static final Variant get(char o) {
		return new Variant(String.valueOf(o));
	}
	
	/**
	 * Never allocates: every non-null Boolean maps to one of the two shared constants.
	 */
	public static final Variant get(Boolean o) {
		Variant v;
		
		if (o == null) v = Variant.VARIANT_NULL;
		else if (o) v = Variant.VARIANT_TRUE;
		else v = Variant.VARIANT_FALSE;
		
		return v;
	}
	
	public static final Variant get(Variant o) {
		Variant v;
		
		if (o == null) v = Variant.VARIANT_NULL;
		else v = o;
		
		return v;
	}
	
	public static final Variant get(double o) {
		return get(Double.valueOf(o));
	}
	
	public static final Variant get(Double o) {
		Variant v;
		
		if (o == null) v = Variant.VARIANT_NULL;
		else if ((v = doublePool.get(o)) == null) {
			v = new Variant(o);
			if (doublePool.size() <= MAX_POOL_SIZE) 
				doublePool.put(o, v);
		}
		
		return v;
	}
	
	public static final Variant get(ResultSet o) {
		Variant v;
		
		if (o == null) v = Variant.VARIANT_NULL;
		else v = new Variant(o);
		
		return v;
	}
	
	/**
	 * After removal the next get for that value builds and caches a new Variant; a key not in the
	 * pool is ignored.
	 */
	public static final void remove(Double key) {
		if (doublePool != null) doublePool.remove(key);		
	}
	
	public static final void remove(Long key) {
		if (longPool != null) longPool.remove(key);		
	}
	
	public static final void remove(Date key) {
		if (datePool != null) datePool.remove(key);		
	}
	
	public static final void remove(String key) {
	}

}
