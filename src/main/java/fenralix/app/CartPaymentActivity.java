/*
 * Runs the checkout step between delivery entry and payment. It lists every cart item with a
 * thumbnail, a description and a price, lets the user attach one of their coupons to an item, and
 * works out the product total, the discounts, the delivery fee and the amount to pay. It also lets
 * the user choose parcel delivery or the faster "lightning" option. The cart arrives through the
 * static savedCart field, and member and delivery details arrive as intent extras. Startup runs a
 * chain of background tasks: an optional order-history check, event loading, coupon download and a
 * delivery-policy request, and each task starts the next one from its onPostExecute. applyCoupons
 * fills each item's discount and remaining print counts, updateTotals turns these into the totals,
 * and renderCartItems rebuilds the rows; a coupon change coming back from the coupon screen reruns
 * the coupon and delivery steps.
 */
package fenralix.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import calendar.CalendarProduct;
import canvas.AnimalBookInfo;
import card.UploadPlan;
import app.aluminum.util.CatalogXmlParser;
import app.aluminum.util.LayoutHelper;
import app.aluminum.util.MathHelper;
import app.aluminum.util.XmlAttributes;
import app.aluminum.util.ProductSelection;
import common.StringAppender;
import query.ParamJoiner;
import photo.db.PhotoPackThemeDbAdapter;
import photo.db.UploadSession;
import design.DesignCatalog;
import design.DesignData;
import dialog.DeliveryHelpDialog;
import dialog.LightningNoticeDialog;
import app.upload.ProgressDialog;
import book.DicaBookData;
import files.FileResolver;
import frame.FrameProduct;
import image.ImageIdFormatter;
import label.SizeLabel;
import loader.DicaBookLoader;
import app.book.model.BookData2;
import app.book.model.BookState;
import fenralix.app.dicabook.BookItem;
import app.book.model.CartItem2;
import app.book.model.UploadListener;
import app.book.model.CouponBook;
import app.book.model.CouponEvent;
import app.book.model.DeliveryInfo;
import app.book.model.EventChecker;
import model.PhoneCaseOption;
import model.PhoneModel;
import app.book.model.IxriTraLayout;
import model.PrintFrame;
import app.book.model.PrintSettings;
import app.book.model.CartItem;
import app.ixritra.ui.IxriTraProject;
import photocard.PhotoCardSet;
import app.norvevex.FormatConverter;
import pricing.CachePathResolver;
import product.ActionItem;
import app.task.TaskArgs;
import app.config.CountText;
import app.config.LongStickerData;
import app.config.PathJoiner;
import app.config.UrlBuilder;
import app.aluminum.util.ProgressTextFormatter;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.ProductCodes;
import util.Constants;
import app.storage.StoragePaths;
import design.BasketInfo;

import fenralix.app.dicabook.DicaBookItem;
import fenralix.app.fourcut.FourCutItem;
import fenralix.app.mivavex.MivaVexModel;
import fenralix.app.kidsgom.KidsGomItem;
import fenralix.app.mask.MaskInfo;
import fenralix.app.namesticker.NameStickerItem;
import fenralix.app.sticker.StickerItem2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 장바구니 주문 결제 정보 확인 화면
 */

public class CartPaymentActivity extends PhotoActivity implements View.OnClickListener
{
	/**
	 * 다른 화면에서 넘겨받는 장바구니
	 */
	public static UploadListener savedCart;

	/**
	 * 장바구니 목록
	 */
	public LinearLayout itemList;

	/**
	 * 현재 작업중인 장바구니 목록
	 */
	public UploadListener cart;

	/**
	 * 주문자 정보 변수
	 */
	public DeliveryInfo orderMember;

	/**
	 * 상품 금액 합계
	 */
	public int productTotal = 0;

	/**
	 * 할인 금액
	 */
	public int discountTotal = 0;

	/**
	 * 결제직전 금액
	 */
	public int settlementPrice = 0;

	/**
	 * 쿠폰 타입 4 의 할인 금액 합계
	 */
	public int couponDiscountTotal = 0;

	/**
	 * Output targets of updateTotals: product total, total discount (coupons plus events), and the
	 * final amount including any delivery fee. They are bound once in onCreate and rewritten on
	 * every recomputation.
	 */
	public TextView productPriceView;
	public TextView discountPriceView;
	public TextView totalPriceView;

	/**
	 * 배송 쿠폰 사용여부
	 */
	public boolean deliveryCouponUsed = false;

	/**
	 * 무료배송 이벤트 대상 여부
	 */
	public boolean freeDelivery = false;

	/**
	 * 배송정보 입력 변수
	 */
	public DeliveryInfo deliveryInfo;

	/**
	 * 쿠폰 저장
	 */
	public static class Coupon implements Parcelable, Serializable
	{
		/**
		 * 쿠폰번호
		 */
		public int uid;
		/**
		 * 쿠폰타입
		 */
		public int type;
		/**
		 * 배송유형
		 */
		public int deliveryType;
		/**
		 * 쿠폰명
		 */
		public String name;
		/**
		 * 쿠폰시작일
		 */
		public String startDate;
		/**
		 * 쿠폰만기일
		 */
		public String endDate;
		/**
		 * 쿠폰사이즈
		 */
		public String size;
		/**
		 * 쿠폰금액
		 */
		public int price;

		/**
		 * 쿠폰 적용된 장바구니의 사진 유니크번호
		 */
		public long cartItemUid = 0;

		/**
		 * Android rebuilds Coupon objects from a Parcel through this creator when the coupon list
		 * travels as an intent extra to CouponApplyActivity.
		 */
		public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator<Coupon>()
		{
			@Override
			public Coupon createFromParcel(Parcel in)
			{
				return new Coupon(in);
			}

			@Override
			public Coupon[] newArray(int size)
			{
				return new Coupon[size];
			}
		};

		/**
		 * Empty constructor used by CouponListTask, which fills the fields one by one from the
		 * coupon JSON.
		 */
		public Coupon()
		{}

		@Override
		public int describeContents()
		{
			return 0;
		}

		/**
		 * The write order here must match the read order in the private Parcel constructor field
		 * for field: three ints, four strings, an int and a long. Adding a field means adding it
		 * at the same position in both places.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeInt(this.uid);
			dest.writeInt(this.type);
			dest.writeInt(this.deliveryType);
			dest.writeString(this.name);
			dest.writeString(this.startDate);
			dest.writeString(this.endDate);
			dest.writeString(this.size);
			dest.writeInt(this.price);
			dest.writeLong(this.cartItemUid);
		}

		/**
		 * Reads the values back in exactly the order writeToParcel wrote them; a mismatch would
		 * shift every later field into the wrong slot.
		 */
		private Coupon(Parcel in)
		{
			uid = in.readInt();
			type = in.readInt();
			deliveryType = in.readInt();
			name = in.readString();
			startDate = in.readString();
			endDate = in.readString();
			size = in.readString();
			price = in.readInt();
			cartItemUid = in.readLong();
		}
	}

	/**
	 * 유져에게 지급된 쿠폰 목록
	 */
	public ArrayList<Coupon> couponList = new ArrayList<Coupon>();

	// DB Helper
	public UploadSession dataHelper;
	/**
	 * Starts as the "Result" intent extra and is replaced by the raw coupon response body once the
	 * coupon download succeeds. It is passed unchanged to PayMethodActivity.
	 */
	public String resultJson = "";

	/**
	 * Created by PreloadTask only when the network is available, so it stays null offline; every
	 * loop over its events checks for null inside the loop condition.
	 */
	public EventChecker eventChecker;
	public int lightningType = 0; // 0 지원안함, 1 번개/택배 선택, 2 택배 기본
	/**
	 * Both limit prices come from the delivery_info attributes of the delivery-policy response.
	 * They are used only to fill the delivery help dialog.
	 */
	public int epostOrderLimitPrice = 0;
	public int lightningOrderLimitPrice = 0;
	/**
	 * Holds the text of delivery_info. DeliveryPolicyTask turns its line breaks into spaces before
	 * showing it, and refreshDeliveryOptions hides the notice view while this is empty.
	 */
	public String lightningNotice = "";

	/**
	 * Set from lightning_delivery_msg and overridden by a non-empty check_msg; after "<br>" and
	 * "\r" are turned into line breaks it is the body of LightningNoticeDialog.
	 */
	public String lightningMessage = "";

