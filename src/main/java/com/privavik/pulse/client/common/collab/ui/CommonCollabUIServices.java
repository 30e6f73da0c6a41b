package com.privavik.pulse.client.common.collab.ui;

/**
 * Tells the collaboration topics where they run. The plug-in that hosts them sets it when it
 * starts.
 */
public class CommonCollabUIServices {

	public enum RuntimeEnvironment {
		UNKNOWN, TARGETCFG
	}

	private static RuntimeEnvironment runningEnvironment = RuntimeEnvironment.UNKNOWN;

	public static RuntimeEnvironment getRunningEnvironment() {
		return runningEnvironment;
	}

	public static void setRunningEnvironment(RuntimeEnvironment environment) {
		runningEnvironment = environment;
	}
}
