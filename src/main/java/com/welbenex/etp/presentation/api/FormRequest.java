package com.welbenex.etp.presentation.api;

import java.util.Map;

/**
 * The input of a terminal (field values, the key pressed) handed to a FormPresenter.
 */
public interface FormRequest {

	/** @return the value of the request parameter (a field id, a key, the cursor), null if absent */
	String getParameter(String name);

	/**
	 * Returns every request parameter with all its values, for names given more than once.
	 */
	Map<String, String[]> getParameterMap();

}
