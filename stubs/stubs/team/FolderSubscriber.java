/*
 * Stand-in team provider for the tests and the example. It is not a real version-control
 * provider: a project's "repository" is a plain folder on this machine that it was copied from.
 */
package stubs.team;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.diff.IDiff;
import org.eclipse.team.core.diff.IDiffVisitor;
import org.eclipse.team.core.diff.provider.Diff;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;

/**
 * Reports the local changes of projects mapped to {@link FolderRepositoryProvider}, compared with
 * the folder each was checked out from. Files are compared byte-wise. Derived and team-private
 * resources are not looked at. The comparison is two-way, so diffs have no direction.
 */
public class FolderSubscriber extends Subscriber {

	private final IResourceVariantComparator comparator = new IResourceVariantComparator() {
		public boolean compare(IResource local, IResourceVariant remote) {
			if (local.getType() == IResource.FILE)
				return !remote.isContainer() && local.getLocation() != null
						&& sameContents(local.getLocation().toFile(), ((FolderVariant) remote).file);
			return remote.isContainer();
		}

		public boolean compare(IResourceVariant base, IResourceVariant remote) {
			if (base.isContainer() || remote.isContainer())
				return base.isContainer() == remote.isContainer();
			return sameContents(((FolderVariant) base).file, ((FolderVariant) remote).file);
		}

		public boolean isThreeWay() {
			return false;
		}
	};

	public String getName() {
		return "Folder";
	}

	public boolean isSupervised(IResource resource) throws TeamException {
		return resource.getType() != IResource.ROOT && !resource.isTeamPrivateMember()
				&& FolderRepositoryProvider.getReference(resource.getProject()) != null;
	}

	/**
	 * Returns the resources in the workspace container together with handles for the files and
	 * folders that are only in the reference folder.
	 */
	public IResource[] members(IResource resource) throws TeamException {
		if (!(resource instanceof IContainer) || !isSupervised(resource))
			return new IResource[0];
		IContainer container = (IContainer) resource;
		Map<String, IResource> members = new LinkedHashMap<String, IResource>();
		try {
			if (container.isAccessible()) {
				// derived and team-private members are kept out, also when the reference has them
				for (IResource member : container.members())
					members.put(member.getName(), member.isDerived() || member.isTeamPrivateMember() ? null : member);
			}
		} catch (CoreException e) {
			throw TeamException.asTeamException(e);
		}
		File folder = referenceFile(container);
		String[] names = folder == null ? null : folder.list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names) {
				if (members.containsKey(name))
					continue;
				if (new File(folder, name).isDirectory())
					members.put(name, container.getFolder(new Path(name)));
				else
					members.put(name, container.getFile(new Path(name)));
			}
		}
		members.values().removeAll(Collections.singleton(null));
		return members.values().toArray(new IResource[members.size()]);
	}

	public IResource[] roots() {
		List<IResource> roots = new ArrayList<IResource>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (FolderRepositoryProvider.getReference(project) != null)
				roots.add(project);
		}
		return roots.toArray(new IResource[roots.size()]);
	}

	public SyncInfo getSyncInfo(IResource resource) throws TeamException {
		if (!isSupervised(resource))
			return null;
		File file = referenceFile(resource);
		FolderVariant remote = null;
		if (file != null && (resource.getType() == IResource.FILE ? file.isFile() : file.isDirectory()))
			remote = new FolderVariant(file);
		SyncInfo info = new SyncInfo(resource, null, remote, comparator);
		info.init();
		return info;
	}

	public IResourceVariantComparator getResourceComparator() {
		return comparator;
	}

	public void refresh(IResource[] resources, int depth, IProgressMonitor monitor) throws TeamException {
		// the reference folder is read directly, so there is nothing to fetch
	}

	/**
	 * Returns an ADD, REMOVE or CHANGE diff for the resource, or null if it matches the
	 * reference folder or is not supervised.
	 */
	public IDiff getDiff(IResource resource) throws CoreException {
		if (resource.getType() == IResource.PROJECT || resource.isDerived() || !isSupervised(resource))
			return null;
		File file = referenceFile(resource);
		if (file == null)
			return null;
		boolean isFile = resource.getType() == IResource.FILE;
		boolean local = resource.exists();
		boolean remote = isFile ? file.isFile() : file.isDirectory();
		int kind = IDiff.NO_CHANGE;
		if (local && !remote)
			kind = IDiff.ADD;
		else if (!local && remote)
			kind = IDiff.REMOVE;
		else if (local && isFile && (resource.getLocation() == null
				|| !sameContents(resource.getLocation().toFile(), file)))
			kind = IDiff.CHANGE;
		return kind == IDiff.NO_CHANGE ? null : new FolderDiff(resource.getFullPath(), kind);
	}

	public void accept(IResource[] resources, int depth, IDiffVisitor visitor) throws CoreException {
		for (IResource resource : resources)
			accept(resource, depth, visitor);
	}

	private void accept(IResource resource, int depth, IDiffVisitor visitor) throws CoreException {
		IDiff diff = getDiff(resource);
		if (diff != null && !visitor.visit(diff))
			return;
		if (depth == IResource.DEPTH_ZERO || resource.getType() == IResource.FILE)
			return;
		int childDepth = depth == IResource.DEPTH_ONE ? IResource.DEPTH_ZERO : depth;
		for (IResource member : members(resource))
			accept(member, childDepth, visitor);
	}

	/** The file or folder in the reference folder that corresponds to the resource, or null. */
	private static File referenceFile(IResource resource) {
		String reference = FolderRepositoryProvider.getReference(resource.getProject());
		if (reference == null)
			return null;
		return new File(reference, resource.getProjectRelativePath().toOSString());
	}

	private static boolean sameContents(File a, File b) {
		try {
			return a.length() == b.length() && Arrays.equals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
		} catch (IOException e) {
			return false;
		}
	}

	/** A difference between a workspace resource and the reference folder. */
	static class FolderDiff extends Diff {
		FolderDiff(IPath path, int kind) {
			super(path, kind);
		}
	}

	/** A file or folder in the reference folder. */
	static class FolderVariant implements IResourceVariant, IStorage {
		final File file;

		FolderVariant(File file) {
			this.file = file;
		}

		public String getName() {
			return file.getName();
		}

		public boolean isContainer() {
			return file.isDirectory();
		}

		public IStorage getStorage(IProgressMonitor monitor) throws TeamException {
			return isContainer() ? null : this;
		}

		public String getContentIdentifier() {
			return file.length() + "@" + file.lastModified();
		}

		public byte[] asBytes() {
			return getContentIdentifier().getBytes();
		}

		public InputStream getContents() throws CoreException {
			try {
				return new ByteArrayInputStream(Files.readAllBytes(file.toPath()));
			} catch (IOException e) {
				throw new TeamException("Cannot read " + file, e);
			}
		}

		public IPath getFullPath() {
			return new Path(file.getAbsolutePath());
		}

		public boolean isReadOnly() {
			return true;
		}

		public <T> T getAdapter(Class<T> adapter) {
			return null;
		}

		public boolean equals(Object other) {
			return other instanceof FolderVariant && ((FolderVariant) other).file.equals(file);
		}

		public int hashCode() {
			return file.hashCode();
		}
	}
}
