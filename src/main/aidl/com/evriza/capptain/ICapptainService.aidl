package com.evriza.capptain;

import android.os.Bundle;
import com.evriza.capptain.CapptainConfiguration;

/** The API that client applications call on the binder of the service. */
interface ICapptainService {
    void startActivity(String name, in Bundle extras);
    void endActivity();
    void startJob(String name, in Bundle extras);
    void endJob(String name);
    void sendEvent(String name, in Bundle extras);
    void sendSessionEvent(String name, in Bundle extras);
    void sendJobEvent(String name, String jobName, in Bundle extras);
    void sendError(String name, in Bundle extras);
    void sendSessionError(String name, in Bundle extras);
    void sendJobError(String name, String jobName, in Bundle extras);
    void sendXMPPMessage(in Bundle message);
    void sendMessageToDevice(String deviceId, String channel, String content);
    String getDeviceId();
    void sendAppInfo(in Bundle appInfo);
    Bundle getInfo();
    void sendC2DMRegistrationId(String registrationId, boolean unregister);
    void sendReachFeedback(String kind, String contentId, String status, in Bundle data);
    void configure(in CapptainConfiguration config);
}
