package apps.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取 res/raw 下的配置文件 (Java properties 格式, 如 R.raw.server)。
 * 系统属性 cloud.port 若有设置, 则把地址中的 127.0.0.1:18080 换成该端口 (本机的云端服务替身)。
 */
public class PropertiesUtil {
	private static final String TAG = "PropertiesUtil";
	private final Properties props = new Properties();

	public void initResRawPropFile(Context context, int rawResId) {
		try {
			InputStream in = context.getResources().openRawResource(rawResId);
			props.load(in);
			in.close();
		} catch (IOException e) {
			Logger.e(TAG, "load raw properties failed", e);
		}
		String port = System.getProperty("cloud.port");
		if (port != null) {
			for (String key : props.stringPropertyNames()) {
				props.setProperty(key, props.getProperty(key).replace("127.0.0.1:18080", "127.0.0.1:" + port));
			}
		}
	}

	public Properties getPropsObj() {
		return props;
	}
}
