package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ProgressBar;
import app.aluminum.util.ItemGrouper;
import app.aluminum.util.LayoutHelper;
import app.aluminum.util.MultipartHelper;
import app.book.model.CartGroup;
import app.book.model.CartItem;
import app.ixritra.ui.IxriTraPageData;
import app.ixritra.ui.IxriTraProject;
import app.pelredor.preview.PreviewRenderer;
import app.belrarel.FilePathHelper;
import app.belrarel.JsonTimeoutException;
import app.belrarel.ProgressListener;
import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import calendar.CalendarProduct;
import callback.RequestCallback;
import httpclient.HttpClient;
import httpcore.HttpResponse;
import httpcore.HttpResult;
import httprequest.HttpPostRequest;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Vector;
import multipartbody.FilePart;
import multipartbody.StringPart;
import org.json.JSONException;
import org.json.JSONObject;
import photo.db.DataSource;
import fenralix.app.dicabook.CoverDesign;
import fenralix.app.newcalendar.CalendarPage;
import fenralix.app.newphotobook.IxriTraPage;

/**
 * Dialog that shows upload progress. Its public fields are the shared state that UploadTask reads
 * and writes while it uploads cart items.
 */
public class UploadDialog extends Dialog {
	/**
	 * Static, so this one message is shared by every instance of the dialog.
	 */
	public static String statusMessage = "";
	public CartItem currentItem;
	public UploadTask task;
	public float progress;
	public float maxProgress;
	public ProgressBar progressBar;
	public int itemType;
	public CartGroup cartGroup;
	public boolean isUploading = false;
	public boolean isCompleted = false;
	public String userId = "";
	public int currentIndex = 0;
	public int selectedIndex = -1;
	public String message = "";
	public String title = "";
	public String description = "";
	public String errorText = "";
	public String logTag = "UploadDlg";
	public String statusText = "";
	public String uploadMode = "";
	public String response = "";
	public Handler uiHandler;
	public Context context;

	/**
	 * Background task that uploads preview and delegate images for each cart item. currentFile
	 * holds the last file rendered or attached, and error reports include it.
	 */
	public class UploadTask extends AsyncTask {
		public String currentFile = "";
		public boolean hasError = false;
		public ProgressListener callback;

