package normeto.dialogs;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import normeto.text.PlainTextArea;
import normeto.text.PlainTextComponent;

/**
 * Выбор комплексных операций.
 */
public class ComplexOperationChooser {
  
  /**
   * Пустой ли текст в текстовой области.
   * @param component Текстовая область.
   * @return Текст пустой, или содержит хотя бы один символ.
   */
  private static boolean isTextEmpty(JTextComponent component) {
    // An empty document blocks the dialog from opening, so the operations never run on zero-length
    // text.
    return component.getDocument().getLength() == 0;
  }
  
  /**
   * Выделен ли текст в текстовой области.
   * @param component Текстовая область.
   * @return В текстовой области выделен текст, или нет.
   */
  private static boolean isTextSelected(JTextComponent component) {
    // A selection counts only when start and end differ. A bare caret gives false and keeps the
    // transformation and replacement options disabled.
    return component.getSelectionStart() != component.getSelectionEnd();
  }
  
  /**
   * Инициализация размеров и координат окна.
   * @param dialog Диалог выбора комплексных операций.
   * @param window Родитель диалога выбора комплексных операций.
   */
  private static void establishBounds(JDialog dialog, Window window) {
    // Получение текущих размеров диалога.
    Dimension d = dialog.getSize();
    
    // Определение размера директнего родителя.
    Dimension ps = window.getSize();
    
    // Получение текущих размеров экрана.
    Dimension ss = dialog.getToolkit().getScreenSize();
    
    // Инициализация координат и размеров диалога.
    int x = Math.max((ps.width - d.width) / 2, 0);
    // Center the dialog within the parent's own area, clamped at 0 when the dialog is larger.
    // Example: parent 800x600, dialog 300x200 gives x = 250, y = 200.
    int y = Math.max((ps.height - d.height) / 2, 0);
    
    // Установление координат позиции диалога.
    x += (x + d.width + window.getX() > ss.width ? (ss.width - d.width) / 2 - x : window.getX());
    // Shift by the parent's screen position unless the dialog would then cross the screen edge. In
    // that case the value becomes (screen - dialog) / 2, centering on the screen. Example: parent
    // at x = 100, x = 250, dialog 300, screen 1024: 650 fits, so x = 350.
    y += (y + d.height + window.getY() > ss.height ? (ss.height - d.height) / 2 - y : window.getY());
    
    // The size is kept as packed by the constructor. Only the position changes.
    dialog.setBounds(x, y, d.width, d.height);    
  }
  
