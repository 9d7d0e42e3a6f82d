package com.evriza.capptain;

import static com.evriza.capptain.ServiceHarness.CLIENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class ErrorTest {

	@Test
	public void errorsOfTheAppItsSessionAndItsJobsAreSent() throws Exception {
		ICapptainService binder = new ServiceHarness().connect(new Bundle());
		binder.sendSessionError("early", null);
		binder.sendJobError("lost", "never", null);
		binder.startActivity("home", null);
		binder.startJob("sync", null);
		Bundle extras = new Bundle();
		extras.putString("code", "E42");
		binder.sendError("plain", extras);
		binder.sendSessionError("inSession", null);
		binder.sendJobError("inJob", "sync", null);
		ServiceHarness.await("the errors", () -> ServiceHarness.logs("error").size() == 3);

		List<JSONObject> errors = ServiceHarness.logs("error");
		assertEquals("plain", errors.get(0).getJSONObject("attrs").getString("name"));
		assertTrue(errors.get(0).getString("xml").contains("<ns0:extras>{\"code\":\"E42\"}</ns0:extras>"));
		assertEquals(ServiceHarness.attributes("startSession").getString("sid"),
				errors.get(1).getJSONObject("attrs").getString("sid"));
		assertEquals(ServiceHarness.attributes("startJob").getString("jobid"),
				errors.get(2).getJSONObject("attrs").getString("jobid"));
		assertTrue(ServiceHarness.errorLogged(CLIENT, "Cannot send session error: session not started"));
		assertTrue(ServiceHarness.errorLogged(CLIENT, "Cannot send job error, no such job: 'never'"));
	}
}
