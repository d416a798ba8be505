/*
 * Lets the user choose a square print product and then its photos. Five tabs each map to a size
 * code. refreshTabs fills filteredItems with the sellingItems whose categoryNo equals that code,
 * builds productNames in the same order, and updates the gallery, name label and prices.
 * currentPage is the shared index into filteredItems and productNames, moved by the arrows,
 * selectProduct and the initial-selection lookup. On Next, PrepareImageTask loads the item's
 * layout XML and starts SelectMainActivity with request code 10. A successful result then forwards
 * tab, item and paper settings to PhotoSettingActivity.
 */
package fenralix.app.pelredor.square;

import app.norvevex.FormatConverter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import data.PhotoDataUtil;

import app.book.model.PriceInfo2;
import app.book.model.BookLayout;
import app.book.model.ContentItem2;
import app.book.model.SelectedPhotos;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.storage.FileDownloader;

import app.upload.PaperSettingDialog;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.pelredor.id.SelectMainActivity;
import fenralix.app.utils.OneFlingGallery;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import app.printsquare.ProductSquareSelectListener;

public class ProductSquareSelectActivity extends PhotoActivity implements View.OnClickListener

{
	public static final int defaultValue = 0;

    /**
     * Selected tab index, from 0 to 4. It maps to btnTab4, 5, 6, 11 and 12 in that order, and to
     * the codes from sizeCodeForTab. It is also forwarded as key_param2.
     */
    public int tab = 0;
	/**
	 * Set to 1 or 0 from the settings dialog's glossy flag. It is handed back to the dialog as
	 * paperType > 0 and forwarded as key_param4.
	 */
	public int paperType = 1;
	/**
	 * Set to 1 or 0 from the dialog's correction flag and forwarded as key_param5.
	 */
	public int doubleSided = 1;
	/**
	 * Created on the first non-empty refreshTabs. It keeps a reference to filteredItems itself, so
	 * that list must be changed in place.
	 */
	public ProductSquareSelectActivity.ThumbnailAdapter adapter;

	/**
	 * True only when launched with key_param1. refreshTabs uses it once to move currentPage to
	 * selectedItem, then clears it.
	 */
	public boolean initialSelection = false;
	public ContentItem2 selectedItem;
	public OneFlingGallery gallery;
	/**
	 * Is not reset when the tab changes. selectProduct wraps it to 0 when it runs past the new
	 * tab's item count.
	 */
	public int currentPage = 0;

    /**
     * The layout parsed by PrepareImageTask. It stays null when download or parsing fails.
     */
    public BookLayout document;
	public TextView productNameView;
	/**
	 * Holds one entry per filteredItems entry, at the same index. It is emptied when the chosen
	 * tab has no items.
	 */
	public String[] productNames;

	// tab등으로 변경할때 사용하는 아이템
    public ArrayList<ContentItem2> filteredItems = new ArrayList<>();
	// 모든 item
	public ArrayList<ContentItem2> sellingItems = new ArrayList<ContentItem2>();

	public ProductSquareSelectActivity()
	{

	}
	@Override
	public void onBackPressed() {
		// Back takes the same restartMainHome(5) path as btnBack.
		restartMainHome(5);
	}
	@SuppressLint("NewApi")
    @Override
	public void onClick( View v )
	{
		int id = v.getId();
		switch( id )
		{
		// 탭 선택후 갤러리의 데이터 갱신

		case R.id.btnTab11:
		case R.id.btnTab12:
		case R.id.btnTab4:
		case R.id.btnTab5:
		case R.id.btnTab6:
			// The tab index order differs from the order of the case labels. btnTab4 maps to 0 and
			// btnTab12 maps to 4, matching sizeCodeForTab.
			int selectedTab = 0;
			switch( id )
			{
			case R.id.btnTab4:
                selectedTab = 0;
				break;
			case R.id.btnTab5:
                selectedTab = 1;
				break;
			case R.id.btnTab6:
                selectedTab = 2;
				break;
			case R.id.btnTab11:
                selectedTab = 3;
				break;
			case R.id.btnTab12:
                selectedTab = 4;
				break;
			}
			tab = selectedTab;
			refreshTabs();
			break;
		case R.id.txtProduct:
			AlertDialog.Builder alert = new android.app.AlertDialog.Builder( this, AlertDialog.THEME_HOLO_LIGHT );
			alert.setTitle( "폴라로이드 디자인 선택" );
			// The dialog lists productNames, so the index picked equals the gallery position of
			// the same item.
			alert.setItems( productNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					if (gallery != null)
					{
						gallery.setSelection( which );
					}
				}
			} );
			alert.create().show();

