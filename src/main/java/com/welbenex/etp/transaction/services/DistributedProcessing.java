/*
 * Carries out distributed-processing and terminal commands by translating tagged options into
 * calls on the environment's principal bridge facility. Every public method takes the same three
 * arguments: a TransactionEnvironment, a TransactionTags set, and a params array in which
 * params[tags.indexOf(name)] holds the value for that option. Each method first fetches the
 * principal facility and throws TransactionException(16) when it is null. Commands that act on one
 * conversation then resolve it with getConversation and throw TransactionException(61) when
 * nothing matches. Values are read through ParameterParser and passed on, and results such as
 * STATE are written back into the caller's IDatatype parameters. No state is kept between calls.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeAttachHeaderControlBlock;
import com.welbenex.etp.transaction.bridge.BridgeCommandResult;
import com.welbenex.etp.transaction.bridge.BridgeConversationCommand;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.BridgeProcessData;
import com.welbenex.etp.transaction.bridge.BridgeReceiveTerminalControlCommand;
import com.welbenex.etp.transaction.bridge.BridgeSendTerminalControlCommand;
import com.welbenex.etp.transaction.bridge.ConversationBridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * Distributed processing commands, carried out through the principal bridge facility.
 */
public class DistributedProcessing extends DefaultTransactionService implements com.welbenex.etp.transaction.api.DistributedProcessing {
	/**
	 * Flag values
	 */
	protected static final int BUILD_FLAG_DATASTR=0x00000001;
	/**
	 * Each flag occupies its own bit (1, 2 and 4), so any combination can be ORed into one int and
	 * tested with a mask.
	 */
	protected static final int BUILD_FLAG_IUTYPE=0x00000002;
	protected static final int BUILD_FLAG_RECFM=0x00000004;
	
