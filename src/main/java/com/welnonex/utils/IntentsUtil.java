package com.welnonex.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;

import com.welnonex.WelnonexApplication;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.ui.activities.group_message.GroupMessageActivity;
import com.welnonex.ui.adapters.GroupMessageAdapter;

/**
 * Builds intents for calling, SMS, email and image sharing. The builder methods return null
 * instead of throwing when construction fails.
 */
public class IntentsUtil
{
    private static final String EMPTY_CHAR = "";

    private static final String END_NUM = ">";

    private static final String START_NUM = "<";

    private static final String QUOTES = "\"";

    private static final String ACTION_SMS_PREFIX = "smsto:";

    private static final String ACTION_DIAL_PREFIX = "tel:";

    private static final String ACTION_EMAIL_TEXT_TYPE = "text/plain";

    private static final String ACTION_EMAIL_IMAGE_TYPE = "image/png";

    private static final String ACTION_SMS_INTENT_MODE = "compose_mode";

    private static final String ACTION_SMS_TEXT = "sms_body";


    /**
     * Gets an intent that will call the desired number.
     *
     * @param number - The number to call
     * @return - The Intent
     */
    public static Intent call(String number)
    {
        Intent ii = null;
        try
        {
            ii = new Intent(Intent.ACTION_CALL);
            ii.setData(Uri.parse(ACTION_DIAL_PREFIX + number));
        }
        catch (Exception e)
        {
            Logger.w(e, "Failed on call to " + number);
            ii = null;
        }
        return ii;
    }

    public static void doCall(Context context, String number)
    {
        try
        {
            Intent ii = new Intent(Intent.ACTION_CALL);
            ii.setData(Uri.parse(ACTION_DIAL_PREFIX + number));
            // Reported before startActivity, so it is reported even when the start then throws and
            // is only logged.
            Stats.longExternalActivityIsAboutToStart();
            context.startActivity(ii);
        }
        catch (Exception e)
        {
            Logger.w(e, "Failed on call to " + number);
        }
    }

    /**
     * Improve the name by placing the name in quotes
     *
     * @param name  the name
     * @param email the email
     * @return the legal email name
     */
    public static String getLegalEmailName(String name, String email)
    {
        String sName = null;
        if (name.contains(QUOTES))
        {
            sName = name.replace(QUOTES, EMPTY_CHAR);
        }

        if (null == sName)
        {
            sName = name;
        }

        return QUOTES + sName + QUOTES + START_NUM + email + END_NUM;
    }

    /**
     * Send mail.
     *
     * @param emailToSend the emailsTo
     * @param subject     the subject
     * @param text        the text
     * @param emailAs     - which field the addresses go to: 0 to, 1 cc, 2 bcc
     * @return - The intent
     */
    public static Intent sendMail(String emailToSend, String subject, String text, int emailAs)
    {
        Intent ii = null;
        try
        {
            ii = new Intent(Intent.ACTION_SEND);
            //set the type of data to send
            ii.setType(ACTION_EMAIL_TEXT_TYPE);
            if (text != null)
            {
                ii.putExtra(Intent.EXTRA_TEXT, text);
            }
            if (subject != null)
            {
                ii.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            if (emailToSend != null)
            {
                String emailField = getEmailFieldExtra(emailAs);

                // String.split takes a regular expression, so the separator is matched as a regex,
                // not literally. Each piece becomes one recipient.
                ii.putExtra(emailField, emailToSend.split(GroupMessageAdapter.getPropertySeparator(GroupMessageActivity.GroupMessageType.EMAIL_MESSAGE)));
            }

        }
        catch (Exception e)
        {
            Logger.w(e, "Failed on send email to" + emailToSend);
            ii = null;
        }

        return ii;
    }

    /**
     * Send mail.
     *
     * @param context     - the application context
     * @param emailToSend the emailsTo
     */
    public static void doSendMail(Context context, String emailToSend)
    {
        try
        {
            Intent ii = new Intent(Intent.ACTION_SEND);
            //set the type of data to send
            ii.setType(ACTION_EMAIL_TEXT_TYPE);
            ii.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(context.getString(R.string.sent_via_welnonex)));

            if (emailToSend != null)
            {
                String emailField = getEmailFieldExtra(0);

                ii.putExtra(emailField, emailToSend.split(GroupMessageAdapter.getPropertySeparator(GroupMessageActivity.GroupMessageType.EMAIL_MESSAGE)));
            }

            Stats.longExternalActivityIsAboutToStart();
            context.startActivity(ii);

        }
        catch (Exception e)
        {
            Logger.w(e, "Failed on send email to" + emailToSend);
        }
    }

