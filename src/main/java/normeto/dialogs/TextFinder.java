package normeto.dialogs;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

import normeto.multitext.EditorChangeEvent;
import normeto.multitext.EditorChangeListener;
import normeto.multitext.MultiTextComponent;
import normeto.text.PlainTextArea;
import normeto.text.StyledTextComponent;
import normeto.text.TextComponent;
import normeto.text.TextEditor;

public class TextFinder {
  ///////////////////////////////////////////////////////////////////////////
  // Static members, constants, etc...
  private static final String FROM_CURSOR = "From cursor";
  private static final String SELECTED_TEXT = "Selected text";
  private static final String ENTIRE_SCOPE = "Entire scope";
  private static final String ALL_TEXTS = "All texts";
  
  /**
   * The history and option models are static, so every dialog shares the same targets,
   * replacements and option states.
   */
  private static HashSet<String> m_keys = new HashSet<String>();
  private static Hashtable<String, HashSet<String>> m_replacements =
    new Hashtable<String, HashSet<String>>();
  private static ArrayList<String> m_origins= new ArrayList<String>();
  private static ComboBoxModel m_modelFind = null;
  private static ComboBoxModel m_modelReplace = null;
  private static ComboBoxModel m_modelOrigin = null;
  private static ButtonModel m_modelWord = null;
  private static ButtonModel m_modelCase = null;
  private static ButtonModel m_modelUp = null;
  private static ButtonModel m_modelDown = null;
  private static ButtonModel m_modelExpression = null;
  private static ButtonModel m_modelIncremental = null;
  
  /**
   * Only one search dialog exists at a time, whatever its kind.
   */
  private static JDialog instance = null;
  
  static {
    m_origins.add(FROM_CURSOR);
    m_origins.add(SELECTED_TEXT);
    m_origins.add(ENTIRE_SCOPE);
    m_origins.add(ALL_TEXTS);

    // The listener methods do nothing, so the combo boxes are never told when the history changes.
    // updateFindUI and updateReplaceUI force the refresh instead.
    m_modelFind = new ComboBoxModel() {
      private Object selectedItem = null;

      public void removeListDataListener(ListDataListener l) {
      }

      public int getSize() {
        return m_keys.size();
      }

      public Object getElementAt(int index) {
        // The order follows HashSet iteration, not entry order, and the set is copied to an array
        // on every call.
        return m_keys.toArray()[index];
      }

      public void addListDataListener(ListDataListener l) {
      }

      public void setSelectedItem(Object anItem) {
        selectedItem = anItem;
      }

      public Object getSelectedItem() {
        return selectedItem;
      }
    };
    
    // Replacement history is kept per target. This model lists the replacements saved for whatever
    // target the find model currently holds.
    m_modelReplace = new ComboBoxModel() {
      private Object selectedItem = null;
      
      public void setSelectedItem(Object anItem) {
        selectedItem = anItem;
      }

      public Object getSelectedItem() {
        return selectedItem;
      }

      public void addListDataListener(ListDataListener l) {
      }

      public void removeListDataListener(ListDataListener l) {
      }

      // Hashtable.get throws NullPointerException for a null key, which happens when no target is
      // selected. That case is treated as an empty list.
      public int getSize() {
        HashSet set = null;
        try {
          set = m_replacements.get(m_modelFind.getSelectedItem());
        }
        catch(NullPointerException exp) {
          set = null;
        }
        if (set == null) return 0;
        return set.size();
      }

      public Object getElementAt(int index) {
        HashSet set = null;
        try {
          set = m_replacements.get(m_modelFind.getSelectedItem());
        }
        catch(NullPointerException exp) {
          set = null;
        }
        if (set == null) return null;
        try {
          // An out-of-range index yields null instead of an exception.
          return set.toArray()[index];
        }
        catch (IndexOutOfBoundsException exp) {
          return null;
        }
      }
    };
    
    m_modelOrigin = new ComboBoxModel() {
      private Object selectedItem = FROM_CURSOR;

      public void removeListDataListener(ListDataListener l) {
      }

      public int getSize() {
        return m_origins.size();
      }

      public Object getElementAt(int index) {
        return m_origins.get(index);
      }

      public void addListDataListener(ListDataListener l) {
      }

      public void setSelectedItem(Object anItem) {
        selectedItem = anItem;
      }

      public Object getSelectedItem() {
        return selectedItem;
      }
    };
  } // static

  private static boolean isTextSelected(JTextComponent textComponent) {
    return (textComponent.getSelectionStart() !=
      textComponent.getSelectionEnd());
  }
  
  // Wrapper for the "replaceSelection" method. It wraps the replacement into
  // beginEdit/endEdit, if the owner is a "PlainTextArea", "TextComponent" or
  // "StyledTextComponent".
  private static void replaceSelection(JTextComponent textComponent,
    String replacement) {
    if (textComponent instanceof PlainTextArea) {
      ((PlainTextArea)textComponent).beginEdit();
      textComponent.replaceSelection(replacement);
      ((PlainTextArea)textComponent).endEdit();
    }
    else if (textComponent instanceof TextComponent) {
      ((TextComponent)textComponent).beginEdit();
      textComponent.replaceSelection(replacement);
      ((TextComponent)textComponent).endEdit();
    }
    else if (textComponent instanceof StyledTextComponent) {
      ((StyledTextComponent)textComponent).beginEdit();
      textComponent.replaceSelection(replacement);
      ((StyledTextComponent)textComponent).endEdit();
    }
    else {
      textComponent.replaceSelection(replacement);
    }
  }
  
  private static int getSelectionLength(JTextComponent textComponent) {
    return textComponent.getSelectionEnd() - textComponent.getSelectionStart();
  }
  
  private static boolean isTextEmpty(JTextComponent textComponent) {
    return (textComponent.getDocument().getLength() == 0);
  }
  
