package com.taobao.mobile.taoaddictive.view.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.taobao.mobile.taoaddictive.R;

/**
 * Two-button category breadcrumb. Tapping a button opens one shared dropdown for that level and
 * writes the picked row back into the buttons and ids.
 */
public class NavigatorView<T> extends LinearLayout {
	public static final int LEVEL_TOP = 1000;
	public static final int LEVEL_MIDDLE = LEVEL_TOP + 1;
	public static final int LEVEL_LEAF = LEVEL_TOP + 2;
	private Button topButton, middleButton;
	private String topId = null, middleId = null, leafId = null;
	private String nameForAll;
	private PopupListView cateListView;
	private int popupedLevel = LEVEL_TOP;
	public interface OnPopupListShowCallback{
		public void onPopupListShow(int popupedLevel,String parentId, PopupListView categoryListView);
	}
	public interface OnPopupListClickListener<T>{
		public boolean onPopupListClick(int popupedLevel,  T item, int position);
		public String getClickedItemId(T item);
		public String getClickedItemName(T item);
		public boolean isClickedItemLeaf(T item);
	}
	private OnPopupListShowCallback popupCallback;
	private OnPopupListClickListener<T> popupItemCallback;
	public void setOnPopupListCallback(OnPopupListShowCallback showCallback, OnPopupListClickListener<T> clickListener) {
		this.popupCallback = showCallback;
		this.popupItemCallback = clickListener;
	}

	/**
	 * List row 0 is the "all" row. PopupListView's adapter returns null for it, so item is null
	 * there.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			T item = (T) ((Adapter) parent.getAdapter()).getItem(position);
			// The popup closes on every click, whether or not the listener accepts the item.
			cateListView.dismiss();
			if (popupItemCallback != null){
				boolean valid = popupItemCallback.onPopupListClick(popupedLevel, item, position);
				if (valid){
					setCategory(popupedLevel, popupItemCallback.getClickedItemId(item), popupItemCallback.getClickedItemName(item), popupItemCallback.isClickedItemLeaf(item));
				}
			}
			// Row 0 always ends as "all" with an empty id, replacing whatever the accepted
			// listener result set.
			if (position == 0) {
				setCategory(popupedLevel, "", nameForAll, true);
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reset first so a view with an unknown id still opens the top-level list with an
			// empty parent id.
			popupedLevel = LEVEL_TOP;
			String parentId = "";
			switch (v.getId()) {
			case R.id.button_cat_leve_0:
				popupedLevel = LEVEL_TOP;
				break;
			case R.id.button_cat_leve_1:
				// topId starts as null, so the parent id is null until a top category has been
				// set.
				parentId = topId;
				popupedLevel = LEVEL_MIDDLE;
				break;
			case R.id.button_cat_leve_2:
				parentId = middleId;
				popupedLevel = LEVEL_LEAF;
				break;
			default:
				break;
			}
			// The callback runs after the popup is shown and is handed the popup, so it is where
			// the list gets filled.
			cateListView.showAsDropDown(v, 0, 0);
			if (popupCallback != null) popupCallback.onPopupListShow(popupedLevel, parentId, cateListView);
				
			
		}
	};

	public NavigatorView(Context context) {
		super(context);
		init();
	}
	
	public NavigatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Any unknown level is handled as the top level.
	 */
	public void setCategory(int level, String categoryId, String categoryName, boolean isLeaf) {
		switch (level) {
		case LEVEL_TOP:
			setTopCategory(categoryId, categoryName);
			break;
		case LEVEL_MIDDLE:
			setMidCategory(categoryId, categoryName, isLeaf);
			break;
		case LEVEL_LEAF:
			setLeafCategory(categoryId, categoryName);
			break;

		default:
			setTopCategory(categoryId, categoryName);
			break;
		}
	}

	public String getCategoryId(int level) {
		String result = "";
		switch (level) {
			case LEVEL_TOP:
				result = topId;
				break;
			case LEVEL_MIDDLE:
				result = middleId;
				break;
			case LEVEL_LEAF:
				result = leafId;
				break;
			default:
				result = topId;
				break;
			}
		return result;
		
	}
	
	/**
	 * Returns the deepest non-empty id, or "" if none is set. For example, top "12" with middle ""
	 * gives "12".
	 */
	public String getCategoryId() {
		String result = "";
		return !TextUtils.isEmpty(leafId) ? leafId 
				: !TextUtils.isEmpty(middleId)? middleId 
						: !TextUtils.isEmpty(topId) ? topId
								: result;
	}
	
	/**
	 * A new top choice resets the middle level to "all" with an empty id. The middle button is
	 * hidden while the top id is null or "".
	 */
	public void setTopCategory(String categoryId, String categoryName) {
		topId = categoryId;
		int v = TextUtils.isEmpty(categoryId) ? View.INVISIBLE : View.VISIBLE;
		middleButton.setVisibility(v);
		middleButton.setText(nameForAll);
		middleId = "";
		String text = TextUtils.isEmpty(categoryId) ? (nameForAll) : categoryName;
		topButton.setText(text);
	}
	public void setMidCategory(String categoryId, String categoryName, boolean isLeaf) {
		middleId = categoryId;
		middleButton.setVisibility(View.VISIBLE);
		String text = TextUtils.isEmpty(categoryId) ? (nameForAll) : categoryName;
		middleButton.setText(text);
	}
	public void setLeafCategory(String categoryId, String categoryName) {
		// A null id is always stored. Any other id is stored only when it differs from the current
		// leaf id.
		if (categoryId == null || !categoryId.equals(leafId)){
			leafId = categoryId;
			if (TextUtils.isEmpty(categoryId)) getResources().getString(R.string.label_all);
		}
	}

	private void init() {
		initLinearLayout();
		cateListView = PopupListView.create(getContext());
		cateListView.categoryListView.setOnItemClickListener(itemClickListener);
		nameForAll = getContext().getString(R.string.label_all);
	}

	private void initLinearLayout() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_navigator_view, this, true);
		topButton = (Button) findViewById(R.id.button_cat_leve_0);
		middleButton = (Button) findViewById(R.id.button_cat_leve_1);
		topButton.setOnClickListener(clickListener);
		middleButton.setOnClickListener(clickListener);
		this.setOrientation(HORIZONTAL);
	}
}
