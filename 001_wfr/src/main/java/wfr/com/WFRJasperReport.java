/*
 * Builds and runs reports from a JasperReports XML design. create() pulls a file name out of the
 * stored definition text, loads and compiles that design, then builds a database form with one
 * entry component for each user-prompted parameter, stacked down the page. run() reads parameter
 * values from the dataModel string and converts each one to the Java class the report parameter
 * declares. It then fills the report over the JDBC connection of the supplied WFRData and exports
 * it, in the format chosen by command, into the generated-reports directory. It returns the random
 * base name used for the output files, and depends on the compiled report that create() stores.
 */
package wfr.com;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRGraphics2DExporter;
import net.sf.jasperreports.engine.export.JRGraphics2DExporterParameter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRTextExporter;
import net.sf.jasperreports.engine.export.JRTextExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import unnamed.a;

import wfr.exceptions.WFRException;
import wfr.rules.Variant;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.WFRConfig;

public class WFRJasperReport extends WFRReport {
	
	/**
	 * Compiled report, set by create() and read by run() and createComponents() for its parameter
	 * list; it stays null until create() succeeds.
	 */
	private JasperReport report;

	public WFRJasperReport(WFRSystem sys, StringBuffer f)
			throws  WFRException {
		super(sys, f);
	}
	
	

