package normeto.text;

import static normeto.Gui.edt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import normeto.multitext.HTMLEditorAdapter;
import normeto.multitext.PlainTextAreaEditorAdapter;

public class TextEditorTest {

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void plainAdapterOpensAndSavesAFile() throws Exception {
        File file = File.createTempFile("plain", ".txt");
        Files.write(file.toPath(), "line one\n".getBytes("UTF-8"));
        edt(() -> {
            TextEditor editor = new PlainTextAreaEditorAdapter().getTextEditor();
            assertTrue(editor.open(file));
            assertEquals("line one\n", editor.getTextComponent().getText());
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
            int end = doc.getText(0, doc.getLength()).indexOf("hello html") + 10;
            assertTrue(end >= 10);
            doc.insertString(end, " more", null);
            assertTrue(editor.save());
        });
        assertTrue(read(file).contains("<html>"));
        assertTrue(read(file).contains("hello html more"));
    }
}
