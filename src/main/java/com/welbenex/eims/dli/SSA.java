/*
 * Parses a segment search argument held in a Variable and tests segment data against it. The
 * constructor takes the first eight bytes as the segment name, scans the following bytes for
 * command-code letters into a set, and then builds a Qual tree from the parenthesised
 * qualification. A Qual is either a leaf holding a field name, a relational operator and raw value
 * bytes, or a pair whose boolean operator joins a left and a right term. Callers use hasCommand
 * for command codes, getFieldValue for a leaf's value, and evaluate to test a SEGM layout through
 * the tree.
 */
package com.welbenex.eims.dli;

import com.welbenex.ecs.exec.DisplayMVS;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.PackedDecimalP;
import com.welbenex.ecs.exec.Variable;

import java.util.HashSet;

/**
 * Segment search argument: segment name, command codes and qualification.
 *
 */
public class SSA
{
	/**
	 * One constant per command-code character the SSA constructor recognises; STAR stands for '*'
	 * and NULL for '-'.
	 */
	public static enum CmdOp
	{
		STAR, // *
		A,
		C,
		D,
		F,
		G,
		L,
		M,
		N,
		O,
		P,
		Q,
		R,
		S,
		U,
		V,
		W,
		Z,
		NULL  // -
	}

	public static enum RelOp
	{
		GT, // "> " or GT
		LT, // "< " or LT
		GE, // >= or GE
		LE, // <= or LE
		EQ, // "= ", == or EQ
		NE  // != , ~= or NE
	}

	public static enum MulOp
	{
		AND,  // &
		OR,   // |
		NOT   // ! or ~
	}

	/**
	 * A leaf when fieldName and relOp are set, or a pair when mulOp joins left and right.
	 */
	class Qual
	{
		private Qual left;
		private Qual right;
		private MulOp mulOp; // either relOp on a field or a multiple op to follow
		private String fieldName;
		private byte[] fieldValue;
		private RelOp relOp; // no multi-ops if this has a value

		/**
		 * Compares exactly two characters, so single-character operators must carry their trailing
		 * blank, as in "= "; any other text gives null.
		 */
		private RelOp getRelOp(String op)
		{
			if (op.equals("= ") || op.equals("==") || op.equals("EQ"))
			{
				return RelOp.EQ;
			}
			else if (op.equals("!=") || op.equals("~=") || op.equals("NE"))
			{
				return RelOp.NE;
			}
			else if (op.equals("> ") || op.equals("GT"))
			{
				return RelOp.GT;
			}
			else if (op.equals("< ") || op.equals("LT"))
			{
				return RelOp.LT;
			}
			else if (op.equals(">=") || op.equals("GE"))
			{
				return RelOp.GE;
			}
			else if (op.equals("<=") || op.equals("LE"))
			{
				return RelOp.LE;
			}
			return null;
		}

		/**
		 * A null result tells the parser that no second term follows the ')'.
		 */
		private MulOp getMulOp(char op)
		{
			if (op == '&')
			{
				return MulOp.AND;
			}
			else if (op == '|')
			{
				return MulOp.OR;
			}
			else if (op == '!' || op == '~')
			{
				return MulOp.NOT;
			}
			return null;
		}

		public Qual(String lt, RelOp ro, byte[] rt)
		{
			this.relOp = ro;
			this.fieldName = lt;
			this.fieldValue = rt;
		}

		/**
		 * Parses fixed columns after the first '(': eight name characters, two operator
		 * characters, then value bytes up to the next ')'. For CUSTOMER(CUSTNO  = 00123) the name
		 * is CUSTNO, the operator is EQ and the value is the five bytes at offsets 19 to 23.
		 */
		public Qual(Variable group)
		{
			String str = group.toText();
			byte[] bytes = group.toByteArray();

			byte[] ba = null;
			int start = str.indexOf('(');
			if (start > -1)
			{
				start++; // start character of name
					String fn = str.substring(start, start+8).trim();
					RelOp ro = getRelOp(str.substring(start+8,start+10));
					int lastparen = str.indexOf(')');
					if (lastparen > 0)
					{
						// Copies from the raw bytes rather than the text, so binary and packed
						// values keep their exact contents.
						ba = new byte[lastparen-(start+10)];
						System.arraycopy(bytes, start+10, ba, 0, ba.length);
						// A connector right after ')' makes this node a pair: the first term
						// becomes left, and the second term is parsed from the character after the
						// connector.
						if ((lastparen+1) < str.length() && getMulOp(str.charAt(lastparen+1)) != null)
						{
							MulOp mo = getMulOp(str.charAt(lastparen+1));
							this.mulOp = mo;
							this.left = new Qual(fn, ro, ba);
							start = lastparen+2;
							fn = str.substring(start, start+8).trim();
							ro = getRelOp(str.substring(start+8,start+10));
							// Searches from the second term's start, so the first ')' is not found
							// again.
							lastparen = str.indexOf(')', start);
							if (lastparen > 0)
							{
								ba = new byte[lastparen-(start+10)];
								System.arraycopy(bytes, start+10, ba, 0, ba.length);
								this.right = new Qual(fn, ro, ba);
							}
						}
						else
						{
							this.fieldName = fn;
							this.relOp = ro;
							this.fieldValue = ba;
						}
				}
			}
		}

