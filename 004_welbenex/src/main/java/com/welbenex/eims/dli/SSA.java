/*
 * Parses a segment search argument held in a Variable and tests it against a segment layout. The
 * SSA constructor reads an 8-character segment name, then single-character command codes up to
 * '(', then hands the same variable to Qual. Qual builds a small tree: either one leaf (field
 * name, two-character operator, value up to ')') or two leaves joined by a connector character.
 * SSA.evaluate walks that tree against a SEGM layout, and getFieldValue searches it for a named
 * field's value.
 */
package com.welbenex.eims.dli;

import com.welbenex.ecs.exec.DisplayMVS;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.PackedDecimalP;
import com.welbenex.ecs.exec.Variable;

import java.util.HashSet;

public class SSA {

	public static enum RelOp {GT, LT, GE, LE, EQ, NE}; // relational operators
	public static enum CmdOp {STAR, C, D, F, L, N, P, Q, U, V}; // command operators
	public static enum MulOp {AND, OR, NOT}; // multiple relations logical operators

	/**
	 * A node is either a leaf (fieldName, relOp, fieldValue set) or a combination (mulOp with left
	 * and right leaves); the parsing constructor fills one shape or the other.
	 */
	private class Qual {
		private Qual left;
		private Qual right;
		private MulOp mulOp;
		private String fieldName;
		private byte[] fieldValue;
		private RelOp relOp;

		/**
		 * Operators are always two characters, so single-character symbols carry a trailing blank,
		 * e.g. "> " gives GT; unrecognised text gives null.
		 */
		private RelOp getRelOp(String op) {
			if (op.equals("= ") || op.equals("==") || op.equals("EQ"))  {
				return RelOp.EQ;
			} else if (op.equals("!=") || op.equals("~=") || op.equals("NE")) {
				return RelOp.NE;
			} else if (op.equals("> ") || op.equals("GT")) {
				return RelOp.GT;
			} else if (op.equals("< ") || op.equals("LT")) {
				return RelOp.LT;
			} else if (op.equals(">=") || op.equals("GE")) {
				return RelOp.GE;
			} else if (op.equals("<=") || op.equals("LE")) {
				return RelOp.LE;
			} else {
				return null;
			}
		}

		/**
		 * Any other character gives null, which the parser treats as "no second qualification".
		 */
		private MulOp getMulOp(char op) {
			if (op == '&') {
				return MulOp.AND;
			} else if (op == '|') {
				return MulOp.OR;
			} else if (op == '!' || op == '~') {
				return MulOp.NOT;
			} else {
				return null;
			}
		}

		// leaf node
		public Qual(String lt, RelOp ro, byte[] rt) {
			this.relOp = ro;
			this.fieldName = lt;
			this.fieldValue = rt;
		}
		
		/**
		 * Example: text "SEGNAME1*D(KEYFIELD>=ABC)" has '(' at 10, so start is 11, the field name
		 * is chars 11-18, the operator is 19-20 and the value runs from 21 to the ')' at 24,
		 * giving 3 bytes.
		 */
		public Qual(Variable group) {
			int start = 9;// skip 8 char segment name and '('
			int lastparen;
			String str = group.toText();
			byte[] bytes = group.toByteArray();
			byte[] ba = null;
			start = str.indexOf('(', 8) + 1;// skip 8 char segment name, command codes and '('
			if (str.length() > 9
					&& start > 8) {
				String fn = str.substring(start, start+8).trim();
				RelOp ro = getRelOp(str.substring(start+8, start+10));
				lastparen = str.indexOf(')');
				if (lastparen > 0) {
					ba = new byte[lastparen-(start+10)];
					// Value bytes come from the raw bytes, not the text, so binary and packed
					// values keep their exact bytes; offsets assume one text character per byte.
					System.arraycopy(bytes, start+10, 
							ba, 0, ba.length);
					if (lastparen+1 < str.length()
							&& getMulOp(str.charAt(lastparen+1)) != null) {
						MulOp mo = getMulOp(str.charAt(lastparen+1));
						this.mulOp = mo;
						this.left = new Qual(fn, ro, ba);
						// The second qualification begins after ')' and the connector, hence
						// lastparen+2.
						start = lastparen+2;
						fn = str.substring(start, start+8).trim();
						ro = getRelOp(str.substring(start+8, start+10));
						lastparen = str.indexOf(')', start);
						if (lastparen > 0) {
							ba = new byte[lastparen-(start+10)];
							System.arraycopy(bytes, start+10, 
									ba, 0, ba.length);
							this.right = new Qual(fn, ro, ba);
						}
					} else {
						this.fieldName = fn;
						this.relOp = ro;
						this.fieldValue = ba;
					}
				}
			}
		}
		
