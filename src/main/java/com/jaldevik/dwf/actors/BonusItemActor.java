/*
 * Shows a bonus as a 60x60 icon over a countdown label. When the bonus carries a remaining_time in
 * milliseconds, a libGDX Timer task ticks once per second and rewrites the label as mm:ss. On
 * reaching zero the task cancels itself, removes the actor from its parent and disposes the icon
 * texture.
 */
package com.jaldevik.dwf.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Timer;
import com.jaldevik.dwf.GameConfig;
import com.jaldevik.dwf.model.Bonus;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;

public class BonusItemActor  extends Table {

    private VisImage icon;
    private VisLabel time;
    private long timeRemainingSeconds;
    private Timer.Task updateTask;

    public BonusItemActor(Bonus bonus) {

        Texture texture = new Texture(Gdx.files.internal(getIconForBonus(bonus)));
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        icon = new VisImage(texture);
        add(icon).width(60).height(60).fillX().center().row();

        time = new VisLabel();
        time.setFontScale(0.8F);
        time.setColor(GameConfig.Theme.COLOR_4);
        add(time).width(60).height(30).fillX().center();


        // Without this key, or when it holds under 1000 ms, no task is scheduled and the label
        // stays empty; the value must be an Integer or the cast throws.
        if(bonus.parameters != null && bonus.parameters.containsKey("remaining_time")) {

            // Integer division drops the leftover milliseconds: 125500 becomes 125.
            timeRemainingSeconds = ((Integer) bonus.parameters.get("remaining_time")) / 1000;
            if(timeRemainingSeconds != 0){

                // count down once per second and remove the actor when the bonus expires
                updateTask = Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        // The first run fires at once and decrements before formatting, so 125
                        // seconds first shows 02:04, and the last tick shows 00:00.
                        timeRemainingSeconds--;
                        long minutes = timeRemainingSeconds / 60;
                        BonusItemActor.this.time.setText(String.format("%02d:%02d", minutes, timeRemainingSeconds - minutes * 60));

                        if(timeRemainingSeconds == 0){
                            updateTask.cancel();
                            if(getParent() != null){
                                getParent().removeActor(BonusItemActor.this);
                            }
                            // The task holds the texture created in the constructor and frees it
                            // once the actor is off the stage.
                            texture.dispose();
                        }
                    }
                }, 0, 1);
            }
        }
    }

    private String getIconForBonus(Bonus bonus) {
        if("points_x2".equals(bonus)){
            return "icons/times2.png";
        } else {
            return "icons/times2.png";
        }
    }
}
