/*
 * Holds one photo album's settings, photos and saved pages, and builds the list of PageView
 * objects shown for them. When pages is non-empty, buildPages makes one view for each saved Page.
 * When pages is empty, it lays the photos out into new views and appends a copy of each view to
 * pages, so a later call takes the first path. In both cases a last pass fills caption items of
 * kind 10 that have no text with the caption of the photo in the matching slot. It then copies
 * that text into the saved page's label at the same position.
 */
package app.book.model;

import android.content.Context;

import java.io.Serializable;
import java.util.Vector;

public class AlbumLayout implements Serializable {
    private static final long serialVersionUID = 1L;

    public int sortOrder = 0;

    public String name = "";
    public int layoutType = 1;

    public String fontName = "nanumgothic";

    public Vector<PhotoItem> photos = new Vector<>();
    public Vector<Page> pages = new Vector<>();

    /**
     * Read only when layoutMode is 10 or more, where the opening view is built with this width and
     * height.
     */
    public int width = 2016;
    public int height = 2016;

    public long createdTime = System.currentTimeMillis();

    /**
     * Chooses the layout path in buildPages: below 10 the book opens with two single-photo views,
     * at 10 or more with one sized view. It is also passed to every PageView that buildPages
     * creates.
     */
    public int layoutMode = 2;

    public int pageCount;
    /**
     * Bounds the pair loop in buildPages, which makes photoCount / 2 - 1 two-photo views (7 gives
     * 2). It must not exceed photos.size(), or that loop reads past the end of photos.
     */
    public int photoCount = 0;

    public boolean hasCover = false;

    public String coverText = "";

    public String coverImage = "";

    public int selectedIndex = -1;

    public AlbumLayout() {
    }

    /**
     * Returns the views in page order. It also changes the album: it writes page numbers into
     * saved pages, appends pages when there were none, and fills in caption text.
     */
    public Vector<PageView> buildPages(Context context, int layer, boolean bWide, boolean bInBook) {
        PageView layoutPage;
        int m = 1;
        Vector<PageView> v = new Vector<PageView>();

        if (pages.size() > 0) {
            for (int i = 0; i < pages.size(); i++) {
                String titlePage = "";
                int pageLayer;
                Page p = pages.get(i);

                // Inside a book every view takes the album name as title and the caller's layer.
                // Elsewhere each view takes its page's own text and photoIndex.
                if (bInBook) {
                    titlePage = name;
                    pageLayer = layer;
                } else {
                    titlePage = p.text;
                    pageLayer = p.photoIndex;
                }

                layoutPage = new PageView(context, p, layoutMode, titlePage, pageLayer, bWide);

                // Number the pages of the book, wrapping after 11
                if (layoutPage.layoutType == 0 && bInBook) {
                    // Only one of the two tests can hold, and both subtract 11, so m runs 1 to 11
                    // and then starts again. The 12th numbered page gets 1 and the 13th gets 2.
                    if (m > 11 && layoutMode != 1)
                        m -= 11;
                    if (m > 11 && layoutMode == 1)
                        m -= 11;
                    // The number is also stored in the saved Page, so the page keeps it after the
                    // view is dropped.
                    p.pageIndex = m;
                    layoutPage.setPageNumber(context, m, name, layoutType);
                    m++;
                }

                if (layoutPage.layoutType == 1) {
                    for (int j = 0; j < layoutPage.items.size(); j++) {
                    }
                }

                v.add(layoutPage);
            }
        } else {
            // Below 10, photos 0 and 1 each open a single-photo view. Otherwise only photo 0 does,
            // and that view takes width and height. Both paths end on the last photo.
            if (layoutMode < 10) {
                // This path needs at least two photos, since it reads photos 0 and 1; an empty
                // Vector makes get throw ArrayIndexOutOfBoundsException.
                PageView pageView = new PageView(context, 1, layoutMode, this.name, layoutType);
                pageView.photos.add(this.photos.get(0));
                v.add(pageView);

                // Each copy goes into pages right after its view goes into v, keeping pages in the
                // same order as v. The caption pass below relies on that order when it reads
                // pages.get(i).
                pages.add(pageView.copy());

                pageView = new PageView(context, 2, 0, true, this.name, layoutType, layoutMode);
                pageView.photos.add(this.photos.get(1));
                v.add(pageView);
                pages.add(pageView.copy());

                // Pairs start at photo 2. With photoCount 6, i takes 1 and 2, placing photos 2 and
                // 3, then 4 and 5.
                for (int i = 1; i < (this.photoCount / 2); i++) {

                    pageView = new PageView(context, 0, i, true, this.name, layoutType, layoutMode);
                    pageView.photos.add(this.photos.get(i * 2));
                    pageView.photos.add(this.photos.get(i * 2 + 1));
                    v.add(pageView);

                    pages.add(pageView.copy());
                }

                pageView = new PageView(context, 3, 0, true, this.name, layoutType, layoutMode);
                // The closing view takes the last element of photos, counted by photos.size()
                // rather than by photoCount.
                pageView.photos.add(this.photos.get(this.photos.size() - 1));
                v.add(pageView);

                pages.add(pageView.copy());
            } else {
                PageView pageView = new PageView(context, 1, layoutMode, this.name, width, height);
                pageView.photos.add(this.photos.get(0));
                v.add(pageView);

                pages.add(pageView.copy());

                // Pairs start at photo 2 here too, and they follow the same photoCount bound as
                // the other branch.
                for (int i = 1; i < (this.photoCount / 2); i++) {

                    pageView = new PageView(context, 0, i, true, this.name, layoutType, layoutMode);
                    pageView.photos.add(this.photos.get(i * 2));
                    pageView.photos.add(this.photos.get(i * 2 + 1));
                    v.add(pageView);

                    pages.add(pageView.copy());
                }

                pageView = new PageView(context, 3, 0, true, this.name, layoutType, layoutMode);
                pageView.photos.add(this.photos.get(this.photos.size() - 1));
                v.add(pageView);

                pages.add(pageView.copy());
            }
        }

        // Fill empty text items with the caption of the matching photo
        for (int i = 0; i < v.size(); i++) {
            // Each item is matched to a slot by key. The photo at the slot's index is used, so
            // slots and photos must line up index by index.
            for (int j = 0; j < v.get(i).items.size(); j++) {
                PageView.PageItem item = v.get(i).items.get(j);
                if (item.kind == 10) {
                    for (int t = 0; t < v.get(i).slots.size(); t++) {
                        if (v.get(i).slots.get(t).key
                                .equals(item.slotKey)) {
                            if (v.get(i).photos
                                    .get(t) != null) {
                                if (item.text == null
                                        || item.text.equals("")) {
                                    item.text = v.get(i).photos
                                            .get(t).caption;
                                }

                                if (pages != null) {
                                    // The j bound guards the label list, but pages.get(i) still
                                    // needs pages to be at least as long as v.
                                    if (pages.size() > 0 &&
                                            pages.get(i).labels.size() > j) {
                                        pages.get(i).labels.get(j).text = item.text;
                                    }
                                }
                            }
                            // The search stops at the first slot with a matching key, even when
                            // that slot's photo is null.
                            break;
                        }
                    }
                }
            }
        }

        return v;
    }
}
