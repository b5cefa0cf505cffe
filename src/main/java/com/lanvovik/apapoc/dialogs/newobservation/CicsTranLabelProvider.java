/*
 * Renders each CicsTranModel as a two-column table row: column 0 shows a stop-light icon beside
 * the item text, column 1 the transaction string. The viewer asks getColumnImage and getColumnText
 * for each cell, and the font and colour hooks return null so the table's defaults apply.
 */
package com.lanvovik.apapoc.dialogs.newobservation;

import com.lanvovik.apapoc.models.CicsTranModel;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class CicsTranLabelProvider extends LabelProvider implements
		ITableLabelProvider, ITableFontProvider, ITableColorProvider {
	/**
	 * Both images are created once per provider instance, shared by every row and disposed with
	 * the provider.
	 */
	Image imgstoplighttransparent = AbstractUIPlugin.imageDescriptorFromPlugin(
			"APAPoC", "images/stopLightTransparent.gif").createImage();
	Image imgstoplightred = AbstractUIPlugin.imageDescriptorFromPlugin(
			"APAPoC", "images/stopLightRed.gif").createImage();

	public CicsTranLabelProvider() {
		super();
	}

	public Image getColumnImage(Object element, int columnIndex) {
		switch (columnIndex) {
		case 0:
			// Only a false cicstranValid flag selects red; valid transactions still get an image,
			// the transparent one, rather than null.
			if (((CicsTranModel) element).cicstranValid == false) {
				return imgstoplightred;
			} else {
				return imgstoplighttransparent;
			}
		}
		// Columns other than 0 carry no image.
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		switch (columnIndex) {
		case 0:
			return ((CicsTranModel) element).getItem();
		case 1:
			return ((CicsTranModel) element).getCicstran();
		}
		// Column indexes other than 0 and 1 get null text.
		return null;
	}

	public Font getFont(Object element, int columnIndex) {
		return null;
	}

	public Color getBackground(Object element, int columnIndex) {
		return null;
	}

	public Color getForeground(Object element, int columnIndex) {
		return null;
	}

	/**
	 * The viewer disposes its label provider; the images go with it.
	 */
	public void dispose() {
		imgstoplighttransparent.dispose();
		imgstoplightred.dispose();
		super.dispose();
	}
}
