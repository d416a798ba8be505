/*
 * Opens the PUBLOGPHOTO_LIBRARYLIKE database at version 1 without creating any table. When the
 * version is raised, onUpgrade drops LIBRARY_LIKE and leaves creating it again to code that uses
 * the opened database.
 */
package photo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LibraryLikeDbHelper extends SQLiteOpenHelper {
	
	public LibraryLikeDbHelper(Context context) {
		super(context, "PUBLOGPHOTO_LIBRARYLIKE", null, 1);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("PhotoFrameDbAdapter",
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + "LIBRARY_LIKE");
	}

}
