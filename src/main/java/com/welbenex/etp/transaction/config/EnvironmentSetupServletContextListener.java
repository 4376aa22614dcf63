/*
 * Runs one-time startup and shutdown of the transaction environment when the servlet context
 * starts and stops. Startup sets up logging, then loads deployment properties either from a config
 * server chosen by a profile or from the servlet context. It then checks for websocket support,
 * starts terminal-id and cleanup services, builds the RAC security object and runs the "pi" PLT
 * programs. After that it applies the bignum setting and registers a session collector. Shutdown
 * runs the "sd" PLT programs, stops the cleanup task and timeout monitor, and tears down RAC.
 * Static flags and synchronized static methods make each phase run at most once while the flags
 * stay set.
 */
package com.welbenex.etp.transaction.config;

import com.welbenex.ecc.RAC;
import com.welbenex.ecc.RACFactory;
import com.welbenex.ecc.RACLookup;
import com.welbenex.ecs.exec.BignumFlavor;
import com.welbenex.ecs.exec.BignumUtils;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.link.ProgramManager;
import com.welbenex.etp.transaction.presentation.HTMLServletEnvironment;
import com.welbenex.etp.transaction.presentation.TimeoutMonitor;
import com.welbenex.etp.transaction.security.SecurityJAAS;
import com.welbenex.etp.transaction.services.TransactionEnvironment;
import com.welbenex.etp.transaction.websocket.HttpSessionCollector;
import com.welbenex.etp.transaction.websocket.OrphanedTerminalCleanupTask;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class EnvironmentSetupServletContextListener implements ServletContextListener {

	private static Logger logger = Logger.getLogger(EnvironmentSetupServletContextListener.class.getName());

	/**
	 * Both flags are set before any step runs, so a phase that throws partway still counts as done
	 * and is not retried.
	 */
	public static boolean alreadySetup = false;
	public static boolean alreadyShutdown = false;
	/**
	 * Base address used when no config URI is given; the profile file name is appended to it.
	 */
	private static String DEFAULT_SPRING_CLOUD_CONFIG_URI = "http://localhost:8888";
	private static String DEFAULT_SPRING_PROFILES_ACTIVE = "DEFAULT";

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		environmentShutdown(event);
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		environmentStartup(event);
	}

	/**
	 * Common method to shut down the environment; runs only once.
	 */
	public static synchronized void environmentShutdown(ServletContextEvent event) {
		if (alreadyShutdown) {
			return;
		}

		logger.log(Level.INFO, "environmentShutdown");
		// Setting the flag before the steps means a failure in any step still blocks a second
		// shutdown attempt.
		alreadyShutdown = true;

		// Shutdown programs run first, while the cleanup task, timeout monitor and RAC are still
		// live. runPLT wraps failures in RuntimeException, and catching that here lets the
		// remaining steps still run.
		try {
			runPLT("sd", event.getServletContext());
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE, "Error running shutdown programs - continuing environment shutdown", e);
		}

		// Shutdown OrphanedTerminalCleanupTask with verification
		try {
			OrphanedTerminalCleanupTask cleaner = OrphanedTerminalCleanupTask.getInstance();
			long shutdownStart = System.currentTimeMillis();
			cleaner.shutdown();
			long shutdownDuration = System.currentTimeMillis() - shutdownStart;

			// A shutdown that has not fully completed only logs a warning; the remaining shutdown
			// steps continue.
			if (cleaner.isShutdownComplete()) {
				logger.info("OrphanedTerminalCleanupTask shutdown completed successfully in " + shutdownDuration + "ms");
			} else {
				logger.log(Level.WARNING, "OrphanedTerminalCleanupTask shutdown completed but may not be fully terminated (took "
					+ shutdownDuration + "ms)");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error shutting down OrphanedTerminalCleanupTask - this may cause thread leaks", e);
		}

		// Shutdown TimeoutMonitor with verification
		try {
			TimeoutMonitor timeoutMonitor = TimeoutMonitor.getInstance();

			// Log pre-shutdown state
			logger.info("Pre-shutdown TimeoutMonitor state: " + timeoutMonitor.getCompactDiagnostics());

			long shutdownStart = System.currentTimeMillis();
			timeoutMonitor.shutdown();
			long shutdownDuration = System.currentTimeMillis() - shutdownStart;

			if (timeoutMonitor.isShutdownComplete()) {
				logger.info("TimeoutMonitor shutdown completed successfully in " + shutdownDuration + "ms");
			} else {
				logger.log(Level.WARNING, "TimeoutMonitor shutdown completed but may not be fully terminated (took "
					+ shutdownDuration + "ms)");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error shutting down TimeoutMonitor - this may cause thread leaks", e);
		}

		// OurRAC is set in setupRAC even when its Setup returned false, so TearDown runs whenever
		// a RAC object was created.
		if (SecurityJAAS.OurRAC != null) {

			SecurityJAAS.OurRAC.TearDown();

		}
	}

	/**
	 * The order matters. Deployment properties must be loaded before setupRAC, runPLT and
	 * populateSettings, because each of these reads them. runPLT rethrows failures, so a failing
	 * PLT program stops startup before the bignum settings and session collector are set up.
	 */
	public static synchronized void environmentStartup(ServletContextEvent event) {
		if (alreadySetup) {
			return;
		}

		logger.log(Level.INFO, "environmentStartup");

		alreadySetup = true;

		ServletContext context = event.getServletContext();

		//
		// Configure logging
		//
		setupLogging();

		//
		// Configure properties
		//
		setupConfigurationProperties(context);

		//
		// Discover the Websocket implementation
		//
		validateWebSocketSupport(context);

		//
		// Initialize terminal ids
		HttpSessionCollector.initTerminalIds();

		// Start the orphaned terminal cleanup task
		OrphanedTerminalCleanupTask.getInstance().start();

		//
		// Security init with RAC
		//
		setupRAC(context);

		runPLT("pi", context);

		//
		// Populate some settings to the entire system
		//
		populateSettings();

		setupThreadExecutorService(context);

		//
		// Register the session collector once per context
		//
		if (context.getAttribute("registeredHttpSessionCollector") == null) {
			logger.log(Level.INFO, "setting up sessioncollector");
			HttpSessionCollector httpSessionCollector = new HttpSessionCollector();
			context.addListener(httpSessionCollector);
			context.setAttribute("registeredHttpSessionCollector", httpSessionCollector);
		}

	}

	private static void setupLogging() {
		LogSetup.checkLog4jBridge();
	}

	private static void setupConfigurationProperties(ServletContext context) {
		InputStream is = null;

		boolean usedConfigUri = false;


		// Check for the profile
		String springProfile =  System.getenv("HC_SPRING_PROFILES_ACTIVE");
		// Try -D if we didn't find it
		if (springProfile == null) {
			springProfile =  System.getProperty("hc.spring.profiles.active");
		}
		if (springProfile != null) {

			// The URI is looked up the same way; if neither source gives one, the default base is
			// used.
			String configUri =  System.getenv("HC_SPRING_CLOUD_CONFIG_URI");
			// If the configURI was not defined with an environment variable, try -D
			if(configUri==null){
				configUri =  System.getProperty("hc.spring.cloud.config.uri");
			}
			//
			// Try to use the spring cloud config properties
			//
			try {
				if (configUri == null) {
					configUri = DEFAULT_SPRING_CLOUD_CONFIG_URI;
				}
				// For profile "dev" with no URI set, the request goes to the default base followed
				// by "/deploy-dev.properties".
				configUri += "/deploy-" + springProfile + ".properties";
				URL configUrl = new URL(configUri);
				URLConnection connection = configUrl.openConnection();

				is = connection.getInputStream();
				HTMLServletEnvironment.init(is);
				usedConfigUri = true;
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage());
			}
		}
		//
		// Try defaults if config uri doesn't work
		//
		if (!usedConfigUri) {
			HTMLServletEnvironment.init(context);
		}
	}

	private static void populateSettings() {
		// A failed lookup is swallowed and handled like a missing property, which leads to
		// BignumUtils.init() instead of a chosen flavor.
		String bignumFlavorStr = null;
		try {
			bignumFlavorStr = (String) HTMLServletEnvironment.getDeployProperty("BignumFlavor");
		} catch(Exception e) {		}
		
		if (bignumFlavorStr != null) {
			BignumFlavor bignumFlavor = BignumFlavor.fromString(bignumFlavorStr);
			BignumUtils.setDefaultBignumFlavor(bignumFlavor);
		} else {
			BignumUtils.init();
		}
	}

	private static void validateWebSocketSupport(ServletContext context) {
		try {
			// Only the presence of the class is tested; without it startup still continues and
			// only logs.
			Class.forName("jakarta.websocket.server.ServerEndpointConfig");
		} catch (ClassNotFoundException e) {
			logger.log(Level.INFO,
					"No websocket implementation available for jakarta.websocket.server.ServerEndpointConfig.  It is required for CICS START with TRANID feature.");
		} catch (Exception e) {
			logger.log(Level.SEVERE, null, e);
		}
	}

	private static void setupRAC(ServletContext context) {

		if (context != null) {
			// Each context init parameter becomes a property. A deploy property with the same name
			// overrides the init-parameter value.
			Enumeration initParameterNames = context.getInitParameterNames();
			Properties properties = new Properties();
			while (initParameterNames.hasMoreElements()) {
				String propName = (String) initParameterNames.nextElement();

				// Check if it is a preset deploy property
				String val = (String) HTMLServletEnvironment.getDeployProperty(propName);
				// Fall back to the value from the context
				if (val == null)
					val = context.getInitParameter(propName);

				properties.put(propName, val);
			}

			// rac.class and rac.classpath choose and load the RAC implementation; the result may
			// be null, in which case the setup and MBean steps are skipped.
			SecurityJAAS.OurRAC = RACFactory.getRAC(properties.getProperty("rac.class"), properties.getProperty("rac.classpath"));
			if ((SecurityJAAS.OurRAC != null) && !SecurityJAAS.OurRAC.Setup(properties)) {
				logger.log(Level.INFO, "RAC not enabled"); //$NON-NLS-1$
			}

			//expose the MBeans to jmx
			if( (SecurityJAAS.OurRAC != null) && (SecurityJAAS.OurRAC instanceof RAC) ) {
				RAC rac = (RAC)SecurityJAAS.OurRAC;
				MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
				ObjectName racObjName;
				try {
					racObjName = new ObjectName("com.welbenex.ecc:type=RAC");
					mbs.registerMBean(rac, racObjName);
				} catch (Exception e) { }

			}
		}
	}

	private static void setupThreadExecutorService(ServletContext context) {

	}

	/**
	 * Reads the program list plt.<which>.1, plt.<which>.2 and so on. It builds one servlet
	 * environment under transid CPLT and links each program in list order, one after the other,
	 * skipping names that getProgram cannot resolve. Any failure is logged and rethrown unchecked,
	 * and RACLookup.release runs on every path.
	 */
	private static void runPLT(String which, ServletContext context){
		
		try { 
			List<String> plts = findPropertiesSequence("plt."+which.toLowerCase()+".");

			if(plts.size() > 0){
				String transid = "CPLT";
				TransactionEnvironment env = TransactionEnvironment.buildServletTransactionEnvironment(null, transid, null, context);
				ProgramManager progMan = new ProgramManager();
				for(String plt : plts ) {
					Program program = progMan.getProgram(transid, plt, env);
					if (program!=null){
						logger.log(Level.INFO,"Running program "+program.getProgramName()+".");
						program.link();
					}
				}
				// The count reported is the number of configured entries, including any that were
				// skipped as unresolved.
				logger.log(Level.INFO,"PLT" + which.toUpperCase() + " " + plts.size() + " programs started by executor.");
			}
			else {
				logger.log(Level.INFO,"PLT" + which.toUpperCase() + " NO programs configured for executor.");
			}
		} catch (Exception ex){
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			throw new RuntimeException(ex);
		} finally {
			RACLookup.release();
		}		

	}
	
	/**
	 * Numbering starts at 1 and stops at the first missing or blank value, so a gap ends the list.
	 * For example, with .1 and .3 set but not .2, only the first value is returned. Values are
	 * added untrimmed.
	 */
	private static List<String> findPropertiesSequence(String propNamePrefix) {
		List<String> props = new ArrayList<String>();
		boolean completed = false;
		int count = 1;
		while (!completed) {
			String val = (String) HTMLServletEnvironment.getDeployProperty(propNamePrefix + count);
			if ((val != null) && !val.trim().equals("")) {//$NON-NLS-1$
				props.add(val);
			} else {
				completed = true;
			}
			count++;
		}
		return props;
	}

}
