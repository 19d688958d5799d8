package com.brirobex.SoloAir;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The chord library "GuitarData": one row per chord with its group, name, signature and 1-based
 * position within the group. Every query returns the columns _id, group, Title, Signature,
 * Position in that order; the row and chord queries are already on their first row.
 */
public class ChordDatabase {
	public static final ChordDatabase instance = new ChordDatabase();

	/**
	 * The column order is fixed; callers read by index, so column 1 is the group.
	 */
	private static final String SELECT = "SELECT _id, ChordGroup, Title, Signature, Position FROM Chords WHERE ";
	private SQLiteDatabase db;
	private Context context;

	public synchronized boolean isOpen() {
		return db != null && db.isOpen();
	}

	/** Opens the database, creating and filling it from assets/chords.csv the first time. */
	public synchronized void open(Context context) {
		this.context = context;
		File file = new File(AndroidVersion.getGuitarDataDir() + "GuitarData");
		// The database folder may not exist before the first database is made.
		file.getParentFile().mkdirs();
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Version 0 means a new, empty file. Version 1 is set only inside the transaction, so a
		// failed fill rolls back and is retried at the next open.
		if (db.getVersion() > 0) return;
		db.beginTransaction();
		try {
			db.execSQL("CREATE TABLE Chords (_id INTEGER PRIMARY KEY AUTOINCREMENT, ChordGroup TEXT, Title TEXT, Signature TEXT, Position INTEGER)");
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("chords.csv"), "UTF-8"));
			for (String line; (line = reader.readLine()) != null;) {
				String[] parts = line.split(",");
				// Only lines with exactly three comma fields are kept, so a name holding a comma
				// cannot come from the CSV.
				if (parts.length == 3) saveChord(parts[0], parts[1], parts[2]);
			}
			reader.close();
			db.setVersion(1);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized void close() {
		if (db != null) db.close();
	}

	private Cursor first(Cursor cursor) {
		cursor.moveToFirst();
		return cursor;
	}

	public synchronized Cursor queryRow(long rowId) {
		// Like queryChord, the cursor is moved to its first row; check getCount before reading,
		// since a missing row gives an empty cursor.
		return first(db.rawQuery(SELECT + "_id = ?", new String[] { "" + rowId }));
	}

	public synchronized Cursor queryGroup(String group) {
		// Not moved to the first row, unlike the other queries; the caller steps through it.
		return db.rawQuery(SELECT + "ChordGroup = ? ORDER BY Position", new String[] { group });
	}

	public synchronized Cursor queryChord(String group, String name, String signature) {
		return first(db.rawQuery(SELECT + "ChordGroup = ? AND Title = ? AND Signature = ?", new String[] { group, name, signature }));
	}

	public synchronized Cursor queryChord(String group, String name) {
		return first(db.rawQuery(SELECT + "ChordGroup = ? AND Title = ?", new String[] { group, name }));
	}

	/** Adds a chord at the end of its group; the editor writes while the book (which closed it) is stopped. */
	public synchronized void saveChord(String group, String name, String signature) {
		// Reopens with the context of the last open, so open must have run once.
		if (!isOpen()) open(context);
		db.execSQL("INSERT INTO Chords (ChordGroup, Title, Signature, Position) "
				+ "SELECT ?, ?, ?, COUNT(*) + 1 FROM Chords WHERE ChordGroup = ?", new Object[] { group, name, signature, group });
	}

	/** Changes a chord; moved to another group it goes to that group's end. */
	public synchronized void updateChord(long rowId, String group, String name, String signature) {
		if (!isOpen()) open(context);
		Cursor row = queryRow(rowId);
		// An unknown row id counts as not moved, and the later update then changes nothing.
		boolean moved = row.getCount() > 0 && !row.getString(1).equals(group);
		row.close();
		if (moved) {
			// The gap is closed first, while the row still has its old group and position.
			closeGap(rowId);
			db.execSQL("UPDATE Chords SET ChordGroup = ?, Position = (SELECT COUNT(*) + 1 FROM Chords WHERE ChordGroup = ?) WHERE _id = ?",
					new Object[] { group, group, rowId });
		}
		db.execSQL("UPDATE Chords SET Title = ?, Signature = ? WHERE _id = ?", new Object[] { name, signature, rowId });
	}

	public synchronized void deleteRow(long rowId) {
		// The gap is closed before the delete because its subqueries read this row.
		closeGap(rowId);
		db.execSQL("DELETE FROM Chords WHERE _id = ?", new Object[] { rowId });
	}

	/** Moves the rows after this one in its group up by one, keeping positions 1..n. */
	private void closeGap(long rowId) {
		// Example: positions 1..5, removing 3 turns 4 and 5 into 3 and 4.
		db.execSQL("UPDATE Chords SET Position = Position - 1 WHERE ChordGroup = (SELECT ChordGroup FROM Chords WHERE _id = ?) "
				+ "AND Position > (SELECT Position FROM Chords WHERE _id = ?)", new Object[] { rowId, rowId });
	}
}
