/*
 * Orders FilesModel items by playedTimeStamp, smallest first; compareValues puts null before any
 * value, and a non-FilesModel argument fails the cast.
 */
package com.zenlavex.offline.fragment.home

import com.zenlavex.offline.model.FilesModel

public class NewHomeFilesAscComparator : Comparator<Any?> {
  public override fun compare(a: Any?, b: Any?): Int = compareValues((a as FilesModel).playedTimeStamp, (b as FilesModel).playedTimeStamp)
}
