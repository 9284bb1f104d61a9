/*
 * Answer to a group's scheduleNext: the handler the pool loads, and an index that stays with the
 * group because the pool never reads it.
 */
package com.taobao.tao.imagepool;

/**
 * 图片组排出的下一张图片: 图片的 handler 和组内游标
 */
public class ScheduleInfo {
	public int index;
	public ImageHandler ih;
}
