/*
 * Keeps the web application's paths and its lazily loaded Config objects in static fields shared
 * by the whole class loader. setContext runs once until reset and records the web root, the
 * context path, a name and a server hash. configDir then uses those values to choose an
 * environment folder and derive the config, local, reports, systems and deploy folders from it.
 * Each Config accessor loads its file from the config folder when that file exists, otherwise from
 * the web root, and caches it. reset clears all of these caches, calls setContext again and
 * reloads through WFRLoader.
 */
package wfr.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import wfr.sys.WFRLoader;

public class WFRConfig {
	private static ServletContext context = null;
	private static String drive;
	private static String contextPath;
	private static String webdir = null;
	private static String localdir;
	private static String systemsdir;
	private static String confdir = null;
	private static Config config;
	private static String generateddir;
	private static String deploydir;
	private static Config users;
	private static String SYSTEMS_DIR;
	private static String AUTODEPLOY_DIR;
	private static String filesDir;
	private static Config admin;
	/**
	 * Starts as a random GUID and is replaced in setContext by an uppercase MD5 of the web root
	 * and name, so the same deployment path and name give the same value; it names the per-server
	 * config copy in the shared folder.
	 */
	private static String serverHash;


	private static Logger logger = Logger.getLogger(WFRConfig.class);
	private static String name = "";
	/**
	 * Lock for the one-time initialization in setContext.
	 */
	private static Object semaphore = new Object();
	private static Config skins;
	private static Config database;
	private static String reportsdir = null;
	
	static {
		confdir = null;
		localdir = null;
		reportsdir = null;
		webdir = null;
		systemsdir = null;
		deploydir = null;
		generateddir = null;
		filesDir = null;
		admin = null;
		config = null;
		skins = null;
		users = null;
		drive = null;
		contextPath = "";
		// Gives serverHash a value before setContext computes the deterministic one, so configDir
		// has one even if only setContext(String) was used.
		serverHash = RandomGUID.newGUID();
		SYSTEMS_DIR = null;
		AUTODEPLOY_DIR = null;
	}
		
