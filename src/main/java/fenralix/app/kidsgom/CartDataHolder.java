package fenralix.app.kidsgom;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What the kids book app shared for this member: the kids, their posts (page groups with photos),
 * the extra photos and the cover images. MainApplication.kidsInfo holds it; KidsBookPhotoSelectActivity
 * filters the posts of the selected kid by date, KidsBookMakeProductActivity reads coverList.
 */
public class CartDataHolder implements Serializable {
	public ArrayList<Kid> kids = new ArrayList<Kid>();
	public ArrayList<PageGroup> pageGroups = new ArrayList<PageGroup>();
	public ArrayList<ExtraPhoto> extraPhotos = new ArrayList<ExtraPhoto>();
	public ArrayList<Cover> coverList = new ArrayList<Cover>();

	public static class Kid implements Serializable {
		public int childId;
		public String name = "";
	}

	/** One post: its image and the photos written under it. */
	public static class PageGroup implements Serializable {
		public String groupId = "";
		public String itemId = "";
		public String imageUrl = "";
		public ArrayList<PagePhoto> photos = new ArrayList<PagePhoto>();
	}

	public static class PagePhoto implements Serializable {
		public int childId;
		public String itemId = "";
		public String date = "";
		public String imageUrl = "";
		public String thumbUrl = "";
		public String comment = "";
		public int width;
		public int height;
	}

	public static class ExtraPhoto extends PagePhoto {
	}

	public static class Cover implements Serializable {
		public String key = "";
		public String url = "";
	}
}
