package easy.port.locationtrack;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Opened when a trip starts. The destination site is picked here and the trip is ended, then site
 * select opens anew so that its sync service runs again.
 */
public class EndTripActivity extends AppCompatActivity {
    Spinner spinner_to_site;
    ArrayList<String> siteNameList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.end_trip);
        spinner_to_site = findViewById(R.id.spinner_to_site);
        Button btn_end_trip = findViewById(R.id.btn_end_trip);
        // The cursor is closed once the names are copied into siteNameList, which is what the
        // spinner's adapter reads.
        Cursor cursor = new TripDetailsDataBase(this).getReadableDatabase().rawQuery("SELECT Name FROM sitename", new String[]{});
        while (cursor.moveToNext()) {
            siteNameList.add(cursor.getString(cursor.getColumnIndex("Name")));
        }
        cursor.close();
        spinner_to_site.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, siteNameList));

        btn_end_trip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TripDetailsDataBase helper = new TripDetailsDataBase(EndTripActivity.this);
                // Sets destination and end time on the StaticData.LastTripId trip only.
                // getSelectedItem is null when the sitename table is empty, so at least one synced
                // site is needed here.
                helper.updateData(spinner_to_site.getSelectedItem().toString(), StaticData.LastTripId, StaticData.HippoNo, StaticData.Id);
                // Clearing the top recreates site select, whose onCreate starts the sync service.
                startActivity(new Intent(EndTripActivity.this, SiteSelectActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                // Finishing keeps the ended trip's screen off the back stack.
                finish();
            }
        });
    }
}
