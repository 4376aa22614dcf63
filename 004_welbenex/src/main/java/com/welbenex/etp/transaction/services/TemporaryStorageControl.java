/*
 * Carries out temporary storage queue commands: delete, read and write each receive a list of tag
 * names and a parallel parameter array, where a tag's position in the tags selects its value in
 * params. Each command takes the queue name from QUEUE or QNAME and does nothing if neither tag is
 * present. It resolves an optional SYSID through the environment, maps the name to a queue
 * identifier, and hands the work to a protected helper that drives the TransactionQueue. Read and
 * write then report results back into modifiable parameters such as NUMITEMS, LENGTH and ITEM.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.queue.TransactionQueue;

public class TemporaryStorageControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.TemporaryStorageControl
{

    @Override
    public void delete(TransactionEnvironment env, TransactionTags tags, Object params[])
    {
        int index = tags.indexOf("QUEUE");
        // QUEUE takes priority, and QNAME is looked up only when QUEUE is absent.
        if (index < 0) { index = tags.indexOf("QNAME"); }
        if (index >= 0) {
            String qname = ParameterParser.toString(params[index]).trim();
            String sysId = null;
            index = tags.indexOf("SYSID");
            if (index >= 0) {
                sysId = env.getSysId(ParameterParser.toString(params[index]).trim());
                // A SYSID the environment cannot resolve stops the command with code 53; with no
                // SYSID tag, sysId stays null for the name lookups.
                if (sysId == null) { throw new TransactionException(53); }
            }
            delete(env, sysId, qname);
        }
    }

    @Override
    public void read(TransactionEnvironment env, TransactionTags tags, Object params[])
    {
        int index = tags.indexOf("QUEUE");
        if (index < 0) { index = tags.indexOf("QNAME"); }
        if (index >= 0) {
            String qname = ParameterParser.toString(params[index]).trim();
            String sysId = null;
            index = tags.indexOf("SYSID");
            if (index >= 0) {
                sysId = env.getSysId(ParameterParser.toString(params[index]).trim());
                if (sysId == null) { throw new TransactionException(53); }
            }
            IDatatype into = null;
            int intoIndex = tags.indexOf("INTO");
            if (intoIndex >= 0) { into = (IDatatype)params[intoIndex]; }
            // The read limit comes from LENGTH if given, otherwise from the INTO field's own
            // length, otherwise -1, which means no limit.
            int length = -1;
            int lengthIndex = tags.indexOf("LENGTH");
            if (lengthIndex >= 0) {
                length = ParameterParser.toInt(params[lengthIndex]);
            } else if (into != null) {
                length = into.getLength();
            }
            int itemNumber = -1;
            int itemIndex = tags.indexOf("ITEM");
            // NEXT overrides ITEM, so itemNumber stays -1 and the helper browses the next item
            // instead of a numbered one.
            if (!tags.contains("NEXT")) {
                if (itemIndex >= 0) { itemNumber = ParameterParser.toInt(params[itemIndex]); }
            }
            String quri = env.getBaseSysidName("queue.", sysId, qname);
            // This falls back to the AUTOGEN_ prefix, as write and delete also do, so all three
            // can reach a queue that has no configured name.
            if (quri == null) { quri = "AUTOGEN_" + qname; }
            // Existence is checked before the queue is obtained, which gives code 44 with subcode
            // 1 for an absent queue and subcode 2 for a null result afterwards.
            if (!env.exists(quri)) {
                throw new TransactionException(qname, 44, 1);
            }
            TransactionQueue q = env.obtainTransactionQueue(quri);
            if (q == null) {
                throw new TransactionException(qname, 44, 2);
            }
            // Reads always use noSuspend true; a NOSUSPEND tag is not consulted here.
            boolean noSuspend = true;
            byte[] readData = read(q, noSuspend, itemNumber);
            if (into != null) {
                // Example: with a limit of 10 and a 25-byte item, only the first 10 bytes go into
                // INTO.
                if (length >= 0 && length < readData.length) {
                    into.fromByteArray(readData, 0, length);
                } else {
                    into.fromByteArray(readData); // should really pad with spaces up to length.
                }
            } else {
                // With no INTO, the raw byte array replaces the SET slot in params.
                index = tags.indexOf("SET");
                if (index >= 0) { params[index] = readData; }
            }
            index = tags.indexOf("NUMITEMS");
            if ((index >= 0) && ParameterParser.isModifiable(params[index])) {
                ((IDatatype)params[index]).fromInt(q.size());
            }
            // LENGTH is reported back as the full item length, for example 25 in the case above,
            // not the truncated count.
            if ((lengthIndex >= 0) && ParameterParser.isModifiable(params[lengthIndex])) {
                ((IDatatype)params[lengthIndex]).fromInt(readData.length);
            }
            // The truncation error (code 22) is raised only after INTO, NUMITEMS and LENGTH have
            // already been filled in, so the caller still gets the partial data.
            if ((intoIndex >= 0) && (length >= 0 && length < readData.length)) {
                TransactionException toss = new TransactionException(
                    "Actual length read greater than specified length", 22);
                throw toss;
            }
        }
    }

    @Override
    public void write(TransactionEnvironment env, TransactionTags tags, Object params[])
    {
        int index = tags.indexOf("QUEUE");
        if (index < 0) { index = tags.indexOf("QNAME"); }
        if (index >= 0) {
            String qname = ParameterParser.toString(params[index]).trim();
            String sysId = null;
            index = tags.indexOf("SYSID");
            if (index >= 0) {
                sysId = env.getSysId(ParameterParser.toString(params[index]).trim());
                if (sysId == null) { throw new TransactionException(53); }
            }
            byte[] fromData = null;
            int length = -1;
            index = tags.indexOf("FROM");
            if (index >= 0) {
                // An IDatatype supplies both its bytes and its declared length; a byte array is
                // used as is; any other value is turned into a String and encoded with the
                // platform default charset.
                if (params[index] instanceof IDatatype) {
                    fromData = ((IDatatype)params[index]).toByteArray();
                    length = ((IDatatype)params[index]).getLength();
                } else if (params[index] instanceof byte[]) {
                    fromData = (byte[])params[index];
                } else {
                    fromData = String.valueOf(params[index]).getBytes();
                }
            }
            index = tags.indexOf("LENGTH");
            if (index >= 0) {
                length = ParameterParser.toInt(params[index]);
                // An explicit LENGTH must lie in 1 to 0x7FFB, so 0 or a negative value is rejected
                // with code 22.
                if (length <= 0 || length > 0x7FFB) {
                    throw new TransactionException(
                        "Length not in [1," + 0x7FFB + "]", 22);
                }
            }
            if (fromData != null) {
                // When neither LENGTH nor an IDatatype gave a length, the data's own length is
                // used and checked against the same range.
                if (length < 0) {
                    length = fromData.length;
                    if (length <= 0 || length > 0x7FFB) {
                        throw new TransactionException(
                            "Length not in [1," + 0x7FFB + "]", 22);
                    }
                }
                // The data is fitted to the length. Example: length 8 with 5 bytes yields 5 bytes
                // plus 3 zero bytes, and length 3 keeps only the first 3.
                if (length < fromData.length) {
                    byte[] result = new byte[length];
                    System.arraycopy(fromData, 0, result, 0, length);
                    fromData = result;
                } else if (length > fromData.length) {
                    byte[] result = new byte[length];
                    System.arraycopy(fromData, 0, result, 0, fromData.length);
                    fromData = result;
                }
            }

            boolean noSuspend = tags.contains("NOSUSPEND");
            int itemIndex = tags.indexOf("ITEM");
            int itemNumber = -1;
            boolean rewrite = false;
            // ITEM is an input item number only together with REWRITE; otherwise it serves as an
            // output that receives the written position.
            if (itemIndex >= 0) {
                rewrite = tags.contains("REWRITE");
                if (rewrite) { itemNumber = ParameterParser.toInt(params[itemIndex]); }
            }

            String quri = null;
            // The lookup tries the name with a .main or .auxiliary suffix, then the bare name,
            // then the AUTOGEN_ fallback; unlike read, there is no existence check.
            if (tags.contains("MAIN")) {
                quri = env.getBaseSysidName("queue.", sysId, qname +
                    ".main");
            } else {
                quri = env.getBaseSysidName("queue.", sysId, qname +
                    ".auxiliary");
            }
            if (quri == null) { quri = env.getBaseSysidName("queue.", sysId,
                qname); }
            if (quri == null) { quri = "AUTOGEN_" + qname; }
            TransactionQueue q = env.obtainTransactionQueue(quri);
            if (q == null) {
                throw new TransactionException(qname, 44, 2);
            }
            int itemWritten = -1;
            itemWritten = write(q, itemNumber, fromData, noSuspend);
            // A negative result is an error (code 18) only when NOSUSPEND is set.
            if (itemWritten < 0 && noSuspend) {
                throw new TransactionException(18);
            }
            index = tags.indexOf("NUMITEMS");
            if ((index >= 0) && ParameterParser.isModifiable(params[index])) {
                ((IDatatype)params[index]).fromInt(q.size());
            }
            // For a new item, ITEM receives the helper's return value plus one, so a return of 0
            // is reported as 1.
            if (!rewrite) {
                if ((itemIndex >= 0) && ParameterParser.isModifiable(params[itemIndex])) {
                    ((IDatatype)params[itemIndex]).fromInt(itemWritten + 1);
                }
            }
        }
    }

    protected byte[] read(TransactionQueue q, boolean noSuspend, int itemNumber)
    {
        byte[] result = null;
        Object o = null;
        // Item numbers are 1-based for callers and converted to 0-based for the queue; 0 or -1
        // means browse the next item.
        if (itemNumber > 0) {
            o = q.browse(noSuspend, itemNumber - 1);
        } else {
            o = q.browse(noSuspend);
        }
        // A missing item gives code 26, with a message that names either the item number or NEXT.
        if (o == null) {
            throw new TransactionException((itemNumber > 0) ? "Item number " + itemNumber +
                " cannot be found in temporary storage queue. " : "NEXT item cannot be found in temporary" +
                " storage queue. ", 26);
        }
        result = q.convertToBytes(o);
        return result;
    }

    protected int write(TransactionQueue q, int itemNumber, byte[] data, boolean noSuspend)
    {
        int numItems;
        // A positive item number replaces that item in place; otherwise the data is appended with
        // enq.
        if (itemNumber > 0) {
            numItems = q.rewrite(itemNumber - 1, data);
        } else {
            numItems = q.enq(data);
        }
        return numItems;
    }

    protected void delete(TransactionEnvironment env, String sysId, String qname)
    {
        // Only the bare name is looked up here, with no .main or .auxiliary variant, before the
        // AUTOGEN_ fallback.
        String quri = env.getBaseSysidName("queue.", sysId, qname);
        if (quri == null) { quri = "AUTOGEN_" + qname; }
        TransactionQueue q = env.obtainTransactionQueue(quri);
        if (q == null) {
            throw new TransactionException(qname, 44, 2);
        }
        q.delete(false);
    }
}
