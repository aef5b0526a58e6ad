/*
 * Keeps one shared download queue whose head is the task being executed, together with the
 * listener that every task reports back to. Starting a URL removes and pauses the current head,
 * puts a new task for that URL at index 0 and executes it. Pause and cancel look up the first
 * queued task with a matching URL, remove it and pause it; cancel also deletes the finished and
 * temporary files. A status query uses the queued task when there is one, and otherwise infers the
 * status from which files exist on disk. The listener takes tasks out of the queue when they end
 * or pause, and forwards progress and status maps to HtmlInterface.
 */
package com.download;

import android.util.Log;

import com.solrotor.tni.cus.widget.HtmlInterface;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DownLoadService {
	public static DownLoadService instance;

	private DownLoadService() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static DownLoadService getInstance() {
		if (instance == null)
			instance = new DownLoadService();
		return instance;
	}

	/**
	 * The loops below iterate over a copy of this list, so removals made by listener callbacks
	 * during the loop do not disturb the iteration.
	 */
	private List<DownLoadTask> queue = Collections.synchronizedList(new ArrayList<DownLoadTask>());

	/**
	 * Holds the last task started by checkAndStartNext; nothing here resets it to null when that
	 * task ends or leaves the queue.
	 */
	private DownLoadTask currentTask = null;

	/**
	 * 启动队列中的第一个下载任务
	 */
	public void checkAndStartNext() {
		// Only the head is executed; on an empty queue nothing starts and currentTask keeps its
		// old value.
		if (queue.size() > 0) {
			currentTask = queue.get(0);
			currentTask.execute();
		}
	}

	/**
	 * 把下载任务添加到下载队列，并发送下载
	 */
	public synchronized void startDownLoad(String url) {
		// A second request for a URL that is already downloading is ignored; a queued task for the
		// same URL in any other status does not stop a new task from being created.
		for (DownLoadTask dt : new ArrayList<DownLoadTask>(queue)) {
			if (url.equals(dt.getUrl())
					&& dt.getDownloadStatus() == DOWNLOAD_STATUS_DOWNLOADING) {
				return;
			}
		}
		// The running task is dropped from the queue rather than moved back, so it will not resume
		// by itself. Example: queue [A] with A current; startDownLoad(B) pauses A and leaves [B],
		// then executes B.
		if (currentTask != null) {
			queue.remove(currentTask);
			currentTask.pauseDownLoad();
		}
		queue.add(0, new DownLoadTask(downLoadListener, url));
		checkAndStartNext();
		Log.i("tag", "start====speed: 0kb");

	}

	// 暂停某一条文件下载
	public synchronized void pauseDownLoad(String url) {
		// Only the first task with this URL is paused; when none is queued, the method only logs.
		DownLoadTask task = null;
		for (DownLoadTask dt : new ArrayList<DownLoadTask>(queue)) {
			if (url.equals(dt.getUrl())) {
				task = dt;
				break;
			}
		}

		if (task != null) {
			queue.remove(task);
			task.pauseDownLoad();
		}
		Log.i("tag", "pause====speed: 0kb");
	}

	/**
	 * 获取定位下载线程的状态
	 * 
	 * @param url
	 * @return
	 */
	public int getStatus(final String url) {
		DownLoadTask task = null;
		for (DownLoadTask dt : new ArrayList<DownLoadTask>(queue)) {
			if (url.equals(dt.getUrl())) {
				task = dt;
				break;
			}
		}
		// A queued task's own status wins over anything found on disk.
		if (task != null) {
			return task.getDownloadStatus();
		} else {
			try {
				final File savePath = DownLoadTask.getSavePath(url);
				// The filter keeps a listed file when the save path ends with that file's absolute
				// path, which picks out the finished file in its directory; listFiles returns null
				// if the directory is missing.
				File[] saveFile = savePath.getParentFile().listFiles(
						new FileFilter() {
							@Override
							public boolean accept(File pathname) {
								if (savePath.getAbsolutePath().endsWith(
										pathname.getAbsolutePath())) {
									return true;
								} else {
									return false;
								}
							}
						});
				// The order is: finished file present gives COMPLETED, else temp file present
				// gives SUSPEND, else DEFAULT; any exception also ends in DEFAULT.
				if (saveFile != null && saveFile.length > 0) {
					return DownLoadService.DOWNLOAD_STATUS_COMPLETED;
				} else {
					final File saveTempPath = DownLoadTask
							.getSaveTempPath(url);
					File[] saveTempFile = saveTempPath.getParentFile()
							.listFiles(new FileFilter() {
								@Override
								public boolean accept(File pathname) {
									if (saveTempPath.getAbsolutePath().endsWith(
											pathname.getAbsolutePath())) {
										return true;
									} else {
										return false;
									}
								}
							});
					if (saveTempFile != null && saveTempFile.length > 0) {
						return DownLoadService.DOWNLOAD_STATUS_SUSPEND;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return DownLoadService.DOWNLOAD_STATUS_DEFAULT;
		}
	}

	// 取消某一条文件下载并删除其文件
	public synchronized void cancelDownLoad(String url) {
		DownLoadTask task = null;
		for (DownLoadTask dt : new ArrayList<DownLoadTask>(queue)) {
			if (url.equals(dt.getUrl())) {
				task = dt;
				break;
			}
		}

		if (task != null) {
			queue.remove(task);
			// Only a task that is downloading is paused; a task in any other status is just
			// removed from the queue.
			if (task.getDownloadStatus() == DOWNLOAD_STATUS_DOWNLOADING) {
				task.pauseDownLoad();
			}
		}
		// 删除已下载文件和临时文件
		if (url != null) {
			// Deletion runs even when no task for the URL was queued, so afterwards getStatus
			// reports DEFAULT for it unless a task is queued again.
			File tempfile = DownLoadTask.getSavePath(url);
			if (tempfile.exists()) {
				tempfile.delete();
			}
			tempfile = DownLoadTask.getSaveTempPath(url);
			if (tempfile.exists()) {
				tempfile.delete();
			}
		}
	}

	// 0初始化状态, 1正在等待, 2正在下载, 3暂停下载 ,4下载完成 5下载失败
	public static final int DOWNLOAD_STATUS_DEFAULT = 0;

	public static final int DOWNLOAD_STATUS_WAITING = 1;

	public static final int DOWNLOAD_STATUS_DOWNLOADING = 2;

	public static final int DOWNLOAD_STATUS_SUSPEND = 3;

	public static final int DOWNLOAD_STATUS_COMPLETED = 4;

	public static final int DOWNLOAD_STATUS_FAILED = 5;

	/**
	 * Two fixed decimals with at least one integer digit, e.g. 0.5 becomes "0.50".
	 */
	DecimalFormat format = new DecimalFormat("#0.00");

	/**
	 * One listener instance is passed to every task. Its map is reused across all callbacks, so
	 * keys persist: "filePath" set on success stays in later progress maps, and "status" from
	 * progress stays in the success map.
	 */
	private DownLoadListener downLoadListener = new DownLoadListener() {
		HashMap<String, String> hashMap = new HashMap<String, String>();

		// 文件下载进度通知
		@Override
		public void onProgress(DownLoadTask task, final long length,
				long alreadyLength, long totalLength) {
			// Floating division; a totalLength of 0 yields NaN or Infinity instead of throwing.
			// Example: 5242880 of 10485760 bytes gives 0.5, then "50.00%", "5.00" MB and "10.00"
			// MB.
			final double precent = alreadyLength / (totalLength * 1.0d);
			System.out.println(precent + "  " + alreadyLength + "===="
					+ totalLength + "==");
			String progressPercent = format.format(precent * 100.0d) + "%";
			String downloadedSize = format
					.format(alreadyLength / (1024 * 1024.0d));
			String totalSize = format.format(totalLength / (1024 * 1024.0d));
			Log.i("tag", "==============" + progressPercent + "=========" + downloadedSize
					+ "MB  TOTAL:" + totalSize + "====speed:" + length + "kb");
			hashMap.put("downloadedsize", downloadedSize);
			hashMap.put("totalsize", totalSize);
			hashMap.put("status",  String.valueOf(DOWNLOAD_STATUS_DOWNLOADING));
			// The raw length argument is sent as the speed value, the same number the log labels
			// as kb.
			hashMap.put("networkSpeed",  String.valueOf(length));
			hashMap.put("url",  task.getUrl() );
			HtmlInterface.down(hashMap);
		}

		// 下载完成
		@Override
		public void onSuccess(DownLoadTask task, long totalLength) {
			// Success sends two messages: the size map, which carries the file path, and a
			// separate status map that has no url key.
			queue.remove(task);
			String totalSize = format.format(totalLength / (1024 * 1024.0d));
			hashMap.put("downloadedsize", totalSize);
			hashMap.put("totalsize", totalSize);
			hashMap.put("networkSpeed", "0");
			hashMap.put("filePath",  DownLoadTask.getSavePath(task.getUrl()).getAbsolutePath());
			hashMap.put("url",  task.getUrl() );
			HtmlInterface.down(hashMap);
			HashMap<String,Object> hashMap2=new HashMap<String, Object>();
			hashMap2.put("status", DOWNLOAD_STATUS_COMPLETED);
			HtmlInterface.downStatus(hashMap2);
		}

		// 下载失败
		@Override
		public void onFailed(DownLoadTask task) {
			queue.remove(task);
			HashMap<String,Object> hashMap2=new HashMap<String, Object>();
			hashMap2.put("status", DOWNLOAD_STATUS_FAILED);
			hashMap2.put("url",  task.getUrl() );
			HtmlInterface.downStatus(hashMap2);
		}

		// 下载被暂停
		@Override
		public void onPaused(DownLoadTask task) {
			queue.remove(task);
			HashMap<String,Object> hashMap2=new HashMap<String, Object>();
			hashMap2.put("status", DOWNLOAD_STATUS_SUSPEND);
			hashMap2.put("url",  task.getUrl() );
			HtmlInterface.downStatus(hashMap2);
		}

		// 下载被用户取消
		@Override
		public void onCanceled(DownLoadTask task) {
			queue.remove(task);
			HashMap<String,Object> hashMap2=new HashMap<String, Object>();
			// Cancellation reports the same SUSPEND status as a pause, so a receiver cannot tell
			// the two apart.
			hashMap2.put("status", DOWNLOAD_STATUS_SUSPEND);
			hashMap2.put("url",  task.getUrl() );
			HtmlInterface.downStatus(hashMap2);
		}
	};
}
