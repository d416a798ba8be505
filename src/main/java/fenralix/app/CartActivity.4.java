package fenralix.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.aluminum.util.ModelNameUtil;
import app.book.model.CartItem2;
import app.book.model.CouponEvent;
import app.book.model.PriceOptions;
import app.calendar.CalendarProduct;
import app.cart.CartTextBuilder;
import app.dica.DicaBookData;
import app.format.ProgressTextFormatter;
import app.format.UrlBuilder;
import app.ixritra.ui.IxriTraProject;
import app.storage.CartItemTask;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import app.task.TaskArgs;
import app.upload.ConfirmDialog;
import app.upload.ProgressDialog;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;
import photo.db.UploadSession;
import fenralix.app.dicabook.DicaBookEditActivity;
import fenralix.app.dicabook.simplebook.DicaBookMakeProductActivity;
import fenralix.app.newcalendar.CalendarDesignUpdateActivity;
import fenralix.app.newcalendar.CalendarEditActivity;
import fenralix.app.newcalendar.CalendarEditLandscapeActivity;
import fenralix.app.newcalendar.newcalendar_s8.CalendarS8_DesignUpdateActivity;
import fenralix.app.newphotobook.GroupedTemplate;
import fenralix.app.newphotobook.IxriTraMakeProductActivity;

public class CartActivity extends PhotoActivity implements View.OnClickListener {
  public static final int DEFAULT_REQUEST_CODE;

  public CartItemTask cartTask;
  public ProgressDialog progressDialog;

  public RelativeLayout emptyStateLayout;
  public RelativeLayout headerLayout;
  public EditText multiDeliveryCountInput;
  public RelativeLayout checkoutLayout;
  public LinearLayout cartItemList;
  public LinearLayout bottomBar;

  public TextView countText;
  public TextView totalPriceText;

  public TextView deliveryFeeText;
  public TextView discountText;
  public String couponCode;
  public String amounts;
  public UploadSession cartDatabase;
  public ArrayList<CartItem2> cartItems = new ArrayList<>();
  public ImageView thumbnailView;
  public int orderMode = 0;
  public CouponEvent cartSettings;
  public boolean accumulateExtra = false;
  public boolean busy;
  public boolean selectAllPending = false;
  public ArrayList<GroupedTemplate> ixriTraList = new ArrayList<>();

