/* Stand-in for the Newland mtype SDK (a card-reader device): the terminal parameters of the EMV kernel. */
package com.newland.mtype.module.common.emv;

public class TerminalConfig {
}