  /**
   * Отображение диалога выбора комплексных операций.
   * @param owner Родитель диалога.
   * @param textComponent Текстовый компонент, текст в котором обрабатывается.
   */
  public static void showComplexOperationDialog(Window owner, JTextComponent textComponent) {
    // Only these two types provide the operations the dialog calls. Any other component gets an
    // error and no dialog.
    if (!(textComponent instanceof PlainTextArea) && !(textComponent instanceof PlainTextComponent)) {
      JOptionPane.showMessageDialog(owner, "Text component not supports the complex operation", "Error message", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    // Checked before the dialog is built, so an empty text never reaches the Ok handler.
    if (isTextEmpty(textComponent)) {
      JOptionPane.showMessageDialog(owner, "Cannot perform complex operation because text is empty", "Error message", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    // ComplexOperationDialog is a non-static inner class, so a throwaway enclosing instance is
    // needed to create it.
    ComplexOperationDialog complexOperationDialog = (new ComplexOperationChooser()).new ComplexOperationDialog(owner, textComponent);
    
    // Инициализация местоположения, и размеров диалога выбора комплексных операций.
    establishBounds(complexOperationDialog, owner);
    // The dialog is modal, so this call blocks until Ok or Cancel disposes it. Bounds must be set
    // first, and they depend on the size packed in the constructor.
    complexOperationDialog.setVisible(true);
  }
  
  /**
   * Диалог выбора комплексных операций.
   */
  private class ComplexOperationDialog extends JDialog {
    /** Кнопка OK. */
    private JButton bOk = new JButton("Ok");
    
    /** Кнопка Cancel. */
    private JButton bCancel = new JButton("Cancel");
    
    /** Текстовый компонент, обрабатываемый данным диалоговым окном. */
    private JTextComponent textComponent = null;
    
    /** Слушатель события нажатия на кнопку OK. */
    private ActionListener alOk = new ActionListener() {
      /**
       * Нажата кнопка OK.
       * @param ae Событие.
       */
      @Override
      public void actionPerformed(ActionEvent ae) {
        // Invalid input leaves the dialog open so the user can correct the count.
        if (!validateInput()) {
          return;
        }
        
        // The entry check guarantees one of these two types. Each branch picks the matching
        // overload.
        if (textComponent instanceof PlainTextArea) {
          performComplexOperation((PlainTextArea) textComponent);
        }
        else if (textComponent instanceof PlainTextComponent) {
          performComplexOperation((PlainTextComponent) textComponent);
        }
        
        // The dialog closes only after the chosen operations have run.
        setVisible(false);
        dispose();
      }
    };
    
    /** Слушатель события нажатия на кнопку Cancel. */
    private ActionListener alCancel = new ActionListener() {
      /**
       * Нажата кнопка Cancel.
       * @param ae Событие.
       */
      @Override
      public void actionPerformed(ActionEvent ae) {
        setVisible(false);
        dispose();
      }
    };
    
    /** Флажок для выбора преобразования текста. */
    private JCheckBox cbTransformText = new JCheckBox("Transform text");
    
    /** Панель для выбора преобразования текста. */
    private JPanel pTextTransformation = new JPanel();
    
    /** Для групировки радиокнопок выбора типа преобразования текста. */
    private ButtonGroup bgTextTransformation = new ButtonGroup();
    
    /** Радиокнопка для преобразования текста в верхний регистр. */
    private JRadioButton rbMakeUppercase = new JRadioButton("Make uppercase");
    
    /** Радиокнопка для преобразования текста в нижний регистр. */
    private JRadioButton rbMakeLowercase = new JRadioButton("Make lowercase");
    
    /** Флажок для выбора замены текста. */
    private JCheckBox cbPerformReplacement = new JCheckBox("Perform replacement");
    
    /** Панель для выбора замены текста. */
    private JPanel pTextReplacement = new JPanel();
    
    /** Для групировки радиокнопок выбора типа замены текста. */
    private ButtonGroup bgTextReplacement = new ButtonGroup();
    
    /** Радиокнопка для замены де-факто пробельных символов на реальные. */
    private JRadioButton rbTabifySelectedLines = new JRadioButton("Tabify selected lines");
    
    /** Радиокнопка для замены реальных символов табуляции на пробельные. */
    private JRadioButton rbUntabifySelectedLines = new JRadioButton("Untabify selected lines");
    
    /** Флажок удаления горизонтальных пробельных символов. */
    private JCheckBox cbDeleteHorizontalWhiteSpace = new JCheckBox("Delete horizontal white space");
    
    /** Флажок удаления завершающих пробельных символов. */
    private JCheckBox cbRemoveTrailingWhitespaces = new JCheckBox("Remove trailing whitespaces");
    
    /** Флажок изменения отступа в строках. */
    private JCheckBox cbChangeLineIndent = new JCheckBox("Change line indent");
    
    /** Панель смещения строк. */
    private JPanel pLineIndent = new JPanel();
    
    /** Для группировки радиокнопок параметров смещения строк. */
    private ButtonGroup bgLineIndent = new ButtonGroup();
    
    /** Выбранная радиокнопка означает род операции смещения строки - добавление отступа. */
    private JRadioButton rbIncreaseLineIndent = new JRadioButton("Increase line indent");
    
    /** Выбранная радиокнопка означает род операции смещения строки - вычитание отступа. */
    private JRadioButton rbDecreaseLineIndent = new JRadioButton("Decrease line indent");
    
    /** Такая метка говорит о том, что после нее следует указать число смещений строки. */
    private JLabel lChangeLineIndentBy = new JLabel("By :");
    
    /** Текстовое поле, показывающее количество смещения строк. */
    private JTextField tfChangeLineIndentBy = new JTextField(5);
    
    /**
     * Выполнение комплексной операции.
     * @param textArea Редактор простого текста.
     */
    private void performComplexOperation(PlainTextArea textArea) {
      // Every chosen operation runs between beginEdit and endEdit, always in this fixed order. The
      // order is transform, tab replacement, horizontal white space, trailing white space, then
      // indent, regardless of the order the user ticked them.
      textArea.beginEdit();
      
      if (cbTransformText.isSelected()) {
        // Uppercase is preselected in the group, so the else branch means lowercase was chosen.
        if (rbMakeUppercase.isSelected()) {
          textArea.makeUppercase();
        }
        else {
          textArea.makeLowercase();
        }
      }
      
      if (cbPerformReplacement.isSelected()) {
        // Tabify is preselected, so the else branch means untabify was chosen.
        if (rbTabifySelectedLines.isSelected()) {
          textArea.tabifySelectedLines();
        }
        else {
          textArea.untabifySelectedLines();
        }
      }
      
      if (cbDeleteHorizontalWhiteSpace.isSelected()) {
        textArea.deleteHorizontalWhiteSpace();
      }
      
      if (cbRemoveTrailingWhitespaces.isSelected()) {
        textArea.removeTrailingWhitespaces();
      }
      
      if (cbChangeLineIndent.isSelected()) {
        // This cannot throw here. validateInput has already accepted the text as an integer from 1
        // to 512.
        int count = Integer.parseInt(tfChangeLineIndentBy.getText());
        
        // One shift per pass. Example: a count of 3 calls the shift method three times.
        for (int k = 0; k < count; ++k) {
          if (rbIncreaseLineIndent.isSelected()) {
            textArea.shiftInRight();
          }
          else {
            textArea.shiftInLeft();
          }
        }
      }
      
      textArea.endEdit();
    }
    
    /**
     * Same sequence as the PlainTextArea overload, applied to a PlainTextComponent.
     */
    private void performComplexOperation(PlainTextComponent textComponent) {
      textComponent.beginEdit();
      
      if (cbTransformText.isSelected()) {
        if (rbMakeUppercase.isSelected()) {
          textComponent.makeUppercase();
        }
        else {
          textComponent.makeLowercase();
        }
      }
      
      if (cbPerformReplacement.isSelected()) {
        if (rbTabifySelectedLines.isSelected()) {
          textComponent.tabifySelectedLines();
        }
        else {
          textComponent.untabifySelectedLines();
        }
      }
      
      if (cbDeleteHorizontalWhiteSpace.isSelected()) {
        textComponent.deleteHorizontalWhiteSpace();
      }
      
      if (cbRemoveTrailingWhitespaces.isSelected()) {
        textComponent.removeTrailingWhitespaces();
      }
      
      if (cbChangeLineIndent.isSelected()) {
        int count = Integer.parseInt(tfChangeLineIndentBy.getText());
        
        for (int k = 0; k < count; ++k) {
          if (rbIncreaseLineIndent.isSelected()) {
            textComponent.shiftInRight();
          }
          else {
            textComponent.shiftInLeft();
          }
        }
      }
      
      textComponent.endEdit();
    }
    
    /**
     * Провалидировать текст в полях ввода.
     * @return Поля содержит корректные значения.
     */
    private boolean validateInput() {
      // The count field is checked only when indent change is ticked. Otherwise its text is
      // ignored, even if it is not a number.
      if (cbChangeLineIndent.isSelected()) {
        int count = 0;
        
        try {
          // parseInt does not trim, so surrounding spaces, decimals and blank text all fall into
          // the catch below.
          count = Integer.parseInt(tfChangeLineIndentBy.getText());
        }
        catch (NumberFormatException nfe) {
          JOptionPane.showMessageDialog(getOwner(), "The count of changing line indent operations is not number", "Error message", JOptionPane.ERROR_MESSAGE);
          return false;
        }
        
        // The accepted range is 1 to 512 inclusive.
        if (count < 1) {
          JOptionPane.showMessageDialog(getOwner(), "The count of changing line indent operations is less then 1", "Error message", JOptionPane.ERROR_MESSAGE);
          return false;
        }
        
        if (count > 512) {
          JOptionPane.showMessageDialog(getOwner(), "The count of changing line indent operations is greater then 512", "Error message", JOptionPane.ERROR_MESSAGE);
          return false;
        }
      }
      
      return true;
    }
    
    /**
     * Конструктор.
     * @param owner Владелецтекущего диалогового окна.
     * @param textComponent Текстовый компонент, текст в котором обрабатывается.
     */
    public ComplexOperationDialog(Window owner, JTextComponent textComponent) {
      super(owner);
      this.textComponent = textComponent;
      
      setTitle("Perform complex operation");
      // Modal, so showComplexOperationDialog waits here until the user closes the dialog.
      setModal(true);
      setResizable(false);
      setLayout(new GridBagLayout());

      GridBagConstraints c = new GridBagConstraints();
      // Left panel in column 0 and right panel in column 1 of row 0, both anchored to the top.
      c.gridx = 0; c.gridy = 0; c.anchor = GridBagConstraints.NORTH; c.insets = new Insets(10, 10, 5, 0);
      add(getLeftPanel(), c);
      c.gridx = 1;  c.insets = new Insets(10, 5, 5, 10);
      add(getRightPanel(), c);
      // The buttons span both columns in row 1.
      c.gridx = 0; c.gridy = 1;  c.gridwidth = 2; c.insets = new Insets(0, 5, 10, 5);
      add(getButtonsPanel(), c);
      
      // pack fixes the size that establishBounds reads before the dialog is shown.
      pack();
    }
    
    /**
     * Левая панель для выбора операций.
     * @return Панель для выбора операций слева.
     */
    private JPanel getLeftPanel() {
      cbTransformText.setMnemonic(KeyEvent.VK_N);
      // Keeps the two radio buttons enabled exactly while the checkbox is ticked.
      cbTransformText.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent event) {
          boolean isSelected = cbTransformText.isSelected();
          rbMakeUppercase.setEnabled(isSelected);
          rbMakeLowercase.setEnabled(isSelected);
        }
      });
      // Offered only if text is selected at the moment the dialog is built. Later selection
      // changes are not tracked.
      cbTransformText.setEnabled(isTextSelected(textComponent));
      
      bgTextTransformation.add(rbMakeUppercase); bgTextTransformation.add(rbMakeLowercase);
      rbMakeUppercase.setSelected(true); rbMakeUppercase.setMnemonic(KeyEvent.VK_U); rbMakeLowercase.setMnemonic(KeyEvent.VK_L);
      // Radio buttons start disabled to match the unticked checkbox. The listener fires only on a
      // change.
      rbMakeUppercase.setEnabled(false); rbMakeLowercase.setEnabled(false);
      
      pTextTransformation.setBorder(new CompoundBorder(new TitledBorder("Text transformation"), new EmptyBorder(0, 5, 5, 5)));
      BoxLayout bl = new BoxLayout(pTextTransformation, BoxLayout.Y_AXIS);
      pTextTransformation.setLayout(bl);
      pTextTransformation.add(rbMakeUppercase);
      pTextTransformation.add(rbMakeLowercase);
      
      cbPerformReplacement.setMnemonic(KeyEvent.VK_F);
      cbPerformReplacement.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent ce) {
          boolean newState = cbPerformReplacement.isSelected();
          rbTabifySelectedLines.setEnabled(newState);
          rbUntabifySelectedLines.setEnabled(newState);
        }
      });
      // Like transformation, replacement is available only with a selection present when the
      // dialog opens.
      cbPerformReplacement.setEnabled(isTextSelected(textComponent));
      
