/*
 * Checks what a shown ZaltaLio draws and the public options around it. It covers column classes
 * and value positions from typed text or arrays, lines, ticks and labels found by pixel colour,
 * the scroll pane slider's effect on preferred size, listener registration and asynchronous
 * rendering. It also covers view-only mode, the switches for column moves and the selection
 * dialog, and renderers from factories or setters. Most tests build a PlotFixture and sample its
 * painted image with count. The slider test shows its own frame, and other tests set up a plot
 * before the fixture shows it.
 */
package org.zaltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.zaltalio.PlotFixture.count;
import static org.zaltalio.PlotFixture.x;
import static org.zaltalio.PlotFixture.y;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import javax.swing.JFrame;
import javax.swing.JSlider;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 1, 2, 14 and 15: the plot painted in a window, the zoom slider, listeners and options.
 */
public class ZaltaLioPlotTest {
    private PlotFixture f;

    @After
    public void close() {
        if (f != null) {
            f.close();
        }
    }

    /**
     * RULE is the colour of rules, ticks and labels, and BKG is the background.
     */
    private static final Color BLACK = Color.BLACK, RULE = new Color(0, 0, 100), BKG = new Color(255, 255, 230);

    @Test
    public void plotsOneAxisPerTypedColumnAndALinePerRow() {
        // Lower-case double still gives Double.class.
        f = new PlotFixture("a:INT,b:double,c:TEXT", "1,10,x", "2,30,y", "3,20,y");
        ZaltaLioColumn a = f.model.getColumn(0), b = f.model.getColumn(1);
        assertEquals(Integer.class, a.getDataClass());
        assertEquals(Double.class, b.getDataClass());
        assertEquals(String.class, f.model.getColumn(2).getDataClass());
        ZaltaLioRow row = f.model.getRow(1);
        // Row 1 holds 2, 30 and y: 2 is the middle of 1 to 3, 30 is b's largest value, and y sorts
        // after x, so the positions are 0.5, 1 and 1.
        assertEquals(0.5, a.getValuePosition(row.getIndexAt(0)), 1e-9);
        assertEquals(1.0, b.getValuePosition(row.getIndexAt(1)), 1e-9);
        assertEquals(1.0, f.model.getColumn(2).getValuePosition(row.getIndexAt(2)), 1e-9);
        for (int r = 0; r < 3; r++) {
            assertTrue(f.model.getRow(r).isUsed());
        }

        BufferedImage img = f.paint();
        // the line of row 1 runs from (102, 202) to (302, 52) and passes (182, 142)
        assertTrue(count(img, 182, 142, 1, Color.BLUE) > 0);
        assertEquals(0, count(img, 182, 300, 1, Color.BLUE));
        // All nine pixels of the block at (182, 300) are background, because no line passes there.
        assertEquals(9, count(img, 182, 300, 1, BKG));
        // a tick right of the rule where a value is, none where there is no value
        assertTrue(count(img, x(0) + 4, y(0.5), 0, RULE) > 0);
        assertEquals(0, count(img, x(0) + 4, y(0.25), 0, RULE));
        // the max label above the column, the min label below it
        assertTrue(count(img, x(0), 35, 6, RULE) > 0);
        assertTrue(count(img, x(0), 370, 5, RULE) > 0);
    }

    @Test
    public void columnsMadeFromArraysHoldSortedValuesOfTheirType() {
        Date d1 = new Date(1000), d2 = new Date(2000);
        // int and Integer arrays both give Integer, double and Double arrays give Double, and an
        // Object array of strings gives String. Values are sorted, so {3, 1, 2} gives min 1 and
        // max 3.
        ZaltaLioColumn[] cols = {
            ZaltaLioColumn.createColumn("i", new int[] {3, 1, 2}),
            ZaltaLioColumn.createColumn("I", new Integer[] {3, 1, 2}),
            ZaltaLioColumn.createColumn("d", new double[] {0.5, 0.25}),
            ZaltaLioColumn.createColumn("D", new Double[] {0.5, 0.25}),
            ZaltaLioColumn.createColumn("t", new Date[] {d2, d1}),
            ZaltaLioColumn.createColumn("o", new Object[] {"b", "a"})};
        Object[][] minMax = {{1, 3}, {1, 3}, {0.25, 0.5}, {0.25, 0.5}, {d1, d2}, {"a", "b"}};
        Class[] types = {Integer.class, Integer.class, Double.class, Double.class, Date.class, String.class};
        for (int c = 0; c < cols.length; c++) {
            assertEquals(types[c], cols[c].getDataClass());
            assertEquals(minMax[c][0], cols[c].getMinValue());
            assertEquals(minMax[c][1], cols[c].getMaxValue());
        }
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        rows.add(new Object[] {1, 1, 0.25, 0.25, d1, "a"});
        rows.add(new Object[] {3, 2, 0.5, 0.5, d2, "b"});
        f = new PlotFixture(new ZaltaLio(new DefaultZaltaLioModel(cols, rows)));
        // d2 is the later date, so it lies at 1.0.
        assertEquals(1.0, cols[4].getValuePosition(f.model.getRow(1).getIndexAt(4)), 1e-9);
        assertTrue(f.model.getRow(1).isUsed());

        // null takes the Object[] branch; each empty or null array must throw a RuntimeException
        // whose message starts with bad.
        for (Object empty : new Object[] {new int[0], new double[0], new Object[0], null}) {
            try {
                if (empty instanceof int[]) {
                    ZaltaLioColumn.createColumn("e", (int[]) empty);
                } else if (empty instanceof double[]) {
                    ZaltaLioColumn.createColumn("e", (double[]) empty);
                } else {
                    ZaltaLioColumn.createColumn("e", (Object[]) empty);
                }
                fail("an empty column was made");
            } catch (RuntimeException e) {
                assertTrue(e.getMessage().startsWith("bad"));
            }
        }
    }

