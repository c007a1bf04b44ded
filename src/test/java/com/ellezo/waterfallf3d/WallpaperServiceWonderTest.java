/*
 * Runs WallpaperServiceWonder under Robolectric the way a wallpaper host would, and reads which
 * ellezo drawables were drawn from the shadow canvas's recorded description. Each test first calls
 * startEngine, which fills the engine, holder and canvas fields that the helpers share.
 * framesAfterTicks then advances the main looper's clock and clears the canvas history, so each
 * call returns only frames that are new since the last call. The tests cover the manifest entry,
 * frame order and wrap-around, stopping on hide or destroy, and speed changes made both through
 * the settings screen and by direct preference writes.
 */
package com.ellezo.waterfallf3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceWonderTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private WallpaperService.Engine engine;
	private SurfaceHolder holder;
	private Canvas canvas;

	private WallpaperInfo wallpaperInfo() throws Exception {
		List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		// Exactly one service must answer the wallpaper intent, and it must be guarded by
		// BIND_WALLPAPER.
		assertEquals(1, found.size());
		assertEquals(WallpaperServiceWonder.class.getName(), found.get(0).serviceInfo.name);
		assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
		return new WallpaperInfo(context, found.get(0));
	}

	/** Does what the wallpaper host does: creates the engine, gives it a 480x800 surface and shows it. */
	private void startEngine() {
		engine = Robolectric.setupService(WallpaperServiceWonder.class).onCreateEngine();
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceChanged(holder, 0, 480, 800);
		// The canvas is locked and posted once so that the field holds the canvas whose recorded
		// draws framesAfterTicks reads.
		canvas = holder.lockCanvas();
		holder.unlockCanvasAndPost(canvas);
		engine.onVisibilityChanged(true);
	}

	/** The frames drawn since the last call, after the main looper ran for the given ticks of 10 ms. */
	private List<Integer> framesAfterTicks(int ticks) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10L * ticks));
		List<Integer> frames = new ArrayList<>();
		// The trailing space makes the captured digits end the resource name, so the whole frame
		// number is read.
		Matcher m = Pattern.compile("drawable/ellezo(\\d+) ").matcher(shadowOf(canvas).getDescription());
		while (m.find()) {
			frames.add(Integer.valueOf(m.group(1)));
		}
		// Without this reset, the next call would also return the frames read here.
		shadowOf(canvas).resetCanvasHistory();
		return frames;
	}

	private void setSpeed(String speed) {
		// commit() stores the value synchronously, so it is in place before the test's next step.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("wondergirlsfps", speed).commit();
	}

	@Test
	public void isOfferedAsLiveWallpaperWithItsSettingsScreen() throws Exception {
		assertEquals(WallpaperSettingsWonder.class.getName(), wallpaperInfo().getSettingsActivity());
	}

	@Test
	public void animatesFramesInOrderWrapsToFirstAndStopsWhenHidden() {
		startEngine();
		assertEquals(10f, (float) ReflectionHelpers.getField(engine, "mScaleX"), 0f);
		assertEquals(10f, (float) ReflectionHelpers.getField(engine, "mScaleY"), 0f);
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));

		// The expected list is 2..146 with values above 144 reduced by 144, which gives 2, 3, ...,
		// 144, 1, 2: 145 frames, with frame 1 following frame 144.
		List<Integer> expected = IntStream.rangeClosed(2, 146).map(f -> f > 144 ? f - 144 : f).boxed().toList();
		assertEquals(expected, framesAfterTicks(144));

		engine.onVisibilityChanged(false);
		assertEquals(List.of(), framesAfterTicks(10));
	}

	@Test
	public void stopsWhenSurfaceOrEngineIsDestroyed() {
		startEngine();
		engine.onSurfaceDestroyed(holder);
		// A zero-tick call discards what was drawn before the destroy, so only later frames are
		// counted.
		framesAfterTicks(0);
		assertEquals(List.of(), framesAfterTicks(10));

		// The second start replaces the engine, holder and canvas fields with fresh ones.
		startEngine();
		engine.onDestroy();
		framesAfterTicks(0);
		assertEquals(List.of(), framesAfterTicks(10));
	}

	@Test
	public void speedChosenOnSettingsScreenChangesRunningWallpaper() throws Exception {
		startEngine();
		Class<? extends Activity> settings =
				Class.forName(wallpaperInfo().getSettingsActivity()).asSubclass(Activity.class);
		PreferenceActivity activity = (PreferenceActivity) Robolectric.buildActivity(settings).setup().get();
		ListPreference speed = (ListPreference) activity.findPreference("wondergirlsfps");
		// The list preference starts at "1" and offers only "1" and "2".
		assertEquals("1", speed.getValue());
		assertArrayEquals(new CharSequence[] {"1", "2"}, speed.getEntryValues());
		// Clicking row 0 opens the preference's list dialog, and the looper must idle before the
		// dialog exists to be clicked.
		shadowOf(activity.getListView()).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(context).getString("wondergirlsfps", null));
		framesAfterTicks(0);
		List<Integer> next = framesAfterTicks(3);
		// With speed "2", each tick advances by two frames, so a start of 10 gives 10, 12, 14.
		assertEquals(List.of(next.get(0), next.get(0) + 2, next.get(0) + 4), next);
	}

	@Test
	public void unknownSpeedLeavesStepAndZeroMeansEveryFrame() {
		startEngine();
		setSpeed("2");
		setSpeed("5");
		// The gap from 3 to 5 shows that "5" kept the step of 2 set by "2".
		assertEquals(List.of(2, 3, 5), framesAfterTicks(2));
		setSpeed("0");
		// After "0", the gap from 7 to 8 shows a step of one frame.
		assertEquals(List.of(7, 8), framesAfterTicks(2));
	}
}
