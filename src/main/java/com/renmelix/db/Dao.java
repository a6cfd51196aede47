package com.renmelix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Wraps the single-column coin table in words.db. Call open before any other method, because db is
 * only assigned there.
 */
public class Dao {

	public static final String GAME_COINS_TABLE = "cointabel";
	private DataBaseHelper dbHelper;
	private SQLiteDatabase db;
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "words.db";

	public Dao(Context context) {
		dbHelper = new DataBaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	/**
	 * Opens the database for writing.
	 */
	public void open() {
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * Closes the database.
	 */
	public void close() {
		db.close();
		dbHelper.close();
	}

	/**
	 * Inserts the user's coins count into the database.
	 */
	public void insertCoinscount(int _coins) {
		ContentValues values = new ContentValues();
		values.put("_coins", _coins);
		// Each call adds another row. getCoinsCount reads only the first row the query returns.
		db.insert(GAME_COINS_TABLE, null, values);
	}

	/**
	 * Updates the user's coins count in the database.
	 */
	public long updateCoinscount(int _coins) {
		ContentValues values = new ContentValues();
		values.put("_coins", _coins);
		// With no where clause, every row gets the new count. The result is the number of rows
		// changed, which is 0 on an empty table.
		long updatedRows = db.update(GAME_COINS_TABLE, values, null, null);
		Log.e("isUpdate", "" + updatedRows);
		return updatedRows;
	}

	/**
	 * Returns the number of rows in the coin table.
	 */
	public int getCoinRowCount() {
		int rowCount = 0;
		Cursor cursor = db.rawQuery("SELECT _coins FROM "
				+ GAME_COINS_TABLE, null);

		if ((rowCount = cursor.getCount()) == 0) {
			cursor.close();
		} else {
			cursor.close();
		}
		return rowCount;
	}

	/**
	 * Returns the stored coins count, or 0 if none is stored.
	 */
	public int getCoinsCount() {
		int i = 0;
		String coins = null;
		Cursor cursor = db.rawQuery("SELECT _coins FROM "
				+ GAME_COINS_TABLE, null);
		if ((i = cursor.getCount()) == 0) {
			cursor.close();
		} else {
			cursor.moveToFirst();
			coins = cursor.getString(0);
			cursor.close();
			i = Integer.parseInt(coins);
		}
		return i;
	}

	/**
	 * Helper which creates the coin table.
	 */
	private static class DataBaseHelper extends SQLiteOpenHelper {

		public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);

		}

		/**
		 * Runs only when words.db does not exist yet.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			StringBuffer sb = new StringBuffer();

			// create coin table

			sb.append("CREATE TABLE " + GAME_COINS_TABLE + "(");
			sb.append(" _coins INTEGER(50)");
			sb.append(")");
			db.execSQL(sb.toString());

			Log.e("database Quesry", "" + sb.toString());
		}

		/**
		 * Raising DATABASE_VERSION calls this, and it leaves the table unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}

}
