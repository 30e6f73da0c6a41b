package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTreeViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersComposite;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.BaseSelectionListenerAction;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Base of the preferences section's actions. The selection-driven ones are enabled by the
 * selection of the advanced view's trees.
 */
public abstract class AbstractPreferencesAction extends BaseSelectionListenerAction {

	/**
	 * Where preferences go when they are shared or demoted.
	 */
	public enum DestinationScope {
		SHARED, PERSONAL, NOTSHARED
	}

	private final PreferencesCollaborationSectionPart sectionPart;

	protected AbstractPreferencesAction(PreferencesCollaborationSectionPart sectionPart, String text) {
		super(text);
		this.sectionPart = sectionPart;
	}

	public PreferencesCollaborationSectionPart getSectionPart() {
		return sectionPart;
	}

	protected Logger getLogger() {
		return Logger.getLogger(getClass().getName());
	}

	/**
	 * Logs the failure and tells the user about it.
	 */
	protected void genericErrorHandle(Throwable e) {
		getLogger().log(Level.SEVERE, getText() + " failed", e);
		MessageDialog.openError(sectionPart.getSection().getShell(), getText(),
				getText() + " failed: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
	}

	/**
	 * @return whether every selected element is of the same class
	 */
	protected boolean isSelectedItemsSameClass(IStructuredSelection sel) {
		Class<?> first = sel.isEmpty() ? null : sel.getFirstElement().getClass();
		for (Object element : sel.toList()) {
			if (element.getClass() != first) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return whether the selection is not empty and holds preference nodes only
	 */
	boolean isPreferencesSelection(IStructuredSelection sel) {
		return !sel.isEmpty() && isSelectedItemsSameClass(sel) && sel.getFirstElement() instanceof IEclipsePreferences;
	}

	/**
	 * @return the title of the advanced view's tree that holds the selection, or null when the
	 *         selection is empty or no advanced view is shown
	 */
	protected String getSelectionOwnerTitle(IStructuredSelection sel, PreferencesCollaborationSectionPart sectionPart) {
		if (sel.isEmpty() || !(sectionPart.getDataViewComposite() instanceof TitledViewersComposite)) {
			return null;
		}
		TitledTreeViewer owner = ((TitledViewersComposite) sectionPart.getDataViewComposite()).getSelectionOwner();
		return owner == null ? null : owner.getTitle();
	}

	/**
	 * @return the scope whose stored tree holds the selection, or null when the selection is not
	 *         in a stored tree
	 */
	ClientBlueprintRequirementScope getSelectionScope(IStructuredSelection sel) {
		String title = getSelectionOwnerTitle(sel, sectionPart);
		if (AdvancedPrefsViewComposite.SHARED_TITLE.equals(title)) {
			return ClientBlueprintRequirementScope.SHARED;
		}
		if (AdvancedPrefsViewComposite.PERSONAL_TITLE.equals(title)) {
			return ClientBlueprintRequirementScope.PERSONAL;
		}
		return null;
	}

	/**
	 * @return PERSONAL for a selection in the shared tree, NOTSHARED for one in the personal tree,
	 *         null otherwise
	 */
	protected DestinationScope getDemoteDestinationScope(IStructuredSelection sel) {
		ClientBlueprintRequirementScope scope = getSelectionScope(sel);
		if (scope == ClientBlueprintRequirementScope.SHARED) {
			return DestinationScope.PERSONAL;
		}
		if (scope == ClientBlueprintRequirementScope.PERSONAL) {
			return DestinationScope.NOTSHARED;
		}
		return null;
	}

	/**
	 * @return SHARED when the user may change it, PERSONAL otherwise
	 */
	protected ClientBlueprintRequirementScope getDefaultSharingScope(LazyBlueprint blueprint) {
		return blueprint.isScopeModifiable(ClientBlueprintRequirementScope.SHARED) ? ClientBlueprintRequirementScope.SHARED
				: ClientBlueprintRequirementScope.PERSONAL;
	}

	/**
	 * @return the stored tree of the scope (SHARED or PERSONAL), or null when it has none
	 */
	IExportedPreferences getStoredPrefs(ClientBlueprintRequirementScope scope) {
		return scope == ClientBlueprintRequirementScope.SHARED ? sectionPart.getSharedPrefs() : sectionPart.getPersonalPrefs();
	}

	/**
	 * Copies the selected nodes into the stored tree of the scope to, creating its configuration when
	 * it has none, and removes them from the tree they were selected in.
	 */
	void move(IStructuredSelection sel, ClientBlueprintRequirementScope to) throws Exception {
		IExportedPreferences destination = getStoredPrefs(to);
		boolean newTree = destination == null;
		if (newTree) {
			destination = EclipsePreferencesToolkit.newRoot();
		}
		for (Object element : sel.toList()) {
			EclipsePreferencesToolkit.merge(destination, (IEclipsePreferences) element);
		}
		removeNodes(sel);
		sectionPart.persistPrefs();
		if (newTree) {
			sectionPart.store(to, destination);
		}
	}

	/**
	 * Removes the selected nodes from their tree; a node already removed with a selected ancestor
	 * is skipped.
	 */
	void removeNodes(IStructuredSelection sel) throws BackingStoreException {
		for (Object element : sel.toList()) {
			IEclipsePreferences node = (IEclipsePreferences) element;
			if (node.nodeExists("")) {
				node.removeNode();
			}
		}
	}
}
