/*
 * Generates code for one form and drives generation of its components. It sits between a
 * SystemCodeGenerator above it and one ComponentCodeGenerator per component below it. The
 * constructor derives the class name and a sub-package of the system's package from the form
 * description. generate then fills template fields and produces properties, components and actions
 * in that order. Output files and classes are passed up to the system generator, not stored here.
 * A mode read from the inherited properties decides whether each component generator is fully
 * started or only writes its actions and properties, and the text collected for the components
 * changes with it.
 */
package wfr.code;

import java.util.Iterator;
import java.util.List;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.WFRException;

public class FormCodeGenerator extends CodeGenerator
{
    private String name;
    private WFRSystem sys;
    private WFRForm form;
    private ComponentCodeGenerator systemComponentGenerator;
    private SystemCodeGenerator systemCodeGenerator;
    
    @Override
    public void addFiles(List<ClassCode> classes)
    {
        // Forwards to the system generator, which gathers classes from every form and component.
        systemCodeGenerator.addFiles(classes);
    }

    public void generate() throws Exception
    {
        setField(a.a(""),form.getCode()); 
        // Records the owning system generator's full class name in a template field.
        setLiteralField(a.a(""),systemCodeGenerator.getFullClassName()); 
        setLiteralField(a.a(""), sys.getDescription());
        setLiteralField(a.a(""), form.getDescription());        
        generateProperties(); 
        // systemComponentGenerator is set during this call, so it is only available after generate
        // has run.
        generateComponents();
        generateActions();
    }
    
    @Override
    public void addFile(String name,String data)
    {
        systemCodeGenerator.addFile(name, data);
    }
    
    private void generateActions() throws Exception
    {
        if ("".equalsIgnoreCase(properties.getString(a.a(""))))
        {        
            generateActions(form.getAllActions());
            setLiteralField(a.a(""),a.a("")+className+a.a(""));
        }
        else
        {
            setLiteralField(a.a(""),generateActions(form.getAllActions(),a.a(""),"    ",false));        
        }
    }

    protected void finalize() throws Exception
    {
        
    }
    
    /**
     * Returns null until generate has run or when no component has type 'S'; if several components
     * have that type, the last one iterated wins.
     */
    public ComponentCodeGenerator getSystemComponentGenerator()
    {
        return systemComponentGenerator;
    }
    
    public FormCodeGenerator(SystemCodeGenerator systemCodeGenerator,DBConnection db,WFRForm form) throws WFRException
    {
        this.systemCodeGenerator=systemCodeGenerator;
        this.cancelCompileOperation=true;
        this.fileTemplate="";
        this.form=form;
        this.sys=form.getSystem();
        this.name=createName(form.getDescription())+a.a("");
        // The package suffix is the same name that createName gives the class, lower-cased and
        // appended to the system's package.
        this.create(db,systemCodeGenerator.getPackageName()+a.a("")+createName(form.getDescription()).toLowerCase(),name);
    }
    
    // generates every component except type 'Z' and collects their entries
    private void generateComponents() throws Exception
    {
        // Gathers one text block per generated component, all written into a single template field
        // at the end.
        StringBuffer buf=new StringBuffer();
        // The map's iteration order sets the order of the collected entries.
        Iterator it=form.getComponents().values().iterator();
        while (it.hasNext())
        {
            WFRComponent com=(WFRComponent)it.next();
            if (com.getType()=='Z')
            {
                continue;
            }
            ComponentCodeGenerator generator=new ComponentCodeGenerator(this,db,com);
            if (a.a("").equalsIgnoreCase(properties.getString(a.a(""))))
            {
                // In this mode the child runs its full start with this generator's compile, report
                // and rule flags.
                generator.start(compileFile,generateReports,generateAllRules);
                buf.append(a.a("")+(com.getDescription().length()>0?com.getDescription():com.getName())+a.a(""));
                buf.append(a.a("")+generator.getClassName()+a.a(""));                
            }
            else
            {
                // compileFile is passed on first because it decides whether the component's
                // property file is also saved under the class path.
                generator.setCompileFile(compileFile);
                generator.generateXMLActions();
                generator.generateXMLComponentProperties();
                buf.append(a.a("")+(com.getDescription().length()>0?com.getDescription():com.getName())+a.a(""));
                buf.append(a.a("")+com.getCode()+a.a("")+com.getType()+a.a(""));
                buf.append(a.a(""));
                buf.append(a.a("")+generator.getClassName()+a.a(""));                
                buf.append(a.a(""));
                buf.append(a.a(""));
                buf.append(a.a(""));                                
                buf.append(a.a("")+generator.getClassName()+a.a(""));
                buf.append(a.a(""));
                buf.append(a.a(""));
                buf.append(a.a(""));
            }                        
            // Kept in either mode; a later type 'S' component replaces an earlier one.
            if (com.getType()=='S')
            {
                systemComponentGenerator=generator;
            }
        }
        setLiteralField(a.a(""),buf.toString());
    }
    
    private void generateProperties() throws Exception
    {
        // Loaded before the branch so both property generators use the template metadata.
        form.getFormProperties().getMetadata().load(template_path+a.a(""));
        if ("".equalsIgnoreCase(properties.getString(a.a(""))))
        {        
            setLiteralField(a.a(""),generateWebrunXMLProperties(form.getFormProperties(),a.a(""),"    ",true));
            // Saved beside the source under className, and under the class path only when
            // compiling.
            form.getFormProperties().save(src_path+className+a.a(""));
            if (compileFile)
            {
                form.getFormProperties().save(class_path+className+a.a(""));
            }
        }
        else
        {
            setLiteralField(a.a(""),generateWebrunProperties(form.getFormProperties(),a.a(""),"    ",true));        
        }
    }
}
