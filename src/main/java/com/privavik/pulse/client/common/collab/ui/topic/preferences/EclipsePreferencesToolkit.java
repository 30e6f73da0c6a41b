package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.model.SystemConfigurationType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.core.runtime.preferences.IPreferenceFilter;
import org.eclipse.core.runtime.preferences.IPreferenceNodeVisitor;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.core.runtime.preferences.PreferenceFilterEntry;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Helpers over the Eclipse preferences service: the text form the blueprint stores preference
 * trees in (an exported preferences file) and operations on standalone trees.
 */
public class EclipsePreferencesToolkit {

	/**
	 * The text of a tree without keys. The service writes nothing for such a tree and cannot read
	 * an empty text back, so this is the smallest text it reads as an empty root.
	 */
	private static final String NEW_ROOT_TEXT = "file_export_version=3.0\n";

	/**
	 * Only the instance scope is shared: the other scopes hold defaults, the installation's
	 * configuration or single projects' settings.
	 */
	private static final String SHARED_SCOPE = "instance";

	/**
	 * Instance preferences that describe this machine rather than how the team works: the
	 * platform's install time stamp, the installed JREs (local paths) and the classpath variables
	 * (local paths). A path is ignored when it starts with one of these.
	 */
	private static final String[] MACHINE_SPECIFIC_PATHS = {
			"/instance/org.eclipse.ui.ide/platformState",
			"/instance/org.eclipse.jdt.launching/org.eclipse.jdt.launching.PREF_VM_XML",
			"/instance/org.eclipse.jdt.core/org.eclipse.jdt.core.classpathVariable." };

	private static final IPreferenceFilter[] ALL_PREFERENCES_TRANSFER = { new IPreferenceFilter() {
		public String[] getScopes() {
			return new String[] { SHARED_SCOPE };
		}

		/**
		 * No mapping: every node and key of the scope.
		 */
		public Map<String, PreferenceFilterEntry[]> getMapping(String scope) {
			return null;
		}
	} };

	public static IPreferencesService getPreferencesService() {
		return Platform.getPreferencesService();
	}

	/**
	 * @return a new standalone root without nodes or keys
	 */
	public static IExportedPreferences newRoot() throws CoreException {
		return getExportedPreferences(new ByteArrayInputStream(NEW_ROOT_TEXT.getBytes()));
	}

	/**
	 * @return the text toData gives for a tree without keys
	 */
	public static String getNewRootText() {
		return NEW_ROOT_TEXT;
	}

	/**
	 * @return the node and its descendants in the exported preferences file format, which
	 *         getExportedPreferences reads back
	 */
	public static String toData(IEclipsePreferences node) throws CoreException, UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		getPreferencesService().exportPreferences(node, out, null);
		String data = out.toString("UTF-8");
		return data.isEmpty() ? NEW_ROOT_TEXT : data;
	}

	/**
	 * @return a standalone root holding the preferences of an exported preferences file
	 */
	public static IExportedPreferences getExportedPreferences(InputStream in) throws CoreException {
		return getPreferencesService().readPreferences(in);
	}

	/**
	 * Copies every node and key of from (and its descendants) into the node of into's tree with the
	 * same absolute path, overwriting values. A null from has nothing to copy.
	 */
	public static void merge(final IEclipsePreferences into, IEclipsePreferences from) throws BackingStoreException {
		if (from == null) {
			return;
		}
		from.accept(new IPreferenceNodeVisitor() {
			public boolean visit(IEclipsePreferences node) throws BackingStoreException {
				Preferences target = into.node(node.absolutePath());
				for (String key : node.keys()) {
					target.put(key, node.get(key, ""));
				}
				return true;
			}
		});
	}

	/**
	 * @param path a node's absolute path, or a node's path plus "/" plus a key
	 * @return whether the path must never be shared: it lies outside the instance scope or in
	 *         {@link #MACHINE_SPECIFIC_PATHS}
	 */
	public static boolean shouldIgnore(String path) {
		String scopePath = "/" + SHARED_SCOPE;
		if (!path.equals("/") && !path.equals(scopePath) && !path.startsWith(scopePath + "/")) {
			return true;
		}
		for (String ignored : MACHINE_SPECIFIC_PATHS) {
			if (path.startsWith(ignored)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the filter of what is shared: the whole instance scope
	 */
	public static IPreferenceFilter[] getAllPreferencesTransfer() {
		return ALL_PREFERENCES_TRANSFER;
	}

	/**
	 * Removes the descendants of node that hold no keys and, once cleaned, no children.
	 */
	public static void cleanNodes(Preferences node) throws BackingStoreException {
		for (String name : node.childrenNames()) {
			Preferences child = node.node(name);
			cleanNodes(child);
			if (child.keys().length == 0 && child.childrenNames().length == 0) {
				child.removeNode();
			}
		}
	}

	/**
	 * @return the scope's WORKSPACESETTINGS configuration, or null when it has none
	 */
	public static ClientBlueprintWorkspaceConfiguration getPreferencesFromBlueprint(LazyBlueprint blueprint,
			ClientBlueprintRequirementScope scope) {
		for (ClientBlueprintRequirement requirement : blueprint.getRequirementsByScope(scope)) {
			if (requirement instanceof ClientBlueprintWorkspaceConfiguration
					&& ((ClientBlueprintWorkspaceConfiguration) requirement).getType() == SystemConfigurationType.WORKSPACESETTINGS) {
				return (ClientBlueprintWorkspaceConfiguration) requirement;
			}
		}
		return null;
	}
}
