package activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** An activity that knows whether it is alive: created and not yet destroyed or finishing. */
public class HostActivity extends AppCompatActivity {
    private boolean active;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy(), so code run from it already sees isActive() as false.
        active = false;
        super.onDestroy();
    }

    public boolean isActive() {
        return active && !isFinishing();
    }
}
