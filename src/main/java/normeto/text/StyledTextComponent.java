package normeto.text;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Stack;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

/**
 * Class StyledTextComponent represents styled edit control.
 *
 */
public class StyledTextComponent extends JTextPane
{
	private UndoManager undoManager;
	private Stack<CompoundEdit> edits;
	/**
	 * Counts edits since the last reset: one per ungrouped document change and one per outermost
	 * endEdit, minus one per undo. It counts even when undo is off.
	 */
	private int numberOfCurrentEdit;
	
	private JPopupMenu popupMenu;//Right mouse button menu.
	private boolean undoable;
	
	private UndoableEditListener undoableEditListener = new UndoableEditListener()
	{
		@Override
		public void undoableEditHappened(UndoableEditEvent e)
		{
			// While a compound edit is open, changes join it and are not counted here; endEdit
			// counts the whole group once.
			if(isEditBegun())
			{
				if(undoable)
					edits.peek().addEdit(e.getEdit());
			}
			else
			{
				if(undoable)
					undoManager.addEdit(e.getEdit());
				
				numberOfCurrentEdit++;
			}
		}
	};
	
	public StyledTextComponent()
	{
		super();
		
		numberOfCurrentEdit = 0;
		
		popupMenu = null;
		undoable = true;
		
		undoManager = new UndoManager();
		// A negative limit leaves the number of stored edits unbounded.
		undoManager.setLimit(-1);
		
		edits = new Stack<CompoundEdit>();
		
		// Registered here as well: an overridden setDocument called from the superclass
		// constructor runs before field initialisers, while this listener is still null.
		getDocument().addUndoableEditListener(undoableEditListener);
		
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				// A null menu, set through setPopupMenu, disables the context menu.
				if(popupMenu != null)
				{
					if(e.getButton() == MouseEvent.BUTTON3)
						popupMenu.show(StyledTextComponent.this, e.getX(), e.getY());
				}
			}
		});
		
		createDefaultPopupMenu();
	}
	
	/**
	 * Called from the constructor, so an override runs before a subclass's own fields are
	 * initialised.
	 */
	protected void createDefaultPopupMenu()
	{
		final JMenuItem pmiUndo = new JMenuItem("Undo");
		final JMenuItem pmiRedo = new JMenuItem("Redo");
		final JMenuItem pmiCut = new JMenuItem("Cut");
		final JMenuItem pmiCopy = new JMenuItem("Copy");
		final JMenuItem pmiPaste = new JMenuItem("Paste");
		final JMenuItem pmiSelectAll = new JMenuItem("Select all");
		
		//Create a popup menu
		popupMenu = new JPopupMenu();
		popupMenu.addPopupMenuListener(new PopupMenuListener()
		{
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				// Item states are recomputed each time the menu opens, so they follow the current
				// selection, clipboard and history.
				pmiUndo.setEnabled(canUndo());
				pmiRedo.setEnabled(canRedo());
				
				pmiCut.setEnabled(canCut());
				pmiCopy.setEnabled(canCopy());
				pmiPaste.setEnabled(canPaste());
				
				pmiSelectAll.setEnabled(canSelectAll());
			}
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }
			
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) { }
		});
		popupMenu.add(pmiUndo);
		popupMenu.add(pmiRedo);
		popupMenu.addSeparator();
		popupMenu.add(pmiCut);
		popupMenu.add(pmiCopy);
		popupMenu.add(pmiPaste);
		popupMenu.addSeparator();
		popupMenu.add(pmiSelectAll);
		
		pmiUndo.setMnemonic(KeyEvent.VK_U);
		pmiRedo.setMnemonic(KeyEvent.VK_R);
		pmiCut.setMnemonic(KeyEvent.VK_C);
		pmiCopy.setMnemonic(KeyEvent.VK_O);
		pmiPaste.setMnemonic(KeyEvent.VK_P);
		pmiSelectAll.setMnemonic(KeyEvent.VK_S);
		
		pmiUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK));
		pmiRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK));
		pmiCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK));
		pmiCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
		pmiPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
		pmiSelectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK));
		
		ActionListener menuItemsActionListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(e.getSource() == pmiUndo)
					undo();
				else if(e.getSource() == pmiRedo)
					redo();
				else if(e.getSource() == pmiCut)
					cut();
				else if(e.getSource() == pmiCopy)
					copy();
				else if(e.getSource() == pmiPaste)
					paste();
				else if(e.getSource() == pmiSelectAll)
					selectAll();
			}
		};
		
		pmiUndo.addActionListener(menuItemsActionListener);
		pmiRedo.addActionListener(menuItemsActionListener);
		pmiCut.addActionListener(menuItemsActionListener);
		pmiCopy.addActionListener(menuItemsActionListener);
		pmiPaste.addActionListener(menuItemsActionListener);
		pmiSelectAll.addActionListener(menuItemsActionListener);
	}
	
	/**
	 * Returns the text attributes for the text selection or input position.
	 * @return Returns an AttributeSet object. For getting attributes of the text selection, it returns as AttributeSet
	 * that defines the attribute-value pairs of the character element at the selection start point.
	 * For getting input attributes, it returns input attributes.
	 */
	@Override
	public AttributeSet getCharacterAttributes()
	{
		// Without a selection, reports the input attributes that the next typed text will receive.
		if(isTextSelected())
			return getStyledDocument().getCharacterElement(getSelectionStart()).getAttributes();
		else
			return getInputAttributes();
	}
	
	/**
	 * Sets a new popup menu.
	 * Sets the popup menu which will be shown on a right mouse button pressing.
	 * @param popupMenu A new popup menu.
	 */
	public void setPopupMenu(JPopupMenu popupMenu)
	{
		this.popupMenu = popupMenu;
	}
	
	/**
	 * Sets a new document.
	 * Sets document to this styled edit component.
	 * @param doc New document.
	 */
	@Override
	public void setDocument(Document doc)
	{
		// The old document, which may be set again, no longer feeds this component's history.
		if(getDocument() != null)
			getDocument().removeUndoableEditListener(undoableEditListener);
		
		super.setDocument(doc);
		
		// The new document needs the listener, and its undo history and change count start from
		// zero.
		doc.addUndoableEditListener(undoableEditListener);
		
		reset(true);
		
		System.gc();
	}
	
	/**
	 * Checks whether the Select All command can be performed when this editor component gets input focus.
	 * @return Returns true if the Select All command can be performed, false otherwise.
	 */
	public boolean canSelectAll()
	{
		return (!isTextEmpty() && !isAllTextSelected());
	}
	
	/**
	 * Checks whether the Print command can be performed when this editor component gets input focus.
	 * @return Returns true if the Print command can be performed, false otherwise.
	 */
	public boolean canPrint()
	{
		return (!isTextEmpty());
	}
	
	/**
	 * Checks whether the current document content is empty.
	 * @return Returns true if the current document content is empty, false otherwise.
	 */
	public boolean isTextEmpty()
	{
		return (getDocument().getLength() == 0);
	}
	
	/**
	 * Determines whether all the text content is selected.
	 * @return Returns true if all the text content is selected, false otherwise.
	 */
	public boolean isAllTextSelected()
	{
		if(!isTextSelected())
			return false;
		
		return (getSelectionStart() == 0 && (getSelectionLength() == getDocument().getLength()));
	}
	
	/**
	 * Determinates whether the text content is selected.
	 * @return Returns true if some the text content is selected, false otherwise.
	 */
	public boolean isTextSelected()
	{
		return (getSelectionStart() != getSelectionEnd());
	}
	
	/**
	 * Gets the length of selection.
	 * @return The number of characters selected.
	 */
	public int getSelectionLength()
	{
		return getSelectionEnd() - getSelectionStart();
	}
	
	/**
	 * Sets whether this text component supports undo and redo operations.
	 * @param undoable If true, then the text component will supports undo and redo operations.
	 */
	public void setUndoable(boolean undoable)
	{
		this.undoable = undoable;
	}
	
	/**
	 * Determines whether this text component supports undo and redo operations.
	 * @return Returns true, if text component supports undo and redo operations, false otherwise.
	 */
	public boolean isUndoable()
	{
		return undoable;
	}
	
	/**
	 * Checks whether this styled edit component contain changes since the last reset.
	 * @return Returns true, if the count of edits since the last reset is not zero, otherwise false.
	 */
	public boolean isTextChanged()
	{
		// A negative count, from undoing past the last reset, also reports a change.
		return numberOfCurrentEdit != 0;
	}
	
	/**
	 * Checks whether we can revert changes.
	 * @return Returns true if we can revert changes, else false.
	 */
	public boolean canRevert()
	{
		return (undoable && isTextChanged());
	}
	
	/**
	 * Checks whether we can perform Undo command when editor gets a input focus.
	 * @return Returns true if we can perform Undo command when editor gets a input focus, else false.
	 */
	public boolean canUndo()
	{
		return (undoable && undoManager.canUndo());
	}
	
	/**
	 * Checks whether we can perform Redo command when editor gets a input focus.
	 * @return Returns true if we can perform Redo command when editor gets a input focus, else if false.
	 */
	public boolean canRedo()
	{
		return (undoable && undoManager.canRedo());
	}
	
	/**
	 * Undo the last edit.
	 */
	public void undo()
	{
		if(!undoable)
			return;
		
		if(undoManager.canUndo())
		{
			undoManager.undo();
			
			numberOfCurrentEdit--;
		}
	}
	
	/**
	 * Redo the last undo.
	 */
	public void redo()
	{
		if(!undoable)
			return;
		
		if(undoManager.canRedo())
		{
			undoManager.redo();
			
			numberOfCurrentEdit++;
		}
	}
	
	/**
	 * Determines whether an edit was started.
	 * @return Returns true, if an edit was started, false otherwise.
	 */
	public boolean isEditBegun()
	{
		return !edits.isEmpty();
	}
	
	/**
	 * Tells the text component that new edit started.
	 */
	public void beginEdit()
	{
		if(!undoable)
			return;
		
		// Begin and end calls may nest, each pushing a compound edit. With undo off nothing is
		// pushed, so changes are counted one by one by the listener.
		edits.push(new CompoundEdit());
	}
	
	/**
	 * Tells the text component that a edit ends.
	 */
	public void endEdit()
	{
		if(undoable)
		{
			if(!isEditBegun())
				return;
			
			// A nested edit becomes part of its enclosing edit. Only the outermost reaches the
			// undo manager, so one undo reverts the whole group.
			CompoundEdit edit = edits.pop();
			if(isEditBegun())
				edits.peek().addEdit(edit);
			else
				undoManager.addEdit(edit);
			
			edit.end();
		}
		
		// Counts once per outermost endEdit, nested ones folded into it, and every call when undo
		// is off.
		if(!isEditBegun())
			numberOfCurrentEdit++;
	}
	
	/**
	 * Reverts all changes made since the last reset.
	 */
	public void revert()
	{
		if(!undoable)
			return;
		
		try
		{
			// Undoes one step per counted edit, or redoes one per step undone past the last reset,
			// until the count is back to zero. If the history runs out first, the exception ends
			// the loop.
			while(isTextChanged())
			{
				if(numberOfCurrentEdit > 0)
				{
					undoManager.undo();
					numberOfCurrentEdit--;
				}
				else
				{
					undoManager.redo();
					numberOfCurrentEdit++;
				}
			}
		}
		catch(CannotUndoException | CannotRedoException ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Resets the state of the StyledTextComponent object.
	 * @param clearHistory If TRUE, then resets the history of undo.
	 */
	public void reset(boolean clearHistory)
	{
		// reset(false) keeps the undo history and only marks the current text as unchanged.
		if(clearHistory)
		{
			// setDocument may call this from the superclass constructor before these fields are
			// assigned, hence the null checks.
			if(undoManager != null)
				undoManager.discardAllEdits();
			
			if(edits != null)
				edits.clear();
		}
		
		numberOfCurrentEdit = 0;
	}
	
	/**
	 * Is clipboard contain the text.
	 * @return Returns true, if clipboard contain the text.
	 * @throws IllegalStateException If clipboard is currently unavailable.
	 */
	public boolean isClipboardContainText() throws IllegalStateException
	{
		// True if any available flavour is a text type. getAvailableDataFlavors throws
		// IllegalStateException when the clipboard is unavailable.
		Clipboard sysClip = getToolkit().getSystemClipboard();
		
		DataFlavor[] flavors = sysClip.getAvailableDataFlavors();
		for(int i = 0; i < flavors.length; i++)
		{
			if(flavors[i].isFlavorTextType())
				return true;
		}
		
		return false;
	}
	
	@Override
	public void cut()
	{
		if(canCut())
			super.cut();
	}
	
	@Override
	public void copy()
	{
		if(canCopy())
			super.copy();
	}
	
	@Override
	public void paste()
	{
		try
		{
			// An unavailable clipboard is only logged; the paste is still attempted.
			if(!isClipboardContainText())
				return;
		}
		catch(IllegalStateException ex)
		{
			ex.printStackTrace();
		}
		
		super.paste();
	}
	
	/**
	 * Checks whether Cut command can be performed when editor gets a input focus.
	 * @return Returns true if Cut command can be performed when editor gets a input focus, else false.
	 */
	public boolean canCut()
	{
		return isTextSelected();
	}
	
	/**
	 * Checks whether Copy command can be performed when editor gets a input focus.
	 * @return Returns true if Copy command can be performed when editor gets a input focus, else false.
	 */
	public boolean canCopy()
	{
		return isTextSelected();
	}
	
	/**
	 * Checks whether Paste command can be performed when editor gets a input focus.
	 * @return Returns true if can perform Paste command when editor gets a input focus, else false.
	 */
	public boolean canPaste()
	{
		try
		{
			return isClipboardContainText();
		}
		catch(IllegalStateException ex)
		{
			// An unknown clipboard state keeps Paste enabled.
			return true;
		}
	}
}
