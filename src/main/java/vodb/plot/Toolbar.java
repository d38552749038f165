/*
 * Arranges toolbar buttons in a row of three sub-panels (left, middle, right) inside one panel.
 * Buttons are built from an icon path, action command, listener and tooltip, then placed into one
 * of the sub-panels. The outer layout and the three inner layouts share one alignment. The
 * alignment constructor sets it before the panels are added.
 */
package vodb.plot;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Toolbar extends JPanel{
	public static final long serialVersionUID = 42;
	
	/**
	 * The default constructor packs the three panels toward the leading edge with no gaps.
	 */
	private FlowLayout flowLayout = new FlowLayout(FlowLayout.LEADING, 0, 0);
	
	/**
	 * Each inner panel has its own zero-gap FlowLayout, so components within a panel sit flush.
	 * The TRAILING default is replaced when the alignment constructor runs.
	 */
	private FlowLayout leftFlowLayout = new FlowLayout(FlowLayout.TRAILING, 0, 0);
	private FlowLayout middleFlowLayout = new FlowLayout(FlowLayout.TRAILING, 0, 0);
	private FlowLayout rightFlowLayout = new FlowLayout(FlowLayout.TRAILING, 0, 0);
	
	private JPanel toolbarPanelLeft = new JPanel(leftFlowLayout);
	private JPanel toolbarPanelMiddle = new JPanel(middleFlowLayout);
	private JPanel toolbarPanelRight = new JPanel(rightFlowLayout);
	
	public Toolbar(){
		addComponents();
	}
	
	/**
	 * alignment is a FlowLayout constant such as FlowLayout.LEFT or FlowLayout.CENTER, and it is
	 * applied to all four layouts.
	 */
	public Toolbar(int alignment){
		setAlignment(alignment);
		
		addComponents();
	}
	
	/**
	 * Adding the panels left, middle, right fixes their order in the row, and each constructor
	 * calls this once.
	 */
	private void addComponents(){
		//setup the toolbar
		setLayout(flowLayout);
		add(toolbarPanelLeft);
		add(toolbarPanelMiddle);
		add(toolbarPanelRight);
	}
	
	private void setAlignment(int alignment){
		flowLayout.setAlignment(alignment);
		leftFlowLayout.setAlignment(alignment);
		middleFlowLayout.setAlignment(alignment);
		rightFlowLayout.setAlignment(alignment);
	}
	
	/**
	 * Loads the icon from imagePath and wires the listener and command into a new button. The
	 * button is returned without being added to any panel, so the caller places it.
	 */
	public JButton addButton(ActionListener actionListener, String imagePath, String actionCommand, String tooltip){
		JButton button = new JButton( new ImageIcon(imagePath));
		button.setActionCommand(actionCommand);
		button.addActionListener(actionListener);
		button.setToolTipText(tooltip);
		return button;
	}
	
	/**
	 * Accepts any component, not only a button, and sets its tooltip before adding it to the left
	 * panel.
	 */
	public void addToolbarComponentButtonLeft(JComponent component, String tooltip){
		component.setToolTipText(tooltip);
		toolbarPanelLeft.add(component);
	}
	
	public JButton addToolbarButtonLeft(ActionListener actionListener, String imagePath, String actionCommand, String tooltip){
		JButton button = addButton(actionListener, imagePath, actionCommand, tooltip);
		toolbarPanelLeft.add(button);
		return button;
	}
	
	public JButton addToolbarButtonMiddle(ActionListener actionListener, String imagePath, String actionCommand, String tooltip){
		JButton button = addButton(actionListener, imagePath, actionCommand, tooltip);
		toolbarPanelMiddle.add(button);
		return button;
	}
	
	public JButton addToolbarButtonRight(ActionListener actionListener, String imagePath, String actionCommand, String tooltip){
		JButton button = addButton(actionListener, imagePath, actionCommand, tooltip);
		toolbarPanelRight.add(button);
		return button;
	}
	
	/**
	 * A label of three spaces acts as a fixed gap between middle buttons.
	 */
	public void addSpaceMiddle(){
		toolbarPanelMiddle.add(new JLabel("   "));
	}
	
	/**
	 * Removes only from the middle panel, and a button held by another panel is left where it is.
	 */
	public void removeToolbarButtonMiddle(JButton button){
		toolbarPanelMiddle.remove(button);
	}
}
