package normeto.multitext;

import normeto.text.TextEditor;

/**
 * Tells listeners which editor of a MultiTextComponent was added, closed or made current.
 */
public class EditorChangeEvent {
    
    /**
     * This is not a java.util.EventObject; the source is the MultiTextComponent that fired the
     * event.
     */
    private MultiTextComponent source = null;
    private TextEditor textEditor = null;
    
    /**
     * The editor is null when the event tells of a closed editor.
     */
    public EditorChangeEvent(MultiTextComponent source, TextEditor textEditor) {
        this.source = source;
        this.textEditor = textEditor;
    }
    
    public MultiTextComponent getSource() {
        return this.source;
    }
    
    public TextEditor getTextEditor() {
        return this.textEditor;
    }
    
}
