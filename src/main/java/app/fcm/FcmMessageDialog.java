/*
 * Shows a bottom-anchored dialog, five sixths of the usable screen height, that lists stored push
 * messages and a banner asking the user to accept notifications. onCreate sizes the window, loads
 * preferences, opens the database, finds the views, wires the listeners and swipe-to-delete, loads
 * the messages and registers a local broadcast receiver. onDetachedFromWindow unregisters that
 * receiver and closes the database helper. The view and preference fields are filled only in
 * onCreate, so the helper listeners that read them must not fire before it. The database session
 * and list adapter are created lazily and shared with the swipe callback and the listeners.
 */
package app.fcm;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import kotlin.Lazy;
import kotlin.Unit;

import java.util.ArrayList;

import app.book.model.FcmMessage;

import app.dialog.click.MessageListAdapter;

import app.storage.ImageUtils;

import kotlin.jvm.internal.Intrinsics;

import photo.db.UploadSession;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;


import listener.DialogClickListener;

import action.DialogActionListener;

import java.util.ArrayList;
import java.util.List;

import fenralix.app.R;

public final class FcmMessageDialog extends Dialog {
    public static final int DEFAULT_POSITION = 0;
    /**
     * Built by DbAdapterInitializer on the first getDbAdapter call; the database is not opened
     * until onCreate calls open().
     */
    public final Lazy dbAdapterLazy;
    /**
     * Stays null until onCreate creates and registers it; onDetachedFromWindow throws
     * UninitializedPropertyAccessException if it is still null.
     */
    public BroadcastReceiver messageReceiver;
    /**
     * Holds the MessageListAdapter whose click handler routes URLs back to this dialog; it is
     * built on the first getMessageAdapter call.
     */
    public final Lazy messageAdapterLazy;
    public RecyclerView messageRecyclerView;
    public ConstraintLayout emptyMessageLayout;
    public LinearLayout notificationLayout;
    public RecyclerView promotionRecyclerView;
    public SharedPreferences sharedPreferences;
    /**
     * Receives a message URL when UrlClickHandler is told to pass the URL on instead of opening it
     * with a viewer.
     */
    public final Function1<String, Unit> urlCallback;

    public FcmMessageDialog(Context context, Function1<? super String, Unit> callback) {
        super(context, R.style.HalfScreenDialog);
        // A zero-argument factory for the lazy adapter; it binds a UrlClickHandler to this dialog
        // so taps on messages call back here.
        final class MessageAdapterInitializer extends Lambda implements Function0 {

            public MessageAdapterInitializer() {
                super(0);
            }

            @Override
            public Object invoke() {
                return new MessageListAdapter(new UrlClickHandler(FcmMessageDialog.this));
            }
        }

        this.urlCallback = (Function1<String, Unit>) callback;
        // Neither lazy value runs its factory here; each is built on first access through its
        // getter.
        this.messageAdapterLazy = kotlin.LazyKt.lazy(new MessageAdapterInitializer());
        this.dbAdapterLazy = kotlin.LazyKt.lazy(new DbAdapterInitializer(context));
    }

    /**
     * Replaces the adapter's contents with every row of FCM_MESSAGE. Each row's message_data JSON
     * is parsed into an FcmMessage, and its id and is_read are copied from their columns. onCreate
     * must already have opened the database and set emptyMessageLayout. Every row is marked read
     * only after the adapter is filled, so this display keeps each message's earlier read state
     * and the next reload shows all of them as read.
     */
    public final void reloadMessages() {
        UploadSession uploadSession = getDbAdapter();
        uploadSession.getClass();
        List<FcmMessage> arrayList = new ArrayList<>();
        // There is no selection or order clause, so every row comes back, in whatever order the
        // database returns them.
        Cursor query = uploadSession.database.query("FCM_MESSAGE", new String[]{"id", "message_data", "is_read"}, null, null, null, null, null);
        // A null or empty cursor leaves the list empty, which makes the empty-state layout visible
        // below.
        if (query != null && query.getCount() > 0) {
            query.moveToFirst();
            for (int i = 0; i < query.getCount(); i++) {
                FcmMessage fcmMessage = new Gson().fromJson(query.getString(query.getColumnIndex("message_data")), FcmMessage.class);
                // Column indexes are looked up by name on every row, so the order of the
                // projection does not matter.
                fcmMessage.setId(query.getString(query.getColumnIndex("id")));
                fcmMessage.isRead = query.getInt(query.getColumnIndex("is_read"));
                arrayList.add(fcmMessage);
                query.moveToNext();
            }
        }
        if (query != null) {
            query.close();
        }
        ArrayList listWrapper = new ArrayList(arrayList);
        // An empty list shows the empty-state layout; with, for example, three rows, that layout
        // is set GONE and the adapter gets three items.
        if (listWrapper.size() == 0) {
            ViewGroup viewGroup = this.emptyMessageLayout;
            if (viewGroup != null) {
                viewGroup.setVisibility(View.VISIBLE);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("emptyMesageLayout");
                throw null;
            }
        } else {
            ViewGroup viewGroup2 = this.emptyMessageLayout;
            if (viewGroup2 != null) {
                viewGroup2.setVisibility(View.GONE);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("emptyMesageLayout");
                throw null;
            }
        }
        MessageListAdapter messageAdapter = getMessageAdapter();
        messageAdapter.getClass();
        // Clearing and re-adding keeps the adapter's own list object, which the swipe callback
        // edits by position.
        messageAdapter.items.clear();
        messageAdapter.items.addAll(listWrapper);
        messageAdapter.notifyDataSetChanged();
        getDbAdapter().database.execSQL("UPDATE FCM_MESSAGE SET is_read = 1");
    }

