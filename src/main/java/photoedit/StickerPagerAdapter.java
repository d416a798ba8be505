/*
 * Supplies one StickerSliderFragment per page, up to pageCount. getItemPosition returns -1
 * (PagerAdapter.POSITION_UNCHANGED) on every path, so after a data-set change each fragment stays
 * in place and the call is used to rebind and lay it out again. Product type 13 takes its edit
 * items from MagnetEditActivity and other types from StickerEditActivity, both held in static
 * lists. destroyItem removes fragments that end up more than one page from the current one.
 */
package photoedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import product.config.StringPair;

import app.aluminum.util.MathHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import fenralix.app.R;
import fenralix.app.magnet.MagnetEditActivity;
import fenralix.app.sticker.StickerEditActivity;
import fenralix.app.sticker.StickerItem2;
import fenralix.app.sticker.StickerSliderFragment;

/**
 * 스티커또는 자석을 캡쳐할 때 여러장 캡쳐를 위해 사용되는 어댑터 클래스
 */
public class StickerPagerAdapter extends FragmentPagerAdapter
{
	public Context context;
	public StickerItem2 stickerState;
	public ViewPager viewPager;
	public int pageCount;

	/**
	 * When false, getItemPosition only calls invalidateView instead of rebinding or refreshing.
	 */
	public boolean editable = true;
	public StringPair sourceInfo;
	/**
	 * Weak references let the page views be collected even though the adapter lists them.
	 */
	public List<WeakReference<View>> cachedViews = new ArrayList<WeakReference<View>>();

	public StickerPagerAdapter(FragmentManager fm, int pageCount, Context context, StickerItem2 stickerState, ViewPager vp)
	{
		super(fm);
		this.pageCount = pageCount;
		this.stickerState = stickerState;
		this.context = context;
		this.viewPager = vp;
	}

	/**
	 * Same as the first constructor, but also keeps sourceInfo.
	 */
	public StickerPagerAdapter(FragmentManager fm, int pageCount, Context context, StickerItem2 stickerState, ViewPager vp, StringPair sourceInfo)
	{
		super(fm);
		this.pageCount = pageCount;
		this.stickerState = stickerState;
		this.context = context;
		this.viewPager = vp;
		this.sourceInfo = sourceInfo;
	}

	// 페이지 개수
	@Override
	public int getCount()
	{
		return pageCount;
	}

