/*
 * Shows the user's call log as a tab and runs its list, context actions and deletions. onRefresh
 * fetches the log on a worker thread and fills in missing names from the XMPP address book, then
 * from local contacts. It posts the result to the UI thread, where showList filters it by the
 * switcher bar's current filter and hands it to CallLogExListAdapter. Deletions run on their own
 * threads and end by calling onTabSelected, which reloads the list. currentState, set by
 * updateState, decides whether rows offer a call button and whether a long press opens the action
 * dialog.
 */
package com.welmelin.android.common.tab;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.contacts.LocalContactsManager;
import com.belrito.android.common.listener.OnDeleteCallLogsListener;
import com.belrito.android.common.listener.OnShowCallLogContactCardListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.view.CallLogTypeSwitcherBar;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.ui.setting.XsiErrorToastUtil;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Registers itself with the switcher bar both as its filter listener and as its delete listener,
 * so filter taps and delete requests from the bar arrive here.
 */
public class CallHistoryTab extends AbstractCallHistoryTab implements OnDeleteCallLogsListener {
	/**
	 * The constant representing the anonymous string.
	 */
	private static final String CALL_LOG_ANONYMOUS = "Anonymous";
	/**
	 * The constant representing the private string.
	 */
	private static final String CALL_LOG_PRIVATE = "Private";
	/**
	 * The constant representing the unavailable string.
	 */
	private static final String CALL_LOG_UNAVAILABLE = "Unavailable";

	private static final String TAG = CallHistoryTab.class.getName();
	
	private CallLogTypeSwitcherBar callLogTypeSwitcherBar;

	AdapterView.AdapterContextMenuInfo info;

	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs the tab.
	 * Runnables posted from the download and delete threads therefore run there, and every view
	 * change in onRefresh and showProgressBar depends on that.
	 */
	private Handler uiHandler = new Handler();
	private ListView callLogListView     = null;
	private TextView callLogsEmptyText;
	private TextView tv_loadingcallhistory;
	/**
	 * Created lazily by the first showList call and reused afterwards, so it stays null until the
	 * first load or filter change reaches the UI thread.
	 */
	private CallLogExListAdapter callLogExListAdapter = null;
	/**
	 * Starts as an empty CallLogData. It is only ever replaced as a whole inside the runnable that
	 * onRefresh posts, and entries are never edited in place here.
	 */
	private CallLogData callLogData = new CallLogData();	
	private LinearLayout mProgressBarWidget = null;
	
	/**
	 * Both constructors store the context and the contact-card listener in inherited fields and
	 * then build the view. The listener is later used by row taps and by the call-details menu
	 * command.
	 */
	public CallHistoryTab(Context context, OnShowCallLogContactCardListener showContactCardListener) {
		super(context);
		this.ctx = context;
		this.showContactCardListener = showContactCardListener;
		initView();
	}
	
	public CallHistoryTab(Context context, OnShowCallLogContactCardListener showContactCardListener,
			AttributeSet attrs) {
		super(context, attrs);
		this.ctx = context;
		this.showContactCardListener = showContactCardListener;
		initView();
	}

	/**
	 * initView inflates whatever this returns. A different layout must still contain every id
	 * looked up in initView and onInitControls, because those results are cast and used without
	 * null checks.
	 */
	protected int onGetLayoutResId() {
		return R.layout.call_log_tab;
	}

	/**
	 * Inflates with attachToRoot true, so the layout's views become children of this tab before
	 * findViewById runs. onInitControls must come after that inflation.
	 */
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(onGetLayoutResId(), this, true);

		callLogsEmptyText     = (TextView) findViewById(R.id.callLogsEmptyText);
		callLogTypeSwitcherBar = (CallLogTypeSwitcherBar) findViewById(R.id.call_log_type_switcher_bar);
		callLogTypeSwitcherBar.setFilterChangedListener(this);
		callLogTypeSwitcherBar.setDeleteCallLogsListener(this);
		// Only the received and placed filters are hidden. showList still maps both values if the
		// bar ever reports them.
		callLogTypeSwitcherBar.hideRecievedFilter();
		callLogTypeSwitcherBar.hidePlacedFilter();
		
