/*
 * Exercises the project set section part built by ProjectsTopicContributor. It runs against
 * LazyBlueprints whose SHARED and PERSONAL scopes hold team project set entries, and against real
 * workspace projects and working sets. open creates the part, refreshes it with the blueprint and
 * drains the SWT event queue. After that, viewer, shows and run work on the part's tree viewers
 * and action fields, which field reaches by reflection. Results are checked in the rendered trees
 * and in each scope's TeamProjectSetDefinition. Projects and working sets come from helpers
 * imported from ProjectsTopicContributorTest, and each test deletes what it created in a finally
 * block.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects;

import static com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects.ProjectsTopicContributorTest.*;
import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope.PERSONAL;
import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope.SHARED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.collab.ui.topic.projects.ImportAction;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.ProjectDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.TeamProjectSetDefinition;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart.RefreshTrigger;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTreeViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersComposite;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class ProjectSetSectionPartTest {
	Shell shell = new Shell();
	FormToolkit toolkit = new FormToolkit(shell.getDisplay());
	/**
	 * Set by open; field, viewer and run all read it, so they only work after open.
	 */
	ProjectSetSectionPart part;

	@AfterEach
	void dispose() {
		toolkit.dispose();
		shell.dispose();
	}

	void open(LazyBlueprint blueprint) {
		part = (ProjectSetSectionPart) new ProjectsTopicContributor().createSectionPart(shell, toolkit);
		// The readAndDispatch loop after refresh runs until no event is pending, so work the
		// refresh left queued is done before any assertion.
		part.refresh(blueprint, RefreshTrigger.BLUEPRINT_LOADED, null, null);
		while (shell.getDisplay().readAndDispatch());
	}

	/** A field of the common section part. */
	Object field(String name) throws Exception {
		// The viewers and actions are declared on the superclass, which getDeclaredField on the
		// runtime class would not find; setAccessible opens the field whatever its visibility.
		Field field = part.getClass().getSuperclass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(part);
	}

	TitledTreeViewer viewer(String title) throws Exception {
		for (TitledTreeViewer viewer : ((TitledViewersComposite) field("projectViewers")).getViewers())
			if (viewer.getTitle().equals(title))
				return viewer;
		// Failing with the title names the missing viewer in the report.
		throw new AssertionError(title);
	}

	/** The labels of the viewer's tree, children in brackets. */
	String shows(String title) throws Exception {
		return text(viewer(title).getTree().getItems());
	}

	static String text(TreeItem[] items) {
		String text = "";
		for (TreeItem item : items)
			text += " " + item.getText() + (item.getItemCount() > 0 ? "(" + text(item.getItems()) + ")" : "");
		return text;
	}

	/** Selects the top-level item with that label in the viewer and runs the enabled action. */
	void run(String action, String title, String label) throws Exception {
		TitledTreeViewer viewer = viewer(title);
		// Only top-level items are matched; if none carries the label, the selection stays as it
		// was and the enabled check below decides.
		for (TreeItem item : viewer.getTree().getItems())
			if (item.getText().equals(label))
				viewer.setSelection(new StructuredSelection(item.getData()));
		IAction runner = (IAction) field(action);
		// The message names the action and label when the action is disabled for the selection.
		assertTrue(runner.isEnabled(), action + " " + label);
		runner.run();
		while (shell.getDisplay().readAndDispatch());
	}

	static List<String> names(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope) {
		List<String> names = new ArrayList<String>();
		// An entry with no name yields null here, as the import test expects.
		for (ProjectDefinition project : TeamProjectSetDefinition.fromBlueprint(blueprint, scope).getAllProjects())
			names.add(project.getName());
		return names;
	}

	@Test
	public void treesShowManagedEntriesAndWorkspaceProjects() throws Exception {
		create("va", "/nowhere/va");
		create("vc", "/nowhere/old");
		IProject fresh = create("vn", "/nowhere/vn");
		create("vx", null);
		manager().addWorkingSet(manager().createWorkingSet("vnw", new IAdaptable[] { fresh }));
		try {
			// SHARED holds va, vc and working set vws with va, and PERSONAL holds an unnamed
			// entry. vc's stored reference differs from the /nowhere/old its workspace project was
			// created with.
			open(blueprint(false, entry("va", "/nowhere/va") + entry("vc", "/nowhere/vc") + workingSet("vws", "va"),
					entry(null, "/nowhere/vp")));
			// va is expected only inside vws, and the unnamed personal entry is labelled by its
			// bracketed reference.
			assertEquals(" vc vws( va)", shows("Managed: Shared"));
			assertEquals(" [/nowhere/vp]", shows("Managed: Personal"));
			// Only vc is a local change. vx, created with null, appears nowhere, and vn shows only
			// inside its new working set vnw.
			assertEquals(" vc", shows("Local Changes in Workspace"));
			assertEquals(" vnw( vn)", shows("Not Yet Managed"));
		} finally {
			delete("va", "vc", "vn", "vx", "vnw");
		}
	}

	@Test
	public void promoteOfAWorkspaceProjectAddsItToSharedOrElsePersonal() throws Exception {
		create("pw", "/nowhere/pw");
		try {
			// The first blueprint has a writable, empty SHARED scope, so the promote lands there;
			// the second has read-only SHARED, so the same promote is appended to PERSONAL after
			// pq.
			LazyBlueprint shared = new LazyBlueprint(Map.of(), false);
			LazyBlueprint personal = blueprint(true, "", entry("pq", "/nowhere/pq"));
			for (LazyBlueprint blueprint : List.of(shared, personal)) {
				open(blueprint);
				run("promoteAction", "Not Yet Managed", "pw");
				assertEquals("", shows("Not Yet Managed"));
			}
			assertEquals("/nowhere/pw", TeamProjectSetDefinition.fromBlueprint(shared, SHARED).getProjectByName("pw")
					.getReference());
			assertEquals(List.of("pq", "pw"), names(personal, PERSONAL));
			assertEquals(List.of(), names(personal, SHARED));
		} finally {
			delete("pw");
		}
	}

	@Test
	public void promoteAndDemoteMoveEntriesBetweenScopes() throws Exception {
		create("ml", null);
		try {
			// Only ml exists in the workspace, created with null; mp and ms exist solely as stored
			// entries.
			LazyBlueprint blueprint = blueprint(false, entry("ms", "/nowhere/ms"),
					entry("mp", "/nowhere/mp") + entry("ml", "/nowhere/ml"));
			open(blueprint);
			run("promoteAction", "Managed: Personal", "mp");
			run("demoteAction", "Managed: Shared", "ms");
			// Demoting ml out of PERSONAL removes it completely, so after the moves each scope
			// keeps a single name.
			run("demoteAction", "Managed: Personal", "ml");
			assertEquals(List.of("mp"), names(blueprint, SHARED));
			assertEquals(List.of("ms"), names(blueprint, PERSONAL));
			assertEquals(" mp", shows("Managed: Shared"));
			assertEquals(" ms", shows("Managed: Personal"));
		} finally {
			delete("ml");
		}
	}

	@Test
	public void deleteRemovesAnEntryAndRefreshesPendingChanges() throws Exception {
		LazyBlueprint blueprint = blueprint(false, entry("dd", "/nowhere/dd") + entry("de", "/nowhere/de"), "");
		// Registering the projects group under its id lets its pending changes be read back below;
		// after the delete the only pending item is de.
		blueprint.getTransientContext().getPendingChanges()
				.registerGroup("com.privavik.pulse.client.common.collab.ui.topic.projects", new ProjectsTopicContributor());
		open(blueprint);
		run("deleteAction", "Managed: Shared", "dd");
		assertEquals(" de", shows("Managed: Shared"));
		Set<ClientBlueprintSelectableItem> items = blueprint.getTransientContext().getPendingChanges()
				.getItems("com.privavik.pulse.client.common.collab.ui.topic.projects");
		assertEquals(1, items.size());
		assertEquals("de", items.iterator().next().getId());
	}

	@Test
	public void importAddsTheProjectsOfAProjectSetFile() throws Exception {
		// folder provides the reference for ir, which working set iw contains, so both start out
		// as not yet managed.
		String reference = folder("ir");
		manager().addWorkingSet(manager().createWorkingSet("iw", new IAdaptable[] { create("ir", reference) }));
		try {
			LazyBlueprint blueprint = blueprint(false, entry("is", "/nowhere/is"), "");
			open(blueprint);
			assertEquals(" iw( ir)", shows("Not Yet Managed"));
			((ImportAction) field("importAction")).importProjectSet(XMLMemento.createReadRoot(new StringReader(
					"<psf version=\"2.0\"><provider id=\"stubs.team.folder\"><project reference=\"/nowhere/ip\"/><project reference=\""
							+ reference + "\"/></provider><workingSets editPageId=\"org.eclipse.ui.resourceWorkingSetPage\" factoryID=\"org.eclipse.ui.internal.WorkingSetFactory\" id=\"iw_1\" label=\"iw\" name=\"iw\">"
							+ "<item factoryID=\"org.eclipse.ui.internal.model.ResourceFactory\" path=\"/ir\" type=\"4\"/></workingSets></psf>")));
			while (shell.getDisplay().readAndDispatch());
			// The file lists an unknown reference, /nowhere/ip, and ir's reference; both are
			// appended to SHARED after is, the unknown one as a nameless entry at index 1.
			assertEquals(Arrays.asList("is", null, "ir"), names(blueprint, SHARED));
			assertEquals("/nowhere/ip", TeamProjectSetDefinition.fromBlueprint(blueprint, SHARED).getAllProjects().get(1)
					.getReference());
			assertEquals("", shows("Not Yet Managed"));
			assertEquals("", shows("Local Changes in Workspace"));
			// The nameless entry is labelled by its bracketed reference, which is how run finds it
			// to delete.
			run("deleteAction", "Managed: Shared", "[/nowhere/ip]");
			assertEquals(Arrays.asList("is", "ir"), names(blueprint, SHARED));
		} finally {
			delete("ir", "iw");
		}
	}

	@Test
	public void actionsFollowTheirCanHandleRules() throws Exception {
		// kl, created with null, sits in working set kw; kp is created with a reference. PERSONAL
		// stores kl, kn, an unnamed ku entry and kw.
		IProject local = create("kl", null), managed = create("kp", "/nowhere/kp");
		IWorkingSet workingSet = manager().createWorkingSet("kw", new IAdaptable[] { local });
		manager().addWorkingSet(workingSet);
		try {
			for (boolean readOnly : new boolean[] { false, true }) {
				LazyBlueprint blueprint = blueprint(readOnly, entry("ks", "/nowhere/ks"), entry("kl", "/nowhere/kl")
						+ entry("kn", "/nowhere/kn") + entry(null, "/nowhere/ku") + workingSet("kw", "kl"));
				open(blueprint);
				ProjectDefinition shared = TeamProjectSetDefinition.fromBlueprint(blueprint, SHARED).getProjectByName("ks");
				TeamProjectSetDefinition personal = TeamProjectSetDefinition.fromBlueprint(blueprint, PERSONAL);
				DeleteAction delete = new DeleteAction(part);
				DemoteAction demote = new DemoteAction(part);
				PromoteAction promote = new PromoteAction(part);
				// The read-only flag only changes the checks that involve SHARED: deleting or
				// demoting ks and promoting kn into it.
				assertEquals(!readOnly, delete.canHandle(shared));
				assertEquals(!readOnly, demote.canHandle(shared));
				assertEquals(!readOnly, promote.canHandle(personal.getProjectByName("kn")));
				// Entries present in the workspace, kw and kl, can be demoted but not deleted; kn
				// and the unnamed entry at index 2 have no workspace counterpart and can be
				// deleted but not demoted.
				assertFalse(delete.canHandle(personal.getWorkingSetByName("kw")));
				assertFalse(delete.canHandle(personal.getProjectByName("kl")));
				assertTrue(delete.canHandle(personal.getProjectByName("kn")));
				assertTrue(demote.canHandle(personal.getWorkingSetByName("kw")));
				assertTrue(demote.canHandle(personal.getProjectByName("kl")));
				assertFalse(demote.canHandle(personal.getProjectByName("kn")));
				assertFalse(demote.canHandle(personal.getAllProjects().get(2)));
				assertTrue(delete.canHandle(personal.getAllProjects().get(2)));
				// Among workspace items, kp and working set kw can be promoted, but kl, created
				// with null, cannot.
				assertTrue(promote.canHandle(managed) && promote.canHandle(workingSet));
				assertFalse(promote.canHandle(local));
			}
		} finally {
			delete("kl", "kp", "kw");
		}
	}
}
