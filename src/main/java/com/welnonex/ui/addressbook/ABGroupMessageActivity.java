/*
 * Lets the user tick contacts from the device address book and then hands the chosen phone numbers
 * or email addresses to a messaging or mail screen. The group message type read from the launching
 * intent decides whether the list shows phones or emails, whether the email role selector is
 * shown, and how the result is sent. The search box, the row clicks and the next menu button all
 * go through the shared adapter, which owns the selection. The bottom bar's count text is
 * refreshed after each toggle, and the menu button only proceeds when at least one contact is
 * selected.
 */
package com.welnonex.ui.addressbook;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.ui.activities.group_message.GroupMessageActivity.GroupMessageType;
import com.welnonex.ui.components.Spinner;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;
import com.welnonex.utils.GroupMessageUtil;
import com.welnonex.utils.IntentsUtil;

public class ABGroupMessageActivity extends BaseSherlockActivity 
{	
	/**
	 * Threshold for text messages: more selected recipients than this go through GroupMessageUtil
	 * instead of a single SMS intent, so 11 or more recipients take that path.
	 */
	protected static final int NUMBER_OF_RECIPIENT_FOR_WARNING = 10;

	private ListView _groupMessageListView;
	private ABGroupMessageAdapter _adapter;

	private TextView _selectedCountTextView;

	private View _emailToLayout;
	private TextView _emailTo;
	/**
	 * Index into the group_message_email_to string array; it starts at 0, so the first role is
	 * shown until the user picks another, and it is passed on to the mail intent.
	 */
	private int _selectedEmailFieldIndex;

	private GroupMessageType _groupMessageType;
	
	protected GroupMessageType getMessageType() {
		return _groupMessageType;
	}
	
	protected ABGroupMessageAdapter getAdapter() {
		return _adapter;
	}
	
	protected int getSelectedEmailFieldIndex() {
		return _selectedEmailFieldIndex;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		this.setTheme(R.style.WelnonexTheme);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ab_chooser_layout);
		
		this.setActionBarBackground();
		this.getSupportActionBar().setDisplayShowHomeEnabled(false);
		this.getSupportActionBar().setTitle(getResources().getString(R.string.select_recipients));
		
		connectToService();
		
		// The type must be read before initWidgets, because the adapter and the email layout
		// visibility are both built from it.
		Bundle bundle = this.getIntent().getExtras();
        
		if(bundle != null)
		{
			_groupMessageType = (GroupMessageType)bundle.getSerializable("selecte_group_message_type_key");
		}
		
		this.initWidgets();
		
