package app.upload;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ProgressBar;

import app.aluminum.util.CatalogXmlParser;
import aluminum.DownloadHelper;
import app.aluminum.util.HttpUtil;
import app.aluminum.util.ItemGrouper;
import aluminum.ListHelper;
import app.aluminum.util.MathHelper;
import aluminum.NameFormatter;
import app.aluminum.util.ProductSelection;
import app.aluminum.util.ThumbnailLoader;
import bigprint.BigPrintItem;
import bigprint.DesignCatalog;
import calendar.CalendarProduct;
import callback.UploadPlan;
import canvas.AnimalBookInfo;
import catalog.LayoutCatalog;
import common.CachePathResolver;
import common.DirDownloader;
import common.PhotoDataUtil;
import common.TemplateLoader;
import app.config.LongStickerData;
import config.TextUtils;
import cover.CoverProject;
import db.DataSource;
import photo.db.MivaVexDbAdapter;
import design.LayoutInfo;
import diagonal.BasketInfo;
import diagonal.DiagonalCatalog;
import fourcut.FourCutLoader;
import frame.BookInfo;
import instagram.InstagramTemplate;
import instagram.TemplatePageSet;
import layout.LayoutLoadTaskToken;
import metalframe.FileResolver;
import model.CaseLayout;
import model.CaseType;
import app.book.model.ContentItem;
import model.IconInfo;
import model.ImageRecord;
import app.book.model.MediaFile;
import model.MetalFrameDesign;
import model.MetalFrameItem;
import model.MugCupLayout;
import model.PartitionInfo;
import model.PhoneModel;
import model.PhotoButtonLayout;
import model.PhotoPackItem;
import model.PreferenceStore;
import app.book.model.PrintSettings;
import model.ProjectStore;
import app.book.model.TumblerLayout;
import model.XbannerLayout;
import mugcup.PathResolver;
import output.ActionItem;
import output.PaperCatalog;
import page.TemplatePage;
import app.elbetia.download.FileHelper;
import app.cydavan.ImageUrls;
import app.cydavan.CydaVanUpdater;
import app.cydavan.PhotoFrameLoader;
import app.ixritra.ui.IxriTraProject;
import photobutton.PathUtil;
import photocard.PhotoCardSet;
import print.TextAppender;
import print.WalletIconStore;
import sticker.DesignPackageLoader;
import sticker.StickerCatalog;
import storage.CoverUtils;
import storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.StoragePaths;
import tumbler.DesignStorage;
import xbanner.XbannerLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import fenralix.app.aluminum.AluminumEditActivity;
import fenralix.app.bigprint.BigPrintMakeProductActivity;
import fenralix.app.canvas.CanvasFrameMakeProductActivity;
import fenralix.app.canvas.CanvasProject;
import fenralix.app.diagonal.DiagonalEditActivity;
import fenralix.app.dicabook.BookItem;
import fenralix.app.dicabook.DesignPackage;
import fenralix.app.dicabook.simplebook.DicaBookMakeProductActivity;
import fenralix.app.fourcut.FourCutPhotoSettingActivity;
import fenralix.app.mivavex.MivaVex;
import fenralix.app.mivavex.MivaVexCoverActivity;
import fenralix.app.kidsgom.KidsBookMakeProductActivity;
import fenralix.app.kidsgom.KidsGomItem;
import fenralix.app.longsticker.LongStickerMakeProductActivity;
import fenralix.app.longsticker.LongStickerPage;
import fenralix.app.mask.MaskEditActivity;
import fenralix.app.mask.MaskInfo;
import fenralix.app.metalframe.MetalFramePhotoSettingActivity;
import fenralix.app.mugcup.MugCupEditActivity;
import fenralix.app.namesticker.NameStickerEditActivity;
import fenralix.app.newcalendar.CalendarDesign;
import fenralix.app.newcalendar.CalendarDesignUpdateActivity;
import fenralix.app.newphotobook.IxriTraMakeProductActivity;
import fenralix.app.newphotoframe.PhotoFrameData;
import fenralix.app.newphotoframe.PhotoFrameMakeProductActivity;
import fenralix.app.output.OutputMakeProductActivity;
import fenralix.app.cydavan.CydaVanPhotoSettingActivity;
import fenralix.app.photobtn.PhotoBtnEditActivity;
import fenralix.app.photocard.PhotoCard;
import fenralix.app.photocard.PhotoCardMakeProductActivity;
import fenralix.app.photoframe.PhotoFrameSelectActivity;
import fenralix.app.photopack.PhotoPackPhotoSettingActivity;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.PrintSettingActivity;
import fenralix.app.pelredor.id.PhotoSettingActivity;
import fenralix.app.sticker.StickerItem;
import fenralix.app.sticker.StickerItem2;
import fenralix.app.sticker.StickerMakeProductActivity;
import fenralix.app.transparentphotocard.CardMakeProductActivity;
import fenralix.app.transparentphotocard.PageLayoutParser;
import fenralix.app.tumbler.TumblerEditActivity;
import fenralix.app.xbanner.XbannerEditActivity;

/**
 * This dialog holds upload state in public fields. statusMessage is static and shared by every
 * instance. selectedIndex starts at -1 and itemType at 0.
 */
public class UploadDialog extends Dialog {
	public String logTag = "UploadDlg";
	public static String statusMessage = "";
	public Context context;
	public ProjectStore currentItem;
	public PreferenceStore settings;
	public UploadTask uploadTask;
	public LoadingDialog callback;
	public boolean finished = false;
	public boolean failed = false;
	public ProgressBar progressBar;
	public float progress, maxProgress;
	public String userId = "";
	public int count = 0;
	public UploadListener backgroundUploader;
	public CardUploader backgroundStore;
	public int itemType, selectedIndex = -1;
	public String basketNo2 = "";
	public String errorMessage = "";	public String basketNo = "";
	public String errorText = "";
	public String bookInfo = "";
	public String uploadMode = "";
	public String response = "";
	public Handler messageHandler;

	/**
	 * Prepares the local folders and downloads the design files of a cart item,
	 * then builds the intent that opens the matching editor.
	 */
	public class AssetSyncTask extends AsyncTask<Void, Void, Void> {
		public Intent intent = null;
		public String itemNo;

		/**
		 * The loading dialog is shown only if a callback was set.
		 */
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if (callback != null)
				callback.show();
		}

		/**
		 * This runs off the main thread, and all file clearing and downloads happen inside it.
		 */
		@Override
		public Void doInBackground(Void... params) {
			loadCartProduct();
			return null;
		}

		/**
		 * The folders are prepared first, then the shared files are fetched, then the cart item is
		 * loaded and its type decides the downloads and the editor. The editor intent is left in
		 * the field intent, and the method always returns null. context and itemNo must be set
		 * before the task runs.
		 */
		public Void loadCartProduct() {
			SharedPreferences SP = context.getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE);

			// The calendar grid folder is emptied once per install, gated by the
			// "photocalendar_grid_download" flag. The flag is written only when the folder exists,
			// so a missing folder keeps the check active on later opens.
			if (!SP.getBoolean("photocalendar_grid_download", false)) {
				File fileCheck = new File(StoragePaths.calendarGridDir);
				if(fileCheck.isDirectory()) {
					String[] childrenPath = fileCheck.list();
					for(int i = 0; i < childrenPath.length; i++){
						File modelFile = new File(fileCheck, childrenPath[i]);
						modelFile.delete();
					}
					// The flag is committed after the deletions. A wipe interrupted before this
					// point runs again on the next open.
					SharedPreferences.Editor SPEditor = SP.edit();
					SPEditor.putBoolean("photocalendar_grid_download", true);
					SPEditor.commit();
				}
			}

			// Every open empties all product scratch folders, whatever the item type. Files from
			// an earlier project are gone before this item's files are fetched.
			CoverUtils.clearDirectory(StoragePaths.workDir);
			CoverUtils.clearDirectory(StoragePaths.workCacheDir);

			CoverUtils.clearDirectory(StoragePaths.bookWorkDir);
			CoverUtils.clearDirectory(StoragePaths.bookTempDir);
			CoverUtils.clearDirectory(StoragePaths.bookCacheDir);
			CoverUtils.clearDirectory(StoragePaths.bookExtraDir);
			CoverUtils.clearDirectory(StoragePaths.bookSpareDir);
			CoverUtils.clearDirectory(StoragePaths.bookScratchDir);
			CoverUtils.clearDirectory(StoragePaths.bookStagingDir);

			CoverUtils.clearDirectory(StoragePaths.printWorkDir);
			CoverUtils.clearDirectory(StoragePaths.printTempDir);
			CoverUtils.clearDirectory(StoragePaths.printCacheDir);
			CoverUtils.clearDirectory(StoragePaths.printExtraDir);
			CoverUtils.clearDirectory(StoragePaths.printSpareDir);

			CoverUtils.clearDirectory(StoragePaths.canvasXmlDir);
			CoverUtils.clearDirectory(StoragePaths.canvasBackgroundDir);
			CoverUtils.clearDirectory(StoragePaths.canvasWorkDir);
			CoverUtils.clearDirectory(StoragePaths.canvasTempDir);

			CoverUtils.clearDirectory(StoragePaths.stickerWorkDir);
			CoverUtils.clearDirectory(StoragePaths.stickerTempDir);
			CoverUtils.clearDirectory(StoragePaths.stickerIconDir);
			CoverUtils.clearDirectory(StoragePaths.stickerDownloadDir);
			CoverUtils.clearDirectory(StoragePaths.stickerXmlDir);

			CoverUtils.clearDirectory(StoragePaths.editWorkDir);
			CoverUtils.clearDirectory(StoragePaths.editTempDir);
			CoverUtils.clearDirectory(StoragePaths.editCacheDir);

			CoverUtils.clearDirectory(StoragePaths.frameWorkDir);
			CoverUtils.clearDirectory(StoragePaths.frameTempDir);
			CoverUtils.clearDirectory(StoragePaths.frameCacheDir);
			CoverUtils.clearDirectory(StoragePaths.frameExtraDir);
			CoverUtils.clearDirectory(StoragePaths.frameSpareDir);

			CoverUtils.clearDirectory(StoragePaths.imageWorkDir);
			CoverUtils.clearDirectory(StoragePaths.imageTempDir);
			CoverUtils.clearDirectory(StoragePaths.imageCacheDir);
			CoverUtils.clearDirectory(StoragePaths.imageExtraDir);
			CoverUtils.clearDirectory(StoragePaths.imageSpareDir);

			CoverUtils.clearDirectory(StoragePaths.photoFrameDir);
			CoverUtils.clearDirectory(StoragePaths.photoFrameWorkDir);
			CoverUtils.clearDirectory(StoragePaths.photoFrameTempDir);
			CoverUtils.clearDirectory(StoragePaths.photoFrameAssetDir);
			CoverUtils.clearDirectory(StoragePaths.photoFrameAssetDir + "/background");
			CoverUtils.clearDirectory(StoragePaths.photoFrameAssetDir + "/shadow");

			CoverUtils.clearDirectory(StoragePaths.frameImageDir);
			CoverUtils.clearDirectory(StoragePaths.frameImageWorkDir);
			CoverUtils.clearDirectory(StoragePaths.frameImageTempDir);
			CoverUtils.clearDirectory(StoragePaths.frameImageCacheDir);
			CoverUtils.clearDirectory(StoragePaths.frameImageExtraDir);

			// these folders are emptied only once; the flag is kept under the folder path
			for (int i = 1; i < 5; i++) {
				// Only indices 1 to 4 of resetOnceDirs are visited and index 0 is never touched,
				// so the array must hold at least five entries. A missing folder is only created
				// here and its flag stays unset. On the next open the folder exists with the flag
				// still false, so it is emptied once and only then flagged.
				File shareFile = new File(StoragePaths.resetOnceDirs[i]);
				if (!shareFile.isDirectory()) {
					shareFile.mkdir();
				} else {
					if (!SP.getBoolean(StoragePaths.resetOnceDirs[i], false)) {
						String[] childrenPath = shareFile.list();
						for (int j = 0; j < childrenPath.length; j++) {
							File delTarget = new File(shareFile, childrenPath[j]);
							if (delTarget.exists())
								delTarget.delete();
						}
						SharedPreferences.Editor SPEditor = SP.edit();
						SPEditor.putBoolean(StoragePaths.resetOnceDirs[i], true);
						SPEditor.commit();
					}
				}
			}

