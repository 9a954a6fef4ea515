package com.zenlavex.offline.fragment.home

import com.zenlavex.offline.model.FolderModel
import sorting.Comparisons

public class NewHomeFoldersDescComparator<T> : Comparator<Any?> {
  /**
   * Descending by playedTimeStamp for FolderModel items; passing anything else throws
   * ClassCastException.
   */
  public override fun compare(a: Any?, b: Any?): Int = Comparisons.compareValues((b as FolderModel).playedTimeStamp, (a as FolderModel).playedTimeStamp)
}
