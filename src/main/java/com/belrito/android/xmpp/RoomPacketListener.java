/*
 * Receives packets for one multi-user chat room and turns each groupchat message into a stored
 * chat entry on the room's group chat bean. Non-message packets and other message types are
 * ignored, bodiless messages only refresh room info, and screen-sharing invitations are rewritten
 * into localized notice text. For other bodies it identifies the sender, drops stale delayed
 * messages, creates and archives the message, updates the bean, picks a notification and then
 * tells chat manager listeners that the chat and its history changed.
 */
package com.belrito.android.xmpp;

import android.text.TextUtils;

import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.database.ChatDbAdapter;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.Date;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.MUCUser;

public class RoomPacketListener implements PacketListener {
	private static final String TAG = Log.getTagClient(RoomPacketListener.class);
	/**
	 * The room whose messages this listener handles; its JID locates the chat bean and identifies
	 * own and room-level senders.
	 */
	private MultiUserChat room;
	
	public RoomPacketListener(MultiUserChat room) {
		this.room = room;
	}

	public void processPacket(Packet packet) {
		if(!(packet instanceof Message)) {
			return;
		}
		Message message = (Message)packet;
		// Looked up by room JID for every packet; all later updates and notifications target this
		// bean.
		GroupChatBean chatBean = (GroupChatBean)MockMSRPChatManager.getInstance().findChatByXmppUri(room.getRoom());
		String user = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
		String body = message.getBody();
		// The sharing and own-message branches below change these flags, which later decide
		// notifications and whether the bean's last message is updated.
		boolean notifyUI = true;
		boolean isSharing = false;
		boolean currentChatHasCall = false;
		boolean hasFocus = ClientCommonApplication.getInstance().hasFocus();

		if(message.getType() == Message.Type.groupchat) {
			// A groupchat message without a body is treated as a room status change: when the
			// muc#user extension carries a status code, the room info is refreshed and nothing is
			// stored.
			if(TextUtils.isEmpty(message.getBody())) {
				MUCUser mucUserExtension = (MUCUser) message.getExtension("http://jabber.org/protocol/muc#user");
				if (mucUserExtension != null && mucUserExtension.getStatus() != null && mucUserExtension.getStatus().getCode() != null) {
					ClientCommonApplication.getInstance().getXmppManager().updateRoomInfo(chatBean.getSessionId());
				}
			} else {
				//check for screen sharing invitation
				if(body.startsWith("<uss-share><room-ip>")) {
					// On a licensed tablet the invitation is parsed into the bean, and the packet
					// is dropped if no usable sharing info results. The stored text becomes the
					// localized share-started string, and the UI notification is suppressed when
					// the app has focus on this very chat.
					if(ClientCommonApplication.getInstance().isTablet() && LicenseManager.getInstance().isScreenSharingLicensed()) {
						Log.d(TAG, "[screen-sharing] groupChat processPacket tablet");
						chatBean.setScreenSharingInfo(body);
						if(!chatBean.hasScreenSharingInfo()) {
							Log.d(TAG, "[screen-sharing] groupChat processPacket tablet skipped");
							return;
						}
						Log.d(TAG, "[screen-sharing] groupChat processPacket tablet started");
						isSharing = true;
						body = ClientCommonApplication.getInstance().getString(R.string.share_started);
						MockMSRPChatManager.getInstance().notifyScreenSharingInfoReceived(chatBean);
						if(hasFocus && chatBean.equals(MockMSRPChatManager.getInstance().getCurrentChat())) {
							notifyUI = false;
						}
					} else {
						// Otherwise an invitation with an empty room address is dropped, and any
						// other is stored as the localized share-error text without notification.
						if(body.contains("<room-ip></room-ip>")) {
							return;
						}
						isSharing = true;
						body = ClientCommonApplication.getInstance().getString(R.string.share_error);
						notifyUI = false;
					}
				} else if(body.startsWith("<share>")){
					return;
				}
				
				final boolean received;
				String fromContact;
				// Own messages echoed back by the room (from the nickname the room was joined
				// with, the user name) are stored as outgoing (received false), and their pending
				// copy is removed.
				if(message.getFrom().equals(room.getRoom() + "/" + user)) {
					fromContact = user;
					notifyUI = false;
					received = false;
					chatBean.removePendingMessage(body);
				}
				else {
					// A message from the bare room JID names no occupant and is dropped.
					if(message.getFrom().equals(room.getRoom())) {
						return;
					}
					else if(message.getFrom().contains(room.getRoom())) {
						// The occupant nickname follows the room JID and a slash: for room "r@c"
						// and sender "r@c/alice", indexOf gives 0, plus length 3 plus 1 is 4, and
						// the substring is "alice".
						fromContact = message.getFrom().substring(message.getFrom().indexOf(room.getRoom()) + room.getRoom().length() + 1);
					}
					else {
						fromContact = message.getFrom();
					}
					received = true;
				}
				DelayInformation delay = null;
				Date date = null;
				try {
					// Only the legacy jabber:x:delay extension is read; a message without it keeps
					// a null date and skips the staleness check. An exception while reading it is
					// ignored and the message is still stored.
					delay = (DelayInformation) message.getExtension("jabber:x:delay");
					if(delay != null) {
						date = delay.getStamp();
						if(date != null) {
							if(isOldMessage(date,
									chatBean.getLastChatMessageTime())) {
								return;
							}
						}
					}
				} catch (Exception e) {}
				// The message is created and archived before the bean is updated, because the
				// bean's last message time is taken from the archived time.
				DBMessage dbMessage = ClientCommonApplication.getInstance().getXmppManager().createMessage(body, fromContact, received, date, message.getPacketID(), isSharing);
				ClientCommonApplication.getInstance().getXmppManager().archiveMessageForRoom(dbMessage, room.getRoom(), delay);
				Log.d(TAG, "[screen-sharing] groupChat processPacket dbMessage "+dbMessage.getMessage());
				// Sharing notices leave the bean's last message and its time unchanged, so they do
				// not move the cutoff that isOldMessage applies to later delayed messages.
				if(!isSharing) {
					chatBean.setLastChatMessageTime(new Date(dbMessage.getArchivedTime()));
					chatBean.setLastMessage(dbMessage);
				}
				
				if (chatBean != null) {
					currentChatHasCall = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().hasActiveCallForChat(chatBean);
				}
				final boolean notOpened = chatBean.isDifferentChat();
				// Notifying needs notifyUI and a delivery status other than sent. The chat counts
				// as in the background when it is not the open chat or the app lacks focus.
				boolean shouldNotify = notifyUI && dbMessage.getDeliveryStatus() != DBMessage.STATUS_SENT;
				boolean inBackground = notOpened 
							|| !hasFocus;

				// The new-message flag is set for background chats, and also when the open chat
				// has an active call or active sharing.
				if(shouldNotify && (inBackground || currentChatHasCall || chatBean.hasActiveSharing())) {
					chatBean.setHaveNewMessage();
				}
				Log.d(TAG, "[screens-sharing-notify] notifyUI: "+notifyUI);

				if(shouldNotify) {
					// A background chat gets a system notification of the matching kind. A
					// foreground chat with a call on a phone records the session for notification
					// and signals arrival, and a tablet gets its own notification. A foreground
					// phone chat without a call gets none.
					if(inBackground) {
						if(isSharing) {
							ClientCommonApplication.getInstance().getAppNotificationManager().showSharingNotification(chatBean);
						} else {
							ClientCommonApplication.getInstance().getAppNotificationManager().showXMPPMessageNotification(chatBean);
						}
					} else if(currentChatHasCall && !ClientCommonApplication.getInstance().isTablet()) {
						MockMSRPChatManager.getInstance().addNotificationUri(chatBean.getSessionId());
						ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageArrived();
					} else if(ClientCommonApplication.getInstance().isTablet()) {
						ClientCommonApplication.getInstance().getAppNotificationManager().showTabletXMPPMessageNotification();
					}
				}
				MockMSRPChatManager.getInstance().notifyChatChanged();
				// History listeners receive the new message, except for sharing notices, which
				// pass null.
				if(isSharing) {
					MockMSRPChatManager.getInstance().notifyChatHistoryChanged(chatBean, null);
				} else {
					MockMSRPChatManager.getInstance().notifyChatHistoryChanged(chatBean, dbMessage);
				}
			}
		}
		
	}
	
	/**
	 * A delay stamp at or before the last message time counts as old: with the last message at
	 * 1000 ms, a stamp of 1000 is old and 1001 is not. A null last time becomes 0, leaving only
	 * the cutoff from ChatDbAdapter.getOlderThanSevenDaysFilter, which the stamp must also exceed.
	 */
	private boolean isOldMessage(Date delayTime,
			Date lastMessageTime) {
		long millsDelay = delayTime.getTime();
		long millsLast = (lastMessageTime == null) ? 0 : lastMessageTime.getTime();
		return (millsDelay <= millsLast) 
				|| (millsDelay <= ChatDbAdapter.getOlderThanSevenDaysFilter());
	}

}
