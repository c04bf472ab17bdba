/*
 * Checks that column roles reach the plot's data-provider answers, whether set from a column's
 * popup, on the column object or through the role dimension. The answers checked are axis names,
 * dimension, value count and normalised positions. Each test builds a fresh fixture from a column
 * spec and comma-separated lines and keeps it in f, so the @After method can close it even when an
 * assertion fails. Role and dimension changes are also checked through the events the fixture
 * records.
 */
package org.zaltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.zaltalio.PlotFixture.count;
import static org.zaltalio.PlotFixture.x;

import java.awt.Color;

import org.junit.After;
import org.junit.Test;
import org.zaltalio.ZaltaLioColumn.Role;
import org.zaltalio.ZaltaLioEvent.Type;

/**
 * Job 10: column roles, set through the popup and through the columns, and the DataProvider answers.
 */
public class ZaltaLioRoleTest {
    private PlotFixture f;

    @After
    public void close() {
        // Null when a test failed before building its fixture, so there is nothing to close.
        if (f != null) {
            f.close();
        }
    }

    @Test
    public void rolesFromThePopupAndTheColumnsReachTheDataProvider() {
        f = new PlotFixture("a:INT,b:DOUBLE", "1,10", "2,30", "3,20");
        ZaltaLioColumn a = f.model.getColumn(0), b = f.model.getColumn(1);
        f.choose(0, "Column role", "X axis");
        // the last column without a role takes the free one
        assertEquals(Role.Y, b.getRole());
        assertEquals("a", f.plot.getXAxisName());
        assertEquals("b", f.plot.getYAxisName());
        assertNull(f.plot.getZAxisName());
        assertEquals(2, f.plot.getDimension());
        assertEquals(3, f.plot.getValueCount());
        // Positions run from 0 at the column's minimum to 1 at its maximum: a = 2 lies halfway
        // between 1 and 3, giving 0.5; b = 30 is b's maximum, giving 1.0, and 20 lies halfway
        // between 10 and 30, giving 0.5.
        assertEquals(0.5, f.plot.getXValuePosition(1), 1e-9);
        assertEquals(1.0, f.plot.getYValuePosition(1), 1e-9);
        assertEquals(0.5, f.plot.getYValuePosition(2), 1e-9);
        // getX and getY return these same normalised positions as Double objects, hence the casts.
        assertEquals(0.5, (Double) f.plot.getX(1), 1e-9);
        assertEquals(1.0, (Double) f.plot.getY(1), 1e-9);
        assertEquals("ZaltaLioEvent COLUMN_ROLE_CHANGED 'a' = X", f.events(Type.COLUMN_ROLE_CHANGED).get(0).toString());
        assertEquals(b, f.events(Type.COLUMN_ROLE_CHANGED).get(1).getColumn());
        // the title shows the role in its colour
        assertTrue(count(f.paint(), x(0), 12, 10, new Color(150, 0, 0)) > 0);

        b.setRole(Role.X);
        // Giving b the X role takes it from a, and the Y role stays empty instead of passing to a;
        // b = 10 is b's minimum, so row 0 sits at 0.0.
        assertEquals(Role.NONE, a.getRole());
        assertEquals("b", f.plot.getXAxisName());
        assertNull(f.plot.getYAxisName());
        assertEquals(0.0, f.plot.getXValuePosition(0), 1e-9);
        // A column that already holds X no longer offers X in its popup.
        assertFalse(f.hasItem(1, "Column role", "X axis"));

        f.choose(1, "Clear all column axes");
        assertEquals(Role.NONE, b.getRole());
        assertNull(f.plot.getXAxisName());
    }

    @Test
    public void aThirdRoleNeedsThreeColumns() {
        f = new PlotFixture("a:INT,b:DOUBLE", "1,10", "2,30", "3,20");
        assertFalse(f.item(f.plot, x(0) + 40, 200, "Column axis dimension", "(X,Y,Z)").isEnabled());
        // Asking for three dimensions with only two columns must throw, leave the dimension at 2
        // and fire no event.
        try {
            f.plot.setColumnRoleDimension(ZaltaLio.ColumnRoleDimension.XYZ);
            fail();
        } catch (RuntimeException e) {
            assertEquals("There must be at least 3 columns!", e.getMessage());
        }
        assertEquals(2, f.plot.getDimension());
        assertTrue(f.events(Type.DIMENSION_CHANGED).isEmpty());
        assertFalse(f.hasItem(0, "Column role", "Z axis"));
    }

    @Test
    public void aZRoleComesWithThreeDimensionsAndGoesWithTwo() {
        f = new PlotFixture("a:INT,b:INT,c:INT", "1,100,7", "2,300,8", "3,200,9");
        f.choose(0, "Column axis dimension", "(X,Y,Z)");
        assertEquals(3, f.plot.getDimension());
        assertEquals("ZaltaLioEvent DIMENSION_CHANGED 3", f.events(Type.DIMENSION_CHANGED).get(0).toString());
        f.choose(2, "Column role", "Z axis");
        f.choose(0, "Column role", "X axis");
        assertEquals("a", f.plot.getXAxisName());
        assertEquals("b", f.plot.getYAxisName());
        assertEquals("c", f.plot.getZAxisName());
        // c = 9 is the largest of 7, 8 and 9, so row 2 sits at 1.0 on Z.
        assertEquals(1.0, f.plot.getZValuePosition(2), 1e-9);
        assertEquals(1.0, (Double) f.plot.getZ(2), 1e-9);

        // Dropping back to XY strips c of its Z role but leaves the X and Y roles in place.
        f.plot.setColumnRoleDimension(ZaltaLio.ColumnRoleDimension.XY);
        assertEquals(2, f.plot.getDimension());
        assertEquals(Role.NONE, f.model.getColumn(2).getRole());
        assertNull(f.plot.getZAxisName());
        assertEquals("b", f.plot.getYAxisName());
    }
}
