package com.evriza.capptain;

import android.content.Intent;

public final class IntentFilterKey {

	private Intent intent;

	/**
	 * Wrapper for intent filters, providing them with equals() and hashCode().
	 * 
	 * @param intent
	 *            an Intent that will be used as filter.
	 */
	public IntentFilterKey(Intent intent) {
		// Keeps a copy of only the filter parts of the intent, so extras do not affect equality
		// and later changes to the caller's intent leave the key unchanged. A null intent throws
		// here.
		this.intent = intent.cloneFilter();
	}

	@Override
	public boolean equals(Object that) {
		if (that instanceof IntentFilterKey) {
			IntentFilterKey key = (IntentFilterKey) that;
			return intent.filterEquals(key.intent.cloneFilter());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// filterHashCode covers the same parts as filterEquals, keeping hashCode consistent with
		// equals.
		return intent.filterHashCode();
	}
}
