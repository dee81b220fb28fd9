package apps.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 字节与数字的转换
 */
public class NumberUtils {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String bytes2HexString(byte[] b) {
		if (b == null) return "";
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			sb.append(HEX[(x >> 4) & 0x0f]).append(HEX[x & 0x0f]);
		}
		return sb.toString();
	}

	/** 以空格分隔的十六进制 */
	public static String binaryToHexString(byte[] b) {
		if (b == null) return "";
		StringBuilder sb = new StringBuilder(b.length * 3);
		for (byte x : b) {
			sb.append(HEX[(x >> 4) & 0x0f]).append(HEX[x & 0x0f]).append(' ');
		}
		return sb.toString().trim();
	}

	/** 大端: [0] 最高字节, [3] 最低字节 */
	public static byte[] intToByteArray(int i) {
		return new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i };
	}

	/** 小端: b[0] 最低字节 */
	public static int byteReverseToInt(byte[] b) {
		int v = 0;
		for (int i = b.length - 1; i >= 0; i--) {
			v = (v << 8) | (b[i] & 0xff);
		}
		return v;
	}

	/** 无符号，大端 */
	public static int byteToInt(byte[] b) {
		int v = 0;
		for (byte x : b) {
			v = (v << 8) | (x & 0xff);
		}
		return v;
	}

	/** "0000011" -> {0x03}; 每8位一个字节，左侧补0 */
	public static byte[] binaryStr2Bytes(String bits) {
		int n = (bits.length() + 7) / 8;
		StringBuilder sb = new StringBuilder();
		for (int i = bits.length(); i < n * 8; i++) sb.append('0');
		sb.append(bits);
		byte[] out = new byte[n];
		for (int i = 0; i < n; i++) {
			out[i] = (byte) Integer.parseInt(sb.substring(i * 8, i * 8 + 8), 2);
		}
		return out;
	}

	/** 星期位图: 每字节低7位，7个字符 (binaryStr2Bytes 的反操作) */
	public static String bytes2BinaryStr(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			for (int i = 6; i >= 0; i--) {
				sb.append(((x >> i) & 1) == 1 ? '1' : '0');
			}
		}
		return sb.toString();
	}

	/** Unix 秒 -> 本地时间 "yyyy-MM-dd HH:mm:ss" */
	public static String timeStamp2format(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
	}

	/** Unix 秒 -> UTC 时间 "yyyy-MM-dd HH:mm:ss" */
	public static String utcTimeStamp2format(long seconds) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date(seconds * 1000));
	}

	/** 解压 zipPath 里的文件到 context.getFilesDir() (只取文件名) */
	public static void unZip(Context context, String zipPath) {
		try {
			ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath));
			byte[] buf = new byte[4096];
			for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
				if (e.isDirectory()) continue;
				FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), new File(e.getName()).getName()));
				for (int n; (n = zin.read(buf)) != -1;) {
					out.write(buf, 0, n);
				}
				out.close();
			}
			zin.close();
		} catch (IOException e) {
			Logger.e(e);
		}
	}

	/** CRC-16/CCITT (0x1021, 初值 0xFFFF), 小端: [0] 低字节, [1] 高字节 */
	public static byte[] crc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xff) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return new byte[] { (byte) crc, (byte) (crc >> 8) };
	}
}
