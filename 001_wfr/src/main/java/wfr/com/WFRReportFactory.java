package wfr.com;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.reflect.Constructor;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * 
 * Esta clase se encarga de instanciar los tipos particulares de informes. 
 *
 */
public class WFRReportFactory{
    private static Logger logger = Logger.getLogger(WFRReportFactory.class); 

	private WFRReportFactory() {
	}

	/**
	 * Este método se usa cuando se arma el informe con un xml
	 * que además tiene la información del tipo de informe.
	 */
	public static final WFRReport getInstance(WFRSystem system,StringBuffer rgmFileContent) throws WFRException,Exception{
  	  	WFRReport report = null;
  	  	if (rgmFileContent.indexOf(a.a(""))==0){
  	  		report = new WFRMakerReport(system,rgmFileContent);
  	  	}else  if (rgmFileContent.indexOf(a.a(""))==0){
  	  		report = new WFRReport(system,rgmFileContent);  	  		
  	  	}else  if (rgmFileContent.indexOf(a.a(""))==0){
  	  		report = new WFRJasperReport(system,rgmFileContent);
  	  	}else
  	  		if (rgmFileContent.length()!=0){
  	  			Pattern p = Pattern.compile(a.a(""));
  	  			Matcher m = p.matcher(rgmFileContent.toString());
  	  			if (!m.find()){
  	  				throw new WFRException(ExceptionMessage.ERROR_UNAVAILABLE_REPORT_TYPE);  	  		
  	  			}
  	  			String reportClassName = m.group(1);
  	  			try{
  	  				Class<?> warClass = Class.forName(reportClassName);
  	  				Constructor<?> marCons = warClass.getConstructor(new Class[]{WFRSystem.class,StringBuffer.class});
  	  				report = WFRReport.class.cast(marCons.newInstance(system,rgmFileContent));
  	  			}catch(Exception e){
  	  				throw new WFRException(e,ExceptionMessage.ERROR_UNAVAILABLE_REPORT_TYPE);  
  	  			}
  	  		}
  	  	return report;
  }

	private static WFRReport getReportFromRTM(WFRSystem system,String reportCode) throws WFRException,Exception{
		//Revisamos si el informe está en el repositorio temporal
		try{
			char sep = File.separatorChar;
			String reportsTemporaryDir = WFRConfig.dir()+sep+a.a("")+sep+a.a("")+system.getCode().toLowerCase()+sep;
			logger.debug(a.a("")+reportsTemporaryDir+a.a("")+Functions.exists(reportsTemporaryDir));
			if (!Functions.exists(reportsTemporaryDir)){//En caso de no poder accederse al directorio, se entiende que el informe no está en RTM.
				return null;
			}
			String realCode = "";
			String reportName = "";
			Map<String,String> map = Functions.stringToMap(Functions.getFileContent(reportsTemporaryDir+a.a("")).toString(),"\n","");
	
			if (Functions.isNumeric(reportCode)){
				realCode = reportCode;
				reportName = map.get(reportCode);
			}else{
				realCode = map.get(reportCode);
				reportName = reportCode;
			}
			if (!Functions.isNumeric(realCode)) return null;
			
			StringBuffer reportContent = null;
			//En caso de que tenga bridge se debe obtener el contenido desde el directorio de informes
			File f = new File(WFRConfig.reportsDir()+a.a("")+system.getCode()+a.a("")+reportCode+a.a(""));
			if (Functions.reportHasBridge(system,reportCode)){
				logger.debug(a.a("")+f.getAbsolutePath()+a.a(""));
				BufferedReader reader = null;
				FileReader fr = null;
				try{
				   fr = new FileReader(f);
				   reader = new BufferedReader(fr);
				   reportContent = new StringBuffer();
		    	   String line = null;
		    	   while ((line = reader.readLine())!=null){
		    		   reportContent.append(line);
		    		   reportContent.append(System.getProperty(a.a("")));
		    	   }
		    	   
				}finally{
					if (fr!=null) fr.close();
					if (reader!=null) reader.close();		
				}
			}else{//En caso de que no tenga bridge, obtengo el contenido desde el repositorio temporal
				String filename = reportsTemporaryDir+realCode+a.a("");
				logger.debug(a.a("")+filename+a.a(""));
				reportContent = Functions.getFileContent(filename); 
	    	    StringBuffer content = reportContent;
	    	    while (content.indexOf(a.a(""))>-1){
	    		    content = content.replace(content.indexOf(a.a("")),content.indexOf(a.a(""),content.indexOf(a.a("")))+1,"");
	    	    }
			}
			WFRReport report = null;
			if ((report = WFRReportFactory.getInstance(system,reportContent))!=null){
				report.setName(reportName);
				report.setId(realCode);
			}
			return report;
		}catch(FileNotFoundException fnfe){
			return null;
		}					
	}

	/**
	 * Este método se usa cuando se arma el informe con base en el código
	 * y se debe obtener el tipo de informe desde la base de datos. 
	 */
    public static final WFRReport getInstance(WFRSystem system,String reportCode,DBConnection db) throws Exception{
  	  	WFRReport report = null;
  	  	StringBuffer rgmText = null;
  	  	//Se intenta buscar el informe en el repositorio temporal (RTM)
		if ((report = WFRReportFactory.getReportFromRTM(system,reportCode))==null){
	  	  	ResultSet rs = null;
		  	if (Functions.isNumeric(reportCode)){
		   		rs = db.getResultSetParameterized(a.a(""),new Object[]{Long.parseLong(reportCode)});
		  	}else{
		    		rs = db.getResultSetParameterized(a.a(""),new Object[]{system.getRealCode(),reportCode});
		  	}
		  	try{	  	
		  	   Object object;
		  	   if (!rs.next()) throw new WFRException(ExceptionMessage.ERROR_REPORT_CODE_NOT_FOUND,reportCode);
		       object = rs.getObject(a.a(""));
		       if (object!=null){
		  	 	   String reportContent = "";
		  	 	   if (object instanceof Blob){
		  	 		   Blob blob = (Blob)object;
		  	 		   reportContent = new String(blob.getBytes(1,(int)blob.length()));
				   }else if (object instanceof Clob){//Es una unidad de almacenamiento de caracteres en una base de datos 
					   Clob clob = (Clob)object;
					   reportContent = new String(clob.getSubString(1,(int)clob.length()));
				   }else if (object instanceof byte[]){
		  			   reportContent = new String((byte[])object,Settings.CHARSET);
				   }else{
					   reportContent = object.toString();
					   while (reportContent.indexOf(a.a(""))>-1){
						   String comment = reportContent.substring(reportContent.indexOf(a.a("")),reportContent.indexOf(a.a(""),reportContent.indexOf(a.a("")))+1);
						   reportContent = reportContent.replace(comment,"");
					   }
				   }
		  	 	   if (reportContent.length()==0){
					   throw new WFRException(ExceptionMessage.ERROR_REPORT_EMPTY,reportCode);	  	 		   
		  	 	   }
		  	 	   rgmText = new StringBuffer(reportContent);
			  	   report = WFRReportFactory.getInstance(system,rgmText);
			  	   report.setName(rs.getString(a.a("")));
			  	   report.setId(rs.getString(a.a("")));
		       }else{
				   throw new WFRException(ExceptionMessage.ERROR_REPORT_EMPTY,reportCode);
		       }	
		   }finally{
		  	  DBConnection.close(rs);
		  	}
		}
	  	return report;
  }

}