    @Override
    public void onCreate(Bundle bundle) {
        int height;
        super.onCreate(bundle);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            WindowManager windowManager = window.getWindowManager();
            int defaultValue = ImageUtils.defaultValue;
            // From Android R on, the usable height is the window bounds minus the top and bottom
            // system-bar insets, which are counted even while the bars are hidden; older versions
            // use the display's heightPixels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics currentWindowMetrics = windowManager.getCurrentWindowMetrics();
                Insets insetsIgnoringVisibility = currentWindowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                height = (currentWindowMetrics.getBounds().height() - insetsIgnoringVisibility.top) - insetsIgnoringVisibility.bottom;
            } else {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                height = displayMetrics.heightPixels;
            }
            // Integer math truncates: a usable height of 2240 px gives 2240 * 5 / 6 = 1866 px.
            layoutParams.height = (height * 5) / 6;
            // The width fills the screen and the dialog sits on the bottom edge, so the top sixth
            // stays uncovered.
            layoutParams.gravity = Gravity.BOTTOM;
            window.setAttributes(layoutParams);
            // The layout is set only when a window exists, and the findViewById calls below depend
            // on it.
            setContentView(R.layout.dlg_fcm_message);
        }

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026E, Activity.MODE_PRIVATE)");
        // Kept in a field so the banner listeners and the receiver read the same preferences
        // instance.
        this.sharedPreferences = sharedPreferences;
        // open() must come before reloadMessages, which queries the session's database.
        getDbAdapter().open();

        View findViewById = findViewById(R.id.rcv_fcm_promotion);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.rcv_fcm_promotion)");
        this.promotionRecyclerView = (RecyclerView) findViewById;
        View findViewById2 = findViewById(R.id.rcv_fcm_message);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.rcv_fcm_message)");
        this.messageRecyclerView = (RecyclerView) findViewById2;
        View findViewById3 = findViewById(R.id.notification_layout);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.notification_layout)");
        this.notificationLayout = (LinearLayout) findViewById3;
        View findViewById4 = findViewById(R.id.empty_mesage_layout);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(R.id.empty_mesage_layout)");
        this.emptyMessageLayout = (ConstraintLayout) findViewById4;

        // attach the swipe-to-delete helper to the promotion list
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeDeleteCallback(this, 12));
        RecyclerView targetView = this.promotionRecyclerView;
        if (targetView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("promotionRecyclerView");
            throw null;
        }
        // Binding to the list it is already on does nothing; otherwise it first detaches from the
        // previous list. Swipe thresholds scale with screen density.
        itemTouchHelper.attachToRecyclerView(targetView);

        RecyclerView layoutDesign = this.promotionRecyclerView;
        if (layoutDesign != null) {
            // The promotion list displays the message adapter, which is the same adapter the swipe
            // callback removes rows from.
            layoutDesign.setLayoutManager(new LinearLayoutManager(getContext()));
            RecyclerView layoutDesign2 = this.promotionRecyclerView;
            if (layoutDesign2 != null) {
                layoutDesign2.setAdapter(getMessageAdapter());
                SharedPreferences sharedPreferences2 = this.sharedPreferences;
                if (sharedPreferences2 != null) {
                    // The banner is hidden once pushNotificationFlag is true, and shown while it
                    // is false or absent.
                    if (sharedPreferences2.getBoolean("pushNotificationFlag", false)) {
                        LinearLayout linearLayout = this.notificationLayout;
                        if (linearLayout != null) {
                            linearLayout.setVisibility(View.GONE);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("notificationLayout");
                            throw null;
                        }
                    } else {
                        LinearLayout linearLayout2 = this.notificationLayout;
                        if (linearLayout2 != null) {
                            linearLayout2.setVisibility(View.VISIBLE);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("notificationLayout");
                            throw null;
                        }
                    }
                    ((ImageView) findViewById(R.id.iv_close)).setOnClickListener(new DialogClickListener(this, 1));

                    LinearLayout linearLayout3 = (LinearLayout) findViewById(R.id.promotion_view);
                    // The promotion and message tabs each animate on tap and switch which of the
                    // two lists is visible.
                    linearLayout3.setOnClickListener(new PromotionClickListener(linearLayout3, this));
                    LinearLayout linearLayout4 = (LinearLayout) findViewById(R.id.message_view);
                    linearLayout4.setOnClickListener(new MessageClickListener(linearLayout4, this));
                    ((TextView) findViewById(R.id.tv_accept_notice)).setOnClickListener(new AcceptNoticeClickListener(this));
                    ((TextView) findViewById(R.id.tv_reject_notice)).setOnClickListener(new RejectNoticeClickListener(this));
                    ((TextView) findViewById(R.id.tv_delete_all_message)).setOnClickListener(new DialogActionListener(this, 1));
                    TextView textView = (TextView) findViewById(R.id.tv_setting_notice);
                    textView.setOnClickListener(new SettingClickListener(textView));
                    // Runs only after the adapter is attached and emptyMessageLayout is found,
                    // since reloadMessages uses both.
                    reloadMessages();

                    // On refresh_data the receiver reloads the list; on change_notifi_setting it
                    // re-reads pushNotificationFlag and shows or hides the banner. An intent with
                    // both extras does both, reloading first.
                    this.messageReceiver = new BroadcastReceiver() {

                        @Override
                        public void onReceive(Context context, Intent intent) {
                            Intrinsics.checkNotNullParameter(context, "context");
                            Intrinsics.checkNotNullParameter(intent, "intent");
                            boolean booleanExtra = intent.getBooleanExtra("refresh_data", false);
                            boolean booleanExtra2 = intent.getBooleanExtra("change_notifi_setting", false);
                            if (booleanExtra) {
                                reloadMessages();
                            }
                            if (booleanExtra2) {
                                SharedPreferences sharedPreferences3 = FcmMessageDialog.this.sharedPreferences;
                                if (sharedPreferences3 != null) {
                                    if (sharedPreferences3.getBoolean("pushNotificationFlag", false)) {
                                        LinearLayout linearLayout5 = notificationLayout;
                                        if (linearLayout5 != null) {
                                            linearLayout5.setVisibility(View.GONE);
                                        } else {
                                            Intrinsics.throwUninitializedPropertyAccessException("notificationLayout");
                                            throw null;
                                        }
                                    } else {
                                        LinearLayout linearLayout6 = notificationLayout;
                                        if (linearLayout6 != null) {
                                            linearLayout6.setVisibility(View.VISIBLE);
                                        } else {
                                            Intrinsics.throwUninitializedPropertyAccessException("notificationLayout");
                                            throw null;
                                        }
                                    }
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("sharedPreferences");
                                    throw null;
                                }
                            }
                        }
                    };
                    LocalBroadcastManager broadcastHub = LocalBroadcastManager.getInstance(getContext());
                    BroadcastReceiver receiver = this.messageReceiver;
                    if (receiver == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mMessageReceiver");
                        throw null;
                    }
                    // LocalBroadcastManager delivers only in-process broadcasts, so only intents
                    // with action APP_MESSAGE_BROADCAST sent through it inside this app reach the
                    // receiver.
                    broadcastHub.registerReceiver(receiver, new IntentFilter("APP_MESSAGE_BROADCAST"));
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("sharedPreferences");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("promotionRecyclerView");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("promotionRecyclerView");
        throw null;
    }

    @Override
    public void onDetachedFromWindow() {
        // Unregistering stops broadcasts from reloading a detached dialog; the database helper
        // opened in onCreate is then closed.
        super.onDetachedFromWindow();
        LocalBroadcastManager broadcastHub = LocalBroadcastManager.getInstance(getContext());
        BroadcastReceiver receiver = this.messageReceiver;
        if (receiver == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mMessageReceiver");
            throw null;
        }
        broadcastHub.unregisterReceiver(receiver);
        getDbAdapter().dbHelper.close();
    }

    /**
     * Returns the same UploadSession on every call; the first call constructs it.
     */
    public final UploadSession getDbAdapter() {
        return (UploadSession) dbAdapterLazy.getValue();
    }

    public final MessageListAdapter getMessageAdapter() {
        return (MessageListAdapter) messageAdapterLazy.getValue();
    }
}
