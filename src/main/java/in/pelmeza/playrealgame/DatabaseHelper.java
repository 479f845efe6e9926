/*
 * Keeps Note rows in a local SQLite database through SQLiteOpenHelper, which runs Note's create
 * statement on first open and, on a version change, drops and recreates the table. Table, column
 * names and SQL all come from Note, so a schema change there needs DATABASE_VERSION raised here.
 * insertNote and getNote meet on the id column: a second insert with the same id overwrites the
 * first, and getNote reads that single row back.
 */
package in.pelmeza.playrealgame;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the logged-in account in the notes table (see {@link Note}).
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "notes_db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Note.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every stored row is lost on upgrade, because the table is dropped before it is
        // recreated.
        db.execSQL(Note.DROP_TABLE);
        onCreate(db);
    }

    /**
     * Writes the note under its own id, replacing the row that has that id already.
     */
    public long insertNote(Note note) {
        ContentValues values = new ContentValues();
        values.put(Note.COLUMN_ID, note.getId());
        values.put(Note.COLUMN_AID, note.getAid());
        values.put(Note.COLUMN_UID, note.getUid());
        // Returns the new row's id, or -1 when the insert fails.
        return getWritableDatabase().insertWithOnConflict(Note.TABLE_NAME, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The note with this id, or null when there is none.
     */
    public Note getNote(long id) {
        // Binding the id as a selection argument keeps it out of the SQL text; try-with-resources
        // closes the cursor on every path, including the early null return.
        try (Cursor cursor = getReadableDatabase().query(Note.TABLE_NAME, null,
                Note.COLUMN_ID + "=?", new String[]{String.valueOf(id)}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The Note constructor takes id, uid, aid, so uid is read before aid, the reverse of
            // the order they are written in.
            return new Note(cursor.getInt(cursor.getColumnIndexOrThrow(Note.COLUMN_ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(Note.COLUMN_UID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(Note.COLUMN_AID)));
        }
    }

    public int getNotesCount() {
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), Note.TABLE_NAME);
    }
}
