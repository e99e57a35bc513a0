/*
 * Holds the saved state of one unit and converts it to and from a plain Map with fixed keys, so
 * toMap followed by fromMap gives back the same four values.
 */
package t3.eldanex.gui.connselect;

import java.util.HashMap;
import java.util.Map;

class UnitState {
  Map unitMap;
  int unitNumber;
  boolean unitOpen;
  boolean tabSelected;

  public UnitState(Map unitMap, int unitNumber, boolean unitOpen, boolean tabSelected) {
    this.unitMap = unitMap;
    this.unitNumber = unitNumber;
    this.unitOpen = unitOpen;
    this.tabSelected = tabSelected;
  }

  public Map toMap() {
    Map ret = new HashMap();
    ret.put("unitMap", unitMap);
    ret.put("unitNumber", unitNumber);
    ret.put("isUnitOpen", unitOpen);
    ret.put("isTabSelected", tabSelected);
    return ret;
  }

  /**
   * Every key must be present: a missing unitNumber, isUnitOpen or isTabSelected entry yields
   * null, and unboxing that null throws NullPointerException.
   */
  public static UnitState fromMap(Map map) {
    Map unitMap = (Map) map.get("unitMap");
    int unitNumber = (Integer) map.get("unitNumber");
    boolean unitOpen = (Boolean) map.get("isUnitOpen");
    boolean tabSelected = (Boolean) map.get("isTabSelected");
    return new UnitState(unitMap, unitNumber, unitOpen, tabSelected);
  }
}
