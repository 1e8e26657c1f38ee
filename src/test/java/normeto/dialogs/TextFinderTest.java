/*
 * Drives TextFinder's Find and Replace dialogs over a MultiTextComponent through the dialogs' own
 * buttons and combo boxes, grouped by search origin. open builds a visible frame with one editor
 * tab per text, shows the dialog and keeps it in the dialog field. options sets the origin, key,
 * replacement and flags, then click, message and selected act and read the result. UI steps run on
 * the event thread through Gui.edt, except message, which queues its click so this thread can wait
 * for the Info box that Gui.answer closes with OK. After each test the dialog is closed with its
 * Close button and every window is disposed.
 */
package normeto.dialogs;

import static normeto.Gui.edt;
import static normeto.Gui.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import normeto.Gui;
import normeto.multitext.MultiTextComponent;
import normeto.multitext.RTFEditorAdapter;
import normeto.text.StyledTextComponent;

/**
 * Find and Replace driven through the multi-text dialogs' own buttons, grouped by search engine.
 */
public class TextFinderTest {
    /**
     * Shared between open and the helpers below; frame, multi and dialog are set on the event
     * thread.
     */
    private JFrame frame;
    private MultiTextComponent multi;
    private Dialog dialog;

    // A search that never ends fails its test instead of hanging the build.
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @After
    public void tearDown() throws Exception {
        edt(() -> {
            // The dialog is closed through its own Close button before the windows are disposed.
            if (dialog != null && dialog.isShowing()) button("Close").doClick();
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    /** A window with one tab per text, the last one current, and the dialog of that title. */
    private void open(String title, String... texts) throws Exception {
        edt(() -> {
            frame = new JFrame();
            multi = new MultiTextComponent();
            frame.add(multi);
            frame.setSize(600, 400);
            frame.setVisible(true);
            for (int i = 0; i < texts.length; i++) {
                // The first text goes into the editor the component starts with, and each later
                // text gets a newEditor, which leaves the last one current.
                if (i > 0) multi.newEditor();
                text().setText(texts[i]);
                // The caret starts at 0, so a From cursor search covers the whole text unless a
                // test moves it.
                text().setCaretPosition(0);
            }
            if (title.equals("Find")) TextFinder.showFindDialog(frame, multi);
            else TextFinder.showReplaceDialog(frame, multi);
            dialog = showing(title);
        });
    }

    private static Dialog showing(String title) {
        for (Window w : Window.getWindows())
            if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) return (Dialog) w;
        throw new AssertionError("no dialog " + title);
    }

    private JTextComponent text() {
        return multi.getCurrentTextEditor().getTextComponent();
    }

    private AbstractButton button(String text) {
        return find(dialog, AbstractButton.class, text);
    }

    private JComboBox<?> combo(String label) {
        // Each combo box is found as the labelFor of its label, whose text ends in " :".
        return (JComboBox<?>) find(dialog, JLabel.class, label).getLabelFor();
    }

    /** Sets the origin, the keys and the options named; the others are turned off. */
    private void options(String origin, String key, String replacement, String... ticked) throws Exception {
        edt(() -> {
            combo("Origin :").setSelectedItem(origin);
            combo("Search for :").setSelectedItem(key);
            if (replacement != null) combo("Replace with :").setSelectedItem(replacement);
            // All four toggles are cleared and Search down is set, so options ticked by an earlier
            // call in the same test never carry over.
            for (String option : new String[] {"Whole words only", "Case sensitive", "Regular expression", "Incremental"})
                button(option).setSelected(false);
            button("Search down").setSelected(true);
            for (String option : ticked) button(option).setSelected(true);
        });
    }

    /** Clicks the button and returns the message box it shows, answered with OK. */
    private String message(String buttonText) throws Exception {
        // The answer handler is registered before the click, so it is already waiting when the box
        // appears.
        CompletableFuture<String> box = Gui.answer("Info", "OK");
        // Queued rather than run through edt, because the click opens a message box and this
        // thread must stay free to wait for its answer.
        SwingUtilities.invokeLater(() -> button(buttonText).doClick());
        return box.get(15, TimeUnit.SECONDS);
    }

    private void click(String buttonText) throws Exception {
        edt(() -> button(buttonText).doClick());
    }

    private String selected() throws Exception {
        String[] s = new String[1];
        // Formats the current selection as "start..end", for example "0..3".
        edt(() -> s[0] = text().getSelectionStart() + ".." + text().getSelectionEnd());
        return s[0];
    }

    // From cursor
    @Test
    public void fromCursorReplaceAllReplacesEachMatchOnce() throws Exception {
        open("Replace", "color and color");
        options("From cursor", "color", "Color");
        assertEquals("2 replacement(s) have been done", message("Replace All"));
        edt(() -> assertEquals("Color and Color", text().getText()));
    }

    @Test
    public void incrementalReplaceAllMovesItsStartPointWithTheReplacements() throws Exception {
        open("Replace", "foo foo foo foo");
        // The caret sits at 8, on the third foo, yet all four are replaced; each 3-character foo
        // becomes 6 characters, so every later match moves 3 further right after each replacement.
        edt(() -> text().setCaretPosition(8));
        options("From cursor", "foo", "XXXXXX", "Incremental");
        assertEquals("4 replacement(s) have been done", message("Replace All"));
        edt(() -> assertEquals("XXXXXX XXXXXX XXXXXX XXXXXX", text().getText()));
    }

    @Test
    public void searchStartsBesideASelectionMadeRightToLeft() throws Exception {
        open("Find", "foo foo");
        edt(() -> {
            // Caret set at 7 then moved to 4 selects 4..7 right to left, so an upward search from
            // beside it finds 0..3.
            text().setCaretPosition(7);
            text().moveCaretPosition(4);
        });
        options("From cursor", "foo", null, "Search up");
        click("Find Next");
        assertEquals("0..3", selected());
        edt(() -> {
            // Caret set at 3 then moved to 0 selects 0..3 with the caret at its left end, yet a
            // downward search finds 4..7, not the selection itself.
            text().setCaretPosition(3);
            text().moveCaretPosition(0);
        });
        options("From cursor", "foo", null);
        click("Find Next");
        assertEquals("4..7", selected());
    }

    @Test
    public void caseAndWholeWordsPatterns() throws Exception {
        // "привет" matches "Привет" at 0..6 with case sensitivity off. "foo bar" with whole words
        // matches "foo  bar", two spaces included, at 8..16.
        open("Find", "Привет, foo  bar");
        options("From cursor", "привет", null);
        click("Find Next");
        assertEquals("0..6", selected());
        options("From cursor", "foo bar", null, "Whole words only");
        click("Find Next");
        assertEquals("8..16", selected());
    }

    @Test
    public void aNewTextStartsANewSearch() throws Exception {
        StringBuilder longText = new StringBuilder();
        // Ten "word " pairs give 100 characters; caret 40 is the start of the ninth "word", so the
        // first find is 40..44.
        for (int i = 0; i < 10; i++) longText.append("word word ");
        open("Find", longText.toString(), "a word");
        edt(() -> {
            multi.activateTab(multi.getTextEditors()[0]);
            text().setCaretPosition(40);
        });
        options("From cursor", "word", null, "Incremental");
        click("Find Next");
        assertEquals("40..44", selected());
        edt(() -> multi.activateTab(multi.getTextEditors()[1]));
        // In the second tab, "a word", the find gives 2..6 instead of continuing the search begun
        // in the first text.
        click("Find Next");
        assertEquals("2..6", selected());
    }

    @Test
    public void anEditorThatReplacedTheSearchedOneIsSearched() throws Exception {
        open("Find", "");
        edt(() -> {
            // A styled editor is added after the dialog is open, and its text is inserted through
            // the document; the match "word" in "some word" is 5..9.
            multi.newEditor(new RTFEditorAdapter());
            text().getDocument().insertString(0, "some word", null);
            text().setCaretPosition(0);
        });
        options("From cursor", "word", null);
        click("Find Next");
        assertEquals("5..9", selected());
    }

    @Test
    public void replacementInAStyledTextUndoesAsOneStep() throws Exception {
        open("Replace", "");
        edt(() -> {
            multi.newEditor(new RTFEditorAdapter());
            text().getDocument().insertString(0, "foo bar", null);
            text().setCaretPosition(0);
        });
        options("From cursor", "foo", "baz");
        click("Replace");
        edt(() -> {
            javax.swing.text.Document doc = text().getDocument();
            assertEquals("baz bar", doc.getText(0, doc.getLength()));
            ((StyledTextComponent) text()).undo();
            assertEquals("foo bar", doc.getText(0, doc.getLength()));
        });
    }

    // Selected text
    @Test
    public void selectedTextReplaceAllReplacesEachMatchOnce() throws Exception {
        open("Replace", "color and color");
        // The whole text is selected, so the Selected text origin covers both matches.
        edt(() -> text().selectAll());
        options("Selected text", "color", "Color");
        assertEquals("2 replacement(s) have been done", message("Replace All"));
        edt(() -> assertEquals("Color and Color", text().getText()));
    }

    // Entire scope
    @Test
    public void entireScopeReplaceAllCoversTheWholeTextAfterFinds() throws Exception {
        open("Replace", "foo foo foo");
        options("Entire scope", "foo", "bar");
        // Two Find Next clicks move the position, yet Replace All with Entire scope still replaces
        // all 3 matches.
        click("Find Next");
        click("Find Next");
        assertEquals("3 replacement(s) have been done", message("Replace All"));
        edt(() -> assertEquals("bar bar bar", text().getText()));
        options("Entire scope", "bar", "Bar");
        assertEquals("3 replacement(s) have been done", message("Replace All"));
    }

    @Test
    public void replaceAllOfAnEmptyMatchReplacesItOncePerPlace() throws Exception {
        open("Replace", "ab\ncd");
        // With only "^" as a pattern, one match is found at offset 0 of "ab\ncd", giving one
        // replacement.
        options("Entire scope", "^", "> ", "Regular expression");
        assertEquals("1 replacement(s) have been done", message("Replace All"));
        edt(() -> assertEquals("> ab\ncd", text().getText()));
        options("From cursor", "x*", "-", "Regular expression");
        // In "> ab\ncd" caret 5 is before "c"; "x*" matches empty at 5, 6 and 7, giving three
        // inserted dashes.
        edt(() -> text().setCaretPosition(5));
        assertEquals("3 replacement(s) have been done", message("Replace All"));
        edt(() -> assertEquals("> ab\n-c-d-", text().getText()));
    }

    // All texts
    @Test
    public void allTextsReplaceAllCoversTheEditorsBeforeTheActiveOne() throws Exception {
        open("Replace", "foo one", "foo two", "three foo");
        // The second tab is active, yet the first editor, which comes before it, is also replaced:
        // 3 replacements over the three texts.
        edt(() -> multi.activateTab(multi.getTextEditors()[1]));
        options("All texts", "foo", "Foo");
        assertEquals("3 replacement(s) have been done", message("Replace All"));
        edt(() -> assertEquals("Foo one", multi.getTextEditors()[0].getTextComponent().getText()));
    }

    // The dialog
    @Test
    public void closingWithTheTitleBarLetsTheNextCallBuildANewDialog() throws Exception {
        open("Replace", "text");
        Dialog replace = dialog;
        // Sends WINDOW_CLOSING as the title bar's close button would, instead of clicking Close.
        edt(() -> replace.dispatchEvent(new WindowEvent(replace, WindowEvent.WINDOW_CLOSING)));
        edt(() -> {
            TextFinder.showFindDialog(frame, multi);
            dialog = showing("Find");
            assertNotSame(replace, dialog);
        });
    }

    @Test
    public void regularExpressionMenuMnemonicsDiffer() throws Exception {
        open("Find", "text");
        edt(() -> {
            // The ">" button is enabled directly before being clicked, so the menu opens whatever
            // the option states are.
            button(">").setEnabled(true);
            button(">").doClick();
            // The popup the click opened is taken as the first element of the menu selection path.
            JPopupMenu menu = (JPopupMenu) javax.swing.MenuSelectionManager.defaultManager().getSelectedPath()[0];
            HashSet<Integer> mnemonics = new HashSet<>();
            for (java.awt.Component c : menu.getComponents())
                assertTrue(((JMenuItem) c).getText(), mnemonics.add(((JMenuItem) c).getMnemonic()));
            // The popup is hidden here, so it does not outlive the test.
            menu.setVisible(false);
        });
    }
}
