package normeto;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * <code>OpenList</code> is a <code>JList</code> coupled with a 
 * <code>JTextField</code>. The <code>JTextField</code> shows the 
 * value selected in the <code>JList</code>, and typing in it selects 
 * the first list entry beginning with the typed text.
 * There is a title for the list.
 */
public class OpenList extends JPanel implements ListSelectionListener {

	//****************************************************************
	// PROPERTIES -----------------------------------------------------
	//****************************************************************
	protected JLabel m_title;
	protected JTextField m_text;
	protected JList m_list;
	protected JScrollPane m_scroll;
	
	private boolean fixedSelectedValue = false;
	private boolean autoSelectingMode = true;
	
	//****************************************************************
	// CONSTRUCTOR ----------------------------------------------------
	//****************************************************************
	/**
	 * Constructs an OpenList with the given title and an empty list.
	 */
	public OpenList(String title) {
		this(title, null);
	}
	
	/**
	 * Constructs an OpenList with the given title and the values "values" 
	 * in the list, sorted.
	 * @param values Values to add in the list. 
	 * 		If null, an empty list is created.
	 */
	public OpenList(String title, String[] values) {
		this(title, values, true);
	}
	
	/**
	 * Constructs an OpenList with the given title and the values "values" 
	 * in the list. 
	 * @param values Values to add in the list. 
	 * 		If null, an empty list is created.
	 * @param sortValues If true, the values are sorted before being put in the list.
	 */
	public OpenList(String title, String[] values, boolean sortValues) {
		super();
		
		// With no layout manager, children are placed only by doLayout() and the size methods
		// below, so they must stay in step with the components added here.
		this.setLayout(null);
		
		/* Creation of the title */
		m_title = new JLabel(title, JLabel.LEFT);
		add(m_title);

		/* Creation of the textField */
		m_text = new JTextField();
		// Linking the label to the text field lets the title's mnemonic move the focus into the
		// field.
		m_title.setLabelFor(m_text);
		add(m_text);
		
		if(values != null) {
			if(sortValues) {
				List<String> sortedList = new ArrayList<String>();
				for(int i = 0; i < values.length; i++) {
					sortedList.add(values[i]);
				}
				Collections.sort(sortedList);
				// The list holds a sorted copy, so the caller's array keeps its order.
				m_list = new JList(sortedList.toArray());
				// The text field starts with the first value after sorting, but no list row is
				// selected, so getSelectedValue() gives the field's text until the user picks a
				// row.
				if(!sortedList.isEmpty()) {
					m_text.setText(sortedList.get(0).toString());
				}
			} else {
				// JList(Object[]) builds its model over this array, so it is shown in the caller's
				// order.
				m_list = new JList(values);
				if(values.length > 0) {
					m_text.setText(values[0].toString());
				}
			}
		} else {
			m_list = new JList();
		}
		// Single selection keeps getSelectedValue() to a single entry for both the text field and
		// the selection listeners.
		m_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_list.setVisibleRowCount(6);
		m_list.addListSelectionListener(this);
		m_scroll = new JScrollPane(m_list);
		
		/* The KeyListener selects the matching entry while typing. */
		m_text.addKeyListener(textTypeListener);
		
		// The scroll pane, not the bare list, is the child added, so doLayout() sizes the scroll
		// pane.
		add(m_scroll);
	}
	
	//****************************************************************
	// PUBLIC METHODS  ------------------------------------------------
	//****************************************************************
	
	/**
	 * Set the text of the list title.
	 */
    public void setTitle(String title) {
    	m_title.setText(title);
	}
    
    /**
     * Returns the text of the list title.
     */
    public String getTitle() {
    	return m_title.getText();
	}
    
    /**
	 * Sets all the values of the list from an array.
	 * If the array is a String array and "sort" is true, the values are sorted.
	 * The first value is put in the text field.
	 */
	public void setListData(Object[] values, boolean sort) {
		// The test is on the array's runtime type: an Object[] holding only Strings is not sorted.
		if(values instanceof String[] && sort) {
			List<String> sortedList = new ArrayList<String>();
			for(int i = 0; i < values.length; i++) {
				sortedList.add((String)values[i]);
			}
			Collections.sort(sortedList);
			m_list.setModel(new AbstractListModel() {
				public int getSize() { 
					return sortedList.size(); 
				}
				public Object getElementAt(int index) {
					return sortedList.get(index);
		        }
			});
			if(!sortedList.isEmpty()) {
				m_text.setText(sortedList.get(0).toString());
			}
		} else {
			// A null array throws NullPointerException on values.length below.
			m_list.setListData(values);
			if(values.length > 0) {
				m_text.setText(values[0].toString());
			}
		}
	}
	
