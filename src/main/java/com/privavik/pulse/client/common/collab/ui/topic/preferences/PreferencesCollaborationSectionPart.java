package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTreeViewer;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.model.SystemConfigurationType;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The section of the preferences topic. It keeps the preference trees stored in the blueprint's
 * SHARED and PERSONAL scopes, and the actions that change them.
 */
public class PreferencesCollaborationSectionPart extends BlueprintAwareSectionPart {
	private final FormToolkit toolkit;
	private Composite mainComposite;
	private Composite dataViewComposite;
	private ImportAction importAction;
	private EditAction editAction;
	private RemoveAction removeAction;
	private PromoteAction promoteAction;
	private DemoteAction demoteAction;
	private IExportedPreferences sharedPrefs;
	private IExportedPreferences personalPrefs;

	/**
	 * @param collapsible whether the section has a twistie to fold it; it starts expanded either
	 *            way
	 */
	public PreferencesCollaborationSectionPart(Composite parent, FormToolkit toolkit, boolean collapsible) {
		super(parent, toolkit, Section.EXPANDED | (collapsible ? Section.TWISTIE : 0));
		this.toolkit = toolkit;
	}

	/**
	 * @return the composite the section's contents are created in
	 */
	public Composite getContentsParent() {
		return getSection();
	}

	public Composite getMainComposite() {
		return mainComposite;
	}

	public void setMainComposite(Composite mainComposite) {
		this.mainComposite = mainComposite;
	}

	public FormToolkit getToolkit() {
		return toolkit;
	}

	/**
	 * @return the view of the preferences shown in the main composite
	 */
	public Composite getDataViewComposite() {
		return dataViewComposite;
	}

	public void setDataViewComposite(Composite dataViewComposite) {
		this.dataViewComposite = dataViewComposite;
	}

	public ImportAction getImportAction() {
		return importAction;
	}

	public void setImportAction(ImportAction importAction) {
		this.importAction = importAction;
	}

	public EditAction getEditAction() {
		return editAction;
	}

	public void setEditAction(EditAction editAction) {
		this.editAction = editAction;
	}

	public RemoveAction getRemoveAction() {
		return removeAction;
	}

	public void setRemoveAction(RemoveAction removeAction) {
		this.removeAction = removeAction;
	}

	public PromoteAction getPromoteAction() {
		return promoteAction;
	}

	public void setPromoteAction(PromoteAction promoteAction) {
		this.promoteAction = promoteAction;
	}

	public DemoteAction getDemoteAction() {
		return demoteAction;
	}

	public void setDemoteAction(DemoteAction demoteAction) {
		this.demoteAction = demoteAction;
	}

	/**
	 * Disables the selection-driven actions; import stays enabled.
	 */
	public void disableActions() {
		editAction.setEnabled(false);
		removeAction.setEnabled(false);
		promoteAction.setEnabled(false);
		demoteAction.setEnabled(false);
	}

	/**
	 * Writes the stored trees of the modifiable scopes back into the blueprint.
	 */
	public void persistPrefs() {
		try {
			if (sharedPrefs != null) {
				store(ClientBlueprintRequirementScope.SHARED, sharedPrefs);
			}
			if (personalPrefs != null) {
				store(ClientBlueprintRequirementScope.PERSONAL, personalPrefs);
			}
		} catch (Exception e) {
			throw new IllegalStateException("The preferences could not be stored in the blueprint", e);
		}
	}

	/**
	 * Writes a tree into the scope's WORKSPACESETTINGS configuration, or adds a new configuration
	 * when the scope has none and the tree holds nodes. A scope that is not modifiable is left
	 * alone.
	 */
	void store(ClientBlueprintRequirementScope scope, IEclipsePreferences prefs) throws CoreException,
			UnsupportedEncodingException, BackingStoreException, ConflictingRequirementsException,
			InvalidRequirementException, UnmodifiableScopeException {
		if (!getBlueprint().isScopeModifiable(scope)) {
			return;
		}
		ClientBlueprintWorkspaceConfiguration configuration = EclipsePreferencesToolkit.getPreferencesFromBlueprint(
				getBlueprint(), scope);
		if (configuration != null) {
			configuration.setData(EclipsePreferencesToolkit.toData(prefs));
			configuration.setDate(System.currentTimeMillis());
		} else if (prefs.childrenNames().length > 0) {
			configuration = new ClientBlueprintWorkspaceConfiguration();
			configuration.setType(SystemConfigurationType.WORKSPACESETTINGS);
			configuration.setData(EclipsePreferencesToolkit.toData(prefs));
			configuration.setDate(System.currentTimeMillis());
			configuration.setFileName("");
			getBlueprint().addRequirement(scope, configuration);
		}
	}

	/**
	 * @return the tree stored in the SHARED scope, or null when the scope has no preferences
	 */
	public IExportedPreferences getSharedPrefs() {
		return sharedPrefs;
	}

	/**
	 * @return the tree stored in the PERSONAL scope, or null when the scope has no preferences
	 */
	public IExportedPreferences getPersonalPrefs() {
		return personalPrefs;
	}

	/**
	 * @return form markup describing the section
	 */
	public String getSectionInfoMessage() {
		return "<form><p>Shares workspace preferences through the blueprint. Preferences in the 'Managed: Shared' "
				+ "group are applied to the workspace of every team member, those in the 'Managed: Personal' group "
				+ "only to your own workspaces.</p>"
				+ "<p>Use Import to add the preferences of an exported preferences file (*.epf).</p></form>";
	}

	/**
	 * Gives the viewer's info message the images its markup names: shareImg, stopShareImg, editImg
	 * and removeImg.
	 */
	public void addInfoMessageImages(TitledTreeViewer viewer) {
		viewer.getInfoText().setImage("shareImg", CommonCollabUIActivator.getImage("/icons/actions16/share.png"));
		viewer.getInfoText().setImage("stopShareImg", CommonCollabUIActivator.getImage("/icons/actions16/stopshare.png"));
		viewer.getInfoText().setImage("editImg", CommonCollabUIActivator.getImage("/icons/actions16/edit.png"));
		viewer.getInfoText().setImage("removeImg", CommonCollabUIActivator.getImage("/icons/actions16/remove.png"));
	}

	/**
	 * Also reads the stored trees again from the blueprint.
	 */
	@Override
	public void refresh(LazyBlueprint blueprint, RefreshTrigger refreshTrigger, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		super.refresh(blueprint, refreshTrigger, scope, requirement);
		sharedPrefs = null;
		personalPrefs = null;
		try {
			sharedPrefs = readPrefs(ClientBlueprintRequirementScope.SHARED);
			personalPrefs = readPrefs(ClientBlueprintRequirementScope.PERSONAL);
		} catch (CoreException e) {
			Logger.getLogger(PreferencesCollaborationSectionPart.class.getName()).log(Level.SEVERE,
					"The preferences of the blueprint could not be read", e);
		}
	}

	private IExportedPreferences readPrefs(ClientBlueprintRequirementScope scope) throws CoreException {
		ClientBlueprintWorkspaceConfiguration configuration = EclipsePreferencesToolkit.getPreferencesFromBlueprint(
				getBlueprint(), scope);
		if (configuration == null) {
			return null;
		}
		String data = configuration.getData();
		if (data == null || data.trim().isEmpty()) {
			return EclipsePreferencesToolkit.newRoot();
		}
		return EclipsePreferencesToolkit.getExportedPreferences(new ByteArrayInputStream(data.getBytes()));
	}
}
