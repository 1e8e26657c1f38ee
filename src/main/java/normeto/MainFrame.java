/*
 * Builds the editor window around a MultiTextComponent and lets the menus drive it. Every menu
 * item reports to one shared action listener, which picks the operation by comparing the event
 * source with each item and applies it to the current editor's text component. A menu listener
 * sets the enabled states of the File and Edit items each time one of those menus opens.
 * updateStatus runs after every action, editor change and caret move: it moves one caret listener
 * onto the current component and rewrites the title and status line. exit serializes the open
 * files into SESSION_FILE, and start reads them back when it is given no file names; start must be
 * called after the constructor.
 */
package normeto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.JTextComponent;

import normeto.dialogs.ComplexOperationChooser;
import normeto.dialogs.DirectoryChooser;
import normeto.dialogs.DocumentRestorer;
import normeto.dialogs.EncodingChooser;
import normeto.dialogs.FontChooser;
import normeto.dialogs.LineChooser;
import normeto.dialogs.TextFinder;
import normeto.multitext.EditorChangeEvent;
import normeto.multitext.EditorChangeListener;
import normeto.multitext.HTMLEditorAdapter;
import normeto.multitext.MultiTextComponent;
import normeto.multitext.RTFEditorAdapter;
import normeto.multitext.TextInfo;
import normeto.text.PlainTextArea;
import normeto.text.PlainTextComponent;
import normeto.text.StyledTextComponent;
import normeto.text.TextComponent;
import normeto.text.TextEditor;

/**
 * The editor's main window: the tabbed editor, its menus and a status line.
 */
@SuppressWarnings("serial")
public class MainFrame extends JFrame
{
  // The files open at exit, with their caret positions, reopened at the next start.
  public static final File SESSION_FILE = new File("normeto.session");
  
  /**
   * The tabbed set of editors; menu actions, enabled states and the status line all read its
   * current editor at the moment they run.
   */
  protected MultiTextComponent multiText = new MultiTextComponent();
  protected JLabel statusLine = new JLabel(" ");
  /**
   * The one component that holds caretListener at present, compared by identity; it stays null
   * until the first updateStatus call.
   */
  private JTextComponent trackedComponent = null;
  
  private JMenu mFile = new JMenu("File");
  private JMenu mNew = new JMenu("New");
  private JMenuItem miPlainText, miRTF, miHTML, miOpen, miReload, miSave, miSaveAs, miSaveAll,
    miClose, miCloseOthers, miCloseAll, miRestore, miDirectory, miPrint, miExit;
  private JMenu mEdit = new JMenu("Edit");
  private JMenuItem miUndo, miRedo, miRevert, miCut, miCopy, miPaste, miSelectAll, miComplex,
    miGoToLine;
  private JMenu mSearch = new JMenu("Search");
  private JMenuItem miFind, miReplace;
  private JMenu mFormat = new JMenu("Format");
  private JMenuItem miFont, miEncoding;
  /**
   * The check boxes exist before createMenus runs, which copies their initial selection from
   * multiText so the menu starts out matching the component.
   */
  private JCheckBoxMenuItem miWordWrap = new JCheckBoxMenuItem("Word Wrap");
  private JCheckBoxMenuItem miAutoIndent = new JCheckBoxMenuItem("Auto Indent");
  
