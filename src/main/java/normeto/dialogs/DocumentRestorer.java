package normeto.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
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

/**
 * This class provide two modal dialogs for restoring saved documents.
 * {@link DocumentRestorer} shows only those files whose names end with
 * <b>dat</b>, showing the stored document file name instead of the name
 * of the file that contains a backup.
 * 
 */
public class DocumentRestorer {
    
    /**
     * Establishes the {@link JDialog}'s bounds regard to parent component.
     * @param dialog the dialog that needs calculate position on the screen.
     * @param parent the dialog's parent.
     */
    private static void establishBounds(JDialog dialog, Window parent) {
        Toolkit toolkit = dialog.getToolkit();
        Dimension dialogSize = dialog.getSize();
        Dimension parentSize = parent.getSize();
        Dimension screenSize = toolkit.getScreenSize();
        // Centering offset over the parent, clamped to 0. A dialog larger than the parent then
        // lines up with the parent's left or top edge instead of starting before it.
        int x = Math.max((parentSize.width - dialogSize.width) / 2, 0);
        int y = Math.max((parentSize.height - dialogSize.height) / 2, 0);
        
        // If the dialog would run past the screen's right edge, x is replaced by a screen-centered
        // value; otherwise the parent's origin is added. For example, a parent 800 wide at x=100
        // with a dialog 400 wide gives an offset of 200. Then 200+400+100=700 fits a 1280 screen,
        // so x=300. With the parent at x=1000 the sum is 1600, which overflows, so x becomes
        // (1280-400)/2=440.
        x += (x + dialogSize.width + parent.getX() > screenSize.width) ?
        (screenSize.width - dialogSize.width) / 2 - x : parent.getX();
        // Same rule vertically, against the screen height.
        y += (y + dialogSize.height + parent.getY() > screenSize.height) ? 
        (screenSize.height - dialogSize.height) / 2 - y : parent.getY();

        // Only the location changes; the size stays the packed size.
        dialog.setBounds(x, y, dialogSize.width, dialogSize.height);
    }

