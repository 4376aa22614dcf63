/*
 * An unchecked exception that carries a numbered response condition, a secondary RESP2 value, an
 * optional two-byte function code, a six-byte RCODE array and a four-character abend code. The
 * RCODE array and abend code can be derived from static tables indexed by the response code.
 * Constructors either take the codes directly, wrap an arbitrary throwable and map its Java type
 * to a response code, or copy every field from a nested instance of this class after unwrapping an
 * EJBException cause. When no explicit value was set, the getters fall back to the tables: the
 * name from RESP_TEXT, the abend code from ABEND_CODE and the reason bytes from RCODE, chosen by
 * the function byte. getMessage builds these into one RESP(...) line, which the stack-trace
 * overrides print. The static raise turns loosely typed arguments into a thrown instance, and
 * constructors log and print a trace when info logging is on.
 */
package com.welbenex.etp.transaction.exception;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.AbendException;
import com.welbenex.ecs.exec.LogSetup;

import jakarta.ejb.EJBException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

/** Runtime exception carrying a transaction response code (RESP), RESP2, RCODE and abend code. */
public class TransactionException extends RuntimeException implements Serializable {
  private static final long serialVersionUID = 1L;
  public static final int DEFAULT_RESPONSE_CODE = 0;
  public static final int DEFAULT_RESPONSE_CODE_2 = 0;
  /**
   * Returned by getResponseArray when there is neither an explicit array nor a usable table entry;
   * getMessage prints no RCODE part for an array whose six bytes are all zero.
   */
  public static final byte[] DEFAULT_RCODE = {0, 0, 0, 0, 0, 0};
  /**
   * Returned by getExceptionText in place of null or empty text, so callers always get a string of
   * length at least 1.
   */
  public static final String DEFAULT_ERROR_MESSAGE = " ";
  public static final int RESP2_JAVA = 100;
  public static final int RESP2_JAVAX = 200;
  public static final int RESP2_TRANSACTION = 300;
  public static final int RESP2_HCI = 400;
  public static final int RESP2_OTHER = 500;
  public static final int RESP2_NAMING_EXCEPTION = 601;
  public static final int RESP2_NULL_POINTER_EXCEPTION = 602;
  public static final int RESP2_SQL_EXCEPTION = 603;
  /**
   * The response codes from NORMAL up to CANCELLED are dense indices into RESP_TEXT, ABEND_CODE
   * and RCODE: position N of each table must describe the constant whose value is N, so inserting
   * or reordering a constant shifts every later lookup.
   */
  public static final int NORMAL = 0;
  public static final int ERROR = 1;
  public static final int RDATT = 2;
  public static final int WRBRK = 3;
  public static final int EOF = 4;
  public static final int EODS = 5;
  public static final int EOC = 6;
  public static final int INBFMH = 7;
  public static final int ENDINPT = 8;
  public static final int NONVAL = 9;
  public static final int NOSTART = 10;
  public static final int TERMIDERR = 11;
  public static final int FILENOTFOUND = 12;
  public static final int NOTFND = 13;
  public static final int DUPREC = 14;
  public static final int DUPKEY = 15;
  public static final int INVREQ = 16;
  public static final int IOERR = 17;
  public static final int NOSPACE = 18;
  public static final int NOTOPEN = 19;
  public static final int ENDFILE = 20;
  public static final int ILLOGIC = 21;
  public static final int LENGERR = 22;
  public static final int QZERO = 23;
  public static final int SIGNAL = 24;
  public static final int QBUSY = 25;
  public static final int ITEMERR = 26;
  public static final int PGMIDERR = 27;
  public static final int TRANSIDERR = 28;
  public static final int ENDDATA = 29;
  public static final int INVTSREQ = 30;
  public static final int EXPIRED = 31;
  public static final int RETPAGE = 32;
  public static final int RTEFAIL = 33;
  public static final int RTESOME = 34;
  public static final int TSIOERR = 35;
  public static final int MAPFAIL = 36;
  public static final int INVERRTERM = 37;
  public static final int INVMPSZ = 38;
  public static final int IGREQID = 39;
  public static final int OVERFLOW = 40;
  public static final int INVLDC = 41;
  public static final int NOSTG = 42;
  public static final int JIDERR = 43;
  public static final int QIDERR = 44;
  public static final int NOJBUFSP = 45;
  public static final int DSSTAT = 46;
  public static final int SELNERR = 47;
  public static final int FUNCERR = 48;
  public static final int UNEXPIN = 49;
  public static final int NOPASSBKRD = 50;
  public static final int NOPASSBKWR = 51;
  public static final int SEGIDERR = 52;
  public static final int SYSIDERR = 53;
  public static final int ISCINVREQ = 54;
  public static final int ENQBUSY = 55;
  public static final int ENVDEFERR = 56;
  public static final int IGREQCD = 57;
  public static final int SESSIONERR = 58;
  public static final int SYSBUSY = 59;
  public static final int SESSBUSY = 60;
  public static final int NOTALLOC = 61;
  public static final int CBIDERR = 62;
  public static final int INVEXITREQ = 63;
  public static final int INVPARTNSET = 64;
  public static final int INVPARTN = 65;
  public static final int PARTNFAIL = 66;
  public static final int ERROR67 = 67;
  public static final int ERROR68 = 68;
  public static final int USERIDERR = 69;
  public static final int NOTAUTH = 70;
  public static final int VOLIDERR = 71;
  public static final int SUPPRESSED = 72;
  public static final int ERROR73 = 73;
  public static final int ERROR74 = 74;
  public static final int RESIDERR = 75;
  public static final int ERROR76 = 76;
  public static final int ERROR77 = 77;
  public static final int ERROR78 = 78;
  public static final int ERROR79 = 79;
  public static final int NOSPOOL = 80;
  public static final int TERMERR = 81;
  public static final int ROLLEDBACK = 82;
  public static final int END = 83;
  public static final int DISABLED = 84;
  public static final int ALLOCERR = 85;
  public static final int STRELERR = 86;
  public static final int OPENERR = 87;
  public static final int SPOLBUSY = 88;
  public static final int SPOLERR = 89;
  public static final int NODEIDERR = 90;
  public static final int TASKIDERR = 91;
  public static final int TCIDERR = 92;
  public static final int DSNNOTFOUND = 93;
  public static final int LOADING = 94;
  public static final int MODELIDERR = 95;
  public static final int OUTDESCRERR = 96;
  public static final int PARTNERIDERR = 97;
  public static final int PROFILEIDERR = 98;
  public static final int NETNAMERR = 99;
  public static final int LOCKED = 100;
  public static final int RECORDBUSY = 101;
  public static final int UOWNOTFOUND = 102;
  public static final int UOWLNOTFOUND = 103;
  public static final int LINKABEND = 104;
  public static final int CHANGED = 105;
  public static final int PROCESSBUSY = 106;
  public static final int ACTIVITYBUSY = 107;
  public static final int PROCESSERR = 108;
  public static final int ACTIVITYERR = 109;
  public static final int CONTAINERERR = 110;
  public static final int EVENTERR = 111;
  public static final int TOKENERR = 112;
  public static final int NOTFINISHED = 113;
  public static final int POOLERR = 114;
  public static final int TIMERERR = 115;
  public static final int SYMBOLERR = 116;
  public static final int TEMPLATERR = 117;
  public static final int ERROR118 = 118;
  public static final int ERROR119 = 119;
  public static final int ERROR120 = 120;
  public static final int ERROR121 = 121;
  public static final int CHANNELERR = 122;
  public static final int ERROR123 = 123;
  public static final int ERROR124 = 124;
  public static final int ERROR125 = 125;
  public static final int INCOMPLETE = 126;
  public static final int ERROR127 = 127;
  /** Starting response code of Java exceptions */
  public static final int JAVA_THROWABLE = 128;
  public static final int JAVA_EXCEPTION = 129;
  public static final int JAVA_RUNTIME_EXCEPTION = 130;
  public static final int UNIMPLEMENTED = 131;
  public static final int UNSUPPORTED_COMMAND = 132;
  public static final int UNSUPPORTED_OPTION = 133;
  public static final int UNSUPPORTED_VALUE = 134;
  public static final int UNSUPPORTED_SERVICE = 135;
  public static final int MISSING_REQUIRED_OPTION = 136;
  public static final int TIMEOUT = 137;
  public static final int CANCELLED = 138;
  /**
   * AIDKEY lies far beyond the dense range, so no table covers it; getRespText names it through a
   * special case instead of an array lookup.
   */
  public static final int AIDKEY = 1024;
  /**
   * Looked up by getRespText with the response code as index; any code outside the array falls
   * through to the catch there and is named AIDKEY or JAVAERR. ABEND_CODE below follows the same
   * indexing and is read by getAbendCode, getMessage and the abend-aware constructor.
   */
  public static final String[] RESP_TEXT = {"NORMAL", "ERROR", "RDATT",
      "WRBRK", "EOF", "EODS", "EOC", "INBFMH", "ENDINPT", "NONVAL", "NOSTART",
      "TERMIDERR", "FILENOTFOUND", "NOTFND", "DUPREC", "DUPKEY", "INVREQ",
      "IOERR", "NOSPACE", "NOTOPEN", "ENDFILE", "ILLOGIC", "LENGERR", "QZERO",
      "SIGNAL", "QBUSY", "ITEMERR", "PGMIDERR", "TRANSIDERR", "ENDDATA",
      "INVTSREQ", "EXPIRED", "RETPAGE", "RTEFAIL", "RTESOME", "TSIOERR",
      "MAPFAIL", "INVERRTERM", "INVMPSZ", "IGREQID", "OVERFLOW", "INVLDC",
      "NOSTG", "JIDERR", "QIDERR", "NOJBUFSP", "DSSTAT", "SELNERR", "FUNCERR",
      "UNEXPIN", "NOPASSBKRD", "NOPASSBKWR", "SEGIDERR", "SYSIDERR",
      "ISCINVREQ", "ENQBUSY", "ENVDEFERR", "IGREQCD", "SESSIONERR", "SYSBUSY",
      "SESSBUSY", "NOTALLOC", "CBIDERR", "INVEXITREQ", "INVPARTNSET",
      "INVPARTN", "PARTNFAIL", "ERROR67", "ERROR68", "USERIDERR", "NOTAUTH",
      "VOLIDERR", "SUPPRESSED", "ERROR73", "ERROR74", "RESIDERR", "ERROR76",
      "ERROR77", "ERROR78", "ERROR79", "NOSPOOL", "TERMERR", "ROLLEDBACK",
      "END", "DISABLED", "ALLOCERR", "STRELERR", "OPENERR", "SPOLBUSY",
      "SPOLERR", "NODEIDERR", "TASKIDERR", "TCIDERR", "DSNNOTFOUND",
      "LOADING", "MODELIDERR", "OUTDESCRERR", "PARTNERIDERR", "PROFILEIDERR",
      "NETNAMERR", "LOCKED", "RECORDBUSY", "UOWNOTFOUND", "UOWLNOTFOUND",
      "LINKABEND", "CHANGED", "PROCESSBUSY", "ACTIVITYBUSY", "PROCESSERR",
      "ACTIVITYERR", "CONTAINERERR", "EVENTERR", "TOKENERR", "NOTFINISHED",
      "POOLERR", "TIMERERR", "SYMBOLERR", "TEMPLATERR", "ERROR118",
      "ERROR119", "ERROR120", "ERROR121", "CHANNELERR", "ERROR123",
      "ERROR124", "ERROR125", "INCOMPLETE", "ERROR127", "JAVA-THROWABLE",
      "JAVA-EXCEPTION", "JAVA-RUNTIME-EXCEPTION", "UNIMPLEMENTED",
      "UNSUPPORTED COMMAND", "UNSUPPORTED OPTION", "UNSUPPORTED VALUE",
      "UNSUPPORTED SERVICE", "MISSING REQUIRED OPTION"};
  // @formatter:off
  public static final String[] ABEND_CODE = {
      "    ", "AEIA", "AEIB", "AEIC", "AEID", "AEIE", "AEIF", "AEIG", "AEIH",
      "AEII", "AEIJ", "AEIK", "AEIL", "AEIM", "AEIN", "AEIO", "AEIP", "AEIQ",
      "AEIR", "AEIS", "AEIT", "AEIU", "AEIV", "AEIW", "AEIX", "AEIY", "AEIZ",
      "AEI0", "AEI1", "AEI2", "AEI3", "AEI4", "AEI5", "AEI6", "AEI7", "AEI8",
      "AEI9", "AEYA", "AEYB", "AEYC", "AEYD", "AEYE", "AEYF", "AEYG", "AEYH",
      "AEY6", "AEYI", "AEYJ", "AEYK", "AEYL", "AEYM", "AEYN", "AEYO", "AEYP",
      "AEYQ", "AEYR", "AEYS", "AEYT", "AEYU", "AEYV", "AEYW", "AEYX", "AEYY",
      "AEYZ", "AEY0", "AEY1", "AEY2", "AEY3", "AEY4", "AEY5", "AEY7",
      "AEXV", "AEY9", "AEXA", "AEXB", "AEXC", "AEXD", "AEXE", "AEXF", "AEXG",
      "AEXH", "AEXI", "AEXJ", "AEXK", "AEXL", "AEXM", "AEXN", "AEXO", "AEXP",
      "AEXQ", "AEXR", "AEXX", "AEX0", "AEX1", "AEX2", "AEX3", "AEX4", "AEX5",
      "AEX6", "AEX7", "AEX8", "AEX9", "A102", "A103", "A104", "A105", "A106",
      "A107", "A108", "A109", "A110", "A111", "A112", "A113", "A114", "A115",
      "A116", "A117", "A118", "A119", "A120", "A121", "A122", "A123", "A124",
      "A125", "A126", "A127", "AJTH", "AJEX", "AJRE", "AUNM", "AUNC", "AUNO",
      "AUNV", "AUNS", "AMRO"};
  /**
   * Read only by getResponseArray, and only for response codes above zero, so the NORMAL slot is
   * never consulted. A null entry means the code has no table RCODE. An entry of exactly six bytes
   * is used as is. Longer entries are scanned in seven-byte steps as described in
   * getResponseArray, so their layout must keep that stride.
   */
  public static final byte[][] RCODE = {
      null,                        // NORMAL
      null,                        // ERROR
      {-28, 0, 0, 0, 0, 0},       // RDATT: 	DC   X'E4000000000000'
      {-29, 0, 0, 0, 0, 0},       // WRBRK: 	DC   X'E3000000000000'
      {4, 0, 0, 0, 0, 0},          // EOF: 	DC   X'04000000000000'
      {16, 17, 4, 0, 0, 0},        // EODS: 	DC   X'10110400000000'
      {-63, 32, 8, 0, 0, 0},      // EOC: 	DC   X'C1200800000000'
      {0, 64, 0, 0, 0, 0},         // INBFMH: 	DC   X'00400000000000'
      {-62, 0, 0, 0, 0, 0},       // ENDINPT: DC   X'C2000000000000'
      {0, 0, 0, -9, 0, 0},        // NONVAL: 	DC   X'000000F7000000'
      {0, 0, 0, -10, 0, 0},       // NOSTART: DC   X'000000F6000000'
      {4, -26, 0, 0, 0, 0, 0, 16, // TERMIDERR: DC X'04E6000010,
          18, 0, 0, 0, 0, 0},      //  1200000000000000'
      {1, 0, 0, 0, 0, 0},          // FILENOTFOUND: DC X'010000000000'
      {-127, 0, 0, 0, 0, 0},      // NOTFND: 	DC   X'81000000000000'
      {-126, 0, 0, 0, 0, 0},      // DUPREC: 	DC   X'82000000000000'
      {-124, 0, 0, 0, 0, 0},      // DUPKEY: 	DC   X'84000000000000'
      {2, -32, 0, 0, 0, 0, 0, 4, -32, 0, 0, 0, 0, 0, 6, 8, 0, 0, 0, 0, 0, 8,
          -32, 0, 0, 0, 0, 0, 10, 32, 0, 0, 0, 0, 0, 14, -32, 0, 0, 0, 0, 0,
          16, -1, 0, 0, 0, 0, 0}, // INVREQ:
      {6, -128, 0, 0, 0, 0, 0, 16, 4, 0, 0, 0, 0, 0, 10, 4, 0, 0, 0, 0, 0,
          20, 7, 0, 0, 0, 0, 0}, // IOERR:
      {6, -125, 0, 0, 0, 0, 0, 8, 16, 0, 0, 0, 0, 0, 10, 8, 0, 0, 0, 0, 0}, // NOSPACE:
      {6, 12, 0, 0, 0, 0, 0, 8, 8, 0, 0, 0, 0, 0, 20, 5, 0, 0, 0, 0, 0, 86,
          0, 0, 0, 19, 0, 0},                             // NOTOPEN:
      {6, 15, 0, 0, 0, 0, 0, 86, 0, 0, 0, 20, 0, 0},      // ENDFILE:
      {2, 21, 0, 0, 0, 0},                                // ILLOGIC:
      {4, -31, 0, 0, 0, 0, 0, 6, -31, 0, 0, 0, 0, 0, 10, -31, 0, 0, 0,
          0, 0, 12, -31, 0, 0, 0, 0, 0, 14, -31, 0, 0, 0, 0, 0, 16, -31, 0,
          0, 0, 0, 0, 18, -31, 0, 0, 0, 0, 0, 20, 6, 0, 0, 0, 0, 0, 24, -31,
          0, 0, 0, 0, 26, -31, 0, 0, 0, 0, 0, 86, 0, 0, 0, 22, 0,
          0},                                                          // LENGERR:
      {1, 0, 0, 0, 0, 0},               // QZERO: DC X'01000000000000'
      {-27, 0, 0, 0, 0, 0},            // SIGNAL:
      {-64, 0, 0, 0, 0, 0},            // QBUSY:
      {1, 0, 0, 0, 0, 0},       // ITEMERR: DC X'01000000000000'
      {1, 0, 0, 0, 0, 0},       // PGMIDERR: DC X'01000000000000'
      {17, 0, 0, 0, 0, 0},      // TRANSIDERR: DC X'11000000000000'
      {1, 0, 0, 0, 0, 0},       // ENDDATA: DC X'01000000000000'
      null,                    // INVTSREQ:
      {18, 0, 0, 0, 0, 0},     // EXPIRED: DC X'12000000000000'
      {2, 0, 0, 0, 0, 0},      // RETPAGE: 	DC   X'02000000000000'
      {-128, 0, 0, 0, 0, 0},   // RTEFAIL: 	DC   X'80000000000000'
      {64, 0, 0, 0, 0, 0},     // RTESOME: 	DC   X'40000000000000'
      {4, -128, 0, 0, 0, 0},   // TSIOERR: DC   X'0480000000000000'
      {4, 0, 0, 0, 0, 0},      // MAPFAIL: 	DC   X'04000000000000'
      {32, 0, 0, 0, 0, 0},     // INVERRTERM: 	DC   X'20000000000000'
      {8, 0, 0, 0, 0, 0},      // INVMPSZ: 	DC   X'08000000000000'
      {0, 0, 16, 0, 0, 0},     // IGREQID:
      {0, 0, 1, 0, 0, 0},      // OVERFLOW:
      {0, 16, 0, 0, 0, 0},     // INVLDC:
      {-30, 42, 0, 0, 0, 0},  // NOSTG:
      {1, 0, 0, 0, 0, 0},      // JIDERR:
      {2, 0, 0, 0, 0, 0},      // QIDERR:
      {9, 0, 0, 0, 0, 0},      // NOJBUFSP:
      {4, 0, 0, 0, 0, 0},      // DSSTAT: DC   X'04000000000000'
      {12, 0, 0, 0, 0, 0},     // SELNERR:
      {8, 0, 0, 0, 0, 0},      // FUNCERR: DC   X'08000000000000'
      {16, 32, 0, 0, 0, 0},   // UNEXPIN: DC   X'1020000000000000'
      {-25, 0, 0, 0, 0, 0},    // NOPASSBKRD: 	DC   X'E7000000000000'
      {-24, 0, 0, 0, 0, 0},    // NOPASSBKWR: 	DC   X'E8000000000000'
      null,                    // SEGIDERR: 	DC   X'00'
      {-48, 0, 0, 0, 0, 0},    // SYSIDERR: 	DC   X'D0000000000000'
      {-47, 0, 0, 0, 0, 0},    // ISCINVREQ: 	DC   X'D1000000000000'
      {50, 0, 0, 0, 0, 0},     // ENQBUSY: 	DC   X'32000000000000'

      {-23, 0, 0, 0, 0, 0},    // ENVDEFERR:
      {-22, 64, 43, 0, 0, 0}, // IGREQCD:
      {-46, 0, 0, 0, 0, 0},   // SESSIONERR:
      {-45, 0, 0, 0, 0, 0},   // SYSBUSY:
      {-44, 0, 0, 0, 0, 0},   // SESSBUSY:
      {-43, 0, 0, 0, 0, 0},   // NOTALLOC:
      {-21, 0, 0, 0, 0, 0},   // CBIDERR:
      {-128, 0, 0, 0, 0, 0},   // INVEXITREQ:
      {0, 8, 0, 0, 0, 0},      // INVPARTNSET:
      null,                    //INVPARTN: "    "
      {0, 2, 0, 0, 0, 0},      //PARTNFAIL:
      null,                    //ERROR67: ""
      null,                    // ERROR68: ""
      {-42, 0, 0, 0, 0, 0},    //USERIDERR: DC   X'D6000000000000'
      {-42, 0, 70, 0, 0, 0},   // NOTAUTH: 	DC   X'D6000046000000'
      null,                    //VOLIDERR:
      {-123, 0, 0, 0, 0, 0},    //SUPPRESSED: DC X'85000000000000'
      null,                    //ERROR73 "    "
      null,                    // ERROR74: ""
      null, null, null, null, null, {0, 0, 0, 80, 0, 0}, {-15, 0, 0,
          0, 0, 0},                        //NOSPOOL: 0000000050000000  TERMERR: F1000000000000
      {1, 0, 0, 0, 0, 0},     //ROLLEDBACK:   DC   X'01000000000000'
      null,                   //END:   "    "
      {13, 0, 0, 0, 0, 0},    //DISABLED:   DC   X'0D000000000000'
      {0, 0, 0, 85, 0, 0},   //ALLOCERR: 55000000
      {0, 0, 0, 86, 0, 0},   //STRELERR: 56000000
      {0, 0, 0, 87, 0, 0},   //OPENERR: 0000000057
      {0, 0, 0, 88, 0, 0},   //SPOLBUSY: 58000000
      {0, 0, 0, 89, 0, 0},   //SPOLERR: 59000000
      {0, 0, 0, 90, 0, 0},   //NODEIDERR: 5A000000
      null,                    //TASKIDERR: "    "
      null,                   // TCIDERR: ""
      null,                   //DSNNOTFOUND: "    "
      {-122, 0, 0, 0, 0, 0},   //LOADING:   DC   X'86000000000000'
      null,                    //MODELIDERR: ""
      null,                    //OUTDESCRERR: "    "
      {-20, 0, 0, 0, 0, 0},   //PARTNERIDERR:   DC X'EC000000000000'
      null,                   //PROFILEIDERR: "    "
      {-19, 0, 0, 0, 0, 0},        //NETNAMERR: DC   X'ED000000000000'
      {3, 0, 0, 0, 0, 0},         //LOCKED: DC   X'03000000000000'
      {5, 0, 0, 0, 0, 0},    // RECORDBUSY: DC X'05000000000000'
      null,                    //UOWNOTFOUND: ""
      null,                    //UOWLNOTFOUND: ""
      null,                   //LINKABEND: "    "
      null,                   //CHANGED: "    "
      null,                   //PROCESSBUSY: "    "
      null,                   //ACTIVITYBUSY: "    "
      null,                   //PROCESSERR: "    "
      null,                   //ACTIVITYERR: "    "
      null,                   //CONTAINERERR: ""
      null,                   //EVENTERR: ""
      null,                   //TOKENERR: ""
      null,                   //NOTFINISHED
      null,                   //POOLERR
      null,                   //TIMERERR
      null,                   //SYMBOLERR
      null,                   //TEMPLATERR
      null,                   //ERROR118
      null,                   //ERROR119
      null,                   //ERROR120
      null,                   //ERROR121
      null,                   //CHANNELERR
      null,                   //ERROR123
      null,                   //ERROR124
      null,                   //ERROR125
      null,                   //INCOMPLETE
      null,                   //ERROR127
      null,                   //JAVA_THROWABLE
      null,                   //JAVA_EXCEPTION
      null,                   //JAVA_RUNTIME_EXCEPTION
      null,                   //UNIMPLEMENTED
      null,                   //UNSUPPORTED_COMMAND
      null,                   //UNSUPPORTED_OPTION
      null,                   //UNSUPPORTED_VALUE
      null,                   //UNSUPPORTED_SERVICE
      null,                   //MISSING_REQUIRED_OPTION
  };
  // @formatter:on

