/*
 * Reads how many bytes a uid has received and sent. On SDK level FROYO or above it calls
 * TrafficStats.getUidRxBytes and getUidTxBytes by reflection through ReflectUtils, with -1 mapped
 * to 0. Below that level it reads tcp_rcv and tcp_snd under /proc/uid_stat/<uid>. getTrafficData
 * puts both counts into one TrafficData. A missing file or an unusable reflective result gives 0.
 */
package com.taobao.statistic.library.traffic;

import android.os.Build;
import android.util.Log;

import com.taobao.statistic.util.ReflectUtils;
import com.taobao.statistic.util.SdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TrafficStatsReader {
	
	/**
	 * Copies the whole stream into memory and decodes it with the platform default charset. An
	 * IOException is logged and gives "". The method also closes inStream itself.
	 */
	private static String readStream(FileInputStream inStream) {
		String result = "";
		ByteArrayOutputStream outStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length = -1;
			while ((length = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, length);
			}

			result = outStream.toString();

		} catch (IOException e) {
			Log.i("FileTest", e.getMessage());
		} finally {
			try {
				if (outStream != null) {
					outStream.close();
				}
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private static long getUidRxBytesCompat(int uid) {
		long result = 0;
		Object[] args = { uid };
		// The call goes through reflection, so no compile-time link to the API is needed. A null
		// or non-Long result leaves 0.
		Object value = ReflectUtils.invokeStatic("android.net.TrafficStats", "getUidRxBytes", args, int.class);
		if (value != null && value instanceof Long) {
			Long lResult = (Long) value;
			// -1 表示不支持
			if (lResult == -1L) {
				lResult = 0L;
			}

			result = lResult;

		}
		return result;
	}

	private static long getUidTxBytesCompat(int uid) {
		long result = 0;
		Object[] args = { uid };
		Object value = ReflectUtils.invokeStatic("android.net.TrafficStats", "getUidTxBytes", args, int.class);
		if (value != null && value instanceof Long) {
			Long lResult = (Long) value;
			// -1 表示不支持
			if (lResult == -1L) {
				lResult = 0L;
			}

			result = lResult;
		}
		return result;
	}

	public static long getTcpRcvBytes(int uid) {
		long rcv = 0;
		// 2.2以下不使用TrafficStats方法
		if (SdkUtils.getSdkVersion() >= Build.VERSION_CODES.FROYO) {
			rcv = getUidRxBytesCompat(uid);
		} else {
			FileInputStream inStream = null;
			try {
				// The file holds one decimal count, and trim drops the trailing newline, so
				// "1024\n" parses to 1024. Content that is not a number throws
				// NumberFormatException out of this method, because only FileNotFoundException is
				// caught.
				File file = new File("/proc/uid_stat/" + String.valueOf(uid) + "/tcp_rcv");
				if(!file.exists()){
					// The finally block still runs on this return, with inStream still null.
					return rcv;
				}
				inStream = new FileInputStream(file);
				String resultString = readStream(inStream).trim();

				rcv = Long.parseLong(resultString);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (inStream != null) {
						inStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return rcv;
	}

	public static long getTcpSndBytes(int uid) {
		long snd = 0;

		// 2.2以下不使用TrafficStats方法
		if (SdkUtils.getSdkVersion() >= Build.VERSION_CODES.FROYO) {
			snd = getUidTxBytesCompat(uid);
		} else {
			FileInputStream inStream = null;
			try {
				// Same file reading as for received bytes, using the tcp_snd file.
				File file = new File("/proc/uid_stat/" + String.valueOf(uid) + "/tcp_snd");
				if(!file.exists()){
					return snd;
				}
				inStream = new FileInputStream(file);
				String resultString = readStream(inStream).trim();

				snd = Long.parseLong(resultString);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (inStream != null) {
						inStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return snd;
	}

	public static TrafficData getTrafficData(int uid) {
		TrafficData ts = new TrafficData();
		// The two counts come from separate reads, sent first and then received, so they are not
		// one snapshot.
		ts.setSndBytes(getTcpSndBytes(uid));
		ts.setRcvBytes(getTcpRcvBytes(uid));

		return ts;
	}

}
