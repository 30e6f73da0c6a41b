/*
 * Demotes selected preference nodes one step, either to the personal group through the inherited
 * action or out of the personal group entirely, so that they become not shared. The action is
 * enabled only for a non-empty, single-class selection that the inherited check accepts and that
 * belongs to a managed shared or personal group.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.preferences;

import com.privavik.pulse.client.common.collab.ui.topic.preferences.AbstractPreferencesAction;
import com.privavik.pulse.client.common.collab.ui.topic.preferences.PreferencesCollaborationSectionPart;

import java.util.logging.Level;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.osgi.service.prefs.BackingStoreException;

public class DemoteAction extends
		com.privavik.pulse.client.common.collab.ui.topic.preferences.DemoteAction {

	public DemoteAction(PreferencesCollaborationSectionPart sectionPart) {
		super(sectionPart);
	}

	@Override
	public void run() {
		// Destinations other than PERSONAL and NOTSHARED leave the action doing nothing.
		if (AbstractPreferencesAction.DestinationScope.PERSONAL == getDemoteDestinationScope(getStructuredSelection())) {
			super.run();
		} else if (AbstractPreferencesAction.DestinationScope.NOTSHARED == getDemoteDestinationScope(getStructuredSelection())) {
			//remove(s) from personal
			try {
				removeFromPersonal(getStructuredSelection());
			} catch (Throwable e) {
				// Any failure, including a BackingStoreException from removal or persisting, goes
				// to the shared error handler instead of propagating out of run.
				genericErrorHandle(e);
			} 
		}
	}

	private void removeFromPersonal(IStructuredSelection sel) throws BackingStoreException{
		Object[] selObjs = sel.toArray();
		for (Object o : selObjs){
			// Items that are not preference nodes are logged and skipped, and the rest of the
			// selection is still removed.
			if (o instanceof IEclipsePreferences == false){				
				getLogger().log(Level.WARNING,"Trying to demote invalid object (" + o.getClass() +"): " + o);
				continue;
			}else{
				((IEclipsePreferences) o).removeNode();
			}
		}
		// Persisted once after the loop, even if every item was skipped.
		getSectionPart().persistPrefs();
	}
	
	@Override
	protected boolean updateSelection(IStructuredSelection sel) {
		// returns false if sel is emtpy or selected items are not of the same
		// class
		if (sel.isEmpty() || !isSelectedItemsSameClass(sel)) {
			return false;
		}

		// returns false if no prefs are to be demoted
		boolean updateSelection = super.updateSelection(sel);
		if (!updateSelection){
			return false;
		}else {
			//returns false if the selection belongs to neither managed: shared nor managed: personal
			if (!"Managed: Shared".equals(getSelectionOwnerTitle(sel, getSectionPart()))
					&& !"Managed: Personal".equals(getSelectionOwnerTitle(sel, getSectionPart()))){
				// Even when the inherited check passes, a selection owned by any other section
				// leaves the action disabled.
				return false;
			}
		}
		
		return updateSelection;
	}

}
