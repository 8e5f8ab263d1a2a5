package wfr.web.actions;

import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.sys.Criteria;
import wfr.sys.HTMLInterface.HTMLButton;
import wfr.sys.HTMLInterface.HTMLCheckbox;
import wfr.sys.HTMLInterface.HTMLElement;
import wfr.sys.HTMLInterface.HTMLGrid;
import wfr.util.Functions;
import wfr.web.Action;

/**
 * Action responsible for editing and updating a grid.
 */
public class GridEditAction extends Action {
	private static final long serialVersionUID = -950336540726990935L;

	@Override
	protected void beforeExecute() throws Exception {
		this.requiresAuthentication = false;
		this.checkFormAuthorization = true;
		this.allowsExternalAccess = true;
		this.isCacheable = false;
		this.isInnerPrintWriter = true;
	}
	
	public GridEditAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {									
		String componentCode = this.getParameter(StringDecoder.decode(""));
		String eventRequest = this.getParameter(StringDecoder.decode(""));
		String htmlGridNumber = StringDecoder.decode("") + this.getParameter(StringDecoder.decode(""));
		int rowNumber = this.getIntegerParameter(StringDecoder.decode(""));
		WFRForm wfrForm = this.system.getForm(this.form, this.data.connection());		
		ResultSet resultSet = this.data.getFormResultSet(this.form, this.request);
						
		/*
		 * Components of grid type ...
		 */
		WFRComponent component = wfrForm.getComponent(componentCode);
		HTMLGrid htmlGrid = new HTMLGrid(this.htmlInterface, this.data, this.system, component, resultSet, this.out);
		
		htmlGrid.setHttpServletRequest(this.request);
		htmlGrid.setHttpServletResponse(this.response);
		
		/*
		 * Edit the indicated row of the HTML grid
		 */
		if(eventRequest.equals(StringDecoder.decode(""))){						
			htmlGrid.gridEdit(rowNumber);
			this.out.println(htmlGridNumber + StringDecoder.decode(""));
		}
		/*
		 * Get the row used for inclusion
		 */						
		else if (eventRequest.equals(StringDecoder.decode(""))) {
			htmlGrid.getIncludeRow();
			this.out.println(htmlGridNumber + StringDecoder.decode(""));
		}
		/*
		 * Cancel pending posts for the current posting form.
		 */						
		else if (eventRequest.equals(StringDecoder.decode(""))) {
			htmlGrid.cancelUpdates();
			this.out.println(htmlGridNumber + StringDecoder.decode(""));
		}
		/*
		 * Cancel pending posts as well
		 */						
		else if (eventRequest.equals(StringDecoder.decode(""))) {
			htmlGrid.cancelUpdates();
			this.out.println(htmlGridNumber + StringDecoder.decode(""));			
		}
		/*
		 * Post form field updates and displays the initial row configuration 
		 */						
		else if (eventRequest.equals(StringDecoder.decode(""))) {
			if(rowNumber != -1){
				/*
				 * Maybe the previous row has not been previously saved, so we have to do so!
				 */
				if(this.session.getAttribute(StringDecoder.decode("") + component.getCode()) == null){
					this.session.setAttribute(StringDecoder.decode("") + component.getCode(), htmlGrid.getCreationForm().getResultSet().getRow());
				}

				htmlGrid.getCreationForm().absolute(rowNumber);
			}						
			
			htmlGrid.postUpdates();
									
			if(this.getBooleanParameter(StringDecoder.decode(""))){
				this.out.println(htmlGridNumber + StringDecoder.decode(""));
			}
			if(this.getBooleanParameter(StringDecoder.decode("")))
				this.out.println(htmlGridNumber + StringDecoder.decode(""));
		}
		/*
		 * Deleting the form row 									
		 */						
		else if (eventRequest.equals(StringDecoder.decode(""))) {
			htmlGrid.delete(rowNumber);
		}
		/*
		 * Refreshing the current form record
		 */						
		else if (eventRequest.equals(StringDecoder.decode(""))) {
			htmlGrid.refresh();
		}
		/*
		 * Move to the indicated row and refresh the page
		 */
		else if(eventRequest.equals(StringDecoder.decode(""))){
			htmlGrid.getCreationForm().absolute(rowNumber);
			htmlGrid.refreshPage();
		}
		/*
		 * Store the grid column size in the user information
		 */
		else if(eventRequest.equals(StringDecoder.decode(""))){
			String clickedField = this.getParameter(StringDecoder.decode(""));
			WFRComponent clickedComponent = htmlGrid.getCreationForm().getWFRForm().getComponent(clickedField);
			
			if(clickedComponent != null){
				HTMLElement htmlElement = htmlGrid.getCreationForm().getElementByCom(clickedComponent);
				this.htmlInterface.getUserInfo().setGridSize(htmlGrid.getCreationForm().getWFRForm().getGuid() + StringDecoder.decode("") + htmlGrid.getGridField(), htmlElement.getGridField(), this.getIntegerParameter(StringDecoder.decode("")));
			}
		}
		/*
		 * Filter a look-up grid using the current row
		 */
		else if(eventRequest.equals(StringDecoder.decode(""))){			
			htmlGrid.getCreationForm();
			
			if(this.data.isBrowse(htmlGrid.getCreationForm().getResultSet())){
				if(rowNumber <= 0)
					htmlGrid.getCreationForm().getResultSet().beforeFirst();
				else
					htmlGrid.getCreationForm().getResultSet().absolute(rowNumber);
			}
			
			String nameComponent = this.getParameter(StringDecoder.decode(""));
			String valueField = this.getParameter(StringDecoder.decode(""));
			
			/*
			 * Get the WFR component
			 */
			WFRComponent wfrComponent = wfrForm.getComponentByName(nameComponent); 
			
			if(wfrComponent!=null){
				/*
				 * Get the LOOK-UP component
				 */
				HTMLGrid htmlGridFilter = new HTMLGrid(this.htmlInterface, this.data, this.system, wfrComponent, resultSet, this.out);
				
				htmlGridFilter.setHttpServletRequest(this.request);
				htmlGridFilter.setHttpServletResponse(this.response);
				
				/*
				 * Executes the filter command on the LOOK-UP component
				 */
				Criteria criteria = new Criteria(valueField, htmlGrid.getCreationForm().getResultSet(), this.data, this.request); 
				htmlGridFilter.filter(criteria);											
			}
		}
		/*
		 * Filter the current grid with the given criteria
		 */
		else if(eventRequest.equals(StringDecoder.decode(""))){
			/*
			 * Get the HTML form
			 */
			htmlGrid.getCreationForm();
			
			String componentName;
			String hritHierarchy;
			
			componentName = this.getParameter(StringDecoder.decode(""));
			
			hritHierarchy = this.getParameter(StringDecoder.decode(""));
			
			/*
			 * Executes the filter on the current grid
			 */
			Criteria criteria = new Criteria(componentName);
			htmlGrid.filter(criteria);
		}
		/*
		 * Order the grid by the given field or component
		 */
		else if (eventRequest.equals(StringDecoder.decode(""))) {
			htmlGrid.getCreationForm();
			String fieldName = this.getParameter(StringDecoder.decode(""));
			String orderMode = this.getParameter(StringDecoder.decode(""));
			ResultSet orderedResultSet;

			if (Functions.isNumeric(fieldName)) {
				WFRComponent orderByComponent = htmlGrid.getCreationForm().getWFRForm().getComponent(fieldName);

				if (orderByComponent != null) {
					String orderByFields = "";
					String[] orderByComponentFields = orderByComponent.getFields();
					int qtdOrder = orderByComponentFields.length;

					for (int i = 0; i < qtdOrder; i++) {
						String orderField = orderByComponentFields[i];

						if (orderByFields.length() > 0) {
							orderByFields = orderByFields.concat(StringDecoder.decode("")).concat(orderField)
								.concat(StringDecoder.decode("")).concat(orderMode);
						} else {
							orderByFields = orderField.concat(StringDecoder.decode("")).concat(orderMode);
						}
					}

					fieldName = orderByFields;
				} else {
					fieldName = fieldName.concat(StringDecoder.decode("")).concat(orderMode);
				}
			}

			if ((orderedResultSet = this.data.order(htmlGrid.getCreationForm().getResultSet(), fieldName)) != null) {
				htmlGrid.getCreationForm().setResultSet(orderedResultSet);
				htmlGrid.refreshPage();
			}
		} 
		/*
		 * Executing the onclick field event. The grid's row and column
		 * are also passed in order to get the current grid element
		 * and then execute the respective onchange event.
		 */	
		else if (eventRequest.equals(StringDecoder.decode(""))) {							
			/*
			 * Get the clicked field
			 */
			String clickedField = this.getParameter(StringDecoder.decode(""));
			WFRComponent clickedComponent = htmlGrid.getCreationForm().getWFRForm().getComponent(clickedField);
		
			if(clickedComponent != null){
				int recordIndex = Integer.parseInt(this.getParameter(StringDecoder.decode("")));
				int gridColumn = Integer.parseInt(this.getParameter(StringDecoder.decode("")));
											
				if(rowNumber != -1){
					/*
					 * Maybe the previous row has not been previously saved, so we have to do so!
					 */
					if(this.request.getSession().getAttribute(StringDecoder.decode("") + component.getCode()) == null){
						this.request.getSession().setAttribute(StringDecoder.decode("") + component.getCode(), htmlGrid.getCreationForm().getResultSet().getRow());
					}
				}

				htmlGrid.getCreationForm().absolute(rowNumber);
				
				HTMLElement htmlElement = htmlGrid.getCreationForm().getElementByCom(clickedComponent);
				htmlElement.processEvents();
				
				/*
				 * Buttons also run their filter event
				 */
				if(htmlElement instanceof HTMLButton){
					HTMLButton htmlButton = HTMLButton.class.cast(htmlElement);
					htmlButton.doFilterEvent();
				}											
				
				/*
				 * Send the onclick javascript event to the current opened form
				 */
				this.out.println(htmlElement.getGridClickCommand(htmlGrid, recordIndex, gridColumn, false));
			}
		} 
		/*
		 * Executing the onchange and onclick field event. The grid's row and column
		 * are also passed in order to get the current grid element
		 * and then execute the respective onchange event.
		 */						
		else if (eventRequest.equals(StringDecoder.decode(""))) {			
			/*
			 * Get the clicked field
			 */
			String clickedField = this.getParameter(StringDecoder.decode(""));
			WFRComponent clickedComponent = htmlGrid.getCreationForm().getWFRForm().getComponent(clickedField);
											
			if(clickedComponent != null){
				HTMLElement htmlElement = htmlGrid.getCreationForm().getElementByCom(clickedComponent);

				// just process checkboxes
				if(!(htmlElement instanceof HTMLCheckbox))
					return;

				HTMLCheckbox htmlCheckbox = HTMLCheckbox.class.cast(htmlElement);
				int recordIndex = Integer.parseInt(this.getParameter(StringDecoder.decode("")));
				int gridColumn = Integer.parseInt(this.getParameter(StringDecoder.decode("")));
				
				htmlCheckbox.processEvents();
												
				if(rowNumber != -1 && this.request.getSession().getAttribute(StringDecoder.decode("") + component.getCode()) == null){
					this.request.getSession().setAttribute(StringDecoder.decode("") + component.getCode(), htmlGrid.getCreationForm().getResultSet().getRow());
				}																					
				
				/*
				 * Send the script messages to the browser
				 */
				this.out.println(htmlCheckbox.getGridClickAndChangeCommand(htmlGrid, recordIndex, gridColumn, false));
			}
		}
	}
}
