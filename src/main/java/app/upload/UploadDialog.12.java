package app.upload;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import action.ActionItem;
import app.book.model.CartItem2;
import book.DrawingSettings;
import app.book.model.PackageWriter;
import client.HttpClient;
import client.HttpClientImpl;
import photo.db.UploadSession;
import errors.ServerException;
import image.ImageItem;
import listeners.ResponseCallback;
import media.MediaTypes;
import multipart.MultipartRequest;
import net.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import parts.FilePart;
import parts.StringPart;
import fenralix.app.output.BookPageModel;
import fenralix.app.ixritra.IxritraColors;
import requests.HttpRequest2;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import storage.UrlBuilder;
import strings.StringBuilders;
import app.belrarel.ProgressListener;
import urls.UrlParts;
import app.aluminum.util.LayoutHelper;
import app.aluminum.util.MathHelper;
import app.aluminum.util.MiscHelper;
import util.PackageHelper;
import app.aluminum.util.ServiceLoaderHelper;

/**
 * The dialog shown while uploading books to the server.
 **/
public class UploadDialog extends Dialog {

	public String TAG = "UploadDlg";

	/**
	 * Raised by 1 for each completed upload request and published after each step.
	 */
	public float progress;

	public String uploadMode = "";
	public int itemType;
	public String response = "";

	public CardUploader backgroundStore;
	public LayoutUploader callback;
	public Context context;
	public UploadTask uploadTask;

	public CartItem2 currentItem;

	public ProgressBar progressBar;

	public boolean finished = false;

	public boolean failed = false;

	public String userId = "";

	/**
	 * Upload steps set this to -1 to mark a failure.
	 */
	public int count = 0;

	public DrawingSettings settings;
	/**
	 * Static, so all dialogs share it. It forms the storage path in each image's src URL.
	 */
	public static String storageKey = "";

    public String basketNo2 = "";

    public String errorMessage = "";

	public String basketNo = "";

    public String errorText = "";

	/**
	 * Background upload worker. The upload methods set uploadMode and itemType before each
	 * request, so the catch handlers report the step that failed. Each successful request adds 1
	 * to progress and publishes it.
	 */
	public class UploadTask extends AsyncTask {
        public boolean hasError = false;
        public String currentFile = "";
        public ProgressListener callback;

