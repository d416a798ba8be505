package fenralix.app.mask;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.storage.StoragePaths;
import fenralix.app.DownloadFilesDialog;

/**
 * Downloads the masks' config and layout list again; MaskDismissListener keeps their versions
 * when it completes. The layouts themselves are fetched by the mask screen as they are chosen.
 */
public class MaskDownloadDialog extends DownloadFilesDialog {
    public static final String CONFIG_URL = "https://app.pelredor.example/download/mask_s1/config.asp";

    public MaskDownloadDialog(Context context) {
        super(context, "마스크 서비스를\n업데이트 합니다.");
    }

    @Override
    public List<String[]> files() {
        List<String[]> files = new ArrayList<>();
        files.add(new String[]{CONFIG_URL, StoragePaths.maskDir + "config.asp"});
        files.add(new String[]{MaskLayoutHelper.LAYOUT_URL, StoragePaths.maskXmlDir + MaskLayoutHelper.LAYOUT_FILE});
        return files;
    }

    @Override
    public void saved() {
    }
}