    /***
     * Returns the right String according to the option to email to, cc or bcc
     *
     * @param emailAs - 0 to, 1 cc, 2 bcc
     * @return - the intent extra name
     */
    public static String getEmailFieldExtra(int emailAs)
    {
        String[] extraEmail = new String[]{Intent.EXTRA_EMAIL, Intent.EXTRA_CC, Intent.EXTRA_BCC};
        return extraEmail[emailAs];
    }

    /**
     * Return an Intent that opens the native SMS client for a new outgoing
     * message with the SMS footer as body. Leaves the Intent unresolved and unsubmitted
     *
     * @param phoneToSend the phone numbers
     * @return - The intent
     */
    public static Intent sendSMS(String phoneToSend)
    {
        Intent ii = null;
        try
        {
            // String concatenation turns a null phone into the text "null".
            String uriStr = ACTION_SMS_PREFIX + phoneToSend;
            ii = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse(uriStr));
            // Both extras are keys read by SMS apps: compose_mode and sms_body, the latter
            // pre-filling the message text.
            ii.putExtra(ACTION_SMS_INTENT_MODE, true);

            ii.putExtra(ACTION_SMS_TEXT,
                    WelnonexApplication.getApplication().getResources()
                            .getString(R.string.sms_footer));

        }
        catch (Exception e)
        {
            Logger.w(e, "Failed on send sms to " + phoneToSend);
            ii = null;
        }
        return ii;
    }

    /***
     * Opens the native SMS client for a new outgoing message with the SMS footer as body.
     * Performs the startActivity in the passed context.
     *
     * @param context
     * @param phone
     */
    public static void doSendSMS(Context context, String phone)
    {
        try
        {
            String uriStr = ACTION_SMS_PREFIX + phone;
            Intent ii = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse(uriStr));
            ii.putExtra(ACTION_SMS_INTENT_MODE, true);

            ii.putExtra(ACTION_SMS_TEXT,
                    WelnonexApplication.getApplication().getResources()
                            .getString(R.string.sms_footer));
            Stats.longExternalActivityIsAboutToStart();
            context.startActivity(ii);

        }
        catch (Exception e)
        {
            Logger.w(e, "Failed on send sms to " + phone);
        }
    }

    /**
     * Return an Intent that opens the native SMS client for a new outgoing
     * message with the given body. Leaves the Intent unresolved and unsubmitted
     *
     * @param phone
     * @param smsBody
     * @return - The intent
     */
    public static Intent sendSMS(String phone, String smsBody)
    {
        Intent ii = null;
        // A null phone gives a bare "smsto:" URI with no recipient filled in.
        if (phone == null)
        {
            phone = EMPTY_CHAR;
        }
        try
        {
            String uriStr = ACTION_SMS_PREFIX + phone;
            ii = new Intent(Intent.ACTION_SENDTO, Uri.parse(uriStr));
            ii.putExtra(ACTION_SMS_INTENT_MODE, true);
            ii.putExtra(ACTION_SMS_TEXT, smsBody);

        }
        catch (Exception e)
        {
            Logger.w(e, "Failed on send sms to " + phone);
            ii = null;
        }
        return ii;
    }

    /**
     * Return an Intent that sends an image
     *
     * @param phone - the receiver of this image
     * @return - the intent
     */
    public static Intent sendImage(Uri imagePath, String phone, String extraText)
    {
        Intent ii = null;
        try
        {
            ii = new Intent(Intent.ACTION_SEND);
            ii.setType(ACTION_EMAIL_IMAGE_TYPE);
            ii.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(extraText));
            ii.putExtra(Intent.EXTRA_EMAIL, new String[]{phone});
            if (imagePath != null)
            {
                ii.putExtra(Intent.EXTRA_STREAM, imagePath);
            }

        }
        catch (Exception e)
        {
            Logger.w(e, "Failed on send image to " + phone);
            ii = null;
        }
        return ii;
    }

    /**
     * Dump the extras of the intent
     *
     * @param intent - the intent
     * @return the string represents these extras from the intent
     */
    public static String dumpIntentExtras(Intent intent)
    {
        StringBuffer out = new StringBuffer();
        out.append("[");
        if (intent != null && intent.getExtras() != null)
        {
            Bundle b = intent.getExtras();
            for (String key : b.keySet())
            {
                Object vo = b.get(key);
                String vStr = vo != null ? vo.toString() : "(null)";
                out.append(key + ":" + vStr + " ");
            }
        }
        out.append("]");
        return out.toString();
    }

    /**
     * Asks the system how important the app's own process is; the task list can't tell, as it
     * holds only the app's own tasks, in front or not.
     */
    public static boolean isWelnonexInForeground(Context context)
    {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

}
