/*
 * Shows one contact card for a directory, local or other contact and turns its buttons into voice
 * and video calls, SMS, phonebook adds, IM-buddy adds, chats and conference-room calls.
 * newInstance stores the contact, onCreateView binds every view field, and initContactInfoUI fills
 * them from the one shared contactInfo. initContactInfoUI must therefore run after all views are
 * bound. For a contact with a bridge id it starts BridgeIdLookupTask, whose result fills the room
 * row and sets bridgeNumber, which handleCallRoom later reads to pick its dialling path. The
 * onClick dispatcher compares the clicked view against the button fields and reads the same
 * contactInfo; onResume and onLanguageChanged re-apply state after the fragment returns.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.adapter.EmailListAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.contacts.NumberTypeMatcher;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.ContactAvatarManager;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.DirectoryInfoEventListener;
import com.belrito.android.common.listener.OnEmailSendButtonListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.task.ContactTask;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.view.UserDirectoryInfo;
import com.belrito.android.common.view.listener.OnContactAddListener;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.UCPhoneNumber;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.PhoneBookUtils;
import com.welmelin.android.common.util.StringUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ViewDirectoryContactFragment extends SelectableFragment implements
		View.OnClickListener, OnContactAddListener,
		DirectoryInfoEventListener, OnEmailSendButtonListener,
		OnLanguageChangedListener {

	public static final String TAG = ViewDirectoryContactFragment.class
			.getSimpleName();
	/** State key of the shown contact, which a fragment recreated by the system reads back. */
	private static final String STATE_CONTACT_INFO = "contact_info";
	/**
	 * Application context taken in onCreate, used for the e-mail adapter and for toasts, so those
	 * do not hold the activity.
	 */
	private Context mContext;
	private View sendSmsMmsLayout;
	private View mobileLayout;
	private View extensionLayout;
	private View numberLayout;
	private View emailLayout;
	private ImageView directoryIcon;
	private ListView emailListView;
	private TextView nametxt;
	private TextView hgName;
	private TextView extension_phonelink;
	private TextView number_phonelink;
	private TextView mobile_phonelink;
	private ImageButton sendSmsMmsButton;
	private ImageButton mobileBtnVoiceCall;
	private ImageButton mobileBtnVideoCall;
	private ImageButton extensionBtnVoiceCall;
	private ImageButton extensionBtnVideoCall;
	private ImageButton numberBtnVoiceCall;
	private ImageButton numberBtnVideoCall;
	private ImageButton myRoomBtnVoiceCall;
	private TextView mainNumberTextView;
	private ImageButton addToContactsButton;
	private ImageButton addToImBuddiesButton;
	private ImageButton startChatButton;
	private TextView imIDTextView;
	private View myRoomLayout;
	private TextView myRoomNumberTextView;
	/**
	 * The one contact shown; the UI, onClick and the lookup task all read it, and the task
	 * compares against it by identity to drop stale results.
	 */
	private ContactInfo contactInfo;
	private UserDirectoryInfo userDirectoryInfo;
	/**
	 * Shared avatar loader from the application, used only for local contacts, keyed by phone
	 * number.
	 */
	private ContactAvatarManager imageManager;
	/**
	 * Dialable bridge number from the last bridge lookup: the found number or extension, the
	 * bridge id itself when neither is set, or empty when the lookup returned nothing.
	 */
	private String bridgeNumber;
	/**
	 * Last started add-to-IM-buddies task, kept so onDestroy can dismiss its dialog.
	 */
	private ContactTask contactTask;
	private View addToContactsLayout;
	private TextView addToContactTextView;
	private TextView mobile_text;
	/**
	 * Bound in initContactInfoUI rather than onCreateView, so it stays null until the first fill;
	 * onContactSuccessfullyAdded checks for that.
	 */
	private LinearLayout addToImBuddiesLayout;
	private TextView extension_text;
	private TextView chat_id;
	private TextView add_to_im_buddies;
	/**
	 * Focus pool container handed to the base class through getFocusPool.
	 */
	private LinearLayout focusPool;
	private TextView send_sms_mms;

	private TextView local_email_label;
	private TextView my_room_text_view;
	private TextView first_name_label;
	private TextView last_name_label;
	private TextView email_label;

	private TextView street_label;
	private TextView city_label;
	private TextView postal_code_label;
	private TextView country_label;
	/**
	 * Only set on phones; on tablets initToolbar skips it and it stays null, so every later use
	 * checks it.
	 */
	private Toolbar toolbar;
	private LinearLayout contactcardlayout;

	/**
	 * The contact is set on the field directly rather than through fragment arguments; after the
	 * system recreates the fragment it comes back only through onSaveInstanceState and onCreate.
	 */
	public static ViewDirectoryContactFragment newInstance(
			final ContactInfo contactInfo, final SelectionListener listener) {

		ViewDirectoryContactFragment fragment = new ViewDirectoryContactFragment();
		fragment.setContactInfo(contactInfo);
		fragment.setSelectionListener(listener);

		return fragment;
	}

	/**
	 * Compares by reference, so an equal but distinct object still rebuilds the card. getView()
	 * must already exist, so call it only after onCreateView. The toolbar refresh runs even when
	 * the contact is unchanged.
	 */
	public void updateContactInfo(final ContactInfo contactInfo) {
		if (this.contactInfo != contactInfo) {
			this.contactInfo = contactInfo;
			initContactInfoUI(getView());
		}
		updateToolbar();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the contact that onSaveInstanceState stored under the same key; without
			// this a recreated fragment would reach initContactInfoUI with no contact.
			contactInfo = (ContactInfo) savedInstanceState.getSerializable(STATE_CONTACT_INFO);
		}
		mContext = getActivity().getApplicationContext();

		imageManager = ClientCommonApplication.getInstance()
				.getContactAvatarManager();

		// A logged-out session ends the host activity; onResume repeats the check for returns to
		// the screen.
		if (!ClientCommonApplication.getInstance().isLoggedIn()) {
			getActivity().finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.directory_contact_fragment,
				container, false);
		// Every view is bound before initContactInfoUI at the end, because that method writes to
		// nearly all of these fields.
		focusPool = (LinearLayout) v.findViewById(R.id.focusPool);
		initToolbar(v);
		directoryIcon = (ImageView) v.findViewById(R.id.directory_icon);

		contactcardlayout = (LinearLayout) v
				.findViewById(R.id.directory_contactcard);
		// The card container is taken out of accessibility traversal while staying clickable
		// through the listener set below.
		ViewCompat.setImportantForAccessibility(contactcardlayout,
				ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
		sendSmsMmsLayout = v.findViewById(R.id.send_sms_mms_layout);
		mobileLayout = v.findViewById(R.id.mobileLayout);
		extensionLayout = v.findViewById(R.id.extensionLayout);
		numberLayout = v.findViewById(R.id.numberLayout);
		addToContactsLayout = v.findViewById(R.id.add_to_contacts_layout);
		myRoomLayout = v.findViewById(R.id.my_room_layout);
		emailListView = (ListView) v.findViewById(R.id.email_listview);
		emailLayout = v.findViewById(R.id.email_layout);
		mobile_text = (TextView) v.findViewById(R.id.mobile_text);
		extension_text = (TextView) v.findViewById(R.id.extension_text);
		chat_id = (TextView) v.findViewById(R.id.chat_id);
		add_to_im_buddies = (TextView) v.findViewById(R.id.add_to_im_buddies);
		send_sms_mms = (TextView) v.findViewById(R.id.send_sms_mms);
		local_email_label = (TextView) v.findViewById(R.id.local_email_label);
		my_room_text_view = (TextView) v.findViewById(R.id.my_room_text_view);
		first_name_label = (TextView) v.findViewById(R.id.first_name_label);
		last_name_label = (TextView) v.findViewById(R.id.last_name_label);
		email_label = (TextView) v.findViewById(R.id.email_label);

		street_label = (TextView) v.findViewById(R.id.street_label);
		city_label = (TextView) v.findViewById(R.id.city_label);
		postal_code_label = (TextView) v.findViewById(R.id.postal_code_label);
		country_label = (TextView) v.findViewById(R.id.country_label);
		nametxt = (TextView) v.findViewById(R.id.name);
		hgName = (TextView) v.findViewById(R.id.hg_name);
		extension_phonelink = (TextView) v
				.findViewById(R.id.extension_phoneno_link);
		number_phonelink = (TextView) v.findViewById(R.id.number_phoneno_link);
		mobile_phonelink = (TextView) v.findViewById(R.id.phoneno_link);
		sendSmsMmsButton = (ImageButton) v
				.findViewById(R.id.send_sms_mms_button);
		mobileBtnVoiceCall = (ImageButton) v.findViewById(R.id.mobile_voice_call);
		mobileBtnVideoCall = (ImageButton) v.findViewById(R.id.mobile_video_call);
		extensionBtnVoiceCall = (ImageButton) v
				.findViewById(R.id.voice_call_extension);
		extensionBtnVideoCall = (ImageButton) v
				.findViewById(R.id.video_call_extension);
		numberBtnVoiceCall = (ImageButton) v
				.findViewById(R.id.voice_call_work);
		numberBtnVideoCall = (ImageButton) v
				.findViewById(R.id.video_call_work);
		addToContactTextView = (TextView) v
				.findViewById(R.id.add_to_contact_textview);
		addToContactsButton = (ImageButton) v.findViewById(R.id.addtocontact);
		addToImBuddiesButton = (ImageButton) v.findViewById(R.id.addtoimbuddies);
		startChatButton = (ImageButton) v.findViewById(R.id.startchat);
		imIDTextView = (TextView) v.findViewById(R.id.chat_link);
		mainNumberTextView = (TextView) v.findViewById(R.id.number_text);
		myRoomBtnVoiceCall = (ImageButton) v.findViewById(R.id.call_my_room_button);
		myRoomNumberTextView = (TextView) v.findViewById(R.id.my_room_number);
		userDirectoryInfo = (UserDirectoryInfo) v
				.findViewById(R.id.user_directory_info_layout);
		// The directory-info view reports its events back to this fragment through
		// DirectoryInfoEventListener.
		userDirectoryInfo.setEventListener(this);
		
		// All buttons share this fragment as listener; onClick tells them apart by reference. The
		// room-call button is wired later, only when a bridge id exists.
		mobileBtnVideoCall.setOnClickListener(this);
		mobileBtnVoiceCall.setOnClickListener(this);
		extensionBtnVoiceCall.setOnClickListener(this);
		extensionBtnVideoCall.setOnClickListener(this);
		numberBtnVoiceCall.setOnClickListener(this);
		numberBtnVideoCall.setOnClickListener(this);
		sendSmsMmsButton.setOnClickListener(this);
		addToContactsButton.setOnClickListener(this);
		addToImBuddiesButton.setOnClickListener(this);
		startChatButton.setOnClickListener(this);
		contactcardlayout.setOnClickListener(this);
		
		initContactInfoUI(v);
		return v;
	}

	/**
	 * Looks up the dialable number behind the contact's bridge id off the main thread and then
	 * shows the room row.
	 */
	class BridgeIdLookupTask extends AsyncTask<Void, Void, ContactInfo> {
		private ContactInfo contactInfoForSearch;

		public BridgeIdLookupTask(final ContactInfo contactInfo) {
			contactInfoForSearch = contactInfo;
		}

		@Override
		protected ContactInfo doInBackground(final Void... params) {
			ContactInfo info = null;
			try {
				info = ClientCommonApplication.getInstance()
						.getXsiRequestManager()
						.getCachedBridgeNumber(contactInfoForSearch.getBridgeId());
			} catch (final XsiException e) {
				Log.e(TAG, "XsiException in BridgeIdLookupTask", e);
			}

			return info;
		}

		@Override
		protected void onPostExecute(final ContactInfo info) {
			super.onPostExecute(info);
			// Applies the result only if the contact is still the same object; if
			// updateContactInfo swapped contacts meanwhile, the old result is dropped.
			if (contactInfoForSearch == contactInfo) {
				// Picks a number in this order: the found number, else the found extension, else
				// the raw bridge id.
				String priorityNumber = contactInfoForSearch.getBridgeId();
				if (info != null) {
					if (!StringUtils.isEmpty(info.getNumber())) {
						priorityNumber = info.getNumber();
					} else if (!StringUtils.isEmpty(info.getExtension())) {
						priorityNumber = info.getExtension();
					}
					// With a result but neither number nor extension set, bridgeNumber becomes the
					// bridge id itself and is non-empty, so handleCallRoom dials the conference
					// number rather than a SIP URL.
					bridgeNumber = priorityNumber;
				} else {
					// no phone number return
					bridgeNumber = "";
					// Only the shown text loses the domain part: bridge id "br@dom" with room "7"
					// is shown as "br;7".
					if (priorityNumber.contains("@")) {
						priorityNumber = priorityNumber.substring(0, priorityNumber.indexOf('@'));
					}
				}
				myRoomNumberTextView.setText(String.format("%s;%s", priorityNumber,
						contactInfoForSearch.getRoomId()));
				myRoomLayout.setVisibility(View.VISIBLE);
				// Without call permission the button becomes INVISIBLE rather than GONE, so the
				// row keeps its layout.
				if (LicenseManager.getInstance().canCall()) {
					myRoomBtnVoiceCall.setVisibility(View.VISIBLE);
				} else {
					myRoomBtnVoiceCall.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Fills the conference data from the contact and the looked-up bridgeNumber, then dials one of
	 * two ways. If no bridge number is known, it calls the SIP URL from getUVSSIPNumber. Otherwise
	 * it dials the conference number that RoomBridgeData derives.
	 */
	private void handleCallRoom(final ContactInfo contactInfoParam,
			final Activity context) {
		RoomBridgeData conferenceData = new RoomBridgeData();
		conferenceData.setConfType("UVS");
		conferenceData.setBridgeId(contactInfoParam.getBridgeId());
		conferenceData.setRoomId(contactInfoParam.getRoomId());
		conferenceData.setNumber(bridgeNumber);
		CallHelper helper = new CallHelper(context);
		if (StringUtils.isEmpty(bridgeNumber)) {
			helper.makeVoiceCallToURL(
					getUVSSIPNumber(contactInfoParam.getBridgeId(),
							contactInfoParam.getRoomId()),
					conferenceData);
		} else {
			helper.makeVoiceCall(conferenceData.getConferenceNumber(),
					conferenceData);
		}
	}

	private String getUVSSIPNumber(final String bridgeId, final String roomId) {
		StringBuffer uvsConferenceNumber = new StringBuffer();
		uvsConferenceNumber.append("sip:");
		if (!TextUtils.isEmpty(bridgeId)) {
			if (bridgeId.contains("@")) {
				uvsConferenceNumber.append(bridgeId.substring(0,
						bridgeId.indexOf("@")));
			} else {
				uvsConferenceNumber.append(bridgeId);
			}
		}
		uvsConferenceNumber.append(";roomid=");
		uvsConferenceNumber.append(roomId);
		if (!TextUtils.isEmpty(bridgeId) && bridgeId.contains("@")) {
			uvsConferenceNumber.append(bridgeId.substring(bridgeId.indexOf("@")));
		}

		return uvsConferenceNumber.toString();
	}

	/**
	 * Only phones get a toolbar: a back arrow that hides the keyboard and delegates to the
	 * activity's back handling. Tablets leave the field null.
	 */
	private void initToolbar(View view) {
		if (!ClientCommonApplication.getInstance().isTablet()) {
			toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
			toolbar.setVisibility(View.VISIBLE);

			toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

			toolbar.setTitle(R.string.contact_profile);

			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideKeyboard();
					getActivity().onBackPressed();
				}
			});
		}
	}

	private void initContactInfoUI(final View v) {
		// Hidden first; only the local-contact branch shows the e-mails again, and only the
		// directory branch the second name line.
		emailLayout.setVisibility(View.GONE);
		hgName.setVisibility(View.GONE);

		// Three cases. Directory contacts get the directory avatar and a work-phone label. Local
		// contacts get a typed label, e-mails and a number-keyed avatar. Any other contact gets
		// the default avatar. Only the local case hides the add-to-contacts row.
		if (contactInfo.isDirectory()) {
			mainNumberTextView.setText(R.string.work_phone);
			addToContactsLayout.setVisibility(View.VISIBLE);
			directoryIcon.setTag(null);
			directoryIcon.setImageDrawable(AvatarUtils.getDirectoryAvatarImage());
			// The second name line appears only for a non-empty name that StringUtils.isCJKName
			// accepts.
			if (!StringUtils.isEmpty(contactInfo.getHgName())
					&& StringUtils.isCJKName(contactInfo.getHgName())) {
				hgName.setVisibility(View.VISIBLE);
				hgName.setText(contactInfo.getHgName());
			} else {
				hgName.setVisibility(View.GONE);
			}
		} else if (contactInfo.isLocal()) {
			UCPhoneNumber number = contactInfo.getDefaultUCNumber();
			int phoneTypeId = NumberTypeMatcher.getType(number);
			// A type of 0 means the matcher found no known type, so the number's own label is
			// shown; otherwise the result is used as a string resource id.
			if (phoneTypeId == 0) {
				mainNumberTextView.setText(number.getLabel());
			} else {
				mainNumberTextView.setText(phoneTypeId);
			}
			ArrayList<String> emailList = contactInfo.getEmailAddressList();
			if (emailList != null && !emailList.isEmpty()) {
				emailLayout.setVisibility(View.VISIBLE);
				EmailListAdapter emailAdapter = new EmailListAdapter(mContext,
						emailList, this);
				emailListView.setAdapter(emailAdapter);
				// The e-mail list sits inside a scrolling card, so it is sized to show every row
				// at once rather than scrolling on its own.
				setListViewHeightBasedOnChildren(emailListView);
			} else {
				emailLayout.setVisibility(View.GONE);
			}
			addToContactsLayout.setVisibility(View.GONE);
			// The tag records which number the avatar was requested for; the other branches clear
			// it when they set a fixed image.
			directoryIcon.setTag(number.getNumber());
			imageManager.displayImage(number.getNumber(), directoryIcon);
		} else {
			mainNumberTextView.setText(R.string.work_phone);
			addToContactsLayout.setVisibility(View.VISIBLE);
			directoryIcon.setTag(null);
			directoryIcon.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
		}
		// Must follow the branch above, because it reads the add-to-contacts row visibility that
		// the branch just set.
		populateAddToContactsLayout();

		String displayName = ContactUtils.getDisplayName(contactInfo);
		if (TextUtils.isEmpty(displayName)) {
			nametxt.setText("");
		} else {
			nametxt.setText(displayName);
		}
		// With no default number, the card shows one mobile row reading "no number" and hides
		// every other number row and the SMS row.
		if (TextUtils.isEmpty(contactInfo.getDefaultNumber())) {
			mobileLayout.setVisibility(View.VISIBLE);
			mobile_phonelink.setText(getString(R.string.no_number));
			sendSmsMmsLayout.setVisibility(View.GONE);
			numberLayout.setVisibility(View.GONE);
			extensionLayout.setVisibility(View.GONE);
			mobileBtnVoiceCall.setVisibility(View.INVISIBLE);
			mobileBtnVideoCall.setVisibility(View.GONE);
		} else {
			// Video buttons need both the call right and the video licence; the voice buttons
			// below check only canCall.
			if (LicenseManager.getInstance().canCall()
					&& LicenseManager.getInstance().isVideoLicensed()) {
				mobileBtnVideoCall.setVisibility(View.VISIBLE);
				extensionBtnVideoCall.setVisibility(View.VISIBLE);
				numberBtnVideoCall.setVisibility(View.VISIBLE);
			} else {
				mobileBtnVideoCall.setVisibility(View.GONE);
				extensionBtnVideoCall.setVisibility(View.GONE);
				numberBtnVideoCall.setVisibility(View.GONE);
			}
			sendSmsMmsLayout.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(contactInfo.getMobile())) {
				mobileLayout.setVisibility(View.GONE);
			} else {
				mobileLayout.setVisibility(View.VISIBLE);
				mobile_phonelink.setText(contactInfo.getMobile());
				if (LicenseManager.getInstance().canCall()) {
					mobileBtnVoiceCall.setVisibility(View.VISIBLE);
				} else {
					mobileBtnVoiceCall.setVisibility(View.INVISIBLE);
				}
			}
			if (TextUtils.isEmpty(contactInfo.getExtension())) {
				extensionLayout.setVisibility(View.GONE);
			} else {
				extensionLayout.setVisibility(View.VISIBLE);
				extension_phonelink.setText(contactInfo.getExtension());
				if (LicenseManager.getInstance().canCall()) {
					extensionBtnVoiceCall.setVisibility(View.VISIBLE);
				} else {
					extensionBtnVoiceCall.setVisibility(View.INVISIBLE);
				}
			}
			// The work-number row falls back to the local number's value when the contact has no
			// number, matching getAvailablePhoneNumber, which the row's buttons use.
			if (TextUtils.isEmpty(contactInfo.getNumber())) {
				if (TextUtils.isEmpty(contactInfo.getLocalNumber().getNumber())) {
					numberLayout.setVisibility(View.GONE);
				} else {
					numberLayout.setVisibility(View.VISIBLE);
					number_phonelink.setText(contactInfo.getLocalNumber()
							.getNumber());
					if (LicenseManager.getInstance().canCall()) {
						numberBtnVoiceCall.setVisibility(View.VISIBLE);
					} else {
						numberBtnVoiceCall.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				numberLayout.setVisibility(View.VISIBLE);
				number_phonelink.setText(contactInfo.getNumber());
				if (LicenseManager.getInstance().canCall()) {
					numberBtnVoiceCall.setVisibility(View.VISIBLE);
				} else {
					numberBtnVoiceCall.setVisibility(View.INVISIBLE);
				}
			}
		}

		addToImBuddiesLayout = (LinearLayout) v
				.findViewById(R.id.add_to_im_buddies_layout);
		RelativeLayout startChatLayout = (RelativeLayout) v
				.findViewById(R.id.start_chat_layout);
		String impId = contactInfo.getImpId();

		final ClientCommonApplication app = ClientCommonApplication
				.getInstance();
		// IM features need a real id ("Unknown" counts as none) and XMPP enabled; otherwise the
		// buddy, chat and directory-info rows are all hidden.
		if (!TextUtils.isEmpty(impId) && !impId.equals("Unknown")
				&& app.isXmppEnabled()) {
			startChatLayout.setVisibility(View.VISIBLE);
			userDirectoryInfo.setVisibility(View.VISIBLE);
			userDirectoryInfo.updateLayout(contactInfo);
			imIDTextView.setText(impId);
			// Offers "add to IM buddies" only when the roster has no contact with this id yet.
			if (app.isXmppEnabled()
					&& app.getXmppContactManager().findContactByXmppUri(impId) == null) {
				addToImBuddiesLayout.setVisibility(View.VISIBLE);
			} else {
				addToImBuddiesLayout.setVisibility(View.GONE);
			}
		} else {
			addToImBuddiesLayout.setVisibility(View.GONE);
			startChatLayout.setVisibility(View.GONE);
			userDirectoryInfo.setVisibility(View.GONE);
		}

		if (contactInfo != null) {
			onSelectContact(contactInfo);
		}
		// The room row is hidden on every fill and shown again only by BridgeIdLookupTask, so a
		// contact without a bridge id never shows an old room.
		myRoomLayout.setVisibility(View.GONE);
		if (!StringUtils.isEmpty(contactInfo.getBridgeId())) {
			myRoomBtnVoiceCall.setOnClickListener(this);
			new BridgeIdLookupTask(contactInfo).execute();
		}
	}

	/**
	 * Chooses between "view local contact" and "add contact" by whether the default number is
	 * already in the phonebook. It does nothing while the row is hidden. onResume calls it again,
	 * so a contact added in another app is reflected on return.
	 */
	private void populateAddToContactsLayout() {
		if (addToContactsLayout.getVisibility() == View.VISIBLE
				&& contactInfo != null) {
			if (PhoneBookUtils.contactExistsInPhonebook(getActivity(),
					contactInfo.getDefaultNumber()) != null) {
				addToContactsButton
						.setImageResource(R.drawable.contactcard_view_in_local);
				addToContactTextView.setText(R.string.btn_view_local_contact);
			} else {
				addToContactsButton
						.setImageResource(R.drawable.contactcard_add_contact);
				addToContactTextView.setText(R.string.btn_search_addcontact);
			}
		}
	}

	@Override
	public void onClick(final View v) {
		// Each branch reads the current contactInfo at click time, so calls always target the
		// contact shown now.
		CallHelper helper = new CallHelper(getActivity());
		if (v == mobileBtnVoiceCall) {
			helper.makeVoiceCall(contactInfo.getMobile());
		} else if (v == extensionBtnVoiceCall) {
			helper.makeVoiceCall(contactInfo.getExtension());
		} else if (v == numberBtnVoiceCall) {
			// The work row dials through getAvailablePhoneNumber, so it reaches the same number
			// the row displays, including the local-number fallback.
			helper.makeVoiceCall(getAvailablePhoneNumber(contactInfo));
		} else if (v == mobileBtnVideoCall) {
			helper.makeVideoCall(contactInfo.getMobile());
		} else if (v == extensionBtnVideoCall) {
			helper.makeVideoCall(contactInfo.getExtension());
		} else if (v == numberBtnVideoCall) {
			helper.makeVideoCall(getAvailablePhoneNumber(contactInfo));
		} else if (v == sendSmsMmsButton) {
			// Gathers number, extension and mobile in that order, skipping empty ones; for local
			// contacts it also adds getAvailablePhoneNumber's value when non-empty.
			final ArrayList<String> numbers = new ArrayList<String>();

			if (!TextUtils.isEmpty(contactInfo.getNumber())) {
				numbers.add(contactInfo.getNumber());
			}

			if (!TextUtils.isEmpty(contactInfo.getExtension())) {
				numbers.add(contactInfo.getExtension());
			}

			if (!TextUtils.isEmpty(contactInfo.getMobile())) {
				numbers.add(contactInfo.getMobile());
			}
			if (contactInfo.isLocal()) {
				final String phone = getAvailablePhoneNumber(contactInfo);
				if (!TextUtils.isEmpty(phone)) {
					numbers.add(phone);
				}
			}

			ContextUtils.sendSmsMms(getActivity(), numbers,
					ContactUtils.getDisplayName(contactInfo));
		} else if (v == addToContactsButton) {
			PhoneBookUtils.addToNativePhonebook(getActivity(),
					contactInfo.getDefaultNumber(),
					ContactUtils.getDisplayName(contactInfo),
					contactInfo.getEmailAddress());
		} else if (v == addToImBuddiesButton) {

			final String impId = contactInfo.getImpId();

			AbstractContact contactBuddy = ClientCommonApplication.getInstance()
					.getXmppContactManager().findContactByXmppUri(impId);

			// A buddy already in the roster only produces a toast. The message is formatted with
			// the id; if formatting throws, the plain string is used.
			if (contactBuddy != null) {
				String searchExistsError;
				try {
					searchExistsError = getString(R.string.search_exists,
							impId);
				} catch (Exception e) {
					searchExistsError = getString(R.string.search_exists);
				}
				Toast.makeText(getActivity(), searchExistsError,
						Toast.LENGTH_SHORT).show();
			} else {
				String uri;

				if (ClientCommonApplication.getInstance().isXmppEnabled()) {
					// An '@' after the first character means the id is already a full address.
					// Otherwise the id and a domain go into the R.string.uri format. The domain is
					// the part after '@' in the own XMPP user name, when there is one, else the
					// configured XMPP domain.
					if (impId.indexOf('@') > 0) {
						uri = impId;
					} else {
						final String user = ClientCommonApplication
								.getInstance().getUCConfiguration()
								.getXmppUserName();
						String defaultXmppDomain = ClientCommonApplication
								.getInstance().getUCConfiguration()
								.getXmppDomain();
						if (!TextUtils.isEmpty(user)
								&& user.indexOf('@') > -1) {
							defaultXmppDomain = user.substring(user
									.indexOf('@') + 1);
						}
						uri = (getString(R.string.uri, impId, defaultXmppDomain));
					}

					final UCConfiguration config = ClientCommonApplication
							.getInstance().getUCConfiguration();
					final String username = config.getXmppUserName();
					// Adding your own account is refused with a toast, compared ignoring case
					// against the configured XMPP user name.
					if (uri.equalsIgnoreCase(username)) {
						Toast.makeText(mContext,
								getString(R.string.contactownerremind),
								Toast.LENGTH_SHORT).show();
						return;
					}
				} else {
					// Without XMPP the id becomes a SIP URI and is compared with the own SIP URI,
					// both normalised by the same rules.
					uri = getSipUri(impId);
					String ownSipUri = getOwnSipUri();
					if (uri.equalsIgnoreCase(ownSipUri)) {
						Toast.makeText(mContext,
								getString(R.string.contactownerremind),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// The add task runs only when the address book accepts uploads; otherwise a
				// background toast reports the schema error. On success the task calls back
				// onContactSuccessfullyAdded.
				if (ClientCommonApplication.getInstance()
						.getXmppContactManager().getAddressbook()
						.canUploadAddressBook()) {
					contactTask = new ContactTask(getActivity(), uri,
							ContactUtils.getDisplayName(contactInfo));
					contactTask.setOnContactAddSuccessListener(this);
					contactTask.execute();
				} else {
					BackgroundToast
							.show(ClientCommonApplication.getInstance(),
									ClientCommonApplication.getInstance()
											.getString(
													R.string.address_book_schema_error));
				}
			}
		} else if (v == startChatButton) {
			final String impId = contactInfo.getImpId();
			final ClientCommonApplication app = ClientCommonApplication
					.getInstance();
			String uri;
			// Builds the chat address with the same rules as the buddy add, so both find the same
			// roster entry.
			if (impId.indexOf('@') > 0) {
				uri = impId;
			} else {
				final String user = ClientCommonApplication.getInstance()
						.getUCConfiguration().getXmppUserName();
				String defaultXmppDomain = ClientCommonApplication
						.getInstance().getUCConfiguration().getXmppDomain();
				if (!TextUtils.isEmpty(user) && user.indexOf('@') > -1) {
					defaultXmppDomain = user.substring(user.indexOf('@') + 1);
				}
				uri = (getString(R.string.uri, impId, defaultXmppDomain));
			}

			XMPPContact contactBuddy = app.getXmppContactManager()
					.findContactByXmppUri(uri);
			// Chatting with someone not in the roster uses a contact created from the address
			// instead.
			if (contactBuddy == null) {
				contactBuddy = app.getXmppContactManager()
						.createContactFromParticipant(uri);
			}
			final ChatBean chatBean = MockMSRPChatManager.getInstance()
					.retrieveContactChat(contactBuddy, null);
			// The chat is opened only when the chat manager returns one and the host activity
			// implements ChatManagementListener; otherwise the click does nothing.
			if (chatBean != null) {
				final Activity activity = getActivity();
				if (activity instanceof ChatManagementListener) {
					((ChatManagementListener) activity).initiateChat(chatBean);
				}
			}
		} else if (v == myRoomBtnVoiceCall) {
			handleCallRoom(contactInfo, getActivity());
		}
	}

	/**
	 * Returns "" for a null contact, the contact's number if non-empty, else the local number's
	 * value, or "" when there is no local number.
	 */
	private String getAvailablePhoneNumber(ContactInfo contactInfo) {
		return contactInfo == null ? "" : StringUtils.isEmpty(contactInfo.getNumber())
				?(contactInfo.getLocalNumber()!=null? contactInfo.getLocalNumber()
				.getNumber():""): contactInfo.getNumber();
	}

	@Override
	public void onDestroy() {
		// Dismisses the dialog of a still-running add task so it does not outlive the fragment.
		if (contactTask != null) {
			contactTask.dismissDialog();
		}
		super.onDestroy();
	}

	/**
	 * Adds "sip:" when the text does not contain it and "@" plus the configured domain when there
	 * is no '@'. Example: "anna" becomes "sip:anna@" followed by the domain. An id already holding
	 * both is returned unchanged.
	 */
	private String getSipUri(final String messagingId) {
		String sipUri = messagingId;
		if (!sipUri.contains("sip:")) {
			sipUri = "sip:" + sipUri;
		}
		if (!sipUri.contains("@")) {
			sipUri = sipUri
					+ "@"
					+ ClientCommonApplication.getInstance()
							.getUCConfiguration().getDomain();
		}
		return sipUri;
	}

	/**
	 * Applies the same normalisation as getSipUri to the configured SIP user name, so the
	 * self-check compares like with like.
	 */
	private String getOwnSipUri() {
		String ownSipUri = ClientCommonApplication.getInstance()
				.getUCConfiguration().getSipUserName();
		if (!ownSipUri.contains("sip:")) {
			ownSipUri = "sip:" + ownSipUri;
		}
		if (!ownSipUri.contains("@")) {
			ownSipUri = ownSipUri
					+ "@"
					+ ClientCommonApplication.getInstance()
							.getUCConfiguration().getDomain();
		}
		return ownSipUri;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!ClientCommonApplication.getInstance().isLoggedIn()) {
			getActivity().finish();
		} else {
			hideKeyboard();
			populateAddToContactsLayout();
			// Re-applies every static label, so a language switch made while this screen was away
			// shows on return.
			onLanguageChanged();
			if (toolbar != null) {
				// Reads the toolbar title aloud to accessibility services; on tablets there is no
				// toolbar and nothing is announced.
				ContextUtils.announceForAccessibilityCompat(getActivity(),
						getView(), toolbar.getTitle());
			}
		}
	}

	/**
	 * Sets the field only, without touching the UI. It is meant for use before onCreateView;
	 * afterwards, use updateContactInfo.
	 */
	public void setContactInfo(final ContactInfo contactInfo) {
		this.contactInfo = contactInfo;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(STATE_CONTACT_INFO, contactInfo);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Keeps the base class's contact selection in step with visibility: cleared when hidden,
		// restored when shown again.
		if (hidden) {
			onRemoveContactSelection();
		} else if (contactInfo != null) {
			onSelectContact(contactInfo);
		}
	}

	@Override
	protected View getFocusPool() {
		return focusPool;
	}

	/**
	 * Asks the host activity to rebuild its options menu; skipped once detached, when
	 * getActivity() is null.
	 */
	@Override
	public void updateToolbar() {
		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onContactSuccessfullyAdded() {
		// The add task can finish after the fragment is gone or before the IM rows were filled, so
		// all three conditions are checked before hiding the row.
		if (getActivity() != null && !isDetached() && addToImBuddiesLayout != null) {
			addToImBuddiesLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onEmailButtonClicked(String email) {
		// Starts the mail intent for the clicked address with an empty second argument.
		startActivity(IntentUtils.getEmailIntent(email, ""));
	}

	/**
	 * Gives a ListView the full height of its rows so it needs no scrolling of its own. Each row
	 * is measured at the list's width with unbounded height, and the rows plus count − 1 dividers
	 * are summed. Example: three rows of 48px with a 2px divider give 3·48 + 2·2 = 148.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) { 
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) { 
			return;
		} 
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED); 
		int totalHeight = 0;
		View view = null;
		for (int i = 0; i < listAdapter.getCount(); i++) { 
			// Passes the previous row back as the convert view, so one view is re-bound and
			// measured for every position rather than inflating one per row.
			view = listAdapter.getView(i, view, listView); 
			if (i == 0) { 
				// Layout params are set once, on the first row, so measuring has params to work
				// with; the reused view keeps them afterwards.
				view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)); 
			} 
			view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED); 
			totalHeight += view.getMeasuredHeight(); 
		} 
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)); 
		listView.setLayoutParams(params); 
	} 
	/**
	 * Sets every fixed label from string resources, so it takes effect after a locale change and
	 * is also called from onResume.
	 */
	@Override
	public void onLanguageChanged() {
		mobile_text.setText(R.string.mobile_phone);
		extension_text.setText(R.string.work_extension);
		chat_id.setText(R.string.im_address);
		add_to_im_buddies.setText(R.string.btn_search_add_to_contacts);
		send_sms_mms.setText(R.string.send_personal_sms);
		local_email_label.setText(R.string.email);
		my_room_text_view.setText(R.string.my_room);
		first_name_label.setText(R.string.first_name);
		last_name_label.setText(R.string.last_name);
		email_label.setText(R.string.email);
		street_label.setText(R.string.street);
		city_label.setText(R.string.city);
		postal_code_label.setText(R.string.postal_code);
		country_label.setText(R.string.country);
		if (toolbar != null) {
			toolbar.setTitle(R.string.contact_profile);
		}
	}

}
