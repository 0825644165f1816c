/*
 * Plays a dice-cup style shuffle: 28 domino bodies are tied by rope joints to a static center in a
 * zero-gravity Box2D world and pushed around by impulses. The physics lives inside `draw`. Each
 * drawn frame, `draw` paints every non-static body with the domino sprite, applies the current
 * directional impulse, advances the direction every 0.75 s, adds accelerometer tilt when there is
 * one, and steps the world once. Because `draw` returns early when the actor is hidden, the
 * simulation only moves while it is shown. `animateIn` and `animateOut` fade the actor, and
 * `dispose` frees the world.
 */
package com.jaldevik.dwf.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.JointDef;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RopeJointDef;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.jaldevik.dwf.Box2dTools;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;

public class RandomizeActor extends Actor implements Disposable {
    private Box2DDebugRenderer debugRenderer;
    private OrthographicCamera b2dCamera;
    private volatile World world;
    private JointDef jointToCenterDef;
    /**
     * These impulses are applied to every body on every drawn frame in the order top, left,
     * bottom, right, chosen by `currentForce` 0 to 3.
     */
    private Vector2 toTopForce = new Vector2(0, 150);
    private Vector2 toLeftForce = new Vector2(-250, -100);
    private Vector2 toBottomForce = new Vector2(0, -800);
    private Vector2 toRightForce = new Vector2(800, 0);
    private Vector2 endForce = new Vector2(0, -100);
    private int currentForce = 0;
    /**
     * Seconds since the last direction change, added up from frame delta times at the end of
     * `draw`.
     */
    private float timeElapsed = 0;
    /**
     * Refilled from the world at each `draw`, so it also holds the static center body. Box2D
     * ignores impulses on a static body.
     */
    private Array<Body> bodies = new Array<>();
    private Texture dominoTexture;
    private Sprite dominoSprite;


    public RandomizeActor() {
        DwfGame game = (DwfGame) Gdx.app.getApplicationListener();

        // The asset manager must already have loaded this texture, and the asset manager keeps
        // ownership of it, which is why `dispose` leaves it alone.
        dominoTexture = game.getAssetManager().get("reversed_domino.png", Texture.class);

        dominoSprite = new Sprite(dominoTexture);
        dominoSprite.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        b2dCamera = new OrthographicCamera();
        // The view is 76.8 by 128 world units, so the center at 38.4, 64 is exactly its middle.
        b2dCamera.setToOrtho(false, 76.8f, 128f);

        // With gravity at zero, only the impulses and the rope joints move the dominoes. Sleeping
        // bodies are woken by each impulse call.
        world = new World(new Vector2(0f, 0f) /*gravity*/, true /*doSleep*/);

        BodyDef centerDef = new BodyDef();
        centerDef.type = BodyDef.BodyType.StaticBody;
        centerDef.position.set(38.4f, 64f);
        Body centerBody = world.createBody(centerDef);
        FixtureDef centerFd = new FixtureDef();
        CircleShape centerCs = new CircleShape();
        centerCs.setRadius(1f);
        centerFd.shape = centerCs;
        centerFd.density = 0.2f;
        centerFd.friction = 0.5f;
        centerFd.restitution = 0.5f;
        centerBody.createFixture(centerFd);
        // Box2D copies the shape into the fixture, so the shape can be freed right after.
        centerCs.dispose();

        // One joint definition is reused for all 28 joints; only `bodyB` and its anchor change in
        // the loop.
        jointToCenterDef = new RopeJointDef();
        jointToCenterDef.bodyA = centerBody;

        jointToCenterDef.type = JointDef.JointType.RopeJoint;
        jointToCenterDef.collideConnected = false;
        ((RopeJointDef) jointToCenterDef).maxLength = 30 + 1.5f; // how far a domino can move away from the center
        for (int i = 0; i < 28; i++) {

            // Every domino starts at the center point with a random angle, and the rope lets each
            // one drift up to 31.5 units away.
            jointToCenterDef.bodyB = Box2dTools.createDominoBody(world, 38.4f, 64f, MathUtils.random(0, 180));
            ((RopeJointDef) jointToCenterDef).localAnchorB.set(2.35f, 4.5f);
            world.createJoint(jointToCenterDef);
        }
    }

