/*
 * Handles a tap on a category row. The tapped row turns red and shows its selection layer, and
 * every other row in the container turns black with its layer hidden. The item list is then
 * cleared, and the owner loads the chosen category. The row's position comes from its view tag.
 */
package app.ixritra.ui;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fenralix.app.R;
import app.aluminum.util.ProductSelectListener;

public class CategoryClickListener implements View.OnClickListener
{
	public final CartDataHolder owner;

	public CategoryClickListener(CartDataHolder owner)
	{
		this.owner = owner;
	}
	@Override
	public void onClick(View v)
	{
		// 선택한 번호
		int pos = (int)v.getTag();
		// 선택한 항목 효과 처리
		final TextView txtCategory = v.findViewById(R.id.txtCategoryName);
		final RelativeLayout layoutActivated = (RelativeLayout) ProductSelectListener.applyColorAndFind("#f04124", txtCategory, v, R.id.layoutSelect);
		layoutActivated.setVisibility(View.VISIBLE);
		// 이전 선택된 항목의 효과 제거
		for (int i = 0; i < owner.categoryContainer.getChildCount(); i++)
		{
			// Rows are skipped by index, so the tag must equal the row's child index in
			// categoryContainer, or the tapped row is turned black again.
			if (i != pos) {
				View deactivatedCategory = owner.categoryContainer.getChildAt(i);
				TextView txtDeactivatedName = deactivatedCategory.findViewById(R.id.txtCategoryName);
				final RelativeLayout layoutDeselected = (RelativeLayout) ProductSelectListener.applyColorAndFind("#000000", txtDeactivatedName, deactivatedCategory, R.id.layoutSelect);
				layoutDeselected.setVisibility(View.INVISIBLE);
			}
		}
		// 목록 초기화 후 재조회
		owner.itemContainer.removeAllViews();
		// 선택한 카테고리의 아이템 로드
		owner.selectCategory(pos);
	}
}
