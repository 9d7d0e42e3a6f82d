/*
 * Runs flush on the owner's current state once the burst wait scheduled by EnabledState ends.
 */
package com.evriza.capptain;

final class FlushTask extends ScheduledTask {
	final EnabledState enabledState;
	
	FlushTask(EnabledState enabledState) {
		this.enabledState = enabledState;
	}
	
	@Override
	public void run() {
		enabledState.owner.state = enabledState.owner.state.flush();
	}
}
