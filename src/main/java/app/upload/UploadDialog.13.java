package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import app.aluminum.util.LayoutHelper;
import app.book.model.PreferenceStore;
import app.book.model.ProjectStore;
import app.belrarel.PageDocument;
import app.belrarel.PresignedInfo;
import app.belrarel.PresignedUrl;
import app.storage.CoverUtils;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import app.storage.UrlBuilder;
import network.PutResponse;
import mime.MediaTypes;
import body.FilePart;
import body.StringPart;
import basket.BasketInfo;
import client.HttpClient;
import response.HttpResponse;
import photo.db.DataSource;
import fenralix.app.R;
import fenralix.app.mask.MaskInfo;
import request.HttpRequest2;
import image.ImageItem;
import error.ServerException;
import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that holds the state of one upload run; the inner UploadTask changes its fields from the
 * background thread and reads them back on the UI thread.
 */
public class UploadDialog extends Dialog {

	public Context context;
	
	/**
	 * Failure dialog from onPostExecute; a new one is made only when none is showing, so repeated
	 * failures never stack dialogs.
	 */
	public CardUploader backgroundStore	= null;

	
	public boolean	finished	= false;
	public boolean	failed		= false;
		
	public String	userId			= "";
	 
	/**
	 * Result code read by onPostExecute: -1 means failure and 3 shows the completion view; any
	 * other value changes nothing on screen.
	 */
	public int	count	= 0;

	// 사진 업로드 관련
	public Handler messageHandler;
	public ProgressBar		progressBar;
	public UploadTask		uploadTask;
	/**
	 * Files uploaded so far; each successful file or POST adds 1, and onProgressUpdate clamps it
	 * to maxProgress.
	 */
	public	float			progress	= 0;
	public	float			maxProgress	= 0;

	public String			basketNo2 		= "";
	public String			errorMessage 	= "";
	public String			basketNo 		= "";
	public String			uploadMode 	= "";
	public int			itemType		= 0;
	public String			response 		= "";

	public ProjectStore				currentItem;
	public PreferenceStore	settings;
	
	/**
	 * Static, so every dialog instance shares it; it is passed to getPresignedUrl and included in
	 * error reports.
	 */
	public static String statusMessage = "";
	
	/**
	 * The upload methods run off the UI thread; publishProgress hands each step to
	 * onProgressUpdate, and onPostExecute reads count to show the result.
	 */
	public class UploadTask extends AsyncTask<Void, Void, Void> {
		public PageDocument			callback;
		public	boolean		hasError	= false;

		public	String		currentFile	= "";


