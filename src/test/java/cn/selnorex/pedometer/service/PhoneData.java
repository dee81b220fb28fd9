/*
 * One instance serves four authorities from a single SQLite database, with a table named after
 * each authority and a contacts table for com.android.contacts. query and insert pick the table
 * from the URI's authority. delete and update change nothing and return 0.
 */
package cn.selnorex.pedometer.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The phone's own SMS, MMS, call log and contacts providers, for tests: rows in an in-memory
 * database, queried with the app's own selection; an insert notifies observers as Android does.
 */
public class PhoneData extends ContentProvider {
	/**
	 * create(null) gives an in-memory database, so each register call starts with empty tables.
	 */
	private final SQLiteDatabase db = SQLiteDatabase.create(null);

	public static PhoneData register() {
		PhoneData data = new PhoneData();
		// The same instance is registered for every authority, so each test reads back exactly
		// what it inserted.
		for (String authority : new String[] { "sms", "mms", "call_log", "com.android.contacts" })
			ShadowContentResolver.registerProviderInternal(authority, data);
		return data;
	}

	private PhoneData() {
		db.execSQL("create table sms (_id integer primary key, address text, person text, body text, date integer, type integer, read integer)");
		db.execSQL("create table mms (_id integer primary key, read integer)");
		db.execSQL("create table call_log (_id integer primary key, number text, type integer, new integer, date integer)");
		db.execSQL("create table contacts (_id integer primary key, number text, display_name text)");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		if (uri.getAuthority().equals("com.android.contacts"))
			return db.query("contacts", projection, "number = ?", new String[] { uri.getLastPathSegment() }, null, null, null);
		return db.query(uri.getAuthority(), projection, selection, args, null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(uri.getAuthority().equals("com.android.contacts") ? "contacts" : uri.getAuthority(), null, values);
		// Notifies after the row is written, so an observer of this URI that queries in response
		// already sees the new row.
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(uri, null);
		// Returns the given URI with the new row id appended.
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
