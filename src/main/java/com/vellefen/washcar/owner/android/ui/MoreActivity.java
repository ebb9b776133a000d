/*
 * Shows the total size of two cache folders and clears them, shows the installed version, and
 * offers an update when the server's version differs from it. The cache folders are the app's
 * internal cache directory and, when external storage is mounted, an "img" folder under
 * Constants.THUM_CACHE_PATH. getCacheSize and clearCache walk the same two folders, with sizeOf
 * and delete recursing into subfolders. initDatas runs in onCreate and again in onResume, so the
 * size and the version state are rebuilt each time the screen returns, each time with a new
 * AutoUpdateVersion. onDestroy cancels that object's task if it is still running.
 */
package com.vellefen.washcar.owner.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellefen.android.common.utils.AutoUpdateVersion;
import com.vellefen.android.common.utils.StringUtil;
import com.vellefen.android.common.utils.Tools;
import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.BaseActivity;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.common.Constants;

import java.io.File;

public class MoreActivity extends BaseActivity {

    /**
     * These views are null until ViewUtils.inject in onCreate fills them from the layout by id.
     */
    @ViewInject(R.id.washCarVersion)
    private TextView tv_version;
    @ViewInject(R.id.versionTip)
    private TextView tv_desc;
    @ViewInject(R.id.titleBack)
    private ImageView back;
    @ViewInject(R.id.versionBar)
    private View rl_version;
    @ViewInject(R.id.rl_clear)
    private View rl_clearCache;
    @ViewInject(R.id.clearsize)
    private TextView tv_cache_size;

    /**
     * Replaced on every initDatas call, so the update dialog and onDestroy always use the latest
     * instance.
     */
    private AutoUpdateVersion mUpdateVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        // Injection has to follow setContentView, because the ids are looked up in the content
        // view set just above.
        ViewUtils.inject(this);
        // These are static LogUtils fields, so the tag prefix and debug switch apply to all xUtils
        // logging in the process, not just to this screen.
        LogUtils.customTagPrefix = MoreActivity.class.getSimpleName().toLowerCase();
        LogUtils.allowD = true;
        // onResume follows onCreate, so on first launch the size and version are computed twice.
        initDatas();
    }

    /**
     * 获取缓存
     */
    private void getCacheSize() {
        // Sums bytes over both folders; for example, files of 1024 and 2048 bytes pass 3072 to
        // Tools.bytes2kb for display.
        long cacheSize = 0;
        File filesFolder = new File(getCacheDir().getPath());
        File[] files = filesFolder.listFiles();
        if (filesFolder.exists() && filesFolder.isDirectory()) {
            for (File f : files)
                cacheSize += sizeOf(f);
        }

        // The external folder is counted only when the state is exactly MEDIA_MOUNTED, so
        // read-only or removed storage adds nothing.
        String sdCard = Environment.getExternalStorageState();
        if (sdCard.equals(Environment.MEDIA_MOUNTED)) {
            // The same path is built in clearCache; the two must stay in step or the shown size
            // will not match what is cleared.
            final String dir = Environment.getExternalStorageDirectory() + File.separator + Constants.THUM_CACHE_PATH + "/img";
            filesFolder = new File(dir);
            files = filesFolder.listFiles();
            if (filesFolder.exists() && filesFolder.isDirectory()) {
                for (File f : files)
                    cacheSize += sizeOf(f);
            }
        }
        tv_cache_size.setText(Tools.bytes2kb(cacheSize));
    }

    /** A file's length, or the sum over a folder's contents, those of its subfolders included. */
    private static long sizeOf(File file) {
        // listFiles gives null for a plain file, so that case is a leaf and its length is counted;
        // an empty folder yields an empty array and adds 0.
        File[] files = file.listFiles();
        if (files == null)
            return file.length();
        long size = 0;
        for (File f : files)
            size += sizeOf(f);
        return size;
    }

    /** Deletes a file, or a folder with all it holds. */
    private static void delete(File file) {
        // Children go first because File.delete does not remove a non-empty directory; the boolean
        // result is ignored, so a failed delete leaves the entry in place without notice.
        File[] files = file.listFiles();
        if (files != null)
            for (File f : files)
                delete(f);
        file.delete();
    }

    /**
     * 清理所有缓存文件
     */
    public void clearCache() {
        // 清除系统的cache缓存
        File filesFolder = new File(getCacheDir().getPath());
        // Only the entries inside each folder are deleted; the cache root and the "img" folder
        // remain.
        File[] files = filesFolder.listFiles();
        if (filesFolder.exists() && filesFolder.isDirectory()) {
            for (File f : files)
                delete(f);
        }

        String sdCard = Environment.getExternalStorageState();
        if (sdCard.equals(Environment.MEDIA_MOUNTED)) {
            final String dir = Environment.getExternalStorageDirectory() + File.separator + Constants.THUM_CACHE_PATH + "/img";
            filesFolder = new File(dir);
            files = filesFolder.listFiles();
            if (filesFolder.exists() && filesFolder.isDirectory()) {
                for (File f : files)
                    delete(f);
            }
        }
        // The label is set to zero rather than measured again; the real size is read the next time
        // getCacheSize runs, such as in onResume.
        tv_cache_size.setText("0.0KB");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initDatas();
    }

    /**
     * 加载数据
     */
    private void initDatas() {
        getCacheSize();
        mUpdateVersion = new AutoUpdateVersion(this);
        tv_version.setText(mUpdateVersion.getVersionName());
        if (AppContext.version != null) {
            // Any difference between the server value and the installed version code counts as an
            // update, whether the server value is higher or lower.
            if (AppContext.version.getVersion() != mUpdateVersion.getVersionCode()) {
                tv_desc.setText("有新版本可以更新");
                rl_version.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The link and description are read when the bar is tapped, not when the
                        // listener is set.
                        final String url = AppContext.version.getDownload();
                        String str = AppContext.version.getDescription();
                        // A blank description falls back to a fixed message; both are wrapped in
                        // newlines for spacing inside the dialog.
                        if (StringUtil.notEmpty(str)) {
                            str = "\n" + str + "\n";
                        } else {
                            str = "\n线上已有最新版本，为保证您正常使用，请更新至最新版本。\n";
                        }
                        new AlertDialog.Builder(MoreActivity.this).setTitle("有新的版本是否更新？")
                                .setIcon(R.drawable.ic_launcher).setMessage(str)
                                .setNegativeButton("取消", null)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Toast.makeText(MoreActivity.this, "更新开始", Toast.LENGTH_SHORT).show();
                                        mUpdateVersion.downLoadApk(url, false);
                                    }
                                }).show();
                    }
                });
            } else {
                tv_desc.setText("当前已是最新版本！");
            }
        } else {
            tv_desc.setText("当前已是最新版本！");
        }

    }

    @OnClick({R.id.titleBack, R.id.rl_clear})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_clear:
                // The toast appears before clearCache runs, and clearing happens on the UI thread.
                Toast.makeText(this, "清除缓存成功！", Toast.LENGTH_SHORT).show();
                clearCache();
                break;
            // titleBack is bound to this handler too but lands here and does nothing.
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) allows the running task's thread to be interrupted.
        if (mUpdateVersion.mViersionTask.getStatus() == AsyncTask.Status.RUNNING) {
            mUpdateVersion.mViersionTask.cancel(true);
        }
    }

    @OnClick(R.id.phone)
    public void onClickPhone(View v) {
        Tools.callPhone(this, Constants.serviceTel);
    }

}
