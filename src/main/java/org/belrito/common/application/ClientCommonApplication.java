/*
 * Process-wide Application that builds the shared managers once in onCreate and exposes them
 * through getters and a static instance. getInstance() returns null until onCreate has run.
 * signIn() marks the session signed in and, when the configuration enables XMPP, connects on a new
 * thread. The XMPP status methods read the managers built in onCreate. A lifecycle callback counts
 * started activities so that hasFocus() can tell whether any screen is visible.
 */
package org.belrito.common.application;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.contacts.avatars.ContactAvatarManager;
import com.belrito.android.common.contacts.avatars.OwnAvatarManager;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.notification.AppNotificationManager;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.android.xsilibrary.XsiRequestManager;

/**
 * The process-wide application: creates and holds the managers the screens share, and tracks the
 * signed-in state and whether any of the app's activities is in the foreground.
 */
public class ClientCommonApplication extends Application {

    /**
     * Set in onCreate; being static, it lets code without a Context reach the managers.
     */
    private static ClientCommonApplication instance;

    private UCConfiguration ucConfiguration;
    private XsiRequestManager xsiRequestManager;
    private XMPPContactManager xmppContactManager;
    private XmppManager xmppManager;
    private XmppAvatarManager xmppAvatarManager;
    private ContactAvatarManager contactAvatarManager;
    private OwnAvatarManager ownAvatarManager;
    private AppNotificationManager appNotificationManager;
    private CallControllerBusinessLogic callControllerBusinessLogic;

    /**
     * volatile, so a sign-in made on one thread is seen by readers on other threads.
     */
    private volatile boolean loggedIn;
    /**
     * Changed only in lifecycle callbacks, which run on the main thread, so the increments and
     * decrements do not race each other. volatile lets other threads read the latest count.
     */
    private volatile int startedActivities;

    public static ClientCommonApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the managers are built, so their constructors can already reach the
        // application through getInstance().
        instance = this;
        // Built first, since isXmppEnabled reads it.
        ucConfiguration = new UCConfiguration(this);
        xsiRequestManager = new XsiRequestManager(this);
        xmppContactManager = new XMPPContactManager(this);
        xmppManager = new XmppManager(this);
        xmppAvatarManager = new XmppAvatarManager(this);
        contactAvatarManager = new ContactAvatarManager(this);
        ownAvatarManager = new OwnAvatarManager(this);
        appNotificationManager = new AppNotificationManager(this);
        callControllerBusinessLogic = new CallControllerBusinessLogic(this, new PhoneCallStateHandler(this));
        // Registered in onCreate, before any activity starts, so the count includes the first
        // activity.
        registerActivityLifecycleCallbacks(new FocusTracker());
    }

    /**
     * Signs in with the configured account; the XMPP connection is then opened off the calling
     * thread when XMPP is enabled.
     */
    public void signIn() {
        // The flag is set before any connection exists. isLoggedIn() can therefore be true while
        // isXmppConnected() is still false, or stays false when XMPP is off.
        loggedIn = true;
        if (isXmppEnabled()) {
            // Connecting is network work, which is not allowed on the main thread. Each call
            // starts a new thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    xmppManager.connect();
                }
            }, "XmppConnectThread").start();
        }
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isXmppEnabled() {
        return ucConfiguration.isXmppEnabled();
    }

    public boolean isXmppConnected() {
        return xmppManager.isConnected();
    }

    public boolean isTablet() {
        // The same threshold as the sw600dp resource qualifier. For example, a 720-pixel-wide
        // phone at density 2.0 is 360dp wide and is not a tablet.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * True while at least one of the app's activities is started.
     */
    public boolean hasFocus() {
        // A stop counts down a start. When one activity hands over to another, the new one starts
        // before the old one stops, so the count stays above zero.
        return startedActivities > 0;
    }

    public boolean hasBluetoothHardware() {
        // Reports whether the device declares Bluetooth hardware, not whether Bluetooth is
        // switched on.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    public int getNewMissedCallsCount() {
        return appNotificationManager.getNewMissedCallsCount();
    }

    public UCConfiguration getUCConfiguration() { return ucConfiguration; }
    public XsiRequestManager getXsiRequestManager() { return xsiRequestManager; }
    public XMPPContactManager getXmppContactManager() { return xmppContactManager; }
    public XmppManager getXmppManager() { return xmppManager; }
    public XmppAvatarManager getXmppAvatarManager() { return xmppAvatarManager; }
    public ContactAvatarManager getContactAvatarManager() { return contactAvatarManager; }
    public OwnAvatarManager getOwnAvatarManager() { return ownAvatarManager; }
    public AppNotificationManager getAppNotificationManager() { return appNotificationManager; }
    public CallControllerBusinessLogic getCallControllerBusinessLogic() { return callControllerBusinessLogic; }

    private class FocusTracker implements ActivityLifecycleCallbacks {
        @Override public void onActivityStarted(Activity activity) { startedActivities++; }
        @Override public void onActivityStopped(Activity activity) { startedActivities--; }
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }
}
