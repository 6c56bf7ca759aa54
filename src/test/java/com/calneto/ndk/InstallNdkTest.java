/*
 * Tests the NDK installer end to end under Robolectric. Each test opens the install dialog on a
 * fresh activity, gives it a tar archive built on the spot by the host's sh and tar, and turns the
 * main looper until the end dialog or toast appears. Local installs type the archive path and
 * press the positive button. Online installs point the ndk.resources property at a MockWebServer
 * that answers first with the link JSON and then with the archive. setUp and tearDown both remove
 * the NDK so no install leaks between tests, and tearDown restores the locale that one test
 * changes.
 */
package com.calneto.ndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.aide.ui.build.android.Q;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallNdkTest {
    /**
     * A minimal tree, android-ndk-aide with a folder named wrap.sh holding asan.sh;
     * removeNdkDeletesInstalledNdk needs getNdkStatus() true after installing just this.
     */
    private static final String NDK = "mkdir -p android-ndk-aide/wrap.sh && touch android-ndk-aide/wrap.sh/asan.sh";
    /**
     * Layout of the v24 archive at its root: aarch64 prebuilt folders plus wrap.sh/asan.sh, which
     * onlineR24WithoutAsanFails shows must be present for success.
     */
    private static final String R24 = "mkdir -p wrap.sh toolchains/llvm/prebuilt/linux-aarch64 prebuilt/linux-aarch64 && touch wrap.sh/asan.sh";
    private final File ndk = Q.Zo();
    /**
     * Archives built with "mkdir d" unpack into this subfolder of the NDK folder.
     */
    private final Path tree = ndk.toPath().resolve("d");
    private final MockWebServer server = new MockWebServer();
    private Activity activity;

    @Before
    public void setUp() {
        InstallNdk.removeNdk();
        new File("/data/data/aidepro.top/files").mkdirs();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        InstallNdk.removeNdk();
        Locale.setDefault(Locale.US);
    }

    @Test
    public void installsLocalPackageWithLinksAndExecBit() throws Exception {
        // The package checks that three things survive unpacking: the 755 mode on run, the symlink
        // s with its relative target run, and h as a hard link to the same file.
        install(pack("czf", "mkdir d && echo x > d/run && chmod 755 d/run && ln -s run d/s && ln d/run d/h"));
        assertEquals("Installation is complete", endMessage());
        assertTrue(Files.isExecutable(tree.resolve("run")));
        assertEquals("run", Files.readSymbolicLink(tree.resolve("s")).toString());
        assertTrue(Files.isSameFile(tree.resolve("run"), tree.resolve("h")));
        assertTrue(new File(ndk, ".installed").exists());
    }

    @Test
    public void emptyPathFails() throws Exception {
        install("");
        assertEquals("Installation failed", endMessage());
    }

    @Test
    public void entryClimbingOutOfNdkFolderFails() throws Exception {
        // Deleted first so that a file left by an earlier run cannot make the assertFalse below
        // pass or fail wrongly.
        File outside = new File(ndk.getParentFile(), "escape");
        outside.delete();
        // --transform puts ../ in front of the name, and -P keeps that leading ../, so the entry
        // is ../escape and would land beside the NDK folder.
        install(pack("-P --transform=s,^,../, -czf", "echo x > escape"));
        assertEquals("Installation failed", endMessage());
        assertFalse(outside.exists());
    }

    @Test
    public void removeNdkDeletesInstalledNdk() throws Exception {
        install(pack("czf", NDK));
        // Called only to wait for the end; the message is not checked here.
        endMessage();
        assertTrue(InstallNdk.getNdkStatus());
        InstallNdk.removeNdk();
        assertFalse(ndk.exists());
        assertFalse(InstallNdk.getNdkStatus());
    }

    @Test
    public void onlineR17DownloadsAndInstalls() throws Exception {
        // Item 0 is the v17_x64 link, served as a gzip archive; the downloaded ndk.tar.gz must be
        // deleted afterwards.
        online(0, pack("czf", "mkdir d && touch d/run"));
        assertEquals("Installation is complete", endMessage());
        assertTrue(Files.exists(tree.resolve("run")));
        assertTrue(new File(ndk, ".installed").exists());
        assertFalse(new File("/data/data/aidepro.top/files/ndk.tar.gz").exists());
    }

    @Test
    public void onlineR24UnpacksWithBusybox() throws Exception {
        // v24 is served as an xz archive; it ends with a toast and a "Tips" dialog rather than the
        // "End of installation" dialog.
        online(1, pack("cJf", R24));
        await(() -> ShadowToast.showedToast("Installation completed"));
        Path r24 = ndk.toPath().resolve("android-ndk-aide");
        // The expected targets are absolute paths to the aarch64 folders, so the linux-x86_64
        // links must store absolute targets.
        assertEquals(r24.resolve("toolchains/llvm/prebuilt/linux-aarch64"), Files.readSymbolicLink(r24.resolve("toolchains/llvm/prebuilt/linux-x86_64")));
        assertEquals(r24.resolve("prebuilt/linux-aarch64"), Files.readSymbolicLink(r24.resolve("prebuilt/linux-x86_64")));
        assertTrue(new File(ndk, ".installed").exists());
        assertEquals("Tips", shadowOf(latest()).getTitle().toString());
        assertTrue(InstallNdk.getNdkStatus());
    }

    @Test
    public void onlineR24WithoutAsanFails() throws Exception {
        // The archive has no wrap.sh/asan.sh, so the install must fail and leave no .installed
        // marker.
        online(1, pack("cJf", "mkdir prebuilt"));
        await(() -> ShadowToast.showedToast("Installation failed"));
        assertFalse(new File(ndk, ".installed").exists());
    }

    @Test
    public void labelsAreChineseUnderChineseLocale() {
        // tearDown puts the default back to Locale.US so later tests see English labels.
        Locale.setDefault(Locale.CHINA);
        AlertDialog dialog = showDialog();
        assertEquals("安装NDK", shadowOf(dialog).getTitle().toString());
        assertEquals("安装", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("在线安装", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    /**
     * Builds the tree inside t under a new temporary folder and archives t's contents to ../p;
     * flags must end in f because ../p follows them. For example, "czf" runs "tar czf ../p *".
     */
    private static String pack(String flags, String script) throws Exception {
        File dir = Files.createTempDirectory("ndk").toFile();
        // inheritIO sends any sh or tar error to the test output; waitFor makes sure the archive
        // is complete before the path is used.
        new ProcessBuilder("sh", "-c", "mkdir t && cd t && " + script + " && tar " + flags + " ../p *").directory(dir).inheritIO().start().waitFor();
        return new File(dir, "p").getPath();
    }

    private AlertDialog showDialog() {
        InstallNdk.showInstallDialog(activity);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void install(String path) {
        // The path goes into the first child of the dialog's custom view, which must be an
        // EditText or the cast throws.
        AlertDialog dialog = showDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(path);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void online(int item, String path) throws Exception {
        // MockWebServer answers in enqueue order whatever the path, so this JSON answers the
        // resources request; both links point to /ndk, so the next response serves whichever
        // version is clicked.
        server.enqueue(new MockResponse().setBody("{\"data\":{\"ndk\":{\"default\":{\"v17_x64\":\"" + server.url("/ndk") + "\",\"v24\":\"" + server.url("/ndk") + "\"}}}}"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(Files.readAllBytes(new File(path).toPath()))));
        System.setProperty("ndk.resources", server.url("/resources").toString());
        showDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the work queued by the neutral click so the version list dialog exists before an
        // item is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    private String endMessage() throws Exception {
        // String.valueOf turns a null title into "null", so the check simply waits instead of
        // throwing.
        await(() -> "End of installation".equals(String.valueOf(shadowOf(latest()).getTitle())));
        return shadowOf(latest()).getMessage().toString();
    }

    private static AlertDialog latest() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    private static void await(BooleanSupplier done) throws Exception {
        // At most 600 passes of 50 ms, about 30 s plus idle time; the loop stops early once done
        // is true, and the final assert fails the test if it never became true.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