		/**
		 * Pairs combine their children, and NOT uses only right. A leaf looks its field up in the
		 * layout and compares by the field's type. The result is true when the field is not in the
		 * layout or the node has neither operator.
		 */
		public boolean evaluate(SEGM layout)
		{
			if (this.mulOp != null)
			{
				switch (this.mulOp)
				{
				case AND:
					return (this.left.evaluate(layout) && this.right.evaluate(layout));
				case OR:
					return (this.left.evaluate(layout) || this.right.evaluate(layout));
				case NOT:
					return !this.right.evaluate(layout);
				}
			}
			else if (this.relOp != null)
			{
				FIELD f = layout.find(this.fieldName);
				if (f != null)
				{
					Variable Var = find(f.getStart(), f.getBytes()); // need to create a variable based on field
					// Each case reduces the comparison to a sign (negative, zero or positive),
					// which matches then tests against relOp.
					switch (f.getType())
					{
					case C:
						return matches(Var.toText().compareTo(new String(this.fieldValue)));
					case F:
						int i;
						if (Var instanceof DisplayMVS)
						{ // Big Endian is the case for MVS hardware, so handle that
							// Bytes 00 00 01 02 give 258 here; the other branch reads the same
							// bytes lowest byte first.
							i = ((this.fieldValue[0] & 0xFF) << 24) | ((this.fieldValue[1] & 0xFF) << 16) | ((this.fieldValue[2] & 0xFF) << 8) | (this.fieldValue[3] & 0xFF);
						}
						else
						{
							i = ((this.fieldValue[3] & 0xFF) << 24) | ((this.fieldValue[2] & 0xFF) << 16) | ((this.fieldValue[1] & 0xFF) << 8) | (this.fieldValue[0] & 0xFF);
						}
						return matches(Integer.compare(Var.toInt(), i));
					case H:
						short s;
						if (Var instanceof DisplayMVS)
						{ // Big Endian is the case for MVS hardware, so handle that
							s = (short) (((this.fieldValue[0] & 0xFF) << 8) | (this.fieldValue[1] & 0xFF));
						}
						else
						{
							s = (short) (((this.fieldValue[1] & 0xFF) << 8) | (this.fieldValue[0] & 0xFF));
						}
						return matches(Integer.compare(Var.toShort(), s));
					case P:
							PackedDecimalP p =new PackedDecimalP();
							p.declare(new Memory(this.fieldValue), 0, this.fieldValue.length, null, null, null, null, null, null, 0);
							return matches(Var.toBigDecimal().compareTo(p.toBigDecimal()));
					case X:
						// Values of different lengths compare by length alone. Equal lengths
						// compare the first differing byte as unsigned, so 0x80 sorts above 0x7F.
						if (this.fieldValue.length != Var.length())
						{
							return matches(Var.length() - this.fieldValue.length);
						}
						else
						{ // Need to compare one-by-one
							for(int i1=0; i1 < Var.length(); i1++)
							{
								if (Var.getMemory().getByte(i1) != this.fieldValue[i1])
								{
									return matches((Var.getMemory().getByte(i1) & 0xFF) - (this.fieldValue[i1] & 0xFF));
								}
							}
						}
						return matches(0);
					case Z:
						DisplayMVS z =new DisplayMVS();
						z.declare(new Memory(this.fieldValue), 0, this.fieldValue.length, null, null, null, null, null, null, 0);
						return matches(Var.toBigDecimal().compareTo(z.toBigDecimal()));
					}
				}
			}
			return true;
		}

		/**
		 * EQ, like any value without its own case, falls to the default equality test.
		 */
		private boolean matches(int cmp)
		{
			switch (this.relOp)
			{
			case GT:
				return cmp > 0;
			case LT:
				return cmp < 0;
			case GE:
				return cmp >= 0;
			case LE:
				return cmp <= 0;
			case NE:
				return cmp != 0;
			default:
				return cmp == 0;
			}
		}

		private Variable find(Integer start, Integer bytes) {
			// Not implemented; always returns null
			return null;
		}

