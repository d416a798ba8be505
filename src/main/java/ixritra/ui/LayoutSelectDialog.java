/*
 * Dialog that shows layout thumbnails in rows of three for a page and records which one the user
 * tapped. The constructor derives a theme name from the page's photo count and a size code from
 * the row argument. loadItems then filters the shared layout lists by both. onCreate builds the
 * grid, and picking another division count from the title reloads and repopulates it. The caller
 * reads selectedIndex, selectedItem and applyToAll after the dialog closes.
 */
package ixritra.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.book.model.ImagePaths;
import app.book.model.PageView;
import app.cydavan.LayoutStore;
import app.storage.FileDownloader;
import app.storage.ImageUtils;

import java.util.ArrayList;

import fenralix.app.R;

public class LayoutSelectDialog extends Dialog {
	//UI Resources
	public LinearLayout layoutContainer;

	//Dialog Result
	public int selectedIndex = -1;
	/**
	 * Stays null, and selectedIndex stays -1, when the dialog closes without a thumbnail being
	 * tapped.
	 */
	public ImagePaths selectedItem = null;
	public String themeName = "";
	public int bookType = 0;
	public String sizeCode = "88";
	public boolean applyToAll = false;

	//Theme Items
	public ArrayList<ImagePaths> items = new ArrayList<ImagePaths>();	
	
	public PageView book;
	public Context context;

	public String[] layoutNames = {"1분할", "2분할", "3분할", "4분할", "5분할", "6분할"};


	/**
	 * Rebuilds items from the list that matches bookType: 2 uses the pro layouts, 3 uses the ep
	 * layouts and anything else uses the cover layouts. That list is loaded first when it is null
	 * or empty. Only entries whose fileName equals themeName and whose prefix equals sizeCode are
	 * kept, so a name with no match leaves items empty.
	 */
	public void loadItems() {
		items.clear();
		ArrayList<ImagePaths> themes = new ArrayList<ImagePaths>();
		Context ctx = this.getContext();

		if(bookType == 2) {
			if(LayoutStore.proLayouts == null || LayoutStore.proLayouts.size() < 1) {
				LayoutStore.loadLayouts(2, ctx);
			}
			themes = LayoutStore.proLayouts;
		}
		else if(bookType == 3) {
			if(LayoutStore.epLayouts == null || LayoutStore.epLayouts.size() < 1) {
				LayoutStore.loadLayouts(1, ctx);
			}
			themes = LayoutStore.epLayouts;
		}
		else {
			if(LayoutStore.coverLayouts == null || LayoutStore.coverLayouts.size() < 1) {
				LayoutStore.loadLayouts(0, ctx);
			}
			themes = LayoutStore.coverLayouts;
		}

		for(ImagePaths item : themes) {
			if(item.fileName.equals(themeName)) {
				if(item.prefix.equals(sizeCode)) {
					items.add(item);
				}
			}
		}
	}

	public LayoutSelectDialog(Context context, PageView book, int cellRows) {
		super(context);

		this.context = context;
		this.book = book;

		int layoutcode = book.layoutCode;				
		int photoCount = book.photos.size();
		// For example, a page with four photos gets the theme name "4분할".
		themeName = photoCount + "분할";
		bookType = book.bookType;

		if(bookType == 2 || bookType == 3)
			layoutNames = new String[]{"1분할", "2분할"};

		// Maps the row argument to a size code; for example 7 gives "68" and 5 gives "1010", while
		// unlisted values keep the default "88".
		if(cellRows == 3 || cellRows == 9) {
			sizeCode = "88";
		}
		else if(cellRows == 2 || cellRows == 7) {
			sizeCode = "68";
		}
		else if(cellRows == 1) {
			sizeCode = "57";
		}
		else if(cellRows == 5) {
			sizeCode = "1010";
		}
		else if(cellRows == 8) {
			sizeCode = "1212";
		}
		else if(cellRows == 6 || cellRows == 4) {
			sizeCode = "66";
		}

		loadItems();
	}


	public final void populateList() {
		layoutContainer.removeAllViews();
		
		LinearLayout a_line = null;
		context.getAssets();
		// Indexes 0, 3, 6 and so on start a new horizontal row, so seven items give rows of three,
		// three and one. The tag holds the item index for the click handler.
		for(int a_i = 0; a_i < items.size(); a_i++) {
			if(a_i%3 == 0) {
				a_line = new LinearLayout(context);
				a_line.setOrientation(LinearLayout.HORIZONTAL);
				layoutContainer.addView(a_line);
			}			
			
			ImageView a_img = new ImageView(context);
			a_img.setScaleType(ImageView.ScaleType.FIT_XY);
			a_img.setBackgroundColor(Color.GRAY);
			a_img.setPadding(1, 1, 1, 1);
			a_img.setImageBitmap(FileDownloader.decodeBitmap(items.get(a_i).getIndexedPath(), 300));
			a_img.setTag(a_i);
			a_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int a_index = (Integer)v.getTag();
					selectedIndex = a_index;
					selectedItem = items.get(a_index);
					LayoutSelectDialog.this.dismiss();
				}
			});

			TableRow.LayoutParams a_params;

			// Thumbnails are 142 by 71 dp for the listed layout codes and 111 by 71 dp otherwise,
			// each with a 1 dp bottom and right margin.
			if(book.layoutCode == 3 || book.layoutCode == 9 || book.layoutCode == 5 || book.layoutCode == 8 || book.layoutCode == 6 || book.layoutCode == 4)
				a_params = new TableRow.LayoutParams(ImageUtils.dpToPx(context, 142.0F), ImageUtils.dpToPx(context, 71.0F));
			else
				a_params = new TableRow.LayoutParams(ImageUtils.dpToPx(context, 111.0F), ImageUtils.dpToPx(context, 71.0F));
			
			a_params.bottomMargin = ImageUtils.dpToPx(context, 1.0F);
			a_params.rightMargin = ImageUtils.dpToPx(context, 1.0F);
			
			a_line.addView(a_img, a_params);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		this.setContentView(R.layout.dlg_set_layout);		
		this.setCanceledOnTouchOutside(true);
		((TextView)findViewById(R.id.txtThemeName)).setText(themeName);

		findViewById(R.id.txtThemeName).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final AlertDialog.Builder a_builder = new AlertDialog.Builder(context);
				a_builder.setTitle("레이아웃 선택");								
				a_builder.setItems(layoutNames, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choosing the name already shown does nothing. A new name reloads items
						// with the unchanged sizeCode and rebuilds the grid.
						if(!themeName.equals(layoutNames[which])) {
							themeName = layoutNames[which];
							((TextView)LayoutSelectDialog.this.findViewById(R.id.txtThemeName)).setText(themeName);

							loadItems();
							populateList();
						}
					}
				});
				
				AlertDialog a_dialog = a_builder.create();
				a_dialog.show();
			}
		});
		
		//Checkbox 처리 - bookType이 0일 때만 사용 가능하도록 한다.
		if(book.bookType != 0)
			((CheckBox)findViewById(R.id.chkApplyAll)).setEnabled(false);
		
		// applyToAll follows the checkbox on each click, so it stays false while the box is
		// disabled for non-zero book types.
		findViewById(R.id.chkApplyAll).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyToAll = ((CheckBox)LayoutSelectDialog.this.findViewById(R.id.chkApplyAll)).isChecked();
			}
		});
		
		//리스트 처리
		layoutContainer = findViewById(R.id.layoutList);
		// populateList needs layoutContainer, so it can run only after the view is found here.
		populateList();
	}
}
