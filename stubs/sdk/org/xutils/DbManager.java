/* Stand-in for xUtils 3: DbManager, a small ORM over android.database.sqlite. A model class names
 * its table with @Table and its columns with @Column (isId = the key); its table is created on
 * first use. Values go into the SQL as bound parameters. */
package org.xutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unlike xUtils 3, where DbManager is an interface and x.getDb(DaoConfig) returns its
 * implementation, this is a class opened directly on one SQLite file. It keeps the fields of each
 * model in a static cache shared by all instances, and each instance keeps its own set of tables
 * it has already created.
 */
public class DbManager implements Closeable {
	private static final Map<Class<?>, List<Field>> COLUMNS = new HashMap<Class<?>, List<Field>>();
	private final SQLiteDatabase database;
	private final Set<Class<?>> tables = new HashSet<Class<?>>();

	DbManager(DaoConfig config) {
		File dir = config.dbDir != null ? config.dbDir : x.app().getDatabasePath(config.dbName).getParentFile();
		dir.mkdirs();
		database = SQLiteDatabase.openOrCreateDatabase(new File(dir, config.dbName), null);
		if (config.openListener != null)
			config.openListener.onDbOpened(this);
		int old = database.getVersion();
		// The upgrade listener runs whenever the stored version differs, even for a new file at
		// version 0, and with no listener the old tables are kept. xUtils 3 skips this step for a
		// new database and drops all tables when no upgrade listener is set.
		if (old != config.dbVersion) {
			if (config.upgradeListener != null)
				config.upgradeListener.onUpgrade(this, old, config.dbVersion);
			database.setVersion(config.dbVersion);
		}
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	public <T> Selector<T> selector(Class<T> type) {
		return new Selector<T>(this, type);
	}

	public <T> T findById(Class<T> type, Object id) throws DbException {
		return selector(type).where(name(columns(type).get(0)), "=", id).findFirst();
	}

	public void deleteById(Class<?> type, Object id) throws DbException {
		try {
			database.delete(table(type), "\"" + name(columns(type).get(0)) + "\"=?", new String[] { WhereBuilder.arg(id) });
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	/** Inserts a row whose auto key is still 0 (and gives the entity its new key), else replaces it. */
	public void saveOrUpdate(Object entity) throws DbException {
		try {
			String table = table(entity.getClass());
			Field id = columns(entity.getClass()).get(0);
			Object key = id.get(entity);
			ContentValues values = values(entity);
			if (autoId(id) && (key == null || ((Number) key).longValue() == 0)) {
				values.remove(name(id));
				long row = database.insertOrThrow(table, null, values);
				id.set(entity, id.getType() == int.class || id.getType() == Integer.class ? (Object) (int) row : (Object) row);
			} else {
				// When an auto-key model already has its key set, the row is written with REPLACE,
				// which inserts it if it is missing. xUtils 3 issues an UPDATE in that case and
				// uses REPLACE only for models without an auto key.
				database.replaceOrThrow(table, null, values);
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void update(Object entity) throws DbException {
		try {
			Field id = columns(entity.getClass()).get(0);
			ContentValues values = values(entity);
			values.remove(name(id));
			database.update(table(entity.getClass()), values, "\"" + name(id) + "\"=?",
					new String[] { WhereBuilder.arg(id.get(entity)) });
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void close() throws IOException {
		database.close();
	}

	/** The table of a model class, created if it is not there yet. */
	private synchronized String table(Class<?> type) throws DbException {
		String table = type.getAnnotation(Table.class).name();
		if (tables.add(type)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table + "\" (");
			for (Field f : columns(type)) {
				Class<?> t = f.getType();
				sql.append(sql.charAt(sql.length() - 1) == '(' ? "\"" : ", \"").append(name(f)).append("\" ")
						.append(t == double.class || t == float.class || t == Double.class || t == Float.class ? "REAL"
								: t == String.class ? "TEXT" : "INTEGER");
				if (f.getAnnotation(Column.class).isId())
					sql.append(autoId(f) ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
			}
			try {
				database.execSQL(sql.append(')').toString());
			} catch (RuntimeException e) {
				tables.remove(type);
				throw new DbException(e);
			}
		}
		return table;
	}

	/** The @Column fields of a model class, the key first. */
	private static synchronized List<Field> columns(Class<?> type) {
		List<Field> list = COLUMNS.get(type);
		if (list == null) {
			list = new ArrayList<Field>();
			for (Field f : type.getDeclaredFields()) {
				Column column = f.getAnnotation(Column.class);
				if (column != null) {
					f.setAccessible(true);
					list.add(column.isId() ? 0 : list.size(), f);
				}
			}
			COLUMNS.put(type, list);
		}
		return list;
	}

	private static String name(Field f) {
		return f.getAnnotation(Column.class).name();
	}

	private static boolean autoId(Field f) {
		Class<?> t = f.getType();
		return t == int.class || t == long.class || t == Integer.class || t == Long.class;
	}

	private static ContentValues values(Object entity) throws IllegalAccessException {
		ContentValues values = new ContentValues();
		for (Field f : columns(entity.getClass())) {
			Object v = f.get(entity);
			values.put(name(f), v == null ? null : WhereBuilder.arg(v));
		}
		return values;
	}

	private static <T> T read(Cursor c, Class<T> type) throws ReflectiveOperationException {
		Constructor<T> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		T entity = constructor.newInstance();
		for (Field f : columns(type)) {
			int i = c.getColumnIndex(name(f));
			if (i < 0 || c.isNull(i))
				continue;
			Class<?> t = f.getType();
			f.set(entity, t == int.class || t == Integer.class ? (Object) c.getInt(i)
					: t == long.class || t == Long.class ? (Object) c.getLong(i)
					: t == boolean.class || t == Boolean.class ? (Object) (c.getInt(i) != 0)
					: t == double.class || t == Double.class ? (Object) c.getDouble(i)
					: t == float.class || t == Float.class ? (Object) c.getFloat(i)
					: t == Date.class ? new Date(c.getLong(i)) : c.getString(i));
		}
		return entity;
	}

	/** A query on one model class: where / and / orderBy, then findFirst or findAll. */
	public static final class Selector<T> {
		private final DbManager db;
		private final Class<T> type;
		private WhereBuilder where;
		private final List<String> orderBy = new ArrayList<String>();

		private Selector(DbManager db, Class<T> type) {
			this.db = db;
			this.type = type;
		}

		public Selector<T> where(String column, String op, Object value) {
			where = WhereBuilder.b(column, op, value);
			return this;
		}

		public Selector<T> and(WhereBuilder group) {
			if (where == null)
				where = new WhereBuilder();
			where.and(group);
			return this;
		}

		public Selector<T> orderBy(String column, boolean desc) {
			orderBy.add("\"" + column + (desc ? "\" DESC" : "\""));
			return this;
		}

		public T findFirst() throws DbException {
			List<T> list = find(" LIMIT 1");
			return list.isEmpty() ? null : list.get(0);
		}

		public List<T> findAll() throws DbException {
			return find("");
		}

		private List<T> find(String limit) throws DbException {
			StringBuilder sql = new StringBuilder("SELECT * FROM \"").append(db.table(type)).append('"');
			List<String> args = new ArrayList<String>();
			if (where != null) {
				sql.append(" WHERE ");
				where.appendTo(sql, args);
			}
			if (!orderBy.isEmpty())
				sql.append(" ORDER BY ").append(TextUtils.join(", ", orderBy));
			List<T> list = new ArrayList<T>();
			try (Cursor c = db.database.rawQuery(sql.append(limit).toString(), args.toArray(new String[0]))) {
				while (c.moveToNext())
					list.add(read(c, type));
			} catch (Exception e) {
				throw new DbException(e);
			}
			return list;
		}
	}

	public static class DaoConfig {
		private File dbDir;
		private String dbName = "xUtils.db";
		private int dbVersion = 1;
		private DbOpenListener openListener;
		private DbUpgradeListener upgradeListener;

		public DaoConfig setDbDir(File dbDir) {
			this.dbDir = dbDir;
			return this;
		}

		public DaoConfig setDbName(String dbName) {
			this.dbName = dbName;
			return this;
		}

		public DaoConfig setDbVersion(int dbVersion) {
			this.dbVersion = dbVersion;
			return this;
		}

		public DaoConfig setDbOpenListener(DbOpenListener listener) {
			this.openListener = listener;
			return this;
		}

		public DaoConfig setDbUpgradeListener(DbUpgradeListener listener) {
			this.upgradeListener = listener;
			return this;
		}
	}

	public interface DbOpenListener {
		void onDbOpened(DbManager db);
	}

	public interface DbUpgradeListener {
		void onUpgrade(DbManager db, int oldVersion, int newVersion);
	}
}
