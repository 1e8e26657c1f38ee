/*
 * Styled text component that edits HTML by installing its own HTMLEditorKit after the superclass
 * is constructed.
 */
package normeto.text;

import javax.swing.text.html.HTMLEditorKit;

public class HTMLComponent extends StyledTextComponent {
    
    private HTMLEditorKit editorKit = null;
    
    public HTMLComponent() {
        super();
        this.editorKit = new HTMLEditorKit();
        this.setEditorKit(this.editorKit);
    }

}
