/*
 * Serializable record of an open text: its file, caret position and adapter class name.
 */
package normeto.multitext;

import java.io.File;
import java.io.Serializable;

public class TextInfo implements Serializable {
    
    protected File file = null;
    protected int caretPosition = 0;
    /**
     * Left null by both constructors; only setAdapterClassName assigns it.
     */
    protected String adapterClassName = null;
    
    /**
     * An unsaved text with no file and the caret at the start.
     */
    public TextInfo() {
        this.file = null;
        this.caretPosition = 0;
    }
    
    public TextInfo(File file, int caretPosition) {
        this.file = file;
        this.caretPosition = caretPosition;
    }
    
    public File getFile() {
        return this.file;
    }
    
    public void setFile(File f) {
        this.file = f;
    }
    
    public int getCaretPosition() {
        return this.caretPosition;
    }
    
    /**
     * Stored as given, with no range check against any document length.
     */
    public void setCaretPosition(int pos) {
        this.caretPosition = pos;
    }
    
    public String getAdapterClassName() {
        return this.adapterClassName;
    }
    
    public void setAdapterClassName(String s) {
        this.adapterClassName = s;
    }
     
}
