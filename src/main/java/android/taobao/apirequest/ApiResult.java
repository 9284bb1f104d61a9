/*
 * Pairs a status code with the raw body, which may be null.
 */
package android.taobao.apirequest;

/**
 * 请求结果: HTTP 状态码 (连接失败时为 ERROR_CONNECT) 和返回的数据
 */
public class ApiResult {
	public static final int ERROR_CONNECT = -1;

	public int resultCode;
	public byte[] bytedata;

	public ApiResult(int resultCode, byte[] bytedata) {
		this.resultCode = resultCode;
		this.bytedata = bytedata;
	}

	/**
	 * Any 2xx counts, so a 206 range reply succeeds while 3xx and ERROR_CONNECT do not.
	 */
	public boolean isSuccess() {
		return resultCode >= 200 && resultCode < 300;
	}
}
