/*
 * Switches the message dialog to its message list when the message tab is tapped. The tab plays a
 * click animation, the promotion list is hidden and the message list is shown;
 * PromotionClickListener does the reverse.
 */
package app.fcm;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import kotlin.jvm.internal.Intrinsics;

import fenralix.app.R;

public final class MessageClickListener implements View.OnClickListener {

    /**
     * The tapped tab, which is both the target of the animation and the context it is loaded from.
     */
    public final LinearLayout layout;
    public final FcmMessageDialog dialog;

    public MessageClickListener(LinearLayout linearLayout, FcmMessageDialog fcmMessageDialog) {
        this.layout = linearLayout;
        this.dialog = fcmMessageDialog;
    }

    @Override
    public final void onClick(View view) {
        LinearLayout linearLayout = this.layout;
        FcmMessageDialog fcmMessageDialog = this.dialog;
        Intrinsics.checkNotNullParameter(fcmMessageDialog, "this$0");
        linearLayout.startAnimation(AnimationUtils.loadAnimation(linearLayout.getContext(), R.anim.anim_click_button));
        // Both lists are set in the dialog's onCreate; if either is still null the click throws
        // UninitializedPropertyAccessException after the animation has started.
        ViewGroup viewGroup = fcmMessageDialog.promotionRecyclerView;
        if (viewGroup != null) {
            viewGroup.setVisibility(View.GONE);
            ViewGroup viewGroup2 = fcmMessageDialog.messageRecyclerView;
            if (viewGroup2 != null) {
                viewGroup2.setVisibility(View.VISIBLE);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("messageRecyclerView");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("promotionRecyclerView");
            throw null;
        }
    }
}
