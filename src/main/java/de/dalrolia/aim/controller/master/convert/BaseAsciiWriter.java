/*
 * Shared end-of-table step for ASCII writers that write into fileTmp through pw and then move the
 * result to file. Subclasses set pw, file, fileTmp and rowSet when a table starts, and implement
 * writeEntry to write the last buffered entry.
 */
package de.dalrolia.aim.controller.master.convert;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

public abstract class BaseAsciiWriter implements ISchemahandler {
  protected PrintWriter pw;
  protected File file;
  protected File fileTmp;
  protected IRowset rowSet = null;
  protected int rowIndex;

  public BaseAsciiWriter() {
  }

  protected abstract void writeEntry();

  public void handleTableEnd(IRowset rowSet) throws ConvertException {
    if (this.rowSet != null) {
      writeEntry();
      this.rowSet = null;
      pw.println("# Entries: wrote/expected=" + rowIndex + "/" + rowIndex);
      pw.close();
      try {
        // patch the entry count into the placeholder line of the header
        RandomAccessFile raf = new RandomAccessFile(fileTmp, "rw");
        long filePointer = raf.getFilePointer();
        // Reads the temp file line by line, remembering where each line began, so the first "#
        // Expected Entries=" line can be overwritten in place with the count.
        for (String line = raf.readLine(); line != null; line = raf.readLine()) {
          if (line.startsWith("# Expected Entries=")) {
            line = "# Expected Entries=" + rowIndex + "\n";
            raf.seek(filePointer);
            raf.writeBytes(line);
            break;
          }
          filePointer = raf.getFilePointer();
        }
        raf.close();
      } catch (FileNotFoundException e) {
        throw new ConvertException(e);
      } catch (IOException e) {
        throw new ConvertException(e);
      }
      // The existing target is deleted first because File.renameTo may fail when the target
      // exists.
      file.delete();
      boolean isRcOk;
      isRcOk = fileTmp.renameTo(file);
      if (!isRcOk) {
        throw new ConvertException("can not rename '" + fileTmp.getAbsolutePath() + "' to '" + file.getAbsolutePath() + "'");
      }
    }
  }
}