      bgTextReplacement.add(rbTabifySelectedLines); bgTextReplacement.add(rbUntabifySelectedLines);
      rbTabifySelectedLines.setMnemonic(KeyEvent.VK_T); rbUntabifySelectedLines.setMnemonic(KeyEvent.VK_A);
      rbTabifySelectedLines.setSelected(true);
      rbTabifySelectedLines.setEnabled(false); rbUntabifySelectedLines.setEnabled(false);
      
      pTextReplacement.setBorder(new CompoundBorder(new TitledBorder("Text replacement"), new EmptyBorder(0, 5, 5, 5)));
      bl = new BoxLayout(pTextReplacement, BoxLayout.Y_AXIS);
      pTextReplacement.setLayout(bl);
      pTextReplacement.add(rbTabifySelectedLines);
      pTextReplacement.add(rbUntabifySelectedLines);
      
      JPanel subPanel = new JPanel();
      subPanel.setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0; c.gridy = 0; c.anchor = GridBagConstraints.WEST; c.fill = GridBagConstraints.HORIZONTAL;
      subPanel.add(cbTransformText, c);
      c.gridy = 1; subPanel.add(pTextTransformation, c);
      c.gridy = 2; subPanel.add(cbPerformReplacement, c);
      c.gridy = 3; subPanel.add(pTextReplacement, c);
      