    @Test
    public void theSliderScalesThePreferredSize() {
        ZaltaLio plot = new ZaltaLio(PlotFixture.model("a:INT,b:INT", "1,2", "2,1"));
        JFrame frame = new JFrame();
        ZaltaLioScrollPane pane = new ZaltaLioScrollPane(plot);
        try {
            PlotFixture.edt(() -> {
                PlotFixture.show(frame, pane);
                // Both readings match a side of 80 times the slider value: 25 gives 2000 and 5
                // gives 400.
                PlotFixture.find(pane, JSlider.class).setValue(25);
                // validate lays the pane out again, so getWidth shows the new preferred size.
                pane.validate();
            });
            assertEquals(new java.awt.Dimension(2000, 2000), plot.getPreferredSize());
            assertEquals(2000, plot.getWidth());
            PlotFixture.edt(() -> PlotFixture.find(pane, JSlider.class).setValue(5));
            assertEquals(new java.awt.Dimension(400, 400), plot.getPreferredSize());
        } finally {
            // No fixture owns this frame, so it is disposed here.
            PlotFixture.edt(() -> frame.dispose());
        }
    }

    @Test
    public void listenersGetEachEventOnceUntilRemoved() {
        f = new PlotFixture("a:INT,b:INT", "1,2", "2,1");
        // After two adds, one Reset all gives two SCALE_CHANGED events, one from the fixture and
        // one from l, so adding the same listener again has no effect.
        ZaltaLioEventListener l = f.events::add;
        f.plot.addEventListener(l);
        f.plot.addEventListener(l);
        f.choose(0, "Reset all");
        assertEquals(2, f.events(ZaltaLioEvent.Type.SCALE_CHANGED).size());
        f.plot.removeEventListener(l);
        f.choose(0, "Reset all");
        assertEquals(3, f.events(ZaltaLioEvent.Type.SCALE_CHANGED).size());
        ZaltaLioEvent ev = f.events.get(f.events.size() - 1);
        assertEquals("ZaltaLioEvent SCALE_CHANGED", ev.toString());
        // An event that is tied to no column has position -1 and throttle NONE.
        assertEquals(-1, ev.getColumnPosition());
        assertEquals(ZaltaLio.Throttle.NONE, ev.getThrottle());
        try {
            new ZaltaLioEvent(null, ZaltaLioEvent.Type.SCALE_CHANGED);
            fail();
        } catch (RuntimeException e) {
            assertEquals("null plot in ZaltaLioEvent()", e.getMessage());
        }
    }

    @Test
    public void asynchronousRenderingShowsTheProgressImageThenThePlot() throws Exception {
        ZaltaLio plot = new ZaltaLio(PlotFixture.model("a:INT,b:INT", "1,2", "2,1"));
        // The latch holds the renderer inside renderSegment until countDown, so the first paint
        // must show the progress image.
        CountDownLatch go = new CountDownLatch(1);
        plot.setRowRenderer(new ZaltaLioRowRenderer() {
            @Override
            public void renderSegment(ZaltaLioColumn c1, ZaltaLioColumn c2, Graphics2D gr, int x1, int y1, int x2,
                    int y2, boolean isHighlighted, boolean isSelected, float intensity) {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                super.renderSegment(c1, c2, gr, x1, y1, x2, y2, isHighlighted, isSelected, intensity);
            }
        });
        plot.setAsynchronousRendering(true);
        f = new PlotFixture(plot);
        // the progress box lies 26, 72 into the image centred in the plot
        BufferedImage img = f.paint();
        // Samples the 7 by 7 block around (268, 216).
        assertTrue(count(img, 92 + 26 + 150, 138 + 72 + 6, 3, new Color(232, 231, 253)) > 0);
        assertEquals(0, count(img, 134, 100, 1, Color.BLUE));
        go.countDown();
        // Repaints up to 100 times, 50 ms apart, so it waits at most about 5 seconds for the line
        // to appear.
        for (int i = 0; i < 100 && count(img, 134, 100, 1, Color.BLUE) == 0; i++) {
            Thread.sleep(50);
            img = f.paint();
        }
        assertTrue(count(img, 134, 100, 1, Color.BLUE) > 0);
        assertEquals(0, count(img, 92 + 26 + 150, 138 + 72 + 6, 3, new Color(232, 231, 253)));
    }