	/**
	 * Becomes true when the user keeps the lightning choice after its notice dialog closes.
	 * DeliveryPolicyTask uses it to show the dialog again if the server has meanwhile forced
	 * lightningType to 2.
	 */
	public Boolean showLightningDialog = Boolean.FALSE;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The layout has to be set before any findViewById below, or every lookup returns null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cart_payment);

		// The cart is handed over through a static field rather than the intent. An empty
		// UploadListener stands in when nothing was handed over, so the counts and loops below see
		// zero items instead of null.
		cart = CartPaymentActivity.savedCart;
		if (cart == null)
		{
			cart = new UploadListener();
		}

		// Both DeliveryInfo extras fall back to empty objects, so later code can read their fields
		// without null checks on the objects themselves.
		orderMember = (DeliveryInfo) getIntent().getSerializableExtra("OrderMemberInfo");
		if (orderMember == null)
		{
			orderMember = new DeliveryInfo();
		}
		deliveryInfo = (DeliveryInfo) getIntent().getSerializableExtra("DeliveryInfo");
		if (deliveryInfo == null)
		{
			deliveryInfo = new DeliveryInfo();
		}

		// Stays null when the previous screen sent no "Result" extra; CouponListTask replaces it
		// once a coupon response arrives.
		resultJson = getIntent().getStringExtra("Result");

		// The order-count header counts every item in cart.items, including items that
		// renderCartItems later skips for lack of a stored record.
		itemList = (LinearLayout) findViewById(R.id.layoutList);
		((TextView) findViewById(R.id.txtOrderCount)).setText(Html.fromHtml("주문상품 <font color='#f04124'>" + cart.items.size() + "</font>건"));
		((TextView) findViewById(R.id.txtPayView)).setText(Html.fromHtml("결제 예정금액 (<font color='#f04124'>" + cart.items.size() + "</font>건)"));
		productPriceView = (TextView) findViewById(R.id.txtProductPrice);
		discountPriceView = (TextView) findViewById(R.id.txtDiscountPrice);
		totalPriceView = (TextView) findViewById(R.id.txtTotalPrice);
		// Back, next and the delivery-input button all go through onClick; "next" and "delivery
		// input" share one branch there.
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnInputDelivery).setOnClickListener(this);
		findViewById(R.id.imageDeliveryHelp).setOnClickListener(this);

		// The parcel and lightning choices each react to both the radio image and the label text,
		// so either tap selects the option.
		findViewById(R.id.imageParcel).setOnClickListener(this);
		findViewById(R.id.imageLightning).setOnClickListener(this);
		findViewById(R.id.txtParcel).setOnClickListener(this);
		findViewById(R.id.txtLightning).setOnClickListener(this);

		// The adapter is only created here. renderCartItems opens it before its lookups and closes
		// it after the last row.
		dataHelper = new UploadSession(this);

		// 배송 안내를 아직 확인하지 않았으면 주문내역부터 확인한다
		Boolean isDeliveryNotice = Boolean.valueOf(FileDownloader.getPreference(CartPaymentActivity.this, "settlement_isdelivery_notice"));
		// Boolean.valueOf on a String is true only for "true" in any letter case, so a missing or
		// different preference value sends the user through the order-history check first.
		if (!isDeliveryNotice)
		{
			// OrderListCheckTask starts PreloadTask when it finishes, so both branches reach the
			// same chain: events, then coupons, then delivery policy.
			new OrderListCheckTask().execute();
		} else
		{
			new PreloadTask().execute();
		}
	}

	/**
	 * 장바구니 목록을 업데이트한다
	 */
	public final void renderCartItems()
	{
		// Each product type below reads its stored record through dataHelper, so the database must
		// stay open until the loop ends; the matching close is the last statement of this method.
		dataHelper.open();

		// Clearing the list first lets this method run again after a coupon or delivery change
		// without duplicating rows.
		itemList.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		CartItem2 item;
		// The index i is the position in cart.items, not the row position. It is stored on each
		// coupon button, so items skipped with continue do not shift the indices that
		// onActivityResult uses.
		for (int i = 0; i < cart.items.size(); i++)
		{
			item = cart.items.get(i);

			// A row left null at the end of the type chain means the item gets no line; the check
			// after the chain skips it.
			View row = null;
			String priceText, imgPath;

			// Type 0 is a print order spread across up to eleven paper sizes, each with its own
			// count field.
			if (item.type == 0)
			{
				// 사진인화
				row = inflater.inflate(R.layout.cart_payment_item, null);

				String pbInfo = "";
				// glossType 1 labels the order glossy (유광); any other value labels it matte (무광).
				if (item.glossType == 1)
				{
					pbInfo = "사진인화 " + " (유광)";
				} else
				{
					pbInfo = "사진인화 " + " (무광)";
				}
				((TextView) row.findViewById(R.id.txtTitle)).setText(pbInfo);

				// sizeText collects one line per size whose count is above zero. A line break goes
				// in only when text is already there, so with only 4x6 = 10 and 5x7 = 2 the text
				// is two lines with no leading break.
				String sizeText = "";
				StringBuilder sizeBuilder;
				if (item.count3x4 > 0)
				{
					sizeBuilder = new StringBuilder();
					// The first argument to SizeLabel.append is the size index: 3x4 0, 3x5 1, D4
					// 2, 4x6 3, 5x7 4, 6x8 5, 8x10 6, A4 10, 10x14 7, 11x14 8, 12x17 9.
					// applyCoupons and updateTotals use the same indices with getPrintUnitPrice,
					// so all three must change together.
					SizeLabel.append(0, sizeBuilder, "   - ");
					// The text returned by CountText.appendCount becomes the new sizeText, and the
					// next size starts a fresh StringBuilder from it.
					sizeText = CountText.appendCount(sizeBuilder, item.count3x4, "장");
				}
				if (item.count3x5 > 0)
				{
					if (!sizeText.equals(""))
					{
						sizeText = MathHelper.concat(sizeText, "\n");
					}
					sizeBuilder = new StringBuilder(sizeText);
					SizeLabel.append(1, sizeBuilder, "   - ");
					sizeText = CountText.appendCount(sizeBuilder, item.count3x5, "장");
				}
				if (item.countD4 > 0)
				{
					if (!sizeText.equals(""))
					{
						sizeText = MathHelper.concat(sizeText, "\n");
					}
					sizeBuilder = new StringBuilder(sizeText);
					SizeLabel.append(2, sizeBuilder, "    - ");
					sizeText = CountText.appendCount(sizeBuilder, item.countD4, "장");
				}
				if (item.count4x6 > 0)
				{
					if (!sizeText.equals(""))
					{
						sizeText = MathHelper.concat(sizeText, "\n");
					}
					sizeBuilder = new StringBuilder(sizeText);
					SizeLabel.append(3, sizeBuilder, "   - ");
					sizeText = CountText.appendCount(sizeBuilder, item.count4x6, "장");
				}
				if (item.count5x7 > 0)
				{
					if (!sizeText.equals(""))
					{
						sizeText = MathHelper.concat(sizeText, "\n");
					}
					sizeBuilder = new StringBuilder(sizeText);
					SizeLabel.append(4, sizeBuilder, "   - ");
					sizeText = CountText.appendCount(sizeBuilder, item.count5x7, "장");
				}
				if (item.count6x8 > 0)
				{
					if (!sizeText.equals(""))
					{
						sizeText = MathHelper.concat(sizeText, "\n");
					}
					sizeBuilder = new StringBuilder(sizeText);
					SizeLabel.append(5, sizeBuilder, "   - ");
					sizeText = CountText.appendCount(sizeBuilder, item.count6x8, "장");
				}
				if (item.count8x10 > 0)
				{
					if (!sizeText.equals(""))
					{
						sizeText = MathHelper.concat(sizeText, "\n");
					}
					sizeBuilder = new StringBuilder(sizeText);
					SizeLabel.append(6, sizeBuilder, "  - ");
					sizeText = CountText.appendCount(sizeBuilder, item.count8x10, "장");
				}
				if (item.countA4 > 0)
				{
					if (!sizeText.equals(""))
					{
						sizeText = MathHelper.concat(sizeText, "\n");
					}
					sizeBuilder = new StringBuilder(sizeText);
					SizeLabel.append(10, sizeBuilder, "  - ");
					sizeText = CountText.appendCount(sizeBuilder, item.countA4, "장");
				}
				if (item.count10x14 > 0)
				{
					if (!sizeText.equals(""))
					{
						sizeText = MathHelper.concat(sizeText, "\n");
					}
					sizeBuilder = new StringBuilder(sizeText);
					SizeLabel.append(7, sizeBuilder, " - ");
					sizeText = CountText.appendCount(sizeBuilder, item.count10x14, "장");
				}
				if (item.count11x14 > 0)
				{
					if (!sizeText.equals(""))
					{
						sizeText = MathHelper.concat(sizeText, "\n");
					}
					sizeBuilder = new StringBuilder(sizeText);
					SizeLabel.append(8, sizeBuilder, " - ");
					sizeText = CountText.appendCount(sizeBuilder, item.count11x14, "장");
				}
				if (item.count12x17 > 0)
				{
					if (!sizeText.equals(""))
					{
						sizeText = MathHelper.concat(sizeText, "\n");
					}
					sizeBuilder = new StringBuilder(sizeText);
					SizeLabel.append(9, sizeBuilder, " - ");
					sizeText = CountText.appendCount(sizeBuilder, item.count12x17, "장");
				}
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(sizeText);

				((TextView) row.findViewById(R.id.txtTotalPrice)).setText(String.format("%,d원", item.price));
				// The thumbnail comes from the first photo's file; with no photos the image view
				// keeps its layout default.
				if (item.photos.size() > 0)
				{
					Bitmap bmObj = FileDownloader.decodeBitmap(item.photos.get(0).filePath, 1000);
					((ImageView) row.findViewById(R.id.imgPhoto)).setImageBitmap(bmObj);
					// With exactly one photo the stacked-photo background is removed and the image
					// gets right padding instead.
					if (item.photos.size() == 1)
					{
						((ImageView) row.findViewById(R.id.imgPhoto)).setBackgroundDrawable(null);
						((ImageView) row.findViewById(R.id.imgPhoto)).setPadding(0, 0, 10, 0);
					}
				}
			} else if (item.type == 12)
			{
				// 포토북
				IxriTraProject bookItem = dataHelper.getIxriTra(item.productIdx);
				// A photobook whose record can no longer be found gets no row at all, and the loop
				// moves on to the next item.
				if (bookItem == null)
				{
					continue;
				}
				ImageUtils.getBasePrice(this, bookItem.productCode);
				ImageUtils.getOptionPrice(this, bookItem.productCode, bookItem.paperIndex);
				ImageUtils.getPageUnitPrice(this, bookItem.productCode, bookItem.paperIndex);

				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				String prodType = "";

				// Book thumbnails are PNG files named after the record id inside bookThumbDir; for
				// id 42 the path is bookThumbDir followed by "42.png".
				imgPath = String.format("%s%s.png", StoragePaths.bookThumbDir, String.valueOf(bookItem.id));
				Bitmap bmObj = FileDownloader.decodeBitmap(imgPath, 512);
				// If decodeBitmap returns null for a photobook, the image view keeps its layout
				// default and no frame or border is drawn.
				if (bmObj != null)
				{
					// Product type "H" marks a hardcover; isHardCover then picks a framed
					// thumbnail over a bordered one, and softcovers show the plain bitmap with
					// right padding.
					if (ImageUtils.getProductType(bookItem.productCode).equals("H")) // 하드커버
					{
						if (ImageUtils.isHardCover(bookItem.productCode))
						{
							((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(ImageUtils.addFrame(this, bmObj, ""));
						} else
						{
							((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(ImageUtils.addBorder(this, bmObj, ""));
						}
					} else
					{
						((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);
						((ImageView) row.findViewById(R.id.imgBookPhoto)).setPadding(0, 0, 10, 0);
					}
				}

				// The stored title marks line breaks with the two characters "/n" rather than a
				// newline. The split and rejoin remove them, so "MyFamily/nAlbum" becomes
				// "MyFamilyAlbum".
				if (bookItem.title != null && !bookItem.title.equals(""))
				{
					prodType = "";
					String[] tempTitle = bookItem.title.split("/n");
					for (int j = 0; j < tempTitle.length; j++)
					{
						prodType = prodType + tempTitle[j];
					}
					// Titles longer than eight characters are cut to eight plus "...", so
					// "MyFamilyAlbum" shows as "MyFamily...".
					if (prodType.length() > 8)
					{
						prodType = prodType.substring(0, 8) + "...";
					}
				} else
				{
					// An empty or missing title falls back to the product's default title, which
					// is shown without truncation.
					prodType = bookItem.defaultTitle;
				}

				String paperType = "";
				if (bookItem.paperCode != null && !bookItem.paperCode.equals(""))
				{
					// Known paper codes map to glossy, matte, premium or lay-flat labels; any
					// other code leaves paperType empty.
					switch (bookItem.paperCode)
					{
						case "GP":
							paperType = "유광 ";
							break;
						case "MP":
							paperType = "무광 ";
							break;
						case "PP":
							paperType = "프리미엄 ";
							break;
						case "LF":
							paperType = "레이플랫 ";
							break;
						default:
							break;
					}
				} else
				{
					// Without a paper code the label comes from paperNames by index, with indices
					// 0 and 1 swapped: index 0 shows paperNames[1], index 1 shows paperNames[0],
					// and any other index is used as it is.
					paperType = bookItem.paperIndex == 0 ? PathJoiner.join(new StringBuilder(), StoragePaths.paperNames[1], " ") : bookItem.paperIndex == 1 ? PathJoiner.join(new StringBuilder(), StoragePaths.paperNames[0], " ") : PathJoiner.join(new StringBuilder(), StoragePaths.paperNames[bookItem.paperIndex], " ");
				}

				// The airo badge shows only when the book has it enabled and is removed from the
				// layout otherwise.
				int visibility = bookItem.airoEnabled ? View.VISIBLE : View.GONE;
				((ImageView) row.findViewById(R.id.imgAiro)).setVisibility(visibility);

				((TextView) row.findViewById(R.id.txtTitle)).setText(prodType);
				if (ImageUtils.getProductType(bookItem.productCode).equals("H"))
				{
					ProgressTextFormatter.appendAndSetText(new StringBuilder().append(ImageUtils.getTypeLabel(bookItem.productCode)).append("하드커버 포토북 (").append(paperType), bookItem.pageCount, "P)", (TextView) row.findViewById(R.id.txtBookType));
				} else
				{
					ProgressTextFormatter.appendAndSetText(new StringBuilder().append(ImageUtils.getTypeLabel(bookItem.productCode)).append("소프트커버 포토북 (").append(paperType), bookItem.pageCount, "P)", (TextView) row.findViewById(R.id.txtBookType));
				}
				// Book rows show the unit price multiplied by quantity, for example 15000 × 2
				// shows "30,000원".
				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 8)
			{
				// 인스타그램 8x6
				MivaVexModel bookItem = dataHelper.getMivaVex(item.productIdx);
				// Same rule as for the photobook: an 8x6 book without a stored record is left out
				// of the list.
				if (bookItem == null)
				{
					continue;
				}

				int marginResize = bookItem.pageCount - 24;
				if (marginResize > 0)
				{
					int marginSize = marginResize / 2;
					ImageUtils.getPagePrice(this, ImageUtils.getProductKey(bookItem.coverType));
				}

				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				imgPath = String.format("%s%s.png", StoragePaths.bookThumbDir, String.valueOf(bookItem.id));
				Bitmap bmObj = FileDownloader.decodeBitmap(imgPath, 512);
				// Cover type 1 gets a border drawn with the cover text, but only if the thumbnail
				// decoded; any other cover type sets the bitmap as it is, even when it is null.
				if (bookItem.coverType == 1)
				{
					if (bmObj != null)
					{
						((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(ImageUtils.addBorder(this, bmObj, bookItem.coverText));
						((ImageView) row.findViewById(R.id.imgBookPhoto)).setPadding(0, 0, 10, 0);
					}
				} else
				{
					((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);
				}

				((TextView) row.findViewById(R.id.txtTitle)).setText(bookItem.title);
				String glossType = StoragePaths.paperNames[bookItem.paperIndex];
				// Only cover type 1 fills the book-type line; for other cover types the layout's
				// default text stays.
				if (bookItem.coverType == 1)
				{
					ProgressTextFormatter.appendAndSetText(new StringBuilder("8×6 하드커버 (").append(glossType).append("/"), bookItem.pageCount, "p)", (TextView) row.findViewById(R.id.txtBookType));
				}

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 11)
			{
				// 키즈곰
				KidsGomItem bookItem = dataHelper.getKidsBook(item.productIdx);
				// A missing kids-book record removes the item from the list.
				if (bookItem == null)
				{
					continue;
				}
				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				imgPath = String.format("%s%s.png", StoragePaths.bookThumbDir, String.valueOf(bookItem.id));
				Bitmap bmObj = FileDownloader.decodeBitmap(imgPath, 512);

				// Cover type 1 shows a framed thumbnail and cover type 2 shows the plain one; any
				// other cover type leaves the image empty.
				if (bookItem.coverType == 1)
				{
					if (bmObj != null)
					{
						((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(ImageUtils.addFrame(this, bmObj, ""));
					}
				} else if (bookItem.coverType == 2)
				{
					if (bmObj != null)
					{
						((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);
					}
				}

				String prodType = "";
				// The same "/n" join and eight-character cut as the photobook title, but here the
				// title is read without a null check.
				String[] tempTitle = bookItem.title.split("/n");
				for (int j = 0; j < tempTitle.length; j++)
				{
					prodType = prodType + tempTitle[j];
				}
				if (prodType.length() > 8)
				{
					prodType = prodType.substring(0, 8) + "...";
				}
				String glossType = StoragePaths.paperNames[bookItem.paperIndex];
				((TextView) row.findViewById(R.id.txtTitle)).setText(prodType);
				// The type line names the 8x8 hardcover for cover 1 and the softcover for cover 2,
				// followed by the page count.
				if (bookItem.coverType == 1)
				{
					ProgressTextFormatter.appendAndSetText(new StringBuilder().append("8x8하드커버 키즈곰곰북 ("), bookItem.pageCount, "P)", (TextView) row.findViewById(R.id.txtBookType));
				} else if (bookItem.coverType == 2)
				{
					ProgressTextFormatter.appendAndSetText(new StringBuilder().append("8x8소프트커버 키즈곰곰북 ("), bookItem.pageCount, "P)", (TextView) row.findViewById(R.id.txtBookType));
				}

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 9)
			{
				// 달력
				CalendarProduct book = dataHelper.getCalendar(item.productIdx);
				// A missing calendar record skips the item.
				if (book == null)
				{
					continue;
				}
				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				imgPath = String.format("%s%s.png", StoragePaths.bookThumbDir, String.valueOf(book.id));
				Bitmap bmObj = FileDownloader.decodeBitmap(imgPath, 512);
				// Product code 21 adds right padding only when the thumbnail decoded; other codes
				// set the bitmap directly.
				if (book.productCode == 21)
				{
					if (bmObj != null)
					{
						((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);
						((ImageView) row.findViewById(R.id.imgBookPhoto)).setPadding(0, 0, 10, 0);
					}
				} else
				{
					((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);
				}
				String prodType = "";
				String[] tempTitle = book.title.split("/n");
				for (int j = 0; j < tempTitle.length; j++)
					prodType = prodType + tempTitle[j];
				if (prodType.length() > 8)
				{
					prodType = prodType.substring(0, 8) + "...";
				}
				// The default suffix is the paper name in parentheses. The "S8" calendar type
				// below replaces it with an opening that the date range then closes.
				String calLocation = PathJoiner.join(new StringBuilder(" ("), StoragePaths.paperNames[book.paperIndex], ")");
				String calStartDate = "";
				if (book.calendarType != null && book.calendarType.equals("S8"))
				{
					calLocation = PathJoiner.join(new StringBuilder(" ("), StoragePaths.paperNames[book.paperIndex], " / ");
					// The month range is derived from the page count. With a start in month 3 of
					// year Y, 26 pages and 2 pages per month: monthSheet = (26 - 2) / 2 = 12,
					// calEndIndex = 3 + 12 - 2 = 13, the end month is 13 % 12 + 1 = 2 and the end
					// year is 13 / 12 + Y = Y + 1.
					int perSheetCnt = ImageUtils.getCalendarPagesPerMonth(book.productCode);
					int monthSheet = (book.pageCount - 2) / perSheetCnt;
					int calEndIndex = book.startMonth + monthSheet - 1 - 1;
					int calEndDateMonth = calEndIndex % 12 + 1;
					int calEndDateYear = calEndIndex / 12 + book.startYear;

					calStartDate = String.format("%d년 %d월 ~ %d년 %d월)", book.startYear, book.startMonth, calEndDateYear, calEndDateMonth);
				}

				((TextView) row.findViewById(R.id.txtTitle)).setText(prodType);
				((TextView) row.findViewById(R.id.txtBookType)).setText(ImageUtils.getTypeName(book.productCode) + calLocation + calStartDate);
				// For "S8" calendars the cart item's price is replaced by the calendar's fixed
				// price while the row is drawn. Totals computed before the first render use the
				// price the item arrived with; later recomputations use the fixed one.
				if (book.calendarType != null && book.calendarType.equals("S8"))
				{
					item.price = book.fixedPrice;
				}
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", item.price * item.quantity) + "원");
			} else if (item.type == 10)
			{
				// 인화포토북
				DicaBookData bookItem = dataHelper.getDicaBook(item.productIdx);
				// A missing print-photobook record skips the item.
				if (bookItem == null)
				{
					continue;
				}
				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				imgPath = String.format("%s%s.png", StoragePaths.bookThumbDir, String.valueOf(bookItem.id));
				Bitmap bmObj = FileDownloader.decodeBitmap(imgPath, 512);

				// Books that are not plain get right padding when the thumbnail decoded; plain
				// books set the bitmap directly, even when it is null.
				if (!ImageUtils.isPlainBook(bookItem.productCode))
				{
					if (bmObj != null)
					{
						((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);
						((ImageView) row.findViewById(R.id.imgBookPhoto)).setPadding(0, 0, 10, 0);
					}
				} else
				{
					((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);
				}

				String prodType = "";
				String[] dicaTitle = bookItem.title.split("/n");
				for (int j = 0; j < dicaTitle.length; j++)
					prodType = prodType + dicaTitle[j];
				if (prodType.length() > 8)
				{
					prodType = prodType.substring(0, 8) + "...";
				}
				// For simple books and pro photo books the joined title is replaced by a fixed
				// product name; when both checks match, the later one wins.
				if (ImageUtils.isSimpleBook(bookItem.productCode))
				{
					prodType = "심플북";
				}
				if (ImageUtils.isProphotoBook(bookItem.productCode))
				{
					prodType = "프로포토북";
				}
				String glossType = StoragePaths.paperNames[bookItem.paperIndex];

				((TextView) row.findViewById(R.id.txtTitle)).setText(prodType);
				// The category code picks the type text: "H" uses the hard or soft wording
				// depending on coverType, any other code except "S" gets the leather/fabric
				// wording, and "S" is split into the simple-book stand text and the soft-cover
				// text.
				if (ImageUtils.getBookCategoryCode(bookItem.productCode).equals("H"))
				{
					if (bookItem.coverType != 1)
						((TextView) row.findViewById(R.id.txtBookType)).setText(ImageUtils.getBookName(bookItem.productCode) + " 하드커버 인화포토북 (" + bookItem.pageCount + "P)");
					else
						((TextView) row.findViewById(R.id.txtBookType)).setText(ImageUtils.getBookName(bookItem.productCode) + " 소프트커버 인화포토북 (" + bookItem.pageCount + "P)");
				} else if (!ImageUtils.getBookCategoryCode(bookItem.productCode).equals("S"))
				{
					((TextView) row.findViewById(R.id.txtBookType)).setText(ImageUtils.getBookName(bookItem.productCode) + " 레더/패브릭 인화포토북 (" + bookItem.pageCount + "P)");
				} else if (ImageUtils.isSimpleBook(bookItem.productCode))
				{
					((TextView) row.findViewById(R.id.txtBookType)).setText(ImageUtils.getStandName(bookItem.productCode) + " / 거치대");
				} else
				{
					((TextView) row.findViewById(R.id.txtBookType)).setText(ImageUtils.getBookName(bookItem.productCode) + " 소프트커버 인화포토북 (" + bookItem.pageCount + "P)");
				}
				// For pro photo books the detailed line (name, leather colour, stamp option,
				// alignment, paper option, pages) replaces whatever text the category branch set
				// just before.
				if (ImageUtils.isProphotoBook(bookItem.productCode))
				{
					// alignCode "2" shows bottom-right (우측하단); any other code shows centre (중앙).
					String alignText = bookItem.alignCode.equals("2") ? "우측하단" : "중앙";
					StringBuilder detailBuilder = new StringBuilder();
					detailBuilder.append(ImageUtils.getBookName(bookItem.productCode));
					detailBuilder.append(" / 레더 / ");
					detailBuilder.append(bookItem.leatherColor);
					detailBuilder.append(" / ");
					TaskArgs.appendSegments(detailBuilder, bookItem.stampOption, " / ", alignText, "/ ");
					ProgressTextFormatter.appendAndSetText(detailBuilder.append(bookItem.paperOption).append(" / "), bookItem.pageCount, "p", (TextView) row.findViewById(R.id.txtBookType));
				}
				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 18)
			{
				// 출력 상품 (슬로건, 포스터, 포토엽서, 디자인 증명사진)
				ActionItem product = dataHelper.getOutput(item.productIdx);
				// A missing output record skips the item.
				if (product == null)
				{
					continue;
				}
				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				// Output products keep their thumbnails in printThumbDir, named after the record
				// id.
				imgPath = String.format("%s%s.png", StoragePaths.printThumbDir, String.valueOf(product.id));
				Bitmap bmObj = FileDownloader.decodeBitmap(imgPath, 512);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);

				String productName = ProductCodes.actionType(product.productType);
				int sheetCount = product.sheetCount;
				// Non-waterproof products display half the stored sheet count: 10 stored sheets
				// show as 5. Waterproof ones keep the full count and get the 방수 (waterproof)
				// prefix.
				int halfCount = sheetCount / 2;
				String title;
				if (product.waterproof)
				{
					title = "방수";
				} else
				{
					sheetCount = halfCount;
					title = "";
				}
				// getPrintProductKind picks slogan, poster or postcard wording; product type 22
				// has its own branch, and anything else gets the generic 출력 (output) title.
				if (ImageUtils.getPrintProductKind(product.productType).equals("slogan"))
				{
					title = MathHelper.concat(title, "종이슬로건");
					((TextView) row.findViewById(R.id.txtBookType)).setText(productName + "(" + sheetCount + "장)/" + product.option.name);
				} else if (ImageUtils.getPrintProductKind(product.productType).equals("poster"))
				{
					title = MathHelper.concat(title, "포스터");
					((TextView) row.findViewById(R.id.txtBookType)).setText(productName + "/" + product.option.name);
				} else if (ImageUtils.getPrintProductKind(product.productType).equals("postcard"))
				{
					title = MathHelper.concat(title, "포토엽서");
					((TextView) row.findViewById(R.id.txtBookType)).setText(productName + "(" + sheetCount + "장)/" + product.option.name);
				} else if (product.productType == 22)
				{
					try
					{
						String gloss = "무광";
						if (product.glossType == 1)
						{
							gloss = "유광";
						}
						title = "디자인 증명사진";
						StringBuilder typeBuilder;
						// With correction the line reads size, glossiness, then the correction
						// mark, for example "3x4 / 유광 / 보정"; without it, "3x4 / 무광". The "did"
						// marker is removed from sizeCode first.
						if (product.correction == 1)
						{
							typeBuilder = new StringBuilder();
							typeBuilder.append(product.sizeCode.replaceAll("did", ""));
							typeBuilder.append(" / ");
							typeBuilder.append(gloss);
							gloss = " / 보정";
						} else
						{
							typeBuilder = new StringBuilder();
							typeBuilder.append(product.sizeCode.replaceAll("did", ""));
							typeBuilder.append(" / ");
						}
						((TextView) row.findViewById(R.id.txtBookType)).setText(typeBuilder.append(gloss).toString());
						// The design ID photo's price is reread from the size price table when a
						// size code exists. Any exception in this block, from the lookup or from a
						// null sizeCode above, leaves the item's earlier price and possibly a
						// partly filled row.
						if (product.sizeCode != null && !product.sizeCode.equals(""))
						{
							item.price = (int) CachePathResolver.getPaperPrice(this, product.sizeCode).getPrice();
						}
					} catch (Exception e)
					{
						// 가격을 읽지 못하면 기존 가격을 그대로 쓴다
					}
				} else
				{
					title = MathHelper.concat(title, "출력");
				}
				((TextView) row.findViewById(R.id.txtTitle)).setText(title);

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 13)
			{
				// 액자
				product.PhotoFrameProduct product = dataHelper.getPhotoFrame(item.uid);
				// The frame's stored price overwrites the cart price before it is shown, so this
				// row and any later totals use the record's value.
				item.price = product.price;
				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				Bitmap bmObj = FileDownloader.decodeBitmap(ImageUtils.getFramePath(item.uid), 512);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);

				((TextView) row.findViewById(R.id.txtTitle)).setText(ImageUtils.getFrameName(product.frameType) + "액자");
				((TextView) row.findViewById(R.id.txtBookType)).setText(product.paper.sizeName);

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 20)
			{
				// 캔버스 액자
				AnimalBookInfo bookItem = dataHelper.getCanvasFrame(item.uid);
				// Canvas frames overwrite the cart price from their stored record as well, and
				// show the size with the option name.
				item.price = bookItem.price;
				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				imgPath = ImageUtils.getCanvasPath(item.uid);
				Bitmap bmObj = FileDownloader.decodeBitmap(imgPath, 512);

				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);

				((TextView) row.findViewById(R.id.txtTitle)).setText("캔버스 액자");
				((TextView) row.findViewById(R.id.txtBookType)).setText(bookItem.size + " / " + bookItem.option.name);

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 15)
			{
				// 포토버튼
				IxriTraLayout bookItem = dataHelper.getPhotoButton(item.uid, this);

				// Photo buttons, like most gift products below, get 8 dp of right padding,
				// converted to pixels for the device density.
				row = inflater.inflate(R.layout.cart_payment_bookitem, null);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setPadding(0, 0, FileDownloader.dpToPx(this, 8.0f), 0);

				imgPath = ImageUtils.getButtonPath(item.uid);
				Bitmap bmObj = FileDownloader.decodeBitmap(imgPath, 512);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);

				((TextView) row.findViewById(R.id.txtTitle)).setText("포토버튼");
				((TextView) row.findViewById(R.id.txtBookType)).setText(Constants.photoBtnOptions[bookItem.option].substring(0, 2) + "/" + StoragePaths.buttonColorNames[bookItem.colorIndex]);

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 7 || item.type == 17)
			{
				// 포토팩
				BookData2 bookItem = dataHelper.getPhotoPack(item.uid);

				// The theme name lives in a separate theme database, so a second adapter is opened
				// just for this lookup and closed right after.
				PhotoPackThemeDbAdapter mDbHelper;
				mDbHelper = new PhotoPackThemeDbAdapter(this);
				mDbHelper.open();
				BookItem packInfo = mDbHelper.loadItem(bookItem.themeId);
				mDbHelper.close();

				String bookType = bookItem.size;

				// Type 17 is shown with the 아이체린지 title and type 7 with the plain photo-pack
				// title.
				String title = item.type == 17 ? "아이체린지 포토팩" : "포토팩";
				String[] sizeArray = bookType.split("x");
				// A size such as "4x4" with equal sides gets the square label (스퀘어) and "3x4" gets
				// the polaroid label (폴라로이드). A size with no "x" gets neither; the theme name
				// follows in parentheses.
				String prodType = PathJoiner.join(UrlBuilder.concat(sizeArray.length > 1 ? sizeArray[0].equals(sizeArray[1]) ? "스퀘어 " : "폴라로이드 " : "", " ("), packInfo.name, ")");

				row = inflater.inflate(R.layout.cart_payment_bookitem, null);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setPadding(0, 0, FileDownloader.dpToPx(this, 8.0f), 0);

				imgPath = ImageUtils.getPhotoPath(item.uid);
				// The decoded pack thumbnail is passed through ImageUtils.rotateBitmap before
				// display.
				Bitmap bmObj = ImageUtils.rotateBitmap(FileDownloader.decodeBitmap(imgPath, 512));
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);

				((TextView) row.findViewById(R.id.txtTitle)).setText(title);
				((TextView) row.findViewById(R.id.txtBookType)).setText(prodType);

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 19)
			{
				// 인생컷
				FourCutItem bookItem = dataHelper.getFourCut(item.uid, this);
				// The option line joins the product name with "/유광" for glossType 1 or "/무광"
				// otherwise, and adds "/보정" only when correction is 1.
				String prodType = bookItem.product.name + (bookItem.glossType == 1 ? "/유광" : "/무광") + (bookItem.correction == 1 ? "/보정" : "");

				row = inflater.inflate(R.layout.cart_payment_bookitem, null);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setPadding(0, 0, FileDownloader.dpToPx(this, 8.0f), 0);

				// The four-cut thumbnail goes through FileDownloader.tintBitmap with 1 and black
				// before display.
				Bitmap bitmap = FileDownloader.tintBitmap(FileDownloader.decodeBitmap(ImageUtils.getFourCutPath(item.uid), 512), 1, Color.BLACK);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);

				((TextView) row.findViewById(R.id.txtTitle)).setText("인생컷");
				((TextView) row.findViewById(R.id.txtBookType)).setText(prodType);

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 16)
			{
				// 머그
				String product_name = dataHelper.getMugCup(item.uid, this).config.name;

				// Mug and tumbler rows show only a fixed title and the configured product name
				// next to the thumbnail.
				row = inflater.inflate(R.layout.cart_payment_bookitem, null);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setPadding(0, 0, FileDownloader.dpToPx(this, 8.0f), 0);

				Bitmap bitmap = FileDownloader.decodeBitmap(ImageUtils.getMugPath(item.uid), 512);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);

				((TextView) row.findViewById(R.id.txtTitle)).setText("포토머그컵");
				((TextView) row.findViewById(R.id.txtBookType)).setText(product_name);

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 22)
			{
				// 텀블러
				String product_name = dataHelper.getTumbler(item.uid, this).bookState.name;

				row = inflater.inflate(R.layout.cart_payment_bookitem, null);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setPadding(0, 0, FileDownloader.dpToPx(this, 8.0f), 0);

				Bitmap bitmap = FileDownloader.decodeBitmap(ImageUtils.getTumblerPath(item.uid), 512);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);

				((TextView) row.findViewById(R.id.txtTitle)).setText("텀블러");
				((TextView) row.findViewById(R.id.txtBookType)).setText(product_name);

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 14)
			{
				// 미니배너
				CouponBook product = dataHelper.getMiniBanner(item.uid);
				// Size codes "6x13" and "6x12" are labelled small (소형) and every other code medium
				// (중형); the config name and print mode follow, separated by "/".
				String product_name = UrlBuilder.concat(!product.config.sizeCode.equals("6x13") && !product.config.sizeCode.equals("6x12") ? "중형" : "소형", "/").append(product.config.name).append("/").append(product.printMode).toString();

				row = inflater.inflate(R.layout.cart_payment_bookitem, null);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setPadding(0, 0, FileDownloader.dpToPx(this, 8.0f), 0);

				Bitmap bitmap = FileDownloader.decodeBitmap(ImageUtils.getMinibannerPath(item.uid), 512);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);

				((TextView) row.findViewById(R.id.txtTitle)).setText("미니배너");
				((TextView) row.findViewById(R.id.txtBookType)).setText(product_name);

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 29)
			{
				// 마스크
				MaskInfo product = dataHelper.getMask(item.uid);

				// Mask rows take the title and the shape, colour and size names straight from the
				// stored record.
				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				Bitmap bitmap = FileDownloader.decodeBitmap(ImageUtils.getMaskPath(item.uid), 512);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);

				((TextView) row.findViewById(R.id.txtTitle)).setText(product.title);
				((TextView) row.findViewById(R.id.txtBookType)).setText(product.shapeName + " / " + product.colorName + " / " + product.sizeName);

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 28)
			{
				// 원목사선액자
				BasketInfo product = dataHelper.getWoodFrame(item.uid);
				// Wood frames overwrite the cart price from the record. Kind "frame" shows only
				// the size, and any other kind adds " / 매트".
				item.price = product.price;

				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				Bitmap bitmap = FileDownloader.decodeBitmap(ImageUtils.getPlanPath(item.uid), 512);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);

				((TextView) row.findViewById(R.id.txtTitle)).setText("원목사선액자");
				if (product.kind.equals("frame"))
				{
					((TextView) row.findViewById(R.id.txtBookType)).setText(product.sizeName);
				} else
				{
					((TextView) row.findViewById(R.id.txtBookType)).setText(PathJoiner.join(new StringBuilder(), product.sizeName, " / 매트"));
				}

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 24)
			{
				// 알루미늄액자
				ProductSelection product = dataHelper.getAluminumFrame(item.uid);
				// Aluminium frames overwrite the cart price from the record. The type line joins
				// the label with the catalog display name and adds " / 매트" when kind is not
				// "frame".
				item.price = product.price;

				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				Bitmap bitmap = FileDownloader.decodeBitmap(ImageUtils.getAluminumPath(item.uid), 512);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);

				((TextView) row.findViewById(R.id.txtTitle)).setText("알루미늄액자");
				if (product.kind.equals("frame"))
				{
					((TextView) row.findViewById(R.id.txtBookType)).setText(product.label + " / " + CatalogXmlParser.getDisplayName(product.label, product.kind, product.orientation, product.code, this));
				} else
				{
					((TextView) row.findViewById(R.id.txtBookType)).setText(product.label + " / " + CatalogXmlParser.getDisplayName(product.label, product.kind, product.orientation, product.code, this) + " / 매트");
				}

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 23)
			{
				// 대형출력
				DesignData product = dataHelper.getLargePrint(item.uid);
				// Large prints overwrite the cart price from the record. The type line lists
				// output size, material and the DesignCatalog description built from the same
				// codes.
				item.price = product.price;

				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				Bitmap bitmap = FileDownloader.decodeBitmap(ImageUtils.getDesignPath(item.uid), 512);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);

				((TextView) row.findViewById(R.id.txtTitle)).setText("대형출력 - " + product.catalogEntry.name);
				((TextView)
						row.findViewById(R.id.txtBookType))
						.setText(ImageUtils.getOutputName(product.sizeCode) + " / " + ImageUtils.getMaterialName(product.materialCode) + " / " + DesignCatalog.describe(ImageUtils.getOutputName(product.sizeCode), ImageUtils.getPaperName(product.materialCode), product.productOption, product.materialCode, this));

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 2)
			{
				// 인화액자
				app.book.model.HeightMapFiles frame = item.getHeightMapFiles();
				// The print-frame data is read from the cart item itself rather than the database;
				// when it is null the item is skipped.
				if (frame == null)
				{
					continue;
				}
				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				// Print-frame thumbnails sit in bookThumbDir under a name that ImageIdFormatter
				// builds from "printframe_" and the item uid.
				imgPath = String.format("%s%s.png", StoragePaths.bookThumbDir, ImageIdFormatter.format(item.uid, new StringBuilder("printframe_")));
				Bitmap bmObj = FileDownloader.decodeBitmap(imgPath, 512);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);

				((TextView) row.findViewById(R.id.txtTitle)).setText(frame.baseName + " inch");
				// matType 0 is shown as a plain frame (일반) and any other value as a mat frame
				// (매트), followed by the frame name.
				String frameType = UrlBuilder.concat(item.matType == 0 ? "일반" : "매트", "액자 > ").append(frame.name).toString();
				((TextView) row.findViewById(R.id.txtBookType)).setText(frameType);

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 3)
			{
				// 폰케이스
				app.book.model.ProductOption phoneModel = item.getProductOption(this);
				app.book.model.CaseInfo caseOption = item.getCaseInfo(this);
				// Both the phone model and the case option must resolve, otherwise the phone case
				// gets no row.
				if (phoneModel == null || caseOption == null)
				{
					continue;
				}
				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				imgPath = String.format("%s%s.png", StoragePaths.bookThumbDir, ImageIdFormatter.format(item.uid, new StringBuilder("cydavan_")));
				Bitmap bmObj = FileDownloader.decodeBitmap(imgPath, 512);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);

				((TextView) row.findViewById(R.id.txtTitle)).setText("폰케이스");
				// Only the part of the model name before the first "[" is shown, so "ModelX [5G]"
				// appears as "ModelX ".
				String[] modelNames = phoneModel.name.split("\\[");
				// caseType 1 is shown as a hard case (하드케이스) and any other value as a tough case
				// (터프케이스).
				String caseType = phoneModel.caseType == 1 ? "하드케이스" : "터프케이스";
				((TextView) row.findViewById(R.id.txtBookType)).setText(StringAppender.join(new StringBuilder(), modelNames[0], " / ", caseType));

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 4)
			{
				// 탁상 달력
				BookData2 calendar = dataHelper.getDeskCalendar(item.productIdx);
				// A missing desk-calendar record skips the item.
				if (calendar == null)
				{
					continue;
				}
				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				imgPath = String.format("%s%s.png", StoragePaths.bookThumbDir, String.valueOf(calendar.id));
				Bitmap bmObj = FileDownloader.decodeBitmap(imgPath, 512);
				// Code 11 sets the thumbnail with right padding only when it decoded. Code 33 sets
				// it only when non-null, and every other code sets it unconditionally.
				if (calendar.productCode == 11)
				{
					if (bmObj != null)
					{
						((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);
						((ImageView) row.findViewById(R.id.imgBookPhoto)).setPadding(0, 0, 10, 0);
					}
				} else if (calendar.productCode != 33 || bmObj != null)
				{
					((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);
				}

				((TextView) row.findViewById(R.id.txtTitle)).setText(calendar.title);
				// Only codes 11 and 33 get a type line; code 33 also gets 15 dp of padding on
				// three sides and 25 dp on the right.
				if (calendar.productCode == 11)
				{
					((TextView) row.findViewById(R.id.txtBookType)).setText("탁상용 스탠다드 달력");
				} else if (calendar.productCode == 33)
				{
					((TextView) row.findViewById(R.id.txtBookType)).setText("탁상용 미니 달력");
					((ImageView) row.findViewById(R.id.imgBookPhoto)).setPadding(ImageUtils.dpToPx(this, 15.0f), ImageUtils.dpToPx(this, 15.0f), ImageUtils.dpToPx(this, 25.0f), ImageUtils.dpToPx(this, 15.0f));
				}

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 6)
			{
				// 메탈액자
				BookState bookItem = dataHelper.getMetalFrame(item.uid);
				// The metal frame title joins a fixed prefix with the size text returned by
				// getGiftPrice for the size type; the option name fills the type line.
				String sizeInfo = ImageUtils.getGiftPrice(bookItem.sizeType);
				String prodType = MathHelper.concat("메탈액자 ", sizeInfo);

				String option = bookItem.option.name;
				FileResolver.getPrice(this, sizeInfo);

				row = inflater.inflate(R.layout.cart_payment_bookitem, null);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setPadding(0, 0, FileDownloader.dpToPx(this, 8.0f), 0);

				Bitmap bmObj = FileDownloader.decodeBitmap(ImageUtils.getMetalPath(item.uid), 512);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);
				((TextView) row.findViewById(R.id.txtTitle)).setText(prodType);
				((TextView) row.findViewById(R.id.txtBookType)).setText(option);

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 21)
			{
				// 스티커
				StickerItem2 product = dataHelper.getSticker(item.productIdx);
				// A missing sticker record skips the item.
				if (product == null)
				{
					continue;
				}

				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				// Sticker kinds 9, 10, 11 and 13 keep their thumbnails in altStickerThumbDir;
				// every other kind uses stickerThumbDir.
				int kind = product.productType;
				imgPath = kind != 9 && kind != 10 && kind != 13 && kind != 11
						? String.format("%s%s.png", StoragePaths.stickerThumbDir, String.valueOf(product.id))
						: String.format("%s%s.png", StoragePaths.altStickerThumbDir, String.valueOf(product.id));
				Bitmap bmObj = FileDownloader.decodeBitmap(imgPath, 512);

				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);

				((TextView) row.findViewById(R.id.txtTitle)).setText(ImageUtils.getStickerTitle(product.productType));
				// The type line starts as the sheet count. Kinds 12 and 13 replace it with their
				// first option when one exists, and kinds 9, 10 and 11 replace it with the kind
				// label and colour.
				ProgressTextFormatter.appendAndSetText(new StringBuilder(), product.sheetCount, "매", (TextView) row.findViewById(R.id.txtBookType));
				if (product.productType != 9 && product.productType != 10 && product.productType != 11)
				{
					if (product.productType == 12)
					{
						if (product.options.size() > 0)
							((TextView) row.findViewById(R.id.txtBookType)).setText(product.options.get(0).name);
					} else if (product.productType == 13 && product.options.size() > 0)
					{
						((TextView) row.findViewById(R.id.txtBookType)).setText(PathJoiner.join(new StringBuilder(), product.options.get(0).size, "cm"));
					}
				} else
				{
					// The first option's colour code "svr" shows silver (실버) and any other code
					// white (화이트). This branch reads options.get(0) without checking the list
					// size, unlike kinds 12 and 13.
					String kindLabel = ImageUtils.getKindLabel(product.productType) + " / ";
					boolean isSilver = product.options.get(0).colorCode.equals("svr");
					((TextView) row.findViewById(R.id.txtBookType)).setText(kindLabel + (isSilver ? "실버" : "화이트"));
				}

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 30)
			{
				// 롱포토 스티커
				LongStickerData bookItem = dataHelper.getLongSticker(item.productIdx);
				if (bookItem == null)
				{
					continue;
				}
				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				// Long stickers use their own thumbnail directory and show the sheet count with
				// the 장 unit.
				imgPath = String.format("%s%s.png", StoragePaths.longStickerThumbDir, String.valueOf(bookItem.id));
				Bitmap bmObj = FileDownloader.decodeBitmap(imgPath, 512);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);

				((TextView) row.findViewById(R.id.txtTitle)).setText("롱포토 스티커");
				ProgressTextFormatter.appendAndSetText(new StringBuilder(), bookItem.sheetCount, "장", (TextView) row.findViewById(R.id.txtBookType));
				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 27)
			{
				//네임스티커
				NameStickerItem product = dataHelper.getNameSticker(item.productIdx);
				if (product == null)
				{
					continue;
				}
				// Name stickers show layout type 0 as small (소형) and any other value as medium
				// (중형), followed by the sticker count.
				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				imgPath = String.format("%s%s.png", StoragePaths.nameStickerThumbDir, String.valueOf(product.id));
				Bitmap bmObj = FileDownloader.decodeBitmap(imgPath, 512);

				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);

				((TextView) row.findViewById(R.id.txtTitle)).setText("네임스티커");
				((TextView) row.findViewById(R.id.txtBookType)).setText(new StringBuilder().append(product.layoutType == 0 ? "소형 / " : "중형 / ").append(product.getCount()).append("개").toString());
				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 32)
			{
				// The title and description come from the first book returned by DicaBookLoader,
				// while the thumbnail is looked up by the item's productIdx.
				DicaBookItem bookItem = DicaBookLoader.loadBooks(this, false).get(0);
				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				imgPath = String.format("%s%s.png", StoragePaths.dicaThumbDir, String.valueOf(item.productIdx));
				Bitmap bmObj = FileDownloader.decodeBitmap(imgPath, 512);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);

				((TextView) row.findViewById(R.id.txtTitle)).setText(bookItem.title);
				((TextView) row.findViewById(R.id.txtBookType)).setText(bookItem.description);

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 25)
			{
				// 투명포토카드
				UploadPlan bookItem = dataHelper.getTransparentCard(item.productIdx);
				if (bookItem == null)
				{
					continue;
				}
				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				// Clear photo cards show a fixed count of 17 cards; only the thumbnail comes from
				// the record.
				imgPath = String.format("%s%s.png", StoragePaths.clearCardThumbDir, String.valueOf(bookItem.id));
				Bitmap bmObj = FileDownloader.decodeBitmap(imgPath, 512);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);
				((TextView) row.findViewById(R.id.txtTitle)).setText("투명포토카드");
				((TextView) row.findViewById(R.id.txtBookType)).setText("17장");

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 26)
			{
				// 포토카드
				PhotoCardSet bookItem = dataHelper.getPhotoCard(item.productIdx);
				if (bookItem == null)
				{
					continue;
				}
				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				imgPath = String.format("%s%s.png", StoragePaths.photoCardThumbDir, String.valueOf(bookItem.id));
				Bitmap bmObj = FileDownloader.decodeBitmap(imgPath, 512);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);
				((TextView) row.findViewById(R.id.txtTitle)).setText("포토카드");

				// glossType 0 shows matte and any other value glossy, both after the fixed 17-card
				// count.
				if (bookItem.glossType == 0)
				{
					((TextView) row.findViewById(R.id.txtBookType)).setText("17장 / 무광");
				} else
				{
					((TextView) row.findViewById(R.id.txtBookType)).setText("17장 / 유광");
				}

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 5)
			{
				// 분할사진인화 / 정사각형사진인화 / 폴라로이드사진인화 / 증명사진인화 / 지갑사진인화
				PrintSettings setting = dataHelper.getPrintSetting(item.uid);
				// A startPage of -1 marks a setting with nothing to show, so the item is skipped.
				if (setting.startPage == -1)
				{
					continue;
				}

				String sUploadType = "분할사진인화";
				String sPaperType = "";

				// startPage picks the print kind: 0 ID-photo print, 1 wallet print, 2 polaroid
				// print, 3 square print and 4 the split print that keeps the default title. Any
				// other value skips the item.
				if (setting.startPage == 0)
				{
					sPaperType = setting.frameStyle.getName();
					sUploadType = "증명사진인화";
				} else if (setting.startPage == 1)
				{
					sPaperType = setting.frameStyle.getName();
					sUploadType = "지갑사진인화";
				} else if (setting.startPage == 2)
				{
					String sPrintType = "";
					// For polaroid prints endPage picks original, medium or wide; any other value
					// leaves the size label empty before the "/".
					if (setting.endPage == 0)
						sPrintType = "오리지널";
					else if (setting.endPage == 1)
						sPrintType = "미디엄";
					else if (setting.endPage == 2)
						sPrintType = "와이드";

					sPaperType = UrlBuilder.concat(sPrintType, "/").append(setting.frameStyle.getName()).toString();
					sUploadType = "폴라로이드사진인화";
				} else if (setting.startPage == 3)
				{
					String sPrintType = "";
					// For square prints endPage 0 to 4 picks the size from 4x4 up to 12x12; other
					// values leave it empty.
					if (setting.endPage == 0)
						sPrintType = "4x4";
					else if (setting.endPage == 1)
						sPrintType = "5x5";
					else if (setting.endPage == 2)
						sPrintType = "6x6";
					else if (setting.endPage == 3)
						sPrintType = "11x11";
					else if (setting.endPage == 4)
						sPrintType = "12x12";

					sPaperType = UrlBuilder.concat(sPrintType, "/").append(setting.frameStyle.getName()).toString();
					sUploadType = "정사각형사진인화";
				} else
				{
					if (setting.startPage != 4)
					{
						continue;
					}
					String sPrintType = "";
					if (setting.endPage == 0)
						sPrintType = "미니";
					else if (setting.endPage == 1)
						sPrintType = "오리지널";
					else if (setting.endPage == 2)
						sPrintType = "라지";

					sPaperType = UrlBuilder.concat(sPrintType, "/").append(setting.frameStyle.getName()).toString();

					// A text-style frame is appended only when both its code and its label are
					// non-empty.
					if (!setting.textStyle.code.equals("") && !setting.textStyle.label.equals(""))
					{
						sPaperType = UrlBuilder.concat(sPaperType, "/").append(setting.textStyle.getCoverName()).append("액자").toString();
					}
				}

				// copies 1 is shown as glossy and any other value as matte, and a pageScale above
				// zero adds the correction mark. For example "미니/white/유광/보정".
				String productDetails = String.format("%s%s", "/", (setting.copies == 1 ? "유광" : "무광"));
				String sPrintQuality = "";
				if (setting.pageScale > 0)
				{
					sPrintQuality = "/보정";
				}
				sPaperType = sPaperType + productDetails + sPrintQuality;

				row = inflater.inflate(R.layout.cart_payment_bookitem, null);

				((ImageView) row.findViewById(R.id.imgBookPhoto)).setPadding(0, 0, FileDownloader.dpToPx(this, 8.0f), 0);
				imgPath = ImageUtils.getPrintPhotoPath(item.uid);

				Bitmap bmObj = FileDownloader.decodeBitmap(imgPath, 512);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(bmObj);
				((TextView) row.findViewById(R.id.txtTitle)).setText(sUploadType);
				((TextView) row.findViewById(R.id.txtBookType)).setText(sPaperType);

				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else if (item.type == 35 || item.type == 36)
			{
				// The shop page's items: name, option, price and picture as their cart row shows them
				String[] shopItem = CartActivity.shopItem(this, item);
				row = inflater.inflate(R.layout.cart_payment_bookitem, null);
				((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(FileDownloader.decodeBitmap(shopItem[2], 512));
				((TextView) row.findViewById(R.id.txtTitle)).setText(shopItem[0]);
				((TextView) row.findViewById(R.id.txtBookType)).setText(shopItem[1]);
				priceText = String.format("%,d", item.price * item.quantity) + "원";
				((TextView) row.findViewById(R.id.txtPriceValue)).setText(priceText);
			} else
			{
				row = null;
			}
			if (row == null)
			{
				continue; // a type the form has no line for
			}

			// Each row's coupon button carries the cart index under KEY_PARAM_1 and the item as
			// its default tag, so the shared click handler knows which item was tapped.
			final TextView applyCouponBtn = (TextView) row.findViewById(R.id.txtApplyCoupon);
			applyCouponBtn.setTag(R.string.KEY_PARAM_1, i);
			applyCouponBtn.setTag(item);
			applyCouponBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The tagged item is read back but not used further; only the index and coupon
					// list go to the coupon screen.
					CartItem2 checkItem = (CartItem2) v.getTag();
					int cartNo = (Integer) v.getTag(R.string.KEY_PARAM_1);
					Intent i = new Intent(CartPaymentActivity.this, CouponApplyActivity.class);
					// The full item list goes through a static field on CouponApplyActivity, while
					// the index and the Parcelable coupon list travel as extras.
					CouponApplyActivity.allCartItems = cart.items;
					i.putExtra("CartNo", cartNo);
					i.putExtra("CouponList", couponList);
					// Request code 1 is the value onActivityResult checks before applying the
					// returned coupon choice.
					startActivityForResult(i, 1);
				}
			});

			itemList.addView(row);
		}

		// Closing here pairs with the open at the top; every continue inside the loop still ends
		// up here.
		dataHelper.close();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a confirmed result from the coupon screen (request code 1) changes coupons; a
		// cancelled screen leaves them as they were.
		if (requestCode == 1 && resultCode == RESULT_OK)
		{
			// Missing extras default to 0, so a result without CartNo edits the first item and one
			// without OldCouponNo releases the first coupon.
			int cartNo = data.getIntExtra("CartNo", 0);
			int couponIndex = data.getIntExtra("CouponNo", 0);
			int oldCouponIndex = data.getIntExtra("OldCouponNo", 0);

			// The coupon that was on this item before is released by setting cartItemUid to -1;
			// applyCoupons skips any coupon whose cartItemUid is not above zero.
			if (oldCouponIndex >= 0)
			{
				couponList.get(oldCouponIndex).cartItemUid = -1;
			}

			ArrayList<CartItem2> items = cart.items;
			// A negative coupon index means the user removed the coupon, so the item's couponUid
			// goes back to 0.
			if (couponIndex < 0)
			{
				items.get(cartNo).couponUid = 0;
			} else
			{
				// The link is stored both ways: the item records the coupon uid and the coupon
				// records the item uid. applyCoupons walks the coupon side.
				items.get(cartNo).couponUid = couponList.get(couponIndex).uid;
				couponList.get(couponIndex).cartItemUid = cart.items.get(cartNo).uid;
			}
			// Recomputing discounts changes settlementPrice, which DeliveryPolicyTask sends to the
			// server, so the delivery policy is fetched again afterwards.
			applyCoupons();

			new DeliveryPolicyTask().execute();
		}
	}

	@Override
	public void onBackPressed()
	{
		// The cart goes back through DeliveryInfoInputActivity's static field, and both
		// DeliveryInfo objects go back as extras so the previous screen can show what was entered.
		Intent intent = new Intent(this, DeliveryInfoInputActivity.class);
		DeliveryInfoInputActivity.pendingCart = cart;
		intent.putExtra("OrderMemberInfo", orderMember);
		intent.putExtra("DeliveryInfo", deliveryInfo);
		startActivity(intent);
		finish();
		// Passing 0 and 0 switches screens without an animation.
		this.overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View v)
	{
		// Only the help and lightning branches create a dialog; the other branches leave this
		// null.
		Dialog dialog = null;
		switch (v.getId())
		{
			case R.id.btnBack:
				onBackPressed();
				break;
			case R.id.btnInputDelivery:
			case R.id.btnNext:
				String errorMsg = "";
				// A deliveryMethod of -1 means no delivery option has been chosen yet, and the
				// user cannot move on until one is.
				if (cart.deliveryMethod == -1)
				{
					errorMsg = "배송방법을 선택해주세요.";
				} else
				{
					// A phone case with phoneSize "Note9s" and no coupon blocks checkout. The
					// break leaves only the inner loop.
					for (CartItem2 item : cart.items)
					{
						if (item.type == 3)
						{
							if (item.phoneSize.equals("Note9s") && item.couponUid == 0)
							{
								errorMsg = "갤럭시노트9 폰케이스에 쿠폰을 적용해 주십시오.";
								break;
							}
						}
					}
				}

				if (!errorMsg.equals(""))
				{
					Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
				} else
				{
					// Without a matching free-delivery event the two stored settlement delivery
					// preferences are reset to empty before payment.
					if (!freeDelivery)
					{
						FileDownloader.savePreference(CartPaymentActivity.this, "settlement_delivery_price", "");
						FileDownloader.savePreference(CartPaymentActivity.this, "settlement_delivery_info", "");
					}

					// The cart moves to PayMethodActivity through its static pendingOrder field,
					// together with the member info, the delivery info and resultJson. This screen
					// finishes so back navigation does not return to it.
					Intent intent = new Intent(this, PayMethodActivity.class);
					PayMethodActivity.pendingOrder = cart;
					intent.putExtra("OrderMemberInfo", orderMember);
					intent.putExtra("DeliveryInfo", deliveryInfo);
					intent.putExtra("Result", resultJson);
					startActivity(intent);
					finish();
					this.overridePendingTransition(0, 0);
				}
				break;
			case R.id.imageDeliveryHelp:
				// The help dialog shows the limit prices and notice filled in by
				// DeliveryPolicyTask; before that task finishes they are still 0 and empty.
				dialog = new DeliveryHelpDialog(this);
				((DeliveryHelpDialog) dialog).epostLimitPrice = epostOrderLimitPrice;
				((DeliveryHelpDialog) dialog).lightningLimitPrice = lightningOrderLimitPrice;
				((DeliveryHelpDialog) dialog).lightningNotice = lightningNotice;
				dialog.show();
				break;
			case R.id.imageParcel:
			case R.id.txtParcel:
				// Method 1 is parcel delivery. Choosing it also clears showLightningDialog so a
				// later policy refresh does not show the lightning notice again.
				cart.deliveryMethod = 1;
				showLightningDialog = false;
				refreshDeliveryOptions();
				break;
			case R.id.imageLightning:
			case R.id.txtLightning:
				// Method 11 is lightning delivery; it is set at once and confirmed or reverted
				// when the notice dialog closes.
				cart.deliveryMethod = 11;
				dialog = new LightningNoticeDialog(this, lightningMessage);
				dialog.setOnDismissListener(
						new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialogInterface)
							{
								// When the policy says lightning is not available for this order
								// (type 2), closing the dialog switches back to parcel; otherwise
								// lightning stays and showLightningDialog is set.
								if (lightningType == 2)
								{
									cart.deliveryMethod = 1;
									showLightningDialog = false;
								} else
								{
									cart.deliveryMethod = 11;
									showLightningDialog = true;
								}
								// The radio images and label colours are redrawn after every
								// choice so they match cart.deliveryMethod.
								refreshDeliveryOptions();
							}
						}
				);
				dialog.show();
				break;
		}
	}

	/**
	 * Decides whether the delivery notice should be hidden by looking at the user's previous
	 * orders; its onPostExecute starts PreloadTask whatever the outcome.
	 */
	public class OrderListCheckTask extends AsyncTask<Void, Void, Void>
	{
		public final CartPaymentActivity activity = CartPaymentActivity.this;
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// The query uses the saved login id, SNS site, SNS id, SNS key and invitation key from
			// the "fenralix_photo" preferences; each missing value is appended as empty.
			SharedPreferences setting = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			FileDownloader.setContext(CartPaymentActivity.this);
			FileDownloader.setContext(CartPaymentActivity.this);
			StringBuilder url = new StringBuilder();
			url.append("https://api.printshop.example//api/order.class.asp?mode=app_order_list_s2");
			url.append("&user_id=");
			// Each appendPreference call adds one saved value to the growing query, and page_cnt=5
			// is appended right after the user id.
			String userIdText = MathHelper.concat(FormatConverter.appendPreference(setting, "autologin_userid", "", url), "&page_cnt=5");
			userIdText = FormatConverter.appendPreference(setting, "user_sns_site", "", UrlBuilder.concat(userIdText, "&sns_site="));
			userIdText = FormatConverter.appendPreference(setting, "user_sns_id", "", UrlBuilder.concat(userIdText, "&sns_id="));
			userIdText = FormatConverter.appendPreference(setting, "user_sns_key", "", UrlBuilder.concat(userIdText, "&sns_key="));
			String postStr = FormatConverter.appendPreference(setting, "friend_invitation", "", UrlBuilder.concat(userIdText, "&frkey="));
			try
			{
				String ret = FileDownloader.fetchString(CartPaymentActivity.this, postStr);
				JSONObject json = new JSONObject(ret);
				boolean resultCode = false;
				// A "success" result with a non-empty order_list, or a result_no of "1705", counts
				// as a positive result and hides the notice; any other answer posts
				// OrderListRunnable instead.
				if (json.getString("result").equals("success") && json.getJSONArray("order_list").length() > 0)
				{
					resultCode = true;
				}
				if (json.getString("result_no").equals("1705"))
				{
					resultCode = true;
				}
				if (resultCode)
				{
					// Both follow-up actions touch views, so they are posted to the UI thread
					// rather than run on this worker thread.
					runOnUiThread(new HideDeliveryNoticeTask(this));
				} else
				{
					runOnUiThread(new OrderListRunnable(this));
				}
			} catch (Exception e)
			{
				// 주문내역 확인에 실패하면 안내 없이 진행한다
			}
			// Any failure (network, JSON, a missing key) falls into the catch above, and neither
			// follow-up runnable runs.
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// The event and coupon chain starts here, so it runs whether the order check succeeded
			// or not.
			new PreloadTask().execute();
		}
	}

	public class PreloadTask extends AsyncTask<Void, Void, Void>
	{
		public ProgressDialog progressDialog;

		@Override
		protected void onPreExecute()
		{
			// A non-cancelable progress dialog blocks input while events load; onPostExecute
			// dismisses it before the coupon task opens its own.
			progressDialog = new ProgressDialog(CartPaymentActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// eventChecker is created only when the network is available. updateTotals skips
			// the events when it is absent.
			if (FileDownloader.isNetworkAvailable(CartPaymentActivity.this))
			{
				eventChecker = new EventChecker(CartPaymentActivity.this);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
			// Coupons load only after eventChecker is settled, because applyCoupons ends in
			// updateTotals, which reads the events.
			new CouponListTask().execute();
		}
	}

	/**
	 * Downloads the user's coupons, links them to cart items that already carry their uid, applies
	 * them, and then starts DeliveryPolicyTask.
	 */
	public class CouponListTask extends AsyncTask<Void, Void, Void>
	{
		public ProgressDialog progressDialog;
		/**
		 * Stays null when the download throws an IOException; onPostExecute then draws the rows
		 * without coupons.
		 */
		public String couponJson;

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(CartPaymentActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			SharedPreferences setting = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			StringBuilder url = new StringBuilder();
			FileDownloader.setContext(CartPaymentActivity.this);
			url.append("https://api.printshop.example/");
			url.append("/api/coupon.class.asp?mode=app_economic_coupon&user_id=");
			String query = FormatConverter.appendPreference(setting, "autologin_userid", "", url);
			query = FormatConverter.appendPreference(setting, "user_sns_site", "", UrlBuilder.concat(query, "&sns_site="));
			query = FormatConverter.appendPreference(setting, "user_sns_id", "", UrlBuilder.concat(query, "&sns_id="));
			query = FormatConverter.appendPreference(setting, "user_sns_key", "", UrlBuilder.concat(query, "&sns_key="));
			// The invitation key is read directly with getString here, while the other values go
			// through appendPreference.
			String url1 = UrlBuilder.concat(query, "&frkey=").append(setting.getString("friend_invitation", "")).toString();
			try
			{
				couponJson = FileDownloader.fetchStringChecked(CartPaymentActivity.this, url1);
			} catch (IOException e)
			{
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// A cancelled task still draws the rows but skips dismissing the dialog and every
			// coupon step.
			if (isCancelled())
			{
				renderCartItems();
				return;
			}

			progressDialog.dismiss();
			try
			{
				// A failed download, or a result other than "success", draws the rows and returns
				// early, so neither applyCoupons nor DeliveryPolicyTask runs on those paths.
				if (couponJson == null)
				{
					renderCartItems();
					return;
				}
				// The raw response replaces the "Result" extra and is later passed to
				// PayMethodActivity.
				resultJson = couponJson;
				JSONObject json = new JSONObject(couponJson);
				if (!json.getString("result").equals("success"))
				{
					renderCartItems();
					return;
				}
				// The server sends the string "no" when the user has no coupons; otherwise
				// "coupon" is read as an array of coupon objects.
				if (!json.getString("coupon").equals("no"))
				{
					JSONArray couponNodes = json.getJSONArray("coupon");
					for (int i = 0; i < couponNodes.length(); i++)
					{
						JSONObject couponResult = couponNodes.getJSONObject(i);
						Coupon coupon = new Coupon();
						// Every numeric field arrives as a string and is parsed with
						// Integer.parseInt; a non-numeric value throws NumberFormatException,
						// which the JSONException catch below does not handle.
						coupon.uid = Integer.parseInt(couponResult.getString("coupon_uid"));
						coupon.type = Integer.parseInt(couponResult.getString("coupon_type"));
						coupon.deliveryType = Integer.parseInt(couponResult.getString("delivery_type"));
						coupon.name = couponResult.getString("coupon_name");
						coupon.startDate = couponResult.getString("coupon_start_date");
						coupon.endDate = couponResult.getString("coupon_end_date");
						coupon.size = couponResult.getString("coupon_size");
						coupon.price = Integer.parseInt(couponResult.getString("coupon_price"));

						// A coupon already attached to an item in the cart is reconnected by
						// matching couponUid. If several items carry the same uid, the last one in
						// cart order keeps the link.
						for (CartItem2 item : cart.items)
						{
							if (item.couponUid == coupon.uid)
							{
								coupon.cartItemUid = item.uid;
							}
						}
						// Coupons are added to the existing list without clearing it first, so it
						// starts empty only because this task runs once per screen.
						couponList.add(coupon);
					}
				}

				// Applying the coupons also runs updateTotals, so settlementPrice is current
				// before DeliveryPolicyTask sends it.
				applyCoupons();
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

			// Also reached after a JSONException; then the coupons parsed so far stay in the list,
			// applyCoupons has not run, and the delivery check goes ahead with the earlier
			// settlementPrice.
			new DeliveryPolicyTask().execute();
		}
	}

	/**
	 * 관계형 카트를 변경한 뒤에 실행해 변경된 카트에 맞게 쿠폰을 적용한다.
	 */
	public final void applyCoupons()
	{
		// Every item's discount and remaining print counts are reset first, so running this method
		// again after a coupon change starts from scratch rather than stacking discounts.
		for (CartItem2 item : cart.items)
		{
			item.appliedAmount = 0;
			item.remain3x4 = item.count3x4;
			item.remain3x5 = item.count3x5;
			item.remainD4 = item.countD4;
			item.remain4x6 = item.count4x6;
			item.remain5x7 = item.count5x7;
			item.remain6x8 = item.count6x8;
			item.remain8x10 = item.count8x10;
			item.remainA4 = item.countA4;
			item.remain10x14 = item.count10x14;
			item.remain11x14 = item.count11x14;
			item.remain12x17 = item.count12x17;
		}
		// Both flags are rebuilt from the coupons applied in this pass.
		deliveryCouponUsed = false;
		couponDiscountTotal = 0;

		// Only coupons with a cartItemUid above zero take part; 0 means never attached and -1
		// means released by onActivityResult.
		for (Coupon curCoupon : couponList)
		{
			CartItem2 cartItem = null;
			if (curCoupon.cartItemUid > 0)
			{
				for (CartItem2 i : cart.items)
				{
					if (i.uid == curCoupon.cartItemUid)
					{
						cartItem = i;
						break;
					}
				}
				if (cartItem != null)
				{
					// Type 11 is a rate coupon: a price above 100 discounts the whole item price,
					// otherwise the discount is (100 - price)% of it. With price 30 and item price
					// 10000 the discount is 70 × 10000 / 100 = 7000.
					if (curCoupon.type == 11)
					{
						if (curCoupon.price > 100)
							cartItem.appliedAmount = cartItem.price;
						else
							cartItem.appliedAmount = (int) ((100.0f - curCoupon.price) * cartItem.price / 100.0f);
						cartItem.couponUid = curCoupon.uid;
					} else if (curCoupon.type == 1 || curCoupon.type == 2 || curCoupon.type == 3 || curCoupon.type == 4)
					{
						// Types 1 to 4 on a print order (item type 0) are split by paper size; on
						// any other item they give a flat discount.
						if (cartItem.type == 0)
						{
							// The coupon size string is split on "_": the second part is the size
							// filter, and the third and fourth parts, the unit flag and the count,
							// are read only when there are at least four parts. "c_4x6_p_10" gives
							// size "4x6", flag "p" and count "10".
							String[] splitedCoupon = curCoupon.size.split("_");
							String sCouponSize = splitedCoupon.length >= 2 ? splitedCoupon[1] : "";
							String sCouponType = splitedCoupon.length >= 4 ? splitedCoupon[2] : "";
							String sCouponCount = splitedCoupon.length >= 4 ? splitedCoupon[3] : "";

							// A "p" or "P" flag makes the coupon a per-sheet discount for a given
							// number of sheets; without it the coupon is a lump sum per size.
							boolean isPageQueryApplied = sCouponType.equals("p") || sCouponType.equals("P");

							if (!isPageQueryApplied)
							{
								// An empty size filter means the coupon applies to every size the
								// item contains.
								if (sCouponSize.equals(""))
								{
									if (cartItem.count3x4 > 0)
									{
										// The lump-sum discount is capped at the value of that
										// size's prints: coupon 3000 against 10 sheets at unit
										// price 200 gives min(3000, 2000) = 2000.
										if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 0) * cartItem.count3x4)
											cartItem.appliedAmount = curCoupon.price;
										else
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 0) * cartItem.count3x4;
										cartItem.couponUid = curCoupon.uid;
										// The remaining sheet count is worked out by
										// LayoutHelper.computeOffset from the size index, the
										// discount and the count; updateTotals grants event
										// discounts only on these remaining sheets.
										cartItem.remain3x4 = LayoutHelper.computeOffset(this, 0, cartItem.appliedAmount, cartItem.count3x4);
									}
									// Each later size assigns appliedAmount again rather than
									// adding to it, so when the item holds several sizes the value
									// from the last size that passes its check is the one kept.
									if (cartItem.count3x5 > 0)
									{
										if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 1) * cartItem.count3x5)
											cartItem.appliedAmount = curCoupon.price;
										else
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 1) * cartItem.count3x5;
										cartItem.couponUid = curCoupon.uid;
										cartItem.remain3x5 = LayoutHelper.computeOffset(this, 1, cartItem.appliedAmount, cartItem.count3x5);
									}
									if (cartItem.countD4 > 0)
									{
										if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 2) * cartItem.countD4)
											cartItem.appliedAmount = curCoupon.price;
										else
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 2) * cartItem.countD4;
										cartItem.couponUid = curCoupon.uid;
										cartItem.remainD4 = LayoutHelper.computeOffset(this, 2, cartItem.appliedAmount, cartItem.countD4);
									}
									if (cartItem.count4x6 > 0)
									{
										if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 3) * cartItem.count4x6)
											cartItem.appliedAmount = curCoupon.price;
										else
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 3) * cartItem.count4x6;
										cartItem.couponUid = curCoupon.uid;
										cartItem.remain4x6 = LayoutHelper.computeOffset(this, 3, cartItem.appliedAmount, cartItem.count4x6);
									}
									if (cartItem.count5x7 > 0)
									{
										if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 4) * cartItem.count5x7)
											cartItem.appliedAmount = curCoupon.price;
										else
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 4) * cartItem.count5x7;
										cartItem.couponUid = curCoupon.uid;
										cartItem.remain5x7 = LayoutHelper.computeOffset(this, 4, cartItem.appliedAmount, cartItem.count5x7);
									}
									if (cartItem.count6x8 > 0)
									{
										if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 5) * cartItem.count6x8)
											cartItem.appliedAmount = curCoupon.price;
										else
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 5) * cartItem.count6x8;
										cartItem.couponUid = curCoupon.uid;
										cartItem.remain6x8 = LayoutHelper.computeOffset(this, 5, cartItem.appliedAmount, cartItem.count6x8);
									}
									if (cartItem.count8x10 > 0)
									{
										if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 6) * cartItem.count8x10)
											cartItem.appliedAmount = curCoupon.price;
										else
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 6) * cartItem.count8x10;
										cartItem.couponUid = curCoupon.uid;
										cartItem.remain8x10 = LayoutHelper.computeOffset(this, 6, cartItem.appliedAmount, cartItem.count8x10);
									}
									if (cartItem.countA4 > 0)
									{
										if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 10) * cartItem.countA4)
											cartItem.appliedAmount = curCoupon.price;
										else
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 10) * cartItem.countA4;
										cartItem.couponUid = curCoupon.uid;
										cartItem.remainA4 = LayoutHelper.computeOffset(this, 10, cartItem.appliedAmount, cartItem.countA4);
									}
									if (cartItem.count10x14 > 0)
									{
										if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 7) * cartItem.count10x14)
											cartItem.appliedAmount = curCoupon.price;
										else
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 7) * cartItem.count10x14;
										cartItem.couponUid = curCoupon.uid;
										cartItem.remain10x14 = LayoutHelper.computeOffset(this, 7, cartItem.appliedAmount, cartItem.count10x14);
									}
									if (cartItem.count11x14 > 0)
									{
										if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 8) * cartItem.count11x14)
											cartItem.appliedAmount = curCoupon.price;
										else
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 8) * cartItem.count11x14;
										cartItem.couponUid = curCoupon.uid;
										cartItem.remain11x14 = LayoutHelper.computeOffset(this, 8, cartItem.appliedAmount, cartItem.count11x14);
									}
									if (cartItem.count12x17 > 0)
									{
										if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 9) * cartItem.count12x17)
											cartItem.appliedAmount = curCoupon.price;
										else
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 9) * cartItem.count12x17;
										cartItem.couponUid = curCoupon.uid;
										// The 12x17 remainder is computed inline: count minus
										// discount divided by unit price, with integer division.
										// Count 5, unit price 2000 and discount 3000 leave 5 - 1 =
										// 4.
										cartItem.remain12x17 = cartItem.count12x17 - cartItem.appliedAmount / ImageUtils.getPrintUnitPrice(this, 9);
									}
								} else
								{
									// With a size filter, a size is covered when the filter text
									// contains its name. contains("4x6") is true for "4x6" and for
									// a filter like "4x6,5x7", so one coupon can name several
									// sizes.
									if (sCouponSize.contains("3x4"))
									{
										if (cartItem.count3x4 > 0)
										{
											if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 0) * cartItem.count3x4)
												cartItem.appliedAmount = curCoupon.price;
											else
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 0) * cartItem.count3x4;
											cartItem.couponUid = curCoupon.uid;
											cartItem.remain3x4 = LayoutHelper.computeOffset(this, 0, cartItem.appliedAmount, cartItem.count3x4);
										}
									}
									if (sCouponSize.contains("3x5"))
									{
										if (cartItem.count3x5 > 0)
										{
											if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 1) * cartItem.count3x5)
												cartItem.appliedAmount = curCoupon.price;
											else
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 1) * cartItem.count3x5;
											cartItem.couponUid = curCoupon.uid;
											cartItem.remain3x5 = LayoutHelper.computeOffset(this, 1, cartItem.appliedAmount, cartItem.count3x5);
										}
									}
									if (sCouponSize.contains("D4"))
									{
										if (cartItem.countD4 > 0)
										{
											if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 2) * cartItem.countD4)
												cartItem.appliedAmount = curCoupon.price;
											else
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 2) * cartItem.countD4;
											cartItem.couponUid = curCoupon.uid;
											cartItem.remainD4 = LayoutHelper.computeOffset(this, 2, cartItem.appliedAmount, cartItem.countD4);
										}
									}
									if (sCouponSize.contains("4x6"))
									{
										if (cartItem.count4x6 > 0)
										{
											if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 3) * cartItem.count4x6)
												cartItem.appliedAmount = curCoupon.price;
											else
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 3) * cartItem.count4x6;
											cartItem.couponUid = curCoupon.uid;
											cartItem.remain4x6 = LayoutHelper.computeOffset(this, 3, cartItem.appliedAmount, cartItem.count4x6);
										}
									}
									if (sCouponSize.contains("5x7"))
									{
										if (cartItem.count5x7 > 0)
										{
											if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 4) * cartItem.count5x7)
												cartItem.appliedAmount = curCoupon.price;
											else
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 4) * cartItem.count5x7;
											cartItem.couponUid = curCoupon.uid;
											cartItem.remain5x7 = LayoutHelper.computeOffset(this, 4, cartItem.appliedAmount, cartItem.count5x7);
										}
									}
									if (sCouponSize.contains("6x8"))
									{
										if (cartItem.count6x8 > 0)
										{
											if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 5) * cartItem.count6x8)
												cartItem.appliedAmount = curCoupon.price;
											else
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 5) * cartItem.count6x8;
											cartItem.couponUid = curCoupon.uid;
											cartItem.remain6x8 = LayoutHelper.computeOffset(this, 5, cartItem.appliedAmount, cartItem.count6x8);
										}
									}
									if (sCouponSize.contains("8x10"))
									{
										if (cartItem.count8x10 > 0)
										{
											if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 6) * cartItem.count8x10)
												cartItem.appliedAmount = curCoupon.price;
											else
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 6) * cartItem.count8x10;
											cartItem.couponUid = curCoupon.uid;
											cartItem.remain8x10 = LayoutHelper.computeOffset(this, 6, cartItem.appliedAmount, cartItem.count8x10);
										}
									}
									if (sCouponSize.contains("A4"))
									{
										if (cartItem.countA4 > 0)
										{
											if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 10) * cartItem.countA4)
												cartItem.appliedAmount = curCoupon.price;
											else
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 10) * cartItem.countA4;
											cartItem.couponUid = curCoupon.uid;
											cartItem.remainA4 = LayoutHelper.computeOffset(this, 10, cartItem.appliedAmount, cartItem.countA4);
										}
									}
									if (sCouponSize.contains("10x14"))
									{
										if (cartItem.count10x14 > 0)
										{
											if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 7) * cartItem.count10x14)
												cartItem.appliedAmount = curCoupon.price;
											else
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 7) * cartItem.count10x14;
											cartItem.couponUid = curCoupon.uid;
											cartItem.remain10x14 = LayoutHelper.computeOffset(this, 7, cartItem.appliedAmount, cartItem.count10x14);
										}
									}
									if (sCouponSize.contains("11x14"))
									{
										if (cartItem.count11x14 > 0)
										{
											if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 8) * cartItem.count11x14)
												cartItem.appliedAmount = curCoupon.price;
											else
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 8) * cartItem.count11x14;
											cartItem.couponUid = curCoupon.uid;
											cartItem.remain11x14 = LayoutHelper.computeOffset(this, 8, cartItem.appliedAmount, cartItem.count11x14);
										}
									}
									if (sCouponSize.contains("12x17"))
									{
										if (cartItem.count12x17 > 0)
										{
											if (curCoupon.price < ImageUtils.getPrintUnitPrice(this, 9) * cartItem.count12x17)
												cartItem.appliedAmount = curCoupon.price;
											else
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 9) * cartItem.count12x17;
											cartItem.couponUid = curCoupon.uid;
											cartItem.remain12x17 = cartItem.count12x17 - cartItem.appliedAmount / ImageUtils.getPrintUnitPrice(this, 9);
										}
									}
								}
							} else
							{
								// The per-sheet branch adds to appliedAmount across sizes, so it
								// starts from 0 here.
								cartItem.appliedAmount = 0;
								// "ALL" as the size filter covers every size, just like a filter
								// that contains the size's name.
								if (sCouponSize.contains("3x4") || sCouponSize.equals("ALL"))
								{
									if (cartItem.count3x4 > 0)
									{
										int qtty = cartItem.count3x4;
										// The sheet count is the coupon's count capped at the
										// item's count. "ALL", or a count that fails to parse,
										// covers every sheet: a count of 10 against 20 sheets
										// gives 10, and "25" against 20 gives 20.
										if (!sCouponCount.equals("ALL"))
										{
											try
											{
												qtty = Integer.parseInt(sCouponCount);
												if (qtty > cartItem.count3x4)
												{
													qtty = cartItem.count3x4;
												}
											} catch (Exception e)
											{
												qtty = cartItem.count3x4;
											}
										}
										// The per-sheet discount is capped at the unit price: with
										// coupon 100 and unit price 150, 10 sheets give 1000. A
										// coupon of 200 would give 1500 instead.
										if (curCoupon.price * qtty < ImageUtils.getPrintUnitPrice(this, 0) * qtty)
											cartItem.appliedAmount = curCoupon.price * qtty;
										else
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 0) * qtty;
										cartItem.couponUid = curCoupon.uid;
										// Covered sheets are taken off the remaining count so
										// event discounts do not apply to them: 20 sheets with 10
										// covered leave 10.
										if (cartItem.count3x4 >= qtty)
											cartItem.remain3x4 = cartItem.count3x4 - qtty;
										else
											cartItem.remain3x4 = 0;
									}
								}
								if (sCouponSize.contains("3x5") || sCouponSize.equals("ALL"))
								{
									if (cartItem.count3x5 > 0)
									{
										int qtty = cartItem.count3x5;
										if (!sCouponCount.equals("ALL"))
										{
											try
											{
												qtty = Integer.parseInt(sCouponCount);
												if (qtty > cartItem.count3x5)
												{
													qtty = cartItem.count3x5;
												}
											} catch (Exception e)
											{
												qtty = cartItem.count3x5;
											}
										}
										// From the second size on, the discount adds to the amount
										// already built up, so a coupon covering 4x6 and 5x7 sums
										// both parts.
										if (curCoupon.price * qtty < ImageUtils.getPrintUnitPrice(this, 1) * qtty)
											cartItem.appliedAmount = cartItem.appliedAmount + curCoupon.price * qtty;
										else
											cartItem.appliedAmount = cartItem.appliedAmount + ImageUtils.getPrintUnitPrice(this, 1) * qtty;
										cartItem.couponUid = curCoupon.uid;
										cartItem.remain3x5 = cartItem.count3x5 >= qtty ? cartItem.count3x5 - qtty : 0;
									}
								}
								if (sCouponSize.contains("D4") || sCouponSize.equals("ALL"))
								{
									if (cartItem.countD4 > 0)
									{
										int qtty = cartItem.countD4;
										if (!sCouponCount.equals("ALL"))
										{
											try
											{
												qtty = Integer.parseInt(sCouponCount);
												if (qtty > cartItem.countD4)
												{
													qtty = cartItem.countD4;
												}
											} catch (Exception e)
											{
												qtty = cartItem.countD4;
											}
										}
										if (curCoupon.price * qtty < ImageUtils.getPrintUnitPrice(this, 2) * qtty)
											cartItem.appliedAmount = cartItem.appliedAmount + curCoupon.price * qtty;
										else
											cartItem.appliedAmount = cartItem.appliedAmount + ImageUtils.getPrintUnitPrice(this, 2) * qtty;
										cartItem.couponUid = curCoupon.uid;
										cartItem.remainD4 = cartItem.countD4 >= qtty ? cartItem.countD4 - qtty : 0;
									}
								}
								if (sCouponSize.contains("4x6") || sCouponSize.equals("ALL"))
								{
									if (cartItem.count4x6 > 0)
									{
										int qtty = cartItem.count4x6;
										if (!sCouponCount.equals("ALL"))
										{
											try
											{
												qtty = Integer.parseInt(sCouponCount);
												if (qtty > cartItem.count4x6)
												{
													qtty = cartItem.count4x6;
												}
											} catch (Exception e)
											{
												qtty = cartItem.count4x6;
											}
										}
										if (curCoupon.price * qtty < ImageUtils.getPrintUnitPrice(this, 3) * qtty)
											cartItem.appliedAmount = cartItem.appliedAmount + curCoupon.price * qtty;
										else
											cartItem.appliedAmount = cartItem.appliedAmount + ImageUtils.getPrintUnitPrice(this, 3) * qtty;
										cartItem.couponUid = curCoupon.uid;
										cartItem.remain4x6 = cartItem.count4x6 >= qtty ? cartItem.count4x6 - qtty : 0;
									}
								}
								if (sCouponSize.contains("5x7") || sCouponSize.equals("ALL"))
								{
									if (cartItem.count5x7 > 0)
									{
										int qtty = cartItem.count5x7;
										if (!sCouponCount.equals("ALL"))
										{
											try
											{
												qtty = Integer.parseInt(sCouponCount);
												if (qtty > cartItem.count5x7)
												{
													qtty = cartItem.count5x7;
												}
											} catch (Exception e)
											{
												qtty = cartItem.count5x7;
											}
										}
										if (curCoupon.price * qtty < ImageUtils.getPrintUnitPrice(this, 4) * qtty)
											cartItem.appliedAmount = cartItem.appliedAmount + curCoupon.price * qtty;
										else
											cartItem.appliedAmount = cartItem.appliedAmount + ImageUtils.getPrintUnitPrice(this, 4) * qtty;
										cartItem.couponUid = curCoupon.uid;
										cartItem.remain5x7 = cartItem.count5x7 >= qtty ? cartItem.count5x7 - qtty : 0;
									}
								}
								if (sCouponSize.contains("6x8") || sCouponSize.equals("ALL"))
								{
									if (cartItem.count6x8 > 0)
									{
										int qtty = cartItem.count6x8;
										if (!sCouponCount.equals("ALL"))
										{
											try
											{
												qtty = Integer.parseInt(sCouponCount);
												if (qtty > cartItem.count6x8)
												{
													qtty = cartItem.count6x8;
												}
											} catch (Exception e)
											{
												qtty = cartItem.count6x8;
											}
										}
										if (curCoupon.price * qtty < ImageUtils.getPrintUnitPrice(this, 5) * qtty)
											cartItem.appliedAmount = cartItem.appliedAmount + curCoupon.price * qtty;
										else
											cartItem.appliedAmount = cartItem.appliedAmount + ImageUtils.getPrintUnitPrice(this, 5) * qtty;
										cartItem.couponUid = curCoupon.uid;
										cartItem.remain6x8 = cartItem.count6x8 >= qtty ? cartItem.count6x8 - qtty : 0;
									}
								}
								if (sCouponSize.contains("8x10") || sCouponSize.equals("ALL"))
								{
									if (cartItem.count8x10 > 0)
									{
										int qtty = cartItem.count8x10;
										if (!sCouponCount.equals("ALL"))
										{
											try
											{
												qtty = Integer.parseInt(sCouponCount);
												if (qtty > cartItem.count8x10)
												{
													qtty = cartItem.count8x10;
												}
											} catch (Exception e)
											{
												qtty = cartItem.count8x10;
											}
										}
										if (curCoupon.price * qtty < ImageUtils.getPrintUnitPrice(this, 6) * qtty)
											cartItem.appliedAmount = cartItem.appliedAmount + curCoupon.price * qtty;
										else
											cartItem.appliedAmount = cartItem.appliedAmount + ImageUtils.getPrintUnitPrice(this, 6) * qtty;
										cartItem.couponUid = curCoupon.uid;
										cartItem.remain8x10 = cartItem.count8x10 >= qtty ? cartItem.count8x10 - qtty : 0;
									}
								}
								if (sCouponSize.contains("A4") || sCouponSize.equals("ALL"))
								{
									if (cartItem.countA4 > 0)
									{
										int qtty = cartItem.countA4;
										if (!sCouponCount.equals("ALL"))
										{
											try
											{
												qtty = Integer.parseInt(sCouponCount);
												if (qtty > cartItem.countA4)
												{
													qtty = cartItem.countA4;
												}
											} catch (Exception e)
											{
												qtty = cartItem.countA4;
											}
										}
										if (curCoupon.price * qtty < ImageUtils.getPrintUnitPrice(this, 10) * qtty)
											cartItem.appliedAmount = cartItem.appliedAmount + curCoupon.price * qtty;
										else
											cartItem.appliedAmount = cartItem.appliedAmount + ImageUtils.getPrintUnitPrice(this, 10) * qtty;
										cartItem.couponUid = curCoupon.uid;
										cartItem.remainA4 = cartItem.countA4 >= qtty ? cartItem.countA4 - qtty : 0;
									}
								}
								if (sCouponSize.contains("10x14") || sCouponSize.equals("ALL"))
								{
									if (cartItem.count10x14 > 0)
									{
										int qtty = cartItem.count10x14;
										if (!sCouponCount.equals("ALL"))
										{
											try
											{
												qtty = Integer.parseInt(sCouponCount);
												if (qtty > cartItem.count10x14)
												{
													qtty = cartItem.count10x14;
												}
											} catch (Exception e)
											{
												qtty = cartItem.count10x14;
											}
										}
										if (curCoupon.price * qtty < ImageUtils.getPrintUnitPrice(this, 7) * qtty)
											cartItem.appliedAmount = cartItem.appliedAmount + curCoupon.price * qtty;
										else
											cartItem.appliedAmount = cartItem.appliedAmount + ImageUtils.getPrintUnitPrice(this, 7) * qtty;
										cartItem.couponUid = curCoupon.uid;
										cartItem.remain10x14 = cartItem.count10x14 >= qtty ? cartItem.count10x14 - qtty : 0;
									}
								}
								if (sCouponSize.contains("11x14") || sCouponSize.equals("ALL"))
								{
									if (cartItem.count11x14 > 0)
									{
										int qtty = cartItem.count11x14;
										if (!sCouponCount.equals("ALL"))
										{
											try
											{
												qtty = Integer.parseInt(sCouponCount);
												if (qtty > cartItem.count11x14)
												{
													qtty = cartItem.count11x14;
												}
											} catch (Exception e)
											{
												qtty = cartItem.count11x14;
											}
										}
										if (curCoupon.price * qtty < ImageUtils.getPrintUnitPrice(this, 8) * qtty)
											cartItem.appliedAmount = cartItem.appliedAmount + curCoupon.price * qtty;
										else
											cartItem.appliedAmount = cartItem.appliedAmount + ImageUtils.getPrintUnitPrice(this, 8) * qtty;
										cartItem.couponUid = curCoupon.uid;
										cartItem.remain11x14 = cartItem.count11x14 >= qtty ? cartItem.count11x14 - qtty : 0;
									}
								}
								if (sCouponSize.contains("12x17") || sCouponSize.equals("ALL"))
								{
									if (cartItem.count12x17 > 0)
									{
										int qtty = cartItem.count12x17;
										if (!sCouponCount.equals("ALL"))
										{
											try
											{
												qtty = Integer.parseInt(sCouponCount);
												if (qtty > cartItem.count12x17)
												{
													qtty = cartItem.count12x17;
												}
											} catch (Exception e)
											{
												qtty = cartItem.count12x17;
											}
										}
										if (curCoupon.price * qtty < ImageUtils.getPrintUnitPrice(this, 9) * qtty)
											cartItem.appliedAmount = cartItem.appliedAmount + curCoupon.price * qtty;
										else
											cartItem.appliedAmount = cartItem.appliedAmount + ImageUtils.getPrintUnitPrice(this, 9) * qtty;
										cartItem.couponUid = curCoupon.uid;
										cartItem.remain12x17 = cartItem.count12x17 >= qtty ? cartItem.count12x17 - qtty : 0;
									}
								}
							}
						} else
						{
							// Any other item type gets the coupon price capped at the item's unit
							// price: coupon 5000 on a 3000 item gives 3000. Quantity is not part
							// of this cap.
							if (cartItem.price > curCoupon.price)
								cartItem.appliedAmount = curCoupon.price;
							else
								cartItem.appliedAmount = cartItem.price;
							cartItem.couponUid = curCoupon.uid;
						}
					}
					// Type 4 discounts are also summed separately; updateTotals adds them back
					// when it tests the free-delivery threshold.
					if (curCoupon.type == 4)
					{
						couponDiscountTotal += cartItem.appliedAmount;
					}
					// A coupon with deliveryType 1 waives the delivery fee for the whole order.
					if (curCoupon.deliveryType == 1)
					{
						deliveryCouponUsed = true;
					}
				}
			}
		}

		// Totals have to be recomputed from the new appliedAmount and remaining counts, so every
		// coupon change ends here.
		updateTotals();
	}

	/**
	 * 장바구니의 총 할인액과 결제예정금액을 계산한다
	 */
	public final void updateTotals()
	{
		// Every event's remaining quantity is reset to its limit at the start, so running this
		// method again does not use up the event twice.
		for (int i = 0; eventChecker != null && i < ((ArrayList) eventChecker.events.productEvents).size(); i++)
		{
			CartItem event = (CartItem) ((ArrayList) eventChecker.events.productEvents).get(i);
			event.remainCount = event.limitCount;
		}
		freeDelivery = false;
		productTotal = 0;
		discountTotal = 0;
		settlementPrice = 0;
		cart.eventDiscount = 0;
		// Events are shared by all items in cart order: a 4x6 event limited to 30 sheets gives 20
		// sheets to an item with 20 and the last 10 to the next item with 15.
		for (CartItem2 item : cart.items)
		{
			if (item.type == 0)
			{
				// Print orders add their price once, while every other item adds price × quantity
				// below.
				productTotal += (item.price);

				// 사이즈별 이벤트 할인 (남은 이벤트 수량만큼 적용)
				int eventDiscount = 0;
				// Event discounts use the remaining counts that applyCoupons set, so applyCoupons
				// must run before this loop; sheets covered by a coupon are not discounted again.
				for (int j = 0; eventChecker != null && j < ((ArrayList) eventChecker.events.productEvents).size(); j++)
				{
					CartItem event = (CartItem) ((ArrayList) eventChecker.events.productEvents).get(j);
					if (event.size.equals("3x4") && event.remainCount != 0)
					{
						// When the event has more left than the item needs, the item uses its full
						// count; otherwise (including exactly equal) it gets what is left and the
						// event is used up.
						int count = item.remain3x4;
						if (event.remainCount > count)
						{
							event.remainCount -= count;
						} else
						{
							count = event.remainCount;
							event.remainCount = 0;
						}
						// XmlAttributes.accumulate receives the size's unit price, the event's
						// discount price, the sheet count and the running total, and returns the
						// new running total for this item.
						eventDiscount = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(this, 0), event.discountPrice, count, eventDiscount);
					}
					if (event.size.equals("3x5") && event.remainCount != 0)
					{
						int count = item.remain3x5;
						if (event.remainCount > count)
						{
							event.remainCount -= count;
						} else
						{
							count = event.remainCount;
							event.remainCount = 0;
						}
						eventDiscount = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(this, 1), event.discountPrice, count, eventDiscount);
					}
					if (event.size.equals("D4") && event.remainCount != 0)
					{
						int count = item.remainD4;
						if (event.remainCount > count)
						{
							event.remainCount -= count;
						} else
						{
							count = event.remainCount;
							event.remainCount = 0;
						}
						eventDiscount = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(this, 2), event.discountPrice, count, eventDiscount);
					}
					if (event.size.equals("4x6") && event.remainCount != 0)
					{
						int count = item.remain4x6;
						if (event.remainCount > count)
						{
							event.remainCount -= count;
						} else
						{
							count = event.remainCount;
							event.remainCount = 0;
						}
						eventDiscount = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(this, 3), event.discountPrice, count, eventDiscount);
					}
					if (event.size.equals("5x7") && event.remainCount != 0)
					{
						int count = item.remain5x7;
						if (event.remainCount > count)
						{
							event.remainCount -= count;
						} else
						{
							count = event.remainCount;
							event.remainCount = 0;
						}
						eventDiscount = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(this, 4), event.discountPrice, count, eventDiscount);
					}
					if (event.size.equals("6x8") && event.remainCount != 0)
					{
						int count = item.remain6x8;
						if (event.remainCount > count)
						{
							event.remainCount -= count;
						} else
						{
							count = event.remainCount;
							event.remainCount = 0;
						}
						eventDiscount = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(this, 5), event.discountPrice, count, eventDiscount);
					}
					if (event.size.equals("8x10") && event.remainCount != 0)
					{
						int count = item.remain8x10;
						if (event.remainCount > count)
						{
							event.remainCount -= count;
						} else
						{
							count = event.remainCount;
							event.remainCount = 0;
						}
						eventDiscount = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(this, 6), event.discountPrice, count, eventDiscount);
					}
					if (event.size.equals("A4") && event.remainCount != 0)
					{
						int count = item.remainA4;
						if (event.remainCount > count)
						{
							event.remainCount -= count;
						} else
						{
							count = event.remainCount;
							event.remainCount = 0;
						}
						eventDiscount = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(this, 10), event.discountPrice, count, eventDiscount);
					}
					if (event.size.equals("10x14") && event.remainCount != 0)
					{
						int count = item.remain10x14;
						if (event.remainCount > count)
						{
							event.remainCount -= count;
						} else
						{
							count = event.remainCount;
							event.remainCount = 0;
						}
						eventDiscount = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(this, 7), event.discountPrice, count, eventDiscount);
					}
					if (event.size.equals("11x14") && event.remainCount != 0)
					{
						int count = item.remain11x14;
						if (event.remainCount > count)
						{
							event.remainCount -= count;
						} else
						{
							count = event.remainCount;
							event.remainCount = 0;
						}
						eventDiscount = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(this, 8), event.discountPrice, count, eventDiscount);
					}
					if (event.size.equals("12x17") && event.remainCount != 0)
					{
						int count = item.remain12x17;
						if (event.remainCount > count)
						{
							event.remainCount -= count;
						} else
						{
							count = event.remainCount;
							event.remainCount = 0;
						}
						eventDiscount = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(this, 9), event.discountPrice, count, eventDiscount);
					}
				}
				// Event discounts are gathered on the cart and kept apart from coupon discounts
				// until the end.
				cart.eventDiscount += eventDiscount;
			} else
			{
				productTotal += (item.quantity * item.price);
			}

			// Each item's coupon discount goes into discountTotal, which holds only coupon
			// discounts until the event discount is added after the loop.
			discountTotal += item.appliedAmount;

			// An item matches a delivery event only when all four checks pass (fit == 4). The
			// book type is empty, or equal, or listed in a '^'-separated list. size and cover
			// are each empty or equal. Either the event allows coupons or the item has none. After
			// one match the remaining items skip this loop.
			if (!freeDelivery)
			{
				for (int i = 0; eventChecker != null && i < ((ArrayList) eventChecker.events.deliveryEvents).size(); i++)
				{
					CouponEvent curCouponEvent = (CouponEvent) ((ArrayList) eventChecker.events.deliveryEvents).get(i);
					int fit = 0;
					// An empty bookType on the event matches every item. A '^' list matches when
					// any entry equals the item's book type, and a mismatch jumps straight to the
					// next event.
					if (!curCouponEvent.bookType.isEmpty())
					{
						if (curCouponEvent.bookType.contains("^"))
						{
							String[] prodList = curCouponEvent.bookType.split("\\^");
							for (String temp : prodList)
							{
								if (temp.equals(item.getBookType(this)))
								{
									fit++;
									break;
								}
							}
							if (fit == 0)
							{
								continue;
							}
						} else if (curCouponEvent.bookType.equals(item.getBookType(this)))
						{
							fit++;
						} else
						{
							continue;
						}
					} else
					{
						fit++;
					}

					// The size, cover and coupon checks are nested, so fit reaches 4 only when all
					// of them pass after the book-type check.
					if (curCouponEvent.size.isEmpty() || curCouponEvent.size.equals(item.getSize(dataHelper, this)))
					{
						fit++;
						if (curCouponEvent.cover.isEmpty() || curCouponEvent.cover.equals(item.getCover(dataHelper)))
						{
							fit++;
							if (curCouponEvent.couponUse != 0 || item.couponUid == 0)
							{
								fit++;
							}
						}
					}
					// One matching event is enough; freeDelivery then also stops the remaining
					// items from checking events.
					if (fit == 4)
					{
						freeDelivery = true;
						break;
					}
				}
			}
		}

		// The cart keeps the coupon-only discount, set before the event discount is added to
		// discountTotal.
		cart.couponPrice = discountTotal;
		discountTotal += cart.eventDiscount;
		// Delivery is not part of this yet; the 3000 fee is added below only in the paid-delivery
		// case.
		settlementPrice = productTotal - discountTotal;
		// The threshold is tested on the price after discounts with type-4 coupon discounts added
		// back. Product 31000 with a 2000 type-4 discount tests 31000 and ships free; product
		// 25000 with any discount stays under 30000 and pays 3000.
		if (!deliveryCouponUsed && (productTotal - discountTotal + couponDiscountTotal) < 30000 && productTotal != 0 && !freeDelivery)
		{
			settlementPrice += 3000;
			((TextView) findViewById(R.id.txtDeliveryPrice)).setText("3,000원");
			((TextView) findViewById(R.id.txtDeliveryPrice)).setTextColor(Color.parseColor("#FF2b2b2b"));
			findViewById(R.id.txtDeliveryEvent).setVisibility(View.GONE);
		} else if (deliveryCouponUsed || (productTotal - discountTotal + couponDiscountTotal) >= 30000 || productTotal == 0)
		{
			((TextView) findViewById(R.id.txtDeliveryPrice)).setText("무료");
			((TextView) findViewById(R.id.txtDeliveryPrice)).setTextColor(Color.parseColor("#FF2b2b2b"));
			findViewById(R.id.txtDeliveryEvent).setVisibility(View.GONE);
		} else
		{
			// Reached only when an event made delivery free for an order that would otherwise pay,
			// so the free label turns red and the event notice is shown.
			if (freeDelivery)
			{
				((TextView) findViewById(R.id.txtDeliveryPrice)).setText("무료");
				((TextView) findViewById(R.id.txtDeliveryPrice)).setTextColor(Color.parseColor("#FFff0000"));
				findViewById(R.id.txtDeliveryEvent).setVisibility(View.VISIBLE);
			}
		}
		// All three amounts are shown with thousands separators, for example 26000 as "26,000원".
		totalPriceView.setText(String.format("%,d원", settlementPrice));
		productPriceView.setText(String.format("%,d원", productTotal));
		discountPriceView.setText(String.format("%,d원", discountTotal));
	}

	/**
	 * Asks the server which delivery options this order can use and how they are described, then
	 * redraws the delivery choices and the item rows.
	 */
	public class DeliveryPolicyTask extends AsyncTask<Void, Void, Void>
	{
		public final CartPaymentActivity activity = CartPaymentActivity.this;

		public ProgressDialog progressDialog;

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(CartPaymentActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			SharedPreferences setting = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			StringBuilder url = new StringBuilder();
			FileDownloader.setContext(CartPaymentActivity.this);
			url.append("https://api.printshop.example/");
			url.append("/api/delivery.class.s5.asp?mode=delivery_check&user_id=");
			// Basket numbers are joined with "-", so baskets "101" and "102" are sent as
			// "101-102"; an empty cart sends an empty value.
			String itemNos = "";
			String postStr = FormatConverter.appendPreference(setting, "autologin_userid", "", url);
			postStr = FormatConverter.appendPreference(setting, "user_sns_site", "", UrlBuilder.concat(postStr, "&sns_site="));
			postStr = FormatConverter.appendPreference(setting, "user_sns_id", "", UrlBuilder.concat(postStr, "&sns_id="));
			postStr = FormatConverter.appendPreference(setting, "user_sns_key", "", UrlBuilder.concat(postStr, "&sns_key="));
			postStr = FormatConverter.appendPreference(setting, "friend_invitation", "", UrlBuilder.concat(postStr, "&frkey="));
			for (int i = 0; i < cart.items.size(); i++)
			{
				CartItem2 oItem = cart.items.get(i);
				if (itemNos.isEmpty())
				{
					itemNos = oItem.basketNo;
				} else
				{
					itemNos = UrlBuilder.concat(itemNos, "-").append(oItem.basketNo).toString();
				}
			}
			String seoul;
			// The seoul flag is "1" only when the delivery address starts with 서울; an empty or
			// missing address sends "0".
			if (deliveryInfo != null && deliveryInfo.address != null && deliveryInfo.address.startsWith("서울"))
			{
				seoul = "1";
			} else
			{
				seoul = "0";
			}
			// The current settlementPrice is sent, so this task must run after updateTotals, as
			// both of its callers arrange.
			postStr = UrlBuilder.concat(ParamJoiner.join(postStr, "&basket_no=", itemNos), "&settlement_price=").append(settlementPrice).toString();
			postStr = ParamJoiner.join(postStr, "&seoul=", seoul);
			// The two postcode parts are sent joined with no separator. This line reads
			// deliveryInfo fields directly, even though the check above allows for deliveryInfo
			// being null.
			String xml = UrlBuilder.concat(postStr, "&post=").append(deliveryInfo.post1).append(deliveryInfo.post2).toString();
			try
			{
				// A null stream leaves every policy field at its previous value, and onPostExecute
				// still redraws.
				InputStream is = FileDownloader.openStream(xml);
				if (is != null)
				{
					DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
					Document doc = db.parse(is);
					Element root = doc.getDocumentElement();
					NodeList nodes = root.getChildNodes();
					// Only direct children of the root element are read: delivery_policy, then
					// lightning_policy. Others are ignored.
					for (int i = 0; i < nodes.getLength(); i++)
					{
						Node node = nodes.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("delivery_policy"))
						{
							NodeList infoNodes = nodes.item(i).getChildNodes();
							for (int j = 0; j < infoNodes.getLength(); j++)
							{
								Node cur = infoNodes.item(j);
								// lightning_delivery_view sets lightningType: 0 hides the
								// lightning option, 1 offers a choice, and 2 makes parcel the
								// default.
								if (cur.getNodeType() == Node.ELEMENT_NODE && cur.getNodeName().equals("lightning_delivery_view"))
								{
									Element e = (Element) cur;
									lightningType = Integer.parseInt(e.getTextContent());
								} else if (cur.getNodeType() == Node.ELEMENT_NODE && cur.getNodeName().equals("delivery_info"))
								{
									Element e = (Element) cur;
									// A missing or non-numeric attribute throws
									// NumberFormatException, which none of the catch blocks below
									// handle.
									epostOrderLimitPrice = Integer.parseInt(e.getAttribute("epost_order_limit_price"));
									Integer.parseInt(e.getAttribute("epost_delivery_price"));
									lightningOrderLimitPrice = Integer.parseInt(e.getAttribute("lightning_order_limit_price"));
									lightningNotice = e.getTextContent();
								} else if (cur.getNodeType() == Node.ELEMENT_NODE && cur.getNodeName().equals("lightning_delivery_msg"))
								{
									Element e = (Element) cur;
									lightningMessage = e.getTextContent();
								}
							}
						} else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("lightning_policy"))
						{
							NodeList infoNodes = nodes.item(i).getChildNodes();
							for (int j = 0; j < infoNodes.getLength(); j++)
							{
								Node cur = infoNodes.item(j);
								// check_info 0 with lightningType 1 downgrades the order to type 2
								// and forces parcel. This works only if delivery_policy came
								// earlier in the document, because lightningType is set there.
								if (cur.getNodeType() == Node.ELEMENT_NODE && cur.getNodeName().equals("check_info"))
								{
									Element e = (Element) cur;
									if (lightningType == 1 && Integer.parseInt(e.getTextContent()) == 0)
									{
										lightningType = 2;
										cart.deliveryMethod = 1;
										// This runs on the background thread, which is why
										// refreshDeliveryOptions posts its view changes to the UI
										// thread.
										refreshDeliveryOptions();
									}
								} else if (cur.getNodeType() == Node.ELEMENT_NODE && cur.getNodeName().equals("check_msg"))
								{
									Element e = (Element) cur;
									// An empty check_msg keeps the message from delivery_policy; a
									// non-empty one replaces it.
									if (!e.getTextContent().isEmpty())
									{
										lightningMessage = e.getTextContent();
									}
								}
							}
						}
					}
				}

			} catch (IOException e)
			{
				e.printStackTrace();
			} catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			} catch (SAXException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// A cancelled task still draws the rows but skips dismissing the dialog and the
			// delivery redraw.
			if (isCancelled())
			{
				renderCartItems();
				return;
			}

			progressDialog.dismiss();

			// Both real line breaks and the two-character text "\n" become spaces, so the notice
			// fits on one line.
			if (!lightningNotice.isEmpty())
			{
				lightningNotice = lightningNotice.replace("\n", " ");
				lightningNotice = lightningNotice.replace("\\n", " ");
				((TextView) findViewById(R.id.txtLightningNotice)).setText(lightningNotice);
			}

			if (lightningMessage != null && !lightningMessage.isEmpty())
			{
				// The message arrives with "<br>" and carriage returns, and both become line
				// breaks for the dialog.
				lightningMessage = lightningMessage.replaceAll("<br>", "\n");
				lightningMessage = lightningMessage.replaceAll("\r", "\n");
			}

			// Type 0 hides the lightning row and forces parcel delivery, so an earlier lightning
			// choice cannot reach payment.
			if (lightningType == 0)
			{
				findViewById(R.id.layoutLightning).setVisibility(View.GONE);
				cart.deliveryMethod = 1;
			} else
			{
				findViewById(R.id.layoutLightning).setVisibility(View.VISIBLE);
			}

			refreshDeliveryOptions();
			// The rows are drawn here on the normal path; CouponListTask draws them only on its
			// failure paths.
			renderCartItems();

			// If the user had kept lightning and the server now limits it (type 2), the notice is
			// shown again, and its dismiss listener settles the delivery choice.
			if (showLightningDialog && lightningType == 2)
			{
				Dialog dialog = new LightningNoticeDialog(CartPaymentActivity.this, lightningMessage);
				dialog.setOnDismissListener(new PaymentTypeDismissListener(this));
				dialog.show();
			}
		}
	}

	/**
	 * Redraws the two delivery radio choices and the lightning notice from cart.deliveryMethod and
	 * lightningNotice. Callers may be on any thread.
	 */
	public final void refreshDeliveryOptions()
	{
		// The work is posted with runOnUiThread because DeliveryPolicyTask calls this from its
		// background thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Method 1 turns the parcel choice on and grays the lightning label.
				if (cart.deliveryMethod == 1)
				{
					((ImageView) findViewById(R.id.imageParcel)).setImageResource(R.drawable.radio_blue_btn_on);
					((ImageView) findViewById(R.id.imageLightning)).setImageResource(R.drawable.radio_blue_btn_off);
					((TextView) findViewById(R.id.txtParcel)).setTextColor(Color.parseColor("#000000"));
					((TextView) findViewById(R.id.txtLightning)).setTextColor(Color.parseColor("#999999"));
				} else
				{
					((ImageView) findViewById(R.id.imageParcel)).setImageResource(R.drawable.radio_blue_btn_off);
					// Method 11 turns lightning on. Any other value, such as -1 before a choice,
					// shows both choices off with gray labels.
					if (cart.deliveryMethod == 11)
					{
						((ImageView) findViewById(R.id.imageLightning)).setImageResource(R.drawable.radio_blue_btn_on);
						((TextView) findViewById(R.id.txtParcel)).setTextColor(Color.parseColor("#999999"));
						((TextView) findViewById(R.id.txtLightning)).setTextColor(Color.parseColor("#000000"));
					} else
					{
						((TextView) findViewById(R.id.txtParcel)).setTextColor(Color.parseColor("#999999"));
						((ImageView) findViewById(R.id.imageLightning)).setImageResource(R.drawable.radio_blue_btn_off);
						((TextView) findViewById(R.id.txtLightning)).setTextColor(Color.parseColor("#999999"));
						findViewById(R.id.txtLightningNotice).setVisibility(View.GONE);
					}
				}

				// The notice shows only when there is text and a method has been chosen; the else
				// branch above hides it too, and this line then decides the final visibility.
				if (lightningNotice.isEmpty() || cart.deliveryMethod == -1)
				{
					findViewById(R.id.txtLightningNotice).setVisibility(View.GONE);
				} else
				{
					findViewById(R.id.txtLightningNotice).setVisibility(View.VISIBLE);
				}
			}
		});
	}

}
