/*
 * Two unrelated static helpers: a scaled sum of three values, and adding a file as a typed part of
 * an upload request body.
 */
package app.aluminum.util;

import java.io.File;

import app.upload.UploadDialog;
import app.net.FilePart;

/**
 * Static helper class
 */
public final class FileRegistry {
	
	public static float sumScaled (float a, float b, float c, float scale) {
		return (a + b + c) * scale;
	}

	public static void addFileEntry (File file, UploadDialog.UploadTask.UploadRequestBody body, String mimeType) {
		body.addPart(mimeType, new FilePart(file));
	}
}
