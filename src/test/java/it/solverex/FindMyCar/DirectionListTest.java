/*
 * Checks the step list screen built from a directions answer. A full find in an Italian locale,
 * followed by a tap on the main button, must open the numbered Italian steps under a red header,
 * and going back must reframe the route on the main screen once it resumes. Two smaller tests
 * build the list from an intent whose JSON does not parse. One feeds AdapterDirections hand-made
 * rows to check the arrow each step text picks, and the other checks that no adapter is set.
 */
package it.solverex.FindMyCar;

import static it.solverex.FindMyCar.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DirectionListTest {

    /**
     * Builds a fresh row view for the position with no parent and returns the text of the given
     * TextView; an id missing from the row makes findViewById return null and the cast chain
     * throw.
     */
    String row(ListAdapter adapter, int position, int id) {
        return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
    }

    int arrow(ListAdapter adapter, int position) {
        ImageView image = adapter.getView(position, null, null).findViewById(R.id.imageDirectionArrow);
        // Robolectric records the resource a bitmap was decoded from, so the arrow is identified
        // by its mipmap id; a drawable that is not a BitmapDrawable fails the cast.
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void infoOpensTheNumberedStepsAndBackReturnsToTheFramedRoute() throws Exception {
        allowLocation();
        locationOn();
        // The previous default is restored in finally, even if find throws, so the Italian locale
        // covers find alone and does not leak into other tests.
        Locale english = Locale.getDefault();
        Locale.setDefault(Locale.ITALY);
        ActivityController<MainActivity> main;
        try {
            main = find();
        } finally {
            Locale.setDefault(english);
        }
        main.get().button.performClick();
        // Pausing main before the list opens makes the later resume a return to it, which is what
        // the camera check at the end measures.
        main.pause();
        // The list is built from the intent that main started for the tap.
        DirectionList list = openList(shadowOf(main.get()).getNextStartedActivity());
        assertEquals("Find My Car - info", list.txt.getText());
        assertEquals(list.getColor(R.color.red), ((ColorDrawable) list.header.getBackground()).getColor());
        ListAdapter steps = list.listView.getAdapter();
        assertEquals(2, steps.getCount());
        assertEquals("1.", row(steps, 0, R.id.textDirectionNumber));
        assertEquals("Procedi verso sud", row(steps, 0, R.id.textDirectionList));
        assertEquals("2.", row(steps, 1, R.id.textDirectionNumber));
        assertEquals(R.mipmap.arrow_right, arrow(steps, 1));
        // Back must finish the list screen.
        list.imageBack.performClick();
        assertTrue(list.isFinishing());
        List<CameraUpdate> moves = main.get().mMap.cameraMoves;
        // Moves are counted before resume, so one new move that carries bounds shows the route was
        // framed again; in the map stub, only a bounds move fills that field.
        int before = moves.size();
        main.resume();
        assertEquals(before + 1, moves.size());
        assertNotNull(moves.get(before).bounds);
    }

    @Test
    public void arrowsForLeftRightRoundaboutAndAnythingElseEvenAnEmptyStep() {
        // The unparseable JSON gives an activity with an empty list, used here only as the
        // adapter's context.
        DirectionList list = openList(new Intent().putExtra("it.solverex.FindMyCar.json", "not json"));
        // Each row is "number=text". The arrow is expected to follow the words in the text: left,
        // right, the roundabout, and straight up for anything else.
        ListAdapter rows = new AdapterDirections(list, new String[]{"1.=Svolta a sinistra", "2.=Svolta a destra",
                "3.=Alla rotonda prendi la seconda uscita", "4.=Continua su Via Roma", "5.="});
        assertEquals(R.mipmap.arrow_left, arrow(rows, 0));
        assertEquals(R.mipmap.arrow_right, arrow(rows, 1));
        assertEquals(R.mipmap.circular_arrows, arrow(rows, 2));
        assertEquals(R.mipmap.arrow_up, arrow(rows, 3));
        // A row with nothing after '=' is expected to show an empty text rather than fail.
        assertEquals("", row(rows, 4, R.id.textDirectionList));
    }

    @Test
    public void jsonThatDoesNotParseLeavesTheListEmpty() {
        Intent intent = new Intent().putExtra("it.solverex.FindMyCar.json", "not json");
        // When the JSON does not parse, the adapter is left unset: null, not an empty adapter.
        assertNull(openList(intent).listView.getAdapter());
    }
}
