/*
 * Keeps the app's storage layout as static strings: folders and files in a hidden '.Fenralix'
 * tree, each built from externalRootDir directly or through appDir or another root field, plus
 * fixed size, label and drawable tables. Field initializers run top to bottom at class load, so
 * each path holds the values its parent fields had at that moment. initialize passes the folders
 * to CalendarData.checkDir, empties a few folders once behind preference flags, clears in-memory
 * photo lists and prepares several SQLite databases. migrateStorage points externalRootDir at the
 * app's external files folder, copies the old tree once and reassigns every derived field, so
 * initialize acts on whichever root the fields hold when it runs.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.config.PathJoiner;
import photo.db.CalendarDb;
import photo.db.CardDatabase;
import photo.db.FrameDbAdapter;
import photo.db.MivaVexDbAdapter.MivaVexDbHelper;
import photo.db.LibraryLikeDbHelper;
import photo.db.PhotoDatabase;
import photo.db.PhotoPackThemeDbAdapter;
import photo.db.ThemeDatabase;
import photo.db.ThemeDatabase2;
import photo.db.UploadSession;
import app.book.model.SelectedPhotos;
import fenralix.app.R;
import fenralix.app.ixritra.IxritraColors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Every member is static, so these paths form one process-wide set of values that any caller reads
 * directly and that initialize reads and migrateStorage reassigns; nothing here is tied to an
 * instance.
 */
public class StoragePaths {