	public static String reportsGeneratedDir() {
		// Called for its side effect of deriving the folders; generateddir itself depends only on
		// webdir, so it stays null while webdir is unset and is retried on the next call.
		configDir();
		if ( (generateddir==null) && (webdir!=null) ) {
			generateddir = Functions.fixPath( webdir + unnamed.a.a("") );
		}
		return generateddir ;
	}
	public static String getServletContextName() {
		return contextPath;
	}
	/**
	 * Bean para ler a configuracao do sistema
	 */
	public static Config config() {
		if (config==null) {
			
			// A config file in the derived config folder takes precedence over the copy under the
			// web root.
			if ( new File( configDir() + unnamed.a.a("")).exists() ) {
				
				config = new Config( configDir() + unnamed.a.a(""));
			} else {
				
				config = new Config( dir() + unnamed.a.a(""));
			}
			// The proxy settings are applied only when the config is loaded, that is on the first
			// call and after reset.
			Functions.setProxyServer( config.get(unnamed.a.a(""), unnamed.a.a("")),
					config.get(unnamed.a.a(""), unnamed.a.a("")),
					config.get(unnamed.a.a(""), unnamed.a.a("")),
					config.get(unnamed.a.a(""), unnamed.a.a("")) );
			// Every key of one config section becomes a JVM system property, so these values are
			// visible to all code in the process, not just this application.
			Map mapItems = config.getMapItems(unnamed.a.a(""));
			if (mapItems!=null) {
				Set keys = mapItems.keySet();
				for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
					String key = (String) iterator.next();
					System.setProperty(key, config.get(unnamed.a.a(""), key));
				}
			}
		}
		return config;
	}

	public static boolean hasDigitalCaptureSuport() {
		return new File( dir()+ unnamed.a.a("") ).exists();
	}

	/**
	 * Obtem parametros de estilo do sistema (cores, tamanho de fontes, etc)
	 */
	public static Config skins() {
		if (skins==null) {
			if (new File( configDir() + unnamed.a.a("")).exists()) {
				skins = new Config( configDir() +  unnamed.a.a(""));
			} else {
				skins = new Config( dir() +  unnamed.a.a(""));
			}
		}
		return skins;
	}

	/**
	 * The second webdir check inside the lock makes the first caller win; later calls do nothing
	 * until reset sets webdir back to null. request is only passed on to reset.
	 */
	public static void setContext( ServletContext sc, HttpServletRequest request ) throws UnsupportedEncodingException, MalformedURLException {
		if (webdir==null) {
			synchronized (semaphore) {
				if (webdir==null) {
					try {
						context = sc;
						webdir = context.getRealPath( "" );
						contextPath = context.getContextPath();
						// Drops the first character when the context path starts with the checked
						// prefix.
						if ( contextPath.startsWith( unnamed.a.a("/")) ) {
							contextPath = contextPath.substring( 1, contextPath.length() );
						}
						// getRealPath can return null when the container cannot map the path to
						// the file system; only then, and only for a matching server info prefix,
						// is the web root rebuilt from a decoded resource URL with OS-specific
						// pieces stripped and one trailing character removed.
						if ( ( webdir == null ) && ( context.getServerInfo().startsWith( unnamed.a.a("") )) ) {
							URL url = context.getResource( unnamed.a.a("") );
							webdir = URLDecoder
									.decode(url.toString(), "");
							if ( Functions.isWindows() ) {
								webdir = webdir.replace( unnamed.a.a(""), "" );
								webdir = webdir.replace( unnamed.a.a(""), ""  );
							} else {
								webdir = webdir.replace( unnamed.a.a(""), "" );
								webdir = webdir.replace( unnamed.a.a(""), "" );
							}
							if ( webdir.endsWith(unnamed.a.a("")) || webdir.endsWith(unnamed.a.a("")) ) {
								webdir = webdir.substring( 0, webdir.length()-1);
							}
						}
						name = context.getContextPath().replaceAll( unnamed.a.a(""), "" );
						// name and serverHash must be set before config() below, because config()
						// calls configDir(), which uses name to pick an environment variable and
						// serverHash to name the shared copy.
						serverHash = Functions.MD5AsString( webdir + unnamed.a.a("") + name ).toUpperCase();
						String dir;
						// A non-blank configured value wins, with one trailing character removed
						// if it ends in either checked suffix; otherwise the folder sits under
						// confdir.
						if ( (dir = config().get( unnamed.a.a(""), unnamed.a.a(""))).trim().length() > 0 ) {
							if (dir.endsWith(unnamed.a.a("")) || dir.endsWith(unnamed.a.a("")) ) {
								dir = dir.substring( 0, dir.length()-1 );
							}
							filesDir = dir;
						} else {
							filesDir = confdir + unnamed.a.a("");
						}
						filesDir = Functions.fixPath( filesDir );
						logger.debug( unnamed.a.a("") + contextPath + unnamed.a.a("") + webdir + unnamed.a.a("") + name +unnamed.a.a("") + serverHash );
					} catch ( Exception e) {
						logger.error( "", "",e);
						try {
							reset( sc, request);
						} catch (Exception e2) {
							logger.error( "","",e2);
						}
					}
				}
			}
		}
	}

	public static String autodeployDir() {
		// Cached on first call and cleared only by reset.
		if ( AUTODEPLOY_DIR==null ) {
			AUTODEPLOY_DIR = dir() + unnamed.a.a("");
		}
		return AUTODEPLOY_DIR;
	}

	/**
	 * Sets only the web root; contextPath, name, serverHash and filesDir keep their current
	 * values.
	 */
	public static void setContext( String s ) {
		WFRConfig.webdir = s ;
	}

	public static Config database() {
		if (database==null) {
			if (new File( configDir() + unnamed.a.a("")).exists()) {
				database = new Config( configDir() + unnamed.a.a(""));
			} else {
				database = new Config( dir() + unnamed.a.a(""));
			}
		}
		return database;
	}

	/**
	 * Runs its body only once while webdir is set and confdir is null. The environment folder
	 * comes from, in order: an environment variable named from the uppercase name if it exists; a
	 * per-server copy of a folder under the web root; another environment variable; or the content
	 * of a file in the system folder.
	 */
	public static String configDir() {
		if ( (webdir != null) && ( confdir == null ) ) {
			// Default environment: a system property plus a suffix, kept when no later branch
			// applies.
			String environment = System.getProperty( unnamed.a.a("user.home") ) + unnamed.a.a("") ;
			String name2 = name;
			// An empty name falls back to a fixed default, so the environment variable name is
			// never built from an empty name.
			if ( (name2 == null) || (name2.length()==0) ) {
				name2 = unnamed.a.a("");
			}
			File configfolder = null;
			String env = System.getenv( unnamed.a.a("") + name2.toUpperCase() );
			if ( ( env != null ) && (new File(env).exists())) {
				environment = env;
			} else {
				File originalconf = new File( dir() + unnamed.a.a("") );
				logger.debug( unnamed.a.a("") + originalconf.getAbsolutePath() + unnamed.a.a("") + originalconf.exists() );
				if ( originalconf.exists() ) {
					File servletconf = new File( Functions.sharedFolder() + unnamed.a.a("") + serverHash + unnamed.a.a("") );
					logger.debug( unnamed.a.a("") + servletconf.getAbsolutePath() + unnamed.a.a("") + servletconf.exists() );
					// Copies only when the hash folder is missing, so edits in the copy survive
					// restarts for the same path and name. clearServerHashFolder forces a fresh
					// copy.
					if (!servletconf.exists()) {
						try {
							servletconf.mkdirs();
						} catch ( Exception e ) {
							logger.error( "", "",e);
						}
						Functions.copyFolderTo( new File( dir() + unnamed.a.a("") ), servletconf, false);
					}
					// If the folder could not be created, the folder under the web root is used
					// directly.
					if ( servletconf.exists() ) {
						environment = servletconf.getAbsolutePath();
					} else {
						environment = dir() + unnamed.a.a("");
					}
				} else {
					// configfolder is assigned only when this variable is set, so the check below
					// also covers the unset case.
					if ( ( (env = System.getenv( "" )) != null ) && ((configfolder = new File(env)).exists()) && (configfolder.isDirectory()) ) {
						environment = env;
					}
					if ( (configfolder==null) || (!configfolder.exists()) ) {
						if ( (configfolder = new File( Functions.systemFolder()+ unnamed.a.a("")) ).exists() ) {
							try {
								// Any read failure is ignored and keeps the earlier environment
								// value.
								StringBuffer buf = Functions.getFileContent( Functions.systemFolder()+ unnamed.a.a(""));
								environment = buf.substring( buf.indexOf( "" ) + 1, buf.length() ).trim();
							} catch (Exception ignore) {}
						}
					}
				}
			}
			localdir = Functions.fixPath( environment );
			confdir = Functions.fixPath( environment + unnamed.a.a("") );
			reportsdir = Functions.fixPath( environment + unnamed.a.a("") );
			systemsdir = Functions.fixPath( environment + unnamed.a.a("") );
			String deploy;
			// An environment variable overrides the deploy folder and is used as given, without
			// fixPath.
			if ( ( deploy = System.getenv( unnamed.a.a("") ) ) != null ) {
				deploydir = deploy;
			} else {
				deploydir = Functions.fixPath( environment + unnamed.a.a("") );
			}
			logger.info( unnamed.a.a("") + localdir + unnamed.a.a("") + reportsdir + unnamed.a.a("") + systemsdir + unnamed.a.a("") + deploydir);
		}
		return confdir;
	}
	public static Config admin() {
		if (admin==null) {
			if (new File( configDir() + unnamed.a.a("")).exists()) {
				admin = new Config( configDir() + unnamed.a.a(""));
			} else {
				admin = new Config( dir() + unnamed.a.a(""));
			}
		}
		return admin;
	}

	public static String filesDir() {
		return filesDir;
	}

	public static String deployDir() {
		configDir();
		return deploydir;
	}

	public static String drive () {
		if (drive==null) {
			if ( Functions.isWindows() ) {
				// On Windows this takes the first two characters of the web root, e.g. "C:" from
				// "C:\web\app".
				drive = dir().substring(0,2);
			} else {
				drive = "";
			}
		}
		return drive;
	}

	public static String systemsDir() {
		if (SYSTEMS_DIR==null) {
			configDir();
			SYSTEMS_DIR = systemsdir;
			// Adds a subfolder named after the application only when the name is non-empty, is not
			// one of two excluded values and that folder exists; the result is cached until reset.
			if ( ( name.length() > 0 ) && ( !name.equals( unnamed.a.a("") ) && !name.equals( unnamed.a.a("") ) ) ) {
				if (new File(systemsdir + unnamed.a.a("") + name).exists()) {
					SYSTEMS_DIR += unnamed.a.a("") + name;
				}
			}
		}
		return SYSTEMS_DIR ;
	}

	public static String schemasDir() {
		return dir() + File.separatorChar + unnamed.a.a("") ;
	}

	public static String reportsGeneratedURL() {
		return unnamed.a.a("");
	}

	/**
	 * Obtem um mapa com todos os usuarios específicos do sistema
	 */
	public static Config users() {
		if (users==null) {
			if ( new File( configDir() + unnamed.a.a("") ).exists() ) {
				users = new Config( configDir() + unnamed.a.a("") );
			} else {
				users = new Config( dir() + unnamed.a.a("") );
			}
		}
		return users;
	}


	public static void setName( String name2) {
		name = name2;
	}


	public static String reportsExecutable() {
		return reportsExecutable( unnamed.a.a("") );
	}
	
	/**
	 * Deletes the copy made by configDir for the current serverHash.
	 */
	public static void clearServerHashFolder() {
		File serverHashFolder;
		if ((serverHashFolder = new File(Functions.sharedFolder() + unnamed.a.a("") + serverHash)).exists()) {
			Functions.deleteFolder( serverHashFolder );
		}
	}

	public static String reportsExecutable( String filename ) {
		configDir();
		String executable = unnamed.a.a("") + localdir + unnamed.a.a("") + filename+ unnamed.a.a("");
		// On Linux a prefix is added in front of the command built from localdir and filename.
		if ( Functions.isLinux() ) {
			executable = unnamed.a.a("") + executable;
		}
		return executable;
	}


	/**
	 * The hash folder is deleted before serverHash is replaced, because clearServerHashFolder uses
	 * the current hash. webdir must be null before setContext, or its guard would skip the work.
	 * name and drive are not cleared here.
	 */
	public static void reset( ServletContext sc, HttpServletRequest request ) throws Exception {
		Resources.reset();
		clearServerHashFolder();
		confdir = null;
		localdir = null;
		reportsdir = null;
		systemsdir = null;
		generateddir = null;
		deploydir = null;
		webdir = null;
		filesDir = null;
		admin = null;
		config = null;
		database = null;
		skins = null;
		users = null;
		SYSTEMS_DIR = null;
		AUTODEPLOY_DIR = null;
		serverHash = RandomGUID.newGUID();
		contextPath = "";
		setContext( sc, request );
		WFRLoader.reloadAll();
	}

	public static String dir() {
		return webdir ;
	}
	public static String reportsDir() {
		configDir();
		return reportsdir;
	}

	public static String helpURL() {
		return unnamed.a.a("");
	}

}
