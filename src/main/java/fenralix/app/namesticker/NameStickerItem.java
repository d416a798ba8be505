package fenralix.app.namesticker;

import java.io.Serializable;
import java.util.ArrayList;

import app.stickertext.StickerText;

/**
 * A name sticker in the cart (cart type 27), as the cart, coupon and payment screens read it: its
 * saved id, its size (layoutType 0 is the small 30x10 sheet, "소형"; any other the medium 39x13,
 * "중형", the two sizes NameStickerSizeLayoutActivity offers) and how many stickers it makes.
 */
public class NameStickerItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public int layoutType;

    /** How many frames the sheet fills: each name fills its lineCount frames. */
    public int getCount() {
        int count = 0;
        for (StickerText text : stickers) {
            count += text.lineCount;
        }
        return count;
    }

    /** The size code the upload and the coupons use: "30x10" or "39x13". */
    public String getSizeCode() {
        return layoutType == 0 ? "30x10" : "39x13";
    }

    /** The sheet's design: 0 the plain one ("nstic01"), any other the second ("nstic02"). */
    public int designType;
    /** The names on the sheet, in order; each fills lineCount frames. */
    public ArrayList<StickerText> stickers = new ArrayList<StickerText>();
    /** The picture of the whole sheet as the editor saved it (read when StoragePaths.stickerPrefixDir + id + ".png" cannot be). */
    public String imagePath = "";

    /** The print page is 140 x 200 mm (points). */
    public static final float PAGE_WIDTH = 396.850403f;
    public static final float PAGE_HEIGHT = 566.929138f;

    /** A frame's top left on the print page, in points. */
    public static class StickerPosition implements Serializable {
        private static final long serialVersionUID = 1L;
        public float posX;
        public float posY;
    }

    /** Width of one sticker frame in points: 30 mm or 39 mm. */
    public float getFrameWidth() {
        return layoutType == 0 ? 85.03937f : 110.55118f;
    }

    /** Height of one sticker frame in points: 10 mm or 13 mm. */
    public float getFrameHeight() {
        return layoutType == 0 ? 28.346457f : 36.850395f;
    }

    public int getStickerCount() {
        return stickers.size();
    }

    /**
     * Where frame index lies on the print page: the frames fill a grid of as many whole frames
     * as the page holds (4 x 20 of 30x10, 3 x 15 of 39x13), centred on the page, row by row;
     * an index past the grid starts it again.
     */
    public StickerPosition getPosition(int index) {
        int columns = (int) (PAGE_WIDTH / getFrameWidth());
        int rows = (int) (PAGE_HEIGHT / getFrameHeight());
        int cell = index % (columns * rows);
        StickerPosition position = new StickerPosition();
        position.posX = (PAGE_WIDTH - columns * getFrameWidth()) / 2 + (cell % columns) * getFrameWidth();
        position.posY = (PAGE_HEIGHT - rows * getFrameHeight()) / 2 + (cell / columns) * getFrameHeight();
        return position;
    }

    /** Height of a text line in a frame: the whole frame, or half of it for two-line names (kind 1). */
    public float lineHeight(int kind, boolean firstLine) {
        return kind == 1 ? getFrameHeight() / 2 : getFrameHeight();
    }

    /**
     * Offset of a text line from the frame's top: the line's top (the second line of a two-line
     * name starts half way down) plus what centres the line's font size (StickerText.fontSizeFor,
     * default text size, textLength characters) in the line.
     */
    public float lineOffset(int kind, boolean firstLine, int textLength) {
        float top = kind == 1 && !firstLine ? getFrameHeight() / 2 : 0f;
        float fontSize = StickerText.fontSizeFor(layoutType, kind, null, textLength, !firstLine);
        return top + Math.max(0f, (lineHeight(kind, firstLine) - fontSize) / 2);
    }

    /** The name the sheet's files go by (its print picture is baseName() + "_namesticker_print.png"): the saved id. */
    public String baseName() {
        return String.valueOf(id);
    }
}
