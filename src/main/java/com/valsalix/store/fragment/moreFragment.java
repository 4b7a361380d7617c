/*
 * Runs the settings screen: it shows and clears the app cache, keeps a network download switch in
 * the "store" preferences under "down", and sends row taps to other activities or to the dialer.
 * Its static methods check for and install updates. getServerVersion posts to the server and shows
 * a dialog. On confirm it posts a 0% notification and starts a worker thread running downLoadAPK.
 * downLoadAPK streams the APK into the shared static updateFile and keeps calling
 * createNotification, which at 100% attaches an install intent built from that same updateFile.
 */
package com.valsalix.store.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.valsalix.store.R;
import com.valsalix.store.act.AboutUsActivity;
import com.valsalix.store.act.FankuiAct;
import com.valsalix.store.act.JiFenActivity;
import com.valsalix.store.act.ShowTextAct;
import com.valsalix.store.base.BaseFragmentActivity;
import com.valsalix.store.util.MyApplication;
import com.valsalix.store.wxapi.WXEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the click listener for every row and the checked-change listener for the
 * switch, so onClick must tell the rows apart by view id.
 */
public class moreFragment extends Fragment implements OnClickListener,
		OnCheckedChangeListener {
	TextView tv_fenxiang, tv_version, tv_cache_count, tv_jifen, tv_fankui,
			tv_about_us, tv_help;
	LinearLayout ll_clear_cache, ll_telephone;
	CheckBox cb_switch;
	/**
	 * Byte total of the cache directory, recomputed on every onResume.
	 */
	Long size;
	/**
	 * Set in onAttach. The version check later casts it to BaseFragmentActivity and, on download
	 * failure, to Activity, so the host must be both.
	 */
	Context context;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context=activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.more_store_main_act, null);
		// findV must run before control, because control attaches listeners to the fields that
		// findV fills.
		findV(v);
		control();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recomputed on each resume, so the figure is current after returning from other screens
		// and after a clear, since deleteCache calls onResume.
		size = getCacheSize(getActivity().getCacheDir());
		DecimalFormat df = new DecimalFormat("####0.00MB");
		tv_cache_count.setText(df.format(size / 1024f / 1024f));
		// A cache under 0.0099 MB (about 10,380 bytes) disables the clear row. For example, 5,000
		// bytes is about 0.0048 MB, shows as "0.00MB", and the row cannot be tapped.
		if (size / 1024f / 1024f < 0.0099) {
			ll_clear_cache.setEnabled(false);
		} else {
			ll_clear_cache.setEnabled(true);
		}
	}

	/**
	 * Adds up file lengths recursively. Directory entries add nothing themselves, only the files
	 * inside them.
	 */
	private long getCacheSize(File f) {
		long total = 0;
		File[] fs = f.listFiles();
		for (File file : fs) {
			if (file.isDirectory()) {
				total += getCacheSize(file);
			} else {
				total += file.length();
			}
		}
		return total;
	}

	private void control() {
		click(tv_fenxiang, tv_version, tv_jifen, ll_clear_cache, tv_fankui,
				tv_about_us, tv_help,ll_telephone);
		// A missing key counts as on. The state is set before the listener is attached, so loading
		// it does not write the preference back.
		cb_switch.setChecked(getActivity().getSharedPreferences("store", Context.MODE_PRIVATE)
				.getBoolean("down", true));
		cb_switch.setOnCheckedChangeListener(this);
	}

	private void click(View... vs) {
		for (View v : vs) {
			v.setOnClickListener(this);
		}
	}

	private void findV(View v) {
		tv_fenxiang = (TextView) v.findViewById(R.id.tv_fenxiang);
		tv_version = (TextView) v.findViewById(R.id.tv_update_version);
		tv_cache_count = (TextView) v.findViewById(R.id.tv_cache_count);
		tv_jifen = (TextView) v.findViewById(R.id.tv_jifen_service);
		tv_fankui = (TextView) v.findViewById(R.id.tv_yijian_fankui);
		tv_about_us = (TextView) v.findViewById(R.id.tv_about_us);
		tv_help = (TextView) v.findViewById(R.id.tv_used_help);
		ll_clear_cache = (LinearLayout) v.findViewById(R.id.ll_clear_cache);
		ll_telephone=(LinearLayout) v.findViewById(R.id.ll_telephone);
		cb_switch = (CheckBox) v.findViewById(R.id.cb_2g_net_down);
	}

	// get current app version
	public static PackageInfo getLocalVersion(Context context) {
		// Flags 0 requests the basic package info holding versionCode and versionName. Null is
		// returned if the package lookup throws.
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}
	
	
	/**
	 * Posts type=2 to phonePublic/getVersion and expects "address", "number" and "name" in the
	 * reply. The progress dialog shown here is dismissed in both onSuccess and onFailure.
	 */
	public static void getServerVersion(final Context context,
			final boolean isAutoCheck) {
		final PackageInfo pi = getLocalVersion(context);
		((BaseFragmentActivity) context).showProgressDialog();
		AsyncHttpClient ahc = new AsyncHttpClient();
		RequestParams rp = new RequestParams();
		rp.put("type", "2");
		ahc.post(MyApplication.BASE_URL + "phonePublic/getVersion", rp,
				new JsonHttpResponseHandler() {
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						((BaseFragmentActivity) context).dismissProgressDialog();
						try {
							final String url = response.getString("address");
							int serverVersionCode = response.getInt("number");
							final String serverVersionName = response
									.getString("name");
							View v = LayoutInflater.from(context).inflate(
									R.layout.dialog_in_order, null);
							TextView yes = (TextView) v
									.findViewById(R.id.tv_dialog_yes);
							TextView no = (TextView) v
									.findViewById(R.id.tv_dialog_no);
							TextView message = (TextView) v
									.findViewById(R.id.tv_dialog_message);
							TextView title = (TextView) v
									.findViewById(R.id.tv_dialog_title);
							title.setText("检查版本");

							// Only the integer version codes are compared, never the names. For
							// example, local 5 and server 6 offer the update, while local 6 and
							// server 6 fall to the up-to-date branch.
							if (pi.versionCode < serverVersionCode) {
								message.setText("最新版本：" + serverVersionName
										+ "\n当前版本：" + pi.versionName);
								yes.setText("立即更新");
								no.setText("暂不更新");
							} else {
								// automatic checks stay silent when up to date
								if (isAutoCheck) {
									// The progress dialog is already dismissed by now, so an
									// automatic check with nothing new leaves no trace on screen.
									return;
								}
								message.setText("当前版本：" + pi.versionName
										+ "\n当前版本无需更新。");
								no.setText("确定");
								yes.setVisibility(View.GONE);
							}
							final Dialog ad = new Dialog(context,
									R.style.loading_dialog);
							ad.setContentView(v);
							no.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									ad.dismiss();
								}
							});
							yes.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									ad.dismiss();
									// Posts a 0% notification at once, before the worker thread
									// does any network work.
									createNotification(0,context);
									// The download uses blocking HttpURLConnection, which Android
									// forbids on the main thread, so it runs on its own thread.
									new Thread(new Runnable() {
										@Override
										public void run() {
											downLoadAPK(context,
													serverVersionName, url);
										}
									}).start();
								}
							});
							ad.show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						((BaseFragmentActivity) context).dismissProgressDialog();
						Toast.makeText(context, "服务器无响应", Toast.LENGTH_SHORT).show();
					}
				});
	}
	/**
	 * Written by downLoadAPK and read by createNotification when it builds the install intent at
	 * 100%. Both methods share it, so the download must have set it before that notification.
	 */
	static File updateFile;

	static void downLoadAPK(final Context context,String serverVersionName, String apkUrl) {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			// The target path is <external storage>/store/store<name>.apk. A server name of "1.2"
			// gives store/store1.2.apk.
			File updateDir = new File(Environment.getExternalStorageDirectory()
					+ "/store");
			updateFile = new File(updateDir + "/"
					+ "store" + serverVersionName + ".apk");
			if (!updateDir.exists()) {
				updateDir.mkdirs();
			}
			if (!updateFile.exists()) {
				try {
					updateFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		try {
			int downloadCount = 0;
			int progress = 0;
			int totalSize;
			URL url = new URL(apkUrl);
			HttpURLConnection httpURLConnection = (HttpURLConnection) url
					.openConnection();
			httpURLConnection.setConnectTimeout(10 * 1000);
			// Returns -1 when the server sends no length. The loop and the end check below handle
			// that case.
			totalSize = httpURLConnection.getContentLength();
			// Only 404 is checked here. Other error statuses make getInputStream throw, and both
			// paths end in the catch block.
			if (httpURLConnection.getResponseCode() == 404) {
				Log.d("aaa", "asdflkjsa;d");
				throw new Exception("url fail!");
			}
			InputStream inputStream = httpURLConnection.getInputStream();
			// The false flag overwrites any file left by an earlier attempt for the same version
			// name.
			OutputStream outputStream = new FileOutputStream(updateFile, false);
			byte buffer[] = new byte[1024];
			int readsize = 0;

			while ((readsize = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, readsize);
				downloadCount += readsize;
				// Without a length (-1) no percentage is shown and the end below marks it done; the
				// long keeps packages over 21 MB from overflowing.
				int percent = totalSize > 0 ? (int) (downloadCount * 100L / totalSize) : 0;
				// Notifies only when the whole-number percent rises, which limits updates to about
				// one per percent. With totalSize 2,000,000, the first notify comes after 20,480
				// bytes, when the percent reaches 1.
				if (percent > progress) {
					progress = percent;
					createNotification(progress,context);
				}
			}
			// When the length is known, the loop already reached 100 on the last read and posted
			// the install notification.
			if (totalSize <= 0) {
				createNotification(100, context);
			}
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
			inputStream.close();
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("aaa", e.toString()); // getMessage() may be null, which Log refuses
			// the progress stops, and the user is told the update failed
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1111);
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Builds a fresh notification on every call and posts it under the fixed id 1111, replacing
	 * the one before. Ongoing keeps the user from swiping it away.
	 */
	public static void createNotification(int progress,Context context) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		builder.setSmallIcon(R.drawable.launch);
		builder.setContentTitle("下载新版本");
		String ticker = "下载任务已完成";
		if (progress < 100) {
			ticker = "正在下载新版本";
		}
		builder.setTicker(ticker);
		String content = progress + "%";
		if (progress >= 100) {
			content = "下载完成，点击安装";
		}
		builder.setContentText(content);
		builder.setProgress(100, progress, false);
		builder.setOngoing(true);
		// Only exactly 100 attaches the install intent and auto-cancel, so tapping the finished
		// notification opens the installer and dismisses it.
		if (progress == 100) {
			Uri uri = Uri.fromFile(updateFile);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intent, 0);
			builder.setAutoCancel(true);
			builder.setContentIntent(pendingIntent);
		}
		nm.notify(1111, builder.build());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_fenxiang:
			// Share, points and feedback open only when MyApplication.mustLogin returns true.
			if (MyApplication.mustLogin(getActivity())) {
				startActivity(new Intent(context, WXEntryActivity.class));
			}
			break;
		case R.id.tv_update_version:
			getServerVersion(context, false);
			break;
		case R.id.ll_clear_cache:// 清除缓存
			// The clear-cache confirmation reuses the same dialog layout as the version check.
			View cc = LayoutInflater.from(getActivity()).inflate(
					R.layout.dialog_in_order, null);
			TextView ccYes = (TextView) cc.findViewById(R.id.tv_dialog_yes);
			TextView ccNo = (TextView) cc.findViewById(R.id.tv_dialog_no);
			TextView ccMessage = (TextView) cc
					.findViewById(R.id.tv_dialog_message);
			TextView ccTitle = (TextView) cc
					.findViewById(R.id.tv_dialog_title);
			ccTitle.setText("清除缓存");
			ccMessage.setText("当前操作将清除本地缓存数据，确认要清除数据吗？");
			final Dialog ad = new Dialog(getActivity(), R.style.loading_dialog);
			ad.setContentView(cc);
			ccNo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					ad.dismiss();
				}
			});
			ccYes.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					deleteCache(getActivity().getCacheDir());
					// deleteCache has already refreshed the display through onResume. This line
					// disables the row right away as well.
					ll_clear_cache.setEnabled(false);
					ad.dismiss();
				}
			});
			ad.show();
			break;
		case R.id.tv_jifen_service:
			if (MyApplication.mustLogin(getActivity())) {
				startActivity(new Intent(getActivity(), JiFenActivity.class));
			}
			break;
		case R.id.tv_yijian_fankui:
			if (MyApplication.mustLogin(getActivity())) {
				startActivity(new Intent(getActivity(), FankuiAct.class));
			}
			break;
		case R.id.tv_about_us:
			// 关于我们
			startActivity(new Intent(getActivity(), AboutUsActivity.class));
			break;
		case R.id.tv_used_help:
			// 使用帮助
			Intent help = new Intent(getActivity(), ShowTextAct.class);
			help.putExtra("title", "使用帮助");
			help.putExtra("content",
					getResources().getString(R.string.use_help));
			startActivity(help);
			break;
		case R.id.ll_telephone:
			// ACTION_DIAL only opens the dialer with the number filled in. The user still places
			// the call.
			Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel://"+getActivity().getString(R.string.call)));
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Deletes files recursively but leaves the directories in place. Each call ends with onResume,
	 * which recomputes the size and resets the row's enabled state.
	 */
	private void deleteCache(File f) {
		File[] fs;
		if (f.isFile()) {
			f.delete();
		} else {
			fs = f.listFiles();
			for (File file : fs) {
				deleteCache(file);
			}
		}
		onResume();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences sp = getActivity().getSharedPreferences("store", Context.MODE_PRIVATE);
		// Commits the switch state synchronously to the same key that control reads, with a
		// default of true.
		sp.edit().putBoolean("down", isChecked).commit();
	}
}
