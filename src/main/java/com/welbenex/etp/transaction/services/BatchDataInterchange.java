/*
 * Translates each batch data interchange command into typed arguments and hands them to a
 * protected overload of the same name. A command arrives as a TransactionTags list of option names
 * plus a parallel parameters array, and the index that indexOf returns for a tag selects that
 * tag's value. Each public method normalizes the destination id, volume name, data buffer and,
 * where used, a record key or relative record number, then calls its overload; every overload
 * shown throws TransactionException(132) unless a subclass overrides it. The destination id lives
 * in an instance field, so a command that names no destination reuses the one left by an earlier
 * command on the same instance, and getDestinationId reports it. receive works the other way
 * round: it pulls bytes from its overload and writes them, and their length, back into the
 * caller's parameters.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * Only the tag names tested below are read by each command; any other tags in the list are
 * ignored, and a tag's parameter is touched only when that tag is present.
 */
public class BatchDataInterchange extends DefaultTransactionService implements com.welbenex.etp.transaction.api.BatchDataInterchange {
    /**
     * Last destination id set by any command except receive; it is null until a command supplies
     * DESTID or a device tag and is never reset, so a value carries over into later commands that
     * name no destination.
     */
    private String destid = null;
    public BatchDataInterchange() {}
        /**
         * Takes the destination either from DESTID, optionally cut by DESTIDLENG, or, when DESTID
         * is absent, from SUBADDR plus the first device tag found; radio is true only in that
         * device case. end, send and wait resolve the destination the same way.
         */
        @Override
        public void abort(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] parameters) {
            boolean radio = false;
            // A negative result from indexOf is treated as an absent tag; otherwise the same value
            // is used as the index into parameters.
            int i = tags.indexOf("DESTID");
            int subaddr = 0;
            if (i >= 0) {
                destid = ParameterParser.toString(parameters[i]);
                i = tags.indexOf("DESTIDLENG");
                if (i >= 0) {
                    int x = ParameterParser.toInt(parameters[i]);
                    // DESTIDLENG only shortens: a negative length or one at or past the string
                    // length leaves destid as is, e.g. "TERM01" with 4 becomes "TERM", with 6 or 9
                    // it stays "TERM01".
                    if(x < 0 || x >= destid.length()) {
                    } else {
                        destid = destid.substring(0, x);
                    }
                }
            } else {
                // SUBADDR is read only when no DESTID is given; with DESTID, subaddr stays 0 even
                // if SUBADDR is present.
                i = tags.indexOf("SUBADDR");
                if (i >= 0) {
                    subaddr = ParameterParser.toInt(parameters[i]);
                }
                // The tags are checked in a fixed order, so when several are present the first one
                // wins, e.g. PRINT with CARD gives "PRINT". If none matches, destid keeps its
                // earlier value and radio stays false.
                if(tags.contains("CONSOLE")) {
                    destid = "CONSOLE";
                    radio = true;
                }else
                if(tags.contains("PRINT")){
                    destid = "PRINT";
                    radio = true;
                }else
                if(tags.contains("CARD")) {
                    destid = "CARD";
                    radio = true;
                }else
                if(tags.contains("WPMEDIA1")) {
                    destid = "WPMEDIA1";
                    radio = true;
                }else
                if(tags.contains("WPMEDIA2")) {
                    destid = "WPMEDIA2";
                    radio = true;
                }else
                if(tags.contains("WPMEDIA3")) {
                    destid = "WPMEDIA3";
                    radio = true;
                }else
                if(tags.contains("WPMEDIA4")) {
                    destid = "WPMEDIA4";
                    radio = true;
                }
            }
            // VOLUME is optional and stays null when absent; VOLUMELENG trims it under the same
            // rule as DESTIDLENG.
            String volume = null;
            i = tags.indexOf("VOLUME");
            if (i >= 0) {
                volume = ParameterParser.toString(parameters[i]);
                i = tags.indexOf("VOLUMELENG");
                if (i >= 0) {
                    int x = ParameterParser.toInt(parameters[i]);
                    if(x < 0 || x >= volume.length()) {
                    } else {
                        volume = volume.substring(0, x);
                    }
                }
            }
            // Passes the local radio and subaddr but the destid field, which may still hold a
            // value from a previous call.
            abort(environment, volume, destid, subaddr, radio);
        }
        /**
         * Unless overridden, rejects the command with TransactionException(132), by which time
         * destid has already been updated.
         */
        protected void abort(com.welbenex.etp.transaction.api.TransactionEnvironment environment, String volume, String destid, int subaddr, boolean radio) {
            throw new TransactionException(132);
        }
        /**
         * Parses destination, volume and data, then picks one of two overloads by how the record
         * is addressed: RIDFLD with RRN passes the RIDFLD value as an int record number plus
         * NUMREC, RIDFLD alone passes it as key bytes, and no RIDFLD passes a null key.
         */
        @Override
        public void add(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] parameters) {
            int i = tags.indexOf("DESTID");
            if (i >= 0) {
                // Only DESTID is consulted here; a missing DESTID leaves destid unchanged, and
                // device tags and SUBADDR are not read by this command.
                destid = ParameterParser.toString(parameters[i]);
                i = tags.indexOf("DESTIDLENG");
                if (i >= 0) {
                    int x = ParameterParser.toInt(parameters[i]);
                    if(x < 0 || x >= destid.length()) {
                    } else {
                        destid = destid.substring(0, x);
                    }
                }
            }
            String volume = null;
            i = tags.indexOf("VOLUME");
            if (i >= 0) {
                volume = ParameterParser.toString(parameters[i]);
                i = tags.indexOf("VOLUMELENG");
                if (i >= 0) {
                    int x = ParameterParser.toInt(parameters[i]);
                    if(x < 0 || x >= volume.length()) {
                    } else {
                        volume = volume.substring(0, x);
                    }
                }
            }
            // FROM supplies the bytes; without it data stays null and LENGTH is ignored.
            byte[] data = null;
            i = tags.indexOf("FROM");
            if (i >= 0) {
                data = ParameterParser.toByteArray(parameters[i]);
                i = tags.indexOf("LENGTH");
                if (i >= 0) {
                    final int x = ParameterParser.toInt(parameters[i]);
                    // LENGTH resizes the buffer in both directions: a shorter length truncates, a
                    // longer one copies everything and leaves the tail zero-filled, since new byte
                    // arrays start zeroed. For 5 bytes, LENGTH 3 gives the first 3 and LENGTH 8
                    // gives the 5 bytes plus 3 zeros; a negative or equal length keeps the array
                    // as is.
                    if(x != data.length && x >= 0) {
                        byte[] b = new byte[x];
                        if(x < data.length) {
                            System.arraycopy(data, 0, b, 0, x);
                        } else {
                            System.arraycopy(data, 0, b, 0, data.length);
                        }
                        data = b;
                    }
                }
            }
            // DEFRESP and NOWAIT are plain flags: their presence alone sets them and no parameter
            // value is read.
            boolean newrep = tags.contains("DEFRESP");
            boolean nowait = tags.contains("NOWAIT");
            i = tags.indexOf("RIDFLD");
            if (i >= 0) {
                // i is reused here: it first holds the RIDFLD tag position, then becomes the
                // record number read from that parameter.
                if (tags.contains("RRN")) {
                    i = ParameterParser.toInt(parameters[i]);
                    int nelements = 0;
                    int n = tags.indexOf("NUMREC");
                    // Without NUMREC the count passed on is 0.
                    if (n >= 0) {
                        nelements = ParameterParser.toInt(parameters[n]);
                    }
                    add(environment, volume, destid, data, newrep, nowait, i, nelements);
                } else {
                    // The key goes on at its converted length; add applies no KEYLENGTH or
                    // KEYNUMBER.
                    byte[] key = ParameterParser.toByteArray(parameters[i]);
                    add(environment, volume, destid, data, newrep, nowait, key);
                }
            } else {
                add(environment, volume, destid, data, newrep, nowait, null);
            }
        }
        /**
         * Keyed form of add, also called with a null key when no RIDFLD is given; throws
         * TransactionException(132) unless overridden.
         */
        protected void add(com.welbenex.etp.transaction.api.TransactionEnvironment environment, String volume, String destid, byte[] data, boolean newrep, boolean nowait, byte[] key) {
            throw new TransactionException(132);
        }
        /**
         * Record-number form of add: i is the record number from RIDFLD and nelements the NUMREC
         * count; throws TransactionException(132) unless overridden.
         */
        protected void add(com.welbenex.etp.transaction.api.TransactionEnvironment environment, String volume, String destid, byte[] data, boolean newrep, boolean nowait, int i, int nelements) {
            throw new TransactionException(132);
        }
        /**
         * Resolves destination, subaddress, radio and volume exactly as abort does and forwards
         * them; it reads no data or record options.
         */
        @Override
        public void end(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] parameters) {
            boolean radio = false;
            int i = tags.indexOf("DESTID");
            int subaddr = 0;
            if (i >= 0) {
                destid = ParameterParser.toString(parameters[i]);
                i = tags.indexOf("DESTIDLENG");
                if (i >= 0) {
                    int x = ParameterParser.toInt(parameters[i]);
                    if(x < 0 || x >= destid.length()) {
                    } else {
                        destid = destid.substring(0, x);
                    }
                }
            } else {
                i = tags.indexOf("SUBADDR");
                if (i >= 0) {
                    subaddr = ParameterParser.toInt(parameters[i]);
                }
                // Same device precedence as abort: the first matching tag sets destid and radio,
                // and with no match both keep their prior state.
                if(tags.contains("CONSOLE")) {
                    destid = "CONSOLE";
                    radio = true;
                }else
                if(tags.contains("PRINT")){
                    destid = "PRINT";
                    radio = true;
                }else
                if(tags.contains("CARD")) {
                    destid = "CARD";
                    radio = true;
                }else
                if(tags.contains("WPMEDIA1")) {
                    destid = "WPMEDIA1";
                    radio = true;
                }else
                if(tags.contains("WPMEDIA2")) {
                    destid = "WPMEDIA2";
                    radio = true;
                }else
                if(tags.contains("WPMEDIA3")) {
                    destid = "WPMEDIA3";
                    radio = true;
                }else
                if(tags.contains("WPMEDIA4")) {
                    destid = "WPMEDIA4";
                    radio = true;
                }
            }
            String volume = null;
            i = tags.indexOf("VOLUME");
            if (i >= 0) {
                volume = ParameterParser.toString(parameters[i]);
                i = tags.indexOf("VOLUMELENG");
                if (i >= 0) {
                    int x = ParameterParser.toInt(parameters[i]);
                    if(x < 0 || x >= volume.length()) {
                    } else {
                        volume = volume.substring(0, x);
                    }
                }
            }
            end(environment, volume, destid, subaddr, radio);
        }
        /**
         * Throws TransactionException(132) unless overridden; destid has already been changed by
         * then.
         */
        protected void end(com.welbenex.etp.transaction.api.TransactionEnvironment environment, String volume, String destid, int subaddr, boolean radio) {
            throw new TransactionException(132);
        }
        /**
         * Parses like add, but on the keyed path it also resizes the key by KEYLENGTH and reads
         * KEYNUMBER before calling the keyed overload.
         */
        @Override
        public void erase(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] parameters) {
            int i = tags.indexOf("DESTID");
            if (i >= 0) {
                destid = ParameterParser.toString(parameters[i]);
                i = tags.indexOf("DESTIDLENG");
                if (i >= 0) {
                    int x = ParameterParser.toInt(parameters[i]);
                    if(x < 0 || x >= destid.length()) {
                    } else {
                        destid = destid.substring(0, x);
                    }
                }
            }
            String volume = null;
            i = tags.indexOf("VOLUME");
            if (i >= 0) {
                volume = ParameterParser.toString(parameters[i]);
                i = tags.indexOf("VOLUMELENG");
                if (i >= 0) {
                    int x = ParameterParser.toInt(parameters[i]);
                    if(x < 0 || x >= volume.length()) {
                    } else {
                        volume = volume.substring(0, x);
                    }
                }
            }
            byte[] data = null;
            i = tags.indexOf("FROM");
            if (i >= 0) {
                data = ParameterParser.toByteArray(parameters[i]);
                i = tags.indexOf("LENGTH");
                if (i >= 0) {
                    final int x = ParameterParser.toInt(parameters[i]);
                    if(x != data.length && x >= 0) {
                        byte[] b = new byte[x];
                        if(x < data.length) {
                            System.arraycopy(data, 0, b, 0, x);
                        } else {
                            System.arraycopy(data, 0, b, 0, data.length);
                        }
                        data = b;
                    }
                }
            }
            boolean newrep = tags.contains("DEFRESP");
            boolean nowait = tags.contains("NOWAIT");
            i = tags.indexOf("RIDFLD");
            if (i >= 0) {
                if (tags.contains("RRN")) {
                    i = ParameterParser.toInt(parameters[i]);
                    int nelements = 0;
                    int n = tags.indexOf("NUMREC");
                    if (n >= 0) {
                        nelements = ParameterParser.toInt(parameters[n]);
                    }
                    erase(environment, volume, destid, data, newrep, nowait, i, nelements);
                } else {
                    byte[] key = ParameterParser.toByteArray(parameters[i]);
                    int nkey = 1;
                    // KEYLENGTH resizes the key the way LENGTH resizes data, e.g. a 4-byte key
                    // with KEYLENGTH 6 gains two zero bytes and with KEYLENGTH 2 keeps its first
                    // two; a negative value is ignored.
                    int n = tags.indexOf("KEYLENGTH");
                if (n >= 0) {
                        int x = ParameterParser.toInt(parameters[n]);
                        if(x != key.length && x >= 0) {
                            byte[] b = new byte[x];
                            if(x > key.length) {
                                System.arraycopy(key, 0, b, 0, key.length);
                            } else {
                                System.arraycopy(key, 0, b, 0, x);
                            }
                            key = b;
                        }
                    }
                    // KEYNUMBER replaces the default of 1 used whenever a key is present.
                    n = tags.indexOf("KEYNUMBER");
                if (n >= 0) {
                        nkey = ParameterParser.toInt(parameters[n]);
                    }
                    erase(environment, volume, destid, data, newrep, nowait, key, nkey);
                }
            } else {
                // With no RIDFLD the keyed overload gets a null key and a key number of 0, not the
                // default 1.
                erase(environment, volume, destid, data, newrep, nowait, null, 0);
            }
        }
        /**
         * Keyed form of erase, receiving the resized key and its key number; throws
         * TransactionException(132) unless overridden.
         */
        protected void erase(com.welbenex.etp.transaction.api.TransactionEnvironment environment, String volume, String destid, byte[] data, boolean newrep, boolean nowait, byte[] key, int nkey) {
            throw new TransactionException(132);
        }
        /**
         * Record-number form of erase with the NUMREC count, or 0 without it; throws
         * TransactionException(132) unless overridden.
         */
        protected void erase(com.welbenex.etp.transaction.api.TransactionEnvironment environment, String volume, String destid, byte[] data, boolean newrep, boolean nowait, int i, int nelements) {
            throw new TransactionException(132);
        }
        /**
         * Parses destination, volume and FROM data the same way as add; the note overload receives
         * volume, destid and an int taken from RIDFLD.
         */
        @Override
        public void note(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] parameters) {
            int i = tags.indexOf("DESTID");
            if (i >= 0) {
                destid = ParameterParser.toString(parameters[i]);
                i = tags.indexOf("DESTIDLENG");
                if (i >= 0) {
                    int x = ParameterParser.toInt(parameters[i]);
                    if(x < 0 || x >= destid.length()) {
                    } else {
                        destid = destid.substring(0, x);
                    }
                }
            }
            String volume = null;
            i = tags.indexOf("VOLUME");
            if (i >= 0) {
                volume = ParameterParser.toString(parameters[i]);
                i = tags.indexOf("VOLUMELENG");
                if (i >= 0) {
                    int x = ParameterParser.toInt(parameters[i]);
                    if(x < 0 || x >= volume.length()) {
                    } else {
                        volume = volume.substring(0, x);
                    }
                }
            }
            byte[] data = null;
            i = tags.indexOf("FROM");
            if (i >= 0) {
                data = ParameterParser.toByteArray(parameters[i]);
                i = tags.indexOf("LENGTH");
                if (i >= 0) {
                    final int x = ParameterParser.toInt(parameters[i]);
                    if(x != data.length && x >= 0) {
                        byte[] b = new byte[x];
                        if(x < data.length) {
                            System.arraycopy(data, 0, b, 0, x);
                        } else {
                            System.arraycopy(data, 0, b, 0, data.length);
                        }
                        data = b;
                    }
                }
            }
            // RIDFLD is read as an int here whether or not RRN is present; when RIDFLD is absent,
            // 0 is passed.
            i = tags.indexOf("RIDFLD");
            if (i >= 0) {
                i = ParameterParser.toInt(parameters[i]);
                note(environment, volume, destid, i);
            } else {
                note(environment, volume, destid, 0);
            }
        }
        /**
         * Throws TransactionException(132) unless overridden.
         */
        protected void note(com.welbenex.etp.transaction.api.TransactionEnvironment environment, String volume, String destid, int i) {
            throw new TransactionException(132);
        }
        /**
         * Resolves only destination and volume, with the same DESTID and VOLUME trimming rules as
         * the other commands, and forwards them.
         */
        @Override
        public void query(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] parameters) {
            int i = tags.indexOf("DESTID");
            if (i >= 0) {
                destid = ParameterParser.toString(parameters[i]);
                i = tags.indexOf("DESTIDLENG");
                if (i >= 0) {
                    int x = ParameterParser.toInt(parameters[i]);
                    if(x < 0 || x >= destid.length()) {
                    } else {
                        destid = destid.substring(0, x);
                    }
                }
            }
            String volume = null;
            i = tags.indexOf("VOLUME");
            if (i >= 0) {
                volume = ParameterParser.toString(parameters[i]);
                i = tags.indexOf("VOLUMELENG");
                if (i >= 0) {
                    int x = ParameterParser.toInt(parameters[i]);
                    if(x < 0 || x >= volume.length()) {
                    } else {
                        volume = volume.substring(0, x);
                    }
                }
            }
            query(environment, volume, destid);
        }
        /**
         * Throws TransactionException(132) unless overridden.
         */
        protected void query(com.welbenex.etp.transaction.api.TransactionEnvironment environment, String volume, String destid) {
            throw new TransactionException(132);
        }
        /**
         * Fetches bytes from the receive overload and delivers them through INTO or SET, then
         * reports the delivered length through the LENGTH parameter, which is read as an input
         * limit and written back as the output value. It never reads or changes destid.
         */
        @Override
        public void receive(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] parameters) {
            // n is the caller's maximum length; -1 means no LENGTH was given, so nothing is
            // truncated.
            int n = -1;
            int len = tags.indexOf("LENGTH");
            if(len >= 0) {
                n = ParameterParser.toInt(parameters[len]);
            }
            byte[] data = receive(environment);
            // A null result is treated as an empty message, so the length written back is then 0.
            if(data == null) {
                data = new byte[0];
            }
            boolean toobig = false;
            int i = tags.indexOf("INTO");
            if (i >= 0) {
                // data longer than the given length is truncated and reported
                if(n >= 0 && n < data.length) {
                    // For example, LENGTH 10 with 25 bytes received keeps the first 10 and flags
                    // the call for the error raised at the end.
                    toobig = true;
                    byte[] b = new byte[n];
                    System.arraycopy(data, 0, b, 0, n);
                    data = b;
                }
                ((IDatatype) parameters[i]).fromByteArray(data);
            } else {
                // SET takes the bytes at full size with no LENGTH truncation, and stores them by
                // replacing the array slot itself instead of filling an existing datatype.
                i = tags.indexOf("SET");
                if (i >= 0) {
                    parameters[i] = data;
                }
            }
            // Written after delivery, so with INTO the reported length is the truncated size, 10
            // in the example above, while with SET it is the full size; the LENGTH parameter has
            // to be an IDatatype for the cast.
            if(len >= 0) {
                ((IDatatype) parameters[len]).fromInt(data.length);
            }
            // Thrown only after the data and length have been stored, so the caller still holds
            // the truncated message when TransactionException(22) is raised.
            if(toobig) {
                throw new TransactionException(22);
            }
        }
        /**
         * Supplies the received bytes; throws TransactionException(132) unless overridden.
         */
        protected byte[] receive(com.welbenex.etp.transaction.api.TransactionEnvironment environment) {
            throw new TransactionException(132);
        }
        /**
         * Parses like erase: destination, volume, data with LENGTH, the two flags, and either a
         * record number with NUMREC or a key adjusted by KEYLENGTH and KEYNUMBER.
         */
        @Override
        public void replace(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] parameters) {
            int i = tags.indexOf("DESTID");
            if (i >= 0) {
                destid = ParameterParser.toString(parameters[i]);
                i = tags.indexOf("DESTIDLENG");
                if (i >= 0) {
                    int x = ParameterParser.toInt(parameters[i]);
                    if(x < 0 || x >= destid.length()) {
                    } else {
                        destid = destid.substring(0, x);
                    }
                }
            }
            String volume = null;
            i = tags.indexOf("VOLUME");
            if (i >= 0) {
                volume = ParameterParser.toString(parameters[i]);
                i = tags.indexOf("VOLUMELENG");
                if (i >= 0) {
                    int x = ParameterParser.toInt(parameters[i]);
                    if(x < 0 || x >= volume.length()) {
                    } else {
                        volume = volume.substring(0, x);
                    }
                }
            }
            byte[] data = null;
            i = tags.indexOf("FROM");
            if (i >= 0) {
                data = ParameterParser.toByteArray(parameters[i]);
                i = tags.indexOf("LENGTH");
                if (i >= 0) {
                    final int x = ParameterParser.toInt(parameters[i]);
                    if(x != data.length && x >= 0) {
                        byte[] b = new byte[x];
                        if(x < data.length) {
                            System.arraycopy(data, 0, b, 0, x);
                        } else {
                            System.arraycopy(data, 0, b, 0, data.length);
                        }
                        data = b;
                    }
                }
            }
            boolean newrep = tags.contains("DEFRESP");
            boolean nowait = tags.contains("NOWAIT");
            i = tags.indexOf("RIDFLD");
            if (i >= 0) {
                if (tags.contains("RRN")) {
                    i = ParameterParser.toInt(parameters[i]);
                    int nelements = 0;
                    int n = tags.indexOf("NUMREC");
                    if (n >= 0) {
                        nelements = ParameterParser.toInt(parameters[n]);
                    }
                    replace(environment, volume, destid, data, newrep, nowait, i, nelements);
                } else {
                    byte[] key = ParameterParser.toByteArray(parameters[i]);
                    int nkey = 1;
                    int n = tags.indexOf("KEYLENGTH");
                    if (n >= 0) {
                        int x = ParameterParser.toInt(parameters[n]);
                        // A KEYLENGTH equal to the key's length, or a negative one, leaves the key
                        // array unchanged.
                        if(x != key.length && x >= 0) {
                            byte[] b = new byte[x];
                            if(x > key.length) {
                                System.arraycopy(key, 0, b, 0, key.length);
                            } else {
                                System.arraycopy(key, 0, b, 0, x);
                            }
                            key = b;
                        }
                    }
                    n = tags.indexOf("KEYNUMBER");
                    if (n >= 0) {
                        nkey = ParameterParser.toInt(parameters[n]);
                    }
                    replace(environment, volume, destid, data, newrep, nowait, key, nkey);
                }
            } else {
                // As in erase, no RIDFLD yields a null key with key number 0.
                replace(environment, volume, destid, data, newrep, nowait, null, 0);
            }
        }
        /**
         * Keyed form of replace; throws TransactionException(132) unless overridden.
         */
        protected void replace(com.welbenex.etp.transaction.api.TransactionEnvironment environment, String volume, String destid, byte[] data, boolean newrep, boolean nowait, byte[] key, int nkey) {
            throw new TransactionException(132);
        }
        /**
         * Record-number form of replace with the NUMREC count; throws TransactionException(132)
         * unless overridden.
         */
        protected void replace(com.welbenex.etp.transaction.api.TransactionEnvironment environment, String volume, String destid, byte[] data, boolean newrep, boolean nowait, int i, int nelements) {
            throw new TransactionException(132);
        }
        /**
         * Combines the destination rules of abort (DESTID or a device tag, with SUBADDR and radio)
         * with the FROM, LENGTH, DEFRESP and NOWAIT handling of add, and reads no record address.
         */
        @Override
        public void send(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] parameters) {
            boolean radio = false;
            int i = tags.indexOf("DESTID");
            int subaddr = 0;
            if (i >= 0) {
                destid = ParameterParser.toString(parameters[i]);
                i = tags.indexOf("DESTIDLENG");
                if (i >= 0) {
                    int x = ParameterParser.toInt(parameters[i]);
                    if(x < 0 || x >= destid.length()) {
                    } else {
                        destid = destid.substring(0, x);
                    }
                }
            } else {
                i = tags.indexOf("SUBADDR");
                if (i >= 0) {
                    subaddr = ParameterParser.toInt(parameters[i]);
                }
                if(tags.contains("CONSOLE")) {
                    destid = "CONSOLE";
                    radio = true;
                }else
                if(tags.contains("PRINT")){
                    destid = "PRINT";
                    radio = true;
                }else
                if(tags.contains("CARD")) {
                    destid = "CARD";
                    radio = true;
                }else
                if(tags.contains("WPMEDIA1")) {
                    destid = "WPMEDIA1";
                    radio = true;
                }else
                if(tags.contains("WPMEDIA2")) {
                    destid = "WPMEDIA2";
                    radio = true;
                }else
                if(tags.contains("WPMEDIA3")) {
                    destid = "WPMEDIA3";
                    radio = true;
                }else
                if(tags.contains("WPMEDIA4")) {
                    destid = "WPMEDIA4";
                    radio = true;
                }
            }
            String volume = null;
            i = tags.indexOf("VOLUME");
            if (i >= 0) {
                volume = ParameterParser.toString(parameters[i]);
                i = tags.indexOf("VOLUMELENG");
                if (i >= 0) {
                    int x = ParameterParser.toInt(parameters[i]);
                    if(x < 0 || x >= volume.length()) {
                    } else {
                        volume = volume.substring(0, x);
                    }
                }
            }
            byte[] data = null;
            i = tags.indexOf("FROM");
            if (i >= 0) {
                data = ParameterParser.toByteArray(parameters[i]);
                i = tags.indexOf("LENGTH");
                if (i >= 0) {
                    final int x = ParameterParser.toInt(parameters[i]);
                    // LENGTH 0 passes the non-negative check, so a 12-byte FROM with LENGTH 0 is
                    // sent as an empty array.
                    if(x != data.length && x >= 0) {
                        byte[] b = new byte[x];
                        if(x < data.length) {
                            System.arraycopy(data, 0, b, 0, x);
                        } else {
                            System.arraycopy(data, 0, b, 0, data.length);
                        }
                        data = b;
                    }
                }
            }
            boolean newrep = tags.contains("DEFRESP");
            boolean nowait = tags.contains("NOWAIT");
            // destid here is the field, so a send with no DESTID and no device tag goes to
            // whatever destination an earlier command left.
            send(environment, volume, destid, subaddr, radio, data, newrep, nowait);
        }
        /**
         * Receives all parsed send arguments; throws TransactionException(132) unless overridden.
         */
        protected void send(com.welbenex.etp.transaction.api.TransactionEnvironment environment, final String volume, final String destid, final int subaddr, final boolean radio, final byte[] data, final boolean newrep, final boolean nowait) {
            throw new TransactionException(132);
        }
        /**
         * Resolves destination, subaddress, radio and volume exactly as abort and end do. This
         * wait takes arguments, so it overloads rather than hides the final wait methods of
         * Object.
         */
        @Override
        public void wait(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] parameters) {
            boolean radio = false;
            int i = tags.indexOf("DESTID");
            int subaddr = 0;
            if (i >= 0) {
                destid = ParameterParser.toString(parameters[i]);
                i = tags.indexOf("DESTIDLENG");
                if (i >= 0) {
                    int x = ParameterParser.toInt(parameters[i]);
                    if(x < 0 || x >= destid.length()) {
                    } else {
                        destid = destid.substring(0, x);
                    }
                }
            } else {
                i = tags.indexOf("SUBADDR");
                if (i >= 0) {
                    subaddr = ParameterParser.toInt(parameters[i]);
                }
                if(tags.contains("CONSOLE")) {
                    destid = "CONSOLE";
                    radio = true;
                }else
                if(tags.contains("PRINT")){
                    destid = "PRINT";
                    radio = true;
                }else
                if(tags.contains("CARD")) {
                    destid = "CARD";
                    radio = true;
                }else
                if(tags.contains("WPMEDIA1")) {
                    destid = "WPMEDIA1";
                    radio = true;
                }else
                if(tags.contains("WPMEDIA2")) {
                    destid = "WPMEDIA2";
                    radio = true;
                }else
                if(tags.contains("WPMEDIA3")) {
                    destid = "WPMEDIA3";
                    radio = true;
                }else
                if(tags.contains("WPMEDIA4")) {
                    destid = "WPMEDIA4";
                    radio = true;
                }
            }
            String volume = null;
            i = tags.indexOf("VOLUME");
            if (i >= 0) {
                volume = ParameterParser.toString(parameters[i]);
                i = tags.indexOf("VOLUMELENG");
                if (i >= 0) {
                    int x = ParameterParser.toInt(parameters[i]);
                    if(x < 0 || x >= volume.length()) {
                    } else {
                        volume = volume.substring(0, x);
                    }
                }
            }
            // subaddr is 0 whenever DESTID was given, since SUBADDR is read only in the device
            // branch.
            wait(environment, volume, destid, subaddr, radio);
        }
        /**
         * Throws TransactionException(132) unless overridden.
         */
        protected void wait(com.welbenex.etp.transaction.api.TransactionEnvironment environment, String volume, String destid, int subaddr, boolean radio) {
            throw new TransactionException(132);
        }

    /**
     * Returns the destination id stored by the most recent command that set one, or null if none
     * has.
     */
    @Override
    public String getDestinationId() {
        return destid;
    }
}