  private enum ExceptionType { GENERAL, MQ }

  // public instance
  public void setExceptionTypeMQ() {
    // This is a one-way switch: the shown code offers no way back to GENERAL, and the flag is only
    // read by isMQException.
    exceptionType = ExceptionType.MQ;
  }

  public boolean isMQException() {
    return exceptionType == ExceptionType.MQ;
  }

  // private instance

  private String id;
  /**
   * This is the primary condition, used as the index into every static table. Setting it later
   * through setResponseCode changes the derived name, abend code and RCODE as well.
   */
  private int responseCode;
  private int responseCode2;
  /**
   * When set, this text overrides the superclass detail message in getMessage output. The
   * superclass message stays whatever text was passed to super at construction.
   */
  private String exceptionText;
  /**
   * This is kept separately from Throwable's cause, because the constructors pass only the text to
   * super. The printStackTrace overrides therefore print it themselves.
   */
  private Throwable nestedException;

  /**
   * This explicit RCODE overrides the table lookup in getResponseArray. It is always null or
   * exactly six bytes once set through setResponseArray.
   */
  private byte[] rcode;
  /**
   * fcn1 is the high byte and fcn2 the low byte of the function code packed by setFcn. fcn1 alone
   * selects the RCODE group and decides whether FCN is shown.
   */
  private byte fcn1;
  private byte fcn2;
  /**
   * When null, the abend code is derived from ABEND_CODE by response code at read time, so it
   * follows later changes to responseCode.
   */
  private String abendCode;
  /**
   * This defaults to true and becomes false only when an AbendException without a dump is wrapped,
   * or when copied from an instance that held false.
   */
  private boolean dump = true;

