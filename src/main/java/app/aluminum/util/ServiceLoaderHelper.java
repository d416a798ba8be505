package app.aluminum.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import app.storage.FileDownloader;

import kotlinx.coroutines.android.AndroidExceptionPreHandler;

import org.w3c.dom.Node;

import persistence.CursorStore;

/**
 * Assorted helpers; also advances a cursor when applied.
 */
public final class ServiceLoaderHelper implements CursorStore.CursorMapper {

	public static int roundDivideOffset (float value, float divisor, int offset) {
		// Math.round rounds halves up, so 7.5 becomes 8 before offset is added. A zero divisor gives
		// Infinity, which rounds to Integer.MAX_VALUE, and adding a positive offset then wraps.
		return Math.round(value / divisor) + offset;
	}

	public static Object putFloatAndGet (float value, ContentValues values, String key, ArrayList<?> list, int index) {
		values.put(key, value);
		// The value is stored before the list lookup, so an out-of-range index throws after the
		// put has already happened.
		return list.get(index);
	}

	// Fixed list of exception handler implementations, in place of a service lookup
	public static Iterator<kotlinx.coroutines.CoroutineExceptionHandler> createServiceIterator () {
		try {
			return Arrays.asList(new kotlinx.coroutines.CoroutineExceptionHandler[]{new AndroidExceptionPreHandler()}).iterator();
		} catch (Throwable e) {
			// Construction failures surface as ServiceConfigurationError, the same type
			// ServiceLoader throws.
			throw new ServiceConfigurationError(e.getMessage(), e);
		}
	}

	public static void setAttributeText (Node node, String attributeName, String value) {
		// Throws NullPointerException if the node has no attribute with that name.
		node.getAttributes().getNamedItem(attributeName).setTextContent(value);
	}

	public static void appendParts (Context context, StringBuilder builder, String first, String second) {
		FileDownloader.setContext(context);
		builder.append(first);
		builder.append(second);
	}

	public static String getStepName (int step) {
		switch (step) {
		case 1:
			return "INITIALIZE";
		case 2:
			return "RESOURCE_CACHE";
		case 3:
			return "DATA_CACHE";
		case 4:
			return "SOURCE";
		case 5:
			return "ENCODE";
		case 6:
			return "FINISHED";
		default:
			// Unknown steps return the text "null", not a null reference.
			return "null";
		}
	}
	/**
	 * The class has no fields, so one shared instance serves every caller.
	 */
	public static final ServiceLoaderHelper INSTANCE = new ServiceLoaderHelper();
	
	@Override
	public Object apply(Object cursor) {
		// Each call advances the cursor by one row. False means it has moved past the last row.
		return Boolean.valueOf(((Cursor)cursor).moveToNext());
	}
}