	/**
	 * Allocates through the facility using one addressing option, with NOQUEUE as a boolean, and
	 * writes the resulting state and conversation id back into STATE and EIBRSRCE when those are
	 * tagged.
	 */
	@Override
	public void allocate(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		// The same null check opens every method, so code 16 is thrown before any parameter is
		// read or any facility call is made.
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Parse parameters
		String partner=null;
		String sysid=null, profile=null;
		String session=null;
		
		int paramidx=-1;
		// Only one addressing option is used. PARTNER takes precedence, then SYSID, then SESSION.
		// For example, if both PARTNER and SYSID are tagged, sysid and session stay null.
		if ((paramidx=tags.indexOf("PARTNER"))>=0) {
			partner=ParameterParser.toString(params[paramidx]);
		} else {
			if ((paramidx=tags.indexOf("SYSID"))>=0) {
				// The SYSID value goes through environment.getSysId rather than being passed raw.
				// PROFILE is read only in this branch, so a PROFILE given alongside PARTNER or
				// SESSION is ignored.
				sysid=environment.getSysId(ParameterParser.toString(params[paramidx]));
				paramidx=tags.indexOf("PROFILE");
				if (paramidx>=0) {
					profile=ParameterParser.toString(params[paramidx]);
				}
			} else if ((paramidx=tags.indexOf("SESSION"))>=0) {
				session=ParameterParser.toString(params[paramidx]);
			}
		}
		
		// Invoke the allocate function
		BridgeCommandResult commandResult=facility.allocate(partner, sysid, profile, session, tags.contains("NOQUEUE"));
		
		// Write back parameters
		if ((paramidx=tags.indexOf("STATE"))>=0) {
			((IDatatype)params[paramidx]).fromInt(commandResult.getState());
		}
		// The facility's conversation id is written as text, so the caller receives the identifier
		// of the allocated conversation in EIBRSRCE.
		if ((paramidx=tags.indexOf("EIBRSRCE"))>=0) {
			((IDatatype)params[paramidx]).fromText(commandResult.getConversationId());
		}
	}
	/**
	 * Gathers nine optional attach values and hands them to the facility as one
	 * BridgeAttachHeaderControlBlock keyed by ATTACHID. Each value stays null when its tag is
	 * absent.
	 */
	@Override
	public void buildAttach(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Parse parameters
		String attachId=null;
		String localResource=null, localProcess=null;
		String remoteResource=null, remoteProcess=null;
		String queue=null;
		byte []iutype=null;
		byte []datastr=null;
		byte []recfm=null;
		
		int paramidx=-1;
		// Unlike allocate, these options are independent. Each tag is checked on its own, and none
		// excludes another.
		if ((paramidx=tags.indexOf("ATTACHID"))>=0) {
			attachId=ParameterParser.toString(params[paramidx]);
		}
		if ((paramidx=tags.indexOf("PROCESS"))>=0) {
			localProcess=ParameterParser.toString(params[paramidx]);
		}
		if ((paramidx=tags.indexOf("RESOURCE"))>=0) {
			localResource=ParameterParser.toString(params[paramidx]);
		}
		if ((paramidx=tags.indexOf("RPROCESS"))>=0) {
			remoteProcess=ParameterParser.toString(params[paramidx]);
		}
		if ((paramidx=tags.indexOf("RRESOURCE"))>=0) {
			remoteResource=ParameterParser.toString(params[paramidx]);
		}
		if ((paramidx=tags.indexOf("QUEUE"))>=0) {
			queue=ParameterParser.toString(params[paramidx]);
		}
		// IUTYPE, DATASTR and RECFM are taken as raw byte arrays; the other six are read as
		// strings.
		if ((paramidx=tags.indexOf("IUTYPE"))>=0) {
			iutype=ParameterParser.toByteArray(params[paramidx]);
		}
		if ((paramidx=tags.indexOf("DATASTR"))>=0) {
			datastr=ParameterParser.toByteArray(params[paramidx]);
		}
		if ((paramidx=tags.indexOf("RECFM"))>=0) {
			// The constructor takes local process before local resource, and remote process before
			// remote resource, which is not the order the tags are read in above.
			recfm=ParameterParser.toByteArray(params[paramidx]);
		}
		
		// Invoke the buildAttach function
		facility.buildAttach(attachId, new BridgeAttachHeaderControlBlock(localProcess, localResource, remoteProcess, 
				remoteResource, queue, iutype, datastr, recfm));
	}
	/**
	 * Sends either a process name or a partner, plus optional PIP data and a sync level, to the
	 * conversation named by CONVID or SESSION. The state the conversation returns is written to
	 * STATE.
	 */
	@Override
	public void connectProcess(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Parse parameters
		int fromLength=0;
		String conversationId=null;
		String partner=null;
		String processName=null;
		byte []pipList=null;
		int syncLevel=0;
		
		int paramidx=-1;
		// A SESSION value is used as the conversation id when CONVID is absent, and
		// getConversation gets a null session. extractAttributes and free pass SESSION in the
		// second argument instead.
		if ((paramidx=tags.indexOf("CONVID"))>=0) {
			conversationId=ParameterParser.toString(params[paramidx]);
		} else if ((paramidx=tags.indexOf("SESSION"))>=0) {
			conversationId=ParameterParser.toString(params[paramidx]);
		}
		// syncLevel defaults to 0 when SYNCLEVEL is not tagged.
		if ((paramidx=tags.indexOf("SYNCLEVEL"))>=0) {
			syncLevel=ParameterParser.toInt(params[paramidx]);
		}
		// PARTNER excludes PROCNAME. When a partner is given, processName stays null, and PROCNAME
		// and PROCLENGTH are not read.
		if ((paramidx=tags.indexOf("PARTNER"))>=0) {
			partner=ParameterParser.toString(params[paramidx]);
		} else {
			if ((paramidx=tags.indexOf("PROCNAME"))>=0) {
				processName=ParameterParser.toString(params[paramidx]);
			}
			if (processName!=null) {
				fromLength=0;
				if ((paramidx=tags.indexOf("PROCLENGTH"))>=0) {
					int requestedLength=ParameterParser.toInt(params[paramidx]);
					// PROCLENGTH can only shorten the name. For example, "ABCDEF" with length 3
					// becomes "ABC". A length of 10 or a negative length leaves the name whole.
					if (requestedLength>=0 && requestedLength<processName.length()) {
						processName=processName.substring(0, requestedLength);
					}
				}
			}
		}
		// PIPLENGTH both truncates and pads. For a 6-byte list, 4 keeps the first 4 bytes, and 8
		// copies all 6 into a new 8-byte array whose last 2 bytes are zero. An equal length keeps
		// the original array.
		if ((paramidx=tags.indexOf("PIPLIST"))>=0) {
			pipList=ParameterParser.toByteArray(params[paramidx]);
			if (pipList!=null) {
				if ((paramidx=tags.indexOf("PIPLENGTH"))>=0) {
					int requestedLength=ParameterParser.toInt(params[paramidx]);
					if (requestedLength<pipList.length) {
						byte []resizedarray=new byte[requestedLength];
						System.arraycopy(pipList, 0, resizedarray, 0, requestedLength);
						pipList=resizedarray;
					} else if (requestedLength>pipList.length) {
						byte []resizedarray=new byte[requestedLength];
						System.arraycopy(pipList, 0, resizedarray, 0, pipList.length);
						pipList=resizedarray;
					}
				}
			}
		}
		
		// The process data is built before the conversation lookup, so all parameters are parsed
		// even when the lookup then fails with code 61.
		BridgeProcessData bridgeProcessData=new BridgeProcessData(processName, partner, pipList, syncLevel);
		
		// Get the conversation
		ConversationBridgeFacility conversationFacility=facility.getConversation(conversationId, null);
		// Code 61 is also thrown by the other conversation lookups in this class and by the
		// facility type checks in extractLogonMsg and extractTCT.
		if (conversationFacility==null) {
			throw new TransactionException(61);
		}
		
		// Invoke connectProcess function
		int state=conversationFacility.connectProcess(bridgeProcessData);

		// Write back parameter
		if ((paramidx=tags.indexOf("STATE"))>=0) {
			((IDatatype)params[paramidx]).fromInt(state);
		}
	}
	/**
	 * Sends FROM data and receives a reply in one command. It combines the FROM handling of send
	 * with the INTO/SET, length and truncation handling of receive.
	 */
	@Override
	public void converse(TransactionEnvironment environment, TransactionTags tags, Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		// The argument to createBridgeCommand selects the command kind, and the cast requires the
		// facility to return a BridgeConversationCommand for it. send and receive pass different
		// arguments and cast to their own command types.
		BridgeConversationCommand command=(BridgeConversationCommand)facility.createBridgeCommand(32);
		
		// Parse parameters
		int maxLength=-1;
		boolean noTruncate=false;
		int erase=0;
		int paramidx=-1;
		int intoLength=0;
		byte []into=null;
		// These indexes are kept for the write-back after the call, and they also supply the
		// fallback receive limit below.
		int toLengthIndex=tags.indexOf("TOLENGTH");
		int toFLengthIndex=tags.indexOf("TOFLENGTH");
					
		// Parse command modifiers
		command.setASIS(tags.contains("ASIS"));
		if ((paramidx=tags.indexOf("ATTACHID"))>=0) {
			command.setAttachId(ParameterParser.toString(params[paramidx]));
		}
		if ((paramidx=tags.indexOf("CONVID"))>=0) {
			command.setConversationId(ParameterParser.toString(params[paramidx]));
		}
		if ((paramidx=tags.indexOf("CTLCHAR"))>=0) {
			command.setControlCharacter(ParameterParser.toChar(params[paramidx]));
		}
		command.setDefiniteResponse(tags.contains("DEFRESP"));
		if ((paramidx=tags.indexOf("DEST"))>=0) {
			command.setDestination(ParameterParser.toString(params[paramidx]));
		}
		// ERASE is encoded as 1 on its own, 2 with ALTERNATE and 3 with DEFAULT; DEFAULT wins if
		// both are tagged. Without ERASE, setErase is never called and the command keeps its
		// default.
		if (tags.contains("ERASE")) {
			if (tags.contains("DEFAULT")) {
				erase=3;
			} else if (tags.contains("ALTERNATE")) {
				erase=2;
			} else {
				erase=1;
			}
			command.setErase(erase);
		}
		command.setFMH(tags.contains("FMH"));
		// The send length comes from LENGTH, or from FLENGTH when LENGTH is absent. -1 marks that
		// neither was given.
		if (tags.indexOf("FROM")>=0) {
			int length=-1;
			if ((paramidx=tags.indexOf("LENGTH"))<0) {
				paramidx=tags.indexOf("FLENGTH");
			}
			if (paramidx>=0) {
				length=ParameterParser.toInt(params[paramidx]);
			}
			byte []frombuffer=ParameterParser.toByteArray(params[tags.indexOf("FROM")]);
			
			// With no FROM data, a zero-filled buffer of the given length (or of length 0) is
			// created. With data but no length, the data's own length is used.
			if (frombuffer==null) {
				if (length<0) {
					length=0;
				}
				frombuffer=new byte[length];
			} else {
				if (length<0) {
					length=frombuffer.length;
				}
			}
			// The buffer is resized to exactly length bytes. For example, 10 bytes with LENGTH 4
			// sends the first 4 bytes, and with LENGTH 12 it sends the 10 bytes followed by 2 zero
			// bytes.
			if (frombuffer.length<length) {
				byte []resizedarray=new byte[length];
				System.arraycopy(frombuffer, 0, resizedarray, 0, frombuffer.length);
				frombuffer=resizedarray;
			} else if (frombuffer.length>length) {
				byte []resizedarray=new byte[length];
				System.arraycopy(frombuffer, 0, resizedarray, 0, length);
				frombuffer=resizedarray;
			}
			command.setFrom(frombuffer);
			// The command's two length fields get the same adjusted value, whichever tag supplied
			// it.
			command.setFLength(length);
			command.setLength(length);
		}
		if ((paramidx=tags.indexOf("LDC"))>=0) {
			command.setLogicalDeviceCode(ParameterParser.toString(params[paramidx]));
		}
		command.setLeaveKeyboardLocked(tags.contains("LEAVEKB"));
		if ((paramidx=tags.indexOf("LINEADDR"))>=0) {
			command.setLineAddress(ParameterParser.toInt(params[paramidx]));
		}
		maxLength=-1;
		// The receive limit is chosen as follows. MAXFLENGTH overrides MAXLENGTH. Only when the
		// result is negative or absent do TOLENGTH and then TOFLENGTH apply, with the later
		// overriding the earlier. With none of these, the limit is 0. For example, MAXLENGTH 80
		// with TOLENGTH 200 gives 80.
		if ((paramidx=tags.indexOf("MAXLENGTH"))>=0) {
			maxLength=ParameterParser.toInt(params[paramidx]);
		}
		if ((paramidx=tags.indexOf("MAXFLENGTH"))>=0) {
			maxLength=ParameterParser.toInt(params[paramidx]);
		}
		if (maxLength<0) {
			if ((paramidx=tags.indexOf("TOLENGTH"))>=0) {
				maxLength=ParameterParser.toInt(params[paramidx]);
			}
			if ((paramidx=tags.indexOf("TOFLENGTH"))>=0) {
				maxLength=ParameterParser.toInt(params[paramidx]);
			}
			if (maxLength<0) {
				maxLength=0;
			}
		}
		command.setMaxLength(maxLength);
		noTruncate=tags.contains("NOTRUNCATE");
		command.setNoTruncate(noTruncate);
		command.setPseudoBinary(tags.contains("PSEUDOBIN"));
		if ((paramidx=tags.indexOf("SESSION"))>=0) {
			command.setSession(ParameterParser.toString(params[paramidx]));
		}
		command.setStructuredFields(tags.contains("STRFIELD"));

		// Execute converse
		BridgeCommandResult response=facility.converse(command);
		// STATE, EIBAID and EIBCPOSN are written from the response before the data is handled, so
		// they are set even when a truncation exception follows.
		if ((paramidx=tags.indexOf("STATE"))>=0) {
			((IDatatype)params[paramidx]).fromInt(response.getState());
		}
		if ((paramidx=tags.indexOf("EIBAID"))>=0) {
			((IDatatype)params[paramidx]).fromChar(response.getAID());
		}
		if ((paramidx=tags.indexOf("EIBCPOSN"))>=0) {
			((IDatatype)params[paramidx]).fromInt(response.getCursorPosition());
		}

		// Write into
		if ((paramidx=tags.indexOf("INTO"))>=0 || (paramidx=tags.indexOf("SET"))>=0) {
			// INTO takes precedence over SET. A null data reply becomes an empty array, so the
			// lengths are written as 0.
			into=response.getData();
			if (into==null) {
				into=new byte[0];
			}
			intoLength=into.length;
			// TOLENGTH receives the length narrowed to a short, which is exact only up to 32767.
			// TOFLENGTH receives the full int.
			if (toLengthIndex>=0) {
				((IDatatype)params[toLengthIndex]).fromShort((short)intoLength);
			}
			if (toFLengthIndex>=0){
				((IDatatype)params[toFLengthIndex]).fromInt(intoLength);
			}
			if (tags.indexOf("INTO")>=0) {
				((IDatatype)params[tags.indexOf("INTO")]).fromByteArray(into);
			} else if (tags.indexOf("SET")>=0) {
				// With SET, the parameter slot itself is replaced by the byte array rather than
				// written through IDatatype.
				params[tags.indexOf("SET")]=into;
			}
			// Truncation raises code 22 only after the data and lengths have been written.
			// NOTRUNCATE suppresses the exception and leaves the truncated data in place.
			if (response.isTruncated() && !noTruncate) {
				throw new TransactionException(22);
			}
		}
	}
	/**
	 * Reads an attach header selected by ATTACHID, else CONVID, else SESSION. Only the first one
	 * present is passed, with null for the other two. Each tagged field of the returned block is
	 * then written back.
	 */
	@Override
	public void extractAttach(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		String attachid=null, convid=null, session=null;
		
		int paramidx=-1;
		if ((paramidx=tags.indexOf("ATTACHID"))>=0) {
			attachid=ParameterParser.toString(params[paramidx]);
		} else if ((paramidx=tags.indexOf("CONVID"))>=0) {
			convid=ParameterParser.toString(params[paramidx]);
		} else if ((paramidx=tags.indexOf("SESSION"))>=0) {
			session=ParameterParser.toString(params[paramidx]);
		}
		
		// Process, resource and queue fields are written back as text, and IUTYPE, DATASTR and
		// RECFM as bytes. A field whose tag is absent is not written.
		BridgeAttachHeaderControlBlock result=facility.extractAttach(attachid, convid, session);
		
		// Write back parameters
		if ((paramidx=tags.indexOf("PROCESS"))>=0) {
			((IDatatype)params[paramidx]).fromText(result.getProcess());
		}
		if ((paramidx=tags.indexOf("RESOURCE"))>=0) {
			((IDatatype)params[paramidx]).fromText(result.getResource());
		}
		if ((paramidx=tags.indexOf("RPROCESS"))>=0) {
			((IDatatype)params[paramidx]).fromText(result.getRProcess());
		}
		if ((paramidx=tags.indexOf("RRESOURCE"))>=0) {
			((IDatatype)params[paramidx]).fromText(result.getRResource());
		}
		if ((paramidx=tags.indexOf("QUEUE"))>=0) {
			((IDatatype)params[paramidx]).fromText(result.getQueue());
		}
		if ((paramidx=tags.indexOf("IUTYPE"))>=0) {
			((IDatatype)params[paramidx]).fromByteArray(result.getIUType());
		}
		if ((paramidx=tags.indexOf("DATASTR"))>=0) {
			((IDatatype)params[paramidx]).fromByteArray(result.getDataStr());
		}
		if ((paramidx=tags.indexOf("RECFM"))>=0) {
			((IDatatype)params[paramidx]).fromByteArray(result.getRecFM());
		}
	}
	/**
	 * Resolves the conversation from CONVID or SESSION, each in its own argument, and writes the
	 * attribute state it returns to STATE.
	 */
	@Override
	public void extractAttributes(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}

