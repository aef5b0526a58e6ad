/*
 * Downloads one file at a time into FileUtils.getRootFile(), resuming from the file's length when
 * SharedPerfHelper holds a value for the URL. start decodes the URL, names the file after its last
 * slash and submits a MyThread if none is current; stop clears isDown and thread so the copy loop
 * ends. The worker gets the content length with a separate GET, requests the rest with a Range
 * header, writes through a RandomAccessFile and about once a second pushes sizes and speed to
 * HtmlInterface.down. When the file length equals the content length it reports the path and marks
 * the stored file id finish.
 */
package com.lanrerio.utils;

import android.os.Handler;
import android.util.Log;

import com.hp.eos.android.conf.CAPManager;
import com.solrotor.tni.cus.widget.HtmlInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A resumable single-file downloader.
 */
public class OKManager {
    private long downLoadSize;
    private String totalSizebyMB, name;
    private File file;
    private long downLoadSizeBefore = 0;
    private RandomAccessFile raf;
    /**
     * Worker that currently owns the download; each worker compares it with the reference it
     * captured, so after stop or a newer start an old worker stops writing and never clears the
     * newer one.
     */
    private volatile MyThread thread;
    /**
     * Set by start and cleared by stop; the copy loop checks it on every read.
     */
    private volatile boolean isDown = false;
    public String path;
    private long totalSize = 0;
    private HashMap<String, String> hashMap = new HashMap<>();
    DecimalFormat format = new DecimalFormat("#0.00");
    private Handler handler = new Handler();
    private File rootFile = FileUtils.getRootFile();


