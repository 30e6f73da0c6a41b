package com.privavik.pulse2.model;

/**
 * Kinds of system configuration a blueprint requirement can carry.
 */
public enum SystemConfigurationType {
	WORKSPACESETTINGS, TEAMPROJECTSET
}
