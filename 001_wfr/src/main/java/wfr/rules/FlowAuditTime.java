/*
 * Appends one timing record per executed rule to a text file chosen by system code and the current
 * date. When that file does not exist yet, a header row of localized labels is written first. The
 * record is built by audit() from the rule's start and end times, optional user login and form
 * description, the rule id and name, and the parent id. It ends with total elapsed milliseconds
 * and the time left after subflows. Writing is synchronized on the rule's system object, and any
 * failure is only logged.
 */
package wfr.rules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * <p>
 * Responsável por registrar auditoria de tempo de cada atividade executada no sistema.
 * </p>
 * 
 */
public class FlowAuditTime {

    private static Logger logger = Logger.getLogger(FlowAuditTime.class);
    private WFRRule rule;

    /**
     * Both times must be set on the rule before this runs, because their getTime() values are
     * subtracted at the end.
     */
    private StringBuilder audit(){
        StringBuilder sb = new StringBuilder();
        sb.append(Functions.formatDateTime(rule.getStartTime(),a.a("")))
        .append(a.a(""));
        sb.append(Functions.formatDateTime(rule.getEndTime(),a.a("")))
        .append(a.a(""));
        // User and form are optional. When either is missing, nothing is written for that value.
        if(rule.getData()!=null && rule.getData().getUser()!=null)
        {
            sb.append(a.a(""))
            .append(rule.getData().getUser().getLogin())
            .append(a.a(""));
        }
        sb.append(a.a(""));
        if(rule.fields!=null && rule.fields.getForm()!=null)
        {
            sb.append(a.a(""))
            .append(Functions.stringToJava(rule.fields.getForm().getDescription()))
            .append(a.a(""));
        }
        sb.append(a.a(""));
        sb.append(rule.getRID())
        .append(a.a(""));
        sb.append(a.a(""))
        .append(Functions.stringToJava(rule.getRuleName()))
        .append(a.a(""));
        // A top-level rule has no parent, so the parent column stays empty.
        if(rule.getParent()!=null){
            sb.append(rule.getParent().getRID());
        }
        sb.append(a.a(""));
        // Example: start 10:00:00.000 and end 10:00:01.500 give 1500 ms. With 600 ms spent in
        // subflows, the last column is 900.
        long totalTime = rule.getEndTime().getTime() - rule.getStartTime().getTime();
        sb.append(totalTime).append(a.a(""));
        sb.append(totalTime-rule.getSubflowsTime());
        return sb;
    }

    public void process(){
        // Locking on the shared system object keeps concurrent rules of the same system from
        // interleaving lines or both writing headers to a new file.
        synchronized(rule.getSystem()){
            String datePart = Functions.formatDateTime(new Date(),a.a(""))+a.a("");

            StringBuilder sb = new StringBuilder();

            // Path is the config dir, two fixed subfolders, the lowercased system code, and a file
            // named from the current date.
            File output = new File(WFRConfig.configDir()+File.separator+a.a("")+File.separator+a.a("")+File.separator+rule.getSystem().getCode().toLowerCase(),datePart);
            if(!output.exists()){
                output.getParentFile().mkdirs();//cria os diretórios
                //cria headers
                StringBuilder headers = new StringBuilder();
                headers.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_INITIAL_DATE)).append(a.a(""));
                headers.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_FINAL_DATE)).append(a.a(""));
                headers.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_USER)).append(a.a(""));
                headers.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_FORM)).append(a.a(""));
                headers.append(a.a(""));
                headers.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_RULE)).append(a.a(""));
                headers.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_PARENT)).append(a.a(""));
                headers.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_TOTAL)).append(a.a(""));
                headers.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_TIME)).append(a.a(""));
                sb.append(headers);
            }
            sb.append("\n").append(audit());
            FileOutputStream fos = null;
            try{
                // After mkdirs the file still does not exist, so a new file is created with the
                // headers. An existing file is opened in append mode.
                fos = new FileOutputStream(output,output.exists());
                fos.write(sb.toString().getBytes(Settings.CHARSET));
            }catch(Exception e){
                // Errors are logged with the system code and swallowed, so a failed audit never
                // interrupts the rule. Close errors are ignored for the same reason.
                logger.error("",rule.getSystem().getCode(),e);
            }
            finally{
                if(fos!=null){
                    try{
                        fos.close();
                    }catch(IOException e){

                    }
                }
            }
        }
    }

    public FlowAuditTime(WFRRule rule){
        this.rule = rule;
    }

}
