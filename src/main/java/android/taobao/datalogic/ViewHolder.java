/*
 * Base for per-item view holders, pairing a bound item data object with its content view.
 */
package android.taobao.datalogic;

import android.view.View;

/**
 * ViewHolder: 对于itemData的一些公共操作，并不和具体界面相关
 */
public abstract class ViewHolder {
	
	protected ItemDataObject	bindedDo;
	protected View contentView;	// 主体
	
}
