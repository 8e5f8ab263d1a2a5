/*
 * Describes one action bound to a moment, with an action type, the numeric code taken from that
 * type, and a property set of parameters. loadActionsFromXML reads an XML file into a map that
 * groups actions by the moment named in each group's TYPE attribute. For change-value actions,
 * create also collects the dependent field names from one parameter. The rule checks test the code
 * and then compare a run-at parameter.
 */
package wfr.com;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.a;

public class WFRAction implements Serializable
{

    protected String moment;

    protected ActionType type = ActionType.UNKNOW;

	private static final long serialVersionUID = -7563937872655087659L;

	protected WebrunProperties parameters;

    protected ArrayList<String> fields;

    protected int code;

    /**
     * code is copied from the type. fields is always a new list, and it stays empty unless the
     * type is CHANGE_VALUE.
     */
    protected void create(ActionType type, String moment, WebrunProperties parameters) throws Exception
    {
        this.type = type;

        code = type.getCode();

        this.moment = moment;

        this.parameters = parameters;

        fields = new ArrayList<String>();

        if(this.type == ActionType.CHANGE_VALUE)
        {
            final String p = getParam(a.a(""));

            
            // StringTokenizer skips empty lines, so each remaining line holds one field entry.
            final StringTokenizer stParam = new StringTokenizer(p, "\n");

            String field;

            while (stParam.hasMoreTokens())
            {
                field = stParam.nextToken();

                // Keeps only the text before the separator as the field name.
                field = field.substring(0, field.indexOf(""));

                fields.add(field);
            }

            fields.trimToSize();
        }
        
    }

    public boolean isRule()
    {
        return code == 12;
    }

    public ActionType getType()
    {
        return type;
    }

    public WebrunProperties getParameters()
    {
        return parameters;
    }

    public String getParam(String key)
    {
        return parameters.getString(key);
    }

    public List<String> getDependentFields()
    {
        return fields;
    }

    public String getMoment()
    {
        return moment;
    }

    /**
     * Needs a rule code and a run-at parameter that is present and matches; a missing parameter
     * gives false. isClientRule works the same way with a different expected value.
     */
    public boolean isServerRule()
    {
        final String runAt = getParam(a.a(""));

        return isRule() && runAt != null && runAt.equals(a.a(""));
    }

    public int getCode()
    {
        return code;
    }

    public boolean isClientRule()
    {
        final String runAt = getParam(a.a(""));

        return isRule() && runAt != null && runAt.equals("");
    }

    /**
     * Leaves type UNKNOW with parameters and fields null, so getParam throws NullPointerException
     * until create is called.
     */
    public WFRAction() throws Exception
    {
        super();
    }

    /**
     * A missing file gives an empty map. Each matching child of the root becomes one entry keyed
     * by its TYPE attribute, and its ACTION children become actions in document order. A repeated
     * moment replaces the earlier list, because HashMap.put overwrites.
     */
    public static Map<String, List<WFRAction>> loadActionsFromXML(File actionsFile) throws Exception
	{
    	final Map<String, List<WFRAction>> actions = new HashMap<String, List<WFRAction>>();
    	
    	if (actionsFile.exists())
    	{
    		Document doc = null;
    		SAXBuilder builder = new SAXBuilder();
    		// do not resolve external entities
    		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		doc = builder.build(actionsFile);
    		   	
    		List els = doc.getRootElement().getChildren(a.a(""));
    		Iterator it1 = els.iterator();
    		while (it1.hasNext())
    		{
    			Element e = (Element) it1.next();
    	
    			String moment = e.getAttributeValue("TYPE");
    			
    			List children = e.getChildren("ACTION");

    			ArrayList<WFRAction> actionsList = new ArrayList<WFRAction>();
    			
    			Iterator it2 = children.iterator();

    			while (it2.hasNext())
    			{
    				Element actionElement = (Element) it2.next();
    				
    				final ActionType type = ActionType.getByDescription(actionElement.getAttributeValue("TYPE")); 
    				
    				final WebrunProperties props = new WebrunProperties();
    				props.load(actionElement.getChild(a.a("")));
    				
    				final WFRAction action = new WFRAction(type, moment, props);
    				
    				actionsList.add(action);
    				
    			}
    		
    			actionsList.trimToSize();
    			
    			actions.put(moment, actionsList);
    		
    		}
    			
    	}

    	return actions;
	}

	/**
	 * Delegates to create, so subclasses that use the no-argument constructor can fill the same
	 * fields.
	 */
	public WFRAction(ActionType type, String moment, WebrunProperties parameters) throws Exception
    {
        create(type, moment, parameters);
    }
}
