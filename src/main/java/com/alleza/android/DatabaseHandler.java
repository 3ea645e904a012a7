/*
 * Caches category records in a single SQLite table so that Editor can list the main categories
 * without a network call. getInstance keeps one helper per application context. addCategory
 * upserts by objectId, and getCategories reads rows back into CategoryModel objects, either the
 * top level or one parent's children. The table is created on first open; on a version change it
 * is dropped and rebuilt, which loses every cached row.
 */
package com.alleza.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/** Keeps the image database's categories on the device, so they are fetched from Parse once. */
public class DatabaseHandler extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "imageDatabase";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_CATEGORIES = "categories";

	/**
	 * Shared by all callers and reassigned only inside the synchronized getInstance.
	 */
	private static DatabaseHandler instance = null;
	/**
	 * The application context, kept so that getInstance can tell whether the helper must be
	 * rebuilt.
	 */
	private final Context context;

	private DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/** Opened with ApplicationSession.mainContext's application, and again when that changes. */
	public static synchronized DatabaseHandler getInstance() {
		// Throws if mainContext has not been set yet. Using the application context keeps the
		// helper from holding on to an Activity.
		Context app = ApplicationSession.mainContext.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new DatabaseHandler(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// objectId is the primary key, which is what lets addCategory replace duplicates; texture
		// is stored as 0 or 1 because SQLite has no boolean type.
		db.execSQL("CREATE TABLE " + TABLE_CATEGORIES + " (objectId TEXT PRIMARY KEY, name TEXT, price TEXT,"
				+ " imagePath TEXT, parseThumbURL TEXT, parent TEXT, description TEXT, productIdentifier TEXT,"
				+ " type TEXT, texture INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No migration: every cached category is discarded, so Editor's next listing finds the
		// table empty and fetches from Parse again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES);
		onCreate(db);
	}

	/** Stores the category, replacing one with the same objectId. */
	public void addCategory(CategoryModel category) {
		ContentValues values = new ContentValues();
		values.put("objectId", category.objectId);
		values.put("name", category.name);
		values.put("price", category.price);
		values.put("imagePath", category.imagePath);
		values.put("parseThumbURL", category.parseThumbURL);
		values.put("parent", category.parent);
		values.put("description", category.description);
		values.put("productIdentifier", category.productIdentifier);
		values.put("type", category.type);
		values.put("texture", category.texture ? 1 : 0);
		// CONFLICT_REPLACE deletes the old row and inserts this one, so saving the same objectId
		// twice leaves one row with the latest values.
		getWritableDatabase().insertWithOnConflict(TABLE_CATEGORIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The main categories (no parent) when isMainCategory, else the sub-categories of parentId. */
	public ArrayList<CategoryModel> getCategories(String parentId, boolean isMainCategory) {
		Cursor cursor;
		if (isMainCategory) {
			// SQL needs IS NULL here because parent = NULL matches no row; a null parent is how a
			// main category is stored.
			cursor = getReadableDatabase().query(TABLE_CATEGORIES, null, "parent IS NULL", null, null, null, null);
		} else {
			// parentId is bound as an argument rather than pasted into the SQL text.
			cursor = getReadableDatabase().query(TABLE_CATEGORIES, null, "parent = ?", new String[] { parentId }, null,
					null, null);
		}
		ArrayList<CategoryModel> categories = new ArrayList<CategoryModel>();
		while (cursor.moveToNext()) {
			CategoryModel category = new CategoryModel();
			// Columns are looked up by name, so the read does not depend on column order, and
			// getColumnIndexOrThrow fails loudly if a column is missing.
			category.objectId = cursor.getString(cursor.getColumnIndexOrThrow("objectId"));
			category.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			category.price = cursor.getString(cursor.getColumnIndexOrThrow("price"));
			category.imagePath = cursor.getString(cursor.getColumnIndexOrThrow("imagePath"));
			category.parseThumbURL = cursor.getString(cursor.getColumnIndexOrThrow("parseThumbURL"));
			category.parent = cursor.getString(cursor.getColumnIndexOrThrow("parent"));
			category.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
			category.productIdentifier = cursor.getString(cursor.getColumnIndexOrThrow("productIdentifier"));
			category.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
			// Turns the stored 1 or 0 back into the boolean.
			category.texture = cursor.getInt(cursor.getColumnIndexOrThrow("texture")) != 0;
			categories.add(category);
		}
		// An empty result still yields an empty list, never null.
		cursor.close();
		return categories;
	}
}
