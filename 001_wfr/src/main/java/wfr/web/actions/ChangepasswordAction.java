package wfr.web.actions;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

import wfr.com.WFRAction;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.web.Action;

public class ChangepasswordAction extends Action {

	private static final long serialVersionUID = -1657962906516006954L;
	private final static Logger logger = Logger
			.getLogger(ChangepasswordAction.class);
	
	public ChangepasswordAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext)
			throws Exception {
		super(request, response, servletContext);
	}
	
	protected void execute() throws Exception {
		String old_password = this.getParameter(StringDecoder.decode("")),
			   new_password = this.getParameter(StringDecoder.decode("")), 
			   con_password = this.getParameter(StringDecoder.decode(""));

		if (old_password.trim().length() == 0)
			throw new WFRException(ExceptionMessage.ERROR_REQUIRED_FIELD,
						new ExceptionMessage[] { ExceptionMessage.LABEL_CURRENT_PASSWORD });
		if (new_password.trim().length() == 0)
			throw new WFRException(ExceptionMessage.ERROR_REQUIRED_FIELD,
						new ExceptionMessage[] { ExceptionMessage.LABEL_NEW_PASSWORD });
		if (con_password.trim().length() == 0)
			throw new WFRException(ExceptionMessage.ERROR_REQUIRED_FIELD,
						new ExceptionMessage[] { ExceptionMessage.LABEL_CONFIRM_NEW_PASSWORD });

		if (con_password.compareTo(new_password) != 0)
			throw new WFRException(
							ExceptionMessage.ERROR_FIELDS_COMPARISON_DONT_CONFER,
							new ExceptionMessage[] {
									ExceptionMessage.LABEL_NEW_PASSWORD,
									ExceptionMessage.LABEL_CONFIRM_NEW_PASSWORD });
		if (old_password.compareTo(htmlInterface.getPassword()) != 0) 
			throw new WFRException(ExceptionMessage.ERROR_INCORRECT_FIELD,
						new ExceptionMessage[] { ExceptionMessage.LABEL_CURRENT_PASSWORD });
		
		DBConnection cnn = system.getAccessConnection(this.data.connection());
		try {			
			List actions = system.getActions(StringDecoder.decode(""));
			if(actions!=null && actions.size()>0) {
				WFRAction action = (WFRAction)actions.get(0);
				String ruleKey = action.getParam(StringDecoder.decode(""));
				try {
					WFRRuleClient proxy = new WFRRuleClient(system, data, out, request);
					WFRFormData formData = new WFRFormData();
					WFRRule wfrRule = this.system.getRuleManager().getRuleClass(ruleKey, proxy, cnn, formData, htmlInterface.isDevelopmentMode());			
					data.connection().startTransactionIfNecessary();
					
					wfrRule.execute(VariantPool.get(old_password), VariantPool.get(new_password)).getLong().intValue();
					
					data.connection().commitTransaction();
					htmlInterface.setPassword(new_password);
				} catch(Exception e) {
					logger.error(htmlInterface.getUser(), system.getCode(), StringDecoder.decode("") + ruleKey + StringDecoder.decode(""), e);
					try {
						if(data!=null) data.connection().rollbackTransaction();
					} catch (Exception x) { logger.error(htmlInterface.getUser(), system.getCode(), StringDecoder.decode("") + ruleKey + StringDecoder.decode(""), x); }
					throw e;					
				}
			} else {
				PreparedStatement st = null;
				try {	           
					st = cnn.getConnection().prepareStatement(StringDecoder.decode(""));
					st.setString(1, Functions.MD5AsString(String.valueOf(htmlInterface.getAcessUser().getCode()) + new_password));
					st.setInt(2, htmlInterface.getAcessUser().getCode());
					st.executeUpdate();
					cnn.commit();
				} finally {
					DBConnection.close(st);
				}
				htmlInterface.setPassword(new_password);
				if(htmlInterface.getAcessUser().getLoginType()!='\u0001') {
					try {
						st = cnn.getConnection().prepareStatement(StringDecoder.decode(""));
						st.setDate(1, new Date((new java.util.Date()).getTime()));
						st.setInt(2, htmlInterface.getAcessUser().getCode());
						st.executeUpdate();
						cnn.commit();
					} catch (Exception e) {
						throw e;
					} finally{
						DBConnection.close(st); 
					}
				}
				StringBuffer buf = new StringBuffer();
				buf.append(StringDecoder.decode(""));
				buf.append(StringDecoder.decode("")).append(Functions.stringToJs(resources.getString(ExceptionMessage.INFO_SUCCESSFULLY_ALTERED_PASSWORD))).append(StringDecoder.decode(""));			
				out.println(StringDecoder.decode("") +  JS.getPath(StringDecoder.decode("")) + StringDecoder.decode(""));
				out.println("");
				out.println(StringDecoder.decode(""));			 
				out.println(buf.toString());			
				out.println(StringDecoder.decode(""));
				out.println("");				 
			}
		} finally {
			system.closeTempConnection(cnn); 
		}
	}
}
