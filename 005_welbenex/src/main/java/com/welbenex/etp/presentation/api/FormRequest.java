package com.welbenex.etp.presentation.api;

/**
 * The input of a terminal (field values, the key pressed) handed to a FormPresenter.
 */
public interface FormRequest {

	/** @return the value the terminal sent for a field or key (e.g. DFH_ENTER), null if it sent none */
	String getParameter(String name);

}
