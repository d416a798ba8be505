package callbacks;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of screens that start others through activity-result callbacks
 * (registerForActivityResult), such as AiroPortraitEditActivity.
 */
public class CallbackActivity extends AppCompatActivity {
}
