/*
 * Builds the in-app store overlay and connects it to the platform purchase service and the game
 * server. load() creates an empty scrolling table and asks for the product list, and the products
 * listener then fills that table with one row per product. Each row has a buy button that starts a
 * purchase, plus a rewarded-video button for products that allow it. The purchase listener records
 * points-doubling orders and sends them to the server as bonuses. onEvent consumes those orders
 * when the server's BONUS reply arrives, and an ads-disabling purchase only sets a stored
 * preference. scrollContent is created in load(), so the product list it requests is what fills
 * it.
 */
package com.jaldevik.dwf.overlays;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;
import com.jaldevik.dwf.client.Event;
import com.jaldevik.dwf.client.EventListener;
import com.jaldevik.dwf.model.Bonus;
import com.jaldevik.dwf.utils.Ads;
import com.jaldevik.dwf.utils.InAppPurchase;
import com.jaldevik.dwf.utils.PlainColor;
import com.kotcrab.vis.ui.widget.VisImageTextButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.ArrayList;
import java.util.List;

public class StoreOverlay extends Overlay implements EventListener {
    private Table scrollContent;
    /**
     * Set when a points-doubling purchase has been sent to the server; onEvent handles BONUS
     * events only while this is true and resets it afterwards.
     */
    private boolean justPurchased = false;
    /**
     * Orders waiting for the server's bonus reply before they are consumed; emptied at the end of
     * each handled BONUS event.
     */
    private List<InAppPurchase.PurchaseOrder> justPurchasedItems = new ArrayList<>();
    /**
     * The running application listener cast to the game class, giving access to the client,
     * translations, preferences and platform services.
     */
    private final DwfGame game = (DwfGame) Gdx.app.getApplicationListener();