    public static String rootPath = "";
    /**
     * Read once, when the class is first loaded, from the shared external storage root. Every path
     * field below copies the String it was built from, so assigning a new value here later changes
     * none of them by itself; that is why migrateStorage reassigns each derived field after it
     * replaces this one.
     */
    public static String externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * The parent of every field built with appDir. Fields spelled out from externalRootDir with
     * '/.Fenralix/…' name the same tree through a second route, so both kinds must be rebuilt
     * together whenever the root changes.
     */
    public static String appDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/" );
    /**
     * These prefix fields end in "_" instead of "/". Anything appended becomes part of a folder
     * name directly under appDir, not a subfolder: "…/.Fenralix/ixritra_" followed by "12" gives
     * "…/.Fenralix/ixritra_12".
     */
    public static String ixritraPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "ixritra_" );
    /**
     * The order form's names for ixritraPrefixDir, where the make screens keep the pictures the cart
     * shows: the books' and calendars' (by their id), the photo frames' and phone cases' (printframe_<idx>,
     * cydavan_<idx>).
     */
    public static String bookThumbDir = ixritraPrefixDir;
    /**
     * Holds the same String as ixritraPrefixDir at load time but does not follow later changes to
     * it; migrateStorage sets bookThumbDir, dicaThumbDir and ixritraPrefixDir together so the
     * three stay equal.
     */
    public static String dicaThumbDir = ixritraPrefixDir;
    public static String outputPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "output_" );
    public static String stickerPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "sticker_" );
    public static String newStickerPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "new_sticker_" );
    public static String transPhotocardPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "transphotocard_" );
    public static String photocardPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "photocard_" );
    public static String longStickerPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "longsticker_" );
    public static String nameStickerPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "namesticker_" );
    /** The order form's names for the folders above, where its lines find their pictures. */
    public static String printThumbDir = outputPrefixDir;
    /**
     * Each alias here copies its prefix's String when the class loads. migrateStorage assigns
     * every alias again after rebuilding the prefixes, and an alias added here needs the same line
     * there, after its prefix, or it keeps the old root.
     */
    public static String stickerThumbDir = stickerPrefixDir;
    public static String altStickerThumbDir = newStickerPrefixDir;
    public static String clearCardThumbDir = transPhotocardPrefixDir;
    public static String photoCardThumbDir = photocardPrefixDir;
    public static String longStickerThumbDir = longStickerPrefixDir;
    public static String nameStickerThumbDir = nameStickerPrefixDir;

    /**
     * These are spelled out from externalRootDir with "/.Fenralix/…". They therefore share the same
     * parent folder as the appDir-based paths. migrateStorage must rebuild them separately.
     */
    public static String stickerRootDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/sticker/" );
    /**
     * frameDir is also the parent of frameXmlDir, declared much lower; migrateStorage rebuilds
     * frameDir before frameXmlDir so the child is joined onto the new root rather than the old
     * one.
     */
    public static String frameDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/frame/" );
    public static String layoutDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/layout/" );
    public static String fontDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/font/" );
    public static String themeDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/theme/" );

    /**
     * A relative path with no root, unlike the folder fields around it; it does not depend on
     * externalRootDir, so migrateStorage leaves it as it is.
     */
    public static String photopackDownloadPath = "/download/photopack/";
    /**
     * Parent of photopackSampleDir and photopackXmlDir, while photopackIconDir is a sibling
     * 'photopack_ic' folder with its own 'xml/' child. initialize passes all five to checkDir, the
     * roots before or alongside their children.
     */
    public static String photopackDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/photopack/" );
    public static String photopackSampleDir = PathJoiner.join(new StringBuilder(), photopackDir, "sample/" );
    public static String photopackXmlDir = PathJoiner.join(new StringBuilder(), photopackDir, "xml/" );
    public static String photopackIconDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/photopack_ic/" );
    public static String photopackIconXmlDir = PathJoiner.join(new StringBuilder(), photopackIconDir, "xml/" );
    public static String previewDir = PathJoiner.join(new StringBuilder(), appDir, "preview/" );
    public static String skinDir = PathJoiner.join(new StringBuilder(), appDir, "skin/" );

    public static String uploadTempDir = PathJoiner.join(new StringBuilder(), appDir, "upload_temp/" );
    /** Prefix of book thumbnails: "…/.Fenralix/book_" followed by the book's id and ".png". */
    public static String bookPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "book_" );
    public static String thumbnailDir = PathJoiner.join(new StringBuilder(), appDir, "thumbnail/" );
    public static final int[] pageCounts = { 0, 41, 25, 25, 25, 25, 25, 25, 25, 25 };

    /**
     * The four size-code tables, sizeDimensionsCm, themeNames and calendarImages each hold 14
     * entries, so one index is in range for all of them; an entry added to one has to go in at the
     * same position in each. Codes repeat inside this table: '8x6' is at 0 and 6, '8x4' at 5 and
     * 7, '11x16' at 8 and 9, so searching it for a code returns the first of the pair.
     */
    public static final String[] sizeCodesStandard = { "8x6", "11x8D", "11x8W", "15x10", "6x8", "8x4", "8x6", "8x4", "11x16", "11x16", "15x22", "11x8S", "4x5", "20x28" };
    /**
     * Differs from sizeCodesStandard at index 2 ('11x8L' where the standard table has '11x8W') and
     * at indexes 6 to 8, where a 'W' suffix makes the codes that repeat in the standard table
     * distinct. Its 14 strings equal sizeCodesLegacy's element by element.
     */
    public static final String[] sizeCodesAlt = { "8x6", "11x8D", "11x8L", "15x10", "6x8", "8x4", "8x6W", "8x4W", "11x16W", "11x16", "15x22", "11x8S", "4x5", "20x28" };
    /**
     * Equal to sizeCodesStandard except at indexes 6, 7 and 8, which carry a '_wood' suffix.
     * Traced for index 6: '8x6_wood' here, '8x6' in sizeCodesStandard and '8x6W' in sizeCodesAlt
     * and sizeCodesLegacy.
     */
    public static final String[] sizeCodesWood = { "8x6", "11x8D", "11x8W", "15x10", "6x8", "8x4", "8x6_wood", "8x4_wood", "11x16_wood", "11x16", "15x22", "11x8S", "4x5", "20x28" };
    /**
     * The same 14 strings as sizeCodesAlt, but a separate array object; final only fixes the
     * reference, and writing an element of one array does not change the other.
     */
    public static final String[] sizeCodesLegacy = { "8x6", "11x8D", "11x8L", "15x10", "6x8", "8x4", "8x6W", "8x4W", "11x16W", "11x16", "15x22", "11x8S", "4x5", "20x28" };
    /**
     * Printed sizes by the same 14 indexes, and they repeat as the codes do: indexes 1, 2 and 11
     * all give '29.4x21cm', index 6 gives index 0's '21x15cm', 7 gives 5's '20.4x9.5cm' and 9
     * gives 8's '29.9x41.9cm'.
     */
    public static final String[] sizeDimensionsCm = { "21x15cm", "29.4x21cm", "29.4x21cm", "38x27.2cm", "15x21cm", "20.4x9.5cm", "21x15cm", "20.4x9.5cm", "29.9x41.9cm", "29.9x41.9cm", "38.8x54.4cm", "29.4x21cm", "10x12cm", "50.1x70cm" };


    /**
     * Korean display names, 14 entries like the size tables. Read with the same index, index 6 is
     * '우드탁상 스탠다드' next to the codes '8x6', '8x6W' and '8x6_wood'. Indexes 11 and 12 ('스케줄러' and
     * '미니') are written on one source line but are two separate elements, so the count stays at
     * 14.
     */
    public static final String[] themeNames = {
            "탁상 스탠다드",
            "탁상 라지",
            "2단벽걸이 스탠다드",
            "2단벽걸이 라지",
            "탁상 슬림",
            "탁상 와이드",
            "우드탁상 스탠다드",
            "우드탁상 와이드",
            "우드벽걸이 스탠다드",
            "벽걸이 스탠다드",
            "벽걸이 라지",
            "스케줄러", "미니",
            "벽걸이 라지 플러스"};


    /**
     * Drawable resource ids, 14 entries with many repeats: calendar_desktop_standard is at 0, 4
     * and 6, calendar_wall2_standard at 2 and 8, calendar_wall_large at 10 through 13. An image
     * therefore does not identify a single index; go from the index to the image, never back.
     */
    public static final int[] calendarImages = {
            R.drawable.calendar_desktop_standard,
            R.drawable.calendar_desktop_large,
            R.drawable.calendar_wall2_standard,
            R.drawable.calendar_wall2_large,
            R.drawable.calendar_desktop_standard,
            R.drawable.calendar_desktop_large,
            R.drawable.calendar_desktop_standard,
            R.drawable.calendar_desktop_large,
            R.drawable.calendar_wall2_standard,
            R.drawable.calendar_wall_standard,
            R.drawable.calendar_wall_large,
            R.drawable.calendar_wall_large,
            R.drawable.calendar_wall_large,
            R.drawable.calendar_wall_large };

    public static String metalFrameDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/metalframe/" );

    /**
     * Three more name prefixes that end in '_' rather than '/'. They have no alias fields, and
     * migrateStorage rebuilds them in the same group as the other prefixes.
     */
    public static String cardSleevePrefixDir = PathJoiner.join(new StringBuilder(), appDir, "cardsleeve_" );
    public static String accessaryPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "accessary_" );
    public static String keyringPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "keyring_" );

    public static String photoButtonDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/photobtn/" );
    public static String mugcupDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/mugcup/" );
    public static String printFrameDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/printframe/" );
    public static String printFrameLibraryDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/printframelibrary/" );
    public static String calendarDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/calendar/" );
    public static String calendarS8Dir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/calendar_s8/" );
    public static String cydaVanDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/cydavan/" );
    public static String cydaVan9Dir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/cydavan9/" );
    public static String bookLayoutDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/booklayout/" );
    /**
     * Spelled out in full from externalRootDir instead of joined onto cydaVanDir, so it lands
     * inside cydaVanDir only because both literals start with '/.Fenralix/cydavan/'; editing one
     * literal without the other separates them. The same holds for cydaVan9SampleDir and
     * cydaVan9Dir.
     */
    public static String cydaVanSampleDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/cydavan/sampleimage/" );
    public static String cydaVan9SampleDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/cydavan9/sampleimage/" );
    public static String tumblerDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/tumbler/" );
    public static String textDir = PathJoiner.join(new StringBuilder(), appDir, "text/" );
    /**
     * A file, not a folder: initialize passes textDir to checkDir but not this path.
     */
    public static String textXmlPath = PathJoiner.join(new StringBuilder(), textDir, "text.xml" );

    /**
     * Children of calendarDir, each joined onto its load-time value. calendarGridDir is the folder
     * initialize empties once behind the 'photocalendar_grid_download' flag.
     */
    public static String calendarBackgroundDir = PathJoiner.join(new StringBuilder(), calendarDir, "background/" );
    public static String calendarLayoutDir = PathJoiner.join(new StringBuilder(), calendarDir, "layout/" );
    public static String calendarGridDir = PathJoiner.join(new StringBuilder(), calendarDir, "grid/" );
    public static String calendarIconDir = PathJoiner.join(new StringBuilder(), calendarDir, "icon/" );
    public static String calendarPreviewDir = PathJoiner.join(new StringBuilder(), calendarDir, "preview/" );

    /**
     * The dicaBook, dicaBookV2 and ixritra trees each have shadow, background, layout, deco and
     * preview children joined onto their root; migrateStorage rebuilds each root before its
     * children in the same order as here.
     */
    public static String dicaBookDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/dicabook/" );
    public static String dicaBookShadowDir = PathJoiner.join(new StringBuilder(), dicaBookDir, "shadow/" );
    public static String dicaBookBackgroundDir = PathJoiner.join(new StringBuilder(), dicaBookDir, "background/" );
    public static String dicaBookLayoutDir = PathJoiner.join(new StringBuilder(), dicaBookDir, "layout/" );
    public static String dicaBookDecoDir = PathJoiner.join(new StringBuilder(), dicaBookDir, "deco/" );
    public static String dicaBookPreviewDir = PathJoiner.join(new StringBuilder(), dicaBookDir, "preview/" );

    public static String dicaBookV2Dir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/dicabook_v2/" );
    public static String dicaBookV2ShadowDir = PathJoiner.join(new StringBuilder(), dicaBookV2Dir, "shadow/" );
    public static String dicaBookV2BackgroundDir = PathJoiner.join(new StringBuilder(), dicaBookV2Dir, "background/" );
    public static String dicaBookV2LayoutDir = PathJoiner.join(new StringBuilder(), dicaBookV2Dir, "layout/" );
    public static String dicaBookV2DecoDir = PathJoiner.join(new StringBuilder(), dicaBookV2Dir, "deco/" );
    public static String dicaBookV2PreviewDir = PathJoiner.join(new StringBuilder(), dicaBookV2Dir, "preview/" );

    /**
     * A different folder from ixritraPrefixDir: this is the '.Fenralix/ixritra/' folder with its
     * own subfolders, while the prefix builds sibling folders whose names start with 'ixritra_'.
     */
    public static String ixritraRootDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/ixritra/" );
    public static String ixritraShadowDir = PathJoiner.join(new StringBuilder(), ixritraRootDir, "shadow/" );
    public static String ixritraBackgroundDir = PathJoiner.join(new StringBuilder(), ixritraRootDir, "background/" );
    public static String ixritraLayoutDir = PathJoiner.join(new StringBuilder(), ixritraRootDir, "layout/" );
    public static String ixritraDecoDir = PathJoiner.join(new StringBuilder(), ixritraRootDir, "deco/" );
    public static String ixritraPreviewDir = PathJoiner.join(new StringBuilder(), ixritraRootDir, "preview/" );
    public static String ixritraAiroPreviewDir = PathJoiner.join(new StringBuilder(), ixritraRootDir, "preview_airo/" );

    public static String kidsBookDir = PathJoiner.join(new StringBuilder(), appDir, "kidsbook/" );
    public static String kidsBookImageDir = PathJoiner.join(new StringBuilder(), kidsBookDir, "image/" );
    public static String kidsBookBackgroundDir = PathJoiner.join(new StringBuilder(), kidsBookDir, "background/" );
    public static String kidsBookLayoutDir = PathJoiner.join(new StringBuilder(), kidsBookDir, "layout/" );
    public static String kidsBookDecoDir = PathJoiner.join(new StringBuilder(), kidsBookDir, "deco/" );
    public static String kidsBookPreviewDir = PathJoiner.join(new StringBuilder(), kidsBookDir, "preview/" );

    /**
     * Its background and layout children are also reached through paperBackgroundDir and
     * paperLayoutDir, which copy those Strings, so a change to the children's literals shows up
     * under both names.
     */
    public static String outputRootDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/output/" );
    public static String outputXmlDir = PathJoiner.join(new StringBuilder(), outputRootDir, "xml/" );
    public static String outputBackgroundDir = PathJoiner.join(new StringBuilder(), outputRootDir, "background/" );
    public static String outputLayoutDir = PathJoiner.join(new StringBuilder(), outputRootDir, "layout/" );
    public static String outputDecoDir = PathJoiner.join(new StringBuilder(), outputRootDir, "deco/" );

    public static String designIdDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/designid/" );
    public static String designIdXmlDir = PathJoiner.join(new StringBuilder(), designIdDir, "xml/" );
    public static String designIdBackgroundDir = PathJoiner.join(new StringBuilder(), designIdDir, "background/" );
    public static String designIdLayoutDir = PathJoiner.join(new StringBuilder(), designIdDir, "layout/" );
    public static String designIdDecoDir = PathJoiner.join(new StringBuilder(), designIdDir, "deco/" );

    public static String fourCutDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/fourcut/" );
    public static String fourCutBackgroundDir = PathJoiner.join(new StringBuilder(), fourCutDir, "background/" );
    public static String fourCutIconDir = PathJoiner.join(new StringBuilder(), fourCutDir, "icon/" );
    public static String fourCutXmlDir = PathJoiner.join(new StringBuilder(), fourCutDir, "xml/" );
    public static String fourCutPreviewDir = PathJoiner.join(new StringBuilder(), fourCutDir, "prevew/" );

    public static String xBannerDir = PathJoiner.join(new StringBuilder(), appDir, "xbanner/" );

    public static String canvasDir = PathJoiner.join(new StringBuilder(), appDir, "canvas/" );
    public static String canvasBackgroundDir = PathJoiner.join(new StringBuilder(), canvasDir, "background/" );
    public static String canvasIconDir = PathJoiner.join(new StringBuilder(), canvasDir, "icon/" );
    public static String canvasXmlDir = PathJoiner.join(new StringBuilder(), canvasDir, "xml/" );
    public static String canvasPreviewDir = PathJoiner.join(new StringBuilder(), canvasDir, "prevew/" );
    public static String canvasDownloadDir = PathJoiner.join(new StringBuilder(), canvasDir, "download/" );

    public static String cardSleeveRootDir = PathJoiner.join(new StringBuilder(), appDir, "cardsleeve/" );

    /**
     * Parent of stickerPDownloadDir and of the four index image paths below. Those paths spell
     * 'download/' again rather than joining onto stickerPDownloadDir, so the folder name has to be
     * kept the same in all five places.
     */
    public static String stickerPDir = PathJoiner.join(new StringBuilder(), appDir, "sticker_p/" );
    public static String stickerPBackgroundDir = PathJoiner.join(new StringBuilder(), stickerPDir, "background/" );
    public static String stickerPIconDir = PathJoiner.join(new StringBuilder(), stickerPDir, "icon/" );
    public static String stickerPXmlDir = PathJoiner.join(new StringBuilder(), stickerPDir, "xml/" );
    public static String stickerPDownloadDir = PathJoiner.join(new StringBuilder(), stickerPDir, "download/" );
    public static String customStickerIndexPath = PathJoiner.join(new StringBuilder(), stickerPDir, "download/custom_sticker_index.png" );
    public static String cardStickerIndexPath = PathJoiner.join(new StringBuilder(), stickerPDir, "download/card_sticker_index.png" );
    public static String tattooStickerIndexPath = PathJoiner.join(new StringBuilder(), stickerPDir, "download/tattoo_sticker_index.png" );
    public static String tincaseStickerIndexPath = PathJoiner.join(new StringBuilder(), stickerPDir, "download/tincase_sticker_index.png" );

    public static String stickerTincaseDir = PathJoiner.join(new StringBuilder(), appDir, "sticker_tincase/" );

    /**
     * initialize passes this root and its five children to checkDir together; longStickerImageDir,
     * built from this root near the end of the class, is passed separately in the late group of
     * folders.
     */
    public static String longStickerRootDir = PathJoiner.join(new StringBuilder(), appDir, "longsticker/" );
    public static String longStickerBackgroundDir = PathJoiner.join(new StringBuilder(), longStickerRootDir, "background/" );
    public static String longStickerIconDir = PathJoiner.join(new StringBuilder(), longStickerRootDir, "icon/" );
    public static String longStickerXmlDir = PathJoiner.join(new StringBuilder(), longStickerRootDir, "xml/" );
    public static String longStickerDownloadDir = PathJoiner.join(new StringBuilder(), longStickerRootDir, "download/" );
    public static String longStickerPreviewDir = PathJoiner.join(new StringBuilder(), longStickerRootDir, "preview/" );

    /**
     * Prepares storage and databases in a fixed order: a one-time clean of the calendar grid
     * folder, checkDir on the folders, clearing SelectedPhotos, a one-time clean of the share
     * folders, more checkDir calls, clearing IxritraColors' photo and album lists, then each
     * database adapter in turn, closing its helper before the next. It uses whatever paths the
     * fields hold when called, so calling it after migrateStorage prepares the folders under the
     * new root. Calling it again repeats every step except the cleans whose flags are already set.
     */
    public static void initialize(Context context) {
        // 'fenralix_photo' holds two kinds of one-time flags: 'photocalendar_grid_download' for
        // the grid folder, and one flag per share folder whose key is that folder's full path.
        SharedPreferences prefs = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        boolean resultCheck = prefs.getBoolean("photocalendar_grid_download", false);

        // The flag is written only inside the isDirectory branch, so while the grid folder does
        // not exist the check repeats on every call, and the first call that finds the folder
        // empties it and sets the flag.
        if(!resultCheck) {
            File dir = new File(calendarGridDir);
            if (dir.isDirectory()){
                String [] children = dir.list();
                // Only direct children are deleted. File.delete removes a subfolder only when it
                // is empty, and its result is not checked, so a non-empty subfolder stays and the
                // flag is set regardless.
                for(int i=0;i<children.length;i++) {
                    File file = new File(dir, children[i]);
                    file.delete();
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("photocalendar_grid_download", true);
                // commit writes the preferences synchronously and returns once they are stored, so
                // the flag survives even if the process ends right after this call.
                editor.commit();
            }
        }

        // appDir is passed first, ahead of all the folders inside it. heicExtension, despite its
        // name, is a folder path: appDir joined with 'heic'.
        CalendarData.checkDir(appDir);
        CalendarData.checkDir(StoragePaths.heicExtension);

        CalendarData.checkDir(printPhotoDir);

        CalendarData.checkDir(printPhotoPreviewDir);
        CalendarData.checkDir(idPhotoDir);
        CalendarData.checkDir(walletPhotoDir);
        CalendarData.checkDir(walletPhotoAltDir);
        CalendarData.checkDir(squarePhotoDir);
        CalendarData.checkDir(partitionPhotoDir);

        CalendarData.checkDir(fourCutDir);

        CalendarData.checkDir(metalFrameDir);
        CalendarData.checkDir(xBannerDir);

        CalendarData.checkDir(mugcupDir);
        CalendarData.checkDir(canvasDir);
        CalendarData.checkDir(stickerPDir);
        CalendarData.checkDir(longStickerRootDir);
        CalendarData.checkDir(longStickerBackgroundDir);
        CalendarData.checkDir(longStickerIconDir);
        CalendarData.checkDir(longStickerXmlDir);
        CalendarData.checkDir(longStickerDownloadDir);
        CalendarData.checkDir(longStickerPreviewDir);

        CalendarData.checkDir(stickerTincaseDir);
        CalendarData.checkDir(magnetDir);

        CalendarData.checkDir(photoButtonDir);

        CalendarData.checkDir(tumblerDir);

        CalendarData.checkDir(photopackDir);
        CalendarData.checkDir(photopackXmlDir);
        CalendarData.checkDir(photopackIconDir);
        CalendarData.checkDir(photopackIconXmlDir);
        CalendarData.checkDir(photopackSampleDir);

        CalendarData.checkDir(previewDir);
        CalendarData.checkDir(skinDir);
        CalendarData.checkDir(uploadTempDir);

        CalendarData.checkDir(stickerRootDir);
        CalendarData.checkDir(frameDir);
        CalendarData.checkDir(layoutDir);
        CalendarData.checkDir(fontDir);
        CalendarData.checkDir(themeDir);
        CalendarData.checkDir(themeDir+"/background");
        CalendarData.checkDir(themeDir+"/shadow");
        CalendarData.checkDir(printFrameLibraryDir);

        CalendarData.checkDir(cydaVanDir);
        CalendarData.checkDir(cydaVan9Dir);
        CalendarData.checkDir(cydaVanSampleDir);
        CalendarData.checkDir(cydaVan9SampleDir);
        CalendarData.checkDir(apparelDir);
        CalendarData.checkDir(apparelBackgroundDir);
        CalendarData.checkDir(apparelIconDir);
        CalendarData.checkDir(apparelXmlDir);
        CalendarData.checkDir(apparelDownloadDir);

        // The scratch, work and asset folders declared near the end of the class, in the same
        // order as their declarations. A new folder added to that group also needs a checkDir line
        // here and an assignment in migrateStorage.
        CalendarData.checkDir(workDir);
        CalendarData.checkDir(workCacheDir);
        CalendarData.checkDir(bookWorkDir);
        CalendarData.checkDir(bookTempDir);
        CalendarData.checkDir(bookCacheDir);
        CalendarData.checkDir(bookExtraDir);
        CalendarData.checkDir(bookSpareDir);
        CalendarData.checkDir(bookScratchDir);
        CalendarData.checkDir(bookStagingDir);
        CalendarData.checkDir(printWorkDir);
        CalendarData.checkDir(printTempDir);
        CalendarData.checkDir(printCacheDir);
        CalendarData.checkDir(printExtraDir);
        CalendarData.checkDir(printSpareDir);
        CalendarData.checkDir(canvasWorkDir);
        CalendarData.checkDir(canvasTempDir);
        CalendarData.checkDir(stickerWorkDir);
        CalendarData.checkDir(stickerTempDir);
        CalendarData.checkDir(editWorkDir);
        CalendarData.checkDir(editTempDir);
        CalendarData.checkDir(editCacheDir);
        CalendarData.checkDir(frameWorkDir);
        CalendarData.checkDir(frameTempDir);
        CalendarData.checkDir(frameCacheDir);
        CalendarData.checkDir(frameExtraDir);
        CalendarData.checkDir(frameSpareDir);
        CalendarData.checkDir(imageWorkDir);
        CalendarData.checkDir(imageTempDir);
        CalendarData.checkDir(imageCacheDir);
        CalendarData.checkDir(imageExtraDir);
        CalendarData.checkDir(imageSpareDir);
        CalendarData.checkDir(photoFrameDir);
        CalendarData.checkDir(photoFrameWorkDir);
        CalendarData.checkDir(photoFrameTempDir);
        CalendarData.checkDir(photoFrameAssetDir);
        CalendarData.checkDir(frameImageDir);
        CalendarData.checkDir(frameImageWorkDir);
        CalendarData.checkDir(frameImageTempDir);
        CalendarData.checkDir(frameImageCacheDir);
        CalendarData.checkDir(frameImageExtraDir);
        CalendarData.checkDir(snsWorkDir);
        CalendarData.checkDir(snsTempDir);
        CalendarData.checkDir(snsCacheDir);
        CalendarData.checkDir(albumWorkDir);
        CalendarData.checkDir(albumTempDir);
        CalendarData.checkDir(albumCacheDir);
        CalendarData.checkDir(albumBackgroundDir);
        CalendarData.checkDir(albumLayoutDir);
        CalendarData.checkDir(designDir);
        CalendarData.checkDir(designWorkDir);
        CalendarData.checkDir(designTempDir);
        CalendarData.checkDir(designCacheDir);
        CalendarData.checkDir(designExtraDir);
        CalendarData.checkDir(designSpareDir);
        CalendarData.checkDir(persistentWorkDir);
        CalendarData.checkDir(persistentTempDir);
        CalendarData.checkDir(bigPrintWorkDir);
        CalendarData.checkDir(bigPrintTempDir);
        CalendarData.checkDir(bigPrintCacheDir);
        CalendarData.checkDir(aluminumWorkDir);
        CalendarData.checkDir(aluminumTempDir);
        CalendarData.checkDir(aluminumCacheDir);
        CalendarData.checkDir(aluminumExtraDir);
        CalendarData.checkDir(maskWorkDir);
        CalendarData.checkDir(diagonalWorkDir);
        CalendarData.checkDir(diagonalTempDir);
        CalendarData.checkDir(diagonalCacheDir);
        CalendarData.checkDir(diagonalExtraDir);
        CalendarData.checkDir(cardWorkDir);
        CalendarData.checkDir(cardTempDir);
        CalendarData.checkDir(photoCardWorkDir);
        CalendarData.checkDir(photoCardTempDir);
        CalendarData.checkDir(photoCardCacheDir);
        CalendarData.checkDir(photoCardExtraDir);
        CalendarData.checkDir(photoCardSpareDir);
        CalendarData.checkDir(photoCardScratchDir);
        CalendarData.checkDir(paperBackgroundDir);
        CalendarData.checkDir(paperLayoutDir);
        CalendarData.checkDir(convertedDir);
        CalendarData.checkDir(bigPrintFrameDir);
        CalendarData.checkDir(aluminumFrameDir);
        CalendarData.checkDir(diagonalFrameDir);
        CalendarData.checkDir(maskLayoutDir);
        CalendarData.checkDir(longStickerImageDir);
        CalendarData.checkDir(stickerFormDir);
        CalendarData.checkDir(polaroidFormDir);

        // Runs on every call, not only the first, and before the share-folder pass and the
        // database steps.
        SelectedPhotos.clear();

        // Each share platform folder is emptied once, then remembered in the preferences
        for(int i=1;i<5;i++) {

            // The loop covers indexes 1 to 4, skipping index 0. A missing folder is made with
            // mkdir, which creates only the last element of the path and so depends on the
            // '.Fenralix' folder already being there from the checkDir calls above.
            File dir = new File(sharePlatformDirs[i]);
            if(!dir.isDirectory())
                dir.mkdir();
            else {
                // The flag key is the folder's full path, so after migrateStorage changes
                // externalRootDir the new folders have keys that are not yet set and each is
                // emptied once as well. A folder created by mkdir on this call gets no flag; the
                // next call finds it is a directory, empties it and sets the flag then.
                if(!prefs.getBoolean(sharePlatformDirs[i], false)) {
                    String [] children = dir.list();
                    for(int j=0;j<children.length;j++) {
                        File file = new File(dir, children[j]);
                        if(file.exists()) {
                            file.delete();
                        }
                    }

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(sharePlatformDirs[i], true);
                    editor.commit();
                }
            }
        }

        CalendarData.checkDir(StoragePaths.textDir);

        // snsBookDir comes before its child instagramDir. That child is a different folder from
        // sharePlatformDirs[4], although both paths end in 'instagram/'.
        CalendarData.checkDir(snsBookDir);
        CalendarData.checkDir(instagramDir);

        CalendarData.checkDir(calendarDir);
        CalendarData.checkDir(calendarPreviewDir);

        CalendarData.checkDir(dicaBookDir);
        CalendarData.checkDir(dicaBookShadowDir);

        CalendarData.checkDir(dicaBookV2Dir);
        CalendarData.checkDir(dicaBookV2ShadowDir);
        CalendarData.checkDir(dicaBookV2LayoutDir);
        CalendarData.checkDir(dicaBookV2PreviewDir);
        CalendarData.checkDir(dicaBookV2BackgroundDir);
        CalendarData.checkDir(dicaBookV2DecoDir);

        CalendarData.checkDir(kidsBookDir);
        CalendarData.checkDir(outputRootDir);
        CalendarData.checkDir(outputXmlDir);

        CalendarData.checkDir(designIdDir);
        CalendarData.checkDir(designIdLayoutDir);
        CalendarData.checkDir(designIdBackgroundDir);
        CalendarData.checkDir(designIdDecoDir);

        CalendarData.checkDir(ixritraRootDir);
        CalendarData.checkDir(ixritraShadowDir);
        CalendarData.checkDir(ixritraBackgroundDir);
        CalendarData.checkDir(ixritraLayoutDir);
        CalendarData.checkDir(ixritraDecoDir);
        CalendarData.checkDir(ixritraPreviewDir);

        CalendarData.checkDir(ixritraAiroPreviewDir);

        CalendarData.checkDir(bigPrintDir);

        CalendarData.checkDir(aluminumDir);
        CalendarData.checkDir(aluminumBackgroundDir);
        CalendarData.checkDir(aluminumIconDir);
        CalendarData.checkDir(aluminumXmlDir);
        CalendarData.checkDir(aluminumPreviewDir);
        CalendarData.checkDir(aluminumShadowDir);
        CalendarData.checkDir(aluminumLayoutDir);

        CalendarData.checkDir(diagonalDir);
        CalendarData.checkDir(diagonalBackgroundDir);
        CalendarData.checkDir(diagonalIconDir);
        CalendarData.checkDir(diagonalXmlDir);
        CalendarData.checkDir(diagonalPreviewDir);
        CalendarData.checkDir(diagonalShadowDir);
        CalendarData.checkDir(diagonalLayoutDir);

        CalendarData.checkDir(printFrameDir);

        CalendarData.checkDir(transPhotocardRootDir);
        CalendarData.checkDir(transPhotocardXmlDir);
        CalendarData.checkDir(transPhotocardPreviewDir);
        CalendarData.checkDir(transPhotocardBackgroundDir);
        CalendarData.checkDir(transPhotocardIconDir);
        CalendarData.checkDir(photocardRootDir);
        CalendarData.checkDir(photocardXmlDir);
        CalendarData.checkDir(photocardPreviewDir);
        CalendarData.checkDir(photocardBackgroundDir);
        CalendarData.checkDir(photocardIconDir);

        CalendarData.checkDir(nameStickerRootDir);
        CalendarData.checkDir(nameStickerXmlDir);
        CalendarData.checkDir(nameStickerPreviewDir);
        CalendarData.checkDir(nameStickerBackgroundDir);
        CalendarData.checkDir(nameStickerIconDir);



        CalendarData.checkDir(maskDir);
        CalendarData.checkDir(maskDownloadDir);
        CalendarData.checkDir(maskXmlDir);

        CalendarData.checkDir(smartTokStickerDir);

        CalendarData.checkDir(magnetDir);
        CalendarData.checkDir(magnetDownloadDir);
        CalendarData.checkDir(magnetXmlDir);
        CalendarData.checkDir(magnetIconDir);
        CalendarData.checkDir(magnetPreviewDir);

        // Empties the photo and album collections held statically in IxritraColors, after all
        // folders are in place and before any database is opened.
        IxritraColors.photos.clear();
        IxritraColors.albums.clear();

        // Each database step creates its adapter, runs its setup calls and closes its helper
        // before the next step starts, so at most one of these helpers is open at a time.
        UploadSession uploadSession = new UploadSession(context);
        uploadSession.migrate();
        uploadSession.seed();
        uploadSession.dbHelper.close();

        ThemeDatabase themeDb = new ThemeDatabase(context);
        themeDb.seedThemes();
        themeDb.checkTables();
        themeDb.helper.close();

        // FrameDbAdapter, CardDatabase, ThemeDatabase2 and PhotoPackThemeDbAdapter get open()
        // before their other calls; UploadSession, ThemeDatabase, PhotoDatabase and CalendarDb are
        // used without it. Keep that pattern when changing a step.
        FrameDbAdapter frameDb = new FrameDbAdapter(context);
        frameDb.open();
        frameDb.seedFrames();
        frameDb.frameHelper.close();

        PhotoDatabase photoDb = new PhotoDatabase(context);
        photoDb.seedPhotos();
        photoDb.checkTables();
        photoDb.helper.close();

        CardDatabase cardDb = new CardDatabase(context);
        cardDb.open();
        cardDb.seedCards();
        cardDb.helper.close();

        ThemeDatabase2 themeDb2 = new ThemeDatabase2(context);
        themeDb2.open();
        themeDb2.checkTables();
        themeDb2.openHelper.close();

        PhotoPackThemeDbAdapter pdbHelper = new PhotoPackThemeDbAdapter(context);
        pdbHelper.open();
        pdbHelper.checkTables();
        pdbHelper.packHelper.close();

        // The statement has no IF NOT EXISTS, so it runs only when sqlite_master lists no table
        // named LIBRARY_LIKE; without that check the second call of initialize would fail with a
        // table-already-exists error. idx autoincrements, so SQLite never reuses the id of a
        // deleted row.
        final String CREATE_LIBRARY_LOCKE_TABLE = " create table LIBRARY_LIKE (idx integer primary key autoincrement, flid integer )";
        SQLiteOpenHelper dbhelper = new LibraryLikeDbHelper(context);
        // getWritableDatabase opens or creates the database behind LibraryLikeDbHelper, running
        // that helper's create or upgrade callbacks first when they apply.
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        // A distinct query on sqlite_master for rows named 'LIBRARY_LIKE': a count of 0 means the
        // table is missing, 1 means it exists. The cursor is closed before the helper, whose close
        // also closes db.
        Cursor cursorl = db.query(true, "sqlite_master", new String[] {"name"}, "name='LIBRARY_LIKE'", null, null, null, null, null);
        if(cursorl.getCount() == 0)
            db.execSQL(CREATE_LIBRARY_LOCKE_TABLE);
        cursorl.close();

        dbhelper.close();

        CalendarDb calendarDb = new CalendarDb(context);
        calendarDb.seedCalendars();
        calendarDb.checkTables();
        calendarDb.helper.close();

        // Same check-then-create pattern as LIBRARY_LIKE, on the database behind MivaVexDbHelper,
        // for the table MIVAVEX_THEME_INFO.
        MivaVexDbHelper instabookDbHelper = new MivaVexDbHelper(context);
        SQLiteDatabase isdb = instabookDbHelper.getWritableDatabase();

        // Unlike LIBRARY_LIKE, idx is a plain integer primary key without autoincrement: an insert
        // without idx gets the largest id plus one, so the id of a deleted highest row can come
        // back. status and islocal are 0 when an insert leaves them out.
        final String CREATE_MIVAVEX_THEME_TABLE =
                " create table MIVAVEX_THEME_INFO (" +
                        "idx integer primary key, name char(200), " +
                        "path char(200), " +
                        "type char(200), " +
                        "size float, " +
                        "version integer, " +
                        "hot integer, " +
                        "status integer default 0, " +
                        "islocal integer default 0 )" ;

        // Runs on isdb, the MivaVex database; db belongs to the LibraryLike helper, which was
        // closed above.
        Cursor iscursorl = isdb.query(true, "sqlite_master", new String[] {"name"}, "name='MIVAVEX_THEME_INFO'", null, null, null, null, null);
        if(iscursorl.getCount() == 0)
            isdb.execSQL(CREATE_MIVAVEX_THEME_TABLE);
        iscursorl.close();

        instabookDbHelper.close();
    }

    /**
     * Copies the contents of sourceLocation into targetLocation, recursing into subfolders; it
     * never creates targetLocation itself. It returns at once when listFiles gives null (source
     * missing, not a folder, or unreadable) or an empty list. Files already in the target with the
     * same name are overwritten, since FileOutputStream truncates. An error on one file is printed
     * and the loop goes on with the next entry, so the method does not throw for a single failed
     * copy.
     */
    public static void copyDirectory(File sourceLocation, File targetLocation) {
		File[] files = sourceLocation.listFiles();
		if( files==null || files.length==0 ) return;
		for(int i=0 ; i<files.length; i++) {
			// getAbsolutePath drops a trailing separator, so joining with File.separator gives one
			// slash. A target of "/x/.Fenralix/" and a file "a.png" give "/x/.Fenralix/a.png".
			File file = new File(targetLocation.getAbsolutePath() + File.separator + files[i].getName());
			if( files[i].isDirectory() ) {
				// mkdir creates just this one level; its parent is targetLocation, which already
				// exists because the caller made it or the level above just did. The result is not
				// checked, so an existing folder of that name is reused and its files overwritten
				// one by one.
				file.mkdir();
				copyDirectory(files[i], file);
			} else {
				FileInputStream in = null;
				FileOutputStream out = null;

				try {
					in = new FileInputStream(files[i]);
					// If opening the output fails, in has already been assigned, so the finally
					// block still closes the input stream.
					out = new FileOutputStream(file);

					// Copies in 4096-byte chunks and writes only readCount bytes per round, since
					// a read can fill less than the buffer; read returns -1 at end of file. A
					// 10000-byte file whose reads each fill the buffer takes three rounds: 4096,
					// 4096 and 1808 bytes.
					byte[] buffer = new byte[4096];
					int readCount = 0;
					while( (readCount=in.read(buffer)) != -1 ) {
						out.write(buffer, 0, readCount);
					}

				} catch( Exception e ) {
					e.printStackTrace();
				} finally {
					try {
						if (in != null) in.close();
						if (out != null) out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
    }

    /**
     * Switches externalRootDir from the shared-storage root to the app's external files directory.
     * It copies the old "/.Fenralix/" tree across once, then rebuilds the paths derived from the
     * root. Paths not reassigned here keep pointing at the shared-storage root.
     */
    public static void migrateStorage(Context context) {

        // This preferences file is separate from "fenralix_photo", which initialize uses for its own
        // flags.
        SharedPreferences prefs = context.getSharedPreferences("GlobalConst.PREFERENCE_NAME", Context.MODE_PRIVATE);
        // Once true, the one-time copy below is skipped on every later call; the path
        // reassignments after it still run on each call.
        Boolean bFlag = prefs.getBoolean("ROOT_COPY_FLAG", false);
        // Captured before externalRootDir is replaced, and read from Environment rather than from
        // externalRootDir, so the copy source stays the shared-storage tree even if this method
        // runs a second time in the same process, when externalRootDir already names the app
        // folder.
        String currentRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        Environment.getExternalStorageState();

        // Runs against the old root, before the switch; on a first call externalRootDir still
        // holds the shared-storage path read at class load.
        CalendarData.checkDir(externalRootDir + "/.Fenralix/");
        try {
            // getExternalFilesDir(null) returns null when shared storage is unavailable;
            // getAbsolutePath then throws, the exception is recorded with Crashlytics and the
            // method returns before any field changes, so every path stays on the shared-storage
            // root.
            externalRootDir = context.getExternalFilesDir(null).getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }
        // From here on externalRootDir names the app's external files folder, while appDir and
        // every other path still hold their old values until they are reassigned below.
        CalendarData.checkDir(externalRootDir + "/.Fenralix/");

        // One-time copy of the old /.Fenralix/ folder into the app's external files directory
        if (!bFlag) try {
            // copyDirectory creates subfolders but not the target root. The target "/.Fenralix/"
            // folder has to exist before this call.
            copyDirectory(new File(currentRootPath + "/.Fenralix/"), new File(externalRootDir + "/.Fenralix/"));
            // Reached only when copyDirectory returns normally; an exception thrown out of the
            // copy skips these lines, leaves the flag false and lets the next call try the copy
            // again.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ROOT_COPY_FLAG", true);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Every derived field is reassigned from here on, and parents must come before children:
        // appDir before the appDir-based fields, calendarDir before its children, outputRootDir
        // before paperBackgroundDir. A child assigned above its parent would be joined onto the
        // parent's old value and stay on the shared-storage root.
        appDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/" );
        appDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/" );
        skinDir = PathJoiner.join(new StringBuilder(), appDir, "skin/" );
        ixritraPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "ixritra_" );
        // A chained assignment: both aliases receive the String just built for ixritraPrefixDir.
        bookThumbDir = dicaThumbDir = ixritraPrefixDir;
        outputPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "output_" );
        stickerPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "sticker_" );
        newStickerPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "new_sticker_" );
        cardSleevePrefixDir = PathJoiner.join(new StringBuilder(), appDir, "cardsleeve_" );
        accessaryPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "accessary_" );
        keyringPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "keyring_" );
        transPhotocardPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "transphotocard_" );
        photocardPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "photocard_" );
        longStickerPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "longsticker_" );
        nameStickerPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "namesticker_" );
        // The aliases are set only after all their prefixes have been rebuilt, so each copies the
        // new value; an alias assigned before its prefix would keep the old path.
        printThumbDir = outputPrefixDir;
        stickerThumbDir = stickerPrefixDir;
        altStickerThumbDir = newStickerPrefixDir;
        clearCardThumbDir = transPhotocardPrefixDir;
        photoCardThumbDir = photocardPrefixDir;
        longStickerThumbDir = longStickerPrefixDir;
        nameStickerThumbDir = nameStickerPrefixDir;

        previewDir = PathJoiner.join(new StringBuilder(), appDir, "preview/" );
        uploadTempDir = PathJoiner.join(new StringBuilder(), appDir, "upload_temp/" );
        bookPrefixDir = PathJoiner.join(new StringBuilder(), appDir, "book_" );
        thumbnailDir = PathJoiner.join(new StringBuilder(), appDir, "thumbnail/" );
        // Being built from externalRootDir rather than appDir, these do not depend on appDir
        // having been reassigned first; they need only the switch to externalRootDir above.
        stickerRootDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/sticker/" );
        frameDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/frame/" );
        layoutDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/layout/" );
        fontDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/font/" );
        themeDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/theme/" );
        photopackDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/photopack/" );
        photopackSampleDir = PathJoiner.join(new StringBuilder(), photopackDir, "sample/" );
        photopackXmlDir = PathJoiner.join(new StringBuilder(), photopackDir, "xml/" );
        photopackIconDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/photopack_ic/" );
        photopackIconXmlDir = PathJoiner.join(new StringBuilder(), photopackIconDir, "xml/" );
        photoButtonDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/photobtn/" );

        mugcupDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/mugcup/" );

        metalFrameDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/metalframe/" );
        printFrameDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/printframe/" );
        printFrameLibraryDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/printframelibrary/" );

        calendarDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/calendar/" );
        calendarS8Dir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/calendar_s8/" );
        cydaVanDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/cydavan/" );
        cydaVan9Dir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/cydavan9/" );
        bookLayoutDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/booklayout/" );
        cydaVanSampleDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/cydavan/sampleimage/" );
        cydaVan9SampleDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/cydavan9/sampleimage/" );

        tumblerDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/tumbler/" );

        textDir = PathJoiner.join(new StringBuilder(), appDir, "text/" );
        textXmlPath = PathJoiner.join(new StringBuilder(), textDir, "text.xml" );


        // calendarGridDir moves with calendarDir, so if initialize has not yet set its grid flag,
        // the one-time clean acts on the grid folder under the new root.
        calendarBackgroundDir = PathJoiner.join(new StringBuilder(), calendarDir, "background/" );
        calendarLayoutDir = PathJoiner.join(new StringBuilder(), calendarDir, "layout/" );
        calendarGridDir = PathJoiner.join(new StringBuilder(), calendarDir, "grid/" );
        calendarIconDir = PathJoiner.join(new StringBuilder(), calendarDir, "icon/" );
        calendarPreviewDir = PathJoiner.join(new StringBuilder(), calendarDir, "preview/" );

        dicaBookDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/dicabook/" );
        dicaBookShadowDir = PathJoiner.join(new StringBuilder(), dicaBookDir, "shadow/" );
        dicaBookBackgroundDir = PathJoiner.join(new StringBuilder(), dicaBookDir, "background/" );
        dicaBookLayoutDir = PathJoiner.join(new StringBuilder(), dicaBookDir, "layout/" );
        dicaBookDecoDir = PathJoiner.join(new StringBuilder(), dicaBookDir, "deco/" );
        dicaBookPreviewDir = PathJoiner.join(new StringBuilder(), dicaBookDir, "preview/" );

        dicaBookV2Dir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/dicabook_v2/" );
        dicaBookV2ShadowDir = PathJoiner.join(new StringBuilder(), dicaBookV2Dir, "shadow/" );
        dicaBookV2BackgroundDir = PathJoiner.join(new StringBuilder(), dicaBookV2Dir, "background/" );
        dicaBookV2LayoutDir = PathJoiner.join(new StringBuilder(), dicaBookV2Dir, "layout/" );
        dicaBookV2DecoDir = PathJoiner.join(new StringBuilder(), dicaBookV2Dir, "deco/" );
        dicaBookV2PreviewDir = PathJoiner.join(new StringBuilder(), dicaBookV2Dir, "preview/" );

        ixritraRootDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/ixritra/" );
        ixritraShadowDir = PathJoiner.join(new StringBuilder(), ixritraRootDir, "shadow/" );
        ixritraBackgroundDir = PathJoiner.join(new StringBuilder(), ixritraRootDir, "background/" );
        ixritraLayoutDir = PathJoiner.join(new StringBuilder(), ixritraRootDir, "layout/" );
        ixritraDecoDir = PathJoiner.join(new StringBuilder(), ixritraRootDir, "deco/" );
        ixritraPreviewDir = PathJoiner.join(new StringBuilder(), ixritraRootDir, "preview/" );

        ixritraAiroPreviewDir = PathJoiner.join(new StringBuilder(), ixritraRootDir, "preview_airo/" );

        kidsBookDir = PathJoiner.join(new StringBuilder(), appDir, "kidsbook/" );
        kidsBookImageDir = PathJoiner.join(new StringBuilder(), kidsBookDir, "image/" );
        kidsBookBackgroundDir = PathJoiner.join(new StringBuilder(), kidsBookDir, "background/" );
        kidsBookLayoutDir = PathJoiner.join(new StringBuilder(), kidsBookDir, "layout/" );
        kidsBookDecoDir = PathJoiner.join(new StringBuilder(), kidsBookDir, "deco/" );
        kidsBookPreviewDir = PathJoiner.join(new StringBuilder(), kidsBookDir, "preview/" );

        outputRootDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/output/" );
        outputXmlDir = PathJoiner.join(new StringBuilder(), outputRootDir, "xml/" );
        outputBackgroundDir = PathJoiner.join(new StringBuilder(), outputRootDir, "background/" );
        outputLayoutDir = PathJoiner.join(new StringBuilder(), outputRootDir, "layout/" );
        outputDecoDir = PathJoiner.join(new StringBuilder(), outputRootDir, "deco/" );

        designIdDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/designid/" );
        designIdXmlDir = PathJoiner.join(new StringBuilder(), designIdDir, "xml/" );
        designIdBackgroundDir = PathJoiner.join(new StringBuilder(), designIdDir, "background/" );
        designIdLayoutDir = PathJoiner.join(new StringBuilder(), designIdDir, "layout/" );
        designIdDecoDir = PathJoiner.join(new StringBuilder(), designIdDir, "deco/" );

        fourCutDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/fourcut/" );
        fourCutBackgroundDir = PathJoiner.join(new StringBuilder(), fourCutDir, "background/" );
        fourCutIconDir = PathJoiner.join(new StringBuilder(), fourCutDir, "icon/" );
        fourCutXmlDir = PathJoiner.join(new StringBuilder(), fourCutDir, "xml/" );
        fourCutPreviewDir = PathJoiner.join(new StringBuilder(), fourCutDir, "prevew/" );

        xBannerDir = PathJoiner.join(new StringBuilder(), appDir, "xbanner/" );

        canvasDir = PathJoiner.join(new StringBuilder(), appDir, "canvas/" );
        canvasBackgroundDir = PathJoiner.join(new StringBuilder(), canvasDir, "background/" );
        canvasIconDir = PathJoiner.join(new StringBuilder(), canvasDir, "icon/" );
        canvasXmlDir = PathJoiner.join(new StringBuilder(), canvasDir, "xml/" );
        canvasPreviewDir = PathJoiner.join(new StringBuilder(), canvasDir, "prevew/" );
        canvasDownloadDir = PathJoiner.join(new StringBuilder(), canvasDir, "download/" );

        stickerPDir = PathJoiner.join(new StringBuilder(), appDir, "sticker_p/" );
        stickerPBackgroundDir = PathJoiner.join(new StringBuilder(), stickerPDir, "background/" );
        stickerPIconDir = PathJoiner.join(new StringBuilder(), stickerPDir, "icon/" );
        stickerPXmlDir = PathJoiner.join(new StringBuilder(), stickerPDir, "xml/" );
        stickerPDownloadDir = PathJoiner.join(new StringBuilder(), stickerPDir, "download/" );

        cardSleeveRootDir = PathJoiner.join(new StringBuilder(), appDir, "cardsleeve/" );

        // The long sticker children are assigned in a different order than their declarations;
        // order among siblings does not matter, only that longStickerRootDir is assigned before
        // all of them.
        longStickerRootDir = PathJoiner.join(new StringBuilder(), appDir, "longsticker/" );
        longStickerIconDir = PathJoiner.join(new StringBuilder(), longStickerRootDir, "icon/" );
        longStickerXmlDir = PathJoiner.join(new StringBuilder(), longStickerRootDir, "xml/" );
        longStickerDownloadDir = PathJoiner.join(new StringBuilder(), longStickerRootDir, "download/" );
        longStickerPreviewDir = PathJoiner.join(new StringBuilder(), longStickerRootDir, "preview/" );
        longStickerBackgroundDir = PathJoiner.join(new StringBuilder(), longStickerRootDir, "background/" );
        // These four file paths join onto stickerPDir, which was reassigned at the start of the
        // sticker group above.
        customStickerIndexPath = PathJoiner.join(new StringBuilder(), stickerPDir, "download/custom_sticker_index.png" );
        cardStickerIndexPath = PathJoiner.join(new StringBuilder(), stickerPDir, "download/card_sticker_index.png" );
        tattooStickerIndexPath = PathJoiner.join(new StringBuilder(), stickerPDir, "download/tattoo_sticker_index.png" );
        tincaseStickerIndexPath = PathJoiner.join(new StringBuilder(), stickerPDir, "download/tincase_sticker_index.png" );

        stickerTincaseDir  = PathJoiner.join(new StringBuilder(), appDir, "sticker_tincase/" );
        magnetDir = PathJoiner.join(new StringBuilder(), appDir, "magnet_s1/" );
        magnetBackgroundDir = PathJoiner.join(new StringBuilder(), magnetDir, "background/" );
        magnetIconDir = PathJoiner.join(new StringBuilder(), magnetDir, "icon/" );
        magnetXmlDir = PathJoiner.join(new StringBuilder(), magnetDir, "xml/" );
        magnetDownloadDir = PathJoiner.join(new StringBuilder(), magnetDir, "download/" );
        magnetPreviewDir = PathJoiner.join(new StringBuilder(), magnetDir, "preview/" );
        smartTokStickerDir = PathJoiner.join(new StringBuilder(), appDir, "sticker_smarttok/" );


        // frameXmlDir, declared near the other late fields, is rebuilt here from the frameDir
        // assigned earlier in this method.
        frameXmlDir = PathJoiner.join(new StringBuilder(), frameDir, "xml/" );

        shadowRootDir = PathJoiner.join(new StringBuilder(), appDir, "shadow/" );
        emptyImagePath = PathJoiner.join(new StringBuilder(), appDir, "empty_image.png" );


        snsBookDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/snsbook/" );
        instagramDir = PathJoiner.join(new StringBuilder(), snsBookDir, "instagram/" );
        // A new array replaces the old one instead of its elements being overwritten, so code
        // still holding the previous array keeps the old paths. Index 0 stays an empty string, and
        // initialize's loop starts at 1.
        sharePlatformDirs = new String[]{
                "",
                PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/kakao/" ),
                PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/google/" ),
                PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/facebook/" ),
                PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/instagram/" ),
        };

        printPhotoDir = PathJoiner.join(new StringBuilder(), appDir, "printphoto/" );
        printPhotoPreviewDir = PathJoiner.join(new StringBuilder(), printPhotoDir, "preview/" );
        idPhotoDir = PathJoiner.join(new StringBuilder(), printPhotoDir, "idphoto/" );
        walletPhotoDir = PathJoiner.join(new StringBuilder(), printPhotoDir, "walletphoto/" );
        walletPhotoAltDir = PathJoiner.join(new StringBuilder(), printPhotoDir, "walletphoto/" );
        squarePhotoDir = PathJoiner.join(new StringBuilder(), printPhotoDir, "squarephoto/" );
        partitionPhotoDir = PathJoiner.join(new StringBuilder(), printPhotoDir, "partitionphoto/" );

        // A file inside tumblerDir, so it must stay below the tumblerDir assignment earlier in
        // this method.
        maskPath = PathJoiner.join(new StringBuilder(), tumblerDir, "mask.png" );



        bigPrintDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/bigprint/" );
        bigPrintBackgroundDir = PathJoiner.join(new StringBuilder(), bigPrintDir, "background/" );
        bigPrintIconDir = PathJoiner.join(new StringBuilder(), bigPrintDir, "icon/" );
        bigPrintXmlDir = PathJoiner.join(new StringBuilder(), bigPrintDir, "xml/" );
        bigPrintPreviewDir = PathJoiner.join(new StringBuilder(), bigPrintDir, "prevew/" );
        bigPrintShadowDir = PathJoiner.join(new StringBuilder(), bigPrintDir, "shadow/" );
        bigPrintLayoutDir = PathJoiner.join(new StringBuilder(), bigPrintDir, "layout/" );

        aluminumDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/aluminum/" );
        aluminumBackgroundDir = PathJoiner.join(new StringBuilder(), aluminumDir, "background/" );
        aluminumIconDir = PathJoiner.join(new StringBuilder(), aluminumDir, "icon/" );
        aluminumXmlDir = PathJoiner.join(new StringBuilder(), aluminumDir, "xml/" );
        aluminumPreviewDir = PathJoiner.join(new StringBuilder(), aluminumDir, "prevew/" );
        aluminumShadowDir = PathJoiner.join(new StringBuilder(), aluminumDir, "shadow/" );
        aluminumLayoutDir = PathJoiner.join(new StringBuilder(), aluminumDir, "layout/" );

        // The piece joined onto appDir here has no trailing '/', unlike most folder fields;
        // callers adding a file name to heicExtension must supply the separator.
        heicExtension = PathJoiner.join(new StringBuilder(), appDir, "heic" );

        transPhotocardRootDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/transphotocard/" );
        transPhotocardXmlDir =  PathJoiner.join(new StringBuilder(), transPhotocardRootDir, "xml/" );
        transPhotocardPreviewDir =  PathJoiner.join(new StringBuilder(), transPhotocardRootDir, "preview/" );
        transPhotocardBackgroundDir = PathJoiner.join(new StringBuilder(), transPhotocardRootDir, "background/" );
        transPhotocardIconDir = PathJoiner.join(new StringBuilder(), transPhotocardRootDir, "icon/" );

        photocardRootDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/photocard/" );
        photocardXmlDir =  PathJoiner.join(new StringBuilder(), photocardRootDir, "xml/" );
        photocardPreviewDir =  PathJoiner.join(new StringBuilder(), photocardRootDir, "preview/" );
        photocardBackgroundDir = PathJoiner.join(new StringBuilder(), photocardRootDir, "background/" );
        photocardIconDir = PathJoiner.join(new StringBuilder(), photocardRootDir, "icon/" );

        nameStickerRootDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/namesticker/" );
        nameStickerXmlDir =  PathJoiner.join(new StringBuilder(), nameStickerRootDir, "xml/" );
        nameStickerPreviewDir =  PathJoiner.join(new StringBuilder(), nameStickerRootDir, "preview/" );
        nameStickerBackgroundDir = PathJoiner.join(new StringBuilder(), nameStickerRootDir, "background/" );
        nameStickerIconDir = PathJoiner.join(new StringBuilder(), nameStickerRootDir, "icon/" );

        diagonalDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/diagonal/" );
        diagonalBackgroundDir = PathJoiner.join(new StringBuilder(), diagonalDir, "background/" );
        diagonalIconDir = PathJoiner.join(new StringBuilder(), diagonalDir, "icon/" );
        diagonalXmlDir = PathJoiner.join(new StringBuilder(), diagonalDir, "xml/" );
        diagonalPreviewDir = PathJoiner.join(new StringBuilder(), diagonalDir, "prevew/" );
        diagonalShadowDir = PathJoiner.join(new StringBuilder(), diagonalDir, "shadow/" );
        diagonalLayoutDir = PathJoiner.join(new StringBuilder(), diagonalDir, "layout/" );

        maskDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/mask/" );
        maskDownloadDir =  PathJoiner.join(new StringBuilder(), maskDir, "download/" );
        maskXmlDir = PathJoiner.join(new StringBuilder(), maskDir, "xml/" );

        apparelDir = PathJoiner.join(new StringBuilder(), appDir, "apperal/" );
        apparelBackgroundDir = PathJoiner.join(new StringBuilder(), apparelDir, "background/" );
        apparelIconDir = PathJoiner.join(new StringBuilder(), apparelDir, "icon/" );
        apparelXmlDir = PathJoiner.join(new StringBuilder(), apparelDir, "xml/" );
        apparelDownloadDir = PathJoiner.join(new StringBuilder(), apparelDir, "download/" );

        workDir = PathJoiner.join(new StringBuilder(), appDir, "work/" );
        workCacheDir = PathJoiner.join(new StringBuilder(), appDir, "work_cache/" );
        bookWorkDir = PathJoiner.join(new StringBuilder(), appDir, "book_work/" );
        bookTempDir = PathJoiner.join(new StringBuilder(), appDir, "book_temp/" );
        bookCacheDir = PathJoiner.join(new StringBuilder(), appDir, "book_cache/" );
        bookExtraDir = PathJoiner.join(new StringBuilder(), appDir, "book_extra/" );
        bookSpareDir = PathJoiner.join(new StringBuilder(), appDir, "book_spare/" );
        bookScratchDir = PathJoiner.join(new StringBuilder(), appDir, "book_scratch/" );
        bookStagingDir = PathJoiner.join(new StringBuilder(), appDir, "book_staging/" );
        printWorkDir = PathJoiner.join(new StringBuilder(), appDir, "print_work/" );
        printTempDir = PathJoiner.join(new StringBuilder(), appDir, "print_temp/" );
        printCacheDir = PathJoiner.join(new StringBuilder(), appDir, "print_cache/" );
        printExtraDir = PathJoiner.join(new StringBuilder(), appDir, "print_extra/" );
        printSpareDir = PathJoiner.join(new StringBuilder(), appDir, "print_spare/" );
        canvasWorkDir = PathJoiner.join(new StringBuilder(), appDir, "canvas_work/" );
        canvasTempDir = PathJoiner.join(new StringBuilder(), appDir, "canvas_temp/" );
        stickerWorkDir = PathJoiner.join(new StringBuilder(), appDir, "sticker_work/" );
        stickerTempDir = PathJoiner.join(new StringBuilder(), appDir, "sticker_temp/" );
        editWorkDir = PathJoiner.join(new StringBuilder(), appDir, "edit_work/" );
        editTempDir = PathJoiner.join(new StringBuilder(), appDir, "edit_temp/" );
        editCacheDir = PathJoiner.join(new StringBuilder(), appDir, "edit_cache/" );
        frameWorkDir = PathJoiner.join(new StringBuilder(), appDir, "frame_work/" );
        frameTempDir = PathJoiner.join(new StringBuilder(), appDir, "frame_temp/" );
        frameCacheDir = PathJoiner.join(new StringBuilder(), appDir, "frame_cache/" );
        frameExtraDir = PathJoiner.join(new StringBuilder(), appDir, "frame_extra/" );
        frameSpareDir = PathJoiner.join(new StringBuilder(), appDir, "frame_spare/" );
        imageWorkDir = PathJoiner.join(new StringBuilder(), appDir, "image_work/" );
        imageTempDir = PathJoiner.join(new StringBuilder(), appDir, "image_temp/" );
        imageCacheDir = PathJoiner.join(new StringBuilder(), appDir, "image_cache/" );
        imageExtraDir = PathJoiner.join(new StringBuilder(), appDir, "image_extra/" );
        imageSpareDir = PathJoiner.join(new StringBuilder(), appDir, "image_spare/" );
        photoFrameDir = PathJoiner.join(new StringBuilder(), appDir, "photoframe/" );
        photoFrameWorkDir = PathJoiner.join(new StringBuilder(), appDir, "photoframe_work/" );
        photoFrameTempDir = PathJoiner.join(new StringBuilder(), appDir, "photoframe_temp/" );
        photoFrameAssetDir = PathJoiner.join(new StringBuilder(), appDir, "photoframe_asset/" );
        frameImageDir = PathJoiner.join(new StringBuilder(), appDir, "frame_image/" );
        frameImageWorkDir = PathJoiner.join(new StringBuilder(), appDir, "frame_image_work/" );
        frameImageTempDir = PathJoiner.join(new StringBuilder(), appDir, "frame_image_temp/" );
        frameImageCacheDir = PathJoiner.join(new StringBuilder(), appDir, "frame_image_cache/" );
        frameImageExtraDir = PathJoiner.join(new StringBuilder(), appDir, "frame_image_extra/" );
        snsWorkDir = PathJoiner.join(new StringBuilder(), appDir, "sns_work/" );
        snsTempDir = PathJoiner.join(new StringBuilder(), appDir, "sns_temp/" );
        snsCacheDir = PathJoiner.join(new StringBuilder(), appDir, "sns_cache/" );
        albumWorkDir = PathJoiner.join(new StringBuilder(), appDir, "album_work/" );
        albumTempDir = PathJoiner.join(new StringBuilder(), appDir, "album_temp/" );
        albumCacheDir = PathJoiner.join(new StringBuilder(), appDir, "album_cache/" );
        albumBackgroundDir = PathJoiner.join(new StringBuilder(), appDir, "album_background/" );
        albumLayoutDir = PathJoiner.join(new StringBuilder(), appDir, "album_layout/" );
        designDir = PathJoiner.join(new StringBuilder(), appDir, "design/" );
        designWorkDir = PathJoiner.join(new StringBuilder(), appDir, "design_work/" );
        designTempDir = PathJoiner.join(new StringBuilder(), appDir, "design_temp/" );
        designCacheDir = PathJoiner.join(new StringBuilder(), appDir, "design_cache/" );
        designExtraDir = PathJoiner.join(new StringBuilder(), appDir, "design_extra/" );
        designSpareDir = PathJoiner.join(new StringBuilder(), appDir, "design_spare/" );
        persistentWorkDir = PathJoiner.join(new StringBuilder(), appDir, "persistent_work/" );
        persistentTempDir = PathJoiner.join(new StringBuilder(), appDir, "persistent_temp/" );
        bigPrintWorkDir = PathJoiner.join(new StringBuilder(), appDir, "bigprint_work/" );
        bigPrintTempDir = PathJoiner.join(new StringBuilder(), appDir, "bigprint_temp/" );
        bigPrintCacheDir = PathJoiner.join(new StringBuilder(), appDir, "bigprint_cache/" );
        aluminumWorkDir = PathJoiner.join(new StringBuilder(), appDir, "aluminum_work/" );
        aluminumTempDir = PathJoiner.join(new StringBuilder(), appDir, "aluminum_temp/" );
        aluminumCacheDir = PathJoiner.join(new StringBuilder(), appDir, "aluminum_cache/" );
        aluminumExtraDir = PathJoiner.join(new StringBuilder(), appDir, "aluminum_extra/" );
        maskWorkDir = PathJoiner.join(new StringBuilder(), appDir, "mask_work/" );
        diagonalWorkDir = PathJoiner.join(new StringBuilder(), appDir, "diagonal_work/" );
        diagonalTempDir = PathJoiner.join(new StringBuilder(), appDir, "diagonal_temp/" );
        diagonalCacheDir = PathJoiner.join(new StringBuilder(), appDir, "diagonal_cache/" );
        diagonalExtraDir = PathJoiner.join(new StringBuilder(), appDir, "diagonal_extra/" );
        cardWorkDir = PathJoiner.join(new StringBuilder(), appDir, "card_work/" );
        cardTempDir = PathJoiner.join(new StringBuilder(), appDir, "card_temp/" );
        photoCardWorkDir = PathJoiner.join(new StringBuilder(), appDir, "photocard_work/" );
        photoCardTempDir = PathJoiner.join(new StringBuilder(), appDir, "photocard_temp/" );
        photoCardCacheDir = PathJoiner.join(new StringBuilder(), appDir, "photocard_cache/" );
        photoCardExtraDir = PathJoiner.join(new StringBuilder(), appDir, "photocard_extra/" );
        photoCardSpareDir = PathJoiner.join(new StringBuilder(), appDir, "photocard_spare/" );
        photoCardScratchDir = PathJoiner.join(new StringBuilder(), appDir, "photocard_scratch/" );
        // paperBackgroundDir, paperLayoutDir and stickerFormDir copy fields rebuilt earlier in
        // this method, so these lines must stay after those assignments.
        paperBackgroundDir = outputBackgroundDir;
        paperLayoutDir = outputLayoutDir;
        convertedDir = PathJoiner.join(new StringBuilder(), appDir, "converted/" );
        bigPrintFrameDir = PathJoiner.join(new StringBuilder(), bigPrintDir, "frame/" );
        aluminumFrameDir = PathJoiner.join(new StringBuilder(), aluminumDir, "frame/" );
        diagonalFrameDir = PathJoiner.join(new StringBuilder(), diagonalDir, "frame/" );
        maskLayoutDir = PathJoiner.join(new StringBuilder(), maskDir, "layout/" );
        longStickerImageDir = PathJoiner.join(new StringBuilder(), longStickerRootDir, "image/" );
        stickerFormDir = stickerPDownloadDir;
        // polaroidFormDir sits under stickerRootDir, the sticker folder built from
        // externalRootDir, not under stickerPDir.
        polaroidFormDir = PathJoiner.join(new StringBuilder(), stickerRootDir, "polaroid_form/" );
    }

    public static int maxRetryCount = 3;
    public static String longStickerDismissKey = "longsticker_popup_dismiss";
    public static String defaultSizeCode = "2x6";
    /**
     * Initialized at class load from frameDir's load-time value, which works because frameDir is
     * declared above it; migrateStorage rebuilds both.
     */
    public static String frameXmlDir = PathJoiner.join(new StringBuilder(), frameDir, "xml/" );

    /**
     * A server-relative path with no host; it does not depend on externalRootDir and
     * migrateStorage leaves it unchanged.
     */
    public static String economicCouponPath = "service_s7/coupon/economic_coupon.asp";

    /**
     * A different folder from transPhotocardPrefixDir: this is '.Fenralix/transphotocard/' with
     * xml, preview, background and icon children, while the prefix builds sibling folders named
     * 'transphotocard_' plus a suffix. photocardRootDir and photocardPrefixDir below differ in the
     * same way.
     */
    public static String transPhotocardRootDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/transphotocard/" );
    public static String transPhotocardXmlDir =  PathJoiner.join(new StringBuilder(), transPhotocardRootDir, "xml/" );
    public static String transPhotocardPreviewDir =  PathJoiner.join(new StringBuilder(), transPhotocardRootDir, "preview/" );
    public static String transPhotocardBackgroundDir = PathJoiner.join(new StringBuilder(), transPhotocardRootDir, "background/" );
    public static String transPhotocardIconDir = PathJoiner.join(new StringBuilder(), transPhotocardRootDir, "icon/" );

    public static String photocardRootDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/photocard/" );
    public static String photocardXmlDir =  PathJoiner.join(new StringBuilder(), photocardRootDir, "xml/" );
    public static String photocardPreviewDir =  PathJoiner.join(new StringBuilder(), photocardRootDir, "preview/" );
    public static String photocardBackgroundDir = PathJoiner.join(new StringBuilder(), photocardRootDir, "background/" );
    public static String photocardIconDir = PathJoiner.join(new StringBuilder(), photocardRootDir, "icon/" );


    public static String shadowRootDir = PathJoiner.join(new StringBuilder(), appDir, "shadow/" );
    public static String emptyImagePath = PathJoiner.join(new StringBuilder(), appDir, "empty_image.png" );


    public static String snsBookDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/snsbook/" );
    public static String instagramDir = PathJoiner.join(new StringBuilder(), snsBookDir, "instagram/" );
    /**
     * Ends with the 'q=' parameter, so a search term is appended straight onto the end of this
     * string.
     */
    public static String photoSearchUrl = "https://app100.photoservice.example/service/search/index.asp?q=";

    /**
     * Four folders at indexes 1 to 4, each spelled out from externalRootDir; index 0 holds an
     * empty string and initialize's loop reads only indexes 1 to 4. migrateStorage replaces the
     * whole array.
     */
    public static String[] sharePlatformDirs = {
        "",
        PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/kakao/" ),
        PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/google/" ),
        PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/facebook/" ),
        PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/instagram/" ),
    };

    /**
     * Parent of the print photo subfolders declared further down; they are initialized after it,
     * so they join onto its load-time value.
     */
    public static String printPhotoDir = PathJoiner.join(new StringBuilder(), appDir, "printphoto/" );
    public static String printPhotoPreviewDir = PathJoiner.join(new StringBuilder(), printPhotoDir, "preview/" );

    /**
     * Six sizes, paired by index with sizeNamesInch, which adds ' inch' to each: index 3 is '8x10'
     * here and '8x10 inch' there.
     */
    public static final String[] sizeNames4x6 = {
        "4x6",
        "5x7",
        "6x8",
        "8x10",
        "11x14",
        "12x17",
    };
    public static final String[] sizeNamesInch = {
        "4x6 inch",
        "5x7 inch",
        "6x8 inch",
        "8x10 inch",
        "11x14 inch",
        "12x17 inch",
    };

    /**
     * The last four entries of sizeNames4x6, so index i here matches index i + 2 there: '6x8' is
     * at 0 here and at 2 in sizeNames4x6. sizeNamesShortInch relates to sizeNamesInch the same
     * way.
     */
    public static final String[] sizeNamesShort = {
            "6x8",
            "8x10",
            "11x14",
            "12x17",
    };
    public static final String[] sizeNamesShortInch = {
            "6x8 inch",
            "8x10 inch",
            "11x14 inch",
            "12x17 inch",
    };

    public static String idPhotoDir = PathJoiner.join(new StringBuilder(), printPhotoDir, "idphoto/" );
    public static String walletPhotoDir = PathJoiner.join(new StringBuilder(), printPhotoDir, "walletphoto/" );
    public static String walletPhotoAltDir = PathJoiner.join(new StringBuilder(), printPhotoDir, "walletphoto/" );
    public static String squarePhotoDir = PathJoiner.join(new StringBuilder(), printPhotoDir, "squarephoto/" );
    public static String partitionPhotoDir = PathJoiner.join(new StringBuilder(), printPhotoDir, "partitionphoto/" );

    /**
     * Three Korean label tables with exactly two entries each, so indexes 0 and 1 are the only
     * ones in range.
     */
    public static final String[] focusLabels = {
            "인화지맞춤",
            "이미지 맞춤",
    };
    public static final String[] textureLabels = {
            "테두리 있음",
            "테두리 없음",
    };
    public static final String[] dateLabels = {
            "촬영일 입력",
            "촬영일 미입력",
    };

    /**
     * Four codes, the same count as glossLabels, so index 2 gives 'pp' here and the third label
     * there. highGlossLabels has only three entries, so index 3 is out of range in it.
     */
    public static final String[] paperTypeCodes = {
            "gp",
            "mp",
            "pp",
            "lf",
    };
    /**
     * paperNames below refers to this same array object, not a copy; final fixes only the
     * reference, so writing an element through either name changes what both see.
     */
    public static final String[] glossLabels = {
            "유광",
            "무광",
            "프리미엄",
            "레이플렛",
    };
    /** The order form's name for glossLabels. */
    public static final String[] paperNames = glossLabels;
    public static final String[] highGlossLabels = {
            "고급유광지",
            "고급무광지",
            "프리미엄",
    };
    /**
     * Three labels, the same count as finishCodes, so index 1 gives the second label here and
     * 'mag' there.
     */
    public static final String[] buttonLabels = {
        "핀버튼",
        "자석버튼",
        "거울버튼",
    };
    public static final String[] finishCodes = {
            "pin",
            "mag",
            "mir"
    };

    /**
     * A file inside tumblerDir, built at class load from tumblerDir's load-time value and rebuilt
     * by migrateStorage after tumblerDir.
     */
    public static String maskPath = PathJoiner.join(new StringBuilder(), tumblerDir, "mask.png" );
    public static final String[] sizeCodes3 = {"3x5", "3x7"};
    public static final String[] typeLabels = {"고급형", "프리미엄"};

    /**
     * The bigPrint, aluminum and diagonal trees each have background, icon, xml, preview, shadow
     * and layout children, plus a 'frame/' child declared near the end of the class.
     */
    public static String bigPrintDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/bigprint/" );
    public static String bigPrintBackgroundDir = PathJoiner.join(new StringBuilder(), bigPrintDir, "background/" );
    public static String bigPrintIconDir = PathJoiner.join(new StringBuilder(), bigPrintDir, "icon/" );
    public static String bigPrintXmlDir = PathJoiner.join(new StringBuilder(), bigPrintDir, "xml/" );
    public static String bigPrintPreviewDir = PathJoiner.join(new StringBuilder(), bigPrintDir, "prevew/" );
    public static String bigPrintShadowDir = PathJoiner.join(new StringBuilder(), bigPrintDir, "shadow/" );
    public static String bigPrintLayoutDir = PathJoiner.join(new StringBuilder(), bigPrintDir, "layout/" );

    public static String aluminumDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/aluminum/" );
    public static String aluminumBackgroundDir = PathJoiner.join(new StringBuilder(), aluminumDir, "background/" );
    public static String aluminumIconDir = PathJoiner.join(new StringBuilder(), aluminumDir, "icon/" );
    public static String aluminumXmlDir = PathJoiner.join(new StringBuilder(), aluminumDir, "xml/" );
    public static String aluminumPreviewDir = PathJoiner.join(new StringBuilder(), aluminumDir, "prevew/" );
    public static String aluminumShadowDir = PathJoiner.join(new StringBuilder(), aluminumDir, "shadow/" );
    public static String aluminumLayoutDir = PathJoiner.join(new StringBuilder(), aluminumDir, "layout/" );

    public static String heicExtension = PathJoiner.join(new StringBuilder(), appDir, "heic" );

    public static String diagonalDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/diagonal/" );
    public static String diagonalBackgroundDir = PathJoiner.join(new StringBuilder(), diagonalDir, "background/" );
    public static String diagonalIconDir = PathJoiner.join(new StringBuilder(), diagonalDir, "icon/" );
    public static String diagonalXmlDir = PathJoiner.join(new StringBuilder(), diagonalDir, "xml/" );
    public static String diagonalPreviewDir = PathJoiner.join(new StringBuilder(), diagonalDir, "prevew/" );
    public static String diagonalShadowDir = PathJoiner.join(new StringBuilder(), diagonalDir, "shadow/" );
    public static String diagonalLayoutDir = PathJoiner.join(new StringBuilder(), diagonalDir, "layout/" );

    public static String nameStickerRootDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/namesticker/" );
    public static String nameStickerXmlDir =  PathJoiner.join(new StringBuilder(), nameStickerRootDir, "xml/" );
    public static String nameStickerPreviewDir =  PathJoiner.join(new StringBuilder(), nameStickerRootDir, "preview/" );
    public static String nameStickerBackgroundDir = PathJoiner.join(new StringBuilder(), nameStickerRootDir, "background/" );
    public static String nameStickerIconDir = PathJoiner.join(new StringBuilder(), nameStickerRootDir, "icon/" );

    /**
     * maskXmlDir and maskLayoutDir, declared lower down, also join onto this folder.
     */
    public static String maskDir = PathJoiner.join(new StringBuilder(), externalRootDir, "/.Fenralix/mask/" );
    public static String maskDownloadDir =  PathJoiner.join(new StringBuilder(), maskDir, "download/" );

    /**
     * Like the canvas and sticker trees, built from appDir rather than straight from
     * externalRootDir; initialize passes magnetDir and its download, xml, icon and preview
     * children to checkDir.
     */
    public static String magnetDir = PathJoiner.join(new StringBuilder(), appDir, "magnet_s1/" );
    public static String magnetBackgroundDir = PathJoiner.join(new StringBuilder(), magnetDir, "background/" );
    public static String magnetIconDir = PathJoiner.join(new StringBuilder(), magnetDir, "icon/" );
    public static String magnetXmlDir = PathJoiner.join(new StringBuilder(), magnetDir, "xml/" );
    public static String magnetDownloadDir = PathJoiner.join(new StringBuilder(), magnetDir, "download/" );
    public static String magnetPreviewDir = PathJoiner.join(new StringBuilder(), magnetDir, "preview/" );
    public static String smartTokStickerDir = PathJoiner.join(new StringBuilder(), appDir, "sticker_smarttok/" );
    public static String maskXmlDir = PathJoiner.join(new StringBuilder(), maskDir, "xml/" );

    public static String apparelDir = PathJoiner.join(new StringBuilder(), appDir, "apparel/" );
    public static String apparelBackgroundDir = PathJoiner.join(new StringBuilder(), apparelDir, "background/" );
    public static String apparelIconDir = PathJoiner.join(new StringBuilder(), apparelDir, "icon/" );
    public static String apparelXmlDir = PathJoiner.join(new StringBuilder(), apparelDir, "xml/" );
    public static String apparelDownloadDir = PathJoiner.join(new StringBuilder(), apparelDir, "download/" );

    public static String attendanceCheckPath = "service_s7/event/2023/230223_attendance/attendance_check.asp";

    /**
     * Scratch, work and asset folders that the upload dialog empties before it opens a cart item,
     * plus the form, design and frame folders that upload and the editors read from.
     */
    public static String workDir = PathJoiner.join(new StringBuilder(), appDir, "work/" );
    /**
     * Each folder in this group sits directly under appDir. initialize passes them to checkDir in
     * this same declaration order, and migrateStorage rebuilds them in this same order.
     */
    public static String workCacheDir = PathJoiner.join(new StringBuilder(), appDir, "work_cache/" );
    public static String bookWorkDir = PathJoiner.join(new StringBuilder(), appDir, "book_work/" );
    public static String bookTempDir = PathJoiner.join(new StringBuilder(), appDir, "book_temp/" );
    public static String bookCacheDir = PathJoiner.join(new StringBuilder(), appDir, "book_cache/" );
    public static String bookExtraDir = PathJoiner.join(new StringBuilder(), appDir, "book_extra/" );
    public static String bookSpareDir = PathJoiner.join(new StringBuilder(), appDir, "book_spare/" );
    public static String bookScratchDir = PathJoiner.join(new StringBuilder(), appDir, "book_scratch/" );
    public static String bookStagingDir = PathJoiner.join(new StringBuilder(), appDir, "book_staging/" );
    public static String printWorkDir = PathJoiner.join(new StringBuilder(), appDir, "print_work/" );
    public static String printTempDir = PathJoiner.join(new StringBuilder(), appDir, "print_temp/" );
    public static String printCacheDir = PathJoiner.join(new StringBuilder(), appDir, "print_cache/" );
    public static String printExtraDir = PathJoiner.join(new StringBuilder(), appDir, "print_extra/" );
    public static String printSpareDir = PathJoiner.join(new StringBuilder(), appDir, "print_spare/" );
    public static String canvasWorkDir = PathJoiner.join(new StringBuilder(), appDir, "canvas_work/" );
    public static String canvasTempDir = PathJoiner.join(new StringBuilder(), appDir, "canvas_temp/" );
    public static String stickerWorkDir = PathJoiner.join(new StringBuilder(), appDir, "sticker_work/" );
    public static String stickerTempDir = PathJoiner.join(new StringBuilder(), appDir, "sticker_temp/" );
    public static String editWorkDir = PathJoiner.join(new StringBuilder(), appDir, "edit_work/" );
    public static String editTempDir = PathJoiner.join(new StringBuilder(), appDir, "edit_temp/" );
    public static String editCacheDir = PathJoiner.join(new StringBuilder(), appDir, "edit_cache/" );
    public static String frameWorkDir = PathJoiner.join(new StringBuilder(), appDir, "frame_work/" );
    public static String frameTempDir = PathJoiner.join(new StringBuilder(), appDir, "frame_temp/" );
    public static String frameCacheDir = PathJoiner.join(new StringBuilder(), appDir, "frame_cache/" );
    public static String frameExtraDir = PathJoiner.join(new StringBuilder(), appDir, "frame_extra/" );
    public static String frameSpareDir = PathJoiner.join(new StringBuilder(), appDir, "frame_spare/" );
    public static String imageWorkDir = PathJoiner.join(new StringBuilder(), appDir, "image_work/" );
    public static String imageTempDir = PathJoiner.join(new StringBuilder(), appDir, "image_temp/" );
    public static String imageCacheDir = PathJoiner.join(new StringBuilder(), appDir, "image_cache/" );
    public static String imageExtraDir = PathJoiner.join(new StringBuilder(), appDir, "image_extra/" );
    public static String imageSpareDir = PathJoiner.join(new StringBuilder(), appDir, "image_spare/" );
    public static String photoFrameDir = PathJoiner.join(new StringBuilder(), appDir, "photoframe/" );
    public static String photoFrameWorkDir = PathJoiner.join(new StringBuilder(), appDir, "photoframe_work/" );
    public static String photoFrameTempDir = PathJoiner.join(new StringBuilder(), appDir, "photoframe_temp/" );
    public static String photoFrameAssetDir = PathJoiner.join(new StringBuilder(), appDir, "photoframe_asset/" );
    public static String frameImageDir = PathJoiner.join(new StringBuilder(), appDir, "frame_image/" );
    public static String frameImageWorkDir = PathJoiner.join(new StringBuilder(), appDir, "frame_image_work/" );
    public static String frameImageTempDir = PathJoiner.join(new StringBuilder(), appDir, "frame_image_temp/" );
    public static String frameImageCacheDir = PathJoiner.join(new StringBuilder(), appDir, "frame_image_cache/" );
    public static String frameImageExtraDir = PathJoiner.join(new StringBuilder(), appDir, "frame_image_extra/" );
    public static String snsWorkDir = PathJoiner.join(new StringBuilder(), appDir, "sns_work/" );
    public static String snsTempDir = PathJoiner.join(new StringBuilder(), appDir, "sns_temp/" );
    public static String snsCacheDir = PathJoiner.join(new StringBuilder(), appDir, "sns_cache/" );
    public static String albumWorkDir = PathJoiner.join(new StringBuilder(), appDir, "album_work/" );
    public static String albumTempDir = PathJoiner.join(new StringBuilder(), appDir, "album_temp/" );
    public static String albumCacheDir = PathJoiner.join(new StringBuilder(), appDir, "album_cache/" );
    public static String albumBackgroundDir = PathJoiner.join(new StringBuilder(), appDir, "album_background/" );
    public static String albumLayoutDir = PathJoiner.join(new StringBuilder(), appDir, "album_layout/" );
    public static String designDir = PathJoiner.join(new StringBuilder(), appDir, "design/" );
    public static String designWorkDir = PathJoiner.join(new StringBuilder(), appDir, "design_work/" );
    public static String designTempDir = PathJoiner.join(new StringBuilder(), appDir, "design_temp/" );
    public static String designCacheDir = PathJoiner.join(new StringBuilder(), appDir, "design_cache/" );
    public static String designExtraDir = PathJoiner.join(new StringBuilder(), appDir, "design_extra/" );
    public static String designSpareDir = PathJoiner.join(new StringBuilder(), appDir, "design_spare/" );
    public static String persistentWorkDir = PathJoiner.join(new StringBuilder(), appDir, "persistent_work/" );
    public static String persistentTempDir = PathJoiner.join(new StringBuilder(), appDir, "persistent_temp/" );
    public static String bigPrintWorkDir = PathJoiner.join(new StringBuilder(), appDir, "bigprint_work/" );
    public static String bigPrintTempDir = PathJoiner.join(new StringBuilder(), appDir, "bigprint_temp/" );
    public static String bigPrintCacheDir = PathJoiner.join(new StringBuilder(), appDir, "bigprint_cache/" );
    public static String aluminumWorkDir = PathJoiner.join(new StringBuilder(), appDir, "aluminum_work/" );
    public static String aluminumTempDir = PathJoiner.join(new StringBuilder(), appDir, "aluminum_temp/" );
    public static String aluminumCacheDir = PathJoiner.join(new StringBuilder(), appDir, "aluminum_cache/" );
    public static String aluminumExtraDir = PathJoiner.join(new StringBuilder(), appDir, "aluminum_extra/" );
    public static String maskWorkDir = PathJoiner.join(new StringBuilder(), appDir, "mask_work/" );
    public static String diagonalWorkDir = PathJoiner.join(new StringBuilder(), appDir, "diagonal_work/" );
    public static String diagonalTempDir = PathJoiner.join(new StringBuilder(), appDir, "diagonal_temp/" );
    public static String diagonalCacheDir = PathJoiner.join(new StringBuilder(), appDir, "diagonal_cache/" );
    public static String diagonalExtraDir = PathJoiner.join(new StringBuilder(), appDir, "diagonal_extra/" );
    public static String cardWorkDir = PathJoiner.join(new StringBuilder(), appDir, "card_work/" );
    public static String cardTempDir = PathJoiner.join(new StringBuilder(), appDir, "card_temp/" );
    public static String photoCardWorkDir = PathJoiner.join(new StringBuilder(), appDir, "photocard_work/" );
    public static String photoCardTempDir = PathJoiner.join(new StringBuilder(), appDir, "photocard_temp/" );
    public static String photoCardCacheDir = PathJoiner.join(new StringBuilder(), appDir, "photocard_cache/" );
    public static String photoCardExtraDir = PathJoiner.join(new StringBuilder(), appDir, "photocard_extra/" );
    public static String photoCardSpareDir = PathJoiner.join(new StringBuilder(), appDir, "photocard_spare/" );
    public static String photoCardScratchDir = PathJoiner.join(new StringBuilder(), appDir, "photocard_scratch/" );
    /** A paper output's page and layout files (output.PaperCatalog): where BookPageModel reads them. */
    public static String paperBackgroundDir = outputBackgroundDir;
    /**
     * Copies outputLayoutDir's String at load time, as paperBackgroundDir copies
     * outputBackgroundDir, so both pairs name the same folders until migrateStorage assigns them
     * again.
     */
    public static String paperLayoutDir = outputLayoutDir;
    public static String convertedDir = PathJoiner.join(new StringBuilder(), appDir, "converted/" );
    /**
     * bigPrintFrameDir, aluminumFrameDir and diagonalFrameDir join onto their product roots
     * declared above, so each is a 'frame/' child of that root.
     */
    public static String bigPrintFrameDir = PathJoiner.join(new StringBuilder(), bigPrintDir, "frame/" );
    public static String aluminumFrameDir = PathJoiner.join(new StringBuilder(), aluminumDir, "frame/" );
    public static String diagonalFrameDir = PathJoiner.join(new StringBuilder(), diagonalDir, "frame/" );
    public static String maskLayoutDir = PathJoiner.join(new StringBuilder(), maskDir, "layout/" );
    /**
     * A child of longStickerRootDir declared far from its siblings; initialize and migrateStorage
     * handle it with this late group, not with the other long sticker folders.
     */
    public static String longStickerImageDir = PathJoiner.join(new StringBuilder(), longStickerRootDir, "image/" );
    /** The sticker sheets' cut-out forms: files of the sticker design package, where the design update puts them. */
    public static String stickerFormDir = stickerPDownloadDir;
    /**
     * Initialized from stickerRootDir's load-time value, which is declared above it.
     */
    public static String polaroidFormDir = PathJoiner.join(new StringBuilder(), stickerRootDir, "polaroid_form/" );

    /**
     * The photo button colours, by colour index (IxriTraLayout.colorIndex), as the cart shows them.
     * No screen offers a colour choice, so every button has the one default colour.
     */
    public static final String[] buttonColorNames = {
            "기본",
    };
}
