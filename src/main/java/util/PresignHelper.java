package util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import app.belrarel.PresignedInfo;
import app.belrarel.PresignedUrl;
import app.belrarel.TransferResult;
import app.net.PutResponse;

/**
 * Upload of files through presigned storage addresses: the shop's storage service hands out an
 * address for a folder and file name, and the file is then PUT to that address.
 */
public final class PresignHelper {

    public static String presignUrl = "https://app100.upload.example//api/Storage/UploadCartPresignedURL";

    /**
     * Asks the storage for the upload address of file in folder. The reply is JSON with the
     * stored "key" and the presigned "url"; a reply without a url leaves presignedUrl null.
     */
    public static PresignedInfo presign(String folder, String file) throws IOException {
        String query = "?folder=" + URLEncoder.encode(folder, "UTF-8") + "&file=" + URLEncoder.encode(file, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(presignUrl + query).openConnection();
        PresignedInfo info = new PresignedInfo();
        info.fileKey = folder + "/" + file;
        try {
            connection.setRequestMethod("GET");
            String text = new String(read(connection), "UTF-8");
            JSONObject json = new JSONObject(text);
            info.fileKey = json.optString("key", info.fileKey);
            String url = json.optString("url", "");
            if (!url.isEmpty()) {
                TransferResult result = new TransferResult();
                result.request = new TransferResult.Request();
                result.request.source = new TransferResult.Source();
                result.request.source.name = url;
                info.presignedUrl = new PresignedUrl();
                info.presignedUrl.result = result;
            }
        } catch (JSONException e) {
            // not JSON: no address was issued
        } finally {
            connection.disconnect();
        }
        return info;
    }

    /** PUTs the file's bytes to the presigned address and returns the storage's reply. */
    public static PutResponse createPutRequest(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.length());
            try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            byte[] content = read(connection);
            return new PutResponse(connection.getResponseCode(), content, connection.getContentType());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The reply's text; "" when there is no reply, which callers count as a failed PUT. A
     * successful PUT answered with an empty body (as object storages do) gives its status code.
     */
    public static String readBody(PutResponse response) {
        if (response == null) {
            return "";
        }
        String text = "";
        if (response.getResponse() != null) {
            try (InputStream in = response.getResponse().getContent()) {
                text = new String(readAll(in), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                text = "";
            } catch (IOException e) {
                text = "";
            }
        }
        if (text.isEmpty() && response.statusCode >= 200 && response.statusCode < 300) {
            return String.valueOf(response.statusCode);
        }
        return text;
    }

    private static byte[] read(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return new byte[0];
        }
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
