package helper;

import java.util.ArrayList;

import aluminum.ListHelper;

/** The DicaBook photo picker's name for aluminum.ListHelper.addAndStartBuilder (records url, starts a path builder). */
public final class UrlListHelper {

    private UrlListHelper() {
    }

    public static StringBuilder addAndStart(ArrayList<String> urls, String url) {
        return ListHelper.addAndStartBuilder(urls, url);
    }
}
