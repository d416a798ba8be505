/*
 * Lets the user fit one photo into an ID-print frame. onCreate reads the photo item and the
 * minimum pixel size from the intent, caps zooming so the crop cannot fall below that size, and
 * binds the toolbar buttons to listener objects that receive this activity. The frame can only be
 * sized after layout has run, so resizeHandler polls every 100 ms until the layout has a width,
 * then shapes the frame to the item's ratio and hands the item to imageCell. rotateImage swaps in
 * a rotated copy of the shown bitmap and keeps imageCell's size and rotation fields in step.
 */
package fenralix.app.pelredor.id;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.storage.FileDownloader;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.drag.PrintPhotoImageCell;

import photo.BackButtonListener;
import photo.FormatButtonListener;
import app.mivavex.page.ImageItem;
import photo.RotateRightListener;
import photo.SaveButtonListener;
import photo.ZoomInListener;
import photo.ZoomOutListener;

public class PhotoEditActivity extends PhotoActivity
{
	public PrintPhotoImageCell imageCell;
	public ImageItem printInfo;
	/**
	 * Only a starting value: onCreate always overwrites it before copying it into
	 * imageCell.maxScale.
	 */
	public float scale = 1;
	public int minWidth;
	public static final int DEFAULT_VALUE = 0;
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_photo_edit);
			
		printInfo = (ImageItem)getIntent().getSerializableExtra("key_param1");
		// A missing extra reads as 0, which sends the code to the fixed cap of 3 below.
		minWidth = getIntent().getIntExtra("MIN_WIDTH", 0);
		
		int minHeight = getIntent().getIntExtra("MIN_HEIGHT", 0);
		
		// Limit zooming so the crop keeps at least the minimum resolution
		if(minWidth != 0 && minHeight != 0)
		{
			// The smaller of the two ratios becomes the zoom cap, so neither side can shrink below
			// its minimum. Example: a 2000x1800 item with minimums 200x300 gives 10 against 6, so
			// scale = 1800/300 = 6.
			if(printInfo.width/minWidth > printInfo.height/minHeight)
			{
				scale = (printInfo.height/(float)(minHeight));
			}
			else
			{
				scale = (printInfo.width/(float)(minWidth));
			}
		}
		else
		{
			// With no minimum size known, zoom is capped at a fixed factor of 3.
			scale = 3;
		}
				
		if(printInfo == null)
		{
			this.finish();
			return;
		}
		
		Button btnSave = (Button)findViewById(R.id.btn_save);
		btnSave.setText("적용");
							
		imageCell = (PrintPhotoImageCell)findViewById(R.id.icImage);
		// The zoom cap must be on imageCell before any zoom button is pressed.
		imageCell.maxScale = scale;
	    		
		findViewById(R.id.btn_back).setOnClickListener(new BackButtonListener(this));
		findViewById(R.id.btn_save).setOnClickListener(new SaveButtonListener(this));
		findViewById(R.id.btn_rotate_right).setOnClickListener(new RotateRightListener(this));
		findViewById(R.id.btn_zoomin).setOnClickListener(new ZoomInListener(this)); 
		findViewById(R.id.btn_zoomout).setOnClickListener(new ZoomOutListener(this));
		findViewById(R.id.btn_format).setOnClickListener(new FormatButtonListener(this));
		
		// The first size check runs 100 ms later, because the layout usually has no width yet
		// inside onCreate.
		resizeHandler.sendEmptyMessageDelayed(0, 100);
	}
	
	// Waits until the layout has a size, then fits the frame to the print ratio
	public Handler resizeHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			View capturedLayout = PhotoEditActivity.this.findViewById(R.id.captured_layout);
			// 36 dp is taken off each side of the measured size before fitting the frame.
			int viewWidth = capturedLayout.getWidth() - FileDownloader.dpToPx(PhotoEditActivity.this,36);
			int viewHeight = capturedLayout.getHeight() - FileDownloader.dpToPx(PhotoEditActivity.this,36);
			
			// A width of zero or less means layout has not run yet, so the else branch posts
			// another check in 100 ms and keeps polling until it has.
			if(viewWidth > 0)
			{
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)capturedLayout.getLayoutParams();
				// The ratio is height over width of the item's box, taken from its top, bottom,
				// left and right values.
				float ratio = (printInfo.bottom-printInfo.top)/(printInfo.right-printInfo.left);
				
				// If the space is relatively taller than the print, width is the limit. Example:
				// 600x900 space with ratio 2 gives 1.5 < 2, so height stays 900 and width becomes
				// 900/2 = 450.
				if(((float)viewHeight/(float)viewWidth) >= ratio)
				{
					lp.width = viewWidth;
					lp.height = (int)((viewWidth)*ratio);
				}
				else
				{
					lp.height = viewHeight;
					lp.width = (int)((float)(viewHeight)/ratio);
				}
				
				capturedLayout.setLayoutParams(lp);
				// The image is loaded only after the frame has its final size.
				imageCell.setImageFile(printInfo);
			}
			else
			{
				resizeHandler.sendEmptyMessageDelayed(0, 100);
			}
		}
	};
			
	/**
	 * Rotates the current bitmap by the given degrees. It assumes imageCell holds a BitmapDrawable
	 * and returns early when that drawable has no bitmap.
	 */
	public void rotateImage(int degree)
	{
		BitmapDrawable bd = (BitmapDrawable)imageCell.getDrawable();
		Bitmap b = bd.getBitmap();
	
		if(b == null)
			return;
			
	    int w = b.getWidth();
	    int h = b.getHeight();
	    
	    Matrix mtx = new Matrix();
	    mtx.postRotate(degree);
	    
	    Bitmap rotatedBmp;

	    try
		{
	    	// The true flag filters the rotated pixels. The old bitmap is recycled only after the
	    	// copy exists.
	    	rotatedBmp = Bitmap.createBitmap(b, 0, 0, w, h, mtx, true);
	    	bd.getBitmap().recycle();
	    	
	    	bd.setCallback(null);
	    	
	    	// The current image matrix is saved and restored so the user's zoom and pan carry over
	    	// to the new bitmap.
	    	Matrix m = imageCell.getImageMatrix();
			imageCell.setImageBitmap(rotatedBmp); 
			imageCell.setImageMatrix(m);
				
			// Width and height swap on 90 or 270 degrees, so imageCell's stored size is refreshed
			// from the new bitmap.
			imageCell.imageWidth = rotatedBmp.getWidth();
			imageCell.imageHeight = rotatedBmp.getHeight();
		}
		catch (OutOfMemoryError e)
		{
			// On out-of-memory the method returns before refresh, so imageCell.rotation keeps its
			// old value.
			Toast.makeText(this, "메모리 부족으로 인해 사진을 회전할수 없습니다.", Toast.LENGTH_SHORT).show();
			return;
		}

		imageCell.refresh();
	    // The rotation total wraps at 360. Example: 270 + 90 gives 0.
	    imageCell.rotation = (imageCell.rotation + degree) % 360;
	}
	
	@Override
	public void onBackPressed()
	{
		// Ends the screen directly and returns nothing to the caller.
		finish();
	}
}
