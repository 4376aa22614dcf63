package com.welbenex.etp.transaction.env.ejb;

import com.welbenex.etp.transaction.link.Environment;

import jakarta.ejb.EJBContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Implementation of the interface Environment.
 */
public class EJBEnvironment implements Environment {
  public static final String COMP_ENV = "java:comp/env";
  public static final String APP_ENV = "java:app/env/";

  /**
   * When set, put and remove go to the parent instead of the local map, so every nested
   * environment shares the root's store.
   */
  private Environment parent;
  private Context context;
  private EJBContext sessionContext;
  private HashMap<Object, Object> properties = new HashMap<Object,Object>();
  private Properties deployProperties = null;

  /**
   * Creates an instance of EJBEnvironment using an EJBContext instance and a
   * Context instance. The constructor also looks for deployment properties
   * discovered within a deploy.properties file if the file is found on the
   * classpath. Properties whose name contains a '-' after the first character
   * are also set as system properties.
   * 
   * @param sessionContext
   *          an EJBContext instance
   * @param context
   *          a Context instance
   */
  EJBEnvironment(EJBContext sessionContext, Context context) {
    this.context = context;
    this.sessionContext = sessionContext;

    InputStream is = null;
    is = this.getClass().getClassLoader().getResourceAsStream("deploy.properties"); //$NON-NLS-1$
    // Only the top-level constructor reads deploy.properties; a nested environment leaves
    // deployProperties null and sees deployment values through its parent.
    if (is != null) {
      // A read error is ignored; deployProperties then stays non-null with whatever was loaded
      // before the failure, and get still consults it first.
      try {
        this.deployProperties = new Properties();
        this.deployProperties.load(is);
        for (String propName : deployProperties.stringPropertyNames()) {
          // indexOf > 0 requires a dash after the first character: "a-b" becomes a system
          // property, while "-ab" and "ab" do not.
          if (propName.indexOf('-') > 0)
            System.setProperty(propName, deployProperties.getProperty(propName));
        }
      } catch (IOException e) {
      }
    }
  }

  /**
   * Creates an instance of the EJBEnvironment using another Environment
   * instance, an EJBContext instance and a Context instance.
   * 
   * @param parentEV
   *          An Environment instance
   * 
   * @param sessionContext
   *          an EJBContext instance
   * @param context
   *          a Context instance
   */
  EJBEnvironment(Environment parentEV, EJBContext sessionContext, Context context) {
    this.parent = parentEV;
    this.context = context;
    this.sessionContext = sessionContext;
  }

  /**
   * Looks up the value for the designated key. Deployment properties from a
   * deploy.properties file on the classpath take precedence. The keys
   * "ejb.session.context" and "initial.context" return the EJB context and the
   * naming context. Otherwise the value is searched in the following order:
   * <br><br>
   * <ul>
   * <li>The parent Environment, if any.</li>
   * <li>The properties stored in this Environment.</li>
   * <li>The enclosing EJB Environment "java:comp/env".</li>
   * <li>The owning Application Environment "java:app/env".</li>
   * </ul>
   *
   * @param key
   *          Name of environment property.
   * @return
   *          Object that the designated key points to.
   */
  @Override
  public Object get(Object key) {
    // Deployment properties win over the special keys and every other source, so a
    // deploy.properties entry named initial.context hides the naming context.
    if (deployProperties != null && deployProperties.containsKey(key))
      return deployProperties.get(key);

    if (key == null)
      return null;
    if (key.equals("ejb.session.context")) //$NON-NLS-1$
      return sessionContext;

    if (key.equals("initial.context")) //$NON-NLS-1$
      return context;

    Object rv = null;
    if (this.parent != null)
      rv = this.parent.get(key);

    if (rv != null)
      return rv;

    // A key mapped to null here is treated as absent, and the lookup falls through to JNDI.
    rv = properties.get(key);
    if (rv != null)
      return rv;

    try {
      // Any NamingException counts as not found. With key "applid" the names tried are
      // "java:comp/env/applid" and then "java:app/env/applid"; APP_ENV already ends in a slash.
      rv = context.lookup(COMP_ENV + "/" + key);
    } catch (NamingException e) {
      rv = null;
    }

    if (rv == null) {
      try {
        rv = context.lookup(APP_ENV + key);
      } catch (NamingException e) {
        rv = null;
      }
    }

    return rv;
  }

  /**
   * Designates a Java object to be associated with the passed key in the 
   * enclosing EJB Environment.  
   * 
   * @param key
   *          The name of the environment property.
   * @param value
   *          An Object to be associated with the environment
   *          property key designated.
   *
   * @return Object applied.
   */
  @Override
  public Object put(Object key, Object value) {
    if (this.parent != null) {
      this.parent.put(key, value);
    } else {
      this.properties.put(key, value);
    }

    return value;
  }

  /**
   * Removes the Java object associated with the passed key in the enclosing
   * Environment and returns the object that was removed.
   *
   * @param key
   *          The name of the environment property.
   * @return The removed Object or <b><code>null</code></b> if no Object was
   *         associated with that key.
   */
  @Override
  public Object remove(Object key) {
    if (this.parent != null) {
      return this.parent.remove(key);
    } else {
      return this.properties.remove(key);
    }
  }

  /**
   * Returns a list of all key-value pairs in the Environment in a comma
   * separated string.
   *
   * @return A comma separated list of Environment key-value pairs.
   */
  @Override
  public String getAllEnvironmentKeyValuePairs(){
    StringBuilder sb = new StringBuilder();
    if(deployProperties != null){
      String  key   = null;
      String  value = null;
      Enumeration<Object> keys =  deployProperties.keys();

      while(keys.hasMoreElements()){
        key   = (String)keys.nextElement();
        // Values come through get, which for these keys always answers from deployProperties.
        value = this.get(key).toString();
        sb.append(key).append("=").append(value).append(", ");
      }
      // Drops the trailing ", " left by the loop, e.g. "a=1, b=2, " becomes "a=1, b=2".
      if (sb.length() > 1){
        sb.delete(sb.length() - 2, sb.length());
      }
    }
    else if(this.parent != null){
      //we are nested
      sb.append(this.parent.getAllEnvironmentKeyValuePairs());
    }else{
      sb.append(this.properties.toString());
    }
    return sb.toString();
  }
}
