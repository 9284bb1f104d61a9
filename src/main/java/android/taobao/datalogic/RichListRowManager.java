/*
 * Computes the grid layout for a list whose rows hold several items: how many items fit in a row,
 * each item's real width and height, and the row's side padding for a given available width. The
 * column count is either fixed by setColoumnNum or, by default, derived from the preferred column
 * width. startProcessRealSize must run after setColumnWidth and the spacing setters, and before
 * the real sizes are read.
 */
package android.taobao.datalogic;

public class RichListRowManager{
	public static final int COLOUMNS_FIXED_MODE = 1;
	public static final int COLOUMNS_ADJUST_MODE = 2;
	private int itemsPerRow = 1; // 每行多少个
	private int columnWidth; // 列宽
	private int columnSpacing = 10; // 列间距
	private int horizontalPadding = 10; // 横向padding
	private int itemHeight; // 高度
	private int minItemHeight; // 最小的高度
	private boolean stateFinished = false;

	private int realItemWidth;    // 实际的宽=（总宽-列间距*(个数-1)-横向padding*2）/个数
	private int realRowPadding;   // 总宽-realItemWidth*格数 产生的多余空间
	private int availableWidth;  
	private int layoutMode=COLOUMNS_ADJUST_MODE;
	private boolean inited=false;
	
	public RichListRowManager() {

	}
	/**
	 * 设置列数，采用固定列数模式
	 * @param coloumnNum
	 */
	public void setColoumnNum(int coloumnNum){
		this.itemsPerRow=coloumnNum;
		this.layoutMode=COLOUMNS_FIXED_MODE;
	}
	
	public void setHorizontalPadding(int hp){
		this.horizontalPadding=hp;
	}
	
	public void setStateFinish(boolean isfinish) {
		stateFinished = isfinish;
	}

	// 返回列表的行数
	public int getListRowCount(int itemCount) {
		if (!stateFinished) { // 如果非完成状态，尾部会保留一个做loading
			return itemCount / itemsPerRow;
		} else {
			// When finished, a partial last row is counted. Example: 7 items with 3 per row gives
			// 2 + 1 = 3 rows here, while the unfinished branch gives 7 / 3 = 2.
			return (itemCount % itemsPerRow == 0 ? 0 : 1) + itemCount / itemsPerRow;
		}
	}
	
	public int getListItemCountOfRow(){
		return itemsPerRow;
	}

	/**
	 * 该函数以column 为单位
	 * @param rowIndex
	 * @return
	 */
	public int getRawPosition(int rowIndex) {
		// Index of the first item in the row. Example: row 2 with 3 items per row starts at item
		// 6.
		return itemsPerRow * rowIndex;
	}
	public int getColumnSpacing() {
		return columnSpacing;
	}

	public int getItemHeight() {
		return itemHeight;
	}
	/**
	 * 设置column的宽度，用于适应分辨率
	 * @param width
	 * @param height
	 */
	public void setColumnWidth(int width, int height) {
		this.columnWidth = width;
		this.minItemHeight = height;
	}

	public void setHorizontalSpacing(int space) {
		columnSpacing = space;
	}
	/**
	 * 根据可用宽度计算每行个数、实际宽高和行边距
	 */
	public void startProcessRealSize(int width){
		this.availableWidth=width;
		// Adjust mode fits as many columns as the width allows. Example: width 480, padding 10,
		// spacing 10, columnWidth 140 gives itemsPerRow = 470 / 150 = 3, realItemWidth = (480 - 20
		// - 20) / 3 = 146, and realRowPadding = 460 % 3 / 2 + 10 = 10.
		if(layoutMode==COLOUMNS_ADJUST_MODE){
			// 自适应后每行的个数
			itemsPerRow = (availableWidth + columnSpacing - 2 * horizontalPadding)
					/ (columnWidth + columnSpacing); 
			realItemWidth=(availableWidth-2*horizontalPadding-(itemsPerRow-1)*columnSpacing)/itemsPerRow;
			realRowPadding=(availableWidth-2*horizontalPadding)%itemsPerRow/2+horizontalPadding;	// 平均到左右两边
			// Scales the minimum height by realItemWidth / columnWidth, truncates, and never goes
			// below minItemHeight. Example: 200 / 140 * 146 = 208.57, which becomes 208.
			itemHeight=(int) (minItemHeight/1.0/columnWidth*realItemWidth);
			if(minItemHeight>itemHeight) itemHeight=minItemHeight;
		}else{
			// Fixed mode. Example: width 480, padding 10, spacing 10, 2 columns gives 470 / 2 - 10
			// = 225.
			realItemWidth = (availableWidth + columnSpacing- 2* horizontalPadding) / (itemsPerRow) - columnSpacing;
			itemHeight = (int) (minItemHeight/1.0/columnWidth * realItemWidth);
			realRowPadding=columnSpacing;
			if(minItemHeight>itemHeight) itemHeight=minItemHeight;
		}
		// Never reset, so isInited stays true after the first layout.
		inited=true;
	}
	public int getRealItemWidth(){
		return realItemWidth;
	}
	public int getRealRowPadding(){
		return realRowPadding;
	}

	public boolean isInited() {
		return inited;
	}
	
}
