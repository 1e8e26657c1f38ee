/*
 * Asks which open text editors to save and reports whether the caller may go on.
 * showSavingConfirmationDialog shows a modal SavingConfirmationDialog centered on the screen and
 * waits for it to hide. It then reads the chosen option and editor list and, for YES_OPTION, saves
 * each chosen editor in turn. The dialog shows the editors' titles through a read-only list model
 * over the given list, and the button handler fills selectedTexts and option before hiding.
 */
package normeto.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListDataListener;

import normeto.multitext.MultiTextComponent;
import normeto.text.TextEditor;

/**
 *         helps for saving of certain tabs of text components
 */
public class TextSaver {

    /**
     * Centers the dialog on the screen, clamping at zero when it is larger than the screen.
     * Example: screen 1920x1080 and dialog 520x340 give the top-left corner (700, 370).
     */
    private static void establishBounds(JDialog dialog) {
        Dimension dialogSize = dialog.getSize();
        Dimension screenSize = dialog.getToolkit().getScreenSize();
        int gX = Math.max((screenSize.width - dialogSize.width) / 2, 0);
        int gY = Math.max((screenSize.height - dialogSize.height) / 2, 0);
        dialog.setBounds(gX, gY, dialogSize.width, dialogSize.height);
    }

    public static boolean showSavingConfirmationDialog(
            JComponent parent, ArrayList<TextEditor> list) {
        TextSaver t = new TextSaver();
        SavingConfirmationDialog scd = t.new SavingConfirmationDialog(list);
        establishBounds(scd);
        scd.setVisible(true);
        int result = scd.getOption();
        ArrayList<TextEditor> texts = scd.getTexts();
        scd.dispose();
        // Returns false for Cancel, for a closed window (option keeps its initial CANCEL_OPTION),
        // or as soon as one save fails, leaving later editors unsaved. NO_OPTION falls through to
        // true without saving.
        switch (result) {
            case JOptionPane.YES_OPTION:
                // Saves run in list order; for Save that is ascending row order from
                // getSelectedIndices.
                for (TextEditor te : texts) {
                    if (!te.save()) {
                        return false;
                    }
                }
                break;
            case JOptionPane.CANCEL_OPTION:
                return false;
        }
        return true;
    }

    /**
     *         dialog to save certain docs
     */
    private class SavingConfirmationDialog extends JDialog
            implements ActionListener {

        protected JList lTexts = new JList();
        private JButton bSave = new JButton("Save");
        private JButton bSaveAll = new JButton("Save All");
        private JButton bNo = new JButton("No");
        private JButton bCancel = new JButton("Cancel");
        /**
         * Set by the constructor and read lazily by listModel.
         */
        private ArrayList<TextEditor> texts = null;
        /**
         * Null until Save or Save All; it stays null for No and Cancel, which the caller does not
         * iterate.
         */
        private ArrayList<TextEditor> selectedTexts = null;
        /**
         * Starts as CANCEL_OPTION so closing the window counts as cancel.
         */
        protected int option = JOptionPane.CANCEL_OPTION;
        /**
         * Read-only view over texts: listener registration is ignored, so the list is not told of
         * later changes and texts must stay fixed while the dialog shows. Each row is the title
         * MultiTextComponent builds for that editor.
         */
        protected ListModel listModel = new ListModel() {
            public void addListDataListener(ListDataListener l) {
            }

            public Object getElementAt(int index) {
                return MultiTextComponent.createTitleForTextComponent(texts.get(index));
            }

            public int getSize() {
                return texts.size();
            }

            public void removeListDataListener(ListDataListener l) {
            }
        };

        public SavingConfirmationDialog(ArrayList<TextEditor> list) {
            // texts is assigned before setModel because the list reads getSize and getElementAt
            // through the model.
            texts = list;
            setTitle("Saving confirmation");
            setModal(true);
            setResizable(false);
            getRootPane().setDefaultButton(bSave);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            lTexts.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            lTexts.setModel(listModel);
            Dimension d = new Dimension(400, 300);
            lTexts.setMinimumSize(d);
            // The rows keep the width; the height follows them, so the scroll pane reaches each.
            lTexts.setFixedCellWidth(d.width);
            lTexts.setMaximumSize(d);
            // Preselects the first row so Save works at once.
            lTexts.setSelectedIndex(0);
            JPanel messagePanel = new JPanel();
            messagePanel.setBorder(
                    new CompoundBorder(
                            new TitledBorder("Document"),
                            new EmptyBorder(0, 5, 5, 5)));
            messagePanel.setLayout(new BorderLayout());
            messagePanel.add(new JScrollPane(lTexts), BorderLayout.CENTER);
            bSave.setMnemonic(KeyEvent.VK_S);
            bSaveAll.setMnemonic(KeyEvent.VK_A);
            bNo.setMnemonic(KeyEvent.VK_N);
            bCancel.setMnemonic(KeyEvent.VK_C);
            bSave.addActionListener(this);
            bSaveAll.addActionListener(this);
            bNo.addActionListener(this);
            bCancel.addActionListener(this);
            GridBagLayout gridBag = new GridBagLayout();
            getContentPane().setLayout(gridBag);
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            // The message panel spans five grid rows in column 0 beside the button column; the
            // buttons fill horizontally so they share one width.
            c.gridheight = 5;
            c.insets = new Insets(5, 5, 5, 0);
            getContentPane().add(messagePanel, c);
            c.gridx = 1;
            c.gridy = 0;
            c.gridheight = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(10, 5, 0, 5);
            getContentPane().add(bSave, c);
            c.gridy = 1;
            c.insets = new Insets(5, 5, 0, 5);
            getContentPane().add(bSaveAll, c);
            c.gridy = 2;
            c.insets = new Insets(5, 5, 0, 5);
            getContentPane().add(bNo, c);
            c.gridy = 3;
            getContentPane().add(bCancel, c);
            pack();
        }

        public int getOption() {
            return option;
        }

        public ArrayList<TextEditor> getTexts() {
            return selectedTexts;
        }

        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == bSave) {
                int[] selected = lTexts.getSelectedIndices();
                // With no row chosen, Save does nothing and the dialog stays open.
                if (selected == null || selected.length == 0) {
                    return;
                }
                selectedTexts = new ArrayList<TextEditor>();
                for (int i = 0; i < selected.length; i++) {
                    selectedTexts.add(texts.get(selected[i]));
                }
                option = JOptionPane.YES_OPTION;
                this.setVisible(false);
            } else if (e.getSource() == bSaveAll) {
                // Save All hands back the caller's own list rather than a copy.
                selectedTexts = texts;
                option = JOptionPane.YES_OPTION;
                this.setVisible(false);
            } else if (e.getSource() == bNo) {
                option = JOptionPane.NO_OPTION;
                this.setVisible(false);
            }
            if (e.getSource() == bCancel) {
                option = JOptionPane.CANCEL_OPTION;
                this.setVisible(false);
            }
        }
    }
}
