/*
 * Starts on either the main screen, when already logged in, or a ServerUrlLoginStubTab built into
 * a ViewStub, which is given this activity as its StubEventListener. showMainScreen wires the
 * toolbar, the CallHistoryTab, directory search, the contacts list and the tab buttons, then
 * registers for contact changes and picks a tab. currentTab records the tab on show, so events
 * posted to the UI thread refresh only what is visible. Contact cards are fragments replaced into
 * card_container and pushed onto the back stack. When the stack empties, the container hides and
 * row selections in the lists are cleared through the SelectionListener methods.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.adapter.DirectoryListAdapter;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.fragments.ViewCallLogContactFragment;
import com.belrito.android.common.fragments.ViewContactFragment;
import com.belrito.android.common.fragments.ViewDirectoryContactFragment;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.OnContactDataChangedEventListener;
import com.belrito.android.common.listener.OnShowCallLogContactCardListener;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.welmelin.android.common.tab.CallHistoryTab;
import com.welmelin.android.common.ui.setting.XsiErrorToastUtil;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.widget.stub.ServerUrlLoginStubTab;
import com.welmelin.android.common.widget.stub.SigningUserInfo;
import com.welmelin.android.common.widget.stub.StubEventListener;
import com.welmelin.android.common.widget.stub.StubTabBase;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The launcher: the server URL login stage first, then the call history, directory and contacts
 * tabs. A contact card replaces the tab's list until Back returns to it.
 */
