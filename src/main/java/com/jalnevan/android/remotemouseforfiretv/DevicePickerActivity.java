package com.jalnevan.android.remotemouseforfiretv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Lists Fire TV devices found by discovery and stores the chosen device's ip, name, model and udn
 * in prefs. The IP is returned as "deviceIp" in the result intent.
 */
public class DevicePickerActivity extends Activity implements DialDiscovery.DeviceListener
{
	private ListView deviceList;
	private TextView statusText;
	/**
	 * Holds the addresses already reported in the current search, so repeated reports of one
	 * device are dropped.
	 */
	private LinkedHashSet<String> seenAddresses = new LinkedHashSet<String>(10);
	private List<DeviceInfo> devices = new LinkedList<DeviceInfo>();
	private DialDiscovery discovery;

	/**
	 * Shows the same list the activity fills, so additions appear after notifyDataSetChanged.
	 */
	public class DeviceAdapter extends ArrayAdapter<DeviceInfo>
	{
		private List<DeviceInfo> devices;
		LayoutInflater inflater;

		public DeviceAdapter(Context context, List<DeviceInfo> devices, LayoutInflater inflater)
		{
			super(context, -1, devices);
			this.devices = devices;
			this.inflater = inflater;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View itemView = inflater.inflate(R.layout.device_picker_item, null);
			TextView temp = (TextView) itemView.findViewById(R.id.textViewDevicePickerItemName);
			temp.setText(devices.get(position).name);
			temp = (TextView) itemView.findViewById(R.id.textViewDevicePickerItemModel);
			temp.setText(devices.get(position).model);
			temp = (TextView) itemView.findViewById(R.id.textViewDevicePickerItemIp);
			temp.setText(devices.get(position).ip);
			return itemView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_picker);

		deviceList = (ListView) findViewById(R.id.listViewDevicePicker);
		deviceList.setAdapter(new DeviceAdapter(this, devices, getLayoutInflater()));
		deviceList.setOnItemClickListener(itemClickListener);
		statusText = (TextView) findViewById(R.id.textViewDevicePickerStatus);

		// start looking for Fire TV devices
		refreshDevices();

