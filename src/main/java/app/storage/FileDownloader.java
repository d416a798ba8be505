package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import androidx.exifinterface.media.ExifInterface;

import app.net.RequestParam;
import app.net.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads files and text over HTTP, reads and writes the app's preferences ("fenralix_photo"),
 * decodes, scales and saves bitmaps, and reads a photo's EXIF rotation.
 */
public class FileDownloader {

    public static final String PREFS = "fenralix_photo";

    /** Set before each download; the callers refresh it through setContext. */
    public static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    // ---- download ----

    /** Copies url to the file at path, creating its folder. Failures are printed, not thrown, and give false. */
    public static boolean download(String url, String path) {
        InputStream in = null;
        try {
            in = openStream(url);
            if (in == null) return false;
            File file = new File(path);
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            boolean done = false;
            try {
                copy(in, out);
                done = true;
            } finally {
                out.close();
                if (!done) file.delete();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    /** The file name is appended to dir (a folder path or a builder holding one). */
    public static boolean download(CharSequence dir, String fileName, String url) {
        return download(url, dir.toString() + fileName);
    }

    /** Downloads url to the file dir + name, appended to builder. */
    public static boolean downloadInto(StringBuilder builder, String dir, String name, String url) {
        return FileDownloader.download(url, builder.append(dir).append(name).toString());
    }

    /** Opens url for reading; null when the server answers with an error or cannot be reached. */
    public static InputStream openStream(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() >= 400) {
                conn.disconnect();
                return null;
            }
            return conn.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The body of a GET of url as UTF-8 text; null when it cannot be fetched. */
    public static String fetchString(Context ctx, String url) {
        setContext(ctx);
        InputStream in = openStream(url);
        if (in == null) return null;
        try {
            return new String(readBytes(in), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /** As fetchString, but a GET that fails throws IOException (the order and coupon requests report it). */
    public static String fetchStringChecked(Context ctx, String url) throws IOException {
        String body = fetchString(ctx, url);
        if (body == null) throw new IOException("cannot fetch " + url);
        return body;
    }

    /** GET serverUrl + path as text (null when it fails); its callers (AiroMakeIxritraActivity) treat a read error as an IOException. */
    public static String fetchJson(String serverUrl, String path) throws IOException {
        return fetchString(context, serverUrl + path);
    }

    /** POSTs params form-encoded (UTF-8) to url and returns the answer as text. */
    public static String postRequest(Context ctx, String url, List<? extends RequestParam> params) throws IOException {
        setContext(ctx);
        StringBuilder body = new StringBuilder();
        for (RequestParam p : params) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = conn.getOutputStream();
        try {
            out.write(body.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        try {
            return in == null ? "" : new String(readBytes(in), "UTF-8");
        } finally {
            closeQuietly(in);
            conn.disconnect();
        }
    }

    public static WebClient createHttpClient() {
        return new WebClient();
    }

    // ---- text ----

    /** bytes read in charset (the servers answer in "euc-kr"). */
    public static String decode(byte[] bytes, String charset) {
        try {
            return new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    /** The whole stream read in charset (a reply body's getContent()). */
    public static String decode(InputStream in, String charset) throws IOException {
        return decode(readBytes(in), charset);
    }

    public static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return new String(readBytes(in), "UTF-8");
        } finally {
            in.close();
        }
    }

    public static String readText(String path) throws IOException {
        return readText(new File(path));
    }

    public static void writeText(File file, String text) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** The part of a url or path after its last '/', without any query. */
    public static String getFileName(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int q = name.indexOf('?');
        return q < 0 ? name : name.substring(0, q);
    }

    /** A zero-length file counts as missing, so a download cut off earlier is fetched again. */
    public static boolean fileExists(String path) {
        File f = new File(path);
        return f.exists() && f.length() > 0;
    }

    // ---- preferences ----

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void savePreference(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).commit();
    }

    public static String getPreference(Context ctx, String key) {
        return prefs(ctx).getString(key, "");
    }

    public static int getIntPref(Context ctx, String key) {
        return prefs(ctx).getInt(key, 0);
    }

    public static void putInt(Context ctx, String key, int value) {
        prefs(ctx).edit().putInt(key, value).commit();
    }

    public static boolean getBooleanPref(Context ctx, String key) {
        return prefs(ctx).getBoolean(key, false);
    }

    public static boolean isLoggedIn(Context ctx) {
        return getBooleanPref(ctx, "loginstatus");
    }

    public static void setLoggedIn(Context ctx, boolean loggedIn) {
        prefs(ctx).edit().putBoolean("loginstatus", loggedIn).commit();
    }

    // ---- device ----

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int dpToPx(Context ctx, float dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static int getStatusBarHeight(Context ctx) {
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? ctx.getResources().getDimensionPixelSize(id) : 0;
    }

    // ---- sizes ----

    private static final Pattern SIZE = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*[xX×]\\s*(\\d+(?:\\.\\d+)?)");

    /** Width of a "WxH" size (inches) at dpi pixels per inch; dpi itself when no size can be read. */
    public static int getMinWidth(String size, int dpi) {
        Matcher m = size == null ? null : SIZE.matcher(size);
        return m != null && m.find() ? Math.round(Float.parseFloat(m.group(1)) * dpi) : dpi;
    }

    public static int getMinHeight(String size, int dpi) {
        Matcher m = size == null ? null : SIZE.matcher(size);
        return m != null && m.find() ? Math.round(Float.parseFloat(m.group(2)) * dpi) : dpi;
    }

    public static int roundSize(int size) {
        return size;
    }

    /** Baseline y for a label in the bottom quarter: height less bitmap's height / divisor, plus offset. */
    public static float textBaseline(Bitmap bitmap, int divisor, int height, int offset) {
        return height - bitmap.getHeight() / (float) divisor + offset;
    }

    // ---- bitmaps ----

    /** EXIF rotation of the photo at path in degrees (0, 90, 180 or 270). */
    public static int getRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /** Rotation in degrees the media store records for the image with imageId; 0 when unknown. */
    public static int getRotationFor(long imageId) {
        android.database.Cursor c = context.getContentResolver().query(
                android.content.ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId),
                new String[]{android.provider.MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        if (c == null) return 0;
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Decodes path so that its longer side is at most maxSize (subsampled, then scaled). */
    public static Bitmap decodeBitmap(String path, int maxSize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= maxSize) sample *= 2;
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        return bitmap == null ? null : scaleBitmap(bitmap, maxSize);
    }

    public static Bitmap decodeBitmap(String path) {
        return decodeBitmap(path, 256);
    }

    /** As decodeBitmap, then turned by rotation degrees. */
    public static Bitmap decodeSampledBitmap(String path, int maxSize, int rotation) {
        Bitmap bitmap = decodeBitmap(path, maxSize);
        if (bitmap == null || rotation % 360 == 0) return bitmap;
        Matrix m = new Matrix();
        m.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /** The same for a rotation kept as a float (ImageItem.rotation: 0, 90, 180 or 270). */
    public static Bitmap decodeSampledBitmap(String path, int maxSize, float rotation) {
        return decodeSampledBitmap(path, maxSize, (int) rotation);
    }

    /** As decodeSampledBitmap, then scaled by scale and cut to width x height from the centre. */
    public static Bitmap loadCroppedBitmap(String path, int maxSize, int rotation, int width, int height) {
        Bitmap bitmap = decodeSampledBitmap(path, maxSize, rotation);
        if (bitmap == null) return null;
        float scale = Math.max(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.translate((width - bitmap.getWidth() * scale) / 2, (height - bitmap.getHeight() * scale) / 2);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    public static Bitmap loadScaledThumbnail(String path, int maxSize, int rotation, int sample, float scale) {
        Bitmap bitmap = decodeSampledBitmap(path, maxSize / Math.max(sample, 1), rotation);
        if (bitmap == null || scale == 1f) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** Shrinks bitmap so that its longer side is at most maxSize; a smaller bitmap is returned as is. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxSize) return bitmap;
        float scale = maxSize / (float) longer;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** The picture in its own colours, framed by a border of borderWidth pixels in color. */
    public static Bitmap tintBitmap(Bitmap bitmap, int borderWidth, int color) {
        if (bitmap == null) return null;
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth() + 2 * borderWidth, bitmap.getHeight() + 2 * borderWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(color);
        canvas.drawBitmap(bitmap, borderWidth, borderWidth, null);
        return out;
    }

    public static void saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        try {
            File file = new File(path);
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(format, format == Bitmap.CompressFormat.PNG ? 100 : 95, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ---- streams ----

    static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    static void closeQuietly(InputStream in) {
        if (in == null) return;
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }

    // ---- the upload server's basket checks ----

    /** The upload server's check of a basket's uploaded files (mode app_upload_file_check). */
    public static final String FILE_CHECK_URL = "https://app100.printorder.example//api/upload.class.asp?mode=app_upload_file_check";

    /** The file check request of this user's uploads from this device (deviceId: DeviceUtils' query; isFileValid adds the basket). */
    public static String getFilePath(Context ctx, String userId, String deviceId) throws UnsupportedEncodingException {
        return FILE_CHECK_URL + "&user_id=" + URLEncoder.encode(userId == null ? "" : userId, "UTF-8")
                + (deviceId == null ? "" : deviceId);
    }

    /**
     * Whether the server still holds the uploaded files of basketNo: the check at checkUrl
     * (getFilePath) answers JSON whose "result" is "success" when it does. A server that cannot be
     * reached throws IOException; an answer that is no JSON throws JSONException.
     */
    public static boolean isFileValid(Context ctx, String basketNo, String checkUrl) throws IOException, org.json.JSONException {
        String answer = fetchStringChecked(ctx, checkUrl + "&basket_no=" + URLEncoder.encode(basketNo == null ? "" : basketNo, "UTF-8"));
        return new org.json.JSONObject(answer).optString("result").equals("success");
    }
}
