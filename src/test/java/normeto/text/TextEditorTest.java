/*
 * Covers the TextEditor file operations of the three editor adapters and the modal prompts around
 * saving. The first three tests open a temp file on the event thread, edit the document and save,
 * or for RTF only check that no descriptor stays open. The prompt tests arm Gui dialog handlers
 * before the blocking call that shows the dialog, then check the result once the handlers have
 * answered. The last test hand-writes a backup stream and restores it into a plain editor.
 */
package normeto.text;

import static normeto.Gui.edt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.text.PlainDocument;

import org.junit.Test;

import normeto.Gui;

import normeto.multitext.HTMLEditorAdapter;
import normeto.multitext.PlainTextAreaEditorAdapter;
import normeto.multitext.RTFEditorAdapter;

public class TextEditorTest {

    private static String read(File f) throws Exception {
        // Decodes the whole file as UTF-8, the same charset the tests use to write it.
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** Whether this process still holds the file open, as Linux's /proc/self/fd shows. */
    private static boolean isOpen(File f) throws Exception {
        // Each entry in /proc/self/fd is a symbolic link to whatever that descriptor has open, so
        // the check works only on Linux.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    // The real path is compared because the temp file's path may itself pass
                    // through symbolic links, which the descriptor targets already resolve.
                    if (Files.readSymbolicLink(fd).equals(f.toPath().toRealPath())) return true;
                } catch (IOException gone) {
                }
            }
        }
        return false;
    }

    @Test
    public void plainAdapterOpensAndSavesAFile() throws Exception {
        File file = File.createTempFile("plain", ".txt");
        Files.write(file.toPath(), "line one\n".getBytes("UTF-8"));
        edt(() -> {
            TextEditor editor = new PlainTextAreaEditorAdapter().getTextEditor();
            assertTrue(editor.open(file));
            assertEquals("line one\n", editor.getTextComponent().getText());
            // Offset 9 is just past "line one\n", so the saved file must read "line one\nline two"
            // with no newline added at the end.
            editor.getTextComponent().getDocument().insertString(9, "line two", null);
            assertTrue(editor.save());
        });
        assertEquals("line one\nline two", read(file));
    }

    @Test
    public void htmlAdapterOpensAndSavesAFile() throws Exception {
        File file = File.createTempFile("page", ".html");
        Files.write(file.toPath(), "<html><body><p>hello html</p></body></html>".getBytes("UTF-8"));
        edt(() -> {
            TextEditor editor = new HTMLEditorAdapter().getTextEditor();
            assertTrue(editor.open(file));
            javax.swing.text.Document doc = editor.getTextComponent().getDocument();
            // "hello html" is 10 characters long, so end points just past it. If the text were
            // missing, indexOf gives -1 and end becomes 9, which the next assertion rejects.
            int end = doc.getText(0, doc.getLength()).indexOf("hello html") + 10;
            assertTrue(end >= 10);
            doc.insertString(end, " more", null);
            assertTrue(editor.save());
        });
        // The saved file must still be full HTML markup, not the plain document text.
        assertTrue(read(file).contains("<html>"));
        assertTrue(read(file).contains("hello html more"));
    }

    @Test
    public void rtfAdapterOpensAFileAndLetsItGo() throws Exception {
        File file = File.createTempFile("doc", ".rtf");
        Files.write(file.toPath(), "{\\rtf1\\ansi hello rtf\\par}".getBytes("UTF-8"));
        edt(() -> {
            TextEditor editor = new RTFEditorAdapter().getTextEditor();
            assertTrue(editor.open(file));
            javax.swing.text.Document doc = editor.getTextComponent().getDocument();
            assertTrue(doc.getText(0, doc.getLength()).contains("hello rtf"));
            // Checked while the editor is still alive, so RTF loading must not keep the file open
            // after open returns.
            assertFalse(isOpen(file));
        });
    }

    // The saving prompts

    @Test
    public void closingTheSaveBoxKeepsTheTextUnsaved() throws Exception {
        TextEditor editor = new PlainTextAreaEditorAdapter().getTextEditor();
        edt(() -> editor.getTextComponent().setText("unsaved"));
        // The handler is armed before isTextSaved, because that call shows the modal confirmation
        // and blocks the event thread until it closes. The null answer closes the box without a
        // choice, and the future yields the box's message.
        CompletableFuture<String> box = Gui.answer("Saving confirmation", null);
        boolean[] saved = new boolean[1];
        edt(() -> saved[0] = editor.isTextSaved());
        assertEquals("Do you want to save file?", box.get(15, TimeUnit.SECONDS));
        // Closing the box counts as not saved.
        assertFalse(saved[0]);
    }

    @Test
    public void closingTheReplaceBoxOfSaveAsKeepsTheFile() throws Exception {
        File existing = File.createTempFile("existing", ".txt");
        Files.write(existing.toPath(), "old".getBytes("UTF-8"));
        TextEditor editor = new PlainTextAreaEditorAdapter().getTextEditor();
        edt(() -> editor.getTextComponent().setText("new"));
        // The handlers are chained in the order the dialogs appear. The first Save As picks the
        // existing file, the replace confirmation is then closed, and the reopened Save As is
        // cancelled.
        Gui.onDialog("Save As", d -> {
            JFileChooser chooser = Gui.find(d, JFileChooser.class, null);
            chooser.setSelectedFile(existing);
            chooser.approveSelection();
        }).thenRun(() -> Gui.answer("Saving confirmation", null).thenRun(() ->
            Gui.onDialog("Save As", d -> Gui.find(d, JFileChooser.class, null).cancelSelection())));
        boolean[] saved = new boolean[1];
        edt(() -> saved[0] = editor.saveAs());
        assertFalse(saved[0]);
        // The existing file still holds "old", so closing the replace box wrote nothing.
        assertEquals("old", read(existing));
    }

    @Test
    public void aRestoredTextWhoseFileIsGoneStillAsksToBeSaved() throws Exception {
        File backup = File.createTempFile("restore", ".dat");
        TextEditor editor = new PlainTextAreaEditorAdapter().getTextEditor();
        edt(() -> {
            PlainDocument doc = new PlainDocument();
            doc.insertString(0, "only copy", null);
            // Writes the three objects in the order restore reads them: the file path, the
            // document, and the text component class name.
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(backup))) {
                // The "gone-" file is never created, so the restored text has no file on disk
                // behind it.
                oos.writeObject(new File(backup.getParentFile(), "gone-" + backup.getName()).getPath());
                oos.writeObject(doc);
                oos.writeObject(PlainTextArea.class.getCanonicalName());
            }
            editor.restore(backup);
            assertEquals("only copy", editor.getTextComponent().getText());
            // With its file missing, the restored text is the only copy, so the editor must still
            // ask to be saved.
            assertTrue(editor.conditionOfSaving());
        });
    }
}
