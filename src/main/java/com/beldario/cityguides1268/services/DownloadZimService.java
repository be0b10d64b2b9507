package com.beldario.cityguides1268.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.activities.SplashActivity;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.helper.NotificationHelper;
import com.beldario.cityguides1268.helper.Prefs;
import com.beldario.cityguides1268.helper.Settings;
import com.mobotex.zim.ZimFileHelper;
import com.mobotex.zim.objects.ZimLang;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

/**
 * Downloads one .zim per requested language into the temp directory, then copies them into the
 * live zim directory once all of them check correct.
 */
public class DownloadZimService extends IntentService {
	static final String TAG = "DownloadZimService";

	public static final String IS_ZIMS_DOWNLOADING_PREF = "is_zim_downloading";

	private MyPreferencesManager myPreferencesManager;
	private String appId = "";
	private final AtomicInteger counter = new AtomicInteger();
	private String[] langs;
	private NotificationHelper notificationHelper;
	public static final String CHANNEL_INFO = "channel_info";

	public DownloadZimService() {
		super("DownloadZimService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		notificationHelper = new NotificationHelper(this);
		// From Android O on, the service shows a foreground notification with id 2 on
		// CHANNEL_INFO. Below O it runs without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Intent notificationIntent = new Intent(this, SplashActivity.class);

			startForeground(2, notificationHelper.getNotification(getString(R.string.app_name),
					"", notificationIntent, CHANNEL_INFO, "Info", 1));
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent");
		myPreferencesManager = new MyPreferencesManager(this);
		// Requires a "langs" string array extra. For example, "en" fetches <prefix><appId>/en.zim
		// and saves it as en.zim.
		langs = intent.getStringArrayExtra("langs");
		appId = new Settings().getAppId(this);
		String prefix = "http://mt.cityguides.example/files/zimfiles/";

		counter.set(langs.length);
		for (String lang : langs) {
			download(prefix + appId + "/" + lang + ".zim", lang + ".zim");
			// counter holds the downloads still running, and each callback subtracts one.
			// Downloads run asynchronously, so this method returns before they finish.
		}
	}

	/**
	 * Live zims are replaced only when every temp zim of the languages given to this service checks
	 * correct. MD5s are marked checked only after the copy succeeds and the whole list is then
	 * valid in the zim directory, while the downloading flag is cleared in every case.
	 */
	private void processIsEnd() {
		Log.d("MyZim", "End download");
		ZimFileHelper zfh = new ZimFileHelper(this, appId);
		ZimLang[] zimLangs = zfh.getZimLangsToCheck(appId);
		List<ZimLang> downloaded = new ArrayList<>();
		for (ZimLang zimLang : zimLangs) {
			if (Arrays.asList(langs).contains(zimLang.getLang())) downloaded.add(zimLang);
		}
		boolean isZimsCorrect = zfh.isAllZimsCorrect(downloaded.toArray(new ZimLang[0]), zfh.getTempZimDirectory());
		
		if (isZimsCorrect) {
			Log.d("MyZim", "All new zims correct");
			if (copyTempZims(zfh) && zfh.isAllZimsCorrect(zimLangs, zfh.getZimDirectory())) {
				Prefs.setZimsMd5Checked(Prefs.getZimsMd5ToCheck(appId), appId);
			}
		}

		myPreferencesManager.saveBooleanPreferences(IS_ZIMS_DOWNLOADING_PREF, false);
	}

	private boolean copyTempZims(ZimFileHelper zfh) {
		boolean isSuccess = true;
		try {
			FileUtils.copyDirectory(zfh.getTempZimDirectory(), zfh.getZimDirectory());
		} catch (IOException e) {
			isSuccess = false;
		}

		return isSuccess;
	}

	private void download(String url, final String fileTitle) {
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(url).build();

		client.setConnectTimeout(10, TimeUnit.MINUTES); // connect timeout
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Log.e(TAG, "Can't download zim file");
				if(counter.decrementAndGet() == 0) processIsEnd();
			}

			@Override
			public void onResponse(Response response) throws IOException {
				// A non-successful response, or a failed read or write, writes no complete file
				// but still counts down, so the final check still runs and fails validation for
				// that language.
				try {
					if (response.isSuccessful()) {
						File path = new ZimFileHelper(DownloadZimService.this, appId).getTempZimDirectory();
						File file = new File(path, fileTitle);
						try (FileOutputStream fos = new FileOutputStream(file)) {
							Log.d(TAG, "Size: " + response.body().contentLength());
							// The whole body is read into memory before it is written.
							byte[] fileBytes = response.body().bytes();
							fos.write(fileBytes);
						}
						Log.d("MyZim", "Zim file downloaded: " + fileTitle);
					}
				} finally {
					response.body().close();
					if(counter.decrementAndGet() == 0) processIsEnd();
				}
			}
		});
	}
}
