/*
 * Gives project and working set definitions their text and icon for the project trees. An icon
 * stored in a definition's team project set is decoded from Base64 into an SWT Image. Each decoded
 * image is cached by icon id, so later lookups reuse the same Image, and dispose releases all of
 * them. When no icon is stored, the workbench's shared images are returned instead, and this
 * provider does not dispose those.
 */
package com.privavik.pulse.client.common.collab.ui.topic.projects;

import com.privavik.pulse.client.common.collab.ui.topic.projects.model.ProjectDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.TeamProjectSetDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.WorkingSetDefinition;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Names and icons of project and working set definitions. The icon is the one stored in the
 * definition's team project set, or the workbench's project or element image when there is none.
 */
public class ProjectSetLabelProvider extends LabelProvider {
	/**
	 * The images made from stored icons, by icon id; disposed with the provider.
	 */
	private final Map<String, Image> images = new HashMap<String, Image>();

	@Override
	public String getText(Object element) {
		if (element instanceof ProjectDefinition) {
			ProjectDefinition project = (ProjectDefinition) element;
			// A project with no name is shown by its reference in brackets; for example, a
			// reference r gives "[r]".
			return project.getName() != null ? project.getName() : "[" + project.getReference() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (element instanceof WorkingSetDefinition)
			return ((WorkingSetDefinition) element).getName();
		return super.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof ProjectDefinition) {
			ProjectDefinition project = (ProjectDefinition) element;
			Image image = getStoredImage(project.getProjectSet(), project.getImageID());
			return image != null ? image : getSharedImage(IDE.SharedImages.IMG_OBJ_PROJECT);
		}
		if (element instanceof WorkingSetDefinition) {
			WorkingSetDefinition workingSet = (WorkingSetDefinition) element;
			Image image = getStoredImage(workingSet.getProjectSet(), workingSet.getMemento().getString("imageID")); //$NON-NLS-1$
			return image != null ? image : getSharedImage(ISharedImages.IMG_OBJ_ELEMENT);
		}
		return super.getImage(element);
	}

	private Image getStoredImage(TeamProjectSetDefinition projectSet, String imageID) {
		// A null encoding means the set stores no icon for this id, and the caller falls back to a
		// shared image.
		String encoded = projectSet.getEncodedImage(imageID);
		if (encoded == null)
			return null;
		// The lookup uses the icon id alone, so every later request with the same id gets the
		// image that was decoded first.
		Image image = images.get(imageID);
		if (image == null) {
			// The MIME decoder skips line breaks and other non-Base64 characters in the stored
			// text.
			image = new Image(Display.getCurrent(), new ImageData(new ByteArrayInputStream(Base64.getMimeDecoder()
					.decode(encoded))));
			images.put(imageID, image);
		}
		return image;
	}

	private Image getSharedImage(String name) {
		return PlatformUI.getWorkbench().getSharedImages().getImage(name);
	}

	@Override
	public void dispose() {
		for (Image image : images.values())
			image.dispose();
		// Clearing the map keeps a later lookup from returning an image that has already been
		// disposed.
		images.clear();
		super.dispose();
	}
}
