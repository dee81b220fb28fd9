package apps.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 把日志追加到文件。文件无法写入 (如没有外部存储) 时不再写，也不影响应用。
 */
public class LogWriter {
	private static LogWriter instance;
	private final String path;
	private Writer writer;
	private boolean broken;

	private LogWriter(String path) {
		this.path = path;
	}

	public static synchronized LogWriter open(String path) throws IOException {
		if (instance == null || !instance.path.equals(path)) {
			if (instance != null) instance.close();
			instance = new LogWriter(path);
		}
		return instance;
	}

	public synchronized void print(String text) throws IOException {
		if (broken) return;
		try {
			if (writer == null) {
				File dir = new File(path).getParentFile();
				if (dir == null || !dir.isDirectory() || !dir.canWrite()) {
					broken = true;
					return;
				}
				writer = new FileWriter(path, true);
			}
			writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + text + "\n");
			writer.flush();
		} catch (IOException | RuntimeException e) {
			broken = true;
			close();
			throw new IOException("log file not writable: " + path, e);
		}
	}

	private void close() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
			}
			writer = null;
		}
	}
}
