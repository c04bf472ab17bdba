/*
 * Drives a shown ZaltaLio with mouse drags, double clicks and popup-menu choices. It checks the
 * column state each gesture changes, the isUsed and isSelected flags of rows, the events raised
 * and some painted pixels. Gestures aim by PlotFixture coordinates: just past an axis end for
 * throttles, 40 pixels right of an axis for zooms and menus, on the axis for axis moves, and at y
 * 10 on a title for column moves. The rows outside a throttle or zoom, or unselected while only
 * selected rows are shown, read as unused.
 */
package org.zaltalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.zaltalio.PlotFixture.count;
import static org.zaltalio.PlotFixture.x;
import static org.zaltalio.PlotFixture.y;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.zaltalio.ZaltaLioEvent.Type;

/**
 * Jobs 3 to 8: throttles, zoom, axis, column order, selection and value spacing, all through the
 * plot's mouse handlers and popup menu.
 */
public class ZaltaLioMouseTest {
    private PlotFixture f;

    @After
    public void close() {
        if (f != null) {
            f.close();
        }
    }

    /**
     * One isUsed flag per row, in row order.
     */
    private boolean[] used() {
        return f.flags(ZaltaLioRow::isUsed);
    }

    @Test
    public void draggingAThrottleHidesTheRowsOutsideIt() {
        f = new PlotFixture("a:INT,b:DOUBLE", "1,10", "2,30", "3,20");
        // A press at y 46, 6 pixels above the top of the axis, takes the upper throttle, and the
        // drag ends at y(0.6) = 171. The b values 10, 30 and 20 lie at 0, 1 and 0.5, so only row 1
        // falls outside.
        f.drag(x(1), y(1) - 6, x(1), y(0.6));
        ZaltaLioColumn b = f.model.getColumn(1);
        assertEquals(0.6, b.getUpperThrottlePosition(), 0.01);
        assertArrayEquals(new boolean[] {true, false, true}, used());
        for (Type t : new Type[] {Type.THROTTLE_MOVING_START, Type.THROTTLE_MOVING_END}) {
            ZaltaLioEvent ev = f.events(t).get(0);
            assertEquals(1, ev.getColumnPosition());
            assertEquals(ZaltaLio.Throttle.UPPER, ev.getThrottle());
        }
        assertEquals("ZaltaLioEvent THROTTLE_MOVING_END UPPER", f.events(Type.THROTTLE_MOVING_END).get(0).toString());

        // the lower throttle stops where the upper one is, to the pixel
        f.drag(x(1), y(0) + 6, x(1), y(0.9));
        assertEquals(b.getUpperThrottlePosition(), b.getLowerThrottlePosition(), 1.0 / PlotFixture.COL_HEIGHT + 1e-9);
        // Index 1 is the second drag's event.
        assertEquals(1, f.events(Type.THROTTLE_MOVING_START).get(1).getColumnPosition());
        assertEquals(ZaltaLio.Throttle.LOWER, f.events(Type.THROTTLE_MOVING_END).get(1).getThrottle());
        assertArrayEquals(new boolean[] {false, false, false}, used());
    }

    @Test
    public void aVerticalDragZoomsIntoAValueRangeAndZoomsStack() {
        f = new PlotFixture("a:INT,b:INT", "1,5", "2,4", "3,3", "4,2", "5,1");
        ZaltaLioColumn a = f.model.getColumn(0);
        // Drags from 111 to 231, which is from position 0.8 down to 0.4. The values 1 to 5 lie at
        // 0, 0.25, 0.5, 0.75 and 1, so only 3 and 4 remain and rows 2 and 3 stay used.
        f.drag(x(0) + 40, y(0.8), x(0) + 40, y(0.4));
        assertTrue(a.isZoomed());
        assertEquals(3, a.getMinValue());
        assertEquals(4, a.getMaxValue());
        assertArrayEquals(new boolean[] {false, false, true, true, false}, used());
        assertEquals(0, f.events(Type.VERTICAL_SELECTION_START).get(0).getColumnPosition());
        assertEquals(0, f.events(Type.VERTICAL_SELECTION_END).get(0).getColumnPosition());
        // the zoom bar above the column marks the visible part of the whole range
        BufferedImage img = f.paint();
        // The column spans x 4 to 200, and 3 to 4 of the range 1 to 5 is its middle half, x 102 to
        // 151. The bar therefore covers 4 + 196 * 5 / 8 = 126 but not 4 + 196 / 4 = 53.
        assertTrue(count(img, 4 + 196 * 5 / 8, 24, 0, new Color(230, 230, 255)) > 0);
        assertEquals(0, count(img, 4 + 196 / 4, 24, 0, new Color(230, 230, 255)));

        // a second zoom is taken inside the first one, and values keep their global index
        f.drag(x(0) + 40, y(0.6), x(0) + 40, 40);
        assertEquals(1, a.getValueCount());
        assertEquals(4, a.getValue(3));
        assertEquals(0.5, a.getValuePosition(a.getValueIndex(4)), 1e-9);
        assertArrayEquals(new boolean[] {false, false, false, true, false}, used());

        // a range with no value in it changes nothing
        f.drag(x(1) + 40, y(0.3), x(1) + 40, y(0.45));
        assertFalse(f.model.getColumn(1).isZoomed());

        f.choose(0, "Reset zoom");
        assertFalse(a.isZoomed());
        assertEquals(0, f.events(Type.SCALE_CHANGED).get(0).getColumnPosition());
        f.paint();
        assertArrayEquals(new boolean[] {true, true, true, true, true}, used());
        // Reset zoom is offered only while the column is zoomed.
        assertFalse(f.hasItem(0, "Reset zoom"));
    }

