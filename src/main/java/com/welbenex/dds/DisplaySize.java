/*
 * Turns a display-size parameter list of strings into a primary condition name, an optional
 * secondary condition name, and whether the primary size is 24x80. All parsing happens once in the
 * constructor, which branches on the list length. The getters only read the results. A null list,
 * a length outside one to six, or unrecognised values keep the defaults: a single *DS3 primary of
 * 24x80.
 */
package com.welbenex.dds;

public class DisplaySize {
	protected String[] attribs = null;
	protected boolean hasSecondaryDisplaySize = false;
	protected String primaryConditionName = "*DS3";
	protected String secondaryConditionName = null;
	protected boolean primaryIs24x80 = true;

	public DisplaySize(String[] attribs) {
		this.attribs = attribs;
		if (attribs != null) {
			int len = attribs.length;
			// One value: *DS4 makes the primary the 27-line size, and anything else keeps the
			// defaults.
			if (len == 1) {
				String att = attribs[0];
				if ("*DS3".equalsIgnoreCase(att)) {
					// do nothing
				} else if ("*DS4".equalsIgnoreCase(att)) {
					primaryConditionName = "*DS4";
					primaryIs24x80 = false;
				}
			} else if (len == 2) {
				String att = attribs[0];
				if ("*DS3".equalsIgnoreCase(att)) {
					att = attribs[1];
					if ("*DS4".equalsIgnoreCase(att)) {
						hasSecondaryDisplaySize = true;
						secondaryConditionName = "*DS4";
					}
				} else if ("*DS4".equalsIgnoreCase(att)) {
					primaryConditionName = "*DS4";
					primaryIs24x80 = false;
					att = attribs[1];
					if ("*DS3".equalsIgnoreCase(att)) {
						hasSecondaryDisplaySize = true;
						secondaryConditionName = "*DS3";
					}
				} else {
					// a lines, b columns
					int a = -1;
					// A non-numeric line count leaves a at -1, so neither size branch matches and
					// the defaults remain.
					try {
						a = Integer.parseInt(attribs[0]);
					} catch (Exception e) {}
					if (a == 24) {
						
					} else if (a == 27) {
						primaryConditionName = "*DS4";
						primaryIs24x80 = false;
					}
				}
			} else if (len == 3) {
				// a lines, b columns, condition
				int a = -1;
				try {
					a = Integer.parseInt(attribs[0]);
				} catch (Exception e) {}
				if (a == 24) {
					
				} else if (a == 27) {
					primaryIs24x80 = false;
				}
				// The explicit condition name replaces the default whatever the line count, which
				// only decides primaryIs24x80.
				primaryConditionName = attribs[2];
			} else if (len == 4) {
				// a lines, b columns, x lines, y columns
				int a = -1;
				try {
					a = Integer.parseInt(attribs[0]);
				} catch (Exception e) {}
				if (a == 24) {
					
				} else if (a == 27) {
					primaryConditionName = "*DS4";
					primaryIs24x80 = false;
				}
				// The second size counts as secondary only when its line count differs from the
				// primary's. For example, 24,80,27,132 gives primary *DS3 and secondary *DS4.
				int x = -1;
				try {
					x = Integer.parseInt(attribs[2]);
				} catch (Exception e) {}
				if (x == 24) {
					if (!primaryIs24x80) {
						hasSecondaryDisplaySize = true;
						secondaryConditionName = "*DS3";
					}
				} else if (x == 27) {
					if (primaryIs24x80) {
						hasSecondaryDisplaySize = true;
						secondaryConditionName = "*DS4";
					}
				}
			} else if (len == 5) {
				// a lines, b columns, condition, x lines, y columns
				// or a lines, b columns, x lines, y columns, condition
				int a = -1;
				try {
					a = Integer.parseInt(attribs[0]);
				} catch (Exception e) {}
				if (a == 24) {
					
				} else if (a == 27) {
					primaryConditionName = "*DS4";
					primaryIs24x80 = false;
				}
				// A third value starting with '*' is the primary name and shifts the second line
				// count to index 3. Otherwise the fifth value is the secondary name. For example,
				// 24,80,*A,27,132 gives primary *A and secondary *DS4, while 24,80,27,132,*B gives
				// secondary *B.
				String att = attribs[2];
				int pos = 2;
				if (att != null && att.length() > 0 && att.charAt(0) == '*') {
					primaryConditionName = att;
					pos = 3;
				}
				int x = -1;
				try {
					x = Integer.parseInt(attribs[pos]);
				} catch (Exception e) {}
				if (x == 24) {
					if (!primaryIs24x80) {
						hasSecondaryDisplaySize = true;
						secondaryConditionName = "*DS3";
					}
				} else if (x == 27) {
					if (primaryIs24x80) {
						hasSecondaryDisplaySize = true;
						secondaryConditionName = "*DS4";
					}
				}
				if (pos == 2) {
					secondaryConditionName = attribs[4];
				}
			} else if (len == 6) {
				// a lines, b columns, condition1, x lines, y columns, condition2
				int a = -1;
				try {
					a = Integer.parseInt(attribs[0]);
				} catch (Exception e) {}
				if (a == 24) {
					
				} else if (a == 27) {
					primaryIs24x80 = false;
				}
				// Six values name both conditions explicitly, so the line counts only set
				// primaryIs24x80 and hasSecondaryDisplaySize.
				primaryConditionName = attribs[2];
				int x = -1;
				try {
					x = Integer.parseInt(attribs[3]);
				} catch (Exception e) {}
				if (x == 24) {
					if (!primaryIs24x80) {
						hasSecondaryDisplaySize = true;
					}
				} else if (x == 27) {
					if (primaryIs24x80) {
						hasSecondaryDisplaySize = true;
					}
				}
				secondaryConditionName = attribs[5];
			}
		}
	}
	
	public boolean hasSecondaryDisplaySize () {
		return hasSecondaryDisplaySize;
	}

	public String getPrimaryConditionName() {
		return primaryConditionName;
	}

	public String getSecondaryConditionName() {
		return secondaryConditionName;
	}

	public boolean isPrimaryDisplaySize24x80() {
		return primaryIs24x80;
	}
}
