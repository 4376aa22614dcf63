/*
 * Runs once when the web application starts. It registers the terminal websocket endpoint with the
 * container and builds the access-control object (RAC) from the servlet context init parameters.
 * Endpoint registration catches every Exception and logs it, so RAC setup still runs after a
 * failed registration. Shutdown does nothing.
 */
package com.welbenex.etp.transaction.websocket;

import com.welbenex.ecc.RACFactory;
import com.welbenex.etp.transaction.security.SecurityJAAS;

import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.server.ServerContainer;

/**
 * This class registers the TerminalWebSocketServer endpoint with the container
 * and sets up the RAC from the servlet context init parameters.
 */
@ApplicationScoped
public class TerminalWebSocketLoader implements ServletContextListener  {
    
    @Override
    public void contextInitialized(ServletContextEvent event) {
        // The three steps run in this order on every context start, and each one reads the same
        // ServletContext.
        validaWebSocketSupport(event.getServletContext());
        setupRAC(event.getServletContext());
        setupThreadExecutorService(event.getServletContext());
    }
    
    @Override
    public void contextDestroyed(ServletContextEvent event) {
    //Do nothing
    }
    
    private void validaWebSocketSupport(ServletContext sc) {
        // register the terminal endpoint through the loader
        ServerContainer serverContainer = (ServerContainer)sc.getAttribute(
            "jakarta.websocket.server.ServerContainer");
        // Checking for ServerEndpointConfig first means that a container without the websocket API
        // only logs a warning instead of failing startup.
        try {
            // only register when the websocket API is on the classpath
            Class.forName("jakarta.websocket.server.ServerEndpointConfig");
            serverContainer.addEndpoint(TerminalWebSocketServer.class);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(TerminalWebSocketLoader.class.getName()).log(Level.WARNING,
                "No websocket implementation available.  It is required for CICS START with TRANID feature.");
        } catch (DeploymentException ex) {
            // A DeploymentException is treated as the endpoint already being registered and is
            // logged only at INFO level.
            Logger.getLogger(TerminalWebSocketLoader.class.getName()).log(Level.INFO,
                "Websocket endpoint already defined.");
        } catch (Exception e) {
            Logger.getLogger(TerminalWebSocketLoader.class.getName()).log(Level.SEVERE, null, e);
        }
    }
    
    private void setupRAC(ServletContext sc) {
        // Without a context, RAC setup is skipped and SecurityJAAS.OurRAC is left as it was.
        if (sc!=null) {
            Enumeration<String> e = sc.getInitParameterNames();
            Properties props = new Properties();
        
            while (e.hasMoreElements()) {
                final String name = e.nextElement();
                final String value = sc.getInitParameter(name);
                // Every init parameter is copied into Properties; rac.class and rac.classpath
                // choose the implementation, and the whole set is passed to Setup.
                props.put(name, value);
            }

            // RAC setup from the rac.class and rac.classpath parameters
            SecurityJAAS.OurRAC = RACFactory.getRAC(props.getProperty("rac.class"), props.getProperty("rac.classpath"));
            // A null RAC from the factory skips Setup; the message is logged only when Setup
            // returns true.
            if (SecurityJAAS.OurRAC != null) {
                if (SecurityJAAS.OurRAC.Setup(props)) {
                    Logger.getLogger(TerminalWebSocketLoader.class.getName()).log(Level.INFO, "RAC not enabled");
                }
            }
        }
    }

    private void setupThreadExecutorService(ServletContext sc) {
    }
    
}
