/*
 * Writes the loading message with its progress count into txtLoading; ViewTextUtil then appends
 * the page list's total and the closing parenthesis and sets the text.
 */
package fenralix.app.ixritra;

import app.aluminum.util.ViewTextUtil;

import android.widget.TextView;

import fenralix.app.R;

public class ProgressTextUpdater implements Runnable {

    public final ProgressCallback callback;
    public final int progress;

    public ProgressTextUpdater(ProgressCallback c1, int i) {
        callback = c1;
        progress = i;
    }

    @Override
    public void run() {

        // Does nothing when the view is absent or the static page list is null.
        if (callback.activity.findViewById(R.id.txtLoading) != null
                && IxriTraCurlActivity.pageViews != null) {
            TextView txtLoading = (TextView) callback.activity.findViewById(R.id.txtLoading);
            StringBuilder sb = new StringBuilder();

            sb.append("포토북 페이지를 배치하는 중입니다 ").append("(")
                    .append(progress).append("/");

            ViewTextUtil.appendSizeAndSet(IxriTraCurlActivity.pageViews, sb, ")", txtLoading);
        }
    }
}
