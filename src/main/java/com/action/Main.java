/*
 * Runs a tree-height measuring screen: a camera preview fills a SurfaceView, and MyView, a label,
 * a height EditText and three buttons are stacked over it. The accelerometer drives MyView only
 * between onResume and onPause, and the first two buttons copy MyView's current angle into treeTop
 * or treeBottom. The third button turns those angles and the typed camera height into a distance
 * and a height, shows them in a toast and stores the distance in Data for MyView's scale. The
 * camera is open only between surfaceCreated and surfaceDestroyed; the camera or search key saves
 * a JPEG to app-specific external storage.
 */
package com.action;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

@SuppressLint("NewApi")
public class Main extends Activity 
{
	private MyView myView;
	private SensorManager sensorManager;

	private Camera camera;

	private SurfaceView surfaceview;
	private SurfaceHolder holder;

	private EditText tv;

	/**
	 * Angles in degrees parsed from MyView.getDu; both start at 0, which fails GetTreeheight's
	 * range check until each is set.
	 */
	private double treeTop = 0, treeBottom = 0;
	public float jiaoju = 0f;
	

	TextView tv0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

	
		surfaceview = (SurfaceView) findViewById(R.id.preview);
		holder = surfaceview.getHolder();
		holder.addCallback(surfaceCalback);
		// Push-buffer surfaces are required for camera preview on older platform versions and are
		// ignored on newer ones.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// MyView gets the full display size so its text and circle can be placed around the screen
		// centre.
		myView = new MyView(this, dm.widthPixels, dm.heightPixels);
		FrameLayout.LayoutParams layoutParams0 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams0.topMargin = 0;
		layoutParams0.gravity = Gravity.TOP | Gravity.LEFT;
		// addContentView stacks views over the layout, so each later view is drawn above the
		// earlier ones.
		addContentView(myView, layoutParams0);
		
		
		tv0 = new TextView(this);
		tv0.setText("置相机高度（m）：");
		addContentView(tv0,layoutParams0);
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
		// The 30 px top margin keeps the EditText below the label, which shares the top-left
		// corner with MyView.
		layoutParams.topMargin = 30;
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		tv = new EditText(this);
		// Default camera height; GetTreeheight parses this text again on every press.
		tv.setText("1.5");
			addContentView(tv, layoutParams);
			
