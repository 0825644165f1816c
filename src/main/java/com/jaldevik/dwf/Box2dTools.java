/*
 * Builds a dynamic Box2D body for one domino, placed at the given world position and rotated by an
 * angle given in degrees.
 */
package com.jaldevik.dwf;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;

public class Box2dTools {

    public static Body createDominoBody(World world, float x, float y, float angle) {
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.DynamicBody;
        bodyDef.position.set(x, y);
        bodyDef.angle = angle * MathUtils.degRad;
        Body body = world.createBody(bodyDef);
        PolygonShape square = new PolygonShape();
        // Half-extents of 2.35 by 4.5, centred at (2.35, 4.5), make a 4.7 by 9 box from (0,0) to
        // (4.7,9) in body space, so the body position marks the box's corner rather than its
        // centre.
        square.setAsBox(2.35f, 4.5f, new Vector2(2.35f, 4.5f), 0);
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = square;
        fixtureDef.density = 2f;
        fixtureDef.friction = 2f;
        fixtureDef.restitution = 0.3f;
        body.createFixture(fixtureDef);
        square.dispose();
        return body;
    }

}
