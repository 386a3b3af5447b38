/*
 * Activity that lets the user browse from /sdcard/ and pick one file. onCreate turns an optional
 * "filterFileExtension" string list into a FileFilter, then fill() lists the current directory
 * into listview_File. Tapping a folder or the ".." entry moves currentDir and refills the list,
 * while tapping a file returns its absolute path under "fileSelected" with RESULT_OK. The Back key
 * also walks up through currentDir until it reaches a directory named sdcard or the root, where it
 * closes the chooser.
 */
package com.ralrorix.android.filechooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenvovan.robots.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooser extends Activity {
	private File currentDir;
	private FileArrayAdapter adapter;
	private ArrayList<String> extensions;
	private File fileSelected = null;
	private FileFilter fileFilter = null;
	private ListView listview_File = null;

	private void fill(File f)
	{
		// If listFiles returns null, for example for an unreadable path, the for loop below throws
		// and the empty catch leaves both lists empty, so only ".." may be shown.
		File[]dirs;
		if(fileFilter != null)
	    	 dirs = f.listFiles(fileFilter);
		else
			 dirs = f.listFiles();
		this.setTitle(getString(R.string.currentDir)+": "+f.getName());
		List<Option>dir = new ArrayList<Option>();
		List<Option>fls = new ArrayList<Option>();
		try{
			for(File ff: dirs)
			{
				if(ff.isDirectory()){
					if(!ff.isHidden())
						dir.add(new Option(ff.getName(),getString(R.string.folder),ff.getAbsolutePath(), true, false));
				}
				else
				{
					if(!ff.isHidden())
						fls.add(new Option(ff.getName(),getString(R.string.fileSize)+": "+ff.length(),ff.getAbsolutePath(),false,false));
				}
			}
		}catch(Exception e)
		{

		}
		// Folders and files are sorted apart by Option's own ordering, and addAll puts every
		// folder ahead of every file.
		Collections.sort(dir);
		Collections.sort(fls);
		dir.addAll(fls);
		// No ".." entry at a directory named sdcard (in any case) or at the root, so the list
		// cannot climb above /sdcard; at /sdcard/Music it points to /sdcard.
		if(!f.getName().equalsIgnoreCase("sdcard")&&f.getParentFile() != null)
			 dir.add(0,new Option("..",getString(R.string.parentDirectory),f.getParent(), false, true));
		adapter = new FileArrayAdapter(FileChooser.this,R.layout.file_view,dir);
		listview_File.setAdapter(adapter);
		// The listener is set again on each fill and reads the adapter field, which fill replaces,
		// so a tap always resolves against the list now shown.
		listview_File.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Option o = adapter.getItem(position);
				if(o.isFolder() || o.isParent())
				{
					currentDir = new File(o.getPath());
					fill(currentDir);
				}
				else
				{
					fileSelected = new File(o.getPath());
					Intent intReturn = new Intent();
					intReturn.putExtra("fileSelected", fileSelected.getAbsolutePath());
					FileChooser.this.setResult(RESULT_OK, intReturn);
					FileChooser.this.finish();
				}
			}
		});
	}
	
	/**
	 * Closes the chooser with RESULT_CANCELED and an intent that carries no extras.
	 */
	public void onBtnBackMain(View view){
		Intent intReturn = new Intent();
		setResult(RESULT_CANCELED, intReturn);
		FileChooser.this.finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            if(extras.getStringArrayList("filterFileExtension") != null){
             extensions = extras.getStringArrayList("filterFileExtension");
             // Directories always pass so they stay browsable; a file passes only if the text from
             // its last dot, dot included, is in the list, e.g. "a.mp3" gives ".mp3", so entries
             // need the leading dot and files with no dot are hidden.
             fileFilter = new FileFilter() {  
            	 @Override
				public boolean accept(File file) {
            		if (file.isDirectory()) {
            			return true;
                    }else if(file.getName().contains(".")){
	                    if(extensions.contains(file.getName().substring(file.getName().lastIndexOf(".")))){
	                        return true;  
	                    }  
                    }
					return false;  
            	 }  
             };
            }
        }       
        currentDir = new File("/sdcard/");
		// The layout must be set and listview_File found before fill(), which writes the adapter
		// into it.
		setContentView(R.layout.activity_filechooser);
		listview_File = (ListView)findViewById(R.id.listviewFile);
		fill(currentDir);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// At a directory named exactly sdcard, or at the root, Back finishes without setting a
			// result; otherwise it moves up one level and refills.
			if (currentDir.getName().equals("sdcard")
					|| currentDir.getParentFile() == null) {
				FileChooser.this.finish();
			} else {
				currentDir = currentDir.getParentFile();
				fill(currentDir);
				return false;
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
