package com.welbenex.etp.presentation.api;

/**
 * Shows forms on a terminal and takes its input.
 */
public interface FormPresenter {

	FormProducer getFormProducer();

}
