package normeto.text;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.swing.Timer;

/**
 * The BackupManager keeps a crash backup of one TextEditor's text in the
 * folder "backups" of the working directory. A backup file holds three
 * serialized objects: the path of the text's file ("noname" for a text with
 * no file), the Document and the canonical class name of the text component.
 * 
 */
public class BackupManager {
	private TextEditor textEditor = null;
	private boolean enabled = false;
	/**
	 * Created at the first write and reused for later ones; null while no backup exists.
	 */
	private File backupFile = null;
	private Timer timer = null;

	/**
	 * Create BackupManager for the given TextEditor; backups are off until
	 * setEnabled(true)
	 * 
	 * @param textEditor
	 *            the TextEditor whose text is backed up
	 */
	public BackupManager(TextEditor textEditor) {
		this.textEditor = textEditor;
		// Changes that follow each other within the delay are written once
		timer = new Timer(500, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				writeBackup();
			}
		});
		// Each burst of edits is written once, since every persistBackup restarts the delay: edits
		// at 0, 300 and 600 ms give one write at about 1100 ms. The timer runs writeBackup on the
		// event thread.
		timer.setRepeats(false);
	}

	/**
	 * Turn backups on or off. Turning off deletes the backup file
	 * 
	 * @param enabled
	 *            true to persist backups
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			turnOff();
		}
	}

	/**
	 * Schedule the backup file to be written with the current text
	 */
	public void persistBackup() {
		if (enabled) {
			timer.restart();
		}
	}

	/**
	 * Stop pending writes and delete the backup file, as when the text is
	 * closed or the program exits cleanly
	 */
	public void turnOff() {
		timer.stop();
		if (backupFile != null) {
			backupFile.delete();
			backupFile = null;
		}
	}

	/**
	 * Write the backup file, or delete it when the text needs no saving
	 */
	private void writeBackup() {
		// When conditionOfSaving is false, the backup is deleted rather than written.
		if (!textEditor.conditionOfSaving()) {
			turnOff();
			return;
		}
		ObjectOutputStream oos = null;
		try {
			if (backupFile == null) {
				File dir = new File("backups");
				dir.mkdirs();
				// Each manager gets a unique name, so several editors never write the same file.
				backupFile = File.createTempFile("backup", ".dat", dir);
			}
			oos = new ObjectOutputStream(new FileOutputStream(backupFile));
			// Readers expect these three objects in this order: path, Document, class name.
			oos.writeObject(textEditor.isFileLoaded() ? textEditor.getFile().getAbsolutePath() : "noname");
			oos.writeObject(textEditor.getTextComponent().getDocument());
			oos.writeObject(textEditor.getTextComponent().getClass().getCanonicalName());
		} catch (IOException e) {
			// A failed write is only printed.
			e.printStackTrace();
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
