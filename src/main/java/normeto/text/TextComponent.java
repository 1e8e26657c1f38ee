/*
 * A JEditorPane that keeps its own undo history and a counter of net changes, and offers a
 * right-click menu for undo, redo and clipboard actions. Each document edit reaches one listener,
 * which either adds it to the innermost group opened by beginEdit or hands it to an unlimited
 * UndoManager and raises the counter. undo, redo, endEdit and revert move the counter so that zero
 * means the text matches its state at the last reset, which setDocument performs. The popup menu
 * asks the can methods each time it opens which items to enable.
 */
package normeto.text;

import java.awt.event.KeyEvent;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.undo.CompoundEdit;

public class TextComponent extends javax.swing.JEditorPane {
	
	/**
	 * Holds the undo steps; a closed outermost group reaches it as one single step.
	 */
	private javax.swing.undo.UndoManager undoManager = null;
	/**
	 * Open groups, innermost on top; while undo is on, it is non-empty exactly while a group is
	 * open.
	 */
	private java.util.Stack<javax.swing.undo.CompoundEdit> edits = null;
	/**
	 * Net steps since the last reset: top-level edits, closed outermost groups and redos add one,
	 * undos take one away. It goes negative after undoing past a reset, e.g. three edits,
	 * reset(false), then one undo leaves -1.
	 */
	private int numberOfCurrentEdit = 0;
	
	private javax.swing.JPopupMenu popupMenu = null;
	
	/**
	 * When false, edits are not recorded and undo, redo, grouping and revert do nothing, yet edits
	 * still raise the counter.
	 */
	private boolean undoable = true;
	
	private javax.swing.event.UndoableEditListener undoableEditListener = new javax.swing.event.UndoableEditListener() {
		public void undoableEditHappened(javax.swing.event.UndoableEditEvent evt) {
			// Inside a group the counter waits for endEdit, so the whole group counts once.
			if (isEditBegun()) {
				if (undoable) {
					edits.peek().addEdit(evt.getEdit());
				}
			}
			else {
				if (undoable) {
					undoManager.addEdit(evt.getEdit());
				}
				numberOfCurrentEdit++;
			}
		}
	};
	
