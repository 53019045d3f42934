package com.welnonex.utils;

import android.content.Context;

import com.welnonex.WelnonexApplication;

/**
 * Each constant resolves its address at enum initialization from the string resource named "URL_"
 * plus the constant name, for example URL_FAQ. The application must be available when the enum is
 * first used.
 */
public enum ExternalURL
{
    FAQ(true),
    PRIVACY_POLICY(true),
    TOS(true),
    SMS_LIMITATION_EXPLANATION(true),
    RING_FAILURE_EXPLANATION(true),
    WELNONEX_MOVIE(false),
    ABOUT_SHARING(true),
    FB_LIKE(false),
    GET_COINS_SHARE(true),
    GET_COINS_LEARN_MORE(true);

    /**
     * Which paramater should I pass language on?
     */
    private final String LANG_PARAM_NAME = "lng";

    /**
     * The location of the url resource
     */
    private String url;

    /**
     * Does this URL receive a language paramater?
     */
    private boolean localized;

    private ExternalURL(boolean localized)
    {
        Context context = WelnonexApplication.getApplication();
        this.localized = localized;

        // getIdentifier returns 0 for a missing resource, and getString then throws, failing enum
        // initialization.
        url = context.getResources().getString(context.getResources().getIdentifier("URL_"
                + this.name(), "string", context.getPackageName()));
    }

    /**
     * Get the full URL according to resources and current language (if needed)
     *
     * @return - full URL address
     */
    public String getUrl()
    {
        String result = "";
        // Contact-box mode never gets the language parameter, even for localized entries.
        if (localized && !WelnonexApplication.isContactBox())
        {
            // Uses "&" if a query already exists. For example "x?a=1" becomes "x?a=1&lng=en", and
            // "x" becomes "x?lng=en". A "?" at index 0 counts as no query.
            result = url + ((url.indexOf("?") > 0) ? "&" : "?") + LANG_PARAM_NAME + "=" + DeviceUtils.getLanguage();
        }
        else
        {
            result = url;
        }
        return result;
    }
}
