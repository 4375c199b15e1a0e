/*
 * Builds one list row per CardResource, showing the card's icon beside its single-line name. Every
 * size is a fraction of the screen dimensions passed in through setHeight and setWidth. The owning
 * screen fills the in-memory card list with addCard, orders it with sortCardNameAlphabetically and
 * empties it with removeAllCards. getView turns each icon string into a drawable through
 * deriveIconID. addCard does not refresh the view, so callers adding a batch call
 * notifyDataSetChanged once afterward, while removeCard and removeAllCards refresh on their own.
 */
package au.net.obnomex.pokemaker.landingpage;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.datastructures.resources.CardResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CardResourceNameAdapter extends BaseAdapter {

    /**
     * Backing list for getCount, getItem and getView; its order is the display order, which only
     * changes when sortCardNameAlphabetically runs.
     */
    ArrayList<CardResource> cards;
    Context context;
    private PokeMakerDatabaseAdapter databaseAdapter;
    /**
     * Both stay 0 until setHeight and setWidth run, and every size in getView is a fraction of
     * them, so they must be set before the list first draws rows.
     */
    int screenHeight;
    int screenWidth;

    public CardResourceNameAdapter(Context c) {
        context = c;
        cards = new ArrayList<CardResource>();
        databaseAdapter = new PokeMakerDatabaseAdapter(context);
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the ID, so IDs shift when cards are added, removed or
        // re-sorted; the card's own resource ID is reached through getItem.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardResource card = cards.get(position);

        final LinearLayout llName = new LinearLayout(context);
        llName.setLayoutParams(new AbsListView.LayoutParams(screenWidth, (int) (0.085 * screenHeight)));
        llName.setGravity(Gravity.CENTER);

        final LinearLayout llInnerName = new LinearLayout(context);
        LinearLayout.LayoutParams llInnerNameParams = new LinearLayout.LayoutParams((int) (0.9 * screenWidth), (int) (0.08 * screenHeight));
        llInnerName.setLayoutParams(llInnerNameParams);
        llInnerName.setBackgroundResource(R.drawable.rounded_white_rectangle);

        final LinearLayout llNameIv = new LinearLayout(context);
        llNameIv.setGravity(Gravity.CENTER);
        llNameIv.setLayoutParams(new LinearLayout.LayoutParams((int) (0.2 * screenWidth), (int) (0.08 * screenHeight)));

        final LinearLayout llNameTv = new LinearLayout(context);
        llNameTv.setGravity(Gravity.CENTER);
        llNameTv.setLayoutParams(new LinearLayout.LayoutParams((int) (0.7 * screenWidth), (int) (0.08 * screenHeight)));

        final TextView tvName = new TextView(context);
        tvName.setText(card.getCardName());
        // Text size is 5% of screen width in the TextView's default unit, e.g. 54 for a 1080 px
        // wide screen.
        tvName.setTextSize((int) (0.05 * screenWidth));
        tvName.setTextColor(Color.BLACK);
        tvName.setGravity(Gravity.CENTER_VERTICAL);
        tvName.setLayoutParams(new LinearLayout.LayoutParams((int) (0.7 * screenWidth), (int) (0.08 * screenHeight)));
        tvName.setSingleLine();

        final ImageView ivName = new ImageView(context);
        // "Template" picks the template icon and an empty string the fire icon; any other value
        // goes to deriveIconID, so a null icon reaches icon.split and throws a
        // NullPointerException.
        ivName.setImageResource("Template".equals(card.getIcon()) ? R.drawable.icon_template : ("".equals(card.getIcon()) ? R.drawable.icon_fire : deriveIconID(card.getIcon())));
        ivName.setLayoutParams(new LinearLayout.LayoutParams((int) (0.2 * screenWidth), (int) (0.04 * screenHeight)));

        llNameIv.addView(ivName);
        llNameTv.addView(tvName);
        llInnerName.addView(llNameIv);
        llInnerName.addView(llNameTv);
        llName.addView(llInnerName);

        return llName;
    }

    /**
     * Expects "style|energy"; the pipe is escaped because split takes a regex, and a string
     * without a pipe throws ArrayIndexOutOfBoundsException at index 1. "Imakuni|Water" gives
     * icon_im_water, while "Classic|Bug" or any other non-Imakuni style gives icon_nv_bug. An
     * energy not listed for the chosen style, such as "Imakuni|Bug", leaves the result at 0.
     */
    public static int deriveIconID(String icon) {
        String style = icon.split("\\|")[0];
        String energy = icon.split("\\|")[1];
        int iconID = 0;

        if ("Imakuni".equals(style)) {

            if ("Colorless".equals(energy)) {
                iconID = R.drawable.icon_im_colorless;
            } else if ("Darkness".equals(energy)) {
                iconID = R.drawable.icon_im_darkness;
            } else if ("Fighting".equals(energy)) {
                iconID = R.drawable.icon_im_fighting;
            } else if ("Fire".equals(energy)) {
                iconID = R.drawable.icon_im_fire;
            } else if ("Grass".equals(energy)) {
                iconID = R.drawable.icon_im_grass;
            } else if ("Lightning".equals(energy)) {
                iconID = R.drawable.icon_im_lightning;
            } else if ("Metal".equals(energy)) {
                iconID = R.drawable.icon_im_metal;
            } else if ("Psychic".equals(energy)) {
                iconID = R.drawable.icon_im_psychic;
            } else if ("Special".equals(energy)) {
                // Imakuni has no Special variant, so the standard special icon is reused.
                iconID = R.drawable.icon_special; //No special icon
            } else if ("Water".equals(energy)) {
                iconID = R.drawable.icon_im_water;
            }

        } else { // Standard Icons

            if ("Colorless".equals(energy)) {
                iconID = R.drawable.icon_colorless;
            } else if ("Darkness".equals(energy)) {
                iconID = R.drawable.icon_darkness;
            } else if ("Fighting".equals(energy)) {
                iconID = R.drawable.icon_fighting;
            } else if ("Fire".equals(energy)) {
                iconID = R.drawable.icon_fire;
            } else if ("Grass".equals(energy)) {
                iconID = R.drawable.icon_grass;
            } else if ("Lightning".equals(energy)) {
                iconID = R.drawable.icon_lightning;
            } else if ("Metal".equals(energy)) {
                iconID = R.drawable.icon_metal;
            } else if ("Psychic".equals(energy)) {
                iconID = R.drawable.icon_psychic;
            } else if ("Special".equals(energy)) {
                iconID = R.drawable.icon_special;
            } else if ("Water".equals(energy)) {
                iconID = R.drawable.icon_water;
            }

            // New Version Pokemon Nation icons
            else if ("Bug".equals(energy)) {
                iconID = R.drawable.icon_nv_bug;
            } else if ("Dragon".equals(energy)) {
                iconID = R.drawable.icon_nv_dragon;
            } else if ("Ghost".equals(energy)) {
                iconID = R.drawable.icon_nv_ghost;
            } else if ("Gothic".equals(energy)) {
                iconID = R.drawable.icon_nv_gothic;
            } else if ("Holy".equals(energy)) {
                iconID = R.drawable.icon_nv_holy;
            } else if ("Ice".equals(energy)) {
                iconID = R.drawable.icon_nv_ice;
            } else if ("Love".equals(energy)) {
                iconID = R.drawable.icon_nv_love;
            } else if ("Poison".equals(energy)) {
                iconID = R.drawable.icon_nv_poison;
            } else if ("Radioactive".equals(energy)) {
                iconID = R.drawable.icon_nv_radioactive;
            }

            // New Other Icons
            else if ("Energy".equals(energy)) {
                iconID = R.drawable.icon_other_energy;
            } else if ("Illustrator".equals(energy)) {
                iconID = R.drawable.icon_other_illustrator;
            } else if ("Extra%20Rule".equals(energy)) {
                iconID = R.drawable.icon_other_rule;
            } else if ("Stadium".equals(energy)) {
                iconID = R.drawable.icon_other_stadium;
            } else if ("Supporter".equals(energy)) {
                iconID = R.drawable.icon_other_supporter;
            } else if ("Trainer".equals(energy)) {
                iconID = R.drawable.icon_other_trainer;
            }
        }
        return iconID;
    }

    public void addCard(CardResource card) {
        cards.add(card);

    }

    public void removeCard(CardResource card) {
        // List.remove(Object) drops only the first element that CardResource.equals matches; if
        // none matches, the list is unchanged but observers are still notified.
        cards.remove(card);
        notifyDataSetChanged();
    }

    /**
     * Sorts in place without notifying; callers follow with notifyDataSetChanged.
     */
    public void sortCardNameAlphabetically() {
        Collections.sort(cards, new SortByCardNameComparator());
    }

    public class SortByCardNameComparator implements Comparator<CardResource> {

        @Override
        public int compare(CardResource first, CardResource second) {

            // Case-insensitive, so "abra" and "Abra" compare equal and the stable Collections.sort
            // keeps their existing order.
            return first.getCardName().compareToIgnoreCase(second.getCardName());
        }

    }

    public CardResource getCard(int cardID) {
        // Linear scan by resource ID that returns the first match, or null when no card has that
        // ID.
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getResourceID() == cardID) {
                return cards.get(i);
            }
        }
        return null;
    }

    public void removeAllCards() {
        cards.removeAll(cards);
        notifyDataSetChanged();
    }

    public void setHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }
}
