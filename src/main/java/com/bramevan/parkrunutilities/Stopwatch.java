package com.bramevan.parkrunutilities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stopwatch screen. Start runs the clock from zero and Stop halts it. While the clock runs, Record
 * stores the next position with the elapsed time in the "times" table that MainMenu creates. The
 * recorded rows are listed below the clock.
 */
public class Stopwatch extends AppCompatActivity implements View.OnClickListener {

	Chronometer clock;
	Button start, stop, record;
	ListView listView;
	ArrayAdapter<Time> adapter;
	boolean running;

	/**
	 * The adapter wraps this same list, so it is refilled and then notifyDataSetChanged is called.
	 */
	private ArrayList<Time> timeList = new ArrayList<Time>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stopwatch);

		clock = (Chronometer) findViewById(R.id.sw_clock);
		start = (Button) findViewById(R.id.b_sw_start);
		stop = (Button) findViewById(R.id.b_sw_stop);
		record = (Button) findViewById(R.id.b_sw_record);
		listView = (ListView) findViewById(R.id.lv_sw_times);

		start.setOnClickListener(this);
		stop.setOnClickListener(this);
		record.setOnClickListener(this);

		adapter = new timeArrayAdapter(this, 0, timeList);
		listView.setAdapter(adapter);
		populateListView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.b_sw_start:
			// Each start runs the clock from zero
			clock.setBase(SystemClock.elapsedRealtime());
			clock.start();
			running = true;
			break;

		case R.id.b_sw_stop:
			clock.stop();
			running = false;
			break;

		case R.id.b_sw_record:
			if (running) {
				recordTime();
			}
			break;
		}
	}

	/**
	 * The next position is one more than the rows already in the table, and the time is the
	 * elapsed time as hh:mm:ss.
	 */
	private void recordTime() {
		long seconds = (SystemClock.elapsedRealtime() - clock.getBase()) / 1000;
		String time = String.format("%02d:%02d:%02d", seconds / 3600,
				(seconds / 60) % 60, seconds % 60);

		SQLiteDatabase dataBase = openOrCreateDatabase("parkrundb", MODE_PRIVATE, null);
		Cursor c = dataBase.rawQuery("SELECT COUNT(*) FROM times", null);
		c.moveToFirst();
		String position = "P" + String.format("%04d", c.getInt(0) + 1);
		c.close();
		dataBase.execSQL("INSERT INTO times (athletePosition, athleteTime, selected) VALUES (?, ?, ?)",
				new Object[] { position, time, 0 });
		dataBase.close();

		populateListView();
	}

	public void populateListView() {
		timeList.clear();
		SQLiteDatabase dataBase = openOrCreateDatabase("parkrundb", MODE_PRIVATE, null);
		Cursor c = dataBase.rawQuery(
				"SELECT athletePosition, athleteTime, selected FROM times ORDER BY id", null);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			timeList.add(new Time(c.getString(0), c.getString(1), c.getInt(2)));
		}
		c.close();
		dataBase.close();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Fills each row with the position and the time of the matching Time.
	 */
	class timeArrayAdapter extends ArrayAdapter<Time> {

		private Context context;
		private List<Time> timeList;

		public timeArrayAdapter(Context context, int resource, ArrayList<Time> timeList) {
			super(context, resource, timeList);
			this.context = context;
			this.timeList = timeList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Time time = timeList.get(position);

			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = layoutInflater.inflate(android.R.layout.simple_list_item_2, null);

			TextView textViewPosition = (TextView) view.findViewById(android.R.id.text1);
			TextView textViewTime = (TextView) view.findViewById(android.R.id.text2);

			textViewPosition.setText(time.getPosition());
			textViewTime.setText(time.getTime());

			return view;
		}
	}
}
