/*
 * Abstract holder of paging state that ItemDownloader queries for the parameters of the origin,
 * next, previous, first and last pages. Subclasses decide how those parameters are built and how
 * the first and last cached pages are added or removed. The base class keeps the current
 * parameter, the page size (default 10), the total count, and flags for reaching the start or end
 * of the list.
 */
package android.taobao.datalogic;

public abstract class ParameterBuilder {
	public static final String	ID						= "id";
	public static final String	NEXTINDEX				= "nextIndex";
	public static final String	PAGE					= "page";
	public static final String	PAGE_SIZE				= "n";

	public static final int		PAGEMODE_INDEX			= 1;							// 使用下标来翻页
	public static final int		PAGEMODE_NUM			= 2;							// 使用num标识翻页
	public static final int		PAGEMODE_IDNUM			= 3;							// 使用id号标识翻页(用id来截断,正数取头num个,负数取尾abs(number)个)

	/**
	 * Current request parameter, replaced by setParam and read by subclasses when they build page
	 * parameters.
	 */
	protected Parameter			param					= null;
	protected boolean			isFinished				= false;						// 完成状态，当前这页是最后一页
	/**
	 * Starts true; callers read it through isRechBegin.
	 */
	protected boolean			isBeginning				= true;
	/**
	 * Only read here, through getTotalNum; subclasses are expected to fill it in.
	 */
	protected int				totalNum;
	protected int				pageSize				= 10;

	public int getPageSize() {
		return this.pageSize;
	}

	/**
	 * 获取需要去拉取的原始页参数
	 * 
	 * @return 需要去拉取的原始页参数
	 */
	protected abstract Parameter getOriginPageParam();

	/**
	 * 根据当前页信息获得当前页的下一页，一般是左翻页
	 */
	protected abstract Parameter getNxtPageParam();

	/**
	 * 根据当前页信息获得当前页的上一页，一般是右翻页
	 */
	protected abstract Parameter getPrePageParam();

	/**
	 * 获取logic的首页数据
	 */
	protected abstract Parameter getFstPageParam();

	/**
	 * 获取logic的尾页数据
	 */
	protected abstract Parameter getLstPageParam();

	/**
	 * 移除首页数据
	 */
	protected abstract boolean removeFstPage(PageDataObject page);

	/**
	 * 设置首页数据，一般添加到首部，
	 * 
	 * @param page
	 *            新的页缓冲
	 * @return 是否添加成功
	 */
	protected abstract boolean putFstPage(PageDataObject page);

	/**
	 * 设置尾页数据，一般添加到列表尾部
	 * 
	 * @param page
	 *            新的页缓冲
	 * @return 是否添加成功
	 */
	protected abstract boolean putLstPage(PageDataObject page);

	/**
	 * 移除尾页数据
	 */
	protected abstract boolean removeLstPage(PageDataObject page);

	protected void setParam(Parameter p) {
		param = p;
	}

	/**
	 * Subclasses reset their paging state here.
	 */
	protected abstract void clearState();

	protected boolean isFinish() {
		return isFinished;
	}

	protected boolean isRechBegin() {
		return this.isBeginning;
	}

	/**
	 * No range check is made, so a zero or negative size is stored unchanged.
	 */
	public void setPageSize(int s) {
		pageSize = s;
	}

	public int getTotalNum() {
		return this.totalNum;
	}
}
