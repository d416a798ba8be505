/*
 * Lets the user pick which posts of one child go into a kids book, then hands the picks to the
 * product-making screen. onCreate gathers entries from grouped page photos and from extra photos
 * whose dates fall in the book's range. Each entry gets a running index, which becomes its
 * selection key. The grid adapter shows thumbnails and toggles keys in selectedKeys, sending
 * single images with doubtful size or type through a warning dialog before selecting them. Next
 * requires pageCount - 2 selected keys and passes the matching photos in selection order.
 */
package fenralix.app.kidsgom;

import app.aluminum.util.ImageHelper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.book.model.ImageSources.Photo;

import java.util.ArrayList;

import app.upload.ImageWarningDialog;

import app.upload.MessageDialog;

import fenralix.app.PhotoActivity;

import fenralix.app.R;

public class KidsBookPhotoSelectActivity extends PhotoActivity implements View.OnClickListener {

	public com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	public KidsGomItem kidsBook;
	public PhotoAdapter adapter;
	public int itemSize;
	/**
	 * This default holder is replaced in onCreate by the application's shared instance, which
	 * onBackPressed passes back as an extra.
	 */
	public CartDataHolder kidsInfo = new CartDataHolder();
	

	public ArrayList<Photo> photos = new ArrayList<Photo>();
	public ArrayList<Photo> selectedPhotos = new ArrayList<Photo>();

	/**
	 * Keys are String forms of Photo.index. Their order is the click order, which decides the
	 * order of the list sent to the next screen.
	 */
	public ArrayList<String> selectedKeys = new ArrayList<String>();
	
	public GridView imageGrid;
	
