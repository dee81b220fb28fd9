/*
 * Lets the user choose which wearable model to pair by tapping one of four rows. The click stores
 * a fixed name for the chosen row in the static PublicData.selectDeviceName. It then opens
 * TurnOnBluetoothActivity and finishes; no extra is put on that intent.
 */
package cn.selnorex.pedometer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.utils.PublicData;

import cn.l11.selnorex.pedometer.activity.R;

public class SelectDeviceActivity extends BaseActivity implements View.OnClickListener{

    private TextView tv_title;
    private RelativeLayout layout_l28h,layout_w01,layout_l30d,layout_l28t;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_device);
        tv_title=(TextView)findViewById(R.id.title);
        tv_title.setText("Pair Device");

        layout_l28h=(RelativeLayout)findViewById(R.id.layout_l28h);
        layout_w01=(RelativeLayout)findViewById(R.id.layout_w01);
        layout_l30d=(RelativeLayout)findViewById(R.id.layout_l30d);
        layout_l28t=(RelativeLayout)findViewById(R.id.layout_l28t);        
		
        // All four rows share this activity as their listener, and onClick tells them apart by
        // view id.
        layout_l28h.setOnClickListener(this);
        layout_w01.setOnClickListener(this);
        layout_l30d.setOnClickListener(this);
        layout_l28t.setOnClickListener(this);


	}


	@Override
	public void onClick(View view) {
        // The stored names are fixed strings that do not follow the layout ids: layout_l30d stores
        // TOUCH and layout_l28t stores L50A.
        switch (view.getId()) {
		  case R.id.layout_l28h:
			  PublicData.selectDeviceName="L28H";
		      break;
		  case R.id.layout_l30d:
			  PublicData.selectDeviceName="TOUCH";
		      break;
		  case R.id.layout_w01:
			  PublicData.selectDeviceName="TIME";
			  break;
		  case R.id.layout_l28t:
			  PublicData.selectDeviceName="L50A";
			  break;
		  // A click from any other view keeps the previous selectDeviceName and still moves on to
		  // the next screen.
		  default:
			  break;
		}
		Intent intent = new Intent(this,TurnOnBluetoothActivity.class);
		startActivity(intent);
		// Finishing removes this picker, so Back from the next screen does not return here.
		finish();
	}

	// onClick 的返回按钮响应
	 public void btn_return_clicked(View v) {
		 finish();
	 }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_select_device, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		switch (item.getItemId()) {
		   
		    //R.id.action_settings是与item对应的资源id
		    case R.id.action_settings:return true;
		}
		// action_settings is consumed with no action; other items go to the default handling.
		return super.onOptionsItemSelected(item);
	}

}
