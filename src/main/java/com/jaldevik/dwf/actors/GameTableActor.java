/*
 * Shows a domino table as a scene2d group in which every played tile is a Box2D body, pulled into
 * place by a zero-length rope joint to a static anchor and drawn as a sprite at the body's pixel
 * position. A drop goes through processPlay, which checks and records which end of the chain the
 * tile matches. dominoDrop then builds the body and joint and updates the bend counters, which
 * computeDropTargetPosition and computeDropTargetRotation read to turn each arm of the chain. Only
 * one tile moves at a time: later drops wait in a queue that act drains once the moving body falls
 * asleep. The chain is a deque whose head is the top end and whose tail is the bottom end,
 * matching exposedTop and exposedBottom, and buildPlays replays a saved game through the same
 * path.
 */
package com.jaldevik.dwf.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.JointDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RopeJointDef;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;
import com.jaldevik.dwf.model.Domino;
import com.jaldevik.dwf.model.DominoPlay;
import com.jaldevik.dwf.model.Game;
import com.jaldevik.dwf.utils.CustomBox2DDebugRenderer;
import com.jaldevik.dwf.utils.GraphicUtils;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Queue;

public class GameTableActor extends Group {

    /**
     * Body of the tile still being pulled into place. While it is set and the chain is not empty,
     * dominoDrop queues new drops instead of building bodies, and act clears it once the body
     * sleeps.
     */
    private Body currentDrop;

    /**
     * Drop held back while another tile is settling. act replays it from the fixed start point
     * when both x and y are 0 or less, and drops it at (x, y) otherwise.
     */
    private class PendingDrop {
        DominoPlay play;
        float x;
        float y;

        public PendingDrop(DominoPlay play, float x, float y) {
            super();
            this.play = play;
            this.x = x;
            this.y = y;
        }

    }

    /**
     * Pip values open at the two chain ends. reset sets both to 99, the first drop replaces them
     * with its tile's halves, and each later play on an end swaps in the tile's other half.
     */
    private volatile int exposedTop = 99;
    private volatile int exposedBottom = 99;
    private DwfGame game = (DwfGame) Gdx.app.getApplicationListener();
    private Queue<PendingDrop> pendingDropList;
    private CustomBox2DDebugRenderer debugRenderer;
    private OrthographicCamera b2dCamera;
    /**
     * Reused buffer that world.getBodies refills before each lookup or draw. It holds anchor
     * bodies, which have no user data, as well as tiles.
     */
    private Array<Body> bodies = new Array<>(54);
    /**
     * Played tiles in chain order. push puts negative-position plays at the head (top end) and add
     * puts the rest at the tail (bottom end).
     */
    private Deque<DominoPlay> dominoList = new LinkedList<>();
    private VisImageButton quitButton;
    private VisLabel infoMessage;
    private ShopButtonActor shopButtonActor;
    private ChatActor chatActor;

    /**
     * Bend counters for the chain arms, where 0 means that arm has not turned yet. Left and down
     * count down from 0, right and up count up; processTurnIndex changes them and the layout
     * methods read them.
     */
    private volatile int turnLeftIndex;
    private volatile int turnRightIndex;
    private volatile int turnDownIndex;
    private volatile int turnUpIndex;
    /**
     * Bodies at the two chain ends, found again after each drop and used by preferTop to pick the
     * nearer end.
     */
    private Body topBody;

    private Body bottomBody;

    /**
     * Domino the current drag would be played on, set by canAccept. drawDomino moves the particle
     * effect over its body, and replays clear it.
     */
    private Domino dropTarget;

    /**
     * Set by checkExposedTop and checkExposedBottom from which half matched and from the bend
     * counters; computeDropTargetRotation adds 180 degrees when it is true.
     */
    private volatile boolean rotate180;

    private World world;

    /**
     * When true, act runs three physics steps per frame instead of one. act turns it off when the
     * queue empties.
     */
    private boolean speedUp;
    int stepCount;
    private VisImageButton menuButton;

    private ParticleEffect effect;

