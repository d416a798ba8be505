package app.aluminum.util;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Database, string, parcel and XML helpers.
 */
public final class MiscHelper {

	public static ContentValues deleteRows (SQLiteDatabase db, String table, String whereClause, String[] whereArgs) {
		// The count of deleted rows is discarded. Callers get a new empty ContentValues whether or
		// not any rows matched.
		db.delete(table, whereClause, whereArgs);
		return new ContentValues();
	}

	public static String joinWithIndex (String prefix, int index, String suffix) {
		return prefix + index + suffix;
	}

	public static String concatUri (String scheme, Uri uri) {
		// The Uri is appended via its string form, so a null uri gives the text "null".
		return scheme + uri;
	}

	/**
	 * Reads a binder from a Parcel as its remote interface and recycles the Parcel
	 * 
	 * @param in Parcel to consume
	 * @return the remote interface
	 */
	public static x8.a_2 readBinderInterface (Parcel in) {
		x8.a_2 c = x8.a_2.a_3.y0(in.readStrongBinder());
		// The binder is read before recycling. The Parcel must not be touched after this method
		// returns.
		in.recycle();
		return c;
	}

	public static void setAttrTextAndReplace (Attr attr, String text, Node p, Attr newAttr) {
		attr.setTextContent(text);
		// setNamedItem replaces any attribute on p that has the same name as newAttr.
		p.getAttributes().setNamedItem(newAttr);
	}

	public static String getRequestName (int request) {
		switch (request) {
		case 1:
			return "INITIALIZE";
		case 2:
			return "SWITCH_TO_SOURCE_SERVICE";
		case 3:
			return "DECODE_DATA";
		default:
			// Unknown requests return the text "null", not a null reference.
			return "null";
		}
	}
}