		// ==========================================================================
		// 업로드 관련
		// --------------------------------------------------------------------------
		// 장바구니 내 이미지 업로드 (HEIC/HEIF는 JPEG로 변환 후 업로드)
		public boolean uploadCartImages(DataSource db, ProjectStore currentItem) throws IOException {
			// Returns false when cancelled or on failure. Early returns leave count unchanged;
			// only the catch below sets it to -1. A null basket uploads nothing and returns true.
			try {
				BasketInfo lstBasket = currentItem.getBasketInfo(db);

				if (lstBasket != null) {
					for (int index = 0; index < lstBasket.images.size(); index++) {
						if (isCancelled()) {
							db.database.close();
							resetUploadState();
							return false;
						}

						ImageItem cartItem = lstBasket.images.get(index);
						File imageFile = new File(cartItem.path);

						// HEIC/HEIF is re-encoded as JPEG before upload. If decoding returns null,
						// the original file is sent unchanged.
						if (cartItem.getExtension().equalsIgnoreCase("heic") || cartItem.getExtension().equalsIgnoreCase("heif")) {
							Bitmap tmpBitmap = FileDownloader.decodeBitmap(cartItem.path, 4096);
							if (tmpBitmap != null) {
								String oldPath      = cartItem.path;
								// Keeps the last path segment, so "/x/y/IMG_1.heic" gives
								// "IMG_1.heic" before its extension is replaced.
								String[] oldPaths   = oldPath.split("/");
								String heicName     = oldPaths[(oldPaths.length - 1)];
								heicName            = replaceHeicExtension(heicName);
								// This overwrites the item's path, so later steps and the item
								// itself point to the converted copy.
								cartItem.path = String.format("%s/%s", StoragePaths.heicExtension, heicName);

								File chkFile = new File(cartItem.path);
								// Removes a leftover copy from an earlier run before the new JPEG
								// is written.
								if (chkFile.exists()) {
									chkFile.delete();
								}

								FileDownloader.saveBitmap(tmpBitmap, cartItem.path, Bitmap.CompressFormat.JPEG);
								// Must follow saveBitmap, because the target file has to exist
								// before EXIF can be copied into it.
								copyExifAttributes(oldPath, cartItem.path);
								tmpBitmap.recycle();

								imageFile = new File(cartItem.path);
							}
						}

						// For example, imageNo 17 with extension "JPG" gives "17.jpg".
						// Locale.ENGLISH keeps the lowercasing the same in any device locale, such
						// as Turkish with its dotted i.
						String fillname = cartItem.imageNo + "." + cartItem.getExtension().toLowerCase(Locale.ENGLISH);

						PresignedInfo info = UrlBuilder.getPresignedUrl(statusMessage, fillname);
						// Set before the null check so the error report names the file that
						// failed.
						currentFile = info.fileName;
						if (info.presignedUrl == null) {
							reportError(currentItem.itemType, "UploadCartPresignedURL", userId, currentItem.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);
							db.database.close();
							resetUploadState();
							return false;
						}

						PresignedUrl presignedUrl = info.presignedUrl;
						// A null anywhere in this chain throws, and the catch below reports it as
						// a generic failure with count -1.
						String url = presignedUrl.data.getResult().getItem().getUrl();
						if (url == null || url.isEmpty()) {
							reportError(currentItem.itemType, "UploadCartPresignedURL", userId, currentItem.basketNo, response, currentFile);
							resetUploadState();
							return false;
						}

						PutResponse putResponse = rollbackCart(UrlBuilder.buildPutRequest(url, imageFile));
						// Checked after the PUT so a run cancelled mid-upload returns quietly and
						// reports no failure.
						if (isCancelled()) return false;

						response = UrlBuilder.readBody(putResponse);
						// An empty PUT response body counts as a failed upload.
						if (response.isEmpty()) {
							currentFile = cartItem.path;
							reportError(currentItem.itemType, "app_upload_source2", userId, currentItem.basketNo, "Upload PUT Fail", currentFile);
							resetUploadState();
							return false;
						}

						progress = progress + 1;
						publishProgress();
					}
				}

			} catch (Exception e) {
				// Exceptions caused by cancelling are not reported.
				if (isCancelled()) return false;

				// These two are rethrown to the caller; every other exception is reported here and
				// returns false.
				if (e instanceof ServerException || e instanceof SocketTimeoutException) {
					throw e;
				}

				reportError(itemType, uploadMode, userId, statusMessage, e.toString() + "\n\n" + response, currentFile);
				e.printStackTrace();
				count	= -1;
				return false;
			}

			return true;
		}

