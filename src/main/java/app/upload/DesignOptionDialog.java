/*
 * Offers a list of choices for one target, held in the parallel lists values and labels that the
 * constructor fills through collect. onCreate shows the labels. A tap passes its row position to
 * choose, which looks up the value at the same index, stores it in the field named by the target
 * and sets confirmed. A target other than "design" or "background" is treated as layout in
 * collect, in choose and in the title.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import design.DesignCatalog;
import design.DesignData;
import fenralix.app.R;

/**
 * Choice of a big print's design, background or layout (target "design", "background" or
 * "layout"): designs of the print's category, or the backgrounds or layouts of its design. A
 * choice sets designId, background or layout and confirmed, and closes the dialog.
 */
public class DesignOptionDialog extends Dialog {

    public final String target;
    public final DesignData designData;
    public boolean confirmed = false;
    public String designId = "";
    public String background = "";
    public String layout = "";
    /**
     * Index i of labels is the row shown for values[i]; choose relies on the two lists staying in
     * the same order.
     */
    public final ArrayList<String> values = new ArrayList<>();
    public final ArrayList<String> labels = new ArrayList<>();

    public DesignOptionDialog(Context context, String target, DesignData designData) {
        super(context);
        this.target = target;
        this.designData = designData;
        // Filling the lists here means they are ready before onCreate builds the adapter over
        // labels.
        collect();
    }

    /** The choices of the target, as values and labels. */
    public void collect() {
        if (target.equals("design")) {
            // With no catalog entry, the designs of category 0 are listed.
            int category = designData.catalogEntry != null ? designData.catalogEntry.category : 0;
            for (DesignCatalog.Design design : DesignCatalog.inCategory(category)) {
                values.add(design.designId);
                // A design with an empty name is shown by its designId.
                labels.add(design.name.isEmpty() ? design.designId : design.name);
            }
        } else if (designData.catalogEntry != null) {
            // For background or layout with no catalog entry, both lists stay empty, so only
            // cancel is left.
            for (DesignCatalog.PageOption option : designData.catalogEntry.pageOptions) {
                String value = target.equals("background") ? option.backgroundFile : option.layoutFile;
                // Empty and repeated files are skipped, e.g. pages with "a.xml", "a.xml" and
                // "b.xml" give two rows labelled "a" and "b".
                if (!value.isEmpty() && !values.contains(value)) {
                    values.add(value);
                    labels.add(value.replace(".xml", ""));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_design_option);
        ((TextView) findViewById(R.id.txtTitle)).setText(target.equals("design") ? "디자인 변경"
                : target.equals("background") ? "배경 변경" : "레이아웃 변경");
        ListView list = (ListView) findViewById(R.id.listOption);
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(position);
                dismiss();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * position must be a valid index of values, as a tapped row of the list always is.
     */
    public void choose(int position) {
        String value = values.get(position);
        if (target.equals("design")) {
            designId = value;
        } else if (target.equals("background")) {
            background = value;
        } else {
            layout = value;
        }
        confirmed = true;
    }
}
