package normeto.text;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * The TextEditor is a module that is able to read and write the text data
 * from/to file to JTextComponent. Also it manages document backups by
 * restoring a backup and persisting a backup when document is changing
 * 
 */
public class TextEditor {
	private JTextComponent textComponent = null;
	private File currentDirectory = null;
	private BackupManager backupManager = null;
	private File currentFile = null;
	private ArrayList<FileChangeListener> fileChangeListeners = null;
	private long lastModified = 0L;
	private Charset currentEncoding = null;
	private ArrayList<FileFilter> choosableFileFilters = new ArrayList<FileFilter>();
	private FileFilter m_fileFilter = null;
	private boolean acceptAllFileFilterUsed = true;

	/**
	 * Create TextEditor by setting editing text component to field
	 * textComponent
	 * 
	 * @param textComponent
	 *            the JTextComponent to set, cannot be null otherwise
	 *            NullPointerException throws
	 */
	public TextEditor(JTextComponent textComponent) {
		this.textComponent = textComponent;
		fileChangeListeners = new ArrayList<FileChangeListener>();
		currentEncoding = Charset.defaultCharset();
		backupManager = new BackupManager(this);
		textComponent.getDocument().addDocumentListener(textChangedDocumentListener);
		// Field initializers run before this body, so both listeners already exist here. This
		// listener is registered first and so runs before any outside listener for each event.
		addFileChangeListener(fileChangeListener);
	}

	/**
	 * Gets currently editing text component
	 * 
	 * @return the JTextComponent
	 */
	public JTextComponent getTextComponent() {
		return textComponent;
	}

