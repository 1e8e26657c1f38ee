/*
 * Runs a modal font picker over a parent frame and returns the font the user confirms, or null.
 * showFontDialog builds an inner FontDialog, places it with establishBounds, and blocks in
 * setVisible until a button handler hides it. It then reads the recorded option and, only on
 * YES_OPTION, the font built from the two lists and two checkboxes. Every list, key and checkbox
 * event goes to updatePreview, which uses the same getSelectedFont as the result, so the preview
 * and the returned font share one parsing rule. The dialog must be fully built before initialize
 * runs, because its selections can fire listeners that touch the preview label.
 */
package normeto.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import normeto.OpenList;

/**
 *         class-dialog, prompts user to choose font properties
 */
public class FontChooser {

    /**
     * Centers the dialog over the parent, but centers it on the screen when that would cross the
     * right or bottom screen edge. gX and gY are half the space the parent has left over, clamped
     * at zero for a dialog larger than its parent. Example: parent 800 wide at x=100, dialog 300,
     * screen 1280: gX=250, the right edge 650 fits, so x=100 and the dialog lands at 350. If the
     * edge overflowed, x becomes (screen-dialog)/2-gX, and adding gX back gives plain screen
     * centering. The vertical axis works the same way.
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

    /**
     * Returns null for Cancel or a window close, since m_option then is not YES_OPTION; the dialog
     * is disposed only after its state has been read.
     */
    public static Font showFontDialog(JFrame parent, Font currentFont) {
        Font f = null;
        FontChooser chooser = new FontChooser();
        // FontDialog is an inner class, so it needs an enclosing FontChooser instance even though
        // the chooser holds no state.
        FontDialog dlg = chooser.new FontDialog(parent, currentFont);
        establishBounds(dlg, parent);
        // The dialog is modal, so this call blocks until actionPerformed or the close button hides
        // it.
        dlg.setVisible(true);
        if (dlg.getOption() == JOptionPane.YES_OPTION) {
            f = dlg.getSelectedFont();
        }
        dlg.dispose();
        return f;
    }

    /**
     *         dialog to choose font and effects
     */
    private class FontDialog extends JDialog implements ActionListener {

        /**
         * Stays CLOSED_OPTION unless a button sets it, which is how a window close reads as no
         * choice.
         */
        protected int m_option = JOptionPane.CLOSED_OPTION;
        protected OpenList m_olFontName;
        protected OpenList m_olFontSize;
        protected JCheckBox m_cbBold = new JCheckBox("Bold");
        protected JCheckBox m_cbItalic = new JCheckBox("Italic");
        protected JLabel m_lPreview;
        private JButton bOk = new JButton("OK");
        private JButton bCancel = new JButton("Cancel");

