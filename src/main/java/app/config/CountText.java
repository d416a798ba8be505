package app.config;

/** Builds "<text so far><count><suffix>" for count labels and messages ("3장", "5장을 선택해 주십시오."). */
public final class CountText {

    private CountText() {
    }

    /** Appends count and suffix to builder and returns the whole text. */
    public static String appendCount(StringBuilder builder, int count, String suffix) {
        return builder.append(count).append(suffix).toString();
    }
}
