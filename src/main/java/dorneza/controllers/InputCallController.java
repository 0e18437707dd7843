/*
 * Holds one channel's incoming-call state: the caller's number, call type, answer, data-start and
 * end flags, and rings seen. onCallEnd clears only the flags, while reset also drops number, type
 * and ring count.
 */
package dorneza.controllers;

import dorneza.CallType;

public class InputCallController {
    private String phoneNumber = null;
    private CallType callType = null;
    private boolean isAnswer = false;
    private boolean isCSDStart = false;
    /**
     * Starts true, since no call is in progress until onAnswer.
     */
    private boolean isCallEnd = true;
    private int cringCount = 0;

    public void onInputCall(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void onGetCallType(CallType callType) {
        this.callType = callType;
    }

    public void onAnswer() {
        isAnswer = true;
        isCallEnd = false;
    }

    public void onCSDStart() {
        isCSDStart = true;
    }

    public void onCallEnd() {
        isAnswer = false;
        isCSDStart = false;
        isCallEnd = true;
    }

    public void reset() {
        isAnswer = false;
        isCSDStart = false;
        isCallEnd = true;
        phoneNumber = null;
        callType = null;
        cringCount = 0;
    }

    /**
     * True once both a number and a call type are known; reset makes it false again.
     */
    public boolean isCanAcceptCall() {
        return (this.getPhoneNumber() != null) && (this.getCallType() != null);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public CallType getCallType() {
        return callType;
    }

    public boolean isAnswer() {
        return isAnswer;
    }

    public boolean isCSDStart() {
        return isCSDStart;
    }

    public boolean isCallEnd() {
        return isCallEnd;
    }

    public void increaseCringCount() {
        cringCount++;
    }

    public void dropCringCount() {
        cringCount = 0;
    }

    public int getCringCount() {
        return cringCount;
    }
}
