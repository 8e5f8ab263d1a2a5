/*
 * Renders a data form and applies one navigation or editing event to it. execute builds an
 * HTMLForm over this.form through the HTML interface and may position it on a requested record. It
 * then runs the event parameter through a case-insensitive chain of navigation, include, cancel,
 * edit, post, delete, refresh and single-record save branches. GET requests then receive only the
 * inner HTML, while other methods receive a full page wrapper. After a save made in include mode,
 * the saved values become the field defaults.
 */
package wfr.web.actions;

import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

import wfr.com.WFRComponent;
import wfr.com.WFRFieldDefaultValue;
import wfr.exceptions.InnerException;
import wfr.sys.HTMLInterface.HTMLForm;
import wfr.util.JS;
import wfr.web.Action;

/**
 * This action shows a form in the HTML interface
 */
public class FormAction extends Action {
	private static final long serialVersionUID = 3772509066302976542L;
	
	@Override
	protected void beforeExecute() throws Exception {
		// searchURLMethodType must run before isGetMethod is read here and in execute. Only GET
		// requests use the inner print writer and are marked non-cacheable.
		this.searchURLMethodType();
		if(this.isGetMethod()){
			this.isInnerPrintWriter = true;
			this.isCacheable = false;
		}	
		this.requiresAuthentication = false;
		this.allowsExternalAccess = true;
		this.checkFormAuthorization = true;
		this.showLoadTime = false;
	}
	
