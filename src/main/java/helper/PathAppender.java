package helper;

import java.util.ArrayList;

import app.aluminum.util.CoreMathUtil;

/** The DicaBook photo picker's name for CoreMathUtil.appendAndAdd (appends name, adds the whole path to list). */
public final class PathAppender {

    private PathAppender() {
    }

    public static void appendAndAdd(StringBuilder builder, String name, ArrayList<String> list) {
        CoreMathUtil.appendAndAdd(builder, name, list);
    }
}