        /**
         * Builds belrarel.xml in targetDir from the book's layout pages. Each page gets its images,
         * frame styling and icon layers merged into its base page. Returns false only when a page
         * has not loaded; that case also closes the database and sets count to -1.
         */
        public Boolean buildBelrarelXml(UploadSession helper, CartItem2 cartItem, String targetDir) {
            ActionItem action = cartItem.toActionItem(helper);

			// obtain the model object of the books layout page
			Vector<BookPageModel> pages = action.loadPages(context, false);

			PackageWriter writer = new PackageWriter(context);

			for (int i = 0; i < pages.size(); ++i) {
				BookPageModel page = pages.get(i);
				if (!page.loaded) {
					errorMessage = ImageUtils.formatTitle(action.bookInfo) + " ";
					errorMessage += ImageUtils.formatOptions(action.bookInfo);
					errorMessage += " 업로드에 실패 하였습니다.";
					errorText = " 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.";
					// The database is closed on this failure path. The method returns right after.
					helper.dbHelper.close();
					count = -1;
					return false;
				}

				Context svgContext = context;

				Node imageNode;
				List<Node> clonedImages = new ArrayList<Node>();
				List<Node> overlayIcons = new ArrayList<Node>();
				List<Node> stampIcons = new ArrayList<Node>();

				Element basePageNode = (Element)page.basePage;

				Attr attr = page.mainDocument.createAttribute("type");
				Node node1 = page.basePage.getAttributes().setNamedItem(attr);

				// append the image nodes of this page
				for (int k = 0; k < page.frames.size(); ++k) {
					BookPageModel.ImageFrame frame = page.frames.get(k);
					ImageItem imageItem = page.imageItems.get(k);
					if (imageItem != null) {
						try {
							if (imageItem.stretch) {
								float x, y, width, height;

								// A framed image (frameIndex above -1) is inset by 4.55 on every
								// side, so width and height shrink by 9.1. For example, left 100
								// and width 200 become x 104.55 and width 190.9.
								if (imageItem.frameIndex > -1) {
									x = frame.left + 4.55f;
									y = frame.top + 4.55f;
									width = frame.width - 9.1f;
									height = frame.height - 9.1f;
								}
								else {
									x = frame.left;
									y = frame.top;
									width = frame.width;
									height = frame.height;
								}
								// These four attributes resize the frame node itself in
								// pageDocument. The image element below gets its own box in
								// mainDocument.
								Node node2 = frame.owner.pageDocument.createAttribute("x");
								node2.setTextContent(x + "");
								Node node3 = frame.node.getAttributes().setNamedItem(node2);

                                Node node4 = frame.owner.pageDocument.createAttribute("y");
								node4.setTextContent(y + "");
								node3 = frame.node.getAttributes().setNamedItem(node4);

                                Node node5 = frame.owner.pageDocument.createAttribute("width");
								node5.setTextContent(width + "");
								node3 = frame.node.getAttributes().setNamedItem(node5);

                                Node node6 = frame.owner.pageDocument.createAttribute("height");
								node6.setTextContent(height + "");
								node3 = frame.node.getAttributes().setNamedItem(node6);
							}

							// The element is created in mainDocument but appended under a
							// pageDocument node. It is adopted at the end of the try block first,
							// because DOM appendChild rejects a node owned by another document.
							imageNode = frame.owner.mainDocument.createElement("image");

                            if (imageItem.stretch) {
								float x, y, width, height;

								// This is the same 4.55 inset as above, taken from the image's own
								// edges. For example, left 10 and right 310 give x 14.55 and width
								// 290.9.
								if (imageItem.frameIndex > -1) {
									x = imageItem.left + 4.55f;
									y = imageItem.top + 4.55f;
									width = imageItem.right - imageItem.left - 9.1f;
									height = imageItem.bottom - imageItem.top - 9.1f;
								}
								else {
									x = imageItem.left;
									y = imageItem.top;
									width = imageItem.right - imageItem.left;
									height = imageItem.bottom - imageItem.top;
								}
								Node node7 = frame.owner.mainDocument.createAttribute("x");
								node7.setTextContent(x + "");
								Node node8 = imageNode.getAttributes().setNamedItem(node7);

                                Node node9 = frame.owner.mainDocument.createAttribute("y");
								node9.setTextContent(y + "");
								node8 = imageNode.getAttributes().setNamedItem(node9);

                                Node node10 = frame.owner.mainDocument.createAttribute("width");
								node10.setTextContent(width + "");
								node10 = imageNode.getAttributes().setNamedItem(node10);

                                Node node11 = frame.owner.mainDocument.createAttribute("height");
								node11.setTextContent(height + "");
								node10 = imageNode.getAttributes().setNamedItem(node11);
							}

                            Node node12 = frame.owner.mainDocument.createAttribute("filename");
                            node12.setTextContent(imageItem.fileName + "." + imageItem.extension().toLowerCase(Locale.ENGLISH));
                            Node node13 = imageNode.getAttributes().setNamedItem(node12);

                            Node node14 = frame.owner.mainDocument.createAttribute("src");
                            node14.setTextContent(UrlBuilder.build("https://storage.bookstore.example/BookStorage/", storageKey) + imageItem.fileName + "." + imageItem.extension().toLowerCase(Locale.ENGLISH));
                            Node node15 = imageNode.getAttributes().setNamedItem(node14);

                            // inJustDecodeBounds reads only the header, so no bitmap is allocated.
                            // If the file cannot be decoded, outWidth and outHeight stay at -1 and
                            // that -1 is written out.
                            BitmapFactory.Options srcOpt = new BitmapFactory.Options();
							srcOpt.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(imageItem.filePath, srcOpt);

							int srcWidth = srcOpt.outWidth;
							int srcHeight = srcOpt.outHeight;

                            Node node16 = frame.owner.mainDocument.createAttribute("src-width");
                            node16.setTextContent(srcWidth + "");
                            Node node17 = imageNode.getAttributes().setNamedItem(node16);

                            Node node18 = frame.owner.mainDocument.createAttribute("src-height");
                            node18.setTextContent(srcHeight + "");
                            Node node19 = imageNode.getAttributes().setNamedItem(node18);

                            Node node20 = frame.owner.mainDocument.createAttribute("filter");
							node20.setTextContent("color:none");
							Node node21 = imageNode.getAttributes().setNamedItem(node20);

							Node alignAttr = frame.owner.mainDocument.createAttribute("align");
							String alignValue = imageItem.stretch ? "stretch" : "outer";
                            alignAttr.setTextContent(alignValue);
                            Node alignNode = imageNode.getAttributes().setNamedItem(alignAttr);

                            Node node22 = frame.owner.mainDocument.createAttribute("rotate-flip");
                            String flipValue = null;

                            if (imageItem.rotation == 0)
								flipValue = "none";
							else if (imageItem.rotation == 90)
								flipValue = "rotate90";
							else if (imageItem.rotation == 180)
								flipValue = "rotate180";
							else if (imageItem.rotation == 270)
								flipValue = "rotate270";

							// other angles leave the attribute empty
							if (flipValue != null)
								node22.setTextContent(flipValue);
							Node node23 = imageNode.getAttributes().setNamedItem(node22);

							// Adoption must come before appendChild; see the note where the
							// element is created.
							frame.owner.pageDocument.adoptNode(imageNode);
							frame.node.appendChild(imageNode);
						} catch (Exception ex) {
							// A failure on one image is only logged. The frame below is still
							// styled and cloned, so the page keeps the frame without a complete
							// image.
							PackageHelper.logError("Error =", ex, "Error");
						}

						// frameIndex must be a valid index into IxritraColors.colors. This
						// lookup sits outside the try, so an out-of-range value leaves the method
						// as an exception.
						if (imageItem.frameIndex > -1) {
							NodeList childNodes = frame.node.getChildNodes();
							for (int m = 0; m < childNodes.getLength(); m++) {
								Node node = childNodes.item(m);
								// Only the first rect child of the frame is styled, because of the
								// break below.
								if ((node.getNodeType() == Node.ELEMENT_NODE) && (node.getNodeName().equals("rect"))) {
									String colorName = IxritraColors.colors[imageItem.frameIndex];
									String style = MathHelper.concat("fill:", colorName);
									style = MathHelper.concat(style, ";fill-opacity:1; stroke:");
									style = MathHelper.concat(style, colorName);
									style = MathHelper.concat(style, ";stroke-width:7;stroke-opacity:1;stroke-dash:solid;stroke-join:miter;stroke-cap:butt;stroke-start-anchor:none;stroke-end-anchor:none;");
									ServiceLoaderHelper.setAttributeText(node, "style", style);

									Attr tagTargetAttr = frame.owner.pageDocument.createAttribute("target");
									MiscHelper.setAttrTextAndReplace(tagTargetAttr, "auto", node, tagTargetAttr);
									break;
								}
							}
						}

						// The clone is taken after the image was appended and the rect styled, so
						// it carries both. Items that are null contribute nothing.
						clonedImages.add(frame.node.cloneNode(true));
					}
				}

				// append the overlay icons nodes
				if (page.overlayIcons.size() > 0)
				for (BookPageModel.PageIcon icon : page.overlayIcons)
					overlayIcons.add(icon.node.cloneNode(true));

				// append the stamp icons nodes
				if (page.savedIcons.size() > 0)
				for (BookPageModel.PageIcon icon : page.savedIcons)
					stampIcons.add(icon.node.cloneNode(true));

				// 이미지 아래 레이어
				for (int k = 0; k < overlayIcons.size(); k++) {
					// Layers are appended in paint order: icons whose id contains "low", then the
					// images, then icons whose id contains "high". Later children draw on top. An
					// icon whose id contains neither word is never appended.
					if (((Element)overlayIcons.get(k)).getAttribute("id").contains("low")) {
						page.mainDocument.adoptNode(overlayIcons.get(k));
						basePageNode.appendChild(overlayIcons.get(k));
					}
				}
				for (int k = 0; k < stampIcons.size(); k++) {
					if (((Element)stampIcons.get(k)).getAttribute("id").contains("low")) {
						page.mainDocument.adoptNode(stampIcons.get(k));
						basePageNode.appendChild(stampIcons.get(k));
					}
				}
				// 이미지 레이어
				for (int k = 0; k < clonedImages.size(); k++) {
					// The clones still belong to the document they were cloned from. They are
					// adopted into mainDocument before being appended under the base page.
					page.mainDocument.adoptNode(clonedImages.get(k));
					basePageNode.appendChild(clonedImages.get(k));
				}
				// 이미지 위 레이어
				for (int k = 0; k < overlayIcons.size(); k++) {
					if (((Element)overlayIcons.get(k)).getAttribute("id").contains("high")) {
						page.mainDocument.adoptNode(overlayIcons.get(k));
						basePageNode.appendChild(overlayIcons.get(k));
					}
				}
				for (int k = 0; k < stampIcons.size(); k++) {
					if (((Element)stampIcons.get(k)).getAttribute("id").contains("high")) {
						page.mainDocument.adoptNode(stampIcons.get(k));
						basePageNode.appendChild(stampIcons.get(k));
					}
				}

				if (!writer.addPage(page.basePage)) {
					errorMessage = ImageUtils.formatTitle(action.bookInfo) + " ";
					errorMessage += ImageUtils.formatOptions(action.bookInfo);
					errorMessage += " 출력 업로드에 실패 하였습니다.";
					errorText = "출력 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.";
					helper.dbHelper.close();
					count = -1;
				}
			}

			// targetDir is joined with no separator, so it must already end with one.
			writer.save(targetDir + "belrarel.xml");

			return true;
		}


