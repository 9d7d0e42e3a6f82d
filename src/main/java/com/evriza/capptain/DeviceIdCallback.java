package com.evriza.capptain;

import com.evriza.capptain.android.service.JidResolver;

final class DeviceIdCallback implements JidResolver.Callback {
	
	final EnabledState enabledState;
	final String body;
	final String packageName;
	
	DeviceIdCallback(EnabledState enabledState, String body, String packageName) {
		this.enabledState = enabledState;
		this.body = body;
		this.packageName = packageName;
	}
	
	/**
	 * The state may have left Enabled since the lookup started. Only states handling `sendDeviceMessage`
	 * send anything.
	 */
	public final void onResult(String jid) {
		enabledState.owner.state = enabledState.owner.state.sendDeviceMessage(jid, body, packageName);
	}
}
