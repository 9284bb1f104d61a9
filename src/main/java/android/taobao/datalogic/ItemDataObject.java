package android.taobao.datalogic;

/**
 * 列表中的一项数据, 由数据源的子类定义内容
 */
public class ItemDataObject {
}