		// Returns 1 on error, 2 on success and 3 when the task was canceled.
		public final int uploadItem(DataSource dbManager, CartItem item, String uploadTask) throws IOException, JsonTimeoutException, JSONException {
			// Each item gets its own working folder under uploadTempDir, named after
			// item.folderName. Rendered previews are written into it.
			String uploadDir = StoragePaths.uploadTempDir + item.folderName;

			if (!(new File(uploadDir)).isDirectory()) {
				FileUtils.createDirectory(StoragePaths.uploadTempDir + item.folderName);
			}

			// Ends with a slash because the format strings below append file names directly, e.g.
			// "01_preview.jpg".
			uploadDir = StoragePaths.uploadTempDir + item.folderName + "/";
			if (item.type == 0) {
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				String myuploadUrl = FilePathHelper.buildPath(context, item, uploadTask);
				HttpClient hTTpClient = FileDownloader.createClient();
				HttpPostRequest postRequest = new HttpPostRequest(myuploadUrl);
				UploadRequest multipartPost = new UploadRequest(2, postRequest, true, new LayoutHelper(this, dbManager));
				multipartPost.addPart("user_id", new StringPart(userId));
				multipartPost.addPart("basket_no", new StringPart(item.basketNo));

				// All previews go into one multipart request. Nothing is sent until every image
				// has been added or the loop stops.
				for (int i = 0; i < item.images.size(); i++) {
					// On cancel the loop ends but the request below is still executed. The cancel
					// check after executeRequest then returns 3.
					if (isCancelled()) {
						dbManager.stream.close();
						break;
					}

					// Resume support: images below uploadedCount were accepted in an earlier run.
					// They are not attached again, but they still advance progress so the bar
					// stays aligned with the image count.
					if (i < item.uploadedCount) {
						progress++;
						publishProgress();
						continue;
					}

					String outputPath = String.format("%s%d/%02d_preview.jpg", StoragePaths.printPhotoPreviewDir, item.folderName, i + 1);

					// A preview already stored under printPhotoPreviewDir is sent as is. Only when
					// it is absent is a preview rendered into the working folder.
					if (!ItemGrouper.exists(outputPath)) {
						String tempPath = String.format("%s%02d_preview.jpg", uploadDir, i + 1);

						try {
							Bitmap previewImage = PreviewRenderer.render(context, item.images.get(i), false);
							if (previewImage == null) {
								// fall back to the empty image, then report the failure
								FileInputStream myInput = new FileInputStream(StoragePaths.emptyImagePath);
								FileOutputStream myOutput = new FileOutputStream(tempPath);
								FileChannel src = myInput.getChannel();
								FileChannel dest = myOutput.getChannel();
								src.transferTo(0, src.size(), dest);

								myInput.close();
								myOutput.close();
								// The tab and image id are appended so the exception identifies
								// which image failed.
								outputPath = outputPath + "\t" + item.images.get(i).id;
								throw new JsonTimeoutException(item, outputPath, "Preview Image Make Error");
							}

							FileDownloader.saveImage(previewImage, tempPath, Bitmap.CompressFormat.JPEG);
							if (!previewImage.isRecycled()) {
								previewImage.recycle();
							}
							// Switches to the freshly rendered file, so that is the one attached
							// below.
							outputPath = tempPath;
						} catch (OutOfMemoryError e) {
							// Rendering large bitmaps can run out of memory. The error is
							// converted into a checked exception that carries the item and path,
							// instead of crashing the task.
							throw new JsonTimeoutException(item, outputPath, "OutOfMemoryError.");
						}
					}

					File file = new File(outputPath);
					// A missing file is replaced by the empty image, so every index still
					// contributes one "preview" part.
					if (!file.exists()) {
						file = new File(StoragePaths.emptyImagePath);
					}

					FilePart fb = new FilePart(file);

					if (isCancelled()) {
						dbManager.stream.close();
						resetUploadState();

						return 1;
					}

					multipartPost.addPart("preview", fb);

					currentFile = fb.file.getPath();
				}

				postRequest.body = multipartPost;

				HttpResult response2 = UploadDialog.this.executeRequest(hTTpClient, postRequest);

				// The server may already have accepted the upload here, but on cancel the count is
				// not saved. A later retry sends these images again.
				if (isCancelled()) {
					return 3;
				}

				HttpResponse response = response2.getResponse();
				if (response != null) {
					byte[] respData = response.getBytes();

					// The server reply is EUC-KR text holding JSON. A missing "result" key throws
					// JSONException, which propagates out of this method.
					UploadDialog.this.response = FileDownloader.decodeText(respData, "euc-kr");
					JSONObject jObject = new JSONObject(UploadDialog.this.response);
					String isSuccess = jObject.getString("result");
					if (isSuccess.equals("success")) {
						publishProgress();
						progress += item.images.size();

						// save uploaded count
						item.uploadedCount = item.images.size();
						// Persisted immediately, so if the task is interrupted before completion,
						// a retry skips the images already accepted.
						dbManager.saveItem(item);

						if (isCancelled()) {
							dbManager.stream.close();
							return 3;
						}
					} else {
						// A server rejection is reported with the raw response and the last
						// attached file, then the item fails with 1.
						UploadDialog.reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, UploadDialog.this.response, currentFile);

						resetUploadState();
						return 1;
					}
				} else {
					dbManager.stream.close();

					resetUploadState();
					return 1;
				}
			} else if (item.type == 12) {  // new ixritra
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				IxriTraProject project = item.loadProject(dbManager);

				Vector<IxriTraPage> previewPageList = null;

				// Without a cover the pages are built directly. With a cover, one background entry
				// per page is first appended to coverDesign.backgrounds and the pages are built
				// from those.
				if (project.hasCover == false) {
					previewPageList = project.createPagesIndexed(context, false);
				} else {
					int pageNo = 1;
					for (int i = 0; i < project.pageList.size(); i++) {
						IxriTraPageData pbPage = project.pageList.get(i);
						CoverDesign.BackgroundItem bgItem = new CoverDesign.BackgroundItem();
						String backgroundFile = "";

						// Template ids: 1 is the cover, 2 prolog, 3 epilog, 0 a content page. Any
						// other template gets no background entry.
						int templateId = pbPage.templateId;
						if (templateId == 1) {
							bgItem.type = "cover";
							bgItem.title = pbPage.title;
							bgItem.author = pbPage.author;
							bgItem.note = pbPage.note;
							// Only the cover takes a background file, chosen from
							// project.pageSpacing.
							backgroundFile = ImageUtils.resolveBackground(project.pageSpacing);
							bgItem.background = backgroundFile;
						} else {
							if (templateId == 2) {
								bgItem.type = "prolog";
							} else if (templateId == 3) {
								bgItem.type = "epilog";
							} else {
								if (templateId == 0) {
									bgItem.type = "page";

									bgItem.title = pbPage.title;
									bgItem.author = pbPage.author;
									bgItem.note = pbPage.note;
									// Only content pages are numbered. Cover, prolog, three pages,
									// epilog gives the content pages indexes "1", "2", "3".
									bgItem.index = String.valueOf(pageNo);
									pageNo++;
									project.coverDesign.backgrounds.add(bgItem);
									continue;
								} else
									continue;
							}

							bgItem.title = pbPage.title;
							bgItem.author = pbPage.author;
							bgItem.note = pbPage.note;
						}

						project.coverDesign.backgrounds.add(bgItem);
					}

					previewPageList = project.createPages(context, false);
				}

				String myuploadUrl = FilePathHelper.buildPath(context, item, uploadTask);

				HttpClient hTTpClient = FileDownloader.createClient();
				HttpPostRequest postRequest = new HttpPostRequest(myuploadUrl);
				UploadRequest multipartPost = new UploadRequest(2, postRequest, true, new RequestCallback(this, dbManager));
				multipartPost.addPart("user_id", new StringPart(userId));
				multipartPost.addPart("basket_no", new StringPart(item.basketNo));

				for (int i = 0; i < previewPageList.size(); i++) {
					if (isCancelled()) {
						dbManager.stream.close();
						break;
					}

					if (i < item.uploadedCount) {
						progress++;
						publishProgress();
						continue;
					}

					IxriTraPage page = previewPageList.get(i);

					String outputFile = String.format("%s%02d_preview.jpg", uploadDir, (i + 1));

					currentFile = outputFile;

					// Every page is rendered together with the first page, which the renderer
					// receives for each call.
					IxriTraPage firstPage = previewPageList.get(0);

					boolean renderable = false;
					try {
						Bitmap pageBitmap = ImageUtils.renderPageBitmap(context, project, page, firstPage, 2.0f);
						if (pageBitmap != null) {
							File file = new File(outputFile);

							FileOutputStream fos = new FileOutputStream(file);

							pageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.flush();
							fos.close();
							pageBitmap.recycle();

							renderable = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Unlike type 0, there is no empty-image fallback here. Any page that fails to
					// render, whether it returns null or throws, fails the whole item with 1.
					if (!renderable) {
						UploadDialog.reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, "saveNewIxriTraBitmap Error.", currentFile);
						dbManager.stream.close();
						resetUploadState();
						return 1;
					}

					if (isCancelled()) {
						dbManager.stream.close();
						resetUploadState();

						return 3;
					}

					MultipartHelper.addFilePart(new File(outputFile), multipartPost, "preview");
				}

				postRequest.body = multipartPost;
				HttpResult response2 = UploadDialog.this.executeRequest(hTTpClient, postRequest);

				if (isCancelled()) {
					return 3;
				}

				HttpResponse response = response2.getResponse();
				if (response != null) {
					byte[] respData = response.getBytes();
					UploadDialog.this.response = FileDownloader.decodeText(respData, "euc-kr");
					JSONObject jObject = new JSONObject(UploadDialog.this.response);
					String isSuccess = jObject.getString("result");
					if (isSuccess.equals("success")) {
						progress += previewPageList.size();
						publishProgress();

						// save uploaded count
						item.uploadedCount = previewPageList.size();
						dbManager.saveItem(item);

						// add delegate img upload
						if (isCancelled()) {
							dbManager.stream.close();
							return 3;
						}

						// The delegate image is taken from a stored PNG named after
						// project.createdTime and loaded at 512. Only when none exists is it
						// rendered from the first page.
						Bitmap delegate = FileDownloader.loadBitmap(String.format("%s%s.png", StoragePaths.ixritraPrefixDir, String.valueOf(project.createdTime)), 512);

						// save delegate
						if (delegate == null) {
							delegate = ImageUtils.renderCoverBitmap(context, project, previewPageList.get(0), 2.0f);
						}

						if (delegate != null) {
							String layType = ImageUtils.getLayoutType(project.pageSpacing);

							// Only the "H" layout gets an overlay, and which one depends on
							// whether the layout has a back side.
							if (layType.equals("H")) {
								if (ImageUtils.hasBackSide(project.pageSpacing)) {
									delegate = ImageUtils.applyOverlay(context, delegate, "");
								} else {
									delegate = ImageUtils.applyOverlayAlt(context, delegate, "");
								}
							}

							String delegatePath = String.format("%sdelegate_img.jpg", uploadDir);
							File file = new File(delegatePath);
							FileOutputStream fos = new FileOutputStream(file);

							delegate.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.flush();
							fos.close();
							delegate.recycle();

							if (isCancelled()) {
								dbManager.stream.close();
								return 3;
							}

							// The preview count was already saved above. A delegate failure
							// returns 1, and a retry then re-sends only the delegate.
							if (!uploadDelegate(item, uploadTask, file)) {
								return 1;
							}
						}
					} else {
						UploadDialog.reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, UploadDialog.this.response, currentFile);

						resetUploadState();
						return 1;
					}
				} else {
					dbManager.stream.close();

					resetUploadState();
					return 1;
				}
			} else if (item.type == 9) {  // new calendar
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				CalendarProduct calendar = item.loadCalendar(dbManager);

				Vector<CalendarPage> previewPageList = calendar.buildPages(context, false);

				String myuploadUrl = FilePathHelper.buildPath(context, item, uploadTask);

				HttpClient hTTpClient = FileDownloader.createClient();
				HttpPostRequest postRequest = new HttpPostRequest(myuploadUrl);
				UploadRequest multipartPost = new UploadRequest(2, postRequest, true, new LayoutHelper(this, dbManager));
				multipartPost.addPart("user_id", new StringPart(userId));
				multipartPost.addPart("basket_no", new StringPart(item.basketNo));

				for (int i = 0; i < previewPageList.size(); i++) {
					if (isCancelled()) {
						dbManager.stream.close();
						break;
					}

					if (i < item.uploadedCount) {
						progress++;
						publishProgress();
						continue;
					}

					CalendarPage page = previewPageList.get(i);

					String outputFile = String.format("%s%02d_preview.jpg", uploadDir, (i + 1));

					currentFile = outputFile;

					boolean renderable = false;
					try {
						Bitmap pageBitmap = null;

						// Page type 33 is scaled relative to a width of 519. A page 1038 wide
						// gives a ratio of 2.0, the same as other pages; a page 519 wide gives
						// 1.0.
						if (page.pageType == 33) {
							float pageRatio = 519.0f;
							pageRatio = page.getWidth() / pageRatio;

							pageBitmap = ImageUtils.renderCalendarPage(context, calendar, page, pageRatio);
						} else {
							pageBitmap = ImageUtils.renderCalendarPage(context, calendar, page, 2.0f);
						}

						if (pageBitmap != null) {
							File file = new File(outputFile);
							FileOutputStream fos = new FileOutputStream(file);

							pageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.flush();
							fos.close();
							pageBitmap.recycle();

							renderable = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (!renderable) {
						UploadDialog.reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, "saveNewCalendarBitmap Error.", currentFile);

						dbManager.stream.close();
						resetUploadState();
						return 1;
					}

					if (isCancelled()) {
						dbManager.stream.close();
						resetUploadState();

						return 3;
					}

					MultipartHelper.addFilePart(new File(outputFile), multipartPost, "preview");
				}

				postRequest.body = multipartPost;
				HttpResult response2 = UploadDialog.this.executeRequest(hTTpClient, postRequest);

				if (isCancelled()) {
					return 3;
				}

				HttpResponse response = response2.getResponse();
				if (response != null) {
					byte[] respData = response.getBytes();

					UploadDialog.this.response = FileDownloader.decodeText(respData, "euc-kr");
					JSONObject jObject = new JSONObject(UploadDialog.this.response);

					String isSuccess = jObject.getString("result");
					if (isSuccess.equals("success")) {
						progress += previewPageList.size();
						publishProgress();

						// save uploaded count
						item.uploadedCount = previewPageList.size();
						dbManager.saveItem(item);

						// add delegate img upload
						if (isCancelled()) {
							dbManager.stream.close();
							return 3;
						}

						// The calendar delegate is looked up in ixritraPrefixDir by
						// calendar.productId. Otherwise it is rendered from the first page with
						// the same width-based ratio as type 33.
						Bitmap delegate = FileDownloader.loadBitmap(String.format("%s%s.png", StoragePaths.ixritraPrefixDir, String.valueOf(calendar.productId)), 512);

						// save delegate
						if (delegate == null) {
							float pageRatio = 519.0f;

							pageRatio = previewPageList.get(0).getWidth() / pageRatio;

							delegate = ImageUtils.renderCalendarPage(context, calendar, previewPageList.get(0), pageRatio);
						}

						if (delegate != null) {
							String delegatePath = String.format("%sdelegate_img.jpg", uploadDir);
							File file = new File(delegatePath);
							FileOutputStream fos = new FileOutputStream(file);

							delegate.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.flush();
							fos.close();
							delegate.recycle();

							if (isCancelled()) {
								dbManager.stream.close();
								return 3;
							}

							if (!uploadDelegate(item, uploadTask, file)) {
								return 1;
							}
						}
					} else {
						UploadDialog.reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, UploadDialog.this.response, currentFile);

						resetUploadState();
						return 1;
					}
				} else {
					dbManager.stream.close();

					resetUploadState();
					return 1;
				}
			} else if (item.type == 10) {
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				// Helpers in these branches follow the same return codes. Anything other than 2 is
				// passed straight back, and 2 falls through to the completion step at the end.
				int result = uploadPageImages(dbManager, item, uploadTask, uploadDir);

				if (result != 2)
					return result;
			} else if (item.type == 18) {
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadCover(dbManager, item, uploadTask, uploadDir);

				if (result != 2) {
					return result;
				}
			} else if (item.type == 21) {
				// This helper reports success as a boolean, so the error report and state reset
				// are done here instead.
				if (uploadPreviewImages(item, dbManager, uploadTask, uploadDir) == false) {
					UploadDialog.reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, UploadDialog.this.response, currentFile);

					dbManager.stream.close();

					resetUploadState();

					return 1;
				}

