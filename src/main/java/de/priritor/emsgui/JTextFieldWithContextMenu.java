/*
 * Gives a text field a right-click popup menu for cut, copy and paste. Each constructor calls
 * init(), which builds one popup per field and attaches a mouse listener that opens it. The menu
 * item actions and the enabling listener all work on the popup's invoker, which the mouse listener
 * sets just before showing the menu.
 */
package de.priritor.emsgui;

import de.priritor.emsc.lang.Xlate;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

/**
 *
 * The right (mouse) button can be used in this class
 * to show a context menu that allows cut, copy and paste
 * of the current selection.
 *
 */
public class JTextFieldWithContextMenu extends JTextField
{
	/**
	 * Shared by the mouse listener and the item actions, which cast its invoker to JTextComponent.
	 */
	JPopupMenu cutCopyPastePopup;


	//------------ Constructors that mimic super-class constructors but initialize internal variables --------
	JTextFieldWithContextMenu() { super(); init(); }
	JTextFieldWithContextMenu(int c) { super(c); init(); }
	JTextFieldWithContextMenu(String s) { super(s); init(); }
	JTextFieldWithContextMenu(String s,int c) { super(s,c); init(); }

	/*
	 * Creates the context menu of this field and shows it on right click
	 */
	private void init()
	{
		cutCopyPastePopup = createCutCopyPastePopupMenu();
		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				// The modifiers must equal BUTTON3_MASK exactly, so a right click with a key such
				// as Shift held yields a different value and opens no menu.
				switch (e.getModifiers())
				{
					case InputEvent.BUTTON3_MASK: // right click
						// The item actions and the enabling listener read the invoker, so it is
						// set before the menu is shown.
						cutCopyPastePopup.setInvoker(e.getComponent());
						cutCopyPastePopup.show(e.getComponent(), e.getX(), e.getY());
						break;
				}
			}
		});

	}


	private JMenuItem getMICopy()
	{
		JMenuItem mi = new JMenuItem(Xlate.get("CM_Copy"));
		// Acts on the popup's invoker rather than on this field directly.
		mi.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				((JTextComponent)cutCopyPastePopup.getInvoker()).copy();
			}
		});
		return mi;
	}

	private JMenuItem getMICut()
	{
		JMenuItem mi = new JMenuItem(Xlate.get("CM_Cut"));
		mi.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				((JTextComponent)cutCopyPastePopup.getInvoker()).cut();
			}
		});
		return mi;
	}

	private JMenuItem getMIPaste()
	{
		JMenuItem mi = new JMenuItem(Xlate.get("CM_Paste"));
		mi.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				((JTextComponent)cutCopyPastePopup.getInvoker()).paste();
			}
		});
		return mi;
	}

	private JPopupMenu createCutCopyPastePopupMenu()
	{
		final JPopupMenu pm = new JPopupMenu();

		// Declared final so the popup listener below can reach them and toggle them.
		final JMenuItem pm_cut   = getMICut();
		final JMenuItem pm_copy  = getMICopy();
		final JMenuItem pm_paste = getMIPaste();

		// create elements
		pm.add(pm_cut);
		pm.add(pm_copy);
		pm.add(pm_paste);

		// enable the items depending on selection and clipboard content
		pm.addPopupMenuListener(new PopupMenuListener()
		{
			public void popupMenuCanceled(PopupMenuEvent e) {}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				JTextComponent jtc = (JTextComponent)pm.getInvoker();
				// Selection 3..7 gives 4, which enables cut and copy; with no selection, start
				// equals end, so both are disabled.
				boolean enableCutCopy = (jtc.getSelectionEnd() - jtc.getSelectionStart()) > 0;
				// Paste is enabled whenever the clipboard returns any contents, whatever their
				// data flavor.
				boolean enablePaste = (Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null) != null);
				pm_cut.setEnabled(enableCutCopy);
				pm_copy.setEnabled(enableCutCopy);
				pm_paste.setEnabled(enablePaste);
			}
		});

		return pm;
	}
}