        /**
         * Sizes are kept as strings and parsed only when a font is built, so whatever the Size
         * field holds reaches getSelectedFont.
         */
        private JPanel getFontPanel() {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            String[] fontNames = ge.getAvailableFontFamilyNames();
            String[] fontSizes = {"8", "9", "10", "11", "12",
                                  "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72"};
            // Both lists and both checkboxes feed updatePreview, so the preview follows every
            // change, including typed text, which the key listener catches on release. OpenList
            // copies a chosen row into its field before these listeners run.
            ListSelectionListener lsl = new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent evt) {
                    updatePreview();
                }
            };
            KeyListener keyL = new KeyListener() {
                public void keyTyped(KeyEvent evt) {
                }

                public void keyReleased(KeyEvent evt) {
                    updatePreview();
                }

                public void keyPressed(KeyEvent evt) {
                }
            };
            m_olFontName = new OpenList("Name:");
            m_olFontName.setDisplayedMnemonic(KeyEvent.VK_N);
            m_olFontName.setFixedSelectedValue(true);
            m_olFontName.setListData(fontNames, true);
            m_olFontName.addListSelectionListener(lsl);
            m_olFontName.addKeyListener(keyL);
            m_olFontSize = new OpenList("Size:");
            m_olFontSize.setDisplayedMnemonic(KeyEvent.VK_S);
            m_olFontSize.setFixedSelectedValue(false);
            m_olFontSize.setListData(fontSizes, false);
            m_olFontSize.addListSelectionListener(lsl);
            m_olFontSize.addKeyListener(keyL);
            JPanel p = new JPanel(new GridLayout(1, 2, 10, 2));
            p.setBorder(new TitledBorder(new EtchedBorder(), "Font"));
            p.add(m_olFontName);
            p.add(m_olFontSize);
            return p;
        }

        private JPanel getEffectsPanel() {
            m_cbBold.setMnemonic(KeyEvent.VK_B);
            m_cbItalic.setMnemonic(KeyEvent.VK_I);
            ActionListener al = new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    updatePreview();
                }
            };
            m_cbBold.addActionListener(al);
            m_cbItalic.addActionListener(al);
            JPanel p = new JPanel(new GridLayout(1, 2, 10, 5));
            p.setBorder(new TitledBorder(new EtchedBorder(), "Effects"));
            p.add(m_cbBold);
            p.add(m_cbItalic);
            return p;
        }

        private JPanel getPreviewPanel() {
            JPanel p = new JPanel(new BorderLayout());
            p.setBorder(new TitledBorder(new EtchedBorder(), "Preview"));
            m_lPreview = new JLabel("Preview Font", JLabel.CENTER);
            m_lPreview.setBackground(Color.white);
            m_lPreview.setForeground(Color.black);
            m_lPreview.setOpaque(true);
            m_lPreview.setBorder(new LineBorder(Color.black));
            m_lPreview.setPreferredSize(new Dimension(120, 50));
            p.add(m_lPreview, BorderLayout.CENTER);
            return p;
        }

        private JPanel getButtonsPanel() {
            bOk.addActionListener(this);
            bOk.setToolTipText("Set font");
            bOk.setMnemonic(KeyEvent.VK_O);
            // Enter triggers OK, which runs the same validation as a click.
            getRootPane().setDefaultButton(bOk);
            bCancel.setMnemonic(KeyEvent.VK_C);
            bCancel.setToolTipText("Abort font choosing dialog");
            bCancel.addActionListener(this);
            JPanel p = new JPanel(new FlowLayout());
            JPanel p1 = new JPanel(new GridLayout(1, 2, 10, 2));
            p1.add(bOk);
            p1.add(bCancel);
            p.add(p1);
            return p;
        }

        /**
         * Must run after getFontPanel and getEffectsPanel have created the lists and checkboxes;
         * the size is matched as its decimal string, e.g. 12 becomes "12".
         */
        private void initialize(Font currentFont) {
            m_olFontName.setSelectedValue(currentFont.getFamily());
            m_olFontSize.setSelectedValue(Integer.toString(currentFont.getSize()));
            m_cbBold.setSelected(currentFont.isBold());
            m_cbItalic.setSelected(currentFont.isItalic());
        }

        public FontDialog(JFrame parent, Font font) {
            super(parent, "Font", true);
            getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
            getContentPane().add(getFontPanel());
            getContentPane().add(getEffectsPanel());
            getContentPane().add(Box.createVerticalStrut(5));
            getContentPane().add(getPreviewPanel());
            getContentPane().add(getButtonsPanel());
            pack();
            setResizable(false);
            // initialize comes after pack and after every panel exists, so any listener it
            // triggers finds m_lPreview already built.
            initialize(font);
            // Refreshes the preview explicitly so it shows the starting font whether or not
            // initialize fired listeners.
            updatePreview();
        }

        /**
         * Builds a font from the current name text, size text and checkboxes. A size that does not
         * parse or is not positive falls back to 16, so "abc" or "0" preview at 16 instead of
         * failing. The style bits combine, so Bold plus Italic gives BOLD|ITALIC.
         */
        public Font getSelectedFont() {
            String name = m_olFontName.getSelectedValue();
            int size = 0;
            try {
                size = Integer.parseInt(m_olFontSize.getSelectedValue());
                if (size <= 0) {
                    // Throwing here sends non-positive sizes into the same fallback as unparsable
                    // text.
                    throw new NumberFormatException("Size mast be positive");
                }
            } catch (NumberFormatException nfe) {
                size = 16;
            }
            int style = Font.PLAIN;
            if (m_cbBold.isSelected()) {
                style |= Font.BOLD;
            }
            if (m_cbItalic.isSelected()) {
                style |= Font.ITALIC;
            }
            return new Font(name, style, size);
        }

        public int getOption() {
            return m_option;
        }

        /**
         * Called on every edit, so half-typed sizes reach it; the fallback in getSelectedFont
         * covers them.
         */
        protected void updatePreview() {
            m_lPreview.setFont(getSelectedFont());
            m_lPreview.repaint();
        }

        /**
         * Stricter than getSelectedFont: instead of falling back to 16 it shows an error and
         * returns false, so OK keeps the dialog open until the size is a positive integer. The
         * unparsable and the non-positive paths show the same message.
         */
        private boolean validateInput() {
            try {
                int size = Integer.parseInt(m_olFontSize.getSelectedValue());
                if ((size > 0)) {
                    return true;
                }
            } catch (NumberFormatException nfe) {
                JOptionPane.showMessageDialog(getParent(), "Font size mast be positive integer", "Error message", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            JOptionPane.showMessageDialog(getParent(), "Font size mast be positive integer", "Error message", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        //ActionListener-s
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source == bOk) {
                // On failed validation the dialog stays visible and m_option is unchanged, so the
                // user can correct the size.
                if (validateInput()) {
                    m_option = JOptionPane.YES_OPTION;
                    this.setVisible(false);
                }
            } else if (source == bCancel) {
                m_option = JOptionPane.CANCEL_OPTION;
                this.setVisible(false);
            }
        }
    }
}
