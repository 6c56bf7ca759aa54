/*
 * Installs an NDK from a tar archive into a fixed no_backup directory, either from a path the user
 * types or from one of two versions downloaded online. A .tar.gz archive (a typed path, or the
 * first online choice) goes through this AsyncTask, which unpacks it entry by entry in Java and
 * makes links through the two native methods. A .tar.xz archive (the second online choice) is
 * unpacked on a plain thread by decompressNdk, using a bundled busybox tar. The static pr dialog
 * is shared by the loading, download and busybox flows, while the AsyncTask uses its own progress
 * field. Shell failures are swallowed, so success is judged afterward by getNdkStatus or by a
 * caught IOException.
 */
package com.calneto.ndk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aide.ui.build.android.Q;
import com.s1243808733.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.json2.JSONObject;

/**
 * Takes the archive path as its single parameter, publishes tar entry names as progress messages,
 * and returns whether extraction finished without an IOException.
 */
public class InstallNdk extends AsyncTask<String, CharSequence, Boolean> {
    static {
        // Runs when the class is first used, so the native library is loaded before install can
        // call symlink or link.
        System.loadLibrary("link");
    }

    /**
     * install passes the tar entry's link name here unchanged as old, and the entry's absolute
     * path as link.
     */
    private static native void symlink(String old, String link);

    /**
     * Used for hard-link entries; install resolves old against the target directory and checks it
     * with inside before calling this.
     */
    private static native void link(String old, String link);

    /**
     * Each showLoadDialog or showDowningDialog call points this at a new dialog, so setText and
     * dismissDialog always act on the most recent one.
     */
    private static ProgressDialog pr;
    private final Activity act;
    /**
     * Owned by one task instance: created in onPreExecute, updated in onProgressUpdate and
     * dismissed in onPostExecute.
     */
    private ProgressDialog progress;
    StringBuffer sb;


    public InstallNdk(Activity activity) {
        super();
        act = activity;
    }
    /**
     * Deletes the whole install root recursively; decompressNdk calls it first so a new extraction
     * does not mix with files from an earlier one.
     */
    public static void removeNdk() {
        shell("rm -rf " + "/data/data/aidepro.top/no_backup" + "/" + "ndksupport-1710240003");
    }