    public GameTableActor(Stage stage) {
        setStage(stage);
        pendingDropList = new LinkedList<>();
        b2dCamera = new OrthographicCamera();
        debugRenderer = new CustomBox2DDebugRenderer();
        infoMessage = new VisLabel();
        infoMessage.setPosition(getX(), getY());
        infoMessage.setAlignment(Align.right);
        infoMessage.setFontScale(0.8f);
        addActor(infoMessage);
        quitButton = new VisImageButton(new TextureRegionDrawable(new TextureRegionDrawable(new TextureRegion(
                new Texture(Gdx.files.internal("icons/close.png"))))));
        quitButton.setSize(64, 64);
        GraphicUtils.makeTransparent(quitButton);
        quitButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                quitGame();
            }
        });
        this.addActor(quitButton);
        quitButton.setVisible(false);

        shopButtonActor = new ShopButtonActor();
        this.addActor(shopButtonActor);
        shopButtonActor.setVisible(false);

        // Zero gravity with sleeping allowed: tiles move only under their rope joints and fall
        // asleep when they settle, which is how act detects the end of a drop.
        this.world = new World(new Vector2(0, 0), true);
        chatActor = new ChatActor();
        this.addActor(chatActor);
        chatActor.setVisible(true);

        // The drop effect. draw moves it to the settling tile, the single centre tile or the drop
        // target, and completion is allowed once the queue empties.
        effect = new ParticleEffect();
        effect.load(Gdx.files.internal("particles/drop.pt"), Gdx.files.internal("particles"));

        // Runs last because reset reads both world and effect, which are created above.
        reset();

    }

    /**
     * Clears any previous board before showing the group and its controls.
     */
    public void animateIn() {
        reset();
        setVisible(true);
        shopButtonActor.setVisible(true);
        chatActor.setVisible(true);
        quitButton.setVisible(true);
    }

    /**
     * Hides only the shop, chat and quit controls; the group's own visibility is left unchanged.
     */
    public void animateOut() {
        shopButtonActor.setVisible(false);
        chatActor.setVisible(false);
        quitButton.setVisible(false);
    }

    public ChatActor getChatActor() {
        return chatActor;
    }

    /**
     * Rebuilds the chain from its centre outward. The first play with position 0 goes down first,
     * then the plays after it in array order, then those before it in reverse order; for example,
     * with position 0 at index 2 of five plays the drops go 2, 3, 4, 1, 0. Without a position-0
     * play nothing is placed. From the third drop on, calls land in the pending queue and act
     * feeds them in one at a time.
     */
    public void buildPlays() {
        Game currentGame = game.getCurrentGame();
        if (currentGame != null && currentGame.plays != null) {
            int start = -1;
            for (int i = 0; i < currentGame.plays.length; i++) {
                if (currentGame.plays[i].position == 0) {
                    start = i;
                    break;
                }
            }
            if (start != -1) {
                for (int i = start; i < currentGame.plays.length; i++) {
                    dominoDrop(currentGame.plays[i], 0, 0, true);
                }
                for (int i = start - 1; i >= 0; i--) {
                    dominoDrop(currentGame.plays[i], 0, 0, true);
                }
            }
        }
    }

    public int getExposedBottom() {
        return exposedBottom;
    }

    public int getExposedTop() {
        return exposedTop;
    }

    /**
     * Returns to an empty board. It clears the counters and the flip, destroys every body (Box2D
     * also destroys the joints attached to them), resets the ends to 99 and empties the queue. The
     * effect is only allowed to finish, not stopped.
     */
    public void reset() {
        turnUpIndex = 0;
        turnDownIndex = 0;
        turnRightIndex = 0;
        turnLeftIndex = 0;
        rotate180 = false;
        dominoList.clear();

        // getBodies copies the world's bodies into the buffer, and the loop iterates that copy
        // while destroying them.
        world.getBodies(bodies);
        for (Body b : bodies)
            world.destroyBody(b);
        bodies.clear();
        topBody = null;
        bottomBody = null;

        this.exposedTop = 99;
        this.exposedBottom = 99;
        currentDrop = null;
        pendingDropList.clear();
        if (!effect.isComplete()) {
            effect.allowCompletion();
        }
    }

    /**
     * Shows an interstitial only when ads are not disabled in preferences and one is already
     * loaded, then returns to the lobby in every case.
     */
    private void showAdAndClose() {
        if (!game.preferences.getBoolean("ads.disabled", false) &&
                game.platformUtils.getAds().isInterstitalLoaded()) {
            game.platformUtils.getAds().showInterstitial();
        }
        game.showScreen(DwfGame.ScreenName.LOBBY);
    }

    /**
     * Does nothing when the group has no stage. Games of type async close at once; others ask
     * first, and only the yes button (result 1) closes, while no (2) or a null result keeps the
     * game open.
     */
    private void quitGame() {
        if (this.getStage() != null) {
            if (game.getCurrentGame() != null && "async".equals(game.getCurrentGame().type)) {
                showAdAndClose();
            }
            else {
                new DialogActor() {
                    @Override
                    protected void result(Object object) {
                        if (object == null) {
                            return;
                        }
                        if (((Integer) object) == 1) {
                            showAdAndClose();
                        }
                    }
                }.text(game.i18n.get("quit_game_prompt")).button(game.i18n.get("yes"), 1)
                        .button(game.i18n.get("no"), 2).show(this.getStage());
            }
        }
    }

    public ShopButtonActor getShopButtonActor() {
        return shopButtonActor;
    }

    @Override
    public float getWidth() {
        // Follows the stage width, or the configured screen width before a stage is set.
        return getStage() == null ? GameConfig.SCREEN_WIDTH : getStage().getWidth();
    }

    @Override
    public float getHeight() {
        // Table height is the stage height less a fixed 265.6 band; 1014.4 is returned when there
        // is no stage.
        return getStage() == null ? 1014.4f : getStage().getHeight() - 265.6f;
    }

    public void setSpeedUp(boolean b) {
        speedUp = b;
    }

    /**
     * Lays out the overlay controls and advances physics by a fixed 1/60 s step whatever delta is.
     * Once the moving tile has gone to sleep, it starts the next queued drop.
     */
    @Override
    public void act(float delta) {
        super.act(delta);
        infoMessage.setSize(this.getWidth() - 10, 60);
        quitButton.setPosition(this.getWidth() - quitButton.getWidth() - 15,
                this.getHeight() - quitButton.getHeight() - 15);
        shopButtonActor.pack();
        shopButtonActor.setPosition(15, this.getHeight() - shopButtonActor.getHeight() - 15);
        if (speedUp) {
            stepCount = 0;
            // stepCount runs 0, 1, 2 through the test, giving three fixed steps while speeding up.
            while (stepCount++ < 3) {
                world.step(1 / 60f, 6, 2);
            }
        }
        else {
            world.step(1 / 60f, 6, 2);
        }
        // Camera is sized in meters, the stage pixels divided by PPM.
        b2dCamera.setToOrtho(false, getStage().getWidth() / GameConfig.Board.PPM, getStage().getHeight() / GameConfig.Board.PPM);
        b2dCamera.update();
        chatActor.pack();
        // Chat sits 80 pixels right of the shop button's left edge and 80 below the top of the
        // table.
        chatActor.setPosition(shopButtonActor.getX() + 65 + 15,
                this.getHeight() - 65 - 15);

        // Sleeping means the rope joint has pulled the tile onto its anchor and it has stopped;
        // only then may the next tile be built.
        if (currentDrop != null && currentDrop.getUserData() instanceof Domino && !currentDrop.isAwake()) {
            currentDrop = null;
            PendingDrop pendingDrop = pendingDropList.poll();
            if (pendingDrop != null) {
                // Queued drops with a positive coordinate are placed at that point; ones with 0,0
                // are replays and start from the fixed replay point.
                if (pendingDrop.x > 0 || pendingDrop.y > 0) {
                    dominoDrop(pendingDrop.play, pendingDrop.x, pendingDrop.y, false);
                }
                else {
                    dominoDrop(pendingDrop.play, 0, 0, true);
                }
            }
            else {
                // Queue empty: back to normal speed, and the effect is allowed to run out.
                setSpeedUp(false);
                effect.allowCompletion();
            }
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
        // The buffer is refilled every frame so tiles added since the last draw are shown.
        world.getBodies(bodies);
        for (int i = 0; i < bodies.size; i++) {
            drawDomino(bodies.get(i), batch, parentAlpha);
        }
        // With one body, only the static centre tile exists, so the effect sits on it.
        if (bodies.size == 1) {
            effect.setPosition(bodies.get(0).getPosition().x * GameConfig.Board.PPM, bodies.get(0).getPosition().y * GameConfig.Board.PPM);
        }
        // Set after the drawDomino loop, so a settling tile takes the effect over from the drop
        // target.
        if (currentDrop != null) {
            effect.setPosition(currentDrop.getPosition().x * GameConfig.Board.PPM, currentDrop.getPosition().y * GameConfig.Board.PPM);
        }
        effect.update(Gdx.graphics.getDeltaTime());
        effect.draw(batch);

    }

    /**
     * Skips anchors and any body without Domino user data. Body position in meters times PPM gives
     * the sprite centre, so half the sprite size is subtracted to get its corner. The body angle
     * in radians becomes the sprite rotation in degrees.
     */
    private void drawDomino(Body b, Batch batch, float parentAlpha) {
        if (b.getUserData() != null && b.getUserData() instanceof Domino) {
            Sprite dominoSprite = new Sprite(GraphicUtils.getTextureRegionForDomino((Domino) b.getUserData()));
            dominoSprite.setOrigin(dominoSprite.getWidth() / 2, dominoSprite.getHeight() / 2);
            dominoSprite.setPosition(b.getPosition().x * GameConfig.Board.PPM - (dominoSprite.getWidth() / 2),
                    b.getPosition().y * GameConfig.Board.PPM - (dominoSprite.getHeight() / 2));
            dominoSprite.setAlpha(parentAlpha);
            if (dropTarget != null && dropTarget.equals(b.getUserData())) {
                effect.setPosition(dominoSprite.getX() + (dominoSprite.getWidth() / 2),
                        dominoSprite.getY() + (dominoSprite.getHeight() / 2));
            }
            dominoSprite.setRotation(b.getAngle() * MathUtils.radiansToDegrees);
            dominoSprite.draw(batch);
        }
    }

    /**
     * Body whose user data equals the domino at the head of the chain, or null when the chain is
     * empty or no body matches. It reads the bodies buffer, so that buffer must be refilled first,
     * as dominoDrop does.
     */
    private Body getTopBody() {
        for (Body b : bodies) {
            if (b.getUserData() != null && dominoList != null && dominoList.size() != 0
                    && dominoList.getFirst().domino.equals(b.getUserData())) {
                return b;
            }
        }
        return null;
    }

    /**
     * Same as getTopBody for the tail of the chain.
     */
    private Body getBottomBody() {
        for (Body b : bodies) {
            if (b.getUserData() != null && dominoList != null && dominoList.size() != 0
                    && dominoList.getLast().domino.equals(b.getUserData())) {
                return b;
            }
        }
        return null;
    }

    /**
     * Picks the chain end nearer the touch point. The point is converted to meters, with y shifted
     * by the group's own y, then compared with the two end bodies. Top wins when either body is
     * missing, and an exact tie goes to the bottom. Example: top at (2, 5) m, bottom at (2, 1) m,
     * point (2, 4) m gives distances 1 and 3, so top.
     */
    private boolean preferTop(float x, float y) {
        boolean prefTop = true;
        if (topBody != null && bottomBody != null) {
            Vector2 tpos = topBody.getPosition();
            Vector2 bpos = bottomBody.getPosition();
            float cx = x / GameConfig.Board.PPM;
            float cy = getY() / GameConfig.Board.PPM + y / GameConfig.Board.PPM;
            if (tpos.dst(cx, cy) < bpos.dst(cx, cy)) {
                return prefTop;
            }
            else {
                return !prefTop;
            }
        }
        return prefTop;
    }

    /**
     * Trial run of the play. A fresh DominoPlay goes through processPlay with makePlay false,
     * which fills in on and position for the matching end without touching the open ends or
     * rotate180. The result also becomes dropTarget for highlighting. It accepts only on this
     * player's turn, and only when the tile matches an end with a non-zero position or the board
     * is empty.
     */
    public boolean canAccept(Domino domino, float x, float y) {
        // if there are plays queued up, the cannot accept
        if (pendingDropList != null && pendingDropList.size() > 0) {
            return false;
        }
        DominoPlay play = new DominoPlay();
        play.domino = domino;
        processPlay(play, preferTop(x, y), false);
        dropTarget = play.on;
        return game.getCurrentGame().player_turn.equals(game.getPlayer()._id)
                && (play.on != null && play.position != 0 || dominoList.size() == 0);
    }

    /**
     * Places one tile: it queues the tile if another is still settling, otherwise records which
     * end it joins, builds its body and the joint toward its neighbour, updates the bend counters
     * and adds it to the chain. With replay, the play comes from saved state: its side follows the
     * sign of its position, and it starts from a fixed point instead of the touch point.
     */
    public void dominoDrop(DominoPlay play, float x, float y, boolean replay) {
        if (currentDrop != null && dominoList.size() > 0) {
            pendingDropList.add(new PendingDrop(play, x, y));
            return;
        }
        boolean preferTop = false;
        float startx = x;
        float starty = y;
        if (replay) {
            preferTop = (play.position < 0);
            // Replays start at x = 24 * 7.5 = 180 pixels, two tile heights below the top of the
            // stage.
            startx = 24 * 7.5f;
            starty = getStage().getHeight() - GameConfig.Board.DOMINO_HEIGHT * 2;
        }
        else {
            preferTop = preferTop(x, y);
        }
        // A play with a known non-zero position goes to the end its sign names, negative meaning
        // top; position 0 falls back to the preference.
        processPlay(play, (play.position != 0) ? play.position < 0 : preferTop, true);
        // Anchor and body are built before processTurnIndex runs, so this play's position and
        // angle come from the counters left by earlier plays.
        if (dominoList.size() > 0) {
            RopeJointDef jd = getJointForDominoEdge(play);
            currentDrop = makeDominoBody(play, startx, starty);
            jd.bodyB = currentDrop;
            jd.localAnchorB.set(0f, 0f);
            world.createJoint(jd);
            processTurnIndex(play);
        }
        // With no neighbour this is the first tile: it becomes the static centre body, and both
        // open ends take its halves.
        if (play.on == null) {
            makeDominoBody(play, startx, starty);
            exposedTop = play.domino.top;
            exposedBottom = play.domino.bottom;
        }
        // Negative positions go to the head and the rest to the tail, which keeps peekFirst and
        // peekLast at the top and bottom ends.
        if (play.position < 0) {
            dominoList.push(play);
        }
        else if (play.position >= 0) {
            dominoList.add(play);
        }

        if (!replay) {
            game.sound.play("sounds/play.wav");
            // Once more than seven tiles are down in a live game, ads are loaded ahead of time
            // unless disabled or already loaded.
            if (!game.preferences.getBoolean("ads.disabled", false) && dominoList.size() > 7 &&
                    !game.platformUtils.getAds().isInterstitalLoaded()) {
                game.platformUtils.getAds().loadInterstital();
                game.platformUtils.getAds().loadBottomBanner();
            }
        }

        // Buffer refreshed so the end lookups see the new body.
        world.getBodies(bodies);
        topBody = getTopBody();
        bottomBody = getBottomBody();
        if (replay) {
            dropTarget = null;
        }
        effect.start();
        // With only the centre tile down there is nothing moving to follow, so the effect is
        // allowed to finish straight away.
        if (dominoList.size() == 1) {
            effect.allowCompletion();
        }
    }

    /**
     * Advances the bend counters once a play's position reaches a breakpoint from GameConfig. In
     * each direction, a double at 0 leaves the counter at 0, so the bend starts with the next
     * non-double. The first non-double sets -1 (left, down) or 1 (right, up), and each later play
     * past the breakpoint moves the counter one step further from 0. Example: a non-double at the
     * left breakpoint gives -1, and the next two plays give -2 and -3.
     */
    private void processTurnIndex(DominoPlay play) {
        if (play.position <= GameConfig.LEFT_TURN_BREAKPOINT) {
            if (turnLeftIndex == 0) {
                if (play.domino.isDouble()) {
                    // keep going I guess
                }
                else {
                    turnLeftIndex = -1;
                }
            }
            else {
                turnLeftIndex--;
            }

        }
        if (play.position >= GameConfig.RIGHT_TURN_BREAKPOINT) {
            if (turnRightIndex == 0) {
                if (play.domino.isDouble()) {
                    // keep going I guess
                }
                else {
                    turnRightIndex = 1;
                }
            }
            else {
                turnRightIndex++;
            }
        }
        if (play.position <= GameConfig.DOWN_TURN_BREAKPOINT) {
            if (turnDownIndex == 0) {
                if (play.domino.isDouble()) {
                    // keep going I guess
                }
                else {
                    turnDownIndex = -1;
                }
            }
            else {
                turnDownIndex--;
            }
        }
        if (play.position >= GameConfig.UP_TURN_BREAKPOINT) {
            if (turnUpIndex == 0) {
                if (play.domino.isDouble()) {
                    // keep going I guess
                }
                else {
                    turnUpIndex = 1;
                }
            }
            else {
                turnUpIndex++;
            }
        }

    }

    /**
     * Angle in degrees for a new tile. Doubles start at 90 and non-doubles at 0. Doubles lose 90
     * on the first tile of the down or up bend and gain 90 once the left or right arm is past its
     * first bent tile. Non-doubles gain 90 on the left or right arm before the down or up bend
     * starts, and rotate180 then adds 180. Example: a non-double at position -5 with turnLeftIndex
     * -2, turnDownIndex 0 and rotate180 true gets 0 + 90 + 180 = 270.
     */
    private float computeDropTargetRotation(DominoPlay play) {
        float dropTargetAngle = 0;
        if (play.domino.isDouble()) {
            dropTargetAngle = 90;
        }
        if (play.domino.isDouble() && turnDownIndex == -1 && play.position < 0) {
            dropTargetAngle -= 90;
        }
        if (play.domino.isDouble() && turnUpIndex == 1 && play.position > 0) {
            dropTargetAngle -= 90;
        }
        if (play.domino.isDouble() && turnLeftIndex < -1 && play.position < 0 && turnDownIndex == 0) {
            dropTargetAngle += 90;
        }
        if (play.domino.isDouble() && turnRightIndex > 1 && play.position > 0 && turnUpIndex == 0) {
            dropTargetAngle += 90;
        }
        if (!play.domino.isDouble() && play.position < 0 && turnLeftIndex < 0 && turnDownIndex == 0) {
            dropTargetAngle += 90;
        }
        if (!play.domino.isDouble() && play.position > 0 && turnRightIndex > 0 && turnUpIndex == 0) {
            dropTargetAngle += 90;
        }

        if (rotate180) {
            dropTargetAngle += 180;
        }
        return dropTargetAngle;
    }

    /**
     * Builds a tile body from pixel coordinates. The first tile is static and centred in the
     * table; later ones are dynamic at the drop point. All are converted to meters by PPM and
     * turned by computeDropTargetRotation.
     */
    private Body makeDominoBody(DominoPlay play, float x, float y) {
        BodyDef bd = new BodyDef();
        bd.allowSleep = true;
        // dominoList is read before the play is added, so size 0 means this is the first tile.
        bd.type = (dominoList.size() == 0) ? BodyDef.BodyType.StaticBody : BodyDef.BodyType.DynamicBody;
        if (dominoList.size() == 0) {
            bd.position.set((getStage().getWidth() / 2) / GameConfig.Board.PPM, getY() / GameConfig.Board.PPM + (getHeight() / 2) / GameConfig.Board.PPM);
        }
        else {
            bd.position.set(x / GameConfig.Board.PPM, getY() / GameConfig.Board.PPM + y / GameConfig.Board.PPM);
        }
        bd.angle = computeDropTargetRotation(play) * MathUtils.degreesToRadians;

        Body dominoBody = world.createBody(bd);
        // Fixed rotation keeps the angle from bd.angle while the joint pulls the body.
        dominoBody.setFixedRotation(true);
        FixtureDef fd = new FixtureDef();
        PolygonShape shape = new PolygonShape();
        // The x half-extent comes from DOMINO_HEIGHT and the y half-extent from DOMINO_WIDTH, in
        // meters.
        shape.setAsBox(GameConfig.Board.DOMINO_HEIGHT / GameConfig.Board.PPM / 2, GameConfig.Board.DOMINO_WIDTH / GameConfig.Board.PPM / 2);
        fd.shape = shape;
        fd.density = 0.2f;
        fd.friction = 0.0f;
        fd.restitution = 0.5f;
        // Mask 4 against Box2D's default category 1 means tile fixtures collide with nothing, so
        // tiles pass over one another and only their joints move them.
        fd.filter.maskBits = 4;
        dominoBody.setUserData(play.domino);
        dominoBody.createFixture(fd);
        // createFixture copies the shape, so the native shape can be freed here.
        shape.dispose();

        return dominoBody;
    }

    /**
     * Copy of the position of the body whose user data equals the domino, or (0, 0) when the
     * domino is null or not found. It returns a copy because computeDropTargetPosition changes the
     * vector in place, and it reads the buffer as last filled.
     */
    private Vector2 getBodyPositionForDomino(Domino domino) {
        if (domino != null) {
            for (Body b : bodies) {
                if (domino.equals(b.getUserData())) {
                    return b.getPosition().cpy();
                }

            }

        }
        return new Vector2();
    }

    private RopeJointDef getJointForDominoEdge(DominoPlay play) {

        // Makes the fixed side of the joint for a new tile: a static anchor at the neighbour's
        // position plus this play's offset. The zero-length rope then pulls bodyB's centre onto
        // that point, and dominoDrop fills in bodyB.
        RopeJointDef rjd = new RopeJointDef();
        // Refilled so the neighbour placed by the previous drop can be found.
        world.getBodies(bodies);
        rjd.bodyA = createAnchorBody(computeDropTargetPosition(play, play.on, getBodyPositionForDomino(play.on)));
        rjd.localAnchorA.set(0f, 0f);
        rjd.type = JointDef.JointType.RopeJoint;
        rjd.collideConnected = true;
        rjd.maxLength = 0;
        if (rjd.bodyA == null) {
            throw new RuntimeException("Unable to find bodyA in getJointForDominoEdge");
        }
        return rjd;
    }

    // Offsets the position of the domino being played on to where the new domino should attach.
    private Vector2 computeDropTargetPosition(DominoPlay play, Domino d, Vector2 v) {
        // Top-end plays (negative position) go up along +y from the centre, then left along -x
        // once turnLeftIndex is negative, then down along -y once turnDownIndex is negative.
        // Bottom-end plays go down along -y, then right along +x, then up along +y. Steps are 1.2
        // or 0.91333336 meters depending on whether the new tile or its neighbour is a double and
        // how far the bend has gone. The first tile of a bend also shifts 0.3 sideways. Example:
        // neighbour at (5, 8), position -4, turnLeftIndex 0, both non-doubles, gives (5, 9.2).
        if (play.position < 0) {
            if (turnLeftIndex < 0 && turnDownIndex == 0) {
                if (turnLeftIndex == -1) {
                    if (play.domino.isDouble()) {
                        v.x -= 0.91333336f;
                        v.y += 0.3f;
                    }
                    else {
                        v.x -= 0.91333336f;
                        v.y += 0.3f;
                    }
                }
                else if (turnLeftIndex < -1) {
                    // A double neighbour gives 0.91333336 from turnLeftIndex -3 on. At -2, a
                    // double neighbour at position -6 gives 1.2; otherwise the new tile alone
                    // picks the step.
                    if (d.isDouble() && turnLeftIndex < -2) {
                        v.x -= 0.91333336f;
                    }
                    else if (d.isDouble() && play.position == -6) {
                        v.x -= 1.2f;
                    }
                    else if (play.domino.isDouble()) {
                        v.x -= 0.91333336f;

                    }
                    else {
                        v.x -= 1.2f;

                    }

                }

            }
            else if (turnLeftIndex == 0) {
                if (d.isDouble()) {
                    v.y += (play.position > 0) ? -1 * 0.91333336f : 0.91333336f;
                }
                else if (play.domino.isDouble()) {
                    v.y += (play.position > 0) ? -1 * 0.91333336f : 0.91333336f;
                }
                else {
                    v.y += (play.position > 0) ? -1 * 1.2f : 1.2f;
                }

            }
            else if (turnDownIndex < 0) {

                if (turnDownIndex == -1) {
                    if (play.domino.isDouble()) {
                        v.x -= 0.3f;
                        v.y -= 0.91333336f;
                    }
                    else {
                        v.x -= 0.3f;
                        v.y -= 0.91333336f;
                    }
                }
                else if (turnDownIndex < -1) {
                    if (d.isDouble() && turnDownIndex < -2) {
                        v.y -= 0.91333336f;
                    }
                    else if (play.domino.isDouble()) {
                        v.y -= 0.91333336f;
                    }
                    else {
                        v.y -= 1.2f;
                    }

                }

            }
            else if (turnDownIndex == 0) {
                if (d.isDouble()) {
                    v.y -= 0.91333336f;
                }
                else if (play.domino.isDouble()) {
                    v.y -= 0.91333336f;
                }
                else {
                    v.y -= 1.2f;
                }

            }

        }
        else if (play.position > 0) {
            if (turnRightIndex > 0 && turnUpIndex == 0) {
                if (turnRightIndex == 1) {
                    if (play.domino.isDouble()) {
                        v.x += 0.91333336f;
                        v.y -= 0.3f;
                    }
                    else {
                        v.x += 0.91333336f;
                        v.y -= 0.3f;
                    }

                }
                else if (turnRightIndex > 1) {
                    // Mirror of the left arm: a double neighbour gives 0.91333336 from
                    // turnRightIndex 3 on, and at 2 position 6 gives 1.2.
                    if (d.isDouble() && turnRightIndex > 2) {
                        v.x += 0.91333336f;
                    }
                    else if (d.isDouble() && play.position == 6) {
                        v.x += 1.2f;
                    }
                    else if (play.domino.isDouble()) {
                        v.x += 0.91333336f;

                    }
                    else {
                        v.x += 1.2f;
                    }

                }

            }
            else if (turnRightIndex == 0) {
                if (d.isDouble()) {
                    v.y -= 0.91333336f;
                }
                else if (play.domino.isDouble()) {
                    v.y -= 0.91333336f;
                }
                else {
                    v.y -= 1.2f;
                }

            }
            else if (turnUpIndex > 0) {
                if (turnUpIndex == 1) {
                    if (play.domino.isDouble()) {
                        v.x += 0.3f;
                        v.y += 0.91333336f;
                    }
                    else {
                        v.x += 0.3f;
                        v.y += 0.91333336f;
                    }

                }
                else if (turnUpIndex > 1) {
                    if (d.isDouble() && turnUpIndex > 2) {
                        v.y += 0.91333336f;
                    }
                    else if (play.domino.isDouble()) {
                        v.y += 0.91333336f;
                    }
                    else {
                        v.y += 1.2f;
                    }

                }

            }
            else if (turnUpIndex == 0) {
                if (d.isDouble()) {
                    v.y -= 0.91333336f;
                }
                else if (play.domino.isDouble()) {
                    v.y -= 0.91333336f;
                }
                else {
                    v.y -= 1.2f;
                }
            }

        }
        return v;
    }

    /**
     * Static anchor the rope joint pulls toward. Its mask 2 against the default category keeps it
     * out of collisions, and having no user data means drawing and end lookups skip it. Anchors
     * stay in the world until reset.
     */
    private Body createAnchorBody(Vector2 v) {
        BodyDef ad = new BodyDef();
        ad.type = BodyDef.BodyType.StaticBody;
        ad.position.set(v);
        Body b = world.createBody(ad);
        FixtureDef fd = new FixtureDef();
        CircleShape shape = new CircleShape();
        shape.setRadius(1 / GameConfig.Board.PPM);
        fd.shape = shape;
        fd.density = 0.2f;
        fd.friction = 0.0f;
        fd.restitution = 0.9f;
        fd.filter.maskBits = 2;
        b.createFixture(fd);
        shape.dispose();

        return b;
    }

    /**
     * Tries the preferred end first and falls back to the other. If neither matches, play.on keeps
     * whatever it held, and with makePlay false only on and position are filled in.
     */
    private void processPlay(DominoPlay play, boolean preferTop, boolean makePlay) {
        if (preferTop) {
            if (!checkExposedTop(play, makePlay)) {
                checkExposedBottom(play, makePlay);
            }
        }
        else {
            if (!checkExposedBottom(play, makePlay)) {
                checkExposedTop(play, makePlay);
            }
        }
    }

    /**
     * Checks a play against the head of the chain. A play that already names a valid on tile must
     * name the head tile with a position one below the head's. Otherwise it matches when either
     * half equals exposedTop, and on and position are filled from the head. On an empty chain it
     * passes without setting anything. Example with makePlay: exposedTop 5 and tile 5-2 gives
     * exposedTop 2 and rotate180 = turnDownIndex >= 0, while tile 2-5 also gives 2 but through the
     * bottom branch.
     */
    private boolean checkExposedTop(DominoPlay play, boolean makePlay) {
        if (dominoList.size() > 0) {
            if (play.on != null && !play.on.isInvalid()) {
                // are we playing on this domino and this top position?
                if (play.on.equals(dominoList.peekFirst().domino) &&
                        play.position == dominoList.peekFirst().position - 1) {
                    // valid play, keep going
                }
                else {
                    return false;
                }
            }
            else {
                // just check to see if it is valid
                // we can compute play.on and play.position if we need to
                if ((play.domino.top == exposedTop || play.domino.bottom == exposedTop)) {

                    // on is a new Domino built from the head's values, so the later lookup by
                    // equals has to match it against the head's body.
                    play.on = new Domino(dominoList.peekFirst().domino.top, dominoList.peekFirst().domino.bottom);
                    play.position = dominoList.peekFirst().position - 1;
                }
                else {
                    // not a valid play
                    return false;
                }
            }
        }
        if (makePlay) {
            if (play.domino.top == exposedTop) {
                rotate180 = turnDownIndex >= 0;
                exposedTop = play.domino.bottom;
            }
            else if (play.domino.bottom == exposedTop) {
                rotate180 = turnDownIndex < 0;
                exposedTop = play.domino.top;
            }
        }
        return true;
    }

    /**
     * Mirror of checkExposedTop for the tail: the position must be one above the tail's,
     * exposedBottom is updated, and rotate180 comes from turnUpIndex.
     */
    private boolean checkExposedBottom(DominoPlay play, boolean makePlay) {

        if (dominoList.size() > 0) {
            if (play.on != null && !play.on.isInvalid()) {
                // are we playing on this domino and this bottom position?
                if (play.on.equals(dominoList.peekLast().domino) &&
                        play.position == dominoList.peekLast().position + 1) {
                    // valid play, keep going
                }
                else {
                    return false;
                }
            }
            else {
                // just check to see if it is valid
                // we can compute play.on and play.position if we need to
                if ((play.domino.top == exposedBottom || play.domino.bottom == exposedBottom)) {

                    play.on = new Domino(dominoList.peekLast().domino.top, dominoList.peekLast().domino.bottom);
                    play.position = dominoList.peekLast().position + 1;
                }
                else {
                    // not a valid play
                    return false;
                }
            }
        }
        if (makePlay) {
            if (play.domino.top == exposedBottom) {
                exposedBottom = play.domino.bottom;
                rotate180 = turnUpIndex > 0;
            }
            else if (play.domino.bottom == exposedBottom) {
                rotate180 = turnUpIndex <= 0;
                exposedBottom = play.domino.top;
            }
        }
        return true;
    }

    /**
     * Null counts as played; otherwise it is a linear search of the chain by equals.
     */
    public boolean isAlreadyPlayed(Domino domino) {
        if (domino == null) {
            return true;
        }
        boolean played = false;
        for (DominoPlay play : dominoList) {
            if (play.domino.equals(domino)) {
                played = true;
                break;
            }
        }
        return played;
    }

    /**
     * A null or empty message keeps the current text, and a negative delay keeps it until cleared.
     * The timer empties the label after delay seconds, whatever text it holds by then.
     */
    public void showMessage(String msg, float delay) {
        if (msg != null && msg.length() > 0) {
            infoMessage.setText(msg);
        }
        if (delay >= 0) {
            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    infoMessage.setText(null);
                }
            }, delay);
        }
    }

    /**
     * Three-second default.
     */
    public void showMessage(String msg) {
        showMessage(msg, 3);
    }

    public void clearMessage() {
        infoMessage.setText(null);
    }
}
