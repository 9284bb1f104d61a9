package com.taobao.tao.nativeWebView;

import android.content.Context;

import java.io.File;
import java.util.List;

public class ResourceNativer{

	/**
	 * 
	 * 
	 * @return 原网页内容扫描完成后，经过替换，本地缓存过的JS和CSS已经变成了前缀为file://的本地地址
	 * @descript 资源本地化，如果页面中有你所预期的css,js，将它们都换成了本地的“file:///a/b/c”
	 *           字样，取代了原来的远程地址,如果没有，原封不动的返回。
	 * @param html 需要被本地化的页面内容
	 */
	public String localize(String html, Context c) {

		ResourceUpdater ru = ResourceUpdater.getInstance(c);

		List<String[]> res = ru.getLocalRes();
		int l = res.size();
		String tmp = html;
		for (int i = 0; i < l; i++) {

			String[] sres = res.get(i);
			// Each entry is {remote URL, local path}; the count is raised whenever the URL
			// appears, even if the file is missing and nothing is replaced.
			if (tmp.contains(sres[0])) {
				ru.updateUsedCount(sres[0]);
				File temp = new File(sres[1]);
				if (temp.exists())
					tmp = tmp.replace(sres[0], "file://" + sres[1]);

			}
		}

		return tmp;
	}

}
