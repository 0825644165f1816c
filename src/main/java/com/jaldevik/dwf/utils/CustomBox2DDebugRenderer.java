/*
 * Extends Box2DDebugRenderer only to return the ShapeRenderer held in its inherited protected
 * renderer field.
 */
package com.jaldevik.dwf.utils;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;

public class CustomBox2DDebugRenderer extends Box2DDebugRenderer {
    public ShapeRenderer getShapeRenderer() {
        return renderer;
    }
}