		// ignore the orientation sensor
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Ends the search when the activity goes away.
		if (discovery != null)
		{
			discovery.close();
			discovery = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// this inflates the menu and adds the items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_device_picker, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		int id = item.getItemId();
		if (id == R.id.action_device_picker_refresh)
		{
			// start looking for Fire TV devices
			refreshDevices();
		}
		else if (id == R.id.action_device_picker_manual_ip)
		{
			showManualIpDialog();
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	public void onClick(View buttonView)
	{
		if (buttonView.getId() == R.id.buttonDevicePickerRefresh)
		{
			refreshDevices();
		}
	}

	private void showManualIpDialog()
	{
		final EditText input = new EditText(this);
		final int padding = DeviceUtils.dpToPx(this, 20);
		input.setPadding(input.getPaddingLeft() + padding, input.getPaddingTop(),
				input.getPaddingRight(), input.getPaddingBottom());
		// Prefilled with the stored IP so the user can edit it.
		final String currentIp = Prefs.getString(this, "pref_key_device_ip", "");
		input.setText(currentIp);

		new AlertDialog.Builder(this).setTitle("Manual IP Address").setMessage("Enter the IP Address of the Fire TV")
				.setView(input).setPositiveButton("ok", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						try
						{
							String ip = input.getText().toString().trim();
							// throws if the address is not valid; an empty one would name this device
							if (ip.length() == 0) {
								throw new UnknownHostException();
							}
							InetAddress.getByName(ip);
							// Prefs are rewritten only when the IP changed, so re-entering the
							// current IP keeps the stored name, model and udn. A manual entry has
							// no discovered details, so fixed placeholder values are stored
							// instead.
							if ((currentIp == null) || (ip == null) || (!currentIp.equals(ip)))
							{
								Prefs.putString(DevicePickerActivity.this, "pref_key_device_ip", ip);
								Prefs.putString(DevicePickerActivity.this, "pref_key_device_name", "FireTV");
								Prefs.putString(DevicePickerActivity.this, "pref_key_device_model", "FireTV");
								Prefs.putString(DevicePickerActivity.this, "pref_key_device_udn", "00000000");
							}
							Toast.makeText(DevicePickerActivity.this, "Saved " + ip + " as the current device..",
									Toast.LENGTH_SHORT).show();

							// tell the parent activity  the new IP
							Intent intent = new Intent();
							// Same result contract as picking a device from the list.
							intent.putExtra("deviceIp", ip);
							setResult(RESULT_OK, intent);

							// close the picker
							finish();
						}
						catch (Exception e)
						{
							// Reached when getByName above rejects the entry.
							Toast.makeText(DevicePickerActivity.this, "IP Address is not valid", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}).setNegativeButton("cancel", new DialogInterface.OnClickListener()
				{
					// Cancel only dismisses the dialog, and nothing is saved.
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				}).show();
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// position indexes devices, which grows only on the UI thread in list order, so it
			// matches the row that was clicked.
			Prefs.putString(DevicePickerActivity.this, "pref_key_device_ip", devices.get(position).ip);
			Prefs.putString(DevicePickerActivity.this, "pref_key_device_name", devices.get(position).name);
			Prefs.putString(DevicePickerActivity.this, "pref_key_device_model", devices.get(position).model);
			Prefs.putString(DevicePickerActivity.this, "pref_key_device_udn", devices.get(position).udn);

			Toast.makeText(DevicePickerActivity.this, "Saved " + devices.get(position).ip + " as the current device..",
					Toast.LENGTH_SHORT).show();

			// tell the parent activity the new IP
			Intent intent = new Intent();
			intent.putExtra("deviceIp", devices.get(position).ip);
			setResult(RESULT_OK, intent);

			// close the picker
			finish();
		}
	};

	private void refreshDevices()
	{
		try
		{
			// Clears the seen set too, so devices found in an earlier search are listed again.
			if (seenAddresses != null)
			{
				seenAddresses.clear();
			}

			if (devices != null)
			{
				devices.clear();
			}

			if (deviceList != null)
			{
				ArrayAdapter<DeviceInfo> deviceAdapter = (ArrayAdapter<DeviceInfo>) deviceList.getAdapter();
				if (deviceAdapter != null)
				{
					deviceAdapter.clear();
					deviceAdapter.notifyDataSetChanged();
				}
			}

			// Closes the previous search first so two discoveries never feed the same list.
			if (discovery != null)
			{
				discovery.close();
				discovery = null;
			}

			setStatus("searching..");

			// This is the SSDP multicast group. An NSD search for the Amazon service type runs
			// alongside it.
			discovery = new DialDiscovery(InetAddress.getByName("239.255.255.250"), DevicePickerActivity.this);
			discovery.addIncludeFilters(DialDiscovery.fireTvNames);
			discovery.addExcludeFilters(DialDiscovery.ignoredDeviceTexts);
			discovery.startNsdDiscovery(this, DialDiscovery.amazonServiceType);

			// Discovery runs on its own thread, and its callbacks arrive off the UI thread. That
			// is why they are synchronized and post their view updates.
			new Thread(discovery).start();
		}
		catch (Exception e)
		{
			// the search could not start, so it ends here with the count found so far
			onSearchEnded();
		}
	}

	@Override
	public synchronized void onDeviceFound(final String deviceInfo)
	{
		try
		{
			// Expects at least six ":::"-separated fields with the address first. Shorter reports
			// are dropped silently.
			String[] parts = deviceInfo.split(":::");
			if (parts.length >= 6)
			{
				// add returns false for an address already seen in this search, so each device is
				// listed once.
				if (seenAddresses.add(parts[0]))
				{
					if (deviceList != null)
					{
						deviceList.post(new Runnable()
						{
							public void run()
							{
								try
								{
									if (deviceList != null)
									{
										ArrayAdapter<DeviceInfo> deviceAdapter = (ArrayAdapter<DeviceInfo>) deviceList
												.getAdapter();
										if (deviceAdapter != null)
										{
											// devices is changed here on the UI thread, where the
											// adapter reads it.
											devices.add(new DeviceInfo(deviceInfo));
											String status = devices.size() == 1 ? "searching.. " + devices.size()
													+ " device found" : "searching.. " + devices.size()
													+ " devices found";
											setStatus(status);
											deviceAdapter.notifyDataSetChanged();
										}
									}
								}
								catch (Exception ex)
								{
									// essentially we swallow the exception and move on since we don't know what to
									// do with it here anyway.
								}
							}
						});
					}
				}
			}
		}
		catch (Exception ex)
		{
			// essentially we swallow the exception and move on since we don't know what to do with it here
			// anyway.
		}
	}

	@Override
	public synchronized void onSearchEnded()
	{
		try
		{
			// Counted on the UI thread after the devices already reported are added there.
			deviceList.post(new Runnable()
			{
				public void run()
				{
					// Final count without the "searching.." prefix. Exactly one device uses the singular.
					String status = devices.size() == 1 ? devices.size() + " device found" : devices.size() + " devices found";
					setStatus(status);
				}
			});
		}
		catch (Exception ex)
		{
			// essentially we swallow the exception and move on since we don't know what to do with it here
			// anyway.
		}
	}

	/**
	 * Posts the text to the view's thread so discovery callbacks can call it. It does nothing
	 * before statusText is set.
	 */
	private void setStatus(final String text)
	{
		try
		{
			if (statusText != null)
			{
				statusText.post(new Runnable()
				{
					public void run()
					{
						try
						{
							statusText.setText(text);
						}
						catch (Exception e)
						{
							// essentially we swallow the exception and move on since we don't know what to do with
							// it here anyway.
						}
					}
				});
			}
		}
		catch (Exception ex)
		{
			// essentially we swallow the exception and move on since we don't know what to do with it here
			// anyway.
		}
	}
}
