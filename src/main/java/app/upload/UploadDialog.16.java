package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import app.aluminum.util.FileRegistry;
import app.aluminum.util.LayoutHelper;
import app.aluminum.util.MathHelper;
import app.book.model.CartItem2;
import app.book.model.UploadListener;
import app.belrarel.FilePathHelper;
import app.belrarel.ProgressListener;
import app.norvevex.SqlHelper;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import app.util.StringHelper;
import body.FilePart;
import body.StringPart;
import callback.ResultCallback;
import cancel.CancelRelay;
import client.HttpClientImpl;
import client.WebClient;
import dicabook.DicaBookData;
import media.MediaTypes;
import org.json.JSONException;
import org.json.JSONObject;
import photo.db.UploadSession;
import progress.ProgressCallback;
import fenralix.app.dicabook.BookPage;
import fenralix.app.fourcut.FourCutItem;
import request.HttpRequest2;
import response.HttpResponse2;
import response.ResponseBody;

public class UploadDialog extends Dialog {
	public Context context;
	public UploadListener settings;
	public CartItem2 currentItem;
	
	public boolean finished		= false;
	public boolean failed			= false;
	public float progress;
	public String userId 	= "";
	public String basketNo2	= "";
	public String errorMessage	= "";
	
	public int itemType;
	public String basketNo	= "";
	public String errorText	= "";
	public String uploadMode		= "";
	public String response			= "";
	
	
	// Background task that sends preview, delegate and page images for one cart item and reports failures.
	public class UploadTask extends AsyncTask<Void, Void, Integer> {
		public ProgressListener callback;
		public String currentFile = "";
		public boolean hasError = false;
		
