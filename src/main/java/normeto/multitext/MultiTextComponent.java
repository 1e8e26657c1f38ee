/*
 * Hosts one or more text editors, each wrapped in a TextEditorAdapter. A single editor sits
 * directly in this component; adding a second moves both into a JTabbedPane, and the layout
 * collapses back once one tab remains. Settings held in fields reach editors in two ways: each
 * setter pushes its value to the existing editors, and establishSettings copies all values into
 * every new editor, so a new setting must be handled in both places. Opening, restoring, closing
 * and saving go through newEditor, close, closeOthers and the save helpers, which keep
 * m_components and the tabs in agreement. Listeners added with addEditorChangeListener hear about
 * tab selection, additions and closings.
 */
package normeto.multitext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

import normeto.dialogs.DocumentRestorer;
import normeto.dialogs.TextSaver;
import normeto.text.FileChangeEvent;
import normeto.text.FileChangeListener;
import normeto.text.HTMLComponent;
import normeto.text.PlainTextArea;
import normeto.text.PlainTextComponent;
import normeto.text.RTFComponent;
import normeto.text.StyledTextComponent;
import normeto.text.TextComponent;
import normeto.text.TextEditor;

@SuppressWarnings("serial")
public class MultiTextComponent extends JComponent
{
  /**
   * Every open adapter; a size of one means single-editor mode. The methods here never empty it,
   * because closing the last editor clears that editor instead of removing it.
   */
  protected ArrayList<TextEditorAdapter> m_components = null;
  /**
   * Created up front but added to this component only while two or more editors are open; in
   * single mode it holds no tabs.
   */
  private JTabbedPane m_tabbedPane = null;
  private ArrayList<EditorChangeListener> editorChangeListeners = null;
  /**
   * Shown when the right button is released over the tab strip; null disables it.
   */
  private JPopupMenu popupMenu = null;
  /**
   * Handed to each editor's text component when set; while null, components keep whatever menu
   * they already have.
   */
  private JPopupMenu popupMenuForTextComponents = null;
  /**
   * Each setting below is stored here so that establishSettings can copy it into editors created
   * later; the matching setter also pushes it to current editors.
   */
  private boolean autoIndentMode = true;
  private int tabSize = 4;
  private boolean lineWrap = false;
  private boolean wrapStyleWord = false;
  private File currentDirectory = null;
  private boolean isPersistBackups = false;
  private Charset encoding = Charset.defaultCharset();
  /**
   * Inset in pixels, applied equally on all four sides; setMargin keeps it non-negative.
   */
  private int margin = 0;
  
  /*---------------------------------------------*/
  //constructors
  
  public MultiTextComponent()
  {
    // Starts in single mode: one plain-text editor goes straight into the center, and the tabbed
    // pane is built but not yet shown.
    m_components = new ArrayList<TextEditorAdapter>(); 
    //---
    TextEditorAdapter adapter = new PlainTextAreaEditorAdapter();
    m_components.add(adapter);
    // fileListener is set by a field initializer, and field initializers run before the
    // constructor body, so the listener already exists here.
    establishSettings(adapter.getTextEditor());
    //---
    m_tabbedPane = new JTabbedPane(); 
    this.setLayout(new BorderLayout());
    this.add(adapter, BorderLayout.CENTER);
    editorChangeListeners = new ArrayList<EditorChangeListener>();
    // Every selection change, including those caused below by addTab, insertTab and
    // setSelectedIndex, reaches listeners as editorChanged.
    m_tabbedPane.addChangeListener(new ChangeListener()
      {
        public void stateChanged(ChangeEvent cevent)
        {
          fireEditorChanged();
        }
      });
    m_tabbedPane.addMouseListener(new MouseAdapter()
      {
        public void mouseReleased(MouseEvent mevent)
        {
          // BUTTON3 is the right mouse button; the menu opens at the click point inside the tabbed
          // pane.
          if(popupMenu != null)
            if(mevent.getButton() == MouseEvent.BUTTON3)
              popupMenu.show(m_tabbedPane, mevent.getX(), mevent.getY());
        }
      });
    // Installs the default tab menu; setPopupMenu can replace it afterwards.
    createDefaultPopupMenu();
  }  
  
  /*---------------------------------------------*/
  //popup menu
  
