package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.queue.QueueMessage;
import com.welbenex.etp.transaction.queue.TransactionQueue;

/**
 * Implementation for the CICS TDQ API
 */
public class TransientDataControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.TransientDataControl {

    /**
     * Deletes all records in the specified queue.
     *
     * @param environment the calling environment
     * @param tags the prefix options associated with the arguments
     * @param operands the array of operands containing values to be used
     */
    @Override
    public void delete(com.welbenex.etp.transaction.api.TransactionEnvironment environment,
                       TransactionTags        tags,
                       Object[]               operands) {
        // QUEUE or QNAME values
        int qx = tags.indexOf("QUEUE");
        // QUEUE takes precedence over QNAME.
        if (qx < 0) {
            qx = tags.indexOf("QNAME");
        }
        // Without a queue option the command does nothing.
        if (qx >= 0) {
            String queuename = ParameterParser.toString(operands[qx]).trim();
            String sysidname = null;
            int sx = tags.indexOf("SYSID");
            if (sx >= 0) {
                // SYSID is resolved before the queue name; an unknown system id fails with 53.
                sysidname = environment.getSysId(ParameterParser.toString(operands[sx]).trim());
                if (sysidname == null) {
                    throw new TransactionException(53);
                }
            }
            // Execute the DELETE
            delete(environment, sysidname, queuename);
        }
    }
    
    /**
     * Read data into the operand array.
     *
     * @param environment the calling environment
     * @param tags the prefix options associated with the arguments
     * @param operands the array of operands containing values to be used
     */
    @Override
    public void read(com.welbenex.etp.transaction.api.TransactionEnvironment environment,
                     TransactionTags        tags,
                     Object[]               operands) {
        // QUEUE or QNAME values
        int qx = tags.indexOf("QUEUE");
        if (qx < 0) {
            qx = tags.indexOf("QNAME");
        }
        if (qx >= 0) {
            String queuename = ParameterParser.toString(operands[qx]).trim();
            IDatatype into = null;
            int ix = tags.indexOf("INTO");
            if (ix >= 0) {
                into = (IDatatype)operands[ix];
            }
            // -1 means no limit on the bytes moved into INTO.
            int length = -1;
            int lx = tags.indexOf("LENGTH");
            if (lx >= 0) {
                length = ParameterParser.toInt(operands[lx]);
                if (length < 0) {
                    // IFACE_LEN_ERR
                    throw new TransactionException("LENGTH < 0", 22);
                }
                // LENGTH may shrink the INTO area but never exceed it.
                if (into != null && length > into.getLength()) {
                    // IFACE_LEN_ERR
                    throw new TransactionException("LENGTH > LENGTH OF INTO", 22);
                }
            }
            else
            if (into != null) {
                // Without LENGTH the INTO area's own length caps the bytes taken.
                length = into.getLength();
            }
            String sysidname = null;
            int sx = tags.indexOf("SYSID");
            if (sx >= 0) {
                sysidname = environment.getSysId(ParameterParser.toString(operands[sx]).trim());
                if (sysidname == null) {
                    throw new TransactionException(53);
                }
            }
            // Execute the READ
            byte[] data = read(environment, sysidname, queuename, tags.contains("NOSUSPEND"));
            // Fill the INTO or LENGTH
            if (into != null) {
                // With length 10, a 25-byte record fills INTO with its first 10 bytes; an 8-byte
                // record fills it whole.
                if (length < 0 || length >= data.length) {
                    into.fromByteArray(data);
                }
                else {
                    into.fromByteArray(data, 0, length);
                }
                // Numeric content is checked only after the whole area is filled.
                if (into instanceof Variable) {
                    ((Variable)into).validateNumericContent();
                }
            }
            // Fill the SET address
            else {
                // SET receives the whole record, and only when there is no INTO.
                sx = tags.indexOf("SET");
                if (sx >= 0) {
                    operands[sx] = data;
                }
            }
            // LENGTH receives the full record length, 25 in the example above, even when INTO took
            // fewer bytes.
            if (lx >= 0) {
                ((IDatatype)operands[lx]).fromInt(data.length);
            }
        }
    }
    
