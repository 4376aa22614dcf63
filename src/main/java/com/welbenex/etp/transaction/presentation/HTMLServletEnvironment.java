/*
 * A key/value environment with three layers: servlet init parameters, per-instance properties
 * (holding the current request and response under fixed keys), and class-wide deploy properties
 * loaded from a stream or from deploy.properties on the class path. get looks them up in that
 * order and returns the first non-null value. put and remove change only the per-instance layer.
 */
package com.welbenex.etp.transaction.presentation;

import com.welbenex.etp.transaction.link.Environment;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

public class HTMLServletEnvironment implements Environment
{
    /**
     * Static, so every instance shares it; a later load adds keys and overwrites those with the
     * same name.
     */
    private static final Properties deployProperties = new Properties();

    private final Properties properties = new Properties();

    /**
     * Null when the no-argument constructor is used; only the instance and deploy layers apply
     * then.
     */
    private ServletConfig servletConfig;

    public HTMLServletEnvironment()
    {
    }

    HTMLServletEnvironment(ServletConfig servletConfig,
            HttpServletRequest request,
            HttpServletResponse response)
    {
        this.servletConfig = servletConfig;
        update(request, response);
    }

    /**
     * Called for each request so that the stored request and response refer to the current
     * exchange.
     */
    public void update(HttpServletRequest request,
            HttpServletResponse response)
    {
        put("http.servlet.request", request);
        put("http.servlet.response", response);
    }

    // servlet init parameters take precedence over stored properties
    @Override
    public Object get(Object key)
    {
        Object result = null;
        if (servletConfig != null)
        {
            // String.valueOf lets non-string keys be looked up; a null key becomes the text
            // "null".
            String stringKey = String.valueOf(key);
            result = servletConfig.getInitParameter(stringKey);
            if (result != null)
            {
                return result;
            }
        }
        result = properties.get(key);
        return result != null ? result : deployProperties.get(key);
    }

    @Override
    public Object put(Object key, Object value)
    {
        return properties.put(key, value);
    }

    @Override
    public Object remove(Object key)
    {
        return properties.remove(key);
    }

    @Override
    public String getAllEnvironmentKeyValuePairs()
    {
        StringBuilder sb = new StringBuilder();

        Enumeration<?> keyEnumeration;

        // With a servlet config, only init parameter names are listed. Otherwise instance
        // properties are merged over deploy properties, so a key in both appears once with the
        // instance value.
        if (servletConfig != null)
        {
            keyEnumeration = servletConfig.getInitParameterNames();
        }
        else
        {
            Properties all = new Properties();
            all.putAll(deployProperties);
            all.putAll(properties);
            keyEnumeration = all.keys();
        }

        while (keyEnumeration.hasMoreElements())
        {
            String key = (String) keyEnumeration.nextElement();
            // The value comes through get, so an init parameter wins over a property with the same
            // name.
            String value = get(key).toString();

            sb.append(key).append("=").append(value).append(", ");
        }

        // Drops the trailing separator, so "a=1, b=2, " becomes "a=1, b=2"; an empty builder is
        // left as is.
        if (sb.length() > 1)
        {
            int length = sb.length();
            sb.delete(length - 2, length);
        }

        return sb.toString();
    }

    /**
     * Loads the deploy properties of the application from a stream.
     */
    public static void init(InputStream is) throws IOException
    {
        synchronized (deployProperties)
        {
            deployProperties.load(is);
        }
    }

    /**
     * Loads {@code deploy.properties} from the class path of the web application.
     */
    public static void init(ServletContext context)
    {
        // A missing deploy.properties is skipped without error; a read failure becomes an
        // IllegalStateException.
        try (InputStream is = context.getClassLoader().getResourceAsStream("deploy.properties"))
        {
            if (is != null)
            {
                init(is);
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot read deploy.properties", e);
        }
    }

    /**
     * @return the deploy property, or null
     */
    public static Object getDeployProperty(String key)
    {
        // Reads only the static layer, ignoring init parameters and instance properties.
        return deployProperties.get(key);
    }
}
