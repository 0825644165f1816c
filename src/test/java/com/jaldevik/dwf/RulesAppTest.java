/*
 * Each test launches the app first, then builds actors on a fresh Stage that shares the game's
 * batch, or calls utility classes directly. It then checks state that exists only while libGDX
 * runs: exposed domino ends, actor children, turn-bar callbacks and progress, loaded pixmaps, file
 * handle types and the wallpaper preference.
 */
package com.jaldevik.dwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.jaldevik.dwf.actors.GameTableActor;
import com.jaldevik.dwf.actors.HandActor;
import com.jaldevik.dwf.actors.OtherPlayerActor;
import com.jaldevik.dwf.actors.TurnProgressActor;
import com.jaldevik.dwf.model.Domino;
import com.jaldevik.dwf.model.DominoPlay;
import com.jaldevik.dwf.model.Game;
import com.jaldevik.dwf.model.Player;
import com.jaldevik.dwf.screens.GameScreen;
import com.jaldevik.dwf.theming.ThemeManager;
import com.jaldevik.dwf.utils.CustomFileHandleResolver;
import com.jaldevik.dwf.utils.DoubleTapDetector;
import com.jaldevik.dwf.utils.NetworkPixmap;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Rules of the parts that need libGDX running: the table, the hand, the turn bars, the double tap,
 * files, avatars and wallpaper.
 */
public class RulesAppTest extends AppTest {

    @Before
    public void start() {
        launch();
    }

    @Test
    public void tableOpenEndsDecideWhatFits() {
        Player me = new Player();
        me._id = "me";
        Game game = new Game();
        game.player_turn = "me";
        phone.game.setPlayer(me);
        phone.game.setCurrentGame(game);
        GameTableActor table = new GameTableActor(stage());
        assertTrue("anything fits an empty table", table.canAccept(new Domino(1, 2), 0, 0));

        // The first play at position 0 exposes its top 3 and its bottom 5. From then on a domino
        // fits only if one of its halves matches an open end: 5-6 fits, 1-2 does not.
        table.dominoDrop(play(3, 5, 0), 0, 0, true);
        assertEquals(3, table.getExposedTop());
        assertEquals(5, table.getExposedBottom());
        assertTrue(table.canAccept(new Domino(5, 6), 0, 0));
        assertFalse(table.canAccept(new Domino(1, 2), 0, 0));

        // As the server sends a play: no "on", only the sign of the position.
        table.dominoDrop(play(1, 3, -1), 0, 0, true);
        // The top is read right after the drop of 1-3 at -1. The bottom from 5-6 at +1 changes
        // only after the table has acted.
        assertEquals(1, table.getExposedTop());
        table.dominoDrop(play(5, 6, 1), 0, 0, true);
        assertFalse("nothing fits while plays wait", table.canAccept(new Domino(1, 4), 0, 0));
        // Steps the table at 1/60 s per frame, up to 3000 frames (50 simulated seconds), until the
        // waiting play turns the bottom end from 5 to 6.
        for (int i = 0; i < 3000 && table.getExposedBottom() == 5; i++) table.act(1 / 60f);
        assertEquals(6, table.getExposedBottom());
        assertTrue(table.canAccept(new Domino(1, 4), 0, 0));

        // Once the turn belongs to another player, 1-4 is refused even though its 1 matches the
        // open top.
        game.player_turn = "other";
        assertFalse("not on another's turn", table.canAccept(new Domino(1, 4), 0, 0));
    }

    /**
     * The 768×1280 ExtendViewport reuses the game's batch instead of creating a new one.
     */
    private Stage stage() {
        return new Stage(new ExtendViewport(768, 1280), phone.game.batch);
    }

    @Test
    public void aHandHeldWhenTheHandIsBuiltIsShownAndDraggable() {
        // The hand is assigned after the GameScreen exists but before the HandActor is built, so
        // the actor must build one child per domino: two here.
        Player me = new Player();
        me._id = "me";
        phone.game.setPlayer(me);
        GameScreen screen = new GameScreen();
        me.hand = new ArrayList<>(Arrays.asList(new Domino(1, 2), new Domino(3, 3)));
        assertEquals(2, new HandActor(screen).getChildren().size);
    }