			CoverUtils.clearDirectory(StoragePaths.snsWorkDir);

			CoverUtils.clearDirectory(StoragePaths.snsTempDir);
			CoverUtils.clearDirectory(StoragePaths.mivaVexDir);

			CoverUtils.clearDirectory(StoragePaths.snsCacheDir);

			CoverUtils.clearDirectory(StoragePaths.albumWorkDir);
			CoverUtils.clearDirectory(StoragePaths.albumTempDir);
			CoverUtils.clearDirectory(StoragePaths.albumCacheDir);

			CoverUtils.clearDirectory(StoragePaths.designWorkDir);
			CoverUtils.clearDirectory(StoragePaths.designTempDir);
			CoverUtils.clearDirectory(StoragePaths.designCacheDir);
			CoverUtils.clearDirectory(StoragePaths.designExtraDir);
			CoverUtils.clearDirectory(StoragePaths.designSpareDir);

			// These two folders are only created, never emptied, so their contents persist across
			// opens. mkdir creates one level only, so the parent folder must already exist.
			File qFile = new File(StoragePaths.persistentWorkDir);
			if(!qFile.isDirectory()) {
				qFile.mkdir();
			}
			File rFile = new File(StoragePaths.persistentTempDir);
			if(!rFile.isDirectory()) {
				rFile.mkdir();
			}

			CoverUtils.clearDirectory(StoragePaths.bigPrintWorkDir);
			CoverUtils.clearDirectory(StoragePaths.bigPrintBackgroundDir);
			CoverUtils.clearDirectory(StoragePaths.bigPrintIconDir);
			CoverUtils.clearDirectory(StoragePaths.bigPrintTempDir);
			CoverUtils.clearDirectory(StoragePaths.bigPrintLayoutDir);
			CoverUtils.clearDirectory(StoragePaths.bigPrintCacheDir);
			CoverUtils.clearDirectory(StoragePaths.bigPrintFrameDir);

			CoverUtils.clearDirectory(StoragePaths.aluminumWorkDir);
			CoverUtils.clearDirectory(StoragePaths.aluminumBackgroundDir);
			CoverUtils.clearDirectory(StoragePaths.aluminumTempDir);
			CoverUtils.clearDirectory(StoragePaths.aluminumCacheDir);
			CoverUtils.clearDirectory(StoragePaths.aluminumExtraDir);
			CoverUtils.clearDirectory(StoragePaths.aluminumFrameDir);
			CoverUtils.clearDirectory(StoragePaths.aluminumLayoutDir);

			CoverUtils.clearDirectory(StoragePaths.maskWorkDir);
			CoverUtils.clearDirectory(StoragePaths.maskLayoutDir);

			CoverUtils.clearDirectory(StoragePaths.diagonalWorkDir);
			CoverUtils.clearDirectory(StoragePaths.diagonalBackgroundDir);
			CoverUtils.clearDirectory(StoragePaths.diagonalTempDir);
			CoverUtils.clearDirectory(StoragePaths.diagonalCacheDir);
			CoverUtils.clearDirectory(StoragePaths.diagonalExtraDir);
			CoverUtils.clearDirectory(StoragePaths.diagonalFrameDir);
			CoverUtils.clearDirectory(StoragePaths.diagonalLayoutDir);

			CoverUtils.clearDirectory(StoragePaths.frameHeightDir);

			CoverUtils.clearDirectory(StoragePaths.cardWorkDir);
			CoverUtils.clearDirectory(StoragePaths.cardXmlDir);
			CoverUtils.clearDirectory(StoragePaths.cardTempDir);
			CoverUtils.clearDirectory(StoragePaths.cardBackgroundDir);
			CoverUtils.clearDirectory(StoragePaths.cardIconDir);
			CoverUtils.clearDirectory(StoragePaths.photoCardWorkDir);
			CoverUtils.clearDirectory(StoragePaths.photoCardXmlDir);
			CoverUtils.clearDirectory(StoragePaths.photoCardImageDir);
			CoverUtils.clearDirectory(StoragePaths.photoCardBackgroundDir);
			CoverUtils.clearDirectory(StoragePaths.photoCardIconDir);
			CoverUtils.clearDirectory(StoragePaths.photoCardTempDir);
			CoverUtils.clearDirectory(StoragePaths.photoCardCacheDir);
			CoverUtils.clearDirectory(StoragePaths.photoCardExtraDir);
			CoverUtils.clearDirectory(StoragePaths.photoCardSpareDir);
			CoverUtils.clearDirectory(StoragePaths.photoCardScratchDir);

			// The bundled empty image is copied over emptyImagePath on every open. A failure is
			// only logged and loading goes on without it.
			AssetManager manager = context.getAssets();
			InputStream fileStream;
			try {
				fileStream = manager.open("utils/empty_image.png");

				// The path is used as a format string, so it must not contain a '%' sign.
				File outputFile = new File(String.format(StoragePaths.emptyImagePath));
				FileOutputStream outputStream = new FileOutputStream(outputFile);

				byte[] buffer = new byte[1024];
				int readCnt;
				while ((readCnt = fileStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, readCnt);
				}

				fileStream.close();
				outputStream.flush();
				outputStream.close();

			} catch (IOException e) {
				e.printStackTrace();
			}

			// These run after the folders are cleared, so what they write survives this open. They
			// also run before the database is opened.
			checkAndFetchFiles();
			downloadAssets();
			DataSource database = new DataSource(context);
			database.open();

