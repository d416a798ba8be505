package theme;

import android.content.Context;

import app.book.model.TemplateConfig;
import app.upload.ConfirmDialog3;

/** Asks before a photo calendar theme is used the first time; confirmed when the user agrees. */
public class ThemeDownloadDialog extends ConfirmDialog3 {


    public ThemeDownloadDialog(Context context, TemplateConfig theme, String message) {
        super(context, message, "예", "아니오");
    }
}
