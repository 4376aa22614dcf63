/*
 * Carries out temporary storage queue commands (write, read and delete) on TransactionQueue
 * objects that the transaction environment provides. Each public command reads its options from
 * parallel tag and value arrays: the queue name from QUEUE or QNAME, an optional SYSID that the
 * environment must resolve, then item, length and data options. The queue name is cleaned of
 * unusual characters and resolved through a chain of configured names down to an AUTOGEN_ name,
 * and the protected helpers then make the queue calls, turning the caller's 1-based item numbers
 * into 0-based indexes. A read of a missing CMAPTSQ queue in the cmap transaction first fills that
 * queue with the BMS map names by calling write.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.queue.TransactionQueue;
import com.welbenex.etp.transaction.utils.ClassPathUtils;

import java.util.SortedSet;

/*
 * Manage the transaction's temporary storage queues.
 */
public class TemporaryStorageControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.TemporaryStorageControl
{

  @Override
  public void delete(TransactionEnvironment environment, TransactionTags parmTags,
                     Object[] parmValues)
  {

    // With neither QUEUE nor QNAME present the command does nothing.
    int pn = parmTags.indexOf("QUEUE");
    if (pn < 0)
    {
      pn = parmTags.indexOf("QNAME");
    }
    if (pn >= 0)
    {
      String queueName = ParameterParser.toString(parmValues[pn]).trim();
      String sysid = null;
      pn = parmTags.indexOf("SYSID");
      if (pn >= 0)
      {
        // A SYSID that the environment cannot resolve fails with code 53, both here and in read
        // and write.
        sysid = environment.getSysId(ParameterParser.toString(parmValues[pn]).trim());
        if (sysid == null)
        {
          throw new TransactionException(53);
        }
      }
      // The name is passed as trimmed, and the helper cleans it before resolving the queue.
      delete(environment, sysid, queueName);
    }
  }

