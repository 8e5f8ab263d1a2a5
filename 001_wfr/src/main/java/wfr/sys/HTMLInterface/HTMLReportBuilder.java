/*
 * Renders a form as a report page and as a search page by writing output line by line to the
 * shared PrintWriter from HTMLForm. design() creates the elements, writes the page header and
 * calls designElementsInto(), which repeats the same elements once per record, offsetting each
 * pass by the form height. It then calls designOnload() to write the load actions, the collected
 * errors and the onLoad scripts. designComponentsSearch() instead builds one element per search
 * field and stacks them vertically.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.Criteria;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Settings;

public class HTMLReportBuilder extends HTMLForm {

	/**
	 * Total extra height added by records after the first; designElementsInto() adds to it and
	 * design() prints it after the elements are laid out.
	 */
	protected int reportHeight;

	/**
	 * Passes the arguments on to HTMLForm with a null final argument; the other two constructors
	 * do the same.
	 */
	public HTMLReportBuilder(HTMLInterface htmli, WFRSystem sys, String id, WFRData data, PrintWriter out, boolean report, boolean search) throws Exception {
		super(htmli,sys,id,data,out,report,search,null);
	}

	public void designComponentsSearch() throws Exception {
		List searchFields = form.getSearchFields();
		// Vertical position of the next search element, which grows by each element's height plus
		// 50. For example, heights 30 and 40 put the first element at 20, the second at 100 and a
		// third at 190.
		int y = 20;
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a("")+form.getDescription()+a.a(""));
		out.println(a.a("")+Settings.CHARSET+a.a(""));
		designImports();
		out.println(a.a("")+htmli.getSkin().getCss()+a.a(""));
		out.println(a.a("")+htmli.getSkin().getDir()+a.a(""));
		out.println(a.a(""));
		out.println("");
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a("")+sys.getCode()+a.a(""));
		out.println(a.a("")+id+a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println("");
		// prepare components
		prepareComponents();
		out.println(a.a(""));
		out.println("");
		out.println(a.a(""));
		// designOnload() runs before the search elements are built, so its error list covers only
		// the form, its subforms and this.elements.
		designOnload();
		// print elements
		for (int i=0; i<searchFields.size(); i++) {
			HTMLElement element;
			// search element
			WFRMetaData field = (WFRMetaData)searchFields.get(i);
			// create element
			WFRComponent component = form.getComponentsByField2(field.getField()).get(0);
			element = HTMLElementFactory.getInstance(htmli,this.data,component,sys,rs,out);
			element.setX(2);
			element.setY(y);
			element.setValue("");
			element.setDiv(a.a(""));
			element.report = false;
			element.designJs(false);
			// print
			out.println(a.a("")+element.getComponent().getCode()+a.a(""));
			// Labels and hidden elements get no second line; the others also print the negation of
			// isRequired().
			if (!(element instanceof HTMLLabel)&&!(element instanceof HTMLHidden)) {
				out.println(a.a("")+element.getComponent().getCode()+a.a("")+
						(!element.getComponent().isRequired())+a.a(""));
			}
			// separator
			y += element.getHeight() + 50;
		}
		// end
		out.println("");
		out.println(a.a(""));
		out.println(a.a(""));
	}

	public HTMLReportBuilder(HTMLInterface htmli,WFRSystem sys, String id, String formCode, WFRData data, PrintWriter out, Criteria criteria, boolean search) throws Exception {
		super(htmli, sys, id, formCode, data, out, criteria, search,null);
	}

	/**
	 * The body runs once before next() is first consulted. Each later record adds one form height
	 * to every element's current Y, so the shift builds up. With form height 100 and an element at
	 * Y 10, three records place it at 10, 110 and 210, and reportHeight grows by 200.
	 */
	public void designElementsInto(String div, List<HTMLElement> elements) throws Exception{
		boolean firstElement = true;
		int y = 0;
		first();
		do {
			if (firstElement) {
				y = 0;
				firstElement = false;
			} else {
				y = form.getHeight();
				reportHeight+=form.getHeight();
			}
			for (HTMLElement element:elements) {
				element.setReport(true);
				element.setDiv(div);
				element.setY(element.getY()+y);
				element.designJsComponent();
				// Adds the element's load scripts once per record, so designOnload() must run
				// after this method to output them.
				addOnLoad(element);
			}
		} while (next());
	}

	/**
	 * @see HTMLForm#design()
	 */
	public void design() throws Exception {
		// create elements
		createElements();
		out.println("");
		out.println(a.a(""));
		out.println("");
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a("")+form.getDescription()+a.a(""));
		out.println(a.a("")+Settings.CHARSET+a.a(""));
		designImports();
		out.println(a.a("")+htmli.getSkin().getCss()+a.a(""));
		out.println(a.a("")+htmli.getSkin().getDir()+a.a(""));
		out.println(a.a(""));
		out.println("");
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a("")+sys.getCode()+a.a(""));
		out.println(a.a("")+id+a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println("");
		// prepare components
		prepareComponents();
		out.println(a.a(""));
		out.println(a.a("")+htmli.getSkin().getDir()+a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.print(a.a("")+form.getWidth()+a.a("")+form.getHeight()+a.a(""));
		out.println(a.a(""));
		out.println("");
		// Only permission access adds the extra block built from the system code, form code, size
		// and description.
		if (access == AccessType.PERMISSION) {
			out.print(a.a(""));
			out.print(this.sys.getCode()+a.a("")+form.getCodeStr()+a.a("")+form.getWidth()+a.a("")+form.getHeight()+a.a(""));
			out.println(form.getDescription()+a.a(""));
			out.println(a.a(""));
		}
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		// print elements
		List<HTMLElement> elements;
		elements = getElements();
		designElementsInto(a.a(""), elements);
		designOnload();
		// Printed only after designElementsInto(), because that call is what accumulates
		// reportHeight.
		out.println(a.a("")+reportHeight);
		//	 end
		out.println("");
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
	}

	/**
	 * @see HTMLForm#designOnload()
	 */
	public void designOnload() throws Exception {
		out.println(a.a(""));
		List actions;
		// Scripts for one action key are written before the error and onLoad sections; a second
		// key's scripts close the output.
		actions = action.getAction(a.a(""));
		for (Iterator it=actions.iterator(); it.hasNext(); ) {
			String script = (String)it.next();
			out.println("  "+script+a.a(""));
		}
		// The load-time label comes from the resource bundle and is converted with stringToJs
		// before it is written.
		out.println(a.a("")+Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_LOAD_TIME))+a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		// Local list that shadows the elements field; it collects errors rather than elements.
		ArrayList elements;
		// validate form and its elements
		elements = new ArrayList();
		// add form errors
		elements.addAll(form.getErrors());
		// Subform errors follow the form's own errors, and element errors come last.
		for (int i=0; i<form.getSubForms().size(); i++) {
			elements.addAll(form.getSubForms().get(i).getErrors());
		}
		// add element errors
		for (int i=0; i<this.elements.size(); i++) {
			elements.addAll(this.elements.get(i).getErrors());
		}
		elements.trimToSize();
		// print all errors
		out.println(a.a(""));
		for (Iterator it=elements.iterator(); it.hasNext(); ) {
			Object element = it.next();
			// HTMLError entries are formatted with the resource bundle; any other entry uses its
			// toString().
			if (element instanceof HTMLError) {
				out.println("  "+Functions.getInteractionErrorMessage((HTMLError)element,resources));
			} else {
				out.println("  "+Functions.getInteractionErrorMessage(element.toString()));
			}
		}
		out.println(a.a(""));
		out.println(a.a(""));
		// An extra line is written only when at least one error was collected.
		if (elements.size()>0) {
			out.println(a.a(""));
		}
		// put events (if there are any)
		out.println(a.a(""));
		// Writes every script queued through addOnLoad, in insertion order.
		for (Iterator it=onLoad.iterator(); it.hasNext(); ) {
			String script = (String)it.next();
			out.println("  "+script+a.a(""));
		}
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		// end
		actions = action.getAction(a.a(""));
		for (Iterator it=actions.iterator(); it.hasNext(); ) {
			String script = (String)it.next();
			out.println("  "+script+a.a(""));
		}
		out.println(a.a(""));
	}

	public HTMLReportBuilder(HTMLInterface htmli, WFRSystem sys, String id, WFRData data, PrintWriter out, String formCode, boolean report, boolean search, boolean highlight) throws Exception {
		super(htmli, sys, id, data, out,formCode,report,search,highlight,null);
	}

}