    /**
     * The returned GUID is the base of every output name: the file is base + suffix + command, so
     * the command string is also the file extension.
     */
    @Override
    public String run(final WFRData data, final String dataModel, String title, String subTitle, String command, String author, String comments, boolean nologo)
        throws Exception
    {
        String fileName = (new RandomGUID()).toString();
        JasperPrint jasperPrint = null;
        // A null dataModel, or one of at most 7 characters, means a fill with no prompted values;
        // otherwise the first 7 characters are skipped as a prefix and the rest is parsed into a
        // name-to-value map.
        if(dataModel != null && dataModel.length() > 7)
        {
        	JRParameter parameters[] = report.getParameters();
        	// pega os valores dos parâmetros pelo nome
        	Map<String, String> paramMap = Functions.stringToMap(dataModel.substring(7), a.a(""), "");
        	
        	Map<String, Object> fillParams = new HashMap<String, Object>();

        	for (int i = 0; i < parameters.length; i++)
        	{
        		JRParameter p = parameters[i];
        		// parâmetro de uso do jasper
            	if (p.isForPrompting() && !p.isSystemDefined())
            	{
            		// One specially named parameter receives the reports directory instead of a
            		// user value.
            		if (a.a("").equals(p.getName()))
            			fillParams.put(p.getName(), getReportsDir());
            		else
            		{
            			String val = paramMap.get(p.getName());
            			// The look-ahead reads parameters[i+1], so it runs only when a next
            			// parameter exists; the last parameter is never split.
            			if (val != null && i < parameters.length -1)
            			{
            				// se o próximo parâmetro tiver o mesmo nome com sufixo,
            				// divide o valor original entre os dois parâmetros
            				String nomeDiplengT = p.getName().replace(a.a(""), "");
            				// When the next parameter is this name plus a suffix, the value
            				// carries two parts: "x<sep>y" leaves "x" here and stores "y" in
            				// paramMap under the next name, so the loop picks it up at i+1.
            				if (parameters[i+1].getName().equals(p.getName() + a.a("")))
            				{
            					String ivals[] = val.split(a.a(""));
            					if (ivals.length >= 1)
            						val = ivals[0];
            					if (ivals.length >= 2)
            						paramMap.put(p.getName() + a.a(""), ivals[1]);
            				}
            				// Same split, but the pairing name is built from nomeDiplengT, the
            				// current name with one substring removed; if both checks match, this
            				// one splits the value already cut by the first.
            				if (parameters[i+1].getName().equals(nomeDiplengT + a.a("")))
            				{
            					String ivals[] = val.split(a.a(""));
            					if (ivals.length >= 1)
            						val = ivals[0];
            					if (ivals.length >= 2)
            						paramMap.put(nomeDiplengT + a.a(""), ivals[1]);
            				}
            			}
            			if (val == null)
            				fillParams.put(p.getName(), null);
            			else
            			{
            				// coloca o valor do parâmetro com o valor no tipo correspondente para o jasper
            				Variant v = new Variant(val);
            				// Order matters: Timestamp and Time extend java.util.Date, so they are
            				// tested before Date, and Long, Integer and Float come before the
            				// general Number case, which hands a Double to any other numeric
            				// class.
            				if (Timestamp.class.isAssignableFrom(p.getValueClass()))
            					fillParams.put(p.getName(), new Timestamp(v.getDate().getTime()));
            				else if (Time.class.isAssignableFrom(p.getValueClass()))
            					fillParams.put(p.getName(), new Time(v.getDate().getTime()));
            				else if (Date.class.isAssignableFrom(p.getValueClass()))
            					fillParams.put(p.getName(), v.getDate());
            				else if (BigDecimal.class.isAssignableFrom(p.getValueClass()))
            					fillParams.put(p.getName(), new BigDecimal(v.getDouble()));
            				else if (Long.class.isAssignableFrom(p.getValueClass()))
            					fillParams.put(p.getName(), v.getLong());
            				else if (Integer.class.isAssignableFrom(p.getValueClass()))
            					fillParams.put(p.getName(), v.getLong().intValue());
            				else if (Float.class.isAssignableFrom(p.getValueClass()))
            					fillParams.put(p.getName(), v.getDouble().floatValue());
            				else if (Number.class.isAssignableFrom(p.getValueClass()))
            					fillParams.put(p.getName(), v.getDouble());
            				else if (Boolean.class.isAssignableFrom(p.getValueClass()))
            					fillParams.put(p.getName(), v.getBoolean());
            				else if (String.class.isAssignableFrom(p.getValueClass()))
            					fillParams.put(p.getName(), v.getString());
            				else
            					fillParams.put(p.getName(), v.getString());
            			}
            		}
            	}
        	}
    		// The report's own query runs on the connection taken from data, which is why
    		// needsConnection() returns true.
    		jasperPrint = JasperFillManager.fillReport(report, fillParams, data.connection().getConnection());
        }        
        else
        {
            Map<String, Object> fillParams = null;
            jasperPrint = JasperFillManager.fillReport(report, fillParams, data.connection().getConnection());
        }
        JRExporter exporter = null;
        // An unmatched command falls through to the PDF exporter at the end of the chain.
        if(command.equals(a.a("")))
        {
            exporter = new JRHtmlExporter();
        } 
        else
        if(command.equals(a.a("")))
        {
            exporter = new JRRtfExporter();
        } 
        else
        if(command.equals(a.a("")))
        {
            exporter = new JRTextExporter();
            // The text exporter maps the page onto a grid of 8x8 pixel cells, so a page 595 pixels
            // wide gives 595 / 8 = 74 text columns.
            exporter.setParameter(JRTextExporterParameter.CHARACTER_WIDTH, new Integer(8));
            exporter.setParameter(JRTextExporterParameter.CHARACTER_HEIGHT, new Integer(8));
        } 
        else
        if(command.equals(a.a("")))
        {
            exporter = new JRXlsExporter();
        } 
        else
        if(command.equals(a.a("")))
        {
            // One RGB buffer the size of a page is reused: each exportReport() draws the page set
            // by PAGE_INDEX into it, and it is written to disk before the next page draws over it.
            BufferedImage imgBuffer = new BufferedImage(jasperPrint.getPageWidth(), jasperPrint.getPageHeight(), BufferedImage.TYPE_INT_RGB);
            DecimalFormat df = new DecimalFormat();
            // Page indexes are zero-padded to exactly six digits with no grouping, so page 12
            // becomes "000012" and the image files sort in page order.
            df.setMinimumIntegerDigits(6);
            df.setMaximumIntegerDigits(6);
            df.setGroupingUsed(false);
            exporter = new JRGraphics2DExporter();
            exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
            exporter.setParameter(JRGraphics2DExporterParameter.GRAPHICS_2D, imgBuffer.createGraphics());
            for(int i = 0; i < jasperPrint.getPages().size(); i++)
            {
                String imgName = fileName + a.a("") + df.format(i) + a.a("") + command;
                exporter.setParameter(JRGraphics2DExporterParameter.PAGE_INDEX, new Integer(i));
                exporter.exportReport();
                ImageIO.write(imgBuffer, a.a(""), new File(WFRConfig.reportsGeneratedDir() + imgName));
            }

        } 
        else
        {
            exporter = new JRPdfExporter();
        }
        // For one command no shared export happens here; every other command sets the print and
        // the output path and exports once.
        if(command.equals(a.a("")))
        	{
        	}
        else
        {
            String reportName = fileName + a.a("") + command;
            exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
            exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, WFRConfig.reportsGeneratedDir() + reportName);
            exporter.exportReport();
        }
        return fileName;
    }

	@Override
	protected void create() throws  WFRException {
		// The name starts 8 characters after the first marker and ends at the next marker; if that
		// closing marker is missing, substring throws StringIndexOutOfBoundsException.
		String fileName = allFile.substring(allFile.indexOf(a.a("")) + 8);
		fileName = fileName.substring(0, fileName.indexOf(a.a("")));

		try
		{
			File file = new File(WFRConfig.reportsDir() + a.a("") + fileName);
			JasperDesign d = JRXmlLoader.load(file);
			// Each create() compiles the design in memory; load or compile errors come back
			// wrapped in WFRException.
			report = JasperCompileManager.compileReport(d);
		}
		catch (JRException e){
				throw new  WFRException(e);
		}

		// Must follow compilation, because the form is built from report.getParameters().
		createComponents();

		// The definition text is needed only while the report is being created.
		allFile = null;
		
	}
	@Override
	public boolean needsConnection() {
		return true;
	}

	private void createComponents() throws  WFRException {
		try {
			// The form is keyed by this object's hashCode and registered with the system before
			// any component is added to it.
			form = new WFRDBForm(getSystem(), hashCode());
		}
		catch (Exception e) {
			throw new  WFRException(e);
		}
		form.setDescription(getName());

		getSystem().addForm(form);

		// Rows are 65 apart starting at 25, so prompted parameters sit at y = 25, 90, 155 and so
		// on.
		int startY = 25;

		JRParameter parameters[] = report.getParameters();
		for (int i = 0; i < parameters.length; i++) 
		{
			JRParameter p = parameters[i];
			
			// ignora os parâmetros de uso interno do jasper
			if (p.isSystemDefined() || (!p.isForPrompting()))
				continue;
			
			// Each field is typed as text; conversion to the parameter's declared class happens
			// later, in run().
			int type = Types.VARCHAR;
			
			Map<ComponentProperty, String> componentProperties = new HashMap<ComponentProperty, String>();

			// The parameter name is used as both field and criteria; run() looks values up under
			// that same name.
			componentProperties.put(ComponentProperty.CAMPO, p.getName());
			componentProperties.put(ComponentProperty.CRITERIA, p.getName());
			componentProperties.put(ComponentProperty.NOME, a.a("") + i + 1);
			componentProperties.put(ComponentProperty.DESCRICAO, p.getDescription());
			componentProperties.put(ComponentProperty.POSICAO_Y, String.valueOf(startY));
			componentProperties.put(ComponentProperty.POSICAO_X, a.a(""));
			componentProperties.put(ComponentProperty.ALTURA, a.a(""));
			if (type == Types.INTEGER || type == Types.DOUBLE || type == Types.DATE)
				componentProperties.put(ComponentProperty.TAMANHO, a.a(""));
			else
				componentProperties.put(ComponentProperty.TAMANHO, a.a(""));
			char tipoComponente = 'E';

			WFRComponent component = null;
			try {
				component = new WFRComponent(form, componentProperties, tipoComponente);
			}
			catch (Exception e) {
				throw new  WFRException(e);
			}

			
			// The field has no table or column, only a data type, since it feeds a report
			// parameter rather than a table column.
			WFRField f = new WFRField(getSystem(), null, null, null, null, new WFRDataType(type, getSystem()));
			
			component.setDataFields(new WFRField[] { f });
			// Every prompted parameter must be filled in.
			component.setRequired(true);
			component.findParameters();
			
			components.add(component);
			form.addComponent(component, "");
			startY += 65;
		}

		// Called only after all components are in place, so dependences are checked across the
		// complete form.
		form.processForm();
		form.checkDependences();			
	}

	@Override
	public boolean hasLocalReport() {
		return false;
	}
}
