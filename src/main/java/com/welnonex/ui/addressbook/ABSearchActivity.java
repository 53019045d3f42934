/*
 * Shows the address-book contacts filtered by text typed into a search field placed in the action
 * bar. Each change to the field hands the whole current text to the adapter as its filter and
 * keeps it in _searchTerm. Tapping a row opens the system contact screen for that row's contact id
 * and reports a "View Contact" event. The clear menu item empties the field, which runs the same
 * watcher with empty text. On pause the activity reports the term length and result count, then
 * finishes itself, so it never stays in the back stack.
 */
package com.welnonex.ui.addressbook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.logic.infrastructure.stats.StatsParams;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;

public class ABSearchActivity extends BaseSherlockActivity {

    private ListView _listView;
    private BaseABContactsAdapter _adapter;
    private EditText _searchEditText;
    private String _searchTerm;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keyboard starts hidden, so the full list shows until the user taps the field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setActionBarBackground();
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // This runs before _adapter is created, but the watcher only reads _adapter when the text
        // changes, which happens after onCreate has assigned it.
        initSearchContacts();

        setContentView(R.layout.ab_search_layout);
        _listView = (ListView) findViewById(R.id.contacts_list_view);
        _listView.setTextFilterEnabled(true);
        _adapter = new BaseABContactsAdapter(ABSearchActivity.this);
        _listView.setAdapter(_adapter);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                int contactId = _adapter.getContactId(position);
                Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
                intent.setData(contactUri);
                // A boolean extra meant for the contacts app, asking it to close itself after the
                // user saves an edit.
                intent.putExtra("finishActivityOnSaveCompleted", true);


                StatsParams params = new StatsParams();
                // Contact views reached from this search have no ring, so RingId is reported as 0.
                params.put("RingId", 0);
                params.put("From", "searchab");
                Stats.reportStatisticsEvent("View Contact", params);

                startActivity(intent);
            }
        });

    }

    public void initSearchContacts() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View customNav = inflater.inflate(R.layout.search_input_layout, null);
        getSupportActionBar().setCustomView(customNav);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // The field lives in the custom view that was just set on the action bar, so it is looked
        // up only after that view is attached.
        _searchEditText = (EditText) findViewById(R.id.search_text);
        _searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The term is kept only so onPause can report its length.
                _searchTerm = s.toString();
                _adapter.setFilterString(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.search_menu_item, menu);
        // Only the item with id search_clear_item gets a click listener; other inflated items are
        // left as they are.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.search_clear_item) {
                View clearItemView = item.getActionView();
                clearItemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Setting empty text fires onTextChanged with "", which resets both the
                        // adapter filter and _searchTerm.
                        _searchEditText.setText("");
                    }
                });
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        StatsParams params = new StatsParams();
        // _searchTerm stays null if the user never typed, and that case is reported as length 0.
        if (_searchTerm != null) {
            params.put("TermLength", _searchTerm.length());
        } else {
            params.put("TermLength", 0);
        }
        params.put("ResultsCount", _adapter.getCurrentSearchResultCount());
        Stats.reportStatisticsEvent("Search AB", params);
        // Finishing on every pause means leaving the screen, even briefly, ends the search and its
        // event is reported once.
        finish();

        super.onPause();
    }

}
