package com.zenlavex.offline.fragment.home

import com.zenlavex.offline.model.FilesModel
import sorting.Comparisons

public class NewHomeFilesDescComparator<T> : Comparator<Any?> {
  /**
   * Reversed arguments give descending playedTimeStamp, so the newest play comes first.
   */
  public override fun compare(a: Any?, b: Any?): Int = Comparisons.compareValues((b as FilesModel).playedTimeStamp, (a as FilesModel).playedTimeStamp)
}
