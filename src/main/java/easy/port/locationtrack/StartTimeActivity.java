/*
 * Shows the start_time layout and simply closes when the start-work image is tapped, returning to
 * whichever screen launched it; it keeps no state and sends no result back.
 */
package easy.port.locationtrack;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

public class StartTimeActivity extends AppCompatActivity {
   ImageView iv_start_work;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_time);
        iv_start_work =findViewById(R.id.iv_start_work);
        iv_start_work.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
    }

}