  @Override
  public void read(TransactionEnvironment environment, TransactionTags parmTags,
                   Object[] parmValues)
  {

    int pn = parmTags.indexOf("QUEUE");
    if (pn < 0)
    {
      pn = parmTags.indexOf("QNAME");
    }
    if (pn >= 0)
    {
      String queueName = fixQueueName(ParameterParser.toString(parmValues[pn]).trim());
      String sysid = null;
      pn = parmTags.indexOf("SYSID");
      if (pn >= 0)
      {
        sysid = environment.getSysId(ParameterParser.toString(parmValues[pn]).trim());
        if (sysid == null)
        {
          throw new TransactionException(53);
        }
      }
      IDatatype into = null;
      pn = parmTags.indexOf("INTO");
      if (pn >= 0)
      {
        into = (IDatatype) parmValues[pn];
      }
      // The buffer size comes from LENGTH when that tag is given, otherwise from the INTO target's
      // own length, and stays -1 when neither is present.
      int length = -1;
      pn = parmTags.indexOf("LENGTH");
      if (pn >= 0)
      {
        length = ParameterParser.toInt(parmValues[pn]);
      }
      else if (into != null)
      {
        length = into.getLength();
      }
      int item = -1;
      pn = parmTags.indexOf("ITEM");
      // NEXT overrides ITEM, leaving item at -1 so that the next item is read.
      if (!parmTags.contains("NEXT"))
      {
        if (pn >= 0)
        {
          item = ParameterParser.toInt(parmValues[pn]);
        }
      }

      String fullsysid = fullQueueName(environment, sysid, queueName);

      // A queue that does not yet exist is an error (code 44, reason 1) unless it is the one case
      // built on demand.
      if (!environment.exists(fullsysid))
      {
        //Only the CMAPTSQ queue of the CMAP transaction is built on demand, from the BMS map names.
        if ((!("cmap".equalsIgnoreCase(environment.getTransactionId())))
            || (!("CMAPTSQ".equalsIgnoreCase(queueName))))
        {
          throw new TransactionException(queueName,
                                         44,
                                         1);
        }
        // Tags and the values array below line up by position: ret goes with EIBRSRCE, the data
        // field with FROM, the item field with ITEM, the length field with LENGTH and the name
        // field with QUEUE. There is no REWRITE tag, so each call appends.
        TransactionTags tags = TransactionTags.valueOf(new String[]
                                                       {
                                                         "EIBRSRCE", "FROM",
                                                         "ITEM", "LENGTH",
                                                         "QUEUE",
                                                         "TS", "WRITEQ"
                                                       });
        SortedSet<String> bmsMaps = ClassPathUtils.getBMSMapList();
        UnbufferedMemory cmaptsqmem = new UnbufferedMemory(140, "cmaptsq.wrk");
        Variable ret = new Variable();
        Binary tsQueueItem = new Binary();
        Binary tsQueueLen = new Binary();
        Variable tsQueueName = new Variable();
        Variable tsQueueData = new Variable();
        Variable tsData = new Variable();
        // A 29-byte record: an 8-byte queue name at offset 0, a 2-byte length at 8, a 2-byte item
        // number at 10 and 17 bytes of data at 12, all grouped under TS-DATA.
        tsQueueName.declare(cmaptsqmem, 0, 8, "TS-QUEUE-NAME", null, "CMAPTSQ", tsData, null, tsQueueLen, 0);
        tsQueueLen.declare(cmaptsqmem, 8, 2, "TS-QUEUE-LEN", 4, null,
                           tsData, null, tsQueueItem, 71303168);
        tsQueueItem.declare(cmaptsqmem, 10, 2, "TS-QUEUE-ITEM", 4, null,
                            tsData, null, tsQueueData, 71303168);
        tsQueueData.declare(cmaptsqmem, 12, 17, "TS-QUEUE-DATA", null, null, tsData, null, null, 0);
        tsData.declare(cmaptsqmem, 0, 29, "TS-DATA", null, null, null, tsQueueName, null, 0);
        int tsItem = 0;
        // Maps are written in the sorted set's order and numbered from 1, with LENGTH set to each
        // name's length, so only that many bytes of the data field are stored.
        for (String mapName : bmsMaps)
        {
          tsQueueLen.fromInt(mapName.length());
          tsItem++;
          tsQueueItem.fromInt(tsItem);
          tsQueueData.fromText(mapName);
          write(environment, tags,
                new Object[]
                       {
            ret, tsQueueData,
            tsQueueItem, tsQueueLen, tsQueueName,
            null, null
                       });
        }
      }

      //Get the queue.
      TransactionQueue queue = environment.obtainTransactionQueue(fullsysid);
      // A queue the environment cannot supply fails with code 44, reason 2.
      if (queue == null)
      {
        throw new TransactionException(queueName,
                                       44,
                                       2);
      }
      //Browse the queue for the item.
      byte[] item_value = read(queue, true, item);
      if (into != null)
      {
        // A length shorter than the item copies only its first bytes. A negative or larger length
        // copies the whole item.
        if (length >= 0 && length < item_value.length)
        {
          into.fromByteArray(item_value, 0, length);
        }
        else
        {
          into.fromByteArray(item_value);
        }
        if (into instanceof Variable)
        {
          ((Variable) into).validateNumericContent();
        }
      }
      else
      {
        int setParm = parmTags.indexOf("SET");
        if (setParm >= 0)
        {
          // Without INTO, SET gets the item bytes: a DataPointer is pointed at a new Variable
          // wrapping them, or a Variable is rebased onto them.
          if (parmValues[setParm] instanceof DataPointer)
          {
            Variable newTempStoreMem = new Variable(item_value);
            ((DataPointer) parmValues[setParm]).setPointerToAddress(newTempStoreMem);
          }
          else if (parmValues[setParm] instanceof Variable)
          {
            ((Variable) parmValues[setParm]).rebasePointerToSharedBytes(item_value);
          }
          else
          {
            throw (new TransactionException("SET must reference a POINTER",
                                            16));
          }
        }
      }
      pn = parmTags.indexOf("NUMITEMS");
      if (pn >= 0)
      {
        if (ParameterParser.isModifiable(parmValues[pn]))
        {
          ((IDatatype) parmValues[pn]).fromInt(queue.size());
        }
      }
      pn = parmTags.indexOf("LENGTH");
      if (pn >= 0)
      {
        // LENGTH is overwritten with the full item length, not with the number of bytes copied.
        if (ParameterParser.isModifiable(parmValues[pn]))
        {
          ((IDatatype) parmValues[pn]).fromInt(item_value.length);
        }
      }
      if (parmTags.indexOf("INTO") >= 0)
      {
        if (length >= 0)
        {
          // The caller's length was kept in the local variable, so truncation is still detected
          // here. With an item of 100 bytes and LENGTH 80, INTO gets 80 bytes, LENGTH becomes 100,
          // and then code 22 is raised.
          if (length < item_value.length)
          {
            throw new TransactionException("Actual length read greater than specified length",
                                           22);
          }
        }
      }
    }
  }

