/*
 * Maps integer codes to display names: bitmap compression types in two naming styles, and list
 * change types. It also holds two unrelated helpers, one for scaled arithmetic and one for setting
 * an image from a resource. Both compression mappers accept codes 1 to 12, and codes outside that
 * range end in a thrown exception.
 */
package app.aluminum.util;

import android.content.Context;
import android.widget.ImageView;
import text.TextBuilder;

/**
 * Helpers with names of bitmap compression types and change types.
 */
public final class BitmapNames {

	public static String getCompressionName (int compression) {
        // Zero is rejected first, and `throw null` raises a NullPointerException.
        if(compression == 0){
            throw null;
        }

		// Shifting by one makes code 1 select case 0; for example, code 8 becomes 7 and returns
		// "PNG".
		switch (compression - 1) {
		case 0:
			return "None";
		case 1:
			return "RLE 8-bit/pixel";
		case 2:
			return "RLE 4-bit/pixel";
		case 3:
			return "Bit Fields";
		case 4:
			return "Huffman 1D";
		case 5:
			return "JPEG";
		case 6:
			return "RLE 24-bit/pixel";
		case 7:
			return "PNG";
		case 8:
			return "RGBA Bit Fields";
		case 9:
			return "CMYK Uncompressed";
		case 10:
			return "CMYK RLE-8";
		case 11:
			return "CMYK RLE-4";
		default:
			throw new IllegalStateException(TextBuilder.startingWith("Unimplemented compression type ")
					.append(getBmpCompressionName(compression)).toString());
		}
	}
	
	/**
	 * Example: n=10, z=4, offset=2, scale=1 gives (10-4)/2+1 = 4. A zero offset gives Infinity, or
	 * NaN when n equals z, rather than an exception.
	 */
	public static float normalizeAndOffset (float n, float z, float offset, float scale) {
		return (n - z) / offset + scale;
	}

	public static void setDrawableFromResource(Context context, int drawableId,ImageView imageView) {
		imageView.setImageDrawable(context.getResources().getDrawable(drawableId));
	}

	public static String getBmpCompressionName (int compression) {
		switch (compression) {
		case 1:
			return "BI_RGB";
		case 2:
			return "BI_RLE8";
		case 3:
			return "BI_RLE4";
		case 4:
			return "BI_BITFIELDS";
		case 5:
			return "BI_HUFFMAN_1D";
		case 6:
			return "BI_JPEG";
		case 7:
			return "BI_RLE24";
		case 8:
			return "BI_PNG";
		case 9:
			return "BI_ALPHABITFIELDS";
		case 10:
			return "BI_CMYK";
		case 11:
			return "BI_CMYKRLE8";
		case 12:
			return "BI_CMYKRLE4";
		}
		// Reached for any code outside 1 to 12, and throws a NullPointerException.
		throw null;
	}

	/**
	 * Unknown codes, including zero, return the literal string "null" instead of throwing.
	 */
	public static String getChangeTypeName (int changeType) {
		switch (changeType) {
		case 1:
			return "NONE";
		case 2:
			return "ADDING";
		case 3:
			return "REMOVING";
		default:
			return "null";
		}
	}
}
