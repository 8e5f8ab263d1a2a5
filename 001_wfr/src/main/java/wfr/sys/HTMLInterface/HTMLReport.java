/*
 * Builds report output for a web request and writes all markup to the shared PrintWriter out. The
 * constructor checks the user's report permission. openReport gathers filter and order text from
 * request parameters and passes them to createReport. createReport then takes one of three paths:
 * it hands the job to a remote client through a generated URL, runs the report in-process, or asks
 * a configured report server over HTTP and stores the reply. design renders the report's parameter
 * form, turning fields whose values are already known into hidden filters and moving the remaining
 * fields up to close the gaps.
 */
package wfr.sys.HTMLInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.ReportSubconnectionData;
import wfr.com.ReportSubconnectionFactory;
import wfr.com.ReportSubconnectionMemoryData;
import wfr.com.WFRAccessPermission;
import wfr.com.WFRComponent;
import wfr.com.WFREFile;
import wfr.com.WFRReport;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRReportException;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRLoader;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.RandomGUID;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class HTMLReport
{
    /**
     * Report whose components, files, settings and permissions drive every method; set once in the
     * constructor.
     */
    private WFRReport report;
    /**
     * Chunk size in bytes that unzip uses for both its read array and its BufferedOutputStream.
     */
    final int BUFFER = 2048;
    private static Logger logger = Logger.getLogger(HTMLReport.class);
    /**
     * Destination of every generated line; several methods skip the outer page lines when this
     * writer is an InnerPrintWriter.
     */
    private PrintWriter out;
    /**
     * Supplies user, system, skin, resources and permissions; the constructor accepts null, but
     * openReport, design, getFile's fallback and every error-logging path dereference it.
     */
    private HTMLInterface htmli;
    /**
     * Created by design(ResultSet, request) before designTop runs; designTop reads it, so it must
     * not be called before design has set this field.
     */
    private HTMLForm htmlForm;
    /**
     * Optional data context: supplies the session ID in openReport and the data file in getFile,
     * and is the second choice for the data passed to report generation.
     */
    private WFRData data;

    /**
     * Downloads the body at address into fileName in 10240-byte chunks and returns the start of
     * the body as text, so the caller can inspect the reply while the full content stays on disk.
     * Text is appended a whole chunk at a time while the collected length is below 1000. For
     * example, chunks of 600 and 800 bytes give 1400 characters, and a third chunk would then be
     * skipped. On any exception the result is the exception message with fixed text in front of
     * it, and the error is logged.
     */
    private String getServer(String address, String fileName)
    {
        String result = "";
        try
        {
            // Newlines and one other fixed sequence are removed before the URL is parsed, because
            // the address is built from encoded pieces that may carry line breaks.
            URL url = new URL(address.replace("\n", "").replace(a.a(""), ""));
            InputStream is = url.openStream();
            FileOutputStream fos = new FileOutputStream(fileName);
            byte buff[] = new byte[10240];
            int tam = -1;
            while ((tam = is.read(buff)) >= 0)
            {
                fos.write(buff, 0, tam);
                if (result.length() < 1000)
                {
                    result += new String(buff, 0, tam);
                }
            }
            is.close();
            fos.close();
        } catch (Exception e)
        {
            result = a.a("") + e.getMessage();
            logger.error(htmli.getUser(), htmli.getSystem().getCode(), a.a(""), e);
        }
        return result;
    }

    /**
     * Reads the whole body at address as a string in 32-byte chunks, using the platform default
     * charset. Any failure is logged and yields an empty result, which createReport reports as a
     * server that may not be active.
     */
    private String getServer(String address)
    {
        String result = "";
        try
        {
            URL url = new URL(address);
            InputStream is = url.openStream();
            byte buff[] = new byte[32];
            int tam = is.read(buff);
            while (tam >= 0)
            {
                result += new String(buff, 0, tam);
                tam = is.read(buff);
            }
            is.close();
        } catch (Exception e)
        {
            result = "";
            logger.error(htmli.getUser(), htmli.getSystem().getCode(), a.a(""), e);
        }
        return result;
    }

    /**
     * Accepts the order parameter only when it contains nothing but Unicode word characters,
     * whitespace, dots and commas. For example, "name, date" passes, while "name;x" fails because
     * of the semicolon and is replaced by an empty order. A non-empty order is wrapped in fixed
     * text. The remote branch of createReport drops the first five characters of this value, so
     * the wrapping and that offset must stay in step.
     */
    private String getOrder(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String order = request.getParameter(a.a(""));
        if (order == null || !order.matches("(?U)[\\w\\s.,]*"))
        {
            order = "";
        }
        if (order.length() > 0)
        {
            order = a.a("") + order + "";
        }
        return order;
    }

    /**
     * With an interface present, the report is refused unless the access user's permission for
     * this report ID is visible, enabled and not read-only. With htmli null no check is made.
     */
    public HTMLReport(HTMLInterface htmli, WFRData data, WFRReport report, PrintWriter out) throws Exception
    {
        this.htmli = htmli;
        this.data = data;
        this.out = out;
        this.report = report;
        if (htmli != null)
        {
            WFRAccessPermission ap = htmli.getSystem().getAccess().getReportPermission(htmli.getAcessUser(), report.getID());
            if (!ap.getVisible() || !ap.getEnabled() || ap.getReadOnly())
            {
                throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
            }
        }
    }

    /**
     * Picks the filter source first. When a stored-message key parameter is present and non-empty,
     * the message stored under that key in WFRLoader.errorMessagesManager is run through
     * parseParams. Otherwise getParams builds the filter from the form fields. The session ID is
     * taken from data only when data is set.
     */
    public void openReport(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
            String filter;
            if ((request.getParameter(a.a("")) != null) && (request.getParameter(a.a("")).length() > 0))
            {
                filter = parseParams(WFRLoader.errorMessagesManager.get(request.getParameter(a.a(""))));
            } else
            {
                filter = getParams(request, response);
            }
            String order = getOrder(request, response);
            String format = request.getParameter(a.a(""));
            String sessionid = "";
            if (data != null)
            {
                sessionid = data.connection().getSessionID();
            }
            // Each flag is true only when its parameter exists and equals the compared value, so a
            // missing parameter gives false.
            boolean print = (request.getParameter(a.a("")) != null) && (request.getParameter(a.a("")).equals(""));
            boolean remote = (request.getParameter(a.a("")) != null) && (request.getParameter(a.a("")).equals(a.a("")));
            String host = Functions.getURL(request);
            boolean replace = Functions.stringToBoolean(request.getParameter(a.a("")));
            // Both branches set a cookie whose maximum age is Integer.MAX_VALUE seconds; only the
            // cookie's name depends on the remote flag.
            if (remote)
            {
                Cookie c = new Cookie(a.a(""), "");
                c.setMaxAge(Integer.MAX_VALUE);
                response.addCookie(c);
            } else
            {
                Cookie c = new Cookie(a.a(""), "");
                c.setMaxAge(Integer.MAX_VALUE);
                response.addCookie(c);
            }
            createReport(
                    filter,
                    order,
                    format,
                    sessionid,
                    htmli.getUser(),
                    htmli.getSystem().getCode(),
                    remote,
                    print,
                    host,
                    replace,
                    request);
        } catch (WFRReportException wfrre)
        {
            // Markup is written before the exception is rethrown, so the page gets an error block
            // in addition to the exception the caller receives.
            out.println("");
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println("");
            throw wfrre;
        } catch (Exception e)
        {
            // Any other failure is wrapped in WFRReportException, so callers only have to handle
            // one exception type from this method.
            out.println("");
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println("");
            throw new WFRReportException(e);
        }
    }

    /**
     * Walks the report components in list order and builds one filter string. Each component that
     * passes the REPORT_IGNORE test is first checked through a per-component flag parameter. Its
     * value then comes from a parameter named after the component code, or, failing that, from the
     * parameter named by its first field. An empty value on a required component throws
     * ERROR_REQUIRED_FIELD. Each non-empty value is formatted, SQL-escaped and joined to the
     * earlier criteria, and the result is wrapped in fixed text.
     */
    private String getParams(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String filter = "";
        List comps = report.components();
        for (int x = 0; x < comps.size(); x++)
        {
            WFRComponent c = (WFRComponent) comps.get(x);
            if (c.getProperty(ComponentProperty.REPORT_IGNORE).compareTo("") != 0)
            {
                String campo = request.getParameter(a.a("") + c.getCode() + a.a(""));
                if (campo == null)
                {
                    campo = "";
                }
                if (campo.compareToIgnoreCase("") != 0)
                {
                    campo = null;
                    if (request.getParameter(a.a("") + c.getCode()) != null)
                    {
                        campo = request.getParameter(a.a("") + c.getCode());
                    } else
                    {
                        // Only the first entry of getFields() is used as the fallback parameter
                        // name; this needs at least one field on the component.
                        campo = request.getParameter(c.getFields()[0]);
                    }
                    if (campo == null)
                    {
                        campo = "";
                    }
                    if (c.isRequired() && campo.length() == 0)
                    {
                        throw new WFRReportException(ExceptionMessage.ERROR_REQUIRED_FIELD, new Object[] {c.getDescription()});
                    } else if (campo.length() > 0)
                    {

                        // format converts locale numbers and dates into a fixed form first, and
                        // stringToSQL then escapes the converted text.
                        campo = Functions.stringToSQL(format(campo, c));

                        // A separator goes in only when a criterion already exists, so the first
                        // criterion has none in front of it.
                        if (filter.length() != 0)
                        {
                            filter += a.a("");
                        }

                        // With GROUP_WITH set, the named partner component is looked up on the
                        // report form, and its value is read in the same two-step way as the main
                        // value. The partner's value is formatted with this component's data type,
                        // not the partner's.
                        if (c.getProperty(ComponentProperty.GROUP_WITH).length() > 0)
                        {
                            WFRComponent c2 = report.getForm().getComponentByName(c.getProperty(ComponentProperty.GROUP_WITH));
                            String campo2 = request.getParameter(a.a("") + c2.getCode() + a.a(""));
                            if (campo2 == null)
                            {
                                campo2 = "";
                            }
                            if (campo2.compareToIgnoreCase("") != 0)
                            {
                                campo2 = null;
                                if (request.getParameter(a.a("") + c2.getCode()) != null)
                                {
                                    campo2 = request.getParameter(a.a("") + c2.getCode());
                                } else
                                {
                                    campo2 = request.getParameter(c2.getFields()[0]);
                                }
                                if ((campo2 != null) && (campo2.length() > 0))
                                {
                                    campo2 = Functions.stringToSQL(format(campo2, c));
                                    campo += a.a("") + campo2;
                                } else
                                {
                                    // With no partner value, the component's own value is placed
                                    // on both sides of the joining text, so both ends of the pair
                                    // are equal.
                                    campo = campo + a.a("") + campo;
                                }
                            } else
                            {
                                campo = campo + a.a("") + campo;
                            }
                        }

                        if (campo.length() > 0)
                        {
                            campo = campo.trim();
                            // Each value adds three clauses: one on the CAMPO property and two on
                            // the GENERATED_CRITERIA property, which differ in the operator text
                            // between name and value.
                            filter += c.getProperty(ComponentProperty.CAMPO) + "" + campo;
                            filter += a.a("") + c.getProperty(ComponentProperty.GENERATED_CRITERIA) + "" + campo;
                            filter += a.a("") + c.getProperty(ComponentProperty.GENERATED_CRITERIA) + a.a("") + campo;
                        }

                    }
                } else if (c.isRequired())
                {
                    throw new WFRReportException(ExceptionMessage.ERROR_REQUIRED_FIELD, new Object[] {c.getDescription()});
                }
            }
        }
        // The filter is wrapped only when at least one criterion exists; otherwise it stays empty.
        // The remote branch of createReport drops the first seven characters of the wrapped
        // filter.
        if (filter.length() > 0)
        {
            filter = a.a("") + filter + "";
        }
        return filter;
    }

    /**
     * Writes the closing lines that match what designTop opened; design calls it last.
     */
    private void designDown()
    {
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
    }

    /**
     * Passes a null ResultSet, so every element is shown as a field unless the session holds a
     * value for it.
     */
    public void design(HttpServletRequest request) throws Exception
    {
        design(null, request);
    }

    /**
     * Convenience overload for callers without a servlet request; it passes null as the request to
     * the full overload.
     */
    public String createReport(
            String filter,
            String order,
            String format,
            String cookie,
            String user,
            String system,
            boolean remote,
            boolean print,
            String host,
            boolean replace) throws Exception
    {
        return createReport(filter, order, format, cookie, user, system, remote, print, host, replace, null);
    }

    /**
     * The data file comes from the data context when one is set, otherwise from the interface's
     * system. With both null this throws NullPointerException.
     */
    private WFREFile getFile()
    {
        if (data != null)
        {
            return data.getFile();
        } else
        {
            return htmli.getSystem().getFile();
        }
    }

    /**
     * Generates the report output and returns the path of the produced file. The page header is
     * written first, unless out is an InnerPrintWriter. Then the format is settled, a random base
     * name is made, the output folder is created and a subconnection object is obtained. After
     * that the remote, in-process or report-server path runs. The subconnection file is always
     * deleted at the end, and the returned path joins the output folder, base name and format.
     */
    public String createReport(
            String filter,
            String order,
            String format,
            String cookie,
            String user,
            String system,
            boolean remote,
            boolean print,
            String host,
            boolean replace,
            HttpServletRequest request) throws Exception
    {
        ReportSubconnectionData sd = null;
        WFRSystem syst = report.getSystem();
        boolean development = false;
        if (htmli != null)
        {
            development = htmli.isDevelopmentMode();
        }

        // File names are appended to this value without a separator, so the configured folder must
        // end with one.
        String reportsDir = WFRConfig.reportsGeneratedDir();

        if (!(out instanceof InnerPrintWriter))
        {
            out.println("");
            out.println(a.a(""));
        }
        out.println(a.a(""));
        out.println(a.a(""));
        if (!(out instanceof InnerPrintWriter))
        {
            out.println(a.a(""));
            out.println("");
        }

        // A null or blank format falls back to a default; outside remote mode one format value is
        // replaced by another.
        if ((format == null) || (format.trim().length() == 0))
        {
            format = a.a("");
        }
        if (!remote && format.equals(a.a("")))
        {
            format = a.a("");
        }

        // Each call gets a fresh GUID as the base file name, so concurrent reports write to
        // different files; the in-process path replaces it with the name that report.run returns.
        String newname = new RandomGUID().toString();
        File dir = new File(reportsDir);
        if (!dir.exists())
        {
            dir.mkdirs();
        }

        // This local variable hides the data field, which is why the field is reached as this.data
        // further down.
        String data = getFile().getFolder() + getFile().getFile();
        data = checkDir(data);
        String urlPrefix = WFRConfig.reportsGeneratedURL();
        if (urlPrefix == null)
        {
            urlPrefix = "";
        }
        String reportPath = report.getFile();
        reportPath = checkDir(reportPath);

        String sessionID = "";
        // The session suffix is added to download links only when the request yields a session ID.
        String sessId = Functions.getSessionID(request);
        if (sessId.length() > 0)
        {
            sessionID = a.a("") + sessId;
        }

        // The interface's data wins, then this object's data; the choice goes both to the
        // subconnection factory and to report.run.
        WFRData data2;
        if (htmli != null)
        {
            data2 = htmli.getData();
        } else if (this.data != null)
        {
            data2 = this.data;
        } else
        {
            data2 = null;
        }
        // sd is obtained before the try, so the finally block always has an object whose
        // subconnection file it can delete.
        sd = ReportSubconnectionFactory.getInstance(syst, data2);
        try
        {
            // Translations are included only when the application's translations file exists on
            // disk.
            boolean traducao = Functions.exists(syst.getApplicationResources().getTranslationsFilePath());
            if (remote)
            {
                // The link defaults to the report's file path. When a compiled RTM template exists
                // under the configuration folder, it is replaced by an encoded download request
                // for that template, carrying a hash of its path and the session suffix.
                String r_downl = report.getFile();
                String rtm = WFRConfig.dir() + File.separatorChar + report.getFilesRTMFolder() + File.separatorChar + report.getFilenameRTM();
                if (Functions.exists(rtm))
                {
                    r_downl = URLEncoder.encode(checkDir(host + a.a("") + HTMLDownload.createRequest(rtm) + a.a("") + Functions.hashCode(rtm) + a.a("") + report.getName() + sessionID), Settings.CHARSET);
                }

                String file = getFile().getFolder() + getFile().getFile();
                String file2 = URLEncoder.encode(checkDir(host + a.a("") + HTMLDownload.createRequest(file) + a.a("") + Functions.hashCode(file) + a.a("") + getFile().getName() + sessionID), Settings.CHARSET);

                // Strips the fixed text that getParams puts in front of the filter. A filter of
                // seven characters or fewer, including the empty one getParams returns when no
                // criteria apply, becomes empty.
                if (filter.length() > 7)
                {
                    filter = filter.substring(7);
                } else
                {
                    filter = "";
                }
                // Strips the text that getOrder puts in front of the order in the same way; five
                // characters or fewer give an empty order.
                if (order.length() > 5)
                {
                    order = order.substring(5);
                } else
                {
                    order = "";
                }

                String translations = "";
                if (traducao)
                {
                    if (development)
                    {
                        translations += a.a("");
                    }
                    translations += a.a("") + syst.getResources().getLocale().toString();
                    translations += a.a("") + URLEncoder.encode(checkDir(syst.getApplicationResources().getTranslationsFilePath()), Settings.CHARSET);
                }

                // The subconnection is executed before the URL is built, and the URL then carries
                // sd.getDownloadURL() as its last parameter.
                sd.execute(request);
                String url =
                        a.a("") + Settings.PAGES_EXTENSION
                        + a.a("") + report.getSystem().getCode()
                        + a.a("") + r_downl
                        + a.a("") + file2
                        + a.a("") + filter
                        + a.a("") + order
                        + a.a("") + cookie
                        + a.a("") + format
                        + a.a("") + report.getExe()
                        + a.a("") + report.getID()
                        + a.a("") + report.getHash()
                        + a.a("") + replace
                        + translations
                        + a.a("") + sd.getDownloadURL();

                // The script include and the surrounding lines are written only for a full page;
                // the line carrying the URL is always written.
                if (!(out instanceof InnerPrintWriter))
                {
                    out.println(a.a("")
                            + JS.getPath(a.a("")) + a.a(""));
                    out.println("");
                    out.println(a.a(""));
                }
                out.println(a.a("") + url + a.a(""));
                if (!(out instanceof InnerPrintWriter))
                {
                    out.println(a.a(""));
                    out.println("");
                }
            } else
            {
                // Starts from the global report-server setting, which a non-empty server
                // configuration specific to this report overrides.
                String reportServer = WFRConfig.config().get(a.a(""), a.a(""));
                String rs2 = WFRConfig.config().get(a.a(""), report.getServerConfiguration());
                if (rs2.length() > 0)
                {
                    reportServer = rs2;
                }
                // The report runs in-process when no server is configured or when the report has a
                // bridge.
                if ((reportServer.length() == 0) || report.hasBridge())
                {
                    // When the advanced property is set, sd is cast to
                    // ReportSubconnectionMemoryData and executed first; the cast needs the factory
                    // to have returned that type.
                    if (Functions.stringToBoolean(syst.getAdvancedProperty(a.a(""))))
                    {
                        ((ReportSubconnectionMemoryData) sd).execute();
                    }
                    // report.run returns the generated file name, which replaces the GUID in the
                    // paths written below and in the return value.
                    newname = report.run(data2, filter, order, cookie, format, user, system, development, sd);
                } else
                {
                    // Builds the report-server request as one URL, appended in a fixed order:
                    // server, template, output path, filter, order, cookie, format, system code,
                    // hash and subconnection download URL.
                    StringBuilder b = new StringBuilder();
                    sd.execute(request);
                    b.append(a.a("")).append(reportServer).append(a.a(""));
                    String rtm = WFRConfig.dir() + File.separatorChar + report.getFilesRTMFolder() + File.separatorChar + report.getFilenameRTM();
                    if (Functions.exists(rtm))
                    {
                        // An existing RTM template is sent as a download link; otherwise the
                        // report path is rewritten by one fixed replacement.
                        reportPath = URLEncoder.encode(checkDir(host + a.a("") + HTMLDownload.createRequest(rtm) + a.a("") + Functions.hashCode(rtm) + a.a("") + report.getName() + sessionID), Settings.CHARSET);
                    } else
                    {
                        reportPath = reportPath.replaceAll(a.a(""), a.a(""));
                    }
                    b.append(a.a("")).append(reportPath);
                    b.append(a.a("")).append(reportsDir).append(newname).append(a.a("")).append(format);
                    // A blank filter or order is sent as a placeholder parameter instead of being
                    // left out.
                    if (filter.trim().length() != 0)
                    {
                        b.append(a.a("")).append(filter);
                    } else
                    {
                        b.append(a.a(""));
                    }
                    if (order.trim().length() != 0)
                    {
                        b.append(a.a("")).append(order);
                    } else
                    {
                        b.append(a.a(""));
                    }
                    b.append(a.a("")).append(cookie);
                    b.append(a.a("")).append(format);
                    b.append(a.a("")).append(report.getSystem().getCode());
                    b.append(a.a("")).append(report.getHash());
                    b.append(a.a("")).append(sd.getDownloadURL());

                    String result = "";
                    if (traducao)
                    {
                        if (development)
                        {
                            b.append(a.a(""));
                        }
                        b.append(a.a("") + syst.getResources().getLocale().toString());
                    }

                    // This configuration value selects how data reaches the server. Either the
                    // translations and data file are sent as links or content and the reply is
                    // saved and unzipped, or the local paths are sent and the reply is read as
                    // text.
                    String dadoslocal = WFRConfig.config().get(a.a(""), a.a(""));
                    if (dadoslocal.equals(""))
                    {
                        if (traducao)
                        {
                            String xmlTranslations = syst.getApplicationResources().getTranslationsFilePath();
                            xmlTranslations = URLEncoder.encode(checkDir(host + a.a("") + HTMLDownload.createRequest(xmlTranslations) + a.a("") + Functions.hashCode(xmlTranslations) + a.a("") + sessionID), Settings.CHARSET);
                            b.append(a.a("")).append(xmlTranslations);
                        }
                        data = getFile().getFolder() + getFile().getFile();
                        if (report.getType() == WFRReport.ReportType.MakerReport)
                        {
                            // Reports of type MakerReport send a download link to the data file;
                            // other types embed the file as Base64, with line breaks and one other
                            // sequence replaced so it fits in a single parameter.
                            data = URLEncoder.encode(checkDir(host + a.a("") + HTMLDownload.createRequest(data) + a.a("") + Functions.hashCode(data) + a.a("") + getFile().getName() + sessionID), Settings.CHARSET);
                            b.append(a.a("")).append(data);
                        } else
                        {
                            b.append(a.a("")).append(this.getFile().getBase64WFRE().replaceAll("\n", "").replaceAll(a.a(""), a.a("")));
                        }
                        b.append(a.a(""));

                        String toget = b.toString();
                        logger.info(user, system, a.a(""), toget);
                        // The reply is saved as newname plus a fixed extension in the output
                        // folder. It is unzipped there only when it is non-empty and does not
                        // start with the error marker.
                        result = getServer(toget, reportsDir + newname + a.a(""));
                        if ((result.length() != 0) && !result.startsWith(a.a("")))
                        {
                            unzip(reportsDir + newname + a.a(""), reportsDir);
                        }

                    } else
                    {
                        if (traducao)
                        {
                            b.append(a.a("")).append(URLEncoder.encode(checkDir(syst.getApplicationResources().getTranslationsFilePath()), Settings.CHARSET));
                        }
                        // Here data is still the local path computed near the start of the method,
                        // since only the other branch reassigns it.
                        b.append(a.a("")).append(data);

                        String toget = b.toString();
                        logger.info(user, system, a.a(""), toget);
                        result = getServer(toget);
                    }
                    // An empty reply means the server could not be reached. A reply starting with
                    // the marker becomes ERROR_REPORT_GENERATOR_FAILED, carrying the reply minus
                    // its first six characters.
                    if (result.length() == 0)
                    {
                        throw new WFRReportException(ExceptionMessage.ERROR_REPORT_SERVER_MAYBE_ACTIVE);
                    } else if (result.startsWith(a.a("")))
                    {
                        throw new WFRReportException(ExceptionMessage.ERROR_REPORT_GENERATOR_FAILED, result.substring(6));
                    }
                }
                // For four formats the page gets a download request for the file under the
                // configuration folder and URL prefix; for other formats it gets the bare base
                // name.
                String newname2 = newname;
                if (format.equals(a.a(""))
                        || format.equals(a.a(""))
                        || format.equals(a.a(""))
                        || format.equals(a.a("")))
                {
                    newname2 = HTMLDownload.createRequest(WFRConfig.dir() + a.a("") + urlPrefix + newname + a.a("") + format);
                }
                if (!(out instanceof InnerPrintWriter))
                {
                    out.println(a.a("")
                            + JS.getPath(a.a("")) + a.a(""));
                    out.println("");
                    out.println(a.a(""));
                }
                // A single script call passes the report ID, page extension, link, URL prefix,
                // full output path, output folder, escaped report name, format and print flag to
                // the page.
                out.println(a.a("") + report.getID().replaceAll(a.a(""), a.a("")) + a.a("") + Settings.PAGES_EXTENSION + a.a("") + newname2 + a.a("") + urlPrefix + a.a("") + reportsDir + newname + a.a("") + format + a.a("") + reportsDir + a.a("") + format + a.a("") + Functions.stringToJs(report.getName()) + a.a("") + format + a.a("") + print + a.a(""));
                if (!(out instanceof InnerPrintWriter))
                {
                    out.println(a.a(""));
                    out.println("");
                }
            }
        } finally
        {
            // Runs on success and on failure, so the subconnection file left by the factory is
            // removed in every case.
            sd.deleteSubconnectionsFile();
        }
        // For one format, compared case-insensitively, the returned name gets "1" appended, so a
        // base name "abc" yields "abc1" plus the extension.
        if (format.toUpperCase().equals(a.a("")))
        {
            newname += "1";
        }
        return Functions.adjustPath(reportsDir + newname + a.a("") + format);
    }

    /**
     * Renders the report's parameter form. An HTMLForm is built for the report's form, the page
     * head and elements are written, and then the locale's decimal and grouping separators and
     * date pattern follow. Each element becomes either a hidden filter, when its value is already
     * known, or a visible field. Every hidden filter adds 65 to an offset that moves later visible
     * fields up. For example, two hidden fields before a visible one at y=300 draw it at y=170.
     */
    public void design(ResultSet rs, HttpServletRequest request) throws Exception
    {
        htmlForm = new HTMLForm(htmli, report.getSystem(), String.valueOf(report.getForm().getCode()), data, out, "", false, false, false, request);
        designTop();
        htmlForm.createElements();
        htmlForm.edit();
        List elements = htmlForm.getElements();
        out.println("");

        Resources dados = report.getSystem().getResources();
        out.println(a.a("") + dados.getDecimalSymbols().getDecimalSeparator() + a.a(""));
        out.println(a.a("") + dados.getDecimalSymbols().getGroupingSeparator() + a.a(""));
        out.println(a.a("") + dados.getDatePattern() + a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));

        List extraReport = new ArrayList();

        List componentes = htmlForm.getElements();
        // The no-filter parameter is turned into a map keyed by field name with
        // Functions.stringToMap.
        String noFilter = request.getParameter(a.a(""));
        // usedefaults is true when its parameter is missing or equals either compared value.
        boolean usedefaults = ((request.getParameter(a.a("")) == null)
                || (request.getParameter(a.a("")).equals(""))
                || (request.getParameter(a.a("")).equals("")));
        // Only applies when a ResultSet is given and the advanced property matches.
        boolean converteNullNAdvanced = (rs != null) && (report.getSystem().getAdvancedProperty(a.a("")).equals(""));
        if (noFilter == null)
        {
            noFilter = "";
        }
        Map nofilter = Functions.stringToMap(noFilter, a.a(""), "");

        // Without a ResultSet, defaults come only from the data field, and a session attribute
        // keyed by the field name turns the element into a hidden filter.
        if (rs == null)
        {
            int offset = 0;
            for (int index = 0; index < componentes.size(); index++)
            {
                HTMLElement f = (HTMLElement) componentes.get(index);
                f.setHttpServletRequest(request);
                if ((f.getComponent().getDataField() != null)
                        && (f.getComponent().getDataField().hasDefaultValue()))
                {
                    f.setValue(f.getComponent().getDataField().getDefaultValue());
                }
                if (request.getSession().getAttribute(a.a("") + f.getField()) != null)
                {
                    createHiddenFilter(f.getName(), request.getSession().getAttribute(a.a("") + f.getField()).toString(), false);
                    offset += 65;
                } else
                {
                    f.setY(f.getY() - offset);
                    f.designJs(false);
                    out.println(a.a("") + f.getComponent().getCode() + a.a(""));
                    boolean required = f.getComponent().isRequired();
                    // The MOSTRAR_TODOS property is written negated, and only for elements that
                    // are not labels, not hidden and not required.
                    boolean all = "".equalsIgnoreCase(f.getComponent().getProperty(ComponentProperty.MOSTRAR_TODOS));
                    if (!(f instanceof HTMLLabel) && !(f instanceof HTMLHidden) && !required)
                    {
                        out.println(a.a("") + f.getComponent().getCode() + a.a("") + (!all) + a.a(""));
                    }
                }
            }
        } else
        {
            // used holds fields already handled, so a field shared by several elements is emitted
            // once. togroup holds the names of GROUP_WITH partners. An element with GROUP_WITH is
            // never rendered by this loop, and its partner is skipped as well when it comes later
            // in the list.
            int offset = 0;
            List used = new ArrayList();
            List togroup = new ArrayList();
            for (int index = 0; index < elements.size(); index++)
            {
                HTMLElement f = (HTMLElement) elements.get(index);
                f.setHttpServletRequest(request);
                if ((f.getComponent().getDataField() != null)
                        && (f.getComponent().getDataField().getDefaultValue() != null)
                        && (f.getComponent().getDataField().getDefaultValue().length() > 0))
                {
                    f.setValue(f.getComponent().getDataField().getDefaultValue());
                }
                for (String temp : f.getComponent().getFields())
                {
                    // One fixed sequence is removed from the raw field name before the name is
                    // used as a map key, session key or column name.
                    String field = temp.replace(a.a(""), "");
                    boolean design = false;
                    if ((f instanceof HTMLLabel)
                            || (f instanceof HTMLHidden))
                    {
                    } else if (!used.contains(field) && !togroup.contains(f.getComponent().getName()))
                    {
                        if (f.getComponent().getProperty(ComponentProperty.GROUP_WITH).length() > 0)
                        {
                            String field2 = f.getComponent().getProperty(ComponentProperty.GROUP_WITH);
                            togroup.add(field2);
                            continue;
                        }
                        try
                        {
                            // A no-filter entry writes a hidden filter but does not stop the
                            // checks below, so the field can still be shown when neither the
                            // session nor the defaults supply a value.
                            if (nofilter.containsKey(field))
                            {
                                createHiddenFilter(f.getName(), (String) nofilter.get(field), false);
                            }
                            if (request.getSession().getAttribute(a.a("") + field) != null)
                            {
                                createHiddenFilter(f.getName(), request.getSession().getAttribute(a.a("") + field).toString(), false);
                            } else if (usedefaults)
                            {
                                // A column present in the row supplies the value. When the column
                                // is missing and the flag is set, an empty filter marked empty is
                                // written. Otherwise getString is still tried, and a failure there
                                // is caught below, which shows the field.
                                if (WFRData.hasColumn(field, rs))
                                {
                                    createHiddenFilter(f.getName(), rs.getString(field), false);
                                } else if (converteNullNAdvanced)
                                {
                                    createHiddenFilter(f.getName(), "", true);
                                } else
                                {
                                    createHiddenFilter(f.getName(), rs.getString(field), false);
                                }
                            } else
                            {
                                design = true;
                            }
                            // Only fields turned into hidden filters are marked used and add to
                            // the offset.
                            if (!design)
                            {
                                used.add(field);
                                offset += 65;
                            }
                        } catch (Exception ex)
                        {
                            // When reading the value fails, the field is shown unless the advanced
                            // flag is set, in which case it is left out.
                            if (converteNullNAdvanced)
                            {
                                design = false;
                            } else
                            {
                                design = true;
                            }
                        }
                        // Visible fields are shifted by the accumulated offset, drawn in report
                        // mode and written with the same lines as the branch without a ResultSet.
                        if (design)
                        {
                            f.setY(f.getY() - offset);
                            f.designJs(false);
                            f.setReport(true);
                            out.println(a.a("") + f.getComponent().getCode() + a.a(""));
                            boolean required = f.getComponent().isRequired();
                            boolean all = "".equalsIgnoreCase(f.getComponent().getProperty(ComponentProperty.MOSTRAR_TODOS));
                            if (!(f instanceof HTMLLabel) && !(f instanceof HTMLHidden) && !required)
                            {
                                out.println(a.a("") + f.getComponent().getCode() + a.a("") + (!all) + a.a(""));
                            }
                            used.add(temp);
                        }
                    }
                }
            }
        }
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        for (int i = 0; i < extraReport.size(); i++)
        {
            if (((String) extraReport.get(i)).trim().length() > 0)
            {
                out.println("  " + (String) extraReport.get(i) + a.a(""));
            }
        }
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println("");
        designDown();
    }

    /**
     * Splits the stored message at a fixed separator, keeps the pieces that pass the endsWith
     * test, each followed by the separator, and puts fixed text in front when anything was kept.
     */
    public String parseParams(String msg)
    {
        String params[] = msg.split(a.a(""));
        msg = "";
        for (int i = 0; i < params.length; i++)
        {
            if (!params[i].endsWith(""))
            {
                msg += params[i] + a.a("");
            }
        }
        if (msg != "")
        {
            msg = a.a("") + msg;
        }
        return msg;
    }

    /**
     * Extracts every entry of the zip file into otherFolder, using folder plus entry name as the
     * target path, copying in BUFFER-sized chunks. Failures are logged and not thrown, so
     * createReport goes on after a bad archive.
     */
    private void unzip(String file, String otherFolder)
    {
        try
        {
            BufferedOutputStream dest = null;
            FileInputStream fis = new FileInputStream(file);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null)
            {
                int count;
                byte data[] = new byte[BUFFER];
                FileOutputStream fos = new FileOutputStream(otherFolder + entry.getName());
                dest = new BufferedOutputStream(fos, BUFFER);
                while ((count = zis.read(data, 0, BUFFER)) != -1)
                {
                    dest.write(data, 0, count);
                }
                dest.flush();
                dest.close();
            }
            zis.close();

        } catch (Exception e)
        {
            logger.error(htmli.getUser(), htmli.getSystem().getCode(), a.a(""), e);
        }
    }

    /**
     * Writes the page head: imports from htmlForm, charset, the skin's CSS and folder, system code
     * and report ID. It needs htmlForm, so design calls it only after creating the form.
     */
    private void designTop()
    {
        out.println(a.a(""));
        out.println(a.a(""));
        htmlForm.designReportImports();
        out.println(a.a("") + Settings.CHARSET
                + a.a(""));
        out.println(a.a("") + htmli.getSkin().getCss() + a.a(""));
        out.println(a.a(""));
        out.println("");
        out.println(a.a("") + htmli.getSkin().getDir() + a.a(""));
        out.println(a.a(""));
        out.println("");
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a("")
                + report.getSystem().getCode() + a.a(""));
        out.println(a.a("") + report.getID() + a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
    }

    /**
     * Only non-empty values on double or date data types are changed; everything else is returned
     * as given.
     */
    private String format(String value, WFRComponent comp) throws java.lang.Exception
    {
        if (value.length() > 0)
        {
            if ((comp.getDataField() != null)
                    && (comp.getDataField().getDataType() != null)
                    && ((comp.getDataField().getDataType().isDouble())))
            {
                try
                {
                    // Numbers are parsed in the data type's locale and rewritten in US form
                    // without grouping and with unlimited fraction digits. For a German-style
                    // locale, "1.234,5" becomes "1234.5". A parse failure is logged and the value
                    // is returned unchanged.
                    NumberFormat format = NumberFormat.getNumberInstance(comp.getDataField().getDataType().getLocale());
                    Number n = format.parse(value);
                    format = NumberFormat.getNumberInstance(Locale.US);
                    format.setGroupingUsed(false);
                    format.setMaximumFractionDigits(Integer.MAX_VALUE);
                    value = format.format(n);
                } catch (Throwable t)
                {
                    logger.error(htmli.getUser(), htmli.getSystem().getCode(), t);
                }
            } else if ((comp.getDataField() != null)
                    && (comp.getDataField().getDataType() != null)
                    && ((comp.getDataField().getDataType().isDate())))
            {
                // Dates are parsed with the interface's resources and rewritten with a pattern
                // picked from the full-timestamp flag or, failing that, from the input length.
                Date date = Functions.toDate(value, htmli.getResources());
                int l = value.length();
                String pattern;
                if (comp.getDataField().getDataType().isFullTimestampFormat())
                {
                    pattern = a.a("");
                } else
                {
                    // Length thresholds: more than 18 characters, more than 15, more than 12, or
                    // anything shorter; a 16-character input takes the second pattern and a
                    // 10-character input the last.
                    if (l > 18)
                    {
                        pattern = a.a("");
                    } else if (l > 15)
                    {
                        pattern = a.a("");
                    } else if (l > 12)
                    {
                        pattern = a.a("");
                    } else
                    {
                        pattern = a.a("");
                    }
                }
                // The output is formatted with the Resources.BRAZIL locale whatever locale the
                // input was parsed with.
                SimpleDateFormat formatter = new SimpleDateFormat(pattern, Resources.BRAZIL);
                value = formatter.format(date);
            }
        }
        return value;
    }

    /**
     * Every report path and download link built in createReport passes through
     * Functions.adjustReportDir here.
     */
    private String checkDir(String r)
    {
        return Functions.adjustReportDir(r);
    }

    /**
     * Writes two lines per field: the value escaped with stringToJs, or nothing when it is null,
     * and the empty flag, which only the missing-column branch of design sets to true.
     */
    private void createHiddenFilter(String name, String value, boolean empty) throws Exception
    {
        out.println(a.a("") + name + a.a("") + (value != null ? Functions.stringToJs(value) : "") + a.a(""));
        out.println(a.a("") + name + a.a("") + empty + a.a(""));
    }
}
