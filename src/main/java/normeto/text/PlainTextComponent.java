package normeto.text;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.StringTokenizer;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

/**
 * A PlainTextComponent object represents plain text edit control.
 *
 */
public class PlainTextComponent extends TextComponent
{
	private boolean autoIndentMode;// Switches automatic indentation of new lines.
	private KeyListener startLineKeyListener;// Takes care about indentation of new lines.
	
	public PlainTextComponent()
	{
		super();
		
		autoIndentMode = true;
		
		// The offsets below expect the newline to be in the document already when the key is
		// typed. The caret sits just past it, so caret - 1 is that newline. The new line gets a
		// copy of the leading whitespace of the line above.
		startLineKeyListener = new KeyListener()
		{ 
			@Override
			public void keyPressed(KeyEvent e) { }
			
			@Override
			public void keyReleased(KeyEvent e) { }
			
			@Override
			public void keyTyped(KeyEvent e)
			{
				if(!isAutoIndentMode())
					return;
				
				if(e.getKeyChar() != '\n')
					return;
				
				int spacesCount = 0;
				
				int lineStartIndex = 0;
				
				// Walk back from caret - 2 to the previous newline. Reading before offset 0
				// throws, which ends the walk at the start of the document.
				int i = 0;
				String ch;
				do
				{
					i++;
					
					try
					{
						ch = getDocument().getText(getCaretPosition() - 1 - i, 1);
					}
					catch(BadLocationException ex)
					{
						break;
					}
				}
				while(ch.charAt(0) != '\n');
				
				// This is the position just after the newline that was found, or 0 at the start of
				// the document. Example: in "  ab\n" with caret 5, the walk stops at i = 5 (offset
				// -1), giving 5 - 1 - 5 + 1 = 0.
				lineStartIndex = getCaretPosition() - 1 - i + 1;
				
				// Count leading whitespace other than newline; Character.isSpace also accepts tab,
				// form feed and carriage return. A blank line above yields 0 because its first
				// character is the newline itself.
				i = 0;
				do
				{
					try
					{
						ch = getDocument().getText(lineStartIndex + i, 1);
						
						if(Character.isSpace(ch.charAt(0)) && ch.charAt(0) != '\n')
							spacesCount++;
					}
					catch(BadLocationException ex)
					{
						break;
					}
					
					i++;
				}
				while(Character.isSpace(ch.charAt(0)) && ch.charAt(0) != '\n');
				
				try
				{
					// Copies the actual characters rather than inserting spaces, so tabs in the
					// indent stay tabs. A count of 0 gives an empty string, which inserts nothing.
					String textToInsert = getDocument().getText(lineStartIndex, spacesCount);
					
					// Not wrapped in beginEdit/endEdit, so the indent is its own undo step,
					// separate from the newline.
					getDocument().insertString(getCaretPosition(), textToInsert, null);
				}
				catch(BadLocationException ex)
				{
					ex.printStackTrace();
				}
			}
		};
		
		addKeyListener(startLineKeyListener);
	}
	
	public void setAutoIndentMode(boolean autoIndentMode)
	{
		this.autoIndentMode = autoIndentMode;
	}
	
	public boolean isAutoIndentMode() { return autoIndentMode; }
	
