/*
 * Shows the details of one call log entry and the actions that can be taken on it. newInstance
 * hands the fragment its entry and two listeners. onCreate restores the entry after the system
 * recreates the fragment and finishes the activity when no user is logged in. onCreateView binds
 * the views, makes this fragment their single click handler, and fills them through
 * initCallLogInfoUI. The same fill runs again when updateCallLogInfo swaps in a new entry. Phones
 * get their own toolbar and tablets use the activity's options menu, and both send item clicks to
 * onOptionsItemSelected.
 */
package com.belrito.android.common.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.listener.OnDeleteCallLogsListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.welmelin.android.common.tab.CallHistoryTab;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.PhoneBookUtils;
import com.welmelin.android.common.util.StringUtils;

import java.text.DateFormat;
import java.util.Date;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * onClick tells the registered views apart by comparing references, so each button field must hold
 * the exact view that onCreateView registered.
 */
public class ViewCallLogContactFragment extends SelectableFragment implements View.OnClickListener,
    OnLanguageChangedListener {

  /** Class name/tag used by Logcat. */
  private static final String TAG = Log.getTagUI(ViewCallLogContactFragment.class);
  /** State key of the entry, which a fragment recreated by the system reads back. */
  private static final String STATE_CALL_LOG_INFO = "call_log_info";
  // Call log
  private ImageButton btnVoiceCall;
  /**
   * Shown only for a global number when calling is allowed and video is licensed.
   */
  private ImageButton btnVideoCall;
  /** Add contact button. */
  private ImageButton addToContactsButton;
  private TextView addToContactTextView;
  /** Add contact layout. */
  private LinearLayout add_local_layout;
  /**
   * Hidden together with add_local_layout when the entry has no global phone number.
   */
  private LinearLayout sms_layout;
  /**
   * Hidden when formatTime returns an empty string, which happens only when the entry has no time.
   */
  private LinearLayout time_layout;
  // IM Buddy
  private View addToBuddiesLayout;
  private ImageButton addToBuddiesButton;
  private TextView add_to_im_buddies;
  /** Send SMS MMS button.**/
  private ImageButton sendSmsMmsButton;
  private TextView send_sms_mms;
  private TextView nametxt;
  private TextView hunt_group;
  private TextView phonelink;
  private TextView call_time;
  private TextView phoneno;
  private ImageView callLogTypeIcon;
  /**
   * Entry being shown. It is saved under STATE_CALL_LOG_INFO, and onCreateView, onClick and
   * onLanguageChanged read it without a null check.
   */
  private CallLogInfo callLogInfo;
  private LinearLayout contactcardlayout;
  /**
   * May be null, and onOptionsItemSelected checks it before reporting a deletion.
   */
  private OnDeleteCallLogsListener callLogChangedListener;
  /** Main toolbar. */
  private Toolbar toolbar;

  /** Creates a new instance. */
  public static ViewCallLogContactFragment newInstance(final CallLogInfo callLogInfo,
      final OnDeleteCallLogsListener callLogChangedListener, final SelectionListener listener) {
    ViewCallLogContactFragment fragment = new ViewCallLogContactFragment();
    // The entry must be set before onCreateView, which reads it without a null check; a fragment
    // recreated by the system gets it back from its saved state in onCreate.
    fragment.setCallLogInfo(callLogInfo);
    fragment.setCallLogChangedListener(callLogChangedListener);
    fragment.setSelectionListener(listener);
    return fragment;
  }

  private void setCallLogInfo(final CallLogInfo callLogInfo) {
    this.callLogInfo = callLogInfo;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Pairs with the read in onCreate, which casts the value under the same key back to
    // CallLogInfo.
    outState.putSerializable(STATE_CALL_LOG_INFO, callLogInfo);
  }

  private void setCallLogChangedListener(final OnDeleteCallLogsListener callLogChangedListener) {
    this.callLogChangedListener = callLogChangedListener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The entry is restored before the login check, so it is already in place if the fragment goes
    // on to build its view.
    if (savedInstanceState != null) {
      setCallLogInfo((CallLogInfo) savedInstanceState.getSerializable(STATE_CALL_LOG_INFO));
    }
    // When logged out, the activity is finished. The options menu is only turned on for tablets
    // because phones inflate the same menu into their own toolbar.
    if (!ClientCommonApplication.getInstance().isLoggedIn()) {
      getActivity().finish();
    } else {
      if (ClientCommonApplication.getInstance().isTablet()) {
        setHasOptionsMenu(true);
      }
    }
  }

  /** Called to create the content view for this Fragment. */
  @SuppressWarnings("deprecation")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    // Not attached to the container here, because the fragment manager adds the returned view
    // itself.
    View view = inflater.inflate(R.layout.directory_calllog_fragment, container, false);

    initToolbar(view);

    contactcardlayout = (LinearLayout) view.findViewById(R.id.directory_contactcard);
    ViewCompat.setImportantForAccessibility(contactcardlayout,
        ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
    callLogTypeIcon = (ImageView) view.findViewById(R.id.call_Log_type_icon);
    nametxt = (TextView) view.findViewById(R.id.name);
    hunt_group = (TextView) view.findViewById(R.id.hunt_group);
    phonelink = (TextView) view.findViewById(R.id.phoneno_link);
    sendSmsMmsButton = (ImageButton) view.findViewById(R.id.send_sms_mms_button);
    btnVoiceCall = (ImageButton) view.findViewById(R.id.voice_call);
    btnVideoCall = (ImageButton) view.findViewById(R.id.video_call);
    addToContactsButton = (ImageButton) view.findViewById(R.id.addtocontact);
    addToContactTextView = (TextView) view.findViewById(R.id.add_to_contact_textview);
    call_time = (TextView) view.findViewById(R.id.call_time);
    phoneno = (TextView) view.findViewById(R.id.phoneno);
    add_to_im_buddies = (TextView) view.findViewById(R.id.add_to_im_buddies);
    send_sms_mms = (TextView) view.findViewById(R.id.send_sms_mms);
    sms_layout = (LinearLayout) view.findViewById(R.id.sms_layout);
    add_local_layout = (LinearLayout) view.findViewById(R.id.add_local_layout);
    time_layout = (LinearLayout) view.findViewById(R.id.time_layout);
    addToBuddiesLayout = view.findViewById(R.id.add_to_im_buddies_layout);
    addToBuddiesButton = (ImageButton) view.findViewById(R.id.addtoimbuddies);

    // Every button sends its clicks to this fragment's onClick.
    btnVideoCall.setOnClickListener(this);
    btnVoiceCall.setOnClickListener(this);
    sendSmsMmsButton.setOnClickListener(this);
    addToContactsButton.setOnClickListener(this);
    contactcardlayout.setOnClickListener(this);
    addToBuddiesButton.setOnClickListener(this);

    // Must run after all the lookups above, because it writes into those views.
    initCallLogInfoUI();

    if (ClientCommonApplication.getInstance().getUCConfiguration().isAddCallogToBuddiesEnabled()) {
      addToBuddiesLayout.setVisibility(View.VISIBLE);
    } else {
      addToBuddiesLayout.setVisibility(View.GONE);
    }
    return view;
  }

  /**
   * Initializes the main toolbar and sets back navigation.
   * 
   * @param view
   */
  private void initToolbar(View view) {
    // On tablets nothing happens here, so toolbar stays null and onCreateOptionsMenu supplies the
    // menu instead.
    if (!ClientCommonApplication.getInstance().isTablet()) {
      toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
      toolbar.setVisibility(View.VISIBLE);
      toolbar.inflateMenu(R.menu.contactcard);
      // Prunes the freshly inflated menu right away through onPrepareOptionsMenu.
      updateToolbar();
      toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
          // Toolbar items go through the same handler as tablet menu items, so removal behaves the
          // same on both.
          return onOptionsItemSelected(item);
        }
      });
      toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
      toolbar.setTitle(R.string.contextmenu_call_details);
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          getActivity().onBackPressed();
        }
      });
    }
  }

  @Override
  public void updateToolbar() {
    // Invalidating makes the activity rebuild its menu on tablets. The phone toolbar's menu is
    // pruned directly below.
    if (getActivity() != null) {
      getActivity().supportInvalidateOptionsMenu();
    }
    if (toolbar != null) {
      onPrepareOptionsMenu(toolbar.getMenu());
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    if (ClientCommonApplication.getInstance().isTablet()) {
      inflater.inflate(R.menu.contactcard, menu);
      super.onCreateOptionsMenu(menu, inflater);
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // Drops the favorite, subscribe and edit items, which leaves remove among the remaining
    // actions. Each removal is guarded by findItem, so calling this more than once is harmless.
    MenuItem item = menu.findItem(R.id.favorite);
    if (item != null) {
      menu.removeItem(R.id.favorite);
    }
    item = menu.findItem(R.id.subscribe);
    if (item != null) {
      menu.removeItem(R.id.subscribe);
    }
    item = menu.findItem(R.id.edit);
    if (item != null) {
      menu.removeItem(R.id.edit);
    }
  }

  /** Called when a menu item is selected. */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Log.started(TAG, "onOptionsItemSelected()#started   item=" + item);

    // The superclass result is ignored. Only this method's own check decides whether the item was
    // handled.
    super.onOptionsItemSelected(item);

    boolean handled = false;

    // Remove
    if (item.getItemId() == R.id.remove) {

      // The listener is told about the deletion before navigating back, while the entry is still
      // set.
      if (callLogChangedListener != null) {
        callLogChangedListener.onDeleteCallLog(callLogInfo);
      }

      // Go back
      final FragmentActivity activity = getActivity();
      // Back navigation is skipped when the fragment is detached or the activity is gone or
      // finishing, so a late menu click cannot act on a closing screen.
      if (!isDetached() && activity != null && !activity.isFinishing()) {
        activity.onBackPressed();
      }
      // Only the remove item is reported as handled, and any other item returns false.
      handled = true;
    }

    return handled;
  }

  private void initCallLogInfoUI() {
    // Without an activity nothing is updated, including the selection callback at the end.
    final FragmentActivity activity = getActivity();
    if (activity != null) {

      // Set call log icon
      if (callLogInfo.isEnhanced() && callLogInfo.isHuntGroup()) {
        callLogTypeIcon.setImageResource(R.drawable.hunt_group);
      } else if (callLogInfo.isMissed()) {
        callLogTypeIcon.setImageResource(R.drawable.missed);
      } else if (callLogInfo.isReceived()) {
        callLogTypeIcon.setImageResource(R.drawable.incoming);
      } else if (callLogInfo.isPlaced()) {
        callLogTypeIcon.setImageResource(R.drawable.outgoing);
      }

      // Set call time
      String strCallTime = formatTime(callLogInfo.getTime());

      // Hide layout is time empty
      if (TextUtils.isEmpty(strCallTime)) {
        time_layout.setVisibility(View.GONE);
      } else {
        time_layout.setVisibility(View.VISIBLE);
      }

      // Add call duration to UI
      if (callLogInfo.isEnhanced()) {
        String duration = callLogInfo.getCallDuration();
        if (!StringUtils.isEmpty(duration)) {
          strCallTime += " \u00b7 " + duration;
        }
      }

      call_time.setText(strCallTime);

      // Used only for the global-number test below. The click actions read the number from the
      // entry again.
      String number = callLogInfo.getEnhancedNumber();

      // Set name
      nametxt.setText(CallHistoryTab.getCallLogName(callLogInfo, activity));

      // Set hunt group
      if (callLogInfo.isEnhanced() && callLogInfo.isHuntGroup()) {
        // Builds the to-label, a space and the redirecting name.
        hunt_group.setText(getString(R.string.to) + " " + callLogInfo.getRedirectingName());
        hunt_group.setVisibility(View.VISIBLE);
      } else {
        hunt_group.setText("");
        hunt_group.setVisibility(View.GONE);
      }

      phonelink.setText(CallHistoryTab.getCallLogNumber(callLogInfo, activity, true));

      // Configure call button if number is global phone number
      if (number != null && PhoneNumberUtils.isGlobalPhoneNumber(number)) {
        // Call with license check
        if (LicenseManager.getInstance().canCall()) {

          // Enable voice call
          btnVoiceCall.setVisibility(View.VISIBLE);

          // Configure video call button
          if (LicenseManager.getInstance().isVideoLicensed()) {
            btnVideoCall.setVisibility(View.VISIBLE);
          } else {
            btnVideoCall.setVisibility(View.GONE);
          }
        } else {
          // The voice button is made INVISIBLE so it keeps its space, while the video button is
          // removed from the layout.
          btnVoiceCall.setVisibility(View.INVISIBLE);
          btnVideoCall.setVisibility(View.GONE);
        }

        // Configure add contact layout, if contact are already saved, display save
        // contact layout
        if (PhoneBookUtils.contactExistsInPhonebook(activity, callLogInfo.getEnhancedNumber()) != null) {
          // Update icon
          addToContactsButton.setImageResource(R.drawable.contactcard_view_in_local);
          // Update text view
          addToContactTextView.setText(R.string.btn_view_local_contact);
        } else {
          // Update icon
          addToContactsButton.setImageResource(R.drawable.contactcard_add_contact);
          // Update text view
          addToContactTextView.setText(R.string.btn_search_addcontact);
        }
        sms_layout.setVisibility(View.VISIBLE);
        add_local_layout.setVisibility(View.VISIBLE);

      } else {
        btnVoiceCall.setVisibility(View.INVISIBLE);
        btnVideoCall.setVisibility(View.INVISIBLE);
        sms_layout.setVisibility(View.GONE);
        add_local_layout.setVisibility(View.GONE);
      }

      // Select call log
      onSelectCallLog(callLogInfo);
    }
  }

  /**
   * The listener is always replaced. The view is rebuilt only when the entry is a different
   * object, so changes made inside the same object are not redrawn here. The toolbar is refreshed
   * in both cases.
   */
  public void updateCallLogInfo(final CallLogInfo callLogInfo,
      final OnDeleteCallLogsListener callLogChangedListener) {
    this.callLogChangedListener = callLogChangedListener;
    if (this.callLogInfo != callLogInfo) {
      this.callLogInfo = callLogInfo;

      // Update fragment UI
      initCallLogInfoUI();
    }

    updateToolbar();
  }

  /** Called when the Fragment is visible to the user. */
  @Override
  public void onResume() {
    super.onResume();
    // Login is checked again on resume, so a session that ended while paused closes the screen.
    if (!ClientCommonApplication.getInstance().isLoggedIn()) {
      getActivity().finish();
    } else {
      // Refresh labels
      onLanguageChanged();

      // Announce for accessibility
      if (toolbar != null) {
        // Only phones announce, since the title lives on the fragment's own toolbar.
        ContextUtils.announceForAccessibilityCompat(getActivity(), getView(), toolbar.getTitle());
      }
    }
  }

  /** Called when a View has been clicked. */
  @Override
  public void onClick(View view) {
    // A new helper is made for every click, including clicks that start no call.
    CallHelper callHelper = new CallHelper(getActivity());
    if (view == btnVoiceCall) {
      callHelper.makeVoiceCall(callLogInfo.getEnhancedNumber());

    } else if (view == btnVideoCall) {
      callHelper.makeVideoCall(callLogInfo.getEnhancedNumber());

    } else if (view == sendSmsMmsButton) {
      ContextUtils.sendSmsMms(getActivity(), callLogInfo.getEnhancedNumber());

    } else if (view == addToContactsButton) {
      // Add/Update contact to phonebook
      PhoneBookUtils.addToNativePhonebook(getActivity(), callLogInfo.getEnhancedNumber(),
          callLogInfo.getEnhancedName(), null);
    } else if (view == addToBuddiesButton) {
      Intent intent = new Intent(getActivity(), ContactAddActivity.class);
      // Passes the entry's number and name to the add-buddy screen under these two keys.
      intent.putExtra("extra_number", callLogInfo.getEnhancedNumber());
      intent.putExtra("extra_name", callLogInfo.getEnhancedName());
      startActivity(intent);
    }
  }

  /**
   * Sets the time for a call in the call log
   * 
   * @param time The call time
   * 
   * @return The formated string.
   */
  private String formatTime(Date time) {
    // A null time produces an empty string, which onCreateView's fill uses to hide the time row.
    StringBuilder stringBuilder = new StringBuilder();
    if (time != null) {
      long dateInMillis = time.getTime();

      // Today's calls show only the time of day, and older calls show both the date and the time.
      if (DateUtils.isToday(dateInMillis)) {
        // Set message
        String titleToday = null;
        try {
          titleToday = getActivity().getString(R.string.calllog_title_today,
              DateFormat.getTimeInstance().format(time));
        } catch (Exception e) {
          titleToday = getActivity().getString(R.string.calllog_title_today);
        }
        stringBuilder.append(titleToday);

      } else {
        // Set message
        String titleNotToDay = null;
        try {
          titleNotToDay = getActivity().getString(R.string.calllog_title_not_today,
              DateFormat.getDateInstance().format(time), DateFormat.getTimeInstance().format(time));
        } catch (Exception e) {
          titleNotToDay = getActivity().getString(R.string.calllog_title_not_today);
        }
        stringBuilder.append(titleNotToDay);
      }
    }
    return stringBuilder.toString();
  }

  /** Called when the hidden state (as returned by isHidden() of the fragment has changed. */
  @Override
  public void onHiddenChanged(boolean hidden) {
    // Hiding clears the selection and showing reselects the entry, so selection follows
    // visibility.
    if (hidden) {
      onRemoveCallLogSelection();
    } else if (callLogInfo != null) {
      onSelectCallLog(callLogInfo);
    }
  }

  @Override
  protected View getFocusPool() {
    // Returns no view to the superclass.
    return null;
  }

  /** Called when the language has been changed. */
  @SuppressWarnings("deprecation")
  @Override
  public void onLanguageChanged() {
    final FragmentActivity activity = getActivity();
    if (activity != null) {
      // Configure add contact layout, if contact are already saved, display save
      // contact layout
      if (PhoneBookUtils.contactExistsInPhonebook(activity, callLogInfo.getEnhancedNumber()) != null) {
        // Update icon
        addToContactsButton.setImageResource(R.drawable.contactcard_view_in_local);
        // Update text view
        addToContactTextView.setText(R.string.btn_view_local_contact);
      } else {
        // Update icon
        addToContactsButton.setImageResource(R.drawable.contactcard_add_contact);
        // Update text view
        addToContactTextView.setText(R.string.btn_search_addcontact);
      }

      // Update labels
      phoneno.setText(R.string.phone);
      add_to_im_buddies.setText(R.string.btn_search_add_to_contacts);
      send_sms_mms.setText(R.string.send_personal_sms);

      // Resets the phone toolbar title in the current language, and tablets skip this because
      // toolbar is null.
      if (toolbar != null) {
        toolbar.setTitle(R.string.contextmenu_call_details);
      }
    }
  }
}