	public TextComponent() {
		super();
		undoManager = new javax.swing.undo.UndoManager();
		// A negative limit lets the manager keep any number of edits.
		undoManager.setLimit(-1);
		edits = new java.util.Stack<javax.swing.undo.CompoundEdit>();
		getDocument().addUndoableEditListener(undoableEditListener);
		addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				if (popupMenu != null) {
					// Only a right-button release opens the menu, and only while a menu is set.
					if (evt.getButton() == java.awt.event.MouseEvent.BUTTON3) {
						popupMenu.show(TextComponent.this, evt.getX(), evt.getY());
					}
				}
			}
		});
		
		createDefaultPopupMenu();
		
	}
	
	protected void createDefaultPopupMenu() {
		final JMenuItem pmiUndo = new JMenuItem("Undo");
		final JMenuItem pmiRedo = new JMenuItem("Redo");
		final JMenuItem pmiCut = new JMenuItem("Cut");
		final JMenuItem pmiCopy = new JMenuItem("Copy");
		final JMenuItem pmiPaste = new JMenuItem("Paste");
		final JMenuItem pmiSelectAll = new JMenuItem("Select all");
		popupMenu = new javax.swing.JPopupMenu();
		popupMenu.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
			// States are recomputed on every opening, since selection, history and clipboard can
			// change between openings.
			public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
				pmiUndo.setEnabled(canUndo());
				pmiRedo.setEnabled(canRedo());
				pmiCut.setEnabled(canCut());
				pmiCopy.setEnabled(canCopy());
				pmiPaste.setEnabled(canPaste());
				pmiSelectAll.setEnabled(canSelectAll());
			}
			public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
			}
			public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
			}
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
		pmiUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, java.awt.event.InputEvent.CTRL_DOWN_MASK));
		pmiRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, java.awt.event.InputEvent.CTRL_DOWN_MASK));
		pmiCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, java.awt.event.InputEvent.CTRL_DOWN_MASK));
		pmiCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, java.awt.event.InputEvent.CTRL_DOWN_MASK));
		pmiPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, java.awt.event.InputEvent.CTRL_DOWN_MASK));
		pmiSelectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, java.awt.event.InputEvent.CTRL_DOWN_MASK));
		// One listener serves all six items and picks the action by which item fired.
		java.awt.event.ActionListener menuActionListener = new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				if (evt.getSource() == pmiUndo) {
					undo();
				}
				else if (evt.getSource() == pmiRedo) {
					redo();
				}
				else if (evt.getSource() == pmiCut) {
					cut();
				}
				else if (evt.getSource() == pmiCopy) {
					copy();
				}
				else if (evt.getSource() == pmiPaste) {
					paste();
				}
				else if (evt.getSource() == pmiSelectAll) {
					selectAll();
				}
			}
		};
		pmiUndo.addActionListener(menuActionListener);
		pmiRedo.addActionListener(menuActionListener);
		pmiCut.addActionListener(menuActionListener);
		pmiCopy.addActionListener(menuActionListener);
		pmiPaste.addActionListener(menuActionListener);
		pmiSelectAll.addActionListener(menuActionListener);
	}
	
	public void setPopupMenu(javax.swing.JPopupMenu popupMenu) {
		this.popupMenu = popupMenu;
	}
	
	@Override
	public void setDocument(javax.swing.text.Document document) {
		// The old document, which may be set again, no longer feeds this component's history.
		if (getDocument() != null) {
			getDocument().removeUndoableEditListener(undoableEditListener);
		}
		super.setDocument(document);
		document.addUndoableEditListener(undoableEditListener);
		// Old steps refer to the replaced document, so all history and open groups are dropped and
		// the counter restarts at zero.
		reset(true);
		System.gc();
	}
	
	public boolean canSelectAll() {
		return !isTextEmpty() && !isAllTextSelected();
	}
	
	public boolean canPrint() {
		return !isTextEmpty();
	}
	
	public boolean isTextEmpty() {
		return getDocument().getLength() == 0;
	}
	
	public boolean isAllTextSelected() {
		if (!isTextSelected()) {
			return false;
		}
		int selectionLength = getSelectionLength();
		int textLength = getDocument().getLength();
		// For a 10-character text only the selection 0 to 10 counts; 0 to 9 or 1 to 10 does not.
		return getSelectionStart() == 0 && selectionLength == textLength;
	}
	
	public boolean isTextSelected() {
		return getSelectionStart() != getSelectionEnd();
	}
	
	public int getSelectionLength() {
		return getSelectionEnd() - getSelectionStart();
	}
	
	public void setUndoable(boolean undoable) {
		this.undoable = undoable;
	}
	
	public boolean isUndoable() {
		return undoable;
	}
	
	public boolean isTextChanged() {
		return numberOfCurrentEdit != 0;
	}
	
	/**
	 * 判断是否能回滚；
	 */
	public boolean canRevert() {
		return undoable && isTextChanged();
	}
	
	public boolean canUndo() {
		return undoable && undoManager.canUndo();
	}
	
	public boolean canRedo() {
		return undoable && undoManager.canRedo();
	}
	
	public void undo() {
		if (undoable && undoManager.canUndo()) {
			undoManager.undo();
			// Undoing a grouped step reverses the whole group and takes one away, matching the
			// single count endEdit gave it.
			numberOfCurrentEdit--;
		}
	}
	
	public void redo() {
		if (undoable && undoManager.canRedo()) {
			undoManager.redo();
			numberOfCurrentEdit++;
		}
	}
	
	public boolean isEditBegun() {
		return !edits.isEmpty();
	}
	
	/**
	 * Groups can nest; with undo off nothing is pushed, so each later edit counts on its own.
	 */
	public void beginEdit() {
		if (!undoable) {
			return;
		}
		CompoundEdit edit = new CompoundEdit();
		edits.push(edit);
	}
	
	public void endEdit() {
		if (undoable) {
			if (!isEditBegun()) {
				return;
			}
			CompoundEdit edit = edits.pop();
			// A nested group becomes one child of its enclosing group; only the outermost becomes
			// a step in the manager.
			if (isEditBegun()) {
				edits.peek().addEdit(edit);
			}
			else {
				undoManager.addEdit(edit);
			}
			edit.end();
		}
		// Counts each closed outermost edit once, nested ones folded into it, and every call when
		// undo is off, so the text still reads as changed after a grouped change.
		if (!isEditBegun()) {
			numberOfCurrentEdit++;
		}
	}
	
	/**
	 * 全部放弃所有编辑和撤销；
	 */
	public void revert() {
		if (!undoable) {
			return;
		}
		try {
			// Undoes, or redoes after undoing past the last reset, until the counter is back to
			// zero. If the counter is higher than the number of stored undo steps, as after edits
			// made with undo off, CannotUndoException stops the loop and the counter stays above
			// zero.
			while (isTextChanged()) {
				if (numberOfCurrentEdit > 0) {
					undoManager.undo();
					numberOfCurrentEdit--;
				}
				else {
					undoManager.redo();
					numberOfCurrentEdit++;
				}
			}
		}
		catch (javax.swing.undo.CannotUndoException | javax.swing.undo.CannotRedoException ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * 重置所有编辑和撤销以及编辑撤销状态；
	 */
	public void reset(boolean discardAll) {
		// With false, history and open groups stay and only the counter restarts, so the current
		// text becomes the new unchanged state while earlier steps remain undoable.
		if (discardAll) {
			// The null checks let this run while these fields are still unset.
			if (undoManager != null) {
				undoManager.discardAllEdits();
			}
			if (edits != null) {
				edits.clear();
			}
		}
		numberOfCurrentEdit = 0;
	}
	
	public boolean isClipboardContainText() throws IllegalStateException {
		// Throws IllegalStateException to the caller when the system clipboard is currently
		// unavailable.
		java.awt.datatransfer.DataFlavor[] dataFlavors = getToolkit().getSystemClipboard().getAvailableDataFlavors();
		for (java.awt.datatransfer.DataFlavor flavor : dataFlavors) {
			// Any single text flavor is enough; an empty flavor array gives false.
			if (flavor.isFlavorTextType()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void cut() {
		// With an empty selection nothing happens.
		if (canCut()) {
			super.cut();
		}
	}
	
	@Override
	public void copy() {
		if (canCopy()) {
			super.copy();
		}
	}
	
	@Override
	public void paste() {
		// A clipboard without any text flavor makes paste do nothing; an unavailable clipboard is
		// logged and the paste is still tried.
		try {
			if (!isClipboardContainText()) {
				return;
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
		super.paste();
	}
	
	public boolean canCut() {
		return isTextSelected();
	}
	
	public boolean canCopy() {
		return isTextSelected();
	}
	
	public boolean canPaste() {
		try {
			return isClipboardContainText();
		} catch (IllegalStateException ex) {
			// clipboard unavailable right now; keep paste enabled
			return true;
		}
	}
	
}
