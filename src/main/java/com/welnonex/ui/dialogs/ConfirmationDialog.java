/*
 * Builds a non-cancelable two-button confirmation dialog from a layout: an optional title with an
 * icon, a message, two labelled buttons and a dark or light color scheme. Callers attach click
 * handlers to the left and right button images after construction, and the dialog does not dismiss
 * itself, so those handlers must.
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

public class ConfirmationDialog extends Dialog
{
	private ImageView _leftButtonImageView;
	private ImageView _rightButtonImageView;
	
	public ConfirmationDialog(Context context, int imageId, String title, String msg, 
			String leftButtonText, String rightButtonText, final DialogTheme dialogTheme)
	{
		super(context,  R.style.message_dialog_style);
		// Must come before setContentView, because Android only accepts window features before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background, so only the layout's own themed background drawable
		// shows.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.confirmation_dialog_layout, null, false);
		
		// Back presses and outside touches do not close it, so the button handlers are the only
		// way out.
		setCancelable(false);
		
		TextView titleTextView = (TextView)contentView.findViewById(R.id.message_title_text_view);
		// A null title hides both the title and its divider and leaves the icon as the layout
		// defines it; when a title is given, an imageId of 0 hides the icon.
		if(title != null)
		{
			titleTextView.setText(title);
			// Check if we should set the icon
			if(imageId != 0)
			{
				((ImageView)contentView.findViewById(R.id.message_icon_image_view)).setImageResource(imageId);
			}
			else
			{
				((ImageView)contentView.findViewById(R.id.message_icon_image_view)).setVisibility(View.GONE);
			}
		}
		else
		{
			titleTextView.setVisibility(View.GONE);
			contentView.findViewById(R.id.message_title_divider).setVisibility(View.GONE);
		}
		
		TextView msgTextView = ((TextView)contentView.findViewById(R.id.message_text_view));
		msgTextView.setText(msg);
		
		((TextView)contentView.findViewById(R.id.left_button_text_view)).setText(leftButtonText);
		((TextView)contentView.findViewById(R.id.right_button_text_view)).setText(rightButtonText);
		
		_leftButtonImageView = (ImageView)contentView.findViewById(R.id.left_button_image_view);
		_rightButtonImageView = (ImageView)contentView.findViewById(R.id.right_button_image_view);
		
		// A null theme makes this enum switch throw a NullPointerException.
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
	
	public void setOnLeftButtonClickListener(View.OnClickListener clickListener)
	{
		// Null only if the layout lacks the button image id, and then the handler is silently
		// dropped.
		if(_leftButtonImageView != null)
		{
			_leftButtonImageView.setOnClickListener(clickListener);
		}
	}
	
	public void setOnRightButtonClickListener(View.OnClickListener clickListener)
	{
		if(_rightButtonImageView != null)
		{
			_rightButtonImageView.setOnClickListener(clickListener);
		}
	}
}
