/*
 * Runs a chord library screen: a list of stored chords filtered by a root-note toggle and an
 * accidental toggle, a diagram of the chosen chord, and a row of chord boxes kept by the shared
 * ChordBoxManager. Clicking a box sets the root and accidental toggles, and their performClick
 * calls reload the list through showGroup. The box's chord is then looked up in the list and
 * passed to the list's item listener, which writes it back into the selected box and draws it. The
 * shared ChordDatabase is opened in onCreate and onStart and closed in onStop, which also saves
 * the layout as "Last Used". Menu items edit and delete chords, save, load and clear layouts, and
 * copy files to and from a backup folder on external storage.
 */
package com.brirobex.SoloAir;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The loader callbacks let GroupCursorLoader query the chord list for the current group on a
 * background thread, and the result is swapped into chordAdapter.
 */
public class ChordBookActivity extends BaseActivity 
    implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {
	
	// Constants
    public static final String[] NOTE_NAMES =
        new String[] { "A", "B", "C", "D", "E", "F", "G", "X", "Ab", "A#", "Bb", "C#", "Db", "D#", "Eb", "F#", "Gb", "G#" };
        
    // Singleton instance
    private static final ChordDatabase database = ChordDatabase.instance;
     
    // App data
    private ListView chordList;
    /**
     * Maps the "Title" and "Signature" columns to two text views; it starts with no cursor and
     * gets one from showGroup and from onLoadFinished.
     */
    private android.support.v4.widget.SimpleCursorAdapter chordAdapter;
    private ChordImage chordImage;   
    private TextView chordText;
    private ToggleButton groupButton;
    private ToggleButton accidentalButton;
    private final ChordBoxManager chordLayoutManager = ChordBoxManager.instance;
    /**
     * Created as an inner instance of the manager singleton; onResume fills in this activity's
     * container, click listener and binder before each bindLayout.
     */
    private final ChordBoxManager.ChordBoxConfig chordLayoutState = ChordBoxManager.instance.new ChordBoxConfig();
    /**
     * The chord box that is checked now, also read and written by the dialogs; it is null when the
     * manager reports no selected box, such as after a clear.
     */
    private ChordBoxBtn selectedChordBox;
    /**
     * Row id of the chord shown, or -1 when there is none, such as after a delete or when a box's
     * chord is not in the database; onPrepareOptionsMenu disables edit and delete for -1.
     */
    private long selectedRowId = -1;    
    private final PremiumFeatures billing = PremiumFeatures.instance;
   
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chord_book);

        // The database is a shared singleton, so it is opened only when closed; onStart repeats
        // the same check after onStop has closed it.
        if (!database.isOpen()) database.open(getApplicationContext());

        // Setup buttons (the eight group toggle buttons have consecutive ids)
        GroupClickListener groupClickListener = new GroupClickListener();
        // Index x matches NOTE_NAMES[x] for x below 8 (A to G, then X), the same mapping
        // ChordBoxClickListener uses to find a box's root button.
        for (int x = 0; x < 8; x++) {
        	ToggleButton btn = (ToggleButton)findViewById(R.id.chord_group_a + x);
        	btn.setOnClickListener(groupClickListener);
        }
        
        // The three accidental buttons have consecutive ids
        AccidentalClickListener accClickListener = new AccidentalClickListener();
        // One listener serves all three buttons and keeps exactly one of them checked through
        // accidentalButton.
        for (int x = 0; x < 3; x++) {
        	View btn = findViewById(R.id.btn_natural + x);
            btn.setOnClickListener(accClickListener);
        }

        // Setup chordList
        chordList = (ListView) findViewById(android.R.id.list);
        chordList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        chordList.setOnItemClickListener(new ChordItemClickListener());
        // Must run after chordList is assigned, because it sets the adapter on that list and
        // starts the loader.
        setupChordList();
        
        // Chord name and diagram
        chordText = (TextView) findViewById(R.id.chordViewText);
        chordImage = (ChordImage) findViewById(R.id.chordViewImg);
        
        View txtLeftHanded = findViewById(R.id.txtLeftHanded);
        // The notice is visible only when leftyChords is on, the same flag passed to every
        // ChordImage.setChord call.
        txtLeftHanded.setVisibility(SettingsActivity.AppSettings.instance.leftyChords ? View.VISIBLE : View.GONE);
        
        // Runs before onResume, whose choice of binder calls AndroidVersion.isApiLevelAtLeast.
        AndroidVersion.init(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Any exception while binding the layout is only printed, so the screen stays open with
        // whatever was bound so far.
        try {
	        // Init chord layout
	        chordLayoutState.container = (LinearLayout)findViewById(R.id.chord_layout);
	        chordLayoutState.clickListener = new ChordBoxClickListener();
	        // From API 11 a long press on a box starts an action mode; below that, boxes are
	        // registered for the floating context menu handled by onCreateContextMenu and
	        // onContextItemSelected. Both menus offer the same insert and delete actions.
	        chordLayoutState.binder = AndroidVersion.isApiLevelAtLeast(11) ? new ActionModeBinder() : new ContextMenuBinder();	        
	        chordLayoutManager.bindLayout(chordLayoutState);
	        // Clicking the selected box below goes through ChordBoxClickListener, which restores
	        // the toggles, the list position and the diagram for that box.
	        selectedChordBox = chordLayoutManager.getSelectedChordBox(false);
	        
	        // Setup toggle buttons
	        if (groupButton == null) {
	        	// Defaults to group C natural only on the first resume; later resumes keep the
	        	// toggles the user left checked.
	        	groupButton = (ToggleButton)findViewById(R.id.chord_group_c);
	        	accidentalButton = (ToggleButton)findViewById(R.id.btn_natural);
	        }
	        
	        // Select last used chord box
	        if (selectedChordBox != null) selectedChordBox.performClick();
	        
        } catch (Exception e) {
        	e.printStackTrace();
        }

        // Before Honeycomb the options menu is reached through the menu key, so a hint toast is
        // shown when the setting asks for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB  && SettingsActivity.AppSettings.instance.showMainMenuHint)
        	Toast.makeText(this, R.string.press_menu_hint, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The database is closed on every stop and reopened in onStart, so no cursor from it
        // should be kept across a stop.
        if (database.isOpen()) database.close();
        chordLayoutManager.saveLayout("Last Used");

    }

    @Override
    public void onStart() 
    {
        super.onStart();
        if (!database.isOpen()) database.open(getApplicationContext());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
         super.onCreateContextMenu(menu, v, menuInfo);
         MenuInflater inflater = getMenuInflater();
         inflater.inflate(R.menu.chord_btn_context, menu);
         // Clicking the long-pressed box makes it the selected box, so insert and delete act on
         // the box that was pressed.
         v.performClick();
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.chord_btn_context_insert: {
           chordLayoutManager.addChordBox();  // Add in front of selected box
           // Rebinding is needed after every insert or delete so the container shows the changed
           // set of boxes.
           chordLayoutManager.bindLayout(chordLayoutState);
           break;
        }
        case R.id.chord_btn_context_delete: {
           chordLayoutManager.removeChordBox();  // Remove selected box
           chordLayoutManager.bindLayout(chordLayoutState);
           break;
        }
        default:
           return super.onContextItemSelected(item);
        }
        
        // The manager may select a different box after the change, so it is fetched again and
        // clicked to refresh the list, the toggles and the diagram.
        selectedChordBox = chordLayoutManager.getSelectedChordBox(false);
        if (selectedChordBox != null) selectedChordBox.performClick();
        return true;
     }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
  	  super.onCreateOptionsMenu(menu);
  	  MenuInflater inflater = getMenuInflater();
  	  inflater.inflate(R.menu.chord_book_menu, menu);
  	  return true;
    }

   // Handles item selections
   @Override
   public boolean onMenuItemSelected(int featureId, MenuItem item) {
      switch (item.getItemId()) {
      case R.id.menu_chord_layout: {
    	  startActivity(new Intent(this, ChordBoxEditorActivity.class));
    	  break;
      }
      case R.id.menu_clear_layout: {
     	 // selectedChordBox is set to null below, so the next menu shows an empty chord title and
     	 // disables edit and delete.
     	 chordLayoutManager.clearLayout();
     	 chordLayoutManager.bindLayout(chordLayoutState);
     	 selectedChordBox = null;
     	 break;
      }
      case R.id.menu_load_layout: {
    	  LoadLayoutDialog dialog = new LoadLayoutDialog();
    	  dialog.show(getSupportFragmentManager(), "cbLoadLayoutDialog");
         break;
      }
      case R.id.menu_save_layout: {
    	  // Saving a layout is offered only when the billing item is owned (isUnlocked is true while
    	  // it can still be bought). Otherwise the user is prompted to upgrade.
    	  if (billing.isUnlocked("solo.air.chords.save_layout"))
    	  	 billing.promptUpgrade(this, "solo.air.chords.save_layout");
    	  else {
	    	  SaveLayoutDialog dialog = new SaveLayoutDialog();
	    	  dialog.show(getSupportFragmentManager(), "cbSaveLayoutDialog");
    	  } break;
      }
      case R.id.menu_chord_add_new: {
          Intent intent = new Intent(this, ChordEditorActivity.class);
          // The "Activity Type" extra carries the menu id, so ChordEditorActivity gets
          // R.id.menu_chord_add_new here and R.id.menu_chord_edit for the edit case.
          intent.putExtra("Activity Type", R.id.menu_chord_add_new);
          startActivity(intent);
          break;
      }
      case R.id.menu_chord_edit: {
    	  Analytics.logEvent("g_Open_Chord_Editor");
          Intent intent = new Intent(this, ChordEditorActivity.class);
          intent.putExtra("Activity Type", R.id.menu_chord_edit);
          
          // Columns are read by index: 1 is the group, 2 the name and 3 the signature, the same
          // indices used in ChordItemClickListener. This item is enabled only while selectedRowId
          // is not -1.
          Cursor cursor = database.queryRow(selectedRowId);
          intent.putExtra("RowId", selectedRowId);
          intent.putExtra("Signature", cursor.getString(3));
          intent.putExtra("Group", cursor.getString(1));
          intent.putExtra("ChordName", cursor.getString(2));
          cursor.close();
          startActivity(intent);
          break;
      }
      case R.id.menu_chord_del: {
    	  DeleteConfirmDialog dialog = new DeleteConfirmDialog();
    	  dialog.show(getSupportFragmentManager(), "cbConfirmDeleteDialog");
    	  break;
      }
      case R.id.menu_bak_backup:
    	  // Backup runs at once without asking; restore below asks first.
    	  backupData();
    	  break;
      case R.id.menu_bak_restore: {
     	  // The dialog does not copy any files; on OK it only finishes this activity with a result
     	  // code.
     	  RestoreConfirmDialog dialog = new RestoreConfirmDialog();
     	  dialog.show(getSupportFragmentManager(), "cbConfirmRestoreDialog");
     	  break;
      }
      case R.id.menu_help: {
    	  Analytics.logEvent("g_Chord_Book_Help");
    	  ChordHelpDialog dialog = new ChordHelpDialog();
    	  dialog.show(getSupportFragmentManager(), "cbChordBookHelpDialog");
    	  break;
      }
      default:
         return super.onMenuItemSelected(featureId, item);
      }
      
      return true;
   }

   // This gets called just before the menu is shown
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      super.onPrepareOptionsMenu(menu);

      // Both a box and a database row are needed. The title is "" with no box, and "(Chord
      // Deleted)" when a box exists but selectedRowId is -1. A special box keeps its real title,
      // but edit and delete are disabled for it.
      boolean chordSelected = (selectedChordBox != null) && (selectedRowId != -1);
      String chordTitle = selectedChordBox == null ? "" : (chordSelected ? selectedChordBox.getChord().name : "(Chord Deleted)");
      if (chordSelected && selectedChordBox.isSpecial()) chordSelected = false;
      MenuItem item = menu.findItem(R.id.menu_chord_editor);
      item.getSubMenu().findItem(R.id.menu_chord_edit).setEnabled(chordSelected).setTitle(getString(R.string.edit) + " " + chordTitle);
      item.getSubMenu().findItem(R.id.menu_chord_del).setEnabled(chordSelected).setTitle(getString(R.string.delete) + " " + chordTitle);
      
      // Only the stored preference is written; AppSettings.instance.showChordsMenuHint is not
      // changed by this method.
      if (SettingsActivity.AppSettings.instance.showChordsMenuHint) // User opened chord editor menu. Remove hint.
      {
	      SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
	      prefs.putBoolean("ShowChordsMenuHint", false);
	      // apply() saves the preference in the background, so preparing the menu does not wait on
	      // the disk write.
	      prefs.apply();
      }
      
      // Lock / unlock menu items
	  billing.applyLock(this, menu.findItem(R.id.menu_save_layout), "solo.air.chords.save_layout");
	  // The lock is applied to the whole chord editor item, so its edit and delete entries fall
	  // under the "custom" key.
	  billing.applyLock(this, item, "solo.air.chords.custom");

      return true;
   }

   // Builds a list of saved chords
	void setupChordList() {
	    String[] fromColumns = {"Title", "Signature"};
	    int[] toViews = {android.R.id.text1, android.R.id.text2};
	    
	    // Flags 0 means the adapter does not requery by itself; cursors arrive only through
	    // swapCursor.
	    chordAdapter = new android.support.v4.widget.SimpleCursorAdapter(this, R.layout.list_item_selected_chord, null, fromColumns, toViews, 0);
	    chordList.setAdapter(chordAdapter);
	    
	    // Get the group cursor
	    getSupportLoaderManager().initLoader(0, null, this);
	}
 
   // Shows a different group of chords
	private void showGroup(String groupName) {
		// The synchronous query fills the adapter at once, because the box and accidental
		// listeners call chordAdapter.getView right after showGroup returns. restartLoader then
		// replaces that cursor with the background result.
		Cursor cursor = database.queryGroup(groupName);
		chordAdapter.swapCursor(cursor);
		
		Bundle args = new Bundle();
		args.putString("GROUP", groupName);
		getSupportLoaderManager().restartLoader(0, args, this);
	}

	// Creates the loader for the requested chord group ("X" when none is given)
	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// initLoader passes null args, so the first list shown is group "X".
		String groupName = args != null ? args.getString("GROUP") : "X";
		return new GroupCursorLoader(this, groupName);
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
		// An IllegalStateException here is ignored, which leaves the list as it was.
		try {
			// The empty view is attached only for an empty cursor, so the placeholder is not shown
			// on top of rows; a detached view keeps its visibility, so it is hidden first.
			findViewById(android.R.id.empty).setVisibility(View.GONE);
			if (cursor.getCount() == 0)
				chordList.setEmptyView(findViewById(android.R.id.empty));
			else
				chordList.setEmptyView(null);
			chordAdapter.swapCursor(cursor);
		} catch (IllegalStateException e) {}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader is reset.
		chordAdapter.swapCursor(null);
	}
	
	// List item click
	private class ChordItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
          // id is the row id from the adapter; the box and accidental listeners also call this
          // method directly, passing the row id from queryChord.
          selectedRowId = id;
          Cursor cursor = database.queryRow(id);
          String name = cursor.getString(2);
          String sig = cursor.getString(3);
          String group = cursor.getString(1);
          cursor.close();
          
          // Assign current chord to highlighted box
          selectedChordBox = chordLayoutManager.getSelectedChordBox(false);
          if (selectedChordBox != null) selectedChordBox.setChordData(name, group, sig);
          
          chordText.setText(name);
          chordImage.setChord(sig, false, SettingsActivity.AppSettings.instance.leftyChords);
          // The edit and delete titles contain the chord name, so the menu is prepared again.
          invalidateOptionsMenu();
	  }
	}
	
	// Chord box click
	private class ChordBoxClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
		  ChordBoxBtn cb = selectedChordBox;		// Get last selected
		  if (cb != null) cb.setChecked(false);		// Unselect last selected
		  cb = selectedChordBox = (ChordBoxBtn)v;	// Assign new selection
		  cb.setChecked(true);         				// Select current selection
		  // Stores the box in the manager, so later getSelectedChordBox calls return this box.
		  chordLayoutManager.setCheckedButton(cb);
		  
		  // Get the selected chord's data
		  ChordBoxManager.ChordData chordData = selectedChordBox.getChord();
		  String groupName = chordData.group;
		  // The first character of the box's group is the root. For group "C#" the root is "C",
		  // and the second character '#' picks the sharp accidental below. The group is never
		  // empty.
		  String root = "" + groupName.charAt(0);

		  // Select group root and accidental
		  String[] NOTE_NAMES = ChordBookActivity.NOTE_NAMES;
		  // All eight root buttons are unchecked and the matching one is clicked. accidentalButton
		  // is replaced first, so the click chain uses the new accidental. Example: for group
		  // "Bb", x=1 matches "B", charAt(1) is 'b', so btn_flat is chosen. GroupClickListener
		  // then clicks it, and AccidentalClickListener calls showGroup("Bb"). Because that button
		  // is already accidentalButton, the listener returns right after showGroup and skips the
		  // name repair.
		  for (int x = 0; x < 8; x++) {
			ToggleButton btn = (ToggleButton)findViewById(R.id.chord_group_a + x);
			btn.setChecked(false);
		    if (NOTE_NAMES[x].equals(root)) {
		    	accidentalButton.setChecked(false);
		    	accidentalButton = (ToggleButton)findViewById(
		    				groupName.length() == 1 	? R.id.btn_natural : 
		    		   		groupName.charAt(1) == '#' 	? R.id.btn_sharp : R.id.btn_flat);
		    	btn.performClick(); // triggers ChordList change
		    }
		  }
		  
		  // Bring correct chord to top of list
		  Cursor cursor = database.queryChord(groupName, chordData.name, chordData.signature);
		  if (cursor.getCount() > 0)  {
			  int pos = cursor.getInt(4) - 1;
			  int rowId = cursor.getInt(0);
			  // Scrolls so the row sits 110 pixels below the list's top.
			  chordList.setSelectionFromTop(pos, 110);
			  // The row view is built only to pass along; ChordItemClickListener does not read its
			  // v argument.
			  View listItem = chordAdapter.getView(pos, null, null);
			  chordList.getOnItemClickListener().onItemClick(	chordList, listItem, pos, rowId);
		  } else { // Missing chord. Just show clicked chord box
			  chordText.setText(chordData.name);			  
			  chordImage.setChord(chordData.signature, true, SettingsActivity.AppSettings.instance.leftyChords);
			  selectedRowId = -1;
		  }
		  cursor.close();
	      invalidateOptionsMenu();
		}
	}
	
	// Accidental button click
	private class AccidentalClickListener implements View.OnClickListener {
		@Override public void onClick(View v) {
			ToggleButton btn = (ToggleButton)v;
			ToggleButton acc = accidentalButton;
			// Unchecks the previous button, checks the clicked one, and stores it so exactly one
			// accidental stays checked.
			acc.setChecked(false);
			btn.setChecked(true);
			accidentalButton = btn;
			
			// Check for X group
			String groupName = groupButton.getText().toString();
			if (!groupName.equals("X"))
				switch(btn.getId()) {
				case R.id.btn_natural: break;
				case R.id.btn_sharp: groupName += "#"; break;
				case R.id.btn_flat: groupName += "b"; break;
				}
			// showGroup runs even when the same button is clicked again, which is how
			// GroupClickListener reloads the list through accidentalButton.performClick.
			showGroup(groupName);
			
			// Return if same selection
			if (btn == acc) return;
			
			// Repair chord name
			String chordName = chordText.getText().toString();
			// From natural, a sharp or flat sign is inserted after the root: "Cm7" with sharp
			// becomes "C♯m7".
			if (acc.getId() == R.id.btn_natural) // changing from natural
				chordName = ("" + chordName.charAt(0)) + 
							 (btn.getId() == R.id.btn_sharp ? "\u266F" : "\u266D") + 
							 chordName.substring(1);
			else {
				// When the second character is already a sharp or flat sign, it is replaced by the
				// new indicator: "D♯m" becomes "D♭m" with flat, or "Dm" with natural, whose
				// indicator is "".
				boolean insertAccidental = true;
				
				// Check for sharps and flats
				String indicator = "";
				switch(btn.getId()) {
				case R.id.btn_flat: 	indicator = "\u266D"; break;
				case R.id.btn_sharp: 	indicator = "\u266F"; break;
				}
				
				if (chordName.length() > 1) {
					String sub = chordName.substring(1, 2);
					if (sub.equals("\u266D") || sub.equals("\u266F")) {
						 chordName = chordName.charAt(0) + indicator + chordName.substring(2);
						 insertAccidental = false;
					}
				}

				// No accidental in the name yet: insert one after the root
				if (insertAccidental) 
					chordName = ("" + chordName.charAt(0)) + 
								(btn.getId() == R.id.btn_sharp ? "\u266F" : "\u266D") + 
								chordName.substring(1);
			}
			
            // The repaired name is looked up in the new group; if it is found, the list scrolls to
            // it and selects it as in ChordBoxClickListener, otherwise the diagram stays as it
            // was.
            Cursor cursor = database.queryChord(groupName, chordName);
            if (cursor.getCount() > 0) {
				  int pos = cursor.getInt(4) - 1;
				  int rowId = cursor.getInt(0);
				  chordList.setSelectionFromTop(pos, 110);
				  View listItem = chordAdapter.getView(pos, null, null);
				  chordList.getOnItemClickListener().onItemClick(	chordList, listItem, pos, rowId);
            }
            cursor.close();
	        invalidateOptionsMenu();
		}
	}
	
	// Group button click
	private class GroupClickListener implements View.OnClickListener {
	   @Override
	   public void onClick(View v) {
		  ToggleButton old = groupButton;
		  // A toggle click flips the checked state before this listener runs. Re-clicking the
		  // current button therefore checks it again, while choosing another button unchecks the
		  // old one.
		  old.setChecked(old == v);
		  if (old != v) {
			  groupButton = (ToggleButton)v;
			  groupButton.setChecked(true);
		  }

		  // Re-clicking the current accidental builds the group name from the new root and reloads
		  // the list.
		  accidentalButton.performClick(); // triggers ChordList change
	   }
	}
	
	// Context menu
	@SuppressLint("NewApi")
	class ActionModeBinder implements ChordBoxManager.ChordBoxBinder {
        /**
         * One callback is shared by every box this binder binds; the box that was long-pressed is
         * the manager's selected box when an item is chosen.
         */
        private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) 
            {
                mode.getMenuInflater().inflate(R.menu.chord_btn_context, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
               // Returning false means the menu was not changed after onCreateActionMode.
               return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {                
                boolean retval = true;
                
                switch (item.getItemId()) 
                {
                    case R.id.chord_btn_context_insert:
                       chordLayoutManager.addChordBox();  // Add in front of selected box
                       chordLayoutManager.bindLayout(chordLayoutState);
                       selectedChordBox = chordLayoutManager.getSelectedChordBox(false);
                       if (selectedChordBox != null) selectedChordBox.performClick();
                       // Closes the action bar after the action, as the delete branch does below.
                       mode.finish();
                       break;
                    case R.id.chord_btn_context_delete:
                       chordLayoutManager.removeChordBox();  // Remove selected box
                       chordLayoutManager.bindLayout(chordLayoutState);
                       selectedChordBox = chordLayoutManager.getSelectedChordBox(false);
                       if (selectedChordBox != null) selectedChordBox.performClick();
                       mode.finish();
                       break;
                    default:
                       // Other items are reported as not handled.
                       retval = false;
                       break;
                }
                
                return retval;
            }
  
            @Override
            public void onDestroyActionMode(ActionMode mode) {}
         };

        @Override
        public void bind(View view) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returns false, so the long press is not marked as consumed.
                    startActionMode(actionModeCallback);
                    v.setSelected(true);
                    return false;
                }
            });
        }
     }
	
	// Context menu
	private class ContextMenuBinder implements ChordBoxManager.ChordBoxBinder {
        @Override
        public void bind(View view) {
            // A long press then opens the floating menu through onCreateContextMenu, which also
            // clicks the box.
            registerForContextMenu(view);
        }
	}

	// Cursor loader for chord list
	private static class GroupCursorLoader extends android.support.v4.content.CursorLoader {
	    /**
	     * The group is fixed when the loader is created; showGroup calls restartLoader with new
	     * args to get a loader for another group.
	     */
	    final String group;
	
	    GroupCursorLoader(Context context, String group) {
	        super(context);
	        this.group = group;
	    }

	    @Override
	    public Cursor loadInBackground() {
	    	// Runs on a background thread; the class is static and reaches only the static
	    	// database field, not the activity.
	    	return database.queryGroup(group);
	    }
	}
	
	// Fragments
	
	// Confirm restore
	public static class RestoreConfirmDialog extends android.support.v4.app.DialogFragment
	{	
		/**
		 * Fragments need a public no-argument constructor so the system can recreate them.
		 */
		public RestoreConfirmDialog() { }

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			    return new AlertDialog.Builder(getActivity())
			    .setTitle(R.string.restore)
			    .setMessage(R.string.lea_confirm_restore)
			    .setPositiveButton(
			        android.R.string.ok, new DialogInterface.OnClickListener(){
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	try {
			        		Activity rootActivity = getActivity();
			        		// Result code 10 goes to the activity that started this one, which
			        		// receives it when this one finishes.
			        		rootActivity.setResult(10);
			        		rootActivity.finish();
			        	} catch (Exception e) {}
			        }})
			        .setNegativeButton(
			                android.R.string.cancel, null).create();
			 }
	}
	
	// Confirm delete
	public static class DeleteConfirmDialog extends android.support.v4.app.DialogFragment
	{	
		public DeleteConfirmDialog() { }

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The activity is captured once; the OK handler below uses this reference when the
			// user confirms.
			final ChordBookActivity activity = (ChordBookActivity)getActivity();
		    return new AlertDialog.Builder(activity)
		        .setTitle(R.string.delete)
		        .setMessage(R.string.lea_confirm_delete)
		        .setPositiveButton(
		            android.R.string.ok, new DialogInterface.OnClickListener(){
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    try {
								// After the row is deleted, selectedRowId becomes -1, and clicking
								// the box again makes it take the missing-chord branch and show
								// its own stored data.
								database.deleteRow(activity.selectedRowId);
								activity.selectedRowId = -1;
								activity.selectedChordBox.performClick();
		                    } catch (Exception e) {e.printStackTrace();}
		                }
		            })
		            .setNegativeButton(
		                    android.R.string.cancel, null
		                    ).create();
		}

		@Override
		public void onStart() {
		    super.onStart();
			ChordBookActivity activity = (ChordBookActivity)getActivity();
			// The title is rebuilt with the chord's name each time the dialog starts, reading
			// column 2 of selectedRowId's row.
			Cursor cursor = database.queryRow(activity.selectedRowId);
			String chordName = cursor.getString(2);
			cursor.close();
 		    ((AlertDialog) getDialog()).setTitle(getString(R.string.delete) + " " + chordName);
		    ((AlertDialog) getDialog()).setMessage(getString(R.string.lea_confirm_delete));
		}
	}
	
	// Help dialog
	public static class ChordHelpDialog extends android.support.v4.app.DialogFragment
	{	
		public ChordHelpDialog() { }

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Help dialog
			 View dialogView = LayoutInflater.from(getActivity())
					 .inflate(R.layout.help_chords, (ViewGroup) getActivity().findViewById(R.id.help_dialog_root));

		     // The help layout is shown with a single OK button that only closes the dialog.
		     return new AlertDialog.Builder(getActivity())
		     	.setView(dialogView)
		     	.setTitle(R.string.lea_chord_library_help)
		     	.setPositiveButton(android.R.string.ok, null)
		        	.create();
			}
	}
	
	// Load layout dialog
	public static class LoadLayoutDialog extends android.support.v4.app.DialogFragment
	{
		public LoadLayoutDialog() { }
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{			
			final ChordBookActivity activity = (ChordBookActivity)getActivity();
			// If there are no names, or listLayoutNames returns null, a message view is shown
			// instead of items.
			final CharSequence[] layoutNames = activity.listLayoutNames();
			
			View emptyMsg = null;
			if (layoutNames == null || layoutNames.length == 0) {
				emptyMsg = new TextView(getActivity());
				((TextView) emptyMsg).setText(R.string.lea_no_layouts_saved);
				emptyMsg.setPadding(5, 5, 5, 5);
			}

			return new AlertDialog.Builder(activity)
				.setIcon(R.drawable.ic_menu_set_as)
				.setTitle(R.string.lea_menu_load_layout)
				.setItems(layoutNames, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
					   	// Guards against a null name array; with null names no items are listed.
					   	if (layoutNames != null) {
							// The chosen layout is loaded, bound and its selected box clicked, the
							// same steps the insert and delete handlers use.
							activity.chordLayoutManager.loadLayout(layoutNames[item].toString(), false);
							activity.chordLayoutManager.bindLayout(activity.chordLayoutState);
							activity.selectedChordBox = activity.chordLayoutManager.getSelectedChordBox(false);
							if (activity.selectedChordBox != null) activity.selectedChordBox.performClick();
					   		Toast.makeText(activity, R.string.lea_layout_loaded, Toast.LENGTH_SHORT).show();
					   	}
					}})
		        .setView(emptyMsg)
				.setNegativeButton(android.R.string.cancel, null).create();
		}
	}
	
	// Save layout dialog
	public static class SaveLayoutDialog extends android.support.v4.app.DialogFragment
	{
		public SaveLayoutDialog() { }
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final ChordBookActivity activity = (ChordBookActivity)getActivity();
			// Existing names are listed so that tapping one copies it into the text field, for
			// overwriting or deleting.
			final CharSequence[] layoutNames = activity.listLayoutNames();

			// Get layout
			final View view = LayoutInflater.from(activity)
				.inflate(R.layout.save_layout_dialog, 
						(ViewGroup)activity.findViewById(R.id.dialog_save_layout_root));

			final EditText nameEdit = (EditText) view.findViewById(R.id.dialog_layoutname_edit);

			return new AlertDialog.Builder(activity)
				.setIcon(R.drawable.ic_menu_save)
				.setTitle(R.string.lea_menu_save_layout)
				.setSingleChoiceItems(layoutNames, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						nameEdit.setText(layoutNames[item]);
					}})
				.setView(view)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean result = false;
						EditText edit = (EditText) view.findViewById(R.id.dialog_layoutname_edit);
						// The name is trimmed; a blank name is not saved and shows the not-saved
						// toast.
						String fileName = edit.getText().toString().trim();
						if (fileName.length() > 0)
							result = activity.chordLayoutManager.saveLayout(fileName);
					   	if (result)
					   		Toast.makeText(activity, R.string.lea_layout_saved, Toast.LENGTH_SHORT).show();
					   	else 
					   		Toast.makeText(activity, R.string.lea_layout_not_saved, Toast.LENGTH_LONG).show();
					}})
				.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							EditText edit = (EditText) view.findViewById(R.id.dialog_layoutname_edit);
							// The path is the data directory string joined directly with the typed
							// text, which is not trimmed here. Only a plain file is deleted.
							File file = new File(AndroidVersion.getDataDir() + edit.getText().toString());
							if (file.exists() && file.isFile()) {
								file.delete();
						   		Toast.makeText(activity, R.string.lea_layout_deleted, Toast.LENGTH_SHORT).show();
							} else
						   		Toast.makeText(activity, R.string.lea_layout_not_deleted, Toast.LENGTH_SHORT).show();
	                	} catch (Exception e) {e.printStackTrace();}
	                }})
				.setNegativeButton(android.R.string.cancel, null).create();
		}
	}

	// Gets a list of the backup files
     private static CharSequence[] listBackupFiles() {
    	// The same folder that backupData writes and restoreBackup reads.
    	String backupDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Solo/Backup/";
    	File dir = new File(backupDir);
    	// Only names without a '.' are listed, and the result is sorted.
    	String[] files = dir.list(new FilenameFilter() {
      		@Override
      		public boolean accept(File dir, String filename)
      		{ return !filename.contains("."); }
      	}); Arrays.sort(files); return files;
	}
     
     // Gets a list of the layout files
     synchronized CharSequence[] listLayoutNames() {
 		// Layout names are the file names in the data directory with no '.' and no "UHL", sorted;
 		// backupData copies this same list.
 		String[] names = (new File(AndroidVersion.getDataDir())).list(new FilenameFilter() {
    		@Override
    		public boolean accept(File dir, String filename)
    		{ return !filename.contains(".") && !filename.contains("UHL"); }
    	}); Arrays.sort(names); return names;
     }
     
     // Backup all files in the application data directory
	void backupData() {
		Analytics.logEvent("g_Do_Backup");
		boolean result = false;
		try {  		
			  File sd = Environment.getExternalStorageDirectory();
			  // If the card cannot be written, the copy is skipped, result stays false and the
			  // failure toast is shown.
			  if (sd.canWrite()) {
				    // Close the database
				    database.close();
				    
				    // Create the backup directory
				    String backupDirName = sd.getAbsolutePath() + "/Solo/Backup/";
				    File backupDir = new File(backupDirName);
				    // Old backup files are removed first, so the folder holds only this run's
				    // copies.
				    if (backupDir.exists()) {
					    for (File file : backupDir.listFiles()) file.delete();
				    } else backupDir.mkdirs();
				    
				    // Create a list of files to backup
				    ArrayList<CharSequence> files = new ArrayList<CharSequence>(Arrays.asList(listLayoutNames()));
				    // "GuitarData" is added last; the directory choice below depends on its being
				    // the last entry.
				    files.add("GuitarData");
				    
				    // Backup the files to the sd card
					FileChannel src = null;
					FileChannel dst = null;
					File source=null;
					File destination=null;
					// count is at least 1 because "GuitarData" is always added, so a loop that
					// finishes gives result true.
					int count = files.size();
					for (int x = 0; x < count; x++) {
						// The database (last entry) lives in the guitar data directory
						String dir = (x < count - 1) ? AndroidVersion.getDataDir() : AndroidVersion.getGuitarDataDir();
						String srcFileName = dir + files.get(x);
						source = new File(srcFileName);						

						String dstFileName = backupDirName + files.get(x);
						destination = new File(dstFileName);
						
						// The source channel opens outside the try; if the output fails to open,
						// finally still closes the source.
						src = new FileInputStream(source).getChannel();
						try {
						    dst = new FileOutputStream(destination).getChannel();
						    src.transferTo(0, src.size(), dst);
						} finally {
						    if (dst != null) dst.close();
					        if (src != null) src.close();
						}
					}
					result = count > 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		
		// The database is reopened in every case, including failures and an unwritable card.
		database.open(getApplicationContext());
		Toast.makeText(this, result ? R.string.lea_backup_successful : R.string.lea_backup_failed, Toast.LENGTH_SHORT).show();			    
	}

	// Restores all files from the backup directory
	public static boolean restoreBackup() {
		// Static and free of UI, so it returns only success or failure; the files are copied over
		// in place.
		Analytics.logEvent("g_Do_Restore");
		boolean result = false;
		try {  	
			  File sd = Environment.getExternalStorageDirectory();
			  if (sd.canRead()) {
				    // Get the backup directory
				    String backupDirName = sd.getAbsolutePath() + "/Solo/Backup/";
				    File backupDir = new File(backupDirName);
				    // With no backup folder, nothing is copied and false is returned.
				    if (!backupDir.exists()) return false;
				    
				    // Get a list of the backed up files
				    ArrayList<CharSequence> files = new ArrayList<CharSequence>(Arrays.asList(ChordBookActivity.listBackupFiles()));
				    
					// Restore the files to the application directory
					FileChannel src = null;
					FileChannel dst = null;
					File source=null;
					File destination=null;
					int count = files.size();
					for (int x = 0; x < count; x++) {
						String srcFileName = backupDirName + files.get(x);
						source = new File(srcFileName);
						
						// "GuitarData" goes back to the guitar data directory and every other file
						// to the layout data directory, the reverse of backupData.
						String dir = files.get(x).equals("GuitarData") ? AndroidVersion.getGuitarDataDir() : AndroidVersion.getDataDir();						
						String dstFileName = dir + files.get(x);
						destination = new File(dstFileName);
						
						src = new FileInputStream(source).getChannel();
						try {
						    dst = new FileOutputStream(destination).getChannel();
						    src.transferTo(0, src.size(), dst);
						} finally {
						    if (dst != null) dst.close();
					        if (src != null) src.close();
						}
					}
					// true once the loop ends, including when the folder holds no matching files;
					// any exception gives false.
					result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
}
