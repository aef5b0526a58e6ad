/*
 * Callbacks through which a download task reports progress, completion, failure, pause and user
 * cancellation to whoever created it.
 */
package com.download;

public interface DownLoadListener {
	//下载进度通知
	void onProgress(DownLoadTask task, long length, long alreadyLength,
			long totalLength);

	//下载完成通知
	void onSuccess(DownLoadTask task, long totalLength);

	//下载失败通知
	void onFailed(DownLoadTask task);

	//下载暂停通知
	void onPaused(DownLoadTask task);

	//下载被用户取消通知
	void onCanceled(DownLoadTask task);
}
