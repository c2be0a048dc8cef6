/* Stand-in for xUtils 3: a WHERE clause of "column op ?" terms joined by AND / OR; the values are
 * kept apart and bound as parameters. */
package org.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class WhereBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<String> args = new ArrayList<String>();

	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder().term(null, column, op, value);
	}

	public WhereBuilder or(String column, String op, Object value) {
		return term("OR", column, op, value);
	}

	public WhereBuilder and(WhereBuilder group) {
		sql.append(sql.length() == 0 ? "(" : " AND (").append(group.sql).append(')');
		args.addAll(group.args);
		return this;
	}

	/** Appends the clause to a statement and its values to the statement's arguments. */
	public void appendTo(StringBuilder statement, List<String> statementArgs) {
		statement.append(sql);
		statementArgs.addAll(args);
	}

	/** A value as SQLite compares it: booleans as 1/0, dates as epoch milliseconds. */
	public static String arg(Object value) {
		if (value instanceof Boolean)
			return (Boolean) value ? "1" : "0";
		return value instanceof Date ? String.valueOf(((Date) value).getTime()) : String.valueOf(value);
	}

	private WhereBuilder term(String join, String column, String op, Object value) {
		if (join != null && sql.length() > 0)
			sql.append(' ').append(join).append(' ');
		sql.append('"').append(column).append("\" ");
		if (value == null) {
			sql.append("=".equals(op) ? "IS NULL" : "IS NOT NULL");
		} else {
			sql.append(op).append(" ?");
			args.add(arg(value));
		}
		return this;
	}
}
