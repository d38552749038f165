/*
 * Shows a modal, plain About box over the given frame, with the config-driven About panel stacked
 * above the caller's update button.
 */
package vodb.gui;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import vodb.settings.Config;

public class AboutDialog {

    public AboutDialog(JFrame parent, Config config, JButton update) {
        Object[] aboutMessage = {new AboutPanel(config), update};
        // showMessageDialog blocks until the user closes the box, so this constructor returns only
        // after that.
        JOptionPane.showMessageDialog(parent, aboutMessage, "About " + config.getName(), JOptionPane.PLAIN_MESSAGE);
    }

}
