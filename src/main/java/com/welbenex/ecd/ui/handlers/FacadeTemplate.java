/*
 * Builds the Java source text of a facade class that wraps a converted program class, and prints
 * it line by line to standard output; a second method prints a fixed properties-file template.
 * Callers set the package names, the class names, the method to invoke, the input and output field
 * names and the ETP flag, either through the full constructor or through setters, before calling
 * printFacadeTemplate. That method fills an array of rows with fixed lines and with fragments from
 * the generator methods, then walks the rows in order. The generator methods only read the fields,
 * so printing can be repeated.
 */
package com.welbenex.ecd.ui.handlers;

import java.util.ArrayList;
import java.util.List;

public class FacadeTemplate {

	/**
	 * Name of the no-argument program method that the generated invokeService calls.
	 */
	private String methodName;
	private String facadePackageName;
	private String programPackageName;
	private String facadeClassName;
	private String className;
	/**
	 * Names of program fields filled by the generated setInputParams; list order decides which
	 * parmN feeds which field.
	 */
	private List<String> inputFieldList;
	/**
	 * Names of program fields copied into the generated getOutputs map, each used both as map key
	 * and as field name.
	 */
	private List<String> outputFieldList;
	/**
	 * Chooses between the ETP imports and transaction setup code and the plain setup code.
	 */
	private boolean etpProject;

	/**
	 * Leaves every field null or false; the package and list getters turn null into "" or an empty
	 * list, but unset class and method names are concatenated into the output as the text "null".
	 */
	public FacadeTemplate() {
		
	}
	
	public FacadeTemplate(boolean etpProject,
						  String methodName,
						  String facadePackageName,
						  String programPackageName,
                          String facadeClassName,
						  String className,
						  List<String> inputFieldList,
						  List<String> outputFieldList) {
		setEtpProject(etpProject);
		setMethodName(methodName);
		setFacadePackageName(facadePackageName);
		setProgramPackageName(programPackageName);
		setFacadeClassName(facadeClassName);
		setClassName(className);
		setInputFieldList(inputFieldList);
		setOutputFieldList(outputFieldList);
	}
	
	/**
	 * Prints a sample facade with both field lists empty and the ETP flag false, so the plain
	 * setup code is used and setInputParams has no parameters.
	 */
	public static void main(String[] args) {

		FacadeTemplate template = new FacadeTemplate();
		template.setFacadePackageName("com.heirloom.demo.facade");
		template.setProgramPackageName("com.heirloom.demo.account");
		template.setClassName("acct01");
		template.setFacadeClassName("GetAccountFacade");
		template.printFacadeTemplate();

	}
	