    /**
     * Write data into the record.
     *
     * @param environment the calling environment
     * @param tags the prefix options associated with the arguments
     * @param operands the array of operands containing values to be used
     */
    @Override
    public void write(com.welbenex.etp.transaction.api.TransactionEnvironment environment,
                      TransactionTags        tags,
                      Object[]               operands) {
        // QUEUE or QNAME values
        int qx = tags.indexOf("QUEUE");
        if (qx < 0) {
            qx = tags.indexOf("QNAME");
        }
        if (qx >= 0) {
            String queuename = ParameterParser.toString(operands[qx]).trim();
            String sysidname = null;
            int sx = tags.indexOf("SYSID");
            if (sx >= 0) {
                sysidname = environment.getSysId(ParameterParser.toString(operands[sx]).trim());
                if (sysidname == null) {
                    throw new TransactionException(53);
                }
            }
            // Gather the data
            byte[] data = null;
            int length = -1;
            int fx = tags.indexOf("FROM");
            if (fx >= 0) {
                // An IDatatype gives both bytes and its declared length; a byte array or any other
                // value gives bytes only, its length taken from LENGTH or the array.
                if (operands[fx] instanceof IDatatype) {
                    data = ((IDatatype)operands[fx]).toByteArray();
                    length = ((IDatatype)operands[fx]).getLength();
                }
                else
                if (operands[fx] instanceof byte[]) {
                    data = (byte[])operands[fx];
                }
                else {
                    // Converted with the platform's default charset.
                    data = String.valueOf(operands[fx]).getBytes();
                }
            }
            int lx = tags.indexOf("LENGTH");
            if (lx >= 0) {
                // An explicit LENGTH overrides the length of an IDatatype FROM.
                length = ParameterParser.toInt(operands[lx]);
            }
            // Without a LENGTH of 0 or more, FROM must be given, since the data's own length is
            // used.
            if (length < 0) {
                length = data.length;
            }
            // Execute the WRITE
            write(environment, sysidname, queuename, data, length);
        }
    }

    /**
     * Reads data from the queue.
     *
     * @param environment the calling environment
     * @param sysId the system id or <code>null</code>
     * @param name the queue name used to validate
     * @param nosuspend is <code>true</code> if the queue policy is to
     * not suspend if it is empty
     *
     * @return an array of bytes containing the data
     */
    protected byte[] read(com.welbenex.etp.transaction.api.TransactionEnvironment environment,
                          String                 sysId,
                          String                 name,
                          boolean                nosuspend) {
        // Get the name
        String baseName = environment.getBaseSysidName("queue.", sysId, name);
        // 44 with reason 1 when the name is not configured for that system, reason 2 when no queue
        // is returned.
        if (baseName == null) {
            throw new TransactionException(name, 44, 1);
        }
        // Obtain the devices
        TransactionQueue queue = environment.obtainTransactionQueue(baseName);
        if (queue == null) {
            throw new TransactionException(name, 44, 2);
        }
        byte[] value = null;
        // Read the message
        Object message = queue.deq(nosuspend);
        if (message == null) {
            throw new TransactionException(name, 23);
        }
        value = queue.convertToBytes(message);
        return value;
    }

    /**
     * Writes data to the specified queue.
     *
     * @param environment the calling environment
     * @param sysId the system id or <code>null</code>
     * @param name the queue name
     * @param input the data
     * @param length the data length to write
     */
    protected void write(com.welbenex.etp.transaction.api.TransactionEnvironment environment,
                         String                 sysId,
                         String                 name,
                         byte[]                 input,
                         int                    length) {
        // Get the name
        String baseName = environment.getBaseSysidName("queue.", sysId, name);
        if (baseName == null) {
            throw new TransactionException(name, 44, 1);
        }
        // Obtain the devices
        TransactionQueue queue = environment.obtainTransactionQueue(baseName);
        if (queue == null) {
            throw new TransactionException(name, 44, 2);
        }
        QueueMessage message = null;
        if (input != null) {
            if (length >= 0) {
                // The record is cut or padded to length: 5 bytes with length 3 keep the first 3,
                // with length 8 get 3 trailing zero bytes.
                if (length < input.length) {
                    byte[] nvalue = new byte[length];
                    System.arraycopy(input, 0, nvalue, 0, length);
                    input = nvalue;
                }
                else
                if (length > input.length) {
                    byte[] nvalue = new byte[length];
                    System.arraycopy(input, 0, nvalue, 0, input.length);
                    input = nvalue;
                }
            }
            message = new QueueMessage(input);
        }
        else {
            // Missing data still writes a record, of zero bytes.
            message = new QueueMessage(new byte[0]);
        }
        queue.enq(message);
    }

    /**
     * Deletes the data in the specified queue.
     *
     * @param environment the calling environment
     * @param sysId the system id or <code>null</code>
     * @param name the queue name
     */
    protected void delete(com.welbenex.etp.transaction.api.TransactionEnvironment environment,
                          String                 sysId,
                          String                 name) {
        // Get the name
        String baseName = environment.getBaseSysidName("queue.", sysId, name);
        if (baseName == null) {
            throw new TransactionException(name, 44, 1);
        }
        // Obtain the devices
        TransactionQueue queue = environment.obtainTransactionQueue(baseName);
        if (queue == null) {
            throw new TransactionException(name, 44, 2);
        }
        queue.delete(true);
    }
}
