// Stand-in for the device's contacts provider (ContactsContract), for tests and the start; not the
// real provider. Robolectric has none, so this one answers the address-book queries the app runs.
package stubdevice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;

/**
 * Serves content://com.android.contacts: contacts (…/contacts), their phone numbers
 * (…/data/phones) and e-mail addresses (…/data/emails), and the lookup of a number
 * (…/phone_lookup/…), from an in-memory table that the tests and the start fill with {@link #add}.
 * The caller's projection, selection, arguments and order go to SQLite as given, as on a device;
 * the cursor comes wrapped, as ContentResolver hands it out there.
 */
public class DeviceContacts extends ContentProvider {

    private static final int CONTACTS = 1, PHONES = 2, EMAILS = 3, PHONE_LOOKUP = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    private static SQLiteDatabase db;

    /** A new, empty address book, registered as the device's contacts provider. */
    public static void install() {
        if (db != null) db.close();
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT, "
                + "data1 TEXT, data2 INTEGER, data3 TEXT)");
        for (String[] view : new String[][] { { "phones", Phone.CONTENT_ITEM_TYPE }, { "emails", Email.CONTENT_ITEM_TYPE } })
            db.execSQL("CREATE VIEW " + view[0] + " AS SELECT data._id AS _id, contact_id, display_name, data1, data2, data3 "
                    + "FROM data JOIN contacts ON contacts._id = data.contact_id WHERE mimetype = '" + view[1] + "'");
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with mobile numbers and home e-mail addresses; returns its id. */
    public static long add(String name, String[] phones, String[] emails) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        long id = db.insert("contacts", null, contact);
        for (String phone : phones) addData(id, Phone.CONTENT_ITEM_TYPE, phone, Phone.TYPE_MOBILE);
        for (String email : emails) addData(id, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_HOME);
        return id;
    }

    /** Adds the contacts of a JSON file: {"contacts": [{"name": ..., "phones": [...], "emails": [...]}, ...]}. */
    public static void load(File file) throws IOException {
        for (JsonNode c : new ObjectMapper().readTree(file).path("contacts"))
            add(c.path("name").asText(), strings(c.path("phones")), strings(c.path("emails")));
    }

    private static String[] strings(JsonNode array) {
        String[] values = new String[array.size()];
        for (int i = 0; i < values.length; i++) values[i] = array.get(i).asText();
        return values;
    }

    private static void addData(long contactId, String mimetype, String value, int type) {
        ContentValues data = new ContentValues();
        data.put("contact_id", contactId);
        data.put("mimetype", mimetype);
        data.put("data1", value);
        data.put("data2", type);
        db.insert("data", null, data);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        switch (MATCHER.match(uri)) {
            case CONTACTS: table = "contacts"; break;
            case PHONES: table = "phones"; break;
            case EMAILS: table = "emails"; break;
            case PHONE_LOOKUP: return phoneLookup(uri.getLastPathSegment(), projection);
            default: throw new IllegalArgumentException("not served by the stand-in: " + uri);
        }
        return new CursorWrapper(db.query(table, projection, selection, selectionArgs, null, null, sortOrder));
    }

    /** The contacts with a number equal to the one looked up, as the device compares numbers. */
    private static Cursor phoneLookup(String number, String[] projection) {
        MatrixCursor found = new MatrixCursor(projection);
        try (Cursor phones = db.query("phones", new String[] { "contact_id", "display_name", "data1" }, null, null, null, null, null)) {
            while (phones.moveToNext()) {
                if (!PhoneNumberUtils.compare(number, phones.getString(2))) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++)
                    row[i] = ContactsContract.PhoneLookup.DISPLAY_NAME.equals(projection[i]) ? phones.getString(1) : phones.getString(0);
                found.addRow(row);
            }
        }
        return found;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the stand-in address book is filled with add()");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the stand-in address book is filled with add()");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the stand-in address book is filled with add()");
    }
}
