package com.jalnevan.android.remotemouseforfiretv;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkServiceTv extends Service implements UdpListener.PacketListener, AdbSettingObserver.AdbChangeListener, SocketServer.RequestListener {

	private UdpListener server;
	private SocketServer tcpServer;
	private UdpSender proxy = new UdpSender("127.0.0.1", 9445);
	private ShellRunner shell;
	private Thread pingThread, setupThread, waitThread;
	private volatile long lastInputTime;
	private String filesPath;
	private volatile boolean isAmazonTv = false;
	private volatile boolean rootAvailable = false;
	private volatile boolean nativeReady = false;
	private volatile Timer timer;
	private static volatile boolean running = false;
	private AdbSettingObserver adbObserver;
	
	private WifiDirectGroupHelper serviceHelper;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		running = true;
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		server = new UdpListener(9444, this);
		tcpServer = new SocketServer(9446, this);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
			serviceHelper = new WifiDirectGroupHelper(this);
			serviceHelper.createGroup();
		}
		shell = new ShellRunner();
		filesPath = getFilesDir().getPath() + File.separator;
		
		startPingWatchdog();
		installScripts();

		if(DeviceUtils.isAdbEnabled(this)) {
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				shell.connect();
			} else {
				startNativeSetup();
			}
		} else {
			startWaitThread(this);
		}
				
		showForegroundNotification();

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			timer = new Timer();
			timer.scheduleAtFixedRate(new SetupRetryTask(), 2 * 60 * 1000, 5 * 60 * 1000);
			
			StartupTasks.run(this);
		}
		
		isAmazonTv = Build.MODEL.equals("AFTM") || Build.MODEL.equals("AFTB");		
		rootAvailable = DeviceUtils.isFireTvCecPresent();
		
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1){
			adbObserver = new AdbSettingObserver(this);
			// the setting that DeviceUtils.isAdbEnabled reads
			adbObserver.register(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
					? Settings.Global.getUriFor(Settings.Global.ADB_ENABLED) : Settings.Secure.getUriFor(Settings.Secure.ADB_ENABLED));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (server != null) {
			server.stop();
		}
		if (tcpServer != null) {
			tcpServer.shutdown();
		}
		if (shell != null) {
			shell.disconnect();
		}
		if (pingThread != null) {
			pingThread.interrupt();
		}
		if (waitThread != null) {
			waitThread.interrupt();
		}
		if(timer != null) {
			timer.cancel();
			timer.purge();
		}
		if(adbObserver != null){
			adbObserver.unregister(this);
		}
		stopForeground(true);
		running = false;
	}

	private void showForegroundNotification() {
		Notification notification = new Notification(R.drawable.ic_launcher, "-", System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(this, "-", "-", pendingIntent);
		startForeground(99444, notification);
	}

	/**
	 * Checks to see if this app has been enabled in the preferences
	 * 
	 * @return true if this is enabled, false otherwise
	 */
	public boolean isEnabledPref() {
	    return Prefs.getBoolean(this, "pref_key_enabled", true);
	}

	@Override
	public void onChanged(){
		if(DeviceUtils.isAdbEnabled(this)){
			if(isEnabledPref() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {				
				shell.connect();
			}
		}
	}	
	
	/*
	 * Wraps a value in single quotes so the device shell passes it as one literal argument
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public void onPacket(DatagramPacket packet, String data) {
		try {
			// Movement relative
			if (data.startsWith("MR")) {
				String[] messageParts = data.split(":::");
				OverlayService22.movePointerBy(Float.parseFloat(messageParts[1]), Float.parseFloat(messageParts[2]));
				lastInputTime = SystemClock.elapsedRealtime();
			}
			// Key events
			else if (data.startsWith("KE")) {
				String[] messageParts = data.split(":::");
				if (messageParts[1].equals(KeyCodes.keyUp)){
				    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						shell.sendCommand(filesPath + "nativeinput /dev/input/event1 0 103 0");
				    } else if(isAmazonTv && rootAvailable && nativeReady){
						new AdbShellCommand("127.0.0.1",5555, "shell:" + "/data/local/tmp/.remotemouse/nativeinput22 /dev/input/event1 0 103 0" + "\0", null);
				    }else{
						new AdbShellCommand("127.0.0.1",  5555, "shell:" +"/system/bin/input keyevent " + shellQuote(messageParts[1]) + "\0", null);
					}
				} else if (messageParts[1].equals(KeyCodes.keyDown)){
				    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						shell.sendCommand(filesPath + "nativeinput /dev/input/event1 0 108 0");
				    } else if(isAmazonTv && rootAvailable && nativeReady){
						new AdbShellCommand("127.0.0.1",5555, "shell:" + "/data/local/tmp/.remotemouse/nativeinput22 /dev/input/event1 0 108 0" + "\0", null);
				    }else{
						new AdbShellCommand("127.0.0.1",  5555, "shell:" +"/system/bin/input keyevent "  + shellQuote(messageParts[1]) + "\0", null);
					}
				} else if (messageParts[1].equals(KeyCodes.keyLeft)){
				    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						shell.sendCommand(filesPath + "nativeinput /dev/input/event1 0 105 0");
				    } else if(isAmazonTv && rootAvailable && nativeReady){
						new AdbShellCommand("127.0.0.1",5555, "shell:" + "/data/local/tmp/.remotemouse/nativeinput22 /dev/input/event1 0 105 0" + "\0", null);
				    }else{
						new AdbShellCommand("127.0.0.1",  5555, "shell:" +"/system/bin/input keyevent "  + shellQuote(messageParts[1]) + "\0", null);
					}
				} else if (messageParts[1].equals(KeyCodes.keyRight)){
				    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						shell.sendCommand(filesPath + "nativeinput /dev/input/event1 0 106 0");
				    } else if(isAmazonTv && rootAvailable && nativeReady){
						new AdbShellCommand("127.0.0.1",5555, "shell:" + "/data/local/tmp/.remotemouse/nativeinput22 /dev/input/event1 0 106 0" + "\0", null);
				    }else{
						new AdbShellCommand("127.0.0.1",  5555, "shell:" +"/system/bin/input keyevent "  + shellQuote(messageParts[1]) + "\0", null);
					}
				} else if (messageParts[1].equals(KeyCodes.keyCenter)){
					if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						shell.sendCommand(filesPath + "nativeinput /dev/input/event1 0 28 0");
				    } else if(isAmazonTv && rootAvailable && nativeReady){
						new AdbShellCommand("127.0.0.1",5555, "shell:" + "/data/local/tmp/.remotemouse/nativeinput22 /dev/input/event1 0 28 0" + "\0", null);
				    }else{
						new AdbShellCommand("127.0.0.1",  5555, "shell:" +"/system/bin/input keyevent "  + shellQuote(messageParts[1]) + "\0", null);
					}
				}else {
					if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						shell.sendCommand("/system/bin/input keyevent " + shellQuote(messageParts[1]));
					} else {
						new AdbShellCommand("127.0.0.1", 5555, "shell:" +"/system/bin/input keyevent "  + shellQuote(messageParts[1]) + "\0", null);
						if(messageParts[1].equals("187")){
							openHudSettings();
						}
					}
				}
			}
			// Taps
			else if (data.startsWith("MS")) {
				OverlayService22.tap(proxy);
			}
			// Long taps
			else if (data.startsWith("MH")) {
				OverlayService22.tapLong(proxy);
			}
			// Show pointer
			else if (data.startsWith("MD")) {
				OverlayService22.checkOverlay(proxy);
			}
			// Move to absolute position
			else if (data.startsWith("MA")) {
				String[] messageParts = data.split(":::");
				OverlayService22.setPointerPosition(Float.parseFloat(messageParts[1]), Float.parseFloat(messageParts[2]));
			}
			// Open the all-applications settings
			else if (data.startsWith("AA")) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			// Keycodes
			else if (data.startsWith("KC")) {
				String[] messageParts = data.split(":::");
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					shell.sendCommand("/system/bin/input keyevent "+ KeyEvent.keyCodeToString(Integer.parseInt(messageParts[1])));
				} else {
					new AdbShellCommand("127.0.0.1", 5555, "shell:" +"/system/bin/input keyevent "  + KeyEvent.keyCodeToString(Integer.parseInt(messageParts[1])) + "\0", null);
				}
			}
			// Keyboard text
			else if (data.startsWith("KT")) {
				String[] messageParts = data.split(":::");
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					shell.sendCommand("/system/bin/input text "+ shellQuote(messageParts[1]));
				} else {
					new AdbShellCommand("127.0.0.1", 5555, "shell:" +"/system/bin/input text "  + shellQuote(messageParts[1]) + "\0", null);
				}
			}
			// Swipe from the pointer
			else if (data.startsWith("ML")) {
				String[] messageParts = data.split(":::");
				OverlayService22.swipe(proxy, Integer.parseInt(messageParts[1]), Integer.parseInt(messageParts[2]));
			}
			// Version check
			else if (data.equals("VERSION")) {
				DatagramSocket s = new DatagramSocket();
				s.send(new DatagramPacket("1.20".getBytes(), 0, "1.20".length(), packet.getAddress(), packet.getPort()));
				s.close();
			}
			// Status check
			else if (data.equals("STATUS")) {
				ServiceStatus.replyStatusUdp(this, packet);
			}
		} catch (Exception e) {
		}
	}

	/*
	 * TCP 9446 answers STATUS and VERSION, for clients whose UDP query got no answer
	 */
	@Override
	public void onRequest(Socket socket, String request) {
		if (request.startsWith("STATUS")) {
			ServiceStatus.replyStatusTcp(this, socket);
		} else {
			if (request.startsWith("VERSION")) {
				SocketServer.writeBytes(socket, "1.20\r\n".getBytes());
			}
			SocketServer.closeSocket(socket);
		}
	}

	/*
	 * Toggle mouse to disappear after a non-reception of a valid packet
	 */
	private synchronized void startPingWatchdog() {
		if (pingThread == null || !pingThread.isAlive()) {
			pingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (true) {
							try {
								Thread.sleep(10000);
							} catch (java.lang.InterruptedException e) {
								// There was an explicit interrupt, we should
								// exit
								return;
							}
							if (SystemClock.elapsedRealtime() - lastInputTime > 10000) {
								OverlayService22.setOverlayVisibility(View.GONE);
							}
						}
					} catch (Exception e) {
					}
				}

			});
			pingThread.start();
		}
	}
	
	private synchronized void startWaitThread(final Context context) {

		waitThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					boolean interrupted = false;
					while (!DeviceUtils.isAdbEnabled(context)) {
						try {
							Thread.sleep(30000);
						} catch (java.lang.InterruptedException e) {
							interrupted = true;
							break;
						}
					}

					if (!interrupted) {
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							shell.connect();
						} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
							startNativeSetup();
						}
					}
				} catch (Exception e) {
				}
			}

		});

		waitThread.start();
	
	}
	
	private synchronized void startNativeSetup() {
		if (setupThread == null || !setupThread.isAlive()) {
			setupThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (DeviceUtils.fileExists("/data/local/tmp/.remotemouse/",	"nativeinput22")) {
							nativeReady = true;
						}
						if(!DeviceUtils.fileExists("/data/local/tmp/.remotemouse/",	"nativeinput22")){
							AdbPushCommand cmd1 = new AdbPushCommand(NetworkServiceTv.this, "127.0.0.1", 5555, getFilesDir() + File.separator + "nativeinput22",  "/data/local/tmp/.remotemouse/nativeinput22", null);
							DeviceUtils.sleep(500);
							while(cmd1.isAlive()){
								DeviceUtils.sleep(100);
							}							
						}
						if (DeviceUtils.fileExists("/data/local/tmp/.remotemouse/",	"nativeinput22")) {
							nativeReady = true;
						}

						if (!DeviceUtils.fileExists("/data/local/tmp/.remotemouse/",	"cinput.jar")) {
							AdbPushCommand cmd2 = new AdbPushCommand(NetworkServiceTv.this, "127.0.0.1", 5555, getFilesDir() + File.separator + "cinput.jar",  "/data/local/tmp/.remotemouse/cinput.jar", null);
							DeviceUtils.sleep(500);
							while(cmd2.isAlive()){
								DeviceUtils.sleep(100);
							}
						}

						if (!DeviceUtils.fileExists("/data/local/tmp/.remotemouse/",	"cinput")) {
							AdbPushCommand cmd3 = new AdbPushCommand(NetworkServiceTv.this, "127.0.0.1", 5555, getFilesDir() + File.separator + "cinput",  "/data/local/tmp/.remotemouse/cinput", null);
							DeviceUtils.sleep(500);
							while(cmd3.isAlive()){
								DeviceUtils.sleep(100);
							}
						}
						
						File dalvikCacheDir = new File("/data/local/tmp/.remotemouse/dalvik-cache/");
						if (!dalvikCacheDir.exists()) {
							AdbPushCommand cmd4 = new AdbPushCommand(NetworkServiceTv.this, "127.0.0.1", 5555, getFilesDir() + File.separator + "cinput",  "/data/local/tmp/.remotemouse/dalvik-cache/cinput", null);
							DeviceUtils.sleep(500);
							while(cmd4.isAlive()){
								DeviceUtils.sleep(100);
							}
						}
						
					} catch (Exception e) {
					}
				}

			});

			setupThread.start();
		}
	}
	
	public synchronized void installScripts() {
		try {
			if (!DeviceUtils.fileExists(getFilesDir().getPath(), "nativeinput")) {
				DeviceUtils.copyAssets(this, new String[] { "nativeinput" });
			}
			if (!DeviceUtils.fileExists(getFilesDir().getPath(), "nativeinput22")) {
				DeviceUtils.copyAssets(this, new String[] { "nativeinput22" });
			}
			if (!DeviceUtils.fileExists(getFilesDir().getPath(), "cinput.jar")) {
				DeviceUtils.copyAssets(this, new String[] { "cinput.jar" });
			}
			if (!DeviceUtils.fileExists(getFilesDir().getPath(), "cinput")) {
				PrintWriter p = new PrintWriter(getFilesDir().getPath() + File.separator + "cinput");
				p.println("# Script to start cinput on the device");
				p.println("export CLASSPATH=" + getFilesDir().getPath() + File.separator + "cinput.jar");
				p.println("export ANDROID_DATA=" + getFilesDir().getPath());
				p.println("exec app_process " + getFilesDir().getPath() + " com.android.commands.input.Input $*");
				p.flush();
				p.close();
				File cinput = new File(getFilesDir(), "cinput");
				cinput.setReadable(true, false);
				cinput.setExecutable(true, false);
				
				File dalvikCacheDir = new File(getFilesDir(), "dalvik-cache");
				dalvikCacheDir.mkdir();
				dalvikCacheDir.setReadable(true, false);
				dalvikCacheDir.setWritable(true, false);
				dalvikCacheDir.setExecutable(true, false);
			}
		} catch (Exception e) {
			// do nothing
		}
	}
	
	private class SetupRetryTask extends TimerTask {

		@Override
		public void run() {

			boolean foundBinary = false;
			
			try {
				if (DeviceUtils.fileExists("/data/local/tmp/.remotemouse/",	"nativeinput22")) {						
					foundBinary = true;
				} else {
					if (DeviceUtils.isAdbEnabled(NetworkServiceTv.this)) { 
						startNativeSetup();
					}
				}
			} catch (Exception e) {
			}
			try {
				if (foundBinary) {
					this.cancel();
					timer.cancel();
				}
			} catch (Exception ex) {
			}
		}
	}
	
	private void openHudSettings() {
		try {
			Intent intent=new Intent(Intent.ACTION_MAIN);						            
			intent.setClassName ("com.amazon.tv.settings","com.amazon.tv.settings.hud.HudActivity");
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(intent);		        
		    
		} catch (Exception e) {}
	}

}
