package com.valvatix.messaging;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* Assists in manipulating bit arrays.
*/
public final class Selection implements Comparable {

     /**
      * min and max are the smallest and largest numbers found anywhere in the spec, and setOn
      * holds each single value or "a-b" token.
      */
     private class Range {
          public int min;
          public int max;
          public String[] setOn;
     }

     /**
      * For example, "1,3-5,9" gives the tokens "1", "3-5" and "9". Characters other than digits
      * and hyphens only act as separators.
      */
     private static final Pattern rangePat = Pattern.compile("(\\d+\\-?\\d*|\\d+)");
     /**
      * Matches every digit run, so "3-5" adds both 3 and 5. A hyphen is never read as a minus
      * sign.
      */
     private static final Pattern intPat = Pattern.compile("(\\d+)");
     private BitSet ba;
     private int min=0;
     private int max=0;
     private int len=0;

     /**
     * @return The members
     */
     public BitSet getMembers() {
          return ba;
     }

     /**
     * @return the len
     */
     public int getLength() {
          return len;
     }

     /**
     * @return the min
     */
     public int getMin() {
          return min;
     }

     /**
     * @return the max
     */
     public int getMax() {
          return max;
     }

     private Range createRange(String s) {
          Range ra = new Range();
          Matcher intMatcher = intPat.matcher(s);
          Matcher allMatcher = rangePat.matcher(s);

          // Get all numbers
          ArrayList ia = new ArrayList(); ArrayList sa = new ArrayList();
          while(intMatcher.find() == true) {
               String match = s.substring(intMatcher.start(), intMatcher.end());
               ia.add(Integer.parseInt(match)); 
          }

          while(allMatcher.find() == true) {
               String match = s.substring(allMatcher.start(), allMatcher.end());
               sa.add(match);
          }

          ra.setOn = (String[])sa.toArray(new String[sa.size()]);
          // A spec with no digits leaves min and max at 0 and setOn empty.
          if (ia.size() > 0) {
               Collections.sort(ia);
               ra.min = (Integer)ia.get(0);
               ra.max = (Integer)ia.get(ia.size()-1);
          }

          return ra;
     }
     
     /**
     * Initialises an Empty bit array.
     */  
     public Selection() {
          ba = new BitSet();
     }
     
     /**
      * The BitSet is cloned, so later changes to either Selection do not affect the other.
      */
     public Selection(Selection selection) {
         len = selection.len;
         min = selection.min;
         max = selection.max;
         ba = (BitSet) selection.getMembers().clone();
     }

     /**
     * Create a new Selection object. takes a string of values denoting the indices
     * of the positions to set in the set.
     * @param spec The list of comma separated integer values or ranges (set positions) of 1s in the Selection.
     */
     public Selection(String spec) {
          Range r = createRange(spec);
          initialiseBitArray(r);
     }

     public Iterator iterator() {
          return new Iterator(this);
     }


     /**
      * Yields the stored values (bit offset plus min) as Integers in ascending order. It scans up
      * to the BitSet capacity, and the bits past the highest member are clear.
      */
     public class Iterator implements java.util.Iterator {
          private Selection sel;
          private int currentIndex = -1;
          public Iterator(Selection sel) {
               this.sel = sel;
          }

          /* (non-Javadoc)
          * @see java.util.Iterator#hasNext()
          */
          public boolean hasNext() {
               // Looks ahead without moving currentIndex, so repeated hasNext calls do not skip
               // members.
               int index = currentIndex;
               do {
                    index++;
               }
               while (index < sel.ba.size() && !sel.getMembers().get(index));
               return index<sel.ba.size();
          }

          /* (non-Javadoc)
          * @see java.util.Iterator#next()
          */
         public Object next() {
               do {
                    currentIndex++;
               }
               while (currentIndex < sel.ba.size() && !sel.getMembers().get(currentIndex));

               if (currentIndex < sel.ba.size())
                    return currentIndex+sel.min;
               else
                    throw new NoSuchElementException();
         }

