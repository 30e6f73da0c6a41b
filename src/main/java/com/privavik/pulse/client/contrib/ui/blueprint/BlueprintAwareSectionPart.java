package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A section of the blueprint editor that shows part of a blueprint and is refreshed when the
 * blueprint changes.
 */
public class BlueprintAwareSectionPart extends SectionPart {

	public enum RefreshTrigger {
		BLUEPRINT_LOADED, REQUIREMENT_ADDED
	}

	private LazyBlueprint blueprint;

	public BlueprintAwareSectionPart(Composite parent, FormToolkit toolkit, int style) {
		super(new SizzleSection(parent, toolkit, style));
	}

	/**
	 * Remembers the blueprint; subclasses rebuild what they show from it.
	 */
	public void refresh(LazyBlueprint blueprint, RefreshTrigger refreshTrigger, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		this.blueprint = blueprint;
	}

	public LazyBlueprint getBlueprint() {
		return blueprint;
	}

	@Override
	public SizzleSection getSection() {
		return (SizzleSection) super.getSection();
	}
}