	/**
	 * Sets all the values of the list from a Vector.
	 * If the Vector holds Strings and "sort" is true, the values are sorted.
	 * The first value is put in the text field.
	 */
	public void setListData(Vector<?> values, boolean sort) {
		// An empty Vector goes to the unsorted branch, and only the first element is checked for
		// String, so later non-String elements make the cast throw ClassCastException.
		if(!values.isEmpty() && values.firstElement() instanceof String && sort) {
			List<String> sortedList = new ArrayList<String>();
			for(int i = 0; i < values.size(); i++) {
				sortedList.add((String)values.get(i));
			}
			Collections.sort(sortedList);
			m_list.setModel(new AbstractListModel() {
				public int getSize() { 
					return sortedList.size(); 
				}
				public Object getElementAt(int index) {
					return sortedList.get(index);
		        }
			});
			if(!sortedList.isEmpty()) {
				m_text.setText(sortedList.get(0).toString());
			}
		} else {
			m_list.setListData(values);
			if(!values.isEmpty()) {
				m_text.setText(values.get(0).toString());
			}
		}
	}
	
	/**
	 * Sets the list data model. If the model holds Strings and "sort" is true, 
	 * a sorted copy of its values is used instead.
	 * The first value of the given model is put in the text field.
	 */
	public void setModel(ListModel model, boolean sort) {
		// Only the first element is checked for String; a model that mixes types past index 0
		// makes the cast below throw ClassCastException.
		if(model.getSize() > 0 && model.getElementAt(0) instanceof String && sort) {
			final List<String> sortedList = new ArrayList<String>();
			for(int i = 0; i < model.getSize(); i++) {
				sortedList.add((String)model.getElementAt(i));
			}
			Collections.sort(sortedList);
			// The sorted copy is a snapshot, so later changes to the given model do not reach the
			// list.
			m_list.setModel(new AbstractListModel() {
				public int getSize() { 
					return sortedList.size(); 
				}
				public Object getElementAt(int index) {
					return sortedList.get(index);
		        }
			});
		} else {
			m_list.setModel(model);
		}
		// The text is taken from what the list shows, the sorted copy when sorting is on.
		if(model.getSize() > 0) {
			m_text.setText(m_list.getModel().getElementAt(0).toString());
		}
	}
	
	/**
	 * Returns the list data model.
	 */
	public ListModel getModel() {
		 return m_list.getModel();
	}
	
	/**
	 * Sets the selected index for this listbox. If 
	 * <code>index</code> is out of bounds, 
	 * then the selection is unchanged.
	 */
	public void setSelectedIndex(int index) {
		m_list.setSelectedIndex(index);
	}
	
    /**
     * Sets the number of visible rows displayed when
     * the list is drawn on screen.
     */
   	public void setVisibleRowCount(int visibleRowCount) {
   		m_list.setVisibleRowCount(visibleRowCount);
    }
   	
    /**
	 * Allows to change the selected value from the program. 
	 * The selected value in the list and the value in the JTextField are changed. 
	 */
	public void setSelectedValue(String value) {
		// The second argument scrolls the list to the value. A value absent from the list leaves
		// the selection as it was, but the text field is set anyway.
		m_list.setSelectedValue(value, true);
		m_text.setText(value);
	}
	
	/**
	 * Returns the selected value of the <code>OpenList</code>. 
	 * If the "fixedSelectedValue" option is true, it is the value selected 
	 * in the list; otherwise it is the content of the text field.
	 */
	public String getSelectedValue() {
		// When false, the result can be any typed text, even text that is in no list entry.
		if(fixedSelectedValue) {
			// When nothing is selected in the list, the text field holds the value.
			if(m_list.getSelectedValue() == null) {
				return m_text.getText();
			}
			return m_list.getSelectedValue().toString();
		} else {
			return m_text.getText();
		}
	}
	
