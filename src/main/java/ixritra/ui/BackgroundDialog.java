/*
 * Shows a dialog that fills a grid with background thumbnails, three to a row, and dismisses once
 * a listener stores the tapped choice in its selection fields. onCreate merges the owned themes
 * from ThemeDatabase2 with the ThemeLoader2 catalog into themeList. It then starts
 * layoutWaitHandler, which waits for gridLayout to be laid out and hands control to
 * gridShowHandler. gridShowHandler hides the content, calls populateGrid, and shows the content
 * again when thumbnailProgressHandler reports the last thumbnail. When themeInfo.type is 0, eleven
 * numbered thumbnails are rendered in ThumbnailLoadTask; otherwise renderThumbnail runs inline for
 * each entry of displayedThemes. renderThumbnail draws a scaled-down background, the page icons
 * and a shadow strip onto a new bitmap.
 */
package ixritra.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import photo.db.ThemeDatabase2;
import app.book.model.BookAssets;
import app.book.model.PageView;
import app.book.model.TextSettings;
import fenralix.app.R;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import app.cydavan.ThemeLoader2;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class BackgroundDialog extends Dialog
{
  /**
   * Holds -1 until a thumbnail is tapped. ThemePickListener stores the 1-based tag of the numbered
   * cells (1 to 11), and ThumbnailClickListener stores the 0-based index into displayedThemes.
   */
  public int selectedIndex = -1;
  /**
   * Written by ThumbnailClickListener from the tapped theme's memo and repeatCount.
   */
  public String selectedThemeKey = "";
  public int selectedThemeType = 1;

  /**
   * Starts as themeInfo.themeKey. onCreate matches it against each theme's memo to pick
   * currentThemeName and selectedTheme, and renderThumbnail passes it to PageView.
   */
  public String currentThemeKey = "";
  public String currentThemeName = "";

  /**
   * Mirrors the chkApplyAll checkbox and is updated each time the box is clicked.
   */
  public boolean applyToAll = false;

  public PageView themeInfo;
  /**
   * Copied from themeInfo.themeId by the constructor. It chooses the ThemeLoader2 source, the
   * database rows and the cover shadow offsets in renderThumbnail.
   */
  public int themeType = 1;
  public TextSettings selectedTheme;
  /**
   * Starts as themeInfo.displayMode and is overwritten with the repeatCount of a theme picked from
   * the name list or iterated in populateGrid. ThemePickListener ignores taps while it is 2 and
   * selectedTheme.padding is nonzero.
   */
  public int displayMode = 1;
  public Context context;
  public LinearLayout gridLayout;
  /**
   * Both shadows are decoded anew by each populateGrid call before any thumbnail is rendered, so
   * renderThumbnail finds them set.
   */
  public Bitmap coverShadow;
  public Bitmap pageShadow;
  /**
   * Owned themes come first, then the catalog themes that no owned theme matched by colorIndex.
   * themeNames holds their text in the same order.
   */
  public ArrayList<TextSettings> themeList = new ArrayList<>();
  /**
   * After onCreate this is the same list object as themeList, so name-picker positions and grid
   * tags index both lists.
   */
  public ArrayList<TextSettings> displayedThemes = new ArrayList<>();
  public ArrayList<TextSettings> ownedThemes = new ArrayList<>();
  public ArrayList<String> themeNames = new ArrayList<>();

  /**
   * Polls every 50 ms until gridLayout has a nonzero width, meaning it has been laid out, and only
   * then asks gridShowHandler to build the grid.
   */
  public final Handler layoutWaitHandler = new Handler(new Handler.Callback()//리스트 만들기 그리드레이아웃을 기다리는 핸들러
  {
    public boolean handleMessage(Message message)
    {
      if (BackgroundDialog.this.gridLayout.getWidth() <= 0) {
        layoutWaitHandler.sendEmptyMessageDelayed(0, 50L);
      }
      else
      {
        gridShowHandler.sendEmptyMessage(0);
      }
      return true;
    }
  });
  /**
   * Builds the grid in three queued steps. Step 0 hides the scroll view and header and queues step
   * 1, and step 1 fills the grid. Step 2, sent by thumbnailProgressHandler when the last thumbnail
   * reports, shows the content again, hides the loading layout and stops the loading animation.
   * Queuing step 1 means populateGrid runs in a later message than the visibility change.
   */
  public final Handler gridShowHandler = new Handler(new Handler.Callback()
  {
    public boolean handleMessage(Message message)
    {
      if (message.what == 0)//그리드 뷰만들기 시작
      {
        findViewById(R.id.scrollView).setVisibility(View.GONE);
        findViewById(R.id.dlg_header).setVisibility(View.GONE);

        gridShowHandler.sendEmptyMessage(1);
      }
      else if (message.what == 1)
      {
        populateGrid(BackgroundDialog.this);//썸네일 이미지들 만들기
      }
      else if (message.what == 2)//그리드 완성 후
      {
        findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
        findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutLoading).setVisibility(View.GONE);
        loadingAnimHandler.removeMessages(0);
      }
      return true;
    }
  });
  /**
   * msg.what is a progress number written into txtLoading as n/total, where total is 11 when
   * themeInfo.type is 0 and displayedThemes.size() otherwise. Reaching the total reveals the grid.
   * Example: with 5 themes, populateGrid sends 0 and then 1 to 5 after each cell, and 5 sends step
   * 2 to gridShowHandler.
   */
  public final Handler thumbnailProgressHandler = new Handler(new Handler.Callback() { // 썸네일 로드 진행 표시

    public boolean handleMessage(Message msg) {
      int size = themeInfo.type == 0 ? 11 : displayedThemes.size();
      if(themeInfo.type == 0) {
        if (themeInfo.themeId == 3 || themeInfo.themeId == 2 || themeInfo.themeId == 5 || themeInfo.themeId == 8 || themeInfo.themeId == 6)
           ((TextView)findViewById(R.id.txtLoading)).setText(new StringBuilder().append("포토북 디자인을 불러오는 중입니다 ").append("(").append(msg.what).append("/11)").toString());
        else
          ((TextView)findViewById(R.id.txtLoading)).setText(new StringBuilder().append("포토북 디자인을 불러오는 중입니다 ").append("(").append(msg.what).append("/11)").toString());
      }
      else
        ((TextView)findViewById(R.id.txtLoading)).setText(new StringBuilder().append("포토북 디자인을 불러오는 중입니다 ").append("(").append(msg.what).append("/").append(displayedThemes.size()).append(")").toString());
      // For type 0 the number is the index of the thumbnail that just finished, so the grid is
      // revealed when the task for index 11 completes.
      if ((msg.what == size) && (themeInfo.type == 0)) {
        gridShowHandler.sendEmptyMessage(2);
      }
      else if ((msg.what == displayedThemes.size()) && (themeInfo.type != 0)){
        gridShowHandler.sendEmptyMessage(2);
      }

      return false;
    }
  });

  /**
   * Renders one numbered thumbnail off the main thread through renderThumbnail and sets it on its
   * ImageView afterwards. The view is held through a WeakReference so that a pending task does not
   * keep it reachable.
   */
  public class ThumbnailLoadTask extends AsyncTask
  {
    public int thumbnailIndex;
    public final WeakReference<ImageView> imageRef;

    public Object doInBackground(Object[] params)
    {
      return BackgroundDialog.this.renderThumbnail(this.thumbnailIndex);//썸네일 사용할 배경등 로드
    }

    /**
     * A cancelled task is treated like a failed render, and the placeholder image is shown instead
     * of the result.
     */
    public void onPostExecute(Object result) {
      Bitmap bitmap = (Bitmap)result;
      if (isCancelled())
        bitmap = null;
      if (this.imageRef != null) {
        ImageView imageView = this.imageRef.get();
        if (imageView != null)
          if (bitmap != null)
            imageView.setImageBitmap(bitmap);
          else
            imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(R.drawable.no_image_camera));
      }
      // Sent even when rendering failed, so the progress still reaches 11 and the grid is
      // revealed.
      BackgroundDialog.this.thumbnailProgressHandler.sendEmptyMessage(this.thumbnailIndex);
    }

    public ThumbnailLoadTask(ImageView imageView, int index) {
      this.imageRef = new WeakReference<>(imageView);
      this.thumbnailIndex = index;
    }
  }

  /**
   * Loads the animated loading resource into imgLoading with Glide and re-posts itself every 100
   * ms. gridShowHandler's step 2 removes the pending message, which stops the loop.
   */
  public Handler loadingAnimHandler = new Handler() {
    public void handleMessage(Message message) {
      try
      {
        com.bumptech.glide.request.target.DrawableImageViewTarget target = new com.bumptech.glide.request.target.DrawableImageViewTarget((ImageView) findViewById(R.id.imgLoading));
        com.bumptech.glide.Glide.with(getContext()).load(R.raw.loading_icon).into(target);

      } catch (Exception e) {
        e.printStackTrace();
      }
      Log.e("LoadingImageHandler", "Cur Image index = 0");
      loadingAnimHandler.sendEmptyMessageDelayed(0, 100);
    }
  };

  /**
   * Builds the merged theme list before anything is drawn, wires the theme-name picker and the
   * apply-all checkbox, and then starts layoutWaitHandler. The constructor must already have set
   * context, themeInfo and themeType.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setBackgroundDrawable(new ColorDrawable(0));
    setContentView(R.layout.dlg_background_design);
    setCanceledOnTouchOutside(true);
    ArrayList<TextSettings> allThemes = new ThemeLoader2(this.context, ImageUtils.getThemeSource(this.themeType)).themes;
    ThemeDatabase2 db = new ThemeDatabase2(this.context);
    db.open();
    // The database is closed right after loading, and ownedThemes is only read from here on.
    this.ownedThemes = db.loadThemes(this.themeType);
    db.database.close();
    Iterator<TextSettings> themeIterator = this.ownedThemes.iterator();
    // Each owned theme is replaced by the catalog entry with the same colorIndex. If the owned
    // alignment is lower than the catalog's, the entry gets padding 1 and repeatCount 2, which
    // ThumbnailClickListener ignores; otherwise it keeps the owned repeatCount. Example: owned
    // alignment 1 against catalog alignment 2 gives padding 1 and repeatCount 2. An owned theme
    // with no catalog match is added unchanged.
    while (themeIterator.hasNext()) {
      TextSettings owned = themeIterator.next();
      TextSettings local = owned;
      for (TextSettings theme : allThemes) {
        if (owned.colorIndex == theme.colorIndex) {
          local = theme;
          if (owned.alignment < local.alignment) {
            theme.padding = 1;
            local.repeatCount = 2;
          } else {
            local.repeatCount = owned.repeatCount;
          }
          break;
        }
      }
      this.themeList.add(local);
      this.themeNames.add(local.text);
      // The theme whose memo equals currentThemeKey supplies the shown name and selectedTheme. If
      // no theme matches, selectedTheme stays null.
      if (local.memo.equals(this.currentThemeKey)) {
        this.currentThemeName = local.text;
        this.selectedTheme = local;
      }

    }

    // The second pass adds each catalog theme whose colorIndex is not yet in themeList. These get
    // repeatCount 2 and padding 3, so ThumbnailClickListener ignores taps on them.
    themeIterator = allThemes.iterator();
    TextSettings localTheme = null;
    while (themeIterator.hasNext()) {
      localTheme = themeIterator.next();
      Iterator<TextSettings> listIterator = themeList.iterator();
      boolean found = false;
      while (listIterator.hasNext()) {
        if (listIterator.next().colorIndex == localTheme.colorIndex) {
          found = true;
        }
      }

      if (!found) {
        localTheme.repeatCount = 2;
        localTheme.padding = 3;
        themeList.add(localTheme);
        themeNames.add(localTheme.text);
        if (localTheme.memo.equals(this.currentThemeKey)) {
          this.currentThemeName = localTheme.text;
          this.selectedTheme = localTheme;
        }
      }
    }

    this.displayedThemes = this.themeList;
    ((TextView)findViewById(R.id.txtThemeName)).setText(this.currentThemeName);
    // The names are copied once here in themeList order, so the picker's which index points at the
    // same entry of displayedThemes.
    final String[] names = new String[this.themeNames.size()];
    this.themeNames.toArray(names);
    findViewById(R.id.txtThemeName).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(BackgroundDialog.this.context);
        builder.setTitle("테마선택");
        builder.setItems(names, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which) {
            // Choosing the theme that is already current does nothing. Another choice updates the
            // key, name, selectedTheme and displayMode, then rebuilds the grid directly without
            // gridShowHandler's hide step.
            if (!BackgroundDialog.this.currentThemeKey.equals(BackgroundDialog.this.displayedThemes.get(which).memo)) {
              BackgroundDialog.this.selectedTheme = BackgroundDialog.this.displayedThemes.get(which);
              BackgroundDialog.this.currentThemeKey = BackgroundDialog.this.selectedTheme.memo;
              BackgroundDialog.this.currentThemeName = BackgroundDialog.this.selectedTheme.text;
              BackgroundDialog.this.displayMode = BackgroundDialog.this.selectedTheme.repeatCount;
              ((TextView)BackgroundDialog.this.findViewById(R.id.txtThemeName)).setText(BackgroundDialog.this.currentThemeName);
              BackgroundDialog.populateGrid(BackgroundDialog.this);
            }
          }
        });
        builder.create().show();
      }
    });
    findViewById(R.id.chkApplyAll).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        BackgroundDialog.this.applyToAll = ((CheckBox)BackgroundDialog.this.findViewById(R.id.chkApplyAll)).isChecked();
      }
    });
    // Assigned before the first message is queued, because layoutWaitHandler reads it when that
    // message is handled.
    this.gridLayout = ((LinearLayout)findViewById(R.id.layoutList));

    this.layoutWaitHandler.sendEmptyMessage(0);
  }

  /**
   * Rebuilds the grid from scratch: progress is reset to 0, old cells are removed and the shadows
   * are decoded, then the layout depends on themeInfo.type. A new horizontal row is added whenever
   * the cell index is a multiple of 3.
   */
  public static void populateGrid(BackgroundDialog dialog) {
    dialog.thumbnailProgressHandler.sendEmptyMessage(0);
    dialog.gridLayout.removeAllViews();
    dialog.coverShadow = BitmapFactory.decodeResource(dialog.context.getResources(), R.drawable.thema_cover_shadow);
    dialog.pageShadow = BitmapFactory.decodeResource(dialog.context.getResources(), R.drawable.thema_page_shadow);
    AssetManager assets = dialog.context.getAssets();
    // Type 0 shows 11 numbered page designs of the current theme, together with the name picker
    // and the apply-all box. Other types list every theme in displayedThemes instead and set the
    // title for types 1, 2 and 3.
    if (dialog.themeInfo.type == 0) {
      dialog.findViewById(R.id.chkApplyAll).setVisibility(View.VISIBLE);
      ((TextView)dialog.findViewById(R.id.txtThemeName)).setVisibility(View.VISIBLE);

      int themeId = dialog.themeInfo.themeId;
      LinearLayout layoutRow = null;
      // Eleven cells in rows of three give rows of 3, 3, 3 and 2. Each cell's tag is its 1-based
      // number, which is also the index given to ThumbnailLoadTask and later reported as progress.
      for (int i = 0; i < 11; i++) {
        if (i % 3 == 0) {
          layoutRow = new LinearLayout(dialog.context);
          layoutRow.setOrientation(LinearLayout.HORIZONTAL);
          dialog.gridLayout.addView(layoutRow);
        }

        ImageView imageView = new ImageView(dialog.context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);//이미지 뷰 타입
        dialog.new ThumbnailLoadTask(imageView, i + 1).execute(new Void[0]);//썸네일 만들기 시작
        imageView.setTag(Integer.valueOf(i + 1));
        imageView.setOnClickListener(new ThemePickListener(dialog));
        TableRow.LayoutParams params;
        // Cells are 142 by 71 dp for themeId 3, 4, 5, 6, 8 or 9, and 111 by 71 dp otherwise, each
        // with a 1 dp right and bottom gap. TableRow.LayoutParams extends
        // LinearLayout.LayoutParams, so the row accepts it.
        if ((dialog.themeInfo.themeId == 3) || (dialog.themeInfo.themeId == 9) || (dialog.themeInfo.themeId == 5) || (dialog.themeInfo.themeId == 8) || (dialog.themeInfo.themeId == 4) || (dialog.themeInfo.themeId == 6)) {
          params = new TableRow.LayoutParams(ImageUtils.dpToPx(dialog.context, 142.0F), ImageUtils.dpToPx(dialog.context, 71.0F));
        } else {
          params = new TableRow.LayoutParams(ImageUtils.dpToPx(dialog.context, 111.0F), ImageUtils.dpToPx(dialog.context, 71.0F));
        }
        params.bottomMargin = ImageUtils.dpToPx(dialog.context, 1.0F);
        params.rightMargin = ImageUtils.dpToPx(dialog.context, 1.0F);
        layoutRow.addView(imageView, params);
      }
    } else {
      dialog.findViewById(R.id.chkApplyAll).setVisibility(View.GONE);
      ((TextView)dialog.findViewById(R.id.txtThemeName)).setVisibility(View.GONE);
      if(dialog.themeInfo.type == 1){
        ((TextView)dialog.findViewById(R.id.tvDlgTitle)).setText("커버배경선택");
      }
      else if(dialog.themeInfo.type == 2)
        ((TextView)dialog.findViewById(R.id.tvDlgTitle)).setText("프롤로그배경선택");
      else if(dialog.themeInfo.type == 3)
        ((TextView)dialog.findViewById(R.id.tvDlgTitle)).setText("에필로그배경선택");
      LinearLayout layoutRow = null;
      // Each theme becomes the dialog's current one before its thumbnail is rendered, because
      // renderThumbnail reads currentThemeKey and selectedTheme. After the loop these fields hold
      // the last theme's values. Rendering here is synchronous, unlike type 0.
      for (int i = 0; i < dialog.displayedThemes.size(); i++) {
        dialog.selectedTheme = dialog.displayedThemes.get(i);
        dialog.currentThemeKey = dialog.selectedTheme.memo;
        dialog.currentThemeName = dialog.selectedTheme.text;
        dialog.displayMode = dialog.selectedTheme.repeatCount;
        if (i % 3 == 0) {
          layoutRow = new LinearLayout(dialog.context);
          layoutRow.setOrientation(LinearLayout.HORIZONTAL);
          dialog.gridLayout.addView(layoutRow);
        }
        ImageView imageView = new ImageView(dialog.context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        Bitmap thumbnail = dialog.renderThumbnail(i);//썸네일 이미지 만들기

        // A failed render adds no cell but still reports i + 1, so the count reaches the total.
        // Its row was already created if i is a multiple of 3.
        if (thumbnail == null) {
          dialog.thumbnailProgressHandler.sendEmptyMessage(i + 1);//이미지 만드는게 넘어 가기
        }
        else {
          imageView.setImageBitmap(thumbnail);//이미지 로드

          // This 0-based index is the tag that ThumbnailClickListener uses to look the theme up in
          // displayedThemes.
          imageView.setTag(Integer.valueOf(i));
          imageView.setOnClickListener(new ThumbnailClickListener(dialog));
          TableRow.LayoutParams params;
          if ((dialog.themeInfo.themeId == 3) || (dialog.themeInfo.themeId == 9) || (dialog.themeInfo.themeId == 5) || (dialog.themeInfo.themeId == 8) || (dialog.themeInfo.themeId == 6) || (dialog.themeInfo.themeId == 4)) {
            params = new TableRow.LayoutParams(ImageUtils.dpToPx(dialog.context, 142.0F), ImageUtils.dpToPx(dialog.context, 71.0F));
          } else {
            params = new TableRow.LayoutParams(ImageUtils.dpToPx(dialog.context, 111.0F), ImageUtils.dpToPx(dialog.context, 71.0F));
          }
          params.bottomMargin = ImageUtils.dpToPx(dialog.context, 1.0F);
          params.rightMargin = ImageUtils.dpToPx(dialog.context, 1.0F);
          layoutRow.addView(imageView, params);
          dialog.thumbnailProgressHandler.sendEmptyMessage(i + 1);
        }
      }
    }
  }

  /**
   * Draws one thumbnail: the page background, then each icon at its scaled position, then a shadow
   * strip. Any exception, including one from a null selectedTheme, is logged and returns null. An
   * icon that fails to load is skipped.
   */
  public Bitmap renderThumbnail(int index) {
    int thumbnailWidth;
    int thumbnailHeight;
    try
    {
      PageView pageView = new PageView(this.context, this.themeInfo.type, index, true, this.currentThemeKey, this.selectedTheme.repeatCount, this.themeType);
      // Covers (type 1) are scaled down by 8 and other pages by 10. Example: a 1600 by 800 page
      // gives a 200 by 100 cover thumbnail or a 160 by 80 page thumbnail, with integer division
      // dropping any remainder.
      byte thumbnailScale;
      if (pageView.type == 1)
        thumbnailScale = 8;
      else {
        thumbnailScale = 10;
      }
      thumbnailWidth = (int)pageView.getWidth() / thumbnailScale;
      thumbnailHeight = (int)pageView.getHeight() / thumbnailScale;

      Bitmap thumbnailBitmap = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
      Canvas thumbnailCanvas = new Canvas(thumbnailBitmap);
      String backgroundPath = String.format("background/%s", new Object[] { pageView.getBackgroundName() });
      // The background is read from the theme directory when displayMode is not 1 and the page is
      // either downloaded or has a type other than 0 and 2. Otherwise it comes from the app assets
      // under background/.
      if ((pageView.displayMode != 1) && ((pageView.downloaded) || ((pageView.type != 0) && (pageView.type != 2)))) {
        FileInputStream fis = new FileInputStream(StoragePaths.themeDir + backgroundPath);
        Drawable backgroundDrawable = new BitmapDrawable(fis);
        fis.close();
        backgroundDrawable.setBounds(0, 0, thumbnailWidth, thumbnailHeight);
        backgroundDrawable.draw(thumbnailCanvas);
      }
      else {
        AssetManager assets = this.context.getAssets();
        Log.e("load page background", backgroundPath);
        InputStream is = assets.open(backgroundPath);
        Drawable backgroundDrawable = new BitmapDrawable(is);
        is.close();

        backgroundDrawable.setBounds(0, 0, thumbnailWidth, thumbnailHeight);
        backgroundDrawable.draw(thumbnailCanvas);
      }
      Iterator<PageView.ThemeIconInfo> iconIterator = pageView.iconInfos.iterator();
      while (iconIterator.hasNext()) {
        PageView.ThemeIconInfo iconInfo = iconIterator.next();
        try
        {
          // Icon bounds are the page coordinates divided by the same scale. Example: left 400 and
          // width 200 at scale 10 give x1 40 and x2 60.
          int x1 = (int)iconInfo.left / thumbnailScale;
          int y1 = (int)iconInfo.top / thumbnailScale;
          int x2 = (int)(iconInfo.left + iconInfo.width) / thumbnailScale;
          int y2 = (int)(iconInfo.top + iconInfo.height) / thumbnailScale;

          BitmapDrawable iconInfoDrawable = null;

          // This one file name, and every icon in displayMode 1, is read from assets; other icons
          // come from the theme directory.
          if ((iconInfo.fileName.equals("ico_01_107.png")) || (pageView.displayMode == 1)) {
            AssetManager assets = this.context.getAssets();
            InputStream is = new BufferedInputStream(assets.open("background/" + iconInfo.fileName));
            iconInfoDrawable = new BitmapDrawable(is);
            is.close();
          } else try {
            FileInputStream fis = new FileInputStream(StoragePaths.themeDir + "background/" + iconInfo.fileName);
            iconInfoDrawable = new BitmapDrawable(fis);
            fis.close();
          } catch (FileNotFoundException notFound) {
            // 파일이 없으면 배경을 내려받은 뒤 다시 읽기
            new BookAssets(this.context, pageView.themeKey, pageView.themeName).downloadBackground();
            FileInputStream fin = new FileInputStream(StoragePaths.themeDir + "background/" + iconInfo.fileName);
            iconInfoDrawable = new BitmapDrawable(fin);
            fin.close();
          } catch (OutOfMemoryError error) {
            error.printStackTrace();
          }

          // The icon is first scaled to its full page size and then drawn into the smaller
          // thumbnail bounds, which shrinks it again.
          Bitmap iconBitmap = Bitmap.createBitmap(iconInfoDrawable.getBitmap());
          BitmapDrawable bitmap = new BitmapDrawable(Bitmap.createScaledBitmap(iconBitmap, (int)iconInfo.width, (int)iconInfo.height, true));
          bitmap.setBounds(x1, y1, x2, y2);
          bitmap.draw(thumbnailCanvas);
        } catch (Exception e) {
          Log.e("Load icon error", "s_" + iconInfo.fileName);
          e.printStackTrace();
        }
      }

      // For covers, the two size variables are reused as the left and right edges of the shadow
      // strip. Left is half the thumbnail width minus the shadow width over d, and right is half
      // the width plus three times that amount. d is 5 for themeType 1; 7 for 2, 4, 6 and 7; and 4
      // for 3, 5, 8 and 9. Example: width 200, shadow 40 and themeType 1 give 92 to 124.
      if (pageView.type == 1) {
        BitmapDrawable drawable;
        Bitmap coverShadowBitmap = this.coverShadow;
        Log.d("TEST", "TYPE="+themeType);
        switch (this.themeType){
          case 1:
            thumbnailWidth = (int)(thumbnailBitmap.getWidth() / 2.0F - coverShadowBitmap.getWidth() / 5.0F);
            thumbnailHeight = (int)(thumbnailBitmap.getWidth() / 2.0F + coverShadowBitmap.getWidth() / 5.0F * 3.0F);
            break;
          case 2:
            thumbnailWidth = (int)(thumbnailBitmap.getWidth() / 2.0F - coverShadowBitmap.getWidth() / 7.0F);
            thumbnailHeight = (int)(thumbnailBitmap.getWidth() / 2.0F + coverShadowBitmap.getWidth() / 7.0F * 3.0F);
            break;
          case 3:
            thumbnailWidth = (int)(thumbnailBitmap.getWidth() / 2.0F - coverShadowBitmap.getWidth() / 4.0F);
            thumbnailHeight = (int)(thumbnailBitmap.getWidth() / 2.0F + coverShadowBitmap.getWidth() / 4.0F * 3.0F);
            break;
          case 4:
            thumbnailWidth = (int)(thumbnailBitmap.getWidth() / 2.0F - coverShadowBitmap.getWidth() / 7.0F);
            thumbnailHeight = (int)(thumbnailBitmap.getWidth() / 2.0F + coverShadowBitmap.getWidth() / 7.0F * 3.0F);
            break;
          case 5:
            thumbnailWidth = (int)(thumbnailBitmap.getWidth() / 2.0F - coverShadowBitmap.getWidth() / 4.0F);
            thumbnailHeight = (int)(thumbnailBitmap.getWidth() / 2.0F + coverShadowBitmap.getWidth() / 4.0F * 3.0F);
            break;
          case 6:
            thumbnailWidth = (int)(thumbnailBitmap.getWidth() / 2.0F - coverShadowBitmap.getWidth() / 7.0F);
            thumbnailHeight = (int)(thumbnailBitmap.getWidth() / 2.0F + coverShadowBitmap.getWidth() / 7.0F * 3.0F);
            break;
          case 7:
            thumbnailWidth = (int)(thumbnailBitmap.getWidth() / 2.0F - coverShadowBitmap.getWidth() / 7.0F);
            thumbnailHeight = (int)(thumbnailBitmap.getWidth() / 2.0F + coverShadowBitmap.getWidth() / 7.0F * 3.0F);
            break;
          case 8:
            thumbnailWidth = (int)(thumbnailBitmap.getWidth() / 2.0F - coverShadowBitmap.getWidth() / 4.0F);
            thumbnailHeight = (int)(thumbnailBitmap.getWidth() / 2.0F + coverShadowBitmap.getWidth() / 4.0F * 3.0F);
            break;
          case 9:
            thumbnailWidth = (int)(thumbnailBitmap.getWidth() / 2.0F - coverShadowBitmap.getWidth() / 4.0F);
            thumbnailHeight = (int)(thumbnailBitmap.getWidth() / 2.0F + coverShadowBitmap.getWidth() / 4.0F * 3.0F);
            break;
          // Any other themeType sets both edges to 0, which gives a zero-width strip.
          default:
            thumbnailWidth = 0;
            thumbnailHeight = 0;
            break;
        }
        drawable = new BitmapDrawable(coverShadowBitmap);
        drawable.setBounds(thumbnailWidth, 0, thumbnailHeight, thumbnailBitmap.getHeight());
        drawable.draw(thumbnailCanvas);
      } else {
        // Other pages get the page shadow centred on the middle at full height. Example: width 160
        // and shadow 20 give 70 to 90.
        Bitmap pageShadowBitmap = this.pageShadow;
        thumbnailWidth = thumbnailBitmap.getWidth() / 2 - pageShadowBitmap.getWidth() / 2;
        thumbnailHeight = thumbnailBitmap.getWidth() / 2 + pageShadowBitmap.getWidth() / 2;
        Drawable coverDrawable = new BitmapDrawable(pageShadowBitmap);
        coverDrawable.setBounds(thumbnailWidth, 0, thumbnailHeight, thumbnailBitmap.getHeight());
        coverDrawable.draw(thumbnailCanvas);
      }
      return thumbnailBitmap;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Takes the current key, themeType and displayMode from the given PageView, with themeType taken
   * from its themeId.
   */
  public BackgroundDialog(Context context, PageView themeInfo)
  {
    super(context);
    this.context = context;
    this.themeInfo = themeInfo;
    this.currentThemeKey = themeInfo.themeKey;
    this.themeType = themeInfo.themeId;
    this.displayMode = themeInfo.displayMode;
  }

}
