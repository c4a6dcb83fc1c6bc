/*
 * Adds a right-click menu with cut, copy and paste to a text area. Every constructor calls init,
 * which builds one popup for the area and a mouse listener that shows it. The menu items act on
 * the popup's invoker. Just before the popup shows, a listener enables each item according to the
 * current selection and clipboard.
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
import javax.swing.JTextArea;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

/**
 * JTextArea, but with a mouse popup for copy&cut&paste.
 */
public class JTextAreaWithContextMenu extends JTextArea {

    /**
     * One popup per text area, shared by the listener in init and all three items.
     */
    JPopupMenu cutCopyPastePopup;

    /**
     * The constructors are package-private, so only classes in this package can create or extend
     * this class.
     */
    JTextAreaWithContextMenu() {
        // Default constructor for JTextArea, but with a context menu
        super();
        init();
    }

    JTextAreaWithContextMenu(int rows, int columns) {
        super(rows, columns);
        init();
    }

    JTextAreaWithContextMenu(String contents) {
        super(contents);
        init();
    }

    JTextAreaWithContextMenu(String contents, int rows, int columns) {
        super(contents, rows, columns);
        init();
    }

    private void init() {
        cutCopyPastePopup = createCutCopyPastePopupMenu();
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Modifiers are compared for equality, so the menu opens only for a right press
                // with no other modifier; shift with right-click gives a different value and falls
                // to default.
                switch(e.getModifiers()) {
                    case InputEvent.BUTTON3_MASK:
                        // The invoker set here is what the item actions and the visibility
                        // listener cast back to JTextComponent.
                        cutCopyPastePopup.setInvoker(e.getComponent());
                        cutCopyPastePopup.show(e.getComponent(), e.getX(), e.getY());
                        break;
                    default:
                            break;
                }
            }
        });
    }

    /**
     * Each item acts on the popup's invoker rather than on this area, casting it to
     * JTextComponent; its copy, cut and paste go through the system clipboard.
     */
    private JMenuItem getMICopy() {
        JMenuItem mi = new JMenuItem(Xlate.get("CM_Copy"));
        mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ((JTextComponent)cutCopyPastePopup.getInvoker()).copy();
            }
        });
        return mi;
    }

    private JMenuItem getMICut() {
        JMenuItem mi = new JMenuItem(Xlate.get("CM_Cut"));
        mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ((JTextComponent)cutCopyPastePopup.getInvoker()).cut();
            }
        });
        return mi;
    }

    private JMenuItem getMIPaste() {
        JMenuItem mi = new JMenuItem(Xlate.get("CM_Paste"));
        mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ((JTextComponent)cutCopyPastePopup.getInvoker()).paste();
            }
        });
        return mi;
    }

    private JPopupMenu createCutCopyPastePopupMenu() {
        JPopupMenu pm = new JPopupMenu();

        // These are final so the anonymous listener below can reach them.
        final JMenuItem pm_cut = getMICut();
        final JMenuItem pm_copy = getMICopy();
        final JMenuItem pm_paste = getMIPaste();

        pm.add(pm_cut);
        pm.add(pm_copy);
        pm.add(pm_paste);

        // Enable or disable the menu entries depending on the existence
        // of a selection and of clipboard contents
        pm.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuCanceled(PopupMenuEvent e) { }
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }

            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                JTextComponent jtc = (JTextComponent)pm.getInvoker();
                // A selection from 3 to 7 gives length 4 and enables cut and copy; a bare caret
                // gives 0 and disables them.
                boolean enableCutCopy = ((jtc.getSelectionEnd() - jtc.getSelectionStart()) > 0);
                // Any clipboard content enables Paste, whether or not it holds text.
                boolean enablePaste = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null) != null;
                pm_cut.setEnabled(enableCutCopy);
                pm_copy.setEnabled(enableCutCopy);
                pm_paste.setEnabled(enablePaste);
            }
        });

        return pm;
    }
}
