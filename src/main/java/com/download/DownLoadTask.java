package com.download;

import android.net.Uri;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.view.ProgressMonitor;
import com.lanrerio.utils.FileUtils;

import java.io.File;

/**
 * One file download of the JS bridge, to TNI_DOWNLOAD/<file name> under the app layer's root
 * folder. The transfer is the sandbox's HttpService.download, which writes "<file>.part" and
 * resumes it with a Range request; pausing stops the transfer and keeps the part file.
 */
public class DownLoadTask {
	private final DownLoadListener listener;
	private final String url;
	private volatile int downloadStatus = DownLoadService.DOWNLOAD_STATUS_WAITING;

	public DownLoadTask(DownLoadListener listener, String url) {
		this.listener = listener;
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public static File getSavePath(String url) {
		return new File(FileUtils.getRootFile(), "TNI_DOWNLOAD/" + Uri.parse(url).getLastPathSegment());
	}

	public static File getSaveTempPath(String url) {
		return new File(getSavePath(url).getAbsolutePath() + ".part");
	}

	/** Starts the transfer on its own thread; the listener hears its progress and how it ends. */
	public void execute() {
		downloadStatus = DownLoadService.DOWNLOAD_STATUS_DOWNLOADING;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean done = CAPManager.getLastGlobalSandbox().httpService.download(url, getSavePath(url), new Monitor());
				if (done) {
					downloadStatus = DownLoadService.DOWNLOAD_STATUS_COMPLETED;
					listener.onSuccess(DownLoadTask.this, getSavePath(url).length());
				} else if (downloadStatus == DownLoadService.DOWNLOAD_STATUS_SUSPEND) {
					listener.onPaused(DownLoadTask.this);
				} else {
					downloadStatus = DownLoadService.DOWNLOAD_STATUS_FAILED;
					listener.onFailed(DownLoadTask.this);
				}
			}
		}).start();
	}

	/** Stops a running transfer at its next block. */
	public void pauseDownLoad() {
		if (downloadStatus == DownLoadService.DOWNLOAD_STATUS_DOWNLOADING) {
			downloadStatus = DownLoadService.DOWNLOAD_STATUS_SUSPEND;
		}
	}

	/** Reports each block with the speed in kB/s since this run began. */
	private class Monitor implements ProgressMonitor {
		private final long start = System.currentTimeMillis();
		private long total;
		private long initial;
		private long already;

		@Override
		public void init(long maxValue) {
			init(maxValue, 0);
		}

		@Override
		public void init(long maxValue, long initValue) {
			total = maxValue;
			initial = already = initValue;
		}

		@Override
		public long perform(long step) {
			if (downloadStatus != DownLoadService.DOWNLOAD_STATUS_DOWNLOADING) {
				throw new IllegalStateException("paused");
			}
			already += step;
			long millis = Math.max(1, System.currentTimeMillis() - start);
			listener.onProgress(DownLoadTask.this, (already - initial) * 1000 / 1024 / millis, already, total);
			return already;
		}

		@Override
		public void done() {
		}

		@Override
		public void cancel() {
		}
	}
}
