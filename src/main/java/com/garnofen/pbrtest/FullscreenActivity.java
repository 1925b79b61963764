/*
 * Hosts a full-screen GLSurfaceView whose renderer callbacks drive a native library, loaded once
 * in a static initializer, and lays a banner ad over it. Lifecycle, touch, back-key, accelerometer
 * and ad events are passed to native methods. Each frame's nativeRender result is read as a
 * request code to finish, show or reload ads. mInited and mResumed guard the one-time native setup
 * done when the first surface is created. A saved process id lets a recreated activity in the same
 * process skip that setup. Work is split between the UI thread and the GL thread, with volatile
 * mBackKey and runOnUiThread carrying events between them.
 */
package com.garnofen.pbrtest;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Android Activity that manages our native NDK GLES 2 drawing (in render.so
 *), and other application specific features like loading graphics and providing
 * asset data.
 */
public class FullscreenActivity extends AppCompatActivity implements
        GLSurfaceView.Renderer, SensorEventListener
{
    private static final String LOG_TAG  = FullscreenActivity.class.getSimpleName();
    /**
     * Bundle key for the process id saved in onSaveInstanceState; onCreate compares it with the
     * current pid to decide whether native state still exists.
     */
    private static final String STATE_TAG_PID  = "com.garnofen.pbrtest:pid";

    // Hold references to the asset managers handed to the native library.
    static AssetManager assetManager;
    /**
     * Both fields get getAssets() in onCreate and go to nativeInitialize as separate arguments;
     * being static, they belong to the class rather than one activity instance.
     */
    static AssetManager assetManager2;

    // Set once the native library has been initialized.
    private boolean mInited = false;
    /**
     * Set together with mInited; while false, onSurfaceCreated runs the full native setup, and
     * once true a new surface only reloads GL resources.
     */
    private boolean mResumed = false;
    /**
     * Written by onKeyDown on the UI thread and read and cleared by onDrawFrame on the GL thread,
     * hence volatile.
     */
    private volatile boolean mBackKey = false;

    /**
     * Holds this activity so the anonymous Runnable in showRewardAds can pass it to
     * RewardedAd.show.
     */
    private Activity appActivity;
    private String mPackagePath;

    /**
     * Ten slots indexed by pointer id, not by pointer index; -10000000 marks an empty slot, and
     * only slots 0 to 4 reach nativeTouch.
     */
    private float [] mTouchX = new float [10];
    private float [] mTouchY = new float [10];
    private int mWidth, mHeight;

    private GLSurfaceView mSurfaceView;

    /**
     * Null until onCreate runs; onResume, onPause and onDestroy check for null before using it.
     */
    private SensorManager mSensorManager = null;
    private Sensor mAcc_sensor;

    private AdView mAdView = null;

    /*
    * Load the native renderer; exit if it can't be loaded.
    */
    static
    {
        // registerNativeFns is itself native, so it can only be called after the library has
        // loaded; if either step fails, the process exits with status 1.
        try
        {
            System.loadLibrary("render");
            registerNativeFns();
        }
        catch ( UnsatisfiedLinkError e )
        {
            e.printStackTrace();
            System.exit(1);
        }
    }

    protected static final native void registerNativeFns();


    // --------------------------------------------------------------------------

    /**
     * Stores the path of the installed APK.
     */
    protected void getPackagePath() {
        // Fills mPackagePath with the APK's sourceDir, later joined to the files directory in the
        // path given to nativeInitialize; a lookup failure throws and aborts onCreate.
        PackageManager pm = this.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo("com.garnofen.pbrtest", 0);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace(); throw new RuntimeException("Unable to locate assets, aborting...");
        }

        mPackagePath = ai.sourceDir;
    }

    // --------------------------------------------------------------------------

    private RewardedAd mRewardedAd;
    /** Loads the given rewarded ad and reports the result to the native library */
    public void loadRewardedAd(RewardedAd ad)
    {
        // Reports on slot 0: 0x8000 before the request, then 0x10000 when loaded or the raw error
        // code on failure, for example an error code of 3 gives nativeValue(0, 3).
        nativeValue(0, 0x8000);

        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                nativeValue(0, 0x10000);
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {

                nativeValue(0, errorCode);
            }
        };
        ad.loadAd(new AdRequest.Builder().build(), adLoadCallback);
    }

    /**
     * Returns the new ad at once, while its load is still pending; loading is reported through
     * loadRewardedAd's callbacks.
     */
    public RewardedAd createAndLoadRewardedAd() {
        RewardedAd rewardedAd = new RewardedAd(this, "REWARDED_AD_UNIT_ID");
        loadRewardedAd(rewardedAd);
        return rewardedAd;
    }

    /**
     * Reached from onDrawFrame on the GL thread, so the work is posted to the UI thread; if the ad
     * has not loaded, nothing is shown and no value is reported.
     */
    public void showRewardAds() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRewardedAd.isLoaded()) {
                    RewardedAdCallback adCallback = new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {
                            // Ad opened.
                            nativeValue(1, 0x8000);
                        }

                        @Override
                        public void onRewardedAdClosed() {
                            // Ad closed.
                            nativeValue(2, 0x10000);
                            // After a close, mRewardedAd is replaced by a newly created ad that
                            // starts loading, so a later request uses a fresh object.
                            mRewardedAd = createAndLoadRewardedAd();
                        }

                        @Override
                        public void onUserEarnedReward(RewardItem reward) {
                            // User earned reward.
                            nativeValue(1, 0x10000);
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int errorCode) {
                            // Ad failed to display.
                            nativeValue(1, errorCode);
                        }
                    };
                    mRewardedAd.show(appActivity, adCallback);
                }
            }
        });
    }

    /**
     * Reloads the existing mRewardedAd object on the UI thread; the outcome is again reported on
     * slot 0.
     */
    public void reloadAds() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadRewardedAd(mRewardedAd);
            }
        });
    }
    // --------------------------------------------------------------------------

    /** Called when the activity is first created. */
    @Override
    protected void onCreate( Bundle savedState )
    {
        super.onCreate( savedState );
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        // Both flags are cleared first, so only a matching saved pid below can set them.
        mInited = false;
        mResumed = false;
        this.getPackagePath();

        assetManager = getAssets();
        assetManager2 = getAssets();

        // Same process after a config change: native state is still alive
        if ( savedState != null )
        {
            int pid = savedState.getInt( STATE_TAG_PID );

            // Bundle.getInt returns 0 when the key is absent. A match means this process, and so
            // the native library's state, survived, and the next surface skips nativeInitialize.
            if ( pid == Process.myPid() )
            {
                mInited = true;
                mResumed = true;
            }
        }

        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );

        // The immersive and hide-navigation flags exist only from KitKat on, so older devices get
        // only FLAG_FULLSCREEN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | uiOptions);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // Create the actual GLES view
        mSurfaceView = new GLSurfaceView( this );
        mSurfaceView.setEGLContextClientVersion( 2 );
        mSurfaceView.setRenderer( this );
        mSurfaceView.setKeepScreenOn( true );
        // Asks GLSurfaceView to keep the EGL context while paused, where the device allows it, so
        // GL resources need not be rebuilt on every resume.
        mSurfaceView.setPreserveEGLContextOnPause( true );

        // The banner is added after the GL view, so it is drawn on top of it, centred at the
        // bottom by the rules below.
        RelativeLayout mainLayout = new RelativeLayout(this);

        mainLayout.addView( mSurfaceView );

        // Create an ad.
        mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId("BANNER_AD_UNIT_ID");

        RelativeLayout.LayoutParams adParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);

        mAdView.setLayoutParams(adParams);

        mainLayout.addView(mAdView);

        setContentView( mainLayout );

        // Every slot starts empty, so nativeTouch sees the sentinel until a finger lands on that
        // pointer id.
        for(int i=0; i<10; i++)
        {
            mTouchX[i] = -10000000.0f;
            mTouchY[i] = -10000000.0f;
        }

        appActivity = this;

        // mRewardedAd must be set before onDrawFrame can call showRewardAds or reloadAds, which
        // use it without a null check.
        mRewardedAd = createAndLoadRewardedAd();

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAcc_sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only accelerometer events pass; the three raw axis values are sent unchanged.
        if (event.sensor == mAcc_sensor) {
            nativeSensor(event.values[0], event.values[1], event.values[2]);
        }
    }

    /** Called when the activity resumes operation */
    @Override
    protected void onResume()
    {
        // The system can clear these flags while the app is in the background, so they are applied
        // again on each resume.
        View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decorView.setSystemUiVisibility(uiOptions);

        mSurfaceView.onResume();
        super.onResume();

        if (mAdView != null) {
            mAdView.resume();
        }

        // On a first launch mInited is still false here, and native setup happens later in
        // onSurfaceCreated, so nativeResume is skipped.
        if ( mInited )
        {
            nativeResume();
        }

        if (mSensorManager != null) {
            // Registration here is paired with unregistration in onPause, so no sensor events
            // arrive while paused.
            mSensorManager.registerListener(this, mAcc_sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /** Called when the activity pauses operation */
    @Override
    protected void onPause()
    {
        // Ads and sensor input are stopped first, then native code is paused, and only then is the
        // GL thread paused.
        if (mAdView != null) {
            mAdView.pause();
        }

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        nativePause();
        mSurfaceView.onPause();
        super.onPause();
    }

    @Override
    public void onSurfaceCreated( GL10 gl, EGLConfig config )
    {
        // Runs on the GL thread; the size comes from the view, because onSurfaceChanged has not
        // yet supplied one.
        mWidth = mSurfaceView.getWidth();
        mHeight = mSurfaceView.getHeight();

        Log.e(LOG_TAG, String.format( "###### surface created width:%d height:%d",
                mWidth, mHeight ) );

        // One-time setup order: storage directory with ANDROID_ID, nativeMakeCall,
        // nativeInitialize, language, then nativeSet with the returned handle.
        if( mResumed == false )
        {
            String download_dir = Environment.getExternalStorageDirectory().getAbsolutePath();
            String files_dir = getFilesDir().getAbsolutePath();
            nativeSetStorage(download_dir, Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            nativeMakeCall();
            // The path argument is the APK path, a colon, then the files directory with a trailing
            // slash.
            long handle = nativeInitialize(mWidth, mHeight, assetManager, mPackagePath + ":" + files_dir + "/", assetManager2);
            // A zero handle is only logged; setup goes on and still passes the handle to
            // nativeSet.
            if (handle == 0) {
                Log.e(LOG_TAG, "Error initializing GL state");
            }
            String lang = Locale.getDefault().getLanguage();
            nativeSetLanguage(lang);
            nativeSet(handle);

            mInited = true;
            mResumed = true;
        }
        // Runs on every surface creation, including after the EGL context is lost, because GL
        // objects belong to the context that made them.
        nativeGLresInit();
    }

    @Override
    public void onSurfaceChanged( GL10 gl, int w, int h )
    {
        // The viewport is set on the GL thread before native code is told the new size.
        GLES20.glViewport(0, 0, w, h);

        mWidth = w;
        mHeight = h;
        nativeResChange(mWidth, mHeight);
    }

    /** Native Drawing update/request */
    @Override
    public void onDrawFrame( GL10 gl )
    {
        // A pending back press becomes input 2 for exactly one frame; the flag is cleared before
        // rendering.
        int input = 0;
        if(mBackKey) {
            mBackKey = false;
            input = 2;
        }

        // The low 16 bits carry the request from the native side
        int ret = nativeRender(input) & 0xffff;
        // Only the low 16 bits are compared, for example a return of 0x1000a masks to 0xa and
        // shows a rewarded ad; 0x63 finishes the task's activities, 0xb reloads and 0xc loads the
        // banner on the UI thread, and any other value is ignored.
        if(ret == 0x63)
        {
            nativeLog("\nfinishing.....\n");
            this.finishAffinity();
        }
        else if (ret == 0xa) {
            showRewardAds();
        } else if (ret == 0xb) {
            reloadAds();
        } else if (ret == 0xc) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdView.loadAd(new AdRequest.Builder().build());
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The pointer id picks the slot in mTouchX/mTouchY, so a finger keeps its slot when another
        // one lifts.
        int action = event.getActionMasked();
        // The action index is only meaningful for POINTER_DOWN and POINTER_UP, where it picks the
        // pointer that changed.
        int action_index = event.getActionIndex();
        int all_cnt = event.getPointerCount();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            {
                // DOWN and MOVE refresh every active pointer, because a single MOVE event carries
                // all of them.
                for (int i = 0; i < all_cnt; i++) {
                    int id = event.getPointerId(i);
                    mTouchX[id] = event.getX(i);
                    mTouchY[id] = event.getY(i);
                }
            }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                int id = event.getPointerId(action_index);
                mTouchX[id] = event.getX(action_index);
                mTouchY[id] = event.getY(action_index);
            }
                break;
            case MotionEvent.ACTION_UP:
                // The last finger is lifting, so the count sent is 0; control falls through to
                // empty that pointer's X slot.
                all_cnt = 0;
            case MotionEvent.ACTION_POINTER_UP:
            {
                mTouchX[event.getPointerId(action_index)] = -10000000.0f;
            }
                break;
        }

        // On POINTER_UP the count still includes the lifting pointer, so with three fingers down
        // and one lifted, 3 is sent; a pointer with id 5 or above is stored but not sent.
        nativeTouch(all_cnt, mTouchX[0], mTouchY[0], mTouchX[1], mTouchY[1], mTouchX[2], mTouchY[2], mTouchX[3], mTouchY[3], mTouchX[4], mTouchY[4]);

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back only sets the flag for the GL thread and is consumed; any other key is passed to
        // super and false is returned.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            //when key down
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    mBackKey = true;
                    return true;
            }
        }

        super.onKeyDown(keyCode, event);
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){

        // Key releases go to the superclass, and false is returned whatever super reports.
        super.onKeyUp(keyCode, event);
        return false;
    }

    // --------------------------------------------------------------------------

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        // just save our pid and hope we come back to life in the same process
        outState.putInt( STATE_TAG_PID, Process.myPid() );

        // The pid is written before super so it is part of the saved state.
        super.onSaveInstanceState( outState );
    }

    @Override
    protected void onDestroy()
    {
        // Native state is freed before the banner and the sensor listener are torn down, except on
        // a configuration change, where the new instance keeps using it.
        if ( !isChangingConfigurations() && !nativeFree() )
        {
            Log.e( LOG_TAG, "Error destroying GL state" );
        }
        // Banner and sensor cleanup runs whether or not the native state was freed.
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        super.onDestroy();
    }

    // --------------------------------------------------------------------------
    // Interface to the NDK native code library

    /** The load function for the included render library in the package */
    protected final native long nativeInitialize( float width,
                                                  float height,
                                                  AssetManager assetManager, String path,
                                                  AssetManager assetManager2 );
    protected final native boolean nativeSet( long handle );
    protected final native void nativePause();
    protected final native void nativeResume();
    /**
     * Returns false on failure, which onDestroy logs; on a configuration change it is not called.
     */
    protected final native boolean nativeFree();
    protected final native boolean nativeGLresInit();
    protected final native void nativeResChange(int x, int y);
    /**
     * Receives the pointer count, then x and y of pointer-id slots 0 to 4 in that order.
     */
    protected final native void nativeTouch(int count, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, float x5, float y5);
    protected final native void nativeMakeCall();
    protected final native void nativeSensor(float x1, float y1, float z1);
    protected final native void nativeAxis(float x1, float y1, float z1);
    protected final native void nativeLog(String msg); // for Debug
    /**
     * Index 0 carries rewarded-ad load results, 1 open, reward and show failures, and 2 ad close.
     */
    protected final native void nativeValue(int index, int val); // notify
    protected final native void nativeSetLanguage(String lang);
    protected final native void nativeStick(float x, float y, int id);
    protected final native void nativeSetStorage(String download, String androidId);
    /** The frame update and draw function. This is called for each frame draw */
    protected final native int nativeRender(int input);
}
