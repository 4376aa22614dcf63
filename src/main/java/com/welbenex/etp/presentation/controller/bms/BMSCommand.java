package com.welbenex.etp.presentation.controller.bms;

/**
 * A BMS command, made by {@link BMSController#createCommand(int)} and run by {@link BMSController#execute(BMSCommand)}.
 */
public interface BMSCommand {

	/**
	 * @return the command type: 1 SEND CONTROL, 2 SEND MAP, 3 SEND MAP MAPPINGDEV, 4 SEND PAGE, 6 SEND TEXT,
	 *         7 SEND TEXT MAPPED, 8 SEND TEXT NOEDIT, 17 RECEIVE MAP, 18 RECEIVE MAP MAPPINGDEV,
	 *         19 RECEIVE PARTITION, 48 ROUTE
	 */
	int getType();

}
