package com.welbenex.etp.transaction;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.LogManager;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.juli.ClassLoaderLogManager;

/**
 * Runs the ETP web application in embedded Tomcat: serves {@code src/main/webapp} (relative to the
 * working directory) at context path {@code /tenant}, on the port of system property {@code etp.port} (8080 by default).
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		// Tomcat's log manager keeps the log open until the shutdown hook below has run (the JDK's closes it at once);
		// an agent that logs before main (JMX's) has made the log manager already, the one its command line names
		System.setProperty("java.util.logging.manager", ClassLoaderLogManager.class.getName());
		// This may be another manager when one was created before the property was set; the casts
		// below are guarded for that case.
		LogManager logManager = LogManager.getLogManager();
		if (logManager instanceof ClassLoaderLogManager) {
			((ClassLoaderLogManager) logManager).setUseShutdownHook(false);
		}
		Tomcat tomcat = start(Integer.getInteger("etp.port", 8080));
		// Stops Tomcat before closing the log, so its shutdown messages are still written.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				tomcat.stop();
			} catch (LifecycleException e) {
				e.printStackTrace();
			}
			if (logManager instanceof ClassLoaderLogManager) {
				((ClassLoaderLogManager) logManager).shutdown();
			}
		}));
		tomcat.getServer().await();
	}

	/**
	 * Starts the web application on the port given (0 for a free one).
	 *
	 * @return the running Tomcat
	 */
	public static Tomcat start(int port) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("etp-tomcat").toString());
		tomcat.setPort(port);
		// Creates the default connector; without this call Tomcat opens no port.
		tomcat.getConnector();
		// the static files go to Tomcat's default servlet; JSP is not used
		tomcat.setAddDefaultWebXmlToWebapp(false);
		// Absolute, because Tomcat resolves a relative docBase against its temporary base
		// directory.
		Context context = tomcat.addWebapp("/tenant", new File("src/main/webapp").getAbsolutePath());
		// Needed since the default web.xml is off; otherwise no MIME types are mapped for the
		// static files.
		Tomcat.addDefaultMimeTypeMappings(context);
		Tomcat.addServlet(context, "default", new DefaultServlet());
		context.addServletMappingDecoded("/", "default");
		tomcat.start();
		return tomcat;
	}
}
