/*
 * Checks a server for a newer app version and, if the user agrees, downloads the APK to external
 * storage while showing progress in a custom notification. autoUpgrade stores the context and
 * notification manager in static fields, then UpgradeTask reads a JSON reply. If newversion is
 * above the installed versionCode, a dialog starts DownloadTask. The file is kept only when its
 * package name and signatures match the installed app; the notification tap then opens it for
 * install. Otherwise the file is deleted and the notification removed. showNotify must run before
 * updateNotify and finishNotify, because it creates views and build.
 */
package com.valvitia;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpgradeManager {

	/**
	 * Fixed target path: every download overwrites it, and finishNotify points the install intent
	 * at the same file.
	 */
	private static final String APK_PATH = Environment
			.getExternalStorageDirectory() + "/meltanor/meltanor.apk";
	/**
	 * The progress and completion updates share one id, so each replaces the same notification
	 * entry.
	 */
	private static final int ID_NOTIFY = 1234;
	/**
	 * Set by autoUpgrade and read by every helper and task; UpgradeTask shows an AlertDialog with
	 * it, so it needs to be an Activity context.
	 */
	private static Context mContext;
	private static NotificationManager mNotifiMgr;
	private static RemoteViews views;
	private static Notification build;

	public static void autoUpgrade(Context context, String upgradeUrl) {
		mContext = context;
		mNotifiMgr = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		new UpgradeTask().execute(upgradeUrl);
	}

	private static void showNotify() {
		Intent intent = new Intent();
		PendingIntent ci = PendingIntent.getActivity(mContext, 0, intent, 0);

		views = new RemoteViews(mContext.getPackageName(),
				R.layout.custom_notification);
		build = new NotificationCompat.Builder(mContext).setContent(views)
				.setSmallIcon(R.drawable.ic_launcher).setTicker("升级")
				.setWhen(System.currentTimeMillis()).setContentIntent(ci)
				.build();

		mNotifiMgr.notify(ID_NOTIFY, build);
	}

	private static void updateNotify(int filelen, int len) {
		views.setProgressBar(R.id.progressBar1, filelen, len, false);
		Log.e("下载进度", "下载文件长度" + len);
		Log.e("下载进度", "总长度" + filelen);
		// The percent is computed in long to avoid overflow, for example 512000 of 1024000 bytes
		// gives 512000*100/1024000 = 50%; filelen must be nonzero.
		views.setTextViewText(R.id.textView1, (len * 100L / filelen) + "%");
		mNotifiMgr.notify(ID_NOTIFY, build);
	}

	private static void finishNotify() {
		views.setViewVisibility(R.id.progressBar1, View.INVISIBLE);
		views.setTextViewText(R.id.textView1, "下载完成,点击升级");

		Intent intent = new Intent(Intent.ACTION_VIEW);
		File file = new File(APK_PATH);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		PendingIntent ci = PendingIntent.getActivity(mContext, 0, intent, 0);
		build.contentIntent = ci;

		mNotifiMgr.notify(ID_NOTIFY, build);
	}

	/**
	 * Returns 0 when the lookup fails, so then any positive advertised version counts as newer.
	 */
	private static int getCurrVersion(Context context) {

		int currVersionCode = 0;

		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			currVersionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return currVersionCode;
	}

	/**
	 * Rejects archives that can't be parsed, carry no signatures or declare another package;
	 * otherwise it compares the full signature arrays, in order, with the installed app's.
	 */
	private static boolean isSignedLikeCurrent(File file) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(),
				PackageManager.GET_SIGNATURES);
		if (null == archive || null == archive.signatures
				|| archive.signatures.length == 0
				|| !mContext.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(
					mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private UpgradeManager() {

	}

	static class DownloadTask extends AsyncTask<String, Integer, String> {
		private int filelen;
		/**
		 * Set on the background thread and read in onPostExecute, which AsyncTask runs only after
		 * doInBackground returns.
		 */
		private boolean rejected = false;

		public DownloadTask(int filelen) {
			this.filelen = filelen;
		}

		@Override
		protected void onPreExecute() {
			showNotify();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateNotify(filelen, values[0]);
		}

		@Override
		protected String doInBackground(String... params) {
			URL url = null;
			InputStream input = null;
			FileOutputStream output = null;
			File file = new File(APK_PATH);
			int num = 0;
			boolean downloaded = false;

			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}

			try {
				url = new URL(params[0]);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();

				// Only a 200 response writes the file; any other code leaves downloaded false, so
				// the file is deleted below.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					input = conn.getInputStream();
					output = new FileOutputStream(file);
					byte[] buffer = new byte[1024];

					int len = 0, len2 = 0;// 读取文件长度
					while (true) {
						len = input.read(buffer);
						if (-1 == len) {
							break;
						}
						output.write(buffer, 0, len);

						len2 += len;
						// publish roughly every 7 percent
						if ((len2 * 100L / filelen) > (num * 7)) {
							num++;
							publishProgress(len2);
						}
					}

					output.flush();
					downloaded = true;
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (null != input) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (null != output) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// Runs after both streams are closed, so the signature check reads the complete file.
			if (!downloaded || !isSignedLikeCurrent(file)) {
				file.delete();
				rejected = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// A rejected download removes the progress notification instead of offering an
			// install.
			if (rejected) {
				mNotifiMgr.cancel(ID_NOTIFY);
				return;
			}
			finishNotify();
			Toast.makeText(mContext, "下载完成,请点击通知栏完成升级",
					Toast.LENGTH_SHORT).show();
		}
	}

	static class UpgradeTask extends AbstractAsyncTask {
		@Override
		protected void onPostExecute(String result) {
			// A null or empty reply, or JSON missing any of the four keys, ends without a dialog
			// because the JSONException is caught.
			if ((null != result) && (!"".equals(result))) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					int newVersion = jsonObj.getInt("newversion");
					final int filelen = jsonObj.getInt("filelen");
					String feature = jsonObj.getString("feature");
					final String apkurl = jsonObj.getString("apkurl");
					int currVersion = getCurrVersion(mContext);

					if (currVersion < newVersion) {
						new AlertDialog.Builder(mContext)
								.setTitle("新版本")
								.setMessage(feature)
								.setPositiveButton("升级",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// filelen from the JSON drives the progress
												// percentages, so it should equal the served file's
												// byte count.
												new DownloadTask(filelen)
														.execute(apkurl);
											}
										}).setNegativeButton("取消", null).show();
					}
				} catch (JSONException e) {

				}
			}
		}
	}
}