		// 미리보기와 대표 이미지 업로드
		public boolean uploadPreviewAndDelegate(DataSource db, ProjectStore currentItem, String fileName) throws IOException {
			try {
				if (this.isCancelled()) {
					db.database.close();
					return false;
				}

				// ----------------------------------------------------
				// 3-1) 미리보기 이미지 업로드
				uploadMode = "app_upload_preview_img";
				itemType = currentItem.itemType;

				fileName = String.format("%s01_preview.jpg", fileName);

				FileDownloader.prepareUpload(context);
				String url = "https://app100.ixritra.example//api/upload.class.asp?mode=" + uploadMode + "&server_no=" + currentItem.serverNo;
				url += "&book_type=" + currentItem.getBookType(context);

				HttpClient client = FileDownloader.createHttpClient();

				HttpRequest2 post = new HttpRequest2(url);

				UploadRequest mpr = new UploadRequest(2, post, true, new LayoutHelper(this, db));

				mpr.addPart("user_id", new StringPart(userId));				//데이터 설정부분
				mpr.addPart("basket_no", new StringPart(currentItem.basketNo));	//데이터 설정부분
				File uploadedImage	= new File(CoverUtils.getCoverPath(currentItem.projectId));
				mpr.addPart("preview", new FilePart(uploadedImage));		//이미지 설정부분 .
				post.entity	= mpr;

				HttpResponse resEntity = client.execute(post).getEntity();
				if (resEntity == null) {
					db.database.close();
					resetUploadState();
					return false;
				}
				// The server response is decoded as EUC-KR.
				response    = FileDownloader.readString(resEntity.getContent(),"euc-kr");

				JSONObject resultJson = new JSONObject(response);

				// Only a "result" equal to "success" passes. A missing key throws JSONException,
				// which is handled below.
				if (!resultJson.getString("result").equals("success")) {
					reportError(currentItem.itemType, "app_upload_preview_img", userId, currentItem.basketNo, response, currentFile);
					resetUploadState();
					return false;
				}

				progress = progress + 1;
				publishProgress();

				// ----------------------------------------------------
				// 3-2) 대표 이미지 업로드
				uploadMode = "app_upload_delegate_img";
				itemType = currentItem.itemType;

				FileDownloader.prepareUpload(context);
				url = "https://app100.ixritra.example//api/upload.class.asp?mode=" + uploadMode + "&server_no=" + currentItem.serverNo;
				url += "&book_type=" + currentItem.getBookType(context);

				client = FileDownloader.createHttpClient();

				post = new HttpRequest2(url);

				mpr = new UploadRequest(2, post, true, new LayoutHelper(this, db));

				mpr.addPart("user_id", new StringPart(userId));				//데이터 설정부분
				mpr.addPart("basket_no", new StringPart(currentItem.basketNo));	//데이터 설정부분
				uploadedImage	= new File(CoverUtils.getCoverPath(currentItem.projectId));
				// The delegate part always goes out under the name "delegate_img.jpg", whatever
				// the cover file is called.
				mpr.addPart("delegate", new FilePart(uploadedImage, MediaTypes.DEFAULT_TYPE, "delegate_img.jpg"));		//이미지 설정부분 .
				post.entity	= mpr;

				resEntity	= client.execute(post).getEntity();
				if (resEntity == null) {
					reportError(currentItem.itemType, "app_upload_delegate_img", userId, currentItem.basketNo, "resEntity is null.", "");
					resetUploadState();
					return false;
				}
				response	= FileDownloader.readString(resEntity.getContent(),"euc-kr");

				resultJson	= new JSONObject(response);

				if (!resultJson.getString("result").equals("success")) {
					reportError(currentItem.itemType, "app_upload_delegate_img", userId, currentItem.basketNo, response, "");
					resetUploadState();
					return false;
				}

				progress = progress + 1;
				publishProgress();

			} catch (IOException ex) {
				if (this.isCancelled()) return false;

				if (ex instanceof ServerException || ex instanceof SocketTimeoutException) {
					throw ex;
				}

				reportError(itemType, uploadMode, userId, statusMessage, ex.toString() + "\n\n" + response, currentFile);
				ex.printStackTrace();
				count	= -1;
				return false;
			} catch (JSONException ex) {
				if (this.isCancelled()) return false;

				reportError(itemType, uploadMode, userId, statusMessage, ex.toString() + "\n\n" + response, currentFile);
				ex.printStackTrace();
				count	= -1;
				return false;
			}
			return true;
		}

