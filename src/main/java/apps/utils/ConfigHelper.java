/*
 * Stores and reads typed values in named SharedPreferences files through static helpers. Each
 * write picks its put call by the value's exact boxed class, and each read picks its getter by a
 * DATA_ constant. For the "setting" file, writes and reads also keep a second height,
 * TMP_INFO_HEIGHT, in the other unit beside info_height. setSharePref fills or swaps it when
 * info_height is written, and getSharePref derives it from info_height on first read. setHeight
 * does the conversion and reads "heightunit", so the unit must be stored before the height. The
 * Common variants do the same typed reads and writes with no height handling.
 */
package apps.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * SharePerference管理类
 * 用于数据的持久化存储
 */

public class ConfigHelper {
    /**
     * Type selectors for getSharePref and getCommonSharePref; each picks the matching
     * SharedPreferences getter and its default: empty string, -1, 0L, false or 0.0f.
     */
    public static final int DATA_STRING = 1;
    public static final int DATA_INT = 2;
    public static final int DATA_LONG = 3;
    public static final int DATA_BOOLEAN = 4;
    public static final int DATA_FLOAT = 5;

    private static final String TAG = "NMGConfigHelper";

	public static String GetBind_DN(Context context) {
		// Reads the string under PublicData.CURRENT_BIND_ID_ITEM in the "setting" file; an absent
		// key gives an empty string.
		return (String) getSharePref(context,
				"setting", PublicData.CURRENT_BIND_ID_ITEM,
				DATA_STRING);
	}

	public static boolean setHeightPref(Context context, Object configValue,String unitHeight) {
		// The unit is saved first because writing info_height calls setHeight, which reads
		// heightunit to choose the conversion direction. Only the height write's result is
		// returned.
		setSharePref(context, "setting", "heightunit",unitHeight);
		return setSharePref(context,  "setting", "info_height",configValue);
	}