    @Test
    public void turnBarsEndAPenalisedTurnAndStayFullWithoutATimer() throws Exception {
        Player me = new Player();
        me._id = "me";
        // Five passes make the penalty exceed the turn, so starting the bar ends the turn at once.
        me.turn_pass_count = 5;
        phone.game.setPlayer(me);
        Stage stage = stage();
        TurnProgressActor mine = new TurnProgressActor();
        List<Float> ended = new ArrayList<>();
        mine.setUpdateListener(new TurnProgressActor.UpdateListener() {
            @Override
            public void onUpdate(float progress, float totalDuration) {
            }

            @Override
            public void finished() {
                ended.add(1f);
            }
        });
        OtherPlayerActor other = new OtherPlayerActor();
        stage.addActor(mine);
        stage.addActor(other);
        // Five passes at a penalty ratio of 4 take more than the whole turn.
        mine.start();
        // An async game's seat has no timer: its bar is full.
        other.setHasProgress(false);
        other.startTurn();
        // The short sleep lets some time pass between start and the draws. After two draws,
        // finished must have been reported exactly once.
        Thread.sleep(5);
        stage.draw();
        stage.draw();
        assertEquals(Arrays.asList(1f), ended);
        // progress is private, so it is read by reflection. A seat without a timer must hold its
        // bar at exactly 1.
        Field progress = OtherPlayerActor.class.getDeclaredField("progress");
        progress.setAccessible(true);
        assertEquals(1f, progress.getFloat(other), 0);
    }

    @Test
    public void anAvatarThatIsNoImageIsNotCachedAndLoadsAsThePlaceholder() throws Exception {
        // Uploads a text file under a .png name to storage and loads its download URL twice, one
        // second apart.
        File text = File.createTempFile("avatar", ".png");
        Files.write(text.toPath(), "not an image".getBytes());
        StorageReference object = FirebaseStorage.getInstance().getReference().child("avatars/text");
        object.putFile(Uri.fromFile(text));
        String url = object.getDownloadUrl().getResult().toString();
        List<Pixmap> loaded = new ArrayList<>();
        new NetworkPixmap(url, loaded::add);
        phone.waitSeconds(1);
        new NetworkPixmap(url, loaded::add);
        phone.waitSeconds(1);
        // Both callbacks must receive the placeholder. The second load also getting it shows the
        // bad bytes were not kept as an image.
        assertEquals(Arrays.asList(NetworkPixmap.placeholder, NetworkPixmap.placeholder), loaded);
    }

    /**
     * Builds a play the way the server sends one: position 0 is the first domino, a negative
     * position adds to the top end and a positive one to the bottom end.
     */
    private static DominoPlay play(int top, int bottom, int position) {
        DominoPlay p = new DominoPlay();
        p.domino = new Domino(top, bottom);
        p.position = position;
        return p;
    }

    @Test
    public void doubleTapFiresOnEverySecondTouchAfterAReset() {
        List<Float> taps = new ArrayList<>();
        DoubleTapDetector detector = new DoubleTapDetector((x, y) -> taps.add(x));
        // Touches at x = 1, 2, 3 fire only at the second one, since the third starts a new pair.
        // After reset, touches 4 and 5 fire at 5.
        for (int x = 1; x <= 3; x++) detector.touchDown(x, 0, 0, 0);
        assertEquals(Arrays.asList(2f), taps);
        detector.reset();
        detector.touchDown(4, 0, 0, 0);
        detector.touchDown(5, 0, 0, 0);
        assertEquals(Arrays.asList(2f, 5f), taps);
    }

    @Test
    public void customWallpaperLoadsByAbsolutePathAndFallsBackWhenGone() throws Exception {
        CustomFileHandleResolver resolver = new CustomFileHandleResolver();
        // A drive-style path such as "C:x.png" resolves as an absolute file, while a plain
        // relative path resolves as an internal asset.
        assertEquals(FileType.Absolute, resolver.resolve("C:x.png").type());
        assertEquals(FileType.Internal, resolver.resolve("icons/star.png").type());

        File wall = File.createTempFile("wall", ".png");
        // A real image is copied to a temporary file so the texture loads from an absolute path
        // outside the assets.
        Files.copy(Paths.get("src/main/assets/icons/star.png"), wall.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ThemeManager theme = phone.game.themeManager;
        theme.setBackgroundPath(wall.getPath());
        FileHandle custom = fileOf(theme.getBackgroundTexture());
        assertEquals(FileType.Absolute, custom.type());
        assertEquals(wall.getPath(), custom.path());

        // Once the file is deleted, the texture falls back to the default wallpaper, and the
        // stored background_path is rewritten to that default.
        assertTrue(wall.delete());
        assertEquals(ThemeManager.DEFAULT_WALLPAPER_PATH, fileOf(theme.getBackgroundTexture()).path());
        assertEquals(ThemeManager.DEFAULT_WALLPAPER_PATH, phone.game.preferences.getString("background_path", ""));
    }

    /**
     * The cast requires the texture to have been loaded from a file, which holds for both
     * wallpaper textures here.
     */
    private static FileHandle fileOf(Texture texture) {
        return ((FileTextureData) texture.getTextureData()).getFileHandle();
    }
}
