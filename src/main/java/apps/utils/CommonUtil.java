/*
 * Static helpers for a pedometer app: sleep-schedule checks, unit conversions, date formatting,
 * Monday-based week and month arithmetic, simple validation, and bookkeeping of synced date
 * ranges. Sleep-schedule methods read hour and minute pairs from the "setting" preferences through
 * ConfigHelper and compare them as minutes after midnight, hour*60+minute. The synced sport and
 * sleep ranges live in two places: the same preferences and static fields of PublicData.
 * refreshCacheRegion loads those fields from preferences, setSynSportDateToLocal and
 * setSynSleepDateToLocal write both places, and isDataInLocal reads the cached sport start.
 * PublicData.appContext, set by updateGobalcontext, is the context used for the share intent and
 * for reading the auto-sleep switch.
 */
package apps.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import cn.selnorex.pedometer.activity.ShareDialogActivity;
import cn.selnorex.pedometer.application.GlobalApp;
import cn.selnorex.pedometer.model.SleepTime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {

    public final static String XMLFLDB = "-ht_sb-";
    public final static String XMLFLDE = "-ht_se-";
    private static final String TAG = CommonUtil.class.getSimpleName();


    /**
     * Fourteen digits with no separators, year first, so the strings sort in time order; a new
     * SimpleDateFormat per call means no formatter instance is shared between threads.
     */
    public static String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(date);
    }

    /**
     * 返回用户预定义的待醒图时间(单位：分钟)
     *
     * @param context
     * @return
     */
    public static int getPrepareAwakeTimeInMins(Context context) {
        int sleep_awakeTimeM = 0;
        int sleep_awakeTimeH;
        // Any failed read, of the hour or of the minute, leaves the hour at the default 12 and the
        // minute at 0, giving 720; a stored 7:30 gives 7*60+30 = 450.
        try {
            sleep_awakeTimeH = (Integer) ConfigHelper.getSharePref(context, "setting", "SLEEP_AWAKETIMEH_KEY", ConfigHelper.DATA_INT);
            sleep_awakeTimeM = (Integer) ConfigHelper.getSharePref(context, "setting", "SLEEP_AWAKETIMEM_KEY", ConfigHelper.DATA_INT);
        } catch (Exception e) {
            //默认12点
            sleep_awakeTimeH = 12;
        }
        return sleep_awakeTimeH * 60 + sleep_awakeTimeM;
    }

    /**
     * 当前时间是不是在用户预定义的睡眠时间内
     *
     * @param context
     * @param curMins
     * @return
     */
    public static boolean isCurInPrepareSleepTime(Context context, int curMins) {
        //返回预定义的起床与睡觉时间
        int sleep_awakeTimeM = 0;
        int sleep_awakeTimeH;
        // If either read throws, the hour falls back to 7 and the minute stays 0, even when the
        // hour itself had been read.
        try {
            sleep_awakeTimeH = (Integer) ConfigHelper.getSharePref(context, "setting", "SLEEP_AWAKETIMEH_KEY", ConfigHelper.DATA_INT);
            sleep_awakeTimeM = (Integer) ConfigHelper.getSharePref(context, "setting", "SLEEP_AWAKETIMEM_KEY", ConfigHelper.DATA_INT);
        } catch (Exception e) {
            //默认早晨7点
            sleep_awakeTimeH = 7;
        }

        int sleep_bedTimeM = 0;
        int sleep_bedTimeH;
        // Same fallback for bedtime: any failed read gives 22:00, that is 1320 minutes.
        try {
            sleep_bedTimeH = (Integer) ConfigHelper.getSharePref(context, "setting", "SLEEP_BEDTIMEH_KEY", ConfigHelper.DATA_INT);
            sleep_bedTimeM = (Integer) ConfigHelper.getSharePref(context, "setting", "SLEEP_BEDTIMEM_KEY", ConfigHelper.DATA_INT);
        } catch (Exception e) {
            //默认晚上10点
            sleep_bedTimeH = 22;
        }
        //判断时间是不是在预定义的首尾时间
        if (sleep_awakeTimeH * 60 + sleep_awakeTimeM > sleep_bedTimeH * 60 + sleep_bedTimeM) {
            if (curMins < sleep_awakeTimeH * 60 + sleep_awakeTimeM && curMins > sleep_bedTimeH * 60 + sleep_bedTimeM) {
                return true;
            }
        } else {
            // The empty then-branch lets a time inside the awake day fall through to false; equal
            // awake and bed times make every minute except that single one count as sleep.
            if (curMins >= sleep_awakeTimeH * 60 + sleep_awakeTimeM && curMins <= sleep_bedTimeH * 60 + sleep_bedTimeM) {
            } else {
                return true;
            }
        }
        return false;
    }


    public static void showShareView(Activity activity) {
        Calendar c = Calendar.getInstance();
        DateFormat d = new SimpleDateFormat("yyyyMMddHHmmss");
        // The screenshot name is the current time as yyyyMMddHHmmss, so each second yields a
        // distinct file name in the L50 folder of external storage.
        String time = d.format(c.getTime());
        String picpath = Environment.getExternalStorageDirectory() + "/L50/" + time + ".png";
        ScreenShotTools.shoot(activity, new File(picpath));

        Bundle bundle = new Bundle();
        bundle.putString("path", picpath);

        Logger.d("screen-test", "Save pic path:" + picpath);

        // The path reaches ShareDialogActivity only as the "picpath" extra; the intent is built
        // from PublicData.appContext, which updateGobalcontext keeps as the application context,
        // and is started from the passed activity.
        Intent intent_share = new Intent(PublicData.appContext, ShareDialogActivity.class);
        intent_share.putExtra("picpath", picpath);
        activity.startActivity(intent_share);
    }


    /**
     * 输入睡眠的时间点，判断是不是可以自动开启监测(时间范围预定义在软件中)
     *
     * @param context
     * @param bedtimes   入睡时间:距当天凌晨00:00的分钟数，如 5:30，=330min
     * @param awaketimes 起床时间:距当天凌晨00:00的分钟数
     * @return boolean 是或否
     */
    public static boolean isSleepTimeInPreSet(Context context, int bedtimes, int awaketimes) {
        // Unlike isCurInPrepareSleepTime, these reads have no fallback; the casts take
        // ConfigHelper's result for each key as an Integer.
        int sleep_bedTimeH = (Integer) ConfigHelper.getSharePref(context, "setting", "SLEEP_BEDTIMEH_KEY", ConfigHelper.DATA_INT);
        int sleep_bedTimeM = (Integer) ConfigHelper.getSharePref(context, "setting", "SLEEP_BEDTIMEM_KEY", ConfigHelper.DATA_INT);
        int sleep_awakeTimeH = (Integer) ConfigHelper.getSharePref(context, "setting", "SLEEP_AWAKETIMEH_KEY", ConfigHelper.DATA_INT);
        int sleep_awakeTimeM = (Integer) ConfigHelper.getSharePref(context, "setting", "SLEEP_AWAKETIMEM_KEY", ConfigHelper.DATA_INT);

        //判定是否使能预定义的睡眠时间段
        Boolean isEnableAutoSleep = (Boolean) ConfigHelper.getSharePref(PublicData.appContext, "setting", "AUTOSLEEP_SW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        // With the automatic-sleep switch off, the result is false whatever the times are.
        if (isEnableAutoSleep == false) {
            return false;
        }

        int prebedtimes = sleep_bedTimeH * 60 + sleep_bedTimeM;
        int preawakeTimes = sleep_awakeTimeH * 60 + sleep_awakeTimeM;

        //判定预定义的时间段有没有跨越深夜
        if (isPreSetTimeCrossDay(context) == false) {
            return false;
        }

        Logger.d(TAG, String.format("bedtimes:%d,awaketime:%d,prebedtime:%d,preawaketime:%d", bedtimes, awaketimes, prebedtimes, preawakeTimes));

        // On the same day, the sleep qualifies if either end lies in the preset span: at or after
        // the preset bedtime, or at or before the preset awake time. With 22:00 to 07:00 (1320 to
        // 420), sleeps from 1380 to 1410 and from 60 to 390 pass and one from 480 to 1200 fails. A
        // span that wraps past midnight, or has equal ends, always passes.
        if (bedtimes < awaketimes) {
            return bedtimes >= prebedtimes || awaketimes >= prebedtimes || bedtimes <= preawakeTimes || awaketimes <= preawakeTimes;
        }
        return true;
    }

    /**
     * 判定用户前后配置的睡眠和起床时间有没有跨越深夜
     *
     * @param context
     * @return isCrossay true表示跨越深夜
     */
    public static boolean isPreSetTimeCrossDay(Context context) {
        int sleep_bedTimeH = (Integer) ConfigHelper.getSharePref(context, "setting", "SLEEP_BEDTIMEH_KEY", ConfigHelper.DATA_INT);
        int sleep_bedTimeM = (Integer) ConfigHelper.getSharePref(context, "setting", "SLEEP_BEDTIMEM_KEY", ConfigHelper.DATA_INT);
        int sleep_awakeTimeH = (Integer) ConfigHelper.getSharePref(context, "setting", "SLEEP_AWAKETIMEH_KEY", ConfigHelper.DATA_INT);
        int sleep_awakeTimeM = (Integer) ConfigHelper.getSharePref(context, "setting", "SLEEP_AWAKETIMEM_KEY", ConfigHelper.DATA_INT);

        int prebedtimes = sleep_bedTimeH * 60 + sleep_bedTimeM;
        int preawakeTimes = sleep_awakeTimeH * 60 + sleep_awakeTimeM;

        //判定预定义的时间段有没有跨越深夜
        boolean isCrossay = false;
        // Crossing midnight means the awake minute is strictly below the bed minute: 22:00 to
        // 07:00 gives 420 < 1320 and true, while equal times give false.
        if (preawakeTimes < prebedtimes) {
            isCrossay = true;
            Logger.d(TAG, " PreSetTimeCrossDay: True");
        } else {
            Logger.d(TAG, " PreSetTimeCrossDay: false");
        }
        return isCrossay;
    }


    /**
     * 刷新系统全局变量，本地保存的同步记录日期
     *
     * @param context
     * @return
     */
    public static void refreshCacheRegion(Context context) {
        try {
            // If any of the four reads throws, all four globals are reset to 0 in the catch,
            // including any already assigned in this call, so sport and sleep ranges never mix
            // stored and reset values.
            PublicData.synSport_date_begin = (Long) ConfigHelper.getSharePref(context, "setting", "BEGIN_SYNSPORTDATE", ConfigHelper.DATA_LONG);
            PublicData.synSport_date_end = (Long) ConfigHelper.getSharePref(context, "setting", "END_SYNSPORTDATE", ConfigHelper.DATA_LONG);
            PublicData.synSleep_date_begin = (Long) ConfigHelper.getSharePref(context, "setting", "BEGIN_SYNSLEEPDATE", ConfigHelper.DATA_LONG);
            PublicData.synSleep_date_end = (Long) ConfigHelper.getSharePref(context, "setting", "END_SYNSLEEPDATE", ConfigHelper.DATA_LONG);
        } catch (Exception e) {
            PublicData.synSport_date_begin = 0L;
            PublicData.synSport_date_end = 0L;
            PublicData.synSleep_date_begin = 0L;
            PublicData.synSleep_date_end = 0L;
        }

    }

    /**
     * KM转英里
     *
     * @param aKM
     * @return
     * @note
     */
    public static double KM2Mile(double aKM) {
        // Zero and negative distances all map to 0; 10 km gives 6.2137 miles.
        if (aKM <= 0) {
            return 0;
        } else {
            return aKM * 0.62137;
        }
    }

    /**
     * M转英里
     *
     * @param aM
     * @return
     * @note
     */
    public static double M2Mile(double aM) {
        if (aM <= 0) {
            return 0;
        } else {
            // Two Arith.div steps, first by 1.609 and then by 1000; non-positive input returns 0
            // without calling Arith.
            return Arith.div(Arith.div(aM, 1.609), 1000);
        }
    }

    /**
     * M转KM
     *
     * @param aM
     * @return
     * @note
     */
    public static double M2KM(double aM) {
        if (aM <= 0) {
            return 0;
        } else {
            return Arith.div(aM, 1000);
        }
    }

    /**
     * 通过步数和身高计算距离(米)
     *
     * @param steps
     * @return
     * @note
     */
    public static int StepToM(int steps) {
        // Three settings decide the step length: the sex flag picks the factor and default,
        // info_height only tells whether a height was entered (an empty string selects the fixed
        // default), and HEIGHT_OLD_ITEM supplies the centimeters actually multiplied.
        boolean sex = (Boolean) ConfigHelper.getSharePref(GlobalApp.getInstance(),
                "setting", "SEX_OLD_ITEM", ConfigHelper.DATA_BOOLEAN);
        int height = (Integer) ConfigHelper.getSharePref(GlobalApp.getInstance(),
                "setting", "HEIGHT_OLD_ITEM", ConfigHelper.DATA_INT);
        String sheight = (String) ConfigHelper.getSharePref(GlobalApp.getInstance(),
                "setting", "info_height", ConfigHelper.DATA_STRING);

        int stepLength; // 步长
        if (sex) {
            if ("".equals(sheight)) {
                stepLength = 70;
            } else {
                // The factor result is truncated to whole centimeters: height 170 gives 170*0.415
                // = 70.55, so 70 cm; the other branch gives 170*0.413 = 70.21, also 70.
                stepLength = (int) (height * 0.415);
            }
        } else {
            if ("".equals(sheight)) {
                stepLength = 66;
            } else {
                stepLength = (int) (height * 0.413);
            }
        }

        // 厘米转米
        int dists = stepLength * steps / 100;
        // The product is taken before dividing by 100 so fractions of a meter add up across steps:
        // 70 cm times 1234 steps is 86380 cm, returned as 863 m with the remainder dropped.
        return dists;
    }

    /**
     * Returns total inches, not feet: the centimeter text is truncated, scaled by 0.3937008 and
     * truncated again, then the feet part is clamped to 3..7 while the leftover inches are kept.
     * "170" gives 66 (5 ft 6 in); "250" gives 98, clamped to 7 ft 2 in = 86; "80" gives 31, raised
     * to 3 ft 7 in = 43. Non-numeric text throws NumberFormatException.
     */
    public static int CM2FT(String cm) {
        int tmp = (int) Float.parseFloat(cm);
        tmp = (int) (tmp * 0.3937008);// 厘米转英寸
        int a1 = tmp / 12;
        int a2 = tmp % 12;

        if (a1 > 7) {
            a1 = 7;
        } else if (a1 < 3) {
            a1 = 3;
        }
        return a1 * 12 + a2;
    }

    /**
     * Takes total inches as text and returns whole centimeters by truncation, so "66" gives
     * 167.64, returned as 167. "36", 3 ft 0 in and the bottom of the range CM2FT produces, maps to
     * exactly 90 instead of the 91 the formula would give.
     */
    public static int FT2CM(String ft) {
        int cm;
        if ("36".equals(ft)) {
            cm = 90;
        } else {
            cm = (int) Float.parseFloat(ft);
            cm = (int) (cm * 2.54);
        }
        return cm;
    }

    /**
     * 英里转KM
     *
     * @param aMile
     * @return
     * @note
     */
    public static double Mile2KM(double aMile) {
        // Non-positive miles give 0; 10 miles gives 16.093 km.
        if (aMile <= 0) {
            return 0;
        } else {
            return aMile * 1.6093;
        }
    }

    /**
     * 千克转磅
     *
     * @param aKG
     * @return
     * @note
     */
    public static double Kg2pounds(double aKG) {
        // Non-positive weights give 0; 50 kg gives about 110.23 pounds.
        if (aKG <= 0) {
            return 0;
        } else {
            return aKG * 2.20462262;
        }
    }

    /**
     * 磅转千克
     *
     * @param apounds
     * @return
     * @note
     */
    public static double pound2KG(double apounds) {
        // Non-positive weights give 0; 100 pounds gives about 45.36 kg.
        if (apounds <= 0) {
            return 0;
        } else {
            return apounds * 0.45359237;
        }
    }

    public static String formatDate1(Date date) {
        // "HH" is the 24-hour clock, so 13:05 prints as 13:05.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    public static String formatDate2(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    /**
     * Positions follow formatDate2's yyyy-MM-dd text for a fresh new Date(): the year is
     * characters 0..4.
     */
    public static String getCurYear(Date date) {
        return formatDate2(new Date()).substring(0, 4);
    }

    /**
     * Characters 5..7 of yyyy-MM-dd, a zero-padded month such as "03".
     */
    public static String getCurMonthOfYear(Date date) {
        return formatDate2(new Date()).substring(5, 7);
    }

    /**
     * Characters 8..10 of yyyy-MM-dd, a zero-padded day of month.
     */
    public static String getCurDayOfMonth(Date date) {
        return formatDate2(new Date()).substring(8, 10);
    }

    /**
     * formatDate1's yyyy-MM-dd HH:mm:ss text puts the 24-hour hour at characters 11..13, taken
     * here from a fresh new Date().
     */
    public static String getCurHourOfDay(Date date) {
        return formatDate1(new Date()).substring(11, 13);
    }

    /**
     * The minute sits at characters 14..16 of the same yyyy-MM-dd HH:mm:ss layout.
     */
    public static String getCurMinute(Date date) {
        return formatDate1(new Date()).substring(14, 16);
    }

    /**
     * mkdirs also creates missing parent folders; an existing path, file or folder, is left as it
     * is.
     */
    public static void checkExist(String path) {
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    /**
     * Counts a URL as available when a connection opens and hands back an input stream; a
     * malformed URL or any I/O error, both IOExceptions, yields false.
     */
    public static boolean isNetFileAvailable(String strUrl) {
        boolean isNetAvailable = false;
        InputStream netFileInputStream = null;
        Logger.d(TAG, "NetFile address is " + strUrl);
        try {
            URL url = null;
            URLConnection urlConn = null;
            url = new URL(strUrl);
            urlConn = url.openConnection();
            netFileInputStream = urlConn.getInputStream();
            if (netFileInputStream != null) {
                isNetAvailable = true;
            } else {
                Logger.d(TAG, "Inputstream is null!");
            }
        } catch (IOException e) {
            Logger.d(TAG, "IOException!");
        } finally {
            // The stream is closed in finally whether or not the check succeeded, and an error
            // while closing is ignored so it cannot change the result.
            try {
                if (netFileInputStream != null) {
                    netFileInputStream.close();
                }
            } catch (IOException e) {
            }
        }
        return isNetAvailable;
    }

    /** "major.minor" (minor may be missing) against major and minor, each as a whole number: 2.10 is newer than 2.9. */
    public static boolean isNewerVersion(String version, int major, int minor) {
        // split takes a regex, hence the escaped dot; parts after the second are ignored, and a
        // non-numeric part such as a letter suffix throws NumberFormatException. "3" against (2,
        // 9) is newer through the major; "2.9" against (2, 9) is not, since equal versions do not
        // count as newer.
        String[] parts = version.split("\\.");
        int newMajor = Integer.parseInt(parts[0].trim());
        int newMinor = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
        return newMajor > major || (newMajor == major && newMinor > minor);
    }

    public static boolean isNumeric(String str) {
        boolean res = false;
        // Null and the empty string both return false.
        if (!"".equals(str) && str != null) {
            // Scans from the last character and stops at the first one outside ASCII '0'..'9'
            // (48..57), so signs, decimal points and spaces all give false: "123" is true, "-5"
            // and "1.5" are false.
            for (int i = str.length(); --i >= 0; ) {
                int chr = str.charAt(i);
                if (chr < 48 || chr > 57) {
                    return res;
                }
            }//endfor
            res = true;
        }//endif
        return res;
    }

    public static boolean emailFormat(String email) {
        final String pattern1 = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        final Pattern pattern = Pattern.compile(pattern1);
        final Matcher mat = pattern.matcher(email);
        // A match also needs one of four endings, .com, .cn, .fr or .net; any other ending returns
        // false without consulting the matcher, and a null email throws at the matcher call above.
        if (email.endsWith(".com") || email.endsWith(".cn") || email.endsWith(".fr") || email.endsWith(".net"))
            return mat.matches();
        else
            return false;

    }

    /**
     * Reads a yyyy-MM-dd style string by position: characters 0..4 become the year, falling back
     * to 1900 when the string is shorter or those characters are not all digits.
     */
    public static int getIntYear(String date) {
        int i = 1900;
        if (date.length() >= 4) {
            String tmp = date.substring(0, 4);
            if (CommonUtil.isNumeric(tmp)) {
                i = Integer.parseInt(tmp);
            }
        }

        return i;
    }

    /**
     * Month from characters 5..7, default 1; an unpadded single-digit month puts a separator into
     * that slice, which fails isNumeric and also gives 1.
     */
    public static int getIntMonth(String date) {
        int i = 1;
        if (date.length() >= 7) {
            String tmp = date.substring(5, 7);
            if (CommonUtil.isNumeric(tmp)) {
                i = Integer.parseInt(tmp);
            }
        }

        return i;
    }

    /**
     * Day from characters 8..10, default 1 when the string is shorter than 10 characters or the
     * slice is not all digits.
     */
    public static int getIntDay(String date) {
        int i = 1;
        if (date.length() >= 10) {
            String tmp = date.substring(8, 10);
            if (CommonUtil.isNumeric(tmp)) {
                i = Integer.parseInt(tmp);
            }
        }

        return i;
    }

    /**
     * 获取某周的第一天
     *
     * @param date 日期
     * @return 日期对象Date
     */
    public static Date getFirstDayOfWeek(Date date) {
        Calendar c = new GregorianCalendar();
        // Monday is made the first day before the fields are resolved, so DAY_OF_WEEK refers to
        // the Monday-based week: a Sunday moves back six days to its Monday rather than forward
        // one. Hours, minutes and seconds of the input are kept.
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(date);
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek()); // Monday
        return c.getTime();
    }

    /**
     * 获取周某天
     *
     * @param date 日期
     * @return 日期对象Date
     */
    public static Date getDayOfWeek(Date date, int i) {
        Calendar c = new GregorianCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(date);
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek()); // Monday
        // After moving to Monday, i whole days are added: 0 is Monday, 6 Sunday, 7 the next
        // Monday, and negative values reach into earlier weeks.
        c.add(Calendar.DAY_OF_MONTH, i);
        return c.getTime();
    }

    /**
     * 获取某周的最后一天
     *
     * @param date 日期
     * @return 日期对象Date
     */
    public static Date getLastDayOfWeek(Date date) {
        Calendar c = new GregorianCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(date);
        // MONDAY + 6 is 8, past SATURDAY (7); the lenient calendar resolves it as the Sunday
        // closing the Monday-based week, six days after getFirstDayOfWeek for the same date.
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek() + 6); // Sunday
        return c.getTime();
    }

    public static Date getFirstDayOfWeek() {
        Calendar c = new GregorianCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(new Date());
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek()); // Monday
        return c.getTime();
    }

    public static Date getLastDayOfWeek() {
        Calendar c = new GregorianCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(new Date());
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek() + 6); // Sunday
        return c.getTime();
    }

    public static Date getDayOfWeek(int i) {
        Calendar c = new GregorianCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(new Date());
        // i goes straight into DAY_OF_WEEK instead of being added as days, so 0..6 give Monday
        // through Sunday of the current week, at the current time of day.
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek() + i);
        return c.getTime();
    }

    public static Date getDayOfWeek(Calendar cal, int i) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
        Logger.e("", "==>>d  " + i);
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        c.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        c.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
        // setTimeInMillis copies the whole instant of cal, so c ends at the same moment as cal, in
        // the default time zone, while cal itself is not modified.
        c.setTimeInMillis(cal.getTimeInMillis());
        Logger.e("", "==>>d  " + sdf.format(new Date(c.getTimeInMillis())));
        c.setFirstDayOfWeek(Calendar.MONDAY);
        Logger.e("", "==>>d  " + sdf.format(new Date(c.getTimeInMillis())));
        // (MONDAY + i) % 7 maps i = 0..4 to Monday..Friday (2..6), i = 5 to 0, which the lenient
        // calendar resolves as Saturday, and i = 6 to 1, Sunday; i = 7 wraps to Monday of the same
        // week rather than the next.
        c.set(Calendar.DAY_OF_WEEK, (c.getFirstDayOfWeek() + i) % 7);
        Logger.e("", "==>>d  " + c.getFirstDayOfWeek());
        Logger.e("", "==>>d  " + sdf.format(new Date(c.getTimeInMillis())));
        return c.getTime();
    }

    public static Calendar getFirstDayOfMonth(Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        c.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        c.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        c.setTimeInMillis(calendar.getTimeInMillis());
        Logger.e("", "==>>d  " + sdf.format(new Date(c.getTimeInMillis())));
        // The full instant was copied first, so the returned calendar keeps the input's time of
        // day while the passed calendar stays unchanged.
        c.set(Calendar.DAY_OF_MONTH, 1);
        Logger.e("", "==>>d  " + sdf.format(new Date(c.getTimeInMillis())));
        return c;
    }

    public static Calendar getDayOfMonth(Calendar cal, int i) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        c.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        Logger.e("", "==>>d   " + sdf.format(new Date(c.getTimeInMillis())));
        // c starts as now and takes cal's year and month before day i, so its time of day is the
        // current clock, not cal's. The calendar is lenient: i = 0 gives the last day of the
        // previous month, and a day past the month's end rolls into the next month.
        c.set(Calendar.DAY_OF_MONTH, i);
        Logger.e("", "==>>d   " + sdf.format(new Date(c.getTimeInMillis())));
        return c;
    }

    public static String getWeekDayString(Calendar calendar) {
        String dayOfWeek = null;
        // Maps DAY_OF_WEEK to Chinese weekday labels; the default branch leaves the result null.
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                dayOfWeek = "周一";
                break;
            case Calendar.TUESDAY:
                dayOfWeek = "周二";
                break;
            case Calendar.WEDNESDAY:
                dayOfWeek = "周三";
                break;
            case Calendar.THURSDAY:
                dayOfWeek = "周四";
                break;
            case Calendar.FRIDAY:
                dayOfWeek = "周五";
                break;
            case Calendar.SATURDAY:
                dayOfWeek = "周六";
                break;
            case Calendar.SUNDAY:
                dayOfWeek = "周日";
                break;
            default:
                break;
        }
        ;
        return dayOfWeek;
    }

    public static Double roundDouble(double val, int precision) {
        Double ret = 0d;
        try {

            // Rounds half up by flooring val*10^precision + 0.5: 1.236 at precision 2 becomes
            // floor(124.1) = 124, then 1.24. -1.25 at precision 1 gives floor(-12.0) = -12, so
            // -1.2: negative halves move up toward zero. Precision 0 rounds to a whole number.
            double factor = Math.pow(10, precision);
            ret = Math.floor(val * factor + 0.5) / factor;

        } catch (Exception e) {
            Logger.e(e);
        }
        return ret;
    }

    //--增加判断是否已本地已经存入了数据
    public static boolean isDataInLocal(int startDate) {
        // startDate is widened to long and compared with the sport range start cached by
        // refreshCacheRegion or setSynSportDateToLocal; while that cache is 0, any non-negative
        // date counts as stored.
        if (startDate >= PublicData.synSport_date_begin) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 更新系统的全局context
     *
     * @param context
     */
    public static void updateGobalcontext(Context context) {
        // Only the application context is stored, so the static field never holds on to a passed
        // Activity; it is replaced only when unset or different.
        if ((PublicData.appContext == null) || (PublicData.appContext != context.getApplicationContext())) {
            PublicData.appContext = context.getApplicationContext();
        }
        Logger.d(TAG, "Update appContext :  appcontext" + PublicData.appContext);
    }

    /**
     * 刷新同步最新的天数记录到本地系统配置文档中
     *
     * @param startDate  同步区间段的起始时间
     * @param endDate    结束日期,为手环当前的日期
     * @param serverDate 未使用，结束日期以endDate为准
     * @return
     */
    public static boolean setSynSportDateToLocal(Context contex, long startDate, long endDate, long serverDate) {
        // 传入的serverDate不参与计算
        serverDate = 0;

        //重定交结束的日期
        if (serverDate <= 0) {
            // serverDate is zeroed just above, so this copies endDate into it and the clamp below
            // never changes endDate; the checks then reject any range whose start is not strictly
            // before its end.
            serverDate = endDate;
        }
        if (endDate > serverDate) {
            endDate = serverDate;
        }

        //step 1: 过虑日期非法的情况
        if ((startDate <= 0) || (endDate <= 0) || (serverDate <= 0)) {
            Logger.d(TAG, "step 1 check fail!");
            return false;
        }

        //step 2: 过虑服务器日期小于或等于开始日期的情况
        if (serverDate <= startDate || startDate > endDate) {
            Logger.d(TAG, "起始日期超出服务器的目前时间，可能是用户手动向前改变了时间");
            return false;
        }


        long endDate_old = 0;
        long startDate_old = 0;
        long realEndDate;  // 用来存储最新的结束日期
        long realStartDate;//用来指示最新的起始日期

        //--step 3: 读取本地已保存的同步区间
        try {
            startDate_old = (Long) ConfigHelper.getSharePref(contex, "setting", "BEGIN_SYNSPORTDATE", ConfigHelper.DATA_LONG);
            endDate_old = (Long) ConfigHelper.getSharePref(contex, "setting", "END_SYNSPORTDATE", ConfigHelper.DATA_LONG);
        } catch (Exception e) {
            startDate_old = 0;
        }

        // A stored range counts only when its start is positive and its end is later; if either
        // read throws, startDate_old is 0 and the stored range is ignored.
        if ((endDate_old > startDate_old) && (startDate_old > 0)) {
            // Merging keeps the smaller start and the larger end, so stored 100..200 and new
            // 150..250 become 100..250, and new 300..400 becomes 100..400, spanning the gap
            // between them.
            realEndDate = (endDate > endDate_old) ? endDate : endDate_old;//确保本地的endDate是整个区间里的最大值
            realStartDate = (startDate < startDate_old) ? startDate : startDate_old;
            Logger.d(TAG, "old date is valid Begin:" + startDate_old + "end : " + endDate_old + " now write new value " + realStartDate + " ," + realEndDate);
        } else {
            realEndDate = endDate;
            realStartDate = startDate;
            Logger.d(TAG, "old date is Not valid Begin:" + startDate_old + "end : " + endDate_old + " now write new value " + realStartDate + " ," + realEndDate);
        }
        // Preferences are written before the PublicData globals, and both hold the same merged
        // range once the method returns true.
        ConfigHelper.setSharePref(contex, "setting", "BEGIN_SYNSPORTDATE", realStartDate);
        ConfigHelper.setSharePref(contex, "setting", "END_SYNSPORTDATE", realEndDate);

        //--更新系统全局变量
        PublicData.synSport_date_begin = realStartDate;
        PublicData.synSport_date_end = realEndDate;

        return true;
    }


    /**
     * 刷新同步最新的天数记录到本地系统配置文档中
     *
     * @param startDate  同步区间段的起始时间
     * @param endDate    结束日期,为手环当前的日期
     * @param serverDate 已经存入服务端的最新日期
     * @return
     */
    public static boolean setSynSleepDateToLocal(Context context, long startDate, long endDate, long serverDate) {
        //重定交结束的日期
        if (serverDate <= 0) {
            // A server date of 0 or less lets endDate stand; a positive one caps endDate. With
            // start 100 and end 300, server 250 keeps 100..250, while server 100 is rejected below
            // because it is not after the start.
            serverDate = endDate;
        }
        if (endDate > serverDate) {
            endDate = serverDate;
        }

        //step 1: 过虑日期非法的情况
        if ((startDate <= 0) || (endDate <= 0) || (serverDate <= 0)) {
            Logger.d(TAG, "step 1 check fail!");
            return false;
        }

        //step 2: 过虑服务器日期小于或等于开始日期的情况
        if (serverDate <= startDate || startDate > endDate) {
            Logger.d(TAG, "起始日期超出服务器的目前时间，可能是用户手动向前改变了时间");
            return false;
        }


        long endDate_old = 0;
        long startDate_old = 0;
        long realEndDate;  // 用来存储最新的结束日期
        long realStartDate;//用来指示最新的起始日期

        //--step 3: 读取本地已保存的同步区间
        try {
            startDate_old = (Long) ConfigHelper.getSharePref(context, "setting", "BEGIN_SYNSLEEPDATE", ConfigHelper.DATA_LONG);
            endDate_old = (Long) ConfigHelper.getSharePref(context, "setting", "END_SYNSLEEPDATE", ConfigHelper.DATA_LONG);
        } catch (Exception e) {
            startDate_old = 0;
        }

        // Same validity test and merge as for the sport range, applied to the sleep keys and sleep
        // globals.
        if ((endDate_old > startDate_old) && (startDate_old > 0)) {
            realEndDate = (endDate > endDate_old) ? endDate : endDate_old;//确保本地的endDate是整个区间里的最大值
            realStartDate = (startDate < startDate_old) ? startDate : startDate_old;
            Logger.d(TAG, "old date is valid Begin:" + startDate_old + "end : " + endDate_old + " now write new value " + realStartDate + " ," + realEndDate);
        } else {
            realEndDate = endDate;
            realStartDate = startDate;
            Logger.d(TAG, "old date is Not valid Begin:" + startDate_old + "end : " + endDate_old + " now write new value " + realStartDate + " ," + realEndDate);
        }
        ConfigHelper.setSharePref(context, "setting", "BEGIN_SYNSLEEPDATE", realStartDate);
        ConfigHelper.setSharePref(context, "setting", "END_SYNSLEEPDATE", realEndDate);

        //--更新系统全局变量
        PublicData.synSleep_date_begin = realStartDate;
        PublicData.synSleep_date_end = realEndDate;

        return true;
    }


    /**
     * 判定存入本地的时间misc(单位天)，与GMT的时间的metamisc(单位天)是不是同一天
     *
     * @param localMisc
     * @param UTCMisc
     * @return
     */
    public static boolean isSameDay(long localMisc, long UTCMisc) {
        boolean res = false;
        //获取本地时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getDefault());
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        //硬件时间是以GMT来同步
        sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar cal = Calendar.getInstance();
        // localMisc is in seconds, hence the *1000. Its local calendar day is formatted as text
        // and parsed back as midnight GMT, then both values pass through TimesrUtils.getUnixDate
        // before comparison; a parse failure leaves the result false.
        cal.setTimeInMillis(localMisc * 1000);
        String tmpDate = sdf.format(cal.getTime());
        try {
            localMisc = sdf1.parse(tmpDate).getTime();
            localMisc = TimesrUtils.getUnixDate(localMisc / 1000);
            UTCMisc = TimesrUtils.getUnixDate(UTCMisc);
            if (localMisc == UTCMisc) {
                res = true;
            }
        } catch (ParseException e) {
            Logger.d(TAG, "ISSameDay  Parse Error");
        }
        return res;
    }

    /**
     * 将addData中各类睡眠数据合并到originalData中
     *
     * @param originalData
     * @param addData
     */
    public static void myAddPieceSleepData(Map<String, List<SleepTime>> originalData, Map<String, List<SleepTime>> addData) {
        // An empty addData returns at once; otherwise each of the five keys AWAKE, LIGHT, DEEP,
        // SLEEP and AWAKE2 is handled alike, and any other key in addData is ignored.
        if (addData.size() < 1) {
            return;
        }
        // An existing list in originalData is extended in place; when the key is absent, addData's
        // list object itself is stored, so both maps then share that list and later additions
        // through originalData also show up in addData. A key missing from addData leaves
        // originalData's entry untouched.
        if (originalData.containsKey("AWAKE")) {
            List<SleepTime> tmpls = addData.get("AWAKE");

            if (tmpls != null) {
                originalData.get("AWAKE").addAll(tmpls);
            }
        } else {
            List<SleepTime> tmpls = addData.get("AWAKE");

            if (tmpls != null) {
                originalData.put("AWAKE", tmpls);
            }
        }
        if (originalData.containsKey("LIGHT")) {
            List<SleepTime> tmpls = addData.get("LIGHT");
            if (tmpls != null) {
                originalData.get("LIGHT").addAll(tmpls);
            }
        } else {
            List<SleepTime> tmpls = addData.get("LIGHT");

            if (tmpls != null) {
                originalData.put("LIGHT", tmpls);
            }
        }
        if (originalData.containsKey("DEEP")) {
            List<SleepTime> tmpls = addData.get("DEEP");

            if (tmpls != null) {
                originalData.get("DEEP").addAll(tmpls);
            }
        } else {
            List<SleepTime> tmpls = addData.get("DEEP");

            if (tmpls != null) {
                originalData.put("DEEP", tmpls);
            }
        }
        if (originalData.containsKey("SLEEP")) {
            List<SleepTime> tmpls = addData.get("SLEEP");

            if (tmpls != null) {
                originalData.get("SLEEP").addAll(tmpls);
            }
        } else {
            List<SleepTime> tmpls = addData.get("SLEEP");

            if (tmpls != null) {
                originalData.put("SLEEP", tmpls);
            }
        }
        if (originalData.containsKey("AWAKE2")) {
            List<SleepTime> tmpls = addData.get("AWAKE2");

            if (tmpls != null) {
                originalData.get("AWAKE2").addAll(tmpls);
            }
        } else {
            List<SleepTime> tmpls = addData.get("AWAKE2");

            if (tmpls != null) {
                originalData.put("AWAKE2", tmpls);
            }
        }

    }

    public static String MD5(String inStr) {
        MessageDigest md5 = null;
        try {
            // If the MD5 algorithm cannot be obtained, the error is printed and logged and the
            // empty string is returned.
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            System.out.println(e.toString());
            Logger.e(e);
            return "";
        }
        char[] charArray = inStr.toCharArray();
        byte[] byteArray = new byte[charArray.length];

        for (int i = 0; i < charArray.length; i++) {
            // Each char is cast to a single byte, keeping only its low 8 bits, so characters above
            // U+00FF contribute just their low byte to the digest.
            byteArray[i] = (byte) charArray[i];
        }
        byte[] md5Bytes = md5.digest(byteArray);

        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++) {
            // & 0xff turns the signed byte into 0..255 and values under 16 get a leading zero, so
            // the result is always 32 lowercase hex digits.
            int val = md5Bytes[i] & 0xff;
            if (val < 16)
                hexValue.append("0");
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();

    }

    public static String longToDate(long time) {
        // time is in milliseconds; "HH" is the 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(time));
    }

    /**
     * 规定格式是浮点数，输出只有两位小数
     *
     * @param ori
     * @return
     */
    public static String parseDecimal(String ori) {
        int index = ori.indexOf(".");
        String s;
        // With a dot followed by more than two characters, the text is cut, not rounded, to two
        // decimals: "3.14159" becomes "3.14" and "2.349" becomes "2.34". Otherwise, as with
        // "1.25", "3.1" or "5", the value is reformatted to two to four decimals, giving "1.25",
        // "3.10" and "5.00".
        if (index != -1 && index + 3 < ori.length()) {
            s = ori.substring(0, index + 3);
        } else {
            // A DecimalFormat built from a pattern alone uses the default locale's symbols, so the
            // decimal separator may be a comma; text that is not a number throws
            // NumberFormatException from parseFloat.
            DecimalFormat format = new DecimalFormat("#0.00##");
            s = format.format(Float.parseFloat(ori));
        }
        return s;
    }
}
