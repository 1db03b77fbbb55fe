/*
 * Runs a folder browser as a list screen and hands a chosen path back to the starting activity
 * through setResult, in the extras "chosenDir" and "caller". onCreate reads the options from the
 * launching intent, picks the start folder with setPath, then fills the list from listEntries and
 * buildLabels. Picking a file returns at once. Picking a folder starts another instance of this
 * screen for a result, and onActivityResult passes its answer up, so a chain of nested pickers
 * closes back to the first caller.
 */
package com.valsano.perfectplayer.util;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.filmes.online.thoriptvplayer.me.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FilePicker extends ListActivity {

	/**
	 * Request code for nested pickers; onActivityResult acts only on results that carry it.
	 */
	public static final int FILE_SELECT_CODE = 23522432;
	
	private File currentDir;
	/**
	 * Set by listEntries when the folder has a parent and read by buildLabels, so listEntries must
	 * run first.
	 */
	private boolean hasParent = false;
	private boolean showHidden = false;
	private boolean selectDir = false;
	private String filterExt = null;
	private String caller = null;
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

    /**
     * Builds the list in display order: the parent folder first if there is one, then subfolders,
     * then files unless dirsOnly is set. Hidden entries are skipped unless showHidden is set. An
     * unreadable folder yields only the parent entry.
     */
    private ArrayList<File> listEntries(boolean dirsOnly, boolean showHidden, String filterExt) {
    	ArrayList<File> result = new ArrayList<File>();
    	
    	File parent = currentDir.getParentFile();
    	if (parent != null) {
    		hasParent = true;
    		result.add(parent);
    	}
    	
    	if (currentDir.canRead()) {
    		File[] entries = currentDir.listFiles();
    		// A folder that can't be listed shows as empty
    		if (entries == null)
    			entries = new File[0];
    		Arrays.sort(entries);
    		
    		for (File f : entries) {
    			if (f.isDirectory() && (showHidden || !f.isHidden())) {
    				result.add(f);
    			}
    		}
    		
    		// The extension test is a case-sensitive suffix match, so a filterExt of ".m3u" keeps
    		// "list.m3u" but not "list.M3U". A null or empty filter keeps every file.
    		if (!dirsOnly) {
        		for (File f : entries) {
        			if (f.isFile() && (showHidden || !f.isHidden())) {
        				if (TextUtils.isEmpty(filterExt) || f.getName().endsWith(filterExt)) {
        					result.add(f);
        				}
        			}
        		}
    		}
    	}
    	
    	return result;
    }
    
    private void returnChoice(String path) {
    	Intent i = new Intent();
    	i.putExtra("chosenDir", path);
    	i.putExtra("caller", caller);
    	setResult(RESULT_OK, i);
    	finish();
    }
    
    private String[] buildLabels(ArrayList<File> entries) {
    	String[] labels = new String[entries.size()];
    	int i = 0;
    	for (File f : entries) {
    		// The first entry is the parent only when hasParent is set, so it is shown as "[..]".
    		// Folders are wrapped in square brackets and files are shown by bare name.
    		if (i == 0 && hasParent) {
    			labels[0] = "[..]";
    		} else {
    			if (f.isDirectory()) {
    				labels[i] = "[" + f.getName() + "]";
    			} else {
    				labels[i] = f.getName();
    			}
    		}
    		i++;
    	}
    	return labels;
    }
    
    /**
     * Uses the path if it is a folder, otherwise the part before its last '/', so
     * "/sdcard/Movies/a.mp4" opens "/sdcard/Movies". If neither is a folder, currentDir keeps its
     * earlier value.
     */
    private void setPath(String path) {
    	File d = new File(path);
    	if (d.isDirectory()) {
    		currentDir = d;
    	} else {
    		int idx = path.lastIndexOf('/');
    		if (idx != -1) {
    			d = new File(path.substring(0, idx));
    			if (d.isDirectory()) {
    				currentDir = d;
    			}
    		}
    	}
    }
    
	/**
	 * Passes a choice made in a nested picker back to the caller.
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled nested picker sends no OK result, so this picker stays open on its own
		// folder.
		if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK) {
			String chosenDir = (String) intent.getExtras().get("chosenDir");
			returnChoice(chosenDir);
		}
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	Intent i = getIntent();
    	Bundle extras = i.getExtras();
    	
    	currentDir = Environment.getExternalStorageDirectory();

    	if (extras != null) {
    		String str = extras.getString("startDir");
    		showHidden = extras.getBoolean("showHidden", false);
    		// Without extras the field keeps false, but with extras a missing key means true. The
    		// same value also limits the list to folders.
    		selectDir = extras.getBoolean("selectDir", true);
    		filterExt = extras.getString("filterExt", null);
    		caller = extras.getString("caller", null);
    		
    		if (str != null) {
    			setPath(str);
    		}
    	}
    	
    	setContentView(R.layout.chooser_list);
    	setTitle(currentDir.getAbsolutePath());

    	Button btnChoose = (Button) findViewById(R.id.btnChoose);
    	String name = currentDir.getName();
    	// The root folder has an empty name, so it is shown as "[/]".
    	btnChoose.setText("[" + ((name.length() == 0) ? "/" : name) + "]");  
    	
    	btnChoose.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
		    	returnChoice(currentDir.getAbsolutePath());
    		}
    	});
    	
    	if (!selectDir) {
    		btnChoose.setClickable(false);
    	}
    	
        ListView lv = getListView();
        lv.setTextFilterEnabled(true);

        final ArrayList<File> entries = listEntries(selectDir, showHidden, filterExt);
        final String[] labels = buildLabels(entries);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(FilePicker.this, R.layout.list_item, labels);
        setListAdapter(adapter);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	// A file returns at once. A directory opens a nested picker, and onActivityResult
		    	// forwards that picker's choice. The position is the filtered list's, so the label
		    	// gives the entry.
		    	position = Arrays.asList(labels).indexOf(parent.getItemAtPosition(position));
		    	if (entries.get(position).isFile()) {
		    		returnChoice(entries.get(position).getAbsolutePath());
		    	} else if (entries.get(position).isDirectory()) {
		    		String s = entries.get(position).getAbsolutePath();
		    		Intent i = new Intent(FilePicker.this, FilePicker.class);
		    		// Every option is passed on, so the nested picker filters and returns the same
		    		// way as this one.
		    		i.putExtra("startDir", s);
		    		i.putExtra("showHidden", showHidden);
		    		i.putExtra("selectDir", selectDir);
		    		i.putExtra("filterExt", filterExt);
		    		i.putExtra("caller", caller);
		    		startActivityForResult(i, FILE_SELECT_CODE);
		    	}
			}
        });
    }
}