		/**
		 * Two requests in order: the poster image as "preview", then the same file as "delegate".
		 * The second runs only after the first returns "success". Returns 2 when both succeed,
		 * otherwise 1, including on cancellation.
		 */
		public final int uploadPosterImages(final UploadSession conn, CartItem2 entry, String uploadUrl, String filePath) throws IOException, JSONException {
			HttpResponse2 httpResp;
			ResponseBody resEntity;
			String.format("%s01_preview.jpg", filePath);
			StringBuilder urlBuilder = StringHelper.concat(androidx.appcompat.widget.e_2.e(context,
					"https://api.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
					.append(entry.serverNo).toString(), "&book_type=");
			String deliveryImgUrl = SqlHelper.buildUploadUrl(entry, context, urlBuilder);

			WebClient client = FileDownloader.createHttpClient();
			HttpRequest2 httpReq = new HttpRequest2( deliveryImgUrl );
			UploadRequest multipart = new UploadRequest(2, httpReq, true, new LayoutHelper( this, conn));
			multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
			multipart.addPart("basket_no", new StringPart(entry.basketNo));
			FileRegistry.addFilePart(new File(ImageUtils.getPosterImagePath(entry.itemId)), multipart, "preview");

			httpReq.body = multipart;
			httpResp = UploadDialog.this.executeRequest( client, httpReq);

			// The request has already run to completion; when cancelled its response is ignored
			// and the step counts as failed.
			if (isCancelled()) { return 1; }
			if ((resEntity = httpResp.getResponse()) == null) {
				conn.output.close();
				UploadDialog.this.resetUploadState();
				return 1;
			}

			// The server reply is decoded as EUC-KR and must be JSON with "result" equal to
			// "success". A missing "result" key throws JSONException out of this method.
			UploadDialog.this.response	= FileDownloader.readString(resEntity.getBody(), "euc-kr");

			if (!new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
				reportError(UploadDialog.this, entry.itemType, "app_upload_preview_img", UploadDialog.this.userId, entry.basketNo, UploadDialog.this.response, uploadUrl );
			} else {
				// One progress step per accepted request, so a full poster upload adds 2.
				UploadDialog.this.progress += 1;
				publishProgress();

				// The dialog fields are switched to the delegate step before it is sent, so they
				// describe the request in flight.
				UploadDialog.this.uploadMode	= "app_upload_delegate_img";
				UploadDialog.this.itemType	= entry.itemType;
				FileDownloader.prepareUpload(UploadDialog.this.getContext());

				StringBuilder urlBuilder2 = StringHelper.concat("https://api.example//api/upload.class.asp?mode=app_upload_delegate_img&server_no="
						+ entry.serverNo, "&book_type=");
				String delegateUrl = SqlHelper.buildUploadUrl(entry, context, urlBuilder2);
				HttpClientImpl client2 = new HttpClientImpl();
				HttpRequest2 httpReq2 = new HttpRequest2(delegateUrl);
				UploadRequest multipart2 = new UploadRequest(2, httpReq2, true, new LayoutHelper( this, conn));
				multipart2.addPart("user_id", new StringPart(UploadDialog.this.userId));
				multipart2.addPart("basket_no", new StringPart(entry.basketNo));
				File f = new File(ImageUtils.getPosterImagePath(entry.itemId));
				multipart2.addPart("delegate", new FilePart(f, MediaTypes.imageJpeg, "delegate_img.jpg"));

				httpReq2.body = multipart2;
				HttpResponse2 httpResp2 = UploadDialog.this.executeRequest( client2, httpReq2);

				if (isCancelled()) { return 1; }
				ResponseBody resEntity2 = httpResp2.getResponse();
				if (resEntity2 == null) {
					reportError(UploadDialog.this, entry.itemType, "app_upload_delegate_img", UploadDialog.this.userId, entry.basketNo, "resEntity is null.", "delegate이미지 업로드에 실패했습니다.");
				} else {
					UploadDialog.this.response	= FileDownloader.readString(resEntity2.getBody(), "euc-kr");
					if (new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
						UploadDialog.this.progress += 1;
						publishProgress();
						return 2;
					}
					reportError(UploadDialog.this, entry.itemType, "app_upload_delegate_img", UploadDialog.this.userId, entry.basketNo, UploadDialog.this.response, "");
				}
			}
			UploadDialog.this.resetUploadState();
			return 1;
		}   // uploadPosterImages


		/**
		 * Same two-request sequence as uploadPosterImages, using the card image file for both
		 * parts.
		 */
		public final int uploadCardImages(final UploadSession conn, CartItem2 entry, String uploadUrl) throws IOException, JSONException {
			HttpResponse2 httpResp;
			ResponseBody resEntity;
			String.format("%s01_preview.jpg", uploadUrl);
			StringBuilder urlBuilder = StringHelper.concat(androidx.appcompat.widget.e_2.e(context,
					"https://api.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
					.append(entry.serverNo).toString(), "&book_type=");
			String deliveryImgUrl = SqlHelper.buildUploadUrl(entry, context, urlBuilder);

			WebClient client = FileDownloader.createHttpClient();
			HttpRequest2 httpReq = new HttpRequest2( deliveryImgUrl );
			UploadRequest multipart = new UploadRequest(2, httpReq, true, new LayoutHelper( this, conn));
			multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
			multipart.addPart("basket_no", new StringPart(entry.basketNo));
			FileRegistry.addFilePart(new File(ImageUtils.getCardImagePath(entry.itemId)), multipart, "preview");

			httpReq.body = multipart;
			httpResp = UploadDialog.this.executeRequest( client, httpReq);

			if (isCancelled()) { return 1; }
			if ((resEntity = httpResp.getResponse()) == null) {
				conn.output.close();
				UploadDialog.this.resetUploadState();
				return 1;
			}

			UploadDialog.this.response	= FileDownloader.readString(resEntity.getBody(), "euc-kr");

			if (!new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
				reportError(UploadDialog.this, entry.itemType, "app_upload_preview_img", UploadDialog.this.userId, entry.basketNo, UploadDialog.this.response, currentFile );
			} else {
				UploadDialog.this.progress += 1;
				publishProgress();

				UploadDialog.this.uploadMode	= "app_upload_delegate_img";
				UploadDialog.this.itemType	= entry.itemType;
				FileDownloader.prepareUpload(UploadDialog.this.getContext());

				StringBuilder urlBuilder2 = StringHelper.concat("https://api.example//api/upload.class.asp?mode=app_upload_delegate_img&server_no="
						+ entry.serverNo, "&book_type=");
				String delegateUrl = SqlHelper.buildUploadUrl(entry, context, urlBuilder2);
				HttpClientImpl client2 = new HttpClientImpl();
				HttpRequest2 httpReq2 = new HttpRequest2(delegateUrl);
				UploadRequest multipart2 = new UploadRequest(2, httpReq2, true, new LayoutHelper( this, conn));
				multipart2.addPart("user_id", new StringPart(UploadDialog.this.userId));
				multipart2.addPart("basket_no", new StringPart(entry.basketNo));
				File f = new File(ImageUtils.getCardImagePath(entry.itemId));
				multipart2.addPart("delegate", new FilePart(f, MediaTypes.imageJpeg, "delegate_img.jpg"));

				httpReq2.body = multipart2;
				HttpResponse2 httpResp2 = UploadDialog.this.executeRequest( client2, httpReq2);

				if (isCancelled()) { return 1; }
				ResponseBody resEntity2 = httpResp2.getResponse();
				if (resEntity2 == null) {
					reportError(UploadDialog.this, entry.itemType, "app_upload_delegate_img", UploadDialog.this.userId, entry.basketNo, "resEntity is null.",
							"delegate이미지 업로드에 실패했습니다.");
				} else {
					UploadDialog.this.response	= FileDownloader.readString(resEntity2.getBody(), "euc-kr");
					if (new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
						UploadDialog.this.progress += 1;
						publishProgress();
						return 2;
					}
					reportError(UploadDialog.this, entry.itemType, "app_upload_delegate_img", UploadDialog.this.userId, entry.basketNo, UploadDialog.this.response,
							"delegate이미지 업로드에 실패했습니다.");
				}
			}
			UploadDialog.this.resetUploadState();
			return 1;
		}   // uploadCardImages


		/**
		 * Renders each page to a numbered preview file, sends them all in one multipart request,
		 * then sends a delegate (cover) image. Returns 2 on success, 1 on failure and 3 on
		 * cancellation.
		 */
		public final int uploadPageImages(final UploadSession conn, CartItem2 entry, String uploadUrl, String filePath) throws IOException, JSONException {
			HttpResponse2 httpResp;
			ResponseBody resEntity;
			DicaBookData data = entry.loadDicaBook(conn);
			Vector<BookPage> items = data.getPages(context, false);
			String deliveryImgUrl = FilePathHelper.buildPreviewUrl(context, entry, uploadUrl);
			
			WebClient client = FileDownloader.createHttpClient();
			
			HttpRequest2 httpReq = new HttpRequest2(deliveryImgUrl);
			UploadRequest multipart = new UploadRequest(2, httpReq, true, new ProgressCallback(this, conn));
			multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
			multipart.addPart("basket_no", new StringPart(entry.basketNo));


			for (int i=0; i < items.size(); i++) {
				// Breaking out still falls through to the request below with the parts added so
				// far; the cancel check after it then returns 3.
				if (isCancelled()) {
					conn.output.close();
					break;
				}
				// Pages below entry.uploadedPages were accepted by the server in an earlier run,
				// so they are neither rendered nor attached again; each still adds one step to
				// progress.
				if (i < entry.uploadedPages) {
					progress += 1;
					publishProgress();
					continue;
				}

				BookPage item = items.get(i);
				// Page numbers are 1-based and two digits wide: i = 0 gives filePath +
				// "01_preview.jpg", i = 11 gives "12_preview.jpg".
				String fn_1 = String.format("%s%02d_preview.jpg", filePath, i+1);
				currentFile = fn_1;
				boolean saveResult = false;
				// The first page is passed along with every page being rendered, not only for page
				// 0.
				BookPage wrappedItem = items.get(0);
				try {
					Bitmap deliveryImg;
					// Default scale is 2. For high-resolution book types it follows the page width
					// instead: a width of 1600 gives 2.0, a width of 400 gives 0.5.
					float scale = 2f;
					boolean useHiRes = ImageUtils.isHighResolution( data.bookType ).booleanValue();
					if (useHiRes) {
						scale =  item.getWidth() / 800.0F;
					}
					deliveryImg = ImageUtils.renderPage(context, data, item, wrappedItem, scale);
					if (deliveryImg != null) {
						File f = new File(fn_1);
						FileOutputStream fos = new FileOutputStream(f);
						deliveryImg.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush();
						fos.close();
						deliveryImg.recycle();
						saveResult	= true;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// A null bitmap and a thrown exception both end here, so one unrenderable page
				// aborts the whole batch before anything is sent.
				if (! saveResult) {
					reportError(UploadDialog.this, entry.itemType, "app_upload_preview_img", UploadDialog.this.userId, entry.basketNo, "saveDicaBookBitmap Error.", currentFile);
					conn.output.close();

					UploadDialog.this.resetUploadState();
					return 1;
				}
				if (isCancelled()) {
					conn.output.close();
					UploadDialog.this.resetUploadState();
					return 3;
				}
				File f = new File(fn_1);
				FileRegistry.addFilePart(f, multipart, "preview");
			} // for
			httpReq.body = multipart;
			httpResp = UploadDialog.this.executeRequest( client, httpReq);

			if (isCancelled()) {
				return 3;
			}
			if ((resEntity = httpResp.getResponse()) == null) {
				conn.output.close();

				UploadDialog.this.resetUploadState();
				return 1;
			}

			UploadDialog.this.response	= FileDownloader.readString(resEntity.getBody(), "euc-kr");

			if (!new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
				reportError(UploadDialog.this, entry.itemType, "app_upload_preview_img", UploadDialog.this.userId, entry.basketNo, UploadDialog.this.response, currentFile );
				UploadDialog.this.resetUploadState();
				return 1;
			}
			UploadDialog.this.progress += items.size();
			publishProgress();
			// Recorded and persisted only after the server reports success, so a later run resumes
			// from here; a failed batch leaves the old count and all pages are re-rendered next
			// time.
			entry.uploadedPages = items.size();
			conn.updateItem( entry );

			if (isCancelled()) {
				conn.output.close();
				return 3;
			}

			// delegate 대표이미지 전송
			Bitmap deliveryImg;
			// A cover already saved under ixritraPrefixDir with the book id is preferred; only
			// when it cannot be loaded is the first page rendered as the cover, and that needs at
			// least one page in items.
			deliveryImg	= FileDownloader.loadBitmap(String.format("%s%s.png", StoragePaths.ixritraPrefixDir, String.valueOf(data.bookId)), 512);
			if ( deliveryImg == null ) {
				deliveryImg = ImageUtils.renderCover(context, data, items.get(0), 2f );
			}

			if (deliveryImg != null) {
				String fn_2 = String.format("%sdelegate_img.jpg", filePath);
				File f = new File(fn_2);
				FileOutputStream fos = new FileOutputStream(f);
				deliveryImg.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				deliveryImg.recycle();

				if (isCancelled()) {
					conn.output.close();
					return 3;
				}

				// A delegate failure returns 1 even though the page previews were already accepted
				// and counted.
				if ( ! uploadDelegate( entry, uploadUrl, f) ) {
					return 1;
				}
			} // if


			return 2;	// 성공
		}   // uploadPageImages ///////////////////////////////////////////////////////////////////////////////////


		/**
		 * Renders the four-cut layout to a preview file and uploads it, then uploads the stored
		 * four-cut image as the delegate. Returns 2 when both succeed, 1 otherwise.
		 */
		public final int uploadFourcutPreview(final UploadSession conn, CartItem2 entry, String uploadUrl, String filePath) throws IOException, JSONException {
			HttpResponse2 httpResp;
			ResponseBody resEntity;

			filePath = String.format("%s01_preview.jpg", filePath);
			StringBuilder urlBuilder = StringHelper.concat(androidx.appcompat.widget.e_2.e(context,
					"https://api.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
					.append(entry.serverNo).toString(), "&book_type=");
			String deliveryImgUrl = MathHelper.appendParam( SqlHelper.buildUploadUrl(entry, context, urlBuilder), uploadUrl );
			
			WebClient client = FileDownloader.createHttpClient();
			HttpRequest2 httpReq = new HttpRequest2( deliveryImgUrl );
			UploadRequest multipart = new UploadRequest(2, httpReq, true, new LayoutHelper( this, conn));
			multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
			multipart.addPart("basket_no", new StringPart(entry.basketNo));
		      
			FourCutItem fourcut = conn.loadFourCut( entry.itemId, context );

			try {
				float wx = fourcut.widthPx;
				float wy = fourcut.heightPx;
				// Scales so the longer side becomes 800 px: 600 x 1200 gives 800 / 1200 = 0.667,
				// 1600 x 900 gives 800 / 1600 = 0.5. Both dimensions are floats, so this is not
				// integer division.
				float scale = 800/wy;
				if ( wx > wy ) {
					scale = 800/wx;
				}
				Context context = UploadDialog.this.context;
				Bitmap deliveryImg = ImageUtils.renderFourCut(fourcut, fourcut.layoutIndex, scale);
				if ( deliveryImg != null) {
					File f = new File(filePath);
					FileOutputStream fos = new FileOutputStream(f);
					deliveryImg.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
					deliveryImg.recycle();
				} 
			} catch (Exception ex) {
				ex.printStackTrace();
			}
				
			File f = new File(filePath);
			FileRegistry.addFilePart(f, multipart, "preview");

			httpReq.body = multipart;
			httpResp = UploadDialog.this.executeRequest( client, httpReq);

			if (isCancelled()) { return 1; }
			if ((resEntity = httpResp.getResponse()) == null) {
				conn.output.close();
				UploadDialog.this.resetUploadState();
				return 1;
			}

			UploadDialog.this.response	= FileDownloader.readString(resEntity.getBody(), "euc-kr");

			if (!new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
				reportError(UploadDialog.this, entry.itemType, "app_upload_preview_img", UploadDialog.this.userId, entry.basketNo, UploadDialog.this.response, currentFile );
				UploadDialog.this.resetUploadState();
				return 1;
			}

			UploadDialog.this.progress += 1;
			publishProgress();


			// upload delegate image
			UploadDialog.this.uploadMode	= "app_upload_delegate_img";
			UploadDialog.this.itemType	= entry.itemType;

			StringBuilder urlBuilder2 = StringHelper.concat(androidx.appcompat.widget.e_2.e(UploadDialog.this.context,
					"https://api.example//api/upload.class.asp?mode=app_upload_delegate_img", "&server_no=")
					.append(entry.serverNo).toString(), "&book_type=");
			deliveryImgUrl = MathHelper.appendParam( SqlHelper.buildUploadUrl(entry, context, urlBuilder2), uploadUrl );
			
			client = FileDownloader.createHttpClient();
			httpReq = new HttpRequest2(deliveryImgUrl);
			multipart = new UploadRequest(2, httpReq, true, new LayoutHelper( this, conn));
			multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
			multipart.addPart("basket_no", new StringPart(entry.basketNo));

			// The delegate uses the four-cut image file for the item, not the preview just
			// rendered; currentFile is updated so an error report names it.
			f = new File(String.format("%s", ImageUtils.getFourcutImagePath( entry.itemId ) ) );		
			filePath = String.format("%s", ImageUtils.getFourcutImagePath( entry.itemId ) ) ;
			currentFile = filePath;
			multipart.addPart("delegate", new FilePart(f, MediaTypes.imageJpeg, "delegate_img.jpg"));

			httpReq.body = multipart;
			httpResp = UploadDialog.this.executeRequest( client, httpReq);

			if (isCancelled()) { return 1; }
			if ((resEntity = httpResp.getResponse()) == null) {
				reportError( UploadDialog.this, entry.itemType, "app_upload_delegate_img", UploadDialog.this.userId, entry.basketNo, "원본파일을 찾을수 없습니다. 수정건을 눌러 재 편집후 이용 바랍니다.", "대표이미지 업로드에 실패하였습니다." );
				UploadDialog.this.resetUploadState();
				return 1;
			}

			UploadDialog.this.response	= FileDownloader.readString(resEntity.getBody(), "euc-kr");
			if (!new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
				reportError(UploadDialog.this, entry.itemType, "app_upload_delegate_img", UploadDialog.this.userId, entry.basketNo, UploadDialog.this.response, filePath );
				UploadDialog.this.resetUploadState();
				return 1;
			}	// delegate


			UploadDialog.this.progress += 1;
			publishProgress();
	
			return 2;
		}   // uploadFourcutPreview ///////////////////////////////////////////////////////////////////////////////////

		
		/**
		 * Single request: sends the saved print frame image for the item as the delegate part.
		 * Returns 2 on success, 1 on failure or cancellation.
		 */
		public final int uploadPrintFrame( CartItem2 entry, String uploadUrl) throws IOException, JSONException {
			HttpResponse2 httpResp;
			ResponseBody resEntity;

			StringBuilder urlBuilder = StringHelper.concat(androidx.appcompat.widget.e_2.e(context,
					"https://api.example//api/upload.class.asp?mode=app_upload_delegate_img", "&server_no=")
					.append(entry.serverNo).toString(), "&book_type=");
			String deliveryImgUrl = MathHelper.appendParam( SqlHelper.buildUploadUrl(entry, context, urlBuilder), uploadUrl );
			
			WebClient client = FileDownloader.createHttpClient();
			HttpRequest2 httpReq = new HttpRequest2( deliveryImgUrl );
			UploadRequest multipart = new UploadRequest(2, httpReq, true, new CancelRelay(this));

			multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
			multipart.addPart("basket_no", new StringPart(entry.basketNo));
			
			// The file lives under ixritraPrefixDir, named from the item id with a .png
			// extension.
			File f = new File( String.format("%s%s.png", StoragePaths.ixritraPrefixDir,
					android.support.v4.media.a_2.b("printframe_").append(entry.itemId).toString()) );
			multipart.addPart("delegate", new FilePart(f, MediaTypes.imageJpeg, "delegate_img.jpg"));
			httpReq.body = multipart;
			httpResp = UploadDialog.this.executeRequest( client, httpReq);
			if (isCancelled()) { return 1; }
			if ((resEntity = httpResp.getResponse()) == null) {
				reportError(UploadDialog.this, entry.itemType, "app_upload_delegate_img", UploadDialog.this.userId, entry.basketNo, "resEntity is null.", "");
				UploadDialog.this.resetUploadState();
				return 1;
			}
			UploadDialog.this.response	= FileDownloader.readString(resEntity.getBody(), "euc-kr");

			if (!new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
				reportError(UploadDialog.this, entry.itemType, "app_upload_delegate_img", UploadDialog.this.userId, entry.basketNo, UploadDialog.this.response, "" );
				UploadDialog.this.resetUploadState();
				return 1;
			}

			UploadDialog.this.progress += 1;
			publishProgress();
	
			return 2;
		} // uploadPrintFrame


		/**
		 * Sends one preview image at imagePath. Unlike the other uploads it calls client.execute
		 * directly and reports no error; it returns false only when the server answers with a
		 * "result" other than "success".
		 */
		public final boolean uploadPreviewOnly( CartItem2 entry, String uploadUrl, String imagePath) {
			try {
				UploadDialog.this.basketNo	= entry.basketNo;
				UploadDialog.this.uploadMode	= "app_upload_preview_img";
				UploadDialog.this.itemType	= entry.itemType;
				StringBuilder urlBuilder = StringHelper.concat(androidx.appcompat.widget.e_2.e(UploadDialog.this.context,
						"https://api.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
						.append(entry.serverNo).toString(), "&book_type=");
				String deliveryImgUrl = MathHelper.appendParam( SqlHelper.buildUploadUrl(entry, context, urlBuilder), uploadUrl );

				WebClient client = FileDownloader.createHttpClient();
				HttpRequest2 httpReq = new HttpRequest2( deliveryImgUrl );
				UploadRequest multipart = new UploadRequest(2, httpReq, true, new ResultCallback(this));
				multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
				multipart.addPart("basket_no", new StringPart(entry.basketNo));
				FileRegistry.addFilePart(new File(imagePath), multipart, "preview");
				httpReq.body = multipart;

				ResponseBody resEntity = client.execute(httpReq).getResponse();
				// A null response entity is treated as success and returns true.
				if (resEntity != null) {
					String result = FileDownloader.readString(resEntity.getBody(), "euc-kr");
					UploadDialog.this.response = result;
					if (!new JSONObject(result).getString("result").equals("success")) {
						UploadDialog.this.resetUploadState();
						return false;
					}
				}
				return true;
			} catch (Throwable ex) {
				throw rethrowUnchecked(ex);
			}
		} // uploadPreviewOnly
	}
}
