package djbo.hlpt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * Presents a button with an icon. The action fires when the mouse is released
 * over the button and, once the key listener is installed, on a typed Enter or
 * Space key; the button is then deselected again.
 */
final class HIconSingleClickBtn extends MouseAdapter {
	
	private final JToggleButton button;
	private ActionListener listener;
	
	HIconSingleClickBtn(Icon icon, int w, int h) {
		button = new JToggleButton(icon);
		
		UIUtils.sizeButton(button, w, h);
		
		button.addMouseListener(this);
	}
	
	final void setActionListener(ActionListener listener) { this.listener = listener; }
	
	final void installKeyListener() {
		button.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyTyped(KeyEvent e) {
				char c = e.getKeyChar();
				
				// Enter and Space trigger the action, as a mouse release does.
				if (c == '\n' || c == ' ') click();
			}
		});
	}
	
	final void setToolTip(String text) { button.setToolTipText(text); }
	final String getToolTip() { return button.getToolTipText(); }
	
	final AbstractButton getButton() { return button; }
	
	final Icon getIcon() { return button.getIcon(); }
	
	final void setEnabled(boolean b) { button.setEnabled(b); }
	final void setVisible(boolean b) { button.setVisible(b); }
	
	final void click() {
		// doClick gives the pressed feedback; the action fires separately here because the action
		// listener is not attached to the button.
		button.doClick();
		fireAction();
	}
	
	final boolean hasFocus() { return button.hasFocus(); }
	
	@Override
	public final void mouseExited(MouseEvent e) { button.setSelected(false); }
	
	@Override
	public final void mouseReleased(MouseEvent e) {
		// The action fires only if the release happens with the pointer still over the button.
		if (button.isEnabled() && button.getMousePosition() != null) fireAction();
	}
	
	private void fireAction() {
		if (listener != null) listener.actionPerformed(
				new ActionEvent(this, 0, "")
		);
		
		// The toggle is reset after each action so it acts like a push button.
		button.setSelected(false);
	}
}