	/**
	 * Check is a file ready for opening
	 * 
	 * @param file
	 *            a file to check, if null false is returned
	 * @return true if file exist, is a normal file and can be read
	 */
	private boolean isFileReadyForOpening(File file) {
		if (file == null) {
			try {
				// A null file only prints a stack trace and returns false; no dialog is shown.
				throw new NullPointerException("File parameter is not initialized");
			} catch (NullPointerException e) {
				e.printStackTrace();
				return false;
			}
		}
		// Each failed check shows its own error dialog and stops the remaining checks.
		if (!file.exists()) {
			JOptionPane.showMessageDialog(textComponent.getParent(),
					"File is not exist. \n Please verify the corrent file name was given", "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (!file.isFile()) {
			JOptionPane.showMessageDialog(textComponent.getParent(), file.getAbsolutePath() + " is not a file", "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (!file.canRead()) {
			JOptionPane.showMessageDialog(textComponent.getParent(), "File is protected from reading", "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Open file and load into JTextComponent with given encoding
	 * 
	 * @param file
	 *            a file to open
	 * @param charset
	 *            a charset to decode file text to unicode
	 * @return true if file is opened
	 */
	private boolean openFile(File file, Charset charset) {
		InputStreamReader reader = null;
		FileInputStream fis = null;
		boolean ret = true;
		try {
			fis = new FileInputStream(file);
			// For a JEditorPane the editor kit reads raw bytes, so the charset is used only for
			// other components.
			if (textComponent instanceof JEditorPane) {
				EditorKit kit = ((JEditorPane) textComponent).getEditorKit();
				Document doc = kit.createDefaultDocument();
				kit.read(fis, doc, 0);
				textComponent.setDocument(doc);
			} else {
				reader = new InputStreamReader(fis, charset);
				// The component builds a new document from the reader, which drops the text
				// listener from the old one; the OPENING event attaches it again.
				textComponent.read(reader, null);
			}
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(textComponent.getParent(), "File not found", "Error",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			ret = false;
		} catch (IOException e) {
			JOptionPane.showMessageDialog(textComponent.getParent(), "Cannot read file", "Error",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			ret = false;
		} catch (BadLocationException e) {
			JOptionPane.showMessageDialog(textComponent.getParent(), "Cannot read file", "Error",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			ret = false;
		} finally {
			// The reader closes the stream under it; the editor kit reads the stream itself
			Closeable in = (reader != null) ? reader : fis;
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					JOptionPane.showMessageDialog(textComponent.getParent(), "Cannot close file", "Error",
							JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
					ret = false;
				}
			}
		}
		return ret;
	}

	/**
	 * Check the conditions and open file to text component with encoding
	 * specified by currentEncoding property. When TextEditor create encoding is
	 * setted to default value
	 * 
	 * @param file
	 *            the file to open, if null false is returned
	 * @return true if file is successfully opened
	 */
	public boolean open(File file) {
		if (!isFileReadyForOpening(file)) {
			return false;
		}
		boolean ret = openFile(file, currentEncoding);
		if (ret) {
			setFile(file);
			fireFileChanged(FileChangeEventType.OPENING);
		}
		return ret;
	}

	/**
	 * Display a file chooser dialog and open selected file
	 * 
	 * @return true if file has been opened else false
	 */
	public boolean open() {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);
		for (FileFilter filter : choosableFileFilters) {
			fileChooser.addChoosableFileFilter(filter);
		}
		if (m_fileFilter != null) {
			// Set after the choosable filters are added, so this filter is the one selected at
			// first.
			fileChooser.setFileFilter(m_fileFilter);
		}
		fileChooser.setAcceptAllFileFilterUsed(acceptAllFileFilterUsed);
		if (isFileLoaded()) {
			// With no file loaded the chooser starts in currentDirectory; null there gives the
			// chooser's default directory.
			fileChooser.setCurrentDirectory(getFile().getParentFile());
		}
		else {
			fileChooser.setCurrentDirectory(getCurrentDirectory());
		}
		// After a failed check or read the chooser is shown again, until the user opens a file or
		// cancels.
		while (fileChooser.showOpenDialog(textComponent.getParent()) == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fileChooser.getSelectedFile();
			if (isFileReadyForOpening(selectedFile) && openFile(selectedFile, currentEncoding)) {
				setFile(selectedFile);
				fireFileChanged(FileChangeEventType.OPENING);
				return true;
			}
		}
		return false;
	}

	/**
	 * Check is file ready for saving 
	 * 
	 * @param file a file that we can to save
	 * @return true if we can save the file
	 */
	private boolean isFileReadyForSaving(File file) {
		if (file == null) {
			try {
				throw new NullPointerException("File parameter is not initialized");
			} catch (NullPointerException e) {
				e.printStackTrace();
				return false;
			}
		}
		// A file that does not exist yet passes, so Save As can create new files.
		if (file.exists() && !file.isFile()) {
			JOptionPane.showMessageDialog(textComponent.getParent(), file.getAbsoluteFile()
					+ " is not a file. \n Please verify the corrent file name was given", "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (file.exists() && !file.canWrite()) {
			JOptionPane.showMessageDialog(textComponent.getParent(), "File is protected from writing", "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Save text component data to a file by encoding given by charset
	 * 
	 * @param file
	 *            a file to save
	 * @param charset
	 *            a charset to encode text data
	 * @return true if file was successfully saved
	 */
	private boolean saveFile(File file, Charset charset) {
		OutputStreamWriter writer = null;
		boolean ret = true;
		try {
			FileOutputStream fos = new FileOutputStream(file);
			if (textComponent instanceof JEditorPane) {
				// This writer is never written to; the kit writes the stream itself, and the
				// writer exists so that closing it in finally also closes the stream.
				writer = new OutputStreamWriter(fos);
				EditorKit kit = ((JEditorPane) textComponent).getEditorKit();
				Document doc = textComponent.getDocument();
				kit.write(fos, doc, 0, doc.getLength());
			} else {
				writer = new OutputStreamWriter(fos, charset);
				textComponent.write(writer);
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(textComponent.getParent(), "Cannot write file", "Error",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			ret = false;
		} catch (BadLocationException e) {
			JOptionPane.showMessageDialog(textComponent.getParent(), "Cannot write file", "Error",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			ret = false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					JOptionPane.showMessageDialog(textComponent.getParent(), "Cannot close file", "Error",
							JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
					ret = false;
				}
			}
		}
		return ret;
	}

	/**
	 * Save text to a file with a encoding specified by the TextEditor. When
	 * TeaxEditor created, encoding setted to default value
	 * 
	 * @param file
	 *            the file to save
	 * @return true whe file successfully saved
	 */
	public boolean save(File file) {
		if (!isFileReadyForSaving(file)) {
			return false;
		}
		boolean ret = saveFile(file, currentEncoding);
		if (ret) {
			setFile(file);
			// Clears the changed flag only after the write succeeded; for other component types
			// the flag is left unchanged.
			resetTextComponent();
			// SAVING does not touch the document listener, since the document is kept.
			fireFileChanged(FileChangeEventType.SAVING);
		}
		return ret;
	}

	/**
	 * Set the indicator of text changing to the state of text has not changed
	 */
	private void resetTextComponent() {
		// Components of other types have no changed flag, and this call does nothing for them.
		if (textComponent instanceof PlainTextArea) {
			((PlainTextArea) textComponent).reset(false);
		} else if (textComponent instanceof TextComponent) {
			((TextComponent) textComponent).reset(false);
		} else if (textComponent instanceof StyledTextComponent) {
			((StyledTextComponent) textComponent).reset(false);
		}
	}

	/**
	 * Display a file selection dialog and save text to selected file
	 * 
	 * @return true if file has been saved
	 */
	public boolean saveAs() {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);
		for (FileFilter filter : choosableFileFilters) {
			fileChooser.addChoosableFileFilter(filter);
		}
		if (m_fileFilter != null) {
			fileChooser.setFileFilter(m_fileFilter);
		}
		fileChooser.setAcceptAllFileFilterUsed(acceptAllFileFilterUsed);
		fileChooser.setDialogTitle("Save As");
		if (isFileLoaded()) {
			fileChooser.setSelectedFile(getFile());
		}
		else {
			fileChooser.setCurrentDirectory(getCurrentDirectory());
		}
		while (fileChooser.showSaveDialog(textComponent.getParent()) == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fileChooser.getSelectedFile();
			if (isFileReadyForSaving(selectedFile)) {
				// Only a missing file reaches this branch, since an existing non-file was already
				// rejected above.
				if (!selectedFile.exists() || !selectedFile.isFile()) {
					if (saveFile(selectedFile, currentEncoding)) {
						setFile(selectedFile);
						resetTextComponent();
						fireFileChanged(FileChangeEventType.SAVING);
						return true;
					}
				} else {
					// Declining the overwrite shows the chooser again rather than ending Save As.
					if (JOptionPane.showConfirmDialog(textComponent.getParent(), "Do want to replace file",
							"Saving confirmation", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						if (saveFile(selectedFile, currentEncoding)) {
							setFile(selectedFile);
							resetTextComponent();
							fireFileChanged(FileChangeEventType.SAVING);
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Save text data to a current file or display save as dialog if file is not opened
	 * 
	 * @return true whe file successfully saved
	 */
	public boolean save() {
		if (isFileLoaded()) {
			return save(getFile());
		} else {
			return saveAs();
		}
	}

	/**
	 * Clear text and file names
	 */
	public void clear() {
		if (textComponent instanceof JTextArea) {
			PlainDocument doc = new PlainDocument();
			textComponent.setDocument(doc);
		}
		else if (textComponent instanceof JEditorPane) {
			EditorKit kit = ((JEditorPane) textComponent).getEditorKit();
			Document doc = kit.createDefaultDocument();
			textComponent.setDocument(doc);
		} else {
			textComponent.setText("");
		}
		// The file goes before the event, so CLEARING listeners see no file loaded.
		setFile(null);
		fireFileChanged(FileChangeEventType.CLEARING);
	}

	/**
	 * Reload currently opened file if it is possible
	 */
	public void reload() {
		if (isFileLoaded()) {
			// Reopens from disk without asking about unsaved text, and records the file's new
			// modification time.
			open(getFile());
		}
	}

	/**
	 * Gets information if TextEditor is in state when text can be cleared 
	 * 
	 * @return true if is a text or a selected file
	 */
	public boolean canClear() {
		// Components of other types always report true, here and in the three checks below.
		if (textComponent instanceof PlainTextArea) {
			return (isFileLoaded() || !((PlainTextArea) textComponent).isTextEmpty() || ((PlainTextArea) textComponent)
					.isTextChanged());
		} else if (textComponent instanceof TextComponent){
			return (isFileLoaded() || !((TextComponent) textComponent).isTextEmpty() || ((TextComponent) textComponent)
					.isTextChanged());
		} else if (textComponent instanceof StyledTextComponent){
			return (isFileLoaded() || !((StyledTextComponent) textComponent).isTextEmpty() || ((StyledTextComponent) textComponent)
					.isTextChanged());
		}
		return true;
	}

	/**
	 * Get information if file is saved
	 * 
	 * @return true if TextEditor contains data that should be saved
	 */
	public boolean canSave() {
		if (textComponent instanceof PlainTextArea) {
			// With no file loaded there is always something to save, even empty text.
			return ((PlainTextArea) textComponent).isTextChanged() || !isFileLoaded() || isFileChanged();
		} else if (textComponent instanceof TextComponent){
			return ((TextComponent) textComponent).isTextChanged() || !isFileLoaded() || isFileChanged();
		} else if (textComponent instanceof StyledTextComponent){
			return ((StyledTextComponent) textComponent).isTextChanged() || !isFileLoaded() || isFileChanged();
		}
		return true;

	}

	/**
	 * Get information if text can be saved or displaed save as dialog
	 * 
	 * @return true if file loaded
	 */
	public boolean canSaveAs() {
		return isFileLoaded();
	}

	/**
	 * Get information if current file can be reloaded because file changed on
	 * file system or unsaved changes exists
	 * 
	 * @return true if it is possible to reload
	 */
	public boolean canReload() {
		if (textComponent instanceof PlainTextArea) {
			return isFileChanged() || (isFileLoaded() && ((PlainTextArea) textComponent).isTextChanged());
		} else if (textComponent instanceof TextComponent){
			return isFileChanged() || (isFileLoaded() && ((TextComponent) textComponent).isTextChanged());
		} else if (textComponent instanceof StyledTextComponent){
			return isFileChanged() || (isFileLoaded() && ((StyledTextComponent) textComponent).isTextChanged());
		}
		return true;
	}

	/**
	 * Determine if file state is impose to ask user to save file before performing any operation
	 * which could corrupt data (open, close, e.t.c)
	 * 
	 * @return true if file needs to be saved
	 */
	public boolean conditionOfSaving() {
		if (textComponent instanceof PlainTextArea) {
			// && binds tighter than ||. With no file loaded, empty text asks nothing and any typed
			// text asks; with a file loaded, only an edit or an outside change asks.
			return isFileLoaded() && ((PlainTextArea) textComponent).isTextChanged() || !isFileLoaded()
					&& !((PlainTextArea) textComponent).isTextEmpty() || isFileChanged();
		} else if (textComponent instanceof TextComponent){
			return isFileLoaded() && ((TextComponent) textComponent).isTextChanged() || !isFileLoaded()
					&& !((TextComponent) textComponent).isTextEmpty() || isFileChanged();
		} else if (textComponent instanceof StyledTextComponent){
			return isFileLoaded() && ((StyledTextComponent) textComponent).isTextChanged() || !isFileLoaded()
					&& !((StyledTextComponent) textComponent).isTextEmpty() || isFileChanged();
		}
		return true;
	}

	/**
	 * Check if condition of saving was reached. If so, displays confirmation
	 * dialog to user and execute save file depending on it action
	 * 
	 * @return true if file is saved or saving was declined by user; false when
	 *         the box is cancelled or closed, or saving fails
	 */
	public boolean isTextSaved() {
		if (conditionOfSaving()) {
			int option;
			// An outside change takes priority, since saving now would overwrite it.
			if (isFileChanged()) {
				option = JOptionPane.showConfirmDialog(textComponent.getParent(),
						"The file has been changed on the file system.\nDo you want to overwrite the changes?",
						"Update conflict", JOptionPane.YES_NO_CANCEL_OPTION);
			} else {
				option = JOptionPane.showConfirmDialog(textComponent.getParent(), "Do you want to save file?",
						"Saving confirmation", JOptionPane.YES_NO_CANCEL_OPTION);
			}
			// NO_OPTION falls through, so declining the save still lets the caller go on.
			switch (option) {
			case JOptionPane.YES_OPTION:
				// save() may open the Save As dialog; cancelling it also counts as not saved.
				if(!save()){
					return false;
				}
				break;
			case JOptionPane.CANCEL_OPTION:
			case JOptionPane.CLOSED_OPTION:
				return false;
			}
		}
		return true;
	}

	/**
	 * Get current opened file or null if no file is opened
	 * 
	 * @return null or opened file
	 */
	public File getFile() {
		return currentFile;
	}

	/**
	 * Set current file. Doesnt open or save file
	 * 
	 * @param currentFile
	 *            is same file or other or null
	 */
	private void setFile(File currentFile) {
		this.currentFile = currentFile;
		// 0 when no file is loaded; isFileChanged never compares it then.
		if (this.currentFile == null) {
			lastModified = 0;
		} else {
			// Taken after the read or write, so the editor's own save is not later mistaken for a
			// change made elsewhere.
			lastModified = currentFile.lastModified();
		}
	}

	/**
	 * Gets information if file that was opened by TextEditor is changed on the
	 * file system by another process
	 * 
	 * @return true if the file was modified since it was opened or saved
	 */
	public boolean isFileChanged() {
		if (!isFileLoaded()) {
			return false;
		}
		// File.lastModified gives 0 for a missing file, so a deleted file counts as changed unless
		// nothing was recorded either.
		return currentFile.lastModified() != lastModified;
	}

	/**
	 * Gets information if any file was opened by TextEditor 
	 * 
	 * @return true if file was loaded
	 */
	public boolean isFileLoaded() {
		return currentFile != null;
	}
	
	/**
	 * Get the current file encoding to convert from unicode to file charset
	 * 
	 * @return the encoding
	 */
	public Charset getEncoding() {
		return currentEncoding;
	}

	/**
	 * Set current file encoding. Need to be set before file save or open
	 * otherwise encoding does not change. Also if Unicode encoding wont be set
	 * before file save, loosed changes may be possible
	 * 
	 * @param currentEncoding
	 *            a charset to set current encoding
	 */
	public void setEncoding(Charset currentEncoding) {
		// A null charset is ignored and the current encoding is kept.
		if (currentEncoding == null) {
			return;
		}
		this.currentEncoding = currentEncoding;
	}
	
	/**
	 * Get backup manager of this TextEditor
	 * 
	 * @return the backupManager
	 */
	public BackupManager getBackupManager() {
		return backupManager;
	}

	/**
	 * Restore document from backup file
	 * @param file a file to restore
	 */
	public void restore(File file) {
		if (file == null)
			return;
		if (!file.isFile()) {
			JOptionPane.showMessageDialog(textComponent.getParent(), file.getAbsolutePath() + " - is not a file",
					"Error massage", JOptionPane.ERROR_MESSAGE);
			return;
		}
		String path = null;
		Document doc = null;
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		int errCode = 1;
		try {
			ois = new ObjectInputStream(fis = new FileInputStream(file));
			try {
				// A backup holds the original path string first and then the Document; the reads
				// must keep that order.
				path = (String) ois.readObject();
				doc = (Document) ois.readObject();
			} catch (EOFException e) {
				// A backup cut short before both objects counts as unreadable, so path and doc are
				// never used null below.
				errCode = 0;
			}
		} catch (FileNotFoundException e) {
			errCode = 0;
			e.printStackTrace();
		} catch (IOException e) {
			errCode = 0;
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			errCode = 0;
			e.printStackTrace();
		} finally {
			// An unreadable stream header leaves ois null, and the file stream is closed alone
			Closeable in = (ois != null) ? ois : fis;
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					errCode = 0;
					e.printStackTrace();
				}
			}
		}
		// Any read or close failure shows one message and leaves the editor unchanged.
		if (errCode == 0) {
			JOptionPane.showMessageDialog(textComponent.getParent(), "Error of reading backup file", "Error massage",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// "noname" in any letter case means the text had no file.
		if (path.equalsIgnoreCase("noname")) {
			setFile(null);
		} else {
			currentFile = new File(path);
			// No file, not even a missing one, has this time, so the text counts as changed
			lastModified = -1;
		}
		// Installs the restored document as is; the RESTORING event then attaches the text
		// listener to it.
		textComponent.setDocument(doc);
		// The backup is consumed by restoring; a failed delete is ignored.
		file.delete();
		// RESTORING makes the own listener attach to the restored document and write a new backup.
		fireFileChanged(FileChangeEventType.RESTORING);
	}
	
	/**
	 * The listener to process events of file changing by TextEditor
	 */
	private FileChangeListener fileChangeListener = new FileChangeListener() {
		@Override
		public void fileChanged(FileChangeEvent e) {
			switch (e.getType()) {
			case OPENING:
			case CLEARING:
			case RESTORING:
				// Reading a file or clearing installs a new document, so the text listener has to
				// be attached again to that document; saving keeps the document and needs nothing
				// here.
				textComponent.getDocument().addDocumentListener(textChangedDocumentListener);
				// A backup is persisted right after opening, clearing or restoring, before any
				// edit fires the document listener.
				getBackupManager().persistBackup();
				break;
			}
		}
	};

	/**
	 * The listener which reacts on event of the text changing and persist a
	 * backup
	 */
	private DocumentListener textChangedDocumentListener = new DocumentListener() {
		@Override
		public void changedUpdate(DocumentEvent e) {
			getBackupManager().persistBackup();
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			getBackupManager().persistBackup();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			getBackupManager().persistBackup();
		}
	};

	/**
	 * Get current file chooser selection directory
	 * 
	 * @return the currentDirectory
	 */
	public File getCurrentDirectory() {
		return currentDirectory;
	}

	/**
	 * Set current directory of the file chooser
	 * 
	 * @param currentDirectory
	 *            the currentDirectory to set
	 */
	public void setCurrentDirectory(File currentDirectory) {
		this.currentDirectory = currentDirectory;
	}
	
	/**
	 * Register the file change listener to listen for events concerning changing of the file 
	 * 
	 * @param listener the listener to register
	 */
	public void addFileChangeListener(FileChangeListener listener) {
		// Null listeners are ignored, so firing never meets a null.
		if(listener == null){
			return;
		}
		fileChangeListeners.add(listener);
	}
	
	/**
	 * Unregister the file change listener
	 * 
	 * @param listener the listener to unregister
	 */
	public void removeFileChangeListener(FileChangeListener listener) {
		if(listener == null){
			return;
		}
		fileChangeListeners.remove(listener);
	}
	
	/**
	 * Fire all fileChanged events to registered listeners
	 */
	private void fireFileChanged(FileChangeEventType type) {
		// Listeners must not add or remove listeners while being notified, or the iteration throws
		// ConcurrentModificationException.
		for(FileChangeListener listener : fileChangeListeners)
		{
			listener.fileChanged(new FileChangeEvent(this, type));
		}
	}
	
	/**
	 * Add the specified file filter to the list of choosable file filters for the file chooser. By default
	 * no one file filer choosable before call this method.
	 * @param filter the FileFilter to add to the choosable file filter list.
	 */
	public void addChoosableFileFilter(FileFilter filter)
	{
		choosableFileFilters.add(filter);
	}
	
	/**
	 * Remove the file filter from the list of choosable file filters for the file chooser.
	 * @param filter the FileFilter to remove from the choosable file filter list.
	 * @return true if specified filter is the file filter and it was removed
	 */
	public boolean removeChoosableFileFilter(FileFilter filter)
	{
		return choosableFileFilters.remove(filter);
	}
	
	/**
	 * Sets the file filter that is used by the file chooser. 
	 * @param m_fileFilter the FileFilter to use for filtering files.
	 */
	public void setFileFilter(FileFilter m_fileFilter)
	{
		this.m_fileFilter = m_fileFilter;
	}
	
	/**
	 * Determines whether the AcceptAll FileFilter is used 
	 * as an allowable choice in the choosable filter list.
	 * @param acceptAllFileFilterUsed true if the AcceptAll FileFilter is used
	 */
	public void setAcceptAllFileFilterUsed(boolean acceptAllFileFilterUsed)
	{
		this.acceptAllFileFilterUsed = acceptAllFileFilterUsed;
	}
	
	/**
     * Returns true if the AcceptAll FileFilter is used 
     * as an allowable choice in the choosable filter list.
     * @see #setAcceptAllFileFilterUsed
     * @return true if the AcceptAll FileFilter is used
     */
    public boolean isAcceptAllFileFilterUsed()
    {
    	return acceptAllFileFilterUsed;
    }
}
