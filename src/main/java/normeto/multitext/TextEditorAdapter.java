/*
 * Abstract Swing component whose subclasses expose the TextEditor behind their content.
 */
package normeto.multitext;

import javax.swing.JComponent;

import normeto.text.TextEditor;

public abstract class TextEditorAdapter extends JComponent {
  
    public abstract TextEditor getTextEditor();

}
