/*
 * Screen that loads every stored tag on a background task, shows them after an "All Tags" entry,
 * and ends with the picked tag's id as its result. The database adapter is opened in onCreate
 * before the task runs and closed in onDestroy. The task reads rows into its own list, and only
 * onPostExecute, on the UI thread, hands them to the list's adapter. The options menu leads to the
 * other screens.
 */
package au.net.obnomex.pokemaker.landingpage;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.SettingsActivity;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.datastructures.resources.TagResource;
import au.net.obnomex.pokemaker.gametable.GameTableActivity;
import au.net.obnomex.pokemaker.pokemunity.PokemunityActivity;

import java.util.ArrayList;

/**
 * Lists "All Tags" and every stored tag; the chosen one goes back to the landing page as
 * selectedTagID (0 = all tags).
 */
public class CardResourceTagListActivity extends Activity {

    /**
     * Both are built with the activity before onCreate; the tag adapter's screen size is set in
     * onCreate before the list is drawn.
     */
    private PokeMakerDatabaseAdapter databaseAdapter = new PokeMakerDatabaseAdapter(this);
    private CardResourceTagAdapter tagAdapter = new CardResourceTagAdapter(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.card_resource_landingpage_tags);

        tagAdapter.setHeight(getWindowManager().getDefaultDisplay().getHeight());
        tagAdapter.setWidth(getWindowManager().getDefaultDisplay().getWidth());

        ListView lvTags = (ListView) findViewById(R.id.tagsLv);
        lvTags.setAdapter(tagAdapter);

        databaseAdapter.open();
        // The list starts empty and fills when the task finishes.
        new StartLoadingAllTags().execute();

        lvTags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                TagResource tag = (TagResource) tagAdapter.getItem(pos);
                Intent intent = new Intent();
                // The "All Tags" entry never has an id set, so it sends whatever id a new
                // TagResource holds.
                intent.putExtra("selectedTagID", tag.getResourceID());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.landingpage_tags_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.gotoCardsIt) {
            // Finishing here sets no result, so the landing page gets RESULT_CANCELED and no
            // selectedTagID.
            finish();
        } else if (item.getItemId() == R.id.gotoTableCIt) {
            // The other items start a new screen and leave this one on the back stack.
            startActivity(new Intent(getApplicationContext(), GameTableActivity.class));
        } else if (item.getItemId() == R.id.gotoPokemunityCIt) {
            startActivity(new Intent(getApplicationContext(), PokemunityActivity.class));
        } else if (item.getItemId() == R.id.gotoSettingsCIt) {
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        databaseAdapter.close();
    }

    private class StartLoadingAllTags extends AsyncTask<Void, Void, Void> {

        private ArrayList<TagResource> tags = new ArrayList<TagResource>();

        @Override
        protected Void doInBackground(Void... params) {
            // Built here, off the UI thread, and always first in the list.
            TagResource all = new TagResource();
            all.setTagName("All Tags");
            tags.add(all);

            Cursor c = databaseAdapter.selectAllTagResourcesReturnIDAndName();
            // Reads from the cursor's current row on, without moving to the first row; column 0 is
            // the id and column 1 the name.
            while (!c.isAfterLast()) {
                TagResource tag = new TagResource();
                tag.setTagResourceID(c.getInt(0));
                tag.setTagName(c.getString(1));
                tags.add(tag);
                c.moveToNext();
            }
            c.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, so the adapter is changed only there; one notify covers all
            // the added tags.
            for (TagResource t : tags) {
                tagAdapter.addTag(t);
            }
            tagAdapter.notifyDataSetChanged();
        }
    }
}
