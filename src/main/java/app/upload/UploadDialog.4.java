package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import cards.PhotoCardSet;
import client.HttpClient;
import client.HttpClientImpl;
import app.norvevex.SqlHelper;
import app.aluminum.util.FileRegistry;
import app.aluminum.util.LayoutHelper;
import helper.UrlUtils;
import http.HttpResponse;
import http.HttpResponse2;
import listener.DelegateListenerA;
import listener.DelegateListenerB;
import listener.PhotoCardListener;
import mime.MediaTypes;
import app.book.model.CartItem2;
import app.book.model.CaseDetail;
import app.book.model.PageImage;
import app.book.model.IxriTraLayout;
import app.book.model.UploadListener;
import multipart.MultipartRequest;
import overlay.ImageItem;
import part.FilePart;
import part.StringPart;
import fenralix.app.photocard.PhotoCard;
import record.RecordInfoUtil;
import app.belrarel.FilePathHelper;
import app.belrarel.ProgressListener;
import transport.HttpRequest2;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import app.config.UrlBuilder;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that drives a cart item's upload; the fields below hold per-upload state shared between
 * the dialog and its UploadTask.
 */
public class UploadDialog extends Dialog {

	public CartItem2 currentItem;
	public UploadTask uploadTask;
	/**
	 * Running count of uploaded units (one per preview page or card side, plus one for the
	 * delegate image), pushed to the UI with publishProgress.
	 */
	public float progress;
	public int itemType;
	public UploadListener settings;
	public boolean finished = false;
	public boolean failed = false;
	public String userId = "";
	public int count = 0;
	public int selectedIndex = -1;
	public String basketNo = "";
	public String errorMessage = "";
	public String basketNo2 = "";
	public String logTag = "UploadDlg";
	public String uploadMode = "";
	public String response = "";
	public Handler uiHandler;
	public Context context;

	/**
	 * Background task whose upload methods return 2 on success, 1 on failure and, where noted, 3
	 * on cancellation.
	 */
	public class UploadTask extends AsyncTask {

		public String currentFile = "";
		public boolean hasError = false;
		public ProgressListener callback;

