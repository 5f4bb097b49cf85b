package com.m7.wide.jsp.tld;

import com.m7.wide.jsp.JSPResourceUtil;
import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.jwebapp.JavaValidationUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.webapp.VariableMetaData;

import java.util.Collections;
import java.util.List;

/**
 * The document element which represents a TLD {@code variable} tag element.
 */
public class VariableElem extends TagElem {

    /**
     * The tag name of this XML tag.
     */
    public static final String TAG_NAME = "variable";


    public static final String NAME_GIVEN_TAG = "name-given";
    public static final String NAME_FROM_ATTR_TAG = "name-from-attribute";
    public static final String AT_BEGIN = "AT_BEGIN";
    public static final String AT_END = "AT_END";
    
    /**
     * The string value of the {@code NESTED} variable scope,
     * as returned by {@link #getScope()}.
     */
    public static final String NESTED = "NESTED";

    /**
     * Constructs a new variable element with the given document.
     *
     * @param doc document with which this element is associated
     */
    public VariableElem(Document doc) {
        super(doc);
    }

    /**
     * Gets the given name of this variable. (One of {@code name-given} or
     * {@code name-from-attribute} must be specified.)
     *
     * @return the given name of this variable
     */
    public String getNameGiven() {
        return ElementUtil.getTagText(NAME_GIVEN_TAG, this);
    }
    
    /**
     * Gets the name of the attribute from which the name of this variable 
     * derives. (One of {@code name-given} or
     * {@code name-from-attribute} must be specified.)
     *
     * @return the name of the attribute from which the name of this variable 
     * derives
     */
    public String getNameFromAttribute() {
        return ElementUtil.getTagText(NAME_FROM_ATTR_TAG, this);
    }

    /**
     * Gets the class name of this variable. Default is {@code java.lang.String}.
     *
     * @return the class name of this variable
     */
    public String getVariableClass() {
        return ElementUtil.getTagText("variable-class", this);
    }
    
    
    /**
     * Gets the declare flag of this variable; by default, {@code declare}
     * is true.
     *
     * @return the declare flag of this variable
     */
    public boolean isDeclare() {
    	final String theDeclare =
    		ElementUtil.getTagText("declare", this);
        // Only the exact, case-sensitive text "false" turns declare off. A missing tag, "False" or
        // any other text gives true.
        return (!"false".equals(theDeclare));
    }

    /**
     * Gets the scope of this variable. Value must be the constant value
     * {@link #AT_BEGIN}, {@link #AT_END}, or {@link #NESTED}.
     *
     * @return the scope of this variable
     */
    public String getScope() {
        return ElementUtil.getTagText("scope", this);
    }
    
    /**
     * Gets the description of this variable.
     *
     * @return the description of this variable
     */
    public String getDescription() {
        return ElementUtil.getTagText("description", this);
    }
    

	/**
	 * This is true only when the parent is a TldTagElem whose body content is exactly "empty". Any
	 * other parent gives false, so no scope warning is raised.
	 */
	protected boolean tagIsEmpty(){
    	DocumentElement parent = getParent();
    	
    	if (parent instanceof TldTagElem) {
    		return "empty".equals(((TldTagElem)parent).getBodyContent());
    	}
    	else return false;
    }
    
    /**
     * An empty list, rather than null, is returned outside a TldTagElem, so callers can loop
     * without a null check.
     */
    protected List<TldAttributeElem> getAttributeTags() {
    	DocumentElement parent = getParent();
    	if (parent instanceof TldTagElem) {
    		return ((TldTagElem)parent).getAttributeTags();
    	}
    	else return Collections.emptyList();
    }
    
    /**
     * Returns the first attribute with a matching name, or null. The argument must be non-null;
     * validate only calls this with a present name-from-attribute.
     */
    private TldAttributeElem findAttribute(final String attrName) {
    	List<TldAttributeElem> attrs = getAttributeTags();
    	
    	int numAttrTags = attrs.size();
    	for (int i=0; i<numAttrTags;i++) {
    		TldAttributeElem attr = attrs.get(i);
    		if (attrName.equals(attr.getName())) {
    			return attr;
    		}
    	}
    	return null;//not found
    } 
    
	private boolean hasFragmentAttr() {
		List<TldAttributeElem> attrs = getAttributeTags();
    	int numAttrTags = attrs.size();
    	
		for (int i=0; i< numAttrTags;i++) {
    		TldAttributeElem attr = attrs.get(i);
    		if (attr.isFragment()) {
    			return true;
    		}
    	 }
    	return false;
    }
	
