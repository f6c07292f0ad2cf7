/*
 * Checks a server for a newer build of the running app, downloads the package and hands it to the
 * system installer. upgradeChecking runs the server queries on a worker thread. It first asks
 * whether this device is targeted, then requests either the targeted or the general upgrade info,
 * and reports the outcome through CheckCallBack. After a positive check the caller starts the
 * download with upgradeTread; the download thread posts progress and result messages to mHandler,
 * whose handleMessage retries, cleans up or opens the installer. mIsCheckFinish, exposed by
 * isCheckFinish, marks that the flow has ended.
 */
package upgrade;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeManager {
	private Context mContext;
	private CheckCallBack mCheck;
	private Handler mHandler;
	private String mTMSServerUrl;
	/**
	 * Directory the package is written into; set by the constructor, and switched to the internal
	 * files directory by downloadFile after a write failure, so later attempts write there.
	 */
	private String mPckgAddress;
	private String mPackageUrl; // 待下载安装包所在地址
	/**
	 * Expected digest from the server, compared case-insensitively with the MD5 of the finished
	 * file.
	 */
	private String mMD5Code;
	private String mRemVersionCode;
	private String mIsOriented;
	/**
	 * These identifiers are static, so every instance shares them and the latest upgradeChecking
	 * call wins; getUrlParam reads CHANNELCODE, APPKEY and MAC from here.
	 */
	public static String DEVICEID;
	public static String PLATFORMID;
	public static String CHANNELCODE;
	public static String APPKEY;
	public static String MAC;

	private int mLastProgress; // 最后一次更新的下载进度(只需要更新整数部分)，不想每次都更新
	private long mLastSendUpdateProgressTime; // 最后一次发送更新进度的时间
	/**
	 * Remaining retries after a network error; decremented in handleMessage and restored by
	 * doClearWork.
	 */
	private int mRetryTime = DEFAULT_DOWNLOAD_RETRY_TIMES;

	private boolean mIsCheckFinish; // false代表流程还没最终完成，其他情况就是流程结束
	private boolean mIsDownloading; // false代表当前不是处于正在下载过程中

	private File mDownloadFile;

	private AlertDialog mAlertDialog;
	private Thread mDownloadThread;
	/**
	 * Stays -1 if the installed version cannot be read, so any remote version code of 0 or more
	 * then counts as newer.
	 */
	private int mLocalVersionCode = -1;

	/**
	 * Set only after the server reports a newer version; upgradeTread refuses to download without
	 * it.
	 */
	private boolean mEnableUpgrade;
	private OnDownloadResultListener mDownloadResultListener;
	// ////////Handler////////
	private static final int MSG_GET_INFO_FROM_SERVER_ERROR = -1; // 从服务器获取升级信息时发生异常
	private static final int MSG_GET_UPGRADE_INFO = 1; // 获取到服务器的升版本号信息
	public static final int MSG_UPDATE_DWNLD_PROGRESS = 2; // 更新下载进度
	private static final int MSG_NET_WORK_ERROR = 3; // 网络异常
	private static final int MSG_DOWNLOAD_SUCCESS = 4; // 下载成功
	private static final int MSG_DOWNLOAD_FAILED = 5; // 下载失败
	private static final int MSG_INTERRUPT_DOWNLOAD = 6; // 中断下载

	private static final int DEFAULT_DOWNLOAD_RETRY_TIMES = 10; // 默认情况下，下载重试次数为10次

	/**
	 * Request kinds for getUrlParam and handleServerInfo: IS_ORIENTED is the targeting query, the
	 * other two fetch upgrade info with or without the hardware code.
	 */
	private static final int IS_ORIENTED = 20;
	private static final int UPGRADE_ORIENTED = 21;
	private static final int UPGRADE_ALL = 22;

	private static final int ONE_SECOND = 1000;
	private static final String APK_FOLDER_NAME = "ifap";
	private static final String APK_NAME = "ifa.apk";
	private static final String ATTR_STATUS_CODE = "statusCode";
	private static final String ATTR_STATUS_MSG = "statusMsg";
	private static final String ATTR_VERSION_CODE = "versionCode";
	private static final String ATTR_VERSION_NAME = "versionName";
	private static final String ATTR_VERSION_DESCRIPTION = "versionDescription";
	private static final String ATTR_PACKAGE_SIZE = "packageSize";
	private static final String ATTR_PACKAGE_ADDR = "packageAddr";
	private static final String ATTR_PACKAGE_MD5 = "packageMD5";
	private static final String ATTR_UPGRADE_TYPE = "upgradeType";
	private static final String ATTR_APP_ID = "appId";

	private static final String ATTR_IS_ORIENTED = "oriented";
	private static final int HTTP_CONNECT_OK = 200;
	private static final int HTTP_NOT_FOUND = 404;

	private static final String LOG_TAG = "UpgradeManager";

	private static final int BUFFER_SIZE_256 = 256;
	protected static final int BUFFER_SIZE_1K = 1024;
	private static final int BUFFER_SIZE_2K = 2048; // 下载时的读缓存大小
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so handleMessage
	 * runs there and the object must be built on a thread that has a Looper, such as the main
	 * thread.
	 */
	public UpgradeManager(Context context, String url) {
		mContext = context;
		mTMSServerUrl = url;
		mIsCheckFinish = false;
		mEnableUpgrade = false;
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				UpgradeManager.this.handleMessage(msg);
			}
		};
		try {
			// Mounted external storage gives <external storage>/ifap, otherwise <files dir>/ifap
			// is used; if the canonical path cannot be resolved, mPckgAddress stays null.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				StringBuilder sBuilder = new StringBuilder(BUFFER_SIZE_256);
				sBuilder.append(Environment.getExternalStorageDirectory()
						.getCanonicalPath());
				sBuilder.append(File.separator);
				sBuilder.append(APK_FOLDER_NAME);
				sBuilder.trimToSize();
				mPckgAddress = sBuilder.toString();
			} else {
				mPckgAddress = getApkFilePath();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null without a context or when the canonical path cannot be resolved.
	 */
	private String getApkFilePath() {
		if (mContext != null) {
			StringBuilder sBuilder = new StringBuilder(BUFFER_SIZE_256);
			try {
				sBuilder.append(mContext.getFilesDir().getCanonicalPath());
				sBuilder.append(File.separator);
				sBuilder.append(APK_FOLDER_NAME);
				sBuilder.trimToSize();
				return sBuilder.toString();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * Runs on the handler's thread and turns the download thread's messages into actions.
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {

		case MSG_UPDATE_DWNLD_PROGRESS:
			if (mDownloadResultListener != null) {
				mDownloadResultListener.onDownloadResult(msg);
			}
			break;

		case MSG_NET_WORK_ERROR:
			// The post-decrement allows exactly ten retries: starting at 10 the test passes for 10
			// down to 1, leaving 9 down to 0, and the eleventh error finds 0 and clears up
			// instead.
			if (mRetryTime-- >= 1) {
				Log.e(LOG_TAG, "剩余重试次数 : " + mRetryTime);
				if (mDownloadFile != null && mDownloadFile.exists()) {
					mDownloadFile.delete();
				}
				if (mDownloadThread != null) {
					mDownloadThread = null;
				}
				// A new Thread is needed because a finished one cannot be restarted, and the field
				// must point at it because downloadFile polls that field for interruption.
				mDownloadThread = new Thread(new Runnable() {

					@Override
					public void run() {
						downloadFile(mPackageUrl, mPckgAddress, APK_NAME);
					}
				});
				mDownloadThread.start(); // 再次开辟线程来下载app
			} else {
				doClearWork();
			}
			break;

		case MSG_DOWNLOAD_SUCCESS:
			mIsDownloading = false;
			procDwnldPckgComplete();
			break;

		case MSG_DOWNLOAD_FAILED:
			doClearWork();

			break;
		case MSG_INTERRUPT_DOWNLOAD:
			doClearWork();

			break;
		}
	}

	public interface CheckCallBack {
		public boolean OnSuccess();

		public boolean OnFailure();
	}

	/**
	 * Missing context, empty server URL or no network report OnFailure on the caller's thread;
	 * every later callback comes from the worker thread started below.
	 */
	public void upgradeChecking(CheckCallBack c, String deviceid,
			String PlatformID, String channelCode, String appKey, String mac) {
		mCheck = c;
		if (mContext == null) {
			Log.e(LOG_TAG, "mContext为空");
			mCheck.OnFailure();
			return;
		}
		if ("".equals(mTMSServerUrl)) {
			Log.e(LOG_TAG, "升级服务器地址为空");
			mCheck.OnFailure();
			return;
		}
		if (!isConnected()) {
			mIsCheckFinish = true;
			mCheck.OnFailure();
			return;
		}
		// A lookup failure is only logged; the check continues with mLocalVersionCode at -1.
		try {
			mLocalVersionCode = mContext
					.getPackageManager()
					.getPackageInfo(mContext.getPackageName(),
							0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "获取当期应用版本号异常");
			mIsCheckFinish = true;
		}
		DEVICEID = deviceid;
		PLATFORMID = PlatformID;
		CHANNELCODE = channelCode;
		APPKEY = appKey;
		MAC = mac;

		Log.e(LOG_TAG, "获取到当前应用版本号为 : " + mLocalVersionCode);

		// The isOriented reply decides whether the second request asks for targeted info with
		// hardwareCode or for general info; only the second request leads to a callback.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String urlParam = getUrlParam(IS_ORIENTED);
				Log.e(LOG_TAG, "访问升级服务器判断是否定向升级：" + urlParam);
				boolean isNeedUpgrade = handleServerInfo(httpGet(urlParam),
						IS_ORIENTED);
				if (isNeedUpgrade) {
					urlParam = getUrlParam(UPGRADE_ORIENTED);
					Log.e(LOG_TAG, "访问升级服务器(定向升级)：" + urlParam);
					isNeedUpgrade = handleServerInfo(httpGet(urlParam),
							UPGRADE_ORIENTED);
				} else {
					urlParam = getUrlParam(UPGRADE_ALL);
					Log.e(LOG_TAG, "访问升级服务器(全量升级)：" + urlParam);
					isNeedUpgrade = handleServerInfo(httpGet(urlParam),
							UPGRADE_ALL);
				}
			}
		}).start();
	}

	/**
	 * Throws JSONException for text that is not a JSON object; handleServerInfo catches it.
	 */
	public JSONObject getJSON(String param) throws JSONException {
		return new JSONObject(param);
	}

	public boolean isCheckFinish() {
		return mIsCheckFinish;
	}

	/**
	 * interrupt only sets the flag downloadFile checks after each read, so the thread stops after
	 * its current read, while the partial file is deleted right away.
	 */
	public void stopDownload() {
		if (mDownloadThread != null) {
			mDownloadThread.interrupt();
		}
		if (mDownloadFile != null) {
			mDownloadFile.delete();
			mDownloadFile = null;
		}
	}

	/** 升级插件反初始化操作，主要释放资源，清除Handler消息之类 */
	public void unInit() {
		// removeCallbacksAndMessages(null) drops every queued message, so progress and results
		// already posted are never handled.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		mIsCheckFinish = true;
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			Log.e(LOG_TAG, "UI插件handler不再处理异步消息");
		}
	}

	public void upgradeTread() {
		if (mEnableUpgrade) {
			mDownloadThread = new Thread(new Runnable() {

				@Override
				public void run() {
					downloadFile(mPackageUrl, mPckgAddress, APK_NAME);
				}
			});
			mDownloadThread.start();
		} else {
			Log.e(LOG_TAG, "没有可用的安装包更新");
		}
	}

	/**
	 * Only the active network is considered.
	 */
	public boolean isConnected() {
		ConnectivityManager cManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}
		Log.e(LOG_TAG, "当前设备未接入网络，取消系统更新检测");
		return false;
	}

	/** 相应服务器端反馈回来的版本号 */
	private boolean procUpgradeInfo(JSONObject obj) throws Exception {
		int remoteVersionCode;
		if (obj == null) {
			mIsCheckFinish = true; // 从服务器端获取版本号信息失败，则认为流程到此结束
			return false;
		}
		// A missing key or non-numeric code throws, which handleServerInfo treats as no upgrade.
		// Example: remote 12 against local 11 takes the upgrade branch, remote 11 ends the flow.
		mRemVersionCode = obj.getString(ATTR_VERSION_CODE);
		remoteVersionCode = Integer.parseInt(mRemVersionCode);
		if (remoteVersionCode > mLocalVersionCode) {
			// 远程版本号大于本地版本号，提示用户进行下载升版
			mPackageUrl = obj.getString(ATTR_PACKAGE_ADDR);
			if (mPackageUrl != null) {
				// Kept alongside the address so downloadFile can verify the completed file.
				mMD5Code = obj.getString(ATTR_PACKAGE_MD5);
				return true;
			} else {
				mIsCheckFinish = true; // 从服务器端获取版本号信息失败，则认为流程到此结束
			}
		} else { // 没有新的版本提供升级
			mIsCheckFinish = true; // 此时该升级流程也认为已经彻底结束
		}

		return false;
	}

	/** 安装包下载完成后的处理工作 */
	private void procDwnldPckgComplete() {
		mIsDownloading = false;
		// The path is rebuilt from mPckgAddress, which may have moved to internal storage after a
		// write failure.
		String filePath = mPckgAddress + File.separator + APK_NAME;
		File apkFile = new File(filePath);
		if (!apkFile.exists()) {
			Toast.makeText(mContext,
					"procDwnldPckgComplete---> 安装更新的apk时发现该文件不存在", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		try {
			// Gives read access to group and others, which the installer needs when the file sits
			// in the app's private directory.
			Runtime.getRuntime().exec("chmod 644 " + filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		// Required when mContext is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
		mIsCheckFinish = true;
	}

	/** 下载安装包文件 */
	private void downloadFile(String urlStr, String filePath, String fileName) {
		// Runs on the download thread and reports only through mHandler: progress while reading,
		// success or failure after the MD5 check, network error (a retry) on a bad status or
		// IOException, interrupt when stopped.
		InputStream inputStream = null;
		FileOutputStream outStream = null; // 缓存输出流
		HttpURLConnection conn = null;
		try {
			File dirs = new File(filePath);
			if (!dirs.exists()) {
				dirs.mkdirs();
			}
			// The directory becomes traversable by everyone but writable only by the owner.
			dirs.setExecutable(true, false);
			dirs.setWritable(true, true);
			File file = new File(dirs, fileName);
			if (file.exists()) {
				file.delete();
			}
			outStream = new FileOutputStream(file);
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			// Only connecting has a 5 s limit; no read timeout is set here.
			conn.setConnectTimeout(5 * ONE_SECOND);
			inputStream = conn.getInputStream();
			// Recorded so handleMessage, stopDownload and doClearWork can delete the partial file.
			this.mDownloadFile = file;

			int responseCode = conn.getResponseCode();
			Log.e(LOG_TAG, "responseCode = " + responseCode);
			// A status other than 200 is handled like a network error and uses up one retry.
			if (responseCode != HTTP_CONNECT_OK) {
				mHandler.sendEmptyMessage(MSG_NET_WORK_ERROR);
				Log.e(LOG_TAG, "状态码 : " + responseCode + " 发送网络异常消息");
			} else {
				int fileLength = conn.getContentLength();
				Log.e(LOG_TAG, "待下载文件大小 : " + fileLength);
				int size = 0;
				int len = 0;
				byte[] bytes = new byte[BUFFER_SIZE_2K];
				int count = 0;
				// Interruption is checked after each read returns, so a read blocked on the
				// network is not cut short.
				while ((len = inputStream.read(bytes)) != -1) {
					if (mDownloadThread != null
							&& mDownloadThread.isInterrupted()) {
						Log.e(LOG_TAG, "发现线程被中断");
						throw new InterruptedException();
					}
					try {
						outStream.write(bytes, 0, len);
					} catch (IOException e) {
						e.printStackTrace();
						// Later attempts write to the internal files directory; the new
						// IOException reaches the outer catch and triggers a retry.
						mPckgAddress = getApkFilePath();
						Log.e(LOG_TAG, "IO异常, 下载app文件至" + mPckgAddress);
						throw new IOException();
					}
					count += len;
					// Integer percentage: 1024 of 4096 bytes gives 25; with an unknown length it
					// stays 0.
					size = fileLength > 0 ? (int) (((float) count / fileLength) * 100) : 0;
					long curTime = System.currentTimeMillis();
					// A progress message is sent only when the percentage changed and at least one
					// second has passed since the last one; the percentage travels in arg1.
					if (mLastProgress != size
							&& (curTime - mLastSendUpdateProgressTime) >= ONE_SECOND) { // 不想每下载一个字节都更新一次下载进度
						Message.obtain(mHandler, MSG_UPDATE_DWNLD_PROGRESS,
								size, 0).sendToTarget(); // 更新下载进度
						mLastProgress = size; // 将当前的下过进度赋值上去
						mLastSendUpdateProgressTime = curTime;
					}
				}
				// getContentLength returns -1 when the server gives no length, and then any byte
				// count is accepted; only in that case or on an exact match is the MD5 checked and
				// a result posted.
				if (count == fileLength || fileLength < 0) { // 下载大小已经满足了(或服务器未给出大小)，下面检测md5值
					Log.e(LOG_TAG, "下载大小已经满足了, 下面检测md5值");
					String md5Str = FileUtils.getFileMD5String(file);
					Log.e(LOG_TAG, "md5 : " + md5Str);
					// With no expected MD5 the download counts as failed.
					if (mMD5Code != null
							&& mMD5Code.equalsIgnoreCase(md5Str)) {
						Message.obtain(mHandler, MSG_DOWNLOAD_SUCCESS)
								.sendToTarget();
					} else {
						Message.obtain(mHandler, MSG_DOWNLOAD_FAILED)
								.sendToTarget();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "网络异常");
			// Every IOException, including a connect timeout, becomes a retry through
			// MSG_NET_WORK_ERROR.
			mHandler.sendEmptyMessage(MSG_NET_WORK_ERROR);
		} catch (InterruptedException e) { // 强制停止下载apk
			e.printStackTrace();
			Log.e(LOG_TAG, "捕获线程中断异常");
			mHandler.sendEmptyMessage(MSG_INTERRUPT_DOWNLOAD);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * 升级相关的一些数据清除(由于下载失败原因引起) <br>
	 * 1> 下载失败重连次数重置 <br>
	 * 2> 正在被下载的文件清除(如果存在) <br>
	 * 3> 中断下载线程 <br>
	 */
	private void doClearWork() {
		mRetryTime = DEFAULT_DOWNLOAD_RETRY_TIMES;
		mIsDownloading = false;
		if (mDownloadFile != null && mDownloadFile.exists()) {
			mDownloadFile.delete();
			mDownloadFile = null;
		}
		if (mDownloadThread != null) {
			// If the download is still running, the interrupt makes it post
			// MSG_INTERRUPT_DOWNLOAD, which leads here again.
			mDownloadThread.interrupt();
		}
		mIsCheckFinish = true; // 错误了，既然不错升级，也就不能让用户再进行下载等与升级相关的操作了
	}

	/**
	 * Returns the body only for status 200; a null URL, any other status or a transport error
	 * yields null, which handleServerInfo treats as no answer. Each call builds its own client and
	 * shuts its connection manager down in finally.
	 */
	private String httpGet(String urlStr) {
		String result = null;
		if (null == urlStr) {
			Log.e(LOG_TAG, "HttpUtil.httpGet---> urlParam is null !");
			return null;
		}
		HttpGet getRequest = new HttpGet(urlStr);
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(getRequest);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HTTP_CONNECT_OK) {
				// 取出回应字串
				String responseContent = EntityUtils.toString(
						httpResponse.getEntity());
				if (responseContent != null) {
					result = responseContent;
					Log.d(LOG_TAG, "httpGet---> responseContent = "
							+ responseContent);
				}
			} else if (statusCode == HTTP_NOT_FOUND) {
			} else {
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (HttpHostConnectException hhce) {
			hhce.printStackTrace();
		} catch (IOException e) {
			Log.e(LOG_TAG, "HttpUtil::httpGet---> EntityUtils解析错误");
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * Example with local version 11: the targeting query is
	 * <server>/api/apps/isOriented?versionCode=11&channelCode=C&appKey=K&hardwareCode=M; the
	 * general query drops both /isOriented and hardwareCode.
	 */
	private String getUrlParam(int upgradeType) {
		StringBuffer buffer = new StringBuffer(BUFFER_SIZE_1K);
		buffer.append(mTMSServerUrl);
		buffer.append("/api/apps");
		if (upgradeType == IS_ORIENTED) {
			buffer.append("/isOriented");
		}
		buffer.append("?");
		buffer.append("versionCode=");
		buffer.append(String.valueOf(mLocalVersionCode));
		buffer.append("&");
		buffer.append("channelCode=");
		buffer.append(CHANNELCODE);
		buffer.append("&");
		buffer.append("appKey=");
		buffer.append(APPKEY);
		if (upgradeType == IS_ORIENTED || upgradeType == UPGRADE_ORIENTED) {
			buffer.append("&");
			buffer.append("hardwareCode=");
			buffer.append(MAC);
		}
		buffer.trimToSize();
		return buffer.toString();
	}

	/**
	 * For IS_ORIENTED it only returns the targeting answer and never calls back, and a missing
	 * reply or parse error returns false so the general query runs. For the other types it calls
	 * OnSuccess or OnFailure exactly once and always returns false.
	 */
	private boolean handleServerInfo(String str, int upgradeType) {
		if (str != null) {
			JSONObject obj = null;
			boolean enable = false;
			try {
				obj = getJSON(str);
				if (upgradeType == IS_ORIENTED) {
					return procIsOrientedInfo(obj);
				}
				enable = procUpgradeInfo(obj);
			} catch (Exception e1) {
				e1.printStackTrace();
				if (upgradeType == IS_ORIENTED) {
					return false; // 无法判断是否定向升级, 按全量升级检测
				}
			}
			if (enable) {
				Log.e(LOG_TAG, "有新版本可以更新");
				// Set before OnSuccess so a callback that at once calls upgradeTread finds the
				// download enabled.
				mEnableUpgrade = true;
				mCheck.OnSuccess();
			} else {
				Log.e(LOG_TAG, "没有新版本可以更新");
				mCheck.OnFailure();
				return false;
			}
		} else if (upgradeType == IS_ORIENTED) {
			return false; // 同上
		} else {
			mCheck.OnFailure();
			mIsCheckFinish = true;
			return false;
		}
		return false;
	}

	private boolean procIsOrientedInfo(JSONObject obj) throws Exception {
		if (obj == null) {
			mIsCheckFinish = true; // 从服务器端获取版本号信息失败，则认为流程到此结束
			return false;
		}
		// A missing oriented key throws and is caught as not targeted; only the exact value
		// "enable" selects targeted info.
		mIsOriented = obj.getString(ATTR_IS_ORIENTED);
		if (mIsOriented.equals("enable")) {
			Log.i(LOG_TAG, "-------->>>>>>>>定向升级");
			return true;
		}
		return false;
	}
	
	public interface OnDownloadResultListener {
		/**
		 * Receives only progress messages, with the percentage from 0 to 100 in msg.arg1.
		 */
		void onDownloadResult(Message msg);
	}

	/**
	 * Called on the handler's thread; null turns progress delivery off.
	 */
	public void setOnDownloadResultListener(OnDownloadResultListener l) {
		mDownloadResultListener = l;
	}

}
