/*
 * Runs each test on the Swing event thread through edits, undo, revert and text operations on
 * PlainTextArea, PlainTextComponent and the styled components. The tests check the resulting text,
 * selection and caret, and whether the component reports changed text or an open edit group.
 * reset(false) marks the current text as the saved point that isTextChanged and revert measure
 * against. The complex-operation test arms its dialog handler before opening the modal chooser and
 * waits for the handler to finish before checking.
 */
package normeto.text;

import static normeto.Gui.edt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.Test;

import normeto.Gui;
import normeto.dialogs.ComplexOperationChooser;

/**
 * The plain editors' text operations and the undo counting of all text components.
 */
public class TextOperationsTest {

    @Test
    public void undoOfAComplexOperationLeavesTheTextUnchanged() throws Exception {
        PlainTextArea area = new PlainTextArea();
        edt(() -> {
            area.setText("abc");
            // This makes "abc" the saved point, so after the undo the text must count as
            // unchanged.
            area.reset(false);
            area.selectAll();
        });
        // The handler is set up before the chooser opens, because the modal dialog blocks the
        // event-thread call until the handler clicks Ok.
        java.util.concurrent.CompletableFuture<String> dialog = Gui.onDialog("Perform complex operation", d -> {
            Gui.find(d, JCheckBox.class, "Transform text").doClick();
            Gui.find(d, JButton.class, "Ok").doClick();
        });
        edt(() -> ComplexOperationChooser.showComplexOperationDialog(new JFrame(), area));
        dialog.get(15, TimeUnit.SECONDS);
        edt(() -> {
            assertEquals("ABC", area.getText());
            // The whole complex operation is one undo step: a single undo turns "ABC" back into
            // "abc".
            area.undo();
            assertEquals("abc", area.getText());
            assertFalse(area.isTextChanged());
        });
    }

    @Test
    public void nestedGroupsCountOnceInTheOtherComponents() throws Exception {
        edt(() -> {
            TextComponent plain = new PlainTextComponent();
            // The group is opened twice and closed twice. The nested begin and end must merge into
            // one undoable edit, so one undo returns to the unchanged state.
            plain.beginEdit();
            plain.beginEdit();
            plain.getDocument().insertString(0, "a", null);
            plain.endEdit();
            plain.endEdit();
            plain.undo();
            assertFalse(plain.isTextChanged());
            StyledTextComponent styled = new RTFComponent();
            styled.beginEdit();
            styled.beginEdit();
            styled.getDocument().insertString(0, "a", null);
            styled.endEdit();
            styled.endEdit();
            styled.undo();
            assertFalse(styled.isTextChanged());
        });
    }

    @Test
    public void revertRedoesBackToTheSavedText() throws Exception {
        edt(() -> {
            PlainTextArea area = new PlainTextArea();
            area.getDocument().insertString(0, "a", null);
            area.getDocument().insertString(1, "b", null);
            area.reset(false);
            // The two inserts and reset leave "ab" as the saved point. Undo removes "b", leaving
            // "a", and revert must redo forward to "ab" rather than undo further back.
            area.undo();
            area.revert();
            assertEquals("ab", area.getText());
            assertFalse(area.isTextChanged());
            TextComponent plain = new PlainTextComponent();
            plain.getDocument().insertString(0, "a", null);
            plain.getDocument().insertString(1, "b", null);
            plain.reset(false);
            plain.undo();
            plain.revert();
            assertEquals("ab", plain.getText());
            StyledTextComponent styled = new StyledTextComponent();
            styled.getDocument().insertString(0, "a", null);
            styled.getDocument().insertString(1, "b", null);
            styled.reset(false);
            styled.undo();
            styled.revert();
            assertEquals("ab", styled.getText());
        });
    }

    @Test
    public void aDocumentSetAgainRecordsEachEditOnce() throws Exception {
        edt(() -> {
            PlainTextArea area = new PlainTextArea();
            // Setting the document the component already has must not register its edit listener a
            // second time. Otherwise the insert would be recorded twice and one undo would leave
            // the text changed.
            area.setDocument(area.getDocument());
            area.getDocument().insertString(0, "a", null);
            area.undo();
            assertFalse(area.isTextChanged());
            TextComponent plain = new PlainTextComponent();
            plain.setDocument(plain.getDocument());
            plain.getDocument().insertString(0, "a", null);
            plain.undo();
            assertFalse(plain.isTextChanged());
            StyledTextComponent styled = new RTFComponent();
            styled.setDocument(styled.getDocument());
            styled.getDocument().insertString(0, "a", null);
            styled.undo();
            assertFalse(styled.isTextChanged());
        });
    }

