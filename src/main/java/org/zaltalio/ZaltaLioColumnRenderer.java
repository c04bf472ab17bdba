/*
 * Paints the parts of one column onto a Graphics2D at pixel rectangles chosen by the caller: the
 * body with shaded throttled areas, a centred title, header and footer labels, throttle triangles,
 * a zoom bar and the rule with tics and value labels. Values are turned into label text by
 * magnitude for doubles, by a date format for dates, and by toString otherwise. Colours and fonts
 * come from ZaltaLioConstants through per-column getters, so each part's look can change without
 * touching the drawing code. The throttle shapes are shared fields that are moved to the target
 * point and back on each call.
 */
package org.zaltalio;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.util.Date;

public class ZaltaLioColumnRenderer implements ZaltaLioConstants{
    ////////////////////////////////////////////////////////////////////////////
    public String columnObjectToString(ZaltaLioColumn col, Object obj){
        if(obj == null)
            return "?";
        // Chosen by absolute value: below 1e-4 the tiny format, below 10 the small, below 1000 the
        // big, otherwise the huge; -3 uses the small format and keeps its sign.
        if(obj instanceof Double){
            double v = ((Double)obj).doubleValue();
            // the format is chosen by magnitude, the sign is kept
            double d = Math.abs( v );
            if(d == 0.)
                return "0";
            if(d < 1e-4)
                return TINY_DOUBLE_FORMAT.format( v );
            if(d < 10.)
                return SMALL_DOUBLE_FORMAT.format( v );
            if(d < 1000.)
                return BIG_DOUBLE_FORMAT.format( v );
            return HUGE_DOUBLE_FORMAT.format( v );
        }
        if(obj instanceof Date){
            Date d = (Date)obj;
            return DATE_FORMAT.format( d );
        }
        return obj.toString();
    }
    ////////////////////////////////////////////////////////////////////////////////
    public void renderBody(ZaltaLioColumn col, Graphics2D gr, int x, int y, int width, int height){
        // With height 100, an upper throttle of .8 and a lower of .1, the top 20 and bottom 10
        // pixels are shaded, and the body fills the 70 pixels starting 20 below y.
        int y1 = y, h = height;
        if(col.getUpperThrottlePosition() < 1.){
            int hh = (int)(height * (1. - col.getUpperThrottlePosition()) + 0.5);
            h -= hh;
            gr.setPaint( getUnvisibleAreaBg( col ) );
            gr.fillRect( x, y, width, hh );
            y1 += hh;
        }
        if(col.getLowerThrottlePosition() > 0.){
            int hh = (int)(height * col.getLowerThrottlePosition() + 0.5);
            h -= hh;
            gr.setPaint( getUnvisibleAreaBg( col ) );
            gr.fillRect( x, y+height-hh, width, hh );
        }
        gr.setPaint( getColumnBackground( col ) );
        gr.fillRect( x, y1, width, h);
    }
    ////////////////////////////////////////////////////////////////////////////////
    public void renderTitle(ZaltaLioColumn col, Graphics2D gr, int x, int y, int width, int height){
         // Metrics are taken for the title font itself, so the centring is right before the font
         // is set.
         Font f = getTitleFont();
         FontMetrics mtx = gr.getFontMetrics( f );
         String title = col.getName();
         // A column with a role is titled with the role first, as in X=name.
         if(col.getRole() != ZaltaLioColumn.Role.NONE)
            title = "" + col.getRole() + "=" + col.getName();
         int sw = mtx.stringWidth( title );
         gr.setFont( f );
         // The baseline is one font size below y, so the text hangs inside the title area.
         gr.drawString( title, x + (width - sw) / 2, y + f.getSize() );
    }
    ////////////////////////////////////////////////////////////////////////////////
    public void renderHeader(ZaltaLioColumn col, Graphics2D gr, String label, int x, int y, int width, int height){
        if(label == null)
            return;
        Font f = getHeaderFont();
        FontMetrics mtx = gr.getFontMetrics( f );
        int sw = mtx.stringWidth( label );
        gr.setFont( f );
        // The baseline is one pixel above y, so the header sits just above the given point.
        gr.drawString( label, x + (width - sw) / 2, y - 1 );
    }
    ////////////////////////////////////////////////////////////////////////////////
    public void renderFooter(ZaltaLioColumn col, Graphics2D gr, String label, int x, int y, int width, int height){
        if(label == null)
            return;
        Font f = getHeaderFont();
        FontMetrics mtx = gr.getFontMetrics( f );
        int sw = mtx.stringWidth( label );
        gr.setFont( f );
        // The baseline lies a font size plus one below y, so the footer hangs below the point.
        gr.drawString( label, x + (width - sw) / 2, y + f.getSize() + 1 );
    }
    ////////////////////////////////////////////////////////////////////////////////
    public void renderUpperThrottle(ZaltaLioColumn col, Graphics2D gr, int x, int y){
        // The triangle is moved to the target, painted, and moved back so the shared shape stays
        // anchored at the origin for the next call.
        _upperThrottleShape.translate( x, y );
        gr.setPaint( getThrottleBg(col) );
        gr.fill( _upperThrottleShape );
        gr.setPaint( getThrottleFg(col) );
        gr.draw( _upperThrottleShape );
        _upperThrottleShape.translate( -x, -y );
    }
    ////////////////////////////////////////////////////////////////////////////////
    public void renderLowerThrottle(ZaltaLioColumn col, Graphics2D gr, int x, int y){
        _lowerThrottleShape.translate( x, y );
        gr.setPaint( getThrottleBg(col) );
        gr.fill( _lowerThrottleShape );
        gr.setPaint( getThrottleFg(col) );
        gr.draw( _lowerThrottleShape );
        _lowerThrottleShape.translate( -x, -y );
    }
    ////////////////////////////////////////////////////////////////////////////////
    public void renderZoomBar(ZaltaLioColumn col, Graphics2D gr, int x, int y, int width, int height, double from, double to){
        // Drawn only for a zoomed column, as a frame with the visible share from..to filled
        // inside.
        if(! col.isZoomed())
            return;
        gr.setPaint( this.getBasicColumnBackground( col ) );
        gr.fillRect( x, y, width, height );
        gr.setPaint(Color.GRAY);
        gr.drawRect( x, y, width, height );
        
        gr.setPaint( this.getZoomedColumnBackground( col ) );
        // from and to are fractions of the width; width 100 with .2 to .5 gives a 30 pixel fill
        // starting 20 in. The fill is at least 1 pixel wide and starts off the frame's left edge.
        int dx = (int)((to - from) * width + 0.5);
        if(dx == 0)
            dx = 1;
        int x1 = x + (int)(from * width + 0.5);
        if(x1 == x)
            x1 = x + 1;
        gr.fillRect( x1, y+1, dx, height - 1);
    }
    ////////////////////////////////////////////////////////////////////////////////
    public void renderRule(ZaltaLioColumn col, Graphics2D gr, int x, int y1, int y2){
        // The rule is three pixels wide, centred on x.
        gr.drawLine( x - 1, y1, x - 1, y2 );
        gr.drawLine( x, y1, x, y2 );
        gr.drawLine( x + 1, y1, x + 1, y2 );
        Object[] data = col.getValues();
        if(data == null)
            return;
        double[] pos = col.getValuePositions();
        // With y1 0 and y2 100, dy is 101, so position 1 maps to 0 and position 0 to 100.
        int dy = y2 - y1 + 1;
        int lasty = y2;
        Paint paint = gr.getPaint();
        for(int i = 0; i < pos.length; i++){
            double p = pos[i];
            // Tics outside the throttles are not drawn.
            if(p < col.getLowerThrottlePosition() || p > col.getUpperThrottlePosition())
                continue;
            //invert Y: position 1 is at the top of the rule
            int y = y1 + (int)((1. - p) * dy - 0.5);
            gr.drawLine( x - TIC_LENGTH, y, x + TIC_LENGTH, y);
            gr.drawLine( x - TIC_LENGTH, y + 1, x + TIC_LENGTH, y + 1);
            Object label = data[i];
            if(label == null)
                continue;
            String str = columnObjectToString( col, label );
            if(str == null)
                continue;
            Font f = _headerFont;
            int yy = y + f.getSize() / 2;
            // Positions rise, so labels are placed bottom to top; a label is skipped unless it is
            // a font size plus two clear of the last drawn label and of the top end.
            if( lasty - yy < f.getSize() + 2 || yy - y1 < f.getSize() + 2 )
                continue;

            FontMetrics mtx = gr.getFontMetrics( f );
            int sw = mtx.stringWidth( str );
            gr.setFont( f );
            int x1 = x - sw - TIC_LENGTH;
            lasty = yy;
            // The label background is drawn with the translucent composite; the text is then drawn
            // with Src in the paint in effect on entry.
            gr.setComposite( LABEL_COMPOSITE );
            gr.setPaint( this.getLabelBg( col ) );
            gr.fillRect( x1 - 1, yy - f.getSize() - 1, sw + 2, f.getSize() + 2 );
            gr.setPaint( paint );
            gr.setComposite( AlphaComposite.Src );
            gr.drawString( str, x1, yy - 1 );
        }
    }
    //////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////
    public Font getTitleFont(){ return _titleFont; }
    ////////////////////////////////////////////////////////////////////////////////
    public Font getHeaderFont(){ return _headerFont; }
    ////////////////////////////////////////////////////////////////////////////////
    public Color getColumnBackground(ZaltaLioColumn col){ 
        // Without a column the background is white; otherwise zoomed and unzoomed columns get
        // different colours.
        return col == null ? Color.WHITE :  
            col.isZoomed() ? getZoomedColumnBackground(col) : getBasicColumnBackground(col);
    }
    public Color getZoomedColumnBackground(ZaltaLioColumn col){
        return COL_ZOOM_BKG;
    }
    public Color getBasicColumnBackground(ZaltaLioColumn col){
        return COL_BKG;
    }
    public Color getUnvisibleAreaBg(ZaltaLioColumn col){ return UNVISIBLE_AREA_BG; }
    public Color getThrottleBg(ZaltaLioColumn col){ return THROTTLE_BG; }
    public Color getThrottleFg(ZaltaLioColumn col){ return THROTTLE_FG; }
    public Color getBackgroundColor(ZaltaLioColumn col){ return Color.WHITE; }
    public Color getLabelBg(ZaltaLioColumn col){ return Color.WHITE; }
    public Color getRuleColor( ZaltaLioColumn col) { return RULE_COLOR; }
    public Color getTitleTextColor(ZaltaLioColumn col){
        // Each role has its own title colour; NONE uses the default.
        switch(col.getRole()){
            case X: return TITLE_TEXT_COLOR_X;
            case Y: return TITLE_TEXT_COLOR_Y;
            case Z: return TITLE_TEXT_COLOR_Z;
            default: return TITLE_TEXT_COLOR;
        }
    }
    public Color getTitleCursorFg( ZaltaLioColumn col) { return TITLE_CURSOR_FG; }
    public Color getTitleCursorBg( ZaltaLioColumn col) { return TITLE_CURSOR_BG; }
    public Color getVerticalSelectionColor(ZaltaLioColumn col){ return SELECTION_COLOR; }
    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    private Polygon _upperThrottleShape = new Polygon(THX, THUY, 3);
    private Polygon _lowerThrottleShape = new Polygon(THX, THLY, 3);
    private final static Font _titleFont = TITLE_FONT;
    private final static Font _headerFont = LABEL_FONT;
    private static final int THROTTLE_DY = 10;
    private static final int[] THX  = {0, -6, 6};
    private static final int[] THUY = {0, -THROTTLE_DY, -THROTTLE_DY};
    private static final int[] THLY = {0, THROTTLE_DY, THROTTLE_DY};
}