  /**
   * Centers the dialog over owner. If that would run past the right or bottom screen edge, that
   * axis is centered on the screen instead. Example: owner 800x600 at (100, 50), dialog 400x200
   * and screen 1280x1024 give x 300 and y 250.
   */
  private static void establishBounds(JDialog dialog, Window owner) {
    Dimension dlgSize = dialog.getSize();
    Dimension frmSize = owner.getSize();
    Dimension scrSize = dialog.getToolkit().getScreenSize();
    // Clamped at zero, so a dialog larger than its owner starts at the owner's left or top edge
    // rather than before it.
    int x = Math.max((frmSize.width - dlgSize.width) / 2, 0);
    int y = Math.max((frmSize.height - dlgSize.height) / 2, 0);
    // Screen case example: owner 800 wide at x 1000, dialog 400, screen 1280. Since 200 + 400 +
    // 1000 exceeds 1280, x becomes (1280 - 400) / 2 = 440.
    x += (((x + dlgSize.width + owner.getX()) > scrSize.width) ?
      (scrSize.width - dlgSize.width) / 2 - x : owner.getX());
    y += (((y + dlgSize.height + owner.getY()) > scrSize.height) ?
      (scrSize.height - dlgSize.height) / 2 - y : owner.getY());
    dialog.setBounds(x, y, dlgSize.width, dlgSize.height);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Static methods

  // Creates and shows "FindDialog" for specified "JTexComponent".
  public static void showFindDialog(Window owner,
    JTextComponent textComponent) {
    // While a dialog is open it is shown even if it is of another kind or was built for another
    // text component. The arguments are then ignored.
    if (null != instance) {
      // The dialog already exists, just show it.
      instance.setVisible(true);
      return;
    }
    // The dialogs are inner classes and need an enclosing TextFinder. A fresh instance serves,
    // since TextFinder keeps no instance state.
    FindDialog findDlg = (new TextFinder()).new FindDialog(owner,
      textComponent);
    // The constructor has already called pack(), so establishBounds sees the final dialog size.
    establishBounds(findDlg, owner);
    instance = findDlg;
    findDlg.setVisible(true);
  }

  // Creates and shows "ReplaceDialog" for specified "JTextComponent".
  public static void showReplaceDialog(Window owner,
    JTextComponent textComponent) {
    if (null != instance) {
      // The dialog already exists, just show it.
      instance.setVisible(true);
      return;
    }
    ReplaceDialog replaceDlg = (new TextFinder()).new ReplaceDialog(owner,
      textComponent);
    establishBounds(replaceDlg, owner);
    instance = replaceDlg;
    replaceDlg.setVisible(true);
  }

  // Creates and shows "MultiTextFindDialog" for specified "MultiTextComponent".
  public static void showFindDialog(Window owner,
    MultiTextComponent multiTextComponent) {
    if (null != instance) {
      // The dialog already exists, just show it.
      instance.setVisible(true);
      return;
    }
    MultiTextFindDialog multiTextFindDlg =
      (new TextFinder()).new MultiTextFindDialog(owner, multiTextComponent);
    establishBounds(multiTextFindDlg, owner);
    instance = multiTextFindDlg;
    multiTextFindDlg.setVisible(true);
  }

  // Creates and shows "MultiTextReplaceDialog" for specified "MultiTextComponent".
  public static void showReplaceDialog(Window owner,
    MultiTextComponent multiTextComponent) {
    if (null != instance) {
      // The dialog already exists, just show it.
      instance.setVisible(true);
      return;
    }
    MultiTextReplaceDialog multiTextReplaceDlg =
      (new TextFinder()).new MultiTextReplaceDialog(owner, multiTextComponent);
    establishBounds(multiTextReplaceDlg, owner);
    instance = multiTextReplaceDlg;
    multiTextReplaceDlg.setVisible(true);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Instance members

  // Common interface for all search engines
  // (in multiple and single text case)...
  private interface ISearchEngine {
    public void find();
    public void replace();
    public void replaceAll();
    /**
     * May return null, as SelectedTextSearchEngine does. Swing's listener lists ignore a null
     * listener.
     */
    public ItemListener getOptionsListener();
  }
  
  // Common functionality for all search engines...
  private abstract class AbstractSearchEngine implements ISearchEngine {
    /**
     * Document offsets in the manner of Matcher.start and Matcher.end: start inclusive, end
     * exclusive.
     */
    protected class Selection {
      public int start = 0;
      public int end = 0;
      
      public Selection(int start, int end) {
        this.start = start;
        this.end = end;
      }
    }

    protected AbstractSearchDialog dialog = null;

    public AbstractSearchEngine(AbstractSearchDialog dialog) {
      this.dialog = dialog;
    }

    // Shows the specified "message" in the modal "JOptionPane".
    protected void warning(String message) {
      JOptionPane.showMessageDialog(dialog.getOwner(), message, "Warning",
        JOptionPane.INFORMATION_MESSAGE);
    }

    // Gets the current target. Returns "null" if the current target is empty,
    // or is not a valid regular expression in regular-expression mode.
    protected String getKey() {
      String key = (String)m_modelFind.getSelectedItem();
      if ( (null == key) || (0 == key.length()) ) {
        warning("Please enter the target to search");
        return null;
      }
      try {
        getPattern(key);
      }
      catch (PatternSyntaxException exp) {
        warning(exp.getMessage());
        return null;
      }
      return key;
    }

    // Gets the current replacement. Returns "null" if the current replacement
    // is empty.
    protected String getReplacement() {
      String replacement = (String)m_modelReplace.getSelectedItem();
      if ( (null == replacement) || (0 == replacement.length()) ) {
        warning("Please enter the replacement");
        return null;
      }
      return replacement;
    }

    // Does some preparations for finding (saves a target into the history,
    // updates target combobox size, etc...). Returns false if text is not
    // entered.
    protected boolean checkInputForFinding() {
      String key = getKey();
      if (null == key) return false;
      // m_keys is a set, so entering the same target again does not grow the history.
      m_keys.add(key);
      dialog.updateFindUI();
      return true;
    }

    // Does some preparations for replacement (saves a target and replacement
    // into the history, updates target and replacement comboboxes size, etc...).
    // Returns false if text or replacement is not entered.
    protected boolean checkInputForReplacement() {
      String key = getKey();
      if (null == key) return false;

      String replacement = getReplacement();
      if (null == replacement) return false;

      m_keys.add(key);
      // The replacement set for a target is created on first use.
      if (null == m_replacements.get(key))
        m_replacements.put(key, new HashSet<String>());
      m_replacements.get(key).add(replacement);

      dialog.updateFindUI();
      dialog.updateReplaceUI();
      return true;
    }

    // Puts the caret beside the replacement just selected, on the side the
    // search goes on, so that the next search of Replace All starts past it.
    protected void skipSelection(JTextComponent textComponent) {
      textComponent.setCaretPosition(m_modelUp.isSelected() ?
        textComponent.getSelectionStart() : textComponent.getSelectionEnd());
      passEmptyMatch = true;
    }

    // While Replace All goes on, an empty match at the caret, where the last
    // replacement stands, is passed over, as Matcher.find does after an empty
    // match, so that a key such as "^" or "x*" is replaced once per place.
    protected boolean passEmptyMatch = false;

    // Tells whether the match, found in text that starts at the document
    // offset "offset", is such an empty match at the caret.
    protected boolean isPassed(Matcher matcher, int offset,
      JTextComponent textComponent) {
      return passEmptyMatch && (matcher.start() == matcher.end()) &&
        (offset + matcher.start() == textComponent.getCaretPosition());
    }

    // Creates a pattern object  for specified key,
    // based on dialog's properties.
    protected Pattern getPattern(String key) {
      // We will build a regular expression from a key, to simplify search
      // code.
      String regExp = null;
      // Example: the key "foo  bar" with regular-expression mode off becomes
      // \b\Qfoo\E\s+\Qbar\E\b, so any run of whitespace may separate the words in the text.
      if (m_modelWord.isSelected()) {
        // We will search a text which is delimeted by word boundaries.
        // We non need to treat whitespace specially, because it means any
        // whitespace.
        // For example, if the seach key is "zyx abc def",
        // it will be transformed to something like:
        // \b<key>\\s+<key>\\s+<key>\b.
        // We will do search on a regular expression, because it will solve
        // the problem with whitespaces ...
        StringTokenizer stringTokenizer = new StringTokenizer(key, " \t\n\f\r",
          false);
        regExp = "\\b";
        boolean first = true;
        while (stringTokenizer.hasMoreTokens()) {
          if (!first) regExp += "\\s+";
          if (first) first = false;
          // In regular-expression mode each token is used as an expression of its own, so one that
          // is incomplete by itself makes compilation fail.
          regExp +=
            (m_modelExpression.isSelected())
            ? stringTokenizer.nextToken()
            : Pattern.quote(stringTokenizer.nextToken());
        }
        // A key made only of whitespace leaves just \b\b, which matches the empty string at any
        // word boundary.
        regExp += "\\b";
      }
      else {
        // We will search the key as the part of the text.
        regExp = m_modelExpression.isSelected() ? key : Pattern.quote(key);
      }
      // An invalid expression makes Pattern.compile throw PatternSyntaxException, which getKey
      // shows to the user. UNICODE_CASE makes CASE_INSENSITIVE fold letters beyond US-ASCII too.
      Pattern p = null;
      if (m_modelCase.isSelected()) {
        // The pattern is rebuilt on each call, because the key and the
        // options may change between operations.
        p = Pattern.compile(regExp);
      }
      else {
        p = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
      }
      return p;
    }
  }

  // Search engine for all texts...
  private final class AllTextsSearchEngine extends AbstractEntireScopeSearchEngine {
    protected MultiTextComponent m_multiTextComponent = null;
    protected TextEditor currentTextEditor = null;
    
    private void updateSearch() {
      String key = getKey();
      // A null key also counts as continuing, so the current editor position is kept.
      if ((null == key) || (key.equals(currentKey))) {
        // Continues the search already started
        isSearchStarted = true;
      }
      else {
        currentKey = key;
        // A new key restarts from the active editor with isSearchStarted false, so that editor is
        // scanned from its beginning. Replace All then starts again from the first editor.
        currentTextEditor = m_multiTextComponent.getCurrentTextEditor();
        isSearchStarted = false;
      }
    }

    private ItemListener optionsListener = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // Forgetting the key and the editor makes the next operation restart from the active
        // editor.
        currentKey = null;
        currentTextEditor = null;
      }
    };

    public AllTextsSearchEngine(AbstractSearchDialog dialog,
      MultiTextComponent multiTextComponent) {
      super(dialog);
      m_multiTextComponent = multiTextComponent;
    }

    public ItemListener getOptionsListener() {
      return optionsListener;
    }

    public void find() {
      if (!checkInputForFinding()) return;

      updateSearch();

      Selection selection = null;
      TextEditor[] textEditors = m_multiTextComponent.getTextEditors();
      if (!m_modelUp.isSelected()) {
        int i = 0;
        // Skips forward to currentTextEditor. If it is no longer among the editors, i reaches the
        // array length and no editor is searched.
        if (null != currentTextEditor)
          for (; ((i < textEditors.length) && (currentTextEditor != textEditors[i])); i++);
        for (; i < textEditors.length; i++) {
          // Empty documents are skipped and never become currentTextEditor.
          if (!isTextEmpty(textEditors[i].getTextComponent())) {
            currentTextEditor = textEditors[i];
            selection = find(textEditors[i].getTextComponent(), false);
            if (null != selection) {
              m_multiTextComponent.activateTab(textEditors[i]);
              textEditors[i].getTextComponent().select(selection.start, selection.end);
              dialog.setVisible(true);
              return;
            }
            // The next editor is scanned from its own start rather than from its caret.
            isSearchStarted = false;
          }
        } // for
      }
      else {
        // The upward walk mirrors the downward one, going from the last editor towards the first.
        int i = textEditors.length - 1;
        if (null != currentTextEditor)
          for (; ((i >= 0) && (currentTextEditor != textEditors[i])); i--);
        for (; i >= 0; i--) {
          if (!isTextEmpty(textEditors[i].getTextComponent())) {
            currentTextEditor = textEditors[i];
            selection = find(textEditors[i].getTextComponent(), false);
            if (null != selection) {
              m_multiTextComponent.activateTab(textEditors[i]);
              textEditors[i].getTextComponent().select(selection.start, selection.end);
              dialog.setVisible(true);
              return;
            }
            isSearchStarted = false;
          }
        } // for
      }
      // Shown only after every remaining editor has been tried.
      warning("Text not found");
    }
    
    // Internal function, which performs only the replacement operation.
    // Returns false if text not found.
    // Does not show warning, if text is not found only.
    private boolean performReplacement() {
      // Walks the editors the same way as find. Each successful call makes one replacement and
      // returns, and the next call resumes from currentTextEditor.
      TextEditor[] textEditors = m_multiTextComponent.getTextEditors();
      if (!m_modelUp.isSelected()) {
        int i = 0;
        if (null != currentTextEditor)
          for (; ((i < textEditors.length) && (currentTextEditor != textEditors[i])); i++);
        for (; i < textEditors.length; i++) {
          if (!isTextEmpty(textEditors[i].getTextComponent())) {
            currentTextEditor = textEditors[i];
            if (replace(textEditors[i].getTextComponent(), false)) {
              m_multiTextComponent.activateTab(textEditors[i]);
              dialog.setVisible(true);
              return true;
            }
            isSearchStarted = false;
          }
        } // for
      }
      else {
        int i = textEditors.length - 1;
        if (null != currentTextEditor)
          for (; ((i >= 0) && (currentTextEditor != textEditors[i])); i--);
        for (; i >= 0; i--) {
          if (!isTextEmpty(textEditors[i].getTextComponent())) {
            currentTextEditor = textEditors[i];
            if (replace(textEditors[i].getTextComponent(), false)) {
              m_multiTextComponent.activateTab(textEditors[i]);
              dialog.setVisible(true);
              return true;
            }
            isSearchStarted = false;
          }
        } // for
      }
      return false;
    }

    public void replace() {
      if (!checkInputForReplacement()) return;

      updateSearch();

      if (!performReplacement()) warning("Text not found");
    }

    public void replaceAll() {
      if (!checkInputForReplacement()) return;

      // We must update search at least once during this operation,
      // because it will reset the "isSearchStarted" attribute...
      updateSearch();
      // Replace All covers every editor, each match once.
      currentTextEditor = null;
      isSearchStarted = false;

      // We suppose that no one will do more than 2147483647 replacements
      // at once ...
      int count = 0;
      while (performReplacement()) {
        count++;
        isSearchStarted = true;
        skipSelection(currentTextEditor.getTextComponent());
      }
      passEmptyMatch = false;
      if (count > 0) {
        JOptionPane.showMessageDialog(dialog.getOwner(),
          count + " replacement(s) have been done", "Info",
          JOptionPane.INFORMATION_MESSAGE);
      }
      else {
        warning("Text not found");
      }
    }
  }

