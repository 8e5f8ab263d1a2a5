package wfr.rules;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.HashMap;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.WebrunClassLoader;
import wfr.util.WebrunCompiler;

/**
 * Compiles the rules and loads their compiled classes.<br>
 * Each class name keeps its own class loader in a <code>HashMap</code>,
 * which is replaced when the version (hash) of the class changes.<br>
 * The compiled files are renamed with the hash as suffix, so each
 * version of a class is found by its own class loader.
 * 
 */
public class RulesClassLoader
{
  /**
   * The hash map of each class per name. Each class holds your respective class loader.
   */
  private HashMap<String, LocalClassLoader> classes = new HashMap<String, LocalClassLoader>();

  /**
   * Loads the source class according to fully qualified name given by 'name' parameter
   * and the version obtained in the 'hash' parameter.
   * @param name The fully qualified name of the class to load.
   * @param hash The version of the class to load.
   * @return The class loaded by the class loader.
   * @throws ClassNotFoundException If can't load the class because it's not present
   * in the classes classpath.
   */
  public synchronized Class<?> loadClass(String name, String hash) throws ClassNotFoundException
  {
    LocalClassLoader _classLoader = classes.get(name);
    if (_classLoader == null || !_classLoader.getHash().equals(hash))
    {
      _classLoader = new LocalClassLoader(this, name, hash);
      classes.put(name, _classLoader);
    }
    return _classLoader.loadClass(name);
  }

  /**
   * Compiles the source file, with the user defined compiler when there is
   * one. Otherwise removes the old compiled files of the class, compiles
   * the source and renames the new compiled files with the hash as suffix.
   * @param sourcePath The full path of the source file.
   * @param classPath The class path that is passed to the compiler command.
   * @param hash The hash used to rename the compiled file.
   * @throws Exception If the source file doesn't exist or the compilation fails.
   */
  public synchronized void compile(String sourcePath, String classPath, String hash) throws Exception
  {
    // Verifica se o arquivo existe
    File fileToCompile = new File(sourcePath);
    if (!fileToCompile.exists())
    {
      throw new WFRException(ExceptionMessage.ERROR_INEXSISTANT_FILE, sourcePath);
    }
    // Compila o arquivo
    if (WebrunCompiler.hasUserDefinedCompiler())
    {
      WebrunCompiler.compileFile(new String[]{sourcePath}, classPath, Functions.classFolder(), hash);
    }
    else
    {
 /*** LOCALIZAR ***/ String targetPath = Functions.isDotNetPlatform() ? Functions.classFolder() + sourcePath.replace(Functions.rulesSourceFolder(), "").replace(a.a(""), a.a("")) : Functions.classFolder() + sourcePath.replace(Functions.rulesSourceFolder(), "").replace(".java", a.a(""));
      File targetFile = new File(targetPath);
      File parentFolder = targetFile.getParentFile();
      File[] oldFiles = parentFolder.listFiles(new FileRuleClassLoader(targetFile.getName()));   
      if (oldFiles != null)
      {
        for (File file : oldFiles)
        {
          file.delete();
        }
      }
      Functions.compileFile(sourcePath, classPath);
      File[] newFiles = parentFolder.listFiles(new FileRuleClassLoader(targetFile.getName()));
      if (newFiles != null)
      {
        for (File file : newFiles)
        {
 /*** LOCALIZAR ***/ File newFile = new File(parentFolder, file.getName() + a.a("") + hash);
          file.renameTo(newFile);
        }
      }
    }
  }

  /**
   * Calls the version of the compile method for the parameters: The source 
   * file's path, the class path and a hash.
   * @param source The source file to be compiled.
   * @param classPath The class path that is passed to the compiler command.
   * @param hash The hash used to rename the compiled file.
   * @throws Exception If the compilation fails.
   */
  public void compile(File source, String classPath, String hash) throws Exception
  {
    compile(source.getAbsolutePath(), classPath, hash);
  }

  /**
   * Verifies the existence of a class file through the WebrunClassLoader.
   * @param clazz The class name with dots to check in classes folder.
   * @param classPath The concatenated paths of the classes classpath.
   * @return True if any class file was found, false if not or on error.
   */
  public boolean classFileExists(String clazz, String classPath)
  {
    try
    {
      return WebrunClassLoader.classFileExists(clazz, classPath);
    }
    catch (Exception ex)
    {
    }
    return false;
  }

  /**
   * Calls the version of the compile method for the parameters: String 
   * path of the source file, the class path and the hash code of the
   * source file.
   * @param source The source file path to be compiled.
   * @param classPath The class path that is passed to the compiler command.
   * @throws Exception If the compilation fails.
   */
  public void compile(String source, String classPath) throws Exception
  {
    File file = new File(source);
    compile(source, classPath, String.valueOf(Math.abs(file.hashCode())));
  }

