/*
 * Holds checks that several element types share: repeated fixed attribute values among sibling
 * elements, and value references that name fields their types lack. Both add ElementMessages to
 * the caller's list instead of throwing.
 */
package com.m7.wide.mldoc;

import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ValueReference;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks shared by element types.
 */
public final class ValidationUtil {

    private ValidationUtil() {
    }

    /**
     * Warns on each child of parent that is an instance of elemClass and repeats a fixed value
     * of attrName that an earlier one has. A null parent checks nothing.
     */
    public static void validateDuplicate(DocumentElement parent, Class elemClass, String attrName,
                                         List errors) {
        if (parent == null) {
            return;
        }
        Set values = new HashSet();
        for (int i = 0; i < parent.getChildrenCount(); i++) {
            DocumentElement child = parent.getChild(i);
            if (!elemClass.isInstance(child)) {
                continue;
            }
            String value = ElementUtil.getFixedAttrValue(child, attrName);
            // Set.add returns false on a repeat, so the first child with a value is never flagged
            // and each later repeat is. Example: values a, b, a warn only on the third child.
            // Children whose value is null are skipped.
            if (value != null && !values.add(value)) {
                // A child-text attribute such as "<name>" is shown in the message as name.
                String name = NestedTagAttrUtil.getNestedTagName(attrName);
                errors.add(new ElementMessage(child, Messages.get("duplicateValue", value,
                                              name == null ? attrName : name), ElementMessage.WARNING));
            }
        }
    }

    /**
     * Reports a value reference whose variable is not known, or one of whose fields its type
     * does not have.
     */
    public static void validateValueRef(DocumentElement e, ValueReference ref, List errors) {
        // A reference with no variable is not checked here.
        if (ref.getVariable() == null) {
            return;
        }
        DataType type = ref.getVariable().getType();
        String path = ref.getVariable().getName();
        ValueReference.FieldInfo[] fields = ref.getFieldsInfo();
        // Walks the fields one by one, each looked up in the type the previous step gave. The walk
        // stops without a message as soon as a type is unknown, since its fields cannot be
        // checked.
        for (int i = 0; fields != null && i < fields.length && !type.isUnknown(); i++) {
            DataType.Field field = type.getField(fields[i].mFieldName);
            if (field == null) {
                errors.add(new ElementMessage(e, Messages.get("unknownField", path, fields[i].mFieldName),
                                              ElementMessage.WANNABE_ERROR));
                // Only the first missing field is reported, and the path in the message names the
                // part that resolved. Example: user.nme on a user type without nme reports path
                // user and field nme.
                return;
            }
            path += "." + fields[i].mFieldName;
            type = field.getType();
        }
    }
}
