/*
 * Turns workspace projects and working sets into IMemento children for a project set document, and
 * collects their workbench icons along the way. convertProjectToMemento writes a project's team
 * provider id, name and first project-set reference, while convertWorkingSetToMemento lets the
 * working set save its own state. Both pass each written node to encodeImage. encodeImage stores
 * an icon id on the node and adds the icon to the caller's map under that id, so the caller can
 * later write each distinct image once.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects;

import com.privavik.pulse.client.common.collab.ui.topic.projects.model.WorkingSetDefinition;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.core.ProjectSetCapability;
import org.eclipse.team.core.ProjectSetSerializationContext;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.RepositoryProviderType;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class ProjectsAndWorkingSetsConverter {

	private static Logger log = Logger.getLogger(PromoteAction.class.getName());

	/**
	 * Created on first use in encodeImage and then reused across calls; encodeImage only reaches
	 * it on the UI thread.
	 */
	private static ILabelProvider workspaceLabelProvider;

	/**
	 * Adds one "project" child holding the provider id, the project name and the first reference
	 * string. A project is logged and skipped, with no child created, if it has no team provider,
	 * if its provider has no project set capability, if asReference throws, or if asReference
	 * returns no references.
	 */
	public static void convertProjectToMemento(
			ProjectSetSerializationContext context, IProject project,
			IMemento projectsMemento, Map<String, Image> imagesToSave) {
		IMemento projectMemento;
		RepositoryProvider provider = RepositoryProvider.getProvider(project);
		if (provider == null) {
			log.log(Level.WARNING, "No team provider found for "
					+ project.getName());
			return;
		}
		String type = provider.getID();
		RepositoryProviderType repoType = RepositoryProviderType
				.getProviderType(type);
		ProjectSetCapability effectiveCapability = repoType
				.getProjectSetCapability();
		// A capability that is still null is handled in the next step: it yields an empty
		// reference array, so the project is logged and skipped.
		ProjectSetCapability
				.ensureBackwardsCompatible(repoType, effectiveCapability);
		String[] references;
		try {
			references = effectiveCapability == null ? new String[0] : effectiveCapability.asReference(
					new IProject[] { project }, context,
					new NullProgressMonitor());
		} catch (TeamException e) {
			log.log(Level.WARNING, "Unable to access reference path for "
					+ project.getName(), e);
			return;
		}
		if (references.length == 0) {
			log.log(Level.WARNING, "No reference path found for "
					+ project.getName());
			return;
		}

		projectMemento = projectsMemento.createChild("project");
		projectMemento.putString("type", type);
		projectMemento.putString("name", project.getName());
		// Only the first reference is kept; a single project is passed to asReference, so one
		// entry is expected.
		projectMemento.putString("reference", references[0]);
		encodeImage(project, imagesToSave, projectMemento);
	}

	/**
	 * Records on memento an id for the object's workbench icon and adds the icon to imagesToSave
	 * under that id. Off the UI thread, or when the object has no icon, nothing is recorded and
	 * the node carries no imageID.
	 */
	private static void encodeImage(Object object,
			Map<String, Image> imagesToSave, IMemento memento) {
		if (Display.getCurrent() == null) {
			// not on the UI thread, so the SWT images cannot be loaded here
			return;
		}
		
		if (workspaceLabelProvider == null)
			workspaceLabelProvider = WorkbenchLabelProvider
					.getDecoratingWorkbenchLabelProvider();
		Image image = workspaceLabelProvider.getImage(object);
		if (image != null) {
			// The id is a signature of the raw pixel data, so two objects with identical icons get
			// the same id and the map holds that image once; the first Image stored under an id is
			// the one kept.
			String id = BinarySignatureService
					.calculateBinarySignature(image.getImageData().data);
			if (!imagesToSave.containsKey(id))
				imagesToSave.put(id, image);
			memento.putString("imageID", id);
		}
	}

	@SuppressWarnings("unchecked")
	public static void convertWorkingSetToMemento(IWorkingSet workingSet,
			IMemento memento, Map<String, Image> imagesToSave) {
		// saveState writes the working set's attributes and item children; each item is then
		// restored to its element so the item node can get its own icon id.
		IMemento workingSetMemento = memento.createChild("workingSet");
		workingSet.saveState(workingSetMemento);
		encodeImage(workingSet, imagesToSave, workingSetMemento);
		for (IMemento child : workingSetMemento.getChildren("item"))
			encodeImage(WorkingSetDefinition.restoreItem(child), imagesToSave, child);
	}

}