    /**
     * Each body gets the impulse at its own position, which pushes it without spinning it, plus a
     * separate random torque between -90 and 90.
     */
    private void applyForce(Vector2 force) {
        for (Body body: bodies) {
                body.applyLinearImpulse(force, body.getPosition(), true);
                body.applyTorque(MathUtils.random(-90, 90), true);
        }
    }

    @Override
    public float getWidth() {
        // The actor is a square with the side of the stage width, and has size 0 while it is not
        // on a stage.
        return getHeight();
    }

    @Override
    public float getHeight() {
        return getStage() == null ? 0 : getStage().getWidth();
    }

    @Override
    public void dispose() {
        world.dispose();
    }

    public void animateOut() {
        // The visibility check stops a second call from queuing another fade on an actor that is
        // already hidden.
        if(this.isVisible()) {
            this.addAction(Actions.sequence(Actions.fadeOut(0.6f), Actions.visible(false)));
        }
    }

    public void animateIn() {
        // The actor is hidden first so it is not drawn at its old alpha before the sequence resets
        // alpha to 0 on the next act.
        this.setVisible(false);
        this.addAction(Actions.sequence(Actions.alpha(0), Actions.visible(true), Actions.fadeIn(0.6f)));
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        if(!isVisible()) return;

        super.draw(batch, parentAlpha);
        if(world == null) {
            return;
        }
        // Sprites are placed in stage units, which is why body positions are multiplied by `PPM`
        // below.
        batch.setProjectionMatrix(getStage().getCamera().combined);

        world.getBodies(bodies);
        for (Body body: bodies) {
            if(body.getType().equals(BodyDef.BodyType.StaticBody)) {
                continue;
            }

            dominoSprite.setOrigin(2.35f, 4.5f);
            // The scaled body position sets the sprite's lower-left corner, and rotation turns
            // around the origin set just above.
            dominoSprite.setPosition(body.getPosition().x * GameConfig.PPM, body.getPosition().y * GameConfig.PPM);
            dominoSprite.setRotation(body.getAngle() * MathUtils.radiansToDegrees);
            // Copying the actor's alpha lets the fade actions apply to the sprites.
            dominoSprite.setAlpha(getColor().a);
            dominoSprite.draw(batch);
        }
        // Impulses are applied once per frame, so the push per second grows with the frame rate.
        if(currentForce == 0) {
            applyForce(toTopForce);
        }
        else if(currentForce == 1) {
            applyForce(toLeftForce);
        }

        else if(currentForce == 2) {
            applyForce(toBottomForce);
        }
        else if(currentForce == 3) {
            applyForce(toRightForce);
        }
        // At 60 fps each direction lasts about 45 frames, so the full cycle takes about 3 s. The
        // test sees the time added up to the previous frame, because `timeElapsed` is only
        // increased after the step.
        if(timeElapsed >= 0.75f) {
            currentForce++;
            timeElapsed = 0;
        }
        if(currentForce >= 4) {
            currentForce = 0;
        }
        if(Gdx.input.isPeripheralAvailable(Input.Peripheral.Accelerometer)) {
            // Each reading is cubed, since a times a squared keeps the sign; for example, a Y
            // reading of 2 gives an x impulse of 8. The device's Y axis drives x and its negated X
            // axis drives y.
            applyForce(new Vector2(Gdx.input.getAccelerometerY() * (float)Math.pow(Gdx.input.getAccelerometerY(), 2.0), -Gdx.input.getAccelerometerX() * (float)Math.pow(Gdx.input.getAccelerometerX(), 2.0)));
        }
        // The world always advances a fixed 1/60 s per draw, whatever the real frame time was.
        world.step(1f / 60f /*timeStep*/, 6 /*velocityIterations*/, 3 /*positionIterations*/);
        timeElapsed += Gdx.graphics.getDeltaTime();
    }
}