				if (isCancelled()) {
					dbManager.stream.close();

					return 3;
				}
			} else if (item.type == 25) {
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadKidsBookPlaceholder(dbManager, item, uploadTask, uploadDir);

				if (result != 2)
					return result;
			} else if (item.type == 32) {
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				String myuploadUrl = FilePathHelper.buildPath(context, item, uploadTask);
				HttpClient hTTpClient = FileDownloader.createClient();
				HttpPostRequest postRequest = new HttpPostRequest(myuploadUrl);
				UploadRequest multipartPost = new UploadRequest(2, postRequest, true, new LayoutHelper(this, dbManager));
				multipartPost.addPart("user_id", new StringPart(userId));
				multipartPost.addPart("basket_no", new StringPart(item.basketNo));

				// The card sleeve PNG is expected to exist already; nothing is rendered for it
				// here. The same file is loaded again below as the delegate.
				String outputFile = String.format("%s%s.png", StoragePaths.cardSleevePrefixDir, String.valueOf(item.id));
				currentFile = outputFile;

				if (isCancelled()) {
					dbManager.stream.close();

					resetUploadState();

					return 3;
				}

				MultipartHelper.addFilePart(new File(outputFile), multipartPost, "preview");

				postRequest.body = multipartPost;
				HttpResult response2 = UploadDialog.this.executeRequest(hTTpClient, postRequest);

				if (isCancelled()) {
					return 3;
				}

				HttpResponse response = response2.getResponse();

				if (response == null) {
					dbManager.stream.close();

					resetUploadState();

					return 1;
				}

				byte[] respData = response.getBytes();
				UploadDialog.this.response = FileDownloader.decodeText(respData, "euc-kr");
				JSONObject jObject = new JSONObject(UploadDialog.this.response);

				String isSuccess = jObject.getString("result");
				if (isSuccess.equals("success")) {
					progress += 1;
					publishProgress();
				} else {
					UploadDialog.reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, UploadDialog.this.response, currentFile);

					resetUploadState();

					return 1;
				}

