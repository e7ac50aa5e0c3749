/*
 * Enqueues an APK download with the system DownloadManager into the public Downloads folder, then
 * waits for the completion broadcast and opens the package installer on the saved file. The file
 * name is the package name plus "_" plus the version plus ".apk", for example com.x_2.0.apk. The
 * same name is used for the download destination and for the installer's file URI, so both point
 * at the same path.
 */
package android.bookingcar.ctrip.driver.util.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * 用系统 DownloadManager 下载新版本到公共下载目录，下载完成后打开安装界面
 */
public class DownloadAppUtils {

    public static void download(Activity activity, String version, String url) {
        // The application context is used so that the receiver registered below does not hold on
        // to the activity after it finishes.
        final Context context = activity.getApplicationContext();
        final String fileName = context.getPackageName() + "_" + version + ".apk";
        final File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), fileName);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // This id is how the receiver recognises its own download, because completion broadcasts
        // arrive for every finished download.
        final long downloadId = manager.enqueue(request);

        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Completions of other downloads are ignored; -1 is only the fallback used when
                // the extra is absent.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                    return;
                }
                // The receiver unregisters itself on its own completion, so each call launches the
                // installer at most once.
                ctx.unregisterReceiver(this);
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                // NEW_TASK is required because the activity is started from an application context
                // rather than an activity.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(install);
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}
