/*
 * Builds a Swing panel for composing an EL expression from a variables tree, an add-variable
 * button, three grids of operator buttons and a text area that holds the expression. Operator
 * clicks and variable insertions both go through addExpression. When the caret is outside an open
 * "${...}", addExpression wraps the new text in "${" and "}"; otherwise it inserts the text at the
 * caret. Each caret move re-runs checkOperatorButtons, which enables the BOOL-tagged operator
 * buttons only while the caret is inside such a pair. Every text edit notifies the ChangeListeners
 * registered through addChangeListener.
 */
package com.m7.wide.jsp.el;

import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.jsp.JSPResourceUtil;
import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.jstudio.bind.VariablesTree;
import com.m7.wide.jstudio.bind.VariablesTreeFilter;
import com.m7.wide.jstudio.bind.VariablesTreeModel;
import com.m7.wide.mldoc.Document;
import com.m7.wide.webapp.ValueReference;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 *
 * UI Logic class for adding/editing expressions within EL tags.
 *
 */
public class ElExpressionPanel extends JPanel {
	private VariablesTree mVariablesTree;
	private JButton mAddVariable;
	private JTextArea mExpression;
	/**
	 * Buttons built from rows tagged BOOL, which here means every logical and mathematical
	 * operator; checkOperatorButtons switches them on and off together.
	 */
	private List mBoolButtons = new ArrayList();
	private List mUnaryButtons = new ArrayList();

	/**
	 * Third-column tags in the operator tables; addOperators uses them to put each button into
	 * mBoolButtons or mUnaryButtons.
	 */
	private static final String BOOL = "BOOL";
	private static final String UNARY = "UNARY";

	//booleans
	private static final String[][] LOGICAL_OPERATORS =
		{
			{ "&&", "and", BOOL },
			{ "||", "or", BOOL },
			{ ">", "gt", BOOL },
			{ "<", "lt", BOOL },
			{ ">=", "ge", BOOL },
			{ "<=", "le", BOOL },
			{ "==", "eq", BOOL },
			{ "!=", "ne", BOOL }};

	//math
	private static final String[][] MATHMATICAL_OPERATORS =
		{
			{ "+", null, BOOL },
			{ "-", null, BOOL },
			{ "*", null, BOOL },
			{ "/", "div", BOOL },
			{ "%", "mod", BOOL }};

	//unary - single expression
	private static final String[][] UNARY_OPERATORS =
		{
			{ "empty", null, UNARY },
			{ "-", null, UNARY },
			{ "!", "not", UNARY }};

	/**
	 * Image loaded through ImageCache with ResourceKeys.baseClass() and used as the add-variable
	 * button's icon.
	 */
	private static final String DOWN_ICON = "images/down.gif";