		// returns 3 when cancelled, otherwise 2
		public final int resetBasket(Context context, UploadSession helper, CartItem2 cartItem, String fileName, String outputFile) throws IOException, JSONException {
            // check whether the file of this basket is still valid on the server
            String filePath = FileDownloader.getFilePath(context, fileName, outputFile);
            // This network check runs before the cancel test. A cancellation during the check
            // therefore returns 3 without touching the database.
            boolean isValid = FileDownloader.isFileValid(context, cartItem.basketNo, filePath);

            if (isCancelled()) {
                return 3;
            }
            if (isValid)
                return 2;

            // The server copy is no longer valid. The basket and server numbers are cleared both
            // in memory and in the CART_INFO row, and the item state and status are reset, so the
            // item goes through upload again.
            cartItem.basketState = 0;
            cartItem.serverNo = "";
            cartItem.basketNo = "";
            ContentValues values = new ContentValues();
            values.put("basket_no", "");
            values.put("server_no", "");
            helper.database.update("CART_INFO", values, android.support.v4.media.a_2.b("idx=").append(cartItem.idx).toString(), null);
            helper.resetItemState(cartItem);
            count = -1;
            cartItem.status = 0;
            helper.setStatus(cartItem);
            return 2;
        }

        /**
         * Sends the preview image, then the delegate image, in two requests. Both take their file
         * from ImageUtils.getImagePath(cartItem.idx). The second request is sent only if the first
         * returned "success".
         */
        public boolean uploadPreview2(UploadSession helper, CartItem2 cartItem, String decodedRequest) throws IOException {
			try {
				if (isCancelled()) {
					helper.dbHelper.close();
					return false;
				}

				// Set before the request so that an exception in the catch blocks is reported
				// under this step.
				uploadMode = "app_upload_preview_img";
				itemType = cartItem.type;

				String fileName = String.format("%s01_preview.jpg", decodedRequest);
				FileDownloader.init(context);

				String mode = "&server_no=" + cartItem.serverNo;

                String url = "https://app.bookstore.example/" + "/api/upload.class.asp?mode=app_upload_preview_img" + mode;
                String finalUrl = url + "&book_type=" + cartItem.getBookType(context);

                HttpClient httpClient = FileDownloader.createClient();
                HttpRequest2 httpRequest = new HttpRequest2(finalUrl);
                MultipartRequest request = new UploadRequest(2, httpRequest, true, new LayoutHelper(this, helper));

                StringPart part1 = new StringPart(userId);
                request.addPart("user_id", part1);

                StringPart part2 = new StringPart(cartItem.basketNo);
                request.addPart("basket_no", part2);

                File imgFile = new File(ImageUtils.getImagePath(cartItem.idx));
                FilePart filePart = new FilePart(imgFile);
                request.addPart("preview", filePart);
				httpRequest.body = request;

                HttpResponse httpResponse = httpClient.execute(httpRequest).getResponse();

				if (httpResponse == null) {
					helper.dbHelper.close();
					resetUploadState();
					return false;
				}

                // parse the result to JSONObject
				String result2 = FileDownloader.decode(httpResponse.getContent(), "euc-kr");
				// The raw body is kept in response so that a later JSON failure can include it in
				// the report.
				response = result2;
				JSONObject jsonResult = new JSONObject(result2);

				// getString throws JSONException when "result" is absent. That case ends in the
				// JSONException handler, not in this branch.
				if (!jsonResult.getString("result").equals("success")) {
					reportError(UploadDialog.this, cartItem.type, "app_upload_preview_img", userId, cartItem.basketNo, response, currentFile);
					resetUploadState();
					return false;
				}
				progress += 1.0f;
                publishProgress(new Void[0]);

                // Switch the reported step before the second request.
                uploadMode = "app_upload_delegate_img";
                itemType = cartItem.type;

                FileDownloader.init(context);

				mode = "&server_no=" + cartItem.serverNo;

                String url2 = "https://app.bookstore.example/" + "/api/upload.class.asp?mode=app_upload_delegate_img" + mode;

                finalUrl = url2 + "&book_type=" + cartItem.getBookType(context);

                httpClient = FileDownloader.createClient();
                httpRequest = new HttpRequest2(finalUrl);
                request = new UploadRequest(2, httpRequest, true, new LayoutHelper(this, helper));

                part1 = new StringPart(userId);
                request.addPart("user_id", part1);

                part2 = new StringPart(cartItem.basketNo);
                request.addPart("basket_no", part2);

                imgFile = new File(ImageUtils.getImagePath(cartItem.idx));
                filePart = new FilePart(imgFile, MediaTypes.JPEG, "delegate_img.jpg");
                request.addPart("delegate", filePart);
				httpRequest.body = request;

				// execute the upload task
                httpResponse = httpClient.execute(httpRequest).getResponse();

				if (httpResponse == null) {
					reportError(UploadDialog.this, cartItem.type, "app_upload_delegate_img", userId, cartItem.basketNo, "resEntity is null.", "");
					resetUploadState();
					return false;
				}

				// parse the result to JSONObject
				result2 = FileDownloader.decode(httpResponse.getContent(), "euc-kr");
				response = result2;
				jsonResult = new JSONObject(result2);

				if (!jsonResult.getString("result").equals("success")) {
					reportError(UploadDialog.this, cartItem.type, "app_upload_delegate_img", userId, cartItem.basketNo, response, "");
					resetUploadState();
					return false;
				}
				progress += 1.0f;
                publishProgress(new Void[0]);

				return true;
			} catch (IOException ie) {
				// After cancellation, errors are dropped without a report.
				if (isCancelled())
					return false;

				// ServerException and SocketTimeoutException propagate to the caller unreported.
				// Every other IOException is reported and returns false with count set to -1.
				if (ie instanceof ServerException || ie instanceof SocketTimeoutException)
					throw ie;

				reportError(UploadDialog.this, itemType, uploadMode, userId, storageKey, ie.toString() + "\n\n" + response, currentFile);
				ie.printStackTrace();
				count = -1;
				return false;
			} catch (JSONException je) {
				// Any malformed or unexpected body from either request ends here.
				if (isCancelled())
					return false;

				reportError(UploadDialog.this, itemType, uploadMode, userId, storageKey, je.toString() + "\n\n" + response, currentFile);
				je.printStackTrace();
				count = -1;
				return false;
			}
		}

