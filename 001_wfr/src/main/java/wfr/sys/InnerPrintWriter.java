/*
 * Wraps a Writer without autoflush and filters write(String) and println(String): text that is
 * blank, or that starts with one of three a.a(...) prefixes once trimmed, is dropped. Other
 * overloads write through unfiltered.
 */
package wfr.sys;

import java.io.PrintWriter;
import java.io.Writer;

import unnamed.a;

/**
 * PrintWriter that drops blank output and output starting with certain prefixes.
 */
public class InnerPrintWriter extends PrintWriter {

    public InnerPrintWriter(Writer out) {
        super(out, false); // no autoflush
    }

    @Override
    public void write(String s) {
        // A null string fails at trim with a NullPointerException and is not written.
        if (s.trim().length() > 0 && !s.trim().startsWith(a.a("")) && !s.trim().startsWith(a.a("")) && !s.trim().startsWith(a.a(""))) {
            super.write(s);
        }
    }

    /**
     * @see java.io.PrintWriter#println(java.lang.String)
     */
    @Override
    public void println(String s) {
        if (s.trim().length() > 0 && !s.trim().startsWith(a.a("")) && !s.trim().startsWith(a.a("")) && !s.trim().startsWith(a.a(""))) {
            super.println(s);
        }
    }

}
