package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.model.SystemConfigurationType;

/**
 * A workspace configuration of a blueprint: exported preferences or a team project set, kept as
 * text.
 */
public class ClientBlueprintWorkspaceConfiguration extends ClientBlueprintRequirement {
	private String data;
	private SystemConfigurationType type;
	private long date;
	private String fileName;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public SystemConfigurationType getType() {
		return type;
	}

	public void setType(SystemConfigurationType type) {
		this.type = type;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
