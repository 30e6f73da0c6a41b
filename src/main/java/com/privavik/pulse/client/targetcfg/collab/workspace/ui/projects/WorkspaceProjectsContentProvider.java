/*
 * Supplies a two-level tree for a JFace viewer, with working sets and projects at top level and
 * each working set's projects as its children. The mode picks what reaches the top level: in
 * NOTYETSHARED, items the section part does not hold yet, and in CHANGES, items it reports as
 * changed. Only projects that have a team repository provider appear anywhere.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;

public class WorkspaceProjectsContentProvider implements ITreeContentProvider {

	public enum Mode {
		CHANGES, NOTYETSHARED
	}

	private Mode mode;
	private ProjectSetSectionPart projectsSectionPart;
	
	public WorkspaceProjectsContentProvider(ProjectSetSectionPart projectsSectionPart, Mode mode)
	{
		this.mode=mode;
		this.projectsSectionPart=projectsSectionPart;
	}
	
	public Mode getMode()
	{
		return mode;
	}
	
	@Override
	public Object[] getChildren(Object parent) {
		if(parent instanceof IWorkingSet)
		{
			// Children are computed fresh on each call from the working set's current elements,
			// not taken from what getElements saw.
			return getProjectsForWorkingSet((IWorkingSet)parent).toArray();
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		// No parent is kept, so nothing here maps a project back to the working set that holds it.
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if(element instanceof IWorkingSet)
		{
			// True for any working set, even one whose projects would all be filtered out of
			// getChildren.
			return true;
		}
		return false;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		Set<IProject> projectsInWorkingSets=new HashSet<IProject>();
		Set<Object> result=new HashSet<Object>();
		for(IWorkingSet workingSet:PlatformUI.getWorkbench().getWorkingSetManager().getAllWorkingSets())
		{
			boolean show;
			if(mode==Mode.NOTYETSHARED)
			{
				show=!projectsSectionPart.hasWorkingSet(workingSet);
			}
			else
			{
				show=projectsSectionPart.hasChanged(workingSet);
			}
			
			if(show)
			{
				Set<IProject> projectsForWorkingSet = getProjectsForWorkingSet(workingSet);
				// A shown working set whose elements hold no provider-backed project is dropped: a
				// set with one shared and one unshared project stays, with one child.
				if(!projectsForWorkingSet.isEmpty())
				{
					projectsInWorkingSets.addAll(projectsForWorkingSet);
					result.add(workingSet);
				}
			}
		}
		// projects already listed under a shown working set are not repeated at top level
		for(IProject project:ResourcesPlugin.getWorkspace().getRoot().getProjects())
		{
			boolean show;
			if(mode==Mode.NOTYETSHARED)
			{
				show=!projectsSectionPart.hasProject(project);
			}
			else
			{
				show=projectsSectionPart.hasChanged(project);
			}
			
			if(show && !projectsInWorkingSets.contains(project) && RepositoryProvider.getProvider(project)!=null)
			{
				result.add(project);
			}
		}
		// Both kinds of element share one HashSet, so their order is not fixed.
		return result.toArray();
	}

	public static Set<IProject> getProjectsForWorkingSet(IWorkingSet workingSet)
	{
		Set<IProject> projects=new HashSet<IProject>();
		for(IAdaptable adaptable:workingSet.getElements())
		{
			// Elements that give no IProject adapter yield null and are skipped.
			IProject project = adaptable.getAdapter(IProject.class);
			if(project!=null && RepositoryProvider.getProvider(project)!=null)
			{
				projects.add(project);
			}
		}
		return projects; 
	}
	
	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
