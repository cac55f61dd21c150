package com.teldavik.rw.util;

import android.content.Context;

/**
 * Contains an expensive-to-get value that we want to maintain in memory so that we don't need to
 * get it repeatedly. Extensions of this class provide us with the means to get that value when we
 * need it the first time here.
 *
 * @param <T> Provides the class type of the variable that we want to get from the expensive get.
 */
public abstract class Memo<T> {
  /**
   * A null value means "not computed yet", so a null from getInternalValue() is never kept and is
   * fetched again on the next call.
   */
  private T value;

  public boolean hasValue() {
    return value != null;
  }

  // Gets the value either from memory or from the extension of this class
  public T getValue(Context context) throws Memoizer.UnacceptableValueException {
    T tmpValue = value;
    if (tmpValue == null) {
      // If this throws, the stored value stays null.
      tmpValue = getInternalValue(context);
    }
    value = tmpValue;
    return tmpValue;
  }

  protected void reset() {
    value = null;
  }

  // Gets a default value which the object can use in the event that the real one is not
  // available right away
  abstract T getDefaultValue(Context context);

  // Implement the method of getting the Value when calling getValue above and this value is not yet
  // in memory
  abstract T getInternalValue(Context context) throws Memoizer.UnacceptableValueException;
}