		Button button = new Button(this);
		button.setText("设置树顶");
		FrameLayout.LayoutParams layoutParamsSX = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsSX.bottomMargin=0;
		layoutParamsSX.gravity=Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
		button.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				SetTreetop("设置树顶成功");
			}
		});
		addContentView(button, layoutParamsSX);
		
		Button button2 = new Button(this);
		button2.setText("设置树底");
		FrameLayout.LayoutParams layoutParamsXX = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsXX.bottomMargin=0;
		layoutParamsXX.gravity=Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		button2.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
				SetTreebottom("设置树底成功");
			}
		});
		addContentView(button2, layoutParamsXX);
		
		Button button3 = new Button(this);
		button3.setText("计算树高");
		FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams3.bottomMargin=0;
		layoutParams3.rightMargin=0;
		layoutParams3.gravity=Gravity.BOTTOM | Gravity.RIGHT;
		button3.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				GetTreeheight("树高：");
			}
		});
		addContentView(button3, layoutParams3);
		

	}

	public void SetTreetop(String info) 
	{
		// getDu formats with Locale.US, so the decimal separator is always a dot and parseDouble
		// accepts it.
		String str = myView.getDu();
		treeTop = Double.parseDouble(str);
		// Only angles strictly between 90 and 180, which come from a negative z reading, are
		// accepted; an out-of-range value is still stored, but GetTreeheight rejects it.
		if (treeTop <= 90 || treeTop >= 180)
		{
			info = "树顶设置失败！（180°>=树顶>=90）°";
		}
	
		Toast.makeText(this, info + treeTop, Toast.LENGTH_SHORT).show();
	}

	public void SetTreebottom(String info) 
	{
		String str = myView.getDu();
		treeBottom = Double.parseDouble(str);
		// Accepted only strictly between 0 and 90; as with the top, a rejected value stays stored
		// and only the message changes.
		if (treeBottom <= 0 || treeBottom >= 90)
		{
			info = "树底设置失败！（90°>=树底>=0）°";
		}
		Toast.makeText(this, info + treeBottom, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Computes distance d = h / tan(90 - bottom) and height = d * tan(top - 90) + h. For example,
	 * h 1.5, bottom 45 and top 135 give d 1.5 and height 3.0. Each intermediate value is rounded
	 * to two decimals by formatting and parsing it again. Angles outside the ranges that SetTreetop
	 * and SetTreebottom accept, or non-numeric height text, show a toast instead.
	 */
	public void GetTreeheight(String info) 
	{
		// Repeats both setters' checks, so a press before two successful settings returns here
		// without computing.
		if (treeTop <= 90 || treeTop >= 180 || treeBottom <= 0 || treeBottom >= 90)
		{
			Toast.makeText(Main.this, "请先成功设置树顶和树底！", Toast.LENGTH_SHORT).show();
			return;
		}
		// Locale.US keeps a dot as the separator so each formatted value parses back; "###.##"
		// keeps at most two decimals.
		DecimalFormat df = new DecimalFormat("###.##", new DecimalFormatSymbols(Locale.US));
		// ddown is the angle below horizontal to the base and dup the angle above it to the top;
		// for example, bottom 60 gives ddown 30 and top 120 gives dup 30.
		double ddown = Double.parseDouble(df.format(90 - treeBottom));
		double dup = Double.parseDouble(df.format(treeTop - 90));
		try
		{
			// With height 1.5 and ddown 30: 1.5 / tan 30° = 2.598, rounded to 2.6; then 2.6 * tan
			// 30° + 1.5 = 3.001, which prints as 3.
			double juli = Double
					.parseDouble(df.format(Double.parseDouble(tv.getText()
							.toString())
							/ Math.tan(ddown / 180 * Math.PI)));
			double height = Double.parseDouble(df.format(juli
					* Math.tan(dup / 180 * Math.PI)
					+ Double.parseDouble(tv.getText().toString())));

			String result = " 相机高:"
					+ Double.parseDouble(tv.getText().toString()) + "\n 下倾角:"
					+ ddown + "°" + "\n 距离:" + juli + "\n 上倾角:" + dup + "°"
					+ "\n 树高:" + height;
			
			// MyView's next onDraw uses this distance to space its tick marks.
			Data.setShuipingju(juli);
			Toast.makeText(Main.this, result, Toast.LENGTH_SHORT).show();
		} catch (NumberFormatException e)
		{
			// Only the parses of the EditText text can throw here; ddown and dup are parsed from
			// formatted numbers before the try.
			Toast.makeText(Main.this, "相机高度须为数字！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Camera and search keys are consumed to take a picture; every other key keeps the default
		// handling.
		boolean isHandled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_SEARCH:
			takePic();
			isHandled = true;
			break;
		default:
			isHandled = super.onKeyDown(keyCode, event);
			break;
		}
		return isHandled;
	}

	private void takePic() 
	{
		// Capture needs the running preview and stops it; pictureCallback restarts it. This
		// needs an open camera, which exists only between surfaceCreated and surfaceDestroyed.
		camera.takePicture(null, null, pictureCallback);
	}


	SurfaceHolder.Callback surfaceCalback = new SurfaceHolder.Callback() 
	{
		public void surfaceCreated(SurfaceHolder holder) 
		{
			camera = Camera.open();
			Parameters parameters;
			try
			{
				camera.setPreviewDisplay(holder);
				parameters = camera.getParameters();
			
				// Sets zoom index 1 before every preview start; the same parameters are applied
				// again in surfaceChanged.
				parameters.setZoom(1);
				camera.setParameters(parameters);
				// Rotates the preview 90 degrees to match the portrait screen.
				camera.setDisplayOrientation(90);
				// getFocalLength reports millimetres; the value is kept in Data as jiaoju.
				Data.setJiaoju(parameters.getFocalLength());
				
				Log.d("**************",
						parameters.getFocalLength() + "");
				
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) 
		{
			// The preview starts only here, after the surface has a size, and the parameters are
			// reapplied first.
			Parameters parameters = camera.getParameters();
			parameters.setZoom(1);
			camera.setParameters(parameters);
			camera.setDisplayOrientation(90);
			Data.setJiaoju(parameters.getFocalLength());
		
			camera.startPreview();
		}

		public void surfaceDestroyed(SurfaceHolder holder) 
		{
			// Releasing frees the camera for other apps; setting the field to null marks it closed
			// until the next surfaceCreated.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	};

	/**
	 * 拍照后的响应：交给SavePictureTask处理，然后重新开始预览
	 */
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() 
	{
		// Runs after takePicture has stopped the preview; the file is written on this callback's
		// thread and the preview is then restarted so later captures and the live view keep
		// working.
		public void onPictureTaken(byte[] data, Camera camera)
		{
			System.out.println("data:" + data.length);
			SavePictureTask(data);
			camera.startPreview();
		}
	};

	public void SavePictureTask(byte[] data)
	{
		// The name is the capture time in milliseconds, so each capture gets its own file in the
		// app-specific external files directory.
		File file = new File(getExternalFilesDir(null), System.currentTimeMillis() + ".jpg");
		try
		{
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
			Log.d("SavePictureTask", file.getPath());
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}


	@Override
	protected void onResume()
	{
		super.onResume();

		// Paired with onPause so MyView gets accelerometer events only while the activity is in
		// the foreground.
		sensorManager.registerListener(
				myView,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() 
	{
		sensorManager.unregisterListener(myView);
		Log.i("unregister", "ok");
		super.onPause();
	}

}