	/**
	 * Returns true if the fixedSelectedValue property is true.
	 * If "fixedSelectedValue" is true, 
	 * the <code>getSelectedValue()</code> method returns the value 
	 * selected in the list instead of the content of the text field.
	 * 
	 * @return boolean The fixedSelectedValue property of the OpenList.
	 */
	public boolean isFixedSelectedValue() {
		return this.fixedSelectedValue;
	}

	/**
	 * Sets the fixedSelectedValue property of the OpenList.
	 * If "fixedSelectedValue" is true, the <code>getSelectedValue()</code> method 
	 * returns the value selected in the list instead of the content of the text field.
	 *  
	 * @param fixedSelectedValue The new value of fixedSelectedValue.
	 */
	public void setFixedSelectedValue(boolean fixedSelectedValue) {
		this.fixedSelectedValue = fixedSelectedValue;
	}
	
	/**
	 * Returns true if the auto option is true.
	 * When it is on, typing in the text field selects the first list entry 
	 * beginning with the typed text. 
	 * 
	 * @return boolean The auto option of the OpenList.
	 */
    public boolean isAutoSelectingMode() {
    	return autoSelectingMode;
    } 
	
    /**
     * Enables or disables the auto option of the OpenList. 
     * When a key is released, the KeyListener looks in the model of data 
     * if an entry begins with the String in the TextField. If it is, 
     * the list gets the selected value.
     * 
     * @param autoModeDetection The value to set the auto option to.
     */
    public void setAutoSelectingMode(boolean autoModeDetection) {
    	this.autoSelectingMode = autoModeDetection;
    }
    
    //****************************************************************
	// LISTENERS ------------------------------------------------------
	//****************************************************************

    /**
	 * The listener triggers when the selected value changes
	 * in the list. If the list has the focus, or a mouse press or drag 
	 * is selecting, the selected value is copied into the text field.
	 */
	public void valueChanged(ListSelectionEvent e) {
		/* Only selections made by the user in the list are copied. */
		
		if(m_list.hasFocus() || e.getValueIsAdjusting()) {
			// A mouse press selects its row before the focus it asks for arrives, and its events
			// are adjusting. Programmatic selections are not adjusting and arrive while another
			// component has the focus, so setSelectedValue and the typing listener do not
			// overwrite the text.
			Object selectedValue = m_list.getSelectedValue();
			if(selectedValue != null) {
				m_text.setText(selectedValue.toString());
			}
		}
	}

    /**
	 * The listener triggers when we type in the TextBox. If we are in the auto selecting 
	 * mode, the list looks for values begining with the content of the TextBox (it takes 
	 * the first one it finds).
	 */
	private KeyListener textTypeListener = new KeyListener() {
		
		/* When a key is typed. */
		public void keyTyped(KeyEvent e) {}
		
		/* When a key is released */
		public void keyReleased(KeyEvent e) {
			// The search runs on key release, after the field's text already includes the typed
			// character.
			if(autoSelectingMode) {
				String currentText = m_text.getText();
				ListModel entries = m_list.getModel();
				for(int i = 0; i < entries.getSize(); i++) {
					// Matching ignores case and takes the first prefix match in model order, so
					// with a sorted list it is the alphabetically first. An empty text field
					// matches the first entry, and entries must have a non-null toString().
					if(entries.getElementAt(i).toString().toLowerCase().startsWith(currentText.toLowerCase())) {
						// setSelectedValue fires valueChanged, but the text field has the focus,
						// so the list does not write back into the field and overwrite what the
						// user is typing.
						m_list.setSelectedValue(entries.getElementAt(i), true);
						break;
					}
				}
			}
		}
		
		/* When a key is pressed */
		public void keyPressed(KeyEvent e) {}
	};
    
    //****************************************************************
	// ACCESSIBILITY --------------------------------------------------
	//****************************************************************
	
	/**
	 * Sets the keycode to the label.
	 */
	public void setDisplayedMnemonic(char accelerator) {
		m_title.setDisplayedMnemonic(accelerator);
	}
	
	/**
	 * Sets the keycode to the label.
	 */
	public void setDisplayedMnemonic(int accelerator) {
		m_title.setDisplayedMnemonic(accelerator);
	}
	
