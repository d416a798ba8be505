package app.cydavan.ui;

/**
 * One sample image of the phone case list (mobilecover image list): the phone size and case id it
 * shows and its image name; path is the local sample file a gallery item shows. An empty one (no
 * such pairing) has empty strings.
 */
public class CoverImage {
    public String phoneSize = "";
    public String caseId = "";
    public String imageName = "";
    public String path = "";

    /** Takes other's phone size, case id and image name, and path as the local sample file. */
    public void copyFrom(CoverImage other, String path) {
        this.phoneSize = other.phoneSize;
        this.caseId = other.caseId;
        this.imageName = other.imageName;
        this.path = path;
    }
}
