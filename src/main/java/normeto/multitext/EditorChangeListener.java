/*
 * Callbacks for editors being added, closed or changed, each receiving an EditorChangeEvent.
 */
package normeto.multitext;

public interface EditorChangeListener {
    
    public void editorAdded(EditorChangeEvent e);
    
    public void editorClosed(EditorChangeEvent e);
    
    public void editorChanged(EditorChangeEvent e);
    
}
