package org.zaltalio;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Callbacks the plot uses to ask the host view for selection, colours and cell values.
 */
public interface ZaltaLioModelView
{
    /**
     * Implement this method to notify the view that the selection of rows has changed.
     *
     * @param src object that triggered this call, optional
     */
    void onSelectionChanged(Object src);

    /**
     * Implement this method to notify the view that the data in the model have changed.
     *
     * @param src object that triggered this call, optional
     */
    void onModelDataChanged(Object src);

    /**
     * Implement this method to get the value of a cell in a row.
     *
     * @param row the row
     * @param colIdx index of column to get data from
     *
     * @return string representing the value of the cell
     */
    Object getRowValueAt(int row, int colIdx);

    /**
     * Implement this method to set the preferred color of a row.
     *
     * @param row the row
     * @param dim dimension/column
     *
     * @return preferred color for this row; return null to use default
     */
    Color getRowColor(ZaltaLioRow row, int dim);

    /**
     * Return the background color for a column.
     *
     * @param row row
     * @param col column
     *
     * @return the color
     */
    Color getRowBackground(ZaltaLioRow row, int col);

    /**
     * Implement this method to highlight rows in the plot.
     *
     * @param rows the rows to be highlighted
     */
    void highlightRows(LinkedList<ZaltaLioRow> rows);

    /**
     * Get the rows that are currently selected.
     *
     * @return list of selected rows
     */
    ArrayList<ZaltaLioRow> getSelectedRows();
}