		/**
		 * Searches depth-first for a leaf with the given name, checking this node, then left, then
		 * right. It gives a zero-length array rather than null when no leaf matches.
		 */
		public byte[] equalValue(String name)
		{
			byte[] ret = null;
			if (name.equals(this.fieldName))
			{
				ret = this.fieldValue;
			}
			if (ret == null && this.left != null)
			{
				ret = this.left.equalValue(name);
			}
			if (ret == null && this.right != null)
			{
				ret = this.right.equalValue(name);
			}
			if (ret == null)
			{
				ret = "".getBytes();
			}
			return ret;
		}

		/**
		 * Prints every leaf as name==value whatever its operator.
		 */
		public String toString()
		{
			String ret = "(";
			if (this.left != null)
			{
				ret += this.left.toString();
			}
			if (this.mulOp != null)
			{
				ret += this.mulOp.toString();
			}
			if (this.right != null)
			{
				ret += this.right.toString();
			}
			if (this.fieldName != null && this.fieldValue != null)
			{
				ret += this.fieldName + "==" + new String(this.fieldValue);
			}
			ret += ")";
			return ret;
		}

		public RelOp getRelOp() {
			return this.relOp;
		}
	}

	private Variable SsaVar = null;
	private String segmentName = null;
	private SSA.Qual qualifications = null;
	/**
	 * Stays null only when the constructor gets a null variable, which hasCommand checks for.
	 */
	private HashSet<SSA.CmdOp> setCmdOps = null;

	/**
	 * A data array shorter than eight bytes leaves segmentName null.
	 */
	public SSA(Variable ssaVar)
	{
		this.SsaVar = ssaVar;
		if (this.SsaVar != null)
		{
			byte[] ssadata = this.SsaVar.getBytes();

			if (ssadata.length >= 8)
			{
				byte[] segNameBytes = new byte[8];
				System.arraycopy(ssadata, 0, segNameBytes, 0, 8);
				this.segmentName = new String(segNameBytes).trim();
			}
			this.setCmdOps = new HashSet<SSA.CmdOp>();
			
			// Scan for command codes up to the qualification or a blank
			for(int i = 8; i < ssadata.length && ssadata[i] != '(' && ssadata[i] != ' '; i++)
			{
				// Reached only for bytes from offset 8 up to the first '(' or blank. Unknown
				// characters are skipped, and repeated codes collapse in the set.
				switch (ssadata[i])
				{
					case '*':
						this.setCmdOps.add(CmdOp.STAR);
						break;
					case 'A':
						this.setCmdOps.add(CmdOp.A);
						break;
					case 'C':
						this.setCmdOps.add(CmdOp.C);
						break;
					case 'D':
						this.setCmdOps.add(CmdOp.D);
						break;
					case 'F':
						this.setCmdOps.add(CmdOp.F);
						break;
					case 'G':
						this.setCmdOps.add(CmdOp.G);
						break;
					case 'L':
						this.setCmdOps.add(CmdOp.L);
						break;
					case 'M':
						this.setCmdOps.add(CmdOp.M);
						break;
					case 'N':
						this.setCmdOps.add(CmdOp.N);
						break;
					case 'O':
						this.setCmdOps.add(CmdOp.O);
						break;
					case 'P':
						this.setCmdOps.add(CmdOp.P);
						break;
					case 'Q':
						this.setCmdOps.add(CmdOp.Q);
						break;
					case 'R':
						this.setCmdOps.add(CmdOp.R);
						break;
					case 'S':
						this.setCmdOps.add(CmdOp.S);
						break;
					case 'U':
						this.setCmdOps.add(CmdOp.U);
						break;
					case 'V':
						this.setCmdOps.add(CmdOp.V);
						break;
					case 'W':
						this.setCmdOps.add(CmdOp.W);
						break;
					case 'Z':
						this.setCmdOps.add(CmdOp.Z);
						break;
					case '-':
						this.setCmdOps.add(CmdOp.NULL);
						break;
				}
			}

			// Parses the whole variable; the column search skips the name and command codes before
			// the '('.
			this.qualifications = this.new Qual(this.SsaVar);
		}
	}

	public boolean hasCommand(SSA.CmdOp aCmd)
	{
		if (this.setCmdOps == null)
		{
			return false;
		}
		return this.setCmdOps.contains(aCmd);
	}

	public boolean evaluate(SEGM layout)
	{
		return (this.qualifications.evaluate(layout));
	}

	public Variable getVariable()
	{
		return this.SsaVar;
	}

	public String getSegName()
	{
		return this.segmentName;
	}

	/**
	 * Gives null when there is no qualification tree, but a zero-length array when the tree has no
	 * leaf with that name.
	 */
	public byte[] getFieldValue(String name) {
		if (this.qualifications == null) {
			return null;
		} else {
			return this.qualifications.equalValue(name);
		}
	}

	@Override
	public String toString()
	{
		return "SSA: " + this.SsaVar;
	}

	public Qual getQualifications() {
		return this.qualifications;
	}
}