    /**
     * Install hands the typed path to the gzip AsyncTask, while Online installation opens the
     * version picker.
     */
    public static void showInstallDialog(final Activity act) {
        LinearLayout l = new LinearLayout(act);
        final EditText path = new EditText(act);
        path.setHint(Utils.isCN() ? "输入ndk压缩包路径" : "Enter the path of the ndk package");
        l.addView(path);
        new AlertDialog.Builder(act).setTitle(Utils.isCN() ? "安装NDK" : "Install NDK").setView(l).setCancelable(false).setPositiveButton(Utils.isCN() ? "安装" : "Install", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        install(act, path.getText().toString());
                    }
                }).setNegativeButton(Utils.isCN() ? "取消" : "Cancel", null).setNeutralButton(Utils.isCN() ? "在线安装" : "Online installation", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectNdkVersionDialog(act);
                    }
                }).show();
        // addView has already given the EditText default LinearLayout params, so they are non-null
        // here and only the width is widened to fill the row.
        ViewGroup.LayoutParams lp = path.getLayoutParams();
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        path.setLayoutParams(lp);

    }

    /**
     * Every caller passes pr, so the check and the dismiss apply to the same dialog.
     */
    private static void dismissDialog(Dialog d) {
        if (d != null && d.isShowing()) {
            pr.dismiss();
        }
    }

    private static void decompressNdk(final Activity ac, final String path) {
        showLoadDialog(ac, Utils.isCN() ? "正在安装NDK，需要几分钟..." : "Installing NDK, it will take a few minutes...");

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                // The old tree must be gone before android-ndk-aide is recreated and busybox
                // reinstalled beneath it.
                removeNdk();
                File fi = new File("/data/data/aidepro.top/no_backup" + "/" + "ndksupport-1710240003" + "/" + "android-ndk-aide");

                if (!fi.exists()) {
                    fi.mkdirs();
                }
                shell("chmod -R 777 " + "/data/data/aidepro.top/no_backup" + "/" + "ndksupport-1710240003");

                // Busybox has to be in place before the next line, because the tar command runs
                // through it.
                installBusybox(ac, "/data/data/aidepro.top/no_backup" + "/" + "ndksupport-1710240003" + "/bin/busybox");
                // The J flag reads xz, and v prints each extracted name, which executeResult shows
                // in pr line by line.
                executeResult(ac, "/data/data/aidepro.top/no_backup" + "/" + "ndksupport-1710240003" + "/bin/busybox" + " tar xvJf " + path + " -C " + fi.getPath());

                // Link the missing linux-x86_64 prebuilt directories to the linux-aarch64 ones
                if (!new File("/data/data/aidepro.top/no_backup" + "/" + "ndksupport-1710240003" + "/" + "android-ndk-aide" + "/" + "toolchains" + "/" + "llvm/prebuilt/linux-x86_64").exists()) {
                    shell("/data/data/aidepro.top/no_backup" + "/" + "ndksupport-1710240003" + "/bin/busybox ln -s /data/data/aidepro.top/no_backup" + "/" + "ndksupport-1710240003" + "/" + "android-ndk-aide" + "/" + "toolchains" + "/" + "llvm/prebuilt/linux-aarch64 /data/data/aidepro.top/no_backup" + "/" + "ndksupport-1710240003" + "/" + "android-ndk-aide" + "/" + "toolchains" + "/" + "llvm/prebuilt/linux-x86_64");
                }
                if (!new File("/data/data/aidepro.top/no_backup" + "/" + "ndksupport-1710240003" + "/" + "android-ndk-aide" + "/" + "prebuilt" + "/" + "linux-x86_64").exists()) {
                    shell("/data/data/aidepro.top/no_backup" + "/" + "ndksupport-1710240003" + "/bin/busybox ln -s /data/data/aidepro.top/no_backup" + "/" + "ndksupport-1710240003" + "/" + "android-ndk-aide" + "/" + "prebuilt" + "/" + "linux-aarch64 /data/data/aidepro.top/no_backup" + "/" + "ndksupport-1710240003" + "/" + "android-ndk-aide" + "/" + "prebuilt" + "/" + "linux-x86_64");
                }
                dismissDialog(pr);
                ac.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String installFinish = (Utils.isCN() ? "安装完成" : "Installation completed");
                        String installFail = (Utils.isCN() ? "安装失败" : "Installation failed");
                        // tar's exit status is never read, so success is judged only by whether
                        // wrap.sh/asan.sh exists after extraction.
                        boolean isInstall = getNdkStatus();
                        if (isInstall) {
                            try {
                                // Writes the same .installed marker that the gzip path creates at
                                // the end of install, in the directory returned by Q.Zo().
                                new File(Q.Zo(), ".installed").createNewFile();
                                showTips(ac);
                            } catch (IOException e) {
                            }
                        }
                        Toast.makeText(ac, isInstall?installFinish:installFail, Toast.LENGTH_LONG).show();
                        // The downloaded archive is deleted whether or not the installation
                        // succeeded.
                        new File(path).delete();
                    }
                });
            }

        }).start();
    }

    /**
     * Checks a single file inside the extracted tree; both install paths lead to this layout.
     */
    public static boolean getNdkStatus() {
        return new File("/data/data/aidepro.top/no_backup" + "/" + "ndksupport-1710240003" + "/" + "android-ndk-aide" + "/" + "wrap.sh" + "/" + "asan.sh").exists();
    }

    /**
     * A horizontal bar whose maximum downNDK sets later from the response's content length.
     */
    private static void showDowningDialog(Activity act) {
        pr = new ProgressDialog(act);
        pr.setTitle(Utils.isCN() ? "正在下载中..." : "Downloading...");
        pr.setCancelable(false);
        pr.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pr.show();
    }

    private static void showTips(final Activity act) {
        AlertDialog.Builder d = new AlertDialog.Builder(act);
        d.setCancelable(false);
        d.setTitle(Utils.isCN() ? "提示" : "Tips");
        d.setMessage(Utils.isCN() ? "r24版本与r17版本部分配置不兼容，r24版本需要将项目中的Application.mk文件的 APP_STL 设置为 c++_static 或 c++_shared 即可" : "The configuration of the r24 version of NDK is not compatible with the r17 version, and the r24 version requires the Application. The APP STL of mk file can be set to c++_static or c++_shared");
        d.setNegativeButton(Utils.isCN() ? "确定" : "OK", null).show();

    }

    private static void showLoadDialog(Activity act, String message) {
        pr = new ProgressDialog(act);
        pr.setMessage(message);
        pr.setCancelable(false);
        pr.show();
    }

    /**
     * Copies busybox from the app's assets, then links every applet name in bin to it, so tar, ln
     * and the other tools become callable by name.
     */
    private static void installBusybox(Activity ac, String path) {
        try {
            File dir = new File("/data/data/aidepro.top/no_backup" + "/" + "ndksupport-1710240003" + "/bin/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            InputStream from = ac.getAssets().open("data/usr/bin/busybox");
            OutputStream to = new FileOutputStream(path);
            byte[] buffer = new byte[1024];
            int r;
            // InputStream.read returns -1 at the end of the stream, which also ends this loop.
            while ((r = from.read(buffer)) > 0) {
                to.write(buffer, 0, r);
            }
            from.close();
            to.close();

            shell("chmod -R 777 " + "/data/data/aidepro.top/no_backup" + "/" + "ndksupport-1710240003");

            // Run busybox without arguments to list its applets
            java.lang.Process process = Runtime.getRuntime().exec("sh");
            PrintWriter out = new PrintWriter(process.getOutputStream());
            out.println("/data/data/aidepro.top/no_backup" + "/" + "ndksupport-1710240003" + "/bin/busybox" + "\n");
            out.flush();
            out.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String mes = null;
            String[] result = null;
            StringBuilder sb = new StringBuilder();
            while ((mes = reader.readLine()) != null) {
                sb.append(mes + "\n");
            }
            String info = sb.toString();
            // Keeps the text after the applet marker and splits it on commas; for example
            // "ar,\n\tarch, tar" becomes "ar", "\n\tarch" and " tar", which the trim below turns
            // into ar, arch and tar.
            result = info.substring(info.indexOf("Currently defined functions:") + "Currently defined functions:".length()).trim().split(",");


            for (String link : result) {
                link = link.trim();
                shell("/data/data/aidepro.top/no_backup" + "/" + "ndksupport-1710240003" + "/bin/busybox" + " ln -s " + "/data/data/aidepro.top/no_backup" + "/" + "ndksupport-1710240003" + "/bin/busybox" + " " + "/data/data/aidepro.top/no_backup" + "/" + "ndksupport-1710240003" + "/bin/" + link);

            }
            // Repeats the chmod so the links just created are covered too.
            shell("chmod -R 777 " + "/data/data/aidepro.top/no_backup" + "/" + "ndksupport-1710240003");
            reader.close();
            process.waitFor();
            process.destroy();


        } catch (Exception e) {
        }
    }

    /**
     * AsyncTask.execute must be called on the UI thread; both callers run inside a click handler
     * or runOnUiThread.
     */
    private static void install(final Activity ac, final String path) {
        new InstallNdk(ac).execute(path);
    }


    /**
     * Closing stdin after the command makes sh exit once it is done, so the read loop ends; only
     * stdout reaches the dialog, never stderr.
     */
    private static void executeResult(final Activity ac, String cmd) {
        try {
            java.lang.Process process = Runtime.getRuntime().exec("sh");
            PrintWriter out = new PrintWriter(process.getOutputStream());
            out.println(cmd + "\n");
            out.flush();
            out.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String mes = null;
            while ((mes = reader.readLine()) != null) {
                setText(ac, (Utils.isCN() ? "正在安装：" : "Installing:")+mes);
            }
            reader.close();
            process.waitFor();
            process.destroy();
        } catch (Exception e) {
        }
    }

    /**
     * Reads stdout to the end so the child never blocks on a full pipe before waitFor returns.
     */
    private static void shell(String cmd) {
        try {
            java.lang.Process process = Runtime.getRuntime().exec("sh");
            PrintWriter out = new PrintWriter(process.getOutputStream());
            out.println(cmd + "\n");
            out.flush();
            out.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (reader.readLine() != null) ;
            reader.close();
            process.waitFor();
            process.destroy();

        } catch (Exception e) {
        }
    }

    /**
     * Makes a blocking network call, so it runs only on downNDK's worker thread; the index URL can
     * be overridden with the ndk.resources system property.
     */
    private static String getNdkLink(int id) throws IOException {
        final String json = new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("ndk.resources", "https://api.ndk-resources.example/resources")).build()).execute().body().string();
        String result = null;
        if (id == 0) {
            // id 0 reads data.ndk.default.v17_x64; any other id reads the v24 key on the next
            // branch.
            result = new JSONObject(json).getJSONObject("data").getJSONObject("ndk").getJSONObject("default").getString("v17_x64");
        } else {
            result = new JSONObject(json).getJSONObject("data").getJSONObject("ndk").getJSONObject("default").getString("v24");
        }


        return result;
    }

    /**
     * ProgressDialog must be changed on the UI thread; this relies on pr having been set by
     * showLoadDialog in decompressNdk.
     */
    private static void setText(Activity ac, final String s) {
        ac.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                pr.setMessage(s);
            }
        });
    }

    private static void downNDK(final Activity act, final int id) {
        showLoadDialog(act, Utils.isCN()?"正在获取中...":"Getting...");
        // The extension follows the extractor: id 0 gives a gzip file for the Java path, id 1 an
        // xz file for busybox.
        final String wPath = id == 0 ? "/data/data/aidepro.top/files/ndk.tar.gz" : "/data/data/aidepro.top/files/ndk.tar.xz";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    Thread.sleep(50);

                    String downLoadUrl = getNdkLink(id);

                    dismissDialog(pr);
                    // The worker waits until showDowningDialog has reassigned pr on the UI thread,
                    // so setMax below acts on the download bar and not on the loading dialog.
                    final CountDownLatch shown = new CountDownLatch(1);
                    act.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showDowningDialog(act);
                            shown.countDown();
                        }
                    });
                    shown.await();

                    OkHttpClient client = new OkHttpClient();

                    Response response = client.newCall(
                            new Request.Builder()
                                    .url(downLoadUrl)
                                    .build())
                            .execute();
                    // total grows by each read, so with a 100 MB body and 8192-byte reads the bar
                    // advances about 12,800 times and reaches the maximum when the loop ends.
                    int len = (int) response.body().contentLength();

                    pr.setMax(len);
                    BufferedInputStream input = new BufferedInputStream(response.body().byteStream());
                    OutputStream output = new FileOutputStream(wPath);
                    byte[] data = new byte[8192];
                    int total = 0;
                    int count = 0;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                        total += count;
                        pr.setProgress(total);
                    }
                    output.close();
                    response.close();
                    dismissDialog(pr);
                    act.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(act, Utils.isCN() ? "下载完成，正在安装" : "Download completed, installing", Toast.LENGTH_LONG).show();
                            // id 0 goes to the gzip AsyncTask and id 1 to the busybox xz
                            // extraction, matching the extension chosen above.
                            if (id == 0) install(act, wPath);
                            else decompressNdk(act, wPath);

                        }
                    });


                } catch (Exception e) {
                    // Any failure in the lookup, the download or the file write lands here and
                    // ends in a single failure toast.
                    dismissDialog(pr);
                    act.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(act, Utils.isCN() ? "安装失败" : "Installation failed", Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        }).start();
    }

    private static void selectNdkVersionDialog(final Activity ac) {
        AlertDialog.Builder d = new AlertDialog.Builder(ac);
        d.setTitle(Utils.isCN() ? "选择NDK版本" : "Select NDK version");
        DialogInterface.OnClickListener onVersionSelected = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list index is used directly as downNDK's id: 0 for r17, 1 for r24.
                if (which == 0) {
                    Toast.makeText(ac, Utils.isCN() ? "安装NDK r17..." : "Install NDK r 17...", Toast.LENGTH_LONG).show();
                    downNDK(ac, 0);

                } else {
                    Toast.makeText(ac, Utils.isCN() ? "安装NDK r24..." : "Install NDK r 24...", Toast.LENGTH_LONG).show();
                    downNDK(ac, 1);
                }
            }

        };
        d.setItems(new String[]{
                        "17.0.4754217 (r17)",
                        "24.0.8215888 (r24)",},
                onVersionSelected
        );
        d.show();
    }

    @Override
    protected Boolean doInBackground(String[] params) {
        try {
            // Extracts into the directory returned by Q.Zo(); an IOException from opening, reading
            // or the inside check turns into false.
            install(params[0], Q.Zo());
        } catch (IOException e) {
            return new Boolean(false);
        }
        return new Boolean(true);
    }

    @Override
    protected void onProgressUpdate(CharSequence[] values) {
        // Runs on the UI thread with the entry name that install passed to publishProgress.
        progress.setMessage(values[0]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progress = new ProgressDialog(act);
        progress.setTitle(Utils.isCN() ? "正在安装..." : "Installing...");
        progress.setCancelable(false);
        progress.show();

    }


    protected void onPostExecute(Boolean result) {
        progress.dismiss();
        // Always deletes the fixed download path, even when a typed path was installed; that typed
        // file is left in place.
        new File("/data/data/aidepro.top/files/ndk.tar.gz").delete();
        String r = (result ? (Utils.isCN() ? "安装完成" : "Installation is complete") : (Utils.isCN() ? "安装失败" : "Installation failed"));
        new AlertDialog.Builder(act).setTitle(Utils.isCN() ? "安装结束" : "End of installation").setMessage(r).setPositiveButton(Utils.isCN() ? "确定" : "OK", null).show();
    }


    /**
     * Stacks file, gzip and tar streams, checks every entry's path with inside before writing, and
     * recreates directories, symlinks, hard links and regular files.
     */
    private void install(String targz, File dir) throws IOException {
        TarInputStream tarIn = null;
        FileInputStream fin = null;
        GZIPInputStream gin = null;


        fin = new FileInputStream(targz);
        gin = new GZIPInputStream(fin);
        tarIn = new TarInputStream(gin);

        try {
            dir.mkdirs();

            TarEntry entry;
            byte[] buffer = new byte[4096];


            while ((entry = tarIn.getNextEntry()) != null) {
                publishProgress(entry.getName());

                // The check runs before anything is written, so an entry such as ../x throws, ends
                // extraction and makes doInBackground return false.
                File file = inside(dir, new File(dir, entry.getName()));

                if (entry.isDirectory()) {
                    file.mkdirs();
                } else if (entry.isSymbolicLink()) {
                    // The link target is not checked here, but inside canonicalizes later entries
                    // through links made earlier, so an entry written through a link that leads
                    // out is still rejected.
                    symlink(entry.getLinkName(), file.getAbsolutePath());
                } else if (entry.isLink()) {
                    link(inside(dir, new File(dir, entry.getLinkName())).getAbsolutePath(), file.getAbsolutePath());
                } else {
                    FileOutputStream fos = new FileOutputStream(file);
                    int n = 0;
                    // TarInputStream.read stops at the end of the current entry, so this loop
                    // copies exactly one file.
                    while ((n = tarIn.read(buffer)) > 0) {
                        fos.write(buffer, 0, n);
                    }
                    fos.close();
                    if ((entry.getMode() & 0x124) > 0) { // 444 Oct
                        // setExecutable(true) applies to the owner only, so a file whose mode has
                        // any bit of the mask set becomes executable for the app.
                        file.setExecutable(true);
                    }
                }
            }
            // Reached only when every entry was extracted; an exception skips the marker and goes
            // straight to the finally block.
            new File(dir, ".installed").createNewFile();
        } finally {
            tarIn.close();
            gin.close();
            fin.close();
        }
    }

    // Keeps an entry, or a hard link's target, inside the install directory, also through symlinks made before it
    private static File inside(File dir, File file) throws IOException {
        // Appending the separator stops prefix matches: with dir /a/ndk, the path /a/ndk2/x gives
        // /a/ndk2/x/, which does not start with /a/ndk/, while dir itself matches.
        if (!(file.getCanonicalPath() + File.separator).startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new IOException("Entry is outside of the install directory: " + file);
        }
        return file;
    }
}
