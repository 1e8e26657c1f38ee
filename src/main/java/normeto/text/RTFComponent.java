package normeto.text;

import javax.swing.text.rtf.RTFEditorKit;

/**
 * A RTFComponent object represents rich text edit control.
 *
 */
public class RTFComponent extends StyledTextComponent
{
	private RTFEditorKit editorKit;
	
	public RTFComponent()
	{
		super();
		
		// setEditorKit installs a fresh RTF document, so undo history resets through setDocument.
		editorKit = new RTFEditorKit();
		
		setEditorKit(editorKit);
	}
}
