/*
 * Builds the About content from a Config: a classpath icon above an HTML label with description,
 * version, date and licence lines, centred by a GridBag layout.
 */
package vodb.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import vodb.settings.Config;

public class AboutPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public AboutPanel(Config config) {

        // getResource resolves the configured path relative to this class, so a leading slash
        // makes it an absolute classpath location.
        JLabel iconLabel = new JLabel(new ImageIcon(getClass().getResource(config.getIconPath())));

        // JLabel renders text that starts with <html> as HTML, so the align attributes centre the
        // heading and paragraphs.
        String msg = "<html><h2 align=\"center\">" + config.getDescription() + "</h2>"    
                + "<p align=\"center\"><b>Version " + config.getVersion() + "</b><br>"
                + config.getDate().toString() + "<br>"
                + "<br>"
                + "<p align=\"center\">The GNU General Public License (GPL-2.0)<br>"
                + "Version 2<br>"
                + "June 1991<br>"
                + "<br>"
                + "Northfield Research Lab<br>"
                + "Southfield Research Lab<br>"
                + "<p>";

        JLabel textLabel= new JLabel(msg);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(iconLabel, BorderLayout.NORTH);
        panel.add(textLabel, BorderLayout.CENTER);

        // One child with default GridBag constraints keeps the inner panel at its preferred size,
        // centred when the dialog is larger.
        GridBagConstraints constraints = new GridBagConstraints();        
        setLayout(new GridBagLayout());
        add(panel, constraints);
    }    
}
