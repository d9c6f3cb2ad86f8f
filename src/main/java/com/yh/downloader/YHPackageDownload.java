/*
 * Runs a queue of file downloads configured by JSON, keeping all state in static fields shared by
 * the UI thread and polling threads. init loads manifest files into downLoadItems; a background
 * scan drops files already on disk, fires an init event and starts downloading on the UI thread.
 * Up to max_download_task loaders run at once, each finished one returning through
 * loadOverCallbackHandler to be counted or parked in failTaskList before the next load. Failures
 * are retried once nothing is pending, and when every list is empty a final event fires and state
 * is cleared.
 */
package com.yh.downloader;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.yh.commonutil.EvtData;
import com.yh.commonutil.ReqData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import okhttp3.OkHttpClient;

public class YHPackageDownload {

	private static final int EvtInit = 1001;
	private static final int EvtTips = 1002;
	private static final int EvtProgress = 1003;
	private static final int TipsNoEnough = 1;

	private static int max_download_task = 2 ;

	private static Activity _context;
	private static String _resDir;
	private static String _resDir2;
	private static String _subPath;
	private static String _subPath2;
	
	
	
	/**
	 * Loaders now running; compared against max_download_task before each start.
	 */
	private static final ArrayList<YHPackageOkHttpDownloadItem> allTaskList = new ArrayList<YHPackageOkHttpDownloadItem>();
	private static final ArrayList<YHPackageOkHttpDownloadItem> failTaskList = new ArrayList<YHPackageOkHttpDownloadItem>();
	/**
	 * Items not yet given a loader; loadNextTask takes them from the end.
	 */
	private static final ArrayList<YHDownloadItem> downLoadItems = new ArrayList<YHDownloadItem>();
	
	private static final ArrayList<String> serverUrlList = new ArrayList<String>();
	
	private static float _currentCount = 0;
	private static float _totalCount = 0;

	private static long _currentSize = 0;
	private static long _totalSize = 0;

	/**
	 * While false, loadNextTask starts nothing; running loaders are left alone.
	 */
	private static boolean _isLoading = true;
	private static boolean _isWifiDownload = true;

	/**
	 * Consecutive-outcome streaks, each zeroed by the other outcome; the fail streak sets the
	 * retry delay and the success streak feeds loadAgain.
	 */
	private static int _isSuccessCount = 0;
	private static int _isFailCount = 0;

	private static boolean _isWifiNow = true;
	private static boolean _isThreadRunning = true;
	/**
	 * Set when loadNextTask skips a start for lack of Wi-Fi; the timer thread clears it and
	 * resumes once Wi-Fi returns.
	 */
	private static boolean _waitWifi = false;
	private static boolean _isSizeEnough = true;
	/**
	 * Never cleared once set, so the low-space tip fires at most once.
	 */
	private static boolean _isNotEnoughSizeTipsShowAlready = false;

	private static int serverUrlListCount = 1;
	private static final Object listLock = new Object();
	private static int _minMemorySize = 100; // 最小外存空间，默认100
	private static boolean _checkMd5 = true;
	private static EvtData _evtData = new EvtData(55);

	private static OkHttpClient _client;

	private static void LogInfo(String log) {
		Log.d("YHDownload", log);
	}

	/**
	 * Type 2 items are always appended. A type 1 item is dropped if any queued item shares its
	 * subName, so a name in both manifests keeps only its type 2 entry, as res_file2 is read
	 * first.
	 */
	private static void addDownloadItem(String subName, String md5, long size,int resType) {
		if (subName == null) {
			return;
		}

		if (resType == 2) {
			YHDownloadItem item = new YHDownloadItem(subName, (_resDir2 + subName), md5, size,resType);
			downLoadItems.add(item);
			LogInfo("2 Add DownloadItem:" + subName + "," + md5 + "," + size + "," + _resDir2);
		}
		if (resType == 1) {
			for (int i = downLoadItems.size() - 1; i >= 0; i--) {
				if(subName.equals(downLoadItems.get(i).subName)){
					return;
				}
			}

			YHDownloadItem item = new YHDownloadItem(subName, (_resDir + subName), md5, size,resType);
			downLoadItems.add(item);
			LogInfo("1 Add DownloadItem:" + subName + "," + md5 + "," + size + "," + _resDir);
		}

	}

	public static String GetSubPath() {
		return _subPath;
	}
	public static String GetSubPath2() {
		return _subPath2;
	}

