/*
 * Lets the user edit their own first name, last name and list of email addresses, then sends the
 * changes to the service. Once the service connection is ready, onServiceReady fills the form from
 * the app user. It builds one EditUserEmailView row per non-empty address and counts those rows in
 * emailBaseCount, while the add button appends further rows. The done action in the menu runs
 * done(), which checks the rows, turns them into update, add and delete entries, and sends one
 * request. Its listener then asks the service for fresh user changes and closes the screen on
 * either outcome.
 */
package com.welnonex.ui.activities.me;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welnonex.communication.ErrorData;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.User;
import com.welnonex.communication.pojos.getuserdetails.UserEmail;
import com.welnonex.communication.pojos.userupdate.UpdateUserInformationToSend;
import com.welnonex.communication.pojos.userupdate.email.UserInformationEmailAddToSend;
import com.welnonex.communication.pojos.userupdate.email.UserInformationEmailDeleteToSend;
import com.welnonex.communication.pojos.userupdate.email.UserInformationEmailToSend;
import com.welnonex.communication.pojos.userupdate.email.UserInformationEmailUpdateToSend;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.logic.infrastructure.stats.StatsParams;
import com.welnonex.service.WelnonexService;
import com.welnonex.service.callbacks.IOnDataObjectReady;
import com.welnonex.ui.components.EditUserEmailView;
import com.welnonex.ui.components.IOnLastItemDeleteListener;
import com.welnonex.ui.dialogs.DialogTheme;
import com.welnonex.ui.dialogs.IOnButtonClickListener;
import com.welnonex.ui.dialogs.NotificationDialog;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;
import com.welnonex.utils.PhoneUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EditMeActivity extends BaseSherlockActivity {

	/**
	 * Set true when the done action is tapped and false by cancel; onPause reports it as the
	 * Updated statistic.
	 */
	private boolean _donePressed = false;
	
	/**
	 * Every email row in screen order, with loaded rows first because the add button is only wired
	 * after they are built; done() relies on this order to tell loaded rows from added ones.
	 */
	private List<EditUserEmailView> emailViews = new ArrayList<EditUserEmailView>();
	/**
	 * Server ids of rows the user removed, handed to each row view; done() skips these during
	 * checking and sends one delete entry per id.
	 */
	private List<Integer> deletedEmailIDs = new ArrayList<Integer>();
	private LinearLayout _emailContainer;
	private TextView fName;
	private TextView lName;
	/**
	 * Number of rows built from the server's addresses: rows at a position below it are existing
	 * addresses, and rows at or above it were added on this screen.
	 */
	private int emailBaseCount = 0;
	
	protected ProgressDialog _progressDialog;
	
	private boolean uiInitialized = false;

	/***
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		setTheme(R.style.WelnonexTheme);
		super.onCreate(savedInstanceState);
		
		// Binding starts before the layout is set; the form is filled later, in onServiceReady,
		// once the service can supply the user.
		this.connectToService();

		setContentView(R.layout.edit_me_layout);					
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) 
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.edit_conatct_menu, menu);
		
		// Attaches click handling to the action views of the cancel and done items; an item with
		// no action view gets no listener here.
		for (int i = 0; i < menu.size(); i++)
		{
		    MenuItem item = menu.getItem(i);
		    if (item.getItemId() == R.id.menu_cancel_item)
		    {
		    	View menuCancelItemView = item.getActionView();
		    	if (menuCancelItemView != null)
		    	{
		    		menuCancelItemView.setOnClickListener(new android.view.View.OnClickListener()
		    		{
		    			public void onClick(View v)
						{
							// Cancel leaves without sending anything, so onPause reports Updated
							// as no.
							_donePressed = false;
							EditMeActivity.this.finish();
						}							
					});
		    	}
		    }
		    if (item.getItemId() == R.id.menu_done_item)
		    {
		    	View menuDoneItemView = item.getActionView();
		    	if (menuDoneItemView != null)
		    	{
		    		menuDoneItemView.setOnClickListener(new android.view.View.OnClickListener(){

		    			public void onClick(View v)
						{
							_donePressed = true;
							
							done();
							
						}
		    		});
		    	}
		    }
		}
				
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		// Runs on every pause, not only when leaving, so one visit can report this event more than
		// once.
		StatsParams params = new StatsParams();
		params.put("Updated", _donePressed?"yes":"no");
		Stats.reportStatisticsEvent("Me Edit", params);		
		super.onPause();	
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses a save dialog that is still showing so it does not outlive the activity
		// window.
		if (_progressDialog != null && _progressDialog.isShowing())
			_progressDialog.dismiss();
		
		super.onDestroy();
	}

	@Override
	protected void onServiceReady()
	{	
		// The flag makes the form build only once, so a repeated onServiceReady cannot add a
		// second set of email rows or raise emailBaseCount again.
		if (this.uiInitialized == false)
		{
			uiInitialized = true;
			
			// View setup is posted to the UI thread because widgets may only be touched there.
			this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					User user = getWelnonexService().getAppUser();
					List<UserEmail> emails = user.getEmails();
					EditMeActivity.this.setContentView(user, emails);
				}
			});
		}
		
		super.onServiceReady();
	}
	
	/**
	 * Fills the form from the user object and wires the add button; it overloads the framework
	 * method, taking the user and addresses instead of a layout.
	 */
	private void setContentView(User user, List<UserEmail> emails){
		TextView phone = (TextView) findViewById(R.id.edit_me_user_phone_edit_text);
		phone.setText(PhoneUtil.formatInternationalNumber(user.phoneNumber));		
		fName = (TextView)(this.findViewById(R.id.edit_me_user_first_name_edit_text));
		fName.setText(user.firstName);
		fName.setEnabled(true);
	
		
		lName = (TextView)(this.findViewById(R.id.edit_me_user_last_name_edit_text));
		lName.setText(user.lastName);
		lName.setEnabled(true);
		
		this._emailContainer = (LinearLayout) findViewById(R.id.edit_me_user_email_container);
					
		for(UserEmail email:emails){
			boolean unverified = true; //by default we assume the address is not verified
			// Any value other than true, in any letter case, leaves the row marked unverified.
			if (email.verified.equalsIgnoreCase("true"))
			{
				unverified = false;
			}
			// Null or empty addresses get no row and are not counted in emailBaseCount.
			if(email.addr!=null&&!email.addr.equals(""))
			{
				EditUserEmailView editUserEmailView = new EditUserEmailView(
						getApplicationContext(), _emailContainer,
						emailViews, deletedEmailIDs, unverified, email.addr, email.id);
				editUserEmailView
						.setOnLastItemDeleteListener(new IOnLastItemDeleteListener() {

							@Override
							public void onLastItemDelete() {
								showLastEmailDeleteDialog();
							}
						});

				emailViews.add(editUserEmailView);
				emailBaseCount++;
			}
		}
		
		
		final TextView addEmailButton = (TextView) this.findViewById(R.id.add_email_button);
		
		addEmailButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A new row starts empty, is not flagged unverified, has id -1, and is appended
				// after all loaded rows.
				EditUserEmailView editUserEmailView = new EditUserEmailView(getApplicationContext(), _emailContainer, emailViews, deletedEmailIDs, false, "",-1);
				
				editUserEmailView.setOnLastItemDeleteListener(new IOnLastItemDeleteListener()
				{					
					@Override
					public void onLastItemDelete()
					{
						showLastEmailDeleteDialog();
					}
				});
				
				emailViews.add(editUserEmailView);		
				
				
			}
		});

	}
	
	/**
	 * Shown both when a row reports that its last item was deleted and when done() finds no usable
	 * address.
	 */
	protected void showLastEmailDeleteDialog()
	{
		final NotificationDialog messageDialog = new NotificationDialog(EditMeActivity.this, 0, getString(R.string.welnonex), getString(R.string.you_must_have_at_least), getString(R.string.ok), DialogTheme.DARK);
		messageDialog.setOnButtonClickListener(new IOnButtonClickListener()
		{

			@Override
			public void onButtonClick()
			{
				messageDialog.dismiss();
				
			}
		});
		
		messageDialog.show();
	}

	/**
	 * Checks every row, builds the change list and sends it; it returns early, sending nothing,
	 * when there is no network, no bound service, an invalid address or no address at all.
	 */
	private void done()
	{
		// if no network, show error.	
		if (this.isNetworkAvailable() == false){
			this.showInternetConnectionError();
			return;
			
		}
		
		// Save the data		
		if (this.isBoundToWelnonexService() == false){
			return;
		}
		ArrayList<UserInformationEmailToSend> emailArrayList = new ArrayList<UserInformationEmailToSend>();
		int count = 0;
		boolean atLeastOneEmailAddress = false;
		
		
		Iterator<EditUserEmailView> it = emailViews.iterator();
		EditUserEmailView emailView;
		String emailAddress;
		while(it.hasNext())
		{
			emailView = it.next();		
			/*
			 * Every non-empty address that was not deleted must be valid;
			 * at least one such address is required
			 */
			emailAddress = ((TextView)emailView._contentView.findViewById(R.id.userEditEmailText)).getText().toString().trim();
			// A failure during the check is only logged; the row still goes on to be classified
			// below.
			try
			{
				if(!deletedEmailIDs.contains(emailView.getId()) && !emailAddress.equals(""))
				{
					
					if(isMailValid(emailAddress)==false){
						final NotificationDialog invalidEmailDialog = new NotificationDialog(EditMeActivity.this, 0, getString(R.string.wrong_email_address_title), getString(R.string.wrong_email_addressr_msg), getString(R.string.ok), DialogTheme.DARK);
						invalidEmailDialog.setOnButtonClickListener(new IOnButtonClickListener()
						{

							@Override
							public void onButtonClick()
							{
								invalidEmailDialog.dismiss();
								
							}
						});
						invalidEmailDialog.show();
						// Stops at the first invalid address, so later rows are not checked and
						// nothing is sent.
						return;
						
					}
					
					atLeastOneEmailAddress = true;
					
				}
			}
			catch(Exception e)
			{
				Logger.w(e, "Failed on check email validetion ");
			}
			
			// Rows are classified by position. For example, with 2 loaded addresses and 1 added
			// row, positions 0 and 1 give a "U" only if changed, and position 2 gives an "A" unless blank.
			if(count<emailBaseCount)
			{
				if(emailView.hasEmailChanged()){
					UserInformationEmailUpdateToSend emailEdit = new UserInformationEmailUpdateToSend("U",emailView.getId(),  ((TextView)emailView._contentView.findViewById(R.id.userEditEmailText)).getText().toString());
					emailArrayList.add(emailEdit);
				}
			}
			else if (!emailAddress.equals(""))
			{
				UserInformationEmailAddToSend emailAdd = new UserInformationEmailAddToSend("A",  ((TextView)emailView._contentView.findViewById(R.id.userEditEmailText)).getText().toString());
				emailArrayList.add(emailAdd);
			}						
			count++;
		}
		// Example: with one loaded address deleted and one blank added row, the flag stays false,
		// so the dialog shows and nothing is sent.
		if(atLeastOneEmailAddress==false){
			showLastEmailDeleteDialog();
			return; //do nothing
			
		}
		
		// Delete entries come after all update and add entries in the request.
		Iterator<Integer> deletedIdIterator = deletedEmailIDs.iterator();
		
		while(deletedIdIterator.hasNext())
		{
			UserInformationEmailDeleteToSend emailDelete = new UserInformationEmailDeleteToSend("D",deletedIdIterator.next());
			emailArrayList.add(emailDelete);
		}
		
		

		

		// Show a progress dialog
		this._progressDialog = ProgressDialog.show(this, getString(R.string.saving),
				getString(R.string.please_wait), true);
		// Made non-cancelable so the dialog stays until a listener callback or onDestroy dismisses
		// it.
		this._progressDialog.setCancelable(false);
		
		// The list is copied into an array of its exact size for the request object.
		UserInformationEmailToSend[] emails = new UserInformationEmailToSend[emailArrayList.size()];
		emailArrayList.toArray(emails);

		// Send the request; on response refresh the user data and close the screen
		this.getWelnonexService().sendUpdateUserInformationRequest(new UpdateUserInformationToSend( fName.getText().toString(), lName.getText().toString(),  emails), this._updateDoneListener);	
	}
	
	/**
	 * Handles the save reply. On failure it closes the dialog, logs the error and shows the
	 * default error dialog on the UI thread, leaving the screen open for another try. On success
	 * it asks the service for fresh data and finishes only when the user-change request answers.
	 */
	IOnDataObjectReady _updateDoneListener = new IOnDataObjectReady()
	{		
		@Override
		public void onErrorResponse(ErrorData errorData)
		{
			if (EditMeActivity.this._progressDialog != null && EditMeActivity.this._progressDialog.isShowing())
				EditMeActivity.this._progressDialog.dismiss();
			
			Logger.e(errorData);
			EditMeActivity.this.runOnUiThread(new Runnable()
			{				
				@Override
				public void run()
				{
					EditMeActivity.this.showDefaultErrorDialog();						
				}
			});
		}
	
		@Override
		public void onDataObjectReady(Pojo dataObject)
		{
			// The follow-up request covers only USER changes; both its error and success paths
			// dismiss the dialog and close the screen, so a failed refresh still exits.
			EditMeActivity.this.getWelnonexService().sendGetLORRequest();
			getWelnonexService().sendGetAllChangesRequest(new IOnDataObjectReady()
			{				
				@Override
				public void onErrorResponse(ErrorData errorData)
				{
					if (EditMeActivity.this._progressDialog != null && EditMeActivity.this._progressDialog.isShowing())
						EditMeActivity.this._progressDialog.dismiss();
					EditMeActivity.this.finish();
					
				}
				
				@Override
				public void onDataObjectReady(Pojo dataObject)
				{
					if (EditMeActivity.this._progressDialog != null && EditMeActivity.this._progressDialog.isShowing())
						EditMeActivity.this._progressDialog.dismiss();
					EditMeActivity.this.finish();													
				}
			}, new WelnonexService.ChangeType[]{WelnonexService.ChangeType.USER});
						
		}						
	};
}