  // Search engine for the entire scope of one text...
  private final class EntireScopeSearchEngine extends AbstractEntireScopeSearchEngine {
    protected JTextComponent m_textComponent = null;
    
    private void updateSearch() {
      String key = getKey();
      if ( (null == key) || (key.equals(currentKey)) ) {
        // Continues the search already started
        isSearchStarted = true;
      }
      else {
        currentKey = key;
        isSearchStarted = false;
      }
    }

    private ItemListener optionsListener = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        currentKey = null;
      }
    };

    public EntireScopeSearchEngine(AbstractSearchDialog dialog,
      JTextComponent textComponent) {
      super(dialog);
      m_textComponent = textComponent;
    }
    
    public void setTextComponent(JTextComponent textComponent) {
      m_textComponent = textComponent;
      currentKey = null;
    }

    public ItemListener getOptionsListener() {
      return optionsListener;
    }

    public void find() {
      if (!checkInputForFinding()) return;

      updateSearch();
      
      Selection selection = find(m_textComponent, true);
      if (null != selection) {
        m_textComponent.select(selection.start, selection.end);
      }
    }

    public void replace() {
      if (!checkInputForReplacement()) return;

      updateSearch();

      replace(m_textComponent, true);
    }

    public void replaceAll() {
      if (!checkInputForReplacement()) return;

      // We must update search at least once during this operation,
      // because it will reset the "isSearchStarted" attribute...
      updateSearch();
      // Replace All covers the whole text, each match once.
      isSearchStarted = false;

      // We suppose that no one will do more than 2147483647 replacements
      // at once ...
      int count = 0;
      while (replace(m_textComponent, false)) {
        count++;
        isSearchStarted = true;
        skipSelection(m_textComponent);
      }
      passEmptyMatch = false;
      if (count > 0) {
        JOptionPane.showMessageDialog(dialog.getOwner(),
          count + " replacement(s) have been done", "Info",
          JOptionPane.INFORMATION_MESSAGE);
      }
      else {
        warning("Text not found");
      }
    }
  }
  
  // Common functionality for "AllTextsSearchEngine" and
  // "EntireScopeSearchEngine" classes...
  private abstract class AbstractEntireScopeSearchEngine extends AbstractSearchEngine {
    protected String currentKey = null;
    /**
     * When false, the next find scans from the start of the document. The engine's updateSearch
     * sets it to true when the same key is searched again.
     */
    protected boolean isSearchStarted = false;

    public AbstractEntireScopeSearchEngine(AbstractSearchDialog dialog) {
      super(dialog);
    }

    // Searches target in the specified text component.
    // textComponent,
    // A component containing text to search.
    // showWarning,
    // If it is true, the method shows the warning about "end of text" if text
    // is not found.
    // Returns the selected region. Returns "null" if text is not found.
    protected Selection find(JTextComponent textComponent, boolean showWarning) {
      // The code of this method is pretty similar to the code of the
      // same method from "SearchEngine" class.
      boolean up = m_modelUp.isSelected();
      
      // The search starts from the selection end (the caret when nothing is
      // selected), or from the beginning of the document when the search is
      // not started yet.
      int currPos = textComponent.getSelectionEnd();
      String key = getKey();
      if (null == key) return null;
      Document document = textComponent.getDocument();
      String s = null;
      try {
        // An unstarted search scans the whole document from offset 0, whatever the caret position.
        // Downward it returns the first match in the document, upward the last.
        if (!isSearchStarted) {
          s = document.getText(0, document.getLength());
          currPos = 0;
          passEmptyMatch = false;
        }
        else if (up) {
          // If the selection is the previous match, its start becomes the end of the range so the
          // same match is not returned again. For example, a match selected at 7..10, whichever
          // way it was selected, gives currPos 7 and the range [0, 7).
          if (isTextSelected(textComponent)) {
            String ss = textComponent.getSelectedText();
            if (getPattern(key).matcher(ss).matches()) {
              currPos -= ss.length();
            }
          }
          s = document.getText(0, currPos);
        }
        else {
          s = document.getText(currPos, document.getLength() - currPos);
        }
      }
      catch(BadLocationException exp) {
        warning(exp.toString());
        return null;
      }
      Matcher matcher = getPattern(key).matcher(s);
      if (matcher.find() && (!isPassed(matcher, up ? 0 : currPos, textComponent) ||
        (!up && matcher.find()))) {
        if (up) {
          // We must find last entry, so we must process the matches one by one.
          int start = matcher.start();
          int end = matcher.end();
          while (matcher.find() && !isPassed(matcher, 0, textComponent)) {
            start = matcher.start();
            end = matcher.end();
          }
          // The searched substring starts at offset 0, so these offsets are already document
          // offsets.
          return new Selection(start, end);
        }
        else {
          // Downward offsets are relative to currPos and are shifted back into document offsets.
          return new Selection(currPos + matcher.start(),
            currPos + matcher.end());
        }
      }
      if (showWarning) warning("Text not found");
      return null;
    }

    // Replaces next target in the specified text component with the current
    // replacement. Returns false if text is not found.
    // textComponent,
    // A component containing text to search.
    // showWarning,
    // If it is true, the method shows the warning about "end of text" if text
    // is not found.
    // Returns "true" if replacement was done.
    protected boolean replace(JTextComponent textComponent, boolean showWarning) {
      // 1. If the search is started and the selection matches the pattern,
      // the selection is replaced.
      // 2. Otherwise the next match is found and replaced.
      String key = getKey();
      if (null == key) return false;
      String replacement = getReplacement();
      if (null == replacement) return false;
      // Until the current key has been searched once, isSearchStarted is false, so an existing
      // selection is not replaced directly. The first Replace searches from the document start
      // instead.
      if (isSearchStarted && isTextSelected(textComponent)) {
        // Tests if the selected text matches the key.
        String ss = textComponent.getSelectedText();
        if (getPattern(key).matcher(ss).matches()) {
          int startPosition = textComponent.getSelectionStart();
          replaceSelection(textComponent, replacement);
          textComponent.select(startPosition, startPosition +
            replacement.length());
          return true;
        }
      }
      Selection selection = find(textComponent, showWarning);
      if (null == selection) return false;
      // Selects the next target and replaces it ...
      textComponent.select(selection.start, selection.end);
      replaceSelection(textComponent, replacement);
      // JTextComponent.select leaves the caret at the end of the new selection, so the next
      // downward search resumes after the inserted text.
      textComponent.select(selection.start, selection.start + replacement.length());
      return true;
    }
  }
  
  // Search engine for selected text...
  private final class SelectedTextSearchEngine extends AbstractSearchEngine {
    protected JTextComponent textComponent = null;

    // Searches target in the selected text.
    // Returns the selected region. Returns "null" if text is not found.
    private Selection find(boolean showWarning) {
      // The code of this method is pretty similar to the code of the
      // same method from "SearchEngine" class.
      if (!isTextSelected(textComponent)) {
        warning("Text is not selected");
        return null;
      }
      boolean up = m_modelUp.isSelected();
      
      // The substring starts at the selection start, so every match offset is shifted by currPos.
      int currPos = textComponent.getSelectionStart(); // The position cannot be changed during this operation
      String key = getKey();
      if (null == key) return null;
      // If the whole selection matches the key, there is nothing more to find
      // inside it.
      String ss = textComponent.getSelectedText();
      // A selection that is itself one whole match counts as nothing more to find. The replace
      // method handles that case before it calls this one.
      if (getPattern(key).matcher(ss).matches()) {
        if (showWarning) warning("Text not found");
        return null;
      }
      Document document = textComponent.getDocument();
      String s = null;
      try {
        s = document.getText(currPos, getSelectionLength(textComponent));
      }
      catch(BadLocationException exp) {
        warning(exp.toString());
        return null;
      }
      Matcher matcher = getPattern(key).matcher(s);
      if (matcher.find()) {
        if (up) {
          // We must find last entry, so we must process the matches one by one.
          int start = matcher.start();
          int end = matcher.end();
          while (matcher.find()) {
            start = matcher.start();
            end = matcher.end();
          }
          return new Selection(currPos + start, currPos + end);
        }
        else {
          return new Selection(currPos + matcher.start(), currPos + matcher.end());
        }
      }
      if (showWarning) warning("Text not found");
      return null;
    }
    
    // Replaces next target in the selected text to the current replacement.
    // Returns false if text is not found.
    // Returns "true" if replacement was done.
    private boolean replace(boolean showWarning) {
      // 1. If the selection matches the pattern, it is replaced.
      // 2. Otherwise the next match inside the selection is found and
      // replaced.
      if (!isTextSelected(textComponent)) {
        warning("Text is not selected");
        return false;
      }
      String key = getKey();
      if (null == key) return false;
      String replacement = getReplacement();
      if (null == replacement) return false;
      if (isTextSelected(textComponent)) {
        // Tests if the selected text matches the key.
        String ss = textComponent.getSelectedText();
        if (getPattern(key).matcher(ss).matches()) {
          int startPosition = textComponent.getSelectionStart();
          replaceSelection(textComponent, replacement);
          textComponent.select(startPosition, startPosition +
            replacement.length());
          return true;
        }
      }
      Selection selection = find(showWarning);
      if (null == selection) return false;
      int startPosition = textComponent.getSelectionStart();
      int selectionLength = getSelectionLength(textComponent);
      // Selects the next target and replaces it ...
      textComponent.select(selection.start, selection.end);
      replaceSelection(textComponent, replacement);
      // Updates the selection ...
      int lengthDelta = replacement.length() - (selection.end - selection.start);
      textComponent.select(startPosition, startPosition + selectionLength +
        lengthDelta);
      return true;
    }
    
    public SelectedTextSearchEngine(AbstractSearchDialog dialog,
      JTextComponent textComponent) {
      super(dialog);
      this.textComponent = textComponent;
    }

    public void setTextComponent(JTextComponent textComponent) {
      this.textComponent = textComponent;
    }

    public ItemListener getOptionsListener() {
      return null; // We does not need listen the options...
    }

    public void find() {
      if (!checkInputForFinding()) return;

      Selection selection = find(true);
      if (null != selection) {
        textComponent.select(selection.start, selection.end);
      }
    }

    public void replace() {
      if (!checkInputForReplacement()) return;

      replace(true);
    }

    public void replaceAll() {
      if (!checkInputForReplacement()) return;

      // Checked before the loop so that a missing selection gives one message, instead of "Text is
      // not selected" followed by "Text not found".
      if (!isTextSelected(textComponent)) {
        warning("Text is not selected");
        return;
      }
      // We suppose that no one will do more than 2147483647 replacements
      // at once ...
      // Each match inside the selection is replaced once, as one edit, and
      // the changed text stays selected.
      int startPosition = textComponent.getSelectionStart();
      Matcher matcher = getPattern(getKey()).matcher(textComponent.getSelectedText());
      StringBuffer text = new StringBuffer();
      int count = 0;
      while (matcher.find()) {
        matcher.appendReplacement(text, Matcher.quoteReplacement(getReplacement()));
        count++;
      }
      matcher.appendTail(text);
      if (count > 0) {
        replaceSelection(textComponent, text.toString());
        textComponent.select(startPosition, startPosition + text.length());
        JOptionPane.showMessageDialog(dialog.getOwner(),
          count + " replacement(s) have been done", "Info",
          JOptionPane.INFORMATION_MESSAGE);
      }
      else {
        warning("Text not found");
      }
    }
  }

  // The most complex search engine, it has incremental search ...
  private final class SearchEngine extends AbstractSearchEngine {
    protected JTextComponent textComponent = null;
    private String currentKey = null;
    /**
     * A value of -1 means no incremental session. Otherwise it holds the caret offset at which the
     * current key was first searched, and the wrapped search stops there.
     */
    private int startPosition = -1;

    // Specialized "find" operation for incremental search mode.
    // Searches between the caret and the start position of the incremental
    // search, wrapping around the document.
    // showWarning,
    // If it is true, the method shows the warning about "end of text" if text
    // is not found.
    // Returns the selected region. Returns "null" if text is not found.
    private Selection findIncremental(boolean showWarning) {
      // A session that has ended stays ended until the key or an option changes.
      if (startPosition < 0) {
        if (showWarning) warning("Text not found");
        return null;
      }
      boolean up = m_modelUp.isSelected();

      int currPos = textComponent.getSelectionEnd();
      String key = getKey();
      if (null == key) return null;
      
      // When the caret has passed the start position, the search wraps
      // around: from the beginning (downward) or from the end (upward).
      Document document = textComponent.getDocument();
      // Downward example: with startPosition 50 and the caret at 120, currPos becomes 0 and the
      // text [0, 50) is searched. With the caret at 20, the text [20, 50) is searched.
      if (!up && (currPos >= startPosition)) {
        currPos = 0;
      }
      if (up) {
        // Upward example: with startPosition 50 and the caret at 30, currPos becomes the document
        // length, so the text [50, length) is searched and its last match is taken.
        if (currPos <= startPosition) {
          currPos = document.getLength();
        }
        else if (isTextSelected(textComponent)) {
          // Skips the selection if it matches the key.
          String ss = textComponent.getSelectedText();
          if (getPattern(key).matcher(ss).matches()) {
            currPos -= ss.length();
          }
        }
      }
      String s = null;
      try {
        if (up) {
          s = document.getText(startPosition, currPos - startPosition);
        }
        else {
          s = document.getText(currPos, startPosition - currPos);
        }
      }
      catch(BadLocationException exp) {
        warning(exp.toString());
        return null;
      }
      Matcher matcher = getPattern(key).matcher(s);
      if (up) {
        int start = 0;
        int end = 0;
        int count = 0;
        while (matcher.find() && !isPassed(matcher, startPosition, textComponent)) {
          start = matcher.start();
          end = matcher.end();
          count++;
        }
        if (count > 0) {
          // Match offsets are relative to the substring that begins at startPosition, hence the
          // shift.
          Selection selection = new Selection(startPosition + start, startPosition + end);
          // The last remaining match ends the incremental search.
          if (count == 1) {
            startPosition = -1;
          }
          return selection;
        }
      }
      else {
        if (matcher.find() && (!isPassed(matcher, currPos, textComponent) || matcher.find())) {
          // Downward match offsets are relative to the substring that begins at currPos.
          Selection selection = new Selection(currPos + matcher.start(), currPos + matcher.end());
          // The last remaining match ends the incremental search.
          if (!matcher.find()) {
            startPosition = -1;
          }
          return selection;
        }
      }
      // Incremental search state is exhausted...
      startPosition = -1;
      if (showWarning) warning("Text not found");
      return null;
    }
    
    // Tells wheter we can search in the incremental mode.
    private boolean canFindIncremental() {
      return
        m_modelIncremental.isSelected() &&
        (startPosition != -1) &&
        (null != currentKey);
    }

    // Searches target in the document of the editor.
    // Returns the selected region. Returns "null" if text is not found.
    // showWarning,
    // If it is true, the method shows the warning about "end of text" if text
    // is not found.
    private Selection find(boolean showWarning) {
      // With incremental mode on, a finished session (startPosition below zero) reports "not
      // found" without searching. A new session starts only when updateStartPosition sees a
      // different key, or after an option change has cleared currentKey.
      if (m_modelIncremental.isSelected() && (startPosition < 0)) {
        if (showWarning) warning("Text not found");
        return null;
      }
      boolean up = m_modelUp.isSelected();

      int currPos = textComponent.getSelectionEnd();
      String key = getKey();
      if (null == key) return null;

      // If the caret is before the start position (in the search direction),
      // the incremental search continues.
      if (canFindIncremental() && (
        (!m_modelUp.isSelected() && (currPos < startPosition)) ||
        (m_modelUp.isSelected() && (currPos > startPosition))
        )) {
        // If the caret has not yet reached startPosition in the search direction, the search has
        // already wrapped once, so only the wrapped range is searched.
        return findIncremental(showWarning);
      }

      String s = null;
      try {
        Document document = textComponent.getDocument();
        if (up) {
          if (isTextSelected(textComponent)) {
            // Tests if the selected text matches the key.
            String ss = textComponent.getSelectedText();
            if (getPattern(key).matcher(ss).matches()) {
              currPos -= ss.length();
            }
          }
          s = document.getText(0, currPos);
        }
        else {
          s = document.getText(currPos, document.getLength() - currPos);
        }
      }
      catch(BadLocationException exp) {
        warning(exp.toString());
        return null;
      }
      Matcher matcher = getPattern(key).matcher(s);
      if (up) {
        if (matcher.find() && !isPassed(matcher, 0, textComponent)) {
          // We must find the last entry, so we must process the matches one by one...
          int start = matcher.start();
          int end = matcher.end();
          while (matcher.find() && !isPassed(matcher, 0, textComponent)) {
            start = matcher.start();
            end = matcher.end();
          }
          return new Selection(start, end);
        }
      }
      else {
        if (matcher.find() && (!isPassed(matcher, currPos, textComponent) || matcher.find())) {
          return new Selection(currPos + matcher.start(), currPos + matcher.end());
        }
      }
      // If no match is found before the document edge and an incremental session is still live,
      // the wrapped range is tried. Otherwise the warning ends the search.
      if (canFindIncremental()) {
        return findIncremental(showWarning);
      }
      else {
        if (showWarning) warning("Text not found");
      }
      return null;
    }

    // Replaces next target with the current replacement.
    // Returns false if text is not found.
    // showWarning,
    // If it is true, the method shows the warning about "end of text" if text
    // is not found.
    // Returns "true" if replacement was done.
    private boolean replace(boolean showWarning) {
      // 1. If the selection matches the pattern, it is replaced.
      // 2. Otherwise the next match is found and replaced.
      int startPosition = textComponent.getSelectionStart();
      String key = getKey();
      if (null == key) return false;
      String replacement = getReplacement();
      if (null == replacement) return false;
      if (isTextSelected(textComponent)) {
        // Tests if the selected text matches the key.
        String ss = textComponent.getSelectedText();
        if (getPattern(key).matcher(ss).matches()) {
          replaceSelection(textComponent, replacement);
          textComponent.select(startPosition, startPosition +
            replacement.length());
          // A replacement before the incremental start point moves it.
          if (startPosition < this.startPosition)
            this.startPosition += replacement.length() - ss.length();
          return true;
        }
      }
      // Searches the next target and replaces it ...
      Selection selection = find(showWarning);
      if (null == selection) return false;
      textComponent.select(selection.start, selection.end);
      replaceSelection(textComponent, replacement);
      textComponent.select(selection.start, selection.start + replacement.length());
      if (selection.start < this.startPosition)
        this.startPosition += replacement.length() - (selection.end - selection.start);
      return true;
    }

    // Remembers the caret position as the start position, if the search text
    // is changed since the last search.
    private void updateStartPosition() {
      // A repeated Find with the same key keeps the existing startPosition, so the end point of
      // the session stays fixed while the caret moves.
      String key = getKey();
      if (null == key) return;
      if (!key.equals(currentKey)) {
        currentKey = key;
        startPosition = textComponent.getCaretPosition();
      }
    }

    private ItemListener optionsListener = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // Clearing currentKey makes the next operation take the caret as a fresh startPosition.
        currentKey = null;
      }
    };

    public SearchEngine(AbstractSearchDialog dialog,
      JTextComponent textComponent) {
      super(dialog);
      this.textComponent = textComponent;
    }

    public void setTextComponent(JTextComponent textComponent) {
      this.textComponent = textComponent;
      currentKey = null;
    }

    public ItemListener getOptionsListener() {
      return optionsListener;
    }

    public void find() {
      if (!checkInputForFinding()) return;

      updateStartPosition();

      Selection selection = find(true);
      if (null != selection) {
        textComponent.select(selection.start, selection.end);
      }
    }

    public void replace() {
      if (!checkInputForReplacement()) return;

      updateStartPosition();

      replace(true);
    }

    public void replaceAll() {
      if (!checkInputForReplacement()) return;

      updateStartPosition();

      // We suppose that no one will do more than 2147483647 replacements
      // at once ...
      int count = 0;
      while (replace(false)) {
        count++;
        skipSelection(textComponent);
      }
      passEmptyMatch = false;
      if (count > 0) {
        JOptionPane.showMessageDialog(dialog.getOwner(),
          count + " replacement(s) have been done", "Info",
          JOptionPane.INFORMATION_MESSAGE);
      }
      else {
        warning("Text not found");
      }
    }
  }
  
  // All related components (both for single/multiple text search dialogs)...
  private abstract class AbstractSearchDialog extends JDialog {
    /**
     * The first dialog's button models become the shared statics with default states: down is
     * selected and everything else is off. Later dialogs adopt those models, so option states
     * carry over between dialogs.
     */
    private void setDataModel() {
      if (null == m_modelWord) {
        m_modelWord = cbWord.getModel();
        m_modelWord.setSelected(false);
      }
      else {
        cbWord.setModel(m_modelWord);
      }
      if (null == m_modelCase) {
        m_modelCase = cbCase.getModel();
        m_modelCase.setSelected(false);
      }
      else {
        cbCase.setModel(m_modelCase);
      }
      if (null == m_modelUp) {
        m_modelUp = rbSearchUp.getModel();
        m_modelUp.setSelected(false);
      }
      else {
        rbSearchUp.setModel(m_modelUp);
      }
      if (null == m_modelDown) {
        m_modelDown = rbSearchDown.getModel();
        m_modelDown.setSelected(true);
      }
      else {
        rbSearchDown.setModel(m_modelDown);
      }
      if (null == m_modelExpression) {
        m_modelExpression = cbRegularExpression.getModel();
        m_modelExpression.setSelected(false);
      }
      else {
        cbRegularExpression.setModel(m_modelExpression);
      }
      if (null == m_modelIncremental) {
        m_modelIncremental = cbIncremental.getModel();
        m_modelIncremental.setSelected(false);
      }
      else {
        cbIncremental.setModel(m_modelIncremental);
      }
      // Restores the ">" button state from the shared model when a dialog reopens with
      // regular-expression mode already on.
      bRegularExpressions.setEnabled(m_modelExpression.isSelected());

      // Binding to the static models gives every dialog the same history lists and the same
      // origin.
      cbFind.setModel(m_modelFind);
      cbReplace.setModel(m_modelReplace);
      cbOrigin.setModel(m_modelOrigin);
    }
    
    protected JRadioButton rbSearchUp = new JRadioButton("Search up");
    protected JRadioButton rbSearchDown = new JRadioButton("Search down");
    protected ButtonGroup bgSearch = new ButtonGroup();
    protected JCheckBox cbWord = new JCheckBox("Whole words only");
    protected JCheckBox cbCase = new JCheckBox("Case sensitive");
    protected JCheckBox cbRegularExpression = new JCheckBox("Regular expression");
    protected JCheckBox cbIncremental = new JCheckBox("Incremental");
    protected JLabel lFind = new JLabel("Search for :");
    protected JComboBox cbFind = new JComboBox();
    protected JLabel lReplace = new JLabel("Replace with :");
    protected JComboBox cbReplace = new JComboBox();
    protected JLabel lOrigin = new JLabel("Origin :");
    protected JComboBox cbOrigin = new JComboBox();
    protected JButton bRegularExpressions = new JButton(">");
    protected JPopupMenu pmRegularExpressions = new JPopupMenu();
    protected JButton bFindNext = new JButton("Find Next");
    protected JButton bReplace = new JButton("Replace");
    protected JButton bReplaceAll = new JButton("Replace All");
    protected JButton bClose = new JButton("Close");

    private JMenuItem miAnySingleCharacter = new JMenuItem("Any Single Character");
    private JMenuItem miADigit = new JMenuItem("A Digit");
    private JMenuItem miANondigit = new JMenuItem("A Nondigit");
    private JMenuItem miAWhiteSpaceCharacter = new JMenuItem("A Whitespace Character");
    private JMenuItem miANonwhiteSpaceCharacter = new JMenuItem("A Nonwhitespace Character");
    private JMenuItem miAWordCharacter = new JMenuItem("A Word Character");
    private JMenuItem miANonwordCharacter = new JMenuItem("A Nonword Character");
    private JMenuItem miBeginningOfLine = new JMenuItem("Beginning Of Line");
    private JMenuItem miEndOfLine = new JMenuItem("End Of Line");
    private JMenuItem miAWordBoundary = new JMenuItem("A Word Boundary");
    private JMenuItem miANonwordBoundary = new JMenuItem("A Nonword Boundary");
    private JMenuItem miZeroOrOneMatches = new JMenuItem("Zero Or One Match");
    private JMenuItem miZeroOrMoreMatches = new JMenuItem("Zero Or More Matches");
    private JMenuItem miOneOrMoreMatches = new JMenuItem("One Or More Matches");

    private void insertRegularExpression(String expr) {
      // Appends to the end of the typed text, not at the caret of the combo editor.
      cbFind.getEditor().setItem((String)cbFind.getEditor().getItem() + expr);
    }

    private void buildRegularExpressionsMenu() {
      pmRegularExpressions.add(miAnySingleCharacter);
      pmRegularExpressions.add(miADigit);
      pmRegularExpressions.add(miANondigit);
      pmRegularExpressions.add(miAWhiteSpaceCharacter);
      pmRegularExpressions.add(miANonwhiteSpaceCharacter);
      pmRegularExpressions.add(miAWordCharacter);
      pmRegularExpressions.add(miANonwordCharacter);
      pmRegularExpressions.add(miBeginningOfLine);
      pmRegularExpressions.add(miEndOfLine);
      pmRegularExpressions.add(miAWordBoundary);
      pmRegularExpressions.add(miANonwordBoundary);
      pmRegularExpressions.add(miZeroOrOneMatches);
      pmRegularExpressions.add(miZeroOrMoreMatches);
      pmRegularExpressions.add(miOneOrMoreMatches);

      miAnySingleCharacter.setMnemonic(KeyEvent.VK_A);
      miADigit.setMnemonic(KeyEvent.VK_D);
      miANondigit.setMnemonic(KeyEvent.VK_N);
      miAWhiteSpaceCharacter.setMnemonic(KeyEvent.VK_W);
      miANonwhiteSpaceCharacter.setMnemonic(KeyEvent.VK_O);
      miAWordCharacter.setMnemonic(KeyEvent.VK_R);
      miANonwordCharacter.setMnemonic(KeyEvent.VK_C);
      miBeginningOfLine.setMnemonic(KeyEvent.VK_B);
      miEndOfLine.setMnemonic(KeyEvent.VK_L);
      miAWordBoundary.setMnemonic(KeyEvent.VK_U);
      miANonwordBoundary.setMnemonic(KeyEvent.VK_Y);
      miZeroOrOneMatches.setMnemonic(KeyEvent.VK_Z);
      miZeroOrMoreMatches.setMnemonic(KeyEvent.VK_H);
      miOneOrMoreMatches.setMnemonic(KeyEvent.VK_M);

      miAnySingleCharacter.addActionListener(regularExpressionsMenuListener);
      miADigit.addActionListener(regularExpressionsMenuListener);
      miANondigit.addActionListener(regularExpressionsMenuListener);
      miAWhiteSpaceCharacter.addActionListener(regularExpressionsMenuListener);
      miANonwhiteSpaceCharacter.addActionListener(regularExpressionsMenuListener);
      miAWordCharacter.addActionListener(regularExpressionsMenuListener);
      miANonwordCharacter.addActionListener(regularExpressionsMenuListener);
      miBeginningOfLine.addActionListener(regularExpressionsMenuListener);
      miEndOfLine.addActionListener(regularExpressionsMenuListener);
      miAWordBoundary.addActionListener(regularExpressionsMenuListener);
      miANonwordBoundary.addActionListener(regularExpressionsMenuListener);
      miZeroOrOneMatches.addActionListener(regularExpressionsMenuListener);
      miZeroOrMoreMatches.addActionListener(regularExpressionsMenuListener);
      miOneOrMoreMatches.addActionListener(regularExpressionsMenuListener);
    }
    
    // Tries to obtain a current word (string of letters) around the caret.
    // Returns the word, or an empty string if there is no current word.
    // Information about the current word is obtained from the corresponding
    // document.
    private String getCurrentWord(JTextComponent textComponent) {
      String s = "";
      String line = "";
      int idx1 = 0;
      int idx2 = 0;
      int pos = 0;
      
      // First of all, obtain the current line...
      Document doc = textComponent.getDocument();
      Element root = doc.getDefaultRootElement();
      if (root.getElementCount() == 0) return ""; // Protection against null pointer exception
      // Maps the caret offset to the paragraph element, that is the line, that contains it.
      Element element = root.getElement(root.getElementIndex(textComponent.getCaretPosition()));
      try {
        line = doc.getText(element.getStartOffset(),
          element.getEndOffset() - element.getStartOffset());
        idx2 = textComponent.getCaretPosition() - element.getStartOffset();
        // idx1 starts one character left of the caret, so a word that ends exactly at the caret is
        // still found.
        idx1 = (idx2 > 0) ? idx2 - 1 : idx2;
      }
      catch(BadLocationException exp) {
        return "";
      }
      
      // Look backward and forward to find a start and end of a current word.
      while ( (idx1 >= 0) && (Character.isLetter(line.charAt(idx1))) ) idx1--;
      while ( (idx2 < line.length()) && (Character.isLetter(line.charAt(idx2)))  ) idx2++;
      // This happens with the caret at column 0 before a non-letter. Elsewhere, a caret with no
      // adjacent letters gives an empty substring anyway.
      if (idx2 <= idx1) return ""; // No word at the caret
      
      try {
        s = line.substring(idx1 + 1, idx2);
      }
      catch(IndexOutOfBoundsException exp) {
        exp.printStackTrace();
      }
      return s;
    }
    
    protected void fillTextForSearch(JTextComponent textComponent) {
      String trunc = null;

      if (isTextSelected(textComponent)) {
        trunc = textComponent.getSelectedText();
        // Only the first line of a multi-line selection becomes the target.
        if (trunc.indexOf('\n') >= 0) {
          trunc = trunc.substring(0, trunc.indexOf('\n'));
        }
        cbFind.getEditor().setItem(trunc);
      }
      else {
        // Try to get a current word, if the selection is not exists.
        String currentWord = null;
        if ( (currentWord = getCurrentWord(textComponent)).length() > 0 ) {
          cbFind.getEditor().setItem(currentWord);
        }
        else {
          // If we cannot obtain a current word, just set the history value
          // or an empty string as a default value.
          if (m_keys.size() > 0) {
            // m_keys is a HashSet, so element 0 is whichever key it iterates first, not
            // necessarily the latest one.
            cbFind.getEditor().setItem(m_keys.toArray()[0]);
          }
          else {
            cbFind.getEditor().setItem("");
          }
        }
      }
      // Selecting everything lets the user overwrite the proposed target by typing.
      cbFind.getEditor().selectAll();
      cbFind.grabFocus();
    }

    private ActionListener regularExpressionsMenuListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (e.getSource() == miAnySingleCharacter) insertRegularExpression(".");
        else if (e.getSource() == miADigit) insertRegularExpression("\\d");
        else if (e.getSource() == miANondigit) insertRegularExpression("\\D");
        else if (e.getSource() == miAWhiteSpaceCharacter) insertRegularExpression("\\s");
        else if (e.getSource() == miANonwhiteSpaceCharacter) insertRegularExpression("\\S");
        else if (e.getSource() == miAWordCharacter) insertRegularExpression("\\w");
        else if (e.getSource() == miANonwordCharacter) insertRegularExpression("\\W");
        else if (e.getSource() == miBeginningOfLine) insertRegularExpression("^");
        else if (e.getSource() == miEndOfLine) insertRegularExpression("$");
        else if (e.getSource() == miAWordBoundary) insertRegularExpression("\\b");
        else if (e.getSource() == miANonwordBoundary) insertRegularExpression("\\B");
        else if (e.getSource() == miZeroOrOneMatches) insertRegularExpression("?");
        else if (e.getSource() == miZeroOrMoreMatches) insertRegularExpression("*");
        else if (e.getSource() == miOneOrMoreMatches) insertRegularExpression("+");
        cbFind.grabFocus();
      }
    };

    public void updateFindUI() {
      cbFind.revalidate();
      cbFind.repaint();
      cbFind.updateUI();
    }
    
    public void updateReplaceUI() {
      cbReplace.revalidate();
      cbReplace.repaint();
      cbReplace.updateUI();
    }
    
    private ActionListener alClose = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
        dispose();
        // Clearing instance lets the next show call build a new dialog for the given component.
        instance = null;
        System.gc();
      }
    };
    
    private WindowListener windowListener = new WindowAdapter() {
      public void windowActivated(WindowEvent e) {
        cbFind.grabFocus();
      }

      public void windowDeactivated(WindowEvent e) {
      }

      public void windowClosed(WindowEvent e) {
        if (instance == AbstractSearchDialog.this) instance = null;
        // The shared option models let go of this dialog's buttons and their listeners.
        for (AbstractButton button : new AbstractButton[] {cbWord, cbCase,
          rbSearchUp, rbSearchDown, cbRegularExpression, cbIncremental})
          button.setModel(new JToggleButton.ToggleButtonModel());
      }
    };

    // Adds a common listener to all buttons, which control search parameters.
    protected void addOptionsItemListener(ItemListener listener) {
      // The origin combo is included, so switching the origin also resets the engines' search
      // state.
      cbCase.addItemListener(listener);
      cbIncremental.addItemListener(listener);
      cbRegularExpression.addItemListener(listener);
      cbWord.addItemListener(listener);
      rbSearchUp.addItemListener(listener);
      rbSearchDown.addItemListener(listener);
      cbOrigin.addItemListener(listener);
    }
    
    // Creates the options panel.
    protected JPanel createOptionsPanel() {
      JPanel panel = new JPanel();

      bgSearch.add(rbSearchUp);
      bgSearch.add(rbSearchDown);

      rbSearchUp.setMnemonic(KeyEvent.VK_U);
      rbSearchDown.setMnemonic(KeyEvent.VK_D);
      cbWord.setMnemonic(KeyEvent.VK_W);
      cbCase.setMnemonic(KeyEvent.VK_E);
      cbRegularExpression.setMnemonic(KeyEvent.VK_X);
      cbRegularExpression.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          // The ">" menu is usable only while regular-expression mode is on.
          bRegularExpressions.setEnabled(m_modelExpression.isSelected());
        }
      });
      cbIncremental.setMnemonic(KeyEvent.VK_I);

      panel.setLayout(new GridLayout(3, 2, 8, 2));
      panel.setBorder(new TitledBorder(new EtchedBorder(), "Options"));
      panel.add(cbCase);
      panel.add(rbSearchUp);
      panel.add(cbWord);
      panel.add(rbSearchDown);
      panel.add(cbRegularExpression);
      panel.add(cbIncremental);
      return panel;
    }
    
    public AbstractSearchDialog(Window owner) {
      super(owner);

      setModal(false);
      setResizable(false);
      // Closing from the title bar disposes the dialog, and windowClosed clears instance, so the
      // next show call builds a new dialog.
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      addWindowListener(windowListener);
      // Pressing Enter in the dialog runs Find Next.
      getRootPane().setDefaultButton(bFindNext);
      
      lFind.setDisplayedMnemonic(KeyEvent.VK_S);
      lFind.setLabelFor(cbFind);
      
      lReplace.setDisplayedMnemonic(KeyEvent.VK_P);
      lReplace.setLabelFor(cbReplace);
      
      lOrigin.setDisplayedMnemonic(KeyEvent.VK_O);
      lOrigin.setLabelFor(cbOrigin);

      bFindNext.setMnemonic(KeyEvent.VK_F);
      bReplace.setMnemonic(KeyEvent.VK_R);
      bReplaceAll.setMnemonic(KeyEvent.VK_A);
      bClose.setMnemonic(KeyEvent.VK_C);

      bClose.addActionListener(alClose);

      // Field initializers, including regularExpressionsMenuListener declared further down, have
      // run before this body, so the menu wiring sees non-null listeners. setDataModel also runs
      // before createOptionsPanel adds the radio buttons to bgSearch, so the group holds the
      // shared models.
      setDataModel();
      buildRegularExpressionsMenu();

      bRegularExpressions.setMargin(new Insets(0, 3, 0, 3));
      bRegularExpressions.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          pmRegularExpressions.show(bRegularExpressions,
            bRegularExpressions.getWidth() / 2,
            bRegularExpressions.getHeight() / 2);
        }
      });

      cbFind.setPreferredSize(new Dimension(200, cbFind.getPreferredSize().height));
      cbFind.setEditable(true);
      cbFind.setAutoscrolls(true);

      cbReplace.setPreferredSize(new Dimension(200, cbReplace.getPreferredSize().height));
      cbReplace.setEditable(true);
      cbReplace.setAutoscrolls(true);

      cbOrigin.setPreferredSize(new Dimension(200, cbReplace.getPreferredSize().height));
      cbOrigin.setEditable(false);
      cbOrigin.setAutoscrolls(false);
    } // constructor
  }
  
  // Single text find dialog...
  private final class FindDialog extends SingleTextSearchDialog {
    private JPanel createFindPanel() {
      JPanel panel = new JPanel();
      
      panel.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0; gbc.gridy = 0;
      gbc.insets = new Insets(0, 0, 0, 5);     
      panel.add(lFind, gbc);
      gbc.gridx = 1;
      panel.add(cbFind, gbc);
      gbc.gridx = 2;
      gbc.insets = new Insets(0, 0, 0, 0);     
      panel.add(bRegularExpressions, gbc);
      return panel;
    }

    private JPanel createMainPanel() {
      JPanel panel = new JPanel();
      
      panel.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0; gbc.gridy = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(0, 2, 5, 2);
      panel.add(createFindPanel(), gbc);
      gbc.gridx = 0; gbc.gridy = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(0, 0, 0, 0);
      panel.add(createOptionsPanel(), gbc);
      return panel;
    }

    private JPanel createContentPanel() {
      JPanel panel = new JPanel();

      panel.setBorder(new EmptyBorder(5, 5, 5, 5));
      panel.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0; gbc.gridy = 0;
      gbc.gridheight = 2;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.NORTH;
      panel.add(createMainPanel(), gbc);
      
      gbc.gridx = 1; gbc.gridy = 0;
      gbc.gridheight = 1;
      gbc.insets = new Insets(0, 5, 5, 0);
      panel.add(bFindNext, gbc);
      
      gbc.gridx = 1; gbc.gridy = 1;
      gbc.gridheight = 1;
      gbc.insets = new Insets(0, 5, 0, 0);
      panel.add(bClose, gbc);

      return panel;
    }
    
    public FindDialog(Window owner, JTextComponent textComponent) {
      super(owner, textComponent);

      setTitle("Find");

      getContentPane().add(createContentPanel());

      pack();
    }
  }

  // Single text replace dialog...
  private final class ReplaceDialog extends SingleTextSearchDialog {
    private JPanel createFindPanel() {
      JPanel panel = new JPanel();
      
      panel.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0; gbc.gridy = 0;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(0, 0, 0, 5);     
      panel.add(lFind, gbc);
      gbc.gridx = 1;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets = new Insets(0, 0, 5, 0);
      panel.add(cbFind, gbc);
      gbc.gridx = 2;
      gbc.insets = new Insets(0, 5, 5, 0);
      panel.add(bRegularExpressions, gbc);
      gbc.gridx = 0; gbc.gridy = 1;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(0, 0, 0, 5);     
      panel.add(lReplace, gbc);
      gbc.gridx = 1; gbc.gridy = 1;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets = new Insets(0, 0, 5, 0);
      panel.add(cbReplace, gbc);
      return panel;
    }
    
    private JPanel createMainPanel() {
      JPanel panel = new JPanel();
      
      panel.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0; gbc.gridy = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(0, 2, 5, 2);
      panel.add(createFindPanel(), gbc);
      gbc.gridx = 0; gbc.gridy = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(0, 0, 0, 0);
      panel.add(createOptionsPanel(), gbc);
      return panel;
    }

    private JPanel createContentPanel() {
      JPanel panel = new JPanel();

      panel.setBorder(new EmptyBorder(5, 5, 5, 5));
      panel.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0; gbc.gridy = 0;
      gbc.gridheight = 4;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.NORTH;
      panel.add(createMainPanel(), gbc);
      
      gbc.gridx = 1; gbc.gridy = 0;
      gbc.gridheight = 1;
      gbc.insets = new Insets(0, 5, 5, 0);
      panel.add(bFindNext, gbc);
      
      gbc.gridx = 1; gbc.gridy = 1;
      gbc.gridheight = 1;
      gbc.insets = new Insets(0, 5, 5, 0);
      panel.add(bReplace, gbc);
      
      gbc.gridx = 1; gbc.gridy = 2;
      gbc.gridheight = 1;
      gbc.insets = new Insets(0, 5, 5, 0);
      panel.add(bReplaceAll, gbc);
      
      gbc.gridx = 1; gbc.gridy = 3;
      gbc.gridheight = 1;
      gbc.insets = new Insets(0, 5, 0, 0);
      panel.add(bClose, gbc);

      return panel;
    }

    public ReplaceDialog(Window owner, JTextComponent textComponent) {
      super(owner, textComponent);

      setTitle("Replace");

      getContentPane().add(createContentPanel());

      pack();
    }
  }

  // Common functionality of the single text dialogs...
  private abstract class SingleTextSearchDialog extends AbstractSearchDialog {
    protected SearchEngine searchEngine = null;
    
    // The text component being searched.
    protected JTextComponent textComponent = null;

    private ActionListener alFindNext = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        searchEngine.find();
      }
    };

    private ActionListener alReplace = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        searchEngine.replace();
      }
    };

    private ActionListener alReplaceAll = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        searchEngine.replaceAll();
      }
    };

    public SingleTextSearchDialog(Window owner, JTextComponent textComponent) {
      super(owner);

      this.textComponent = textComponent;

      bFindNext.addActionListener(alFindNext);
      bReplace.addActionListener(alReplace);
      bReplaceAll.addActionListener(alReplaceAll);

      fillTextForSearch(textComponent);

      searchEngine = new SearchEngine(this, textComponent);
      // Any option change resets this engine's search state.
      addOptionsItemListener(searchEngine.getOptionsListener());
    }
  }
  
  // Multi text find dialog...
  private final class MultiTextFindDialog extends MultiTextSearchDialog {
    private JPanel createFindPanel() {
      JPanel panel = new JPanel();
      
      panel.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0; gbc.gridy = 0;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(0, 0, 0, 5);     
      panel.add(lFind, gbc);
      gbc.gridx = 1;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets = new Insets(0, 0, 5, 0);
      panel.add(cbFind, gbc);
      gbc.gridx = 2;
      gbc.insets = new Insets(0, 5, 5, 0);
      panel.add(bRegularExpressions, gbc);
      gbc.gridx = 0; gbc.gridy = 1;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(0, 0, 0, 5);     
      panel.add(lOrigin, gbc);
      gbc.gridx = 1; gbc.gridy = 1;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets = new Insets(0, 0, 5, 0);
      panel.add(cbOrigin, gbc);
      return panel;
    }

    private JPanel createMainPanel() {
      JPanel panel = new JPanel();
      
      panel.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0; gbc.gridy = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(0, 2, 5, 2);
      panel.add(createFindPanel(), gbc);
      gbc.gridx = 0; gbc.gridy = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(0, 0, 0, 0);
      panel.add(createOptionsPanel(), gbc);
      return panel;
    }

    private JPanel createContentPanel() {
      JPanel panel = new JPanel();

      panel.setBorder(new EmptyBorder(5, 5, 5, 5));
      panel.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0; gbc.gridy = 0;
      gbc.gridheight = 2;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.NORTH;
      panel.add(createMainPanel(), gbc);
      
      gbc.gridx = 1; gbc.gridy = 0;
      gbc.gridheight = 1;
      gbc.insets = new Insets(0, 5, 5, 0);
      panel.add(bFindNext, gbc);
      
      gbc.gridx = 1; gbc.gridy = 1;
      gbc.gridheight = 1;
      gbc.insets = new Insets(0, 5, 0, 0);
      panel.add(bClose, gbc);

      return panel;
    }

    public MultiTextFindDialog(Window owner, MultiTextComponent multiTextComponent) {
      super(owner, multiTextComponent);

      setTitle("Find");

      getContentPane().add(createContentPanel());

      pack();
    }
  }

  private final class MultiTextReplaceDialog extends MultiTextSearchDialog {
    private JPanel createFindPanel() {
      JPanel panel = new JPanel();
      
      panel.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0; gbc.gridy = 0;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(0, 0, 0, 5);     
      panel.add(lFind, gbc);
      gbc.gridx = 1;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets = new Insets(0, 0, 5, 0);
      panel.add(cbFind, gbc);
      gbc.gridx = 2;
      gbc.insets = new Insets(0, 5, 5, 0);
      panel.add(bRegularExpressions, gbc);
      gbc.gridx = 0; gbc.gridy = 1;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(0, 0, 0, 5);     
      panel.add(lReplace, gbc);
      gbc.gridx = 1; gbc.gridy = 1;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets = new Insets(0, 0, 5, 0);
      panel.add(cbReplace, gbc);
      gbc.gridx = 0; gbc.gridy = 2;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(0, 0, 0, 5);     
      panel.add(lOrigin, gbc);
      gbc.gridx = 1; gbc.gridy = 2;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets = new Insets(0, 0, 5, 0);
      panel.add(cbOrigin, gbc);
      return panel;
    }
    
    private JPanel createMainPanel() {
      JPanel panel = new JPanel();
      
      panel.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0; gbc.gridy = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(0, 2, 5, 2);
      panel.add(createFindPanel(), gbc);
      gbc.gridx = 0; gbc.gridy = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(0, 0, 0, 0);
      panel.add(createOptionsPanel(), gbc);
      return panel;
    }

    private JPanel createContentPanel() {
      JPanel panel = new JPanel();

      panel.setBorder(new EmptyBorder(5, 5, 5, 5));
      panel.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0; gbc.gridy = 0;
      gbc.gridheight = 4;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.NORTH;
      panel.add(createMainPanel(), gbc);
      
      gbc.gridx = 1; gbc.gridy = 0;
      gbc.gridheight = 1;
      gbc.insets = new Insets(0, 5, 5, 0);
      panel.add(bFindNext, gbc);
      
      gbc.gridx = 1; gbc.gridy = 1;
      gbc.gridheight = 1;
      gbc.insets = new Insets(0, 5, 5, 0);
      panel.add(bReplace, gbc);
      
      gbc.gridx = 1; gbc.gridy = 2;
      gbc.gridheight = 1;
      gbc.insets = new Insets(0, 5, 5, 0);
      panel.add(bReplaceAll, gbc);
      
      gbc.gridx = 1; gbc.gridy = 3;
      gbc.gridheight = 1;
      gbc.insets = new Insets(0, 5, 0, 0);
      panel.add(bClose, gbc);

      return panel;
    }

    public MultiTextReplaceDialog(Window owner, MultiTextComponent multiTextComponent) {
      super(owner, multiTextComponent);

      setTitle("Replace");

      getContentPane().add(createContentPanel());

      pack();
    }
  }

  // Common functionality of the multi text dialogs...
  private abstract class MultiTextSearchDialog extends AbstractSearchDialog {
    protected SearchEngine searchEngine = null;
    protected SelectedTextSearchEngine selectedTextSearchEngine = null;
    protected EntireScopeSearchEngine entireScopeSearchEngine = null;
    protected AllTextsSearchEngine allTextsSearchEngine = null;
    
    private EditorChangeListener editorChangeListener = new EditorChangeListener() {
      public void editorAdded(EditorChangeEvent e) {
        // An added editor is the current one, and may have replaced the searched one.
        editorChanged(e);
      }
      
      public void editorClosed(EditorChangeEvent e) {
      }

      public void editorChanged(EditorChangeEvent e) {
        // The single-text engines follow the active tab. allTextsSearchEngine walks all editors by
        // itself and is not retargeted.
        searchEngine.setTextComponent(e.getTextEditor().getTextComponent());
        selectedTextSearchEngine.setTextComponent(e.getTextEditor().getTextComponent());
        entireScopeSearchEngine.setTextComponent(e.getTextEditor().getTextComponent());
      }
    };

    /**
     * Incremental is offered only for "From cursor", because searchEngine is the only engine that
     * reads the incremental option.
     */
    private void updateStateOfOptions() {
      if (m_modelOrigin.getSelectedItem().equals(FROM_CURSOR)) {
        cbIncremental.setEnabled(true);
      }
      else {
        cbIncremental.setEnabled(false);
      }
    }

    private ActionListener alFindNext = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The engine is chosen on every click, so a changed origin takes effect at once.
        getSearchEngine().find();
      }
    };

    private ActionListener alReplace = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        getSearchEngine().replace();
      }
    };

    private ActionListener alReplaceAll = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        getSearchEngine().replaceAll();
      }
    };

    // Chooses the search engine by the origin combobox.
    private ISearchEngine getSearchEngine() {
      if (m_modelOrigin.getSelectedItem().equals(FROM_CURSOR)) {
        return searchEngine;
      }
      else if (m_modelOrigin.getSelectedItem().equals(SELECTED_TEXT)) {
        return selectedTextSearchEngine;
      }
      else if (m_modelOrigin.getSelectedItem().equals(ENTIRE_SCOPE)) {
        return entireScopeSearchEngine;
      }
      else if (m_modelOrigin.getSelectedItem().equals(ALL_TEXTS)) {
        return allTextsSearchEngine;
      }
      // Any other origin value falls back to the cursor engine.
      return searchEngine;
    }

    public MultiTextSearchDialog(Window owner, MultiTextComponent multiTextComponent) {
      super(owner);

      JTextComponent textComponent = multiTextComponent.getCurrentTextEditor().getTextComponent();

      // Run once at the start, because the origin model is shared and may keep a non-default value
      // from an earlier dialog.
      updateStateOfOptions();

      cbOrigin.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          updateStateOfOptions();
        }
      });

      bFindNext.addActionListener(alFindNext);
      bReplace.addActionListener(alReplace);
      bReplaceAll.addActionListener(alReplaceAll);

      fillTextForSearch(textComponent);

      searchEngine = new SearchEngine(this, textComponent);
      addOptionsItemListener(searchEngine.getOptionsListener());
      selectedTextSearchEngine = new SelectedTextSearchEngine(this, textComponent);
      addOptionsItemListener(selectedTextSearchEngine.getOptionsListener());
      entireScopeSearchEngine = new EntireScopeSearchEngine(this, textComponent);
      addOptionsItemListener(entireScopeSearchEngine.getOptionsListener());
      allTextsSearchEngine = new AllTextsSearchEngine(this, multiTextComponent);
      addOptionsItemListener(allTextsSearchEngine.getOptionsListener());
      
      multiTextComponent.addEditorChangeListener(editorChangeListener);
      // A closed dialog no longer follows the editors.
      addWindowListener(new WindowAdapter() {
        public void windowClosed(WindowEvent e) {
          multiTextComponent.removeEditorChangeListener(editorChangeListener);
        }
      });
    }
  }
} // class
