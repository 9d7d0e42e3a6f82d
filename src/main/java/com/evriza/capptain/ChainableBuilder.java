package com.evriza.capptain;

/**
 * Every method returns a ChainableBuilder, so calls can be chained.
 */
interface ChainableBuilder {

	ChainableBuilder kill();

	ChainableBuilder onIntentRegistered();

	ChainableBuilder onIntentUnregistered();

	ChainableBuilder onNetworkStateUpdated();

	ChainableBuilder onLocationChanged(GeolocPayload location, String locId);

	ChainableBuilder onPersistenceDisabled();

	ChainableBuilder onChannelUnboundAndFlushed();
}
