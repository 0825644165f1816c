/*
 * Renders one opponent's row: avatar, name, a strip of face-down domino images counting their
 * hand, a translucent dark background, and a bottom line with a turn timer bar. setPlayer fills
 * the name and hand count and requests the avatar through NetworkPixmap, whose listener swaps in
 * the loaded texture. startTurn records a start time and brightens the row; each draw recomputes
 * progress from that time, and once it reaches 1 stopTurn dims the row and hides the bar. Clicking
 * the avatar opens the player screen unless the player's id is in the ai_players config list.
 */
package com.jaldevik.dwf.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;
import com.jaldevik.dwf.model.Player;
import com.jaldevik.dwf.screens.GameScreen;
import com.jaldevik.dwf.utils.NetworkPixmap;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;

/**
 * Shows avatar and username of another player
 * along with a progress bar that indicates
 * remaining turn time.
 */
public class OtherPlayerActor extends Table {

	private VisImage avatar;
	private VisLabel username;
	private int dominoesInHand;
	private Player player;
	private ShapeRenderer shapeRenderer;
	/**
	 * Fraction of the turn used, from 0 to 1, which sets the bar width.
	 */
	private float progress;
	/**
	 * 0 means no turn is running and no bar is drawn; the -1 set by setHasProgress(false) keeps
	 * the bar drawn.
	 */
	private long beginTime;
	private Color beginColor;
	private Color endColor;
	/**
	 * Fixed row height, also returned by getHeight, so the drawing code uses 64 whatever size the
	 * layout gives.
	 */
	private float height;
	private TextureRegion dominoSplice;
	private boolean hasProgress;
	private DwfGame game;

