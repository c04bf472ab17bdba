/*
 * Gathers the package's fixed drawing settings as interface fields, which Java makes public,
 * static and final: pixel sizes, intensity levels, colours, alpha composites, fonts, and number
 * and date formats. Each value is built once when the interface is initialised, and every reader
 * gets that same object. The format objects are mutable, so changing a pattern on one changes it
 * for every user.
 */
package org.zaltalio;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

interface ZaltaLioConstants
{
    /** radius around a coordinates that will be still considered as a hit */
    int MOUSE_PRECISION                = 6; //pixels

    int MARGIN                         = 4; //pixels
    int THROTTLE_HEIGHT                = 12;
    int THROTTLE_WIDTH                 = 6;
    int TIC_LENGTH                     = 4;
    int HEADER_HEIGHT                  = 20;
    int FOOTER_HEIGHT                  = 20;
    int TITLE_HEIGHT                   = 16;
    int ZOOM_BAR_HEIGHT                = 8;
    int CURSOR_SIZE                    = 20;
    int CURSOR_RADIUS                  = 3;

    /**
     * Intensity levels stored as shorts: 32767 is the largest value a short can hold, and the
     * selected level of 2 ranks above the unselected level of 1.
     */
    short MAX_INTENSITY                = Short.MAX_VALUE;
    short SEL_INTENSITY                = 2;
    short UNSEL_INTENSITY              = 1;

    Color COL_BKG                      = new Color(255, 255, 230);
    Color COL_ZOOM_BKG                 = new Color(230, 230, 255);
    Color COL_ZOOM_DARK_BKG            = new Color(150, 150, 255);
    Color RULE_COLOR                   = new Color(0, 0, 100);
    Color THROTTLE_BG                  = Color.WHITE;
    /**
     * Reuses the very same Color instance as RULE_COLOR, so the throttle foreground always matches
     * the rule.
     */
    Color THROTTLE_FG                  = RULE_COLOR;
    Color TITLE_TEXT_COLOR             = Color.BLACK;
    Color TITLE_TEXT_COLOR_X           = new Color(150, 0, 0);
    Color TITLE_TEXT_COLOR_Y           = new Color(0, 150, 0);
    Color TITLE_TEXT_COLOR_Z           = new Color(0, 0, 150);
    Color TITLE_CURSOR_BG              = new Color(150, 150, 255);
    Color TITLE_CURSOR_FG              = new Color(50, 50, 255);
    Color HEADER_TEXT_COLOR            = Color.BLACK;
    Color HOR_CURSOR_COLOR             = new Color(0, 100, 0);
    Color HOR_CURSOR_HLIGHT            = new Color(0, 100, 0);
    Color SELECTION_COLOR              = new Color(100, 255, 100);
    Color THR_CURSOR_COLOR             = new Color(200, 200, 200);
    Color THR_CURSOR_HLIGHT            = Color.BLACK;
    Color UNVISIBLE_AREA_BG            = new Color(230, 230, 230);

    /**
     * Both composites draw the source over the destination, labels at 60 percent opacity and
     * selections at 40 percent.
     */
    AlphaComposite LABEL_COMPOSITE     = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f);
    AlphaComposite SELECTION_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f);

    Font LABEL_FONT                    = new Font("Arial", Font.BOLD, 10);
    Font TITLE_FONT                    = new Font("Arial", Font.BOLD, 12);
    Font MENU_FONT                     = new Font("Arial", Font.PLAIN, 14);

    /**
     * Examples with the default half-even rounding: 1234.56 gives 1235 here; 12.34 gives 12.3 and
     * 0.5 gives .5 in BIG; 0.0001234 gives 0.00012 in SMALL and 1.234E-04 in TINY.
     */
    DecimalFormat HUGE_DOUBLE_FORMAT   = new DecimalFormat("#");
    DecimalFormat BIG_DOUBLE_FORMAT    = new DecimalFormat("#.0");
    DecimalFormat SMALL_DOUBLE_FORMAT  = new DecimalFormat("0.#####");
    DecimalFormat TINY_DOUBLE_FORMAT   = new DecimalFormat("0.#####E00");
        
    SimpleDateFormat DATE_FORMAT       = new SimpleDateFormat("yyyy/MM/dd HH:mm");
}
