/*
 * Supplies a JFace structured viewer its rows by returning the viewer input, a CicsTermModel
 * array, unchanged.
 */
package com.lanvovik.apapoc.dialogs.newobservation;

import com.lanvovik.apapoc.models.CicsTermModel;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class CicsTermContentProvider implements IStructuredContentProvider {
	public Object [] getElements(Object cicsTerms) {
		// Any input that is not a CicsTermModel array throws ClassCastException here; rows appear
		// in the array's own order.
		CicsTermModel[] myCicsTerms = (CicsTermModel[]) cicsTerms;
		return myCicsTerms;
	}
	public void dispose() {
	}
	
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
