/*
 * Shows one ring's contacts in an expandable list, either as a single "All" group sorted by title
 * or split into groups by a category such as role or company, with toolbar buttons for group
 * messages, adding contacts, sharing and the ring board. onCreate wires the views and shows a
 * loading dialog. onServiceReady requests the contacts, and RingContactsListener then builds the
 * id-to-contact map and the sorted "All" list. It also starts a two-step category fetch
 * (rungetCategoriesMapForRing, then runGetRingCategories) that builds the grouping tabs and
 * replays the saved grouping through onGroupByChanged. The chosen category and expanded group are
 * stored in preferences by saveExistingGrouping and read back by getLastCategory and
 * getLastExpandedGroup, while a single tip overlay is shared through _tipIsShown.
 */
package com.welnonex.ui.activities.contacts;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.welnonex.WelnonexApplication;
import com.welnonex.board.Board;
import com.welnonex.board.Board.BoardType;
import com.welnonex.board.BoardsManager;
import com.welnonex.board.BoardsUpdateListener;
import com.welnonex.communication.ErrorData;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.RingEntry;
import com.welnonex.communication.pojos.RingEntryContact;
import com.welnonex.communication.pojos.RingMetadata;
import com.welnonex.db.SharedPreffsManager;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.logic.infrastructure.stats.StatsParams;
import com.welnonex.ring.Ring;
import com.welnonex.ring.RingContacts;
import com.welnonex.ring.RingContactsUpdateListener;
import com.welnonex.ring.RingsManager;
import com.welnonex.service.Category;
import com.welnonex.service.callbacks.ICategoryListener;
import com.welnonex.service.callbacks.IOnDataObjectReady;
import com.welnonex.ui.activities.FinishGroupCreationActivity;
import com.welnonex.ui.activities.ShareMenuActivity;
import com.welnonex.ui.activities.board.BoardActivity;
import com.welnonex.ui.activities.contacts.QuickAction.PopupAnimation;
import com.welnonex.ui.activities.group_message.GroupMessageActivity;
import com.welnonex.ui.activities.group_message.GroupMessageActivity.GroupMessageType;
import com.welnonex.ui.activities.settings.RingSettingsTabActivity;
import com.welnonex.ui.activities.settings.RingSettingsTabActivity.SettingsScreenFragments;
import com.welnonex.ui.adapters.GroupRingContactsAdapter;
import com.welnonex.ui.addressbook.ShareWithLinkFromAddressBookActivity;
import com.welnonex.ui.components.AddFromOtherRingsCustomization;
import com.welnonex.ui.components.RingContactsSelectorCustomizer;
import com.welnonex.ui.components.RingSelectorActivity;
import com.welnonex.ui.components.TabControl;
import com.welnonex.ui.dialogs.ConfirmationDialog;
import com.welnonex.ui.dialogs.DialogTheme;
import com.welnonex.ui.dialogs.IOnButtonClickListener;
import com.welnonex.ui.dialogs.NotificationDialog;
import com.welnonex.ui.infrastructure.LetterPopupBaseActivity;
import com.welnonex.utils.ListViewUtils;
import com.welnonex.utils.RoleType;
import com.welnonex.utils.ScreensUtil;
import com.welnonex.utils.SharingAndCreationProposal;
import com.welnonex.utils.WhenDoneListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RingContactsActivity extends LetterPopupBaseActivity {

	/**
	 * Request codes. The three ADD_CONTACT values select a branch in loadNextActivity,
	 * SEARCH_CONTACTS_ACTIVITY is the request code for the search screen, and DELETE_RING is also
	 * used as the menu item id for deleting the ring.
	 */
	protected static final int VIEW_CONTACT_ACTIVITY = 1;
	protected static final int ADD_CONTACT_ACTIVITY = 2;
	protected static final int RING_DETAILS_ACTIVITY = 3;
	protected static final int ADD_CONTACT_FROM_AB_ACTIVITY = 4;
	protected static final int ADD_CONTACT_FROM_OTHER_RINGS = 5;
	protected static final int SEARCH_CONTACTS_ACTIVITY = 1;
	protected static final int DELETE_RING = 13;
	protected static final int SELECT_IMAGES_FROM_GALLERY = 0;

	/**
	 * Menu item ids matched in onMenuItemSelected; ADD_NEW_CONTACTS matches a case that just
	 * breaks.
	 */
	private static final int ADD_NEW_CONTACTS = 1;
	private static final int SEARCH = 2;
	private static final int RING_DETAILS = 3;

	private GroupRingContactsAdapter _groupRingContactsAdapter;
	private ExpandableListView _expandableListView;
	private RingContactsListener _ringContactsListener;
	private DeleteRingDataListener _deleteRingDataListener;
	/**
	 * Name of the group to show expanded for the current non-All category, restored from
	 * preferences; null when no group was open or the category is All.
	 */
	private String _expandedGroup = null;
	/**
	 * Display names of the groups for the current grouping, index-aligned with the contact lists
	 * handed to the adapter; it also bounds the collapse loops in onGroupExpand and
	 * areAllGroupsColapsed.
	 */
	private ArrayList<String> _groupCategoriesArrayList = new ArrayList<String>();
	/**
	 * Data of the "All" grouping: empty when the ring has no contacts, otherwise one list holding
	 * every contact sorted by title, so its size is 0 or 1.
	 */
	private ArrayList<ArrayList<RingEntryContact>> _allContactsList = new ArrayList<ArrayList<RingEntryContact>>();
	/**
	 * Holds the single header name for the "All" grouping, added once in onCreate.
	 */
	private final ArrayList<String> _allContactsGroupList = new ArrayList<String>();
	/**
	 * Every contact of the ring sorted by title, or null when there are none; in "All" mode list
	 * row n (n > 0) shows element n - 1, which the letter popup relies on.
	 */
	private RingEntryContact[] _ringEntriesContacts;
	private List<Category> _groupByCategoriesList;
	/**
	 * For each category, maps a group name to the contact ids (as strings) in that group; ids are
	 * resolved through _ringEntryContactsMap.
	 */
	private Map<Category, Map<String, List<String>>> _groupByCategoriesValues;
	private Category _selectedCategory = Category.All;
	private long _ringId;
	/**
	 * Contact id to contact, rebuilt on every contacts change; ids from the category values are
	 * parsed with Integer.valueOf and looked up here, and ids with no match are skipped.
	 */
	Map<Integer, RingEntryContact> _ringEntryContactsMap = new HashMap<Integer, RingEntryContact>();
	QuickAction quickAction;
	int mPopupStyle = 0;
	private View _popupView;
	public static final String IMAGES_PATH = "/WelnoNex/";
	public static final String IMAGES_NAME = "GalleryImage";
	protected static final String OTHER = "Other";
	protected static final String ALL_OPTION = "All";
	private BoardsManager _bm;
	private BoardsUpdateListener _boardsUpdateListener;
	/**
	 * True only while the "All" grouping is shown; gates the scroll letter popup.
	 */
	protected boolean _showLetterPopup = false;
	private Ring _ring = null;
	private TabControl _groupByTabControl = null;
	private String[] _groupingOptions;
	private RingMetadata _selectedRingMetadata;
	private SharedPreffsManager _sp;
	/**
	 * Cleared by onResume so the next onGroupByChanged skips saving the previous grouping once,
	 * then set back to true.
	 */
	private boolean _shouldSaveGrouping = true;
	private boolean _tipIsShown = false;
	/**
	 * Reported as the "From" statistics value; replaced by the "opened_from" extra when the caller
	 * supplies it.
	 */
	private String _from = "Ring";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that it is in effect when the views are
		// inflated.
		setTheme(R.style.WelnonexTheme);
		super.onCreate(savedInstanceState);
		connectToService();
		quickAction = new QuickAction(this);
		// The popup locks screen orientation while shown; dismissing it unlocks orientation again.
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {

			@Override
			public void onDismiss() {
				quickAction.dismiss();
				ScreensUtil.enableOriantation(RingContactsActivity.this, true);
			}
		});

		// Get id of ring from the calling activity:
		Bundle bundle = getIntent().getExtras();
		// The ring comes in as a parcelable under "ring_extra_key", and the live Ring object is
		// then looked up by its id.
		if (bundle != null) {
			_selectedRingMetadata = bundle
					.getParcelable("ring_extra_key");
			_ringId = _selectedRingMetadata.id;
			_ring = RingsManager.getInstance().getRing(_ringId);
			String from = bundle.getString("opened_from");
			if (from != null) {
				_from = from;
			}
		}

		// create action bar:
		setActionBarBackground();

		// create list view:
		getSupportActionBar().setTitle(_ring.ringInfo().getTitleForUser());
		// The layout must be set before any of the findViewById calls below.
		setContentViewWithNavigationDrawer(R.layout.ring_contacts_layout);
		_groupByTabControl = (TabControl) findViewById(R.id.group_by_tabs);
		updateViewToPreviewModeIfRequired();

		setLongPressToast(R.id.group_message_image,
				getResources().getString(R.string.long_press_group_message_toast));
		// A ring in preview mode blocks group messaging and proposes finishing group creation;
		// otherwise the group-message popup opens and orientation stays locked until it is
		// dismissed.
		findViewById(R.id.group_message_image).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (_ring.inPreviewMode()) {
							FinishGroupCreationActivity
									.blockCommunicationAndProposeGroupCreation(
											RingContactsActivity.this,
											_ring.getId());
						} else {
							// Report statistics event:
							Stats.reportStatisticsEvent("Group Messaging Menu",
									"RingId",
									Integer.toString(_ring.getId()));
							// The content is set first because getGroupMessagePopUpView looks up
							// its buttons inside the popup's root view.
							quickAction.setPopupContent(R.layout.popup_content);
							getGroupMessagePopUpView();
							dismissTip();
							quickAction
									.setAnimStyle(PopupAnimation.ANIM_GROW_FROM_RIGHT);
							quickAction.show(v);
							ScreensUtil.enableOriantation(
									RingContactsActivity.this, false);
						}

					}
				});

		// Used by updateNewPostsCounter, the grouping save and restore methods, and the tip
		// checks.
		_sp = WelnonexApplication.getPreferneces();

		setLongPressToast(R.id.add_contact_image,
				getResources().getString(R.string.long_press_add_contact_toast));
		findViewById(R.id.add_contact_image).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissTip();
						// As with the group-message button, content is set before
						// getAddContactPopUpView binds the buttons in it.
						quickAction
								.setPopupContent(R.layout.popup_content_add_contact);
						findViewById(R.id.group_tip_layout).setVisibility(
								View.GONE);
						getAddContactPopUpView();
						quickAction
								.setAnimStyle(PopupAnimation.ANIM_GROW_FROM_LEFT);
						quickAction.show(v);
						ScreensUtil.enableOriantation(RingContactsActivity.this,
								false);
					}
				});

		setLongPressToast(R.id.share_ring_image,
				getResources().getString(R.string.long_press_share_ring_toast));
		findViewById(R.id.share_ring_image).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissTip();
						// Contact-box builds share through a link from the address book; other
						// builds open the share menu, saving the current grouping first so it is
						// restored on return.
						if (WelnonexApplication.isContactBox()) {
							ShareWithLinkFromAddressBookActivity.share(
									RingContactsActivity.this, _ring.getId(),
									"sharebutton", null);
						} else {
							Intent shareIntent = new Intent(
									RingContactsActivity.this,
									ShareMenuActivity.class);
							shareIntent.putExtra("share started from",
									"sharebutton");
							shareIntent.putExtra("ring_extra_key",
									_ring.ringInfo());
							saveExistingGrouping();
							startActivity(shareIntent);
						}
					}
				});

		// The board button is wired only outside contact-box builds;
		// updateActionButtonsAccordingToPermissions removes it from the toolbar in contact-box
		// builds.
		if (!WelnonexApplication.isContactBox()) {
			findViewById(R.id.board_layout).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissTip();
							if (_ring.inPreviewMode()) {
								FinishGroupCreationActivity
										.blockCommunicationAndProposeGroupCreation(
												RingContactsActivity.this,
												_ring.getId());
							} else {
								BoardActivity.start(RingContactsActivity.this,
										_ring.getId(), BoardType.RING,
										"ring board button");
							}
						}
					});

			setLongPressToast(R.id.board_layout,
					getResources()
							.getString(R.string.board_long_press_message));
		}

		_allContactsGroupList.add(Category.All.name());
		_expandableListView = (ExpandableListView) findViewById(R.id.ring_contacts_expandable_list_view);
		_expandableListView.setGroupIndicator(null);
		_expandableListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The first onScroll callback is ignored; later ones show the letter only once the
				// list has moved past the header row, so firstVisibleItem > 0.
				if (_isFirstScrollEvent) {
					_isFirstScrollEvent = false;
				} else if (firstVisibleItem > 0) {
					// The letter comes from the flat sorted array, so it is only meaningful in
					// "All" mode, where row 0 is the group's header and row n is contact n - 1.
					// Any indexing error is logged and the popup is skipped.
					if (_showLetterPopup) {
						try {
							if (mReady) {
								char firstLetter = _ringEntriesContacts[firstVisibleItem - 1].title
										.charAt(0);
								if (!_letterDialogShowing) {
									_letterDialogShowing = true;
									showLetterView(_listPositionContainer);
								}

								_letterPopupTextView.setText(((Character) firstLetter)
										.toString().toUpperCase());
								// Each scroll event pushes the hide back to 1000 ms after the
								// latest event. For example, events at 0, 400 and 900 ms hide the
								// popup at 1900 ms.
								_letterPopupHandler
										.removeCallbacks(_letterPopupRemoveWindow);
								_letterPopupHandler.postDelayed(
										_letterPopupRemoveWindow, 1000);
								_prevLetter = firstLetter;
							}
						} catch (Exception e) {
							Logger.e(e, "Error while scrolling");
						}
					}
				}
			}
		});

		_groupRingContactsAdapter = new GroupRingContactsAdapter(
				getApplicationContext());
		if (_expandableListView != null) {
			_expandableListView.setAdapter(_groupRingContactsAdapter);
		}
		// The loading dialog stays up until RingContactsListener dismisses it; cancelling it, for
		// example with back, finishes the activity.
		_progressDialog = ProgressDialog.show(this,
				getString(R.string.loading), getString(R.string.please_wait),
				true, true, new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (_progressDialog != null) {
							RingContactsActivity.this.finish();
						}
					}
				});
		_progressDialog.setCanceledOnTouchOutside(false);

		_expandableListView
				.setOnGroupCollapseListener(new OnGroupCollapseListener() {
					@Override
					public void onGroupCollapse(int groupPosition) {
						// Swaps the arrow image on the collapsed group's header row, if that row
						// is on screen.
						refreshPagingExpandableListViewGroupIndicator(
								groupPosition,
								R.drawable.contact_group_arrow_down);
					}
				});

		_expandableListView.setOnGroupExpandListener(new OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// Only one group is open at a time: expanding a group collapses every other index
				// in _groupCategoriesArrayList.
				for (int i = 0; i < _groupCategoriesArrayList.size(); i++) {
					if (i != groupPosition) {
						_expandableListView.collapseGroup(i);
					}
				}
				refreshPagingExpandableListViewGroupIndicator(groupPosition,
						R.drawable.contact_group_arrow_up);
			}
		});

		// Initial handler for the "All" list; onGroupByChanged and RingContactsListener replace it
		// to read from the current grouping's lists. Lookup errors are logged, and returning false
		// leaves the click to the list's default handling.
		_expandableListView.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				try {
					hideLetterView(_listPositionContainer);
					startViewContactActivity(
							String.valueOf(_allContactsList.get(groupPosition)
									.get(childPosition).id),
							_allContactsList.get(groupPosition)
									.get(childPosition)
									.title());
				} catch (Exception e) {
					Logger.w(e,
							"Failed on get selected contact from main contacts array");
				}
				return false;
			}
		});

		// Bound to this ring's id; it is registered in onServiceReady and unregistered in
		// onDestroy.
		_ringContactsListener = new RingContactsListener(_ring.getId());
		SharedPreffsManager sp = WelnonexApplication.getPreferneces();
		// onServiceReady only fetches contacts while this flag is set; onStop sets it again so
		// that a later return reloads them.
		sp.saveEditedContactNeedsUpdate(true);
		_deleteRingDataListener = new DeleteRingDataListener();
	}

	@Override
	protected void onServiceReady() {
		SharedPreffsManager sp = WelnonexApplication.getPreferneces();
		// Contacts are requested and change tracking is started only when the flag asks for a
		// reload, but the board listener is added on every call.
		if (sp.getEditedContactNeedsUpdate()) {
			getWelnonexService().getRingContacts(String.valueOf(_ring.getId()),
					_ringContactsListener);
			_ring.listenToContactsChanges(_ringContactsListener);
		}
		_bm = getWelnonexService().boardsManager();
		_boardsUpdateListener = createListener(_bm);
		_bm.addBoardsListener(_boardsUpdateListener);
		if (_bm != null) {
			updateNewPostsCounter();
		}
	}

	/**
	 * Returning true from the long-click handler consumes the long press, so the button's click
	 * action does not also run.
	 */
	private void setLongPressToast(int viewId, final String toastMessage) {
		findViewById(viewId).setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The toast is placed under the pressed button's left edge.
				Toast toast = Toast.makeText(RingContactsActivity.this,
						toastMessage, Toast.LENGTH_SHORT);
				// Places the toast at the button's left coordinate within its parent, at a fixed
				// distance from the bottom taken from resources.
				toast.setGravity(Gravity.BOTTOM | Gravity.LEFT, v.getLeft(),
						(int) getResources().getDimension(
								R.dimen.toast_y_position_group_message));
				toast.show();
				return true;
			}
		});
	}

	/**
	 * Three badge states: with no posts, the badge shows the information character at 12dip; with
	 * unread posts, it shows the count and may show the board tip over button 4; with posts but
	 * none unread, it is hidden.
	 */
	private void updateNewPostsCounter() {
		if (!WelnonexApplication.isContactBox()) {
			FrameLayout boardLayout = (FrameLayout) findViewById(R.id.board_number_layout);
			Board board = _bm.getBoard(BoardType.RING, _ring.getId());
			if (board.getPostsCount() > 0) {
				int unreadCount = board.getUnreadCount();
				if (unreadCount > 0) {
					boardLayout.setVisibility(View.VISIBLE);
					TextView boardCount = (TextView) findViewById(R.id.count_board_text);
					boardCount.setText(String.valueOf(unreadCount));
					boardCount.setTypeface(null, Typeface.NORMAL);
					if (_sp.getShouldShowBoardTip()) {
						showTip(R.string.board_messages_waiting_tip, 4);
					}
				} else {
					boardLayout.setVisibility(View.GONE);
				}
			} else {
				boardLayout.setVisibility(View.VISIBLE);
				TextView boardCount = (TextView) findViewById(R.id.count_board_text);
				boardCount.setText(getResources().getString(
						R.string.information_char));
				boardCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			}
		}
	}
	
	/**
	 * Each change to the board's new-message count triggers a badge refresh, posted to the UI
	 * thread because it changes views.
	 */
	private BoardsUpdateListener createListener(BoardsManager bm){
		return new BoardsUpdateListener() {
			
			@Override
			public void onBoardNewMessagesCountChanged(BoardType boardType,
					long boardId) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						updateNewPostsCounter();
					}
				});
				
			}
		};
	}

	/**
	 * Buttons the ring does not allow are taken out of the toolbar, and the matching tip arrow
	 * layouts are hidden. This runs from onResume and after each contacts load.
	 */
	private void updateActionButtonsAccordingToPermissions() {
		LinearLayout toolbar = (LinearLayout) findViewById(R.id.action_bar_layout);
		if (!_ring.canEdit()) {
			toolbar.removeView(findViewById(R.id.add_contact_image));
			findViewById(R.id.tip_arrow_layout_1).setVisibility(View.GONE);
		}
		if (!_ring.canBeSharedAtAll()) {
			toolbar.removeView(findViewById(R.id.share_ring_image));
			findViewById(R.id.tip_arrow_layout_2).setVisibility(View.GONE);
		}

		if (WelnonexApplication.isContactBox()) {
			toolbar.removeView(findViewById(R.id.board_layout));
			findViewById(R.id.tip_arrow_layout_4).setVisibility(View.GONE);
		}
	}

	/**
	 * Binds the three rows of the add-contact popup. Each row closes the popup and passes its
	 * request code to loadNextActivity; "which" captures the loop index for the click handler.
	 */
	public void getAddContactPopUpView() {
		_popupView = quickAction.getRootView();
		final int[] buttonsIds = { R.id.add_new_contact_layout,
				R.id.add_contact_from_ab_layout, R.id.add_contact_from_other_ring };
		for (int i = 0; i < buttonsIds.length; i++) {
			final int which = i;
			_popupView.findViewById(buttonsIds[i]).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							quickAction.dismiss();
							if (buttonsIds[which] == R.id.add_new_contact_layout) {
								loadNextActivity(null, null, ADD_CONTACT_ACTIVITY, null);
							} else if (buttonsIds[which] == R.id.add_contact_from_ab_layout) {
								loadNextActivity(null, null, ADD_CONTACT_FROM_AB_ACTIVITY, null);
							} else {
								loadNextActivity(null, null, ADD_CONTACT_FROM_OTHER_RINGS, null);
							}
						}
					});
		}
	}

	/**
	 * The board entry is made visible only for non-public rings outside contact-box builds. The
	 * text and email entries both open GroupMessageActivity and differ only in the message type
	 * extra.
	 */
	public void getGroupMessagePopUpView() {
		_popupView = quickAction.getRootView();

		if (!_ring.isPublic() && !WelnonexApplication.isContactBox()) {
			_popupView.findViewById(R.id.board_message_layout).setVisibility(
					View.VISIBLE);
			_popupView
					.findViewById(R.id.board_message_layout_separator)
					.setVisibility(View.VISIBLE);
			_popupView.findViewById(R.id.board_message_layout)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							quickAction.dismiss();
							BoardActivity.start(RingContactsActivity.this,
									_ring.getId(), BoardType.RING,
									"ring group message menu");
						}
					});
		}

		// Set action for sending text message:
		_popupView.findViewById(R.id.text_message_layout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						quickAction.dismiss();
						Intent intent = new Intent(RingContactsActivity.this,
								GroupMessageActivity.class);
						intent.putExtra("selecte_group_message_type_key",
								GroupMessageType.TEXT_MESSAGE);
						intent.putExtra("ringName", _ring.ringInfo()
								.getTitleForUser());
						intent.putExtra("ring_extra_key", _ring.ringInfo());
						saveExistingGrouping();
						startActivity(intent);
					}
				});

		// Set action for sending email:
		_popupView.findViewById(R.id.email_message_layout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						quickAction.dismiss();
						Intent intent = new Intent(RingContactsActivity.this,
								GroupMessageActivity.class);
						intent.putExtra("selecte_group_message_type_key",
								GroupMessageType.EMAIL_MESSAGE);
						intent.putExtra("ringName", _ring.ringInfo()
								.getTitleForUser());
						intent.putExtra("ring_extra_key", _ring.ringInfo());
						saveExistingGrouping();
						startActivity(intent);
					}
				});
	}

	@Override
	public void onBackPressed() {
		// The proposal may ask the user to share or create the ring before leaving;
		// super.onBackPressed runs only from its done callback, whatever the success value.
		SharingAndCreationProposal proposal = new SharingAndCreationProposal(
				this);

		int contactsNumber = 0;
		if (_allContactsList != null) {
			// This is the number of groups in the "All" data (0 or 1), not the number of contacts.
			contactsNumber = _allContactsList.size();
		}

		proposal.proposeRingSharingOrCreationIfRequired(_ring,
				contactsNumber, new WhenDoneListener() {
					@Override
					public void whenDone(boolean success) {
						RingContactsActivity.super.onBackPressed();
					}
				});
	}
	
	@Override
	public void finish(){
		// Gives every exit path the same slide animation, including the delete-success path and
		// cancelling the loading dialog.
		overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_left);
		super.finish();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Marks the contacts as needing a reload, so that onServiceReady refetches them after the
		// user returns from a screen that may have edited them.
		WelnonexApplication.getPreferneces().saveEditedContactNeedsUpdate(true);
	}

	/**
	 * Feeds saveExistingGrouping, which stores a null group name when this returns true.
	 */
	public boolean areAllGroupsColapsed() {
		for (int i = 0; i < _groupCategoriesArrayList.size(); i++) {
			if (_expandableListView.isGroupExpanded(i) == true) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Both listeners registered earlier are removed here. The grouping is saved only when the
		// adapter holds data.
		getWelnonexService().boardsManager().removeBoardsListener(
				_boardsUpdateListener);

		// Remove listener of contacts changes
		_ring.unListenToContactsChanges(_ringContactsListener);

		if (!_groupRingContactsAdapter.isEmpty()) {
			saveExistingGrouping();
		}

		if (_progressDialog != null) {
			if (_progressDialog.isShowing()) {
				_progressDialog.dismiss();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Makes the next onGroupByChanged skip saving the old grouping, so the saved choice
		// survives the restore that runs after the contacts load.
		_shouldSaveGrouping = false;
		logLifeCycle("onResume");
		// The ring is fetched again on every resume so that the title, preview state and
		// permissions reflect its current data.
		_ring = RingsManager.getInstance().getRing(_ringId);
		getSupportActionBar().setTitle(_ring.ringInfo().getTitleForUser());
		showGroupMessageTipIfNeeded();
		updateViewToPreviewModeIfRequired();
		updateActionButtonsAccordingToPermissions();
		// Report statistics event:
		StatsParams params = new StatsParams();
		params.put("RingId", String.valueOf(_ring.getId()));
		params.put("From", _from);
		// Statistics report the saved grouping name, or "All" when none is saved for this ring.
		String grouping = _sp.getLastGroupingCategoryName(_ring.getId());
		if (grouping == null) {
			grouping = ALL_OPTION;
		}
		params.put("By", grouping);
		Stats.reportStatisticsEvent("View Ring Contacts", params);
		if (_ring.inPreviewMode()) {
			Stats.reportStatisticsEvent("PreviewStarted", "RingId",
					_ring.getId());
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * First step of the category chain: it stores the category value map and only then requests
	 * the category list, so _groupByCategoriesValues is set before onGroupByChanged runs for a
	 * restored category.
	 */
	protected void rungetCategoriesMapForRing(final int ringId) {
		getWelnonexService().getCategoriesMapForRing(ringId,
				new ICategoryListener() {
					@Override
					public void onReceivedCategoriesList(
							List<Category> categories) {
						// Nothing to do here
					}

					@Override
					public void onReceivedCategories(
							Map<Category, Map<String, List<String>>> categories) {
						_groupByCategoriesValues = categories;
						runGetRingCategories(ringId);
					}
				});
	}

	/**
	 * Turns the received category list into grouping tabs, or hides the tabs when the ring has
	 * none.
	 */
	protected void runGetRingCategories(final int ringId) {
		getWelnonexService().getRingCategories(ringId, new ICategoryListener() {
			@Override
			public void onReceivedCategoriesList(
					final List<Category> categories) {
				final String groupBy = getString(R.string.group_by);

				if (categories != null && categories.size() > 0) {
					runOnUiThread(new Runnable() {
						public void run() {
							// The received list is kept and modified in place. Putting All at
							// index 0 of both the list and the labels makes the tab position equal
							// the list index. For example, [Role, Company] becomes [All, Role,
							// Company], and tab 2 selects Company.
							_groupByCategoriesList = categories;
							ArrayList<String> categoriesArrayList = new ArrayList<String>();
							for (Category category : categories) {
								categoriesArrayList
										.add(groupBy
												+ " " + category.toString());
							}
							_groupByCategoriesList.add(0, Category.All);
							categoriesArrayList.add(0, Category.All.toString());
							_groupingOptions = categoriesArrayList
									.toArray(new String[categoriesArrayList
											.size()]);
							_groupByTabControl
									.createTabs(categoriesArrayList
											.toArray(new String[categoriesArrayList
													.size()]));
							_groupByTabControl.setSelectedTab(0);
							_groupByTabControl
									.setOnTabSelectedListener(new TabControl.OnTabSelectedListener() {
										@Override
										public void onTabSelected(
												int itemPosition) {
											onGroupByChanged(itemPosition);
										}
									});

							try {
								// Replays the saved category and its expanded group. A saved
								// category not offered for this ring gives position -1, so All
								// stays selected; failures are logged.
								_selectedCategory = getLastCategory();
								_expandedGroup = getLastExpandedGroup(_selectedCategory);
								int categoryPosition = _groupByCategoriesList
										.indexOf(_selectedCategory);
								if (categoryPosition != -1) {
									onGroupByChanged(categoryPosition);
									_groupByTabControl
											.setSelectedTab(categoryPosition);
								}
							} catch (Exception e) {
								Logger.e(e,
										"Failed to get category or expended group");
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							SharedPreffsManager sp = WelnonexApplication
									.getPreferneces();
							// With no categories, the tabs are hidden and the grouping is forced
							// to All, but only while a reload is pending.
							if (sp.getEditedContactNeedsUpdate()) {
								getSupportActionBar().setTitle(
										_ring.ringInfo().getTitleForUser());
								_groupByTabControl.setVisibility(View.GONE);
								_selectedCategory = Category.All;
							}
						}
					});
				}
			}

			@Override
			public void onReceivedCategories(
					Map<Category, Map<String, List<String>>> categories) {
				// Nothing to do here
			}
		});

	}

	/**
	 * Rebuilds the group names and contact lists for the category at the given tab position,
	 * pushes them to the adapter and reinstalls the child-click handler. It then re-expands the
	 * saved group and saves the new state. Callers in this file run on the UI thread, so the
	 * runOnUiThread blocks inside run at once.
	 */
	public boolean onGroupByChanged(int itemPosition) {
		final Category newCategory = _groupByCategoriesList.get(itemPosition);

		// Used only to decide whether a "Grouped" statistics event is sent.
		boolean categoryHasChanged = (_groupByCategoriesList != null)
				&& (!((_selectedCategory != null)
						&& (_selectedCategory == newCategory)));
		if (categoryHasChanged) {
			// Report statistics event:
			StatsParams params = new StatsParams();
			params.put("RingId", String.valueOf(_ring.getId()));
			if (newCategory != null) {
				params.put("By", newCategory.name());
			}
			Stats.reportStatisticsEvent("Grouped", params);
		}

		// Saves the previous grouping before switching, except for the single skip armed by
		// onResume.
		if (_shouldSaveGrouping) {
			saveExistingGrouping();
		} else {
			_shouldSaveGrouping = true;
		}

		_selectedCategory = newCategory;
		_expandedGroup = getLastExpandedGroup(_selectedCategory);

		try {
			ArrayList<List<String>> groupCategoryContacts;

			Map<String, List<String>> groupCategoryMap;
			Set<String> groupCategories;

			switch (_selectedCategory) {
			// For Role, group names are ordered by RoleType.getRoleId. Names equal to none or
			// Other (ignoring case), or empty, are merged into one "none" group placed last, and
			// every name is then converted to its role group display name.
			case Role:
				_showLetterPopup = false;
				final ArrayList<RingEntryContact> roleOthersCategoryContacts = new ArrayList<RingEntryContact>();
				ArrayList<List<String>> roleGroupCategoryContacts = new ArrayList<List<String>>();
				groupCategoryMap = _groupByCategoriesValues
						.get(_selectedCategory);
				groupCategories = groupCategoryMap.keySet();
				_groupCategoriesArrayList.clear();
				_groupCategoriesArrayList.addAll(groupCategories);
				Collections.sort(_groupCategoriesArrayList,
						new Comparator<String>() {

							@Override
							public int compare(String entry1, String entry2) {
								int e1 = RoleType.getRoleId(entry1);
								int e2 = RoleType.getRoleId(entry2);
								return e1 < e2 ? -1 : e1 == e2 ? 0 : 1;
							}
						});
				// Arrange all contact by categories
				for (int j = 0; j < _groupCategoriesArrayList.size(); j++) {
					roleGroupCategoryContacts.add(groupCategoryMap
							.get(_groupCategoriesArrayList.get(j)));
				}

				// Merged groups are set to null in both lists, not removed, so the indices stay
				// aligned during the loop. For example, names [A, none, B] leave [A, null, B], and
				// none's contacts go into the others list.
				for (int i = 0; i < _groupCategoriesArrayList.size(); i++) {
					if (_groupCategoriesArrayList.get(i).toLowerCase()
							.equals(RoleType.none.name().toLowerCase())
							|| _groupCategoriesArrayList.get(i).toLowerCase()
									.equals(OTHER.toLowerCase())
							|| _groupCategoriesArrayList.get(i).equals("")) {
						for (int j = 0; j < roleGroupCategoryContacts.get(i)
								.size(); j++) {
							RingEntryContact recFound = _ringEntryContactsMap
									.get(Integer.valueOf(roleGroupCategoryContacts.get(i).get(j)));
							if (recFound != null) {
								roleOthersCategoryContacts.add(recFound);
							}
						}
						_groupCategoriesArrayList.set(i, null);
						roleGroupCategoryContacts.set(i, null);

					}
				}
				
				// Remove null values
				ArrayList<String> groupCategoriesArray = new ArrayList<String>();
				for (int i = 0; i < _groupCategoriesArrayList.size(); i++) {
					if (_groupCategoriesArrayList.get(i) != null) {
						groupCategoriesArray.add(_groupCategoriesArrayList
								.get(i));
					}
				}

				_groupCategoriesArrayList = groupCategoriesArray;
				
				// The null entries are dropped in the same order from both lists, keeping names
				// and contact lists aligned.
				ArrayList<List<String>> roleGroupCategoryContactsArray = new ArrayList<List<String>>();
				for (int i = 0; i < roleGroupCategoryContacts.size(); i++) {
					if (roleGroupCategoryContacts.get(i) != null) {
						roleGroupCategoryContactsArray
								.add(roleGroupCategoryContacts.get(i));
					}
				}
				roleGroupCategoryContacts = roleGroupCategoryContactsArray;
				final ArrayList<ArrayList<RingEntryContact>> roleRingEntryContacts = new ArrayList<ArrayList<RingEntryContact>>();
				
				// Resolves each group's ids to contacts, skipping ids missing from the map, and
				// sorts each group by title ignoring case.
				for (int i = 0; i < roleGroupCategoryContacts.size(); i++) {
					ArrayList<RingEntryContact> entryContacts = new ArrayList<RingEntryContact>();
					for (int j = 0; j < roleGroupCategoryContacts.get(i).size(); j++) {
						RingEntryContact recFound = _ringEntryContactsMap
								.get(Integer.valueOf(roleGroupCategoryContacts.get(i).get(j)));
						if (recFound != null) {
							entryContacts.add(recFound);
						}
					}
					Collections.sort(entryContacts,
							new Comparator<RingEntryContact>() {

								@Override
								public int compare(RingEntryContact entry1,
										RingEntryContact entry2) {
									return entry1.title()
											.compareToIgnoreCase(
													entry2.title());
								}
							});
					roleRingEntryContacts.add(entryContacts);
				}

				// The merged group is added only when it has at least one contact, so no empty
				// "none" group is shown.
				if (roleOthersCategoryContacts != null
						&& roleOthersCategoryContacts.size() > 0) {
					_groupCategoriesArrayList.add(RoleType.none
							.getGroupDisplayName());
					Collections.sort(roleOthersCategoryContacts,
							new Comparator<RingEntryContact>() {

								@Override
								public int compare(RingEntryContact entry1,
										RingEntryContact entry2) {
									return entry1.title()
											.compareToIgnoreCase(
													entry2.title());
								}
							});
					roleRingEntryContacts.add(roleOthersCategoryContacts);
				}
				
				ArrayList<String> roleCategories = new ArrayList<String>();
				for (int i = 0; i < _groupCategoriesArrayList.size(); i++) {
					roleCategories.add(RoleType
							.getRoleGroupName(_groupCategoriesArrayList.get(i)));
				}
				_groupCategoriesArrayList = roleCategories;

				if (_groupRingContactsAdapter != null) {
					// Groups start collapsed; the saved group, if any, is expanded near the end of
					// this method.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							_groupRingContactsAdapter.setAdapterData(
									_groupCategoriesArrayList,
									roleRingEntryContacts);
							_groupRingContactsAdapter.notifyDataSetChanged();
							for (int i = 0; i < _groupRingContactsAdapter
									.getGroupCount(); i++) {
								_expandableListView.collapseGroup(i);
							}

						}
					});
				}
				// This handler reads from this grouping's own lists, captured as final, so child
				// positions match what the adapter was given.
				_expandableListView
						.setOnChildClickListener(new OnChildClickListener() {
							@Override
							public boolean onChildClick(
									ExpandableListView parent, View v,
									int groupPosition, int childPosition,
									long id) {
								try {
									hideLetterView(_listPositionContainer);
									final String contactID = String
											.valueOf(roleRingEntryContacts
													.get(groupPosition)
													.get(childPosition).id);
									final String contactName = roleRingEntryContacts
											.get(groupPosition)
											.get(childPosition)
											.title();
									startViewContactActivity(contactID,
											contactName);
								} catch (Exception e1) {
									Logger.w(e1,
											"error on get selected contact from mail array");
								}
								return false;
							}
						});
				break;

			// For the other categories, names are sorted ignoring case, the empty name is moved to
			// the end and none is moved to the front, so none's contacts are collected before the
			// group that absorbs them.
			case Company:
			case Department:
			case Team:
			case Class:
			case Room:
			case Group:
				_showLetterPopup = false;
				// Set List
				groupCategoryContacts = new ArrayList<List<String>>();
				if (_groupByCategoriesList != null) {
					groupCategoryMap = _groupByCategoriesValues
							.get(_selectedCategory);
					groupCategories = groupCategoryMap.keySet();
					_groupCategoriesArrayList.clear();
					_groupCategoriesArrayList.addAll(groupCategories);
					Collections.sort(_groupCategoriesArrayList,
							new Comparator<String>() {

								@Override
								public int compare(String entry1, String entry2) {
									return entry1.compareToIgnoreCase(entry2);
								}
							});
					// Key-set names are distinct, so at most one empty name exists and the loop
					// stops after moving it.
					for (int i = 0; i < _groupCategoriesArrayList.size(); i++) {
						if (_groupCategoriesArrayList.get(i).equals("")) {
							String removedObject = _groupCategoriesArrayList
									.remove(i);
							_groupCategoriesArrayList.add(removedObject);
							break;
						}
					}
					// The none name goes first, so its contacts are held back before the group they join.
					if (_groupCategoriesArrayList.remove(RoleType.none.name())) {
						_groupCategoriesArrayList.add(0, RoleType.none.name());
					}

					// Arrage all contact by categories
					for (int j = 0; j < _groupCategoriesArrayList.size(); j++) {
						groupCategoryContacts.add(groupCategoryMap
								.get(_groupCategoriesArrayList.get(j)));
					}
				}

				final ArrayList<ArrayList<RingEntryContact>> ringEntryContacts = new ArrayList<ArrayList<RingEntryContact>>();
				final ArrayList<RingEntryContact> noneCategoryContacts = new ArrayList<RingEntryContact>();

				// The contacts of the none name are collected apart and get no list of their own.
				// Every other name gets a sorted list, and the empty-name group also takes the
				// none contacts.
				for (int i = 0; i < groupCategoryContacts.size(); i++) {
					ArrayList<RingEntryContact> entryContacts = new ArrayList<RingEntryContact>();
					if (_groupCategoriesArrayList.get(i).equals(
							RoleType.none.name())) {
						for (int j = 0; j < groupCategoryContacts.get(i).size(); j++) {
							RingEntryContact recFound = _ringEntryContactsMap
									.get(Integer.valueOf(groupCategoryContacts.get(i).get(j)));
							if (recFound != null) {
								noneCategoryContacts.add(recFound);
							}
						}
					} else {
						for (int j = 0; j < groupCategoryContacts.get(i).size(); j++) {
							RingEntryContact recFound = _ringEntryContactsMap
									.get(Integer.valueOf(groupCategoryContacts.get(i).get(j)));
							if (recFound != null) {
								entryContacts.add(recFound);
							}
						}
						if (_groupCategoriesArrayList.get(i).equals("")) {
							entryContacts.addAll(noneCategoryContacts);
						}
						Collections.sort(entryContacts,
								new Comparator<RingEntryContact>() {

									@Override
									public int compare(
											RingEntryContact entry1,
											RingEntryContact entry2) {
										return entry1.title()
												.compareToIgnoreCase(
														entry2.title());
									}
								});
						ringEntryContacts.add(entryContacts);

						// If no empty name exists, a trailing group holding the none contacts is
						// appended after the last real group, under a new empty name. For example,
						// names [none, Acme, Beta] with two none contacts give the lists [Acme,
						// Beta, none-contacts] and end up with the names [Acme, Beta, Other].
						if (groupCategoryContacts.size() - 1 == i
								&& !_groupCategoriesArrayList.get(i).equals("")
								&& noneCategoryContacts.size() > 0) {
							Collections.sort(noneCategoryContacts,
									new Comparator<RingEntryContact>() {

										@Override
										public int compare(
												RingEntryContact entry1,
												RingEntryContact entry2) {
											return entry1.title()
													.compareToIgnoreCase(
															entry2.title());
										}
									});
							ringEntryContacts.add(noneCategoryContacts);
							_groupCategoriesArrayList.add("");
						}
					}
				}
				// The none name has no list of its own; its contacts are under the unnamed name.
				_groupCategoriesArrayList.remove(RoleType.none.name());

				// The empty group name is shown as "Other", and it is replaced in place so its
				// index stays aligned with its contact list.
				for (int i = 0; i < _groupCategoriesArrayList.size(); i++) {
					if (_groupCategoriesArrayList.get(i).equals("")) {
						_groupCategoriesArrayList.remove(i);
						_groupCategoriesArrayList.add(i, OTHER);
					}
				}

				if (_groupRingContactsAdapter != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_groupRingContactsAdapter.setAdapterData(
									_groupCategoriesArrayList,
									ringEntryContacts);
							_groupRingContactsAdapter.notifyDataSetChanged();
							for (int i = 0; i < _groupRingContactsAdapter
									.getGroupCount(); i++) {
								_expandableListView.collapseGroup(i);
							}
						}
					});
				}
				_expandableListView
						.setOnChildClickListener(new OnChildClickListener() {
							@Override
							public boolean onChildClick(
									ExpandableListView parent, View v,
									int groupPosition, int childPosition,
									long id) {
								try {
									hideLetterView(_listPositionContainer);
									final String contactID = String
											.valueOf(ringEntryContacts.get(
													groupPosition).get(
													childPosition).id);
									final String contactName = ringEntryContacts
											.get(groupPosition)
											.get(childPosition)
											.title();
									startViewContactActivity(contactID,
											contactName);
								} catch (Exception e1) {
									Logger.w(e1,
											"error on get selected contact from mail array");
								}
								return false;
							}
						});
				break;

			// "All" shows the one pre-sorted group expanded, with the letter popup on, and resets
			// the click handler to read from _allContactsList.
			case All:
				_showLetterPopup = true;
				if (_groupRingContactsAdapter != null) {
					runOnUiThread(new Runnable() {
						public void run() {
							_groupRingContactsAdapter.setAdapterData(
									_allContactsGroupList, _allContactsList);
							_groupRingContactsAdapter.notifyDataSetChanged();
							for (int i = 0; i < _groupRingContactsAdapter
									.getGroupCount(); i++) {
								_expandableListView.expandGroup(i);
							}
							_expandableListView
									.setOnChildClickListener(new OnChildClickListener() {
										@Override
										public boolean onChildClick(
												ExpandableListView parent,
												View v, int groupPosition,
												int childPosition, long id) {
											try {
												hideLetterView(_listPositionContainer);
												startViewContactActivity(
														String.valueOf(_allContactsList
																.get(groupPosition)
																.get(childPosition).id),
														_allContactsList
																.get(groupPosition)
																.get(childPosition)
																.title());
											} catch (Exception e) {
												Logger.w(e,
														"Failed on get selected contact from main contacts array");
											}
											return false;
										}
									});
						}
					});
				}
				break;
			}
		} catch (Exception e) {
			Logger.w(e, "Failed on creating group by category");
		}

		// The saved group is looked up by name among the current group names, and a name that no
		// longer exists (-1) is ignored.
		if (_selectedCategory != Category.All && _expandedGroup != null) {
			int groupIndex = _groupCategoriesArrayList.indexOf(_expandedGroup);
			if (groupIndex != -1) {
				_expandableListView.expandGroup(groupIndex);
			}
		}

		// Stores the state just built, including after a restore.
		saveExistingGrouping();

		return true;
	}

	protected void startViewContactActivity(String id, String name) {
		// Saves the grouping first so that it is restored when the user comes back from the
		// contact screen. sharingStatus is copied from this activity's own launch extras.
		saveExistingGrouping();
		Intent intent = new Intent(RingContactsActivity.this,
				ViewContactActivity.class);
		intent.putExtra("contactID", id);
		intent.putExtra("ringName", _ring.ringInfo().getTitleForUser());
		intent.putExtra("contact_name_key", name);
		intent.putExtra("sharingStatus", getIntent().getExtras().getInt(
				"sharingStatus"));
		intent.putExtra("ringID", _ring.getId());
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Search is always shown on the action bar; ring details and delete sit in a submenu shown
		// as the menu icon.
		menu.add(0, SEARCH, 0, getString(R.string.search)).setIcon(
				R.drawable.action_bar_search).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		SubMenu subMenu = menu.addSubMenu("Action Item");
		subMenu.add(0, RING_DETAILS, 0, getString(R.string.ring_details))
				.setIcon(R.drawable.ring_details);
		subMenu.add(0, DELETE_RING, 0, getString(R.string.delete_ring)).setIcon(
				R.drawable.delete_ring);

		MenuItem subMenu1Item = subMenu.getItem();
		subMenu1Item.setIcon(R.drawable.action_bar_menu);
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// A null item is reported as handled, and unknown ids go to super.onOptionsItemSelected.
		boolean handled = true;
		if (item != null) {
			switch (item.getItemId()) {
			case ADD_NEW_CONTACTS:
				break;
			case SEARCH:
				Intent intent = new Intent(RingContactsActivity.this,
						SearchContactActivity.class);
				intent.putExtra("ringID", _ring.getId());
				int contactsNumber = 0;
				if (_ringEntriesContacts != null) {
					contactsNumber = _ringEntriesContacts.length;
				}
				intent.putExtra("ring_num_of_contact", contactsNumber);
				startActivityForResult(intent, SEARCH_CONTACTS_ACTIVITY);
				break;
			case RING_DETAILS:
				Intent rIntent = new Intent(RingContactsActivity.this,
						RingSettingsTabActivity.class);
				rIntent.putExtra("ring_extra_key", _ring.ringInfo());
				rIntent.putExtra("ring_settings_tab",
						SettingsScreenFragments.RING_DETAILS);
				startActivity(rIntent);
				break;
			case DELETE_RING:
				handleDelete();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}

	public void refreshPagingExpandableListViewGroupIndicator(int index,
			int resId) {
		// getChildAt counts from the first visible row, so the first visible position is
		// subtracted. For example, index 5 with first visible 3 gives child 2; a row off screen
		// returns null and nothing changes.
		View v = _expandableListView.getChildAt(index
				- _expandableListView.getFirstVisiblePosition());
		if (v != null) {
			ImageView iconImageView = (ImageView) v
					.findViewById(R.id.group_arrow_image_view);
			if (iconImageView != null) {
				iconImageView.setImageResource(resId);
				iconImageView.setBackgroundResource(resId);
			}
		}
	}

	/**
	 * Finds the position of the current category among the offered categories and selects it in
	 * the action bar navigation; when it is not offered, the category falls back to All.
	 */
	public void setLastSelectedTab() {
		int oldItemPosition = -1;
		if (_selectedCategory != Category.All) {
			for (Category cat : _groupByCategoriesList) {
				if (cat == _selectedCategory) {
					oldItemPosition = _groupByCategoriesList.indexOf(cat);
				}
			}
			if (oldItemPosition != -1) {
				getSupportActionBar().setSelectedNavigationItem(oldItemPosition);
			} else {
				_selectedCategory = Category.All;
			}
		}
	}

	private void loadNextActivity(String contactID, String contactName,
			int activity, String ringNotes) {
		// Each request code opens a screen with the ring id and sharing status. The other-rings
		// selector also gets its prompt texts and a customizer carrying the same ring id and
		// status.
		switch (activity) {
		case ADD_CONTACT_ACTIVITY:
			Intent intent = new Intent(RingContactsActivity.this,
					AddContactActivity.class);
			intent.putExtra("add_contact_origin", "new");
			intent.putExtra("sharingStatus", _ring.ringInfo().sharingstatus);
			intent.putExtra("ringID", _ring.getId());
			startActivity(intent);
			break;
		case ADD_CONTACT_FROM_AB_ACTIVITY:
			Intent intentAB = new Intent(RingContactsActivity.this,
					AddFromAddressBookActivity.class);
			intentAB.putExtra("sharingStatus", _ring.ringInfo().sharingstatus);
			intentAB.putExtra("ringID", _ring.getId());
			startActivity(intentAB);
			break;
		case ADD_CONTACT_FROM_OTHER_RINGS:

			final Intent addFromRingsIntent = new Intent(RingContactsActivity.this,
					RingSelectorActivity.class);
			addFromRingsIntent.putExtra("ring_id_extra_key", _ring.getId());
			addFromRingsIntent
					.putExtra(
							"ring_selector_prompt_key",
							getResources().getString(
									R.string.add_from_other_rings_ring_selection_title));
			addFromRingsIntent
					.putExtra(
							"contact_selector_prompt_key",
							getResources()
									.getString(
											R.string.add_from_other_rings_contact_selection_title));
			addFromRingsIntent
					.putExtra(
							"contact_selector_button_key",
							getResources()
									.getString(
											R.string.add_from_other_rings_contact_selection_button));
			addFromRingsIntent.putExtra("sharingStatus",
					_ring.ringInfo().sharingstatus);

			// putExtra accepts the customizer, so it travels to the selector as a Serializable or
			// Parcelable extra.
			final RingContactsSelectorCustomizer customizer = new AddFromOtherRingsCustomization(
					_ring.getId(), _ring.ringInfo().sharingstatus);
			addFromRingsIntent
					.putExtra("selector_customizer", customizer);
			startActivity(addFromRingsIntent);
			break;
		}
	}

	private void handleDelete() {
		// Without a network, only the connection error is shown. Otherwise the dialog wording
		// depends on the sharing status: CUR and PUBLIC get the shared-ring texts, and the other
		// listed statuses get the plain ones.
		if (!isNetworkAvailable()) {
			showInternetConnectionError();
		} else {
			String title = null;
			String msg = null;
			switch (RingMetadata.RingSharingStatus
					.getSharingStatus(_ring.ringInfo().sharingstatus)) {
			case PRIVATE_RING:
			case RING_SHARED_WITH_USER:
			case RING_SHARED_BY_THE_USER:
			case EMPTY:
				title = getString(R.string.delete_ring_title);
				msg = getString(R.string.delete_ring_msg);
				break;
			case CUR:
			case PUBLIC:
				title = getString(R.string.delete_shared_ring_title);
				msg = getString(R.string.delete_shared_ring_msg);
				break;
			}

			final ConfirmationDialog confirmationDialog = new ConfirmationDialog(
					this, 0, title, msg, getString(R.string.cancel),
					getString(R.string.delete_button), DialogTheme.DARK);
			confirmationDialog
					.setOnLeftButtonClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmationDialog.dismiss();
						}
					});

			confirmationDialog
					.setOnRightButtonClickListener(new View.OnClickListener() {
						// The right button deletes the ring and then closes the dialog; the left
						// one only closes it.
						@Override
						public void onClick(View v) {
							deleteRing();
							confirmationDialog.dismiss();
						}
					});

			confirmationDialog.show();
		}
	}

	private void deleteRing() {
		// The request is sent only while bound to the service. The progress dialog cannot be
		// cancelled, and it is dismissed by DeleteRingDataListener.
		if (isBoundToWelnonexService()) {
			if (getWelnonexService() != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						_progressDialog = ProgressDialog.show(
								RingContactsActivity.this,
								getString(R.string.saving),
								getString(R.string.please_wait), true);
						_progressDialog.setCancelable(false);
					}
				});

				getWelnonexService().sendDeleteRingRequest(
						String.valueOf(_ring.getId()), _deleteRingDataListener);
			}
		}
	}

	/**
	 * Handles the delete reply. On success it reports statistics, dismisses the progress dialog,
	 * sets RESULT_OK and finishes.
	 */
	public class DeleteRingDataListener extends IOnDataObjectReady {

		@Override
		public void onDataObjectReady(Pojo dataObject) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Report statistics event:
					StatsParams params = new StatsParams();
					params.put("RingId", String.valueOf(_ring.getId()));
					params.put("Shared", _ring.ringInfo().sharingstatus);
					Stats.reportStatisticsEvent("Delete Ring", params);

					// Dismiss progress dialog:
					if (_progressDialog != null) {
						if (_progressDialog.isShowing()) {
							_progressDialog.dismiss();
						}
					}

					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					intent.putExtra("close_this_activity_key", true);
					finish();
				}
			});
		}
		
		@Override
		public void onErrorResponse(final ErrorData errorData) {
			// The progress dialog is always dismissed. The failure dialog appears only when the
			// error carries an error code; otherwise the user stays on this screen with no
			// message.
			runOnUiThread(new Runnable() {
				public void run() {
					if (_progressDialog != null) {
						if (_progressDialog.isShowing()) {
							_progressDialog.dismiss();
						}
					}
				}
			});
			
			if (errorData != null) {
				if (errorData.getErrorCode() != null) {
					Logger.log(
							Logger.LogLevel.DEBUG,
							"deleteRingInfoListener: onErrorResponse: message: "
									+ errorData.getMessage() + " errorCode: "
									+ errorData.getErrorCode());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (_progressDialog != null) {
								if (_progressDialog.isShowing()) {
									_progressDialog.cancel();
								}
							}
							final NotificationDialog connectionProblemDialog = new NotificationDialog(
									RingContactsActivity.this, 0,
									getString(R.string.welnonex),
									getString(R.string.failed_to_connect_to_server),
									getString(R.string.ok), DialogTheme.DARK);
							connectionProblemDialog
									.setOnButtonClickListener(new IOnButtonClickListener() {
										@Override
										public void onButtonClick() {
											connectionProblemDialog.dismiss();
										}
									});
							connectionProblemDialog.show();
						}
					});
				}
			}
		}
	}

	/**
	 * Rebuilds all contact data when the ring's contacts change. It starts the category fetch,
	 * rebuilds the id map and the sorted array, fills the "All" group, and finishes on the UI
	 * thread by dismissing the loading dialog and updating tips, buttons, banner and empty view.
	 */
	public class RingContactsListener extends RingContactsUpdateListener {
		public RingContactsListener(int ringIdToListenTo) {
			super(ringIdToListenTo);
		}

		@Override
		public void onRingContactsChanged(RingContacts contacts) {
			try {

				rungetCategoriesMapForRing(_ring.getId());

				_ringEntryContactsMap = new HashMap<Integer, RingEntryContact>();

				// A null entries array counts as empty, and null entries or null contact arrays
				// are skipped.
				for (int i = 0; contacts.getEntries() != null
						&& i < contacts.getEntries().length; i++) {
					RingEntry ringEntry = contacts.getEntries()[i];
					if (ringEntry != null) {
						RingEntryContact[] ringEntryContact = ringEntry.contacts;
						if (ringEntryContact != null) {
							for (int j = 0; j < ringEntryContact.length; j++) {

								if (ringEntryContact[j] != null) {
									// Keyed by contact id, so a contact listed under several
									// entries appears once; the last one put wins. For example, id
									// 7 in two entries yields one contact.
									_ringEntryContactsMap.put(
											ringEntryContact[j].id,
											ringEntryContact[j]);
								}
							}
						}
					}
				}

				Collection<RingEntryContact> allRecs = _ringEntryContactsMap
						.values();
				// Null rather than an empty array signals "no contacts" to the code below and to
				// the letter popup.
				if (allRecs != null && allRecs.size() > 0) {
					_ringEntriesContacts = allRecs
							.toArray(new RingEntryContact[allRecs.size()]);
				} else {
					_ringEntriesContacts = null;
				}

				try {
					if (_ringEntriesContacts != null) {
						// Sorting errors are logged and the array is used as it stands.
						Arrays.sort(_ringEntriesContacts,
								new Comparator<RingEntryContact>() {

									@Override
									public int compare(RingEntryContact entry1,
											RingEntryContact entry2) {
										return entry1.title()
												.compareToIgnoreCase(
														entry2.title());
									}

								});
					}
				} catch (Exception e1) {
					Logger.e(e1, "Error sorting ring entries array");
				}

				// A fresh list: it stays empty when there are no contacts, or gets one group
				// holding a copy of the sorted array.
				_allContactsList = new ArrayList<ArrayList<RingEntryContact>>();
				if (_ringEntriesContacts == null) {
					// With no contacts, the adapter is cleared so no stale groups remain.
					if (_groupRingContactsAdapter != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (_groupRingContactsAdapter != null) {
									// Remove all contact within group
									_groupRingContactsAdapter.setAdapterData(
											null, null);
									_groupRingContactsAdapter
											.notifyDataSetChanged();
									_showLetterPopup = true;
									for (int i = 0; i < _groupRingContactsAdapter
											.getGroupCount(); i++) {
										_expandableListView.expandGroup(i);
									}
								}
							}
						});
					}
				}

				if (_ringEntriesContacts != null
						&& _groupRingContactsAdapter != null) {
					_allContactsList
							.add(new ArrayList<RingEntryContact>(Arrays
									.asList(_ringEntriesContacts)));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (_groupRingContactsAdapter != null) {
								_groupRingContactsAdapter.setAdapterData(
										_allContactsGroupList, _allContactsList);
								_groupRingContactsAdapter
										.notifyDataSetChanged();
								_showLetterPopup = true;
								for (int i = 0; i < _groupRingContactsAdapter
										.getGroupCount(); i++) {
									_expandableListView.expandGroup(i);
								}
								_expandableListView
										.setOnChildClickListener(new OnChildClickListener() {
											@Override
											public boolean onChildClick(
													ExpandableListView parent,
													View v, int groupPosition,
													int childPosition, long id) {
												try {
													hideLetterView(_listPositionContainer);
													startViewContactActivity(
															String.valueOf(_allContactsList
																	.get(groupPosition)
																	.get(childPosition).id),
															_allContactsList
																	.get(groupPosition)
																	.get(childPosition)
																	.title());
												} catch (Exception e) {
													Logger.w(e,
															"Failed on get selected contact from main contacts array");
												}
												return false;
											}
										});
							}
						}
					});
				}

				// Always runs, so the loading dialog closes whether or not the ring has contacts.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (_progressDialog != null) {
							if (_progressDialog.isShowing()) {
								_progressDialog.dismiss();
							}
						}
						showEmptyRingTipIfNeeded();
						updateActionButtonsAccordingToPermissions();
						updateViewToPreviewModeIfRequired();
						if (_ringEntriesContacts == null) {
							ListViewUtils.setEmptyView(_expandableListView,
									getString(R.string.no_contacts));
						} else {
							ListViewUtils.removeEmptyView(_expandableListView);
						}
					}
				});
			} catch (Exception e1) {
				// On any failure the loading dialog is still dismissed, so it does not stay up
				// over the screen.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (_progressDialog != null) {
							if (_progressDialog.isShowing()) {
								_progressDialog.dismiss();
							}
						}
					}
				});
				Logger.e("Text", e1,
						"Exception: RingInfoListener: onDataObjectReady");
			}
		}
	}

	private void updateViewToPreviewModeIfRequired() {
		if (_ring.inPreviewMode()) {
			findViewById(R.id.ring_preview_banner).setVisibility(View.VISIBLE);
			// The finish button on the preview banner starts group creation for this ring.
			findViewById(R.id.finish_btn).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							FinishGroupCreationActivity
									.startForGroupCreation(
											RingContactsActivity.this,
											_ring.getId());
						}
					});

		} else {
			findViewById(R.id.ring_preview_banner).setVisibility(View.GONE);
		}
	}

	private void saveExistingGrouping() {
		try {
			// Stores the ring id, the current category and the expanded group name, or null when
			// every group is collapsed. A failed save is logged and otherwise ignored.
			_sp.saveLastGrouping(
					_ring.getId(),
					_selectedCategory,
					(areAllGroupsColapsed() ? null : this._groupRingContactsAdapter
							.getExpandedGroupName()));
		} catch (Exception e) {
			Logger.e(e, "Failed to save last grouping, but I am ok with it");
		}
	}

	private Category getLastCategory() {
		// Matches the saved name against Category.name() within the categories offered for this
		// ring. The result is All when nothing is saved, the list is not loaded yet, or the saved
		// category is not offered.
		String lastCategoryName = _sp
				.getLastGroupingCategoryName(_ring.getId());
		Category result = Category.All;
		if (lastCategoryName != null && _groupByCategoriesList != null) {
			for (Category category : _groupByCategoriesList) {
				if (category.name().equals(lastCategoryName)) {
					result = category;
					break;
				}
			}
		}
		return result;
	}

	private String getLastExpandedGroup(Category category) {
		String lastGroupName = null;
		// All has no groups to remember, so null is returned for it without reading preferences.
		if (category != Category.All) {
			lastGroupName = _sp.getLastGroupingGroupName(_ring.getId(),
					category);
		}
		return lastGroupName;
	}

	private void dismissTip() {
		// INVISIBLE hides the tip but keeps its space in the layout.
		findViewById(R.id.group_tip_layout).setVisibility(View.INVISIBLE);
		_tipIsShown = false;
	}

	/**
	 * overButtonNumber runs from 1 to 4 and picks the arrow at index n - 1; for example, 4 selects
	 * tip_arrow_4, used for the board tip. Only one tip is shown at a time, and _tipIsShown is set
	 * on every call.
	 */
	private void showTip(int textResId, int overButtonNumber) {
		if (!_tipIsShown) {
			// Show requested arrow of the tip located on button:
			int[] arrows = { R.id.tip_arrow_1, R.id.tip_arrow_2,
					R.id.tip_arrow_3, R.id.tip_arrow_4 };
			ImageView correctArrow = (ImageView) findViewById(arrows[overButtonNumber - 1]);
			correctArrow.setBackgroundResource(R.drawable.tip_arrow);
			correctArrow.setVisibility(View.VISIBLE);

			// Show correct text of tip:
			TextView tipText = (TextView) findViewById(R.id.tip_text);
			tipText.setText(getResources().getString(textResId));

			// Show tip and add listener to click that will dismiss it:
			findViewById(R.id.group_tip_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.group_tip_layout).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissTip();
						}
					});
		}
		_tipIsShown = true;
	}

	public void showEmptyRingTipIfNeeded() {
		// Shows the tip over button 1 when the ring has no contacts, or when a ring in preview
		// mode has exactly one contact. For example, a preview ring whose "All" data is [[c]]
		// qualifies.
		if ((_allContactsList.size() == 0)
				|| (_ring.inPreviewMode() && _allContactsList.size() == 1 && (_allContactsList
						.get(0).size() == 1))) {
			if (!_tipIsShown) {
				showTip(R.string.empty_ring_tip, 1);
			}
		}
	}

	public void showGroupMessageTipIfNeeded() {
		// Shows the group-message tip over button 3 once: only for non-public rings with data
		// loaded and no tip showing, and the preference is then updated so that it is not offered
		// again.
		if (!_ring.isPublic() && _groupRingContactsAdapter != null
				&& !_groupRingContactsAdapter.isEmpty()
				&& _sp.getShouldShowGroupMessageTip() && !_tipIsShown) {
			showTip(R.string.group_tip, 3);
			_sp.saveGroupMessageTipShown();
		}
	}
}
