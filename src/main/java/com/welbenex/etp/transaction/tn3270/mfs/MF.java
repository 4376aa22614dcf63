package com.welbenex.etp.transaction.tn3270.mfs;

/**
 * The main MFS object of a BMS map converted to a format.
 */
public class MF {
}
