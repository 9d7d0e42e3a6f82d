package com.evriza.capptain.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * One SQLite table of rows made of an autoincremented {@code id} and the columns of the default
 * values. Failed operations are reported to the {@link ErrorListener}, not thrown.
 */
public final class CapptainStorage {

	/**
	 * Told of every SQLite operation that failed.
	 */
	public interface ErrorListener {
		void onError(String operation, SQLException e);
	}

	private final String table;
	private final ContentValues defaultValues;
	private final ErrorListener errorListener;
	private final SQLiteOpenHelper helper;

	public CapptainStorage(Context context, String name, int version, final String table,
			final ContentValues defaultValues, ErrorListener errorListener) {
		this.table = table;
		this.defaultValues = defaultValues;
		this.errorListener = errorListener;
		helper = new SQLiteOpenHelper(context, name, null, version) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table)
						.append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
				for (String column : defaultValues.keySet()) {
					Object value = defaultValues.get(column);
					sql.append(", ").append(column).append(value instanceof String ? " TEXT" : " INTEGER");
				}
				db.execSQL(sql.append(")").toString());
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				db.execSQL("DROP TABLE IF EXISTS " + table);
				onCreate(db);
			}
		};
	}

	/**
	 * Inserts a row, the default values filling the columns not given.
	 * 
	 * @return the row id, null on error.
	 */
	public Long put(ContentValues values) {
		ContentValues row = new ContentValues(defaultValues);
		row.putAll(values);
		try {
			long id = helper.getWritableDatabase().insertOrThrow(table, null, row);
			return id;
		} catch (SQLException e) {
			errorListener.onError("put", e);
			return null;
		}
	}

	public void delete(long id) {
		try {
			helper.getWritableDatabase().delete(table, "id = ?", new String[] { String.valueOf(id) });
		} catch (SQLException e) {
			errorListener.onError("delete", e);
		}
	}

	public void clear() {
		try {
			helper.getWritableDatabase().delete(table, null, null);
		} catch (SQLException e) {
			errorListener.onError("clear", e);
		}
	}

	/**
	 * An unreadable table counts as empty.
	 */
	public boolean isEmpty() {
		try {
			return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), table) == 0;
		} catch (SQLException e) {
			errorListener.onError("isEmpty", e);
			return true;
		}
	}

	public void close() {
		helper.close();
	}

	/**
	 * Returns the rows in id order. The scanner must be closed after use.
	 */
	public Scanner getScanner() {
		return new Scanner();
	}

	/**
	 * Rows of the table, each with its {@code id}. A failed read ends the iteration.
	 */
	public final class Scanner implements Iterable<ContentValues> {

		private Cursor cursor;

		Scanner() {
			try {
				cursor = helper.getReadableDatabase().query(table, null, null, null, null, null, "id");
			} catch (SQLException e) {
				errorListener.onError("scan", e);
			}
		}

		public Iterator<ContentValues> iterator() {
			return new Iterator<ContentValues>() {

				private ContentValues next;

				public boolean hasNext() {
					if (next == null && cursor != null) {
						try {
							if (cursor.moveToNext()) {
								next = new ContentValues();
								DatabaseUtils.cursorRowToContentValues(cursor, next);
							}
						} catch (SQLException e) {
							errorListener.onError("scan", e);
						}
					}
					return next != null;
				}

				public ContentValues next() {
					if (!hasNext())
						throw new NoSuchElementException();
					ContentValues values = next;
					next = null;
					return values;
				}

				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}

		public void close() {
			if (cursor != null)
				cursor.close();
		}
	}
}
