/*
 * Routes each file-control operation to a FileControlFILE cached per filename string, building it
 * on first use. getDataset reads the filename as optional colon-separated protocol prefixes, then
 * a dataset path, then optional semicolon-separated DCB attributes. It builds the DCB from those
 * attributes, or else from an existing .dcb file. For the VDB or VSQL protocols it also derives
 * candidate connection names. Every public operation resolves the dataset this way and then
 * delegates, so state kept by that instance is shared by all calls with the identical filename.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

public class FileControlProtocolFILE implements FileControlProtocol {

	/*
	 * Datasets accessed so far, by filename
	 */
	private Hashtable<String, FileControlFILE> datasets = new Hashtable<String, FileControlFILE>();
	/**
	 * Static, so it is shared by every instance of this class.
	 */
	private static Boolean EnvInitted = false;
	
	private FileControlFILE getDataset(String filename, TransactionEnvironment env) {
		FileControlFILE dataset = this.datasets.get(filename);
		if (dataset != null) {
			return dataset;
		}
		
		/* 
		 * Copy environment variables with prefix 'sql.' into system properties
		 */
		if (! EnvInitted) {
			// Once the flag is set, later datasets skip this copy whichever instance handles them.
			EnvInitted = true;
			synchronized (EnvInitted) {
				String envKeyValues = env.getAllEnvironmentKeyValuePairs();
				// Entries are separated by ", " and each value is split at its first '=' only, so
				// "sql.user=a=b" sets property sql.user to "a=b".
				String[] keyValues = envKeyValues.split(", ");
				for (String aKeyValue : keyValues) {
					if (aKeyValue.startsWith("sql.")) {
						String[] aNameValue = aKeyValue.split("=", 2);
						if (aNameValue.length == 2) {
							System.setProperty(aNameValue[0], aNameValue[1]);
						}
					}
				}
			}
		}
		
		String datasetName;
		String datasetPath;
		String[] ss;
		String[] protocols;
		String[] DCBAttrs;

		/*
		 * protocol:...:dsn ==> leading parts are the file protocols
		 */
		ss = filename.split(":");
		// For "VDB:DATA.CUST;KEYLEN=10" the protocols are ["VDB"] and the last part,
		// "DATA.CUST;KEYLEN=10", goes on to the attribute split.
		if (ss.length > 1) {
			protocols = Arrays.copyOfRange(ss, 0, ss.length - 1);
		} else {
			protocols = new String[0];
		}
		
		/*
		 * dsn;attr=val;... ==> dsn[0] attr1=val1...
		 */
		ss = ss[ss.length - 1].split(";");
		// The first segment is the dataset path and the rest are attributes; a lone path leaves
		// DCBAttrs empty.
		if (ss.length > 1) {
			DCBAttrs = Arrays.copyOfRange(ss, 1, ss.length);
		} else {
			DCBAttrs = new String[0];
		}

		int index = ss[0].lastIndexOf(File.separatorChar);
		// With separator '/', "data/cust.dat" keeps its path and gets the name "CUST.DAT", while a
		// bare "cust.dat" becomes "./cust.dat" with the same name.
		if (index >= 0) {
			datasetPath = ss[0];
			datasetName = ss[0].substring(index+1).toUpperCase();
		} else {
			datasetPath = "." + File.separator + ss[0];
			datasetName = ss[0].toUpperCase();
		}
		
		DCB dcbInfo;
		
		if (DCBAttrs.length > 0) {
			Properties props = new Properties();
			for (int i=0; i<DCBAttrs.length;i++) {
				String[] nameValue = DCBAttrs[i].split("=", 2);
				if (nameValue.length == 2) {
					// Keys are prefixed with the dataset name, so KEYLEN=10 on CUST.DAT becomes
					// "CUST.DAT-KEYLEN"="10"; attributes without '=' are dropped.
					props.setProperty(datasetName + "-" + nameValue[0], nameValue[1]);
				}
			}
			dcbInfo = new DCB(datasetName, datasetPath);
			dcbInfo.merge(props);
		} else {
			/** Check if a .dcb file is found, then use it as the initialization for the DCB info */
			if (! DCB.exists(datasetName, filename)) {
				/*
				 * Cannot open a dcb file for this datasetName.
				 */
				throw new TransactionException("Cannot open .dcb file for dataset '" + datasetPath + "', use IDCAMS in EBP to DEFINE CLUSTER(NAME(" + datasetName + ")...", 12);
			}
			// Without inline attributes a .dcb file must exist, or code 12 is raised; both calls
			// here get the full filename, protocols included, not datasetPath.
			dcbInfo = new DCB(datasetName, filename, false);
		}
		/*
		 * Retrieve possibleConnectionNames
		 */
		boolean isADatabaseFileProtocol = false;
		// Matching is case-insensitive; for any other protocol the names stay null and
		// FileControlFILE.CheckOpen does no connection lookup.
		for (String aProtocol : protocols) {
			if (aProtocol.equalsIgnoreCase("VDB") || aProtocol.equalsIgnoreCase("VSQL")) {
				isADatabaseFileProtocol = true;
				break;
			}
		}
		String[] possibleConnectionNames = null;
		if (isADatabaseFileProtocol) {
			/*
			 * possible connection names are the qualifiers of the dataset name, then the default 'file'
			 */
			ss = datasetName.toLowerCase().split("\\.");
			// "DATA.CUST.FILE" gives ["data","cust","file","file"], tried in that order with
			// "file" as the last fallback.
			possibleConnectionNames = new String[ss.length + 1];
			System.arraycopy(ss, 0, possibleConnectionNames, 0, ss.length);
			possibleConnectionNames[ss.length] = "file";
		}
		
		FileControlFILE ret = new FileControlFILE(dcbInfo, possibleConnectionNames);
		// The key is the full filename, so the same dataset named with other protocols or
		// attributes gets a separate instance with its own browse and key state.
		this.datasets.put(filename, ret);
		
		return ret;
	}

	@Override
	public void unlock(TransactionEnvironment env, String filename, IDatatype token, String sysId) {
		// Nothing else is done: the call only resolves or creates the dataset, so an unknown
		// dataset still fails here.
		getDataset(filename, env);
	}
	
	@Override
	public void resetBr(TransactionEnvironment env, String filename, IDatatype keyField, int keyLength, boolean generic, String reqId, String sysId, int compareMode, int keyMode) {
		if(LogSetup.IS_LOGGING)LogSetup.LOGGER.finer("filename=" + filename + ". keyField= " + keyField + ". keyLength=" + keyLength + ". generic=" + generic + ". reqId=" + reqId + ". sysId=" + sysId + ". compareMode=" + compareMode + ". keyMode=" + keyMode + ". ");
		// Ending first needs an active browse for reqId, since FileControlFILE.endBr raises code
		// 16 when none exists; the browse then restarts at the new key.
		FileControlFILE dataset = getDataset(filename, env);
		dataset.endBr(env, reqId, sysId);
		dataset.startBr(env, keyField, keyLength, generic, reqId, sysId, compareMode, keyMode);
	}

	@Override
	public void startBr(TransactionEnvironment env, String filename, IDatatype keyField, int keyLength, boolean generic, String reqId, String sysId, int compareMode, int keyMode) {
		if(LogSetup.IS_LOGGING)LogSetup.LOGGER.finer("filename=" + filename + ". keyField= " + keyField + ". keyLength=" + keyLength + ". generic=" + generic + ". reqId=" + reqId + ". sysId=" + sysId + ". compareMode=" + compareMode + ". keyMode=" + keyMode + ". ");
		FileControlFILE dataset = getDataset(filename, env);
		dataset.startBr(env, keyField, keyLength, generic, reqId, sysId, compareMode, keyMode);
	}

	@Override
	public void endBr(TransactionEnvironment env, String filename, String reqId, String sysId) {
		// A null or non-numeric reqId maps to browse 0.
		FileControlFILE dataset = getDataset(filename, env);
		dataset.endBr(env, reqId, sysId);
	}

	@Override
	public void write(TransactionEnvironment env, String filename, boolean massInsert, byte[] from, int length, IDatatype keyField, int keyLength, String sysId, int keyMode, boolean noSuspend) {
		FileControlFILE dataset = getDataset(filename, env);
		dataset.write(env, massInsert, from, length, keyField, keyLength, sysId, keyMode, noSuspend);
	}

	@Override
	public void rewrite(TransactionEnvironment env, String filename, IDatatype token, byte[] from, int length, String sysId, boolean noSuspend) {
		FileControlFILE dataset = getDataset(filename, env);
		dataset.rewrite(env, token, from, length, sysId, noSuspend);
	}

	@Override
	public byte[] read(TransactionEnvironment env, String filename, int readMode, IDatatype token, int length, IDatatype keyField, int keyLength, boolean generic, String sysId, int keyMode, int compareMode, boolean noSuspend, boolean[] dupcheck) {
		FileControlFILE dataset = getDataset(filename, env);
		return dataset.read(env, readMode, token, length, keyField, keyLength, generic, sysId, keyMode, compareMode, noSuspend, dupcheck);
	}

	@Override
	public byte[] readNext(TransactionEnvironment env, String filename, int readMode, IDatatype token, int length, IDatatype keyField, int keyLength, String reqId, String sysId, int keyMode, boolean noSuspend, boolean[] dupcheck) {
		// dupcheck is an out-parameter: its first element is set true when the file status is
		// "02", a duplicate key.
		FileControlFILE dataset = getDataset(filename, env);
		return dataset.readNext(env, readMode, token, length, keyField, keyLength, reqId, sysId, keyMode, noSuspend, dupcheck);
	}

	@Override
	public byte[] readPrev(TransactionEnvironment env, String filename, int readMode, IDatatype token, int length, IDatatype keyField, int keyLength, String reqId, String sysId, int keyMode, boolean noSuspend, boolean[] dupcheck) {
		FileControlFILE dataset = getDataset(filename, env);
		return dataset.readPrev(env, readMode, token, length, keyField, keyLength, reqId, sysId, keyMode, noSuspend, dupcheck);
	}

	@Override
	public int delete(TransactionEnvironment env, String filename, IDatatype token, IDatatype keyField, int keyLength, boolean generic, String sysId, boolean noSuspend, int keyMode) {
		// The result is 1 after a keyed delete whose status check passes, and 0 when keyField is
		// null, in which case nothing is deleted.
		FileControlFILE dataset = getDataset(filename, env);
		return dataset.delete(env, token, keyField, keyLength, generic, sysId, noSuspend, keyMode);
	}


}
