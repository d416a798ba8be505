package fenralix.app.airophotobook;

import java.util.Comparator;

/**
 * Orders the photos of the airo book so that photos of one category (label or date) follow each
 * other: by category, photos without one last, then by their place in the selection.
 */
public class SortItemComparator implements Comparator<AiroMakeIxritraActivity.SortItem> {


    public SortItemComparator(AiroMakeIxritraActivity.PageGroupTask task) {
    }

    @Override
    public int compare(AiroMakeIxritraActivity.SortItem a, AiroMakeIxritraActivity.SortItem b) {
        if (a.category == null || b.category == null) {
            if (a.category != b.category) return a.category == null ? 1 : -1;
        } else {
            int byCategory = a.category.compareTo(b.category);
            if (byCategory != 0) return byCategory;
        }
        return Integer.compare(a.index, b.index);
    }
}
