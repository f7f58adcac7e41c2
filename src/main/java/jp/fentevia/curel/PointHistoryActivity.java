/*
 * Shows the point history stored as JSON in the app's shared preferences under "pointHistories",
 * grouped by grant date. Each onStart clears the adapter and refills it in stored order, inserting
 * a date header row whenever a record's date differs from the previous record's. Header rows and
 * point rows are both PointHistory objects in one ArrayAdapter. getView tells them apart by
 * whether grantDate is set.
 */
package jp.fentevia.curel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.data.AppUtils;
import model.PointHistory;

import analytics.Analytics;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointHistoryActivity extends BaseLoadActivity {

    private boolean hasLoaded = false;

    private PointHistoryAdapter adapter = null;

    private boolean isVisibleFlag = false;

    private View mainContents = null;

    private ListView pointHistoryList = null;

    /**
     * Backing list wrapped by the adapter; adapter.clear and adapter.add change this list
     * directly.
     */
    private ArrayList<PointHistory> pointHistories = new ArrayList<>();

    private class PointHistoryAdapter extends ArrayAdapter<PointHistory>
    {
        /**
         * Keeps a row's three TextViews in the view's tag, so findViewById runs only when a row is
         * first inflated.
         */
        private class RowHolder {
            private TextView grantDate;
            private TextView grantType;
            private TextView grantPoint;
        }

        private final int rowLayoutId;

        private final LayoutInflater inflater;

        public PointHistoryAdapter(Context context, List<PointHistory> items) {
            super(context, R.layout.list_row_point_histories, items);
            this.rowLayoutId = R.layout.list_row_point_histories;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            PointHistory item = getItem(position);
            RowHolder rowHolder;
            if (convertView == null) {
                convertView = inflater.inflate(rowLayoutId, null);
                rowHolder = new RowHolder();
                rowHolder.grantDate = convertView.findViewById(R.id.grant_date);
                rowHolder.grantType = convertView.findViewById(R.id.grant_type);
                rowHolder.grantPoint = convertView.findViewById(R.id.grant_point);
                convertView.setTag(rowHolder);
            } else {
                rowHolder = (RowHolder) convertView.getTag();
            }

            Date date = null;

            // Header rows carry only a date and point rows only a type and points. Each branch
            // sets visibility and text on all three views because a recycled row may have shown
            // the other kind.
            if(item.getGrantDate() != null)
            {
                // The pattern matches the stored grantDate. The header shows the raw string plus
                // the weekday name, as in "<date> (<weekday>)"; a date that does not parse shows
                // the raw string alone.
                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                try
                {
                    date = dateFormat.parse(item.getGrantDate());
                }
                catch (ParseException e) {
                    // Do nothing.
                }

                String datetime = item.getGrantDate();
                if (date != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);

                    String dayOfWeek = AppUtils.getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK));
                    datetime += " (" + dayOfWeek + ")";
                }

                rowHolder.grantDate.setVisibility(View.VISIBLE);
                rowHolder.grantDate.setText("" + datetime);
                rowHolder.grantType.setVisibility(View.GONE);
                rowHolder.grantType.setText("");
                rowHolder.grantPoint.setVisibility(View.GONE);
                rowHolder.grantPoint.setText("");
            }
            else
            {
                // Type 2 shows the diary-registration label and any other value the login label.
                // Points get a plus sign and "pt", so 5 shows as +5pt.
                String grantType = item.getGrantType() == 2 ? "お肌日記登録" : "ログイン";
                String grantPoint = "+" + String.valueOf(item.getGrantPoint()) + "pt";

                rowHolder.grantDate.setVisibility(View.GONE);
                rowHolder.grantDate.setText("");
                rowHolder.grantType.setVisibility(View.VISIBLE);
                rowHolder.grantType.setText(grantType);
                rowHolder.grantPoint.setVisibility(View.VISIBLE);
                rowHolder.grantPoint.setText(grantPoint);
            }

            return convertView;
        }
    }

    private void setupList() {
        // Binds the adapter to pointHistories; rows are filled later in onStart.
        mainContents = findViewById(R.id.main_contents);
        pointHistoryList = findViewById(R.id.listViewPointHistories);
        adapter = new PointHistoryAdapter(this, pointHistories);
        pointHistoryList.setAdapter(adapter);
    }

    /**
     * ツールバーセットアップ
     */
    private void setupToolbar() {

        // ツールバー
        final Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * メインコンテンツを表示
     */
    private void showContents() {
        // Called at the end of onStart, after the list has been refilled.
        mainContents.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Hashtable<String,String> tags = new Hashtable();
        Analytics.trackScreen(getString(R.string.tracking_point_history), tags);

        setContentView(R.layout.activity_point_history);
        setupToolbar();
        setupList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home : {
                this.finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.pauseTracking();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.resumeTracking(this);
    }

    @Override
    protected void onStart()  {
        // Runs on every start, so returning to the screen reloads from preferences. Clearing first
        // keeps rows from being added twice.
        super.onStart();
        adapter.clear();

        String prevGrantDate = "";

        SharedPreferences preferences = getSharedPreferences(getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
        // An empty string makes the JSONObject constructor throw, and the exception is caught
        // below, so missing history gives an empty list.
        String pointHistoryJson = preferences.getString("pointHistories", "");

        try
        {
            JSONArray jsonArray = new JSONObject(pointHistoryJson).getJSONArray("pointHistories");
            for (int i = 0;i < jsonArray.length();i++) {
                JSONObject itemObject = jsonArray.getJSONObject(i);
                String grantDate = itemObject.getString("grantDate");
                Integer grantType = itemObject.getInt("grantType");
                // The points shown come from the userPoint field.
                Integer grantPoint = itemObject.getInt("userPoint");

                // Records must arrive grouped by date. Dates A, A, B give: header A, two rows,
                // header B, one row. An A arriving after B would get a second A header.
                if (!prevGrantDate.equals(grantDate))
                {
                    PointHistory pointHistory = new PointHistory();
                    pointHistory.setGrantDate(grantDate);
                    adapter.add(pointHistory);
                    prevGrantDate = grantDate;
                }

                PointHistory pointHistory = new PointHistory();
                pointHistory.setGrantType(grantType);
                pointHistory.setGrantPoint(grantPoint);
                adapter.add(pointHistory);
            }
        }
        catch (JSONException e)
        {
            // A malformed record stops the loop. Rows added before it stay, and the contents are
            // still shown.
            e.printStackTrace();
        }
        showContents();
    }
}
