package com.welbenex.etp.transaction.presentation;

import com.welbenex.etp.transaction.link.Environment;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HTMLServletEnvironment implements Environment
{
    private final Properties properties = new Properties();

    private ServletConfig servletConfig;

    HTMLServletEnvironment(ServletConfig servletConfig,
            HttpServletRequest request,
            HttpServletResponse response)
    {
        this.servletConfig = servletConfig;
        update(request, response);
    }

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
            String stringKey = String.valueOf(key);
            result = servletConfig.getInitParameter(stringKey);
            if (result != null)
            {
                return result;
            }
        }
        return properties.get(key);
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

        if (servletConfig != null)
        {
            keyEnumeration = servletConfig.getInitParameterNames();
        }
        else
        {
            keyEnumeration = properties.keys();
        }

        while (keyEnumeration.hasMoreElements())
        {
            String key = (String) keyEnumeration.nextElement();
            String value = get(key).toString();

            sb.append(key).append("=").append(value).append(", ");
        }

        if (sb.length() > 1)
        {
            int length = sb.length();
            sb.delete(length - 2, length);
        }

        return sb.toString();
    }
}
