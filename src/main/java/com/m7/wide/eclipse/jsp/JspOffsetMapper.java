package com.m7.wide.eclipse.jsp;

import com.m7.wide.mldoc.internal.MutableInteger;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.jface.text.Position;

/**
 * Maps JSP text ranges to ranges in the generated Java. Entries iterate in ascending JSP offset.
 */
public class JspOffsetMapper {
   /**
    * Keys are ordered and compared only by JSP offset, so adding a second entry at the same JSP
    * offset replaces the earlier entry's Java range.
    */
   private SortedMap mOffestMap = new TreeMap(new JspOffsetComparator());
   private int mHeaderStart, mHeaderEnd;
   
   void setGeneratedHeaderPos(int start, int end) {
      mHeaderStart = start;
      mHeaderEnd = end;
   }
   
   void addMap(Position jsp, Position javaPos, int type) {
      PositionEntry posEntry = new PositionEntry();
      posEntry.pos = jsp;
      posEntry.type = type;
      mOffestMap.put(posEntry, javaPos);
   }
   
   /**
    * Linear scan returning the first entry, in JSP order, whose Java range contains the offset
    * (end exclusive); null if none.
    */
   PositionEntry getMappedEntry(int javaOffset) {
      for (Iterator iter = mOffestMap.entrySet().iterator(); iter.hasNext(); ) {
         Map.Entry entry = (Map.Entry) iter.next();
         Position javaRange = (Position) entry.getValue();
         if (javaOffset >= javaRange.offset 
            && javaOffset < javaRange.length + javaRange.offset) {
            return (PositionEntry) entry.getKey();
         }
      }
      return null;
   }
   
   /**
    * JSP end is inclusive here, and tag variable and import entries are never mapped. For JSP 100
    * length 10 mapped to Java 500, JSP 104 gives 504 and JSP 110 gives 510. The entry's type is
    * written to the out parameter; -1 means no mapping.
    */
   int getJavaOffset(int jspOffset, MutableInteger type) {
      for (Iterator iter = mOffestMap.keySet().iterator(); iter.hasNext(); ) {
         PositionEntry posEntry = (PositionEntry) iter.next();
         if (jspOffset >= posEntry.pos.offset && jspOffset <= posEntry.pos.offset + posEntry.pos.length &&
            (posEntry.type != JspCompilationUnit.IMPORT_TYPE && 
             posEntry.type != JspCompilationUnit.TAGVAR_TYPE)) {
            int delta = jspOffset - posEntry.pos.offset;
            Position posJava = (Position) mOffestMap.get(posEntry);
            type.value = posEntry.type;
            return posJava.offset + delta;
         }
      }     
      return -1;
   }
   
   /**
    * Get jsp offset for java offset 
    */
   int getJspOffset(int javaOffset, boolean closestScriptlet) {
      // For Java 500 length 20 mapped from JSP 100, Java 507 gives 107. For a tag variable hit,
      // it returns the JSP start, or with closestScriptlet the last character of the latest
      // earlier entry of another type. With no hit, closestScriptlet yields the last character of
      // the final entry that is not a tag variable one, otherwise -1.
      Position lastScriptlet = null;
      for (Iterator iter = mOffestMap.entrySet().iterator(); iter.hasNext(); ) {
         Map.Entry entry = (Map.Entry) iter.next();
         int type = ((PositionEntry)entry.getKey()).type;
         if (type != JspCompilationUnit.TAGVAR_TYPE) {
            lastScriptlet = ((PositionEntry)entry.getKey()).pos;
         }
         Position javaRange = (Position) entry.getValue();
         if (javaOffset >= javaRange.offset 
            && javaOffset < javaRange.length + javaRange.offset) {
            PositionEntry posEntry  = (PositionEntry)  entry.getKey();
            Position jspRange = posEntry.pos;
            if (posEntry.type == JspCompilationUnit.TAGVAR_TYPE) {
               if (closestScriptlet && lastScriptlet != null) {
                  return (lastScriptlet.offset + lastScriptlet.length -1);
               } else {
                  return jspRange.offset;
               }
            } else {
               return jspRange.offset + (javaOffset - javaRange.offset);
            }
         }
      }
      
      if (closestScriptlet && lastScriptlet != null) {
         return (lastScriptlet.offset + lastScriptlet.length - 1);
      } 
      return -1;
   }
   
   public boolean isInGeneratedHeaders(int javaStart) {
      // Half-open range. Both bounds start at 0, so nothing counts as header until
      // setGeneratedHeaderPos is called.
      return (javaStart >= mHeaderStart && javaStart < mHeaderEnd);
   }
   
   /**
    * Equality and hash use only the JSP position, matching the map's comparator on offset only for
    * entries of equal length.
    */
   class PositionEntry {
      Position pos;
      int type;
      
      public boolean equals(Object other) {
         if (other != null && other instanceof PositionEntry) {
            PositionEntry rp = (PositionEntry) other;
            return pos.equals(rp.pos);
         }
         
         return false;
      }
      
      public int hashCode() {
        return pos.hashCode();
      }
   }
   
   class JspOffsetComparator implements Comparator {
      public int compare(Object o1, Object o2) {
         assert (o1 instanceof PositionEntry && o2 instanceof PositionEntry);
         return new Integer(((PositionEntry) o1).pos.offset).compareTo(
            new Integer(((PositionEntry) o2).pos.offset));
      }
   }
}
