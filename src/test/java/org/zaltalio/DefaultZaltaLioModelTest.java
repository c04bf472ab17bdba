/*
 * Tests a DefaultZaltaLioModel that starts with columns and no rows. Each later change (addRows,
 * addRow, setRows, removeRows) must update values, ranges, positions, row flags, events and the
 * painted plot of the ZaltaLio that shows it. A second test checks the exception messages the
 * ZaltaLio constructor gives for a one-column model, a null model and a model already given to
 * another plot. Model changes run through PlotFixture.edt, so they happen on the Swing event
 * thread after the plot is shown.
 */
package org.zaltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.zaltalio.PlotFixture.count;
import static org.zaltalio.PlotFixture.rows;

import java.awt.Color;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;

/**
 * Job 13: the data of a shown plot changes through its model.
 */
public class DefaultZaltaLioModelTest {
    private static final String HEADER = "a:INT,b:DOUBLE";
    private PlotFixture f;

    @After
    public void close() {
        if (f != null) {
            f.close();
        }
    }

    /**
     * Joins one column's values over all rows with single spaces, for example "4 7"; Integer
     * values print as 4 and Double values as 40.0.
     */
    private String column(int col) {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < f.model.getRowCount(); r++) {
            sb.append(f.model.getValueAt(r, col)).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void rowsGivenToAModelOfColumnsAloneArePlottedAsTheyChange() {
        DefaultZaltaLioModel m = new DefaultZaltaLioModel(new ZaltaLioColumn[] {
            ZaltaLioColumn.createColumn("INT", "a"), ZaltaLioColumn.createColumn("DOUBLE", "b")});
        f = new PlotFixture(new ZaltaLio(m));
        assertEquals(0, m.getRowCount());
        // Removing rows and moving columns must work on a model with no rows, and the two moves
        // restore the order a, b.
        m.removeRows(0, 0);
        m.moveColumn(0, 1);
        assertEquals("b", m.getColumn(0).getName());
        m.moveColumn(1, 0);

        PlotFixture.edt(() -> m.addRows(rows(HEADER, "1,10", "2,30")));
        assertEquals(2, m.getRowCount());
        assertEquals(2, m.getColumn(1).getValueCount());
        // row 1 runs from (102, 52) to (302, 52)
        assertTrue(count(f.paint(), 202, 52, 0, Color.BLUE) > 0);
        assertTrue(m.getRow(1).isUsed());

        PlotFixture.edt(() -> m.addRow(new Object[] {3, 20.0}));
        assertEquals("10.0 20.0 30.0", m.getColumn(1).getMinValue() + " " + m.getColumn(1).getValue(1) + " "
                + m.getColumn(1).getMaxValue());
        // The b values are 10, 20 and 30, so the new value 20 lies at (20 - 10) / (30 - 10) = 0.5.
        assertEquals(0.5, m.getColumn(1).getValuePosition(m.getRow(2).getIndexAt(1)), 1e-9);

        ArrayList<Object[]> rows = rows(HEADER, "4,40", "5,50", "6,60", "7,70");
        PlotFixture.edt(() -> m.setRows(rows));
        // The next assertion checks that a row added to this list after setRows does not reach the
        // model.
        rows.add(new Object[] {8, 80.0});
        assertEquals("4 5 6 7", column(0));

        ZaltaLioRow second = m.getRow(1);
        // The assertions show that both ends of the range are removed: rows 1 and 2 hold 5 and 6,
        // leaving 4 and 7.
        PlotFixture.edt(() -> m.removeRows(1, 2));
        assertEquals("4 7", column(0));
        assertEquals("40.0 70.0", column(1));
        // The remaining rows are renumbered, so the row holding 7 now has index 1.
        assertEquals(1, m.getRow(1).getIndex());
        assertTrue(!second.isUsed() && !second.isSelected());
        // Four events come from addRows, addRow, setRows and removeRows(1, 2), so removeRows(0, 0)
        // on the empty model raised none.
        assertEquals(4, f.events(ZaltaLioEvent.Type.ROW_LIST_MODIFIED).size());
        assertTrue(count(f.paint(), 202, 52, 0, Color.BLUE) > 0);
    }

    @Test
    public void aPlotNeedsAModelOfItsOwnWithTwoColumns() {
        DefaultZaltaLioModel one = new DefaultZaltaLioModel(new ZaltaLioColumn[] {ZaltaLioColumn.createColumn("INT", "a")},
                rows("a:INT", "1"));
        DefaultZaltaLioModel two = PlotFixture.model(HEADER, "1,10");
        // Building a plot on two claims that model, so the third case must fail.
        new ZaltaLio(two);
        Object[][] cases = {{one, "model must have at least 2 columns"}, {null, "null model"},
            {two, "ZaltaLio already not null"}};
        for (Object[] c : cases) {
            try {
                new ZaltaLio((ZaltaLioModel) c[0]);
                fail();
            } catch (RuntimeException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
        // A column that is not in the model gets position -1.
        assertEquals(-1, two.getColumnPosition(ZaltaLioColumn.createColumn("INT", "c")));
    }
}
