/*
 * Holds one self-check entry: a key used as its display label, a description kept in obs, a result
 * value and an error flag. The servlet creates one per check and fills value and error as the
 * check runs, while getObs returns the description passed through Functions.stringToJs.
 */
package wfr.web.test;

import java.io.Serializable;

import wfr.util.Functions;

public class AutoTest implements Serializable {

    private String obs;
    private String value;
    private static final long serialVersionUID = 7807509564978422268L;
    private boolean error;
    private String key;

    public String getObs() {
        return Functions.stringToJs(obs);
    }

    public AutoTest(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public boolean isError() {
        return error;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public AutoTest(String key, String obs) {
        this(key);
        this.obs = obs;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof AutoTest) {
            AutoTest other = (AutoTest) obj;
            if (key == null) {
                return other.getKey() == null;
            } else {
                if (other.getKey() == null) {
                    return false;
                } else {
                    return key.hashCode() == other.getKey().hashCode();
                }
            }
        }
        return false;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