    @Test
    public void shiftWithoutSelectionFindsTheLineStartAfterAnEmptyFirstLine() throws Exception {
        edt(() -> {
            PlainTextArea area = new PlainTextArea();
            area.setText("\n ab");
            // In "\n ab", offset 3 sits between "a" and "b" on the second line. That line starts
            // at offset 1, not 0, so shifting left removes the space there.
            area.setCaretPosition(3);
            area.shiftInLeft();
            assertEquals("\nab", area.getText());
            // In "\nab", offset 2 is again inside the second line, and each shift right adds one
            // space at offset 1, giving two spaces.
            area.setCaretPosition(2);
            area.shiftInRight();
            area.shiftInRight();
            assertEquals("\n  ab", area.getText());
            PlainTextComponent plain = new PlainTextComponent();
            plain.setText("\n ab");
            plain.setCaretPosition(3);
            plain.shiftInLeft();
            assertEquals("\nab", plain.getText());
            plain.setCaretPosition(2);
            plain.shiftInRight();
            plain.shiftInRight();
            assertEquals("\n  ab", plain.getText());
        });
    }

    @Test
    public void whiteSpaceOperationsWorkOnTheLastLineAndCloseTheirGroup() throws Exception {
        edt(() -> {
            PlainTextArea area = new PlainTextArea();
            area.setText("x\n   abc");
            // Offset 6 falls between "a" and "b" on the last line, which has no newline after it.
            // The three spaces at offsets 2 to 4 are still found and removed.
            area.setCaretPosition(6);
            area.deleteHorizontalWhiteSpace();
            assertEquals("x\nabc", area.getText());
            area.setText("abc   ");
            area.setCaretPosition(6);
            area.removeTrailingWhitespaces();
            assertEquals("abc", area.getText());
            // Trimming three trailing spaces from "abc   " leaves the caret, which was at 6, at
            // the new end, offset 3.
            assertEquals(3, area.getCaretPosition());
            // The operation must close the edit group it opened, so no group stays pending
            // afterwards.
            assertFalse(area.isEditBegun());
            PlainTextComponent plain = new PlainTextComponent();
            plain.setText("   abc");
            plain.setCaretPosition(4);
            plain.deleteHorizontalWhiteSpace();
            assertEquals("abc", plain.getText());
            plain.setText("abc   ");
            plain.setCaretPosition(6);
            plain.removeTrailingWhitespaces();
            assertEquals("abc", plain.getText());
            assertFalse(plain.isEditBegun());
        });
    }

    @Test
    public void changedCaseSelectsTheWholeNewText() throws Exception {
        edt(() -> {
            PlainTextArea area = new PlainTextArea();
            area.setText("straße");
            area.selectAll();
            area.makeUppercase();
            // "ß" uppercases to "SS", so six characters become seven, and the selection has to
            // span the new length rather than the old one.
            assertEquals("STRASSE", area.getSelectedText());
            PlainTextComponent plain = new PlainTextComponent();
            plain.setText("straße");
            plain.selectAll();
            plain.makeUppercase();
            assertEquals("STRASSE", plain.getSelectedText());
            // Lowercasing "İ" can also produce more characters than it started with, so the
            // selection must still cover the whole new text.
            plain.setText("İx");
            plain.selectAll();
            plain.makeLowercase();
            assertEquals(plain.getText(), plain.getSelectedText());
        });
    }

    @Test
    public void characterAttributesAreReadAtTheSelectionStart() throws Exception {
        edt(() -> {
            StyledTextComponent styled = new StyledTextComponent();
            SimpleAttributeSet bold = new SimpleAttributeSet();
            StyleConstants.setBold(bold, true);
            styled.getDocument().insertString(0, "BOLD", bold);
            styled.getDocument().insertString(4, "plain", null);
            styled.setCaretPosition(0);
            // The selection runs from 0 to 4. Its start lies in the bold run, while offset 4
            // begins the plain text, so a bold result shows the attributes come from the selection
            // start.
            styled.moveCaretPosition(4);
            assertTrue(StyleConstants.isBold(styled.getCharacterAttributes()));
        });
    }
}