		// Get the conversation
		String conversationId=null;
		String session=null;
		
		int paramidx=-1;
		if ((paramidx=tags.indexOf("CONVID"))>=0) {
			conversationId=ParameterParser.toString(params[paramidx]);
		} else if ((paramidx=tags.indexOf("SESSION"))>=0) {
			session=ParameterParser.toString(params[paramidx]);
		}
		// At most one of the two arguments is non-null. With neither tag, both are null, and the
		// outcome depends on what getConversation returns for that case.
		ConversationBridgeFacility conversationFacility=facility.getConversation(conversationId, session);
		if (conversationFacility==null) {
			throw new TransactionException(61);
		}
		
		// Invoke extractAttributes function
		int result=conversationFacility.extractAttributes();
		if ((paramidx=tags.indexOf("STATE"))>=0) {
			((IDatatype)params[paramidx]).fromInt(result);
		}
	}
	/**
	 * Works only when the principal facility is itself a ConversationBridgeFacility. It is cast
	 * directly rather than found by id.
	 */
	@Override
	public void extractLogonMsg(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}

		if (!(facility instanceof ConversationBridgeFacility)) {
			throw new TransactionException(61);
		}
		
		// Invoke the extractLogonMsg function
		int paramidx=-1;
		int intoidx=-1, setidx=-1;
		// SET is considered only when INTO is absent, so when both are tagged only INTO is filled.
		if ((intoidx=tags.indexOf("INTO"))<0) {
			setidx=tags.indexOf("SET");
		}
		int lengthIndex=tags.indexOf("LENGTH");
		byte []logonmsg=((ConversationBridgeFacility)facility).extractLogonMsg();
		
		// Write back result
		if (logonmsg==null) {
			// A null message is treated as empty, so LENGTH becomes 0 and INTO or SET receives a
			// zero-length array.
			logonmsg=new byte[0];
		}
		// Unlike receive, LENGTH is written here as a full int.
		if (lengthIndex>=0) {
			((IDatatype)params[lengthIndex]).fromInt(logonmsg.length);
		}
		if (intoidx>=0) {
			((IDatatype)params[intoidx]).fromByteArray(logonmsg);
		} else if (setidx>=0) {
			params[setidx]=logonmsg;
		}
	}
	/**
	 * Reads the process data of the conversation named by CONVID or SESSION. It writes back the
	 * name with its length, the sync level and the PIP list, each only when tagged.
	 */
	@Override
	public void extractProcess(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Get the conversation
		String conversationId=null;
		int paramidx=-1;
		if ((paramidx=tags.indexOf("CONVID"))>=0) {
			conversationId=ParameterParser.toString(params[paramidx]);
		} else if ((paramidx=tags.indexOf("SESSION"))>=0) {
			conversationId=ParameterParser.toString(params[paramidx]);
		}
		ConversationBridgeFacility conversationFacility=facility.getConversation(conversationId, null);
		if (conversationFacility==null) {
			throw new TransactionException(61);
		}

		// Invoke extractProcess function
		BridgeProcessData pdata=conversationFacility.extractProcess();
		
		// Write back parameters
		
		if ((paramidx=tags.indexOf("PROCNAME"))>=0) {
			String processName=pdata.getProcessName();
			if (processName==null) {
				processName="";
			}
			// The name is cut to 32 characters by default, or to MAXPROCLENGTH when that is
			// tagged. For example, a 40-character name with no MAXPROCLENGTH yields 32 characters
			// and PROCLENGTH 32.
			int maxprocnamelength=32; // MAX_PROCNAME_LENGTH
			if ((paramidx=tags.indexOf("MAXPROCLENGTH"))>=0) {
				// MAXPROCLENGTH is read through IDatatype.toInt rather than ParameterParser, so
				// this parameter must be an IDatatype.
				maxprocnamelength=((IDatatype)params[paramidx]).toInt();
			}
			if (processName.length()>maxprocnamelength) {
				processName=processName.substring(0, maxprocnamelength);
			}
			// paramidx was reused for MAXPROCLENGTH, so the PROCNAME index is fetched again before
			// writing.
			paramidx=tags.indexOf("PROCNAME");
			int processNameLength=processName.length();
			((IDatatype)params[paramidx]).fromText(processName);
			// PROCLENGTH is written whenever PROCNAME is, and it uses the length after truncation.
			paramidx=tags.indexOf("PROCLENGTH");
			((IDatatype)params[paramidx]).fromInt(processNameLength);
		}
		if ((paramidx=tags.indexOf("SYNCLEVEL"))>=0) {
			int synclevel=pdata.getSyncLevel();
			((IDatatype)params[paramidx]).fromInt(synclevel);
		}
		if ((paramidx=tags.indexOf("PIPLIST"))>=0) {
			// Write back pip list
			byte []piplist=pdata.getPIPList();
			// A null PIP list becomes empty, so PIPLENGTH is written as 0. PIPLENGTH is considered
			// only when PIPLIST is tagged.
			if (piplist==null) {
				piplist=new byte[0];
			}
			((IDatatype)params[paramidx]).fromByteArray(piplist);
			if ((paramidx=tags.indexOf("PIPLENGTH"))>=0) {
				((IDatatype)params[paramidx]).fromInt(piplist.length);
			}
		}
	}
	/**
	 * Requires a conversation-type principal facility and a NETNAME. Without NETNAME, nothing is
	 * looked up or written.
	 */
	@Override
	public void extractTCT(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}

		if (!(facility instanceof ConversationBridgeFacility)) {
			throw new TransactionException(61);
		}
		
		// Invoke the extract TCT function
		int paramidx=-1;
		String netname=null;
		String tctvalue=null;
		if ((paramidx=tags.indexOf("NETNAME"))>=0) {
			netname=ParameterParser.toString(params[paramidx]);
			// The two booleans select what is extracted: SYSID passes (true, false) and TERMID
			// passes (false, true). TERMID is checked only when SYSID is absent, and the result
			// goes into whichever parameter selected it.
			if ((paramidx=tags.indexOf("SYSID"))>=0) {
				tctvalue=((ConversationBridgeFacility)facility).extractTCT(netname, true, false);
				((IDatatype)params[paramidx]).fromText(tctvalue);
			} else if ((paramidx=tags.indexOf("TERMID"))>=0) {
				tctvalue=((ConversationBridgeFacility)facility).extractTCT(netname, false, true);
				((IDatatype)params[paramidx]).fromText(tctvalue);
			} else {
				tctvalue=((ConversationBridgeFacility)facility).extractTCT(netname, false, false);
				((IDatatype)params[paramidx]).fromText(tctvalue);
			}
		}
	}
	/**
	 * Frees the conversation found by CONVID or SESSION and writes the facility's result to STATE.
	 */
	@Override
	public void free(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Parse parameters
		String convid=null, session=null;
		int paramidx=-1;
		if ((paramidx=tags.indexOf("CONVID"))>=0) {
			convid=ParameterParser.toString(params[paramidx]);
		} else if ((paramidx=tags.indexOf("SESSION"))>=0) {
			session=ParameterParser.toString(params[paramidx]);
		}
		ConversationBridgeFacility conversationFacility=facility.getConversation(convid, session);
		if (conversationFacility==null) {
			throw new TransactionException(61);
		}
		
		// Invoke the free function
		int result=conversationFacility.free();
		if ((paramidx=tags.indexOf("STATE"))>=0) {
			((IDatatype)params[paramidx]).fromInt(result);
		}
	}
	/**
	 * Unlike free, only CONVID is read. A SESSION tag is ignored, and the lookup always gets a
	 * null session.
	 */
	@Override
	public void issueAbend(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Parse parameters
		String convid=null;
		int paramidx=-1;
		if ((paramidx=tags.indexOf("CONVID"))>=0) {
			convid=ParameterParser.toString(params[paramidx]);
		}
		ConversationBridgeFacility conversationFacility=facility.getConversation(convid, null);
		if (conversationFacility==null) {
			throw new TransactionException(61);
		}
		
		// Invoke the issueAbend function
		int result=conversationFacility.issueAbend();
		if ((paramidx=tags.indexOf("STATE"))>=0) {
			((IDatatype)params[paramidx]).fromInt(result);
		}
	}
	/**
	 * Uses the same CONVID-only lookup as issueAbend, and the confirmation result goes to STATE.
	 */
	@Override
	public void issueConfirmation(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Parse parameters
		String convid=null;
		
		int paramidx=-1;
		if ((paramidx=tags.indexOf("CONVID"))>=0) {
			convid=ParameterParser.toString(params[paramidx]);
		}
		ConversationBridgeFacility conversationFacility=facility.getConversation(convid, null);
		if (conversationFacility==null) {
			throw new TransactionException(61);
		}
		
		// Invoke the issueConfirmation function
		int result=conversationFacility.issueConfirmation();
		if ((paramidx=tags.indexOf("STATE"))>=0) {
			((IDatatype)params[paramidx]).fromInt(result);
		}
	}
	/**
	 * Passes TERMID and CTLCHAR straight to the principal facility with no conversation lookup.
	 * termid stays null and ctlchar stays 0 when their tags are absent, and WAIT becomes a
	 * boolean.
	 */
	@Override
	public void issueCopy(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Parse parameters
		String termid=null;
		char ctlchar=0;
		
		int paramidx=-1;
		if ((paramidx=tags.indexOf("TERMID"))>=0) {
			termid=ParameterParser.toString(params[paramidx]);
		}
		if ((paramidx=tags.indexOf("CTLCHAR"))>=0) {
			ctlchar=ParameterParser.toChar(params[paramidx]);
		}
		// Invoke the issueCopy function
		facility.issueCopy(termid, ctlchar, tags.contains("WAIT"));
	}
	/**
	 * Acts on the principal facility itself, reads no options and writes nothing back.
	 */
	@Override
	public void issueDisconnect(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Invoke issueDisconnect function
		facility.issueDisconnect();
	}
	/**
	 * End-file is always requested, and end-output is added when ENDOUTPUT is also tagged.
	 * issueEndOutput mirrors this with the roles swapped, so both reach the same issueEnd call.
	 */
	@Override
	public void issueEndFile(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Invoke issueEnd function
		facility.issueEnd(true, tags.contains("ENDOUTPUT"));
	}
	/**
	 * Always passes true for end-output, and passes true for end-file only when ENDFILE is tagged.
	 */
	@Override
	public void issueEndOutput(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Invoke issueEnd function
		facility.issueEnd(tags.contains("ENDFILE"), true);
	}
	/**
	 * Reads no options and writes nothing back.
	 */
	@Override
	public void issueEods(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Invoke issueEODS function
		facility.issueEODS();
	}
	/**
	 * The whole environment is passed along with the WAIT flag.
	 */
	@Override
	public void issueEraseAup(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Invoke issueEraseAllUnprotectedFields function
		facility.issueEraseAllUnprotectedFields(environment, tags.contains("WAIT"));
	}
	/**
	 * Uses a CONVID-only lookup as in issueAbend, and the error result goes to STATE.
	 */
	@Override
	public void issueError(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Parse parameters
		String convid=null;
		int paramidx=-1;
		if ((paramidx=tags.indexOf("CONVID"))>=0) {
			convid=ParameterParser.toString(params[paramidx]);
		}
		ConversationBridgeFacility conversationFacility=facility.getConversation(convid, null);
		if (conversationFacility==null) {
			throw new TransactionException(61);
		}
		
		// Invoke issueError function
		int result=conversationFacility.issueError();
		if ((paramidx=tags.indexOf("STATE"))>=0) {
			((IDatatype)params[paramidx]).fromInt(result);
		}
	}
	/**
	 * program stays null when PROGRAM is absent, and CONVERSE is passed as a boolean.
	 */
	@Override
	public void issueLoad(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		String program=null;
		int paramidx=-1;
		if ((paramidx=tags.indexOf("PROGRAM"))>=0) {
			program=ParameterParser.toString(params[paramidx]);
		}
		facility.issueLoad(program, tags.contains("CONVERSE"));
	}
	/**
	 * FROM and its LENGTH are read only inside the LUNAME branch, so without LUNAME both luname
	 * and from stay null when issuePass is called.
	 */
	@Override
	public void issuePass(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Parse parameters
		String luname=null;
		int paramidx=-1;
		byte []from=null;

		if ((paramidx=tags.indexOf("LUNAME"))>=0) {
			luname=ParameterParser.toString(params[paramidx]);
			if ((paramidx=tags.indexOf("FROM"))>=0) {
				from=ParameterParser.toByteArray(params[paramidx]);
			}
			if (from!=null) {
				// LENGTH truncates or zero-pads the FROM bytes. For example, 5 bytes with LENGTH 8
				// become 8 bytes ending in 3 zeros, and with LENGTH 2 only the first 2 bytes are
				// kept.
				if ((paramidx=tags.indexOf("LENGTH"))>=0) {
					int length=ParameterParser.toInt(params[paramidx]);
					if (length<from.length) {
						byte[] resizedarray=new byte[length];
						System.arraycopy(from, 0, resizedarray, 0, length);
						from=resizedarray;
					} else if (length>from.length) {
						byte[] resizedarray=new byte[length];
						System.arraycopy(from, 0, resizedarray, 0, from.length);
						from=resizedarray;
					}
				}				
			}
		}
		// LOGONLOGMODE suppresses LOGMODE. When it is tagged, logmode stays null even if LOGMODE
		// is given.
		boolean noquiesce=tags.contains("NOQUIESCE");
		boolean logonlogmode=tags.contains("LOGONLOGMODE");
		String logmode=null;
		if (!logonlogmode) {
			if ((paramidx=tags.indexOf("LOGMODE"))>=0) {
				logmode=ParameterParser.toString(params[paramidx]);
			}
		}
		// Invoke the issuePass function
		facility.issuePass(luname, from, logonlogmode, logmode, noquiesce);
	}
	/**
	 * Uses a CONVID-only lookup, and the prepare result goes to STATE.
	 */
	@Override
	public void issuePrepare(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Parse parameters
		String convid=null;
		int paramidx=-1;
		if ((paramidx=tags.indexOf("CONVID"))>=0) {
			convid=ParameterParser.toString(params[paramidx]);
		}
		ConversationBridgeFacility conversationFacility=facility.getConversation(convid, null);
		if (conversationFacility==null) {
			throw new TransactionException(61);
		}
		int result=conversationFacility.issuePrepare();
		if ((paramidx=tags.indexOf("STATE"))>=0) {
			((IDatatype)params[paramidx]).fromInt(result);
		}
	}
	/**
	 * Acts on the principal facility directly, with no options and no write-back.
	 */
	@Override
	public void issuePrint(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}

		// Invoke issuePrint function
		facility.issuePrint();
	}
	/**
	 * Calls the same issueDisconnect as the issueDisconnect method, so the two commands behave
	 * identically here.
	 */
	@Override
	public void issueReset(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Invoke issueDisconnect
		facility.issueDisconnect();
	}
	/**
	 * Uses a CONVID or SESSION lookup as in free, and the signal result goes to STATE.
	 */
	@Override
	public void issueSignal(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Parse parameters
		String convid=null;
		String session=null;
		int paramidx=-1;
		if ((paramidx=tags.indexOf("CONVID"))>=0) {
			convid=ParameterParser.toString(params[paramidx]);
		} else if ((paramidx=tags.indexOf("SESSION"))>=0) {
			session=ParameterParser.toString(params[paramidx]);
		}
		ConversationBridgeFacility conversationFacility=facility.getConversation(convid, session);
		if (conversationFacility==null) {
			throw new TransactionException(61);
		}

		// Invoke the issueSignal function
		int result=conversationFacility.issueSignal();
		if ((paramidx=tags.indexOf("STATE"))>=0) {
			((IDatatype)params[paramidx]).fromInt(result);
		}
	}
	/**
	 * Resolves the conversation by CONVID or SESSION and calls point, writing nothing back.
	 */
	@Override
	public void point(TransactionEnvironment environment, TransactionTags tags, Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Parse parameters
		String convid=null;
		String session=null;
		int paramidx=-1;
		if ((paramidx=tags.indexOf("CONVID"))>=0) {
			convid=ParameterParser.toString(params[paramidx]);
		} else if ((paramidx=tags.indexOf("SESSION"))>=0) {
			session=ParameterParser.toString(params[paramidx]);
		}
		ConversationBridgeFacility conversationFacility=facility.getConversation(convid, session);
		if (conversationFacility==null) {
			throw new TransactionException(61);
		}
		
		// Invoke the point function
		conversationFacility.point();
	}
	/**
	 * Receives data into INTO or SET without sending anything. It applies a maximum length and
	 * truncation check the same way converse does.
	 */
	@Override
	public void receive(TransactionEnvironment environment, TransactionTags tags, Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		// Uses yet another createBridgeCommand argument, and the cast requires a
		// BridgeReceiveTerminalControlCommand for it.
		BridgeReceiveTerminalControlCommand command=(BridgeReceiveTerminalControlCommand)facility.createBridgeCommand(16);
		
		// Parse parameters
		int maxLength=-1;
		boolean noTruncate=false;
			
		int paramidx=-1;
		int lengthIndex=tags.indexOf("LENGTH");
		int flengthIndex=tags.indexOf("FLENGTH");
		int intoIndex=tags.indexOf("INTO");
		int setIndex=tags.indexOf("SET");
		
		// Process command options
		command.setASIS(tags.contains("ASIS"));
		command.setBuffer(tags.contains("BUFFER"));
		if ((paramidx=tags.indexOf("CONVID"))>=0) {
			command.setConversationId(ParameterParser.toString(params[paramidx]));
		}
		command.setLeaveKeyboardLocked(tags.contains("LEAVEKB"));
		maxLength=-1;
		// The limit is MAXFLENGTH over MAXLENGTH, and otherwise FLENGTH over LENGTH, and otherwise
		// 0. LENGTH and FLENGTH therefore act both as the input limit and as the outputs for the
		// received size.
		if ((paramidx=tags.indexOf("MAXLENGTH"))>=0) {
			maxLength=ParameterParser.toInt(params[paramidx]);
		}
		if ((paramidx=tags.indexOf("MAXFLENGTH"))>=0) {
			maxLength=ParameterParser.toInt(params[paramidx]);
		}
		if (maxLength<0) {
			if ((paramidx=tags.indexOf("LENGTH"))>=0) {
				maxLength=ParameterParser.toInt(params[paramidx]);
			}
			if ((paramidx=tags.indexOf("FLENGTH"))>=0) {
				maxLength=ParameterParser.toInt(params[paramidx]);
			}
			if (maxLength<0) {
				maxLength=0;
			}
		}
		command.setMaxLength(maxLength);
		noTruncate=tags.contains("NOTRUNCATE");
		command.setNoTruncate(noTruncate);
		command.setPassbook(tags.contains("PASSBOOK"));
		command.setPseudoBinary(tags.contains("PSEUDOBIN"));
		if ((paramidx=tags.indexOf("SESSION"))>=0) {
			command.setSession(ParameterParser.toString(params[paramidx]));
		}

		// Execute receive
		BridgeCommandResult response=facility.receive(command, environment.getObject("exceptionHashtable"));
		// The object stored under "exceptionHashtable" is passed with the command in the call
		// above. STATE, EIBAID and EIBCPOSN are written before any truncation check.
		if ((paramidx=tags.indexOf("STATE"))>=0) {
			((IDatatype)params[paramidx]).fromInt(response.getState());
		}
		if ((paramidx=tags.indexOf("EIBAID"))>=0) {
			((IDatatype)params[paramidx]).fromChar(response.getAID());
		}
		if ((paramidx=tags.indexOf("EIBCPOSN"))>=0) {
			((IDatatype)params[paramidx]).fromInt(response.getCursorPosition());
		}
		
		// Process receive options
		if (intoIndex>=0 || setIndex>=0) {
			byte []into=response.getData();
			if (into==null) {
				into=new byte[0];
			}
			int intoLength=into.length;
			// LENGTH gets the received size narrowed to a short and FLENGTH gets it as an int.
			// Both replace the limits they supplied.
			if (lengthIndex>=0) {
				((IDatatype)params[lengthIndex]).fromShort((short)intoLength);
			}
			if (flengthIndex>=0){
				((IDatatype)params[flengthIndex]).fromInt(intoLength);
			}
			if (intoIndex>=0) {
				((IDatatype)params[intoIndex]).fromByteArray(into);
			} else if (setIndex>=0) {
				params[setIndex]=into;
			}
			// Code 22 is thrown only after the data and lengths are written, and never when
			// NOTRUNCATE is tagged.
			if (response.isTruncated() && !noTruncate) {
				throw new TransactionException(22);
			}
		}
	}
	/**
	 * Builds a send command from FROM data and a long list of flag and value options, then passes
	 * it to the facility. Only STATE is written back.
	 */
	@Override
	public void send(TransactionEnvironment environment, TransactionTags tags, Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		// The createBridgeCommand argument here differs from converse and receive, and the cast
		// requires a BridgeSendTerminalControlCommand.
		BridgeSendTerminalControlCommand command=(BridgeSendTerminalControlCommand)facility.createBridgeCommand(0);
		
		// Parse parameters
		int erase=0;
		int fromLength=0;
		byte []from=null;
		int paramidx=-1;
		
		// FROM is sized exactly as in converse: LENGTH, else FLENGTH, else the data's own length.
		// For example, 3 bytes with FLENGTH 5 become the 3 bytes followed by 2 zeros.
		if (tags.indexOf("FROM")>=0) {
			// From
			fromLength=-1;
			if ((paramidx=tags.indexOf("LENGTH"))<0) {
				paramidx=tags.indexOf("FLENGTH");
			} 
			if (paramidx>=0) {
				fromLength=ParameterParser.toInt(params[paramidx]);
			}

			from=ParameterParser.toByteArray(params[tags.indexOf("FROM")]);
			if (from==null) {
				if (fromLength<0) {
					fromLength=0;
				}
				from=new byte[fromLength];
			} else {
				if (fromLength<0) {
					fromLength=from.length;
				}
			}
			if (from.length<fromLength) {
				byte []resizedarray=new byte[fromLength];
				System.arraycopy(from, 0, resizedarray, 0, from.length);
				from=resizedarray;
			} else if (from.length>fromLength) {
				byte []resizedarray=new byte[fromLength];
				System.arraycopy(from, 0, resizedarray, 0, fromLength);
				from=resizedarray;
			}
			command.setFrom(from);
			command.setLength(fromLength);
			command.setFLength(fromLength);
		}
		
		// ASIS
		command.setASIS(tags.contains("ASIS"));
		
		// ATTACHID
		if ((paramidx=tags.indexOf("ATTACHID"))>=0) {
			command.setAttachId(ParameterParser.toString(params[paramidx]));
		}
		
		// CBUFF
		command.setCommonBuffer(tags.contains("CBUFF"));
		
		// CNOTCOMPL
		command.setChainNotComplete(tags.contains("CNOTCOMPL"));
		
		// CONFIRM
		command.setConfirm(tags.contains("CONFIRM"));
		
		// CONVID
		if ((paramidx=tags.indexOf("CONVID"))>=0) {
			command.setConversationId(ParameterParser.toString(params[paramidx]));
		}
		char ctlchar=0;
		if ((paramidx=tags.indexOf("CTLCHAR"))>=0) {
			ctlchar=ParameterParser.toChar(params[paramidx]);
			command.setControlCharacter(ctlchar);
		}
		command.setDefiniteResponse(tags.contains("DEFRESP"));
		// DEST
		if ((paramidx=tags.indexOf("DEST"))>=0) {
			command.setDestination(ParameterParser.toString(params[paramidx]));
		}
		
		// ERASE
		if (tags.contains("ERASE")) {
			// Uses the same encoding as converse: 1 plain, 2 ALTERNATE, 3 DEFAULT, with DEFAULT
			// taking precedence.
			if (tags.contains("DEFAULT")) {
				erase=3;
			} else if (tags.contains("ALTERNATE")) {
				erase=2;
			} else {
				erase=1;
			}
			command.setErase(erase);
		}
		
		// FMH
		command.setFMH(tags.contains("FMH"));
		
		// INVITE
		command.setInvite(tags.contains("INVITE"));

		// LAST
		command.setLast(tags.contains("LAST"));

		// LDC
		if ((paramidx=tags.indexOf("LDC"))>=0) {
			command.setLogicalDeviceCode(ParameterParser.toString(params[paramidx]));
		}
		// LEAVEKB
		command.setLeaveKeyboardLocked(tags.contains("LEAVEKB"));
		
		// LINEADDR
		if ((paramidx=tags.indexOf("LINEADDR"))>=0) {
			int lineaddr=ParameterParser.toInt(params[paramidx]);
			command.setLineAddress(lineaddr);
		}
		
		// PASSBK
		command.setPassbook(tags.contains("PASSBK"));

		// PSEUDOBIN
		command.setPseudoBinary(tags.contains("PSEUDOBIN"));
		
		// SESSION
		if ((paramidx=tags.indexOf("SESSION"))>=0) {
			command.setSession(ParameterParser.toString(params[paramidx]));
		}
		
		// STRFIELD
		command.setStructuredFields(tags.contains("STRFIELD"));
		
		// WAIT
		command.setWait(tags.contains("WAIT"));
		
		// Execute send
		BridgeCommandResult response=facility.send(command);
		// A null response is accepted here, unlike in converse and receive, and STATE is then left
		// untouched.
		if (response!=null) {
			if ((paramidx=tags.indexOf("STATE"))>=0) {
				((IDatatype)params[paramidx]).fromInt(response.getState());
			}
		}
	}
	/**
	 * Waits through the principal facility and reads no options.
	 */
	@Override
	public void waitSignal(TransactionEnvironment environment, TransactionTags tags, Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Invoke the waitSignal function
		facility.waitSignal();
	}
	/**
	 * Resolves the conversation by CONVID or SESSION and waits on it, writing nothing back.
	 */
	@Override	
	public void waitTerminal(TransactionEnvironment environment, TransactionTags tags, Object[] params) {		
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Parse parameters
		String convid=null;
		String session=null;
		int paramidx=-1;
		if ((paramidx=tags.indexOf("CONVID"))>=0) {
			convid=ParameterParser.toString(params[paramidx]);
		} else if ((paramidx=tags.indexOf("SESSION"))>=0) {
			session=ParameterParser.toString(params[paramidx]);
		}
		ConversationBridgeFacility conversationFacility=facility.getConversation(convid, session);
		if (conversationFacility==null) {
			throw new TransactionException(61);
		}
			
		// Invoke the waitTerminal function
		conversationFacility.waitTerminal();
	}
	/**
	 * Uses a CONVID-only lookup, and the wait result goes to STATE.
	 */
	@Override
	public void waitConvid(TransactionEnvironment environment, TransactionTags tags,
			Object[] params) {
		BridgeFacility facility=environment.getPrincipalFacility();
		if (facility==null) {
			throw new TransactionException(16);
		}
		
		// Parse parameters
		String convid=null;
		int paramidx=-1;
		if ((paramidx=tags.indexOf("CONVID"))>=0) {
			convid=ParameterParser.toString(params[paramidx]);
		}
		ConversationBridgeFacility conversationFacility=facility.getConversation(convid, null);
		if (conversationFacility==null) {
			throw new TransactionException(61);
		}
		
		// Invoke the waitConvid function
		int result=conversationFacility.waitConvid();
		if ((paramidx=tags.indexOf("STATE"))>=0) {
			((IDatatype)params[paramidx]).fromInt(result);
		}
	}
}
