/*
 * Lets the user pick one ring and then contacts from it, and returns both to the calling activity.
 * onCreate reads the prompts, the current ring id and the serializable checker and customizer from
 * the launching intent, then connects to the service. onServiceReady requests the LOR with a
 * listener and attaches the adapter. On the main thread the listener keeps only ALIVE rings other
 * than the current one, sorts them by display title, stores them in _lorData and refreshes the
 * list. Tapping a row opens RingContactsSelectorActivity with the forwarded extras, and its OK
 * result is returned through whenDone.
 */
package com.welnonex.ui.components;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonex.communication.pojos.LOR;
import com.welnonex.communication.pojos.RingMetadata;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.ring.LorUpdateListener;
import com.welnonex.ui.adapters.ContactSelectableChecker;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;
import com.welnonex.utils.ListViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Relies on BaseSherlockActivity for connectToService, onServiceReady, isBoundToWelnonexService
 * and getWelnonexService, which drive the order in which the list gets data.
 */
public class RingSelectorActivity extends BaseSherlockActivity {

    public static final int               MAX_LOR_LIST_ITEMS           = 3;                                             // The
                                                                                                                        // max
                                                                                                                        // items
                                                                                                                        // showed
                                                                                                                        // on
                                                                                                                        // the
                                                                                                                        // LOR
    public static final int               SELECT_CONTACTS              = 102;

    /**
     * Filtered and sorted rings that back the list; null until the first LOR update, which
     * getCount reports as zero rows. A list position indexes this array directly, both in getView
     * and in the click handler.
     */
    private RingMetadata[]                _lorData;
    private ListView                      _ringsListView;
    private LinearLayout                  _lorListViewContainer;
    private LinearLayout                  _lorBackgroundContainer;
    private LORListener                   _lorListener;
    private LorAdapter                    _lorAdapter                  = new LorAdapter();
    /**
     * Read from the "selectable_checker" extra and forwarded unchanged to the contact selector;
     * null when the extra is absent.
     */
    private ContactSelectableChecker      _selectableChecker;
    /**
     * Set only when the contact selector returns RESULT_OK; finish() treats null as "nothing
     * chosen" and sets RESULT_CANCELED.
     */
    int[]                                 _selectedContacts            = null;
    /**
     * Read from the "selector_customizer" extra and forwarded unchanged to the contact selector.
     */
    private RingContactsSelectorCustomizer _customizer                  = null;

    /**
     * Used as the action bar title; stays null unless set by a subclass or by the
     * "ring_selector_prompt_key" extra.
     */
    private String _ringSelectionTitle;
    /**
     * Always put on the contact selector intent, even when null.
     */
    private String _contactSelectionTitle;
    /**
     * Forwarded to the contact selector only when non-null, so that activity can keep its own
     * default label.
     */
    private String          _contactSelectionDoneButtonLabel;

    /**
     * Read from "ring_id_extra_key"; stays 0 when the intent has no extras. The listener drops
     * this ring from the list, and getView skips it too.
     */
    private int             _ringId;                                                                                  // the
                                                                                                                        // current
                                                                                                                        // ring
                                                                                                                        // id
    
    private int             _ringSelectedId;

    /**
     * onCreate calls this only when the matching extra is present, so the extra replaces any
     * earlier value and an absent extra leaves it unchanged.
     */
    protected void setRingSelectionTitle(String selectionTitle) {
            this._ringSelectionTitle = selectionTitle;
    }

    protected void setContactSelectionTitle(String contactSelectionTitle) {
        this._contactSelectionTitle = contactSelectionTitle;
    }

    protected void setContactSelectionDoneButtonLabel(String contactSelectionDoneButtonLabel) {
        this._contactSelectionDoneButtonLabel = contactSelectionDoneButtonLabel;
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // and the action bar use it.
        this.setTheme(R.style.WelnonexTheme);
        super.onCreate(savedInstanceState);
        
        setActionBarBackground();
        
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        this.setContentView(R.layout.lor_layout_new);
        // The list gets its adapter and data only later, in onServiceReady, so until then it stays
        // blank.
        connectToService();
        
        
        
        _ringsListView = (ListView) findViewById(R.id.lor_list_view);
        // The "no rings" text appears whenever the adapter reports zero rows, including when every
        // ring was filtered out.
        ListViewUtils.setEmptyView(_ringsListView, getString(R.string.no_rings));
        this._lorListViewContainer = (LinearLayout) findViewById(R.id.lor_list_view_container);
        this._lorBackgroundContainer = (LinearLayout) findViewById(R.id.lor_background_container);
        

        // All extras are optional; with none, the titles stay null and _ringId stays 0.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            _ringId = b.getInt("ring_id_extra_key");
            String contactSelectionTitle = b.getString("contact_selector_prompt_key");
            if (contactSelectionTitle != null) {
                setContactSelectionTitle(contactSelectionTitle);
            }
            String ringSelectionTitle = b.getString("ring_selector_prompt_key");
            if (ringSelectionTitle != null) {
                setRingSelectionTitle(ringSelectionTitle);
            }
            String doneButtonLabel = b.getString("contact_selector_button_key");
                    if (doneButtonLabel != null) {
                setContactSelectionDoneButtonLabel(doneButtonLabel);
            }
            // The casts need the extras to be of these types; getSerializable returns null for a
            // missing key, and null is forwarded as is.
            this._selectableChecker = (ContactSelectableChecker) b.getSerializable("selectable_checker");
            this._customizer = (RingContactsSelectorCustomizer)b.getSerializable("selector_customizer");
        }