		// 마스크 이미지 업로드
		public boolean uploadMaskImages(DataSource db, ProjectStore currentItem) throws IOException {
			try {

				MaskInfo lstMask = db.selectMaskInfo(currentItem.projectId);
				for (int index = 0; index < lstMask.imageItems.size(); index++) {
					if (isCancelled()) {
						db.database.close();
						resetUploadState();
						return false;
					}

					ImageItem maskItem = lstMask.imageItems.get(index);
					File imageFile = new File(maskItem.path);

					if (maskItem.getExtension().equalsIgnoreCase("heic") || maskItem.getExtension().equalsIgnoreCase("heif")) {
						Bitmap tmpBitmap = FileDownloader.decodeBitmap(maskItem.path, 4096);
						if (tmpBitmap != null) {
							String oldPath      = maskItem.path;
							String[] oldPaths   = oldPath.split("/");
							String heicName     = oldPaths[(oldPaths.length - 1)];
							heicName            = replaceHeicExtension(heicName);
							maskItem.path = String.format("%s/%s", StoragePaths.heicExtension, heicName);

							File chkFile = new File(maskItem.path);
							if (chkFile.exists()) {
								chkFile.delete();
							}

							FileDownloader.saveBitmap(tmpBitmap, maskItem.path, Bitmap.CompressFormat.JPEG);
							copyExifAttributes(oldPath, maskItem.path);
							tmpBitmap.recycle();

							imageFile = new File(maskItem.path);
						}
					}

					String fillname = maskItem.imageNo + "." + maskItem.getExtension().toLowerCase(Locale.ENGLISH);

					PresignedInfo info = UrlBuilder.getPresignedUrl(statusMessage, fillname);
					currentFile = info.fileName;
					if (info.presignedUrl == null) {
						reportError(currentItem.itemType, "UploadCartPresignedURL", userId, currentItem.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);
						db.database.close();
						resetUploadState();
						return false;
					}

					PresignedUrl presignedUrl = info.presignedUrl;
					String url = presignedUrl.data.getResult().getItem().getUrl();
					if (url == null || url.isEmpty()) {
						reportError(currentItem.itemType, "UploadCartPresignedURL", userId, currentItem.basketNo, response, currentFile);
						resetUploadState();
						return false;
					}

					PutResponse putResponse = rollbackCart(UrlBuilder.buildPutRequest(url, imageFile));
					if (isCancelled()) return false;

					response = UrlBuilder.readBody(putResponse);
					if (response.isEmpty()) {
						currentFile = maskItem.path;
						reportError(currentItem.itemType, "app_upload_source2", userId, currentItem.basketNo, "Upload PUT Fail", currentFile);
						resetUploadState();
						return false;
					}

					progress = progress + 1;
					publishProgress();

				}

			} catch (Exception e) {
				if (isCancelled()) return false;

				if (e instanceof ServerException || e instanceof SocketTimeoutException) {
					throw e;
				}
				reportError(itemType, uploadMode, userId, statusMessage, e.toString() + "\n\n" + response, currentFile);
				e.printStackTrace();
				count	= -1;
				return false;
			}
			return true;
		}