    @Test
    public void draggingAnAxisMovesItInsideItsColumn() {
        f = new PlotFixture("a:INT,b:INT", "1,2", "2,1");
        // Center axis is offered only once the axis is away from the middle.
        assertFalse(f.hasItem(1, "Center axis"));
        // The axis starts at mid-column, 98 of 196 pixels, so 49 more pixels give 147 / 196 =
        // 0.75.
        f.drag(x(1), y(0.3), x(1) + 49, y(0.3));
        ZaltaLioColumn b = f.model.getColumn(1);
        assertEquals(0.75, b.getAxisPosition(), 1e-9);
        BufferedImage img = f.paint();
        assertTrue(count(img, x(1) + 49, y(0.1), 0, new Color(0, 0, 100)) > 0);

        // Dragging past the plot's edge stops the axis at the column's right end, 1.0.
        f.drag(x(1) + 49, y(0.3), 1000, y(0.3));
        assertEquals(1.0, b.getAxisPosition(), 1e-9);
        f.choose(1, "Center axis");
        assertEquals(0.5, b.getAxisPosition(), 1e-9);
    }

    @Test
    public void droppingATitleOnAnotherColumnMovesTheColumnThere() {
        f = new PlotFixture("a:INT,b:INT,c:INT", "1,100,7", "2,300,8", "3,200,9");
        // The dialog is opened first, so its table can show the column order after the move.
        f.choose(0, "Selection dialog");
        ZaltaLioTable table = f.dialog().getRowTable();
        // Dropping column a's title on column 2 moves a there and shifts b and c left, giving b,
        // c, a.
        f.drag(x(0), 10, x(2), 10);

        String[] names = new String[3];
        for (int c = 0; c < 3; c++) {
            ZaltaLioColumn col = f.plot.getModel().getColumn(c);
            names[c] = col.getName();
            assertEquals(c, col.getPosition());
            // The table starts with the three columns N°, Row and Sel, then shows the data columns
            // in plot order; row 1 was 2, 300, 8 and reads 300, 8, 2 afterwards.
            assertEquals("N°,Row,Sel,b,c,a".split(",")[c + 3], table.getColumnName(c + 3));
            assertEquals("300,8,2".split(",")[c], table.getValueAt(1, c + 3));
        }
        assertArrayEquals(new String[] {"b", "c", "a"}, names);
        assertEquals(300, f.model.getValueAt(1, 0));
        assertEquals(0, f.events(Type.COLUMN_MOVING_START).get(0).getColumnPosition());
        ZaltaLioEvent end = f.events(Type.COLUMN_MOVING_END).get(0);
        assertEquals(0, end.getColumnPosition());
        assertEquals(2, end.getNewColumnPosition());
        assertEquals("ZaltaLioEvent COLUMN_MOVING_END from 0 to 2", end.toString());
        f.paint();
        assertArrayEquals(new boolean[] {true, true, true}, used());

        // a title pressed and let go on its own column leaves the order as it is
        f.drag(x(1), 10, x(1), 10);
        assertEquals("c", f.model.getColumn(1).getName());
        assertEquals(1, f.events(Type.COLUMN_MOVING_END).size());
    }

    @Test
    public void theDataProviderReadsAMovedColumnWhereItNowStands() {
        f = new PlotFixture("a:INT,b:INT,c:INT", "1,100,7", "2,300,8", "3,200,9");
        ZaltaLioColumn a = f.model.getColumn(0);
        // Row 1 holds a = 2 among 1, 2 and 3, so its x position is 0.5, and it must still be 0.5
        // after a moves to position 2.
        a.setRole(ZaltaLioColumn.Role.X);
        assertEquals(0.5, f.plot.getXValuePosition(1), 1e-9);
        f.drag(x(0), 10, x(2), 10);
        assertEquals(2, a.getPosition());
        assertEquals(f.model.getColumnPosition(a), a.getPosition());
        assertEquals(0.5, f.plot.getXValuePosition(1), 1e-9);
    }

