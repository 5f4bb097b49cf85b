package com.m7.wide.mldoc.xml;

import com.m7.wide.mldoc.DocumentElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A path of child tag names, separated by '/', such as "param" or "init-param/param-name".
 */
public class TagPath {

    private String[] mNames;

    public TagPath(String path) {
        mNames = path.split("/");
    }

    /**
     * @return the name of the tags the path ends at
     */
    public String getLastTagName() {
        return mNames[mNames.length - 1];
    }

    /**
     * @return the tags at the path under parent (its children named by the first step, their
     * children named by the next…), in document order
     */
    public List getTags(DocumentElement parent) {
        List tags = new ArrayList();
        tags.add(parent);
        for (int step = 0; step < mNames.length; step++) {
            List next = new ArrayList();
            for (int i = 0; i < tags.size(); i++) {
                DocumentElement tag = (DocumentElement) tags.get(i);
                for (int c = 0; c < tag.getChildrenCount(); c++) {
                    if (mNames[step].equals(tag.getChild(c).getTagName())
                        && tag.getChild(c).getType() == DocumentElement.START_TAG) {
                        next.add(tag.getChild(c));
                    }
                }
            }
            tags = next;
        }
        return tags;
    }
}
