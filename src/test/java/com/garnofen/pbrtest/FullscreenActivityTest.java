/*
 * Tests FullscreenActivity under Robolectric, calling its GL renderer callbacks straight from the
 * test thread and checking the native calls it records as messages under the "render" log tag.
 * start registers an accelerometer and then runs the activity through setup, and startWithSurface
 * adds surface creation and a size on top of that. Each test then sends frames, touches, keys,
 * sensor events or lifecycle steps. assertLogged and count read the recorded calls back, and touch
 * and touchFrom build multi-pointer events.
 */
package com.garnofen.pbrtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Runs each job of the activity as Robolectric hosts it; the test plays the GL thread. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {
    /**
     * One unused touch slot as it appears in a nativeTouch line: both coordinates at -1e+07, each
     * with a leading space, so slots can be appended after the count and the filled slots.
     */
    private static final String EMPTY = " -1e+07 -1e+07";

    /**
     * JUnit makes a new test object for each test, so every test gets its own controller and an
     * activity that controller.get() hands out before onCreate has run.
     */
    private final ActivityController<FullscreenActivity> controller =
            Robolectric.buildActivity(FullscreenActivity.class);
    private final FullscreenActivity activity = controller.get();
    /**
     * Set only by start, so any test that sends sensor events or checks listeners must call start
     * first.
     */
    private ShadowSensorManager sensors;
    private Sensor accelerometer;

    /** Starts the app on a device with an accelerometer. */
    private FullscreenActivity start() {
        // The accelerometer is added before setup because setup runs create, start and resume, and
        // the lifecycle test expects a listener on this sensor after resume.
        sensors = shadowOf((SensorManager) activity.getSystemService(SensorManager.class));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        controller.setup();
        return activity;
    }

    private FullscreenActivity startWithSurface() {
        // Null GL objects are enough here because the test itself plays the GL thread and the
        // callbacks are called directly.
        start().onSurfaceCreated(null, null);
        activity.onSurfaceChanged(null, 320, 470);
        return activity;
    }

    /**
     * Returns every message logged under "render" in logging order; the assertions treat this list
     * as the record of native calls.
     */
    private static List<String> nativeLog() {
        return ShadowLog.getLogsForTag("render").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Asserts that native got these lines, in this order. */
    private static void assertLogged(String... lines) {
        List<String> log = nativeLog();
        int at = 0;
        for (String line : lines) {
            // Searches only after the previous match, so other lines may fall in between but the
            // order must hold. For example, with log [a, x, b] and lines a, b, a is found at 0 (at
            // becomes 1), then b at 1 within the sublist (at becomes 3). With lines b, a, the
            // search for a runs on an empty sublist and fails.
            int found = log.subList(at, log.size()).indexOf(line);
            assertTrue("'" + line + "' not in order in " + log, found >= 0);
            // Each expected line uses up one occurrence, so a line that must appear twice is
            // listed twice.
            at += found + 1;
        }
    }

    private static long count(String prefix) {
        // Counts matches anywhere in the log, ignoring order; used to assert that a call happened
        // exactly once or never.
        return nativeLog().stream().filter(line -> line.startsWith(prefix)).count();
    }

    /** A touch event with a pointer at each x, y pair. */
    private static MotionEvent touch(int action, float... xy) {
        return touchFrom(0, action, xy);
    }

    /** A touch event whose pointers have ids from firstId on. */
    private static MotionEvent touchFrom(int firstId, int action, float... xy) {
        // An odd trailing value is dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids are consecutive, so pointer index i gets id firstId + i.
            properties[i].id = firstId + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time, event time, meta and button state, device id, edge flags, source and flags
        // are all 0, and both precisions are 1.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static KeyEvent keyDown(int keyCode) {
        return new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
    }

    private AdView banner() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on the layout: content's first child is a RelativeLayout with the GLSurfaceView
        // at index 0 and the banner at index 1. If that order changes, these casts fail.
        return (AdView) ((RelativeLayout) content.getChildAt(0)).getChildAt(1);
    }

    @Test
    public void startGoesFullscreenWithGlViewBannerAndLoadedRewardedAd() {
        start();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Masked so that other visibility bits set by the platform do not affect the comparison.
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        RelativeLayout layout = (RelativeLayout) banner().getParent();
        GLSurfaceView surface = (GLSurfaceView) layout.getChildAt(0);
        assertTrue(surface.getKeepScreenOn() && surface.getPreserveEGLContextOnPause());
        int[] rules = ((RelativeLayout.LayoutParams) banner().getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
        // Setup alone already sends these two values to native, in this order.
        assertLogged("nativeValue 0 0x8000", "nativeValue 0 0x10000");
    }

    @Test
    public void surfaceCreatedRunsNativeInitOnceAndGlResourcesEachTime() throws Exception {
        start();
        // The APK path is part of the expected nativeInitialize arguments.
        String apk = activity.getPackageManager().getApplicationInfo("com.garnofen.pbrtest", 0).sourceDir;
        activity.onSurfaceCreated(null, null);
        // Called twice: GL resource init must appear once per call, while nativeInitialize must
        // appear only once in total.
        activity.onSurfaceCreated(null, null);
        assertLogged("nativeSetStorage " + Environment.getExternalStorageDirectory() + " null", "nativeMakeCall",
                "nativeInitialize 320 470 assets " + apk + ":" + activity.getFilesDir() + "/ assets -> 1",
                "nativeSetLanguage en", "nativeSet 1 -> 1", "nativeGLresInit -> 1", "nativeGLresInit -> 1");
        assertEquals(1, count("nativeInitialize"));
    }

    @Test
    public void surfaceChangedPassesTheNewSize() {
        startWithSurface().onSurfaceChanged(null, 640, 480);
        assertLogged("nativeResChange 640 480");
    }

    @Test
    public void framesRenderAndTheBannerLoadsWhenNativeAsks() {
        startWithSurface();
        // Height 0 before any frame, since the banner has not been loaded yet.
        assertEquals(0, banner().getHeight());
        activity.onDrawFrame(null);
        activity.onDrawFrame(null);
        assertLogged("nativeRender 0 -> 0xc", "nativeRender 0 -> 0");
        // The banner is checked only after idling the main looper, which runs work posted there
        // and lays the views out.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(banner().getHeight() > 0 && banner().getBackground() != null);
    }

    @Test
    public void tapShowsRewardedAdAndLoadsAFreshOne() {
        // One frame runs before the tap so that the tap's effect shows up on the next frame.
        startWithSurface().onDrawFrame(null);
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 20));
        // Clears the log so the assertions see only the frame after the tap and the ad show and
        // reload that follow it.
        ShadowLog.clear();
        activity.onDrawFrame(null);
        assertLogged("nativeRender 0 -> 0xa", "nativeValue 1 0x8000", "nativeValue 1 0x10000",
                "nativeValue 2 0x10000", "nativeValue 0 0x8000", "nativeValue 0 0x10000");
    }

    @Test
    public void failedRewardedLoadReportsErrorAndNativeReloads() {
        startWithSurface().onDrawFrame(null);
        // This subclass fails at once with error code 3, which the expected log shows as the value
        // 0x3 sent to native.
        activity.loadRewardedAd(new RewardedAd(activity, "failing") {
            @Override
            public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
                callback.onRewardedAdFailedToLoad(3);
            }
        });
        activity.onDrawFrame(null);
        assertLogged("nativeValue 0 0x8000", "nativeValue 0 0x3", "nativeRender 0 -> 0xb",
                "nativeValue 0 0x8000", "nativeValue 0 0x10000");
    }

    @Test
    public void oneFingerReachesNativeAndItsLiftClearsX() {
        start();
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 15, 25));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 15, 25));
        // One finger fills the first slot and the other four stay empty. On the lift the count
        // drops to 0, x becomes -1e+07 and y keeps 25.
        String rest = EMPTY + EMPTY + EMPTY + EMPTY;
        assertLogged("nativeTouch 1 10 20" + rest, "nativeTouch 1 15 25" + rest, "nativeTouch 0 -1e+07 25" + rest);
    }

    @Test
    public void secondFingerFillsAndClearsItsOwnSlot() {
        start();
        // Puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 10, 20, 30, 40));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 20));
        // Three empty slots, since two of the five are in use.
        String rest = EMPTY + EMPTY + EMPTY;
        assertLogged("nativeTouch 2 10 20 30 40" + rest, "nativeTouch 2 10 20 -1e+07 40" + rest,
                "nativeTouch 0 -1e+07 20 -1e+07 40" + rest);
    }

    @Test
    public void movesReachEveryFingerAndSlotsFollowPointerIdsAfterTheFirstLifts() {
        start();
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 20, 30, 40));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
        // With no index bits the action refers to pointer index 0, id 0, so the first slot's x is
        // cleared.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 11, 21, 31, 41));
        // The remaining finger keeps id 1 at index 0. Built with touchFrom(1) so it lands in the
        // second slot, as the logged 32 42 shows.
        activity.dispatchTouchEvent(touchFrom(1, MotionEvent.ACTION_MOVE, 32, 42));
        activity.dispatchTouchEvent(touchFrom(1, MotionEvent.ACTION_UP, 32, 42));
        String rest = EMPTY + EMPTY + EMPTY;
        assertLogged("nativeTouch 2 11 21 31 41" + rest, "nativeTouch 2 -1e+07 21 31 41" + rest,
                "nativeTouch 1 -1e+07 21 32 42" + rest, "nativeTouch 0 -1e+07 21 -1e+07 42" + rest);
    }

    @Test
    public void backIsConsumedAndFinishesOnTheNextFrame() {
        startWithSurface().onDrawFrame(null);
        // True means the key was consumed. Finishing happens only on the next frame, which passes
        // 2 to render.
        assertTrue(activity.dispatchKeyEvent(keyDown(KeyEvent.KEYCODE_BACK)));
        activity.onDrawFrame(null);
        assertLogged("nativeRender 2 -> 0x63", "nativeLog \nfinishing.....\n");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherKeysAreNotConsumedAndSendNothing() {
        startWithSurface().onDrawFrame(null);
        // False means the key was not consumed, and the next frame passes 0 to render as usual.
        assertFalse(activity.dispatchKeyEvent(keyDown(KeyEvent.KEYCODE_A)));
        activity.onDrawFrame(null);
        assertLogged("nativeRender 0 -> 0");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void accelerometerReadingsReachNativeOnlyFromTheAccelerometer() {
        start();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 3}).build());
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // The gyroscope is never registered, but the event still reaches the listeners; only the
        // accelerometer reading may reach native, so the count is 1.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[] {4, 5, 6}).build());
        assertLogged("nativeSensor 1 2 3");
        assertEquals(1, count("nativeSensor"));
    }

    @Test
    public void lifecyclePausesResumesAndFreesNative() {
        startWithSurface();
        // The first setup makes no nativeResume call.
        assertEquals(0, count("nativeResume"));
        controller.pause();
        assertFalse(sensors.hasListener(activity));
        // Clears the flags so that the following resume has to apply the immersive flags again.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        controller.resume();
        assertTrue(sensors.hasListener(activity, accelerometer));
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        controller.pause().stop().destroy();
        // Expects a pause, a resume, a pause and then a free, in that order, covering the two
        // pauses and the final destroy.
        assertLogged("nativePause", "nativeResume", "nativePause", "nativeFree -> 1");
        assertFalse(sensors.hasListener(activity));
    }

    @Test
    public void recreatedActivitySkipsNativeInitAndRebuildsGlResources() {
        startWithSurface();
        ShadowLog.clear();
        // recreate builds a new activity instance. Its surface creation rebuilds GL resources, but
        // no storage, initialize or free call appears.
        controller.recreate().get().onSurfaceCreated(null, null);
        assertEquals(0, count("nativeInitialize") + count("nativeSetStorage") + count("nativeFree"));
        assertLogged("nativePause", "nativeResume", "nativeGLresInit -> 1");
    }
}
