/* Stand-in for the Newland mtype SDK (a card-reader device): a reader's printer (the ME readers have none: the module is null). */
package com.newland.mtype.module.common.printer;

public interface Printer {
	PrinterStatus getStatus();
}
