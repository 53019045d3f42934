/*
 * Builds a non-cancelable single-button dialog that shows an icon, a title, a message and a button
 * label, colored by a dark or light theme. The button's click is forwarded to a listener set after
 * construction; the dialog never dismisses itself, so that listener has to.
 */
package com.welnonex.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnonex.library.R;

public class NotificationDialog extends Dialog
{
	/**
	 * Read when the button is clicked, so it may be set after construction; while it is null,
	 * clicks do nothing.
	 */
	private IOnButtonClickListener _onButtonClickListener;
	
	public NotificationDialog(Context context, final int imageId, final String title, final String msg, final String buttonsText, final DialogTheme dialogTheme)
	{
		super(context,  R.style.message_dialog_style);
		// Must precede setContentView, because window features cannot be requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		// Back presses and outside touches do not close it; only the button listener can.
		setCancelable(false);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View contentView = inflater.inflate(R.layout.status_notification_dialog_layout, null, false);
		
		((TextView)contentView.findViewById(R.id.button_text_view)).setText(buttonsText);
		
		TextView titleTextView = (TextView)contentView.findViewById(R.id.message_title_text_view);
		// Unlike the confirmation dialog, the title view is always shown, even for a null title,
		// and the icon is always set from imageId.
		titleTextView.setText(title);
		
		TextView msgTextView = ((TextView)contentView.findViewById(R.id.message_text_view));
		msgTextView.setText(msg);
		
		((ImageView)contentView.findViewById(R.id.message_icon_image_view)).setImageResource(imageId);
		
		contentView.findViewById(R.id.button_image_view).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(_onButtonClickListener != null)
					_onButtonClickListener.onButtonClick();
			}
		});
		
		// Only the container background, the divider and the text colors vary by theme, and the
		// button keeps its layout styling. A null theme throws from this switch.
		switch (dialogTheme) 
		{
		case DARK:
			contentView.findViewById(R.id.message_layout_container).setBackgroundResource(R.drawable.dialog_dark_background);
			titleTextView.setTextColor(Color.WHITE);
			msgTextView.setTextColor(Color.WHITE);
			contentView.findViewById(R.id.message_title_divider).setBackgroundResource(R.color.dialog_dark_divider);
			break;
		
		case LIGHT:
			contentView.findViewById(R.id.message_layout_container).setBackgroundResource(R.drawable.dialog_light_background);
			titleTextView.setTextColor(Color.BLACK);
			msgTextView.setTextColor(Color.BLACK);
			contentView.findViewById(R.id.message_title_divider).setBackgroundResource(R.color.dialog_light_divider);
			break;
		}
		
		setContentView(contentView);
	}
	
	public void setOnButtonClickListener(IOnButtonClickListener onButtonClickListener)
	{
		 _onButtonClickListener = onButtonClickListener;
	}
}
