package com.welbenex.etp.presentation.controller.bms;

/**
 * A BMS command that reads the terminal's input.
 */
public interface BMSReceiveCommand extends BMSCommand {

}
