/*
 * Converts an int to and from four bytes, most significant byte first, and parses date text by
 * handing it to AlarmAnalyseEx.getDate.
 */
package com.torvaren.MI.dataSwitch.historyData;

import java.util.Date;

public class DataUtils {
	/**
	 * int 转4字节数组，高位在前
	 */
	public static byte[] intToByteArray(int n) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			// Shifts of 24, 16, 8 and 0 put the top byte at index 0, so 0x01020304 becomes {1, 2,
			// 3, 4}.
			b[i] = (byte) (n >>> (24 - i * 8));
		}
		return b;
	}

	/**
	 * 4字节数组（高位在前）转 int
	 */
	public static int toInt(byte[] b) {
		int n = 0;
		for (int i = 0; i < 4; i++) {
			// Masking with 0xff keeps a negative byte from sign-extending over the bits already
			// shifted in. Only b[0] to b[3] are read, so a shorter array throws.
			n = (n << 8) | (b[i] & 0xff);
		}
		return n;
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" 转 Date
	 */
	public static Date parseDate(String strDate) {
		return AlarmAnalyseEx.getDate(strDate);
	}
}
