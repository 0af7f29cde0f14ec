/*
 * Base type for timed drawing actions that can be sliced, split, shifted in time, replayed and
 * written as JSON.
 */
package app.drawing;

import app.note.JsonSerializable;

public abstract class DrawAction implements JsonSerializable {

  public static DrawAction withActionName(String actionName, PenStroke s) {
    // Accepts only "line" or "AllClear" and returns null for any other name; the name is set on s
    // itself, which is returned without copying.
    if (!"line".equals(actionName) && !"AllClear".equals(actionName)) {
      return null;
    }
    s.actionName = actionName;
    return s;
  }

  public abstract DrawAction slice(long startTime, long initialTime);

  public abstract DrawAction[] splitAt(long middleTime);

  public abstract DrawAction shiftTime(long shift);

  public abstract void rewind();

  public String getActionName() {
    return actionName;
  }

  protected String actionName;

}
