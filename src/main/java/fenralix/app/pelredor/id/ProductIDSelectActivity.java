/*
 * Shows the ID-photo products in a swipe gallery with their prices and sends the user on to photo
 * selection. onCreate may restore an earlier choice from the intent, draws prices, and starts
 * ProductLoadTask, which fills products and productNames and then attaches the adapter. Buttons
 * move currentIndex, open a name list or a paper dialog, or start ImageDownloadTask. That task
 * fetches the chosen product's layout file before SelectMainActivity opens for one photo. When
 * that returns with request 10, the product, product type and paper options go to
 * PhotoSettingActivity.
 */
package fenralix.app.pelredor.id;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.book.model.BookLayout;
import app.book.model.ContentItem2;
import app.book.model.PriceInfo2;
import app.book.model.SelectedPhotos;
import app.storage.FileDownloader;
import app.upload.PaperSettingDialog;

import data.CachePathResolver;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import photo.GalleryItemSelectedListener;

import java.text.DecimalFormat;
import java.util.ArrayList;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.utils.OneFlingGallery;

public class ProductIDSelectActivity extends PhotoActivity implements View.OnClickListener
{
	public OneFlingGallery gallery;
	public ProductAdapter adapter;
	/**
	 * Filled only by ProductLoadTask. currentIndex indexes into it and can run ahead of it before
	 * loading ends.
	 */
	public ArrayList<ContentItem2> products = new ArrayList<>();
	public int currentIndex = 0;
	
	public TextView selectButton;
	public String[] productNames;
	
	public int productType = DEFAULT_VALUE;
	public boolean restoreSelection = false;
	
	public ContentItem2 selectedProduct;
	
	/**
	 * 1 or 0, set from the glossy choice in the paper dialog.
	 */
	public int borderOption = 1;
	/**
	 * 1 or 0, set from the correction choice in the paper dialog.
	 */
	public int cuttingOption = 0;
	
