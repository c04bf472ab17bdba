/*
 * Drives the selection dialog's row table as a user would, with synthesised mouse events and popup
 * choices. It then checks the model rows' selected and highlighted flags, the painted plot and the
 * system clipboard. Each test calls open, which builds the fixture, opens the dialog from column
 * 0's popup and keeps its table in t. The helpers find cells through the table's own geometry so
 * that clicks land inside them, and Swing calls go through PlotFixture.edt so they run on the
 * event dispatch thread.
 */
package org.zaltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.zaltalio.PlotFixture.count;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 11 and 12: the selection dialog's table, driven with the mouse, and copying its rows.
 */
public class ZaltaLioTableTest {
    private PlotFixture f;
    private ZaltaLioTable t;

    @After
    public void close() {
        if (f != null) {
            f.close();
        }
    }

    private void open(String... lines) {
        f = new PlotFixture("a:INT,b:DOUBLE", lines);
        f.choose(0, "Selection dialog");
        t = f.dialog().getRowTable();
    }

    private Rectangle cell(int row, int col) {
        // Cell bounds are read on the event dispatch thread with spacing included; the helpers aim
        // at the centre or just inside the top-left corner.
        return PlotFixture.edt(() -> t.getCellRect(row, col, true));
    }

    private void click(int row, int col) {
        Rectangle r = cell(row, col);
        // Press, release and click come in the order a real click produces, and only the press
        // carries BUTTON1_DOWN_MASK because the button is down only then.
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
            f.mouse(t, id, r.x + r.width / 2, r.y + r.height / 2, MouseEvent.BUTTON1, 1,
                    id == MouseEvent.MOUSE_PRESSED ? MouseEvent.BUTTON1_DOWN_MASK : 0);
        }
    }

    private void tableMenu(String... path) {
        // Row 0's a cell is only where the popup opens; the menu actions work on the table's
        // current row selection, as the later tests show by picking other rows first.
        Rectangle r = cell(0, 3);
        f.choose(t, r.x + 5, r.y + 5, path);
    }

    private String tip(int row, int col) {
        Rectangle r = cell(row, col);
        return t.getToolTipText(new MouseEvent(t, MouseEvent.MOUSE_MOVED, 0, 0, r.x + 5, r.y + 5, 0, false));
    }

    private String selected() {
        // The rows' selected flags as one string, so a whole selection state is compared in a
        // single assertion.
        return java.util.Arrays.toString(f.flags(ZaltaLioRow::isSelected));
    }

    @Test
    public void theSelectionDialogListsAndEditsTheSelectedRows() {
        open("1,10", "2,30", "1,20");
        // nothing was selected, so every row is
        assertEquals(3, t.getRowCount());
        assertEquals("[true, true, true]", selected());
        assertFalse(f.events(ZaltaLioEvent.Type.SELECTION_CHANGED).isEmpty());
        assertEquals("N°,Row,Sel,a,b", t.getColumnName(0) + "," + t.getColumnName(1) + "," + t.getColumnName(2)
                + "," + t.getColumnName(3) + "," + t.getColumnName(4));
        // Column 1 gives the row's 1-based number as an integer, while the value columns come back
        // as text, so b's 30 reads "30.0".
        assertEquals(2, t.getValueAt(1, 1));
        assertEquals("30.0", t.getValueAt(1, 4));

        // the checkbox takes a row out of the selection
        click(2, 2);
        assertEquals("[true, true, false]", selected());
        assertEquals(Boolean.FALSE, t.getValueAt(2, 2));

        // rows picked in the table are highlighted in the plot, when checked
        PlotFixture.edt(() -> t.setRowSelectionInterval(0, 2));
        assertTrue(f.model.getRow(0).isHighlighted() && f.model.getRow(1).isHighlighted());
        assertFalse(f.model.getRow(2).isHighlighted());
        // row 0 runs along y 352, drawn thick in the highlight colour
        assertTrue(count(f.paint(), 150, 352, 1, Color.BLUE) > 0);

        assertEquals("Uncheck to exclude row from selection", tip(0, 2));
        assertEquals("<html>Double click to remain <b>a</b> only with value <b>1</b></html>", tip(0, 3));
        assertEquals("Row number", tip(0, 0));

        // a double click on a value keeps the rows with that value
        Rectangle r = cell(0, 3);
        f.doubleClick(t, r.x + 5, r.y + 5, 0);
        // Rows 0 and 2 both have a = 1, so they stay, and row 1 leaves both the table and the
        // selection.
        assertEquals(2, t.getRowCount());
        assertEquals("[true, false, true]", selected());

        PlotFixture.edt(() -> t.setRowSelectionInterval(1, 1));
        // After the filter, table row 1 is model row 2, so only that row's flag changes.
        tableMenu("Uncheck selected");
        assertEquals("[true, false, false]", selected());
        tableMenu("Check selected");
        assertEquals("[true, false, true]", selected());
        // Remove unselected drops the table rows not picked (here model row 0) from both the table
        // and the selection.
        tableMenu("Remove unselected");
        assertEquals(1, t.getRowCount());
        assertEquals("[false, false, true]", selected());
        PlotFixture.edt(() -> t.setRowSelectionInterval(0, 0));
        tableMenu("Remove selected");
        assertEquals(0, t.getRowCount());
        assertEquals("[false, false, false]", selected());
    }

    @Test
    public void closingTheDialogClearsTheHighlight() {
        open("1,10", "2,30", "1,20");
        PlotFixture.edt(() -> t.setRowSelectionInterval(0, 1));
        assertTrue(f.model.getRow(0).isHighlighted());
        ZaltaLioRowListDialog d = f.dialog();
        PlotFixture.edt(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
        // Closing the window discards the dialog and clears the highlight it set, so nothing is
        // painted in the highlight colour.
        assertNull(f.dialog());
        assertFalse(f.model.getRow(0).isHighlighted() || f.model.getRow(1).isHighlighted());
        assertEquals(0, count(f.paint(), 150, 352, 1, Color.BLUE));
        // the table no longer follows the plot
        f.doubleClick(f.plot, 134, 100, 0);
        assertEquals(3, t.getRowCount());
    }

    @Test
    public void theDialogOpensAgainOnTheNewRowsAfterTheDataChanged() {
        open("1,10", "2,30", "3,20", "4,40");
        PlotFixture.edt(() -> f.model.removeRows(0, 1));
        // removeRows(0, 1) takes out the first two rows and closes the open dialog, so it must be
        // opened again to list the two rows left.
        assertNull(f.dialog());
        f.choose(0, "Selection dialog");
        t = f.dialog().getRowTable();
        assertEquals(2, t.getRowCount());
        assertEquals("3", t.getValueAt(0, 3));
        assertEquals("40.0", t.getValueAt(1, 4));
    }

    private String clipboard() throws Exception {
        // Reading the system clipboard needs a display; in a headless JVM the toolkit throws
        // instead.
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    @Test
    public void rowsAreCopiedNumberedAsTheTableShowsThem() throws Exception {
        open("1,10", "2,30", "3,20");
        PlotFixture.edt(() -> t.setRowSelectionInterval(1, 1));
        tableMenu("Copy", "Selected", "Comma separated");
        // Copies leave out the N° and Sel columns but keep the Row number, so the picked second
        // row becomes 2,2,30.0 under the header.
        assertEquals("Row,a,b\n2,2,30.0\n", clipboard());
        tableMenu("Copy", "Unselected", "Tab separated");
        assertEquals("Row\ta\tb\n1\t1\t10.0\n3\t3\t20.0\n", clipboard());
        tableMenu("Copy", "Selected", "White space separated");
        assertEquals("Row a b\n2 2 30.0\n", clipboard());
        tableMenu("Copy", "All", "HTML");
        assertEquals("<TABLE>\n<HEADER><TD>Row</TD><TD>a</TD><TD>b</TD></HEADER>\n"
                + "<TR><TD>1</TD><TD>1</TD><TD>10.0</TD></TR>\n"
                + "<TR><TD>2</TD><TD>2</TD><TD>30.0</TD></TR>\n"
                + "<TR><TD>3</TD><TD>3</TD><TD>20.0</TD></TR>\n</TABLE>\n", clipboard());
    }
}
