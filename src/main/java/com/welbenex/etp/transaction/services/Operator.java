/*
 * Carries out WRITE OPERATOR by turning the request's tags and arguments into message text, an
 * action class and a list of route codes, then writing the message to a journal handler for each
 * route. Handlers are resolved through the environment the first time a route is used and kept in
 * a per-instance array indexed by route, so later calls reuse them. For the reply action, each
 * route's journal is then asked for an answer, which is length-checked and copied into the
 * caller's REPLY and REPLYLENGTH arguments. The other two commands only reject the request.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.journal.JournalProtocol;

public class Operator extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Operator
{
	/**
	 * Action codes; ACTION can also supply any other integer, which the switch below treats as a
	 * plain operator message.
	 */
	public  static final int IMMEDIATE = 2;
	public  static final int EVENTUAL  = 3;
	public  static final int CRITICAL  = 11;
	public  static final int REPLY     = 32;
	/**
	 * Lazily created 256-slot cache of journal handlers keyed by unsigned route code; it persists
	 * across calls on this instance.
	 */
	private JournalProtocol[] journals = null;

	/**
	 * Passed as the fallback protocol when a route's journal handler is resolved.
	 */
	public String getDefaultProtocol()
	{
		return "sysout:";
	}
	@Override
	public void writeOperator(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] args)
	{
		String  data      = null;
		int     idx1      = 0   ;   // used for any index into tags/args arrays
		byte[]  routecodes= null;
		int     numroutes = -1  ;
		int     action    = EVENTUAL;
		long    timeout   = -1;

		// Optional TEXT
		idx1 = tags.indexOf("TEXT");
		if (idx1 >= 0)
		{
			data = ParameterParser.toString(args[idx1]);
			if (data != null)
			{
				// Optional TEXTLENGTH
				idx1 = tags.indexOf("TEXTLENGTH");
				if (idx1 >= 0)
				{
					int length = ParameterParser.toInt(args[idx1]);
					if (length < 0) throw new TransactionException("TEXTLENGTH cannot be negative.", 16, 1);
					// Truncates only when TEXTLENGTH is shorter than the text: TEXTLENGTH 3 on
					// "ABCDE" yields "ABC", while 10 leaves it whole.
					if (length >= 0 && length < data.length())
					{
						data = data.substring(0, length);
					}
				}
			}
		}


		// Optional ROUTECODES
		idx1 = tags.indexOf("ROUTECODES");
		if (idx1 >= 0)
		{
			routecodes = ParameterParser.toByteArray(args[idx1]);
			idx1 = tags.indexOf("NUMROUTES");
			if (idx1 >= 0)
			{
				numroutes = ParameterParser.toInt(args[idx1]);
				if (numroutes < 0) throw new TransactionException("NUMROUTES cannot be negative.", 16, 2);
			}
		}
		// Without ROUTECODES the message goes to route 2 only.
		if (routecodes == null)
		{
			routecodes  = new byte[]{2};
			numroutes   = 1;
		}
		// A NUMROUTES larger than the code list is capped, so 5 with three codes sends to three
		// routes.
		if (numroutes > routecodes.length)
		{
			numroutes   = routecodes.length;
		}

		// Action options
		if (tags.contains("EVENTUAL"))
		{
			action = EVENTUAL;
		}
		if (tags.contains("IMMEDIATE"))
		{
			action = IMMEDIATE;
		}
		if (tags.contains("CRITICAL"))
		{
			action = CRITICAL;
		}
		if (tags.contains("REPLY"))
		{
			action = REPLY;
		}

		// ACTION(INTEGER type)
		idx1 = tags.indexOf("ACTION");
		if (idx1 >= 0)
		{
			action = ParameterParser.toInt(args[idx1]);
		}

		if (action == REPLY)
		{
			// TIMEOUT
			idx1 = tags.indexOf("TIMEOUT");
			if (idx1 >= 0)
			{
				// TIMEOUT is multiplied by 1000 before being handed to getReply; it stays -1 when
				// absent or when the action is not REPLY.
				timeout = ParameterParser.toLong(args[idx1]) * 1000L;
			}
		}

		for(int idx = 0; idx < numroutes; idx++)
		{
			// Masking makes negative bytes index the upper half of the cache, so byte -1 selects
			// slot 255.
			int route = routecodes[idx] & 0xFF;
			if (journals == null)
			{
				journals   = new JournalProtocol[256];
			}
			JournalProtocol journal = journals[route];
			if (journal == null)
			{
				String jprop   = "operator." + route;
				String destination = env.getParameter(jprop);
				try
				{
					// With no operator.N parameter, the key name itself is offered as the
					// destination.
					if (destination == null)
					{
						destination = jprop;
					}
					journal = (JournalProtocol) env.getProtocolHandler("journal", destination, getDefaultProtocol());
					if (journal == null) throw new TransactionException("Invalid journal protocol for WRITE OPERATOR", 16, 3);
				}
				catch (Exception e)
				{
					throw new TransactionException(e, "Invalid journal protocol for WRITE OPERATOR", 16, 3);
				}
				journals[route] = journal;
			}

			String jtype    = null;
			String jlabel   = null;
			switch (action)
			{
			case IMMEDIATE:
				jtype      = "!I";
				jlabel     = "Operator, Immediate Action Required";
				break;
			case EVENTUAL:
				jtype      = "!E";
				jlabel     = "Operator, Eventual Action Required";
				break;
			case CRITICAL:
				jtype      = "!C";
				jlabel     = "Operator, Critical Action Required";
				break;
			case REPLY:
				jtype      = "!R";
				jlabel     = "Operator, Reply Required";
				break;
			default:
				jtype      = "!E";
				jlabel     = "Operator";
				break;
			}
			journal.writeJournal(env, jtype, data, jlabel, false, false);

			if (action == REPLY)
			{
				// A null reply becomes a single space, so the length checks and copies below have
				// text to work on.
				String response   = journal.getReply(timeout);
				if (response == null) response = " ";

				// Optional MAXLENGTH
				int maxlength  = -1;
				idx1 = tags.indexOf("MAXLENGTH");
				if (idx1 >= 0)
				{
					maxlength  = ParameterParser.toInt(args[idx1]);
				}
				// An over-long reply raises condition 22 before REPLY or REPLYLENGTH are touched;
				// MAXLENGTH 5 with the reply "HELLO!" throws.
				if(maxlength >= 0 && maxlength < response.length()) throw new TransactionException(22);

				// Optional REPLY
				idx1       = tags.indexOf("REPLY");
				if (idx1 >= 0)
				{
					((IDatatype)(args[idx1])).fromText(response);
				}
				idx1   = tags.indexOf("REPLYLENGTH");
				if(idx1 >= 0)
				{
					((IDatatype)(args[idx1])).fromInt(response.length());
				}
			}
		}
	}
	@Override
	public void issueDfhwto(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] args)
	{
		// Both remaining commands reject every call with code 131.
		throw new TransactionException("ISSUE DFHWTO is unsupported.", 131);
	}
	@Override
	public void transactionMessage(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] args)
	{
		throw new TransactionException("TRANSACTION MESSAGE is unsupported.", 131);
	}
}