  private boolean doNotPrintStacktrace = Boolean.FALSE;

  private ExceptionType exceptionType;
  {
    // The instance initializer runs before every constructor body, so each new exception starts as
    // GENERAL, including those built by copying from another instance, because fill does not copy
    // this field.
    exceptionType = ExceptionType.GENERAL;
  }

  /**
   * Unwraps one EJBException level to reach its cause. If the result is a TransactionException, it
   * overwrites all code fields, the text, the RCODE and the dump flag with that instance's values.
   * This replaces the codes the caller passed, so a wrapper built with NOTFND around an inner
   * DUPREC ends up reporting DUPREC. Any other throwable, or null, leaves the fields untouched.
   */
  private void fill(Throwable e) {
    if ((e instanceof EJBException)) {
      Throwable cause = ((EJBException) e).getCause();
      if (cause != null) {
        e = cause;
      }
    }
    if ((e instanceof TransactionException)) {
      TransactionException te = (TransactionException) e;
      this.id = te.id;
      this.responseCode = te.responseCode;
      this.responseCode2 = te.responseCode2;
      this.exceptionText = te.exceptionText;
      this.rcode = te.rcode;
      this.fcn1 = te.fcn1;
      this.fcn2 = te.fcn2;
      this.abendCode = te.abendCode;
      this.dump = te.dump;
    }
  }

