/*
 * Turns the build version strings into integers at class load and reports them as one formatted
 * line or as separate numbers.
 */
package com.welbenex.ecs.exec;

public class Version {
    private static final String BUILD_VERSION_MAJOR = "18";
    private static final String BUILD_VERSION_MINOR = "5";
    private static final String BUILD_VERSION_SUBMINOR = "27";
    private static final String PRODUCT_NAME = "Elastic COBOL";
    private static int VERSION_MAJOR = 0;
    private static int VERSION_MINOR = 0;
    private static int VERSION_SUBMINOR = 0;
    static {
        // Parsing runs in order, so if one string fails, that field and the ones after it stay 0
        // while earlier ones keep their parsed values.
        try {
            VERSION_MAJOR = Integer.parseInt(BUILD_VERSION_MAJOR);
            VERSION_MINOR = Integer.parseInt(BUILD_VERSION_MINOR);
            VERSION_SUBMINOR = Integer.parseInt(BUILD_VERSION_SUBMINOR);
        } catch (Exception e) {}
    }
    
    public static void main(String[] args) {
        outputVersion();
    }

    public static void outputVersion() {
        System.out.println(getVersion());
    }
    
    /**
     * With the current constants this yields "Elastic COBOL V18.5.27".
     */
    public static String getVersion() {
        return PRODUCT_NAME + " V" + VERSION_MAJOR + "." +
               VERSION_MINOR + "." + VERSION_SUBMINOR;
    }
    
    public static int getMajor() {
    	return VERSION_MAJOR;
    }
    
    public static int getMinor() {
    	return VERSION_MINOR;
    }
    
    public static int getSubMinor() {
    	return VERSION_SUBMINOR;
    }

}
