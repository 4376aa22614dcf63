package com.welbenex.etp.presentation.controller.bms;

/**
 * A BMS command that writes to the terminal.
 */
public interface BMSSendCommand extends BMSCommand {

}
