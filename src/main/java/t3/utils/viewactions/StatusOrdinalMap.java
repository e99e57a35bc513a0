/*
 * Maps Status ordinals to small case numbers: ERROR to 1, DONE to 2, and every other status to 0.
 * A constant missing at run time is skipped by catching NoSuchFieldError.
 */
package t3.utils.viewactions;

import t3.utils.operations.Status;

class StatusOrdinalMap {
  static final int[] $SwitchMap$t3$utils$operations$Status;

  static {
    $SwitchMap$t3$utils$operations$Status = new int[Status
        .values().length];
    try {
      StatusOrdinalMap.$SwitchMap$t3$utils$operations$Status[Status.ERROR
          .ordinal()] = 1;
    } catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
      StatusOrdinalMap.$SwitchMap$t3$utils$operations$Status[Status.DONE
          .ordinal()] = 2;
    } catch (NoSuchFieldError noSuchFieldError2) {
    }
  }
}
