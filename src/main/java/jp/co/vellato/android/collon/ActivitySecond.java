/*
 * Only inflates the activity_second layout in onCreate; no listeners or state are set up in the
 * code shown.
 */
package jp.co.vellato.android.collon;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

public class ActivitySecond extends AppCompatActivity{
    private Button btnOK;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_second);
        }

}
