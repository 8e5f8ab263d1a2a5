/*
 * Loads gzip-compressed component packages from a subfolder of the autodeploy directory and passes
 * their XML to the system to build forms, images and rules. process must run first. It
 * decompresses each matching file to a temp file, parses its root into extractedComponents and
 * deletes the temp, then sorts rule entries into active names for the JS manager and inactive
 * names mapped to their hash. compile or compileServerRules then read extractedComponents and
 * release it afterwards; compile keeps it only when the system is for code generation.
 */
package wfr.com;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.util.Compression;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.WFRConfig;

public class MakerFlowComponents {

	private static Logger logger = Logger.getLogger(MakerFlowComponents.class);
	
	private WFRSystem sys;
	
	/**
	 * Filled only for rule entries whose active flag is not 1, and read by getRuleHash.
	 */
	private Map<String, String> rulesHashMap;

	
	/**
	 * Parsed package roots; set to null after compiling, so the instance cannot compile again.
	 */
	private List<Element> extractedComponents = new ArrayList<Element>();
	
	/**
	 * Builds server rules from each root; any exception is logged with a user-facing message, and
	 * the list is dropped in finally in every case.
	 */
	public void compileServerRules(){
		XPath xpath=null;
		try{
			
			for(Element root : extractedComponents){
				//generate the Server RULES
				xpath=XPath.newInstance(a.a(""));
				sys.createServerXMLRules(xpath.selectNodes(root), false);
			}
			
		}catch(Exception e){
			logger.error("", sys.getCode(), Functions.handleUserErrorMessage(e, sys.getResources()),e);
		}finally{
			extractedComponents = null;
		}
	}
	
	/**
	 * Copies each matching file into a per-system folder under the class folder, but only when a
	 * file of that name already exists there; per-file errors are logged and the loop continues.
	 */
	private void processServerRules(){
		List<File> files=null;
		
		files = Functions.searchFilesWithExtension(new File(WFRConfig.autodeployDir()+File.separatorChar+a.a(""), a.a("")).toString(),new String[]{a.a("")},false);
		File source;
		File dest;
		for(Iterator it = files.iterator();it.hasNext();){
			source = (File)it.next();
			try {
				dest = new File(Functions.classFolder()+File.separatorChar+a.a("")+File.separatorChar+a.a("")+File.separatorChar+a.a("")+File.separatorChar+a.a("")+sys.getCode()+File.separatorChar+a.a("")+File.separatorChar+source.getName());
				if(dest.exists()){
					Functions.copyFileTo(source, dest);
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}
	
	/**
	 * Create and controll the temporary files.
	 * 
	 * @throws Exception
	 */
	private void processMakerFlowComponents() throws Exception {
        
		// mkdirs lets the file search run even on a first start with no folder yet.
		File autodeployfolder = new File(WFRConfig.autodeployDir(),a.a(""));
				
		//make dirs just in case.
		autodeployfolder.mkdirs();
				
		List<File> files = Functions.searchFilesWithExtension(autodeployfolder.toString(),new String[]{a.a("")},false);
		
				
		List<File> temps = new ArrayList<File>();
		
		if(files != null && files.size() > 0){
			File tmpfile=null;
			for(File file : files){
				tmpfile=null;
				// The temp name is the file name before its last dot, for example "rules.pkg"
				// gives "rules".
				tmpfile = Functions.generateTempFile(file.getName().substring(0, file.getName().lastIndexOf('.')), a.a(""), autodeployfolder);
				Compression.gzipExtract(file, tmpfile);
				temps.add(tmpfile);
			}
			// All files are extracted before any are parsed; delete is followed by deleteOnExit so
			// a file that could not be removed is retried when the JVM exits.
			for(File f : temps){
				extractedComponents.add(Functions.parseXML(f.toString(), null, false).getRootElement());
				f.delete();
				f.deleteOnExit();
			}
			
		}
				
	}
	
	public MakerFlowComponents(WFRSystem mySys){
		rulesHashMap = new HashMap<String, String>();
		this.sys = mySys; 
	}
	
	/**
	 * JS rules are built from the whole list at once, then each root yields forms, images and
	 * server rules in that order; errors are logged, not thrown.
	 */
	public void compile(){
		XPath xpath=null;
		try{
			
			//generate the Server and JS Rules.
			sys.createJSXMLRulesFromFileList(extractedComponents, false);
						
			for(Element root : extractedComponents){
				//generate the XMLForms
				xpath=XPath.newInstance(a.a(""));
				sys.createXMLForms(xpath.selectNodes(root), true);
				
				//generate the Images
				xpath=XPath.newInstance(a.a(""));
				sys.createImagesFromFile(xpath.selectNodes(root));
				
				//generate the Server RULES
				xpath=XPath.newInstance(a.a(""));
				sys.createServerXMLRules(xpath.selectNodes(root), false);
			}
			
			
		}catch(Exception e){
			logger.error("", sys.getCode(), Functions.handleUserErrorMessage(e, sys.getResources()),e);
		}finally{
			if(!sys.isForCodeGeneration()){
				extractedComponents = null;
			}
		}
	}
	
	/**
	 * For each block, a flag parsed as integer 1 adds both the rule name and its reduced variable
	 * name to the JS list; a missing or different flag records name to hash instead. A non-numeric
	 * flag throws and is caught in process.
	 */
	private void processMakerFlowRules() throws Exception {
		String rulename;
		if(extractedComponents != null){
			XPath xpath = null;
			List<String> saida = new ArrayList<String>();
			String ruleNameVariable;
			String ruleHash;
			for(Element root : extractedComponents){
				Element bloc=null;
				for(Iterator it = ((xpath=XPath.newInstance(a.a(""))).selectNodes(root).iterator());it.hasNext();){
					bloc = (Element)it.next();
					xpath=XPath.newInstance(a.a(""));
					Element isActive = Element.class.cast(xpath.selectSingleNode(bloc));
					if(isActive != null &&  Integer.parseInt(isActive.getTextTrim()) == 1){
						xpath=XPath.newInstance(a.a(""));
						rulename = ((Element)xpath.selectSingleNode(bloc)).getTextTrim();
						saida.add(rulename);
						ruleNameVariable = Functions.reduceVariable(rulename);
						saida.add(ruleNameVariable);
					}else{
						xpath=XPath.newInstance(a.a(""));
						rulename = ((Element)xpath.selectSingleNode(bloc)).getTextTrim();
						xpath=XPath.newInstance(a.a(""));
						ruleHash = ((Element)xpath.selectSingleNode(bloc)).getTextTrim();
						rulesHashMap.put(rulename, ruleHash);
					}
				}
			}
			sys.getJSManager().setMakerFlowRules(saida);
		}
	}
	
	/**
	 * Returns null for unknown names, including active rules, which are never put in the map.
	 */
	public String getRuleHash(String rulename){
		return rulesHashMap.get(rulename);
	}
	
	/**
	 * Process the MakerFlow Components To Generate the cache.
	 */
	public void process(){
		try{
			processMakerFlowComponents();
			processMakerFlowRules();
			
		}catch(Exception e){
			logger.error("", sys.getCode(), Functions.handleUserErrorMessage(e, sys.getResources()),e);
		}
	}
	
}
