package app.upload;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import api.PutResponse;
import app.book.model.BookModel;
import app.book.model.CartItem2;
import app.book.model.UploadListener;
import app.belrarel.ProgressListener;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import photo.db.UploadSession;
import fenralix.app.R;

/**
 * A modal progress dialog that runs an UploadTask. Cancel, Edit and the abort paths all reset
 * CART_INFO.status to 0 for every item in settings.items before closing.
 */
public class UploadDialog extends Dialog {
    public Handler handler;
    public Context context;
    public String callbackMsg = "";

    public String response = "";

    public CartItem2 currentItem;

    public UploadListener settings;

    public ProgressBar progressBar;
    public float progress, maxProgress;
    public String uploadMode = "";
    public LayoutUploader callback;
    public int itemType;
    public CardUploader backgroundStore;

    public boolean finished = false, failed = false;

    public int count = 0;
    public String basketNo = "", errorText = "";
    public String bookInfo = "";
    public UploadTask uploadTask;

    /**
     * Back is swallowed, so the dialog closes only through its own buttons or the abort paths.
     */
    public void onBackPressed() {
    }

    public void onCreate(Bundle s) {
        super.onCreate(s);
        // Feature 1 is Window.FEATURE_NO_TITLE. It must be requested before setContentView.
        requestWindowFeature(1);
        // Color 0 is fully transparent, so only the layout's own background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.dlg_upload);
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.txtContent)).setText("업로드를 진행 중입니다.");
        findViewById(R.id.btnConfirm).setVisibility(View.GONE);
        findViewById(R.id.btnRetry).setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        findViewById(R.id.btnConfirm).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View p1) {
                finished = true;
                // Only switches the cart database to write-ahead logging; no rows change on
                // confirm.
                SQLiteOpenHelper localSQLiteOpenHelper = new UploadSession.CartDbHelper(getContext());
                SQLiteDatabase mDB = localSQLiteOpenHelper.getWritableDatabase();
                mDB.enableWriteAheadLogging();
                localSQLiteOpenHelper.close();
                dismiss();
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View p1) {
                // The task is cancelled before the rows are rewritten. Each update targets the
                // rows whose idx equals the item's idx.
                uploadTask.cancel(true);

                Context context = UploadDialog.this.context;
                SQLiteOpenHelper localSQLiteOpenHelper = new UploadSession.CartDbHelper(context);
                SQLiteDatabase mDB = localSQLiteOpenHelper.getWritableDatabase();
                mDB.enableWriteAheadLogging();
                for (int i = 0; i < settings.items.size(); i++) {
                    CartItem2 item = settings.items.get(i);

                    ContentValues localContentValues2 = new ContentValues();
                    localContentValues2.put("status", 0);

                    mDB.update("CART_INFO", localContentValues2, "idx=" + item.idx, null);
                }

                localSQLiteOpenHelper.close();

                dismiss();
            }
        });

        findViewById(R.id.btnRetry).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View p1) {
                ((TextView) findViewById(R.id.txtContent)).setText("업로드를 진행 중입니다.");
                findViewById(R.id.btnRetry).setVisibility(View.GONE);
                // Builds a new task each time, because an AsyncTask instance can be executed only
                // once.
                startUpload();
            }
        });

        // Same rollback as Cancel, but also sets failed before dismissing.
        findViewById(R.id.btnEdit).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View p1) {
                uploadTask.cancel(true);

                Context context = UploadDialog.this.context;
                SQLiteOpenHelper localSQLiteOpenHelper = new UploadSession.CartDbHelper(context);
                SQLiteDatabase mDB = localSQLiteOpenHelper.getWritableDatabase();
                mDB.enableWriteAheadLogging();
                for (int i = 0; i < settings.items.size(); i++) {
                    CartItem2 item = settings.items.get(i);

                    ContentValues localContentValues2 = new ContentValues();
                    localContentValues2.put("status", 0);

                    mDB.update("CART_INFO", localContentValues2, "idx=" + item.idx, null);
                }

                localSQLiteOpenHelper.close();

                failed = true;
                dismiss();
            }
        });

        // The upload starts before the callback field is assigned. The task gets its own
        // UploadCallback, not this field.
        startUpload();

        callback = new LayoutUploader(context);
    }

    public final void startUpload() {
        uploadTask = new UploadTask(new UploadCallback(this));

        uploadTask.execute();
    }

    /**
     * Static accessors taking the dialog as an argument. Each reads or writes one public field
     * with no checks.
     */
    public static String getMode(UploadDialog d) {
        return d.uploadMode;
    }

    public static String getTicket(UploadDialog d) {
        return d.response;
    }

    public static int getCategory(UploadDialog d) {
        return d.itemType;
    }

    public static Handler getMessageHandler(UploadDialog d) {
        return d.handler;
    }

    public static float getProgress(UploadDialog d) {
        return d.progress;
    }

    public static float getMaxProgress(UploadDialog d) {
        return d.maxProgress;
    }

    public static void setMode(UploadDialog d, String s) {
        d.uploadMode = s;
    }

    public static void setTicket(UploadDialog d, String s) {
        d.response = s;
    }

    public static void setCategory(UploadDialog d, int i) {
        d.itemType = i;
    }

    public static void setProgress(UploadDialog d, float f) {
        d.progress = f;
    }

    public static void setMaxProgress(UploadDialog d, float f) {
        d.maxProgress = f;
    }

    // True when the string holds at least one non-whitespace code point.
    public static boolean isNotBlank(UploadDialog d, String str) {
        if (str != null) {
            int length = str.length();
            int i = 0;
            while (i < length) {
                int codePointAt = str.codePointAt(i);
                if (!Character.isWhitespace(codePointAt)) {
                    return true;
                }
                i += Character.charCount(codePointAt);
            }
        }
        return false;
    }

    // Reports an upload error to the server and tells the handler what to show:
    // 0 = error dialog, 1 = no network, 2 = connection failure.
    public static void reportError(UploadDialog uploadDialog, int category, String mode, String userId, String basketNo, String errorMessage, String imageInfo) {
        if (!uploadDialog.uploadTask.isCancelled()) {
            if (!uploadDialog.uploadTask.hasError) {
                String productName;
                int messageWhat = 1;
                if (FileDownloader.isNetworkAvailable(uploadDialog.context)) {
                    // errorMessage must be non-null. It is lowercased here once, and the later
                    // toLowerCase calls do not change it.
                    String lowerCase = errorMessage.toString().toLowerCase();
                    boolean z = false;
                    if (!lowerCase.toLowerCase().contains("jsonexception")) {
                        if (!lowerCase.toLowerCase().contains("unknownhost")) {
                            if (lowerCase.toLowerCase().contains("connectexception")) {
                                z = true;
                            }
                        } else {
                            z = true;
                        }
                    } else {
                        z = true;
                    }
                    messageWhat = 2;
                    if (!z) {
                        // Maps the numeric category to a product label for the report. Categories
                        // 2 and 13 share a label, and any code not listed gives an empty label.
                        if (category == 0) {
                            productName = "사진인화";
                        } else if (category == 12) {
                            productName = "포토북";
                        } else if (category == 9) {
                            productName = "포토달력";
                        } else if (category == 10) {
                            productName = "인화포토북";
                        } else if (category == 18) {
                            productName = "출력상품";
                        } else {
                            if (category == 21) {
                                productName = "스티커상품";
                            } else {
                                if (category == 25) {
                                    productName = "투명포토카드";
                                } else {
                                    if (category == 27) {
                                        productName = "네임스티커";
                                    } else {
                                        if (category == 11) {
                                            productName = "키즈곰곰북";
                                        } else {
                                            if (category == 8) {
                                                productName = "인스타북";
                                            } else {
                                                if (category == 2 || category == 13) {
                                                    productName = "액자";
                                                } else {
                                                    if (category == 20) {
                                                        productName = "캔버스 액자";
                                                    } else {
                                                        if (category == 23) {
                                                            productName = "대형출력";
                                                        } else {
                                                            if (category == 24) {
                                                                productName = "알루미늄 액자";
                                                            } else {
                                                                if (category == 29) {
                                                                    productName = "마스크";
                                                                } else {
                                                                    if (category == 28) {
                                                                        productName = "원목사선 액자";
                                                                    } else {
                                                                        if (category == 3) {
                                                                            productName = "폰케이스";
                                                                        } else {
                                                                            if (category == 5) {
                                                                                productName = "사진인화 상품";
                                                                            } else {
                                                                                if (category == 6) {
                                                                                    productName = "메탈액자";
                                                                                } else {
                                                                                    if (category == 7) {
                                                                                        productName = "포토팩";
                                                                                    } else {
                                                                                        if (category == 17) {
                                                                                            productName = "아이챌린지 포토팩";
                                                                                        } else {
                                                                                            if (category == 14) {
                                                                                                productName = "미니배너";
                                                                                            } else {
                                                                                                if (category == 19) {
                                                                                                    productName = "인생컷";
                                                                                                } else {
                                                                                                    if (category == 16) {
                                                                                                        productName = "포토머그컵";
                                                                                                    } else {
                                                                                                        if (category == 22) {
                                                                                                            productName = "텀블러";
                                                                                                        } else {
                                                                                                            if (category == 15) {
                                                                                                                productName = "포토버튼";
                                                                                                            } else {
                                                                                                                if (category == 30) {
                                                                                                                    productName = "롱포토 스티커";
                                                                                                                } else {
                                                                                                                    productName = "";
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        String message = productName + "\n mode: " + mode + "\n userId: " + userId + "\n basket:" + basketNo + "\n\n다음 이미지에 문제가 있습니다.\n" + imageInfo + "\n";
                        if (mode == "app_resource_check") {
                            message = imageInfo + "\n\n";
                        }
                        message = message + errorMessage;
                        try {
                            String errorPrefix = errorMessage.equals("") ? "" : errorMessage;

                            // Keys missing from the prefs still produce their parameters with
                            // empty values. For example, with nothing stored the result is
                            // "&sns_site=&sns_id=&sns_key=&ver=" followed by rootPath.
                            SharedPreferences your_prefs = uploadDialog.context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                            String sns_site = "&sns_site=" + your_prefs.getString("user_sns_site", "");
                            String user_sns_id = "&sns_id=" + your_prefs.getString("user_sns_id", "");
                            String sns_key = "&sns_key=" + your_prefs.getString("user_sns_key", "");
                            String sns_login_Info = sns_site + user_sns_id + sns_key + "&ver=" + StoragePaths.rootPath;

                            FileDownloader.initSession(uploadDialog.context);
                            // The same mode, user id, basket and bookInfo go both into the query
                            // string and into the form pairs below.
                            String warnUrl = String.format("https://app100.photo-service.example//api/error.class.asp?mode=%s&user_id=%s%s&basket_no=%s&order_no=%s", new Object[]{mode, userId, sns_login_Info, basketNo, uploadDialog.bookInfo});

                            ArrayList pairs = new ArrayList<>();
                            pairs.add(new sg.i_2("mode", mode));
                            pairs.add(new sg.i_2("user_id", userId));
                            pairs.add(new sg.i_2("basket_no", basketNo));
                            pairs.add(new sg.i_2("order_no", uploadDialog.bookInfo));
                            // The msg field joins the error text, product label and image info
                            // with single spaces.
                            pairs.add(new sg.i_2("msg", errorPrefix + " " + productName + " " + imageInfo));
                            FileDownloader.sendErrorReport(uploadDialog.context, warnUrl, pairs);
                        } catch (Exception e) {

                        }
                        // The handler reads obj as a String[2] of {message, basketNo}, in that
                        // order. arg1 carries the category but is not read by the handler's what 0
                        // branch.
                        Message obtainMessage = new Message();
                        obtainMessage.what = 0;
                        obtainMessage.arg1 = category;
                        String[] objectArr = new String[2];

                        objectArr[0] = message;
                        objectArr[1] = basketNo;
                        obtainMessage.obj = objectArr;
                        uploadDialog.handler.sendMessage(obtainMessage);
                        return;
                    }
                }
                uploadDialog.handler.sendEmptyMessage(messageWhat);
            }
        }
    }

    /**
     * Returns null to mean "abort". Timeouts and yf.e_2 are rethrown for the caller to handle. Any
     * other IOException posts what 2, which shows the network retry dialog, and then falls through
     * with a null response. A null result from cm.a takes the same path: the task is cancelled and
     * every item in settings.items gets status 0 again. Callers must stop when they get null.
     */
    public nf.r executeRequest(lg.g_2 cm, sf.h_2 request2) throws IOException {
        nf.r response2 = null;
        try {
            response2 = cm.a(request2);
        } catch (IOException ex) {
            if ((ex instanceof SocketTimeoutException) || (ex instanceof yf.e_2)) {
                throw ex;
            } else {
                this.handler.sendEmptyMessage(2);
            }
        }
        if (response2 == null) {
            this.uploadTask.cancel(true);
            SQLiteOpenHelper localSQLiteOpenHelper = new UploadSession.CartDbHelper(this.context);
            SQLiteDatabase mDB = localSQLiteOpenHelper.getWritableDatabase();
            mDB.enableWriteAheadLogging();
            for (int i = 0; i < this.settings.items.size(); i++) {
                CartItem2 item = (CartItem2) this.settings.items.get(i);

                ContentValues localContentValues2 = new ContentValues();
                localContentValues2.put("status", Integer.valueOf(0));

                mDB.update("CART_INFO", localContentValues2, "idx=" + item.idx, null);
            }

            localSQLiteOpenHelper.close();

            return null;
        }
        return response2;
    }

    /**
     * A null putResponse takes the same abort path as executeRequest: cancel, reset each item's
     * status to 0, then also dismiss this dialog. A non-null response is returned unchanged.
     */
    public final PutResponse rollbackCart(PutResponse putResponse) {
        if (putResponse == null) {
            this.uploadTask.cancel(true);
            SQLiteOpenHelper localSQLiteOpenHelper = new UploadSession.CartDbHelper(this.context);
            SQLiteDatabase mDB = localSQLiteOpenHelper.getWritableDatabase();
            mDB.enableWriteAheadLogging();
            for (int i = 0; i < this.settings.items.size(); i++) {
                CartItem2 item = (CartItem2) this.settings.items.get(i);

                ContentValues localContentValues2 = new ContentValues();
                localContentValues2.put("status", Integer.valueOf(0));

                mDB.update("CART_INFO", localContentValues2, "idx=" + item.idx, null);
            }

            localSQLiteOpenHelper.close();

            dismiss();
            return null;
        }
        return putResponse;
    }

    /**
     * The parent dismiss runs first, then the task is cancelled and cleared. A second call skips
     * the cancel because the field is already null.
     */
    public void dismiss() {
        super.dismiss();

        if (uploadTask != null) {
            uploadTask.cancel(true);
            uploadTask = null;
        }
    }

    /**
     * The handler is built before context is assigned. Its callback reads context only when a
     * message arrives, so the assignment at the end is enough as long as nothing is sent from
     * inside the constructor. Handler(Callback) binds to the calling thread's Looper, so the
     * dialog must be constructed on a Looper thread. context must be an Activity; otherwise the
     * cast fails and the catch block only prints it.
     */
    public UploadDialog(Context ctx) {
        super(ctx);

        new BookModel();
        handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {

                try {
                    // Messages arriving after the activity starts finishing are dropped, so no
                    // dialog is shown on a closing window.
                    if (!((Activity) context).isFinishing()) {

                        // what 1 shows a toast, what 0 shows the error card dialog, and what 2
                        // shows a dialog with a retry listener. Any other value is ignored.
                        if (msg.what != 1) {
                            if (msg.what != 0) {
                                if (msg.what == 2) {
                                    new MessageDialog(context, "네트워크상태가 원활하지 못합니다.\n인터넷 연결 상태를 확인 후 다시 시도해 주세요", new RetryListener(this)).show();
                                }
                                return true;
                            }

                            String[] strs = (String[]) msg.obj;
                            String description = strs[0];
                            basketNo = strs[1];

                            // Only one CardUploader is shown at a time. A later what 0 message
                            // that arrives while it is showing is dropped, although basketNo has
                            // already been overwritten by then.
                            if ((backgroundStore == null) || !backgroundStore.isShowing()) {
                                backgroundStore = new CardUploader(context, description, FileDownloader.loadCardInfo(context));
                                backgroundStore.show();

                                backgroundStore.setOnDismissListener(
                                        new OnDismissListener() {
                                            public void onDismiss(DialogInterface p1) {
                                                // An AssetSyncTask runs only when the user confirmed
                                                // the card. In both cases the reference is cleared
                                                // and this dialog closes.
                                                if (((CardUploader) p1).confirmed) {
                                                    new AssetSyncTask(basketNo, errorText).execute();
                                                }
                                                backgroundStore = null;
                                                dismiss();
                                            }
                                        }
                                );
                            }
                            return true;
                        }

                        Toast.makeText(context, "네트워크상태가 원활하지 못합니다.\n인터넷 연결 상태를 확인 후 다시 시도해 주세요", Toast.LENGTH_LONG).show();

                        return true;
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }

        });

        this.context = ctx;
    }

    /**
     * Linear scan with equals; an empty list gives false.
     */
    public boolean containsString(ArrayList<String> arrayList, String str) {
        boolean containsValue = false;
        for (int i = 0; i < arrayList.size(); i++) {
            if (((String) arrayList.get(i)).equals(str)) {
                containsValue = true;
                break;
            }
        }
        return containsValue;
    }

    /**
     * Copies selected EXIF tags from source to target and rewrites the target file. Tags absent
     * from the source leave the target's value alone. The three date tags are copied together, but
     * only when TAG_DATETIME is present. Any exception, including an unreadable or unsupported
     * file, is printed and swallowed, leaving the target unchanged.
     */
    public final void copyExifAttributes(String sourcePath, String targetPath) {
        try {
            ExifInterface sourceExif = new ExifInterface(sourcePath);
            ExifInterface targetExif = new ExifInterface(targetPath);

            String orientation = sourceExif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (orientation != null) {
                targetExif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            }
            String date = sourceExif.getAttribute(ExifInterface.TAG_DATETIME);
            String date2 = sourceExif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
            String date3 = sourceExif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (date != null) {
                targetExif.setAttribute(ExifInterface.TAG_DATETIME, date);
                targetExif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, date2);
                targetExif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date3);
            }

            String make = sourceExif.getAttribute(ExifInterface.TAG_MAKE);
            if (make != null) {
                targetExif.setAttribute(ExifInterface.TAG_MAKE, make);
            }

            String model = sourceExif.getAttribute(ExifInterface.TAG_MODEL);
            if (model != null) {
                targetExif.setAttribute(ExifInterface.TAG_MODEL, model);
            }

            String xResolution = sourceExif.getAttribute(ExifInterface.TAG_X_RESOLUTION);
            if (xResolution != null) {
                targetExif.setAttribute(ExifInterface.TAG_X_RESOLUTION, xResolution);
            }

            String yResolution = sourceExif.getAttribute(ExifInterface.TAG_Y_RESOLUTION);
            if (yResolution != null) {
                targetExif.setAttribute(ExifInterface.TAG_Y_RESOLUTION, yResolution);
            }

            String software = sourceExif.getAttribute(ExifInterface.TAG_SOFTWARE);
            if (software != null) {
                targetExif.setAttribute(ExifInterface.TAG_SOFTWARE, software);
            }

            String component = sourceExif.getAttribute(ExifInterface.TAG_Y_CB_CR_POSITIONING);
            if (component != null) {
                targetExif.setAttribute(ExifInterface.TAG_Y_CB_CR_POSITIONING, component);
            }

            // This copies the resolution unit, whatever the variable is called.
            String compression = sourceExif.getAttribute(ExifInterface.TAG_RESOLUTION_UNIT);
            if (compression != null) {
                targetExif.setAttribute(ExifInterface.TAG_RESOLUTION_UNIT, compression);
            }

            targetExif.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Upload worker. reportError reads hasError to suppress reports. progressHandler is bound to
     * the thread that constructs the task.
     */
    public class UploadTask extends AsyncTask<Void, Integer, Void> {

        public ProgressListener callback;

        public String currentFile = "";

        public boolean hasError = false;

        /**
         * Runs on the thread that created the task. what 1 copies maxProgress into the bar, and
         * what 0 updates the bar and the percent text. Progress is clamped to maxProgress first.
         * For example, progress 30 of 120 shows "25%". With maxProgress 0, progress is clamped to
         * 0, 0/0 is NaN, and (int) NaN gives "0%".
         */
        public final Handler progressHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(final Message msg) {
                if (msg.what == 1) {
                    progressBar.setMax((int) maxProgress);
                } else if (msg.what == 0) {
                    if (progress > maxProgress) {
                        progress = maxProgress;
                    }
                    String[] ss = (String[]) msg.obj;
                    String reason = ss[0];
                    // obj must be a String[2]. Its second element overwrites the dialog's
                    // basketNo.
                    basketNo = ss[1];
                    progressBar.setProgress((int) progress);
                    float percent = progress / maxProgress * 100.0f;
                    TextView txtPercentValue = (TextView) findViewById(R.id.txtPercentValue);
                    txtPercentValue.setText(new StringBuilder().append((int) percent).append("%").toString());
                }
                return true;
            }
        });

        UploadTask(ProgressListener callback) {
            this.callback = callback;
        }

        /**
         * Does no work and completes at once.
         */
        public Void doInBackground(Void[] ps) {

            return null;
        }
    }

}
