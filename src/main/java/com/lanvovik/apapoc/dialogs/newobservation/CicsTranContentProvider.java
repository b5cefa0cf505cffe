/*
 * Supplies a JFace structured viewer its rows by returning the viewer input, a CicsTranModel
 * array, unchanged.
 */
package com.lanvovik.apapoc.dialogs.newobservation;

import com.lanvovik.apapoc.models.CicsTranModel;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class CicsTranContentProvider implements IStructuredContentProvider {
	public Object[] getElements(Object cicsTrans) {
		// Any input that is not a CicsTranModel array throws ClassCastException here; rows appear
		// in the array's own order.
		CicsTranModel[] myCicsTrans = (CicsTranModel[]) cicsTrans;
		return myCicsTrans;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