    @Test
    public void viewOnlyPlotsIgnoreTheMouseAndHideThrottles() {
        ZaltaLio plot = new ZaltaLio(PlotFixture.model("a:INT,b:INT", "1,2", "2,1"));
        // before the plot is shown, the first paint takes the mode
        plot.setViewOnly(true, true);
        f = new PlotFixture(plot);
        // the upper edge of the upper throttle
        assertEquals(0, count(f.paint(), x(0) + 5, y(1) - 10, 0, RULE));
        PlotFixture.edt(() -> f.plot.setViewOnly(false, true));
        assertEquals(1, count(f.paint(), x(0) + 5, y(1) - 10, 0, RULE));
        PlotFixture.edt(() -> f.plot.setViewOnly(true, true));
        assertEquals(0, count(f.paint(), x(0) + 5, y(1) - 10, 0, RULE));
        // In view-only mode, neither a double click nor a right press has any effect: the
        // selection stays null and no menu opens.
        f.doubleClick(f.plot, 134, 100, 0);
        assertNull(f.plot.getSelectedRows());
        assertNull(f.item(f.plot, x(0) + 40, y(0.5), "Reset all"));
    }

    @Test
    public void optionsTurnColumnMovesAndTheSelectionDialogOff() {
        f = new PlotFixture("a:INT,b:INT", "1,2", "2,1");
        // With moves off, a title drag keeps the order and raises no COLUMN_MOVING_START.
        f.plot.allowColumnMove(false);
        f.drag(x(0), 10, x(1), 10);
        assertEquals("a", f.model.getColumn(0).getName());
        assertTrue(f.events(ZaltaLioEvent.Type.COLUMN_MOVING_START).isEmpty());

        f.choose(0, "Selection dialog");
        assertTrue(f.dialog() != null);
        f.plot.hideSelectionDialog();
        assertNull(f.dialog());
        f.choose(0, "Selection dialog");
        // Turning the dialog off closes an open dialog and removes its menu item.
        PlotFixture.edt(() -> f.plot.allowSelectionDialog(false));
        assertNull(f.dialog());
        assertFalse(f.hasItem(0, "Selection dialog"));
    }

    @Test
    public void renderersComeFromTheOverridableFactoriesAndTheSetters() {
        // The overridden factories must supply the renderers the plot paints with, as the GREEN
        // lines and MAGENTA rule below show.
        ZaltaLio plot = new ZaltaLio(PlotFixture.model("a:INT,b:INT", "1,2", "2,1")) {
            @Override
            protected ZaltaLioRowRenderer createRowRenderer() {
                return new ZaltaLioRowRenderer() {
                    @Override
                    public Color getDefaultRowColor() {
                        return Color.GREEN;
                    }
                };
            }

            @Override
            protected ZaltaLioColumnRenderer createColumnRenderer() {
                return new ZaltaLioColumnRenderer() {
                    @Override
                    public Color getRuleColor(ZaltaLioColumn col) {
                        return Color.MAGENTA;
                    }
                };
            }
        };
        // With no intensity, lines take the row renderer's default row colour, not a colour from
        // the scale.
        plot.setIntensityMode(ZaltaLio.IntensityMode.NONE);
        f = new PlotFixture(plot);
        BufferedImage img = f.paint();
        assertTrue(count(img, 134, 100, 1, Color.GREEN) > 0);
        assertTrue(count(img, x(0), y(0.3), 0, Color.MAGENTA) > 0);

        PlotFixture.edt(() -> {
            // The setters replace the factory renderers, so the plain defaults bring back black
            // lines and RULE-coloured rules.
            plot.setRowRenderer(new ZaltaLioRowRenderer());
            plot.setColumnRenderer(new ZaltaLioColumnRenderer());
        });
        f.choose(0, "Reset all");
        img = f.paint();
        assertTrue(count(img, 134, 100, 1, BLACK) > 0);
        assertTrue(count(img, x(0), y(0.3), 0, RULE) > 0);
    }
}