	/**
	 * Both flags default to true when the extra is absent. They choose whether page-group photos
	 * and extra photos are gathered.
	 */
	public Boolean thinkEnabled;
	public Boolean portfolioEnabled;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns_photo_select_main);
		
		kidsBook = (KidsGomItem)getIntent().getSerializableExtra("KidsBook");
		kidsInfo = this.mainApplication.kidsInfo;
		
		thinkEnabled = getIntent().getBooleanExtra("Think", true);
		portfolioEnabled = getIntent().getBooleanExtra("Portfolio", true);
		// selectedKid is a position in kids, and every entry is filtered by the child id found
		// there.
		int realChildId = kidsInfo.kids.get(kidsBook.selectedKid).childId;
		
		photos.clear();
		
		// One counter numbers entries across both sources, so each index, and hence each selection
		// key, is unique within this list.
		long photoIdx = 0;
		if(thinkEnabled){
		for (CartDataHolder.PageGroup pg : kidsInfo.pageGroups)
		{
			// Gathers a group's page photos that have no usable image into one type "0" entry
			// shown with the group's image. The entry is added only if some comment text was
			// gathered.
			Photo gphoto = new Photo();
			gphoto.type = "0";
			gphoto.comment = "";
			for (CartDataHolder.PagePhoto pp : pg.photos)
			{
				// Both bounds of the date range are inclusive.
				if (pp.date.compareTo(kidsBook.startDate) >= 0 && 
				pp.date.compareTo(kidsBook.endDate) <= 0)
				{
					if (pp.childId == realChildId)
					{
						// Null, empty, a single space or the text "null" all count as no image,
						// which sends the page photo into the group entry.
						if(pp.imageUrl != null && !pp.imageUrl.equals("") && !pp.imageUrl.equals(" ") && !pp.imageUrl.equals("null")){
							Photo photo = new Photo();
							photo.comment = "";
							photo.thumbUrl = pp.thumbUrl;
							photo.imageUrl = pp.imageUrl;
							photo.type = "1";
							photo.index = photoIdx++;
							photo.groupId = pg.groupId;
							photo.itemId = pg.itemId;
							photo.comment = pp.comment;
							// The file name is the last path segment before any query. For
							// example, "a/b/pic.png?x=1" with child id 7 gives extension "png" and
							// fileName "7pic.png", while "a/b/pic?x=1" gives "jpg" and "7pic.jpg".
							String[] urlArray = photo.imageUrl.split("\\?");
							String[] tempArray = urlArray[0].split("\\/");
							String fileName = tempArray[tempArray.length - 1];
							photo.extension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf(".") + 1);
							if (photo.extension.equals(""))
							{
								photo.extension = "jpg";
								photo.fileName = realChildId + fileName + ".jpg";
							}
							else
							{
								photo.fileName = realChildId + fileName;
							}
							photo.width = pp.width;
							photo.height = pp.height;
							photo.date = pp.date;
							photos.add(photo);
						}
						else
						{
							gphoto.imageUrl = gphoto.thumbUrl = pg.imageUrl;
							gphoto.groupId = pg.groupId;
							gphoto.itemId = pp.itemId;
							// Comments of several page photos are joined with line breaks. Size,
							// date and item id come from the last page photo seen.
							if (!gphoto.comment.equals(""))
							{
								gphoto.comment += "\n" + pp.comment;
							}
							else
							{
								gphoto.comment = pp.comment;
							}
							String[] urlArray = gphoto.imageUrl.split("\\?");
							String[] tempArray = urlArray[0].split("\\/");
							String fileName = tempArray[tempArray.length - 1];
							gphoto.extension = fileName.substring(fileName.lastIndexOf(".") + 1);
							if (gphoto.extension.equals(""))
							{
								gphoto.extension = "jpg";
								gphoto.fileName = realChildId + fileName + ".jpg";
							}
							else
							{
								gphoto.fileName = realChildId + fileName;
							}

							gphoto.width = pp.width;
							gphoto.height = pp.height;
							gphoto.date = pp.date;
						}
					}
				}
			}
			
			// The group entry is numbered after the group's single photos, so it follows them in
			// the grid.
			if (gphoto.type.equals("0") && !gphoto.comment.equals(""))
			{
				gphoto.index = photoIdx++;
				photos.add(gphoto);
			}
		}
		}
		
		if(portfolioEnabled){
			for (CartDataHolder.ExtraPhoto ep : kidsInfo.extraPhotos)
			{
				// Extra photos use the same child filter and inclusive date range as page photos.
				if (ep.childId == realChildId && ep.date.compareTo(kidsBook.startDate) >= 0 && ep.date.compareTo(kidsBook.endDate) <= 0)
				{
					Photo photo = new Photo();
					photo.type = "1";   //1:단일사진 0:그룹이미지
					photo.index = photoIdx++;
					photo.thumbUrl = ep.thumbUrl;
					photo.imageUrl = ep.imageUrl;
					photo.itemId = ep.itemId;
					photo.comment = ep.comment;
					
					String[] urlArray = photo.imageUrl.split("\\?");
					String[] tempArray = urlArray[0].split("\\/");
					String fileName = tempArray[tempArray.length - 1];
					photo.extension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf(".") + 1);
					if (photo.extension.equals(""))
					{
						photo.extension = "jpg";
						photo.fileName = realChildId + fileName + ".jpg";
					}
					else
					{
						photo.fileName = realChildId + fileName;
					}
					photo.width = ep.width;
					photo.height = ep.height;
					photo.date = ep.date;
					photos.add(photo);
				}
			}
		}
		
		imageGrid = (GridView) this.findViewById(R.id.ImageGrid);
		selectedKeys.clear();
		this.findViewById(R.id.btnBack).setOnClickListener(this);
		this.findViewById(R.id.btnNext).setOnClickListener(this);
		
		((TextView)this.findViewById(R.id.txtDetailTitle)).setText("포스트 선택(0/"+(kidsBook.pageCount - 2)+")");
		
	    Display display = getWindowManager().getDefaultDisplay();
	    
	    int desiredWidth = display.getWidth();

	    int maxwidth = desiredWidth;
	    
	    int numColumns = this.getResources().getInteger(R.integer.grid_col_count);
	    

		int horizontalSpacing = this.getResources().getDimensionPixelSize(R.dimen.grid_item_spacing);
		// Splits the screen width into numColumns squares with spacing on both outer edges. For
		// example, width 1080, 3 columns and spacing 10 give (1080 - 40) / 3 = 346 pixels after
		// integer division.
		itemSize = (maxwidth - (numColumns + 1) * horizontalSpacing) / numColumns;
		if (adapter == null) {
			adapter = new PhotoAdapter();
			imageGrid.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		Intent intent = new Intent(this, KidsBookOptionSelectActivity.class);
		intent.putExtra("From_Select", true);
		intent.putExtra("Design", kidsBook.design);
		intent.putExtra("Product", kidsBook.product);
		intent.putExtra("KidsInfo", kidsInfo);
		intent.putExtra("SelKid", kidsBook.selectedKid);
		// The option screen receives 0 for a 24-page book and 1 for any other page count.
		if (kidsBook.pageCount == 24)
		{
			intent.putExtra("SelPageCnt", 0);
		}
		else
		{
			intent.putExtra("SelPageCnt", 1);
		}
		intent.putExtra("SelPaper", kidsBook.paper);
		intent.putExtra("Think", thinkEnabled);
		intent.putExtra("Portfolio", portfolioEnabled);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btnBack:
			this.onBackPressed();
			break;
		case R.id.btnNext:
			// The grid blocks picks beyond pageCount - 2, so passing this check means the count
			// has been reached exactly.
			if (selectedKeys.size() < kidsBook.pageCount - 2)
			{
				MessageDialog dlg = new MessageDialog(this, "포스트를 더 선택해야 합니다.");
				dlg.show();
				return;
			}
			selectedPhotos.clear();
			// Looping over keys first keeps the click order, and each key matches one photo
			// because indexes are unique.
			for (String key : selectedKeys)
			{
				for (Photo p : photos)
				{
					if (key.equals(String.valueOf(p.index)))
					{
						selectedPhotos.add(p);
					}
				}
			}
			Intent intent = new Intent(this, KidsBookMakeProductActivity.class);
	    	// 선택 사진 목록 전송.
	    	intent.putExtra("KIDSBOOK", kidsBook);    	
	    	intent.putExtra("selectList", selectedPhotos);
	    	startActivity(intent);
	    	finish();
	    	this.overridePendingTransition(0, 0);
			break;
		}
	}

	public class PhotoAdapter extends BaseAdapter {
		
		public LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Only new cells are inflated and sized. The overlay visibility is reset on every
			// bind, so a reused cell doesn't show an old selection.
			if (convertView == null) {
				view = inflater.inflate(R.layout.selphoto_item, null);
				view.setLayoutParams(new GridView.LayoutParams(itemSize, itemSize));
			}
			 
			final Photo photo = photos.get(position);
			final String id = String.valueOf(photo.index);
			if(selectedKeys.contains(id)){
				view.findViewById(R.id.disImage).setVisibility(View.VISIBLE);
			}else{
				view.findViewById(R.id.disImage).setVisibility(View.GONE);
			}
			
			ImageView image = (ImageView) view.findViewById(R.id.thumbImage);
			
			try {
	        		imageLoader.displayImage(photo.thumbUrl, image, displayOptions, null);
	        	} catch (OutOfMemoryError e) {
	        		e.printStackTrace();
	        	}
			// The id and position are stored in the view's tags, so the click handler reads the
			// current binding of a recycled cell.
			view.setTag(id);        
			view.setTag(R.string.KEY_PARAM_1, position);
			view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String selId = (String)v.getTag();
					int pos = (Integer)v.getTag(R.string.KEY_PARAM_1);
					Photo photo = photos.get(pos);
					// A click on a selected cell deselects it with no dialog.
					if(selectedKeys.contains(selId)){
						v.findViewById(R.id.disImage).setVisibility(View.GONE);
						selectedKeys.remove(selId);
					}else{
						if(selectedKeys.size() >= kidsBook.pageCount - 2)
						{
							MessageDialog dlg = new MessageDialog(KidsBookPhotoSelectActivity.this, "포스트를 더 선택할수 없습니다.");
							dlg.show();
							return;
						}
						
						final ImageWarningDialog iwd = new ImageWarningDialog(KidsBookPhotoSelectActivity.this);
						iwd.showApplyAll = true;
						
						int w = photo.width;
						int h = photo.height;
						String ext = photo.extension;
						
						int minW = 0;
						int minH = 0;
						// Group entries get 960x960 and single photos 784x662 as the minimum size
						// given to the dialog.
						if (photo.type.equals("0"))
						{
							minW = 960;
							minH = 960;
						}
						else
						{
							minW = 784;
							minH = 662;
						}
						
						iwd.minWidth = minW;
						iwd.minHeight = minH;
						
						iwd.imageWidth = w;
						iwd.imageHeight = h;
						
						// On the dialog path, selection happens only when the dialog closes
						// confirmed. The title is refreshed here because the early returns below
						// skip the refresh at the end.
						iwd.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								if (((ImageWarningDialog)dialog).confirmed)
								{
									v.findViewById(R.id.disImage).setVisibility(View.VISIBLE);
									selectedKeys.add(selId);
									TextView tv = (TextView)KidsBookPhotoSelectActivity.this.findViewById(R.id.txtDetailTitle);
									StringBuilder sb = new StringBuilder();
									sb.append("포스트 선택(");
									ImageHelper.appendListSize(selectedKeys, sb, "/");
									sb.append((kidsBook.pageCount - 2)).append(")");
									tv.setText(sb.toString());
								}
							}
						});
						// Only single photos are checked. Over 13000 on either side reports HIGH,
						// below the minimum reports LOW, and any extension other than jpg, jpeg or
						// png, in any case, reports PNG. For example, a 700x900 jpg is LOW because
						// 700 < 784.
						if (!photo.type.equals("0"))
						{
							if (ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png"))
							{
								if (w > 13000 || h > 13000)
								{
									iwd.paths.add(photo.thumbUrl);
									iwd.reasons.add("HIGH");
									iwd.singleImage = true;
									iwd.show();
									return;
								}
								if (w < minW || h < minH)
								{
									iwd.paths.add(photo.thumbUrl);
									iwd.reasons.add("LOW");
									iwd.singleImage = true;
									iwd.show();
									return;
								}
							}
							else
							{
								iwd.paths.add(photo.thumbUrl);
								iwd.reasons.add("PNG");
								iwd.singleImage = true;
								iwd.show();
								return;
							}
						}
						// Group entries, and single photos that pass every check, are selected
						// directly without a dialog.
						v.findViewById(R.id.disImage).setVisibility(View.VISIBLE);
						selectedKeys.add(selId);
					}
					// Runs after a direct select or a deselect.
					TextView tv = (TextView)KidsBookPhotoSelectActivity.this.findViewById(R.id.txtDetailTitle);
					StringBuilder sb = new StringBuilder();
					sb.append("포스트 선택(");
					ImageHelper.appendListSize(selectedKeys, sb, "/");
					sb.append((kidsBook.pageCount - 2)).append(")");
					tv.setText(sb.toString());
			
				}
				
			});
			return view;
			
		}
		
	}
}
