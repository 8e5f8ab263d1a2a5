/*
 * Generates and compiles a .NET counterpart of the flow functions after the Java ones are
 * compiled. Only methods flagged as .NET functions contribute, and a hash of their concatenated
 * sources is written into the generated file. A later run can then compare hashes and skip
 * regeneration. In reloadable systems the existing file is backed up, rewritten when the hash
 * differs, and compiled, with the backup restored if compilation throws. Otherwise the already
 * built wrapper class is only bound through the shared static compiler.
 */
package wfr.rules;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.util.WebrunClassLoader;

/**
 * <p>
 * Gerenciador de funções .NET.<br/>
 * Classe especializada no gerenciamento de funções estendidas.<br/>
 * <i>Este gerenciador efetua ações específicas para o motor de sistemas desenvolvidos em .NET.</i>
 * </p>
 * 
 */
public class DotNetFlowMethodsManager extends FlowMethodsManager {

    private static final long serialVersionUID = 1514116561673444889L;
    /**
     * Shared by all instances. Every path through compileDotNetFunctions(boolean) calls it, so it
     * must be assigned before any compile method runs.
     */
    public static FlowDotNetInterface DOTNET_COMPILER;
    private final static String wfrDotNetRuleName = "WebrunFunctionsDotNet";

    public DotNetFlowMethodsManager(WFRSystem sys){
        super(sys);
    }

    /**
     * Java functions are compiled first, then the .NET file is handled, and its path is returned.
     */
    public String compileJavaFunctions()throws Exception {
        super.compileJavaFunctions();
        return compileDotNetFunctions();
    }

    /**
     * Concatenates the .NET sources in the map's iteration order and hashes the result. A change
     * to any .NET source changes the hash, and so does a different iteration order.
     */
    private int extractDotNetHash(Map<String, FlowMethod> methods){
        StringBuilder sb = new StringBuilder();
        if(methods!=null && !methods.isEmpty()){
            for(FlowMethod item : methods.values()){
                if(item.isDotNetFunction()){
                    sb.append(item.getDotNetSource());
                }
            }
        }
        return Math.abs(sb.toString().hashCode());
    }

    public String compileDotNetFunctions() throws Exception {
        return compileDotNetFunctions(true);
    }

    public String compileDotNetFunctions(boolean compile) throws Exception {
        String fileName = fileDir+wfrDotNetRuleName+a.a("");
        if(sys.isReloadable()){
            //caso for modo de desenvolvimento
            File backup = null;
            // The copy is taken before the file can be overwritten below, so a failed compile can
            // put the previous version back.
            if(new File(fileName).exists()){
                backup = new File(fileName + a.a(""));
                Functions.copyFileTo(new File(fileName),backup);
            }

            int hash = extractDotNetHash(methods);
            int fileHash = Functions.getHashInFileComment(fileName);
            boolean sameHash = hash==fileHash;
            // The hash only says whether the source is current. This check also makes sure the
            // compiled class is still present.
            boolean exists = WebrunClassLoader.classFileExists(filePackage+a.a("")+wfrDotNetRuleName);
            // Changed sources are regenerated and then fall through to compilation. Unchanged
            // sources with a compiled class just rebind and return early. Unchanged sources
            // without the class fall through and recompile the existing file.
            if(!sameHash)
            {
                String source = getDotNetSource(methods, hash);
                Functions.saveBytesToFile(source.getBytes(Settings.CHARSET), fileName);
            }
            else if(exists) {
                DOTNET_COMPILER.assignWrapperClass(filePackage, wfrDotNetRuleName);
                return fileName;
            }

            if(compile){
                try{
                    DOTNET_COMPILER.compile(fileName, wfrDotNetRuleName, null, true);
                }catch(Exception e){
                    // The restore happens only when a backup was made. The backup is deleted after
                    // restoring and the original exception is rethrown. On success the backup file
                    // is left in place.
                    if(backup!=null){
                        Functions.copyFileTo(backup,new File(fileName));
                        backup.delete();
                    }
                    throw e;
                }
            }else{
                DOTNET_COMPILER.assignWrapperClass(filePackage, wfrDotNetRuleName);
            }
        }else{
            // Outside reloadable mode nothing is generated or compiled, and only the wrapper class
            // is bound.
            DOTNET_COMPILER.assignWrapperClass(filePackage, wfrDotNetRuleName);
        }
        return fileName;
    }

    public String compileJavaFunctions(boolean compile) throws Exception {
        super.compileJavaFunctions(compile);
        return compileDotNetFunctions(compile);
    }

    /**
     * The Java file is compiled by the superclass and then compiled again through
     * Functions.compileFile with the caller's options, before the .NET step.
     */
    public String compileJavaFunctions(boolean compile,String options) throws Exception {
        String fileName = super.compileJavaFunctions(compile);
        Functions.compileFile(fileName,"WebrunFunctions",options);
        return compileDotNetFunctions(compile);
    }

    /**
     * Reads the stored hash from the file beside the Java source. That path is built by replacing
     * the ".java" suffix, the same replacement afterMethodsCreation uses for its output path.
     */
    protected int getHashInFileComment(){
        String fileName = fileDir+"WebrunFunctions"+".java";
        fileName = fileName.replace(".java", a.a(""));
        return Functions.getHashInFileComment(fileName);
    }

    private String getDotNetSource(Map<String, FlowMethod> methods,int hash){
        StringBuilder sb = new StringBuilder();

        //.net source
        sb.append(a.a("")).append("\n");
        // Embeds the hash in the generated header, so Functions.getHashInFileComment can read it
        // back on the next run.
        sb.append(a.a("")).append(a.a("")).append(hash).append("\n");
        sb.append(a.a("")).append("\n");

        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a("")+filePackage+a.a(""))
          .append(a.a(""));
        sb.append(a.a("")).append(wfrDotNetRuleName).append(a.a(""));

        //escreve os metodos do .net
        for(FlowMethod item : methods.values()){
            if(item.isDotNetFunction()){
                String code = item.getDotNetSource();
                String description = item.getDescription();
                // Null or blank sources are skipped. Each remaining method is preceded by its
                // description comment and indented by two spaces.
                if(code==null){
                    continue;
                }
                code = code.trim();
                if(code.length()==0){
                    continue;
                }
                sb.append("\n");
                insertJavaComment(sb,description);
                sb.append("  ").append(code);
                sb.append("\n");
            }
        }

        sb.append(a.a(""));
        return sb.toString();
    }

    /**
     * Writes a small file holding only header lines and the hash, next to fileToGenerate with its
     * ".java" suffix swapped. No compilation happens here.
     */
    protected void afterMethodsCreation(int hash) throws Exception {
        StringBuffer saida = new StringBuffer();
        saida.append(a.a(""))
        .append("\n");
        saida.append(a.a(""))
        .append(a.a(""))
        .append(hash).append("\n");
        saida.append(a.a(""))
        .append("\n");
        Functions.saveBytesToFile(saida.toString().getBytes(Settings.CHARSET), fileToGenerate.replace(".java", a.a("")));
    }
}