	/**
	 * Sets the index of the mnemonic character in the label.
	 */
	public void setDisplayedMnemonicIndex(int mnemonicIndex) throws IllegalArgumentException {
		m_title.setDisplayedMnemonicIndex(mnemonicIndex);
	}

	//****************************************************************
	// LISTENER -------------------------------------------------------
	//****************************************************************
	
	/**
	 * Adds a listener to the panel.
	 */
	public void addListSelectionListener(ListSelectionListener listener) {
		// Listeners added here get list events for programmatic changes too, including the
		// selections the typing listener makes. Swing notifies the newest listener first, so
		// this panel's own listener is added again after them and copies the row first.
		m_list.removeListSelectionListener(this);
		m_list.addListSelectionListener(listener);
		m_list.addListSelectionListener(this);
	}
	
	/**
	 * Removes a listener from the panel.
	 */
	public void removeListSelectionListener(ListSelectionListener listener) {
		m_list.removeListSelectionListener(listener);
	}
	
	/**
	 * Allows to add keyListener to the component. 
	 * This can be very useful for example if you want to react
	 * to an event when the user types "enter." It listens to the textField.
	 */
	public void addKeyListener(KeyListener listener) {
		// This listener goes on the text field, not the panel, so key events reach callers only
		// while the field has the focus.
		m_text.addKeyListener(listener);
	}
	
	/**
	 * Allows to remove keyListener to the component. It listens to the textField.
	 */
	public void removeKeyListener(KeyListener listener) {
		m_text.removeKeyListener(listener);
	}
	
	//****************************************************************
	// GEOMETRY -------------------------------------------------------
	//****************************************************************
	public Dimension getPreferredSize() {
		Insets insets = getInsets();       
		Dimension dim1 = m_title.getPreferredSize();
		Dimension dim2 = m_text.getPreferredSize();
		Dimension dim3 = m_scroll.getPreferredSize();
		
		// The components are stacked vertically, so the width is the widest of the three and the
		// height is their sum.
		int width = Math.max(Math.max(dim1.width, dim2.width), dim3.width);
		int height = dim1.height+dim2.height+dim3.height;

		return new Dimension(width + insets.left + insets.right, 
				height + insets.top + insets.bottom);
	}
	
	public Dimension getMaximumSize() {
		Insets insets = getInsets();       
		Dimension dim1 = m_title.getMaximumSize();
		Dimension dim2 = m_text.getMaximumSize();
		Dimension dim3 = m_scroll.getMaximumSize();
		
		int width = Math.max(Math.max(dim1.width, dim2.width), dim3.width);
		// Maximum sizes are often Integer.MAX_VALUE, so the sums are made in long and capped at
		// Integer.MAX_VALUE.
		long height = (long)dim1.height+dim2.height+dim3.height;

		return new Dimension((int)Math.min(Integer.MAX_VALUE, (long)width + insets.left + insets.right), 
				(int)Math.min(Integer.MAX_VALUE, height + insets.top + insets.bottom));
	}
	
	public Dimension getMinimumSize() {
		Insets insets = getInsets();       
		Dimension dim1 = m_title.getMinimumSize();
		Dimension dim2 = m_text.getMinimumSize();
		Dimension dim3 = m_scroll.getMinimumSize();
		
		int width = Math.max(Math.max(dim1.width, dim2.width), dim3.width);
		int height = dim1.height+dim2.height+dim3.height;

		return new Dimension(width + insets.left + insets.right, 
				height + insets.top + insets.bottom);
	}

	public void doLayout() {
	      Insets insets = getInsets();
	      Dimension size = getSize();
	      
	      int x = insets.left;
	      int y = insets.top;
	      int width = size.width - insets.left - insets.right;
	      int height = size.height - insets.top - insets.bottom;

	      Dimension dim1 = m_title.getPreferredSize();
	      m_title.setBounds(x, y, width, dim1.height);
	      y += dim1.height;
	      
	      Dimension dim2 = m_text.getPreferredSize();
	      m_text.setBounds(x, y, width, dim2.height);
	      y += dim2.height;
	      
	      // Rows stack from the top inset; the list takes what remains. y already includes
	      // insets.top, so with a 200 px panel, insets 5/5 and title plus text 20 px each, y is 45
	      // and the list gets 200-5-45 = 150 px, ending at the bottom inset.
	      m_scroll.setBounds(x, y, width, height+insets.top-y);
	   }
}
