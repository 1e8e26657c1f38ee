package normeto.text;

import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

public class PlainTextArea extends JTextArea {

	// Упраление отменой действий
	private UndoManager undoManager = null;

	// Стек правок для управления вложенными отменами действий
	private Stack<CompoundEdit> edits = null;

	// Число транзакций в текущем документе
	private int numberOfCurrentEdit = 0;

	// Признак "интеллектуальной" расстановки отступов
	private boolean autoIndentMode = true;
	
	// Флаг, разрешающий управление историей изменений текста
	private boolean undoable = true;
	
	// Всплывающее меню
	private JPopupMenu popupMenu = null;

	// Конструктор
	public PlainTextArea()
	{
		super();

		// Уровень табуляции 4
		setTabSize(4);

		// Система управления отменой действий
		undoManager = new UndoManager();

		// Неограниченная история действий
		undoManager.setLimit(-1);

		// Создание стека транзакций
		edits = new Stack<CompoundEdit>();

		// Добавление слушателей в текстовый компонент
		getDocument().addUndoableEditListener(undoableEditListener);
		addKeyListener(startLineKeyListener);

		// Добавление обработчика событий от всплывающее меню
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e)
			{
				// setPopupMenu(null) turns the menu off. Only the right button opens it, at the
				// release point.
				if (popupMenu != null && e.getButton() == MouseEvent.BUTTON3)
				{
					popupMenu.show(PlainTextArea.this, e.getX(), e.getY());
				}
			}
		});
		
		// Создание всплывающего меню
		createDefaultPopupMenu();
	}

	// Создание всплывающего меню по умолчанию
	protected void createDefaultPopupMenu()
	{
		// Создание пунктов меню
		final JMenuItem pmiUndo = new JMenuItem("Undo");
		final JMenuItem pmiRedo = new JMenuItem("Redo");
		final JMenuItem pmiCut = new JMenuItem("Cut");
		final JMenuItem pmiCopy = new JMenuItem("Copy");
		final JMenuItem pmiPaste = new JMenuItem("Paste");
		final JMenuItem pmiSelectAll = new JMenuItem("Select all");

		// Создание всплывающего меню
		popupMenu = new JPopupMenu();
		
		// Синхронизация состояний пунктов меню с доступностью команд
		popupMenu.addPopupMenuListener(new PopupMenuListener() {
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
			
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// States are read each time the menu opens, since selection and clipboard change
				// between showings.
				pmiUndo.setEnabled(canUndo());
				pmiRedo.setEnabled(canRedo());
				pmiCut.setEnabled(canCut());
				pmiCopy.setEnabled(canCopy());
				pmiPaste.setEnabled(canPaste());
				pmiSelectAll.setEnabled(canSelectAll());
			}
			
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {}
		});

		// Добавление пунктов меню во всплывающее меню
		popupMenu.add(pmiUndo);
		popupMenu.add(pmiRedo);
		popupMenu.addSeparator();
		popupMenu.add(pmiCut);
		popupMenu.add(pmiCopy);
		popupMenu.add(pmiPaste);
		popupMenu.addSeparator();
		popupMenu.add(pmiSelectAll);

		// Установка мнемоник и сочетаний клавиш
		pmiUndo.setMnemonic(KeyEvent.VK_U);
		pmiRedo.setMnemonic(KeyEvent.VK_R);
		pmiCut.setMnemonic(KeyEvent.VK_C);
		pmiCopy.setMnemonic(KeyEvent.VK_O);
		pmiPaste.setMnemonic(KeyEvent.VK_P);
		pmiSelectAll.setMnemonic(KeyEvent.VK_S);

		pmiUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK));
		pmiRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK));
		pmiCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK));
		pmiCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
		pmiPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
		pmiSelectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK));

		// Добавление слушателей к пунктам меню
		ActionListener menuListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt)
			{
				// One listener serves all items and tells them apart by source identity.
				if (evt.getSource() == pmiUndo)
					undo();
				else if (evt.getSource() == pmiRedo)
					redo();
				else if (evt.getSource() == pmiCut)
					cut();
				else if (evt.getSource() == pmiCopy)
					copy();
				else if (evt.getSource() == pmiPaste)
					paste();
				else if (evt.getSource() == pmiSelectAll)
					selectAll();
			}
		};

		pmiUndo.addActionListener(menuListener);
		pmiRedo.addActionListener(menuListener);
		pmiCut.addActionListener(menuListener);
		pmiCopy.addActionListener(menuListener);
		pmiPaste.addActionListener(menuListener);
		pmiSelectAll.addActionListener(menuListener);
	}
	
	// Установка всплывающего меню
	public void setPopupMenu(JPopupMenu popupMenu)
	{
		this.popupMenu = popupMenu;
	}

	// Переопределение метода установки шрифта.
	// Удаляются табуляции, но после установки нового шрифта
	// они воссоздаются.
	@Override
	public void setFont(Font font)
	{
		// Сохранение текущего уровня табуляции
		int tabSize = super.getTabSize();

		// Установка шрифта
		super.setFont(font);

		// Восстановление уровня табуляции
		super.setTabSize(tabSize);
	}

	// Переопределение метода установки документа.
	// Удаляются табуляции, но после установки нового документа
	// они также воссоздаются.
	@Override
	public void setDocument(Document doc)
	{
		// Сохранение текущего уровня табуляции
		int tabSize = super.getTabSize();

		// The old document, which may be set again, no longer feeds this component's history.
		if (getDocument() != null)
			getDocument().removeUndoableEditListener(undoableEditListener);

		// Установка документа
		super.setDocument(doc);

		// Восстановление уровня табуляции
		super.setTabSize(tabSize);

		// Подключение к документу слушателей отмены действий
		doc.addUndoableEditListener(undoableEditListener);

		// Сброс системы управления отменой действий
		reset(true);

		// Вызов сборщика мусора
		System.gc();
	}

	// Включение / выключение автоматического позиционирования
	// отступов в начале строки
	public void setAutoIndentMode(boolean autoIndentMode)
	{
		this.autoIndentMode = autoIndentMode;
	}

	// Проверка включенности режима "интеллектуального" отступа
	public boolean isAutoIndentMode()
	{
		return autoIndentMode;
	}

	// Возвращает true, если в текущем документе имеется
	// непустое выделение
	public boolean isTextSelected()
	{
		return getSelectionStart() != getSelectionEnd();
	}
	
	public boolean canSelectAll() {
		// Select all is offered only while some text is left unselected.
		return !isTextEmpty() && !isAllTextSelected();
	}
	
	public boolean canPrint() {
		return !isTextEmpty();
	}

	// Проверка выделения всего текста
	public boolean isAllTextSelected()
	{
		// Если нет выделения, то нет и выделения всего текста
		if (!isTextSelected()) return false;

		int selectedTextLength = getSelectionLength();
		int docLength = getDocument().getLength();

		// Если начальная позиция выделения нулевая и число
		// выделенных символов равно длине документа, то это
		// полное выделение
		return getSelectionStart() == 0 && selectedTextLength == docLength;
	}

	// Вернуть длину выделенного текста
	public int getSelectionLength()
	{
		return getSelectionEnd() - getSelectionStart();
	}

	// Сделать выделенный текст большими (верхним) регистром
	public void makeUppercase()
	{
		// Если не выделено ничего, выходим
		if (!isTextSelected()) return;

		// Начальная позиция в документе
		int startPos = getSelectionStart();

		// Длина выделенного блока
		int blockLength = getSelectionLength();

		// Выделенный блок
		String changedString = getSelectedText().toUpperCase();

		try
		{
			// Удаление старого блока
			beginEdit();
			// Removal and insertion form one compound edit, so a single undo restores the original
			// text.
			getDocument().remove(startPos, blockLength);

			// Вставка нового блока на его место
			getDocument().insertString(startPos, changedString, null);
			endEdit();
			
			// Выделение нового блока
			select(startPos, startPos + changedString.length());
		}
		catch (BadLocationException badLocationException)
		{
			badLocationException.printStackTrace();
		}
	}

	// Сделать выделенный текст маленькими (нижним) регистром
	public void makeLowercase()
	{
		// Если не выделено ничего, выходим
		if (!isTextSelected()) return;

		// Начальная позиция в документе
		int startPos = getSelectionStart();

		// Длина выделенного блока
		int blockLength = getSelectionLength();

		// Выделенный блок
		String changedString = getSelectedText().toLowerCase();

		try
		{
			// Удаление старого блока
			beginEdit();
			getDocument().remove(startPos, blockLength);

			// Вставка нового блока на его место
			getDocument().insertString(startPos, changedString, null);
			endEdit();

			// Выделение нового блока
			select(startPos, startPos + changedString.length());
		}
		catch (BadLocationException badLocationException)
		{
			badLocationException.printStackTrace();
		}
	}

	// Удаление одного лидирующего пробельного символа в каждой строке
	// строки, заданной "str"
	private String shiftTextInLeft(String str)
	{
		if (str == null) return "";

		StringBuffer strBuffer = new StringBuffer();
		StringTokenizer strTokens = new StringTokenizer(str, "\n", true);
		// lineBreakWritten is true right after a line was written together with its own trailing
		// '\n'; the next '\n' token is that same separator and is skipped. A '\n' that follows
		// another '\n' marks an empty line and is kept, so "a\n\nb" keeps its empty line.
		boolean lineBreakWritten = false;

		while (strTokens.hasMoreTokens())
		{
			String token = strTokens.nextToken();

			if (token.equals("\n"))
			{
				if (lineBreakWritten)
					lineBreakWritten = false;
				else
					strBuffer.append('\n');
				continue;
			}

			// Character.isSpace also accepts '\t', '\f' and '\r', so one of those is removed as
			// well; " x\n\ty" becomes "x\ny".
			if (token.length() > 0 && Character.isSpace(token.charAt(0)))
				strBuffer.append(token.substring(1));
			else
				strBuffer.append(token);

			lineBreakWritten = true;

			if (strTokens.hasMoreTokens())
				strBuffer.append('\n');
		}

		return strBuffer.toString();
	}

	// Добавление одного лидирующего пробела в каждой строке
	// строки, заданной "str"
	private String shiftTextInRight(String str)
	{
		if (str == null) return "";

		StringBuffer strBuffer = new StringBuffer();
		StringTokenizer strTokenizer = new StringTokenizer(str, "\n", true);
		boolean lineBreakWritten = false;

		while (strTokenizer.hasMoreTokens())
		{
			String token = strTokenizer.nextToken();

			if (token.equals("\n"))
			{
				if (lineBreakWritten)
					lineBreakWritten = false;
				else
					strBuffer.append('\n');
				continue;
			}

			// Every non-empty line gets one space and empty lines stay empty, so "a\n\nb" becomes
			// " a\n\n b".
			strBuffer.append(' ');
			strBuffer.append(token);
			lineBreakWritten = true;

			if (strTokenizer.hasMoreTokens())
				strBuffer.append('\n');
		}

		return strBuffer.toString();
	}

	// Сдвиг выделенных строк влево на 1 символ
	public void shiftInLeft()
	{
		// Если есть выделение, сдвигать выделение
		if (isTextSelected())
		{
			String shiftedText = shiftTextInLeft(getSelectedText());
			int startPos = getSelectionStart();
			int blockLength = getSelectionLength();

			try
			{
				beginEdit();
				getDocument().remove(startPos, blockLength);
				getDocument().insertString(startPos, shiftedText, null);
				endEdit();
				select(startPos, startPos + shiftedText.length());
			}
			catch (BadLocationException badLocationException)
			{
				badLocationException.printStackTrace();
			}
			
			// Иначе удаляем пробел или табуляцию
			// (если он там находится)
		}
		else if (!isTextEmpty())
		{
			try
			{
				int position = getCaretPosition();
				// When the caret stands on a line break it is at the end of its line. The position
				// is moved back so the scan does not take that break for the one ending the
				// previous line.
				String charAtPos = getDocument().getText(position, 1);

				// Случай, когда курсор стоит на переводе строки
				if (charAtPos.charAt(0) == '\n') position--;

				// Reached when the caret is at offset 0 on a line break.
				if (position < 0) return;

				// Поиск начала строки
				for (; position >= 0; position--)
				{
					charAtPos = getDocument().getText(position, 1);

					if (charAtPos.charAt(0) == '\n')
					{
						// The break found ends the previous line, so the line starts one past it.
						// Without a break before the caret the line starts at offset 0.
						position++;
						break;
					}
				}
				if (position < 0) position = 0;

				charAtPos = getDocument().getText(position, 1);
				char at = charAtPos.charAt(0);

				// Only one space or tab is removed, outside beginEdit/endEdit, so the listener
				// counts it as a single edit.
				if (at == ' ' || at == '\t')
					getDocument().remove(position, 1);
			}
			catch (BadLocationException badLocationException)
			{
				badLocationException.printStackTrace();
			}
		}
	}

	// Добавление одного лидирующего пробела в каждой строке
	public void shiftInRight()
	{
		// Если есть выделение, сдвинуть ее
		if (isTextSelected())
		{
			String shiftedText = shiftTextInRight(getSelectedText());
			int startPos = getSelectionStart();
			int blockLength = getSelectionLength();

			try
			{
				beginEdit();
				// Removal and insertion form one compound edit, so one undo restores the whole
				// block.
				getDocument().remove(startPos, blockLength);
				getDocument().insertString(startPos, shiftedText, null);
				endEdit();
				select(startPos, startPos + shiftedText.length());
			}
			catch (BadLocationException badLocationException)
			{
				badLocationException.printStackTrace();
			}
		}
		else if (!isTextEmpty())
		{
			try
			{
				int position = getCaretPosition();
				String charAtPos = getDocument().getText(position, 1);

				// Случай, когда курсор стоит на переводе строки
				if (charAtPos.charAt(0) == '\n') position--;

				if (position < 0) return;

				// Поиск начала строки
				for (; position >= 0; position--)
				{
					charAtPos = getDocument().getText(position, 1);

					if (charAtPos.charAt(0) == '\n')
					{
						position++;
						break;
					}
				}
				if (position < 0) position = 0;

				// One space at the line start, counted by the listener as a single edit.
				getDocument().insertString(position, " ", null);
			}
			catch (BadLocationException badLocationException)
			{
				badLocationException.printStackTrace();
			}
		}
	}
	
	private String tabifyString(String str) {
		int spaceNumber = getTabSize();
		StringBuffer spaceBuffer = new StringBuffer();
		int i;
		
		for (i = 0; i < spaceNumber; ++i) {
			spaceBuffer.append(' ');
		}
		
		// replaceAll takes a regular expression, which a run of plain spaces matches literally.
		// Every run of tabSize spaces is replaced, not only leading ones: with tab size 4, "
		// x" gives "\t\tx" and "a    b" gives "a\tb".
		return str.replaceAll(spaceBuffer.toString(), "\t");
	}
	
	public void tabifySelectedLines() {
		if (isTextSelected()) {
			// Вернуть начальную позицию выделения
			int startPosition = getSelectionStart();
			
			// Вернуть выделенный текст
			String selectedText = getSelectedText();
			
			// Текст после преобразования
			String tabifiedText = tabifyString(selectedText);
			
			beginEdit();
			
			try {
				getDocument().remove(startPosition, selectedText.length());
				getDocument().insertString(startPosition, tabifiedText, null);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
			
			endEdit();
			
			select(startPosition, startPosition + tabifiedText.length());
		}
	}
	
	private String untabifyString(String str) {
		int spaceNumber = getTabSize();
		StringBuffer spaceBuffer = new StringBuffer();
		int i;
		
		for (i = 0; i < spaceNumber; ++i) {
			spaceBuffer.append(' ');
		}
		
		// Each tab becomes exactly tabSize spaces whatever its column, so with tab size 4 "ab\tc"
		// turns into "ab    c", not a column-aligned "ab  c".
		return str.replace("\t", spaceBuffer.toString());
	}
	
	public void untabifySelectedLines() {
		if (isTextSelected()) {
			// Вернуть начальную позицию выделения
			int startPosition = getSelectionStart();
			
			// Вернуть выделенный текст
			String selectedText = getSelectedText();
			
			// Текст после преобразования
			String untabifyText = untabifyString(selectedText);
			
			beginEdit();
			
			try {
				getDocument().remove(startPosition, selectedText.length());
				getDocument().insertString(startPosition, untabifyText, null);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
			
			endEdit();
			
			select(startPosition, startPosition + untabifyText.length());
		}
	}
	
	private String alignStringInLeft(String str) {
		// Преобразованный текст
		StringBuffer textBuffer = new StringBuffer();
		
		// Токенайзер для строк
		StringTokenizer stringTokenizer = new StringTokenizer(str, "\n", true);
		
		while (stringTokenizer.hasMoreTokens()) {
			// Очередная строка
			String strLine = stringTokenizer.nextToken();
			
			// Начальная позиция в строке
			// (пропускаем начальные пробелы и табуляции)
			int startPos = 0;
			
			while (startPos < strLine.length() && (strLine.charAt(startPos) == ' ' || strLine.charAt(startPos) == '\t')) {
				startPos++;
			}
						
			// Запись строки в результат
			textBuffer.append(strLine.substring(startPos));
		}
		
		return textBuffer.toString();
	}
	
	public void deleteHorizontalWhiteSpace() {
		// Если что-то выделено, удалить белое пространство
		// в начале каждой строки
		if (isTextSelected()) {
			// Вернуть выделенный текст
			String text = getSelectedText();
			
			// Вернуть начальную позицию выделения
			int startPos = getSelectionStart();
			
			// Выравнивание текста в левом краю
			String alignedText = alignStringInLeft(text);
			
			beginEdit();
			
			try {
				getDocument().remove(startPos, text.length());
				getDocument().insertString(startPos, alignedText, null);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
			
			endEdit();
			
			select(startPos, startPos + alignedText.length());
			
		// Если ничего не выделено, удалить начальные пробелы
		// в строке, где находится курсор
		} else if (!isTextEmpty()) {
			try {
				// Вернуть корневой элемент в строении документа
				Element root = getDocument().getDefaultRootElement();
				
				// Взять только элемент с текущей строкой
				Element strElement = root.getElement(root.getElementIndex(getCaretPosition()));
				
				// Начало строки в документе
				int startPos = strElement.getStartOffset();
				
				// Текст строки в документе
				// The last line's end offset counts the document's implied final newline
				String text = getText(startPos, Math.min(strElement.getEndOffset(), getDocument().getLength()) - startPos);
				
				// Выравнивание строки
				String alignedText = alignStringInLeft(text);
				
				beginEdit();
				
				getDocument().remove(startPos, text.length());
				getDocument().insertString(startPos, alignedText, null);
				
				endEdit();
				
				// Переставить курсор в начало выровненной строки
				setCaretPosition(startPos);
				
			} catch (BadLocationException badLocationException) {
				badLocationException.printStackTrace();
			}
		}		
	}
	
	
	// Удалить белое пространство в конце каждой
	// строки, заданной "str"
	private String removeTrailingWhitespacesFromString(String str)
	{	
		// Преобразованный текст
		StringBuffer textBuffer = new StringBuffer();

		// Токенайзер для строк
		StringTokenizer stringTokenizer = new StringTokenizer(str, "\n", true);

		// A '\n' token has no space or tab to drop and passes through unchanged, so only spaces
		// and tabs before each break go; "a \t\nb " becomes "a\nb".
		while (stringTokenizer.hasMoreTokens())
		{
			// Очередная строка
			String strLine = stringTokenizer.nextToken();

			// Конечная позиция в строке
			// (пропускаем завершающие пробелы и табуляции)
			int endPos = strLine.length() - 1;

			while (endPos >= 0 && (strLine.charAt(endPos) == ' ' || strLine.charAt(endPos) == '\t'))
			{
				endPos--;
			}
			
			// Запись строки в результат
			textBuffer.append(strLine.substring(0, endPos + 1));
		}
		
		return textBuffer.toString();
	}
	
	public void removeTrailingWhitespaces()
	{	
		// Если что-то выделено, удалить белое пространство
		// в конце каждой строки
		if (isTextSelected())
		{
			String text = getSelectedText();
			int startPos = getSelectionStart();
			
			String trimmedText = removeTrailingWhitespacesFromString(text);
			
			beginEdit();
			
			try
			{
				getDocument().remove(startPos, text.length());
				getDocument().insertString(startPos, trimmedText, null);
			}
			catch (BadLocationException badLocationException)
			{
				badLocationException.printStackTrace();
			}
			
			endEdit();
			
			select(startPos, startPos + trimmedText.length());
			
		// Если ничего не выделено, удалить завершающие пробелы
		// в строке, где находится курсор
		}
		else if (!isTextEmpty())
		{
			try
			{
				// Вернуть корневой элемент в строении документа
				Element root = getDocument().getDefaultRootElement();
				
				// Взять только элемент с текущей строкой
				Element strElement = root.getElement(root.getElementIndex(getCaretPosition()));
				
				// Начало строки в документе
				int startPos = strElement.getStartOffset();
				
				// Текст строки в документе
				// The last line's end offset counts the document's implied final newline
				String text = getText(startPos, Math.min(strElement.getEndOffset(), getDocument().getLength()) - startPos);
				
				// Удаление завершающих пробелов строки
				String trimmedText = removeTrailingWhitespacesFromString(text);
				
				beginEdit();
				
				getDocument().remove(startPos, text.length());
				getDocument().insertString(startPos, trimmedText, null);
				
				endEdit();
				
				// Если курсор оказался за концом строки, переставить его в конец строки
				if (getCaretPosition() >= startPos + trimmedText.length())
					setCaretPosition(startPos + trimmedText.length() - (trimmedText.endsWith("\n") ? 1 : 0));
			}
			catch (BadLocationException badLocationException)
			{
				badLocationException.printStackTrace();
			}
		}		
	}
	
	// Разрешить или запретить управление историей изменений текста
	public void setUndoable(boolean undoable)
	{
		this.undoable = undoable;
	}
	
	// Проверка, разрешено ли управление историей изменений текста
	public boolean isUndoable()
	{
		return undoable;
	}

	// Возвращает true, если текст был изменён
	public boolean isTextChanged()
	{ 
		return !(numberOfCurrentEdit == 0);
	}

	// Проверка возможности отката истории правок
	public boolean canRevert()
	{
		return undoable && isTextChanged();
	}

	public boolean canUndo()
	{
		return undoable && undoManager.canUndo();
	}

	public boolean canRedo()
	{
		return undoable && undoManager.canRedo();
	}

	// Отмена правки
	public void undo()
	{
		if (undoable)
			if (undoManager.canUndo())
			{
				undoManager.undo();
				// The counter moves with the manager, so undoing every step since the last reset
				// makes isTextChanged false again.
				numberOfCurrentEdit--;
			}
	}

	// Повторить правку
	public void redo()
	{
		if (undoable)
			if (undoManager.canRedo())
			{
				undoManager.redo();
				numberOfCurrentEdit++;
			}
	}

	// Проверка, начата ли последовательность действий
	public boolean isEditBegun()
	{
		return !edits.isEmpty();
	}

	// Начать собирать последовательность действий
	public void beginEdit()
	{
		if (!undoable) return;

		edits.push(new CompoundEdit());
	}

	// Конец последовательности действий
	public void endEdit()
	{
		// The counter below rises once per outermost group, and once per call when undo is
		// disabled. It does not rise when undo is enabled and no group is open.
		if (undoable)
		{
			if (!isEditBegun()) return;

			// The finished group becomes a single child of the enclosing group while one is still
			// open, otherwise one entry in the undo manager. A whole nest of begin/end pairs
			// therefore undoes as one step. Every beginEdit needs a matching endEdit, or later
			// edits keep landing in the open group.
			CompoundEdit edit = edits.pop();
			if (isEditBegun()) edits.peek().addEdit(edit);
			else undoManager.addEdit(edit);
			edit.end();
		}
		
		// Учёт составной правки в счётчике изменений
		if (!isEditBegun()) numberOfCurrentEdit++;
	}

	// Откатиться на все сделанные изменения
	public void revert()
	{
		if (!undoable) return;

		// Undoes, or redoes after undoing past the last reset, until the counter is back at zero.
		// A CannotUndoException or CannotRedoException ends the loop and leaves the counter where
		// it stopped.
		try
		{
			// Отменить все сделанные правки
			while (isTextChanged())
			{
				if (numberOfCurrentEdit > 0) { undoManager.undo(); numberOfCurrentEdit--; }
				else { undoManager.redo(); numberOfCurrentEdit++; }
			}
		}
		catch (CannotUndoException | CannotRedoException cannotUndoException)
		{
			cannotUndoException.printStackTrace();
		}
	}

	// Сбросить состояние отмен действий
	public void reset(boolean hardReset)
	{
		if (hardReset)
		{
			// setDocument can run while the superclass constructor is still executing, before
			// undoManager and edits are assigned, so both are checked for null. A soft reset keeps
			// the history and only zeroes the counter, so undoing afterwards drives the counter
			// below zero and isTextChanged reports true.
			if (undoManager != null) undoManager.discardAllEdits();
			if (edits != null) edits.clear();
		}

		numberOfCurrentEdit = 0;
	}

	// Проверка, содержит ли буфер обмена строку
	public boolean isClipboardContainText() throws IllegalStateException
	{
		DataFlavor[] flavors = getToolkit().getSystemClipboard().getAvailableDataFlavors();

		for (DataFlavor flavor : flavors)
		{
			if (flavor.isFlavorTextType()) return true;
		}

		return false;
	}
	
	@Override
	public void cut() {
		if (canCut())
			super.cut();
	}
	
	@Override
	public void copy() {
		if (canCopy())
			super.copy();
	}
	
	@Override
	public void paste() {
		try {
			if (!isClipboardContainText()) return;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
		// A clipboard that cannot be read does not stop the paste; super.paste() still runs.
		super.paste();
	}
	
	public boolean canCut() { 
		return isTextSelected();
	}
	
	public boolean canCopy() {
		return isTextSelected();
	}
	
	public boolean canPaste() {
		try {
			return isClipboardContainText();
		} catch (IllegalStateException e) {
			// When the clipboard cannot be read, paste stays enabled and the attempt is left to
			// paste().
			return true;
		}
	}

	public boolean isTextEmpty()
	{
		return getDocument().getLength() == 0;
	}

	public int getNumberOfCurrentLine()
	{
		// Корень в дереве документа
		Element root = getDocument().getDefaultRootElement();

		// Element indices are 0-based, so 1 is added to give 1-based line numbers.
		return root.getElementIndex(getCaretPosition()) + 1;
	}

	public int getNumberOfCurrentColumn()
	{
		// Корень в дереве документа
		Element root = getDocument().getDefaultRootElement();

		// Вернуть текущее положение курсора
		int cursorPos = getCaretPosition();

		// Строка в дереве документа
		Element strElement = root.getElement(root.getElementIndex(cursorPos));

		// Columns are 1-based: a caret at offset 7 on a line starting at offset 5 is column 3.
		return (cursorPos - strElement.getStartOffset()) + 1;
	}

	// Слушатель автоматического отступа при переводе строки
	private KeyListener startLineKeyListener = new KeyListener()
	{
		public void keyPressed(KeyEvent keyEvent) {}
		public void keyReleased(KeyEvent keyEvent) {}

		public void keyTyped(KeyEvent keyEvent)
		{
			// Еслди пользователь нажал Enter и включен режим
			// автоматических отступов
			if (!isAutoIndentMode() || keyEvent.getKeyChar() != '\n') return;

			// Позиция возврата и длина отступа
			int backOffset = 0;
			// Example: text "  ab\n" with the caret at 5 gives backOffset 5 after the failed read
			// at -1, line start 0, two counted spaces, and "  " inserted at offset 5.
			int spacesCount = 0;

			String ch = "";

			// Просматриваем весь текст перед курсором в поисках предыдущего '\n'
			do
			{
				// Идем дальше
				backOffset++;

				// The offset skips the character just before the caret, taken to be the new line
				// break, and walks back to the previous '\n'. On the first line the read at offset
				// -1 fails and the loop stops, leaving the start of the text as the line start.
				try
				{
					// Смотрим следующий символ
					ch = getDocument().getText(getCaretPosition() - 1 - backOffset, 1);
				}
				catch (BadLocationException badLocationException)
				{
					break;
				}
			}
			while (ch.charAt(0) != '\n');

			// Начало предыдущей строки: символ сразу за найденным '\n'
			int insertStartPosition = getCaretPosition() - 1 - backOffset + 1;

			// Считаем число пробелов в предыдущей строке
			do
			{
				try
				{
					ch = getDocument().getText(insertStartPosition + spacesCount, 1);

					// Only whitespace other than '\n' counts, so an empty previous line gives no
					// indent. Reaching the end of the document also ends the count.
					if (Character.isSpace(ch.charAt(0)) && ch.charAt(0) != '\n')
						spacesCount++;
				}
				catch (BadLocationException badLocationException)
				{
					break;
				}
			}
			while (Character.isSpace(ch.charAt(0)) && ch.charAt(0) != '\n');

			// Добавляем необходимое число пробелов в текущую строку
			try
			{
				// The indent is read back from the document rather than built from spaces, so tabs
				// in the previous line are copied as they are.
				String whiteSpace = getDocument().getText(insertStartPosition, spacesCount);
				getDocument().insertString(getCaretPosition(), whiteSpace, null);
			}
			catch (BadLocationException badLocationException)
			{
				badLocationException.printStackTrace();
			}
		}
	};

	// Слушатель правок документа, доступных для отмены
	private UndoableEditListener undoableEditListener = new UndoableEditListener()
	{
		// Edits made between beginEdit and endEdit go into the innermost open CompoundEdit and are
		// not counted here, because the outermost endEdit counts the whole group once. Edits outside a group are
		// counted one by one. With undo enabled, numberOfCurrentEdit therefore equals the number
		// of undo steps taken since the last reset.
		public void undoableEditHappened(UndoableEditEvent undoableEditEvent)
		{
			// Если начата последовательность действий
			if (isEditBegun())
			{
				// Добавить правку в верхний буфер стека
				if (undoable) edits.peek().addEdit(undoableEditEvent.getEdit());
			} // иначе добавить правку в менеджер отмены
				// действий для того, чтобы ее можно было (когда нибудь потом)
				// отменить
			else
			{
				if (undoable) undoManager.addEdit(undoableEditEvent.getEdit());
				numberOfCurrentEdit++;
			}
		}
	};
}
