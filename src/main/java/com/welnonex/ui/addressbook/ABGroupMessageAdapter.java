/*
 * Backs the contact chooser list with a content-provider cursor of either phone or email rows,
 * depending on the message type given at construction. Searching stores a lowercased filter and
 * re-runs the query, which matches display names containing it and sorts them by name; rows
 * highlight the matched part of the name. Selection lives in a map from the row's number or
 * address to the contact's name, and that map drives the checkboxes, the count, the joined
 * recipient strings and a short title. The join separator depends on the message type and the
 * device manufacturer.
 */
package com.welnonex.ui.addressbook;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.ui.activities.group_message.GroupMessageActivity.GroupMessageType;
import com.welnonex.utils.AddressBookUtils;
import com.welnonex.utils.IntentsUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ABGroupMessageAdapter extends SimpleCursorAdapter
{
	/**
	 * Used by calcRecentTitle: with 4 names the text becomes the first name plus " and 3 others".
	 */
	private static final String AND_OTHERS_STRING_FORMAT = " and %s others";
	private static final String AND_STRING_FORMAT = " and ";

	protected Activity context;
	private GroupMessageType _messageType;
	
	/**
	 * Kept lowercased so getView can find it in a lowercased name; an empty value matches every
	 * contact.
	 */
	protected String _filterBy = "";
		
	protected final int COL_ID	= 0;
	protected final int COL_NAME	= 1;
	protected final String COLON = ": ";

	
	protected String[] _phoneFields;
	protected String[] _emailFields;
	
	public void setFilterString(String filter)
	{
		this._filterBy = filter.toLowerCase();
		// The filter provider set in the constructor ignores the constraint it receives and reads
		// this field, so the field must be set before filtering starts.
		this.getFilter().filter(this._filterBy);
	}
	
	public String getFilterString()
	{
		return this._filterBy;
	}
	
	public Context getContext()
	{
		return context;
	}
	
	/**
	 * Maps a row's number or address to its contact name; two rows with the same value share one
	 * entry, so ticking one also shows the other as checked.
	 */
	private HashMap<String,String> _selected = new HashMap<String, String>();
	
	
	public ABGroupMessageAdapter(Context context,GroupMessageType groupMessageType) 
	{
		
		// Starts with no cursor; the real cursor and its columns are set just below according to
		// the message type.
		super(context, R.layout.group_message_ring_contacts_item,null,null,new int[] {R.id.group_name_text_view});
		this.context  = (Activity) context;
		this._messageType = groupMessageType;
        
        this._phoneFields = new String[] {ContactsContract.Contacts.DISPLAY_NAME,
        								   ContactsContract.CommonDataKinds.Phone.NUMBER,
        								    ContactsContract.CommonDataKinds.Phone.LABEL};
        
        this._emailFields = new String[] {ContactsContract.Contacts.DISPLAY_NAME,
    			  									ContactsContract.CommonDataKinds.Email.DATA,
						  ContactsContract.CommonDataKinds.Email.LABEL};
        
        if (groupMessageType == GroupMessageType.TEXT_MESSAGE)
        {	
        	this.changeCursorAndColumns(getPhonesCursor(),
        			 this._phoneFields ,new int[] {R.id.group_name_text_view});
        	
            // Every re-filter runs a new query built from the stored filter string.
            this.setFilterQueryProvider(new FilterQueryProvider() 
    		{	
    			@Override
    			public Cursor runQuery(CharSequence constraint) 
    			{	
    				return getPhonesCursor();
    			}
    		});
        	
        }
        else
        {
        	this.changeCursorAndColumns(getEmailsCursor(),
        			 this._emailFields ,new int[] {R.id.group_name_text_view});
        	
            this.setFilterQueryProvider(new FilterQueryProvider() 
    		{
    			@Override
    			public Cursor runQuery(CharSequence constraint) 
    			{	
    				return getEmailsCursor();
    			}
    		});
        }

		switch (_messageType)
		{
			

		}
	}

	
	private Cursor getPhonesCursor()
	{			
		return this.getAllConatctsPhones(this.getFilterString());
	}
	
	
	private Cursor getEmailsCursor()
	{
		return this.getAllContactsEmails(this.getFilterString());
	}

	public Cursor getAllConatctsPhones(CharSequence constraint) 
	{
		String condition = ContactsContract.Data.DISPLAY_NAME + " LIKE ? COLLATE NOCASE ";
		// Wraps the filter in wildcards, so an empty filter gives "%%" and returns all rows; the
		// case-insensitive collation makes "an" match "Dana".
		String[] conditionArgs = new String[] {"%" + constraint + "%"};
		String order 	 = ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		
		return this.context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, condition , conditionArgs, order);
	}
	
	public Cursor getAllContactsEmails(CharSequence constraint) 
	{
		String condition = ContactsContract.Data.DISPLAY_NAME + " LIKE ? COLLATE NOCASE ";
		String[] conditionArgs = new String[] {"%" + constraint + "%"};
		String order 	 = ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

		return this.context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI , null, condition,conditionArgs, order);
	}


	/**
	 * Each getter reads one column of the row at the position, looked up by column name, so these
	 * only work on the provider cursors set in the constructor.
	 */
	public String getName(int position) 
	{	
		return ((CursorWrapper)getItem(position)).getString
	    (((CursorWrapper)getItem(position)).getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	}
	
	
	public String getPhone(int position) 
	{	
		return ((CursorWrapper)getItem(position)).getString
		(((CursorWrapper)getItem(position)).getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	}
	
	
	/**
	 * Turns the row's type code and custom label into display text via AddressBookUtils.
	 */
	public String getPhoneType(int position) 
	{	
		return AddressBookUtils.getPhoneLabel(this.context, ((CursorWrapper)getItem(position)).getInt
		(((CursorWrapper)getItem(position)).getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)),
		(((CursorWrapper)getItem(position)).getString
		(((CursorWrapper)getItem(position)).getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL))));
	}
	
	
	public String getEmailType(int position) 
	{	
		return AddressBookUtils.getEmailLabel(this.context, ((CursorWrapper)getItem(position)).getInt
		(((CursorWrapper)getItem(position)).getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)),
		(((CursorWrapper)getItem(position)).getString
		(((CursorWrapper)getItem(position)).getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL))));
	}
	
	
	public String getEmail(int position) 
	{	
		return ((CursorWrapper)getItem(position)).getString
		(((CursorWrapper)getItem(position)).getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
	}
	
	
	/**
	 * Rows are recycled through the ViewHolder tag, so every call must set the text, checkbox
	 * visibility and checked state again.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{	
		final View rowView;
		
		if (convertView == null) 
		{	
	        LayoutInflater inflater = this.context.getLayoutInflater();
	        rowView = inflater.inflate(R.layout.ab_chooser_line_item, null);

	        // configure view holder
	        ViewHolder viewHolder = new ViewHolder();
	        viewHolder.name = (TextView) rowView.findViewById(R.id.group_message_contact_title);
	        viewHolder.secondLine = (TextView) rowView.findViewById(R.id.group_message_contact_sub_title);
	        viewHolder.checkBox = (CheckBox)rowView.findViewById(R.id.group_message_contact_check_box);
            
	        // The checkbox does not take clicks itself, so a tap reaches the list's item click
	        // handler and toggles the selection there.
	        viewHolder.checkBox.setClickable(false);

	        rowView.setTag(viewHolder);
	    }
		else
		{
			rowView = convertView;
		}

	    ViewHolder holder = (ViewHolder) rowView.getTag();
	    
	    String name = this.getName(position);
	    
	    holder.name.setText(name);
	    
	    // Example: name "Dana" with filter "an" gives index 1, so characters 1 to 3 are colored.
	    int index = name.toLowerCase().indexOf(this._filterBy);
	    
	    if (index >=0 && !this._filterBy.trim().equals(""))
	    {	
	    	SpannableString spannable = new SpannableString(name);
	    	ForegroundColorSpan span = new ForegroundColorSpan(this.context.getResources().getColor(R.color.search_word_color));

	    	spannable.setSpan(span, index, index + this._filterBy.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
	    	holder.name.setText(spannable);
	    }
	    
	    // A row gets a checkbox only when it has a value for the active mode; otherwise the
	    // checkbox is hidden.
	    if(this.getPhone(position) != null && this._messageType == GroupMessageType.TEXT_MESSAGE)
	    {
	    	holder.secondLine.setText(this.getPhoneType(position) + COLON + this.getPhone(position));		
	    	holder.checkBox.setVisibility(View.VISIBLE);
	    	holder.checkBox.setChecked(this.isSelected(position));
	    }
	    else if(this.getEmail(position) != null && this._messageType == GroupMessageType.EMAIL_MESSAGE)
	    {
	    	holder.secondLine.setText(this.getEmailType(position) + COLON + this.getEmail(position));		
	    	holder.checkBox.setVisibility(View.VISIBLE);
	    	holder.checkBox.setChecked(this.isSelected(position));
	    }
	    else
	    {
	    	holder.checkBox.setVisibility(View.GONE);
	    }
	    
		return rowView;
	}
	
	/**
	 * Reads the value through the Phone.NUMBER column name, which is the generic data1 column, so
	 * on email rows this is the address; that value is the selection key.
	 */
	public void clicked(int position) 
	{	
		String phone = this.getPhone(position);
		String name = this.getName(position);
		
		reverseSelection(phone,name);
	}
	
	
	public int selectedCount()
	{
		return this._selected.size();
	}

	/**
	 * Checked state is looked up by the row's value, not by position, so it stays correct after
	 * filtering changes positions.
	 */
	protected boolean isSelected(int position) 
	{
		String phone = this.getPhone(position);

		return (_selected.get(phone) != null);
	}
	

	/**
	 * Adds the value with its name when absent and removes it when present, so two clicks return
	 * to the start.
	 */
	protected void reverseSelection(String phone,String name) 
	{
		String selectedName = this._selected.get(phone);
				
		if (selectedName == null) 
		{
			this._selected.put(phone, name);
		}
		else
		{	
			this._selected.remove(phone);
		}
	}
	
	public static final String SEMICOLON_SEPARATOR = "; ";
	public static final String COMMA_SEPARATOR = ", ";
	public static final String SAMSUNG = "samsung";

	
	
	/**
	 * Text messages on devices whose manufacturer string does not contain "samsung" use "; ";
	 * every other case, including a null type or an exception while reading the manufacturer, uses
	 * ", ".
	 */
	public static String getPropertySeparator(GroupMessageType groupMessageType)
	{
		try
		{
			if(groupMessageType != null && groupMessageType == GroupMessageType.TEXT_MESSAGE && 
					!Build.MANUFACTURER.toLowerCase().contains(SAMSUNG))
			{
				return SEMICOLON_SEPARATOR;
			}
			
		}
		catch (Exception e)
		{
			Logger.d("DEBUG", "Failed on set separator ");
		}
		
		return COMMA_SEPARATOR;
	}
	

	/**
	 * Joins the selected contact names, not their numbers, using the adapter's own type for the
	 * separator; an empty selection gives an empty string.
	 */
	public String getSelectedContactsPropertyValues(GroupMessageType groupMessageType)
	{
		if(this._selected == null)
		{
			return null;
		}
		
		String separator = ABGroupMessageAdapter.getPropertySeparator(this._messageType);
		
		Iterator<String> myVeryOwnIterator = this._selected.keySet().iterator();
		StringBuilder contactsProperty = new StringBuilder();
		if (this._selected != null)
		{
			while (myVeryOwnIterator.hasNext())
			{
				String key = myVeryOwnIterator.next();
				
				if (this._selected.get(key) != null)
				{
					String value = this._selected.get(key);
					
					if (value!=null)
					{
						contactsProperty.append(value).append(separator);
					}
				}
			}
		}
		
		// Removes the trailing separator: names A and B with ", " build "A, B, " and end as "A,
		// B".
		if(contactsProperty.length() > 0)
		{
			if(contactsProperty.substring(contactsProperty.length() - separator.length())
					.equals(separator))
			{
				
				contactsProperty.replace(contactsProperty.length() - separator.length(), contactsProperty.length(), "");
			}

			return contactsProperty.toString();
		}
		
		return contactsProperty.toString();
	}
	

	/**
	 * Joins what is sent: the raw number for text messages, or for email a recipient built by
	 * IntentsUtil from the name and the address; the parameter chooses the format while the
	 * separator comes from the adapter's own type.
	 */
	public String getSelectedContactsFormattedValues(GroupMessageType groupMessageType)
	{
		if(this._selected == null)
		{
			return null;
		}
		
		String separator = ABGroupMessageAdapter.getPropertySeparator(this._messageType);
		
		Iterator<String> myVeryOwnIterator = this._selected.keySet().iterator();
		
		StringBuilder contactsProperty = new StringBuilder();
		if (this._selected != null)
		{
			while (myVeryOwnIterator.hasNext())
			{
				String key = myVeryOwnIterator.next();
				
				if (this._selected.get(key) != null)
				{
					String value = this._selected.get(key);
					
					if (value!=null)
					{
						if(groupMessageType == GroupMessageType.EMAIL_MESSAGE)
						{
							value = IntentsUtil.getLegalEmailName(value, key);
						}
						else
						{
							value = key;
						}
						
						contactsProperty.append(value).append(separator);
					}
				}
			}
		}
		
		if(contactsProperty.length() > 0)
		{
			if(contactsProperty.substring(contactsProperty.length() - separator.length())
					.equals(separator))
			{
				contactsProperty.replace(contactsProperty.length() - separator.length(), 
						contactsProperty.length(), "");
			}

			return contactsProperty.toString();
		}
		
		return contactsProperty.toString();
	}

	/**
	 * Builds a short label from the selected names: 1 name gives that name, 2 give "A and B", more
	 * give the first name with " and N others", and none gives null. The order follows the map's
	 * iteration, so which name comes first is not fixed.
	 */
	public String calcRecentTitle()
	{
		String[] result =  new String[this.selectedCount()];
		
		Collection<String> names = this._selected.values();
		
		int i = 0;
		for (String name : names)
		{
			result[i] = name;
			i++;
		}
		
		String title = null;
		
		if(result != null)
		{
			if(result.length > 2)
			{
				String contact1 = result[0];
				
				if(contact1 != null)
				{
					title = contact1 + String.format(AND_OTHERS_STRING_FORMAT, (result.length - 1)); 
				}

			}
			else if(result.length == 2)
			{
				String contact1 = result[0];
				String contact2 = result[1];
				
				if(contact1 != null && contact2 != null)
				{					
					title = contact1 + AND_STRING_FORMAT + contact2; 
				}
			}
			else if(result.length == 1)
			{
				String contact1 = result[0];
				if(contact1 != null)
				{
					title = contact1;
				}
			}
		}
		
		return title;
	}


	public HashMap<String, String> getSelected() 
	{		
		return this._selected;
	}
	
	
	/**
	 * Holds a row's subviews so recycled rows skip repeated lookups.
	 */
	static class ViewHolder 
	{
	    public TextView name;
	    public TextView secondLine;
	    public CheckBox checkBox;
	}
}
