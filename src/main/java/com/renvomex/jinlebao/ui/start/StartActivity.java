/*
 * Shows a splash screen, then opens either the guide or the main screen. If a saved splash image
 * path exists, the file is decoded into the background and navigation waits 1000 ms; otherwise the
 * image is hidden and navigation is posted with no delay. Navigation goes through one Handler
 * whose callbacks are removed in onDestroy. getImgRequest and downloadImg fetch a splash image
 * name from the server, download it, save it as a JPEG on external storage and record the path so
 * getLoadingImgPath returns it.
 */
package com.renvomex.jinlebao.ui.start;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.MainActivity;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.util.BasicImageDownloader;

import java.io.File;

/**
 * @ClassName: StartActivity 
 * @Description: 进入程序页面
 */
public class StartActivity extends BaseActivity {

	private ImageView bgIv;
	private final Handler handler = new Handler();

	public StartActivity() {
		super(R.layout.activity_start, false);
	}

	@Override
	protected void getData(final Bundle savedInstanceState) {
		
	}

	@Override
	protected void initView(Bundle savedInstanceState) {
		bgIv = (ImageView) findViewById(R.id.activity_start_bg_iv);

		// 延长一秒进入页面
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// An empty or unset path hides the image and routes straight away instead of showing a
		// blank background for a second.
		if(TextUtils.isEmpty(JinLeBao.getInstance().getLoadingImgPath())) {
			bgIv.setVisibility(View.GONE);
			goToHomePage(0);
		} else {
			Bitmap bitmap = BitmapFactory.decodeFile(JinLeBao.getInstance().getLoadingImgPath());
			bgIv.setImageBitmap(bitmap);
			goToHomePage(1000);
		}
	}
	
	@Override  
	protected void onDestroy() {  
	  super.onDestroy();  
	  // Removing all pending callbacks keeps the delayed Runnable from starting a screen after
	  // this one is destroyed.
	  handler.removeCallbacksAndMessages(null);
	}

	private void goToHomePage(int delayMillis) {
		handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
				// isFirstLoad chooses between the guide and the main screen; finish() keeps the
				// splash out of the back stack.
				if (JinLeBao.getInstance().isFirstLoad()) {
					startActivity(new Intent(StartActivity.this, GuideActivity.class));
				} else {
					startActivity(new Intent(StartActivity.this, MainActivity.class));
				}
				finish();
		    }
		}, delayMillis);
	}
	/**
	 * @Title: getImgRequest
	 * @Description: 获取加载页的图片
	 */
	private void getImgRequest() {
		HttpClient.getInstance().getLoadingImgRequest(this, false, new HttpClient.ResponseListener() {
			@Override
			public void onResponse(Bean response) {
				// The server returns only the image name, which is appended to a fixed image host.
				String loadingImg = "http://img.shop.example/" + response.data.confinfo.loadimg;
				Log.v(JinLeBao.APP_TAG, "loadingImg=" + loadingImg + "----");
				downloadImg(loadingImg);
			}

			@Override
			public void onErrorResponse(VolleyError response) {

			}
		});
	}

	private void downloadImg(String url) {
		BasicImageDownloader downloader = new BasicImageDownloader(new BasicImageDownloader.OnImageLoaderListener() {

			@Override
			public void onError(BasicImageDownloader.ImageError error) {
				Log.v(JinLeBao.APP_TAG, "Error code " + error.getErrorCode() + ": " + error.getMessage());
				error.printStackTrace();
			}

			@Override
			public void onProgressChange(int percent) {
			}

			@Override
			public void onComplete(Bitmap result) {
				/* Save the fully downloaded bitmap to a file
                 * in the desired directory. */
				final Bitmap.CompressFormat mFormat = Bitmap.CompressFormat.JPEG;
				// Builds the save path as the image directory on external storage plus "loading."
				// and the lowercased format name, so JPEG gives "loading.jpeg".
				final File myImageFile = new File (Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +  "image" + File.separator + "loading." + mFormat.name().toLowerCase());
				// Any earlier splash file is deleted before the new bitmap is written to the same
				// path.
				if(myImageFile.exists()) myImageFile.delete();
				BasicImageDownloader.writeToDisk(myImageFile, result, new BasicImageDownloader.OnBitmapSaveListener() {
					@Override
					public void onBitmapSaved() {
						Log.v(JinLeBao.APP_TAG, "Image saved as: " + myImageFile.getAbsolutePath());
						// The path is recorded only after a successful save, so a failed write
						// leaves the earlier path unchanged.
						JinLeBao.getInstance().setLoadingImgPath(myImageFile.getAbsolutePath());
					}

					@Override
					public void onBitmapSaveError(BasicImageDownloader.ImageError error) {
						Log.v(JinLeBao.APP_TAG, "Error code " + error.getErrorCode() + ": " + error.getMessage());
						error.printStackTrace();
					}
				}, mFormat, false);
			}
		});
		downloader.download(url, true);
	}
}