		// ==========================================================================
		// 업로드 관련
		// --------------------------------------------------------------------------
		// 미리보기와 대표 이미지 업로드 (프로젝트 쪽 이미지 경로 사용)
		public boolean uploadPreviewAndDelegateByPath(DataSource db, ProjectStore currentItem, String fileName) throws IOException {
			try {
				if (this.isCancelled()) {
					db.database.close();
					return false;
				}

				// ----------------------------------------------------
				// 3-1) 미리보기 이미지 업로드
				uploadMode = "app_upload_preview_img";
				itemType = currentItem.itemType;

				fileName = String.format("%s01_preview.jpg", fileName);

				FileDownloader.prepareUpload(context);
				String url = "https://app100.ixritra.example//api/upload.class.asp?mode=" + uploadMode + "&server_no=" + currentItem.serverNo;
				url += "&book_type=" + currentItem.getBookType(context);

				HttpClient client = FileDownloader.createHttpClient();

				HttpRequest2 post = new HttpRequest2(url);

				UploadRequest mpr = new UploadRequest(2, post, true, new LayoutHelper(this, db));

				mpr.addPart("user_id", new StringPart(userId));				//데이터 설정부분
				mpr.addPart("basket_no", new StringPart(currentItem.basketNo));	//데이터 설정부분
				File uploadedImage	= new File(CoverUtils.getProjectCoverPath(currentItem.projectId));
				mpr.addPart("preview", new FilePart(uploadedImage));		//이미지 설정부분 .
				post.entity	= mpr;

				HttpResponse resEntity = client.execute(post).getEntity();
				if (resEntity == null) {
					db.database.close();
					resetUploadState();
					return false;
				}
				response    = FileDownloader.readString(resEntity.getContent(),"euc-kr");

				JSONObject resultJson = new JSONObject(response);

				if (!resultJson.getString("result").equals("success")) {
					reportError(currentItem.itemType, "app_upload_preview_img", userId, currentItem.basketNo, response, currentFile);
					resetUploadState();
					return false;
				}

				progress = progress + 1;
				publishProgress();

				// ----------------------------------------------------
				// 3-2) 대표 이미지 업로드
				uploadMode = "app_upload_delegate_img";
				itemType = currentItem.itemType;

				FileDownloader.prepareUpload(context);
				url = "https://app100.ixritra.example//api/upload.class.asp?mode=" + uploadMode + "&server_no=" + currentItem.serverNo;
				url += "&book_type=" + currentItem.getBookType(context);

				client = FileDownloader.createHttpClient();

				post = new HttpRequest2(url);

				mpr = new UploadRequest(2, post, true, new LayoutHelper(this, db));

				mpr.addPart("user_id", new StringPart(userId));				//데이터 설정부분
				mpr.addPart("basket_no", new StringPart(currentItem.basketNo));	//데이터 설정부분
				uploadedImage	= new File(CoverUtils.getProjectCoverPath(currentItem.projectId));
				mpr.addPart("delegate", new FilePart(uploadedImage, MediaTypes.DEFAULT_TYPE, "delegate_img.jpg"));		//이미지 설정부분 .
				post.entity	= mpr;

				resEntity	= client.execute(post).getEntity();
				if (resEntity == null) {
					reportError(currentItem.itemType, "app_upload_delegate_img", userId, currentItem.basketNo, "resEntity is null.", "");
					resetUploadState();
					return false;
				}
				response	= FileDownloader.readString(resEntity.getContent(),"euc-kr");

				resultJson	= new JSONObject(response);

				if (!resultJson.getString("result").equals("success")) {
					reportError(currentItem.itemType, "app_upload_delegate_img", userId, currentItem.basketNo, response, "");
					resetUploadState();
					return false;
				}

				progress = progress + 1;
				publishProgress();

			} catch (IOException ex) {
				if (this.isCancelled()) return false;

				if (ex instanceof ServerException || ex instanceof SocketTimeoutException) {
					throw ex;
				}

				reportError(itemType, uploadMode, userId, statusMessage, ex.toString() + "\n\n" + response, currentFile);
				ex.printStackTrace();
				count	= -1;
				return false;
			} catch (JSONException ex) {
				if (this.isCancelled()) return false;

				reportError(itemType, uploadMode, userId, statusMessage, ex.toString() + "\n\n" + response, currentFile);
				ex.printStackTrace();
				count	= -1;
				return false;
			}
			return true;
		}

		@Override
		public void onPostExecute(Void result) {
			if (this.isCancelled()) return;
			if (count == -1) {
				if (hasError) {
					if (callback != null) {
						callback.onFailure();
					}
				} else {
					// 업로드 실패 다이얼로그
					if (backgroundStore == null || !backgroundStore.isShowing()) {
						// Basket number, error message and second basket number, one per line.
						String info = basketNo + "\n" + errorMessage + "\n" + basketNo2;
						backgroundStore = new CardUploader(context, info, FileDownloader.errorDialogOption(context));

						backgroundStore.show();
						backgroundStore.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								if (callback != null) {
									callback.onFailure();
								}
							}
						});
					}
				}

			} else if (count == 3) {
				((TextView) findViewById(R.id.txtTitle)).setText("업로드가 완료 되었습니다.");
				findViewById(R.id.btnConfirm).setVisibility(View.VISIBLE);
				findViewById(R.id.btnConfirm).setVisibility(View.VISIBLE);
				findViewById(R.id.btnCancel).setVisibility(View.GONE);
				
				return;
			}
		}



		@Override
		public void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// The first call, before any upload, only sets the maximum.
			if (progress == 0)
				progressBar.setMax((int) maxProgress);
			else {
				if(progress > maxProgress) {
					progress = maxProgress;
				}
				progressBar.setProgress((int) progress);
				// For example, progress 3 of 4 gives 75%. If maxProgress is 0, progress is clamped
				// to 0 and 0/0 gives NaN, which the int cast turns into 0%.
				float percent	= progress / maxProgress * 100;
				
				((TextView)findViewById(R.id.txtPercentValue)).setText(new StringBuilder().append((int)percent).append("%"));
			}
		}		
	}


}
