/*
 * Defines a Metal look-and-feel theme with teal-tinted primary colours, grey-green secondary
 * colours and 12-point sans-serif UI fonts. It also offers static colour and font constants that
 * other GUI code can fetch directly. The overridden getters hand Metal the instance fields, while
 * the static getters do not depend on any theme instance.
 */
package vodb.gui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

public class Theme extends DefaultMetalTheme{
    
    /**
     * Primary colours go from darkest (primary1) to lightest (primary3), as Metal expects; e.g.
     * primary2 = (128,192,192) sits between the other two in every channel.
     */
    private final ColorUIResource primary1 = new ColorUIResource(102, 153, 153);
    private final ColorUIResource primary2 = new ColorUIResource(128, 192, 192);
    private final ColorUIResource primary3 = new ColorUIResource(159, 235, 235);
    
    @Override
    protected ColorUIResource getPrimary1() { return primary1; }
    @Override
    protected ColorUIResource getPrimary2() { return primary2; }
    @Override
    protected ColorUIResource getPrimary3() { return primary3; }
    
    /**
     * Secondary colours likewise never darken from secondary1 to secondary3, e.g. green rises 175,
     * 185, 235 and red stays 170 before rising to 225.
     */
    private final ColorUIResource secondary1 = new ColorUIResource(170, 175, 175);
    private final ColorUIResource secondary2 = new ColorUIResource(170, 185, 185);
    private final ColorUIResource secondary3 = new ColorUIResource(225, 235, 233);
    
    @Override
    protected ColorUIResource getSecondary1() { return secondary1; }
    @Override
    protected ColorUIResource getSecondary2() { return secondary2; }
    @Override
    protected ColorUIResource getSecondary3() { return secondary3; }
    
    /**
     * A static colour, RGB (245,210,215), handed out as the same instance on every call.
     */
    private static Color orange = new Color(245,210,215);
    public static Color getOrange() { return orange; }
    
    /**
     * These fixed 16-, 14- and 10-point fonts are returned directly by static getters rather than
     * through the theme's font hooks.
     */
    private static final Font headerFont = new Font(Font.SANS_SERIF, Font.BOLD, 16);
    private static final Font subHeaderFont = new Font(Font.SANS_SERIF, Font.BOLD, 14);
    private static final Font smallTextFont = new Font(Font.SANS_SERIF, Font.PLAIN, 10);

    public static Font getHeaderFont() { return headerFont; }
    public static Font getSubHeaderFont() { return subHeaderFont; }
    public static Font getSmallFont() { return smallTextFont; }

    private final Font controlTextFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    private final Font systemTextFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    private final Font userTextFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    private final Font menuTextFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    private final Font windowTitleFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    private final Font subTextFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    
    @Override
    public FontUIResource getControlTextFont() { return new FontUIResource(controlTextFont); }
    @Override
    public FontUIResource getSystemTextFont() { return new FontUIResource(systemTextFont); }
    @Override
    public FontUIResource getUserTextFont() { return new FontUIResource(userTextFont); }
    @Override
    public FontUIResource getMenuTextFont() { return new FontUIResource(menuTextFont); }
    @Override
    public FontUIResource getWindowTitleFont() { return new FontUIResource(windowTitleFont); }
    @Override
    public FontUIResource getSubTextFont() { return new FontUIResource(subTextFont); }
    
    @Override
    public String getName() {
        // The display name Metal reports for this theme.
        return "Pan-STARRS Theme";
    }
}
