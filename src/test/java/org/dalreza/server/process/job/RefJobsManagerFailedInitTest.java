package org.dalreza.server.process.job;

import org.dalreza.server.configuration.REFServerConfiguration;
import org.dalreza.server.interapplicationenvironment.RefGlobalInitializationManager;
import org.junit.Test;

/**
 * The scheduler turned on without a database: its init fails before it has a pool, and the stop still goes through.
 */
public class RefJobsManagerFailedInitTest {

	@Test
	public void stopAfterAFailedInitDoesNotThrow() {
		REFServerConfiguration.getInstance().addParamKeyVaule("ref.job.activation", "true");
		RefGlobalInitializationManager.getInstance().init();
		RefGlobalInitializationManager.getInstance().deinit();
	}
}
