package com.welnonex.ui.activities;

import com.welnonex.ui.infrastructure.BaseSherlockActivity;

/**
 * The ring screen's share menu outside the contacts-box app. This app is always the contacts box
 * (WelnonexApplication.isContactBox()), which shares through ShareWithLinkFromAddressBookActivity,
 * so nothing starts this screen; it is here for the ring screen to build.
 */
public class ShareMenuActivity extends BaseSherlockActivity {
}
