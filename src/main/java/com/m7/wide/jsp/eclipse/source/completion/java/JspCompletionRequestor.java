/*
 * Collects Java code-completion results through the JDT ICompletionRequestor callbacks and turns
 * them into proposals for a JSP editor. Each accept callback maps the completion range in the
 * generated Java source back into the JSP document with mDocOffset + completionStart -
 * mJavaOffset. It then builds a display string and icon, and usually attaches documentation
 * through a ProposalInfo built by reflection, before appending the proposal to one shared list.
 * Call setJspType before completion runs so that method filtering sees the fragment kind, and read
 * the results afterwards with getCompletions.
 */
package com.m7.wide.jsp.eclipse.source.completion.java;

import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.jsp.JspCompilationUnit;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompletionRequestor;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.JavaPluginImages;
import org.eclipse.jdt.internal.ui.text.java.JavaCompletionProposal;
import org.eclipse.jdt.internal.ui.text.java.ProposalInfo;
import org.eclipse.jdt.internal.ui.viewsupport.ImageDescriptorRegistry;
import org.eclipse.jdt.internal.ui.viewsupport.JavaElementImageProvider;
import org.eclipse.jdt.ui.JavaElementImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class JspCompletionRequestor implements ICompletionRequestor, IJspCompletionRequestor
{
	/**
	 * Fragment kind, compared with JspCompilationUnit.EXPRESSION_TYPE in acceptMethod; it stays 0
	 * until setJspType is called.
	 */
	private int mJspType;

	/**
	 * Caret offset in the JSP document; with mJavaOffset it translates engine positions into
	 * document positions.
	 */
	int mDocOffset;

	/**
	 * Offset in the generated Java source that matches mDocOffset. Example: docOffset 120,
	 * javaOffset 900 and completionStart 895 give replaceOffset 115, five characters before the
	 * caret.
	 */
	int mJavaOffset;

	/**
	 * Simple name of the generated class; acceptClass and acceptType skip types with this name.
	 */
	String mMainTypeName;

	IJavaProject mJavaProject;

	/**
	 * Proposals from every callback, in arrival order; nothing clears it, so each instance serves
	 * one completion request.
	 */
	List mList = new ArrayList();

	/**
	 * Shared registry that turns descriptors into Image objects for getImage.
	 */
	private ImageDescriptorRegistry fRegistry = JavaPlugin.getImageDescriptorRegistry();

	public JspCompletionRequestor(int docOffset, int javaOffset, IJavaProject project, String mainTypeName)
	{
		this.mDocOffset = docOffset;
		this.mJavaOffset = javaOffset;
		this.mMainTypeName = mainTypeName;
		this.mJavaProject = project;
	}

	/**
	 * Anonymous type completions produce no proposal.
	 */
	public void acceptAnonymousType(
		char[] superTypePackageName,
		char[] superTypeName,
		char[][] parameterPackageNames,
		char[][] parameterTypeNames,
		char[][] parameterNames,
		char[] completionName,
		int modifiers,
		int completionStart,
		int completionEnd,
		int relevance)
	{
	}
	/**
	 * Proposes a class, with a type icon (deprecation overlay added when flagged) and
	 * documentation; it inserts completionName and shows "Name - package".
	 */
	public void acceptClass(
		char[] packageName,
		char[] className,
		char[] completionName,
		int modifiers,
		int completionStart,
		int completionEnd,
		int relevance)
	{

		// The generated class itself and unnamed classes are never offered.
		if (className == null || new String(className).equals(mMainTypeName))
		{
			return;
		}
		ImageDescriptor descriptor =
			JavaContentAssistProcessor.getHelper().getTypeImageDescriptor(false, false, modifiers);
		if (Flags.isDeprecated(modifiers))
		{
			descriptor = getDeprecatedDescriptor(descriptor);
		}

		ProposalInfo p = createProposalInfo(packageName, className);
		// Without documentation info the class is dropped rather than proposed bare.
		if (p == null)
		{
			return;
		}
		int replaceOffset = mDocOffset + completionStart - mJavaOffset;
		// Length of the replaced text, taken directly from the engine's range in Java coordinates.
		int replaceLength = completionEnd - completionStart;

		StringBuffer b = new StringBuffer();
		b.append(className);
		b.append(" - ");
		b.append(packageName);

		JavaCompletionProposal jp = new JspJavaCompletionProposal(
			new String(completionName),
			replaceOffset,
			replaceLength,
			getImage(descriptor),
			b.toString(),
			relevance);

		jp.setProposalInfo(p);

		mList.add(jp);
	}
	/**
	 * Tries three ProposalInfo constructors in order: (project, package, class), then (project,
	 * qualified name), then (IMember) from findType on the qualified name. Any Throwable, such as
	 * NoSuchMethodException, moves to the next attempt; only the last failure is logged, and the
	 * null result makes callers drop the proposal.
	 */
	private ProposalInfo createProposalInfo(char[] packageName, char[] className)
	{
		// Tries each known ProposalInfo constructor in turn, since the available one depends on the JDT version
		Constructor ctr = null;
		try
		{
			ctr =
				ProposalInfo.class.getConstructor(new Class[] { IJavaProject.class, char[].class, char[].class });
			return (ProposalInfo) ctr.newInstance(new Object[] { mJavaProject, packageName, className });
		}
		catch (Throwable e)
		{
			try
			{
				ctr = ProposalInfo.class.getConstructor(new Class[] { IJavaProject.class, String.class });
				return (ProposalInfo) ctr.newInstance(
					new Object[] { mJavaProject, buildFullQualifiedName(packageName, className) });
			}
			catch (Throwable e1)
			{
				try
				{
					ctr = ProposalInfo.class.getConstructor(new Class[] { IMember.class });
					return (ProposalInfo) ctr.newInstance(
						new Object[] { mJavaProject.findType(buildFullQualifiedName(packageName, className)) });
				}
				catch (Throwable e2)
				{
					LogMgr.getUnhandledExceptionLogger().error(e2);
					return null;
				}
			}
		}
	}
	/**
	 * Member variant of the reflective lookup. Only the first constructor receives the member
	 * name, parameter types and constructor flag; the two fallbacks describe the declaring type
	 * alone.
	 */
	private ProposalInfo createProposalInfo(
		char[] packageName,
		char[] className,
		char[] name,
		char[][] parameterPackageNames,
		char[][] parameterTypeNames,
		boolean isConstructor)
	{
		// Tries each known ProposalInfo constructor in turn, since the available one depends on the JDT version
		Constructor ctr = null;
		try
		{
			ctr =
				ProposalInfo.class.getConstructor(
					new Class[] {
						IJavaProject.class,
						char[].class,
						char[].class,
						char[].class,
						char[][].class,
						char[][].class,
						boolean.class });
			return (ProposalInfo) ctr.newInstance(
				new Object[] {
					mJavaProject,
					packageName,
					className,
					name,
					parameterPackageNames,
					parameterTypeNames,
					new Boolean(isConstructor)});
		}
		catch (Throwable e)
		{
			try
			{
				ctr = ProposalInfo.class.getConstructor(new Class[] { IJavaProject.class, String.class });
				return (ProposalInfo) ctr.newInstance(
					new Object[] { mJavaProject, buildFullQualifiedName(packageName, className) });
			}
			catch (Throwable e1)
			{
				try
				{
					ctr = ProposalInfo.class.getConstructor(new Class[] { IMember.class });
					return (ProposalInfo) ctr.newInstance(
						new Object[] { mJavaProject.findType(buildFullQualifiedName(packageName, className)) });
				}
				catch (Throwable e2)
				{
					LogMgr.getUnhandledExceptionLogger().error(e2);
					return null;
				}
			}
		}
	}
	/**
	 * Joins the package and class with a dot, for example "java.util" and "List" give
	 * "java.util.List".
	 */
	private String buildFullQualifiedName(char[] packageName, char[] className)
	{
		return new String(packageName) + "." + new String(className);
	}
	/**
	 * Engine errors are only printed to standard output and add no proposal.
	 */
	public void acceptError(IProblem error)
	{
		System.out.println(error.getMessage());
	}
	/**
	 * Proposes a field; it inserts the bare name instead of completionName and shows "name -
	 * type". The icon carries deprecated and static overlays from getFieldDescriptor.
	 */
	public void acceptField(
		char[] declaringTypePackageName,
		char[] declaringTypeName,
		char[] name,
		char[] typePackageName,
		char[] typeName,
		char[] completionName,
		int modifiers,
		int completionStart,
		int completionEnd,
		int relevance)
	{

		ImageDescriptor descriptor = getFieldDescriptor(modifiers);
		ProposalInfo p =
			createProposalInfo(declaringTypePackageName, declaringTypeName, name, null, null, false);
		if (p == null)
		{
			return;
		}
		int replaceOffset = mDocOffset + completionStart - mJavaOffset;
		int replaceLength = completionEnd - completionStart;

		StringBuffer b = new StringBuffer();
		b.append(name);
		b.append(" - ");
		b.append(typeName);
		JavaCompletionProposal jp =
			new JspJavaCompletionProposal(
				new String(name),
				replaceOffset,
				replaceLength,
				getImage(descriptor),
				b.toString(),
				relevance);
		jp.setProposalInfo(p);

		mList.add(jp);
	}
	/**
	 * Same steps as acceptClass, but with the interface icon and without the generated-class
	 * filter.
	 */
	public void acceptInterface(
		char[] packageName,
		char[] interfaceName,
		char[] completionName,
		int modifiers,
		int completionStart,
		int completionEnd,
		int relevance)
	{
		ImageDescriptor descriptor =
			JavaContentAssistProcessor.getHelper().getTypeImageDescriptor(true, false, modifiers);
		if (Flags.isDeprecated(modifiers))
		{
			descriptor = getDeprecatedDescriptor(descriptor);
		}

		ProposalInfo p = createProposalInfo(packageName, interfaceName);
		if (p == null)
		{
			return;
		}
		int replaceOffset = mDocOffset + completionStart - mJavaOffset;
		int replaceLength = completionEnd - completionStart;

		StringBuffer b = new StringBuffer();
		b.append(interfaceName);
		b.append(" - ");
		b.append(packageName);

		JavaCompletionProposal jp =
			new JspJavaCompletionProposal(
				new String(completionName),
				replaceOffset,
				replaceLength,
				getImage(descriptor),
				b.toString(),
				relevance);

		jp.setProposalInfo(p);

		mList.add(jp);
	}
	/**
	 * Keywords get no icon and no documentation; the display text is the keyword itself.
	 */
	public void acceptKeyword(char[] keywordName, int completionStart, int completionEnd, int relevance)
	{

		int replaceOffset = mDocOffset + completionStart - mJavaOffset;
		int replaceLength = completionEnd - completionStart;

		StringBuffer b = new StringBuffer();
		b.append(keywordName);
		JavaCompletionProposal jp =
			new JspJavaCompletionProposal(
				new String(keywordName),
				replaceOffset,
				replaceLength,
				null,
				b.toString(),
				relevance);

		mList.add(jp);
	}
	/**
	 * Labels are ignored.
	 */
	public void acceptLabel(char[] labelName, int completionStart, int completionEnd, int relevance)
	{
	}
	/**
	 * Local variables get a fixed icon, no documentation, and 10 added to relevance.
	 */
	public void acceptLocalVariable(
		char[] name,
		char[] typePackageName,
		char[] typeName,
		int modifiers,
		int completionStart,
		int completionEnd,
		int relevance)
	{

		int replaceOffset = mDocOffset + completionStart - mJavaOffset;
		int replaceLength = completionEnd - completionStart;

		StringBuffer b = new StringBuffer();
		b.append(name);
		b.append(" - ");
		b.append(typeName);
		JavaCompletionProposal jp =
			new JspJavaCompletionProposal(
				new String(name),
				replaceOffset,
				replaceLength,
				getImage(JavaPluginImages.DESC_OBJS_LOCAL_VARIABLE),
				b.toString(),
				relevance + 10);

		mList.add(jp);
	}
	/**
	 * Trigger characters used while the user still has to type arguments inside the inserted
	 * parentheses.
	 */
	private static final char[] METHOD_WITH_ARGUMENTS_TRIGGERS = new char[] { '(', '-', ' ' };

	/**
	 * Trigger characters used when the inserted method call needs no further input.
	 */
	private static final char[] METHOD_TRIGGERS = new char[] { ';', ',', '.', '\t', '[', ' ' };
	/**
	 * Proposes a method after filtering out generated service methods and, in expressions,
	 * JspWriter.print. It attaches parameter context information and chooses trigger characters
	 * and cursor placement depending on whether arguments remain to be typed.
	 */
	public void acceptMethod(
		char[] declaringTypePackageName,
		char[] declaringTypeName,
		char[] selector,
		char[][] parameterPackageNames,
		char[][] parameterTypeNames,
		char[][] parameterNames,
		char[] returnTypePackageName,
		char[] returnTypeName,
		char[] completionName,
		int modifiers,
		int completionStart,
		int completionEnd,
		int relevance)
	{
		// Hides the generated page service methods so they are never offered inside the page.
		if (completionName == null
			|| new String(completionName).equals("_jspNitroXService()")
			|| new String(completionName).startsWith("_jspService("))
		{
			return;
		}
		// Only in expressions are print methods declared on JspWriter left out.
		if (mJspType == JspCompilationUnit.EXPRESSION_TYPE
			&& new String(selector).equals("print")
			&& declaringTypeName != null
			&& new String(declaringTypeName).equals("JspWriter"))
		{
			return;
		}
		ImageDescriptor descriptor = getMemberDescriptor(modifiers);
		StringBuffer nameBuffer =
			getMethodDisplayString(
				declaringTypeName,
				selector,
				parameterTypeNames,
				parameterNames,
				returnTypeName);

		// A null or empty return type name marks a constructor.
		boolean isConstructor = returnTypeName == null ? true : returnTypeName.length == 0;

		ProposalInfo p =
			createProposalInfo(
				declaringTypePackageName,
				declaringTypeName,
				selector,
				parameterPackageNames,
				parameterTypeNames,
				isConstructor);
		if (p == null)
		{
			return;
		}

		// True when completionName is empty (the call's parentheses already exist) or ends in ')';
		// only then is parameter context information built.
		boolean hasOpeningBracket =
			completionName.length == 0
				|| completionName.length > 0 && completionName[completionName.length - 1] == ')';

		int replaceOffset = mDocOffset + completionStart - mJavaOffset;
		int replaceLength = completionEnd - completionStart;

		JavaCompletionProposal jp =
			new JspJavaCompletionProposal(
				new String(completionName),
				replaceOffset,
				replaceLength,
				getImage(descriptor),
				nameBuffer.toString(),
				relevance);
		jp.setProposalInfo(p);

		JspJavaProposalContextInfo contextInformation = null;
		if (hasOpeningBracket && parameterTypeNames.length > 0)
		{
			contextInformation = new JspJavaProposalContextInfo();
			contextInformation.setInformationDisplayString(
				getParameterSignature(parameterTypeNames, parameterNames));
			contextInformation.setContextDisplayString(jp.getDisplayString());
			contextInformation.setImage(jp.getImage());
			// With an empty completionName the context is anchored at the caret in the document;
			// otherwise -1 is passed.
			int position = (completionName.length == 0) ? mDocOffset : -1;
			contextInformation.setContextInformationPosition(position);

			jp.setContextInformation(contextInformation);
		}

		// Example: completionName "get()" with one parameter gives true, so the cursor goes to 4,
		// between the parentheses, and '(', '-' or ' ' complete the proposal.
		boolean userMustCompleteParameters =
			contextInformation != null && completionName.length > 0;
		char[] triggers = userMustCompleteParameters ? METHOD_WITH_ARGUMENTS_TRIGGERS : METHOD_TRIGGERS;
		jp.setTriggerCharacters(triggers);

		if (userMustCompleteParameters)
			jp.setCursorPosition(completionName.length - 1);

		mList.add(jp);
	}
	/**
	 * Method declarations produce no proposal.
	 */
	public void acceptMethodDeclaration(
		char[] declaringTypePackageName,
		char[] declaringTypeName,
		char[] selector,
		char[][] parameterPackageNames,
		char[][] parameterTypeNames,
		char[][] parameterNames,
		char[] returnTypePackageName,
		char[] returnTypeName,
		char[] completionName,
		int modifiers,
		int completionStart,
		int completionEnd,
		int relevance)
	{
	}
	/**
	 * Modifiers produce no proposal.
	 */
	public void acceptModifier(char[] modifierName, int completionStart, int completionEnd, int relevance)
	{
	}
	/**
	 * Packages get the package icon, no documentation, and 8 added to relevance.
	 */
	public void acceptPackage(
		char[] packageName,
		char[] completionName,
		int completionStart,
		int completionEnd,
		int relevance)
	{
		int replaceOffset = mDocOffset + completionStart - mJavaOffset;
		int replaceLength = completionEnd - completionStart;

		StringBuffer b = new StringBuffer();
		b.append(packageName);
		JavaCompletionProposal jp =
			new JspJavaCompletionProposal(
				new String(completionName),
				replaceOffset,
				replaceLength,
				getImage(JavaPluginImages.DESC_OBJS_PACKAGE),
				b.toString(),
				relevance + 8);

		mList.add(jp);
	}
	/**
	 * Proposes a type known only by name, so it uses the plain class icon and shows completionName
	 * as its label.
	 */
	public void acceptType(
		char[] packageName,
		char[] typeName,
		char[] completionName,
		int completionStart,
		int completionEnd,
		int relevance)
	{
		if (typeName == null || new String(typeName).equals(mMainTypeName))
		{
			return;
		}
		int replaceOffset = mDocOffset + completionStart - mJavaOffset;
		int replaceLength = completionEnd - completionStart;

		StringBuffer b = new StringBuffer();
		b.append(completionName);
		JavaCompletionProposal jp =
			new JspJavaCompletionProposal(
				new String(completionName),
				replaceOffset,
				replaceLength,
				getImage(JavaPluginImages.DESC_OBJS_CLASS),
				b.toString(),
				relevance) {
			// Keeps the proposal while the typed prefix is a prefix of the replacement string per
			// isPrefix, and otherwise falls back to the superclass check.
			protected boolean isValidPrefix(String prefix) {
                String word= getReplacementString();
                if (isPrefix(prefix, word))
                    return true;
                return super.isValidPrefix(prefix);
            }
		};

		mList.add(jp);
	}
	/**
	 * Suggested variable names show "name - type" with no icon and 10 added to relevance; the
	 * documentation lookup uses the variable's type as the declaring type.
	 */
	public void acceptVariableName(
		char[] typePackageName,
		char[] typeName,
		char[] name,
		char[] completionName,
		int completionStart,
		int completionEnd,
		int relevance)
	{

		ProposalInfo p = createProposalInfo(typePackageName, typeName, name, null, null, false);
		if (p == null)
		{
			return;
		}
		int replaceOffset = mDocOffset + completionStart - mJavaOffset;
		int replaceLength = completionEnd - completionStart;

		StringBuffer b = new StringBuffer();
		b.append(name);
		b.append(" - ");
		b.append(typeName);
		JavaCompletionProposal jp =
			new JspJavaCompletionProposal(
				new String(name),
				replaceOffset,
				replaceLength,
				null,
				b.toString(),
				relevance + 10);
		jp.setProposalInfo(p);

		mList.add(jp);
	}
	/**
	 * Descriptors may be null (keywords, variable names), in which case no image is looked up.
	 */
	private Image getImage(ImageDescriptor descriptor)
	{
		return descriptor == null ? null : fRegistry.get(descriptor);
	}
	/**
	 * Method icon: the deprecation overlay is applied first, and the static overlay then wraps it,
	 * so both can appear.
	 */
	protected ImageDescriptor getMemberDescriptor(int modifiers)
	{
		ImageDescriptor desc = JavaElementImageProvider.getMethodImageDescriptor(false, modifiers);
		if (Flags.isDeprecated(modifiers))
		{
			desc = getDeprecatedDescriptor(desc);
		}
		if (Flags.isStatic(modifiers))
		{
			desc = getStaticDescriptor(desc);
		}
		return desc;
	}
	/**
	 * Field icon built with the same overlay order as getMemberDescriptor.
	 */
	protected ImageDescriptor getFieldDescriptor(int modifiers)
	{
		ImageDescriptor desc = JavaElementImageProvider.getFieldImageDescriptor(false, modifiers);
		if (Flags.isDeprecated(modifiers))
		{
			desc = getDeprecatedDescriptor(desc);
		}
		if (Flags.isStatic(modifiers))
		{
			desc = getStaticDescriptor(desc);
		}
		return desc;
	}
	protected ImageDescriptor getDeprecatedDescriptor(ImageDescriptor descriptor)
	{
		// Wraps the descriptor with the warning adornment at a 16x16 size.
		Point size = new Point(16, 16);
		// Wraps the descriptor with the warning adornment at a 16x16 size.
		return new JavaElementImageDescriptor(descriptor, JavaElementImageDescriptor.WARNING, size);
	}
	protected ImageDescriptor getStaticDescriptor(ImageDescriptor descriptor)
	{
		Point size = new Point(16, 16);
		// Wraps the descriptor with the static adornment at a 16x16 size.
		return new JavaElementImageDescriptor(descriptor, JavaElementImageDescriptor.STATIC, size);
	}
	/**
	 * Builds the method label. Example: substring with parameter "int beginIndex", return "String"
	 * and declaring type "String" gives "substring(int beginIndex)  String - String"; each empty
	 * part is omitted.
	 */
	private StringBuffer getMethodDisplayString(
		char[] declaringTypeName,
		char[] name,
		char[][] parameterTypeNames,
		char[][] parameterNames,
		char[] returnTypeName)
	{
		StringBuffer nameBuffer;
		nameBuffer = new StringBuffer();
		nameBuffer.append(name);
		nameBuffer.append('(');
		if (parameterTypeNames != null && parameterTypeNames.length > 0)
		{
			nameBuffer.append(getParameterSignature(parameterTypeNames, parameterNames));
		}
		nameBuffer.append(')');
		if (returnTypeName != null && returnTypeName.length > 0)
		{
			nameBuffer.append("  ");
			nameBuffer.append(returnTypeName);
		}
		if (declaringTypeName != null && declaringTypeName.length > 0)
		{
			nameBuffer.append(" - ");
			nameBuffer.append(declaringTypeName);
		}
		return nameBuffer;
	}
	/**
	 * Joins parameters as "type name" pairs separated by ", ", for example "int a, String b"; a
	 * name is left out when the names array or that entry is null, and a null types array gives
	 * "".
	 */
	protected String getParameterSignature(char[][] parameterTypeNames, char[][] parameterNames)
	{
		StringBuffer buf = new StringBuffer();
		if (parameterTypeNames != null)
		{
			for (int i = 0; i < parameterTypeNames.length; i++)
			{
				if (i > 0)
				{
					buf.append(',');
					buf.append(' ');
				}
				buf.append(parameterTypeNames[i]);
				if (parameterNames != null && parameterNames[i] != null)
				{
					buf.append(' ');
					buf.append(parameterNames[i]);
				}
			}
		}
		return buf.toString();
	}
	/**
	 * Must be set before the engine calls acceptMethod so that print filtering in expressions
	 * applies.
	 */
	public void setJspType(int jspType)
	{
		mJspType = jspType;
	}
	/**
	 * Returns null instead of an empty array when no proposal was collected.
	 */
	public ICompletionProposal[] getCompletions()
	{
		if (mList.size() == 0)
		{
			return null;
		}
		ICompletionProposal[] proposals = new ICompletionProposal[mList.size()];

		return (ICompletionProposal[]) mList.toArray(proposals);
	}
}
