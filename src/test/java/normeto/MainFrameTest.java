/*
 * Tests each feature of the editor through MainFrame's own menu items, on the event thread, while
 * Gui helpers answer modal dialogs from a watcher thread. Each test starts without leftover
 * backups or a session file, both of which live in the working directory, and gets a fresh
 * temporary directory holding a.txt and b.txt. Because click waits inside invokeAndWait until a
 * modal dialog closes, a dialog watcher must be registered before the click that opens it.
 * tearDown shuts down the component so no backups are left behind, and disposes every window.
 */
package normeto;

import static normeto.Gui.answer;
import static normeto.Gui.edt;
import static normeto.Gui.find;
import static normeto.Gui.onDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import normeto.dialogs.DocumentRestorer;
import normeto.multitext.MultiTextComponent;
import normeto.multitext.RTFEditorAdapter;
import normeto.text.HTMLComponent;
import normeto.text.PlainTextArea;
import normeto.text.RTFComponent;
import normeto.text.TextEditor;

/**
 * Each feature of the editor driven through the main window's own menu items.
 */
public class MainFrameTest {
    /**
     * Stays null until start() runs, and tearDown allows for that.
     */
    private MainFrame frame;
    private File dir, a, b;

    @Before
    public void setUp() throws Exception {
        // Backups and the session file are shared through the working directory, so one test's
        // leftovers would be restored or reopened by the next test's start.
        Gui.clearBackups();
        MainFrame.SESSION_FILE.delete();
        // A fresh directory per test, so that saved and reloaded files never collide between
        // tests.
        dir = Files.createTempDirectory("frame").toFile();
        a = write("a.txt", "alpha one\n");
        b = write("b.txt", "beta two\n");
    }