    @Test
    public void doubleClickingNearALineSelectsItsRow() {
        f = new PlotFixture("a:INT,b:INT", "1,3", "3,1", "2,1");
        // row 0 runs from (102, 352) to (302, 52), row 1 from (102, 52) to (302, 352)
        f.doubleClick(f.plot, 134, 304, 0);
        List<ZaltaLioRow> sel = f.plot.getSelectedRows();
        assertEquals(1, sel.size());
        assertTrue(f.model.getRow(0).isSelected());
        assertEquals(1, f.events(Type.SELECTION_CHANGED).size());
        BufferedImage img = f.paint();
        // selected lines are drawn on top in the selection colour, the others in black
        assertTrue(count(img, 202, 202, 0, Color.RED) > 0);
        assertTrue(count(img, 134, 304, 1, Color.RED) > 0);
        // (134, 100) lies on row 1, since 52 + 0.16 * 300 = 100.
        assertTrue(count(img, 134, 100, 1, Color.BLACK) > 0);

        // With shift held, row 1 is added to the selection, not swapped for row 0.
        f.doubleClick(f.plot, 134, 100, InputEvent.SHIFT_DOWN_MASK);
        assertTrue(f.model.getRow(0).isSelected() && f.model.getRow(1).isSelected());
        assertFalse(f.model.getRow(2).isSelected());

        // Row 2 is not selected, so it becomes unused, and the menu then offers the opposite
        // choice.
        f.choose(0, "Show only selected");
        assertArrayEquals(new boolean[] {true, true, false}, used());
        assertFalse(f.hasItem(0, "Show only selected"));
        f.choose(0, "Show not only selected");
        assertArrayEquals(new boolean[] {true, true, true}, used());

        // a plain double click on no line clears the selection
        f.doubleClick(f.plot, 134, 200, 0);
        assertNull(f.plot.getSelectedRows());
        // A ctrl double click selects row 1 again, so Clear selection has something to clear and
        // is then no longer offered.
        f.doubleClick(f.plot, 134, 100, InputEvent.CTRL_DOWN_MASK);
        f.choose(0, "Clear selection");
        assertNull(f.plot.getSelectedRows());
        assertFalse(f.model.getRow(1).isSelected());
        assertFalse(f.hasItem(0, "Clear selection"));
    }

    @Test
    public void valueSpacingCanBeMadeUniformAndReset() {
        f = new PlotFixture("a:INT,b:DOUBLE", "1,10", "2,40", "4,20");
        ZaltaLioColumn a = f.model.getColumn(0), b = f.model.getColumn(1);
        assertFalse(f.hasItem(0, "Reset positions"));
        f.choose(0, "Make uniform");
        // The values 1, 2 and 4 lie at 0, 1/3 and 1 by value; uniform spacing puts them at equal
        // steps.
        assertArrayEquals(new double[] {0, 0.5, 1}, a.getValuePositions(), 1e-9);
        assertEquals(0, f.events(Type.SCALE_CHANGED).get(0).getColumnPosition());
        assertFalse(f.hasItem(0, "Make uniform"));
        f.choose(0, "Reset positions");
        // Reset puts 2 back at (2 - 1) / (4 - 1) = 1/3.
        assertArrayEquals(new double[] {0, 1 / 3., 1}, a.getValuePositions(), 1e-9);

        f.choose(0, "Make all uniform");
        assertArrayEquals(new double[] {0, 0.5, 1}, a.getValuePositions(), 1e-9);
        assertArrayEquals(new double[] {0, 0.5, 1}, b.getValuePositions(), 1e-9);

        // Moves b's upper throttle to 0.7, moves its axis 30 pixels and zooms a, so Reset all must
        // undo all three and b's uniform spacing too.
        f.drag(x(1), y(1) - 6, x(1), y(0.7));
        f.drag(x(1), y(0.3), x(1) + 30, y(0.3));
        f.drag(x(0) + 40, y(0.9), x(0) + 40, y(0.4));
        f.choose(0, "Reset all");
        // b holds 10, 20 and 40, so 20 is back at (20 - 10) / 30 = 1/3.
        assertArrayEquals(new double[] {0, 1 / 3., 1}, b.getValuePositions(), 1e-9);
        assertFalse(a.isZoomed());
        assertEquals(1.0, b.getUpperThrottlePosition(), 1e-9);
        assertEquals(0.5, b.getAxisPosition(), 1e-9);
        assertArrayEquals(new boolean[] {true, true, true}, used());
    }
}