	@Override
	public void validate(List errors) {
        	super.validate(errors);
        	
        	final String varScope = this.getScope();
        	// A missing scope is checked as NESTED, which matches the "nested" default in
        	// toVariableMetaData.
        	if (varScope == null || NESTED.equals(varScope)){
//	            We print a warning for a NESTED scope if the tag 
//				is empty and no fragment attribute is present: 
//				the variable would then never be available.
        	
				if (tagIsEmpty() && !hasFragmentAttr()) {
					errors.add(new ElementMessage(
						this, 
						JSPResourceUtil.getInstance().getMessage(
							ResourceKeys.tldBaseName(), 
							"error.badVarScope"),
                        	ElementMessage.WARNING));
				}
			}	
        

			final String nameGiven = this.getNameGiven();
			final String nameFromAttr = this.getNameFromAttribute();
        	
			// Exactly one of name-given and name-from-attribute must be present. Both missing and
			// both present give the same single warning.
			if (((nameGiven == null) && (nameFromAttr == null))||
	     	 	((nameGiven != null) &&(nameFromAttr != null))){
            	errors.add(new ElementMessage(
			 			this, 
						JSPResourceUtil.getInstance().getMessage(
							ResourceKeys.tldBaseName(), 
							"error.oneOfName_NameFromAttr"),
                		ElementMessage.WARNING));
        	}
         
        	if (nameFromAttr != null){
	            // If the named attribute is not found, the type, required and rtexprvalue checks
	            // below are skipped.
	            final TldAttributeElem nameTagElem = findAttribute(nameFromAttr);
    	        if (nameTagElem == null){
        	        //this attribute was not found
            	    errors.add(new ElementMessage(
			 					this, 
		 						JSPResourceUtil.getInstance().getMessage(
								ResourceKeys.tldBaseName(), 
								"error.invalidNameFromAttr",nameFromAttr),
                				ElementMessage.WARNING));
            	}
//				The attribute named by <name-from-attribute> must be of type 
//				java.lang.String, must be required and must not be a 
//				runtime expression value.
            	else {
	                String attrStr = nameTagElem.getAttrType();
    	            // An attribute with no declared type raises no type warning here.
    	            if (attrStr != null) {
						if (attrStr.equals(String.class.getName())){
            				//everything ok
						}
	    	            else {
    	    	            errors.add(new ElementMessage(
									this, 
									JSPResourceUtil.getInstance().getMessage(
										ResourceKeys.tldBaseName(), 
										"error.invalidAttrType"),
                    				ElementMessage.WARNING));
						}
					}

					if (!nameTagElem.isRequired()) {
						//this attribute must be a required attribute
        	            errors.add(new ElementMessage(
			 							this,
			 							JSPResourceUtil.getInstance().getMessage(
										ResourceKeys.tldBaseName(), 
										"error.requiredAttr"),
             				ElementMessage.WARNING));
					}
					if (nameTagElem.isRtExprValue()) {
						//this attribute value must not be a rtexprvalue
            			errors.add(new ElementMessage(
								this, 
								JSPResourceUtil.getInstance().getMessage(
									ResourceKeys.tldBaseName(), 
									"error.rtexprAttr"),
                    			ElementMessage.WARNING));
					}
				}//end of outer else block
        	}//end of main if block
        	
        	final String varClass = this.getVariableClass();
        	// variable-class is optional; when it is absent, toVariableMetaData uses
        	// java.lang.String.
        	if (varClass != null) { //optional attr valid
	            JavaValidationUtil.validateType(this, varClass, errors);
        	}
        	
    }//end of validate
	
	/**
	 * Maps TLD scope constants to lower-case hyphenated names, e.g. "AT_BEGIN" becomes "at-begin".
	 * A null, "NESTED" or any unknown scope becomes "nested".
	 */
	public VariableMetaData toVariableMetaData() {
    	VariableMetaData data = new VariableMetaData();
    	data.setNameGiven(this.getNameGiven());
    	data.setNameFromAttribute(this.getNameFromAttribute());
    	String varClass = this.getVariableClass();
    	if (varClass==null) {
    		varClass = String.class.getName();
    	}
    	data.setVariableTypeName(varClass);
    	data.setDeclare(this.isDeclare());
//    	take care of string conversion
    	String tldScopeStr = this.getScope();
    	String scopeStr;
    	if (AT_BEGIN.equals(tldScopeStr)) {
			scopeStr = "at-begin";
		}
		else if (AT_END.equals(tldScopeStr)) {
			scopeStr = "at-end";
		}
    	else {
    		//default is nested
    		scopeStr = "nested";
    	}
    	data.setScopeGiven(scopeStr);
    	data.setDescription(this.getDescription());
    	return data;
	}
  
}//end of class
