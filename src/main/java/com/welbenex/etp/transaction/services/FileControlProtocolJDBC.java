/*
 * Routes each file-control request to a FileControlJDBC driver built from a definition resource
 * named in the file name string, and caches one driver per distinct name. Any prefix up to the
 * first ':' is discarded, and a trailing ";protocol" suffix is split off. The remaining name is
 * looked up on the classpath and then on disk, and the opened stream goes to the driver's
 * constructor, which may report XML parser errors. A failure to find or parse the definition
 * becomes a TransactionException and is not cached, so the next request retries. Each public
 * operation resolves the driver, then delegates.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class FileControlProtocolJDBC implements FileControlProtocol {
    /**
     * Keyed by the full name as passed in, so two spellings of the same resource build two
     * drivers.
     */
    private Hashtable<String, FileControlJDBC> datasets = new Hashtable<>();

    private FileControlJDBC getDataset(String name) {
    	String key = name;
        FileControlJDBC JDBCDriver = datasets.get(key);
        if (JDBCDriver != null)
            return JDBCDriver;

        String fileName = name;
        // Example: "jdbc:conf/cust.xml;sql" loses "jdbc:" and splits at the last ';' into file
        // "conf/cust.xml" and protocol "sql"; with no ';' the protocol stays "file". Only the
        // first ':' is stripped, so later colons stay in the path.
        String protocol = "file";
        int cIndex = name.indexOf(':');
        if (cIndex >= 0)
        	fileName = name.substring(cIndex + 1);
        int sIndex = fileName.lastIndexOf(';');
        if (sIndex >= 0) {
        	protocol = fileName.substring(sIndex + 1);
        	fileName = fileName.substring(0, sIndex);
        }
        
        InputStream is = null;
        // Each lookup runs only if the previous one found nothing: this class's loader, then the
        // system class loader, then a plain filesystem path; runtime errors from a loader are
        // swallowed so the next lookup still runs.
        try { is = this.getClass().getClassLoader().getResourceAsStream(fileName); } catch (RuntimeException e) {/*Consume The Error*/}
        if (is == null) {
            try { is = ClassLoader.getSystemResourceAsStream(fileName); } catch (RuntimeException e) {/*Consume The Error*/}
            if (is == null) {
            	try { is = new FileInputStream(fileName); } catch (FileNotFoundException e) {}
            }
        }
        String message = "";
        // When nothing is found, the message is logged at info level if that is enabled, and the
        // request fails with codes 12 and 1.
        if (is == null) {
            message = "Could not load file '"+ fileName +"' in com.welbenex.etp.transaction.services.FileControlProtocolJDBC.getDataset().";
            if (LogSetup.IS_LOGGING_INFO)
                LogSetup.LOGGER.info(message);

            throw new TransactionException(message, 12, 1);
        }

        try {
	        // The constructor consumes the stream, which is closed right afterwards; the driver
	        // enters the cache only after both steps succeed.
	        JDBCDriver = new FileControlJDBC(is, protocol);
	        is.close();
	        datasets.put(key, JDBCDriver);
	        return JDBCDriver;
        }
        catch (FactoryConfigurationError e) {
        	// Each parse or read failure closes the stream, ignoring a failing close, and is
        	// rethrown wrapped with code 17.
        	try { is.close(); } catch (IOException ee) { /* Ignore */  }
        	throw new TransactionException(e, 17);
        }
        catch (ParserConfigurationException e) {
        	try { is.close(); } catch (IOException ee) { /* Ignore */  }
        	throw new TransactionException(e, 17);
        }
        catch (SAXException e) {
        	try { is.close(); } catch (IOException ee) { /* Ignore */  }
        	throw new TransactionException(e, 17);
        }
        catch (IOException e) {
        	try { is.close(); } catch (IOException ee) { /* Ignore */  }
        	throw new TransactionException(e, 17);
        }
    }

	@Override
	public void unlock(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename, IDatatype keyField, String locked_by_id) {
		// Only resolves the driver, building it on first use and surfacing any load failure;
		// nothing else is done for the key.
		getDataset(filename);
	}

	@Override
	public void resetBr(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename, IDatatype keyField, int keyLength, boolean gteq, String requestId, String terminalId, int updateFlag, int formatId) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("filename=" + filename + ". keyField= " + keyField + ". keyLength=" + keyLength + ". generic=" + gteq + ". reqId=" + requestId + ". sysId=" + terminalId + ". compareMode=" + updateFlag + ". keyMode=" + formatId + ". ");
		FileControlJDBC driver = getDataset(filename);
		// The browse is ended first and then started, which restarts it for this request and
		// terminal at the new key.
		driver.endBr(env, requestId, terminalId);
		driver.startBr(env, keyField, keyLength, gteq, requestId, terminalId, updateFlag, formatId);
	}

	@Override
	public void startBr(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename, IDatatype keyField, int keyLength, boolean gteq, String requestId, String terminalId, int updateFlag, int formatId) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("filename=" + filename + ". keyField= " + keyField + ". keyLength=" + keyLength + ". generic=" + gteq + ". reqId=" + requestId + ". sysId=" + terminalId + ". compareMode=" + updateFlag + ". keyMode=" + formatId + ". ");
		getDataset(filename).startBr(env, keyField, keyLength, gteq, requestId, terminalId, updateFlag, formatId);
	}

	@Override
	public void endBr(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename, String requestId, String terminalId) {
		getDataset(filename).endBr(env, requestId, terminalId);
	}

	/**
	 * The remaining operations pass their arguments through to the resolved driver.
	 */
	@Override
	public void write(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename, boolean rba, byte[] record, int recordLength, IDatatype keyField, int keyLength, String requestId, int requestExt, boolean bypassTransactionBuffer) {
		getDataset(filename).write(env, rba, record, recordLength, keyField, keyLength, requestId, requestExt, bypassTransactionBuffer);
	}

	@Override
	public void rewrite(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename, IDatatype keyField, byte[] record, int recordLength, String requestId, boolean bypassTransactionBuffer) {
		getDataset(filename).rewrite(env, keyField, record, recordLength, requestId, bypassTransactionBuffer);
	}

	@Override
	public byte[] read(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename, int keyLength, IDatatype keyField, int keyMode, IDatatype data, int dataLength, boolean useTransactionBuffer, String requestId, int requestExt, int relativeByteAddress, boolean forceRefresh, boolean[] status, boolean RBA) {
		return getDataset(filename).read(env, keyLength, keyField, keyMode, data, dataLength, useTransactionBuffer, requestId, requestExt, relativeByteAddress, forceRefresh, status);
	}

	@Override
	public byte[] readNext(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename, int keyLength, IDatatype keyField, int keyMode, IDatatype data, int dataLength, String requestId, String terminalId, int updateFlag, boolean leaveBrowseOpen, boolean[] status) {
		return getDataset(filename).readNext(env, keyLength, keyField, keyMode, data, dataLength, requestId, terminalId, updateFlag, leaveBrowseOpen, status);
	}

	@Override
	public byte[] readPrev(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename, int keyLength, IDatatype keyField, int keyMode, IDatatype data, int dataLength, String requestId, String terminalId, int updateFlag, boolean leaveBrowseOpen, boolean[] status) {
		return getDataset(filename).readPrev(env, keyLength, keyField, keyMode, data, dataLength, requestId, terminalId, updateFlag, leaveBrowseOpen, status);
	}

	@Override
	public int delete(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename, IDatatype keyField, IDatatype data, int keyLength, boolean keepCompleteFlag, String requestId, boolean rba, int flags) {
		return getDataset(filename).delete(env, keyField, data, keyLength, keepCompleteFlag, requestId, rba, flags);
	}
}
