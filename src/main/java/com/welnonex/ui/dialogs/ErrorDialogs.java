/*
 * Static helpers that show a dark, non-cancelable NotificationDialog with a single close button,
 * built and shown on the given activity's UI thread.
 */
package com.welnonex.ui.dialogs;

import android.app.Activity;

import com.welnonex.communication.ErrorData;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger;

public class ErrorDialogs 
{
	public static void showProperErrorMessage(Activity context, ErrorData errorData)
	{
		// Always shows the internet connection error, whatever the error data is
		showInternetConnectionError(context);
	}
	
	public static void showInternetConnectionError(final Activity context)
	{
		// Posted to the UI thread so this helper can be called from any thread.
		context.runOnUiThread(new Runnable() 
		{	
			@Override
			public void run() 
			{
				try
				{
					final NotificationDialog notificationDialog = new NotificationDialog(context, 0, 
							context.getString(R.string.no_internet_connection_title), context.getString(R.string.no_internet_connection_msg), 
							context.getString(R.string.close), DialogTheme.DARK);
					// The dialog cannot be cancelled, so this handler is the only thing that
					// closes it.
					notificationDialog.setOnButtonClickListener(new IOnButtonClickListener() 
					{
						@Override
						public void onButtonClick() 
						{
							notificationDialog.dismiss();
						}
					});
					notificationDialog.show();
				}
				catch(Exception e)
				{
					// Any failure while building or showing the dialog is logged as a warning
					// instead of propagating to the caller.
					Logger.w(e, "Failed on show intenet connection error");
				}
			}
		});
	}
	
	public static void showUnknownError(final Activity context)
	{
		context.runOnUiThread(new Runnable() 
		{	
			@Override
			public void run() 
			{
				try
				{
					// Title and message are literal strings here, unlike the resource strings used
					// for the connection error.
					final NotificationDialog notificationDialog = new NotificationDialog(context, 0, 
							"OOPS, Sorry", 
							"Something unexpected happenned. Please contact Tonebell support : support@tonebell.example", 
							context.getString(R.string.close), DialogTheme.DARK);
					notificationDialog.setOnButtonClickListener(new IOnButtonClickListener() 
					{
						@Override
						public void onButtonClick() 
						{
							notificationDialog.dismiss();
						}
					});
					notificationDialog.show();
				}
				catch(Exception e)
				{
					Logger.w(e, "Failed on show unknownerror");
				}
			}
		});
	}
}
