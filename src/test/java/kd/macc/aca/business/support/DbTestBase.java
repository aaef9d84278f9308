package kd.macc.aca.business.support;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.host.HostData;

/**
 * Empties every table before each test and sets the current user; data is loaded as JSON through HostData.
 */
public abstract class DbTestBase {

	@BeforeEach
	void resetDatabase() {
		HostData.clearAll();
		// User 7 is the one the invocation tests grant rights to.
		RequestContext.get().setCurrUserId(7L);
	}

	/** Loads bills written as JSON with single quotes. */
	protected static void load(String json) {
		HostData.loadJson(json);
	}
}