  /**
   * With no text given, the delegated constructor names the exception after its code, so new
   * TransactionException(NOTFND) has text NOTFND and RESP2 0. No abend code is stored, so it is
   * later derived from ABEND_CODE.
   */
  public TransactionException(int responseCode) {
    this((Throwable) null, (String) null, responseCode, DEFAULT_RESPONSE_CODE_2);
  }

  public TransactionException(Throwable nestedException, int responseCode) {
    this(nestedException, (String) null, responseCode, DEFAULT_RESPONSE_CODE_2);
  }

  public TransactionException(int responseCode, int responseCode2) {
    this((Throwable) null, (String) null, responseCode, responseCode2);
  }

  public TransactionException(Throwable nestedException, int responseCode, int responseCode2) {
    this(nestedException, (String) null, responseCode, responseCode2);
  }

  /**
   * These private text-only forms keep the response code at 0, so without an id set later the
   * exception reads as NORMAL.
   */
  private TransactionException(String exceptionText) {
    this((Throwable) null, exceptionText, DEFAULT_RESPONSE_CODE, DEFAULT_RESPONSE_CODE_2);
  }

  private TransactionException(Throwable nestedException, String exceptionText) {
    this(nestedException, exceptionText, DEFAULT_RESPONSE_CODE, DEFAULT_RESPONSE_CODE_2);
  }

