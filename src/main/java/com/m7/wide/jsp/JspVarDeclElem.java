/*
 * Works out which scripting variables a custom JSP tag declares. It loads the tag's TagExtraInfo
 * class through the web app's class loader and reflectively calls its getVariableInfo with a
 * TagData built from the tag's attributes. Each returned VariableInfo becomes a Variable whose
 * type is resolved against the document's imports and whose scope is mapped. The result is cached
 * in mVars, and a missing TEI class is recorded in mError. getCountVariables and getVariable read
 * through that cache, and validate reports the error. typeChanged and invalidateCache clear both
 * fields so the next read recomputes.
 */
package com.m7.wide.jsp;

import com.bea.workshop.common.util.classloader.JarClassLoader;
import com.m7.util.ReflectionUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.elemkit.VarDeclarationElem;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.Variable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class JspVarDeclElem extends TagElem implements VarDeclarationElem{
    public JspVarDeclElem(Document doc) {
        super(doc);
    }

    /**
     * Returns the name of the class that implements the TagExtraInfo.
     */
    public String getTeiClassName() {
        return ((JspTagDefinition)getTagDefinition()).getTeiClassName();
    }
    
    /**
     * Returns the cached array when present, so the reflective lookup runs once per cache
     * lifetime.
     */
    private Variable[] getVars() {
        if (mVars != null) return mVars;
        
        String teiClassName = getTeiClassName();
        assert(teiClassName != null);
        Document doc = getDocument();
        JavaWebApp webApp = (JavaWebApp)doc.getWebApp();
        List vars = new ArrayList(); 
        JarClassLoader jClassLoader = null;
        try {
            jClassLoader = webApp.getAppClassLoader();
            // Every JSP API type below is reached by name through this same loader, so TagData and
            // VariableInfo come from the application's classpath rather than the tool's.
            Class teiClass = jClassLoader.loadClass(teiClassName);
            Object tei = teiClass.newInstance();
            List attrNames = getAttributeNames();
            int countAttr = attrNames.size();
            // Each row holds one attribute as [name, value], the Object[][] shape that TagData's
            // constructor takes.
            Object[][]attrValues = new Object[countAttr][2];
            for (int i = 0; i < countAttr; i ++) {
                String attrName = (String)attrNames.get(i);
    
                // A null here means the attribute has no fixed value in the source, which triggers
                // the placeholder below.
                Object attrValue = ElementUtil.getFixedAttrValue(this, attrName);
                if (attrValue == null) {
                    // Provide an Object to indicate
                    // that the attribute value cannot 
                    // be determined.
                    attrValue = ReflectionUtil.findField(jClassLoader,
                            "javax.servlet.jsp.tagext.TagData", 
                            "REQUEST_TIME_VALUE").get(null);
                }
                attrValues[i][0] = attrName;
                attrValues[i][1] = attrValue;
            }
            Object tagData = ReflectionUtil.findConstructor(jClassLoader, 
                    "javax.servlet.jsp.tagext.TagData",
                    new String[] {Object[][].class.getName()}).newInstance(
                            new Object[] {attrValues});
            Method getVarInfo = ReflectionUtil.findMethod(jClassLoader, 
                    teiClassName,
                    "getVariableInfo", 
                    new String[] {"javax.servlet.jsp.tagext.TagData"});
            // A null array from the TEI is treated as zero variables on the next line.
            Object[] jspVars = (Object[])getVarInfo.invoke(tei, tagData);
            int count = jspVars != null ? jspVars.length : 0;
    
            for (int i = 0; i < count; i ++) {
                Object varInfo = jspVars[i];
                String varName = (String)ReflectionUtil.findMethod(jClassLoader,  
                        "javax.servlet.jsp.tagext.VariableInfo", 
                        "getVarName", null).invoke(varInfo, null);
    
                String varClassName = (String)ReflectionUtil.findMethod(jClassLoader, 
                        "javax.servlet.jsp.tagext.VariableInfo", 
                        "getClassName",
                        null).invoke(varInfo, null);
    
                int varScope = ((Integer)ReflectionUtil.findMethod(jClassLoader, 
                        "javax.servlet.jsp.tagext.VariableInfo", 
                        "getScope",
                        null).invoke(varInfo, null)).intValue(); 
    
                boolean isDeclare = ((Boolean)ReflectionUtil.findMethod(jClassLoader, 
                        "javax.servlet.jsp.tagext.VariableInfo", 
                        "getDeclare",
                        null).invoke(varInfo, null)).booleanValue(); 
    
                // getDeclare decides whether the variable is marked scriptable.
                Variable var = newVar(varName, varClassName, varScope);
                var.setScriptable(isDeclare);
                vars.add(var);
            }
            
        } catch (ClassNotFoundException cnfe) {
            // Only a missing TEI class is kept as a message for validate; every other failure is
            // only logged.
            mError = JSPResourceUtil.getInstance().getMessage(
                    ResourceKeys.baseName(),
                    "teiClassNotFound",
                    teiClassName);
        } catch (Throwable e) {
            LogMgr.getUnhandledExceptionLogger().error("JspVarDeclElem.getVars", e);
        } finally {
            // The loader is closed in finally, so it is released on success and on every exception
            // path.
            if (jClassLoader != null) jClassLoader.close();
        }
        
        // mVars is never null after this point; after a failure it holds whatever variables were
        // collected before the throw, and that result stays cached until it is cleared.
        mVars = (Variable[])vars.toArray(new Variable[vars.size()]);
        return mVars;
    }

    private Variable[] mVars;
    private String mError;
    
    /**
     * Maps VariableInfo scopes to Variable scopes: AT_BEGIN (1) to AT_BEGIN, AT_END (2) to AT_END,
     * and anything else to NESTED.
     */
    private Variable newVar(String name, String type, int variableInfoScope) {
        Document doc = getDocument();
        JavaWebApp webApp = (JavaWebApp)doc.getWebApp();
        // The type name is resolved with the document's imported type names, so short names from
        // page imports can match.
        DataType varType = webApp.getDataType(type, doc.getImportedTypeNames());
        int scope;
        // VariableInfo scopes: AT_BEGIN = 1, AT_END = 2, NESTED = 0
        if (variableInfoScope == 1) {
            scope = Variable.AT_BEGIN;
        } else if (variableInfoScope == 2) {
            scope = Variable.AT_END;
        } else {
            // With assertions disabled, any unexpected scope value falls through to NESTED.
            assert(variableInfoScope == 0);
            scope = Variable.NESTED;
        }
        
        return new Variable(name, varType, scope);
    }
    
    //////////////////////////////////////////////////////////////////////
    // Implement VarDeclarationElem interface
    public int getCountVariables() {
        return getVars().length;
    }

    public Variable getVariable(int index) {
        // The index must be below getCountVariables(), otherwise the array access throws.
        return getVars()[index];
    }
    
    //////////////////////////////////////////////////////////////////////
    // Overidden TagElem methods
    @Override
    public void validate(List errors) {
        // Called only for its side effect of computing mVars and mError before the error is
        // checked.
        getVars();
        if (mError != null) { 
            errors.add(new ElementMessage(this, mError, ElementMessage.WANNABE_ERROR));
        }
        super.validate(errors);
    }
    
    @Override
    public int typeChanged(String typeName) {
        int action;
        
        // A change to this tag's own TEI class drops both cached fields so the variables are
        // recomputed; other types are left to the superclass.
        if (typeName.equals(getTeiClassName())) {
            action = 2;
            mVars = null;
            mError = null;
        } else {
            action = super.typeChanged(typeName);
        }
        
        return action;
    }
    
    @Override
    protected void invalidateCache(boolean invalidateAttrValuesCache) {
        // Clearing the error with the variables keeps a stale message from surviving a
        // recomputation.
        mVars = null;
        mError = null;
        super.invalidateCache(invalidateAttrValuesCache);
    }
}