  protected void createDefaultPopupMenu()
  {
    // Builds a New Editor submenu for the three editor kinds plus three close commands, all routed
    // through one listener that dispatches on the event source.
    JMenu menu = new JMenu("New Editor");
    JMenuItem pmiPlainText = new JMenuItem("Plain Text");
    JMenuItem pmiRTF = new JMenuItem("RTF");
    JMenuItem pmiHTML = new JMenuItem("HTML"); 
    JMenuItem pmiClose = new JMenuItem("Close");
    JMenuItem pmiCloseOthers = new JMenuItem("Close Others");
    JMenuItem pmiCloseAll = new JMenuItem("Close All");
    //---
    popupMenu = new JPopupMenu();
    popupMenu.addPopupMenuListener(new PopupMenuListener()
      {
        // Enabled states are recomputed each time the menu opens, so they reflect the editor
        // selected at that moment.
        public void popupMenuWillBecomeVisible(PopupMenuEvent e)
        {
          pmiClose.setEnabled(canClose());
          pmiCloseOthers.setEnabled(canCloseOthers());
          pmiCloseAll.setEnabled(canCloseAll());
        }
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
        public void popupMenuCanceled(PopupMenuEvent e) {}
      });
    //---
    popupMenu.add(menu);
    menu.add(pmiPlainText);
    menu.add(pmiRTF);
    menu.add(pmiHTML);
    popupMenu.addSeparator();
    popupMenu.add(pmiClose);
    popupMenu.add(pmiCloseOthers);
    popupMenu.add(pmiCloseAll);
    menu.setMnemonic(KeyEvent.VK_N);
    pmiPlainText.setMnemonic(KeyEvent.VK_P);
    pmiRTF.setMnemonic(KeyEvent.VK_R);
    pmiHTML.setMnemonic(KeyEvent.VK_H);
    pmiClose.setMnemonic(KeyEvent.VK_C);
    pmiCloseOthers.setMnemonic(KeyEvent.VK_O);
    pmiCloseAll.setMnemonic(KeyEvent.VK_A);
    //---
    ActionListener aListener = new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          if(event.getSource() == pmiPlainText)
            newEditor();
          else if(event.getSource() == pmiRTF)
            newEditor(new RTFEditorAdapter());
          else if(event.getSource() == pmiHTML)
            newEditor(new HTMLEditorAdapter());
          else if(event.getSource() == pmiClose)
            close();
          else if(event.getSource() == pmiCloseOthers)
            closeOthers();
          else if(event.getSource() == pmiCloseAll)
            closeAll();
        }
      };
    pmiPlainText.addActionListener(aListener);
    pmiRTF.addActionListener(aListener);
    pmiHTML.addActionListener(aListener);
    pmiClose.addActionListener(aListener);
    pmiCloseOthers.addActionListener(aListener);
    pmiCloseAll.addActionListener(aListener);
  }
  
  public void setPopupMenu(JPopupMenu popupMenu)
  {
    // Null is accepted and turns the tab popup off, because the mouse listener checks for it.
    this.popupMenu = popupMenu;
  } 
  
  public void setPopupMenuForTextComponents(JPopupMenu popupMenu)
  {
    // Null is ignored, so once a menu is set it cannot be cleared through this method.
    if(popupMenu == null)
      return;
    this.popupMenuForTextComponents = popupMenu;
    //---
    for(TextEditorAdapter adapter : m_components)
    {
      TextEditor editor = adapter.getTextEditor();
      // Applies to the editors open now; establishSettings gives the same menu to editors created
      // later.
      if(editor.getTextComponent() instanceof PlainTextArea)
        ((PlainTextArea)editor.getTextComponent()).setPopupMenu(this.popupMenuForTextComponents);
      else if(editor.getTextComponent() instanceof PlainTextComponent)
        ((PlainTextComponent)editor.getTextComponent()).setPopupMenu(this.popupMenuForTextComponents);
      else if(editor.getTextComponent() instanceof StyledTextComponent)
        ((StyledTextComponent)editor.getTextComponent()).setPopupMenu(this.popupMenuForTextComponents);
    }
  }
  
  /*---------------------------------------------*/
  
  private boolean isTextEmpty(JTextComponent textComponent)
  {
    return textComponent.getDocument().getLength() == 0;
  }
  
  public boolean canClose()
  {
    TextEditor textEditor = getCurrentTextEditor(); 
    // With several editors closing is always possible. With one, close only clears it, so it is
    // enabled only if that editor holds a file or any text.
    return !isSingleTextComponent() ||
          (textEditor.isFileLoaded() || !isTextEmpty(textEditor.getTextComponent()));
  }
  
  public boolean canCloseOthers()
  {
    return !isSingleTextComponent();
  }
  
  public boolean canCloseAll()
  {
    TextEditor textEditor = getCurrentTextEditor(); 
    // Same rule as canClose, because closeAll ends by clearing the single remaining editor.
    return !isSingleTextComponent() ||
           (textEditor.isFileLoaded() || !isTextEmpty(textEditor.getTextComponent()));
  }
  
  /*---------------------------------------------*/
  
  public TextEditor getCurrentTextEditor()
  {
    return getCurrentEditorAdapter().getTextEditor();
  }
  
  protected TextEditorAdapter getCurrentEditorAdapter()
  {
    // In single mode the tabbed pane has no tabs, so the adapter comes from the list.
    if(isSingleTextComponent())
      return m_components.get(0);
    int tabIndex = m_tabbedPane.getSelectedIndex();
    // A value of -1 means no tab is selected; falling back to the first adapter keeps callers from
    // getting null.
    if(tabIndex == -1)
      return m_components.get(0);
    // Each tab's component is the adapter itself, as added in newEditor and changeEditor.
    return (TextEditorAdapter)m_tabbedPane.getComponentAt(tabIndex);
  }
  
  protected void establishSettings(TextEditor textEditor)
  {
    // The type checks below are separate ifs, not else-ifs, so a component that matches several
    // types receives every matching block.
    textEditor.getTextComponent().setMargin(new Insets(margin, margin, margin, margin));
    textEditor.getBackupManager().setEnabled(isPersistBackups);
    textEditor.setEncoding(encoding);
    textEditor.setCurrentDirectory(currentDirectory);
    // Removing first means a second call for the same editor does not leave the listener
    // registered twice, as long as the editor's list would otherwise accept a duplicate.
    textEditor.removeFileChangeListener(fileListener);
    textEditor.addFileChangeListener(fileListener);
    if(textEditor.getTextComponent() instanceof JTextArea)
    {
      JTextArea area = (JTextArea)textEditor.getTextComponent();
      area.setFont(getFont());
      area.setForeground(getForeground());
      // Caret and selection take the foreground colour and selected text takes the background,
      // giving inverted selections; setForeground and setBackground keep the same pairing.
      area.setCaretColor(getForeground());
      area.setSelectionColor(getForeground());
      area.setBackground(getBackground());
      area.setSelectedTextColor(getBackground());
      area.setTabSize(getTabSize());
      area.setLineWrap(getLineWrap());
      area.setWrapStyleWord(getWrapStyleWord());
    }
    if(textEditor.getTextComponent() instanceof PlainTextArea)
    {
      PlainTextArea area = (PlainTextArea)textEditor.getTextComponent();
      if(popupMenuForTextComponents != null)
        area.setPopupMenu(popupMenuForTextComponents);
      area.setAutoIndentMode(isAutoIndentMode());
    }
    if(textEditor.getTextComponent() instanceof TextComponent)
    {
      TextComponent comp = (TextComponent)textEditor.getTextComponent();
      if(popupMenuForTextComponents != null)
        comp.setPopupMenu(popupMenuForTextComponents);
    }
    if(textEditor.getTextComponent() instanceof PlainTextComponent)
    {
      PlainTextComponent comp = (PlainTextComponent)textEditor.getTextComponent();
      comp.setAutoIndentMode(isAutoIndentMode());
      comp.setFont(getFont());
      comp.setForeground(getForeground());
      comp.setCaretColor(getForeground());
      comp.setSelectionColor(getForeground());
      comp.setBackground(getBackground());
      comp.setSelectedTextColor(getBackground());
    }
    if(textEditor.getTextComponent() instanceof StyledTextComponent)
    {
      StyledTextComponent comp = (StyledTextComponent)textEditor.getTextComponent();
      if(popupMenuForTextComponents != null)
        comp.setPopupMenu(popupMenuForTextComponents);
    }
  }
  
  //belongs to creating new editor
  protected boolean canChangeEditor()
  {
    // True when the current editor reports that it cannot be cleared; newEditor then puts the new
    // adapter in its place instead of adding a tab.
    return !getCurrentTextEditor().canClear();
  }
  
  //belongs to creating new editor
  protected void changeEditor(TextEditorAdapter adapter)
  {
    // Backups of the outgoing editor are stopped before it is dropped.
    getCurrentTextEditor().getBackupManager().turnOff();
    establishSettings(adapter.getTextEditor());
    //---
    if(isSingleTextComponent()) 
    {
      // Single mode: the only adapter is swapped both in the container and in the list.
      remove(m_components.get(0));
      m_components.clear();
      m_components.add(adapter);
      add(adapter, BorderLayout.CENTER);
      adapter.revalidate();
      adapter.repaint();
    }
    else  
    {
      TextEditorAdapter curAdapter = getCurrentEditorAdapter();
      // The replaced adapter's list slot is reused, so the list order keeps matching the tab
      // order.
      int adapterIndex = m_components.indexOf(curAdapter);
      m_components.set(adapterIndex, adapter);
      //---
      int tabIndex = m_tabbedPane.getSelectedIndex();
      // Removing and inserting at the same index keeps the tab in its position before it is
      // selected again.
      m_tabbedPane.removeTabAt(tabIndex);
      m_tabbedPane.insertTab(createTitleForTextComponent(
                             adapter.getTextEditor()), null, adapter, null, tabIndex);
      m_tabbedPane.setSelectedIndex(tabIndex);
      m_tabbedPane.revalidate();
      m_tabbedPane.repaint();
    }
  }
  
  public void newEditor()
  {
    newEditor(new PlainTextAreaEditorAdapter());
  }
  
  public void newEditor(TextEditorAdapter adapter)
  {
    // Either replaces the current editor or adds an extra one, turning single mode into tabs if
    // needed; fireEditorAdded is sent in both cases.
    if(canChangeEditor())
      changeEditor(adapter);
    else
    {
      TextEditor textEditor = adapter.getTextEditor();
      establishSettings(textEditor);
      //---
      if(isSingleTextComponent())
      {
        TextEditorAdapter singleAdapter = m_components.get(0);
        // Both the existing and the new adapter become tabs. Adding the existing adapter to the
        // tabbed pane moves it out of this container, since a Swing component has only one parent.
        m_tabbedPane.addTab(createTitleForTextComponent(m_components.get(0).getTextEditor()), 
                           singleAdapter);
        m_tabbedPane.addTab(createTitleForTextComponent(textEditor), adapter);
        remove(singleAdapter);
        add(m_tabbedPane, BorderLayout.CENTER);
        // Index 1 is the new editor's tab.
        m_tabbedPane.setSelectedIndex(1);
      }
      else
      {
        m_tabbedPane.addTab(createTitleForTextComponent(textEditor), adapter);
        m_tabbedPane.setSelectedIndex(m_tabbedPane.getTabCount()-1);
      }
      //---
      m_components.add(adapter);
      m_tabbedPane.revalidate();
      m_tabbedPane.repaint();
    }
    fireEditorAdded();
  }
  
  public static String createTitleForTextComponent(TextEditor textEditor)
  {
    // Editors without a file are titled "noname".
    if(!textEditor.isFileLoaded())
      return "noname";
    String title = textEditor.getFile().getName();
    // A 45-character name keeps its first 39 characters plus "...", giving 42; names of up to 39
    // characters stay unchanged.
    if(title.length() >= 40)
      title = title.substring(0, 39)+"...";
    return title;
  }
  
  public boolean isSingleTextComponent()
  {
    return m_components.size() == 1;
  }
  
  protected void replaceTabbedPaneOnScrollPane()
  {
    // When one tab is left, its adapter, which is also the list's only entry by then, leaves the
    // tabbed pane and goes directly into this component, restoring single mode.
    if(m_tabbedPane.getTabCount() == 1)
    {
      TextEditorAdapter singleAdapter = m_components.get(0);
      m_tabbedPane.removeTabAt(0);
      remove(m_tabbedPane);
      add(singleAdapter, BorderLayout.CENTER);
      singleAdapter.revalidate();
      singleAdapter.repaint();     
    }  
    else 
    {
      m_tabbedPane.revalidate();
      m_tabbedPane.repaint();
    }  
  }
  
  public void close()
  {
    TextEditorAdapter currentAdapter = getCurrentEditorAdapter();
    TextEditor currentTextEditor = currentAdapter.getTextEditor();
    // If the editor reports its text as not saved, nothing changes, so an unresolved save prompt
    // cancels the close.
    if(!currentTextEditor.isTextSaved())
      return;
    // The last editor is never removed, only cleared, so one editor always remains.
    if(isSingleTextComponent())
      currentTextEditor.clear();
    else
    {
      currentTextEditor.getBackupManager().turnOff();
      // The list entry goes first so that replaceTabbedPaneOnScrollPane and getCurrentTextEditor
      // below see the reduced count.
      m_components.remove(currentAdapter);
      int tabIndex = m_tabbedPane.getSelectedIndex();
      if(tabIndex != -1)
        m_tabbedPane.removeTabAt(tabIndex);
      replaceTabbedPaneOnScrollPane();
      // Focus moves to whichever editor is current after the removal.
      getCurrentTextEditor().getTextComponent().grabFocus();
    } 
    fireEditorClosed(); 
    System.gc();
  }
  
  public boolean closeOthers()
  {
    // With only one editor there is nothing to close, which counts as success.
    if(isSingleTextComponent()) 
      return true;
    TextEditor currentTextEditor = getCurrentTextEditor();
    for(int tabIndex=0; tabIndex < m_tabbedPane.getTabCount(); tabIndex++)
    {
      TextEditorAdapter tabAdapter = (TextEditorAdapter)m_tabbedPane.getComponentAt(tabIndex);
      TextEditor tabTextEditor = tabAdapter.getTextEditor();
      if(tabTextEditor == currentTextEditor)
        continue;
      // An editor that needs saving is brought to the front first, so the user sees which text the
      // prompt concerns. A false result stops the loop, and editors already closed stay closed.
      if(tabTextEditor.conditionOfSaving())
      {
        activateTab(tabTextEditor);
        if(!tabTextEditor.isTextSaved())
          return false; 
      }
      //---   
      tabTextEditor.getBackupManager().turnOff();
      m_components.remove(tabAdapter);
      m_tabbedPane.removeTabAt(tabIndex);
      // Stepping back makes the next pass revisit this index, which now holds the following tab.
      // With tabs A, B, C and B current: A at 0 is removed, the index returns to 0 where B now
      // sits and is skipped, then C at 1 is removed.
      tabIndex--;
      // One closed event is sent for each editor removed.
      fireEditorClosed();
    }
    // Only the current tab remains, so this returns to single mode.
    replaceTabbedPaneOnScrollPane();
    getCurrentTextEditor().getTextComponent().grabFocus();
    System.gc();
    return true;
  }
  
  public void closeAll()
  {
    // A cancelled save inside closeOthers stops here and leaves the remaining editors open.
    if(!closeOthers())
      return;
    TextEditor currentTextEditor = getCurrentTextEditor();
    if(!currentTextEditor.isTextSaved())
      return;
    // The sole remaining editor is cleared, not removed.
    currentTextEditor.clear();
    getCurrentTextEditor().getTextComponent().grabFocus();
    fireEditorClosed();
  }
  
  public TextEditor[] getTextEditors()
  {
    // Sized from the list but filled in tab order, so it relies on the list and the tabs holding
    // the same count.
    TextEditor[] textEditors = new TextEditor[m_components.size()];
    if(isSingleTextComponent())
      textEditors[0] = m_components.get(0).getTextEditor();
    else
    {
      for(int tabIndex=0; tabIndex < m_tabbedPane.getTabCount(); tabIndex++)
        textEditors[tabIndex] = ((TextEditorAdapter)m_tabbedPane.getComponentAt(tabIndex)).
                                                                     getTextEditor();
    } 
    return textEditors;
  }
  
  public void activateTab(TextEditor textEditor)
  {
    // Matching is by identity. In single mode the tabbed pane has no tabs, so nothing happens.
    if(textEditor == null)
      return;
    for(int i=0; i < m_tabbedPane.getTabCount(); i++)
      if(((TextEditorAdapter)m_tabbedPane.getComponentAt(i)).getTextEditor() == textEditor)
      {
        m_tabbedPane.setSelectedIndex(i);
        textEditor.getTextComponent().grabFocus();
        fireEditorChanged();
        return;
      }
  }
  
  public void activateTab(File file)
  {
    // A null file returns at once only in single mode. With tabs the loop still runs, but
    // File.equals(null) is false, so no tab matches.
    if(file == null)
      if(isSingleTextComponent())
        return;
    for(int i=0; i < m_tabbedPane.getTabCount(); i++)
    {
      TextEditorAdapter adapter = (TextEditorAdapter)m_tabbedPane.getComponentAt(i);
      // Editors without a loaded file are skipped, so getFile is only called when a file is
      // present.
      if(adapter.getTextEditor().isFileLoaded())
        if(adapter.getTextEditor().getFile().equals(file))
        {
          m_tabbedPane.setSelectedIndex(i);
          adapter.getTextEditor().getTextComponent().grabFocus();
          fireEditorChanged();
          return;
        }
    }
  }
  
  public boolean isTextsEmpty()
  {
    // True only when every document is zero-length.
    for(TextEditorAdapter adapter : m_components)
      if(!isTextEmpty(adapter.getTextEditor().getTextComponent()))
        return false;
    return true;
  }
  
  public ArrayList<TextInfo> getCurrentFiles()
  {
    // Records each editor with a loaded file, in list order. The adapter's class name is stored so
    // that openFiles can recreate the same kind of editor by reflection.
    ArrayList<TextInfo> files = new ArrayList<TextInfo>();
    for(TextEditorAdapter tap : m_components)
    {
      TextEditor textEditor = tap.getTextEditor();
      if(textEditor.isFileLoaded())
      {
        TextInfo tfi = new TextInfo();
        tfi.setFile(textEditor.getFile());
        tfi.setCaretPosition(textEditor.getTextComponent().getCaretPosition());
        tfi.setAdapterClassName(tap.getClass().getCanonicalName());
        files.add(tfi);
      }
    }
    return files;
  }
  
  public void openFiles(String[] fileNames)
  {
    // Every name is opened in a plain-text editor, without restoring caret positions.
    ArrayList<TextInfo> list = new ArrayList<TextInfo>();
    for(int i=0; i < fileNames.length; i++)
    {
      TextInfo tfi = new TextInfo();
      tfi.setFile(new File(fileNames[i]));
      tfi.setAdapterClassName(PlainTextAreaEditorAdapter.class.getCanonicalName());
      list.add(tfi);
    }
    openFiles(list, false);
  }
  
  public void openFiles(ArrayList<TextInfo> files, boolean isRestoreCaretPos)
  {
    // Each existing regular file gets an adapter built from its stored class name, which needs a
    // public no-argument constructor. Missing files and directories are skipped.
    if(files == null || files.size() == 0)
      return;
    TextEditor textEditor = getCurrentTextEditor();
    for(TextInfo tfi : files)
    {
      if(tfi.getFile().exists() && tfi.getFile().isFile())
      {
        try
        {
          // Any failure, such as an unknown class name or a failed open, drops only that file, and
          // the loop moves on.
          TextEditorAdapter tap = (TextEditorAdapter)Class.forName(
                                         tfi.getAdapterClassName()).newInstance();
          newEditor(tap);
          // newEditor leaves the new editor current, so the current editor is fetched again before
          // opening.
          textEditor = getCurrentTextEditor();
          textEditor.open(tfi.getFile());
          if(isRestoreCaretPos) //very important! file must be opened before executing this part
            try
            {
              // setCaretPosition throws IllegalArgumentException for a position outside the
              // document, for example a stored 500 in a file now 300 long; the caret then stays
              // where open left it.
              textEditor.getTextComponent().setCaretPosition(tfi.getCaretPosition());
            }
            catch(IllegalArgumentException e) {}
        }
        catch(Exception e) {}
      }
    }
  }
  
  protected TextEditorAdapter createTextEditorAdapterForTextComponent(String textCompClassName)
  {
    // Null and any unrecognised class name fall back to a plain-text editor.
    if(textCompClassName == null)
      return new PlainTextAreaEditorAdapter();
    if(textCompClassName.equals(RTFComponent.class.getCanonicalName()))
      return new RTFEditorAdapter();
    else if(textCompClassName.equals(HTMLComponent.class.getCanonicalName()))
      return new HTMLEditorAdapter();
    return new PlainTextAreaEditorAdapter();
  }
  
  public void restoreBackups(File[] backups)
  {
    if(backups == null || backups.length == 0)
      return;
    for(int i=0; i < backups.length; i++)
    {
      File file = backups[i];
      if(file.exists() && file.isFile())
      {
        // The editor kind is chosen from the class name recorded in the backup. newEditor makes
        // the new editor current, and restore then fills it.
        TextEditorAdapter tap = createTextEditorAdapterForTextComponent(
                                DocumentRestorer.getTextComponentClassName(file));
        newEditor(tap);
        getCurrentTextEditor().restore(file);
      }
    }
  }
  
  public boolean canSaveAll()
  {
    // True as soon as any one editor can save.
    for(TextEditorAdapter adapter : m_components)
      if(adapter.getTextEditor().canSave())
        return true;
    return false;
  }
  
  public boolean saveAll()
  {
    // Stops at the first failed save and returns false; editors earlier in the list stay saved,
    // and later ones are not tried.
    for(TextEditorAdapter adapter : m_components)
    {
      TextEditor textEditor = adapter.getTextEditor();
      if(textEditor.canSave())
        if(!textEditor.save())
          return false;
    }
    return true;
  }
  
  public ArrayList<TextEditor> getTextsForSaving()
  {
    ArrayList<TextEditor> textEditors = new ArrayList<TextEditor>();
    for(TextEditorAdapter adapter : m_components)
    {
      TextEditor textEditor = adapter.getTextEditor();
      // Collects the editors whose conditionOfSaving holds, in list order.
      if(textEditor.conditionOfSaving())
        textEditors.add(textEditor);
    }
    return textEditors;
  }
  
  public boolean isTextsSaved()
  {
    ArrayList<TextEditor> textEditors = getTextsForSaving();
    // No pending texts counts as saved. A single pending text is brought to the front and handled
    // by its own prompt; two or more go to one shared confirmation dialog, whose result is
    // returned.
    if(textEditors.size() == 0)
      return true;
    if(textEditors.size() == 1)
    {
      TextEditor textEditor = textEditors.get(0);
      activateTab(textEditor);
      return textEditor.isTextSaved();
    }
    return TextSaver.showSavingConfirmationDialog(this, textEditors);
  }
  
  public void shutdown()
  {
    // Stops the backup manager of every editor.
    for(TextEditorAdapter adapter : m_components)
      adapter.getTextEditor().getBackupManager().turnOff();
  }
  
  public void setFont(Font font)
  {
    // The font is also stored on this component, so establishSettings can read it through getFont
    // for later editors. Only JTextArea and PlainTextComponent editors take it; other editors keep
    // their own font.
    super.setFont(font);
    for(TextEditorAdapter adapter : m_components)
    {
      JTextComponent textComponent = adapter.getTextEditor().getTextComponent();
      if(textComponent instanceof JTextArea || textComponent instanceof PlainTextComponent)
        textComponent.setFont(font);
    }
  }
  
  public void setForeground(Color fg)
  {
    // Uses the same colour pairing as establishSettings, and only for JTextArea and
    // PlainTextComponent editors.
    super.setForeground(fg);
    for(TextEditorAdapter adapter : m_components)
    {
      JTextComponent textComponent = adapter.getTextEditor().getTextComponent();
      if(textComponent instanceof JTextArea || textComponent instanceof PlainTextComponent)
      {
        textComponent.setForeground(fg);
        textComponent.setCaretColor(fg);
        textComponent.setSelectionColor(fg);
      }
    }
  }
  
  public void setBackground(Color bg)
  {
    super.setBackground(bg);
    for(TextEditorAdapter adapter : m_components)
    {
      JTextComponent textComponent = adapter.getTextEditor().getTextComponent();
      if(textComponent instanceof JTextArea || textComponent instanceof PlainTextComponent)
      {
        textComponent.setBackground(bg);
        textComponent.setSelectedTextColor(bg);
      }
    }
  }
  
  public void setTabSize(int tabSize)
  {
    // Not range-checked; the value is stored and passed only to JTextArea editors.
    this.tabSize = tabSize;
    for(TextEditorAdapter adapter : m_components)
    {
      TextEditor textEditor = adapter.getTextEditor();
      if(textEditor.getTextComponent() instanceof JTextArea)
        ((JTextArea)textEditor.getTextComponent()).setTabSize(tabSize);
    }  
  }
  
  public int getTabSize()
  {
    return tabSize;
  }
  
  public void setMargin(int margin)
  {
    // Negative margins are ignored; any other value becomes equal insets on all four sides of
    // every editor.
    if(margin < 0)
      return;
    this.margin = margin;
    for(TextEditorAdapter adapter : m_components)
      adapter.getTextEditor().getTextComponent().setMargin(new Insets(margin, margin, margin, margin));
  }
  
  public int getMargin()
  {
    return margin;
  }
  
  public void setLineWrap(boolean lineWrap)
  {
    // Only JTextArea editors receive line wrapping; other editors ignore it.
    this.lineWrap = lineWrap;
    for(TextEditorAdapter adapter : m_components)
    {
      TextEditor textEditor = adapter.getTextEditor();
      if(textEditor.getTextComponent() instanceof JTextArea)
        ((JTextArea)textEditor.getTextComponent()).setLineWrap(lineWrap);
    }  
  }
  
  public boolean getLineWrap()
  {
    return lineWrap;
  }
  
  public void setWrapStyleWord(boolean wrapStyleWord)
  {
    this.wrapStyleWord = wrapStyleWord;
    for(TextEditorAdapter adapter : m_components)
    {
      TextEditor textEditor = adapter.getTextEditor();
      if(textEditor.getTextComponent() instanceof JTextArea)
        ((JTextArea)textEditor.getTextComponent()).setWrapStyleWord(wrapStyleWord);
    }  
  }
  
  public boolean getWrapStyleWord()
  {
    return wrapStyleWord;
  }
  
  public void setAutoIndentMode(boolean autoIndentMode)
  {  
    this.autoIndentMode = autoIndentMode;
    // PlainTextArea is tested before PlainTextComponent, so each editor gets at most one call.
    for(TextEditorAdapter adapter : m_components)
    {
      TextEditor textEditor = adapter.getTextEditor();
      if(textEditor.getTextComponent() instanceof PlainTextArea)
        ((PlainTextArea)textEditor.getTextComponent()).setAutoIndentMode(autoIndentMode);
      else if(textEditor.getTextComponent() instanceof PlainTextComponent)
        ((PlainTextComponent)textEditor.getTextComponent()).setAutoIndentMode(autoIndentMode);
    }  
  } 
  
  public boolean isAutoIndentMode()
  {
    return autoIndentMode;
  }
  
  public boolean isPersistBackups()
  {
    return isPersistBackups;
  }
  
  public void setPersistBackups(boolean isPersistBackups)
  {
    // Enables or disables the backup manager of every open editor; new editors get the flag
    // through establishSettings.
    this.isPersistBackups = isPersistBackups;
    for(TextEditorAdapter adapter : m_components)
      adapter.getTextEditor().getBackupManager().setEnabled(isPersistBackups);
  }
  
  public void setEncoding(Charset encoding)
  {
    // Null is ignored, so the stored encoding is never null.
    if(encoding == null)
      return;
    this.encoding = encoding;
    for(TextEditorAdapter adapter : m_components)
      adapter.getTextEditor().setEncoding(encoding);
  }
  
  public Charset getEncoding()
  {
    return encoding;
  }
  
  public void setCurrentDirectory(File file)
  {
    // Null is accepted and passed on to every editor.
    currentDirectory = file;
    for(TextEditorAdapter adapter : m_components)
      adapter.getTextEditor().setCurrentDirectory(file);
  }
  
  public File getCurrentDirectory()
  {
    return currentDirectory;
  }
  
  /**
   * Shared by every editor through establishSettings; when an editor's file changes, its tab title
   * is rebuilt. In single mode there are no tabs to update, and newEditor builds the title when
   * the editor becomes a tab.
   */
  private FileChangeListener fileListener = new FileChangeListener()
    {
      public void fileChanged(FileChangeEvent fce)
      {
        if(isSingleTextComponent())
          return;
        for(int i=0; i < m_tabbedPane.getTabCount(); i++)
        {
          TextEditor textEditor = ((TextEditorAdapter)m_tabbedPane.getComponentAt(i)).
                                                                           getTextEditor();
          // The tab is found by identity with the event source.
          if(textEditor == fce.getSource())
          {
            m_tabbedPane.setTitleAt(i, createTitleForTextComponent(textEditor));
            break;
          }
        }
      }   
    };
  
  /*---------------------------------------------*/
  
  public void addEditorChangeListener(EditorChangeListener listener)
  {
    // Backed by an ArrayList, so a listener added twice is called twice, and remove drops only its
    // first occurrence.
    editorChangeListeners.add(listener);
  }
  
  public void removeEditorChangeListener(EditorChangeListener listener)
  {
    editorChangeListeners.remove(listener);
  }
  
  protected void fireEditorChanged()
  {
    // Carries the editor that is current when the event fires.
    EditorChangeEvent ccevent = new EditorChangeEvent(this, getCurrentTextEditor());
    for(EditorChangeListener listener : editorChangeListeners)
      listener.editorChanged(ccevent);
  }
  
  protected void fireEditorAdded()
  {
    EditorChangeEvent ccevent = new EditorChangeEvent(this, getCurrentTextEditor());
    for(EditorChangeListener listener : editorChangeListeners)
      listener.editorAdded(ccevent);
  }
  
  protected void fireEditorClosed()
  {
    // Closed events carry a null editor; a listener that needs the remaining one must call
    // getCurrentTextEditor.
    EditorChangeEvent ccevent = new EditorChangeEvent(this, null);
    for(EditorChangeListener listener : editorChangeListeners)
      listener.editorClosed(ccevent);
  }
}