    /**
     * Shows a modal dialog window which allows to point at the backup file.
     *
     * @return the backup file, or <b>null</b> if there is no backup files in
     * the {@code "backups"} directory of current working directory or the
     * dialog was cancelled. 
     */
    public static File showRestoreDialog(JFrame parent) {
        // A null list means the directory is missing and getBackups has already shown an error, so
        // no second message is shown here.
        ArrayList<File> backups = getBackups(parent);
        if (backups == null) return null;
        
        if (backups.isEmpty()) {
            JOptionPane.showMessageDialog(parent, "There is no backups", "Message", JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        
        File backup = null;
        DocumentRestorer dr = new DocumentRestorer();
        // The dialog is an inner class, so it needs an enclosing DocumentRestorer instance.
        RestoreDialog rd = dr.new RestoreDialog(parent, backups);
        establishBounds(rd, parent);
        // The dialog is modal, so this call returns only after a button hides it or the window is
        // closed.
        rd.setVisible(true);
        // The option stays CANCEL_OPTION unless Ok set it, so closing the window returns null.
        if (rd.getOption() == JOptionPane.OK_OPTION) backup = rd.getSelectedBackup();
        // The dialog is disposed only after the selection has been read from it.
        rd.dispose();
        return backup;
    }
    
    /**
     * Shows a modal dialog window which allows to point at different backup files.
     *
     * @return the array of different backup files, or <b>null</b> if there is
     * no backup files in the {@code "backups"} directory of current working
     * directory or the dialog was cancelled. 
     */
    public static File[] showMultiRestoreDialog(JFrame parent) {
        ArrayList<File> backups = getBackups(parent);
        if (backups == null) return null;
        
        if (backups.isEmpty()) {
            JOptionPane.showMessageDialog(parent, "There is no backups", "Message", JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        
        File[] backup = null;
        DocumentRestorer dr = new DocumentRestorer();
        MultiRestoreDialog mrd = dr.new MultiRestoreDialog(parent, backups);
        establishBounds(mrd, parent);
        mrd.setVisible(true);
        // Null when cancelled, cleared or closed; otherwise the chosen files.
        if (mrd.getOption() == JOptionPane.OK_OPTION) backup = mrd.getSelectedBackups();
        mrd.dispose();
        return backup;
    }
    
    /**
     * Returns true if at least one backup file in {@code "backups"} directory exists,
     * otherwise returns false.
     */
    public static boolean hasBackup() {
        File backupDir = new File("backups");
        // A missing directory counts as no backups, and no message is shown, unlike in getBackups.
        if (!backupDir.isDirectory()) return false;
        File[] files = backupDir.listFiles();
        // A name ending in "dat" qualifies with or without a dot before it; directories are
        // skipped.
        for (int i = 0; i < files.length; i++)
            if ((files[i].isFile()) && (files[i].getAbsolutePath().endsWith("dat")))
                return true;
        return false;
    }
    
    /**
     * Returns the class name of {@link javax.swing.text.JTextComponent} to which
     * a backup file was encoded.
     *
     * @param backup a backup file.
     * @return the class name of {@link javax.swing.text.JTextComponent}, or
     * <b>null</b> if the backup can not be read.
     */
    public static String getTextComponentClassName(File backup) {
        String className = null;
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            // A backup is a sequence of serialized objects whose third one is the component class
            // name, so the first two are read and discarded.
            ois = new ObjectInputStream(fis = new FileInputStream(backup));
            try {
                ois.readObject();
                ois.readObject();
                className = (String) ois.readObject();
            } catch (EOFException ex) {
                // A backup holding fewer than three objects logs the trace and yields null.
                ex.printStackTrace();
            }
        } catch (FileNotFoundException ex) {
            className = null;
        } catch (IOException ex) {
            className = null;
        } catch (ClassNotFoundException ex) {
            className = null;
        } finally {
            try {
                // A failure while closing also yields null, even if the name was already read. An
                // unreadable stream header leaves ois null, and the file stream is closed alone.
                if (ois != null) ois.close();
                else if (fis != null) fis.close();
            } catch (IOException inner) {
                className = null;
            }
        }
        return className;
    }

    /**
     * This method returns an {@link ArrayList} that contains backup files,
     * or <b>null</b> if the {@code "backups"} directory can not be located.
     */
    public static ArrayList<File> getBackups(Window parent) {
        File backupDir = new File("backups");
        // Returning null rather than an empty list lets callers tell a missing directory, already
        // reported here, from an empty one.
        if (!backupDir.isDirectory()) {
            JOptionPane.showMessageDialog(parent, "Can not locate backups directory", "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        
        ArrayList<File> backups = new ArrayList<File>();
        File[] files = backupDir.listFiles();
        
        // The order of this list is the order of the rows shown, and row indices are used directly
        // as indices into it.
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if ((f.isFile()) && (f.getAbsolutePath().endsWith("dat"))) backups.add(f);
        }
        
        return backups;
    }
    
    /**
     * This dialog lets only pick one item at a time.
     *
     */
    private class RestoreDialog extends AbstractRestoreDialog implements ActionListener {
        private JButton bOk = new JButton("Ok");
        protected File selectedBackup = null;
        
        public RestoreDialog(JFrame parent, List<File> backups) {
            super(parent);
            // The list must be set before the model is installed, because the model reads it for
            // the size and the rows.
            this.backups = backups;
            setTitle("Restore");
            setModal(true);
            setResizable(false);
            getRootPane().setDefaultButton(bOk);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            lBackups.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            lBackups.setModel(listModel);
            
            Dimension d = new Dimension(400, 300);
            lBackups.setMinimumSize(d);
            // The rows keep the width; the height follows them, so the scroll pane reaches each.
            lBackups.setFixedCellWidth(d.width);
            lBackups.setMaximumSize(d);
            // Callers open this dialog only with a non-empty list, so row 0 exists and Ok works at
            // once.
            lBackups.setSelectedIndex(0);
            
            JPanel pList = new JPanel();
            pList.setBorder(new CompoundBorder(new TitledBorder("Backup"), new EmptyBorder(0, 5, 5, 5)));
            pList.setLayout(new BorderLayout());
            pList.add(new JScrollPane(lBackups), BorderLayout.CENTER);
            
            bOk.setMnemonic(KeyEvent.VK_O);
            bClear.setMnemonic(KeyEvent.VK_C);
            bClearAll.setMnemonic(KeyEvent.VK_A);
            bCancel.setMnemonic(KeyEvent.VK_N);
            
            bOk.addActionListener(this);
            bClear.addActionListener(this);
            bClearAll.addActionListener(this);
            bCancel.addActionListener(this);
            
            GridBagLayout layout = new GridBagLayout();
            getContentPane().setLayout(layout);
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.gridheight = 5;
            c.insets = new Insets(5, 5, 5, 0);
            getContentPane().add(pList, c);
            c.gridx = 1;
            c.gridy = 0;
            c.gridheight = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(10, 5, 0, 5);
            getContentPane().add(bOk, c);
            c.gridy = 1;
            c.insets = new Insets(5, 5, 0, 5);
            getContentPane().add(bClear, c);
            c.gridy = 2;
            getContentPane().add(bClearAll, c);
            c.gridy = 3;
            getContentPane().add(bCancel, c);
            
            pack();
        }
        
        public File getSelectedBackup() { return selectedBackup; }
        
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == bOk) {
                int index = lBackups.getSelectedIndex();
                // Ok with nothing selected keeps the dialog open.
                if (index == -1) return;
                selectedBackup = backups.get(index);
                option = JOptionPane.OK_OPTION;
                setVisible(false);
            } else if (e.getSource() == bClear) {
                int index = lBackups.getSelectedIndex();
                if (index == -1) return;
                // The file is deleted from disk, then its entry is dropped, keeping row and list
                // indices aligned; the selection moves to the row now at that index, or the last.
                backups.get(index).delete();
                backups.remove(index);
                lBackups.setSelectedIndex(Math.min(index, backups.size() - 1));
                // Removing the last entry closes the dialog as cancelled.
                if (backups.isEmpty()) {
                    option = JOptionPane.CANCEL_OPTION;
                    setVisible(false);
                }
                // The model announces no changes, so the list has to be repainted to drop the row.
                lBackups.repaint();
            } else if (e.getSource() == bClearAll) {
                // Clear All deletes every listed file and closes as cancelled; the in-memory list
                // keeps its entries.
                for (File backup : backups) backup.delete();
                option = JOptionPane.CANCEL_OPTION;
                setVisible(false);
            } else if (e.getSource() == bCancel) {
                option = JOptionPane.CANCEL_OPTION;
                setVisible(false);
            }
            
        }
        
    }
    
    /**
     * Dialog that lets several backups be picked at once, or all of them.
     */
    private class MultiRestoreDialog extends AbstractRestoreDialog implements ActionListener {
        private JButton bRestore = new JButton("Restore");
        private JButton bRestoreAll = new JButton("Restore All");
        
        protected File[] selectedBackups = null;
        
        public MultiRestoreDialog(JFrame parent, List<File> backups) {
            super(parent);
            this.backups = backups;
            setTitle("Restore from backup");
            setModal(true);
            setResizable(false);
            getRootPane().setDefaultButton(bRestore);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            lBackups.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            lBackups.setModel(listModel);
            
            Dimension d = new Dimension(400, 300);
            lBackups.setMinimumSize(d);
            // The rows keep the width; the height follows them, so the scroll pane reaches each.
            lBackups.setFixedCellWidth(d.width);
            lBackups.setMaximumSize(d);
            lBackups.setSelectedIndex(0);
            
            JPanel pList = new JPanel();
            pList.setBorder(new CompoundBorder(new TitledBorder("Backup"), new EmptyBorder(0, 5, 5, 5)));
            pList.setLayout(new BorderLayout());
            pList.add(new JScrollPane(lBackups), BorderLayout.CENTER);
            
            bRestore.setMnemonic(KeyEvent.VK_R);
            bRestoreAll.setMnemonic(KeyEvent.VK_A);
            bClear.setMnemonic(KeyEvent.VK_C);
            bClearAll.setMnemonic(KeyEvent.VK_L);
            bCancel.setMnemonic(KeyEvent.VK_N);
            
            bRestore.addActionListener(this);
            bRestoreAll.addActionListener(this);
            bClear.addActionListener(this);
            bClearAll.addActionListener(this);
            bCancel.addActionListener(this);
            
            GridBagLayout layout = new GridBagLayout();
            getContentPane().setLayout(layout);
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.gridheight = 6;
            c.insets = new Insets(5, 5, 5, 0);
            getContentPane().add(pList, c);
            c.gridx = 1;
            c.gridy = 0;
            c.gridheight = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(10, 5, 0, 5);
            getContentPane().add(bRestore, c);
            c.gridy = 1;
            c.insets = new Insets(5, 5, 0, 5);
            getContentPane().add(bRestoreAll, c);
            c.gridy = 2;
            c.insets = new Insets(5, 5, 0, 5);
            getContentPane().add(bClear, c);
            c.gridy = 3;
            getContentPane().add(bClearAll, c);
            c.gridy = 4;
            getContentPane().add(bCancel, c);
            
            pack();
        }
        
        public File[] getSelectedBackups() { return selectedBackups; }
        
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == bRestore) {
                int [] indices = lBackups.getSelectedIndices();
                if ((indices == null) || (indices.length == 0)) return;
                // getSelectedIndices returns ascending indices, so the files come back in list
                // order.
                selectedBackups = new File[indices.length];
                for (int i = 0; i < indices.length; i++)
                    selectedBackups[i] = backups.get(indices[i]);
                option = JOptionPane.OK_OPTION;
                setVisible(false);
            } else if (e.getSource() == bRestoreAll) {
                // Restore All ignores the selection and returns every listed backup.
                selectedBackups = new File[backups.size()];
                for (int i = 0; i < selectedBackups.length; i++)
                    selectedBackups[i] = backups.get(i);
                option = JOptionPane.OK_OPTION;
                setVisible(false);
            } else if (e.getSource() == bClear) {
                int[] indices = lBackups.getSelectedIndices();
                if ((indices == null) || (indices.length == 0)) return;
                
                // Entries are collected here and removed after the loop; removing inside it would
                // shift the indices still to be read.
                ArrayList<File> toDelete = new ArrayList<File>();
                for (int i = 0; i < indices.length; i++) {
                    backups.get(indices[i]).delete();
                    toDelete.add(backups.get(indices[i]));
                }
                // removeAll matches by File equality, that is by path.
                backups.removeAll(toDelete);
                lBackups.setSelectedIndex(Math.min(indices[0], backups.size() - 1));
                
                if (backups.isEmpty()) {
                    option = JOptionPane.CANCEL_OPTION;
                    setVisible(false);
                }
                lBackups.repaint();
            } else if (e.getSource() == bClearAll) {
                for (File backup : backups) backup.delete();
                option = JOptionPane.CANCEL_OPTION;
                setVisible(false);
            } else if (e.getSource() == bCancel) {
                option = JOptionPane.CANCEL_OPTION;
                setVisible(false);
            }
        }
        
    }
    