	/**
	 * Constructor for the ElExpressionPanel object
	 *
	 * @param document	The document whose variables are shown in the variables tree.
	 * @param filter	The filter for the variables tree.
	 */
	public ElExpressionPanel(Document document, VariablesTreeFilter filter) {
		// Grid layout: column 0 holds the variables label (row 0), the tree (rows 1 to 9) and the
		// add button (row 10). Column 1 holds the operator labels and panels in rows 0 to 5. Rows
		// 11 and 12 span both columns and hold the expression label and text area.
		super(new GridBagLayout());

		//variable label
		JLabel variablesLabel =
			new JLabel(
				JSPResourceUtil.getInstance().getMessage(
					ResourceKeys.baseName(),
					"expression.variable"));
		add(
			variablesLabel,
			new GridBagConstraints(
				0,
				0,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(5, 5, 0, 5),
				0,
				0));
		//variable tree
		VariablesTreeModel model = new VariablesTreeModel(document, filter);
		mVariablesTree = new VariablesTree(model);
		// Sets the tree's preferred scroll height to twelve rows.
		mVariablesTree.setVisibleRowCount(12);
		add(
			new JScrollPane(mVariablesTree),
			new GridBagConstraints(
				0,
				1,
				1,
				9,
				1.0,
				1.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(3, 5, 0, 5),
				0,
				0));
		// A double press on the tree inserts the selected variable, just as the add button does.
		mVariablesTree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.getClickCount() == 2) {
					addVariable();
				}
			}
		});
		// Any selection change re-evaluates whether the add button can be used.
		mVariablesTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				variablesSelected();
			}
		});

		//add variable button
		Image downArrow = ImageCache.getImage(
			null, 
			DOWN_ICON, 
			ResourceKeys.baseClass());
		ImageIcon icon = new ImageIcon(downArrow);
		mAddVariable = new JButton(icon);
		add(
			mAddVariable,
			new GridBagConstraints(
				0,
				10,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(3, 5, 0, 5),
				0,
				0));
		mAddVariable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addVariable();
			}
		});

		//logical operators
		JLabel logicalLabel =
			new JLabel(
				JSPResourceUtil.getInstance().getMessage(
					ResourceKeys.baseName(),
					"expression.logical.operators"));
		add(
			logicalLabel,
			new GridBagConstraints(
				1,
				0,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(5, 5, 0, 5),
				0,
				0));
		// Zero rows with 8 / 2 = 4 columns lays the eight logical operators out as two rows of
		// four. The math panel and the unary panel each use a single row (5 and 3 columns).
		JPanel logicalPanel = new JPanel(new GridLayout(0, LOGICAL_OPERATORS.length / 2, 5, 5));
		add(
			logicalPanel,
			new GridBagConstraints(
				1,
				1,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(3, 5, 0, 5),
				0,
				0));
		addOperators(logicalPanel, LOGICAL_OPERATORS);

		//mathmatical operators
		JLabel mathmaticalLabel =
			new JLabel(
				JSPResourceUtil.getInstance().getMessage(
					ResourceKeys.baseName(),
					"expression.mathmatical.operators"));
		add(
			mathmaticalLabel,
			new GridBagConstraints(
				1,
				2,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(5, 5, 0, 5),
				0,
				0));
		JPanel mathmaticalPanel = new JPanel(new GridLayout(0, MATHMATICAL_OPERATORS.length, 5, 5));
		add(
			mathmaticalPanel,
			new GridBagConstraints(
				1,
				3,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(3, 5, 0, 5),
				0,
				0));
		addOperators(mathmaticalPanel, MATHMATICAL_OPERATORS);

		//unary operators
		JLabel unaryLabel =
			new JLabel(
				JSPResourceUtil.getInstance().getMessage(
					ResourceKeys.baseName(),
					"expression.unary.operators"));
		add(
			unaryLabel,
			new GridBagConstraints(
				1,
				4,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(5, 5, 0, 5),
				0,
				0));
		JPanel unaryPanel = new JPanel(new GridLayout(0, UNARY_OPERATORS.length, 5, 5));
		add(
			unaryPanel,
			new GridBagConstraints(
				1,
				5,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(3, 5, 0, 5),
				0,
				0));
		addOperators(unaryPanel, UNARY_OPERATORS);

		//expression area
		JLabel expressionLabel =
			new JLabel(
				JSPResourceUtil.getInstance().getMessage(
					ResourceKeys.baseName(),
					"expression.expression"));
		add(
			expressionLabel,
			new GridBagConstraints(
				0,
				11,
				2,
				1,
				0.0,
				0.0,
				GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 5, 0, 5),
				0,
				0));
		mExpression = new JTextArea();
		mExpression.setRows(3);
		mExpression.setWrapStyleWord(true);
		mExpression.setLineWrap(true);
		add(
			new JScrollPane(mExpression),
			new GridBagConstraints(
				0,
				12,
				2,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(3, 5, 5, 5),
				0,
				0));
		// Re-checks operator enablement on every caret move, including moves caused by setText and
		// setCaretPosition.
		mExpression.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent e) {
				checkOperatorButtons();
			}
		});
		// All three document notifications forward to expressionChanged, so listeners hear about
		// inserts, removals and attribute changes alike.
		mExpression.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				expressionChanged();
			}
			public void insertUpdate(DocumentEvent e) {
				expressionChanged();
			}
			public void removeUpdate(DocumentEvent e) {
				expressionChanged();
			}
		});
		//initialize
		variablesSelected();
		checkOperatorButtons();
	}

	/**
	 * Method addChangeListener.
	 * 
	 * @param listener
	 */
	public void addChangeListener(final ChangeListener listener) {
		// listenerList is the listener registry inherited from JComponent; removeChangeListener
		// and expressionChanged share it.
		listenerList.add(ChangeListener.class, listener);
	}

	/**
	 * Method removeChangeListener.
	 * 
	 * @param listener
	 */
	public void removeChangeListener(final ChangeListener listener) {
		listenerList.remove(ChangeListener.class, listener);
	}

	/**
	 * Method expressionChanged.
	 */
	private void expressionChanged() {
		// A single ChangeEvent, with this panel as its source, is passed to every registered
		// listener in turn.
		ChangeEvent event = new ChangeEvent(this);
		ChangeListener[] listeners = listenerList.getListeners(ChangeListener.class);
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].stateChanged(event);
		}
	}

	/**
	 * Method getOpen.
	 * 
	 * @return String
	 */
	private String getOpen() {
		return "${";
	}

	/**
	 * Method getClose.
	 * 
	 * @return String
	 */
	private String getClose() {
		return "}";
	}

	/**
	 * Method addOperators.
	 * @param panel
	 * @param operators
	 */
	private void addOperators(final JPanel panel, final String[][] operators) {
		// In each row, column 0 is both the button label and the text that gets inserted, column 1
		// is the tooltip (null where an operator has no word form), and column 2 is the tag.
		for (int i = 0; i < operators.length; i++) {
			String text = operators[i][0];
			String tooltip = operators[i][1];
			boolean isBool = BOOL.equals(operators[i][2]);

			JButton button = new JButton(text);
			button.setToolTipText(tooltip);
			button.setMargin(new Insets(2, 4, 2, 4));
			panel.add(button);

			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Reads the label from the event source, so each listener inserts the text of
					// the button that was clicked.
					JButton button = (JButton) e.getSource();
					addExpression(button.getText());
				}
			});

			if (isBool) {
				mBoolButtons.add(button);
			} else {
				mUnaryButtons.add(button);
			}
		}
	}

	/**
	 * Method variablesSelected.
	 */
	private void variablesSelected() {
		ValueReference val = mVariablesTree.getSelectedValRef();
		boolean valid = (val != null);
		// The add button is enabled only while the tree's selection resolves to a ValueReference.
		mAddVariable.setEnabled(valid);
	}

	/**
	 * Method addVariable.
	 */
	private void addVariable() {
		ValueReference val = mVariablesTree.getSelectedValRef();
		if (val != null) {
			// Inserts the reference's string form, then re-checks the operator buttons for the new
			// caret position.
			addExpression(val.toString());
			checkOperatorButtons();
		}
	}

	/**
	 * Looks for ${..} up to the caret and returns true 
	 * if the cursor is within those delimimters.
	 * 
	 * @return boolean
	 */
	private boolean isWithinBraces() {
		boolean within = false;
		int pos = mExpression.getCaretPosition();
		String text = mExpression.getText();
		// Finds the last "${" that starts at or before the caret.
		int openIndex = text.lastIndexOf(getOpen(), pos);
		if (openIndex < 0)
			;
		else {
			// Finds the last "}" that starts before the caret. The caret counts as inside when no
			// such "}" follows the open and the caret sits past the "{". For example, "${a" with
			// the caret at 3 gives open 0 and close -1, so it is inside. "${a} x" with the caret
			// at 6 finds close 3, which is greater than 0, so it is outside. "${a" with the caret
			// at 1 fails because 1 > 1 is false.
			int endIndex = text.lastIndexOf(getClose(), pos - 1);
			if ((endIndex < openIndex) && (pos > ((openIndex + getOpen().length()) - 1))) {
				within = true;
			}
		}
		return within;
	}

	/**
	 * Check the boolean operator buttons.  If the caret is not within braces,
	 * disable them.
	 */
	private void checkOperatorButtons() {
		// Only the BOOL buttons are toggled here; the unary buttons keep whatever enabled state
		// they already have.
		boolean enableBool = isWithinBraces();
		Iterator iter = mBoolButtons.iterator();
		while (iter.hasNext()) {
			JButton button = (JButton) iter.next();
			button.setEnabled(enableBool);
		}
	}

	/**
	 * Adds either a word or an operator to the current expression.
	 * If no braches are around the expression, then add them.
	 * If braces already exist, then add the expression within them.
	 * If the expression is not empty, then add the new one to end
	 * at the char location of the caret.
	 * 
	 * @param text
	 */
	private void addExpression(String text) {
		StringBuffer buf = new StringBuffer();
		int caretPosition;
		// Outside braces the new text is wrapped and the caret offset is placed just before the
		// added "}". For example, "x" becomes "${x}" with offset 3. Inside braces the offset is
		// simply the text length.
		if (!isWithinBraces()) {
			buf.append(getOpen());
			buf.append(text);
			buf.append(getClose());
			caretPosition = text.length() + getOpen().length();
		} else {
			buf.append(text);
			caretPosition = text.length();
		}

		// With existing text, the new piece is spliced in at the caret with a leading space. For
		// example, adding "&&" to "${a}" with the caret at 3 gives "${a &&}", and the caret lands
		// at 2 + 3 + 1 = 6, right after "&&".
		if (mExpression.getText().length() > 0) {
			String existing = mExpression.getText();
			int pos = mExpression.getCaretPosition();
			// If the caret reports -1, the insertion point falls back to just before a trailing
			// "}" or, failing that, to the end of the text.
			if (pos == -1) {
				pos = existing.endsWith(getClose()) ? (existing.length() - 1) : existing.length();
			}
			buf.insert(0, " ");
			buf.insert(0, existing.substring(0, pos));
			buf.append(existing.substring(pos, existing.length()));
			caretPosition += pos + 1;
		}

		// Replacing the whole text fires the document listeners, so change listeners are notified.
		// The caret listener then runs on the new caret position.
		mExpression.setText(buf.toString());
		mExpression.setCaretPosition(caretPosition);
		// Returns focus to the text area so the user can keep typing after clicking a button.
		mExpression.requestFocus();
	}
	
	/**
	 * Method isExpressionValid.
	 * 
	 * @return boolean
	 */
	public boolean isExpressionValid() 
	{
		// Checks only that the text is non-empty; the EL syntax is not examined.
		return mExpression.getText().length() > 0;
	}

	/**
	 * Gets the expression property (String).
	 *
	 * @return	The expression value.
	 */
	public String getExpression() {
		return mExpression.getText();
	}

	/**
	 * Sets the expression property (String).
	 * 
	 * @param expression the text to set
	 */
	public void setExpression(String expression) {
		// The argument must not be null, because it is trimmed before use.
		expression = expression.trim();
		mExpression.setText(expression);
		if (expression.endsWith(getClose())) {
			// Places the caret before the final "}" so that later insertions land inside the
			// braces and the operators become enabled. For example, "${a}" puts the caret at 3.
			mExpression.setCaretPosition(expression.length() - 1);
		}
		checkOperatorButtons();
	}
}