  /**
   * Rebuilds the whole cart list from a fresh database snapshot. Types 35, 9, 10 and 12 get a row;
   * any other type, and any item skipped by a `continue`, stays in cartItems with no row, so it is
   * still seen by the select-all loops. Each branch resets priceAdjust to 0 and recomputes
   * unitPrice before the row shows it.
   */
  public final void refreshCartItems() {
    // Old rows are dropped first, so calling this again never doubles the list.
    cartItemList.removeAllViews();
    UploadSession uploadSession = cartDatabase;
    uploadSession.refreshSnapshot();
    ArrayList<CartItem2> loadedItems = uploadSession.loadCartItems();
    // The list is replaced, not merged, so quantity and checked changes only survive a refresh if
    // the database holds them.
    this.cartItems = loadedItems;

    final LayoutInflater inflater = LayoutInflater.from(this);

    for (CartItem2 item : cartItems) {
      View rowView = null;
      int type = item.type;
      Bitmap bitmap;

      // Type 35 has no product record. Its name, option label and price all come from the option
      // data fetched through options[3].
      if (type == 35) {
        item.priceAdjust = 0;
        String optionData = item.options;
        if (optionData == null) {
          // An item with no option string gets no row and no computed price.
          continue;
        }

        // "^" is a regex metacharacter, so it must be escaped to split on the literal caret.
        String[] options = optionData.split("\\^");
        rowView = inflater.inflate(R.layout.cart_bookitem, null);

        // A missing or unreadable image only leaves the row without a picture; the row is still
        // built.
        try {
          bitmap = FileDownloader.loadBitmap(
              String.format("%s%s.png", StoragePaths.accessaryPrefixDir, String.valueOf(item.productId)), 512);
          ImageView imageView = rowView.findViewById(R.id.imgBookPhoto);
          imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
        }
        try {

          // Fields 3 and 5 are read below. With eight or fewer fields the row keeps its layout
          // defaults and the stored unitPrice.
          if (options.length > 7) {

            String[] colorSplit = options[5].split(",");
            String color = "";

            // The color is the second comma-separated part of the sixth option field
            if (colorSplit.length > 1) {
              color = colorSplit[1];
              color = color.replaceAll(" ", "");
            }

            JSONObject obj;

            try {
              obj = ImageUtils.fetchOptions(this, options[3]);

              String uid = obj.getString("option_uid");
              String[] uids = uid.split("\\^");
              // If no option uid matches the color, point stays 0, so the first option's price and
              // name are used.
              int point = 0;

              for (int i = 0; i < uids.length; i++) {

                if (color.equals(uids[i])) {
                  point = i;
                  break;
                }

              }

              String discountPrices = obj.getString("discount_price");
              String[] discountPriceArray = discountPrices.split("\\^");
              // The price and name lists are indexed by the uid's position, so all three "^" lists
              // must line up. A non-numeric price or a short list is caught below, and unitPrice
              // keeps its previous value.
              int price = Integer.parseInt(discountPriceArray[point]);
              item.unitPrice = price;

              TextView nameTextView;
              TextView optionTextView;
              String name = obj.getString("name");

              if (name != null) {
                nameTextView = rowView.findViewById(R.id.txtTitle);
                nameTextView.setText(name);
              }

              String optionNames = obj.getString("option_name");
              String[] optionNameArray = optionNames.split("\\^");

              if (optionNameArray[point] != null) {
                optionTextView = rowView.findViewById(R.id.txtBookType);
                optionTextView.setText(optionNameArray[point]);
              }

            } catch (JSONException e) {
              e.printStackTrace();
            }

          }

        } catch (Exception e) {
          e.printStackTrace();
        }

        Button upButton = (Button) rowView.findViewById(R.id.btnCountUp);
        Button downButton = (Button) rowView.findViewById(R.id.btnCountDown);
        final TextView priceTextView = rowView.findViewById(R.id.txtPriceValue);
        final TextView countTextView = rowView.findViewById(R.id.txtCount);

        // The row shows unitPrice × quantity, e.g. 12,500 × 3 = 37,500. The product is an int, so
        // with quantity capped at 9999 it stays in range only while unitPrice is below 214,769.
        UrlBuilder.bindCountText(androidx.appcompat.widget.a_2.b("%,d", new Object[] { item.unitPrice * item.quantity },
            new StringBuilder(), "원", priceTextView, ""), item.quantity, countTextView, item);
        // The count text carries the same view tags as the buttons, so its click listener can
        // update this row's price and count.
        countTextView.setTag(R.string.KEY_PARAM_1, priceTextView);
        countTextView.setTag(R.string.KEY_PARAM_2, countTextView);
        countTextView.setOnClickListener(new QuantityClickListener11(this, item));
        // The item is the default tag and the two views sit under keyed tags. The shared click
        // handlers read all three back from the clicked view.
        upButton.setTag(item);
        upButton.setTag(R.string.KEY_PARAM_1, priceTextView);
        upButton.setTag(R.string.KEY_PARAM_2, countTextView);
        downButton.setTag(item);
        downButton.setTag(R.string.KEY_PARAM_1, priceTextView);
        downButton.setTag(R.string.KEY_PARAM_2, countTextView);
        upButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            CartItem2 cartItem = (CartItem2) view.getTag();
            TextView priceView = (TextView) view.getTag(R.string.KEY_PARAM_1);
            TextView countView = (TextView) view.getTag(R.string.KEY_PARAM_2);

            // Quantity is held at 9999 or below.
            if (cartItem.quantity < 9999) {
              cartItem.quantity++;
            } else {
              cartItem.quantity = 9999;
            }

            StringBuilder priceText = CartTextBuilder.buildPriceText(CartActivity.this, item);
            androidx.appcompat.widget.e_2.f(androidx.appcompat.widget.a_2.b("%,d",
                new Object[] { cartItem.unitPrice * cartItem.quantity }, priceText, "원", priceView, " "),
                cartItem.quantity, countView);
            refreshOrderSummary();
          }
        });
        downButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            CartItem2 cartItem = (CartItem2) view.getTag();
            TextView priceView = (TextView) view.getTag(R.string.KEY_PARAM_1);
            TextView countView = (TextView) view.getTag(R.string.KEY_PARAM_2);

