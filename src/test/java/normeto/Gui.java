package normeto;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test support: runs code on the event thread and answers modal dialogs from another thread.
 */
public final class Gui {
    public interface Block { void run() throws Exception; }

    /**
     * Dialogs already handled, compared by identity, so a dialog that is still showing is never
     * answered twice. The set is synchronized because each onDialog runs its own polling thread.
     */
    private static final Set<Window> answered =
        Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>()));

    /** Runs the block on the event thread, rethrowing what it throws. */
    public static void edt(Block block) throws Exception {
        try {
            SwingUtilities.invokeAndWait(() -> {
                try { block.run(); } catch (Exception e) { throw new RuntimeException(e); }
            });
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            // edt wraps checked exceptions in a RuntimeException, and this unwraps them so the
            // caller gets the original. A RuntimeException with an Exception cause is unwrapped
            // too.
            if (t instanceof RuntimeException && t.getCause() instanceof Exception) throw (Exception) t.getCause();
            if (t instanceof Error) throw (Error) t;
            throw (Exception) t;
        }
    }

    public interface DialogAction { void run(Dialog dialog) throws Exception; }

    /**
     * Waits for the next dialog with this title (any dialog when null) and runs the action on it
     * on the event thread. The future gives the message of a JOptionPane, or the title.
     */
    public static CompletableFuture<String> onDialog(String title, DialogAction action) {
        // Call this before the action that opens the dialog, because a modal dialog blocks that
        // action's edt call until the dialog closes.
        CompletableFuture<String> result = new CompletableFuture<>();
        // Polls every 50 ms for up to 15 seconds, then fails the future with an AssertionError.
        Thread t = new Thread(() -> {
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                for (Window w : Window.getWindows()) {
                    if (!(w instanceof Dialog) || !w.isShowing()) continue;
                    Dialog d = (Dialog) w;
                    if ((title != null && !title.equals(d.getTitle())) || !answered.add(w)) continue;
                    JOptionPane pane = find(d, JOptionPane.class, null);
                    // invokeLater still runs while a modal dialog is up, because the dialog pumps
                    // events itself.
                    SwingUtilities.invokeLater(() -> {
                        try { action.run(d); } catch (Exception e) { result.completeExceptionally(e); }
                        // If the action has thrown, the future has already failed and this
                        // complete is ignored.
                        result.complete(pane == null ? d.getTitle() : String.valueOf(pane.getMessage()));
                    });
                    return;
                }
                pause(50);
            }
            result.completeExceptionally(new AssertionError("no dialog " + title));
        });
        // Daemon, so a poller that is still waiting never keeps the JVM running.
        t.setDaemon(true);
        t.start();
        return result;
    }

    /**
     * Presses the button with this text in the next dialog with this title, or closes the dialog
     * with its window button when the text is null.
     */
    public static CompletableFuture<String> answer(String title, String button) {
        return onDialog(title, d -> {
            if (button == null) d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
            else find(d, AbstractButton.class, button).doClick();
        });
    }

    @SuppressWarnings("unchecked")
    public static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null
                || child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())
                || child instanceof JLabel && text.equals(((JLabel) child).getText())))
                return (T) child;
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits up to ten seconds for the condition, read on the event thread. */
    public static boolean waitFor(BooleanSupplier condition) throws Exception {
        // 200 rounds of 50 ms, about ten seconds plus the time spent on the event thread.
        for (int i = 0; i < 200; i++) {
            boolean[] ok = new boolean[1];
            edt(() -> ok[0] = condition.getAsBoolean());
            if (ok[0]) return true;
            pause(50);
        }
        return false;
    }

    public static void pause(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** Deletes the backups left in the working directory. */
    public static void clearBackups() {
        // Only the files are deleted; listFiles gives null when there is no backups folder.
        File[] files = new File("backups").listFiles();
        if (files != null) for (File f : files) f.delete();
    }
}