    @After
    public void tearDown() throws Exception {
        // Runs on the event thread because it touches Swing components and closes windows,
        // including any dialog that a failed test left open.
        edt(() -> {
            // A window left open keeps its backups, so they are removed as a clean exit would.
            if (frame != null) frame.multiText.shutdown();
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    /**
     * Writes UTF-8 bytes, the same encoding that read() decodes with.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * Constructs and starts the frame in one event-thread task; with no names, start reopens
     * whatever session file the test has left.
     */
    private void start(String... files) throws Exception {
        edt(() -> {
            frame = new MainFrame();
            frame.start(files);
        });
    }

    private MultiTextComponent multi() {
        return frame.multiText;
    }

    private TextEditor current() {
        return multi().getCurrentTextEditor();
    }

    private JTextComponent text() {
        return current().getTextComponent();
    }

    /**
     * Reads the Document rather than calling getText, so RTF and HTML editors give their
     * characters without markup.
     */
    private static String text(TextEditor editor) throws Exception {
        Document d = editor.getTextComponent().getDocument();
        return d.getText(0, d.getLength());
    }

    /**
     * Opens the menus along the path, which refreshes their items, and clicks the last item on the
     * event thread. Returns whether the item was enabled.
     */
    private boolean click(String... path) throws Exception {
        // A one-element array carries the enabled state out of the lambda that runs on the event
        // thread.
        boolean[] enabled = new boolean[1];
        edt(() -> {
            MenuElement parent = frame.getJMenuBar();
            JMenu menu = null;
            for (int i = 0; i < path.length; i++) {
                JMenuItem next = null;
                // The first name is looked up among the menu bar's menus, and each later name in
                // the popup of the menu found before it.
                for (MenuElement e : (menu == null ? parent : menu.getPopupMenu()).getSubElements())
                    if (e instanceof JMenuItem && path[i].equals(((JMenuItem) e).getText())) next = (JMenuItem) e;
                assertNotNull(path[i], next);
                if (i < path.length - 1) {
                    menu = (JMenu) next;
                    // Selecting a menu fires MainFrame's menuSelected, so the item states are
                    // refreshed exactly as when a user opens the menu.
                    menu.setSelected(true);
                }
                else {
                    // The state is recorded before the menus are deselected, because deselecting
                    // Edit re-enables all of its items.
                    enabled[0] = next.isEnabled();
                    for (int j = 0; j < frame.getJMenuBar().getMenuCount(); j++)
                        frame.getJMenuBar().getMenu(j).setSelected(false);
                    // doClick runs here on the event thread and does not return until any modal
                    // dialog it opens is closed.
                    if (enabled[0]) next.doClick();
                }
            }
        });
        return enabled[0];
    }

    /**
     * Waits as long as onDialog's own timeout, so a dialog that never appears fails the test
     * instead of hanging it.
     */
    private static String got(CompletableFuture<String> answered) throws Exception {
        return answered.get(15, TimeUnit.SECONDS);
    }

    // Start
    @Test
    public void startOpensTheNamedFilesInTabs() throws Exception {
        start(a.getPath(), b.getPath());
        edt(() -> {
            TextEditor[] editors = multi().getTextEditors();
            assertEquals(2, editors.length);
            assertEquals("alpha one\n", text(editors[0]));
            assertEquals("a.txt", find(multi(), JTabbedPane.class, null).getTitleAt(0));
            // The last file named is the one shown when start returns, so the title names b.txt.
            assertEquals("normeto - b.txt", frame.getTitle());
        });
    }

    @Test
    public void exitWritesTheSessionThatTheNextStartReopensAtTheCarets() throws Exception {
        start(a.getPath(), b.getPath());
        // Moves the caret of the first editor to offset 6; the reopened session must restore that
        // position.
        edt(() -> multi().getTextEditors()[0].getTextComponent().setCaretPosition(6));
        click("File", "Exit");
        // After dispose the frame is no longer displayable, which shows that exit went all the way
        // through.
        edt(() -> assertFalse(frame.isDisplayable()));
        assertFalse(DocumentRestorer.hasBackup());
        // No names are given, so this start reads the session file written by the exit above.
        start();
        edt(() -> {
            TextEditor[] editors = multi().getTextEditors();
            assertEquals(2, editors.length);
            assertEquals(a.getAbsoluteFile(), editors[0].getFile().getAbsoluteFile());
            assertEquals(6, editors[0].getTextComponent().getCaretPosition());
        });
    }

    @Test
    public void leftoverBackupsAreOfferedFirstAtStart() throws Exception {
        // This component is never shown and never shut down, which leaves its backup behind as a
        // crash would.
        edt(() -> {
            MultiTextComponent crashed = new MultiTextComponent();
            crashed.setPersistBackups(true);
            crashed.newEditor(new RTFEditorAdapter());
            crashed.getCurrentTextEditor().getTextComponent().getDocument().insertString(0, "lost words", null);
        });
        // Backups are written after a short timer delay, so the test polls until one exists.
        assertTrue(Gui.waitFor(DocumentRestorer::hasBackup));
        // The watcher is registered before start, because start shows the restore dialog modally
        // inside its event-thread task.
        CompletableFuture<String> dialog = answer("Restore from backup", "Restore All");
        start();
        got(dialog);
        edt(() -> {
            assertTrue(text() instanceof RTFComponent);
            assertTrue(text(current()).contains("lost words"));
        });
    }

    // New editor
    @Test
    public void newEditorsOfEachKindAndTheUntouchedOneReplaced() throws Exception {
        start();
        click("File", "New", "RTF");
        edt(() -> {
            // Still one editor: the untouched initial editor was replaced by the RTF one, and
            // typing into it makes the next New add a tab instead.
            assertEquals(1, multi().getTextEditors().length);
            assertTrue(text() instanceof RTFComponent);
            text().getDocument().insertString(0, "x", null);
        });
        click("File", "New", "HTML");
        edt(() -> {
            assertEquals(2, multi().getTextEditors().length);
            assertTrue(text() instanceof HTMLComponent);
            text().getDocument().insertString(0, "y", null);
        });
        click("File", "New", "Plain Text");
        edt(() -> {
            assertEquals(3, multi().getTextEditors().length);
            assertTrue(text() instanceof PlainTextArea);
        });
    }

    // 3 and 14. Open with the chooser, starting in the directory chosen by Change Directory
    @Test
    public void openGoesIntoTheCurrentEditorFromTheChosenDirectory() throws Exception {
        start();
        // Chooses the temporary directory in the Change Directory chooser; the Open chooser is
        // then expected to start there.
        CompletableFuture<String> directory = onDialog("Change Directory", d -> {
            JFileChooser chooser = find(d, JFileChooser.class, null);
            chooser.setSelectedFile(dir);
            chooser.approveSelection();
        });
        click("File", "Change Directory...");
        got(directory);
        File[] shownIn = new File[1];
        // A null title matches any dialog, here the Open file chooser.
        CompletableFuture<String> open = onDialog(null, d -> {
            JFileChooser chooser = find(d, JFileChooser.class, null);
            shownIn[0] = chooser.getCurrentDirectory();
            chooser.setSelectedFile(b);
            chooser.approveSelection();
        });
        click("File", "Open...");
        got(open);
        // Compares canonical files, so temporary-directory paths with symbolic links still compare
        // equal.
        assertEquals(dir.getCanonicalFile(), shownIn[0].getCanonicalFile());
        edt(() -> {
            assertEquals("beta two\n", text(current()));
            assertEquals("normeto - b.txt", frame.getTitle());
        });
    }

    // Save, Save All, Save As with its replace confirmation
    @Test
    public void saveSaveAllAndSaveAsWithReplaceConfirmation() throws Exception {
        start(a.getPath(), b.getPath());
        // b.txt is the current tab after start, so Save writes b.
        edt(() -> text().getDocument().insertString(0, "edited ", null));
        click("File", "Save");
        assertEquals("edited beta two\n", read(b));
        edt(() -> {
            for (TextEditor e : multi().getTextEditors()) e.getTextComponent().getDocument().insertString(0, "all ", null);
        });
        click("File", "Save All");
        assertEquals("all alpha one\n", read(a));
        assertEquals("all edited beta two\n", read(b));
        CompletableFuture<String> chooser = onDialog("Save As", d -> {
            JFileChooser c = find(d, JFileChooser.class, null);
            c.setSelectedFile(a);
            c.approveSelection();
        });
        // Both watchers are registered before the click: the chooser picks the existing a.txt,
        // which brings up the replace question that the second watcher answers.
        CompletableFuture<String> replace = answer("Saving confirmation", "Yes");
        click("File", "Save As...");
        got(chooser);
        assertEquals("Do want to replace file", got(replace));
        assertEquals("all edited beta two\n", read(a));
    }

    // Reload and a file changed on disk
    @Test
    public void reloadAndTheUpdateConflictOfAFileChangedOnDisk() throws Exception {
        start(a.getPath());
        write("a.txt", "changed on disk\n");
        // The timestamp is pushed 5 seconds ahead so the file clearly counts as changed since it
        // was loaded, even where timestamps are coarse.
        a.setLastModified(a.lastModified() + 5000);
        assertTrue(click("File", "Reload"));
        edt(() -> assertEquals("changed on disk\n", text(current())));
        // A second change after the reload makes Close meet the update conflict; answering No
        // closes the tab without reloading.
        a.setLastModified(a.lastModified() + 5000);
        CompletableFuture<String> conflict = answer("Update conflict", "No");
        click("File", "Close");
        got(conflict);
        edt(() -> assertFalse(current().isFileLoaded()));
    }

    // Close, Close Others, Close All, Exit with unsaved texts
    @Test
    public void unsavedTextsAreAskedAboutAndCancelKeepsThem() throws Exception {
        start();
        // The first editor gets text so that New adds a second tab instead of replacing it.
        edt(() -> text().setText("first"));
        click("File", "New", "Plain Text");
        edt(() -> text().setText("second"));
        // With two unsaved texts, Exit asks about them in one confirmation; Cancel keeps the
        // window and both texts.
        CompletableFuture<String> list = answer("Saving confirmation", "Cancel");
        click("File", "Exit");
        got(list);
        CompletableFuture<String> one = answer("Saving confirmation", "Cancel");
        click("File", "Close Others");
        // Close Others asks about the single other text, with its own message.
        assertEquals("Do you want to save file?", got(one));
        edt(() -> {
            assertTrue(frame.isDisplayable());
            assertEquals(2, multi().getTextEditors().length);
        });
        // Answering No to Close and then to Close All discards both texts, leaving one empty
        // editor.
        CompletableFuture<String> no = answer("Saving confirmation", "No");
        click("File", "Close");
        got(no);
        CompletableFuture<String> last = answer("Saving confirmation", "No");
        click("File", "Close All");
        got(last);
        edt(() -> {
            assertEquals(1, multi().getTextEditors().length);
            assertEquals("", text(current()));
        });
    }

    // Crash backups while editing, Restore from Backup, and none left after a clean exit
    @Test
    public void editsAreBackedUpAndRestoreFromBackupBringsOneBack() throws Exception {
        start();
        edt(() -> text().getDocument().insertString(0, "typed", null));
        // Inserting text schedules a backup; the test waits until the file exists before restoring
        // it.
        assertTrue(Gui.waitFor(DocumentRestorer::hasBackup));
        CompletableFuture<String> restore = answer("Restore", "Ok");
        click("File", "Restore from Backup...");
        got(restore);
        edt(() -> assertEquals("typed", text(current())));
        // The restored text is unsaved, so it gets a backup of its own, which the clean exit below
        // must remove.
        assertTrue(Gui.waitFor(DocumentRestorer::hasBackup));
        CompletableFuture<String> no = answer("Saving confirmation", "No");
        click("File", "Exit");
        got(no);
        assertFalse(DocumentRestorer.hasBackup());
    }

    // Edit menu, its accelerators and the text popup menu
    @Test
    public void undoRedoRevertAndTheClipboardFromTheEditMenu() throws Exception {
        start();
        edt(() -> text().getDocument().insertString(0, "abc", null));
        click("Edit", "Undo");
        edt(() -> assertEquals("", text(current())));
        click("Edit", "Redo");
        // Redo brings back "abc"; Select All and Cut empty the text, and two pastes give "abcabc".
        click("Edit", "Select All");
        click("Edit", "Cut");
        edt(() -> assertEquals("", text(current())));
        click("Edit", "Paste");
        click("Edit", "Paste");
        edt(() -> assertEquals("abcabc", text(current())));
        // Revert returns the whole text to its unedited state, here empty, in one step.
        click("Edit", "Revert");
        edt(() -> {
            assertEquals("", text(current()));
            text().getDocument().insertString(0, "xyz", null);
            // A Ctrl+Z press sent straight to the text undoes the insert, the same as the Undo
            // item.
            text().dispatchEvent(new KeyEvent(text(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                                              InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_Z, KeyEvent.CHAR_UNDEFINED));
            assertEquals("", text(current()));
        });
    }

    @Test
    public void textPopupMenuUndoes() throws Exception {
        start();
        edt(() -> {
            text().getDocument().insertString(0, "abc", null);
            // A right-button release marked as a popup trigger opens the text's popup menu.
            text().dispatchEvent(new MouseEvent(text(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
                                                5, 5, 1, true, MouseEvent.BUTTON3));
        });
        edt(() -> {
            // The open popup is the first element of the selected menu path.
            JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            find(popup, JMenuItem.class, "Undo").doClick();
            assertEquals("", text(current()));
        });
    }

    // Complex operation and auto indent
    @Test
    public void complexOperationMakesUppercaseAndEnterIndents() throws Exception {
        start();
        edt(() -> {
            text().setText("  abc");
            // Selects "abc", leaving the two leading spaces out of the selection.
            text().select(2, 5);
        });
        CompletableFuture<String> dialog = onDialog("Perform complex operation", d -> {
            // Ticks Transform text, which turns the selection to upper case when Ok is pressed.
            find(d, JCheckBox.class, "Transform text").doClick();
            find(d, javax.swing.JButton.class, "Ok").doClick();
        });
        click("Edit", "Complex Operation...");
        got(dialog);
        edt(() -> {
            assertEquals("  ABC", text(current()));
            text().setCaretPosition(5);
            // Auto indent starts switched on, so Enter copies the two leading spaces onto the new
            // line; the Auto Indent click below switches it off.
            enter(text());
            assertEquals("  ABC\n  ", text(current()));
        });
        click("Format", "Auto Indent");
        edt(() -> {
            enter(text());
            assertEquals("  ABC\n  \n", text(current()));
        });
    }

    /**
     * Both events are sent because a text component inserts the newline on the typed event, not on
     * the press.
     */
    private static void enter(JTextComponent c) {
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n'));
    }

    // Find and Replace
    @Test
    public void findSelectsTheNextMatch() throws Exception {
        start(a.getPath());
        // The caret goes to the start so that Find Next selects the first "one".
        edt(() -> text().setCaretPosition(0));
        CompletableFuture<String> find = onDialog("Find", d -> {
            find(d, javax.swing.JComboBox.class, null).setSelectedItem("one");
            find(d, javax.swing.JButton.class, "Find Next").doClick();
            find(d, javax.swing.JButton.class, "Close").doClick();
        });
        click("Search", "Find...");
        got(find);
        edt(() -> assertEquals("one", text().getSelectedText()));
    }

    // 11 and 16. Go to line, and the status line
    @Test
    public void goToLineMovesTheCaretShownInTheStatusLine() throws Exception {
        start();
        edt(() -> text().setText("one\ntwo\nthree"));
        CompletableFuture<String> dialog = onDialog("Go to line", d -> {
            find(d, JTextField.class, null).setText("3");
            find(d, javax.swing.JButton.class, "Ok").doClick();
        });
        click("Edit", "Go to Line...");
        got(dialog);
        edt(() -> {
            assertEquals(8, text().getCaretPosition());
            text().setCaretPosition(10);
            // Offset 10 is two characters into "three", which is shown as column 3 because columns
            // count from 1.
            assertEquals("Line 3, Column 3", frame.statusLine.getText());
        });
    }

    // Font
    @Test
    public void fontDialogIsAppliedToTheEditors() throws Exception {
        start();
        CompletableFuture<String> dialog = onDialog("Font", d -> {
            find(d, JCheckBox.class, "Bold").doClick();
            find(d, javax.swing.JButton.class, "OK").doClick();
        });
        click("Format", "Font...");
        got(dialog);
        edt(() -> {
            assertTrue(text().getFont().isBold());
            assertEquals(Font.BOLD, multi().getFont().getStyle());
        });
    }

    // Encoding of the next open and save
    @Test
    public void chosenEncodingReadsAndWritesTheFile() throws Exception {
        Charset cp1251 = Charset.forName("windows-1251");
        File ru = new File(dir, "ru.txt");
        // The file is stored as windows-1251 bytes; read with any other encoding, it would not
        // give back "привет".
        Files.write(ru.toPath(), "привет".getBytes(cp1251));
        start();
        CompletableFuture<String> dialog = onDialog("Encoding", d -> {
            find(d, JList.class, null).setSelectedValue("windows-1251", true);
            find(d, javax.swing.JButton.class, "Ok").doClick();
        });
        click("Format", "Encoding...");
        got(dialog);
        edt(() -> {
            // Opens the file directly after the encoding is chosen, so the chosen encoding decodes
            // it.
            multi().openFiles(new String[] {ru.getPath()});
            assertEquals("привет", text(current()));
            // Offset 6 is the end of "привет", so the Save below writes "привет мир".
            text().getDocument().insertString(6, " мир", null);
        });
        click("File", "Save");
        assertEquals("привет мир", new String(Files.readAllBytes(ru.toPath()), cp1251));
    }

    // Word wrap
    @Test
    public void wordWrapSwitchesLineWrappingOfEveryPlainEditor() throws Exception {
        start();
        click("Format", "Word Wrap");
        edt(() -> {
            assertTrue(((JTextArea) text()).getLineWrap());
            // Typing makes the next New add a tab, and that new plain editor must also wrap.
            text().setText("keep");
        });
        click("File", "New", "Plain Text");
        edt(() -> assertTrue(((JTextArea) text()).getLineWrap()));
    }

    // Status line follows the tab
    @Test
    public void statusLineFollowsTheCurrentTab() throws Exception {
        start(a.getPath(), b.getPath());
        edt(() -> {
            multi().activateTab(multi().getTextEditors()[0]);
            text().setCaretPosition(10);
            assertEquals("Line 2, Column 1", frame.statusLine.getText());
            assertEquals("normeto - a.txt", frame.getTitle());
            JTabbedPane tabs = find(multi(), JTabbedPane.class, null);
            // Changing the tab through the tabbed pane moves the status line to b's caret without
            // any menu action.
            tabs.setSelectedIndex(1);
            assertEquals("Line 1, Column 1", frame.statusLine.getText());
        });
    }

    // Print
    @Test
    public void printReachesThePrinterSystemOnlyWithText() throws Exception {
        start();
        // With an empty text the Print item is disabled, so click does not press it.
        assertFalse(click("File", "Print..."));
        edt(() -> text().setText("to paper"));
        // Disposes whatever dialog printing opens; the check only needs printing to reach a
        // dialog.
        CompletableFuture<String> printing = onDialog(null, d -> d.dispose());
        assertTrue(click("File", "Print..."));
        assertNotNull(got(printing));
    }
}
