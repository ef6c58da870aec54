package me.galnelia.users.watanaby.qess;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts SplitFileFragment for the file given by the extras "path" (data folder) and "filename".
 * The fragment does the work and finishes this activity when the split ends or is cancelled.
 */
public class SplitFileActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_split_file);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // After a rotation the fragment manager puts the old fragment back with its arguments,
        // so a second one is not added.
        if (savedInstanceState != null) {
            return;
        }

        // The fragment reads the same two keys from its arguments.
        Bundle args = new Bundle();
        args.putString("path", getIntent().getStringExtra("path"));
        args.putString("filename", getIntent().getStringExtra("filename"));

        SplitFileFragment fragment = new SplitFileFragment();
        fragment.setArguments(args);

        // The fragment looks its views up through the activity, so it must sit in this
        // activity's own view tree; commitNow adds it before onCreate returns.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.split_file_container, fragment)
                .commitNow();
    }

    /* アクションバーで<-の時の処理 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