            // Quantity never drops below 1. At 1 the press changes nothing, and updateCartCount is
            // not called.
            if (cartItem.quantity > 1) {
              cartItem.quantity--;
              StringBuilder priceText = new StringBuilder();
              androidx.appcompat.widget.e_2.f(androidx.appcompat.widget.a_2.b("%,d",
                  new Object[] { cartItem.unitPrice * cartItem.quantity }, priceText, "원", priceView, ""),
                  cartItem.quantity, countView);
              refreshOrderSummary();
              CartActivity.updateCartCount(CartActivity.this, item);
            }
          }
        });

        // INVISIBLE rather than GONE keeps the button's space, so this row lines up with the other
        // item types.
        rowView.findViewById(R.id.btnEditBook).setVisibility(View.INVISIBLE);
        rowView.findViewById(R.id.btnEditBook).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            CartActivity.editCartItem(CartActivity.this, item);
          }
        });
        rowView.findViewById(R.id.btnCopy).setVisibility(View.INVISIBLE);

      } else {
        if (type == 9) { // Calendar
          CalendarProduct calendar = cartDatabase.findCalendar(item.productId);
          if (calendar == null) {
            continue;
          }

          item.priceAdjust = 0;

          // S8 calendars carry their own fixed price. Other calendars are priced from product code
          // and size.
          if (calendar.calendarType != null && calendar.calendarType.equals("S8")) {
            item.unitPrice = calendar.fixedPrice;
          } else {
            item.unitPrice = ImageUtils.calcPrice(this, calendar.productCode, calendar.sizeIndex);
          }

          rowView = inflater.inflate(R.layout.cart_bookitem, null);
          bitmap = FileDownloader.loadBitmap(
              String.format("%s%s.png", StoragePaths.ixritraPrefixDir, String.valueOf(calendar.productId)), 512);
          // For product code 21 a missing bitmap leaves the layout image in place. Every other
          // code sets the bitmap even when it is null.
          if (calendar.productCode != 21 || bitmap != null) {
            ImageView imageView = rowView.findViewById(R.id.imgBookPhoto);
            imageView.setImageBitmap(bitmap);
          }

          String title = calendar.title;
          if (calendar.productCode == 33) {
            title = "포토달력";
          }
          // "/n" here is the literal two-character marker, not a newline. Joining the tokens
          // removes the markers from the title.
          String[] tokens = title.split("/n");
          String displayTitle = "";
          for (int i = 0; i < tokens.length; i++) {
            displayTitle += tokens[i];
          }

          if (calendar.title.length() > 8) {
            displayTitle = calendar.title.substring(0, 8) + "...";
          }

          // sizeIndex must be a valid index into glossLabels, or this throws.
          String sizeInfo = " (" + StoragePaths.glossLabels[calendar.sizeIndex] + ")";
          String periodInfo = "";
          if (calendar.calendarType != null && calendar.calendarType.equals("S8")) {
            // For S8 the parenthesis opened here is closed by periodInfo's trailing ")".
            sizeInfo = " (" + StoragePaths.glossLabels[calendar.sizeIndex] + " / ";
            int monthsPerPeriod = ImageUtils.getPagesPerPeriod(calendar.productCode);
            int firstMonth = calendar.startMonth;
            int startYear = calendar.startYear;
            // Two pages are left out of the month count, and the extra -1 makes the end month
            // inclusive and zero-based. Example: startMonth 11, pageCount 14, 1 month per page
            // gives 11 + 12 - 2 = 21. That maps to month 21 % 12 + 1 = 10 of startYear + 21 / 12 =
            // startYear + 1.
            int endMonth = firstMonth + (calendar.pageCount - 2) / monthsPerPeriod - 1 - 1;
            int finalMonth = endMonth % 12 + 1;
            int finalYear = startYear + endMonth / 12;
            periodInfo = String.format("%d년 %d월 ~ %d년 %d월)", startYear, firstMonth, finalYear, finalMonth);
          }

          String calendarTypeName = ImageUtils.getTypeName(calendar.productCode);

          TextView titleView = (TextView) rowView.findViewById(R.id.txtTitle);
          titleView.setText(displayTitle);

          TextView typeView = (TextView) rowView.findViewById(R.id.txtBookType);
          typeView.setText(calendarTypeName + " 달력" + sizeInfo + periodInfo);

          Button increaseBtn = (Button) rowView.findViewById(R.id.btnCountUp);
          Button decreaseBtn = (Button) rowView.findViewById(R.id.btnCountDown);
          final TextView priceLabel = (TextView) rowView.findViewById(R.id.txtPriceValue);
          final TextView quantityLabel = (TextView) rowView.findViewById(R.id.txtCount);

          UrlBuilder.bindCountText(androidx.appcompat.widget.a_2.b("%,d", new Object[] { item.unitPrice * item.quantity },
              new StringBuilder(), "원", priceLabel, ""), item.quantity, quantityLabel, item);
          quantityLabel.setTag(R.string.KEY_PARAM_1, priceLabel);
          quantityLabel.setTag(R.string.KEY_PARAM_2, quantityLabel);
          quantityLabel.setOnClickListener(new QuantityClickListener1(this, item));

          increaseBtn.setTag(item);
          increaseBtn.setTag(R.string.KEY_PARAM_1, priceLabel);
          increaseBtn.setTag(R.string.KEY_PARAM_2, quantityLabel);
          decreaseBtn.setTag(item);
          decreaseBtn.setTag(R.string.KEY_PARAM_1, priceLabel);
          decreaseBtn.setTag(R.string.KEY_PARAM_2, quantityLabel);

          increaseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
              CartItem2 cartItem = (CartItem2) clickedView.getTag();
              TextView priceDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_1);
              TextView countDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_2);
              if (cartItem.quantity < 9999) {
                cartItem.quantity++;
              } else {
                cartItem.quantity = 9999;
              }

              StringBuilder priceBuilder = CartTextBuilder.buildPriceText(CartActivity.this, item);
              androidx.appcompat.widget.e_2.f(androidx.appcompat.widget.a_2.b("%,d",
                  new Object[] { cartItem.unitPrice * cartItem.quantity }, priceBuilder, "원", priceDisplay, " "),
                  cartItem.quantity, countDisplay);
              refreshOrderSummary();
            }
          });

          decreaseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
              CartItem2 cartItem = (CartItem2) clickedView.getTag();
              TextView priceDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_1);
              TextView countDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_2);
              if (cartItem.quantity > 1) {
                cartItem.quantity--;

                StringBuilder priceBuilder = new StringBuilder();
                androidx.appcompat.widget.e_2.f(androidx.appcompat.widget.a_2.b("%,d",
                    new Object[] { cartItem.unitPrice * cartItem.quantity }, priceBuilder, "원", priceDisplay, ""),
                    cartItem.quantity, countDisplay);
                refreshOrderSummary();
                CartActivity.updateCartCount(CartActivity.this, item);
              }
            }
          });

          Button editButton = rowView.findViewById(R.id.btnEditBook);
          editButton.setTag(calendar);
          rowView.findViewById(R.id.btnEditBook).setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
              CalendarProduct editCalendar = (CalendarProduct) clickedView.getTag();
              Intent calendarEditIntent = null;

              if (editCalendar.calendarType != null && editCalendar.calendarType.equals("S8")) {
                calendarEditIntent = new Intent(CartActivity.this, CalendarS8_DesignUpdateActivity.class);
              } else {
                calendarEditIntent = new Intent(CartActivity.this, CalendarDesignUpdateActivity.class);
              }

              // The item is handed over through static fields, set before startActivity, and the
              // calendar goes as an extra. The cart then finishes with no transition animation, so
              // leaving edit rebuilds the cart from the database.
              CalendarEditActivity.editItem = item;
              CalendarEditLandscapeActivity.editItem = CalendarEditActivity.editItem;
              calendarEditIntent.putExtra("Calendar", editCalendar);
              calendarEditIntent.putExtra("fromcart", true);
              CartActivity.this.startActivity(calendarEditIntent);
              CartActivity.this.overridePendingTransition(0, 0);
              CartActivity.this.finish();
            }
          });
        } else if (type != 12) {
          if (type == 10) { // Dica book
            DicaBookData dicaBook = cartDatabase.findDicaBook(item.productId);
            if (dicaBook == null) {
              continue;
            }

            item.priceAdjust = 0;
            // Page count, height and paper type are copied from the book onto the cart item before
            // pricing.
            item.pageCount = dicaBook.pageCount;
            item.height = dicaBook.height;
            item.paperType = dicaBook.paperType;

            // Version 1 books use the alternate edge-width and page-unit lookups. Both paths
            // subtract 16 from height before scaling.
            if (dicaBook.version != 1) {
              int edgeWidth1 = ImageUtils.getEdgeWidth(this, dicaBook.productCode);
              int adjustedPages1 = dicaBook.height - 16;
              int multiplier1 = ImageUtils.getPageUnit(this, dicaBook.productCode);
              item.unitPrice = ModelNameUtil.scaleAndOffset(multiplier1, adjustedPages1, 2, edgeWidth1);
            } else {
              int edgeWidth2 = ImageUtils.getEdgeWidthAlt(this, dicaBook.productCode);
              int adjustedPages2 = dicaBook.height - 16;
              int multiplier2 = ImageUtils.getPageUnitAlt(this, dicaBook.productCode);
              item.unitPrice = ModelNameUtil.scaleAndOffset(multiplier2, adjustedPages2, 2, edgeWidth2);
            }

            // A pro book's price replaces whichever value was just computed. Multiplication comes
            // before the integer halving: page unit 500, height 40, edge E gives 500 × 10 / 2 + E
            // = 2500 + E.
            if (ImageUtils.isProBook(dicaBook.productCode)) {
              int edgeWidth3 = ImageUtils.getEdgeWidth(this, dicaBook.productCode);
              int adjustedPages3 = dicaBook.height - 30;
              int multiplier3 = ImageUtils.getPageUnit(this, dicaBook.productCode);
              item.unitPrice = multiplier3 * adjustedPages3 / 2 + edgeWidth3;
            }

            rowView = inflater.inflate(R.layout.cart_bookitem, null);
            bitmap = FileDownloader.loadBitmap(
                String.format("%s%s.png", StoragePaths.ixritraPrefixDir, String.valueOf(dicaBook.productId)), 512);
            // The bitmap is set when it exists or when the product code has a preview, even if
            // that bitmap is null.
            if (bitmap != null || ImageUtils.hasPreview(dicaBook.productCode)) {
              ImageView imageView = rowView.findViewById(R.id.imgBookPhoto);
              imageView.setImageBitmap(bitmap);
            }

            String bookTitle = dicaBook.title;
            if (ImageUtils.isSimpleBook(dicaBook.productCode)) {
              bookTitle = "심플북";
            } else if (ImageUtils.isProBook(dicaBook.productCode)) {
              bookTitle = "프로포토북";
            }

            String[] titleTokens = bookTitle.split("/n");
            String displayTitle = "";
            for (int i = 0; i < titleTokens.length; i++) {
              displayTitle += titleTokens[i];
            }

            if (dicaBook.title.length() > 8) {
              displayTitle = dicaBook.title.substring(0, 8) + "...";
            }

            // paperType must be a valid index into glossLabels.
            String paperLabel = StoragePaths.glossLabels[dicaBook.paperType];
            TextView titleView = (TextView) rowView.findViewById(R.id.txtTitle);
            titleView.setText(displayTitle);

            if (ImageUtils.isSimpleBook(dicaBook.productCode)) {
              TextView typeView = (TextView) rowView.findViewById(R.id.txtBookType);
              String typeText = ImageUtils.getSimpleBookName(dicaBook.productCode) + " / 거치대";
              typeView.setText(typeText);
            } else if (ImageUtils.isProBook(dicaBook.productCode)) {
              String paperFinish = "중앙";
              // Side option "2" selects the alternative position label; any other value keeps the
              // default.
              if (dicaBook.sideOption.equals("2")) {
                paperFinish = "우측하단";
              }

              TextView typeView = (TextView) rowView.findViewById(R.id.txtBookType);
              StringBuilder typeText = new StringBuilder();
              typeText.append(ImageUtils.getBookName(dicaBook.productCode));
              typeText.append(" / 레더 / ");
              typeText.append(dicaBook.frameName);
              typeText.append(" / ");
              TaskArgs.appendSegments(typeText, dicaBook.bindingType, " / ", paperFinish, "/ ");
              ProgressTextFormatter.setFormattedText(typeText.append(dicaBook.coverType).append(" / "),
                  dicaBook.height, "p", typeView);
            } else {
              String styleLabel;
              // An "H" book code with version 1 is labelled soft cover. Other "H" books are hard
              // cover.
              if (ImageUtils.getBookCode(dicaBook.productCode).equals("H")) {
                if (dicaBook.version == 1) {
                  styleLabel = " 소프트커버 인화포토북 (";
                } else {
                  styleLabel = " 하드커버 인화포토북 (";
                }
              } else if (ImageUtils.getBookCode(dicaBook.productCode).equals("S")) {
                styleLabel = " 소프트커버 인화포토북 (";
              } else {
                styleLabel = " 레더/패브릭 인화포토북 (";
              }

              TextView typeView = (TextView) rowView.findViewById(R.id.txtBookType);
              String typeText = ImageUtils.getBookName(dicaBook.productCode) + styleLabel
                  + dicaBook.height + "P)";
              typeView.setText(typeText);
            }

            Button increaseBtn = (Button) rowView.findViewById(R.id.btnCountUp);
            Button decreaseBtn = (Button) rowView.findViewById(R.id.btnCountDown);
            final TextView priceLabel = (TextView) rowView.findViewById(R.id.txtPriceValue);
            final TextView quantityLabel = (TextView) rowView.findViewById(R.id.txtCount);

            UrlBuilder.bindCountText(androidx.appcompat.widget.a_2.b("%,d", new Object[] { item.unitPrice * item.quantity },
                new StringBuilder(), "원", priceLabel, ""), item.quantity, quantityLabel, item);
            quantityLabel.setTag(R.string.KEY_PARAM_1, priceLabel);
            quantityLabel.setTag(R.string.KEY_PARAM_2, quantityLabel);
            quantityLabel.setOnClickListener(new QuantityClickListener8(this, item));

            increaseBtn.setTag(item);
            increaseBtn.setTag(R.string.KEY_PARAM_1, priceLabel);
            increaseBtn.setTag(R.string.KEY_PARAM_2, quantityLabel);
            decreaseBtn.setTag(item);
            decreaseBtn.setTag(R.string.KEY_PARAM_1, priceLabel);
            decreaseBtn.setTag(R.string.KEY_PARAM_2, quantityLabel);

            increaseBtn.setOnClickListener(new View.OnClickListener() {
              public void onClick(View clickedView) {
                CartItem2 cartItem = (CartItem2) clickedView.getTag();
                TextView priceDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_1);
                TextView countDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_2);
                if (cartItem.quantity < 9999) {
                  cartItem.quantity++;
                } else {
                  cartItem.quantity = 9999;
                }

                StringBuilder priceBuilder = CartTextBuilder.buildPriceText(CartActivity.this, item);
                androidx.appcompat.widget.e_2.f(androidx.appcompat.widget.a_2.b("%,d",
                    new Object[] { cartItem.unitPrice * cartItem.quantity }, priceBuilder, "원", priceDisplay, " "),
                    cartItem.quantity, countDisplay);
                refreshOrderSummary();
              }
            });

            decreaseBtn.setOnClickListener(new View.OnClickListener() {
              public void onClick(View clickedView) {
                CartItem2 cartItem = (CartItem2) clickedView.getTag();
                TextView priceDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_1);
                TextView countDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_2);
                if (cartItem.quantity > 1) {
                  cartItem.quantity--;

                  StringBuilder priceBuilder = new StringBuilder();
                  androidx.appcompat.widget.e_2.f(androidx.appcompat.widget.a_2.b("%,d",
                      new Object[] { cartItem.unitPrice * cartItem.quantity }, priceBuilder, "원", priceDisplay, ""),
                      cartItem.quantity, countDisplay);
                  refreshOrderSummary();
                  CartActivity.updateCartCount(CartActivity.this, item);
                }
              }
            });

            Button editButton = rowView.findViewById(R.id.btnEditBook);
            editButton.setTag(dicaBook);
            rowView.findViewById(R.id.btnEditBook).setOnClickListener(new View.OnClickListener() {
              public void onClick(View clickedView) {
                DicaBookData product = (DicaBookData) clickedView.getTag();
                Intent editIntent = null;
                // The product code comes from the captured dicaBook and the version from the tag.
                // Both refer to the same object set on this button.
                if (ImageUtils.isSimpleBook(dicaBook.productCode)) {
                  editIntent = new Intent(CartActivity.this, DicaBookMakeProductActivity.class);
                  DicaBookEditActivity.editItem = item;
                } else if (ImageUtils.isProBook(dicaBook.productCode)) {
                  editIntent = new Intent(CartActivity.this,
                      fenralix.app.dicabook.probook.DicaBookMakeProductActivity.class);
                  DicaBookEditActivity.editItem = item;
                } else {
                  editIntent = new Intent(CartActivity.this,
                      fenralix.app.dicabook.DicaBookMakeProductActivity.class);
                  DicaBookEditActivity.editItem = item;
                  // Version 1 books open the old editor, and the old editor's static editItem is
                  // set as well.
                  if (product.version == 1) {
                    editIntent = new Intent(CartActivity.this,
                        fenralix.app.olddicabook.DicaBookMakeProductActivity.class);
                    fenralix.app.olddicabook.DicaBookEditActivity.editItem = item;
                  }
                }

                editIntent.putExtra("DicaBook", product);
                editIntent.putExtra("fromcart", true);
                CartActivity.this.startActivity(editIntent);
                CartActivity.this.overridePendingTransition(0, 0);
                CartActivity.this.finish();
              }
            });
          }
        } else { // Photo book
          final IxriTraProject product = cartDatabase.findIxriTra(item.productId);
          // With no name, currentIndex is flipped: 0 becomes 1 and any other value becomes 0. That
          // index then drives the size and paper-type lookups below.
          if (product.name == null) {
            product.currentIndex = product.currentIndex == 0 ? 1 : 0;
          }

          GroupedTemplate template = new GroupedTemplate();
          // The last group matching both product name and code wins. With no match, an empty
          // GroupedTemplate is used for the fallback lookups.
          for (int i = 0; i < ixriTraList.size(); i++) {
            GroupedTemplate group = ixriTraList.get(i);
            if (group.productName.equals(ImageUtils.getProductName(product.pageSpacing)) && group.productCode.equals(ImageUtils.getProductCode(product.pageSpacing))) {
              template = group;
            }
          }

          item.priceAdjust = 0;

          final PriceOptions options = findMatchingItem(product);
          int basePrice = options.basePrice;

          // -1 in PriceOptions means no stored price, so the value is looked up from the product
          // and template instead.
          if (basePrice == -1) {
            basePrice = ImageUtils.getBasePrice(product.pageSpacing, template,
                ImageUtils.getSizeIndex(product.pageSpacing, product.currentIndex));
          }

          int baseCoverPrice = 0;
          // Named products take their cover price from the same base-price lookup. Unnamed ones
          // choose by paper-type code, "gp", "mp" or other, each with its own -1 fallback.
          if (product.name != null) {
            baseCoverPrice = ImageUtils.getBasePrice(product.pageSpacing, template,
                ImageUtils.getSizeIndex(product.pageSpacing, product.currentIndex));
          } else if (StoragePaths.paperTypeCodes[product.currentIndex].equals("gp")) {
            baseCoverPrice = options.gpPrice;
            if (baseCoverPrice == -1) {
              baseCoverPrice = ImageUtils.getDefaultPrice(this, product.pageSpacing, product.currentIndex);
            }
          } else if (StoragePaths.paperTypeCodes[product.currentIndex].equals("mp")) {
            baseCoverPrice = options.mpPrice;
            if (baseCoverPrice == -1) {
              baseCoverPrice = ImageUtils.getDefaultPrice(this, product.pageSpacing, product.currentIndex);
            }
          } else {
            baseCoverPrice = options.defaultPrice;
            if (baseCoverPrice == -1) {
              baseCoverPrice = ImageUtils.getDefaultPrice(this, product.pageSpacing, product.currentIndex);
            }
          }

          int basePagePrice = 0;
          // Named products take the per-page price from the template. Unnamed ones use the "pp"
          // price or the general unit price, with a -1 fallback.
          if (product.name != null) {
            basePagePrice = ImageUtils.getUnitPrice(product.pageSpacing, template,
                ImageUtils.getSizeIndex(product.pageSpacing, product.currentIndex));
          } else if (StoragePaths.paperTypeCodes[product.currentIndex].equals("pp")) {
            basePagePrice = options.ppPrice;
            if (basePagePrice == -1) {
              basePagePrice = ImageUtils.getDefaultUnitPrice(this, product.pageSpacing, product.currentIndex);
            }
          } else {
            basePagePrice = options.unitPrice;
            if (basePagePrice == -1) {
              basePagePrice = ImageUtils.getDefaultUnitPrice(this, product.pageSpacing, product.currentIndex);
            }
          }

          // The base covers 22 pages, and each further pair adds one page price. Integer division
          // drops an odd page: 30 pages add 4 × page price, 23 pages add nothing. Below 22 pages
          // the term is negative. Unnamed products also add the cover price.
          if (product.name != null) {
            int pageCountExtra2 = product.pageCount - 22;
            item.unitPrice = pageCountExtra2 / 2 * basePagePrice + basePrice;
          } else {
            int totalPrice = basePrice + baseCoverPrice;
            int pageCountExtra3 = product.pageCount - 22;
            item.unitPrice = pageCountExtra3 / 2 * basePagePrice + totalPrice;
          }

          rowView = inflater.inflate(R.layout.cart_bookitem, null);
          bitmap = FileDownloader.loadBitmap(
              String.format("%s%s.png", StoragePaths.ixritraPrefixDir, String.valueOf(product.createdTime)), 512);
          // With no bitmap the layout's default image stays. "H" covers get rounded corners or a
          // frame, depending on usesSpecialCover.
          if (bitmap != null) {
            if (ImageUtils.getProductCode(product.pageSpacing).equals("H")) {
              if (ImageUtils.usesSpecialCover(product.pageSpacing)) {
                bitmap = ImageUtils.applyRoundCorners(this, bitmap, "");
                ImageView imageView = rowView.findViewById(R.id.imgBookPhoto);
                imageView.setImageBitmap(bitmap);
              } else {
                bitmap = ImageUtils.applyFrameEffect(this, bitmap, "");
                ImageView imageView = rowView.findViewById(R.id.imgBookPhoto);
                imageView.setImageBitmap(bitmap);
              }
            } else {
              ImageView imageView = rowView.findViewById(R.id.imgBookPhoto);
              imageView.setImageBitmap(bitmap);
            }
          }

          String displayTitle;
          // A null or empty title falls back to the memo.
          if (product.title == null || product.title.equals("")) {
            displayTitle = product.memo;
          } else {
            String[] titleTokens = product.title.split("/n");
            displayTitle = "";
            for (int i = 0; i < titleTokens.length; i++) {
              displayTitle += titleTokens[i];
            }

            if (product.title.length() > 8) {
              displayTitle = displayTitle.substring(0, 8) + "...";
            }
          }

          // imgAiro is shown only when the project has a cover flag and is removed from the layout
          // otherwise.
          if (product.hasCover) {
            rowView.findViewById(R.id.imgAiro).setVisibility(View.VISIBLE);
          } else {
            rowView.findViewById(R.id.imgAiro).setVisibility(View.GONE);
          }

          int sizeIndex = ImageUtils.getSizeIndex(product.pageSpacing, product.currentIndex);
          String sizeLabel = "" + ImageUtils.getSizeLabel(sizeIndex) + " ";

          TextView titleView = (TextView) rowView.findViewById(R.id.txtTitle);
          titleView.setText(displayTitle);

          StringBuilder bookTitle = new StringBuilder();
          bookTitle.append(ImageUtils.getProductName(product.pageSpacing));
          if (ImageUtils.getProductCode(product.pageSpacing).equals("H")) {
            bookTitle.append("하드커버 포토북 (");
          } else {
            bookTitle.append("소프트커버 포토북 (");
          }

          TextView bookTypeView = (TextView) rowView.findViewById(R.id.txtBookType);
          ProgressTextFormatter.setFormattedText(bookTitle.append(sizeLabel), product.pageCount, "P)", bookTypeView);

          Button increaseBtn = (Button) rowView.findViewById(R.id.btnCountUp);
          Button decreaseBtn = (Button) rowView.findViewById(R.id.btnCountDown);
          final TextView priceLabel = (TextView) rowView.findViewById(R.id.txtPriceValue);
          final TextView quantityLabel = (TextView) rowView.findViewById(R.id.txtCount);

          UrlBuilder.bindCountText(androidx.appcompat.widget.a_2.b("%,d", new Object[] { item.unitPrice * item.quantity },
              new StringBuilder(), "원", priceLabel, ""), item.quantity, quantityLabel, item);
          quantityLabel.setTag(R.string.KEY_PARAM_1, priceLabel);
          quantityLabel.setTag(R.string.KEY_PARAM_2, quantityLabel);
          quantityLabel.setOnClickListener(new QuantityClickListener9(this, item));

          increaseBtn.setTag(item);
          increaseBtn.setTag(R.string.KEY_PARAM_1, priceLabel);
          increaseBtn.setTag(R.string.KEY_PARAM_2, quantityLabel);
          decreaseBtn.setTag(item);
          decreaseBtn.setTag(R.string.KEY_PARAM_1, priceLabel);
          decreaseBtn.setTag(R.string.KEY_PARAM_2, quantityLabel);

          increaseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
              CartItem2 cartItem = (CartItem2) clickedView.getTag();
              TextView priceDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_1);
              TextView countDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_2);
              if (cartItem.quantity < 9999) {
                cartItem.quantity++;
              } else {
                cartItem.quantity = 9999;
              }

              item.quantity = cartItem.quantity;

              StringBuilder priceBuilder = CartTextBuilder.buildPriceText(CartActivity.this, item);
              androidx.appcompat.widget.e_2.f(androidx.appcompat.widget.a_2.b("%,d",
                  new Object[] { cartItem.unitPrice * cartItem.quantity }, priceBuilder, "원", priceDisplay, " "),
                  cartItem.quantity, countDisplay);
              refreshOrderSummary();
            }
          });

          decreaseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
              CartItem2 cartItem = (CartItem2) clickedView.getTag();
              TextView priceDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_1);
              TextView countDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_2);
              if (cartItem.quantity > 1) {
                cartItem.quantity--;

                StringBuilder priceBuilder = new StringBuilder();
                androidx.appcompat.widget.e_2.f(androidx.appcompat.widget.a_2.b("%,d",
                    new Object[] { cartItem.unitPrice * cartItem.quantity }, priceBuilder, "원", priceDisplay, ""),
                    cartItem.quantity, countDisplay);
                refreshOrderSummary();
                CartActivity.updateCartCount(CartActivity.this, item);
              }
            }
          });

          Button editButton = rowView.findViewById(R.id.btnEditBook);
          editButton.setTag(product);
          rowView.findViewById(R.id.btnEditBook).setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
              IxriTraProject project = (IxriTraProject) clickedView.getTag();
              Intent editIntent = new Intent(CartActivity.this, IxriTraMakeProductActivity.class);
              // The project and cart item go to the editor through static fields, not extras. They
              // must be set before startActivity.
              IxriTraMakeProductActivity.product = project;
              IxriTraMakeProductActivity.bookLayout = item;
              editIntent.putExtra("fromcart", true);
              CartActivity.this.startActivity(editIntent);
              CartActivity.this.overridePendingTransition(0, 0);
              CartActivity.this.finish();
            }
          });
        }
      }

      // Only items that produced a row get copy and selection handling, and only those are added
      // to the list.
      if (rowView != null) {
        rowView.findViewById(R.id.btnCopy).setTag(item);
        rowView.findViewById(R.id.btnCopy).setOnClickListener(new View.OnClickListener() {
          public void onClick(View clickedView) {
            CartItem2 cartItem = (CartItem2) clickedView.getTag();
            Dialog dialog;

            // The copy flow runs only if the dialog was confirmed. The count chosen there is
            // passed on, and a non-cancelable progress dialog is shown before the task starts.
            if (cartItem.getTypeKey(CartActivity.this).equals("NH")) {
              dialog = new ConfirmDialog(CartActivity.this, 1);
              dialog.show();
              dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                  ConfirmDialog confirmDialog = (ConfirmDialog) dialogInterface;
                  if (confirmDialog.confirmed) {
                    CartActivity.this.progressDialog = new ProgressDialog(CartActivity.this);
                    CartActivity.this.progressDialog.setCancelable(false);
                    CartActivity.this.progressDialog.show();
                    CartActivity.startItemTask(CartActivity.this, confirmDialog.count, cartItem);
                  }
                }
              });
            } else {
              dialog = new ConfirmDialog(CartActivity.this, 1);
              dialog.show();
              dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                  ConfirmDialog confirmDialog = (ConfirmDialog) dialogInterface;
                  if (confirmDialog.confirmed) {
                    progressDialog = new ProgressDialog(CartActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    CartActivity.startItemTask(CartActivity.this, confirmDialog.count, cartItem);
                  }
                }
              });
            }
          }
        });

        CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.chkSelected);
        checkBox.setTag(item);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CartItem2 item = (CartItem2) buttonView.getTag();
            item.checked = isChecked;
            // Any selection change resets orderMode to 0.
            orderMode = 0;
            boolean pendingState = isChecked;

            // While accumulateExtra is set, single changes do not touch the select-all box. When
            // the change reaches the last item in the list, matched by itemId, every item takes
            // that state and the flag is cleared. The list is non-empty here because this row came
            // from it.
            if (accumulateExtra) {
              boolean stateToSet = pendingState;
              if (item.itemId == cartItems.get(cartItems.size() - 1).itemId) {
                for (CartItem2 cartItem : cartItems) {
                  cartItem.checked = stateToSet;
                }
                refreshOrderSummary();
                accumulateExtra = false;
              }
            } else {
              // Checking syncs "select all" when every item is checked; unchecking when any item is unchecked
              boolean statesMatch = false;
              if (isChecked) {
                statesMatch = true;
                for (CartItem2 cartItem : cartItems) {
                  if (!cartItem.checked) {
                    statesMatch = false;
                    break;
                  }
                }
              } else {
                for (CartItem2 cartItem : cartItems) {
                  if (!cartItem.checked) {
                    statesMatch = true;
                    break;
                  }
                }
              }

              if (statesMatch) {
                // The flag is raised before setChecked, because a change of state runs the
                // select-all box's listener synchronously and that listener must already see it.
                selectAllPending = true;
                boolean statesMatched = isChecked;
                CheckBox selectAllCheckbox = (CheckBox) findViewById(R.id.chkAllSelect);
                selectAllCheckbox.setChecked(statesMatched);
              }
            }

            refreshOrderSummary();
          }
        });
        cartItemList.addView(rowView);
      }
    }

    // Runs once after all rows are built, so the totals also refresh when the cart is empty.
    refreshOrderSummary();
  }

}
