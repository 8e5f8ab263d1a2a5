/*
 * Generates code for one component of a form as a child generator owned by a FormCodeGenerator.
 * The constructor turns the component name into a class name and creates the generator in the form
 * generator's package. generate then fills template fields with component, form and system data
 * and emits actions and properties. A value in the inherited properties selects one of two output
 * modes: one writes properties and actions as separate output, the other embeds them as literal
 * text. Files and classes produced here are handed up to the form generator rather than kept
 * locally.
 */
package wfr.code;

import java.util.List;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;

public class ComponentCodeGenerator extends CodeGenerator 
{
    private WFRForm form;
    private WFRComponent com;
    private WFRSystem sys;
    private FormCodeGenerator formCodeGenerator;
    private String name;
    
    private void generateComponentProperties() throws Exception
    {
        // Metadata is loaded from the template before either branch, so both property generators
        // see it.
        com.getComponentProperties().getMetadata().load(template_path+a.a(""));
        if ("".equalsIgnoreCase(properties.getString(a.a(""))))
        {        
            setLiteralField(a.a(""),generateWebrunXMLProperties(com.getComponentProperties(),a.a(""),"    ",true));
            // Saved beside the generated source, with a second copy under the class path only when
            // compileFile is set.
            com.getComponentProperties().save(src_path+getClassName()+a.a(""));
            if (compileFile)
            {
                com.getComponentProperties().save(class_path+getClassName()+a.a(""));
            }
        }
        else
        {
            setLiteralField(a.a(""),generateWebrunProperties(com.getComponentProperties(),a.a(""),"    ",true));        
        }
    }
    
    /**
     * FormCodeGenerator calls this together with generateXMLComponentProperties in place of start,
     * so only actions and properties are produced.
     */
    public void generateXMLActions() throws Exception
    {
        generateActions(com.getAllActions());        
    }
    
    public void generateXMLComponentProperties() throws Exception
    {
        com.getComponentProperties().getMetadata().load(template_path+a.a(""));        
        com.getComponentProperties().save(src_path+getClassName()+a.a(""));
        if (compileFile)
        {
            com.getComponentProperties().save(class_path+getClassName()+a.a(""));
        }
    }
    
   
    
    @Override
    public void addFile(String name,String data) 
    {
        // Delegates so that output files gather in the form generator, which passes them on to the
        // system generator.
        formCodeGenerator.addFile(name, data);
    }

    @Override
    protected void finalize() throws Exception
    {
        
    }
    
    public void generate() throws Exception
    {        
        setField(a.a(""),com.getCode());
        setLiteralField("",com.getType()+"");
        setLiteralField(a.a(""), sys.getDescription());
        setLiteralField(a.a(""), form.getDescription());
        setLiteralField(a.a(""), com.getCodeStr());
        // Falls back to the component name when the description is empty.
        setLiteralField(a.a(""), com.getDescription().length()>0?com.getDescription():com.getName());
        generateActions();
        generateComponentProperties();
    }
    
    /**
     * In one mode the actions are generated separately and the field gets text built around
     * className; in the other the generated action text itself goes into the field.
     */
    private void generateActions() throws Exception
    {
        if ("".equalsIgnoreCase(properties.getString(a.a(""))))
        {        
            generateActions(com.getAllActions());
            setLiteralField(a.a(""),a.a("")+className+a.a(""));
        }
        else
        {
            setLiteralField(a.a(""),generateActions(com.getAllActions(),a.a(""),"    ",true));        
        }
    }
    
    public ComponentCodeGenerator(FormCodeGenerator formCodeGenerator,DBConnection db,WFRComponent com) throws WFRException
    {
        this.formCodeGenerator=formCodeGenerator;
        this.cancelCompileOperation=true;
        this.fileTemplate="";
        this.form=com.getForm();
        this.sys=form.getSystem();
        this.com=com;
        // The name must be non-empty, since substring(0,1) below needs at least one character.
        name=RulesFunctions.translateAcentos(com.getName());
        name=name.substring(0,1).toUpperCase()+name.substring(1);
        // Places the class in the form generator's package under the capitalized name.
        this.create(db,formCodeGenerator.getPackageName(),name);
    }
    
    @Override
    public void addFiles(List<ClassCode> classes)
    {
        // Forwards classes up the same chain as addFile.
        formCodeGenerator.addFiles(classes);
    }
    
    public WFRComponent getComponent()
    {
        return com;
    }
}
