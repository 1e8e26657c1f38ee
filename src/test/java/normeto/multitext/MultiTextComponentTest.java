/*
 * Exercises MultiTextComponent on the Swing event thread through four scenarios: editor events,
 * opening files, and backups. The events test records which editor each add or change event
 * carries. The files test checks that command-line files take over the untouched starting tab. The
 * backup helper runs once per editor adapter: one component saves a file and then edits it
 * further, and a second component restores the unsaved text from the persisted backup. Shutting
 * both down must leave no backup behind.
 */
package normeto.multitext;

import static normeto.Gui.edt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

import normeto.Gui;
import normeto.dialogs.DocumentRestorer;
import normeto.text.TextEditor;

public class MultiTextComponentTest {

    @Before
    public void clean() {
        // Backups outlive a test, so they are cleared before each one; otherwise the backup count
        // of one and the final hasBackup check could see leftovers.
        Gui.clearBackups();
    }

    @Test
    public void eventsCarryTheAddedAndTheActivatedEditor() throws Exception {
        edt(() -> {
            MultiTextComponent mtc = new MultiTextComponent();
            ArrayList<TextEditor> added = new ArrayList<>();
            ArrayList<TextEditor> changed = new ArrayList<>();
            mtc.addEditorChangeListener(new EditorChangeListener() {
                public void editorAdded(EditorChangeEvent e) { added.add(e.getTextEditor()); }
                public void editorClosed(EditorChangeEvent e) { }
                public void editorChanged(EditorChangeEvent e) { changed.add(e.getTextEditor()); }
            });
            // Giving the first editor text keeps it from counting as untouched, so newEditor adds
            // a second tab and the first stays available to activateTab.
            TextEditor first = mtc.getCurrentTextEditor();
            first.getTextComponent().setText("keep me");
            HTMLEditorAdapter html = new HTMLEditorAdapter();
            mtc.newEditor(html);
            assertEquals(1, added.size());
            assertSame(html.getTextEditor(), added.get(0));
            mtc.activateTab(first);
            // Only the last change event is checked, because newEditor may itself fire change
            // events before activateTab does.
            assertSame(first, changed.get(changed.size() - 1));
        });
    }

    @Test
    public void untouchedEditorIsReplacedAndCommandLineFilesOpenInPlainTabs() throws Exception {
        File dir = Files.createTempDirectory("mtc").toFile();
        File a = new File(dir, "a.txt"), b = new File(dir, "b.txt");
        Files.write(a.toPath(), "alpha".getBytes());
        Files.write(b.toPath(), "beta".getBytes());
        edt(() -> {
            MultiTextComponent mtc = new MultiTextComponent();
            // Two files yield exactly two editors, not three, because the empty editor the
            // component starts with is replaced by the first file.
            mtc.openFiles(new String[] {a.getPath(), b.getPath()});
            TextEditor[] editors = mtc.getTextEditors();
            assertEquals(2, editors.length);
            assertEquals("alpha", editors[0].getTextComponent().getText());
            assertEquals("beta", editors[1].getTextComponent().getText());
            assertTrue(editors[0].getTextComponent() instanceof normeto.text.PlainTextArea);
        });
    }

    /**
     * Runs one backup round trip for the given adapter and file name. The first component writes
     * the backup, the second restores it, and both are shut down at the end.
     */
    private void backupComesBack(TextEditorAdapter adapter, String name) throws Exception {
        File file = new File(Files.createTempDirectory("backup").toFile(), name);
        // The array lets the event-thread lambdas assign both components so they can still be
        // reached after those lambdas end.
        MultiTextComponent[] mtc = new MultiTextComponent[2];
        edt(() -> {
            mtc[0] = new MultiTextComponent();
            mtc[0].setPersistBackups(true);
            mtc[0].newEditor(adapter);
            TextEditor editor = mtc[0].getCurrentTextEditor();
            editor.getTextComponent().getDocument().insertString(0, "saved", null);
            assertTrue(editor.save(file));
            // Typing after the save makes the document differ from the file, so the backup has to
            // hold the unsaved text "typed saved" rather than what is on disk.
            editor.getTextComponent().getDocument().insertString(0, "typed ", null);
        });
        // The backup is written asynchronously, so the test polls until it appears before reading
        // the backup list.
        assertTrue(Gui.waitFor(DocumentRestorer::hasBackup));
        File[] backups = DocumentRestorer.getBackups(null).toArray(new File[0]);
        assertEquals(1, backups.length);
        // The backup records the text component's class name, which must match the adapter's
        // component so the restore can pick the same kind of editor.
        assertEquals(adapter.getTextEditor().getTextComponent().getClass().getCanonicalName(),
                     DocumentRestorer.getTextComponentClassName(backups[0]));
        edt(() -> {
            mtc[1] = new MultiTextComponent();
            mtc[1].setPersistBackups(true);
            mtc[1].restoreBackups(backups);
            TextEditor restored = mtc[1].getCurrentTextEditor();
            assertSame(adapter.getClass(), mtc[1].getCurrentEditorAdapter().getClass());
            javax.swing.text.Document doc = restored.getTextComponent().getDocument();
            // "typed " was inserted at offset 0 in front of "saved", giving "typed saved";
            // contains is used because the styled components may add text around it.
            assertTrue(doc.getText(0, doc.getLength()).contains("typed saved"));
            assertEquals(file.getAbsoluteFile(), restored.getFile());
        });
        // Once restored with persistence on, the second component writes its own backup again, so
        // one exists while it runs.
        assertTrue(Gui.waitFor(DocumentRestorer::hasBackup));
        edt(() -> {
            mtc[0].shutdown();
            mtc[1].shutdown();
        });
        // After both shutdowns no backup may remain.
        assertFalse(DocumentRestorer.hasBackup());
    }

    @Test
    public void plainBackupComesBack() throws Exception {
        backupComesBack(new PlainTextAreaEditorAdapter(), "a.txt");
    }

    @Test
    public void rtfBackupComesBack() throws Exception {
        backupComesBack(new RTFEditorAdapter(), "a.rtf");
    }

    @Test
    public void htmlBackupComesBack() throws Exception {
        backupComesBack(new HTMLEditorAdapter(), "a.html");
    }
}
