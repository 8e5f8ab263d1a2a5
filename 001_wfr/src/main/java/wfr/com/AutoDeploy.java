/*
 * Deploys packaged form and rule archives found under the configured autodeploy directory. Each
 * matching file is gunzipped into a temporary file, the owning WFRSystem turns that file into XML
 * forms and rules, and the temporary file is then deleted. process runs the internal pass before
 * the external one, and the two passes differ only in the flag passed to createXMLForms and
 * createXMLRules.
 */
package wfr.com;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.util.Compression;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class AutoDeploy {
  private WFRSystem system;
  
  public AutoDeploy(WFRSystem system) {
    this.system = system;
  }
  
  public void process() throws Exception {
    FRZFilter filter = new FRZFilter();
    processInternal(filter);
    processExternal(filter);
  }
  
  private void processExternal(FRZFilter filter) throws Exception {
    String externalDir = WFRConfig.autodeployDir();
    // mkdirs creates the folder if it is absent, so listFiles scans an existing directory; the
    // null check still covers listFiles failing.
    File dir = new File(externalDir, a.a(""));
    dir.mkdirs();
    
    File[] files = dir.listFiles(filter);
    if(files != null) {
      for(File file: files) {
        File frz = null;
        
        try {
          // The temporary file takes the archive's name up to its last dot (for example "abc.x.y"
          // gives "abc.x") and is created in the same folder. The finally block deletes it whether
          // or not extraction and XML generation succeed, but any exception still ends the loop.
          frz = Functions.generateTempFile(file.getName().substring(0, file.getName().lastIndexOf('.')), a.a(""), dir);
          Compression.gzipExtract(file, frz);
          system.createXMLForms(frz, true);
          system.createXMLRules(frz, true);
        } finally {
          if(frz != null) {
            frz.delete();
          }
        }
      }
    }
  }
  
  private void processInternal(FRZFilter filter) throws Exception {
    String externalDir = WFRConfig.autodeployDir();
    File dir = new File(externalDir, a.a(""));
    dir.mkdirs();
    
    File[] files = dir.listFiles(filter);
    if(files != null) {
      for(File file: files) {
        File frz = null;
        
        try {
          // Same flow as processExternal but passing false; an exception here leaves process, so
          // the external pass does not run.
          frz = Functions.generateTempFile(file.getName().substring(0, file.getName().lastIndexOf('.')), a.a(""), dir);
          Compression.gzipExtract(file, frz);
          system.createXMLForms(frz, false);
          system.createXMLRules(frz, false);
        } finally {
          if(frz != null) {
            frz.delete();
          }
        }
      }
    }
  }
  
  private class FRZFilter implements FilenameFilter {
    private final Pattern frzExtension = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);

    public boolean accept(File dir, String name) {
      // find() accepts a name if the pattern occurs anywhere in it, ignoring case.
      return frzExtension.matcher(name).find();
    }
  }
}