		this.initSearchContacts();
		this.getWindow().setSoftInputMode(6);
	}
	
	
	/**
	 * Typing forwards every change to the adapter, which stores the text lowercased and re-queries
	 * contacts; the cancel control clears the box, which fires the same watcher with an empty
	 * string and so brings back the full list.
	 */
	public void initSearchContacts()
	{
		final EditText searchEditText = (EditText)findViewById(R.id.search_edit_text);
		
		searchEditText.addTextChangedListener(new TextWatcher() 
		{
		        @Override
		        public void onTextChanged(CharSequence s, int start, int before, int count)
		        {	
		        	getAdapter().setFilterString(s.toString());
		        }

		        @Override
		        public void beforeTextChanged(CharSequence s, int start,int count, int after){}

		        @Override
		        public void afterTextChanged(Editable s){}
		});
		
		findViewById(R.id.cancel_search_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchEditText.setText("");
				
			}
		});
	}
	
	/**
	 * Count texts are loaded from resources in initWidgets, so updateSelectedCount must not run
	 * before that.
	 */
	private String NO;
	private String ONE_CONTACT_SELECTED;
	private String CONTACTS_SELECTED;

	/**
	 * Picks the wording from the adapter's count: 0 gives the no word plus the suffix, 1 gives the
	 * single-contact string, and for example 3 gives "3 " plus the suffix.
	 */
	private void updateSelectedCount() 
	{
		int count = this.getAdapter().selectedCount();
		
		if (count == 0)
		{
			this._selectedCountTextView.setText(NO + " " + CONTACTS_SELECTED);
		}
		else if( count == 1)
		{
			this._selectedCountTextView.setText(ONE_CONTACT_SELECTED);
		}
		else
		{
			String number = Integer.toString(count);
			this._selectedCountTextView.setText(number + " " + CONTACTS_SELECTED);
		}
	}

	public void initWidgets() 
	{
		this._groupMessageListView = (ListView)this.findViewById(R.id.contacts_list_view);
		/*
		 *  for searching capabilities
		 */
		this._groupMessageListView.setTextFilterEnabled(true);
		
		// The adapter runs its first contacts query here, using the message type taken from the
		// intent.
		this._adapter = new ABGroupMessageAdapter(this, this.getMessageType());
		
		NO 								=	getString(R.string.selected_contacts_count_no);
		ONE_CONTACT_SELECTED 	=	getString(R.string.selected_contacts_count_one);
		CONTACTS_SELECTED 	=	getString(R.string.selected_contacts_count_suffix);
		
        View bottomLayoutView = findViewById(R.id.ab_bottom_include);
        
        _selectedCountTextView = (TextView)bottomLayoutView.findViewById(R.id.selected_contacts);
		
		this._groupMessageListView.setAdapter(this.getAdapter());
		
		this._groupMessageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Toggles the contact in the adapter's selection, then refreshes the count and
				// redraws rows so the checkbox matches.
				ABGroupMessageActivity.this.getAdapter().clicked(position);
				
				ABGroupMessageActivity.this.updateSelectedCount();
				ABGroupMessageActivity.this.getAdapter().notifyDataSetChanged();

			}
		});
		
		
		this._emailToLayout = bottomLayoutView.findViewById(R.id.email_to_layout);
		
		// Only email mode lets the user choose the recipient role, so the layout is hidden for
		// every other type.
		if(!this.getMessageType().equals(GroupMessageType.EMAIL_MESSAGE))
		{
			this._emailToLayout.setVisibility(View.GONE);
		}
		else
		{
			this._emailToLayout.setVisibility(View.VISIBLE);
			this._emailToLayout.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					showMailFieldSelectionDialog();
				}
			});
		}
				
		this._emailTo = (TextView)bottomLayoutView.findViewById(R.id.email_to);
		
		// Shows the role for the current index, which is 0 on first creation.
		String role = getResources().getStringArray(R.array.group_message_email_to)[_selectedEmailFieldIndex];

		this._emailTo.setText(role + ":");
		
		this.updateSelectedCount();
	}
	
	/**
	 * Opens a chooser preselected on the current role; picking an item updates both the label and
	 * the stored index later used by onDonePressed.
	 */
	private void showMailFieldSelectionDialog()
	{
		Spinner spinner = new Spinner(ABGroupMessageActivity.this, getResources().getString(R.string.choose_mail),
				getResources().getStringArray(R.array.group_message_email_to), null, _selectedEmailFieldIndex, new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) 
					{
						String role = getResources().getStringArray(R.array.group_message_email_to)[position];
						
						ABGroupMessageActivity.this._emailTo.setText(role + ":");
						_selectedEmailFieldIndex = position;
						
					}
				}, null);
		spinner.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		
		for (int i = 0; i < menu.size(); i++) 
		{
			MenuItem item = menu.getItem(i);
			
			
			if (item.getItemId() == R.id.menu_next_item) 
			{
				View menuDoneItemView = item.getActionView();
				menuDoneItemView.setOnClickListener(new View.OnClickListener() 
				{	
					@Override
					public void onClick(View v) 
					{	
						// With nothing selected the user gets an error and no intent is built.
						if(ABGroupMessageActivity.this.getAdapter().selectedCount() == 0) 
						{
							showErrorMessage(getString(R.string.please_select_some_contacts));
						}
						else
						{
							ABGroupMessageActivity.this.onDonePressed();
						}
					}
				});
			}
		}

		return true;
	}
	

	/**
	 * Builds two strings from the selection: the joined display names, used only to check that
	 * something was selected, and the joined numbers or email recipients that are actually sent.
	 */
	public void onDonePressed()
	{
		String communicationProperty		=	null;
		String phonesOrEmailes				=	null;
		
		if(this.getAdapter() != null)
		{
			communicationProperty = this.getAdapter().getSelectedContactsPropertyValues(this.getMessageType());
			phonesOrEmailes = this.getAdapter().getSelectedContactsFormattedValues(this.getMessageType());
		}
		
		Logger.d("DEBUG", "INTENTS communicationProperty" + communicationProperty);
		
		if (communicationProperty != null && !communicationProperty.equals("")) 
		{
			// Split with the same separator the adapter used to join the names.
			String[] contacts		=		communicationProperty.split(ABGroupMessageAdapter.getPropertySeparator(this.getMessageType()));
			
			if(contacts  != null)
			{
				switch(this.getMessageType())
				{
					case TEXT_MESSAGE:
						if(this.getAdapter().selectedCount() > ABGroupMessageActivity.NUMBER_OF_RECIPIENT_FOR_WARNING)
						{
							// This branch does not finish the activity here, unlike the single SMS
							// intent path below.
							GroupMessageUtil.sendSmsGroupMessage(this, phonesOrEmailes);
						}
						else
						{
							Intent intent = IntentsUtil.sendSMS(phonesOrEmailes);
							Stats.longExternalActivityIsAboutToStart();
							startActivity(intent);
							finish();
						}
						break;
					case EMAIL_MESSAGE:
						// The selected role index goes to the mail intent together with the joined
						// recipients and a fixed body text.
						Intent intent = IntentsUtil.sendMail(phonesOrEmailes,null, getString(R.string.sent_via_welnonex), this._selectedEmailFieldIndex);
						Stats.longExternalActivityIsAboutToStart();
						startActivity(intent);
						finish();
						break;
					default:
						break;
				}
			}
		}
	}
}