    public void printFacadeTemplate() {
    	// Each row holds either a String or a String[] from a generator; a row of "" prints a
    	// blank line, so the ETP import rows still print blank lines when the flag is false.
    	Object[][] elements = new Object[][] {
        {getFacadePackageImport()}, // E.g.: package com.heirloom.demo;
        {""},
        {"import java.util.HashMap;"},
        {"import java.util.Map;"},
        {"import java.io.FileInputStream;"},
        {"import java.io.FileNotFoundException;"},
        {"import java.io.IOException;"},
        {"import java.util.Properties;"},
        {getProgramPackageImport()}, //E.g.: import com.heirloom.demo.acct01;
        {isEtpProject()?"import javax.naming.NamingException;":""},
        {isEtpProject()?"import com.welbenex.etp.transaction.api.TransactionEnvironment;":""},
        {isEtpProject()?"import com.welbenex.etp.transaction.services.SimpleTransactionEnvironment;":""},
        {""},
        {"public class " + getFacadeClassName() +" {"}, // E.g.: public class GetAccountFacade {
        {"	private " + getClassName() + " pgmInstance;"}, // E.g.: private acct01 pgmInstance;
        {""},
        {"	/*"},
        {"	 * The facade to the original (compiled from COBOL to java) code"},
        {"	 * creates a transaction environment since we won't be running under "},
        {"	 * Heirloom's transaction environment under a JEE server"},
        {"	 * "},
        {"	 * Loads the database settings for the application since they're"},
        {"	 * not supplied by the deploy project (we're not running under it)"},
        {"	 * "},
        {"	 * Finally call the original procedure (now a Java method)"},
        {"	 * and return the data."},
        {"	 * "},
        {"	 *"},
        {"	 */"},
        {"	public " + getFacadeClassName() + "() {"},                
        {"		// load system properties to pick up db connection credential"},
        {"		// shown here as an example, there are various ways to configure"},
        {"		// db connections "},
        {"		loadProperties();"},
        {"		"},
        {"		// create instance of old cobol program"},
        {"		this.pgmInstance = new " + getClassName() + "();"},
        {isEtpProject()?getEtpSetupCode():getSetupCode()},
        {"		"},
        {"	}"},
        {"	"},
        {"	"},
        {generateInputMethod()},
        {"	"},
        {"	"},
        {"	public Map<String,Object> getOutputs() {"},
        {"		Map<String,Object> rc = new HashMap<String,Object>();"},
        {"		"},
        {getOutputFields()},

        {"		return rc;"},
        {"	}"}, // E.g.: }
        {""},
        {"	public void invokeService() {"},
        {"       try {"},
        {"		    pgmInstance." + getMethodName() + "();"}, // E.g.: acct01_gotAcct01Fields();
        {"       }"},
        {"       catch (com.welbenex.ecs.exec.ExitProgramException epe) {"},
        {"       // be silent on this one"},
        {"       }"},
        {"	}"},
        {""},
		{"   private void loadProperties() {"},
		{"       Properties p = new Properties();"},
		{"       String propertyFile =System.getenv(\"heirloom_facade_properties\");"},
		{"       if (propertyFile == null || propertyFile == \"\") {"},
		{"           propertyFile =System.getProperty(\"heirloom_facade_properties\",\"\");"},
		{"       }"},
		{"       if (propertyFile == \"\") {"},
		{"           // if not passed expect to find properties file in facade/<facadeName>"},
		{"           propertyFile= \"facade/" + getFacadeClassName() + ".properties\";" },
		{"       }"},		
		{"       FileInputStream input;"},
		{"       try {"},
		{"           // TODO - You'll need to change the location of this file depending on how and where you deploy to"},
		{"           input = new FileInputStream(propertyFile);"},
		{"           p.load(input);"},	
		{"           for (String name : p.stringPropertyNames()) {"},
		{"                 String value = p.getProperty(name);"},
		{"                 System.setProperty(name, value);"},
		{"           }"},
		{"       } catch (FileNotFoundException e) {"},
		{"           e.printStackTrace();"},
		{"       } catch (IOException e) {"},
		{"           e.printStackTrace();"},
		{"       }"},
		{""},
		{"   }"},
        {""},
		{""},
		{""},
        {"}"}, // E.g.: }
        {""},
        {""}
       };
    	// Strings print as one line each, a String[] prints each element on its own line, and any
    	// other element type is skipped.
    	for (Object[] sa:elements) {
    	  	for (Object s:sa) {
    		   if (s instanceof String)
    	           System.out.println( s);
    		   else if (s instanceof String[])
    			   for (String t: (String[])s) 
    				   System.out.println( t);
    			   
    	   }
       }
    }
    
    /**
     * Prints a fixed sample of database and file entries; it reads none of the fields.
     */
    public void printPropertiesTemplate() {
    	Object[][] elements = new Object[][] {
    	{"# TODO - modify SQL driver properties as required (examples below are for postgres)"},
		
    	{"# TODO - Do not forget to ensure the driver is on your build path"},
		
    	{"sql.default.autocommit=false"},		
		
    	{"sql.default.driver=org.postgresql.Driver"},		
		
    	{"sql.default.isolation=repeatable"},		
		
    	{"sql.default.password=database_password"},		
        		
    	{"sql.default.readonly=false"},		
        		
    	{"sql.default.url=jdbc:postgresql://database_dns_name/database_name"},
    	
    	{"sql.default.user=database_user"},

    	{"# TODO - Add any VDB entry information here. For Amazon Lambda deployments you should use /var/task/resources as location"},
		
    	{"file.ACCTFIL=VDB:/var/task/resources/ACCTFIL"},		
		
    	{"file.ACCTPATH=VDB:/var/task/resources/ACCTPATH"}
    	};
    	for (Object[] sa:elements) {
    	  	for (Object s:sa) {
    		   if (s instanceof String)
    	           System.out.println( s);
    		   else if (s instanceof String[])
    			   for (String t: (String[])s) 
    				   System.out.println( t);
    			   
    	   }
       }
    }

	/**
	 * Both null and "" yield "", so callers never see null.
	 */
	public String getFacadePackageName() {
		if (facadePackageName!=null && !facadePackageName.equals(""))
			return facadePackageName;
		else 
			return "";
	}

	public void setFacadePackageName(String facadePackageName) {
		this.facadePackageName = facadePackageName;
	}

	/**
	 * With no facade package the row prints a blank line instead of a package declaration; for
	 * "com.x.facade" it gives "package com.x.facade;".
	 */
	private String getFacadePackageImport() {
		String packageName = this.getFacadePackageName();
		if (packageName!=null && !packageName.equals("")) 
			return  "package " + packageName + ";";
		else 
			return "";
	}

	public String getFacadeClassName() {
		return facadeClassName;
	}

