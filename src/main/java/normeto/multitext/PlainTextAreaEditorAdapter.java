package normeto.multitext;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;

import normeto.text.PlainTextArea;
import normeto.text.TextEditor;

/**
 * Editor tab for plain text: a PlainTextArea in a scroll pane, with no file filter set.
 */
public class PlainTextAreaEditorAdapter extends TextEditorAdapter {
    
    private PlainTextArea textComponent = null;
    private TextEditor textEditor = null;
    
    private JScrollPane component = null;
    
    /**
     * Builds a plain text area, wraps it in a TextEditor that accepts every file, and shows it
     * inside a scroll pane.
     */
    public PlainTextAreaEditorAdapter() {
        this.textComponent = new PlainTextArea();
        // The TextEditor gets the text area itself, not the scroll pane.
        this.textEditor = new TextEditor(textComponent);
        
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
