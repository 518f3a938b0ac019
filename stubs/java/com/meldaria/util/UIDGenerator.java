// Stand-in for the ERP host's UIDGenerator: unique ids for process ids and session-file keys.
package com.meldaria.util;

import java.util.UUID;

public class UIDGenerator {

	/** 32 lower-case hex digits. */
	public static String getNextID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
