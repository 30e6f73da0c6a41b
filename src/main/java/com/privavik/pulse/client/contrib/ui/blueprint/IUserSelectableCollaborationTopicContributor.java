package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A collaboration topic: its section in the blueprint editor, and the pending changes a user can
 * pick from and apply.
 */
public interface IUserSelectableCollaborationTopicContributor {

	BlueprintAwareSectionPart createSectionPart(Composite parent, FormToolkit toolkit);

	Set<ClientBlueprintSelectableItem> createSelectableItems(LazyBlueprint blueprint,
			ClientBlueprintSelectableGroup group, IProgressMonitor monitor);

	IStatus applySelectableItems(Collection<ClientBlueprintSelectableItem> items, IProgressMonitor monitor);
}
