/* Stand-in for xUtils 3: the checked exception of DbManager and its selectors. */
package org.xutils.ex;

public class DbException extends Exception {
	public DbException(Throwable cause) {
		super(cause);
	}
}
