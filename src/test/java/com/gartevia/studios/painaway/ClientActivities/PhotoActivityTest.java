/*
 * Robolectric tests for PhotoActivity, the full-screen viewer that takes its picture from an
 * "imageUrl" extra built from the backend's application URL and a file path. Each test gets a
 * fresh backend in setUp and stops it in tearDown, opens the activity through open, and then
 * drives it with touch drags or toolbar menu actions, sometimes after granting storage permission.
 * The tests then check the photo view, toasts, started intents and the DownloadManager queue.
 * Image loading and the share download finish outside the test thread, so waitFor polls and lets
 * the main looper run between polls.
 */
package com.gartevia.studios.painaway.ClientActivities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.backendless.Backendless;
import com.gartevia.studios.painaway.AppRunner;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.TestBackend;
import com.github.chrisbanes.photoview.PhotoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.backendless.StandInServer;

/**
 * The fixed xhdpi qualifier makes 1 dp equal 2 px, which the drag test relies on when it turns
 * pixel distances into dp thresholds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoActivityTest {

    /**
     * The test server serves this path; the failure test uses a file name under the same folder
     * that it does not serve.
     */
    private static final String PHOTO = "/files/promotion_photos/PROMOTION-0001.jpg";
    /**
     * Created per test so every test starts from the seeded data; the share failure test stops it
     * early so requests fail.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 seconds), and idles the app between polls. On
     * timeout it returns quietly, so the assertion that follows reports the failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) { Thread.sleep(50); AppRunner.idle(); }
    }

    /**
     * Prefixes the path with the backend's application URL so the activity fetches from the
     * running test server; AppRunner.start returns the launched activity.
     */
    private Activity open(String path) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class);
        intent.putExtra("imageUrl", Backendless.getApplicationUrl() + path);
        return AppRunner.start(intent);
    }

    @Test
    public void photoLoadsIntoPhotoView() throws Exception {
        Activity photo = open(PHOTO);
        PhotoView view = photo.findViewById(R.id.photo_view);
        // The drawable is set asynchronously, so it is not there right after start.
        waitFor(() -> view.getDrawable() != null);
        // Prints whatever AppRunner.screenshot returns for the rendered activity, so the run's
        // output shows where the image went.
        System.out.println(AppRunner.screenshot(photo, "photo.png"));
        assertNotNull(view.getDrawable());
        // Once the photo is shown, the progress bar has to be gone, not just hidden.
        assertEquals(View.GONE, photo.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void photoThatFailsToLoadShowsErrorAndCloses() throws Exception {
        Activity photo = open("/files/promotion_photos/missing.jpg");
        // For a path the server does not have, the activity finishes itself and shows the error
        // toast; the wait covers the failed request.
        waitFor(photo::isFinishing);
        assertTrue(photo.isFinishing());
        assertEquals(photo.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sends one ACTION_DOWN at the first y, one ACTION_MOVE for every y (the first one included),
     * then ACTION_UP at the last y, all at x 100 with the same timestamp. At least one y is
     * required.
     */
    private static void drag(View layout, float... ys) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
        for (float y : ys) layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
    }

    @Test
    public void dragPastThresholdClosesAndShortDragSpringsBack() throws Exception {
        Activity photo = open(PHOTO);
        View layout = photo.findViewById(R.id.photo_layout);
        View toolbar = photo.findViewById(R.id.toolbar_holder);
        // 40 dp (80 px at xhdpi): springs back
        drag(layout, 200, 280);
        // While the finger is still down after an 80 px move, the toolbar is hidden.
        assertEquals(View.GONE, toolbar.getVisibility());
        // Idling the looper for a second lets the spring-back animation run to its end, which
        // restores the toolbar and the photo position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // The photo view is back at y 0 within 0.1 px, and the activity stays open.
        assertEquals(0f, photo.findViewById(R.id.photo_view).getY(), 0.1f);
        assertFalse(photo.isFinishing());
        // 120 dp: closes
        drag(layout, 200, 440);
        // The move from 200 to 440 is 240 px, 120 dp at xhdpi, which is past the close threshold
        // that the 40 dp drag stayed under.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(photo.isFinishing());
    }

    /**
     * Fires a menu item through the toolbar's menu as if it were selected, then idles so work
     * posted by the handler runs before the test asserts.
     */
    private static void tap(Activity photo, int itemId) {
        ((Toolbar) photo.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        AppRunner.idle();
    }

    /**
     * Grants WRITE_EXTERNAL_STORAGE at the application level, so any later check by the activity
     * sees it granted.
     */
    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Registers a package under the download provider's name with the shadow package manager.
     * Without it the activity reports download_manager_unavailable, as the permission test checks.
     */
    private static void installDownloadsProvider() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.providers.downloads";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Counts every row the DownloadManager query returns, with no status filter.
     */
    private static int downloads(Activity activity) {
        return ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query()).getCount();
    }

    @Test
    public void downloadSavesThroughDownloadManager() throws Exception {
        grantStorage();
        installDownloadsProvider();
        Activity photo = open(PHOTO);
        tap(photo, R.id.action_download);
        // The download is queued through DownloadManager, and the query reads that queue back.
        Cursor queued = ((DownloadManager) photo.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        // The queued URI is the full photo URL that the activity was opened with.
        assertEquals(Backendless.getApplicationUrl() + PHOTO, queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));
        // A single tap queues exactly one download.
        assertEquals(1, queued.getCount());
        assertEquals(photo.getString(R.string.context_downloading), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadNeedsPermissionAndAnEnabledDownloadManager() throws Exception {
        Activity photo = open(PHOTO);
        tap(photo, R.id.action_download);
        // Without the permission, the tap only asks for WRITE_EXTERNAL_STORAGE.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(photo).getLastRequestedPermission().requestedPermissions);
        grantStorage();
        // The download provider is not installed
        tap(photo, R.id.action_download);
        // With permission but no provider package installed, the activity shows
        // download_manager_unavailable.
        assertEquals(photo.getString(R.string.download_manager_unavailable), ShadowToast.getTextOfLatestToast());
        installDownloadsProvider();
        // Marks the provider as disabled by the user, so a package that is installed but disabled
        // counts as unavailable too.
        photo.getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        // Clears toasts so the next assertion can only pass on a toast from this tap, not the one
        // left by the tap before.
        ShadowToast.reset();
        tap(photo, R.id.action_download);
        assertEquals(photo.getString(R.string.download_manager_unavailable), ShadowToast.getTextOfLatestToast());
        // Neither failed attempt queued anything.
        assertEquals(0, downloads(photo));
    }

    @Test
    public void shareDownloadsThePhotoAndSharesIt() throws Exception {
        grantStorage();
        Activity photo = open(PHOTO);
        tap(photo, R.id.action_share);
        // The loading toast appears at once, before the photo download finishes.
        assertEquals(photo.getString(R.string.login_loading), ShadowToast.getTextOfLatestToast());
        // Waits for the chooser without removing it from the started list; the next line then
        // takes it.
        waitFor(() -> shadowOf(photo).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(photo).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent, an ACTION_SEND of an image with the downloaded
        // file as its stream.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareAsksPermissionAndReportsAFailedDownload() throws Exception {
        Activity photo = open(PHOTO);
        tap(photo, R.id.action_share);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(photo).getLastRequestedPermission().requestedPermissions);
        // Taking this entry off the started list means the final assertNull sees only what the
        // second share tap starts.
        shadowOf(photo).getNextStartedActivity(); // the permission request
        grantStorage();
        // With the server stopped, the share download cannot succeed, so the activity must show
        // the error toast and start no chooser.
        server.stop();
        tap(photo, R.id.action_share);
        waitFor(() -> photo.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(photo.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(photo).getNextStartedActivity());
    }
}