	public FormAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}
	
	@Override
	protected void execute() throws Exception {
		String event = this.getParameter(StringDecoder.decode(""));
		String formlabel;
		HTMLForm hrmlform;
		
		// Without a label parameter, the form is created with an empty label.
		if((formlabel = this.getParameter(StringDecoder.decode("")))!=null) 
			hrmlform = this.htmlInterface.createForm(this.form, this.out, this.request, this.response, formlabel, true);
		else
			hrmlform = this.htmlInterface.createForm(this.form, this.out, this.request, this.response, "", true);		
						
		// A non-blank position parameter moves the form to that record before the event is
		// applied, so navigation events start from there.
		if(this.getParameter(StringDecoder.decode("")).trim().length()>0)						
			hrmlform.absolute(this.getIntegerParameter(StringDecoder.decode("")));
		
		boolean displayForm = false;
		// posUpdate holds the count returned by postUpdates, or 1 for a single-record save. Only
		// the GET rendering uses it.
		int posUpdate = 0; 
		
		try {
			// bIncLote is captured before postUpdates runs, so it reflects the mode in which the
			// save was made.
			boolean bIncLote = false;
			
			/*
			 * Navigate to the next record
			 */
			if (event.compareToIgnoreCase(StringDecoder.decode("")) == 0) {
				hrmlform.next();
				displayForm = true;
			}
			/*
			 * Navigate to the previous record
			 */
			else if (event.compareToIgnoreCase(StringDecoder.decode("")) == 0) {
				hrmlform.previous();
				displayForm = true;
			}
			/*
			 * Navigate to the last record
			 */
			else if (event.compareToIgnoreCase(StringDecoder.decode("")) == 0) {
				hrmlform.last();
				displayForm = true;
			} 
			/*
			 * Navigate to the first record
			 */
			else if (event.compareToIgnoreCase(StringDecoder.decode("")) == 0) {
				hrmlform.first();
				displayForm = true;
			} 
			/*
			 * Include a new record
			 */
			else if (event.compareToIgnoreCase(StringDecoder.decode("")) == 0) {
				hrmlform.include();
				displayForm = true;
			} 
			/*
			 * Cancel pending updates
			 */
			else if (event.compareToIgnoreCase(StringDecoder.decode("")) == 0) {
				// startModify comes before cancelUpdates, in the same way it precedes the post,
				// delete and single-record save steps.
				hrmlform.startModify();
				hrmlform.cancelUpdates();
				displayForm = true;
			} 
			/*
			 * Edit the current record
			 */
			else if (event.compareToIgnoreCase(StringDecoder.decode("")) == 0) {
				displayForm = true;
				hrmlform.edit();
			} 
			/*
			 * Post the user responses
			 */
			else if (event.compareToIgnoreCase(StringDecoder.decode("")) == 0) {
				displayForm = true;
			
				hrmlform.startModify();
				bIncLote = hrmlform.isInIncludeMode();
				// The number of records written is kept for the GET rendering.
				posUpdate = hrmlform.postUpdates();
				hrmlform.end();
			} 
			/*
			 * Delete the current record
			 */
			else if (event.compareToIgnoreCase(StringDecoder.decode("")) == 0) {
				hrmlform.startModify();
				hrmlform.delete();
				// A delete is closed with endDelete rather than end.
				hrmlform.endDelete();
				displayForm = true;
			} 
			/*
			 * Navigate to a specific record in the SQL ResultSet
			 */
			else if (event.compareToIgnoreCase(StringDecoder.decode("")) == 0) {
				displayForm = true;
				hrmlform.absolute(this.getIntegerParameter(StringDecoder.decode("")));
			}
			/*
			 * Refresh the current record
			 */
			else if (event.compareToIgnoreCase(StringDecoder.decode("")) == 0) {
				hrmlform.refreshRow();
				displayForm = true;
			}
			/*
			 * Refresh the data base result set
			 */
			else if (event.compareToIgnoreCase(StringDecoder.decode("")) == 0) {
				hrmlform.refreshAll();
				displayForm = true;
			} 
			/*
			 * Save only this register 
			 */
			else if (event.compareToIgnoreCase(StringDecoder.decode("")) == 0) {
				hrmlform.startModify();
				bIncLote = hrmlform.isInIncludeMode();
				// Unlike the plain post, this call passes explicit flags to postUpdates and
				// ignores its result, and one updated record is reported instead.
				hrmlform.postUpdates(false, false, -1, null, true, true);
				hrmlform.end();
				
				posUpdate = 1;//sim, atualizou um registro
				displayForm = true;
			}
						
			// An event that matches no branch leaves displayForm false, so nothing is rendered for
			// it.
			if (displayForm) {																	
				/*
				 * GET requests only render the inner HTML
				 */
				if (this.isGetMethod()) { 
					hrmlform.innerHTML(event, posUpdate);
				} 
				/*
				 * Otherwise render the whole page
				 */
				else {
					this.out.println(StringDecoder.decode("")
						+ JS.getPath(StringDecoder.decode("")) + StringDecoder.decode(""));
					this.out.println(StringDecoder.decode(""));
		 
					// The full-page path calls innerHTML without the update count.
					hrmlform.innerHTML(event);
				   
					this.out.println(StringDecoder.decode(""));
					this.out.println("");
										
					this.out.println(StringDecoder.decode(""));
					this.out.println(StringDecoder.decode(""));
					this.out.println(StringDecoder.decode(""));
					this.out.println(StringDecoder.decode(""));
							
					this.out.println(StringDecoder.decode(""));
					this.out.println("");
				}
			}
			
			/*
			 * In include mode, keep the posted values as the field default values
			 */
			if(bIncLote){
				List componentList = hrmlform.getWFRForm().getMainComponents();
				Iterator it = componentList.iterator();
				
				while(it.hasNext()){
					WFRComponent wfrComponent = (WFRComponent)it.next();
					String [] campos = wfrComponent.getFields();
					int len = campos.length;

					for (int i = 0; i < len; i++) {
						String campo = campos[i];
						
						if(campo != null && campo.length() > 0) {
							WFRFieldDefaultValue fieldDefaultValue = this.htmlInterface.getFieldDefaultValue(hrmlform.getWFRForm(), campo);
							
							if (fieldDefaultValue != null){
								fieldDefaultValue.setFieldValue(hrmlform.getResultSet().getObject(campo));
							}
						}
					}
				}
			}
			 			
		} catch (Exception e) {
			// A GET failure writes a short marker and rethrows the error wrapped in
			// InnerException. Other methods close the page wrapper and rethrow the original
			// exception.
			if(this.isGetMethod()){				
				this.out.println(StringDecoder.decode(""));				
				throw new InnerException(e);
			} else {
				this.out.println("");			
				this.out.println(StringDecoder.decode(""));
				this.out.println(StringDecoder.decode(""));
				this.out.println(StringDecoder.decode(""));
				this.out.println("");			
				throw e;
			}
		} 
	}
}