	public static final int DEFAULT_VALUE = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_id_select);
	
			// Only when this flag is true are the product type and the earlier product read from
			// the intent.
			restoreSelection = getIntent().getBooleanExtra("key_param1", false);
			
			if(restoreSelection)
			{
				productType = getIntent().getIntExtra("key_param2", DEFAULT_VALUE);
				selectedProduct = (ContentItem2)getIntent().getSerializableExtra("key_param3");
			}
		    	
    	gallery = (OneFlingGallery)this.findViewById(R.id.gallery); 
    	gallery.setAlwaysDrawnWithCacheEnabled(true);
    	
    	selectButton = (TextView)this.findViewById(R.id.txtSel); 
    	selectButton.setOnClickListener(this);
    	
    	this.findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
    	this.findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		this.findViewById(R.id.btnBack).setOnClickListener(this);
		this.findViewById(R.id.btnNext).setOnClickListener(this);
		this.findViewById(R.id.ivPaperSetting).setOnClickListener(this);
			
		gallery.setOnItemSelectedListener(new GalleryItemSelectedListener(this));
		
		// Products are still empty here, so the price shown first is for the default size "id_1".
		updatePrices();
		
		new ProductLoadTask().execute();
	}
	
	public class ProductLoadTask extends AsyncTask <Void,Void,Void>
	{			
		@Override
		public Void doInBackground(Void...params)
	    {
			// Runs off the main thread; products and productNames are written here and read by the
			// UI afterwards.
			products.addAll(CachePathResolver.loadProducts(ProductIDSelectActivity.this));
			
			productNames = new String[products.size()]; 
			
			for(int i=0; i<products.size(); i++)
			{
				productNames[i] = products.get(i).name;
			}
    
	    	return null;
	    }
	    
		@Override
	    public void onPostExecute(Void result)
	    {
			super.onPostExecute(result);
			
			if(photoLoader != null)
				photoLoader.dismiss();
			
			// The adapter is created on the first load and only notified on any later load.
			if(adapter == null)
			{
		    	adapter = new ProductAdapter(ProductIDSelectActivity.this, products); 
		    	gallery.setAdapter(adapter);
			}
			else
			{
				adapter.notifyDataSetChanged();
			}
			
			// Reselect the product that was chosen before
			if(restoreSelection)
			{
				// The flag is cleared first so the restore runs once. The match is on id, and if
				// none matches the gallery keeps its default position.
				restoreSelection = false;
				
				for(int i=0; i<products.size(); i++)
				{
					if(selectedProduct.id.equals(products.get(i).id)) 
					{
						if(gallery != null)
							gallery.setSelection(i);
						
						break;
					}
				}
			}
	    }
	    
		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			
			if(photoLoader != null)
				photoLoader.show();
		}
	}
	
	/**
	 * Looks up the current product's price by its size with all spaces removed, or by "id_1" when
	 * the index is past the list. With "#,##0", 12000 shows as "12,000".
	 */
	public final void updatePrices()
	{
		DecimalFormat fmt = new DecimalFormat("#,##0");
		
		String size = "id_1";
		
		if(products.size() > currentIndex)
		{
			size = products.get(currentIndex).bookSize.replaceAll(" ", "");
		}
		
		PriceInfo2 priceInfo = CachePathResolver.getPriceInfo(this, size);
		
		if(priceInfo == null)
		{
			Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
			// Without price data the screen leaves for the main home rather than showing an empty
			// price.
			restartMainHome(5);
			return;
		}

    	TextView originPrice = (TextView)this.findViewById(R.id.txtOriginalPrice); 
    	originPrice.setText(fmt.format(priceInfo.sellingPrice) + "원");
    	// The strike-through marks the selling price as the old price beside the sale price.
    	originPrice.setPaintFlags(originPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    	
    	double discountPrice = 0;
    	
		// The event price applies when this companion app is installed
		boolean hasPackage = false; 
		PackageManager manager = getPackageManager();
		
		try
		{
			// Only whether the named package is installed matters. Installed shows eventPrice,
			// otherwise discountPrice.
			manager.getPackageInfo("com.abyz.ezphoto", PackageManager.GET_ACTIVITIES);
			hasPackage = true;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			hasPackage = false;
		}
		
		if(hasPackage)
		{
			discountPrice = priceInfo.eventPrice;
		}
		else
		{
			discountPrice = priceInfo.discountPrice;
		}
		
    	TextView salePrice = (TextView)this.findViewById(R.id.txtSellingPrice); 
    	salePrice.setText("→" + fmt.format(discountPrice) + "원");
	}
	
	public class ProductAdapter extends BaseAdapter
	{
		public Context context;
		public int padding = DEFAULT_VALUE;
		public DisplayImageOptions displayOptions;
		/**
		 * The loader is the shared singleton, so the configuration below applies to it as a whole,
		 * not only to this adapter.
		 */
		public ImageLoader imageLoader = ImageLoader.getInstance();
		public ArrayList<ContentItem2> products;
		
		public ProductAdapter(Context context, ArrayList<ContentItem2> products)
		{ 
			this.context = context; 
			this.products = products;
			
			DisplayImageOptions.Builder displayBuilder = new DisplayImageOptions.Builder();
			displayBuilder.cacheInMemory(true);
    		displayBuilder.cacheOnDisk(true);
    		displayBuilder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY);
    		displayBuilder.considerExifParams(false);
    			
    		displayOptions = displayBuilder.build();
		
    		ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context.getApplicationContext());
    		configBuilder.defaultDisplayImageOptions(displayOptions);
    		configBuilder.memoryCache(new WeakMemoryCache());
    		// The disk cache is limited to 100 * 1024 * 1024 bytes, which is 100 MB.
    		configBuilder.diskCacheSize(100 * 1024 * 1024);
    		imageLoader.init(configBuilder.build());

    		padding = FileDownloader.dpToPx(context,18);
		}
		
		public int getCount() { return products.size(); }
		public Object getItem(int position) { return products.get(position); }
		public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View arg1, ViewGroup arg2)
		{ 
			// A new ImageView is built on every call; the recycled view is not reused.
			ImageView element = new ImageView(context); 
			ContentItem2 product = products.get(position);
			
			imageLoader.displayImage(product.imageUrl, element, displayOptions);
			
			element.setAdjustViewBounds(true);  
			element.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
			// 18 dp padding left and right only keeps neighbouring products apart in the gallery.
			element.setPadding(padding, DEFAULT_VALUE, padding, DEFAULT_VALUE);  
			
			return element; 
		} 
	}
	
	public final void selectItem(int position)
	{
		if(gallery != null)
			gallery.setSelection(position);
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btnBack:
				restartMainHome(5);
				break;
				
			case R.id.btnGoPrevPage:
				// Moves back only while above the first item, so currentIndex never goes below 0.
				if(currentIndex > DEFAULT_VALUE)
				{
					currentIndex--;
				}		
				else
				{
					break;			
				}
				
				selectItem(currentIndex);
				break;
			
			case R.id.btnGoNextPage:
				// Moves forward only while below the last name. productNames is set only after
				// ProductLoadTask has run.
				if(currentIndex < productNames.length-1)
				{
					currentIndex++;
				}
				else
				{
					break;
				}
				
				selectItem(currentIndex);
				break;
				
			case R.id.txtSel:
				AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle("증명사진 디자인 선택");
				builder.setItems(productNames, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id)
		           {
		        	   if(gallery != null)
		        		   gallery.setSelection(id);
		           }
		        });
				     
				builder.create().show();
			    break;
			    
			case R.id.ivPaperSetting:
				// The dialog starts from the current options, with a value above 0 read as on.
				final PaperSettingDialog paperDialog = new PaperSettingDialog(this, cuttingOption > 0, (borderOption > 0) ? true : false);
				paperDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// The new options are read only when the dialog closes, whatever way it is
						// closed.
						if(paperDialog.glossy)
						{
							borderOption = 1;
						}
						else
						{
							borderOption = 0;
						}
						
						if(paperDialog.correction)
						{
							cuttingOption = 1;
						}
						else
						{
							cuttingOption = 0;
						}
					}
				});
				
				paperDialog.show();
			    break;
			    
			case R.id.btnNext:
				// The next step waits until the layout file for the current product has
				// downloaded.
				new ImageDownloadTask().execute();
				break;
		}
	}
	
	public class ImageDownloadTask extends AsyncTask <Void, Void, Void>
	{			
		/**
		 * Stays null if downloading or parsing fails, and onPostExecute uses that as the failure
		 * signal.
		 */
		public BookLayout result;
		
		@Override
		public Void doInBackground(Void...params)
	    {
			try
			{
				// The layout XML is saved under a local path built from its URL, then parsed into
				// a BookLayout.
				String localPath = CachePathResolver.getLocalPath(products.get(currentIndex).xmlUrl);
				FileDownloader.download(products.get(currentIndex).xmlUrl, localPath);
				result = new BookLayout(localPath);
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
	    public void onPostExecute(Void v)
	    {
			super.onPostExecute(v);
			
			if(photoLoader != null)
				photoLoader.dismiss();
			
			boolean success = ((result != null) ? Boolean.TRUE : Boolean.FALSE);
			
			if(success)
			{
				if(result != null)
				{
					ArrayList<Object> imageFiles = new ArrayList<Object>();
					// Clears the shared selection so the picker starts empty for this product.
					SelectedPhotos.selected.clear();
					
					Intent intent = new Intent(ProductIDSelectActivity.this, SelectMainActivity.class);
		    		// Asks for exactly one photo of at least 200x300 pixels; request code 10 is
		    		// handled in onActivityResult.
		    		intent.putExtra("IMG_COUNT", 1);
		    		intent.putExtra("CHANGE_PHOTO", false);
					intent.putExtra("MIN_WIDTH", 200);
					intent.putExtra("MIN_HEIGHT", 300);
						
		    		startActivityForResult(intent, 10);
				}
			}
			else
			{
				Toast.makeText(ProductIDSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
			}
	    }
	    
		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			
			if(photoLoader != null)
				photoLoader.show();
		}
	}
		
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	
		// A cancelled or failed picker leaves the user on this screen.
		if (resultCode != RESULT_OK)
		{
			return;
		}
		
		switch(requestCode)
		{					
			case 10:
				try
				{
					Intent i = new Intent(this, PhotoSettingActivity.class);
					i.putExtra("key_param2", productType);
					// currentIndex is read again here, so the product sent is the one selected
					// now.
					i.putExtra("key_param3", products.get(currentIndex));
					i.putExtra("key_param4", borderOption);
					i.putExtra("key_param5", cuttingOption);
					
					startActivity(i);
					finish();
				}
				catch(IndexOutOfBoundsException e)
				{
					// If currentIndex is past the list, the exception is logged and the screen
					// stays open.
					e.printStackTrace();
				}
			break;							
		}
	}
		 
	@Override
	public void onBackPressed()
	{
		// Back leaves to the main home with the same value 5 as the back button, not just
		// finishing.
		restartMainHome(5);
	}
}
