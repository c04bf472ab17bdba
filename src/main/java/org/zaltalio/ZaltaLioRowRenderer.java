/*
 * Draws one line segment of a row between two columns and chooses row colours: highlighted rows
 * get a thick blue line, selected rows get red, and other rows get black or, when the intensity is
 * not negative, one of 64 precomputed rainbow colours. Both drawing and getRowColor read colours
 * through the getters, so a subclass that overrides a getter changes both.
 */
package org.zaltalio;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class ZaltaLioRowRenderer {
	private Stroke _thickLine      = new BasicStroke(2);
	
	public void renderSegment(final ZaltaLioColumn col1, final ZaltaLioColumn col2, Graphics2D gr, int x1, int y1, int x2, int y2, boolean isHighlighted, boolean isSelected, float intensity)
	{
		if (isHighlighted)
			{
				gr.setPaint(getHighlightColor());
				Stroke s = gr.getStroke();
				// Swaps in the 2-pixel stroke only for this line and restores the caller's stroke
				// afterwards.
				gr.setStroke(_thickLine);
				gr.drawLine(x1, y1, x2, y2);
				gr.setStroke(s);
			}
			else
			{
				if (isSelected)
					{
						gr.setPaint(getSelectionColor());
					}
				else
					if (intensity < 0) gr.setPaint(getDefaultRowColor());
					else
						{
							// Clamping to 1 keeps the index inside the table: 0.5 / (1/63) = 31.5
							// gives index 31, and 1 gives the last index, 63.
							if (intensity > 1) intensity = 1;
							gr.setPaint(RAINBOW[(int) (intensity / INTENSITY_STEP)]);
						}
				
				gr.drawLine(x1, y1, x2, y2);
			}
	}

	public Color getRowColor(ZaltaLioRow row, ZaltaLioColumn col) {
		if (row.isHighlighted())
			return getHighlightColor();
		else if (row.isSelected())
			return getSelectionColor();
		else return getDefaultRowColor();
	}

	public Color getHighlightColor() {
		return HIGHLIGHT_COLOR;
	}
	public Color getSelectionColor() {
		return SELECTED_COLOR;
	}
	public Color getDefaultRowColor() {
		return UNSELECTED_COLOR;
	}

	protected static final Color HIGHLIGHT_COLOR   = new Color(0, 0, 255);	
	protected static final Color SELECTED_COLOR    = Color.RED;
	protected static final Color UNSELECTED_COLOR  = Color.BLACK;

	protected static final Color          RAINBOW[] = new Color[64];
	protected static final AlphaComposite TRANSPARENCY[] = new AlphaComposite[64];
	// for use with intensity
	protected static final int   INTENSITY_RANGE_COUNT   = 64;
	protected static final float FRAC                = 1f / 3f;
    protected static final float INTENSITY_STEP          = 1f / (INTENSITY_RANGE_COUNT - 1);

	static
		{
			float intensity;
			float r, g, b;

			for (int i = 0; i < INTENSITY_RANGE_COUNT; i++) 
				{
					// Steps from 0 to 1 in 64 stops across three bands: blue fading into green,
					// then green with red rising to yellow, then red with green falling away,
					// while alpha rises from 0 to 1 alongside.
					intensity = i * INTENSITY_STEP;
					r = 0;
					g = 0;
					b = 0;
					if (intensity < FRAC)
						{
							b = (FRAC - intensity) / FRAC;
							g = 1 - b;
						} 
					else if (intensity < 2 * FRAC)
						{
							g = 1;
							r = (intensity - FRAC) / FRAC;
						} 
					else
						{
							r = 1;
							g = (1 - intensity) / FRAC;
						}

					RAINBOW[i] = new Color(r, g, b);
					TRANSPARENCY[i] = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) i / (INTENSITY_RANGE_COUNT - 1));
				}
		}			

}