    public interface DownloadCallback {
        void downloadCallback(HashMap<String, Object> map);
    }

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 5, 50, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(3000));

    /**
     * isDown is still false here, so this first worker returns at once without downloading.
     */
    public OKManager() {
        executor.execute(new MyThread());
    }


    class MyThread extends Thread {
        @Override
        public void run() {
            super.run();
            downLoadFile();
        }
    }

    private void downLoadFile() {

        if (isDown) {
            final MyThread current = thread;
            try {
                //判断是否是第一次执行
                if (SharedPerfHelper.getStringData(CAPManager.getContext(),path).equals("")) {
                    System.out.println("==无无无无无无无无无无无无无无path:"+path+"name:"+name);
                    file = new File(rootFile, name);
                    downLoadSize = 0;
                    raf = new RandomAccessFile(file, "rwd");
                    System.out.println("===333");
                } else {
                    System.out.println("==有有有有有有有有有有有有有有path:"+path+"name:"+name);
                    file = new File(rootFile, name);
                    downLoadSize = file.length();
                    raf = new RandomAccessFile(file, "rwd");
                    raf.seek(downLoadSize);
                    System.out.println("===334");
                }
                totalSize = getContentLength(path);
                System.out.println("==downLoadSize:" + downLoadSize + "totalSize:" + totalSize);

                // Nothing is left to fetch, so both sizes are reported (10485760 bytes as 10.00
                // MB) with speed 0 and the worker slot is released.
                if(downLoadSize == totalSize){
                    System.out.println("===下载完成");
                    String currentLoad = format.format(downLoadSize / (1024 * 1024.0));
                    totalSizebyMB = format.format(totalSize / (1024 * 1024.0));
                    hashMap.put("downloadedsize", currentLoad + "");
                    hashMap.put("totalsize", totalSizebyMB);
                    hashMap.put("networkSpeed", 0 + "");
                    HtmlInterface.down(hashMap);
                    if (thread == current) {
                        thread = null;
                    }
                    return ;
                }

                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(path)
                        .addHeader("Range", "bytes=" + downLoadSize + "-" + totalSize)
                        .build();
                Response response = client.newCall(request).execute();
                InputStream ins = response.body().byteStream();
                byte[] bytes;
                bytes = new byte[1024];
                long curTime = System.currentTimeMillis();
                int len;
                // Stops at end of stream, after stop(), or once another worker has replaced this
                // one.
                while ((len = ins.read(bytes)) != -1&&isDown&&thread == current) {
                    raf.write(bytes, 0, len);
                    downLoadSize += len;
                    if((System.currentTimeMillis() - curTime)>1000) {
                        //速度kb/s
                        long currentSpeed = (downLoadSize - downLoadSizeBefore) / 1024;
                        if (currentSpeed < 0) {
                            currentSpeed = 0;
                        } else if (currentSpeed > 5000) {
                            currentSpeed = 5201;
                        }
                        // totalSize is refreshed with another request before the percentage is
                        // taken; 5242880 of 10485760 bytes gives 0.5, shown as 50.00%.
                        totalSize = getContentLength(path);
                        double percent = (downLoadSize / (totalSize * 1.0));
                        System.out.println(percent+"  "+downLoadSize+"===="+totalSize+"==");


                            final String p = format.format(percent * 100) + "%";
                            final String currentDownLoadSize = format.format(downLoadSize / (1024 * 1024.0));
                            totalSizebyMB = format.format(totalSize / (1024 * 1024.0));
                            final long finalCurrentSpeed = currentSpeed;
                            Log.i("tag", "==============" + p + "=========" + currentDownLoadSize + "MB  TOTAL:" + totalSizebyMB + "====speed:" + finalCurrentSpeed + "kb");
                            hashMap.put("downloadedsize", currentDownLoadSize + "");
                            hashMap.put("totalsize", totalSizebyMB);
                            hashMap.put("networkSpeed", finalCurrentSpeed + "");
                            HtmlInterface.down(hashMap);
                            curTime = System.currentTimeMillis();
                            downLoadSizeBefore = downLoadSize;

                    }
                }
                response.close();

                // The result is recomputed from the file length and a fresh content length, so
                // only an exact match counts; an interrupted copy sends no completion.
                if (downloadFinish()){
                    hashMap.put("downloadedsize", totalSizebyMB + "");
                    hashMap.put("totalsize", totalSizebyMB);
                    hashMap.put("networkSpeed", 0 + "");
                    hashMap.put("filePath", "/mnt/sdcard/TNI_DOWNLOAD/" + name);
                    HtmlInterface.down(hashMap);
                    String fileId = SharedPerfHelper.getStringData(CAPManager.getContext(), path);
                    // The file id stored under the URL is itself used as the key for the finish
                    // status.
                    SharedPerfHelper.setInfo(CAPManager.getContext(), fileId, "finish");
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("fileId", fileId);
                    map.put("status", "finish");
                    HtmlInterface.downStatus(map);
                }
                if (thread == current) {
                    executor.remove(thread);
                    thread = null;
                }

            } catch (Exception e) {
                // Any failure, network or file, frees the slot without a report, so a later start
                // can create a new worker.
                e.getMessage();
                if (thread == current) {
                    thread = null;
                }
            }
        }
    }

    /**
     * A URL ending in /docs/report%20v2.pdf gives the name report v2.pdf; if a worker is already
     * current, only path, name and the stored status change.
     */
    public void start(String path) {

        this.path = URLDecoder.decode(path);
        name = this.path.substring(this.path.lastIndexOf("/") + 1);
        if (thread == null) {
            thread = new MyThread();
            isDown = true;
            executor.execute(thread);
        }

        String fileId = SharedPerfHelper.getStringData(CAPManager.getContext(), this.path);
        SharedPerfHelper.setInfo(CAPManager.getContext(), fileId, "start");
    }


    /**
     * The argument only updates path and name; removal drops a worker still queued, and a running
     * one exits at its next loop check.
     */
    public void stop(String path) {
        this.path = URLDecoder.decode(path);
        name = this.path.substring(this.path.lastIndexOf("/") + 1);
        isDown = false;
        executor.remove(thread);
        thread = null;
    }


    public boolean downloadFinish() throws IOException {
        file = new File(rootFile,name);
        totalSize=getContentLength(path);
        downLoadSize=file.length();
        return downLoadSize==totalSize;
    }

    /**
     * Returns fourteen digits of year, month, day, hour, minute and second, so two calls in the
     * same second return the same id.
     */
    public static String getFileId() {
        Date curDate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String str = formatter.format(curDate);
        return str;
    }

    /**
     * Issues a full GET, reads only the declared body length and closes the response; OkHttp
     * reports -1 when the length is unknown.
     */
    public long getContentLength(String url) throws IOException {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = client.newCall(request).execute();
        long conLength = response.body().contentLength();
        response.close();
        return conLength;
    }
}