      return subPanel;
    }
    
    /**
     * Правая панель для выбора операций.
     * @return Панель для выбора операций справа.
     */
    private JPanel getRightPanel() {
      cbDeleteHorizontalWhiteSpace.setMnemonic(KeyEvent.VK_D);
      
      cbRemoveTrailingWhitespaces.setMnemonic(KeyEvent.VK_R);
      
      cbChangeLineIndent.setMnemonic(KeyEvent.VK_G);
      // Enables the direction buttons and the count field together with the checkbox.
      cbChangeLineIndent.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent event) {
          boolean isSelected = cbChangeLineIndent.isSelected();
          rbIncreaseLineIndent.setEnabled(isSelected);
          rbDecreaseLineIndent.setEnabled(isSelected);
          tfChangeLineIndentBy.setEnabled(isSelected);
        }
      });

      bgLineIndent.add(rbIncreaseLineIndent); bgLineIndent.add(rbDecreaseLineIndent);
      rbIncreaseLineIndent.setMnemonic(KeyEvent.VK_I); rbDecreaseLineIndent.setMnemonic(KeyEvent.VK_E);
      // Increase is preselected, so the else branch in performComplexOperation means decrease.
      rbIncreaseLineIndent.setSelected(true);
      rbIncreaseLineIndent.setEnabled(false); rbDecreaseLineIndent.setEnabled(false);
      
      lChangeLineIndentBy.setDisplayedMnemonic(KeyEvent.VK_B);
      // The label's mnemonic moves focus to the count field.
      lChangeLineIndentBy.setLabelFor(tfChangeLineIndentBy);
      // The default of 1 passes validation as is.
      tfChangeLineIndentBy.setText("1");
      tfChangeLineIndentBy.setEnabled(false);
      
      pLineIndent.setBorder(new CompoundBorder(new TitledBorder("Line indent"), new EmptyBorder(0, 5, 5, 5)));
      pLineIndent.setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0; c.gridy = 0; c.weightx = 0.5; c.gridwidth = 2; c.anchor = GridBagConstraints.WEST;
      pLineIndent.add(rbIncreaseLineIndent, c);
      c.gridy = 1; pLineIndent.add(rbDecreaseLineIndent, c);
      c.gridx = 0; c.gridy = 2; c.gridwidth = 1; c.insets = new Insets(0, 5, 0, 5);
      pLineIndent.add(lChangeLineIndentBy, c);
      // The large weight gives the extra width to the text field rather than the label.
      c.gridx = 1; c.insets = new Insets(0, 0, 0, 0); c.weightx = 10;
      pLineIndent.add(tfChangeLineIndentBy, c);
      
      JPanel subPanel = new JPanel();
      subPanel.setLayout(new GridBagLayout());
      c = new GridBagConstraints();
      c.gridx = 0; c.gridy = 0; c.anchor = GridBagConstraints.WEST; c.fill = GridBagConstraints.HORIZONTAL;
      subPanel.add(cbDeleteHorizontalWhiteSpace, c);
      c.gridy = 1; subPanel.add(cbRemoveTrailingWhitespaces, c);
      c.gridy = 2; subPanel.add(cbChangeLineIndent, c);
      c.gridy = 3; subPanel.add(pLineIndent, c);

      return subPanel;
    }
    
    /**
     * Получение панели с кнопками.
     * @return Панель с кнопками.
     */
    private JPanel getButtonsPanel() {
      // Enter triggers Ok and therefore runs validation.
      getRootPane().setDefaultButton(bOk);

      bOk.setMnemonic(KeyEvent.VK_O);
      bCancel.setMnemonic(KeyEvent.VK_C);

      bOk.addActionListener(alOk);
      bCancel.addActionListener(alCancel);
            
      JPanel subPanel = new JPanel();
      subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.X_AXIS));
      subPanel.add(Box.createHorizontalGlue());
      subPanel.add(bOk);
      subPanel.add(Box.createHorizontalStrut(5));
      subPanel.add(bCancel);
      subPanel.add(Box.createHorizontalGlue());
      
      return subPanel;
    }
    
  }
}