    public StoreOverlay() {
        // The title is passed empty and set on the next line, because instance field initialisers
        // such as game only run after the super constructor returns.
        super("", true);
        getTitleLabel().setText(game.i18n.get("store"));

        // Registered so that onEvent receives the server's BONUS reply to a purchase.
        game.client.addEventListener(this);
        game.platformUtils.getInAppPurchase().setProductsListener(new InAppPurchase.ProductsListener() {
            @Override
            public void onProducts(final List<InAppPurchase.Product> products) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Rebuilt on the render thread via postRunnable, and old rows are cleared
                        // first, so a repeated product list replaces the rows instead of appending
                        // to them.
                        scrollContent.clearChildren();
                        for (InAppPurchase.Product product : products) {
                            addProduct(product);
                        }
                    }
                });
            }
        });
        game.platformUtils.getInAppPurchase().setPurchaseListener(new InAppPurchase.PurchaseListener() {
            @Override
            public void onPurchaseResult(InAppPurchase.PurchaseOrder result) {
                // A null result is ignored, so nothing is recorded or sent.
                if (result == null) return;
                // Both points-doubling SKUs take the same path and are consumed later in onEvent.
                if ("points_x2".equals(result.sku) || "points_x2_long".equals(result.sku)) {
                    justPurchased = true;
                    justPurchasedItems.add(result);
                    // Send the bonus to the server; the product is consumed once the server confirms it
                    game.client.send(Event.Builder.bonus(result.sku));
                } else if ("disable_ads".equals(result.sku)) {
                    Gdx.app.log(SettingsOverlay.class.getName(), "Purchase " + result.sku + " was installed");
                    // The flag is written and flushed to storage at once, so it persists without
                    // any server round trip.
                    game.preferences.putBoolean("ads.disabled", true).flush();
                } else if ("wallpaper_unlock".equals(result.sku)) {
                    // Nothing to install for this product
                }

            }
        });
    }

    @Override
    public void load() {
        super.load();
        // Removes earlier children so repeated load calls do not stack several scroll panes.
        clear();
        scrollContent = new Table();
        add(new ScrollPane(scrollContent)).expand().fill();
        scrollContent.top();
        // The list arrives asynchronously through the products listener set in the constructor.
        game.platformUtils.getInAppPurchase().getProducts();
    }

    private void addProduct(final InAppPurchase.Product product) {
        // The icon path comes from the SKU, so each product needs a matching file; for example,
        // SKU disable_ads loads icons/disable_ads.png.
        Image icon = new Image(new TextureRegionDrawable(new TextureRegion(new Texture(Gdx.files.internal("icons/" + product.sku + ".png")))));
        Table row = new Table();
        Stack iconStack = new Stack();
        // The plain-coloured frame sits beneath the icon in the stack, so it shows behind it.
        iconStack.add(new PlainColor().setPlainColor(128, 128, GameConfig.Theme.COLOR_2).setBorderColor(2, GameConfig.Theme.COLOR_5).build());
        iconStack.add(icon);
        row.add(iconStack).width(128).height(128).left().padRight(10);
        Table rightSide = new Table();
        rightSide.top();
        VisLabel nameLabel = new VisLabel(product.name);
        nameLabel.setFontScale(1f);
        rightSide.add(nameLabel).left().row();
        VisLabel descriptionLabel = new VisLabel(product.description);
        descriptionLabel.setFontScale(0.9f);
        descriptionLabel.setColor(GameConfig.Theme.COLOR_2);
        descriptionLabel.setWrap(true);
        // The fixed width gives the wrapping label a line length to wrap at.
        rightSide.add(descriptionLabel).padTop(3).expandY().width(230);
        row.add(rightSide).expandY().fillY();
        row.add(createActionsForProduct(product)).top().expandY().fillY();
        scrollContent.add(row).padBottom(20).row();
    }

    private Table createActionsForProduct(final InAppPurchase.Product product) {
        Table actions = new Table();
        actions.top();
        // The rewarded-video button is added only for products flagged for it; otherwise the row
        // has just the buy button.
        if (product.isRewardedVideoPurchasable) {
            VisImageTextButton unlockWithAds = new VisImageTextButton(game.i18n.get("unlock"), new TextureRegionDrawable(new TextureRegion(new Texture(Gdx.files.internal("icons/play.png")))));
            unlockWithAds.getImageCell().width(45).height(45);
            unlockWithAds.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // If no video is loaded, the click does nothing.
                    if (game.platformUtils.getAds().isRewardedVideoLoaded()) {
                        game.platformUtils.getAds().showRewardedVideo(new Ads.AdsListener() {
                            @Override
                            public void onReward(String type, int amount) {
                                Gdx.app.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Sends the bonus without recording an order or setting
                                        // justPurchased, so onEvent ignores the server's reply to
                                        // a reward.
                                        game.client.send(Event.Builder.bonus(product.sku));
                                    }
                                });

                            }
                        });
                    }
                }
            });
            actions.add(unlockWithAds).top().expandX().fillX().left().height(60).padBottom(3).row();
        }

        // The label is the store-supplied price, two spaces, then the translated buy word.
        VisTextButton unlockWithMoney = new VisTextButton(product.price + "  " + game.i18n.get("buy"));
        actions.add(unlockWithMoney).top().expandX().fillX().left().height(60).padBottom(3).row();
        unlockWithMoney.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The result arrives later through the purchase listener set in the constructor.
                game.platformUtils.getInAppPurchase().initiatePurchase(product.sku);
            }
        });
        return actions;
    }

    @Override
    public void onEvent(Event event) {
        if (Event.Type.BONUS.equals(event.type) && justPurchased == true) {
            // The server's bonus array replaces the player's bonuses as a whole.
            Bonus[] bonuses = (Bonus[])event.data;
            game.getPlayer().bonuses = bonuses;

            for (Bonus bonus : bonuses) {
                for(final InAppPurchase.PurchaseOrder po : justPurchasedItems) {
                    // Matching is by prefix only, so a bonus named points_x2 or points_x2_long
                    // pairs with an order for either SKU.
                    if (bonus.name.startsWith("points_x2") && po.sku.startsWith("points_x2")) {
                        // The consume listener is replaced for each order, and the call is chained
                        // to consumeProduct with that order's purchase token.
                        game.platformUtils.getInAppPurchase().setConsumeListener(new InAppPurchase.ConsumeListener() {
                            @Override
                            public void onConsumeResult(String result) {
                                Gdx.app.log(StoreOverlay.class.getName(), "Product consumed : " + po.sku);
                            }
                        }).consumeProduct(po.purchaseToken);
                        Gdx.app.log(StoreOverlay.class.getName(), "Consuming product : " + po.sku);
                    }
                }
            }
            // Pending orders and the flag are reset whether or not any bonus matched.
            justPurchasedItems.clear();
            justPurchased = false;
        }
    }
}
