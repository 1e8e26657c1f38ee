package normeto.dialogs;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

/**
 * Shows a modal dialog listing every character set the running JVM offers and returns the one
 * picked.
 */
public class EncodingChooser {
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
        // Same placement as in DocumentRestorer: centered over the parent, clamped to 0, and
        // re-centered on the screen when the dialog would run past its right or bottom edge.
        int x = Math.max((parentSize.width - dialogSize.width) / 2, 0);
        int y = Math.max((parentSize.height - dialogSize.height) / 2, 0);
        
        x += (x + dialogSize.width + parent.getX() > screenSize.width) ?
        (screenSize.width - dialogSize.width) / 2 - x : parent.getX();
        y += (y + dialogSize.height + parent.getY() > screenSize.height) ?
        (screenSize.height - dialogSize.height) / 2 - y : parent.getY();

        dialog.setBounds(x, y, dialogSize.width, dialogSize.height);
    }
    
    /**
     * Accepts the {@link EncodingDialog} with selected default character set.
     *
     *@param parent the dialog's owner frame
     *@param encoding the character set selected when the dialog opens
     *@param defaultEncoding the character set loaded by the Default button
     *@return selected {@link Charset}
     */
    public static Charset showEncodingDialog(JFrame parent, Charset encoding, Charset defaultEncoding) {
        // Null when the dialog is cancelled or closed, and also when Ok is pressed with no
        // supported name selected.
        Charset c = null;
        EncodingChooser ec = new EncodingChooser();
        EncodingDialog ed = ec.new EncodingDialog(parent, encoding, defaultEncoding);
        establishBounds(ed, parent);
        ed.setVisible(true);
        if (ed.getOption() == JOptionPane.OK_OPTION) c = ed.getSelectedEncoding();
        ed.dispose();
        return c;
    }
    
    /**
     * Accepts the {@link EncodingDialog}.
     *
     *@param parent the dialog's owner frame
     *@param encoding the character set selected when the dialog opens
     *@return selected {@link Charset}
     */
    public static Charset showEncodingDialog(JFrame parent, Charset encoding) {
        Charset c = null;
        EncodingChooser ec = new EncodingChooser();
        // A null default makes the Default button select Charset.defaultCharset().
        EncodingDialog ed = ec.new EncodingDialog(parent, encoding, null);
        establishBounds(ed, parent);
        ed.setVisible(true);
        if (ed.getOption() == JOptionPane.OK_OPTION) c = ed.getSelectedEncoding();
        ed.dispose();
        return c;
    }
    
    /**
     * Provides dialog that has a {@link JList} in which the character set
     * names are stored. There are 3 buttons:
     *             <br>
     * <b>OK</b>
     *             <br>
     * <b>Cancel</b>
     *             <br>
     * <b>Default</b>, which loads the default character set.
     * <br>
     * which is diffents from those character set that loads when the dialog
     * is opened. By default, the default character is {@link Charset#defaultCharset()}.
     *
     */
    private class EncodingDialog extends JDialog implements ActionListener {
        private JButton bOk = new JButton("Ok");
        private JButton bCancel = new JButton("Cancel");
        private JButton bDefault = new JButton("Default");
        private JList lEncoding = new JList();
        private JScrollPane spEncoding = new JScrollPane();
        private JPanel pEncoding = new JPanel();
        private int option = JOptionPane.CANCEL_OPTION;
        
        private Charset encoding = null;
        private Charset defaultEncoding = null;
        
        private JPanel getMainPanel() {
            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new GridBagLayout());
            
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            // The list spans four rows, so the three buttons stack at the top of the right column.
            c.gridheight = 4;
            c.insets = new Insets(5, 5, 5, 5);
            c.fill = GridBagConstraints.BOTH;
            mainPanel.add(pEncoding, c);
            c.gridx = 1;
            c.gridy = 0;
            c.gridheight = 1;
            c.insets = new Insets(10, 0, 0, 5);
            c.fill = GridBagConstraints.HORIZONTAL;
            mainPanel.add(bOk, c);
            c.gridx = 1;
            c.gridy = 1;
            c.gridheight = 1;
            c.insets = new Insets(5, 0, 0, 5);
            c.fill = GridBagConstraints.HORIZONTAL;
            mainPanel.add(bCancel, c);
            c.gridx = 1;
            c.gridy = 2;
            c.gridheight = 1;
            c.insets = new Insets(5, 0, 0, 5);
            c.fill = GridBagConstraints.HORIZONTAL;
            mainPanel.add(bDefault, c);
            return mainPanel;
        }
        
        private void initEncodingList() {
            // availableCharsets is keyed by canonical name in sorted order, so the list is
            // alphabetical.
            Set<String> encodings = Charset.availableCharsets().keySet();
            Iterator<String> iterator = encodings.iterator();
            Vector<String> v = new Vector<String>();
            while (iterator.hasNext()) v.add(iterator.next());
            
            lEncoding.setListData(v);
        }
        
        public EncodingDialog(JFrame parent, Charset encoding, Charset defaultEncoding) {
            super(parent);
            setTitle("Encoding");
            setModal(true);
            setResizable(false);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            getRootPane().setDefaultButton(bOk);
            bOk.setMnemonic(KeyEvent.VK_O);
            bCancel.setMnemonic(KeyEvent.VK_C);
            bDefault.setMnemonic(KeyEvent.VK_D);
            bOk.addActionListener(this);
            bCancel.addActionListener(this);
            bDefault.addActionListener(this);
            spEncoding.setMinimumSize(new Dimension(200, 200));
            spEncoding.setPreferredSize(new Dimension(200, 200));
            spEncoding.getViewport().setView(lEncoding);
            pEncoding.setBorder(new TitledBorder("Encoding"));
            pEncoding.add(spEncoding);
            getContentPane().add(getMainPanel());
            initEncodingList();
            if (defaultEncoding != null) this.defaultEncoding = defaultEncoding;
            else this.defaultEncoding = Charset.defaultCharset();
            // name() gives the canonical name, which matches the list entries, and true scrolls it
            // into view. The encoding argument must not be null here. It only preselects a row;
            // the encoding field stays null until Ok.
            lEncoding.setSelectedValue(encoding.name(), true);
            pack();
        }
        
        public int getOption() { return option; }
        public Charset getSelectedEncoding() { return encoding; }
        
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == bOk) {
                // The option is set before the name is checked, so Ok with an unsupported or
                // missing selection still reports OK with a null charset.
                option = JOptionPane.OK_OPTION;
                String s = (String) lEncoding.getSelectedValue();
                if ((s != null) && (Charset.isSupported(s))) encoding = Charset.forName(s);
                setVisible(false);
            } else if (e.getSource() == bCancel) {
                option = JOptionPane.CANCEL_OPTION;
                setVisible(false);
            } else if (e.getSource() == bDefault) {
                // Default only moves the selection; the dialog stays open until Ok or Cancel.
                lEncoding.setSelectedValue(defaultEncoding.name(), true);
            }
        }
        
    }
    
}
