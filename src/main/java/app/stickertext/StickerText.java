package app.stickertext;

import java.io.File;
import java.io.Serializable;

import app.storage.StoragePaths;

/**
 * One name of a name sticker sheet (cart type 27), as the upload reads it: the picture printed
 * beside the name (fileName, under StoragePaths.stickerRootDir), the name (text; kind 1 adds a
 * second line, secondText), its font, the text size chosen for it (sizeCode "S", "M" or "L";
 * anything else is "M") and how many frames of the sheet it fills (lineCount).
 */
public class StickerText implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The font the name is set in when none was chosen. */
    public static final String DEFAULT_FONT = "NanumGothic";

    /** 1 = two lines (text and secondText); any other kind one line. */
    public int kind;
    public String text = "";
    public String secondText = "";
    public String sizeCode = "M";
    /** The picture beside the name, a file name under StoragePaths.stickerRootDir. */
    public String fileName = "";
    /** How many frames of the sheet carry this name. */
    public int lineCount = 1;
    /** The font family chosen for the name; null or "" for the default one. */
    public String font;

    /** True when the picture beside the name is still on the device. */
    public boolean isValid() {
        return new File(StoragePaths.stickerRootDir + fileName).exists();
    }

    /** The font family the name is printed in. */
    public String fontName() {
        return font == null || font.isEmpty() ? DEFAULT_FONT : font;
    }

    /**
     * The font size (pt) of a line: layoutType 0 (30x10 sheet) starts from 9 pt, the 39x13 sheet
     * from 12 pt; two-line names (kind 1) take 60% of that, their second line 80% of the first;
     * sizeCode "S" / "L" scale it by 0.85 / 1.15. The size then shrinks so that textLength
     * characters (one em each) fit the text frame (20 mm or 26 mm wide).
     */
    public static float fontSizeFor(int layoutType, int kind, String sizeCode, int textLength, boolean secondLine) {
        float size = layoutType == 0 ? 9f : 12f;
        if (kind == 1) {
            size *= 0.6f;
            if (secondLine) {
                size *= 0.8f;
            }
        }
        if ("S".equals(sizeCode)) {
            size *= 0.85f;
        } else if ("L".equals(sizeCode)) {
            size *= 1.15f;
        }
        float frameWidth = layoutType == 0 ? 56.692913f : 73.70079f;
        if (textLength > 0 && size * textLength > frameWidth) {
            size = frameWidth / textLength;
        }
        return size;
    }
}