  private String fixQueueName(String queueName)
  {

    // Every character other than letters, digits, $, _ and @ becomes a dash, so "MY Q#1" becomes
    // "MY-Q-1".
    return(queueName.replaceAll("[^a-zA-Z0-9$_@]", "-"));
  }

  /*
   * The queue that READQ, DELETEQ and INQUIRE TSQUEUE find for a queue name: under its auxiliary, main or own
   * entry, the default entry, else its AUTOGEN_ queue.
   */
  static String fullQueueName(TransactionEnvironment environment, String sysid, String queueName)
  {
    // The first lookup that gives a non-null name wins. The AUTOGEN_ fallback means the result is
    // never null, so with no configuration "ABC" resolves to "AUTOGEN_ABC".
    String fullsysid = environment.getBaseSysidName("queue.", sysid, queueName + ".auxiliary");
    if (fullsysid == null)
    {
      fullsysid = environment.getBaseSysidName("queue.", sysid, queueName + ".main");
    }
    if (fullsysid == null)
    {
      fullsysid = environment.getBaseSysidName("queue.", sysid, queueName);
    }
    if (fullsysid == null)
    {
      fullsysid = environment.getBaseSysidName("queue.", sysid, "default");
    }
    if (fullsysid == null)
    {
      fullsysid = "AUTOGEN_" + queueName;
    }
    return(fullsysid);
  }

  @Override
  public void write(TransactionEnvironment environment, TransactionTags parmTags,
                    Object[] parmValues)
  {

    int pn = parmTags.indexOf("QUEUE");
    if (pn < 0)
    {
      pn = parmTags.indexOf("QNAME");
    }
    if (pn >= 0)
    {
      String queueName = fixQueueName(ParameterParser.toString(parmValues[pn]).trim());
      String sysid = null;
      pn = parmTags.indexOf("SYSID");
      if (pn >= 0)
      {
        sysid = environment.getSysId(ParameterParser.toString(parmValues[pn]).trim());
        if (sysid == null)
        {
          throw new TransactionException(53);
        }
      }
      byte[] item_value = null;
      int length = -1;
      pn = parmTags.indexOf("LENGTH");
      if (pn >= 0)
      {
        length = ParameterParser.toInt(parmValues[pn]);
        // An explicit LENGTH must lie in 1..32763, or the command fails with code 22.
        if (length <= 0 || length > 32763)
        {
          throw (new TransactionException("Length not in [1,32763]", 22));
        }
      }
      pn = parmTags.indexOf("FROM");
      if (pn >= 0)
      {
        if (parmValues[pn] instanceof IDatatype)
        {
          // With a LENGTH, exactly that many bytes are taken from the FROM datatype. Without one,
          // its whole byte form and declared length are used.
          if (length != -1)
          {
            item_value = new byte[length];
            ((IDatatype) parmValues[pn]).toByteArray(item_value, 0, length);
          }
          else
          {
            item_value = ((IDatatype) parmValues[pn]).toByteArray();
            length = ((IDatatype) parmValues[pn]).getLength();
          }
        }
        else if (parmValues[pn] instanceof byte[])
        {
          item_value = (byte[]) parmValues[pn];
        }
        else
        {
          // A FROM that is neither a datatype nor a byte array is stored as the platform-default
          // bytes of its string form.
          item_value = String.valueOf(parmValues[pn]).getBytes();
        }
      }
      if (item_value != null)
      {
        // A length taken from the data itself must meet the same 1..32763 range.
        if (length < 0)
        {
          length = item_value.length;
          if (length <= 0 || length > 32763)
          {
            throw (new TransactionException("Length not in [1,32763]", 22));
          }
        }
        //round length to proper size.
        if (length < item_value.length)
        {
          byte[] newbytes = new byte[length];
          System.arraycopy(item_value, 0, newbytes, 0, length);
          item_value = newbytes;
        }
        else if (length > item_value.length)
        {
          byte[] newbytes = new byte[length];
          System.arraycopy(item_value, 0, newbytes, 0, item_value.length);
          item_value = newbytes;
        }
      }
      boolean noSuspend = parmTags.contains("NOSUSPEND");
      pn = parmTags.indexOf("ITEM");
      int rewriteItem = -1;
      boolean rewriteIt = false;
      if (pn >= 0)
      {
        // ITEM is an input only when REWRITE is present. Otherwise it is an output that receives
        // the number of the new item.
        rewriteIt = parmTags.contains("REWRITE");
        if (rewriteIt)
        {
          rewriteItem = ParameterParser.toInt(parmValues[pn]);
        }
      }

      String fullsysid = null;
      // Unlike fullQueueName, only one of the .main or .auxiliary entries is tried, chosen by
      // MAIN, before the plain, default and AUTOGEN_ names.
      if (parmTags.contains("MAIN"))
      {
        fullsysid = environment.getBaseSysidName("queue.", sysid, queueName + ".main");
      }
      else
      {
        fullsysid = environment.getBaseSysidName("queue.", sysid, queueName + ".auxiliary");
      }
      if (fullsysid == null)
      {
        fullsysid = environment.getBaseSysidName("queue.", sysid, queueName);
      }
      if (fullsysid == null)
      {
        fullsysid = environment.getBaseSysidName("queue.", sysid, "default");
      }
      if (fullsysid == null)
      {
        fullsysid = "AUTOGEN_" + queueName;
      }
      TransactionQueue queue = environment.obtainTransactionQueue(fullsysid);
      if (queue == null)
      {
        throw new TransactionException(queueName,
                                       44,
                                       2);
      }
      //Write or rewrite the item.
      int insert_point = -1;
      int newItem = write(queue, rewriteItem, item_value, noSuspend);
      // A negative result raises code 18 only under NOSUSPEND. Without it the command goes on and
      // reports the queue size.
      if (newItem < 0)
      {
        if (noSuspend)
        {
          throw (new TransactionException(18));
        }
      }
      pn = parmTags.indexOf("NUMITEMS");
      if (pn >= 0)
      {
        if (ParameterParser.isModifiable(parmValues[pn]))
        {
          ((IDatatype) parmValues[pn]).fromInt(queue.size());
        }
      }
      pn = parmTags.indexOf("ITEM");
      if (!rewriteIt)
      {
        if (pn >= 0)
        {
          if (ParameterParser.isModifiable(parmValues[pn]))
          {
            ((IDatatype) parmValues[pn]).fromInt(newItem + 1);
          }
        }
      }
    }
  }

