package com.welbenex.eims.dli;

import com.welbenex.ecs.exec.Variable;

/**
 * The I/O area of a DL/I call: the segment a call reads into or writes from.
 *
 */
public class SegmentIO
{
	private Variable IOArea;

	public SegmentIO(Variable ioArea)
	{
		// Stored as given; nothing here checks it for null.
		this.IOArea = ioArea;
	}

	public Variable getVariable()
	{
		return this.IOArea;
	}
}
