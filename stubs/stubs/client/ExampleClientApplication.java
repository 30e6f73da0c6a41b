/*
 * Stand-in for the collaboration client that loads this plug-in (not to be had here): the
 * shortest example application doing the client's part. It holds a blueprint read from a folder,
 * prints and applies both topics' pending changes, and shows both topics' sections in a window.
 */
package stubs.client;

import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.IUserSelectableCollaborationTopicContributor;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.targetcfg.collab.workspace.ui.preferences.PreferencesCollaborationTopic;
import com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects.ProjectsTopicContributor;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.model.SystemConfigurationType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.ide.IDE;

/**
 * Arguments: BLUEPRINT_DIR [--shared-readonly] [--apply] [--no-window]. The folder's base.epf,
 * shared.epf and personal.epf are the scopes' workspace settings, base.psf, shared.psf and
 * personal.psf their team project sets; any may be absent.
 */
public class ExampleClientApplication implements IApplication {
	static final String PREFERENCES_GROUP = "com.privavik.pulse.client.common.collab.ui.topic.preferences";
	static final String PROJECTS_GROUP = "com.privavik.pulse.client.common.collab.ui.topic.projects";

	public Object start(IApplicationContext context) throws Exception {
		List<String> args = Arrays.asList((String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS));
		if (args.isEmpty() || args.get(0).startsWith("--")) {
			System.err.println("Usage: BLUEPRINT_DIR [--shared-readonly] [--apply] [--no-window]");
			return Integer.valueOf(2);
		}
		final File folder = new File(args.get(0));
		final boolean apply = args.contains("--apply");
		final boolean window = !args.contains("--no-window");
		final LazyBlueprint blueprint = new LazyBlueprint(read(folder), args.contains("--shared-readonly"));

		final PreferencesCollaborationTopic preferences = new PreferencesCollaborationTopic();
		final ProjectsTopicContributor projects = new ProjectsTopicContributor();
		final Map<String, IUserSelectableCollaborationTopicContributor> topics = new LinkedHashMap<String, IUserSelectableCollaborationTopicContributor>();
		topics.put(PREFERENCES_GROUP, preferences);
		topics.put(PROJECTS_GROUP, projects);
		for (Map.Entry<String, IUserSelectableCollaborationTopicContributor> topic : topics.entrySet())
			blueprint.getTransientContext().getPendingChanges().registerGroup(topic.getKey(), topic.getValue());

		final Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				public String getInitialWindowPerspectiveId() {
					return null;
				}

				public void initialize(IWorkbenchConfigurer configurer) {
					// the resource adapters an IDE-based client registers (images, persistable elements)
					IDE.registerAdapters();
				}

				public boolean openWindows() {
					return true;
				}

				public boolean preShutdown() {
					// the client keeps what was applied: the workspace and its instance preferences
					try {
						ResourcesPlugin.getWorkspace().save(true, new NullProgressMonitor());
						Platform.getPreferencesService().getRootNode().node(InstanceScope.SCOPE).flush();
					} catch (Exception e) {
						System.err.println("Cannot save the workspace: " + e);
					}
					return true;
				}

				public void postStartup() {
					// Pending changes are computed and applied off the UI thread, as the client does.
					new Thread("pending-changes") {
						public void run() {
							printAndApply(blueprint, topics, preferences.getTableLabelProvider(),
									projects.getPresentation().labelProvider, apply);
							if (window)
								display.asyncExec(() -> openWindow(display, blueprint, topics, folder));
							else
								display.asyncExec(() -> PlatformUI.getWorkbench().close());
						}
					}.start();
				}
			});
		} finally {
			display.dispose();
		}
		return IApplication.EXIT_OK;
	}

	/**
	 * The body is empty, whereas the IApplication contract has stop() force the running
	 * application to exit; here a stop request leaves the workbench running.
	 */
	public void stop() {
	}

	private static Map<ClientBlueprintRequirementScope, List<ClientBlueprintRequirement>> read(File folder)
			throws IOException {
		Map<ClientBlueprintRequirementScope, List<ClientBlueprintRequirement>> requirements = new EnumMap<ClientBlueprintRequirementScope, List<ClientBlueprintRequirement>>(
				ClientBlueprintRequirementScope.class);
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			requirements.put(scope, new ArrayList<ClientBlueprintRequirement>());
			for (SystemConfigurationType type : SystemConfigurationType.values()) {
				File file = file(folder, scope, type);
				if (!file.isFile())
					continue;
				ClientBlueprintWorkspaceConfiguration configuration = new ClientBlueprintWorkspaceConfiguration();
				configuration.setType(type);
				configuration.setData(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				configuration.setDate(file.lastModified());
				configuration.setFileName(file.getName());
				requirements.get(scope).add(configuration);
			}
		}
		return requirements;
	}

	private static File file(File folder, ClientBlueprintRequirementScope scope, SystemConfigurationType type) {
		String extension = type == SystemConfigurationType.WORKSPACESETTINGS ? ".epf" : ".psf";
		return new File(folder, scope.name().toLowerCase() + extension);
	}

	private static void printAndApply(LazyBlueprint blueprint, Map<String, IUserSelectableCollaborationTopicContributor> topics,
			ITableLabelProvider preferencesLabels, ITableLabelProvider projectsLabels, boolean apply) {
		for (Map.Entry<String, IUserSelectableCollaborationTopicContributor> topic : topics.entrySet()) {
			blueprint.getTransientContext().getPendingChanges().refreshGroup(blueprint, topic.getKey());
			ITableLabelProvider labels = topic.getKey().equals(PREFERENCES_GROUP) ? preferencesLabels : projectsLabels;
			List<ClientBlueprintSelectableItem> items = new ArrayList<ClientBlueprintSelectableItem>(
					blueprint.getTransientContext().getPendingChanges().getItems(topic.getKey()));
			System.out.println(topic.getKey() + ": " + items.size() + " pending change(s)");
			for (ClientBlueprintSelectableItem item : items) {
				System.out.println("  " + item.getId() + " | " + item.getDescription() + " | " + item.getState()
						+ " | " + labels.getColumnText(item, 0) + " | " + labels.getColumnText(item, 1));
			}
			if (apply) {
				print(topic.getValue().applySelectableItems(items, new NullProgressMonitor()), "  applied: ");
			}
		}
	}

	private static void print(IStatus status, String indent) {
		System.out.println(indent + status.getSeverity() + " " + status.getMessage());
		for (IStatus child : status.getChildren())
			print(child, indent + "  ");
	}

	/**
	 * The blueprint editor: both topics' sections, refreshed when a requirement is added. Closing
	 * it writes the blueprint back to its folder and ends the application.
	 */
	private static void openWindow(Display display, final LazyBlueprint blueprint,
			Map<String, IUserSelectableCollaborationTopicContributor> topics, final File folder) {
		Shell shell = new Shell(display);
		shell.setText("Blueprint " + folder);
		shell.setLayout(new FillLayout());
		FormToolkit toolkit = new FormToolkit(display);
		ManagedForm form = new ManagedForm(toolkit, toolkit.createScrolledForm(shell));
		form.getForm().getBody().setLayout(new GridLayout(1, false));
		final List<BlueprintAwareSectionPart> parts = new ArrayList<BlueprintAwareSectionPart>();
		for (IUserSelectableCollaborationTopicContributor topic : topics.values()) {
			BlueprintAwareSectionPart part = topic.createSectionPart(form.getForm().getBody(), toolkit);
			form.addPart(part);
			part.refresh(blueprint, BlueprintAwareSectionPart.RefreshTrigger.BLUEPRINT_LOADED, null, null);
			parts.add(part);
		}
		blueprint.addRequirementListener((changed, scope, requirement) -> display.syncExec(() -> {
			for (BlueprintAwareSectionPart part : parts)
				part.refresh(changed, BlueprintAwareSectionPart.RefreshTrigger.REQUIREMENT_ADDED, scope, requirement);
		}));
		shell.addDisposeListener(e -> {
			write(blueprint, folder);
			toolkit.dispose();
			PlatformUI.getWorkbench().close();
		});
		shell.setSize(1100, 1000);
		shell.open();
	}

	private static void write(LazyBlueprint blueprint, File folder) {
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			for (ClientBlueprintRequirement requirement : blueprint.getRequirementsByScope(scope)) {
				ClientBlueprintWorkspaceConfiguration configuration = (ClientBlueprintWorkspaceConfiguration) requirement;
				if (configuration.getData() == null)
					continue;
				try {
					Files.write(file(folder, scope, configuration.getType()).toPath(),
							configuration.getData().getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					System.err.println("Cannot write " + scope + " " + configuration.getType() + ": " + e);
				}
			}
		}
	}
}
