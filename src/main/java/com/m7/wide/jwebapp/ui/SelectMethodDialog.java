/*
 * Shows a modal dialog where the user types a class name and picks one of that class's public
 * methods. Every edit of the text field reloads the list: the class is loaded through the web
 * application's class loader, its methods are filtered by the optional MethodFilter and sorted by
 * their labels. OK or a double click closes the dialog with a choice and anything else counts as
 * cancelled, after which the caller reads isCancelled and getSelectedMethod. The class loader is
 * taken on the first lookup and closed on dispose.
 */
package com.m7.wide.jwebapp.ui;

import com.bea.workshop.common.util.classloader.JarClassLoader;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.webapp.WebApp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A modal dialog to choose a public method of a class of a web application: the user types the
 * class name, and picks one of the class's methods that the filter accepts.
 */
public class SelectMethodDialog extends JDialog {

    private static final String TITLE = "Select Method";

    private JavaWebApp mWebApp;

    private JarClassLoader mLoader;

    private MethodFilter mFilter;

    private JTextField mClassName;

    private DefaultListModel mMethods = new DefaultListModel();

    private JList mMethodList;

    private JButton mOk;

    /**
     * Stays true unless OK or a double click closes the dialog, so the window's close box and
     * Cancel both count as cancelled.
     */
    private boolean mCancelled = true;

    /**
     * Decides which methods are offered.
     */
    public static interface MethodFilter {

        /**
         * @param m a public method of the class
         * @return true to offer it
         */
        boolean acceptMethod(Method m);
    }

