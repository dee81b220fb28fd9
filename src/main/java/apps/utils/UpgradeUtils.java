package apps.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.selnorex.pedometer.Interfaces.IAboutUpgrade;
import cn.selnorex.pedometer.model.UpgradeInfo;
import cn.selnorex.pedometer.service.DFUUpdateService;

/**
 * 固件升级: 把映像一包一包写给手环的引导程序, 每包写完 (parseRevDatas(null)) 或手环应答后再写下一包,
 * 进度通过 IAboutUpgrade.curUpgradeProgress 回报.
 * 每个映像: 01 04 (开始), 12字节长度头 -> 应答 10 01 st; 02 00, 初始化包 (.dat), 02 01 -> 10 02 st;
 * 03, 映像每20字节一包, 最后一包 -> 10 03 st; 04 (校验) -> 10 04 st. 最后 05 (启用并重启).
 * st 01 = 成功, 其他 = 失败.
 */
public class UpgradeUtils {
	private static final String TAG = "UpgradeUtils";
	private static final int PACKET_SIZE = 20;
	private static UpgradeUtils instance;

	/** 要写的包, 以及每包写后要等的应答 (0 = 不等) */
	private final List<byte[]> orders = new ArrayList<byte[]>();
	private final List<Integer> answers = new ArrayList<Integer>();
	private int next;
	private int waiting;
	private boolean writing;
	private IAboutUpgrade listener;
	private DFUUpdateService service;

	public static synchronized UpgradeUtils getInstance() {
		if (instance == null)
			instance = new UpgradeUtils();
		return instance;
	}

	/** 排好所有要写的包, 返回总包数 */
	public int proOrders(UpgradeInfo nordic, UpgradeInfo freescale, int updateStep) {
		orders.clear();
		answers.clear();
		if (nordic != null)
			addImage(nordic);
		if (freescale != null)
			addImage(freescale);
		add(new byte[] { 0x05 }, 0);
		Logger.i(TAG, "updateStep " + updateStep + ": " + orders.size() + " packets");
		return orders.size();
	}

	private void addImage(UpgradeInfo info) {
		add(new byte[] { 0x01, 0x04 }, 0);
		add(info.binLength, 1);
		add(new byte[] { 0x02, 0x00 }, 0);
		addPieces(info.crcCheck, 0);
		add(new byte[] { 0x02, 0x01 }, 2);
		add(new byte[] { 0x03 }, 0);
		addPieces(info.binContents, 3);
		add(new byte[] { 0x04 }, 4);
	}

	/** 分成20字节的包, 最后一包等 answer */
	private void addPieces(byte[] data, int answer) {
		for (int i = 0; i < data.length; i += PACKET_SIZE)
			add(Arrays.copyOfRange(data, i, Math.min(data.length, i + PACKET_SIZE)), i + PACKET_SIZE >= data.length ? answer : 0);
	}

	private void add(byte[] order, int answer) {
		orders.add(order);
		answers.add(answer);
	}

	public void startUpgrade(IAboutUpgrade listener, DFUUpdateService service) {
		this.listener = listener;
		this.service = service;
		next = 0;
		waiting = 0;
		write();
	}

	private void write() {
		writing = true;
		waiting = answers.get(next);
		service.writePacket(orders.get(next++));
	}

	/**
	 * bytes 为 null: 上一包已写完; 否则是手环的应答.
	 * 返回 0 全部写完, 2 失败, 1 继续.
	 */
	public int parseRevDatas(byte[] bytes) {
		if (service == null || orders.isEmpty())
			return 1;
		if (bytes == null) {
			writing = false;
			listener.curUpgradeProgress(orders.size(), next);
			if (next == orders.size())
				return 0;
		} else if (bytes.length >= 3 && bytes[0] == 0x10 && bytes[1] == waiting && waiting != 0) {
			if (bytes[2] != 0x01) {
				Logger.w(TAG, "band refused step " + waiting + ": " + bytes[2]);
				return 2;
			}
			waiting = 0;
		} else {
			return 1;
		}
		if (!writing && waiting == 0)
			write();
		return 1;
	}
}
