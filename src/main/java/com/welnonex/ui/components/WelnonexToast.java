/*
 * Builds and shows a long, vertically centered toast from a custom layout with an icon, an
 * optional title row and a message, coloured to match a DialogTheme.
 */
package com.welnonex.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnonex.library.R;
import com.welnonex.ui.dialogs.DialogTheme;

public class WelnonexToast {

    /**
     * The theme must be non-null, because a switch on a null enum throws NullPointerException.
     * DARK and LIGHT set the background, text colours and divider colour, and any other value
     * keeps the layout's defaults. A null title hides the whole title row, though the icon and
     * text are still set on its hidden views.
     */
    public static void show(Context context, String title, Drawable icon, String msg, DialogTheme theme){
        
        LinearLayout toastRoot = new LinearLayout(context);
        
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because a root is given, inflate attaches the layout to toastRoot and returns toastRoot
        // itself, so the lookups below search inside it.
        View layout = inflater.inflate(R.layout.welnonex_toast_layout, toastRoot);
        
        ImageView toastTitleIcon = (ImageView) layout.findViewById(R.id.header_icon_image_view);
        TextView toastTitleTitle = (TextView) layout.findViewById(R.id.header_title_text_view);
        View messageTitleDivider = layout.findViewById(R.id.message_title_divider);
        
        TextView toastMsg = (TextView) layout.findViewById(R.id.toast_text_view);
        
        if(title == null){
            layout.findViewById(R.id.title_view_container).setVisibility(View.GONE);
        }
        
        switch (theme) {
        case DARK:
            layout.findViewById(R.id.message_layout_container).setBackgroundResource(R.drawable.dialog_dark_background);
            toastTitleTitle.setTextColor(Color.WHITE);
            toastMsg.setTextColor(Color.WHITE);
            messageTitleDivider.setBackgroundResource(R.color.dialog_dark_divider);
            break;
        case LIGHT:
            layout.findViewById(R.id.message_layout_container).setBackgroundResource(R.drawable.dialog_light_background);
            toastTitleTitle.setTextColor(Color.BLACK);
            toastMsg.setTextColor(Color.BLACK);
            messageTitleDivider.setBackgroundResource(R.color.dialog_light_divider);
            break;
        default:
            break;
        }
        
        toastTitleIcon.setImageDrawable(icon);
        toastTitleTitle.setText(title);
        toastMsg.setText(msg);

        // A Toast built with its constructor has no view of its own, so setView must run before
        // show.
        Toast toast = new Toast(context);
        
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();

    }


}
