package normeto.dialogs;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Класс, предоставляющий компонент для выбора директорий.
 */
public class DirectoryChooser {
  
  /**
   * Вывод на экран диалогового окна для выбора директорий.
   * @param parent Директный родитель данного диалогового окна.
   * @param initialDir Начальная директория.
   * @return Файл, имеющий свойство директории.
   */
  public static File showDirectoryDialog(Component parent, File initialDir) {
    // Фильтр, выборки директорий.
    FileFilter dirFilter = new FileFilter() {
      /**
       * Получить описание фильтра.
       * @return Возвращет описание фильтра.
       */
      @Override
      public String getDescription() {
        return "Directories";
      }
      
      /**
       * Будет ли файл виден в списке.
       * @param f Файл.
       * @return Видет ли файл в списке, или нет.
       */
      @Override
      public boolean accept(File f) {
        // Only existing directories are listed. Plain files never appear.
        if (f.exists() && f.isDirectory()) {
          return true;
        }
        
        return false;
      }
    };
    
    // Создание, и установка настроек.
    JFileChooser fd = new JFileChooser();
    fd.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    fd.setMultiSelectionEnabled(false);
    fd.setDialogTitle("Change Directory");
    fd.setApproveButtonMnemonic(KeyEvent.VK_O);
    fd.setApproveButtonToolTipText("Change Directory");
    // Without the all-files filter, the directory filter is the only choice.
    fd.setAcceptAllFileFilterUsed(false);
    
    // Установка начальной директории.
    fd.setCurrentDirectory(initialDir);
    
    // Установка фильтра. 
    fd.addChoosableFileFilter(dirFilter);
    
    // Repeats until an existing directory is approved or the dialog is dismissed.
    while (true) {
      int result = fd.showDialog(parent, "Ok");
      
      if (result != JFileChooser.APPROVE_OPTION) {
        // Cancel, closing the window or an error returns null.
        return null;
      }

      File selectedDirectory = fd.getSelectedFile();
      
      // A typed name may not exist on disk. In that case an error is shown and the chooser
      // reopens.
      if (selectedDirectory.exists() && selectedDirectory.isDirectory()) {
        return selectedDirectory;
      }
      
      JOptionPane.showMessageDialog(parent, "Selected directory does not exists", "Error", JOptionPane.ERROR_MESSAGE);
    }
  }
}
