package com.welbenex.etp.presentation.api;

import java.io.IOException;

/**
 * Shows forms on a terminal and takes its input. A controller (BMS, VPlus) puts a form or a text on the
 * screen, reads the terminal's last request; flush sends the screen to the terminal.
 */
public interface FormPresenter {

	/**
	 * Returns the producer that makes the forms this presenter shows.
	 */
	FormProducer getFormProducer();

	/** Hands over the terminal's request (its input) for the transactions that run on it next. */
	void updateFormRequest(FormRequest formRequest);

	/**
	 * Returns the request last handed over with updateFormRequest.
	 */
	FormRequest getFormRequest();

	/** @return the form on the screen, null if the screen holds none */
	Form getForm();

	/** Puts the form on the screen (null clears the screen). */
	void show(Form form);

	/** Puts text on the screen, after the text already there unless erase. */
	void showText(String text, boolean erase);

	/** Sends the screen to the terminal. */
	void flush() throws IOException;

}
