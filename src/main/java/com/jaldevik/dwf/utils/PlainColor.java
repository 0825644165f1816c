/*
 * A scene2d actor that paints a filled rectangle, optionally framed, into a Pixmap and draws it as
 * a texture stretched to the actor's bounds. Calls go setPlainColor, then an optional
 * setBorderColor, then build; the setters chain by returning this. Until build has run, draw shows
 * nothing.
 */
package com.jaldevik.dwf.utils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * Actor which displays a simple rectangular shape with optional border
 */
public class PlainColor extends Actor {

    /**
     * Holds the pixels between setPlainColor and build, which disposes it.
     */
    private Pixmap pixmap;
    /**
     * Drawn every frame once build has run.
     */
    private Texture texture;

    public PlainColor() {

    }

    /**
     * Width and height are texture pixels, not actor size; the actor's own width and height set
     * the drawn size.
     */
    public PlainColor setPlainColor(int width, int height, Color color) {
        pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        pixmap.setColor(color);
        pixmap.fillRectangle(0, 0, width, height);

        return this;
    }

    /**
     * Paints four bands, width pixels thick, along the left, top, right and bottom edges. For
     * example, a 100x40 pixmap with width 2 leaves a 96x36 inside in the fill color.
     */
    public PlainColor setBorderColor(int width, Color color) {
        if (pixmap == null) {
            throw new RuntimeException("Call setPlainColor() first");
        }

        pixmap.setColor(color);
        pixmap.fillRectangle(0, 0, width, pixmap.getHeight());
        pixmap.fillRectangle(0, 0, pixmap.getWidth(), width);
        pixmap.fillRectangle(pixmap.getWidth() - width, 0, width, pixmap.getHeight());
        pixmap.fillRectangle(0, pixmap.getHeight() - width, pixmap.getWidth(), width);

        return this;
    }

    /**
     * The pixmap is disposed once it is uploaded; call setPlainColor again before painting more.
     * A texture built before is freed.
     */
    public PlainColor build() {
        if (texture != null) {
            texture.dispose();
        }
        texture = new Texture(pixmap);
        pixmap.dispose();
        return this;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);

        if (texture != null) {
            batch.draw(texture, getX(), getY(), getWidth(), getHeight());
        }
    }
}
