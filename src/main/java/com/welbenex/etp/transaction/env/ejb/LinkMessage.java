/*
 * Turns each incoming JMS message into one transaction run. onMessage reads the routing properties
 * and the retrieve data from the message body, and checks the environment for a restart flag. It
 * then calls link, which picks a start code and builds a bridge facility with a task number and
 * start time. link either runs the program here through ProgramManager or stores the transaction
 * for a terminal and notifies the WebSocket server. The resulting CommArea is returned as trimmed
 * text to any JMSReplyTo destination. The reply connection and session are created on the first
 * reply, kept in fields across messages, and closed in ejbRemove.
 */
package com.welbenex.etp.transaction.env.ejb;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultBridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultTaskInfo;
import com.welbenex.etp.transaction.bridge.TaskRetrieveData;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.link.ProgramManager;
import com.welbenex.etp.transaction.websocket.ApplicationContextHelper;
import com.welbenex.etp.transaction.websocket.RetrieveDataHolder;
import com.welbenex.etp.transaction.websocket.TerminalWebSocketServer;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.ejb.EJBException;
import jakarta.ejb.MessageDrivenBean;
import jakarta.ejb.MessageDrivenContext;
import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import jakarta.transaction.UserTransaction;

/***********************************************************************
 * Message driven bean that starts a transaction from a JMS message.
 * The transaction is either linked to directly or, when a terminal id
 * is given, handed to that terminal. If the message has a JMSReplyTo
 * destination, the resulting CommArea is sent back as text.
 *********************************************************************/
public class LinkMessage implements MessageDrivenBean, MessageListener {
	private static final long serialVersionUID = 1L;
    private MessageDrivenContext ejbContext;
    private InitialContext context;
    private ProgramManager programManager;
    private UserTransaction userTransaction;
    /**
     * These reply resources are shared by every message this instance handles; they stay null
     * until the first reply and are reused afterwards.
     */
    private ConnectionFactory qcf = null;
    private Connection conn = null;
    private Session session = null;

    // Keep the bean context.
    // -----------------------------------------------------
    public void setMessageDrivenContext(MessageDrivenContext ejbContext) throws EJBException {
        this.ejbContext = ejbContext;
    }

    @PostConstruct
    public void ejbCreate3() {
        try {
		    // A NamingException is swallowed here, so context can stay null.
		    context = new InitialContext();
        } catch(NamingException ne) {
        }
        // One ProgramManager per bean instance, reused by link for every message.
        programManager = new ProgramManager();
    }

