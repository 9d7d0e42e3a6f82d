package com.evriza.capptain;

import com.evriza.capptain.android.service.XmppDiscovery;

/**
 * Package-private, so only types in com.evriza.capptain can use or implement it. Every method
 * returns a RequestBuilder so calls can be chained; whether that is the same instance is up to the
 * implementation.
 */
interface RequestBuilder {
    RequestBuilder reset();

    RequestBuilder withDuration(Stanza stanza, long duration);

    RequestBuilder withFilter(Message filter);

    RequestBuilder withAttributes(String prefix, String key, String value);

    RequestBuilder withHeaders(String msgId, String key, String value);

    RequestBuilder withOption(String key, boolean status);

    RequestBuilder enable();

    RequestBuilder disable();

    RequestBuilder clear();

    RequestBuilder commit();

    RequestBuilder withName(String startId);

    RequestBuilder start();

    RequestBuilder stop();

    RequestBuilder flush();

    RequestBuilder retry();

    RequestBuilder pause();

    RequestBuilder resume();

    RequestBuilder cancel();

    RequestBuilder withListener(XmppDiscovery.DiscoResult pkgid);

    RequestBuilder setEnabled(boolean isEnabled);

    RequestBuilder close();

    RequestBuilder withLimit(int limit);

    RequestBuilder withTimeout(int timeout);

    RequestBuilder withRetries(int retries);
}
