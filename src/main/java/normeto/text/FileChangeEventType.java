/*
 * Kinds of file change a FileChangeEvent can report.
 */
package normeto.text;

public enum FileChangeEventType {
    OPENING, SAVING, CLEARING, RESTORING
}
