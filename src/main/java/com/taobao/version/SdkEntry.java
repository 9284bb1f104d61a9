package com.taobao.version;

import android.app.Application;
import android.taobao.tutil.TaoApiRequest;

import com.taobao.tao.imagepool.IImageQualityStrategy;
import com.taobao.tao.imagepool.ImagePool;
import com.taobao.tao.util.BitmapHelperFactory;
import com.taobao.tao.util.IBitmapHelper;

import java.util.ArrayList;

/**
 * Runs the connector setup, then the image pool setup, then helper registration. helpers must be
 * non-null and hold only IBitmapHelper objects, or init throws partway through.
 */
public class SdkEntry {

	private static boolean initialized = false;
	/**
	 * 初始化SDK（连接器，图片池），并注册BitmapHelper
	 * 
	 * @param application
	 *            应用的Application
	 * @param appkey
	 *            传给TaoApiRequest的参数
	 * @param secret
	 *            传给TaoApiRequest的参数
	 * @param pluginName
	 *            传给TaoApiRequest的参数
	 * @param versionName
	 *            传给TaoApiRequest的参数
	 * @param dumpPath
	 *            传给图片池Init的参数
	 * @param thumbnailPath
	 *            传给图片池Init的参数
	 * @param imageQualityStraregy
	 *            图片池使用的图片质量策略，为null时不设置
	 * @param helpers
	 *            需要注册的IBitmapHelper列表
	 * @return 总是返回true
	 */
	public static boolean init(Application application,
			String appkey, String secret, String pluginName, String versionName,
			String dumpPath, String thumbnailPath,
			IImageQualityStrategy imageQualityStraregy,ArrayList helpers) {
		// connector
		TaoApiRequest.init(application, appkey, secret, pluginName,versionName);

		// image pool
		ImagePool.instance().Init(application, dumpPath, thumbnailPath);
		// A null strategy skips the setter.
		if (imageQualityStraregy != null) {
			ImagePool.instance()
					.setImageQualityStrategy(imageQualityStraregy);
		}
		
		//bitmaphelper添加
		for(Object helper : helpers)
			BitmapHelperFactory.registerHelper((IBitmapHelper)helper);

		return true;
	}

	/**
	 * 退出处理，不做任何操作，直接返回true
	 */
	public static boolean exit(boolean miniMode) {
		return true;
	}
}
