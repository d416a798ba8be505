package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import app.book.model.PrintOptions;
import model.PreferenceStore;
import belrarel.PageDocument;
import app.belrarel.TransferRequest;
import app.cydavan.CaseDataLoader;
import app.cydavan.CydaVanUpdater;
import app.cydavan.ServerFontCatalog;
import app.elbetia.download.FileHelper;
import app.norvevex.StorageHelper;
import storage.CoverUtils;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import export.PageExporter;
import util.CachePathResolver;
import util.PhotoDataUtil;
import http.MultipartRequest;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import photo.db.CardDatabase;
import transfer.CancelHandle;
import transfer.HttpRequest2;

/**
 * 사진 업로드 다이얼로그
 */
public class UploadDialog extends Dialog {

    public Context context;
    public PreferenceStore settings;

    public boolean finished = false;
    public boolean failed = false;

    public String statusText = "";
    public int count = 0;
    public int selectedIndex = -1;
    public float maxProgress;

    public UploadTask uploadTask;
    public LoadingDialog callback;

    public String basketNo = "";
    public String basketNo2 = "";
    public String response = "";



    /**
     * 업로드 작업
     */
    public class UploadTask extends AsyncTask {

        public String currentFile = "";

        public PageDocument callback;

        public boolean hasError = false;


        @Override
        public void onPreExecute() {
            // Resets the shared dialog state so a reused dialog does not start with the previous
            // run's result.
            failed = false;
            finished = false;
            maxProgress = 0.0f;
        }


        public class UploadRequestBody extends MultipartRequest {


            public Timer timeoutTimer;
            public HttpRequest2 transferState;
            public TransferRequest request;

            public UploadRequestBody(int boundaryLength, HttpRequest2 transferState, boolean isLibrary, TransferRequest request) {
                super(boundaryLength);
                this.request = request;
                this.transferState = transferState;
                this.timeoutTimer = new Timer();
            }


            /**
             * 요청 본문을 진행률 스트림을 통해 기록한다
             */
            @Override
            public void writeBody(java.io.OutputStream outputStream) throws IOException {
                ProgressOutputStream stream = new ProgressOutputStream(outputStream, new UploadProgressListener(this));
                getEntity().body.writeTo(stream, true);

            }


            /**
             *  이 부분에서 타임아웃을 찾도록해본다
             */
            public class ProgressOutputStream extends java.io.FilterOutputStream {

                public PageDocument listener;
                public long bytesSent;
                public long bytesWritten = 0;
                public long lastBytesWritten = -1;

                public TimerTask timeoutTask;


                public ProgressOutputStream(java.io.OutputStream outputStream, PageDocument listener) {
                    super(outputStream);
                    this.listener = listener;
                    bytesSent = 0;
                }

                @Override
                public void write(byte[] buffer, int offset, int length) throws IOException {


                    // The count before this chunk is kept so the figure from the previous write
                    // stays available alongside the running total.
                    lastBytesWritten = bytesWritten;
                    // Each write re-arms the watchdog: the previous task is cancelled and a new
                    // one is due 10000 ms later, so only the deadline from the most recent write
                    // stays pending.
                    if (timeoutTask != null) {
                        timeoutTask.cancel();
                    }
                    timeoutTask = new TimeoutTask(this);
                    timeoutTimer.schedule(timeoutTask, 10000);



                    // Checked before the bytes go out, so once the flag is set no further chunk
                    // reaches the underlying stream.
                    if(hasError) {
                        // SocketTimeoutException is an IOException, so it leaves through
                        // writeBody's declared throws.
                        throw new SocketTimeoutException("업로드가 중지 되었습니다. 계속 업로드 할까요?");

                    }

                    super.write(buffer, offset, length);
                    // Both counters grow by the same length; bytesSent starts at 0 in the
                    // constructor and bytesWritten at its declaration.
                    bytesSent += length;
                    bytesWritten += length;

                    // Cancellation is only noticed after a chunk has been written, so one chunk
                    // may still be sent after cancel is requested.
                    if (UploadTask.this.isCancelled()) {
                        // 진행 중인 전송을 한 번만 취소한다
                        CancelHandle handle = transferState;
                        // The flag is read without the lock and written under it; clearing call
                        // lets a later pass skip the cancel.
                        if (!handle.cancelled) {
                            handle.lock.lock();
                            try {
                                handle.cancelled = true;
                                if (handle.call != null) {
                                    handle.call.cancel();
                                    handle.call = null;
                                }
                            } finally {
                                handle.lock.unlock();
                            }
                        }
                    }
                }


            }


        }


