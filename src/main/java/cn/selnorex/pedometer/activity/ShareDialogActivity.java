/*
 * Shares the image file named by the "picpath" extra through the system chooser as an image/png
 * ACTION_SEND, then closes itself without showing any screen of its own.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import java.io.File;

import apps.utils.Logger;

import cn.l11.selnorex.pedometer.activity.R;

/**
 * 分享截图: 用系统的分享 (ACTION_SEND) 发送 extra "picpath" 指定的图片
 */
public class ShareDialogActivity extends Activity {
	private static final String TAG = "ShareDialogActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String picpath = getIntent().getStringExtra("picpath");
		Logger.d(TAG, "share pic: " + picpath);
		// A missing extra, or a path that is not an existing regular file, shares nothing, but the
		// activity still finishes.
		if (picpath != null && new File(picpath).isFile()) {
			// The file goes out as a content URI from the app's FileProvider, with the package
			// name plus ".fileprovider" as the authority, and the flag lets the chosen app read
			// it.
			Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(picpath));
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("image/png");
			send.putExtra(Intent.EXTRA_STREAM, uri);
			send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(send, getString(R.string.util_share)));
		}
		finish();
	}
}
