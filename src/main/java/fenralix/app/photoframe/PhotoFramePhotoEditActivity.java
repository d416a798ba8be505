/*
 * Lets the user place one photo inside a print frame and returns the edit as the activity result.
 * onCreate reads the photo and frame from the intent, then polls layoutHandler every 100 ms until
 * the touch view has a width. Only then does the handler size the view to the frame's aspect, copy
 * the mask rectangle and saved rotation into it, and load the frame bitmap and the photo. The
 * buttons rotate, zoom or reset the view's matrix, and save turns that matrix back into frame
 * offsets and bitmap crop edges on the shared photo item, which the caller receives under
 * PHOTO_FILE.
 */
package fenralix.app.photoframe;

import app.aluminum.util.CropMath;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.book.model.ImageItem;
import app.book.model.HeightMapFiles;
import app.book.model.SkinLoader;

import java.io.FileInputStream;

import app.storage.StoragePaths;
import app.storage.FileDownloader;

import fenralix.app.PhotoActivity;
import fenralix.app.R;

public class PhotoFramePhotoEditActivity extends PhotoActivity implements View.OnClickListener {
	public PhotoFrameImageTouchView imageView;
	public SkinLoader frameHelper;
	/**
	 * Item passed in under PHOTO_FILE; the handler gives this same reference to the view, so
	 * values written through imageView.photoFile land here and go back in the result.
	 */
	public ImageItem photoFile;
	
	// Waits until the image view has been laid out, then fits it to the frame and sets it up
	public Handler layoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Width stays 0 until the view has been laid out, and the sizes below are only
			// meaningful after that.
			if(imageView.getWidth() > 0) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
				int containerWidth = imageView.getWidth(), containerHeight = imageView.getHeight();
				
				int paddingH = 0, paddingW = 0;
				// Compares scale factors to find the side that limits the frame: with a 1000x1200
				// container and a 500x500 foreground, 2 < 2.4, so paddingH = 1200 - 2*500 = 200
				// and 100 goes above and below.
				if((float)containerWidth/frameHelper.foregroundWidth < (float)containerHeight/frameHelper.foregroundHeight) {
					paddingH = (int)((float)containerHeight - ((float)containerWidth/frameHelper.foregroundWidth)*frameHelper.foregroundHeight);
				}
				else {
					paddingW = (int)((float)containerWidth - ((float)containerHeight/frameHelper.foregroundHeight)*frameHelper.foregroundWidth);
				}
				lp.leftMargin = paddingW / 2;
				lp.topMargin = paddingH / 2;
				lp.rightMargin = paddingW / 2;
				lp.bottomMargin = paddingH / 2;
				lp.height = containerHeight;
				imageView.setLayoutParams(lp);

