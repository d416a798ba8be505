package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import fenralix.app.R;
import fenralix.app.pelredor.PhotoStore;

/**
 * Lists photos that failed the print checks, each with its reason: "LOW" (below minWidth x
 * minHeight), "HIGH" (a side over 13000 px), "SIZE" (over 30 MB) or "PNG" (a format other than
 * jpg, jpeg, png, heic, heif).
 * <p>
 * When every reason is "LOW" (or allowException is set) the photos may be used anyway: btnConfirm
 * sets confirmed. Otherwise btnConfirm only continues. btnCancel sets cancelled, which stops an
 * automatic selection. A dialog for one tapped photo (singleImage) whose photo cannot be used
 * shows a single OK button. applyToAll takes the box's state when btnConfirm is pressed; the box
 * is shown only when showApplyAll is set and singleImage is not.
 */
public class ImageWarningDialog extends Dialog {

    public final ArrayList<String> paths = new ArrayList<String>();
    public final ArrayList<String> reasons = new ArrayList<String>();
    /** The photos come from an SNS album: paths are URLs, so no file name is shown. */
    public boolean fromSns = false;
    public int minWidth;
    public int minHeight;
    public int imageWidth;
    public int imageHeight;
    public boolean singleImage = false;
    public boolean showApplyAll = true;
    public boolean allowException = false;
    /** The photo the caller is deciding on; the dialog only carries it. */
    public PhotoStore.PhotoEntry pendingPhoto;

    public boolean confirmed = false;
    public boolean cancelled = false;
    public boolean applyToAll = false;

    public ImageWarningDialog(Context context) {
        super(context);
    }

    /** True when the listed photos may be used despite the warnings. */
    public final boolean isUsable() {
        if (allowException)
            return true;
        for (String reason : reasons) {
            if (!"LOW".equals(reason))
                return false;
        }
        return true;
    }

    public final String describe(String reason) {
        if ("LOW".equals(reason)) {
            String text = "해상도가 낮습니다 (권장 " + minWidth + "x" + minHeight + " 이상";
            if (imageWidth > 0 && imageHeight > 0)
                text += ", 현재 " + imageWidth + "x" + imageHeight;
            return text + ")";
        }
        if ("HIGH".equals(reason))
            return "이미지가 너무 큽니다 (한 변 13000픽셀 초과)";
        if ("SIZE".equals(reason))
            return "파일 용량이 30MB를 넘습니다";
        return "지원하지 않는 형식입니다 (jpg, png, heic만 가능)";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_image_warning);

        StringBuilder message = new StringBuilder();
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            String name = fromSns ? "SNS 사진" : path.substring(path.lastIndexOf('/') + 1);
            if (message.length() > 0)
                message.append("\n");
            message.append(name).append(" : ").append(describe(i < reasons.size() ? reasons.get(i) : ""));
        }
        ((TextView) findViewById(R.id.txtMessage)).setText(message);

        final boolean usable = isUsable();
        final CheckBox chkApplyAll = findViewById(R.id.chkApplyAll);
        chkApplyAll.setVisibility(showApplyAll && !singleImage ? View.VISIBLE : View.GONE);
        Button btnConfirm = findViewById(R.id.btnConfirm);
        Button btnCancel = findViewById(R.id.btnCancel);
        if (!usable) {
            btnConfirm.setText(singleImage ? R.string.ui_ok : R.string.ui_import_continue);
            btnCancel.setText(R.string.ui_import_stop);
            btnCancel.setVisibility(singleImage ? View.GONE : View.VISIBLE);
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = usable;
                applyToAll = chkApplyAll.getVisibility() == View.VISIBLE && chkApplyAll.isChecked();
                dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled = true;
                dismiss();
            }
        });
    }
}
