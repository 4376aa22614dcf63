/*
 * Stands in for a servlet container's context when the TN3270 server runs on its own. The
 * constructor loads the init parameters once from the same properties file that
 * ConfigurationHandler reads, so ConfigurationHandler.getInitInstance(ServletContext) sees the
 * same keys through getInitParameterNames and getInitParameter. Attributes live in a thread-safe
 * map and both log methods write at INFO to java.util.logging. Methods that would register
 * servlets, filters or listeners throw UnsupportedOperationException, while lookups answer null or
 * empty collections.
 */
package com.welbenex.etp.transaction.tn3270;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRegistration;
import jakarta.servlet.SessionCookieConfig;
import jakarta.servlet.SessionTrackingMode;
import jakarta.servlet.descriptor.JspConfigDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The servlet context of a TN3270 server that runs outside of the ETP application server (TMServer external_tn3270).
 * Its init parameters are the keys of the configuration file (system property tn3270.config); it holds attributes and
 * logs. It has no servlets, filters, resources or sessions.
 */
public class TN3270DummyServletContext implements ServletContext {
  private static Logger LOG = Logger.getLogger(TN3270DummyServletContext.class.getName());

  /**
   * Stays empty when the file can't be read, so getInitParameter then returns null for every name.
   */
  private Properties initParameters = new Properties();

  /**
   * ConcurrentHashMap rejects null keys and values, which is why setAttribute turns a null value
   * into a removal; a null name still throws NullPointerException.
   */
  private Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

  /**
   * Starts at 0 because no key of the configuration file sets it; only setSessionTimeout changes
   * it.
   */
  private int sessionTimeout;

  public TN3270DummyServletContext() {
    // Uses the system property named by ConfigurationHandler.CONFIG_FILE_PROPERTY, falling back to
    // its default file name relative to the working directory.
    String path = System.getProperty(ConfigurationHandler.CONFIG_FILE_PROPERTY, ConfigurationHandler.DEFAULT_CONFIG_FILE);
    // try-with-resources closes the stream even when load fails partway.
    try (InputStream in = new FileInputStream(path)) {
      initParameters.load(in);
    } catch (IOException e) {
      // Unlike ConfigurationHandler.getInitInstance(), which throws InitializationException, a
      // missing or unreadable file here is only logged and construction goes on with no
      // parameters.
      LOG.log(Level.WARNING, "no init parameters, can't read " + path, e);
    }
  }

  @Override
  public String getContextPath() {
    return "";
  }

  @Override
  public ServletContext getContext(String uripath) {
    return null;
  }

  @Override
  public int getMajorVersion() {
    // Together with the minor and effective versions, reports Servlet API 6.0.
    return 6;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public int getEffectiveMajorVersion() {
    return 6;
  }

  @Override
  public int getEffectiveMinorVersion() {
    return 0;
  }

  @Override
  public String getMimeType(String file) {
    return null;
  }

  @Override
  public Set<String> getResourcePaths(String path) {
    return null;
  }

  @Override
  public URL getResource(String path) {
    return null;
  }

  @Override
  public InputStream getResourceAsStream(String path) {
    return null;
  }

  @Override
  public RequestDispatcher getRequestDispatcher(String path) {
    return null;
  }

  @Override
  public RequestDispatcher getNamedDispatcher(String name) {
    return null;
  }

  @Override
  public void log(String msg) {
    // Plain messages are logged at INFO, the same level as messages with a throwable.
    LOG.log(Level.INFO, msg);
  }

  @Override
  public void log(String message, Throwable throwable) {
    LOG.log(Level.INFO, message, throwable);
  }

  @Override
  public String getRealPath(String path) {
    // Resolves against the working directory, not a web application root; for example "conf/a.txt"
    // becomes the working directory followed by "/conf/a.txt".
    return new File(path).getAbsolutePath();
  }

  @Override
  public String getServerInfo() {
    return "ETP-TN3270-Server";
  }

  @Override
  public String getInitParameter(String name) {
    return initParameters.getProperty(name);
  }

  @Override
  public Enumeration<String> getInitParameterNames() {
    // stringPropertyNames returns a snapshot, so later setInitParameter calls don't change an
    // enumeration already handed out.
    return Collections.enumeration(initParameters.stringPropertyNames());
  }

  @Override
  public boolean setInitParameter(String name, String value) {
    // putIfAbsent returns the old value, so this yields true only for a new name and never
    // overwrites a key read from the file; Properties rejects a null name or value with
    // NullPointerException.
    return initParameters.putIfAbsent(name, value) == null;
  }

  @Override
  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  @Override
  public Enumeration<String> getAttributeNames() {
    // The key set of a ConcurrentHashMap is weakly consistent, so enumerating it while other
    // threads set attributes doesn't throw.
    return Collections.enumeration(attributes.keySet());
  }

  @Override
  public void setAttribute(String name, Object object) {
    // Setting null removes the attribute, since the map can't hold a null value.
    if (object == null) {
      attributes.remove(name);
    } else {
      attributes.put(name, object);
    }
  }

  @Override
  public void removeAttribute(String name) {
    attributes.remove(name);
  }

  @Override
  public String getServletContextName() {
    return "external_tn3270";
  }

  @Override
  public ServletRegistration.Dynamic addServlet(String servletName, String className) {
    throw new UnsupportedOperationException("no servlets outside of the application server");
  }

  @Override
  public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
    throw new UnsupportedOperationException("no servlets outside of the application server");
  }

