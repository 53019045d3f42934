/*
 * Supplies the app-specific mode, prefix, store link and permission list that the
 * WelnonexApplication base asks its subclasses for.
 */
package com.welnonex.contactbox;

import com.welnonex.WelnonexApplication;

public class ContactBoxApplication extends WelnonexApplication
{

    @Override
    public AppMode getAppMode()
    {
        return AppMode.CONTACTBOX;
    }

    @Override
    public String getAppModePrefix()
    {
        return "CB_";
    }

    @Override
    public String getPlayStoreLink()
    {
        return "market://details?id=com.welnonex.contactbox";
    }

    @Override
    public String[] getPermissions()
    {
        // A new array is returned on each call, covering contact reading, calling and phone-state
        // access.
        return new String[]{
                android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.READ_PHONE_STATE};
    }
}
