/*
 * Shows the detail screen for one tumbler design, which arrives as a serialized BookItem, and lets
 * the user go on to choose photos for it. On create, ProductInfoLoadTask posts a request built
 * from the design's size and content, then fills up to ten preview images and five text fields
 * from the JSON reply. The screen closes when the request or the parsing fails. The use button
 * runs ThemeApplyTask, which downloads the design archive, builds a TumblerLayout from it and
 * hands that to the single-page photo picker. Both preview images and thumbnails go through
 * imageTransform, which scales each picture to the screen width.
 */
package fenralix.app.tumbler;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.book.model.SelectedPhotos;
import app.book.model.TumblerLayout;

import app.storage.FileDownloader;
import app.storage.ImageUtils;

import app.upload.ProgressDialog;

import design.DesignStorage;

import java.io.IOException;
import java.util.ArrayList;

import app.net.RequestParam;

import org.json.JSONObject;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;
import fenralix.app.general.SinglePageSelectImageActivity;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class TumblerDesignDetailActivity extends PhotoActivity implements View.OnClickListener {
	
	/**
	 * Image slots filled in order from the product_img_ entries, so at most this many pictures are
	 * shown.
	 */
	public int[] detailImageIds = {
			R.id.imgDetail1, 
			R.id.imgDetail2,
			R.id.imgDetail3,
			R.id.imgDetail4,
			R.id.imgDetail5,
			R.id.imgDetail6,
			R.id.imgDetail7,
			R.id.imgDetail8,
			R.id.imgDetail9,
			R.id.imgDetail10 };
	
	/**
	 * Set from the designInfo extra, which the design list's detail button sends; both tasks read
	 * it.
	 */
	public BookItem designInfo;
	public static final int DEFAULT_INDEX = 0; 
	public ArrayList<String> productImages;
	public String productDistinction;
	public String productQuality;
	public String productSize;
	public String productMakeDay;
	public String deliveryMethod;
	
	/**
	 * Built by ThemeApplyTask; it stays null when the download or the layout build fails, and
	 * onPostExecute checks for that.
	 */
	public TumblerLayout tumblerProduct; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tumbler_design_detail);
		
		Intent intent = getIntent();
		designInfo = (BookItem)intent.getSerializableExtra("designInfo");
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnBottomUse).setOnClickListener(this);
		
		new ProductInfoLoadTask().execute();
	}
	
	public class ProductInfoLoadTask extends AsyncTask<Void, Void, Void> {
		public ProgressDialog progressDialog;
		public String requestUrl;
		public String response;
		
		@Override
		public void onPreExecute() {
			// A fresh list on each run, so a repeated load doesn't add to the previous pictures.
			productImages = new ArrayList<String>();
			progressDialog = new ProgressDialog(TumblerDesignDetailActivity.this);
			// Not cancelable, so the dialog stays until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		public Void doInBackground(Void... arg0) {
			FileDownloader.setContext(TumblerDesignDetailActivity.this);
			requestUrl = "https://app100.photoapp.example/api/preview.class.asp?mode=tumbler_information&book_type=NU&book_size=" + designInfo.bookSize + "&book_content=" + designInfo.bookContent;
			ArrayList<RequestParam> urlParams = new ArrayList<RequestParam>();
			
			try {
				// An IOException leaves response null, and onPostExecute turns that into the
				// failure message and closes the screen.
				response = FileDownloader.postRequest(TumblerDesignDetailActivity.this, requestUrl, urlParams);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if( isCancelled() == false )
			{
				progressDialog.dismiss();
				
				if( response != null )
				{
					try
					{
						JSONObject jsonObject = new JSONObject(response);
						// Read before the result check, so a reply without result_msg throws here
						// and ends in the generic failure message and finish.
						String resultMsg = jsonObject.getString("result_msg");
						
						// Success needs both result equal to success and result_no equal to 0; any
						// other reply shows result_msg and keeps the screen open.
						if( jsonObject.getString("result").equals("success") && jsonObject.getString("result_no").equals("0") )
						{
							// Keys are read in sequence and the first gap ends the list: with
							// product_img_0, product_img_1 and product_img_3 present, only two
							// images are kept.
							for( int idx = 0 ; idx < 10 ; ++idx )
							{
								String key = "product_img_" + idx;
								
								if( jsonObject.has(key) == true )
								{
									productImages.add(jsonObject.getString(key));
								}
								else
								{
									break;
								}
							}
							
							// Each text field is optional; a field missing from the reply keeps
							// its earlier value, which is null on first load.
							if( jsonObject.has("product_size") == true )
							{
								productSize = jsonObject.getString("product_size");
							}
							
							if( jsonObject.has("product_distinction") == true )
							{
								productDistinction = jsonObject.getString("product_distinction");
							}
							
							if( jsonObject.has("product_quality") == true )
							{
								productQuality = jsonObject.getString("product_quality");
							}
							
							if( jsonObject.has("product_make_day") == true )
							{
								productMakeDay = jsonObject.getString("product_make_day");
							}
							
							if( jsonObject.has("delivery_method") == true )
							{
								deliveryMethod = jsonObject.getString("delivery_method");
							}
							
							runOnUiThread(new Runnable()
							{
								@Override
								public void run() {

									ImageView imgDetail = null;
									
									// Only slots that receive a picture are made visible; the
									// remaining slots keep their layout visibility.
									for ( int i = 0, iend = productImages.size(); i < iend; i ++)
									{
										if ( i >= detailImageIds.length ) break;							
										imgDetail = (ImageView)findViewById(detailImageIds[i]);
										imgDetail.setVisibility(View.VISIBLE);																				
										
										String productImageUrl = productImages.get(i);
										Log.i("productImageUrl : ", productImageUrl );
										
										RequestCreator request = Picasso.with(TumblerDesignDetailActivity.this).load(productImageUrl);
										request.transform(imageTransform);
										request.into(imgDetail, null);
									}

									((TextView)findViewById(R.id.txtProductSize)).setText(productSize);
									((TextView)findViewById(R.id.txtProductDivision)).setText(productDistinction);
									((TextView)findViewById(R.id.txtProductQuality)).setText(productQuality);
									((TextView)findViewById(R.id.txtProductMake)).setText(productMakeDay);
									((TextView)findViewById(R.id.txtDeliveryMethod)).setText(deliveryMethod);
								}
							});
						}
						else
						{
							Toast.makeText(TumblerDesignDetailActivity.this, resultMsg, Toast.LENGTH_SHORT).show();
						}
						// Returning here skips the generic failure message both on success and
						// when the server reports an error.
						return;
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}

				// Reached when there was no response or the reply could not be parsed; the screen
				// closes afterwards.
				Toast.makeText(TumblerDesignDetailActivity.this, "포토앱 서비스 접속에 실패하였습니다.\n인터넷 접속 상태를 확인하신 후 다시 시도해 주십시오", Toast.LENGTH_SHORT)
				.show();
				finish();
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch ( v.getId() ) {
		case R.id.btnBack :
			finish();
			// Zero animations make the back transition immediate.
			overridePendingTransition(0, 0);
			break;
		case R.id.btnBottomUse :
			new ThemeApplyTask().execute(); 
			break;
		}
	}
	
	public class ThemeApplyTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		public Void doInBackground(Void... params) {
			try { 
				// Only the first design file is used, and this screen downloads the archive
				// without checking whether it already exists.
				String archiveFilepath = DesignStorage.getArchivePath(designInfo.designFiles.get(0).archiveUrl);
				FileDownloader.download(designInfo.designFiles.get(0).archiveUrl, archiveFilepath);
				tumblerProduct = new TumblerLayout(archiveFilepath, TumblerDesignDetailActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace(); 
			}
			  
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			 
			if ( photoLoader != null ) photoLoader.dismiss();
			if ( tumblerProduct == null ) {
				Toast.makeText(TumblerDesignDetailActivity.this, "포토앱 서비스 접속에 실패하였습니다.\n인터넷 접속 상태를 확인하신 후 다시 시도해 주십시오", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Clears the shared photo selection so the picker starts empty for this design,
			// attaches the design to the layout, and finishes this screen once the picker has
			// started.
			SelectedPhotos.selected.clear();
			tumblerProduct.bookState = designInfo;
			
			Intent intent = new Intent(TumblerDesignDetailActivity.this, SinglePageSelectImageActivity.class);
			intent.putExtra("product_name", "tumbler"); 
			intent.putExtra("tumbler", tumblerProduct);
			TumblerDesignDetailActivity.this.startActivity(intent);
			
			TumblerDesignDetailActivity.this.finish();
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if ( photoLoader != null ) photoLoader.show();
		}
	}
	
	public Transformation imageTransform = new Transformation() {

		@Override
		public Bitmap transform(Bitmap originalBitmap) {

			Display display = getWindowManager().getDefaultDisplay();
			// Target width is the screen width less 20dp; for example, on a 1080 px screen at
			// density 3 that is 1080 - 60 = 1020 px.
			int desiredWidth = display.getWidth() - ImageUtils.dpToPx(TumblerDesignDetailActivity.this, 20);

			// Scale to the screen width, keeping the aspect ratio
			int desiredHeight = (int)((desiredWidth / (float)originalBitmap.getWidth()) * (float)originalBitmap.getHeight());
			
			// An 800x600 source with a 1020 px target gives 1020 / 800 * 600 = 765 px high.
			Bitmap result = Bitmap.createScaledBitmap(originalBitmap, desiredWidth, desiredHeight, false);

			// Picasso expects the source to be recycled when a new bitmap is returned; when the
			// size already matches, the same bitmap comes back and must not be recycled.
			if (result != originalBitmap) {
				originalBitmap.recycle();
			}

			return result;
		}

		@Override
		public String key() {
			// Picasso adds this to the request's cache key; the computed width is not part of it.
			return "transformation desiredWidth";
		}

	};
}
