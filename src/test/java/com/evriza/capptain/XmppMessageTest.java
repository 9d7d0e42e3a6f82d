/*
 * Sends two messages through the binder, one complete and one with no recipient, then posts an
 * inbound message to the test server and checks the broadcast that the app receives. Outbound, the
 * server's record must show the recipient and XML carrying the type, the body and the extension,
 * and the message with no recipient must produce an error log for the client. Inbound, the
 * broadcast must reach CLIENT without a packageName extension, while the data extension stays
 * under its element name.
 */
package com.evriza.capptain;

import static com.evriza.capptain.ServiceHarness.CLIENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class XmppMessageTest {

	@Test
	public void messagesGoOutAndComeBackToTheAppWithTheirExtensions() throws Exception {
		final ServiceHarness harness = new ServiceHarness();
		ICapptainService binder = harness.connect(new Bundle());
		Bundle message = new Bundle();
		message.putString("to", "someone@capptain.example");
		message.putString("body", "hi");
		message.putString("type", "chat");
		Bundle extensions = new Bundle();
		// The extensions bundle maps a key to raw XML. Only the element text >1</ is checked in
		// the stanza that is sent.
		extensions.putString("x", "<x xmlns='urn:test'>1</x>");
		message.putBundle("extensions", extensions);
		binder.sendXMPPMessage(message);
		Bundle noRecipient = new Bundle();
		noRecipient.putString("body", "lost");
		// With no to, this message must be refused and logged as an error for CLIENT rather than
		// sent.
		binder.sendXMPPMessage(noRecipient);
		ServiceHarness.await("the message", () -> !ServiceHarness.received("message").isEmpty());
		assertTrue(ServiceHarness.errorLogged(CLIENT, "sendMessage: missing 'to' parameter"));
		assertEquals("someone@capptain.example", ServiceHarness.received("message").get(0).getString("to"));
		String sent = ServiceHarness.received("message").get(0).getString("xml");
		assertTrue(sent, sent.contains("type=\"chat\"") && sent.contains("<body>hi</body>") && sent.contains(">1</"));

		// The message is addressed to the device's full JID, the same form that the bind stanza
		// carries.
		ServiceHarness.post("/message", new JSONObject().put("to", binder.getDeviceId() + "@capptain.example/com.evriza.capptain")
				.put("body", "hello").put("extensions", new JSONArray()
						.put("<packageName xmlns='urn:evriza:ermin:0'>" + CLIENT + "</packageName>")
						.put("<data xmlns='urn:evriza:ermin:0' k='v'>payload</data>")));
		ServiceHarness.await("XMPP_MESSAGE", () -> !harness.broadcasts("XMPP_MESSAGE", CLIENT).isEmpty());
		Intent intent = harness.broadcasts("XMPP_MESSAGE", CLIENT).get(0);
		assertEquals("hello", intent.getStringExtra("body"));
		// The post gives no sender, so the expected from is the bare domain.
		assertEquals("capptain.example", intent.getStringExtra("from"));
		// The attribute comes back in double quotes while the xmlns keeps its single quotes, so
		// the expected string is the reserialised XML, not the posted text.
		assertEquals("<data xmlns='urn:evriza:ermin:0' k=\"v\">payload</data>",
				intent.getBundleExtra("extensions").getString("data"));
		assertFalse(intent.getBundleExtra("extensions").containsKey("packageName"));
	}
}
