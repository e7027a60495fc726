package nz.co.meldavia.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.database.JSADbBase;

/**
 * A debugging tool.
 * Can be used to print a given table of a {@link SQLiteDatabase}.
 */
public class JSAPrintDatabaseTableUtil
{
  /**
   * Create a dialog that allows you to print a given table.
   *
   * @param context  {@link Context}
   * @param db {@link SQLiteDatabase}
   * @return {@link AlertDialog}
   */
  public static AlertDialog createPrintDatabaseTableDialog(Context context, final SQLiteDatabase db)
  {
    // Both a context and a database are required; a null for either fails at once rather than when
    // the dialog is built or an item is tapped.
    if(!(context == null || db == null))
    {
      final List<String> names = JSADbBase.getExistingTableNames(db);
      // Sorting is done in place, and the list is also read from the click handler, so the dialog
      // positions and the names used in the query must come from this same sorted list.
      Collections.sort(names);

      final CharSequence[] items = new CharSequence[names.size()];
      for(int i = 0; i < names.size(); i++)
      {
        items[i] = names.get(i);
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      // Passing -1 leaves no item checked, so every table can be chosen by its first tap.
      builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, final int which)
        {
          // The dialog closes before the query starts, so printing a large table does not hold it
          // open.
          dialog.dismiss();
          // The query and printing run on a new thread to keep reading the table off the UI
          // thread; each tap starts its own thread.
          Thread thread = new Thread(new Runnable()
          {
            @Override
            public void run()
            {
              Cursor cursor = db.rawQuery("SELECT * FROM " + names.get(which), new String[0]);
              try
              {
                JSADbBase.printTable(names.get(which), cursor);
              }
              finally
              {
                cursor.close();
              }
            }
          });
          thread.start();
        }
      });
      return (builder.create());
    }
    else
    {
      throw new IllegalArgumentException();
    }
  }
}
