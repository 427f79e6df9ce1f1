/*
 * Shows one contact's card (name, avatar, presence, phone rows, conference details, chat and
 * directory info) and lets the user call, chat, text, add the contact to IM contacts, toggle
 * favorite, subscribe, edit or remove it. The `contact` field holds the contact on display.
 * updateContactViews may swap an XMPPContact for its first address-book entry, then runs
 * updateLayoutsVisibility to choose which rows show and populateContactDetailViews to fill them.
 * The `editMode` flag turns the same layout into an editor, so it should change only through
 * setEditMode, which reruns the visibility pass. Contact-manager callbacks, registered in
 * onCreateView and removed in onDestroy, funnel into syncContactInfo, which re-reads the contact
 * and posts a redraw; directory sync runs on its own thread and uploads only when a field changed.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.ExpandedIMStatusActivity;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.DirectoryInfoEventListener;
import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.common.listener.OnContactDataChangedEventListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.task.ContactTask;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.common.view.UserDirectoryInfo;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Address;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.EditFailedException;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Contact card details view.
 */
public class ViewContactFragment extends SelectableFragment implements View.OnClickListener,
        OnContactDataChangedEventListener, OnContactChangedEventListener, DirectoryInfoEventListener,
        OnLanguageChangedListener {

    /**
     * Log tag for the UI category, built from this class by the project's Log helper.
     */
    private static final String TAG = Log.getTagUI(ViewContactFragment.class);

    public static final String EXTRA_CONTACT_ID = "com.belrito.android.common.activity.EXTRA_CONTACT_ID";

    /**
     * Command codes for ContactManageTask; its doInBackground acts only on CONTACT_COMMAND_REMOVE,
     * and its onPostExecute branches on CONTACT_COMMAND_EDIT and CONTACT_COMMAND_REMOVE.
     */
    public static final int CONTACT_COMMAND_CHAT = 1002;

    public static final int CONTACT_COMMAND_REMOVE = 1005;

    public static final int CONTACT_COMMAND_DELETE_LOGS = 1017;

    public static final int CONTACT_COMMAND_CONTACT_CARD = 1013;

    public static final int CONTACT_COMMAND_ADD_FAVORITE = 1018;

    public static final int CONTACT_COMMAND_REMOVE_FAVORITE = 1019;

    public static final int CONTACT_COMMAND_SUBSCRIBE = 1014;

    public static final int CONTACT_COMMAND_UNSUBSCRIBE = 1015;

    public static final int CONTACT_COMMAND_EDIT = 1016;

    /**
     * The contact on display: an ExtendedContact (address-book entry), an XMPPContact (roster
     * entry) or another AbstractContact. updateContactViews and syncContactInfo may replace it,
     * and every click, menu and call handler reads it at the moment of the event, not a copy taken
     * at creation.
     */
    private AbstractContact contact;

    /**
     * Application context, taken in onCreate and used for toasts and dimension conversion so those
     * calls do not hold onto the activity.
     */
    private Context mContext;

    private RelativeLayout conf_layout;

    private RelativeLayout home_layout;

    private RelativeLayout work_layout;

    private RelativeLayout mobile_layout;

    private RelativeLayout room_layout;

    private RelativeLayout extension_layout;

    private RelativeLayout weburl_layout;

    private RelativeLayout chat_layout;

    private RelativeLayout hgNameLayout;

    private UserDirectoryInfo userDirectoryInfoLayout;

    private LinearLayout sms_layout;

    private LinearLayout conf_buttons;

    private LinearLayout home_buttons;

    private LinearLayout work_buttons;

    private LinearLayout mobile_buttons;

    private LinearLayout ext_buttons;

    private LinearLayout chat_buttons;

    private LinearLayout edit_buttons;

    private LinearLayout add_to_im_buddies_layout;

    private ImageView imgstatus;

    private ImageView avatar;

    private TextView textstatus;

    private TextView freetxt;

    private TextView nametxt;

    private TextView hgNameTxt;

    private TextView location_text;

    private TextView room_phone;

    private TextView conf_phone;

    private TextView conf_pin1;

    private TextView conf_pin2;

    private TextView home_phone;

    private TextView work_phone;

    private TextView mobile_phone;

    private TextView ext_phone;

    private TextView chat_id;

    private TextView chat_link;

    private TextView add_to_im_buddies;

    private TextView send_sms_mms;

    private TextView weburl;

    private TextView work_text;

    private TextView mobile_text;

    private TextView home_text;

    private TextView pin1_text;

    private TextView pin2_text;

    private TextView first_name_label;

    private TextView last_name_label;

    private TextView email_label;

    private TextView street_label;

    private TextView city_label;

    private TextView postal_code_label;

    private TextView country_label;

    private TextView conf_text;

    private TextView extension_text;

    private TextView weburl_text;

    private EditText displayname_edit;

    private EditText conf_phone_edit;

    private EditText conf_pin1_edit;

    private EditText conf_pin2_edit;

    private EditText home_phone_edit;

    private EditText weburl_edit;

    /**
     * True while the card is an editor; read by both layout passes, onPrepareOptionsMenu and the
     * add-to-IM checks, so change it through setEditMode to keep the views in step.
     */
    private boolean editMode = false;

    private Button ok_button;

    private Button cancel_button;

    private ImageButton voice_call_conf;

    private ImageButton voice_call_ext;

    private ImageButton voice_call_home;

    private ImageButton voice_call_mobile;

    private ImageButton voice_call_work;

    private ImageButton video_call_conf;

    private ImageButton video_call_ext;

    private ImageButton video_call_home;

    private ImageButton video_call_mobile;

    private ImageButton video_call_work;

    private ImageButton btnchat;

    private ImageButton btnsms;

    private ImageButton addToImBuddiesButton;

    private ImageButton chat_room;

    protected ListView contactListView;

    /**
     * Dialog shown by ContactManageTask.onPreExecute; dismissProgressDialog closes it after the
     * task and again in onDestroy.
     */
    private ProgressDialog progressDialog;

    private XmppAvatarManager xmppAvatarManager;

    /**
     * View returned by getFocusPool for the SelectableFragment base class.
     */
    private LinearLayout focusPool;

    /**
     * Set only on phones by initToolbar; stays null on tablets, which use the activity's options
     * menu, so every use checks for null.
     */
    private Toolbar toolbar;

    /**
     * Latest ContactTask started from the add-to-IM button or directory sync, kept so onDestroy
     * can dismiss its dialog; the OK-button upload starts its own task without storing it here.
     */
    private ContactTask contactTask;

    /**
     * Factory that stores the contact before any view exists; onCreateView reads it to fill the
     * card. A null listener is not passed on, so the base class keeps whatever listener it already
     * has.
     */
    public static ViewContactFragment newInstance(AbstractContact contact, SelectionListener selectionListener) {
        ViewContactFragment fragment = new ViewContactFragment();

        if (selectionListener != null) {
            fragment.setSelectionListener(selectionListener);
        }

        fragment.setContact(contact);

        return fragment;
    }

    private void setContact(AbstractContact contact) {
        this.contact = contact;
    }

    /**
     * Compares by reference, so passing the same object again does nothing, while an equal but
     * distinct object triggers a full redraw. Views are refreshed before directory sync starts, so
     * the card shows local data at once.
     */
    public void updateContact(final AbstractContact contact) {
        if (this.contact != contact) {
            this.contact = contact;
            updateContactViews();

            // Directory sync runs only for address-book entries and only when both directory
            // integration and automatic sync are on; syncDirectoryData casts `contact` to
            // ExtendedContact, which this check allows.
            if (this.contact instanceof ExtendedContact
                    && ClientCommonApplication.getInstance().getUCConfiguration().isDirectoryIntegrationEnabled()
                    && ClientCommonApplication.getInstance().getUCConfiguration().isAutomaticSyncEnabled()) {
                // syncDirectoryData makes a blocking directory request, so it runs on a separate
                // thread and moves back to the main thread only to upload.
                Thread syncThread = new Thread() {
                    public void run() {
                        syncDirectoryData();
                    }
                };
                syncThread.start();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept rather than the activity so later toasts work after the
        // activity is gone.
        mContext = getActivity().getApplicationContext();
        xmppAvatarManager = ClientCommonApplication.getInstance().getXmppAvatarManager();
        // A logged-out session closes the hosting activity. Only tablets ask for options-menu
        // callbacks; phones get their menu from the toolbar built in initToolbar.
        if (!ClientCommonApplication.getInstance().isLoggedIn()) {
            getActivity().finish();
        } else if (ClientCommonApplication.getInstance().isTablet()) {
            setHasOptionsMenu(true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds both the read-only and the edit widgets for every row; the visibility
        // passes pick which of them show.
        View view = inflater.inflate(R.layout.xmppbuddy_contact_fragment, container, false);
        focusPool = (LinearLayout) view.findViewById(R.id.focusPool);
        // The toolbar is set up before the rest of the views, so `toolbar` is already set (or left
        // null on tablets) when the first visibility pass calls updateToolbar.
        initToolbar(view);
        
        Log.started(TAG, "onInitControls()#started");

        conf_layout = (RelativeLayout) view.findViewById(R.id.conf_layout);
        home_layout = (RelativeLayout) view.findViewById(R.id.home_layout);
        work_layout = (RelativeLayout) view.findViewById(R.id.work_layout);
        mobile_layout = (RelativeLayout) view.findViewById(R.id.mobile_layout);
        room_layout = (RelativeLayout) view.findViewById(R.id.room_layout);
        extension_layout = (RelativeLayout) view.findViewById(R.id.extension_layout);
        weburl_layout = (RelativeLayout) view.findViewById(R.id.weburl_layout);
        chat_layout = (RelativeLayout) view.findViewById(R.id.chat_layout);
        sms_layout = (LinearLayout) view.findViewById(R.id.send_sms_mms_layout);
        hgNameLayout = (RelativeLayout) view.findViewById(R.id.hg_name_layout);
        userDirectoryInfoLayout = (UserDirectoryInfo) view.findViewById(R.id.user_directory_info_layout);
        // The directory-info block reports clicks back here; onEmailButtonClicked is the callback
        // it uses.
        userDirectoryInfoLayout.setEventListener(this);

        conf_buttons = (LinearLayout) view.findViewById(R.id.conf_buttons);
        home_buttons = (LinearLayout) view.findViewById(R.id.home_buttons);
        work_buttons = (LinearLayout) view.findViewById(R.id.work_buttons);
        mobile_buttons = (LinearLayout) view.findViewById(R.id.mobile_buttons);
        ext_buttons = (LinearLayout) view.findViewById(R.id.extension_buttons);
        chat_buttons = (LinearLayout) view.findViewById(R.id.chat_button);
        edit_buttons = (LinearLayout) view.findViewById(R.id.edit_buttons);
        add_to_im_buddies_layout = (LinearLayout) view.findViewById(R.id.add_to_im_buddies_layout);

        avatar = (ImageView) view.findViewById(R.id.avatar);
        imgstatus = (ImageView) view.findViewById(R.id.pre_icon);
        textstatus = (TextView) view.findViewById(R.id.pre_status);
        work_text = (TextView) view.findViewById(R.id.work_text);
        extension_text = (TextView) view.findViewById(R.id.extension_text);
        mobile_text = (TextView) view.findViewById(R.id.mobile_text);
        home_text = (TextView) view.findViewById(R.id.home_text);
        conf_text = (TextView) view.findViewById(R.id.conf_text);
        pin1_text = (TextView) view.findViewById(R.id.pin1_text);
        pin2_text = (TextView) view.findViewById(R.id.pin2_text);
        chat_id = (TextView) view.findViewById(R.id.chat_id);
        room_phone = (TextView) view.findViewById(R.id.room_phone);
        add_to_im_buddies = (TextView) view.findViewById(R.id.add_to_im_buddies);
        send_sms_mms = (TextView) view.findViewById(R.id.send_sms_mms);
        weburl_text = (TextView) view.findViewById(R.id.weburl_text);
        first_name_label = (TextView) view.findViewById(R.id.first_name_label);
        last_name_label = (TextView) view.findViewById(R.id.last_name_label);
        email_label = (TextView) view.findViewById(R.id.email_label);
        street_label = (TextView) view.findViewById(R.id.street_label);
        city_label = (TextView) view.findViewById(R.id.city_label);
        postal_code_label = (TextView) view.findViewById(R.id.postal_code_label);
        country_label = (TextView) view.findViewById(R.id.country_label);
        chat_link = (TextView) view.findViewById(R.id.chat_link);
        nametxt = (TextView) view.findViewById(R.id.name_view);
        hgNameTxt = (TextView) view.findViewById(R.id.hg_name_view);
        location_text = (TextView) view.findViewById(R.id.location_text);
        freetxt = (TextView) view.findViewById(R.id.free_text);
        freetxt.setOnClickListener(this);
        conf_phone = (TextView) view.findViewById(R.id.conf_phone);
        conf_pin1 = (TextView) view.findViewById(R.id.conf_pin1);
        conf_pin2 = (TextView) view.findViewById(R.id.conf_pin2);
        home_phone = (TextView) view.findViewById(R.id.home_phone);
        work_phone = (TextView) view.findViewById(R.id.work_phone);
        mobile_phone = (TextView) view.findViewById(R.id.mobile_phone);
        ext_phone = (TextView) view.findViewById(R.id.extension_phone);
        weburl = (TextView) view.findViewById(R.id.weburl);
        displayname_edit = (EditText) view.findViewById(R.id.displayname_edit);
        conf_phone_edit = (EditText) view.findViewById(R.id.conf_phone_edit);
        conf_pin1_edit = (EditText) view.findViewById(R.id.conf_pin1_edit);
        conf_pin2_edit = (EditText) view.findViewById(R.id.conf_pin2_edit);
        home_phone_edit = (EditText) view.findViewById(R.id.home_phone_edit);
        weburl_edit = (EditText) view.findViewById(R.id.weburl_edit);

        voice_call_conf = (ImageButton) view.findViewById(R.id.voice_call_conf);
        // All ten voice and video buttons share callButtonClickListener, which works out the row
        // and call type from the clicked view; the other buttons go through onClick.
        voice_call_conf.setOnClickListener(callButtonClickListener);
        video_call_conf = (ImageButton) view.findViewById(R.id.video_call_conf);
        video_call_conf.setOnClickListener(callButtonClickListener);
        voice_call_home = (ImageButton) view.findViewById(R.id.voice_call_home);
        voice_call_home.setOnClickListener(callButtonClickListener);
        video_call_home = (ImageButton) view.findViewById(R.id.video_call_home);
        video_call_home.setOnClickListener(callButtonClickListener);
        voice_call_work = (ImageButton) view.findViewById(R.id.voice_call_work);
        voice_call_work.setOnClickListener(callButtonClickListener);
        video_call_work = (ImageButton) view.findViewById(R.id.video_call_work);
        video_call_work.setOnClickListener(callButtonClickListener);
        voice_call_mobile = (ImageButton) view.findViewById(R.id.voice_call_mobile);
        voice_call_mobile.setOnClickListener(callButtonClickListener);
        video_call_mobile = (ImageButton) view.findViewById(R.id.video_call_mobile);
        video_call_mobile.setOnClickListener(callButtonClickListener);
        voice_call_ext = (ImageButton) view.findViewById(R.id.voice_call_extension);
        voice_call_ext.setOnClickListener(callButtonClickListener);
        video_call_ext = (ImageButton) view.findViewById(R.id.video_call_extension);
        video_call_ext.setOnClickListener(callButtonClickListener);

        chat_room = (ImageButton) view.findViewById(R.id.chat_room);
        chat_room.setOnClickListener(this);

        btnchat = (ImageButton) view.findViewById(R.id.chat);
        btnchat.setOnClickListener(this);

        btnsms = (ImageButton) view.findViewById(R.id.send_sms_mms_button);
        btnsms.setOnClickListener(this);

        addToImBuddiesButton = (ImageButton) view.findViewById(R.id.addtoimbuddies);
        addToImBuddiesButton.setOnClickListener(this);

        ok_button = (Button) view.findViewById(R.id.ok_button);
        ok_button.setOnClickListener(this);

        cancel_button = (Button) view.findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(this);

        // These registrations feed onContactDataChanged, onAddressBookLoaded and both
        // onContactChanged methods; onDestroy removes them, and an instance that is never
        // destroyed stays reachable from the contact manager.
        ClientCommonApplication.getInstance().getXmppContactManager().addContactModificationListener(this);

        ClientCommonApplication.getInstance().getXmppContactManager().addContactChangedEventListener(this);

        Log.finished(TAG, "onInitControls()#finished");

        Log.started(TAG, "onInitData()#started");
        // The first render runs before the selection callback and before any directory sync, so
        // the card shows local data straight away.
        updateContactViews();
        onSelectContact(contact);

        // Same directory-sync rule as in updateContact, applied to the contact given at creation.
        if (this.contact instanceof ExtendedContact
                && ClientCommonApplication.getInstance().getUCConfiguration().isDirectoryIntegrationEnabled()
                && ClientCommonApplication.getInstance().getUCConfiguration().isAutomaticSyncEnabled()) {
            Thread syncThread = new Thread() {
                public void run() {
                    syncDirectoryData();
                }
            };
            syncThread.start();
        }

        Log.finished(TAG, "onInitData()#finished");

        return view;
    }

    /**
     * Recomputes visibility for every row from the licence, the contact type and editMode. It
     * refreshes the menu first, so favorite, edit and subscribe items track the same state.
     */
    private void updateLayoutsVisibility() {
        updateToolbar();

        // Voice buttons depend only on the call licence; video buttons also need the video
        // licence, so without a call licence both sets are hidden.
        if (LicenseManager.getInstance().canCall()) {
            showVoiceButtons();

            if (LicenseManager.getInstance().isVideoLicensed()) {
                showVideoButtons();
            } else {
                hideVideoButtons();
            }
        } else {
            hideVoiceButtons();
            hideVideoButtons();
        }

        // Hidden up front; the branches below show it again only for a contact missing from the
        // roster while not editing.
        add_to_im_buddies_layout.setVisibility(View.GONE);

        if (this.contact instanceof ExtendedContact) {
            updateExtendedContactLayout((ExtendedContact) this.contact);
        } else {
            // Contacts that are not address-book entries have no conference, home, extension,
            // mobile or web data, so those rows and the directory block are removed and presence
            // is always shown.
            hgNameLayout.setVisibility(View.GONE);
            userDirectoryInfoLayout.setVisibility(View.GONE);
            conf_layout.setVisibility(View.GONE);
            home_layout.setVisibility(View.GONE);
            extension_layout.setVisibility(View.GONE);
            mobile_layout.setVisibility(View.GONE);
            weburl_layout.setVisibility(View.GONE);
            imgstatus.setVisibility(View.VISIBLE);
            textstatus.setVisibility(View.VISIBLE);
            // The work row here stands for the SIP address: it shows only when the URI is
            // non-empty both before and after stripping, so a URI that strips to nothing counts as
            // absent.
            if (!TextUtils.isEmpty(contact.getSipUri())
                    && !TextUtils.isEmpty(SipSimpleUtils.stripSipUri(contact.getSipUri()))) {
                work_layout.setVisibility(View.VISIBLE);
                work_buttons.setVisibility(View.VISIBLE);
            } else {
                work_layout.setVisibility(View.GONE);
            }

            if (this.contact instanceof XMPPContact) {
                XMPPContact xmppContact = (XMPPContact) this.contact;
                chat_layout.setVisibility(View.VISIBLE);
                chat_id.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(xmppContact.getMyRoomId())) {
                    room_layout.setVisibility(View.GONE);
                } else {
                    room_layout.setVisibility(View.VISIBLE);
                }

                // contact may have been temporary created if not exists in the
                // system
                // now need to inspect again whether contact exists in the
                // contact list, the result
                // determines whether to display add contact layout
                if (!editMode && ClientCommonApplication.getInstance().getXmppContactManager()
                        .findContactByXmppUri(xmppContact.getUri()) == null) {
                    add_to_im_buddies_layout.setVisibility(View.VISIBLE);
                }
            }

            // Only the display name can be edited for these contacts; the call, chat, room and SMS
            // controls give way to the OK/Cancel pair.
            if (editMode) {
                nametxt.setVisibility(View.INVISIBLE);
                String text = this.contact.getName();

                // The edit field is seeded only when it first appears, so a second visibility pass
                // during editing does not overwrite what the user has typed.
                if (displayname_edit.getVisibility() != View.VISIBLE) {
                    displayname_edit.setVisibility(View.VISIBLE);
                    displayname_edit.setText(text);
                    displayname_edit.requestFocus();
                    InputMethodManager imm = (InputMethodManager) displayname_edit.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // Toggles the soft keyboard; setEditMode then asks for it to be shown, so the
                    // keyboard ends up open after entering edit mode.
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

                    // Move the cursor at the end of the text
                    if (text != null) {
                        displayname_edit.setSelection(text.length());
                    }
                }

                chat_buttons.setVisibility(View.GONE);
                sms_layout.setVisibility(View.GONE);
                work_buttons.setVisibility(View.GONE);
                room_layout.setVisibility(View.GONE);
                edit_buttons.setVisibility(View.VISIBLE);
            } else {
                edit_buttons.setVisibility(View.GONE);
                chat_buttons.setVisibility(View.VISIBLE);
                // SMS uses the same SIP-URI test as the work row, so a contact with no usable URI
                // offers no text option.
                if (!TextUtils.isEmpty(contact.getSipUri())
                        && !TextUtils.isEmpty(SipSimpleUtils.stripSipUri(contact.getSipUri()))) {
                    sms_layout.setVisibility(View.VISIBLE);
                } else {
                    sms_layout.setVisibility(View.GONE);
                }
                nametxt.setVisibility(View.VISIBLE);
                // Leaving edit mode hides and clears the name field, so the next edit session
                // seeds it again from the contact's name.
                displayname_edit.setVisibility(View.INVISIBLE);
                displayname_edit.setText("");
            }
        }
    }

    /**
     * Layout pass for address-book entries. The first JID is looked up in the roster; if it is
     * absent a temporary XMPP contact is made so chat and subscription still work. An empty JID
     * list leaves xmppContact null and hides all presence and chat rows.
     */
    private void updateExtendedContactLayout(ExtendedContact extendedContact) {
        XMPPContact xmppContact = null;

        if (!extendedContact.getJidList().isEmpty()) {
            xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
                    .findContactByXmppUri(extendedContact.getJidList().get(0));

            // contact may not exists in the contact list, still need create a
            // temp contact
            // for chat and subscription purposes
            if (xmppContact == null) {
                xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
                        .createTempXmppContact(extendedContact);
            }
        }

        // display HG name (in Chinese, Korean, or Japanese)
        if (!StringUtils.isEmpty(extendedContact.getHgName()) && StringUtils.isCJKName(extendedContact.getHgName())) {
            hgNameLayout.setVisibility(View.VISIBLE);
        } else {
            hgNameLayout.setVisibility(View.GONE);
        }

        // if no xmpp contact then hide corresponding layouts
        if (xmppContact == null) {
            imgstatus.setVisibility(View.GONE);
            textstatus.setVisibility(View.GONE);
            chat_layout.setVisibility(View.GONE);
            chat_id.setVisibility(View.GONE);
            room_layout.setVisibility(View.GONE);
        } else {
            // The presence icon shows for subscribed or pending contacts, but the status text only
            // once the subscription is in place, since a pending one has no status yet.
            if (xmppContact.isSubscribed() || xmppContact.isSubscribeRequested()) {
                imgstatus.setVisibility(View.VISIBLE);
            } else {
                imgstatus.setVisibility(View.GONE);
            }

            if (xmppContact.isSubscribed()) {
                textstatus.setVisibility(View.VISIBLE);
            } else {
                textstatus.setVisibility(View.GONE);
            }

            chat_layout.setVisibility(View.VISIBLE);
            chat_id.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(xmppContact.getMyRoomId())) {
                room_layout.setVisibility(View.GONE);
            } else {
                room_layout.setVisibility(View.VISIBLE);
            }

            // contact may have been temporary created if not exists in the
            // system
            // now need to inspect again whether contact exists in the contact
            // list, the result
            // determines whether to display add contact layout
            if (!editMode && ClientCommonApplication.getInstance().isXmppEnabled()) {
                if (ClientCommonApplication.getInstance().getXmppContactManager()
                        .findContactByXmppUri(xmppContact.getUri()) == null) {
                    add_to_im_buddies_layout.setVisibility(View.VISIBLE);
                }
            }
        }

        // Conference entries hide the work, extension and mobile rows, get no home row in edit
        // mode and get no SMS option.
        boolean isConference = "conference".equals(extendedContact.getType());

        // initialize and display work layout
        if (!isConference && !extendedContact.getWorkPhoneList().isEmpty()) {
            work_layout.setVisibility(View.VISIBLE);
        } else {
            work_layout.setVisibility(View.GONE);
        }

        // initialize and display extension layout
        if (!isConference && !extendedContact.getExtNumberList().isEmpty()) {
            extension_layout.setVisibility(View.VISIBLE);
        } else {
            extension_layout.setVisibility(View.GONE);
        }

        // initialize and display mobile layout
        if (!isConference && !extendedContact.getMobilePhoneList().isEmpty()) {
            mobile_layout.setVisibility(View.VISIBLE);
        } else {
            mobile_layout.setVisibility(View.GONE);
        }

        // In edit mode the conference row is always shown (and the home row, unless the entry is a
        // conference) so values can be typed even when none exist; each edit field is seeded once
        // from the text its display view already holds.
        if (editMode) {
            nametxt.setVisibility(View.INVISIBLE);
            userDirectoryInfoLayout.setVisibility(View.GONE);
            String text = extendedContact.getName();

            if (displayname_edit.getVisibility() != View.VISIBLE) {
                displayname_edit.setVisibility(View.VISIBLE);
                displayname_edit.setText(text);
            }

            conf_layout.setVisibility(View.VISIBLE);

            if (!isConference) {
                home_layout.setVisibility(View.VISIBLE);
            }

            weburl_layout.setVisibility(View.GONE);
            conf_buttons.setVisibility(View.GONE);
            home_buttons.setVisibility(View.GONE);
            work_buttons.setVisibility(View.GONE);
            mobile_buttons.setVisibility(View.GONE);
            ext_buttons.setVisibility(View.GONE);
            room_layout.setVisibility(View.GONE);
            chat_buttons.setVisibility(View.GONE);
            sms_layout.setVisibility(View.GONE);
            edit_buttons.setVisibility(View.VISIBLE);
            conf_phone.setVisibility(View.GONE);

            if (conf_phone_edit.getVisibility() != View.VISIBLE) {
                conf_phone_edit.setVisibility(View.VISIBLE);
                conf_phone_edit.setText(conf_phone.getText());
            }

            conf_pin1.setVisibility(View.GONE);

            if (conf_pin1_edit.getVisibility() != View.VISIBLE) {
                conf_pin1_edit.setVisibility(View.VISIBLE);
                conf_pin1_edit.setText(conf_pin1.getText());
            }

            conf_pin2.setVisibility(View.GONE);

            if (conf_pin2_edit.getVisibility() != View.VISIBLE) {
                conf_pin2_edit.setVisibility(View.VISIBLE);
                conf_pin2_edit.setText(conf_pin2.getText());
            }

            home_phone.setVisibility(View.GONE);

            if (home_phone_edit.getVisibility() != View.VISIBLE) {
                home_phone_edit.setVisibility(View.VISIBLE);
                home_phone_edit.setText(home_phone.getText());
            }

            weburl.setVisibility(View.GONE);

            if (weburl_edit.getVisibility() != View.VISIBLE) {
                weburl_edit.setVisibility(View.VISIBLE);
                weburl_edit.setText(weburl.getText());
            }
        } else {
            // display conf layout
            if (!extendedContact.getConfNumberList().isEmpty()) {
                conf_layout.setVisibility(View.VISIBLE);
                conf_buttons.setVisibility(View.VISIBLE);
            } else {
                conf_layout.setVisibility(View.GONE);
            }

            // display home layout
            if (!extendedContact.getHomePhoneList().isEmpty()) {
                home_layout.setVisibility(View.VISIBLE);
                home_buttons.setVisibility(View.VISIBLE);
            } else {
                home_layout.setVisibility(View.GONE);
            }

            // make work buttons visible if needed
            if (!extendedContact.getWorkPhoneList().isEmpty()) {
                work_buttons.setVisibility(View.VISIBLE);
            }

            // make mobile buttons visible if needed
            if (!extendedContact.getMobilePhoneList().isEmpty()) {
                mobile_buttons.setVisibility(View.VISIBLE);
            }

            // make extension buttons visible if needed
            if (!extendedContact.getExtNumberList().isEmpty()) {
                ext_buttons.setVisibility(View.VISIBLE);
            }

            // make layout with chat buttons visible only if xmpp contact exist
            // and xmpp is enabled
            if ((xmppContact != null) && ClientCommonApplication.getInstance().isXmppEnabled()) {
                chat_buttons.setVisibility(View.VISIBLE);
            } else {
                chat_buttons.setVisibility(View.GONE);
            }

            // make layout with send messages layout visible if needed
            if (!isConference && !TextUtils.isEmpty(extendedContact.getPriorityNumber())) {
                sms_layout.setVisibility(View.VISIBLE);
            } else {
                sms_layout.setVisibility(View.GONE);
            }

            weburl_layout.setVisibility(View.GONE);
            edit_buttons.setVisibility(View.GONE);
            nametxt.setVisibility(View.VISIBLE);
            displayname_edit.setVisibility(View.INVISIBLE);
            // Each edit field is cleared when leaving edit mode so the next session reseeds from
            // the current values rather than from text left over from before.
            displayname_edit.setText("");
            conf_phone.setVisibility(View.VISIBLE);
            conf_phone_edit.setVisibility(View.GONE);
            conf_phone_edit.setText("");
            conf_pin1.setVisibility(View.VISIBLE);
            conf_pin1_edit.setVisibility(View.GONE);
            conf_pin1_edit.setText("");
            conf_pin2.setVisibility(View.VISIBLE);
            conf_pin2_edit.setVisibility(View.GONE);
            conf_pin2_edit.setText("");
            home_phone.setVisibility(View.VISIBLE);
            home_phone_edit.setVisibility(View.GONE);
            home_phone_edit.setText("");
            weburl.setVisibility(View.VISIBLE);
            weburl_edit.setVisibility(View.GONE);
            weburl_edit.setText("");
            // The directory block is refreshed from this entry before it is shown, and stays
            // hidden in edit mode.
            userDirectoryInfoLayout.updateLayout(extendedContact);
            userDirectoryInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the flag and reruns the whole visibility pass, which swaps display views for edit
     * fields and refreshes the menu.
     */
    private void setEditMode(boolean isEdit) {
        this.editMode = isEdit;
        updateLayoutsVisibility();

        if (this.editMode) {
            displayname_edit.requestFocus();
            InputMethodManager imm = (InputMethodManager) displayname_edit.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Shown, not toggled: updateLayoutsVisibility may have shown it already.
            imm.showSoftInput(displayname_edit, 0);
            String name = displayname_edit.getText().toString();

            // Move the cursor at the end of the text
            if (!TextUtils.isEmpty(name)) {
                displayname_edit.setSelection(name.length());
            }
        }
    }

    /**
     * Stops if the fragment has no activity, is finishing or is detached, because listener
     * callbacks and posted runnables can arrive then.
     */
    private void updateContactViews() { // initialize and display labels and
                                        // textviews for the current position
        Log.started(TAG, "initContactData#started");

        if (getActivity() == null || getActivity().isFinishing() || isDetached()) {
            return;
        }

        // An XMPPContact is replaced for good by its first address-book entry with the same JID,
        // so from here on handlers treat it as an ExtendedContact; with no such entry the roster
        // contact stays.
        if (contact instanceof XMPPContact) {
            ArrayList<ExtendedContact> contacts = ClientCommonApplication.getInstance().getXmppContactManager()
                    .getAddressbook().getContactsByJid(((XMPPContact) contact).getUri());

            if (contacts != null && !contacts.isEmpty()) {
                contact = contacts.get(0);
            }
        }

        // Visibility is set before the text is filled, so when edit mode is already on, edit
        // fields that appear now are seeded from the text the display views held before this fill.
        updateLayoutsVisibility();
        // ContactUIDetails turns the contact into display strings, icons and avatar data; it is
        // built from the application context so it does not depend on the activity.
        populateContactDetailViews(new ContactUIDetails(ClientCommonApplication.getInstance()
                .getApplicationContext(), contact));

        Log.finished(TAG, "initContactData#finished");

    }

    private void populateContactDetailViews(ContactUIDetails contactUIDetails) {
        conf_phone.setText(contactUIDetails.getConfPhone());
        conf_pin1.setText(contactUIDetails.getConfPin1());
        conf_pin2.setText(contactUIDetails.getConfPin2());
        home_phone.setText(contactUIDetails.getHomePhone());
        work_phone.setText(contactUIDetails.getWorkPhone());
        nametxt.setText(ContactUtils.getDisplayName(contactUIDetails));
        freetxt.setText(contactUIDetails.getFreeText());
        // The personal message is clickable only when it has text; onClick checks for text as
        // well.
        if (TextUtils.isEmpty(freetxt.getText())) {
            freetxt.setClickable(false);
        } else {
            freetxt.setClickable(true);
        }
        // Screen readers announce a label followed by the message text, so an empty message reads
        // as the label alone.
        freetxt.setContentDescription(getString(R.string.personal_message) + "\n" + freetxt.getText());
        chat_link.setText(contactUIDetails.getChatLink());
        mobile_phone.setText(contactUIDetails.getMobilePhone());
        ext_phone.setText(contactUIDetails.getExtPhone());
        weburl.setText(contactUIDetails.getWebUrl());
        textstatus.setText(contactUIDetails.getPresenceStatus());

        hgNameTxt.setText(contactUIDetails.getHgName());

        // An empty location also removes the icon; otherwise the icon is placed at the start with
        // padding converted from the dimension ContactUIDetails gives.
        if (StringUtils.isEmpty(contactUIDetails.getLocationText())) {
            location_text.setCompoundDrawables(null, null, null, null);
            location_text.setText("");
        } else {
            location_text.setCompoundDrawablesWithIntrinsicBounds(contactUIDetails.getLocationDrawable(), 0, 0, 0);
            location_text.setCompoundDrawablePadding(ContextUtils.translateDimensionToPixels(mContext,
                    contactUIDetails.getLocationDrawablePadding()));
            location_text.setText(contactUIDetails.getLocationText());
        }

        // A custom avatar is loaded by XmppAvatarManager from its URI, with the URI stored as the
        // view tag; a resource avatar or the default image clears the tag.
        if (!contactUIDetails.isDefaultAvatar()) {
            if (contactUIDetails.getAvatarUri() != null) {
                avatar.setTag(contactUIDetails.getAvatarUri());
                xmppAvatarManager.displayImage(contactUIDetails.getAvatarUri(), avatar);
            } else {
                avatar.setTag(null);
                avatar.setImageResource(contactUIDetails.getAvatarImageResource());
            }
        } else {
            avatar.setTag(null);
            avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        }

        // A resolved XMPP contact sets the icon from its live presence; otherwise the icon comes
        // from the drawable ContactUIDetails picked.
        if (contactUIDetails.getXMPPContact() != null) {
            ResUtils.populateXMPPStatusResId(contactUIDetails.getXMPPContact(), imgstatus);
        } else {
            imgstatus.setImageResource(contactUIDetails.getPresenceDrawable());
        }
    }

    /**
     * Voice buttons become INVISIBLE rather than GONE, so they still take up room and the row
     * keeps its spacing.
     */
    private void hideVoiceButtons() {
        voice_call_conf.setVisibility(View.INVISIBLE);
        voice_call_home.setVisibility(View.INVISIBLE);
        voice_call_work.setVisibility(View.INVISIBLE);
        voice_call_mobile.setVisibility(View.INVISIBLE);
        voice_call_ext.setVisibility(View.INVISIBLE);
    }

    private void showVoiceButtons() {
        voice_call_conf.setVisibility(View.VISIBLE);
        voice_call_home.setVisibility(View.VISIBLE);
        voice_call_work.setVisibility(View.VISIBLE);
        voice_call_mobile.setVisibility(View.VISIBLE);
        voice_call_ext.setVisibility(View.VISIBLE);
    }

    /**
     * Video buttons are removed with GONE, so rows close up when video is not licensed.
     */
    private void hideVideoButtons() {
        video_call_conf.setVisibility(View.GONE);
        video_call_home.setVisibility(View.GONE);
        video_call_work.setVisibility(View.GONE);
        video_call_mobile.setVisibility(View.GONE);
        video_call_ext.setVisibility(View.GONE);
    }

    private void showVideoButtons() {
        video_call_conf.setVisibility(View.VISIBLE);
        video_call_home.setVisibility(View.VISIBLE);
        video_call_work.setVisibility(View.VISIBLE);
        video_call_mobile.setVisibility(View.VISIBLE);
        video_call_ext.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding the card drops edit mode, which throws away unsaved edits, and clears the selection;
     * showing it again selects the current contact.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            setEditMode(false);
            onRemoveContactSelection();
        } else {
            if (contact != null) {
                onSelectContact(contact);
            }
        }
    }

    @Override
    public void onClick(View view) {
        Log.started(TAG, "onClick()#started   view=" + view);
        ClientCommonApplication app = ClientCommonApplication.getInstance();

        // The chat partner's address: the first JID of an address-book entry (null when there is
        // none) or the URI of a roster contact; other contact types leave it null.
        String xmppUri = null;
        if (contact instanceof ExtendedContact) {
            ArrayList<String> jidList = ((ExtendedContact) contact).getJidList();
            if (!jidList.isEmpty()) {
                xmppUri = jidList.get(0);
            }
        } else if (contact instanceof XMPPContact) {
            xmppUri = ((XMPPContact) contact).getUri();
        }

        if (view == btnchat) {
            Log.i(TAG, "onClick()#btnchat");

            Log.d(TAG, "Here we start initializing the XMPP chat window");

            // For an address-book entry the chat uses the roster contact, or a temporary one made
            // from the entry; a roster contact is used directly.
            if (contact instanceof ExtendedContact) {
                XMPPContact temp = app.getXmppContactManager().findContactByXmppUri(xmppUri);
                if (temp == null) {
                    temp = app.getXmppContactManager().createTempXmppContact((ExtendedContact) contact);
                }
                onCreateSingleChat(temp);
            } else {
                onCreateSingleChat((XMPPContact) contact);
            }
            return;
        } else if (view == addToImBuddiesButton) {
            AbstractContact c = ClientCommonApplication.getInstance().getXmppContactManager()
                    .findContactByXmppUri(xmppUri);
            if (c != null) {
                String message;
                try {
                    message = getString(R.string.search_exists, xmppUri);
                } catch (Exception e) {
                    message = getString(R.string.search_exists);
                }

                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                return;
            }

            if (ClientCommonApplication.getInstance().isXmppEnabled()) {
                UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();

                String username = config.getXmppUserName();

                // Blocks adding the user's own account, compared without regard to case; the check
                // runs only while XMPP is enabled.
                if (xmppUri.equalsIgnoreCase(username)) {
                    Toast.makeText(mContext, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();

                    return;
                }
            }

            // Roster contacts are added through a ContactTask when the address book accepts
            // uploads; address-book entries are added as a temporary XMPP contact pushed through
            // the XMPP manager; anything else gets a schema-error toast.
            if (contact instanceof XMPPContact
                    && ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook()
                            .canUploadAddressBook()) {
                contactTask = new ContactTask(getActivity(), xmppUri, null);
                contactTask.execute();
            } else if (contact instanceof ExtendedContact) {
                XMPPContact xc = ClientCommonApplication.getInstance().getXmppContactManager()
                        .createTempXmppContact((ExtendedContact) contact);
                ClientCommonApplication.getInstance().getXmppManager().addEntryFromAddressbook(xc);
            } else {
                BackgroundToast.show(ClientCommonApplication.getInstance(), ClientCommonApplication.getInstance()
                        .getString(R.string.address_book_schema_error));
            }
        } else if (view == chat_room) {
            // Joining the contact's room needs a live XMPP connection; for an address-book entry
            // the room id comes from its roster contact.
            if (ClientCommonApplication.getInstance().isXmppConnected()) {
                XMPPContact buddy;

                if (contact instanceof ExtendedContact) {
                    buddy = app.getXmppContactManager().findContactByXmppUri(xmppUri);
                } else {
                    buddy = (XMPPContact) contact;
                }

                app.getXmppManager().joinGroupChat(buddy.getMyRoomId());
            } else {
                Toast.makeText(mContext, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            }
        } else if (view == btnsms) {
            // The SMS target list holds every number of an address-book entry in dialable form, or
            // just the SIP URI of another contact when it is usable; with neither the list is
            // passed on empty.
            ArrayList<String> numbers = new ArrayList<String>();
            String name = ContactUtils.getDisplayName(contact);

            if (contact instanceof ExtendedContact) {
                ExtendedContact extendedContact = (ExtendedContact) contact;
                ArrayList<Communication> allNumbers = extendedContact.getAllNumbers();

                for (Communication number : allNumbers) {
                    numbers.add(number.getNumberToBeDialed());
                }
            } else if (!TextUtils.isEmpty(contact.getSipUri())
                    && !TextUtils.isEmpty(SipSimpleUtils.stripSipUri(contact.getSipUri()))) {
                numbers.add(contact.getSipUri());
            }

            ContextUtils.sendSmsMms(getActivity(), numbers, name);
        } else if (view == ok_button) {
            hideKeyboard();
            String displayname = displayname_edit.getText().toString();
            String weburl = weburl_edit.getText().toString();
            String confnumber = conf_phone_edit.getText().toString();
            String confpin1 = conf_pin1_edit.getText().toString();
            String confpin2 = conf_pin2_edit.getText().toString();
            String homephone = home_phone_edit.getText().toString();
            ExtendedContact newextcontact = new ExtendedContact();

            if (contact instanceof ExtendedContact) {
                ExtendedContact buddy = (ExtendedContact) contact;
                newextcontact.setId(buddy.getId());
                newextcontact.setDefaultNumber(buddy.getDefaultNumber());
                newextcontact.setFavorite(buddy.isFavorite());
                newextcontact.setAddress(buddy.getAddress());
                newextcontact.setEmail(buddy.getEmail());

                if (!buddy.getJidList().isEmpty()) {
                    String jid = buddy.getJidList().get(0);
                    newextcontact.addJid(jid);
                }

                newextcontact.setFirstName(buddy.getFirstName());
                newextcontact.setLastName(buddy.getLastName());
                newextcontact.setEmail(buddy.getEmail());
                newextcontact.setAddress(buddy.getAddress());

                if (!buddy.getWorkPhoneList().isEmpty()) {
                    newextcontact.addWorkPhone(buddy.getWorkPhoneList().get(0));
                }

                if (!buddy.getMobilePhoneList().isEmpty()) {
                    newextcontact.addMobilePhone(buddy.getMobilePhoneList().get(0));
                }
            } else if (contact instanceof XMPPContact) {
                newextcontact.addJid(((XMPPContact) contact).getUri());
            }

            // Names longer than 100 characters are refused: a 101-character name shows a toast and
            // returns while still in edit mode, so the typed text stays.
            if (displayname.length() > 100) {
                Toast.makeText(mContext, getString(R.string.contactdisplaynametoolong), Toast.LENGTH_SHORT).show();
                return;
            }

            if (newextcontact != null) {
                newextcontact.setName(displayname);
                newextcontact.setWeb(weburl);

                // Empty home or conference fields add nothing, so clearing a field removes that
                // number from the uploaded copy; the two PINs are saved only with a conference
                // number.
                if (!(TextUtils.isEmpty(homephone))) {
                    newextcontact.createHomePhone(homephone);
                }

                if (!(TextUtils.isEmpty(confnumber))) {
                    newextcontact.createConfNumber(confnumber, confpin1, confpin2);
                }
            }

            // The editor closes before the upload, so the card shows the old values until a
            // contact-changed callback runs syncContactInfo.
            setEditMode(false);
            hideKeyboard();
            if (ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().canUploadAddressBook()) {
                new ContactTask(getActivity(), newextcontact).execute();
            } else {
                BackgroundToast.show(ClientCommonApplication.getInstance(), ClientCommonApplication.getInstance()
                        .getString(R.string.address_book_schema_error));
            }
        } else if (view == cancel_button) {
            // Cancel only leaves edit mode; the fields are cleared by the visibility pass and
            // nothing is saved.
            setEditMode(false);
            hideKeyboard();
            return;
        } else if (view == freetxt && !TextUtils.isEmpty(freetxt.getText())) {
            Intent intentStatusDetails = new Intent(getActivity(), ExpandedIMStatusActivity.class);
            intentStatusDetails.putExtra("extra_contact_name", nametxt.getText());
            intentStatusDetails.putExtra("extra_contact_status", freetxt.getText());
            startActivity(intentStatusDetails);
        }

        Log.finished(TAG, "onClick()#finished");
    }

    /**
     * The chat is handed to the hosting activity only when it implements ChatManagementListener;
     * otherwise the click does nothing.
     */
    private void onCreateChat(ChatBean chat) {
        if (chat != null) {
            Activity activity = getActivity();

            if (activity instanceof ChatManagementListener) {
                ((ChatManagementListener) activity).initiateChat(chat);
            }
        }
    }

    private void onCreateSingleChat(XMPPContact contact) {
        // The chat manager returns the contact's chat, which may be null; onCreateChat ignores a
        // null chat.
        ChatBean chat = MockMSRPChatManager.getInstance().retrieveContactChat(contact, null);
        onCreateChat(chat);
    }

    /**
     * Initialize toolbar with options, change some appearance settings
     * 
     */

    private void initToolbar(View fragmentView) {
        // Phones only: the menu lives in the fragment's toolbar and its clicks go through
        // onOptionsItemSelected, so phone and tablet share the same handling. Back navigation goes
        // through onBackPressed, which hides the keyboard first.
        if (!ClientCommonApplication.getInstance().isTablet()) {
            toolbar = (Toolbar) fragmentView.findViewById(R.id.tool_bar);
            toolbar.inflateMenu(R.menu.contactcard);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });

            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            toolbar.setTitle(R.string.contact_profile);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

    }

    /**
     * Refreshes both menu paths: the activity's options menu (tablets) through invalidation, and
     * the toolbar menu (phones) by calling onPrepareOptionsMenu directly, because that menu is not
     * part of the activity's menu cycle.
     */
    public void updateToolbar() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }

        if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Tablets only; on phones initToolbar has already inflated the same menu into the toolbar.
        if (ClientCommonApplication.getInstance().isTablet()) {
            inflater.inflate(R.menu.contactcard, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * Favorite and edit show only for an address-book entry outside edit mode, with the favorite
     * icon and title following the flag; subscription titles follow the roster state; and remove
     * is shown for everything except a roster contact missing from the roster.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.favorite);
        MenuItem edit = menu.findItem(R.id.edit);

        if ((contact instanceof ExtendedContact) && !editMode) {
            if (item != null) {
                item.setVisible(true);
                ExtendedContact c = (ExtendedContact) contact;

                if (c.isFavorite()) {
                    item.setIcon(R.drawable.action_contactcard_favorite_on);
                    item.setTitle(R.string.remove_from_favorites);
                } else {
                    item.setIcon(R.drawable.action_contactcard_favorite_off);
                    item.setTitle(R.string.add_to_favorites);
                }
            }

            if (edit != null) {
                edit.setVisible(true);
                edit.setTitle(R.string.edit);
            }
        } else {
            if (item != null) {
                item.setVisible(false);
            }

            if (edit != null) {
                edit.setVisible(false);
            }
        }

        // subscribe or unsubscribe
        if (LicenseManager.getInstance().isChatLicensed()) {
            if (contact instanceof XMPPContact) {
                item = menu.findItem(R.id.subscribe);
                if (item != null) {
                    XMPPContact xmppContact = (XMPPContact) contact;

                    if (xmppContact.canSubscribe()) {
                        item.setTitle(R.string.contextmenu_subscribe);
                    } else {
                        item.setTitle(R.string.contextmenu_unsubscribe);
                    }
                }
            } else if (contact instanceof ExtendedContact) {
                item = menu.findItem(R.id.subscribe);
                if (item != null) {
                    ExtendedContact extendedContact = (ExtendedContact) contact;
                    List<String> jidList = extendedContact.getJidList();

                    if (jidList.size() > 0) {
                        item.setVisible(true);
                        XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
                                .findContactByXmppUri(jidList.get(0));

                        if (xmppContact != null && !xmppContact.canSubscribe()) {
                            item.setTitle(R.string.contextmenu_unsubscribe);
                        } else {
                            item.setTitle(R.string.contextmenu_subscribe);
                        }
                    } else {
                        item.setVisible(false);
                    }
                }
            }
        }

        item = menu.findItem(R.id.remove);

        // a contact that is not in the contact list can be neither edited nor removed
        if (contact instanceof XMPPContact && ClientCommonApplication.getInstance().getXmppContactManager()
                .findContactByXmppUri(((XMPPContact) contact).getUri()) == null) {
            if (edit != null) {
                edit.setVisible(false);
            }

            if (item != null) {
                item.setVisible(false);
            }
        } else {
            if (edit != null) {
                edit.setVisible(true);
                edit.setTitle(R.string.edit);
            }

            if (item != null) {
                item.setVisible(true);
                item.setTitle(R.string.remove);
            }
        }
    }

    /**
     * Returns true for favorite and remove. Subscribe falls through to the last else, as do edit
     * and any other item, so those return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.started(TAG, "onOptionsItemSelected()#started   item=" + item);
        super.onOptionsItemSelected(item);
        boolean result = true;

        if (item.getItemId() == R.id.favorite) {
            // Favorite toggling needs a live XMPP connection and an address-book entry. The flag
            // flips first so the menu refresh shows the new state, then the favorites group is
            // changed and pushed, listeners are told, and the card re-reads the contact.
            if (ClientCommonApplication.getInstance().isXmppConnected() && (contact instanceof ExtendedContact)) {
                ClientCommonApplication app = ClientCommonApplication.getInstance();
                ExtendedContact c = (ExtendedContact) contact;
                Addressbook addressbook = app.getXmppContactManager().getAddressbook();
                Group favorites = addressbook.getFavorites();

                boolean isFav = c.isFavorite();
                c.setFavorite(!isFav);

                if (isFav) {
                    favorites.removeContact(c);
                } else {
                    favorites.addContact(c);
                }

                updateToolbar();
                app.getXmppManager().editGroup(favorites, addressbook);
                app.getXmppContactManager().notifyContactDataChanged();
                syncContactInfo();
            }
        } else {
            if (item.getItemId() == R.id.subscribe) {
                if (contact instanceof XMPPContact) {
                    XMPPContact xmppContact = (XMPPContact) contact;

                    // A roster contact is subscribed or unsubscribed by URI according to
                    // canSubscribe; an address-book entry uses its first JID and subscribes unless
                    // a roster contact exists that cannot subscribe.
                    if (xmppContact.canSubscribe()) {
                        ClientCommonApplication.getInstance().getXmppManager()
                                .sendSubscribe(((XMPPContact) contact).getUri());
                    } else {
                        ClientCommonApplication.getInstance().getXmppManager()
                                .sendUnSubscribe(((XMPPContact) contact).getUri());
                    }
                } else if (contact instanceof ExtendedContact) {
                    ExtendedContact extendedContact = (ExtendedContact) contact;
                    List<String> jidList = extendedContact.getJidList();

                    if (jidList.size() > 0) {
                        String xmppUri = jidList.get(0);
                        XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
                                .findContactByXmppUri(xmppUri);

                        if (xmppContact != null && !xmppContact.canSubscribe()) {
                            ClientCommonApplication.getInstance().getXmppManager().sendUnSubscribe(xmppUri);
                        } else {
                            ClientCommonApplication.getInstance().getXmppManager().sendSubscribe(xmppUri);
                        }
                    }
                }
            }

            if (item.getItemId() == R.id.remove) {
                // Removal asks for confirmation first; the task receives the contact shown at the
                // moment OK is tapped.
                ThemedAlertDialog rmdialog = new ThemedAlertDialog.Builder(getActivity())
                        .setMessage(R.string.deletecontactremind).setTitle(R.string.contact_delete)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                new ContactManageTask(CONTACT_COMMAND_REMOVE, contact).execute();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).build();
                rmdialog.show();
            } else {
                // The edit item enters edit mode only when not already editing; a second tap
                // changes nothing.
                if (item.getItemId() == R.id.edit && !editMode) {
                    setEditMode(true);
                }
                result = false;
            }
        }

        return result;
    }

    @Override
    public synchronized void onContactChanged(XMPPContact buddy) {
        // here we should try to find accurate matched resource, especially for
        // XMPPContact
        String contactJid = buddy.getUri();
        synchContactInfoIfNeeded(contactJid);
    }

    @Override
    public void onContactChanged(ExtendedContact buddy) {
        // Address-book changes are matched by the entry's first JID; an entry with no JID never
        // refreshes the card through this path.
        if (!buddy.getJidList().isEmpty()) {
            String contactJid = buddy.getJidList().get(0);
            synchContactInfoIfNeeded(contactJid);
        }
    }

    /**
     * Refreshes only when the changed JID exactly equals the shown entry's first JID or the shown
     * roster contact's URI; the comparison is case-sensitive, so "a@x" does not match "A@x". The
     * caller's JID must not be null when the shown contact is a roster contact.
     */
    public void synchContactInfoIfNeeded(String contactJid) {
        boolean matchesFirstJid = false, matchesXmppUri = false;

        if ((contact instanceof ExtendedContact) && !((ExtendedContact) contact).getJidList().isEmpty()) {
            if (((ExtendedContact) contact).getJidList().get(0).equals(contactJid)) {
                matchesFirstJid = true;
            }
        }

        if ((contact instanceof XMPPContact) && contactJid.equals(((XMPPContact) contact).getUri())) {
            matchesXmppUri = true;
        }

        if (matchesFirstJid || matchesXmppUri) {
            syncContactInfo();
        }
    }

    /**
     * Created with the fragment, so it posts to the looper of the constructing thread;
     * syncContactInfo uses it to move view updates there.
     */
    private Handler handler = new Handler();

    /**
     * Re-reads the shown contact: a roster contact becomes its first address-book entry, or the
     * fresh roster object if there is none; an address-book entry is fetched again by id. The
     * field is replaced on the calling thread, while the redraw is posted and skipped if the
     * fragment has lost its activity or is detached. When nothing is found the contact and the
     * views stay as they are.
     */
    private void syncContactInfo() {
        Log.started(TAG, "syncContactInfo()#started");

        final AbstractContact currentContact = contact;
        AbstractContact c = null;

        if (currentContact instanceof XMPPContact) {
            List<ExtendedContact> list = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook()
                    .getContactsByJid(((XMPPContact) currentContact).getUri());
            if (list != null && !list.isEmpty()) {
                c = list.get(0);
            } else {
                c = ClientCommonApplication.getInstance().getXmppContactManager()
                        .findContactByXmppUri(((XMPPContact) currentContact).getUri());
            }
        } else if (currentContact instanceof ExtendedContact) {
            c = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook()
                    .getContactById(((ExtendedContact) currentContact).getId());
        }

        if (c != null) {
            this.contact = c;
            handler.post(new Runnable() {
                public void run() {
                    Log.started(TAG, "syncContactInfo()#run()#started");

                    if (getActivity() == null || isDetached()) {
                        return;
                    }

                    updateContactViews();
                    Log.finished(TAG, "syncContactInfo()#run()#finished");
                }
            });
        }

        Log.finished(TAG, "onContactDataChanged()#finished");
    }

    private void dismissProgressDialog() {
        // Safe to call when no task has run or the dialog is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Hides the keyboard before passing back to the activity; with no activity attached it does
     * nothing.
     */
    private void onBackPressed() {
        hideKeyboard();
        final Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * Blanks the main text and both edit fields, then closes the hosting activity unless the
     * fragment is detached.
     */
    public void onClear() {
        nametxt.setText("");
        location_text.setText("");
        location_text.setCompoundDrawables(null, null, null, null);
        freetxt.setText("");
        chat_link.setText("");
        weburl.setText("");
        displayname_edit.setText("");
        weburl_edit.setText("");
        if (!isDetached()) {
            hideKeyboard();
            getActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registrations in onCreateView so the contact manager stops calling into a
        // destroyed fragment; open dialogs are closed as well.
        ClientCommonApplication.getInstance().getXmppContactManager().removeContactModificationListener(this);
        ClientCommonApplication.getInstance().getXmppContactManager().removeContactChangedEventListener(this);
        dismissProgressDialog();
        if (contactTask != null) {
            contactTask.dismissDialog();
        }
        super.onDestroy();
    }

    /**
     * Left empty; changes reach the card through onContactChanged and onAddressBookLoaded instead.
     */
    @Override
    public void onContactDataChanged() {
    }

    @Override
    public void onAddressBookLoaded() {
        syncContactInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming without a login closes the activity; otherwise labels are reapplied and the
        // card is refreshed, and screen readers announce the toolbar title on phones.
        if (!ClientCommonApplication.getInstance().isLoggedIn()) {
            getActivity().finish();
        } else {
            updateContactViews();
            updateLabels();
            updateContactViews();
            if (toolbar != null) {
                ContextUtils.announceForAccessibilityCompat(getActivity(), getView(), toolbar.getTitle());
            }
        }
    }

    /**
     * Sets every static label, hint and button text from resources again, so a language change
     * takes effect without inflating the layout again; called from onResume and onLanguageChanged.
     */
    private void updateLabels() {
        work_text.setText(R.string.work_phone);
        extension_text.setText(R.string.work_extension);
        mobile_text.setText(R.string.mobile_phone);
        home_text.setText(R.string.personal_phone);
        conf_text.setText(R.string.dial_in_number);
        pin1_text.setText(R.string.pre_bridge_conf_id);
        pin2_text.setText(R.string.pre_bridge_security_pin);
        chat_id.setText(R.string.im_address);
        room_phone.setText(R.string.join_room_value);
        add_to_im_buddies.setText(R.string.btn_search_add_to_contacts);
        send_sms_mms.setText(R.string.send_personal_sms);
        weburl_text.setText(R.string.web_url);
        first_name_label.setText(R.string.first_name);
        last_name_label.setText(R.string.last_name);
        email_label.setText(R.string.email);
        street_label.setText(R.string.street);
        city_label.setText(R.string.city);
        postal_code_label.setText(R.string.postal_code);
        country_label.setText(R.string.country);
        displayname_edit.setHint(R.string.hintdisplayname);
        conf_phone_edit.setHint(R.string.hintnumber);
        conf_pin1_edit.setHint(R.string.hintconferenceid);
        conf_pin2_edit.setHint(R.string.hintsecuritypin);
        home_phone_edit.setHint(R.string.hintnumber);
        ok_button.setText(R.string.ok);
        cancel_button.setText(R.string.cancel);
        if (toolbar != null) {
            toolbar.setTitle(R.string.contact_profile);
        }

    }

    /**
     * Attempts to sync contact information with end user directory
     */
    private void syncDirectoryData() {
        // Works on a copy so the shown contact does not change while the directory request runs.
        // The copy keeps the scalar fields but only the first entry of each number list and the
        // first JID; the directory is queried with that JID as an email address.
        ExtendedContact extendedContact = (ExtendedContact) contact;

        // Becomes true once any field of the copy differs from the directory; it decides whether
        // an upload happens.
        boolean updStatus = false;

        // make copy of contact because it can be changed during synchronization
        // with directories
        final ExtendedContact newContact = new ExtendedContact();
        newContact.setId(extendedContact.getId());
        newContact.setDefaultNumber(extendedContact.getDefaultNumber());
        newContact.setFavorite(extendedContact.isFavorite());
        newContact.setName(ContactUtils.getDisplayName(extendedContact));
        newContact.setAddress(extendedContact.getAddress());
        newContact.setEmail(extendedContact.getEmail());
        newContact.setWeb(extendedContact.getWeb());
        newContact.setBwUserId(extendedContact.getBwUserId());
        newContact.setDepartment(extendedContact.getDepartment());
        newContact.setGroupId(extendedContact.getGroupId());
        newContact.setHgFirstName(extendedContact.getHgFirstName());
        newContact.setHgLastName(extendedContact.getHgLastName());
        newContact.setPager(extendedContact.getPager());
        newContact.setTitle(extendedContact.getTitle());
        newContact.setYahooId(extendedContact.getYahooId());

        if (!extendedContact.getJidList().isEmpty()) {
            newContact.addJid(extendedContact.getJidList().get(0));
        }

        newContact.setFirstName(extendedContact.getFirstName());
        newContact.setLastName(extendedContact.getLastName());
        newContact.setEmail(extendedContact.getEmail());
        newContact.setAddress(extendedContact.getAddress());

        if (!extendedContact.getWorkPhoneList().isEmpty()) {
            newContact.addWorkPhone(extendedContact.getWorkPhoneList().get(0));
        }

        if (!extendedContact.getMobilePhoneList().isEmpty()) {
            newContact.addMobilePhone(extendedContact.getMobilePhoneList().get(0));
        }

        if (!extendedContact.getHomePhoneList().isEmpty()) {
            newContact.addHomePhone(extendedContact.getHomePhoneList().get(0));
        }

        if (!extendedContact.getExtNumberList().isEmpty()) {
            newContact.addExtPhone(extendedContact.getExtNumberList().get(0));
        }

        if (!extendedContact.getSipPhoneList().isEmpty()) {
            newContact.addSipPhone(extendedContact.getSipPhoneList().get(0));
        }

        if (!extendedContact.getConfNumberList().isEmpty()) {
            newContact.addConfNumber(extendedContact.getConfNumberList().get(0));
        }

        ClientCommonApplication app = ClientCommonApplication.getInstance();
        XsiRequestManager xsiMgr = app.getXsiRequestManager();

        if (!newContact.getJidList().isEmpty()) {
            try {
                // A failed lookup leaves updStatus false, so nothing is uploaded.
                ArrayList<ContactInfo> listEntContacts = xsiMgr.getContactInfoByEmail(newContact.getJidList().get(0));
                updStatus = populateContactInformation(updStatus, newContact, listEntContacts);
            } catch (XsiException e) {
            }
        }

        // The upload needs both a change and an address book that accepts uploads, and the
        // fragment must still be attached to a live activity; these are checked on the sync
        // thread.
        if (updStatus && app.getXmppContactManager().getAddressbook().canUploadAddressBook() && !isDetached()
                && (getActivity() != null) && !getActivity().isFinishing()) {
            // The ContactTask is built and started on the main thread, and kept in contactTask so
            // onDestroy can dismiss its dialog.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    contactTask = new ContactTask(getActivity(), newContact);
                    contactTask.execute();
                }
            });
        }
    }

    /**
     * Merges the first directory result into the copy. Each field the directory supplies
     * (non-null, or non-empty for numbers and ids) that differs overwrites the copy and sets the
     * flag; fields the directory leaves out never clear existing data. A true flag passed in stays
     * true.
     */
    private boolean populateContactInformation(boolean updStatus, ExtendedContact newContact,
            ArrayList<ContactInfo> listEntContacts) {
        if (listEntContacts != null && !listEntContacts.isEmpty()) {
            ContactInfo entContact = listEntContacts.get(0);

            if (entContact.getFirstName() != null && !entContact.getFirstName().equals(newContact.getFirstName())) {
                newContact.setFirstName(entContact.getFirstName());
                updStatus = true;
            }

            if (entContact.getLastName() != null && !entContact.getLastName().equals(newContact.getLastName())) {
                newContact.setLastName(entContact.getLastName());
                updStatus = true;
            }

            if (entContact.getHgFirstName() != null
                    && !entContact.getHgFirstName().equals(newContact.getHgFirstName())) {
                newContact.setHgFirstName(entContact.getHgFirstName());
                updStatus = true;
            }

            if (entContact.getHgLastName() != null && !entContact.getHgLastName().equals(newContact.getHgLastName())) {
                newContact.setHgLastName(entContact.getHgLastName());
                updStatus = true;
            }

            if (entContact.getTitle() != null && !entContact.getTitle().equals(newContact.getTitle())) {
                newContact.setTitle(entContact.getTitle());
                updStatus = true;
            }

            if (entContact.getDepartment() != null && !entContact.getDepartment().equals(newContact.getDepartment())) {
                newContact.setDepartment(entContact.getDepartment());
                updStatus = true;
            }

            if (entContact.getGroupId() != null && !entContact.getGroupId().equals(newContact.getGroupId())) {
                newContact.setGroupId(entContact.getGroupId());
                updStatus = true;
            }

            // e-mail
            if (entContact.getEmailAddress() != null && !entContact.getEmailAddress().equals(newContact.getEmail())) {
                newContact.setEmail(entContact.getEmailAddress());
                updStatus = true;
            }

            // address
            Address newAddress = new Address(entContact);

            if (!newAddress.equals(newContact.getAddress())) {
                newContact.setAddress(newAddress);
                updStatus = true;
            }

            // phones
            if (!TextUtils.isEmpty(entContact.getNumber())) {
                if (newContact.getWorkPhoneList().isEmpty()) {
                    newContact.createWorkPhone(entContact.getNumber());
                    updStatus = true;
                } else {
                    if (!newContact.getWorkPhoneList().get(0).getNumber().contains(entContact.getNumber())) {
                        try {
                            newContact.editWorkPhone(0, entContact.getNumber());
                            updStatus = true;
                        } catch (EditFailedException fe) {
                        }
                    }
                }
            }

            if (!TextUtils.isEmpty(entContact.getExtension())) {
                if (newContact.getExtNumberList().isEmpty()) {
                    newContact.createExtension(entContact.getExtension());
                    updStatus = true;
                } else {
                    if (!newContact.getExtNumberList().get(0).getNumber().contains(entContact.getExtension())) {
                        try {
                            newContact.editExtPhone(0, entContact.getExtension());
                            updStatus = true;
                        } catch (EditFailedException fe) {
                        }
                    }
                }
            }

            if (!TextUtils.isEmpty(entContact.getMobile())) {
                if (newContact.getMobilePhoneList().isEmpty()) {
                    newContact.createMobilePhone(entContact.getMobile());
                    updStatus = true;
                } else {
                    if (!newContact.getMobilePhoneList().get(0).getNumber().contains(entContact.getMobile())) {
                        try {
                            newContact.editMobilePhone(0, entContact.getMobile());
                            updStatus = true;
                        } catch (EditFailedException fe) {
                        }
                    }
                }
            }

            // take user id, pager and Yahoo id from directory
            if (!TextUtils.isEmpty(entContact.getId())
                    && ((newContact.getBwUserId() == null) || !entContact.getId().equals(
                            newContact.getBwUserId().getNumber()))) {
                Communication id = new Communication();
                id.setNumber(entContact.getId());
                id.setType("bw_userid");
                newContact.setBwUserId(id);
                updStatus = true;
            }

            if (!TextUtils.isEmpty(entContact.getPager())
                    && ((newContact.getPager() == null) || !entContact.getPager().equals(newContact.getPager().getNumber()))) {
                Communication pager = new Communication();
                pager.setNumber(entContact.getPager());
                pager.setType("pager");
                newContact.setPager(pager);
                updStatus = true;
            }

            if (!TextUtils.isEmpty(entContact.getYahooId())
                    && ((newContact.getYahooId() == null) || !entContact.getYahooId().equals(
                            newContact.getYahooId().getNumber()))) {
                Communication yahoo = new Communication();
                yahoo.setNumber(entContact.getYahooId());
                yahoo.setType("yahoo_id");
                newContact.setYahooId(yahoo);
                updStatus = true;
            }
        }
        return updStatus;
    }

    /**
     * Gives SelectableFragment the view created from R.id.focusPool in onCreateView.
     */
    @Override
    protected View getFocusPool() {
        return focusPool;
    }

    /**
     * Callback from the directory-info block; opens an email intent addressed to the given URI.
     */
    @Override
    public void onEmailButtonClicked(String buddyUri) {
        startActivity(IntentUtils.getEmailIntent(buddyUri, ""));
    }

    /**
     * Places a voice or video call to the number that belongs to the clicked button
     */
    private android.view.View.OnClickListener callButtonClickListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Any of the five video buttons makes this a video call; the voice buttons place voice
            // calls.
            CallHelper callHelper = new CallHelper(getActivity());
            ArrayList<Communication> listNumbers = null;
            boolean isVideoCall = false;

            if (v == video_call_conf || v == video_call_ext || v == video_call_home || v == video_call_mobile
                    || v == video_call_work) {
                isVideoCall = true;
            }

            String buddyUri = null;
            // For an address-book entry the clicked button picks its row's list and dials the
            // first entry's dialable number; an empty list falls back to the SIP URI, and other
            // contact types always use the SIP URI.
            if (contact instanceof ExtendedContact) {
                if (v == voice_call_conf || v == video_call_conf) {
                    listNumbers = ((ExtendedContact) contact).getConfNumberList();
                } else if (v == voice_call_ext || v == video_call_ext) {
                    listNumbers = ((ExtendedContact) contact).getExtNumberList();
                } else if (v == voice_call_home || v == video_call_home) {
                    listNumbers = ((ExtendedContact) contact).getHomePhoneList();
                } else if (v == voice_call_mobile || v == video_call_mobile) {
                    listNumbers = ((ExtendedContact) contact).getMobilePhoneList();
                } else if (v == voice_call_work || v == video_call_work) {
                    listNumbers = ((ExtendedContact) contact).getWorkPhoneList();
                }

                if (listNumbers != null && !listNumbers.isEmpty()) {
                    buddyUri = listNumbers.get(0).getNumberToBeDialed();
                } else {
                    buddyUri = contact.getSipUri();
                }
            } else {
                buddyUri = contact.getSipUri();
            }

            if (isVideoCall) {
                callHelper.makeVideoCall(buddyUri);
            } else {
                callHelper.makeVoiceCall(buddyUri);
            }
        }
    };

    /**
     * Runs a contact command off the main thread, showing a progress dialog around it. Only
     * removal does any work; the result drives a toast on failure or, for removal, a return to the
     * previous screen.
     */
    protected class ContactManageTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Command code, one of the CONTACT_COMMAND_* constants.
         */
        private final int type;

        /**
         * The contact captured when the task was made, separate from the fragment's field so later
         * refreshes do not change what the task acts on.
         */
        private AbstractContact contact;

        public ContactManageTask(final int type, final AbstractContact contact) {
            this.type = type;
            this.contact = contact;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // No dialog when the fragment has no activity or is detached; dismissProgressDialog
            // copes with that.
            if (getActivity() != null && !isDetached()) {
                String msg = getString(R.string.processing);
                progressDialog = ProgressDialog.show(getActivity(), "", msg, true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            // result is true only for the remove command with an attached activity
            if (getActivity() != null && !isDetached()) {
                if (type == CONTACT_COMMAND_REMOVE) {
                    // A roster contact is deleted on the server and its chat closed, with no wait.
                    if (contact instanceof XMPPContact) {
                        ClientCommonApplication.getInstance().getXmppContactManager()
                                .deleteContactFromServer(getActivity(), ((XMPPContact) contact).getUri());
                        MockMSRPChatManager.getInstance().closeContactChat(((XMPPContact) contact).getUri());
                    } else if (contact instanceof ExtendedContact) {
                        ExtendedContact c = (ExtendedContact) contact;

                        if (!c.getJidList().isEmpty()) {
                            String xmppUri = c.getJidList().get(0);
                            ClientCommonApplication.getInstance().getXmppContactManager()
                                    .deleteContactFromServer(getActivity(), xmppUri);
                            MockMSRPChatManager.getInstance().closeContactChat(xmppUri);

                            // Polls every 5 seconds until the roster no longer holds the JID,
                            // giving up at 60 seconds: waitTime goes 0, 5000, … 55000, so at most
                            // 12 sleeps.
                            int waitTime = 0;

                            // wait until the contact disappears from the contact list
                            while (ClientCommonApplication.getInstance().getXmppContactManager()
                                    .findContactByXmppUri(xmppUri) != null
                                    && waitTime < 60000) {
                                try {
                                    Thread.sleep(5000L);
                                } catch (InterruptedException ignored) {

                                }

                                waitTime += 5000;
                            }
                        }

                        // The address-book entry is removed locally and through the XMPP manager
                        // whether or not the roster entry disappeared within the wait, then
                        // listeners are told.
                        ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook()
                                .removeContact(c);
                        ClientCommonApplication.getInstance().getXmppManager()
                                .removeExtendedContact(c,
                                        ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook());

                        ClientCommonApplication.getInstance().getXmppContactManager().notifyContactDataChanged();
                    }

                    result = true;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // The dialog closes first, even when the fragment is detached and no other result
            // handling runs.
            dismissProgressDialog();

            if (!isDetached()) {
                if (type == CONTACT_COMMAND_EDIT) {
                    if (!result) {
                        Toast.makeText(mContext, R.string.renamefailure, Toast.LENGTH_SHORT).show();
                    } else {
                        nametxt.setText(contact.getDisplayName());
                        hideKeyboard();
                    }
                } else if (type == CONTACT_COMMAND_REMOVE) {
                    if (!result) {
                        Toast.makeText(mContext, R.string.removecontactfailure, Toast.LENGTH_SHORT).show();
                    } else {
                        // A removed contact can no longer be shown, so edit mode is dropped and
                        // the user goes back.
                        editMode = false;
                        onBackPressed();
                    }
                }
            }
        }
    };

    /**
     * Reapplies labels, then redraws the card so text built from resources also picks up the new
     * language.
     */
    @Override
    public void onLanguageChanged() {
        updateLabels();
        updateContactViews();
    }
}
