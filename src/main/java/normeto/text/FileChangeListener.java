/*
 * Callback handed a FileChangeEvent describing a TextEditor's file change.
 */
package normeto.text;

public interface FileChangeListener {
    
    public void fileChanged(FileChangeEvent e);
    
}
