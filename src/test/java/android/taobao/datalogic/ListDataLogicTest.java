/*
 * Robolectric tests of ListDataLogic paging with a two-page buffer, and of RichListRowManager
 * column and row arithmetic. Pages serves two items per page around a null slot and records the
 * page numbers pushed into its cache. Builder tracks the first and last buffered page numbers, so
 * next and previous requests follow the buffer. numbers() lists the item values for comparison,
 * and waitUntil polls because the pages load on another thread.
 */
package android.taobao.datalogic;

import static org.junit.Assert.assertEquals;


import com.taobao.mobile.taoaddictive.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ListDataLogicTest {

	static class Item extends ItemDataObject {
		final int n;

		Item(int n) {
			this.n = n;
		}
	}

	/** Pages of two items numbered from page * 2; page 1 is the origin. */
	static class Pages implements DataSource {
		// written by the download thread after it has handed its page to the main thread
		final List<String> cached = new CopyOnWriteArrayList<String>();

		public PageDataObject getData(Parameter p) {
			int page = Integer.parseInt(p.getValue(ParameterBuilder.PAGE));
			PageDataObject data = new PageDataObject();
			// Page 1 gives items 2 and 3 around a null; the expected "[2, 3]" shows that getItems
			// holds only the two items.
			data.data = new ItemDataObject[] { new Item(page * 2), null, new Item(page * 2 + 1) };
			// The source sets 99, yet the assert below expects 0 on the buffered page.
			data.dealedTime = 99;
			return data;
		}

		public void putCacheData(Parameter p, PageDataObject page) {
			cached.add(p.getValue(ParameterBuilder.PAGE));
		}
	}

	/** Keeps the page numbers of the first and last buffered page. */
	static class Builder extends ParameterBuilder {
		/**
		 * first 1 and last 0 mean an empty buffer, so the next page asked for is last + 1 = 1.
		 */
		int first = 1, last = 0;

		static Parameter page(int n) {
			Parameter p = new Parameter();
			p.putParam(PAGE, String.valueOf(n));
			return p;
		}

		protected Parameter getOriginPageParam() {
			return page(1);
		}

		protected Parameter getNxtPageParam() {
			// The next page is one past the last buffered page, and the previous one sits before
			// the first.
			return page(last + 1);
		}

		protected Parameter getPrePageParam() {
			return page(first - 1);
		}

		protected Parameter getFstPageParam() {
			return page(first);
		}

		protected Parameter getLstPageParam() {
			return page(last);
		}

		protected boolean removeFstPage(PageDataObject page) {
			// Each put or remove moves one boundary by one and reports success.
			first++;
			return true;
		}

		protected boolean putFstPage(PageDataObject page) {
			first--;
			return true;
		}

		protected boolean putLstPage(PageDataObject page) {
			last++;
			return true;
		}

		protected boolean removeLstPage(PageDataObject page) {
			last--;
			return true;
		}

		protected void clearState() {
			first = 1;
			last = 0;
		}
	}

	static String numbers(ListDataLogic logic) {
		List<ItemDataObject> items = logic.getItems();
		int[] n = new int[items.size()];
		for (int i = 0; i < n.length; i++) {
			// The cast assumes every item in the list is an Item.
			n[i] = ((Item) items.get(i)).n;
		}
		return Arrays.toString(n);
	}

	@Test
	public void pagesComeInTheirOrderAndThoseLeavingTheBufferAreCached() throws Exception {
		Pages source = new Pages();
		// The buffer holds two pages.
		ListDataLogic logic = new ListDataLogic(source, new Builder(), 2);
		final int[] received = new int[1];
		logic.setStateListener(new StateListener() {
			public void loadFinish() {
			}

			public void startReceive() {
			}

			public void dataReceived() {
				received[0]++;
			}

			public void error(int type, String message) {
			}

			public void needUpdateSelection(int oldSelectItem, int nowSelectItem, int operateAction) {
			}
		});
		logic.reload();
		// reload fetches page 1, so the items are 2 and 3.
		AppTestSupport.waitUntil(() -> "[2, 3]".equals(numbers(logic)));
		logic.nextPage();
		AppTestSupport.waitUntil(() -> "[2, 3, 4, 5]".equals(numbers(logic)));
		// Index 1 is page 2.
		assertEquals(0, logic.cachedPages.get(1).dealedTime);

		// the buffer holds two pages: the third pushes page 1 out to the source's cache
		logic.nextPage();
		AppTestSupport.waitUntil(() -> "[4, 5, 6, 7]".equals(numbers(logic)));
		// Page numbers arrive as the string parameter values, hence "1".
		AppTestSupport.waitUntil(() -> List.of("1").equals(source.cached));
		// Going back fetches page 1 to the front, and page 3 leaves the buffer into the cache.
		logic.prePage();
		AppTestSupport.waitUntil(() -> "[2, 3, 4, 5]".equals(numbers(logic)));
		AppTestSupport.waitUntil(() -> List.of("1", "3").equals(source.cached));
		// Four deliveries: reload, two nextPage calls and one prePage.
		assertEquals(4, received[0]);
	}

	@Test
	public void rowCountsAndSizesFollowTheWidth() {
		RichListRowManager rows = new RichListRowManager();
		rows.setColumnWidth(100, 150);
		rows.startProcessRealSize(340);
		// (340 + 10 - 20) / 110 = 3 columns of (340 - 20 - 20) / 3 = 100
		assertEquals(3, rows.getListItemCountOfRow());
		assertEquals(100, rows.getRealItemWidth());
		assertEquals(150, rows.getItemHeight());
		// 7 items at 3 per row give 2 rows before setStateFinish(true) and 3 after, so the partial
		// last row counts only once loading is finished.
		assertEquals(2, rows.getListRowCount(7));
		rows.setStateFinish(true);
		assertEquals(3, rows.getListRowCount(7));
		// Row 2 starts at item 2 * 3 = 6.
		assertEquals(6, rows.getRawPosition(2));

		// Two columns give (340 - 20 - 10) / 2 = 155, and the height scales as 150 * 155 / 100 =
		// 232.5, truncated to 232.
		rows.setColoumnNum(2);
		rows.startProcessRealSize(340);
		assertEquals(155, rows.getRealItemWidth());
		assertEquals(232, rows.getItemHeight());
	}
}
