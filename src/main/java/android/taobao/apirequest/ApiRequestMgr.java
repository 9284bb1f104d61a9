/*
 * Lazily built shared entry point; init keeps only the application context, and syncConnect blocks
 * the calling thread while a fresh ApiConnector runs its attempts.
 */
package android.taobao.apirequest;

import android.content.Context;

/**
 * 请求管理: 应用启动时 init, 之后由它发出同步请求
 */
public class ApiRequestMgr {
	private static ApiRequestMgr instance;

	private Context context;

	public static synchronized ApiRequestMgr getInstance() {
		if (instance == null) {
			instance = new ApiRequestMgr();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}

	public ApiResult syncConnect(String url, ApiProperty property) {
		return new ApiConnector(url, property).syncConnect();
	}
}
