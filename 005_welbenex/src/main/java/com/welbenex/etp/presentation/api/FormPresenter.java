package com.welbenex.etp.presentation.api;

/**
 * Shows forms on a terminal and takes its input.
 */
public interface FormPresenter {

	FormProducer getFormProducer();

	/** Puts a form made by this presenter's producer on the screen. */
	void show(Form form);

	/** @return the terminal's input to the form shown last (it may wait for it), null if there is none */
	FormRequest getFormRequest();

}
