/*
 * Runs a foreground service that draws a mouse pointer image in a system overlay window, and lets
 * the rest of the app move it and send touch commands at its spot. onCreate sets up the static
 * window manager, overlay view and layout params that every static method shares. So the static
 * calls do nothing until the service has been created, and they stop affecting the overlay once
 * onDestroy clears overlayView. Pointer moves are posted to the pointer view's UI thread and
 * applied through updateViewLayout. tap, tapLong and swipe instead read the current layout
 * position on a new thread and hand a command string with those coordinates to the given
 * UdpSender.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class OverlayService22 extends Service {
	/**
	 * Screen size in pixels, read in onCreate and again on configuration change; used to scale
	 * relative positions and to clamp the pointer.
	 */
	private static int screenWidth;
	private static int screenHeight;
	
	
	private static int initialX = 0;
	private static int initialY = 0;
	
	private static WindowManager windowManager;
	private static View overlayView;
	private static ImageView pointerView;
	private static volatile boolean running = false;
	/**
	 * Shared position state: x and y here are the pointer's pixel offsets from the top-left
	 * corner, and they are what the tap and swipe commands send. The not-focusable and
	 * not-touchable flags keep the overlay from taking key or touch input from whatever is below
	 * it.
	 */
	private static WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
			WindowManager.LayoutParams.WRAP_CONTENT, 
			WindowManager.LayoutParams.WRAP_CONTENT, 
			WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 
    		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 
    		| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE 
    		| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
    		, 
    		PixelFormat.TRANSLUCENT);
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		running = true;
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}
	
	
	
	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		screenHeight = windowManager.getDefaultDisplay().getHeight();
		overlayView = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mouse_overlay_view, null);
		pointerView = (ImageView) overlayView.findViewById(R.id.imageViewMousePointer);
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		

		// 25 dp converted to pixels with the display density, e.g. 50 px at density 2.0; used as
		// the starting offset on both axes.
		int mouseSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
		
		layoutParams.x = mouseSize;
		layoutParams.y = mouseSize;
		
		
		
        if(overlayView != null) windowManager.addView(overlayView, layoutParams);
        startForegroundNotification();
	}
	
	public void onDestroy() {
		super.onDestroy();
		if(overlayView != null) {
			// Clearing overlayView makes every static method and any already-posted runnable skip
			// its work; pointerView stays set, so later move calls still post, but the posted work
			// does nothing.
			windowManager.removeView(overlayView);
			overlayView = null;
		}
		stopForeground(true);
		running = false;
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(windowManager != null) {
        	// Re-reading the size keeps the clamping bounds right after a rotation or display
        	// change.
        	screenWidth = windowManager.getDefaultDisplay().getWidth();
    		screenHeight = windowManager.getDefaultDisplay().getHeight();
        }
	}
	
	private void startForegroundNotification() {
		
		Notification notification = new Notification(R.drawable.ic_launcher, "-", System.currentTimeMillis());
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.setLatestEventInfo(this, "-", "-", pendingIntent);	
        // Foreground status with this notification keeps the service running; tapping the
        // notification opens MainActivity, bringing an existing instance to the top instead of
        // stacking a new one.
        startForeground(99999, notification);
	}
	
	/**
	 * Places the pointer at fractions of the screen size. x and y are scaled by width and height,
	 * e.g. x = 0.5 on a 1920-wide screen gives 960. Results past the right or bottom edge are held
	 * at that edge, e.g. x = 1.2 gives 2304, which becomes 1920. The layout change is posted to
	 * the pointer view so it runs on the UI thread.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public synchronized static void setPointerPosition(final float x, final float y) {
		if(pointerView == null) return;
		pointerView.post(new Runnable() {
			public void run() {
				try {
					if(overlayView != null) {
						
						final float posX = x * screenWidth;
						final float posY = y * screenHeight;
						
						layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
						if((int)posX <= screenWidth) {
							layoutParams.x = (int)posX;
						} else {
							layoutParams.x = screenWidth;
						}
						if((int)posY <= screenHeight) {
							layoutParams.y = (int)posY;
						} else {
							layoutParams.y = screenHeight;
						}
						windowManager.updateViewLayout(overlayView, layoutParams);
					}
				} catch(Exception err) {
				}
			}
		});
	}
	
	/**
	 * Moves the pointer by a pixel delta from its current layout position, clamping each axis to
	 * the range 0 to the screen size. With x at 1900 on a 1920-wide screen, a delta of 50 gives
	 * 1950, which is held at 1920. With x at 10, a delta of -30 gives -20, which is held at 0. A
	 * hidden overlay is made visible again after the move.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public synchronized static void movePointerBy(final float x, final float y) {
		if(pointerView == null) return;
		
		pointerView.post(new Runnable() {
			public void run() {
				try {
					if(overlayView != null) {
						
						int newX = (int)(layoutParams.x + x);
						int newY = (int)(layoutParams.y + y);
						
						if(newX <= screenWidth) {
							layoutParams.x = newX >=0 ? newX : 0;
						} else {
							layoutParams.x = screenWidth;
						}
						if(newY <= screenHeight) {
							layoutParams.y = newY >=0 ? newY : 0;
						} else {
							layoutParams.y = screenHeight;
						}
						
						windowManager.updateViewLayout(overlayView, layoutParams);
						if(overlayView.getVisibility() != View.VISIBLE) {
							overlayView.setVisibility(View.VISIBLE);
						}
					}
				} catch(Exception err) {
				}
			}
		});
	}
	
	/**
	 * Sends a tap at the pointer's pixel position; the coordinates are read from the shared layout
	 * params when the new thread runs, not when tap is called.
	 */
	public synchronized static void tap(final UdpSender sender) {
		try {
			if(overlayView != null) {
				
				new Thread(new Runnable() {
					public void run() {
						try {
							int posX = layoutParams.x;
							int posY = layoutParams.y;
							sender.send("/system/bin/input touchscreen tap " + posX + " " + posY);
						} catch(Exception err) {
						}
					}
				}).start();
				
				
			}
		} catch(Exception err) {
		}
	}
	
	/**
	 * Same flow as tap, but sends a long-tap command through the cinput command path, using the
	 * same current coordinates.
	 */
	public synchronized static void tapLong(final UdpSender sender) {
		try {
			if(overlayView != null) {
				
				new Thread(new Runnable() {
					public void run() {
						try {
							int posX = layoutParams.x;
							int posY = layoutParams.y;
							sender.send("/data/local/tmp/.remotemouse/cinput touchscreen taplong " + posX + " " + posY);
						} catch(Exception err) {
						}
					}
				}).start();
				
				
			}
		} catch(Exception err) {
		}
	}
	
	/**
	 * Makes the pointer visible from a new thread; setOverlayVisibility itself posts the change to
	 * the UI thread.
	 */
	public synchronized static void checkOverlay(final UdpSender sender) {
		
		new Thread(new Runnable() {
			public void run() {
				try {
					
					// shows the pointer
					setOverlayVisibility(View.VISIBLE);
					
				} catch(Exception err) {
				}
			}
		}).start();
	}
	
	/**
	 * Sends a swipe from the pointer's position to that position plus the given differences: a
	 * pointer at (100, 200) with differences (50, -30) sends a swipe from 100 200 to 150 170.
	 */
	public synchronized static void swipe(final UdpSender sender, final int difX, final int difY) {
		try {
			if(overlayView != null) {
				
				new Thread(new Runnable() {
					public void run() {
						try {
							int posX = layoutParams.x;
							int posY = layoutParams.y;
							
							int newPosX = (posX + difX);
							int newPosY = (posY + difY);
							
							sender.send("/system/bin/input touchscreen swipe " + posX + " " + posY + " " + newPosX + " " + newPosY);
						} catch(Exception err) {
						}
					}
				}).start();
				
				
			}
		} catch(Exception err) {
		}
	}
	
	
	/**
	 * Skips the post when overlayView is null or already has the requested visibility; the null
	 * check inside the runnable covers the service being destroyed before the runnable runs.
	 */
	public synchronized static void setOverlayVisibility(final int visibility) {
		if(overlayView != null && overlayView.getVisibility() != visibility) {
			overlayView.post(new Runnable() {
				public void run() {
					try {
						if(overlayView != null) {
							overlayView.setVisibility(visibility);
						}
					} catch(Exception err) {
					}
				}
			});
		}
	}

}
