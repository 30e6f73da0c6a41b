/*
 * Drives the preferences section part through its SWT widgets and actions. It uses a LazyBlueprint
 * whose SHARED and PERSONAL scopes hold preference texts, and checks which trees the part shows
 * and how Edit, Remove, Promote and Demote change the stored texts. Each test sets workspace nodes
 * first, then builds a blueprint, then a part. The part is created in the test's shell and loaded
 * with a BLUEPRINT_LOADED refresh, and only after that do the tree and action helpers work. data
 * reads a scope's stored text back for the assertions, and dispose tears down the widgets and
 * deletes the prefixed nodes.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.collab.ui.topic.preferences.ImportAction;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart.RefreshTrigger;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTreeViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersComposite;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.model.SystemConfigurationType;

import java.util.EnumMap;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class PreferencesSectionPartTest {
	static final ClientBlueprintRequirementScope SHARED = ClientBlueprintRequirementScope.SHARED,
			PERSONAL = ClientBlueprintRequirementScope.PERSONAL;
	/**
	 * The nanoTime suffix isolates this instance's nodes; dispose deletes every /instance child
	 * starting with it.
	 */
	final String q = "org.example.ps" + System.nanoTime();
	final IEclipsePreferences instance = (IEclipsePreferences) EclipsePreferencesToolkit.getPreferencesService()
			.getRootNode().node("/instance");
	final Shell shell = new Shell();
	final FormToolkit toolkit = new FormToolkit(shell.getDisplay());

	@AfterEach
	void dispose() throws Exception {
		shell.dispose();
		toolkit.dispose();
		for (String name : instance.childrenNames())
			if (name.startsWith(q))
				instance.node(name).removeNode();
	}

	/** A blueprint whose SHARED and PERSONAL scopes hold the given preferences ("~" is /instance/<prefix>; null: none). */
	LazyBlueprint blueprint(boolean sharedReadOnly, String shared, String personal) {
		EnumMap<ClientBlueprintRequirementScope, List<ClientBlueprintWorkspaceConfiguration>> scopes = new EnumMap<>(
				ClientBlueprintRequirementScope.class);
		// Index 0 fills SHARED and index 1 PERSONAL; a null entry leaves that scope out of the map
		// instead of storing an empty text.
		String[] data = { shared, personal };
		for (int i = 0; i < 2; i++)
			if (data[i] != null) {
				ClientBlueprintWorkspaceConfiguration configuration = new ClientBlueprintWorkspaceConfiguration();
				configuration.setType(SystemConfigurationType.WORKSPACESETTINGS);
				// getNewRootText supplies the header a preferences text starts with, and "~"
				// becomes /instance/<prefix>, so "~.a/k=s" stores /instance/<prefix>.a/k=s.
				configuration.setData(EclipsePreferencesToolkit.getNewRootText() + data[i].replace("~", "/instance/" + q));
				scopes.put(i == 0 ? SHARED : PERSONAL, List.of(configuration));
			}
		// In the tests below, true goes with Promote storing into PERSONAL and with no action
		// enabled on a SHARED node.
		return new LazyBlueprint(scopes, sharedReadOnly);
	}

	/** Sets workspace preferences, e.g. ".a", "k", "v" for /instance/<prefix>.a/k=v. */
	void workspace(String... nodeKeyValues) {
		// Arguments come in triples of node suffix, key and value, so the count must be a multiple
		// of three.
		for (int i = 0; i < nodeKeyValues.length; i += 3)
			instance.node(q + nodeKeyValues[i]).put(nodeKeyValues[i + 1], nodeKeyValues[i + 2]);
	}

	PreferencesSectionPart part(LazyBlueprint blueprint, boolean advanced) throws Exception {
		PreferencesSectionPart part = (PreferencesSectionPart) new PreferencesCollaborationTopic().createSectionPart(shell,
				toolkit);
		// This refresh is what gives the part its blueprint; the viewers the helpers inspect are
		// read only after it.
		part.refresh(blueprint, RefreshTrigger.BLUEPRINT_LOADED, null, null);
		// The advanced view is switched on by selecting each Button directly under the main
		// composite and firing Selection by hand, because SWT's setSelection sends no event to
		// listeners.
		for (Control control : part.getMainComposite().getChildren())
			if (advanced && control instanceof Button) {
				((Button) control).setSelection(true);
				control.notifyListeners(SWT.Selection, new Event());
			}
		return part;
	}

	static String data(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope) {
		// A scope with no preferences configuration reads as an empty string, so contains checks
		// fail rather than throw.
		ClientBlueprintWorkspaceConfiguration configuration = EclipsePreferencesToolkit.getPreferencesFromBlueprint(blueprint, scope);
		return configuration == null ? "" : configuration.getData();
	}

	static List<TitledTreeViewer> viewers(PreferencesSectionPart part) {
		return ((TitledViewersComposite) part.getDataViewComposite()).getViewers();
	}

	static TitledTreeViewer viewer(PreferencesSectionPart part, String title) throws Exception {
		return viewers(part).stream().filter(viewer -> viewer.getTitle().equals(title)).findFirst().get();
	}

	/** The test's nodes the tree shows, as ".a (k=v);" entries. */
	String shown(PreferencesSectionPart part, String title) throws Exception {
		TitledTreeViewer viewer = viewer(part, title);
		// Expanding first makes the node rows exist under each scope row; a row such as
		// "<prefix>.a (k=s)" is reported as ".a (k=s);", and rows outside the prefix are skipped.
		viewer.expandAll();
		String shown = "";
		for (TreeItem scope : viewer.getTree().getItems())
			for (TreeItem node : scope.getItems())
				if (node.getText().startsWith(q))
					shown += node.getText().substring(q.length()) + ";";
		return shown;
	}

	/** Selects /instance/<prefix><node> in the tree as a user would. */
	void select(PreferencesSectionPart part, String title, String node) throws Exception {
		TitledTreeViewer viewer = viewer(part, title);
		// The viewer's input is a preferences node, so the element to select is the
		// IEclipsePreferences node at the absolute path; passing true also reveals it.
		viewer.setSelection(new StructuredSelection(((IEclipsePreferences) viewer.getInput()).node("/instance/" + q + node)), true);
	}

	/** Selects the node and tells which of Edit, Remove, Promote and Demote are enabled, e.g. "ER--". */
	String enabled(PreferencesSectionPart part, String title, String node) throws Exception {
		select(part, title, node);
		String letters = "";
		// Each enabled action adds the first letter of its text and each disabled one a dash,
		// always in the order Edit, Remove, Promote, Demote.
		for (IAction action : new IAction[] { part.getEditAction(), part.getRemoveAction(), part.getPromoteAction(), part.getDemoteAction() })
			letters += action.isEnabled() ? action.getText().charAt(0) : "-";
		return letters;
	}

	static String texts(PreferencesSectionPart part) {
		String texts = "";
		// Concatenates the texts of Labels and Hyperlinks directly inside the data view, so tests
		// can search for message fragments.
		for (Control control : ((Composite) part.getDataViewComposite()).getChildren())
			texts += control instanceof Label ? ((Label) control).getText() : control instanceof Hyperlink ? ((Hyperlink) control).getText() : "";
		return texts;
	}

	@Test
	public void simpleViewRefusesOtherFilesAndSharesWorkspacePreferencesThenShowsTheyAreManaged() throws Exception {
		workspace(".a", "k", "ws");
		LazyBlueprint blueprint = blueprint(false, null, null);
		PreferencesSectionPart part = part(blueprint, false);
		// With .a/k=ws in the workspace and nothing stored, the view does not yet say it is
		// managing preferences.
		assertFalse(texts(part).contains("already managing"));
		ClientBlueprintWorkspaceConfiguration notes = new ClientBlueprintWorkspaceConfiguration();
		notes.setType(SystemConfigurationType.WORKSPACESETTINGS);
		notes.setData("Just some notes\nThis is not a preferences file\n");
		// Queued before the import so that, once the import's message dialog runs the event loop,
		// any open MessageDialog gets closed and the test is not blocked.
		shell.getDisplay().asyncExec(() -> {
			for (Shell dialog : shell.getDisplay().getShells())
				if (dialog.getData() instanceof MessageDialog)
					((MessageDialog) dialog.getData()).close();
		});
		// The notes aren't a preferences file, so the import is expected to be refused and SHARED
		// to stay empty.
		new ImportAction(part).validateAndImportRequirement(notes);
		assertEquals("", data(blueprint, SHARED));
		// Pressing Enter on the view's hyperlink is expected to share the workspace preferences
		// into SHARED, as the next assertion checks.
		for (Control control : ((Composite) part.getDataViewComposite()).getChildren())
			if (control instanceof Hyperlink) {
				Event enter = new Event();
				enter.character = '\r';
				control.notifyListeners(SWT.KeyDown, enter);
			}
		assertTrue(data(blueprint, SHARED).contains("/instance/" + q + ".a/k=ws"));

		// Refreshing with REQUIREMENT_ADDED and the new SHARED configuration is expected to swap
		// the share link for the managed message.
		part.refresh(blueprint, RefreshTrigger.REQUIREMENT_ADDED, SHARED, EclipsePreferencesToolkit.getPreferencesFromBlueprint(blueprint, SHARED));
		assertTrue(texts(part).contains("already managing"));
		assertFalse(texts(part).contains("Share local preferences"));
	}

	@Test
	public void advancedViewShowsStoredAndWorkspaceTrees() throws Exception {
		workspace(".a", "k", "ws", ".b", "k", "p", ".c", "k", "n");
		// Workspace .a differs from the shared k=s, so it is an available update; .b matches
		// personal; .c is stored in no scope, so it is not shared.
		PreferencesSectionPart part = part(blueprint(false, "~.a/k=s\n", "~.b/k=p\n"), true);
		assertEquals(List.of("Managed: Shared", "Managed: Personal", "Available Updates in Workspace", "Not Shared"),
				viewers(part).stream().map(TitledTreeViewer::getTitle).toList());
		assertEquals(".a (k=s);", shown(part, "Managed: Shared"));
		assertEquals(".b (k=p);", shown(part, "Managed: Personal"));
		assertEquals(".a (k=ws);", shown(part, "Available Updates in Workspace"));
		assertEquals(".c (k=n);", shown(part, "Not Shared"));
	}

	@Test
	public void actionsAreEnabledOnlyWhereTheyApply() throws Exception {
		workspace(".a", "k", "ws", ".c", "k", "n");
		// With SHARED read-only, a shared node allows no action, personal .b allows Edit, Remove
		// and Demote, and workspace-only or changed nodes only allow Promote.
		PreferencesSectionPart part = part(blueprint(true, "~.a/k=s\n", "~.b/k=p\n"), true);
		assertEquals("--P-", enabled(part, "Not Shared", ".c"));
		assertEquals("--P-", enabled(part, "Available Updates in Workspace", ".a"));
		assertEquals("----", enabled(part, "Managed: Shared", ".a"));
		assertEquals("ER-D", enabled(part, "Managed: Personal", ".b"));
	}

	@Test
	public void promoteStoresWorkspaceNodesInTheSharingScope() throws Exception {
		workspace(".a", "k", "ws", ".c", "k", "n");
		// Promote is expected to target SHARED while it is writable and PERSONAL when it is
		// read-only; each pass builds a fresh blueprint and part.
		for (boolean sharedReadOnly : new boolean[] { false, true }) {
			LazyBlueprint blueprint = blueprint(sharedReadOnly, "~.a/k=s\n", null);
			PreferencesSectionPart part = part(blueprint, true);
			select(part, sharedReadOnly ? "Not Shared" : "Available Updates in Workspace", sharedReadOnly ? ".c" : ".a");
			assertTrue(part.getPromoteAction().isEnabled());
			part.getPromoteAction().run();
			assertTrue(data(blueprint, sharedReadOnly ? PERSONAL : SHARED).contains(q + (sharedReadOnly ? ".c/k=n" : ".a/k=ws")));
		}
	}

	@Test
	public void demoteAndRemoveChangeTheStoredNodes() throws Exception {
		// Demote moves a SHARED node into PERSONAL, demoting a PERSONAL node drops it from the
		// blueprint, and Remove deletes a SHARED node without touching the .a moved earlier.
		LazyBlueprint blueprint = blueprint(false, "~.a/k=s\n~.d/k=d\n", "~.b/k=p\n");
		PreferencesSectionPart part = part(blueprint, true);
		select(part, "Managed: Shared", ".a");
		assertTrue(part.getDemoteAction().isEnabled());
		part.getDemoteAction().run();
		assertFalse(data(blueprint, SHARED).contains(q + ".a"));
		assertTrue(data(blueprint, PERSONAL).contains(q + ".a/k=s"));

		select(part, "Managed: Personal", ".b");
		assertTrue(part.getDemoteAction().isEnabled());
		part.getDemoteAction().run();
		assertFalse(data(blueprint, PERSONAL).contains(q + ".b"));

		select(part, "Managed: Shared", ".d");
		assertTrue(part.getRemoveAction().isEnabled());
		part.getRemoveAction().run();
		assertFalse(data(blueprint, SHARED).contains(q + ".d"));
		assertTrue(data(blueprint, PERSONAL).contains(q + ".a/k=s"));
	}
}
