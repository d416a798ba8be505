package fenralix.app.output;

import android.content.Context;

import androidx.fragment.app.Fragment;

import product.ActionItem;

/** One page of the output editor: the output being edited and the model of the shown page. */
public class EditFragment extends Fragment {
    public Context context;
    public ActionItem actionItem;
    public BookPageModel pageModel;
}
