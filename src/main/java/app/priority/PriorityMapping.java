package app.priority;

import app.compat.StringFormatCompat;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.util.HashMap;

import app.job.JobPriority;

/**
 * Maps {@link JobPriority} to numeric values and back.
 */
public final class PriorityMapping {

  public static final HashMap<JobPriority, Integer> VALUE_BY_PRIORITY;
  public static final SparseArray<JobPriority> SPARSE_PRIORITY_BY_VALUE;

  static {
    // The reverse table is built from the forward map, so each numeric value must stay unique. A
    // duplicate would let whichever key comes later in the iteration overwrite the earlier
    // priority.
    SPARSE_PRIORITY_BY_VALUE = new SparseArray<>();
    VALUE_BY_PRIORITY = new HashMap<>();
    VALUE_BY_PRIORITY.put(JobPriority.DEFAULT, 0);
    VALUE_BY_PRIORITY.put(JobPriority.VERY_LOW, 1);
    VALUE_BY_PRIORITY.put(JobPriority.HIGHEST, 2);

    // HashMap iteration order is unspecified. SparseArray.append falls back to a sorted insert
    // when keys arrive out of order, so lookups stay correct.
    for (final JobPriority key : VALUE_BY_PRIORITY.keySet()) {
      SPARSE_PRIORITY_BY_VALUE.append(VALUE_BY_PRIORITY.get(key), key);
    }
  }

  /**
   * Looks up the numeric value for a {@link JobPriority}.
   *
   * @param priority the priority to translate
   * @return int numeric value for the priority
   */
  public static int getValueOf(@NonNull final JobPriority priority) {
    final Integer explicitPriority = VALUE_BY_PRIORITY.get(priority);
    // This happens only for a priority that is not put in the static block.
    if (explicitPriority == null) {
      throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
    }

    return explicitPriority;
  }

  /**
   * Looks up the {@link JobPriority} for a numeric value.
   *
   * @param value numeric priority value
   * @return the matching priority
   */
  @NonNull
  public static JobPriority getPriorityOf(final int value) {
    final JobPriority mappedValue = SPARSE_PRIORITY_BY_VALUE.get(value);
    if (mappedValue == null) {
      // Any value other than 0, 1 or 2 is rejected.
      throw new IllegalArgumentException(StringFormatCompat.format(value, "Unknown Priority for value "));
    }

    return mappedValue;
  }
}
