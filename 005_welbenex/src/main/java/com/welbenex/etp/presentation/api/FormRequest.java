package com.welbenex.etp.presentation.api;

/**
 * The input of a terminal (field values, the key pressed) handed to a FormPresenter.
 */
public interface FormRequest {

}
