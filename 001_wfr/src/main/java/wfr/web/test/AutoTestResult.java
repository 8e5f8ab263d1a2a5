/*
 * Collects one category's AutoTest entries in a TreeMap keyed by getKey, so they iterate sorted by
 * label and a repeated key replaces the earlier entry.
 */
package wfr.web.test;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class AutoTestResult implements Serializable {

    private static final long serialVersionUID = 7807509564978422268L;

    private final Map<String, AutoTest> result = new TreeMap<String, AutoTest>();

    public AutoTestResult() {
    }

    public void put(AutoTest autoTest) {
        this.result.put(autoTest.getKey(), autoTest);
    }

    public Map<String, AutoTest> getResult() {
        return this.result;
    }
}
