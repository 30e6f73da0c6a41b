/*
 * Stand-in team provider for the tests and the example. It is not a real version-control
 * provider: a project's "repository" is a plain folder on this machine that it was copied from.
 */
package stubs.team;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.team.core.ProjectSetCapability;
import org.eclipse.team.core.ProjectSetSerializationContext;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.RepositoryProviderType;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.Subscriber;

/**
 * Provider type of {@link FolderRepositoryProvider}. A reference is the absolute path of a folder
 * on this machine that holds an Eclipse project (has a .project file).
 */
public class FolderRepositoryProviderType extends RepositoryProviderType {

	private final ProjectSetCapability capability = new FolderProjectSetCapability();

	private final Subscriber subscriber = new FolderSubscriber();

	public ProjectSetCapability getProjectSetCapability() {
		return capability;
	}

	/** Also what RepositoryProvider.getSubscriber() returns for mapped projects. */
	public Subscriber getSubscriber() {
		return subscriber;
	}

	static class FolderProjectSetCapability extends ProjectSetCapability {

		public String[] asReference(IProject[] projects, ProjectSetSerializationContext context,
				IProgressMonitor monitor) throws TeamException {
			List<String> references = new ArrayList<String>();
			for (IProject project : projects) {
				String reference = FolderRepositoryProvider.getReference(project);
				if (reference != null)
					references.add(reference);
			}
			return references.toArray(new String[references.size()]);
		}

		/** The name in the folder's .project file, or null if it cannot be read. */
		public String getProject(String reference) {
			if (reference == null)
				return null;
			try {
				return ResourcesPlugin.getWorkspace().loadProjectDescription(new Path(reference + "/.project")).getName();
			} catch (CoreException e) {
				return null;
			}
		}

		/**
		 * Copies each reference folder into the workspace folder and creates, opens and maps the
		 * project. Overwrites of existing projects are confirmed first, before anything is
		 * changed; if the context cancels (returns null), nothing is added.
		 */
		public IProject[] addToWorkspace(String[] referenceStrings, ProjectSetSerializationContext context,
				IProgressMonitor monitor) throws TeamException {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			File workspaceFolder = canonical(workspace.getRoot().getLocation().toFile());
			List<String> references = new ArrayList<String>();
			List<IProject> targets = new ArrayList<IProject>();
			for (String reference : referenceStrings) {
				String name = getProject(reference);
				if (name == null)
					throw new TeamException("No Eclipse project in " + reference);
				File folder = canonical(new File(reference));
				File target = canonical(new File(workspaceFolder, name));
				if (!target.equals(folder) && (isInside(target, folder) || isInside(folder, target)))
					throw new TeamException("Cannot check out " + reference + " to " + target + ": the folders overlap");
				IProject project = workspace.getRoot().getProject(name);
				if (project.exists()) {
					IProject[] confirmed = context.confirmOverwrite(new IProject[] { project });
					if (confirmed == null)
						return new IProject[0];
					if (!Arrays.asList(confirmed).contains(project))
						continue;
				}
				references.add(reference);
				targets.add(project);
			}

			SubMonitor progress = SubMonitor.convert(monitor, "Checking out projects", targets.size() * 4);
			List<IProject> added = new ArrayList<IProject>();
			try {
				for (int i = 0; i < targets.size(); i++) {
					String reference = references.get(i);
					IProject project = targets.get(i);
					File folder = canonical(new File(reference));
					File target = canonical(new File(workspaceFolder, project.getName()));
					if (project.exists()) {
						// delete the contents only of a project kept in the workspace folder, and
						// never the reference folder
						IPath location = project.getLocation();
						File projectFolder = location == null ? null : canonical(location.toFile());
						boolean deleteContent = projectFolder != null && isInside(projectFolder, workspaceFolder)
								&& !projectFolder.equals(folder) && !isInside(folder, projectFolder);
						project.delete(deleteContent, true, progress.newChild(1));
					} else {
						progress.worked(1);
					}
					if (!target.equals(folder)) {
						if (target.exists())
							throw new TeamException("Cannot check out " + reference + ": " + target + " already exists");
						copy(folder, target);
					}
					progress.worked(1);

					IProjectDescription description = workspace.loadProjectDescription(new Path(target.getPath()).append(".project"));
					description.setLocation(null);
					project.create(description, progress.newChild(1));
					project.open(progress.newChild(1));
					project.refreshLocal(IResource.DEPTH_INFINITE, null);
					FolderRepositoryProvider.connect(project, reference);
					added.add(project);
				}
			} catch (CoreException e) {
				throw TeamException.asTeamException(e);
			} catch (IOException e) {
				throw new TeamException("Check out failed: " + e.getMessage(), e);
			} finally {
				if (monitor != null)
					monitor.done();
			}
			return added.toArray(new IProject[added.size()]);
		}
	}

	private static File canonical(File file) throws TeamException {
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			throw new TeamException("Bad path " + file, e);
		}
	}

	/** True if file is strictly inside folder. */
	private static boolean isInside(File file, File folder) {
		return !file.equals(folder) && file.toPath().startsWith(folder.toPath());
	}

	private static void copy(final File from, final File to) throws IOException {
		final java.nio.file.Path source = from.toPath();
		final java.nio.file.Path target = to.toPath();
		Files.walkFileTree(source, new SimpleFileVisitor<java.nio.file.Path>() {
			public FileVisitResult preVisitDirectory(java.nio.file.Path dir, BasicFileAttributes attrs) throws IOException {
				Files.createDirectories(target.resolve(source.relativize(dir).toString()));
				return FileVisitResult.CONTINUE;
			}

			public FileVisitResult visitFile(java.nio.file.Path file, BasicFileAttributes attrs) throws IOException {
				Files.copy(file, target.resolve(source.relativize(file).toString()), StandardCopyOption.COPY_ATTRIBUTES);
				return FileVisitResult.CONTINUE;
			}
		});
	}
}
