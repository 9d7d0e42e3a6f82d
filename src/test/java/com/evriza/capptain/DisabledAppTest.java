package com.evriza.capptain;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CapptainTestRunner.class)
public class DisabledAppTest {

	@Test
	public void forbiddenAppsKeepTheirSpoolAndGoneAppsLoseIt() throws Exception {
		ServiceHarness harness = new ServiceHarness();
		harness.installClient("com.example.soft", new Bundle());
		harness.installClient("com.example.gone", new Bundle());
		harness.startService();
		harness.bind("com.example.soft");
		harness.bind("com.example.gone");
		ServiceHarness.await("both disabled", () -> ServiceHarness.errorLogged("com.example.soft", "Application is disabled")
				&& ServiceHarness.errorLogged("com.example.gone", "Application is disabled"));

		assertFalse(harness.spoolIsEmpty("com.example.soft"));
		assertTrue(harness.spoolIsEmpty("com.example.gone"));
	}
}
