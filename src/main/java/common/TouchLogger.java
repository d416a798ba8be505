package common;

import label.SizeLabel;

/** Print size labels in the photo print summaries. */
public class TouchLogger {

    /** Appends the label of print size sizeIndex (SizeLabel.SIZES) and then separator. */
    public static void appendLabel(int sizeIndex, StringBuilder builder, String separator) {
        SizeLabel.append(sizeIndex, builder, separator);
    }
}
