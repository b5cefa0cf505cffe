/*
 * Renders LibsModel rows in a two-column table: column 0 shows a stop-light icon beside the
 * model's toString text, column 1 its newLibs string. Valid libraries get the transparent light;
 * an invalid one gets yellow or red depending on its libLight level. The font and colour hooks
 * return null, so the table's defaults apply, and the three images made per instance are released
 * in dispose.
 */
package com.lanvovik.apapoc.dialogs.newobservation;

import com.lanvovik.apapoc.models.LibsModel;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class LibsLabelProvider extends LabelProvider implements
		ITableLabelProvider, ITableFontProvider, ITableColorProvider {
	FontRegistry registry = new FontRegistry();
	Image imgstoplighttransparent = AbstractUIPlugin.imageDescriptorFromPlugin(
			"APAPoC", "images/stopLightTransparent.gif").createImage();
	Image imgstoplightred = AbstractUIPlugin.imageDescriptorFromPlugin(
			"APAPoC", "images/stopLightRed.gif").createImage();
	Image imgstoplightyellow = AbstractUIPlugin.imageDescriptorFromPlugin(
			"APAPoC", "images/stopLightYellow.gif").createImage();
	/**
	 * Level matched against a model's libLight to pick the yellow light; with the default 2, an
	 * invalid library at level 2 shows yellow.
	 */
	public Integer yellowLight = 2;
	public Integer redLight = 9;

	public Image getColumnImage(Object element, int columnIndex) {
		switch (columnIndex) {
		case 0:
			if (((LibsModel) element).isValid == false) {
				// Any other level on an invalid library, such as 9, falls through to the red
				// light.
				if (((LibsModel) element).libLight == yellowLight) {
					return imgstoplightyellow;
				} else {
					return imgstoplightred;
				}
			} else {
				return imgstoplighttransparent;
			}
		}
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		switch (columnIndex) {
		case 0:
			// Column 0 text comes from the model's toString rather than a field.
			return element.toString();
		case 1:
			return ((LibsModel) element).newLibs;
		}
		return null;
	}

	public Font getFont(Object element, int columnIndex) {
		return null;
	}

	public Color getBackground(Object element, int columnIndex) {
		return null;
	}

	public Color getForeground(Object element, int columnIndex) {
		int i = 0;
		i = ((LibsModel) element).counter;
		if ((i % 2) == 0) {
		}
		// Always null, so every row keeps the table's default foreground.
		return null;
	}

	/**
	 * The viewer disposes its label provider; the images go with it.
	 */
	public void dispose() {
		imgstoplighttransparent.dispose();
		imgstoplightred.dispose();
		imgstoplightyellow.dispose();
		super.dispose();
	}
}
