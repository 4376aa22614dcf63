package com.welbenex.jcl;

import java.util.ArrayList;
import java.util.List;

/**
 * An EXEC step of a job and its DD statements.
 */
public class StepCard {
	public String stepName;
	/**
	 * The step's DD statements; the list starts empty.
	 */
	public List<DDCard> stepDDs = new ArrayList<>();

	public StepCard(String stepName) {
		this.stepName = stepName;
	}
}
