/*
 * A VisDialog with no title and a fixed 400 by 300 preferred size. When shown it sizes every
 * button cell to 150 by 80, and it forwards each button result to the one listener set through
 * onResult.
 */
package com.jaldevik.dwf.actors;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.widget.VisDialog;

public class DialogActor extends VisDialog {

    private Object result;
    private ResultListener resultListener;

    public DialogActor() {
        super("");
    }

    @Override
    public VisDialog show(Stage stage) {

        // Buttons must be added before show for these sizes to apply to them.
        Array<Cell> cells = getButtonsTable().getCells();
        for(Cell c : cells){
            c.width(150).height(80);
        }
        super.show(stage);
        return this;
    }

    @Override
    protected void result(Object object) {
        // The value is the object the pressed button was registered with; a later onResult call
        // replaces the earlier listener.
        super.result(object);
        this.result = object;
        if(resultListener != null){
            resultListener.result(this.result);
        }
    }

    public void onResult(ResultListener r){
        this.resultListener = r;
    }

    @Override
    public float getPrefHeight() {
        return 300;
    }

    @Override
    public float getPrefWidth() {
        return 400;
    }

    public interface ResultListener {
        void result(Object object);
    }
}
