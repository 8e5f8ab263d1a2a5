/*
 * Calls a.a on an empty string and prints its result to standard output.
 */
package wfr;

import unnamed.a;

class Test {
    public static void main(String args[]) throws Exception {
        System.out.println(a.a(""));    
    }
}
