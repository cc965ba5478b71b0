/*
 * Shows a camera's MJPEG stream on a surface, drawing each decoded frame from a background thread.
 * The view hooks surface callbacks on the layout's camera SurfaceView, and those callbacks drive
 * drawing: surfaceCreated allows it, surfaceChanged passes the size, and surfaceDestroyed stops
 * playback. setSource stores the stream and starts the thread, which reads frames, scales them by
 * the display mode, and draws them under the holder's lock. The volatile mRun flag, set by the UI
 * thread and read by the drawing thread, ends the loop, and stopPlayback then closes the stream
 * and joins the thread.
 */
package com.talvanix.farhodomotica.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talvanix.farhodomotica.R;

public class MjpegView extends SurfaceView implements SurfaceHolder.Callback 
{			
	public final static int POSITION_UPPER_LEFT  = 9; 
	public final static int POSITION_UPPER_RIGHT = 3;
	public final static int POSITION_LOWER_LEFT  = 12;
	public final static int POSITION_LOWER_RIGHT = 6;

	public final static int SIZE_STANDARD   = 1;
	public final static int SIZE_BEST_FIT   = 4;
	public final static int SIZE_FULLSCREEN = 8;

	/**
	 * Created once in init; once stopPlayback joins it, it is set to null, so this view cannot
	 * start playback again.
	 */
	private MjpegViewThread mMjpegViewThread;
	private MjpegInputStream mMjpegInStream = null;
	private volatile boolean mRun = false;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; the loop draws only while it is true.
	 */
	private boolean surfaceDone = false;
	private Paint overlayPaint;
	private int displayMode;
	private int dispWidth;
	private int dispHeight;	
	
	public final static int CONN_TIMEOUT=3000;	
	
	private static final String LOG_TAG = "MjpegView";
	
	public class MjpegViewThread extends Thread
	{
		private SurfaceHolder mSurfaceHolder;
		private ConnectionChecker connChecker;
		
		public MjpegViewThread(SurfaceHolder surfaceHolder, ConnectionChecker _connChecker, Context context)
		{ 
			mSurfaceHolder = surfaceHolder; 
			connChecker=_connChecker;
		}
		
		/**
		 * Works out where a bmw x bmh frame goes on the display; for example, in best fit a
		 * 640x480 frame on 800x480 first becomes 800x600, which is too tall, so it is cut to
		 * 640x480 at Rect(80,0,720,480).
		 */
		private Rect destRect(int bmw,int bmh)
		{
			int tempx;
			int tempy;
			Rect rect = null;
			
			// Centres the frame at its own size, so a 320x240 frame on 800x480 starts at
			// (240,120); a frame larger than the display gets negative offsets and is cropped.
			if (displayMode == MjpegView.SIZE_STANDARD) 
			{
				tempx = (dispWidth / 2) - (bmw / 2);
				tempy = (dispHeight / 2) - (bmh / 2);
				rect = new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
			}
			if (displayMode == MjpegView.SIZE_BEST_FIT) 
			{
				float bmasp = (float) bmw / (float) bmh;
				bmw = dispWidth;
				bmh = (int) (dispWidth / bmasp);
				if (bmh > dispHeight) {
					bmh = dispHeight;
					bmw = (int) (dispHeight * bmasp);
				}
				tempx = (dispWidth / 2) - (bmw / 2);
				tempy = (dispHeight / 2) - (bmh / 2);
				rect = new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
			}
			if (displayMode == MjpegView.SIZE_FULLSCREEN)
				rect = new Rect(0, 0, dispWidth, dispHeight);
			return rect;
		}
		
		
		/**
		 * Holds the holder's lock so the size never changes while a frame is being placed.
		 */
		public void setSurfaceSize(int width, int height)
		{
			synchronized(mSurfaceHolder)
			{
				dispWidth = width;
				dispHeight = height;
			}
		}
		
