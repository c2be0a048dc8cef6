/* Stand-in for the Newland mtype SDK (a card-reader device): the reader's screen. */
package com.newland.mtype.module.common.lcd;

public interface LCD {
	void draw(String text);

	void clearScreen();
}
