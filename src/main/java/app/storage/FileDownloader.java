/*
 * Downloads one URL at a time to a file path behind a modal horizontal progress dialog and reports
 * the outcome to a listener. start checks that no job is running, stores the URL and path on the
 * shared singleton, shows the dialog and runs download on an RxJava io thread. The result comes
 * back on the AndroidSchedulers scheduler, where the dialog is dismissed, the listener gets the
 * result code and the extension taken from the URL, and the job is disposed. Because url,
 * savePath, fileExtension and the dialog live on the single instance, a second start is refused
 * while currentJob is still live.
 */
package app.storage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.download.DownloadResult;
import app.ids.ResourceIds;
import app.sched.main.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader {

    public interface DownloadListener {
        void onResult(DownloadResult.ResultCode resultCode, String fileExtension);
    }

    private enum ProgressType {
        PROGRESS, MAX
    }

    private boolean cancelled = false;
    private Uri targetUri;
    private Disposable currentJob;
    private ProgressDialog progressDialog;
    private String url, savePath, fileExtension;
    private String unitLabel;
    /**
     * volatile lets the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static FileDownloader instance;
    private int unitDivisor;

    private FileDownloader() {
    }

    /**
     * Picks the largest unit in which the size stays under 10240: 5,000,000 bytes is 4883 KB, so
     * KB; 20,000,000 bytes is 19531 KB, too many, so MB with a max of 19.
     */
    private void chooseUnit(int maxLength) {
        if (maxLength < 10 * 1024) {
            unitDivisor = 1;
            unitLabel = "byte";
        } else if (Math.round((float) maxLength / 1024) < 10 * 1024) {
            unitDivisor = 1024;
            unitLabel = "KB";
        } else if (Math.round((float) maxLength / (1024 * 1024)) < 10 * 1024) {
            unitDivisor = 1024 * 1024;
            unitLabel = "MB";
        } else {
            unitDivisor = 1024 * 1024 * 1024;
            unitLabel = "GB";
        }
    }

    private DownloadResult.ResultCode download(Context context) {
        // Without a save path the file goes to targetUri; with neither there is nowhere to write.
        if ((savePath == null || savePath.isEmpty()) && targetUri == null)
            return DownloadResult.ResultCode.FILE_NOT_FOUND;
        int lastDotPos = url.lastIndexOf('.');
        fileExtension = url.substring(lastDotPos + 1).toLowerCase();
        URLConnection conn = null;
        InputStream input = null;
        OutputStream output = null;
        ParcelFileDescriptor pfd = null;
        try {
            URL urlObj = new URL(url);
            try {
                // encode characters that are not allowed in a URI
                url = new URI(urlObj.getProtocol(), urlObj.getUserInfo(),
                        urlObj.getHost(), urlObj.getPort(), urlObj.getPath(),
                        urlObj.getQuery(), urlObj.getRef()).toASCIIString();
            } catch (URISyntaxException ex) {
                // keep the URL as given
            }
            urlObj = new URL(url);
            conn = urlObj.openConnection();
            conn.connect();
            // getContentLength returns -1 when the length is unknown, which falls into the byte
            // unit and gives the dialog a max of -1.
            int maxLength = conn.getContentLength();
            chooseUnit(maxLength);
            // With the KB unit the dialog shows text such as 120 KB / 4883 KB.
            progressDialog
                    .setProgressNumberFormat(("%1d ".concat(unitLabel).concat(" / %2d ")
                            .concat(unitLabel)));
            updateProgress(ProgressType.MAX, Math.round((float) maxLength
                    / unitDivisor));
            // download the file
            input = new BufferedInputStream(urlObj.openStream());
            if (savePath == null || savePath.isEmpty()) {
                pfd = context.getContentResolver().openFileDescriptor(
                        targetUri, "w");
                output = new FileOutputStream(pfd.getFileDescriptor());
            } else
                output = new FileOutputStream(savePath);

            byte data[] = new byte[1024];
            int count;
            int total = 0;
            // Progress is reported after each read of up to 1024 bytes, converted to the chosen
            // unit; total counts bytes as an int.
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                updateProgress(ProgressType.PROGRESS,
                        Math.round((float) total / unitDivisor));
                output.write(data, 0, count);
            }

            // Closing here and again in finally is harmless, because closing a stream that is
            // already closed has no effect.
            output.flush();
            output.close();
            input.close();
            return DownloadResult.ResultCode.OK;
        } catch (MalformedURLException e) {
            return DownloadResult.ResultCode.URL_ERROR;
        } catch (FileNotFoundException e) {
            return DownloadResult.ResultCode.FILE_NOT_FOUND;
        } catch (IOException e) {
            return DownloadResult.ResultCode.IO_EXCEPTION;
        } finally {
            AppStorage.closeQuietly(output);
            AppStorage.closeQuietly(pfd);
            AppStorage.closeQuietly(input);
            if (conn instanceof HttpURLConnection)
                ((HttpURLConnection) conn).disconnect();
        }
    }

    /**
     * The lock is taken only while instance is still null, and the second check stops two racing
     * threads from each creating one.
     */
    public static FileDownloader getInstance() {
        if (instance == null)
            synchronized (FileDownloader.class) {
                if (instance == null)
                    instance = new FileDownloader();
            }

        return instance;
    }

    /**
     * A job counts as busy until finishDownload disposes it; while busy the user sees an alert and
     * start does nothing.
     */
    private boolean ensureNotBusy(Context context) {
        if (currentJob != null && !currentJob.isDisposed()) {
            new AlertDialog.Builder(context)
                    .setTitle(ResourceIds.downloadBusyTitle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(
                            ResourceIds.downloadBusyMessage)
                    .setPositiveButton("OK", null).show();
            return false;
        }
        return true;
    }

    private DownloadResult.ResultCode downloadFile(Context context) {
        return download(context);
    }

    private void deliverResult(DownloadListener downloadListener,
                               DownloadResult.ResultCode resultCode) {
        finishDownload(resultCode, downloadListener);
    }

    /**
     * Runs on the AndroidSchedulers scheduler; disposing currentJob last is what frees
     * ensureNotBusy for the next start.
     */
    private void finishDownload(DownloadResult.ResultCode resultCode,
                                DownloadListener downloadListener) {
        progressDialog.dismiss();
        downloadListener.onResult(resultCode, fileExtension);
        currentJob.dispose();
    }

    private void showProgress(Context context) {
        // Cleared so a download that returns before reading the URL reports a null extension
        // instead of the previous one.
        fileExtension = null;

        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("Download");
        progressDialog.show();
    }

    private void startDownload(final Context context,
                               final DownloadListener downloadListener) {
        showProgress(context);
        // The callable runs on the io scheduler and its result is delivered on the
        // AndroidSchedulers scheduler.
        currentJob = Single.fromCallable(() -> downloadFile(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.getScheduler())
                .subscribe((resultCode) -> deliverResult(downloadListener, resultCode));
    }

    private void updateProgress(ProgressType progressType, int value) {
        switch (progressType) {
            case PROGRESS:
                progressDialog.setProgress(value);
                break;
            case MAX:
                progressDialog.setMax(value);
                break;
            default:
                break;
        }
    }

    /**
     * targetUri is cleared here, so a null or empty savePath makes download return FILE_NOT_FOUND
     * without connecting.
     */
    public void start(Context context, String url, String savePath,
                      DownloadListener downloadListener) {
        if (ensureNotBusy(context)) {
            cancelled = false;
            this.url = url;
            this.savePath = savePath;
            targetUri = null;
            startDownload(context, downloadListener);
        }
    }
}
