/*
 * Runs a fixed sequence of seven connection checks against the Fire TV chosen in preferences and
 * shows each result as a row in a list. runChecks starts one background thread that walks the
 * checks in order and stops at the first failure. Each step appends or replaces a CheckItem in the
 * shared synchronized items list, then calls refreshList and showStatus, which hand the UI work to
 * the main thread. Later steps overwrite their own row by fixed index, so rows must be added in
 * check order. The Refresh button reruns everything only once the previous thread has finished.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class TroubleshootActivity extends Activity {
	private ListView troubleshootList;
	/**
	 * Set before the thread starts, under the activity lock that runChecks and onClick share, so
	 * onClick can tell whether a run is still in progress.
	 */
	private Thread checkThread;
	private TextView statusView;
	/**
	 * Written by the check thread and read on the UI thread; the synchronized wrapper guards
	 * single calls, while iteration must lock the list itself, as refreshList does. Row positions
	 * match the checks: index 2 is the ADB port, 3 the ADB response, 4 the local app, 5 the Fire
	 * TV version and 6 the Fire TV status.
	 */
	private List<CheckItem> items = Collections.synchronizedList(new LinkedList<CheckItem>());
	
	
	/**
	 * Renders each CheckItem as a title plus two sub lines. It reads the same list that was given
	 * to ArrayAdapter, so clear and add calls made through the ArrayAdapter change what getView
	 * shows.
	 */
	public class TroubleshootAdapter extends ArrayAdapter<CheckItem> {
		private LayoutInflater inflater;
	    private List<CheckItem> items;
	    
	    public TroubleshootAdapter(Context context, List<CheckItem> items, LayoutInflater inflater) {
	        // The resource id is never used because getView inflates its own layout.
	        super(context, -1, items);
	        this.items = items;
	        this.inflater = inflater;
	    }

	    @Override
	    public View getView(int position, View view, ViewGroup parent) {
	    	// Inflates troubleshoot_item on every call; the incoming view is replaced rather than
	    	// filled in.
	    	view = inflater.inflate(R.layout.troubleshoot_item , null);
	     	((TextView)view.findViewById(R.id.textViewTroubleshootItemTitle)).setText(items.get(position).title);
	     	((TextView)view.findViewById(R.id.textViewTroubleshootItemSub1)).setText(items.get(position).sub1);
	     	((TextView)view.findViewById(R.id.textViewTroubleshootItemSub2)).setText(items.get(position).sub2);
	        return view;
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_troubleshoot);
		troubleshootList = (ListView) findViewById(R.id.listViewTroubleshoot);
		// the list shows a copy of the items, taken on the UI thread by refreshList
		troubleshootList.setAdapter(new TroubleshootAdapter(this, new ArrayList<CheckItem>(), getLayoutInflater()));
		this.statusView = (TextView) findViewById(R.id.textViewTroubleshootStatus);
		
		// Fixes the orientation so turning the device does not rotate the screen.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		// Shows the empty list first, then starts the first run of checks.
		refreshList();
		runChecks();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_troubleshoot, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case R.id.action_troubleshoot_force_start:
    		// Asks the Fire TV side to start its server, without waiting for or rerunning the
    		// checks.
    		ServiceStatus.startServerAsync(this);	    		
    		return true;
        default:
            return super.onOptionsItemSelected(item);
    	}
    }
	
	/**
	 * Bound to the Refresh button; it is synchronized with runChecks so the thread field is read
	 * and replaced under one lock.
	 */
	public synchronized void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonTroubleshootRefresh:
			try {
				// Reruns only when a previous run exists and has ended; a tap while checks are
				// running is ignored. Clearing items first matters because later checks write rows
				// by fixed index, counting again from 0.
				if (checkThread != null && !checkThread.isAlive()) {
					items.clear();
					ArrayAdapter<CheckItem> adapter = (ArrayAdapter<CheckItem>) troubleshootList.getAdapter();
					adapter.clear();
					runChecks();
				}
			}
			catch (Exception ex) {
				// don't crash due to failure
			}
			
			break;
		}
	}
	
	/**
	 * Builds and starts the worker thread. Each check follows one pattern: add a row (sometimes
	 * showing '...'), try the probe, then either mark it OK or overwrite it with FAILED, show
	 * 'failed' and return. No later check runs after a failure.
	 */
	private synchronized void runChecks() {
		this.checkThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The outer try swallows any unexpected exception, so the run then stops silently
				// with whatever status was last posted.
				try {
					int checkNumber = 1;
					// Only the first five status lines use this counter; checks 6 and 7 in
					// checkForPhoneApp show literal text.
					int checkTotal = 7;
					showStatus(Integer.toString(checkNumber++) + " of " + Integer.toString(checkTotal));
					
					// check for ip address
					CheckItem item = new CheckItem("Checking Fire TV IP Address", "", "");
					Context context = TroubleshootActivity.this;
					String ip = Prefs.getString(context, "pref_key_device_ip", "127.0.0.1");
					if (ip.equals("127.0.0.1")) {
						item.sub1 = "Please choose 'Select Device' from the apps menu to select your Fire TV.";
						item.sub2 = "FAILED";
						items.add(item);
						refreshList();
						showStatus("failed");
						return;
					}
					item.sub1 = "Fire TV IP: " + ip;
					item.sub2 = "OK";
					items.add(item);
					refreshList();
					DeviceUtils.sleepSilently(250);
					
					boolean error = false;
					showStatus(Integer.toString(checkNumber++) + " of " + Integer.toString(checkTotal));

					// check for network connectivity
					item = new CheckItem("Checking network connection", "", "");
					// error starts true so that a false isReachable result, and not only an
					// exception, reaches the FAILED branch; in that case the row is added only
					// there.
					error = true;
					try {
						InetAddress addr = InetAddress.getByName(ip);
						// Waits up to 7500 ms for the host to answer.
						if (addr.isReachable(7500)) {
							item.sub1 = "Connected";
							item.sub2 = "OK";
							items.add(item);
							refreshList();
							error = false;
						}
					}
					catch (Exception ex) {
						error = true;
					}
					
					if (error) {
						item.sub1 = "Please verify the Fire TV is on and connected to the same network as your phone or tablet. Also ensure that wifi is on and connected.";
						item.sub2 = "FAILED";
						items.add(item);
						refreshList();
						showStatus("failed");
						return;
					}
					DeviceUtils.sleepSilently(250);
					
					error = false;
					showStatus(Integer.toString(checkNumber++) + " of " + Integer.toString(checkTotal));
					
					// check for adb port enabled
					item = new CheckItem("Checking if ADB is enabled", "...", "...");
					items.add(item);
					refreshList();
					error = true;
					try {
						InetAddress addr = InetAddress.getByName(ip);
						// A completed TCP connect to 5555 means the ADB port is listening; the
						// socket is closed at once and nothing is sent.
						Socket s = new Socket(addr, 5555);
						s.close();
						item.sub1 = "ADB is enabled on Fire TV";
						item.sub2 = "OK";
						// This row is index 2 because the IP and network checks each added exactly
						// one row before it.
						items.set(2, item);
						refreshList();
						error = false;
					}
					catch (Exception ex) {
						error = true;
					}
					
					if (error) {
						item.sub1 = "Please verify 'ADB Debugging' is enabled on the Fire TV. Settings - Developer options - ADB Debugging: Enabled";
						item.sub2 = "FAILED";
						items.set(2, item);
						refreshList();
						showStatus("failed");
						return;
					}
					DeviceUtils.sleepSilently(250);

					error = false;
					showStatus(Integer.toString(checkNumber++) + " of " + Integer.toString(checkTotal));
					
					// check if adb responds to a ls -la cmd
					item = new CheckItem("Checking if ADB responds", "...", "...");
					items.add(item);
					refreshList();
					error = true;
					try {
						// Runs ls -la over ADB; any output line at all counts as a response.
						AdbShellCommand cmd = new AdbShellCommand(ip, 5555, "shell:ls -la\0", null);
						cmd.waitAndSend(500, 100, 500);
						if (cmd.outputLines.size() > 0) {
							item.sub1 = "ADB is responding on Fire TV";
							item.sub2 = "OK";
							error = false;
							items.set(3, item);
							refreshList();
						}
					}
					catch (Exception ex) {
						// a failure after the response was seen still counts as responding
					}
					
					if (error) {
						item.sub1 = "Please switch 'ADB Debugging' OFF and then ON again on the Fire TV. (Settings - Developer options - ADB Debugging)";
						item.sub2 = "FAILED";
						items.set(3, item);
						refreshList();
						showStatus("failed");
						return;
					}
					DeviceUtils.sleepSilently(250);

					error = false;
					showStatus(Integer.toString(checkNumber++) + " of " + Integer.toString(checkTotal));

					// Checks 5 to 7 continue in checkForPhoneApp on this same thread.
					this.checkForPhoneApp(ip);
				}
				catch (Exception ex) {
					
				}
			}
			
			// Covers checks 5 to 7: the local app row, then the Fire TV app's version and its
			// service status. The Fire TV is asked first by UDP on port 9444 and, if that fails,
			// by TCP on port 9446. A service that answers but is not running does not fail the
			// run: the run finishes, asks the server to start and reports 'issue detected'.
			private void checkForPhoneApp(String ip) {
				// check versions
				boolean error = false;
				CheckItem item = new CheckItem("Checking app install(local)", "", "");
				try {
					item.sub1 =  "Version 1.20 is installed";
					item.sub2 = "OK";
					// This row lands at index 4, so the Fire TV rows that follow are 5 and 6.
					items.add(item);
					refreshList();
				}
				catch (Exception ex) {
					error = true;
				}
				
				if (error) {
					item.sub1 = "Please verify the latest version of the app is installed.";
					item.sub2 = "FAILED";
					items.add(item);
					refreshList();
					showStatus("failed");
					return;
				}
				DeviceUtils.sleepSilently(250);
				
				error = false;
				showStatus("6 of 7");

				// fire tv version
				item = new CheckItem("Checking app install(Fire TV)", "...", "...");
				// Added with '...' so the row shows while the query waits; it is replaced at index
				// 5.
				items.add(item);
				refreshList();
				error = true;
				DatagramSocket versionSocket = null;
				try {
					DatagramSocket s = new DatagramSocket();
					versionSocket = s;
		            // receive below throws after 5000 ms with no reply, which sends control to the
		            // TCP fallback.
		            s.setSoTimeout(5000);
					byte[] data = "VERSION".getBytes();
					
		    		// Create the packet
		    		DatagramPacket queryPacket = new DatagramPacket(data, data.length);
		    		
		    		// Send the packet to the net addr
		    		InetAddress server = InetAddress.getByName(ip);
		    		queryPacket.setAddress(server);
			    	queryPacket.setPort(9444);
			    	s.send(queryPacket);
			    	// Two copies go out, so one lost datagram alone need not fail the check;
			    	// receive keeps only the first reply.
			    	s.send(queryPacket);
			    	
	    			byte[] buffer = new byte[512];
		            // Reads at most 511 bytes of the reply.
		            DatagramPacket incomingpacket = new DatagramPacket(buffer, buffer.length - 1);  
		            s.receive(incomingpacket);
		            
		            String versionNumber = "";
	                // A reply shorter than 2 bytes leaves the version empty but still marks the
	                // row OK; a 1-byte reply, for example, shows 'Version  is installed'.
	                if (incomingpacket.getLength() >= 2) {
		                versionNumber = new String(incomingpacket.getData(), 0, incomingpacket.getLength());
	                }
	            	item.sub1 =  "Version " + versionNumber + " is installed";
	            	item.sub2 = "OK";
	            	items.set(5, item);
					refreshList();
					error = false;
				}
				catch (Exception ex) {
					error = true;
				}
				finally {
					// Closed in finally so the socket is released on a timeout too.
					if (versionSocket != null) {
						versionSocket.close();
					}
				}
				
				// TCP fallback, reached only when the UDP query failed: one write and one read of
				// up to 2048 bytes, each bounded by 5000 ms.
				if (error) {
					Socket s = null;
					try {
						s = new Socket();
						s.setSoTimeout(5000);
						s.connect(new InetSocketAddress(ip, 9446), 5000);
						InputStream instream = s.getInputStream();
						OutputStream outstream = s.getOutputStream();
						outstream.write("VERSION".getBytes());
						outstream.flush();
						byte[] data = new byte[2048];
						Arrays.fill(data, (byte)0);
						int r = instream.read(data, 0, data.length);
						// A single read must return at least 2 bytes; fewer bytes, or -1 at end of
						// stream, keeps error true. CRLF pairs are stripped from the version text.
						if (r >= 2) {
			            	item.sub1 =  "Version " + new String(data, 0, r, "UTF-8").replace("\r\n", "") + " is installed";
			            	item.sub2 = "OK";
			            	items.set(5, item);
							refreshList();
							error = false;
						}
						s.close();
					}
					catch (Exception ex) {
						error = true;
						// Releases the socket when connect, write or read throws.
						SocketServer.closeSocket(s);
					}
				}
				
				if (error) {
					item.sub1 = "Please verify the latest version of the app is also installed on the Fire TV.";
					item.sub2 = "FAILED";
					items.set(5, item);
					refreshList();
					showStatus("failed");
					return;
				}
				DeviceUtils.sleepSilently(250);
				
				// check app status(fire tv)
				error = false;
				showStatus("7 of 7");
				// restartNeeded and issueFound let a reachable but stopped service pass this check
				// while still triggering a start request and a warning status.
				boolean restartNeeded = false;
				boolean issueFound = false;
				item = new CheckItem("Checking app status(Fire TV)", "...", "...");
				items.add(item);
				refreshList();
				error = true;
				DatagramSocket statusSocket = null;
				try {
					DatagramSocket s = new DatagramSocket();
					statusSocket = s;
					s.setReuseAddress(true);
		            s.setSoTimeout(5000);
					byte[] data = "STATUS".getBytes();
					
		    		// Create the packet
		    		DatagramPacket queryPacket = new DatagramPacket(data, data.length);
		    		
		    		// Send the packet to the net addr
		    		InetAddress server = InetAddress.getByName(ip);
		    		queryPacket.setAddress(server);
			    	queryPacket.setPort(9444);
			    	s.send(queryPacket);
			    	
	    			byte[] buffer = new byte[512];
		            DatagramPacket incomingpacket = new DatagramPacket(buffer, buffer.length - 1);  
		            s.receive(incomingpacket);
		            
		            String statusLine = "";
	                if (incomingpacket.getLength() >= 2) {
	                	statusLine = new String(incomingpacket.getData(), 0, incomingpacket.getLength());
	                }
	                ServiceStatus serviceStatus = ServiceStatus.parse(statusLine);
	            	// The row reads as the model's display name, the version, and Started or
	            	// Starting.
	            	item.sub1 = DeviceModelUtils.getDisplayName(serviceStatus.getModel()) + " - " + serviceStatus.getVersion() + " - " + (serviceStatus.isServerRunning() ? "Started" : "Starting");
	            	item.sub2 = "OK";
	            	if (serviceStatus.isServerRunning()) {
	            		error = false;
	            		restartNeeded = false;
	            	}
	            	else {
	            		// A service that is not running is shown as an error in sub2 but leaves
	            		// error false, so no fallback runs and the run continues.
	            		error = false;
	            		restartNeeded = true;
	            		issueFound = true;
	            		item.sub2 = "Error - Fire TV service starting.";
	            	}
	            	items.set(6, item);
					refreshList();
				}
				catch (Exception ex) {
					error = true;
				}
				finally {
					if (statusSocket != null) {
						statusSocket.close();
					}
				}
				
				// Same TCP fallback as for VERSION, with the reply parsed as a status line.
				if (error) {
					Socket s = null;
					try {
						s = new Socket();
						s.setSoTimeout(5000);
						s.connect(new InetSocketAddress(ip, 9446), 5000);
						InputStream instream = s.getInputStream();
						OutputStream outstream = s.getOutputStream();
						outstream.write("STATUS".getBytes());
						outstream.flush();
						byte[] data = new byte[2048];
						Arrays.fill(data, (byte)0);
						int r = instream.read(data, 0, data.length);
						if (r >= 2) {
							ServiceStatus serviceStatus = ServiceStatus.parse(new String(data, 0, r, "UTF-8"));
			            	item.sub1 = DeviceModelUtils.getDisplayName(serviceStatus.getModel()) + " - " + serviceStatus.getVersion() + " - " + (serviceStatus.isServerRunning() ? "Started" : "Starting");
			            	item.sub2 = "OK";
			            	if (!serviceStatus.isServerRunning()) {
			            		issueFound = true;
			            		item.sub2 = "Error - Fire TV service starting.";
			            		restartNeeded = true;
			            	}
			            	items.set(6, item);
							refreshList();
							error = false;
						}
						s.close();
					}
					catch (Exception ex) {
						error = true;
						SocketServer.closeSocket(s);
					}
				}
				
				if (error) {
					item.sub1 = "Please verify the latest version of the app is also installed on the Fire TV.";
					item.sub2 = "FAILED";
					items.set(6, item);
					refreshList();
					showStatus("failed");
					return;
				}
				DeviceUtils.sleepSilently(250);
				// Requests a server start only when the status said the service was not running.
				if (restartNeeded) {
					ServiceStatus.startServerAsync(TroubleshootActivity.this);
				}
				// The final status is 'issue detected' when the service was starting and 'ok'
				// otherwise.
				showStatus(issueFound ? "issue detected" : "ok");				
				refreshList();
			}
		});
		this.checkThread.start();
	}

	/**
	 * Callable from any thread. On the UI thread it copies the current items into the adapter.
	 * Notification is turned off so that clear and each add do not redraw, and one
	 * notifyDataSetChanged follows the copy.
	 */
	private void refreshList() {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (troubleshootList != null) {
							ArrayAdapter<CheckItem> adapter = (ArrayAdapter<CheckItem>) troubleshootList.getAdapter();
							if (adapter != null){
								adapter.setNotifyOnChange(false);
								adapter.clear();
								// Iterating a synchronized list needs its own lock; without it, an
								// add from the check thread during the loop could throw
								// ConcurrentModificationException.
								synchronized (items) {
									for (CheckItem item : items) {
										adapter.add(item);
									}
								}
								adapter.notifyDataSetChanged();
								// Scrolls to the newest row.
								troubleshootList.setSelection(items.size() - 1);
							}
						}
					}
					catch (Exception ex) {
						// don't fail hard
					}
				}
			});
		}
		catch (Exception ex) {
			// don't fail hard
		}
	}

	/**
	 * Posts the text to the status view's queue so the check thread can call it; does nothing
	 * while statusView is null.
	 */
	private void showStatus(final String status) {
		try {
			if (this.statusView != null) {
				this.statusView.post(new Runnable() {
					@Override
					public void run() {
						try {
							TroubleshootActivity.this.statusView.setText(status);
						}
						catch (Exception ex) {
							// don't fail hard
						}
					}
				});
			}
		}
		catch (Exception ex) {
			// don't fail hard
		}
	}
}
