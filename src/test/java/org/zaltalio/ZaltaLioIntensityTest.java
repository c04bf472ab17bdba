/*
 * Checks the colours of row segments under each ZaltaLio.IntensityMode, set through the popup menu
 * and through setIntensityMode. It uses six rows where segment (1,10) is shared by four identical
 * rows and segment (2,30) by one. A second test records the intensity that each renderSegment call
 * receives, and a third checks the anchor colours and step size of ZaltaLioRowRenderer.RAINBOW.
 */
package org.zaltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.zaltalio.PlotFixture.count;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Job 9: lines coloured by how many rows share a segment, on a blue, green, red scale.
 */
public class ZaltaLioIntensityTest {
    private PlotFixture f;

    @After
    public void close() {
        if (f != null) {
            f.close();
        }
    }

    /** Segment (1,10) is shared by four rows and is drawn along y 352; segment (2,30) by one, through (182, 142). */
    private void assertColours(Color shared, Color single) {
        BufferedImage img = f.paint();
        // (150, 352) lies on the flat line from (102, 352) to (302, 352); radius 0 checks that one
        // pixel, while radius 1 allows for the slope of the other segment.
        assertTrue(count(img, 150, 352, 0, shared) > 0);
        assertTrue(count(img, 182, 142, 1, single) > 0);
    }

    @Test
    public void eachIntensityModeColoursTheLinesFromTheScale() {
        f = new PlotFixture("a:INT,b:DOUBLE", "1,10", "1,10", "1,10", "1,10", "2,30", "3,20");
        // The colour that the single-row segment must have once counts are compared over all
        // columns.
        Color quarter = new Color(0, 182, 73);
        assertColours(Color.RED, Color.BLUE);
        // The item for the mode already in use is not offered, and the default mode gives the same
        // colours as Per column, as checked below.
        assertFalse(f.hasItem(0, "Intensity mode", "Per column"));
        f.choose(0, "Intensity mode", "All columns");
        assertColours(Color.RED, quarter);
        f.choose(0, "Intensity mode", "None");
        // With no intensity, every line is drawn in black.
        assertColours(Color.BLACK, Color.BLACK);
        f.choose(0, "Intensity mode", "Per column");
        assertColours(Color.RED, Color.BLUE);

        // The setter must give the same colours as the menu choices.
        PlotFixture.edt(() -> f.plot.setIntensityMode(ZaltaLio.IntensityMode.NONE));
        assertColours(Color.BLACK, Color.BLACK);
        PlotFixture.edt(() -> f.plot.setIntensityMode(ZaltaLio.IntensityMode.GLOBAL));
        assertColours(Color.RED, quarter);
        assertEquals(ZaltaLio.IntensityMode.GLOBAL, f.plot.getIntensityMode());
    }

    @Test
    public void segmentsOfOneCountInAColumnPairAllGetTheLowestIntensity() {
        f = new PlotFixture("a:INT,b:DOUBLE", "1,10", "2,30", "3,20");
        List<Float> seen = new ArrayList<Float>();
        PlotFixture.edt(() -> {
            f.plot.setRowRenderer(new ZaltaLioRowRenderer() {
                @Override
                public void renderSegment(ZaltaLioColumn c1, ZaltaLioColumn c2, Graphics2D gr, int x1, int y1, int x2,
                        int y2, boolean isHighlighted, boolean isSelected, float intensity) {
                    // Called on the event thread; seen is read only after the edt task returns, so
                    // every call made during the task is counted.
                    seen.add(intensity);
                    super.renderSegment(c1, c2, gr, x1, y1, x2, y2, isHighlighted, isSelected, intensity);
                }
            });
            f.plot.setIntensityMode(ZaltaLio.IntensityMode.PER_COLUMN);
        });
        // Three rows with different values give three segments of one row each, and in PER_COLUMN
        // every one of them gets intensity 0.
        assertEquals(Arrays.asList(0f, 0f, 0f), seen);
    }

    @Test
    public void theScaleRunsBlueGreenYellowRedWithoutAJump() {
        Color[] scale = ZaltaLioRowRenderer.RAINBOW;
        // The anchors sit at indices 0, 21, 42 and 63; moving a channel by 255 over 21 steps takes
        // about 12.1 per step, so steps of at most 13 leave no jump.
        assertEquals(Color.BLUE, scale[0]);
        assertEquals(Color.GREEN, scale[21]);
        assertEquals(Color.YELLOW, scale[42]);
        assertEquals(Color.RED, scale[63]);
        for (int i = 1; i < scale.length; i++) {
            assertTrue("step " + i, Math.abs(scale[i].getRed() - scale[i - 1].getRed()) <= 13);
            assertTrue("step " + i, Math.abs(scale[i].getGreen() - scale[i - 1].getGreen()) <= 13);
            assertTrue("step " + i, Math.abs(scale[i].getBlue() - scale[i - 1].getBlue()) <= 13);
        }
    }
}
