package com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.model.SystemConfigurationType;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

public class ProjectsTopicContributorTest {

	static String folder(String name) throws Exception {
		File dir = Files.createTempDirectory("ref").resolve(name).toFile();
		dir.mkdirs();
		Files.writeString(new File(dir, ".project").toPath(), "<projectDescription><name>" + name
				+ "</name><comment></comment><projects></projects><buildSpec></buildSpec><natures></natures></projectDescription>");
		Files.writeString(new File(dir, "readme.txt").toPath(), "hello " + name);
		return dir.getAbsolutePath();
	}

	static LazyBlueprint blueprint(ClientBlueprintRequirementScope scope, String psf) {
		ClientBlueprintWorkspaceConfiguration configuration = new ClientBlueprintWorkspaceConfiguration();
		configuration.setType(SystemConfigurationType.TEAMPROJECTSET);
		configuration.setData(psf);
		return new LazyBlueprint(Map.of(scope, List.of(configuration)), false);
	}

	@Test
	public void pendingProjectsAndWorkingSetsAreComputedAndApplied() throws Exception {
		String a = folder("ta"), b = folder("tb");
		LazyBlueprint blueprint = blueprint(ClientBlueprintRequirementScope.SHARED, "<psf version=\"3.0.pulse\"><projects>"
				+ "<project type=\"stubs.team.folder\" name=\"ta\" reference=\"" + a + "\"/>"
				+ "<project type=\"stubs.team.folder\" name=\"tb\" reference=\"" + b + "\"/></projects><workingSets>"
				+ "<workingSet editPageId=\"org.eclipse.ui.resourceWorkingSetPage\" factoryID=\"org.eclipse.ui.internal.WorkingSetFactory\" id=\"org.eclipse.ui.resourceWorkingSetPage\" label=\"tws\" name=\"tws\">"
				+ "<item factoryID=\"org.eclipse.ui.internal.model.ResourceFactory\" path=\"/ta\" type=\"4\" projectName=\"ta\"/></workingSet>"
				+ "</workingSets></psf>");
		ProjectsTopicContributor topic = new ProjectsTopicContributor();
		Set<ClientBlueprintSelectableItem> items = topic.createSelectableItems(blueprint,
				new ClientBlueprintSelectableGroup("projects"), new NullProgressMonitor());
		Map<String, String> kinds = new TreeMap<String, String>();
		for (ClientBlueprintSelectableItem item : items)
			kinds.put(item.getId(), topic.getPresentation().labelProvider.getColumnText(item, 1));
		assertEquals(Map.of("ta", "To Add", "tb", "To Add", "tws", "To Add"), kinds);

		IStatus status = topic.applySelectableItems(items, new NullProgressMonitor());
		assertTrue(status.isOK(), status.toString());
		IProject ta = ResourcesPlugin.getWorkspace().getRoot().getProject("ta");
		assertTrue(ta.getFile("readme.txt").exists());
		assertTrue(RepositoryProvider.getProvider(ta) != null);
		IWorkingSet workingSet = PlatformUI.getWorkbench().getWorkingSetManager().getWorkingSet("tws");
		assertEquals(Arrays.asList(ta), Arrays.asList(workingSet.getElements()));
		assertTrue(topic.createSelectableItems(blueprint, new ClientBlueprintSelectableGroup("projects"),
				new NullProgressMonitor()).isEmpty());
	}
}