				// The editable area is the frame's mask rectangle in frame units; save maps the
				// matrix back into these same units.
				float photoWidth = imageView.photoWidth = frameHelper.maskWidth;
				float photoHeight = imageView.photoHeight = frameHelper.maskHeight;
				imageView.photoRight = (imageView.photoLeft = frameHelper.maskX) + photoWidth;
				imageView.photoBottom = (imageView.photoTop = frameHelper.maskY) + photoHeight;
				// orderIndex carries the saved rotation in degrees; the save branch writes the
				// current angle back into it.
				imageView.rotationDegrees = photoFile.orderIndex;
				imageView.photoFile = photoFile;
				imageView.frameHelper = frameHelper;
				// If the frame file cannot be opened or decoded, the exception is dropped and
				// frameBitmap keeps its prior value.
				try {
					FileInputStream stream = new FileInputStream(StoragePaths.printFrameDir + imageView.frameHelper.fileName);
					imageView.frameBitmap = new BitmapDrawable(stream).getBitmap();
					stream.close();
				} catch(Exception e) {}
				imageView.loadImage();
				imageView.initPending = false;
			}
			else {
				// Not laid out yet, so check again in 100 ms, repeating until the width is
				// positive.
				layoutHandler.sendEmptyMessageDelayed(0, 100);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoframe_photoedit);

		photoFile = (ImageItem)getIntent().getSerializableExtra("PHOTO_FILE");
		frameHelper = new SkinLoader(this, (HeightMapFiles)getIntent().getSerializableExtra("FRAME_INFO"));

		// Without the source file there is nothing to edit, so the caller gets RESULT_CANCELED and
		// the handler is never posted.
		if(!photoFile.fileExists()) {
			Toast.makeText(this, "원본 사진파일을 찾을수 없습니다.", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		String title = getIntent().getStringExtra("TITLE");

		imageView = (PhotoFrameImageTouchView)findViewById(R.id.image_view);

		// Posted only after imageView is found, since handleMessage reads it.
		layoutHandler.sendEmptyMessageDelayed(0, 100);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_rotate_right).setOnClickListener(this);
		findViewById(R.id.btn_zoomin).setOnClickListener(this);
		findViewById(R.id.btn_zoomout).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_format).setOnClickListener(this);
		((Button)findViewById(R.id.btn_save)).setText("적용");
		// A null or empty TITLE keeps the layout's own title text.
		if(title != null && !title.equals(""))
			((TextView)findViewById(R.id.txtDetailTitle)).setText(title);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// imageView is null when onCreate left early, and frameBitmap can still be null if the
		// frame file failed to load.
		if(imageView != null && imageView.frameBitmap != null) {
			imageView.frameBitmap.recycle();
			imageView.frameBitmap = null;
		}
	}

	@Override
	public void onBackPressed() {
			super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Back and save leave the if-chain and reach finish at the end; every other branch returns
		// and keeps the screen open.
		if(id == R.id.btn_back) {
			setResult(RESULT_CANCELED);
		}
		else if(v.getId() == R.id.btn_rotate_right) {
			imageView.rotationDegrees += 90;
			// Angles cycle 0, 90, 180, 270, then back to 0.
			if(imageView.rotationDegrees == 360)
				imageView.rotationDegrees = 0;
			// The old bitmap is recycled before the file is decoded again at the new angle, and
			// bitmapWidth and bitmapHeight are refreshed because the save math scales them.
			if(imageView.photoBitmap != null) {
				imageView.photoBitmap.recycle();
				imageView.photoBitmap = null;
			}
			imageView.photoBitmap = FileDownloader.decodeSampledBitmap(imageView.photoFile.path, 800, imageView.rotationDegrees);
			BitmapDrawable drawable = new BitmapDrawable(imageView.getResources(), imageView.photoBitmap);
			imageView.bitmapWidth = imageView.photoBitmap.getWidth();
			imageView.bitmapHeight = imageView.photoBitmap.getHeight();
			imageView.setImageDrawable(drawable);
			imageView.postInvalidate();
			imageView.fitImage();
			return;
		}
		else if(v.getId() == R.id.btn_zoomin) {
			imageView.setVisibility(View.INVISIBLE);
			// Scales 20% up about the view centre; the view is hidden while its matrix changes.
			imageView.matrix.postScale(1.2f, 1.2f, imageView.viewWidth / 2, imageView.viewHeight / 2);
			imageView.checkBounds(imageView.matrix);
			imageView.setImageMatrix(imageView.matrix);
			imageView.setVisibility(View.VISIBLE);
			return;
		}
		else if(v.getId() == R.id.btn_zoomout) {
			imageView.setVisibility(View.INVISIBLE);
			// Starts at a 20% shrink; after 100 rejected passes the factor is about 0.8 * 1.105 =
			// 0.884.
			float fRate = 0.8f;
			// Loops until checkBounds accepts the matrix, scaling the matrix it started from with a
			// factor that grows 0.1% on each pass.
			Matrix startMatrix = new Matrix(imageView.matrix);
			while(true) {
				imageView.matrix.set(startMatrix);
				imageView.matrix.postScale(fRate, fRate, imageView.viewWidth / 2, imageView.viewHeight / 2);
				if(imageView.checkBounds(imageView.matrix)) {
					imageView.setImageMatrix(imageView.matrix);
					break;
				}
				fRate *= 1.001f;
			}
			imageView.setVisibility(View.VISIBLE);
			return;
		}
		else if(v.getId() == R.id.btn_save) {
			//수정된 매트릭스 넣기
			
			float values[] = new float[9];
			imageView.matrix.getValues(values);
			// Bitmap size on screen: an 800-pixel-wide bitmap at scale 0.5 spans 400 pixels, so
			// MTRANS_X + fWidth is its right edge.
			float fWidth = imageView.bitmapWidth * values[Matrix.MSCALE_X];
			float fHeight = imageView.bitmapHeight * values[Matrix.MSCALE_Y];
			

			// Converts a screen edge back to frame coordinates. For translate 150, boundLeft 100,
			// frameScale 2 and photoLeft 10, the result is 50/2 + 10 = 35.
			// Its left, right, top and bottom go under offsetX, offsetY, rotation and zoom, as the frame's readers take them.
			imageView.photoFile.offsetX = (values[Matrix.MTRANS_X] - imageView.boundLeft) / imageView.frameScale + imageView.photoLeft;
			// Same kind of conversion as offsetX, given the bottom, right and top edges with their
			// own bound and photo values.
			imageView.photoFile.zoom = CropMath.normalizeAndOffset(values[Matrix.MTRANS_Y] + fHeight, imageView.boundBottom, imageView.frameScale, imageView.photoBottom);
			imageView.photoFile.offsetY = CropMath.normalizeAndOffset(values[Matrix.MTRANS_X] + fWidth, imageView.boundRight, imageView.frameScale, imageView.photoRight);
			imageView.photoFile.rotation = CropMath.normalizeAndOffset(values[Matrix.MTRANS_Y], imageView.boundTop, imageView.frameScale, imageView.photoTop);
			// Clip edges mapped into bitmap pixels. For clipTop 200, translate 100 and scale 2, 50
			// bitmap rows lie above the clip.
			// Its left, right, top and bottom go under cropX, cropY, cropWidth and cropHeight.
			imageView.photoFile.cropWidth = (imageView.clipTop - values[Matrix.MTRANS_Y]) / values[Matrix.MSCALE_Y];
			imageView.photoFile.cropX = (imageView.clipLeft - values[Matrix.MTRANS_X]) / values[Matrix.MSCALE_X];
			// The right and bottom edges are the bitmap size minus what lies past the clip: width
			// 800, translate 0, scale 0.5 and clipRight 350 give 800 - 50/0.5 = 700.
			imageView.photoFile.cropY = imageView.bitmapWidth - (values[Matrix.MTRANS_X] + fWidth - imageView.clipRight) / values[Matrix.MSCALE_X];
			imageView.photoFile.cropHeight = imageView.bitmapHeight - (values[Matrix.MTRANS_Y] + fHeight - imageView.clipBottom) / values[Matrix.MSCALE_Y];
			// Stores the angle where the next edit and the reset button read it back.
			imageView.photoFile.orderIndex = imageView.rotationDegrees;
			
			// All nine matrix values are copied into the item alongside the derived fields.
			for(int i=0; i<9; i++)
				imageView.photoFile.matrix[i] = values[i];
			imageView.photoFile.selected = true;
			
			Intent intent = new Intent();
			intent.putExtra("PHOTO_FILE", photoFile);
			setResult(RESULT_OK, intent);
		}
		else if(v.getId() == R.id.btn_format) {
			// Reset returns to the rotation stored on the item, which is the last saved one or the
			// one passed in, then reloads and refits the photo.
			imageView.rotationDegrees = imageView.photoFile.orderIndex;
			imageView.loadImage();
			imageView.fitImage();
			return;
		}
		else {
			return;
		}

		finish();
	}
}
