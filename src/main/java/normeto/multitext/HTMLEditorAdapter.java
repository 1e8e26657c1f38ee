package normeto.multitext;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import normeto.text.HTMLComponent;
import normeto.text.TextEditor;

/**
 * Editor tab for HTML texts: an HTMLComponent in a scroll pane, reached through getTextEditor.
 */
public class HTMLEditorAdapter extends TextEditorAdapter {
    
    private HTMLComponent textComponent = null;
    private TextEditor textEditor = null;
    
    private JScrollPane component = null;
    
    /**
     * Builds an undoable HTML component, wraps it in a TextEditor limited to .html and .htm files,
     * and shows it inside a scroll pane.
     */
    public HTMLEditorAdapter() {
        this.textComponent = new HTMLComponent();
        this.textComponent.setUndoable(true);
        
        this.textEditor = new TextEditor(textComponent);
        // With the accept-all filter off, the file chooser lists only .html and .htm files.
        this.textEditor.setAcceptAllFileFilterUsed(false);
        this.textEditor.setFileFilter(new FileNameExtensionFilter("HTML", "html", "htm"));
        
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
