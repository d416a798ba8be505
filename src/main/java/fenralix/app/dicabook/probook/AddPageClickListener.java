/*
 * Asks the user to confirm before a page is added to the book, then adds it. A click reads a
 * stored preference: when it is off, the activity's addPage runs at once; when it is on, two page
 * counts and their prices are worked out from the pages added so far and the book's product code,
 * and a PriceConfirmDialog shows them. Dismissing the dialog decides whether addPage runs and
 * whether the prompt is switched off for later clicks.
 */
package fenralix.app.dicabook.probook;

import app.config.PathJoiner;
import app.config.SizeCalculator;
import app.storage.ImageUtils;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import text.NumberFormatter;

import java.text.DecimalFormat;

import dialog.PriceConfirmDialog;
import app.norvevex.FormatConverter;

public class AddPageClickListener implements View.OnClickListener {
  public final DicaBookPageManageActivity activity;
  public AddPageClickListener(DicaBookPageManageActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    // The preference defaults to true, so the prompt shows until the user ticks the dialog's
    // opt-out box.
    if (this.activity.prefs.getBoolean("dicabook_pageadd_alarm", true)) {
      final int addDefaultPage = SizeCalculator.scaledSize(this.activity.addedPageNumbers, 2, 2);
      // The count grows by two per page already added: with 3 added pages this is 3 * 2 + 2 + 2 =
      // 10.
      int addNextPage = this.activity.addedPageNumbers.size() * 2 + 2 + 2;
      int basePrice = ImageUtils.getBasePrice(this.activity, this.activity.book.productCode);
      int addDefaultPagePrice = PathJoiner.calculatePrice(addDefaultPage, -30, ImageUtils.getPagePrice(this.activity, this.activity.book.productCode), 2, basePrice);
      int nextBasePrice = ImageUtils.getBasePrice(this.activity, this.activity.book.productCode);
      int addNextPagePrice = PathJoiner.calculatePrice(addNextPage, -30, ImageUtils.getPagePrice(this.activity, this.activity.book.productCode), 2, nextBasePrice);
      // Groups thousands with commas and drops decimals, so 12345 becomes "12,345".
      DecimalFormat df = new DecimalFormat("#,##0");
      final PriceConfirmDialog dialog =
      new PriceConfirmDialog(this.activity, "\ud398\uc774\uc9c0\ub97c \ucd94\uac00\ud569\ub2c8\ub2e4.", NumberFormatter.format(addDefaultPage, "P"),
      FormatConverter.formatAndAppend(df, addDefaultPagePrice, new StringBuilder(), "\uc6d0"), NumberFormatter.format(addNextPage, "P"),
      FormatConverter.formatAndAppend(df, addNextPagePrice, new StringBuilder(), "\uc6d0"), "\uc801\uc6a9", "\ucde8\uc18c", false);
      dialog.show();
      // The listener is attached after show(); dismissal only comes from a later user action on
      // the UI thread, so it is not missed.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog2) {
          PriceConfirmDialog d = (PriceConfirmDialog)dialog2;
          // Ticking the opt-out box stores the preference and then falls through to addPage even
          // if Apply was not pressed. Without the box, the page is added only when the dialog
          // reports it was applied.
          if (d.dontShowAgain) {
            SharedPreferences.Editor editor = AddPageClickListener.this.activity.prefs.edit();
            editor.putBoolean("dicabook_pageadd_alarm", false);
            editor.commit();
          } else if (!d.applied) {
            return;
          }
          AddPageClickListener.this.activity.addPage();
        }
      });
    } else {
      this.activity.addPage();
    }
  }
}
