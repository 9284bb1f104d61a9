/*
 * Keeps a bundled list of remote resources refreshed in the app's files directory and publishes
 * which ones may be served locally. updateRes orders the list by use count and starts a background
 * runnable. The runnable sends conditional requests, saves changed bodies and appends confirmed
 * entries to updatedRes, which page rewriting reads. The work list, its cursor and the failure
 * flag are shared with that runnable under the instance lock.
 */
package com.taobao.tao.nativeWebView;

import android.content.Context;
import android.taobao.connector.ApiConnector;
import android.taobao.threadpool2.ThreadPage;
import android.taobao.util.TaoLog;

import com.taobao.tao.nativeWebView.connectorhelper.ResConnHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * 
 * 对于需要拦截的资源，该类负责资源的本地化。
 * 
 * 
 * 我们保存每个资源的版本信息，以及每个资源被使用过的次数。
 * 
 * 每次Webview加载的时候，会记录该Webview用到了哪些资源，然后命令这些资源的使用计数加一。 我们每次去更新资源时，按照资源的使用计数从高到低的顺序，
 * 优先加载高使用频率的资源。
 * 
 * 需要更新的资源列表是通过打包带进手机中的（assets中的resList.dat）。
 * 
 * 每个资源的版本号都会被重新访问服务器，如果存在最新的版本，就会被重新下载。
 * 
 * 
 * 这样，一部分专门的模块会在后台不停的检查资源更新的情况。
 * 
 * 
 * 
 */
public class ResourceUpdater {

	private boolean running = true;
	/**
	 * Entries are {remote URL, local path}; a slot is set to null once its resource is answered
	 * with 200 or 304, so later passes skip it.
	 */
	private List<String[]> preparedRes; // to keep all the resource be
										// prepared to update

	private Context context;

	private ResUsedCounter resCounter;
	private ResVersionMgr resVMgr;
	/**
	 * Set when a request got no response code; at the end of a pass it restarts the cursor from
	 * zero to retry the remaining slots.
	 */
	private boolean failed = false;
	private File folder;

	protected ResourceUpdater(Context context) {
		this.context = context;
		resCounter = new ResUsedCounter(context);
		resVMgr = new ResVersionMgr(context);
		folder = context.getFilesDir();

		// to keep a list of all the resources that has been verified under the
		// update logic; the list is synchronized, as pages read it while the update thread adds
		updatedRes = Collections.synchronizedList(new ArrayList<String[]>());
	}

	/**
	 * 从资源的url中解析出需要被本地化到的文件名
	 * 
	 * @param url
	 */
	private String getFileName(String url) {

		String filename = null;
		int index = url.indexOf("//");
		if (index == -1 || index >= url.length() - 1)
			return null;
		filename = url.substring(index + 1);

		return filename;
	}

	private static ResourceUpdater resUpdater;

	public static synchronized ResourceUpdater getInstance(Context context) {
		if (resUpdater == null)
			resUpdater = new ResourceUpdater(context);
		return resUpdater;
	}

	private final String filename = "resList.dat";

	/**
	 * 
	 * 根据预设的文件列表，和所有资源的使用计数，准备需要被更新的资源列表
	 * 
	 */
	private List<String[]> prepareUpdList() {

		String[] list = readUpdList();
		if (list == null || list.length == 0)
			return new ArrayList<String[]>();

		TreeMap<Integer, String> resmap = new TreeMap<Integer, String>();;

		int l = list.length;
		// 参考使用计数，给资源排序
		for (int i = 0; i < l; i++) {
			// Key is list position plus 1000 per recorded use, so counts a=0, b=2, c=1 at
			// positions 0..2 give keys 0, 2001, 1002 and ascending order a, c, b.
			resmap.put(new Integer(i + (resCounter.readUsedCount(list[i])) * 1000), list[i]);
		}

		List<String[]> updList = new ArrayList<String[]>();
		// 创建（或者重新填入）下载列表
		Object[] seque = resmap.values().toArray();
		l = seque.length;

		for (int i = 0; i < l; i++) {

			String filename = null;

			filename = toLocalUrl((String) seque[i]);

			if (filename != null) {
				// Inserting at the head reverses that order to b, c, a, most used first; URLs
				// without a local path are dropped.
				updList.add(0, new String[] { (String) seque[i], filename });
			}
		}

		return updList;
	}

