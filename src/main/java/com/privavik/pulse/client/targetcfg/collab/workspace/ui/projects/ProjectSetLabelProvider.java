/*
 * Provides icons and labels for workspace projects and working sets, and hands any other element
 * to the inherited project set label provider. A working set image is created once and cached in
 * the activator's image registry under "ws-" plus the working set id. Project images come from a
 * decorating workbench label provider, which dispose releases before the superclass.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects;

import com.privavik.pulse.client.targetcfg.collab.workspace.ui.internal.CollabWorkspaceActivator;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class ProjectSetLabelProvider extends com.privavik.pulse.client.common.collab.ui.topic.projects.ProjectSetLabelProvider {
    private ILabelProvider delegate = WorkbenchLabelProvider
            .getDecoratingWorkbenchLabelProvider();

    public Image getImage(Object element) {
        ImageRegistry reg = CollabWorkspaceActivator.getDefault()
                .getImageRegistry();
        if (element instanceof IWorkingSet) {
            IWorkingSet ws = (IWorkingSet) element;
            // The cached image is looked up by working set id, so working sets that share an id
            // share one image. The image stays in the registry after this provider is disposed.
            Image workingSetImg = reg.get("ws-"+ws.getId());
            if (workingSetImg == null) {
                reg.put("ws-"+ws.getId(), ws.getImageDescriptor().createImage());
                workingSetImg = reg.get("ws-"+ws.getId());                
            }
            return workingSetImg;
        } else if (element instanceof IProject) {
            return delegate.getImage(element);
        } else {
            return super.getImage(element);
        }
    }

    public String getText(Object element) {
        if (element instanceof IProject) {
            // Projects and working sets are labelled with their bare name and no decoration.
            return ((IProject) element).getName();
        } else if (element instanceof IWorkingSet) {
            return ((IWorkingSet) element).getName();
        } else {
            return super.getText(element);
        }
    }

    public void dispose() {
        delegate.dispose();
        super.dispose();
    }
}