    /**
     * @param webApp the web application whose class path holds the classes, a JavaWebApp
     * @param description the text shown above the class name
     */
    public SelectMethodDialog(WebApp webApp, String description) {
        // A null owner frame, and true makes the dialog modal, so setVisible(true) blocks until it
        // closes.
        super((Frame) null, TITLE, true);
        mWebApp = (JavaWebApp) webApp;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        mClassName = new JTextField(30);
        mClassName.setName("className");
        // Every insert or removal, including the removal and insert that setText makes, relists
        // the methods at once, so the list always follows the text.
        mClassName.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                loadMethods();
            }
            public void removeUpdate(DocumentEvent e) {
                loadMethods();
            }
            public void changedUpdate(DocumentEvent e) {
                loadMethods();
            }
        });
        mMethodList = new JList(mMethods);
        mMethodList.setName("methods");
        mMethodList.setVisibleRowCount(12);
        mMethodList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mMethodList.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index,
                                                          boolean selected, boolean focus) {
                // Renders each Method by its label instead of its toString, so rows read the way
                // the list is sorted.
                return super.getListCellRendererComponent(list, label((Method) value), index, selected, focus);
            }
        });
        mMethodList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // OK is enabled only while some method is selected.
                mOk.setEnabled(getSelectedMethod() != null);
            }
        });
        mMethodList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Closes as OK whenever a method is selected, even if the second click fell
                // outside the rows.
                if (e.getClickCount() == 2 && getSelectedMethod() != null) {
                    close(false);
                }
            }
        });
        mOk = new JButton(UIManager.getString("OptionPane.okButtonText"));
        mOk.setName("ok");
        // Starts disabled because the list starts empty with nothing selected.
        mOk.setEnabled(false);
        mOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close(false);
            }
        });
        JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
        cancel.setName("cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close(true);
            }
        });

        JPanel top = new JPanel(new BorderLayout(0, 5));
        top.add(new JLabel(description), BorderLayout.NORTH);
        top.add(mClassName, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(mOk);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(0, 5));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        content.add(top, BorderLayout.NORTH);
        content.add(new JScrollPane(mMethodList), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * @param filter decides which methods are offered; null offers every public method
     */
    public void setMethodFilter(MethodFilter filter) {
        mFilter = filter;
        // Relisting clears the list and with it any selection, so the filter should be set before
        // initMethod.
        loadMethods();
    }

    /**
     * Shows a class and selects one of its methods.
     *
     * @param className the name of the class
     * @param methodName the name of the method
     * @param jniParamTypes the parameter types in Class.getName() form ("int", "[I",
     * "[Ljava.lang.String;"); null selects the first method of that name
     */
    public void initMethod(String className, String methodName, List jniParamTypes) {
        // setText fires the document listener, which refills mMethods before the loop scans it;
        // the scan follows the sorted order, so with null types the first name match in label
        // order is selected.
        mClassName.setText(className);
        for (int i = 0; i < mMethods.size(); i++) {
            Method m = (Method) mMethods.get(i);
            // List.equals compares the names element by element, e.g. ["int",
            // "[Ljava.lang.String;"] matches m(int, String[]); when nothing matches, the selection
            // is left as it was.
            if (m.getName().equals(methodName)
                && (jniParamTypes == null || jniParamTypes.equals(paramTypeNames(m)))) {
                mMethodList.setSelectedIndex(i);
                mMethodList.ensureIndexIsVisible(i);
                return;
            }
        }
    }

    /**
     * @return the method chosen, or null when none is selected
     */
    public Method getSelectedMethod() {
        return (Method) mMethodList.getSelectedValue();
    }

    /**
     * @return false when the dialog was closed with OK (or a double click on a method), true
     * otherwise
     */
    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Closes the dialog and releases the class loader; the methods already listed stay usable.
     */
    public void dispose() {
        super.dispose();
        // Nulling the loader lets a later loadMethods take a fresh one from the web application.
        if (mLoader != null) {
            mLoader.close();
            mLoader = null;
        }
    }

    private void close(boolean cancelled) {
        mCancelled = cancelled;
        dispose();
    }

    /**
     * Lists the public methods of the class named in the text field that the filter accepts.
     */
    private void loadMethods() {
        // Cleared first, so an empty, unknown or unloadable name leaves the list empty.
        mMethods.clear();
        String name = mClassName.getText().trim();
        if (name.length() == 0) {
            return;
        }
        // One loader serves every lookup until dispose closes it.
        if (mLoader == null) {
            mLoader = mWebApp.getAppClassLoader();
        }
        Method[] methods;
        try {
            // initialize false loads the class without running its static initializers; getMethods
            // includes inherited public methods.
            methods = Class.forName(name, false, mLoader).getMethods();
        }
        catch (ClassNotFoundException ex) {
            return;
        }
        catch (LinkageError ex) {
            // A LinkageError, such as a dependency of the class that cannot be found, is treated
            // like an unknown name.
            return;
        }
        List accepted = new ArrayList();
        for (int i = 0; i < methods.length; i++) {
            if (mFilter == null || mFilter.acceptMethod(methods[i])) {
                accepted.add(methods[i]);
            }
        }
        // Sorting by label puts overloads next to each other; Collections.sort is stable, so
        // methods with equal labels keep the order getMethods gave.
        Collections.sort(accepted, new Comparator() {
            public int compare(Object a, Object b) {
                return label((Method) a).compareTo(label((Method) b));
            }
        });
        for (int i = 0; i < accepted.size(); i++) {
            mMethods.addElement(accepted.get(i));
        }
    }

    /**
     * Gives the Class.getName forms, e.g. "[I" for int[], that initMethod's jniParamTypes are
     * compared with.
     */
    private static List paramTypeNames(Method m) {
        Class[] types = m.getParameterTypes();
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].getName();
        }
        return Arrays.asList(names);
    }

    /**
     * @return "name(paramTypes) : returnType", with the types' simple names
     */
    private static String label(Method m) {
        // Example: String substring(int, int) gives "substring(int, int) : String"; getSimpleName
        // drops packages, so two overloads can share a label.
        StringBuffer buf = new StringBuffer(m.getName()).append('(');
        Class[] types = m.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            buf.append(i > 0 ? ", " : "").append(types[i].getSimpleName());
        }
        return buf.append(") : ").append(m.getReturnType().getSimpleName()).toString();
    }
}
