package oracle.oc4j.util;

import java.lang.reflect.Array;

/**
 * Methods for working with partially filled arrays, where only the first
 * elements are in use, and with sparse arrays, where unused slots are null.
 */
public class ArrayUtils
{
  /**
   * appends an element to an array, growing it when it is full
   */
  public static Object[] append(Class type, Object[] current, int numInArray, Object newElem)
  {
    // a new array is created if current is null, so callers need not
    // check whether the array exists yet.
    if (current == null)
    {
      // A null array is created with room for 8, so a first append needs no separate setup.
      current = (Object[])Array.newInstance(type, 8);
    }
    else
    {
      int arraysize = current.length;
      if (arraysize == numInArray)
      {
        // Doubles only when every slot is in use, e.g. 8 of 8 grows to 16. Callers must keep the
        // returned array, since it may be a new one.
        current = grow(type, current, arraysize * 2);
      }
    }

    current[numInArray] = newElem;  // add the new one
    return current;
  }

  /**
   * grow array.
   */
  public static Object[] grow(Class type, Object[] current, int newSize)
  {
    int arraysize = current.length;
    Object[] extended = (Object[])Array.newInstance(type, newSize);
    // newSize must be at least the current length, or arraycopy throws. type must accept the
    // existing elements.
    System.arraycopy(current, 0, extended, 0, arraysize);
    return extended;
  }

  /**
   * inserts an element in an array at the given index, growing it when it is full
   */
  public static Object[] insert(Class type, Object[] current, int numInArray, Object newElem, int index)
  {
    if (numInArray == current.length)
    {
      current = grow(type, current, numInArray * 2);
    }

    if (index < numInArray)
    {
      // Shifts the used elements from index up by one, and arraycopy copes with the overlap. With
      // 3 used and index 1, elements 1..2 move to 2..3. An index equal to the count needs no shift
      // and appends.
      System.arraycopy(current, index, current, index + 1, numInArray - index);
    }


    // The caller must raise its own count by one, and only the returned array reflects a grow.
    current[index] = newElem;  // add the new one
    return current;
  }

  /**
   * appends an element to an array which may have nulls in it
   */
  public static Object[] insertSparse(Class type, Object[] current, Object newElem)
  {
    int slotForElem = 0;    // may get reset below
    if (current == null)
    {
      current = (Object[])Array.newInstance(type, 8);
    }
    else
    {
      int arraysize = current.length;
      // Reuses the first null slot anywhere in the array before growing.
      slotForElem = indexOf(current, arraysize, null);
      if (slotForElem < 0)
      {
        // grow array and put in the next slot
        current = grow(type, current, arraysize * 2);  
        // After doubling, the first new slot is at the old length, e.g. length 8 grows to 16 and
        // the element goes in slot 8.
        slotForElem = arraysize;          
      }
    }

    current[slotForElem] = newElem;  // add the new one
    return current;
  }

  /**
   * remove an element from an array, return number of elements left
   */
  public static int remove(Object[] current, int numInArray, Object elem)
  {
    int removeat = indexOf(current, numInArray, elem);
    return remove(current, numInArray, removeat);
  }

  /**
   * remove an element from an array at a specific index, return number of elements left
   */
  public static int remove(Object[] current, int numInArray, int removeat)
  {
    // An index outside the used range, including -1 from a failed search, leaves the array and the
    // count unchanged.
    if (removeat >= 0 && removeat < numInArray)
    {
      int tocopy = numInArray - removeat - 1;
      if (tocopy > 0) // not removing last item
      {
        // Closes the gap by moving the later elements down one slot.
        System.arraycopy(current, removeat + 1, current, removeat, tocopy);
      }
      // The array never shrinks, so the freed tail slot is cleared to drop its reference and keep
      // slots past the count null.
      current[numInArray - 1] = null;  // because we do not shrink array, need to clear last element
      numInArray--;               // one less element
    }
    return numInArray;
  }


  /**
   * removes an element from a sparse array if it is there by setting the slot to null
   * return true if altered the array
   */
  public static boolean removeSparse(Object[] current, Object elem)
  {
    boolean altered = false;
    if (current != null)
    {
      int arraysize = current.length;
      // Only the first identical element is cleared. The whole length is searched because nulls
      // may sit anywhere.
      int removeat = indexOf(current, arraysize, elem);
      if (removeat >= 0)
      {
        current[removeat] = null;  // remove the element
        altered = true;
      }
    }

    return altered;
  }

  /**
   * contains: is this element in the list?
   */
  public static boolean contains(Object[] array, int currentUsed, Object elem)
  {
    return (indexOf(array, currentUsed, elem) >= 0);
  }

  /**
   * IndexOf element in array.
   *
   * @param array array (say a vector data array) to check
   * @param currentUsed number of elements in the array (that actually have stuff in them)
   * @param elem element to see if it is in the array
   * @return index of elem in the array, or -1 if not found
   */
  public static int indexOf(Object[] array, int currentUsed, Object elem)
  {
    int index = -1;  // entry does not exist if elem not found
    if (array != null)
    {
      for (int i = 0; i < currentUsed; i++)
      {
        // Compares by identity, not equals(). Searching for null finds the first empty slot, which
        // insertSparse relies on.
        if (array[i] == elem)
        {
          index = i;
          break;
        }
      }
    }
    return index;
  }