	public void setFacadeClassName(String facadeClassName) {
		this.facadeClassName = facadeClassName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	
	public String getProgramPackageName() {
		return programPackageName!=null? programPackageName:"";
	}

	public void setProgramPackageName(String programPackageName) {
		this.programPackageName = programPackageName;
	}

	/**
	 * Joins program package and class name, e.g. "com.x.account" and "acct01" give "import
	 * com.x.account.acct01;"; with no program package no import is emitted.
	 */
	private String getProgramPackageImport() {
		String packageName = this.getProgramPackageName();
		if (packageName!=null && !packageName.equals("")) 
			return  "import " + packageName + "." + this.getClassName() + ";";
		else 
			return "";
	}

	/**
	 * Returns the generated setInputParams method as an array: first the whole signature as one
	 * element, then one fromText call per input field, then the closing brace.
	 */
	public String[] generateInputMethod() {
		List<String> list = getInputFieldList();
		List<String> calledFields = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		sb.append("	public void setInputParams(");
		// Parameters are numbered from 1, giving parm1 through parmN for N input fields.
		int i = 1;
		for (String s: list) {
			if (i == 1) 
				sb.append("String parm" + i++ + "," + System.lineSeparator());
			else 
				sb.append("                               String parm" + i++ + "," + System.lineSeparator());
		}
		int index = sb.lastIndexOf("," + System.lineSeparator());
		if (index >0)
			sb.replace(index, sb.length()-1, ") {");
		else 
			sb.append( ") {" );
		// The signature may hold line separators, and println prints them as they are.
		calledFields.add(sb.toString());
		i = 1;
		// The counter restarts at 1 so the nth field takes parmN, e.g. fields [name, id] give
		// pgmInstance.name.fromText(parm1) and pgmInstance.id.fromText(parm2).
		for (String s : list) 
			calledFields.add("		pgmInstance." + s + ".fromText(parm" + i++ + ");");
		calledFields.add("	}");
		return (String[]) calledFields.toArray(new String[]{});
	}

	/**
	 * Produces one line per input field that sets that field from an empty string.
	 */
	public String[] getInputFields() {
		List<String> list = getInputFieldList();
		String[] returnFields = new String[list.size()];
		int i = 0;
		for (String s : list) 
			returnFields[i++] = "		pgmInstance." + s + ".fromText(\"\");";
		return returnFields;
	}
	
	/**
	 * A null list yields a new empty list that is not stored, so adding to the result of this
	 * getter leaves the template unchanged.
	 */
	public List<String> getInputFieldList() {
		return (inputFieldList!=null? inputFieldList:new ArrayList<>() );
	}

	public void setInputFieldList(List<String> inputFieldList) {
		this.inputFieldList = inputFieldList;
	}

	/**
	 * For field "balance" this emits rc.put("balance", pgmInstance.balance.toString()); with no
	 * output fields getOutputs returns an empty map.
	 */
	public String[] getOutputFields() {
		List<String> list = getOutputFieldList();
		List<String> calledFields = new ArrayList<>();
		for (String s : list) 
			calledFields.add("		       rc.put(\"" + s + "\", pgmInstance." + s + ".toString());");
		String[] returnFields = new String[calledFields.size()];
		int i = 0;
		for (String s : calledFields)
			returnFields[i++] = s;
		return returnFields;
	}

	public List<String> getOutputFieldList() {
		return (outputFieldList!=null? outputFieldList:new ArrayList<>() );
	}

	public void setOutputFieldList(List<String> outputFieldList) {
		this.outputFieldList = outputFieldList;
	}

	public boolean isEtpProject() {
		return etpProject;
	}

	public void setEtpProject(boolean etpProject) {
		this.etpProject = etpProject;
	}

	/**
	 * Generate setup code to establish transaction environment
	 */
	public String[] getEtpSetupCode() {
		// Lines carry two tabs so they sit inside the generated constructor; env stays null when
		// NamingException is caught, and the generated else branch then reports the failure
		// instead of calling setup.
		return new String[] { 
				"		// create a lightweight transaction environment",
				"		TransactionEnvironment env = null;",
				"		try {",
				"			env = new SimpleTransactionEnvironment().buildTransactionEnvironment();",
				"		} catch (NamingException e) {",
				"			// TODO Auto-generated catch block",
				"			e.printStackTrace();",
				"		}",
				"		",
				"		// set pgmInstance context to initialize for execution",
				"		if (env!=null) {",
				"			this.pgmInstance.setup(this.pgmInstance._context);",
				"			this.pgmInstance._setTransactionEnvironment(env);			",
				"		}",
				"		else {",
				"			System.err.println(\"Unable to establish transaction environment\");",
				"		}" };
	}
	
	/**
	 * Generate setup code for a non-ETP project.
	 * Only requirement here is to set the pgmInstance context during initialization
	 */
	public String[] getSetupCode() {
		// Same indentation as the ETP variant, since either array fills the same row of the
		// constructor body.
		return new String[] { 
				"		",
				"		// set pgmInstance context to initialize for execution",
				"		this.pgmInstance.setup(this.pgmInstance._context);" };
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	} 

}
