/*
 * Orders FolderModel items by playedTimeStamp, largest first, because the arguments are swapped;
 * so a null timestamp sorts last.
 */
package com.zenlavex.offline.fragment.home

import com.zenlavex.offline.model.FolderModel

public class NewHomeFoldersDescComparator : Comparator<Any?> {
  public override fun compare(a: Any?, b: Any?): Int = compareValues((b as FolderModel).playedTimeStamp, (a as FolderModel).playedTimeStamp)
}
