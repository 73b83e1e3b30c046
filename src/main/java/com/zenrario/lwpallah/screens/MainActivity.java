/*
 * Builds gallery rows of image pairs from the count of the backgrounds array, using
 * Image.getImageSRC for each index. A tap is turned back into a flat background index and checked
 * against AppsPrefs. A locked background only gets a toast. An unlocked one is written to the
 * preferences that the wallpaper engine listens to, before the preview is requested.
 */
package com.zenrario.lwpallah.screens;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.zenrario.lwpallah.LiveWallpaperService;
import com.zenrario.lwpallah.R;
import com.zenrario.lwpallah.preferences.AppsPrefs;
import com.zenrario.lwpallah.utils.Image;
import com.zenrario.lwpallah.utils.ImageAdapter;
import com.zenrario.lwpallah.utils.ImageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The gallery of backgrounds, two a row. Tapping an unlocked one makes it the wallpaper's
 * background and opens the system's preview of the live wallpaper.
 */
public class MainActivity extends AppCompatActivity implements ImageClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // Only the length of the array is used; each background is then addressed by its index.
        int backgroundsCount = getResources().getStringArray(R.array.backgrounds).length;
        List<ImageItem> rows = new ArrayList<>();
        // Indexes step by two, one row per pair; for example, 6 backgrounds give the rows (0,1),
        // (2,3) and (4,5).
        for (int index = 0; index < backgroundsCount; index += 2) {
            rows.add(new ImageItem(Image.getImageSRC(this, index), Image.getImageSRC(this, index + 1)));
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerViewImages);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ImageAdapter(this, rows));
    }

    @Override
    public void imageClickListener(int position, int side) {
        // Recovers the index the rows were built from: row 2 with the right side (1) gives
        // background 5.
        int background = position * 2 + side;

        // An index that was never locked counts as available, since AppsPrefs defaults to true.
        if (!AppsPrefs.isBckgrdAvailable(getApplicationContext(), background)) {
            Toast.makeText(getApplicationContext(), R.string.bckgrd_locked, Toast.LENGTH_LONG).show();
            return;
        }

        // This is the file and key the wallpaper engine reads, so a running engine reloads through
        // its preference listener.
        getApplicationContext().getSharedPreferences("LiveWallpaperPrefs", Context.MODE_PRIVATE).edit()
                .putString("prefs_background", String.valueOf(background)).apply();

        // The component extra points the system's preview straight at this wallpaper.
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(this, LiveWallpaperService.class));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // Where that preview is missing, the general chooser opens and the user picks the
            // wallpaper there.
            startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
        }
    }
}