  public MainFrame()
  {
    super("normeto");
    multiText.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
    multiText.setForeground(Color.BLACK);
    multiText.setBackground(Color.WHITE);
    // Turns on crash backups for the editors, so that a later start can offer the texts of a
    // session that never reached exit.
    multiText.setPersistBackups(true);
    getContentPane().add(multiText, BorderLayout.CENTER);
    getContentPane().add(statusLine, BorderLayout.SOUTH);
    createMenus();
    multiText.addEditorChangeListener(new EditorChangeListener()
      {
        public void editorAdded(EditorChangeEvent e) { updateStatus(); }
        public void editorClosed(EditorChangeEvent e) { updateStatus(); }
        public void editorChanged(EditorChangeEvent e) { updateStatus(); }
      });
    // With this setting the window stays open until exit() decides, so a cancelled save prompt
    // keeps the window and its texts.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter()
      {
        public void windowClosing(WindowEvent e)
        {
          exit();
        }
      });
    setSize(800, 600);
    // Attaches the caret listener to the first editor and sets the title before the window is
    // shown.
    updateStatus();
  }
  
  /**
   * Shows the window, offers leftover backups, then opens the files named, or with none the files
   * of the last session.
   */
  public void start(String[] fileNames)
  {
    // The window is made visible first, so that the restore dialog opened next has a showing
    // parent.
    setVisible(true);
    // Leftover backups are offered before any file opens.
    if(DocumentRestorer.hasBackup())
      multiText.restoreBackups(DocumentRestorer.showMultiRestoreDialog(this));
    // With no names, readSession's result goes to openFiles as it is, including the null that it
    // returns when there is no readable session.
    if(fileNames.length > 0)
      multiText.openFiles(fileNames);
    else
      multiText.openFiles(readSession(), true);
    // The editors are added before their files open, so the title is set once they have.
    updateStatus();
  }
  
  public static void main(final String[] args)
  {
    // Builds and starts the frame on the event dispatch thread, where Swing components must be
    // created.
    SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          new MainFrame().start(args);
        }
      });
  }
  
  /*---------------------------------------------*/
  //menus
  
  private JMenuItem item(JMenu menu, JMenuItem item, int mnemonic)
  {
    // Every item shares actionListener, which dispatches on the event source; the Word Wrap and
    // Auto Indent check boxes come through this overload too.
    item.setMnemonic(mnemonic);
    item.addActionListener(actionListener);
    menu.add(item);
    return item;
  }
  
  private JMenuItem item(JMenu menu, String text, int mnemonic)
  {
    return item(menu, new JMenuItem(text), mnemonic);
  }
  
  private JMenuItem item(JMenu menu, String text, int mnemonic, int key)
  {
    JMenuItem item = item(menu, text, mnemonic);
    // Adds a Ctrl accelerator, so for example Undo gets Ctrl+Z and Paste gets Ctrl+V.
    item.setAccelerator(KeyStroke.getKeyStroke(key, InputEvent.CTRL_DOWN_MASK));
    return item;
  }
  
  protected void createMenus()
  {
    JMenuBar menuBar = new JMenuBar();
    menuBar.add(mFile);
    menuBar.add(mEdit);
    menuBar.add(mSearch);
    menuBar.add(mFormat);
    mFile.setMnemonic(KeyEvent.VK_F);
    mEdit.setMnemonic(KeyEvent.VK_E);
    mSearch.setMnemonic(KeyEvent.VK_S);
    // Format takes O as its mnemonic because F and S already belong to File and Search.
    mFormat.setMnemonic(KeyEvent.VK_O);
    //---
    mFile.add(mNew);
    mNew.setMnemonic(KeyEvent.VK_N);
    miPlainText = item(mNew, "Plain Text", KeyEvent.VK_P);
    miRTF = item(mNew, "RTF", KeyEvent.VK_R);
    miHTML = item(mNew, "HTML", KeyEvent.VK_H);
    miOpen = item(mFile, "Open...", KeyEvent.VK_O);
    miReload = item(mFile, "Reload", KeyEvent.VK_L);
    miSave = item(mFile, "Save", KeyEvent.VK_S);
    miSaveAs = item(mFile, "Save As...", KeyEvent.VK_A);
    miSaveAll = item(mFile, "Save All", KeyEvent.VK_V);
    mFile.addSeparator();
    miClose = item(mFile, "Close", KeyEvent.VK_C);
    miCloseOthers = item(mFile, "Close Others", KeyEvent.VK_T);
    miCloseAll = item(mFile, "Close All", KeyEvent.VK_E);
    mFile.addSeparator();
    miRestore = item(mFile, "Restore from Backup...", KeyEvent.VK_B);
    miDirectory = item(mFile, "Change Directory...", KeyEvent.VK_D);
    miPrint = item(mFile, "Print...", KeyEvent.VK_I);
    mFile.addSeparator();
    miExit = item(mFile, "Exit", KeyEvent.VK_X);
    //---
    miUndo = item(mEdit, "Undo", KeyEvent.VK_U, KeyEvent.VK_Z);
    miRedo = item(mEdit, "Redo", KeyEvent.VK_R, KeyEvent.VK_Y);
    miRevert = item(mEdit, "Revert", KeyEvent.VK_V);
    mEdit.addSeparator();
    miCut = item(mEdit, "Cut", KeyEvent.VK_C, KeyEvent.VK_X);
    miCopy = item(mEdit, "Copy", KeyEvent.VK_O, KeyEvent.VK_C);
    miPaste = item(mEdit, "Paste", KeyEvent.VK_P, KeyEvent.VK_V);
    mEdit.addSeparator();
    miSelectAll = item(mEdit, "Select All", KeyEvent.VK_S, KeyEvent.VK_A);
    mEdit.addSeparator();
    miComplex = item(mEdit, "Complex Operation...", KeyEvent.VK_M);
    miGoToLine = item(mEdit, "Go to Line...", KeyEvent.VK_G);
    //---
    miFind = item(mSearch, "Find...", KeyEvent.VK_F);
    miReplace = item(mSearch, "Replace...", KeyEvent.VK_R);
    //---
    miFont = item(mFormat, "Font...", KeyEvent.VK_F);
    miEncoding = item(mFormat, "Encoding...", KeyEvent.VK_E);
    // Toggling a check box later passes its isSelected() value back to multiText, so the two stay
    // in step.
    miWordWrap.setSelected(multiText.getLineWrap());
    miAutoIndent.setSelected(multiText.isAutoIndentMode());
    item(mFormat, miWordWrap, KeyEvent.VK_W);
    item(mFormat, miAutoIndent, KeyEvent.VK_A);
    //---
    mFile.addMenuListener(menuListener);
    mEdit.addMenuListener(menuListener);
    setJMenuBar(menuBar);
  }
  
  /**
   * The arguments follow the Edit menu's order, from Undo to Select All.
   */
  private void setEditStates(boolean undo, boolean redo, boolean revert, boolean cut, boolean copy,
                             boolean paste, boolean selectAll)
  {
    miUndo.setEnabled(undo);
    miRedo.setEnabled(redo);
    miRevert.setEnabled(revert);
    miCut.setEnabled(cut);
    miCopy.setEnabled(copy);
    miPaste.setEnabled(paste);
    miSelectAll.setEnabled(selectAll);
  }
  
  /**
   * menuSelected runs when a menu opens, so the states it sets reflect the current editor at that
   * moment and not when the tab changed.
   */
  private MenuListener menuListener = new MenuListener()
    {
      public void menuSelected(MenuEvent e)
      {
        TextEditor editor = multiText.getCurrentTextEditor();
        JTextComponent c = editor.getTextComponent();
        if(e.getSource() == mFile)
        {
          miReload.setEnabled(editor.canReload());
          miSave.setEnabled(editor.canSave());
          miSaveAs.setEnabled(editor.canSaveAs());
          miSaveAll.setEnabled(multiText.canSaveAll());
          miClose.setEnabled(multiText.canClose());
          miCloseOthers.setEnabled(multiText.canCloseOthers());
          miCloseAll.setEnabled(multiText.canCloseAll());
          miRestore.setEnabled(DocumentRestorer.hasBackup());
          // Print's state is chosen by the component's class, checked in this order; a component
          // of none of these classes keeps whatever state Print had before.
          if(c instanceof PlainTextArea)
            miPrint.setEnabled(((PlainTextArea)c).canPrint());
          else if(c instanceof TextComponent)
            miPrint.setEnabled(((TextComponent)c).canPrint());
          else if(c instanceof StyledTextComponent)
            miPrint.setEnabled(((StyledTextComponent)c).canPrint());
        }
        else if(c instanceof PlainTextArea)
        {
          PlainTextArea t = (PlainTextArea)c;
          setEditStates(t.canUndo(), t.canRedo(), t.canRevert(), t.canCut(), t.canCopy(),
                        t.canPaste(), t.canSelectAll());
        }
        else if(c instanceof TextComponent)
        {
          TextComponent t = (TextComponent)c;
          setEditStates(t.canUndo(), t.canRedo(), t.canRevert(), t.canCut(), t.canCopy(),
                        t.canPaste(), t.canSelectAll());
        }
        else if(c instanceof StyledTextComponent)
        {
          StyledTextComponent t = (StyledTextComponent)c;
          setEditStates(t.canUndo(), t.canRedo(), t.canRevert(), t.canCut(), t.canCopy(),
                        t.canPaste(), t.canSelectAll());
        }
      }
      // A closed menu leaves its items enabled, so the accelerators work while the states change;
      // each operation checks for itself whether it can run.
      public void menuDeselected(MenuEvent e)
      {
        // Only the Edit items are re-enabled; the File items keep the states computed when the
        // menu last opened.
        if(e.getSource() == mEdit)
          setEditStates(true, true, true, true, true, true, true);
      }
      // A cancelled menu is treated the same as a closed one.
      public void menuCanceled(MenuEvent e)
      {
        menuDeselected(e);
      }
    };
  
  /**
   * The component is read before the action runs, so for New and Close it is the component that
   * was current before the action.
   */
  private ActionListener actionListener = new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        Object source = event.getSource();
        JTextComponent c = multiText.getCurrentTextEditor().getTextComponent();
        if(source == miPlainText)
          multiText.newEditor();
        else if(source == miRTF)
          multiText.newEditor(new RTFEditorAdapter());
        else if(source == miHTML)
          multiText.newEditor(new HTMLEditorAdapter());
        else if(source == miOpen)
        {
          // When the current text reports that it is not saved, Open does nothing.
          if(multiText.getCurrentTextEditor().isTextSaved())
            multiText.getCurrentTextEditor().open();
        }
        else if(source == miReload)
          multiText.getCurrentTextEditor().reload();
        else if(source == miSave)
          multiText.getCurrentTextEditor().save();
        else if(source == miSaveAs)
          multiText.getCurrentTextEditor().saveAs();
        else if(source == miSaveAll)
          multiText.saveAll();
        else if(source == miClose)
          multiText.close();
        else if(source == miCloseOthers)
          multiText.closeOthers();
        else if(source == miCloseAll)
          multiText.closeAll();
        else if(source == miRestore)
        {
          // A null result means no backup was chosen; otherwise the single file reuses the same
          // multi-file restore path used at start.
          File backup = DocumentRestorer.showRestoreDialog(MainFrame.this);
          if(backup != null)
            multiText.restoreBackups(new File[] {backup});
        }
        else if(source == miDirectory)
        {
          File directory = DirectoryChooser.showDirectoryDialog(MainFrame.this,
                                                                multiText.getCurrentDirectory());
          if(directory != null)
            multiText.setCurrentDirectory(directory);
        }
        else if(source == miPrint)
        {
          // A printing failure is shown to the user in a message dialog, and the window stays
          // usable.
          try
          {
            c.print();
          }
          catch(PrinterException e)
          {
            JOptionPane.showMessageDialog(MainFrame.this, e.getMessage(), "Error",
                                          JOptionPane.ERROR_MESSAGE);
          }
        }
        else if(source == miExit)
          exit();
        else if(source == miUndo || source == miRedo || source == miRevert)
          undo(c, source);
        else if(source == miCut)
          c.cut();
        else if(source == miCopy)
          c.copy();
        else if(source == miPaste)
          c.paste();
        else if(source == miSelectAll)
          c.selectAll();
        else if(source == miComplex)
          ComplexOperationChooser.showComplexOperationDialog(MainFrame.this, c);
        else if(source == miGoToLine)
          LineChooser.showGoToLineDialog(MainFrame.this, c);
        else if(source == miFind)
          TextFinder.showFindDialog(MainFrame.this, multiText);
        else if(source == miReplace)
          TextFinder.showReplaceDialog(MainFrame.this, multiText);
        else if(source == miFont)
        {
          // A null font means the dialog was cancelled, and the current font is kept.
          Font font = FontChooser.showFontDialog(MainFrame.this, multiText.getFont());
          if(font != null)
            multiText.setFont(font);
        }
        else if(source == miEncoding)
          multiText.setEncoding(EncodingChooser.showEncodingDialog(MainFrame.this,
                                                                   multiText.getEncoding()));
        else if(source == miWordWrap)
          multiText.setLineWrap(miWordWrap.isSelected());
        else if(source == miAutoIndent)
          multiText.setAutoIndentMode(miAutoIndent.isSelected());
        // Every action ends here, so the title and status line also follow a new, closed, reopened
        // or restored tab.
        updateStatus();
      }
    };
  
  // Undo, Redo and Revert of the plain or styled component.
  private void undo(JTextComponent c, Object source)
  {
    // Checks classes in the same order as the menu listener, so an item enabled there reaches the
    // same component methods here.
    if(c instanceof PlainTextArea)
    {
      PlainTextArea t = (PlainTextArea)c;
      if(source == miUndo) t.undo(); else if(source == miRedo) t.redo(); else t.revert();
    }
    else if(c instanceof TextComponent)
    {
      TextComponent t = (TextComponent)c;
      if(source == miUndo) t.undo(); else if(source == miRedo) t.redo(); else t.revert();
    }
    else if(c instanceof StyledTextComponent)
    {
      StyledTextComponent t = (StyledTextComponent)c;
      if(source == miUndo) t.undo(); else if(source == miRedo) t.redo(); else t.revert();
    }
  }
  
  /*---------------------------------------------*/
  //status line, title, session and exit
  
  private CaretListener caretListener = new CaretListener()
    {
      public void caretUpdate(CaretEvent e)
      {
        updateStatus();
      }
    };
  
  /**
   * Shows the current text's name in the title and the caret's line and column of a plain editor
   * in the status line, following the caret of whichever editor is current.
   */
  protected void updateStatus()
  {
    JTextComponent c = multiText.getCurrentTextEditor().getTextComponent();
    // The listener is moved only when the current component has changed; repeated calls on the
    // same tab leave it in place.
    if(c != trackedComponent)
    {
      if(trackedComponent != null)
        trackedComponent.removeCaretListener(caretListener);
      c.addCaretListener(caretListener);
      trackedComponent = c;
    }
    // Rebuilt on every call, so a Save As or reload is reflected in the title immediately.
    setTitle("normeto - " + MultiTextComponent.createTitleForTextComponent(
                                                   multiText.getCurrentTextEditor()));
    if(c instanceof PlainTextArea)
      statusLine.setText("Line " + ((PlainTextArea)c).getNumberOfCurrentLine() + ", Column " +
                         ((PlainTextArea)c).getNumberOfCurrentColumn());
    else if(c instanceof PlainTextComponent)
      statusLine.setText("Line " + ((PlainTextComponent)c).getNumberOfCurrentLine() + ", Column " +
                         ((PlainTextComponent)c).getNumberOfCurrentColumn());
    else
      statusLine.setText(" ");
  }
  
  @SuppressWarnings("unchecked")
  protected ArrayList<TextInfo> readSession()
  {
    // A missing session file is the normal case on a first start and returns null without printing
    // an error.
    if(!SESSION_FILE.isFile())
      return null;
    try(ObjectInputStream ois = new ObjectInputStream(new FileInputStream(SESSION_FILE)))
    {
      // The unchecked cast assumes the file holds the list that exit wrote; any other object
      // raises a ClassCastException, which the catch below handles.
      return (ArrayList<TextInfo>)ois.readObject();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }
  
  /**
   * Leaves only when every text is saved or declined; writes the session, removes the backups and
   * closes the window.
   */
  public void exit()
  {
    // If a text is neither saved nor declined, the method returns at once: nothing is written and
    // the window stays open.
    if(!multiText.isTextsSaved())
      return;
    // The session is overwritten on every exit that gets this far; a failed write is only printed,
    // and the exit carries on.
    try(ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(SESSION_FILE)))
    {
      oos.writeObject(multiText.getCurrentFiles());
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    // shutdown runs before dispose; the tests check that no backup remains after a clean exit.
    multiText.shutdown();
    dispose();
  }
}
