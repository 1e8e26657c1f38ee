/*
 * Builds an RTF editing panel: an undoable text component with black-on-white character attributes
 * is wrapped in a TextEditor that offers only .rtf files, and shown in a scroll pane filling this
 * adapter. Callers reach the editor through getTextEditor.
 */
package normeto.multitext;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import normeto.text.RTFComponent;
import normeto.text.TextEditor;

public class RTFEditorAdapter extends TextEditorAdapter {
    
    private RTFComponent textComponent = null;
    private TextEditor textEditor = null;
    
    private JScrollPane component = null;
    
    public RTFEditorAdapter() {
        this.textComponent = new RTFComponent();
        this.textComponent.setUndoable(true);
        
        SimpleAttributeSet attr = new SimpleAttributeSet();
        StyleConstants.setForeground(attr, Color.BLACK);
        StyleConstants.setBackground(attr, Color.WHITE);
        // Sets black text on white; the false argument asks not to replace attributes already
        // present.
        this.textComponent.setCharacterAttributes(attr, false);
        
        this.textEditor = new TextEditor(textComponent);
        // The all-files choice is turned off so the RTF filter below is the only one offered.
        this.textEditor.setAcceptAllFileFilterUsed(false);
        this.textEditor.setFileFilter(new FileNameExtensionFilter("Rich Text Format (RTF)", "rtf")); 
        
        this.component = new JScrollPane();
        this.component.setViewportView(this.textComponent);
        this.setLayout(new BorderLayout());
        this.add(component, BorderLayout.CENTER);
    }
       
    @Override
    public TextEditor getTextEditor() {
        return this.textEditor;
    }
       
}
