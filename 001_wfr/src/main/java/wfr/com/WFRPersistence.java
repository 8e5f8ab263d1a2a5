/*
 * Holds an in-memory key-value map that is stored as XML with XStream in a file under the config
 * directory, with the file name built from the code.
 */
package wfr.com;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import unnamed.a;

import wfr.util.WFRConfig;

public class WFRPersistence {
	private HashMap<Object, Object> map = new HashMap<Object, Object>();
	private XStream xstream = new XStream();
	private String code;
	
	public Object getPersistence(Object keyObject){
		return map.get(keyObject);
	}
	
	public String getCode(){
		return this.code;
	}
	
	/**
	 * Creates the directory first, then replaces the empty map with the saved one when the file
	 * exists.
	 */
	public WFRPersistence(String code) throws Exception{
		this.code = code;
		String filename = WFRConfig.configDir()+a.a("")+this.code+a.a("");
		File f = new File(WFRConfig.configDir()+a.a(""));
		f.mkdirs();
		File file = new File(filename);
		if (file.exists()){
			map = (HashMap<Object, Object>)xstream.fromXML(file);
		}
	}

	public void save() throws Exception {
		FileOutputStream out = new FileOutputStream(WFRConfig.configDir()+a.a("")+this.code+a.a(""));
		try {
			xstream.toXML(map, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Changes stay in memory until save writes the whole map over the file.
	 */
	public void setPersistence(Object key, Object object) {
		this.map.put(key, object);
	}
}
