/*
 * Stores beacon records in one SQLite table and lets callers insert, update, list and bulk-disable
 * them. open must run before any other method, because db stays null until getWritableDatabase
 * assigns it, and close releases the helper's connection. Insert and update share one column
 * mapping, so both write the same ten columns and differ only in how _id is used: insert supplies
 * it, update matches on it. A caller can disable every row and then update the ones still listed,
 * which leaves the others stored with enabled 0.
 */
package com.britelin.amaterapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's beacons, kept in SQLite; _id is the beacon's id.
 */
public class DBBeaconsAdapter {
	private static final String DATABASE_NAME = "beacons.db";
	/**
	 * Raising the version would run onUpgrade, which changes nothing, so the table would keep its
	 * old columns.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "beacons";

	private final DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id INTEGER PRIMARY KEY makes the beacon id the rowid, so inserting an id already
			// stored fails; distance is kept as text.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, "
					+ "longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DBBeaconsAdapter(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * Returns this so construction and opening chain, as in new DBBeaconsAdapter(context).open().
	 */
	public DBBeaconsAdapter open() {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public void disableAllBeacons() {
		ContentValues values = new ContentValues();
		// The boolean is kept by SQLite as 0 or 1, which is what readers of the cursor get back.
		values.put("enabled", false);
		// A null where clause updates every row.
		db.update(TABLE, values, null, null);
	}

	public Cursor getAllBeacons() {
		// All columns ordered by _id ascending; the caller owns the cursor and must close it.
		return db.query(TABLE, null, null, null, null, null, "_id");
	}

	public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl,
			String distance, int timeout) {
		ContentValues values = beaconValues(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
		values.put("_id", id);
		// Returns the new rowid, which equals id, or -1 when the insert fails, for example on an
		// id already stored.
		return db.insert(TABLE, null, values);
	}

	public int updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl,
			String distance, int timeout) {
		ContentValues values = beaconValues(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
		// Returns the number of rows changed: 0 when no row has this id, in which case nothing is
		// inserted.
		return db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * _id is left out, so an update never changes a row's id.
	 */
	private static ContentValues beaconValues(boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message,
			String redirectUrl, String distance, int timeout) {
		ContentValues values = new ContentValues();
		values.put("enabled", enabled);
		values.put("uuid", uuid);
		values.put("major", major);
		values.put("minor", minor);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("message", message);
		values.put("redirect_url", redirectUrl);
		values.put("distance", distance);
		values.put("timeout", timeout);
		return values;
	}
}