		// evaluate the value
		public boolean evaluate(SEGM layout) {
			if (mulOp != null) {
				switch (mulOp) {
				case AND: return left.evaluate(layout) && right.evaluate(layout);
				case OR: return left.evaluate(layout) || right.evaluate(layout);
				case NOT: return !right.evaluate(layout);
				}
			} else if (relOp != null) {
				FIELD f = layout.find(fieldName);
				if (f != null) {
					Variable v = find(f.getStart(), f.getBytes());
					switch (f.getType()) {
					case C: return rel(v.toText().compareTo(new String(fieldValue)));
					case F:
						int i;
						if (v instanceof DisplayMVS) {
							// Bytes are combined big-endian for DisplayMVS variables, otherwise
							// little-endian; e.g. 00 00 01 02 read big-endian gives 258.
							i = (fieldValue[0]<<24) | ((fieldValue[1]&0xFF)<<16) | ((fieldValue[2]&0xFF)<<8) | (fieldValue[3]&0xFF);
						} else {
							i = (fieldValue[3]<<24) | ((fieldValue[2]&0xFF)<<16) | ((fieldValue[1]&0xFF)<<8) | (fieldValue[0]&0xFF);
						}
						return rel(Integer.compare(v.toInt(), i));
					case H:
						short s;
						if (v instanceof DisplayMVS) {
							s = (short)((fieldValue[0] << 8) | (fieldValue[1] & 0xFF));
						} else {
							s =  (short)((fieldValue[1] << 8) | (fieldValue[0] & 0xFF));
						}
						return rel(Integer.compare(v.toShort(), s));
					case P:
						// Wrapping the value in a PackedDecimalP lets both sides compare as
						// BigDecimal.
						PackedDecimalP p = new PackedDecimalP();
						p.declare(new Memory(fieldValue), 0, fieldValue.length,
								null, null, null, null, null, null, 0);
						return rel(v.toBigDecimal().compareTo(p.toBigDecimal()));
					case X:
						// A length mismatch counts as unequal. Otherwise the first differing byte
						// is compared unsigned, e.g. 0x80 against 0x7F gives 1, so GT holds.
						if (fieldValue.length != v.length()) return relOp == RelOp.NE;
						for (int i1 = 0; i1 < v.length(); i1++) {
							if (v.getMemory().getByte(i1) != fieldValue[i1])
								return rel((v.getMemory().getByte(i1) & 0xFF) - (fieldValue[i1] & 0xFF));
						}
						return rel(0);
					case Z:
						DisplayMVS z = new DisplayMVS();
						z.declare(new Memory(fieldValue), 0, fieldValue.length,
								null, null, null, null, null, null, 0);
						return rel(v.toBigDecimal().compareTo(z.toBigDecimal()));
					}
				}
			}
			return true;
		}

		/**
		 * Maps a comparison sign onto this node's operator; EQ is handled by the default branch.
		 */
		private boolean rel(int cmp) {
			switch (relOp) {
			case GT: return cmp > 0;
			case LT: return cmp < 0;
			case GE: return cmp >= 0;
			case LE: return cmp <= 0;
			case NE: return cmp != 0;
			default: return cmp == 0;
			}
		}
		
		private Variable find(Integer start, Integer bytes) {
			// stub: always returns null
			return null;
		}
		
		/**
		 * Searches this node, then left, then right, ignoring the operator; when nothing matches,
		 * returns the bytes of the text "null" instead of a Java null.
		 */
		public byte[] equalValue(String name) {
			byte[] ret = null;
			if (name.equals(fieldName)) {
				ret = fieldValue;
			}
			if (ret == null && left != null) {
				ret = left.equalValue(name);
			}
			if (ret == null && right != null) {
				ret = right.equalValue(name);
			}
			if (ret == null) {
				ret = "null".getBytes();
			}
			return ret;
		}
		
		public String toString() {
			String ret = "(";
			if (left != null) ret += left.toString();
			if (mulOp != null) ret += mulOp.toString();
			if (right != null) ret += right.toString();
			// Leaves always print with "==", whatever their actual operator.
			if (fieldName != null && fieldValue != null) ret += fieldName + "==" + new String(fieldValue);
			ret += ")";
			return ret;
		}

	}

	private Variable SsaVar = null;
	private String segmentName = null;
	private Qual qualifications = null;
	private HashSet<CmdOp> setCmdOps = null;

	/**
	 * Create SSA from binary structure
	 * @param ssaVar - binary structure 
	 */
	public SSA(Variable ssaVar) {
		SsaVar = ssaVar;
		if (SsaVar != null) {
			byte[] ssadata = SsaVar.getBytes();
			if (ssadata.length >= 8) {
				byte[] segNameBytes = new byte[8];
				System.arraycopy(ssadata, 0, segNameBytes, 0, 8);
				segmentName = new String(segNameBytes).trim();
			}
			int i = 8;
			setCmdOps = new HashSet<CmdOp>();
			while (i < ssadata.length && ssadata[i] != '(') {
				switch (ssadata[i]) {
				case '*': setCmdOps.add(CmdOp.STAR); break;
				case 'C': setCmdOps.add(CmdOp.C); break;
				case 'D': setCmdOps.add(CmdOp.D); break;
				case 'F': setCmdOps.add(CmdOp.F); break;
				case 'L': setCmdOps.add(CmdOp.L); break;
				case 'N': setCmdOps.add(CmdOp.N); break;
				case 'P': setCmdOps.add(CmdOp.P); break;
				case 'Q': setCmdOps.add(CmdOp.Q); break;
				case 'U': setCmdOps.add(CmdOp.U); break;
				case 'V': setCmdOps.add(CmdOp.V); break;
				}
				i++;
			}
			this.qualifications = new Qual(SsaVar);
		}
	}

	public boolean hasCommand(CmdOp aCmd) {
		// setCmdOps is only created when the constructor got a non-null variable.
		if (setCmdOps == null) return false;
		return setCmdOps.contains(aCmd);
	}
	
	public boolean evaluate(SEGM layout) {
		// qualifications is only set when the SSA was built from a non-null variable.
		return qualifications.evaluate(layout);
	}

	public Variable getVariable() {
		return SsaVar;
	}

	public String getSegName() {
		return segmentName;
	}
	
	public byte[] getFieldValue(String name) {
		if (qualifications == null) return null;
		return qualifications.equalValue(name);
	}
	
	public String toString() {
		return "SSA: " + SsaVar;
	}
}