  public TransactionException(String exceptionText, int responseCode) {
    this((Throwable) null, exceptionText, responseCode, DEFAULT_RESPONSE_CODE_2);
  }

  /**
   * The flag is assigned only after the delegated constructor has finished. From then on, every
   * printStackTrace override returns without writing anything.
   */
  public TransactionException(String exceptionText, int responseCode, boolean doNotPrintStacktrace) {
    this((Throwable) null, exceptionText, responseCode, DEFAULT_RESPONSE_CODE_2);
    this.doNotPrintStacktrace = doNotPrintStacktrace;
  }

  public TransactionException(Throwable nestedException, String exceptionText, int responseCode) {
    this(nestedException, exceptionText, responseCode, DEFAULT_RESPONSE_CODE_2);
  }

  public TransactionException(String exceptionText, int responseCode, int responseCode2) {
    this((Throwable) null, exceptionText, responseCode, responseCode2);
  }

  /**
   * This is the common target of the code-based constructors that take no abend code. It leaves
   * abendCode null so that the abend code is derived later. Its steps are: store the codes, clear
   * the function code, settle the text, then let a nested TransactionException override everything
   * through fill.
   */
  public TransactionException(Throwable nestedException, String exceptionText, int responseCode, int responseCode2) {
    super(exceptionText);
    this.nestedException = nestedException;
    this.responseCode = responseCode;
    this.responseCode2 = responseCode2;
    this.fcn1 = 0;
    this.fcn2 = 0;
    // When the text is null or empty, it becomes the response name, for example EOF for code 4. A
    // code outside RESP_TEXT gets JAVAERR, or AIDKEY for 1024.
    if ((exceptionText != null) && (exceptionText.length() > 0)) {
      this.exceptionText = exceptionText;
    } else {
      this.exceptionText = getExceptionId();
    }
    // fill runs last, so a nested TransactionException also replaces the text chosen just above.
    fill(nestedException);
    // The trace is printed through the PrintStream override, which writes getMessage and the
    // nested trace and honours doNotPrintStacktrace.
    if (LogSetup.IS_LOGGING_INFO) {
      LogSetup.LOGGER.info("TransactionException(Throwable nestedException, String exceptionText, int responseCode, int responseCode2): " +
          exceptionText + ". responseCode=" + responseCode + ". responseCode2=" + responseCode2 + ". ");
      printStackTrace(System.err);
    }
  }

  /**
   * specify non-standard Abend code
   */
  private TransactionException(String abnormalTermCode, String exceptionText) {
    this((Throwable) null, abnormalTermCode, exceptionText, DEFAULT_RESPONSE_CODE, DEFAULT_RESPONSE_CODE_2);
  }

  private TransactionException(Throwable nestedException, String abnormalTermCode, String exceptionText) {
    this(nestedException, abnormalTermCode, exceptionText, DEFAULT_RESPONSE_CODE, DEFAULT_RESPONSE_CODE_2);
  }

  public TransactionException(String abnormalTermCode, String exceptionText, int responseCode) {
    this((Throwable) null, abnormalTermCode, exceptionText, responseCode, DEFAULT_RESPONSE_CODE_2);
  }

