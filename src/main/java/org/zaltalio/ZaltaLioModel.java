package org.zaltalio;

/**
 * Data source for a ZaltaLio: column descriptors, rows and cell values.
 */
public interface ZaltaLioModel
{
    /**
     * Set the ZaltaLio object attached to this model.
     *
     * @param plot: the Plot
     */
    void setPlot(ZaltaLio plot);

    /**
     * Get number of columns in model.
     *
     * @return number of columns in model
     */
    int getColumnCount();

    /**
     * Get column descriptor for column of given index.
     *
     * @param idx index of column
     *
     * @return column descriptor
     */
    ZaltaLioColumn getColumn(int idx);

    /**
     * Get position of column defined by descriptor.
     *
     * @param col column of which the position is sought
     *
     * @return position of column in the specified column descriptor
     */
    int getColumnPosition(ZaltaLioColumn col);

    /**
     * Get number of rows in model.
     *
     * @return row count
     */
    int getRowCount();

    /**
     * Get row descriptor.
     *
     * @param idx index of requested row
     *
     * @return row descriptor for given index
     */
    ZaltaLioRow getRow(int idx);

    /**
     * Must be called when a column is moved to another position in plot.
     *
     * @param from position the column leaves
     * @param to position the column takes
     */
    void moveColumn(int from, int to);

    /**
     * Get value at given cell position.
     *
     * @param row: row index
     * @param col: column index
     *
     * @return value in given cell
     */
    Object getValueAt(int row, int col);

    /**
     * Call this when a the role of a column is changed.
     *
     * @param col column with changed role
     */
    void columnRoleChanged(ZaltaLioColumn col);
}