	// 페이지 위치 조회 시 프래그먼트 화면을 다시 구성한다
	@Override
	public int getItemPosition(Object object)
	{
		// A null object returns -1 without touching any fragment.
		if (object != null)
		{
			if (stickerState.productType == 13)
			{
				if (editable)
				{
					StickerSliderFragment fragment = (StickerSliderFragment) object;
					fragment.stickerItem = stickerState;
					fragment.applyStickerItem();

					if (fragment.stickerItem.productType == 13) {
						// An empty or null static item list returns before any layout work.
						if (MagnetEditActivity.editItems == null || MagnetEditActivity.editItems.size() < 1)
							return -1;

						// Clamps the position to the last item; for example, position 5 with 3
						// items becomes 2.
						if (fragment.position >= MagnetEditActivity.editItems.size())
							fragment.position = MagnetEditActivity.editItems.size()-1;

						fragment.editItem = MagnetEditActivity.editItems.get(fragment.position);
					} else {
						if (StickerEditActivity.editItems == null || StickerEditActivity.editItems.size() < 1)
							return -1;

						if (fragment.position >= StickerEditActivity.editItems.size())
							fragment.position = StickerEditActivity.editItems.size()-1;

						fragment.editItem = StickerEditActivity.editItems.get(fragment.position);
					}

					final View contentView = fragment.rootView.findViewById(R.id.captured_layout_parent);

					fragment.initLayout();

					// The area is read from paperView only while both sides are still zero, so the
					// first measured size is kept.
					if (fragment.areaHeight == 0 && fragment.areaWidth == 0){
						fragment.areaWidth = fragment.paperView.getWidth();
						fragment.areaHeight = fragment.paperView.getHeight();
					}

					// 용지 비율에 맞춰 영역 크기를 조정한다
					if (fragment.areaWidth > 0) {
						// Fits the paper ratio into the area. For example, an area of 1000x1200
						// and paper of 210x297 give pRatio ≈ 1.414 > 1.2, so the height is 1200,
						// the width is 848 and the scale is about 4.04.
						LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) fragment.paperView.getLayoutParams();
						LinearLayout.LayoutParams ll2 = (LinearLayout.LayoutParams) fragment.overlayView.getLayoutParams();
						float pRatio = fragment.paperHeight/fragment.paperWidth;

						if (fragment.areaHeight/fragment.areaWidth >= pRatio) {
							ll2.width = ll.width = (int)fragment.areaWidth;
							ll2.height = ll.height = (int)(fragment.areaWidth*pRatio);
							fragment.scale = fragment.areaWidth/fragment.paperWidth;
						} else {
							ll2.height = ll.height = (int)fragment.areaHeight;
							ll2.width = ll.width = (int)(fragment.areaHeight/pRatio);
							fragment.scale = fragment.areaHeight/fragment.paperHeight;
						}

						fragment.paperView.setLayoutParams(ll);
						fragment.overlayView.setLayoutParams(ll2);

						float previewWidth = MathHelper.subtractScaledDiff(fragment.paperWidth, fragment.printableWidth, fragment.scale, contentView.getWidth() - 0*fragment.scale);
						float previewHeight = MathHelper.subtractScaledDiff(fragment.paperHeight, fragment.printableHeight, fragment.scale, contentView.getHeight() - 0*fragment.scale) ;

						if (previewWidth > 0)
						{
							// The first positive preview size is cached, so later passes ignore
							// contentView's size after it is resized below.
							if (fragment.cachedPreviewWidth == 0) {
								fragment.cachedPreviewWidth = previewWidth;
								fragment.cachedPreviewHeight = previewHeight;
							} else {
								previewWidth = fragment.cachedPreviewWidth;
								previewHeight = fragment.cachedPreviewHeight;
							}

							LinearLayout.LayoutParams ll3 = (LinearLayout.LayoutParams) contentView.getLayoutParams();
							// An unreadable picture gives 0/0 = NaN, and the ratio then falls back
							// to the preview's own ratio.
							float mRatio = fragment.editItem.getItemHeight() / fragment.editItem.getItemWidth();
							if (Float.isNaN(mRatio) || Float.isInfinite(mRatio) || mRatio <= 0)
								mRatio = previewHeight / previewWidth; // a picture that cannot be read fills the box

							// For example, a preview of 800x1000 (ratio 1.25) holding a 3000x4000
							// picture (ratio 1.333) is height-bound, giving 750x1000.
							if (previewHeight/previewWidth >= mRatio) {
								ll3.width = (int)previewWidth;
								ll3.height = (int)(previewWidth*mRatio);
							} else {
								ll3.height = (int)previewHeight;
								ll3.width = (int)(previewHeight/mRatio);
							}
							contentView.setLayoutParams(ll3);
							// Bitmap.createBitmap throws IllegalArgumentException when a side is
							// 0. ARGB_8888 uses 4 bytes per pixel, so each 750x1000 bitmap takes
							// 3,000,000 bytes.
							fragment.captureBitmap = Bitmap.createBitmap(ll3.width, ll3.height, Bitmap.Config.ARGB_8888);
							fragment.workBitmap = Bitmap.createBitmap(ll3.width, ll3.height, Bitmap.Config.ARGB_8888);

							// Stickers draw the sticker and then the overlay, while magnets draw
							// only the magnet; redraw runs for both.
							if (fragment.stickerItem.productType != 13) {
								fragment.drawSticker();
							} else {
								fragment.drawMagnet();
							}
							if (fragment.stickerItem.productType != 13)
								fragment.drawOverlay();
							fragment.redraw();

							// The pending cell index is applied once and then reset to 0.
							if (fragment.stickerCell != null)
							{
								fragment.stickerCell.cellIndex = fragment.pendingCellIndex;
								fragment.pendingCellIndex = 0;
							}
							return -1;
						}
					}
					// Reached when the area or the preview size is not known yet, so layout is
					// tried again through layoutHandler after 100 ms.
					fragment.layoutHandler.sendEmptyMessageDelayed(0, 100);
					return -1;
				} else
					((StickerSliderFragment) object).invalidateView();
			} else
			{
				// Other product types skip the layout pass and, when editable, only refresh.
				if (editable)
				{
					((StickerSliderFragment) object).refresh();
					return -1;
				} else
					((StickerSliderFragment) object).invalidateView();
			}
		}

		return -1;
	}

	// 페이지 프래그먼트 생성
	@Override
	public Fragment getItem(int position)
	{
		if (this.stickerState.productType == 12)
			new StickerSliderFragment(context, position, stickerState, viewPager, sourceInfo);

		StickerSliderFragment fragment;
		if (this.stickerState.productType == 13)
		{
			fragment = new StickerSliderFragment(context, position, stickerState, viewPager);
		} else
		{
			fragment = new StickerSliderFragment(context, position, stickerState, viewPager);
		}
		cachedViews.add(new WeakReference<View>(fragment.pageView));
		return fragment;
	}

	// 현재 페이지에서 멀어진 프래그먼트는 제거한다
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// For example, with current item 3, position 5 is removed through its own FragmentManager,
		// while position 4 only goes through the default handling. The commit is asynchronous.
		int fragmentLapse = position - viewPager.getCurrentItem();

		if(fragmentLapse > 1 || fragmentLapse < -1){
			Fragment fragment  = (Fragment) object;
			FragmentManager manager = fragment.getFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.remove(fragment);
			transaction.commit();
		}
		super.destroyItem(container, position, object);
	}
}
