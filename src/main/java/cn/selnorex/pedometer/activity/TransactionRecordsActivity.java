/*
 * Shows the stored city-card or bank-card transaction records selected by the "type" intent extra.
 * onCreate reads numbered preference entries into the Records array, and initView attaches
 * MyAdapter and shows the empty-state layout when nothing was found. MyAdapter splits each record
 * string into date, time, sign and amount for one row. Records is shared between onCreate and the
 * adapter, and it stays null when no entry was loaded.
 */
package cn.selnorex.pedometer.activity;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import apps.utils.ConfigHelper;

import cn.l11.selnorex.pedometer.activity.R;

import java.text.SimpleDateFormat;

public class TransactionRecordsActivity extends BaseActivity {
    private static final String TAG = "TransactionRecordsActivity";
    private ListView lv_records;
    private LinearLayout ll_norecords;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
    private String[] Records;
//格式：2015-09-01,10:25:26;+;10.25
    private TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_records_view);
        StringBuffer sb = new StringBuffer();
        String  type = getIntent().getStringExtra("type");

        // For any other type initView is not called, so the list gets no adapter and the
        // empty-state view is never set.
        if("citycard".equals(type)||"bankcard".equals(type)) {
            // Reads the keys suffixed 1 to 100 in order and stops at the first empty entry, so a
            // gap hides every later record.
            for (int i = 1; i < 101; i++) {
                String temp="";
                if("citycard".equals(type)){
                    temp = (String) ConfigHelper.getSharePref(this, "setting", "citycard_records"+i, ConfigHelper.DATA_STRING);
                }else{
                    temp = (String) ConfigHelper.getSharePref(this, "setting", "bankcard_records"+i, ConfigHelper.DATA_STRING);
                }
                if ("".equals(temp)) break;
                sb.append(temp + "&");
            }
            // Entries are joined with '&', the trailing '&' is cut and the string is split back:
            // "A&B&" becomes "A&B" and then {A, B}. With no entry, sb stays empty and Records
            // stays null.
            if (sb.length() > 0) Records = sb.substring(0, sb.length() - 1).split("&");
            initView();
        }
    }

    private void testData() {
        Records = new String[]{"2015-09-17,15:25:26;+;20.02",
                "2015-09-16,15:25:26;+;10.25",
                "2015-09-15,15:25:11;-;20.02",
                "2015-09-14,15:25:54;+;10.25",
                "2015-09-13,15:25:33;-;20.02",
                "2015-09-12,15:25:24;-;10.25",
                "2015-09-11,15:25:53;+;10.25",
                "2015-09-10,15:25:52;-;10.25",
                "2015-11-18,22:07:52;-;5.64",
                "2015-11-19,23:09:52;-;8.88",};

    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.title);
        tv_title.setText(R.string.Transaction_records);
        ll_norecords = (LinearLayout) findViewById(R.id.ll_norecords);
        lv_records = (ListView) findViewById(R.id.lv_records);
        MyAdapter myAdapter = new MyAdapter();
        lv_records.setAdapter(myAdapter);
        // Records is only assigned in onCreate before this call, so the empty-state choice is made
        // once.
        if (Records == null) {
            ll_norecords.setVisibility(View.VISIBLE);
        } else {
            ll_norecords.setVisibility(View.GONE);
        }
    }


    /**
     * 返回上一页
     */
    public void btn_return_clicked(View v) {
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    /**
     * Reads the outer Records array directly; getCount returns 0 while it is null, so the list
     * shows no rows.
     */
    class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return Records == null ? 0 : Records.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder item = null;
            // New rows inflate city_card_records_item_view and cache their TextViews in a
            // ViewHolder tag; recycled rows reuse that tag instead of looking the views up again.
            if (convertView == null) {
                convertView = View.inflate(TransactionRecordsActivity.this, R.layout.city_card_records_item_view, null);
                item = new ViewHolder();
                item.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                item.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                item.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
                item.tv_money = (TextView) convertView.findViewById(R.id.tv_money);

                convertView.setTag(item);
            } else {
                item = (ViewHolder) convertView.getTag();
            }
            // For "2015-09-16,15:25:26;+;10.25" this gives date 2015-09-16, time 15:25:26, sign +
            // and amount 10.25; each split expects its separator to be present.
            String dateTime = Records[position].split(";")[0];
            String type = Records[position].split(";")[1];
            String money = Records[position].split(";")[2];

            String date = dateTime.split(",")[0];
            String time = dateTime.split(",")[1];

            // The default colour covers '-' and any other sign; only '+' switches to
            // bg_green_color and the recharge label.
            ColorStateList cs = getBaseContext().getResources().getColorStateList(R.color.cal_ring_color_bg);
            if ("-".equals(type))
            {
                item.tv_type.setText(R.string.spending);
            }
            else if ("+".equals(type))
            {
                cs = getBaseContext().getResources().getColorStateList(R.color.bg_green_color);
                item.tv_type.setText(R.string.recharge);
            }
            item.tv_date.setText(date);
            // Drops the last three characters, so 15:25:26 shows as 15:25.
            item.tv_time.setText(time.substring(0,time.length()-3));
            item.tv_money.setTextColor(cs);
            // The sign stays in front of the amount, e.g. +10.25 followed by the money_unit
            // string.
            item.tv_money.setText(type+money+getString(R.string.money_unit));
            return convertView;
        }

        @Override
        public Object getItem(int position) {
            return Records[position];
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the records carry no other key.
            return position;
        }
    }

    private class ViewHolder {

        TextView tv_money;
        TextView tv_date;
        TextView tv_time;
        TextView tv_type;


    }
}
