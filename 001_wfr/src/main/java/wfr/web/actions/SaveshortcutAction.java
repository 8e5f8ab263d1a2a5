/*
 * Creates or updates a shortcut for a logged-in user from request parameters. Description and link
 * are converted to HTML strings before storage. For types other than SISTEMA, a code is extracted
 * from the link with codePattern. The image source is shortened with shortcutPattern before set
 * stores the shortcut.
 */
package wfr.web.actions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Texts;

import wfr.com.WFRShortcut;
import wfr.com.WFRShortcutType;
import wfr.util.Functions;
import wfr.web.Action;

public class SaveshortcutAction extends Action {
	private static final long serialVersionUID = -9126428504370156909L;

	/**
	 * Compiled once for the class; capture group 1 of its first match in the link segment becomes
	 * the shortcut code.
	 */
	private static final Pattern codePattern=Pattern.compile(Texts.get(""));

	/**
	 * When it finds a match in the image source, capture group 2 replaces that source.
	 */
	private static final Pattern shortcutPattern=Pattern.compile(Texts.get(""));

	public SaveshortcutAction(HttpServletRequest request,HttpServletResponse response, ServletContext app)throws Exception{
		super(request,response,app);
	}

	@Override
	protected void execute() throws Exception {
		String id=getParameter(Texts.get(""));
		String type=getParameter(Texts.get(""));
		String positionLeft=getParameter(Texts.get(""));
		String positionTop=getParameter(Texts.get(""));
		String image=getParameter(Texts.get(""));
		String description=getParameter(Texts.get(""));
		String link=getParameter(Texts.get(""));
		boolean isManagerShortcut=getBooleanParameter(Texts.get(""));

		WFRShortcut shortcut=new WFRShortcut();
		shortcut.setId(id);
		// Enum.valueOf throws IllegalArgumentException when the type names no WFRShortcutType
		// constant, and NullPointerException when it is null.
		shortcut.setType(Enum.valueOf(WFRShortcutType.class,type));
		shortcut.setPositionLeft(positionLeft);
		shortcut.setPositionTop(positionTop);
		shortcut.setImageSource(image);
		shortcut.setDescription(Functions.stringToHTMLString(description));
		shortcut.setLink(Functions.stringToHTMLString(link));
		shortcut.setForManager(isManagerShortcut);
		if(shortcut.getType()!=WFRShortcutType.SISTEMA){
			// The split works on the raw link, not on the HTML-converted copy, and codes[1]
			// requires the link to contain at least one separator.
			String[] codes=link.split(Texts.get(""));
			String code=codes[1];
			Matcher matcher=codePattern.matcher(code);
			if (matcher.find()) {
				shortcut.setCode(matcher.group(1));
			}				
		}
		Matcher matcher=shortcutPattern.matcher(shortcut.getImageSource());
		if(matcher.find()){
			shortcut.setImageSource(matcher.group(2));
		}
		htmlInterface.getShortcut().set(shortcut);
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication=true;
		isCacheable=false;
		isInnerPrintWriter=true;
	}
}
