/*
 * Deletes a stored push message when its row is swiped away. The row's FCM_MESSAGE record is
 * deleted by id, then the item is dropped from the shared adapter list and its removal is
 * animated. The dialog owns both the adapter and the database session used here.
 */
package app.fcm;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

import app.dialog.click.MessageListAdapter;

import photo.db.UploadSession;

public final class SwipeDeleteCallback extends ItemTouchHelper.SimpleCallback {

    public final FcmMessageDialog dialog;

    /**
     * A swipeDirs value of 12 is ItemTouchHelper.LEFT (4) plus RIGHT (8), so rows can be swiped
     * either way; the drag directions are 0.
     */
    public SwipeDeleteCallback(FcmMessageDialog fcmMessageDialog, int swipeDirs) {
        super(0, swipeDirs);
        this.dialog = fcmMessageDialog;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
        Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
        Intrinsics.checkNotNullParameter(target, "target");
        // Returning false refuses every drag move.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
        // The position is read before the list changes, and the id is taken from the item at that
        // position before it is removed, so the delete targets the swiped message.
        int adapterPosition = viewHolder.getAdapterPosition();
        MessageListAdapter messageAdapter = this.dialog.getMessageAdapter();
        UploadSession dbAdapter = this.dialog.getDbAdapter();
        messageAdapter.getClass();
        Intrinsics.checkNotNullParameter(dbAdapter, "dbAdapter");
        String str = "id = ?";
        dbAdapter.database.delete("FCM_MESSAGE", str, new String[]{String.valueOf(messageAdapter.items.get(adapterPosition).getId())});
        messageAdapter.items.remove(adapterPosition);
        messageAdapter.notifyItemRemoved(adapterPosition);
    }
}
