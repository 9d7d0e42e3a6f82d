package com.evriza.capptain;

/**
 * Every method returns a ChainableBuilder, so calls can be chained.
 */
interface ChainableBuilder {

	ChainableBuilder reset();

	ChainableBuilder build();

	ChainableBuilder clear();

	ChainableBuilder finish();

	ChainableBuilder withGeoloc(GeolocPayload geoloc, String movedKey);

	ChainableBuilder cancel();

	ChainableBuilder ignore();
}