  public TransactionException(Throwable nestedException, String abnormalTermCode, String exceptionText,
                              int responseCode) {
    this(nestedException, abnormalTermCode, exceptionText, responseCode, DEFAULT_RESPONSE_CODE_2);
  }

  public TransactionException(String abnormalTermCode, String exceptionText, int responseCode, int responseCode2) {
    this((Throwable) null, abnormalTermCode, exceptionText, responseCode, responseCode2);
  }

  /**
   * This is the common target of the abend-aware constructors. It follows the same steps as the
   * plain form, but also stores an abend code: the explicit argument when given, otherwise the
   * table entry for the response code.
   */
  public TransactionException(Throwable nestedException, String abnormalTermCode, String exceptionText,
                              int responseCode, int responseCode2) {
    super(exceptionText);
    this.nestedException = nestedException;
    this.responseCode = responseCode;
    this.responseCode2 = responseCode2;
    this.fcn1 = 0;
    this.fcn2 = 0;
    // With an explicit abend code and response code 0, the id becomes ABEND, so getExceptionId and
    // the default text say ABEND rather than NORMAL.
    if (abnormalTermCode != null) {
      this.abendCode = abnormalTermCode;
      if (responseCode == DEFAULT_RESPONSE_CODE) {
        this.id = "ABEND";
      }
    } else {
      // Out-of-range codes make the array access throw ArrayIndexOutOfBoundsException, a
      // RuntimeException, so, for example, code 1024 gets the abend code ????.
      try {
        this.abendCode = ABEND_CODE[responseCode];
      } catch (RuntimeException e) {
        this.abendCode = "????";
      }
    }
    // This runs after the id is set, so a defaulted text picks up ABEND when that case applied.
    if ((exceptionText != null) && (exceptionText.length() > 0)) {
      this.exceptionText = exceptionText;
    } else {
      this.exceptionText = getExceptionId();
    }
    fill(nestedException);
    if (LogSetup.IS_LOGGING_INFO) {
      LogSetup.LOGGER.info("TransactionException(Throwable nestedException, String abendCode, String exceptionText, int responseCode, int responseCode2): exceptionText=" +
          exceptionText + ". responseCode=" + responseCode + ". responseCode2=" + responseCode2 + ". ");
      printStackTrace(System.err);
    }
  }

  /**
   * Wraps any throwable; a null argument fails immediately on getMessage. An EJBException is first
   * replaced by its cause. A TransactionException is copied field by field. Anything else is kept
   * as the nested exception and mapped to a response code by its Java type.
   */
  public TransactionException(Throwable generalException) {
    super(generalException.getMessage());
    if ((generalException instanceof EJBException)) {
      Throwable cause = ((EJBException) generalException).getCause();
      if (cause != null) {
        generalException = cause;
      }
    }
    // The copy takes the id, the codes, the text, the RCODE, the function code, the abend code and
    // the dump flag, but not the source's nested exception or its print suppression flag.
    if ((generalException instanceof TransactionException)) {
      TransactionException te = (TransactionException) generalException;
      this.id = te.id;
      this.responseCode = te.responseCode;
      this.responseCode2 = te.responseCode2;
      this.exceptionText = te.exceptionText;
      this.rcode = te.rcode;
      this.fcn1 = te.fcn1;
      this.fcn2 = te.fcn2;
      this.abendCode = te.abendCode;
      this.dump = te.dump;
    } else {
      this.nestedException = generalException;
      boolean filled = false;
      try {

        // If the AbendException class cannot be loaded, this instanceof check throws
        // NoClassDefFoundError, which is caught below. The exception is then mapped like any other
        // throwable.
        if ((generalException instanceof AbendException)) {
          // On this branch, responseCode stays at its default of 0 and only the abend code, the
          // dump flag, the text and RESP2 come from the source.
          AbendException ae = (AbendException) generalException;
          this.abendCode = ae.getAbcode();
          this.dump = ae.hasDump();
          String className = generalException.getClass().getName().trim();
          this.exceptionText = generalException.getMessage();
          if (this.exceptionText == null || this.exceptionText.length() == 0) {
            this.exceptionText = className;
          }
          // RESP2 becomes the String hash of the class name. It differs between most exception
          // classes but can be any int, including negative values.
          this.responseCode2 = className.hashCode();
          filled = true;
        }
      } catch (NoClassDefFoundError err) {
        // ignore
      }
      // Every Exception starts as either RUNTIME-EXCEPTION or EXCEPTION. The family checks below
      // may then overwrite both the code and the id.
      if (!filled) {
        if ((generalException instanceof Exception)) {
          if ((generalException instanceof RuntimeException)) {
            this.id = "RUNTIME-EXCEPTION";
            this.responseCode = JAVA_RUNTIME_EXCEPTION;
          } else {
            this.id = "EXCEPTION";
            this.responseCode = JAVA_EXCEPTION;
          }
          // high level families
          if ((generalException instanceof FileNotFoundException)) {
            this.responseCode = FILENOTFOUND;
            this.id = "FILENOTFOUND";
          } else if ((generalException instanceof IOException)) {
            this.responseCode = IOERR;
            this.id = "IOERR";
          } else if ((generalException instanceof ClassCastException)) {
            this.responseCode = INVREQ;
            this.id = "INVREQ";
          } else if ((generalException instanceof SecurityException)) {
            this.responseCode = NOTAUTH;
            this.id = "NOTAUTH";
          } else if ((generalException instanceof IllegalArgumentException)) {
            this.responseCode = INVREQ;
            this.id = "INVREQ";
          } else if ((generalException instanceof IllegalMonitorStateException)) {
            this.responseCode = ILLOGIC;
            this.id = "ILLOGIC";
          } else if ((generalException instanceof IllegalStateException)) {
            this.responseCode = ILLOGIC;
            this.id = "ILLOGIC";
          } else if ((generalException instanceof IllegalThreadStateException)) {
            this.responseCode = ILLOGIC;
            this.id = "ILLOGIC";
          }
          // -family

          String className = generalException.getClass().getName().trim();
          this.exceptionText = generalException.getMessage();
          if (this.exceptionText == null || this.exceptionText.length() == 0) {
            this.exceptionText = className;
          }
          // As on the abend path, the text falls back to the class name when the message is empty,
          // and RESP2 holds the hash of the class name.
          this.responseCode2 = className.hashCode();
        } else {
          // Throwables that are not Exceptions, such as Errors, all map to JAVA_THROWABLE, with no
          // finer families.
          this.responseCode = JAVA_THROWABLE;
          this.id = "THROWABLE";
          String className = generalException.getClass().getName().trim();
          this.exceptionText = generalException.getMessage();
          if (this.exceptionText == null || this.exceptionText.length() == 0) {
            this.exceptionText = className;
          }
          this.responseCode2 = className.hashCode();
        }
      }
    }
    // Here, the wrapped throwable's own trace is printed to standard error, not this exception's.
    // The flag is tested, but no constructor on this path ever sets it.
    if (LogSetup.IS_LOGGING_INFO && !doNotPrintStacktrace) {
      LogSetup.LOGGER.info("TransactionException(Throwable generalException): " + this.exceptionText +
          ". responseCode=" + this.responseCode + ". responseCode2=" + this.responseCode2 + ". ");
      generalException.printStackTrace();
    }
  }

