/*
 * Binds a list of push messages to RecyclerView rows. onCreateViewHolder inflates one row per
 * holder, and onBindViewHolder fills it from the message at that position in items, whose size
 * getItemCount reports. The one onClickListener passed to the constructor is handed to every row's
 * title, body and extra-button listeners.
 */
package app.dialog.click;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.book.model.ExtraButton;
import app.book.model.FcmMessage;
import app.book.model.Notification;
import app.book.model.PromotionData;
import fenralix.app.R;
import kotlin.jvm.functions.Function2;

/**
 * The push messages of FcmMessageDialog, one row each: title (bold while unread), body, date and
 * the message's extra buttons. Taps on the body, the title and the buttons hand (link, in-app
 * flag) to onClickListener.
 */
public final class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageHolder> {

    /**
     * Final, so callers change its contents rather than replace it; the positions onBindViewHolder
     * receives index straight into it.
     */
    public final java.util.ArrayList<FcmMessage> items = new java.util.ArrayList<FcmMessage>();
    public final Function2 onClickListener;

    public MessageListAdapter(Function2 onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Looks up the four row views once per inflated row, so later binds only set their contents.
     */
    public static final class MessageHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView body;
        public final TextView date;
        public final LinearLayout buttons;

        public MessageHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_fcm_title);
            body = view.findViewById(R.id.tv_fcm_body);
            date = view.findViewById(R.id.tv_fcm_date);
            buttons = view.findViewById(R.id.layout_fcm_buttons);
        }
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new MessageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fcm_message, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        FcmMessage message = items.get(position);
        Notification notification = message.getNotification();
        // A missing notification also means no data, so every text below falls back to an empty
        // string.
        PromotionData data = notification != null ? notification.getData() : null;
        holder.title.setText(notification != null ? notification.getTitle() : "");
        // isRead 0 is unread and shows bold; any other value is normal. Both cases are set so a
        // recycled row does not keep the previous message's style.
        holder.title.setTypeface(null, message.isRead == 0 ? Typeface.BOLD : Typeface.NORMAL);
        holder.body.setText(notification != null ? notification.getBody() : "");
        holder.date.setText(data != null ? data.getCreateDate() : "");
        holder.title.setOnClickListener(new MessageActionClickListener(message, onClickListener));
        holder.body.setOnClickListener(new MessageTextClickListener(message, onClickListener));
        // Holders are reused, so without this the old message's buttons would stay and the new
        // ones would be added after them.
        holder.buttons.removeAllViews();
        if (data != null && data.getExtraButtons() != null) {
            for (ExtraButton button : data.getExtraButtons()) {
                TextView view = new TextView(holder.itemView.getContext());
                view.setText(button.getTitle());
                // These values are pixels: 8 above and below, 24 on the right.
                view.setPadding(0, 8, 24, 8);
                view.setOnClickListener(new ExtraButtonClickListener(button, onClickListener));
                holder.buttons.addView(view);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