  /**
   * Calls the version of the compile method for the parameters of a file,
   * the class path and the hash code of the file.
   * @param source The source file to be compiled.
   * @param classPath The class path that is passed to the compiler command.
   * @throws Exception If the compilation fails.
   */
  public void compile(File source, String classPath) throws Exception
  {
    compile(source.getAbsolutePath(), classPath, String.valueOf(Math.abs(source.hashCode())));
  }

  /**
   * Calls the method <code>loadClass</code> to load a class. When this call happens the version of the
   * class to be loaded is obtained from file with the same name and 'hashCode' generated.
   * @param name The name of the class to load.
   * @return The Class containing in class loader.
   * @throws ClassNotFoundException If can't find the source match class file.
   */
  public Class<?> loadClass(String name) throws ClassNotFoundException
  {
    File classFile;
    String classPath = name.replace('.', File.separatorChar);
    if (Functions.isDotNetPlatform())
    {
 /*** LOCALIZAR ***/ classFile = new File(Functions.classFolder() + File.separatorChar + classPath + a.a(""));
    }
    else
    {
      classFile = new File(Functions.classFolder() + File.separatorChar + classPath + ".java");
    }
    return loadClass(name, String.valueOf(Math.abs(classFile.hashCode())));
  }

  /**
   * Private inner class that extends a class loader and override
   * <code>findClass</code> method with a custom class load for webrun.
   * This class is a model for each version of a single class, each
   * new instance of class for rule will have your own.
   * 
   */
  private class LocalClassLoader extends ClassLoader
  {
    /**
     * The rules class loader that created this one.
     */
    private RulesClassLoader parentRulesClassLoader;
    /**
     * The hash value of this class loader.
     */
    private String hash = "";
    /**
     * The source rule file name.
     */
    private String realName = "";

    /**
     * Getter for the parent class loader.
     * @return The object used as parent rules class loader.
     */
    public RulesClassLoader getParentRulesClassLoader()
    {
      return parentRulesClassLoader;
    }

    /**
     * Override the method <code>findClass</code> to load the class in
     * according to the version (hash) transmitted.<br>
     * With a user defined class loader, the load is delegated to it.
     * Otherwise tries to obtain the code of the respective class file with
     * the hash suffix, and if that file does not exist the class is loaded
     * simply through its name.
     * @param name The class name to be searched and load.
     * @return The Class object that represents the class request.
     * @throws ClassNotFoundException If didn't find de class to load in the
     * classes packages classpath.
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException
    {
      try
      {
      if (WebrunClassLoader.hasUserDefinedClassLoader())
      {
        return WebrunClassLoader.forName(name, hash);
      }
      String nameObj = name.replace('.', File.separatorChar);
 /*** LOCALIZAR ***/ File file = new File(Functions.classFolder() + File.separatorChar + nameObj + a.a("") + hash);
      if (file.exists())
      {
        FileInputStream in = new FileInputStream(file);
        byte[] data = new byte[in.available()];
        in.read(data);
        in.close();
        return defineClass(name, data, 0, data.length);
      }
      else
      {
        return Class.forName(name);
      }
      }
      catch(Exception e){
        throw new ClassNotFoundException(e.getMessage(), e);
      }
    }

    /**
     * Getter for the real class name.
     * @return the realName field value.
     */
    public String getRealName()
    {
      return realName;
    }

    /**
     * Getter for the hash value.
     * @return the hash field value.
     */
    public String getHash()
    {
      return hash;
    }

    /**
     * The class constructor.
     * @param parent The parent class loader.
     * @param name The name of the rule source class file
     * @param hash The hash version of this class loader, its a unique value.
     */
    public LocalClassLoader(RulesClassLoader parent, String name, String hash)
    {
      super(RulesClassLoader.class.getClassLoader());
      this.hash = hash;
      realName = name;
      parentRulesClassLoader = parent;
    }
  }
  
  /**
   * Filter of files to find the compiled files of a class.
   */  
  private class FileRuleClassLoader implements FilenameFilter
  {
    private static final String REGEXP_DEFAULT_PART = ".*\\.class(\\.webrun\\..+)?";
    private String name;
            
    FileRuleClassLoader(String name)
    {
      super();
      this.name = name;
    }
    
    @Override
    public boolean accept(File dir, String name)
    {
      String fileName = this.name.replace(".java", "")
        .replace(a.a(""), "")
        .replace(a.a(""), "")
        .replace(a.a(""), "");
      String regexp = a.a("") + fileName + REGEXP_DEFAULT_PART + a.a("");          
      return name.matches(regexp) && name.indexOf(a.a("")) == -1;
    }
  } 
}
