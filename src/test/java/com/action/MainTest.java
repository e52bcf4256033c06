/*
 * Runs Main under Robolectric from the launcher intent and checks it through its screen: fake
 * accelerometer readings go to the on-screen view, buttons are clicked by their label, and results
 * are read from toasts, private fields, Data's static values, canvas history and the camera
 * shadow. Every helper works on the shared controller, main and sensors fields set up before each
 * test. The surface callbacks are fired by hand, so the camera tests must call startPreview first.
 */
package com.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private ActivityController<Main> controller;
	private Main main;
	private ShadowSensorManager sensors;
	private Sensor accelerometer;

	/** Starts Main from the launcher's intent, with an accelerometer on the device. */
	@Before
	public void startFromLauncher() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.action");
		assertEquals(Main.class.getName(), launch.getComponent().getClassName());
		// Only create runs here: the accelerometer must exist before start and resume, where the
		// view starts listening for it.
		controller = Robolectric.buildActivity(Main.class, launch).create();
		main = controller.get();
		sensors = shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		controller.start().resume().visible();
	}

	/**
	 * Only direct children of the content view count, so the positions used below, such as index 3
	 * for the height field, follow the layout's child order.
	 */
	private List<View> screen() {
		ViewGroup content = main.findViewById(android.R.id.content);
		List<View> views = new ArrayList<>();
		for (int i = 0; i < content.getChildCount(); i++) views.add(content.getChildAt(i));
		return views;
	}

	/**
	 * Clicks every direct TextView child whose text matches exactly; a label that matches nothing
	 * does nothing, and the test only fails later, at its assertion.
	 */
	private void press(String text) {
		for (View v : screen())
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) v.performClick();
	}

	/**
	 * Sends a reading with only a z component and returns what the view then shows.
	 */
	private String tilt(float z) {
		sensors.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, z}).build());
		return myView().getDu();
	}

	/**
	 * Gives null when no MyView is a direct child, which startShowsTheScreen asserts against.
	 */
	private MyView myView() {
		for (View v : screen()) if (v instanceof MyView) return (MyView) v;
		return null;
	}

	@Test
	public void startShowsTheScreen() {
		List<String> texts = new ArrayList<>();
		for (View v : screen()) if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
		assertTrue(main.findViewById(R.id.preview) instanceof SurfaceView);
		assertTrue(myView() != null);
		assertEquals(List.of("置相机高度（m）：", "1.5", "设置树顶", "设置树底", "计算树高"), texts);
		assertTrue(screen().get(3) instanceof EditText);
	}

	@Test
	public void tiltReachesTheViewOnlyWhileResumed() {
		// The pairs show the mapping: z 0 gives 90, z 5 gives 60, z -5 gives 120, and readings of
		// ±25 are held at 0 and 180.
		assertEquals(List.of("90", "60", "120", "0", "180"),
				List.of(tilt(0), tilt(5), tilt(-5), tilt(25), tilt(-25)));
		controller.pause();
		assertFalse(sensors.hasListener(myView(), accelerometer));
		// While paused the reading never arrives, so the view still shows 180 from the earlier
		// tilt(-25).
		assertEquals("180", tilt(5));
		controller.resume();
		assertEquals("60", tilt(5));
	}

	/**
	 * Needs one expected toast per tilt; the toast is checked right after each press.
	 */
	private void pressTilted(String button, float[] zs, String... toasts) {
		for (int i = 0; i < zs.length; i++) {
			tilt(zs[i]);
			press(button);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void treeTopIsAcceptedStrictlyBetween90And180() {
		String failed = "树顶设置失败！（180°>=树顶>=90）°";
		// Only 120 is accepted; 90 and 180 are turned down, because the bounds are not allowed.
		pressTilted("设置树顶", new float[] {-5, 0, -10}, "设置树顶成功120.0", failed + "90.0", failed + "180.0");
		// The field still holds the last rejected reading, 180, so a rejected press does change
		// it.
		assertEquals(180.0, (double) ReflectionHelpers.getField(main, "treeTop"), 0);
	}

	@Test
	public void treeBottomIsAcceptedStrictlyBetween0And90() {
		String failed = "树底设置失败！（90°>=树底>=0）°";
		pressTilted("设置树底", new float[] {5, 10, 0}, "设置树底成功60.0", failed + "0.0", failed + "90.0");
		assertEquals(90.0, (double) ReflectionHelpers.getField(main, "treeBottom"), 0);
		tilt(-5);
		press("设置树顶");
		// The top at 120 was accepted but the bottom never was, so the calculation refuses to run.
		press("计算树高");
		assertEquals("请先成功设置树顶和树底！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void heightComesFromBothAnglesAndTheDistanceGoesToData() {
		// 7.0710678 is 10·sin 45°, so the bottom reads 45 and the top reads 135, which the toast
		// shows as 45 upward; distance 1.5/tan 45° = 1.5 and height 1.5 + 1.5·tan 45° = 3.0.
		tilt(7.0710678f);
		press("设置树底");
		tilt(-7.0710678f);
		press("设置树顶");
		press("计算树高");
		assertEquals(" 相机高:1.5\n 下倾角:45.0°\n 距离:1.5\n 上倾角:45.0°\n 树高:3.0",
				ShadowToast.getTextOfLatestToast());
		// The calculation also stores the distance in Data, which the scale drawing uses.
		assertEquals(1.5, Data.getShuipingju(), 0);
		((EditText) screen().get(3)).setText("high");
		press("计算树高");
		assertEquals("相机高度须为数字！", ShadowToast.getTextOfLatestToast());
		((EditText) screen().get(3)).setText("1.5");
		// Under a locale that writes decimal commas, the results below must keep their points.
		Locale.setDefault(Locale.GERMANY);
		// z 7 gives 90 − asin(0.7) ≈ 45.57, a downward angle of 44.43, a distance of 1.5/tan
		// 44.43° ≈ 1.53, and a height of 1.5 + 1.53 = 3.03.
		tilt(7);
		press("设置树底");
		assertEquals("设置树底成功45.57", ShadowToast.getTextOfLatestToast());
		press("计算树高");
		assertEquals(" 相机高:1.5\n 下倾角:44.43°\n 距离:1.53\n 上倾角:45.0°\n 树高:3.03",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scaleIsSpacedByTheDistance() {
		// With a distance of 0 no scale is drawn, which leaves the base count of one text and no
		// extra lines.
		Data.setShuipingju(0);
		ShadowCanvas none = draw();
		Data.setShuipingju(2);
		ShadowCanvas scale = draw();
		// 1000 px at 2 m: 20 ticks 50 px apart, labelled at the 10th and 20th, the red line at the 13th.
		assertEquals(1, none.getTextHistoryCount());
		assertEquals(3, scale.getTextHistoryCount());
		assertEquals("1M", scale.getDrawnTextEvent(1).text);
		assertEquals("2M", scale.getDrawnTextEvent(2).text);
		int lines = none.getLinePaintHistoryCount();
		assertEquals(lines + 20 + 1 + 48, scale.getLinePaintHistoryCount());
		assertEquals(400f, scale.getDrawnLine(lines + 20).startY, 0);
	}

	private ShadowCanvas draw() {
		// The 1000 px height is what the spacing in the comment above is worked from.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 1000, Bitmap.Config.ARGB_8888));
		myView().draw(canvas);
		return shadowOf(canvas);
	}

	private FakeSurfaceHolder holder() {
		return shadowOf((SurfaceView) main.findViewById(R.id.preview)).getFakeSurfaceHolder();
	}

	private Camera startPreview() {
		FakeSurfaceHolder holder = holder();
		// The stand-in camera has no focal length; a device reports one.
		Camera device = Camera.open();
		device.getParameters().set("focal-length", "4.2");
		device.release();
		// The surface-created callback runs before the surface-changed callback, as on a real
		// surface.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 800);
		// Hands back the camera that Main opened and keeps in its private field.
		return ReflectionHelpers.getField(main, "camera");
	}

	@Test
	public void previewRunsWhileTheSurfaceLives() {
		Camera camera = startPreview();
		assertEquals(1, camera.getParameters().getZoom());
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		// The focal length set in startPreview reaches Data when the preview starts.
		assertEquals(4.2f, Data.getJiaoju(), 0);
		assertTrue(shadowOf(camera).isPreviewing());
		// Destroying the surface must both stop the preview and release the camera.
		for (SurfaceHolder.Callback callback : holder().getCallbacks()) callback.surfaceDestroyed(holder());
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void cameraKeySavesAPictureAndResumesThePreview() throws Exception {
		Camera camera = startPreview();
		File folder = main.getExternalFilesDir(null);
		// A device takes a picture only while its preview runs.
		Camera.PictureCallback save = main.pictureCallback;
		// Wraps Main's callback to check that the preview is still running at capture time, then
		// saves through the original.
		main.pictureCallback = (data, c) -> {
			assertTrue(shadowOf(c).isPreviewing());
			save.onPictureTaken(data, c);
		};
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		// The shadow camera calls back at once, so the file is already written here.
		File[] taken = folder.listFiles();
		assertEquals(1, taken.length);
		assertTrue(taken[0].getName().endsWith(".jpg"));
		assertTrue(shadowOf(camera).isPreviewing());
		// Empties the folder so that the next listing holds only the file written by the direct
		// call.
		taken[0].delete();
		main.pictureCallback.onPictureTaken(new byte[] {(byte) 0xFF, (byte) 0xD8, 7}, camera);
		// The picture bytes are written to the file without change.
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8, 7}, Files.readAllBytes(folder.listFiles()[0].toPath()));
	}
}