		/**
		 * Sends one delegate image file. query is appended after the book_type parameter. Returns
		 * false on an empty response or a non-"success" result, and adds 1 to progress on success.
		 */
		public final boolean uploadDelegateImage(CartItem2 cartItem, String query, File file) {
			try {
				// Stored so the dialog keeps the basket number of the last attempted item.
				basketNo = cartItem.basketNo;
				uploadMode = "app_upload_delegate_img";
				itemType = cartItem.type;

				StringBuilder builder = StringBuilders.join(androidx.appcompat.widget.e_2.e(context,
						"https://app.bookstore.example//api/upload.class.asp?mode=app_upload_delegate_img", "&server_no=")
						.append(cartItem.serverNo).toString(), "&book_type=");
				String finalUrl = MathHelper.concat(UrlParts.appendBookType(cartItem, context, builder), query);

				HttpClient httpClient = new HttpClientImpl();
				HttpRequest2 httpRequest = new HttpRequest2(finalUrl);
				MultipartRequest request = new UploadRequest(2, httpRequest, true, new ResponseCallback(this));
				request.addPart("user_id", new StringPart(userId));
				request.addPart("basket_no", new StringPart(cartItem.basketNo));
				request.addPart("delegate", new FilePart(file));
				httpRequest.body = request;

				HttpResponse httpResponse = httpClient.execute(httpRequest).getResponse();
				if (httpResponse == null) {
					resetUploadState();
					return false;
				}

				// parse the result to JSONObject
				String result = FileDownloader.decode(httpResponse.getContent(), "euc-kr");
				response = result;
				if (!new JSONObject(result).getString("result").equals("success")) {
					reportError(UploadDialog.this, cartItem.type, "app_upload_delegate_img", userId, cartItem.basketNo, result, "");
					resetUploadState();
					return false;
				}
				progress += 1.0f;
				publishProgress(new Void[0]);
				return true;
			} catch (Throwable thrown) {
				// pass checked exceptions on unchanged
				throw rethrow(thrown);
			}
		}

	}

}