        /**
         * The unchecked cast lets a checked Throwable escape without a throws clause; the
         * RuntimeException return type allows writing "throw sneakyThrow(t)".
         */
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
            throw (T) t;
        }


    }



    /**
     * 편집에 필요한 리소스 파일을 내려받은 뒤 다음 화면을 연다
     */
    public class AssetSyncTask extends AsyncTask {


        public Intent curintent = null;
        public String cartKey;

        public AssetSyncTask(String basketNO, String cartkey) {
            this.cartKey = cartkey;
        }


        /**
         * Opening a stream is only a presence probe: each file is downloaded only when missing,
         * and existing copies are never refreshed here.
         */
        public final void checkAndFetchFiles() {
            try {
                new FileInputStream(CydaVanUpdater.getCaseListPath(context));
            } catch(FileNotFoundException e) {
                FileDownloader.prepare(context);
                FileDownloader.download("https://files.pelredor.example//download/mobilecover/mobilecover1.1.xml", CydaVanUpdater.getCaseListPath(context));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            try {
                new FileInputStream(CydaVanUpdater.getImageListPath(context));
            } catch(FileNotFoundException e) {
                FileDownloader.prepare(context);
                FileDownloader.download("https://files.pelredor.example//download/mobilecover/mobilecover_img.xml", CydaVanUpdater.getImageListPath(context));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            try {
                new FileInputStream(CaseDataLoader.getCaseListPath(context));
            } catch(FileNotFoundException e) {
                FileDownloader.prepare(context);
                FileDownloader.download("https://files.pelredor.example//download/mobilecover_s2/mobilecover.asp", CaseDataLoader.getCaseListPath(context));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            try {
                new FileInputStream(CaseDataLoader.getImageListPath(context));
            } catch(FileNotFoundException e) {
                FileDownloader.prepare(context);
                FileDownloader.download("https://files.pelredor.example//download/mobilecover_s2/mobilecover_img.asp", CaseDataLoader.getImageListPath(context));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            /*증명사진*/
            FileDownloader.prepare(context);
            try {
                new FileInputStream(CachePathResolver.getIdPhotoPath("https://files.pelredor.example//download/idphoto/idphoto.asp"));
            } catch(FileNotFoundException e) {
                FileDownloader.download("https://files.pelredor.example//download/idphoto/idphoto.asp",CachePathResolver.getIdPhotoPath("https://files.pelredor.example//download/idphoto/idphoto.asp"));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            /*월렛*/
            FileDownloader.prepare(context);
            try {
                new FileInputStream(PageExporter.getWalletPath("https://files.pelredor.example//download/wallet/wallet.xml"));
            } catch(FileNotFoundException e) {
                FileDownloader.download("https://files.pelredor.example//download/wallet/wallet.xml",PageExporter.getWalletPath("https://files.pelredor.example//download/wallet/wallet.xml"));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            /*폴라로이드*/
            FileDownloader.prepare(context);
            try {
                new FileInputStream(CachePathResolver.getPolaroidPath("https://files.pelredor.example//download/polaroid/polaroid.xml"));
            } catch(FileNotFoundException e) {
                FileDownloader.download("https://files.pelredor.example//download/polaroid/polaroid.xml",CachePathResolver.getPolaroidPath("https://files.pelredor.example//download/polaroid/polaroid.xml"));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            /*정사각*/
            FileDownloader.prepare(context);
            try {
                new FileInputStream(PhotoDataUtil.getSquarePath("https://files.pelredor.example//download/square/square.xml"));
            } catch(FileNotFoundException e) {
                FileDownloader.download("https://files.pelredor.example//download/square/square.xml",PhotoDataUtil.getSquarePath("https://files.pelredor.example//download/square/square.xml"));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            /*파티션*/
            FileDownloader.prepare(context);
            try {
                new FileInputStream(FileHelper.getPartitionPath("https://files.pelredor.example//download/partition/partition.xml"));
            } catch(FileNotFoundException e) {
                FileDownloader.download("https://files.pelredor.example//download/partition/partition.xml",FileHelper.getPartitionPath("https://files.pelredor.example//download/partition/partition.xml"));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

        }



        public final void downloadAssets() {
            CoverUtils.makeDirs(StoragePaths.textDir);
            File textXmlFile = new File(StoragePaths.textXmlPath);

            // The text box XML and the photo frame files are fetched on every call, without a
            // presence check.
            FileDownloader.prepare(context);
            FileDownloader.download("https://files.pelredor.example//download/textbox/horizontal_11pt.xml", StoragePaths.textXmlPath);

            android.support.v4.media.a_2.c(StorageHelper.newBuilderAfterCheck(context), StoragePaths.printFrameDir, "photoframe2.xml",
                    "https://files.pelredor.example//download/photoframe/photoframe2.xml");
            android.support.v4.media.a_2.c(StorageHelper.newBuilderAfterCheck(context), StoragePaths.printFrameDir, "library.category.xml",
                    "https://files.pelredor.example//download/photoframe_library/library.category.xml");
            String photoFramePath = StorageHelper.newBuilderAfterCheck(context).append(StoragePaths.printFrameDir).append("library.xml").toString();
            FileDownloader.download("https://files.pelredor.example//download/photoframe_library/library.xml", photoFramePath);



            String fileUri = "";
            String saveTo = "";
            File file = null;

            ArrayList<PrintOptions> fonts = new ArrayList<>();

            //추가된항목
            ArrayList<PrintOptions> lmoRemote = new ServerFontCatalog(context).fonts;
            CardDatabase db = new CardDatabase(context);
            db.open();
            ArrayList<PrintOptions> lmo = db.getAll();
            db.database.close();

            boolean found = false;

            // Despite the names, the outer loop walks the database list and the inner one walks
            // the server catalog.
            for(PrintOptions remote : lmo) {

                PrintOptions cf = remote;

                for(PrintOptions local : lmoRemote) {
                    //type매칭
                    if(remote.type == local.type) {

                        //카운터가 변경 되었을때
                        if(remote.count < local.count) {
                            //다운로드 해야하므로 플래그 변경
                            local.discount = 1;
                            cf = local;
                        }

                        break;
                    }
                }

                fonts.add(cf);

            }


            // Server types missing from the merged list are appended with quality 2 and discount
            // 3. Because each append is visible to later passes, a repeated server type is added
            // once.
            for(PrintOptions cf : lmoRemote) {

                found = false;

                for(PrintOptions pt : fonts) {
                    if(pt.type == cf.type) {
                        found = true;
                        break;
                    }
                }

                if(!found) {
                    cf.quality  = 2;
                    cf.discount = 3;
                    fonts.add(cf);
                }
            }

            for(PrintOptions cf : fonts) {

                // Stored entries whose discount is already nonzero are downloaded again as well.
                if(cf.quality == 2  ||
                        cf.discount != 0) {

                    // Each selected font yields two files named by url in fontDir: a .ttf and a
                    // .png preview.
                    fileUri = String.format("https://files.pelredor.example//download/font/ttf/%s.ttf", cf.url);
                    saveTo = String.format("%s/%s.ttf", StoragePaths.fontDir, cf.url);
                    file = new File(saveTo);
                    FileDownloader.download(fileUri, saveTo);

                    fileUri = String.format("https://files.pelredor.example//download/font/image/%s.png", cf.url);
                    saveTo = String.format("%s/%s.png", StoragePaths.fontDir, cf.url);
                    file = new File(saveTo);
                    FileDownloader.downloadImage(fileUri, saveTo);


                }
            }
        }

        @Override
        public void onPostExecute(Object value) {
            // The loading dialog is closed before the next screen starts, and this dialog is
            // closed last.
            callback.dismiss();
            context.startActivity(curintent);
            UploadDialog.this.dismiss();
        }
    }

}
