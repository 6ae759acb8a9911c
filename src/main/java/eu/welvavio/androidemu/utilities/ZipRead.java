/*
 * Records which ROM kinds a zip archive holds, judged by the suffixes of its entry names, which
 * are matched case-sensitively. compute resets the three flags, reads entries in order and sets
 * one flag for each matching entry, and the is* getters report the result of the latest compute.
 * If the file cannot be opened, all three flags stay false.
 */
package eu.welvavio.androidemu.utilities;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipRead {
  private boolean _nds;
  private boolean _gba;
  private boolean _gbc;

  public ZipInputStream openZip(File uri) throws FileNotFoundException {
    return new ZipInputStream(new FileInputStream(uri));
  }

  public void compute(File uri) {
    _nds = false;
    _gba = false;
    _gbc = false;

    Log.d("Pokemon", uri.getAbsolutePath());
    ZipInputStream zip = null;
    try {
      zip = openZip(uri);
    } catch (FileNotFoundException e1) {
      e1.printStackTrace();
    }

    if (zip != null) {

      ZipEntry entry = null;
      // Counts every read, including the one that comes back null.
      int number = 0;
      // only the first three entries are inspected
      do {
        try {
          entry = zip.getNextEntry();

          // A directory entry is turned into null, which ends the loop, so any entries after a
          // directory are not examined.
          if (entry != null && entry.isDirectory())
            entry = null;
        } catch (IOException e) {
          entry = null;
          e.printStackTrace();
        }

        if (entry != null) {
          Log.d("Pokemon", entry.getName());
          if (entry.getName().endsWith(".nds")) {
            _nds = true;
          } else if (entry.getName().endsWith(".gba")) {
            _gba = true;
          } else if ((entry.getName().endsWith(".gbc") || entry.getName()
            .endsWith(".gb"))) {
            _gbc = true;
          }
        }
        number++;
      } while (entry != null && number < 3);

      try {
        zip.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public boolean isNDS() {
    return _nds;
  }

  public boolean isGBA() {
    return _gba;
  }

  public boolean isGBC() {
    return _gbc;
  }
}
