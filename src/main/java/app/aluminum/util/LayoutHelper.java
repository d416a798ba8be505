/*
 * Pairs an upload task with a database session so the session can be closed once the task is
 * cancelled. It also bundles static helpers for layout offsets, image layout params and string
 * building.
 */
package app.aluminum.util;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.belrarel.TransferRequest;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.upload.UploadDialog;

import photo.db.UploadSession;


/**
 * Layout and string helpers.
 */
public final class LayoutHelper implements TransferRequest {
	public final UploadDialog.UploadTask uploadTask;
	public final UploadSession session;

	public LayoutHelper(UploadDialog.UploadTask uploadTask, UploadSession session) {
		this.uploadTask = uploadTask;
		this.session = session;
	}

	@Override
	public void closeIfCancelled() {
		// While the task is not cancelled the session stays open, and each call checks again.
		if (uploadTask.isCancelled()) {
			session.close();
		}
	}
	
	public static int computeOffset (Context aluminumEditActivity, int offsetX, int imagemin, int translatex) {
		// Division binds before subtraction, e.g. translatex=100, imagemin=600 and a screen height
		// of 300 give 100 - 2 = 98. The integer division truncates, and a zero height throws
		// ArithmeticException.
		int b=translatex - imagemin / ImageUtils.getScreenHeight(aluminumEditActivity, offsetX);
		return b;
	}
	
	public static String appendQuotient (double n, double z, StringBuilder sb) {
		// Double division, so a zero z appends Infinity or NaN rather than throwing.
		sb.append(n/z);
		return sb.toString();
	}
	
	public static String buildLabel (Context aluminumEditActivity, StringBuilder sb, String label, String cart, String width) {
		// Sets FileDownloader's context as a side effect; the returned string does not depend on
		// it.
		FileDownloader.setContext(aluminumEditActivity);
		return sb.append(label)
				.append(cart).
				append(width).toString();
	}
	
	public static void applyLayoutParams (ImageView imageView, RelativeLayout.LayoutParams layoutParams, int tag) {
		imageView.setLayoutParams(layoutParams);
		// The tag is the int's string form, so 3 is stored as "3".
		imageView.setTag(String.valueOf(tag));
	}
	
}
