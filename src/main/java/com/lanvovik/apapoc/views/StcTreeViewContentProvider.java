/*
 * Lets a JFace tree viewer walk an StcModel tree by casting each element to StcModel and reading
 * its child list and parent link. getElements returns the input's children, so the root node
 * itself never appears as a row. Any input that is not an StcModel fails with ClassCastException.
 */
package com.lanvovik.apapoc.views;

import com.lanvovik.apapoc.models.StcModel;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The input is the root StcModel; its children are the systems, theirs the STCs.
 */
public class StcTreeViewContentProvider implements ITreeContentProvider {

	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		return ((StcModel) parentElement).getChildren().toArray();
	}

	public Object getParent(Object element) {
		return ((StcModel) element).parent;
	}

	public boolean hasChildren(Object element) {
		return !((StcModel) element).getChildren().isEmpty();
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
