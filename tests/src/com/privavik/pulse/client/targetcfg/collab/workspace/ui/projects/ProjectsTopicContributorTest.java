/*
 * Exercises ProjectsTopicContributor against real workspace projects, working sets and a
 * folder-based stub team provider. Each test writes team project set XML into a LazyBlueprint,
 * asks the contributor for selectable items, and reads them back as a map from name to kind and
 * state through the contributor's label provider. Where relevant, it then applies the items and
 * checks the resulting workspace. Projects and working sets use fixed names, so each test removes
 * them in a finally block to keep later tests from seeing leftovers.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects;

import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope.PERSONAL;
import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope.SHARED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.model.SystemConfigurationType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.team.core.ProjectSetSerializationContext;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.RepositoryProviderType;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import stubs.team.FolderRepositoryProvider;

public class ProjectsTopicContributorTest {

	/** A team provider with no project set capability (no type), registered in fragment.xml. */
	public static class PlainProvider extends RepositoryProvider {
		/**
		 * The id must match the one passed to RepositoryProvider.map in the test for providers
		 * without project set capability.
		 */
		public String getID() {
			return "tests.team.plain";
		}

		public void configureProject() {
		}

		public void deconfigure() {
		}
	}

	static String folder(String name) throws Exception {
		// Each call makes a fresh temp directory, so two calls with the same name give distinct
		// references with identical content; the update test relies on that.
		File dir = Files.createTempDirectory("ref").resolve(name).toFile();
		dir.mkdirs();
		// Writes a minimal project description naming the project, plus a readme whose existence
		// and content the tests check after checkout.
		Files.writeString(new File(dir, ".project").toPath(), "<projectDescription><name>" + name
				+ "</name><comment></comment><projects></projects><buildSpec></buildSpec><natures></natures></projectDescription>");
		Files.writeString(new File(dir, "readme.txt").toPath(), "hello " + name);
		return dir.getAbsolutePath();
	}

	/** A psf project entry; name null gives an entry with only type and reference. */
	static String entry(String name, String reference) {
		// Each entry carries its own projects wrapper, so concatenated entries produce several
		// sibling projects elements inside one psf.
		return "<projects><project type=\"stubs.team.folder\"" + (name == null ? "" : " name=\"" + name + "\"")
				+ " reference=\"" + reference + "\"/></projects>";
	}

	static String workingSet(String name, String project) {
		// Builds a single resource working set holding one project, using the same string as id,
		// label and name so getWorkingSet(name) finds it later.
		return "<workingSets><workingSet editPageId=\"org.eclipse.ui.resourceWorkingSetPage\" factoryID=\"org.eclipse.ui.internal.WorkingSetFactory\" id=\"" + name + "\" label=\""
				+ name + "\" name=\"" + name + "\"><item factoryID=\"org.eclipse.ui.internal.model.ResourceFactory\" path=\"/"
				+ project + "\" type=\"4\" projectName=\"" + project + "\"/></workingSet></workingSets>";
	}

	static ClientBlueprintWorkspaceConfiguration psf(String content) {
		ClientBlueprintWorkspaceConfiguration configuration = new ClientBlueprintWorkspaceConfiguration();
		configuration.setType(SystemConfigurationType.TEAMPROJECTSET);
		// An empty content gives a psf with no entries, as every test uses for the personal scope.
		configuration.setData("<psf version=\"3.0.pulse\">" + content + "</psf>");
		return configuration;
	}

	static LazyBlueprint blueprint(boolean sharedReadOnly, String shared, String personal) {
		// Each scope gets exactly one configuration; all tests here put their entries in SHARED,
		// leave PERSONAL empty and pass false for sharedReadOnly.
		return new LazyBlueprint(Map.of(SHARED, List.of(psf(shared)), PERSONAL, List.of(psf(personal))), sharedReadOnly);
	}

	static IProject project(String name) {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	static IWorkingSetManager manager() {
		return PlatformUI.getWorkbench().getWorkingSetManager();
	}

	/** Creates and opens a project, connected to the reference unless it is null. */
	static IProject create(String name, String reference) throws Exception {
		IProject project = project(name);
		project.create(null);
		project.open(null);
		// Without a reference the project stays unshared, which the update test expects to be
		// reported as To Manage.
		if (reference != null)
			FolderRepositoryProvider.connect(project, reference);
		return project;
	}

	/** Deletes the projects and working sets of these names. */
	static void delete(String... names) throws Exception {
		for (String name : names) {
			// Deletes the project's content as well and forces the deletion, so checkouts leave no
			// workspace state behind.
			project(name).delete(true, true, null);
			// Working sets share the list of names with projects, so each name is also looked up
			// in the working set manager and skipped when absent.
			if (manager().getWorkingSet(name) != null)
				manager().removeWorkingSet(manager().getWorkingSet(name));
		}
	}

	static Set<ClientBlueprintSelectableItem> items(ProjectsTopicContributor topic, LazyBlueprint blueprint) {
		// Each call recomputes items from the current workspace, so calling it again after an
		// apply shows only what is still pending.
		return topic.createSelectableItems(blueprint, new ClientBlueprintSelectableGroup("projects"), null);
	}

	/** The name column of each item, mapped to its kind column and its state. */
	static Map<String, String> kinds(ProjectsTopicContributor topic, Set<ClientBlueprintSelectableItem> items) {
		// Items with the same name column collapse to one entry; for an item of kind To Add in
		// state SELECTED the value is "To Add SELECTED".
		Map<String, String> kinds = new HashMap<String, String>();
		for (ClientBlueprintSelectableItem item : items)
			kinds.put(topic.getPresentation().labelProvider.getColumnText(item, 0),
					topic.getPresentation().labelProvider.getColumnText(item, 1) + " " + item.getState());
		return kinds;
	}

	@Test
	public void pendingProjectsAndWorkingSetsAreComputedAndApplied() throws Exception {
		String a = folder("ta"), b = folder("tb");
		LazyBlueprint blueprint = blueprint(false, entry("ta", a) + entry("tb", b) + workingSet("tws", "ta"), "");
		ProjectsTopicContributor topic = new ProjectsTopicContributor();
		try {
			Set<ClientBlueprintSelectableItem> items = items(topic, blueprint);
			// Both projects and the working set are absent from the workspace, so all three are
			// offered as additions and start selected.
			assertEquals(Map.of("ta", "To Add SELECTED", "tb", "To Add SELECTED", "tws", "To Add SELECTED"),
					kinds(topic, items));

			IStatus status = topic.applySelectableItems(items, null);
			assertTrue(status.isOK(), status.toString());
			IProject ta = project("ta");
			assertTrue(ta.getFile("readme.txt").exists());
			assertEquals(a, FolderRepositoryProvider.getReference(ta));
			assertEquals(Arrays.asList(ta), Arrays.asList(manager().getWorkingSet("tws").getElements()));
			// Once the apply has brought the workspace in line with the blueprint, recomputing
			// yields no items.
			assertTrue(items(topic, blueprint).isEmpty());
		} finally {
			delete("ta", "tb", "tws");
		}
	}

	@Test
	public void projectsOfAProviderWithoutProjectSetCapabilityGiveNoDelta() throws Exception {
		String a = folder("na");
		try {
			// np exists but is mapped to a provider with no project set capability, so its entry
			// yields no item, while na, absent from the workspace, is still offered.
			RepositoryProvider.map(create("np", null), "tests.team.plain");
			LazyBlueprint blueprint = blueprint(false, entry("np", folder("np")) + entry("na", a), "");
			ProjectsTopicContributor topic = new ProjectsTopicContributor();
			assertEquals(Map.of("na", "To Add SELECTED"), kinds(topic, items(topic, blueprint)));
		} finally {
			delete("np", "na");
		}
	}

	@Test
	public void onlyTeamProjectSetsAreHandled() {
		ClientBlueprintWorkspaceConfiguration configuration = psf("");
		assertTrue(new ProjectsTopicContributor().canHandleRequirement(configuration));
		// Only the type changes here, so the result depends on the configuration type and not on
		// its data.
		configuration.setType(SystemConfigurationType.WORKSPACESETTINGS);
		assertFalse(new ProjectsTopicContributor().canHandleRequirement(configuration));
	}

	@Test
	public void existingProjectsAndWorkingSetsGiveUpdatesAndUncheckedOnesAreSkipped() throws Exception {
		String reference = folder("uu");
		try {
			// uc is created and then closed, and is expected as Unknown/Closed and unselected.
			create("uc", null).close(null);
			IProject plain = create("un", null);
			// Checks uu out through the stub capability; the blueprint below points uu at a second
			// folder with equal content but a different reference, which gives To Update.
			IProject changed = RepositoryProviderType.getProviderType(FolderRepositoryProvider.ID).getProjectSetCapability()
					.addToWorkspace(new String[] { reference }, new ProjectSetSerializationContext(), null)[0];
			// uws holds un rather than uu, so the blueprint's working set differs from the
			// workspace and is offered as an update.
			manager().addWorkingSet(manager().createWorkingSet("uws", new IAdaptable[] { plain }));
			LazyBlueprint blueprint = blueprint(false, entry("uc", folder("uc")) + entry("un", folder("un"))
					+ entry("uu", folder("uu")) + workingSet("uws", "uu"), "");
			ProjectsTopicContributor topic = new ProjectsTopicContributor();
			assertEquals(Map.of("uc", "Unknown/Closed NOTSELECTED", "un", "To Manage NOTSELECTED", "uu", "To Update SELECTED",
					"uws", "To Update SELECTED"), kinds(topic, items(topic, blueprint)));

			// After a local edit to the readme, the update for uu is still offered but no longer
			// selected.
			changed.getFile("readme.txt").setContents(new ByteArrayInputStream("edited".getBytes()), true, false, null);
			Set<ClientBlueprintSelectableItem> items = items(topic, blueprint);
			assertEquals("To Update NOTSELECTED", kinds(topic, items).get("uu"));
			// Unselected items must stay untouched: uc stays closed, un stays unshared and uu
			// keeps its first reference, while the working set update still takes effect.
			assertTrue(topic.applySelectableItems(items, null).isOK());
			assertFalse(project("uc").isOpen());
			assertNull(RepositoryProvider.getProvider(plain));
			assertEquals(reference, FolderRepositoryProvider.getReference(changed));
			assertEquals(Arrays.asList(changed), Arrays.asList(manager().getWorkingSet("uws").getElements()));
		} finally {
			delete("uc", "un", "uu", "uws");
		}
	}

	@Test
	public void unnamedDefinitionsAreFoundByReferenceAndCheckoutsTakeTheDefinitionName() throws Exception {
		// known becomes the reference of an existing project; unknown is an empty temp directory
		// without a project description.
		String known = Files.createTempDirectory("known").toString(), unknown = Files.createTempDirectory("none").toString();
		String reference = folder("ur");
		try {
			create("uq", known);
			LazyBlueprint blueprint = blueprint(false, entry(null, known) + entry(null, unknown) + entry("ur2", reference), "");
			ProjectsTopicContributor topic = new ProjectsTopicContributor();
			Set<ClientBlueprintSelectableItem> items = items(topic, blueprint);
			// The unnamed entry for known matches uq by reference and gives no item; the unnamed
			// entry for unknown is labelled by its reference in brackets.
			assertEquals(Map.of("[" + unknown + "]", "To Add SELECTED", "ur2", "To Add SELECTED"), kinds(topic, items));

			IStatus status = topic.applySelectableItems(items, null);
			// The status is not required to be OK here; only its count of children is checked.
			assertEquals(1, status.getChildren().length, status.toString());
			// The folder's description names ur, yet the checkout is created as ur2, the name
			// given in the definition.
			assertFalse(project("ur").exists());
			assertTrue(project("ur2").getFile("readme.txt").exists());
			assertEquals(reference, FolderRepositoryProvider.getReference(project("ur2")));
		} finally {
			delete("uq", "ur", "ur2");
		}
	}
}