    /**
     *
     * @param sharePreferenceFilename 标志名字
     * @param configKey 数据的key
     * @param configValue 需要存储的数据值
     */
    public static boolean setSharePref(Context context, String sharePreferenceFilename, String configKey, Object configValue) {
        SharedPreferences preferences = context.getSharedPreferences(sharePreferenceFilename,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // configValue must be non-null, since getClass is called on it. Classes are compared
        // exactly, so only the five boxed types below are stored; any other, such as Double,
        // returns false with nothing written.
        Logger.i(TAG, "configValue.getClass() = " + configValue.getClass());
        if (configValue.getClass() == String.class) {
            Logger.i(TAG, "String.class");
            String str = (String) configValue;
        	if("info_height".equals(configKey)){
        		String sheight = (String) configValue;
        		// An empty height returns false before anything is committed.
        		if(sheight.equals("")) return false;
        		// tmp is the height in the other unit and tmp2 the current one. Reading
        		// TMP_INFO_HEIGHT may itself derive and commit it from info_height through
        		// getSharePref.
        		String tmp = (String) ConfigHelper.getSharePref(context,  "setting", "TMP_INFO_HEIGHT",DATA_STRING);
        		String tmp2 = (String) ConfigHelper.getSharePref(
						context,  "setting", "info_height",
						DATA_STRING);
        		// When the new value numerically equals the stored other-unit height, the two
        		// strings are swapped rather than recomputed. For example, with info_height "70"
        		// and TMP_INFO_HEIGHT "177", writing "177" leaves info_height "177" and
        		// TMP_INFO_HEIGHT "70".
        		if(tmp!=null&&tmp2!=null&&!tmp.equals("")&&
						!tmp2.equals("")&&Float.parseFloat(str)==Float.parseFloat(tmp)){
        			editor.putString(configKey, tmp);
        			editor.putString("TMP_INFO_HEIGHT", tmp2);
        		}else if(tmp==null||tmp2==null||tmp.equals("")||
        				tmp2.equals("")||Float.parseFloat(str)!=Float.parseFloat(tmp2)){
        			// Otherwise, if either stored value is empty or the new value differs from
        			// info_height, the other-unit height is recomputed from the new string. A
        			// value equal to the current info_height matches neither branch, so nothing is
        			// put, yet true is still returned.
        			sheight = setHeight(context, sheight);
        			editor.putString(configKey, str);
            		editor.putString("TMP_INFO_HEIGHT", sheight);
        		}
        	}else{
        		editor.putString(configKey, str);
        	}
        } else if (configValue.getClass() == Integer.class) {
            Integer i = (Integer) configValue;
            editor.putInt(configKey, i);
        } else if (configValue.getClass() == Boolean.class) {
            Boolean b = (Boolean) configValue;
            editor.putBoolean(configKey, b);
        } else if (configValue.getClass() == Long.class) {
            Logger.i(TAG, "Long.class");
            Long l = (Long) configValue;
            editor.putLong(configKey, l);
        } else if (configValue.getClass() == Float.class) {
            Float f = (Float) configValue;
            editor.putFloat(configKey, f);
        } else {
            return false;
        }

        // commit writes synchronously; its result is ignored, and true is returned.
        editor.commit();
        return true;
    }

	@NonNull
	private static String setHeight(Context context, String sheight) {
		String otherValue;
		int tmp;
		String  dat = (String) getSharePref(
				context, "setting",
				"heightunit", DATA_STRING);
		// heightunit "1" means the input is in inches and the result in centimetres; any other
		// value converts centimetres to inches.
		if (dat.equals("1")) { // ---->feet and inch
			//英寸转厘米
			if("36".equals(sheight)){
				otherValue = "90"; //36英寸转90厘米
			}else{
				// The input is truncated to an int before and after scaling, e.g. "70.9" gives 70,
				// then 177.8, stored as "177"; 36 maps to 90 directly.
				tmp = (int) Float.parseFloat(sheight);
				tmp = (int) (tmp * 2.54);
				otherValue = "" + tmp;
			}
		} else { // 厘米转英寸
			// 90 cm maps straight to 36, the inverse of the 36-to-90 case above.
			if("90.0".equals(sheight)||"90".equals(sheight)){
				otherValue = "36";
			}else{
				tmp = (int) Float.parseFloat(sheight);
				if ("90.0".equals(sheight)||"90".equals(sheight)) {
					otherValue = "36";
				} else {
					// Centimetres become whole inches, then feet are clamped to 3..7 while the
					// leftover inches are kept. "180" gives 70 (5 ft 10). "250" gives 98, clamped
					// to 7 ft 2 = 86. "50" gives 19, raised to 3 ft 7 = 43.
					tmp = (int) (tmp * 0.3937008);
					int a1 = tmp / 12;
					int a2 = tmp % 12;
					if (a1 > 7) {
						a1 = 7;
					} else if (a1 < 3) {
						a1 = 3;
					}
					tmp = a1 * 12 + a2;
					otherValue = "" + tmp;
				}
			}
		}
		return otherValue;
	}

	/**
	 * Same typed write as setSharePref but without the info_height pairing, so every key,
	 * info_height included, is stored as given.
	 */
	public static boolean setCommonSharePref(Context context, String sharePreferenceFilename, String configKey, Object configValue) {
		SharedPreferences preferences = context.getSharedPreferences(sharePreferenceFilename,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		Logger.i(TAG, "configValue.getClass() = " + configValue.getClass());
		if (configValue.getClass() == String.class) {
			Logger.i(TAG, "String.class");
			String str = (String) configValue;
			editor.putString(configKey, str);
		} else if (configValue.getClass() == Integer.class) {
			Integer i = (Integer) configValue;
			editor.putInt(configKey, i);
		} else if (configValue.getClass() == Boolean.class) {
			Boolean b = (Boolean) configValue;
			editor.putBoolean(configKey, b);
		} else if (configValue.getClass() == Long.class) {
			Logger.i(TAG, "Long.class");
			Long l = (Long) configValue;
			editor.putLong(configKey, l);
		} else if (configValue.getClass() == Float.class) {
			Float f = (Float) configValue;
			editor.putFloat(configKey, f);
		} else {
			return false;
		}

		editor.commit();
		return true;
	}

    /**
     * Removes one key and, unlike the setters, returns commit's own success.
     */
    public static boolean delSharePref(Context context, String sharePreferenceFilename, String configKey) {
        SharedPreferences preferences = context.getSharedPreferences(sharePreferenceFilename,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(configKey);
        return editor.commit();
    }

    /**
     * Clears every key in the named file and returns commit's result.
     */
    public static boolean delSharePref(Context context, String sharePreferenceFilename) {
        SharedPreferences preferences = context.getSharedPreferences(sharePreferenceFilename,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        return editor.commit();
    }

    public static Object getSharePref(Context context, String sharePreferenceFilename, String configKey,
                                int dataType) {
        Object o = null;
		// With no context, the type's default is returned without touching storage; an unknown
		// dataType returns null.
		if(context == null){
			switch (dataType) {
			case DATA_STRING:
				o = "";
				break;

			case DATA_INT:
				o = -1;
				break;
				
			case DATA_LONG:
				o = 0L;
				break;

			case DATA_BOOLEAN:
				o = false;
				break;
				
			case DATA_FLOAT:
				o = 0.0f;
				break;
			}
		}else{
			// Any exception while reading, such as a stored value of another type, is caught and
			// ignored, leaving o null.
			try {		
	            SharedPreferences preferences = context.getSharedPreferences(sharePreferenceFilename,
	                    Context.MODE_PRIVATE);
	            switch (dataType) {
	            case DATA_STRING:
	            	// An empty or missing TMP_INFO_HEIGHT is derived from info_height via
	            	// setHeight and saved, so later reads find it stored; with no info_height it
	            	// stays empty.
	            	if("TMP_INFO_HEIGHT".equals(configKey)&&preferences.getString(
							configKey, "").equals("")){
	            		String height = (String) getSharePref(context,  "setting", "info_height",DATA_STRING);
	            		if(height.equals("")){
							o = "";
						}else{
							String value = setHeight(context, height);
							setSharePref(context,  "setting", "TMP_INFO_HEIGHT",value);
							// 返回换算后的值，调用方按字符串读取
							o = value;
						}
	            	}else{
	            		
					o = preferences.getString(configKey,"");
	            	}
	                break;
	    
	            case DATA_INT:
					o = preferences.getInt(configKey, -1);
	                break;
	                
	            case DATA_LONG:
					o = preferences.getLong(configKey, 0L);
	                break;

	            case DATA_BOOLEAN:
					o = preferences.getBoolean(configKey, false);
	                break;
	                
	            case DATA_FLOAT:
					o = preferences.getFloat(configKey, 0.0f);
	                break;
	                
	            default:
	                break;
	            }		
			} catch (Exception e) {
			}
		}
        return o;
    }

    public static Object getCommonSharePref(Context context, String sharePreferenceFilename, String configKey,
                                      int dataType) {
        // Mirrors getSharePref with the same defaults and swallowed exceptions, but
        // TMP_INFO_HEIGHT gets no special derivation.
        Object o = null;
		if(context == null){
			switch (dataType) {
				case DATA_STRING:
					o = "";
					break;

				case DATA_INT:
					o = -1;
					break;

				case DATA_LONG:
					o = 0L;
					break;

				case DATA_BOOLEAN:
					o = false;
					break;

				case DATA_FLOAT:
					o = 0.0f;
					break;
			}
		}else{
			try {
				SharedPreferences preferences = context.getSharedPreferences(sharePreferenceFilename,
						Context.MODE_PRIVATE);
				switch (dataType) {
					case DATA_STRING:

							o = preferences.getString(configKey,"");
						break;

					case DATA_INT:
						o = preferences.getInt(configKey, -1);
						break;

					case DATA_LONG:
						o = preferences.getLong(configKey, 0L);
						break;

					case DATA_BOOLEAN:
						o = preferences.getBoolean(configKey, false);
						break;

					case DATA_FLOAT:
						o = preferences.getFloat(configKey, 0.0f);
						break;

					default:
						break;
				}
			} catch (Exception e) {
			}
		}
        return o;
    }
}
