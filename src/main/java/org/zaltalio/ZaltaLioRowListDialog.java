/*
 * Shows a ZaltaLioTable built from a plot's model and the plot itself, in a scroll pane that fills
 * a 600 by 600 dialog.
 */
package org.zaltalio;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JScrollPane;

public class ZaltaLioRowListDialog extends JDialog {

	public ZaltaLioRowListDialog(ZaltaLio plot, String title) {
		this.setTitle(title);
		this.setSize(600, 600);
		getContentPane().setLayout(new BorderLayout());
		
		_table = new ZaltaLioTable(plot.getModel(), plot);
		getContentPane().add(new JScrollPane(_table), BorderLayout.CENTER);
	}
	
	public ZaltaLioTable getRowTable() {
		return _table;
	}

	/**
	 * Hands the list straight to the table.
	 */
	public void setRows(ArrayList<ZaltaLioRow> rows) {
		_table.setRows(rows);
	}

	private ZaltaLioTable _table;
}