  public int getResponseCode() {
    return this.responseCode;
  }

  public void setResponseCode(int responseCode) {
    this.responseCode = responseCode;
  }

  public int getResponseCode2() {
    return this.responseCode2;
  }

  public void setResponseCode2(int responseCode2) {
    this.responseCode2 = responseCode2;
  }

  /**
   * The name comes from RESP_TEXT by index. A negative code or one past the end makes the access
   * throw, and the catch then names 1024 AIDKEY and every other such code JAVAERR.
   */
  private String getRespText(int code) {
    try {
      return RESP_TEXT[code];
    } catch (Exception e) {

      switch (code) {
      case AIDKEY:
        return "AIDKEY";
      default:

        return "JAVAERR";
      }
    }
  }

  /**
   * An explicit id, set by a constructor, by copying or through setExceptionId, takes priority
   * over the table name for the response code.
   */
  public String getExceptionId() {
    if (this.id != null) {
      return this.id;
    }
    return getRespText(this.responseCode);
  }

  /**
   * Null is ignored, so once an id has been set it can be replaced but never cleared back to the
   * table name.
   */
  public void setExceptionId(final String id) {
    if (id != null) {
      this.id = id;
    }
  }

  public String getExceptionText() {
    if (this.exceptionText == null || this.exceptionText.length() == 0) {
      return DEFAULT_ERROR_MESSAGE;
    }
    return this.exceptionText;
  }

  @Override
  public String getMessage() {
    try {
      StringBuffer b = new StringBuffer();
      // A stored abend code wins over the table. The table lookup's exception is swallowed,
      // leaving abCode null, so no ABCODE part is printed.
      String abCode = this.abendCode;
      if (abCode == null) {
        try {
          abCode = ABEND_CODE[this.responseCode];
        } catch (Exception e) {
        }
      }
      String respText = getRespText(this.responseCode);
      b.append("RESP(");
      if (respText != null) {
        b.append(respText).append('=');
      }
      b.append(this.responseCode).append(") RESP2(").append(this.responseCode2).append(")");
      // FCN is printed only when the high byte is non-zero, so setFcn(0x0604) shows FCN(X'0604')
      // while setFcn(0x0004) shows nothing.
      if (this.fcn1 != 0) {
        b.append(" FCN(").append(String.format("X'%02X%02X'", new Object[] {Byte.valueOf(this.fcn1), Byte.valueOf(this.fcn2)})).append(")");
      }
      byte[] arr = getResponseArray();
      // Only a six-byte array with at least one non-zero byte is printed, so the all-zero default
      // and null table entries add no RCODE part.
      if (arr != null && arr.length == 6 &&
          (arr[0] != 0 || arr[1] != 0 || arr[2] != 0 || arr[3] != 0 || arr[4] != 0 || arr[5] != 0)) {
        b.append(" RCODE(").append(
            String.format("X'%02X%02X%02X%02X%02X%02X'",
                new Object[] {Byte.valueOf(arr[0]), Byte.valueOf(arr[1]), Byte.valueOf(arr[2]), Byte.valueOf(arr[3]), Byte.valueOf(arr[4]), Byte.valueOf(arr[5])}))
            .append(")");
      }
      // Whitespace is trimmed first, so the four-space entry for NORMAL prints no ABCODE part at
      // all.
      if (abCode != null) {
        String ab = abCode.trim();
        if (ab.length() > 0) {
          b.append(" ABCODE(").append(ab).append(")");
        }
      }
      if (this.exceptionText != null) {
        b.append(" (").append(this.exceptionText).append(")");
      }
      return b.toString();
    } catch (RuntimeException e) {
    }
    // This is reached only when building the line failed. It returns the text given at
    // construction, or for the Throwable constructor that throwable's message.
    return super.getMessage();
  }

  /**
   * This is never 0, because getExceptionText substitutes a single space for empty text.
   */
  public int getExceptionTextLength() {
    return getExceptionText().length();
  }

  public void setExceptionText(String exceptionText) {
    this.exceptionText = exceptionText;
  }

  /**
   * Packs the low 16 bits of fcn into two bytes, so 0x0A04 gives fcn1 0x0A and fcn2 0x04. Higher
   * bits are dropped from storage, but the argument is returned unchanged.
   */
  public int setFcn(int fcn) {
    this.fcn1 = ((byte) (fcn >> 8 & 0xFF));
    this.fcn2 = ((byte) (fcn & 0xFF));
    return fcn;
  }

  /**
   * Masking with 0xFF undoes byte sign extension, so a stored high byte of (byte)0x86 comes back
   * as 0x86xx rather than a negative number.
   */
  public int getFcn() {
    return (this.fcn1 & 0xFF) << 8 | (this.fcn2 & 0xFF);
  }

  @Override
  public String toString() {
    // This gives only the id or the response name, for example NOTFND. The full RESP line comes
    // from getMessage.
    return getExceptionId();
  }

  /**
   * This returns the throwable kept at construction, not Throwable.getCause, which these
   * constructors never set.
   */
  public Throwable getTransactionExceptionCause() {
    return this.nestedException;
  }

  public void setTransactionExceptionCause(Throwable cause) {
    this.nestedException = cause;
  }

  /**
   * Normalises the array to six bytes. Null clears the override so the table is used again. An
   * array of exactly six bytes is stored by reference. Longer arrays are cut to their first six
   * bytes. Shorter ones are padded with zeros at the end, so {1, 2} becomes {1, 2, 0, 0, 0, 0}.
   */
  public void setResponseArray(byte[] responseCodeArray) {
    if (responseCodeArray == null) {
      this.rcode = null;
    } else if (responseCodeArray.length == 6) {
      this.rcode = responseCodeArray;
    } else if (responseCodeArray.length > 6) {
      this.rcode = new byte[6];
      System.arraycopy(responseCodeArray, 0, this.rcode, 0, 6);
    } else {
      this.rcode = new byte[6];
      System.arraycopy(responseCodeArray, 0, this.rcode, 0, responseCodeArray.length);
    }
  }