	/**
	 * Changes all characters of selected text to uppercase.
	 */
	public void makeUppercase()
	{
		if(!isTextSelected())
			return;
		
		// Offsets are taken before the document changes, and the new text, whose length can
		// differ, is selected. Remove and insert are grouped by beginEdit/endEdit, so one undo
		// restores the original text.
		int selectionStart = getSelectionStart();
		int selectionLength = getSelectionLength();
		
		String upperString = getSelectedText().toUpperCase();
		
		try
		{
			beginEdit();
			
			getDocument().remove(selectionStart, selectionLength);
			getDocument().insertString(selectionStart, upperString, null);
            
            endEdit();
			
			select(selectionStart, selectionStart + upperString.length());
		}
		catch(BadLocationException ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Changes all characters of selected text to lowercase.
	 */
	public void makeLowercase()
	{
		if(!isTextSelected())
			return;
		
		// Same grouping as makeUppercase: one undo step restores the original case.
		int selectionStart = getSelectionStart();
		int selectionLength = getSelectionLength();
		
		String lowerString = getSelectedText().toLowerCase();
		
		try
		{
			beginEdit();
			
			getDocument().remove(selectionStart, selectionLength);
			getDocument().insertString(selectionStart, lowerString, null);
            
            endEdit();
			
			select(selectionStart, selectionStart + lowerString.length());
		}
		catch(BadLocationException ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Shifts text to left by one character.
	 */
	private String shiftTextInLeft(String text)
	{
		if(text == null)
			return "";
		
		StringBuffer strBuffer = new StringBuffer();
		
		// Delimiters come back as tokens so that blank lines survive. A text line appends its own
		// newline when more tokens follow, so the flag skips the next newline token; a newline
		// token right after another is kept. Example: "a\n\nb" gives "a", "\n", "\n", "b" and
		// rebuilds "a\n\nb".
		StringTokenizer strTokenizer = new StringTokenizer(text, "\n", true);
		
		boolean lineBreakWritten = false;
		while(strTokenizer.hasMoreTokens())
		{
			String token = strTokenizer.nextToken();
			
			if(token.equals("\n"))
			{
				if(lineBreakWritten)
					lineBreakWritten = false;
				else
					strBuffer.append('\n');
				
				continue;
			}
			
			// Drops exactly one leading whitespace character per line, tab included. Lines without
			// one are kept as they are.
			if(token.length() > 0 && Character.isSpace(token.charAt(0)))
				strBuffer.append(token.substring(1));
			else
				strBuffer.append(token);
			
			lineBreakWritten = true;
			
			if(strTokenizer.hasMoreTokens())
				strBuffer.append('\n');
		}
		
		return strBuffer.toString();
	}
	
	/**
	 * Shifts text to right by one character.
	 */
	private String shiftTextInRight(String text)
	{
		if(text == null)
			return "";
		
		StringBuffer strBuffer = new StringBuffer();
		
		// Same newline bookkeeping as in shiftTextInLeft.
		StringTokenizer strTokenizer = new StringTokenizer(text, "\n", true);
		
		boolean lineBreakWritten = false;
		while(strTokenizer.hasMoreTokens())
		{
			String token = strTokenizer.nextToken();
			
			if(token.equals("\n"))
			{
				if(lineBreakWritten)
					lineBreakWritten = false;
				else
					strBuffer.append('\n');
				
				continue;
			}
			
			// Every non-empty line gains one leading space; blank lines stay empty.
			strBuffer.append(' ');
			strBuffer.append(token);
			
			lineBreakWritten = true;
			
			if(strTokenizer.hasMoreTokens())
				strBuffer.append('\n');
		}
		
		return strBuffer.toString();
	}
	
	/**
	 * Shifts selected text to left by one character.
	 */
	public void shiftInLeft()
	{
		// With a selection, every selected line is shifted and the result is reselected. Otherwise
		// only the caret line loses one leading space or tab.
		if(isTextSelected())
		{
			String selectedText = getSelectedText();
			
			String shiftedString = shiftTextInLeft(selectedText);
			
			int selectionStart = getSelectionStart();
			int selectionLength = getSelectionLength();
			
			try
			{
				beginEdit();
				
				getDocument().remove(selectionStart, selectionLength);
				getDocument().insertString(selectionStart, shiftedString, null);
				
				endEdit();
				
				// Uses the new length, since shifting changes the character count.
				select(selectionStart, selectionStart + shiftedString.length());
			}
			catch(BadLocationException ex)
			{
				ex.printStackTrace();
			}
		}
		else if(!isTextEmpty())
		{
			try
			{
				int lineStartIndex = getCaretPosition();
				// If the caret sits on a line's newline, step back so the scan starts inside that
				// line. At offset 0 this gives -1, and nothing is done.
				String ch = getDocument().getText(lineStartIndex, 1);
				if(ch.charAt(0) == '\n')
					lineStartIndex--;
				
				if(lineStartIndex >= 0)
				{
					// Scan back to the previous newline and step past it. Without a newline before
					// the caret the line starts at offset 0.
					while(lineStartIndex >= 0)
					{
						ch = getDocument().getText(lineStartIndex, 1);
						if(ch.charAt(0) == '\n')
						{
							lineStartIndex++;
							break;
						}
						lineStartIndex--;
					}
					if(lineStartIndex < 0)
						lineStartIndex = 0;
					
					ch = getDocument().getText(lineStartIndex, 1);
					
					// Only a leading space or tab is removed; any other first character leaves the
					// line unchanged.
					if(ch.charAt(0) != ' ' && ch.charAt(0) != '\t')
						return;
					
					getDocument().remove(lineStartIndex, 1);
				}
			}
			catch(BadLocationException ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Shifts selected text to right by one character.
	 */
	public void shiftInRight()
	{
		if(isTextSelected())
		{
			String selectedText = getSelectedText();
			
			String shiftedString = shiftTextInRight(selectedText);
			
			int selectionStart = getSelectionStart();
			int selectionLength = getSelectionLength();
			
			try
			{
				beginEdit();
				
				getDocument().remove(selectionStart, selectionLength);
				getDocument().insertString(selectionStart, shiftedString, null);
				
				endEdit();
				
				select(selectionStart, selectionStart + shiftedString.length());
			}
			catch(BadLocationException ex)
			{
				ex.printStackTrace();
			}
		}
		else if(!isTextEmpty())
		{
			try
			{
				int lineStartIndex = getCaretPosition();
				String ch = getDocument().getText(lineStartIndex, 1);
				if(ch.charAt(0) == '\n')
					lineStartIndex--;
				
				if(lineStartIndex >= 0)
				{
					while(lineStartIndex >= 0)
					{
						ch = getDocument().getText(lineStartIndex, 1);
						if(ch.charAt(0) == '\n')
						{
							lineStartIndex++;
							break;
						}
						lineStartIndex--;
					}
					if(lineStartIndex < 0)
						lineStartIndex = 0;
					
					// One space is always inserted at the line start, even on a blank line.
					getDocument().insertString(lineStartIndex, " ", null);
				}
			}
			catch(BadLocationException ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Replaces each run of four consecutive spaces with one tab, scanning left to right anywhere
	 * in the text and ignoring columns. Example: six spaces then "x" become a tab, two spaces,
	 * then "x".
	 */
	private String tabifyString(String text)
	{
		final int TAB_SIZE = 4;
		
		StringBuffer searchStringBuffer = new StringBuffer();
		
		for(int i = 0; i < TAB_SIZE; i++)
			searchStringBuffer.append(' ');
		
		String searchStringRegex = searchStringBuffer.toString();
		
		// The pattern holds only spaces, so as a regex it matches literally.
		return text.replaceAll(searchStringRegex, "\t");
	}
	
	/**
	 * Converts each group of four spaces to a tab within selected text.
	 */
	public void tabifySelectedLines()
	{
		if(!isTextSelected())
			return;
		
		int selectionStart = getSelectionStart();
		
		String selectedContent = getSelectedText();
		
		String modifiedSelectedContent = tabifyString(selectedContent);
		
		// beginEdit and endEdit sit outside the try, so the compound edit is closed even if the
		// document rejects the change.
		beginEdit();
		
		try
		{
			getDocument().remove(selectionStart, selectedContent.length());
			getDocument().insertString(selectionStart, modifiedSelectedContent, null);
		}
		catch(BadLocationException ex)
		{
			ex.printStackTrace();
		}
		
		endEdit();
		
		select(selectionStart, selectionStart + modifiedSelectedContent.length());
	}
	
	/**
	 * Each tab becomes four spaces regardless of its column; replace treats the target literally.
	 */
	private String untabifyString(String text)
	{
		final int TAB_SIZE = 4;
		
		StringBuffer replaceWithStringBuffer = new StringBuffer();
		
		for(int i = 0; i < TAB_SIZE; i++)
			replaceWithStringBuffer.append(' ');
		
		String replaceWithString = replaceWithStringBuffer.toString();
		
		return text.replace("\t", replaceWithString);
	}
	
	/**
	 * Converts each tab to four spaces within selected text.
	 */
	public void untabifySelectedLines()
	{
		if(!isTextSelected())
			return;
		
		int selectionStart = getSelectionStart();
		
		String selectedContent = getSelectedText();
		
		String modifiedSelectedContent = untabifyString(selectedContent);
		
		beginEdit();
		
		try
		{
			getDocument().remove(selectionStart, selectedContent.length());
			getDocument().insertString(selectionStart, modifiedSelectedContent, null);
		}
		catch(BadLocationException ex)
		{
			ex.printStackTrace();
		}
		
		endEdit();
		
		select(selectionStart, selectionStart + modifiedSelectedContent.length());
	}
	
	/**
	 * Strips leading spaces and tabs from each line. Newline tokens have none, so they pass
	 * through and the line count is kept. Example: "  a\n\tb" becomes "a\nb".
	 */
	private String alignStringInLeft(String text)
	{
		StringTokenizer strTokenizer;
		String token = null;
		StringBuffer strBuffer;
		int lineStartIndex;
		
		strTokenizer = new StringTokenizer(text, "\n", true);
		strBuffer = new StringBuffer();
		
		while(strTokenizer.hasMoreTokens())
		{
			token = strTokenizer.nextToken();
			
			lineStartIndex = 0;
			while(lineStartIndex < token.length() && (token.charAt(lineStartIndex) == ' ' || token.charAt(lineStartIndex) == '\t'))
				lineStartIndex++;
			
			strBuffer.append(token.substring(lineStartIndex));
		}
		
		return strBuffer.toString();
	}
	
	/**
	 * Removes all horizontal whitespace characters at the start of selected lines,
	 * or of the current line if nothing is selected.
	 */
	public void deleteHorizontalWhiteSpace()
	{
		if(isTextSelected())
		{
			String selectedContent = getSelectedText();
			int selectionStart = getSelectionStart();
			
			String modifiedContent = alignStringInLeft(selectedContent);
			
			beginEdit();
			
			try
			{
				getDocument().remove(selectionStart, selectedContent.length());
				getDocument().insertString(selectionStart, modifiedContent, null);
			}
			catch(BadLocationException ex)
			{
				ex.printStackTrace();
			}
			
			endEdit();
			
			select(selectionStart, selectionStart + modifiedContent.length());
		}
		else if(!isTextEmpty())
		{
			try
			{
				Element rootElement = getDocument().getDefaultRootElement();
				
				// The root's children are paragraph elements. The end offset includes the line's
				// newline, which alignStringInLeft keeps; on the last line it is the document's
				// implied final newline, which is left out.
				Element element = rootElement.getElement(rootElement.getElementIndex(getCaretPosition()));
				
				int startOfSentenceOffset = element.getStartOffset();
				int endOfSentenceOffset = Math.min(element.getEndOffset(), getDocument().getLength());
				
				String textLine = getText(startOfSentenceOffset, endOfSentenceOffset - startOfSentenceOffset);
				
				String modifiedTextLine = alignStringInLeft(textLine);
				
				beginEdit();
				
				getDocument().remove(startOfSentenceOffset, textLine.length());
				getDocument().insertString(startOfSentenceOffset, modifiedTextLine, null);
				
				endEdit();
				
				// The caret goes to the line start, since its old offset may no longer be inside
				// the shortened line.
				setCaretPosition(startOfSentenceOffset);
			}
			catch(BadLocationException ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Trims spaces and tabs at the end of each line. Newline tokens are not trimmed, so the line
	 * breaks stay. Example: "a \t\nb " becomes "a\nb".
	 */
	private String removeTrailingWhitespacesFromString(String text)
	{
		StringTokenizer strTokenizer = new StringTokenizer(text, "\n", true);
		
		StringBuffer strBuffer = new StringBuffer();
		
		String token = null;
		
		int trailingWhitespacesIndex;
		
		while(strTokenizer.hasMoreTokens())
		{
			token = strTokenizer.nextToken();
			
			trailingWhitespacesIndex = token.length() - 1;
			
			while(trailingWhitespacesIndex >= 0 && (token.charAt(trailingWhitespacesIndex) == ' ' || token.charAt(trailingWhitespacesIndex) == '\t'))
				trailingWhitespacesIndex--;
			
			strBuffer.append(token.substring(0, trailingWhitespacesIndex + 1));
		}
		
		return strBuffer.toString();
	}
	
	/**
	 * Removes all horizontal whitespace characters at the end of selected lines.
	 */
	public void removeTrailingWhitespaces()
	{
		if(isTextSelected())
		{
			String selectedContent = getSelectedText();
			int selectionStart = getSelectionStart();
			
			String modifiedContent = removeTrailingWhitespacesFromString(selectedContent);
			
			beginEdit();
			
			try
			{
				getDocument().remove(selectionStart, selectedContent.length());
				getDocument().insertString(selectionStart, modifiedContent, null);
			}
			catch(BadLocationException ex)
			{
				ex.printStackTrace();
			}
			
			endEdit();
			
			select(selectionStart, selectionStart + modifiedContent.length());
		}
		else if(!isTextEmpty())
		{
			try
			{
				Element rootElement = getDocument().getDefaultRootElement();
				
				Element element = rootElement.getElement(rootElement.getElementIndex(getCaretPosition()));
				
				int startOfSentenceOffset = element.getStartOffset();
				int endOfSentenceOffset = Math.min(element.getEndOffset(), getDocument().getLength());
				
				String textLine = getText(startOfSentenceOffset, endOfSentenceOffset - startOfSentenceOffset);
				
				String modifiedTextLine = removeTrailingWhitespacesFromString(textLine);
				
				beginEdit();
				
				getDocument().remove(startOfSentenceOffset, textLine.length());
				getDocument().insertString(startOfSentenceOffset, modifiedTextLine, null);
				
				endEdit();
				
				// A modified line that ends with its newline has that newline at start + length - 1;
				// the last line has none. A caret beyond the line's end is pulled back to it.
				if(getCaretPosition() >= startOfSentenceOffset + modifiedTextLine.length())
					setCaretPosition(startOfSentenceOffset + modifiedTextLine.length()
					                 - (modifiedTextLine.endsWith("\n") ? 1 : 0));
			}
			catch(BadLocationException ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Retrieves number of the document line that contain current caret position.
	 * @return Number of the line that contain current caret position.
	 * All numbers are started from 1.
	 */
	public int getNumberOfCurrentLine()
	{
		Element root = getDocument().getDefaultRootElement();
		
		// Element indices are zero-based, hence + 1.
		return root.getElementIndex(this.getCaretPosition()) + 1;
	}
	
	/**
	 * Retrieves number of the document column that contain current caret position.
	 * @return Number of the column that contain current caret position.
	 * All numbers are started from 1.
	 */
	public int getNumberOfCurrentColumn()
	{
		Element rootElement = getDocument().getDefaultRootElement();
		
		//Retrieve the element representing the line
		Element element = rootElement.getElement(rootElement.getElementIndex(getCaretPosition()));
		
		//Return number of characters from the start of the line to the current caret position
		return getCaretPosition() - element.getStartOffset() + 1;
	}
}
