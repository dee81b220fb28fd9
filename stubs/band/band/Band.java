// Stands in for the fitness band (the BLE device the app pairs with). It keeps the band's state and
// answers each 6E 01 <cmd> ... 8F frame the app writes from that state; ShadowBandGatt joins it to
// Robolectric's Bluetooth shadows. 6E 01 47 01 8F (BluetoothLeService.prepareUpdate, a frame chosen
// for this app) restarts it in its bootloader, without a reply. Test class path only.
package band;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Band {
	/** Bands in reach, by MAC. Empty = no band in reach. */
	private static final Map<String, Band> inReach = new HashMap<String, Band>();

	/** Puts a fresh band at mac in reach (the only one) and switches the phone's Bluetooth on. */
	public static Band put(String mac) {
		none();
		Band band = new Band(mac);
		inReach.put(mac, band);
		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		return band;
	}

	/** No band in reach: connects fail the way Android reports it (status 133 after 30 s). */
	public static void none() {
		inReach.clear();
		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	public static Band at(String mac) {
		return inReach.get(mac);
	}

	static Collection<Band> all() {
		return new ArrayList<Band>(inReach.values());
	}

	public final String mac;
	/** Every whole frame the app wrote, in order. */
	public final List<byte[]> frames = new ArrayList<byte[]>();
	/** Sport records {unix s, steps, calories, seconds}; sleep records {type, unix s}. */
	public final List<int[]> sport = new ArrayList<int[]>();
	public final List<int[]> sleep = new ArrayList<int[]>();
	/** Today's totals. */
	public int energy, calories, steps, goalEnergy = 700;
	/** Battery, raw 0..20 (x5 = percent). */
	public int battery = 16;
	public boolean sleeping, keepData;
	/** Clock as last set by the app {year, month, day, hour, minute, second}, or null. */
	public int[] clock;
	/** Personal info {sex, yearL, yearH, month, day, height cm, weightL, weightH} (weight x100). */
	public byte[] person = { 0, (byte) 0xC6, 0x07, 1, 1, (byte) 170, 0x64, 0x19 };
	public int fwMajor = 2, fwMinor = 16, fwExtra = 0;
	/** Other settings the app set, by command code in hex (e.g. "1A", "21", "1E00"): the data bytes. */
	public final Map<String, byte[]> settings = new HashMap<String, byte[]>();
	/** Reminders {type, hour, minute, week bits}. */
	public final List<byte[]> reminders = new ArrayList<byte[]>();
	/** What the band showed: "call:", "missed:", "sms0:", "sms1:", "sms2:" + text, "alert:" action/type/count. */
	public final List<String> shown = new ArrayList<String>();
	/** Cards: 0x01 bank, 0x02 city. */
	public final Map<Integer, Card> cards = new HashMap<Integer, Card>();

	private byte[] pending;

	/** Name it advertises, and its 20-character watch id (in the advertising record's manufacturer data). */
	public String name = "L50A", watchId;
	/** In its bootloader (after 6E 01 47 01 8F): advertises as "DfuTarg" and takes a firmware image instead of 6E frames. */
	public boolean bootloader;
	/** The firmware image it runs, once one has been sent, checked and started. */
	public byte[] firmware;
	private int dfuStep, dfuSize;
	private ByteArrayOutputStream dfuInit, dfuImage;

	private Band(String mac) {
		this.mac = mac;
		this.watchId = "ZF" + mac.replace(":", "") + "000000";
	}

	public String advertisedName() {
		return bootloader ? "DfuTarg" : name;
	}

	/** Advertising data: complete local name (AD 09), manufacturer data (AD FF, company FFFF) = watch id. */
	byte[] scanRecord() {
		byte[] n = advertisedName().getBytes(), id = watchId.getBytes();
		return concat(concat(new byte[] { (byte) (n.length + 1), 0x09 }, n),
				concat(new byte[] { (byte) (id.length + 3), (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }, id));
	}

	/**
	 * Bootloader side of the firmware update, one write at a time: 01 04 then the 12-byte size header
	 * (image size LE at 8..11) -> 10 01 01; 02 00, the init packet, 02 01 -> 10 02 01; 03 then the image
	 * -> 10 03 01 once all of it is in; 04 -> 10 04 01 if the image's CRC-16/CCITT matches the init
	 * packet's last two bytes (LE), else 10 04 05; 05 starts the checked image, its version taken from
	 * the init packet's application version (byte 5 major, byte 4 minor), and leaves the bootloader.
	 */
	private List<byte[]> dfu(byte[] p) {
		List<byte[]> out = new ArrayList<byte[]>();
		int op = p[0] & 0xff;
		if (dfuStep == 1) {
			dfuSize = (p[8] & 0xff) | (p[9] & 0xff) << 8 | (p[10] & 0xff) << 16 | (p[11] & 0xff) << 24;
			dfuStep = 0;
			out.add(new byte[] { 0x10, 1, 1 });
		} else if (dfuStep == 2 && !(p.length == 2 && op == 2 && p[1] == 1)) {
			dfuInit.write(p, 0, p.length);
		} else if (dfuStep == 3) {
			dfuImage.write(p, 0, p.length);
			if (dfuImage.size() >= dfuSize) {
				dfuStep = 0;
				out.add(new byte[] { 0x10, 3, (byte) (dfuImage.size() == dfuSize ? 1 : 4) });
			}
		} else if (op == 1) {
			dfuStep = 1;
		} else if (op == 2 && p[1] == 0) {
			dfuStep = 2;
			dfuInit = new ByteArrayOutputStream();
		} else if (op == 2) {
			dfuStep = 0;
			out.add(new byte[] { 0x10, 2, 1 });
		} else if (op == 3) {
			dfuStep = 3;
			dfuImage = new ByteArrayOutputStream();
		} else if (op == 4) {
			out.add(new byte[] { 0x10, 4, (byte) (checked() ? 1 : 5) });
		} else if (op == 5 && checked()) {
			byte[] init = dfuInit.toByteArray();
			firmware = dfuImage.toByteArray();
			fwMajor = init[5] & 0xff;
			fwMinor = init[4] & 0xff;
			bootloader = false;
		}
		return out;
	}

	private boolean checked() {
		if (dfuInit == null || dfuImage == null || dfuInit.size() < 8)
			return false;
		byte[] init = dfuInit.toByteArray();
		int crc = 0xFFFF;
		for (byte b : dfuImage.toByteArray()) {
			crc ^= (b & 0xff) << 8;
			for (int i = 0; i < 8; i++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return (byte) crc == init[init.length - 2] && (byte) (crc >> 8) == init[init.length - 1];
	}

	public static class Card {
		public String number;
		public long balance;
		/** Record sets as 13-byte records: city 1/2, bank 1 = spending, 2 = top-ups. */
		public final List<byte[]> set1 = new ArrayList<byte[]>(), set2 = new ArrayList<byte[]>();

		public Card(String number, long balanceCents) {
			this.number = number;
			this.balance = balanceCents;
		}

		/** when "yyyy-MM-dd HH:mm:ss"; type 02 top-up, 06 spend. */
		public Card record(int set, String when, long cents, int type) {
			String d = when.replaceAll("[^0-9]", "").substring(2) + String.format("%012d", cents);
			byte[] r = new byte[13];
			for (int i = 0; i < 12; i++)
				r[i] = (byte) Integer.parseInt(d.substring(i * 2, i * 2 + 2), 16);
			r[12] = (byte) type;
			(set == 1 ? set1 : set2).add(r);
			return this;
		}
	}

	public Card card(int app, String number, long balanceCents) {
		Card c = new Card(number, balanceCents);
		cards.put(app, c);
		return c;
	}

	public void addSport(long ts, int steps, int cal, int secs) {
		sport.add(new int[] { (int) ts, steps, cal, secs });
		this.steps += steps;
		this.calories += cal;
		this.energy += secs / 60;
	}

	public void addSleep(int type, long ts) {
		sleep.add(new int[] { type, (int) ts });
	}

	/** One 20-byte (or shorter) write from the app; returns the notifications the band sends back. */
	public List<byte[]> write(byte[] piece) {
		if (bootloader)
			return dfu(piece);
		if (pending == null && (piece.length < 3 || piece[0] != 0x6E || piece[1] != 0x01))
			return new ArrayList<byte[]>();
		pending = pending == null ? piece.clone() : concat(pending, piece);
		int want = wholeLength(pending[2] & 0xff);
		if (piece.length == 20 && (piece[19] != (byte) 0x8F || pending.length < want))
			return new ArrayList<byte[]>();
		byte[] frame = pending;
		pending = null;
		frames.add(frame);
		return handle(frame);
	}

	/** Frames longer than 20 bytes: reminders 29, call name / missed call / SMS 56. */
	private static int wholeLength(int code) {
		return code == 0x05 ? 29 : (code == 0x1C || code == 0x41 || code == 0x42) ? 56 : 0;
	}

	private List<byte[]> handle(byte[] f) {
		List<byte[]> out = new ArrayList<byte[]>();
		int code = f[2] & 0xff, n = f.length, d = n > 4 ? f[3] & 0xff : -1;
		switch (code) {
		case 0x17:
			if (n == 5) {
				if (d == 1) sport.clear();
				else if (d == 2) sleep.clear();
				else if (d == 4) keepData = true;
			} else settings.put("17", data(f));
			out.add(ack(code, 0));
			break;
		case 0x0F:
			out.add(frame(0x0F, concat(concat(le(energy, 4), le(calories, 4)), concat(le(steps, 4), le(goalEnergy, 4)))));
			break;
		case 0x08:
			out.add(frame(0x08, person));
			break;
		case 0x07:
			person = Arrays.copyOfRange(f, 3, 11);
			out.add(ack(code, 0));
			break;
		case 0x15:
			if (n == 11) {
				setClock(f);
				out.add(ack(code, 0));
			} else if (d == 1) out.add(frame(0x1B, new byte[] { (byte) (sleeping ? 1 : 0) }));
			else out.add(frame(0x0A, concat(concat(le(energy, 4), le(calories, 4)), concat(le(steps, 4), le(goalEnergy, 4)))));
			break;
		case 0x0E:
			setClock(f);
			out.add(ack(code, 0));
			break;
		case 0x20:
			if (d == 0x80) out.add(frame(0x00, new byte[] { (byte) battery }));
			else if (d == 0x20 && sleeping) out.add(frame(0x1B, new byte[] { 1 }));
			else {
				if (d == 0x20 || d == 0x40) sleeping = d == 0x20;
				else settings.put("20", data(f));
				out.add(ack(code, 0));
			}
			break;
		case 0x0D:
			if (n == 5) out.add(frame(0x0D, le(sport.size(), 4)));
			else {
				settings.put("0D", data(f));
				out.add(ack(code, 0));
			}
			break;
		case 0x04:
			for (int i = 0; i < sport.size(); i++) {
				int[] r = sport.get(i);
				byte[] b = concat(concat(le(r[0], 4), le(r[1], 4)), concat(concat(le(r[2], 4), le(r[3], 4)), new byte[2]));
				out.add(frame(0x04, concat(new byte[] { (byte) (i == sport.size() - 1 ? 0x80 : 0) }, b)));
			}
			out.add(ack(code, sport.isEmpty() ? 4 : 0));
			break;
		case 0x12:
			out.add(frame(0x10, le(sleep.size(), 4)));
			break;
		case 0x16:
			for (int[] r : sleep)
				out.add(frame(0x0E, concat(new byte[] { (byte) r[0] }, le(r[1], 4))));
			out.add(ack(code, 0));
			break;
		case 0x21:
			if (n == 5) reminders.clear();
			else settings.put("21", data(f));
			out.add(ack(code, 0));
			break;
		case 0x02:
			out.add(frame(0x06, new byte[] { (byte) fwMajor, (byte) fwMinor }));
			break;
		case 0x03:
			out.add(frame(0x09, new byte[] { (byte) fwMajor, (byte) fwMinor, (byte) fwExtra }));
			break;
		case 0x47:
			bootloader = true;
			break;
		case 0x0A:
			sport.clear();
			sleep.clear();
			reminders.clear();
			settings.clear();
			steps = calories = energy = 0;
			sleeping = false;
			out.add(ack(0x15, 0));
			break;
		case 0x05:
			reminder(d, f);
			if (d == 4)
				for (byte[] r : reminders)
					out.add(frame(0x0C, r));
			else out.add(ack(code, 0));
			break;
		case 0x40:
			reminders.add(Arrays.copyOfRange(f, 3, 7));
			out.add(ack(code, 0));
			break;
		case 0x09:
			for (int i = reminders.size() - 1; i >= 0; i--)
				if (reminders.get(i)[1] == f[3] && reminders.get(i)[2] == f[4])
					reminders.remove(i);
			out.add(ack(code, 0));
			break;
		case 0x18: {
			byte[] fl = settings.get("1A");
			int flags = fl == null ? 0 : fl[0];
			out.add(frame(0x18, new byte[] { (byte) ((flags >> 2) & 1), (byte) (flags & 1), 0 }));
			break;
		}
		case 0x34:
		case 0x35:
		case 0x37:
			out.addAll(cardReply(code, f));
			break;
		case 0x1C:
			shown.add("call:" + text(f, 3));
			out.add(ack(code, 0));
			break;
		case 0x41:
			if (n == 56) shown.add("missed:" + text(f, 3));
			out.add(ack(code, 0));
			break;
		case 0x42:
			shown.add("sms" + f[3] + ":" + text(f, 4));
			out.add(ack(code, 0));
			break;
		case 0x1D:
			shown.add("alert:" + f[3] + "/" + f[4] + "/" + (f[5] & 0xff));
			out.add(ack(code, 0));
			break;
		case 0x36:
			if (n == 5) out.addAll(oneByOneCityRecords());
			else {
				settings.put("36", data(f));
				out.add(ack(code, 0));
			}
			break;
		case 0x23: {
			// 6E 01 23 a b unit 8F sets (unit 1 = miles); a shorter frame asks
			if (n == 7) settings.put("23", data(f));
			byte[] form = settings.get("23");
			out.add(frame(0x23, new byte[] { form == null ? 0 : form[0] }));
			break;
		}
		case 0x1E:
		case 0xA2:
			settings.put(String.format("%02X%02X", code, d), data(f));
			out.add(ack(code, 0));
			break;
		default:
			settings.put(String.format("%02X", code), data(f));
			out.add(ack(code, 0));
			break;
		}
		return out;
	}

	/** 29-byte reminder frames: 00 add, 01 modify (old at 4..7, new at 24..27), 02 delete, 03 delete all. */
	private void reminder(int sub, byte[] f) {
		byte[] old = Arrays.copyOfRange(f, 4, 8);
		if (sub == 0) reminders.add(old);
		else if (sub == 3) reminders.clear();
		else if (sub == 1 || sub == 2)
			for (int i = 0; i < reminders.size(); i++)
				if (Arrays.equals(reminders.get(i), old)) {
					if (sub == 1) reminders.set(i, Arrays.copyOfRange(f, 24, 28));
					else reminders.remove(i);
					break;
				}
	}

	private List<byte[]> cardReply(int code, byte[] f) {
		List<byte[]> out = new ArrayList<byte[]>();
		Card c = cards.get(f[3] == 0 ? 2 : f[3] & 0xff);
		if (c == null) {
			out.add(ack(code, 1));
			return out;
		}
		byte[] whole;
		if (code == 0x34) {
			whole = new byte[38];
			whole[0] = 0x6E;
			whole[1] = 0x01;
			whole[2] = 0x1E;
			byte[] digits = c.number.getBytes();
			System.arraycopy(digits, 0, whole, 3, Math.min(digits.length, 33));
			whole[37] = (byte) 0x8F;
		} else if (code == 0x35) {
			whole = frame(0x1F, le(c.balance, 6));
		} else {
			boolean first = (f[3] == 2 ? f[7] : f[6]) == (f[3] == 2 ? 2 : 4);
			List<byte[]> set = first ? c.set1 : c.set2;
			whole = new byte[9 + 13 * set.size()];
			whole[0] = 0x6E;
			whole[1] = 0x01;
			whole[2] = 0x21;
			whole[3] = f[3];
			whole[4] = (byte) (3 + 13 * set.size());
			whole[5] = (byte) set.size();
			for (int i = 0; i < set.size(); i++)
				System.arraycopy(set.get(i), 0, whole, 8 + 13 * i, 13);
			whole[whole.length - 1] = (byte) 0x8F;
		}
		for (int i = 0; i < whole.length; i += 20)
			out.add(Arrays.copyOfRange(whole, i, Math.min(whole.length, i + 20)));
		return out;
	}

	/** The older city-card read (6E 01 36 00 8F): one 19-byte 0x20 frame per record, binary date, then END=1. */
	private List<byte[]> oneByOneCityRecords() {
		List<byte[]> out = new ArrayList<byte[]>();
		Card c = cards.get(2);
		if (c == null) {
			out.add(ack(0x36, 1));
			return out;
		}
		List<byte[]> all = new ArrayList<byte[]>(c.set1);
		all.addAll(c.set2);
		for (byte[] r : all) {
			int[] v = new int[12];
			long cents = 0;
			for (int i = 0; i < 12; i++) {
				v[i] = ((r[i] >> 4) & 0xF) * 10 + (r[i] & 0xF);
				if (i >= 6) cents = cents * 100 + v[i];
			}
			int year = 2000 + v[0];
			out.add(frame(0x20, concat(concat(new byte[1], le(cents, 6)), new byte[] { r[12], (byte) year,
					(byte) (year >> 8), (byte) v[1], (byte) v[2], (byte) v[3], (byte) v[4], (byte) v[5] })));
		}
		byte[] end = new byte[15];
		end[0] = 1;
		out.add(frame(0x20, end));
		return out;
	}

	private void setClock(byte[] f) {
		clock = new int[] { (f[3] & 0xff) | (f[4] & 0xff) << 8, f[5], f[6], f[7], f[8], f[9] };
	}

	/** The band's clock now, as millis, or -1 if never set. */
	public long clockMillis() {
		if (clock == null)
			return -1;
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(clock[0], clock[1] - 1, clock[2], clock[3], clock[4], clock[5]);
		return c.getTimeInMillis();
	}

	private static String text(byte[] f, int from) {
		int end = from;
		while (end < f.length - 1 && f[end] != 0)
			end++;
		return new String(f, from, end - from);
	}

	private static byte[] data(byte[] f) {
		return Arrays.copyOfRange(f, 3, f.length - 1);
	}

	private static byte[] ack(int code, int status) {
		return new byte[] { 0x6E, 0x01, 0x01, (byte) code, (byte) status, (byte) 0x8F };
	}

	private static byte[] frame(int code, byte[] data) {
		byte[] f = new byte[data.length + 4];
		f[0] = 0x6E;
		f[1] = 0x01;
		f[2] = (byte) code;
		System.arraycopy(data, 0, f, 3, data.length);
		f[f.length - 1] = (byte) 0x8F;
		return f;
	}

	private static byte[] le(long v, int len) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
			b[i] = (byte) (v >> (8 * i));
		return b;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
