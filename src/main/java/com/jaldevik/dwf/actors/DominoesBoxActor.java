/*
 * Draws a Box2D pile of 28 face-down dominoes that fall under gravity inside walls along the stage
 * edges and slide when the device is tilted. The world advances inside draw, one fixed 1/60 s step
 * per drawn frame. Each dynamic body is drawn with one shared sprite, moved to the body's position
 * and angle. Physics works in world units and drawing in pixels, with GameConfig.PPM converting
 * between them; dispose frees the world.
 */
package com.jaldevik.dwf.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.jaldevik.dwf.Box2dTools;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;

public class DominoesBoxActor extends Actor implements Disposable {

    /**
     * Reused buffer; world.getBodies refills it on each call.
     */
    private Array<Body> bodies = new Array<Body>();
    private World world;
    private final Sprite dominoSprite;
    private Stage stage;
    private DwfGame game;


    public DominoesBoxActor(Stage stage) {

        this.stage = stage;
        game =  (DwfGame)Gdx.app.getApplicationListener();
        // Gravity points down the y axis at 9.8; the true flag lets resting bodies sleep.
        world = new World(new Vector2(0, -9.8f), true);

        for(int i = 0; i < 28; i++){
          // Spawn points are picked in pixels and divided by PPM into world units, so the pieces
          // start scattered and drop onto the bottom wall.
          Box2dTools.createDominoBody(world, MathUtils.random(90F, 678F) / GameConfig.PPM , MathUtils.random(90F, 1190F) / GameConfig.PPM, MathUtils.random(0, 180));
        }

        createBorders();
         dominoSprite = new Sprite(game.getAssetManager().get("reversed_domino.png", Texture.class));
         dominoSprite.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
        if(world != null){
            // One fixed 1/60 s step per draw call, with 6 velocity and 3 position iterations.
            world.step(1/60F, 6, 3);
            world.getBodies(bodies);
            for (Body body : bodies) {
                // The static walls are skipped, so only the dominoes are drawn.
                if(!body.getType().equals(BodyDef.BodyType.StaticBody)){
                    dominoSprite.setOrigin(2.35F, 4.5F);
                    // Body positions are converted back from world units to pixels.
                    dominoSprite.setPosition(body.getPosition().x * GameConfig.PPM, body.getPosition().y * GameConfig.PPM);
                    dominoSprite.setRotation(body.getAngle() * MathUtils.radiansToDegrees);
                    // Follows the batch alpha and parentAlpha so the dominoes fade with their parent.
                    dominoSprite.setAlpha(batch.getColor().a * parentAlpha);
                    dominoSprite.draw(batch);
                }
            }

            // Without an accelerometer the dominoes move under gravity alone.
            if (Gdx.input.isPeripheralAvailable(Input.Peripheral.Accelerometer)){
                final float x = Gdx.input.getAccelerometerX();
                final float y = Gdx.input.getAccelerometerY();
                // Cubing keeps the tilt's sign while making steep tilts far stronger than slight
                // ones: a reading of 2 gives -8 and 0.5 gives -0.125 after the sign flip.
                applyForce(new Vector2(-(float)Math.pow(x, 3), -(float)Math.pow(y, 3)));
            }

        }
    }

    /**
     * Applies the same impulse at each body's centre, plus a constant torque of 90, on every drawn
     * frame while an accelerometer is present; the true flags wake sleeping bodies.
     */
    private void applyForce(Vector2 force) {
        world.getBodies(bodies);
        for (Body body : bodies) {
            body.applyLinearImpulse(force, body.getWorldCenter(), true);
            body.applyTorque(90, true);
        }
    }

    /**
     * Builds four static bodies, each a box of zero thickness, so each is a line. setAsBox takes
     * half extents, so the bottom edge centred at the origin runs from minus to plus the stage
     * width, and the left edge likewise spans minus to plus the stage height.
     */
    private void createBorders() {

        BodyDef rectBodyDef = new BodyDef();
        rectBodyDef.position.set(new Vector2(0, 0));

        Body bottomBody = world.createBody(rectBodyDef);
        PolygonShape bottomShape = new PolygonShape();

        bottomShape.setAsBox(stage.getWidth() / GameConfig.PPM, 0);
        bottomBody.createFixture(bottomShape, 0.0f);
        // Box2D copies the shape into the fixture, so it can be freed at once.
        bottomShape.dispose();

        rectBodyDef.position.set(new Vector2(0, 0));

        Body leftBody = world.createBody(rectBodyDef);
        PolygonShape leftShape = new PolygonShape();

        leftShape.setAsBox(0, stage.getHeight() / GameConfig.PPM);
        leftBody.createFixture(leftShape, 0.0f);
        leftShape.dispose();

        // The top edge sits at the stage height and the right edge at the stage width.
        rectBodyDef.position.set(new Vector2(0, stage.getHeight() / GameConfig.PPM));

        Body topBody = world.createBody(rectBodyDef);
        PolygonShape topShape = new PolygonShape();

        topShape.setAsBox(stage.getWidth() / GameConfig.PPM, 0);
        topBody.createFixture(topShape, 0.0f);
        topShape.dispose();

        rectBodyDef.position.set(new Vector2(stage.getWidth() / GameConfig.PPM, 0));

        Body rightBody = world.createBody(rectBodyDef);
        PolygonShape rightShape = new PolygonShape();

        rightShape.setAsBox(0, stage.getHeight() / GameConfig.PPM);
        rightBody.createFixture(rightShape, 0.0f);
        rightShape.dispose();

    }

    @Override
    public void dispose() {
        // Only the world is freed; the sprite's texture comes from the asset manager.
        world.dispose();
    }

}