		@Override
		public void run() 
		{
			Bitmap bm;
			int width;
			int height;
			Rect destRect;
			Canvas c = null;
			Paint p = new Paint();
			while (mRun) 
			{
				// Takes a canvas only when the surface exists; the canvas is posted in finally
				// even when no frame was drawn.
				if(surfaceDone) 
				{
					c = null;
					try 
					{
						c = mSurfaceHolder.lockCanvas();						
						synchronized (mSurfaceHolder) 
						{
							try
							{
								// Draw a frame only if the stream is set and the server is reachable
								if(mMjpegInStream != null && connChecker.isReachable())
								{									
									bm = mMjpegInStream.readMjpegFrame();
									
									if(bm!=null)
									{
										destRect = destRect(bm.getWidth(), bm.getHeight());
										c.drawColor(Color.BLACK);
										c.drawBitmap(bm, null, destRect, p);
									}
								}
								else
								{
									try
									{
										// Waits a second before the next check when there is no
										// stream or the server can't be reached.
										Thread.sleep(1000);
									}
									catch(InterruptedException e){}									
								}
							}
							
							catch(Exception e)
							{
								Log.e(LOG_TAG,"MjpegViewThread",e);
							}
						}
					} 
					finally 
					{
						if (c != null)
						{
							try
							{
								mSurfaceHolder.unlockCanvasAndPost(c);
							}
							
							catch(IllegalMonitorStateException e)
							{
								
							}
							
							catch(IllegalArgumentException e)
							{
								
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Both constructors take the hosting Activity because init finds the camera surface in its
	 * layout.
	 */
	public MjpegView(Activity context, AttributeSet attrs, ConnectionChecker _connChecker) 
	{ 
		super(context, attrs);
		init(_connChecker, context);
	}
	
	public MjpegView(Activity context,ConnectionChecker _connChecker)
	{ 
		super(context);
		init(_connChecker, context);
	}
	
	private void init(ConnectionChecker _connChecker, Activity context)
	{
		SurfaceView view = null;
		SurfaceHolder holder = null;
		
		// Callbacks and drawing use the layout's sv_camera surface and its holder, not this view's
		// own surface.
		view= (SurfaceView)context.findViewById(R.id.sv_camera);
		holder = view.getHolder();
		
		holder.addCallback(this);
		
		mMjpegViewThread = new MjpegViewThread(holder, _connChecker, context);
		
		setFocusable(true);
		overlayPaint = new Paint();
		overlayPaint.setTextAlign(Paint.Align.LEFT);
		overlayPaint.setTextSize(12);
		overlayPaint.setTypeface(Typeface.DEFAULT);						
		displayMode = MjpegView.SIZE_STANDARD;
		// Before layout these sizes are usually zero; surfaceChanged then supplies the real size.
		dispWidth = getWidth();
		dispHeight = getHeight();
	}
	
	public void startPlayback() 
	{ 
		// A Thread can be started only once, so this runs only while the thread is still NEW and a
		// stream is set.
		if(mMjpegInStream!=null && mMjpegViewThread!=null && mMjpegViewThread.getState()==Thread.State.NEW)
		{
			mRun = true;
			mMjpegViewThread.start();
		}
	}
	
	public void stopPlayback() 
	{ 
		// Clears the flag first so the loop ends, then closes the stream and joins the thread,
		// trying again if the join is interrupted.
		mRun = false;
		boolean retry = true;
		
		while(retry)
		{				
			try
			{
				if(mMjpegInStream!=null)
				{
					mMjpegInStream.close();
					mMjpegInStream = null;
				}
			}
			
			catch(Exception e)
			{
				e.printStackTrace();
			}			
			
			try
			{
				if(mMjpegViewThread!=null)
				{
					mMjpegViewThread.join();
					mMjpegViewThread=null;
				}
					
				retry = false;	
			}
			
			catch (InterruptedException e) 
			{					
			}
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{ 
		if(mMjpegViewThread!=null)
			mMjpegViewThread.setSurfaceSize(width, height);  		
	}	
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		surfaceDone = false;
		stopPlayback(); 
	}	
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{ 
		surfaceDone = true; 
	}
		
	/**
	 * Starts playback at once if the thread has not yet run.
	 */
	public void setSource(MjpegInputStream mSource) 
	{ 
		mMjpegInStream = mSource;
		startPlayback();
	}
	
  	
  	public void setOverlayPaint(Paint pp) 
  	{ 
  		overlayPaint = pp; 
  	}
  	
  	public void setDisplayMode(int mode) 
  	{ 
  		displayMode = mode;  		
  	}	
	
	public static interface ConnectionChecker
	{
		public boolean isReachable();
	}
}
