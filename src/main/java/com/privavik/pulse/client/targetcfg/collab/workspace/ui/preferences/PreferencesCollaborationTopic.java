/*
 * Lets users pick which incoming blueprint preferences to apply to the running workspace, and then
 * applies them. createSelectableItems merges the BASE, SHARED and PERSONAL scope data into one
 * tree and syncs the workspace root from its backing store. It then walks the merged tree with
 * CreateSelectableItemsNodeVisitor, which emits one selected item per node that carries new or
 * changed non-blank values. Each item's data is a serialized tree holding just that node, so
 * applySelItems can parse and merge the selected items, copy their keys into the workspace on the
 * UI thread, and then flush the touched scopes.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.preferences;

import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.IUserSelectableCollaborationTopicContributor;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.core.runtime.preferences.IPreferenceNodeVisitor;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

@SuppressWarnings({ "restriction", "unused" })
public class PreferencesCollaborationTopic extends
		com.privavik.pulse.client.common.collab.ui.topic.preferences.PreferencesCollaborationTopic implements
		IUserSelectableCollaborationTopicContributor {
	private Logger logger;
	private PreferencesSectionPart sectionPart;
	public PreferencesCollaborationTopic(){
	}
	
	@Override
	public BlueprintAwareSectionPart createSectionPart(Composite parent, FormToolkit formToolkit) {
		sectionPart = new PreferencesSectionPart(parent, formToolkit);
		return sectionPart;
	}
	
	@Override
	public Set<ClientBlueprintSelectableItem> createSelectableItems(LazyBlueprint blueprint,
			ClientBlueprintSelectableGroup grp, IProgressMonitor mon) {

		// Returned on every path, so after a failure the caller receives whatever items the
		// visitor had added before the exception.
		HashSet<ClientBlueprintSelectableItem> set = new HashSet<ClientBlueprintSelectableItem>();
		try {
			// Four units are declared but only three are reported, one per scope; done() in the
			// finally block completes the monitor.
			mon.beginTask("Processing Preferences", 4);
			IExportedPreferences exportedPreferences;
			try {
				//an NPE here means there is nothing to process
				exportedPreferences = EclipsePreferencesToolkit.newRoot();
			} catch (NullPointerException e) {
				return set;
			}
			// All three scopes merge into the same root, in the order BASE, SHARED, PERSONAL.
			EclipsePreferencesToolkit.addPreferencesFromScope(exportedPreferences, blueprint, ClientBlueprintRequirementScope.BASE);
			mon.worked(1);
			EclipsePreferencesToolkit.addPreferencesFromScope(exportedPreferences, blueprint, ClientBlueprintRequirementScope.SHARED);
			mon.worked(1);
			EclipsePreferencesToolkit.addPreferencesFromScope(exportedPreferences, blueprint, ClientBlueprintRequirementScope.PERSONAL);
			mon.worked(1);			
			//exportedPreferences has all incoming prefs
			
			IEclipsePreferences workspacePreferences = EclipsePreferencesToolkit.getPreferencesService().getRootNode();
			//sync existing prefs with the backing store
			workspacePreferences.sync();
			
			// The visitor compares against this freshly synced root, so keys that already match
			// the workspace produce no item.
			exportedPreferences.accept(new CreateSelectableItemsNodeVisitor(grp, set, workspacePreferences));

			return set;
		} catch (CoreException e) {
			handleException(e);
		} catch (BackingStoreException e) {
			handleException(e);
		} catch (RuntimeException e) {
			// Runtime failures are logged as well, so no exception escapes to the caller; Errors
			// still propagate.
			handleException(e);
		} finally {
			mon.done();
		}
		return set;
	}	
	
	@Override
	public ITableLabelProvider getTableLabelProvider() {
		return super.getTableLabelProvider();
	}
	
	@Override
	public IStatus applySelectableItems(Collection<ClientBlueprintSelectableItem> items, IProgressMonitor mon) {
		try {
			return applySelItems(items, mon);
		} catch (CoreException e) {
			// A CoreException's own status is returned unchanged; any other Throwable is logged
			// and wrapped in an ERROR status that carries it.
			return e.getStatus();
		} catch (Throwable e) {
			handleException(e);
			return new Status(IStatus.ERROR, "com.privavik.pulse.client.targetcfg.collab.workspace.ui",0, "Failure applying preferences", e);
		} finally {
			mon.done();
		}
	}

	private IStatus applySelItems(Collection<ClientBlueprintSelectableItem> items, IProgressMonitor mon)
			throws CoreException, BackingStoreException, UnsupportedEncodingException {
		mon.beginTask("Applying Preferences", items.size());
		final IPreferencesService service = EclipsePreferencesToolkit.getPreferencesService();
		final IExportedPreferences toApply = EclipsePreferencesToolkit.newRoot();
		for (ClientBlueprintSelectableItem item : items) {
			// Only NOTSELECTED items are skipped; every other state is applied.
			if (item.getState() == ClientBlueprintSelectableItem.ItemState.NOTSELECTED) {
				continue;
			}
			
			String data = (String) item.getData();
			// Each item's data is the serialized single-node tree built by
			// CreateSelectableItemsNodeVisitor, and merging rebuilds one tree from all the chosen
			// nodes.
			IExportedPreferences itemPrefs = EclipsePreferencesToolkit.getExportedPreferences(new ByteArrayInputStream(data.getBytes()));
			
			EclipsePreferencesToolkit.merge(toApply, itemPrefs);
			mon.worked(1);
		}
		// Blocks until the values are written and flushed on the UI thread. A failure inside is
		// thrown from here, so the caller gets an ERROR status.
		final BackingStoreException[] failure = new BackingStoreException[1];
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					//flush recursively
					toApply.flush();
					
					// Copies the merged values into the matching workspace nodes; the workspace is
					// flushed only afterwards, once per top-level scope name such as "instance".
					toApply.accept(new ApplySelectableItemsNodeVisitor(service));
					//flush the workspace scopes that received the values
					for (String scope : toApply.childrenNames())
						service.getRootNode().node(scope).flush();
				} catch (BackingStoreException e) {
					failure[0] = e;
				}
			}
		});
		if (failure[0] != null)
			throw failure[0];
		// The monitor is also completed by the finally block in applySelectableItems.
		mon.done();
		return Status.OK_STATUS;
	}

	private Logger getLogger() {
		if (logger == null)
			logger = Logger.getLogger(PreferencesCollaborationTopic.class.getName());
		return logger;
	}

	private void handleException(Throwable e) {
		getLogger().log(Level.SEVERE, "An error occurred while processing properties", e);
	}

	// Copies each visited node's keys into the workspace node at the same absolute path, creating
	// that node if it is missing. For example, key k under "/instance/p" is put into the
	// workspace's "/instance/p". It never prunes, and never removes workspace keys that are absent
	// from the incoming tree.
	private final class ApplySelectableItemsNodeVisitor implements IPreferenceNodeVisitor {
		
		private final IPreferencesService service;

		private ApplySelectableItemsNodeVisitor(IPreferencesService service) {
			this.service = service;
		}

		@Override
		public boolean visit(IEclipsePreferences node) throws BackingStoreException {
			String pathToNode = node.absolutePath();
			String[] keys = node.keys();
			
			//create/get node safely
			Preferences targetNode = service.getRootNode().node(pathToNode);
			
			//put all keys into persistence pref (remeber node to apply to is is already created
			for (String key : keys) {
				targetNode.put(key, node.get(key,""));
			}
			return true;
		}
	}

	// Turns each node of the merged incoming tree into at most one selectable item, holding only
	// the keys that would change the workspace.
	private final class CreateSelectableItemsNodeVisitor implements IPreferenceNodeVisitor {
		private final ClientBlueprintSelectableGroup grp;
		private final Set<ClientBlueprintSelectableItem> items;
		private final IEclipsePreferences workspacePrefs;

		private CreateSelectableItemsNodeVisitor(ClientBlueprintSelectableGroup grp,
				Set<ClientBlueprintSelectableItem> items, IEclipsePreferences workspacePrefs) {
			this.grp = grp;
			this.items = items;
			this.workspacePrefs = workspacePrefs;
		}

		@Override
		public boolean visit(IEclipsePreferences node) throws BackingStoreException {
			String pathToNode = node.absolutePath();
			// Returning false skips the ignored node and its whole subtree.
			if (EclipsePreferencesToolkit.shouldIgnore(pathToNode)) {
				return false;
			}

			//a node without keys is of no intrest
			String[] keys = node.keys();
			if (keys.length<1){
				// Keyless nodes make no item, but their children are still visited.
				return true;
			}
			try {

				//does workspace contain corresponding node with same path ?
				boolean workNodeNotExists = !workspacePrefs.nodeExists(pathToNode);
				boolean keysAdded;
				//create our own root
				IExportedPreferences newRoot = EclipsePreferencesToolkit.newRoot();
				//create node in it according to path
				Preferences toApplyNode = newRoot.node(pathToNode);
				
				if (workNodeNotExists){
					//attach all keys
					keysAdded = addAllKeys(toApplyNode, node);
				}else{
					//there is node with same path on workspace
					//we must compare values of this node' prefs with workspace prefs (check if value = value)
					Preferences workingNode = workspacePrefs.node(pathToNode);
					
					keysAdded = false;
					//attach to toApplyNode only modified keys
					for (String key : keys){
						// Preferences.get returns the "" default for a key missing from the
						// workspace, so such a key compares unequal to any non-blank incoming
						// value and is added. For example, workspace k=1 against incoming k=1 and
						// j=2 gives an item holding only j=2.
						String workingValue = workingNode.get(key, "");
						String incomingValue = node.get(key, "");//we are sure we have this key because we get keys from node
						
						//are textual content the same (workingValue, incomingValue) ?
						if (workingValue == null || workingValue.trim() == "" || !Arrays.equals(incomingValue.getBytes(), workingValue.getBytes())){
							// The |= keeps keysAdded true once any key is copied; addKey still
							// drops blank or ignored values.
							keysAdded |= addKey(toApplyNode, node, key);
						}
					}
				}
				
				//use keysAdded to keep data 
				if (keysAdded){
					// Nodes whose keys were all blank, ignored or unchanged produce no item.
					String data = EclipsePreferencesToolkit.toData(newRoot);
					// The item is keyed by the node's absolute path, shows the node's name, and
					// starts SELECTED.
					ClientBlueprintSelectableItem item = new ClientBlueprintSelectableItem(grp,
						node.absolutePath(), data, node.name(),
						ClientBlueprintSelectableItem.ItemState.SELECTED);
					items.add(item);
				}
				
				
			} catch (CoreException e) {
				// Serialization or root-creation failures are logged, and the walk continues into
				// the children, so one bad node does not stop the others.
				handleException(e);
			} catch (UnsupportedEncodingException e) {
				handleException(e);
			}
			return true;
		}

		private boolean addAllKeys(Preferences toPreferencesNode, Preferences fromPreferencesNode)
				throws BackingStoreException {
			boolean madeSomeChanges = false;
			for (String key : fromPreferencesNode.keys()){
				madeSomeChanges |= addKey(toPreferencesNode, fromPreferencesNode, key);
			}
			return madeSomeChanges;
		}
		
		/**
		 * copies a non-blank, not ignored key value from one node to another
		 * @param toPreferencesNode
		 * @param fromPreferencesNode
		 * @param key
		 * @return true if something changed false otherwise
		 */
		private boolean addKey(Preferences toPreferencesNode, Preferences fromPreferencesNode, String key){
			String value = fromPreferencesNode.get(key, "");
			// A blank value counts as nothing to copy, and the ignore check uses the full key
			// path, for example "/instance/p/k".
			if (value == null || value.trim().equals("") || EclipsePreferencesToolkit.shouldIgnore(fromPreferencesNode.absolutePath()+"/"+key)){
				return false;
			}
			toPreferencesNode.put(key,value);
			return true;
		}
		
	}
}
