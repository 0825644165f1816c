package com.jaldevik.dwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.jaldevik.dwf.actors.GameTableActor;
import com.jaldevik.dwf.model.Domino;
import com.jaldevik.dwf.model.DominoPlay;
import com.jaldevik.dwf.model.Game;
import com.jaldevik.dwf.model.Player;
import com.jaldevik.dwf.theming.ThemeManager;
import com.jaldevik.dwf.utils.CustomFileHandleResolver;
import com.jaldevik.dwf.utils.DoubleTapDetector;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Rules of the parts that need libGDX running: the table, the double tap, files and wallpaper. */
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
        GameTableActor table = new GameTableActor(new Stage(new ExtendViewport(768, 1280), phone.game.batch));
        assertTrue("anything fits an empty table", table.canAccept(new Domino(1, 2), 0, 0));

        table.dominoDrop(play(3, 5, 0), 0, 0, true);
        assertEquals(3, table.getExposedTop());
        assertEquals(5, table.getExposedBottom());
        assertTrue(table.canAccept(new Domino(5, 6), 0, 0));
        assertFalse(table.canAccept(new Domino(1, 2), 0, 0));

        // As the server sends a play: no "on", only the sign of the position.
        table.dominoDrop(play(1, 3, -1), 0, 0, true);
        assertEquals(1, table.getExposedTop());
        table.dominoDrop(play(5, 6, 1), 0, 0, true);
        assertFalse("nothing fits while plays wait", table.canAccept(new Domino(1, 4), 0, 0));
        for (int i = 0; i < 3000 && table.getExposedBottom() == 5; i++) table.act(1 / 60f);
        assertEquals(6, table.getExposedBottom());
        assertTrue(table.canAccept(new Domino(1, 4), 0, 0));

        game.player_turn = "other";
        assertFalse("not on another's turn", table.canAccept(new Domino(1, 4), 0, 0));
    }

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
        assertEquals(FileType.Absolute, resolver.resolve("C:x.png").type());
        assertEquals(FileType.Internal, resolver.resolve("icons/star.png").type());

        File wall = File.createTempFile("wall", ".png");
        Files.copy(Paths.get("src/main/assets/icons/star.png"), wall.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ThemeManager theme = phone.game.themeManager;
        theme.setBackgroundPath(wall.getPath());
        FileHandle custom = fileOf(theme.getBackgroundTexture());
        assertEquals(FileType.Absolute, custom.type());
        assertEquals(wall.getPath(), custom.path());

        assertTrue(wall.delete());
        assertEquals(ThemeManager.DEFAULT_WALLPAPER_PATH, fileOf(theme.getBackgroundTexture()).path());
        assertEquals(ThemeManager.DEFAULT_WALLPAPER_PATH, phone.game.preferences.getString("background_path", ""));
    }

    private static FileHandle fileOf(Texture texture) {
        return ((FileTextureData) texture.getTextureData()).getFileHandle();
    }
}