          /* (non-Javadoc)
          * @see java.util.Iterator#remove()
          */
          public void remove() {
               throw new UnsupportedOperationException(); 
          }

     }

     /**
     * initialises the bit array based on the values in setOn.
     */
     private void initialiseBitArray(Range r) {
          int i;
          // Bit i stands for the value i + min. For example, spec "10-12" gives min 10 and sets
          // bits 0 to 2.
          ba = new BitSet((r.max-r.min)+1);
          this.min = r.min;
          this.max = r.max;
          for (int index = 0; index < r.setOn.length; index++) {
               String rr = r.setOn[index];
               // Only a hyphen after the first character marks a range. Both ends are inclusive.
               if (rr.indexOf('-') > 0) {
                    String[] minmax = rr.split("-");
                    int lmax = Integer.parseInt(minmax[1]);
                    int lmin = Integer.parseInt(minmax[0]);
                    for (i=lmin; i<=lmax; i++) {
                         ba.set(i-r.min, true);
                    }
               }
               else {
                    i = Integer.parseInt(rr);
                    ba.set(i-r.min, true);
               }
          }
          recalcLen();
     }


     /**
     * The union of this set and the incoming set. Initialises the original set if it
     * is empty based on the incoming sets values.
     * 
     * @param spec The set to add to this set.
     */
     public void union(String spec) {
          Selection s = new Selection(spec);
          union(s);
     }
     /**
     * The union of this set and the incoming set. Initialises the original set if it
     * is empty based on the incoming sets values.
     * 
     * @param selection The set to add to this set.
     */
     public void union(Selection selection) {
          Iterator it = selection.iterator();
          while (it.hasNext())
               addMember((Integer)it.next());
          recalcLen();
     }

     /**
      * Adds start, start+step, and so on, up to end inclusive. step must be positive when start <=
      * end, or the loop never ends.
      */
     public void addRange(int start, int end, int step) {
          for (int i=start;i<=end;i+=step) {
               addMember(i);
          }
     }
     /**
     * Removes the members of the incoming set from this set. Throws
     * IndexOutOfBoundsException if the incoming set's range is not within
     * this set's range.
     * 
     * @param selection The set to remove from this set.
     */

     public void remove(Selection selection) {
          // The incoming set's min..max must lie inside this set's min..max.
          if (!(selection.min>=min && selection.max<=max)) throw new IndexOutOfBoundsException();
          Iterator it = selection.iterator();
          while (it.hasNext()) {
               int s = (Integer)it.next();
               ba.set(s-min, false);
          }
          recalcLen();
     }
     
     /*
      * This helper function will only get called from addMember, in the case where 
      * we need to increase the min or max.
      */
      private void extendArray(int index) {
      	// Positive or negative slide
           int dif = (index<min)?(min-index):(index+1-max);
           BitSet tba = new BitSet(ba.size()+dif);
           for (int i=0; i<ba.size(); i++)
                tba.set(i + ((index<min)?(min-index):0), ba.get(i));
           if (index<min) min = index;
           else max = index;
           ba = tba;
           recalcLen();
      }

     /**
     * Adds an extra member to the set. The min and max values are recalculated and the array is expanded
     * if the new member outsides these boundaries.
     * @param index the member to add
     */
      public void addMember(int index) {
      	if (index<min || index+1>max) extendArray(index);
      	// Re-adding an existing member leaves len unchanged.
      	if (!ba.get(index-min)) len++;
      	ba.set(index-min, true);
      }

     /**
     * Remove the member at this index
     * @param index The member to remove
     */
      public void removeMember(int index) {
           // Values outside min..max throw, even though contains() just returns false for them.
           if (!(index>=min && index<=max)) throw new IndexOutOfBoundsException();
      	if (ba.get(index-min)) len--;
      	ba.set(index-min, false);
      }

      /**
       * Counts set bits across the whole BitSet capacity, not just min..max.
       */
      private void recalcLen() {
           len = 0;
           for (int i=0;i<ba.size();i++) if (ba.get(i)) len++;
      }