				if (isCancelled()) {
					dbManager.stream.close();

					return 3;
				}

				Bitmap delegate = FileDownloader.loadBitmap(String.format("%s%s.png", StoragePaths.cardSleevePrefixDir, String.valueOf(item.id)), 512);

				// save delegate
				if (delegate != null) {
					String delegatePath = String.format("%sdelegate_img.jpg", uploadDir);
					File file = new File(delegatePath);

					FileOutputStream fos = new FileOutputStream(file);

					delegate.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
					delegate.recycle();

					if (isCancelled()) {
						dbManager.stream.close();

						return 3;
					}

					if (!uploadDelegate(item, uploadTask, file)) {
						return 1;
					}
				}
			} else if (item.type == 35) {
				// Nothing is uploaded for this type. The item only advances progress and is then
				// marked complete.
				progress++;
				publishProgress();
			} else if (item.type == 36) {
				progress++;
				publishProgress();
			} else if (item.type == 26) {
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadPhotocards(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 30) {
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadLongSticker(dbManager, item, uploadTask, uploadDir);

				if (result != 2) {
					return result;
				}
			} else if (item.type == 27) {
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadStickerImages(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 11) {
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadKidsBook(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 8) {
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadInstaBook(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 13) { // upload delegate img only
				// Cancellation is checked before any work starts, so a cancelled task leaves the
				// item untouched.
				if (isCancelled()) {
					dbManager.stream.close();
					return 3;
				}

				itemType = item.type;
				// This type sends only a delegate image, so its mode differs from the preview
				// branches.
				uploadMode = "app_upload_delegate_img";

				int result = uploadDelegateOnly(dbManager, item, uploadTask);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 20) {
				if (isCancelled()) {
					dbManager.stream.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int previewResult = uploadPreviewAndDelegateLocal(dbManager, item, uploadTask);
				if (previewResult != 2) {
					return previewResult;
				}
			} else if (item.type == 23) {
				if (isCancelled()) {
					dbManager.stream.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadPreviewAndDelegate2(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 24) {
				// No result is checked here. Only an exception stops the item from being marked
				// complete.
				uploadPreview2(dbManager, item, uploadDir);
			} else if (item.type == 29) {
				uploadPreviewAndDelegateByPath(dbManager, item, uploadDir);
			} else if (item.type == 28) {
				// A false result returns 1 without an error report or resetUploadState, unlike the
				// other failure paths.
				if (tryUploadPreviewAndDelegate(dbManager, item, uploadDir) == false)
					return 1;
			} else if (item.type == 2) { // upload delegate img only
				if (isCancelled()) {
					dbManager.stream.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_delegate_img";

				int result = uploadPrintFrame(item, uploadTask);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 3) {
				if (isCancelled()) {
					dbManager.stream.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadImages2(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 5) {
				if (isCancelled()) {
					dbManager.stream.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadBitmapList(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 6) {
				if (isCancelled()) {
					dbManager.stream.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadImages(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 14) {
				if (isCancelled()) {
					dbManager.stream.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadAllPreviews(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 19) {
				if (isCancelled()) {
					dbManager.stream.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadFourcutPreview(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 16) {
				if (isCancelled()) {
					dbManager.stream.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadPreviewAndDelegate(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 22) {
				if (isCancelled()) {
					dbManager.stream.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadFirstPreviewAndDelegate(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 15) {
				if (isCancelled()) {
					dbManager.stream.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadBitmaps(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 7 || item.type == 17) {
				if (isCancelled()) {
					dbManager.stream.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadAllPhotos(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			}

			// Every branch that does not return early reaches this point, including types not
			// listed above. State 4 is stored first.
			item.state = 4;
			dbManager.updateItem(item);

			// Cleared after completion so a later upload of the same item starts from its first
			// image instead of skipping any.
			item.uploadedCount = 0;

			dbManager.saveItem(item);

			return 2;
		}
	}
}