    // Null out the cross references
    // -----------------------------
    @PreDestroy
    public void ejbRemove() {
        ejbContext = null;
        // The naming close and the JMS closes have separate try blocks, so a naming failure does
        // not prevent the JMS cleanup.
        try {
        	if(context != null) {
		        context.close();
		    }
		} catch(NamingException ne) {
		}
		try {
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("Closing JMS resources...");
			}
			// The session is closed before the connection that created it.
			if (session != null) {
				session.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (JMSException jexc) {
			//DO NOTHING!
		}
        context = null;
        programManager = null;
        userTransaction = null;
    }

    public void onMessage(Message message) {
		if (LogSetup.IS_LOGGING){
			LogSetup.LOGGER.finer("message=" + message.toString());
		}
		// These defaults remain when a property is absent or unreadable: null for the strings and
		// false for nocheck.
		boolean      restart   = false;
        String       transactionId = null;
        String       termid    = null;
        String       userid    = null;
        String       sysid     = null;
        String 		 startcode = null;
        boolean      nocheck   = false;
        TaskRetrieveData[] taskRetrieveData = null;
        // Each property read has its own try, so one failing read keeps its default without losing
        // the others; JMS returns false from getBooleanProperty for an absent property.
        try {
            try {
                transactionId = message.getStringProperty("transid");
            } catch(JMSException jex) {
            }
            try {
                termid    = message.getStringProperty("termid");
            } catch(JMSException jex) {
            }
            try {
                userid    = message.getStringProperty("userid");
            } catch(JMSException jex) {
            }
            try {
                sysid     = message.getStringProperty("sysid");
            } catch(JMSException jex) {
            }
            try {
                nocheck   = message.getBooleanProperty("nocheck");
            } catch(JMSException jex) {
            }
            try {
                startcode = message.getStringProperty("startcode");
            } catch(JMSException jex) {
            }
        } catch(Exception exc) {
        }

        // Read the retrieve data: a bytes message holds a count followed
        // by length-prefixed records, a text message holds a single record
        // ------------------------------------------------
        try {
            // Any other message type leaves taskRetrieveData null, and link accepts a null array.
            if(message instanceof BytesMessage) {
                BytesMessage bytesMessage = (BytesMessage)message;
                // The body holds a 4-byte count, then for each record a 4-byte length followed by
                // that many bytes; for example, count 2 with lengths 3 and 0 gives two records,
                // the second left empty because a zero length skips both the read and
                // fromByteArray.
                int          rdmax        = bytesMessage.readInt();
                taskRetrieveData          = new TaskRetrieveData[rdmax];
                for(int i = 0; i < rdmax; i++) {
                    int    rdlen;
                    byte[] rdbits;
                    rdlen  = bytesMessage.readInt();
                    rdbits = new byte[rdlen];
                    if(rdlen > 0) {
                        bytesMessage.readBytes(rdbits);
                    }
                    taskRetrieveData[i] = new TaskRetrieveData();
                    if(rdlen > 0) {
                        taskRetrieveData[i].fromByteArray(rdbits, 0, rdbits.length);
                    }
                }
            } else if(message instanceof TextMessage) {
                // The whole text becomes one record encoded with the platform default charset; a
                // null text is replaced by the single byte '?', so the array always has exactly
                // one element.
                String textData = ((TextMessage)message).getText();
                byte[] rdbits   = null;
                if(textData != null) {
                    rdbits = textData.getBytes();
                } else {
                    rdbits    = new byte[1];
                    rdbits[0] = '?';
                }
                taskRetrieveData    = new TaskRetrieveData[1];
                taskRetrieveData[0] = new TaskRetrieveData(rdbits);
            }
        } catch(JMSException exc) {
            // A read failure is wrapped in TransactionException and leaves onMessage before link
            // or any reply.
            throw new TransactionException(exc);
         } catch(java.io.IOException exc) {
            throw new TransactionException(exc);
        }

        // Obtain the environment information and check whether
        // the transaction is configured for restart.
        // Failures here are ignored.
        // --------------------------------------------
        Environment environment = null;
        try {
            // The key is built from the raw transid; for transaction ABCD with value " yes",
            // trimming leaves 'y' and restart is set; a null transid gives the key
            // "transaction.null.restart", because the CVMI default is applied only later in link.
            environment     = new EJBEnvironment(ejbContext, context);
            String keybuffer  = (String)environment.get("transaction." + transactionId + ".restart");
            if(keybuffer != null) {
                keybuffer = keybuffer.trim();
                if(keybuffer.length() >= 1) {
                    switch(keybuffer.charAt(0)) {
                        case '1':
                        case 'Y':
                        case 'y':
                        case 'T':
                        case 't':
                            restart = true;
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception exc) {
        }

        // A restartable transaction lets failures propagate;
        // otherwise they are caught and printed.
        // ------------------------------------
        CommArea commArea = null;
        // With restart set, an exception from link propagates out of onMessage and no reply is
        // sent; otherwise it is printed to standard output and the reply still goes out with
        // commArea null.
        if(restart) {
        	commArea = link(message, environment, transactionId, termid, userid, sysid, nocheck, taskRetrieveData, startcode);
        } else {
	        try {
	        	commArea = link(message, environment, transactionId, termid, userid, sysid, nocheck, taskRetrieveData, startcode);
	        } catch(Exception exc) {
	        	System.out.println("LinkMessage.onMessage: ERROR IN MESSAGE BEAN:");
	        	exc.printStackTrace(System.out);
	        } catch (Throwable thw) {
	        	System.out.println("LinkMessage.onMessage: SEVERE ERROR IN MESSAGE BEAN:");
	        	thw.printStackTrace(System.out);
			}
	    }
        
        //check if there's a JMSReplyTo destination
		try {
			// A null commArea at this point, from a failed link in the non-restart branch, is sent
			// as a null text body.
			if (message.getJMSReplyTo() != null) {
				if (LogSetup.IS_LOGGING){
					LogSetup.LOGGER.finer("Sending CommArea to JMSReplyTo destination.");
				}
				// On the first reply the factory is looked up by the environment property
				// "jms.default.factory"; the session is non-transacted with auto-acknowledge and
				// kept for later messages.
				if (qcf == null || conn == null || session == null) {
					String qcfName = (String) environment.get("jms.default.factory");
					qcf = (ConnectionFactory) context.lookup(qcfName);
					conn = qcf.createConnection();
					session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
				}
				// A producer is created for each reply and closed in the finally block even if the
				// send fails.
				MessageProducer  producer = session.createProducer(message.getJMSReplyTo());
				try {
					TextMessage response = session.createTextMessage();
					// The request's correlation id is copied so the requester can match the reply
					// to its request.
					response.setJMSCorrelationID(message.getJMSCorrelationID());
					response.setText(commArea == null ? null : commArea.toText().trim());
					producer.send(response);
				} finally {
					producer.close();
				}
			}
		}
		catch (Exception exc) {
			// Any failure while replying, including the lookup or connection setup, is only
			// logged.
			LogSetup.LOGGER.log(Level.SEVERE, "Unable to send reply for message:", exc);
		}
	}
    
	/**
	 * Runs or dispatches the transaction and returns the CommArea to reply with: the facility's
	 * next CommArea if one was set, otherwise the CommArea passed to the program, otherwise an
	 * empty one.
	 */
	private CommArea link(Message message, Environment environment, String transactionId, String termid, String userid, String sysid, boolean nocheck, TaskRetrieveData[] taskRetrieveData, String startCode) {
		if (LogSetup.IS_LOGGING){
    		LogSetup.LOGGER.finer("transactionId=" + transactionId + ". termid=" + termid + ". userid=" + userid + ". sysid=" + sysid + ". nocheck=" + nocheck + ". startCode=" + startCode); 
    	}
		// An optional "program" property names a program to run instead of the transaction's
		// configured one.
		String program = null;
		try {
			program = message.getStringProperty("program");
		} catch(JMSException jex) {
		}
		if(transactionId == null) {
            // A message without a transid runs the default transaction CVMI.
            transactionId = "CVMI";
        }
        String applid = (String)environment.get("applid");
        String sysid1 = (String)environment.get("sysid");
        String userid1 = userid;
        String td		= null;
        boolean ftd 	= false;
        boolean fepi 	= false;
        try {
    		// The mere presence of a td property, even an empty one, selects the queue-driven
    		// start code.
    		td = message.getStringProperty("td");
    		if (td != null) ftd = true;
        } catch(JMSException jex) {
        } 
        try {
        	if (message.getBooleanProperty("fepi")) {
        		fepi = true;
        	}
        } catch(JMSException jex) {
        }
 	    TaskRetrieveData[] taskRetrieveData1 = taskRetrieveData;
 	    boolean			   fintoet 			 = false;
	    if(taskRetrieveData1 != null) {
			for(int i = 0; i < taskRetrieveData1.length; i++) {
				if(taskRetrieveData1[i] != null) {
					// Without a td property, the first record whose queue is non-null supplies td;
					// ftd stays false, so this does not by itself select "QD".
					if (td == null) td = taskRetrieveData1[i].getQueue();
					byte[] bytes    = taskRetrieveData1[i].getInto();
				    // Set if any record carries non-empty into data.
				    if(bytes != null && bytes.length > 0) {
				    	fintoet = true;
				    }
				}
			}
	    }
	    // Precedence when no start code is given: a td property gives "QD", then fepi gives "SZ",
	    // then any into data gives "SD", else "S " with a trailing blank; for example, no td, no
	    // fepi and one record with 5 into bytes gives "SD".
	    if (startCode == null) {
	        if (ftd) {
	        	startCode = "QD";
        	} else if (fepi) {
        		startCode = "SZ";
        	} else {
        		if (fintoet) {
        			startCode = "SD";
        		} else {
        			startCode = "S ";
        		}
        	}
	    }
        // applid and sysid come from the environment, so the message's sysid is only logged; the
        // task number from the JNDI counter "etp_TaskCounter" and the start time are set before
        // any program runs.
        BridgeFacility facility  = new DefaultBridgeFacility(applid, sysid1, userid1, transactionId, td, taskRetrieveData1, startCode);
        ((DefaultTaskInfo)(facility.getCurrentTaskInformation())).initializeTaskNumberUsingJNDI(context, "etp_TaskCounter");
        ((DefaultTaskInfo)(facility.getCurrentTaskInformation())).setTaskStartTime(new GregorianCalendar());

		// The user transaction is fetched per message and passed to ProgramManager for the program
		// to use.
		userTransaction = ejbContext.getUserTransaction();
        CommArea commArea = new CommArea(new byte[0]);
        // Without a termid the program runs here; with one, the transid and retrieve data are
        // stored for that terminal and the terminal is notified, and the returned CommArea stays
        // empty unless the facility supplies one.
        if(termid == null) {
	        Program prog = null;
	        if(program == null) {
	        	prog = programManager.getTransaction(transactionId, environment, facility, context, userTransaction);
	        } else {
	        	prog = programManager.getProgram(transactionId, program, environment, facility, context, userTransaction);
	        }
	        if(prog == null) {
	            // No matching transaction or program raises TransactionException with code 27.
	            throw new TransactionException(27);
	        }
	        prog.link(commArea);
	    } else {
	    	Map<String, Object> taskElement = new HashMap<String, Object>();
	    	taskElement.put("transactionId", transactionId);
	    	taskElement.put("retrieveData", taskRetrieveData1);
	    	RetrieveDataHolder.putTransidForTerminal(termid, taskElement);
	    	TerminalWebSocketServer t = ApplicationContextHelper.getTerminalWebSocketServerInstance();
	        if (t != null) {
	        	t.sendToTerminal(termid, transactionId);
	        }
	    }

        // Check if return was to a new commArea or not
        // --------------------------------------------
        if(facility != null) {
            // A program that returned with a new CommArea through the facility replaces the one
            // passed to link.
            CommArea reslt = facility.getNextCommArea();
            if(reslt != null) {
                commArea = reslt;
            }
        }
        return commArea;
	}
}
