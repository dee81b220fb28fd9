/*
 * Turns server HTTP responses into a numeric status and copies their payloads into the "setting"
 * preferences, the reminder table and the shared PublicData goal fields. commonParse is the single
 * entry point: the caller passes the transport status, the raw JSON body and a busi code that
 * picks which payload handler runs. A body is parsed only when it contains quoted result, message
 * and data keys. Result "0" dispatches on busi, and any other result yields 1 or one of a few
 * code-specific states. The last resultCode and message stay in public fields for the caller, and
 * the construction-time Context is handed to every preference and database write.
 */
package cn.selnorex.pedometer.service;

import android.content.Context;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.PublicData;

import cn.selnorex.pedometer.model.RemindNotesData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpResDataService {

    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    public final String TAG = getClass().getName();

    /**
     * Overwritten only when commonParse reaches the result and message reads; a rejected or
     * unparsable body leaves the values from an earlier call in place.
     */
    public String resultCode="";
    public String message="";
    /**
     * Passed to every ConfigHelper and DBService call in commonParse; the no-argument constructor
     * leaves it null.
     */
    private Context context;

    public HttpResDataService(){

    }

    public HttpResDataService(Context context){
        this.context = context;
    }

    /**
     * Returns the caller's respondStatus unchanged when it is nonzero; otherwise returns 0 on
     * success, 1 for a server error, 2 when the key check fails, 3 on a JSONException, 90000 plus
     * the new id for busi 9, or 7782, 7795, 7784 or 7789 for the listed result and busi pairs. A
     * null body with status 0 throws a NullPointerException from indexOf, which the JSONException
     * handler does not catch.
     */
    public  int commonParse(int respondStatus,String respondBody,String busi){
        // -1 is only a starting value: every path inside the status-0 branch overwrites it before
        // it is copied into respondStatus.
        int state = -1;

        try {
            Logger.d(TAG,">>>>>respondStatus:"+respondStatus);
            Logger.d(TAG,">>>>>respondBody:"+respondBody);
            if (respondStatus == 0){
                // This is a plain substring test, so {"result":"0","message":"ok"} without data
                // returns 2 without any JSON parsing. Those words appearing inside string values
                // also pass it; a key that is then really missing makes getString throw, giving 3.
                if(respondBody.indexOf("\"result\"")!=-1 && respondBody.indexOf("\"message\"")!=-1 && respondBody.indexOf("\"data\"")!=-1){
                    JSONObject jsonObj = new JSONObject(respondBody);

                    resultCode = jsonObj.getString("result");
                    message = jsonObj.getString("message");
                    Logger.i(TAG,">>>>>resultCode:"+resultCode);
                    Logger.i(TAG,">>>>>message:"+message);
                    Logger.i(TAG,">>>>>busi:"+busi);
                    if("0".equals(resultCode)){
                        if("1".equals(busi)){
                            state = 0;
                            // Busi 1 stores only the two ids and resets the stored firmware major
                            // and minor to 0 until a busi 20 response writes them again.
                            String data = jsonObj.getString("data");
                            Logger.i(TAG,">>data:"+data);
                            JSONObject json = new JSONObject(data);
                            String id = json.getString("id");
                            String userId = json.getString("userId");

                            ConfigHelper.setCommonSharePref(context, "setting", "CURRENT_USERID_ITEM", userId);
                            ConfigHelper.setSharePref(context, "setting",
                                    "CURRENT_REGID_ITEM", id);
                            ConfigHelper.setSharePref(context, "setting", "CURRENT_VER_MAJOR_ITEM", 0);
                            ConfigHelper.setSharePref(context, "setting", "CURRENT_VER_MINOR_ITEM", 0);

                        }else if("2".equals(busi)){
                            state = 0;
                            // Every key read from here to countryId must exist, and all preference
                            // writes come after these reads, so a missing key throws JSONException
                            // and returns 3 with nothing stored.
                            String data = jsonObj.getString("data");
                            Logger.i(TAG,">>data:"+data);
                            JSONObject json = new JSONObject(data);
                            String id = json.getString("id");
                            String userId = json.getString("userId");
                            String password = json.getString("password");
                            String nickName = json.getString("nickName");
                            String mail = json.getString("mail");
                            String userName = json.getString("userName");
                            String birthDate = json.getString("birthDate");
                            String gender = json.getString("gender");
                            String isBind = json.getString("isBind");
                            String watchId = json.getString("watchId");
                            String height = json.getString("height");
                            String weight = json.getString("weight");
                            String imgUrl = json.getString("imgUrl");
                            int countryCode = json.getInt("countryId");                                         //countryCode
                            String heightUnit = "1";                                                              //height单位  0-ft.in,1-cm
                            String weightUnit = "1";                                                              //weight单位  0-lbs,1-kg

                            // A missing or JSON-null unit keeps "1", "0" stays "0", and any other
                            // value such as "2" becomes "1".
                            if (!json.isNull("heightUnit")){
                                heightUnit = json.getString("heightUnit").equals("0") ? "0" : "1";
                            }
                            if (!json.isNull("weightUnit")){
                                weightUnit = json.getString("weightUnit").equals("0") ? "0" : "1";
                            }
                            String unit = (String) ConfigHelper.getSharePref(context,"setting", "UNIT_KEY", ConfigHelper.DATA_STRING); //本地设置的显示单位（0 Imperial，其它为 Metric）
							Logger.i("test-unit", "---unit:" + unit);
							Logger.i("test-unit", "---h:" + heightUnit + "  height: " + height + "  w:" + weightUnit + "  weight" + weight);

                            // When no display unit is stored, it is seeded from the server's
                            // height unit and persisted before the comparisons below.
                            if (unit==""){
                                Logger.i(TAG,"unit 为空...");
                                unit = heightUnit;
                                ConfigHelper.setSharePref(context, "setting", "UNIT_KEY", unit);
                            }

                            //计算遗留的身高值 (HEIGHT_OLD_ITEM)
                            String oldHeight = height;
                            // With heightUnit "1", "36" becomes "90" and any other value is
                            // truncated, multiplied by 2.54 and truncated again, e.g. "170.6"
                            // gives 170, then 431. With "0" the raw height is kept. A non-numeric
                            // height throws NumberFormatException, which is not caught here.
                            if (heightUnit.equals("1")){
                                if ("36".equals(height)) {
                                    //如果height=36 直接取正常值 90
                                    oldHeight = "90";
                                }else{
                                    int intgerheight = (int)Float.parseFloat(oldHeight);
                                    intgerheight = (int)(intgerheight*2.54);
                                    oldHeight = ""+intgerheight;
                                }
                            }
                            // Only the stored UNIT_KEY is flipped to follow the server's height
                            // unit; the local unit variable keeps its old value, and nothing is
                            // written when the two already agree.
                            if ((unit.equals("0")) && (heightUnit.equals("1"))){
                                //如果本地是Imperial而服务器是metric
                                ConfigHelper.setSharePref(context,
                                        "setting", "UNIT_KEY", "1");
                            } else if ((unit.equals("1")) && (heightUnit.equals("0"))){
                                //如果本地是Metric而服务器是Imperial
                                ConfigHelper.setSharePref(context,
                                        "setting", "UNIT_KEY", "0");
                            }
                            //公制时体重最小为70
                            if (weightUnit.equals("1") && Float.parseFloat(weight)<70){
                                // For example "65.2" becomes "70.0", so WEIGHT_ITEM stores 70 and
                                // info_weight "70.0"; weights with weightUnit "0" are not clamped.
                                weight = "70.0";
                            }

							Logger.i("test-unit", "h:" + heightUnit + "  height: " + height + "  w:" + weightUnit + "  weight"+ weight);
                            
                            Logger.d(TAG,"id:"+id);
                            Logger.d(TAG,"userId:"+userId);
                            // The password itself is never logged, only a mask when it is
                            // non-empty.
                            Logger.d(TAG,"password:"+(password.length() > 0 ? "***" : ""));
                            Logger.d(TAG,"mail:"+mail);
                            Logger.d(TAG,"nickName:"+nickName);
                            Logger.d(TAG,"userName:"+userName);
                            Logger.d(TAG,"gender:"+gender);
                            Logger.d(TAG,"height:"+Math.round(Float.parseFloat(height)));
                            Logger.d(TAG,"weight:"+Math.round(Float.parseFloat(weight)));
                            Logger.d(TAG,"birthDate:"+birthDate);
                            Logger.d(TAG,"heightUnit[0-ft.in,1-cm]:"+heightUnit);
                            Logger.d(TAG,"weightUnit[0-lbs,1-kg]:"+weightUnit);
                            Logger.d(TAG,"countrycode:"+countryCode+"  imgURL :"+imgUrl);

                            boolean sex = false;
                            // Only the exact string "0" stores true; any other gender value stores
                            // false.
                            if("0".equals(gender)){            //0:男, 1:女
                                sex = true;
                            }
                            ConfigHelper.setCommonSharePref(context, "setting", "CURRENT_USERID_ITEM", userId);
                            ConfigHelper.setSharePref(context, "setting",
                                    "CURRENT_REGID_ITEM", id);
                            ConfigHelper.setSharePref(context, "setting", "CURRENT_EMAIL_ITEM", mail);
                            ConfigHelper.setSharePref(context, "setting", "CURRENT_EMAIL_ITEM1", mail);
                            ConfigHelper.setSharePref(context, "setting", "CURRENT_NAME_ITEM", userName);
                            ConfigHelper.setSharePref(context, "setting", "current_password_item_key", password);
                            ConfigHelper.setSharePref(context, "setting", "SEX_ITEM", sex);
                            ConfigHelper.setSharePref(context, "setting", "YEAR_ITEM", CommonUtil.getIntYear(birthDate));
                            ConfigHelper.setSharePref(context, "setting", "MONTH_ITEM", CommonUtil.getIntMonth(birthDate));
                            ConfigHelper.setSharePref(context, "setting", "DAY_ITEM", CommonUtil.getIntDay(birthDate));
                            // Both values are rounded to the nearest integer, e.g. "170.6" gives
                            // 171, while HEIGHT_OLD_ITEM below truncates instead.
                            ConfigHelper.setSharePref(context, "setting", "HEIGHT_ITEM", Math.round(Float.parseFloat(height)));
                            ConfigHelper.setSharePref(context, "setting", "WEIGHT_ITEM", Math.round(Float.parseFloat(weight)));

                            // The normalized "0"/"1" unit strings are stored next to the raw
                            // height string passed to setHeightPref.
                            ConfigHelper.setSharePref(context, "setting", "heightunit", heightUnit);
                            ConfigHelper.setSharePref(context, "setting", "weightunit", weightUnit);

                            ConfigHelper.setHeightPref(context, height, heightUnit);

                            ConfigHelper.setSharePref(context, "setting", "SEX_OLD_ITEM", sex);
                            //height遗留值
                            ConfigHelper.setSharePref(context, "setting", "HEIGHT_OLD_ITEM",(int) Float.parseFloat(oldHeight));

                            // Stores the weight string after the clamp, unrounded.
                            ConfigHelper.setSharePref(context, "setting", "info_weight", weight);
                            ConfigHelper.setSharePref(context, "setting", "country_code_key", countryCode);
                            // 头像
                            Logger.d(TAG, "Imgurl :" + imgUrl);
                            ConfigHelper.setSharePref(context, "setting", "img_face_key", imgUrl);
                            Logger.d(TAG, "Imgurl... :" + imgUrl);

                            ConfigHelper.setSharePref(context, "setting", "CURRENT_VER_MAJOR_ITEM", 0);
                            ConfigHelper.setSharePref(context, "setting", "CURRENT_VER_MINOR_ITEM", 0);

                            String Sn = "";
                            // The previous bind id is read before it is overwritten so the
                            // comparison below sees the old value. Any isBind other than "1"
                            // clears both the bind id and the MAC.
                            if("1".equals(isBind)){
                                Sn = (String) ConfigHelper.getSharePref(context,
                                        "setting",
                                        PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);
                                ConfigHelper.setSharePref(context,
                                        "setting",
                                        PublicData.CURRENT_BIND_ID_ITEM, watchId);
                                Logger.e(TAG, "==>>isBind: " + isBind
                                        + ", watchId: " + watchId + ", Sn: " + Sn);

                                // The same watchId as before keeps the stored MAC.
                                if (!Sn.equals(watchId)) {
                                    //服务器的和本地的绑定ID不一致，改变为最新的服务器ID，并清除本地MAC
                                    ConfigHelper.setSharePref(context,
                                            "setting",
                                            "MAC_KEY", "");
                                }
                            }else{
                                Logger.e(TAG, "==>>isBind: " + isBind + ", watchId: " + watchId);
                                ConfigHelper.setSharePref(context,
                                        "setting",
                                        PublicData.CURRENT_BIND_ID_ITEM, "");
                                ConfigHelper.setSharePref(context,
                                        "setting",
                                        "MAC_KEY", "");
                            }

                            Logger.d(TAG,">>>>>userName:"+userName);
                            Logger.d(TAG,">>>>>intyear:"+CommonUtil.getIntYear(birthDate));
                            Logger.d(TAG,">>>>>intmonty:"+CommonUtil.getIntMonth(birthDate));
                            Logger.d(TAG,">>>>>intday:"+CommonUtil.getIntDay(birthDate));
                            Logger.d(TAG,">>>>>intheight:"+Math.round(Float.parseFloat(height)));
                            Logger.d(TAG,">>>>>intweight:"+Math.round(Float.parseFloat(weight)));

                        }else if("3".equals(busi)){
                            state = 0;

                        }else if("4".equals(busi)){
                            state = 0;

                        }else if("5".equals(busi)){
                            state = 0;

                        }else if("6".equals(busi)){
                            state = 0;

                            // getJSONArray throws when data is not an array, giving 3. Only a list
                            // of exactly five entries is applied; any other length stores nothing
                            // but still returns 0.
                            JSONArray jarry = jsonObj.getJSONArray("data");
                            if(jarry != null && jarry.length() == 5) {
                                Logger.i(TAG,">>data:"+jarry.length());
                                for(int i=0;i<5;i++) {
                                    JSONObject json = jarry.getJSONObject(i);
                                    // An unlisted property leaves its PublicData field at whatever
                                    // an earlier response set. Because all five preferences are
                                    // rewritten on each pass, after the loop they hold the final
                                    // values of the static fields.
                                    if("sleep_target".equals(json.getString("property"))){
                                        PublicData.cloud_goal_sleep = json.getInt("value");
                                    }else if("steps_target".equals(json.getString("property"))){
                                        PublicData.cloud_goal_step = json.getInt("value");
                                    }else if("distance_target".equals(json.getString("property"))){
                                        PublicData.cloud_goal_dis = json.getInt("value");
                                    }else if("active_target".equals(json.getString("property"))){
                                        PublicData.cloud_goal_activity = json.getInt("value");
                                    }else if("calories_target".equals(json.getString("property"))){
                                        PublicData.cloud_goal_cal = json.getInt("value");
                                    }
                                    Logger.i("test-goal", "登录获取目标 : " + PublicData.cloud_goal_sleep);
                                    ConfigHelper.setSharePref(context, "setting", "total_target_steps_key", PublicData.cloud_goal_step);
                                    ConfigHelper.setSharePref(context, "setting", "total_target_distance_key", PublicData.cloud_goal_dis);
                                    ConfigHelper.setSharePref(context, "setting", "total_target_calories_key", PublicData.cloud_goal_cal);
                                    ConfigHelper.setSharePref(context, "setting", "total_target_sleep_key", PublicData.cloud_goal_sleep);
                                    ConfigHelper.setSharePref(context, "setting", "total_target_active_minutes_key", PublicData.cloud_goal_activity);

                                }

                            }
                        }else if("7".equals(busi)){
                            state = 0;

                        }else if("8".equals(busi)){
                            state = 0;
                            // The token is stored only when non-empty; an empty one keeps the
                            // previous access_token_key.
                            String token = jsonObj.getString("data");

                            Logger.d(TAG,"get token .........");
                            if(token != null && !token.equals("")){
                                ConfigHelper.setSharePref(context, "setting", "access_token_key", token);
                                Logger.d(TAG,"token is : <hidden>");
                            }

                        }else if("9".equals(busi)){
                            String data = jsonObj.getString("data");
                            JSONObject json = new JSONObject(data);
                            String id = json.getString("id");
                            Logger.d(TAG,"add reminds id is"+id);
                            // The new id is folded into the return value, e.g. id "12" returns
                            // 90012, so it is recoverable as state minus 90000. A non-numeric id
                            // throws NumberFormatException, which escapes this method.
                            state = 90000 + Integer.parseInt(id);

                        }else if("10".equals(busi)){
                            //获取提醒
                            state = 0;

                            // 清掉本地所有已有的提醒
                            DBService dbService = new DBService(context);
                            // The table is emptied before data is read, so a data value that is
                            // not an array still leaves no reminders stored and returns 3.
                            dbService.deleteRemindNotesTableData();

                            JSONArray jarry = jsonObj.getJSONArray("data");
                            if(jarry != null && jarry.length() > 0) {
                                for(int i=0;i<jarry.length(); i++) {
                                    JSONObject json = jarry.getJSONObject(i);
                                    String id = json.getString("id");
                                    String repeat = json.getString("repeat");
                                    String time = json.getString("time");
                                    String type = json.getString("type");
                                    String text = json.getString("text");
                                    String status = json.getString("status");

                                    int hour, minute;
                                    // "7:30" gives hour 7 and minute 30; a time without exactly
                                    // one colon falls back to 12:00, while a non-numeric part
                                    // throws NumberFormatException.
                                    String[] tmp = time.split(":");
                                    if (tmp != null && tmp.length == 2) {
                                        hour = Integer.parseInt(tmp[0]);
                                        minute = Integer.parseInt(tmp[1]);
                                    } else {
                                        hour = 12;
                                        minute = 0;
                                    }
                                    Logger.d(TAG,"reminds :id:"+id+" repeat:"+repeat+" time:"+time+" type :"+type+" text:"+text+"status"+status);
                                    // The repeat string is reversed before storing, e.g. "1100000"
                                    // becomes "0000011"; status "1" maps to 1 and anything else to
                                    // 0.
                                    RemindNotesData mRemindNotesData = new RemindNotesData(Integer.parseInt(id), ConverCloudReminerToLocal(type),
                                            text, hour, minute, new StringBuffer(repeat).reverse().toString(), status.equals("1") ? 1 : 0);
                                    dbService.saveRemindNotesData(mRemindNotesData);
                                }
                            }
                        }else if("20".equals(busi)){
                            /**
                             * check fireware version
                             */
                            state = 0;

                            String data = jsonObj.getString("data");
                            JSONObject json = new JSONObject(data);
                            String firmWareVer = json.getString("firmwareVersion");

                            // "2.15" stores major 2 and minor 15. A one-character value such as
                            // "2", or one with no dot such as "2a", stores nothing. "x.5" fails
                            // parsing and stores 0 for both.
                            if (firmWareVer != null && firmWareVer.length() > 1) {
                                int serverFWMainVer = 0, serverFWsubVer = 0;
                                Logger.d(TAG,"get fireware ver is " + firmWareVer);
                                String[] verlist = firmWareVer.split("\\.");

                                if (verlist != null && verlist.length > 1) {
                                    Logger.i(TAG,"---serverFWMainVer : "+verlist[0].trim()+" serverFWsubVer : "+verlist[1].trim());
                                    try {
                                        serverFWMainVer = Integer.parseInt(verlist[0].trim());
                                        serverFWsubVer = Integer.parseInt(verlist[1].trim());
                                    } catch (Exception e) {
                                        serverFWMainVer = 0;
                                        serverFWsubVer = 0;
                                    }
                                    Logger.i(TAG,"serverFWMainVer : " + serverFWMainVer + " serverFWsubVer : " + serverFWsubVer);
                                    ConfigHelper.setSharePref(context,
                                            "setting", "CURRENT_VER_MAJOR_ITEM", serverFWMainVer);
                                    ConfigHelper.setSharePref(context,
                                            "setting", "CURRENT_VER_MINOR_ITEM", serverFWsubVer);
                                }
                            }
                        }else if("21".equals(busi)){
                            //get update info
                            String data = jsonObj.getString("data");
                            JSONObject json = new JSONObject(data);
                            // The values of these reads are discarded, but a missing key, or a
                            // boolean or long that cannot be converted, still throws and returns 3
                            // before anything is stored.
                            json.getString("devicename");
                            String version        = json.getString("version");
                            String updateurl      = json.getString("updateurl");
                            String updatetype     = json.getString("updatetype");
                            json.getString("updatemessage");
                            json.getBoolean("isneedupdate");
                            json.getString("devicetype");
                            json.getLong("fileCRCSize");
                            ConfigHelper.setSharePref(context,"setting","SERVER_UPDATEURL",updateurl);
                            ConfigHelper.setSharePref(context,"setting","SERVER_UPDATETYPE",updatetype);
                            ConfigHelper.setSharePref(context,"setting","SERVER_VERSION",version);
                        }else if("22".equals(busi)){
                            //get update Application info
                            String data = jsonObj.getString("data");
                            JSONObject json = new JSONObject(data);
                            // As with busi 21, the discarded reads still throw on a missing key.
                            // isneedupdate must be a boolean or a "true"/"false" string.
                            json.getString("devicename");
                            String version = json.getString("version");
                            String updateurl = json.getString("updateurl");
                            json.getString("updatetype");
                            json.getString("updatemessage");
                            Boolean isneedupdate = json.getBoolean("isneedupdate");
                            ConfigHelper.setSharePref(context,"setting","SERVER_UPDATEURL",updateurl);
                            ConfigHelper.setSharePref(context,"setting","SERVER_APP_VERSION",version);
                            ConfigHelper.setSharePref(context,"setting","SERVER_UPDATEURL_ISNEEDUPDATE",isneedupdate);
                        }
                        //设置返回结果为正确。
                        if(!"9".equals(busi)){
                            state = 0;
                        }
                    }else {
                        // Special states apply only to the exact result and busi pairs below; for
                        // example result "7782" with busi "5" stays 1.
                        state = 1;                //其他错误
                        //第三方 绑定，判断是否绑定成功。
                        if("7782".equals(resultCode) && "4".equals(busi)){
                            // This pair requires data to carry a mail field; if it is missing, the
                            // method returns 3 instead of 7782.
                            String data = jsonObj.getString("data");
                            JSONObject json = new JSONObject(data);
                            String bind_email = json.getString("mail");

                            state = 7782;

                            ConfigHelper.setSharePref(context, "setting", "OTHER_BINDEMAIL_ITEM", bind_email);
                        }else if("7795".equals(resultCode) && "4".equals(busi)) {
                            state = 7795;
                        }
                        //第三方 判断是否绑定成功。
                        else if ("7784".equals(resultCode) && "5".equals(busi)) {
                            state = 7784;
                        }
                        else if("7789".equals(resultCode) && "18".equals(busi)) {
                            state = 7789;
                        }
                    }
                    // Only the status-0 path replaces respondStatus, which is why a nonzero
                    // transport status comes back unchanged.
                    respondStatus = state;

                }else{
                    state = 2;
                    Logger.e(TAG,"Error Respond State is "+state);
                    respondStatus = state;
                }
            }
        }  catch (JSONException e) {
            Logger.i(TAG,"---------jasonException----");
            state = 3;
            respondStatus = state;
        }

        return  respondStatus;
    }


    /**
     * The constant is the receiver of endsWith, so a match means CloudType is a suffix of it,
     * checked in order. "10" gives 1 and "11" gives 2. Because "00000010" ends with "0", a bare
     * "0" also gives 1, and "1" gives 2. "000" gives 3 and "101" gives 5. An unmatched value such
     * as "111" keeps the default 6.
     */
    private int ConverCloudReminerToLocal(String CloudType) {
        int ReminerType = 6;//默认其他

        if ("00000010".endsWith(CloudType)) {
            ReminerType = 1;
        }else if("00000011".endsWith(CloudType)) {
            ReminerType = 2;
        }else if ("00000000".endsWith(CloudType)){
            ReminerType = 3;
        }else if ("00000001".endsWith(CloudType)){
            ReminerType = 4;
        }else if ("00000101".endsWith(CloudType)){
            ReminerType = 5;
        }else if("00000110".endsWith(CloudType)){
            ReminerType = 6;
        }
        return ReminerType;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The setters only overwrite the cached values; the next commonParse that reaches the result
     * read replaces them again.
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
