package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * Implementation for the CICS Transaction Management group of API services
 *
 * Unsupported services will raise a transaction exception.
 */
public class Transaction extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Transaction {

    /**
     * Retrieves the specified transactional resource information.
     *
     * @param environment the calling environment
     * @param tags the prefix tags associated with the operands
     * @param operands the array of key information that defines which
     * resources information is to be requested
     *
     * @throws TransactionException if an error condition is detected
     */
    @Override
    public void inquireTransaction(com.welbenex.etp.transaction.api.TransactionEnvironment environment,
                                   TransactionTags          tags,
                                   Object[]                 operands) {
        String transid = null;

        // TRANSACTION
        int tx = tags.indexOf("TRANSACTION");
        // TRANSACTION is the key operand and must be present; without it no lookup is made and no
        // operand is written.
        if (tx < 0) {
            throw new TransactionException("INQUIRE TRANSACTION data-value not specified", 28, 1);
        }
        // The id is lowercased before building the lookup key, so "PAY1" and "pay1" both look up
        // the parameter "transaction.pay1".
        transid = ParameterParser.toString(operands[tx]).toLowerCase();

        // PROGRAM
        tx = tags.indexOf("PROGRAM");
        if (tx >= 0) {
            // The program name comes from the environment parameter "transaction.<id>"; a missing
            // entry is an error only when PROGRAM is requested.
            String progname = environment.getParameter("transaction."+transid);
            if (progname == null) {
                throw new TransactionException("INQUIRE TRANSACTION '"+transid+"' not found", 28, 1);
            }
            ((IDatatype)operands[tx]).fromText(progname);
        }
        
        // Reset so the PROGRAM index found above is not taken as an unsupported option; from here
        // tx stays -1 until one of the tags below is present.
        tx = -1;

        // BREXIT
        if (tx < 0) {
            // Each check runs only while no earlier tag has matched, so the order of this list
            // decides which tag is reported.
            tx = tags.indexOf("BREXIT");
        }

        // CMDSEC
        if (tx < 0) {
            tx = tags.indexOf("CMDSEC");
        }
        
        // DTIMEOUT
        if (tx < 0) {
            tx = tags.indexOf("DTIMEOUT");
        }

        // DUMPING
        if (tx < 0) {
            tx = tags.indexOf("DUMPING");
        }

        // FACILITYLIKE
        if (tx < 0) {
            tx = tags.indexOf("FACILITYLIKE");
        }

        // INDOUBT
        if (tx < 0) {
            tx = tags.indexOf("INDOUBT");
        }

        // INDOUBTMINS
        if (tx < 0) {
            tx = tags.indexOf("INDOUBTMINS");
        }

        // INDOUBTWAIT
        if (tx < 0) {
            tx = tags.indexOf("INDOUBTWAIT");
        }
        
        // ISOLATEST
        if (tx < 0) {
            tx = tags.indexOf("ISOLATEST");
        }
        
        // PRIORITY
        if (tx < 0) {
            tx = tags.indexOf("PRIORITY");
        }
        
        // OTSTIMEOUT
        if (tx < 0) {
            tx = tags.indexOf("OTSTIMEOUT");
        }
        
        // PROFILE
        if (tx < 0) {
            tx = tags.indexOf("PROFILE");
        }
        
        // PURGEABILITY
        if (tx < 0) {
            tx = tags.indexOf("PURGEABILITY");
        }
        
        // REMOTENAME
        if (tx < 0) {
            tx = tags.indexOf("REMOTENAME");
        }
        
        // REMOTESYSTEM
        if (tx < 0) {
            tx = tags.indexOf("REMOTESYSTEM");
        }
        
        // RESSEC
        if (tx < 0) {
            tx = tags.indexOf("RESSEC");
        }
        
        // ROUTING
        if (tx < 0) {
            tx = tags.indexOf("ROUTING");
        }

        // ROUTESTATUS
        if (tx < 0) {
            tx = tags.indexOf("ROUTESTATUS");
        }

        // RTIMEOUT
        if (tx < 0) {
            tx = tags.indexOf("RTIMEOUT");
        }

        // RUNAWAY
        if (tx < 0) {
            tx = tags.indexOf("RUNAWAY");
        }

        // RUNAWAYTYPE
        if (tx < 0) {
            tx = tags.indexOf("RUNAWAYTYPE");
        }

        // SCRNSIZE
        if (tx < 0) {
            tx = tags.indexOf("SCRNSIZE");
        }

        // SHUTDOWN
        if (tx < 0) {
            tx = tags.indexOf("SHUTDOWN");
        }
        
        // STATUS
        if (tx < 0) {
            tx = tags.indexOf("STATUS");
        }
        
        // STORAGECLEAR
        if (tx < 0) {
            tx = tags.indexOf("STORAGECLEAR");
        }
        
        // TASKDATAKEY
        if (tx < 0) {
            tx = tags.indexOf("TASKDATAKEY");
        }
        
        // TASKDATALOC
        if (tx < 0) {
            tx = tags.indexOf("TASKDATALOC");
        }
        
        // TCLASS
        if (tx < 0) {
            tx = tags.indexOf("TCLASS");
        }
        
        // TRANCLASS
        if (tx < 0) {
            tx = tags.indexOf("TRANCLASS");
        }
        
        // TRACING
        if (tx < 0) {
            tx = tags.indexOf("TRACING");
        }

        // TRPROF
        if (tx < 0) {
            tx = tags.indexOf("TRPROF");
        }

        // TWASIZE
        if (tx < 0) {
            tx = tags.indexOf("TWASIZE");
        }
        
        // Only the first tag present, in the order checked above, is named, even when several are
        // present; PROGRAM has already written its operand before this throws.
        if (tx >= 0) {
            throw new TransactionException("INQUIRE TRANSACTION '"+tags.getTag(tx)+"' not impl", 21, 1);
        }
    }

    /**
     * Set the specified transactional resource state.
     *
     * @param environment the calling environment
     * @param tags the prefix tags associated with the operands
     * @param operands the array of key information that defines which
     * resource is to be set (is required) and the new state of the resource
     *
     * @throws TransactionException if an error condition is detected
     */
    @Override
    public void setTransaction(com.welbenex.etp.transaction.api.TransactionEnvironment environment,
                               TransactionTags          tags,
                               Object[]                 operands) {
        // Every SET TRANSACTION call fails, whatever operands are passed.
        throw new TransactionException("SET TRANSACTION not impl", 21, 1);
    }
    
    /**
     * Discards specified transactional resources.
     *
     * @param environment the calling environment
     * @param tags the prefix tags associated with the operands
     * @param operands the array of key information that defines which
     * resource is to be discarded
     *
     * @throws TransactionException if an error condition is detected
     */
    @Override
    public void discardTransaction(com.welbenex.etp.transaction.api.TransactionEnvironment environment,
                                   TransactionTags          tags,
                                   Object[]                 operands) {
        // Every DISCARD TRANSACTION call fails, whatever operands are passed.
        throw new TransactionException("DISCARD TRANSACTION not impl", 21, 1);
    }

}