  protected byte[] read(TransactionQueue queue, boolean destructive, int item)
  {

    byte[] item_value = null;

    //Browse the queue for the item.
    Object itemValue = null;
    // A positive item number reads that 1-based item at index item-1, and anything else reads the
    // next item.
    if (item > 0)
    {
      itemValue = queue.browse(destructive, item - 1);
    }
    else
    {
      itemValue = queue.browse(destructive);
    }
    if (itemValue == null)
    {
      // A missing item fails with code 26, and the message names either the item number or NEXT.
      throw (new TransactionException(
                                      item > 0 ?
                                                 ("Item number " + item + " cannot be found in temporary storage queue. ") :
                                                 "NEXT item cannot be found in temporary storage queue. ",
                                      26));
    }
    item_value = queue.convertToBytes(itemValue);
    return(item_value);
  }

  protected int write(TransactionQueue queue, int rewriteItem, byte[] item_value, boolean noSuspend)
  {

    int newItem = -1;

    //Rewrite the given item or append a new one.
    if (rewriteItem > 0)
    {
      // A positive rewrite number replaces the item at index rewriteItem-1. Any other value
      // appends. The queue's own result is returned unchanged.
      newItem = queue.rewrite(rewriteItem - 1, item_value);
    }
    else
    {
      newItem = queue.enq(item_value);
    }
    return(newItem);
  }

  protected void delete(TransactionEnvironment environment, String sysId, String queueName)
  {

    // The name is cleaned here because the public delete passes it through only trimmed.
    queueName = fixQueueName(queueName);
    String fullsysid = fullQueueName(environment, sysId, queueName);
    TransactionQueue queue = environment.obtainTransactionQueue(fullsysid);
    if (queue == null)
    {
      throw new TransactionException(queueName,
                                     44,
                                     2);
    }
    // The call passes false to the queue's delete. A queue that cannot be obtained fails first
    // with code 44, reason 2.
    queue.delete(false);
  }

}
