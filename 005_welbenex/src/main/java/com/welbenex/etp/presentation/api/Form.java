package com.welbenex.etp.presentation.api;

/**
 * A form ready to be shown by a FormPresenter, made by a FormProducer.
 */
public interface Form {

}
