/*
 * Holds the per-request options ApiConnector reads; they start as one attempt, redirects followed,
 * no Range offset and priority 1, and each setter overwrites one.
 */
package android.taobao.apirequest;

/**
 * 一次请求的属性: 优先级, 重试次数, 是否跟随重定向, 断点位置和 POST 数据
 */
public class ApiProperty {
	protected byte[] m_postData;
	protected int m_priority = 1;
	protected int m_retryTimes = 1;
	protected boolean m_followRedirects = true;
	protected long m_position = 0;

	public void setPriority(int priority) {
		m_priority = priority;
	}

	public void setRetryTimes(int times) {
		m_retryTimes = times;
	}

	public void setFollowRedirects(boolean follow) {
		m_followRedirects = follow;
	}

	/**
	 * 从第 position 个字节开始取数据 (Range: bytes=position-)
	 */
	public void setPosition(long position) {
		m_position = position;
	}
}
