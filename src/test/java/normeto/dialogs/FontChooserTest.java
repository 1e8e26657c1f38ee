/*
 * Tests the font dialog, the OpenList component it is built from, and the mnemonics of the complex
 * operation dialog. show() registers a capture handler, queues the font dialog with invokeLater so
 * this thread stays free, and waits until the dialog appears. ok() clicks OK and waits for the
 * dialog to hide, after which the Font returned lands in chosen. Lists are reached through their
 * labels: a label's labelFor component is the text field, and that field's parent holds the
 * matching JList.
 */
package normeto.dialogs;

import static normeto.Gui.edt;
import static normeto.Gui.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import normeto.Gui;
import normeto.OpenList;
import normeto.text.PlainTextArea;

/**
 * The font dialog with its OpenList, and the complex operation dialog's mnemonics.
 */
public class FontChooserTest {
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * One-slot holder for the Font returned by showFontDialog, written on the event thread when
     * the dialog returns.
     */
    private final Font[] chosen = new Font[1];

    private Dialog show() throws Exception {
        Dialog[] dialog = new Dialog[1];
        java.util.concurrent.CompletableFuture<String> shown = Gui.onDialog("Font", d -> dialog[0] = d);
        // Queued with invokeLater rather than run through edt, so this thread can go on to wait
        // for the dialog while showFontDialog has not yet returned.
        SwingUtilities.invokeLater(() -> chosen[0] = FontChooser.showFontDialog(new JFrame(), new Font(Font.MONOSPACED, Font.PLAIN, 12)));
        shown.get(15, TimeUnit.SECONDS);
        return dialog[0];
    }

    private static JList<?> list(Dialog d, String title) {
        // Goes from the label to its text field, then to the field's parent, and searches that
        // container for its JList.
        return find(find(d, JLabel.class, title).getLabelFor().getParent(), JList.class, null);
    }

    private static void ok(Dialog d) throws Exception {
        edt(() -> find(d, JButton.class, "OK").doClick());
        // Waits until the dialog is no longer showing before the caller reads chosen[0].
        Gui.waitFor(() -> !d.isShowing());
    }

    @Test
    public void previewShowsTheSizeJustChosenInTheList() throws Exception {
        Dialog d = show();
        JList<?> sizes = list(d, "Size:");
        // Focus is moved to the size list and awaited, so the selection below is made while the
        // list, not the field, holds the focus.
        edt(() -> sizes.requestFocusInWindow());
        assertTrue(Gui.waitFor(sizes::hasFocus));
        edt(() -> {
            // The dialog opens at size 12, and the next row is expected to be 14, which the
            // preview label must show at once.
            sizes.setSelectedIndex(sizes.getSelectedIndex() + 1);
            assertEquals(14, find(d, JLabel.class, "Preview Font").getFont().getSize());
        });
        ok(d);
        assertEquals(14, chosen[0].getSize());
    }

    @Test
    public void aRowPressedWithTheFocusElsewhereIsTakenAndTypedTextIsKept() throws Exception {
        Dialog d = show();
        JList<?> sizes = list(d, "Size:");
        JTextField field = (JTextField) find(d, JLabel.class, "Size:").getLabelFor();
        edt(() -> {
            field.setText("1");
            KeyEvent typed = new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_1, '1');
            // The key listeners are called directly with a synthetic release of '1' instead of
            // posting a real key event; the list is then expected to select "10" while the field
            // keeps the typed "1".
            for (KeyListener l : field.getKeyListeners()) l.keyReleased(typed);
            assertEquals("10", sizes.getSelectedValue());
            assertEquals("1", field.getText());
            // Focus goes to OK, so the press below reaches the list while the focus is elsewhere.
            find(d, JButton.class, "OK").requestFocusInWindow();
            // Row 8 of the size list is expected to hold "20"; the press lands 2 pixels inside
            // that row's bounds.
            Rectangle row = sizes.getCellBounds(8, 8);
            sizes.dispatchEvent(new MouseEvent(sizes, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                                               InputEvent.BUTTON1_DOWN_MASK, row.x + 2, row.y + 2, 1, false, MouseEvent.BUTTON1));
            assertEquals("20", field.getText());
        });
        ok(d);
        assertEquals(20, chosen[0].getSize());
    }

    @Test
    public void withNoFamilyRowSelectedTheFieldsFamilyIsUsed() throws Exception {
        Dialog d = show();
        // With no family row selected, the family must come from the field, which still holds the
        // initial MONOSPACED.
        edt(() -> list(d, "Name:").clearSelection());
        ok(d);
        assertEquals(Font.MONOSPACED, chosen[0].getFamily());
    }

    @Test
    public void openListSortedModelAndGeometry() throws Exception {
        edt(() -> {
            OpenList openList = new OpenList("Title:");
            DefaultListModel<String> model = new DefaultListModel<>();
            model.addElement("b");
            model.addElement("a");
            // The true argument is expected to sort the model, so "b","a" becomes "a","b" and the
            // field shows the first entry, "a".
            openList.setModel(model, true);
            assertEquals("a", find(openList, JTextField.class, null).getText());
            openList.setBorder(new EmptyBorder(5, 5, 5, 5));
            openList.setSize(100, 200);
            openList.doLayout();
            JScrollPane scroll = find(openList, JScrollPane.class, null);
            // A 200-pixel-high component with a 5-pixel empty border gives the scroll pane a
            // bottom edge at 200 - 5 = 195.
            assertEquals(195, scroll.getY() + scroll.getHeight());
            assertTrue(openList.getMaximumSize().height > 0);
            assertTrue(openList.getMaximumSize().width > 0);
        });
    }

    @Test
    public void complexOperationDialogMnemonicsDiffer() throws Exception {
        // The text is selected, so the dialog opens with something to operate on.
        JTextComponent area = new PlainTextArea();
        edt(() -> {
            area.setText("text");
            area.selectAll();
        });
        HashSet<Integer> mnemonics = new HashSet<>();
        java.util.concurrent.CompletableFuture<String> dialog = Gui.onDialog("Perform complex operation", d -> {
            collect(d, mnemonics);
            find(d, JButton.class, "Cancel").doClick();
        });
        edt(() -> ComplexOperationChooser.showComplexOperationDialog(new JFrame(), area));
        dialog.get(15, TimeUnit.SECONDS);
    }

    /**
     * Walks the container tree recursively and adds each button's mnemonic to one set; a repeated
     * value fails with that button's text. Two buttons without a mnemonic both report 0, so they
     * would also collide.
     */
    private static void collect(java.awt.Container c, HashSet<Integer> mnemonics) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof AbstractButton)
                assertTrue(((AbstractButton) child).getText(), mnemonics.add(((AbstractButton) child).getMnemonic()));
            if (child instanceof java.awt.Container) collect((java.awt.Container) child, mnemonics);
        }
    }
}
