/*
 * Stores a RingEntryContact's title, role and properties as Bundle values and rebuilds a
 * RingEntryContact from them. Properties are flattened into three parallel arrays of types, values
 * and ids, where index i of each array belongs to the same property. getRingEntryContact reads
 * back whatever keys are present, so a bundle without the property keys yields null properties.
 */
package com.welnonex.utils;

import android.os.Bundle;

import com.welnonex.communication.pojos.Property;
import com.welnonex.communication.pojos.RingEntryContact;

public class RingEntryContactAsBundle
{

    private static final String ROLE_IN_RING = "roleInRing";

    private static final String TITLE = "title";

    private static final String IDS = "ids";
    private static final String TYPES = "types";

    private static final String VALUES = "values";

    private Bundle _bundle;

    /***
     * Transform input bundle to info contacts
     *
     * @param bundle - bundle to transform
     */
    public RingEntryContactAsBundle(Bundle bundle)
    {

        // The given bundle is kept by reference, so later setters write into the caller's bundle.
        _bundle = bundle;
    }

    /***
     * Transform the info contact to bundle
     *
     * @param rec
     */
    public RingEntryContactAsBundle(RingEntryContact rec)
    {
        _bundle = new Bundle();
        // setProperties returns early on null, so a contact without properties leaves the three
        // array keys absent.
        setProperties(rec.properties);
        setRoleInRing(rec.roleInRing);
        setTitle(rec.title);
    }

    public RingEntryContactAsBundle()
    {
        _bundle = new Bundle();
    }

    /***
     * Returns the bundle
     */
    public Bundle getBundle()
    {
        return _bundle;
    }

    /***
     * Transform bundle to info contact
     */
    public RingEntryContact getRingEntryContact()
    {
        RingEntryContact rec = new RingEntryContact();
        rec.properties = getProperties();
        rec.roleInRing = getRoleInRing();
        rec.title = getTitle();
        return rec;
    }

    /***
     * Transforms properties into array of string and saves on bundles
     *
     * @param properties
     */
    public void setProperties(Property[] properties)
    {
        if (properties == null)
        {
            return;
        }
        String[] type = new String[properties.length];
        String[] value = new String[properties.length];
        int[] id = new int[properties.length];
        int i = 0;
        for (Property property : properties)
        {
            type[i] = property.type;
            value[i] = property.value;
            id[i] = property.id;
            i++;
        }
        _bundle.putStringArray(TYPES, type);
        _bundle.putStringArray(VALUES, value);
        _bundle.putIntArray(IDS, id);
    }

    /***
     * Transforms the array of string to array of properties
     */
    public Property[] getProperties()
    {
        Property[] properties = null;
        String type[] = _bundle.getStringArray(TYPES);
        String value[] = _bundle.getStringArray(VALUES);
        int[] id = _bundle.getIntArray(IDS);
        // Only the types array is checked; values and ids are read at the same index, so all three
        // must have the equal length that setProperties writes.
        if (type == null)
        {
            return properties;
        }
        properties = new Property[type.length];
        // For example, two stored properties give types, values and ids of length 2, and element 1
        // of each fills properties[1].
        for (int i = 0; i < type.length; i++)
        {
            properties[i] = new Property();
            properties[i].type = type[i];
            properties[i].value = value[i];
            properties[i].id = id[i];
        }
        return properties;
    }


    public void setTitle(String title)
    {
        // A null title is stored as a null value, so getTitle then returns null, just as when the
        // key is missing.
        _bundle.putString(TITLE, title);
    }

    private String getTitle()
    {
        return _bundle.getString(TITLE);
    }

    public void setRoleInRing(String roleInRing)
    {
        _bundle.putString(ROLE_IN_RING, roleInRing);
    }

    private String getRoleInRing()
    {
        return _bundle.getString(ROLE_IN_RING);
    }
}
