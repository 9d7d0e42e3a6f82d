package com.evriza.capptain;

/**
 * Every method ignores its arguments and returns this, so chains run without effect.
 */
class ChainableStub implements ChainableBuilder {

	@Override
	public ChainableBuilder kill() {
		return this;
	}

	@Override
	public ChainableBuilder onIntentRegistered() {
		return this;
	}

	@Override
	public ChainableBuilder onIntentUnregistered() {
		return this;
	}

	@Override
	public ChainableBuilder onNetworkStateUpdated() {
		return this;
	}

	@Override
	public ChainableBuilder onLocationChanged(GeolocPayload location, String locId) {
		return this;
	}

	@Override
	public ChainableBuilder onPersistenceDisabled() {
		return this;
	}

	@Override
	public ChainableBuilder onChannelUnboundAndFlushed() {
		return this;
	}

}
