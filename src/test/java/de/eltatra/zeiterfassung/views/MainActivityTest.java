package de.eltatra.zeiterfassung.views;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import de.eltatra.zeiterfassung.AppTest;
import de.eltatra.zeiterfassung.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void registeredTerminalShowsStartMask() throws Exception {
        setUpTerminal();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView row1 = activity.findViewById(R.id.row1);
        await(() -> row1.getText().toString().equals("Willkommen"));
        assertEquals("Karte vorhalten", ((TextView) activity.findViewById(R.id.row2)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.row3).getVisibility());
    }
}
