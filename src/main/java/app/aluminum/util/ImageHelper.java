/*
 * Static helpers that read a float XML attribute, decode a bitmap from a path built in a caller's
 * builder, join or append strings, and name colour-format and auth-state codes.
 */
package app.aluminum.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Helpers for XML attributes, bitmap files and state names.
 */
public final class ImageHelper {
	
	public static float getFloatAttribute (Node node, String attributeName) {
		// A missing attribute makes getNamedItem return null, so this throws a
		// NullPointerException; non-numeric text throws NumberFormatException.
		return Float.parseFloat(node.getAttributes().getNamedItem(attributeName).getTextContent());
	}
	
	public static Bitmap decodeFileFromParts (StringBuilder sb, String pathPrefix, String extension) {
		// Appends to the caller's builder, so any text it already holds becomes the start of the
		// decoded path, and the builder stays modified afterwards.
		sb.append(pathPrefix);
		sb.append(extension);
		return BitmapFactory.decodeFile(sb.toString());
	}
	
	public static String joinStrings (String a, String b, String c) {
		return a + b + c;
	}
	
	public static void appendListSize (ArrayList<?> list, StringBuilder sb, String label) {
		sb.append(list.size());
		sb.append(label);
	}
	
    public static String getColorFormatName (int colorFormat) {
		switch (colorFormat) {
		case 1:
			return "RGB";
		}
		// Only code 1 has a name; any other code throws a NullPointerException.
		throw null;
	}

	public static String getAuthStateName (int state) {
		switch (state) {
		case 1:
			return "UNCHALLENGED";
		case 2:
			return "CHALLENGED";
		case 3:
			return "HANDSHAKE";
		case 4:
			return "FAILURE";
		case 5:
			return "SUCCESS";
		default:
			return "null";
		}
	}
}
