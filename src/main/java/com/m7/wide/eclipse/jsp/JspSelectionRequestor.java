/*
 * Adapts the JDT selection requestor so that a selected local variable is recorded as a
 * LocalVariable element on the current openable, built from the binding's declaration. Both
 * overloads do the same work.
 */
package com.m7.wide.eclipse.jsp;

import org.eclipse.jdt.internal.compiler.ast.LocalDeclaration;
import org.eclipse.jdt.internal.compiler.env.ICompilationUnit;
import org.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import org.eclipse.jdt.internal.core.LocalVariable;
import org.eclipse.jdt.internal.core.NameLookup;
import org.eclipse.jdt.internal.core.Openable;
import org.eclipse.jdt.internal.core.SelectionRequestor;
import org.eclipse.jdt.internal.core.util.Util;

class JspSelectionRequestor extends SelectionRequestor {
   
   public JspSelectionRequestor(NameLookup nameLookup, Openable openable) {
      super(nameLookup, openable);
   }
   
   public void acceptLocalVariable(LocalVariableBinding binding) {
      LocalDeclaration local = binding.declaration;
      // The declaration range spans the whole declaration, the source range spans the name, and
      // the signature comes from the declared type.
      LocalVariable localVar =
         new LocalVariable(openable, 
            new String(binding.name), 
            local.declarationSourceStart, 
            local.declarationSourceEnd, local.sourceStart, 
            local.sourceEnd, Util.typeSignature(local.type), null, 0, false);
      this.addElement(localVar);
   }
   
   /**
    * Same as the one-argument form; parsedUnit is not consulted.
    */
   public void acceptLocalVariable(LocalVariableBinding binding, ICompilationUnit parsedUnit) {
      LocalDeclaration local = binding.declaration;
      LocalVariable localVar =
         new LocalVariable(openable, 
            new String(binding.name), 
            local.declarationSourceStart, 
            local.declarationSourceEnd, local.sourceStart, 
            local.sourceEnd, Util.typeSignature(local.type), null, 0, false);
      this.addElement(localVar);
   }
}
