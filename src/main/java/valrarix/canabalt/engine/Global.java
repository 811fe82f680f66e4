/*
 * Holds process-wide statics shared by the UI and game threads. These include resource managers,
 * camera state, window size, the platform and context, and a reusable scratch byte buffer. The
 * left/right input flags are set by GameFragment and cleared each frame by GameThread. Vibration,
 * resource lookup and HD mode are thin helpers over these fields, so context and vibrator must be
 * set before those helpers run.
 */
package valrarix.canabalt.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import valrarix._engine30.Matrix4;
import valrarix._engine30.Utility;
import valrarix._engine30.Vector3;
import valrarix.canabalt.BuildingBase;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Static holder for engine-wide state and services.
 */
public final class Global {
	public static final String TAG = "CanabaltEngine";

	/**
	 * Global resources.
	 */
	public static final ModelManager modelManager = new ModelManager();
	public static final MaterialManager materialManager = new MaterialManager(40);
	public static final MusicPlayer musicPlayer = new MusicPlayer();

	/**
	 * Backed up by global system services.
	 */
	private static Vibrator vibrator;

	public static final float cameraExtentY = 320.0f;

	public static final Camera camera = new Camera();
	public static final Matrix4 cameraMatrix = new Matrix4();

	public static final Vector3 scroll = new Vector3();
	/**
	 * Not final: it starts at 320 × 16 / 9 ≈ 568.9, the width matching cameraExtentY at a 16:9
	 * aspect.
	 */
	public static float cameraExtentX = cameraExtentY * (16.0f / 9.0f);

	public static int windowWidth = 0;
	public static int windowHeight = 0;

	public static boolean inputL = false;
	public static boolean inputR = false;
	public static boolean inputLDebounced = false;
	public static boolean inputRDebounced = false;

	public static SoundManager soundManager;

	public static Context context;
	public static Platform platform;

	public static BuildingBase.Type mergeType;

	public static final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
	public static boolean vibrationEnabled = true; 
	
	public static void track(String path) {
		String page = "/CanabaltHD" + "/" + path;
	}
	
	private static boolean hd = false;

	// Initial size; grown on demand by getScratchBuffer.
	private static ByteBuffer bufferScratch = Utility.newByteBuffer(868352);

	public static void setHD(boolean on) {
		hd = on;
		
		camera.setProjectionType(on ? Camera.Projection.PERSPECTIVE : Camera.Projection.ORTHOGRAPHIC);
	}

	public static boolean isHD() {
		return hd;
	}
	
	// Grows the scratch buffer when a larger size is requested.
	public static final ByteBuffer getScratchBuffer(int size) {
		// The buffer only grows. A request of 1,000,000 against limit 868352 allocates a new
		// buffer without copying the old contents. Any smaller request returns the existing buffer
		// unchanged, so callers may get more room than they asked for.
		if (size > bufferScratch.limit()) {
			Log.d(Global.TAG, String.format("Enlarged global scratch ByteBuffer to %d (was %d).",
					size, bufferScratch.limit()));

			bufferScratch = Utility.newByteBuffer(size);
		}

		return bufferScratch;
	}

	//
	// Account for inconsistency in availability of Vibrator through Android device API
	//
	public static void setVibrator(Vibrator v) {
		vibrator = v;
	}

	@SuppressLint("NewApi")
	public static boolean hasVibrator() {
		boolean result = true;

		// From Honeycomb on, the Vibrator itself answers, so setVibrator must have been called
		// first. Older releases are assumed to vibrate unless the brand contains nook or kindle.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			result = vibrator.hasVibrator(); 
		} else {
			String model = Build.BRAND.toLowerCase(Locale.US);
			result = !(model.contains("nook") || model.contains("kindle"));
		}

		return result;
	}

	public static void vibrate(long millis) {
		if (vibrationEnabled) {
			vibrator.vibrate(millis);
		}
	}
	
	public static int getResourceID(String resName, String type) {
		// Looks the name up within the app's own package; Resources.getIdentifier returns 0 when
		// nothing matches.
		return context.getResources().getIdentifier(resName, type, context.getPackageName());
	}
}
