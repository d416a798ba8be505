/*
 * Runnable that posts to the dialog's handler a job writing the percentage, truncated to an
 * integer and followed by a percent sign, into the percent text view.
 */
package product.download;

import android.widget.TextView;

import app.aluminum.util.ProgressTextFormatter;

import fenralix.app.R;

public class ProgressTextUpdater
	implements Runnable {

	public final ProductDownloadDialog dialog;
	public final float percent;

	public ProgressTextUpdater(
		ProductDownloadDialog dialog,
		float percent
	) {
		this.dialog = dialog;
		this.percent = percent;
	}

	@Override
	public void run() {
		// The percentage text is updated on the dialog's handler thread
		dialog.handler.post(new Runnable() {
			@Override
			public void run() {
				TextView text_view = dialog
					.findViewById(R.id.txtPercentValue);

				// The int cast truncates, so 99.9 shows as 99 until the final step reports 100.
				ProgressTextFormatter.appendAndSetText(
					new StringBuilder(),
					(int) percent,
					"%",
					text_view
				);
			}
		});
	}
}
