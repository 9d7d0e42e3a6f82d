/*
 * Waits for the app id discovery started by BaseState.startDiscovery, retrying on failure and
 * cancelling the DiscoTask when the network drops. A result registers the channel with the host
 * and moves to Connecting. A null result, used by the global channel, connects at once with an
 * empty app id.
 */
package com.evriza.capptain;

import android.content.Intent;

import com.evriza.capptain.android.service.IntentBroadcaster;
import com.evriza.capptain.android.service.XmppDiscovery.DiscoResult;

final class ResolvingState extends ChannelConnection.BaseState {
	
	final ChannelConnection owner;
	
	ResolvingState(ChannelConnection owner) {
		owner.super();
		this.owner = owner;
	}
	
	public String toString() {
		return "Resolving";
	}
	
	@Override
	public RequestBuilder onNetworkUnavailable()
	{
		cancelPending();
        owner.retryDelay = null;
        return owner.disconnectedState;
	}
	
	@Override
	public RequestBuilder onXmppDiscoFailed() {
		return scheduleDiscoRetry();
	}
	
	public RequestBuilder onEnabled(DiscoResult disco)
	{
        if (disco != null) {
            owner.appId = disco.appId;
            // owner.state is set before registerChannel and returned at the end, so a state the
            // owner reaches during registration is kept.
            owner.state = owner.connectingState;

            if (!owner.host.registerChannel(owner, disco)) {
                owner.appId = null;
        	    return onDisabled(false);
            }

			if (owner.packageName != null) {
				Intent activityIntent = new Intent("com.evriza.capptain.intent.action.APPID_GOT");
				activityIntent.putExtra("appId", owner.appId);
				IntentBroadcaster.broadcast(activityIntent, owner.packageName, false);
				RealTimeLocationManager.getInstance().updateAppId(owner.packageName, owner.appId);
			}
            
            return owner.state;
        }
    	owner.appId = "";
    	return owner.connectingState;
	}
	
	public RequestBuilder onDisabled(boolean hard) {
		// owner.state is updated before closeIfIdle runs, and returned so that the caller's
		// assignment stores the same value.
		owner.state = disableFor(hard);
		owner.host.closeIfIdle();
		return owner.state;
	}
	
    @Override
    void cancelPending()
    {
        owner.cancelXmppDisco();
    }
}