	/**
	 * A missing or unreadable file is only logged; items read before an error stay queued.
	 */
	private static void addTaskByFile(String fileName,int resType) {
		try (InputStreamReader read = new InputStreamReader(new FileInputStream(fileName));
				BufferedReader bufferedReader = new BufferedReader(read)) {
			String lineTxt = null;
			while ((lineTxt = bufferedReader.readLine()) != null) {
				// Each line is "subName,md5,size", and lines with fewer than three fields or a size
				// that fails to parse are skipped.
				String[] v = lineTxt.split(",");
				if (v.length < 3) {
					continue;
				}

				String subName = v[0];
				String md5 = v[1];
				long size;
				try {
					size = Long.parseLong(v[2]);
				} catch (NumberFormatException e) {
					Log.e("YHDownload", "Add TaskByFile:" + fileName + " bad size:" + lineTxt);
					continue;
				}

				addDownloadItem(subName, md5, size,resType);
			}
		}catch (Exception e) {
			Log.e("YHDownload", "Add TaskByFile:" + fileName + " Exception", e);
		}
	}

	/**
	 * Turns backslashes into slashes and ensures a trailing slash: c:\a\b becomes c:/a/b/, and an
	 * empty string becomes /. The argument must not be null.
	 */
	private static String pathInRule(String res) {

		res = res.replace('\\', '/');
		if (res.endsWith("/")) {
			return res;
		} else {
			return res + "/";
		}
	}

	/*
	 * res_dir: 资源保存在本地的路径，只需要传递路径，如c:/aabb/path/. You should create path by
	 * yourself. res_file: 需要下载的资源列表路径（包含文件名）.
	 */
	public static void init(String json) {
		
		ReqData config = ReqData.getData(json);
		
		_resDir = config.asString("res_dir", null);
		_resDir = pathInRule(_resDir);
		
		_resDir2 = config.asString("res_dir2", "");
		_resDir2 = pathInRule(_resDir2);

		_client = new OkHttpClient();

		_context = UnityPlayer.currentActivity;
		_isWifiNow = YHPackageUtil.isWifi(_context);
		_isWifiDownload = config.asBoolean("wifi_download",true);
		_minMemorySize = config.asInt("min_size",100);
		
		_subPath = config.asString("sub_path", "");
		_subPath = pathInRule(_subPath);
		
		_subPath2 = config.asString("sub_path2", "");
		_subPath2 = pathInRule(_subPath2);
		
		
		String resFile2 = config.asString("res_file2", null);
		// res_file2 is read only if it exists; a missing res_file is just logged by addTaskByFile.
		if (resFile2 != null && (new File(resFile2)).exists()) {
			addTaskByFile(resFile2,2);
		}
		
		String resFile = config.asString("res_file",null);
		if (resFile != null) {
			addTaskByFile(resFile,1);
		}
		
		max_download_task = config.asInt("thread_count",3);
		_checkMd5 = config.asBoolean("check_md5",false);

		LogInfo("Init with ResDir:" + _resDir + ",FileName:" + resFile + ",FileCount:" + downLoadItems.size() + ",minSize" + _minMemorySize + ",SubPath:" + _subPath);
		LogInfo("ThreadCount is:" + max_download_task + ",UseWifiDownload:" + _isWifiDownload + 
				",isWifiNow:" + _isWifiNow + ",CheckMd5:" + _checkMd5);

		// Keys url0 to url(N-1) are read; absent ones are skipped, so url_count 3 without url1
		// yields two URLs.
		int urlCount = config.asInt("url_count",0);
		for (int i = 0; i < urlCount; i++) {

			String url = config.asString("url" + i,null);
			if (url != null) {
				url = pathInRule(url);
				serverUrlList.add(url);
			}

			LogInfo("Init Add Url:" + url);
		}
		serverUrlListCount = serverUrlList.size();
		// reset _currentCount and _currentSize in a background thread
			checkSameApkRes();
	}

	private static void checkSameApkRes() {

		// The scan walks backwards so removing index i never shifts an unvisited item. _totalSize
		// sums every item; those already present (type 1 by isDownloaded, type 2 by isDownloaded2
		// with the md5) count as done and are removed.
		Thread thread = new Thread(() -> {
			_currentCount = 0;
			_currentSize = 0;
			_totalCount = downLoadItems.size();
			for (int i = downLoadItems.size() - 1; i >= 0; i--) {
				YHDownloadItem item = downLoadItems.get(i);
				_totalSize += item.size;

				if (item.resType ==1 && item.isDownloaded()) {
					_currentSize += item.size;
					downLoadItems.remove(i);
					_currentCount++;
				}
				if(item.resType ==2){
					try {
						if (item.isDownloaded2(item.md5)) {
							_currentSize += item.size;
							downLoadItems.remove(i);
							_currentCount++;
						}
					}catch (Exception e){
						// A failed md5 check leaves the item queued, so it is downloaded again.
						Log.e("YHDownload", "Check md5:" + item.path + " Exception", e);
					}
				}
			}

			LogInfo("Download Count:" + _totalCount + ",totalSize:" + _totalSize);
			LogInfo("Already Download Count:" + _currentCount + ",size:" + _currentSize);

			_evtData.reset(EvtInit);
			_evtData.putInt("count", (int) _totalCount);
			_evtData.putLong("size", _totalSize);
			_evtData.putInt("current_count", (int) _currentCount);
			_evtData.putLong("current_size", _currentSize);
			_evtData.putBoolean("completed", downLoadItems.size() == 0);
			_evtData.fire();

			
			// beginDownload runs on the UI thread, where the polling threads also post their
			// resume calls.
			UnityPlayer.currentActivity.runOnUiThread(()-> beginDownload());
			

		});

		thread.start();
	}

