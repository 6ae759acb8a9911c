/*
 * One scan at a time is tracked through the static _instance. promptUser asks for a folder path,
 * createInstance seeds the folder queue, and startScan drains that queue on a background thread.
 * During the walk, subfolders are queued and loose ROMs are moved at once, while zips are
 * collected for askFromZip. addGBA, addNDS and addGBC each prepare their target folder and call
 * move, which copies a file and then deletes the source. Progress and completion are shown as
 * notifications under one id, and the hosting activity is asked to refresh its list.
 */
package eu.welvavio.androidemu.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import eu.welvavio.androidemu.gbcdroid.MainActivity;
import eu.welvavio.src.game.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Walks a folder tree and moves each ROM into "roms/<kind>" on external storage, together with its
 * save and screenshot files. Zips are classified afterwards off the UI thread, which prompts when a
 * zip holds both GBA and GBC entries.
 */
public class MoveRomFileManager {
  /**
   * Set while a scan exists; createInstance and promptUser start no second scan until startScan's
   * thread clears it.
   */
  private static MoveRomFileManager _instance;
  /**
   * Queue of folders still to visit. startScan always hands index 0 to addFromFolder, which
   * removes it and appends the subfolders, giving a breadth-first walk.
   */
  private ArrayList<File> _scan_files;
  /**
   * Zips met during the walk, held back until every folder has been visited, then consumed by
   * askFromZip.
   */
  private ArrayList<File> _scan_files_zip;
  private Activity _context;
  NotificationManager mNotificationManager;
  /**
   * Reused for every zip, so its flags describe only the latest compute call.
   */
  private ZipRead zipread = new ZipRead();
  /**
   * Suffixes used by accept, matched without a leading dot.
   */
  private final String[] filters = new String[] {
    "gba", "gbc", "gb", "nds", "zip"
  };

  public MoveRomFileManager(Activity context) {
    _context = context;
  }

  /**
   * Completion notice, posted under the same id as the progress notice so that it replaces it;
   * tapping either notice opens MainActivity.
   */
  private Notification getNotification() {
    CharSequence text = _context.getText(R.string.app_label);
    PendingIntent contentIntent = PendingIntent.getActivity(_context, 0,
      new Intent(_context, MainActivity.class), 0);

    return new Notification.Builder(_context).setSmallIcon(R.drawable.notif_icon)
      .setTicker(text).setWhen(System.currentTimeMillis())
      .setContentTitle(_context.getText(R.string.scanning_finish)).setContentText(text)
      .setContentIntent(contentIntent).build();
  }

  /**
   * Progress notice whose title names the folder being scanned, put in place of the %s in the
   * string resource.
   */
  private Notification getNotification(String folder) {
    CharSequence text = _context.getText(R.string.app_label);
    PendingIntent contentIntent = PendingIntent.getActivity(_context, 0,
      new Intent(_context, MainActivity.class), 0);

    return new Notification.Builder(_context).setSmallIcon(R.drawable.notif_icon)
      .setTicker(text).setWhen(System.currentTimeMillis())
      .setContentTitle(_context.getText(R.string.scanning_folder).toString().replace("%s", folder))
      .setContentText(text).setContentIntent(contentIntent).build();
  }

  /**
   * Returns null when a scan already exists, so callers check getInstance first, as promptUser
   * does. The given path becomes the first queue entry.
   */
  public static MoveRomFileManager createInstance(Activity context, File path) {
    MoveRomFileManager new_instance = null;
    if (_instance == null) {
      new_instance = new MoveRomFileManager(context);
      new_instance._scan_files = new ArrayList<File>();
      new_instance._scan_files_zip = new ArrayList<File>();

      new_instance._scan_files.add(path);
      _instance = new_instance;
    }

    return new_instance;
  }

  public static MoveRomFileManager getInstance() {
    return _instance;
  }