  /**
   * index of first non-null item
   */
  public static int indexOfFirstValid(Object[] array, int currentUsed)
  {
    int index = -1;  // entry does not exist if no non-null entry is found
    if (array != null)
    {
      for (int i = 0; i < currentUsed; i++)
      {
        if (array[i] != null)
        {
          index = i;
          break;
        }
      }
    }
    return index;
  }

  /**
   * index of last non null item
   */
  public static int indexOfLastValid(Object[] array, int currentUsed)
  {
    int index = -1;   // assume no non-null values
    if (array != null)
    {
      // Scans backwards from the last used slot.
      for (int i = currentUsed - 1; i >= 0; i--)
      {
        if (array[i] != null)
        {
          index = i;
          break;
        }
      }
    }
    return index;
  }

  /**
   * copy elements in list.
   *
   * @param array array to copy
   * @param currentUsed number of elements in list
   * @return copied array
   */
  public static Object[] copy(Object[] array, int currentUsed)
  {
    Object[] result = null;
    if (array != null)
    {
      int arraysize = array.length;
      if (arraysize == currentUsed)
      {
        // A full array is cloned as is. The copy is shallow, so elements are shared with the
        // source.
        result = array.clone();
      }
      else
      {
        // Keeps the component type of the source, not Object, so the result can be cast back to
        // the caller's array type.
        result = (Object[])Array.newInstance(array.getClass().getComponentType(), currentUsed);
        if (currentUsed > 0)
        {
          System.arraycopy(array, 0, result, 0, currentUsed);
        }
      }
    }
    return result;
  }

  /**
   * copies array, skipping null entries
   */
  public static Object[] copyAndCompress(Object[] array, int currentUsed)
  {
    Object[] result = null;
    if (array != null)
    {
      // count number of null elements in array
      int nullElements = ArrayUtils.countNull(array, currentUsed);

      if (nullElements == 0)
      {
        result = ArrayUtils.copy(array, currentUsed);
      }
      else
      {
        int j = 0;
        // Counting nulls first sizes the result exactly, e.g. 5 used with 2 nulls gives length 3.
        // j keeps the original order.
        int sizeOfResult = currentUsed - nullElements;
        result = (Object[])Array.newInstance(array.getClass().getComponentType(), sizeOfResult);
        for (int i = 0; i < currentUsed; i++)
        {
          if (array[i] != null)  // don't copy null entries
          {
            result[j++] = array[i];
          }
        }
      }
    }
    return result;
  }

  /**
   * number of non-null entries in array
   */
  public static int countNonNull(Object[] array, int currentUsed)
  {
    int nonNulls = 0;
    // array must not be null here, unlike indexOf.
    for (int i = 0; i < currentUsed; i++)
    {
      if (array[i] != null)
      {
        nonNulls++;
      }
    }
    return nonNulls;
  }

  /**
   * number of null entries in array
   */
  public static int countNull(Object[] array, int currentUsed)
  {
    int nulls = 0;
    for (int i = 0; i < currentUsed; i++)
    {
      if (array[i] == null)
      {
        nulls++;
      }
    }
    return nulls;
  }

  /**
   * trim array, get rid of any extra length in it
   */
  public static Object[] trim(Object[] current, int currentUsed)
  {
    Object[] shrunk = current;
    // Returns the same instance when nothing needs trimming, otherwise a new array exactly
    // currentUsed long.
    if (current != null && current.length > currentUsed)
    {
      shrunk = (Object[])Array.newInstance(current.getClass().getComponentType(), currentUsed);
      if (currentUsed > 0)
      {
        System.arraycopy(current, 0, shrunk, 0, currentUsed);
      }
    }
    return shrunk;
  }

  /**
   * String representation of an object that may be an array
   */
  public static String toString(Object o)
  {
    String s = null;
    if (o == null)
    {
      s = "null";
    }
    else if (o instanceof Object[])
    {
      Object[] array = (Object[])o;
      // Elements are printed by their own toString(), so nested arrays are not expanded.
      s = toString(array, array.length);
    }
    else
    {
      s = o.toString();
    }
    return s;
  }

  /**
   * String representation of an array
   */
  public static String toString(Object[] array, int currentUsed)
  {
    String s = null;
    if (array == null)
    {
      s = "null";
    }
    else
    {
      StringBuffer buf = new StringBuffer();
      buf.append('{');
      // Only the first currentUsed entries are shown, e.g. {a, null, b}.
      for (int i = 0; i < currentUsed; i++)
      {
        if (i > 0)
        {
          buf.append(", ");
        }
        Object o = array[i];
        if (o == null)
        {
          buf.append("null");
        }
        else
        {
          buf.append(o.toString());
        }
      }
      buf.append('}');
      s = buf.toString();
    }
    return s;
  }
}
