/*
 * Builds the settings panel as rows: sound and vibration toggles, a wallpaper picker, a remove-ads
 * purchase button, and a consent button when a consent form applies. Each toggle writes its
 * preference as soon as it changes. The remove-ads button is completed by an in-app product query,
 * whose listener sets the price and purchase action or hides the button when no matching product
 * comes back. The image chooser, purchases and consent form are all reached through
 * game.platformUtils.
 */
package com.jaldevik.dwf.overlays;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.utils.ConsentCollectForm;
import com.jaldevik.dwf.utils.ImageChooser;
import com.jaldevik.dwf.utils.InAppPurchase;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.List;

public class SettingsOverlay extends Overlay {
    private DwfGame game;
    private VisTextButton removeAllAdsButton;
    private ClickListener removeAdsListener;

    public SettingsOverlay() {
        super("", true);
        this.game = (DwfGame) Gdx.app.getApplicationListener();

        this.getTitleLabel().setText(game.i18n.get("settings"));
    }

    @Override
    public void load() {
        super.load();
        setDismissible(true);

        createSoundSetting();
        row().padBottom(20);
        createVibrationSetting();
        row().padBottom(20).expandY();
        createChangeWallpaperButton();
        row().padBottom(20).expandY();
        createRemoveAdsButton();
        row().padBottom(20);

        // The consent button is added only when a form exists and reports that it applies.
        ConsentCollectForm consentCollectForm = this.game.platformUtils.getConsentCollectForm();
        if(consentCollectForm != null && consentCollectForm.isApplicable()) {
            createGDPRButton();
        }

        row();
        // An empty actor with bottom padding leaves a 40-unit gap below the last button.
        add(new Actor()).padBottom(40);
    }

    private void createSoundSetting() {
        final VisImage soundIcon = new VisImage(new Texture(Gdx.files.internal("icons/unmuted.png")));
        // Checked means sound on, so the box starts as the inverse of sound.muted and writes the
        // inverse back.
        final VisCheckBox checkBox = new VisCheckBox("  " + game.i18n.get("sound_setting"), !game.preferences.getBoolean("sound.muted", false));
        top().padTop(60);

        add(checkBox).left().expandX().pad(20).padLeft(60);
        add(soundIcon).right().size(48).pad(20).padRight(60);

        checkBox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                game.preferences.putBoolean("sound.muted", !checkBox.isChecked()).flush();
            }
        });
    }

    private void createVibrationSetting() {
        VisImage vibrationIcon = new VisImage(new Texture(Gdx.files.internal("icons/vibration.png")));
        // Vibration is stored the direct way round and defaults to on.
        final VisCheckBox checkBox = new VisCheckBox("  " + game.i18n.get("vibration_setting"), game.preferences.getBoolean("vibration.enabled", true));
        top();

        add(checkBox).left().expandX().pad(20).padLeft(60);
        add(vibrationIcon).right().size(48).pad(20).padRight(60);

        checkBox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                game.preferences.putBoolean("vibration.enabled", checkBox.isChecked()).flush();
            }
        });
    }

    private void createChangeWallpaperButton() {
        VisTextButton button = new VisTextButton(game.i18n.get("change_wallpaper"));
        add(button).height(80).colspan(3).expandX().fillX().pad(20).padRight(60).padLeft(60);

        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The chosen path comes back through a listener. The theme change is posted with
                // postRunnable so it runs on the render thread, whatever thread the callback
                // arrives on.
                game.platformUtils.getImageChooser().chooseWallpaperImage(new ImageChooser.Listener() {
                    @Override
                    public void onImageChoosed(final String imagePath) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // The new path is stored before being applied to this overlay's
                                // stage.
                                game.themeManager.setBackgroundPath(imagePath);
                                game.themeManager.applyBackgroundToStage(getStage());
                            }
                        });
                    }
                });
            }
        });
    }

    private void createRemoveAdsButton() {
        removeAllAdsButton = new VisTextButton(game.i18n.get("remove_all_ads"));
        add(removeAllAdsButton).height(80).colspan(3).expandX().fillX().pad(20).padRight(60).padLeft(60).bottom();

        // The listener is registered before getProducts() so it is in place when the product list
        // arrives.
        game.platformUtils.getInAppPurchase().setProductsListener(new InAppPurchase.ProductsListener() {
            @Override
            public void onProducts(List<InAppPurchase.Product> products) {
                // A null list leaves the button as created, with no price and no click action.
                if(products == null) return;
                boolean found = false;
                // product is final so the click handler buys the exact product whose price is
                // shown.
                for(final InAppPurchase.Product product : products) {
                    if("disable_ads".equals(product.sku)) {
                        found = true;
                        removeAllAdsButton.setText(game.i18n.get("remove_all_ads") + "     " + product.price);
                        // Products arrive on every query: one listener, for the latest product.
                        if (removeAdsListener != null) removeAllAdsButton.removeListener(removeAdsListener);
                        removeAllAdsButton.addListener(removeAdsListener = new ClickListener() {
                            @Override
                            public void clicked(InputEvent event, float x, float y) {
                                // A new purchase listener is set on every click, before
                                // initiatePurchase starts the purchase.
                                game.platformUtils.getInAppPurchase().setPurchaseListener(new InAppPurchase.PurchaseListener() {
                                    @Override
                                    public void onPurchaseResult(InAppPurchase.PurchaseOrder purchase) {
                                        // Only a result for disable_ads sets ads.disabled; a null
                                        // or different result changes nothing.
                                        if(purchase != null && "disable_ads".equals(purchase.sku)) {
                                            Gdx.app.log(SettingsOverlay.class.getName(), "Purchase "+purchase.sku+" was installed");
                                            game.preferences.putBoolean("ads.disabled", true).flush();
                                        }
                                    }
                                }).initiatePurchase(product.sku);

                            }
                        });
                    }
                }
                // The button is hidden when the list holds no disable_ads product, including when
                // the list is empty.
                if(!found) {
                    removeAllAdsButton.setVisible(false);
                }

            }
        });
        game.platformUtils.getInAppPurchase().getProducts();
    }

    private void createGDPRButton() {
        VisTextButton button = new VisTextButton(game.i18n.get("gdpr"));
        add(button).height(80).colspan(3).expandX().fillX().pad(20).padRight(60).padLeft(60).bottom();

        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The form is fetched again on each click, and the click does nothing if no form
                // is available.
                ConsentCollectForm consentCollectForm = game.platformUtils.getConsentCollectForm();
                if(consentCollectForm == null) return;
                consentCollectForm.requestConsent();
            }
        });
    }

    @Override
    public void animateIn() {
        super.animateIn();
    }
}
