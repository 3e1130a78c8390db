package com.jalnevan.android.remotemouseforfiretv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts the mouse services and schedules update checks, but only on Fire TV devices. On any other
 * device the receiver does nothing.
 */
public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// start the Network Services

		if (DeviceUtils.isFireTv(context))
		{
			try
			{
				// The empty default keeps the equals checks below from throwing when the intent or
				// its action is null.
				String action = "";
				if ((intent != null) && (intent.getAction() != null))
				{
					action = intent.getAction();
				}

				boolean enabled = Prefs.getBoolean(context, "pref_key_enabled", true);
				boolean autoStart = Prefs.getBoolean(context, "pref_key_auto_start", true);
				// A disabled setting always wins. When enabled, a package replacement restarts the
				// services even if auto start is off.
				if ((enabled && autoStart) || (enabled && action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)))
				{
					// pick the correct network service to use based on the API level
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
					{
						Intent serviceIntent = new Intent(context, NetworkServiceTv.class);
						context.startService(serviceIntent);
						Intent overlayIntent = new Intent(context, OverlayService22.class);
						context.startService(overlayIntent);
					}
					else
					{
						Intent serviceIntent = new Intent(context, NetworkServiceTv.class);
						context.startService(serviceIntent);
						Intent overlayIntent = new Intent(context, OverlayService22.class);
						context.startService(overlayIntent);
					}
				}
			}
			catch (Exception ex)
			{
				// essentially we swallow the exception and move on since we don't know what to do with it here
				// anyway.
			}
		}

		if (DeviceUtils.isFireTv(context))
		{
			// This is a separate try, so a failure while starting the services does not skip
			// scheduling the update checks.
			try
			{
				String action = "";
				if ((intent != null) && (intent.getAction() != null))
				{
					action = intent.getAction();
				}
				if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED))
				{
					// schedule the app update checks
					UpgradeService.scheduleUpdateChecks(context);
				}
			}
			catch (Exception ex)
			{
				// can't do any thing about it, move on
			}
		}
	}
}