	public static void loadOverCallbackHandler(YHPackageOkHttpDownloadItem loader) {
		singleTaskOverHandler(loader);
	}

	/**
	 * An out-of-range index falls back to the first URL: with two URLs, index 5 returns url0.
	 */
	public static String GetNewUrl(int index) {
		if (index >= 0 && index < serverUrlList.size()) {
			return serverUrlList.get(index);
		}
		return serverUrlList.get(0);
	}

	public static boolean isWifi(String json) {
		return YHPackageUtil.isWifi(_context);
	}

	public static void StopTask(String json)
	{
		ReqData config = ReqData.getData(json);
		StopTask(config.asBoolean("stop",true));
	}
	
	/**
	 * Stopping only blocks new starts; resuming fills free slots at once.
	 */
	private static void StopTask(boolean stop) {
		_isLoading = !stop;
		LogInfo("Set Loading:" + _isLoading);
		if (_isLoading) {
			continueToNextTask();
		}
	}

	private static void showNotEnoughSizeTips() {
		if (_isNotEnoughSizeTipsShowAlready) {
			return;
		}
		_isNotEnoughSizeTipsShowAlready = true;

		_evtData.reset(EvtTips);
		_evtData.putInt("tips",TipsNoEnough);
		_evtData.putInt("min_size",_minMemorySize);
		_evtData.fire();
	}

	/**
	 * Calls loadTask once per free slot: with a cap of 3 and one loader running, twice.
	 */
	private static void continueToNextTask() {
		// 根据线程数启动下载线程
		for (int i = allTaskList.size(); i < max_download_task; i++) {
			loadTask();
		}
	}
	
	private static boolean _isBeginTask = false;

	/**
	 * For Wi-Fi-only downloads without Wi-Fi, start is deferred to a polling thread.
	 */
	private static void beginDownload() {
		if (_isBeginTask) {
			return;
		}
		_isWifiNow = YHPackageUtil.isWifi(_context);
		LogInfo("BeginDownload,IsWifiDownload:" + _isWifiDownload + ",isWifiNow:" + _isWifiNow);

		// 仅wifi下载时，等待wifi后再开始
		if (_isWifiDownload && !_isWifiNow) {
			waitWifiToContinue();
		} else {
			beginTask();
		}
	}

	/**
	 * Runs once. Finishes at once if nothing is pending; on low external space shows the tip and
	 * leaves resuming to the timer; otherwise starts the first loaders and, for Wi-Fi-only
	 * downloads, the timer.
	 */
	private static void beginTask() {
		if (_isBeginTask) {
			return;
		}
		_isBeginTask = true;
		
		if (isAllLoaded()) {
			allLoadOverHandler();
			return;
		}

		_isSizeEnough = YHPackageUtil.isExternalMemorySizeEnough(_minMemorySize);
		if (!_isSizeEnough) {
			showNotEnoughSizeTips();
			// The timer continues the download once enough space is free.
			checkWifiOnTimer();
			return;
		}

		// 根据线程数启动下载线程
		for (int i = 0; i < max_download_task && i < downLoadItems.size(); i++) {
			loadNextTask();
		}

		if (_isWifiDownload)
			checkWifiOnTimer();
	}