    /**
     * Common base class for dialogs which allows to restore documents.
     */
    private class AbstractRestoreDialog extends JDialog {
        /**
         * Shared by both dialogs; each subclass sets the selection mode and installs the model.
         */
        protected JList lBackups = new JList();
        protected JButton bClear = new JButton("Clear");
        protected JButton bClearAll = new JButton("Clear All");
        protected JButton bCancel = new JButton("Cancel");
        
        /**
         * Starts as CANCEL_OPTION, so closing the window without a button reports a cancel.
         */
        protected int option = JOptionPane.CANCEL_OPTION;
        protected List<File> backups = null;
        
        /**
         * Each row request reads the file's first object, and no listeners are kept. Any change to
         * backups must therefore be followed by a repaint or revalidate.
         */
        protected ListModel listModel = new ListModel() {
            public void addListDataListener(ListDataListener l) {
            }

            public Object getElementAt(int index) { return getFilePath(backups.get(index)); }

            public int getSize() { return backups.size(); }

            public void removeListDataListener(ListDataListener l) {
            }
        };
        
        /**
         * Builds abstract {@code Restore} / {@code MultiRestore} dialog.
         *
         * @param parent the dialog's owner frame.
         */
        public AbstractRestoreDialog(JFrame parent) {
            super(parent);
        }

        /**
         * Extracts file path that is represented by a backup file.
         *
         * @param backup a backup file.
         * @return path that is represented by a backup file. If backup file
         * can not be read then the name of the backup file itself.
         */
        protected String getFilePath(File backup) {
            String fileName = null;
            ObjectInputStream ois = null;
            FileInputStream fis = null;
            try {
                ois = new ObjectInputStream(fis = new FileInputStream(backup));
                try {
                    // The first serialized object in a backup is the path of the stored document.
                    fileName = (String) ois.readObject();
                } catch (EOFException ex) {
                    ex.printStackTrace();
                }
            } catch (FileNotFoundException ex) {
                fileName = null;
            } catch (IOException ex) {
                fileName = null;
            } catch (ClassNotFoundException ex) {
                fileName = null;
            } finally {
                try {
                    if (ois != null) ois.close();
                    else if (fis != null) fis.close();
                } catch (IOException ex) {
                    fileName = null;
                }
            }
            // An unreadable backup, such as one cut short by a crash, is shown by its own file
            // name, so that it can be cleared.
            if (fileName == null) fileName = backup.getName();
            
            return fileName;
        }
        
        public int getOption() { return option; }
        
    }
    
}
