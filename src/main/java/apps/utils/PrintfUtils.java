package apps.utils;

/**
 * 打印与手环收发的数据
 */
public class PrintfUtils {
	public static void printfSendMsg(String tag, byte[] data) {
		Logger.d(tag, "send: " + NumberUtils.binaryToHexString(data));
	}

	public static void printfRevMsg(String tag, byte[] data) {
		Logger.d(tag, "receive: " + NumberUtils.binaryToHexString(data));
	}
}
