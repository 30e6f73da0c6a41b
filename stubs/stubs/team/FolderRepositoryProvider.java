/*
 * Stand-in team provider for the tests and the example. It is not a real version-control
 * provider: a project's "repository" is a plain folder on this machine that it was copied from.
 */
package stubs.team;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;

/**
 * Maps a project to the folder it was checked out from. The folder's absolute path (the
 * reference) is kept as a persistent property of the project.
 */
public class FolderRepositoryProvider extends RepositoryProvider {

	public static final String ID = "stubs.team.folder";

	/** Persistent project property holding the reference (absolute path of the folder). */
	public static final QualifiedName REFERENCE = new QualifiedName(ID, "reference");

	public String getID() {
		return ID;
	}

	public void configureProject() throws CoreException {
		// nothing to set up; the reference is stored by connect()
	}

	public void deconfigure() throws CoreException {
		IProject project = getProject();
		if (project != null && project.isAccessible())
			project.setPersistentProperty(REFERENCE, null);
	}

	/**
	 * Maps the project to this provider and stores reference as the folder it came from.
	 */
	public static void connect(IProject project, String reference) throws TeamException {
		try {
			project.setPersistentProperty(REFERENCE, reference);
		} catch (CoreException e) {
			throw TeamException.asTeamException(e);
		}
		RepositoryProvider.map(project, ID);
	}

	/**
	 * Returns the stored reference of a project mapped to this provider, or null if the project is
	 * not open, not mapped to this provider or has no reference.
	 */
	public static String getReference(IProject project) {
		if (project == null || !project.isAccessible() || RepositoryProvider.getProvider(project, ID) == null)
			return null;
		try {
			return project.getPersistentProperty(REFERENCE);
		} catch (CoreException e) {
			return null;
		}
	}
}
