/*
 * Orders CoverItem objects by name with String.compareTo, which is case-sensitive; other types
 * fail the cast, and the loader passed in is ignored.
 */
package fenralix.app.dicabook.probook;

import java.util.Comparator;

import fenralix.app.dicabook.CoverItem;

public class OptionItemComparator implements Comparator {
  public OptionItemComparator(DicaBookOptionSelectActivity.OptionLoader loader) {
  }

  @Override
  public int compare(Object o1, Object o2) {
    int ret = ((CoverItem)o1).name.compareTo(((CoverItem)o2).name);
    return ret;
  }
}