	/**
	 * Every 10 seconds until clean, refreshes Wi-Fi and space state, fires the tip when space runs
	 * short, and resumes loading when space returns after the tip or when Wi-Fi returns for a
	 * waiting start.
	 */
	private static void checkWifiOnTimer() {
		Thread thread = new Thread(() -> {
			while (_isThreadRunning) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// clean clears _context when the download ends during the sleep.
				Activity context = _context;
				if (context == null) {
					break;
				}
				_isWifiNow = YHPackageUtil.isWifi(context);
				_isSizeEnough = YHPackageUtil.isExternalMemorySizeEnough(_minMemorySize);

				if (!_isSizeEnough && !_isNotEnoughSizeTipsShowAlready) {
					context.runOnUiThread(() -> showNotEnoughSizeTips());
				} else if (_isSizeEnough && _isNotEnoughSizeTipsShowAlready) {
					context.runOnUiThread(() -> continueToNextTask());
				}

				if (_isWifiNow && _waitWifi) {
					_waitWifi = false;
					context.runOnUiThread(() -> continueToNextTask());
				}
			}
		});
		thread.start();
	}

	/**
	 * Polls every 10 seconds and exits only when Wi-Fi appears, then runs beginTask on the UI
	 * thread.
	 */
	private static void waitWifiToContinue() {

		Thread thread = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				_isWifiNow = YHPackageUtil.isWifi(_context);
				if (_isWifiNow) {
					_context.runOnUiThread(() -> beginTask());
					break;
				}
			}
		});
		thread.start();
	}

	/**
	 * A success adds to progress and disposes the loader; a failure resets it and queues it for
	 * retry. A null loader only triggers the next load.
	 */
	private static void singleTaskOverHandler(YHPackageOkHttpDownloadItem loader) {
		if (loader != null) {
			allTaskList.remove(loader);
			if (loader.isSuccess) {
				_currentCount++;
				_isSuccessCount++;
				_isFailCount = 0;
				_currentSize += loader.item.size;
				loader.dispose();
			} else {
				_isSuccessCount = 0;
				_isFailCount++;
				loader.resetInfo();
				failTaskList.add(loader);
			}
		}

		// 连续失败越多，重试前等待越久
		if (_isFailCount > 20) {

			if (_isFailCount > 200) {
				delayToloadTask(100l);
			} else if (_isFailCount > 100) {
				delayToloadTask(70l);
			} else if (_isFailCount > 70) {
				delayToloadTask(50l);
			} else if (_isFailCount > 40) {
				delayToloadTask(30l);
			} else {
				delayToloadTask(15l);
			}
			return;
		}

		loadTask();
	}

	/**
	 * time is in seconds. The no-argument Handler binds to the calling thread's Looper, so the
	 * caller's thread needs one.
	 */
	private static void delayToloadTask(long time) {
		Handler handler = new Handler();
		handler.postDelayed(() -> loadTask(), time * 1000l);
	}

	private static void loadTask() {
		if (allTaskList.size() < max_download_task) {

			loadNextTask();
		}
	}

	private static void reportProgress(boolean completed) {
		_evtData.reset(EvtProgress);
		_evtData.putInt("count", (int) _totalCount);
		_evtData.putLong("size", _totalSize);
		_evtData.putInt("current_count", (int) _currentCount);
		_evtData.putLong("current_size", _currentSize);
		_evtData.putBoolean("completed", completed);
		_evtData.fire();
	}

	public static void progress(String json) {
		reportProgress(isAllLoaded());
	}

	/**
	 * Skips if stopped, if Wi-Fi is required but absent (flagging _waitWifi), or if space is
	 * short. Otherwise it starts the last pending item, else retries the oldest failure, else
	 * finishes when every list is empty.
	 */
	private static void loadNextTask() {
		if (!_isLoading) {
			return;
		}
		if (_isWifiDownload && !_isWifiNow) {
			_waitWifi = true;
			return;
		}

		if (!_isSizeEnough) {
			return;
		}

		// Drops items that appeared on disk since queueing; walking backwards keeps removal from
		// skipping items.
		for (int i = downLoadItems.size() -1 ; i >= 0; i--) {
			if(downLoadItems.get(i).isDownloaded()){
				downLoadItems.remove(i);
			}
		}
		
		int count = downLoadItems.size();
		if (count > 0) {
			YHDownloadItem dlItem = downLoadItems.remove(count - 1);

			YHPackageOkHttpDownloadItem loader = new YHPackageOkHttpDownloadItem(_client, dlItem, _checkMd5, serverUrlListCount);

			try {
				allTaskList.add(loader);
				loader.start();
				return;
			} catch (Exception e) {
				LogInfo("Load file exception---------------" + e.getMessage());
				allTaskList.remove(loader);
				loader.resetInfo();
				failTaskList.add(loader);
			}
		}

		if (failTaskList.size() > 0) {
			try {
				YHPackageOkHttpDownloadItem loader = failTaskList.remove(0);
				allTaskList.add(loader);
				loader.loadAgain(_isSuccessCount > 10);
				return;
			} catch (Exception e) {
				LogInfo("Load fail File exception---------------" + e.getMessage());
			}
		}

		if (isAllLoaded()) {
			LogInfo("Load All File Completed");
			allLoadOverHandler();
		}
	}

	private static boolean isAllLoaded() {
		if (allTaskList.size() == 0 && failTaskList.size() == 0 && downLoadItems.size() == 0) {
			return true;
		}
		return false;
	}

	private static void allLoadOverHandler() {
		reportProgress(true);
		clean();
	}

	/**
	 * The timer thread exits on its next tick, seeing _context null; counters and the _isBeginTask
	 * flag are not reset.
	 */
	private static void clean() {
		allTaskList.clear();
		failTaskList.clear();
		downLoadItems.clear();

		_context = null;
		_client = null;
		_isThreadRunning = false;
	}
}