        // Set after the extras are read so a prompt passed in the intent wins; a null title is
        // passed through unchanged.
        getSupportActionBar().setTitle(this._ringSelectionTitle);

        this._ringsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(RingSelectorActivity.this, RingContactsSelectorActivity.class);
                // The position is used as an index into _lorData, which matches the row because
                // getCount returns its length.
                intent.putExtra("ring_id_extra_key", _lorData[position].id);
                        
                intent.putExtra("selectable_checker", _selectableChecker);
                intent.putExtra("contact_selector_prompt_key",_contactSelectionTitle );
                intent.putExtra("selector_customizer", _customizer);
                if (_contactSelectionDoneButtonLabel != null) {
                    intent.putExtra("contact_selector_button_key", _contactSelectionDoneButtonLabel);
                }
                // Remembered so onActivityResult can report which ring the returned contacts
                // belong to, since the result intent is read only for the contact ids.
                _ringSelectedId = _lorData[position].id;
                // The result arrives in onActivityResult under SELECT_CONTACTS.
                RingSelectorActivity.this.startActivityForResult(intent, SELECT_CONTACTS);
            }
            });
    }


    @Override
    public void finish() {
        // whenDone sets RESULT_OK and fills _selectedContacts before calling finish, so that
        // result is not overwritten here; any other way out of the activity reports a cancel.
        if(_selectedContacts == null){
            setResult(RESULT_CANCELED);
        }
        super.finish();
    }

    /**
     * Returns the ring id and contact ids under the same keys the contact selector uses, so
     * callers read both activities' results the same way.
     */
    public void whenDone(int ringId, int[] contacts){
        Intent i = new Intent();
        i.putExtra("contact_selector_selected_contacts_key", contacts);
        i.putExtra("ring_id_extra_key", ringId);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // An OK result returns the contacts at once, and the break skips the finish call. A cancel
        // or any other result code closes this activity too, so leaving the contact picker also
        // leaves the ring picker.
        switch (requestCode) {
            case SELECT_CONTACTS:
                if(RESULT_OK == resultCode) {
                    // The OK result intent from the contact selector must carry extras, because
                    // getExtras is dereferenced without a check.
                    _selectedContacts = data.getExtras().getIntArray("contact_selector_selected_contacts_key");
                    whenDone(_ringSelectedId,_selectedContacts);
                    break;
                }
                finish();
            default:break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onServiceReady() {
        // A new listener is created on each service-ready callback, and the service delivers
        // updates to it through onLorChanged.
        _lorListener = new LORListener();
        // When the service is not bound, no request is made and the list gets no adapter, so it
        // stays blank.
        if (isBoundToWelnonexService()) {
            getWelnonexService().getLor(_lorListener);
            _ringsListView.setAdapter(_lorAdapter);
        }
        super.onServiceReady();
    }
    
    /*
     * Listener class for responding to LOR updates.
     */
    private class LORListener extends LorUpdateListener {

        /**
         * Synchronized on the listener and possibly called from a non-UI thread, so all view and
         * _lorData changes are posted through runOnUiThread.
         */
        @Override
        public synchronized void onLorChanged(final LOR lor) {
            if (RingSelectorActivity.this != null) {
                // A null LOR is only logged here; the else branch below replaces the list with the
                // no-ring layout.
                if (lor == null) {
                    Logger.log(Logger.LogLevel.DEBUG, "LorProblem: LorFragment: getLor: got null lor");
                }

                if (lor != null) {
                    if (lor.ringsMetadata != null)
                        Logger.log(Logger.LogLevel.DEBUG,
                                "LorProblem: LorFragment: getLor: lor.ringsMetadata.length: " + lor.ringsMetadata.length);
                    else
                        Logger.log(Logger.LogLevel.DEBUG, "LorProblem: LorFragment: getLor: got null lor.ringsMetadata");

                    // UI need to be done on the Main Thread. runOnUiThread will
                    // run the code in the Main Thread
                    RingSelectorActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rings are copied into a new list, so filtering never changes the
                            // LOR's own array; a null array gives an empty list and the empty
                            // view.
                            RingMetadata[] ringMetadata = lor.ringsMetadata;
                            ArrayList<RingMetadata> ringMetadataList = new ArrayList<RingMetadata>();
                            if (ringMetadata != null) {

                                for (int i = 0; i < ringMetadata.length; i++) {
                                    /*
                                     * Add a ring to the list iff its status is
                                     * ALIVE and it is not the current ring.
                                     */
                                    if (ringMetadata[i].status == RingMetadata.RingStatus.ALIVE.asNumber() && ringMetadata[i].id != _ringId)
                                        ringMetadataList.add(ringMetadata[i]);
                                }

                            }

                            /*
                             * The ringMetadataList is sorted on the titles.
                             */
                            try {
                                // Each side is compared by its display title: privatetitle, or
                                // title when privatetitle is null or empty, with null mapped to
                                // "". For example, {privatetitle "", title "beta"} against
                                // {privatetitle "Alpha"} compares "beta" with "Alpha" ignoring
                                // case, so Alpha comes first.
                                Collections.sort(ringMetadataList, new Comparator<RingMetadata>() {
                                    public int compare(RingMetadata entry1, RingMetadata entry2) {
                                            String entry1String = entry1.privatetitle;
                                            String entry2String = entry2.privatetitle;

                                            if (entry1String == null || entry1String.equals(""))
                                                entry1String = entry1.title;
                                            if (entry2String == null || entry2String.equals(""))
                                                entry2String = entry2.title;

                                        // Handle possible nulls
                                        if (entry1String == null)
                                            entry1String = "";
                                        if (entry2String == null)
                                            entry2String = "";

                                        return entry1String.compareToIgnoreCase(entry2String);
                                    }
                                });
                            } catch (Exception e) {
                                // When sorting fails, the list keeps the order it had after
                                // filtering and is still shown.
                                Logger.e(e, "LORSort Failed");
                            }

                            if (ringMetadataList != null) {
                                try {
                                    if (_lorListViewContainer != null) {
                                        _lorListViewContainer.setVisibility(View.VISIBLE);
                                    }
                                    // Hides the background container, which may still hold the
                                    // no-ring layout added after an earlier null LOR, and shows
                                    // the list in its place.
                                    _lorBackgroundContainer.setVisibility(View.GONE);
                                    if (_lorListViewContainer != null) {
                                        _lorListViewContainer.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    Logger.e(e, "");
                                }

                            }

                            // _lorData is replaced with a new array rather than changed in place,
                            // and this runs on the main thread, so getView and the click handler
                            // always index one consistent array.
                            _lorData = ringMetadataList.toArray(new RingMetadata[ringMetadataList.size()]);
                            if (_lorAdapter != null) {
                                _lorAdapter.notifyDataSetChanged();
                            }

                        }
                    });
                } else {
                    // For a null LOR the list is hidden and a fresh no_ring_layout replaces
                    // whatever the background container held, so repeated null updates do not
                    // stack copies.
                    RingSelectorActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (_lorListViewContainer != null) {
                                _lorListViewContainer.setVisibility(View.GONE);
                            }
                            try {
                                LayoutInflater inflater = getLayoutInflater();
                                View view = inflater.inflate(R.layout.no_ring_layout, null);
                                if (_lorBackgroundContainer != null) {
                                    _lorBackgroundContainer.removeAllViews();
                                    _lorBackgroundContainer.addView(view);
                                }
                                _lorBackgroundContainer.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                Logger.e(e, "LORFragment: LayoutInflater inflater = getLayoutInflater(null);");
                            }
                        }
                    });
                }

            }

        }

    }

    /**
     * Serves rows straight from _lorData; the item id is simply the position.
     */
    public class LorAdapter extends BaseAdapter {

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return _lorData != null ? _lorData.length : 0;
        }

        @Override
        public Object getItem(int position) {
            // Callers get null here; row data is read from _lorData by position instead.
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
            // when a row is first inflated.
            View enrichedView = convertView;
            ViewHolder holder;
            if (enrichedView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflated without a parent, so the ListView supplies the layout params when it
                // adds the row.
                enrichedView = vi.inflate(R.layout.lor_item, null);

                holder = new ViewHolder();
                holder.titleTextView = (TextView) enrichedView.findViewById(R.id.lor_item_ring_title);
                holder.subTitleTextView = (TextView) enrichedView.findViewById(R.id.lor_item_ring_sub_title);
                holder.statusImageView = (ImageView) enrichedView.findViewById(R.id.lor_item_ring_status_image_view);

                enrichedView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            RingMetadata entry = _lorData[position];
            /*
             * Null entries and the current ring are left unbound.
             */
            if (entry != null && _ringId !=_lorData[position].id) {
                String subTitle = entry.title;
                String title = entry.privatetitle;

                // The private title is the main line when it is non-empty; otherwise the shared
                // title is used.
                if (title == null || title.equals("")) {
                    holder.titleTextView.setText(subTitle);
                } else {
                    holder.titleTextView.setText(title);
                }

                // A subtitle appears only for PUBLIC and CUR sharing, and only when both titles
                // are non-empty and differ. For example, privatetitle "Family" with title "Smiths"
                // shows "Smiths" under "Family", while an empty privatetitle puts "Smiths" on the
                // main line and hides the subtitle.
                switch (RingMetadata.RingSharingStatus.getSharingStatus(entry.sharingstatus)) {
                    case PUBLIC:
                    case CUR:
                        if(subTitle !=null && !subTitle.equals("") && title != null && !title.equals("") &&
                                !subTitle.equals(title)){
                            holder.subTitleTextView.setText(subTitle);
                            holder.subTitleTextView.setVisibility(View.VISIBLE);
                        }else{
                            holder.subTitleTextView.setVisibility(View.GONE);
                        }
                        break;
                    case PRIVATE_RING:
                    case RING_SHARED_WITH_USER:
                    case RING_SHARED_BY_THE_USER:
                    default:
                        holder.subTitleTextView.setVisibility(View.GONE);
                        break;
                }

                // For ALIVE rings, sharing status picks the icon: global for PUBLIC and EMPTY,
                // group for CUR, none otherwise. Other ring statuses each map to their own
                // drawable or to no image.
                switch (RingMetadata.RingStatus.getStatus(entry.status)) {
                    case ALIVE:
                        switch (RingMetadata.RingSharingStatus.getSharingStatus(entry.sharingstatus)) {
                            case PUBLIC:
                            case EMPTY:
                                try {
                                    // A failure to load the drawable is only logged as a warning,
                                    // so the row keeps whatever image it showed before.
                                    holder.statusImageView.setImageDrawable(getResources().getDrawable(
                                            R.drawable.status_global));
                                } catch (Exception e) {
                                    Logger.w(e, "Failed on getResources");
                                }
                                break;
                            case CUR:
                                try {
                                    holder.statusImageView.setImageDrawable(getResources().getDrawable(
                                            R.drawable.status_shared_with_group));
                                } catch (Exception e) {
                                    Logger.w(e, "Failed on getResources");
                                }
                                break;
                            case PRIVATE_RING:
                            case RING_SHARED_WITH_USER:
                            case RING_SHARED_BY_THE_USER:
                                try {
                                    holder.statusImageView.setImageDrawable(null);
                                } catch (Exception e) {
                                    Logger.w(e, "Failed on set image as null");
                                }
                                break;
                            default:
                                try {
                                    holder.statusImageView.setImageDrawable(null);
                                } catch (Exception e) {
                                    Logger.w(e, "Failed on set image as null");
                                }
                                break;
                        }
                        break;
                    case BEING_LOADED:
                        try {
                            holder.statusImageView.setImageDrawable(getResources().getDrawable(R.drawable.status_uploading));
                        } catch (Exception e) {
                            Logger.w(e, "Failed on getResources");
                        }
                        break;
                    case DELETED:
                        try {
                            holder.statusImageView.setImageDrawable(null);
                        } catch (Exception e) {
                            Logger.w(e, "Failed on set image as null");
                        }
                        break;
                    case BEING_RINGIFIED:
                        try {
                            holder.statusImageView
                                    .setImageDrawable(getResources().getDrawable(R.drawable.status_in_process));
                        } catch (Exception e) {
                            Logger.w(e, "Failed on getResources");
                        }
                        break;
                    case PROCESSING_FAILED:
                        try {
                            holder.statusImageView.setImageDrawable(getResources().getDrawable(
                                    R.drawable.status_processing_failed));
                        } catch (Exception e) {
                            Logger.w(e, "Failed on getResources");
                        }
                        break;
                    default:
                        try {
                            holder.statusImageView.setImageDrawable(null);
                        } catch (Exception e) {
                            Logger.w(e, "Failed on set image as null");
                        }
                        break;
                }

            }

            return enrichedView;
        }

    }

    // Holder class for the row views in the LOR listview. This holds references
    // to all the views so that when the user scrolls the list
    // the views don't necessarily need to be recreated.
    private static class ViewHolder {
        ImageView statusImageView;
        TextView titleTextView;
        TextView subTitleTextView;
    }

}
