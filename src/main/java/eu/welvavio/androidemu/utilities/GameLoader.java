/*
 * Works out which emulator a ROM belongs to and builds the intent that opens it.
 * getGameTypeFromFile and askZip classify a file by its extension or, for zips, by its contents
 * through ZipRead. askZip and askBin fall back to a dialog when the kind is unclear, and a chosen
 * kind leads to loadGBA, loadGBC or loadNDS. Those hand the finished intent, or a failure, to the
 * GameLoaderListener, which does the launching. loadGBA and loadNDS first store the file path and
 * save slot in the "files" preferences.
 */
package eu.welvavio.androidemu.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import eu.welvavio.androidemu.gbcdroid.EmulatorActivity;
import eu.welvavio.game.gameba.activities.GameBoidActivity;
import eu.welvavio.game.gameba.activities.GameBoidFragmentActivity;
import eu.welvavio.src.game.R;

import java.io.File;

public class GameLoader {
  /**
   * Number of screenshot slots probed by getGameMainImage, numbered 0 to 9.
   */
  private static final int max_slot = 10;

  /**
   * Matches against the lowercased full path, so Game.GBA counts as GBA. A .gb file is reported as
   * GBC, and no branch returns GB or BIN, so .bin and unknown suffixes give UNKNOWN. For a zip
   * holding several kinds, GBA wins over GBC, and GBC over NDS.
   */
  public static Game getGameTypeFromFile(File file) {
    Game game = Game.UNKNOWN;

    String file_str = file.getAbsolutePath();
    file_str = file_str.toLowerCase();

    if (file_str.endsWith(".gba"))// add gba rom
    {
      game = Game.GBA;
    } else if (file_str.endsWith(".nds")) {
      game = Game.NDS;
    } else if (file_str.endsWith(".gbc") || file_str.endsWith(".gb")) {
      game = Game.GBC;
    } else if (file_str.endsWith(".zip")) {
      ZipRead zipread = new ZipRead();
      zipread.compute(file);
      if (zipread.isGBA())
        game = Game.GBA;
      else if (zipread.isGBC())
        game = Game.GBC;
      else if (zipread.isNDS())
        game = Game.NDS;
    }

    return game;
  }

  /**
   * Strips the extension and probes <base>.ss9.png down to <base>.ss0.png, returning the
   * highest-numbered slot that exists, or null if none does. For /roms/gba/Game.gba it first tries
   * /roms/gba/Game.ss9.png. A name whose only dot is at index 0 is kept whole.
   */
  public static String getGameMainImage(String game) {
    String s = null;

    Log.d("game", game);

    if (game.lastIndexOf(".") > 0) {
      game = game.substring(0, game.lastIndexOf("."));
    }

    for (int i = max_slot - 1; i >= 0; i--) {
      Log.d("debug image", game + " " + game + ".ss" + i + ".png");
      if (new File(game + ".ss" + i + ".png").exists()) {
        s = game + ".ss" + i + ".png";
        break;
      }
    }

    return s;
  }

  /**
   * A zip holding exactly one kind loads directly, while a mixed zip or one with no recognized
   * entry asks the user.
   */
  public static void askZip(final GameLoaderListener listener,
      final Context context, final boolean bigscreen, final Uri uri,
      final Integer sav) {
    ZipRead zipread = new ZipRead();
    zipread.compute(new File(uri.getPath()));

    if (zipread.isGBA() && !zipread.isGBC() && !zipread.isNDS()) {
      loadGBA(listener, context, bigscreen, uri, sav);

    } else if (!zipread.isGBA() && !zipread.isNDS() && zipread.isGBC()) {
      loadGBC(listener, context, bigscreen, uri, sav);
    } else if (!zipread.isGBA() && !zipread.isGBC() && zipread.isNDS()) {
      loadNDS(listener, context, bigscreen, uri, sav);
    } else {
      DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              loadGBA(listener, context, bigscreen, uri, sav);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              loadGBC(listener, context, bigscreen, uri, sav);
              break;
            case DialogInterface.BUTTON_NEUTRAL:
              loadNDS(listener, context, bigscreen, uri, sav);
              break;
          }
        }

      };

      // The dialog cannot be cancelled, so it closes only through one of its three buttons, and
      // each of them starts a load.
      new AlertDialog.Builder(context).setCancelable(false)
          .setTitle(R.string.gba_gbc_ask_title)
          .setMessage(R.string.gba_gbc_ask_message)
          .setPositiveButton(R.string.gba, l).setNeutralButton(R.string.nds, l)
          .setNegativeButton(R.string.gbc, l).show();
    }
  }

  /**
   * Offers only GBA for a .bin file; the negative button just closes the dialog.
   */
  public static void askBin(final GameLoaderListener listener,
      final Context context, final boolean bigscreen, final Uri uri,
      final Integer sav) {
    DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            loadGBA(listener, context, bigscreen, uri, sav);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            dialog.dismiss();
            break;
        }
      }

    };

    new AlertDialog.Builder(context).setCancelable(false)
        .setTitle(R.string.gba_bin_ask_title)
        .setMessage(R.string.gba_bin_ask_message)
        .setPositiveButton(R.string.sure_bin, l)
        .setNegativeButton(R.string._return, l).show();

  }

  public static void loadNDS(final GameLoaderListener listener,
      final Context context, final boolean bigscreen, final Uri uri,
      final Integer sav) {

    // commit writes synchronously, so the path and slot are stored before the intent is handed on;
    // a null slot is stored as -1.
    context.getSharedPreferences("files", Context.MODE_PRIVATE).edit()
        .putString("file", uri.getPath())
        .putInt("sav", (sav == null) ? -1 : sav).commit();

    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      // Targets an activity in another package by explicit name. If it is not installed,
      // getActivityInfo throws and the exception is passed to onGameLoaderIntentFailed; the
      // listener starts it.
      intent.setClassName("eu.welvavio.ds4droid", "com.usapps.ds4droid.MainActivity");
      context.getPackageManager().getActivityInfo(intent.getComponent(), 0);
      if (listener.isConsole()) {
        intent.putExtra("console", true);
      }

      listener.onGameLoaderIntent(intent);

    } catch (Exception e) {
      listener.onGameLoaderIntentFailed(e);
    }
  }

  public static void loadGBA(final GameLoaderListener listener,
      final Context context, final boolean bigscreen, final Uri uri,
      final Integer sav) {
    context.getSharedPreferences("files", Context.MODE_PRIVATE).edit()
        .putString("file", uri.getPath())
        .putInt("sav", (sav == null) ? -1 : sav).commit();

    Intent intent;
    // API levels below 7 get GameBoidActivity and later ones GameBoidFragmentActivity; both
    // receive the ROM uri as data.
    if (Build.VERSION.SDK_INT < 7) {
      intent = new Intent(Intent.ACTION_VIEW, uri, context, GameBoidActivity.class);
    } else {
      intent = new Intent(Intent.ACTION_VIEW, uri, context, GameBoidFragmentActivity.class);
    }
    if (listener.isConsole()) {
      intent.putExtra("console", true);
    }

    listener.onGameLoaderIntent(intent);

  }

  /**
   * Opens the in-app GBC emulator with the uri as data; unlike the other loaders it stores no
   * preferences and adds no console extra.
   */
  public static void loadGBC(final GameLoaderListener listener,
      final Context context, final boolean bigscreen, final Uri uri,
      final Integer sav) {
    Intent intent = new Intent(Intent.ACTION_VIEW, uri,
        context, EmulatorActivity.class);

    listener.onGameLoaderIntent(intent);
  }
}
