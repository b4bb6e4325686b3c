/*
 * Stand-in for V3ME's datahandler content provider (V3ME is another app, not rebuilt here): keeps the rows
 * written to content://com.telsarix.v3mobileclient/datahandler/<table> and answers V3Ctl's queries.
 */
package com.telsarix.v3mobileenterprise;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.telsarix.v3mobileclient.interfaces.V3Ctl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataHandler extends ContentProvider {
	public static final String AUTHORITY = "com.telsarix.v3mobileclient";
	public static final String URI_AVLOG_MANUAL = "content://" + AUTHORITY + "/datahandler/av_manual_log";
	/** V3ME's version */
	public static final String VERSION = "3.0.5";
	/** tables that take no write before a profile */
	private static final List<String> NEED_PROFILE = Arrays.asList("mdm_policy", "mdm_auth", "mdm_wifionly_id");

	/** rows kept, by table */
	public final Map<String, List<ContentValues>> tables = new HashMap<>();

	/**
	 * nothing to open
	 * @return true
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * keep a row in its table
	 * @throws IllegalArgumentException errno=201 without a key, errno=202 before any profile
	 */
	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		String table = uri.getLastPathSegment();
		String authKey = values.getAsString("authentication");
		if (null == authKey || authKey.isEmpty()) {
			throw new IllegalArgumentException("errno=" + V3Ctl.ERRNO_AUTH_INVALID_KEY);
		}
		if (NEED_PROFILE.contains(table) && !tables.containsKey("mdm_profile")) {
			throw new IllegalArgumentException("errno=" + V3Ctl.ERRNO_AUTH_NO_PROFILE);
		}
		List<ContentValues> rows = tables.computeIfAbsent(table, name -> new ArrayList<>());
		rows.add(values);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	/**
	 * av_version: one row with the version; a log table: one row listing its rows (those of reqcode if given)
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String table = uri.getLastPathSegment();
		MatrixCursor cursor = new MatrixCursor(new String[] {"aggregation"});
		if ("av_version".equals(table)) {
			cursor.addRow(new Object[] {VERSION});
			return cursor;
		}
		String requestCode = uri.getQueryParameter("reqcode");
		List<String> logs = new ArrayList<>();
		for (ContentValues row : tables.getOrDefault(table, new ArrayList<>())) {
			if (null == requestCode || requestCode.equals(row.getAsString("reqcode"))) {
				logs.add(row.getAsString("aggregation"));
			}
		}
		cursor.addRow(new Object[] {String.join(",", logs)});
		return cursor;
	}

	/**
	 * no MIME types
	 * @return null
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * rows are not updated
	 * @return 0
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * rows are not deleted
	 * @return 0
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
