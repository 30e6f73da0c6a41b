/*
 * Extends the shared preferences toolkit with workspace-only operations: merging blueprint
 * preferences per requirement scope into one tree, and keeping a filtered copy of the running
 * workspace preferences. That copy is built once by getEclipseCleanPreferences, which attaches
 * node and value listeners to every visited workspace node. Those listeners then mirror later
 * additions, removals and value changes into the copy. All state is static, so the copy, the
 * listeners and the cached root node are shared by every caller in the process. Reading the
 * workspace root throws unless the running environment is TARGETCFG.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.preferences;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.core.runtime.preferences.IPreferenceFilter;
import org.eclipse.core.runtime.preferences.IPreferenceNodeVisitor;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

@SuppressWarnings("restriction")
public class EclipsePreferencesToolkit extends
		com.privavik.pulse.client.common.collab.ui.topic.preferences.EclipsePreferencesToolkit {
	private static IEclipsePreferences eclipsePreferences;
	/**
	 * Created lazily and reused, so registering it on many nodes adds the same instance each time.
	 */
	private static IEclipsePreferences.INodeChangeListener nodeChangeListener;
	private static IEclipsePreferences.IPreferenceChangeListener prefsChangeListener;
	private static IEclipsePreferences eclipseCleanPrefs;//this is the clean one
	
	/**
	 * we need a merge because we will update the same IExportedPreferences 
	 * during each iteration (requirement scope) because we want to show the whole tree
	 * @param mergeInto
	 * @param blueprint
	 * @param scope
	 * @throws CoreException
	 * @throws BackingStoreException
	 */
	public static void addPreferencesFromScope(IExportedPreferences mergeInto, LazyBlueprint blueprint,
			ClientBlueprintRequirementScope scope)
			throws CoreException, BackingStoreException {

			ClientBlueprintWorkspaceConfiguration preferencesFromBlueprint = getPreferencesFromBlueprint(blueprint, scope);
			// A scope with no configuration, blank data, or data equal to the serialized empty
			// root leaves mergeInto unchanged.
			if (preferencesFromBlueprint == null){
				return;
			}
			if (preferencesFromBlueprint.getData() == null || preferencesFromBlueprint.getData().trim().isEmpty() || 
					getNewRootText().equals(preferencesFromBlueprint.getData())){
				return;
			}
			
			IEclipsePreferences scopePrefs = getExportedPreferences(new ByteArrayInputStream(preferencesFromBlueprint.getData().getBytes()));
			
			//merge scopePrefs into exportedPreferences
			merge(mergeInto, scopePrefs);
	}
	
	public static IEclipsePreferences.INodeChangeListener getUpdateNodeChangeListener() {
		if (nodeChangeListener != null)
			return nodeChangeListener;
		nodeChangeListener = new IEclipsePreferences.INodeChangeListener() {
			@Override
			public void removed(IEclipsePreferences.NodeChangeEvent event) {
				Preferences child = event.getChild();
				// Removals at or below an ignored path are not mirrored into the copy.
				if (shouldIgnore(child.absolutePath())) {
					return;
				}
				try {
					// node() creates the path in the copy if it is missing, so removing a node
					// that was never copied still succeeds.
					eclipseCleanPrefs.node(child.absolutePath()).removeNode();
					eclipseCleanPrefs.flush();
				} catch (BackingStoreException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void added(IEclipsePreferences.NodeChangeEvent event) {
				Preferences child = event.getChild();
				if (shouldIgnore(child.absolutePath())) {
					return;
				}
				// Registering both listeners on the new child makes changes deeper in the new
				// subtree reach the copy too.
				eclipseCleanPrefs.node(child.absolutePath());
				((IEclipsePreferences) child).addNodeChangeListener(this);
				((IEclipsePreferences) child).addPreferenceChangeListener(getUpdatePrefChangeListener());
				try {
					eclipseCleanPrefs.flush();
				} catch (BackingStoreException e) {
					e.printStackTrace();
				}
			}
		};
		return nodeChangeListener;
	}

	public static IEclipsePreferences.IPreferenceChangeListener getUpdatePrefChangeListener() {
		if (prefsChangeListener != null)
			return prefsChangeListener;
		prefsChangeListener = new IEclipsePreferences.IPreferenceChangeListener() {
			@Override
			public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
				String key = event.getKey();
				// A null new value means the key was removed, so the key is removed from the copy
				// as well; value changes are not flushed here, unlike node changes.
				String newValue = (String) event.getNewValue();
				Preferences node = event.getNode();

				if (shouldIgnore(node.absolutePath() + "/" + key)) {
					return;
				}
				Preferences targetNode = eclipseCleanPrefs.node(node.absolutePath());
				if (newValue != null)
					targetNode.put(key, newValue);
				else
					targetNode.remove(key);
			}
		};
		return prefsChangeListener;
	}

	/**
	 * it will initialize it if not already existent
	 * it has nodechangelistener and prefchangelisener attached to it
	 * @return
	 * @throws CoreException
	 * @throws BackingStoreException
	 */
	public static IEclipsePreferences getEclipseCleanPreferences() throws CoreException, BackingStoreException {
		// Built only once; later calls return the cached copy, which the listeners keep current.
		if (eclipseCleanPrefs != null) {
			return eclipseCleanPrefs;
		}
		IExportedPreferences prefs = newRoot();
		
		IEclipsePreferences workspacePreferences = getEclipsePreferences();
		//we will flush this one because we need it clean
		workspacePreferences.flush();
		
		workspacePreferences.accept(new IPreferenceNodeVisitor() {
			@Override
			public boolean visit(IEclipsePreferences node) throws BackingStoreException {
				
				// Returning false prunes the whole ignored subtree, so its nodes get no listeners
				// and no copied keys.
				if (EclipsePreferencesToolkit.shouldIgnore(node.absolutePath())) {
					return false;
				}

				//add listeners
				node.addNodeChangeListener(getUpdateNodeChangeListener());
				node.addPreferenceChangeListener(getUpdatePrefChangeListener());

				// a top level scope node is only visited if it matches the first scope of a transfer filter
				for (IPreferenceFilter filter : getAllPreferencesTransfer()) {
					String[] filterScopes = filter.getScopes();
					// The node's parent is the root, as for "/instance". The first filter that has
					// scopes decides whether this node is descended into. startsWith(root, 1)
					// skips the leading slash, so "/instance" checked against scope "instance"
					// returns true. When such a filter exists, top-level nodes get listeners but
					// none of their own keys are copied.
					if (node.parent() != null && node.parent().parent() == null && filterScopes.length != 0) {
						String root = filterScopes[0];
						return node.absolutePath().startsWith(root, 1);
					}
				}

				//get node safely (create if not exists)
				Preferences targetNode = prefs.node(node.absolutePath());

				//copy all keys to cleanPrefs
				for (String key : node.keys()){
					
					if (shouldIgnore(node.absolutePath()+"/"+key)){
						continue;
					}
					// Keys under an ignored path are skipped; "" is only the fallback for a key
					// that disappears between keys() and get().
					targetNode.put(key, node.get(key,""));
				}

				return true;
			}
		});
		//clean nodes that don't have any keys and don't have any children
		cleanNodes(prefs);
		try {
			System.out.println(toData(prefs));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Cached only after the whole tree is built, so a failure during the visit leaves the
		// cache empty and the next call starts over.
		eclipseCleanPrefs = prefs;
		return eclipseCleanPrefs;
	}

	private static IEclipsePreferences getEclipsePreferences() throws CoreException {
		// Throws instead of returning null, so callers outside a targetcfg runtime fail with a
		// CoreException status.
		if (CommonCollabUIServices.getRunningEnvironment() != CommonCollabUIServices.RuntimeEnvironment.TARGETCFG) {
			throw new CoreException(new Status(Status.ERROR, "com.privavik.pulse.client.common.collab.ui",
					"This method is only availiable when running under Eclipse (this is not a targetcfg"));
		}
		if (eclipsePreferences == null) {
			eclipsePreferences = getPreferencesService().getRootNode();
		}
		return eclipsePreferences;
	}
}
