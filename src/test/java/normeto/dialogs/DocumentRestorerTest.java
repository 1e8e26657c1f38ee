/*
 * Tests the backup restore dialogs against three backups written fresh before each test into a
 * backups directory under the working directory. The setup clears existing backups through Gui,
 * then serializes three objects per backup. Each test registers its dialog handler with
 * Gui.onDialog before opening the dialog on the event thread, so the handler can act once the
 * dialog appears. The test then waits on the returned future and counts what is left via
 * getBackups.
 */
package normeto.dialogs;

import static normeto.Gui.edt;
import static normeto.Gui.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.text.PlainDocument;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import normeto.Gui;
import normeto.text.PlainTextArea;

/**
 * The restore dialogs over three backups in backups/.
 */
public class DocumentRestorerTest {
    // A dialog that stays open fails its test instead of hanging the build.
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @Before
    public void backups() throws Exception {
        // Existing backups are cleared first, so every count below starts from exactly the three
        // written here.
        Gui.clearBackups();
        new File("backups").mkdirs();
        for (String name : new String[] {"one", "two", "three"}) {
            // Each backup holds three objects in this order: a path under /texts/, an empty
            // PlainDocument and the canonical name of the PlainTextArea class.
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File("backups", name + ".dat")))) {
                oos.writeObject("/texts/" + name);
                oos.writeObject(new PlainDocument());
                oos.writeObject(PlainTextArea.class.getCanonicalName());
            }
        }
    }

    /**
     * Counts the backups getBackups still lists when passed null, after a dialog has cleared some
     * of them.
     */
    private static int left() {
        return DocumentRestorer.getBackups(null).size();
    }

    @Test
    public void afterClearingTheLastRowOkRestoresAnExistingBackup() throws Exception {
        CompletableFuture<String> dialog = Gui.onDialog("Restore", d -> {
            // Clearing row 2 removes one of the three backups, so Ok restores one of the two left
            // and left() then expects 2.
            find(d, JList.class, null).setSelectedIndex(2);
            find(d, JButton.class, "Clear").doClick();
            find(d, JButton.class, "Ok").doClick();
        });
        File[] chosen = new File[1];
        edt(() -> chosen[0] = DocumentRestorer.showRestoreDialog(new JFrame()));
        dialog.get(15, TimeUnit.SECONDS);
        assertTrue(chosen[0].isFile());
        assertEquals(2, left());
    }

    @Test
    public void afterClearingTwoRowsRestoreGivesTheRemainingBackup() throws Exception {
        CompletableFuture<String> dialog = Gui.onDialog("Restore from backup", d -> {
            // Rows 1 and 2 are cleared together, leaving a single backup, so Restore returns an
            // array holding just that file.
            find(d, JList.class, null).setSelectedIndices(new int[] {1, 2});
            find(d, JButton.class, "Clear").doClick();
            find(d, JButton.class, "Restore").doClick();
        });
        // One-slot arrays let the event-thread lambda hand its result back, since a lambda cannot
        // assign a local variable.
        File[][] chosen = new File[1][];
        edt(() -> chosen[0] = DocumentRestorer.showMultiRestoreDialog(new JFrame()));
        dialog.get(15, TimeUnit.SECONDS);
        assertEquals(1, chosen[0].length);
        assertTrue(chosen[0][0].isFile());
        assertEquals(1, left());
    }

    @Test
    public void anUnreadableBackupIsListedByItsNameAndCanBeCleared() throws Exception {
        File broken = new File("backups", "broken.dat");
        // The file is written from a raw byte array rather than through the three writeObject
        // calls of the setup, so it lacks the path, document and class name a backup holds.
        Files.write(broken.toPath(), new byte[] {(byte) 0xAC, (byte) 0xED, 0, 5, 0x74});
        CompletableFuture<String> dialog = Gui.onDialog("Restore from backup", d -> {
            JList<?> list = find(d, JList.class, null);
            ListModel<?> model = list.getModel();
            int row = -1;
            // The row is looked up by comparing each list element with the bare file name, which
            // is how this backup is expected to appear.
            for (int i = 0; i < model.getSize(); i++)
                if ("broken.dat".equals(model.getElementAt(i))) row = i;
            assertTrue(row >= 0);
            list.setSelectedIndex(row);
            find(d, JButton.class, "Clear").doClick();
            // Four rows before the clear (the three written plus broken.dat), three after it.
            assertEquals(3, model.getSize());
            find(d, JButton.class, "Cancel").doClick();
        });
        File[][] chosen = new File[1][];
        edt(() -> chosen[0] = DocumentRestorer.showMultiRestoreDialog(new JFrame()));
        dialog.get(15, TimeUnit.SECONDS);
        // Cancel gives null, yet the file removed by Clear stays deleted and the three valid
        // backups remain.
        assertNull(chosen[0]);
        assertFalse(broken.exists());
        assertEquals(3, left());
    }
}
