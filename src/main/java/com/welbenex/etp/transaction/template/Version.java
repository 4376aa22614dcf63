package com.welbenex.etp.transaction.template;

public class Version implements com.welbenex.etp.transaction.api.Version
{

    public static void main(String[] args)
    {
        System.out.println(getETPVersion());
    }

    /**
     * Both getters return this one string, and main prints it.
     */
    static public String getETPVersion()
    {
        String version = "ETP V14.1.1";
        return version;
    }

    /**
     * Get the version string
     *
     * @return a String instance with the version
     */

    static public String getLtpVersion()
    {
        return getETPVersion();
    }

}
