// Stand-in for the maker's utility library (de.dalrolia.lib.util): a file name of the installation.
// Relative names are resolved below the installation root, the system property ACTISEDI; the flags
// ask that the file exist (1), that the directory exist (4) or that the directory be made (8).
package de.dalrolia.lib.util;

import java.io.File;

/**
 * A path below the installation root $ACTISEDI. When the flags ask for something the path does not
 * satisfy, {@link #toString()} and {@link #toFile()} answer null.
 */
public class ActisFile {
  /** flag: the path must be an existing file */
  private static final int FILE = 1;
  /** flag: the path must be an existing directory */
  private static final int DIR = 4;
  /** flag: make the directory (with its parents) when it is missing */
  private static final int MKDIR = 8;

  private final File file;

  /**
   * Resolves the path without checks (flags 0).
   */
  public ActisFile(String path) {
    this(path, 0);
  }

  /**
   * @param path  absolute, or relative to $ACTISEDI; '\' is taken as '/'
   * @param flags 0 resolve only, 1 existing file, 4 existing directory, 12 directory made if missing
   */
  public ActisFile(String path, int flags) {
    file = check(resolve(path), flags);
  }

  /** @return the installation root (system property ACTISEDI), null when it is not set */
  public static String getACTISEDI() {
    return System.getProperty("ACTISEDI");
  }

  private static File resolve(String path) {
    if (path == null) {
      return null;
    }
    File f = new File(path.replace('\\', '/'));
    String root = getACTISEDI();
    if (!f.isAbsolute() && !path.startsWith("/") && root != null) {
      f = new File(root, f.getPath());
    }
    return f.getAbsoluteFile();
  }

  private static File check(File f, int flags) {
    if (f == null) {
      return null;
    }
    if ((flags & MKDIR) != 0 && !f.isDirectory()) {
      f.mkdirs();
    }
    if ((flags & FILE) != 0 && !f.isFile()) {
      return null;
    }
    if ((flags & (DIR | MKDIR)) != 0 && !f.isDirectory()) {
      return null;
    }
    return f;
  }

  /** @return the resolved absolute file, null when the flag check failed */
  public File toFile() {
    return file;
  }

  /** @return the resolved absolute path, null when the flag check failed */
  public String toString() {
    return file == null ? null : file.getPath();
  }
}
