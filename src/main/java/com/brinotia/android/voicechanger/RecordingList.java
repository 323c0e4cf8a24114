/*
 * Lists the audio files that the device media store knows under one folder, newest first, as rows
 * showing folder, title and an icon. Each row plays its recording on click and offers deletion by
 * long press. The constructor sets up the list view and calls loadRecordings, which queries the
 * media store, builds a cursor adapter whose view binder fills each row and tags its views with
 * the file path, and installs the click listener. The item click listener and the context menu
 * both read that tag. A delete closes the current cursor and runs loadRecordings again, replacing
 * the cursor and adapter fields.
 */
package com.brinotia.android.voicechanger;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class RecordingList extends Activity {
	private String basePath;
	private String subFolder;
	private Context context;
	private ListView listView;
	private SimpleCursorAdapter adapter	= null;
	private AsyncPlayer player 			= new AsyncPlayer("");
	private Cursor cursor 				= null;
	
	/**
	 * The list view is configured before the first load, so the adapter set by loadRecordings
	 * lands on a fast-scrolling list.
	 */
	public RecordingList(Context c, ListView v, String base_p, String sub_f)	{	
		basePath	= base_p;
		subFolder	= sub_f;
		context		= c;
		listView	= v;
		
		listView.setFastScrollEnabled(true);
		listView.setScrollingCacheEnabled(false);
		
		loadRecordings(true);
	}
	
	/**
	 * Nulls the field after closing, so a second call does nothing.
	 */
	public void closeCursor()	{
		if (this.cursor != null) {
			this.cursor.close();
			this.cursor = null;
		}
	}
	
	public void loadRecordings(boolean bIntialLoad)	{
		String path = basePath;
		// An empty subFolder searches the whole base path; otherwise e.g. base "/sdcard/vc/" and
		// "robot1" give "/sdcard/vc/robot1/", and the pattern "/sdcard/vc/robot1/%" matches every
		// file under it.
		if (!subFolder.equals("")) {
			path += subFolder + "/";
		}	
		ContentResolver jContentResolver = context.getContentResolver();
		String selection = "_data LIKE ?";
		// A null projection returns all columns; rows come newest first by date_added.
		this.cursor = jContentResolver.query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						null,
						selection,
						new String[] { path + "%" },
						"date_added DESC");
		
		// _ID is listed twice so that the icon view also gets a binder call; the binder ignores
		// that value and picks the icon from the folder name.
		String[] columns = new String[] {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media._ID,
		};
		
		int[] to = new int[] {
                R.id.f1_LV_IDTV,
                R.id.f1_LV_PathTV,
                R.id.f1_LV_TitleTV,
                R.id.f1_LV_Icon,
        };
		
		adapter = new SimpleCursorAdapter(
				context,
				R.layout.form1_listview_row,
				cursor,
				columns,
				to);
		
		// The adapter fills a row's views in the order of the to array, so the path view sets
		// filePath and folderPath before the title and icon views of the same row read them.
		// Returning true for every view keeps the adapter's default binding from running.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			String folderPath;
			String filePath;
			int rowID 		 = 0;
			int i = -1;
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int colIndex)	{
				int 	viewID 	 = view.getId();
				String  tmpStr;
			
				i++;
				
				if (viewID == R.id.f1_LV_IDTV) {
					rowID 	= cursor.getInt(colIndex);
				}
				else if (viewID == R.id.f1_LV_PathTV) {
					final TextView textView = (TextView) view;
					
					filePath   = cursor.getString(colIndex);	
					// Everything before the last '/': "/sdcard/vc/robot1/rec-hi.3gp" gives
					// "/sdcard/vc/robot1".
					folderPath = filePath.substring(0, filePath.lastIndexOf('/'));	
					
					// The full path in the tag is what playback and deletion read back.
					textView.setTag(filePath);
					textView.setText(folderPath);
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Forwards the click to the list's item listener with this view; that
							// listener uses only the view's tag, so position and id 0 do not
							// matter.
							listView.performItemClick(textView, 0, 0);
						}
					});
					
					// A long press then calls this activity's onCreateContextMenu with this view.
					registerForContextMenu(textView);	
				}
				else if (viewID == R.id.f1_LV_TitleTV) {
					final TextView textView = (TextView) view;
					
					tmpStr     = cursor.getString(colIndex);
					
					// Shows the title after its last '-': "rec-hi" gives "hi"; with no '-',
					// lastIndexOf returns -1 and the whole title is shown.
					textView.setText(tmpStr.substring(tmpStr.lastIndexOf('-') + 1));
					textView.setTag(filePath);
					textView.setOnClickListener(new View.OnClickListener() {							
						@Override
						public void onClick(View v) {
							listView.performItemClick(textView, 0, 0);	
						}
					});
					
					registerForContextMenu(textView);	
				}
				else if (viewID == R.id.f1_LV_Icon) {
					final ImageView imageView = (ImageView)view;
					
					// the icon is chosen by the name of the folder holding the recording
					String origin = folderPath.substring(folderPath.lastIndexOf('/')+1,folderPath.length());		
					imageView.setImageResource(getIconResource(origin));
					
					imageView.setTag(filePath);
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listView.performItemClick(imageView, 0, 0);	
						}
					});
				}
				
				return true;
			}				
		});
		
		listView.setAdapter(adapter);	
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()	{		
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
				// Views with no path tag play nothing.
				String path = (String) v.getTag();
				if (path != null)	{
					Uri uri = Uri.parse(path);
					// One player for the list, not looping, on the music stream; a click stops the
					// sound that it is playing.
					player.play(context, uri, false, AudioManager.STREAM_MUSIC);
				}
			}
		});
	}
	
	/**
	 * Maps a folder name such as "robot1" to its icon drawable; any name not listed gives 0.
	 */
	private int getIconResource(String origin) {
		int cr = 0;
		if (origin.equals("robot1"))
			cr = R.drawable.robot1_icon;
		else if (origin.equals("robot2"))
			cr = R.drawable.robot2_icon;
		else if (origin.equals("robot3"))
			cr = R.drawable.robot3_icon;
		else if (origin.equals("robot4"))
			cr = R.drawable.robot4_icon;
		else if (origin.equals("robot5"))
			cr = R.drawable.robot5_icon;
		else if (origin.equals("robot6"))
			cr = R.drawable.robot6_icon;
		else if (origin.equals("robot7"))
			cr = R.drawable.robot7_icon;
		else if (origin.equals("robot8"))
			cr = R.drawable.robot8_icon;
		else if (origin.equals("robot9"))
			cr = R.drawable.robot9_icon;
		else if (origin.equals("robot10"))
			cr = R.drawable.robot10_icon;
		else if (origin.equals("robot11"))
			cr = R.drawable.robot11_icon;
		else if (origin.equals("robot12"))
			cr = R.drawable.robot12_icon;
		else if (origin.equals("robot14"))
			cr = R.drawable.robot14_icon;
		else if (origin.equals("robot15"))
			cr = R.drawable.robot15_icon;	
		else if (origin.equals("robot16"))
			cr = R.drawable.robot16_icon;
		else if (origin.equals("robot17"))
			cr = R.drawable.robot17_icon;	
		return cr;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)	{	
		// The tag of the long-pressed view is its recording's path.
		final String filePath = (String) v.getTag();
		
		MenuItem mi = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "delete");	
		
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				String msg = "recording deleted";
				File file = new File(filePath);
				// Only a successful file delete removes the media row and reloads; otherwise the
				// toast says "error".
				if (file != null && file.delete()) {
					// Removes the deleted file's media row, then lists the recordings again.
					context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[] { filePath });
					// The old cursor is closed first because loadRecordings overwrites the field
					// with a new one.
					closeCursor();
					loadRecordings(false);
				}
				else {
					msg = "error";
				}

				Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);

				// Recolours the message text of the toast's standard layout.
				TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
				v.setTextColor(Color.YELLOW);

				toast.show();
				// False does not consume the click, so other menu handlers may still run.
				return false;
			
			}
		});
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

}
