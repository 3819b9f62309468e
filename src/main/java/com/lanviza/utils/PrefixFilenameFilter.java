package com.lanviza.utils;

import java.io.File;
import java.io.FilenameFilter;

public class PrefixFilenameFilter implements FilenameFilter {

  private String prefix;

  public PrefixFilenameFilter(String prefix) {
    this.prefix = prefix;
  }

  /**
   * Matches on the name only and is case-sensitive. The directory argument is ignored.
   */
  public boolean accept(File file, String s) {
    return s.startsWith(prefix);
  }
}