  @Override
  public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) {
    throw new UnsupportedOperationException("no servlets outside of the application server");
  }

  @Override
  public ServletRegistration.Dynamic addJspFile(String servletName, String jspFile) {
    throw new UnsupportedOperationException("no servlets outside of the application server");
  }

  @Override
  public <T extends Servlet> T createServlet(Class<T> clazz) {
    throw new UnsupportedOperationException("no servlets outside of the application server");
  }

  @Override
  public ServletRegistration getServletRegistration(String servletName) {
    return null;
  }

  @Override
  public Map<String, ? extends ServletRegistration> getServletRegistrations() {
    // Empty, matching addServlet, which never registers anything.
    return Collections.emptyMap();
  }

  @Override
  public FilterRegistration.Dynamic addFilter(String filterName, String className) {
    throw new UnsupportedOperationException("no filters outside of the application server");
  }

  @Override
  public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
    throw new UnsupportedOperationException("no filters outside of the application server");
  }

  @Override
  public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) {
    throw new UnsupportedOperationException("no filters outside of the application server");
  }

  @Override
  public <T extends Filter> T createFilter(Class<T> clazz) {
    throw new UnsupportedOperationException("no filters outside of the application server");
  }

  @Override
  public FilterRegistration getFilterRegistration(String filterName) {
    return null;
  }

  @Override
  public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
    // Empty, matching addFilter, which never registers anything.
    return Collections.emptyMap();
  }

  @Override
  public SessionCookieConfig getSessionCookieConfig() {
    return null;
  }

  @Override
  public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
  }

  @Override
  public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
    return Collections.emptySet();
  }

  @Override
  public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
    return Collections.emptySet();
  }

  @Override
  public void addListener(String className) {
    throw new UnsupportedOperationException("no listeners outside of the application server");
  }

  @Override
  public <T extends EventListener> void addListener(T t) {
    throw new UnsupportedOperationException("no listeners outside of the application server");
  }

  @Override
  public void addListener(Class<? extends EventListener> listenerClass) {
    throw new UnsupportedOperationException("no listeners outside of the application server");
  }

  @Override
  public <T extends EventListener> T createListener(Class<T> clazz) {
    throw new UnsupportedOperationException("no listeners outside of the application server");
  }

  @Override
  public JspConfigDescriptor getJspConfigDescriptor() {
    return null;
  }

  @Override
  public ClassLoader getClassLoader() {
    // The loader that loaded this class, used for any class a caller loads through the context.
    return getClass().getClassLoader();
  }

  @Override
  public void declareRoles(String... roleNames) {
  }

  @Override
  public String getVirtualServerName() {
    return "localhost";
  }

  @Override
  public int getSessionTimeout() {
    return sessionTimeout;
  }

  @Override
  public void setSessionTimeout(int sessionTimeout) {
    // Stored without any range check; getSessionTimeout returns it unchanged.
    this.sessionTimeout = sessionTimeout;
  }

  @Override
  public String getRequestCharacterEncoding() {
    // Null, and the setter ignores its argument, so no default request encoding is ever set.
    return null;
  }

  @Override
  public void setRequestCharacterEncoding(String encoding) {
  }

  @Override
  public String getResponseCharacterEncoding() {
    // Null, and the setter ignores its argument, so no default response encoding is ever set.
    return null;
  }

  @Override
  public void setResponseCharacterEncoding(String encoding) {
  }
}