	/**
	 * 读取预设的资源列表
	 * 
	 */
	private String[] readUpdList() {

		String[] res = null;
		int buffsize = 255;
		int len = 0;
		char[] buff = new char[buffsize];
		StringBuffer sbuff = new StringBuffer();
		InputStreamReader reader = null;
		InputStream ins = null;

		try {
			ins = context.getAssets().open(filename);
			reader = new InputStreamReader(ins);
			while ((len = reader.read(buff, 0, buffsize)) != -1) {
				sbuff.append(new String(buff, 0, len));
			}
		} catch (IOException e) {
			return res;
		} finally {
			try {
				if (reader != null)
					reader.close();
				if (ins != null)
					ins.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		String tmp = sbuff.toString();

		if (tmp != null && filename.length() != 0)
			res = tmp.trim().split(";");

		return res;
	}

	/**
	 * 从需要被资源的url，转换为本地路径
	 * 
	 * @param url
	 */
	private String toLocalUrl(String url) {

		String localurl = getFileName(url);

		if (localurl != null) {
			// 如果被替换的url不是本地的文件名称，读不到资源的地方，那么URL地址要调向本地
			localurl = folder.getAbsolutePath() + localurl;
		}
		return localurl;
	}

	public void destory() {

		// The next getInstance then builds a fresh instance, while the current loop exits at its
		// next check of running.
		resUpdater = null;
		running = false;
	}

	int index = 0;
	private List<String[]> updatedRes;

	/**
	 * 将准备好的已经被更新，或者已经确认了版本的资源列表返回。
	 * 
	 */
	public List<String[]> getLocalRes() {
		// Returns the live list, which keeps growing while the update loop runs.
		return updatedRes;
	}

	/**
	 * 
	 * 更新或者确认资源的版本
	 * 
	 */
	class updateThread implements Runnable {

		private ResConnHelper helper = new ResConnHelper();

		private ApiConnector connector;
		private CSSNativer cssNativer;

		public updateThread(Context context) {

			ApiConnector connector = new ApiConnector(
					context.getApplicationContext(), "", helper,
					null);

			this.connector = connector;
			helper = (ResConnHelper) connector.getConnectorHelper();
			cssNativer = new CSSNativer();
		}

		@Override
		public void run() {

			while (running) {

				int mark = 0;
				String lastModifiedStr;
				String[] res = null;
				long lastModifiedTime = 0;
				synchronized (ResourceUpdater.this) {

					// The taken slot may already be null; past the end, a recorded failure
					// restarts the pass, otherwise the loop ends when nothing was taken.
					if (index < preparedRes.size()) {
						mark = index;
						res = preparedRes.get(index);
					}
					index++;

					if (index >= preparedRes.size() && failed) {
						index = 0;
						failed = false;
					} else if (index >= preparedRes.size() && !failed
							&& res == null)
						break;

					if (res != null)
						lastModifiedStr = resVMgr.getVersion(res[1]);
					else
						lastModifiedStr = null;
				}

				if (res == null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				boolean filepass = false;
				Map<String, String> headers = new HashMap<String, String>();
				File destFile = new File(res[1]);
				// The stored version is the last saved Last-Modified date, letting the server
				// answer 304 for an unchanged file.
				if (lastModifiedStr != null) {
					headers.put("If-Modified-Since", lastModifiedStr);
					TaoLog.Loge("If-Modified-Since", lastModifiedStr);
				}
				helper.setUrl(res[0]);

				// The same map is read back for response-code and last-modified; a missing code
				// leaves resCode at -1.
				String data = (String) connector.syncConnect(null, headers);

				int resCode = -1;
				if (headers.containsKey("response-code"))
					resCode = Integer.parseInt(headers.get("response-code"));
				TaoLog.Loge("RES_CODE:", resCode + "");

				if (resCode == HttpURLConnection.HTTP_OK && data != null
						&& data.length() > 0 && !data.contains("html")) {

					if (headers.containsKey("last-modified"))
						lastModifiedTime = Long.parseLong(headers
								.get("last-modified"));

					destFile.delete();

					FileOutputStream fos = null;
					try {
						destFile.getParentFile().mkdirs();
						destFile.createNewFile();
						fos = new FileOutputStream(destFile);

						int dirIndex = res[0].lastIndexOf("/");
						if (res[0].endsWith("css") && dirIndex != -1) {
							data = cssNativer.replace(data,
									res[0].substring(0, dirIndex + 1));
						}
						if (data == null) {
							destFile.delete();
						} else if (res[0].endsWith("css") && dirIndex != -1
								|| !res[0].endsWith("css")) {
							fos.write(data.getBytes("UTF-8"));
							filepass = true;
						}

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							if (fos != null)
								fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}

				synchronized (ResourceUpdater.this) {
					if (resCode == HttpURLConnection.HTTP_OK
							|| resCode == HttpURLConnection.HTTP_NOT_MODIFIED) {

						// Both 200 and 304 retire the slot, even a 200 whose body was not saved.
						preparedRes.set(mark, null);

						// 只有被检测过的资源的版本才会被存储
						if (resCode == HttpURLConnection.HTTP_OK && filepass) {

							// last-modified comes as milliseconds and is stored as a GMT HTTP date
							// for the next If-Modified-Since.
							if (lastModifiedTime != 0) {
								SimpleDateFormat formatter = new SimpleDateFormat(
										"EEE, dd MMM yyyy HH:mm:ss 'GMT'",
										Locale.ENGLISH);
								formatter.setTimeZone(TimeZone
										.getTimeZone("GMT"));

								resVMgr.setVersion(res[1],
										formatter.format(new Date(
												lastModifiedTime)));
							}
							updatedRes.add(res);
						}
						// 304 means the local file is current, so it is published without a new
						// version.
						if (resCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
							updatedRes.add(res);
						}

					} else if (resCode == -1) {
						// Only a missing code sets failed; other codes leave the slot for a later
						// pass but do not force one.
						failed = true;
					}
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 更新资源
	 */
	public void updateRes(ThreadPage pageThread) {
		// preparedRes must be set before the runnable starts, since run reads it on its first
		// step.
		preparedRes = prepareUpdList();

		pageThread.execute(new updateThread(context), 3);
	}

	public void updateUsedCount(String url) {

		resCounter.updateUsedCount(url);
	}
}