  /**
   * Resolution order is: the explicit array, then the RCODE table entry for the code, then
   * DEFAULT_RCODE.
   */
  public byte[] getResponseArray() {
    if (this.rcode != null) {
      return this.rcode;
    }
    // The lower bound of 1 skips NORMAL. Negative and out-of-range codes, such as AIDKEY, fall
    // through to the all-zero default.
    if ((this.responseCode > 0) && (this.responseCode < RCODE.length) &&
        (RCODE[this.responseCode] != null)) {
      byte[] src = RCODE[this.responseCode];
      // A six-byte entry is returned as the table's own array object, not a copy.
      if (src.length == 6) {
        return src;
      }
      // longer entries hold 7-byte groups: a function byte followed by its 6-byte RCODE
      int offset = 1;
      // When a function byte is set, groups are matched on their first byte. With the IOERR entry
      // and setFcn(0x1000), the match is at index 7, so bytes 8 to 13 are returned. With no
      // function byte, or no matching group, offset 1 selects the first group's six bytes.
      if (this.fcn1 != 0) {
        for (int i = 0; i < src.length; i += 7) {
          if (this.fcn1 == src[i]) {
            offset = i + 1;
            break;
          }
        }
      }
      byte[] arr = new byte[6];
      System.arraycopy(src, offset, arr, 0, 6);
      return arr;
    }
    // The default array is a shared static array.
    return DEFAULT_RCODE;
  }

  /**
   * A stored code wins. Otherwise the table entry for the response code is used, and four spaces
   * are returned when the code is outside the table.
   */
  public String getAbendCode() {
    if (this.abendCode != null) {
      return this.abendCode;
    }
    try {
      return ABEND_CODE[this.responseCode];
    } catch (Exception e) {
    }
    return "    ";
  }

  /**
   * Null is ignored, so a stored abend code cannot be cleared to return to table derivation.
   */
  public void setAbendCode(String abendCode) {
    if (abendCode != null) {
      this.abendCode = abendCode;
    }
  }

  /**
   * Indicate that the corresponding legacy AbendException signalled that a formatted dump must be taken during
   * handling of the transaction
   */
  public boolean hasDump() {
    return this.dump;
  }

  /**
   * Print the stacktrace, unless suppressed through the doNotPrintStacktrace constructor argument.
   */
  @Override
  public void printStackTrace() {
    // Throwable.printStackTrace() delegates to printStackTrace(System.err), so the override below
    // also adds the RESP line and the nested trace here.
    if (this.doNotPrintStacktrace)
      return;
    super.printStackTrace();
  }

  @Override
  public void printStackTrace(PrintStream s) {
    if (this.doNotPrintStacktrace)
      return;
    // The RESP line is written first. The superclass trace that follows starts with toString,
    // which is only the exception id.
    s.println(getMessage());
    super.printStackTrace(s);
    // The nested throwable is not registered as the Throwable cause, so the superclass does not
    // print it. It is written here under its own Caused by heading.
    if (this.nestedException != null) {
      s.println("");
      s.println("Caused by: ");
      this.nestedException.printStackTrace(s);
    }
  }

  @Override
  public void printStackTrace(PrintWriter s) {
    // Behaves like the PrintStream variant, for writers.
    if (this.doNotPrintStacktrace) {
      return;
    }
    s.println(getMessage());
    super.printStackTrace(s);
    if (this.nestedException != null) {
      s.println("");
      s.println("Caused by: ");
      this.nestedException.printStackTrace(s);
    }
  }

  /** Returns true if this condition is ignored by default. */
  public boolean isIgnoreByDefault() {
    // RDATT, WRBRK, EOC, NOSPACE, SIGNAL, QBUSY, NOSTG, ENQBUSY, SYSBUSY and SESSBUSY are ignored
    // whatever their RESP2 value. Every code not listed here is not ignored.
    switch (this.responseCode) {
    case RDATT:
    case WRBRK:
    case EOC:

    case NOSPACE:
    case SIGNAL:

    case QBUSY:
    case NOSTG:
    case ENQBUSY:
    case SYSBUSY:
    case SESSBUSY:
      return true;
    // EXPIRED depends on RESP2: with RESP2 7 or 100 this method returns false, and with any other
    // value it returns true.
    case EXPIRED:
      switch (this.responseCode2) {
      // for EXPIRED, only these RESP2 values are not ignored
      case 7:
      case 100:
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Throws only when resp converts to a non-negative int; otherwise it returns quietly. For
   * example, raise("x", "13", null) throws a NOTFND exception with text x and RESP2 0, while
   * raise(null, "abc", 5) returns without throwing.
   */
  public static void raise(Object msg, Object resp, Object resp2) throws TransactionException {
    int r1 = -1;
    int r2 = -1;
    String txt = null;
    // msg, resp2 and resp are converted inside one try block. Any conversion failure, including
    // one in resp2, is swallowed, leaving r1 at -1 whenever resp had not yet been converted.
    try {
      if (msg != null) {
        if ((msg instanceof IDatatype)) {
          txt = ((IDatatype) msg).toText();
        } else {
          txt = String.valueOf(msg);
        }
      }
      // A resp2 that is neither an IDatatype nor a Number is ignored and not parsed, unlike resp,
      // which falls back to Integer.parseInt on its trimmed string form.
      if (resp2 != null) {
        if ((resp2 instanceof IDatatype)) {
          r2 = ((IDatatype) resp2).toInt();
        } else if ((resp2 instanceof Number)) {
          r2 = ((Number) resp2).intValue();
        }
      }
      if (resp != null) {
        if ((resp instanceof IDatatype)) {
          r1 = ((IDatatype) resp).toInt();
        } else if ((resp instanceof Number)) {
          r1 = ((Number) resp).intValue();
        } else {
          r1 = Integer.parseInt(String.valueOf(resp).trim());
        }
      }
    } catch (Exception err) {
    }
    // A missing, negative or unparsable response code means there is no condition to raise.
    if (r1 < 0) {
      return;
    }
    // An absent or negative RESP2 is reported as 0.
    if (r2 < 0) {
      r2 = 0;
    }
    // With text present, the exception carries that text instead of the response name the
    // constructors would otherwise use.
    if (txt != null) {
      if (r2 >= 0) {
        throw new TransactionException(txt, r1, r2);
      }
      throw new TransactionException(txt, r1);
    }
    if (r2 >= 0) {
      throw new TransactionException(r1, r2);
    }
    throw new TransactionException(r1);
  }
}
