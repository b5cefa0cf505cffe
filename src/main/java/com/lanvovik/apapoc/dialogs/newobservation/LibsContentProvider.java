/*
 * Feeds a JFace structured viewer by returning its input, which must be a LibsModel array, as the
 * row list.
 */
package com.lanvovik.apapoc.dialogs.newobservation;

import com.lanvovik.apapoc.models.LibsModel;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class LibsContentProvider implements IStructuredContentProvider {
	public Object [] getElements(Object libs) {
		// A non-LibsModel array input throws ClassCastException.
		LibsModel[] myLibs = (LibsModel[]) libs;
		return myLibs;
	}
	public void dispose() {
	}
	
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
