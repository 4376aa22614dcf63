package com.welbenex.jcl;

import java.util.ArrayList;
import java.util.List;

/**
 * A job as its JCL describes it: its steps in order.
 */
public class JobCard {
	/**
	 * The steps in run order; the list starts empty.
	 */
	public List<StepCard> jobSteps = new ArrayList<>();
}
