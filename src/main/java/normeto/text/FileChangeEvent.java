/*
 * Immutable notice of which TextEditor changed its file and how, as a FileChangeEventType.
 */
package normeto.text;

public class FileChangeEvent {
    
    private TextEditor source = null;
    private FileChangeEventType type = null;
    
    public FileChangeEvent(TextEditor source, FileChangeEventType type) {
        this.source = source;
        this.type = type;
    }
    
    public TextEditor getSource() {
        return this.source;
    }
    
    public FileChangeEventType getType() {
        return this.type;
    }
    
}