     /**
     * prints all the bits in this set, grouped into lines of 16 bits,
     * each line prefixed with its position.
     * @return The string of bits representing the current set
     * 
     */
    public String bitsToString()
    {
    	// Each line is labelled with the bit offset from min, not the stored value, and the output
    	// runs to the full capacity, so trailing zeros appear. For example, "pos 16" starts the
    	// second line of 16 bits.
    	int pos = 1;
    	int gr = 16;	// nice write formatting of a big bitstring (bit selection)
	    StringBuilder sb = new StringBuilder(50);
	    sb.append("\r\npos " + (pos-1) + "\t>");
	    for (int i=0; i<ba.size(); i++)
	    {
	    	sb.append((ba.get(i) ? "1" : "0"));
	    	if ( (pos>0) & (pos%gr==0) ) sb.append("\r\n pos " + pos + "\t>");
	    	    pos++;
	    }
	    sb.append("\r\n");
	    return sb.toString();
    }

     /**
     * returns true if the set contains the value (min..max) and that value is a 1.
     * @param index The value to test for
     * 
     * @returns whether the value is there and set
     */
      public boolean contains(int index) {
           // Values outside min..max return false without touching the BitSet.
           if (!(index>=min && index<=max)) return false;
           return ba.get(index-min);
      }
     
     /**
     * prints the total number of bits in the bitset, the min, max and length,
     * and all the member values of this set.
    * @return the string version
     */
     public String toString() {
          StringBuilder sb = new StringBuilder(50);
          sb.append("\r\nTotal bits: "+ba.size()+"\r\nMin :"+min+"\r\nMax: "+max+"\r\nLength: "+len+"\r\nValues: >");
          Iterator it = iterator();
          while (it.hasNext()) {
               int i = (Integer)it.next();
               sb.append(i+", ");
          }
          sb.append("\r\n");
          return sb.toString();
     }

     /**
     * Converts set to a string that a Selection constructor will understand.
     * @return A string representation of the bit array.
     */
     public String convertToString() {
          // Collapses consecutive members into ranges. For example, {1,3,4,5,9} gives "1,3-5,9".
          // An empty set gives "".
          StringBuilder builder = new StringBuilder();
          int previous, current, rangeStart;
          Iterator iterator = iterator();
          if (iterator.hasNext()) {
               previous = rangeStart = ((Integer) iterator.next()).intValue();
               while (iterator.hasNext()) {
                    current = ((Integer) iterator.next()).intValue();
                    if (current != previous + 1) {
                         if (rangeStart == previous) {
                              builder.append(previous);
                         } else {
                              builder.append(rangeStart);
                              builder.append("-");
                              builder.append(previous);
                         }
                         builder.append(',');
                         rangeStart = current;
                    }
                    previous = current;
               }
               if (rangeStart == previous) {
                    builder.append(previous);
               } else {
                    builder.append(rangeStart);
                    builder.append("-");
                    builder.append(previous);
               }
          }
          return builder.toString();
     }

     /**
     * Compares this Selection with another Selection, first by the length of
     * their bit sets and then bit by bit.
     * @param obj The Selection to compare with.
     * 
     * @return 0 if both hold the same bits, otherwise a positive or negative value.
     */
     public int compareTo(Object obj) {
          // Compares bit offsets only, ignoring each set's min. A larger highest bit in this set
          // gives a negative result; for example, lengths 11 and 5 give -6. Equal lengths are
          // decided at the first differing bit, with 1 when this set has it.
          if (!(obj instanceof Selection))
               throw new IllegalArgumentException("A Selection object can only be compared with another Selection object");
          Selection other = (Selection)obj;
          int compare = other.ba.length() - ba.length();
        for(int i = 0; compare == 0 && i < ba.length(); ++i) {
            if(ba.get(i) != other.ba.get(i)) compare = ba.get(i) ? 1 : -1;
        }
        return compare;
     }
}