		/**
		 * 폰케이스 이미지 업로드
		 * @return 업로드 결과(2: 성공, 1: 실패, 3: 취소)
		 * @throws IOException
		 * @throws org.json.JSONException
		 */
		public final int uploadPageImages(SqlHelper session, CartItem2 item, String bookType, String filePrefix) throws IOException, JSONException {
			// Each page image is matched to caseDetail.slots by index, so the case must have at
			// least as many slots as pages or slots.get(i) throws.
			ArrayList<PageImage> pageImages = session.loadPageImages(item.id);

			CaseDetail caseDetail = item.getCaseDetail();
			String url = FilePathHelper.buildFilePath(context, item, bookType);
			HttpClient httpClient = FileDownloader.createHttpClient();
			HttpRequest2 request = new HttpRequest2(url);

			UploadRequest multipartReq = new UploadRequest(2, request, true, new LayoutHelper(this, session));

			multipartReq.addPart("user_id", new StringPart(userId));
			multipartReq.addPart("basket_no", new StringPart(item.basketNo));

			for (int i = 0; i < pageImages.size(); i++) {
				if (isCancelled()) {
					// 취소되면 DB를 닫고 지금까지의 미리보기만 전송
					session.db.close();
					break;
				}

				// File numbers start at 01 (i + 1), so a three-page case writes 01, 02 and 03.
				currentFile = String.format("%s%02d_preview.jpg", filePrefix, i + 1);

				boolean ret = false;
				Bitmap preview;

				PageImage pageImage = pageImages.get(i);
				CaseDetail.SlotRect slotRect = caseDetail.slots.get(i);

				if (pageImage.cropped) {
					// 원본 비트맵에서 슬롯 영역만큼 잘라냄
					float scale;
					Bitmap part;

					// The crop values are in the same units as the slot size; scale converts them
					// to pixels of the loaded bitmap.
					part = FileDownloader.loadScaledBitmap(pageImage.sourcePath, 1000, pageImage.rotation);
					float l = -1 * pageImage.cropLeft;
					float t = -1 * pageImage.cropTop;
					float dw = slotRect.width;
					float dh = slotRect.height;

					// For example, a bitmap 1000 px wide with cropLeft -50 and cropRight 450 spans
					// 500 units, giving scale 2; that yields x = 100, and a slot 200 wide yields w
					// = 400.
					scale = (float)part.getWidth()/(float)(pageImage.cropRight-pageImage.cropLeft);

					int x = (int)(l*scale);
					int y = (int)(t*scale);
					int w = (int)(dw*scale);
					int h = (int)(dh*scale);

					// Clamping keeps the rectangle inside the bitmap, because Bitmap.createBitmap
					// throws IllegalArgumentException when the area runs past its edges.
					if(x<0)x=0;
					if(y<0)y=0;
					if(x+w>part.getWidth()) w = part.getWidth()-x;
					if(y+h>part.getHeight()) h = part.getHeight()-y;

					preview = Bitmap.createBitmap(part, x, y, w, h);

				} else {
					preview = FileDownloader.loadCroppedBitmap(pageImage.sourcePath, 1000, pageImage.rotation,
							slotRect.width, slotRect.height);
				}

				if (preview != null) {
					File destFile = new File(currentFile);
					try {
						FileOutputStream out = new FileOutputStream(destFile);
						preview.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
						out.close();
						preview.recycle();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					ret = true;
				}

				if(!ret) {
					reportError(UploadDialog.this, item.category, "app_upload_preview_img", userId, item.basketNo,"savePreviewFile Error.", currentFile);
					session.db.close();
					resetUploadState();
					return 1;
				}

				if(isCancelled()) {
					session.db.close();
					resetUploadState();
					return 1;
				}

				FileRegistry.addFileEntry(new File(currentFile), multipartReq, "preview");
			}

			// Every preview goes out in one multipart request; the delegate image follows in a
			// second request only if this one reports success.
			request.body = multipartReq;
			HttpResponse2 response1 = executeRequest(httpClient, request);
			if(isCancelled()) {
				return 1;
			}
			HttpResponse response = response1.getResponse();
			// Server replies are decoded as EUC-KR before JSON parsing; a reply without a "result"
			// key makes getString throw JSONException to the caller.
			String encoding = "euc-kr";

			if(response==null) {
				reportError(UploadDialog.this, item.category, "app_upload_preview_img", userId, item.basketNo, "resEntity is null.", currentFile);
				session.db.close();
				resetUploadState();
				return 1;
			}

			UploadDialog.this.response = FileDownloader.decodeString(response.getBody(), encoding);
			JSONObject json=new JSONObject(UploadDialog.this.response);
			String result=json.getString("result");
			if(!result.equals("success")) {
				reportError(UploadDialog.this, item.category, "app_upload_preview_img", userId, item.basketNo, UploadDialog.this.response, currentFile);
				resetUploadState();
				return 1;
			}

			// Progress advances only after the server accepts all previews: one unit per page,
			// then one more for the delegate.
			progress += pageImages.size();
			publishProgress(new Void[0]);


			if(!isCancelled()) {
				uploadMode = "app_upload_delegate_img";
				itemType = item.category;

				String urlString = androidx.appcompat.widget.e_2.e(context,
						"https://app100.photo-service.example//api/upload.class.asp?mode=app_upload_delegate_img",
						"&server_no=").append(item.serverNo).toString();
				StringBuilder builder = UrlBuilder.build(urlString,"&book_type=");
				urlString = RecordInfoUtil.appendRecordInfo(item, context, builder);
				urlString = UrlUtils.appendBookType(urlString, bookType);

				HttpClient client = FileDownloader.createHttpClient();
				request = new HttpRequest2(urlString);

				multipartReq = new UploadRequest(2, request, true, new DelegateListenerA(this, session));

				multipartReq.addPart("user_id", new StringPart(userId));
				multipartReq.addPart("basket_no", new StringPart(item.basketNo));

				// The phone case delegate is read from a stored PNG but sent with the JPEG media
				// type under the name delegate_img.jpg.
				File file = new File(String.format("%s%s.png", StoragePaths.cydaVanDir,
						android.support.v4.media.a_2.b("cydavan_").append(item.id).toString()));

				multipartReq.addPart("delegate", new FilePart(file, MediaTypes.jpegType, "delegate_img.jpg"));

				request.body = multipartReq;
				response1 = executeRequest(client, request);
				if(isCancelled()) {
					return 1;
				}
				response = response1.getResponse();

				if (response == null) {
					resetUploadState();
					return 1;
				}

				UploadDialog.this.response = FileDownloader.decodeString(response.getBody(), encoding);
				json = new JSONObject(UploadDialog.this.response);
				result = json.getString("result");

				if (result.equals("success")) {
					progress += 1;
					publishProgress(new Void[0]);
					return 2;
				} else {
					reportError(UploadDialog.this, item.category, "app_upload_delegate_img", userId, item.basketNo, UploadDialog.this.response, "");
					resetUploadState();
					return 1;
				}

			} else {
				session.db.close();
			}

			// Reached only when cancellation came after the previews were accepted; the delegate
			// is never sent.
			return 3;
		}

		/**
		 * 그냥 비트맵 업로드
		 * @param session 데이터 베이스
		 * @param item 장바구니 아이템
		 * @return 업로드 결과(2: 성공, 1: 실패)
		 * @throws IOException
		 * @throws org.json.JSONException
		 */
		public final int uploadBitmaps(SqlHelper session, CartItem2 item, String bookType, String filePrefix) throws IOException, JSONException {
			IxriTraLayout layout = session.loadIxriTraLayout(item.id, context);

			String urlString = androidx.appcompat.widget.e_2.e(context,
					"https://app100.photo-service.example//api/upload.class.asp?mode=app_upload_preview_img",
					"&server_no=").append(item.serverNo).toString();
			StringBuilder builder = UrlBuilder.build(urlString,"&book_type=");
			urlString = RecordInfoUtil.appendRecordInfo(item, context, builder);
			urlString = UrlUtils.appendBookType(urlString,bookType);

			HttpClientImpl httpClient = new HttpClientImpl();
			HttpRequest2 request = new HttpRequest2(urlString);

			UploadRequest multipartReq = new UploadRequest(2, request, true, new LayoutHelper(this, session));

			multipartReq.addPart("user_id", new StringPart(userId));
			multipartReq.addPart("basket_no", new StringPart(item.basketNo));

			// This method has no cancellation checks, so it returns only 1 or 2.
			for (int i = 0; i < layout.overlays.size(); i++) {
				currentFile = String.format("%s%02d_preview.jpg", filePrefix, i + 1);

				ImageItem imageItem = layout.overlays.get(i);
				try {
					Bitmap preview = imageItem.toBitmap();
					if (preview == null) {
						session.db.close();
						resetUploadState();
						return 1;
					}

					// Previews are written as JPEG here, matching the .jpg file name.
					FileDownloader.saveBitmapAsFile(preview, currentFile, Bitmap.CompressFormat.JPEG);
					preview.recycle();

				} catch (OutOfMemoryError e) {
					reportError(UploadDialog.this, item.category, "app_upload_preview_img", userId, item.basketNo,
							"OutOfMemoryError.", currentFile);
					session.db.close();
					resetUploadState();
					return 1;

				} catch (Exception e) {
					reportError(UploadDialog.this, item.category, "app_upload_preview_img", userId, item.basketNo,
							"Exception Error.", currentFile);
					session.db.close();
					resetUploadState();
					return 1;
				}

				FileRegistry.addFileEntry(new File(currentFile), multipartReq, "preview");
			}

			request.body = multipartReq;
			HttpResponse2 response1 = executeRequest(httpClient, request);
			if(isCancelled()) {
				return 1;
			}
			HttpResponse response = response1.getResponse();
			String encoding = "euc-kr";

			if(response==null) {
				session.db.close();
				resetUploadState();
				return 1;
			}

			UploadDialog.this.response = FileDownloader.decodeString(response.getBody(), encoding);
			JSONObject json = new JSONObject(UploadDialog.this.response);
			String result=json.getString("result");
			if(!result.equals("success")) {
				reportError(UploadDialog.this, item.category, "app_upload_preview_img", userId, item.basketNo, UploadDialog.this.response, currentFile);
				resetUploadState();
				return 1;
			}

			// One progress unit per overlay, matching what the page image upload counts per page.
			progress += layout.overlays.size();
			publishProgress(new Void[0]);

			uploadMode = "app_upload_delegate_img";
			itemType = item.category;

			urlString = androidx.appcompat.widget.e_2.e(context,
					"https://app100.photo-service.example//api/upload.class.asp?mode=app_upload_delegate_img",
					"&server_no=").append(item.serverNo).toString();
			StringBuilder builder1 = UrlBuilder.build(urlString,"&book_type=");
			urlString = RecordInfoUtil.appendRecordInfo(item, context, builder1);
			urlString = UrlUtils.appendBookType(urlString,bookType);

			HttpClient client = FileDownloader.createHttpClient();
			request = new HttpRequest2(urlString);

			multipartReq = new UploadRequest(2, request, true, new DelegateListenerB(this, session));

			multipartReq.addPart("user_id", new StringPart(userId));
			multipartReq.addPart("basket_no", new StringPart(item.basketNo));

			// The delegate part is the file at longStickerXmlPath, sent under the JPEG media type
			// and the name delegate_img.jpg.
			File file = new File(String.format("%s", ImageUtils.longStickerXmlPath(item.id)));
			currentFile = String.format("%s", ImageUtils.longStickerXmlPath(item.id));

			multipartReq.addPart("delegate", new FilePart(file, MediaTypes.jpegType, "delegate_img.jpg"));

			// prepare
			request.body = multipartReq;

			// execute
			response1 = executeRequest(client, request);
			if(isCancelled()) {
				return 1;
			}
			response = response1.getResponse();

			// A missing response and a non-success reply both fall through to the reset and
			// failure return below.
			if (response == null) {
				reportError(UploadDialog.this, item.category, "app_upload_delegate_img", userId, item.basketNo,"",
						"\ub300\ud45c\uc774\ubbf8\uc9c0 \uc5c5\ub85c\ub4dc\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.");
			} else {
				UploadDialog.this.response = FileDownloader.decodeString(response.getBody(), encoding);
				json = new JSONObject(UploadDialog.this.response);
				result = json.getString("result");

				if (result.equals("success")) {
					progress += 1;
					publishProgress(new Void[0]);
					return 2;
				} else {
					reportError(UploadDialog.this, item.category, "app_upload_delegate_img", userId, item.basketNo,UploadDialog.this.response, currentFile);
				}
			}

			resetUploadState();
			return 1;
		}

		/**
		 * 포토카드 업로드
		 * @return 업로드 결과(2: 성공, 1: 실패, 3: 취소)
		 * @throws IOException
		 * @throws org.json.JSONException
		 */
		public final int uploadPhotocards(SqlHelper session, CartItem2 item, String bookType, String filePrefix) throws IOException, JSONException {

			PhotoCardSet set = item.loadPhotoCardSet(session);

			Vector<PhotoCard> photocards = set.createPhotoCards(context);

			String urlString = androidx.appcompat.widget.e_2.e(context,
					"https://app100.photo-service.example//api/upload.class.asp?mode=app_upload_preview_img",
					"&server_no=").append(item.serverNo).toString();
			StringBuilder builder = UrlBuilder.build(urlString,"&book_type=");
			urlString = RecordInfoUtil.appendRecordInfo(item, context, builder);
			urlString = UrlUtils.appendBookType(urlString,bookType);

			HttpClient httpClient = FileDownloader.createHttpClient();
			HttpRequest2 request = new HttpRequest2(urlString);

			MultipartRequest multipartReq = new UploadRequest(2, request, true, new PhotoCardListener(this, session));

			multipartReq.addPart("user_id", new StringPart(userId));
			multipartReq.addPart("basket_no", new StringPart(item.basketNo));

			// 카드는 앞면/뒷면 한 쌍씩 매수만큼 반복해서 올림
			for (int i = 0, count = 0; i < photocards.size()/2; i++) {
				PhotoCard frontCard = photocards.get(2*i);
				PhotoCard backCard = photocards.get(2*i+1);

				// The front card's copies value sets how many times the pair repeats. With copies
				// = 3 there are six iterations: front, back, front, back, front, back.
				for (int j = 0; j < 2*photocards.get(2*i).copies; j++) {
					if(isCancelled()) {
						session.db.close();
						break;
					}

					PhotoCard photoCard = (j%2 == 0) ? frontCard : backCard;

					// Unlike the other methods, file numbering here starts at 00 and runs on
					// across pairs, so no two cards share a file name.
					currentFile = String.format("%s%02d_preview.jpg", filePrefix, count);

					boolean ret = false;
					Bitmap preview;
					try {
						preview = ImageUtils.renderPhotoCard(
								context,
								photoCard,
								2.0F,
								true);

						if (preview != null) {
							File destFile = new File(currentFile);
							FileOutputStream out = new FileOutputStream(destFile);
							preview.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.flush();
							out.close();
							preview.recycle();

							ret = true;
						}

					} catch (Exception e) {
						e.printStackTrace();
						ret = false;
					}

					if(!ret) {
						reportError(UploadDialog.this, item.category, "app_upload_preview_img", userId, item.basketNo,"savePhotoCardBitmap Error.", currentFile);
						session.db.close();
						resetUploadState();
						return 1;
					}

					if(isCancelled()) {
						session.db.close();
						resetUploadState();
						// Cancellation here returns 3, while the other upload methods return 1 in
						// the same situation.
						return 3;
					}

					File file = new File(currentFile);
					multipartReq.addPart("preview", new FilePart(file));
					count++;

				}

				// Progress moves by 2 per pair no matter how many copies were uploaded.
				progress += 2;
			}

			request.body = multipartReq;
			HttpResponse2 response1 = executeRequest(httpClient, request);
			if(isCancelled()) {
				return 3;
			}
			HttpResponse response = response1.getResponse();
			String encoding = "euc-kr";

			if(response==null) {
				session.db.close();
				resetUploadState();
				return 1;
			}

			UploadDialog.this.response = FileDownloader.decodeString(response.getBody(), encoding);
			JSONObject json = new JSONObject(UploadDialog.this.response);
			String result=json.getString("result");
			if(!result.equals("success")) {
				reportError(UploadDialog.this, item.category, "app_upload_preview_img", userId, item.basketNo, UploadDialog.this.response, currentFile);
				resetUploadState();
				return 1;
			}

			publishProgress(new Void[0]);

			if(!isCancelled()) {
				// A stored delegate image for the set is preferred, loaded at 512; if none exists,
				// the first card is rendered instead.
				Bitmap delegate = FileDownloader.loadBitmapScaled(String.format("%s%s.png", StoragePaths.photoCardDir, String.valueOf(set.setId)), 512);
				if(delegate == null) {
					// 저장된 대표 이미지가 없으면 첫 카드를 그려서 사용
					delegate = ImageUtils.renderPhotoCard(context, photocards.get(0), 2.0F, true);
				}
				if(delegate == null) {
					// A missing delegate image is not treated as a failure; the previews are
					// already on the server.
					return 2;
				}
				// The delegate is encoded as PNG but written to a file named delegate_img.jpg.
				String sourceFile = String.format("%sdelegate_img.jpg", filePrefix);
				File srcfile = new File(sourceFile);
				FileOutputStream out = new FileOutputStream(srcfile);
				delegate.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
				delegate.recycle();

				if (!isCancelled()) {
					if (!saveDelegateImage(item, bookType, srcfile)) {
						return 1;
					} else {
						return 2;
					}
				}
			}
			session.db.close();
			return 3;
		}
	}
}
