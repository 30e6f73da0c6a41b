/*
 * Promotes the selected workspace projects and working sets into the blueprint as a team project
 * set configuration. run sends a workspace selection to promoteFromWorkspace and anything else to
 * the inherited personal path. promoteFromWorkspace builds a fresh psf memento holding projects,
 * working sets and their icons through ProjectsAndWorkingSetsConverter. It merges that memento
 * into any existing project set configuration for the chosen scope, stores the serialized result
 * on the blueprint and refreshes the pending-changes group. canHandle limits what may be promoted,
 * and the two comparators give the stored lists a stable name order.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects;

import com.privavik.pulse.client.common.collab.ui.topic.projects.model.Base64;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.TeamProjectSetDefinition;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.model.SystemConfigurationType;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.team.core.ProjectSetSerializationContext;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.XMLMemento;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class PromoteAction extends
		com.privavik.pulse.client.common.collab.ui.topic.projects.PromoteAction {
	public PromoteAction(ProjectSetSectionPart section) {
		super(section);
	}

	public void run() {
		// The route is chosen from the first element alone, so a mixed selection follows whichever
		// element comes first.
		final Object[] elements = getStructuredSelection().toArray();
		if (elements[0] instanceof IProject
				|| elements[0] instanceof IWorkingSet) {
			promoteFromWorkspace(elements);
		} else {
			promoteFromPersonal(elements);
		}
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	private void promoteFromWorkspace(Object[] initialElements) throws Error {
		LazyBlueprint blueprint = getBlueprint();
		// Shared scope is preferred; if the blueprint does not allow changing it, the personal
		// scope is used instead.
		ClientBlueprintRequirementScope scope = ClientBlueprintRequirementScope.SHARED;
		if (!blueprint.isScopeModifiable(scope))
			scope = ClientBlueprintRequirementScope.PERSONAL;

		ClientBlueprintWorkspaceConfiguration existingConfiguration = null;
		// Keeps the last TEAMPROJECTSET configuration found in the scope; it stays null when there
		// is none, and a new configuration is created further down.
		for (ClientBlueprintRequirement requirement : blueprint
				.getRequirementsByScope(scope)) {
			if (requirement instanceof ClientBlueprintWorkspaceConfiguration) {
				ClientBlueprintWorkspaceConfiguration config = (ClientBlueprintWorkspaceConfiguration) requirement;
				if (config.getType() == SystemConfigurationType.TEAMPROJECTSET)
					existingConfiguration = config;
			}
		}

		// The sorted sets drop duplicates, so a project that is both selected directly and a
		// member of a selected working set is written once.
		Set<IProject> projects = new TreeSet<IProject>(new ProjectsComparator());
		Set<IWorkingSet> workingSets = new TreeSet<IWorkingSet>(
				new WorkingSetsComparator());
		for (Object object : initialElements) {
			if (object instanceof IWorkingSet) {
				workingSets.add((IWorkingSet) object);
				// A selected working set also brings in its projects, so promoting a working set
				// promotes its members too.
				projects.addAll(WorkspaceProjectsContentProvider
						.getProjectsForWorkingSet((IWorkingSet) object));
			} else if (object instanceof IProject) {
				projects.add((IProject) object);
			}
		}

		XMLMemento root = getXMLMementoRoot();
		ProjectSetSerializationContext context = new ProjectSetSerializationContext();
		// Shared by every converter call below, so an icon used by several projects or working
		// sets is collected once under its id.
		Map<String, Image> imagesToSave = new HashMap<String, Image>();

		IMemento projectsMemento = root.createChild("projects"); //$NON-NLS-1$
		for (IProject project : projects) {
			ProjectsAndWorkingSetsConverter.convertProjectToMemento(context,
					project, projectsMemento, imagesToSave);
		}

		IMemento workingSetsMemento = root.createChild("workingSets"); //$NON-NLS-1$
		for (IWorkingSet workingSet : workingSets) {
			ProjectsAndWorkingSetsConverter.convertWorkingSetToMemento(
					workingSet, workingSetsMemento, imagesToSave);
		}

		IMemento imagesMemento = root.createChild("images"); //$NON-NLS-1$
		// Each distinct icon becomes one image node holding its id and its pixels saved as PNG and
		// Base64-encoded as text; project and working set nodes point to it through their imageID.
		for (Map.Entry<String, Image> entry : imagesToSave.entrySet()) {
			IMemento imageMemento = imagesMemento.createChild("image"); //$NON-NLS-1$
			imageMemento.putString("id", entry.getKey()); //$NON-NLS-1$
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] { entry.getValue().getImageData() };
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			loader.save(bos, SWT.IMAGE_PNG);
			String base64String;
			try {
				base64String = new String(Base64.encode(bos.toByteArray()),
						"UTF-8"); //$NON-NLS-1$
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this branch is not
				// expected to run.
				throw new IllegalStateException(e); // shouldn't happen
			}
			imageMemento.putTextData(base64String);
		}

		try {
			try {
				// When stored data exists, the new content is merged into the parsed existing
				// definition, and root is replaced by a fresh psf document holding the merged
				// result, so earlier promotions are kept rather than overwritten.
				if (existingConfiguration != null
						&& existingConfiguration.getData() != null) {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					// stored configuration data never needs a DTD or external entities
					factory.setFeature(
							"http://apache.org/xml/features/disallow-doctype-decl", //$NON-NLS-1$
							true);
					factory.setExpandEntityReferences(false);
					Document doc = factory.newDocumentBuilder().parse(
									new InputSource(new StringReader(
											existingConfiguration.getData())));
					Element docElement = doc.getDocumentElement();
					XMLMemento memento = new XMLMemento(doc, docElement);
					TeamProjectSetDefinition existingDefinition = new TeamProjectSetDefinition(
							scope, memento);
					existingDefinition.mergeWith(root);
					root = getXMLMementoRoot();
					existingDefinition.saveTo(root);
				}
			} catch (Exception e) {
				throw new Error(e);
			}

			StringWriter stringWriter = new StringWriter();
			root.save(stringWriter);
			String serialized = stringWriter.toString();

			// The blueprint change happens between beginUpdate and endUpdate; the finally block
			// makes endUpdate run even if storing or the refresh throws.
			section.beginUpdate();
			try {
				if (existingConfiguration != null) {
					existingConfiguration.setDate(System.currentTimeMillis());
					existingConfiguration.setData(serialized);
				} else {
					existingConfiguration = new ClientBlueprintWorkspaceConfiguration();
					existingConfiguration.setData(serialized);
					existingConfiguration.setDate(System.currentTimeMillis());
					existingConfiguration.setType(SystemConfigurationType.TEAMPROJECTSET);
					blueprint.addRequirement(scope, existingConfiguration);
				}
				// Asks the pending changes to refresh the projects group now that the stored
				// configuration data has changed.
				getBlueprint().getTransientContext().getPendingChanges()
						.refreshGroup(getBlueprint(),
								"com.privavik.pulse.client.common.collab.ui.topic.projects"); //$NON-NLS-1$
			} finally {
				section.endUpdate();
			}

			section.softwarePromoted();
		} catch (Exception e) {
			// Any failure here, including a parse or merge failure already wrapped above, reaches
			// the caller as an Error around its cause.
			throw new Error(e);
		}
	}

	/**
	 * Each call returns a new empty document whose root is a psf element with version 3.0.pulse;
	 * the caller adds the children.
	 */
	private XMLMemento getXMLMementoRoot() {
		try {
			Document doc = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().newDocument();
			Element projectSetEl = doc.createElement("psf"); //$NON-NLS-1$
			projectSetEl.setAttribute("version", "3.0.pulse"); //$NON-NLS-1$ //$NON-NLS-2$
			doc.appendChild(projectSetEl);
			return new XMLMemento(doc, projectSetEl);
		} catch (ParserConfigurationException e) {
			throw new Error(e.getMessage());
		}
	}

	@Override
	public boolean canHandle(Object object) {
		// Working sets are always accepted; projects only when they have a team provider, matching
		// the converter, which skips projects without one. Other objects are left to the inherited
		// check.
		if (object instanceof IWorkingSet)
			return true;
		else if (object instanceof IProject) {
			if (RepositoryProvider.getProvider((IProject) object) != null) {
				return true;
			}
			return false;
		}
		return super.canHandle(object);
	}

	/**
	 * Orders by name ignoring case, then case-sensitively, so names that differ only in case stay
	 * distinct in a TreeSet and only identical names collapse.
	 */
	private final class ProjectsComparator implements Comparator<IProject> {
		public int compare(IProject o1, IProject o2) {
			int result = o1.getName().compareToIgnoreCase(o2.getName());
			if (result != 0) {
				return result;
			}
			return o1.getName().compareTo(o2.getName());
		}
	}

	/**
	 * Same name order as ProjectsComparator, applied to working sets.
	 */
	private final class WorkingSetsComparator implements
			Comparator<IWorkingSet> {
		public int compare(IWorkingSet o1, IWorkingSet o2) {
			int result = o1.getName().compareToIgnoreCase(o2.getName());
			if (result != 0) {
				return result;
			}
			return o1.getName().compareTo(o2.getName());
		}
	}
}
