/*
 * Draws a measuring overlay over the camera preview and listens to the accelerometer: each event
 * stores the z reading and forces a redraw. onDraw shows the tilt angle from todegree, a red
 * circle and centre line, and a blue bar one centimetre wide. When Data holds a positive distance,
 * it also draws a tick ladder up the centre and a red horizontal reference line. Main reads the
 * same angle through getDu.
 */
package com.action;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.DisplayMetrics;
import android.view.View;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

@SuppressLint("DrawAllocation")
class MyView extends View implements SensorEventListener
{
	/**
	 * Last accelerometer z value, the axis through the screen; both the angle and the circle
	 * radius come from it.
	 */
	float z = 0;
	Paint p;

	private float width;
	private float height;
	

	private Canvas mycanvas = null;
	public MyView(Context context) {
		super(context);
	}

	public MyView(Context context, float width, float height) 
	{
		super(context);
		this.width = width;
		this.height = height;
		p = new Paint();
		p.setStyle(Paint.Style.STROKE);
	}

	
	@Override
	protected void onDraw(Canvas canvas) 
	{	
		p.setTextSize(20);
		// The angle text sits 100 px left of and above the screen centre.
		canvas.drawText(todegree(z) + "°", width / 2 - 100, height / 2 - 100, p);
	
		p.setColor(Color.RED);
		p.setStrokeWidth(2);
		// Radius z * 20: a face-up device (z about 9.8) gives about 196 px, shrinking towards 0 as
		// it turns upright.
		canvas.drawCircle(width / 2, height / 2, z * 20, p);
		canvas.drawLine(canvas.getWidth() / 2, 0, canvas.getWidth() / 2,
				canvas.getHeight(), p);
	
	
		// Tick count is canvas height times distance over 100, so the spacing is 100 / distance
		// px; height 1000 and distance 2.6 give 26 ticks about 38.5 px apart.
		double Pcount = ((canvas.getHeight()) * Data.getShuipingju())/100.00;
		
		DisplayMetrics dm = getResources().getDisplayMetrics(); 
		float xdpi = dm.xdpi;   
		
		Paint p22 = new Paint();
		p22.setStyle(Paint.Style.STROKE);
		p22.setColor(Color.BLUE);
		p22.setStrokeWidth(1);
		// xdpi / 2.54 is pixels per centimetre, so the bar spans 1 cm centred; xdpi 254 gives 100
		// px, from centre-50 to centre+50.
		canvas.drawLine( (float) (canvas.getWidth()/2-(xdpi/2.54)/2),canvas.getHeight()/2,(float) (canvas.getWidth()/2+(xdpi/2.54)/2), canvas.getHeight()/2, p22);
		canvas.drawLine( (float) (canvas.getWidth()/2-(xdpi/2.54)/2),canvas.getHeight()/2-10,(float) (canvas.getWidth()/2-(xdpi/2.54)/2), canvas.getHeight()/2+10, p22);
		canvas.drawLine( (float) (canvas.getWidth()/2+(xdpi/2.54)/2),canvas.getHeight()/2-10,(float) (canvas.getWidth()/2+(xdpi/2.54)/2), canvas.getHeight()/2+10, p22);
		canvas.drawLine( (float) ((canvas.getWidth()/2-(xdpi/2.54)/2))-10,canvas.getHeight()/2-20,(float) ((canvas.getWidth()/2-(xdpi/2.54)/2))-10, canvas.getHeight()/2+20, p22);
		canvas.drawLine( (float) ((canvas.getWidth()/2+(xdpi/2.54)/2))+10,canvas.getHeight()/2-20,(float) ((canvas.getWidth()/2+(xdpi/2.54)/2))+10, canvas.getHeight()/2+20, p22);
		canvas.drawLine( (float) ((canvas.getWidth()/2-(xdpi/2.54)/2))-33,canvas.getHeight()/2-40,(float) ((canvas.getWidth()/2-(xdpi/2.54)/2))-33, canvas.getHeight()/2+40, p22);
		canvas.drawLine( (float) ((canvas.getWidth()/2+(xdpi/2.54)/2))+33,canvas.getHeight()/2-40,(float) ((canvas.getWidth()/2+(xdpi/2.54)/2))+33, canvas.getHeight()/2+40, p22);
		
		if(Pcount>0)
		{
			int counts=0;
			float referenceY=0;  
			// Walks up from the bottom edge; every tenth tick is long with a label of counts/10
			// plus "M". With a 38.5 px step, tick 10 lands near y 654 and is labelled 1M.
			for (float j=canvas.getHeight();j>0; j=(float) (j-(canvas.getHeight())/(Pcount)) ) 
			{  
				counts++;
				// The 13th tick, 12 steps above the bottom, becomes the reference line; with fewer
				// ticks referenceY stays 0 and the line is drawn along the top.
				if(counts==13) referenceY=j;			
				if(counts%10==0)
				{
					canvas.drawLine(canvas.getWidth()/2-10, j, canvas.getWidth()/2+10, j, p); 
				    try
					{
						canvas.drawText(counts/10+"M",canvas.getWidth()/2+15, j, p);
					} catch (Exception e) {}
				}
				else
				{
					canvas.drawLine(canvas.getWidth()/2-5, j, canvas.getWidth()/2+5, j, p); 	
				}
		    } 
			Paint p2 = new Paint();
			p2.setStyle(Paint.Style.STROKE);
			p2.setColor(Color.RED);
			p2.setStrokeWidth(1);
			
			canvas.drawLine(0, referenceY, canvas.getWidth(), referenceY, p2);
			int counts2=0;
			// Marks along the reference line run right to left at a fifth of the vertical spacing.
			for (float j=canvas.getWidth();j>0; j=(float) (j-(canvas.getHeight())/(5*Pcount)) ) 
			{  
				counts2++;
				canvas.drawLine(j, referenceY-5, j, referenceY+5, p2);			
		    } 
		}	
		setMycanvas(canvas);
	}

	public String todegree(float z) {
		// Clamping keeps z / 10 within [-1, 1], since acos is NaN outside it.
		if (z > 10) {
			z = 10f;
		} else if (z < -10) {
			z = -10f;
		}
		// z 10 gives 0°, z 0 gives 90° and z -5 gives 120°; upright readings near 0 land around
		// 90.
		double ag = Math.acos(z / 10);
		double angle = ag * 180 / Math.PI;
		DecimalFormat df = new DecimalFormat("###.##", new DecimalFormatSymbols(Locale.US));
		return df.format(angle);
	}

	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			z = event.values[2];
		}
		// Redraws on every event; only the accelerometer is registered by Main.
		invalidate();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Main parses this string, so its Locale.US dot separator matters.
	 */
	public String getDu() {
		return todegree(z);
	}

	Canvas getMycanvas() {
		return mycanvas;
	}

	void setMycanvas(Canvas mycanvas) {
		this.mycanvas = mycanvas;
	}

}
