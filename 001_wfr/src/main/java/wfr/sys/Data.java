/*
 * Pairs a value with an int type code; the static getObject unwraps a Data to its value and passes
 * any other object through unchanged, so callers can accept either form.
 */
package wfr.sys;

public  class Data{
    
    private Object value;
    private int type;
    
    public int getType() {
        return type;
    }
    
    public static final Object getObject(Object value) {
        if (value instanceof Data) return ((Data)value).getValue();
        return value;
    }
    
    
    public void setValue(Object value) {
        this.value = value;
    }
    public void setType(int type) {
        this.type = type;
    }
    public Object getValue() {
        return value;
    }
    public Data(Object value, int type) {
        super();
        this.value = value;
        this.type = type;
    }
    
    public String toString() {
        // Returns null rather than the text "null" when no value is set.
        if (value != null)
            return value.toString();
        else
            return null;
        
    }
    
    
}
