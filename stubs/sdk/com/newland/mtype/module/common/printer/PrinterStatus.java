/* Stand-in for the Newland mtype SDK (a card-reader device): a printer's state. */
package com.newland.mtype.module.common.printer;

public enum PrinterStatus {
}