			break;
		case R.id.btnGoPrevPage:
			// With currentPage 0 the press is ignored, so the index never goes negative.
			if (currentPage > 0) {
				currentPage -= 1;
				selectGalleryItem(currentPage );
			}
			break;
		case R.id.btnGoNextPage:
			// With 3 names, page 2 is the last and a further press is ignored. With no names the
			// limit is -1, so both arrows do nothing.
			if (currentPage < (productNames.length-1)) {
				currentPage += 1;
				selectGalleryItem(currentPage);
			}
			break;
		case R.id.btnBack:
			restartMainHome(5);
			break;
		case R.id.btnNext:
            // The task reads currentPage and filteredItems when it runs, not when it is created.
            new PrepareImageTask().execute();
			break;
		case R.id.ivPaperSetting:
			PaperSettingDialog settingDialog = new PaperSettingDialog(ProductSquareSelectActivity.this,
					doubleSided > 0,
					paperType > 0
			);
			settingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Every dismissal copies both dialog flags back into paperType and
					// doubleSided.
					if (settingDialog.glossy) {
						paperType = 1;
					} else {
						paperType = 0;
					}

					if (settingDialog.correction) {
						doubleSided = 1;
					} else {
						doubleSided = 0;
					}

				}
			});

			settingDialog.show();
			break;
		}

	}

	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.print_square_product_select);

		// These keys match the extras this activity later sends to PhotoSettingActivity, so that
		// screen can reopen this one on the same tab and item.
		initialSelection = getIntent().getBooleanExtra( "key_param1", false );
		if( initialSelection )
		{
            tab = getIntent().getIntExtra("key_param2", 0);
			selectedItem = (ContentItem2) getIntent().getSerializableExtra( "key_param3" );
		}

		findViewById( R.id.btnTab4 ).setOnClickListener( this );
		findViewById( R.id.btnTab5 ).setOnClickListener( this );
		findViewById( R.id.btnTab6 ).setOnClickListener( this );
		findViewById( R.id.btnTab11 ).setOnClickListener( this );
		findViewById( R.id.btnTab12 ).setOnClickListener( this );


		gallery = (OneFlingGallery) findViewById(R.id.gallery);
		gallery.setAlwaysDrawnWithCacheEnabled(true);
		productNameView = (TextView) findViewById(R.id.txtProduct);
		productNameView.setOnClickListener(this);
		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.ivPaperSetting).setOnClickListener(this);

		// 갤러리 아이템 선택 리스너
		gallery.setOnItemSelectedListener( new ProductSquareSelectListener( this ));
        // The items must be loaded before refreshTabs, because filtering reads sellingItems.
        sellingItems.addAll(PhotoDataUtil.getItems(this));
        refreshTabs();
	}

	/**
	 * Resets all five tabs to clickable and unhighlighted, then disables and highlights the
	 * current tab. It then rebuilds the item list, product names, gallery and prices for that tab.
	 */
	public final void refreshTabs()
	{
		((RelativeLayout) findViewById( R.id.btnTab4 )).setClickable( true );
		((RelativeLayout) findViewById( R.id.btnTab5 )).setClickable( true );
		((RelativeLayout) findViewById( R.id.btnTab6 )).setClickable( true );
		((RelativeLayout) findViewById( R.id.btnTab11 )).setClickable( true );
		((RelativeLayout) findViewById( R.id.btnTab12 )).setClickable( true );

		((TextView) findViewById( R.id.txtTab4 )).setTextColor( Color.parseColor( "#313431" ) );
		((TextView) findViewById( R.id.txtTab5 )).setTextColor( Color.parseColor( "#313431" ) );
		((TextView) findViewById( R.id.txtTab6 )).setTextColor( Color.parseColor( "#313431" ) );
		((TextView) findViewById( R.id.txtTab11 )).setTextColor( Color.parseColor( "#313431" ) );
		((TextView) findViewById( R.id.txtTab12 )).setTextColor( Color.parseColor( "#313431" ) );

		((RelativeLayout) findViewById( R.id.btnTab4 )).setBackgroundResource( R.drawable.tab_btn_h );
		((RelativeLayout) findViewById( R.id.btnTab5 )).setBackgroundResource( R.drawable.tab_btn_h );
		((RelativeLayout) findViewById( R.id.btnTab6 )).setBackgroundResource( R.drawable.tab_btn_h );
		((RelativeLayout) findViewById( R.id.btnTab11 )).setBackgroundResource( R.drawable.tab_btn_h );
		((RelativeLayout) findViewById( R.id.btnTab12 )).setBackgroundResource( R.drawable.tab_btn_h );

		switch( this.tab )
		{
		case 0:
			((RelativeLayout) findViewById( R.id.btnTab4 )).setClickable( false );
			((TextView) findViewById( R.id.txtTab4 )).setTextColor( Color.parseColor( "#ff5014" ) );
			((RelativeLayout) findViewById( R.id.btnTab4 )).setBackgroundResource( R.drawable.tab_btn );
			break;
		case 1:
			((RelativeLayout) findViewById( R.id.btnTab5 )).setClickable( false );
			((TextView) findViewById( R.id.txtTab5 )).setTextColor( Color.parseColor( "#ff5014" ) );
			((RelativeLayout) findViewById( R.id.btnTab5 )).setBackgroundResource( R.drawable.tab_btn );
			break;
		case 2:
			((RelativeLayout) findViewById( R.id.btnTab6 )).setClickable( false );
			((TextView) findViewById( R.id.txtTab6 )).setTextColor( Color.parseColor( "#ff5014" ) );
			((RelativeLayout) findViewById( R.id.btnTab6 )).setBackgroundResource( R.drawable.tab_btn );
			break;
		case 3:
			((RelativeLayout) findViewById( R.id.btnTab11 )).setClickable( false );
			((TextView) findViewById( R.id.txtTab11 )).setTextColor( Color.parseColor( "#ff5014" ) );
			((RelativeLayout) findViewById( R.id.btnTab11 )).setBackgroundResource( R.drawable.tab_btn );
			break;
		case 4:
			((RelativeLayout) findViewById( R.id.btnTab12 )).setClickable( false );
			((TextView) findViewById( R.id.txtTab12 )).setTextColor( Color.parseColor( "#ff5014" ) );
			((RelativeLayout) findViewById( R.id.btnTab12 )).setBackgroundResource( R.drawable.tab_btn );
			break;
		default:
			// A tab outside 0 to 4 returns here and leaves the list, names and prices as they
			// were.
			return;
		}

		// The list is cleared in place, not replaced, so the adapter that holds this same list
		// sees the new items.
		filteredItems.clear();


		ArrayList<ContentItem2> tabItemList = new ArrayList<>();
		String s = sizeCodeForTab(this.tab);
		if (!s.equals("")) {
			for (int i = 0; i<sellingItems.size(); i++) {
				ContentItem2 item = sellingItems.get(i);
				// An item matches when its categoryNo equals the size code. For tab 1, only items
				// with "S5x5" are kept, each added through copy().
				if (s.equals(item.categoryNo)) {
					tabItemList.add(sellingItems.get(i).copy());
				}
			}
		}
		filteredItems.addAll(tabItemList);
		// An empty tab empties the names and the gallery, shows an error and returns before the
		// gallery selection and prices are updated.
		if (filteredItems == null || filteredItems.size() < 1) {
			productNames = new String[0];
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			Toast.makeText(this, "상품정보가 잘못되었습니다.", Toast.LENGTH_SHORT).show();
			return;
		}

		if(initialSelection)
		{
			// The lookup runs only once. If selectedItem is not in this tab, currentPage keeps its
			// earlier value. selectedItem.id must not be null.
			initialSelection = false;
			for( int i = 0; i < filteredItems.size(); i++ )
			{
				if( selectedItem.id.equals(filteredItems.get( i ).id ) )
				{
					currentPage = i;
					break;
				}
			}
		}

		productNames = new String[filteredItems.size()];
		for (int i = 0; i<filteredItems.size(); i++) {
			productNames[i] = filteredItems.get(i).name;
		}

		// Runs before the gallery is updated and clamps currentPage. Going from page 4 of a
		// five-item tab to a three-item tab yields page 0, which selectGalleryItem then uses.
		selectProduct(currentPage);
		if (adapter == null)
		{
			adapter = new ProductSquareSelectActivity.ThumbnailAdapter(this, filteredItems);
			gallery.setAdapter(adapter);
		}
		else
		{
			adapter.notifyDataSetChanged();
		}

		// Runs after the adapter is set or notified, so the gallery already holds the new items.
		selectGalleryItem(currentPage);

		// 가격세팅
		String sizeCode = sizeCodeForTab(this.tab);
		if (!sizeCode.equals("")) {
			// The pattern groups thousands, so 12000 formats as "12,000" before the won suffix is
			// added.
			DecimalFormat format = new DecimalFormat("#,##0");
			PriceInfo2 item = PhotoDataUtil.getPriceInfo(this,sizeCode);
			// With no price data for the size code, the screen shows a message and leaves through
			// restartMainHome(5) without setting any prices.
			if (item == null) {
				Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
				restartMainHome(5);
				return;
			}
			{
				TextView price = (TextView) findViewById(R.id.txtOriginalPrice);
				StringBuilder sb = new StringBuilder();
				price.setText(FormatConverter.formatAndAppend(format, item.sellingPrice, sb, "원"));
				// The selling price is struck through as the original price. The discount price
				// follows it after an arrow.
				price.setPaintFlags(price.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
				price = (TextView) findViewById(R.id.txtSellingPrice);
				sb = new StringBuilder();
				sb.append("→");
				price.setText(FormatConverter.formatAndAppend(format, item.discountPrice, sb,"원"));
			}
		}
	}

	public void onActivityResult(	int requestCode,
									 int resultCode,
									 Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so the user stays on this screen.
		if( resultCode != Activity.RESULT_OK )
		{
			return;
		}
		// Only request 10, started by PrepareImageTask, continues to PhotoSettingActivity. This
		// screen is then finished, so it leaves the back stack.
		if (requestCode == 10) {
			Intent intent = new Intent( this, PhotoSettingActivity.class);
			intent.putExtra( "key_param2", this.tab); 			// 탭위치
			intent.putExtra( "key_param3", this.filteredItems.get( currentPage )); 	// 선택한 아이템
			intent.putExtra( "key_param4", paperType); 			// paperType
			intent.putExtra( "key_param5", doubleSided); 		// doubleSided
			startActivity( intent );
			finish();
		}



	}

	/**
	 * Returns the size code for a tab index. Any index outside 0 to 4 falls back to "S4x4", the
	 * same as tab 0.
	 */
	public final String sizeCodeForTab(int tabType) {
		switch (tabType)
		{
			case 0:
				return "S4x4";
			case 1:
				return "S5x5";
			case 2:
				return "S6x6";
			case 3:
				return "S11x11";
			case 4:
				return "S12x12";
		}
		return "S4x4";

	}

	/**
	 * Loads the chosen item's layout off the UI thread, showing photoLoader meanwhile.
	 * onPostExecute then either opens the photo picker or reports a failure.
	 */
	public class PrepareImageTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            if(photoLoader != null)
            {
                photoLoader.show();
            }
        }
 
        @Override
        public Void doInBackground(Void... params)
        {
            // The field is reset first, so a failure leaves it null, which is what onPostExecute
            // tests.
            document = null;
            try
            {

                String xmlPath = PhotoDataUtil.getLocalPath(filteredItems.get(currentPage).xmlUrl);
                File xmlFile = new File(xmlPath);

                // Downloads only when no local copy exists, so an existing file is parsed as it
                // is.
                if (!xmlFile.exists())
                {
                    FileDownloader.download(filteredItems.get(currentPage).xmlUrl, xmlPath);
                }

                document = new BookLayout( xmlPath);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            catch(OutOfMemoryError e)
            {
                e.printStackTrace();
            }
 
            return null;
        }
 
        @Override
        public void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if(photoLoader != null)
            {
                photoLoader.dismiss();
            }

            if (document == null ? false : true) {

				float fltMaxWidth = 0.0f;
				float fltMaxHeight = 0.0f;
				for (BookLayout.FrameEntry f : document.frames)
				{
					if (f.width > fltMaxWidth){
						fltMaxWidth = f.width;
					}
					if (f.height > fltMaxHeight){
						fltMaxHeight = f.height;
					}
				}


				int pType = tab;
				// The shared photo selection is cleared, so the picker starts with no photos
				// selected.
				SelectedPhotos.selected.clear();


				// Each minimum is 100 times the size in the tab's code, so tab 3 (S11x11) asks for
				// 1100 by 1100. A tab outside 0 to 4 keeps 400 by 400.
				int nMinWidth = 400;
				int nMinHeight = 400;
				switch (pType)
				{
					case 0: // 4x4
						nMinWidth = 400;
						nMinHeight = 400;
						break;
					case 1: // 5x5
						nMinWidth = 500;
						nMinHeight = 500;
						break;
                    case 2: // 6x6
						nMinWidth = 600;
						nMinHeight = 600;
						break;
                    case 3: // 11x11
						nMinWidth = 1100;
						nMinHeight = 1100;
                        break;
					case 4: // 12x12
						nMinWidth = 1200;
						nMinHeight = 1200;
						break;

				}

                Intent intent = new Intent( ProductSquareSelectActivity.this, SelectMainActivity.class);
                // The picker is asked for one photo per frame in the loaded layout.
                intent.putExtra("IMG_COUNT", document.frames.size());
				intent.putExtra("CHANGE_PHOTO", false);
				intent.putExtra("MIN_WIDTH", nMinWidth);
				intent.putExtra("MIN_HEIGHT", nMinHeight);
				intent.putExtra("TYPE_PRODUCT", 3);
				// Request code 10 is the one onActivityResult checks before moving on to
				// PhotoSettingActivity.
				startActivityForResult( intent, 10 );

            } else {

                Toast.makeText(ProductSquareSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT ).show();
            }

        }
    }	


	/**
	 * Only moves the gallery. currentPage is not changed here.
	 */
	public final void selectGalleryItem( int id )
	{
		if( gallery != null )
        {
			gallery.setSelection(id);
        }

	}

	/**
	 * Sets currentPage and shows that product's name. An index at or past the end of productNames
	 * wraps to 0, and a negative index is not checked. productNames must not be empty, which
	 * refreshTabs ensures by returning first.
	 */
	public final void selectProduct( int id )
	{
		currentPage = id;
		if( currentPage >= productNames.length )
		{
			currentPage = 0;
		}
		productNameView.setText( productNames[currentPage] );
	}

	
	/**
	 * Shows each item's imageUrl as a full-size gallery page, with horizontal padding.
	 */
	public class ThumbnailAdapter extends BaseAdapter
	{
		public Context context;
		public ArrayList<ContentItem2> items;
		public int padding = 0;
		public ImageLoader imageLoader;
		public DisplayImageOptions displayOptions;

		public ThumbnailAdapter( Context context, ArrayList<ContentItem2> items )
		{
			imageLoader = ImageLoader.getInstance();
			padding = 0 ;
			this.context = context;
			this.items = items;

			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.cacheOnDisk(true);
			builder.cacheInMemory(true);
			builder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY);
			builder.resetViewBeforeLoading(false);
			this.displayOptions = builder.build();

			// Each new adapter re-initialises the shared ImageLoader. It uses a weak-reference
			// memory cache and a disk cache of 1024*1024*100 bytes (100 MB).
			ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder( context.getApplicationContext() );
			configBuilder.defaultDisplayImageOptions(this.displayOptions);
			configBuilder.memoryCache(new WeakMemoryCache());
			configBuilder.diskCacheSize( 1024 * 1024 * 100 );
			ImageLoaderConfiguration configuration = configBuilder.build();
			imageLoader.init(configuration );
			// Replaces the initial 0 with 18 dp converted to pixels, applied to the left and right
			// sides of every page.
			padding = FileDownloader.dpToPx( context, 18.0f );
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem( int position )
		{
			return items.get( position );
		}

		@Override
		public long getItemId( int position )
		{
			return position;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			// A new ImageView is built for each position. convertView is not reused.
			ImageView iv = new ImageView( context );

			ContentItem2 item = items.get( position );
			imageLoader.displayImage( item.imageUrl, iv, displayOptions );
			iv.setAdjustViewBounds( true );
			iv.setLayoutParams( new Gallery.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
			iv.setPadding( padding, 0, padding, 0 );

			return iv;
		}
		
	}


}
