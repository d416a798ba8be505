/*
 * Names an image by folder and index numbers, and builds its path under the book layout directory.
 */
package app.book.model;

import java.io.Serializable;

import app.storage.StoragePaths;

public class ImagePaths implements Serializable {
    public String folder = "";
    public String fileName = "";
    public String extension = "";
    public String prefix = "";
    public String index = "";
    public String subIndex = "0";
    public ImagePaths() {}

    /**
     * Joins bookLayoutDir, folder, an underscore and index: folder "cover" with index "3" gives
     * bookLayoutDir + "cover_3". getSubIndexedPath does the same with subIndex, which starts as
     * "0".
     */
    public String getIndexedPath(){
        return StoragePaths.bookLayoutDir + folder + "_" + index;
    }

    public String getSubIndexedPath(){
        return StoragePaths.bookLayoutDir + folder + "_" + subIndex;
    }
}
