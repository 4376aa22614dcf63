/*
 * Reads MFS source text into Format objects. createMFSRecords turns each file into MfsRecord
 * statements (label, operation, operand, with continuation lines joined), and parseMFS walks them
 * as a state machine: FMT…FMTEND blocks fill a Format through parseDEV, parseDPAGE and parseDFLD,
 * MSG…MSGEND blocks attach MSG objects through parseMSG, parseSeg and parseMFLD, and DO…ENDDO
 * groups are copied by the multiply methods. Each operand is first cut into keyword and parameter
 * tokens by splitOperand, which ignores separators inside single-quoted literals. A
 * FormatContainer shared across files lets a message meet its format even when they sit in
 * different files of one folder; most bad input is logged and skipped.
 */
package com.welbenex.etp.transaction.tn3270.mfs;

import com.welbenex.etp.transaction.tn3270.exception.InitializationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MFSUtil {

  /**
   * Statement names that parseMFS accepts; a record whose operation is not in this set is logged
   * at INFO and dropped before the state switch, so a newly handled statement must be added here
   * as well as in parseMFS.
   */
  private static final Set<String> ALL_OPERATIONS = new HashSet<>(
      Arrays.asList("FMT", "DEV", "DIV", "DPAGE", "DFLD", "DO", "ENDDO", "MSG", "MFLD", "MSGEND", "FMTEND", "ALPHA",
          "TITLE", "PRINT", "SEG", "END"));

  /**
   * Resolved lazily by getLogger whenever it is still null, which covers both the no-argument
   * constructor and a null passed to the logging constructor.
   */
  private Logger logger;

  /**
   * Top-level state of parseMFS (outside any block, inside FMT, inside MSG); it is reset at the
   * start of every parseMFS call and each public entry point builds its own MFSUtil, so one parse
   * does not see another's state.
   */
  private ParserState state;

  private MFSUtil() {
  }

  /**
   * parmLogger may be null; getLogger then falls back to the package logger.
   */
  private MFSUtil(Logger parmLogger) {
    logger = parmLogger;
  }

  /**
   * scans folders for MFS descriptions and reads them. files whose name starts with a dot are ignored.
   * only Format descriptions with a MSG description of type output are put into the result map.
   *
   * @param mfsFolders  the folders to scan.
   * @return a map where the keys are the output labels in the descriptions and the values are the formats read from
   * each folder.
   */
  public static Map<String, Format[]> readMFSDescriptions(List<String> mfsFolders) throws InitializationException {
    // A fresh instance per call keeps the parser state field private to this scan.
    return new MFSUtil().doReadMFSDescriptions(mfsFolders);
  }

  /**
   * read a single MFS description
   * @param mfs the file to read
   * @param parmLogger a logger to log found errors
   * @return the parsed format
   */
  public static Format readMFSDescription(File mfs, Logger parmLogger) throws IOException {
    // The format map is local to this call, so a placeholder format created by a MSG whose SOR
    // names a format outside this file is not kept; only the returned Format survives.
    return new MFSUtil(parmLogger).processSingleFormatFile(mfs);
  }

  /**
   * read a single MFS description
   * @param mfs the file to read
   * @return the parsed format
   */
  public static Format readMFSDescription(File mfs) throws IOException {
    // Passing null makes getLogger use the logger named after this class's package.
    return readMFSDescription(mfs, null);
  }

  private Format processSingleFormatFile(File formatFile) throws IOException {
    Map<String, Format[]> map = new HashMap<>();
    List<MfsRecord> records = createMFSRecords(formatFile);
    // A folder count of 1 at slot 0 gives every format name a one-element array. The result is the
    // Format of the last FMT statement in the file, or null when the file has no FMT or parsing
    // was aborted.
    return parseMFS(records, new FormatContainer(map, 1, 0));
  }

  /**
   * Works in two phases: first every folder is scanned in list order and all files feed one shared
   * name-to-array map, where array slot i belongs to folder i; then each array is reduced to one
   * result entry keyed by the label of an output message, preferring the lowest folder index that
   * has one.
   */
  private Map<String, Format[]> doReadMFSDescriptions(List<String> mfsFolders) throws InitializationException {
    Map<String, Format[]> formatsByName = new HashMap<>();

    for (int i = 0; i < mfsFolders.size(); i++) {
      String curFolder = mfsFolders.get(i);
      // Each folder gets its own container but all of them share formatsByName; the array length
      // equals the folder count so a slot index always matches the index in mfsFolders, which the
      // warning in the second phase relies on.
      FormatContainer formatContainer = new FormatContainer(formatsByName, mfsFolders.size(), i);
      File folder = new File(curFolder);
      // A missing or non-directory folder aborts the whole load, unlike an unreadable or malformed
      // file, which is only logged.
      if (!folder.exists()) {
        throw new InitializationException("\"" + folder.toString() + "\" does not exist");
      }
      if (!folder.isDirectory()) {
        throw new InitializationException("\"" + folder.toString() + "\" must be a folder");
      }
      // listFiles gives no particular order, so when one folder holds two FMT statements with the
      // same name, which file is processed first (and thus which one parseMFS rejects as
      // duplicate) depends on the file system.
      File mfsDescriptions[] = folder.listFiles();
      for (File mfsDescription : mfsDescriptions) {
        // Directories and names starting with a dot are skipped; a listed file name is never
        // empty, so charAt(0) has a character to read.
        if (!mfsDescription.isFile() || mfsDescription.getName().charAt(0) == '.') {
          //only processing files
          continue;
        }
        try {
          List<MfsRecord> records = createMFSRecords(mfsDescription);
          // parseMFS registers the formats itself through formatContainer; the returned Format is
          // used here only for the FINE log line.
          Format test = parseMFS(records, formatContainer);
          if (test != null) {
            getLogger().log(Level.FINE, "FMT " + test.getName() + " found");
          }
        } catch (IndexOutOfBoundsException e) {
          getLogger().log(Level.WARNING, mfsDescription + " doesn't match the specification.", e);
        } catch (IOException e) {
          getLogger().log(Level.WARNING, mfsDescription + " isn't readable.", e);
        }
      }
    }
    // Second phase: formats without an output message are dropped here even though they were
    // parsed.
    Map<String, Format[]> result = new HashMap<>();
    for (Format[] formats : formatsByName.values()) {
      // i is the folder index of the slot; the break below stops at the first folder whose format
      // has an output message, so earlier folders in the list take precedence, but the whole array
      // with all folders' variants is stored.
      for (int i = 0; i < formats.length; i++) {
        if (formats[i] == null) {
          continue;
        }
        MSG out = null;
        // Only the first output message of the format is used as key; if two arrays yield the same
        // output label, the one visited later by the HashMap iteration replaces the earlier entry.
        for (MSG msg : formats[i].messages()) {
          if (msg.getType() == MSG.Type.output) {
            out = msg;
            break;
          }
        }
        if (out != null) {
          result.put(out.getLabel(), formats);
          break;
        } else {
          // Logged once for every folder slot checked before an output message is found, so a
          // format missing one in all folders produces one warning per folder where it exists.
          getLogger().log(Level.WARNING, formats[i].getName() + " in folder " + mfsFolders.get(i)
              + " don't have a MSG of type OUTPUT it will be discarded");
        }
      }
    }
    return result;
  }

  /**
   * duplicates the Fields supplied by copies with different row increments starting with 1.
   *
   * @param curFormat curFormat is the format where the {@code newFields} are added.
   * @param newFields newFields are the Fields in the DO loop on which the {@code params} must be applied.
   * @param params    the Operand of the DO statement.
   * @param record    the operation context. used for logging.
   */
  private void multiplyDFields(Format curFormat, List<DField> newFields, DoParams params, MfsRecord record) {
    if (curFormat == null) {
      return;
    }
    for (int counter = 1; counter < params.getCounter() + 1; counter++) {
      for (DField curField : newFields) {
        DField clone = curField.clone();
        // The first copy gets an increment of 0 and stays on the row written in the DFLD
        // statement; each following copy moves down by one more line increment.
        clone.incRow((counter - 1) * params.getLineIncrement());
        String oldName = clone.getName();
        if (oldName != null) {
          // Truncating to 6 characters leaves room for the two-digit counter, so names stay at 8
          // characters as long as the counter is below 100.
          if (oldName.length() > 6) {
            oldName = oldName.substring(0, 6);
          }
        } else {
          oldName = "";
          log(record, Level.WARNING, "MFLD statement without a label in a DO loop.");
        }
        // Example: name CUSTNAME in iteration 3 becomes "CUSTNA03"; a missing name gives just
        // "03".
        clone.setName(String.format("%1$s%2$02d", oldName, counter));
        // A clash with an existing field is only logged; the clone is still added.
        if (clone.hasName() && curFormat.getField(clone.getName()) != null) {
          log(record, Level.WARNING, "duplicate label " + clone.getName());
        }
        curFormat.addField(clone);
      }
    }
  }

  /**
   * duplicates the MFields supplied by copies with different Labels.
   *
   * @param msg     the message where the {@code mFields} are added.
   * @param mFields the Fields in the DO loop to be iterated in count.
   * @param count   the repeat count of the DO statement.
   * @param record  the operation context. used for logging.
   */
  private void multiplyMFields(MSG msg, List<MField> mFields, int count, MfsRecord record) {
    if (msg == null) {
      return;
    }
    for (int counter = 1; counter < count + 1; counter++) {
      for (MField curField : mFields) {
        try {
          // MField.clone declares CloneNotSupportedException, which is why the cast and the catch
          // below are needed here but not in multiplyDFields.
          MField clone = (MField) curField.clone();
          String oldLabel = clone.getLabel();
          if (oldLabel != null) {
            if (oldLabel.length() > 6) {
              oldLabel = oldLabel.substring(0, 6);
            }
          } else {
            oldLabel = "";
            log(record, Level.WARNING, "MFLD statement without a label in a DO loop.");
          }
          clone.setLabel(String.format("%1$s%2$02d", oldLabel, counter));
          if (clone.hasLabel() && msg.getMField(clone.getLabel()) != null) {
            log(record, Level.WARNING, "duplicate label " + clone.getLabel());
          }
          msg.addField(clone);
        } catch (CloneNotSupportedException e) {
          getLogger().log(Level.WARNING, "can't clone Field", e);
        }
      }
    }
  }

  /**
   * Statements other than FMT and MSG are ignored while outside a block; FMTEND and MSGEND lead
   * back to that outer state. Inside a block, fields between DO and ENDDO are buffered in dFields
   * or mFields and only copied into the format or message at ENDDO. Any exception from one record
   * is logged and the loop goes on with the next record in the same state. The return value is the
   * Format opened by the last FMT, or null when a duplicate FMT or a missing current object stops
   * the parse.
   */
  private Format parseMFS(List<MfsRecord> mfs, FormatContainer formatContainer) {
    Format curFormat = null;
    MSG curMsg = null;
    // Resets the shared field so a previous file that ended inside a block does not carry its
    // state into this one.
    state = ParserState.none;
    DoParams doParams = null;
    List<DField> dFields = new ArrayList<>();
    List<MField> mFields = new ArrayList<>();
    for (MfsRecord record : mfs) {
      try {
        // ALPHA, TITLE, PRINT, END and the others in the set pass this check but are then only
        // logged at FINE or ignored by the state branches below.
        if (!ALL_OPERATIONS.contains(record.getOperation())) {
          log(record, Level.INFO, "unknown operation " + record.getOperation() + " ignored");
          continue;
        }
        switch (state) {
          case none:
            if ("FMT".equals(record.getOperation())) {
              if (record.getLabel() == null) {
                log(record, Level.WARNING, "FMT operation without label");
                continue;
              }
              // The name may already exist because a MSG earlier in this folder created a
              // placeholder through its SOR operand; reusing it keeps that message attached. Only
              // an existing format that already has display fields counts as a duplicate.
              curFormat = formatContainer.getFormat(record.getLabel());
              if (curFormat == null) {
                curFormat = new Format(record.getLabel(), record.getfName());
              } else {
                if (curFormat.hasDFields()) {
                  log(record, Level.WARNING, "duplicate FMT detected: " + curFormat.getName());
                  // Returning null abandons the rest of the file; formats already registered by
                  // earlier FMTEND statements in this file stay in the container.
                  return null;
                }
              }
              log(record, Level.FINE, "FMT " + record.getLabel() + " found");
              state = ParserState.fmt;

            } else if ("MSG".equals(record.getOperation())) {
              curMsg = parseMSG(record, formatContainer);
              if (curMsg == null) {
                log(record, Level.WARNING, "MSG can't be parsed");
                continue;
              }
              state = ParserState.msg;

            }
            break;
          case fmt:
            // Guards the fmt state, which is only entered after curFormat was set.
            if (curFormat == null) {
              log(record, Level.WARNING, "format is null");
              return null;
            }
            if ("DFLD".equals(record.getOperation())) {
              DField curField = parseDFLD(record);
              if (curField == null) {
                log(record, Level.WARNING, "DFLD operation ignored");
                continue;
              }
              // Inside a DO block the field is held back so that ENDDO can add numbered clones
              // instead of the original.
              if (doParams != null) {
                dFields.add(curField);
              } else {
                if (curField.hasName() && curFormat.getField(curField.getName()) != null) {
                  log(record, Level.WARNING, "duplicate label");
                }
                curFormat.addField(curField);
              }
            } else if ("FMTEND".equals(record.getOperation())) {
              // A newly created format becomes visible in the container only here; an FMT without
              // FMTEND is not registered, although parseMFS still returns it if it was the last
              // one.
              formatContainer.addFormat(curFormat);
              state = ParserState.none;
              // Fields buffered for an unclosed DO are not added to the format.
              if (doParams != null) {
                //do loop not closed
                log(record, Level.WARNING, "missing ENDDO");
                doParams = null;
              }
            } else if ("DEV".equals(record.getOperation())) {
              parseDEV(curFormat, record);
            } else if ("DIV".equals(record.getOperation())) {
              //ignore DIV
            } else if ("DPAGE".equals(record.getOperation())) {
              parseDPAGE(curFormat, record);
            } else if ("DO".equals(record.getOperation())) {
              // A nested DO is refused, so fields of the inner block land in the outer block's
              // buffer and are copied with the outer counter.
              if (doParams != null) {
                log(record, Level.WARNING, "invalid nested DO statement");
                continue;
              }
              doParams = parseDo(record);
            } else if ("ENDDO".equals(record.getOperation())) {
              if (doParams == null) {
                log(record, Level.WARNING, "ENDDO without DO statement");
                continue;
              }
              // Copies the buffered fields counter times with the line increment of this DO, then
              // clears the buffer for the next DO.
              multiplyDFields(curFormat, dFields, doParams, record);
              dFields.clear();
              doParams = null;
            } else {
              //unknown operation
              log(record, Level.FINE, "unrecognized line in FMT block");
            }
            break;
          case msg:
            if (curMsg == null) {
              log(record, Level.WARNING, "msg is null");
              return null;
            }
            // The cursor field name comes from the most recently read FMT, which may be in this
            // file; in a file with only messages curFormat stays null and marking is skipped. An
            // unclosed DO loses its buffered fields here.
            if ("MSGEND".equals(record.getOperation())) {
              if (curFormat != null) {
                curMsg.markCursorField(curFormat.getCursorFieldName());
              }
              state = ParserState.none;
              mFields.clear();
              doParams = null;
            } else if ("SEG".equals(record.getOperation())) {
              parseSeg(curMsg, record);
            } else if ("MFLD".equals(record.getOperation())) {
              MField curField = parseMFLD(record);
              if (curField == null) {
                log(record, Level.WARNING, "MFLD operation ignored");
                continue;
              }
              if (doParams != null) {
                mFields.add(curField);
              } else {
                if (curField.hasLabel() && curMsg.getMField(curField.getLabel()) != null) {
                  log(record, Level.WARNING, "duplicate label");
                }
                curMsg.addField(curField);
              }
            } else if ("DO".equals(record.getOperation())) {
              if (doParams != null) {
                log(record, Level.WARNING, "invalid nested DO statement");
                continue;
              }
              doParams = parseDo(record);
            } else if ("ENDDO".equals(record.getOperation())) {
              if (doParams == null) {
                log(record, Level.WARNING, "ENDDO without DO statement");
                continue;
              }
              // Only the repeat count is passed, since message fields have no row to shift.
              multiplyMFields(curMsg, mFields, doParams.getCounter(), record);
              mFields.clear();
              doParams = null;
            } else {
              //unknown operation
              log(record, Level.FINE, "unrecognized line in MSG block");
            }
            break;
        }
      } catch (Exception e) {
        // Runtime errors such as a parse error in one statement are logged with the record's file
        // and line; curFormat, curMsg and the state stay as they were.
        log(record, e);
      }
    }
    return curFormat;
  }

  /**
   * Only the GRAPHIC keyword is read; other keywords are skipped without a log, while a GRAPHIC
   * value other than YES or NO stops reading the remaining operands.
   */
  private void parseSeg(MSG curMsg, MfsRecord record) {
    List<MfsOperand> ops = splitOperand(record);
    for (MfsOperand mfsOperand : ops) {
      if ("GRAPHIC".equals(mfsOperand.getKeyWord())) {
        if (mfsOperand.getParams().size() < 1) {
          log(record, Level.WARNING, "GRAPHIC operand without parameter");
          return;
        }
        String temp = mfsOperand.getParam(0);
        if ("YES".equals(temp)) {
          curMsg.setGraphic(true);
        } else if ("NO".equals(temp)) {
          curMsg.setGraphic(false);
        } else {
          log(record, Level.WARNING, "unknown GRAPHIC operand: " + temp);
          return;
        }
      }
    }
  }

  /**
   * The incoming state is overwritten, so each operand's state depends only on its own keyword.
   */
  private MFLDParserState getMFieldState(MFLDParserState currentState, String keyWord) {
    if ("LTH".equals(keyWord)) {
      currentState = MFLDParserState.lth;
    } else if ("ATTR".equals(keyWord)) {
      currentState = MFLDParserState.attr;
    } else {
      currentState = MFLDParserState.none;
    }
    return currentState;
  }

  /**
   * The first operand decides what field is created: a literal gives a literal field, SCA an
   * unlabelled field, a leading LTH a filler field labelled TXFILLER, anything else a field
   * labelled with that word. Later operands add a literal value, LTH, ATTR or a system literal
   * name. Example: operand (FIELD,'XY') yields a field labelled FIELD whose value is XY with
   * length 2. A field that still has length 0 at the end gets length 1.
   */
  private MField parseMFLD(MfsRecord record) {
    List<MfsOperand> ops = splitOperand(record);
    MFLDParserState state = MFLDParserState.none;
    if (ops.size() <= 0) {
      log(record, Level.WARNING, "MFLD statement without operand");
      return null;
    }
    MField curField = null;
    for (MfsOperand mfsOperand : ops) {
      if (mfsOperand.isLiteral()) {
        if (curField == null) {
          curField = MField.createByLiteral(mfsOperand.getKeyWord());
        } else {
          // The keyword keeps its quotes, so 'AB' has length 4 and the field length becomes 2; the
          // value stored is the text between the quotes.
          curField.setLength(mfsOperand.getKeyWord().length() - 2);
          curField.setStringValue(mfsOperand.getKeyWord().substring(1, mfsOperand.getKeyWord().length() - 1));
        }
      } else {
        if (curField == null) {
          if ("SCA".equals(mfsOperand.getKeyWord())) {
            curField = new MField();
          } else if ("LTH".equals(mfsOperand.getKeyWord())) {
            curField = MField.createByLabel("TXFILLER");
            try {
              if (mfsOperand.getParams().size() > 0) {
                curField.setLength(Integer.parseInt(mfsOperand.getParam(0)));
              } else {
                //missing LTH parameter
                log(record, Level.WARNING, "MFLD: numeric LTH expected");
              }
            } catch (NumberFormatException e) {
              //missing numeric parameter
              log(record, Level.WARNING, "MFLD: numeric LTH expected");
            }
            // Leaving the loop means operands after a leading LTH are not read.
            break;
          } else {
            curField = MField.createByLabel(mfsOperand.getKeyWord());
          }
        } else {
          state = getMFieldState(state, mfsOperand.getKeyWord());
          switch (state) {
            case none:
              if (mfsOperand.isPosParam()) {
                // Each recognized name sets both the system literal kind and a fixed field length;
                // aliases share a case, so YYMMDD and DATE4 both give DATE4 with length 8.
                switch (mfsOperand.getKeyWord()) {
                  case "LTSEQ":
                    curField.setLength(5);
                    curField.setSystemLiteral(MField.SystemLiteral.LTSEQ);
                    break;
                  case "LTNAME":
                    curField.setLength(8);
                    curField.setSystemLiteral(MField.SystemLiteral.LTNAME);
                    break;
                  case "TIME":
                    curField.setLength(8);
                    curField.setSystemLiteral(MField.SystemLiteral.TIME);
                    break;
                  case "DATE1":
                  case "YYDDD":
                    curField.setLength(6);
                    curField.setSystemLiteral(MField.SystemLiteral.DATE1);
                    break;
                  case "DATE2":
                  case "MMDDYY":
                    curField.setLength(8);
                    curField.setSystemLiteral(MField.SystemLiteral.DATE2);
                    break;
                  case "DATE3":
                  case "DDMMYY":
                    curField.setLength(8);
                    curField.setSystemLiteral(MField.SystemLiteral.DATE3);
                    break;
                  case "DATE4":
                  case "YYMMDD":
                    curField.setLength(8);
                    curField.setSystemLiteral(MField.SystemLiteral.DATE4);
                    break;
                  case "DATE1Y4":
                  case "YYYYDDD":
                  case "DATEJUL":
                    curField.setLength(8);
                    curField.setSystemLiteral(MField.SystemLiteral.DATE1Y4);
                    break;
                  case "DATE2Y4":
                  case "MMDDYYYY":
                  case "DATEUSA":
                    curField.setLength(10);
                    curField.setSystemLiteral(MField.SystemLiteral.DATE2Y4);
                    break;
                  case "DATE3Y4":
                  case "DDMMYYYY":
                  case "DATEEUR":
                    curField.setLength(10);
                    curField.setSystemLiteral(MField.SystemLiteral.DATE3Y4);
                    break;
                  case "DATE4Y4":
                  case "YYYYMMDD":
                  case "DATEISO":
                    curField.setLength(10);
                    curField.setSystemLiteral(MField.SystemLiteral.DATE4Y4);
                    break;
                  case "LPAGENO":
                    curField.setLength(4);
                    curField.setSystemLiteral(MField.SystemLiteral.LPAGENO);
                    break;
                  case "LTMSG":
                    curField.setLength(14);
                    curField.setSystemLiteral(MField.SystemLiteral.LTMSG);
                    break;
                  default:
                    log(record, Level.WARNING, "MFLD: " + "(dfldname," + mfsOperand.getKeyWord() + ") is not supported. ");
                    break;
                }
              } else {
                // Keyword operands other than LTH and ATTR reach this branch because
                // getMFieldState maps them to none.
                log(record, Level.WARNING, "unknown operand");
              }
              break;
            case lth:
              try {
                if (mfsOperand.getParams().size() > 0) {
                  curField.setLength(Integer.parseInt(mfsOperand.getParam(0)));
                } else {
                  log(record, Level.WARNING, "MFLD: numeric LTH expected");
                }
              } catch (NumberFormatException e) {
                //missing numeric parameter
                log(record, Level.WARNING, "MFLD: numeric LTH expected");
              }
              break;
            case attr:
              // ATTR stores its first parameter as given, but only the exact strings YES or NO;
              // ATTR without parameter is skipped without a log.
              if (mfsOperand.getParams().size() > 0) {
                if (("YES".equals(mfsOperand.getParam(0))) || ("NO".equals(mfsOperand.getParam(0)))) {
                  curField.setAttrYes(mfsOperand.getParam(0));
                } else {
                  log(record, Level.WARNING, "MLFD: unexpected value of ATTR <" + mfsOperand.getParam(0) + ">");
                }
              }
              break;
            default:
              break;
          }
        }
      }
    }

    // Reached when neither LTH nor a literal set a length, and also when LTH=0 was written, since
    // that leaves the length at 0.
    if ((curField != null) && (curField.getLength() == 0)) {
      log(record, Level.FINE, "MFLD: LTH not found. Using default value 1");
      curField.setLength(1);
    } else if (curField == null) {
      //no label or literal
      log(record, Level.WARNING, "can not parse MFLD: literal or label required");
    }
    return curField;
  }

  /**
   * Builds the message from TYPE, SOR and NXT. The MSG object is created when SOR is seen, with
   * the type known at that moment, so TYPE=OUTPUT must come before SOR to take effect, and an NXT
   * before SOR is dropped. The message is attached to the format named by the first SOR parameter,
   * creating that format when this folder has none yet. Returns null without a label or without a
   * usable SOR.
   */
  private MSG parseMSG(MfsRecord record, FormatContainer formatContainer) {
    if (record.getLabel() == null) {
      log(record, Level.WARNING, "can not parse MSG without label");
      return null;
    }
    MsgParserState state = MsgParserState.none;
    List<MfsOperand> ops = splitOperand(record);
    // INPUT is the default, so a MSG without TYPE is never picked as output by
    // doReadMFSDescriptions.
    MSG.Type type = MSG.Type.input;
    MSG curMsg = null;
    for (MfsOperand mfsOperand : ops) {
      if (("TYPE".equals(mfsOperand.getKeyWord()))) {
        state = MsgParserState.type;
      } else if (("SOR".equals(mfsOperand.getKeyWord()))) {
        state = MsgParserState.sor;
      } else if (("NXT".equals(mfsOperand.getKeyWord()))) {
        state = MsgParserState.next;
      } else {
        log(record, Level.WARNING, "Keyword not supported '" + mfsOperand.getKeyWord() + "' in MSG");
      }

      switch (state) {
        case type:
          if (mfsOperand.getParams().size() > 0) {
            state = MsgParserState.none;
            if ("INPUT".equals(mfsOperand.getParam(0))) {
              //ignore INPUT is the default value.
            } else if ("OUTPUT".equals(mfsOperand.getParam(0))) {
              type = MSG.Type.output;
              log(record, Level.FINE, "OUTPUT MSG " + record.getLabel() + " found");
            } else {
              //unknown type
              log(record, Level.WARNING, "unknow type '" + mfsOperand + "' in MSG");
            }
          }
          break;
        case sor:
          if (mfsOperand.getParams().size() > 0) {
            // Each SOR operand with parameters creates a new MSG and adds it to its format
            // immediately; the later NXT applies to the last one.
            curMsg = new MSG(record.getLabel(), type);
            Format curFormat = formatContainer.getFormat(mfsOperand.getParam(0));
            if (curFormat == null) {
              curFormat = new Format(mfsOperand.getParam(0), record.getfName());
              // The placeholder is registered at once, so a later FMT with this name in the same
              // folder reuses it and keeps the message, as parseMFS checks with hasDFields.
              formatContainer.addFormat(curFormat);
            }
            curFormat.addMessage(curMsg);
            state = MsgParserState.none;
          }
          break;
        case next:
          if (mfsOperand.getParams().size() > 0) {
            if (curMsg != null) {
              curMsg.setNxt(mfsOperand.getParam(0));
            }
            state = MsgParserState.none;
          }
          break;
        default:
          break;
      }
    }
    if (curMsg == null) {
      log(record, Level.WARNING, "can not parse MSG without SOR");
    }
    return curMsg;
  }

  /**
   * Only CURSOR is recognized; every other keyword maps to none.
   */
  private DPageParseState getDPageParserState(DPageParseState currentState, String keyword) {
    if ("CURSOR".equals(keyword)) {
      currentState = DPageParseState.cursor;
    } else {
      currentState = DPageParseState.none;
    }
    return currentState;
  }

  /**
   * Reads the cursor position (line, column and an optional field name) and stores it in the
   * format only when both numbers are positive. A value in double parentheses is first flattened
   * in the record itself: "CURSOR=((5,10,CF))" becomes "CURSOR=(5,10,CF)" by keeping the text
   * through the '=' and dropping the second '(' and the final ')'.
   */
  private void parseDPAGE(Format curFormat, MfsRecord record) {
    DPageParseState state = DPageParseState.cursor;
    if (record.getOperand() != null) {
      int pos = record.getOperand().indexOf("=");
      if (pos != -1) {
        if ((record.getOperand().charAt(pos + 1) == '(') && (record.getOperand().charAt(pos + 2) == '(')) {
          if (record.getOperand().charAt(record.getOperand().length() - 1) == ')') {
            record.setOperand(record.getOperand().substring(0, pos + 1) + record.getOperand().substring(pos + 2, record.getOperand().length() - 1));
          }
        }
      }
    }
    List<MfsOperand> ops = splitOperand(record);
    int col = -1;
    int line = -1;
    String cursorField = null;
    for (MfsOperand mfsOperand : ops) {
      state = getDPageParserState(state, mfsOperand.getKeyWord());
      switch (state) {
        case none:
          log(record, Level.FINE, "DPAGE: " + "Keyword " + mfsOperand.getKeyWord() + " is not supported");
          break;
        case cursor:
          // Fewer than two parameters leaves line and column at -1, which ends in the warning
          // below; a non-numeric value is logged and likewise keeps its -1.
          if (mfsOperand.getParams().size() >= 2) {
            try {
              line = Integer.parseInt(mfsOperand.getParam(0));
            } catch (NumberFormatException e) {
              log(record, Level.WARNING, "DPAGE: numeric line expected");
            }
            try {
              col = Integer.parseInt(mfsOperand.getParam(1));
            } catch (NumberFormatException e) {
              log(record, Level.WARNING, "DPAGE: numeric column expected");
            }
            if (mfsOperand.getParams().size() >= 3) {
              cursorField = mfsOperand.getParam(2);
            }
          }
          break;
        default:
          break;
      }
    }
    // With several CURSOR operands the last one that parsed wins, because each overwrites line,
    // col and cursorField.
    if ((col > 0) && (line > 0)) {
      curFormat.setCursor(cursorField, line, col);
    } else {
      //cursor position not found
      log(record, Level.WARNING, "DPAGE: Cursor Positon not found");
    }
  }

  /**
   * Maps TYPE, FEAT, SYSMSG and PFK to their states and every other keyword to none, independent
   * of the previous state.
   */
  private DevParserState getDevParserState(DevParserState currentState, String keyWord) {
    if ("TYPE".equals(keyWord)) {
      currentState = DevParserState.type;
    } else if ("FEAT".equals(keyWord)) {
      currentState = DevParserState.feat;
    } else if ("SYSMSG".equals(keyWord)) {
      currentState = DevParserState.sysmsg;
    } else if ("PFK".equals(keyWord)) {
      currentState = DevParserState.pfk;
    } else {
      currentState = DevParserState.none;
    }
    return currentState;
  }

  /**
   * TYPE is only checked to contain "3270"; FEAT values other than IGNORE are warned about; SYSMSG
   * names the field stored with setSysMsg; PFK lists the function keys. Any other keyword is
   * logged as unsupported.
   */
  private void parseDEV(Format curFormat, MfsRecord record) {
    DevParserState state = DevParserState.none;
    List<MfsOperand> ops = splitOperand(record);
    for (MfsOperand mfsOperand : ops) {
      state = getDevParserState(state, mfsOperand.getKeyWord());
      switch (state) {
        case type:
          if (!mfsOperand.getParams().isEmpty() && !mfsOperand.getParam(0).contains("3270")) {
            log(record, Level.WARNING, "Only 3270 is supported.");
          }
          break;
        case feat:
          boolean notIgnored = !"IGNORE".equals(mfsOperand.getParam(0));
          if (!mfsOperand.getParams().isEmpty() && notIgnored) {
            log(record, Level.WARNING, "Keyword not supported 'FEAT' in DEV");
          }
          break;
        case sysmsg:
          if (!mfsOperand.getParams().isEmpty()) {
            curFormat.setSysMsg(mfsOperand.getParam(0));
          }
          break;
        case pfk:
          // The PFK parameters come from splitParams, not the literal-aware splitter, so
          // "PFK=(PFKIN,1='CMD1',12='END')" arrives as PFKIN, 1='CMD1' and 12='END' with the
          // parentheses removed.
          if (!mfsOperand.getParams().isEmpty()) {
            for (int i = 0; i < mfsOperand.getParams().size(); i++) {
              String temp = mfsOperand.getParam(i);
              int eqPos = temp.indexOf('=');
              if (!temp.startsWith("'") && eqPos > 0) {
                // in the form of nn='text'
                // the key as Format.setKey looks it up: two digits
                String key = eqPos == 1 ? "0" + temp.charAt(0) : temp.substring(0, eqPos);
                // Example: "1='CMD1'" has eqPos 1, so the key is "01" and the text is the part
                // between the quotes, "CMD1"; "12='END'" gives key "12" and text "END".
                curFormat.addSupportedPFKey(key, temp.substring(eqPos + 2, temp.length() - 1).trim());
              } else if (!temp.startsWith("'")) {
                // a parameter which is not a literal
                curFormat.setPfk(temp);
              } else {
                // A bare literal is handed over whole, quotes included.
                curFormat.addSupportedPFKey(temp);
              }
            }
          }
          break;
        default:
          log(record, Level.WARNING, "Key " + mfsOperand.getKeyWord() + " in DEV is not supported.");
          break;
      }
    }
  }

  /**
   * Accepts "count" or "count,lineIncrement", e.g. "3,2" gives 3 copies two rows apart and "3"
   * gives an increment of 1; anything after the first blank is cut off first. A third value only
   * triggers a warning. A non-numeric value returns a counter of -1, which makes the multiply
   * methods produce no copies.
   */
  private DoParams parseDo(final MfsRecord record) {
    try {
      int pos = record.getOperand().indexOf(' ');
      // If we have a space, then that means we have something 
      // after the operand that we need to get rid of
      if (pos > 0) {        
        // The cut is written back into the record, so later readers of this operand see the
        // shortened text.
        record.setOperand(record.getOperand().substring(0, pos));
      }
      String[] values = record.getOperand().split(",");
      int line = Integer.parseInt(values[0]);
      // default to get the next line
      int lineInc = 1;
      if (values.length > 1) {
        // Set the lineInc to the specified value
        lineInc = Integer.parseInt(values[1]);
      }
      if (values.length > 2) {
        log(record, Level.WARNING, "column increment is not suported");
      }
      return new DoParams(line, lineInc);
    } catch (NumberFormatException e) {
      log(record, Level.WARNING, "DO operation with non numeric operand");
      return new DoParams(-1, 0);
    }
  }

  /**
   * Turns an operand into MfsOperand tokens. Example "POS=(1,2),LTH=5,ATTR=(PROT,HI)" yields POS
   * with 1 and 2, LTH with 5, and ATTR with PROT and HI. Leading positional values before the
   * first '=' are split off by splitPositionalParams; an operand without any '=' becomes only
   * positional or literal tokens. The loop then reads one keyword=value pair per pass, starting
   * each search at the comma that ended the previous value.
   */
  private List<MfsOperand> splitOperand(MfsRecord record) {
    List<MfsOperand> components = new ArrayList<>();
    String operand = record.getOperand();
    String workOperand = operand;
    int startPos = 0;
    if ((operand == null) || (operand.isEmpty())) {
      return components;
    }
    // A blank outside literals makes the whole operand unusable; the empty list leads callers to
    // treat the statement as having no operands.
    if (calcNextOccurenceWithoutLiteral(record, workOperand, " ", 0) != -1) {
      //whitespace outside of literals is not supported
      log(record, Level.WARNING, "Whitespaces are not allowed in operands:" + operand);
      return components;
    }
    int nextPos = 0;
    int startParam0 = calcNextOccurenceWithoutLiteral(record, workOperand, "=", 0);
    int startPosParams0 = calcNextOccurenceWithoutLiteral(record, workOperand, ",", 0);
    // Example "NAME,LTH=8": the comma at index 4 comes before the '=' at index 8, so NAME becomes
    // a positional token and the loop continues on ",LTH=8".
    if ((startPosParams0 != -1) && (startPosParams0 < startParam0)) {
      //first operand is positional param
      int positionalEnd = splitPositionalParams(record, operand, components, startPosParams0, startParam0);
      workOperand = workOperand.substring(positionalEnd);
    } else {
      // No '=' at all, as in "'TEXT'" or "(FIELD,TIME)": quoted pieces become literal tokens,
      // everything else positional tokens, and emptying workOperand skips the keyword loop.
      if (startParam0 == -1) {
        startPosParams0 = calcNextOccurenceWithoutLiteral(record, operand, ",", 0);
        if (startPosParams0 == (workOperand.length())) {
          workOperand = workOperand.substring(0, startPosParams0 - 1);
        }
        for (String param : splitOperandParams(workOperand, record)) {
          if (param.startsWith("'")) {
            components.add(createMfsOperand(param, true, false));
          } else {
            components.add(createMfsOperand(param, false, true));
          }
        }
        workOperand = "";
      }
    }
    while (startPos < workOperand.length()) {
      //position of the next '='
      startParam0 = calcNextOccurenceWithoutLiteral(record, workOperand, "=", startPos);
      startPosParams0 = calcNextOccurenceWithoutLiteral(record, workOperand, ",", startPos);
      if (startParam0 == -1) {
        log(record, Level.WARNING, "End of line ignored: " + operand);
        return components;
      }
      // The comma separating this pair from the previous value is skipped, so the keyword starts
      // one character after it.
      if (startPosParams0 != -1 && (startPosParams0 <= startParam0)) {
        nextPos = startPosParams0 + 1;
      } else {
        nextPos = startPos;
      }
      String key = workOperand.substring(nextPos, startParam0);
      MfsOperand curOp = new MfsOperand();
      curOp.setKeyWord(key.trim());
      int end = -1;
      String params = "";
      if (startParam0 + 1 < workOperand.length()) {
        // The character after '=' selects the value form: a bracketed list runs to the first ')'
        // outside literals, a value starting with a comma runs to the next comma, and a plain
        // value runs to the next comma unless a quote comes first.
        switch (workOperand.charAt(startParam0 + 1)) {
          case ('('):
            end = calcNextOccurenceWithoutLiteral(record, workOperand, ")", startParam0 + 1);
            if (end < 0) {
              log(record, Level.WARNING, "matching pair not found");
              end = workOperand.length();
            } else {
              end += 1; //because, we have position of end bracket now and substring uses position after last supposed char
              params = workOperand.substring(startParam0 + 1, end);
            }
            break;
          case (','):
            // Checking if the comma is loctated directly after "=" sign in the MFS file.
            // if so trying to find next comma
            end = workOperand.indexOf(",", startParam0 + 2);
            int firstLiteralPosition = workOperand.indexOf("\'", startParam0 + 1);
            int secondLiteralPosition = workOperand.indexOf("\'", firstLiteralPosition + 1);
            if (firstLiteralPosition != -1 && end > firstLiteralPosition) {
              end = workOperand.indexOf(',', secondLiteralPosition);
            }
            if (end == -1) {
              end = workOperand.length();
            }
            params = workOperand.substring(startParam0 + 1, end);
            break;
          default:
            int litPos = workOperand.indexOf("\'", startParam0 + 1);
            //looking for a param after the right value with litPos+2
            int litPos2 = workOperand.indexOf("\'", litPos + 1);
            int nextComma = workOperand.indexOf(",", startParam0 + 1);
            // When a quote comes before the next comma, the value ends at the first comma after
            // the closing quote, so "X='A,B',Y=1" gives X the whole literal 'A,B'.
            if (litPos == -1 || ((litPos != -1) && (nextComma < litPos))) {
              litPos2 = workOperand.indexOf(",", startParam0 + 1);
              end = litPos2;
            } else {
              litPos2 = workOperand.indexOf(",", litPos2);
              end = litPos2;
            }
            if (end == -1) {
              end = workOperand.length();
            }
            params = workOperand.substring(startParam0 + 1, end);
            break;
        }
      } else {
        // An operand ending in '=' stops parsing and returns the tokens found so far.
        return components;
      }
      // PFK parameters keep their inner '=' (such as 1='CMD1'), which the check in the other
      // branch would reject.
      if ("PFK".equals(curOp.getKeyWord())) {
        curOp.setParams(splitParams(params));
        components.add(curOp);
      } else {
        // '=' is only allowed within a literal
        int equalPos = params.indexOf("=");
        int literalPos = params.indexOf("\'");
        int literalPos2 = params.indexOf("\'", literalPos + 1);
        // In case you have literals in quotes and '=' within the quote
        if (equalPos == -1 || (literalPos != -1 && literalPos2 != -1 && equalPos > literalPos && equalPos < literalPos2)) {
          curOp.setParams(splitOperandParams(params, record));
          components.add(curOp);
        } else {
          log(record, Level.WARNING, params + " isn't supported");
        }
      }
      // end is the comma after this value or the operand length, which ends the loop.
      startPos = end;
    }
    return components;
  }

  /**
   * Splits off the positional part in front of the first keyword and returns the index in prm
   * where the keyword part begins, so the caller can cut it off. A leading literal runs to its
   * closing quote, a leading bracket group is split into its members, and a plain word runs to the
   * first comma.
   */
  private int splitPositionalParams(MfsRecord record, String prm, List<MfsOperand> components, int posPositionalParams, int startParam) {
    int startPos;
    int end = -1;
    int start = prm.indexOf('\'');
    // Checking if there are brackets for positional parameters in the MFS files
    int bracketsOpen = calcNextOccurenceWithoutLiteral(record, prm, "(", 0);
    startPos = prm.length();
    if (start == 0) {
      end = prm.indexOf('\'', start + 1);
      if (end != -1) {
        components.add(createMfsOperand(prm.substring(start, end + 1), true, false));
        // the index in the method is the last position of the positional parameter.
        startPos = end + 1;
      }
    } else if (bracketsOpen == 0) {
      // making sure that 'split' method works correctly if there are brackets at the beginning
      int lastBracketsClosed = calcNextOccurenceWithoutLiteral(record, prm, ")", bracketsOpen);
      if (lastBracketsClosed != -1) {
        // Only the text up to the first ')' outside literals is split into tokens; the loop below
        // then finds where the keyword part starts.
        for (String param : splitOperandParams(prm.substring(0, lastBracketsClosed + 1), record)) {
          if (param.startsWith("'")) {
            components.add(createMfsOperand(param, true, false));
          } else {
            components.add(createMfsOperand(param, false, true));
          }
        }
        // the end of the positional parameters is the last comma before the first keyword parameter
        // (sample: (11,DB),(22,AB)).
        int lastComma = 0;
        int posPos = posPositionalParams;
        // Walks the commas outside literals until the next one would lie past the first '='.
        // Example "(A,B),LTH=5": commas at 2 and 5 precede '=' at 9, so startPos is 5 and the
        // caller continues with ",LTH=5".
        while ((posPos < startParam) && (posPos != -1)) {
          lastComma = posPos;
          posPos = calcNextOccurenceWithoutLiteral(record, prm, ",", lastComma + 1);
        }
        startPos = lastComma;
      } else {
        getLogger().log(Level.WARNING, "Wrong bracket position. " + prm);
      }
    } else {
      // A plain word such as NAME in "NAME,LTH=8" becomes one positional token ending at the first
      // comma.
      components.add(createMfsOperand(prm.substring(0, posPositionalParams), false, true));
      startPos = posPositionalParams;
    }
    return startPos;
  }

  /**
   * Creates a token without parameters; the text is trimmed and stored as its keyword.
   */
  private MfsOperand createMfsOperand(String prm, boolean isLiteral, boolean isPosParam) {
    MfsOperand curOp = new MfsOperand();
    curOp.setLiteral(isLiteral);
    curOp.setPosParam(isPosParam);
    curOp.setKeyWord(prm.trim());
    return curOp;
  }

  /**
   * Keeps each quoted literal whole, quotes included, and splits only the text between literals
   * with splitParams. Example "(FIELD,'A,B')" gives FIELD from "(FIELD," and the literal 'A,B',
   * while the trailing ")" yields nothing. An unmatched quote is logged and the pieces found so
   * far are returned.
   */
  private List<String> splitOperandParams(String prm, MfsRecord record) {
    List<String> newParams = new ArrayList<>();
    if (prm.contains("'")) {
      int lastQuote = 0;
      int firstQuote = prm.indexOf("'");
      while (true) {
        if (firstQuote == -1) {
          return newParams;
        }
        newParams.addAll(splitParams(prm.substring(lastQuote, firstQuote)));
        lastQuote = prm.indexOf("'", firstQuote + 1);
        if (lastQuote < 0) {
          log(record, Level.WARNING, "matching ' not found");
          return newParams;
        }
        newParams.add(prm.substring(firstQuote, lastQuote + 1));
        // Moves past the closing quote so the next search does not find it again as an opening
        // quote.
        lastQuote++;
        firstQuote = prm.indexOf("'", lastQuote);
        if (firstQuote == -1) {
          newParams.addAll(splitParams(prm.substring(lastQuote, prm.length())));
          break;
        }
      }
    } else {
      newParams.addAll(splitParams(prm));
    }
    return newParams;
  }

  /**
   * calculates next occurrence outside of literals.
   *
   * @param record       the operation context. used for logging.
   * @param operand      the string.
   * @param searchedWord the search term.
   * @param startIndex   the search start position.
   * @return position of next occurrence of searched word(index in the string). If the search word locates inside quotation
   * marks, -1 is returned. (E.g. is <code>(xx,'yy')</code> will 'xx' return <code>1</code> and 'yy' will return <code>-1</code>)
   */
  private int calcNextOccurenceWithoutLiteral(MfsRecord record, String operand, String searchedWord, int startIndex) {
    // Default search without the odd-quote warning and without the single-quote special cases used
    // for continuation lines.
    return calcNextOccurenceWithoutLiteral(record, operand, searchedWord, startIndex, false, false, false);
  }


  /**
   * calculates next occurrence outside of literals.
   *
   * @param record        the operation context. used for logging.
   * @param operand       the string.
   * @param searchedWord  the search term.
   * @param startIndex    the search start position.
   * @param oddQuotesWarn log a warning if the number of quotes is odd
   * @param lthField      when searching a blank in a string with a single quote, don't search before that quote
   * @param outsponly     when searching a blank in a string with a single quote, don't search after that quote
   * @return position of next occurrence of searched word(index in the string). If the search word locates inside quotation
   * marks, -1 is returned. (E.g. is <code>(xx,'yy')</code> will 'xx' return <code>1</code> and 'yy' will return <code>-1</code>)
   */
  private int calcNextOccurenceWithoutLiteral(MfsRecord record, String operand, String searchedWord, int startIndex, boolean oddQuotesWarn, boolean lthField, boolean outsponly) {
    int nextPossible = -1;
    List<Integer> singleQuotePositions = new ArrayList<>();
    int pos = operand.indexOf("'", startIndex);
    if (searchedWord.equals("'")) {
      // A quote as search term would clash with the pairing of quote positions, so it is refused
      // outright.
      throw new IllegalArgumentException("' not possible.");
    }

    while (pos != -1) {
      singleQuotePositions.add(pos);
      pos = operand.indexOf("'", pos + 1);
    }

    if (singleQuotePositions.size() % 2 != 0 && oddQuotesWarn) {
      log(record, Level.WARNING, "odd-numbered of sign: ' in " + operand);
    }

    if (singleQuotePositions.isEmpty()) {
      // there is no ' in this line.
      return operand.indexOf(searchedWord, startIndex);
    }

    // With exactly one quote and a blank as search term, lthField skips the part before that
    // quote, so only a blank after it is found, and outsponly skips the part after it, so only a
    // blank before it is found; createMFSRecords uses these for literals that span a line break.
    boolean testSingleLiteral = lthField && searchedWord.equals(" ") && singleQuotePositions.size() == 1;
    boolean modFourteen = outsponly && searchedWord.equals(" ") && singleQuotePositions.size() == 1;
    int occurrence = startIndex;
    // When the operand starts with a quote there is no text before the first literal to search.
    if (singleQuotePositions.get(0) != 0 && !testSingleLiteral) {
      occurrence = (int) singleQuotePositions.get(0);
      nextPossible = operand.indexOf(searchedWord, startIndex);
      // A result of -1 also returns here, since no match anywhere means none after the literal
      // either.
      if (nextPossible <= occurrence) {
        return nextPossible;
      }
      nextPossible = -1;
    }
    for (int i = 1; i < singleQuotePositions.size() - 1; i += 2) {
      occurrence = (int) singleQuotePositions.get(i);
      int next = (int) singleQuotePositions.get(i + 1);
      nextPossible = operand.indexOf(searchedWord, occurrence);
      if (nextPossible <= next) {
        return nextPossible;
      }
      nextPossible = -1;
    }

    if ((singleQuotePositions.get(singleQuotePositions.size() - 1) != operand.length()) && (!modFourteen)) {
      nextPossible = operand.indexOf(searchedWord, singleQuotePositions.get(singleQuotePositions.size() - 1));
    }
    return nextPossible;
  }

  /**
   * Splits on commas and removes parentheses, dropping pieces that are blank but not trimming the
   * others. Example "(PROT,HI)" gives PROT and HI; "(,A)" gives only A. Quotes are not respected,
   * which is why literal-aware callers go through splitOperandParams.
   */
  private List<String> splitParams(String params) {
    List<String> removedEmptyParams = new ArrayList<>();
    String[] allTheParams = params.split(",");
    for (int i = 0; i < allTheParams.length; i++) {
      allTheParams[i] = allTheParams[i].replace(",", "");
      allTheParams[i] = allTheParams[i].replace("(", "");
      allTheParams[i] = allTheParams[i].replace(")", "");
      if (!allTheParams[i].trim().isEmpty()) {
        removedEmptyParams.add(allTheParams[i]);
      }
    }
    return removedEmptyParams;
  }

  /**
   * Maps POS, LTH and ATTR to their states and every other keyword to none, independent of the
   * previous state.
   */
  private DFLDParserState getDFieldState(DFLDParserState currentState, String keyWord) {
    if ("POS".equals(keyWord)) {
      currentState = DFLDParserState.pos;
    } else if ("LTH".equals(keyWord)) {
      currentState = DFLDParserState.lth;
    } else if ("ATTR".equals(keyWord)) {
      currentState = DFLDParserState.attr;
    } else {
      currentState = DFLDParserState.none;
    }
    return currentState;
  }

  /**
   * Example "NAME DFLD POS=(3,10),LTH=20,ATTR=(PROT,HI)" gives a field named NAME at row 3, column
   * 10, length 20, with the bytes of PROT and HI added as attributes. A literal operand creates a
   * literal field, named by the label if there is one; otherwise the field is created from the
   * label at the first keyword. POS is required: without a valid one the result is null even if
   * everything else parsed.
   */
  private DField parseDFLD(MfsRecord record) {
    DFLDParserState state = DFLDParserState.none;
    DField curField = null;
    List<MfsOperand> ops = null;
    boolean hasPOS = false;
    if ((record.getOperand() == null) || ("".equals(record.getOperand()))) {
      log(record, Level.WARNING, "DFLD operation without operand");
      return curField;
    } else {
      ops = splitOperand(record);
    }
    for (MfsOperand mfsOperand : ops) {
      if (mfsOperand.isLiteral()) {
        // A literal longer than two characters has at least one character between its quotes; an
        // empty literal '' rejects the whole statement.
        if (mfsOperand.getKeyWord().length() > 2) {
          curField = DField.createByLiteral(mfsOperand.getKeyWord());
          if (record.getLabel() != null) {
            curField.setName(record.getLabel());
          }
        } else {
          //literal without content
          log(record, Level.WARNING, "DFLD invalid literal: " + mfsOperand.getKeyWord());
          return null;
        }
      } else {
        if (curField == null && record.getLabel() != null) {
          curField = DField.createByLabel(record.getLabel());
        }
        // Without a label, keyword operands are skipped until a literal has created the field.
        if (curField == null) {
          //we got a field without label or literal. this field is useless
          log(record, Level.WARNING, "DFLD operation without label and without literal");
          continue;
        }
        state = getDFieldState(state, mfsOperand.getKeyWord());
        switch (state) {
          case none:
            log(record, Level.WARNING, "unknown operand: '" + mfsOperand.getKeyWord() + "'.");
            break;
          case pos:
            // A POS with fewer than two values is skipped without a log and leaves hasPOS false,
            // which drops the field below.
            if (mfsOperand.getParams().size() >= 2) {
              int line = -1;
              int col = -1;

              try {
                line = Integer.parseInt(mfsOperand.getParam(0));
                col = Integer.parseInt(mfsOperand.getParam(1));
              } catch (NumberFormatException e) {
                log(record, Level.WARNING, "can not parse POS");
              }
              // A failed parse leaves -1, so one check covers both bad numbers and negative
              // values; zero passes.
              if ((line < 0) || (col < 0)) {
                log(record, Level.WARNING, "can not parse POS");
              } else {
                curField.setColumn(col);
                curField.setRow(line);
                hasPOS = true;
              }
            }
            break;
          case lth:
            int length = -1;
            try {
              length = Integer.parseInt(mfsOperand.getParam(0));
            } catch (NumberFormatException e) {
              log(record, Level.WARNING, "can not parse LTH");
            }
            // LTH must be a positive number; a failed parse keeps -1 and is logged a second time
            // here.
            if (length <= 0) {
              log(record, Level.WARNING, "can not parse LTH");
            } else {
              curField.setLength(length);
            }
            break;
          case attr:
            // Each known keyword adds its byte through addAttribute, so several attributes
            // accumulate in the order written; NOMOD, NORM and ALPHA add nothing.
            for (int i = 0; i < mfsOperand.getParams().size(); i++) {
              String temp = mfsOperand.getParam(i);
              if (temp.length() > 0) {
                if (Character.isWhitespace(temp.charAt(0))) {
                  //stop at a parameter starting with whitespace
                  break;
                } else if ("PROT".equals(temp)) {
                  curField.addAttribute((byte) 0x20);

                } else if ("HI".equals(temp)) {
                  curField.addAttribute((byte) 0x08);
                } else if ("NUM".equals(temp)) {
                  curField.addAttribute((byte) 0x10);
                } else if ("MOD".equals(temp)) {
                  curField.addAttribute((byte) 0x01);
                } else if ("NOMOD".equals(temp)) {
                  //no attribute for NOMOD
                } else if ("NODISP".equals(temp)) {
                  curField.addAttribute((byte) 0x0C);
                } else if ("NORM".equals(temp) || ("ALPHA").equals(temp)) {
                  //do nothing because this is the default
                } else {
                  log(record, Level.WARNING, "unknown attribute: '" + temp + "'.");
                }
              }
            }
            break;
          default:
            break;
        }
      }
    }
    // Only a warning: a field without length is still returned if it has a POS.
    if (curField == null || curField.getLength() == 0) {
      log(record, Level.WARNING, "DFLD operation without literal and without LTH");
    }
    if (!hasPOS) {
      log(record, Level.WARNING, "POS not found");
      curField = null;
    }
    return curField;
  }

  /**
   * Reads the file as cp1252 and builds one record per statement, numbered with the physical line
   * where it starts. A label starts in column 1 and is shorter than 9 characters, the operation is
   * the next word, and the operand is the rest up to the first blank outside literals. A non-blank
   * character at index 71 marks that the operand goes on in the next line, whose text from index
   * 15 is appended.
   */
  private List<MfsRecord> createMFSRecords(File readFile) throws IOException {
    List<MfsRecord> records = new ArrayList<>();
    try (
        FileInputStream in = new FileInputStream(readFile);
        InputStreamReader reader = new InputStreamReader(in, Charset.forName("cp1252"));
        BufferedReader bufR = new BufferedReader(reader)
    ) {
      int line = 0;
      String temp;
      while ((temp = bufR.readLine()) != null) {
        line++;
        if (temp.trim().isEmpty()) {
          // jump over empty line
          while (temp != null && temp.length() >= 72 && !Character.isWhitespace(temp.charAt(71))) {
            temp = bufR.readLine();
            if (temp != null) {
              line++;
            }
          }
          continue;
        }
        // A comment line with a continuation mark also swallows the following lines up to one
        // without the mark; line keeps counting so later records report their true line numbers.
        if (temp.charAt(0) == '*') {
          // jump over comment line
          while (temp != null && temp.length() >= 72 && !Character.isWhitespace(temp.charAt(71))) {
            temp = bufR.readLine();
            if (temp != null) {
              line++;
            }
          }
          continue;
        }

        MfsRecord newRecord = new MfsRecord(readFile.getName(), line);
        // Example "FMT1     FMT" gives labelend 4 and label FMT1; a line starting with a blank has
        // no label. A line without any blank, like "FMTEND", has labelend -1, so opBegin below is
        // 0 and the whole line becomes the operation.
        int labelend = temp.indexOf(" ");
        if (labelend > 0 && temp.length() >= labelend && labelend < 9 && !temp.startsWith(" ")
            && !Character.isWhitespace(temp.charAt(0))) {
          //label start with whitespace are useless
          newRecord.setLabel(temp.substring(0, Math.min(labelend, temp.length())).trim());
          if (newRecord.getLabel().isEmpty()) {
            newRecord.setLabel(null);
          }
        }

        // Without a label the scan starts at column 1; the loop skips the blanks between label and
        // operation or before an unlabelled operation.
        int opBegin = labelend > 0 ? labelend : 0;
        while (opBegin < temp.length() && Character.isWhitespace(temp.charAt(opBegin))) {
          opBegin++;
        }
        int opendTemp = temp.substring(opBegin).indexOf(" ");
        int opend = -1;
        if (opendTemp >= 0) {
          //regular space
          opend = opendTemp + opBegin;
        } else if (opendTemp <= temp.length()) {
          opend = temp.length();
        }
        // A statement whose operation runs past index 70 is dropped entirely, not only logged.
        if (opend > 70) {
          log(newRecord, Level.WARNING, "operation too long");
          continue;
        }

        //needed if opbegin is out of the string
        if (temp.length() < opBegin || temp.length() < opend) {
          records.add(newRecord);
          continue;
        }
        if (opend >= opBegin) {
          newRecord.setOperation(temp.substring(opBegin, opend));
        //empty opr e.g.: TX1    TEXT
          if (newRecord.getOperation().isEmpty()) {
            newRecord.setOperation(null);
          }
        }

        // The operand begins at the first non-blank character after the operation.
        int oprBegin = opend;
        if (temp.length() > opend) {
          while (oprBegin < temp.length() && Character.isWhitespace(temp.charAt(oprBegin))) {
            oprBegin++;
          }
        }
        if (temp.length() < oprBegin) {
          records.add(newRecord);
          continue;
        } else {
          newRecord.setOperand(temp.substring(oprBegin, temp.length()));
          // A continued line's operand keeps only the part up to a blank outside literals before
          // index 72 when the quote count is even; with outsponly a single opening quote hides no
          // blank before it. Otherwise the operand runs to index 70: with oprBegin 15, reachIndex
          // is 56 and the operand is characters 15 to 70 of the line.
          if (temp.length() >= 72 && !Character.isWhitespace(temp.charAt(71))) {
            //operand goes to the next line
            int spacePos = calcNextOccurenceWithoutLiteral(newRecord, temp, " ", oprBegin, false, false, true);
            //number of quotes in the line
            int literalsQuotes = temp.replaceAll("[^']", "").length();
            if (spacePos != -1 && spacePos < 72 && (literalsQuotes % 2) == 0) {
              newRecord.setOperand(temp.substring(oprBegin, spacePos));
            } else {
              // we don't search for a literal because we got no whitespace
              final int reachIndex = 71 - oprBegin;
              newRecord.setOperand(newRecord.getOperand().substring(0, reachIndex));
            }
            // Each continuation line contributes its text from index 15 with trailing blanks
            // removed. A line shorter than 16 ends the statement without adding text. After
            // trimming, a line shorter than 57 or with a blank at index 56 (index 71 of the raw
            // line) has no further continuation, so it is appended and the loop stops. Otherwise
            // the text up to a blank outside literals, or else its first 56 characters, is
            // appended and the next line is read.
            while ((temp = bufR.readLine()) != null) {
              line++;
              if (temp.length() < 16) {
                break;
              }
              temp = temp.substring(15, temp.length()).replaceAll("\\s+$", "");
              if (temp.length() < 57 || (temp.charAt(56) == ' ')) {
                newRecord.addOperand(temp);
                break;
              }
              // lthField makes a single quote on this line close a literal begun on an earlier
              // line, so only a blank after it counts as the end of the operand.
              int spacePosition = calcNextOccurenceWithoutLiteral(newRecord, temp, " ", 0, false, true, false);
              if (spacePosition != -1) {
                newRecord.addOperand(temp.substring(0, spacePosition));
                continue;
              }
              newRecord.addOperand(temp.substring(0, 56));
            }
          } else {
            //whitespace in this line
            int endPos = calcNextOccurenceWithoutLiteral(newRecord, temp, " ", oprBegin);
            if (endPos != -1) {
              newRecord.setOperand(temp.substring(oprBegin, endPos));
            }
          }
          if (newRecord.getOperand().isEmpty()) {
            newRecord.setOperand(null);
          } else { // Removing spaces after the outside of the quotes
            // Blanks toggle nothing, quotes do; at the first blank found outside quotes the
            // operand is cut there, and the shorter length ends the loop, so "A='X Y' B" becomes
            // "A='X Y'".
            boolean insideQuotes = false;
            int operandEnd = -1;
            for (int i = 0; i < newRecord.getOperand().length(); i++) {
              switch (newRecord.getOperand().charAt(i)) {
                case ' ':
                  if (!insideQuotes) {
                    operandEnd = i;
                  }
                  break;
                case '\'':
                  insideQuotes = !insideQuotes;
                  break;
                default:
                  break;
              }
              if (operandEnd >= 0) {
                newRecord.setOperand(newRecord.getOperand().substring(0, operandEnd));

              }
            }
          }
        }
        records.add(newRecord);
      }
    }
    return records;
  }

  private void log(MfsRecord mfsRecord, Level lvl, String msg) {
    // Prefixes every message with the record's file name and line number so the warning points at
    // the statement.
    getLogger().log(lvl, mfsRecord.getfName() + " " + mfsRecord.getLine() + ": " + msg);
  }

  private void log(MfsRecord mfsRecord, Exception e) {
    // Logged at WARNING with the exception attached, using the same file and line prefix.
    getLogger().log(Level.WARNING, mfsRecord.getfName() + " " + mfsRecord.getLine() + ": " + "exeception: ", e);
  }

  private Logger getLogger() {
    if (logger == null) {
      // Falls back to the logger named after this class's package when none was supplied.
      logger = Logger.getLogger(this.getClass().getPackage().getName());
    }
    return logger;
  }

  /**
   * Per-statement keyword states; each get…State helper picks one from the current keyword alone,
   * and parseMFS keeps ParserState in the instance field.
   */
  private enum MsgParserState {none, type, sor, next}

  private enum DevParserState {none, type, feat, sysmsg, pfk}

  private enum DFLDParserState {none, pos, lth, attr}

  private enum MFLDParserState {none, lth, attr}

  private enum ParserState {none, fmt, msg}

  private enum DPageParseState {none, cursor}

  /**
   * Helper storage for {@link Format} results of Format, which resides in multiple folders.
   * Therefore the Formats results are added by folder scan to the same place.
   */
  static class FormatContainer {

    /**
     * Formats read from folder scan.
     */
    private Map<String, Format[]> formatsByName = new HashMap<>();

    /**
     * The FormatContainer will support multiple {@link Format} objects
     * with the same name by storing an array for each format read.
     * The array will have the length of {@link FormatContainer#folderCount}.
     * {@link FormatContainer#curFolderPos} will be the array entry set for each new Format.
     */
    private int folderCount;

    /**
     * See {@link FormatContainer#folderCount}
     */
    private int curFolderPos;

    /**
     * @param parmFormatsByName the Formats keyed by name, that map must be owned by the calling method and not
     *                          changed during use.
     * @param parmFolderCount   see {@link FormatContainer#folderCount}
     * @param parmCurFolderPos  see {@link FormatContainer#curFolderPos}
     */
    public FormatContainer(Map<String, Format[]> parmFormatsByName, int parmFolderCount, int parmCurFolderPos) {
      this.formatsByName = parmFormatsByName;
      this.folderCount = parmFolderCount;
      this.curFolderPos = parmCurFolderPos;
    }

    /**
     * @param formatName the name of the format
     * @return the format with name set to {@code formatName} for the current folder or null if no format found.
     */
    public Format getFormat(String formatName) {
      Format[] formats;
      formats = this.formatsByName.get(formatName);
      if (formats != null) {
        // Returns only the current folder's slot, so a name known only from another folder yields
        // null and a new Format is created for this folder.
        return formats[this.curFolderPos];
      }
      return null;
    }

    /**
     * Adds the {@code Format} to {@link FormatContainer#formatsByName} for the current folder.
     */
    public void addFormat(Format curFormat) {
      Format[] formats;
      formats = this.formatsByName.get(curFormat.getName());
      if (formats == null) {
        // The array is created once per name with one slot per folder; later folders fill their
        // own slots in the same array.
        formats = new Format[this.folderCount];
        this.formatsByName.put(curFormat.getName(), formats);
      }
      // A second format with the same name in the same folder replaces the earlier one in this
      // slot.
      formats[this.curFolderPos] = curFormat;
    }
  }

  /**
   * token class to store the params for a Do statement
   */
  static class DoParams {

    // the max iteration
    private int counter = 0;

    // the number of rows the field is separated
    private int lineIncrement = 0;

    /**
     * A counter of -1 marks a DO whose operand did not parse; the copy loops then run no
     * iterations.
     */
    public DoParams(int counter, int lineIncrement) {
      this.counter = counter;
      this.lineIncrement = lineIncrement;
    }

    public int getCounter() {
      return counter;
    }

    public int getLineIncrement() {
      return lineIncrement;
    }
  }
}
