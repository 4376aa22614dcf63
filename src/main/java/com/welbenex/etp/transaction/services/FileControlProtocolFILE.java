/*
 * Routes each file-control request to a FileControlFILE driver chosen by the file name string, and
 * builds and caches one driver per distinct name. To build a driver, the name is parsed into
 * protocol prefixes, a path and semicolon options. A DCB is then assembled from the first
 * available source: environment entries prefixed with the table name, the options, an existing
 * .dcb file, or the protocol list alone. Each public operation resolves the driver first and then
 * delegates to it with the same arguments.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.ecs.isamsql.DCBFactory;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

public class FileControlProtocolFILE implements FileControlProtocol {
    /**
     * Static, so it is shared by every instance; it is set on the first cache miss and never
     * reset, so the "sql." copy into system properties happens once per class load.
     */
    private static Boolean EnvInitted = Boolean.FALSE;
    /**
     * Keyed by the full, unparsed name given to each operation, so "VDB:a/B" and "a/B" get
     * separate drivers; nothing in this class removes an entry.
     */
    private Hashtable<String, FileControlFILE> datasets = new Hashtable<>();

    /**
     * Returns the cached driver for keyName or builds a new one; on a cache hit nothing below
     * runs, so later environment changes do not reach an existing driver.
     */
    private FileControlFILE getDataset(String keyName, com.welbenex.etp.transaction.api.TransactionEnvironment env) {
    	FileControlFILE FileDriver = datasets.get(keyName);
        if (FileDriver != null)
            return FileDriver;

        if (!EnvInitted) {
        	EnvInitted = Boolean.TRUE;
        	synchronized (EnvInitted) {
		        // The environment arrives as one string of "key=value" pairs separated by ", ";
		        // only keys starting "sql." are copied, and splitting on the first '=' keeps any
		        // later '=' inside the value.
		        String envString = env.getAllEnvironmentKeyValuePairs();
		        for (String envVar : envString.split(", ")) {
		        	if (!envVar.startsWith("sql."))
		        		continue;
		            String kv[] = envVar.split("=", 2);
		            if (kv.length == 2)
		            	System.setProperty(kv[0], kv[1]);
		        }
        	}
        }

        // Example with '/' as separator: "VDB:data/CUST.MAST;recl=80" gives protocols ["VDB"],
        // pathParts ["data/CUST.MAST", "recl=80"] and options ["recl=80"]; every colon-separated
        // part except the last is a protocol.
        String specs[] = keyName.split(":");
        String protocols[];
        if (specs.length > 1)
        	protocols = Arrays.copyOfRange(specs,  0, specs.length - 1);
        else
        	protocols = new String[0];
        String pathName = specs[specs.length - 1];
        String pathParts[] = pathName.split(";");
        String options[];
        if (pathParts.length > 1)
        	options = Arrays.copyOfRange(pathParts,  1, pathParts.length);
        else
        	options = new String[0];
        
        String datasetPath, tableName;
        // The table name is the upper-cased last path segment, "CUST.MAST" above; a bare name such
        // as "cust" is read relative to the working directory as "./cust", with table "CUST".
        int lastSepIndex = pathParts[0].lastIndexOf(File.separatorChar);
        if (lastSepIndex >= 0) {
        	datasetPath = pathParts[0];
        	tableName = pathParts[0].substring(lastSepIndex + 1).toUpperCase();
        }
        else {
        	datasetPath = "." + File.separator + pathParts[0];
        	tableName = pathParts[0].toUpperCase();
        }
        
        boolean usingVdb = false;

        // Properties we'll send to the DCB (could already be stored there or maybe not)
        Properties dcbProps = new Properties();
        // Keys are matched case-insensitively against "TABLE-", e.g. "CUST.MAST-ORG=VDB"; a value
        // beginning "VDB:" or "vdb:" is stored as plain "VDB", and a VDB or VSQL value marks the
        // dataset as VDB-backed.
        String propToLook = tableName.toUpperCase() + "-";
        String envString = env.getAllEnvironmentKeyValuePairs();
        for (String envVar : envString.split(", ")) {
        	if (envVar.toUpperCase().startsWith(propToLook)) {
                String nv[] = envVar.split("=", 2);
                if (nv.length == 2) {
                	if (nv[1].startsWith("VDB:") || nv[1].startsWith("vdb:"))
                		nv[1] = "VDB";
                    dcbProps.setProperty(nv[0], nv[1]);

                    if (nv[1].equalsIgnoreCase("VDB") || nv[1].equalsIgnoreCase("VSQL")) {
            			usingVdb = true;
                    }
                }
        	}
        	else if (envVar.startsWith("dcb.")) {
                // Entries starting "dcb." become system properties, but only when they did not
                // already match the table prefix.
                String nv[] = envVar.split("=", 2);
                if (nv.length == 2)
                	System.setProperty(nv[0], nv[1]);
        	}
        }

        DCB dcb = null;
        // Matching environment properties take precedence; only when none matched are the options,
        // then a stored .dcb, then the bare protocol list consulted.
        if (dcbProps.size() <= 0) {
	        if (options.length > 0) {
	        	Properties props = new Properties();
	        	// Each "name=value" option is stored as "TABLE-name"; options without '=' are
	        	// dropped, and if none remain an empty set is merged.
	        	for (int i = 0; i < options.length; i++) {
	        		String opt[] = options[i].split("=", 2);
	        		if (opt.length == 2)
	        			props.setProperty(tableName + "-" + opt[0], opt[1]);
	        	}
	        	dcb = DCBFactory.getInstance(tableName, datasetPath);
	        	dcb.merge(props);
	        }
	        else {
	        	// A .dcb found for this table and key name is loaded; without one, a name with no
	        	// protocol prefix fails with code 12, and a name with prefixes gets a blank DCB
	        	// built from them.
	        	if (DCB.exists(tableName, keyName)) {
	        		dcb = DCBFactory.getInstance(tableName, keyName, false);
	        		Properties properties = dcb.getProperties();
	        		// Stored values fill in only system properties and environment parameters that
	        		// are still unset, so explicit settings are kept.
	        		properties.forEach((k, v) -> { if (System.getProperty((String) k) == null) System.setProperty((String) k, (String) v); });
	        		properties.forEach((k, v) -> { if (env.getParameter((String) k) == null) env.setParameter((String) k, (String) v); });
	        	}
	        	else if (protocols.length <= 0)
	        		throw new TransactionException("Cannot open .dcb file for dataset '" + datasetPath + "', which should be in the FCT entry's directory path or DCB related properties in deploy.properties; use CREaTE from Eclipse or IDCAMS from EBP to DEFINE CLUSTER(NAME(" + tableName + ")...", 12);
	        	else {
	        		dcb = DCBFactory.getInstance();
	        		for (int i = 0; i < protocols.length; i++) {
	        			try {
							dcb.addProtocol(protocols[i]);
		        			// A VDB protocol also sets the blank DCB's organization to VS and
		        			// orientation to INDEXED.
		        			if ("VDB".equalsIgnoreCase(protocols[i])) {
		        				dcb.setOrganization(DCB.Organization.VS);
		        				dcb.setOrientation(DCB.Orientation.INDEXED);
		        			}
						}
	        			catch (DCB.InvalidDCBException e) {
	        				throw new TransactionException("Cannot open .dcb file for dataset '" + datasetPath + "', which should be in the FCT entry's directory path or DCB related properties in deploy.properties; use CREaTE from Eclipse or IDCAMS from EBP to DEFINE CLUSTER(NAME(" + tableName + ")...", 12);
						}
	        		}
	        	}
	        }

	        // The protocol list can also mark the dataset as VDB-backed, whichever branch above
	        // built the DCB.
	        for (String protocol : protocols) {
	        	if (protocol.equalsIgnoreCase("VDB") || protocol.equalsIgnoreCase("VSQL")) {
        			usingVdb = true;
        			break;
	        	}
	        }
        }
        else {
        	dcb = DCBFactory.getInstance(tableName, datasetPath);
        	dcb.merge(dcbProps);
        }

        String hierarchy[] = null;
        // For VDB datasets the dotted table name becomes a lower-case path ending in "file", so
        // "CUST.MAST" gives ["cust", "mast", "file"]; otherwise the driver receives null.
        if (usingVdb) {
        	hierarchy = tableName.toLowerCase().split("\\.");
        	String vdbHierarchy[] = new String[hierarchy.length + 1];
        	System.arraycopy(hierarchy, 0, vdbHierarchy, 0, hierarchy.length);
        	vdbHierarchy[hierarchy.length] = "file";
        	hierarchy = vdbHierarchy;
        }
        FileDriver = new FileControlFILE(dcb, hierarchy);
        datasets.put(keyName, FileDriver);
        return FileDriver;
    }

	@Override
	public void unlock(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename, IDatatype keyField, String locked_by_id) {
		// Only resolves the driver, building and caching it on first use, which surfaces any
		// configuration error; nothing else is done for the key.
		getDataset(filename, env);
	}

	@Override
	public void resetBr(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename, IDatatype keyField, int keyLength, boolean gteq, String requestId, String terminalId, int updateFlag, int formatId) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("filename=" + filename + ". keyField= " + keyField + ". keyLength=" + keyLength + ". generic=" + gteq + ". reqId=" + requestId + ". sysId=" + terminalId + ". compareMode=" + updateFlag + ". keyMode=" + formatId + ". ");
		// Ending the browse before starting it again repositions it at the new key with the new
		// options for this request and terminal.
		FileControlFILE driver = getDataset(filename, env);
		driver.endBr(env, requestId, terminalId);
		driver.startBr(env, keyField, keyLength, gteq, requestId, terminalId, updateFlag, formatId);
	}

	@Override
	public void startBr(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename, IDatatype keyField, int keyLength, boolean gteq, String requestId, String terminalId, int updateFlag, int formatId) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("filename=" + filename + ". keyField= " + keyField + ". keyLength=" + keyLength + ". generic=" + gteq + ". reqId=" + requestId + ". sysId=" + terminalId + ". compareMode=" + updateFlag + ". keyMode=" + formatId + ". ");
		getDataset(filename, env).startBr(env, keyField, keyLength, gteq, requestId, terminalId, updateFlag, formatId);
	}

	@Override
	public void endBr(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename, String requestId, String terminalId) {
		getDataset(filename, env).endBr(env, requestId, terminalId);
	}

	/**
	 * These operations hand their arguments unchanged to the driver resolved from filename, so any
	 * of them can trigger a first-time build and its errors.
	 */
	@Override
	public void write(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename, boolean rba, byte[] record, int recordLength, IDatatype keyField, int keyLength, String requestId, int requestExt, boolean bypassTransactionBuffer) {
		getDataset(filename, env).write(env, rba, record, recordLength, keyField, keyLength, requestId, requestExt, bypassTransactionBuffer);
	}

	@Override
	public void rewrite(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename, IDatatype keyField, byte[] record, int recordLength, String requestId, boolean bypassTransactionBuffer) {
		getDataset(filename, env).rewrite(env, keyField, record, recordLength, requestId, bypassTransactionBuffer);
	}

	@Override
	public byte[] read(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename, int keyLength, IDatatype keyField, int keyMode, IDatatype data, int dataLength, boolean useTransactionBuffer, String requestId, int requestExt, int relativeByteAddress, boolean forceRefresh, boolean[] status, boolean RBA) {
		return getDataset(filename, env).read(env, keyLength, keyField, keyMode, data, dataLength, useTransactionBuffer, requestId, requestExt, relativeByteAddress, forceRefresh, status, RBA);
	}

	@Override
	public byte[] readNext(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename, int keyLength, IDatatype keyField, int keyMode, IDatatype data, int dataLength, String requestId, String terminalId, int updateFlag, boolean leaveBrowseOpen, boolean[] status) {
		return getDataset(filename, env).readNext(env, keyLength, keyField, keyMode, data, dataLength, requestId, terminalId, updateFlag, leaveBrowseOpen, status);
	}

	@Override
	public byte[] readPrev(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename, int keyLength, IDatatype keyField, int keyMode, IDatatype data, int dataLength, String requestId, String terminalId, int updateFlag, boolean leaveBrowseOpen, boolean[] status) {
		return getDataset(filename, env).readPrev(env, keyLength, keyField, keyMode, data, dataLength, requestId, terminalId, updateFlag, leaveBrowseOpen, status);
	}

	@Override
	public int delete(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename, IDatatype keyField, IDatatype data, int keyLength, boolean keepCompleteFlag, String requestId, boolean rba, int flags) {
		return getDataset(filename, env).delete(env, keyField, data, keyLength, keepCompleteFlag, requestId, rba, flags);
	}
}
