/*
 * Asks an HTTPS discovery endpoint for a device's XMPP connection details and returns them as a
 * DiscoResult. Failures come back as a result holding the exception rather than being thrown, with
 * flags for HTTP 403 and 410. The caller is named by appId, or else by package name and hashed
 * signature. A successful body is parsed as JSON into domain, host, port and service domain.
 */
package com.evriza.capptain.android.service;

import com.evriza.capptain.Hashes;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public final class XmppDiscovery {

	/**
	 * Holds either the parsed fields or, on failure, only the exception and flags, with the other
	 * fields left null or zero.
	 */
	public static final class DiscoResult {

		public String domain, hostname, serviceDomain, appId;
		public int	  port;
		/**
		 * Set only when the HTTP status is 403 (forbidden) or 410 (gone).
		 */
		public boolean gone, forbidden;
		public Exception exception;
		
		DiscoResult(String domain, String hostname, int port, String serviceDomain, String appId){
			this.domain = domain;
			this.hostname = hostname;
			this.port = port;
			this.serviceDomain = serviceDomain;
			this.appId = appId;
		}
		
		DiscoResult(Exception cause){
			this.exception = cause;
		}
	}
	
	/** Query the discovery API to discover and return the XMPP requested info.
	 */
	public static DiscoResult discover(String deviceId, String appId, String packageName, String hashedSignature) {

		HttpClient client = new DefaultHttpClient(new BasicHttpParams());
		
		// Use the device id in the GET request
		String url = "https://discovery.example/xmpp-disco?deviceid=" + deviceId;

		// Identify the caller by its appId if given,
		// else by its packageName and hashed signature
		if (appId != null) {
			// An appId takes precedence; the package name and signature are then not sent.
			url += "&appid=" + appId;
		} else {
			if (packageName != null) {
				url += "&packageName=" + packageName;
			}
			if(hashedSignature != null) {
				// Only the hash of the given signature is sent, computed with Hashes.hash.
				url += "&hashedSignature=" + Hashes.hash(hashedSignature);
			}
		}
		
		HttpGet httpGet = new HttpGet(url);
		
		
		// Create a response handler
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String responseBody;
		try {
			// BasicResponseHandler returns the body and throws HttpResponseException for a status
			// of 300 or above.
			responseBody = client.execute(httpGet, responseHandler);
		} catch (HttpResponseException e) {
			DiscoResult result = new DiscoResult(e);
			int statusCode = e.getStatusCode();
			switch(statusCode){
				case HttpStatus.SC_FORBIDDEN: 	  result.forbidden 	= true; break;
				case HttpStatus.SC_GONE: 		  result.gone 		= true; break;
			}
			return result;
		} catch (Exception e) {
			return new DiscoResult(e);
		} finally {
			// Shuts the connection manager down on every path, including the early returns above.
			client.getConnectionManager().shutdown();
		}
		
		// Check response
		if (responseBody == null)
			return new DiscoResult(new Exception("null returned"));
		
		
		// Decode the response (i.e. convert from JSON to Java object)
		try {
			JSONObject json = new JSONObject(responseBody);
			String domain = json.getString("domain");
			String hostname = json.getString("hostname");
			// A missing or non-numeric port throws JSONException, which is returned as an error
			// result.
			int port = json.getInt("port");
			String serviceDomain = json.getString("serviceDomain");
			// appid is read from the response only when the caller was named by package name;
			// otherwise the given appId, possibly null, is returned unchanged.
			if(appId == null && packageName != null) {
				appId = json.getString("appid");
			}
			return new DiscoResult(domain, hostname, port, serviceDomain, appId);
		} catch (JSONException e) {
			return new DiscoResult(e);
		}
	}

}