	public OtherPlayerActor() {
		
		game = (DwfGame) Gdx.app.getApplicationListener();

		shapeRenderer = new ShapeRenderer();
		
		avatar = new VisImage();
		avatar.setScaling(Scaling.stretch);

		height = 64;
		this.add(avatar).height(height).width(height);
		
		username = new VisLabel();
		username.setEllipsis(true);
		username.setWrap(true);
		username.setFontScale(0.8f);
		username.setAlignment(Align.topLeft);
		// Linear filtering smooths the font texture when the text is drawn at 0.8 scale.
		username.getStyle().font.getRegion().getTexture().setFilter(
				Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		this.add(username).height(height).expandX().fillX().left();

		beginColor = Color.GREEN;
		endColor = Color.RED;

		avatar.setColor(GameConfig.Theme.INACTIVE_COLOR);
		username.setColor(GameConfig.Theme.INACTIVE_COLOR);

        dominoSplice = new TextureRegion(game.getAssetManager().get("reversed_domino.png", Texture.class));

        // Crops the domino image to its top 30 pixels, which is all the hand strip shows.
        dominoSplice.setRegion(0, 0, dominoSplice.getRegionWidth(), 30);

        hasProgress = true;

		avatar.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (player == null) {
					return;
				}
				
				// don't bother if it's an AI player
                boolean isAi = false;
                // A missing list counts as no AI players, and ids match only when both are
                // non-null.
                if (GameConfig.getInstance().getStringArray("ai_players") != null) {
                    for (String id : GameConfig.getInstance().getStringArray("ai_players")) {
                        if (id != null && player._id != null && id.equals(player._id)) {
                            isAi = true;
                            break;
                        }
                    }
                }
				
    			if (!isAi) {
    				// Go to player screen
    				GameScreen currScreen = (GameScreen) game.getScreen();
    				if (currScreen != null) {
    					currScreen.showPlayer(player);	
    				}
    			}
			}
		});
	}

	public float getHeight() {
		return height;
	}

	@Override
	public void act(float delta) {
		super.act(delta);
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {

		// Progress is recomputed on every draw from wall-clock time, not from act deltas.
		updateProgress();
		
		batch.end();
		// Blending is on only for the 0.4-alpha black background; without it the rectangle would
		// be drawn opaque black.
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		shapeRenderer.setColor(0.0f, 0.0f, 0.0f, 0.4f);
		shapeRenderer.rect(getX(), getY(), getWidth(), getHeight());
		shapeRenderer.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
		batch.begin();

		super.draw(batch, parentAlpha);
		
		// Each tile gets one seventh of the label width minus a 2-unit gap, 13 high at the row
		// bottom; e.g. a 140-wide label gives 18-wide tiles 20 apart, and an eighth tile starts
		// past the label's right edge.
		for (int i=0;i < dominoesInHand;i++) {
            batch.draw(dominoSplice, getX() + username.getX() + (i*(username.getWidth() / 7)), getY(),
                    (username.getWidth() / 7)-2, 13);
        }
        batch.end();

		// bottom separator line and turn progress bar
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		// This second ShapeRenderer pass reuses the projection set above and runs with blending
		// off.
		shapeRenderer.setColor(GameConfig.Theme.COLOR_1);
		shapeRenderer.rectLine(getX(), getY(), getX()+getWidth(), getY(), 1);
		if (beginTime != 0) {
			// Scaling a copy leaves Color.RED itself unchanged; at progress 0.5 the right-hand
			// corners get (0.5, 0, 0, 0.5) while the left-hand corners stay green.
			Color endColorForProgress = endColor.cpy().mul(progress, 1f, 1f, progress);
			// The bar fills the top fifteenth of the row, starting at the label's x and as wide as
			// the label times progress.
			shapeRenderer.rect(getX() + username.getX(),
					getY() + getHeight() - getHeight() / 15,
					username.getWidth() * progress,
					getHeight() / 15,
					beginColor,
					endColorForProgress,
					endColorForProgress,
					beginColor);
		}
		shapeRenderer.end();
		batch.begin();
	}

	public void setPlayer(Player _player) {

		// A null player clears the reference, name and hand count, and the avatar is requested
		// with a null source.
		if (_player == null) {
			player = null;
			username.setText("");
			new NetworkPixmap(null, textureLoadedListener);
			dominoesInHand = 0;
			
		} else {
            player = _player;
            // Two leading spaces pad the name away from the avatar.
            username.setText("  " + (player.username != null ? player.username : ""));
            dominoesInHand = player.hand != null ? player.hand.size() : 0;
            // Create texture
            new NetworkPixmap(player.avatar, textureLoadedListener);
        }
	}

	/**
	 * Each load replaces the avatar drawable, passing the previous one to NetworkPixmap.dispose
	 * before the swap.
	 */
	private NetworkPixmap.LoadedListener textureLoadedListener = new NetworkPixmap.LoadedListener() {
		@Override
		public void onLoaded(Pixmap pixmap) {
			Texture tex = new Texture(pixmap);
			TextureRegion region = new TextureRegion(tex);

			TextureRegionDrawable trd = new TextureRegionDrawable(region);
			NetworkPixmap.dispose(avatar.getDrawable());
			avatar.setDrawable(trd);

			((TextureRegionDrawable) avatar.getDrawable()).getRegion().getTexture().setFilter(
					Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		}
	};

	public void updatePlayerHand(Player newPlayer) {
		dominoesInHand = newPlayer.hand != null ? newPlayer.hand.size() : 0;
	}

	public Player getPlayer() {
		return player;
	}

	/**
	 * Edits only the alpha of the label's and avatar's own color objects in place, leaving their
	 * RGB tint.
	 */
	public void setIsOffline(boolean isOffline) {
		Color color = username.getColor();
		color.a = isOffline ? 0.4f : 1.0f;
		username.setColor(color);

		color = avatar.getColor();
		color.a = isOffline ? 0.4f : 1.0f;
		avatar.setColor(color);
	}
	
	/**
	 * With progress off, beginTime -1 is nonzero, so draw shows a full bar and updateProgress
	 * leaves progress at 1, even after startTurn.
	 */
	public void setHasProgress(boolean b) {
		hasProgress = b;
		if (hasProgress) {
			progress = 0;
		} else {
			beginTime = -1;
			progress = 1;
		}
	}

	public void startTurn() {
		// Wall-clock start that updateProgress measures from; both colors animate to white over
		// 0.6 s.
		beginTime = System.currentTimeMillis();
		avatar.addAction(Actions.color(Color.WHITE, 0.6f));
		username.addAction(Actions.color(Color.WHITE, 0.6f));
	}

	public void stopTurn() {
		beginTime = 0;
		if (avatar != null) {
			avatar.addAction(Actions.color(GameConfig.Theme.INACTIVE_COLOR, 0.6f));
		}
		if (username != null) {
			username.addAction(Actions.color(GameConfig.Theme.INACTIVE_COLOR, 0.6f));
		}
	}

	public void animateIn() {
		addAction(Actions.sequence(
				Actions.visible(true),
				Actions.alpha(0.0f),
				Actions.visible(true),
                Actions.fadeIn(0.6f)));
	}

	/**
	 * Hides at once, without a fade.
	 */
	public void animateOut() {
		addAction(Actions.sequence(
                Actions.visible(false)));
	}

	private void updateProgress() {
		if (beginTime != 0 && hasProgress) {
			// Elapsed milliseconds divided by the turn_timeout config value; e.g. 15000 ms into a
			// 30000 timeout gives 0.5.
			progress = (System.currentTimeMillis() - beginTime) / (GameConfig.getInstance().getLong("turn_timeout") * 1.0f);
			if (progress >= 1f) {
				// stopTurn resets beginTime to 0, so the bar is already skipped in the same draw
				// call.
				stopTurn();
			}
		} else if (hasProgress) {
			// Without progress the bar keeps the full value that setHasProgress gave it.
			progress = 0;
		}
	}
}
