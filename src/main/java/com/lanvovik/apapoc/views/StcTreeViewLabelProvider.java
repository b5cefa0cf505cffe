/*
 * Reads the preference store for each element it labels, so a changed P_CONNECTSTC value shows
 * once the viewer refreshes its labels. The comparison ignores case, and returning null leaves the
 * viewer's normal font. A null stcid would throw in getFont.
 */
package com.lanvovik.apapoc.views;

import com.lanvovik.apapoc.ApaPocPlugin;
import com.lanvovik.apapoc.models.StcModel;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Font;

/**
 * The text is the STC id; the default (startup) STC is shown in bold.
 */
public class StcTreeViewLabelProvider extends LabelProvider implements IFontProvider {

	public String getText(Object element) {
		return ((StcModel) element).stcid;
	}

	public Font getFont(Object element) {
		if (((StcModel) element).stcid.equalsIgnoreCase(ApaPocPlugin.getDefault().getPreferenceStore().getString(ApaPocPlugin.P_CONNECTSTC))) {
			return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
		}
		return null;
	}
}