  public void startScan() {
    mNotificationManager = (NotificationManager) _context
      .getSystemService(Context.NOTIFICATION_SERVICE);

    Thread t = new Thread() {
      public void run() {
        // Each pass handles the head folder, which addFromFolder removes, so the loop ends once no
        // new subfolders are added.
        while (_scan_files.size() > 0) {
          mNotificationManager.notify(43,
            getNotification(_scan_files.get(0).getAbsolutePath()));

          addFromFolder(_scan_files.get(0).getAbsoluteFile());

        }

        // Zip sorting stays on this thread; it posts the refresh and its dialogs to the UI thread.
        askFromZip(_scan_files_zip);
        // Clearing _instance lets promptUser begin a new scan. askFromZip may have returned with a
        // prompt still open, so this can happen before every zip has been handled.
        _scan_files.clear();
        _scan_files = null;

        _instance = null;
      }
    };

    t.start();
  }

  /**
   * Hidden names and directories are rejected. After lowercasing, the filter loop also accepts
   * names such as Game.ZIP. Because the suffixes carry no dot, a name like notes.xgb passes here,
   * but the dotted checks in addFromFolder then leave it untouched.
   */
  public boolean accept(File file) {
    String name = file.getName();
    // refus de travailler sur un fichier / répertoire caché
    // vérifie si la fin du fichier correspond au type de ROM
    if (name.startsWith(".") || file.isDirectory())
      return false;

    if (name.endsWith(".zip"))
      return true;

    name = name.toLowerCase(Locale.getDefault());

    for (String f : filters) {
      if (name.endsWith(f))
        return true;
    }

    return false;
  }

  public void addFromFolder(File folder) {
    // listFiles returns null for an unreadable folder or a non-directory; treating that as empty
    // still lets the head be removed below.
    File[] list_files = folder.listFiles();
    if (list_files == null)
      list_files = new File[] {};

    // The head is removed before any early return, which keeps startScan's loop from visiting the
    // same folder forever.
    _scan_files.remove(0);

    // A folder holding .nomedia is skipped entirely, subfolders included. The roms/<kind> targets
    // get such a file, so they are not rescanned when they lie under the chosen root.
    for (File f : list_files)
      if (".nomedia".equals(f.getName()))
        return;

    // Loose ROMs are moved right away, while zips wait until the walk ends. .gb files go into the
    // gbc folder along with .gbc ones.
    for (File f : list_files) {
      String name = f.getName().toLowerCase(Locale.getDefault());
      if (f.isDirectory()) {
        _scan_files.add(f);
      } else if (accept(f)) {
        if (name.endsWith(".zip")) {
          Log.d("Found", "zip " + f.getAbsolutePath());
          _scan_files_zip.add(f);
        } else if (name.endsWith(".nds")) {
          Log.d("Found", "nds " + f.getAbsolutePath());
          addNDS(f);
        } else if (name.endsWith(".gba")) {
          Log.d("Found", "gba " + f.getAbsolutePath());
          addGBA(f);
        } else if (name.endsWith(".gbc") || name.endsWith(".gb")) {
          Log.d("Found", "gbc " + f.getAbsolutePath());
          addGBC(f);
        }
      }
    }
  }

