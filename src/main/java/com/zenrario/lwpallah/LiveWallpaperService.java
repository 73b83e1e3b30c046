/*
 * Runs a live wallpaper whose engine paints a background scaled to cover the surface and a list of
 * moving, optionally spinning particle bitmaps over it. Settings come from the
 * "LiveWallpaperPrefs" preferences when the engine is created and again after every change, and
 * each read rebuilds the particle list. drawFrame drives the loop: it locks the surface, calls
 * draw, which moves each particle and then paints it, and reposts itself after 1000/fps ms while
 * the wallpaper is visible. Hiding the wallpaper, destroying its surface or destroying the engine
 * removes the pending frame. Touches feed a double-tap detector and can push nearby particles out
 * to a fixed radius.
 */
package com.zenrario.lwpallah;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.zenrario.lwpallah.screens.SplashActivityForDoubleTap;
import com.zenrario.lwpallah.utils.Image;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The live wallpaper: the chosen background with particles moving over it, as "LiveWallpaperPrefs"
 * says. A double tap opens the settings.
 */
public class LiveWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        // Each call returns a new engine, so every engine keeps its own particles, settings and
        // draw loop.
        return new LiveWallpaperEngine();
    }

    /**
     * The engine registers itself as the preference listener in onCreate, so any edit to the
     * settings file, such as the gallery writing prefs_background, re-runs readSettings.
     */
    class LiveWallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * How far a touch pushes the particles, in dp from the finger.
         */
        private static final float TOUCH_RADIUS_DP = 100f;

        /**
         * Created on the thread that builds the engine, so drawRunner runs there. It is the only
         * queue the draw loop uses, which lets removeCallbacks cancel a pending frame.
         */
        private final Handler handler = new Handler();
        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        };
        private final Random random = new Random();
        /**
         * Rebuilt by createParticles; draw and pushParticles change its entries in place, so its
         * length stays at intensity once the surface has a size.
         */
        private final List<Particle> particles = new ArrayList<>();

        private SharedPreferences prefs;
        private GestureDetector gestureDetector;
        /**
         * Decides in drawFrame whether the next frame is posted.
         */
        private boolean visible;
        /**
         * Zero until onSurfaceChanged; createParticles checks this and leaves the list empty until
         * then.
         */
        private int width;
        private int height;

        private Bitmap background;
        private Bitmap particleBitmap;
        private int fps;
        private int intensity;
        private String generationType;
        /**
         * Read as a code in both move and generate: "1" moves up, "2" left, "3" right, and any
         * other value down.
         */
        private String direction;
        private float speed;
        private float size;
        private boolean rotation;
        private boolean response;
        private boolean doubleTap;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Without this the engine gets no onTouchEvent calls, so neither the double tap nor
            // the push would work.
            setTouchEventsEnabled(true);

            gestureDetector = new GestureDetector(LiveWallpaperService.this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    Intent intent = new Intent(LiveWallpaperService.this, SplashActivityForDoubleTap.class);
                    // Needed because the activity is started from a service context, which has no
                    // task of its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return true;
                }
            });

            // This is the same file and key that MainActivity writes the chosen background into.
            // The listener is registered before the first read, so no change is missed after it.
            prefs = getSharedPreferences("LiveWallpaperPrefs", MODE_PRIVATE);
            prefs.registerOnSharedPreferenceChangeListener(this);
            readSettings();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Drops the pending frame so the loop does not run on after the engine is gone.
            handler.removeCallbacks(drawRunner);
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Every key, relevant or not, triggers a full re-read, which decodes both bitmaps
            // again and respawns all particles.
            readSettings();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            // Becoming visible draws at once and so restarts the loop. Hiding drops the pending
            // frame, so nothing runs while off screen.
            if (visible) {
                drawFrame();
            } else {
                handler.removeCallbacks(drawRunner);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            this.width = width;
            this.height = height;
            // Particle positions depend on width and height, so they are spread again over the new
            // size before the first frame.
            createParticles();
            drawFrame();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Cleared so that a drawFrame already running does not schedule another frame on a
            // surface that is gone.
            visible = false;
            handler.removeCallbacks(drawRunner);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // The detector sees events only while double tap is on, so turning the setting off
            // stops the activity from opening.
            if (doubleTap) {
                gestureDetector.onTouchEvent(event);
            }
            int action = event.getActionMasked();
            // Both the first contact and every move push, so dragging sweeps a clear circle along
            // the finger.
            if (response && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
                pushParticles(event.getX(), event.getY());
            }
            super.onTouchEvent(event);
        }

        private void readSettings() {
            Resources resources = getResources();
            // The background is stored as a string index and passed to Image.getImageSRC; the int
            // it returns is decoded as a drawable resource.
            int backgroundIndex = Integer.parseInt(prefs.getString("prefs_background",
                    resources.getString(R.string.default_value_background)));
            background = BitmapFactory.decodeResource(resources, Image.getImageSRC(LiveWallpaperService.this, backgroundIndex));
            String type = prefs.getString("prefs_type", resources.getString(R.string.default_value_type));
            // The particle drawable is found by name: the type string is appended to "particle_".
            particleBitmap = BitmapFactory.decodeResource(resources,
                    resources.getIdentifier("particle_" + type, "drawable", getPackageName()));

            // These numbers are stored as strings in the preferences, so each one is parsed here.
            fps = Integer.parseInt(prefs.getString("prefs_fps", resources.getString(R.string.default_value_fps)));
            intensity = Integer.parseInt(prefs.getString("prefs_intensity",
                    resources.getString(R.string.default_value_intensity)));
            generationType = prefs.getString("prefs_generation_type", resources.getString(R.string.default_value_generation));
            direction = prefs.getString("prefs_direction", resources.getString(R.string.default_value_direction));
            speed = Float.parseFloat(prefs.getString("prefs_speed", resources.getString(R.string.default_value_speed)));
            size = Float.parseFloat(prefs.getString("prefs_size", resources.getString(R.string.default_value_size)));
            rotation = prefs.getBoolean("prefs_rotation", resources.getBoolean(R.bool.default_value_rotation));
            response = prefs.getBoolean("prefs_response", resources.getBoolean(R.bool.default_value_response));
            // Unlike the other settings, this default is fixed in code rather than read from
            // resources.
            doubleTap = prefs.getBoolean("prefs_double_tap", true);

            // Intensity may have changed, so the list is rebuilt. Before the surface has a size
            // this leaves it empty.
            createParticles();
        }

        /**
         * Spreads the particles over the whole surface, so the wallpaper starts full.
         */
        private void createParticles() {
            particles.clear();
            // Before onSurfaceChanged the size is unknown, so no particle is made;
            // onSurfaceChanged calls this again once it is known.
            if (width == 0 || height == 0) {
                return;
            }
            for (int i = 0; i < intensity; i++) {
                Particle particle = new Particle();
                // true places each particle anywhere on screen instead of at an edge.
                generate(particle, true);
                particles.add(particle);
            }
        }

        /**
         * Gives the particle a new size, speed and spin, and a place: a random point, or just outside
         * the edge that it moves away from.
         */
        private void generate(Particle particle, boolean anywhere) {
            // The scale ranges from half to the full size setting; for example, size 2 gives 1 to
            // 2.
            particle.scale = size * (0.5f + random.nextFloat() / 2);
            // The speed, in pixels per frame, ranges from 2 to 5 times the setting; speed 1 at 30
            // fps covers 60 to 150 px a second.
            particle.speed = speed * (2 + random.nextFloat() * 3);
            // Degrees per frame, from -3 to 3; with rotation off the particle does not turn.
            particle.spin = rotation ? random.nextFloat() * 6 - 3 : 0;
            float half = particle.halfSize();
            // A random point is drawn first. The edge cases below overwrite only one coordinate
            // and keep the other random, so respawns spread along the edge.
            particle.x = random.nextFloat() * width;
            particle.y = random.nextFloat() * height;
            // The first fill and generation type "1" keep the random point, so particles appear
            // mid-screen.
            if (anywhere || "1".equals(generationType)) {
                return;
            }
            switch (direction) {
                case "1":
                    // A particle moving up starts half a bitmap below the bottom edge, just out of
                    // sight.
                    particle.y = height + half;
                    break;
                case "2":
                    particle.x = width + half;
                    break;
                case "3":
                    particle.x = -half;
                    break;
                default:
                    particle.y = -half;
            }
        }

        /**
         * The particle moves first and is tested afterwards. A particle just respawned at an edge
         * sits exactly on the boundary and has moved inward by then, so it is not respawned again
         * at once.
         */
        private void move(Particle particle) {
            switch (direction) {
                case "1":
                    particle.y -= particle.speed;
                    break;
                case "2":
                    particle.x -= particle.speed;
                    break;
                case "3":
                    particle.x += particle.speed;
                    break;
                default:
                    particle.y += particle.speed;
            }
            particle.angle += particle.spin;

            float half = particle.halfSize();
            // A particle counts as gone only when it is more than half its width past an edge.
            // halfSize uses the bitmap width as the margin on both axes.
            if (particle.x < -half || particle.x > width + half || particle.y < -half || particle.y > height + half) {
                generate(particle, false);
            }
        }

        /**
         * Moves every particle within the touch radius out to its edge, straight away from the finger.
         */
        private void pushParticles(float x, float y) {
            // Converts dp to pixels; for example, 100 dp at density 2 is 200 px.
            float radius = TOUCH_RADIUS_DP * getResources().getDisplayMetrics().density;
            for (Particle particle : particles) {
                float dx = particle.x - x;
                float dy = particle.y - y;
                float distance = (float) Math.hypot(dx, dy);
                if (distance >= radius) {
                    continue;
                }
                // A particle exactly under the finger has no direction to be pushed in, so it is
                // sent straight up.
                if (distance == 0) {
                    dy = -1;
                    distance = 1;
                }
                // The unit vector is scaled by the radius, which puts the particle on the circle's
                // edge: one 50 px right of the finger with a 200 px radius moves to 200 px right.
                particle.x = x + dx / distance * radius;
                particle.y = y + dy / distance * radius;
            }
        }

        /**
         * One frame: the particles move on, then the background, scaled to cover the surface, and the
         * particles are drawn.
         */
        void draw(Canvas canvas) {
            // Takes the larger ratio so the background fills both dimensions and the overflow is
            // cropped. A 1000x500 image on a 1080x1920 surface scales by 3.84 to 3840x1920, with
            // left at -1380.
            float cover = Math.max((float) width / background.getWidth(), (float) height / background.getHeight());
            float backgroundWidth = background.getWidth() * cover;
            float backgroundHeight = background.getHeight() * cover;
            float left = (width - backgroundWidth) / 2;
            float top = (height - backgroundHeight) / 2;
            canvas.drawBitmap(background, null, new RectF(left, top, left + backgroundWidth, top + backgroundHeight), null);

            for (Particle particle : particles) {
                // Movement happens in the draw pass, so speed is per frame and the speed on screen
                // rises with fps.
                move(particle);
                // save and restore keep each particle's translate, rotate and scale from adding up
                // across particles.
                canvas.save();
                canvas.translate(particle.x, particle.y);
                canvas.rotate(particle.angle);
                canvas.scale(particle.scale, particle.scale);
                // Drawing at minus half the bitmap centres it on the particle's point, so it
                // rotates and scales about its centre.
                canvas.drawBitmap(particleBitmap, -particleBitmap.getWidth() / 2f, -particleBitmap.getHeight() / 2f, null);
                canvas.restore();
            }
        }

        /**
         * Draws only when the surface gives a canvas; the next frame follows while visible.
         */
        private void drawFrame() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    draw(canvas);
                } finally {
                    // finally posts the canvas even if draw throws, so the surface is not left
                    // locked.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            // Any pending frame is removed first, so calls from onVisibilityChanged or
            // onSurfaceChanged do not start a second loop in parallel.
            handler.removeCallbacks(drawRunner);
            if (visible) {
                // Integer division gives the delay in ms; for example, 30 fps waits 33 ms.
                handler.postDelayed(drawRunner, 1000 / fps);
            }
        }

        /**
         * An inner class, so halfSize reads the engine's current particleBitmap. x and y are the
         * centre in surface pixels; angle and spin are in degrees.
         */
        private class Particle {
            float x;
            float y;
            float speed;
            float scale;
            float angle;
            float spin;

            float halfSize() {
                return particleBitmap.getWidth() * scale / 2;
            }
        }
    }
}
