/*
 * Checks that startJob and endJob logs carry the same jobid. Ending a job twice, or sending an
 * event for a job that was never started, is refused with a logged error and produces no log.
 */
package com.evriza.capptain;

import static com.evriza.capptain.ServiceHarness.CLIENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class JobTest {

	@Test
	public void aJobStartsAndEndsUnderOneIdAndUnknownJobsAreRefused() throws Exception {
		ICapptainService binder = new ServiceHarness().connect(new Bundle());
		binder.startJob("sync", null);
		binder.endJob("sync");
		// No job named sync is running any more, so this call gives the "not started" error and no
		// second endJob log.
		binder.endJob("sync");
		binder.sendJobEvent("progress", "never", null);
		ServiceHarness.await("the endJob log", () -> !ServiceHarness.logs("endJob").isEmpty());

		assertEquals("sync", ServiceHarness.attributes("startJob").getString("name"));
		assertEquals(ServiceHarness.attributes("startJob").getString("jobid"),
				ServiceHarness.attributes("endJob").getString("jobid"));
		assertTrue(ServiceHarness.errorLogged(CLIENT, "Cannot end job 'sync' : not started"));
		assertTrue(ServiceHarness.errorLogged(CLIENT, "Cannot send job event, no such job: 'never'"));
		// Exactly one endJob log proves the repeated end was refused.
		assertEquals(1, ServiceHarness.logs("endJob").size());
	}
}