  /**
   * Consumes the list one zip per call, recursing until the list is empty, then posts the
   * completion notice. In the prompt case, recursion resumes from a button callback, or from
   * dismissing the prompt, so the chain waits for the user. Called on the UI thread, it goes on in a
   * thread of its own, as zips are read and files copied.
   */
  public void askFromZip(final ArrayList<File> zip) {
    // Dialog button callbacks run on the UI thread, so each resumption after a prompt moves back
    // onto a fresh worker thread here.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      new Thread() {
        public void run() {
          askFromZip(zip);
        }
      }.start();
      return;
    }
    boolean finished;
    // Posted on every step, so moved files appear as the queue drains; only the two MainActivity
    // types are refreshed.
    _context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (_context instanceof MainActivity) {
          ((MainActivity) _context).refresh();
        } else if (_context instanceof eu.welvavio.androidemu.origbc.MainActivity) {
          ((eu.welvavio.androidemu.origbc.MainActivity) _context).refresh();
        }
      }
    });

    // A null list counts as finished, just as an empty one does.
    finished = (zip == null || zip.size() == 0);

    Log.d("Obtaining gain", " info " + (zip == null) + " " + finished);

    if (finished) {
      mNotificationManager.notify(43, getNotification());
    } else {
      // The zip is taken off the list before any branch, so each recursion moves on to the next
      // zip.
      final File zip1 = zip.get(0);

      zip.remove(0);
      Log.d("Scanning ", zip1.getAbsolutePath());
      zipread.compute(zip1);
      Log.d("Scanning finish", zip1.getAbsolutePath());

      // A zip with exactly one kind is moved without asking. GBA together with GBC, with or
      // without NDS, prompts the user. Every other mix, such as GBA with NDS only, or no ROM entry
      // at all, leaves the zip where it is.
      if (zipread.isGBA() && !zipread.isGBC() && !zipread.isNDS()) {
        addGBA(zip1);

        askFromZip(zip);
      } else if (!zipread.isGBA() && zipread.isGBC() && !zipread.isNDS()) {
        addGBC(zip1);

        askFromZip(zip);
      } else if (!zipread.isGBA() && zipread.isNDS() && !zipread.isGBC()) {
        addNDS(zip1);

        askFromZip(zip);
      } else if (zipread.isGBA() && zipread.isGBC()) {
        // The builder is made here but shown through runOnUiThread, because this method runs on a
        // worker thread.
        final AlertDialog.Builder alert = new AlertDialog.Builder(_context);
        alert.setTitle(R.string.move_zip_prompt_title);
        alert.setMessage(_context.getString(R.string.move_zip_prompt_message)
          .replace("%s", zip1.getName()));
        alert.setPositiveButton(R.string.gba, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            addGBA(zip1);

            askFromZip(zip);
          }
        });

        alert.setNegativeButton(R.string.gbc, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {

            addGBC(zip1);

            dialog.dismiss();

            askFromZip(zip);
          }
        });

        // Cancel, or dismissing the prompt, leaves this zip where it is and continues with the
        // next one.
        alert.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            askFromZip(zip);
          }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            askFromZip(zip);
          }
        });

        _context.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            alert.show();
          }
        });

      } else {
        askFromZip(zip);
      }
    }
  }

  /**
   * Creates roms and then roms/nds with mkdir, which makes only one level per call. A .nomedia
   * file is added so media scanners skip the folder. Companion files share the ROM's base name:
   * for /sdcard/dl/Game.nds it moves Game.sav, Game.png, Game.ds0 to Game.ds19 and Game.ds0.png to
   * Game.ds19.png into roms/nds, and then the ROM itself. A missing companion makes move return
   * false and the loop goes on.
   */
  public void addNDS(File game) {
    File roms = new File(Environment.getExternalStorageDirectory(), "roms");
    roms.mkdir();
    File destination = new File(roms, "nds");
    destination.mkdir();
    File nomedia = new File(destination, ".nomedia");
    if (!nomedia.exists()) {
      try {
        nomedia.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    int dot = game.getAbsolutePath().lastIndexOf(".");
    if (dot > 0) {
      String name = game.getAbsolutePath().substring(0, dot);
      File sav = new File(name + ".sav");
      String new_name = game.getName().substring(0,
        game.getName().lastIndexOf("."));
      move(sav, new File(destination, new_name + ".sav"));

      File sav1 = new File(name + ".png");
      move(sav1, new File(destination, new_name + ".png"));

      for (int i = 0; i < 20; i++) {
        File sav2 = new File(name + ".ds" + i);
        move(sav2, new File(destination, new_name + ".ds" + i));

        File sav3 = new File(name + ".ds" + i + ".png");
        move(sav3, new File(destination, new_name + ".ds" + i + ".png"));
      }
    }
    Log.d("moving from", game.getAbsolutePath());
    Log.d("moviiinngggg,",
      move(game.getAbsoluteFile(), new File(destination, game.getName())) + "");
    Log.d("moving from", new File(destination, game.getName()).getAbsolutePath());
  }

  /**
   * Follows the same steps as addNDS, but into roms/gba, with slot files named .ss0 to .ss19 and
   * .ssN.png; getGameMainImage looks for these .ssN.png names. For a zip, companions are looked up
   * next to the zip, for example Game.sav beside Game.zip.
   */
  public void addGBA(File game) {
    File roms = new File(Environment.getExternalStorageDirectory(), "roms");
    roms.mkdir();
    File destination = new File(roms, "gba");
    destination.mkdir();
    File nomedia = new File(destination, ".nomedia");
    if (!nomedia.exists()) {
      try {
        nomedia.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    int dot = game.getAbsolutePath().lastIndexOf(".");
    if (dot > 0) {
      String name = game.getAbsolutePath().substring(0, dot);
      File sav = new File(name + ".sav");
      String new_name = game.getName().substring(0,
        game.getName().lastIndexOf("."));
      move(sav, new File(destination, new_name + ".sav"));

      File sav1 = new File(name + ".png");
      move(sav1, new File(destination, new_name + ".png"));

      for (int i = 0; i < 20; i++) {
        File sav2 = new File(name + ".ss" + i);
        move(sav2, new File(destination, new_name + ".ss" + i));

        File sav3 = new File(name + ".ss" + i + ".png");
        move(sav3, new File(destination, new_name + ".ss" + i + ".png"));
      }
    }
    Log.d("moving from", game.getAbsolutePath());
    Log.d("moviiinngggg,",
      move(game.getAbsoluteFile(), new File(destination, game.getName())) + "");
    Log.d("moving from", new File(destination, game.getName()).getAbsolutePath());
  }

  /**
   * Copies in 16 KiB chunks and deletes the source only after the whole copy has been written. An
   * existing destination is overwritten. A missing source raises FileNotFoundException, which is
   * an IOException, so the method returns false before any destination file is created.
   */
  public boolean move(File from, File to) {
    try (InputStream inStream = new FileInputStream(from);
        OutputStream outStream = new FileOutputStream(to)) {
      byte[] buffer = new byte[16 * 1024];
      int length;
      while ((length = inStream.read(buffer)) > 0) {
        outStream.write(buffer, 0, length);
      }
      inStream.close();
      outStream.close();
      from.delete();
      Log.d("move", "File is copied successful!");
      return true;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Unlike addGBA and addNDS, moves only the ROM; no save or screenshot files go with it.
   */
  public void addGBC(File game) {
    File roms = new File(Environment.getExternalStorageDirectory(), "roms");
    roms.mkdir();
    File destination = new File(roms, "gbc");
    destination.mkdir();
    File nomedia = new File(destination, ".nomedia");
    if (!nomedia.exists()) {
      try {
        nomedia.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    Log.d("moving from", game.getAbsolutePath());
    Log.d("moviiinngggg,",
      move(game.getAbsoluteFile(), new File(destination, game.getName())) + "");
    Log.d("moving from", new File(destination, game.getName()).getAbsolutePath());

  }

  /**
   * Takes a folder path typed by the user. OK does nothing while a scan exists; otherwise an
   * existing directory starts a scan, and any other input shows a toast.
   */
  public static void promptUser(final Activity context) {
    AlertDialog.Builder alert = new AlertDialog.Builder(context);

    alert.setTitle(R.string.move_prompt_title);
    alert.setMessage(R.string.move_prompt_message);

    // Set an EditText view to get user input
    final EditText input = new EditText(context);
    alert.setView(input);

    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        String value = input.getText().toString();

        if (getInstance() == null) {
          File folder = new File(value);
          if (folder != null && folder.exists() && folder.isDirectory()) {
            MoveRomFileManager new_instance = MoveRomFileManager.createInstance(
              context, folder);
            new_instance.startScan();
          } else {
            Toast.makeText(context, "Incorrect folder /o/", Toast.LENGTH_LONG)
              .show();
          }
        }
      }
    });

    alert.setNegativeButton(R.string.cancel,
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          dialog.dismiss();
        }
      });

    alert.show();

  }
}
