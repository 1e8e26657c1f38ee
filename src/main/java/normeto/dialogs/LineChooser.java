/*
 * Moves a text component's caret to the start of a line the user types. showGoToLineDialog turns
 * away an empty document, otherwise it opens a modal GoToLineDialog placed by establishBounds. The
 * dialog prefills the caret's current line, limits the field to digits through NumberDocument, and
 * on OK checks the number against the document's line count before setting the caret. Lines are
 * the child elements of the document's default root element, and the dialog disposes itself on OK,
 * Cancel or close.
 */
package normeto.dialogs;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 *         dialog to go to necessary line
 *         includes number document
 */
public class LineChooser {

    /**
     * Same placement rule as in FontChooser: centered over the parent, or centered on the screen
     * when the dialog's right or bottom edge would pass the screen. Example: parent 600 high at
     * y=50, dialog 150, screen 768: gY=225, the bottom edge 425 fits, so the dialog top is 275.
     */
    private static void establishBounds(JDialog dialog, Window parent) {
        Dimension dialogSize = dialog.getSize();
        Dimension parentSize = parent.getSize();
        Dimension screenSize = dialog.getToolkit().getScreenSize();
        int gX = Math.max((parentSize.width - dialogSize.width) / 2, 0);
        int gY = Math.max((parentSize.height - dialogSize.height) / 2, 0);
        int x = (gX + dialogSize.width + parent.getX()) > screenSize.width ? (screenSize.width - dialogSize.width) / 2 - gX : parent.getX();
        int y = (gY + dialogSize.height + parent.getY()) > screenSize.height ? (screenSize.height - dialogSize.height) / 2 - gY : parent.getY();
        dialog.setBounds(gX + x, gY + y, dialogSize.width, dialogSize.height);
    }

    public static void showGoToLineDialog(JFrame parent, JTextComponent textComponentToGo) {
        // An empty document still has one line element, so it is checked by length and turned away
        // with a warning before any dialog is built.
        if (textComponentToGo.getDocument().getLength() == 0) {
            JOptionPane.showMessageDialog(parent, "Text is empty", "Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }
        LineChooser chooser = new LineChooser();
        GoToLineDialog dlg = chooser.new GoToLineDialog(parent, textComponentToGo);
        establishBounds(dlg, parent);
        // Blocks until the dialog hides; nothing is returned because the caret move happens inside
        // the dialog.
        dlg.setVisible(true);
    }

    private class GoToLineDialog extends JDialog implements ActionListener {

        private JLabel lLine = new JLabel();
        private JTextField tfLine = new JTextField(20);
        private JButton bOk = new JButton("Ok");
        private JButton bCancel = new JButton("Cancel");
        private JTextComponent textComponent;

        public GoToLineDialog(JFrame parent, JTextComponent textComponentToGo) {
            super(parent);
            this.textComponent = textComponentToGo;
            setTitle("Go to line");
            setModal(true);
            setResizable(false);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            getContentPane().add(getMainPanel());
            pack();
        }

        private JPanel getMainPanel() {
            int currentLine = textComponent.getDocument().getDefaultRootElement().getElementIndex(textComponent.getCaretPosition()) + 1;
            // Read here only for the label; actionPerformed reads the count again when OK is
            // pressed.
            int lineCount = textComponent.getDocument().getDefaultRootElement().getElementCount();
            String labelText = "Line number" + " (1 - " + lineCount + ") :";
            lLine.setText(labelText);
            lLine.setLabelFor(tfLine);
            lLine.setDisplayedMnemonic(KeyEvent.VK_L);
            // The filtering document is installed before setText so the prefilled number passes
            // the same digit check as typed input; a positive line number is all digits, so it is
            // accepted.
            tfLine.setDocument(new NumberDocument());
            tfLine.setText(currentLine + "");
            // Selecting the text lets the first keystroke replace the prefilled number.
            tfLine.selectAll();
            tfLine.grabFocus();
            JPanel fieldsPanel = new JPanel();
            fieldsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            fieldsPanel.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets(0, 0, 5, 0);
            fieldsPanel.add(lLine, gbc);
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets(0, 0, 5, 0);
            fieldsPanel.add(tfLine, gbc);
            gbc.gridx = 0;
            gbc.gridy = 3;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.insets = new Insets(0, 0, 0, 0);
            fieldsPanel.add(getButtonsPanel(), gbc);
            return fieldsPanel;
        }

        private JPanel getButtonsPanel() {
            bOk.setMnemonic(KeyEvent.VK_O);
            bCancel.setMnemonic(KeyEvent.VK_C);
            this.getRootPane().setDefaultButton(bOk);
            bOk.addActionListener(this);
            bCancel.addActionListener(this);
            JPanel commandsPanel = new JPanel();
            commandsPanel.setLayout(new BoxLayout(commandsPanel, BoxLayout.X_AXIS));
            commandsPanel.add(Box.createHorizontalGlue());
            commandsPanel.add(bOk);
            commandsPanel.add(Box.createHorizontalStrut(5));
            commandsPanel.add(bCancel);
            return commandsPanel;
        }

        /**
         * Only OK and Cancel close the dialog. After any error message on OK the method returns
         * early and the dialog stays open for correction.
         */
        public void actionPerformed(ActionEvent evt) {
            if (evt.getSource() == bOk || evt.getSource() == bCancel) {
                if (evt.getSource() == bOk) {
                    int number = 0;
                    int lineCount = textComponent.getDocument().getDefaultRootElement().getElementCount();
                    try {
                        // Empty text and digit strings too large for an int, e.g. "99999999999",
                        // both land here, since the document admits only digits.
                        number = Integer.parseInt(tfLine.getText());
                    } catch (NumberFormatException nfe) {
                        JOptionPane.showMessageDialog(this.getOwner(), "Line number is not valid", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // Catches "0" and all-zero input such as "000", which parse to zero.
                    if (number < 1) {
                        JOptionPane.showMessageDialog(this.getOwner(), "Line number is less than one", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    if (number > lineCount) {
                        JOptionPane.showMessageDialog(this.getOwner(), "Line number is greater than number of  lines in document", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    int offset = textComponent.getDocument().getDefaultRootElement().getElement(number - 1).getStartOffset();
                    textComponent.setCaretPosition(offset);
                }
                this.setVisible(false);
                this.dispose();
            }
        }

        /**
         * Digit-only document: any inserted or replacing text that holds a character outside
         * '0'-'9' is dropped whole, so pasting "12a" inserts nothing.
         */
        private class NumberDocument extends PlainDocument {

            private boolean isNumber(String s) {
                for (char c : s.toCharArray()) {
                    if (c < '0' || c > '9') {
                        return false;
                    }
                }
                return true;
            }

            public void replace(int offs, int len, String s, AttributeSet a) throws BadLocationException {
                // A replace that removes nothing and inserts nothing does no work and is skipped.
                if (len == 0 && (s == null || s.length() == 0)) {
                    return;
                }
                // Null text with a positive length is a pure deletion and passes through; isNumber
                // returns true for an empty string, so an empty replacement also passes.
                if (s != null && !isNumber(s)) {
                    return;
                }
                super.replace(offs, len, s, a);
            }

            public void insertString(int offs, String s, AttributeSet a) throws BadLocationException {
                // Empty inserts are dropped, and one non-digit rejects the whole string.
                if (s == null || s.length() == 0 || !isNumber(s)) {
                    return;
                }
                super.insertString(offs, s, a);
            }
        }

    }
}
