package com.evriza.capptain;

/**
 * Every method ignores its arguments and returns this, so chains run without effect.
 */
class ChainableStub implements ChainableBuilder {

	@Override
	public ChainableBuilder reset() {
		return this;
	}

	@Override
	public ChainableBuilder build() {
		return this;
	}

	@Override
	public ChainableBuilder clear() {
		return this;
	}

	@Override
	public ChainableBuilder finish() {
		return this;
	}

	@Override
	public ChainableBuilder withGeoloc(GeolocPayload geoloc, String movedKey) {
		return this;
	}

	@Override
	public ChainableBuilder cancel() {
		return this;
	}

	@Override
	public ChainableBuilder ignore() {
		return this;
	}

}
