/*
 * Runs the directory screen under Robolectric with native graphics against the stub server. It
 * prints each list row as text and saves a drawing of the whole window as a PNG under target. rows
 * and appendTexts turn each list child into the texts of its TextViews, in depth-first order
 * joined by " | ". EventDirectoryTest uses rows to find and check rows.
 */
package com.pelnenix.test;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appeH66QbAmbQ.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start: runs stubs/events_server.py on a free port, starts the launcher
 * activity under Robolectric against it, prints the directory's rows and writes a screenshot.
 * Run it with mvn -B test -Dtest=EventDirectoryStart (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventDirectoryStart {

    /** The texts of each row the list shows, a row's texts joined by " | ". */
    public static List<String> rows(RecyclerView list) {
        // Only attached children are read, so these are the rows laid out on screen.
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            appendTexts(list.getChildAt(i), row);
            rows.add(row.toString());
        }
        return rows;
    }

    private static void appendTexts(View view, StringBuilder row) {
        if (view instanceof TextView) {
            // The separator goes only between texts; e.g. a row with a name and a button gives
            // "Name | Open", and a header with one text gives just that text.
            row.append(row.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }

    @Test
    public void start() throws Exception {
        try (StubServer server = new StubServer()) {
            EventDirectoryActivity activity = Robolectric.setupActivity(EventDirectoryActivity.class);
            RecyclerView list = activity.findViewById(R.id.list);
            // More than one child means at least one row after the first header.
            StubServer.idleUntil(() -> list.getChildCount() > 1);
            for (String row : rows(list)) {
                System.out.println(row);
            }
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. ARGB_8888 keeps full colour and
            // alpha.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/event-directory.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the file matches what was drawn.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png);
        }
    }
}
