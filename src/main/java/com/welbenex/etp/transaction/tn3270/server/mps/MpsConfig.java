/*
 * Empty configuration holder with no fields or methods.
 */
package com.welbenex.etp.transaction.tn3270.server.mps;

public class MpsConfig {
}