		onInitControls();

	}

	protected void onInitControls() {
		callLogListView = (ListView) findViewById(R.id.callloglist);
		callLogListView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
						// Taps are ignored while hasContextMenu reports an open menu, so a row tap
						// does not open the contact card on top of the action dialog.
						if (!hasContextMenu()) {
							final CallLogInfo listDataEntry = (CallLogInfo) adapter
									.getItemAtPosition(position);
							if (listDataEntry != null) {
								showContactCardListener.onShowCallLogContactCard(CallHistoryTab.this, listDataEntry);
							}
						}
					}
				});

		// Long presses on the list reach onCreateContextMenu below. That method shows its own
		// dialog instead of filling the system menu.
		callLogListView.setOnCreateContextMenuListener(this);

		View emptyCallLogs = findViewById(R.id.emptyCallLogs);
		// The ListView shows this view in place of rows whenever its adapter is missing or has no
		// items.
		callLogListView.setEmptyView(emptyCallLogs);

		tv_loadingcallhistory = (TextView) findViewById(R.id.loadingcallhistory);
		
		mProgressBarWidget = (LinearLayout)findViewById(R.id.loadingprogressbarwidget);
		// Stays hidden until onTabSelected posts it visible, and is hidden again when a download
		// finishes or fails.
		mProgressBarWidget.setVisibility(View.GONE);
	}

	@Override
	public void updateState(boolean contactChooserMode) {
		// currentState is read by showList to hide the row call buttons and by onCreateContextMenu
		// to suppress the action dialog. The refresh rebuilds the rows under the new state.
		if (contactChooserMode)
			currentState = STATE_INCALL_CONTACT_CHOOSER;
		else
			currentState = STATE_DEFAULT;
		onRefresh();
	}

	@Override
	public void onTabSelected() {
		Log.started(TAG, "onTabSelected()#started");
		
		// The progress bar is shown through uiHandler rather than directly, because the delete
		// threads also call onTabSelected off the UI thread.
		showProgressBar();
		
		// The missed-call notification is cleared only when the application still counts new
		// missed calls, and this happens before the reload starts.
		if(ClientCommonApplication.getInstance().getNewMissedCallsCount()>0) {
			ClientCommonApplication.getInstance().getAppNotificationManager().cancelMissedCallsNotification();
		}
		onRefresh();
		Log.finished(TAG, "onTabSelected()#finished");
	}

	@Override
	public void onTabUnselected () {
		Log.finished(TAG, "onTabUnselected");
		// Clears the missed-call notification again on leaving the tab if the count is still above
		// zero.
		if(ClientCommonApplication.getInstance().getNewMissedCallsCount()>0) {
			ClientCommonApplication.getInstance().getAppNotificationManager().cancelMissedCallsNotification();
		}
	}
	
	private void showProgressBar() {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressBarWidget.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onClear() {

	}

	@Override
	public void onRefresh() {

		// Loads the log off the UI thread and replaces callLogData with the server result. Contact
		// names are filled in here, before callLogData is replaced and the list shown, so rows
		// never show a name that is later resolved. Every view change goes back through uiHandler.
		Thread downloadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication app = ClientCommonApplication.getInstance();
				try {
					final CallLogData newCallLogData;
					// The license decides which request fills the list. Both results go through
					// the same name resolution and display path.
					if(LicenseManager.getInstance().isEnhancedCallogsLicensed()) {
						newCallLogData = app.getXsiRequestManager().getEnhancedCallLogRequest();
					} else {
						newCallLogData = app.getXsiRequestManager().getCallLogServiceRequest();
					}

					//Resolve Contact Names for all entries.
					for(CallLogInfo callLogInfo : newCallLogData.getAllCallLogs()) {
						String enhancedName = callLogInfo.getEnhancedName();
						
						// The check is case-insensitive, so "Unavailable" or "UNAVAILABLE" from
						// the server counts as no name. Example: an entry named "unavailable"
						// whose number matches an address book contact takes that contact's
						// display name. Because the name is then no longer empty, the local
						// contacts lookup below is skipped.
						if(TextUtils.isEmpty(enhancedName) || "unavailable".equalsIgnoreCase(enhancedName)) {
							//Try to resolve by XMPP Number if available
							final ExtendedContact addressbookContact = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getContactByNumber(callLogInfo.getEnhancedNumber());
							if(addressbookContact != null) {
								enhancedName = ContactUtils.getDisplayName(addressbookContact);
								callLogInfo.setEnhancedName(enhancedName);
							}
						}
						
						if(TextUtils.isEmpty(enhancedName) || "unavailable".equalsIgnoreCase(enhancedName)) {
							//Try to resolve by Local Contacts if available
							final String contactNameByPhone = ((new LocalContactsManager(ctx)).getContactNameByPhone(callLogInfo.getEnhancedNumber()));
							if(!TextUtils.isEmpty(contactNameByPhone)) {
								enhancedName = contactNameByPhone;
								callLogInfo.setEnhancedName(enhancedName);
							}
						}
					}

					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							// The data is swapped on the UI thread, so showList and the adapter
							// only ever read callLogData there. The filter is read at post time,
							// so a filter change made during the download is respected.
							callLogData = newCallLogData;
							mProgressBarWidget.setVisibility(View.GONE);
							showList(callLogTypeSwitcherBar.getCurrentFilter());
						}
					});

				} catch (XsiException ex) {
					// On failure the user gets a toast and the spinner is hidden. callLogData and
					// the visible rows keep their previous contents.
					XsiErrorToastUtil.showToast(app, ex);
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							mProgressBarWidget.setVisibility(View.GONE);
						}
					});
				}
			}

		}, "XsiCallHistorDownloadThread");
		// Each call starts a new thread. Overlapping refreshes each post their own result, and the
		// one posted last is what stays on screen.
		downloadThread.start();		
	}

	@Override
	public void onChangeViewOrientation(int newOrientation) {

	}

	private void showList(int filterType) {
		ArrayList<CallLogInfo> results = null;
		if (callLogData != null) {
			// Filter value 16 selects all entries, as does any value not matched below. Example:
			// CallLogInfo.MISSED returns getMissedCallLogs().
			if (16 == filterType) {
				results = callLogData.getAllCallLogs();
			} else if (CallLogInfo.MISSED == filterType) {
				results = callLogData.getMissedCallLogs();
			} else if (CallLogInfo.PLACED == filterType) {
				results = callLogData.getPlacedCallLogs();
			} else if (CallLogInfo.RECEIVED == filterType){
				results = callLogData.getReceivedCallLogs();
			} else {
				results = callLogData.getAllCallLogs();
			}
		}
		// A null list, from missing data or from a getter, becomes an empty list. The adapter's
		// getCount calls size() without a null check.
		if(null==results) {
			results = new ArrayList<CallLogInfo>();
		}

		if (null == callLogExListAdapter) {
			callLogExListAdapter = new CallLogExListAdapter(getContext(), results);
			// The call option is refreshed on every call because updateState can change
			// currentState between loads.
			callLogExListAdapter.	showCallOption (currentState == STATE_DEFAULT);
			callLogListView.setAdapter(callLogExListAdapter);
		} else {
			callLogExListAdapter.showCallOption (currentState == STATE_DEFAULT);
			// The outer class writes the adapter's private list directly. The existing adapter,
			// and its selected entry, stays attached to the ListView.
			callLogExListAdapter.calllogArrayList = results;
			callLogExListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn) {
		// The dialog opens only for long presses on the call log list with adapter position info,
		// and never in contact chooser mode.
		if(v != callLogListView) {
			return;
		}
		if(!(menuInfoIn instanceof AdapterView.AdapterContextMenuInfo)) {
			return;
		}

		if(currentState == STATE_INCALL_CONTACT_CHOOSER) {
			return;
		}

		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfoIn;
		final CallLogInfo entry = (CallLogInfo)callLogListView.getItemAtPosition(info.position);
		if(entry != null) {
			final ArrayList<DialogListItem> list = new ArrayList<DialogListItem>();
			final String number = entry.getEnhancedNumber();
			// Voice and video items need a non-null number that passes isGlobalPhoneNumber, plus
			// the matching license. Details and Remove are always offered. Example: a number of
			// "Anonymous" contains letters, fails the check, and leaves a two-item menu.
			if (number != null && PhoneNumberUtils.isGlobalPhoneNumber(number)) { 
				if(LicenseManager.getInstance().canCall()) {
					list.add(new DialogListItem(ctx.getString(R.string.contextmenu_voicecall), CONTACT_COMMAND_CALL) );
				}
				if(LicenseManager.getInstance().isVideoLicensed()) {
					list.add(new DialogListItem(ctx.getString(R.string.contextmenu_videocall), CONTACT_COMMAND_VIDEO_CALL) );
				}
			}
			list.add(new DialogListItem(ctx.getString(R.string.contextmenu_call_details), CONTACT_COMMAND_CONTACT_CARD));
			list.add(new DialogListItem(ctx.getString(R.string.remove), CONTACT_COMMAND_DELETE_LOGS) );


			final DialogListAdapter adapter = new DialogListAdapter(ctx, list);
			final ListView listView = new ListView(ctx);
			listView.setDivider(ContextCompat.getDrawable(ctx, R.color.listitem_divider_color));
			listView.setDividerHeight(1);
			listView.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.listview_background));
			listView.setAdapter(adapter);

    		final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(ctx);
    		// The title goes through getCallLogName, so placeholder names show the localized
    		// unavailable text.
    		builder.setTitle(getCallLogName(entry, ctx))
    		.setContentView(listView)
    		.setCancelable(true)
    		.setCanceledOnTouchOutside(true);

    		// Stored in the inherited contextMenu field so that dismissContextMenu and
    		// hasContextMenu can see it.
    		contextMenu = builder.build();

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The command comes from the dialog adapter's item at the tapped position. The
					// dialog is dismissed before the action runs.
					final int action = adapter.getItem(position).getCommand();

					dismissContextMenu();
					onSelectCallLogContextMenuItem(entry, action);
				}
			});

	    	contextMenu.show();
		}
	}

	public void onSelectCallLogContextMenuItem(CallLogInfo  entry, int action) {

		// Any command not listed is ignored. The delete command goes to onDeleteCallLog, which
		// works on its own thread without asking for confirmation.
		final CallHelper callHelper = new CallHelper(getContext());

		switch (action) {
		case CONTACT_COMMAND_CALL:
			callHelper.makeVoiceCall(entry.getEnhancedNumber());
			break;
		case CONTACT_COMMAND_VIDEO_CALL:
			callHelper.makeVideoCall(entry.getEnhancedNumber());
			break;
		case CONTACT_COMMAND_CONTACT_CARD:
			showContactCardListener.onShowCallLogContactCard(CallHistoryTab.this, entry);
			break;
		case CONTACT_COMMAND_DELETE_LOGS:
			onDeleteCallLog(entry);
			break;
		default:
			break;
		}

	}


	@Override
	public void onLanguageChanged() {
		// Texts set from the layout stay in the old language, so they are set again here.
		// notifyDataSetChanged makes getView re-read the localized name, number and date strings.
		if (callLogsEmptyText != null) {
			callLogsEmptyText.setText(R.string.calllognull);
		}
		if (tv_loadingcallhistory != null) {
			tv_loadingcallhistory.setText(R.string.loadingcallhistory);
		}
		if (callLogExListAdapter != null) {
			callLogExListAdapter.notifyDataSetChanged();
		}
		if (callLogTypeSwitcherBar != null) {
			callLogTypeSwitcherBar.onLanguageChanged();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the delete-all item is handled here. Returning false for any other item leaves it
		// to other menu handlers, following the Android options menu contract.
		boolean bMenuItemSelected = false;
		
		if (item.getItemId() == R.id.delete_all_logs)
		{
			deleteAllCallLogs();			
			bMenuItemSelected = true;
		}
		
		return bMenuItemSelected;
	}

	private void deleteAllCallLogs() {
		// Nothing is deleted until the user confirms. Cancel only closes the dialog.
		ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getContext());
		builder.setTitle(getContext().getString(R.string.delete_call_history));
		builder.setMessage(getContext().getString(R.string.confirm_call_history_deletion));

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				
				final ProgressDialog progressDialog = ProgressDialog.show(ctx, "", ctx.getString(R.string.processing), true);
				
				new Thread("Delete Call logs thread") {
					@Override
					public void run() {
						ClientCommonApplication app = ClientCommonApplication.getInstance();
						try {
							// With the enhanced license, filter 16 deletes every enhanced entry,
							// and the missed, received and placed filters delete only that type.
							// Example: the missed filter calls
							// deleteEnhancedCallLogRequest(CallLogInfo.MISSED). Without the
							// license, deleteCallLogRequest runs whatever the filter is.
							if(LicenseManager.getInstance().isEnhancedCallogsLicensed()) {

								int type = callLogTypeSwitcherBar.getCurrentFilter();

								if(16 == type) {
										app.getXsiRequestManager().deleteAllEnhancedCallLogRequest();
								} else {
										int callLogType = -1;
										if(CallLogInfo.MISSED == type) {
											callLogType = CallLogInfo.MISSED;
										} else if(CallLogInfo.RECEIVED==type) {
											callLogType = CallLogInfo.RECEIVED;
										} else if(CallLogInfo.PLACED==type) {
											callLogType = CallLogInfo.PLACED;
										}
										app.getXsiRequestManager().deleteEnhancedCallLogRequest(callLogType);
								}

							} else {
								app.getXsiRequestManager().deleteCallLogRequest();
							}
						} catch (XsiException ex) {
							XsiErrorToastUtil.showToast(app, ex);
						}
						// Reached after success or failure alike. The reload starts first, and
						// then both dialogs are closed from this worker thread.
						onTabSelected();
						dialog.dismiss();
						progressDialog.dismiss();
					}
				}.start();
				
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		ThemedAlertDialog dialog = builder.build();
		dialog.show();
	}

	@Override
	public void onFilterChanged(int oldFilter, int newFilter) {
		// Only the data already loaded is filtered again. No new server request is made.
		showList(newFilter);
	}

	@Override
	public void onDeleteAllCallLogs() {
		// The bar's delete-all request takes the same confirmation path as the options menu item.
		deleteAllCallLogs();
	}

	@Override
	public void onDeleteCallLog(final CallLogInfo callLogInfo) {
		// Unlike delete-all, there is no confirmation step. The spinner is shown at once, and the
		// worker thread closes it and reloads whether or not the delete failed.
		final ProgressDialog progressDialog = ProgressDialog.show(ctx, "", ctx.getString(R.string.processing),true);
		new Thread() {
			@Override
			public void run() {
				ClientCommonApplication app = ClientCommonApplication.getInstance();
				try {
					app.getXsiRequestManager().deleteUserCallLogRequest(callLogInfo);
				} catch (XsiException ex) {
					XsiErrorToastUtil.showToast(app, ex);
				}
				progressDialog.dismiss();
				onTabSelected();
			}
		}.start();
	}

	@Override
	public void onSelection(CallLogInfo callLogInfo) {
		// A selection made before any adapter exists is dropped. Once set, it survives later list
		// swaps because showList keeps the same adapter.
		if(callLogExListAdapter != null) {
			callLogExListAdapter.setSelection(callLogInfo);
		}
	}

	@Override
	public void onRemoveSelection() {
		if(callLogExListAdapter != null) {
			callLogExListAdapter.removeSelection();
		}
	}

	/**
	 * Returns a proper name for the  call Log entry
	 * @param callLogInfo the callLog Info
	 * @param ctx the Context
	 * @return the proper text for callLogInfo
	 */
	public static String getCallLogName(CallLogInfo callLogInfo, Context ctx) {

		// A null or empty name, or any placeholder value in any letter case, becomes
		// R.string.unavailable. Example: "PRIVATE" shows the unavailable text, while a resolved
		// display name is returned unchanged.
		String res = callLogInfo.getEnhancedName();

		if (TextUtils.isEmpty(res) || CALL_LOG_UNAVAILABLE.equalsIgnoreCase(res) ||
				CALL_LOG_PRIVATE.equalsIgnoreCase(res) ||
				CALL_LOG_ANONYMOUS.equalsIgnoreCase(res)) {
			res = ctx.getString(R.string.unavailable);
		}

		return res;
	}

	/**
	 * Uses the same placeholder test as getCallLogName. The flag picks between R.string.no_number
	 * and an empty string, and the row adapter passes false, so such rows show no number text.
	 */
	public static String getCallLogNumber(CallLogInfo callLogInfo, Context ctx, 
			boolean useNoNumberString) {
		String phoneNumber = callLogInfo.getEnhancedNumber();

		if (TextUtils.isEmpty(phoneNumber) || CALL_LOG_UNAVAILABLE.equalsIgnoreCase(phoneNumber) ||
				CALL_LOG_PRIVATE.equalsIgnoreCase(phoneNumber) ||
				CALL_LOG_ANONYMOUS.equalsIgnoreCase(phoneNumber)) {

			if ( useNoNumberString ) {
				phoneNumber = ctx.getString(R.string.no_number);
			}
			else {
				phoneNumber = "";
			}

		}

		return phoneNumber;
	}

	/**
	 * Call Log List Adapter.
	 *
	 */
	public static class CallLogExListAdapter
	extends BaseAdapter {
		/**
		 * showList overwrites this from currentState before every use. When it is false, getView
		 * hides every row's call button.
		 */
		private boolean showCallOption = true;
		private Context ctx;
		/**
		 * Must never be null, because getCount calls size() on it. showList guarantees this for
		 * every list it assigns.
		 */
		private ArrayList<CallLogInfo> calllogArrayList;
		private LayoutInflater mInflater;

		private Drawable huntCallsDrawable;
		private Drawable missedCallsDrawable;
		private Drawable placedCallsDrawable;
		private Drawable receivedCallsDrawable;

		/**
		 * Compared with equals in populateItemSelection. Null means no row is highlighted.
		 */
		private CallLogInfo mSelectedCallLog;

		/**
		 * The four type icons are loaded once here and shared by every row this adapter binds.
		 */
		public CallLogExListAdapter(Context context, ArrayList<CallLogInfo> results) {
			ctx = context;
			calllogArrayList = results;
			mInflater = LayoutInflater.from(context);

			huntCallsDrawable = ContextCompat.getDrawable(context, R.drawable.hunt_group);
			missedCallsDrawable = ContextCompat.getDrawable(context, R.drawable.missed);
			placedCallsDrawable = ContextCompat.getDrawable(context, R.drawable.outgoing);
			receivedCallsDrawable = ContextCompat.getDrawable(context, R.drawable.incoming);
		}

		/**
		 * The view holder for the call log entry
		 *
		 */
		static class ViewHolder {
			TextView nameTextView;
			TextView numberTextView;
			TextView dateTextView;
			ImageView callLogTypeImageView;
			LinearLayout voiceCallLayout;
			ImageButton buttonCallVoice;
		}

		@Override
		public int getCount() {
			return calllogArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return calllogArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the id, so ids do not follow entries when showList swaps the
			// list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.call_log_entry, null);
				// Creates a ViewHolder and store references to the children views
				holder = new ViewHolder();
				holder.nameTextView = (TextView) convertView.findViewById(R.id.call_log_name_text_view);
				holder.numberTextView = (TextView) convertView.findViewById(R.id.call_log_number_text_view);
				holder.dateTextView = (TextView) convertView.findViewById(R.id.call_log_date_text_view);
				holder.callLogTypeImageView = (ImageView) convertView.findViewById(R.id.call_log_type_image_view);
				holder.voiceCallLayout = (LinearLayout) convertView.findViewById(R.id.voiceCallLayout);
				holder.buttonCallVoice = (ImageButton) convertView.findViewById(R.id.buttonCallVoice);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews
				// and ImageView.
				holder = (ViewHolder) convertView.getTag();
			}

			final CallLogInfo callLogInfo = calllogArrayList.get(position);

			String callLogName = getCallLogName(callLogInfo, ctx);
			
			holder.nameTextView.setText(callLogName);

			String callLogNumber = getCallLogNumber(callLogInfo, ctx, false);
			// Hunt group rows append a separator and the redirecting name to the number. A row
			// whose number maps to an empty string then shows only that suffix.
			if(callLogInfo.isHuntGroup()) {
				callLogNumber += " \u21E2 "+callLogInfo.getRedirectingName();
			}
			holder.numberTextView.setText(callLogNumber);

			holder.dateTextView.setText(formatTime(callLogInfo.getTime()));

			// The hunt group icon needs both the enhanced and the hunt group flags. Otherwise
			// missed beats placed, and anything else shows as received. Each icon also gets a
			// matching content description.
			if(callLogInfo.isEnhanced() && callLogInfo.isHuntGroup()) {
				holder.callLogTypeImageView.setImageDrawable(huntCallsDrawable);
				holder.callLogTypeImageView.setContentDescription(ctx.getString(R.string.hunt_group));
			} else if(callLogInfo.isMissed()) {
				holder.callLogTypeImageView.setImageDrawable(missedCallsDrawable);
				holder.callLogTypeImageView.setContentDescription(ctx.getString(R.string.missed));
			} else if(callLogInfo.isPlaced()) {
				holder.callLogTypeImageView.setImageDrawable(placedCallsDrawable);
				holder.callLogTypeImageView.setContentDescription(ctx.getString(R.string.placed));
			} else {
				holder.callLogTypeImageView.setImageDrawable(receivedCallsDrawable);
				holder.callLogTypeImageView.setContentDescription(ctx.getString(R.string.received));
			}

			// The listener is rebuilt on every bind because rows are recycled, and it must dial
			// the number of the entry currently shown.
			holder.buttonCallVoice.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CallHelper helper = new CallHelper(ctx);
					helper.makeVoiceCall(callLogInfo.getEnhancedNumber());

				}
			});

			holder.buttonCallVoice.setContentDescription(ctx.getString(R.string.call) + " " + callLogName);

			if ( showCallOption ) {
				final String number = callLogInfo.getEnhancedNumber();
				
				// This is the same number and license test that adds the voice item to the action
				// dialog, so the row button and the menu item agree.
				if (number != null && PhoneNumberUtils.isGlobalPhoneNumber(number) && LicenseManager.getInstance().canCall()) {
					holder.voiceCallLayout.setVisibility(View.VISIBLE);
				} else {
					holder.voiceCallLayout.setVisibility(View.GONE);
				}
			}
			else {
				holder.voiceCallLayout.setVisibility(View.GONE);
			}

			// The background is set on every bind so that a recycled row never keeps another
			// entry's highlight.
			populateItemSelection(convertView, callLogInfo);
			
			return convertView;
		}

		private void populateItemSelection(View convertView, CallLogInfo callLogInfo) {
			if(callLogInfo.equals(mSelectedCallLog)) {
				convertView.setBackgroundResource(R.drawable.listitem_background_selected);
			} else {
				convertView.setBackgroundResource(R.drawable.listitem_background);
			}
		}

		public void setSelection(CallLogInfo callLogInfo) {
			mSelectedCallLog = callLogInfo;
			// notifyDataSetChanged rebinds the visible rows so their backgrounds follow the new
			// selection.
			notifyDataSetChanged();
		}
		
		public void removeSelection() {
			mSelectedCallLog = null;
			notifyDataSetChanged();
		}

		public void showCallOption (boolean show) {
			showCallOption = show;
		}

		/**
		 * Returns the formatted string describing the given date.
		 * @param date the call time, may be null
		 * @return the formatted text, or an empty string if date is null
		 */
		private String formatTime(final Date date) {
			// A null date gives an empty string. Today's calls show only the time and older calls
			// show the date and time. If formatting with arguments throws, the resource without
			// arguments is used instead.
			StringBuilder timeBuilder = new StringBuilder();
			if (date != null) {
				long dateInMillis = date.getTime();
				if(DateUtils.isToday(dateInMillis)) {
					String todayFormattedString;
					try {
						todayFormattedString = ctx.getString(R.string.calllog_title_today, DateFormat.getTimeInstance().format(date));
					} catch (Exception e) {
						todayFormattedString = ctx.getString(R.string.calllog_title_today);
					}
					timeBuilder.append(todayFormattedString);
				} else {
					String notTodayFormattedString;
					try {
						notTodayFormattedString = ctx.getString(R.string.calllog_title_not_today, DateFormat.getDateInstance().format(date), DateFormat.getTimeInstance().format(date));
					} catch (Exception e) {
						notTodayFormattedString = ctx.getString(R.string.calllog_title_not_today);
					}
					timeBuilder.append(notTodayFormattedString);
				}
			}
			return timeBuilder.toString();
		}

	}

}
