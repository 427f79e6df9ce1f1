package com.belrito.android.common.jni;

public interface SipCallJniCallbacks {
    void onIncomingCallAcceptedSuccess(int callId);

    void onDowngradeToAudio(int callId);

    void onVideoInvite(int callId);

    void onIncomingCall(int callId, String name, String number, String emergencyName, String emergencyNumber, boolean isVideoCall);

    void onEarlyMediaReceived(int callId);

    /**
     * Called if the remote party has accepted your outgoing call
     *
     * @param callId   identifies the call whose state has changed
     * @param isVideo  if the call is video
     * @param name     remote party name
     * @param phoneNum remote party phone number
     */
    void onOutgoingCallAnswered(int callId, boolean isVideo, String name, String phoneNum);

    /**
     * Called if the remote party has placed your call on hold
     *
     * @param callId identifies the call whose state has changed
     */
    void onRemoteHold(int callId);

    /**
     * Called if the remote party has released the hold on your call
     *
     * @param callId identifies the call whose state has changed
     */
    void onRemoteResume(int callId);

    /**
     * Called if the remote party has rejected your outgoing call
     *
     * @param callId identifies the call whose state has changed
     */
    void onOutgoingCallRejected(int callId);

    void onCallCompletedElsewhere(int callId);

    void onCallRingSplash(int callId);

    void onCallTerminated(int callid);

    /**
     * No call id is passed, so an implementation cannot tell from the arguments which call's
     * transfer failed.
     */
    void onTransferFailed();

    void onConferenceCreateSuccess(int conferenceId);

    /**
     * The id given here belongs to a conference that was not created, so it may never appear in a
     * success callback.
     */
    void onConferenceCreateFailed(int conferenceId);

    /**
     * No arguments are passed, while the failure callback below names the participant by username
     * rather than by id.
     */
    void onConferenceParticipantAddSuccess();

    void onConferenceParticipantAddFailed(String username);

    void onUpgradeToVideoAccepted(int callId);
}
