/*
 * Orders FilesModel items by playedTimeStamp, largest first, because the arguments are swapped; so
 * a null timestamp sorts last.
 */
package com.zenlavex.offline.fragment.home

import com.zenlavex.offline.model.FilesModel

public class NewHomeFilesDescComparator : Comparator<Any?> {
  public override fun compare(a: Any?, b: Any?): Int = compareValues((b as FilesModel).playedTimeStamp, (a as FilesModel).playedTimeStamp)
}