public class MainActivity extends FragmentActivity implements StubEventListener,
        OnShowCallLogContactCardListener, ChatManagementListener, SelectionListener,
        OnContactDataChangedEventListener {

    /**
     * Tab numbers are also indexes into TAB_BUTTONS, so their order must stay the same.
     */
    private static final int TAB_CALL_HISTORY = 0;
    private static final int TAB_DIRECTORY = 1;
    private static final int TAB_CONTACTS = 2;
    private static final int[] TAB_BUTTONS = {R.id.tab_call_history, R.id.tab_directory, R.id.tab_contacts};

    private ClientCommonApplication app;
    private CallHistoryTab callHistoryTab;
    private View directoryTab;
    private EditText directorySearch;
    private ListView directoryList;
    private DirectoryListAdapter directoryAdapter;
    private ListView contactsList;
    private final ArrayList<AbstractContact> contacts = new ArrayList<AbstractContact>();
    private View cardContainer;
    /**
     * Stays -1 until the first tab is chosen. The first selectTab therefore skips the unselect
     * call, and contact events that arrive during the login stage match no tab and do nothing.
     */
    private int currentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ClientCommonApplication.getInstance();
        setContentView(R.layout.activity_main);
        if (app.isLoggedIn()) {
            showMainScreen(TAB_CALL_HISTORY);
        } else {
            // The object is not kept; the activity is passed to it as both context and listener.
            new ServerUrlLoginStubTab(this, (ViewStub) findViewById(R.id.login_stub), new SigningUserInfo(), this);
        }
    }

    @Override
    public void onSwitchTab(StubTabBase from, int index, boolean signIn) {
        // Sign-in runs only when the login stage asks for it; either way the main screen opens on
        // the given tab.
        if (signIn) {
            app.signIn();
        }
        findViewById(R.id.login_stub_title).setVisibility(View.GONE);
        showMainScreen(index);
    }

    @Override
    public void onExitApp() {
        finish();
    }

    /**
     * Runs once per activity: each call adds another CallHistoryTab view and inflates the menu
     * again.
     */
    private void showMainScreen(int tab) {
        findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.inflateMenu(R.menu.main);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The toolbar is not this activity's action bar, so its items are forwarded to
                // onOptionsItemSelected here.
                return onOptionsItemSelected(item);
            }
        });

        callHistoryTab = new CallHistoryTab(this, this);
        ((FrameLayout) findViewById(R.id.tab_content)).addView(callHistoryTab, 0);
        directoryTab = findViewById(R.id.directory_tab);
        directorySearch = (EditText) findViewById(R.id.directory_search);
        directoryList = (ListView) findViewById(R.id.directory_list);
        contactsList = (ListView) findViewById(R.id.contacts_list);
        cardContainer = findViewById(R.id.card_container);

        directorySearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Searches on the IME search action or on any key-down event from the field, such
                // as Enter on a hardware keyboard; returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    searchDirectory(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        directoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showCard(ViewDirectoryContactFragment.newInstance(
                        (ContactInfo) parent.getItemAtPosition(position), MainActivity.this));
            }
        });
        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches the contacts list because showContacts builds the names
                // from that list in the same order.
                showCard(ViewContactFragment.newInstance(contacts.get(position), MainActivity.this));
            }
        });

        View.OnClickListener tabClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the clicked view's id back to its tab index.
                for (int tab = 0; tab < TAB_BUTTONS.length; tab++) {
                    if (TAB_BUTTONS[tab] == v.getId()) {
                        selectTab(tab);
                    }
                }
            }
        };
        for (int id : TAB_BUTTONS) {
            findViewById(id).setOnClickListener(tabClick);
        }
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    // the card was replaced and popped, never hidden: its list row is let go here
                    cardContainer.setVisibility(View.GONE);
                    // This count also drops to 0 when selectTab pops every card, so switching tabs
                    // clears the selections too.
                    onRemoveCallLogSelection();
                    onRemoveContactSelection();
                }
            }
        });
        // Registered only after the views exist, so onContactDataChanged never runs before
        // contactsList is set.
        app.getXmppContactManager().addContactModificationListener(this);
        selectTab(tab);
    }

    @Override
    protected void onDestroy() {
        app.getXmppContactManager().removeContactModificationListener(this);
        super.onDestroy();
    }

    /**
     * The roster and the address book arrive after sign-in and change later: the contacts tab
     * follows while it shows.
     */
    @Override
    public void onContactDataChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentTab == TAB_CONTACTS) {
                    showContacts();
                }
            }
        });
    }

    /**
     * Calls are named from the address book too: a history fetched before it arrived is reloaded.
     */
    @Override
    public void onAddressBookLoaded() {
        // Refreshes the contacts tab as well, before reloading the history.
        onContactDataChanged();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentTab == TAB_CALL_HISTORY) {
                    callHistoryTab.onRefresh();
                }
            }
        });
    }

    /**
     * Shows one tab; an open card is closed first.
     */
    private void selectTab(int tab) {
        // Pops every back stack entry at once, so any card closes before the tab changes; with an
        // empty stack this does nothing.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Only a move away from call history tells that tab it was left; reselecting it does not.
        if (currentTab == TAB_CALL_HISTORY && tab != TAB_CALL_HISTORY) {
            callHistoryTab.onTabUnselected();
        }
        callHistoryTab.setVisibility(tab == TAB_CALL_HISTORY ? View.VISIBLE : View.GONE);
        directoryTab.setVisibility(tab == TAB_DIRECTORY ? View.VISIBLE : View.GONE);
        contactsList.setVisibility(tab == TAB_CONTACTS ? View.VISIBLE : View.GONE);
        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            findViewById(TAB_BUTTONS[i]).setSelected(tab == i);
        }
        // currentTab is updated before the tab loads, so change events that arrive during the load
        // see the new tab.
        currentTab = tab;
        if (tab == TAB_CALL_HISTORY) {
            callHistoryTab.onTabSelected();
        } else if (tab == TAB_CONTACTS) {
            showContacts();
        }
    }

    private void showContacts() {
        // The list is rebuilt from scratch: roster contacts first, then address book contacts,
        // with no removal of duplicates.
        contacts.clear();
        contacts.addAll(app.getXmppContactManager().getContacts());
        contacts.addAll(app.getXmppContactManager().getAddressbook().getContacts());
        ArrayList<String> names = new ArrayList<String>();
        for (AbstractContact contact : contacts) {
            names.add(ContactUtils.getDisplayName(contact));
        }
        // Old checked positions would point into the previous list, so they are cleared before the
        // new adapter goes in.
        contactsList.clearChoices();
        contactsList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, names));
    }

    private void searchDirectory(final String text) {
        // The XSI request runs off the UI thread; only the results are moved back to it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<ContactInfo> results = app.getXsiRequestManager().searchDirectory(text);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Results are dropped unless the field still holds the same text. For
                            // example, if "an" answers after the user has typed "ann", the "an"
                            // results are ignored.
                            if (!text.equals(directorySearch.getText().toString().trim())) {
                                return; // an older search answering late
                            }
                            // The adapter is created on the first result, which is why the other
                            // methods check directoryAdapter for null.
                            if (directoryAdapter == null) {
                                directoryAdapter = new DirectoryListAdapter(MainActivity.this, results, text);
                                directoryList.setAdapter(directoryAdapter);
                            } else {
                                directoryAdapter.updateDirectoryList(results, text);
                                directoryAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                } catch (XsiException e) {
                    XsiErrorToastUtil.showToast(app, e);
                }
            }
        }, "DirectorySearchThread").start();
    }

    private void showCard(Fragment card) {
        cardContainer.setVisibility(View.VISIBLE);
        // Each card replaces the previous one in the container but adds its own back stack entry:
        // after opening two cards, Back shows the first one again.
        getSupportFragmentManager().beginTransaction().replace(R.id.card_container, card)
                .addToBackStack(null).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.presence_rules) {
            startActivity(new Intent(this, PresenceRulesActivity.class));
            return true;
        }
        // callHistoryTab is null until the main screen exists, so before that only the presence
        // rules item and the superclass handle menu items.
        return (callHistoryTab != null && callHistoryTab.onOptionsItemSelected(item))
                || super.onOptionsItemSelected(item);
    }

    @Override
    public void onShowCallLogContactCard(CallHistoryTab source, CallLogInfo callLogInfo) {
        showCard(ViewCallLogContactFragment.newInstance(callLogInfo, source, this));
    }

    @Override
    public void initiateChat(ChatBean chatBean) {
        // ChatActivity uses this session id to look the chat up in MockMSRPChatManager.
        startActivity(new Intent(this, ChatActivity.class).putExtra(ChatActivity.EXTRA_CHAT_URI, chatBean.getSessionId()));
    }

    @Override
    public void onSelectCallLog(CallLogInfo callLogInfo) {
        callHistoryTab.onSelection(callLogInfo);
    }

    @Override
    public void onRemoveCallLogSelection() {
        callHistoryTab.onRemoveSelection();
    }

    @Override
    public void onSelectContact(ContactInfo contactInfo) {
        if (directoryAdapter != null) {
            directoryAdapter.setSelectedContact(contactInfo);
        }
    }

    @Override
    public void onSelectContact(AbstractContact contact) {
        // indexOf compares with equals; a contact that is not in the current list is ignored.
        int position = contacts.indexOf(contact);
        if (position >= 0) {
            contactsList.setItemChecked(position, true);
        }
    }

    @Override
    public void onRemoveContactSelection() {
        if (directoryAdapter != null) {
            directoryAdapter.removeSelection();
        }
        contactsList.clearChoices();
        // clearChoices alone does not redraw the rows, so a layout pass is requested to show them
        // unchecked.
        contactsList.requestLayout();
    }
}