			// itemNo must name an existing cart row. The type of the loaded item is read at once.
			ProjectStore item = database.loadCartItem(itemNo);
			// The value of item.type chooses the editor. Types 0, 2, 3, 5 to 30 are handled, with
			// 7 and 17 sharing one branch. Any other type leaves intent null, so no from-cart
			// extras are added. Some branches load by item.dataKey and others by item.cartIdx, so
			// a change of loader must keep the matching key.
			if (item.type == 0)// photo print
			{
				intent = new Intent(context, PrintSettingActivity.class);
				// The cart item is handed to the editor through the static pendingItem rather than
				// as an extra.
				PrintSettingActivity.pendingItem = item;

				PhotoStore.selectedIds.clear();
				// Only photos whose file still passes isValidFile are selected again. Photos
				// missing on disk are dropped without notice, and selectedIds is static, so the
				// previous selection is cleared first.
				for (MediaFile file : item.photos) {
					if (FileUtils.isValidFile(new File(file.path))) {
						PhotoStore.selectedIds.add(Long.valueOf(file.id));
					}
				}
			} else if (item.type == 12)// photo book
			{
				// The page files of the book are fetched per page, and the cover design items
				// follow. Names in cover items that are null or empty are skipped. The layout file
				// is written to layoutPath plus the name, so layoutPath must end with a separator.
				IxriTraProject book = database.loadIxriTraProject(item.dataKey);
				String backgroundPath = StoragePaths.ixriTraBackgroundDir;
				String layoutPath = StoragePaths.ixriTraLayoutDir;
				CoverUtils.clearDirectory(backgroundPath);
				CoverUtils.clearDirectory(backgroundPath);
				for (int i = 0; i < book.pageList.size(); i++) {
					String fileName = book.pageList.get(i).backgroundName;
					new File(MathHelper.concat(backgroundPath, fileName));
					StringBuilder URL = new StringBuilder();
					DirDownloader.fetchToDir(backgroundPath, fileName,
							ThumbnailLoader.resolveUrl(context, URL,
									"https://app100.service.example/",
									"/download/ixritra_s8/background/",
									fileName));

					String layoutName = book.pageList.get(i).layoutName;
					new File(MathHelper.concat(layoutPath, layoutName));
					StringBuilder layoutURL = new StringBuilder();
					FileDownloader.fetch(
							ThumbnailLoader.resolveUrl(context, layoutURL,
									"https://app100.service.example/",
									"/download/ixritra_s8/layout/",
									layoutName),
							layoutPath + (layoutName));
				}

				BookItem bookItem = book.coverDesign;
				for (int i = 0; i < bookItem.backgroundItems.size(); i++) {
					BookItem.BackgroundItem item2 = bookItem.backgroundItems.get(i);

					if (item2.background != null && !item2.background.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"/download/ixritra_s8/background/");
						String sUrl = sBuilder.append(item2.background).toString();
						DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.ixriTraBackgroundDir),
								item2.background, sUrl);
					}

					if (item2.deco != null && !item2.deco.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"/download/ixritra_s8/deco/");
						String sUrl = sBuilder.append(item2.deco).toString();
						DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.ixriTraDecoDir),
								item2.deco, sUrl);
					}

					if (item2.subBackground != null && !item2.subBackground.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"/download/ixritra_s8/background/");
						String sUrl = sBuilder.append(item2.subBackground).toString();
						DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.ixriTraBackgroundDir),
								item2.subBackground, sUrl);
					}

					if (item2.layout != null && !item2.layout.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"/download/ixritra_s8/layout/");
						String sUrl = sBuilder.append(item2.layout).toString();
						DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.ixriTraLayoutDir),
								item2.layout, sUrl);
					}
				}

				intent = new Intent(context, IxriTraMakeProductActivity.class);
				IxriTraMakeProductActivity.product = book;
			} else if (item.type == 9)// calendar
			{
				// Calendar pages and design pages both feed the same three local folders. The
				// calendar is passed to the editor as the "Calendar" extra.
				CalendarProduct book = database.loadDesignData(item.dataKey);

				String backgroundPath = StoragePaths.calendarBackgroundDir;
				String layoutPath = StoragePaths.calendarLayoutDir;
				String gridPath = StoragePaths.calendarGridDir;
				for (int i = 0; i < book.pageList.size(); i++) {
					{
						String fileName = book.pageList.get(i).backgroundName;
						new File(MathHelper.concat(backgroundPath, fileName));
						StringBuilder URL = new StringBuilder();
						DirDownloader.fetchToDir(backgroundPath, fileName,
								ThumbnailLoader.resolveUrl(context, URL,
										"https://app100.service.example/",
										"download/2018_carlendar_s2/background/",
										fileName));
					}
					{
						String fileName = book.pageList.get(i).layoutName;
						new File(MathHelper.concat(layoutPath, fileName));
						StringBuilder URL = new StringBuilder();
						DirDownloader.fetchToDir(layoutPath, fileName,
								ThumbnailLoader.resolveUrl(context, URL,
										"https://app100.service.example/",
										"download/2018_carlendar_s2/layout/",
										fileName));
					}
					{
						String fileName = book.pageList.get(i).gridName;
						// A page with an empty grid name gets no grid file. The name must still be
						// non-null, since isEmpty is called on it.
						if(!fileName.isEmpty()) {
							new File(MathHelper.concat(gridPath, fileName));
							StringBuilder URL = new StringBuilder();
							DirDownloader.fetchToDir(gridPath, fileName,
									ThumbnailLoader.resolveUrl(context, URL,
											"https://app100.service.example/",
											"download/2018_carlendar_s2/grid/",
											fileName));
						}
					}
				}
				CalendarDesign bookItem = book.design;
				for (int i = 0; i < bookItem.pages.size(); i++) {
					CalendarDesign.CalendarPage item2 = bookItem.pages.get(i);

					if (item2.backgroundName != null && !item2.backgroundName.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"download/2018_carlendar_s2/background/");
						String sUrl = sBuilder.append(item2.backgroundName).toString();
						DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.calendarBackgroundDir),
								item2.backgroundName, sUrl);
					}

					if (item2.gridName != null && !item2.gridName.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"download/2018_carlendar_s2/grid/");
						String sUrl = sBuilder.append(item2.gridName).toString();
						DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.calendarGridDir),
								item2.gridName, sUrl);
					}

					if (item2.layoutName != null && !item2.layoutName.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"download/2018_carlendar_s2/layout/");
						String sUrl = sBuilder.append(item2.layoutName).toString();
						DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.calendarLayoutDir),
								item2.layoutName, sUrl);
					}
				}
				intent = new Intent(context, CalendarDesignUpdateActivity.class);
				intent.putExtra("Calendar", book);
			} else if (item.type == 10)// dica book
			{
				CoverProject book = database.loadCoverProject(item.dataKey);
				String backgroundPath = StoragePaths.dicaBookBackgroundDir;
				String layoutPath = StoragePaths.dicaBookLayoutDir;
				for (int i = 0; i < book.items.size(); i++) {
					{
						String fileName = book.items.get(i).backgroundName;
						new File(MathHelper.concat(backgroundPath, fileName));

						String fileURL;
						// The page files of the book use the same three-way product-code split as
						// the cover items below. The background and layout of one page therefore
						// always come from the same product folder.
						if (CoverUtils.isSimpleBook(book.productCode)) {
							fileURL = ThumbnailLoader.resolveUrl(context, new StringBuilder(),
									"https://app100.service.example/",
									"download/simplebook_v2/background/", fileName);
						} else if (CoverUtils.isProBook(book.productCode)) {
							fileURL = ThumbnailLoader.resolveUrl(context, new StringBuilder(),
									"https://app100.service.example/",
									"download/probook_v2/background/", fileName);
						} else {
							fileURL = ThumbnailLoader.resolveUrl(context, new StringBuilder(),
									"https://app100.service.example/",
									"download/dicabook_v2/background/", fileName);
						}
						android.support.v4.media.a_2.c(new StringBuilder(), backgroundPath, fileName, fileURL);
					}
					{
						String fileName = book.items.get(i).layoutName;
						new File(MathHelper.concat(layoutPath, fileName));

						String fileURL;
						if (CoverUtils.isSimpleBook(book.productCode)) {
							fileURL = ThumbnailLoader.resolveUrl(context, new StringBuilder(),
									"https://app100.service.example/",
									"download/simplebook_v2/layout/", fileName);
						} else if (CoverUtils.isProBook(book.productCode)) {
							fileURL = ThumbnailLoader.resolveUrl(context, new StringBuilder(),
									"https://app100.service.example/",
									"download/probook_v2/layout/", fileName);
						} else {
							fileURL = ThumbnailLoader.resolveUrl(context, new StringBuilder(),
									"https://app100.service.example/",
									"download/dicabook_v2/layout/", fileName);
						}
						android.support.v4.media.a_2.c(new StringBuilder(), layoutPath, fileName, fileURL);
					}
				}

				BookItem bookItem = book.book;
				for (int i = 0; i < bookItem.backgroundItems.size(); i++) {
					BookItem.BackgroundItem item2 = bookItem.backgroundItems.get(i);
					// The product code chooses the server folders: simple books, pro books, and
					// the rest. For the rest, backgrounds come from the dica book folder, but
					// deco, sub-background and layout files come from the photo book folders.
					if (!CoverUtils.isSimpleBook(book.productCode)) {

						if (CoverUtils.isProBook(book.productCode)) {
							if (item2.background != null && !item2.background.equals("")) {
								StringBuilder sBuilder3 = new StringBuilder();
								HttpUtil.appendBaseUrl(context, sBuilder3,
										"https://app100.service.example/",
										"download/probook_v2/background/");
								String sUrl = sBuilder3.append(item2.background).toString();
								DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.dicaBookBackgroundDir),
										item2.background, sUrl);
							}
							if (item2.deco != null && !item2.deco.equals("")) {
								StringBuilder sBuilder3 = new StringBuilder();
								HttpUtil.appendBaseUrl(context, sBuilder3,
										"https://app100.service.example/",
										"download/probook_v2/deco/");
								String sUrl = sBuilder3.append(item2.deco).toString();
								DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.dicaBookDecoDir),
										item2.deco, sUrl);
							}
							if (item2.subBackground != null && !item2.subBackground.equals("")) {
								StringBuilder sBuilder3 = new StringBuilder();
								HttpUtil.appendBaseUrl(context, sBuilder3,
										"https://app100.service.example/",
										"download/probook_v2/background/");
								String sUrl = sBuilder3.append(item2.subBackground).toString();
								DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.dicaBookBackgroundDir),
										item2.subBackground, sUrl);
							}
							if (item2.layout != null && !item2.layout.equals("")) {
								StringBuilder sBuilder3 = new StringBuilder();
								HttpUtil.appendBaseUrl(context, sBuilder3,
										"https://app100.service.example/",
										"download/probook_v2/layout/");
								String sUrl = sBuilder3.append(item2.layout).toString();
								DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.dicaBookLayoutDir),
										item2.layout, sUrl);
							}
						} else {
							if (item2.background != null && !item2.background.equals("")) {
								StringBuilder sBuilder3 = new StringBuilder();
								HttpUtil.appendBaseUrl(context, sBuilder3,
										"https://app100.service.example/",
										"download/dicabook_v2/background/");
								String sUrl = sBuilder3.append(item2.background).toString();
								DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.dicaBookBackgroundDir),
										item2.background, sUrl);
							}
							if (item2.deco != null && !item2.deco.equals("")) {
								StringBuilder sBuilder3 = new StringBuilder();
								HttpUtil.appendBaseUrl(context, sBuilder3,
										"https://app100.service.example/",
										"/download/ixritra_s8/deco/");
								String sUrl = sBuilder3.append(item2.deco).toString();
								DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.dicaBookDecoDir),
										item2.deco, sUrl);
							}
							if (item2.subBackground != null && !item2.subBackground.equals("")) {
								StringBuilder sBuilder3 = new StringBuilder();
								HttpUtil.appendBaseUrl(context, sBuilder3,
										"https://app100.service.example/",
										"/download/ixritra_s8/background/");
								String sUrl = sBuilder3.append(item2.subBackground).toString();
								DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.dicaBookBackgroundDir),
										item2.subBackground, sUrl);
							}
							if (item2.layout != null && !item2.layout.equals("")) {
								StringBuilder sBuilder3 = new StringBuilder();
								HttpUtil.appendBaseUrl(context, sBuilder3,
										"https://app100.service.example/",
										"/download/ixritra_s8/layout/");
								String sUrl = sBuilder3.append(item2.layout).toString();
								DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.dicaBookLayoutDir),
										item2.layout, sUrl);
							}
						}

					} else {
						if (item2.background != null && !item2.background.equals("")) {
							StringBuilder sBuilder3 = new StringBuilder();
							HttpUtil.appendBaseUrl(context, sBuilder3,
									"https://app100.service.example/",
									"download/simplebook_v2/background/");
							String sUrl = sBuilder3.append(item2.background).toString();
							DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.dicaBookBackgroundDir),
									item2.background, sUrl);
						}
						if (item2.deco != null && !item2.deco.equals("")) {
							StringBuilder sBuilder3 = new StringBuilder();
							HttpUtil.appendBaseUrl(context, sBuilder3,
									"https://app100.service.example/",
									"download/simplebook_v2/deco/");
							String sUrl = sBuilder3.append(item2.deco).toString();
							DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.dicaBookDecoDir),
									item2.deco, sUrl);
						}
						if (item2.subBackground != null && !item2.subBackground.equals("")) {
							StringBuilder sBuilder3 = new StringBuilder();
							HttpUtil.appendBaseUrl(context, sBuilder3,
									"https://app100.service.example/",
									"download/simplebook_v2/background/");
							String sUrl = sBuilder3.append(item2.subBackground).toString();
							DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.dicaBookBackgroundDir),
									item2.subBackground, sUrl);
						}
						if (item2.layout != null && !item2.layout.equals("")) {
							StringBuilder sBuilder = new StringBuilder();
							HttpUtil.appendBaseUrl(context, sBuilder,
									"https://app100.service.example/",
									"download/simplebook_v2/layout/");
							String sUrl = sBuilder.append(item2.layout).toString();
							DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.dicaBookLayoutDir),
									item2.layout, sUrl);
						}
					}
				}
				// Editor choice follows the same order as the folder choice: simple, then pro,
				// then bookType 1, then the default editor. The two product-code checks return
				// Boolean and are unboxed here, so neither may return null.
				if (CoverUtils.isSimpleBook(book.productCode).booleanValue()) {
					intent = new Intent(context, DicaBookMakeProductActivity.class);
				} else if (CoverUtils.isProBook(book.productCode).booleanValue()) {
					intent = new Intent(context, fenralix.app.dicabook.probook.DicaBookMakeProductActivity.class);
				} else if (book.bookType == 1) {
					intent = new Intent(context, fenralix.app.olddicabook.DicaBookMakeProductActivity.class);
				} else {
					intent = new Intent(context, fenralix.app.dicabook.DicaBookMakeProductActivity.class);
				}
				intent.putExtra("DicaBook", book);
			}

			else if (item.type == 11)// kids book
			{
				// Each cover item may name a background, sub-background, deco and layout. Only the
				// names that are non-null and non-empty are queued.
				KidsGomItem book = database.loadKidsGom(item.dataKey);

				BookItem bookItem = book.kidsBook;
				for (int i = 0; i < bookItem.backgroundItems.size(); i++) {
					BookItem.BackgroundItem item2 = bookItem.backgroundItems.get(i);
					if (item2.background != null && !item2.background.equals("")) {
						StringBuilder sBuilder2 = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder2,
								"https://app100.service.example/",
								"/download/kidsbook/background/");
						String sUrl = sBuilder2.append(item2.background).toString();
						DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.kidsBookBackgroundDir),
								item2.background, sUrl);
					}
					if (item2.subBackground != null && !item2.subBackground.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"/download/kidsbook/background/");
						String sUrl = sBuilder.append(item2.subBackground).toString();
						DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.kidsBookBackgroundDir),
								item2.subBackground, sUrl);
					}
					if (item2.deco != null && !item2.deco.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"/download/kidsbook/deco/");
						String sUrl = sBuilder.append(item2.deco).toString();
						DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.kidsBookDecoDir),
								item2.deco, sUrl);
					}
					if (item2.layout != null && !item2.layout.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"/download/kidsbook/layout/");
						String sUrl = sBuilder.append(item2.layout).toString();
						DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.kidsBookLayoutDir),
								item2.layout, sUrl);
					}
				}
				intent = new Intent(context, KidsBookMakeProductActivity.class);
				intent.putExtra("KIDSBOOK", book);
			}

			else if (item.type == 13)// photo frame
			{
				BookInfo book = database.loadBookInfo(item.cartIdx);
				BookItem bookItem = book.bookItem;
				int frameType = book.frameType;
				String backgroundUrl;
				StringBuilder aBuilder;
				String xmlFolder;

				// The frame type chooses between two folder sets. Both the background folder and
				// the xml folder come from the same branch.
				if (CoverUtils.isCpFrame(frameType)) {
					StringBuilder URL = new StringBuilder();
					backgroundUrl = LayoutLoadTaskToken.buildUrl(context,
							URL, "https://app100.service.example/",
							"/download/cpframe_s1/background/");
					aBuilder = new StringBuilder();
					FileDownloader.prepare(context);
					aBuilder.append("https://app100.service.example/");
					xmlFolder = "/download/cpframe_s1/xml/";
				} else {
					StringBuilder URL = new StringBuilder();
					backgroundUrl = LayoutLoadTaskToken.buildUrl(context,
							URL, "https://app100.service.example/",
							"/download/lineframe_s1/background/");
					aBuilder = new StringBuilder();
					FileDownloader.prepare(context);
					aBuilder.append("https://app100.service.example/");
					xmlFolder = "/download/lineframe_s1/xml/";
				}
				String xmlFolderUrl = aBuilder.append(xmlFolder).toString();
				String xmlPath = StoragePaths.photoFrameDir;
				// The frame xml is fetched before PhotoFrameData is built from frameType and that
				// name. The backgroundName it yields decides the next download.
				String fileName = book.xmlName;
				FileDownloader.fetch(MathHelper.concat(xmlFolderUrl, fileName),
						xmlPath + fileName);
				PhotoFrameData f = new PhotoFrameData(context, frameType, fileName);

				fileName = f.backgroundName;
				new File(MathHelper.concat(xmlPath, fileName));
				DirDownloader.fetchToDir(xmlPath, fileName,
						MathHelper.concat(backgroundUrl, fileName));

				// Cover items of the frame use the kids book server folders and local folders.
				// Names that are null or empty are skipped.
				for (int i = 0; i < bookItem.backgroundItems.size(); i++) {
					BookItem.BackgroundItem item2 = bookItem.backgroundItems.get(i);
					if (item2.background != null && !item2.background.equals("")) {
						StringBuilder URL2 = new StringBuilder();
						HttpUtil.appendBaseUrl(context, URL2,
								"https://app100.service.example/",
								"/download/kidsbook/background/");
						String URL3 = URL2.append(item2.background).toString();
						DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.kidsBookBackgroundDir),
								item2.background, URL3);
					}
					if (item2.subBackground != null && !item2.subBackground.equals("")) {
						StringBuilder URL2 = new StringBuilder();
						HttpUtil.appendBaseUrl(context, URL2,
								"https://app100.service.example/",
								"/download/kidsbook/background/");
						String URL3 = URL2.append(item2.subBackground).toString();
						DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.kidsBookBackgroundDir),
								item2.subBackground, URL3);
					}
					if (item2.deco != null && !item2.deco.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"/download/kidsbook/deco/");
						String sUrl = sBuilder.append(item2.deco).toString();
						DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.kidsBookDecoDir),
								item2.deco, sUrl);
					}
					if (item2.layout != null && !item2.layout.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"/download/kidsbook/layout/");
						String sUrl = sBuilder.append(item2.layout).toString();
						DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.kidsBookLayoutDir),
								item2.layout, sUrl);
					}
				}
				intent = new Intent(context, PhotoFrameMakeProductActivity.class);
				intent.putExtra("PhotoFrame", book);
			} else if (item.type == 20)// canvas frame
			{
				AnimalBookInfo book = database.loadAnimalBook(item.cartIdx);
				int frameType = book.frameType;
				String xmlName = book.xmlName;

				// The canvas xml is fetched first, and CanvasProject is then built from the frame
				// type and that xml name. Its backgroundName names the only background fetched
				// into the freshly emptied background folder.
				StringBuilder URL2 = new StringBuilder();
				String templateUrl = ThumbnailLoader.resolveUrl(context, URL2,
						"https://app100.service.example/",
						"/download/canvas/xml/", xmlName);
				android.support.v4.media.a_2.c(new StringBuilder(), StoragePaths.canvasXmlDir, xmlName, templateUrl);

				String cachePath = StoragePaths.canvasBackgroundDir;
				CoverUtils.clearDirectory(cachePath);

				String backgroundName = new CanvasProject(context, frameType, xmlName).backgroundName;
				new File(MathHelper.concat(cachePath, backgroundName));
				StringBuilder URL = new StringBuilder();
				FileDownloader.fetch(ThumbnailLoader.resolveUrl(context, URL,
								"https://app100.service.example/",
								"/download/canvas/background/",
								backgroundName),
						cachePath + backgroundName);

				intent = new Intent(context, CanvasFrameMakeProductActivity.class);
				intent.putExtra("CanvasFrame", book);
			} else if (item.type == 21)// sticker
			{
				StickerItem2 book = database.loadStickerItem2(item.dataKey);
				book.selectedDesigns.clear();
				// selectedDesigns is rebuilt in catalog order, not in the order of designCodes. A
				// code listed twice in designCodes adds the same catalog item twice. Codes with no
				// catalog match are dropped.
				ArrayList<BookItem> catalogItems = new StickerCatalog(book.stickerType, context).designs;
				for (int j = 0; j < catalogItems.size(); j++) {
					for (int k = 0; k < book.designCodes.size(); k++) {
						if (catalogItems.get(j).code.equals(book.designCodes.get(k))) {
							BookItem itemX = catalogItems.get(j);
							book.selectedDesigns.add(itemX);
						}
					}
				}

				String xmlUrl;
				StringBuilder sBuilder3;
				String downloadFolder;
				int stickerType = book.stickerType;
				// The sticker type picks the server folders: 5 and 8 share the custom sticker
				// folders, 6, 7 and 12 each have their own, and 9 to 11 share one. Every other
				// value falls back to the first sticker folders. The xml address and the download
				// folder are always chosen as a pair.
				if (stickerType == 5) {
					xmlUrl = LayoutLoadTaskToken.buildUrl(context, new StringBuilder(),
							"https://app100.service.example/",
							"/download/custom_sticker_s1/xml/");
					sBuilder3 = new StringBuilder();
					FileDownloader.prepare(context);
					sBuilder3.append("https://app100.service.example/");
					downloadFolder = "/download/custom_sticker_s1/download/";
				} else if (stickerType == 6) {
					xmlUrl = LayoutLoadTaskToken.buildUrl(context, new StringBuilder(),
							"https://app100.service.example/",
							"/download/sticker_s2/xml/");
					sBuilder3 = new StringBuilder();
					FileDownloader.prepare(context);
					sBuilder3.append("https://app100.service.example/");
					downloadFolder = "/download/sticker_s2/download/";
				} else if (stickerType == 8) {
					xmlUrl = LayoutLoadTaskToken.buildUrl(context, new StringBuilder(),
							"https://app100.service.example/",
							"/download/custom_sticker_s1/xml/");
					sBuilder3 = new StringBuilder();
					FileDownloader.prepare(context);
					sBuilder3.append("https://app100.service.example/");
					downloadFolder = "/download/custom_sticker_s1/download/";
				} else if (stickerType == 7) {
					xmlUrl = LayoutLoadTaskToken.buildUrl(context, new StringBuilder(),
							"https://app100.service.example/",
							"/download/tattoo_sticker_s1/xml/");
					sBuilder3 = new StringBuilder();
					FileDownloader.prepare(context);
					sBuilder3.append("https://app100.service.example/");
					downloadFolder = "/download/tattoo_sticker_s1/download/";
				} else if (stickerType == 9 || stickerType == 10 || stickerType == 11) {
					xmlUrl = LayoutLoadTaskToken.buildUrl(context, new StringBuilder(),
							"https://app100.service.example/",
							"/download/tincase_s1/xml/");
					sBuilder3 = new StringBuilder();
					FileDownloader.prepare(context);
					sBuilder3.append("https://app100.service.example/");
					downloadFolder = "/download/tincase_s1/download/";
				} else if (stickerType == 12) {
					xmlUrl = LayoutLoadTaskToken.buildUrl(context, new StringBuilder(),
							"https://app100.service.example/",
							"/download/smarttok_s1/xml/");
					sBuilder3 = new StringBuilder();
					FileDownloader.prepare(context);
					sBuilder3.append("https://app100.service.example/");
					downloadFolder = "/download/smarttok_s1/download/";
				} else {
					xmlUrl = LayoutLoadTaskToken.buildUrl(context, new StringBuilder(),
							"https://app100.service.example/",
							"/download/sticker_s1/xml/");
					sBuilder3 = new StringBuilder();
					FileDownloader.prepare(context);
					sBuilder3.append("https://app100.service.example/");
					downloadFolder = "/download/sticker_s1/download/";
				}
				String URL = sBuilder3.append(downloadFolder).toString();

				String backgroundPath = StoragePaths.stickerXmlDir;
				CoverUtils.clearDirectory(backgroundPath);
				for (int i = 0; i < book.selectedDesigns.size(); i++) {
					BookItem bookItem = book.selectedDesigns.get(i);
					// Only the layout of the first background item of each selected design is
					// fetched. Designs with no background items are skipped.
					if (bookItem.backgroundItems.size() != 0) {
						String backgroundItem = bookItem.backgroundItems.get(0).layout;
						String folderUrl = MathHelper.concat(xmlUrl, backgroundItem);
						// Only spaces are encoded, as %20. Any other character in a file name
						// passes into the address unchanged.
						if (folderUrl.contains(" ")) {
							folderUrl = folderUrl.replaceAll(" ", "%20");
						}
						DirDownloader.fetchToDir(backgroundPath, backgroundItem, folderUrl);
					}
				}

				Vector stickerItems = book.loadStickers(context);
				// Types 5, 7 and 8 empty the icon folder and fetch the first icon of the first
				// sticker, always from the custom sticker icon folder. Types 9 to 11 only empty
				// the icon folder. Other types leave it as the clear step above left it.
				if (book.stickerType != 5
						&& book.stickerType != 7
						&& book.stickerType != 8) {
					if (book.stickerType == 9
							|| book.stickerType == 10
							|| book.stickerType == 11) {
						CoverUtils.clearDirectory(StoragePaths.stickerIconDir);
					}
				} else {
					String backgroundPath2 = StoragePaths.stickerIconDir;
					CoverUtils.clearDirectory(backgroundPath2);
					if (stickerItems.size() > 0
							&& ((StickerItem) stickerItems.get(0)).icons.size() > 0) {
						String file = ((StickerItem) stickerItems.get(0)).icons.get(0).fileName;

						StringBuilder oaURL = new StringBuilder();
						String values = ThumbnailLoader.resolveUrl(context, oaURL,
								"https://app100.service.example/",
								"/download/custom_sticker_s1/icon/",
								file);
						DirDownloader.fetchToDir(backgroundPath2, file,
								values.contains(" ") ? values.replaceAll(" ", "%20") : values);
					}
				}

				// The design package files go into the download folder, which is emptied first.
				DesignPackage data = new DesignPackageLoader(book.stickerType, context).designPackage;

				String backgroundPath3 = StoragePaths.stickerDownloadDir;
				CoverUtils.clearDirectory(backgroundPath3);
				for (int i = 0; i < data.files.size(); i++) {
					String backgroundItem = data.files.get(i).fileName;
					// A name counts as an index file when "index" appears anywhere in it. For
					// example, both "index.xml" and "myindex_a.png" match. For types 5 and 8 that
					// file goes to stickerIndexFile, for type 7 to tattooIndexFile. Every other
					// file, and every file of other sticker types, goes into the download folder
					// under its own name.
					if (book.stickerType == 5
							&& backgroundItem.contains("index")) {
						String utilURL = MathHelper.concat(URL, backgroundItem);
						if (utilURL.contains(" ")) {
							utilURL = utilURL.replaceAll(" ", "%20");
						}
						FileDownloader.fetch(utilURL, StoragePaths.stickerIndexFile);
					} else if (book.stickerType == 8
							&& backgroundItem.contains("index")) {
						String utilURL = MathHelper.concat(URL, backgroundItem);
						if (utilURL.contains(" ")) {
							utilURL = utilURL.replaceAll(" ", "%20");
						}
						FileDownloader.fetch(utilURL, StoragePaths.stickerIndexFile);
					} else if (book.stickerType == 7 && backgroundItem.contains("index")) {
						String utilURL = MathHelper.concat(URL, backgroundItem);
						if (utilURL.contains(" ")) {
							utilURL = utilURL.replaceAll(" ", "%20");
						}
						FileDownloader.fetch(utilURL, StoragePaths.tattooIndexFile);
					} else {
						new File(MathHelper.concat(backgroundPath3, backgroundItem));
						String utilURL = MathHelper.concat(URL, backgroundItem);
						if (utilURL.contains(" ")) {
							utilURL = utilURL.replaceAll(" ", "%20");
						}
						DirDownloader.fetchToDir(backgroundPath3, backgroundItem, utilURL);
					}
				}

				intent = new Intent(context, StickerMakeProductActivity.class);
				intent.putExtra("Sticker", book);
				// The sticker is handed over twice, as the "Sticker" extra and through the static
				// pendingSticker.
				StickerMakeProductActivity.pendingSticker = book;

			} else if (item.type == 2)// photo frame selection
			{
				Long cartIdx = item.cartIdx;
				int frameid = item.frameId;
				int flid = item.frameListId;

				// Both loaders are built before their static lookups and lists are read below. The
				// instances themselves are not kept.
				new PhotoFrameLoader(context);
				new ImageUrls(context);

				ImageRecord frameItem = ImageUrls.getItemRecord(flid);
				// When no record exists for the frame list id, no frame image is fetched, but the
				// height files and the editor intent still follow.
				if (frameItem != null) {
					String fileURL = ImageUrls.baseUrl + frameItem.fileName;
					DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.frameImageDir),
							frameItem.fileName, fileURL);
				}
				// Fancy frames come from the frame-list folder and normal frames from the mat-list
				// folder. Both write png and xml height files into frameHeightDir, so a file name
				// shared by both lists keeps whichever was fetched last.
				for (ContentItem who : PhotoFrameLoader.fancyFrames) {
					String fileName = TextUtils.join(
							new StringBuilder().append(who.groupName).append("_"), who.frameCode, "_height");
					String localPath = ItemGrouper.buildPath(
							new StringBuilder(), StoragePaths.frameHeightDir,
							fileName, ".png");
					String localPath2 = ItemGrouper.buildPath(
							new StringBuilder(), StoragePaths.frameHeightDir,
							fileName, ".xml");
					StringBuilder URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"/download/photoframe/framelist/");
					String URL3 = DownloadHelper.buildPath(URL2, who.groupName,
							"/background/", fileName, ".png");
					URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"/download/photoframe/framelist/");
					String URL_4 = DownloadHelper.buildPath(URL2, who.groupName,
							"/xml/", fileName, ".xml");

					FileDownloader.fetch(URL3, localPath);
					FileDownloader.fetch(URL_4, localPath2);
				}
				for (ContentItem who : PhotoFrameLoader.normalFrames) {
					String fileName = TextUtils.join(
							new StringBuilder().append(who.groupName).append("_"), who.frameCode, "_height");
					String localPath = ItemGrouper.buildPath(
							new StringBuilder(), StoragePaths.frameHeightDir,
							fileName, ".png");
					String localPath2 = ItemGrouper.buildPath(
							new StringBuilder(), StoragePaths.frameHeightDir,
							fileName, ".xml");
					StringBuilder URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"/download/photoframe/matlist/");
					String URL3 = DownloadHelper.buildPath(URL2, who.groupName,
							"/background/", fileName, ".png");
					URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"/download/photoframe/matlist/");
					String URL_4 = DownloadHelper.buildPath(URL2, who.groupName,
							"/xml/", fileName, ".xml");

					FileDownloader.fetch(URL3, localPath);
					FileDownloader.fetch(URL_4, localPath2);
				}

				intent = new Intent(context, PhotoFrameSelectActivity.class);
				intent.putExtra("cartidx", cartIdx);
				intent.putExtra("flid", flid);
				intent.putExtra("frameid", frameid);
			} else if (item.type == 3)// phone case
			{
				// The two catalog xml files are fetched before loadModels and loadCaseTypes run.
				// The model and case-type loops below cover every pair from those lists.
				StringBuilder sBuilder = new StringBuilder();
				FileDownloader.fetch(LayoutLoadTaskToken.buildUrl(context, sBuilder,
						"https://app100.service.example/",
						"/download/mobilecover/mobilecover1.1.xml"), CydaVanUpdater.modelXmlPath(context));
				StringBuilder sBuilder2 = new StringBuilder();
				FileDownloader.fetch(LayoutLoadTaskToken.buildUrl(context, sBuilder2,
						"https://app100.service.example/",
						"/download/mobilecover/mobilecover_img.xml"), CydaVanUpdater.imageXmlPath(context));
				// Every model is paired with every case type, and each pair fetches its own layout
				// xml before it is parsed.
				ArrayList models = new ArrayList<>(CydaVanUpdater.loadModels(context, 1));
				ArrayList caseTypes = new ArrayList<>(CydaVanUpdater.loadCaseTypes(context, 1));
				ArrayList<String> downloaded = new ArrayList<>();
				for (Object model : models) {
					PhoneModel phoneModel = (PhoneModel) model;
					for (CaseType caseType : (ArrayList<CaseType>) caseTypes) {
						StringBuilder URL2 = new StringBuilder();
						// Seven %s parts are joined in order: the folder base, model folder,
						// "/xml/", case code, "_", model code, ".xml". For example, folder "f",
						// case "c1" and model "m2" give the base followed by "f/xml/c1_m2.xml".
						String xmlUrl = String.format("%s%s%s%s%s%s%s",
								LayoutLoadTaskToken.buildUrl(context, URL2,
										"https://app100.service.example/",
										"/download/mobilecover_s2/"),
								phoneModel.folder, "/xml/", caseType.code, "_", phoneModel.code, ".xml");
						FileDownloader.fetch(xmlUrl, CydaVanUpdater.xmlPath(caseType.code, phoneModel.code));
						CaseLayout caseLayout = new CaseLayout(caseType.code, phoneModel.code);
						for (CaseLayout.BackgroundFile background : caseLayout.backgrounds) {
							// The downloaded list of file names is shared by every model and case
							// type in this branch. A name fetched once is skipped for later models
							// even when it would come from a different model folder.
							if (containsString(downloaded, background.fileName)) {
								continue;
							}
							StringBuilder URL3 = ListHelper.addAndStartBuilder(downloaded, background.fileName);
							HttpUtil.appendBaseUrl(context, URL3,
									"https://app100.service.example/",
									"/download/mobilecover_s2/");
							FileDownloader.fetch(URL3.append(phoneModel.folder).append("/background/")
									.append(background.fileName).toString(), background.localPath());
						}
						for (CaseLayout.CoverFile cover : caseLayout.covers) {
							if (containsString(downloaded, cover.fileName)) {
								continue;
							}
							StringBuilder URL3 = ListHelper.addAndStartBuilder(downloaded, cover.fileName);
							HttpUtil.appendBaseUrl(context, URL3,
									"https://app100.service.example/",
									"/download/mobilecover_s2/");
							// Cover files are fetched from the model's background folder, the same
							// folder the background files above use.
							FileDownloader.fetch(URL3.append(phoneModel.folder).append("/background/")
									.append(cover.fileName).toString(), cover.localPath());
						}
					}
				}
				intent = new Intent(context, CydaVanPhotoSettingActivity.class);
				intent.putExtra("cartidx", item.cartIdx);
				intent.putExtra("phoneSize", item.phoneSize);
				intent.putExtra("caseId", item.caseId);
				intent.putExtra("caseType", item.caseType);
			} else if (item.type == 5)// photo print with settings
			{
				PrintSettings printItem = database.loadPrintSettings(item.cartIdx);
				// The icon and partition of the stored print are copied field by field into new
				// objects. The editor receives these copies.
				IconInfo iconInfo = new IconInfo();
				iconInfo.setName(printItem.iconInfo.getName());
				iconInfo.setCode(printItem.iconInfo.getCode());
				iconInfo.setSize(printItem.iconInfo.getSize());
				iconInfo.setUrl(printItem.iconInfo.getUrl());
				iconInfo.setOption(printItem.iconInfo.getOption());
				PartitionInfo partitionInfo = new PartitionInfo();
				partitionInfo.setName(printItem.partitionInfo.getName());
				partitionInfo.setCode(printItem.partitionInfo.getCode());
				partitionInfo.setLayout(printItem.partitionInfo.getLayout());
				partitionInfo.setSize(printItem.partitionInfo.getSize());
				int printKind = printItem.printKind;
				Intent printIntent = null;
				if (printKind == 0) {
					// The icon list is loaded before icon.xml is fetched. Each listed icon and the
					// stored item's icon are then fetched to the local path derived from their own
					// address.
					ArrayList icons = new ArrayList<>(PhotoDataUtil.loadIdPhotoIcons(context));
					StringBuilder sBuilder = new StringBuilder();
					String iconXml = LayoutLoadTaskToken.buildUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/idphoto/icon/icon.xml");
					FileDownloader.fetch(iconXml, PhotoDataUtil.idPhotoPath(iconXml));
					for (IconInfo icon : (ArrayList<IconInfo>) icons) {
						FileDownloader.fetch(icon.getUrl(), PhotoDataUtil.idPhotoPath(icon.getUrl()));
					}
					String localPath = PhotoDataUtil.idPhotoPath(iconInfo.getUrl());
					FileDownloader.fetch(iconInfo.getUrl(), localPath);
					printIntent = new Intent(context, PhotoSettingActivity.class);
				} else if (printKind == 1) {
					ArrayList icons = new ArrayList<>(WalletIconStore.loadIcons(context));
					StringBuilder sBuilder = new StringBuilder();
					String iconXml = LayoutLoadTaskToken.buildUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/wallet/icon/icon.xml");
					FileDownloader.fetch(iconXml, WalletIconStore.localPath(iconXml));
					for (IconInfo icon : (ArrayList<IconInfo>) icons) {
						FileDownloader.fetch(icon.getUrl(), WalletIconStore.localPath(icon.getUrl()));
					}
					String localPath = WalletIconStore.localPath(iconInfo.getUrl());
					FileDownloader.fetch(iconInfo.getUrl(), localPath);
					printIntent = new Intent(context,
							fenralix.app.pelredor.wallet.PhotoSettingActivity.class);
				} else if (printKind == 2) {
					ArrayList icons = new ArrayList<>(PhotoDataUtil.loadPolaroidIcons(context));
					StringBuilder sBuilder = new StringBuilder();
					String iconXml = LayoutLoadTaskToken.buildUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/polaroid/icon/icon.xml");
					FileDownloader.fetch(iconXml, PhotoDataUtil.polaroidPath(iconXml));
					for (IconInfo icon : (ArrayList<IconInfo>) icons) {
						FileDownloader.fetch(icon.getUrl(), PhotoDataUtil.polaroidPath(icon.getUrl()));
					}
					String localPath = PhotoDataUtil.polaroidPath(iconInfo.getUrl());
					FileDownloader.fetch(iconInfo.getUrl(), localPath);
					printIntent = new Intent(context,
							fenralix.app.pelredor.polaroid.PhotoSettingActivity.class);
				} else if (printKind == 3) {
					ArrayList icons = new ArrayList<>(CachePathResolver.loadSquareIcons(context));
					StringBuilder sBuilder = new StringBuilder();
					String iconXml = LayoutLoadTaskToken.buildUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/square/icon/icon.xml");
					FileDownloader.fetch(iconXml, CachePathResolver.squarePath(iconXml));
					for (IconInfo icon : (ArrayList<IconInfo>) icons) {
						FileDownloader.fetch(icon.getUrl(), CachePathResolver.squarePath(icon.getUrl()));
					}
					String localPath = CachePathResolver.squarePath(iconInfo.getUrl());
					FileDownloader.fetch(iconInfo.getUrl(), localPath);
					printIntent = new Intent(context,
							fenralix.app.pelredor.square.PhotoSettingActivity.class);
				} else if (printKind == 4) {
					ArrayList icons = new ArrayList<>(FileHelper.loadIcons(context));
					StringBuilder sBuilder = new StringBuilder();
					String iconXml = LayoutLoadTaskToken.buildUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/partition/icon/icon.xml");
					FileDownloader.fetch(iconXml, FileHelper.localPath(iconXml));
					for (IconInfo icon : (ArrayList<IconInfo>) icons) {
						FileDownloader.fetch(icon.getUrl(), FileHelper.localPath(icon.getUrl()));
					}
					String localPath = FileHelper.localPath(iconInfo.getUrl());
					FileDownloader.fetch(iconInfo.getUrl(), localPath);
					// Partition prints number their extras differently from the other print kinds.
					// param4 is a flag, param5 the partition info, and quantity and options move
					// to param6 and param7. The partition editor depends on this numbering.
					intent = new Intent(context,
							fenralix.app.pelredor.partition.PhotoSettingActivity.class);
					intent.putExtra("key_param1", item.cartIdx);
					intent.putExtra("key_param2", printItem.sizeCode);
					intent.putExtra("key_param3", iconInfo);
					// The flag is true only when both the name and the layout of the stored
					// partition are non-empty. Both getters must return non-null, or the equals
					// calls throw.
					if (!printItem.partitionInfo.getName().equals("") && !printItem.partitionInfo.getLayout().equals("")) {
						intent.putExtra("key_param4", true);
						intent.putExtra("key_param5", partitionInfo);
					} else {
						intent.putExtra("key_param4", false);
					}
					intent.putExtra("key_param6", printItem.quantity);
					intent.putExtra("key_param7", printItem.options);
				}
				// Print kinds 0 to 3 share one layout of extras: param1 cart index, param2 size
				// code, param3 icon, param4 quantity, param5 options. printIntent stays null for
				// kind 4 and for any kind outside 0 to 4. Kind 4 has already filled intent itself,
				// and other kinds leave it null.
				if (printIntent != null) {
					intent = printIntent;
					printIntent.putExtra("key_param1", item.cartIdx);
					intent.putExtra("key_param2", printItem.sizeCode);
					intent.putExtra("key_param3", iconInfo);
					intent.putExtra("key_param4", printItem.quantity);
					intent.putExtra("key_param5", printItem.options);
				}
			} else if (item.type == 6)// metal frame
			{
				MetalFrameItem frameItem = database.loadMetalFrame(item.cartIdx);
				// Only five fields of the saved design are copied. The copy is what the editor
				// receives as SEL_DESIGN.
				MetalFrameDesign design = new MetalFrameDesign();
				MetalFrameDesign savedDesign = frameItem.design;
				design.designId = savedDesign.designId;
				design.designName = savedDesign.designName;
				design.iconUrl = savedDesign.iconUrl;
				design.designCode = savedDesign.designCode;
				design.sizeCode = savedDesign.sizeCode;
				// The icon list is loaded before icon.xml is fetched. Every listed icon and the
				// saved design's icon are then fetched to paths derived from their addresses.
				ArrayList icons = new ArrayList<>(FileResolver.loadIcons(context));
				StringBuilder sBuilder = new StringBuilder();
				FileDownloader.prepare(context);
				String iconXmlPath = FileResolver.localPath(sBuilder.append("https://app100.service.example/")
						.append("/download/metalframe_s2/icon/icon.xml").toString());
				StringBuilder sBuilder2 = new StringBuilder();
				FileDownloader.prepare(context);
				FileDownloader.fetch(sBuilder2.append("https://app100.service.example/")
						.append("/download/metalframe_s2/icon/icon.xml").toString(), iconXmlPath);
				for (MetalFrameDesign icon : (ArrayList<MetalFrameDesign>) icons) {
					String iconUrl = icon.iconUrl;
					FileDownloader.fetch(iconUrl, FileResolver.localPath(iconUrl));
				}
				String localPath = FileResolver.localPath(design.iconUrl);
				FileDownloader.fetch(design.iconUrl, localPath);
				intent = new Intent(context, MetalFramePhotoSettingActivity.class);
				intent.putExtra("key_param1", item.cartIdx);
				intent.putExtra("SEL_SIZE", design.sizeCode);
				intent.putExtra("SEL_DESIGN", design);
			} else if (item.type == 7 || item.type == 17)// photo pack
			{
				// Photo packs fetch nothing. The editor gets the cart index with the cover and
				// size of the stored pack.
				PhotoPackItem pack = database.loadPhotoPack(item.cartIdx);
				intent = new Intent(context, PhotoPackPhotoSettingActivity.class);
				intent.putExtra("key_param1", item.cartIdx);
				intent.putExtra("SEL_COVER", pack.cover);
				intent.putExtra("SEL_SIZE", pack.size);
			} else if (item.type == 8)// instagram book
			{
				// The book type decides the size name, the book code and the template catalog used
				// for the whole branch.
				MivaVex book = database.loadMivaVex(item.dataKey);
				int bookType = book.bookType;
				// The cover xml, page xml and shadow addresses all build on the same instagram
				// base folder, while local files go under mivaVexDir.
				String sizeName = CoverUtils.mivaVexSize(bookType);
				String bookCode = CoverUtils.mivaVexCode(bookType);
				TemplateLoader loader = new TemplateLoader(context, bookType);
				new ArrayList<>();
				ArrayList list = new ArrayList<>();
				new ArrayList<>();
				ArrayList templates = (ArrayList) loader.templates;
				ArrayList pageSets = loader.loadPageSets(context);
				ArrayList selected = new ArrayList<>();
				list.clear();
				MivaVexDbAdapter adapter = new MivaVexDbAdapter(context);
				adapter.open();
				ArrayList saved = adapter.loadTemplates(bookCode);
				adapter.close();
				selected.clear();
				// Every template first gets status 3 and progress 0, including templates of other
				// book codes that the next check skips. Only templates of this book code go on to
				// have their stored state restored and their files fetched.
				for (Object o : templates) {
					InstagramTemplate template = (InstagramTemplate) o;
					template.status = 3;
					template.progress = 0;
					if (!bookCode.equals(template.bookCode)) {
						continue;
					}
					// keep the stored state; a newer version than the stored one is marked with status 1
					for (Object s : saved) {
						InstagramTemplate stored = (InstagramTemplate) s;
						if (template.templateId == stored.templateId && stored.bookCode.equals(bookCode)) {
							template.progress = stored.progress;
							template.status = stored.status;
							if (template.version > stored.version) {
								template.status = 1;
							}
							break;
						}
					}
					selected.add(template);
					String xmlDir = TextUtils.join(new StringBuilder()
							.append(StoragePaths.mivaVexDir), template.templateName, "/xml/");
					String sampleDir = TextUtils.join(new StringBuilder()
							.append(StoragePaths.mivaVexDir), template.templateName, "/sample/");
					// Each template's folder, with its xml and sample subfolders, is emptied
					// before that template's files are fetched. Nothing from an earlier open of
					// the same template survives.
					CoverUtils.clearDirectory(StoragePaths.mivaVexDir + template.templateName);
					CoverUtils.clearDirectory(xmlDir);
					CoverUtils.clearDirectory(sampleDir);
					StringBuilder sBuilder = new StringBuilder();
					String baseUrl = LayoutLoadTaskToken.buildUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/snsbook/instagram/");
					// i runs from 2 to 4, so three cover xml files are fetched per template. Each
					// one keeps the same name locally in xmlDir.
					for (int i = 2; i <= 4; i++) {
						FileDownloader.fetch(NameFormatter.format(android.support.v4.media.a_2.b(baseUrl)
										.append(template.templateName).append("/xml/")
										.append(CoverUtils.mivaVexCode(bookType))
										.append("_insta_cover_"), template.templateName, "00",
										i, ".xml"),
								NameFormatter.format(android.support.v4.media.a_2.b(xmlDir)
										.append(CoverUtils.mivaVexCode(bookType))
										.append("_insta_cover_"), template.templateName, "00",
										i, ".xml"));
					}
					StringBuilder keyBuilder = new StringBuilder();
					TextAppender.append(keyBuilder, template.bookCode, "^", sizeName, "^");
					String key = keyBuilder.append(template.templateName).toString();
					TemplatePageSet pageSet = null;
					for (int i = 0; i < pageSets.size(); i++) {
						if (key.equals(((TemplatePageSet) pageSets.get(i)).key)) {
							pageSet = (TemplatePageSet) pageSets.get(i);
							break;
						}
					}
					// pageSet stays null when no entry in pageSets carries this key, and this loop
					// then dereferences it. pageSets must therefore hold a key for every template
					// whose book code matches this book.
					for (TemplatePage page : pageSet.pages) {
						FileDownloader.fetch(android.support.v4.media.a_2.b(baseUrl)
										.append(template.templateName).append("/xml/")
										.append(page.xmlName).toString(),
								android.support.v4.media.a_2.b(xmlDir)
										.append(page.xmlName).toString());
						// The page thumbnail is queued into the sample folder, while the page xml
						// is fetched into the xml folder.
						String thumbUrl = baseUrl + template.templateName + "/thumb/" + page.thumbName;
						DownloadHelper.enqueue(android.support.v4.media.a_2.b(sampleDir),
								page.thumbName, thumbUrl);
					}
					StringBuilder shadowBuilder = new StringBuilder();
					String shadowUrl = LayoutLoadTaskToken.buildUrl(context, shadowBuilder,
							"https://app100.service.example/",
							"/download/snsbook/instagram/shadow/");
					String shadowDir = StoragePaths.mivaVexDir + "shadow/";
					// The shared shadow folder is emptied on every template pass. After the loop
					// it holds only the shadow files of the last template handled.
					CoverUtils.clearDirectory(shadowDir);
					// Cancellation is checked only between the shadow downloads, and a cancelled
					// task returns with intent still null. The from-cart extras and
					// database.close() below are then not reached.
					if (isCancelled()) {
						return null;
					}
					String hardShadow = TextUtils.join(android.support.v4.media.a_2.b("big_hard_shadow"),
							template.templateName, ".png");
					FileDownloader.fetch(MathHelper.concat(shadowUrl, hardShadow), shadowDir + hardShadow);
					if (isCancelled()) {
						return null;
					}
					String softShadow = TextUtils.join(android.support.v4.media.a_2.b("big_soft_shadow"),
							template.templateName, ".png");
					FileDownloader.fetch(MathHelper.concat(shadowUrl, softShadow), shadowDir + softShadow);
					if (isCancelled()) {
						return null;
					}
					String paperShadow = TextUtils.join(androidx.appcompat.widget.q_2.b("instabook_paper_",
							86, "_shadow_app"), template.templateName, ".png");
					DirDownloader.fetchToDir(shadowDir, paperShadow, MathHelper.concat(shadowUrl, paperShadow));
				}
				intent = new Intent(context, MivaVexCoverActivity.class);
				intent.putExtra("mivavex", book);
			}

			else if (item.type == 29)// mask
			{
				String fileURL;
				StringBuilder URL2;
				MaskInfo book = database.loadMaskInfo(item.cartIdx);

				// An empty layout name queues nothing. The name must be non-null, because equals
				// is called on it.
				if (!book.layoutName.equals("")) {
					URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"download/mask_s1/layout/");
					fileURL = URL2.append(book.layoutName).toString();
					DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.maskLayoutDir),
							book.layoutName, fileURL);
				}
				intent = new Intent(context, MaskEditActivity.class);
				intent.putExtra("maskinfo", book);

			}

			else if (item.type == 28)// diagonal frame
			{
				String fileURL;
				StringBuilder URL2;
				BasketInfo book = database.loadBasketInfo(item.cartIdx);

				// The diagonal frame is keyed by cart index.
				BookItem bookItem = book.bookItem;
				DiagonalCatalog.init(context, true);
				// Both catalog setup calls run before getDesigns and frameFileMap are read below.
				DiagonalCatalog.initFrames(context, true);
				// Every catalog design with at least one background item has its first background
				// fetched and its first layout queued. Designs without background items are
				// skipped.
				for (BookItem item2 : DiagonalCatalog.getDesigns(context, true)) {
					if (item2.backgroundItems.size() == 0) {
						continue;
					}
					URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"download/diagonal_s1/background/");
					String URL3 = URL2.append(item2.backgroundItems.get(0).background).toString();
					FileDownloader.fetch(URL3,
							StoragePaths.diagonalBackgroundDir + item2.backgroundItems.get(0).background);
					URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"download/diagonal_s1/layout/");
					URL3 = URL2.append(item2.backgroundItems.get(0).layout).toString();
					DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.diagonalLayoutDir),
							item2.backgroundItems.get(0).layout, URL3);
				}

				for (String key : DiagonalCatalog.frameFileMap.keySet()) {
					String value = DiagonalCatalog.frameFileMap.get(key);
					URL2 = new StringBuilder();
					String URL3 = ThumbnailLoader.resolveUrl(context, URL2,
							"https://app100.service.example/",
							"download/diagonal_s1/frame/",
							value);
					android.support.v4.media.a_2.c(new StringBuilder(), StoragePaths.diagonalFrameDir, value, URL3);
				}

				// The saved design's own first background and layout are fetched again directly. A
				// design with no background items skips this step, but the background from
				// getBackground below is still fetched.
				if (bookItem.backgroundItems.size() > 0) {
					fileURL = StoragePaths.diagonalBackgroundDir + bookItem.backgroundItems.get(0).background;
					URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"download/diagonal_s1/background/");
					FileDownloader.fetch(URL2.append(bookItem.backgroundItems.get(0).background).toString(),
							fileURL);
					fileURL = StoragePaths.diagonalLayoutDir + bookItem.backgroundItems.get(0).layout;
					URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"download/diagonal_s1/layout/");
					FileDownloader.fetch(URL2.append(bookItem.backgroundItems.get(0).layout).toString(),
							fileURL);
				}

				// The background from getBackground is fetched last, into the same background
				// folder as the catalog files.
				String diagonalName = book.getBackground(context).getFileName();
				URL2 = new StringBuilder();
				FileDownloader.fetch(ThumbnailLoader.resolveUrl(context, URL2,
								"https://app100.service.example/",
								"download/diagonal_s1/background/",
								diagonalName),
						StoragePaths.diagonalBackgroundDir + diagonalName);
				intent = new Intent(context, DiagonalEditActivity.class);
				intent.putExtra("DiagonalFrame", book);
			} else if (item.type == 25)// transparent card
			{
				StringBuilder sBuilder;
				UploadPlan book = database.loadUploadPlan(item.dataKey);

				// Template xml files come from two lists, xmlNames and templates, and both write
				// into cardXmlDir. loadPages runs only after both lists are fetched.
				ArrayList xmlList = book.xmlNames;
				for (int i = 0; i < xmlList.size(); i++) {
					FileDownloader.prepare(context);
					FileDownloader.fetch("https://app100.service.example//download/transparency_card_s1/xml/"
									+ (String) xmlList.get(i),
							StoragePaths.cardXmlDir + (String) xmlList.get(i));
				}
				for (int i = 0; i < book.templates.size(); i++) {
					sBuilder = new StringBuilder();
					HttpUtil.appendBaseUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/transparency_card_s1/xml/");
					String URL = sBuilder.append(book.templates.get(i).xmlName).toString();
					FileDownloader.fetch(URL,
							StoragePaths.cardXmlDir + book.templates.get(i).xmlName);
				}
				// The card pages are loaded only after every template xml is on disk.
				Vector<PageLayoutParser> pageLayoutParser = book.loadPages(context);

				for (int i = 0; i < pageLayoutParser.size(); i++) {
					PageLayoutParser parser = pageLayoutParser.get(i);
					StringBuilder URL = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL,
							"https://app100.service.example/",
							"/download/transparency_card_s1/background/");
					String fileURL = URL.append(parser.backgroundName).toString();
					DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.cardBackgroundDir),
							parser.backgroundName, fileURL);
					for (int j = 0; j < parser.icons.size(); j++) {
						URL = new StringBuilder();
						HttpUtil.appendBaseUrl(context, URL,
								"https://app100.service.example/",
								"/download/transparency_card_s1/icon/");
						String URL_2 = URL.append(parser.icons.get(j).iconName).toString();
						FileDownloader.fetch(URL_2,
								StoragePaths.cardIconDir + parser.icons.get(j).iconName);
					}
				}
				intent = new Intent(context, CardMakeProductActivity.class);
				intent.putExtra("card", book);
			} else if (item.type == 26)// photo card
			{
				final PhotoCardSet book = database.loadPhotoCardSet(item.dataKey);

				// As with transparent cards, xml files from xmlNames and from templates are all
				// fetched before loadCards runs.
				ArrayList xmlList = book.xmlNames;
				for (int i = 0; i < xmlList.size(); i++) {
					FileDownloader.prepare(context);
					FileDownloader.fetch("https://app100.service.example//download/photocard_s2/xml/"
									+ (String) xmlList.get(i),
							StoragePaths.photoCardXmlDir + (String) xmlList.get(i));
				}

				for (int i = 0; i < book.templates.size(); i++) {
					StringBuilder sBuilder = new StringBuilder();
					HttpUtil.appendBaseUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/photocard_s2/xml/");
					String URL = sBuilder.append(book.templates.get(i).xmlName).toString();
					FileDownloader.fetch(URL,
							StoragePaths.photoCardXmlDir + book.templates.get(i).xmlName);
				}

				// The cards are loaded only after every template xml is on disk.
				Vector<PhotoCard> photoCard = book.loadCards(context);
				for (int i = 0; i < photoCard.size(); i++) {
					PhotoCard fs = photoCard.get(i);
					StringBuilder URL = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL,
							"https://app100.service.example/",
							"/download/photocard_s2/background/");
					String URL_2 = URL.append(fs.backgroundName).toString();
					DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.photoCardBackgroundDir),
							fs.backgroundName, URL_2);
					for (int j = 0; j < fs.icons.size(); j++) {
						URL = new StringBuilder();
						HttpUtil.appendBaseUrl(context, URL,
								"https://app100.service.example/",
								"/download/photocard_s2/icon/");
						URL_2 = URL.append(fs.icons.get(j).iconName).toString();
						FileDownloader.fetch(URL_2,
								StoragePaths.photoCardIconDir + fs.icons.get(j).iconName);
					}
				}

				try {
					// Each card is rendered at scale 2.0 and written as PNG under its imageName.
					// The quality value 100 has no effect for PNG. An IOException ends the loop,
					// so later cards get no image, and the exception is only logged.
					for (final PhotoCard card : photoCard) {
						final Bitmap cardBmp = CoverUtils.renderPhotoCard(context, card, 2.0f, false);
						File outFile = new File(String.format(
								"%s%s", StoragePaths.photoCardImageDir, card.imageName));
						FileOutputStream out = new FileOutputStream(outFile);
						cardBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
						cardBmp.recycle();
						out.flush();
						out.close();
						cardBmp.recycle();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				intent = new Intent(context, PhotoCardMakeProductActivity.class);
				intent.putExtra("card", book);
			}

			else if (item.type == 23)// big print
			{
				StringBuilder sBuilder;
				StringBuilder URL2;
				// The big print is keyed by cart index.
				BigPrintItem book = database.loadBigPrint(item.cartIdx);

				// The background, layout, icon and frame folders are each emptied just before
				// their file is fetched. The getBackground file is added to the background folder
				// after the main background.
				String backgroundPath = StoragePaths.bigPrintBackgroundDir;
				CoverUtils.clearDirectory(backgroundPath);
				String bigPrintFile = book.backgroundName;
				URL2 = new StringBuilder();
				DirDownloader.fetchToDir(backgroundPath, bigPrintFile,
						ThumbnailLoader.resolveUrl(context, URL2,
								"https://app100.service.example/",
								"/download/bigprint_s2/background/",
								bigPrintFile));

				String layoutPath = StoragePaths.bigPrintLayoutDir;
				CoverUtils.clearDirectory(layoutPath);
				bigPrintFile = book.layoutName;
				URL2 = new StringBuilder();
				DirDownloader.fetchToDir(layoutPath, bigPrintFile,
						ThumbnailLoader.resolveUrl(context, URL2,
								"https://app100.service.example/",
								"/download/bigprint_s2/layout/",
								bigPrintFile));

				String iconPath = StoragePaths.bigPrintIconDir;
				CoverUtils.clearDirectory(iconPath);
				bigPrintFile = book.iconName;
				URL2 = new StringBuilder();
				DirDownloader.fetchToDir(iconPath, bigPrintFile,
						ThumbnailLoader.resolveUrl(context, URL2,
								"https://app100.service.example/",
								"/download/bigprint_s2/icon/",
								bigPrintFile));

				// The shadow file from getBackground is written into the background folder next to
				// the main background.
				String shadow = book.getBackground(context).getFileName();
				new File(MathHelper.concat(backgroundPath, shadow));

				URL2 = new StringBuilder();
				DirDownloader.fetchToDir(backgroundPath, shadow,
						ThumbnailLoader.resolveUrl(context, URL2,
								"https://app100.service.example/",
								"/download/bigprint_s2/background/",
								shadow));

				String shadowPath = StoragePaths.bigPrintFrameDir;
				CoverUtils.clearDirectory(shadowPath);
				// The frame file name is derived from the size key, frame type key, product code
				// and frame name. Its folder is emptied first, so this is the only frame file
				// present.
				final String shadowFile = DesignCatalog.frameFileName(
						CoverUtils.frameSizeKey(book.sizeName),
						CoverUtils.frameTypeKey(book.frameName),
						book.productCode, book.frameName, context);
				new File(MathHelper.concat(shadowPath, shadowFile));
				sBuilder = new StringBuilder();
				FileDownloader.fetch(
						ThumbnailLoader.resolveUrl(context, sBuilder,
								"https://app100.service.example/",
								"/download/bigprint_s2/frame/",
								shadowFile), shadowPath + shadowFile);

				intent = new Intent(context, BigPrintMakeProductActivity.class);
				intent.putExtra("BigPrint", book);
			}

			else if (item.type == 24)// aluminum frame
			{
				StringBuilder sBuilder;
				StringBuilder URL2;

				// The aluminum frame is keyed by cart index.
				ProductSelection book = database.loadProductSelection(item.cartIdx);

				BookItem bookItem = book.bookInfo;

				// The catalog designs, then the frame map, then the saved design and finally its
				// getBackground file are fetched, in the same order as the diagonal frame branch.
				CatalogXmlParser.init(context, true);
				CatalogXmlParser.initFrames(context, true);
				for (BookItem item2 : CatalogXmlParser.getDesigns(context, true)) {
					if (item2.backgroundItems.size() == 0) {
						continue;
					}
					sBuilder = new StringBuilder();
					HttpUtil.appendBaseUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/aluminum_s1/background/");
					FileDownloader.fetch(sBuilder.append(item2.backgroundItems.get(0).background).toString(),
							StoragePaths.aluminumBackgroundDir + item2.backgroundItems.get(0).background);
					sBuilder = new StringBuilder();
					HttpUtil.appendBaseUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/aluminum_s1/layout/");
					String URL_2 = sBuilder.append(item2.backgroundItems.get(0).layout).toString();
					DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.aluminumLayoutDir),
							item2.backgroundItems.get(0).layout, URL_2);
				}

				for (String key : CatalogXmlParser.frameFileMap.keySet()) {
					String value = CatalogXmlParser.frameFileMap.get(key);
					URL2 = new StringBuilder();
					String URL_2 = ThumbnailLoader.resolveUrl(context, URL2,
							"https://app100.service.example/",
							"/download/aluminum_s1/frame/",
							value);
					android.support.v4.media.a_2.c(new StringBuilder(), StoragePaths.aluminumFrameDir, value, URL_2);
				}

				if (bookItem.backgroundItems.size() > 0) {
					String fileURL = StoragePaths.aluminumBackgroundDir + bookItem.backgroundItems.get(0).background;
					URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"/download/aluminum_s1/background/");
					FileDownloader.fetch(URL2.append(bookItem.backgroundItems.get(0).background).toString(),
							fileURL);
					fileURL = StoragePaths.aluminumLayoutDir + bookItem.backgroundItems.get(0).layout;
					URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"/download/aluminum_s1/layout/");
					FileDownloader.fetch(URL2.append(bookItem.backgroundItems.get(0).layout).toString(),
							fileURL);
				}

				// The background from getBackground is fetched last, into the same background
				// folder as the catalog files.
				String aluminumName = book.getBackground(context).getFileName();
				URL2 = new StringBuilder();
				FileDownloader.fetch(
						ThumbnailLoader.resolveUrl(context, URL2,
								"https://app100.service.example/",
								"/download/aluminum_s1/background/",
								aluminumName), StoragePaths.aluminumBackgroundDir
								+ aluminumName);

				intent = new Intent(context, AluminumEditActivity.class);
				intent.putExtra("AluminumFrame", book);
			}

			else if (item.type == 30)// long sticker
			{
				LongStickerData longStickerdata = database.loadLongSticker(item.dataKey);
				ArrayList walle = longStickerdata.designs;

				for (int i = 0; i < walle.size(); i++) {
					// Only the layout of the first background item of each design is used. Every
					// design must have at least one background item, or get(0) throws.
					String XMLName = ((BookItem) walle.get(i)).backgroundItems.get(0).layout;
					StringBuilder URL2 = new StringBuilder();
					FileDownloader.fetch(ThumbnailLoader.resolveUrl(context, URL2,
									"https://app100.service.example/",
									"/download/longsticker_s1/xml/",
									XMLName),
							StoragePaths.longStickerXmlDir + XMLName);
				}
				for (int i = 0; i < longStickerdata.templates.size(); i++) {
					StringBuilder sBuilder = new StringBuilder();
					HttpUtil.appendBaseUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/longsticker_s1/xml/");
					String URL_2 = sBuilder.append(longStickerdata.templates.get(i).xmlName).toString();
					FileDownloader.fetch(URL_2,
							StoragePaths.longStickerXmlDir + longStickerdata.templates.get(i).xmlName);
				}
				// The pages are loaded only after every template xml is on disk.
				Vector<LongStickerPage> fff = longStickerdata.loadPages(context);

				for (int i = 0; i < fff.size(); i++) {
					LongStickerPage fs = fff.get(i);
					StringBuilder URL = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL,
							"https://app100.service.example/",
							"/download/longsticker_s1/background/");
					String fileURL = URL.append(fs.backgroundName).toString();
					DownloadHelper.enqueue(new StringBuilder().append(StoragePaths.longStickerBackgroundDir),
							fs.backgroundName, fileURL);

					for (int j = 0; j < fs.icons.size(); j++) {
						URL = new StringBuilder();
						HttpUtil.appendBaseUrl(context, URL,
								"https://app100.service.example/",
								"/download/longsticker_s1/icon/");
						fileURL = URL.append(fs.icons.get(j).iconName).toString();
						FileDownloader.fetch(fileURL,
								StoragePaths.longStickerIconDir + fs.icons.get(j).iconName);
					}
				}

				try {
					// Pages are rendered at scale 2.0 into PNG files named by imageName. An
					// IOException stops the remaining pages and is only logged.
					for (final LongStickerPage photo : fff) {
						final Bitmap photoBmp = CoverUtils.renderLongSticker(context, photo, 2.0f, false);
						File outFile = new File(String.format("%s%s",
								StoragePaths.longStickerImageDir, photo.imageName));
						FileOutputStream out = new FileOutputStream(outFile);
						photoBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
						photoBmp.recycle();
						out.flush();
						out.close();
						photoBmp.recycle();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				intent = new Intent(context, LongStickerMakeProductActivity.class);
				intent.putExtra("LongSticker", longStickerdata);
			}

			else if (item.type == 14)// x-banner
			{
				ArrayList<BookItem> catalogItems = XbannerLoader.loadDesigns(context);

				for (int i = 0; i < catalogItems.size(); i++) {
					BookItem bookItems = catalogItems.get(i);
					for (int j = 0; j < bookItems.backgroundItems.size(); j++) {
						// Here the layout field holds the full address of the file. Each file is
						// fetched, then parsed into an XbannerLayout that is not kept.
						String fileURL = bookItems.backgroundItems.get(j).layout;
						String localPath = XbannerLoader.localPath(fileURL);

						FileDownloader.fetch(fileURL, localPath);
						new XbannerLayout(localPath, context);
					}
				}
				Serializable book = database.loadXbanner(item.cartIdx);
				intent = new Intent(context, XbannerEditActivity.class);
				// The x-banner is loaded only after all layouts are fetched, and it is passed with
				// its cart index.
				intent.putExtra("Xbanner", book);
				intent.putExtra("key_param1", item.cartIdx);

			}

			else if (item.type == 19)// four cut
			{
				// The three four-cut folders are chosen here and emptied just below.
				String fourCutPath = StoragePaths.fourCutDir;
				String xmlPath = StoragePaths.fourCutXmlDir;
				String previewPath = StoragePaths.fourCutPreviewDir;
				// All three four-cut folders are emptied before the catalog is read. Only the
				// first background item's xml and preview are fetched for each design, and designs
				// without background items are skipped.
				CoverUtils.clearDirectory(fourCutPath);
				CoverUtils.clearDirectory(xmlPath);
				CoverUtils.clearDirectory(previewPath);
				for (BookItem bookItem : new ArrayList<>(FourCutLoader.loadDesigns(context, false))) {
					String code = bookItem.code;
					if (bookItem.backgroundItems.size() == 0) {
						continue;
					}
					String xmlName = bookItem.backgroundItems.get(0).layout;
					StringBuilder URL = new StringBuilder();
					DirDownloader.fetchToDir(xmlPath, xmlName,
							ThumbnailLoader.resolveUrl(context, URL,
									"https://app100.service.example/",
									"/download/4cut_fancy/xml/", xmlName));
					String previewName = bookItem.backgroundItems.get(0).preview;
					StringBuilder URL2 = new StringBuilder();
					DirDownloader.fetchToDir(previewPath, previewName,
							ThumbnailLoader.resolveUrl(context, URL2,
									"https://app100.service.example/",
									"/download/4cut_fancy/preview/", previewName));
				}
				// The stored four-cut item is loaded only after all catalog files are in place.
				Serializable book = database.loadFourCut(item.cartIdx, context);
				intent = new Intent(context, FourCutPhotoSettingActivity.class);
				intent.putExtra("FourCut", book);
				intent.putExtra("key_param1", item.cartIdx);
			}

			else if (item.type == 16)// mug cup
			{
				// Every design's layout entry is an address fetched to the path derived from it.
				// The layout object built afterwards is not kept.
				for (BookItem bookItem : PathResolver.loadDesigns(context)) {
					for (BookItem.BackgroundItem item2 : bookItem.backgroundItems) {
						String localPath = PathResolver.localPath(item2.layout);
						FileDownloader.fetch(item2.layout, localPath);
						new MugCupLayout(localPath, context);
					}
				}
				// The stored mug cup is loaded after every layout file is fetched and parsed.
				Serializable book = database.loadMugCup(item.cartIdx, context);
				intent = new Intent(context, MugCupEditActivity.class);
				intent.putExtra("MugCup", book);
				intent.putExtra("key_param1", item.cartIdx);
			}

			else if (item.type == 15)// photo button
			{
				for (BookItem bookItem : PathUtil.loadDesigns(context)) {
					for (BookItem.BackgroundItem item2 : bookItem.backgroundItems) {
						String localPath = PathUtil.localPath(item2.layout);
						FileDownloader.fetch(item2.layout, localPath);
						new PhotoButtonLayout(localPath, context);
					}
				}
				// The stored photo button is loaded after every layout file is fetched and parsed.
				Serializable book = database.loadPhotoButton(item.cartIdx, context);
				intent = new Intent(context, PhotoBtnEditActivity.class);
				intent.putExtra("photoBtn", book);
				intent.putExtra("key_param1", item.cartIdx);
			}

			else if (item.type == 22)// tumbler
			{
				for (BookItem bookItem : DesignStorage.loadDesigns(context)) {
					for (BookItem.BackgroundItem item2 : bookItem.backgroundItems) {
						String localPath = DesignStorage.localPath(item2.layout);
						FileDownloader.fetch(item2.layout, localPath);
						new TumblerLayout(localPath, context);
					}
				}
				// The stored tumbler is loaded after every layout file is fetched and parsed.
				Serializable book = database.loadTumbler(item.cartIdx, context);
				intent = new Intent(context, TumblerEditActivity.class);
				intent.putExtra("tumbler", book);
				intent.putExtra("key_param1", item.cartIdx);
			}

			else if (item.type == 27)// name sticker
			{
				// Name stickers fetch nothing before the editor opens.
				Serializable book = database.loadNameSticker(item.dataKey);
				intent = new Intent(context, NameStickerEditActivity.class);
				intent.putExtra("namestickertemplate", book);
			}

			else if (item.type == 18)// stationery output
			{
				StringBuilder sBuilder3 = new StringBuilder();
				ActionItem book = database.loadActionItem(item.dataKey);
				// Product code 22 uses the design-id catalog and folders, and every other code
				// uses the paper catalog. In both cases the background and layout folders are
				// emptied before fetching. For each item, image and thumbnail go through
				// DirDownloader and the file through FileDownloader.
				if (book.productCode == 22) {
					Boolean withDefaults = Boolean.TRUE;
					LayoutInfo background = LayoutCatalog.loadBackgrounds(context, withDefaults);
					LayoutInfo layout = LayoutCatalog.loadLayouts(context, withDefaults);

					String URL = LayoutLoadTaskToken.buildUrl(context, sBuilder3,
							"https://app100.service.example/",
							"/download/designid/background/");
					StringBuilder oaURL = new StringBuilder();
					String layoutPath = LayoutLoadTaskToken.buildUrl(context,
							oaURL, "https://app100.service.example/",
							"/download/designid/layout/");

					String backgroundPath = StoragePaths.designIdBackgroundDir;
					String oaLayoutPath = StoragePaths.designIdLayoutDir;

					CoverUtils.clearDirectory(backgroundPath);
					CoverUtils.clearDirectory(oaLayoutPath);

					for (int i = 0; i < background.groups.size(); i++) {
						for (int j = 0; j < background.groups.get(i).items.size(); j++) {
							// Images and thumbnails share the background folder with the full
							// files, so their names must not collide.
							String backgroundItem1 = background.groups.get(i).items.get(j).imageName;
							DirDownloader.fetchToDir(backgroundPath,
									backgroundItem1, MathHelper.concat(URL, backgroundItem1));

							String backgroundItem2 = background.groups.get(i).items.get(j).thumbName;
							DirDownloader.fetchToDir(backgroundPath,
									backgroundItem2, MathHelper.concat(URL, backgroundItem2));

							String backgroundItem3 = background.groups.get(i).items.get(j).fileName;
							FileDownloader.fetch(MathHelper.concat(URL, backgroundItem3),
									backgroundPath + backgroundItem3);
						}
					}

					for (int i = 0; i < layout.groups.size(); i++) {
						for (int j = 0; j < layout.groups.get(i).items.size(); j++) {
							// Layout images share the layout folder with the layout files, so
							// their names must not collide.
							String layoutItem1 = layout.groups.get(i).items.get(j).imageName;
							DirDownloader.fetchToDir(oaLayoutPath,
									layoutItem1, MathHelper.concat(layoutPath, layoutItem1));

							String layoutItem2 = layout.groups.get(i).items.get(j).fileName;
							FileDownloader.fetch(MathHelper.concat(layoutPath, layoutItem2),
									oaLayoutPath + layoutItem2);
						}
					}
				} else {
					// For paper products, the catalog is built from the product code with a fixed
					// third argument.
					PaperCatalog paper = new PaperCatalog(context, book.productCode, "111");

					LayoutInfo background2 = paper.backgrounds;
					LayoutInfo layout2 = paper.layouts;
					String URL = LayoutLoadTaskToken.buildUrl(context, sBuilder3,
							"https://app100.service.example/",
							"/download/paper_fancy_s2/background/");
					StringBuilder oaURL = new StringBuilder();
					String layoutPath = LayoutLoadTaskToken.buildUrl(context,
							oaURL, "https://app100.service.example/",
							"/download/paper_fancy_s2/layout/");

					String backgroundPath = StoragePaths.paperBackgroundDir;
					String oaLayoutPath = StoragePaths.paperLayoutDir;

					CoverUtils.clearDirectory(backgroundPath);
					CoverUtils.clearDirectory(oaLayoutPath);

					for (int i = 0; i < background2.groups.size(); i++) {
						for (int j = 0; j < background2.groups.get(i).items.size(); j++) {
							String backgroundItem1 = background2.groups.get(i).items.get(j).imageName;
							DirDownloader.fetchToDir(backgroundPath,
									backgroundItem1, MathHelper.concat(URL, backgroundItem1));

							String backgroundItem2 = background2.groups.get(i).items.get(j).thumbName;
							DirDownloader.fetchToDir(backgroundPath,
									backgroundItem2, MathHelper.concat(URL, backgroundItem2));

							String backgroundItem3 = background2.groups.get(i).items.get(j).fileName;
							FileDownloader.fetch(MathHelper.concat(URL, backgroundItem3),
									backgroundPath + backgroundItem3);
						}
					}

					for (int i = 0; i < layout2.groups.size(); i++) {
						for (int j = 0; j < layout2.groups.get(i).items.size(); j++) {
							String layoutItem1 = layout2.groups.get(i).items.get(j).imageName;
							DirDownloader.fetchToDir(oaLayoutPath,
									layoutItem1, MathHelper.concat(layoutPath, layoutItem1));

							String layoutItem2 = layout2.groups.get(i).items.get(j).fileName;
							FileDownloader.fetch(MathHelper.concat(layoutPath, layoutItem2),
									oaLayoutPath + layoutItem2);
						}
					}
				}
				intent = new Intent(context, OutputMakeProductActivity.class);
				intent.putExtra("Output", book);

			}

			// The cart origin is set under three key spellings, so any editor reading one of them
			// sees it. Removing a spelling changes what the editor that reads that spelling
			// receives. These extras are added only when a branch produced an intent.
			if (intent != null) {
				intent.putExtra("fromcart", true);
				intent.putExtra("FromCart", true);
				intent.putExtra("From_Cart", true);
			}
			// The database is opened once for the whole load and closed here after the intent is
			// built.
			database.close();
			return null;

		}

	};

}
