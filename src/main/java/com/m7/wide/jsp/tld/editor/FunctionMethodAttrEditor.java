package com.m7.wide.jsp.tld.editor;

import com.m7.util.MethodSignatureParser;
import com.m7.util.ObjectUtil;
import com.m7.util.TypeUtil;
import com.m7.wide.Marker;
import com.m7.wide.jsp.JSPResourceUtil;
import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.jsp.tld.FunctionElem;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.jwebapp.ui.SelectMethodDialog;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagAttribute;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * {@code AttrEditor} which is responsible for editing function method attribute.
 *
 */
public class FunctionMethodAttrEditor extends DefaultAttrEditor {

    /**
     * The class name for the {@code function} method.
     */
    private String mClassName;

    /**
     * The signature for the {@code function} method.
     */
    private String mSignature;


    public FunctionMethodAttrEditor(DocumentElement elem, TagAttribute ta) {
        super(elem, ta);
    }

    /**
     * Gets the class name for the {@code function} method.
     *
     * @return the class name for the {@code function} method
     */
    public String getMethodClassName() {
        return mClassName;
    }

    /**
     * Gets the signature name for the {@code function} method.
     *
     * @return the signature for the {@code function} method
     */
    public String getMethodSignature() {
        return mSignature;
    }
    
    /**
     * Creates the editor component, which is a {@code JTextField} with special
     * customization. We override to make the text field non-editable.
     *
     * @return the editor component
     */
    @Override
    public JComponent createEditorComponent() {
        final JComponent comp = super.createEditorComponent();

        // The JTextField is only editable when displayed in the properties tables.
        if (isTableEditing() == false && comp instanceof JTextField) {
            ((JTextField)comp).setEditable(false);
        }

        return comp;
    }
    

    /**
     * Initializes the editor: the class name and signature are read from the
     * separate {@code function-class} and {@code function-signature} attributes
     * of the {@code <function>} tag, then the given value is passed on.
     *
     * @param av the attribute value
     */
    @Override
    public void initValue(AttributeValue av) {
        // The fields are reloaded from the element on every initValue, which replaces any value
        // chosen earlier in customEdit.
        final FunctionElem fctElem = (FunctionElem)getElement();
        mClassName = fctElem.getFunctionClass();
        mSignature = fctElem.getFunctionSignature();

        super.initValue(av);
    }

    /**
     * Sets the editor component value: if we have a class name and a signature,
     * the displayed value is the short class name followed by the method name.
     *
     * @param valueStr the default value
     */
    @Override
    protected void setEditorComponentValue(String valueStr) {
        // Both values are needed. For class "a.b.Util" and a signature naming method "max", the
        // text shown is "Util.max". Otherwise the raw value passed in is shown.
        if (mClassName!=null && mSignature!=null) {
            valueStr = ObjectUtil.getClassName(mClassName) + "." +
                new MethodSignatureParser(mSignature).getMethodName();
        }

        super.setEditorComponentValue(valueStr);
    }

    //==========================================================================
    // Editing
    //==========================================================================

    /**
     * We provide an implementation of {@code customEdit}.
     *
     * @return {@code true}
     */
    public boolean hasCustomEditor() {
        return true;
    }

    /**
     * Performs the custom editing. We use a {@code SelectMethodDialog} to
     * edit the method.
     *
     * @return the new attribute value which defines that tag attribute
     */
    public AttributeValue customEdit() {
        final String description = JSPResourceUtil.getInstance().getMessage(
            ResourceKeys.tldBaseName(), 
            "editor.functions.method.description");

        final SelectMethodDialog dialog =
            new SelectMethodDialog(getElement().getDocument().getWebApp(), description);

        // Takes into account that only static functions are accepted.
        dialog.setMethodFilter(new SelectMethodDialog.MethodFilter() {
            // Only static methods are offered, since TLD functions must be static.
            public boolean acceptMethod(final Method method) {
                return Modifier.isStatic(method.getModifiers());
            }
        });

        // Preselects the current method in the dialog when a class is already known.
        if (mClassName != null) {
            final MethodSignatureParser msp = new MethodSignatureParser(mSignature);

            final String[] jniParamTypes = msp.getJniParameterTypes();
            // When there are no parameter types, null is passed instead of a list.
            final List parameters =
                jniParamTypes != null ? Arrays.asList(jniParamTypes) : null;

            dialog.initMethod(mClassName, msp.getMethodName(), parameters);
        }

        dialog.setVisible(true);

        // On cancel the method returns null and both fields keep their previous values.
        if (dialog.isCancelled() == true) {
            return null;
        }

        // Builds the method signature.
        final Method method = dialog.getSelectedMethod();

        // This is the class that declares the method, which may differ from the class browsed in
        // the dialog.
        mClassName = method.getDeclaringClass().getName();

        // Builds "returnType name(type1, type2)". For static int max(int a, int b) this has the
        // form "int max(int, int)".
        final StringBuffer strBuf = new StringBuffer();
        strBuf.append(TypeUtil.jniToSignatureName(method.getReturnType().getName()));
        strBuf.append(' ');
        strBuf.append(method.getName());
        strBuf.append('(');

		final Class[] paramTypes = method.getParameterTypes();
        for (int i=0,n=paramTypes.length;i<n;i++) {
            if (i != 0) {
                strBuf.append(", "); //NON-NLS-1$
            }
            strBuf.append(TypeUtil.jniToSignatureName(paramTypes[i].getName()));
        }

        strBuf.append(')');

        mSignature = strBuf.toString();

        // Only the signature becomes the attribute value. FunctionTagEditor reads the class name
        // through getMethodClassName.
        return new AttributeValue(mSignature);
    }
    
    //==========================================================================
    // Navigation
    //==========================================================================

    /**
     * The function method is navigable.
     *
     * @return {@code true}
     */
    public boolean isNavigable() {
        return true;
    }

    /**
     * The value is navigable only if the function has a class name.
     *
     * @return {@code true} if a function class is defined
     */
    public boolean isValueNavigable() {
        return ((FunctionElem)getElement()).getFunctionClass() != null;
    }

    /**
     * Performs the navigation: we rely on the element to get the class and method
     * information helping us to create the marker.
     */
    @Override
    public void navigateAttr() {
        final FunctionElem fctElem = (FunctionElem)getElement();

        final String className = fctElem.getFunctionClass();
        // Without a function class there is nothing to open, so navigation does nothing.
        if (className == null) {
            return;
        }
        final MethodSignatureParser msp =
            new MethodSignatureParser(fctElem.getFunctionSignature());

        // The marker opens the Java source at the class and method named in the signature.
        final Marker marker = new Marker("java", fctElem.getDocument().getWebApp()); //NON-NLS-1$
        marker.setAttributeValue("java.class", className);
        marker.setAttributeValue("java.method", msp.getMethodName());
        marker.open();
    }
    
}//end of class
